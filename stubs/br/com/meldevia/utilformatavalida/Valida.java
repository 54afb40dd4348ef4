// Stand-in for the maker's utilformatavalida library (not served by any registry): written from this project's callers.
package br.com.meldevia.utilformatavalida;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

/**
 * Static checks: CPF, CNPJ, state registration (IE) by state, CSOSN and IPI framing code. The last
 * failure's text is kept for getErro.
 */
public final class Valida {

    private static final Set<String> CSOSN = Set.of("101", "102", "103", "201", "202", "203", "300", "400", "500", "900");

    private static String erro = "";

    private Valida() {
    }

    public static String getErro() {
        return erro;
    }

    public static boolean validaCPF(String cpf) {
        return Validacao.CPF.valida(cpf);
    }

    public static boolean validaCNPJ(String cnpj) {
        return Validacao.CNPJ.valida(cnpj);
    }

    public static boolean validaCSOSN(String csosn) {
        return csosn != null && CSOSN.contains(csosn.trim());
    }

    /**
     * An IPI framing code (3 digits) against the sale's IPI CST: the code must be in the table
     * file (lines "code|...") when the file is there, and its group must fit the CST: 0xx immunity
     * (CST 53, 54), 1xx suspension (55), 3xx exemption (52), 6xx reduction (50, 51, 99); 999
     * fits any CST.
     */
    public static boolean Valida_Enquadramento_IPI(String codigo, String cst, String caminhoArquivo) {
        erro = "";
        String cod = codigo == null ? "" : codigo.trim();
        if (!cod.matches("\\d{3}")) {
            erro = "Código de enquadramento do IPI deve ter 3 dígitos.";
            return false;
        }
        File arquivo = new File(caminhoArquivo);
        if (arquivo.isFile() && !listado(arquivo, cod)) {
            erro = "Código de enquadramento do IPI " + cod + " não existe na tabela.";
            return false;
        }
        if (cod.equals("999")) {
            return true;
        }
        String c = Formatacao.somenteDigitos(cst);
        c = c.length() == 1 ? "0" + c : c;
        boolean valido;
        switch (cod.charAt(0)) {
            case '0':
                valido = c.equals("53") || c.equals("54");
                break;
            case '1':
                valido = c.equals("55");
                break;
            case '3':
                valido = c.equals("52");
                break;
            case '6':
                valido = c.equals("50") || c.equals("51") || c.equals("99");
                break;
            default:
                valido = true;
        }
        if (!valido) {
            erro = "Código de enquadramento do IPI " + cod + " não corresponde ao CST " + c + ".";
        }
        return valido;
    }

    private static boolean listado(File arquivo, String codigo) {
        try (BufferedReader reader = Files.newBufferedReader(arquivo.toPath(), StandardCharsets.UTF_8)) {
            String linha;
            while ((linha = reader.readLine()) != null) {
                int barra = linha.indexOf('|');
                if (barra > 0 && linha.substring(0, barra).trim().equals(codigo)) {
                    return true;
                }
            }
            return false;
        } catch (IOException ex) {
            // An unreadable table does not block the other checks.
            return true;
        }
    }

