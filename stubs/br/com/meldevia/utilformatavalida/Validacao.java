// Stand-in for the maker's utilformatavalida library (not served by any registry): written from this project's callers.
package br.com.meldevia.utilformatavalida;

/**
 * Check-digit validation of Brazilian documents and bar codes. The mask is ignored; empty text is
 * not valid.
 */
public enum Validacao {
    CPF,
    CNPJ,
    /** EAN-8, UPC-A (12), EAN-13 and GTIN-14. */
    EAN;

    public boolean valida(Object valor) {
        String digitos = Formatacao.somenteDigitos(valor);
        switch (this) {
            case CPF:
                return cpf(digitos);
            case CNPJ:
                return cnpj(digitos);
            default:
                return ean(digitos);
        }
    }

    private static boolean cpf(String d) {
        if (d.length() != 11 || d.chars().distinct().count() == 1) {
            return false;
        }
        return digito(d, 9, 10) == d.charAt(9) - '0' && digito(d, 10, 11) == d.charAt(10) - '0';
    }

    /**
     * Mod 11 digit over the first n digits, weights from pesoInicial down to 2.
     */
    private static int digito(String d, int n, int pesoInicial) {
        int soma = 0;
        for (int i = 0; i < n; i++) {
            soma += (d.charAt(i) - '0') * (pesoInicial - i);
        }
        int resto = soma % 11;
        return resto < 2 ? 0 : 11 - resto;
    }

    private static boolean cnpj(String d) {
        if (d.length() != 14 || d.chars().distinct().count() == 1) {
            return false;
        }
        return digitoCnpj(d, 12) == d.charAt(12) - '0' && digitoCnpj(d, 13) == d.charAt(13) - '0';
    }

    private static int digitoCnpj(String d, int n) {
        int soma = 0;
        int peso = n - 7;
        for (int i = 0; i < n; i++) {
            soma += (d.charAt(i) - '0') * peso;
            peso = peso == 2 ? 9 : peso - 1;
        }
        int resto = soma % 11;
        return resto < 2 ? 0 : 11 - resto;
    }

    private static boolean ean(String d) {
        if (d.length() != 8 && d.length() != 12 && d.length() != 13 && d.length() != 14) {
            return false;
        }
        int soma = 0;
        // Weights 3 and 1 alternate from the digit next to the check digit.
        for (int i = d.length() - 2, peso = 3; i >= 0; i--, peso = 4 - peso) {
            soma += (d.charAt(i) - '0') * peso;
        }
        return (10 - soma % 10) % 10 == d.charAt(d.length() - 1) - '0';
    }
}
