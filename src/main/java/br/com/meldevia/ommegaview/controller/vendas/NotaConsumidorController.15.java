package br.com.meldevia.ommegaview.controller.vendas;
import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Cliente;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Condicao_Pagamento;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Pagamentos;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Totais_Venda;
import br.com.meldevia.devoktef.GerenciadorTEF;
import br.com.meldevia.mkcode.models.Mdl_Col_ahcontas;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.misc.TelaMotivoEstorno2Controller;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.tabelas.vendedores.TabelaVendedoresController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.CancelaItemNotaConsumidorController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.CondicaoPagamentoController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.FormaPagamentoVendaController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.PrestacoesVendaController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.estorno.EstornoCancelarItemNotaFiscal;
import br.com.meldevia.ommegaview.util.estorno.EstornoVendaComAtraso;
import br.com.meldevia.ommegaview.util.venda.TipoTelaVenda;
import br.com.meldevia.ommegaview.util.venda.validacao.TipoValidacaoVenda;
import br.com.meldevia.ommegaview.util.venda.validacao.ValidacaoVendaTeste;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.awt.MouseInfo;
import java.awt.Point;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javafx.fxml.FXML;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;

public class NotaConsumidorController extends Controller {

    boolean imprimirRelatorioCompraParaPresente = false;
    
    /**
     * When false, an a vista sale is saved without opening the payment form.
     */
    private boolean transacaoValidaFaturamento = true;
    
    /**
     * The load flags below record where the sale came from. They steer both the choice of payment
     * condition and the reuse of installments.
     */
    private boolean cargaPedido;
    private boolean cargaAlterada;
    private double percentualJurosPedido;
    private int codPedido;
    /**
     * Null means a single pedido. Otherwise the keys are the pedido codes of a combined load.
     * osCargaMultipla follows the same convention for OS codes.
     */
    private HashMap<Integer, String> pedidosCargaMultipla = null;
    private int codDav;
    private boolean davCarregada;
    private int codPreVenda;
    private boolean preVendaCarregada;
    private int codOS;
    
    private HashMap<Integer, String> osCargaMultipla = null;
    private boolean osCarregada;
    private Grupo_Cliente Grupo_Cliente;
    private Grupo_Totais_Venda Grupo_Totais_Venda;
    
    private Classe_Venda Nota = new Classe_Venda();
    private GerenciadorTEF gerenciador = null;
    private ValidacaoVendaTeste validacaoVendaTeste;

    private Map<Grupo_Pagamentos, Integer> numerosValeCompra = new HashMap<>();
    
    private enum TipoSelecaoPagamento {
        RAPIDO_A_VISTA, RAPIDO_A_PRAZO, NORMAL
    };
    
    /**
     * Any loaded pedido, DAV, pre-venda or OS is marked as changed. The a prazo flow then stops
     * reusing the installments stored with the loaded document.
     */
    private void verificaAlteracaoCarga() {

        if (cargaPedido || davCarregada || preVendaCarregada || osCarregada) {

            cargaAlterada = true;
        }
    }
    
    /**
     * Codes of 0 or less from the vendor table mean nothing was chosen, and the current vendor is
     * kept.
     */
    private void selecionaVendedor() {

        int cod_vendedor = setTela(TabelaVendedoresController.class, getStage(), false)
                .showAndWaitRetorno();

        if (cod_vendedor > 0) {

            setDadosVendedor(cod_vendedor);
        }
    }

    @FXML
    private ContextMenu contextMenuTabPreco;

    @FXML
    private AnchorPane panel;

    /**
     * Toggles the price-table menu, opening it at the current mouse position.
     */
    private void selecionaTabelaPreco() {

        Point ponteiroMouse = MouseInfo.getPointerInfo().getLocation();

        if (!contextMenuTabPreco.isShowing()) {

            contextMenuTabPreco.show(panel, ponteiroMouse.getX(), ponteiroMouse.getY());
        } else {

            contextMenuTabPreco.hide();
        }
    }

    @FXML
    private TableView<ObjetoTabela> tv_produtos;

