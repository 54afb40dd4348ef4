/*
 * Dialog controller that asks for the consumer's CPF or CNPJ and name for a consumer invoice. init
 * resets the form through limpaValores, which defaults the person type to FISICA. The person-type
 * combo relabels the document field, and the field's action checks the typed number against the
 * selected type. Save (button or F5) runs verificaCadastro and, only when it passes, sets the
 * setarValores flag and closes the stage. Leaving (button, F12 or Escape) clears the flag, so
 * setarValores() lets whoever opened the dialog tell a confirmed entry from a cancelled one.
 */
package br.com.meldevia.ommegaview.controller.vendas.notaconsumidor;

import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxTipoPessoa;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.trollcomponent.combobox.ItemCombobox;
import br.com.meldevia.utilformatavalida.Validacao;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;

public class NotaFiscalCpfCnpjConsumidorController extends Controller {

    @FXML
    private ComboBoxValor<String, String> cb_tipoPessoa;
    @FXML
    private Label lb_cpfCnpj;
    @FXML
    private TextFieldValor<String> tf_cpfCnpj;
    @FXML
    private TextFieldValor<String> tf_nome;
    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private MaterialButton btn_sair;

    /**
     * True only after handleConfirmar passes validation; limpaValores and handleSair set it back
     * to false.
     */
    private boolean setarValores;

    @Override
    public void init() {
        setTitulo("Nota Fiscal CPF/CNPJ Consumidor");
        limpaValores();
    }

    public boolean setarValores() {
        return setarValores;
    }

    public String getCpfCnpj() {
        return tf_cpfCnpj.getValor();
    }

    public String getNome() {
        // The name is trimmed, while the document is read through getValor rather than the raw
        // text.
        return tf_nome.getText().trim();
    }

    public ItemCombobox<String, String> getTipoPessoa() {
        return cb_tipoPessoa.getValue();
    }

    public void limpaValores() {
        // Clearing the items before adding them lets this run on every reuse without duplicating
        // the person-type options.
        cb_tipoPessoa.getItems().clear();
        cb_tipoPessoa.getItems().addAll(ItemComboboxTipoPessoa.values());
        cb_tipoPessoa.selectKey(ItemComboboxTipoPessoa.FISICA);
        tf_nome.setValor("");
        tf_cpfCnpj.setValor("");
        setarValores = false;
    }

    @Override
    protected void iniciarComponentes() {
        cb_tipoPessoa.setAction(() -> {
            controleTipoPessoa();
        });

        tf_cpfCnpj.setAction(() -> {
            // A blank field is skipped here and is only flagged as required in verificaCadastro;
            // validaCampo with null first clears any earlier error mark.
            if (!tf_cpfCnpj.getText().trim().isEmpty()) {
                Efeito.validaCampo(tf_cpfCnpj, null);
                if (cb_tipoPessoa.getValue() == ItemComboboxTipoPessoa.FISICA) {
                    if (!Validacao.CPF.valida(tf_cpfCnpj.getValor())) {
                        Efeito.validaCampo(tf_cpfCnpj, "CPF Inválido");
                    }
                } else if (cb_tipoPessoa.getValue() == ItemComboboxTipoPessoa.JURIDICA) {
                    if (!Validacao.CNPJ.valida(tf_cpfCnpj.getValor())) {
                        Efeito.validaCampo(tf_cpfCnpj, "CNPJ Inválido");
                    }
                }
            }
        });

        // Enter chains focus from the document to the name and then to the save button.
        tf_cpfCnpj.setOnAction(event -> {
            tf_nome.requestFocus();
        });

        tf_nome.setOnAction(event -> {
            btn_salvar.requestFocus();
        });

        addButton(btn_salvar, () -> handleConfirmar(), KeyCode.F5);
        addButton(btn_sair, () -> handleSair(), KeyCode.F12, KeyCode.ESCAPE);
    }

    private void controleTipoPessoa() {
        if (cb_tipoPessoa.getValue() == ItemComboboxTipoPessoa.FISICA) {
            lb_cpfCnpj.setText("CPF:");
        } else if (cb_tipoPessoa.getValue() == ItemComboboxTipoPessoa.JURIDICA) {
            lb_cpfCnpj.setText("CNPJ:");
        }
    }

    /**
     * Checks run in order: empty text gives "Obrigatório", then the CPF or CNPJ rule for the
     * selected type; every failure marks the field and puts focus back on it.
     */
    private boolean verificaCadastro() {
        if (tf_cpfCnpj.getText().trim().isEmpty()) {
            Efeito.validaCampo(tf_cpfCnpj, "Obrigatório");
            tf_cpfCnpj.requestFocus();
            return false;
        } else {
            if (cb_tipoPessoa.getValue() == ItemComboboxTipoPessoa.FISICA) {
                if (!Validacao.CPF.valida(tf_cpfCnpj.getValor())) {
                    Efeito.validaCampo(tf_cpfCnpj, "CPF Inválido");
                    tf_cpfCnpj.requestFocus();
                    return false;
                }
            } else if (cb_tipoPessoa.getValue() == ItemComboboxTipoPessoa.JURIDICA) {
                if (!Validacao.CNPJ.valida(tf_cpfCnpj.getValor())) {
                    Efeito.validaCampo(tf_cpfCnpj, "CNPJ Inválido");
                    tf_cpfCnpj.requestFocus();
                    return false;
                }
            }
        }

        return true;
    }

    private void handleConfirmar() {
        if (verificaCadastro()) {
            setarValores = true;
            // Closes the stage directly, leaving setarValores true for the caller; handleSair
            // instead clears the flag and the error mark before closing.
            getStage().close();
        }
    }

    private void handleSair() {
        setarValores = false;
        Efeito.validaCampo(tf_cpfCnpj, null);
        this.close();
    }

}
