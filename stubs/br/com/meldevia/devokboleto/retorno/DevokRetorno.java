// Stand-in for the maker's devokboleto bank-slip library (not served by any registry): written from this project's callers.
package br.com.meldevia.devokboleto.retorno;

import br.com.meldevia.devokboleto.core.Cnab;
import br.com.meldevia.devokboleto.core.GerenciadorBoleto;
import br.com.meldevia.mkcode.models.Mdl_Col_aregretorno;
import br.com.meldevia.mkcode.models.Mdl_Col_asduplicatas;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.modelo.Model;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a CNAB 400 return file of one Cobrebem configuration and settles the slips it reports.
 *
 * Layout: header "02RETORNO" with the cedente code at 27-46; detail "1" with nosso número at
 * 63-73, occurrence 109-110, occurrence date 111-116 (ddMMyy), document 117-126, bank fee
 * 176-188, amount paid 254-266 (cents) and reasons 319-328. Occurrences: 02 entry confirmed,
 * 03 entry rejected, 06/07/08/15/17 settled, 09/10 written off.
 */
public class DevokRetorno {

    private static final List<String> LIQUIDACAO = List.of("06", "07", "08", "15", "17");

    private final int cedente;
    private final List<Registro> registros = new ArrayList<>();

    public DevokRetorno(Integer cedente, String caminho, String nomeArquivo) throws Exception {
        if (cedente == null || cedente <= 0) {
            throw new Exception("Informe o cedente (Cobrebem).");
        }
        this.cedente = cedente;
        List<String> linhas = Files.readAllLines(Path.of(caminho), StandardCharsets.ISO_8859_1);
        if (linhas.isEmpty() || !linhas.get(0).startsWith("02RETORNO")) {
            throw new Exception("O arquivo " + nomeArquivo + " não é um retorno CNAB 400.");
        }
        GerenciadorBoleto.Configuracao cfg = GerenciadorBoleto.Configuracao.ler(cedente);
        String cedenteArquivo = Cnab.ler(linhas.get(0), 27, 20).replaceFirst("^0+", "");
        if (!cfg.cedente.isBlank() && !cedenteArquivo.equals(cfg.cedente.replaceAll("\\D", "").replaceFirst("^0+", ""))) {
            throw new Exception("O arquivo " + nomeArquivo + " é de outro cedente (" + cedenteArquivo + ").");
        }
        for (String linha : linhas) {
            if (linha.startsWith("1")) {
                registros.add(new Registro(linha));
            }
        }
        if (registros.isEmpty()) {
            throw new Exception("O arquivo " + nomeArquivo + " não tem registros.");
        }
    }

    /**
     * Stores the file's records in aregretorno and returns them for listing.
     */
    public List<Model> salvar() throws Exception {
        List<Model> modelos = new ArrayList<>();
        String insert = "INSERT INTO aregretorno (s_arg_codigoocorrencia, s_arg_motivosocorrencia, s_arg_motivoregistro, s_arg_nossonumero, "
                + "s_arg_numerodocumento, i_arg_pagamento, n_arg_valorpago, n_arg_valortaxacobranca) VALUES (?, ?, ?, ?, ?, ?, ?, ?);";
        for (Registro r : registros) {
            try (PreparedStatement ps = Conexao.get(insert)) {
                ps.setString(1, r.ocorrencia);
                ps.setString(2, r.motivos);
                ps.setString(3, r.descricao());
                ps.setString(4, r.nossoNumero);
                ps.setString(5, r.documento);
                ps.setInt(6, r.pagamento() ? 1 : 0);
                ps.setDouble(7, r.valorPago);
                ps.setDouble(8, r.tarifa);
                ps.execute();
            }
            Model model = new Model();
            model.put(Mdl_Col_aregretorno.s_arg_codigoocorrencia, r.ocorrencia);
            model.put(Mdl_Col_asduplicatas.cdpadupli, r.data == null ? "" : r.data.toString());
            model.put(Mdl_Col_aregretorno.s_arg_motivosocorrencia, r.motivos);
            model.put(Mdl_Col_aregretorno.s_arg_motivoregistro, r.descricao());
            model.put(Mdl_Col_aregretorno.s_arg_nossonumero, r.nossoNumero);
            model.put(Mdl_Col_aregretorno.s_arg_numerodocumento, r.documento);
            model.put(Mdl_Col_aregretorno.i_arg_pagamento, r.pagamento() ? 1 : 0);
            model.put(Mdl_Col_aregretorno.n_arg_valorpago, r.valorPago);
            model.put(Mdl_Col_aregretorno.n_arg_valortaxacobranca, r.tarifa);
            modelos.add(model);
        }
        return modelos;
    }

    /**
     * Applies the records in one transaction: confirms or rejects entries, writes off slips, and
     * settles the duplicates of the slips paid at the bank.
     */
    public void processarRegistros(int operador, String usuario, int empresa) throws Exception {
        Conexao.begin();
        try {
            for (Registro r : registros) {
                processar(r, operador, usuario, empresa);
            }
            Conexao.commit();
        } catch (Exception ex) {
            Conexao.rollback();
            throw ex;
        }
    }

