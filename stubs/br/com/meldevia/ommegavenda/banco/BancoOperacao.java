// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.banco;

import static br.com.meldevia.ommegavenda.banco.BancoSql.*;

import br.com.meldevia.ommegavenda.venda.estruturas.operacao.Operacao;
import br.com.meldevia.ommegavenda.venda.estruturas.operacao.TipoMovimento;
import br.com.meldevia.ommegavenda.venda.estruturas.operacao.TipoOperacao;
import br.com.meldevia.ommegavenda.venda.exception.OperacaoException;
import br.com.meldevia.ommegavenda.venda.exception.VendaException;
import java.util.Map;

/** Reads an operation from tnaturezaoperacao. */
public class BancoOperacao {

    private final int codigo;

    public BancoOperacao(int codigo) {
        this.codigo = codigo;
    }

    public Operacao select() throws VendaException {
        Map<String, Object> o = primeira("SELECT i_tna_codigo_operacao, cdesnatureza, ctpvnatureza, cexsnatureza, ctranatureza, "
                + "cprenatureza, i_tna_imposto_aprox, i_tna_ope_exportacao, i_tna_adiciona_ipi_icms, "
                + "s_tna_codigo_dento_estado_cfop, s_tna_codigo_fora_estado_cfop, s_tna_codigo_ter_dento_estado_cfop, "
                + "s_tna_codigo_ter_fora_estado_cfop, s_tna_codigo_st_dento_estado_cfop, s_tna_codigo_st_fora_estado_cfop, "
                + "s_tna_codigo_st_ter_dentro_estado_cfop, s_tna_codigo_st_ter_fora_estado_cfop, "
                + "s_tna_codigo_servico_dentro_estado_cfop, s_tna_codigo_servico_fora_estado_cfop "
                + "FROM tnaturezaoperacao WHERE i_tna_codigo_operacao = ?", codigo);
        if (o == null) throw new OperacaoException("Operação não encontrada. Código: " + codigo);
        TipoOperacao tipo = TipoOperacao.buscar(texto(o, "ctpvnatureza"));
        if (tipo == TipoOperacao.DEVOLUCAO_CLIENTE)
            throw new OperacaoException("Operação " + codigo + " - " + texto(o, "cdesnatureza") + " não é uma operação de saída.");
        String[] dentro = {texto(o, "s_tna_codigo_dento_estado_cfop"), texto(o, "s_tna_codigo_ter_dento_estado_cfop"),
            texto(o, "s_tna_codigo_st_dento_estado_cfop"), texto(o, "s_tna_codigo_st_ter_dentro_estado_cfop"),
            texto(o, "s_tna_codigo_servico_dentro_estado_cfop")};
        String[] fora = {texto(o, "s_tna_codigo_fora_estado_cfop"), texto(o, "s_tna_codigo_ter_fora_estado_cfop"),
            texto(o, "s_tna_codigo_st_fora_estado_cfop"), texto(o, "s_tna_codigo_st_ter_fora_estado_cfop"),
            texto(o, "s_tna_codigo_servico_fora_estado_cfop")};
        // no column holds a FUNRURAL rate, so it is 0
        return new Operacao(codigo, texto(o, "cdesnatureza"), tipo,
                texto(o, "cexsnatureza").equalsIgnoreCase("E") ? TipoMovimento.ENTRADA : TipoMovimento.SAIDA,
                texto(o, "ctranatureza").equalsIgnoreCase("SIM") ? Operacao.ValidaFaturamento.SIM : Operacao.ValidaFaturamento.NAO,
                inteiro(o, "i_tna_imposto_aprox"), inteiro(o, "i_tna_ope_exportacao"), 0.0, dentro, fora,
                inteiro(o, "i_tna_adiciona_ipi_icms") == 0, inteiro(o, "cprenatureza"));
    }
}
