// Stand-in for the maker's devokboleto bank-slip library (not served by any registry): written from this project's callers.
package br.com.meldevia.devokboleto.remessa;

import br.com.meldevia.devokboleto.core.Cnab;
import br.com.meldevia.devokboleto.core.GerenciadorBoleto;
import br.com.meldevia.devokboleto.exception.RemessaException;
import br.com.meldevia.noquery.comunicacao.Conexao;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the CNAB 400 remittance file of one Cobrebem configuration with every slip waiting for
 * it (status 1 as entries, 5 and 7 as write-off requests), then marks them sent (1 -> 2, 5/7 -> 8).
 *
 * Layout: header "01REMESSA01COBRANCA", cedente code at 27-46, company name 47-76, bank 77-79,
 * date 95-100 (ddMMyy), file sequence 111-117; detail "1" with the slip id at 38-62, nosso número
 * 63-73, occurrence 109-110 (01 entry, 02 write-off), document 111-120, due date 121-126, amount
 * 127-139 (cents), issue date 151-156, payer document type 219-220, document 221-234, name 235-274,
 * address 275-314, district 315-326, CEP 327-334, city 335-349, state 350-351; trailer "9"; record
 * sequence at 395-400.
 */
public class GerenciadorRemessaDevok {

    public String gerarArquivo(Integer cedente) throws RemessaException {
        if (cedente == null || cedente <= 0) {
            throw new RemessaException("Informe o cedente (Cobrebem).");
        }
        try {
            GerenciadorBoleto.Configuracao cfg = GerenciadorBoleto.Configuracao.ler(cedente);
            List<String> linhas = new ArrayList<>();
            List<Integer> boletos = new ArrayList<>();
            int sequencia = cfg.sequenciaRemessa + 1;
            DateTimeFormatter ddMMyy = DateTimeFormatter.ofPattern("ddMMyy");

            StringBuilder header = linhaVazia();
            Cnab.campo(header, 1, 19, "01REMESSA01COBRANCA");
            Cnab.campo(header, 27, 20, Cnab.num(cfg.cedente, 20));
            Cnab.campo(header, 47, 30, cfg.identificacao);
            Cnab.campo(header, 77, 3, cfg.banco.getCodigo());
            Cnab.campo(header, 80, 15, cfg.banco.getDescricao());
            Cnab.campo(header, 95, 6, LocalDate.now().format(ddMMyy));
            Cnab.campo(header, 111, 7, Cnab.num(String.valueOf(sequencia), 7));
            linhas.add(fechar(header, 1));

            String query = "SELECT b.i_bcx_codigo, b.s_bcx_numero_boleto, b.i_bcx_status_boleto, b.n_bcx_valor_boleto, b.d_bcx_data_emissao::text AS d_bcx_data_emissao, "
                    + "COALESCE(d.cvendupli::text, f.d_afad_vencimento::text) AS vencimento, "
                    + "COALESCE(d.cnotdupli || '-' || d.cnprdupli, f.i_afad_codigo_afat || '-' || f.i_afad_numero) AS documento_dup, "
                    + "COALESCE(NULLIF(c.s_acl_denominacao_social, ''), c.cnomecliente) AS nome, COALESCE(NULLIF(c.ccnpj, ''), c.ccpf) AS doc, "
                    + "c.cendereco, c.i_acl_endereco_numero, c.cbairro, c.ccep, c.ccidade, c.cuf "
                    + "FROM boletoscobrebem b LEFT JOIN asduplicatas d ON d.cidedupli = b.i_bcx_codigo_asd "
                    + "LEFT JOIN afatduplicata f ON f.i_afad_codigo = b.i_bcx_codigo_afad "
                    + "LEFT JOIN aclientes c ON c.ccodigo = COALESCE(d.cclidupli, f.i_afad_codigo_acl) "
                    + "WHERE b.i_bcx_status_boleto IN (1, 5, 7) AND b.i_bcx_codigo_tco1 = ? ORDER BY b.i_bcx_codigo;";
            try (PreparedStatement ps = Conexao.get(query)) {
                ps.setInt(1, cedente);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        boletos.add(rs.getInt("i_bcx_codigo"));
                        String documento = texto(rs.getString("doc")).replaceAll("\\D", "");
                        StringBuilder d = linhaVazia();
                        Cnab.campo(d, 1, 1, "1");
                        Cnab.campo(d, 2, 2, "02");
                        Cnab.campo(d, 4, 14, Cnab.num(cfg.titulo, 14));
                        Cnab.campo(d, 18, 4, Cnab.num(cfg.agencia, 4));
                        Cnab.campo(d, 22, 7, Cnab.num(cfg.conta, 7));
                        Cnab.campo(d, 38, 25, String.valueOf(rs.getInt("i_bcx_codigo")));
                        Cnab.campo(d, 63, 11, Cnab.num(rs.getString("s_bcx_numero_boleto"), 11));
                        Cnab.campo(d, 109, 2, rs.getInt("i_bcx_status_boleto") == GerenciadorBoleto.GERADO ? "01" : "02");
                        Cnab.campo(d, 111, 10, texto(rs.getString("documento_dup")));
                        Cnab.campo(d, 121, 6, data(rs.getString("vencimento"), ddMMyy));
                        Cnab.campo(d, 127, 13, String.format("%013d", Math.round(rs.getDouble("n_bcx_valor_boleto") * 100)));
                        Cnab.campo(d, 140, 3, cfg.banco.getCodigo());
                        Cnab.campo(d, 148, 2, "01");
                        Cnab.campo(d, 150, 1, "N");
                        Cnab.campo(d, 151, 6, data(rs.getString("d_bcx_data_emissao"), ddMMyy));
                        Cnab.campo(d, 219, 2, documento.length() == 14 ? "02" : "01");
                        Cnab.campo(d, 221, 14, Cnab.num(documento, 14));
                        Cnab.campo(d, 235, 40, texto(rs.getString("nome")));
                        Cnab.campo(d, 275, 40, texto(rs.getString("cendereco")) + " " + texto(rs.getString("i_acl_endereco_numero")));
                        Cnab.campo(d, 315, 12, texto(rs.getString("cbairro")));
                        Cnab.campo(d, 327, 8, Cnab.num(rs.getString("ccep"), 8));
                        Cnab.campo(d, 335, 15, texto(rs.getString("ccidade")));
                        Cnab.campo(d, 350, 2, texto(rs.getString("cuf")));
                        linhas.add(fechar(d, linhas.size() + 1));
                    }
                }
            }
            if (boletos.isEmpty()) {
                throw new RemessaException("Nenhum boleto aguardando remessa para a Cobrebem " + cedente + ".");
            }
            StringBuilder trailer = linhaVazia();
            Cnab.campo(trailer, 1, 1, "9");
            linhas.add(fechar(trailer, linhas.size() + 1));

