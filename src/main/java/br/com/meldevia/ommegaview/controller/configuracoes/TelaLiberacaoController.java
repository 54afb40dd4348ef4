/*
 * Modal dialog that accepts a 10-digit code only when it equals a value recomputed by compara from
 * the current date and two digits of the typed code. Callers open it through showAndWaitRetorno,
 * which returns true only if a code was accepted; show and showAndWait are overridden as no-ops.
 * An accepted code stays readable through getSenhaSuporte.
 */
package br.com.meldevia.ommegaview.controller.configuracoes;

import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.trollcomponent.MaterialButton;

import java.util.Calendar;
import java.util.Date;

import javafx.fxml.FXML;
import javafx.scene.control.PasswordField;
import javafx.scene.input.KeyCode;

public class TelaLiberacaoController extends Controller {

    // <editor-fold defaultstate="collapsed" desc=" Atributos ">
    @FXML
    private PasswordField tf_senha;

    @FXML
    private MaterialButton btn_liberar;

    @FXML
    private MaterialButton btn_cancelar;

    /**
     * Null means no code has been accepted; showAndWaitRetorno depends on this, and every
     * rejection sets it back to null.
     */
    private String senhaSuporte = null;

    // </editor-fold>
    @Override
    public void init() {
        setTitulo("Liberação");

        addButton(btn_liberar, this::handleLiberar, KeyCode.F2);
        // Cancelling closes with senhaSuporte still null, so showAndWaitRetorno returns false.
        addButton(btn_cancelar, this::close, KeyCode.F12, KeyCode.ESCAPE);

        // Enter validates only while the password field has focus.
        addFunction(() -> {
            if (tf_senha.isFocused()) {
                handleLiberar();
            }
        }, KeyCode.ENTER);
    }

    @Override
    @Deprecated
    public void show() {
        //Não faz nada
    }

    @Override
    @Deprecated
    public void showAndWait() {
        //Não faz nada
    }

    public boolean showAndWaitRetorno() {
        // Blocks until the window closes, then reports whether handleLiberar kept a code.
        super.showAndWait();
        return senhaSuporte != null;
    }

    private void handleLiberar() {
        senhaSuporte = tf_senha.getText();
        // Checks short-circuit in order, so compara only receives 10-character strings that parse
        // as a long.
        if (senhaSuporte.isBlank() || senhaSuporte.length() != 10 || !verificaLong(senhaSuporte) || !senhaSuporte.equals(this.compara(senhaSuporte))) {
            senhaSuporte = null;
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Senha incorreta!");
            tf_senha.requestFocus();
            tf_senha.selectAll();
            return;
        }

        // Closing here keeps senhaSuporte, which makes showAndWaitRetorno return true.
        super.close();
    }

    private boolean verificaLong(String string) {
        try {
            Long.parseLong(string);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private String compara(String senha) {
        Date sysdate = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(sysdate);

        int nome = (int) Math.pow(153d, 2d);
        int dia = Integer.parseInt(String.valueOf(cal.get(Calendar.DAY_OF_MONTH))) * Integer.parseInt(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
        int mes = Integer.parseInt(String.valueOf(cal.get(Calendar.MONTH) + 1)) * 2;
        int ano = Integer.parseInt(String.valueOf(cal.get(Calendar.YEAR))) / 2;
        // The typed digits at positions 0 and 5 feed the calculation and are placed back at those
        // same positions in the result, between the two four-character blocks.
        int user1 = Integer.parseInt(senha.substring(0, 1));
        int user2 = Integer.parseInt(senha.substring(5, 6));

        // The two digits are joined in reverse order and 13 is added: for a code starting with 3
        // whose sixth digit is 7, usercerto is "73" and user becomes 86.
        String usercerto = "" + user2 + user1;
        int user = Integer.parseInt(usercerto);
        user = 13 + user;

        // Adding 10000 after the remainder keeps the value positive when the remainder is above
        // -10000, giving four or five digits before formatting.
        int log = Math.abs((mes + (nome * (user - dia) + (nome - ano))) % 10000 + 10000);
        String lognovo = String.format("%04d", log);

        // A 5- or 6-character result is cut to its last four characters.
        switch (lognovo.length()) {
            case 5 ->
                lognovo = lognovo.substring(01, 05);

            case 6 ->
                lognovo = lognovo.substring(02, 06);
            default -> {
            }
        }

        double logt = Math.round((double) nome * user / (double) ano + (double) dia * (double) mes);
        int log2 = (int) logt;
        String log5 = String.format("%04d", log2);

        switch (log5.length()) {
            case 5 ->
                log5 = log5.substring(01, 05);

            case 6 ->
                log5 = log5.substring(02, 06);
            default -> {
            }
        }

        // Joined as first digit, first block, sixth digit, second block; handleLiberar compares
        // this with the full typed code.
        return user1 + lognovo + user2 + log5;
    }

    public String getSenhaSuporte() {
        return senhaSuporte;
    }
}
