// Stand-in for the maker's ommegalog library (not served by any registry): written from this project's callers.
package br.com.meldevia.ommegalog;

import br.com.meldevia.dirpath.DirPath;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Program log: every line goes to stderr and is appended to logs/ommega.log under the data folder.
 */
public final class OmmegaLog {

    public static final String ARQUIVO = "ommega.log";
    private static final DateTimeFormatter FORMATO = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private OmmegaLog() {
    }

    public static File getArquivo() {
        return new File(DirPath.LOGS.getArquivo(), ARQUIVO);
    }

    /**
     * A statement (PreparedStatement or text) about to run.
     */
    public static void sql(Object statement) {
        escrever("SQL", String.valueOf(statement));
    }

    public static void debug(Object... valores) {
        escrever("DEBUG", Arrays.stream(valores).map(OmmegaLog::texto).collect(Collectors.joining(" ")));
    }

    public static void log(Object valor) {
        escrever("INFO", texto(valor));
    }

    public static void exception(Throwable ex) {
        exception(null, ex);
    }

    public static void exception(String mensagem, Throwable ex) {
        escrever("ERRO", (mensagem == null ? "" : mensagem + "\n") + texto(ex));
    }

    private static String texto(Object valor) {
        if (valor instanceof Throwable) {
            StringWriter sw = new StringWriter();
            ((Throwable) valor).printStackTrace(new PrintWriter(sw));
            return sw.toString().trim();
        }
        if (valor instanceof Object[]) {
            return Arrays.deepToString((Object[]) valor);
        }
        return String.valueOf(valor);
    }

    private static synchronized void escrever(String nivel, String texto) {
        String linha = LocalDateTime.now().format(FORMATO) + " [" + nivel + "] [" + Thread.currentThread().getName() + "] " + texto;
        System.err.println(linha);
        try (FileWriter writer = new FileWriter(getArquivo(), true)) {
            writer.write(linha + System.lineSeparator());
        } catch (IOException ex) {
            // The log file is a convenience; stderr already has the line.
        }
    }
}
