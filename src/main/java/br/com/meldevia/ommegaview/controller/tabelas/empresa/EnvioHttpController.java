/*
 * Shows an NF-e HTTP settings dialog: the sending CNPJ, port, URL, login, password and group
 * fields, two combo boxes and a toggle. Its only button, also bound to Escape, closes the window.
 * Numeric fields start at zero and text fields at empty strings. A private method copies the field
 * values into a Model keyed by tempresa columns, shows the window modally and returns that Model.
 */
package br.com.meldevia.ommegaview.controller.tabelas.empresa;

import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomToggleSwitch;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

public class EnvioHttpController extends Controller {
    @FXML private TextFieldValor<Integer>       tf_cnpjDeEnvio;
    @FXML private TextFieldValor<Double>        tf_portaHttp;
    @FXML private TextFieldValor<String>        tf_urlHttp;
    @FXML private TextFieldValor<String>        tf_senhaHttp;
    @FXML private TextFieldValor<String>        tf_loginHttp;
    @FXML private TextFieldValor<String>        tf_grupoHttp;
    @FXML private ComboBoxValor<String, Integer> cb_fusoHorario;
    @FXML private ComboBoxValor<String, Integer> cb_softwareNFe;
    @FXML private CustomToggleSwitch            ts_utilizarManagerSaas;
    @FXML private MaterialButton                btn_voltar;

    @Override
    public void init() {
        this.setTitulo("Configuração NF-e HTTP");
    }

    @Override
    protected void iniciarBotoes() {
        // Closing is the only action bound here. Nothing is written to the database by this
        // controller.
        this.addButton(this.btn_voltar, () -> close(), KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarTextFields() {
        // Only the text fields are seeded. The combo boxes and the toggle are not set here.
        tf_cnpjDeEnvio.setValor(0);
        tf_portaHttp.setValor(0.0);
        tf_grupoHttp.setValor("");
        tf_loginHttp.setValor("");
        tf_senhaHttp.setValor("");
        tf_urlHttp.setValor("");
    }
    
    /**
     * Reads each field's current value into a new Model, then blocks on showAndWait and returns
     * that same Model once the window closes.
     */
    private Model showAndWaitRetorno(){
        Model model = new Model();
        model.put(Mdl_Col_tempresa.s_tem_cnpj_envio, tf_cnpjDeEnvio.getValor());
        model.put(Mdl_Col_tempresa.i_tem_porta_edoc, tf_portaHttp.getValor());
        model.put(Mdl_Col_tempresa.s_tem_login_edoc_nfse, tf_loginHttp.getValor());
        model.put(Mdl_Col_tempresa.s_tem_senha_edoc_nfse, tf_senhaHttp.getValor());
        model.put(Mdl_Col_tempresa.s_tem_grupo_edoc_nfse, tf_grupoHttp.getValor());
        model.put(Mdl_Col_tempresa.s_tem_url_edoc_nfse, tf_urlHttp.getValor());
        model.put(Mdl_Col_tempresa.i_tem_porta_edoc, "");
        model.put(Mdl_Col_tempresa.i_tem_porta_edoc, "");
        model.put(Mdl_Col_tempresa.i_tem_porta_edoc, "");
         
        super.showAndWait();
        return model;
    }
    
    
}
