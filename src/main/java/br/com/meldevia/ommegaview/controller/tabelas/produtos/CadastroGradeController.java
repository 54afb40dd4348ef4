/*
 * Edits one grade record with a description. The buttons are wired in init, and a failed load does
 * not stop the window: any exception from the select leaves an empty grade Model, so the form
 * opens blank. showAndWaitRetorno fills the fields, blocks until the window closes and returns
 * codRetorno, which the F5 save action sets from Cadastravel.handleSalvar.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_grade;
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

public class CadastroGradeController extends Controller implements Cadastravel {

    @FXML
    private TextFieldValor<Integer> tf_codigo;
    @FXML
    private TextFieldValor<String> tf_descricao;
    @FXML
    private MaterialButton btn_salvar, btn_cancelar;

    private int codRetorno = 0;
    /**
     * Passed to handleSalvar as the prior state; it is null until showAndWaitRetorno assigns it.
     */
    private Model grade_inicial = null;

    @Override
    public void init() {
        setTitulo("Cadastro Grade");
        //-- Incializa campos
        tf_codigo.setValor(0);
        tf_descricao.setValor("");
        //-- Config os botoes
        addButton(btn_salvar, () -> {
            codRetorno = Cadastravel.handleSalvar(this, Mdl_Col_grade.i_gra_codigo, grade_inicial);
        }, KeyCode.F5);
        addButton(btn_cancelar, this::close, KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    public void close() {
        close(true);
    }

    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        if (codigo > 0) {
            try {
                // Reads only the code and description columns of the row with the given code.
                grade_inicial = SelectFactory.createSelect(Mdl_Col_grade.i_gra_codigo, codigo,
                        new Mdl_Col[]{Mdl_Col_grade.i_gra_codigo, Mdl_Col_grade.s_gra_descricao});
            } catch (Exception ex) {
                // Any failure, not only a missing row, opens the form empty instead of aborting.
                grade_inicial = new Model(Mdl_Tables.grade);
            }
        } else {
            grade_inicial = new Model(Mdl_Tables.grade);
        }
        // After a new or failed load the code shown comes from the empty Model, not from codigo.
        tf_codigo.setValor(grade_inicial.getInteger(Mdl_Col_grade.i_gra_codigo));
        tf_descricao.setValor(grade_inicial.get(Mdl_Col_grade.s_gra_descricao));
        super.showAndWait();
        return codRetorno;
    }

    @Override
    public Model getModelFinal() {
        boolean isValido = true;

        // Checks the raw text; an empty field gets the INVALIDO message, and no length limit
        // applies here.
        if (tf_descricao.getText().isEmpty()) {
            isValido = false;
            Efeito.validaCampo(tf_descricao, TipoMensagem.INVALIDO.getMensagem());
        } else {
            Efeito.validaCampo(tf_descricao, null);
        }

        // Null tells the caller that validation failed.
        if (!isValido) {
            return null;
        }

        Model grade_final = new Model(Mdl_Tables.grade);
        grade_final.put(Mdl_Col_grade.s_gra_descricao, tf_descricao.getValor());
        
        return grade_final;
    }

}
