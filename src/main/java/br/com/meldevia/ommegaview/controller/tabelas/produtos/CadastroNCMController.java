/*
 * Edits an NCM record (code, description, MVA and MVA reduction) and lists, in a paged table, the
 * per-state MVA rows whose NCM column matches the code field. showAndWaitRetorno picks edit mode
 * only for codigo -1, loading the row whose code is parametros[0]; any other value starts an
 * insert. It fills the fields and then blocks until the window closes. Saving validates the code
 * field and then inserts or updates using getModelFinal; codigoRetorno becomes 1 only after a
 * successful write. The MVA buttons go through Listavel to open MVAAjustavelController or delete
 * the selected row, and the table reloads itself through attLista.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_mvaestado;
import br.com.meldevia.mkcode.models.Mdl_Col_ncm;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.produtos.MVAAjustavelController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.core.validacao.TipoValidacao;
import br.com.meldevia.ommegaview.core.validacao.Validador;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;

public class CadastroNCMController extends Controller implements Cadastravel {

    @FXML private TextFieldValor<String> tf_codigo_i_mva_codigo;
    @FXML private TextFieldValor<String> tf_ncm_i_ncm_codigo;
    @FXML private TextArea ta_descricao_i_ncm_nome;
    @FXML private TextFieldValor<Double> tf_mva_n_ncm_mva;
    @FXML private TextFieldValor<Double> tf_reducaoMva_n_ncm_reducao_mva;
    @FXML private CustomTableView<Model> tb_mvaestado;
    @FXML private TableColumn<Model, String> tb_mvaestado_s_mva_uf_destino;
    @FXML private TableColumn<Model, String> tb_mvaestado_n_mva_valor;
    @FXML private TableColumn<Model, String> tb_mvaestado_s_mva_uf_origem;
    @FXML private MaterialButton btn_addMva;
    @FXML private MaterialButton btn_alterarMva;
    @FXML private MaterialButton btn_excluir;
    @FXML private MaterialButton btn_salvar;
    @FXML private MaterialButton btn_cancelar;

    /**
     * Holds the loaded row in edit mode, or an empty ncm Model when inserting. It supplies the
     * update's where value, the update's before-image and the NCM code handed to new MVA rows.
     */
    private Model ncm_inicial;
    /**
     * Decides between insert and update in handleSalvar; it is set only by showAndWaitRetorno.
     */
    private boolean isInsert;
    /**
     * Holds the field rules registered in iniciarTextFields; handleSalvar writes nothing while any
     * rule fails.
     */
    private final Validador validador = new Validador();
    private int codigoRetorno = 0;
    
    @Override
    public void init() {
        setTitulo("Cadastro de NCM");
    }

    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        // Only -1 selects edit mode. Zero, positive values and every other code start a new
        // record, and the code itself is never used as a key.
        switch (codigo) {
            case -1:
                isInsert = false;
                try {
                    Dao_Select select_ncm = new Dao_Select(Mdl_Tables.ncm);
                    // Edit mode requires the NCM code as parametros[0].
                    select_ncm.addWhere(null, Mdl_Col_ncm.i_ncm_codigo, Tipo_Operacao.IGUAL, parametros[0]);
                    // Loads only the four columns shown on the form. On a query error the form is
                    // not opened.
                    ncm_inicial = select_ncm.select(Mdl_Col_ncm.i_ncm_codigo, Mdl_Col_ncm.i_ncm_nome, Mdl_Col_ncm.n_ncm_mva, Mdl_Col_ncm.n_ncm_reducao_mva).get(0);
                } catch (NoQueryException | IndexOutOfBoundsException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                    return codigoRetorno;
                }
                break;
            default:
                isInsert = true;
                ncm_inicial = new Model(Mdl_Tables.ncm);
                break;
        }
        // In insert mode these values are read from the empty Model, so the fields start from
        // whatever it returns for absent columns.
        tf_ncm_i_ncm_codigo.setValor(ncm_inicial.get(Mdl_Col_ncm.i_ncm_codigo));
        ta_descricao_i_ncm_nome.setText(ncm_inicial.get(Mdl_Col_ncm.i_ncm_nome));
        tf_mva_n_ncm_mva.setValor(ncm_inicial.getDouble(Mdl_Col_ncm.n_ncm_mva));
        tf_reducaoMva_n_ncm_reducao_mva.setValor(ncm_inicial.getDouble(Mdl_Col_ncm.n_ncm_reducao_mva));
        super.showAndWait();
        return codigoRetorno;
    }

    @Override
    public Model getModelFinal() {
        Model ncm_final = new Model(Mdl_Tables.ncm);
        // The code is read from the field, so an edited code is written even though the update
        // still matches on the original code.
        ncm_final.put(Mdl_Col_ncm.i_ncm_codigo, tf_ncm_i_ncm_codigo.getValor());
        ncm_final.put(Mdl_Col_ncm.i_ncm_nome, ta_descricao_i_ncm_nome.getText());
        ncm_final.put((Mdl_Col) Mdl_Col_ncm.n_ncm_mva, (Object) tf_mva_n_ncm_mva.getValor());
        ncm_final.put((Mdl_Col) Mdl_Col_ncm.n_ncm_reducao_mva, (Object) tf_reducaoMva_n_ncm_reducao_mva.getValor());
        return ncm_final;
    }

    @Override
    protected void iniciarBotoes() {
        // A new MVA row is opened with code 0 and the code of ncm_inicial, not the field text; in
        // insert mode that code comes from the empty model.
        addButton(btn_addMva, () -> Listavel.handleCadastrar(this, MVAAjustavelController.class, tb_mvaestado, 0, ncm_inicial.get(Mdl_Col_ncm.i_ncm_codigo)));
        addButton(btn_alterarMva, () -> Listavel.handleCadastrar(this, MVAAjustavelController.class, tb_mvaestado, Mdl_Col_mvaestado.i_mva_codigo));
        addButton(btn_excluir, () -> Listavel.handleExcluir(this, tb_mvaestado, Mdl_Col_mvaestado.i_mva_codigo));
        addButton(btn_salvar, () -> codigoRetorno = handleSalvar(), KeyCode.F5);
        // Cancel is bound to F2 here, not F12 as in the other register forms.
        addButton(btn_cancelar, () -> Cadastravel.handleCancelar(this), KeyCode.F2, KeyCode.ESCAPE);
    }
    
    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_mvaestado_s_mva_uf_destino, Mdl_Col_mvaestado.s_mva_uf_destino);
        CustomTableView.setCol(tb_mvaestado_s_mva_uf_origem, Mdl_Col_mvaestado.s_mva_uf_origem);
        CustomTableView.setCol(tb_mvaestado_n_mva_valor, Mdl_Col_mvaestado.n_mva_valor);
        // The table calls attLista whenever it needs rows; its limit and offset drive the paging.
        tb_mvaestado.set(this::attLista);
    }

    @Override
    protected void iniciarTextFields() {
        tf_codigo_i_mva_codigo.setValor("");
        tf_mva_n_ncm_mva.setFormatacao(Formatacao.VALOR);
        tf_reducaoMva_n_ncm_reducao_mva.setFormatacao(Formatacao.VALOR);
        // Only the NCM code is required; the description and both values may be left empty.
        validador.add(tf_ncm_i_ncm_codigo, TipoValidacao.NAO_VAZIO);
    }

    /**
     * Returns 0 without touching the database when validation fails. On success it shows a
     * confirmation, sets 1 and closes; on a query error it shows the error and returns the current
     * value.
     */
    private int handleSalvar() {
        if (!validador.validar()) {
            return 0;
        }
        try {
            Conexao.conectar();
            if (isInsert) {
                Dao_Insert dao_Insert = new Dao_Insert(Mdl_Tables.ncm);
                dao_Insert.insert(getModelFinal());
            } else {
                Dao_Update dao_Update = new Dao_Update(Mdl_Tables.ncm);
                // Matches on the code in ncm_inicial, so the row is found even if the code field
                // was changed.
                dao_Update.addWhere(null, Mdl_Col_ncm.i_ncm_codigo, Tipo_Operacao.IGUAL, ncm_inicial.get(Mdl_Col_ncm.i_ncm_codigo));
                dao_Update.update(ncm_inicial, getModelFinal());
            }
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.SUCESSO_SALVAR);
            // Set before close, because closing ends the wait in showAndWaitRetorno, which then
            // returns this value.
            codigoRetorno = 1;
            close();
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        return codigoRetorno;
    }

    private void attLista() {
        // Cleared before querying, so a failed query leaves an empty table rather than stale rows.
        tb_mvaestado.getItems().clear();
        try {
            Dao_Select ds = new Dao_Select(Mdl_Tables.mvaestado);
            // Filters on the trimmed field text rather than ncm_inicial, so the list follows the
            // code currently typed in the field.
            ds.addWhere(Tipo_Condicao.AND, Mdl_Col_mvaestado.s_mva_ncm, Tipo_Operacao.IGUAL, tf_ncm_i_ncm_codigo.getValor().trim());
            // Order, limit and offset all come from the table, so each call loads a single page.
            tb_mvaestado.addOrderBy(ds);
            ds.setLimit(tb_mvaestado.getLimit());
            ds.setOffset(tb_mvaestado.getOffset());
            // i_mva_codigo is loaded though it is not bound to a column; it is the key column
            // passed to the alter and delete buttons.
            tb_mvaestado.getItems().addAll(ds.select(Mdl_Col_mvaestado.i_mva_codigo, Mdl_Col_mvaestado.s_mva_uf_destino, Mdl_Col_mvaestado.n_mva_valor, Mdl_Col_mvaestado.n_mva_reducao_mva, Mdl_Col_mvaestado.s_mva_uf_origem));
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }
}
