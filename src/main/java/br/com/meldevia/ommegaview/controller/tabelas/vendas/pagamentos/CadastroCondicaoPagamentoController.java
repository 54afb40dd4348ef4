/*
 * Runs a modal JavaFX form that creates or edits one payment condition row in the tformapagto
 * table. showAndWaitRetorno loads the row for a positive code, fills the fields and radio buttons,
 * then blocks until the window closes and returns what the save handler produced. Two radio
 * buttons, à vista and a prazo, share one ToggleGroup; each calls verificaTipo when it becomes
 * selected, which enables the installment fields only for a prazo. getModelFinal checks the
 * description, then writes type 0 with zeroed installment columns for à vista, or type 1 with the
 * typed values for a prazo.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas.pagamentos;

import br.com.meldevia.mkcode.models.Mdl_Col_tformapagto;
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
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;

public class CadastroCondicaoPagamentoController extends Controller implements Cadastravel {
    @FXML
    private TextFieldValor<Integer> tf_ccodformapgto;

    @FXML
    private TextFieldValor<String> tf_cdesformapgto;

    @FXML
    private TextFieldValor<Integer> tf_i_tfor_num_prestacoes;

    @FXML
    private CheckBox chb_i_com_entrada;

    @FXML
    private TextFieldValor<Integer> tf_i_tfor_dias_entre_prestacoes;

    @FXML
    private CheckBox chb_i_tfo_imprime_relatorio;

    @FXML
    private TextFieldValor<Integer> tf_i_tfor_ndias_primeiro_vencto;

    @FXML
    private TextFieldValor<Double> tf_n_perc_juros_mes;

    @FXML
    private RadioButton rb_ctipformapagto_avista;

    @FXML
    private RadioButton rb_ctipformapagto_aprazo;

    @FXML
    private TextFieldValor<Double> tf_n_perc_descto_forma_pagto;

    @FXML
    private TextFieldValor<String> tf_s_obs_forma_pagto;

    @FXML
    private MaterialButton btn_salvar, btn_cancelar;

    /**
     * Built in iniciarComponentes so only one of the two payment types can be selected at a time.
     */
    private ToggleGroup tipoCondicao;

    /**
     * Null until showAndWaitRetorno runs; then the loaded row or an empty Model, passed to
     * handleSalvar on every save.
     */
    private Model model_inicial = null;
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Cadastro de Condição de Pagamento");
    }

    @Override
    protected void iniciarBotoes() {
        // The save result replaces codRetorno, which stays 0 if the form is closed without saving.
        addButton(btn_salvar, () -> codRetorno = Cadastravel.handleSalvar(this, Mdl_Col_tformapagto.ccodformapgto, model_inicial), KeyCode.F5);
        // F12 and Escape also close the form without saving.
        addButton(btn_cancelar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    public void close() {
        close(true);
    }

    @Override
    protected void iniciarComponentes() {
        tipoCondicao = new ToggleGroup();
        tipoCondicao.getToggles().add(rb_ctipformapagto_avista);
        tipoCondicao.getToggles().add(rb_ctipformapagto_aprazo);

        tf_ccodformapgto.setDisable(true);
        
        // Reacts only when a button turns on; switching type also turns the other one off, and
        // ignoring that event keeps verificaTipo to one run per switch.
        rb_ctipformapagto_avista.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue){
                verificaTipo();
            }
        });

        rb_ctipformapagto_aprazo.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue){
                verificaTipo();
            }
        });
    }

    // campos de parcelamento só ficam ativos para pagamento a prazo
    private void verificaTipo(){

        // With à vista selected the number of installments, the days between them, the days to the
        // first due date, the monthly interest and the down-payment box are all disabled; with a
        // prazo they are all enabled.
        boolean aVista = rb_ctipformapagto_avista.isSelected();

        tf_i_tfor_num_prestacoes.setDisable(aVista);
        tf_i_tfor_dias_entre_prestacoes.setDisable(aVista);
        tf_i_tfor_ndias_primeiro_vencto.setDisable(aVista);
        tf_n_perc_juros_mes.setDisable(aVista);
        chb_i_com_entrada.setDisable(aVista);
    }

    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        if (codigo > 0) {
            try {
                Dao_Select select = new Dao_Select(Mdl_Tables.tformapagto);
                select.addWhere(null, Mdl_Col_tformapagto.ccodformapgto, Tipo_Operacao.IGUAL, codigo);

                model_inicial = select.select().get(0);
                model_inicial = new Model(model_inicial);
            } catch (IndexOutOfBoundsException ex) {
                model_inicial = new Model();
            } catch (NoQueryException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                close();
                return 0;
            }
        } else {
            model_inicial = new Model();
        }

        // The code field is filled from the loaded row, not from the argument.
        tf_ccodformapgto.setValor(model_inicial.getInteger(Mdl_Col_tformapagto.ccodformapgto));
        tf_cdesformapgto.setValor(model_inicial.get(Mdl_Col_tformapagto.cdesformapgto));
        // Type 0 selects à vista and 1 selects a prazo; any other value leaves both unselected,
        // and getModelFinal then saves it as a prazo because it tests only à vista.
        rb_ctipformapagto_avista.setSelected(model_inicial.getInteger(Mdl_Col_tformapagto.ctipformapagto) == 0);
        rb_ctipformapagto_aprazo.setSelected(model_inicial.getInteger(Mdl_Col_tformapagto.ctipformapagto) == 1);
        tf_i_tfor_dias_entre_prestacoes.setValor(model_inicial.getInteger(Mdl_Col_tformapagto.i_tfor_dias_entre_prestacoes));
        tf_i_tfor_num_prestacoes.setValor(model_inicial.getInteger(Mdl_Col_tformapagto.i_tfor_num_prestacoes));
        tf_i_tfor_ndias_primeiro_vencto.setValor(model_inicial.getInteger(Mdl_Col_tformapagto.i_tfor_ndias_primeiro_vencto));
        // Both check boxes are stored as 1 for checked and anything else for unchecked.
        chb_i_com_entrada.setSelected(model_inicial.getInteger(Mdl_Col_tformapagto.i_com_entrada) == 1);
        tf_n_perc_juros_mes.setValor(model_inicial.getDouble(Mdl_Col_tformapagto.n_perc_juros_mes));
        tf_n_perc_descto_forma_pagto.setValor(model_inicial.getDouble(Mdl_Col_tformapagto.n_perc_descto_forma_pagto));
        tf_s_obs_forma_pagto.setValor(model_inicial.get(Mdl_Col_tformapagto.s_obs_forma_pagto));
        chb_i_tfo_imprime_relatorio.setSelected(model_inicial.getInteger(Mdl_Col_tformapagto.i_tfo_imprime_relatorio) == 1);

        super.showAndWait();

        return codRetorno;
    }

    @Override
    public Model getModelFinal() {

        // Only an empty string is rejected, so a description made only of spaces passes.
        if(tf_cdesformapgto.getValor().isEmpty()){
            Efeito.validaCampo(tf_cdesformapgto, TipoMensagem.OBRIGATORIO.getMensagem());
            return null;
        }else{
            Efeito.validaCampo(tf_cdesformapgto, null);
        }

        // Checks run in order and stop at the first failure; a 21-character description gets the
        // length message and null is returned.
        if(tf_cdesformapgto.getValor().length() > 20){
            Efeito.validaCampo(tf_cdesformapgto, "Máximo 20 caracteres.");
            return null;
        }else{
            Efeito.validaCampo(tf_cdesformapgto, null);
        }

        Model model_final = new Model(Mdl_Tables.tformapagto);

        // The casts route these boxed field values through put(Mdl_Col, Object).
        model_final.put((Mdl_Col) Mdl_Col_tformapagto.ccodformapgto, (Object) tf_ccodformapgto.getValor());
        model_final.put(Mdl_Col_tformapagto.cdesformapgto, tf_cdesformapgto.getValor());
        // The down-payment flag is written from the check box for both types, even while
        // verificaTipo has it disabled.
        model_final.put(Mdl_Col_tformapagto.i_com_entrada, chb_i_com_entrada.isSelected() ? 1 : 0);
        // Monthly interest is written as typed for both types; à vista does not zero it.
        model_final.put((Mdl_Col) Mdl_Col_tformapagto.n_perc_juros_mes, (Object) tf_n_perc_juros_mes.getValor());
        model_final.put((Mdl_Col) Mdl_Col_tformapagto.n_perc_descto_forma_pagto, (Object) tf_n_perc_descto_forma_pagto.getValor());
        model_final.put(Mdl_Col_tformapagto.s_obs_forma_pagto, tf_s_obs_forma_pagto.getValor());
        model_final.put(Mdl_Col_tformapagto.i_tfo_imprime_relatorio, chb_i_tfo_imprime_relatorio.isSelected() ? 1 : 0);

        // For à vista the installment columns are stored as 0 whatever the disabled fields still
        // hold.
        if(rb_ctipformapagto_avista.isSelected()){
            model_final.put(Mdl_Col_tformapagto.ctipformapagto, 0);
            model_final.put(Mdl_Col_tformapagto.i_tfor_num_prestacoes, 0);
            model_final.put(Mdl_Col_tformapagto.i_tfor_dias_entre_prestacoes, 0);
            model_final.put(Mdl_Col_tformapagto.i_tfor_ndias_primeiro_vencto, 0);
        }else{
            // For a prazo the installment values are stored as typed, with no range check here.
            model_final.put(Mdl_Col_tformapagto.ctipformapagto, 1);
            model_final.put((Mdl_Col) Mdl_Col_tformapagto.i_tfor_num_prestacoes, (Object) tf_i_tfor_num_prestacoes.getValor());
            model_final.put((Mdl_Col) Mdl_Col_tformapagto.i_tfor_dias_entre_prestacoes, (Object) tf_i_tfor_dias_entre_prestacoes.getValor());
            model_final.put((Mdl_Col) Mdl_Col_tformapagto.i_tfor_ndias_primeiro_vencto, (Object) tf_i_tfor_ndias_primeiro_vencto.getValor());
        }

        return model_final;
    }
}
