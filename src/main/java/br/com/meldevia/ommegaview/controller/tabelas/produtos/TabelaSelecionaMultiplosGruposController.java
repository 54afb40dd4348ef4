/*
 * Presents grupos in a paged table with a checkbox per row and returns the checked codes joined by
 * commas. init sets up the columns and a FuncaoScroll subclass, then binds the keyboard shortcuts
 * and buttons. The caller passes codes to pre-check through showAndWait(ArrayList), and after
 * close it reads isCancelado and getGruposSelecionados. The selected codes live in FuncaoScroll,
 * whose attList and doubleClick overrides call attLista and handleSelecionar.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_tgrupo;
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

public class TabelaSelecionaMultiplosGruposController extends Controller {

    /* Início - Controles JavaFX */
    @FXML
    private GridPane gp_gridPane;

    @FXML
    private TableView<Model> tb_tgrupo;
    @FXML
    private TableColumn<Model, Boolean> tb_tgrupo_col_selecao;
    @FXML
    private TableColumn<Model, String> tb_tgrupo_col_ccodgrupo;
    @FXML
    private TableColumn<Model, String> tb_tgrupo_col_cdesgrupo;
    
    @FXML
    private MaterialButton btn_selecionar;
    @FXML
    private MaterialButton btn_sair;


    /* Fim - Controles JavaFX */

    /* Início - Atributos */
    private String gruposSelecionados= "";
    /**
     * Only handleSair sets it to true, and a successful isSelectedItem sets it back to false.
     */
    private boolean cancelado = false;
    /**
     * Created by iniciarTabela and the source of the selected codes, so it must exist before any
     * method here reads it.
     */
    private FuncaoScroll<Model> funcaoScroll;

    /* Fim - Atributos */
    @Override
    public void init() {
        setTitulo("Seleciona Grupos");

        // iniciarTabela comes first because it creates funcaoScroll, which the later handlers rely
        // on.
        iniciarTabela();        
        iniciarAtalho();
        iniciarBotao();
    }

    private void handleSelecionar() {
        // A hidden btn_selecionar blocks confirmation through every path, including F2 and
        // double-click.
        if (isSelectedItem() && btn_selecionar.isVisible()) {            
            // Adds each code followed by a comma, so [1, 4, 9] becomes "1,4,9,".
            getListaGruposSelecionados().forEach((i)-> gruposSelecionados += i + ",");
            // Cuts the final character, so "1,4,9," becomes "1,4,9".
            gruposSelecionados = gruposSelecionados.substring(0, gruposSelecionados.length() - 1);
            
            close();
        }
    }

    /**
     * The selection kept across pages is checked, then rows on the page currently loaded are
     * checked for alterado == 1. If none is marked, it
     * shows the nothing-selected message and returns false, so the dialog stays open.
     */
    public boolean isSelectedItem() {
        if (!getListaGruposSelecionados().isEmpty()) {
            cancelado = false;
            return true;
        }
        for (int i = 0; i < tb_tgrupo.getItems().size(); i++) {
            if (tb_tgrupo.getItems().get(i).getInteger(Mdl_Col_Alteracao.alterado) == 1) {                
                cancelado = false;
                return true;
            }
        }

        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);

        return false;
    }

    private void handleSair() {        
        gruposSelecionados = "";
        cancelado = true;
        close();
    }

    public boolean isCancelado() {
        return cancelado;
    }

    public String getGruposSelecionados() {
        return gruposSelecionados;
    }
    
    /**
     * Fetches one page of grupos with the filter, order, limit and offset held in funcaoScroll.
     */
    protected void attLista() {
        // Does nothing until iniciarTabela has assigned funcaoScroll.
        if (funcaoScroll == null) {
            return;
        }

        Dao_Select ds = new Dao_Select(Mdl_Tables.tgrupo);
        
        funcaoScroll.addWhere(ds);
        funcaoScroll.addOrderBy(ds);

        ds.setLimit(funcaoScroll.getLimit());
        ds.setOffset(funcaoScroll.getOffset());
        
        try {
            // The table is emptied before the query, so a failed query leaves no rows and shows
            // the error.
            this.tb_tgrupo.getItems().clear();
            this.tb_tgrupo.getItems().addAll(ds.selectObservableList(Mdl_Col_tgrupo.ccodgrupo, Mdl_Col_tgrupo.cdesgrupo));
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        
        // Runs even after a failed query, passing the reloaded rows and the ccodgrupo column to
        // funcaoScroll.
        funcaoScroll.selecionaItensListaCheckBox(tb_tgrupo, Mdl_Col_tgrupo.ccodgrupo);        
    }

    private void iniciarTabela() {
    
        tb_tgrupo_col_ccodgrupo.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().get(Mdl_Col_tgrupo.ccodgrupo)));
        tb_tgrupo_col_cdesgrupo.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().get(Mdl_Col_tgrupo.cdesgrupo)));        
        
        tb_tgrupo_col_ccodgrupo.getProperties().put("PROPERTIE_NOME", "ccodgrupo");
        tb_tgrupo_col_cdesgrupo.getProperties().put("PROPERTIE_NOME", "cdesgrupo");        
        // The selection column shares the code column's name and type because its checkbox is tied
        // to ccodgrupo.
        tb_tgrupo_col_selecao.getProperties().put("PROPERTIE_NOME", "ccodgrupo");
        
        tb_tgrupo_col_ccodgrupo.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.INTEGER);
        tb_tgrupo_col_cdesgrupo.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);        
        tb_tgrupo_col_selecao.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.INTEGER);

        this.funcaoScroll = new FuncaoScroll<Model>(tb_tgrupo, null, null) {

            {   
                // This instance initializer runs once the FuncaoScroll constructor finishes and
                // attaches the checkbox column keyed by ccodgrupo.
                adicionaCheckBoxColuna(tb_tgrupo, tb_tgrupo_col_selecao, Mdl_Col_tgrupo.ccodgrupo);
            }
            
            @Override
            public String getQuerySeleciona() {
                // Selects every grupo code with no filter.
                return "select ccodgrupo from tgrupo;";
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
        // Key release anywhere on the grid: F2 confirms, and F12 and Escape both cancel.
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

    public ArrayList<Integer> getListaGruposSelecionados() {
        return funcaoScroll.getItensSelecionados();
    }
    
    /**
     * Sets the starting selection before the window opens. Calling it before init leaves
     * funcaoScroll null.
     */
    public void showAndWait(ArrayList<Integer> grupos) {        
        funcaoScroll.setItensSelecionados(grupos);
        super.showAndWait();
    }    
}
