/*
 * Looks up a Brazilian postal code through the public ViaCEP web service and turns the JSON reply
 * into a CEP object with Gson. buscarCep first checks the format, then acessarWebService fills the
 * code into the URL template, sends a GET, rejects non-2xx statuses and any reply with an "erro"
 * key, and returns the joined lines for Gson to parse.
 */
package br.com.meldevia.ommegaview.util.cep;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ViaCep {

    /**
     * The "?" placeholder is replaced by the eight-digit code, so 01001000 gives
     * .../ws/01001000/json.
     */
    private static final String URL = "http://viacep.com.br/ws/?/json";

    public static CEP buscarCep(String cep) throws Exception {

        // Validation runs before any network call, so a formatted value like 01001-000 fails
        // without connecting, and a null cep throws NullPointerException from matches.
        if (!verificarCep(cep)) {
            throw new RuntimeException("CEP com formato inválido.");
        }
        // Gson maps the JSON fields onto CEP fields by name.
        return new Gson().fromJson(new String(acessarWebService(cep).getBytes()), CEP.class);
    }

    private static boolean verificarCep(String cep) {

        // Only exactly eight ASCII digits pass; hyphens, spaces or seven digits are rejected.
        return cep.matches("[0-9]{8}");
    }

    private static String acessarWebService(String cep) throws Exception {

        final HttpURLConnection conexao = (HttpURLConnection) new URL(URL.replace("?", cep)).openConnection();
        conexao.setRequestMethod("GET");
        conexao.setRequestProperty("Accept", "application/json");
        conexao.connect();

        final int responseCode = conexao.getResponseCode();
        // Any status outside 200 to 299 becomes a RuntimeException carrying the code and the
        // server's message.
        if (responseCode < 200 || responseCode > 299) {
            throw new RuntimeException("Erro " + responseCode + ": " + conexao.getResponseMessage());
        } else {
            final BufferedReader br = new BufferedReader(new InputStreamReader(conexao.getInputStream(), "UTF-8"));
            String linha;
            String retorno = "";
            while ((linha = br.readLine()) != null) {
                // A not-found lookup is detected by an "erro" key appearing on any response
                // line, which aborts with "CEP inexistente.".
                if (linha.matches(".*\"erro\"\\s*:.*")) {
                    throw new RuntimeException("CEP inexistente.");
                }
                // Lines are joined without separators, which JSON parsing tolerates.
                retorno += linha;
            }

            conexao.disconnect();
            return retorno;
        }
    }
}
