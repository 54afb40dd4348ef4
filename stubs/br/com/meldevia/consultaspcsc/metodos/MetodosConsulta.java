// Stand-in for the maker's consultaspcsc client of the SPC/SC bureau (not served by any registry): written from this project's callers.
package br.com.meldevia.consultaspcsc.metodos;

import br.org.fcdl_sc.sispc.BaseSpcSc;
import br.org.fcdl_sc.sispc.consulta.ConsultaSpcScWSException;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Queries of the SPC/SC bureau. The stand-in bureau answers from the debts registered through
 * MetodosRegistro for the same document (see BaseSpcSc).
 */
public class MetodosConsulta {

    private final boolean ambienteProducao;
    private final String entidade;
    private final String usuario;
    private final String senha;
    private String nome = "";

    public MetodosConsulta(boolean ambienteProducao, String entidade, String usuario, String senha) {
        this.ambienteProducao = ambienteProducao;
        this.entidade = entidade;
        this.usuario = usuario;
        this.senha = senha;
    }

    public void validaLogin() throws Exception {
        if (vazio(entidade) || vazio(usuario) || vazio(senha)) {
            throw new Exception("Erro autenticação WS: entidade, usuário ou senha não informados.");
        }
    }

    /** SPC Nacional (02). */
    public ArrayList<RegistroConsultaSpc02e65> consultaSpc02(String cpfCnpj) throws Exception {
        ArrayList<RegistroConsultaSpc02e65> retorno = new ArrayList<>();
        for (BaseSpcSc.Registro r : registros(cpfCnpj)) {
            retorno.add(new RegistroConsultaSpc02e65(r.associado, r.valor, LocalDate.parse(r.dataInclusao)));
        }
        return retorno;
    }

    /** SPC Plus Master com protestos (65): the stand-in bureau keeps no protests, only the registered debts. */
    public ArrayList<RegistroConsultaSpc02e65> consultaPlusMasterProtestos65(String cpfCnpj) throws Exception {
        return consultaSpc02(cpfCnpj);
    }

    /** Cheque Nacional (12). */
    public ArrayList<RegistroConsultaCheque12e62> consultaChequeNacional12(String cpfCnpj, String... cmc7) throws Exception {
        validarCmc7(cmc7);
        ArrayList<RegistroConsultaCheque12e62> retorno = new ArrayList<>();
        for (BaseSpcSc.Registro r : registros(cpfCnpj)) {
            retorno.add(new RegistroConsultaCheque12e62(r.associado, r.valor, LocalDate.parse(r.dataInclusao),
                    "Débito registrado - NF " + r.numeroNf + " parcela " + r.numeroParcela));
        }
        return retorno;
    }

    /** SPC Plus Master (62). */
    public ArrayList<RegistroConsultaCheque12e62> consultaSpcPlusMaster62(String cpfCnpj, String... cmc7) throws Exception {
        return consultaChequeNacional12(cpfCnpj, cmc7);
    }

    /** Name of the person last queried, as registered at the bureau; empty when unknown. */
    public String getNome() {
        return nome;
    }

    private List<BaseSpcSc.Registro> registros(String cpfCnpj) throws Exception {
        validaLogin();
        String documento = cpfCnpj == null ? "" : cpfCnpj.replaceAll("\\D", "");
        if (!BaseSpcSc.documentoValido(documento)) {
            throw new ConsultaSpcScWSException("CPF/CNPJ inválido: " + cpfCnpj);
        }
        List<BaseSpcSc.Registro> encontrados = new ArrayList<>();
        nome = "";
        try {
            for (BaseSpcSc.Registro r : BaseSpcSc.listar(ambienteProducao)) {
                if (documento.equals(r.documento)) {
                    encontrados.add(r);
                    nome = r.cliente;
                }
            }
        } catch (IOException ex) {
            throw new ConsultaSpcScWSException("Serviço SPC/SC indisponível: " + ex.getMessage());
        }
        return encontrados;
    }

    /** A CMC7 has three blocks of 8, 10 and 12 digits; all blank means no cheque was read. */
    private static void validarCmc7(String... cmc7) throws ConsultaSpcScWSException {
        if (cmc7 == null || String.join("", cmc7).isBlank()) {
            return;
        }
        int[] tamanhos = {8, 10, 12};
        for (int i = 0; i < tamanhos.length; i++) {
            String bloco = i < cmc7.length && cmc7[i] != null ? cmc7[i].replaceAll("\\D", "") : "";
            if (bloco.length() != tamanhos[i]) {
                throw new ConsultaSpcScWSException("CMC7 inválido: bloco " + (i + 1) + " deve ter " + tamanhos[i] + " dígitos.");
            }
        }
    }

    private static boolean vazio(String texto) {
        return texto == null || texto.isBlank();
    }

    public static class RegistroConsultaSpc02e65 {
        private final String associado;
        private final double valor;
        private final LocalDate dataPublicacao;

        public RegistroConsultaSpc02e65(String associado, double valor, LocalDate dataPublicacao) {
            this.associado = associado;
            this.valor = valor;
            this.dataPublicacao = dataPublicacao;
        }

        public String getAssociado() {
            return associado;
        }

        public double getValor() {
            return valor;
        }

        public LocalDate getDataPublicacao() {
            return dataPublicacao;
        }
    }

    public static class RegistroConsultaCheque12e62 extends RegistroConsultaSpc02e65 {
        private final String motivo;

        public RegistroConsultaCheque12e62(String associado, double valor, LocalDate dataPublicacao, String motivo) {
            super(associado, valor, dataPublicacao);
            this.motivo = motivo;
        }

        public String getMotivo() {
            return motivo;
        }
    }
}
