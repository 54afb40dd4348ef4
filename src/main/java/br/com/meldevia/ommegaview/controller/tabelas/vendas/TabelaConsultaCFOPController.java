/*
 * Lists CFOP records in a searchable, paged table and lets the user add, edit or delete them, or,
 * when opened through showAndWaitRetorno, pick one and hand its code back. init hides the select
 * button and wires the table and the function-key buttons; showAndWaitRetorno makes that button
 * visible and blocks until the window closes. Each add, edit or delete ends with attLista, which
 * requeries the table so the grid follows the database. The only shared state is cfop_retorno,
 * written by handleSelecionar just before close and read once the blocking show returns.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas;

import br.com.meldevia.mkcode.models.Mdl_Col_cfop;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Delete;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class TabelaConsultaCFOPController extends Controller {

    @FXML private TextFieldValor<String> tf_pesquisa;
    @FXML private CustomTableView<Model> tb_cfop;
    @FXML private TableColumn<Model, String> tb_cfop_col_cfop, tb_cfop_col_cfopContabil, tb_cfop_col_descricao;
    @FXML private MaterialButton btn_incluir, btn_alterar, btn_excluir, btn_selecionar, btn_sair;
    @FXML private Label lb_pesquisa;

//==================================================================================================================================================================================================//
    private String cfop_retorno = "";

    @Override
    public void init() {
        setTitulo("Tabela CFOP");

        tf_pesquisa.setValor("");
        // Starts in plain browse mode; in this class only showAndWaitRetorno makes the button
        // visible again.
        btn_selecionar.setVisible(false);

        iniciarTabela();
        iniciarBotao();
    }

    /**
     * Selection-mode entry: returns the current cfop_retorno, which keeps its empty initial value
     * unless handleSelecionar ran before the window closed, for example when the user leaves with
     * F12 or Escape.
     */
    public String showAndWaitRetorno() {
        btn_selecionar.setVisible(true);
        super.showAndWait();
        return cfop_retorno;
    }

//==================================================================================================================================================================================================//   
    private void handleIncluir() {
        CadastroCFOPController controller = setTela(CadastroCFOPController.class, stage, false);
        // Passes null where handleAlterar passes the selected CFOP code; the list is reloaded when
        // the form closes even if nothing was saved.
        controller.showAndWait(null);
        attLista();
    }

    private void handleAlterar() {
        // Does nothing without a selected row; since attLista selects the first row after each
        // load, this mostly happens on an empty table.
        if (tb_cfop.getItem() != null) {
            CadastroCFOPController controller = setTela(CadastroCFOPController.class, stage, false);
            controller.showAndWait(tb_cfop.getItem().get(Mdl_Col_cfop.s_cfo_codigo));
            attLista();
        }
    }

    private void handleExcluir() {
        if (tb_cfop.getItem() != null) {
            // The delete is only prepared here, keyed on the selected CFOP code; nothing reaches
            // the database until dd.delete() runs after the user confirms.
            Dao_Delete dd = new Dao_Delete(Mdl_Tables.cfop);
            dd.addWhere(null, Mdl_Col_cfop.s_cfo_codigo, Tipo_Operacao.IGUAL, tb_cfop.getSelectionModel().getSelectedItem().get(Mdl_Col_cfop.s_cfo_codigo));
            
            if (MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.EXCLUIR) == TipoBotao.SIM) {
                try {
                    dd.delete();
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.SUCESSO_EXCLUIR);
                } catch (NoQueryException ex) {
                    // A foreign-key violation, recognised by the exception message text, means
                    // other records still reference this CFOP, so the user gets the cannot-delete
                    // message instead of the generic removal error.
                    if (ex.getMessage().contains("viola restrição de chave estrangeira")) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_PODE_EXCLUIR);
                    } else {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_REMOVER_RECURSO);
                    }
                }
                // Reloads after success or failure, but not when the user answers no to the
                // confirmation.
                attLista();
            }
        }
    }

    private void handleSelecionar() {
        // The empty-selection check comes first, so even in browse mode select with nothing chosen
        // shows the nothing-selected message; with a row chosen, the visibility check keeps browse
        // mode from storing a code or closing.
        if (tb_cfop.getItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
        } else if (!btn_selecionar.isVisible()) {
            return;
        } else {
            cfop_retorno = tb_cfop.getItem().get(Mdl_Col_cfop.s_cfo_codigo);
            close();
        }
    }

//==================================================================================================================================================================================================//
    private void attLista() {
        // Rebuilds the query each time, taking filter, ordering and paging from the table's
        // current state; the three columns fetched are the three bound in iniciarTabela.
        Dao_Select ds = new Dao_Select(Mdl_Tables.cfop);
        tb_cfop.addWhere(ds);
        tb_cfop.addOrderBy(ds);
        ds.setLimit(tb_cfop.getLimit());
        ds.setOffset(tb_cfop.getOffset());

        try {
            // Items are cleared before the query runs, so a failed query leaves the table empty
            // behind the access-error message.
            tb_cfop.getItems().clear();
            tb_cfop.getItems().addAll(ds.selectObservableList(Mdl_Col_cfop.s_cfo_codigo, Mdl_Col_cfop.s_cfo_descricao, Mdl_Col_cfop.s_cfo_codigo_cfo));
            // Selecting the first row gives edit, delete and select a target without a click.
            tb_cfop.getSelectionModel().selectFirst();
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO);
        }
    }

//==================================================================================================================================================================================================//
    private void iniciarTabela() {
        CustomTableView.setCol(tb_cfop_col_cfop, Mdl_Col_cfop.s_cfo_codigo);
        CustomTableView.setCol(tb_cfop_col_cfopContabil, Mdl_Col_cfop.s_cfo_codigo_cfo);
        CustomTableView.setCol(tb_cfop_col_descricao, Mdl_Col_cfop.s_cfo_descricao);

        // Passes attLista to the table along with the search label and field, giving the table a
        // way to requery.
        tb_cfop.set(() -> attLista(), lb_pesquisa, tf_pesquisa);

        Listavel.iniciarDoisCliquesTabela(tb_cfop, btn_selecionar, btn_alterar);
    }

    private void iniciarBotao() {
        // F2, F6, F7 and F8 run select, add, edit and delete; F12 and Escape both close.
        addButton(btn_selecionar, () -> handleSelecionar(), KeyCode.F2);
        addButton(btn_incluir, () -> handleIncluir(), KeyCode.F6);
        addButton(btn_alterar, () -> handleAlterar(), KeyCode.F7);
        addButton(btn_excluir, () -> handleExcluir(), KeyCode.F8);
        addButton(btn_sair, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
    }
}
