/*
 * JavaFX payment screen for a sale: it lists the sale's payment forms, lets the operator build an
 * amount, and applies that amount to the Classe_Venda held in Nota through Paga, then runs the
 * form's extra steps. Those steps are a TEF card transaction on a background thread, a cheque/card
 * sub-screen, or a PIX charge with QR code; customer credit and gift vouchers are also applied
 * here. tefHolder carries card data from the TEF thread to the table rebuild, and
 * numerosValeCompra ties payment rows to voucher numbers. One of the showAndWait variants must run
 * first, because it calls setClasse, which sets Nota. Closing cancels TEF transactions and
 * reverses every payment; only continuing with nothing left to pay sets setarValores.
 */
package br.com.meldevia.ommegaview.controller.vendas.notaconsumidor;

import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Formas_Pagamento;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Pagamentos;
import br.com.meldevia.devoktef.GerenciadorTEF;
import br.com.meldevia.devoktef.transacao.StatusTransacao;
import br.com.meldevia.devoktef.transacao.Transacao;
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
import javafx.util.Pair;

public class FormaPagamentoVendaController extends Controller {
    
    @FXML private LabelValor<Double>                            lb_totalPagar;
    @FXML private LabelValor<Double>                            lb_valorPago;
    @FXML private TextFieldValor<Double>                        tf_valorPagar;
    @FXML private LabelValor<Double>                            lb_valorTroco;
    @FXML private CustomTableViewOffline<Grupo_Formas_Pagamento>tb_formasPagamento;
    @FXML private TableColumn<Grupo_Formas_Pagamento, String>   tb_formasPagamento_forma;
    @FXML private CustomTableViewOffline<Grupo_Pagamentos>      tb_pagamentos;
    @FXML private TableColumn<Grupo_Pagamentos, String>         tb_pagamentos_forma;
    @FXML private TableColumn<Grupo_Pagamentos, String>         tb_pagamentos_valor;
    @FXML private MaterialButton                                btn_limpaValor;
    @FXML private MaterialButton                                btn_1Centavo;
    @FXML private MaterialButton                                btn_5Centavos;
    @FXML private MaterialButton                                btn_10Centavos;
    @FXML private MaterialButton                                btn_25Centavos;
    @FXML private MaterialButton                                btn_50Centavos;
    @FXML private MaterialButton                                btn_1Real;
    @FXML private MaterialButton                                btn_2Reais;
    @FXML private MaterialButton                                btn_5Reais;
    @FXML private MaterialButton                                btn_10Reais;
    @FXML private MaterialButton                                btn_20Reais;
    @FXML private MaterialButton                                btn_50Reais;
    @FXML private MaterialButton                                btn_100Reais;
    @FXML private MaterialButton                                btn_200Reais;
    @FXML private MaterialButton                                btn_continuar;
    @FXML private MaterialButton                                btn_creditos;
    @FXML private MaterialButton                                btn_valeCompras;
    @FXML private MaterialButton                                btn_voltar;
    
    /**
     * Sale being paid; replaced by the cheque/card sub-screen's copy when that screen confirms.
     */
    private Classe_Venda                                        Nota;
    /**
     * True only after handleContinuar closes with nothing left to pay; close resets it so a
     * cancelled screen reports false.
     */
    private boolean                                             setarValores = false;
    /**
     * Customer credit loaded in setClasse; selecionaCreditoCliente does nothing while it is zero.
     */
    private double                                              valorCredito = 0;
    /**
     * Set by both showAndWait variants; when null, handleVoltarTEF skips TEF cancellation on
     * close.
     */
    private GerenciadorTEF                                      gerenciador;
    /**
     * Polled once per second by the waiting dialog in handleVoltarTEF; threadCancelamentoParteII
     * clears it to release the dialog.
     */
    private boolean                                             threadCancelamento = false;
    /**
     * Filled by addCartao on the TEF thread and consumed by atualizarPagamentos, which copies it
     * onto the newest payment row.
     */
    private final TefHolder                                     tefHolder = new TefHolder();
    /**
     * Maps each voucher payment row to its voucher number, so one voucher cannot pay the same sale
     * twice and removing the row frees it; showAndWaitRetorno returns this map.
     */
    private final Map<Grupo_Pagamentos, Integer>                numerosValeCompra = new HashMap<>();
        
