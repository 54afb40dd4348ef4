/*
 * Shows a pageable table of companies with a checkbox column and lets the user pick several,
 * returning their codes as one comma-separated string. A caller passes preselected codes to
 * showAndWait(ArrayList), which hands them to a FuncaoScroll helper. The helper calls back
 * attLista to load a page of rows and to re-mark the kept codes. Selecting through the button, F2
 * or a double-click checks that something is marked, joins the helper's kept codes into
 * empresasSelecionadas and closes. Exiting through the button, F12 or Escape clears that string
 * and sets cancelado, and the caller then reads isCancelado and getEmpresasSelecionadas.
 */
package br.com.meldevia.ommegaview.controller.tabelas.usuarios;

import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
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

import java.util.ArrayList;

import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.GridPane;

public class TabelaSelecionaMultiplasEmpresasController extends Controller {

    @FXML private GridPane gp_gridPane;
    @FXML private TableView<Model> tb_tempresa;
    @FXML private TableColumn<Model, Boolean> tb_tempresa_col_selecao;
    @FXML private TableColumn<Model, String> tb_tempresa_col_ccodempresa;
    @FXML private TableColumn<Model, String> tb_tempresa_col_cfanempresa;

    @FXML private Button btn_selecionar;
    @FXML private Button btn_sair;

    /**
     * Result handed to the caller: the chosen codes joined by commas, for example "3,7", and left
     * empty on exit.
     */
    private String empresasSelecionadas = "";
    /**
     * Set to true on exit and back to false only when isSelectedItem finds a checked item.
     */
    private boolean cancelado = false;
     /*Atributo da função scroll*/
    private FuncaoScroll<Model> funcaoScroll;

    @Override
    public void init() {
        // Runs first because the shortcut and button handlers, and getListaEmpresasSelecionadas,
        // all reach funcaoScroll, which iniciarTabela creates.
        iniciarTabela();
        iniciarAtalho();
        iniciarBotao();
        setTitulo("Seleciona Empresas");
    }

    private void handleSelecionar() {
        // The visibility test means a caller who hides btn_selecionar also blocks the F2 and
        // double-click paths, since both route here.
        if (isSelectedItem() && btn_selecionar.isVisible()) {
            // Appends each code followed by a comma, then the next line drops the last character;
            // for codes [3, 7] the string goes "3," then "3,7," and ends as "3,7".
            getListaEmpresasSelecionadas().forEach(i -> {
                empresasSelecionadas = empresasSelecionadas + i + ",";
            });
            empresasSelecionadas = empresasSelecionadas.substring(0, empresasSelecionadas.length() - 1);
            close();
        }
    }
    
    /**
     * Looks at the codes remembered by the scroll helper and at rows currently loaded in the table;
     * a row counts as checked when its alterado flag equals 1. When none is checked, a warning is
     * shown and false is returned.
     */
    public boolean isSelectedItem() {
        // Codes kept by the helper are tested first, so a selection made on another page counts
        // even when no row on the current page is marked.
        if (getListaEmpresasSelecionadas() != null && !getListaEmpresasSelecionadas().isEmpty()) {
            cancelado = false;
            return true;
        }
        for (int i = 0; i < tb_tempresa.getItems().size(); i++) {
            if (tb_tempresa.getItems().get(i).getInteger(Mdl_Col_Alteracao.alterado) == 1) {
                cancelado = false;
                return true;
            }
        }
        MensagemConfirmacaoController
                .criar(getStage())
                .showAndWait(TipoMensagem.NADA_SELECIONADO);
        return false;
    }
    
     private void handleSair() {
        // Clears the result so that a caller reading only getEmpresasSelecionadas gets an empty
        // string after exit.
        empresasSelecionadas = ""; 
        cancelado = true;
        close();
    }

    public boolean isCancelado() {
        return cancelado;
    }
    
    public String getEmpresasSelecionadas(){
        return empresasSelecionadas;
    }

