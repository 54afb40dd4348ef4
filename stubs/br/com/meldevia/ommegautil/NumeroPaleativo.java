// Stand-in for the maker's ommegautil library (not served by any registry): written from this project's callers.
package br.com.meldevia.ommegautil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * A decimal for money and quantities: the arithmetic is done in BigDecimal, so sums of prices do
 * not pick up binary rounding errors. Each operation gives a new number; only setCasasDecimais
 * changes this one.
 */
public final class NumeroPaleativo extends Number implements Comparable<NumeroPaleativo> {

    private static final long serialVersionUID = 1L;

    private BigDecimal valor;

    public NumeroPaleativo(Number valor) {
        this.valor = paraBigDecimal(valor);
    }

    private NumeroPaleativo(BigDecimal valor) {
        this.valor = valor;
    }

    public NumeroPaleativo adicionar(Number outro) {
        return new NumeroPaleativo(valor.add(paraBigDecimal(outro)));
    }

    public NumeroPaleativo subtrair(Number outro) {
        return new NumeroPaleativo(valor.subtract(paraBigDecimal(outro)));
    }

    public NumeroPaleativo multiplicar(Number outro) {
        return new NumeroPaleativo(valor.multiply(paraBigDecimal(outro), MathContext.DECIMAL64));
    }

    /**
     * Division by zero gives zero (for example a percentage of an empty sale).
     */
    public NumeroPaleativo dividir(Number outro) {
        BigDecimal divisor = paraBigDecimal(outro);
        if (divisor.signum() == 0) {
            return new NumeroPaleativo(BigDecimal.ZERO);
        }
        return new NumeroPaleativo(valor.divide(divisor, MathContext.DECIMAL64));
    }

    /**
     * Rounds this number, half up, to the given decimal places.
     */
    public void setCasasDecimais(int casas) {
        valor = valor.setScale(casas, RoundingMode.HALF_UP);
    }

    public double toDouble() {
        return valor.doubleValue();
    }

    /**
     * Rounded half up to the given decimal places.
     */
    public double toDouble(int casas) {
        return valor.setScale(casas, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Brazilian display form with 2 places, for example 1.234,50.
     */
    public String toFormatche() {
        return toFormatche(2);
    }

    public String toFormatche(int casas) {
        DecimalFormat formato = new DecimalFormat("#,##0" + (casas > 0 ? "." + "0".repeat(casas) : ""),
                DecimalFormatSymbols.getInstance(Locale.forLanguageTag("pt-BR")));
        formato.setRoundingMode(RoundingMode.HALF_UP);
        return formato.format(valor);
    }

    @Override
    public int intValue() {
        return valor.intValue();
    }

    @Override
    public long longValue() {
        return valor.longValue();
    }

    @Override
    public float floatValue() {
        return valor.floatValue();
    }

    @Override
    public double doubleValue() {
        return valor.doubleValue();
    }

    @Override
    public int compareTo(NumeroPaleativo outro) {
        return valor.compareTo(outro.valor);
    }

    /**
     * Equal when the values are equal, whatever their scale (2.5 equals 2.50).
     */
    @Override
    public boolean equals(Object outro) {
        return outro instanceof NumeroPaleativo && valor.compareTo(((NumeroPaleativo) outro).valor) == 0;
    }

    @Override
    public int hashCode() {
        return valor.signum() == 0 ? 0 : valor.stripTrailingZeros().hashCode();
    }

    /**
     * Plain number with a dot, as SQL and Double.parseDouble read it.
     */
    @Override
    public String toString() {
        return valor.toPlainString();
    }

    private static BigDecimal paraBigDecimal(Number numero) {
        if (numero == null) {
            return BigDecimal.ZERO;
        }
        if (numero instanceof NumeroPaleativo) {
            return ((NumeroPaleativo) numero).valor;
        }
        if (numero instanceof BigDecimal) {
            return (BigDecimal) numero;
        }
        if (numero instanceof Integer || numero instanceof Long || numero instanceof Short || numero instanceof Byte) {
            return BigDecimal.valueOf(numero.longValue());
        }
        double d = numero.doubleValue();
        // NaN and infinities (a double divided by zero) count as zero.
        return Double.isFinite(d) ? BigDecimal.valueOf(d) : BigDecimal.ZERO;
    }
}
