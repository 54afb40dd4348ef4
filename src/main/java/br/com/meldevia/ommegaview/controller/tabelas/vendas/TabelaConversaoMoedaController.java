/*
 * Maintains the currency conversion table: a searchable, paged grid of currency and exchange value
 * with add, edit and delete, and no selection mode. Here the buttons and table are wired in the
 * iniciarBotoes and iniciarTabelas overrides, while init only sets the title and clears the search
 * field. Each action that can change data ends with atualizarTabela, which requeries the grid.
 * Rows are identified by the integer i_mdc_codigo, which is fetched but shown in no column.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas;

import br.com.meldevia.mkcode.models.Mdl_Col_tmoeda_conversao;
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
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class TabelaConversaoMoedaController extends Controller {

    @FXML
    private LabelValor<String> lb_pesquisa;

    @FXML
    private TextFieldValor<String> tf_pesquisa;

    @FXML
    private CustomTableView<Model> tb_conversaoMoeda;

    @FXML
    private TableColumn<Model, String> tb_conversaoMoeda_col_moeda;

    @FXML
    private TableColumn<Model, String> tb_conversaoMoeda_col_valorCambio;

    @FXML
    private MaterialButton btn_incluir;

    @FXML
    private MaterialButton btn_alterar;

    @FXML
    private MaterialButton btn_excluir;

    @FXML
    private MaterialButton btn_sair;

//==================================================================================================================================================================================================//
    @Override
    public void init() {
        setTitulo("Tabela Conversão Moeda");

        tf_pesquisa.setValor("");
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_incluir, this::handleIncluir, KeyCode.F6);
        addButton(btn_alterar, this::handleAlterar, KeyCode.F7);
        addButton(btn_excluir, this::handleExcluir, KeyCode.F8);
        addButton(btn_sair, this::close, KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_conversaoMoeda_col_moeda, Mdl_Col_tmoeda_conversao.s_mdc_moeda);
        // The exchange value column is rendered through Formatacao.REAIS_4_CASAS instead of as raw
        // text.
        CustomTableView.setCol(tb_conversaoMoeda_col_valorCambio, Mdl_Col_tmoeda_conversao.n_mdc_valor_cambio, Formatacao.REAIS_4_CASAS);

        // The method reference gives the table atualizarTabela as its requery action, together
        // with the search label and field.
        tb_conversaoMoeda.set(this::atualizarTabela, lb_pesquisa, tf_pesquisa);

        // This screen has no select button, so btn_alterar fills both button arguments and a
        // double click can only lead to editing.
        Listavel.iniciarDoisCliquesTabela(tb_conversaoMoeda, btn_alterar, btn_alterar);
    }

    private void handleIncluir() {
        CadastroConversaoMoedaController conversaoMoedaController = setTela(CadastroConversaoMoedaController.class, stage, false);
        // Passes 0 where handleAlterar passes the selected row's code; the grid is reloaded when
        // the form closes even if nothing was saved.
        conversaoMoedaController.showAndWait(0);
        atualizarTabela();
    }

    private void handleAlterar() {
        if (tb_conversaoMoeda.getItem() != null) {
            CadastroConversaoMoedaController cadMoedaCtrl = setTela(CadastroConversaoMoedaController.class, stage, false);
            cadMoedaCtrl.showAndWait(tb_conversaoMoeda.getItem().getInteger(Mdl_Col_tmoeda_conversao.i_mdc_codigo));
            atualizarTabela();
        }
    }

    private void handleExcluir() {
        if (tb_conversaoMoeda.getItem() != null) {
            Dao_Delete dd = new Dao_Delete(Mdl_Tables.tmoeda_conversao);
            // The delete is keyed on the integer code of the selected row and only runs after the
            // user confirms below.
            dd.addWhere(null, Mdl_Col_tmoeda_conversao.i_mdc_codigo, Tipo_Operacao.IGUAL, tb_conversaoMoeda.getItem().getInteger(Mdl_Col_tmoeda_conversao.i_mdc_codigo));

            if (MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.EXCLUIR) == TipoBotao.SIM) {
                try {
                    dd.delete();
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.SUCESSO_EXCLUIR);
                } catch (NoQueryException ex) {
                    // Matching the message text for a foreign-key violation means the currency is
                    // still referenced elsewhere, so deletion is refused with a specific message;
                    // any other failure shows the removal error with the exception attached.
                    if (ex.getMessage().contains("viola restrição de chave estrangeira")) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_PODE_EXCLUIR);
                    } else {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_REMOVER_RECURSO, ex);
                    }
                }
                // Refresh follows success or failure, but is skipped when the user answers no.
                atualizarTabela();
            }
            
        }
    }

    private void atualizarTabela() {
        Dao_Select ds = new Dao_Select(Mdl_Tables.tmoeda_conversao);
        tb_conversaoMoeda.addWhere(ds);
        tb_conversaoMoeda.addOrderBy(ds);
        ds.setLimit(tb_conversaoMoeda.getLimit());
        ds.setOffset(tb_conversaoMoeda.getOffset());

        try {
            // Clearing happens before the query, so if it throws the grid stays empty and the
            // access error is shown with the exception.
            tb_conversaoMoeda.clear();
            // i_mdc_codigo is fetched although no column displays it, because handleAlterar and
            // handleExcluir read it from the selected row.
            tb_conversaoMoeda.addAll(ds.selectObservableList(Mdl_Col_tmoeda_conversao.i_mdc_codigo, Mdl_Col_tmoeda_conversao.s_mdc_moeda, Mdl_Col_tmoeda_conversao.n_mdc_valor_cambio));
            tb_conversaoMoeda.getSelectionModel().selectFirst();
        } catch (NoQueryException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }
}
