// Stand-in for SEFAZ (the tax authority's NF-e/NFC-e web services) behind the maker's sefazommega library (not served by any registry): written from this project's callers.
package br.com.meldevia.sefazommega.autorizador;

import br.com.meldevia.ommegaview.core.NfeIni;
import br.com.meldevia.sefazommega.json.RetornoJson;
import br.com.meldevia.sefazommega.util.SefazUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain in-process stand-in for SEFAZ, reached at the transmitter address of the settings
 * (NfeIni ip_servidor/porta_servidor). With no address set the authority cannot be
 * reached: NFC-e then goes into offline contingency and everything else answers 108.
 *
 * It checks what it is given (emitter and recipient CPF/CNPJ, items, total, voided numbers,
 * protocols, justification sizes, event sequence) and answers with the real status codes; what it
 * authorised, cancelled, corrected, voided or rejected is kept in <dados>/sefaz/autorizador.json,
 * with the transmitter's contingency periods.
 */
public final class Autorizador {

    public static final String VERSAO_APLICACAO = "SEFAZ-STANDIN-1.0";
    private static final DateTimeFormatter DH = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    private static final DateTimeFormatter DH_EVENTO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * One note as SEFAZ knows it.
     */
    public static final class Nota {
        public String chave;
        public int idAsaidas;
        public String modelo;
        public String serie;
        public String numero;
        public String tpAmb;
        public String cnpjEmitente;
        public String documentoDestinatario = "";
        public int itens;
        public double total;
        public String xmlNFe;
        public String status = "";
        public String motivo = "";
        public String protocolo = "";
        public String dhRecbto = "";
        public String protocoloCancelamento = "";
        public String dataHoraEvento = "";
        public String xmlCancelamento = "";
        public int correcoes;
        public boolean pendente;
        public long lote;
        public long nsu;

        public boolean autorizada() {
            return "100".equals(status) && !pendente;
        }

        public boolean cancelada() {
            return "101".equals(status);
        }

        public String nfeProc() {
            return "<nfeProc versao=\"4.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">" + xmlNFe + protNFe(this) + "</nfeProc>";
        }
    }

    private static final class Base {
        private Map<String, Nota> notas = new LinkedHashMap<>();
        private List<String> inutilizacoes = new ArrayList<>();
        private long protocolos;
        private long nsu;
    }

    /** Whether the settings hold the transmitter's address. */
    public static boolean online() {
        return !endereco().isBlank();
    }

    /** "ip:porta" from the settings (NfeIni), or "" when no address is set. */
    public static String endereco() {
        NfeIni ini = new NfeIni();
        String ip = ini.get(NfeIni.ConfigIni.ip_servidor).trim();
        String porta = ini.get(NfeIni.ConfigIni.porta_servidor).trim();
        return ip.isEmpty() ? "" : ip + (porta.isEmpty() ? "" : ":" + porta);
    }

    /**
     * Authorises or rejects the note. A key, or a number of the same emitter, already authorised
     * answers with the note stored (a retransmission).
     */
    public static synchronized Nota autorizar(Nota n) {
        Base b = carregar();
        Nota existente = b.notas.get(n.chave);
        if (existente != null && (existente.autorizada() || existente.cancelada())) {
            return existente;
        }
        for (Nota outra : b.notas.values()) {
            if (outra.autorizada() && outra.cnpjEmitente.equals(n.cnpjEmitente) && faixa(outra.modelo, outra.serie, outra.numero).equals(faixa(n.modelo, n.serie, n.numero))) {
                return outra;
            }
        }
        if (b.inutilizacoes.contains(faixa(n.modelo, n.serie, n.numero))) {
            rejeitar(n, "206", "Rejeição: NF-e já está inutilizada na Base de dados da SEFAZ");
        } else if (!validar(n)) {
            n.status = "100";
            n.motivo = "Autorizado o uso da NF-e";
            n.protocolo = protocolo(b, n.chave.substring(0, 2));
            n.dhRecbto = OffsetDateTime.now().withNano(0).format(DH);
            n.nsu = ++b.nsu;
        }
        n.pendente = false;
        b.notas.put(n.chave, n);
        salvar(b);
        return n;
    }

