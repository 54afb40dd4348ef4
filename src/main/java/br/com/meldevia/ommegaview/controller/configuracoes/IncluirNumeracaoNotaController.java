/*
 * Lets the user type a starting note number and records it as a new row in anosequencia. init sets
 * the field to zero, and verificaConfirmacao refuses zero. handleConfirmar then inserts the number
 * under the serie taken from the global default NFC-e emitter parameter. The window closes only
 * when the insert succeeds.
 */
package br.com.meldevia.ommegaview.controller.configuracoes;

import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

public class IncluirNumeracaoNotaController extends Controller {

    /*
        TEXTFIELDS
     */

    @FXML
    private TextFieldValor<Integer> tf_numeroNota;

    /*
        BOTÕES
     */

    @FXML
    private MaterialButton btn_confirmar;

    @FXML
    private MaterialButton btn_sair;


    @Override
    public void init() {
        setTitulo("Incluir Numeração da Nota");

        tf_numeroNota.setValor(0);
    }

    private boolean verificaConfirmacao() {
        // Zero is the initial value from init, so an untouched field is marked invalid and no
        // insert is attempted.
        if (tf_numeroNota.getValor() == 0) {
            Efeito.validaCampo(tf_numeroNota, TipoMensagem.VALOR_INVALIDO.getMensagem());
            return false;
        }
        // Passing null instead of a message for a value that passed validation.
        Efeito.validaCampo(tf_numeroNota, null);

        return true;
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_confirmar, this::handleConfirmar, KeyCode.F5);
        addButton(btn_sair, this::close, KeyCode.F12, KeyCode.ESCAPE);
    }

    private void handleConfirmar() {
        if (verificaConfirmacao()) {
            // The third column is always written as 1 by this dialog.
            String query = "INSERT INTO anosequencia (serie, sequencia, i_ano_status_emissao) VALUES (?, ?, ?);";

            try {
                // conectar must run before getConnection so a connection exists to prepare the
                // statement on.
                Conexao.conectar();
                PreparedStatement statement = Conexao.getConnection().prepareStatement(query);

                // The serie comes from the global default NFC-e emitter setting, not from user
                // input.
                statement.setInt(1, Globais.getInteger(Glo.i_par_emissor_padrao_nfce));
                statement.setInt(2, tf_numeroNota.getValor());
                statement.setInt(3, 1);

                OmmegaLog.sql(query);

                statement.execute();
                
                // Closing happens only after execute returns; on a failure the catch shows the
                // error and the window stays open for another try.
                close();

            } catch (NoQueryException | SQLException ex) {

                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_INSERIR_RECURSO, ex);
            }
        }
    }

    @Override
    public void close() {
        super.close();
    }
}
