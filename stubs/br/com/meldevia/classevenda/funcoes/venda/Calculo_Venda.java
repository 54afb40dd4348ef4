// Stand-in for the maker's sales engine (classevenda, not served by any registry): written from this project's callers.
package br.com.meldevia.classevenda.funcoes.venda;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Pure arithmetic shared by both sales engines: rounding, pro-rating a sale-level value over the
 * items, instalment dates, interest and the split of a total into instalments.
 */
public final class Calculo_Venda {

    /** Tipo_Juro codes. */
    public static final int JURO_SIMPLES = 1, JURO_COMPOSTO = 2, SEM_JURO = 3;

    private Calculo_Venda() {
    }

    public static double arredonda(double valor, int casas) {
        return java.math.BigDecimal.valueOf(valor).setScale(casas, java.math.RoundingMode.HALF_UP).doubleValue();
    }

    /** Splits valor over the weights (cents), the rounding rest going to the last positive weight. */
    public static double[] rateia(double valor, double[] pesos) {
        double[] partes = new double[pesos.length];
        double soma = 0;
        int ultimo = -1;
        for (int i = 0; i < pesos.length; i++) {
            if (pesos[i] > 0) {
                soma += pesos[i];
                ultimo = i;
            }
        }
        if (ultimo < 0 || valor == 0) return partes;
        double distribuido = 0;
        for (int i = 0; i < pesos.length; i++) {
            if (pesos[i] <= 0) continue;
            if (i == ultimo) {
                partes[i] = arredonda(valor - distribuido, 2);
            } else {
                partes[i] = arredonda(valor * pesos[i] / soma, 2);
                distribuido += partes[i];
            }
        }
        return partes;
    }

    /**
     * Due dates: the first on dataPrimeira when given, else emissao + diasPrimeira (or + dias when
     * diasPrimeira is 0); the next ones a month apart when diaMes, else dias apart.
     */
    public static List<LocalDate> vencimentos(LocalDate emissao, int numero, int dias, int diasPrimeira,
            LocalDate dataPrimeira, boolean diaMes) {
        List<LocalDate> datas = new ArrayList<>();
        LocalDate base = emissao == null ? LocalDate.now() : emissao;
        LocalDate primeira = dataPrimeira != null ? dataPrimeira : base.plusDays(diasPrimeira > 0 ? diasPrimeira : dias);
        for (int i = 0; i < numero; i++) {
            datas.add(diaMes ? primeira.plusMonths(i) : primeira.plusDays((long) i * dias));
        }
        return datas;
    }

    /**
     * Interest on the financed value at the monthly rate (percent). Simple: each equal share of the
     * principal pays rate x months until its due date (days / 30). Compound: Price table, the
     * instalment being P.i / (1 - (1 + i)^-n) with months counted from the due dates. No interest for
     * SEM_JURO or a zero rate.
     */
    public static double juros(double principal, double taxaMes, int tipoJuro, LocalDate emissao, List<LocalDate> datas) {
        if (principal <= 0 || taxaMes <= 0 || tipoJuro == SEM_JURO || datas.isEmpty()) return 0;
        double i = taxaMes / 100;
        LocalDate base = emissao == null ? LocalDate.now() : emissao;
        int n = datas.size();
        if (tipoJuro == JURO_COMPOSTO) {
            // present value factor of each due date; the instalment is principal / sum of factors
            double soma = 0;
            for (LocalDate d : datas) {
                soma += 1 / Math.pow(1 + i, meses(base, d));
            }
            return arredonda(principal / soma * n - principal, 2);
        }
        double total = 0;
        for (LocalDate d : datas) {
            total += principal / n * i * meses(base, d);
        }
        return arredonda(total, 2);
    }

    private static double meses(LocalDate de, LocalDate ate) {
        return Math.max(0, java.time.temporal.ChronoUnit.DAYS.between(de, ate)) / 30.0;
    }

    /**
     * Splits total into numero instalments. Quebra 1/2: cents, the rest on the first (1) or the last
     * (2) instalment; 3/4: whole units, the rest on the first (3) or the last (4).
     */
    public static double[] divide(double total, int numero, int quebra) {
        double[] valores = new double[numero];
        if (numero <= 0) return valores;
        double unidade = (quebra == 3 || quebra == 4) ? 1 : 0.01;
        double parte = Math.floor(arredonda(total / numero / unidade, 6)) * unidade;
        parte = arredonda(parte, 2);
        for (int i = 0; i < numero; i++) valores[i] = parte;
        double resto = arredonda(total - parte * numero, 2);
        int destino = (quebra == 2 || quebra == 4) ? numero - 1 : 0;
        valores[destino] = arredonda(valores[destino] + resto, 2);
        return valores;
    }
}
