// Stand-in for the maker's dirpath library (not served by any registry): written from this project's callers.
package br.com.meldevia.dirpath.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * JavaFX file and folder choosers set up by title, filter description and extensions.
 */
public class ChooserWrapper {

    private String titulo = "";
    private String filtro = "";
    private List<String> extensoes = new ArrayList<>();

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public void setFiltro(String filtro) {
        this.filtro = filtro;
    }

    /**
     * "xml" and "*.xml" are both taken as *.xml.
     */
    public void setExtensoes(List<String> extensoes) {
        this.extensoes = new ArrayList<>(extensoes);
    }

    /**
     * The file chosen, or null when the dialog is cancelled.
     */
    public File fileAction(Stage stage) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(titulo);
        if (!extensoes.isEmpty()) {
            List<String> padroes = new ArrayList<>();
            for (String extensao : extensoes) {
                padroes.add(extensao.startsWith("*") ? extensao : "*." + extensao);
            }
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(filtro, padroes));
        }
        return chooser.showOpenDialog(stage);
    }

    public File directAction(Stage stage) {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle(titulo);
        return chooser.showDialog(stage);
    }
}
