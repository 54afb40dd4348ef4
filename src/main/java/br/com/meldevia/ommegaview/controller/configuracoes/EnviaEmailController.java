/*
 * Collects an address list, subject, body and attachment paths in a dialog, then sends them as one
 * email through Carteiro. The optional showAndWait overload pre-fills the fields and the table
 * before the window blocks. verificar gates handleEnviaEmail. The send then runs on a background
 * thread while a waiting dialog is bound to its future. The attachment table is the shared state:
 * the choose and delete buttons edit it, and handleEnviaEmail reads its list when sending.
 */
package br.com.meldevia.ommegaview.controller.configuracoes;

import br.com.meldevia.carteiro.Carteiro;
import br.com.meldevia.ommegacore.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.trollcomponent.CustomTableViewOffline;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.stage.FileChooser;

public class EnviaEmailController extends Controller {

    @FXML
    private MaterialButton btn_sair;

    @FXML
    private TextFieldValor<String> tf_enderecoEmail;

    @FXML
    private MaterialButton btn_enviarEmail;

    @FXML
    private MaterialButton btn_escolherArquivo;

    @FXML
    private MaterialButton btn_deletarArquivo;

    @FXML
    private TextArea ta_mensagemEmail;

    @FXML
    private TextFieldValor<String> tf_assuntoEmail;

    @FXML
    private CustomTableViewOffline<String> tb_anexos;
    
    @FXML
    private TableColumn<String, String> tb_anexos_caminhoArquivo;

    @Override
    public void init() {
        setTitulo("Envia Email");
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_enviarEmail, this::handleEnviaEmail, KeyCode.F2);
        addButton(btn_escolherArquivo, this::handleEscolherArquivo);
        addButton(btn_deletarArquivo, this::handleDeletarArquivo);
        addButton(btn_sair, this::close, KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    public void close() {
        super.close(true);
    }

    @Override
    protected void iniciarComponentes() {
        tf_enderecoEmail.setValor("");
        tf_assuntoEmail.setValor("");
        ta_mensagemEmail.setText("");
    }

    @Override
    protected void iniciarTabelas() {
        // Each row is a bare path String, so the column value is the row object itself wrapped in
        // a property.
        tb_anexos_caminhoArquivo.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue()));
        
        // Registers atualizarTabela as the table's refresh routine, the same method the handlers
        // below call after every add or remove.
        tb_anexos.set(this::atualizarTabela);
        
        tb_anexos.setAjusteAutomatico();
    }

    private void atualizarTabela() {        
        tb_anexos.setItemsTabela();
    }

    @Override
    public void showAndWait() {
        showAndWait("", "", "", null);
    }

    /**
     * Null arguments become empty text so the fields never hold null, and a null list adds
     * nothing. The plain showAndWait above relies on this by passing null for the list.
     */
    public void showAndWait(String assunto, String mensagem, String email, List<String> caminhosArquivos) {

        tf_enderecoEmail.setValor((email == null) ? "" : email);
        tf_assuntoEmail.setValor((assunto == null) ? "" : assunto);
        ta_mensagemEmail.setText((mensagem == null) ? "" : mensagem);

        if (caminhosArquivos != null) {
            // Paths are appended before the window blocks, so they are already listed when it
            // opens.
            tb_anexos.addAll(caminhosArquivos);
            atualizarTabela();
        }
        super.showAndWait();
    }

    private boolean verificar() {

        // Empty address, empty subject and invalid address stop the send; an empty body only
        // warns.
        if (tf_enderecoEmail.getValor().isEmpty() || tf_enderecoEmail.getValor() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhum endereço de E-mail preenchido.");
            return false;
        }
        
        if (tf_enderecoEmail.getValor().contains(";")) {
            String[] vetorEmail = tf_enderecoEmail.getValor().split(";");

            for (String email : vetorEmail) {
                if (!Carteiro.validarEmail(email)) {
                    return false;
                }
            }
        } else if (!Carteiro.validarEmail(tf_enderecoEmail.getValor())) {
            return false;
        }
        
        if (tf_assuntoEmail.getValor().isEmpty() || tf_assuntoEmail.getValor() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Escreva o assunto do E-mail.");
            return false;
        }
        
        // Mensagem vazia só gera aviso; o envio continua
        if (ta_mensagemEmail.getText().isEmpty() || ta_mensagemEmail.getText() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Escreva a descrição do E-mail.");
        }
        
        return true;
    }

    private void handleEnviaEmail() {
        if (!verificar()) return;
        try {
            Carteiro postman = new Carteiro();

            // The address text is split on ';' even when verificar saw a single address, giving a
            // one-element array in that case.
            String[] vetorEmail = tf_enderecoEmail.getValor().split(";");

            // The send is only started when the table's auxiliary list is non-null; otherwise the
            // method does nothing after validation.
            if (tb_anexos.getListaAuxiliar() != null) {
                // Copies the list into an array in iteration order; with three rows, vetorAnexo
                // gets indices 0, 1 and 2.
                String[] vetorAnexo = new String[tb_anexos.getListaAuxiliar().size()];
                int i = 0;
                for (String caminho : tb_anexos.getListaAuxiliar()) {
                    vetorAnexo[i] = caminho;
                    i++;
                }
                // The send runs off the JavaFX thread so the UI stays responsive. Checked
                // exceptions are rethrown unchecked because a Supplier cannot throw them, which
                // completes the future exceptionally.
                CompletableFuture<Boolean> future = CompletableFuture.supplyAsync(() -> {
                    try {
                        postman.enviarEmail(tf_assuntoEmail.getValor(), ta_mensagemEmail.getText(), vetorEmail, vetorAnexo);
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                    return true;
                });
                // Shows a waiting dialog tied to the future while the send is in progress.
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Aguarde\n\nEnviando Email...", future);

                // Completion callbacks may run on a pool thread, so both the success and the error
                // dialogs are pushed to the FX thread with Platform.runLater. On success the
                // window closes only after the dialog is dismissed.
                future.thenRun(() -> Platform.runLater(() -> {
                    br.com.meldevia.ommegacore.controller.MensagemConfirmacaoController.criar(getStage())
                            .setIcone(TipoIcone.SUCESSO).showAndWait("Concluído com Sucesso.");
                    close(false);
                }));
                // The error path shows ex.toString(), which is usually the CompletionException
                // that wraps the RuntimeException thrown above.
                future.exceptionally(ex -> {
                    Platform.runLater(() -> br.com.meldevia.ommegacore.controller.MensagemConfirmacaoController.criar(getStage())
                            .showAndWait(ex.toString()));
                    return null;
                });
            }
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    private void handleEscolherArquivo() {
        FileChooser chooser = new FileChooser();
        File file;
        
        // The start folder is set only when that path exists as a directory, so on other systems
        // the chooser keeps its default location.
        file = new File("C:/");
        if (file.isDirectory()) {
            chooser.setInitialDirectory(file);
        }
        
        file = chooser.showOpenDialog(getStage());
        
        // A cancelled chooser returns null and leaves the table unchanged.
        if (file != null) {
            tb_anexos.add(file.getAbsolutePath());
            atualizarTabela();
        }
    }

    private void handleDeletarArquivo() {
        // Removes only the currently selected row; with no selection, a notice is shown instead.
        if (tb_anexos.getItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }
        
        tb_anexos.remove(tb_anexos.getItem());
        atualizarTabela();
    }
}