    @Override
    public void init() {
        setTitulo("Forma Pagamento Venda");
    }
    
    @Override
    protected void iniciarBotoes() {
        // Continue stays disabled until refreshTela finds nothing left to pay; the credit button
        // stays hidden until setClasse finds credit.
        btn_continuar.setDisable(true);
        btn_creditos.setVisible(false);
        
        addButton(btn_continuar, this::handleContinuar,KeyCode.F5);
        addButton(btn_creditos, this::selecionaCreditoCliente,KeyCode.F9);
        addButton(btn_valeCompras, this::selecionaValeCompras,KeyCode.F10);
        addButton(btn_voltar, this::close,KeyCode.F12,KeyCode.ESCAPE);
        
        // Coin and note buttons add to the current amount instead of replacing it, e.g. 10.00 plus
        // the 0.25 button gives 10.25; only this button resets it to zero.
        addButton(btn_limpaValor, () -> tf_valorPagar.setValor(0.0));
        addButton(btn_1Centavo, () -> acrescentaValor(0.01));
        addButton(btn_5Centavos, () -> acrescentaValor(0.05));
        addButton(btn_10Centavos, () -> acrescentaValor(0.10));
        addButton(btn_25Centavos, () -> acrescentaValor(0.25));
        addButton(btn_50Centavos, () -> acrescentaValor(0.50));
        addButton(btn_1Real, () -> acrescentaValor(1.0));
        addButton(btn_2Reais, () -> acrescentaValor(2.0));
        addButton(btn_5Reais, () -> acrescentaValor(5.0));
        addButton(btn_10Reais, () -> acrescentaValor(10.0));
        addButton(btn_20Reais, () -> acrescentaValor(20.0));
        addButton(btn_50Reais, () -> acrescentaValor(50.0));
        addButton(btn_100Reais, () -> acrescentaValor(100.0));
        addButton(btn_200Reais, () -> acrescentaValor(200.0));
    }
    
    @Override
    protected void iniciarComponentes() {
        tf_valorPagar.setValor(0.0);
        tf_valorPagar.setFormatacao(Formatacao.REAIS);
        lb_totalPagar.setFormatacao(Formatacao.REAIS);
        lb_valorPago.setFormatacao(Formatacao.REAIS);
        lb_valorTroco.setFormatacao(Formatacao.REAIS);
        
        // F6 to F8 move focus between the amount and the two tables without the mouse.
        addFunction(() -> tf_valorPagar.requestFocus(), KeyCode.F6);
        addFunction(() -> tb_formasPagamento.requestFocus(), KeyCode.F7);
        addFunction(() -> tb_pagamentos.requestFocus(), KeyCode.F8);
        // Shift+M opens currency conversion seeded with the current amount; a result of zero or
        // less leaves the amount unchanged.
        addFunction(() -> {
            double valorEntregueReais = setTela(ConversaoMoedasController.class, getStage()).showAndWaitRetorno(tf_valorPagar.getValor());
            if (valorEntregueReais > 0.0)
                tf_valorPagar.setValor(valorEntregueReais);
        },
                    new KeyCodeCombination(KeyCode.M, KeyCombination.SHIFT_DOWN));
    }
    