    /**
     * A state registration for the state uf (two letters), mask ignored; "ISENTO" is valid.
     */
    public static boolean validaIE(String ie, String uf) {
        if (ie == null || uf == null) {
            return false;
        }
        if (ie.trim().equalsIgnoreCase("ISENTO")) {
            return true;
        }
        String d = Formatacao.somenteDigitos(ie);
        switch (uf.trim().toUpperCase()) {
            case "AC":
                return d.length() == 13 && d.startsWith("01")
                        && dv(d, 11, new int[]{4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2}, 'A')
                        && dv(d, 12, new int[]{5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2}, 'A');
            case "DF":
                return d.length() == 13 && d.startsWith("07")
                        && dv(d, 11, new int[]{4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2}, 'A')
                        && dv(d, 12, new int[]{5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2}, 'A');
            case "AL":
                return d.length() == 9 && d.startsWith("24") && dvVezes10(d, 8);
            case "RN":
                return (d.length() == 9 || d.length() == 10) && d.startsWith("20") && dvVezes10(d, d.length() - 1);
            case "AP":
                return d.length() == 9 && d.startsWith("03") && amapa(d);
            case "AM":
                return d.length() == 9 && amazonas(d);
            case "BA":
                return (d.length() == 8 || d.length() == 9) && bahia(d);
            case "CE":
            case "PB":
            case "PI":
            case "SE":
                return d.length() == 9 && dv(d, 8, pesos(9, 8), 'A');
            case "ES":
            case "SC":
                return d.length() == 9 && dv(d, 8, pesos(9, 8), 'B');
            case "MA":
                return d.length() == 9 && d.startsWith("12") && dv(d, 8, pesos(9, 8), 'B');
            case "PA":
                return d.length() == 9 && d.startsWith("15") && dv(d, 8, pesos(9, 8), 'B');
            case "GO":
                return d.length() == 9 && goias(d);
            case "MS":
                return d.length() == 9 && (d.startsWith("28") || d.startsWith("50")) && dv(d, 8, pesos(9, 8), 'A');
            case "MT":
                return d.length() <= 11 && !d.isEmpty()
                        && dv("0".repeat(11 - d.length()) + d, 10, new int[]{3, 2, 9, 8, 7, 6, 5, 4, 3, 2}, 'B');
            case "MG":
                return d.length() == 13 && minas(d);
            case "PR":
                return d.length() == 10 && dv(d, 8, new int[]{3, 2, 7, 6, 5, 4, 3, 2}, 'B')
                        && dv(d, 9, new int[]{4, 3, 2, 7, 6, 5, 4, 3, 2}, 'B');
            case "PE":
                if (d.length() == 14) {
                    return dv(d, 13, new int[]{5, 4, 3, 2, 1, 9, 8, 7, 6, 5, 4, 3, 2}, 'C');
                }
                return d.length() == 9 && dv(d, 7, pesos(8, 7), 'B') && dv(d, 8, pesos(9, 8), 'B');
            case "RJ":
                return d.length() == 8 && dv(d, 7, new int[]{2, 7, 6, 5, 4, 3, 2}, 'B');
            case "RS":
                return d.length() == 10 && dv(d, 9, new int[]{2, 9, 8, 7, 6, 5, 4, 3, 2}, 'A');
            case "RO":
                if (d.length() == 9) {
                    return dv(d.substring(3), 5, pesos(6, 5), 'C');
                }
                return d.length() == 14 && dv(d, 13, new int[]{6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2}, 'C');
            case "RR":
                return d.length() == 9 && d.startsWith("24") && soma(d, 8, new int[]{1, 2, 3, 4, 5, 6, 7, 8}) % 9 == d.charAt(8) - '0';
            case "SP":
                return saoPaulo(ie.trim().toUpperCase().startsWith("P"), d);
            case "TO":
                if (d.length() == 11) {
                    String meio = d.substring(2, 4);
                    return (meio.equals("01") || meio.equals("02") || meio.equals("03") || meio.equals("99"))
                            && dv(d.substring(0, 2) + d.substring(4), 8, pesos(9, 8), 'B');
                }
                return d.length() == 9 && dv(d, 8, pesos(9, 8), 'B');
            default:
                return false;
        }
    }

    private static int[] pesos(int inicial, int quantidade) {
        int[] pesos = new int[quantidade];
        for (int i = 0; i < quantidade; i++) {
            pesos[i] = inicial - i;
        }
        return pesos;
    }

    private static int soma(String d, int n, int[] pesos) {
        int soma = 0;
        for (int i = 0; i < n; i++) {
            soma += (d.charAt(i) - '0') * pesos[i];
        }
        return soma;
    }

    /**
     * Checks the digit at position n (mod 11 over the n digits before it). Rule A: 11 - r, 10 and
     * 11 become 0; rule B: r below 2 gives 0, else 11 - r; rule C: 11 - r, 10 and 11 become 0 and 1.
     */
    private static boolean dv(String d, int n, int[] pesos, char regra) {
        int r = soma(d, n, pesos) % 11;
        int digito;
        if (regra == 'A') {
            digito = 11 - r >= 10 ? 0 : 11 - r;
        } else if (regra == 'B') {
            digito = r < 2 ? 0 : 11 - r;
        } else {
            digito = (11 - r) % 10;
        }
        return digito == d.charAt(n) - '0';
    }