    /** Keeps a note issued offline in today's contingency period until it is transmitted. */
    public static synchronized void registrarContingencia(Nota n) {
        Base b = carregar();
        n.pendente = true;
        n.status = "";
        n.lote = Long.parseLong(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
        b.notas.put(n.chave, n);
        salvar(b);
    }

    /** Transmits a contingency note: a voided number answers 102, otherwise it is authorised or rejected. */
    public static synchronized Nota transmitirContingencia(Nota n) {
        Base b = carregar();
        if (b.inutilizacoes.contains(faixa(n.modelo, n.serie, n.numero))) {
            n.status = "102";
            n.motivo = "Inutilização de número homologado";
            n.pendente = false;
            b.notas.put(n.chave, n);
            salvar(b);
            return n;
        }
        return autorizar(n);
    }

    public static synchronized Nota consultar(String chave) {
        return chave == null ? null : carregar().notas.get(chave);
    }

    public static synchronized RetornoJson cancelar(String chave, String protocolo, String justificativa) {
        Base b = carregar();
        Nota n = chave == null ? null : b.notas.get(chave);
        if (n == null || !(n.autorizada() || n.cancelada())) {
            return resposta("217", "Rejeição: NF-e não consta na base de dados da SEFAZ", chave);
        }
        if (n.cancelada()) {
            return resposta("218", "Rejeição: NF-e já está cancelada na base de dados da SEFAZ", chave);
        }
        if (protocolo == null || !protocolo.trim().equals(n.protocolo)) {
            return resposta("222", "Rejeição: Protocolo de Autorização de Uso difere do cadastrado", chave);
        }
        if (justificativa == null || justificativa.trim().length() < 15 || justificativa.trim().length() > 255) {
            return resposta("225", "Rejeição: Justificativa do cancelamento deve ter de 15 a 255 caracteres", chave);
        }
        String protocoloEvento = protocolo(b, chave.substring(0, 2));
        LocalDateTime agora = LocalDateTime.now().withNano(0);
        n.status = "101";
        n.motivo = "Cancelamento de NF-e homologado";
        n.protocoloCancelamento = protocoloEvento;
        n.dataHoraEvento = agora.format(DH_EVENTO);
        n.xmlCancelamento = evento(n, "110111", 1, "Cancelamento",
                "<nProt>" + n.protocolo + "</nProt><xJust>" + xml(justificativa.trim()) + "</xJust>", protocoloEvento, agora);
        salvar(b);
        // the cancellation event comes as plain XML: its caller stores it as it is (MetodosNfe)
        return RetornoJson.builder().setStatus("135").setMotivo("Evento registrado e vinculado a NF-e").setChave(chave)
                .setNumero(n.numero).setProtocolo(n.protocolo).setProtocoloCancelamento(protocoloEvento)
                .setDataHoraEvento(n.dataHoraEvento).setXml(n.xmlCancelamento).build();
    }

    public static synchronized RetornoJson corrigir(String chave, int sequencia, String correcao) {
        Base b = carregar();
        Nota n = chave == null ? null : b.notas.get(chave);
        if (n == null || !(n.autorizada() || n.cancelada())) {
            return resposta("217", "Rejeição: NF-e não consta na base de dados da SEFAZ", chave);
        }
        if (n.cancelada()) {
            return resposta("218", "Rejeição: NF-e já está cancelada na base de dados da SEFAZ", chave);
        }
        if ("65".equals(n.modelo)) {
            return resposta("490", "Rejeição: Carta de Correção não permitida para NFC-e", chave);
        }
        if (sequencia <= n.correcoes) {
            return resposta("573", "Rejeição: Duplicidade de Evento", chave);
        }
        if (sequencia > 20) {
            return resposta("580", "Rejeição: Limite de 20 Cartas de Correção atingido", chave);
        }
        if (correcao == null || correcao.trim().length() < 15 || correcao.trim().length() > 1000) {
            return resposta("225", "Rejeição: Texto da correção deve ter de 15 a 1000 caracteres", chave);
        }
        String protocoloEvento = protocolo(b, chave.substring(0, 2));
        n.correcoes = sequencia;
        String xmlEvento = evento(n, "110110", sequencia, "Carta de Correcao", "<xCorrecao>" + xml(correcao.trim()) + "</xCorrecao>",
                protocoloEvento, LocalDateTime.now().withNano(0));
        salvar(b);
        return RetornoJson.builder().setStatus("135").setMotivo("Evento registrado e vinculado a NF-e").setChave(chave)
                .setNumero(n.numero).setProtocolo(protocoloEvento).setXml(SefazUtil.encode(xmlEvento)).build();
    }

    public static synchronized RetornoJson inutilizar(String cUF, String modelo, String serie, String numero, String justificativa) {
        Base b = carregar();
        String faixa = faixa(modelo, serie, numero);
        if (b.inutilizacoes.contains(faixa)) {
            return resposta("563", "Rejeição: Ja existe pedido de Inutilizacao com a mesma faixa de inutilizacao", "");
        }
        for (Nota n : b.notas.values()) {
            if ((n.autorizada() || n.cancelada()) && faixa.equals(faixa(n.modelo, n.serie, n.numero))) {
                return resposta("241", "Rejeição: Um número da faixa já foi utilizado", "");
            }
        }
        if (justificativa == null || justificativa.trim().length() < 15) {
            return resposta("225", "Rejeição: Justificativa da inutilização deve ter no mínimo 15 caracteres", "");
        }
        b.inutilizacoes.add(faixa);
        String protocolo = protocolo(b, cUF);
        salvar(b);
        return RetornoJson.builder().setStatus("102").setMotivo("Inutilização de número homologado").setNumero(numero)
                .setProtocolo(protocolo).build();
    }

    /** Notes SEFAZ rejected. */
    public static synchronized List<Nota> rejeitadas() {
        List<Nota> lista = new ArrayList<>();
        for (Nota n : carregar().notas.values()) {
            if (!n.pendente && !List.of("100", "101", "102", "").contains(n.status)) {
                lista.add(n);
            }
        }
        return lista;
    }

    /** Contingency periods with notes still to transmit. */
    public static synchronized List<Long> contingenciasPendentes() {
        List<Long> lotes = new ArrayList<>();
        for (Nota n : carregar().notas.values()) {
            if (n.pendente && !lotes.contains(n.lote)) {
                lotes.add(n.lote);
            }
        }
        return lotes;
    }

    public static synchronized List<Nota> contingencia(long lote) {
        List<Nota> lista = new ArrayList<>();
        for (Nota n : carregar().notas.values()) {
            if (n.lote == lote) {
                lista.add(n);
            }
        }
        return lista;
    }

    /** Authorised documents of the CNPJ (as emitter or recipient) after the given NSU. */
    public static synchronized List<Nota> documentos(String cnpj, long ultimoNsu) {
        List<Nota> lista = new ArrayList<>();
        for (Nota n : carregar().notas.values()) {
            if (n.nsu > ultimoNsu && (n.autorizada() || n.cancelada()) && (cnpj.equals(n.cnpjEmitente) || cnpj.equals(n.documentoDestinatario))) {
                lista.add(n);
            }
        }
        return lista;
    }

    public static String protNFe(Nota n) {
        StringBuilder s = new StringBuilder("<protNFe versao=\"4.00\"><infProt>");
        s.append("<tpAmb>").append(n.tpAmb).append("</tpAmb><verAplic>").append(VERSAO_APLICACAO).append("</verAplic>");
        s.append("<chNFe>").append(n.chave).append("</chNFe><dhRecbto>")
                .append(n.dhRecbto.isEmpty() ? OffsetDateTime.now().withNano(0).format(DH) : n.dhRecbto).append("</dhRecbto>");
        if (!n.protocolo.isEmpty()) {
            s.append("<nProt>").append(n.protocolo).append("</nProt><digVal>").append(digest(n.xmlNFe)).append("</digVal>");
        }
        s.append("<cStat>").append(n.status).append("</cStat><xMotivo>").append(xml(n.motivo)).append("</xMotivo>");
        return s.append("</infProt></protNFe>").toString();
    }

    /** Escapes text for an XML element. */
    public static String xml(String texto) {
        return texto == null ? "" : texto.trim().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static boolean documentoValido(String documento) {
        String d = documento == null ? "" : documento;
        if (!d.matches("\\d{11}|\\d{14}") || d.chars().allMatch(c -> c == d.charAt(0))) {
            return false;
        }
        int tamanho = d.length() - 2;
        for (int k = 0; k < 2; k++, tamanho++) {
            int soma = 0;
            for (int i = 0; i < tamanho; i++) {
                int peso = d.length() == 11 ? tamanho + 1 - i : (tamanho - i - 1) % 8 + 2;
                soma += (d.charAt(i) - '0') * peso;
            }
            int resto = soma % 11;
            int dv = resto < 2 ? 0 : 11 - resto;
            if (dv != d.charAt(tamanho) - '0') {
                return false;
            }
        }
        return true;
    }

    /** True when rejected; fills status and reason. */
    private static boolean validar(Nota n) {
        String dest = n.documentoDestinatario == null ? "" : n.documentoDestinatario;
        if (!documentoValido(n.cnpjEmitente) || n.cnpjEmitente.length() != 14) {
            return rejeitar(n, "207", "Rejeição: CNPJ do emitente inválido");
        }
        if (!dest.isEmpty() && dest.length() == 14 && !documentoValido(dest)) {
            return rejeitar(n, "208", "Rejeição: CNPJ do destinatário inválido");
        }
        if (!dest.isEmpty() && !documentoValido(dest)) {
            return rejeitar(n, "237", "Rejeição: CPF do destinatário inválido");
        }
        if ("55".equals(n.modelo) && dest.isEmpty()) {
            return rejeitar(n, "225", "Rejeição: Falha no Schema XML da NF-e (destinatário não informado)");
        }
        if (n.itens == 0) {
            return rejeitar(n, "225", "Rejeição: Falha no Schema XML da NF-e (nota sem itens)");
        }
        if (n.total <= 0) {
            return rejeitar(n, "225", "Rejeição: Falha no Schema XML da NF-e (valor total da nota zerado)");
        }
        return false;
    }

    private static boolean rejeitar(Nota n, String status, String motivo) {
        n.status = status;
        n.motivo = motivo;
        return true;
    }

    private static RetornoJson resposta(String status, String motivo, String chave) {
        return RetornoJson.builder().setStatus(status).setMotivo(motivo).setChave(chave == null ? "" : chave).build();
    }

    private static String evento(Nota n, String tipo, int sequencia, String descricao, String detalhe, String protocolo, LocalDateTime agora) {
        String dh = agora.atOffset(OffsetDateTime.now().getOffset()).format(DH);
        String cOrgao = n.chave.substring(0, 2);
        return "<procEventoNFe versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\"><evento versao=\"1.00\">"
                + "<infEvento Id=\"ID" + tipo + n.chave + String.format("%02d", sequencia) + "\"><cOrgao>" + cOrgao + "</cOrgao>"
                + "<tpAmb>" + n.tpAmb + "</tpAmb><CNPJ>" + n.cnpjEmitente + "</CNPJ><chNFe>" + n.chave + "</chNFe>"
                + "<dhEvento>" + dh + "</dhEvento><tpEvento>" + tipo + "</tpEvento><nSeqEvento>" + sequencia + "</nSeqEvento>"
                + "<verEvento>1.00</verEvento><detEvento versao=\"1.00\"><descEvento>" + descricao + "</descEvento>" + detalhe
                + "</detEvento></infEvento></evento><retEvento versao=\"1.00\"><infEvento><tpAmb>" + n.tpAmb + "</tpAmb>"
                + "<verAplic>" + VERSAO_APLICACAO + "</verAplic><cOrgao>" + cOrgao + "</cOrgao><cStat>135</cStat>"
                + "<xMotivo>Evento registrado e vinculado a NF-e</xMotivo><chNFe>" + n.chave + "</chNFe><tpEvento>" + tipo
                + "</tpEvento><nSeqEvento>" + sequencia + "</nSeqEvento><dhRegEvento>" + dh + "</dhRegEvento><nProt>" + protocolo
                + "</nProt></infEvento></retEvento></procEventoNFe>";
    }

    private static String protocolo(Base b, String cUF) {
        return "1" + cUF + LocalDate.now().format(DateTimeFormatter.ofPattern("yy")) + String.format("%010d", ++b.protocolos);
    }

    private static String faixa(String modelo, String serie, String numero) {
        return modelo + "|" + Integer.parseInt(serie.trim()) + "|" + Integer.parseInt(numero.trim());
    }

    private static String digest(String texto) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(texto.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hash);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static Path arquivo() {
        return Path.of(System.getProperty("ommega.dados", System.getProperty("user.dir")), "sefaz", "autorizador.json");
    }

    private static Base carregar() {
        try {
            Path arquivo = arquivo();
            if (!Files.exists(arquivo)) {
                return new Base();
            }
            Base b = new Gson().fromJson(Files.readString(arquivo, StandardCharsets.UTF_8), Base.class);
            return b == null ? new Base() : b;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private static void salvar(Base b) {
        try {
            Path arquivo = arquivo();
            Files.createDirectories(arquivo.getParent());
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            Files.writeString(arquivo, gson.toJson(b), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private Autorizador() {
    }
}
