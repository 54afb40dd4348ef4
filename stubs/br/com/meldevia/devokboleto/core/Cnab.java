// Stand-in for the maker's devokboleto bank-slip library (not served by any registry): written from this project's callers.
package br.com.meldevia.devokboleto.core;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * FEBRABAN bar code and typeable line, and the fixed-width fields of the CNAB 400 files.
 *
 * The free field of the bar code (25 digits) is the same for every bank in this stand-in:
 * agência (4) + carteira (2) + nosso número (11) + conta (7) + "0".
 */
public final class Cnab {

    private static final LocalDate BASE_FATOR = LocalDate.of(1997, 10, 7);

    public static String codigoBarras(GerenciadorBoleto.Configuracao cfg, String nossoNumero, LocalDate vencimento, double valor) {
        String campoLivre = num(cfg.agencia, 4) + num(cfg.carteira, 2) + num(nossoNumero, 11) + num(cfg.conta, 7) + "0";
        String semDv = num(cfg.banco.getCodigo(), 3) + "9" + fatorVencimento(vencimento)
                + String.format("%010d", Math.round(valor * 100)) + campoLivre;
        return semDv.substring(0, 4) + dvCodigoBarras(semDv) + semDv.substring(4);
    }

    public static String linhaDigitavel(String codigoBarras) {
        String livre = codigoBarras.substring(19);
        String c1 = codigoBarras.substring(0, 4) + livre.substring(0, 5);
        String c2 = livre.substring(5, 15);
        String c3 = livre.substring(15, 25);
        c1 += modulo10(c1);
        c2 += modulo10(c2);
        c3 += modulo10(c3);
        return c1.substring(0, 5) + "." + c1.substring(5) + " " + c2.substring(0, 5) + "." + c2.substring(5) + " "
                + c3.substring(0, 5) + "." + c3.substring(5) + " " + codigoBarras.charAt(4) + " " + codigoBarras.substring(5, 19);
    }

    /** Days since 1997-10-07; after 9999 the factor starts again at 1000 (2025-02-22). */
    static String fatorVencimento(LocalDate vencimento) {
        long dias = ChronoUnit.DAYS.between(BASE_FATOR, vencimento);
        if (dias > 9999) {
            dias = (dias - 10000) % 9000 + 1000;
        }
        return String.format("%04d", Math.max(dias, 0));
    }

    static int dvCodigoBarras(String numero) {
        int soma = 0;
        int peso = 2;
        for (int i = numero.length() - 1; i >= 0; i--) {
            soma += (numero.charAt(i) - '0') * peso;
            peso = peso == 9 ? 2 : peso + 1;
        }
        int dv = 11 - soma % 11;
        return dv == 0 || dv == 10 || dv == 11 ? 1 : dv;
    }

    static int modulo10(String numero) {
        int soma = 0;
        int peso = 2;
        for (int i = numero.length() - 1; i >= 0; i--) {
            int produto = (numero.charAt(i) - '0') * peso;
            soma += produto / 10 + produto % 10;
            peso = peso == 2 ? 1 : 2;
        }
        return (10 - soma % 10) % 10;
    }

    /** Digits only, right-aligned with zeros; extra digits on the left are dropped. */
    public static String num(String valor, int tamanho) {
        String d = valor == null ? "" : valor.replaceAll("\\D", "");
        d = d.length() > tamanho ? d.substring(d.length() - tamanho) : d;
        return "0".repeat(tamanho - d.length()) + d;
    }

    /** Writes a field at the 1-based CNAB position; text is left-aligned, upper case, cut to size. */
    public static void campo(StringBuilder linha, int inicio, int tamanho, String valor) {
        String v = valor == null ? "" : java.text.Normalizer.normalize(valor, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "").toUpperCase();
        v = v.length() > tamanho ? v.substring(0, tamanho) : v + " ".repeat(tamanho - v.length());
        linha.replace(inicio - 1, inicio - 1 + tamanho, v);
    }

    /** Reads the field at the 1-based CNAB position, trimmed. */
    public static String ler(String linha, int inicio, int tamanho) {
        if (linha.length() < inicio - 1 + tamanho) {
            return "";
        }
        return linha.substring(inicio - 1, inicio - 1 + tamanho).trim();
    }

    public static boolean documentoValido(String documento) {
        return documento != null && (documento.length() == 11 || documento.length() == 14) && !documento.chars().allMatch(c -> c == '0');
    }

    static String html(String texto) {
        return texto == null ? "" : texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private Cnab() {
    }
}
