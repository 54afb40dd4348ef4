/*
 * Lets the user pick an emissor (a series from tseriesnf with i_tse_nf_eletronica = 2) and, on F2,
 * moves every anosequencia row of that series from i_ano_status_emissao 0 to 1. The field's action
 * looks up the series description and resets the field to 0 when no row matches. The update
 * handler refuses to run while the field holds 0, so a successful lookup is what enables the
 * update. SQL errors in either step are shown in a confirmation dialog.
 */
package br.com.meldevia.ommegaview.controller.configuracoes;

import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegavenda.venda.estruturas.emissor.TipoTela;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

public class AjusteSequenciaEmissorController extends Controller {

    @FXML
    private TextFieldValor<Integer> tf_emissor;
    @FXML
    private MaterialButton btn_emissor;
    @FXML
    private LabelValor<String> lb_emissor;
    @FXML
    private MaterialButton btn_ajustar;
    @FXML
    private MaterialButton btn_sair;

    @Override
    public void init() {
        setTitulo("Ajuste Sequência do Emissor");
    }

    @Override
    protected void iniciarBotoes() {
        // Binds the field, search button and label as an emissor picker restricted to the
        // NF_CONSUMIDOR screen type.
        TipoHandle.EMISSOR.set(this, tf_emissor, btn_emissor, lb_emissor, TipoTela.NF_CONSUMIDOR);

        addButton(btn_ajustar, () -> handleExecutar(), KeyCode.F2);
        addButton(btn_sair, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarTextFields() {
        // 0 is the value handleExecutar reads as no emissor chosen.
        tf_emissor.setValor(0);

        tf_emissor.setAction(() -> {
            String query = "SELECT cdesserie FROM tseriesnf WHERE cserserie = " + tf_emissor.getValor() + " AND i_tse_nf_eletronica = 2;";
            try (PreparedStatement statement = Conexao.get(query)) {
                OmmegaLog.sql(statement);
                try (ResultSet resultSet = statement.executeQuery()) {
                    if (resultSet.next()) {
                        lb_emissor.setValor(resultSet.getString("cdesserie"));
                    } else {
                        // No matching series: the description is cleared and the code falls back
                        // to 0, so F2 does nothing until a valid code is entered.
                        lb_emissor.setValor("");
                        tf_emissor.setValor(0);
                    }
                }
            } catch (SQLException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
            }

        });
    }

    public boolean verificacao() {
        // Opens TelaLiberacaoController modally over this stage and returns the boolean that
        // showAndWaitRetorno reports when it closes.
        return setTela(TelaLiberacaoController.class, getStage(), true).showAndWaitRetorno();
    }

    private void handleExecutar() {
        // Either nothing was typed or the lookup found no series; leave the database untouched.
        if (tf_emissor.getValor() == 0) {
            return;
        }

        // Only rows still at status 0 are matched, so running it a second time for the same series
        // changes no rows.
        String query = "UPDATE anosequencia SET i_ano_status_emissao = 1 WHERE i_ano_status_emissao = 0 AND serie = " + tf_emissor.getValor() + ";";
        OmmegaLog.sql(query);

        try {
            Conexao.getConnection().createStatement().execute(query);
            // Shown only when execute returned without throwing; the number of rows affected is
            // not checked.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.SUCESSO_ALTERAR);
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ATUALIZAR_RECURSO, ex);
        }
    }

}
