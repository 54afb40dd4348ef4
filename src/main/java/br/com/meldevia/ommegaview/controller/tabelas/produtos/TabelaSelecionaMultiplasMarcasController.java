/*
 * Lets the user tick several marcas in a paged table and returns the ticked codes as one
 * comma-separated string. init builds the columns and a FuncaoScroll subclass, then wires the keys
 * and buttons. The caller opens the dialog through showAndWait(ArrayList) with the codes to
 * pre-select. FuncaoScroll keeps the selected codes, and its attList and doubleClick hooks call
 * back into attLista and handleSelecionar. After the window closes, the caller reads isCancelado
 * and getMarcasSelecionadas, which handleSelecionar or handleSair set just before close.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_tmarca;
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

public class TabelaSelecionaMultiplasMarcasController extends Controller {

    /* Início - Controles JavaFX */
    @FXML
    private GridPane gp_gridPane;

    @FXML
    private TableView<Model> tb_tmarca;
    @FXML
    private TableColumn<Model, Boolean> tb_tmarca_col_selecao;
    @FXML
    private TableColumn<Model, String> tb_tmarca_col_ccodmarca;
    @FXML
    private TableColumn<Model, String> tb_tmarca_col_cdesmarca;
    
    @FXML
    private MaterialButton btn_selecionar;
    @FXML
    private MaterialButton btn_sair;


    /* Fim - Controles JavaFX */

    /* Início - Atributos */
    private String marcasSelecionadas = "";
    /**
     * Only handleSair sets this to true, and isSelectedItem resets it to false when it finds a
     * selection, so the caller can tell a cancel from a confirm.
     */
    private boolean cancelado = false;
    /**
     * Assigned in iniciarTabela and holds the selected codes, so every method that reads it needs
     * init to have run first.
     */
    private FuncaoScroll<Model> funcaoScroll;

    /* Fim - Atributos */
    @Override
    public void init() {
        setTitulo("Seleciona Marcas");

        // iniciarTabela runs first because it creates funcaoScroll, which the handlers wired after
        // it rely on.
        iniciarTabela();        
        iniciarAtalho();
        iniciarBotao();
    }

    private void handleSelecionar() {
        // Confirming needs a selection and a visible select button, so hiding btn_selecionar also
        // stops F2 and double-click from confirming.
        if (isSelectedItem() && btn_selecionar.isVisible()) {            
            // Appends each selected code and a comma, so the codes [3, 7] become "3,7,".
            getListaMarcasSelecionadas().forEach((i)-> marcasSelecionadas += i + ",");
            // Cuts the last character, turning "3,7," into "3,7".
            marcasSelecionadas = marcasSelecionadas.substring(0, marcasSelecionadas.length() - 1);
            
            close();
        }
    }

    /**
     * Looks at the selection kept across pages, then at rows loaded on the current page whose
     * alterado flag is 1. If none are marked, it shows the nothing-selected message and returns
     * false, so the dialog stays open.
     */
    public boolean isSelectedItem() {
        if (!getListaMarcasSelecionadas().isEmpty()) {
            cancelado = false;
            return true;
        }
        for (int i = 0; i < tb_tmarca.getItems().size(); i++) {
            if (tb_tmarca.getItems().get(i).getInteger(Mdl_Col_Alteracao.alterado) == 1) {                
                cancelado = false;
                return true;
            }
        }

        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);

        return false;
    }

    private void handleSair() {        
        marcasSelecionadas = "";
        cancelado = true;
        close();
    }

    public boolean isCancelado() {
        return cancelado;
    }

    public String getMarcasSelecionadas() {
        return marcasSelecionadas;
    }
    
    /**
     * Reloads one page of marcas using the filter, sort order, limit and offset that funcaoScroll
     * supplies.
     */
    protected void attLista() {
        // funcaoScroll stays null until iniciarTabela assigns it, so a call before that does
        // nothing.
        if (funcaoScroll == null) {
            return;
        }

        Dao_Select ds = new Dao_Select(Mdl_Tables.tmarca);
        
        funcaoScroll.addWhere(ds);
        funcaoScroll.addOrderBy(ds);

        ds.setLimit(funcaoScroll.getLimit());
        ds.setOffset(funcaoScroll.getOffset());
        
        try {
            // The rows are cleared before the query runs, so if it throws, the table is left empty
            // and the error is shown.
            this.tb_tmarca.getItems().clear();
            this.tb_tmarca.getItems().addAll(ds.selectObservableList(Mdl_Col_tmarca.ccodmarca, Mdl_Col_tmarca.cdesmarca));
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        
        // Runs after every reload, even a failed one, and passes the new rows and the code column
        // to funcaoScroll.
        funcaoScroll.selecionaItensListaCheckBox(tb_tmarca, Mdl_Col_tmarca.ccodmarca);        
    }

    private void iniciarTabela() {
    
        tb_tmarca_col_ccodmarca.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().get(Mdl_Col_tmarca.ccodmarca)));
        tb_tmarca_col_cdesmarca.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().get(Mdl_Col_tmarca.cdesmarca)));        
        
        tb_tmarca_col_ccodmarca.getProperties().put("PROPERTIE_NOME", "ccodmarca");
        tb_tmarca_col_cdesmarca.getProperties().put("PROPERTIE_NOME", "cdesmarca");        
        // The selection column is given the name and type of the code column because its checkbox
        // is keyed by ccodmarca.
        tb_tmarca_col_selecao.getProperties().put("PROPERTIE_NOME", "ccodmarca");
        
        tb_tmarca_col_ccodmarca.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.INTEGER);
        tb_tmarca_col_cdesmarca.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);        
        tb_tmarca_col_selecao.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.INTEGER);

        this.funcaoScroll = new FuncaoScroll<Model>(tb_tmarca, null, null) {

            {   
                // This instance initializer runs right after the FuncaoScroll constructor and adds
                // the checkbox column bound to ccodmarca.
                adicionaCheckBoxColuna(tb_tmarca, tb_tmarca_col_selecao, Mdl_Col_tmarca.ccodmarca);
            }
            
            @Override
            public String getQuerySeleciona() {
                // Lists every marca code with no filter.
                return "select ccodmarca from tmarca;";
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
        // Shortcuts are read on key release anywhere in the grid: F2 confirms, and F12 and Escape
        // both cancel.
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

    public ArrayList<Integer> getListaMarcasSelecionadas() {
        return funcaoScroll.getItensSelecionados();
    }
    
    /**
     * Seeds the selected codes before the window opens. init must already have run so that
     * funcaoScroll exists.
     */
    public void showAndWait(ArrayList<Integer> marcas) {        
        funcaoScroll.setItensSelecionados(marcas);
        super.showAndWait();
    }    
}
