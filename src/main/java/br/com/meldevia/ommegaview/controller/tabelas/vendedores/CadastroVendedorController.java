/*
 * Runs a modal form that creates or edits one row of the tvendedores table and reports the outcome
 * to its caller. showAndWaitRetorno must open it: it loads modelInicial from the database by code,
 * or builds a fresh one for a new record, copies it into the fields and blocks until the window
 * closes. While it is open, the save button (F5) hands the key column and modelInicial to
 * Cadastravel.handleSalvar and keeps its result in codRetorno, which showAndWaitRetorno then
 * returns. getModelFinal validates the fields through verificarCampos and assembles the row to
 * save, so it relies on modelInicial having been set first.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendedores;

import br.com.meldevia.mkcode.models.Mdl_Col_tvendedores;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

public class CadastroVendedorController extends Controller implements Cadastravel {

    @FXML
    private TextFieldValor<Integer> tf_codigo;
    @FXML
    private TextFieldValor<String> tf_nome;
    @FXML
    private TextFieldValor<Integer> tf_empresa;
    @FXML
    private MaterialButton btn_empresa;
    @FXML
    private LabelValor<String> lb_empresa;
    @FXML
    private ComboBoxValor<String, Integer> cb_situacao;
    @FXML
    private TextFieldValor<Double> tf_comissaoGeralVendas;
    @FXML
    private TextFieldValor<Double> tf_comissaoVendaVista;
    @FXML
    private TextFieldValor<Double> tf_comissaoVendaPrazo;
    @FXML
    private TextFieldValor<Double> tf_valorMetaDiaria;
    @FXML
    private TextFieldValor<Double> tf_valorMetaSemanal;
    @FXML
    private TextFieldValor<Double> tf_valorMetaQuinzenal;
    @FXML
    private TextFieldValor<Double> tf_valorMetaMensal;
    @FXML
    private TextFieldValor<Double> tf_comissaoCumprimentoMetas;
    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private MaterialButton btn_cancelar;

    /**
     * Row as it stood when the form opened. showAndWaitRetorno sets it, and getModelFinal and the
     * save handler read it, so it stays null until showAndWaitRetorno has run.
     */
    private Model modelInicial;
    /**
     * Starts at 0 and changes only when the save handler stores its result. Closing the window
     * without saving leaves 0 as the value returned to the caller.
     */
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Cadastro de Vendedor");
        // Binds the company code field, its lookup button and the description label through the
        // EMPRESA handle.
        TipoHandle.EMPRESA.set(this, tf_empresa, btn_empresa, lb_empresa);
    }

    @Override
    protected void iniciarBotoes() {
        // The lambda overwrites codRetorno with whatever handleSalvar returns, so only the most
        // recent save attempt decides the value reported when the window closes.
        addButton(btn_salvar, () -> codRetorno = Cadastravel.handleSalvar(this, Mdl_Col_tvendedores.ccodvendedor, modelInicial), KeyCode.F5);
        addButtonSair(btn_cancelar);
    }

    @Override
    protected void iniciarTextFields() {
        // The code is never typed in; showAndWaitRetorno fills it from its argument.
        tf_codigo.setDisable(true);
        // Commission fields use VALOR formatting and goal fields use REAIS. All eight start at
        // 0.00, and showAndWaitRetorno later overwrites them with the loaded or default values.
        tf_comissaoGeralVendas.setFormatacao(Formatacao.VALOR);
        tf_valorMetaDiaria.setFormatacao(Formatacao.REAIS);
        tf_comissaoVendaVista.setFormatacao(Formatacao.VALOR);
        tf_valorMetaSemanal.setFormatacao(Formatacao.REAIS);
        tf_comissaoVendaPrazo.setFormatacao(Formatacao.VALOR);
        tf_valorMetaQuinzenal.setFormatacao(Formatacao.REAIS);
        tf_comissaoCumprimentoMetas.setFormatacao(Formatacao.VALOR);
        tf_valorMetaMensal.setFormatacao(Formatacao.REAIS);
        tf_comissaoGeralVendas.setValor(0.00);
        tf_valorMetaDiaria.setValor(0.00);
        tf_comissaoVendaVista.setValor(0.00);
        tf_valorMetaSemanal.setValor(0.00);
        tf_comissaoVendaPrazo.setValor(0.00);
        tf_valorMetaQuinzenal.setValor(0.00);
        tf_comissaoCumprimentoMetas.setValor(0.00);
        tf_valorMetaMensal.setValor(0.00);
    }

    @Override
    protected void iniciarComponentes() {
        // The combo shows a label and stores an integer: Ativo maps to 1, Inativo to 0. Selecting
        // the first entry makes Ativo the default, which matches the 1 that showAndWaitRetorno
        // puts into a new modelInicial.
        cb_situacao.add("Ativo", 1);
        cb_situacao.add("Inativo", 0);
        cb_situacao.getSelectionModel().selectFirst();
    }

    @Override
    public void close() {
        super.close(true);
    }

    @Override
    public Model getModelFinal() {
        // When validation fails, the method returns null and leaves the error markers that
        // verificarCampos placed on the fields.
        if (!verificarCampos()) {
            return null;
        }

        // Holds only the columns the form edits. The key ccodvendedor is not put here, so the
        // model carries no code of its own.
        Model modelFinal = new Model(Mdl_Tables.tvendedores);
        modelFinal.put(Mdl_Col_tvendedores.cnomvendedor, tf_nome.getValor());
        modelFinal.put(Mdl_Col_tvendedores.cnomvendedor, tf_nome.getValor());
        modelFinal.put(Mdl_Col_tvendedores.cempvendedor, tf_empresa.getValor());
        // Stores the integer behind the chosen combo entry, 1 or 0, rather than its label.
        modelFinal.put(Mdl_Col_tvendedores.i_tve_situacao_vendedor, cb_situacao.getSelectedValue());
        modelFinal.put(Mdl_Col_tvendedores.comi_geral, tf_comissaoGeralVendas.getValor());
        modelFinal.put(Mdl_Col_tvendedores.i_tve_comi_avista, tf_comissaoVendaVista.getValor());
        modelFinal.put(Mdl_Col_tvendedores.i_tve_comi_aprazo, tf_comissaoVendaPrazo.getValor());
        modelFinal.put(Mdl_Col_tvendedores.i_tve_meta_diaria, tf_valorMetaDiaria.getValor());
        modelFinal.put(Mdl_Col_tvendedores.i_tve_meta_semanal, tf_valorMetaSemanal.getValor());
        modelFinal.put(Mdl_Col_tvendedores.i_tve_meta_quinzenal, tf_valorMetaQuinzenal.getValor());
        modelFinal.put(Mdl_Col_tvendedores.i_tve_meta_mensal, tf_valorMetaMensal.getValor());
        modelFinal.put(Mdl_Col_tvendedores.i_tve_perc_metas, tf_comissaoCumprimentoMetas.getValor());
        
        // modelFinal never receives ccodvendedor from this method, so this test reads the key from
        // modelInicial, which yields 0 for a new record. The blank defaults below depend on that.
        if (modelInicial.getInteger(Mdl_Col_tvendedores.ccodvendedor) == 0) {
            // For a new record, every column the form does not show gets a 0 or empty-string
            // value. For an edit these columns are left out, so the model carries only the edited
            // columns.
            modelFinal.put(Mdl_Col_tvendedores.ctipvendedor, 0);
            modelFinal.put(Mdl_Col_tvendedores.cendvendedor, "");
            modelFinal.put(Mdl_Col_tvendedores.ccidvendedor, "");
            modelFinal.put(Mdl_Col_tvendedores.cbaivendedor, "");
            modelFinal.put(Mdl_Col_tvendedores.cufvendedor, "");
            modelFinal.put(Mdl_Col_tvendedores.ccepvendedor, "");
            modelFinal.put(Mdl_Col_tvendedores.cfonvendedor, "");
            modelFinal.put(Mdl_Col_tvendedores.ccelvendedor, "");
            modelFinal.put(Mdl_Col_tvendedores.ccpfvendedor, "");
            modelFinal.put(Mdl_Col_tvendedores.s_tve_email, "");
            modelFinal.put(Mdl_Col_tvendedores.i_tve_rg_vendedor, "");
            modelFinal.put(Mdl_Col_tvendedores.d_tve_data_nascimento, "");
            modelFinal.put(Mdl_Col_tvendedores.d_tve_data_admissao, "");
            modelFinal.put(Mdl_Col_tvendedores.d_tve_data_demissao, "");
            modelFinal.put(Mdl_Col_tvendedores.s_tve_obs_vendedor, "");
        }
        return modelFinal;
    }

    private boolean verificarCampos() {
        // Every check runs even after one fails, so all invalid fields are marked at once.
        // requestFocus is called for each failure, and the last call wins: with an empty name and
        // a monthly goal of 150000.00, both fields are marked and focus ends on
        // tf_valorMetaMensal.
        boolean retorno = true;
        if (tf_nome.getValor().isEmpty()) {
            Efeito.validaCampo(tf_nome, TipoMensagem.OBRIGATORIO.getMensagem());
            tf_nome.requestFocus();
            retorno = false;
        } else {
            // Passing null clears a marker left by an earlier failed save, once the field becomes
            // valid.
            Efeito.validaCampo(tf_nome, null);
        }
        
        // The limit excludes 100000.00 itself: 99999.99 passes, while 100000.00 and anything above
        // it fail. The same message and test apply to all four goal fields.
        String mensagemValor = "O valor deve ser menor do que R$ 100.000,00";
        
        if (tf_valorMetaDiaria.getValor().doubleValue() >= 100000.00) {
            Efeito.validaCampo(tf_valorMetaDiaria, mensagemValor);
            tf_valorMetaDiaria.requestFocus();
            retorno = false;
        } else {
            Efeito.validaCampo(tf_valorMetaDiaria, null);
        }
        if (tf_valorMetaSemanal.getValor().doubleValue() >= 100000.00) {
            Efeito.validaCampo(tf_valorMetaSemanal, mensagemValor);
            tf_valorMetaSemanal.requestFocus();
            retorno = false;
        } else {
            Efeito.validaCampo(tf_valorMetaSemanal, null);
        }
        if (tf_valorMetaQuinzenal.getValor().doubleValue() >= 100000.00) {
            Efeito.validaCampo(tf_valorMetaQuinzenal, mensagemValor);
            tf_valorMetaQuinzenal.requestFocus();
            retorno = false;
        } else {
            Efeito.validaCampo(tf_valorMetaQuinzenal, null);
        }
        if (tf_valorMetaMensal.getValor().doubleValue() >= 100000.00) {
            Efeito.validaCampo(tf_valorMetaMensal, mensagemValor);
            tf_valorMetaMensal.requestFocus();
            retorno = false;
        } else {
            Efeito.validaCampo(tf_valorMetaMensal, null);
        }
        return retorno;
    }

    /**
     * Always throws, so the form can only be opened through showAndWaitRetorno, which loads
     * modelInicial first.
     */
    @Deprecated
    @Override
    public void show() {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.show()");
    }

    @Deprecated
    public void showAndWait(int codigo) {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.showAndWait()");
    }

    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        // A positive code means an edit and loads that row. Zero or a negative code starts a new
        // record.
        if (codigo > 0) {
            Dao_Select ds = new Dao_Select(Mdl_Tables.tvendedores);
            ds.addWhere(null, Mdl_Col_tvendedores.ccodvendedor, Tipo_Operacao.IGUAL, codigo);
            try {
                // Takes the first row the select returns. On a NoQueryException the error is shown
                // and the form is not opened.
                modelInicial = ds.select(
                        Mdl_Col_tvendedores.ccodvendedor,
                        Mdl_Col_tvendedores.cnomvendedor,
                        Mdl_Col_tvendedores.cempvendedor,
                        Mdl_Col_tvendedores.i_tve_situacao_vendedor,
                        Mdl_Col_tvendedores.comi_geral,
                        Mdl_Col_tvendedores.i_tve_comi_avista,
                        Mdl_Col_tvendedores.i_tve_comi_aprazo,
                        Mdl_Col_tvendedores.i_tve_meta_diaria,
                        Mdl_Col_tvendedores.i_tve_meta_semanal,
                        Mdl_Col_tvendedores.i_tve_meta_quinzenal,
                        Mdl_Col_tvendedores.i_tve_meta_mensal,
                        Mdl_Col_tvendedores.i_tve_perc_metas
                ).get(0);
            } catch (NoQueryException | IndexOutOfBoundsException ex) {
                // A query that finds no row makes get(0) throw IndexOutOfBoundsException, and that
                // case is handled the same way: the error message is shown, 0 is returned and the
                // form never opens.
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
                return 0;
            }
        } else {
            modelInicial = new Model();
            // Only the status is preset, to active (1). Every other field is filled from keys this
            // model does not contain.
            modelInicial.put(Mdl_Col_tvendedores.i_tve_situacao_vendedor, 1);
        }
        
        // The code field shows the argument as passed, so a new record shows 0 or whatever
        // non-positive value the caller gave.
        tf_codigo.setValor(codigo);
        tf_nome.setValor(modelInicial.get(Mdl_Col_tvendedores.cnomvendedor));
        tf_empresa.setValor(modelInicial.getInteger(Mdl_Col_tvendedores.cempvendedor));
        cb_situacao.selectValue(modelInicial.getInteger(Mdl_Col_tvendedores.i_tve_situacao_vendedor));
        tf_comissaoGeralVendas.setValor(modelInicial.getDouble(Mdl_Col_tvendedores.comi_geral));
        tf_comissaoVendaVista.setValor(modelInicial.getDouble(Mdl_Col_tvendedores.i_tve_comi_avista));
        tf_comissaoVendaPrazo.setValor(modelInicial.getDouble(Mdl_Col_tvendedores.i_tve_comi_aprazo));
        tf_valorMetaDiaria.setValor(modelInicial.getDouble(Mdl_Col_tvendedores.i_tve_meta_diaria));
        tf_valorMetaSemanal.setValor(modelInicial.getDouble(Mdl_Col_tvendedores.i_tve_meta_semanal));
        tf_valorMetaQuinzenal.setValor(modelInicial.getDouble(Mdl_Col_tvendedores.i_tve_meta_quinzenal));
        tf_valorMetaMensal.setValor(modelInicial.getDouble(Mdl_Col_tvendedores.i_tve_meta_mensal));
        tf_comissaoCumprimentoMetas.setValor(modelInicial.getDouble(Mdl_Col_tvendedores.i_tve_perc_metas));
        
        tf_empresa.getChamaBanco();
        // Blocks until the window closes. Any save that happens meanwhile updates codRetorno
        // before the next line reads it.
        super.showAndWait();
        return codRetorno;
    }
}
