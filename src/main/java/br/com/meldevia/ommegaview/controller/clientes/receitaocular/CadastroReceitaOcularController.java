/*
 * Drives a JavaFX form for creating or editing one eye-prescription record in the receita_ocular
 * table: distance (longe) and near (perto) values for the od and oe fields, plus doctor,
 * description, date and free-text fields. A caller opens it through showAndWaitRetorno, which
 * stores an optional client id, loads the record named by the code when that code is positive, and
 * blocks in showAndWait until the dialog closes. While the dialog is open, focus-loss listeners
 * derive the near values from the distance values, and verificaPositivo adds an explicit plus sign
 * to positive spherical and cylindrical values. Saving calls Cadastravel.handleSalvar with this
 * controller, the key column and modelInicial. getModelFinal builds the model to save from the
 * current field texts, and the save result becomes codRetorno, the value the caller receives.
 */
package br.com.meldevia.ommegaview.controller.clientes.receitaocular;

import br.com.meldevia.mkcode.models.Mdl_Col_receita_ocular;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.CustomTextfieldDecimal2Negativo;
import br.com.meldevia.trollcomponent.CustomTextfieldInteiroNegativo;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import javafx.fxml.FXML;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;

public class CadastroReceitaOcularController extends Controller implements Cadastravel {

    @FXML
    private CustomTextfieldDecimal2Negativo tf_longe_od_esf;
    @FXML
    private CustomTextfieldDecimal2Negativo tf_longe_od_cil;
    @FXML
    private CustomTextfieldInteiroNegativo tf_longe_od_eixo;
    @FXML
    private CustomTextfieldDecimal2Negativo tf_longe_od_dnp;
    @FXML
    private CustomTextfieldDecimal2Negativo tf_longe_od_alt;
    @FXML
    private CustomTextfieldDecimal2Negativo tf_longe_oe_esf;
    @FXML
    private CustomTextfieldDecimal2Negativo tf_longe_oe_cil;
    @FXML
    private CustomTextfieldInteiroNegativo tf_longe_oe_eixo;
    @FXML
    private CustomTextfieldDecimal2Negativo tf_longe_oe_dnp;
    @FXML
    private CustomTextfieldDecimal2Negativo tf_longe_oe_alt;
    @FXML
    private CustomTextfieldDecimal2Negativo tf_perto_od_esf;
    @FXML
    private CustomTextfieldDecimal2Negativo tf_perto_od_cil;
    @FXML
    private CustomTextfieldInteiroNegativo tf_perto_od_eixo;
    @FXML
    private CustomTextfieldDecimal2Negativo tf_perto_od_dnp;
    @FXML
    private CustomTextfieldDecimal2Negativo tf_perto_od_alt;
    @FXML
    private CustomTextfieldDecimal2Negativo tf_perto_od_ad;
    @FXML
    private CustomTextfieldDecimal2Negativo tf_perto_oe_esf;
    @FXML
    private CustomTextfieldDecimal2Negativo tf_perto_oe_cil;
    @FXML
    private CustomTextfieldInteiroNegativo tf_perto_oe_eixo;
    @FXML
    private CustomTextfieldDecimal2Negativo tf_perto_oe_dnp;
    @FXML
    private CustomTextfieldDecimal2Negativo tf_perto_oe_alt;
    @FXML
    private CustomTextfieldDecimal2Negativo tf_perto_oe_ad;
    @FXML
    private TextFieldValor<String> tf_armLonge;
    @FXML
    private TextFieldValor<String> tf_lenteLonge;
    @FXML
    private TextFieldValor<String> tf_armPerto;
    @FXML
    private TextFieldValor<String> tf_lentePerto;
    @FXML
    private CustomDatePicker dp_dataCadastro;
    @FXML
    private TextFieldValor<String> tf_medicoReceitou;
    @FXML
    private TextArea ta_descricaoReceita;
    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private MaterialButton btn_cancelar;

