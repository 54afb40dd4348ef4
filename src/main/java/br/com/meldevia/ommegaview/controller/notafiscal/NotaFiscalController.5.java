package br.com.meldevia.ommegaview.controller.notafiscal;

import br.com.meldevia.devoktef.GerenciadorTEF;
import br.com.meldevia.ommegavenda.Venda2Global;
import br.com.meldevia.ommegavenda.venda.estruturas.CondicaoPagamento;
import br.com.meldevia.ommegavenda.venda.estruturas.Grupo_Pagamentos;
import br.com.meldevia.ommegaview.controller.misc.TelaMotivoEstorno2Controller;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.CondicaoPagamentoController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.FormaPagamentoVendaNovaController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.PrestacoesVendaNovaController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.util.estorno.EstornoVendaComAtrasoNova;
import br.com.meldevia.ommegaview.util.venda.TipoTelaVenda;
import br.com.meldevia.ommegaview.util.venda.validacao.TipoValidacaoVenda;
import br.com.meldevia.ommegaview.util.venda.validacao.ValidacaoVendaTesteNova;
import java.util.HashMap;
import java.util.Map;

/**
 * Screen controller that takes a sale through choosing the payment condition, validation, payment
 * entry, save and screen reset.
 */
public class NotaFiscalController extends Controller {

    private Venda2Global Venda;
    private GerenciadorTEF gerenciador = null;
    private ValidacaoVendaTesteNova validacaoVendaTeste;

    private Map<Grupo_Pagamentos, Integer> numerosValeCompra = new HashMap<>();
    private boolean cargaAlterada;
    private boolean transacaoValidaFaturamento = true;
    private boolean imprimirRelatorioCompraParaPresente = false;

