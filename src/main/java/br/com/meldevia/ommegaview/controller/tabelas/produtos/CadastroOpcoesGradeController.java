/*
 * Edits a grade option, made up of its own code, the code of the grade it belongs to and a
 * description. showAndWaitRetorno loads the option through SelectFactory for a positive code, or
 * builds an empty model tied to the grade given in parametros[0]. It then fills the fields and
 * blocks until the window closes. Saving runs through Cadastravel.handleSalvar, which reads
 * getModelFinal; a blank description stops the save. Buttons are registered in init, and the
 * fields start at 0 or empty until showAndWaitRetorno overwrites them.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_opc_grade;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

public class CadastroOpcoesGradeController extends Controller implements Cadastravel {

    @FXML private TextFieldValor<Integer> tf_codigo;
    @FXML private TextFieldValor<Integer> tf_codigo_grade;
    @FXML private TextFieldValor<String> tf_descricao;
    @FXML private MaterialButton btn_salvar;
    @FXML private MaterialButton btn_cancelar;

    private int codRetorno = 0;
    /**
     * Baseline handed to handleSalvar; it is null until showAndWaitRetorno runs.
     */
    private Model opc_grade_inicial = null;

    @Override
    public void init() {
        setTitulo("Cadastro Opções Grade");
        tf_codigo.setValor(0);
        tf_codigo_grade.setValor(0);
        tf_descricao.setValor("");
        // The lambda reads opc_grade_inicial when pressed, so it uses the model set later by
        // showAndWaitRetorno.
        addButton(btn_salvar, () -> codRetorno = Cadastravel.handleSalvar(this, Mdl_Col_opc_grade.i_ogr_codigo, opc_grade_inicial), KeyCode.F5);
        addButton(btn_cancelar, this::close, KeyCode.F12, KeyCode.ESCAPE);
        tf_codigo.setValor(0);
        tf_codigo_grade.setValor(0);
        tf_descricao.setValor("");
    }

    @Override
    public void close() {
        close(true);
    }

    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        // A positive code edits an existing option; zero or less creates one under the grade
        // passed as parametros[0].
        if (codigo > 0) {
            try {
                // Looks up the row where i_ogr_codigo equals codigo and loads three columns.
                opc_grade_inicial = SelectFactory.createSelect(Mdl_Col_opc_grade.i_ogr_codigo, codigo, Mdl_Col_opc_grade.i_ogr_codigo, Mdl_Col_opc_grade.i_ogr_codigo_gra, Mdl_Col_opc_grade.s_ogr_descricao);
            } catch (Exception ex) {
                // Any lookup failure falls back to an empty model without showing a message, so
                // the form opens blank.
                opc_grade_inicial = new Model(Mdl_Tables.opc_grade);
            }
        } else {
            opc_grade_inicial = new Model(Mdl_Tables.opc_grade);
            // A new option needs its owning grade's code as parametros[0]; this is what links it
            // to the grade.
            opc_grade_inicial.put(Mdl_Col_opc_grade.i_ogr_codigo_gra, parametros[0]);
        }
        tf_codigo.setValor(opc_grade_inicial.getInteger(Mdl_Col_opc_grade.i_ogr_codigo));
        tf_codigo_grade.setValor(opc_grade_inicial.getInteger(Mdl_Col_opc_grade.i_ogr_codigo_gra));
        tf_descricao.setValor(opc_grade_inicial.get(Mdl_Col_opc_grade.s_ogr_descricao));
        super.showAndWait();
        return codRetorno;
    }

    @Override
    public Model getModelFinal() {
        boolean isValido = true;

        // Tests the raw text with isEmpty, so only an empty string is rejected and text made only
        // of spaces passes.
        if (tf_descricao.getText().isEmpty()) {
            isValido = false;
            Efeito.validaCampo(tf_descricao, TipoMensagem.INVALIDO.getMensagem());
        } else {
            Efeito.validaCampo(tf_descricao, null);
        }
        if (!isValido)
            return null;
        
        Model opc_grade_final = new Model(Mdl_Tables.opc_grade);
        // All three columns are written, including both codes taken from the fields filled in by
        // showAndWaitRetorno.
        opc_grade_final.put((Mdl_Col) Mdl_Col_opc_grade.i_ogr_codigo, (Object) tf_codigo.getValor());
        opc_grade_final.put((Mdl_Col) Mdl_Col_opc_grade.i_ogr_codigo_gra, (Object) tf_codigo_grade.getValor());
        opc_grade_final.put(Mdl_Col_opc_grade.s_ogr_descricao, tf_descricao.getValor());
        return opc_grade_final;
    }

}
