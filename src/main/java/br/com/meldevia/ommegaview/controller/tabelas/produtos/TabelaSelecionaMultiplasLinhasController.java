/*
 * Shows the tlinha records in a paged table with a check-box column and returns the checked codes
 * as a single comma-separated string. iniciarTabela builds a FuncaoScroll subclass that owns the
 * check boxes and the list of checked codes; it calls back attLista to load a page and
 * handleSelecionar on a double-click. showAndWait(ArrayList) seeds that list before opening the
 * window. F2 or the select button builds the result and closes the window, while Sair, F12 or ESC
 * clears the result and marks it cancelled. init must run before showAndWait or
 * getListaLinhasSelecionadas, because funcaoScroll is only created there.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_tlinha;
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
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.GridPane;

public class TabelaSelecionaMultiplasLinhasController extends Controller {

    @FXML private GridPane gp_gridPane;
    @FXML private TableView<Model> tb_tlinha;
    @FXML private TableColumn<Model, Boolean> tb_tlinha_col_selecao;
    @FXML private TableColumn<Model, String> tb_tlinha_col_ccodlinha;
    @FXML private TableColumn<Model, String> tb_tlinha_col_cdeslinha;
    @FXML private MaterialButton btn_selecionar;
    @FXML private MaterialButton btn_sair;
    /**
     * Starts empty. handleSelecionar appends to it instead of replacing it, and only handleSair
     * resets it to "".
     */
    private String linhasSelecionadas = "";
     /**
      * Stays false unless handleSair runs; isSelectedItem also sets it back to false when it finds
      * a selection.
      */
     private boolean cancelado = false;
    /**
     * Created in iniciarTabela; until then attLista does nothing and getListaLinhasSelecionadas
     * throws NullPointerException.
     */
    private FuncaoScroll<Model> funcaoScroll;

    @Override
    public void init() {
        setTitulo("Seleciona Linhas");
        
        iniciarTabela();
        iniciarAtalho();
        iniciarBotao();
    }
    
    private void handleSelecionar(){
        // F2 and double-click also come through here, so the visibility check applies to them as
        // well. isSelectedItem runs first and shows its message when nothing is checked.
        if(isSelectedItem() && btn_selecionar.isVisible()){
            //coloca os códigos selecionados dentro de linhas selecionadas
            //que tem o getter ao ser chamado
            this.getListaLinhasSelecionadas().forEach((i) -> {
                // Example: checked codes [3, 7] build "3,7,", and the following substring trims
                // the result to "3,7".
                linhasSelecionadas += i + ",";
            });
            //remove a virgula do final
            linhasSelecionadas = linhasSelecionadas.substring(0, linhasSelecionadas.length() - 1);
            
            // The window closes only after a successful build; on a failed check it stays open.
            close();
        }
    }

    public boolean isSelectedItem(){
        // Besides answering the question, this method resets cancelado and, when it finds no
        // selection, shows the nothing-selected message.
        if (!getListaLinhasSelecionadas().isEmpty()) {
            cancelado = false;
            return true;
        }
        // If the FuncaoScroll list is empty, any loaded row whose Mdl_Col_Alteracao.alterado value
        // equals 1 still counts as a selection.
        for (int i = 0; i < tb_tlinha.getItems().size(); i++) {
            if (tb_tlinha.getItems().get(i).getInteger(Mdl_Col_Alteracao.alterado) == 1) {
                cancelado = false;
                return true;
            }
        }
        MensagemConfirmacaoController.criar(getStage())
                .showAndWait(TipoMensagem.NADA_SELECIONADO);
        return false;
    }
    private void handleSair(){
        // Clearing the result means a caller that reads getLinhasSelecionadas after a cancel gets
        // "".
        linhasSelecionadas = "";
        cancelado = true;
        close();
    }

    public boolean isCancelado() {
        return cancelado;
    }

    public String getLinhasSelecionadas() {
        return linhasSelecionadas;
    }
    
    protected void attLista() {
        // Does nothing until iniciarTabela has assigned funcaoScroll.
        if(funcaoScroll == null) {
            return;
        }

        Dao_Select ds = new Dao_Select(Mdl_Tables.tlinha);

        // The filter and sort come from funcaoScroll's state, and its limit and offset choose
        // which page of tlinha is fetched.
        funcaoScroll.addWhere(ds);
        funcaoScroll.addOrderBy(ds);
        ds.setLimit(funcaoScroll.getLimit());
        ds.setOffset(funcaoScroll.getOffset());
        
        try {            
            // The rows are cleared before the query, so if the query throws NoQueryException the
            // table is left empty after the error message.
            this.tb_tlinha.getItems().clear();
            tb_tlinha.getItems().addAll(
                ds.selectObservableList(Mdl_Col_tlinha.ccodlinha, Mdl_Col_tlinha.cdeslinha)
            );
        }catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(ex);
        }
        // Runs after the reload whether or not the query failed, passing ccodlinha as the key
        // column for the check-box state.
        funcaoScroll.selecionaItensListaCheckBox(tb_tlinha, Mdl_Col_tlinha.ccodlinha);
    }
    
    private void iniciarTabela(){
        tb_tlinha_col_ccodlinha.setCellValueFactory(
            cellData -> new SimpleObjectProperty<>
            (cellData.getValue().get(Mdl_Col_tlinha.ccodlinha))
        );
        tb_tlinha_col_cdeslinha.setCellValueFactory(
            cellData -> new SimpleObjectProperty<>
            (cellData.getValue().get(Mdl_Col_tlinha.cdeslinha))
        );
        
        // The selection column is given the same name and INTEGER type as the code column, because
        // it holds the same ccodlinha value.
        tb_tlinha_col_ccodlinha.getProperties().put("PROPERTIE_NOME", "ccodlinha");
        tb_tlinha_col_cdeslinha.getProperties().put("PROPERTIE_NOME", "cdeslinha");
        tb_tlinha_col_selecao.getProperties().put("PROPERTIE_NOME", "ccodlinha");

        tb_tlinha_col_ccodlinha.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.INTEGER);       
        tb_tlinha_col_cdeslinha.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);
        tb_tlinha_col_selecao.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.INTEGER);

        // The instance initializer attaches the check-box column, keyed by ccodlinha, when the
        // anonymous subclass is built.
        funcaoScroll = new FuncaoScroll<Model>(tb_tlinha, null, null) {
            {
                adicionaCheckBoxColuna(tb_tlinha, tb_tlinha_col_selecao, Mdl_Col_tlinha.ccodlinha);
            }
            
            @Override
            public String getQuerySeleciona() {
                // Fixed query that lists every line code, with no filter.
                return "select ccodlinha from tlinha;";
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
    
    private void iniciarAtalho(){
        // Key handling is attached to the grid pane, and any key other than F2, F12 or ESC is
        // ignored.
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
    }
    private void iniciarBotao(){
        btn_selecionar.setOnAction(event -> {
            handleSelecionar();
        });
        btn_sair.setOnAction(event -> {
            handleSair();
        });
    }
    
    public ArrayList<Integer> getListaLinhasSelecionadas() {
        // Returns FuncaoScroll's selection list as given. isSelectedItem and handleSelecionar both
        // read it.
        return funcaoScroll.getItensSelecionados();
    }
    
    public void showAndWait(ArrayList<Integer> linhas){
        //passa a lista, para ele ver se tem linhas selecionadas.
        this.funcaoScroll.setItensSelecionados(linhas);
        super.showAndWait(); 
    }
    
}
