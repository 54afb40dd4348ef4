package br.com.meldevia.ommegaview.controller.vendas;
import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Cliente;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Dados_Transportadora;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Emissor;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Empresa;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Item;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Operacao;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Totais_Venda;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Vendedor;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Volume;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.misc.TelaMotivoEstorno2Controller;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.AtalhoSelecionaPedidoController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.ConsultaPrecoNotaConsumidorController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.FormaPagamentoVendaRapidaController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.NotaFiscalCpfCnpjConsumidorController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.NotaFiscalInformacoesController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.util.estorno.EstornoCancelarNotaFiscal;
import br.com.meldevia.ommegaview.util.venda.TipoTelaVenda;
import br.com.meldevia.ommegaview.util.venda.validacao.TipoValidacaoVenda;
import br.com.meldevia.ommegaview.util.venda.validacao.ValidacaoVendaTeste;
import br.com.meldevia.trollcomponent.TextFieldValor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;

public class NotaConsumidorController extends Controller {

    private final List<Produto> promocaoProdutoAtacado = new ArrayList<>();

    @FXML
    private TextFieldValor<String> tf_buscaProduto;

    @FXML
    private TextFieldValor<Double> tf_qtde;

    @FXML
    private TableView<ObjetoTabela> tv_produtos;

    @FXML
    private Label lb_cliente;

    @FXML
    private TextFieldValor<Double> tf_desconto, tf_despesas, tf_percDespesas;

    @FXML
    private Label lb_subTotal;

    // Variaveis de class
    private ArrayList<String> listaBuffer = null;
    private int contItem = 0;
    private String ufClienteClasse = "";
    private int codigoClienteClasse = 0;
    private int codigoTabelaPreco = 0;
    private boolean transacaoValidaFaturamento = true;
    private double percMaxDescontoTransacao = 0;
    private int mensagemPadraoNota = 0;
    private int mensagemPadraoBoleto = 0;

    // Variaveis carga pedido _ recebe escopo carga
    private boolean cargaTotalPedido, cargaPedido, cargaAlterada;
    private double percentualJurosPedido;
    private int codPedido, numeroPedido;
    private HashMap<Integer, String> pedidosCargaMultipla = null;

    // Variaveis carga DAV _ recebe escopo carga
    private boolean cargaTotalDav;
    private double percentualJurosDav;
    private int numeroDav;
    private boolean davCarregada;

    // Variaveis pre carga _ recebe escopo carga
    private boolean cargaTotalPreVenda;
    private double percentualJurosPreVenda;
    private int numeroPreVenda;
    private boolean preVendaCarregada;

    // Variaveis carga OS _ recebe escopo carga
    private boolean cargaTotalOS;
    private double percentualJurosOS;
    private int numeroOS;
    private HashMap<Integer, String> osCargaMultipla = null;
    private boolean osCarregada;

    private Grupo_Cliente Grupo_Cliente;
    private Grupo_Vendedor Grupo_Vendedor;
    private Grupo_Volume Grupo_Volume;
    private Grupo_Dados_Transportadora Grupo_Dados_Transportadora;
    private Grupo_Empresa Grupo_Empresa;
    private Grupo_Emissor Grupo_Emissor;
    private Grupo_Operacao Grupo_Operacao;
    private Grupo_Item Grupo_Item;
    private Grupo_Totais_Venda Grupo_Totais_Venda;

    private double valorFrete = 0;
    private int tipoFrete = 0;
    private double percDespesas = 0;

    private Classe_Venda Nota = new Classe_Venda();
    private NotaFiscalInformacoesController notaFiscalInformacoes;
    private NotaFiscalCpfCnpjConsumidorController notaFiscalCpfCnpj;
    private DoubleProperty percDesconto_teste = new SimpleDoubleProperty(0);
    private BooleanProperty executaAnimacaoCaixaLivre = new SimpleBooleanProperty(true);
    private ValidacaoVendaTeste validacaoVendaTeste;

