// Stand-in for the maker's sefazommega library (not served by any registry): written from this project's callers.
package br.com.meldevia.sefazommega.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The transport encoding of XML documents inside the service's JSON answers: UTF-8 text in Base64.
 */
public final class SefazUtil {

    public static String encode(String texto) {
        return texto == null ? "" : Base64.getEncoder().encodeToString(texto.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String base64) {
        return base64 == null || base64.isBlank() ? "" : new String(Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
    }

    private SefazUtil() {
    }
}
