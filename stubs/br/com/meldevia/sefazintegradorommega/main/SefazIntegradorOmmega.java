// Stand-in for the maker's sefazintegradorommega NF-e/NFC-e transmitter (not served by any registry): written from this project's callers.
package br.com.meldevia.sefazintegradorommega.main;

import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.ommegautil.documento.Cnpj;
import br.com.meldevia.ommegautil.documento.Uf;
import br.com.meldevia.sefazintegradorommega.exception.SefazIntegradorOmmegaException;
import br.com.meldevia.sefazommega.autorizador.Autorizador;
import br.com.meldevia.sefazommega.json.RetornoJson;
import br.com.meldevia.sefazommega.json.interno.ContingenciasPendentes;
import br.com.meldevia.sefazommega.json.interno.JsonContingenciaNotasResposta;
import br.com.meldevia.sefazommega.json.interno.JsonContingenciaResposta;
import br.com.meldevia.sefazommega.json.interno.NotaRejeitada;
import br.com.meldevia.sefazommega.json.interno.NotasRejeitadas;
import br.com.meldevia.sefazommega.util.SefazUtil;

import com.fincatto.documentofiscal.DFAmbiente;
import com.fincatto.documentofiscal.nfe400.classes.lote.envio.NFLoteIndicadorProcessamento;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The transmitter: builds the NF-e (model 55) or NFC-e (model 65) XML of a sale from the database
 * (asaidas, ahistorico, aprodutos, aclientes, tempresa), sends it to SEFAZ (the Autorizador
 * stand-in) and answers in RetornoJson. For NFC-e it also writes the result on the sale (key,
 * protocol, QR code, authorisation date, contingency flag) and the XML in xmlnfe; with SEFAZ out of
 * reach an NFC-e is issued in offline contingency (tpEmis 9) and transmitted when it is consulted.
 */
public class SefazIntegradorOmmega {

    private static final Map<String, String> CODIGO_UF = Map.ofEntries(
            Map.entry("RO", "11"), Map.entry("AC", "12"), Map.entry("AM", "13"), Map.entry("RR", "14"), Map.entry("PA", "15"),
            Map.entry("AP", "16"), Map.entry("TO", "17"), Map.entry("MA", "21"), Map.entry("PI", "22"), Map.entry("CE", "23"),
            Map.entry("RN", "24"), Map.entry("PB", "25"), Map.entry("PE", "26"), Map.entry("AL", "27"), Map.entry("SE", "28"),
            Map.entry("BA", "29"), Map.entry("MG", "31"), Map.entry("ES", "32"), Map.entry("RJ", "33"), Map.entry("SP", "35"),
            Map.entry("PR", "41"), Map.entry("SC", "42"), Map.entry("RS", "43"), Map.entry("MS", "50"), Map.entry("MT", "51"),
            Map.entry("GO", "52"), Map.entry("DF", "53"));
    private static final String SEM_COMUNICACAO = "Serviço Paralisado Momentaneamente (sem comunicação com a SEFAZ)";

    private final Cnpj cnpj;
    private final Uf uf;
    private final String tpAmb;
    private int idDuplicado;

    public SefazIntegradorOmmega(Cnpj cnpj, Uf uf, NFLoteIndicadorProcessamento indicadorProcessamento, DFAmbiente ambiente) {
        this.cnpj = cnpj;
        this.uf = uf;
        this.tpAmb = ambiente == null ? DFAmbiente.HOMOLOGACAO.getCodigo() : ambiente.getCodigo();
    }

    /** JSON {"emContingencia": true} while SEFAZ is out of reach. */
    public static String emContingencia() {
        return "{\"emContingencia\":" + !Autorizador.online() + "}";
    }

    /** Sends the sale as NF-e (model 55). */
    public RetornoJson enviar(int idAsaidas, String idLote) throws Exception {
        Autorizador.Nota nota = montarNota(idAsaidas, "55", null, 0, false);
        if (!Autorizador.online()) {
            return RetornoJson.builder().setStatus("108").setMotivo(SEM_COMUNICACAO).setChave(nota.chave).setNumero(nota.numero).build();
        }
        return retorno(autorizar(nota));
    }

