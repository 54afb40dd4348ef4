// Stand-in for the maker's registrospcsc client of the SPC/SC bureau (not served by any registry): written from this project's callers.
package br.com.meldevia.registrospcsc.metodos;

import br.org.fcdl_sc.sispc.BaseSpcSc;

import java.time.LocalDate;
import java.util.List;

/**
 * Inclusion and removal of overdue debts at the SPC/SC bureau. The stand-in bureau checks what it
 * is sent (credentials, document, amount, due date, duplicates) and keeps the accepted debts in
 * BaseSpcSc, where MetodosConsulta finds them.
 */
public class MetodosRegistro {

    private final boolean ambienteProducao;
    private final String entidade;
    private final String usuario;
    private final String senha;

    public MetodosRegistro(boolean ambienteProducao, String entidade, String usuario, String senha) {
        this.ambienteProducao = ambienteProducao;
        this.entidade = entidade;
        this.usuario = usuario;
        this.senha = senha;
    }

    /**
     * @param vencimento due date as yyyy-MM-dd
     */
    public ConfirmacaoRegistro incluiRegistro(int idDuplicata, int codCliente, String cliente, String cpfCnpj,
            int numeroNf, int numeroParcela, String vencimento, double valor) throws Exception {
        validaLogin();
        ConfirmacaoRegistro c = new ConfirmacaoRegistro(idDuplicata, codCliente, cliente, numeroNf, numeroParcela, vencimento, valor);
        String documento = cpfCnpj == null ? "" : cpfCnpj.replaceAll("\\D", "");
        if (!BaseSpcSc.documentoValido(documento)) {
            return c.erro("CPF/CNPJ inválido.");
        }
        if (valor <= 0) {
            return c.erro("Valor do débito inválido.");
        }
        if (vencimento == null || vencimento.isBlank() || !LocalDate.parse(vencimento).isBefore(LocalDate.now())) {
            return c.erro("Débito não vencido não pode ser registrado.");
        }
        List<BaseSpcSc.Registro> registros = BaseSpcSc.listar(ambienteProducao);
        if (buscar(registros, idDuplicata) != null) {
            return c.erro("Débito já registrado por este associado.");
        }
        BaseSpcSc.Registro r = new BaseSpcSc.Registro();
        r.idDuplicata = idDuplicata;
        r.codCliente = codCliente;
        r.cliente = cliente;
        r.documento = documento;
        r.associado = entidade;
        r.protocolo = entidade + "-" + System.currentTimeMillis();
        r.numeroNf = numeroNf;
        r.numeroParcela = numeroParcela;
        r.vencimento = vencimento;
        r.dataInclusao = LocalDate.now().toString();
        r.valor = valor;
        registros.add(r);
        BaseSpcSc.salvar(ambienteProducao, registros);
        c.protocolo = r.protocolo;
        c.mensagem = "Registro incluído com sucesso.";
        return c;
    }

    public ConfirmacaoRegistro cancelaRegistro(int idDuplicata, int codCliente, String cliente, String cpfCnpj,
            int numeroNf, int numeroParcela, String vencimento, double valor) throws Exception {
        validaLogin();
        ConfirmacaoRegistro c = new ConfirmacaoRegistro(idDuplicata, codCliente, cliente, numeroNf, numeroParcela, vencimento, valor);
        List<BaseSpcSc.Registro> registros = BaseSpcSc.listar(ambienteProducao);
        BaseSpcSc.Registro r = buscar(registros, idDuplicata);
        if (r == null) {
            return c.erro("Registro não encontrado no SPC.");
        }
        registros.remove(r);
        BaseSpcSc.salvar(ambienteProducao, registros);
        c.protocolo = r.protocolo;
        c.mensagem = "Registro excluído com sucesso.";
        return c;
    }

    private BaseSpcSc.Registro buscar(List<BaseSpcSc.Registro> registros, int idDuplicata) {
        for (BaseSpcSc.Registro r : registros) {
            if (r.idDuplicata == idDuplicata && entidade.equals(r.associado)) {
                return r;
            }
        }
        return null;
    }

    private void validaLogin() throws Exception {
        if (entidade == null || entidade.isBlank() || usuario == null || usuario.isBlank() || senha == null || senha.isBlank()) {
            throw new Exception("Erro autenticação WS: entidade, usuário ou senha não informados.");
        }
    }

    /**
     * The bureau's answer for one debt.
     */
    public static class ConfirmacaoRegistro {
        private final Integer idDuplicata;
        private final Integer codCliente;
        private final String cliente;
        private final Integer numeroNf;
        private final Integer numeroParcela;
        private final String vencimento;
        private final double valor;
        private String protocolo;
        private String mensagem = "";
        private boolean erro;

        public ConfirmacaoRegistro(int idDuplicata, int codCliente, String cliente, int numeroNf, int numeroParcela, String vencimento, double valor) {
            this.idDuplicata = idDuplicata;
            this.codCliente = codCliente;
            this.cliente = cliente;
            this.numeroNf = numeroNf;
            this.numeroParcela = numeroParcela;
            this.vencimento = vencimento;
            this.valor = valor;
        }

        private ConfirmacaoRegistro erro(String mensagem) {
            this.erro = true;
            this.mensagem = mensagem;
            return this;
        }

        public Integer getIdDuplicata() {
            return idDuplicata;
        }

        public Integer getCodCliente() {
            return codCliente;
        }

        public String getCliente() {
            return cliente;
        }

        public Integer getNumeroNf() {
            return numeroNf;
        }

        public Integer getNumeroParcela() {
            return numeroParcela;
        }

        public String getVencimento() {
            return vencimento;
        }

        public double getValor() {
            return valor;
        }

        public String getProtocolo() {
            return protocolo;
        }

        public String getMensagem() {
            return mensagem;
        }

        public boolean isErro() {
            return erro;
        }
    }
}
