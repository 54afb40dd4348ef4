/*
 * Edits one client type, a description plus a colour, in a modal dialog. `showAndWaitRetorno`
 * loads the row for a positive code and converts its stored integer into the colour picker, or
 * defaults to white for a new record. It then blocks until the dialog closes and returns
 * `codRetorno`, which the save button sets from `Cadastravel.handleSalvar`. `getModelFinal` checks
 * the description and turns the picked colour back into an integer before building the `Model`.
 */
package br.com.meldevia.ommegaview.controller.tabelas.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_tcliente;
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

public class CadastroTipoClienteController extends Controller implements Cadastravel {

    @FXML
    private TextFieldValor<Integer> tf_codigo;

    @FXML
    private TextFieldValor<String> tf_descricao;
    
    @FXML
    private ColorPicker cp_cor;

    @FXML
    private MaterialButton btn_salvar;

    @FXML
    private MaterialButton btn_cancelar;
    
    /**
     * The row as loaded, or an empty `Model` for a new record. The save lambda reads it when the
     * button fires.
     */
    private Model modelInicial;
    /**
     * Returned by `showAndWaitRetorno`. It stays 0 unless the save action ran on this instance.
     */
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Cadastro de Tipo de Cliente");

        // The code comes only from the `codigo` argument and is displayed read-only.
        this.tf_codigo.setDisable(true);
    }

    @Override
    protected void iniciarBotoes() {
        addButton(this.btn_salvar, () -> codRetorno = Cadastravel.handleSalvar(this,
                Mdl_Col_tcliente.codtipocliente, modelInicial), new KeyCode[]{KeyCode.F5});
        addButton(this.btn_cancelar, () -> close(), new KeyCode[]{KeyCode.F12, KeyCode.ESCAPE});
    }

    @Override
    public void close() {
        super.close(true);
    }
    
    @Override
    public Model getModelFinal() {
        if (!verificarCampos()) {
            // `null` signals a failed description check. The field was already marked and focused.
            return null;
        }
        
        Model modelFinal = new Model(Mdl_Tables.tcliente);

        modelFinal.put(Mdl_Col_tcliente.destipcliente,
                tf_descricao.getValor());
        // Each channel in 0.0–1.0 is scaled by 255 and truncated, and opacity is dropped. For
        // example, red 1.0, green 0.5 and blue 0.0 give 255, 127 and 0, so "FF7F00" is parsed as
        // 16744192.
        Color cor = cp_cor.getValue();
        // Cor gravada como inteiro RGB (0xRRGGBB)
        modelFinal.put(Mdl_Col_tcliente.i_tcl_cor_cliente, Integer.parseInt(String.format("%02X%02X%02X",
                (int)(cor.getRed() * 255),
                (int)(cor.getGreen() * 255),
                (int)(cor.getBlue() * 255)), 16));
        
        return modelFinal;
    }
    
    private boolean verificarCampos() {
        // An empty string fails here. A description of only spaces passes.
        if (tf_descricao.getValor().isEmpty()) {
            Efeito.validaCampo(tf_descricao, TipoMensagem.OBRIGATORIO.getMensagem());
            tf_descricao.requestFocus();
            return false;
        } else {
            // Clears a mark left by an earlier failed attempt.
            Efeito.validaCampo(tf_descricao, null);
        }
        
        return true;
    }

    @Override
    @Deprecated
    public void show() {
        // Both deprecated entry points throw, so this dialog is opened only through
        // `showAndWaitRetorno`.
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.show()");
    }

    @Deprecated
    public void showAndWait(int codigo) {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.showAndWait()");
    }

    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        if (codigo > 0) {
            Dao_Select ds = new Dao_Select(Mdl_Tables.tcliente);
            ds.addWhere(null, Mdl_Col_tcliente.codtipocliente, Tipo_Operacao.IGUAL, codigo);
            
            try {
                modelInicial = ds.select(new Mdl_Col[]{Mdl_Col_tcliente.codtipocliente,
                        Mdl_Col_tcliente.destipcliente,
                        Mdl_Col_tcliente.i_tcl_cor_cliente}).get(0);
            } catch (NoQueryException | IndexOutOfBoundsException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return this.codRetorno;
            }
            
            try {
                // The stored value is parsed as a decimal integer and rewritten in hex. For
                // example, 255 becomes "ff", which is padded to "0000ff" and shown as blue.
                String corStr = Integer.toHexString(Integer.parseInt(modelInicial.get(Mdl_Col_tcliente.i_tcl_cor_cliente)));
                // A stored zero is mapped straight to black.
                if (corStr.equals("0")) {
                    cp_cor.setValue(Color.BLACK);
                } else {
                    // Completa com zeros à esquerda para formar RRGGBB
                    cp_cor.setValue(Color.web(String.format("%6s", corStr).replace(' ', '0')));
                }
            } catch (NumberFormatException ex) {
                // Any stored value that `parseInt` rejects leaves the picker white instead of
                // aborting the dialog.
                cp_cor.setValue(Color.WHITE);
            }
        } else {
            // New records start with a white colour and an empty model.
            cp_cor.setValue(Color.WHITE);
            modelInicial = new Model();
        }

        tf_codigo.setValor(codigo);
        tf_descricao.setValor(modelInicial.get(Mdl_Col_tcliente.destipcliente));

        // Blocks until the dialog closes. The save action may change `codRetorno` meanwhile.
        super.showAndWait();
        
        return this.codRetorno;
    }
}
