/*
 * Shows the lines of the text file at DirPath.ENQUADRAMENTO_IPI as a two-column table of code and
 * description, and can hand the chosen code back to the caller. init sets the title, wires the
 * columns, then the buttons, and only then reads the file, so the cell factories exist before any
 * row is added. Each line is split on '|' into a small inner row object. Selection is off by
 * default: a caller calls setSelecionar after init and before showing the window, then reads
 * getCodigo once it closes.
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

public class TabelaCSTEnquadramentoIPIController extends Controller {

    @FXML
    private GridPane             gp_gridPane;
    
    // Tabela
    @FXML
    private CustomTableViewOffline<EnquadramentoIPI>    tb_tabela;
    @FXML
    private TableColumn<EnquadramentoIPI, String>       tb_col_cst;
    @FXML
    private TableColumn<EnquadramentoIPI, String>       tb_col_descricao;
    
    // Botões
    @FXML
    private Button btn_selecionar;
    @FXML
    private Button btn_cancelar;

    /**
     * Code of the chosen row, written only by handleSelecionar, so it stays null when the window
     * is closed through cancel, F12 or Escape.
     */
    private String codigo = null;

    @Override
    public void init() {
        setTitulo("CST Enquadramento IPI");
        
        iniciarTabela();
        // iniciarBotao hides the select button, so a setSelecionar call made before init would be
        // undone here.
        iniciarBotao();
        
        carregarTxt();
    }

    /**
     * Turns on pick mode: handleSelecionar returns at once while this button is hidden, so
     * double-click and F2 do nothing until this runs.
     */
    public void setSelecionar() {
        btn_selecionar.setVisible(true);
    }
    
    private void carregarTxt() {
        // Abre o arquivo txt
        try(
            InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(DirPath.ENQUADRAMENTO_IPI.getCaminhoAbsoluto()), "UTF-8");
            BufferedReader reader = new BufferedReader(inputStreamReader)
        ) {
            // Enquanto houver mais linhas para ler do arquivo
            while(reader.ready()) {
                // ready() stays true while buffered input remains, so the loop ends at end of
                // file; a blank line gives index1 = -1 and is skipped below.
                String texto = reader.readLine();
                // Example: "50|x|Desc|" gives index1 = 2, index2 = 4, index3 = 9, so the code is
                // "50" and the description is "Desc".
                int index1 = texto.indexOf('|');
                // Searching from just after index1 finds the second bar.
                int index2 = texto.indexOf('|', index1 + 1);
                int index3 = texto.indexOf('|',index2 + 1);
                
                 // Ignora linhas sem separador
                if(index1 != -1) {
                    EnquadramentoIPI enquadramentoIPI = new EnquadramentoIPI();
                    // The code is everything before the first bar; the text between the first and
                    // second bars is not used.
                    enquadramentoIPI.codigo = texto.substring(0, index1);
                    // A line with two bars and no third one gives index3 = -1 and substring
                    // throws, which the IOException handler does not catch.
                    enquadramentoIPI.descricao = texto.substring(index2+1, index3);
                    
                    // Rows are appended in file order.
                    tb_tabela.add(enquadramentoIPI);
                }
            }
            reader.close(); // Fecha o arquivo txt
        } catch(IOException ex) {
            // A missing or unreadable file shows an error dialog and keeps any rows added before
            // the failure.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }
    
    private void iniciarTabela(){
        tb_col_cst.setCellValueFactory((cellData) -> {
            return new SimpleObjectProperty(cellData.getValue().codigo);
        });
        
        tb_col_descricao.setCellValueFactory((cellData) -> {
            return new SimpleObjectProperty(cellData.getValue().descricao);
        });
        
        // Needs both a selected row and a click count of two or more, so clicking empty space with
        // nothing selected is ignored; a triple-click also selects.
        tb_tabela.setOnMouseClicked((event) -> {
            if (tb_tabela.getSelectionModel().getSelectedItem() != null) {
                if (event.getClickCount() >= 2) {
                    handleSelecionar();
                }
            }
        });
        
        tb_tabela.semBerolinha();
        tb_tabela.setAjusteAutomatico();
    }

    private void handleSelecionar() {
        if (!btn_selecionar.isVisible()) {
            return;
        }

        if (tb_tabela.getSelectionModel().getSelectedItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }
        // Storing the code before close() lets getCodigo return it after showAndWait comes back.
        codigo = tb_tabela.getSelectionModel().getSelectedItem().codigo;
        close();
    }
    
    private void handleCancelar() {
        close();
    }
    
    public String getCodigo() {
        return codigo;
    }
    
    private void iniciarBotao() {
        btn_selecionar.setOnAction((event) -> {handleSelecionar();});
        btn_cancelar.setOnAction((value) -> {handleCancelar();});
        
        btn_selecionar.setVisible(false);
        
        // The handler sits on the grid pane, so keys released anywhere inside it reach it; F2 goes
        // through handleSelecionar and does nothing outside pick mode.
        gp_gridPane.setOnKeyReleased((key) ->
        {
            switch (key.getCode()) {
                case F2:
                    handleSelecionar();
                    break;
                case F12:
                    handleCancelar();
                    break;
                case ESCAPE:
                    handleCancelar();
                    break;
            }
        });
    }
    
    /**
     * Holds one file line; the cell factories and handleSelecionar read its fields directly.
     */
    private class EnquadramentoIPI {
        
        String codigo;
        String descricao;
    }
}
