// Stand-in for the maker's sales engine (classevenda, not served by any registry): written from this project's callers.
package br.com.meldevia.classevenda.funcoes.util;

/** Check-digit validation of CPF and CNPJ (punctuation is ignored). */
public class Valida {

    public static boolean validaCPF(String cpf) {
        String d = digitos(cpf);
        if (d.length() != 11 || d.chars().distinct().count() == 1) return false;
        return d.charAt(9) - '0' == digito(d, 9, 10) && d.charAt(10) - '0' == digito(d, 10, 11);
    }

    public static boolean validaCNPJ(String cnpj) {
        String d = digitos(cnpj);
        if (d.length() != 14 || d.chars().distinct().count() == 1) return false;
        return d.charAt(12) - '0' == digitoCnpj(d, 12) && d.charAt(13) - '0' == digitoCnpj(d, 13);
    }

    private static String digitos(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    // CPF: weights from pesoInicial down to 2
    private static int digito(String d, int n, int pesoInicial) {
        int soma = 0;
        for (int i = 0; i < n; i++) soma += (d.charAt(i) - '0') * (pesoInicial - i);
        int r = 11 - soma % 11;
        return r >= 10 ? 0 : r;
    }

    // CNPJ: weights 2..9 cycling from the right
    private static int digitoCnpj(String d, int n) {
        int soma = 0, peso = 2;
        for (int i = n - 1; i >= 0; i--) {
            soma += (d.charAt(i) - '0') * peso;
            peso = peso == 9 ? 2 : peso + 1;
        }
        int r = soma % 11;
        return r < 2 ? 0 : 11 - r;
    }
}