    /** Sends the sale as NFC-e (model 65), in offline contingency when SEFAZ is out of reach. */
    public RetornoJson enviar(int idAsaidas, String csc, int cscId, String idLote) throws Exception {
        boolean contingencia = !Autorizador.online();
        Autorizador.Nota nota = montarNota(idAsaidas, "65", csc, cscId, contingencia);
        if (contingencia) {
            Autorizador.registrarContingencia(nota);
            gravarContingencia(nota);
            return RetornoJson.builder().setStatus("100").setMotivo("Emitida em contingência offline").setChave(nota.chave)
                    .setNumero(nota.numero).setContingencia(1).build();
        }
        nota = autorizar(nota);
        if (nota.autorizada()) {
            gravarAutorizacao(nota);
        }
        return retorno(nota);
    }

    public RetornoJson consultar(String chave) {
        if (!Autorizador.online()) {
            return RetornoJson.builder().setStatus("108").setMotivo(SEM_COMUNICACAO).setChave(chave).build();
        }
        Autorizador.Nota nota = Autorizador.consultar(chave);
        if (nota == null || nota.pendente) {
            return RetornoJson.builder().setStatus("217").setMotivo("Rejeição: NF-e não consta na base de dados da SEFAZ").setChave(chave).build();
        }
        return retorno(nota);
    }

    /**
     * Result of a note issued in contingency: transmits it if still pending. A cancelled note comes
     * with the cancellation event and the note joined by "<SEPARADOR>".
     */
    public RetornoJson consultarNotaContingencia(String chave, String csc, int cscId) {
        if (!Autorizador.online()) {
            return RetornoJson.builder().setStatus("108").setMotivo(SEM_COMUNICACAO).setChave(chave).build();
        }
        Autorizador.Nota nota = Autorizador.consultar(chave);
        try {
            if (nota == null) {
                Integer idAsaidas = idPelaChave(chave);
                if (idAsaidas == null) {
                    return RetornoJson.builder().setStatus("217").setMotivo("Rejeição: NF-e não consta na base de dados da SEFAZ").setChave(chave).build();
                }
                nota = Autorizador.transmitirContingencia(montarNota(idAsaidas, chave.substring(20, 22), csc, cscId, true));
            } else if (nota.pendente) {
                nota = Autorizador.transmitirContingencia(nota);
            }
        } catch (SQLException ex) {
            return RetornoJson.builder().setStatus(null).setMotivo(ex.getMessage()).setChave(chave).build();
        }
        return retorno(nota);
    }

    public RetornoJson cancelar(String chave, String protocolo, String motivo) {
        if (!Autorizador.online()) {
            return RetornoJson.builder().setStatus("108").setMotivo(SEM_COMUNICACAO).setChave(chave).build();
        }
        return Autorizador.cancelar(chave, protocolo, motivo);
    }

    /** Correction letter (CC-e). */
    public RetornoJson corrigir(String chave, int sequencia, String correcao) {
        if (!Autorizador.online()) {
            return RetornoJson.builder().setStatus("108").setMotivo(SEM_COMUNICACAO).setChave(chave).build();
        }
        return Autorizador.corrigir(chave, sequencia, correcao);
    }

    /**
     * Voids one number of a series.
     *
     * @param ano two-digit year
     * @param modelo "55" or "65"
     */
    public RetornoJson inutilizar(int ano, String serie, String numero, String motivo, String modelo) throws SefazIntegradorOmmegaException {
        if (!Autorizador.online()) {
            throw new SefazIntegradorOmmegaException(SEM_COMUNICACAO);
        }
        RetornoJson retorno = Autorizador.inutilizar(uf == null ? "" : CODIGO_UF.getOrDefault(uf.name(), ""), modelo, serie, numero, motivo);
        if ("563".equals(retorno.getStatus())) {
            throw new SefazIntegradorOmmegaException(retorno.getMotivo());
        }
        return retorno;
    }

    public NotasRejeitadas notasRejeitadas() {
        List<NotaRejeitada> notas = new ArrayList<>();
        for (Autorizador.Nota n : Autorizador.rejeitadas()) {
            if (doEmitente(n)) {
                notas.add(new NotaRejeitada(n.numero, n.chave, SefazUtil.encode(Autorizador.protNFe(n))));
            }
        }
        return new NotasRejeitadas(notas);
    }

    public ContingenciasPendentes contingenciasPendentes() {
        return new ContingenciasPendentes(Autorizador.contingenciasPendentes());
    }

