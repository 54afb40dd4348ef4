/*
 * Shows the CST IPI list read from a local text file and optionally lets the user pick one entry.
 * carregarTabela reads the file while the table is set up, turning each line that contains a bar
 * into a code and description pair held in the inner ModelIPI. The selection listener tracks the
 * highlighted row in selecionado. handleSelecionar copies that row into retorno and closes the
 * window, but only after setSelecionar has made the select button visible. Callers then read the
 * chosen code through getIPI.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.dirpath.DirPath;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.trollcomponent.CustomTableViewOffline;
import br.com.meldevia.trollcomponent.MaterialButton;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

/**
 * FXML Controller class
 */
public class TabelaIPIController extends Controller {

    @FXML
    private CustomTableViewOffline<ModelIPI> tb_cst;
    @FXML
    private TableColumn<ModelIPI, String> tb_cst_col_cst;
    @FXML
    private TableColumn<ModelIPI, String> tb_cst_col_descricao;
    @FXML
    private MaterialButton btn_selecionar;
    @FXML
    private MaterialButton btn_sair;

    /**
     * Row currently highlighted; updated on every selection change and may be null.
     */
    private ModelIPI selecionado;
    /**
     * Row confirmed by handleSelecionar; stays null until a selection is confirmed.
     */
    private ModelIPI retorno;

    @Override
    public void init() {
        setTitulo("CST IPI");
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_selecionar, this::handleSelecionar, KeyCode.F2);
        addButtonSair(btn_sair);
        // Picking stays off until a caller invokes setSelecionar.
        btn_selecionar.setVisible(false);
    }

    @Override
    protected void iniciarTabelas() {

        // Cells read straight from ModelIPI getters, since this table holds plain objects rather
        // than database models.
        tb_cst_col_cst.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().getCST()));
        tb_cst_col_descricao.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().getDescricao()));

        tb_cst.getSelectionModel().selectedItemProperty().addListener((ChangeListener) (ObservableValue observable, Object oldValue, Object newValue) -> {
            selecionado = (ModelIPI) observable.getValue();
        });
        // Double clicks go through handleSelecionar, so they do nothing while the select button is
        // hidden.
        tb_cst.setOnMouseClicked(event -> {
            if (event.getClickCount() >= 2) {
                handleSelecionar();
            }
        });
        tb_cst.semBerolinha();
        tb_cst.setAjusteAutomatico();

        carregarTabela();
    }

    /**
     * Reads the file as UTF-8. For each line containing a bar, the text before the first bar
     * becomes the code and the text between the first and second bar becomes the description;
     * anything after the second bar is dropped. For "A|B|C" the row is code "A", description "B".
     * Lines without a bar are skipped. On an IOException the error is shown and rows already added
     * stay.
     */
    private void carregarTabela() {
        try (FileInputStream fileInputStream = new FileInputStream(DirPath.IPI.getCaminhoAbsoluto());
                InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
                BufferedReader reader = new BufferedReader(inputStreamReader)) {

            int ind;
            String cst;
            String descricao;
            String texto;

            while (reader.ready()) {

                if ((texto = reader.readLine()).contains("|")) {

                    ind = texto.indexOf('|');
                    cst = texto.substring(0, ind);
                    texto = texto.substring(ind + 1, texto.length());

                    ind = texto.indexOf('|');
                    // A line with only one bar gives the rest of the line as the description.
                    descricao = texto.substring(0, ind < 0 ? texto.length() : ind);

                    tb_cst.add(new ModelIPI(cst, descricao));
                }
            }
        } catch (IOException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    private void handleSelecionar() {
        // The visibility check keeps clicks from closing the window when it was not opened for
        // picking.
        if (btn_selecionar.isVisible()) {
            // If nothing is highlighted, retorno becomes null and getIPI later returns null.
            retorno = selecionado;
            close();
        }
    }

    public void setSelecionar() {
        btn_selecionar.setVisible(true);
    }

    public String getIPI() {
        // Null when the window closed without a confirmed selection.
        return (retorno == null) ? null : retorno.getCST();
    }

    /**
     * Plain holder for the code and description taken from one line of the file.
     */
    private class ModelIPI {

        private String CST;
        private String descricao;

        public ModelIPI(String CST, String descricao) {
            this.CST = CST;
            this.descricao = descricao;
        }

        public String getCST() {
            return CST;
        }

        public void setCST(String CST) {
            this.CST = CST;
        }

        public String getDescricao() {
            return descricao;
        }

        public void setDescricao(String descricao) {
            this.descricao = descricao;
        }

    }

}
