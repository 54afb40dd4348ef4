// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas.operacao;

/** The operation (tnaturezaoperacao), loaded by BancoOperacao. */
public class Operacao {

    /** Whether the operation requires payment (ctranatureza SIM/NAO). */
    public enum ValidaFaturamento {
        SIM, NAO
    }

    private final int codigo;
    private final String descricao;
    private final TipoOperacao tipo;
    private final TipoMovimento tipoMovimento;
    private final ValidaFaturamento validaFaturamento;
    private final int calculaImpostoAProximado;
    private final int operacaoExportacao;
    private final double percFunRural;
    /** CFOPs: [0] own production, [1] resale, [2] own production ST, [3] resale ST, [4] service; each inside/outside the state. */
    final String[] cfopDentro;
    final String[] cfopFora;
    final boolean adicionaIpiBaseIcms;
    /** Price column the items take (cprenatureza): 0 = the sale's price table, 1 cost, 2 purchase, 3 standard, 4 minimum, 5 zero-profit. */
    final int tipoPreco;

    public Operacao(int codigo, String descricao, TipoOperacao tipo, TipoMovimento tipoMovimento, ValidaFaturamento validaFaturamento,
            int calculaImpostoAProximado, int operacaoExportacao, double percFunRural, String[] cfopDentro, String[] cfopFora,
            boolean adicionaIpiBaseIcms, int tipoPreco) {
        this.codigo = codigo;
        this.descricao = descricao == null ? "" : descricao.trim();
        this.tipo = tipo;
        this.tipoMovimento = tipoMovimento;
        this.validaFaturamento = validaFaturamento;
        this.calculaImpostoAProximado = calculaImpostoAProximado;
        this.operacaoExportacao = operacaoExportacao;
        this.percFunRural = percFunRural;
        this.cfopDentro = cfopDentro;
        this.cfopFora = cfopFora;
        this.adicionaIpiBaseIcms = adicionaIpiBaseIcms;
        this.tipoPreco = tipoPreco;
    }

    public int getCodigo() {
        return codigo;
    }

    public String getDescricao() {
        return descricao;
    }

    public TipoOperacao getTipo() {
        return tipo;
    }

    public TipoMovimento getTipoMovimento() {
        return tipoMovimento;
    }

    public ValidaFaturamento getValidaFaturamento() {
        return validaFaturamento;
    }

    /** 1 turns the approximate-tax calculation off. */
    public int getCalculaImpostoAProximado() {
        return calculaImpostoAProximado;
    }

    public int getOperacaoExportacao() {
        return operacaoExportacao;
    }

    public double getPercFunRural() {
        return percFunRural;
    }

    public String[] getCfopDentro() {
        return cfopDentro;
    }

    public String[] getCfopFora() {
        return cfopFora;
    }

    public boolean isAdicionaIpiBaseIcms() {
        return adicionaIpiBaseIcms;
    }

    public int getTipoPreco() {
        return tipoPreco;
    }
}