    public JsonContingenciaResposta contingencia(long codigo) {
        List<JsonContingenciaNotasResposta> notas = new ArrayList<>();
        boolean pendente = false;
        for (Autorizador.Nota n : Autorizador.contingencia(codigo)) {
            if (doEmitente(n)) {
                pendente |= n.pendente;
                notas.add(new JsonContingenciaNotasResposta(n.numero, n.chave, "65".equals(n.modelo) ? "NFC-e" : "NF-e"));
            }
        }
        return new JsonContingenciaResposta(pendente ? "pendente" : "sincronizada", notas);
    }

    /** Id of the earlier sale when the last note sent was already authorised for another sale; else 0. */
    public int getIdDuplicado() {
        return idDuplicado;
    }

    private Autorizador.Nota autorizar(Autorizador.Nota nota) {
        int id = nota.idAsaidas;
        Autorizador.Nota resposta = Autorizador.autorizar(nota);
        idDuplicado = resposta.idAsaidas != id ? resposta.idAsaidas : 0;
        return resposta;
    }

    private boolean doEmitente(Autorizador.Nota n) {
        return cnpj == null || cnpj.digitos().isEmpty() || cnpj.digitos().equals(n.cnpjEmitente);
    }

    private RetornoJson retorno(Autorizador.Nota n) {
        RetornoJson.Builder b = RetornoJson.builder().setStatus(n.status).setMotivo(n.motivo).setChave(n.chave).setNumero(n.numero)
                .setProtocolo(n.protocolo).setContingencia(n.lote > 0 ? 1 : 0);
        if (n.cancelada()) {
            b.setStatus("101").setProtocoloCancelamento(n.protocoloCancelamento).setDataHoraEvento(n.dataHoraEvento)
                    .setXml(SefazUtil.encode(n.xmlCancelamento + "<SEPARADOR>" + n.nfeProc()));
        } else if (n.autorizada()) {
            b.setXml(SefazUtil.encode(n.nfeProc()));
        } else {
            b.setXml(SefazUtil.encode(Autorizador.protNFe(n)));
        }
        return b.build();
    }