    @Override
    protected void iniciarTabelas() {
        tb_formasPagamento.semBerolinha();
        tb_formasPagamento.semHeader();
        tb_formasPagamento.setAjusteAutomatico();
        tb_formasPagamento_forma.setCellValueFactory( param -> new SimpleObjectProperty<>(param.getValue().Descricao));
        
        // Double-clicking a payment form applies it with the typed amount, the same as Enter in
        // trocarEnterPorTab.
        tb_formasPagamento.setOnMouseClicked(event -> { if (event.getClickCount() == 2) setaPagamento(); });
        
        tb_pagamentos.semBerolinha();
        tb_pagamentos.semHeader();
        tb_pagamentos.setAjusteAutomatico();
        tb_pagamentos_forma.setCellValueFactory( param -> new SimpleObjectProperty<>(param.getValue().Descricao_Forma));
        // Amounts are shown with two decimal places.
        tb_pagamentos_valor.setCellValueFactory( param -> new SimpleObjectProperty<>(Formatacao.VALOR.formata(2, param.getValue().Valor)));
        tb_pagamentos.setAlinhamentoManual(tb_pagamentos_valor, Pos.CENTER_RIGHT);
        
        // Delete or a double-click reverses the selected payment; the mouse handler also ignores
        // clicks on an empty table, and cancelamentoPagamento returns early when no row is
        // selected.
        tb_pagamentos.addEventHandler(KeyEvent.KEY_RELEASED, event -> { if (event.getCode().equals(KeyCode.DELETE)) cancelamentoPagamento(); });
        tb_pagamentos.setOnMouseClicked(event -> {
            if (tb_pagamentos.getListaAuxiliar().isEmpty()) return;
            if (event.getClickCount() == 2) cancelamentoPagamento();
        });
    }
    
    @Override
    protected void trocarEnterPorTab() {
        // Enter on the payment forms table applies the payment instead of moving focus to the next
        // field.
        if (stage.getScene().getFocusOwner().equals(tb_formasPagamento))
            setaPagamento();
        else
            super.trocarEnterPorTab();
    }
    
    public Classe_Venda    getNota()        { return Nota;         }
    /**
     * Read by the caller after the screen closes to learn whether the payments were confirmed.
     */
    public boolean          setarValores()   { return setarValores; }
    
    /**
     * Hides the voucher button, so this variant never produces voucher payments.
     */
    public void showAndWait(Classe_Venda classe_Venda, GerenciadorTEF gerenciadorTEF, TipoTelaVenda tipoTelaVenda) {
        setClasse(classe_Venda, tipoTelaVenda);
        this.gerenciador = gerenciadorTEF;
        btn_valeCompras.setVisible(false);
        super.showAndWait();
    }
    
    /**
     * Returns the controller's own map, keyed by the payment rows that were paid with vouchers.
     */
    public Map<Grupo_Pagamentos, Integer> showAndWaitRetorno(Classe_Venda classe_Venda, GerenciadorTEF gerenciadorTEF, TipoTelaVenda tipoTelaVenda) {
        setClasse(classe_Venda, tipoTelaVenda);
        this.gerenciador = gerenciadorTEF;
        super.showAndWait();
        return numerosValeCompra;
    }
    
