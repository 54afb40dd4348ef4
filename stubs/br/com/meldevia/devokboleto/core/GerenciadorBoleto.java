// Stand-in for the maker's devokboleto bank-slip library (not served by any registry): written from this project's callers.
package br.com.meldevia.devokboleto.core;

import br.com.meldevia.devokboleto.banco.TipoBanco;
import br.com.meldevia.noquery.comunicacao.Conexao;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javafx.util.Pair;

/**
 * Bank slip of one duplicate: picks the Cobrebem configuration (tconfcobrebem), numbers the slip
 * (nosso número), computes the FEBRABAN bar code and typeable line, records it in boletoscobrebem
 * waiting for the remittance file and writes the slip as an HTML file under <dados>/boletos.
 *
 * Slip status in boletoscobrebem.i_bcx_status_boleto: 1 issued (waiting for the remittance),
 * 2 sent, 3 registered by the bank, 4 settled by the bank, 5 paid at the store (waiting for a
 * write-off remittance), 6 paid at the store before being sent, 7 cancelled (waiting for a
 * write-off remittance), 8 written off at the bank, 9 cancelled before being sent.
 */
public class GerenciadorBoleto {

    public static final int GERADO = 1, ENVIADO = 2, REGISTRADO = 3, LIQUIDADO = 4, BAIXA_PAGO = 5,
            BAIXA_CANCELADO = 7, BAIXADO = 8, CANCELADO = 9;

    private final int codDuplicata;
    private final TipoDuplicata tipo;
    private int codCobrebem;

    public GerenciadorBoleto(int codDuplicata, TipoDuplicata tipo) {
        this.codDuplicata = codDuplicata;
        this.tipo = tipo;
    }

    /**
     * Whether a slip can be issued for the sale duplicate: it must exist, be open, and its customer
     * must have a valid CPF/CNPJ and an address with CEP.
     */
    public static Pair<Boolean, String> verificar(int codDuplicata) throws SQLException {
        Duplicata d = Duplicata.ler(codDuplicata, TipoDuplicata.VENDA);
        if (d == null) {
            return new Pair<>(false, "Duplicata " + codDuplicata + " não encontrada.");
        }
        if (d.paga) {
            return new Pair<>(false, "Duplicata " + codDuplicata + " já está paga.");
        }
        if (!Cnab.documentoValido(d.documento)) {
            return new Pair<>(false, "Cliente " + d.cliente + " sem CPF/CNPJ válido.");
        }
        if (d.endereco.isBlank() || d.cep.replaceAll("\\D", "").length() != 8) {
            return new Pair<>(false, "Cliente " + d.cliente + " sem endereço ou CEP.");
        }
        return new Pair<>(true, "");
    }

