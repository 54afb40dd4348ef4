/*
 * Paged list of tax situations with include, edit and delete actions. When opened through
 * showAndWaitRetornoString, it also shows a select button that returns the chosen code. The table
 * is bound to atualizarTabela, which rebuilds a query from the table's filter, ordering, limit and
 * offset. Each action that opens the edit form or deletes a row refreshes the table afterwards.
 * The int-based Listavel entry points throw, so callers must use the String variants.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_tsittributaria;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Delete;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.CustomTableViewPai;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class ConsultaSituacaoTributariaController extends Controller implements Listavel {

    @FXML private LabelValor<String> lb_pesquisa;
    @FXML private TextFieldValor<String> tf_pesquisa;
    @FXML private CustomTableView<Model> tb_tsittributaria;
    @FXML private TableColumn<Model, String> tb_tsittributaria_col_s_tsi_codigo;
    @FXML private TableColumn<Model, String> tb_tsittributaria_col_s_tsi_descricao;
    @FXML private TableColumn<Model, String> tb_tsittributaria_col_s_tsi_tabela_a;
    @FXML private TableColumn<Model, String> tb_tsittributaria_col_s_tsi_tabela_b;
    
    @FXML private MaterialButton btn_incluir;
    @FXML private MaterialButton btn_alterar;
    @FXML private MaterialButton btn_excluir;
    @FXML private MaterialButton btn_selecionar; 
    @FXML private MaterialButton btn_sair;

    /**
     * Remains empty unless a row is selected, so leaving the window without selecting returns "".
     */
    private String codRetorno = ""; 

    @Override
    public void init() {
        setTitulo("Tabela de Situação Tributária");
    }

    @Override
    @Deprecated
    public void setCodRetorno(int codigo) {
        // Codes here are strings, so the integer setter refuses to work and points to the String
        // variant.
        throw new RuntimeException("Usar setCodRetornoString()");
    }

    public void setCodRetornoString(String codigo) {
        this.codRetorno = codigo;
    }

    @Override
    @Deprecated
    public int showAndWaitRetorno(Object... parametros) {
        throw new RuntimeException("Usar showAndWaitRetornoString()");
    }

    public String showAndWaitRetornoString() {
        // iniciarBotoes hides the select button, and only this selection mode makes it visible
        // again.
        btn_selecionar.setVisible(true);
        super.showAndWait();
        return codRetorno;
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_selecionar, this::handleSelecionar, KeyCode.F2);
        addButton(btn_incluir, this::handleIncluir, KeyCode.F6);
        addButton(btn_alterar, this::handleAlterar, KeyCode.F7);
        addButton(btn_excluir, this::handleExcluir, KeyCode.F8);
        addButtonSair(btn_sair);
        btn_selecionar.setVisible(false);
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_tsittributaria_col_s_tsi_codigo, Mdl_Col_tsittributaria.s_tsi_codigo);
        CustomTableView.setCol(tb_tsittributaria_col_s_tsi_descricao, Mdl_Col_tsittributaria.s_tsi_descricao);
        CustomTableView.setCol(tb_tsittributaria_col_s_tsi_tabela_a, Mdl_Col_tsittributaria.s_tsi_tabela_a);
        CustomTableView.setCol(tb_tsittributaria_col_s_tsi_tabela_b, Mdl_Col_tsittributaria.s_tsi_tabela_b);

        tb_tsittributaria.setAlinhamentoManual(tb_tsittributaria_col_s_tsi_codigo, Pos.CENTER);
        tb_tsittributaria.setAlinhamentoManual(tb_tsittributaria_col_s_tsi_tabela_a, Pos.CENTER);
        tb_tsittributaria.setAlinhamentoManual(tb_tsittributaria_col_s_tsi_tabela_b, Pos.CENTER);

        // Changes only the displayed text. The model keeps the undotted value, so handleSelecionar
        // returns the stored code.
        tb_tsittributaria.substituirTextoColuna(tb_tsittributaria_col_s_tsi_codigo, item -> formata(item.toString()));

        // The cast picks the callback type the method reference is converted to. The table calls
        // atualizarTabela when the search label and field change the query.
        tb_tsittributaria.set((CustomTableViewPai._CustomTableViewFuncao) this::atualizarTabela, lb_pesquisa, tf_pesquisa);

        Listavel.iniciarDoisCliquesTabela(tb_tsittributaria, btn_selecionar, btn_alterar);
    }

    // Exibe o código gravado com um ponto após o primeiro caractere
    private String formata(String codigo) {
        // Puts a dot after the first character, for example "123" becomes "1.23". An empty code
        // would throw StringIndexOutOfBoundsException.
        return codigo.charAt(0) + "." + codigo.substring(1);
    }

    private void atualizarTabela() {
        try {
            Dao_Select select = new Dao_Select(Mdl_Tables.tsittributaria);
            tb_tsittributaria.addWhere(select);
            tb_tsittributaria.addOrderBy(select);
            select.setLimit(tb_tsittributaria.getLimit());
            select.setOffset(tb_tsittributaria.getOffset());
            // Clearing first makes each refresh replace the current page instead of appending to
            // it.
            tb_tsittributaria.clear();
            // i_tsi_ide has no column but is fetched because the edit and delete actions read it
            // from the selected row.
            tb_tsittributaria.addAll(select.selectObservableList(new Mdl_Col[]{
                Mdl_Col_tsittributaria.i_tsi_ide, 
                Mdl_Col_tsittributaria.s_tsi_codigo, 
                Mdl_Col_tsittributaria.s_tsi_descricao, 
                Mdl_Col_tsittributaria.s_tsi_tabela_a, 
                Mdl_Col_tsittributaria.s_tsi_tabela_b
            }));
            // Selecting the first row gives the keyboard shortcuts a row to act on right after
            // each refresh.
            tb_tsittributaria.getSelectionModel().selectFirst();
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    private void handleIncluir() {
        // Passing 0 opens the form for a new record. The refresh runs after the modal form closes.
        setTela(CadastroSituacaoTributariaController.class, stage, false).showAndWait(0);
        atualizarTabela();
    }

    private void handleAlterar() {
        // Without a selection this does nothing and shows no message, unlike delete and select.
        if (tb_tsittributaria.getItem() != null) {
            setTela(CadastroSituacaoTributariaController.class, stage, false).showAndWait(tb_tsittributaria.getItem().getInteger(Mdl_Col_tsittributaria.i_tsi_ide));
            atualizarTabela();
        }
    }

    private void handleExcluir() {
        if (tb_tsittributaria.getItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }

        if (MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.EXCLUIR) == TipoBotao.SIM) {
            try {
                Dao_Delete dd = new Dao_Delete(Mdl_Tables.tsittributaria);
                dd.addWhere(null, Mdl_Col_tsittributaria.i_tsi_ide, Tipo_Operacao.IGUAL, tb_tsittributaria.getItem().getInteger(Mdl_Col_tsittributaria.i_tsi_ide));
                dd.delete();
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.SUCESSO_EXCLUIR);
            } catch (NoQueryException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_REMOVER_RECURSO, ex);
            }
            // Runs after both success and failure, so the list matches the database either way.
            atualizarTabela();
        }
    }

    private void handleSelecionar() {
        if (tb_tsittributaria.getItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }
        // Stores the raw code from the model, without the dot added for display.
        setCodRetornoString(tb_tsittributaria.getItem().get(Mdl_Col_tsittributaria.s_tsi_codigo));
        close();
    }
}