    /**
     * Sums cvalorcreditohistorico over ahcontas rows for the customer whose credit-control flag is
     * 1 and that match the current company. A customer code of zero or less shows an error and
     * returns 0. A query failure shows the exception and returns 0, and a null sum, as when no
     * rows match, also returns 0.
     */
    public double verificaCreditoCliente(int codCliente) {
        if (codCliente <= 0) {
            MensagemConfirmacaoController.criar(getStage())
                    .setIcone(TipoIcone.ERRO)
                    .showAndWait("Erro ao buscar crédito cliente."
                            + "\nCódigo do cliente não informado");
            return 0.0;
        }
        
        Dao_Select dao_Select = new Dao_Select(Mdl_Tables.ahcontas);
        
        dao_Select.setFuncaoSelect(Tipo_Funcao.SUM,Mdl_Tables.ahcontas);
        // The parentheses keep the OR between the two company conditions from combining with the
        // AND conditions that follow, so the credit-flag and customer filters apply in both cases.
        dao_Select.addAbreParanteses(); 
        dao_Select.addWhere(Tipo_Condicao.AND, 0, Tipo_Operacao.IGUAL, Globais.getInteger(Glo.GCEMP));
        dao_Select.addWhere(Tipo_Condicao.OR, Mdl_Col_ahcontas.ccodigoemprehistorico, Tipo_Operacao.IGUAL, Globais.getInteger(Glo.GCEMP));
        dao_Select.addFechaParanteses();
        dao_Select.addWhere(Tipo_Condicao.AND, Mdl_Col_ahcontas.i_ahc_controle_credito, Tipo_Operacao.IGUAL, 1);
        dao_Select.addWhere(Tipo_Condicao.AND, Mdl_Col_ahcontas.cod_cli_his, Tipo_Operacao.IGUAL, codCliente);
        
        Object objTotJuros;
        try {
            objTotJuros = dao_Select.selectFuncao(Mdl_Col_ahcontas.cvalorcreditohistorico);
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return 0.0;
        }

        // The aggregate result is converted to a double through its text form.
        if (objTotJuros != null)
            return Double.parseDouble(objTotJuros.toString());

        return 0.0;
    }
    
    /**
     * The order matters: handleVoltarTEF finds TEF payments by scanning the payment queue for
     * NSUs, so it must run before limpaPagamentos empties that queue.
     */
    @Override
    public void close() {
        handleVoltarTEF();
        limpaPagamentos();
        setarValores = false;
        super.close();
    }
    