    private void processar(Registro r, int operador, String usuario, int empresa) throws Exception {
        Integer boleto = null;
        Integer asd = null;
        Integer afad = null;
        try (PreparedStatement ps = Conexao.get("SELECT i_bcx_codigo, i_bcx_codigo_asd, i_bcx_codigo_afad FROM boletoscobrebem "
                + "WHERE s_bcx_numero_boleto = ? AND i_bcx_codigo_tco1 = ? ORDER BY i_bcx_codigo DESC LIMIT 1;")) {
            ps.setString(1, r.nossoNumero);
            ps.setInt(2, cedente);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    boleto = rs.getInt(1);
                    asd = rs.getInt(2) > 0 ? rs.getInt(2) : null;
                    afad = rs.getInt(3) > 0 ? rs.getInt(3) : null;
                }
            }
        }
        if (boleto == null) {
            return;
        }
        if (r.ocorrencia.equals("02")) {
            status(boleto, GerenciadorBoleto.REGISTRADO, "02", r.descricao());
        } else if (r.ocorrencia.equals("03")) {
            status(boleto, GerenciadorBoleto.GERADO, r.motivos, r.descricao());
        } else if (r.ocorrencia.equals("09") || r.ocorrencia.equals("10")) {
            status(boleto, GerenciadorBoleto.BAIXADO, r.ocorrencia, r.descricao());
        } else if (r.pagamento()) {
            String data = (r.data == null ? LocalDate.now() : r.data).toString();
            if (asd != null) {
                try (PreparedStatement ps = Conexao.get("UPDATE asduplicatas SET cdpadupli = CAST(? AS date), cvpadupli = ?, "
                        + "cjurdupli = GREATEST(? - cvprdupli, 0), ctpgdupli = 'T', copadupli = ?, "
                        + "choadupli = CAST(? AS time), cdtadupli = current_date, i_asd_codigo_emp_baixa = ? "
                        + "WHERE cidedupli = ? AND cdpadupli IS NULL;")) {
                    ps.setString(1, data);
                    ps.setDouble(2, r.valorPago);
                    ps.setDouble(3, r.valorPago);
                    ps.setInt(4, operador);
                    ps.setString(5, LocalTime.now().withNano(0).toString());
                    ps.setInt(6, empresa);
                    ps.setInt(7, asd);
                    ps.execute();
                }
            }
            if (afad != null) {
                try (PreparedStatement ps = Conexao.get("UPDATE afatduplicata SET d_afad_pagamento = CAST(? AS date), n_afad_valor_pago = ?, "
                        + "n_afad_juros = GREATEST(? - n_afad_valor, 0), i_afad_operador_atu = ?, s_afad_usuario_atu = ?, "
                        + "d_afad_atualizacao = current_date WHERE i_afad_codigo = ? AND d_afad_pagamento IS NULL;")) {
                    ps.setString(1, data);
                    ps.setDouble(2, r.valorPago);
                    ps.setDouble(3, r.valorPago);
                    ps.setInt(4, operador);
                    ps.setString(5, usuario);
                    ps.setInt(6, afad);
                    ps.execute();
                }
            }
            status(boleto, GerenciadorBoleto.LIQUIDADO, r.ocorrencia, r.descricao());
        }
    }

    private void status(int boleto, int status, String codigoMotivo, String motivo) throws Exception {
        try (PreparedStatement ps = Conexao.get("UPDATE boletoscobrebem SET i_bcx_status_anterior = i_bcx_status_boleto, i_bcx_status_boleto = ?, "
                + "s_bcx_codigo_motivo = ?, s_bcx_descricao_motivo = ? WHERE i_bcx_codigo = ?;")) {
            ps.setInt(1, status);
            ps.setString(2, codigoMotivo);
            ps.setString(3, motivo);
            ps.setInt(4, boleto);
            ps.execute();
        }
    }

    private static final class Registro {
        private final String nossoNumero;
        private final String ocorrencia;
        private final LocalDate data;
        private final String documento;
        private final double tarifa;
        private final double valorPago;
        private final String motivos;

        private Registro(String linha) {
            nossoNumero = Cnab.num(Cnab.ler(linha, 63, 11), 11);
            ocorrencia = Cnab.ler(linha, 109, 2);
            String ddMMyy = Cnab.ler(linha, 111, 6);
            data = ddMMyy.matches("\\d{6}") && !ddMMyy.equals("000000") ? LocalDate.parse(ddMMyy, DateTimeFormatter.ofPattern("ddMMyy")) : null;
            documento = Cnab.ler(linha, 117, 10);
            tarifa = centavos(Cnab.ler(linha, 176, 13));
            valorPago = centavos(Cnab.ler(linha, 254, 13));
            motivos = Cnab.ler(linha, 319, 10);
        }

        private boolean pagamento() {
            return LIQUIDACAO.contains(ocorrencia);
        }

        private String descricao() {
            return switch (ocorrencia) {
                case "02" -> "Entrada confirmada";
                case "03" -> "Entrada rejeitada";
                case "06" -> "Liquidação normal";
                case "07", "08", "15" -> "Liquidação";
                case "09" -> "Baixado automaticamente";
                case "10" -> "Baixado conforme instruções";
                case "17" -> "Liquidação após baixa";
                case "28" -> "Débito de tarifas";
                default -> "Ocorrência " + ocorrencia;
            };
        }

        private static double centavos(String valor) {
            return valor.matches("\\d+") ? Long.parseLong(valor) / 100.0 : 0;
        }
    }
}
