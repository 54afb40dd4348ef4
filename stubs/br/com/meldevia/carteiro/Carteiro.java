// Stand-in for the maker's carteiro e-mail library (not served by any registry): written from this project's callers.
package br.com.meldevia.carteiro;

import br.com.meldevia.ommegaconfig.Config;
import br.com.meldevia.ommegaconfig.TipoConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Pattern;

/**
 * Instead of an SMTP server, each message goes to its own folder in the outbox
 * (<dados>/email/saida/<data-hora>/): mensagem.txt with the headers and body, plus a copy of each attachment.
 */
public class Carteiro {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    public static boolean validarEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    public void enviarEmail(String assunto, String mensagem, String[] destinatarios, String[] anexos) throws IOException {
        for (String destinatario : destinatarios) {
            if (!validarEmail(destinatario)) {
                throw new IOException("Endereço de e-mail inválido: " + destinatario);
            }
        }
        String dados = System.getProperty("ommega.dados", System.getProperty("user.dir"));
        String nome = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS"));
        Path pasta = Path.of(dados, "email", "saida", nome);
        Files.createDirectories(pasta);

        StringBuilder texto = new StringBuilder();
        texto.append("From: ").append(Config.getString(TipoConfig.EMAIL)).append('\n');
        texto.append("To: ").append(String.join(", ", destinatarios).trim()).append('\n');
        texto.append("Subject: ").append(assunto).append('\n');
        for (String anexo : anexos) {
            File arquivo = new File(anexo);
            if (!arquivo.isFile()) {
                throw new IOException("Anexo não encontrado: " + anexo);
            }
            Files.copy(arquivo.toPath(), pasta.resolve(arquivo.getName()), StandardCopyOption.REPLACE_EXISTING);
            texto.append("Attachment: ").append(arquivo.getName()).append('\n');
        }
        texto.append('\n').append(mensagem == null ? "" : mensagem).append('\n');
        Files.writeString(pasta.resolve("mensagem.txt"), texto, StandardCharsets.UTF_8);
    }
}