    /**
     * Loads the total, the payment forms and any existing payments into the screen, then looks up
     * customer credit only when credit sales are permitted and the screen is a consumer note.
     */
    private void setClasse(Classe_Venda classe_Venda, TipoTelaVenda tipoTelaVenda) {
        Nota = classe_Venda;
        lb_totalPagar.setValor(Nota.Get_Valor_Total_Pagar());
        tb_formasPagamento.clear();
        Nota.Get_Formas_Pagamento_Queue().forEach(formaPagamento -> tb_formasPagamento.add(formaPagamento));
        tb_formasPagamento.setItemsTabela();
        // Also puts the remaining balance into the amount field, through calculaValores.
        atualizarPagamentos();
        
        // Credit is reset on every load, so an earlier customer's credit cannot carry over.
        valorCredito = 0;
        boolean mostrarBotaoCredito = false;
        if (Glo.PERMITIR_VENDA_CREDITO_CLIENTE.temPermissao() && tipoTelaVenda == TipoTelaVenda.NOTA_CONSUMIDOR) {
            valorCredito = verificaCreditoCliente(Nota.Get_Dados_Cliente().Codigo);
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
     * Refuses to remove PIX payments, meaning rows whose form code matches a form with a nonzero
     * codigoPix, and rows flagged Sinal_OS. Otherwise it drops any voucher mapping, registers a
     * TEF NSU with the manager, and reverses the payment.
     */
    private void cancelamentoPagamento() {
        if (tb_pagamentos.getItem() == null) return;
        
        int codigoFormaDePagamento = tb_pagamentos.getItem().Codigo_Forma;
        
        for (Grupo_Formas_Pagamento formaDePagamento : tb_formasPagamento.getListaAuxiliar()) {
            if (formaDePagamento.Codigo == codigoFormaDePagamento && formaDePagamento.codigoPix != 0) {
                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait("Não é possível excluir PIX da lista de pagamentos.");
                return;
            }
        }
        
        // The table is rebuilt from Get_Pagamento_Queue in the same order, so the selected row
        // index is also the queue index.
        int index = tb_pagamentos.getSelectionModel().getSelectedIndex();
        if (Nota.Get_Pagamento_Queue().get(index).Sinal_OS == 1) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Não é possível excluir Sinal OS da lista de pagamentos.");
            return;
        }
        
        if (numerosValeCompra.containsKey(Nota.Get_Pagamento_Queue().get(index)))
            numerosValeCompra.remove(Nota.Get_Pagamento_Queue().get(index));
        
        // Estorna_Pagamento usa posição iniciada em 1
        index++;
        
        // Only card rows carry an NSU, written by atualizarPagamentos from tefHolder.
        if (!tb_pagamentos.getItem().nsu_tef.isEmpty())
            gerenciador.addCancelamento(tb_pagamentos.getItem().nsu_tef);
        
        estornaPagamento(index);
    }
    
    private void acrescentaValor(double valor) {
        tf_valorPagar.setValor(tf_valorPagar.getValor() + valor);
    }
    
    /**
     * Payments stay open while anything is owed. It calls super.close so the overridden close does
     * not reverse the payments and reset setarValores.
     */
    private void handleContinuar() {
        if (Nota.Get_Valor_Pagar() <= 0) {
            setarValores = true;
            super.close();
        }
    }
    
    /**
     * Does nothing unless the manager is set and some payment has an NSU. The flag is raised
     * before the worker thread starts, so the modal wait loop cannot see false and exit early; the
     * dialog stays open until threadCancelamentoParteII clears the flag.
     */
    private void handleVoltarTEF() {
        if (gerenciador == null) return;
        
        boolean temTef = false;
        for (Grupo_Pagamentos grupo_Pagamentos : Nota.Get_Pagamento_Queue())
            if (!grupo_Pagamentos.nsu_tef.isEmpty())
                temTef = true;
        
        if (!temTef) return;

        threadCancelamento = true;
        new Thread(this::threadCancelamentoParteI).start();
        
        ExecutaMetodoThreadController executaMetodoThreadController = setTela(ExecutaMetodoThreadController.class, stage, true);
        executaMetodoThreadController.setMetodo(() -> {
            while(threadCancelamento)
                aguardar(1);
        }, "Processando...");
        executaMetodoThreadController.showAndWait();
    }
    
    /**
     * An interruption is only logged, so the wait loop simply checks the flag again.
     */
    private void aguardar(int segundos) {
        try {
            TimeUnit.SECONDS.sleep(segundos);
        } catch (InterruptedException ex) {
            OmmegaLog.exception(ex);
        }
    }
    
    /**
     * Runs off the FX thread. It confirms pending transactions and prints their receipts, then
     * shows the notice on the FX thread. Part II starts only after the operator dismisses that
     * notice.
     */
    private void threadCancelamentoParteI() {
        if (gerenciador.fluxoCNF(StatusTransacao.CONFIRMADO))
            imprimirTEF(StatusTransacao.CONFIRMADO);
        
        Platform.runLater(() -> {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Há transações para cancelar.");
            new Thread(this::threadCancelamentoParteII).start();
        });
    }
    
    /**
     * Cancels the registered transactions and prints the cancellation receipts. Errors are shown
     * through Platform.runLater because this runs on a worker thread. Clearing the flag last
     * releases the waiting dialog in handleVoltarTEF.
     */
    private void threadCancelamentoParteII() {
        if (!gerenciador.cancelarTransacoes())
            Platform.runLater(() -> MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(gerenciador.getErros()));
        
        imprimirTEF(StatusTransacao.CANCELADO);
        gerenciador.reiniciarBanco();
        threadCancelamento = false;
    }
    
    /**
     * Cancellations print both copies in full; confirmations print the client and merchant copies
     * in the configured formats. Each returned copy is followed by three line breaks and sent as
     * "texto" to the TEF report.
     */
    private void imprimirTEF(StatusTransacao status) {
        Map<String, Object> parametros = new HashMap<>();
        String impressao = "";
        
        ViaImpressao[] vias = new ViaImpressao[2];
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
            // The emitter settings choose between a PDF preview and direct printing on the default
            // printer.
            if (Nota.Get_Dados_Emissor().Com_Preview)
                funcaoRelatorio.visualizarPDF();
            else
                funcaoRelatorio.imprime(Nota.Get_Dados_Emissor().Impressora_Padrao);
            
            
        }catch(Exception ex) {
            // Errors are shown through Platform.runLater because this method is also called from
            // the cancellation worker threads.
            Platform.runLater(() -> MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(TipoMensagem.ERRO_GERAR_RELATORIO, ex));
        }
        // Runs whether or not printing failed, so stale receipts are not printed again.
        gerenciador.limparImpressoes();
    }
    
