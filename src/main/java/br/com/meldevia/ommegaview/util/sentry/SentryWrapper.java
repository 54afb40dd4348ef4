/*
 * Sets up Sentry error reporting on each init call, tagging events with the running application's
 * name and choosing the environment label by whether a fixed local directory exists.
 */
package br.com.meldevia.ommegaview.util.sentry;

import br.com.meldevia.ommegacontroller.core.Aplicacao;

import io.sentry.Sentry;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Inicializa o Sentry para os relatórios de erro da aplicação.
 */
public final class SentryWrapper {

    public static void init() {
        // A machine with that directory reports as homologação; any other machine reports as
        // produção.
        String ambiente = Files.exists(Path.of("C:\\Repo\\_Construtor")) ? "homologação" : "produção";
        
        Sentry.init(options -> {
            options.setDsn("https://<public-key>@<org-id>.ingest.sentry.io/<project-id>");
            options.setTag("produto", Aplicacao.getAplicacao().getNome());
            options.setEnvironment(ambiente);
            options.setRelease("br.com.meldevia@1.1");
        });
    }
}