    private static boolean dvVezes10(String d, int n) {
        int digito = soma(d, n, pesos(n + 1, n)) * 10 % 11;
        return (digito == 10 ? 0 : digito) == d.charAt(n) - '0';
    }

    private static boolean amapa(String d) {
        long numero = Long.parseLong(d.substring(0, 8));
        int p = 0;
        int extra = 0;
        if (numero >= 3000001 && numero <= 3017000) {
            p = 5;
        } else if (numero >= 3017001 && numero <= 3019022) {
            p = 9;
            extra = 1;
        }
        int digito = 11 - (p + soma(d, 8, pesos(9, 8))) % 11;
        digito = digito == 10 ? 0 : digito == 11 ? extra : digito;
        return digito == d.charAt(8) - '0';
    }

    private static boolean amazonas(String d) {
        int soma = soma(d, 8, pesos(9, 8));
        int digito;
        if (soma < 11) {
            digito = 11 - soma;
        } else {
            int r = soma % 11;
            digito = r <= 1 ? 0 : 11 - r;
        }
        return digito == d.charAt(8) - '0';
    }

    private static boolean goias(String d) {
        if (!d.startsWith("10") && !d.startsWith("11") && !d.startsWith("15") && d.charAt(0) != '2') {
            return false;
        }
        long numero = Long.parseLong(d.substring(0, 8));
        int r = soma(d, 8, pesos(9, 8)) % 11;
        int digito;
        if (numero == 11094402) {
            return d.charAt(8) == '0' || d.charAt(8) == '1';
        } else if (r == 0) {
            digito = 0;
        } else if (r == 1) {
            digito = numero >= 10103105 && numero <= 10119997 ? 1 : 0;
        } else {
            digito = 11 - r;
        }
        return digito == d.charAt(8) - '0';
    }

    /**
     * Second digit (last) first, over the digits before the two check digits; then the first,
     * including the second. Modulus 10 or 11 by the first digit (8 digits) or the second (9).
     */
    private static boolean bahia(String d) {
        int base = d.length() - 2;
        char chave = d.length() == 8 ? d.charAt(0) : d.charAt(1);
        boolean modulo10 = "0123458".indexOf(chave) >= 0;
        int segundo = digitoBahia(soma(d, base, pesos(base + 1, base)), modulo10);
        if (segundo != d.charAt(base + 1) - '0') {
            return false;
        }
        String comSegundo = d.substring(0, base) + segundo;
        int primeiro = digitoBahia(soma(comSegundo, base + 1, pesos(base + 2, base + 1)), modulo10);
        return primeiro == d.charAt(base) - '0';
    }

    private static int digitoBahia(int soma, boolean modulo10) {
        if (modulo10) {
            return (10 - soma % 10) % 10;
        }
        int r = soma % 11;
        return r < 2 ? 0 : 11 - r;
    }

    private static boolean minas(String d) {
        String comZero = d.substring(0, 3) + "0" + d.substring(3, 11);
        int soma = 0;
        for (int i = 0; i < comZero.length(); i++) {
            int produto = (comZero.charAt(i) - '0') * (i % 2 == 0 ? 1 : 2);
            soma += produto / 10 + produto % 10;
        }
        int primeiro = (10 - soma % 10) % 10;
        if (primeiro != d.charAt(11) - '0') {
            return false;
        }
        return dv(d, 12, new int[]{3, 2, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2}, 'B');
    }

    /**
     * 12 digits (two check digits, at positions 9 and 12), or a rural producer "P" + 12 digits
     * (check digit at position 9).
     */
    private static boolean saoPaulo(boolean produtorRural, String d) {
        if (d.length() != 12) {
            return false;
        }
        int primeiro = soma(d, 8, new int[]{1, 3, 4, 5, 6, 7, 8, 10}) % 11 % 10;
        if (primeiro != d.charAt(8) - '0') {
            return false;
        }
        if (produtorRural) {
            return true;
        }
        int segundo = soma(d, 11, new int[]{3, 2, 10, 9, 8, 7, 6, 5, 4, 3, 2}) % 11 % 10;
        return segundo == d.charAt(11) - '0';
    }
}
