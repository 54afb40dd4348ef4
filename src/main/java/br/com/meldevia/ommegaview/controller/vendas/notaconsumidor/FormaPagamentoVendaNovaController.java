/*
 * Runs the payment step of a sale. It lists the sale's payment methods and lets the operator type
 * an amount or build one with coin and note buttons. Each payment is recorded on the shared
 * Venda2Global object, and after every change the tables and labels are redrawn from that object's
 * queue and totals. Choosing a method routes by its type: TEF cards go through GerenciadorTEF on a
 * worker thread, composite cheque or card payments open a detail screen, and Pix methods issue a
 * static or dynamic charge with a QR code. A failed TEF or Pix step reverses the last payment.
 * Continuing is allowed only once nothing is left to pay; closing any other way reverses every
 * payment and, if card transactions exist, confirms, prints and cancels them first.
 */
package br.com.meldevia.ommegaview.controller.vendas.notaconsumidor;

import br.com.meldevia.devoktef.GerenciadorTEF;
import br.com.meldevia.devoktef.transacao.StatusTransacao;
import br.com.meldevia.devoktef.transacao.ViaImpressao;
import br.com.meldevia.mkcode.models.Mdl_Col_ahcontas;
import br.com.meldevia.mkcode.models.Mdl_Col_chaves_pix;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Funcao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaconfig.Config;
import br.com.meldevia.ommegaconfig.TipoConfig;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegapix.estruturas.Cob;
import br.com.meldevia.ommegapix.principal.RequisicoesPix;
import br.com.meldevia.ommegautil.NumeroPaleativo;
import br.com.meldevia.ommegavenda.Venda2Global;
import br.com.meldevia.ommegavenda.venda.estruturas.FormaPagamento;
import br.com.meldevia.ommegavenda.venda.estruturas.Grupo_Pagamentos;
import br.com.meldevia.ommegavenda.venda.estruturas.TipoPagamento;
import br.com.meldevia.ommegaview.controller.principal.ExecutaMetodoThreadController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.ommegaview.util.venda.TipoTelaVenda;
import br.com.meldevia.trollcomponent.CustomTableViewOffline;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

public class FormaPagamentoVendaNovaController extends Controller {
    @FXML private LabelValor<Double> lb_totalPagar, lb_valorPago, lb_valorTroco;
    @FXML private TextFieldValor<Double> tf_valorPagar;
    @FXML private CustomTableViewOffline<FormaPagamento> tb_formasPagamento;
    @FXML private TableColumn<FormaPagamento, String> tb_formasPagamento_forma;
    @FXML private CustomTableViewOffline<Grupo_Pagamentos> tb_pagamentos;
    @FXML private TableColumn<Grupo_Pagamentos, String> tb_pagamentos_forma, tb_pagamentos_valor;
    @FXML
    private MaterialButton btn_limpaValor, btn_1Centavo, btn_5Centavos, btn_10Centavos, btn_25Centavos, btn_50Centavos,
                           btn_1Real, btn_2Reais, btn_5Reais, btn_10Reais, btn_20Reais, btn_50Reais, btn_100Reais,
                           btn_200Reais, btn_continuar, btn_creditos, btn_valeCompras, btn_voltar;

    /**
     * The sale being paid; every total and both tables are read from it, and it is replaced by the
     * detail screen's copy after a confirmed composite cheque or card entry.
     */
    private Venda2Global Nota;
    /**
     * Becomes true only when handleContinuar closes with nothing left to pay; close() resets it,
     * so callers read setarValores() after the modal returns to know whether the payments were
     * accepted.
     */
    private boolean setarValores = false;
    /**
     * Total customer credit found by setClasse; while it is zero the credit button stays hidden
     * and selecionaCreditoCliente does nothing.
     */
    private double valorCredito = 0;
    /**
     * Null means the system runs without TEF, which makes handleVoltarTEF return at once.
     */
    private GerenciadorTEF gerenciador;
    /**
     * Polled once a second by the wait dialog in handleVoltarTEF and cleared only at the end of
     * threadCancelamentoParteII, so the dialog stays open until cancellation has finished.
     */
    private boolean threadCancelamento = false;
    /**
     * Carries NSU, network code and authorization from addCartao, which runs on a worker thread,
     * to atualizarPagamentos, which stamps them on the newly added payment row.
     */
    private final TefHolder tefHolder = new TefHolder();