    /**
     * Rebuilds the table from the sale's queue. Pending TEF data is assumed to belong to the
     * newest payment, which is the last row, and is cleared after copying so it applies only once.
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
     * The amount field is reset to the remaining balance, so the next payment defaults to it. For
     * example, a total of 100 with 30 paid shows 70.
     */
    private void calculaValores() {
        lb_valorPago.setValor(Nota.Get_Valor_Pago());
        tf_valorPagar.setValor(Nota.Get_Valor_Pagar());
        lb_valorTroco.setValor(Nota.Get_Valor_Troco());
    }
    
    /**
     * Reverses from the last position to the first, using 1-based positions, so each removal
     * leaves the lower positions valid. For example, a size of 3 reverses 3, then 2, then 1.
     */
    private void limpaPagamentos() {
        for(int i = Nota.Get_Pagamento_Queue().size(); i >= 1; i--) {
            if (!Nota.Estorna_Pagamento(i)) {
                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait(getMensagemErro("Erro ao estornar pagamento."));
            }
        }
    }
    
    /**
     * Needs a selected form and a positive amount. The payment is registered with Paga before any
     * card, cheque or PIX step, so each failure path undoes it with estornaPagamento(-1).
     */
    private void setaPagamento() {
        Grupo_Formas_Pagamento formasPagamento = tb_formasPagamento.getItem();
        if (formasPagamento == null) return;
        if (tf_valorPagar.getValor() <= 0) return;
        
        if (!Nota.Paga(formasPagamento.Codigo, tf_valorPagar.getValor())) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(getMensagemErro("Erro ao efetuar pagamento."));
            return;
        }
        