    /**
     * Record as loaded for editing, or an empty Model when creating. It is passed to
     * Cadastravel.handleSalvar together with the ide_receita key column. If the load fails it
     * stays null, but the dialog is then never shown.
     */
    private Model modelInicial;
    /**
     * Result of the last save, assigned by the save action. It stays 0 if nothing was saved, and
     * it is what showAndWaitRetorno returns, including after a failed load.
     */
    private int codRetorno = 0;
    /**
     * Client id taken from the first parameter of showAndWaitRetorno. 0 means none was given, and
     * getModelFinal then leaves cli_receita out of the model.
     */
    private int cliente = 0;

    @Override
    public void init() {
        setTitulo("Cadastro de Receita Ocular");
    }

    @Override
    protected void iniciarBotoes() {
        // The lambda stores handleSalvar's return value in codRetorno, so the result is still
        // available when showAndWait returns in showAndWaitRetorno.
        addButton(btn_salvar, () -> codRetorno = Cadastravel.handleSalvar(this, Mdl_Col_receita_ocular.ide_receita, modelInicial),KeyCode.F5);
        // Cancel closes without touching codRetorno, so the caller gets 0 unless a save happened
        // earlier in the same dialog.
        addButton(btn_cancelar, this::close, KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarTextFields() {
        // The free-text fields start empty, and verificarCampos treats empty text as not filled
        // in.
        tf_armLonge.setValor("");
        tf_lenteLonge.setValor("");
        tf_armPerto.setValor("");
        tf_lentePerto.setValor("");
        tf_medicoReceitou.setValor("");
        // esférico de perto = esférico de longe + adição
        tf_longe_od_esf.focusedProperty().addListener((observable, oldValue, newValue) -> {
            // Runs only when the field loses focus, not on each keystroke, so the near value
            // updates once per edit. Both operands must hold numeric text, or Double.parseDouble
            // throws NumberFormatException inside the listener. Example: longe -1.50 and adição
            // 2.00 give 0.5. That sum is formatted to two decimals, and verificaPositivo then
            // gives it a plus sign.
            if (!newValue) {
                Double soma = Double.parseDouble(tf_longe_od_esf.getText()) + Double.parseDouble(tf_perto_od_ad.getText());
                // Any comma the formatter produces becomes a dot, so later Double.parseDouble
                // calls and the "0.00" checks in verificarCampos can read the text.
                tf_perto_od_esf.setText(Formatacao.formataReais(2, Double.toString(soma)).replace(",", "."));
                verificaPositivo();
            }
        });

         // Same derivation for the oe fields.
         tf_longe_oe_esf.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                Double soma = Double.parseDouble(tf_longe_oe_esf.getText()) + Double.parseDouble(tf_perto_oe_ad.getText());
                tf_perto_oe_esf.setText(Formatacao.formataReais(2, Double.toString(soma)).replace(",", "."));
                verificaPositivo();
                
            }
        });


