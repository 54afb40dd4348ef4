/*
 * Collects the discount values (total, fine, correction, interest) for settling an installment,
 * limited by the maximums of a user who authenticates. verificacao opens the authentication screen
 * and keeps the returned parameter record in usuarioLiberacao. It rejects a user whose four
 * maximums are all zero and disables each field whose maximum is zero. On confirm the Validador
 * checks each field against its maximum; if all pass, the four values are stored and the dialog
 * closes, and showAndWaitRetorno then hands back that list.
 */
package br.com.meldevia.ommegaview.controller.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.misc.AutenticacaoController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.validacao.Validador;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

public class DescontoBaixaRecebimentoPrestacaoController extends Controller {

    @FXML
    private TextFieldValor<Double> tf_maxDesc;
    @FXML
    private TextFieldValor<Double> tf_maxMulta;
    @FXML
    private TextFieldValor<Double> tf_maxCorrecao;
    @FXML
    private TextFieldValor<Double> tf_maxJuros;
    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private MaterialButton btn_sair;

    // ARMAZENA OS VALORES DE DESCONTO INFORMADOS (DESCONTO, MULTA, CORREÇÃO, JUROS)
    List<Double> lista = new ArrayList<>();

    // ARMAZENA OS DADOS DO USUARIO DE APROVAÇÃO DOS DESCONTOS
    private Model usuarioLiberacao = new Model();

    // VALIDADOR DOS CAMPOS TEXTFIELDVALOR
    private final Validador valida = new Validador();

    @Override
    public void init() {
        setTitulo("Descontos Baixa Recebimento Prestações");

    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_sair, () -> close(true), KeyCode.F12, KeyCode.ESCAPE);
        addButton(btn_salvar, () -> handleConfirmar(), KeyCode.F5);

    }

    @Override
    protected void iniciarTextFields() {

        tf_maxDesc.setValor(0d);
        tf_maxMulta.setValor(0d);
        tf_maxCorrecao.setValor(0d);
        tf_maxJuros.setValor(0d);

        // The message texts are formatted once, from whatever usuarioLiberacao holds when this
        // runs. The condition lambdas read the field each time validation runs, so they check the
        // model assigned later by verificacao. For example, a limit of 10 accepts 10 and rejects
        // 12.
        valida.add(tf_maxDesc,
                "Máximo de desconto excedido (%s).".formatted(usuarioLiberacao.getDouble(Mdl_Col_parametros.per_max_drec)),
                () -> tf_maxDesc.getValor() <= usuarioLiberacao.getDouble(Mdl_Col_parametros.per_max_drec),
                () -> true);

        valida.add(tf_maxJuros,
                "Máximo de desconto em juros excedido (%s).".formatted(usuarioLiberacao.getDouble(Mdl_Col_parametros.per_max_djur)),
                () -> tf_maxJuros.getValor() <= usuarioLiberacao.getDouble(Mdl_Col_parametros.per_max_djur),
                () -> true);

        valida.add(tf_maxMulta,
                "Máximo de desconto na multa excedido (%s).".formatted(usuarioLiberacao.getDouble(Mdl_Col_parametros.per_max_dmul)),
                () -> tf_maxMulta.getValor() <= usuarioLiberacao.getDouble(Mdl_Col_parametros.per_max_dmul),
                () -> true);

        valida.add(tf_maxCorrecao,
                "Máximo de desconto na correcao excedido (%s).".formatted(usuarioLiberacao.getDouble(Mdl_Col_parametros.per_max_dcor)),
                () -> tf_maxCorrecao.getValor() <= usuarioLiberacao.getDouble(Mdl_Col_parametros.per_max_dcor),
                () -> true);
    }

    private void handleConfirmar() {

        OmmegaLog.debug(valida.validar());

        // When any field exceeds its limit, nothing is stored and the dialog stays open.
        if (!valida.validar()) {
            return;
        }

        // The returned list always has this fixed order: total discount, fine, correction,
        // interest.
        lista.add(tf_maxDesc.getValor());
        lista.add(tf_maxMulta.getValor());
        lista.add(tf_maxCorrecao.getValor());
        lista.add(tf_maxJuros.getValor());

        close();

    }

    /**
     * The authenticating user's parameters replace usuarioLiberacao. Returning false means the
     * user has no discount right.
     */
    protected boolean verificacao() {
        //SOLICITAR AUTENTICAÇÃO PARA LIBERAR O USUÁRIO PARA DAR DESCONTOS NA BAIXA DO TOTAL OU DE UM RECEBIMENTO DE PRESTAÇÃO

        usuarioLiberacao = setTela(AutenticacaoController.class, getStage(), false)
                .showAndWaitRetorno("Usuário não possui permissão para dar descontos.");

        System.out.println("null?" + (usuarioLiberacao == null));

        //verificar se existe usuario que possui permissao de desconto
        if (usuarioLiberacao.getDouble(Mdl_Col_parametros.per_max_drec) > 0d
                || usuarioLiberacao.getDouble(Mdl_Col_parametros.per_max_djur) > 0d
                || usuarioLiberacao.getDouble(Mdl_Col_parametros.per_max_dmul) > 0d
                || usuarioLiberacao.getDouble(Mdl_Col_parametros.per_max_dcor) > 0d) {

            //Se o usuário tiver a permissão somente hablitar o textfield dos descontos que estão com valor acima de 0%
            // Ex.
            // 10% off no total
            // 0% para multa
            // 3% para juros
            // 0% para correção
            // disable multa e correcao
            // livera juros e 10 para desconto
            tf_maxDesc.setDisable(usuarioLiberacao.getDouble(Mdl_Col_parametros.per_max_drec) <= 0d);
            tf_maxMulta.setDisable(usuarioLiberacao.getDouble(Mdl_Col_parametros.per_max_dmul) <= 0d);
            tf_maxCorrecao.setDisable(usuarioLiberacao.getDouble(Mdl_Col_parametros.per_max_dcor) <= 0d);
            tf_maxJuros.setDisable(usuarioLiberacao.getDouble(Mdl_Col_parametros.per_max_djur) <= 0d);

        } else {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("O usuário não tem permissão para dar descontos.");

            return false;
        }

        return true;
    }

    /**
     * Blocks until the dialog closes, then returns the list. It is empty when the user leaves
     * through Sair, F12 or Escape without confirming.
     */
    public List<Double> showAndWaitRetorno() {

        super.showAndWait();

        return lista;
    }

}