        // Type 2 runs the TEF card transaction on a background thread inside a modal wait dialog.
        // A failure reverses the last payment on the FX thread.
        if (formasPagamento.Tipo == 2) {
            ExecutaMetodoThreadController executaMetodoThreadController = setTela(ExecutaMetodoThreadController.class, stage, true);
            executaMetodoThreadController.setMetodo(() -> {
                if (!addCartao(formasPagamento))
                    Platform.runLater(() -> estornaPagamento(-1));
            }, "Processando...");
            executaMetodoThreadController.showAndWait();
        }
        else if ((formasPagamento.Tipo == 4 || formasPagamento.Tipo == 5) && formasPagamento.composta) {
            PagamentoChequeCartaoController pagamentoChequeCartao = setTela(PagamentoChequeCartaoController.class, getStage(), false);
            pagamentoChequeCartao.setClasse(Nota, formasPagamento);
            pagamentoChequeCartao.showAndWait();
            if (pagamentoChequeCartao.getSetarValores())
                Nota = pagamentoChequeCartao.getNota();
        } 
        else if (formasPagamento.codigoPix != 0) {
            iniciarRequisicaoPix(formasPagamento.codigoPix);
        }
        // Runs after the modal dialogs close, so tefHolder is already filled when the table is
        // rebuilt.
        refreshTela();
    }
    
    private void iniciarRequisicaoPix(int codigo_pix) {
        // Read before refreshTela runs, so it still holds the amount just paid.
        Double valorPix = tf_valorPagar.getValor();
        
        Model chavePix;
        try {
            chavePix = SelectFactory.createSelect(Mdl_Col_chaves_pix.i_pix_codigo, codigo_pix);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao buscar chave Pix.",ex);
            estornaPagamento(-1);
            return;
        }

        // A blank developer key means a static charge built from the key, account name and city.
        // Otherwise a dynamic charge uses the certificate, URLs and API keys with a new txid. In
        // both cases the QR screen is opened by the callback, and a false result reverses the last
        // payment.
        if (chavePix.get(Mdl_Col_chaves_pix.s_pix_chave_desenvolvedor).isBlank()) {
            RequisicoesPix.instancia(chavePix.get(Mdl_Col_chaves_pix.s_pix_chave),
                                    chavePix.get(Mdl_Col_chaves_pix.s_pix_nome_conta),
                                    chavePix.get(Mdl_Col_chaves_pix.s_pix_cidade_conta));
            if(!RequisicoesPix.instancia().processarCobrancaEstatica(valorPix, p -> setTela(QRCodeController.class, stage).showAndWaitEstatico(p, valorPix)))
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
            Cob cobranca = new Cob(getTxid(), valorPix, Globais.getString(Glo.EMPRESA));
            if(!RequisicoesPix.instancia().processarCobrancaDinamica(cobranca, p -> setTela(QRCodeController.class, stage).showAndWaitDinamico(p, valorPix)))
                estornaPagamento(-1);
        }
    }
    
    /**
     * The company CNPJ followed by the current epoch milliseconds, so txids differ unless two
     * charges are created in the same millisecond.
     */
    private String getTxid() {
        return Globais.getString(Glo.CNPJ)+System.currentTimeMillis();
    }
    
    /**
     * Runs on a background thread. The request and response folders sit under the form's TEF
     * folder. The amount is sent as the amount field's text reduced to its digits, so 12,50
     * becomes 1250.
     */
    private boolean addCartao(Grupo_Formas_Pagamento formasPagamento) {
        gerenciador.setDirReq(formasPagamento.Pasta_TEF+"\\Req");
        gerenciador.setDirResp(formasPagamento.Pasta_TEF+"\\Resp");

        boolean valido = true;
        Pair<Boolean, Transacao> respCartao = gerenciador.addCartao(Utilitarios.somenteDigitos(tf_valorPagar.getText()));
        if(valido && !respCartao.getKey())
            valido = false;

        // On success the NSU, network code and authorisation are held for atualizarPagamentos to
        // attach to the new row; on failure the holder is cleared so nothing is attached. In
        // either case, messages and errors from the manager go to the FX thread.
        if(valido) {
            tefHolder.nsu = respCartao.getValue().getNsu();
            tefHolder.bandeira = respCartao.getValue().getCodRede();
            tefHolder.autorizacao = respCartao.getValue().getAutorizacao();
            Platform.runLater(() -> {
                if (!gerenciador.getMensagem().isEmpty())
                    MensagemConfirmacaoController.criar(getStage())
                        .showAndWait(gerenciador.getMensagem());
                if (!gerenciador.getErros().isEmpty())
                    MensagemConfirmacaoController.criar(getStage())
                            .showAndWait(gerenciador.getErros());
            });
        }
        else {
            tefHolder.limpar();
            Platform.runLater(() -> {
                if (!gerenciador.getMensagem().isEmpty())
                    MensagemConfirmacaoController.criar(getStage())
                        .showAndWait(gerenciador.getMensagem());
                if (!gerenciador.getErros().isEmpty())
                    MensagemConfirmacaoController.criar(getStage())
                            .showAndWait(gerenciador.getErros());
            });
        }
        return valido;
    }
    
    /**
     * -1 reverses the last partial payment; any other value is a 1-based position in the payment
     * queue. The screen is refreshed even when the reversal fails.
     */
    private void estornaPagamento(int numPagto) {
        if (numPagto == -1) {
            if (!Nota.Estorna_Ultima_parcela_Pagamento()) {
                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait(getMensagemErro("Erro ao estornar o último pagamento."));
            }
        } else {
            if (!Nota.Estorna_Pagamento(numPagto)) {
                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait(getMensagemErro("Erro ao estornar pagamento."));
            }
        }
        refreshTela();
    }
    
    /**
     * While a balance remains, input stays enabled and focus goes to the amount. When it reaches
     * zero, input is locked and focus moves to continue.
     */
    private void refreshTela() {
        atualizarPagamentos();
        if (Nota.Get_Valor_Pagar() > 0) {
            desabilitarCampos(false);
            tf_valorPagar.requestFocus();
        } else {
            desabilitarCampos(true);
            btn_continuar.requestFocus();
        }
    }
    
    private void desabilitarCampos(boolean desabilitar) {
        tf_valorPagar.setDisable(desabilitar);
        tb_formasPagamento.setDisable(desabilitar);
        // Continue is always in the opposite state to the input controls.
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
     * The credit screen changes Nota directly, so only a refresh is needed afterwards.
     */
    private void selecionaCreditoCliente() {
        if (valorCredito > 0) {
            setTela(SelecionaCreditoClienteController.class, getStage(), false).showAndWait(Nota);
            refreshTela();
        }
    }
    
    /**
     * A voucher number of zero or less means no selection. A voucher already mapped to a payment
     * is rejected. Otherwise its value and favoured code are read from ahcontas and paid, and the
     * newest table row is mapped to the voucher number.
     */
    private void selecionaValeCompras() {
        int valeCompra = setTela(ValeCompraController.class, getStage(), false).showAndWaitRetorno();
        if (valeCompra > 0) {
            if (numerosValeCompra.containsValue(valeCompra)) {
                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait("Vale-Compra/Vale-Presente já utilizado para pagamento desta venda.");
                return;
            }
            
            String query = """
                           SELECT cvalorcreditohistorico, ccodigofavorecidohistorico
                           FROM ahcontas
                           WHERE idhistorico = ?;""";
            
            try (PreparedStatement statement = Conexao.get(query)) {
                statement.setInt(1, valeCompra);
                OmmegaLog.sql(statement);
                try (ResultSet resultSet = statement.executeQuery()) {
                    if (resultSet.next()) {
                        pagarComValeCompra(resultSet.getInt("ccodigofavorecidohistorico"),
                                resultSet.getDouble("cvalorcreditohistorico"));
                        // pagarComValeCompra has already refreshed the table, so the last row is
                        // the voucher payment just added.
                        numerosValeCompra.put(tb_pagamentos
                                .getItems()
                                .get(tb_pagamentos
                                        .getItems()
                                        .size()-1), valeCompra);
                    }
                }
            } catch (Exception ex) {
                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait("Erro ao buscar Vale-Compra/Vale-Presente.", ex);
            }
        }
    }
    
    /**
     * The favoured code from the voucher record is passed to Paga as the first argument, with the
     * flag true. A false return becomes an exception for the caller's handler.
     */
    private void pagarComValeCompra(int codigoFavorecido, double valor) throws Exception {
        if (!Nota.Paga(codigoFavorecido, valor, true))
            throw new Exception("Erro ao efetuar pagamento com Vale-Compra/Vale-Presente.");
        refreshTela();
    }
    
    /**
     * Adds the sale's last error code, message and failing function, one per line, beneath the
     * given text.
     */
    private String getMensagemErro(String mensagem) {
        return "%s\nRetorno: %s\nErro: %s\nFunção: %s"
                .formatted(mensagem,
                        Nota.Get_Error_Code(),
                        Nota.Get_Error(),
                        Nota.Get_Error_Function());
    }
    
    // Guarda os dados da última transação TEF até serem aplicados ao pagamento na tabela
    private class TefHolder {
        /**
         * Null means no card data is pending; valido checks only this field.
         */
        protected String nsu = null;
        protected String autorizacao = null;
        protected String bandeira = null;

        public TefHolder() {
            limpar();
        }

        private void limpar() {
            nsu = null;
            autorizacao = null;
            bandeira = null;
        }

        private boolean valido() {
            return nsu != null;
        }
    }
}