    /**
     * Cancels one item by its 1-based number. The number is used both with Nota and as the table
     * row index (numero - 1), so the table order must match item numbering in Nota.
     */
    private void handleCancelarItem() {

        if (tv_produtos.getItems().size() > 0) {

            if (validacaoVendaTeste.validar(TipoValidacaoVenda.CANCELAR_ITEM)) {
                CancelaItemNotaConsumidorController cc =
                        setTela(CancelaItemNotaConsumidorController.class, getStage(),
                        false);
                // The dialog is placed at the left edge, level with btn_aux4.
                cc.getStage().setX(0);
                cc.getStage().setY(btn_aux4.getLayoutY());
                int numeroItem = cc.showAndWaitRetorno();

                if (numeroItem > 0) {
                    if (!Nota.Cancela_Item(numeroItem)) {
                        // A "não encontrado" error gets a short message. Every other failure shows
                        // the code, error and function reported by Nota.
                        if (Nota.Get_Error().contains("não encontrado")) {

                            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.ERRO)
                                    .showAndWait("Erro ao cancelar item na nota fiscal.\n"
                                            + "Item nº " + numeroItem + " não encontrado.");
                        } else {
                            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.ERRO)
                                    .showAndWait("Erro ao cancelar item na nota fiscal.\n"
                                            + "Retorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error()
                                            + "\nFunção: " + Nota.Get_Error_Function());
                        }
                    } else {
                        // The row stays in the table, only marked as cancelled. This keeps later
                        // item numbers aligned with the row indexes.
                        Item item = tv_produtos.getItems().get(numeroItem - 1).getProduto();
                        item.setCancelado(true);

                        verificaAlteracaoCarga();

                        calcularSubTotal();

                        // The reversal motive is asked only after Nota has accepted the
                        // cancellation, and it receives the cancelled item.
                        setTela(TelaMotivoEstorno2Controller.class, getStage(), true)
                                .showAndWaitRetorno(new EstornoCancelarItemNotaFiscal(
                                                validacaoVendaTeste.getUsuario(), Nota, item)
                                );

                        tv_produtos.refresh();
                    }
                }
            }
        } else {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Caixa Livre. Nenhum item disponível para cancelar.");
        }

        // Focus returns to code and quantity entry in all cases, including refusals and errors.
        focusCodigoQuantidadade();
    }

    /**
     * Applies the OS down payments (sinais) to Nota as payments. It does nothing unless an OS was
     * loaded, and it runs just before the payment form opens so that form sees them.
     */
    private void carregarSinalOS() {
        if (!osCarregada) {
            return;
        }

        // Sinal entries are the ahcontas rows with i_ahc_tip_lancto = 2 tied to the loaded OS,
        // either the single codOS or every key of osCargaMultipla. Both queries must use the same
        // filter so that the count matches the number of rows walked below.
        StringBuilder queryCount = new StringBuilder();
        queryCount.append("SELECT Count(*) FROM ahcontas ");
        queryCount.append("WHERE i_ahc_tip_lancto = 2 ");
        queryCount.append("AND i_ahc_ide_oservico ");
        if (osCargaMultipla != null) {
            // The OS codes are written into the SQL text by turning the key set's toString into a
            // list, e.g. keys {12, 40} give "[12, 40]" and then "IN (12, 40)". An empty map would
            // produce "IN ()".
            queryCount.append("IN ").append(osCargaMultipla.keySet().toString().replace("[", "(").replace("]", ")"));
        } else {
            queryCount.append("=").append(codOS);
        }
        queryCount.append(";");

        int qtdSinal = 0;

        StringBuilder queryValores = new StringBuilder();
        queryValores.append("SELECT ccodigofavorecidohistorico, ");
        queryValores.append("cvalorcreditohistorico ");
        queryValores.append("FROM ahcontas ");
        queryValores.append("WHERE i_ahc_tip_lancto = 2 ");
        queryValores.append("AND i_ahc_ide_oservico ");
        if (osCargaMultipla != null) {
            queryValores.append("IN ").append(osCargaMultipla.keySet().toString().replace("[", "(").replace("]", ")"));
        } else {
            queryValores.append("=").append(codOS);
        }
        queryValores.append(" ORDER BY idhistorico;");

        List<Model> listaSinal = new ArrayList<>();

        try {
            Conexao.conectar();
            PreparedStatement statement = Conexao.getConnection().prepareStatement(queryCount.toString());
            OmmegaLog.sql(statement);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                qtdSinal = resultSet.getInt(1);
            }

            statement = Conexao.getConnection().prepareStatement(queryValores.toString());
            OmmegaLog.sql(statement);
            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                Model model = new Model(Mdl_Tables.ahcontas);
                model.put(resultSet, Mdl_Col_ahcontas.ccodigofavorecidohistorico,
                        Mdl_Col_ahcontas.cvalorcreditohistorico);
                listaSinal.add(model);
            }

        } catch (NoQueryException | SQLException ex) {
            // On a query error the message is shown and execution falls through to the loop. Any
            // rows read before the failure are still applied.
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }

        // o último sinal da lista recebe 1 no último argumento
        int i = 0;
        // Each sinal row is passed to Nota.Paga in idhistorico order, and only the row whose
        // position equals the separate COUNT gets 1 as its last argument. If the count query fails
        // or returns 0, qtdSinal stays 0 and no row is flagged; with three rows and qtdSinal 3,
        // the calls pass 0, 0, 1.
        for (Model model : listaSinal) {
            i++;
            Nota.Paga(model.getInteger(Mdl_Col_ahcontas.ccodigofavorecidohistorico),
                    model.getDouble(Mdl_Col_ahcontas.cvalorcreditohistorico),
                    1, i == qtdSinal ? 1 : 0);
        }
    }
    
    /**
     * Finishes the sale. It first requires a positive net total and a loaded payment-condition
     * table. It then picks a condition, either from the dialog (NORMAL) or as the first queue
     * entry of Tipo 1 (RAPIDO_A_VISTA) or Tipo 2 (RAPIDO_A_PRAZO), collects payment and saves. Any
     * failed step returns and leaves Nota as it is.
     */
    private void handleCondicoesPagto(TipoSelecaoPagamento tipo_codicao_pagamento) {

        if (Nota.Get_Total_Liquido() <= 0) {

            MensagemConfirmacaoController.criar(getStage()).showAndWait("Não há itens vendidos. "
                    + "Não é possível finalizar a venda.");

            return;
        }

        // The condition table is loaded only for a sale typed from scratch. Loaded pedido, DAV,
        // pre-venda or OS sales reuse the conditions already on Nota.
        if (!cargaPedido && !davCarregada && !preVendaCarregada && !osCarregada
                && !carregaTabelaCondicaoPagamento()) {

            return;
        }

        if (Nota.Calcula_Total_Venda()) {

            Grupo_Totais_Venda = Nota.Get_Totais_Venda();
            Grupo_Condicao_Pagamento grupo_condicao_pagamento = null;

            if (tipo_codicao_pagamento == TipoSelecaoPagamento.NORMAL) {

                int codigo_condicao_selecionada = setTela(CondicaoPagamentoController.class, getStage(), false)
                        .showAndWaitRetorno(
                                Nota.Get_Condicao_Pagamento_Queue(),
                                Formatacao.VALOR.formata(2, Grupo_Totais_Venda.Total_Liquido),
                                Nota.Get_Condicao_Pagamento(),
                                transacaoValidaFaturamento
                        );
                for (int i = 0; i < Nota.Get_Condicao_Pagamento_Queue().size(); i++) {

                    if (Nota.Get_Condicao_Pagamento_Queue().get(i).Codigo == codigo_condicao_selecionada) {

                        grupo_condicao_pagamento = Nota.Get_Condicao_Pagamento_Queue().get(i);
                        break;
                    }
                }
            } else {

                for (Grupo_Condicao_Pagamento condicao_pagamento : Nota.Get_Condicao_Pagamento_Queue()) {

                    if (tipo_codicao_pagamento == TipoSelecaoPagamento.RAPIDO_A_VISTA && condicao_pagamento.Tipo == 1) {

                        grupo_condicao_pagamento = condicao_pagamento;
                        break;
                    }

                    if (tipo_codicao_pagamento == TipoSelecaoPagamento.RAPIDO_A_PRAZO && condicao_pagamento.Tipo == 2) {

                        grupo_condicao_pagamento = condicao_pagamento;
                        break;
                    }
                }
            }

            // This covers a dialog closed without a matching code, and a quick selection when no
            // condition of that Tipo exists. Both end the flow silently.
            if (grupo_condicao_pagamento == null) {
                return;
            }

            // The entry permission is set before the condition code, so it is in place when
            // Set_Condicao_Pagamento is applied.
            if (!Nota.Set_Permite_Entrada(grupo_condicao_pagamento.Com_Entrada)) {

                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar parâmetro de permissão de entrada na condição de pagamento.\n"
                        + "Retorno: " + Nota.Get_Error_Code()
                        + "\nErro: " + Nota.Get_Error()
                        + "\nFunção: " + Nota.Get_Error_Function());

                return;
            }

            if (!Nota.Set_Condicao_Pagamento(grupo_condicao_pagamento.Codigo)) {

                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar condição de pagamento na venda.\n"
                        + "Retorno: " + Nota.Get_Error_Code()
                        + "\nErro: " + Nota.Get_Error()
                        + "\nFunção: " + Nota.Get_Error_Function());

                return;
            }

            boolean valido = false;
            // Tipos not listed here leave valido false and stop the sale.
            switch (Nota.getTipoCondicao()) {
                case A_VISTA:
                    valido = validacaoVendaTeste.validar(TipoValidacaoVenda.A_VISTA);
                    break;
                case A_PRAZO:
                    valido = validacaoVendaTeste.validar(TipoValidacaoVenda.A_PRAZO);
                    break;
            }
            if (!valido) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Validação Inválida");
                return;
            }

            // The motive screen always opens before payment, whatever it returns.
            setTela(TelaMotivoEstorno2Controller.class, getStage())
                    .showAndWaitRetorno(new EstornoVendaComAtraso(
                                    validacaoVendaTeste.getUsuario(),
                                    Nota)
                    );

            if (Globais.getInteger(Glo.i_par_rg_presente) == 1) {
                imprimirRelatorioCompraParaPresente
                        = MensagemConfirmacaoController.criar(getStage())
                        .showAndWait("A compra é para presente?",
                                TipoBotao.SIM, TipoBotao.NAO) == TipoBotao.SIM;
            }

            switch (Nota.Get_Tipo_Condicao()) {

                case 1:

                    if (!transacaoValidaFaturamento) {

                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Transação isenta de pagamento.");

                    } else {

                        FormaPagamentoVendaController formaPagamento = setTela(FormaPagamentoVendaController.class, getStage(), false);
                        // carregarSinalOS is called only on this a vista path with faturamento
                        // required. An a prazo sale never gets OS sinais applied here.
                        carregarSinalOS();
                        // The vale compra numbers chosen in the form are kept in
                        // numerosValeCompra. This happens before setarValores is checked, so they
                        // are replaced even when the form is abandoned.
                        numerosValeCompra = formaPagamento.showAndWaitRetorno(
                                Nota, gerenciador, TipoTelaVenda.NOTA_CONSUMIDOR);
                        if (!formaPagamento.setarValores()) {
                            return;
                        }
                        // The form hands back its own Nota, which replaces the field. Later steps
                        // such as gravaNota must use this returned instance.
                        Nota = formaPagamento.getNota();

                    }

                    try {

                        if (gravaNota()) {
                            OmmegaLog.debug("grava nota OK");

                            // Nota is cleared only after a successful save. On failure the sale is
                            // kept so it can be retried.
                            limpaNota();

                        } else {
                            OmmegaLog.debug("grava nota ERRO");
                        }
                    } catch (Exception ex_teste) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(ex_teste);
                    }

                    break;

                case 2:

                    if (Grupo_Cliente.Bloqueia_Vendas_APrazo) {

                        MensagemConfirmacaoController.criar(getStage()).showAndWait("O cliente " + Grupo_Cliente.Codigo
                                + " - " + Grupo_Cliente.Nome
                                + " não possui permissão para efetuar compras a prazo.");

                        return;
                    }

                    // A fresh sale lets Nota split the installments with the configured quebra
                    // type. A loaded document keeps its own interest rate and installment plan.
                    if (!cargaPedido && !davCarregada && !preVendaCarregada && !osCarregada) {

                        if (!Nota.Set_Quebra(Globais.getInteger(Glo.i_tem_tipo_quebra))) {
                            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.ERRO)
                                    .showAndWait("Erro ao setar condição de pagamento na venda.\n"
                                            + "Retorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error()
                                            + "\nFunção: " + Nota.Get_Error_Function());

                            return;
                        }
                    } else {

                        if (!Nota.Set_Juro(percentualJurosPedido)) {
                            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.ERRO)
                                    .showAndWait("Erro ao setar juros.\n"
                                            + "Retorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error()
                                            + "\nFunção: " + Nota.Get_Error_Function());

                            return;
                        }

                        if (!Nota.Calcula_Parcelas()) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao calcular parcelas.\n"
                                    + "Retorno: " + Nota.Get_Error_Code()
                                    + "\nErro: " + Nota.Get_Error()
                                    + "\nFunção: " + Nota.Get_Error_Function());

                            return;
                        }

                        // The original installments of the pedido are reused only while the load
                        // is unchanged and came from a single pedido. Otherwise cargaPedido is
                        // cleared, so a later pass treats the sale as no longer a pedido load.
                        if (!cargaAlterada && pedidosCargaMultipla == null) {

                            if (!carregaPrestacoesPedido(codPedido)) {
                                return;
                            }

                        } else {

                            cargaPedido = false;
                        }

                        // DAV and pre-venda installments are reloaded only when no item has
                        // changed since the load. Once cargaAlterada is set, the recalculated
                        // parcelas are used instead.
                        if (!cargaAlterada) {

                            if (davCarregada && !carregaPrestacoesDav(codDav)) {
                                return;
                            }

                            if (preVendaCarregada && !carregaPrestacoesPreVenda(codPreVenda)) {
                                return;
                            }
                        }
                    }

                    PrestacoesVendaController prestacoesVenda = setTela(PrestacoesVendaController.class, getStage(), false);
                    // The second argument tells the installments screen whether the loaded
                    // installments are still untouched.
                    prestacoesVenda.setClasse(Nota, !cargaAlterada);
                    prestacoesVenda.showAndWait();

                    if (prestacoesVenda.setarValores()) {

                        Nota = prestacoesVenda.getNota();

                        // A down payment collects its value through the same payment form as an a
                        // vista sale.
                        if (Nota.Get_Valor_Entrada() > 0) {

                            FormaPagamentoVendaController formaPagamento = setTela(FormaPagamentoVendaController.class,
                                    getStage(), false);
                            numerosValeCompra = formaPagamento.showAndWaitRetorno(
                                    Nota, gerenciador, TipoTelaVenda.NOTA_CONSUMIDOR);
                            if (!formaPagamento.setarValores()) {
                                return;
                            }
                            Nota = formaPagamento.getNota();

                        }

                        try {

                            if (gravaNota()) {
                                OmmegaLog.debug("grava nota OK");
                                limpaNota();

                            } else {
                                OmmegaLog.debug("grava nota ERRO");
                            }
                        } catch (Exception ex_teste) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex_teste);
                        }
                    }

                    break;

                default:

                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Tipo da condição de pagamento inválido.");

                    break;
            }

        } else {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao calcular totais venda.\n"
                    + "Retorno: " + Nota.Get_Error_Code()
                    + "\nErro: " + Nota.Get_Error()
                    + "\nFunção: " + Nota.Get_Error_Function());
        }
    }

    @FXML
    private MaterialButton btn_aux4;

}
