/*
 * Shows project name, revision, build date and time, and a two-column grid of library names and
 * versions taken from a JsonBibliotecas. It can export the configuration JSON and the logs folder
 * into a zip named after project and revision. Data arrives only through
 * showAndWait(JsonBibliotecas), which fills the labels and grid before opening the window. Export
 * reads the stored jsonBibliotecas, so it is only usable after that call.
 */
package br.com.meldevia.ommegaview.controller.configuracoes;

import br.com.meldevia.dirpath.DirPath;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.util.json.JsonBibliotecas;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.layout.GridPane;
import javafx.stage.DirectoryChooser;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class VersaoBibliotecasController extends Controller {

    // <editor-fold defaultstate="collapsed" desc=" Atributos ">
    @FXML
    private LabelValor<String> lb_projeto;

    @FXML
    private LabelValor<String> lb_revisao;

    @FXML
    private LabelValor<String> lb_data;

    @FXML
    private LabelValor<String> lb_hora;

    @FXML
    private GridPane gp_libs;

    @FXML
    private MaterialButton btn_exportar;

    @FXML
    private MaterialButton btn_sair;

    private JsonBibliotecas jsonBibliotecas;

    // </editor-fold>     // <editor-fold defaultstate="collapsed" desc=" Sobreescrita de métodos da classe pai ou públicos "> 
    public VersaoBibliotecasController() {
        criarBarraSuperior = false;
    }

    @Override
    public void init() {
        setTitulo("Bibliotecas");
    }

    /**
     * Must be used instead of the inherited showAndWait, because it stores the data the export
     * needs and fills every label before the window opens.
     */
    public void showAndWait(JsonBibliotecas p_jsonBibliotecas) {
        jsonBibliotecas = p_jsonBibliotecas;

        lb_projeto.setAlignment(Pos.CENTER);
        lb_revisao.setAlignment(Pos.CENTER);
        lb_data.setAlignment(Pos.CENTER);
        lb_hora.setAlignment(Pos.CENTER);

        lb_projeto.setValor(jsonBibliotecas.getProjeto());
        lb_revisao.setValor(jsonBibliotecas.getRevisao());
        // The date must be ISO yyyy-MM-dd and is shown as dd/MM/yyyy; an unparsable value throws
        // before the window is shown.
        lb_data.setValor(LocalDate.parse(jsonBibliotecas.getData()).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        // The time is parsed as ISO and always displayed with seconds.
        lb_hora.setValor(LocalTime.parse(jsonBibliotecas.getHora()).format(DateTimeFormatter.ofPattern("HH:mm:ss")));

        int linha = 0;
        // One grid row per library, name in column 0 and version in column 1, in the map's
        // iteration order; linha advances once per entry.
        for (Map.Entry<String, String> lib : jsonBibliotecas.getLibs().entrySet()) {
            gp_libs.add(getLabel(lib.getKey()), 0, linha);

            LabelValor<String> label = getLabel(lib.getValue());
            label.setAlignment(Pos.CENTER);
            gp_libs.add(label, 1, linha);
            linha++;
        }

        super.showAndWait();
    }

    // </editor-fold>   
    @Override
    protected void iniciarBotoes() {
        addButton(btn_exportar, this::handleExportar);
        addButtonSair(btn_sair);
    }

    // <editor-fold defaultstate="collapsed" desc=" Métodos privados ou auxiliares "> 
    private LabelValor<String> getLabel(String texto) {
        LabelValor<String> label = new LabelValor();
        label.setValor(texto);
        label.setPrefWidth(0d);
        label.setMaxWidth(1000d);
        return label;
    }

    private void handleExportar() {
        bloquearChooser = true;

        File destino = new File("data/config");
        DirectoryChooser chooser = new DirectoryChooser();
        // Starts in data/config, relative to the working directory, only when that folder exists;
        // otherwise the chooser's default is used.
        if (destino.isDirectory()) {
            chooser.setInitialDirectory(destino);
        }
        // Null when the user cancels, which skips the export.
        destino = chooser.showDialog(getStage());

        if (destino != null) {
            try {
                // The zip is written in the chosen folder as project_revision.zip. Only
                // ZipException is caught and shown; other failures propagate.
                ZipFile zipFile = new ZipFile(destino.getAbsolutePath() + File.separator + jsonBibliotecas.getProjeto() + "_" + jsonBibliotecas.getRevisao() + ".zip");
                zipFile.addFile(DirPath.CONFIG_JSON.getArquivo());
                zipFile.addFolder(DirPath.LOGS.getArquivo());
            } catch (ZipException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }

        }
    }

    // </editor-fold>
}
