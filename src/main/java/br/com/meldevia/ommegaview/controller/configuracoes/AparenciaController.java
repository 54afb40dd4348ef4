/*
 * Appearance settings: chooses one of the themes held by Tema, replaces or restores the custom
 * background image, and toggles whether main-screen buttons show icons. A theme change is applied
 * at once by swapping the scene's stylesheet and saved immediately, while the icon toggle is
 * persisted only when the window is hidden. showAndWait loads the preview before the window opens,
 * preferring the custom background and falling back to the default one. handleProcurar and
 * handleRestaurar write or delete that same custom file under ImagemPadrao.CAMINHO and then
 * refresh the preview.
 */
package br.com.meldevia.ommegaview.controller.configuracoes;

import br.com.meldevia.dirpath.util.Arquivo;
import br.com.meldevia.ommegaconfig.Config;
import br.com.meldevia.ommegaconfig.TipoConfig;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.util.Tema;
import br.com.meldevia.ommegaview.util.imagem.CarregarImagem;
import br.com.meldevia.ommegaview.util.imagem.ImagemPadrao;
import br.com.meldevia.ommegaview.util.telaprincipal.botao.BotaoTelaPrincipal;
import br.com.meldevia.trollcomponent.MaterialButton;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.stage.FileChooser;
import javafx.stage.WindowEvent;

import org.controlsfx.control.ToggleSwitch;

public class AparenciaController extends Controller {

    @FXML
    private ComboBox<String> cb_temas;
    @FXML
    private MaterialButton btn_procurar;
    @FXML
    private ImageView imagemFundo;
    @FXML
    private MaterialButton btn_restaurar;
    @FXML
    private ToggleSwitch btn_mostrarIcones;

    @Override
    public void init() {
        setTitulo("Aparência");

        // Labels are 1-based ("Tema 1" for index 0), so a combo index maps straight onto Tema's
        // index.
        for (int i = 0; i < Tema.getInstance().getSize(); i++) {
            cb_temas.getItems().add("Tema " + (i + 1));
        }

        // Selecting before setOnAction is installed means the current theme is not reapplied or
        // resaved when the screen opens.
        cb_temas.getSelectionModel().select(Tema.getInstance().getIndex());
        cb_temas.setOnAction(event -> {
            Tema.getInstance().setTema(cb_temas.getSelectionModel().getSelectedIndex());
            // Clearing first leaves only the new theme's stylesheet; otherwise the old rules would
            // keep applying alongside it.
            stage.getScene().getStylesheets().clear();
            stage.getScene().getStylesheets().add(Tema.getInstance().getTema());
            try {
                Tema.getInstance().salvarTema();
            } catch (Exception ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }
        });

        // The switch is read and stored as 1 or 0 whenever the window is hidden, whichever key or
        // button closed it.
        stage.addEventHandler(WindowEvent.WINDOW_HIDDEN, (event) -> {
            try {
                BotaoTelaPrincipal.setMostrarIcone(btn_mostrarIcones.isSelected());
                Config.set(TipoConfig.MOSTRAR_ICONE, BotaoTelaPrincipal.isMostrarIcone() ? 1 : 0);
            } catch (Exception ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }
        });

        // Shows the current setting; the hidden handler above reads the switch only later, so
        // registering it first is harmless.
        btn_mostrarIcones.setSelected(BotaoTelaPrincipal.isMostrarIcone());

    }

    @Override
    public void showAndWait() {
        Image imagem = CarregarImagem.getInstance().getImageForce(ImagemPadrao.FUNDO_PERSONALIZADO);
        // No custom image available (for example after handleRestaurar deleted it): use the
        // default background.
        if (imagem == null) {
            imagem = CarregarImagem.getInstance().getImage(ImagemPadrao.FUNDO_PADRAO);
        }
        imagemFundo.setImage(imagem);
        super.showAndWait();
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_procurar, this::handleProcurar);
        addButton(btn_restaurar, this::handleRestaurar);
        addFunction(this::close, KeyCode.F12, KeyCode.ESCAPE);
    }

    private void handleProcurar() {
        bloquearChooser = true;
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Selecione a imagem de fundo");

        FileChooser.ExtensionFilter extFilterJPG
                = new FileChooser.ExtensionFilter("Imagem JPG (*.jpg)", "*.JPG", "*.jpg");
        chooser.getExtensionFilters().addAll(extFilterJPG);

        // The starting folder is used only if it exists; otherwise the chooser keeps its own
        // default.
        File path = new File("C:/Troll");
        if (path.exists()) {
            chooser.setInitialDirectory(path);
        }

        path = chooser.showOpenDialog(stage);

        if (path != null) {
            // The limit is 300 * 1024 = 307200 bytes; a 307201-byte file is rejected and nothing
            // is copied.
            if (path.getAbsoluteFile().length() > 300 * 1024) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Imagem deve possuir o tamanho menor que 300 KB.");
            } else {
                // Overwrites the custom background file, named by the lowercased
                // FUNDO_PERSONALIZADO constant, which showAndWait and the preview below then load.
                new Arquivo().copiar(path.getAbsolutePath(), ImagemPadrao.CAMINHO + File.separator + ImagemPadrao.FUNDO_PERSONALIZADO.toString().toLowerCase());
                imagemFundo.setImage(CarregarImagem.getInstance().getImageForce(ImagemPadrao.FUNDO_PERSONALIZADO));
            }
        }
    }

    private void handleRestaurar() {
        // Same file that handleProcurar writes.
        Path path = Path.of(ImagemPadrao.CAMINHO, ImagemPadrao.FUNDO_PERSONALIZADO.toString().toLowerCase());
        if (Files.exists(path)) {
            try {
                Files.delete(path);
            } catch (IOException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                // A failed delete leaves the preview as it was.
                return;
            }
        } else {
            // With no custom file the message is shown, and the preview is still reset to the
            // default below.
            MensagemConfirmacaoController.criar(getStage()).showAndWait("O sistema ja está com sua imagem padrão.");
        }
        imagemFundo.setImage(CarregarImagem.getInstance().getImage(ImagemPadrao.FUNDO_PADRAO));
    }

}
