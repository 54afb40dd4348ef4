/*
 * Updates the series-per-model value of the tseriesnf row that belongs to the global default NFC-e
 * emitter, using a number the user types. The flow is the same as in the note-number dialog: zero
 * is rejected, then an UPDATE runs and the window closes. showAndWaitRetorno blocks until the
 * window closes and hands back how many rows the UPDATE changed.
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

public class IncluirSerieEmissorController extends Controller {

    /*
        TEXTFIELDS
    */

    @FXML
    private TextFieldValor<Integer> tf_serieEmissor;

    /*
        BOTÕES
    */

    @FXML
    private MaterialButton btn_confirmar;

    @FXML
    private MaterialButton btn_sair;

    /**
     * Holds the affected-row count from executeUpdate. It stays 0 if the user leaves without
     * confirming or the update throws.
     */
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Incluir Série do Emissor");
        
        tf_serieEmissor.setValor(0);
    }

    private boolean verificaConfirmacao() {
        // Zero is the starting value set in init, so an unchanged field cannot be submitted.
        if (tf_serieEmissor.getValor() == 0) {
            Efeito.validaCampo(tf_serieEmissor, TipoMensagem.VALOR_INVALIDO.getMensagem());
            return false;
        }
        Efeito.validaCampo(tf_serieEmissor, null);

        return true;
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_confirmar, this::handleConfirmar, KeyCode.F5);
        addButton(btn_sair, this::close, KeyCode.F12, KeyCode.ESCAPE);
    }

    private void handleConfirmar() {
        if (verificaConfirmacao()) {
            String query = "UPDATE tseriesnf SET i_tse_serie_por_modelo = ? WHERE cserserie = ?;";
            
            try {
                Conexao.conectar();
                PreparedStatement statement = Conexao.getConnection().prepareStatement(query);

                statement.setInt(1, tf_serieEmissor.getValor());
                // The row is picked by cserserie equal to the default emitter parameter. If no row
                // matches, executeUpdate returns 0 and that 0 becomes the dialog's result.
                statement.setInt(2, Globais.getInteger(Glo.i_par_emissor_padrao_nfce));

                OmmegaLog.sql(query);

                // For example, one matching row yields 1, and the caller then receives 1 from
                // showAndWaitRetorno.
                codRetorno = statement.executeUpdate();
                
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

    /**
     * The count is read after super.showAndWait returns, meaning after the window has been closed
     * by confirm or exit.
     */
    public int showAndWaitRetorno() {
        super.showAndWait();
        return codRetorno;
    }
}
