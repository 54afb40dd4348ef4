/*
 * Asks for a purchase or gift voucher number, checks it against ahcontas and returns its id.
 * showAndWaitRetorno blocks until the dialog closes and returns the voucher id when a valid number
 * is confirmed, and 0 otherwise. Every close path resets the result except confirmar, which calls
 * the parent close directly to keep it.
 */
package br.com.meldevia.ommegaview.controller.vendas.notaconsumidor;

import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

public class ValeCompraController extends Controller {

    @FXML
    private TextFieldValor<Integer> tf_numeroValeCompra;

    @FXML
    private MaterialButton btn_confirmar;

    @FXML
    private MaterialButton btn_sair;

    /**
     * Voucher id handed back to the caller, where 0 means no voucher was chosen.
     */
    private int retorno = 0;

    public ValeCompraController() {
        // Turns off the top bar for this dialog.
        criarBarraSuperior = false;
    }

    @Override
    public void init() {
        tf_numeroValeCompra.setValor(0);
        addButton(btn_confirmar, this::confirmar, new KeyCode[]{KeyCode.F5});
        addButton(btn_sair, this::close, new KeyCode[]{KeyCode.F12, KeyCode.ESCAPE});
    }

    public int showAndWaitRetorno() {
        super.showAndWait();
        return retorno;
    }

    @Override
    public void close() {
        retorno = 0;
        super.close();
    }

    private void confirmar() {
        // 0 is the field's start value, so it means nothing was typed.
        if (tf_numeroValeCompra.getValor() == 0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Digite o número do Vale-Compra/Vale-Presente.");
            return;
        }

        // A valid voucher is the row with that id flagged as a voucher, not as client credit, and
        // with no original entry linked, where a null link counts as 0.
        String query = "SELECT idhistorico FROM ahcontas "
                + "WHERE idhistorico = ? "
                + "AND i_ahc_contr_vale_compra = 1 "
                + "AND i_ahc_controle_credito = 0 "
                + "AND Coalesce(i_ahc_codigo_ahc_original, 0) = 0;";

        try (PreparedStatement statement = Conexao.get(query)) {
            statement.setInt(1, tf_numeroValeCompra.getValor());
            OmmegaLog.sql(statement);

            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Vale-Compra/Vale-Presente inválido ou já utilizado.");
                    return;
                }

                // Declining leaves the dialog open with no result set.
                if (MensagemConfirmacaoController.criar(getStage()).showAndWait("Deseja realmente utilizar o Vale-Compra/Vale-Presente selecionado?",
                        TipoBotao.SIM, TipoBotao.NAO) != TipoBotao.SIM) {
                    return;
                }

                retorno = resultSet.getInt("idhistorico");
                // Calling super.close() skips the close override above, which would reset retorno
                // to 0.
                super.close();
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao buscar Vale-Compra/Vale-Presente.", ex);
        }
    }
}
