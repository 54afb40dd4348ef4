/*
 * Edits one department record: a description plus a display color kept as a single integer.
 * showAndWaitRetorno loads the row for a positive code, or starts from an empty Model, fills the
 * fields, blocks until the window closes and then returns codRetorno. The save action, bound to
 * F5, passes the controller, the code column and modelInicial to Cadastravel.handleSalvar, and its
 * result becomes codRetorno. Cancel, bound to F12 or Escape, only closes the window.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_tdepartamento;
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
import javafx.scene.control.ColorPicker;
import javafx.scene.input.KeyCode;
import javafx.scene.paint.Color;

public class CadastroDepartamentoController extends Controller implements Cadastravel {

    @FXML
    private TextFieldValor<Integer> tf_codigo;
    @FXML
    private TextFieldValor<String> tf_descricao;
    @FXML
    private ColorPicker cp_cor;
    @FXML
    private MaterialButton btn_salvar, btn_cancelar;

    /**
     * Holds the row as loaded, or an empty Model for a new department; it stays null until
     * showAndWaitRetorno runs, so the save action depends on that call having happened first.
     */
    private Model modelInicial;
    /**
     * Stays 0 unless a save on this instance stores the result of handleSalvar; showAndWaitRetorno
     * returns it.
     */
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Cadastro de Departamento");

        // The code is shown only; it comes from the caller or the loaded row and is never typed.
        tf_codigo.setDisable(true);
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_salvar, () -> {
            codRetorno = Cadastravel.handleSalvar(this, Mdl_Col_tdepartamento.ccoddepartamento, modelInicial);
        }, KeyCode.F5);
        addButton(btn_cancelar, this::close, KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    public void close() {
        super.close(true);
    }

    @Override
    public Model getModelFinal() {
        // On invalid input no model is built and null is returned instead.
        if (!verificarCampos()) {
            return null;
        }

        Model modelFinal = new Model(Mdl_Tables.tdepartamento);

        modelFinal.put(Mdl_Col_tdepartamento.cdesdepartamento, tf_descricao.getValor());

        Color color = cp_cor.getValue();
        // Color channels run from 0.0 to 1.0; scaling by 255 and casting to int truncates, so 0.5
        // becomes 127.
        double red = color.getRed() * 255, green = color.getGreen() * 255, blue = color.getBlue() * 255;
        // Packs the channels as RRGGBB into one int: red 1.0, green 0.5 and blue 0.0 give FF7F00,
        // which is stored as 16744192.
        modelFinal.put(Mdl_Col_tdepartamento.i_dep_cor, Integer.parseInt(
                String.format("%02X%02X%02X", (int) red, (int) green, (int) blue), 16
        ));

        return modelFinal;
    }

    private boolean verificarCampos() {
        // Emptiness is checked before length, so only one message is shown; a description of
        // exactly 40 characters passes, and success clears the field's mark.
        if (tf_descricao.getValor().isEmpty()) {
            Efeito.validaCampo(tf_descricao, TipoMensagem.OBRIGATORIO.getMensagem());
            tf_descricao.requestFocus();
            return false;
        } else {
            if (tf_descricao.getValor().length() > 40) {
                Efeito.validaCampo(tf_descricao, "Valor digitado maior que valor permitido 40 caracteres");
                tf_descricao.requestFocus();
                return false;
            }
        }
        Efeito.validaCampo(tf_descricao, null);
        return true;
    }

    @Override
    @Deprecated
    public void show() {
        // Always throws; this form opens only through showAndWaitRetorno.
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.show()");
    }

    @Deprecated
    public void showAndWait(int codigo) {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.showAndWait()");
    }

    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        // A code of zero or below opens a blank form with a white color for a new department.
        if (codigo > 0) {
            Dao_Select ds = new Dao_Select(Mdl_Tables.tdepartamento);
            ds.addWhere(null, Mdl_Col_tdepartamento.ccoddepartamento, Tipo_Operacao.IGUAL, codigo);
            try {
                modelInicial = ds.select(new Mdl_Col[]{
                        Mdl_Col_tdepartamento.ccoddepartamento,
                        Mdl_Col_tdepartamento.cdesdepartamento,
                        Mdl_Col_tdepartamento.i_dep_cor
                }).get(0);
            } catch (NoQueryException | IndexOutOfBoundsException ex) {
                // After the error is shown the form is not opened.
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                // An empty result makes get(0) throw IndexOutOfBoundsException; either failure
                // shows the error and returns codRetorno without opening the form.
                return codRetorno;
            }

            try {
                // Reverses the packing done in getModelFinal: a stored 255 becomes "ff", which is
                // padded below to "0000ff", pure blue.
                String corStr = Integer.toHexString(
                        Integer.parseInt(modelInicial.get(Mdl_Col_tdepartamento.i_dep_cor))
                );

                if (corStr.equals("0")) {
                    cp_cor.setValue(Color.BLACK);
                } else {
                    // toHexString drops leading zeros; pad back to RRGGBB
                    Color cor = Color.web(String.format("%6s", corStr).replace(' ', '0'));
                    cp_cor.setValue(cor);
                }
            } catch (NumberFormatException e) {
                // A stored color that is not a decimal integer, null included, falls back to
                // white.
                cp_cor.setValue(Color.WHITE);
            }

        } else {
            cp_cor.setValue(Color.WHITE);
            modelInicial = new Model();
        }

        tf_codigo.setValor(codigo);
        tf_descricao.setValor(modelInicial.get(Mdl_Col_tdepartamento.cdesdepartamento));

        // Blocks until the window closes, so codRetorno already reflects any save made meanwhile.
        super.showAndWait();
        return codRetorno;
    }

}
