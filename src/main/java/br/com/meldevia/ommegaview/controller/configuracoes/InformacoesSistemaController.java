/*
 * Shows an about window with the logo, the application name and build details read from the JSON
 * config file. The hyperlinks act on their own text: homepage and wiki open in the browser, and
 * the address opens in the mail client. The three build links open a library-version screen fed
 * with the same loaded object. carregarJson must run in init before the build labels are filled,
 * since they read jsonBibliotecas.
 */
package br.com.meldevia.ommegaview.controller.configuracoes;

import br.com.meldevia.dirpath.DirPath;
import br.com.meldevia.dirpath.ManipuladorJson;
import br.com.meldevia.ommegacontroller.core.Aplicacao;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.util.imagem.CarregarImagem;
import br.com.meldevia.ommegaview.util.imagem.ImagemPadrao;
import br.com.meldevia.ommegaview.util.json.JsonBibliotecas;
import br.com.meldevia.trollcomponent.MaterialButton;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javafx.fxml.FXML;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;

public class InformacoesSistemaController extends Controller {

    @FXML
    private ImageView iv_logo_ommega;

    @FXML
    private Label lb_nome_sistema;

    @FXML
    private Hyperlink hl_build;

    @FXML
    private Hyperlink hl_data;

    @FXML
    private Hyperlink hl_hora;

    @FXML
    private Hyperlink hl_homepage;

    @FXML
    private Hyperlink hl_wiki;

    @FXML
    private Hyperlink hl_email;

    @FXML
    private MaterialButton btn_ok;
    
    /**
     * Filled once by carregarJson during init and reused by chamaTelaBibliotecas, so the version
     * screen shows the same data as the labels.
     */
    private JsonBibliotecas jsonBibliotecas;

    public InformacoesSistemaController() {
        // Set in the constructor so the flag is already false before the base class builds the
        // window.
        criarBarraSuperior = false;
    }

    @Override
    public void init() {
        setTitulo("Sobre");

        iv_logo_ommega.setImage(CarregarImagem.getInstance()
                .getImage(ImagemPadrao.IMAGEM_MELDEVIA));

        lb_nome_sistema.setText(Aplicacao.getAplicacao().getNome());

        carregarJson();

        hl_build.setText(jsonBibliotecas.getRevisao());
        // getData and getHora must be ISO text such as yyyy-MM-dd and HH:mm:ss, because
        // LocalDate.parse and LocalTime.parse use ISO formats. They are re-rendered as
        // day/month/year and a 24-hour time.
        hl_data.setText(LocalDate.parse(jsonBibliotecas.getData()).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        hl_hora.setText(LocalTime.parse(jsonBibliotecas.getHora()).format(DateTimeFormatter.ofPattern("HH:mm:ss")));
    }

    /**
     * The link text itself is used as the URI, so the text must be a valid URI. A syntax error or
     * a failure to launch is reported in a dialog instead of propagating.
     */
    public void chamaNavegador(String url) {
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (URISyntaxException | IOException ex) {
            
            MensagemConfirmacaoController.criar(getStage()).showAndWait(
                    "Erro ao abrir navegador padrão.", ex);
        }
    }
    
    public void chamaEmail(String email) {
        try {
            // The mailto scheme is prefixed so the default mail client opens with the address from
            // the link text.
            Desktop.getDesktop().mail(new URI("mailto:" + email));
        } catch (URISyntaxException | IOException ex) {
            
            MensagemConfirmacaoController.criar(getStage()).showAndWait(
                    "Erro ao abrir gerenciador de e-mail padrão.", ex);
        }
    }

    @Override
    protected void iniciarComponentes() {
        // The build, date and time links all open the same library-version screen.
        hl_build.setOnAction((a) -> chamaTelaBibliotecas());
        hl_data.setOnAction((a) -> chamaTelaBibliotecas());
        hl_hora.setOnAction((a) -> chamaTelaBibliotecas());
        hl_homepage.setOnAction((a) -> chamaNavegador(hl_homepage.getText()));
        hl_wiki.setOnAction((a) -> chamaNavegador(hl_wiki.getText()));
        hl_email.setOnAction((a) -> chamaEmail(hl_email.getText()));
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_ok, this::close, KeyCode.ESCAPE);
    }

    private void chamaTelaBibliotecas() {
        // The version screen is opened with this window's stage and receives the already loaded
        // JSON object, so the file is not read again.
        VersaoBibliotecasController controler = setTela(VersaoBibliotecasController.class, getStage());

        controler.showAndWait(jsonBibliotecas);
    }

    private void carregarJson() {
        try {
            ManipuladorJson<JsonBibliotecas> manipuladorJson = new ManipuladorJson<>(DirPath.CONFIG_JSON
                    .getCaminhoAbsoluto(), JsonBibliotecas.class);

            jsonBibliotecas = manipuladorJson.carregar();
        } catch (Exception ex) {
            // Any failure reading or parsing the config file falls back to
            // JsonBibliotecas.criarSimples, so init still has an object to read.
            jsonBibliotecas = JsonBibliotecas.criarSimples();
        }
    }
}
