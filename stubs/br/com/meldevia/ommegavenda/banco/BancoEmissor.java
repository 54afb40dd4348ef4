// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.banco;

import static br.com.meldevia.ommegavenda.banco.BancoSql.*;

import br.com.meldevia.ommegavenda.venda.estruturas.emissor.Emissor;
import br.com.meldevia.ommegavenda.venda.estruturas.emissor.Formulario;
import br.com.meldevia.ommegavenda.venda.estruturas.emissor.TipoTela;
import br.com.meldevia.ommegavenda.venda.exception.EmissorException;
import br.com.meldevia.ommegavenda.venda.exception.VendaException;
import java.util.Map;

/**
 * Reads an issuer series from tseriesnf. The operator must be linked to it (tserieusuarios) unless
 * operator is 0; on the invoice screen (VENDA) it must be a non-fiscal, non-service, non-NFC-e
 * series, on the consumer-note screen an NFC-e series (i_tse_nf_eletronica 2).
 */
public class BancoEmissor {

    private final int codigo;
    private final int operador;
    private final TipoTela tipoTela;

    public BancoEmissor(int codigo, int operador, TipoTela tipoTela) {
        this.codigo = codigo;
        this.operador = operador;
        this.tipoTela = tipoTela;
    }

    public Emissor select() throws VendaException {
        Map<String, Object> s = primeira("SELECT cserserie, cdesserie, ctiposerie, cimpserie, i_tse_nota_servico, i_tse_nf_eletronica, "
                + "i_tse_imprime_cupom_adicional, i_tse_cond_impressao, i_tse_cond_impressao_2, i_tse_cond_impressao_3, "
                + "s_tse_1report_manager, s_tse_2report_manager, s_tse_3report_manager, s_tse_imp_padrao_report1, "
                + "s_tse_imp_padrao_report2, s_tse_imp_padrao_report3, cforserie, cfor2serie, cfor3serie "
                + "FROM tseriesnf WHERE cserserie = ?", codigo);
        if (s == null) throw new EmissorException("Emissor não encontrado. Código: " + codigo);
        if (operador != 0 && primeira("SELECT cod_ser_usu FROM tserieusuarios WHERE cod_ser_usu = ? AND cod_usu_usu = ?", codigo,
                operador) == null) {
            throw new EmissorException("Emissor " + codigo + " não liberado para o operador " + operador + ".");
        }
        int eletronica = inteiro(s, "i_tse_nf_eletronica");
        if (tipoTela == TipoTela.VENDA && (inteiro(s, "ctiposerie") != 0 || inteiro(s, "cimpserie") != 0
                || inteiro(s, "i_tse_nota_servico") != 0 || eletronica == 2)) {
            throw new EmissorException("Emissor " + codigo + " - " + texto(s, "cdesserie") + " não é válido para nota fiscal.");
        }
        if (tipoTela == TipoTela.NF_CONSUMIDOR && eletronica != 2) {
            throw new EmissorException("Emissor " + codigo + " - " + texto(s, "cdesserie") + " não é de nota fiscal ao consumidor.");
        }
        return new Emissor(codigo, texto(s, "cdesserie"), inteiro(s, "i_tse_imprime_cupom_adicional") == 1,
                new Formulario(texto(s, "s_tse_1report_manager"), texto(s, "s_tse_imp_padrao_report1"), inteiro(s, "i_tse_cond_impressao"),
                        inteiro(s, "cforserie")),
                new Formulario(texto(s, "s_tse_2report_manager"), texto(s, "s_tse_imp_padrao_report2"), inteiro(s, "i_tse_cond_impressao_2"),
                        inteiro(s, "cfor2serie")),
                new Formulario(texto(s, "s_tse_3report_manager"), texto(s, "s_tse_imp_padrao_report3"), inteiro(s, "i_tse_cond_impressao_3"),
                        inteiro(s, "cfor3serie")));
    }
}
