/*
 * Edits one adjustable MVA record for a given NCM and a pair of origin and destination states in a
 * modal window. showAndWaitRetorno either loads an existing record by its code or prepares a new
 * one, then copies that model into the controls and opens the window. The save button passes this
 * controller, the code column and mva_inicial to Cadastravel.handleSalvar. Its result is stored in
 * retorno and handed back to the caller once showAndWait returns.
 */
package br.com.meldevia.ommegaview.controller.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_mvaestado;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxUF;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

public class MVAAjustavelController extends Controller implements Cadastravel 
{
    
    @FXML
    private TextFieldValor<String> tf_s_mva_ncm;
    @FXML
    private TextFieldValor<Double> tf_n_mva_valor;
    @FXML 
    private ComboBoxValor<String, String> cb_s_mva_uf_origem;
    @FXML
    private ComboBoxValor<String, String> cb_s_mva_uf_destino;
    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private MaterialButton btn_cancelar;
    
    /**
     * Record as it stood when the window opened; it is passed to the save handler, while
     * getModelFinal builds the edited state from the controls.
     */
    private Model mva_inicial;
    /**
     * Stays 0 unless the save button runs, so a cancel reports 0 to the caller, as do both early
     * returns.
     */
    private int retorno = 0;

    
    @Override
    public void init() 
    {
        setTitulo("Cadastro MVA Ajustável");
    }

    
    @Override 
    public int showAndWaitRetorno(int codigo, Object... parametros)
    {
        // parametros must hold at least one element, the NCM; an empty NCM shows a message and
        // returns 0 without opening the window.
        if(String.valueOf(parametros[0]).isEmpty())
        {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("O NCM precisa ser cadastrado antes de incluir um MVA.", new TipoBotao[0]);    
            return 0; 
        }
        else if(codigo > 0)
        {
            try 
            {
                // A positive codigo means editing: only the five columns the form uses are read
                // for that code, and on failure the error is shown and 0 is returned without
                // opening the window.
                mva_inicial = SelectFactory.createSelect(Mdl_Col_mvaestado.i_mva_codigo, codigo, new Mdl_Col[]{
                    Mdl_Col_mvaestado.i_mva_codigo, Mdl_Col_mvaestado.s_mva_ncm, Mdl_Col_mvaestado.s_mva_uf_origem,
                    Mdl_Col_mvaestado.s_mva_uf_destino, Mdl_Col_mvaestado.n_mva_valor
                          
                });
            }
            catch(Exception ex) 
            {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return 0;
            }
        }
        else
        {
            // A zero or negative codigo starts a new record with the caller's NCM, a blank origin
            // that matches the empty entry added to the origin combo, and SC as the default
            // destination; no code or MVA value is set.
            mva_inicial = new Model(Mdl_Tables.mvaestado);
            mva_inicial.put(Mdl_Col_mvaestado.s_mva_ncm, parametros[0]);
            mva_inicial.put(Mdl_Col_mvaestado.s_mva_uf_origem, "");
            mva_inicial.put(Mdl_Col_mvaestado.s_mva_uf_destino, "SC");
        }
        
        tf_s_mva_ncm.setValor(mva_inicial.get(Mdl_Col_mvaestado.s_mva_ncm));
        cb_s_mva_uf_origem.selectValue(mva_inicial.get(Mdl_Col_mvaestado.s_mva_uf_origem));
        cb_s_mva_uf_destino.selectValue(mva_inicial.get(Mdl_Col_mvaestado.s_mva_uf_destino));
        tf_n_mva_valor.setValor(mva_inicial.getDouble(Mdl_Col_mvaestado.n_mva_valor));      
        
        // retorno is read only after showAndWait returns, so it holds whatever the save button
        // stored.
        super.showAndWait();
        return retorno;
    }

    
    @Override
    public Model getModelFinal() 
    {
        // Builds a new mvaestado model from the controls, without the code column. Each combo
        // contributes the value of its selected item, so both need a selection here. The MVA value
        // is stored as the field's text, not as a parsed number.
        Model mva_final = new Model(Mdl_Tables.mvaestado);
        mva_final.put(Mdl_Col_mvaestado.s_mva_ncm, tf_s_mva_ncm.getText());
        mva_final.put(Mdl_Col_mvaestado.s_mva_uf_origem, cb_s_mva_uf_origem.getValue().getValue());
        mva_final.put(Mdl_Col_mvaestado.s_mva_uf_destino, cb_s_mva_uf_destino.getValue().getValue());
        mva_final.put(Mdl_Col_mvaestado.n_mva_valor, tf_n_mva_valor.getText());
        
        return mva_final;
    }

    
    @Override
    protected void iniciarBotoes() 
    {
        // F5 saves and the handler's result is kept in retorno for showAndWaitRetorno; F12 and
        // Escape cancel.
        addButton(btn_salvar, () -> retorno = Cadastravel.handleSalvar(this, Mdl_Col_mvaestado.i_mva_codigo, mva_inicial), 
                    new KeyCode[]{KeyCode.F5});
        addButton(btn_cancelar, () -> Cadastravel.handleCancelar(this), new KeyCode[]{KeyCode.F12, KeyCode.ESCAPE});
    }

    
    @Override
    protected void iniciarComponentes() 
    {
        // Only the origin combo gets a blank first entry, so origin can be left unset while
        // destination must be a state.
        cb_s_mva_uf_origem.add("", "");
        cb_s_mva_uf_origem.getItems().addAll(ItemComboboxUF.values());
        cb_s_mva_uf_destino.getItems().addAll(ItemComboboxUF.values());
    }

    
    @Override
    protected void iniciarTextFields() 
    {
        tf_n_mva_valor.setFormatacao(Formatacao.VALOR);
    }
}
