/*
 * Edits one product-line record of the tlinha table in a JavaFX dialog. showAndWaitRetorno loads
 * the row whose ccodlinha equals the given code, or starts from an empty Model when the code is
 * zero or less. It copies the description and all commission percentages into the form and then
 * blocks in showAndWait. The save button hands this controller, the key column and the loaded
 * model to Cadastravel.handleSalvar and keeps its result in codRetorno, which the caller receives
 * once the dialog closes. getModelFinal turns the form back into a tlinha Model, or returns null
 * when the description fails validation.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_tlinha;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import javafx.fxml.FXML;

import static br.com.meldevia.noquery.comunicacao.Tipo_Operacao.IGUAL;
import static br.com.meldevia.ommegaview.core.mensagem.TipoMensagem.OBRIGATORIO;
import static br.com.meldevia.utilformatavalida.Formatacao.VALOR;
import static javafx.scene.input.KeyCode.ESCAPE;
import static javafx.scene.input.KeyCode.F12;
import static javafx.scene.input.KeyCode.F5;

public class CadastroLinhaController extends Controller implements Cadastravel {

    /**
     * FXMLLoader injects each field by matching its name to an fx:id in the layout, so renaming a
     * field without its fx:id leaves it null. The code field is filled from the code passed to
     * showAndWaitRetorno and is never read back by getModelFinal.
     */
    @FXML
    private TextFieldValor<Integer> tf_codigo;
    @FXML
    private TextFieldValor<String> tf_descricao;

    /**
     * Holds the commission rate that applies when no band applies, as the help text explains. Like
     * every percentage field below, it is formatted with VALOR and loaded with getDouble.
     */
    @FXML
    private TextFieldValor<Double> tf_comi_tab;
    /**
     * Discount bands 1 to 7 each have a commission rate (comi_desN) and a discount range from
     * desN_de to desN_ate. getModelFinal and showAndWaitRetorno map each field to the tlinha
     * column of the same name.
     */
    @FXML
    private TextFieldValor<Double> tf_comi_des1;
    @FXML
    private TextFieldValor<Double> tf_des1_de;
    @FXML
    private TextFieldValor<Double> tf_des1_ate;
    @FXML
    private TextFieldValor<Double> tf_comi_des2;
    @FXML
    private TextFieldValor<Double> tf_des2_de;
    @FXML
    private TextFieldValor<Double> tf_des2_ate;
    @FXML
    private TextFieldValor<Double> tf_comi_des3;
    @FXML
    private TextFieldValor<Double> tf_des3_de;
    @FXML
    private TextFieldValor<Double> tf_des3_ate;
    @FXML
    private TextFieldValor<Double> tf_comi_des4;
    @FXML
    private TextFieldValor<Double> tf_des4_de;
    @FXML
    private TextFieldValor<Double> tf_des4_ate;
    @FXML
    private TextFieldValor<Double> tf_comi_des5;
    @FXML
    private TextFieldValor<Double> tf_des5_de;
    @FXML
    private TextFieldValor<Double> tf_des5_ate;
    @FXML
    private TextFieldValor<Double> tf_comi_des6;
    @FXML
    private TextFieldValor<Double> tf_des6_de;
    @FXML
    private TextFieldValor<Double> tf_des6_ate;
    @FXML
    private TextFieldValor<Double> tf_comi_des7;
    @FXML
    private TextFieldValor<Double> tf_des7_de;
    @FXML
    private TextFieldValor<Double> tf_des7_ate;
    /**
     * Bands 8 to 11 play the same rate, from and to roles as bands 1 to 7 but map to the i_ali_*
     * columns. Adding or renaming a field therefore means changing iniciarTextFields,
     * getModelFinal and showAndWaitRetorno together.
     */
    @FXML
    private TextFieldValor<Double> tf_i_ali_comissao_8;
    @FXML
    private TextFieldValor<Double> tf_i_ali_desconto_de_8;
    @FXML
    private TextFieldValor<Double> tf_i_ali_desconto_ate_8;
    @FXML
    private TextFieldValor<Double> tf_i_ali_comissao_9;
    @FXML
    private TextFieldValor<Double> tf_i_ali_desconto_de_9;
    @FXML
    private TextFieldValor<Double> tf_i_ali_desconto_ate_9;
    @FXML
    private TextFieldValor<Double> tf_i_ali_comissao_10;
    @FXML
    private TextFieldValor<Double> tf_i_ali_desconto_de_10;
    @FXML
    private TextFieldValor<Double> tf_i_ali_desconto_ate_10;
    @FXML
    private TextFieldValor<Double> tf_i_ali_comissao_11;
    @FXML
    private TextFieldValor<Double> tf_i_ali_desconto_de_11;
    @FXML
    private TextFieldValor<Double> tf_i_ali_desconto_ate_11;
    /**
     * Holds the single surcharge band: rate comi_acr1 for a surcharge between acre1_de and
     * acre1_ate.
     */
    @FXML
    private TextFieldValor<Double> tf_comi_acr1;
    @FXML
    private TextFieldValor<Double> tf_acre1_de;
    @FXML
    private TextFieldValor<Double> tf_acre1_ate;

    /**
     * iniciarBotoes wires save to F5 and cancel to F12 or Escape. The help button gets no shortcut
     * because it is set with setAction instead of addButton.
     */
    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private MaterialButton btn_cancelar;
    @FXML
    private MaterialButton btn_ajudaComissaoLinha;

    /**
     * Holds the row being edited: the selected tlinha row for a positive code, or an empty Model
     * for a new line. showAndWaitRetorno sets it before the dialog opens, and the save handler
     * passes it to handleSalvar.
     */
    private Model modelInicial;
    /**
     * Returned by showAndWaitRetorno. It stays 0 until a save runs and then holds whatever
     * handleSalvar returned.
     */
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Cadastro de Linha");
        // The code is display-only because it comes from the caller, and it is not part of the
        // model built by getModelFinal.
        tf_codigo.setDisable(true);
    }

    @Override
    protected void iniciarBotoes() {
        // The lambda reads modelInicial when the button fires, not when it is registered, so it
        // sees the row loaded later by showAndWaitRetorno. Each save overwrites codRetorno, so the
        // last save before closing decides the value returned.
        addButton(btn_salvar, () -> codRetorno = Cadastravel.handleSalvar(this, Mdl_Col_tlinha.ccodlinha, modelInicial), F5);
        // Cancelling records no result, so codRetorno keeps whatever value it already had.
        addButton(btn_cancelar, () -> close(), F12, ESCAPE);

        // Shows a modal message explaining the band table, for example a 1% commission when the
        // item discount is between 5% and 10%. Surcharges work the same way, and the normal rate
        // applies when there is neither.
        btn_ajudaComissaoLinha.setAction(() -> MensagemConfirmacaoController.criar(getStage()).showAndWait("Os valores das comissões por linha são calculados de acordo com o que é configurado na tabela abaixo.\n"
                + "\n"
                + "Por Exemplo: Comissão de 1% - Desconto de 5% a 10% no item. O valor da comissão será de 1% quando for concedido um desconto de 5% a 10% no item, isso pode evitar que o vendedor conceda um percentual alto de desconto nos itens durante a venda, caso aconteça, o valor da comissão poderá diminuir ou aumentar dependendo das configurações na tabela. \n"
                + "\n"
                + "Para o acréscimo funciona da mesma forma. Caso não for concedido nenhum desconto ou acréscimo, o valor da comissão será calculado de acordo com o percentual informado no campo \"Comissão normal\".\n"));
    }

    /**
     * Only the percentage fields get VALOR formatting; tf_codigo and tf_descricao keep their
     * defaults.
     */
    @Override
    protected void iniciarTextFields() {
        //Porcentagem de Comissão na tabela normal
        tf_comi_tab.setFormatacao(VALOR);

        // Porcentagem de Comissão  de desconto de 1 de  %: a %: 
        tf_comi_des1.setFormatacao(VALOR);
        // Each band's from and to bounds use the same VALOR formatting as its rate, so all three
        // fields of a band accept the same number format.
        tf_des1_de.setFormatacao(VALOR);
        tf_des1_ate.setFormatacao(VALOR);

        // Porcentagem de Comissão  de desconto de 2 de  %: a %: 
        tf_comi_des2.setFormatacao(VALOR);
        tf_des2_de.setFormatacao(VALOR);
        tf_des2_ate.setFormatacao(VALOR);

        // Porcentagem de Comissão  de desconto de 3 de  %: a %: 
        tf_comi_des3.setFormatacao(VALOR);
        tf_des3_de.setFormatacao(VALOR);
        tf_des3_ate.setFormatacao(VALOR);

        // Porcentagem de Comissão  de desconto de 4 de  %: a %: 
        tf_comi_des4.setFormatacao(VALOR);
        tf_des4_de.setFormatacao(VALOR);
        tf_des4_ate.setFormatacao(VALOR);

        // Porcentagem de Comissão  de desconto de 5 de  %: a %: 
        tf_comi_des5.setFormatacao(VALOR);
        tf_des5_de.setFormatacao(VALOR);
        tf_des5_ate.setFormatacao(VALOR);

        // Porcentagem de Comissão  de desconto de 6 de  %: a %: 
        tf_comi_des6.setFormatacao(VALOR);
        tf_des6_de.setFormatacao(VALOR);
        tf_des6_ate.setFormatacao(VALOR);

        // Porcentagem de Comissão  de desconto de 7 de  %: a %: 
        tf_comi_des7.setFormatacao(VALOR);
        tf_des7_de.setFormatacao(VALOR);
        tf_des7_ate.setFormatacao(VALOR);

        // Porcentagem de Comissão de desconto de 8 de  %: a %: 
        tf_i_ali_comissao_8.setFormatacao(VALOR);
        tf_i_ali_desconto_de_8.setFormatacao(VALOR);
        tf_i_ali_desconto_ate_8.setFormatacao(VALOR);

        // Porcentagem de Comissão de desconto de 9 de  %: a %: 
        tf_i_ali_comissao_9.setFormatacao(VALOR);
        tf_i_ali_desconto_de_9.setFormatacao(VALOR);
        tf_i_ali_desconto_ate_9.setFormatacao(VALOR);

        // Porcentagem de Comissão de desconto de 10 de  %: a %: 
        tf_i_ali_comissao_10.setFormatacao(VALOR);
        tf_i_ali_desconto_de_10.setFormatacao(VALOR);
        tf_i_ali_desconto_ate_10.setFormatacao(VALOR);

        // Porcentagem de Comissão de desconto de 11 de  %: a %: 
        tf_i_ali_comissao_11.setFormatacao(VALOR);
        tf_i_ali_desconto_de_11.setFormatacao(VALOR);
        tf_i_ali_desconto_ate_11.setFormatacao(VALOR);

        // Porcentagem de Comissão de acréscimo de 1 de  %: a %: 
        tf_comi_acr1.setFormatacao(VALOR);
        tf_acre1_de.setFormatacao(VALOR);
        tf_acre1_ate.setFormatacao(VALOR);
    }

    @Override
    public void close() {
        // Always passes true to the base close; the cancel button, F12 and Escape all end here.
        super.close(true);
    }

    @Override
    public Model getModelFinal() {
        // Validation runs first, so an invalid description yields null and no model is built.
        // verificarCampos has already marked and focused the field.
        if (!verificarCampos()) {
            return null;
        }

        // The code column is not stored here. The key column ccodlinha and modelInicial go to
        // handleSalvar separately in iniciarBotoes.
        Model modelFinal = new Model(Mdl_Tables.tlinha);
        // Each value is stored exactly as the field holds it: the description as a String and each
        // percentage as a Double.
        modelFinal.put(Mdl_Col_tlinha.cdeslinha, tf_descricao.getValor());
        modelFinal.put(Mdl_Col_tlinha.comi_tab, tf_comi_tab.getValor());
        modelFinal.put(Mdl_Col_tlinha.comi_des1, tf_comi_des1.getValor());
        modelFinal.put(Mdl_Col_tlinha.des1_de, tf_des1_de.getValor());
        modelFinal.put(Mdl_Col_tlinha.des1_ate, tf_des1_ate.getValor());
        modelFinal.put(Mdl_Col_tlinha.comi_des2, tf_comi_des2.getValor());
        modelFinal.put(Mdl_Col_tlinha.des2_de, tf_des2_de.getValor());
        modelFinal.put(Mdl_Col_tlinha.des2_ate, tf_des2_ate.getValor());
        modelFinal.put(Mdl_Col_tlinha.comi_des3, tf_comi_des3.getValor());
        modelFinal.put(Mdl_Col_tlinha.des3_de, tf_des3_de.getValor());
        modelFinal.put(Mdl_Col_tlinha.des3_ate, tf_des3_ate.getValor());
        modelFinal.put(Mdl_Col_tlinha.comi_des4, tf_comi_des4.getValor());
        modelFinal.put(Mdl_Col_tlinha.des4_de, tf_des4_de.getValor());
        modelFinal.put(Mdl_Col_tlinha.des4_ate, tf_des4_ate.getValor());
        modelFinal.put(Mdl_Col_tlinha.comi_des5, tf_comi_des5.getValor());
        modelFinal.put(Mdl_Col_tlinha.des5_de, tf_des5_de.getValor());
        modelFinal.put(Mdl_Col_tlinha.des5_ate, tf_des5_ate.getValor());
        modelFinal.put(Mdl_Col_tlinha.comi_acr1, tf_comi_acr1.getValor());
        modelFinal.put(Mdl_Col_tlinha.acre1_de, tf_acre1_de.getValor());
        modelFinal.put(Mdl_Col_tlinha.acre1_ate, tf_acre1_ate.getValor());

        // Bands 6 to 11 are added after the surcharge band, but each value still goes under its
        // own column key.
        modelFinal.put(Mdl_Col_tlinha.comi_des6, tf_comi_des6.getValor());
        modelFinal.put(Mdl_Col_tlinha.des6_de, tf_des6_de.getValor());
        modelFinal.put(Mdl_Col_tlinha.des6_ate, tf_des6_ate.getValor());
        modelFinal.put(Mdl_Col_tlinha.comi_des7, tf_comi_des7.getValor());
        modelFinal.put(Mdl_Col_tlinha.des7_de, tf_des7_de.getValor());
        modelFinal.put(Mdl_Col_tlinha.des7_ate, tf_des7_ate.getValor());
        modelFinal.put(Mdl_Col_tlinha.i_ali_comissao_8, tf_i_ali_comissao_8.getValor());
        modelFinal.put(Mdl_Col_tlinha.i_ali_desconto_de_8, tf_i_ali_desconto_de_8.getValor());
        modelFinal.put(Mdl_Col_tlinha.i_ali_desconto_ate_8, tf_i_ali_desconto_ate_8.getValor());
        modelFinal.put(Mdl_Col_tlinha.i_ali_comissao_9, tf_i_ali_comissao_9.getValor());
        modelFinal.put(Mdl_Col_tlinha.i_ali_desconto_de_9, tf_i_ali_desconto_de_9.getValor());
        modelFinal.put(Mdl_Col_tlinha.i_ali_desconto_ate_9, tf_i_ali_desconto_ate_9.getValor());
        modelFinal.put(Mdl_Col_tlinha.i_ali_comissao_10, tf_i_ali_comissao_10.getValor());
        modelFinal.put(Mdl_Col_tlinha.i_ali_desconto_de_10, tf_i_ali_desconto_de_10.getValor());
        modelFinal.put(Mdl_Col_tlinha.i_ali_desconto_ate_10, tf_i_ali_desconto_ate_10.getValor());
        modelFinal.put(Mdl_Col_tlinha.i_ali_comissao_11, tf_i_ali_comissao_11.getValor());
        modelFinal.put(Mdl_Col_tlinha.i_ali_desconto_de_11, tf_i_ali_desconto_de_11.getValor());
        modelFinal.put(Mdl_Col_tlinha.i_ali_desconto_ate_11, tf_i_ali_desconto_ate_11.getValor());

        return modelFinal;
    }

    /**
     * Checks only the description, which must be non-empty and at most 40 characters. On failure
     * it marks the field with a message, moves focus there and returns false, so no other field
     * can block a save.
     */
    private boolean verificarCampos() {
        if (tf_descricao.getValor().isEmpty()) {
            Efeito.validaCampo(tf_descricao, OBRIGATORIO.getMensagem());
            tf_descricao.requestFocus();
            return false;
        }
        // The limit is exclusive of 40 itself: a 40-character description passes and a
        // 41-character one is rejected with this message.
        if (tf_descricao.getValor().length() > 40) {
            Efeito.validaCampo(tf_descricao, "Valor digitado maior que valor permitido " + 40 + " caracteres");
            tf_descricao.requestFocus();
            return false;
        }
        // Passing null clears any mark left by an earlier failed attempt, so a corrected field
        // stops showing the old error.
        Efeito.validaCampo(tf_descricao, null);
        return true;
    }

    @Override
    @Deprecated
    public void show() {
        // Always throws, so this dialog must be opened through showAndWaitRetorno, which loads the
        // row before showing.
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.show()");
    }

    @Deprecated
    public void showAndWait(int codigo) {
        // Always throws as well; showAndWaitRetorno is the entry point that takes a code.
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.showAndWait()");
    }

    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        // A positive code edits an existing line; zero or a negative code opens an empty form for
        // a new line.
        if (codigo > 0) {
            Dao_Select ds = new Dao_Select(Mdl_Tables.tlinha);
            // Filters tlinha on ccodlinha equal to the given code.
            ds.addWhere(null, Mdl_Col_tlinha.ccodlinha, IGUAL, codigo);
            try {
                // Takes the first row of the result. When no row has that code, get(0) throws
                // IndexOutOfBoundsException, which is handled the same way as a query failure.
                modelInicial = ds.select().get(0);
            } catch (NoQueryException | IndexOutOfBoundsException ex) {
                // Shows the error and returns without opening the form, so the caller gets the
                // current codRetorno, which is 0 unless a save has already run.
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return codRetorno;
            }
        } else {
            modelInicial = new Model();
        }

        // Shows the code exactly as given, so a new line displays 0 or the negative number passed.
        tf_codigo.setValor(codigo);
        // The description is read with plain get, while every percentage below uses getDouble.
        tf_descricao.setValor(modelInicial.get(Mdl_Col_tlinha.cdeslinha));

        // Porcentagem de Comissão  de desconto normal: 
        tf_comi_tab.setValor(modelInicial.getDouble(Mdl_Col_tlinha.comi_tab));

        // Porcentagem de Comissão  de desconto de 1 de  %: a %: 
        tf_comi_des1.setValor(modelInicial.getDouble(Mdl_Col_tlinha.comi_des1));
        tf_des1_de.setValor(modelInicial.getDouble(Mdl_Col_tlinha.des1_de));
        tf_des1_ate.setValor(modelInicial.getDouble(Mdl_Col_tlinha.des1_ate));

        // Porcentagem de Comissão  de desconto de 2 de  %: a %: 
        tf_comi_des2.setValor(modelInicial.getDouble(Mdl_Col_tlinha.comi_des2));
        tf_des2_de.setValor(modelInicial.getDouble(Mdl_Col_tlinha.des2_de));
        tf_des2_ate.setValor(modelInicial.getDouble(Mdl_Col_tlinha.des2_ate));

        // Porcentagem de Comissão  de desconto de 3 de  %: a %: 
        tf_comi_des3.setValor(modelInicial.getDouble(Mdl_Col_tlinha.comi_des3));
        tf_des3_de.setValor(modelInicial.getDouble(Mdl_Col_tlinha.des3_de));
        tf_des3_ate.setValor(modelInicial.getDouble(Mdl_Col_tlinha.des3_ate));

        // Porcentagem de Comissão  de desconto de 4 de  %: a %: 
        tf_comi_des4.setValor(modelInicial.getDouble(Mdl_Col_tlinha.comi_des4));
        tf_des4_de.setValor(modelInicial.getDouble(Mdl_Col_tlinha.des4_de));
        tf_des4_ate.setValor(modelInicial.getDouble(Mdl_Col_tlinha.des4_ate));

        // Porcentagem de Comissão  de desconto de 5 de  %: a %: 
        tf_comi_des5.setValor(modelInicial.getDouble(Mdl_Col_tlinha.comi_des5));
        tf_des5_de.setValor(modelInicial.getDouble(Mdl_Col_tlinha.des5_de));
        tf_des5_ate.setValor(modelInicial.getDouble(Mdl_Col_tlinha.des5_ate));

        // Porcentagem de Comissão  de acréscimo de 1 de  %: a %: 
        tf_comi_acr1.setValor(modelInicial.getDouble(Mdl_Col_tlinha.comi_acr1));
        tf_acre1_de.setValor(modelInicial.getDouble(Mdl_Col_tlinha.acre1_de));
        tf_acre1_ate.setValor(modelInicial.getDouble(Mdl_Col_tlinha.acre1_ate));

        // Bands 6 and 7 are loaded here, after the surcharge band; load order does not matter
        // because each field reads its own column.
        tf_comi_des6.setValor(modelInicial.getDouble(Mdl_Col_tlinha.comi_des6));
        tf_des6_de.setValor(modelInicial.getDouble(Mdl_Col_tlinha.des6_de));
        tf_des6_ate.setValor(modelInicial.getDouble(Mdl_Col_tlinha.des6_ate));
        tf_comi_des7.setValor(modelInicial.getDouble(Mdl_Col_tlinha.comi_des7));
        tf_des7_de.setValor(modelInicial.getDouble(Mdl_Col_tlinha.des7_de));
        tf_des7_ate.setValor(modelInicial.getDouble(Mdl_Col_tlinha.des7_ate));
        // Porcentagem de Comissão de desconto de 8 de  %: a %: 
        tf_i_ali_comissao_8.setValor(modelInicial.getDouble(Mdl_Col_tlinha.i_ali_comissao_8));
        tf_i_ali_desconto_de_8.setValor(modelInicial.getDouble(Mdl_Col_tlinha.i_ali_desconto_de_8));
        tf_i_ali_desconto_ate_8.setValor(modelInicial.getDouble(Mdl_Col_tlinha.i_ali_desconto_ate_8));

        // Porcentagem de Comissão de desconto de 9 de  %: a %: 
        tf_i_ali_comissao_9.setValor(modelInicial.getDouble(Mdl_Col_tlinha.i_ali_comissao_9));
        tf_i_ali_desconto_de_9.setValor(modelInicial.getDouble(Mdl_Col_tlinha.i_ali_desconto_de_9));
        tf_i_ali_desconto_ate_9.setValor(modelInicial.getDouble(Mdl_Col_tlinha.i_ali_desconto_ate_9));

        // Porcentagem de Comissão de desconto de 10 de  %: a %: 
        tf_i_ali_comissao_10.setValor(modelInicial.getDouble(Mdl_Col_tlinha.i_ali_comissao_10));
        tf_i_ali_desconto_de_10.setValor(modelInicial.getDouble(Mdl_Col_tlinha.i_ali_desconto_de_10));
        tf_i_ali_desconto_ate_10.setValor(modelInicial.getDouble(Mdl_Col_tlinha.i_ali_desconto_ate_10));

        // Porcentagem de Comissão de desconto de 11 de  %: a %: 
        tf_i_ali_comissao_11.setValor(modelInicial.getDouble(Mdl_Col_tlinha.i_ali_comissao_11));
        tf_i_ali_desconto_de_11.setValor(modelInicial.getDouble(Mdl_Col_tlinha.i_ali_desconto_de_11));
        tf_i_ali_desconto_ate_11.setValor(modelInicial.getDouble(Mdl_Col_tlinha.i_ali_desconto_ate_11));
        // Blocks until the dialog closes. codRetorno is read only afterwards, so it reflects the
        // last save made while the form was open.
        super.showAndWait();
        return codRetorno;
    }

}