    private void handleOpcoesNotaFiscal() {
        // Result codes come from OpcoesVendaController; only 2, 5, 7, 8, 9 and 10 are acted on
        // here, and any other value closes the options screen with no action. The first argument
        // tells that screen whether the sale already has items.
        switch (setTela(OpcoesVendaController.class, stage, false)
                .showAndWaitRetorno(Nota.Get_Quantidade_Itens() > 0, TipoTelaVenda.NOTA_CONSUMIDOR)) {
            case 2:
                handleNotaFiscalInformacoes();
                break;
            case 5:
                selecionaDav();
                break;
            case 7:
                selecionaPreVenda();
                break;
            case 8:
                cancelarNota();
                break;
            case 9:
                selecionaOS();
                break;
            case 10:
                selecionaPedido();
                break;
            default:
                break;
        }
    }

    /**
     * Cancelling needs both a SIM answer and a passing CANCELAR_VENDA validation; because of
     * short-circuit evaluation the validation runs only after the user confirms. The sale is
     * cleared after the reversal screen returns, whatever that screen reports.
     */
    private void cancelarNota() {
        if (MensagemConfirmacaoController.criar(getStage()).showAndWait("Deseja realmente cancelar a nota fiscal?",
                TipoBotao.SIM, TipoBotao.NAO) == TipoBotao.SIM
                && validacaoVendaTeste.validar(TipoValidacaoVenda.CANCELAR_VENDA)) {
            setTela(TelaMotivoEstorno2Controller.class, getStage(), true).showAndWaitRetorno(new EstornoCancelarNotaFiscal(validacaoVendaTeste.getUsuario(), Nota));
            limpaNota();
        }
    }