    // Map de forma de pagamento e numero de cartao da loja (para vale compra e vale presente)
    private final Map<Grupo_Pagamentos, Integer> numerosValeCompra = new HashMap<>();

    @Override
    public void init() {
        setTitulo("Forma Pagamento Venda");
        System.out.println("FORMA PAGAMENTO");
    }

    @Override
    protected void iniciarBotoes() {
        // Continue starts disabled; desabilitarCampos enables it only once the balance reaches
        // zero.
        btn_continuar.setDisable(true);
        btn_creditos.setVisible(false);

        addButton(btn_continuar, this::handleContinuar, KeyCode.F5);
        addButton(btn_creditos, this::selecionaCreditoCliente, KeyCode.F9);
        addButton(btn_valeCompras, this::selecionaValeCompras, KeyCode.F10);
        addButton(btn_voltar, this::close, KeyCode.F12, KeyCode.ESCAPE);

        // Each cash button adds to the current amount, e.g. pressing 20 then 0.50 from 0 leaves
        // 20.50 in the field.
        addButton(btn_limpaValor, () -> tf_valorPagar.setValor(0d));
        addButton(btn_1Centavo, () -> acrescentaValor(0.01d));
        addButton(btn_5Centavos, () -> acrescentaValor(0.05d));
        addButton(btn_10Centavos, () -> acrescentaValor(0.1d));
        addButton(btn_25Centavos, () -> acrescentaValor(0.25d));
        addButton(btn_50Centavos, () -> acrescentaValor(0.5d));
        addButton(btn_1Real, () -> acrescentaValor(1d));
        addButton(btn_2Reais, () -> acrescentaValor(2d));
        addButton(btn_5Reais, () -> acrescentaValor(5d));
        addButton(btn_10Reais, () -> acrescentaValor(10d));
        addButton(btn_20Reais, () -> acrescentaValor(20d));
        addButton(btn_50Reais, () -> acrescentaValor(50d));
        addButton(btn_100Reais, () -> acrescentaValor(100d));
        addButton(btn_200Reais, () -> acrescentaValor(200d));
    }

    @Override
    protected void iniciarComponentes() {
        tf_valorPagar.setValor(0d);
        tf_valorPagar.setFormatacao(Formatacao.REAIS);

        lb_totalPagar.setFormatacao(Formatacao.REAIS);
        lb_valorPago.setFormatacao(Formatacao.REAIS);
        lb_valorTroco.setFormatacao(Formatacao.REAIS);

        // ADICIONANDO FUNCIONALIDADES ÀS TECLAS
        addFunction(() -> tf_valorPagar.requestFocus(), KeyCode.F6);
        addFunction(() -> tb_formasPagamento.requestFocus(), KeyCode.F7);
        addFunction(() -> tb_pagamentos.requestFocus(), KeyCode.F8);
        // Shift+M opens currency conversion seeded with the current amount; the field is
        // overwritten only when a positive value comes back, so cancelling leaves it unchanged.
        addFunction(() -> {
            double valorEntregueReais = setTela(ConversaoMoedasController.class, getStage()).showAndWaitRetorno(tf_valorPagar.getValor());
            if (valorEntregueReais > 0)
                tf_valorPagar.setValor(valorEntregueReais);
        }, new KeyCodeCombination(KeyCode.M, KeyCombination.SHIFT_DOWN));
    }
    
