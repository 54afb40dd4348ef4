/*
 * Lists sellers from tvendedores in a table with text search, paging, a status filter and the
 * current company's scope. Which method opens the window decides its mode: show and showAndWait
 * expose the include, alter and delete buttons, while showAndWaitRetorno exposes only the select
 * button and returns the code stored through setCodRetorno. atualizarTabela rebuilds and reruns
 * the query each time the status combo changes or the table asks for a reload.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendedores;

import br.com.meldevia.mkcode.models.Mdl_Col_tvendedores;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxFiltroVendedorStatus;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.CustomTableViewPai;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class TabelaVendedoresController extends Controller implements Listavel {

    @FXML
    private LabelValor<String> lb_pesquisa;
    @FXML
    private TextFieldValor<String> tf_pesquisa;
    @FXML
    private ComboBoxValor<String, Integer> cb_situacao;
    @FXML
    private CustomTableView<Model> tb_vendedores;
    @FXML
    private TableColumn<Model, String> tb_vendedores_col_codigo;
    @FXML
    private TableColumn<Model, String> tb_vendedores_col_descricao;
    @FXML
    private MaterialButton btn_selecionar;
    @FXML
    private MaterialButton btn_incluir;
    @FXML
    private MaterialButton btn_alterar;
    @FXML
    private MaterialButton btn_excluir;
    @FXML
    private MaterialButton btn_voltar;

    /**
     * Holds 0 until setCodRetorno stores a chosen code. Closing the window in selection mode
     * without choosing a row therefore returns 0.
     */
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Tabela de Vendedores");
        tf_pesquisa.setValor("");
    }

    @Override
    protected void iniciarBotoes() {
        // Keys: F2 select, F6 include, F7 alter, F8 delete, F12 or Esc to close. Include and alter
        // both open CadastroVendedorController; alter also passes the key column so the form can
        // receive the selected row's code.
        addButton(btn_selecionar, () -> Listavel.handleSelecionar(this, tb_vendedores, Mdl_Col_tvendedores.ccodvendedor), KeyCode.F2);
        addButton(btn_incluir, () -> Listavel.handleCadastrar(this, CadastroVendedorController.class, tb_vendedores), KeyCode.F6);
        addButton(btn_alterar, () -> Listavel.handleCadastrar(this, CadastroVendedorController.class, tb_vendedores, Mdl_Col_tvendedores.ccodvendedor), KeyCode.F7);
        addButton(btn_excluir, () -> Listavel.handleExcluir(this, tb_vendedores, Mdl_Col_tvendedores.ccodvendedor), KeyCode.F8);
        addButton(btn_voltar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarComponentes() {
        // Starts filtered to ATIVOS. Every later change of the combo reruns the query.
        cb_situacao.getItems().addAll(ItemComboboxFiltroVendedorStatus.values());
        cb_situacao.getSelectionModel().select(ItemComboboxFiltroVendedorStatus.ATIVOS);
        cb_situacao.setAction(() -> atualizarTabela());
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_vendedores_col_codigo, Mdl_Col_tvendedores.ccodvendedor);
        CustomTableView.setCol(tb_vendedores_col_descricao, Mdl_Col_tvendedores.cnomvendedor);
        // The cast gives the method reference its target type, so the table can call
        // atualizarTabela whenever it needs fresh rows for the search label and field.
        tb_vendedores.set((CustomTableViewPai._CustomTableViewFuncao) this::atualizarTabela, lb_pesquisa, tf_pesquisa);
        // A double click on a row is tied to the select and alter buttons.
        Listavel.iniciarDoisCliquesTabela(tb_vendedores, btn_selecionar, btn_alterar);
    }

    @Override
    public void setCodRetorno(int codigo) {
        codRetorno = codigo;
    }

    @Override
    public void show() {
        // Management mode hides selection and shows the editing buttons. showAndWaitRetorno below
        // does the reverse.
        btn_selecionar.setVisible(false);

        btn_incluir.setVisible(true);
        btn_alterar.setVisible(true);
        btn_excluir.setVisible(true);
        super.show();
    }

    @Override
    public void showAndWait() {
        btn_selecionar.setVisible(false);

        btn_incluir.setVisible(true);
        btn_alterar.setVisible(true);
        btn_excluir.setVisible(true);
        super.showAndWait();
    }

    @Override
    public int showAndWaitRetorno(Object... parametros) {
        btn_selecionar.setVisible(true);

        btn_incluir.setVisible(false);
        btn_alterar.setVisible(false);
        btn_excluir.setVisible(false);
        super.showAndWait();

        return codRetorno;
    }

    /**
     * Clears the table, then builds the query. The company clause keeps a row when the global
     * company value is 0, when the row's company is 0, or when the two are equal; with global
     * company 3, rows for companies 0 and 3 are listed. The status clause works on the combo's
     * value: 0 adds no restriction, 1 keeps rows with status 1, and 2 keeps rows with status 0.
     */
    private void atualizarTabela() {
        tb_vendedores.clear();

        Dao_Select ds = new Dao_Select(Mdl_Tables.tvendedores);

        ds.addAbreParanteses();
        ds.addAbreParanteses();
        ds.addWhere(Tipo_Condicao.AND_P, Globais.getInteger(Glo.GCEMP), Tipo_Operacao.IGUAL, 0);
        ds.addWhere(Tipo_Condicao.OR_P, 0, Tipo_Operacao.IGUAL, Mdl_Col_tvendedores.cempvendedor);
        ds.addWhere(Tipo_Condicao.OR, Globais.getInteger(Glo.GCEMP), Tipo_Operacao.IGUAL, Mdl_Col_tvendedores.cempvendedor);
        ds.addFechaParanteses();
        ds.addFechaParanteses();

        ds.addWhere(Tipo_Condicao.AND_P, ((ItemCombobox) cb_situacao.getValue()).getValue(), Tipo_Operacao.IGUAL, 0);
        ds.addWhere(Tipo_Condicao.OR_P, ((ItemCombobox) cb_situacao.getValue()).getValue(), Tipo_Operacao.IGUAL, 1);
        ds.addWhere(Tipo_Condicao.AND, Mdl_Col_tvendedores.i_tve_situacao_vendedor, Tipo_Operacao.IGUAL, 1);
        ds.addFechaParanteses();
        ds.addWhere(Tipo_Condicao.OR_P, ((ItemCombobox) cb_situacao.getValue()).getValue(), Tipo_Operacao.IGUAL, 2);
        ds.addWhere(Tipo_Condicao.AND, Mdl_Col_tvendedores.i_tve_situacao_vendedor, Tipo_Operacao.IGUAL, 0);

        ds.addFechaParanteses();
        ds.addFechaParanteses();
        ds.addFechaParanteses();

        // The table adds the search text condition and the sort order, and its limit and offset
        // select the current page.
        tb_vendedores.addWhere(ds);
        tb_vendedores.addOrderBy(ds);
        ds.setLimit(tb_vendedores.getLimit());
        ds.setOffset(tb_vendedores.getOffset());
        try {
            // Only the code and the name are fetched, the two columns the table shows.
            tb_vendedores.addAll(ds.select(Mdl_Col_tvendedores.ccodvendedor, Mdl_Col_tvendedores.cnomvendedor));
        } catch (NoQueryException ex) {
            // The table was cleared at the start, so after an error it stays empty.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
        // Preselects the first row so that select, alter and delete have a target without a click.
        tb_vendedores.getSelectionModel().selectFirst();
    }
}
