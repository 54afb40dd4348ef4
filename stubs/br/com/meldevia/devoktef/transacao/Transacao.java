// Stand-in for the maker's devoktef card-terminal library (not served by any registry): written from this project's callers.
package br.com.meldevia.devoktef.transacao;

import java.time.LocalDateTime;

/**
 * One card transaction made by the terminal.
 */
public class Transacao {

    private final String nsu;
    private final String codRede;
    private final String autorizacao;
    private final long valorCentavos;
    private final LocalDateTime dataHora = LocalDateTime.now();
    private StatusTransacao status = StatusTransacao.PENDENTE;

    public Transacao(String nsu, String codRede, String autorizacao, long valorCentavos) {
        this.nsu = nsu;
        this.codRede = codRede;
        this.autorizacao = autorizacao;
        this.valorCentavos = valorCentavos;
    }

    public String getNsu() {
        return nsu;
    }

    public String getCodRede() {
        return codRede;
    }

    public String getAutorizacao() {
        return autorizacao;
    }

    public long getValorCentavos() {
        return valorCentavos;
    }

    public LocalDateTime getDataHora() {
        return dataHora;
    }

    public StatusTransacao getStatus() {
        return status;
    }

    public void setStatus(StatusTransacao status) {
        this.status = status;
    }
}
