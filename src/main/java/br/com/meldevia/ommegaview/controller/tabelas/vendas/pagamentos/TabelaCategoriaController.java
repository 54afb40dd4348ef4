/*
 * Lists payment categories in a searchable, paged table and lets the user pick, add, edit or
 * delete one. iniciarTabelas binds seven columns to category fields. It hands atualizarTabela to
 * the table as its reload routine, which builds a select from the table's current filter, order,
 * limit and offset. The buttons registered in iniciarBotoes pass the table and the code column to
 * the shared Listavel handlers. When the window is opened through showAndWaitRetorno, the select
 * button becomes visible, and after the window closes the method returns whatever code
 * setCodRetorno last stored, or 0.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas.pagamentos;

import br.com.meldevia.mkcode.models.Mdl_Col_acategoria;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class TabelaCategoriaController extends Controller implements Listavel {

    @FXML private LabelValor<String>lb_pesquisar;
    @FXML private TextFieldValor<String> tf_pesquisar;
    @FXML private CustomTableView<Model>tb_acategoria;
    @FXML private TableColumn<Model, String> tb_acategoria_col_ccodigocategoria;
    @FXML private TableColumn<Model, String> tb_acategoria_col_cnomecategoria;
    @FXML private TableColumn<Model, String> tb_acategoria_col_ctipocategoria;
    @FXML private TableColumn<Model, String> tb_acategoria_col_cparticiparesultadoscategoria;
    @FXML private TableColumn<Model, String> tb_acategoria_col_cfixovariavel;
    @FXML private TableColumn<Model, String> tb_acategoria_col_cdetalharesumo;
    @FXML private TableColumn<Model, String> tb_acategoria_col_creceitadespefinan;
    
    @FXML private MaterialButton btn_incluir;
    @FXML private MaterialButton btn_alterar;
    @FXML private MaterialButton btn_excluir;
    @FXML private MaterialButton btn_selecionar;
    @FXML private MaterialButton btn_sair;
    
    /**
     * Code handed back by showAndWaitRetorno. It starts at 0 and changes only through
     * setCodRetorno, so a caller that gets 0 knows setCodRetorno was never called.
     */
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Tabela de Categorias");
    }

    @Override
    public void setCodRetorno(int codigo) {
        this.codRetorno = codigo;
    }

    @Override
    public int showAndWaitRetorno(Object... parametros) {
        // The select button is shown only for this blocking pick mode. super.showAndWait() blocks
        // until the window closes, so the return reads the code stored in the meantime.
        this.btn_selecionar.setVisible(true);
        super.showAndWait();
        return codRetorno;
    }

    @Override
    protected void iniciarBotoes() {
        // Each action also gets a function key: F2 select, F6 new, F7 edit, F8 delete. Select,
        // edit and delete pass ccodigocategoria to identify the chosen row, while new passes only
        // the table.
        addButton(btn_selecionar,() -> Listavel.handleSelecionar(this, tb_acategoria, Mdl_Col_acategoria.ccodigocategoria),
                KeyCode.F2);
        
        addButton(btn_incluir, () -> Listavel.handleCadastrar(this, CadastroCategoriaController.class, tb_acategoria),
                KeyCode.F6);
        
        addButton(btn_alterar, () -> Listavel.handleCadastrar(this, CadastroCategoriaController.class, tb_acategoria, Mdl_Col_acategoria.ccodigocategoria),
                KeyCode.F7);
        
        addButton(btn_excluir,() -> Listavel.handleExcluir(this, tb_acategoria, Mdl_Col_acategoria.ccodigocategoria),
                KeyCode.F8);
        
        addButtonSair(btn_sair);
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_acategoria_col_ccodigocategoria, Mdl_Col_acategoria.ccodigocategoria);
        CustomTableView.setCol(tb_acategoria_col_cnomecategoria, Mdl_Col_acategoria.cnomecategoria);
        CustomTableView.setCol(tb_acategoria_col_ctipocategoria, Mdl_Col_acategoria.ctipocategoria);
        CustomTableView.setCol(tb_acategoria_col_cfixovariavel, Mdl_Col_acategoria.cfixovariavel);
        CustomTableView.setCol(tb_acategoria_col_cparticiparesultadoscategoria, Mdl_Col_acategoria.cparticiparesultadoscategoria);
        CustomTableView.setCol(tb_acategoria_col_cdetalharesumo, Mdl_Col_acategoria.cdetalharesumo);
        CustomTableView.setCol(tb_acategoria_col_creceitadespefinan, Mdl_Col_acategoria.creceitadespefinan);
        // Only these two of the seven columns get a text substitution, each with the value "1" and
        // the pair "Sim" and "Não".
        CustomTableView.substituirTextoColuna(tb_acategoria_col_cfixovariavel, "1", "Sim", "Não");
        CustomTableView.substituirTextoColuna(tb_acategoria_col_creceitadespefinan, "1", "Sim", "Não");
        // Registers atualizarTabela as the table's reload routine along with the search label and
        // field. No call to it appears in this class, so the table is what triggers each reload.
        tb_acategoria.set(this::atualizarTabela, lb_pesquisar, tf_pesquisar);
        // Double-click wiring receives both the select and the alter buttons.
        Listavel.iniciarDoisCliquesTabela(tb_acategoria, btn_selecionar, btn_alterar);
    }

    /**
     * Rebuilds the visible page. The table first writes its filter and ordering into the select,
     * then limit and offset bound the page. For example, with a limit of 50 and an offset of 100,
     * at most 50 rows are requested after skipping the first 100.
     */
    private void atualizarTabela() {
        Dao_Select ds = new Dao_Select(Mdl_Tables.acategoria);
        tb_acategoria.addWhere(ds);
        tb_acategoria.addOrderBy(ds);
        ds.setLimit(tb_acategoria.getLimit());
        ds.setOffset(tb_acategoria.getOffset());
        try {
            // clear() runs before the select call is evaluated, so if the query throws, the table
            // stays empty rather than keeping the old page.
            tb_acategoria.clear();
            // The requested fields are the same seven that iniciarTabelas binds to columns.
            tb_acategoria.addAll(ds.select(Mdl_Col_acategoria.ccodigocategoria, Mdl_Col_acategoria.cnomecategoria, Mdl_Col_acategoria.ctipocategoria, Mdl_Col_acategoria.cfixovariavel, Mdl_Col_acategoria.cparticiparesultadoscategoria, Mdl_Col_acategoria.cdetalharesumo,Mdl_Col_acategoria.creceitadespefinan));
            // After each reload the first row becomes selected; with an empty result nothing is
            // selected.
            tb_acategoria.getSelectionModel().selectFirst();
        } catch (NoQueryException ex) {
            // Query failures are shown in a modal error message over this window's stage instead
            // of being rethrown. The method then returns with the table already cleared.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }
}
