/*
 * Shows supplier types in a paged table with a checkbox column so several can be picked, and hands
 * back the choice as a comma-separated code string. showAndWait(ArrayList) passes preselected
 * codes to the FuncaoScroll helper before blocking. The helper supplies filter, order, limit,
 * offset and the checked codes, and its overrides call back attLista to reload rows and
 * handleSelecionar on double click. After closing, the caller reads isCancelado and
 * getTiposSelecionados.
 */
package br.com.meldevia.ommegaview.controller.tabelas.fornecedores;

import br.com.meldevia.mkcode.models.Mdl_Col_tfornecedor;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.auxiliar.Mdl_Col_Alteracao;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.tableview.FuncaoScroll;
import br.com.meldevia.trollcomponent.MaterialButton;

import java.util.ArrayList;

import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;

public class TabelaSelecionaMultiplosTiposFornecedoresController extends Controller {

    @FXML
    private GridPane gp_gridPane;

    @FXML
    private TableView<Model> tb_tfornecedor;
    @FXML
    private TableColumn<Model, Boolean> tb_tfornecedor_col_selecao;
    @FXML
    private TableColumn<Model, String> tb_tfornecedor_col_codtipofornecedor;
    @FXML
    private TableColumn<Model, String> tb_tfornecedor_col_destipfornecedor;
    
    @FXML
    private MaterialButton btn_selecionar;
    @FXML
    private MaterialButton btn_sair;

    /**
     * Comma-separated codes, e.g. checked 3 and 7 give "3,7"; filled only on confirm and emptied
     * on exit.
     */
    private String tiposSelecionados = "";
    /**
     * Set true only by handleSair; a passing isSelectedItem check sets it back to false.
     */
    private boolean cancelado = false;
    
    /**
     * Built in iniciarTabela; until then attLista returns without doing anything.
     */
    private FuncaoScroll<Model> funcaoScroll;

    @Override
    public void init() {
        setTitulo("Seleciona Tipos de Fornecedores");
        iniciarTabela();
        iniciarAtalho();
        iniciarBotao();
    }

    private void handleSelecionar() {
        // Confirming also requires the select button to be visible.
        if(isSelectedItem() && btn_selecionar.isVisible()) {
            tiposSelecionados = "";
            // Each code is appended with a trailing comma, then the last character is cut: codes 3
            // and 7 give "3,7," and then "3,7".
            getListaTiposSelecionados().forEach((i) -> {
                tiposSelecionados += i+",";
            });
            tiposSelecionados = tiposSelecionados.substring(0,tiposSelecionados.length()-1);
            this.close();
        }
    }

    /**
     * Passes when the helper reports checked codes, or when any loaded row has its alterado value
     * equal to 1. Otherwise a nothing-selected message is shown. Either passing branch clears
     * cancelado.
     */
    public boolean isSelectedItem() {
        if (!getListaTiposSelecionados().isEmpty()) {
            cancelado = false;
            return true;
        }
        for (int i = 0; i < tb_tfornecedor.getItems().size(); i++) {
            if(tb_tfornecedor.getItems().get(i).getInteger(Mdl_Col_Alteracao.alterado) == 1) {
                cancelado = false;
                return true;
            }
        }
        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
        return false;
    }
    
    private void handleSair() {
        // Clearing the string keeps a cancelled dialog from returning an earlier choice.
        tiposSelecionados = "";
        cancelado = true;
        this.close();
    }
    
    public boolean isCancelado() {
        return cancelado;
    }
    
    public String getTiposSelecionados() {
        return tiposSelecionados;
    }

    protected void attLista() {
        if(funcaoScroll == null) {
            return;
        }
        // Filter, order, limit and offset all come from the helper, so the rows loaded follow its
        // current page and search state.
        Dao_Select ds = new Dao_Select(Mdl_Tables.tfornecedor);
        funcaoScroll.addWhere(ds);
        funcaoScroll.addOrderBy(ds);
        ds.setLimit(funcaoScroll.getLimit());
        ds.setOffset(funcaoScroll.getOffset());
        try{
            // Rows are cleared before the select, so a failed query leaves the table empty while
            // the error is shown.
            tb_tfornecedor.getItems().clear();
            tb_tfornecedor.getItems().addAll(ds.selectObservableList(new Mdl_Col[]{Mdl_Col_tfornecedor.codtipofornecedor, Mdl_Col_tfornecedor.destipfornecedor}));
        } catch( NoQueryException ex ) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        // Called whether or not the select succeeded, with codtipofornecedor as the key column.
        funcaoScroll.selecionaItensListaCheckBox(tb_tfornecedor, Mdl_Col_tfornecedor.codtipofornecedor);
    }    
    
    private void iniciarTabela() {
        tb_tfornecedor_col_codtipofornecedor.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().get(Mdl_Col_tfornecedor.codtipofornecedor)));
        tb_tfornecedor_col_destipfornecedor.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().get(Mdl_Col_tfornecedor.destipfornecedor)));
        
        // Each column gets a PROPERTIE_NOME and a PROPERTIE_TIPO entry; the selection column uses
        // codtipofornecedor as an INTEGER, the same as the code column.
        tb_tfornecedor_col_codtipofornecedor.getProperties().put("PROPERTIE_NOME", "codtipofornecedor");
        tb_tfornecedor_col_destipfornecedor.getProperties().put("PROPERTIE_NOME", "destipfornecedor");
        tb_tfornecedor_col_selecao.getProperties().put("PROPERTIE_NOME", "codtipofornecedor");
        
        tb_tfornecedor_col_codtipofornecedor.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.INTEGER);
        tb_tfornecedor_col_destipfornecedor.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);
        tb_tfornecedor_col_selecao.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.INTEGER);
        // Both remaining constructor arguments are null; the initializer block adds the checkbox
        // column keyed by codtipofornecedor.
        funcaoScroll = new FuncaoScroll<Model>(tb_tfornecedor, null, null) {
            {
                adicionaCheckBoxColuna(tb_tfornecedor, tb_tfornecedor_col_selecao, Mdl_Col_tfornecedor.codtipofornecedor);
            }
            
            @Override
            public String getQuerySeleciona() {
                // The helper gets this SQL through the override; it returns every supplier-type
                // code.
                return "select codtipofornecedor from tfornecedor;";
            }
            
            @Override
            public void doubleClick() {
                handleSelecionar();
            }

            @Override
            public void attList() {
                attLista();
            }
        };
    }

    private void iniciarAtalho() {
        // The shortcuts fire on key release anywhere in the grid pane; F12 and Escape both cancel.
        gp_gridPane.setOnKeyReleased((KeyEvent event) -> {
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
                default:
                    break;
            }
        });
    }

    private void iniciarBotao() {
        btn_selecionar.setOnAction((ActionEvent event) -> {
            handleSelecionar();
        });
        btn_sair.setOnAction((ActionEvent event) -> {
            handleSair();
        });
    }
    
    /**
     * Returns the helper's list as is; isSelectedItem and handleSelecionar both read it.
     */
    public ArrayList<Integer> getListaTiposSelecionados() {
        return funcaoScroll.getItensSelecionados();
    }
    
    public void showAndWait(ArrayList<Integer> tipos) {
        // The preselected codes go to the helper before the call that blocks until the dialog
        // closes.
        funcaoScroll.setItensSelecionados(tipos);
        super.showAndWait();
    }
}