            File pasta = cfg.caminhoRemessa.isBlank()
                    ? new File(System.getProperty("ommega.dados", System.getProperty("user.dir")), "remessa")
                    : new File(cfg.caminhoRemessa);
            Path arquivo = pasta.toPath().resolve("CB" + LocalDate.now().format(DateTimeFormatter.ofPattern("ddMM"))
                    + Cnab.num(String.valueOf(sequencia), 4) + ".REM");
            Files.createDirectories(pasta.toPath());
            Files.write(arquivo, (String.join("\r\n", linhas) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            marcarEnviados(cedente, sequencia, boletos);
            return arquivo.toAbsolutePath().toString();
        } catch (RemessaException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RemessaException("Erro ao gerar o arquivo de remessa: " + ex.getMessage(), ex);
        }
    }

    private void marcarEnviados(int cedente, int sequencia, List<Integer> boletos) throws Exception {
        Conexao.begin();
        try {
            for (Integer boleto : boletos) {
                try (PreparedStatement ps = Conexao.get("UPDATE boletoscobrebem SET i_bcx_status_anterior = i_bcx_status_boleto, "
                        + "i_bcx_status_boleto = CASE WHEN i_bcx_status_boleto = 1 THEN 2 ELSE 8 END, d_tbc_geracao_remessa = current_date "
                        + "WHERE i_bcx_codigo = ?;")) {
                    ps.setInt(1, boleto);
                    ps.execute();
                }
            }
            try (PreparedStatement ps = Conexao.get("UPDATE tconfcobrebem SET i_tco1_sequencia_remessa = ? WHERE i_tco1_codigo = ?;")) {
                ps.setInt(1, sequencia);
                ps.setInt(2, cedente);
                ps.execute();
            }
            Conexao.commit();
        } catch (Exception ex) {
            Conexao.rollback();
            throw ex;
        }
    }

    private static StringBuilder linhaVazia() {
        return new StringBuilder(" ".repeat(400));
    }

    private static String fechar(StringBuilder linha, int numero) {
        Cnab.campo(linha, 395, 6, Cnab.num(String.valueOf(numero), 6));
        return linha.toString();
    }

    private static String data(String valor, DateTimeFormatter formato) {
        return valor == null || valor.length() < 10 ? "000000" : LocalDate.parse(valor.substring(0, 10)).format(formato);
    }

    private static String texto(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
