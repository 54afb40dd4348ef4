/*
 * Edits one ISSQN rate for a tributação, either directly in the iss table or inside an
 * ObservableList owned by the caller. The caller first passes the tributação code, and optionally
 * the list, through setCadastroTributacaoProdutos, then opens the form with showAndWait(codigo). A
 * non-zero codigo loads the row to edit and fills the fields from it. handleSalvar validates with
 * verificarCampos and builds a fresh Model from the fields. It then runs a database insert or
 * update when no list was given, or adds or replaces a list entry carrying an alterado flag.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_iss;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.auxiliar.Mdl_Col_Alteracao;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxIssqnNaturezaTrib;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxIssqnTipoTrib;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxIssqnTributavel;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

public class CadastroISSQNController extends Controller {

    @FXML private TextFieldValor<Integer> tf_i_iss_codigo;
    @FXML private TextFieldValor<Double> tf_n_iss_percentual;
    @FXML private TextFieldValor<Integer> tf_i_iss_codigo_tem;
    @FXML private MaterialButton btn_empresa;
    @FXML private LabelValor<String> lb_loc_descricao_emp;
    @FXML private ComboBoxValor<String, String> cb_s_iss_tributavel;
    @FXML private ComboBoxValor<String, Integer> cb_i_iss_natureza_trib;
    @FXML private ComboBoxValor<String, Integer> cb_i_iss_tipo_tributacao;
    @FXML private MaterialButton btn_salvar;
    @FXML private MaterialButton btn_cancelar;
    /**
     * Tributação code written to i_iss_codigo_atr on save; zero makes the plain showAndWait()
     * refuse to open the form.
     */
    private int CCodTributacao = 0;
    /**
     * Null means rows are saved straight to the database. Otherwise saves only change this
     * caller-owned list, and codigo is read as a position in it.
     */
    private ObservableList<Model> list_iss = null;
    /**
     * Row being edited. On the database path it supplies the key for the WHERE clause and the old
     * values for the update.
     */
    private Model iss_inicial;
    /**
     * Zero means a new rate. On the database path a non-zero value is the i_iss_codigo key. On the
     * list path it is a 1-based position, so 3 means list_iss.get(2).
     */
    private int codigo = 0;

    @Override
    public void init() {
        setTitulo("Cadastro ISSQN");
    }

    /**
     * Must run before showAndWait(int), because that method and handleSalvar pick their branch
     * from the list and code set here.
     */
    public void setCadastroTributacaoProdutos(int CCodTributacao, ObservableList<Model> items) {
        this.CCodTributacao = CCodTributacao;
        this.list_iss = items;
    }

    public void showAndWait(int codigo) {
        this.codigo = codigo;
        if (codigo != 0) {
            if (list_iss == null) {
                try {
                    Dao_Select select_iss = new Dao_Select(Mdl_Tables.iss);
                    select_iss.addWhere(null, Mdl_Col_iss.i_iss_codigo, Tipo_Operacao.IGUAL, codigo);
                    // An empty result makes get(0) throw IndexOutOfBoundsException, which is
                    // caught below. The error is shown and the form is never opened.
                    iss_inicial = select_iss.select().get(0);
                } catch (IndexOutOfBoundsException | NoQueryException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
                    return;
                }
            } else {
                // codigo is 1-based here, so codigo 1 reads the first row of the list.
                iss_inicial = list_iss.get(codigo-1);
            }
            tf_i_iss_codigo.setValor(iss_inicial.getInteger(Mdl_Col_iss.i_iss_codigo));
            tf_n_iss_percentual.setValor(iss_inicial.getDouble(Mdl_Col_iss.n_iss_percentual));
            tf_i_iss_codigo_tem.setValor(iss_inicial.getInteger(Mdl_Col_iss.i_iss_codigo_tem));
            cb_i_iss_tipo_tributacao.selectValue(iss_inicial.getInteger(Mdl_Col_iss.i_iss_tipo_tributacao));
            cb_s_iss_tributavel.selectValue(iss_inicial.get(Mdl_Col_iss.s_iss_tributavel));
            cb_i_iss_natureza_trib.selectValue(iss_inicial.getInteger(Mdl_Col_iss.i_iss_natureza_trib));
        }
        
        // Calls the parent directly, so the CCodTributacao check in the overridden showAndWait()
        // does not apply when opening through this method.
        super.showAndWait();
    }

    @Override
    public void showAndWait() {
        if (CCodTributacao == 0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.OBRIGATORIO.getMensagem());
        } else {
            super.showAndWait();
        }
    }

    @Override
    public void close() {
        // Asks for confirmation before closing. The save branches call super.close() instead, so a
        // successful save closes without this prompt.
        if (MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.CANCELAR) == TipoBotao.SIM) {
            super.close();
        }
    }

    @Override
    protected void iniciarBotoes() {
        // F5 triggers the same save handler as the button.
        addButton(btn_salvar, this::handleSalvar, KeyCode.F5);

        addButtonSair(btn_cancelar);
    }

    @Override
    protected void iniciarTextFields() {
        // Shows the percentage with two decimal places.
        tf_n_iss_percentual.setFormatacao(Formatacao.VALOR, 2);

        // Starting at zero keeps the fields non-null, so the zero checks in verificarCampos work
        // for a new record.
        tf_i_iss_codigo.setValor(0);
        tf_n_iss_percentual.setValor(0.0);
        tf_i_iss_codigo_tem.setValor(0);
    }

    @Override
    protected void iniciarComponentes() {
        cb_s_iss_tributavel.getItems().addAll(ItemComboboxIssqnTributavel.values());
        cb_s_iss_tributavel.getSelectionModel().selectFirst();

        cb_i_iss_natureza_trib.getItems().addAll(ItemComboboxIssqnNaturezaTrib.values());
        cb_i_iss_natureza_trib.getSelectionModel().selectFirst();

        cb_i_iss_tipo_tributacao.getItems().addAll(ItemComboboxIssqnTipoTrib.values());
        cb_i_iss_tipo_tributacao.getSelectionModel().selectFirst();

        // Binds the company code field to btn_empresa and lb_loc_descricao_emp through
        // TipoHandle.EMPRESA.
        TipoHandle.EMPRESA.set(this, tf_i_iss_codigo_tem, btn_empresa, lb_loc_descricao_emp);
    }

    private void handleSalvar() {
        if (!verificarCampos()) {
            return;
        }

        // A new Model is built from the fields on every save, so columns not put here are not
        // carried over from iss_inicial. Saves still go through CCodTributacao even on the update
        // paths.
        Model mdl_iss = new Model(Mdl_Tables.iss);
        mdl_iss.put(Mdl_Col_iss.n_iss_percentual, tf_n_iss_percentual.getValor());
        mdl_iss.put(Mdl_Col_iss.i_iss_codigo_atr, CCodTributacao);
        mdl_iss.put(Mdl_Col_iss.i_iss_codigo_tem, tf_i_iss_codigo_tem.getValor());
        mdl_iss.put(Mdl_Col_iss.i_iss_tipo_tributacao, cb_i_iss_tipo_tributacao.getSelectedValue());
        mdl_iss.put(Mdl_Col_iss.s_iss_tributavel, cb_s_iss_tributavel.getSelectedValue());
        mdl_iss.put(Mdl_Col_iss.i_iss_natureza_trib, cb_i_iss_natureza_trib.getSelectedValue());
        
        try {
            if (list_iss == null) {
                if (codigo == 0) {
                    // Filters by tributação and company, so only an existing row for this same
                    // company blocks the insert.
                    Dao_Select select = new Dao_Select(Mdl_Tables.iss);
                    select.addWhere(null, Mdl_Col_iss.i_iss_codigo_atr, Tipo_Operacao.IGUAL, CCodTributacao);
                    select.addWhere(Tipo_Condicao.AND, Mdl_Col_iss.i_iss_codigo_tem, Tipo_Operacao.IGUAL, tf_i_iss_codigo_tem.getValor());
                    // Only whether the result is empty matters, so just the two filter columns are
                    // selected.
                    if (select.select(Mdl_Col_iss.i_iss_codigo_atr, Mdl_Col_iss.i_iss_codigo_tem).isEmpty()) {
                        Dao_Insert insert_iss = new Dao_Insert(Mdl_Tables.iss);
                        // mdl_iss never holds i_iss_codigo, so the insert is told which column is
                        // the primary key.
                        insert_iss.setPrimaryKey(Mdl_Col_iss.i_iss_codigo);
                        insert_iss.insert(mdl_iss);
                        super.close();
                    } else {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Alíquota de ISS já existente para esta empresa e nesta tributação.\n" +
                            "Favor alterar ISS cadastrado ou cadastrar alíquota para outra empresa.");
                    }                
                } else {
                    Dao_Update update_iss = new Dao_Update(Mdl_Tables.iss);
                    // Filters by the key of the loaded row. The update receives both the old and
                    // new models.
                    update_iss.addWhere(null, Mdl_Col_iss.i_iss_codigo, Tipo_Operacao.IGUAL, iss_inicial.getInteger(Mdl_Col_iss.i_iss_codigo));
                    update_iss.update(iss_inicial, mdl_iss);
                    super.close();
                }
            } else {
                if(codigo == 0) {
                    //Faz a verificação
                    boolean valido = true;
                    // The loop stops at the first live row with the same company. The else keeps
                    // valido true for rows that do not match.
                    for (Model iss : list_iss) {
                        // Every row of the list belongs to this tributação; the rows loaded from the
                        // database do not carry i_iss_codigo_atr.
                        if(iss.getInteger(Mdl_Col_iss.i_iss_codigo_tem) == mdl_iss.getInteger(Mdl_Col_iss.i_iss_codigo_tem) &&
                            iss.getInteger(Mdl_Col_Alteracao.alterado) != 3) {
                            valido = false;
                            break;
                        } else
                            valido = true;
                    }
                    if(valido) {
                        Dao_Select select_tem = new Dao_Select(Mdl_Tables.tempresa);
                        select_tem.addWhere(Tipo_Condicao.AND, Mdl_Col_tempresa.ccodempresa, Tipo_Operacao.IGUAL, mdl_iss.getInteger(Mdl_Col_iss.i_iss_codigo_tem));
                        // Copies the company's cfanempresa from tempresa into the list row. If no
                        // company has that code, get(0) throws IndexOutOfBoundsException and the
                        // save shows an error instead of adding the row.
                        mdl_iss.put(Mdl_Col_tempresa.cfanempresa, select_tem.select(Mdl_Col_tempresa.cfanempresa).get(0).get(Mdl_Col_tempresa.cfanempresa));
                        // A row added to the list gets alterado 1.
                        mdl_iss.put(Mdl_Col_Alteracao.alterado, 1);
                        list_iss.add(mdl_iss);
                        super.close();
                    } else {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Alíquota de ISS já existente para esta empresa e nesta tributação.\n" +
                            "Favor alterar ISS cadastrado ou cadastrar alíquota para outra empresa.");
                    }
                } else {
                    Dao_Select select_tem = new Dao_Select(Mdl_Tables.tempresa);
                    select_tem.addWhere(Tipo_Condicao.AND, Mdl_Col_tempresa.ccodempresa, Tipo_Operacao.IGUAL, mdl_iss.getInteger(Mdl_Col_iss.i_iss_codigo_tem));
                    mdl_iss.put(Mdl_Col_tempresa.cfanempresa, select_tem.select(Mdl_Col_tempresa.cfanempresa).get(0).get(Mdl_Col_tempresa.cfanempresa));
                    // Keeps the original key in the replacement, since mdl_iss was built without
                    // i_iss_codigo.
                    mdl_iss.put(Mdl_Col_iss.i_iss_codigo, iss_inicial.getInteger(Mdl_Col_iss.i_iss_codigo));
                    // Carries the row's state into the replacement. For example, an untouched row
                    // (0) becomes 2, while a row flagged 1 keeps 1 even after edits. Other values
                    // leave alterado unset in mdl_iss.
                    switch(iss_inicial.getInteger(Mdl_Col_Alteracao.alterado)) {
                        case 0: 
                            mdl_iss.put(Mdl_Col_Alteracao.alterado, 2);
                            break;
                        case 1:
                            mdl_iss.put(Mdl_Col_Alteracao.alterado, 1);
                            break;
                        case 2:
                            mdl_iss.put(Mdl_Col_Alteracao.alterado, 2);
                            break;
                        case 3:
                            mdl_iss.put(Mdl_Col_Alteracao.alterado, 3);
                            break;
                    }
                    // Replaces the entry in place, at the same 1-based position that was used to
                    // read it in showAndWait.
                    list_iss.set(codigo-1, mdl_iss);
                    super.close();
                }
            }
        } catch (NoQueryException | IndexOutOfBoundsException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_SALVAR_RECURSO, ex);
        }
    }

    /**
     * Checks both fields on every call, so all empty fields are marked at once. When both are
     * zero, focus ends on the percentage field because it is requested last. A non-zero value
     * clears that field's earlier mark.
     */
    private boolean verificarCampos() {
        boolean retorno = true;

        if (tf_i_iss_codigo_tem.getValor() == 0) {
            Efeito.validaCampo(tf_i_iss_codigo_tem, TipoMensagem.OBRIGATORIO.getMensagem());
            tf_i_iss_codigo_tem.requestFocus();
            retorno = false;
        } else Efeito.validaCampo(tf_i_iss_codigo_tem, null);

        if(tf_n_iss_percentual.getValor() == 0) {
            Efeito.validaCampo(tf_n_iss_percentual, TipoMensagem.OBRIGATORIO.getMensagem());
            tf_n_iss_percentual.requestFocus();
            retorno = false;
        } else
            Efeito.validaCampo(tf_n_iss_percentual, null);

        return retorno;
    }
}