        // Editing the adição recomputes the same near spherical value, so the result matches
        // whichever of the two inputs was changed last.
        tf_perto_od_ad.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                Double soma = Double.parseDouble(tf_longe_od_esf.getText()) + Double.parseDouble(tf_perto_od_ad.getText());
                tf_perto_od_esf.setText(Formatacao.formataReais(2, Double.toString(soma)).replace(",", "."));
                verificaPositivo();
            }
        });

        tf_perto_oe_ad.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                Double soma = Double.parseDouble(tf_longe_oe_esf.getText()) + Double.parseDouble(tf_perto_oe_ad.getText());
                tf_perto_oe_esf.setText(Formatacao.formataReais(2, Double.toString(soma)).replace(",", "."));
                verificaPositivo();
            }
        });


        // The cylinder is copied unchanged from longe to perto. A hand edit of the perto field
        // lasts until the longe field loses focus again and overwrites it.
        tf_longe_od_cil.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                tf_perto_od_cil.setText(tf_longe_od_cil.getText());
                verificaPositivo();
            }
        });
        
        tf_longe_oe_cil.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                tf_perto_oe_cil.setText(tf_longe_oe_cil.getText());
                verificaPositivo();
            }
        });
        
        // The axis is copied as well, but no sign check follows, because verificaPositivo never
        // looks at the eixo fields.
        tf_longe_od_eixo.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                tf_perto_od_eixo.setText(tf_longe_od_eixo.getText());
            }
        });

        tf_longe_oe_eixo.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                tf_perto_oe_eixo.setText(tf_longe_oe_eixo.getText());
            }
        });


               
        // Hand edits of the derived near fields only get the plus-sign pass; nothing is copied
        // back to the longe fields.
        tf_perto_od_esf.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                verificaPositivo();
                
            }
        });
        
        tf_perto_oe_esf.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {              
                verificaPositivo();
                
            }
        });

        tf_perto_od_cil.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {              
                verificaPositivo();
                
            }
        });

        tf_perto_oe_cil.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {              
                verificaPositivo();
            }
        });
        
    }

    @Override
    public void iniciarComponentes() {
        dp_dataCadastro.setValue(DataWrapper.get().dataAtual);
    }

    /**
     * Prefixes a "+" to each of the eight spherical and cylindrical fields whose value is above
     * zero and not already signed. Zero and negative values are left as typed, so a 0.00 default
     * still matches verificarCampos. Double.parseDouble accepts a leading "+", so repeated runs
     * parse the same values. Each field checked must hold numeric text when this runs.
     */
    public void verificaPositivo(){
       OmmegaLog.debug(tf_longe_od_esf.getText());
        if (Double.parseDouble(tf_longe_od_esf.getText()) > 0) {
            // The contains check stops a second plus sign: +1.25 stays +1.25, while 1.25 becomes
            // +1.25.
            if(!tf_longe_od_esf.getText().contains("+")){
                tf_longe_od_esf.setText("+" + tf_longe_od_esf.getText());    

            }
        }
        if (Double.parseDouble(tf_longe_oe_esf.getText()) > 0) {
            if(!tf_longe_oe_esf.getText().contains("+")){
                tf_longe_oe_esf.setText("+" + tf_longe_oe_esf.getText());    

            }
        }
        
        if (Double.parseDouble(tf_longe_od_cil.getText()) > 0) {
            if(!tf_longe_od_cil.getText().contains("+")){
                tf_longe_od_cil.setText("+" + tf_longe_od_cil.getText());    

            }
        }
        if (Double.parseDouble(tf_longe_oe_cil.getText()) > 0) {
            if(!tf_longe_oe_cil.getText().contains("+")){
                tf_longe_oe_cil.setText("+" + tf_longe_oe_cil.getText());    

            }
        }
        
                
        
        // The near fields are checked too because the derivation listeners fill them from
        // Double.toString, which never writes a "+" for a positive sum.
        if (Double.parseDouble(tf_perto_od_esf.getText()) > 0) {
            if(!tf_perto_od_esf.getText().contains("+")){
                tf_perto_od_esf.setText("+" + tf_perto_od_esf.getText());    

            }
        }
        
        if (Double.parseDouble(tf_perto_oe_esf.getText()) > 0) {
            if(!tf_perto_oe_esf.getText().contains("+")){
                tf_perto_oe_esf.setText("+" + tf_perto_oe_esf.getText());    

            }
        }
        
        if (Double.parseDouble(tf_perto_od_cil.getText()) > 0) {
            if(!tf_perto_od_cil.getText().contains("+")){
                tf_perto_od_cil.setText("+" + tf_perto_od_cil.getText());    

            }
        }
        if (Double.parseDouble(tf_perto_oe_cil.getText()) > 0) {
            if(!tf_perto_oe_cil.getText().contains("+")){
                tf_perto_oe_cil.setText("+" + tf_perto_oe_cil.getText());    

            }
        }
    }
    
    @Override
    public void close() {
        super.close(true);
    }

    /**
     * Reports whether the user entered anything, returning true as soon as one field differs from
     * its starting state. Text fields, and the dnp and alt fields, count as filled when non-empty.
     * The esf, cil and ad fields count when not exactly "0.00", and the eixo fields when not
     * exactly "0". These are plain string comparisons, so "0" or "+0.00" in a decimal field counts
     * as filled. The date picker is not consulted.
     */
    public boolean verificarCampos() {
        return !tf_medicoReceitou.getText().isEmpty() || !ta_descricaoReceita.getText().isEmpty() || !tf_lenteLonge.getText().isEmpty()
                || !tf_lentePerto.getText().isEmpty() || !tf_armLonge.getText().isEmpty()
                || !tf_armPerto.getText().isEmpty() || !tf_longe_od_esf.getText().equals("0.00") || !tf_longe_od_cil.getText().equals("0.00")
                || !tf_longe_od_eixo.getText().equals("0") || !tf_longe_od_dnp.getText().isEmpty() || !tf_longe_od_alt.getText().isEmpty()
                || !tf_longe_oe_esf.getText().equals("0.00") || !tf_longe_oe_cil.getText().equals("0.00") || !tf_longe_oe_eixo.getText().equals("0")
                || !tf_longe_oe_dnp.getText().isEmpty() || !tf_longe_oe_alt.getText().isEmpty() || !tf_perto_od_esf.getText().equals("0.00")
                || !tf_perto_od_cil.getText().equals("0.00") || !tf_perto_od_eixo.getText().equals("0") || !tf_perto_od_dnp.getText().isEmpty()
                || !tf_perto_od_alt.getText().isEmpty() || !tf_perto_od_ad.getText().equals("0.00") || !tf_perto_oe_esf.getText().equals("0.00")
                || !tf_perto_oe_cil.getText().equals("0.00") || !tf_perto_oe_eixo.getText().equals("0") || !tf_perto_oe_dnp.getText().isEmpty()
                || !tf_perto_oe_alt.getText().isEmpty() || !tf_perto_oe_ad.getText().equals("0.00");
    }

    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        // parametros[0] may be any object whose String.valueOf form is an integer, such as Integer
        // 42 or "42". Any other text makes Integer.parseInt throw NumberFormatException.
        if (parametros != null && parametros.length > 0) {
            cliente = Integer.parseInt(String.valueOf(parametros[0]));
        }
        // A positive code means editing: the row whose ide_receita equals the code is loaded and
        // copied into the form. Zero or a negative code means a new record.
        if (codigo > 0) {
         
            Dao_Select ds = new Dao_Select(Mdl_Tables.receita_ocular);
            ds.addWhere(null, Mdl_Col_receita_ocular.ide_receita, Tipo_Operacao.IGUAL, codigo);
            
            try {
                // get(0) takes the first matching row. An empty result raises
                // IndexOutOfBoundsException, which gets the same error message as a query failure.
                modelInicial = ds.select().get(0);
            } catch (NoQueryException | IndexOutOfBoundsException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
                // Returns before showAndWait, so the form is never shown, and the caller gets
                // codRetorno, which is 0 on a fresh controller.
                return codRetorno;
            }
            tf_medicoReceitou.setText(modelInicial.get(Mdl_Col_receita_ocular.medico_receita));
            ta_descricaoReceita.setText(modelInicial.get(Mdl_Col_receita_ocular.descricao_receita));
            dp_dataCadastro.setValue(modelInicial.getLocalDate(Mdl_Col_receita_ocular.data_cada_receita));
            tf_lenteLonge.setText(modelInicial.get(Mdl_Col_receita_ocular.s_rec1_lente_longe));
            tf_lentePerto.setText(modelInicial.get(Mdl_Col_receita_ocular.s_rec1_lente_perto));
            tf_armLonge.setText(modelInicial.get(Mdl_Col_receita_ocular.arm_longe_receita));
            tf_armPerto.setText(modelInicial.get(Mdl_Col_receita_ocular.arm_perto_receita));
            tf_longe_od_esf.setText(modelInicial.get(Mdl_Col_receita_ocular.n_rec1_odl_esferico));
            tf_longe_od_cil.setText(modelInicial.get(Mdl_Col_receita_ocular.n_rec1_odl_cilindrico));
            // Axis columns are read as integers and turned back into text for the integer eixo
            // fields.
            tf_longe_od_eixo.setText(Integer.toString(modelInicial.getInteger(Mdl_Col_receita_ocular.n_rec1_odl_eixo)));
            tf_longe_od_dnp.setText(modelInicial.get(Mdl_Col_receita_ocular.n_rec1_odl_dnp));
            tf_longe_od_alt.setText(modelInicial.get(Mdl_Col_receita_ocular.n_rec1_odl_alt));
            tf_longe_oe_esf.setText(modelInicial.get(Mdl_Col_receita_ocular.n_rec1_oel_esferico));
            tf_longe_oe_cil.setText(modelInicial.get(Mdl_Col_receita_ocular.n_rec1_oel_cilindrico));
            tf_longe_oe_eixo.setText(Integer.toString(modelInicial.getInteger(Mdl_Col_receita_ocular.n_rec1_oel_eixo)));
            tf_longe_oe_dnp.setText(modelInicial.get(Mdl_Col_receita_ocular.n_rec1_oel_dnp));
            tf_longe_oe_alt.setText(modelInicial.get(Mdl_Col_receita_ocular.n_rec1_oel_alt));
            // The near values come from the stored row rather than being derived, because setText
            // does not fire the focus listeners.
            tf_perto_od_esf.setText(modelInicial.get(Mdl_Col_receita_ocular.n_rec1_odp_esferico));
            tf_perto_od_cil.setText(modelInicial.get(Mdl_Col_receita_ocular.n_rec1_odp_cilindrico));
            tf_perto_od_eixo.setText(Integer.toString(modelInicial.getInteger(Mdl_Col_receita_ocular.n_rec1_odp_eixo)));
            tf_perto_od_dnp.setText(modelInicial.get(Mdl_Col_receita_ocular.n_rec1_odp_dnp));
            tf_perto_od_alt.setText(modelInicial.get(Mdl_Col_receita_ocular.n_rec1_odp_alt));
            tf_perto_od_ad.setText(modelInicial.get(Mdl_Col_receita_ocular.n_rec1_odp_adicao));
            tf_perto_oe_esf.setText(modelInicial.get(Mdl_Col_receita_ocular.n_rec1_oep_esferico));
            tf_perto_oe_cil.setText(modelInicial.get(Mdl_Col_receita_ocular.n_rec1_oep_cilindrico));
            tf_perto_oe_eixo.setText(Integer.toString(modelInicial.getInteger(Mdl_Col_receita_ocular.n_rec1_oep_eixo)));
            tf_perto_oe_dnp.setText(modelInicial.get(Mdl_Col_receita_ocular.n_rec1_oep_dnp));
            tf_perto_oe_alt.setText(modelInicial.get(Mdl_Col_receita_ocular.n_rec1_oep_alt));
            tf_perto_oe_ad.setText(modelInicial.get(Mdl_Col_receita_ocular.n_rec1_oep_adicao));
            // Adds the plus sign to stored positive values whose loaded text lacks one.
            verificaPositivo();
        } else {
            // An empty Model serves as the initial state when creating.
            modelInicial = new Model();
        }
        // Blocks until the dialog closes. By then codRetorno holds the save result, if any.
        super.showAndWait();
        return codRetorno;
    }

    @Override
    public Model getModelFinal() {
        // Returning null after the warning signals that there is nothing to save.
        if (!verificarCampos()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.PREENCHER_CAMPOS);
            return null;
        }
        // Each call builds a fresh model for receita_ocular from the current field texts;
        // modelInicial is not modified here.
        Model modelFinal = new Model(Mdl_Tables.receita_ocular);
        if (cliente > 0) {
           modelFinal.put(Mdl_Col_receita_ocular.cli_receita, cliente);
        }
        
        modelFinal.put(Mdl_Col_receita_ocular.medico_receita, tf_medicoReceitou.getText());
        modelFinal.put(Mdl_Col_receita_ocular.descricao_receita, ta_descricaoReceita.getText());
        // The casts force the general put overload, so the picker's date value is passed as an
        // Object.
        modelFinal.put((Mdl_Col) Mdl_Col_receita_ocular.data_cada_receita, (Object) dp_dataCadastro.getValue());
        modelFinal.put(Mdl_Col_receita_ocular.s_rec1_lente_longe, tf_lenteLonge.getText());
        modelFinal.put(Mdl_Col_receita_ocular.s_rec1_lente_perto, tf_lentePerto.getText());
        modelFinal.put(Mdl_Col_receita_ocular.arm_longe_receita, tf_armLonge.getText());
        modelFinal.put(Mdl_Col_receita_ocular.arm_perto_receita, tf_armPerto.getText());
        // Signed values such as +1.25 are stored as text with their plus sign.
        modelFinal.put(Mdl_Col_receita_ocular.n_rec1_odl_esferico, tf_longe_od_esf.getText());
        modelFinal.put(Mdl_Col_receita_ocular.n_rec1_odl_cilindrico, tf_longe_od_cil.getText());
        // Eixo values are stored as text here, though editing reads them back with getInteger.
        modelFinal.put(Mdl_Col_receita_ocular.n_rec1_odl_eixo, tf_longe_od_eixo.getText());
        modelFinal.put(Mdl_Col_receita_ocular.n_rec1_odl_dnp, tf_longe_od_dnp.getText());
        modelFinal.put(Mdl_Col_receita_ocular.n_rec1_odl_alt, tf_longe_od_alt.getText());
        modelFinal.put(Mdl_Col_receita_ocular.n_rec1_oel_esferico, tf_longe_oe_esf.getText());
        modelFinal.put(Mdl_Col_receita_ocular.n_rec1_oel_cilindrico, tf_longe_oe_cil.getText());
        modelFinal.put(Mdl_Col_receita_ocular.n_rec1_oel_eixo, tf_longe_oe_eixo.getText());
        modelFinal.put(Mdl_Col_receita_ocular.n_rec1_oel_dnp, tf_longe_oe_dnp.getText());
        modelFinal.put(Mdl_Col_receita_ocular.n_rec1_oel_alt, tf_longe_oe_alt.getText());
        modelFinal.put(Mdl_Col_receita_ocular.n_rec1_odp_esferico, tf_perto_od_esf.getText());
        modelFinal.put(Mdl_Col_receita_ocular.n_rec1_odp_cilindrico, tf_perto_od_cil.getText());
        modelFinal.put(Mdl_Col_receita_ocular.n_rec1_odp_eixo, tf_perto_od_eixo.getText());
        modelFinal.put(Mdl_Col_receita_ocular.n_rec1_odp_dnp, tf_perto_od_dnp.getText());
        modelFinal.put(Mdl_Col_receita_ocular.n_rec1_odp_alt, tf_perto_od_alt.getText());
        modelFinal.put(Mdl_Col_receita_ocular.n_rec1_odp_adicao, tf_perto_od_ad.getText());
        modelFinal.put(Mdl_Col_receita_ocular.n_rec1_oep_esferico, tf_perto_oe_esf.getText());
        modelFinal.put(Mdl_Col_receita_ocular.n_rec1_oep_cilindrico, tf_perto_oe_cil.getText());
        modelFinal.put(Mdl_Col_receita_ocular.n_rec1_oep_eixo, tf_perto_oe_eixo.getText());
        modelFinal.put(Mdl_Col_receita_ocular.n_rec1_oep_dnp, tf_perto_oe_dnp.getText());
        modelFinal.put(Mdl_Col_receita_ocular.n_rec1_oep_alt, tf_perto_oe_alt.getText());
        modelFinal.put(Mdl_Col_receita_ocular.n_rec1_oep_adicao, tf_perto_oe_ad.getText());
        
        return modelFinal;
    }

}
