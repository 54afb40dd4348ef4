/*
 * Prints the NFC-e closing report for a chosen date. init sets the date picker to the current
 * date. F2 runs impressaoRelatorio, which asks the user to choose between an inkjet layout and a
 * non-fiscal layout, then opens the matching PDF with the company, the formatted date and the
 * default NFC-e issuer as parameters. F12 or Escape closes the window.
 */
package br.com.meldevia.ommegaview.controller.vendas;

import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.utilformatavalida.Formata;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.util.HashMap;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

public class ImpressaoFechamentoNFCEController extends Controller {

    @FXML private CustomDatePicker dp_fechamentoNfce;
    @FXML private MaterialButton btn_fechamentoNfce;
    @FXML private MaterialButton btn_sair;
    
    /**
     * Report parameters, kept between runs; each run overwrites the same four keys.
     */
    Map<String, Object> parametros = new HashMap<>();
   
    @Override
    public void init() {
        setTitulo("Impressão Fechamento Nfce");
        dp_fechamentoNfce.setValue(DataWrapper.get().dataAtual);
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_fechamentoNfce, () -> impressaoRelatorio(), KeyCode.F2);
        addButton(btn_sair, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
    }
    private void impressaoRelatorio(){
        // An empty date stops the run with a fill-in-fields message, before any dialog or report.
        if (dp_fechamentoNfce.getValue() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.PREENCHER_CAMPOS);
            return;
        }
    
        // These set the text on the TipoBotao constants themselves, so any later dialog using
        // CUSTOM_1 or CUSTOM_2 shows these labels until something sets them again.
        TipoBotao.CUSTOM_1.setTexto("Jato de tinta");
        TipoBotao.CUSTOM_2.setTexto("Não fiscal");
        
        TipoBotao tipoRelatorio = MensagemConfirmacaoController.criar(getStage())
        .setIcone(TipoIcone.INTERROGACAO)
        .showAndWait("Qual tipo de relatório deseja imprimir?", TipoBotao.CUSTOM_1, TipoBotao.CUSTOM_2, TipoBotao.CANCELAR);
    
    
     // Parameters are filled before the answer is checked, so they are built even when the user
     // cancels. The date goes in twice: dataHoje in the form formataDataJaper produces, and
     // dataHojeShow as dd/mm/yyyy.
     parametros.put("codEmpresaView", Globais.getInteger( Glo.GCEMP ) );
     parametros.put("dataHoje", Formata.formataDataJaper(dp_fechamentoNfce));
     parametros.put("dataHojeShow", Formatacao.DATA_PARA_DD_MM_AAAA.formata(dp_fechamentoNfce.getValue().toString()));
     parametros.put("codEmissor", Globais.getInteger(Glo.i_par_emissor_padrao_nfce));
        
     // Cancelar, or any other answer, falls to the default branch and prints nothing.
     switch (tipoRelatorio) {
            case CUSTOM_1:
                try {
                     FuncaoRelatorio.visualizarPDF(stage, "NOT-Fechamento-NFCE", parametros);
                } catch (Exception e ) {
                    MensagemConfirmacaoController.criar( getStage() ).showAndWait( TipoMensagem.ERRO_GERAR_RELATORIO, e );
                }
                break;
                
            case CUSTOM_2:
                try {
                      FuncaoRelatorio.visualizarPDF(stage, "NOT-Fechamento-NFCE-Nao-Fiscal", parametros); 
                } catch (Exception e ) {
                    MensagemConfirmacaoController.criar( getStage() ).showAndWait( TipoMensagem.ERRO_GERAR_RELATORIO, e );
                }
                
                break;
            default:
                break;
        }
    }
}
