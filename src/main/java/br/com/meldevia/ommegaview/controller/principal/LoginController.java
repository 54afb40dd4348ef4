package br.com.meldevia.ommegaview.controller.principal;

import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.misc.AutenticacaoController;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;

import java.sql.PreparedStatement;

/**
 * Operator login: the check of the authentication screen, then Globais loaded for the operator who
 * logged in and his company.
 */
public class LoginController extends AutenticacaoController {

    @Override
    public void init() {
        setTitulo("Login");
    }

    /**
     * True only when an operator logged in.
     */
    public boolean showAndWaitRetorno() {
        // The dialog's null result means nothing was confirmed, so no operator is logged in and
        // Globais stays as it was.
        Model usuario = showAndWaitRetorno("Informe o usuário e a senha.");
        if (usuario == null) {
            return false;
        }
        try {
            // This must come before Globais.reset, which reads OPERADOR to choose the parametros
            // row to load.
            Globais.set(Glo.OPERADOR, usuario.getInteger(Mdl_Col_parametros.cusuariocod));
            // the operator of this session, whom the audit trigger writes in log
            try (PreparedStatement operador = Conexao.get("SELECT set_config('ommega.operador', ?, false)")) {
                // set_config takes text, so the code goes in as a string. False keeps it for the
                // whole session, not only the current transaction.
                operador.setString(1, usuario.get(Mdl_Col_parametros.cusuariocod));
                operador.execute();
            }
            Globais.reset();
            return true;
        } catch (Exception ex) {
            // Any failure, in the query or in reset, shows the error and counts as not logged in.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return false;
        }
    }
}