    @Override
    protected void iniciarTabelas() {
        // TABELA DE FORMAS DE PAGAMENTO DISPONIVEIS
        tb_formasPagamento.semBerolinha();
        tb_formasPagamento.semHeader();
        tb_formasPagamento.setAjusteAutomatico();
        tb_formasPagamento_forma.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().Descricao));
        // A double-click registers a payment with the clicked method for the amount in the field.
        tb_formasPagamento.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() == 2)
                setaPagamento();
        });

        // TABELA DE PAGAMENTOS JA LANÇADOS
        tb_pagamentos.semBerolinha();
        tb_pagamentos.semHeader();
        tb_pagamentos.setAjusteAutomatico();
        tb_pagamentos_forma.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().Descricao_Forma));
        tb_pagamentos_valor.setCellValueFactory(cellData -> new SimpleObjectProperty<>(Formatacao.VALOR.formata(2, cellData.getValue().Valor)));
        tb_pagamentos.setAlinhamentoManual(tb_pagamentos_valor, Pos.CENTER_RIGHT);
        // Delete acts on key release and removes the selected payment.
        tb_pagamentos.addEventHandler(KeyEvent.KEY_RELEASED, (KeyEvent event) -> {
            if (event.getCode().equals(KeyCode.DELETE))
                cancelamentoPagamento();
        });
        tb_pagamentos.setOnMouseClicked((MouseEvent event) -> {
            // Clicks on an empty payments table are ignored before the double-click check.
            if (tb_pagamentos.getListaAuxiliar().isEmpty())
                return;
            if (event.getClickCount() == 2)
                cancelamentoPagamento();
        });
    }

    @Override
    protected void trocarEnterPorTab() {
        // Enter on the methods table registers a payment instead of moving focus; everywhere else
        // the base behaviour applies.
        if (stage.getScene().getFocusOwner().equals(tb_formasPagamento))
            setaPagamento();
        else
            super.trocarEnterPorTab();
    }

    public Venda2Global getNota() {
        return Nota;
    }

    public boolean setarValores() {
        return setarValores;
    }

    /**
     * Hides the voucher button, so this entry point never fills the voucher map; the call blocks
     * until the screen closes.
     */
    public void showAndWait(Venda2Global venda2Global, GerenciadorTEF gerenciadorTEF, TipoTelaVenda tipoTelaVenda) {
        setClasse(venda2Global, tipoTelaVenda);

        gerenciador = gerenciadorTEF;
        btn_valeCompras.setVisible(false);
        super.showAndWait();
    }
    
    /**
     * Keeps vouchers available and, once the screen closes, returns the map linking payment rows
     * to voucher numbers.
     */
    public Map<Grupo_Pagamentos, Integer> showAndWaitRetorno(Venda2Global venda2Global, GerenciadorTEF gerenciadorTEF, TipoTelaVenda tipoTelaVenda) {
        setClasse(venda2Global, tipoTelaVenda);
        gerenciador = gerenciadorTEF;
        super.showAndWait();
        return numerosValeCompra;
    }

    /**
     * Sums the customer's credit history values in ahcontas for rows flagged as credit control. It
     * returns 0 after an error message when the code is zero or negative, after showing a query
     * failure, or when the sum comes back null. A non-null result is parsed from its text form.
     */
    public double verificaCreditoCliente(int codCliente) {
        if (codCliente <= 0) {
            MensagemConfirmacaoController.criar(getStage())
                    .setIcone(TipoIcone.ERRO)
                    .showAndWait("Erro ao buscar crédito cliente.\nCódigo do cliente não informado");
            return 0d;
        }

        Dao_Select dao_Select = new Dao_Select(Mdl_Tables.ahcontas);
        dao_Select.setFuncaoSelect(Tipo_Funcao.SUM, Mdl_Tables.ahcontas);
        dao_Select.addAbreParanteses();
        dao_Select.addWhere(Tipo_Condicao.AND, 0, Tipo_Operacao.IGUAL, Globais.getInteger(Glo.GCEMP));    // sempre 0
        dao_Select.addWhere(Tipo_Condicao.OR, Mdl_Col_ahcontas.ccodigoemprehistorico, Tipo_Operacao.IGUAL, Globais.getInteger(Glo.GCEMP));    // empresa logada
        dao_Select.addFechaParanteses();
        dao_Select.addWhere(Tipo_Condicao.AND, Mdl_Col_ahcontas.i_ahc_controle_credito, Tipo_Operacao.IGUAL, 1);    // histórico de crédito
        dao_Select.addWhere(Tipo_Condicao.AND, Mdl_Col_ahcontas.cod_cli_his, Tipo_Operacao.IGUAL, codCliente);    // codigo do cliente
        Object objTotJuros;
        try {
            objTotJuros = dao_Select.selectFuncao(Mdl_Col_ahcontas.cvalorcreditohistorico);
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return 0;
        }

        // A null aggregate, as when the customer has no matching rows, is treated as no credit.
        if (objTotJuros != null)
            return Double.parseDouble(objTotJuros.toString());
        else
            return 0d;
    }

    /**
     * Order matters: handleVoltarTEF scans the payment queue for NSUs before limpaPagamentos
     * reverses the payments; swapping them would leave no card transactions to confirm and cancel.
     */
    @Override
    public void close() {
        handleVoltarTEF();
        limpaPagamentos();
        setarValores = false;
        super.close();
    }

    // MÉTODOS PRIVADOS
    private void setClasse(Venda2Global venda2Global, TipoTelaVenda tipoTelaVenda) {
        // Loads the sale, fills the methods table from the sale's own queue and redraws the
        // payments. valorCredito is reset first so credit from an earlier sale never carries over;
        // the credit lookup runs only with permission and on the NOTA_CONSUMIDOR screen type.
        Nota = venda2Global;
        lb_totalPagar.setValor(Nota.Get_Valor_Total_Pagar().toDouble());
        tb_formasPagamento.clear();
        Nota.Get_Formas_Pagamento_Queue().forEach(formaPagamento -> tb_formasPagamento.add(formaPagamento));
        tb_formasPagamento.setItemsTabela();

        atualizarPagamentos();

        // Verifica crédito cliente
        valorCredito = 0;
        boolean mostrarBotaoCredito = false;
        if (Glo.PERMITIR_VENDA_CREDITO_CLIENTE.temPermissao() && tipoTelaVenda == TipoTelaVenda.NOTA_CONSUMIDOR) {
            valorCredito = verificaCreditoCliente(Nota.getCliente().getCodigo());
            if (valorCredito > 0) {
                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait("Cliente possui R$ %s em crédito disponível."
                                .formatted(Formatacao.REAIS.formata(2, valorCredito)));
                mostrarBotaoCredito = true;
            }
        }
        btn_creditos.setVisible(mostrarBotaoCredito);
    }

    /**
     * Refuses to remove a Pix payment, found by matching the row's method code against a method
     * with a nonzero codigoPix, and refuses a Sinal OS payment. Otherwise it drops any voucher
     * link, queues a card NSU for cancellation and reverses the payment by position.
     */
    private void cancelamentoPagamento() {
        if (tb_pagamentos.getItem() == null)
            return;

        final int codigoFormaDePagamento = tb_pagamentos.getItem().Codigo_Forma;
        for (FormaPagamento formaDePagamento : tb_formasPagamento.getListaAuxiliar()) {
            if (formaDePagamento.Codigo == codigoFormaDePagamento && formaDePagamento.codigoPix != 0) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Não é possível excluir PIX da lista de pagamentos.");
                return;
            }
        }

        // PAGAMENTOS
        int index = tb_pagamentos.getSelectionModel().getSelectedIndex();

        if (Nota.Get_Pagamento_Queue().get(index).Sinal_OS == 1) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Não é possível excluir Sinal OS da lista de pagamentos.");
            return;
        }

        if (numerosValeCompra.containsKey(Nota.Get_Pagamento_Queue().get(index)))
            numerosValeCompra.remove(Nota.Get_Pagamento_Queue().get(index));

        // Estorna_Pagamento takes 1-based positions, as limpaPagamentos also shows by counting
        // down to 1; the third row, index 2, becomes payment 3.
        index++;

        // A non-empty NSU marks a card transaction; it is handed to the manager so
        // cancelarTransacoes can undo it when the screen closes.
        if (!tb_pagamentos.getItem().nsu_tef.isEmpty())
            gerenciador.addCancelamento(tb_pagamentos.getItem().nsu_tef);

        estornaPagamento(index);
    }

    private void acrescentaValor(double valor) {
        tf_valorPagar.setValor(tf_valorPagar.getValor() + valor);
    }

    /**
     * Acts only when nothing is left to pay. It calls super.close() directly, skipping this
     * class's close(), so payments are not reversed, card transactions are not cancelled and the
     * flag stays true.
     */
    private void handleContinuar() {
        if (Nota.Get_Valor_Pagar().toDouble() <= 0) {
            setarValores = true;
            super.close();
        }
    }

    /**
     * Does nothing without a manager or without any payment carrying an NSU. Otherwise it starts
     * threadCancelamentoParteI and blocks on a modal wait dialog until the cancellation thread
     * clears the flag.
     */
    private void handleVoltarTEF() {
        // Se não tem gerenciadorTEF, o sistema não usa TEF
        if (gerenciador == null)
            return;

        boolean temTef = false;
        // Every payment is checked; any single non-empty NSU is enough.
        for (Grupo_Pagamentos grupo_Pagamentos : Nota.Get_Pagamento_Queue()) {
            if (!grupo_Pagamentos.nsu_tef.isEmpty())
                temTef = true;
        }
        if (!temTef)
            return;

        threadCancelamento = true;
        new Thread(this::threadCancelamentoParteI).start();

        ExecutaMetodoThreadController executaMetodoThreadController = setTela(ExecutaMetodoThreadController.class, stage, true);
        executaMetodoThreadController.setMetodo(() -> {
            while (threadCancelamento)
                aguardar(1);
        }, "Processando...");
        executaMetodoThreadController.showAndWait();
    }

    /**
     * An interruption is logged and the wait ends early; the polling loop simply checks the flag
     * again.
     */
    private void aguardar(int segundos) {
        try {
            TimeUnit.SECONDS.sleep(segundos);
        } catch (InterruptedException ex) {
            OmmegaLog.exception(ex);
        }
    }

    /**
     * Runs off the FX thread. It first runs the confirmation flow and prints confirmed receipts
     * only if that flow reports success. The notice is then shown on the FX thread, and ParteII
     * starts only after the operator dismisses it.
     */
    private void threadCancelamentoParteI() {
        if (gerenciador.fluxoCNF(StatusTransacao.CONFIRMADO))
            imprimirTEF(StatusTransacao.CONFIRMADO);
        
        Platform.runLater(() -> {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Há transações para cancelar.");
            new Thread(this::threadCancelamentoParteII).start();
        });
    }

    /**
     * A failed cancellation reports the manager's errors on the FX thread, but the cancellation
     * receipts are still printed, the manager is reset and the flag is cleared, releasing the wait
     * dialog.
     */
    private void threadCancelamentoParteII() {
        if (!gerenciador.cancelarTransacoes())
            Platform.runLater(() -> MensagemConfirmacaoController.criar(getStage()).showAndWait(gerenciador.getErros()));

        imprimirTEF(StatusTransacao.CANCELADO);
        gerenciador.reiniciarBanco();
        threadCancelamento = false;
    }

    /**
     * Builds one text from the receipt copies the manager returns, each followed by three blank
     * lines. Cancellations always print both copies in full; other statuses take the customer and
     * establishment copy types from configuration. The text is previewed or sent to the emitter's
     * default printer.
     */
    private void imprimirTEF(StatusTransacao status) {
        Map<String, Object> parametros = new HashMap<>();

        String impressao = "";
        final ViaImpressao[] vias = new ViaImpressao[2];
        if (status == StatusTransacao.CANCELADO) {
            vias[0] = ViaImpressao.COMPLETO;
            vias[1] = ViaImpressao.COMPLETO;
        } else {
            vias[0] = ViaImpressao.get(Config.getInt(TipoConfig.VIA_CLIENTE));
            vias[1] = ViaImpressao.get(Config.getInt(TipoConfig.VIA_ESTABELECIMENTO));
        }
        for (String via : gerenciador.imprimir(status, vias))
            impressao += via + "\n\n\n";

        parametros.put("texto", impressao);
        
        try {
            FuncaoRelatorio funcaoRelatorio = new FuncaoRelatorio("TEF", parametros, getStage());
            if (Nota.getEmissor().comPreview()) {
                funcaoRelatorio.visualizarPDF();
            } else {
                funcaoRelatorio.imprime(Nota.getEmissor().getFormulario1().getImpressoraPadrao());
            }
        } catch (Exception ex) {
            // Called from worker threads, so the error dialog is posted to the FX thread.
            Platform.runLater(() -> MensagemConfirmacaoController.criar(getStage())
                                                                 .showAndWait(TipoMensagem.ERRO_GERAR_RELATORIO, ex));
        }
        // Runs even after a report failure, so old receipt text is not printed again.
        gerenciador.limparImpressoes();
    }
    
    /**
     * Rebuilds the payments table from the sale's queue. When tefHolder holds an NSU, the last
     * row, which is the payment just added by Paga, receives the card data. The holder is then
     * cleared so the data is attached only once.
     */
    private void atualizarPagamentos() {
        tb_pagamentos.clear();
        Nota.Get_Pagamento_Queue().forEach(pagamento -> tb_pagamentos.add(pagamento));
        tb_pagamentos.setItemsTabela();

        if (tefHolder.valido()) {
            tb_pagamentos.getSelectionModel().selectLast();
            
            if (tb_pagamentos.getItem() != null) {
                tb_pagamentos.getItem().bandeira_tef = tefHolder.bandeira;
                tb_pagamentos.getItem().autorizacao_tef = tefHolder.autorizacao;
                tb_pagamentos.getItem().nsu_tef = tefHolder.nsu;
            }

            tefHolder.limpar();
        }

        calculaValores();
    }
    
    /**
     * The amount field is set to the remaining balance, so after each payment it proposes what is
     * still owed, e.g. total 100 with 60 paid shows 40.
     */
    private void calculaValores() {
        lb_valorPago.setValor(Nota.Get_Valor_Pago().toDouble());
        tf_valorPagar.setValor(Nota.Get_Valor_Pagar().toDouble());
        lb_valorTroco.setValor(Nota.Get_Valor_Troco().toDouble());
    }
    
    /**
     * Reverses from the last position down to 1, so removing one payment never shifts the
     * positions still to be reversed; a failure is reported and the loop continues.
     */
    private void limpaPagamentos() {
        for(int i = Nota.Get_Pagamento_Queue().size(); i >= 1; i--)
            try {
                Nota.Estorna_Pagamento(i);
            } catch (Exception ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao estornar pagamento: %s", ex);
            }
    }

    /**
     * Ignores the request with no method selected or a non-positive amount. The payment is
     * recorded with Paga first and then the type-specific step runs; a failed TEF or Pix step
     * reverses that last payment.
     */
    private void setaPagamento() {
        FormaPagamento formasPagamento = tb_formasPagamento.getItem();

        if (formasPagamento == null)
            return;

        if (tf_valorPagar.getValor() <= 0)
            return;

        try {
            // If Paga fails, the screen is refreshed and no TEF, detail or Pix step runs.
            Nota.Paga(formasPagamento.Codigo, new NumeroPaleativo(tf_valorPagar.getValor()));
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao efetuar pagamento: %s", ex);
            refreshTela();
            return;
        }

        // Se utilizar TEF, envia a transação para o software
        if (formasPagamento.Tipo == TipoPagamento.TEF) {
            // The card transaction runs inside the thread dialog; the reversal is posted to the FX
            // thread because estornaPagamento redraws the screen.
            ExecutaMetodoThreadController executaMetodoThreadController = setTela(ExecutaMetodoThreadController.class, stage, true);
            executaMetodoThreadController.setMetodo(() -> {
                if (!addCartao(formasPagamento))
                    Platform.runLater(() -> estornaPagamento(-1));
            }, "Processando...");
            executaMetodoThreadController.showAndWait();
        } else if ((formasPagamento.Tipo == TipoPagamento.cheque || formasPagamento.Tipo == TipoPagamento.cartao) && formasPagamento.composta) {
            PagamentoChequeCartaoNovaController pagamentoChequeCartao = setTela(PagamentoChequeCartaoNovaController.class, getStage(), false);
            pagamentoChequeCartao.setClasse(Nota, formasPagamento);
            pagamentoChequeCartao.showAndWait();

            if (pagamentoChequeCartao.getSetarValores())
                Nota = pagamentoChequeCartao.getNota();
        } else if (formasPagamento.codigoPix != 0) {
            iniciarRequisicaoPix(formasPagamento.codigoPix);
        }

        // Runs after every branch, so totals and enabled fields always reflect the queue.
        refreshTela();
    }

    /**
     * The amount is read before refreshTela runs, so it is still the value just paid. The key row
     * is loaded by code, and a failed lookup reverses the payment. A blank developer key selects a
     * static charge configured with key, account name and city; otherwise a dynamic charge uses
     * certificate, URLs and keys. A false result from either charge reverses the last payment.
     */
    private void iniciarRequisicaoPix(int codigo_pix) {
        final Double valorPix = tf_valorPagar.getValor();

        Model chavePix;
        try {
            chavePix = SelectFactory.createSelect(Mdl_Col_chaves_pix.i_pix_codigo, codigo_pix);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao buscar chave Pix.", ex);
            estornaPagamento(-1);
            return;
        }

        if (chavePix.get(Mdl_Col_chaves_pix.s_pix_chave_desenvolvedor).isBlank()) {
            RequisicoesPix.instancia(chavePix.get(Mdl_Col_chaves_pix.s_pix_chave),
                                     chavePix.get(Mdl_Col_chaves_pix.s_pix_nome_conta),
                                     chavePix.get(Mdl_Col_chaves_pix.s_pix_cidade_conta));

            // The callback opens the QR code screen with what the charge produced and the amount
            // paid.
            if (!RequisicoesPix.instancia().processarCobrancaEstatica(valorPix, p -> setTela(QRCodeController.class, stage).showAndWaitEstatico(p, valorPix)))
                estornaPagamento(-1);
        } else {
            RequisicoesPix.instancia(chavePix.get(Mdl_Col_chaves_pix.s_pix_certificado),
                                     chavePix.get(Mdl_Col_chaves_pix.s_pix_url_auth),
                                     chavePix.get(Mdl_Col_chaves_pix.s_pix_url_request),
                                     chavePix.get(Mdl_Col_chaves_pix.s_pix_chave),
                                     chavePix.get(Mdl_Col_chaves_pix.s_pix_chave_api),
                                     chavePix.get(Mdl_Col_chaves_pix.s_pix_chave_desenvolvedor),
                                     chavePix.get(Mdl_Col_chaves_pix.s_pix_nome_conta),
                                     chavePix.get(Mdl_Col_chaves_pix.s_pix_cidade_conta));

            // The dynamic charge carries a generated txid, the amount and the company name from
            // globals.
            if (!RequisicoesPix.instancia().processarCobrancaDinamica(new Cob(getTxid(), valorPix, Globais.getString(Glo.EMPRESA)),
                                                                      p -> setTela(QRCodeController.class, stage).showAndWaitDinamico(p, valorPix)))
                estornaPagamento(-1);
        }
    }

    /**
     * Appends the current time in milliseconds to the CNPJ global, so two charges issued in the
     * same millisecond would share an id.
     */
    private String getTxid() {
        return Globais.getString(Glo.CNPJ) + System.currentTimeMillis();
    }

    // Cartão de crédito/débito
    private boolean addCartao(FormaPagamento formasPagamento) {
        // Esta função deve ser chamada dentro de uma thread, para que a Thread do javaFX não seja travada.
        gerenciador.setDirReq(formasPagamento.Pasta_TEF + "\\Req");
        gerenciador.setDirResp(formasPagamento.Pasta_TEF + "\\Resp");

        boolean valido = true;

        final var respCartao = gerenciador.addCartao(Utilitarios.somenteDigitos(tf_valorPagar.getText()));
        if (valido && !respCartao.getKey())
            valido = false;

        // On approval the NSU, network code as bandeira and authorization go into tefHolder for
        // atualizarPagamentos. On refusal the holder is cleared so stale data cannot attach to
        // another row. In both cases the manager's messages and errors are shown on the FX thread.
        if (valido) {
            tefHolder.nsu = respCartao.getValue().getNsu();
            tefHolder.bandeira = respCartao.getValue().getCodRede();
            tefHolder.autorizacao = respCartao.getValue().getAutorizacao();

            Platform.runLater(() -> {
                if (!gerenciador.getMensagem().isEmpty())
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(gerenciador.getMensagem());
                if (!gerenciador.getErros().isEmpty())
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(gerenciador.getErros());
            });
        } else {
            tefHolder.limpar();

            Platform.runLater(() -> {
                if (!gerenciador.getMensagem().isEmpty())
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(gerenciador.getMensagem());
                if (!gerenciador.getErros().isEmpty())
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(gerenciador.getErros());
            });
        }

        return valido;
    }

    /**
     * -1 reverses the last installment; any other value is a 1-based payment position. The screen
     * is refreshed either way, even after a failure.
     */
    private void estornaPagamento(int numPagto) {
        if (numPagto == -1) {
            try {
                Nota.Estorna_Ultima_parcela_Pagamento();
            } catch (Exception ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao estornar o último pagamento: %s", ex);
            }
        } else {
            try {
                Nota.Estorna_Pagamento(numPagto);
            } catch (Exception ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao estornar pagamento: %s", ex);
            }
        }
        refreshTela();
    }

    /**
     * While a balance remains, input stays enabled with focus on the amount; at zero, input is
     * locked and focus moves to Continue.
     */
    private void refreshTela() {
        atualizarPagamentos();

        if (Nota.Get_Valor_Pagar().toDouble() > 0) {
            desabilitarCampos(false);
            tf_valorPagar.requestFocus();
        } else {
            desabilitarCampos(true);
            btn_continuar.requestFocus();
        }
    }

    /**
     * Continue always takes the opposite state to the input controls.
     */
    private void desabilitarCampos(boolean desabilitar) {
        tf_valorPagar.setDisable(desabilitar);
        tb_formasPagamento.setDisable(desabilitar);
        btn_continuar.setDisable(!desabilitar);

        btn_limpaValor.setDisable(desabilitar);
        btn_creditos.setDisable(desabilitar);
        btn_valeCompras.setDisable(desabilitar);

        btn_1Centavo.setDisable(desabilitar);
        btn_5Centavos.setDisable(desabilitar);
        btn_10Centavos.setDisable(desabilitar);
        btn_25Centavos.setDisable(desabilitar);
        btn_50Centavos.setDisable(desabilitar);

        btn_1Real.setDisable(desabilitar);
        btn_2Reais.setDisable(desabilitar);
        btn_5Reais.setDisable(desabilitar);
        btn_10Reais.setDisable(desabilitar);
        btn_20Reais.setDisable(desabilitar);
        btn_50Reais.setDisable(desabilitar);
        btn_100Reais.setDisable(desabilitar);
        btn_200Reais.setDisable(desabilitar);
    }

    /**
     * Opens the credit screen only when credit was found, then refreshes because that screen may
     * add payments to the sale.
     */
    private void selecionaCreditoCliente() {
        if (valorCredito > 0) {
            setTela(SelecionaCreditoClienteNovaController.class, getStage(), false).showAndWait(Nota);
            refreshTela();
        }
    }

    /**
     * A voucher number already linked to a payment is rejected. Otherwise the voucher's value and
     * favored code are read from ahcontas by idhistorico and paid. A number with no matching row
     * does nothing.
     */
    private void selecionaValeCompras() {
        int valeCompra = setTela(ValeCompraController.class, getStage(), false).showAndWaitRetorno();
        if (valeCompra > 0) {

            if (numerosValeCompra.containsValue(valeCompra)) {
                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait("Vale-Compra/Vale-Presente já utilizado para pagamento desta venda.");
                return;
            }

            String query = "SELECT cvalorcreditohistorico, ccodigofavorecidohistorico FROM ahcontas WHERE idhistorico = ?;";
            try (PreparedStatement statement = Conexao.get(query)) {
                statement.setInt(1, valeCompra);
                OmmegaLog.sql(statement);
                try (ResultSet resultSet = statement.executeQuery()) {
                    if (resultSet.next()) {
                        pagarComValeCompra(resultSet.getInt("ccodigofavorecidohistorico"),
                                           resultSet.getDouble("cvalorcreditohistorico"));
                        // The last row is the voucher payment just added, because
                        // pagarComValeCompra ends by rebuilding the table from the queue; if that
                        // payment throws, this link is skipped and the catch shows the error.
                        numerosValeCompra.put(tb_pagamentos.getItems().get(tb_pagamentos.getItems().size() - 1), valeCompra);
                    }
                }
            } catch (Exception ex) {
                MensagemConfirmacaoController.criar(getStage())
                                            .showAndWait("Erro ao buscar Vale-Compra/Vale-Presente.", ex);
            }
        }
    }

    /**
     * Uses the favored code as the payment method code; any failure from Paga is rethrown with a
     * fixed message, and the screen is refreshed only on success.
     */
    private void pagarComValeCompra(int codigoFavorecido, double valor) throws Exception {
        try {
            Nota.Paga(codigoFavorecido, new NumeroPaleativo(valor), 1);
        } catch (Exception ex) {
            throw new Exception("Erro ao efetuar pagamento com Vale-Compra/Vale-Presente.");
        }
        refreshTela();
    }
    
    /**
     * A holder counts as filled by its NSU alone; limpar() empties all three fields together.
     */
    private class TefHolder {

        protected String nsu = null;
        protected String autorizacao = null;
        protected String bandeira = null;

        public TefHolder() {
            limpar();
        }

        private void limpar() {
            this.nsu = null;
            this.autorizacao = null;
            this.bandeira = null;
        }

        private boolean valido() {
            return this.nsu != null;
        }
    }
}
