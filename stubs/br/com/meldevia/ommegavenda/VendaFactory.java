// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda;

import br.com.meldevia.ommegavenda.banco.BancoCliente;
import br.com.meldevia.ommegavenda.banco.BancoEmissor;
import br.com.meldevia.ommegavenda.banco.BancoEmpresa;
import br.com.meldevia.ommegavenda.banco.BancoOperacao;
import br.com.meldevia.ommegavenda.banco.BancoVendedor;
import br.com.meldevia.ommegavenda.banco.GlobaisVenda;
import br.com.meldevia.ommegavenda.venda.estruturas.emissor.TipoTela;
import br.com.meldevia.ommegavenda.venda.exception.VendaException;

/** Builds a sale from the codes of its parties, reading each one from the database. */
public class VendaFactory {

    private final int codOperador;
    private final int codEmpresa;
    private final int codVendedor;
    private final int codCliente;
    private final int codEmissor;
    private final int codOperacao;
    private final TipoTela tipoTela;

    private VendaFactory(Builder b) {
        codOperador = b.codOperador;
        codEmpresa = b.codEmpresa;
        codVendedor = b.codVendedor;
        codCliente = b.codCliente;
        codEmissor = b.codEmissor;
        codOperacao = b.codOperacao;
        tipoTela = b.tipoTela;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The sale for the invoice screen. A party that cannot be used throws its own exception
     * (ClienteException, EmissorException, VendedorException, OperacaoException).
     */
    public Venda2Global notaFiscal() throws VendaException {
        return new Venda2Global(codOperador, new BancoEmpresa(codEmpresa).select(),
                new BancoEmissor(codEmissor, codOperador, tipoTela == null ? TipoTela.VENDA : tipoTela).select(),
                new BancoOperacao(codOperacao).select(), new BancoCliente(codCliente).select(), new BancoVendedor(codVendedor).select(),
                new GlobaisVenda(codEmpresa, codOperador));
    }

    public static class Builder {

        private int codOperador;
        private int codEmpresa;
        private int codVendedor;
        private int codCliente;
        private int codEmissor;
        private int codOperacao;
        private TipoTela tipoTela;

        public Builder cod_operador(Integer codigo) {
            codOperador = codigo == null ? 0 : codigo;
            return this;
        }

        public Builder cod_empresa(Integer codigo) {
            codEmpresa = codigo == null ? 0 : codigo;
            return this;
        }

        public Builder cod_vendedor(Integer codigo) {
            codVendedor = codigo == null ? 0 : codigo;
            return this;
        }

        public Builder cod_cliente(Integer codigo) {
            codCliente = codigo == null ? 0 : codigo;
            return this;
        }

        public Builder cod_emissor(Integer codigo) {
            codEmissor = codigo == null ? 0 : codigo;
            return this;
        }

        public Builder cod_operacao(Integer codigo) {
            codOperacao = codigo == null ? 0 : codigo;
            return this;
        }

        public Builder tipoTela(TipoTela tipo) {
            tipoTela = tipo;
            return this;
        }

        public VendaFactory build() {
            return new VendaFactory(this);
        }
    }
}