    /**
     * Flow order: check total, recalculate, pick condition, validate, optional gift question, then
     * cash or instalment payment. Any step that fails or is cancelled returns early and the sale
     * is not saved.
     */
    private void handleCondicoesPagto() {

        // A zero or negative net total means nothing was sold, so the flow stops before any dialog
        // opens.
        if (Venda.Get_Total_Liquido().toDouble() <= 0.0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Não há itens vendidos. Não é possível finalizar a venda.");
            return;
        }

        carregarCondicoesPagamento();
        CondicaoPagamento condicaoPagamento = null;
        int codigo_condicao_selecionada = 0;
        try {
            // Totals are recalculated before the condition dialog opens, because the dialog is
            // given the formatted net total with 2 decimals.
            Venda.Calcula_Total_Venda();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro calcula total venda.", ex);
            return;
        }

        try {
            codigo_condicao_selecionada = setTela(CondicaoPagamentoController.class, getStage(), false)
                    .showAndWaitRetorno(Venda.Get_Condicao_Pagamento_Queue(),
                            Venda.Totais_Venda.Total_Liquido.toFormatche(2),
                            (Venda.Get_Condicao_Pagamento() != null) ? Venda.Get_Condicao_Pagamento().Codigo : 0,
                            transacaoValidaFaturamento);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        }

        // The code returned by the dialog is matched against the queue. If it matches no entry,
        // for example when the dialog was cancelled, the loop leaves the condition null.
        for (int i = 0; i < Venda.Get_Condicao_Pagamento_Queue().size(); i++) {
            if (Venda.Get_Condicao_Pagamento_Queue().get(i).Codigo == codigo_condicao_selecionada) {
                condicaoPagamento = Venda.Get_Condicao_Pagamento_Queue().get(i);
                break;
            }
        }

        if (condicaoPagamento == null) {
            return;
        }

        try {
            // The entry flag is set before the condition code, in the same order the sale object
            // receives them.
            Venda.Set_Permite_Entrada(condicaoPagamento.Com_Entrada);
            Venda.Set_Condicao_Pagamento(condicaoPagamento.Codigo);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        }

        try {
            boolean valido = false;
            switch (Venda.getTipoCondicao()) {
                case A_VISTA:
                    valido = validacaoVendaTeste.validar(TipoValidacaoVenda.A_VISTA);
                    break;
                case A_PRAZO:
                    valido = validacaoVendaTeste.validar(TipoValidacaoVenda.A_PRAZO);
                    break;
            }
            // An invalid result stops the flow. A condition type other than A_VISTA or A_PRAZO
            // leaves valido false and also stops here.
            if (!valido) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Validação Inválida");
                return;
            }
            setTela(TelaMotivoEstorno2Controller.class, getStage())
                    .showAndWaitRetorno(new EstornoVendaComAtrasoNova(validacaoVendaTeste.getUsuario(), Venda));
        } catch (Exception ex) {
            // An exception in validation or in the reversal screen is only shown to the user.
            // Execution then carries on to the payment step.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }

        // The gift question is asked only when the parameter equals 1. Otherwise the flag keeps
        // its earlier value.
        if (Globais.getInteger(Glo.i_par_rg_presente) == 1) {
            imprimirRelatorioCompraParaPresente = MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("A compra é para presente?", TipoBotao.SIM, TipoBotao.NAO) == TipoBotao.SIM;
        }

        try {
            switch (Venda.Get_Tipo_Condicao()) {
                case 1: //Venda a vista

                    // When billing does not apply, the payment screen is skipped and the sale is
                    // saved without payments.
                    if (!transacaoValidaFaturamento) {

                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Transação isenta de pagamento.");

                    } else {
                        FormaPagamentoVendaNovaController formaPagamento = setTela(FormaPagamentoVendaNovaController.class, getStage(), false);
                        numerosValeCompra = formaPagamento.showAndWaitRetorno(Venda, gerenciador, TipoTelaVenda.NOTA_FISCAL);
                        // A false result means the payment entry was not completed, so the sale is
                        // neither saved nor reset.
                        if (!formaPagamento.setarValores()) {
                            return;
                        }
                        // The sale is replaced with the instance returned by the payment screen,
                        // so the payments entered there are the ones saved.
                        Venda = formaPagamento.getNota();
                    }
                    try {
                        salvaVenda();
                        reiniciarTela();
                    } catch (Exception ex) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro no salvaVenda: %s", ex);
                    }
                    break;
                case 2:

                    if (Venda.getCliente().Bloqueia_Vendas_APrazo) { //Verifica bloqueio.
                        MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("O cliente " + Venda.getCliente().getCodigo() + " - " + Venda.getCliente().getNome() + " não possui permissão para efetuar compras a prazo.");
                        return;
                    }
                    // The instalment screen works on a clone. The current sale stays untouched
                    // unless the screen confirms the overwrite.
                    Venda2Global vendaAux = (Venda2Global) Venda.clone();
                    PrestacoesVendaNovaController prestacoesVenda = setTela(PrestacoesVendaNovaController.class, getStage(), false);
                    boolean sobrescreveVenda = prestacoesVenda.showAndWaitRetorno(vendaAux, !cargaAlterada);
                    if (!sobrescreveVenda) {
                        return;
                    }
                    Venda = vendaAux;

                    // The payment screen opens only when a down payment above zero was entered.
                    if (Venda.Get_Valor_Entrada().toDouble() > 0.0) {
                        FormaPagamentoVendaNovaController formaPagamento = setTela(FormaPagamentoVendaNovaController.class, getStage(), false);
                        numerosValeCompra = formaPagamento.showAndWaitRetorno(Venda, gerenciador, TipoTelaVenda.NOTA_FISCAL);
                        if (!formaPagamento.setarValores()) {
                            return;
                        }
                        Venda = formaPagamento.getNota();

                    }
                    try {
                        salvaVenda();
                        reiniciarTela();
                    } catch (Exception ex) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro no salvaVenda: %s", ex);
                        // Unlike the cash branch, the screen is reset here even when saving fails.
                        reiniciarTela();
                    }
                    break;
                default:

                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Tipo da condição de pagamento inválido.");
                    return;
            }

        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro HandleCondicoesPagto: ", ex);
        }
    }

    private boolean verificaCampos() {
        return true;
    }
}
