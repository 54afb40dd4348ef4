package br.com.meldevia.ommegaview.core;

import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.modelo.Mdl_Col;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Every text of the views (table columns, labels, check boxes, buttons, tabs) tells what its
 * field holds, not the raw name of a database column ("Cdesproduto", "S ahi cst pis") or of a variable
 * ("Loc val pag", "Glo cta reg"), or a placeholder ("Coluna1", "Tab1").
 */
class ViewsTest {

    /** Column names that are plain Portuguese words, and so fair captions. */
    private static final Set<String> PALAVRAS = Set.of("antes", "codigo", "depois", "hora", "operacao",
            "sequencia", "serie", "tabela", "usuario");

    @Test
    void textosDasViewsNaoMostramNomesCrus() throws Exception {
        Set<String> nomes = new HashSet<>();
        for (Mdl_Tables tabela : Mdl_Tables.values()) {
            for (Mdl_Col coluna : tabela.getColunas()) {
                String nome = coluna.name().toLowerCase();
                // Plain-word columns are left out, so single words such as "Hora" do not fail the
                // check at 391.
                if (!PALAVRAS.contains(nome)) {
                    nomes.add(nome);
                    // Both forms are kept. "S ahi cst pis" is matched as s_ahi_cst_pis, and
                    // "Cdesproduto" as the underscore-free name.
                    nomes.add(nome.replace("_", ""));
                }
            }
        }
        List<String> crus = new ArrayList<>();
        // Path.of on the resource URI needs the views as plain files on disk, not inside a jar.
        Path views = Path.of(ViewsTest.class.getResource("/br/com/meldevia/ommegaview/view").toURI());
        try (Stream<Path> arquivos = Files.walk(views)) {
            for (Path fxml : arquivos.filter(p -> p.toString().endsWith(".fxml")).toList()) {
                Document documento = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(fxml.toFile());
                NodeList elementos = documento.getElementsByTagName("*");
                for (int i = 0; i < elementos.getLength(); i++) {
                    String texto = ((Element) elementos.item(i)).getAttribute("text");
                    if (cru(texto, nomes)) {
                        crus.add(views.relativize(fxml) + ": " + texto);
                    }
                }
            }
        }
        // Comparing with an empty list makes a failure print every offending file and caption at
        // once.
        assertEquals(List.of(), crus);
    }

    /**
     * A placeholder, a caption whose first word is a variable prefix ("Loc val pag"), or a caption some run of
     * whose words, joined by "_" or by nothing, is a column name.
     */
    private static boolean cru(String texto, Set<String> nomes) {
        // The whole caption must match. "Tab1" and "Coluna12" are placeholders. A prefix must be
        // the whole first word: "Tot liq" matches, "Total" does not.
        if (texto.matches("(Coluna|Tab)\\d+|(Loc|Glo|Par|Ide|Op|Us|Tot)( .*)?")) {
            return true;
        }
        String[] palavras = texto.toLowerCase().split(" ");
        for (int i = 0; i < palavras.length; i++) {
            // Every contiguous run of words is tried. "Cod cli his" checks "cod", "cod_cli",
            // "cod_cli_his", "cli" and so on, each joined with "_" and with nothing.
            for (int j = i + 1; j <= palavras.length; j++) {
                String[] trecho = Arrays.copyOfRange(palavras, i, j);
                if (nomes.contains(String.join("_", trecho)) || nomes.contains(String.join("", trecho))) {
                    return true;
                }
            }
        }
        return false;
    }
}
