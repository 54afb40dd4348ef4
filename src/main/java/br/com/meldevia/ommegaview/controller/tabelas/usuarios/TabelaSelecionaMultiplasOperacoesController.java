/*
 * Shows a pageable table of operation natures with a checkbox column and lets the user pick
 * several by their codes. The caller passes preselected codes to showAndWait(ArrayList), which
 * gives them to a FuncaoScroll helper. The helper calls back attLista to load each page and
 * re-mark the kept codes. Selecting through the button, F2 or a double-click closes only when
 * something is checked, while exiting through the button, F12 or Escape sets cancelado. Afterwards
 * the caller reads isCancelado and takes the codes from getOperacoesSelecionadas, which returns
 * the helper's own list.
 */
package br.com.meldevia.ommegaview.controller.tabelas.usuarios;

import br.com.meldevia.mkcode.models.Mdl_Col_tnaturezaoperacao;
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

public class TabelaSelecionaMultiplasOperacoesController extends Controller{
    
    @FXML private GridPane gp_gridPane;
    @FXML private TableView<Model> tb_tnaturezaoperacao;
    @FXML private TableColumn<Model, Boolean> tb_tnaturezaoperacao_col_selecao;
    @FXML private TableColumn<Model, String> tb_tnaturezaoperacao_col_i_tna_codigo_operacao;
    @FXML private TableColumn<Model, String> tb_tnaturezaoperacao_col_cdesnatureza;

    @FXML private Button btn_selecionar;
    @FXML private Button btn_sair;

    /**
     * Set to true on exit and back to false only when isSelectedItem finds a checked item; exit
     * does not clear the helper's kept codes, so the codes list alone does not reveal a cancel.
     */
    private boolean cancelado = false;
    private FuncaoScroll<Model> funcaoScroll;
    @Override
    public void init() {
        // iniciarTabela runs first because every later step reaches funcaoScroll, which it
        // creates.
        iniciarTabela();
        iniciarAtalho();
        iniciarBotao();
        setTitulo("Seleciona Operações");
    }

    private void handleSelecionar() {
        // Closing is all that happens here, since the chosen codes stay in the helper; a hidden
        // btn_selecionar also blocks the F2 and double-click paths.
        if (isSelectedItem() && btn_selecionar.isVisible()) {
            close();
        }
    }
    
    /**
     * Checks the codes kept across pages and the rows on the current page, using the alterado
     * flag equal to 1. When none is checked, a warning is shown and false is returned.
     */
    public boolean isSelectedItem() {
        // The kept codes are tested first, so a check made on another page counts even when the
        // current page shows none.
        if (!getOperacoesSelecionadas().isEmpty()) {
            cancelado = false;
            return true;
        }
        for (int i = 0; i < tb_tnaturezaoperacao.getItems().size(); i++) {
            if (tb_tnaturezaoperacao.getItems().get(i).getInteger(Mdl_Col_Alteracao.alterado) == 1) {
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
        cancelado = true;
        close();
    }

    private void attLista() {
        // Skips loading until iniciarTabela has stored the helper.
        if (funcaoScroll == null) {
            return;
        }
        // Filter, ordering and the limit and offset page window come from the helper, and only the
        // i_tna_codigo_operacao and cdesnatureza columns are fetched.
        Dao_Select ds = new Dao_Select(Mdl_Tables.tnaturezaoperacao);
        funcaoScroll.addWhere(ds);
        funcaoScroll.addOrderBy(ds);
        ds.setLimit(funcaoScroll.getLimit());
        ds.setOffset(funcaoScroll.getOffset());

        try {
            // Clearing comes before the query, so a failed query leaves the table empty and shows
            // the error in a message window.
            tb_tnaturezaoperacao.getItems().clear();
            tb_tnaturezaoperacao.getItems().addAll(ds.selectObservableList(new Mdl_Col[]{
                Mdl_Col_tnaturezaoperacao.i_tna_codigo_operacao,
                Mdl_Col_tnaturezaoperacao.cdesnatureza
            }));
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        // Marks the checkbox of loaded rows whose i_tna_codigo_operacao is among the kept codes;
        // this must follow the load, and it still runs after a failed query.
        funcaoScroll.selecionaItensListaCheckBox(
                tb_tnaturezaoperacao,
                Mdl_Col_tnaturezaoperacao.i_tna_codigo_operacao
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

        tb_tnaturezaoperacao_col_i_tna_codigo_operacao.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().get(Mdl_Col_tnaturezaoperacao.i_tna_codigo_operacao)));
        tb_tnaturezaoperacao_col_cdesnatureza.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().get(Mdl_Col_tnaturezaoperacao.cdesnatureza)));

        // Tags each column with a name and a type; the checkbox column takes the
        // i_tna_codigo_operacao name and the INTEGER type, so it stands for the operation code.
        tb_tnaturezaoperacao_col_i_tna_codigo_operacao.getProperties().put("PROPERTIE_NOME", "i_tna_codigo_operacao");
        tb_tnaturezaoperacao_col_cdesnatureza.getProperties().put("PROPERTIE_NOME", "cdesnatureza");
        tb_tnaturezaoperacao_col_selecao.getProperties().put("PROPERTIE_NOME", "i_tna_codigo_operacao");
        
        tb_tnaturezaoperacao_col_i_tna_codigo_operacao.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.INTEGER);
        tb_tnaturezaoperacao_col_cdesnatureza.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);
        tb_tnaturezaoperacao_col_selecao.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.INTEGER);

        // The anonymous subclass adds the checkbox column keyed by i_tna_codigo_operacao, lists
        // every operation code in getQuerySeleciona, sends a double-click to handleSelecionar, and
        // reloads through attLista.
        funcaoScroll = new FuncaoScroll<Model>(tb_tnaturezaoperacao, null, null) {

            {
                adicionaCheckBoxColuna(tb_tnaturezaoperacao, tb_tnaturezaoperacao_col_selecao, Mdl_Col_tnaturezaoperacao.i_tna_codigo_operacao);
            }

            @Override
            public String getQuerySeleciona() {
                return "select i_tna_codigo_operacao from tnaturezaoperacao;";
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
    public boolean isCancelado(){return cancelado;}

    /**
     * Returns the helper's kept codes, which is the result a caller reads after a confirmed
     * selection.
     */
    public ArrayList<Integer> getOperacoesSelecionadas(){return funcaoScroll.getItensSelecionados();}

    /**
     * The preselected codes go to the helper before the window is shown, so the first page loaded
     * already has them marked.
     */
    public void showAndWait(ArrayList<Integer> operacoes) {
        funcaoScroll.setItensSelecionados(operacoes);
        super.showAndWait();
    }
}
