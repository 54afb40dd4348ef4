/*
 * Reads CST codes and descriptions from a pipe-separated text file into an offline table and, once
 * setSelecionar has been called, lets the user pick one and read its CST through getCOFINS. init
 * wires the buttons, the F2, F12 and Escape keys on the grid pane, the selection listener and
 * double-click, then loads the file through carregarTabela. The listener keeps selecionado
 * current. handleSelecionar copies selecionado into retorno and closes, but only while
 * btn_selecionar is visible; otherwise F2, the button and double-clicks do nothing.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.dirpath.DirPath;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.trollcomponent.CustomTableViewOffline;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.GridPane;

@SuppressWarnings("FieldMayBeFinal")
public class TabelaCOFINSController extends Controller {

    @FXML private GridPane                                  gp_gridPane;
    @FXML private CustomTableViewOffline<ModelCOFINS>       tb_cst;
    @FXML private TableColumn<ModelCOFINS, String>          tb_cst_col_cst;
    @FXML private TableColumn<ModelCOFINS, String>          tb_cst_col_descricao;
    @FXML private Button                                    btn_selecionar;
    @FXML private Button                                    btn_sair;

    /**
     * Tracks the table's current selection and may be null.
     */
    private ModelCOFINS                                     selecionado;
    /**
     * Set only on a confirmed selection; getCOFINS reads its CST.
     */
    private ModelCOFINS                                     retorno;

    @Override
    public void init() {
        setTitulo("CST COFINS");

        btn_selecionar.setOnAction(event -> handleSelecionar());
        btn_sair.setOnAction(event -> handleSair());

        tb_cst_col_cst.setCellValueFactory(cellData -> {
            return new SimpleObjectProperty<>(cellData.getValue().getCST());
        });
        tb_cst_col_descricao.setCellValueFactory(cellData -> {
            return new SimpleObjectProperty<>(cellData.getValue().getDescricao());
        });

        // Keys are handled on release over the grid pane; F12 and Escape both just close, and
        // other keys are ignored.
        gp_gridPane.setOnKeyReleased(event -> {
            switch (event.getCode()) {
                case F2:
                    handleSelecionar();
                    break;
                case F12:
                    handleSair();
                    break;
                case ESCAPE:
                    handleSair();
                    break;
            }
        });
        tb_cst.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // observable.getValue() here is the new selection, the same as newValue.
            selecionado = observable.getValue();
        });
        // There is no check for a selected row, so with nothing selected retorno becomes null and
        // getCOFINS returns null.
        tb_cst.setOnMouseClicked(event -> {
            if(event.getClickCount() >= 2)
               handleSelecionar();
        });

        // Stays hidden until setSelecionar, which a caller must invoke before showing the window
        // for selection to take effect.
        btn_selecionar.setVisible(false);
        tb_cst.semBerolinha();
        tb_cst.setAjusteAutomatico();

        carregarTabela();
    }

    private void handleSelecionar() {
        if(btn_selecionar.isVisible()) {
            retorno = selecionado;
            close();
        }
    }

    private void handleSair() {
        close();
    }

    private class ModelCOFINS {
        private String CST;
        private String descricao;

        public ModelCOFINS(String CST, String descricao) {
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

    private void carregarTabela() {
         // Reads the file at DirPath.PIS as UTF-8; try-with-resources closes all three readers,
         // including when an error occurs.
         try(FileInputStream fileInputStream = new FileInputStream(DirPath.PIS.getCaminhoAbsoluto());
                InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
                    BufferedReader reader = new BufferedReader(inputStreamReader)) {

            // Loops while the reader reports input ready; each line containing at least one '|'
            // yields one row, and other lines are skipped.
            while(reader.ready()) {
                String texto = reader.readLine();

                if(texto.contains("|")) {
                    // Example: "A|Desc|x" gives cst "A", the remainder "Desc|x", then ind 4 and
                    // descricao "Desc"; anything after the second '|' is dropped.
                    int ind = texto.indexOf('|');
                    String cst = texto.substring(0,ind);

                    texto = texto.substring(ind + 1,texto.length());
                    ind = texto.indexOf('|');
                    // A line with only one '|' makes indexOf return -1, and then the rest of the
                    // line is taken as the description.
                    String descricao = texto.substring(0, ind < 0 ? texto.length() : ind);

                    tb_cst.add(new ModelCOFINS(cst, descricao));
                }
            }
        } catch (IOException ex) {
            // The error is only shown, and rows added before the failure remain in the table.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    public void setSelecionar() {
        btn_selecionar.setVisible(true);
    }
    public String getCOFINS() {
        // Null when the window closed without a confirmed selection.
        return retorno == null ? null : retorno.getCST();
    }
}