    private Integer idPelaChave(String chave) throws SQLException {
        try (PreparedStatement ps = Conexao.get("SELECT cidesaidas FROM asaidas WHERE s_asa_chave_nfe = ? ORDER BY cidesaidas DESC LIMIT 1;")) {
            ps.setString(1, chave);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : null;
            }
        }
    }

    /**
     * Builds the note of the sale: access key, NFe XML (with the NFC-e QR code) and the data
     * SEFAZ checks.
     */
    private Autorizador.Nota montarNota(int idAsaidas, String modelo, String csc, int cscId, boolean contingencia) throws SQLException {
        String query = "SELECT a.cnotsaidas, a.csrisaidas, a.ctotsaidas, a.cdessaidas, a.cacrsaidas, a.s_asa_chave_nfe, "
                + "a.nome_saidas, a.cpf_saidas, a.cnpj_saidas, c.cnomecliente, c.ccpf, c.ccnpj, c.cendereco, c.i_acl_endereco_numero, "
                + "c.cbairro, c.ccidade, c.cuf, c.ccep, e.ccnpjempresa, e.crazempresa, e.cfanempresa, e.cendempresa, "
                + "e.s_tem_numero_endereco, e.cbaiempresa, e.ccidempresa, e.s_tem_uf, e.ccepempresa, e.cinsempresa, e.i_tem_crt "
                + "FROM asaidas a LEFT JOIN aclientes c ON c.ccodigo = a.cclisaidas "
                + "LEFT JOIN tempresa e ON e.ccodempresa = a.cempresasaidas WHERE a.cidesaidas = ?;";
        Autorizador.Nota n = new Autorizador.Nota();
        n.idAsaidas = idAsaidas;
        n.modelo = modelo;
        n.tpAmb = tpAmb;
        StringBuilder x = new StringBuilder();
        OffsetDateTime agora = OffsetDateTime.now().withNano(0);
        String cUF;
        double vNF;
        double vDesc;
        double vOutro;
        StringBuilder emit = new StringBuilder();
        StringBuilder dest = new StringBuilder();
        try (PreparedStatement ps = Conexao.get(query)) {
            ps.setInt(1, idAsaidas);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("Venda " + idAsaidas + " não encontrada.");
                }
                n.numero = String.valueOf(rs.getInt("cnotsaidas"));
                n.serie = String.valueOf(rs.getInt("csrisaidas"));
                vNF = rs.getDouble("ctotsaidas");
                vDesc = rs.getDouble("cdessaidas");
                vOutro = rs.getDouble("cacrsaidas");
                n.total = vNF;
                n.cnpjEmitente = digitos(rs.getString("ccnpjempresa"));
                String siglaUf = texto(rs.getString("s_tem_uf")).toUpperCase(Locale.ROOT);
                cUF = CODIGO_UF.getOrDefault(siglaUf, uf == null ? "00" : CODIGO_UF.getOrDefault(uf.name(), "00"));
                String chave = texto(rs.getString("s_asa_chave_nfe"));
                n.chave = chave.matches("\\d{44}") ? chave : chave(cUF, agora, n.cnpjEmitente, modelo, n.serie, n.numero, contingencia ? "9" : "1", idAsaidas);

                emit.append("<emit><CNPJ>").append(n.cnpjEmitente).append("</CNPJ><xNome>").append(xml(rs, "crazempresa")).append("</xNome>")
                        .append("<xFant>").append(xml(rs, "cfanempresa")).append("</xFant><enderEmit><xLgr>").append(xml(rs, "cendempresa"))
                        .append("</xLgr><nro>").append(xml(rs, "s_tem_numero_endereco")).append("</nro><xBairro>").append(xml(rs, "cbaiempresa"))
                        .append("</xBairro><xMun>").append(xml(rs, "ccidempresa")).append("</xMun><UF>").append(siglaUf).append("</UF><CEP>")
                        .append(digitos(rs.getString("ccepempresa"))).append("</CEP></enderEmit><IE>").append(digitos(rs.getString("cinsempresa")))
                        .append("</IE><CRT>").append(rs.getInt("i_tem_crt")).append("</CRT></emit>");

                String documento = digitos(primeiroDocumento(rs.getString("cnpj_saidas"), rs.getString("cpf_saidas"), rs.getString("ccnpj"), rs.getString("ccpf")));
                n.documentoDestinatario = documento;
                if (!documento.isEmpty()) {
                    String nome = primeiroTexto(rs.getString("nome_saidas"), rs.getString("cnomecliente"));
                    dest.append("<dest>").append(documento.length() == 14 ? "<CNPJ>" + documento + "</CNPJ>" : "<CPF>" + documento + "</CPF>")
                            .append("<xNome>").append(Autorizador.xml(nome)).append("</xNome>");
                    if ("55".equals(modelo)) {
                        dest.append("<enderDest><xLgr>").append(xml(rs, "cendereco")).append("</xLgr><nro>").append(xml(rs, "i_acl_endereco_numero"))
                                .append("</nro><xBairro>").append(xml(rs, "cbairro")).append("</xBairro><xMun>").append(xml(rs, "ccidade"))
                                .append("</xMun><UF>").append(xml(rs, "cuf")).append("</UF><CEP>").append(digitos(rs.getString("ccep")))
                                .append("</CEP></enderDest>");
                    }
                    dest.append("<indIEDest>9</indIEDest></dest>");
                }
            }
        }

        StringBuilder det = new StringBuilder();
        double vProd = 0;
        String itens = "SELECT h.cprohistorico, h.csaihisotorico, h.cvbrhistorico, h.cvtothistorico, h.ccfohistorico, "
                + "p.cdesproduto, p.cuniproduto, p.cbarproduto FROM ahistorico h LEFT JOIN aprodutos p ON p.ccodproduto = h.cprohistorico "
                + "WHERE h.cisahistorico = ? ORDER BY h.cidehistorico;";
        try (PreparedStatement ps = Conexao.get(itens)) {
            ps.setInt(1, idAsaidas);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    n.itens++;
                    double total = rs.getDouble("cvtothistorico");
                    vProd += total;
                    String ean = digitos(rs.getString("cbarproduto"));
                    ean = ean.matches("\\d{8}|\\d{12,14}") ? ean : "SEM GTIN";
                    det.append("<det nItem=\"").append(n.itens).append("\"><prod><cProd>").append(rs.getInt("cprohistorico"))
                            .append("</cProd><cEAN>").append(ean).append("</cEAN><xProd>").append(xml(rs, "cdesproduto"))
                            .append("</xProd><CFOP>").append(xml(rs, "ccfohistorico")).append("</CFOP><uCom>").append(xml(rs, "cuniproduto"))
                            .append("</uCom><qCom>").append(dec(rs.getDouble("csaihisotorico"), 4)).append("</qCom><vUnCom>")
                            .append(dec(rs.getDouble("cvbrhistorico"), 2)).append("</vUnCom><vProd>").append(dec(total, 2))
                            .append("</vProd><cEANTrib>").append(ean).append("</cEANTrib><uTrib>").append(xml(rs, "cuniproduto"))
                            .append("</uTrib><qTrib>").append(dec(rs.getDouble("csaihisotorico"), 4)).append("</qTrib><vUnTrib>")
                            .append(dec(rs.getDouble("cvbrhistorico"), 2)).append("</vUnTrib><indTot>1</indTot></prod></det>");
                }
            }
        }

        x.append("<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infNFe versao=\"4.00\" Id=\"NFe").append(n.chave).append("\"><ide>")
                .append("<cUF>").append(cUF).append("</cUF><cNF>").append(n.chave, 35, 43).append("</cNF><natOp>VENDA</natOp>")
                .append("<mod>").append(modelo).append("</mod><serie>").append(n.serie).append("</serie><nNF>").append(n.numero)
                .append("</nNF><dhEmi>").append(agora.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)).append("</dhEmi><tpNF>1</tpNF><idDest>1</idDest>")
                .append("<tpImp>").append("65".equals(modelo) ? "4" : "1").append("</tpImp><tpEmis>").append(n.chave.charAt(34))
                .append("</tpEmis><cDV>").append(n.chave.charAt(43)).append("</cDV><tpAmb>").append(tpAmb)
                .append("</tpAmb><finNFe>1</finNFe><indFinal>1</indFinal><indPres>1</indPres><procEmi>0</procEmi><verProc>OmmegaView</verProc>");
        if (n.chave.charAt(34) == '9') {
            x.append("<dhCont>").append(agora.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)).append("</dhCont><xJust>Sem comunicacao com a SEFAZ</xJust>");
        }
        // Every det here carries only prod, and the ICMSTot base and ICMS are written as fixed
        // 0.00. The NF-e 4.00 layout requires an imposto group in each det, and this stub writes
        // none. The single detPag always has tPag 01 for the whole vNF, whatever the sale's
        // payments were.
        x.append("</ide>").append(emit).append(dest).append(det)
                .append("<total><ICMSTot><vBC>0.00</vBC><vICMS>0.00</vICMS><vProd>").append(dec(vProd, 2)).append("</vProd><vDesc>")
                .append(dec(vDesc, 2)).append("</vDesc><vOutro>").append(dec(vOutro, 2)).append("</vOutro><vNF>").append(dec(vNF, 2))
                .append("</vNF></ICMSTot></total><transp><modFrete>9</modFrete></transp><pag><detPag><tPag>01</tPag><vPag>")
                .append(dec(vNF, 2)).append("</vPag></detPag></pag></infNFe>");
        if ("65".equals(modelo)) {
            String url = "http://" + Autorizador.endereco() + "/nfce";
            // The same version 2 online parameter is written even when tpEmis is 9. In the NFC-e
            // version 2 layout, an offline contingency QR code also carries the emission day, the
            // note total and the digest value.
            x.append("<infNFeSupl><qrCode>").append(Autorizador.xml(url + "/qrcode?p=" + qrCode(n.chave, csc, cscId)))
                    .append("</qrCode><urlChave>").append(url).append("/consulta</urlChave></infNFeSupl>");
        }
        // The NFe is closed without any Signature element. The NF-e layout requires an XML digital
        // signature over infNFe, which this stub never computes.
        n.xmlNFe = x.append("</NFe>").toString();
        return n;
    }

    /** NFC-e QR code parameter, version 2: key|2|tpAmb|CSC id|SHA-1 of those with the CSC. */
    private String qrCode(String chave, String csc, int cscId) {
        String p = chave + "|2|" + tpAmb + "|" + cscId;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest((p + (csc == null ? "" : csc)).getBytes(StandardCharsets.UTF_8));
            return p + "|" + HexFormat.of().withUpperCase().formatHex(hash);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String chave(String cUF, OffsetDateTime data, String cnpj, String modelo, String serie, String numero, String tpEmis, int id) {
        String semDv = cUF + data.format(DateTimeFormatter.ofPattern("yyMM")) + String.format("%14s", cnpj).replace(' ', '0')
                + modelo + String.format("%03d", Integer.parseInt(serie) % 1000) + String.format("%09d", Integer.parseInt(numero))
                + tpEmis + String.format("%08d", (id * 7919L + 13) % 100_000_000L);
        int soma = 0;
        int peso = 2;
        for (int i = semDv.length() - 1; i >= 0; i--) {
            soma += (semDv.charAt(i) - '0') * peso;
            peso = peso == 9 ? 2 : peso + 1;
        }
        int resto = soma % 11;
        return semDv + (resto < 2 ? 0 : 11 - resto);
    }

    private void gravarContingencia(Autorizador.Nota n) throws SQLException {
        try (PreparedStatement ps = Conexao.get("UPDATE asaidas SET s_asa_chave_nfe = ?, s_asa_protocolo_nfe = '', i_asa_url_code_nfce = ?, "
                + "i_asa_contigencia = 1 WHERE cidesaidas = ?;")) {
            ps.setString(1, n.chave);
            ps.setString(2, qrCodeDoXml(n.xmlNFe));
            ps.setInt(3, n.idAsaidas);
            ps.execute();
        }
    }

    private void gravarAutorizacao(Autorizador.Nota n) throws SQLException {
        try (PreparedStatement ps = Conexao.get("UPDATE asaidas SET s_asa_chave_nfe = ?, s_asa_protocolo_nfe = ?, i_asa_url_code_nfce = ?, "
                + "d_asa_data_autorizacao_nfce = CAST(CAST(? AS timestamp) AS date), h_asa_hora_autorizacao_nfce = CAST(CAST(? AS timestamp) AS time), "
                + "i_asa_contigencia = 0 WHERE cidesaidas = ?;")) {
            ps.setString(1, n.chave);
            ps.setString(2, n.protocolo);
            ps.setString(3, qrCodeDoXml(n.xmlNFe));
            ps.setString(4, n.dhRecbto);
            ps.setString(5, n.dhRecbto);
            ps.setInt(6, n.idAsaidas);
            ps.execute();
        }
        String insert = "INSERT INTO xmlnfe (i_nfe_codigo, s_nfe_chave, b_nfe_xml, s_nfe_protocolo_autorizacao, d_nfe_emissao, i_nfe_numero_nf, "
                + "i_nfe_serie_nf, i_nfe_codigo_cli, s_nfe_nome_cli, n_nfe_valor_bruto, n_nfe_acrescimo, n_nfe_desconto, n_nfe_total, i_nfe_codigo_asa) "
                + "SELECT nextval('seque_xmlnfe'), ?, ?, ?, cemisaidas, cnotsaidas, csrisaidas, cclisaidas, cnomecliente, cvbrsaidas, cacrsaidas, "
                + "cdessaidas, ctotsaidas, cidesaidas FROM asaidas LEFT JOIN aclientes ON ccodigo = cclisaidas WHERE cidesaidas = ? "
                + "AND NOT EXISTS (SELECT 1 FROM xmlnfe WHERE s_nfe_chave = ?);";
        try (PreparedStatement ps = Conexao.get(insert)) {
            ps.setString(1, n.chave);
            ps.setBytes(2, ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + n.nfeProc()).getBytes(StandardCharsets.UTF_8));
            ps.setString(3, n.protocolo);
            ps.setInt(4, n.idAsaidas);
            ps.setString(5, n.chave);
            ps.execute();
        }
    }

    private static String qrCodeDoXml(String xml) {
        int inicio = xml.indexOf("<qrCode>");
        return inicio < 0 ? "" : xml.substring(inicio + 8, xml.indexOf("</qrCode>")).replace("&amp;", "&");
    }

    private static String xml(ResultSet rs, String coluna) throws SQLException {
        return Autorizador.xml(rs.getString(coluna));
    }

    private static String dec(double valor, int casas) {
        return String.format(Locale.US, "%." + casas + "f", valor);
    }

    private static String digitos(String texto) {
        return texto == null ? "" : texto.replaceAll("\\D", "");
    }

    private static String texto(String texto) {
        return texto == null ? "" : texto.trim();
    }

    /** The first value with digits. */
    private static String primeiroDocumento(String... valores) {
        for (String v : valores) {
            if (!digitos(v).isEmpty()) {
                return v;
            }
        }
        return "";
    }

    private static String primeiroTexto(String... valores) {
        for (String v : valores) {
            if (v != null && !v.isBlank()) {
                return v.trim();
            }
        }
        return "";
    }
}
