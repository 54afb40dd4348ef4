/*
 * Shows a paged table of departamentos with a checkbox column and returns the codes the user
 * ticked as a comma-separated string. init configures the columns, creates a FuncaoScroll subclass
 * that owns the selected codes, and wires the F2, F12 and Escape keys and the two buttons. The
 * caller seeds the selection through showAndWait(ArrayList) and, once the dialog closes, checks
 * isCancelado before reading getDepartamentosSelecionados. FuncaoScroll drives reloads and
 * double-clicks through its attList and doubleClick overrides, which route to attLista and
 * handleSelecionar.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_tdepartamento;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.auxiliar.Mdl_Col_Alteracao;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.exception.NoQueryException;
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

public class TabelaSelecionaMultiplosDepartamentosController extends Controller {

    /* Início - Controles JavaFX */
    @FXML
    private GridPane gp_gridPane;

    @FXML
    private TableView<Model> tb_tdepartamento;
    @FXML
    private TableColumn<Model, Boolean> tb_tdepartamento_col_selecao;
    @FXML
    private TableColumn<Model, String> tb_tdepartamento_col_ccoddepartamento;
    @FXML
    private TableColumn<Model, String> tb_tdepartamento_col_cdesdepartamento;
    
    @FXML
    private MaterialButton btn_selecionar;
    @FXML
    private MaterialButton btn_sair;


    /* Fim - Controles JavaFX */

    /* Início - Atributos */
    private String departamentosSelecionados= "";
    /**
     * Becomes true only in handleSair and returns to false whenever isSelectedItem finds something
     * marked, so it reflects the last way the dialog ended.
     */
    private boolean cancelado = false;
    /**
     * Built in iniciarTabela. The selected-code list and the paging values all come from it, so
     * nothing here may use it before init.
     */
    private FuncaoScroll<Model> funcaoScroll;

    /* Fim - Atributos */
    @Override
    public void init() {
        setTitulo("Seleciona Departamentos");

        // The table must be set up first, since funcaoScroll is created there and the key and
        // button handlers use it.
        iniciarTabela();        
        iniciarAtalho();
        iniciarBotao();
    }

    private void handleSelecionar() {
        // Both conditions must hold, so an invisible btn_selecionar blocks confirming from the
        // keyboard and from a double-click as well.
        if (isSelectedItem() && btn_selecionar.isVisible()) {            
            // Each code is appended with a comma, so [12] gives "12,".
            getListaDepartamentosSelecionados().forEach((i)-> departamentosSelecionados += i + ",");
            // Removing the last character drops the trailing comma, so "12," becomes "12".
            departamentosSelecionados = departamentosSelecionados.substring(0, departamentosSelecionados.length() - 1);
            
            close();
        }
    }

    /**
     * Checks the selection kept across pages, then the rows loaded on the current page for
     * alterado == 1. With none marked, it shows the nothing-selected message and returns false,
     * so closing is blocked.
     */
    public boolean isSelectedItem() {
        if (!getListaDepartamentosSelecionados().isEmpty()) {
            cancelado = false;
            return true;
        }
        for (int i = 0; i < tb_tdepartamento.getItems().size(); i++) {
            if (tb_tdepartamento.getItems().get(i).getInteger(Mdl_Col_Alteracao.alterado) == 1) {                
                cancelado = false;
                return true;
            }
        }

        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);

        return false;
    }

    /**
     * Empties the result string and marks the dialog as cancelled before closing, so the caller
     * gets no codes.
     */
    private void handleSair() {        
        departamentosSelecionados = "";
        cancelado = true;
        close();
    }

    public boolean isCancelado() {
        return cancelado;
    }

    public String getDepartamentosSelecionados() {
        return departamentosSelecionados;
    }
    
    /**
     * Reloads the current page of departamentos, taking where, order by, limit and offset from
     * funcaoScroll.
     */
    protected void attLista() {
        // Returns early while funcaoScroll has not been created yet.
        if (funcaoScroll == null) {
            return;
        }

        Dao_Select ds = new Dao_Select(Mdl_Tables.tdepartamento);
        
        funcaoScroll.addWhere(ds);
        funcaoScroll.addOrderBy(ds);

        ds.setLimit(funcaoScroll.getLimit());
        ds.setOffset(funcaoScroll.getOffset());
        
        try {
            // Clearing comes before the query, so a NoQueryException leaves an empty page and
            // shows the error.
            this.tb_tdepartamento.getItems().clear();
            this.tb_tdepartamento.getItems().addAll(ds.selectObservableList(Mdl_Col_tdepartamento.ccoddepartamento, Mdl_Col_tdepartamento.cdesdepartamento));
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        
        // Called after every reload, including one that failed, with the fresh rows and the
        // ccoddepartamento column.
        funcaoScroll.selecionaItensListaCheckBox(tb_tdepartamento, Mdl_Col_tdepartamento.ccoddepartamento);        
    }

    private void iniciarTabela() {
    
        tb_tdepartamento_col_ccoddepartamento.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().get(Mdl_Col_tdepartamento.ccoddepartamento)));
        tb_tdepartamento_col_cdesdepartamento.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().get(Mdl_Col_tdepartamento.cdesdepartamento)));        
        
        tb_tdepartamento_col_ccoddepartamento.getProperties().put("PROPERTIE_NOME", "ccoddepartamento");
        tb_tdepartamento_col_cdesdepartamento.getProperties().put("PROPERTIE_NOME", "cdesdepartamento");        
        // The checkbox column reuses the code column's name and INTEGER type because each tick is
        // keyed by ccoddepartamento.
        tb_tdepartamento_col_selecao.getProperties().put("PROPERTIE_NOME", "ccoddepartamento");
        
        tb_tdepartamento_col_ccoddepartamento.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.INTEGER);
        tb_tdepartamento_col_cdesdepartamento.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);        
        tb_tdepartamento_col_selecao.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.INTEGER);

        this.funcaoScroll = new FuncaoScroll<Model>(tb_tdepartamento, null, null) {

            {   
                // Runs during construction of the anonymous subclass, after the FuncaoScroll
                // constructor, and adds the checkbox column keyed by ccoddepartamento.
                adicionaCheckBoxColuna(tb_tdepartamento, tb_tdepartamento_col_selecao, Mdl_Col_tdepartamento.ccoddepartamento);
            }
            
            @Override
            public String getQuerySeleciona() {
                // Query that selects every departamento code without a filter.
                return "select ccoddepartamento from tdepartamento;";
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
        // Listens on the grid for key release: F2 confirms, and F12 and Escape both cancel.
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

    public ArrayList<Integer> getListaDepartamentosSelecionados() {
        return funcaoScroll.getItensSelecionados();
    }
    
    /**
     * The codes passed in become the starting selection before the window blocks. This requires
     * init to have created funcaoScroll.
     */
    public void showAndWait(ArrayList<Integer> departamentos) {        
        funcaoScroll.setItensSelecionados(departamentos);
        super.showAndWait();
    }    
}
