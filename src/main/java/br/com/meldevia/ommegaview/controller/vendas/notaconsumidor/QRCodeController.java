/*
 * Shows a Pix QR code, rendered as an image from the PIX-QRCode report fed with the payload, in
 * one of two modes. In dynamic mode the window waits in the background for RequisicoesPix to
 * finish and then closes itself, while a manual close asks for confirmation and reverses the
 * charge. In static mode the user confirms or cancels, and the boolean result is returned. Every
 * close request goes through acaoClose, which each mode sets before opening the window; the plain
 * show methods throw instead.
 */
package br.com.meldevia.ommegaview.controller.vendas.notaconsumidor;

import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegapix.principal.RequisicoesPix;
import br.com.meldevia.ommegaview.controller.misc.TelaMotivoEstorno2Controller;
import br.com.meldevia.ommegaview.controller.principal.ExecutaMetodoThreadController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.util.estorno.EstornoCancelarPix;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.util.AcaoExecutavel;

import java.util.HashMap;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;

public class QRCodeController extends Controller {

    @FXML
    private ImageView iv_qrCode;
    @FXML
    private MaterialButton btn_imprimir;
    @FXML
    private MaterialButton btn_confirmar;
    @FXML
    private MaterialButton btn_sair;

    private final String RELATORIO = "PIX-QRCode";

    /**
     * Shared by rendering, printing and the reversal, which reads the payload back from here.
     */
    private final HashMap<String, Object> parametros = new HashMap<>();

    /**
     * Filled only in dynamic mode and passed on to the reversal.
     */
    private Double valorPix;

    /**
     * Becomes true only through confirmar; cancelling leaves it false.
     */
    private boolean retorno = false;

    private AcaoExecutavel acaoClose;

    @Override
    public void init() {
        setTitulo("QR Code Pix");
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_imprimir, this::imprimir, KeyCode.F2);
        addButton(btn_confirmar, this::confirmar, KeyCode.F5);
        addButton(btn_sair, this::close, KeyCode.F12);
    }

    // Pix dinâmico esconde o botão confirmar; sair pede confirmação e estorna a cobrança.
    // A tela fecha sozinha quando a espera pelo pagamento termina.
    public void showAndWaitDinamico(String payload, Double valor_pix) {
        btn_confirmar.setVisible(false);
        acaoClose = () -> {
            if (MensagemConfirmacaoController.criar(getStage()).showAndWait(
                    "Tem certeza que deseja cancelar a cobrança com PIX?\nSe o pagamento estiver concluído a devolução deve ser feita manualmente.",
                    new TipoBotao[]{TipoBotao.SIM, TipoBotao.NAO}) == TipoBotao.SIM) {
                estornarPix();
            }
        };
        // The QR image is rendered behind a "Processando..." screen before this window opens.
        var emtc = setTela(ExecutaMetodoThreadController.class, stage, false);

        emtc.setMetodo(() -> {
            valorPix = valor_pix;

            OmmegaLog.debug("Payload", payload);

            parametros.put("payload", payload);
            iv_qrCode.setImage(FuncaoRelatorio.converterAwtImageParaJavaFxImage(FuncaoRelatorio.retornarPng(stage, RELATORIO, parametros)));
        }, "Processando...");

        emtc.showAndWait();
        // whenComplete runs on success or failure alike. The close is pushed onto the JavaFX
        // thread and uses super.close, so it skips the confirmation in acaoClose.
        CompletableFuture.runAsync(RequisicoesPix.instancia()::aguardarThread).whenComplete((t, u) -> Platform.runLater(() -> {
            super.close();
        }));
        super.showAndWait();
    }

    // Pix estático pode ter o botão confimar ativado, e o botão sair passa a ser: "Cancelar (F12)".
    public boolean showAndWaitEstatico(String payload, Double valor_pix) {
        btn_confirmar.setVisible(true);
        btn_sair.setText("Cancelar (F12)");
        acaoClose = () -> {
            super.close();
        };
        var emtc = setTela(ExecutaMetodoThreadController.class, stage, false);

        emtc.setMetodo(() -> {
            OmmegaLog.debug("Payload", payload);

            parametros.put("payload", payload);
            iv_qrCode.setImage(FuncaoRelatorio.converterAwtImageParaJavaFxImage(FuncaoRelatorio.retornarPng(stage, RELATORIO, parametros)));
        }, "Processando...");

        emtc.showAndWait();

        super.showAndWait();

        return retorno;
    }

    @Override
    @Deprecated
    public void show() {
        throw new RuntimeException("Usar showAndWaitDinamico(payload, valor_pix) ou showAndWaitEstatico(payload, valor_pix).");
    }

    @Override
    @Deprecated
    public void showAndWait() {
        throw new RuntimeException("Usar showAndWaitDinamico(payload, valor_pix) ou showAndWaitEstatico(payload, valor_pix).");
    }

    @Override
    public void close() {
        // The F12 button lands here, so what closing means depends on the acaoClose set by the
        // current mode.
        acaoClose.executar();
    }

    private void confirmar() {
        retorno = true;
        super.close();
    }

    private void imprimir() {
        // Prints with the same parameters used for the on-screen image, so paper and screen show
        // the same code.
        new FuncaoRelatorio(RELATORIO, parametros, stage).imprimeImpressoraPadrao();
    }

    private void estornarPix() {
        // The operator code and user name are recorded with the reversal.
        var usuarioEstorno = new Model();
        usuarioEstorno.put(Mdl_Col_parametros.cusuariocod, Globais.get(Glo.OPERADOR));
        usuarioEstorno.put(Mdl_Col_parametros.cnomope, Globais.get(Glo.USUARIO));
        setTela(TelaMotivoEstorno2Controller.class, getStage(), true).showAndWaitRetorno(new EstornoCancelarPix(usuarioEstorno, valorPix, parametros.get("payload").toString()));

        RequisicoesPix.pararThreadAguardarPix();
        // Uses super.close, because close would run acaoClose and ask for confirmation again.
        super.close();
    }

}
