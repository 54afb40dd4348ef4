// Stand-in for the maker's metodos library (not served by any registry): written from this project's callers.
package br.com.meldevia.metodos;

import br.com.meldevia.ommegalog.OmmegaLog;

import java.util.List;

/**
 * Client of the outside NFC-e transmission service (address and port from the program's NFC-e
 * settings). That service is not part of this project: every call that needs it fails with a
 * message saying so, which the screens show as the call's error.
 */
public class NFCe {

    private final String servidor;
    private final String porta;
    private final String cnpj;
    private final String caminho;

    public NFCe(String servidor, String porta, String cnpj, String caminho) {
        this.servidor = servidor;
        this.porta = porta;
        this.cnpj = cnpj;
        this.caminho = caminho;
    }

    public void geraNfce(int idAsaidas) throws Exception {
        throw indisponivel("transmitir a NFC-e " + idAsaidas);
    }

    public void cancelaNfce(int idAsaidas, String motivo) throws Exception {
        throw indisponivel("cancelar a NFC-e " + idAsaidas);
    }

    public void inutilizarNFce(int serie, int numero, String motivo) throws Exception {
        throw indisponivel("inutilizar a numeração " + numero + " da série " + serie);
    }

    public void solicitaExportacao(int mes, int ano) throws Exception {
        throw indisponivel("solicitar a exportação de " + mes + "/" + ano);
    }

    public List<String[]> consultaExportacao() throws Exception {
        throw indisponivel("consultar a exportação");
    }

    public String corrigirNotaEmContingencia() throws Exception {
        throw indisponivel("corrigir notas em contingência");
    }

    /**
     * No call reaches the service, so no note goes into contingency.
     */
    public boolean isEmContingencia() {
        return false;
    }

    public int getIdDuplicado() {
        return 0;
    }

    public void gravaLog(String erro) {
        OmmegaLog.log("NFC-e (CNPJ " + cnpj + ", pasta " + caminho + "): " + erro);
    }

    private Exception indisponivel(String acao) {
        return new Exception("Não foi possível " + acao + ": o serviço de NFC-e (" + servidor + ":" + porta
                + ") não está disponível nesta instalação.");
    }
}
