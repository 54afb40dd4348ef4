// Stand-in for the maker's ommegapix library and the bank's PIX service (not served by any registry): written from this project's callers.
package br.com.meldevia.ommegapix.principal;

import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegapix.estruturas.Cob;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Builds PIX "copia e cola" payloads (EMV BR Code with CRC16) for static charges, and for dynamic
 * charges talks to a plain in-process stand-in of the bank's PIX API (reached through the
 * configured request URL): the bank keeps each charge and settles it 5 seconds after it is
 * created, as if the customer had paid; a charge the store gives up on is removed.
 */
public class RequisicoesPix {

    private static final long ESPERA_PAGAMENTO_MS = 5_000;
    /** The stand-in bank: txid -> charge. */
    private static final Map<String, Cobranca> BANCO = new ConcurrentHashMap<>();
    private static RequisicoesPix instancia;

    private final boolean dinamico;
    private final String urlAuth;
    private final String urlRequest;
    private final String chave;
    private final String chaveApi;
    private final String chaveDesenvolvedor;
    private final String nome;
    private final String cidade;
    private volatile Thread threadAguardar;
    private volatile boolean parar;

    private RequisicoesPix(boolean dinamico, String urlAuth, String urlRequest, String chave, String chaveApi,
            String chaveDesenvolvedor, String nome, String cidade) {
        this.dinamico = dinamico;
        this.urlAuth = urlAuth;
        this.urlRequest = urlRequest;
        this.chave = chave;
        this.chaveApi = chaveApi;
        this.chaveDesenvolvedor = chaveDesenvolvedor;
        this.nome = nome;
        this.cidade = cidade;
    }

    /** Static charges: key, account name and city only. */
    public static synchronized RequisicoesPix instancia(String chave, String nome, String cidade) {
        instancia = new RequisicoesPix(false, "", "", chave, "", "", nome, cidade);
        return instancia;
    }

    /** Dynamic charges through the bank's API. */
    public static synchronized RequisicoesPix instancia(String certificado, String urlAuth, String urlRequest, String chave,
            String chaveApi, String chaveDesenvolvedor, String nome, String cidade) {
        instancia = new RequisicoesPix(true, urlAuth, urlRequest, chave, chaveApi, chaveDesenvolvedor, nome, cidade);
        return instancia;
    }

    public static synchronized RequisicoesPix instancia() {
        if (instancia == null) {
            throw new IllegalStateException("PIX não configurado.");
        }
        return instancia;
    }

    /**
     * @param exibir shows the payload and tells whether the operator confirmed the payment
     */
    public boolean processarCobrancaEstatica(Double valor, Predicate<String> exibir) {
        String conta = campo("00", "br.gov.bcb.pix") + campo("01", chave);
        return exibir.test(payload(conta, valor, "***"));
    }

    /**
     * Creates the charge at the bank, shows its payload while a thread waits for the payment, and
     * returns true only when the bank settled it.
     */
    public boolean processarCobrancaDinamica(Cob cob, Consumer<String> exibir) {
        if (!dinamico || vazio(urlAuth) || vazio(urlRequest) || vazio(chaveApi) || vazio(chaveDesenvolvedor)) {
            OmmegaLog.debug("PIX", "Credenciais da API PIX incompletas.");
            return false;
        }
        if (cob.getValor() == null || cob.getValor() <= 0 || BANCO.containsKey(cob.getTxid())) {
            OmmegaLog.debug("PIX", "Cobrança recusada pelo banco (valor inválido ou txid repetido).", cob.getTxid());
            return false;
        }
        Cobranca cobranca = new Cobranca(System.currentTimeMillis());
        BANCO.put(cob.getTxid(), cobranca);
        String location = urlRequest.replaceFirst("^[a-zA-Z]+://", "").replaceAll("/+$", "") + "/cob/" + cob.getTxid();

        parar = false;
        threadAguardar = new Thread(() -> aguardarPagamento(cobranca), "aguardar-pix");
        threadAguardar.setDaemon(true);
        threadAguardar.start();

        exibir.accept(payload(campo("00", "br.gov.bcb.pix") + campo("25", location), cob.getValor(), "***"));
        aguardarThread();
        if (!cobranca.paga) {
            BANCO.remove(cob.getTxid());
        }
        return cobranca.paga;
    }

    public void aguardarThread() {
        Thread thread = threadAguardar;
        if (thread == null) {
            return;
        }
        try {
            thread.join();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    public static void pararThreadAguardarPix() {
        RequisicoesPix atual = instancia;
        if (atual != null) {
            atual.parar = true;
        }
    }

    private void aguardarPagamento(Cobranca cobranca) {
        while (!parar) {
            if (System.currentTimeMillis() - cobranca.criacao >= ESPERA_PAGAMENTO_MS) {
                cobranca.paga = true;
                return;
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    private String payload(String contaMerchant, Double valor, String txid) {
        StringBuilder p = new StringBuilder();
        p.append(campo("00", "01"));
        if (dinamico) {
            p.append(campo("01", "12"));
        }
        p.append(campo("26", contaMerchant));
        p.append(campo("52", "0000"));
        p.append(campo("53", "986"));
        if (valor != null && valor > 0) {
            p.append(campo("54", String.format(Locale.US, "%.2f", valor)));
        }
        p.append(campo("58", "BR"));
        p.append(campo("59", limitar(nome, 25)));
        p.append(campo("60", limitar(cidade, 15)));
        p.append(campo("62", campo("05", txid)));
        p.append("6304");
        return p + String.format("%04X", crc16(p.toString()));
    }

    private static String campo(String id, String valor) {
        return id + String.format("%02d", valor.length()) + valor;
    }

    private static String limitar(String texto, int tamanho) {
        String semAcento = Normalizer.normalize(texto == null ? "" : texto, Normalizer.Form.NFD).replaceAll("\\p{M}", "").trim();
        return semAcento.length() > tamanho ? semAcento.substring(0, tamanho) : semAcento;
    }

    /** CRC16-CCITT (polynomial 0x1021, start 0xFFFF), as the BR Code asks. */
    private static int crc16(String texto) {
        int crc = 0xFFFF;
        for (byte b : texto.getBytes(StandardCharsets.UTF_8)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    private static boolean vazio(String texto) {
        return texto == null || texto.isBlank();
    }

    private static final class Cobranca {
        private final long criacao;
        private volatile boolean paga;

        private Cobranca(long criacao) {
            this.criacao = criacao;
        }
    }
}