    /**
     * -1 when no Cobrebem configuration serves the duplicate's company, 0 when several do (the
     * caller asks which), otherwise the code chosen (the one of a slip already issued, or the only one).
     */
    public int verificarCobreBem() throws SQLException {
        Duplicata d = Duplicata.ler(codDuplicata, tipo);
        if (d == null) {
            return -1;
        }
        String ativo = "SELECT i_bcx_codigo_tco1 FROM boletoscobrebem WHERE " + colunaDuplicata()
                + " = ? AND i_bcx_status_boleto IN (1, 2, 3) ORDER BY i_bcx_codigo DESC LIMIT 1;";
        try (PreparedStatement ps = Conexao.get(ativo)) {
            ps.setInt(1, codDuplicata);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    codCobrebem = rs.getInt(1);
                    return codCobrebem;
                }
            }
        }
        int quantidade = 0;
        int codigo = 0;
        try (PreparedStatement ps = Conexao.get("SELECT i_tco1_codigo FROM tconfcobrebem WHERE COALESCE(i_tco1_codigo_tem, 0) IN (0, ?) ORDER BY i_tco1_codigo;")) {
            ps.setInt(1, d.empresa);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    quantidade++;
                    codigo = rs.getInt(1);
                }
            }
        }
        if (quantidade == 0) {
            return -1;
        }
        if (quantidade > 1) {
            return 0;
        }
        codCobrebem = codigo;
        return codigo;
    }

    public void setCobrebem(int codCobrebem) {
        this.codCobrebem = codCobrebem;
    }

    public int getCodCobrebem() {
        return codCobrebem;
    }

    /**
     * Issues the slip (or reissues the one already active for the duplicate) and returns the path
     * of its HTML file.
     */
    public String gerar() throws Exception {
        Duplicata d = Duplicata.ler(codDuplicata, tipo);
        if (d == null) {
            throw new Exception("Duplicata " + codDuplicata + " não encontrada.");
        }
        if (d.paga) {
            throw new Exception("Duplicata " + codDuplicata + " já está paga.");
        }
        Configuracao cfg = Configuracao.ler(codCobrebem);
        String nossoNumero = boletoAtivo();
        Conexao.begin();
        try {
            if (nossoNumero == null) {
                nossoNumero = cfg.proximoNossoNumero();
                inserirBoleto(d, nossoNumero);
            }
            String codigoBarras = Cnab.codigoBarras(cfg, nossoNumero, d.vencimento, d.valor);
            String linha = Cnab.linhaDigitavel(codigoBarras);
            atualizarDuplicata(nossoNumero, codigoBarras, linha);
            Conexao.commit();
            return escreverArquivo(cfg, d, nossoNumero, codigoBarras, linha);
        } catch (Exception ex) {
            Conexao.rollback();
            throw ex;
        }
    }

    /**
     * Cancels the duplicate's active slip, keeping its previous status; a slip the bank already
     * has waits for a write-off remittance unless the configuration turned that off. Runs inside
     * the caller's transaction.
     */
    public void cancelaBoleto() throws SQLException {
        String update = "UPDATE boletoscobrebem SET i_bcx_status_anterior = i_bcx_status_boleto, "
                + "i_bcx_status_boleto = CASE WHEN i_bcx_status_boleto = 1 OR COALESCE((SELECT i_tco1_gera_registro_cancelamento "
                + "FROM tconfcobrebem WHERE i_tco1_codigo = i_bcx_codigo_tco1), 1) = 0 THEN 9 ELSE 7 END "
                + "WHERE " + colunaDuplicata() + " = ? AND i_bcx_status_boleto IN (1, 2, 3, 5);";
        try (PreparedStatement ps = Conexao.get(update)) {
            ps.setInt(1, codDuplicata);
            ps.execute();
        }
    }

    private String colunaDuplicata() {
        return tipo == TipoDuplicata.VENDA ? "i_bcx_codigo_asd" : "i_bcx_codigo_afad";
    }

    private String boletoAtivo() throws SQLException {
        String query = "SELECT s_bcx_numero_boleto FROM boletoscobrebem WHERE " + colunaDuplicata()
                + " = ? AND i_bcx_codigo_tco1 = ? AND i_bcx_status_boleto IN (1, 2, 3) ORDER BY i_bcx_codigo DESC LIMIT 1;";
        try (PreparedStatement ps = Conexao.get(query)) {
            ps.setInt(1, codDuplicata);
            ps.setInt(2, codCobrebem);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private void inserirBoleto(Duplicata d, String nossoNumero) throws SQLException {
        String insert = "INSERT INTO boletoscobrebem (i_bcx_codigo_asd, i_bcx_codigo_afad, i_bcx_codigo_afat, d_bcx_data_emissao, "
                + "t_bcx_hora_emissao, s_bcx_numero_boleto, i_bcx_codigo_tem, i_bcx_codigo_tco1, n_bcx_valor_boleto, "
                + "i_bcx_status_boleto, i_bcx_status_anterior) VALUES (?, ?, ?, current_date, localtime(0), ?, ?, ?, ?, 1, 0);";
        try (PreparedStatement ps = Conexao.get(insert)) {
            ps.setInt(1, tipo == TipoDuplicata.VENDA ? codDuplicata : 0);
            ps.setInt(2, tipo == TipoDuplicata.FATURA ? codDuplicata : 0);
            ps.setInt(3, tipo == TipoDuplicata.FATURA && d.fatura != null ? d.fatura : 0);
            ps.setString(4, nossoNumero);
            ps.setInt(5, d.empresa);
            ps.setInt(6, codCobrebem);
            ps.setDouble(7, d.valor);
            ps.execute();
        }
    }

    private void atualizarDuplicata(String nossoNumero, String codigoBarras, String linha) throws SQLException {
        String update = tipo == TipoDuplicata.VENDA
                ? "UPDATE asduplicatas SET cboldupli = ?, s_asd_codigo_barras_boleto = ?, s_asd_linha_digitavel_boleto = ? WHERE cidedupli = ?;"
                : "UPDATE afatduplicata SET s_afad_numero_boleto = ?, s_afad_codigo_barras_boleto = ?, s_afad_linha_digitavel_boleto = ?, "
                        + "i_afad_codigo_tco1 = ? WHERE i_afad_codigo = ?;";
        try (PreparedStatement ps = Conexao.get(update)) {
            int i = 1;
            ps.setString(i++, nossoNumero);
            ps.setString(i++, codigoBarras);
            ps.setString(i++, linha);
            if (tipo == TipoDuplicata.FATURA) {
                ps.setInt(i++, codCobrebem);
            }
            ps.setInt(i, codDuplicata);
            ps.execute();
        }
    }

    private String escreverArquivo(Configuracao cfg, Duplicata d, String nossoNumero, String codigoBarras, String linha) throws IOException {
        DateTimeFormatter br = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        String valor = String.format(Locale.forLanguageTag("pt-BR"), "R$ %,.2f", d.valor);
        String banco = cfg.banco.getCodigo() + " - " + cfg.banco.getDescricao();
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Boleto ").append(nossoNumero).append("</title>");
        html.append("<style>body{font-family:sans-serif}table{border-collapse:collapse;width:760px}td{border:1px solid #000;padding:4px;font-size:12px}")
                .append(".l{font-family:monospace;font-size:16px;text-align:right}</style></head><body>");
        html.append("<table><tr><td><b>").append(Cnab.html(banco)).append("</b></td><td class=\"l\" colspan=\"3\">").append(linha).append("</td></tr>");
        linhaHtml(html, "Beneficiário", cfg.identificacao + " - " + cfg.titulo, "Vencimento", d.vencimento.format(br));
        linhaHtml(html, "Agência/Código do beneficiário", cfg.agencia + " / " + cfg.cedente, "Nosso número", nossoNumero);
        linhaHtml(html, "Número do documento", d.numeroDocumento, "Valor do documento", valor);
        linhaHtml(html, "Data do documento", LocalDate.now().format(br), "Espécie", cfg.especie);
        linhaHtml(html, "Instruções", cfg.instrucoes, "Carteira", cfg.carteira);
        linhaHtml(html, "Pagador", d.cliente + " - " + d.documento, "Endereço", d.endereco + ", " + d.cep);
        html.append("<tr><td colspan=\"4\">Código de barras: <span class=\"l\">").append(codigoBarras).append("</span></td></tr>");
        html.append("</table></body></html>");
        Path arquivo = Path.of(System.getProperty("ommega.dados", System.getProperty("user.dir")), "boletos", "boleto_" + nossoNumero + ".html");
        Files.createDirectories(arquivo.getParent());
        Files.writeString(arquivo, html, StandardCharsets.UTF_8);
        return arquivo.toAbsolutePath().toString();
    }

    private static void linhaHtml(StringBuilder html, String r1, String v1, String r2, String v2) {
        html.append("<tr><td>").append(r1).append("<br><b>").append(Cnab.html(v1)).append("</b></td><td>")
                .append(r2).append("<br><b>").append(Cnab.html(v2)).append("</b></td></tr>");
    }

    /**
     * The duplicate's data the slip needs, with its customer.
     */
    static final class Duplicata {
        int empresa;
        Integer fatura;
        double valor;
        LocalDate vencimento;
        String numeroDocumento;
        boolean paga;
        String cliente;
        String documento;
        String endereco;
        String cep;

        static Duplicata ler(int codigo, TipoDuplicata tipo) throws SQLException {
            String query = tipo == TipoDuplicata.VENDA
                    ? "SELECT cempdupli AS empresa, NULL::integer AS fatura, cvprdupli AS valor, cvendupli AS vencimento, "
                            + "cnotdupli || '-' || cnprdupli AS documento_dup, cdpadupli AS pagamento, cclidupli AS cliente "
                            + "FROM asduplicatas WHERE cidedupli = ?"
                    : "SELECT i_afad_codigo_tem AS empresa, i_afad_codigo_afat AS fatura, n_afad_valor AS valor, d_afad_vencimento AS vencimento, "
                            + "i_afad_codigo_afat || '-' || i_afad_numero AS documento_dup, d_afad_pagamento AS pagamento, i_afad_codigo_acl AS cliente "
                            + "FROM afatduplicata WHERE i_afad_codigo = ?";
            query = "SELECT d.*, COALESCE(NULLIF(c.s_acl_denominacao_social, ''), c.cnomecliente) AS nome, "
                    + "COALESCE(NULLIF(c.ccnpj, ''), c.ccpf) AS doc, c.cendereco, c.i_acl_endereco_numero, c.cbairro, c.ccidade, c.cuf, c.ccep "
                    + "FROM (" + query + ") d LEFT JOIN aclientes c ON c.ccodigo = d.cliente;";
            try (PreparedStatement ps = Conexao.get(query)) {
                ps.setInt(1, codigo);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        return null;
                    }
                    Duplicata d = new Duplicata();
                    d.empresa = rs.getInt("empresa");
                    d.fatura = rs.getObject("fatura") == null ? null : rs.getInt("fatura");
                    d.valor = rs.getDouble("valor");
                    String vencimento = rs.getString("vencimento");
                    d.vencimento = vencimento == null ? LocalDate.now() : LocalDate.parse(vencimento.substring(0, 10));
                    d.numeroDocumento = texto(rs.getString("documento_dup"));
                    d.paga = rs.getString("pagamento") != null && !rs.getString("pagamento").isBlank();
                    d.cliente = texto(rs.getString("nome"));
                    d.documento = texto(rs.getString("doc")).replaceAll("\\D", "");
                    d.endereco = (texto(rs.getString("cendereco")) + " " + texto(rs.getString("i_acl_endereco_numero")) + " "
                            + texto(rs.getString("cbairro")) + " " + texto(rs.getString("ccidade")) + " " + texto(rs.getString("cuf"))).trim();
                    d.cep = texto(rs.getString("ccep"));
                    return d;
                }
            }
        }
    }

    /**
     * One Cobrebem configuration (tconfcobrebem row).
     */
    public static final class Configuracao {
        public int codigo;
        public TipoBanco banco;
        public String agencia;
        public String conta;
        public String cedente;
        public String carteira;
        public String identificacao;
        public String titulo;
        public String especie;
        public String instrucoes;
        public String caminhoRemessa;
        public int sequenciaRemessa;
        private String proximo;
        private String inicio;
        private String fim;

        public static Configuracao ler(int codigo) throws Exception {
            try (PreparedStatement ps = Conexao.get("SELECT * FROM tconfcobrebem WHERE i_tco1_codigo = ?;")) {
                ps.setInt(1, codigo);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        throw new Exception("Cobrebem " + codigo + " não cadastrado.");
                    }
                    Configuracao c = new Configuracao();
                    c.codigo = codigo;
                    c.banco = TipoBanco.get(rs.getString("i_tco1_banco_cobranca"));
                    c.agencia = texto(rs.getString("s_tco1_agencia"));
                    c.conta = texto(rs.getString("s_tco1_cco"));
                    c.cedente = texto(rs.getString("s_tco1_cedente"));
                    c.carteira = texto(rs.getString("s_tco1_carteira"));
                    c.identificacao = texto(rs.getString("s_tco1_identificacao"));
                    c.titulo = texto(rs.getString("s_tco1_titulo"));
                    c.especie = texto(rs.getString("s_tco1_especie_documento"));
                    c.instrucoes = (texto(rs.getString("s_tco1_des1")) + " " + texto(rs.getString("s_tco1_des2"))).trim();
                    c.caminhoRemessa = texto(rs.getString("s_tco1_caminho_salvar"));
                    c.sequenciaRemessa = rs.getInt("i_tco1_sequencia_remessa");
                    c.proximo = texto(rs.getString("s_tco1_pro_nosso_num"));
                    c.inicio = texto(rs.getString("s_tco1_ini_nosso_num"));
                    c.fim = texto(rs.getString("s_tco1_fim_nosso_num"));
                    return c;
                }
            }
        }

        /** Takes the next nosso número of the configured range and moves the counter on. */
        String proximoNossoNumero() throws Exception {
            String atual = !proximo.replaceAll("\\D", "").isEmpty() ? proximo : inicio;
            long numero = atual.replaceAll("\\D", "").isEmpty() ? 1 : Long.parseLong(atual.replaceAll("\\D", ""));
            if (!fim.replaceAll("\\D", "").isEmpty() && numero > Long.parseLong(fim.replaceAll("\\D", ""))) {
                throw new Exception("Faixa de nosso número da Cobrebem " + codigo + " esgotada.");
            }
            try (PreparedStatement ps = Conexao.get("UPDATE tconfcobrebem SET s_tco1_pro_nosso_num = ? WHERE i_tco1_codigo = ?;")) {
                ps.setString(1, String.valueOf(numero + 1));
                ps.setInt(2, codigo);
                ps.execute();
            }
            proximo = String.valueOf(numero + 1);
            return String.format("%011d", numero);
        }
    }

    static String texto(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