    protected void attLista() {
        // Returns early while funcaoScroll is unassigned, that is, until iniciarTabela has stored
        // the helper.
        if (funcaoScroll == null) {
            return;
        }
        // The helper adds its filter and ordering and supplies the page window through limit and
        // offset, so one page of tempresa is fetched with only the ccodempresa and cfanempresa
        // columns.
        Dao_Select ds = new Dao_Select(Mdl_Tables.tempresa);
        funcaoScroll.addWhere(ds);
        funcaoScroll.addOrderBy(ds);
        ds.setLimit(funcaoScroll.getLimit());
        ds.setOffset(funcaoScroll.getOffset());

        try {
            // The table is cleared before the query runs, so if the query throws, the table stays
            // empty and the error is shown in a message window.
            tb_tempresa.getItems().clear();
            tb_tempresa.getItems().addAll(ds.selectObservableList(new Mdl_Col[]{
                Mdl_Col_tempresa.ccodempresa,
                Mdl_Col_tempresa.cfanempresa
            }));
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        // Runs after loading, even after a failed query, so rows whose code is among the kept
        // codes get their checkbox marked again each time the rows are reloaded.
        funcaoScroll.selecionaItensListaCheckBox(
                tb_tempresa,
                Mdl_Col_tempresa.ccodempresa
        );
    }

    private void iniciarAtalho(){
        // Shortcuts act on key release anywhere in the grid pane: F2 selects, and F12 and Escape
        // both exit.
        gp_gridPane.setOnKeyReleased(event -> {
            switch(event.getCode()){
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
    
    private void iniciarTabela() {

        tb_tempresa_col_ccodempresa.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().get(Mdl_Col_tempresa.ccodempresa)));
        tb_tempresa_col_cfanempresa.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().get(Mdl_Col_tempresa.cfanempresa)));

        // Each column is tagged with a name under PROPERTIE_NOME and a type under PROPERTIE_TIPO;
        // the checkbox column reuses the ccodempresa name and the INTEGER type, so it stands for
        // the company code.
        tb_tempresa_col_ccodempresa.getProperties().put("PROPERTIE_NOME", "ccodempresa");
        tb_tempresa_col_cfanempresa.getProperties().put("PROPERTIE_NOME", "cfanempresa");
        tb_tempresa_col_selecao.getProperties().put("PROPERTIE_NOME", "ccodempresa");
        
        tb_tempresa_col_ccodempresa.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.INTEGER);      
        tb_tempresa_col_cfanempresa.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);      
        tb_tempresa_col_selecao.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.INTEGER);      

        // The anonymous subclass ties the helper to this table: its initializer adds the checkbox
        // column keyed by ccodempresa, getQuerySeleciona lists every company code, a double-click
        // routes to handleSelecionar, and attList reloads through attLista.
        funcaoScroll = new FuncaoScroll<Model>(tb_tempresa, null, null) {

            {
                adicionaCheckBoxColuna(tb_tempresa, tb_tempresa_col_selecao, Mdl_Col_tempresa.ccodempresa);
            }

            @Override
            public String getQuerySeleciona() {
                return "select ccodempresa from tempresa;";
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
    
    private void iniciarBotao(){
        btn_selecionar.setOnAction(event -> {
            handleSelecionar();
        });
        
        btn_sair.setOnAction(event -> {
            handleSair();
        });
    }

    /**
     * Delegates to the helper; this is the list that handleSelecionar joins into the result
     * string.
     */
    public ArrayList<Integer> getListaEmpresasSelecionadas() {return funcaoScroll.getItensSelecionados();}

    /**
     * The preselected codes reach the helper before the window is shown, so the first page loaded
     * already has them marked.
     */
    public void showAndWait(ArrayList<Integer> empresas) {
        funcaoScroll.setItensSelecionados(empresas);
        super.showAndWait();
    }
    
    
}
