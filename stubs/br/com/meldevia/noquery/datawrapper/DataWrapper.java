// Stand-in for the maker's noquery library (not served by any registry): written from this project's callers.
package br.com.meldevia.noquery.datawrapper;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/** Today's date (local clock): dataAtual, and text forms of it. */
public final class DataWrapper {

    public final LocalDate dataAtual;

    private DataWrapper(LocalDate dataAtual) {
        this.dataAtual = dataAtual;
    }

    public static DataWrapper get() {
        return new DataWrapper(LocalDate.now());
    }

    /** Same as get(); the date is always read again. */
    public static DataWrapper get(boolean atualizar) {
        return get();
    }

    /** Today as yyyy-MM-dd (the format dates are stored in). */
    public static String getDataAtualToString() {
        return LocalDate.now().toString();
    }

    /** Today in the given DateTimeFormatter pattern. */
    public static String getDataAtual(String formato) {
        return LocalDate.now().format(DateTimeFormatter.ofPattern(formato));
    }

    public static LocalDate getInicioDoMes() {
        return LocalDate.now().withDayOfMonth(1);
    }

    public static LocalDate getFimDoMes() {
        LocalDate hoje = LocalDate.now();
        return hoje.withDayOfMonth(hoje.lengthOfMonth());
    }
}
