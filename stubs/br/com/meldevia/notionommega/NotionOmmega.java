// Stand-in for the maker's notionommega error-report client (not served by any registry): written from this project's callers.
package br.com.meldevia.notionommega;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;

/**
 * Instead of posting to the Notion board, each report is appended to <dados>/logs/notion.log.
 */
public final class NotionOmmega {

    public static void post(Exception exception) throws IOException {
        StringWriter pilha = new StringWriter();
        exception.printStackTrace(new PrintWriter(pilha));
        Path arquivo = Path.of(System.getProperty("ommega.dados", System.getProperty("user.dir")), "logs", "notion.log");
        Files.createDirectories(arquivo.getParent());
        Files.writeString(arquivo, LocalDateTime.now() + "\n" + pilha + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private NotionOmmega() {
    }
}