    /**
     * Fields are pushed into the information dialog before it opens and read back after it closes,
     * so volume, freight, carrier and insurance are re-applied even when the user changes nothing.
     */
    private void handleNotaFiscalInformacoes() {

        notaFiscalInformacoes.setaGrupos(Nota.Get_Dados_Volume(), Nota.Get_Dados_Cliente(), tipoFrete,
                valorFrete, Nota.Get_Dados_Transportadora());
        notaFiscalInformacoes.showAndWait();

        setDadosVolume(notaFiscalInformacoes.getPesoLiquido(), notaFiscalInformacoes.getPesoBruto(),
                notaFiscalInformacoes.getQtdeTransportada(), notaFiscalInformacoes.getEspecie(),
                notaFiscalInformacoes.getMarca(), notaFiscalInformacoes.getNumeracao());

        setTipoFrete(notaFiscalInformacoes.getTipoFrete(), notaFiscalInformacoes.getValorFrete());

        setDadosTransportadora(notaFiscalInformacoes.getCodTransportadora());

        // When the insurance value is rejected, the load-change check runs before the error
        // message, and the subtotal is still recalculated below.
        if (!Nota.Set_Seguro_Venda(notaFiscalInformacoes.getValorSeguro())) {
            verificaAlteracaoCarga();
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar seguro.\n" + Nota.Get_Error()
                    + "\n" + Nota.Get_Error_Function());
        }
        calcularSubTotal();
    }

    /**
     * CPF/CNPJ entry is allowed only when the current client's name equals CONSUMIDOR, ignoring
     * case. If the values are accepted but no name was typed, the label keeps its previous text;
     * if they are rejected, the label returns to the client's own code and name and the dialog
     * values are cleared.
     */
    private void handleInclusaoCpfCnpj() {
        if (Grupo_Cliente.Nome.equalsIgnoreCase("CONSUMIDOR")) {
            notaFiscalCpfCnpj.showAndWait();
            if (notaFiscalCpfCnpj.setarValores()) {
                
                if (!notaFiscalCpfCnpj.getNome().isEmpty()) {
                    lb_cliente.setText(Grupo_Cliente.Codigo + "-" + notaFiscalCpfCnpj.getNome());
                }
            } else {
                lb_cliente.setText(Grupo_Cliente.Codigo + "-" + Grupo_Cliente.Nome);
                notaFiscalCpfCnpj.limpaValores();
            }
        } else {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Inclusão de CPF/CNPJ só poderá ser realizada para clientes com nome CONSUMIDOR.");
        }
    }

    private void handleConsultaPreco() {
        setTela(ConsultaPrecoNotaConsumidorController.class, getStage(), false)
                .showAndWait(codigoTabelaPreco);
    }

    /**
     * A pedido can only be loaded into an empty sale. A returned code of 0 or less means nothing
     * was chosen; a failed load clears the whole sale so no partial data remains.
     */
    private void handleCarregaPedidoAtalho() {
        if (Nota.Get_Quantidade_Itens() > 0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Não é possível carregar um pedido após o início da venda de itens.");
        } else {
            int cod_pedido = setTela(AtalhoSelecionaPedidoController.class, getStage(), false).showAndWaitRetorno();
            if (cod_pedido > 0 && !carregarPedido(cod_pedido)) {
                limpaNota();
            }
        }
    }

    /**
     * Quick cash close-out. Each check below stops the flow with a message: no positive net total,
     * an unreadable payment-condition table, no favorecido configured for the quick key
     * (GF_AVI_DIN equal to 0), or a failure while computing totals.
     */
    private void fechamentoRapidoDinheiro() {
        if (Nota.Get_Total_Liquido() <= 0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Não há itens vendidos. Não é possível finalizar a venda.");
        } else if (carregaTabelaCondicaoPagamento()) {
            if (Globais.getInteger(Glo.GF_AVI_DIN) == 0) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Favorecido não definido para tecla de pagamento rápido.");
            } else {
                // Totals must be recalculated before any payment, because the amount offered to
                // the payment dialog comes from Get_Total_Liquido.
                if (!Nota.Calcula_Total_Venda()) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao calcular totais venda.\nRetorno: "
                            + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                } else {
                    Grupo_Totais_Venda = Nota.Get_Totais_Venda();

                    // Limpa lista de parcelas caso não esteja vazia
                    Nota.Get_Pagamento_Queue().clear();

                    // Payment condition 1 is set only after the dialog is confirmed, and it must
                    // be of tipo 1 (a vista). A transaction that is not valid for billing is
                    // refused at this point, even after that condition has been accepted.
                    final FormaPagamentoVendaRapidaController pagamentoRapido = setTela(FormaPagamentoVendaRapidaController.class, getStage(), false);
                    if (pagamentoRapido.showAndWaitRetorno(Nota.Get_Total_Liquido())) {
                        if (!Nota.Set_Condicao_Pagamento(1)) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar condição de pagamento na venda.\nRetorno: "
                                    + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                        } else if (Nota.Get_Tipo_Condicao() != 1) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Condição de pagamento código 1 deve ser a vista para tecla de pagamento rápido.");
                        } else if (!transacaoValidaFaturamento) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Transação isenta de pagamento.");
                        } else if (!Nota.Paga(Globais.getInteger(Glo.GF_AVI_DIN), pagamentoRapido.getValorPago().doubleValue())) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao efetuar pagamento.\nRetorno: "
                                    + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                        } else {
                            try {
                                // The sale is cleared only after a successful write; on a false
                                // result or an exception the sale stays loaded so it can be tried
                                // again.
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
                    }
                }
            }
        }
    }

    /**
     * Resets the sale and every per-sale field to the starting state, then sets the defaults
     * again. Returns false at the first default that cannot be applied, and the remaining steps
     * are then skipped. Fields already reset stay reset, so a false return can leave the screen
     * half initialised.
     */
    private boolean limpaNota() {
        if (Nota.Limpa_Venda()) {
            setaTamanhoTableView();
            contItem = 0;
            listaBuffer = new ArrayList<>();
            tv_produtos.getItems().clear();
            Grupo_Cliente = new Grupo_Cliente();
            ufClienteClasse = "";
            codigoClienteClasse = 0;
            Grupo_Vendedor = new Grupo_Vendedor();
            Grupo_Volume = new Grupo_Volume();
            Grupo_Dados_Transportadora = new Grupo_Dados_Transportadora();
            Grupo_Empresa = new Grupo_Empresa();
            Grupo_Emissor = new Grupo_Emissor();
            Grupo_Operacao = new Grupo_Operacao();
            Grupo_Item = new Grupo_Item();
            Grupo_Totais_Venda = new Grupo_Totais_Venda();
            codPedido = 0;
            numeroPedido = 0;
            cargaTotalPedido = false;
            cargaPedido = false;
            cargaAlterada = false;
            percentualJurosPedido = 0;
            pedidosCargaMultipla = null;
            percDespesas = 0;
            cargaTotalDav = false;
            percentualJurosDav = 0;
            numeroDav = 0;
            davCarregada = false;
            cargaTotalPreVenda = false;
            percentualJurosPreVenda = 0;
            numeroPreVenda = 0;
            preVendaCarregada = false;
            cargaTotalOS = false;
            percentualJurosOS = 0;
            numeroOS = 0;
            osCarregada = false;
            osCargaMultipla = null;
            lb_subTotal.setText("0.00");
            tf_buscaProduto.setValor("");
            tf_qtde.setValor(1.00);
            tf_desconto.setText("0.00");
            tf_despesas.setText("0.00");
            percDesconto_teste.setValue(0);
            tf_percDespesas.setText("0.00");
            notaFiscalInformacoes.limpaValores();
            notaFiscalCpfCnpj.limpaValores();

            // Volume, freight (tipo 9, value 0) and carrier 0 are written into the sale object so
            // it begins with explicit defaults.
            if (!setDadosVolume(0.0, 0.0, 0, "", "", "")) {
                return false;
            }
            // MAX_DESC is read as a string and parsed, so a non-numeric or missing setting throws
            // NumberFormatException out of this method.
            percMaxDescontoTransacao = Double.parseDouble(Globais.getString(Glo.MAX_DESC));
            mensagemPadraoNota = Globais.getInteger(Glo.MSG_PADRAO);
            mensagemPadraoBoleto = Globais.getInteger(Glo.MSG_BOLETO);
            if (!setTipoFrete(9, 0)) {
                return false;
            }
            if (!setDadosTransportadora(0)) {
                return false;
            }
            // Date, company, purpose of operation (1), issuer, entity and nature of operation run
            // in this order, and each must succeed before the next runs; the default client is set
            // only after all of them.
            if (!setDataEmissao()) {
                return false;
            }
            if (!setDadosEmpresa()) {
                return false;
            }
            if (!setFinalidadeOperacao(1)) {
                return false;
            }
            if (!setDadosEmissor()) {
                return false;
            }
            if (!setEntidade()) {
                return false;
            }
            if (!setDadosOperacao(Globais.getInteger(Glo.Nat_Padrao))) {
                return false;
            }

            notaFiscalInformacoes.getTa_obsPedido().setText("");
            notaFiscalInformacoes.getLb_obsPedido().setVisible(false);
            notaFiscalInformacoes.getTa_obsPedido().setVisible(false);

            // If the default client from CLI_PADRA cannot be set, the user is asked to pick one
            // instead of aborting the reset.
            if (!setDadosCliente(Globais.getInteger(Glo.CLI_PADRA))) {
                selecionaCliente();
            }
            
            parametrosSelecaoInicial();
            focusCodigoQuantidadade();
            executaAnimacaoCaixaLivre.setValue(true);
            promocaoProdutoAtacado.clear();
            
            // The validator is built on the freshly cleared sale. It is created last so that it
            // sees the defaults set above; if creating it fails, the reset reports failure.
            try {
                validacaoVendaTeste = new ValidacaoVendaTeste(Nota);
            } catch (Exception ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return false;
            }
            
        } else {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao limpar venda.\nErro: " + Nota.Get_Error());
            return false;
        }
        return true;
    }

    /**
     * The three parameters hold the order, 1 to 3, in which the opening selection screens appear.
     * A parameter outside 1..3 never matches, so its screen is skipped. Two parameters with the
     * same value run in the fixed order of client first, then vendedor.
     */
    private void parametrosSelecaoInicial() {
        for (int i = 1; i <= 3; i++) {
            if (i == Globais.getInteger(Glo.i_par_seleciona_cliente_inicio_venda)) {
                selecionaCliente();
            }
            if (i == Globais.getInteger(Glo.i_par_seleciona_tela_padroes_inicio_venda)) {
                // TODO: FALTA INFORMAÇÕES
            }
            if (i == Globais.getInteger(Glo.i_par_seleciona_vendedor_inicio_venda)) {
                selecionaVendedor();
            }
        }
    }

}
