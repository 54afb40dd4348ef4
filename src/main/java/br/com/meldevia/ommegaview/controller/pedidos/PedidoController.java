/*
 * Runs a JavaFX order-entry screen that builds a sale in a Venda2Global object and saves it as an
 * order, with its items and installments, in the pedidos tables. verificacao finds the operator's
 * order series and creates the first venda. Field actions, lookup callbacks and shortcut keys then
 * change that one object, and every change refreshes the item table and the subtotal label.
 * handlePagamento picks a payment condition and calls gravarPedido, which first reverses every
 * order loaded through carregarPedidos and then inserts a new header, item and installment rows in
 * one transaction. Loaded orders are marked in use through codPedidosCarregados until the screen
 * saves, cancels or closes.
 */
package br.com.meldevia.ommegaview.controller.pedidos;

import br.com.meldevia.dirpath.DirPath;
import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_atransportadora;
import br.com.meldevia.mkcode.models.Mdl_Col_duplicata_pedido;
import br.com.meldevia.mkcode.models.Mdl_Col_itens_pedidos;
import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.mkcode.models.Mdl_Col_pedidos;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegautil.NumeroPaleativo;
import br.com.meldevia.ommegavenda.Venda2Global;
import br.com.meldevia.ommegavenda.banco.BancoCliente;
import br.com.meldevia.ommegavenda.banco.BancoEmissor;
import br.com.meldevia.ommegavenda.banco.BancoEmpresa;
import br.com.meldevia.ommegavenda.banco.BancoItem;
import br.com.meldevia.ommegavenda.banco.BancoOperacao;
import br.com.meldevia.ommegavenda.banco.BancoTransportadora;
import br.com.meldevia.ommegavenda.banco.BancoVendedor;
import br.com.meldevia.ommegavenda.banco.GlobaisVenda;
import br.com.meldevia.ommegavenda.venda.estruturas.CondicaoPagamento;
import br.com.meldevia.ommegavenda.venda.estruturas.Grupo_Parcelas;
import br.com.meldevia.ommegavenda.venda.estruturas.TipoJuro;
import br.com.meldevia.ommegavenda.venda.estruturas.TipoQuebra;
import br.com.meldevia.ommegavenda.venda.estruturas.Transportadora;
import br.com.meldevia.ommegavenda.venda.estruturas.Vendedor;
import br.com.meldevia.ommegavenda.venda.estruturas.cliente.Cliente;
import br.com.meldevia.ommegavenda.venda.estruturas.emissor.Emissor;
import br.com.meldevia.ommegavenda.venda.estruturas.emissor.TipoTela;
import br.com.meldevia.ommegavenda.venda.estruturas.empresa.Empresa;
import br.com.meldevia.ommegavenda.venda.estruturas.item.Item;
import br.com.meldevia.ommegavenda.venda.estruturas.operacao.Operacao;
import br.com.meldevia.ommegavenda.venda.exception.VendaException;
import br.com.meldevia.ommegaview.controller.misc.AutenticacaoController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.produtos.ListaProdutosController;
import br.com.meldevia.ommegaview.controller.vendas.OpcoesVendaController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.CancelaItemNotaConsumidorController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.CondicaoPagamentoController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.DetalheItemVendaNovaController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.PrestacoesVendaNovaController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.core.menucontexto.MenuContextoTabelaPreco;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.classes.Metodos;
import br.com.meldevia.ommegaview.util.venda.TipoTelaVenda;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.CustomTableViewOffline;
import br.com.meldevia.trollcomponent.CustomToggleSwitch;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.awt.MouseInfo;
import java.awt.Point;
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

public class PedidoController extends Controller {

    // <editor-fold defaultstate="collapsed" desc="ATRIBUTOS E COMPONENTES">
    @FXML
    private GridPane gp_principal;
    @FXML
    private TextFieldValor<Integer> tf_cliente;
    @FXML
    private MaterialButton btn_cliente;
    @FXML
    private LabelValor<String> lb_cliente;
    @FXML
    private LabelValor<String> lb_cliente_endereco;
    @FXML
    private LabelValor<String> lb_cliente_numero;
    @FXML
    private LabelValor<String> lb_cliente_cidade;
    @FXML
    private LabelValor<String> lb_cliente_uf;
    @FXML
    private LabelValor<String> lb_cliente_cep;
    @FXML
    private LabelValor<String> lb_cliente_telefone;
    @FXML
    private ComboBoxValor<String, Integer> cb_finalidade;
    @FXML
    private TextArea ta_dadosAdicionais;
    @FXML
    private CustomToggleSwitch ts_naoEnviaDadosAdicionaisNF;
    @FXML
    private TextFieldValor<Integer> tf_tipo;
    @FXML
    private MaterialButton btn_tipo;
    @FXML
    private LabelValor<String> lb_tipo;
    @FXML
    private TextFieldValor<String> tf_identificacao;
    @FXML
    private TextFieldValor<Integer> tf_transportadora;
    @FXML
    private MaterialButton btn_transportadora;
    @FXML
    private Label lb_transportadora_ieLabel;
    @FXML
    private LabelValor<String> lb_transportadora_ieValor;
    @FXML
    private Label lb_transportadora_cnpjCpfLabel;
    @FXML
    private LabelValor<String> lb_transportadora_cnpjCpfValor;
    @FXML
    private LabelValor<String> lb_transportadora_razaoSocial;
    @FXML
    private LabelValor<String> lb_transportadora_endereco;
    @FXML
    private LabelValor<String> lb_transportadora_cidade;
    @FXML
    private TextFieldValor<Double> tf_volumes_quantidade;
    @FXML
    private TextFieldValor<Double> tf_volumes_pesoBruto;
    @FXML
    private TextFieldValor<String> tf_volumes_especie;
    @FXML
    private TextFieldValor<Double> tf_volumes_pesoLiquido;
    @FXML
    private TextFieldValor<String> tf_volumes_marca;
    @FXML
    private LabelValor<String> lb_transportadora_codigoAntt;
    @FXML
    private TextFieldValor<String> tf_volumes_numeracao;
    @FXML
    private LabelValor<String> lb_transportadora_placaVeiculo;
    @FXML
    private ComboBoxValor<String, Integer> cb_fretePorConta;
    @FXML
    private LabelValor<String> lb_transportadora_uf;
    @FXML
    private TextFieldValor<Double> tf_leituraPeso_tara;
    @FXML
    private MaterialButton btn_lerPeso;
    @FXML
    private TextFieldValor<Double> tf_leituraPeso_inicial;
    @FXML
    private TextFieldValor<Double> tf_leituraPeso_final;
    @FXML
    private TextFieldValor<Double> tf_leituraPeso_liquido;
    @FXML
    private LabelValor<String> lb_emissor;
    @FXML
    private TextFieldValor<Integer> tf_vendedor;
    @FXML
    private MaterialButton btn_vendedor;
    @FXML
    private LabelValor<String> lb_vendedor;
    @FXML
    private CustomDatePicker dp_previsao;
    @FXML
    private TextFieldValor<String> tf_hora;
    @FXML
    private TextFieldValor<Double> tf_valores_desconto;
    @FXML
    private TextFieldValor<Double> tf_valores_pDesconto;
    @FXML
    private TextFieldValor<Double> tf_valores_despAcess;
    @FXML
    private TextFieldValor<Double> tf_valores_pDespAcess;
    @FXML
    private TextFieldValor<Double> tf_valores_valorFrete;
    @FXML
    private MaterialButton btn_tabelaPreco;
    @FXML
    private LabelValor<String> lb_tabelaPreco;
    @FXML
    private MaterialButton btn_pagamento;
    @FXML
    private MaterialButton btn_alterarItem;
    @FXML
    private MaterialButton btn_cancelarItem;
    @FXML
    private MaterialButton btn_sair;
    @FXML
    private MaterialButton btn_opcoes;
    @FXML
    private MaterialButton btn_ajuda;
    @FXML
    private TextFieldValor<String> tf_produto;
    @FXML
    private TextFieldValor<Double> tf_quantidade;
    @FXML
    private CustomTableViewOffline<Item> tb_produtos;
    @FXML
    private TableColumn<Item, String> tc_coluna1;
    @FXML
    private TableColumn<Item, String> tc_coluna2;
    @FXML
    private TableColumn<Item, String> tc_coluna3;
    @FXML
    private TableColumn<Item, String> tc_coluna4;
    @FXML
    private TableColumn<Item, String> tc_coluna5;
    @FXML
    private TableColumn<Item, String> tc_coluna6;
    @FXML
    private TableColumn<Item, Boolean> tc_cancelado;
    @FXML
    private LabelValor<Double> lb_subtotal;
    @FXML
    private LabelValor<String> lb_usuario;
    @FXML
    private LabelValor<String> lb_empresa;
    @FXML
    private LabelValor<String> lb_servidor;
    @FXML
    private LabelValor<String> lb_base;

    /**
     * Context menu attached to lb_tabelaPreco. After the user picks a price table it calls
     * alterarTabelaPrecoItensVendidos, which re-prices the items already sold.
     */
    private MenuContextoTabelaPreco menuTabelaPreco;

    /**
     * The sale being edited. criarVenda replaces it in verificacao and in every reiniciarTela, and
     * handlePagamento can swap in the clone returned by the installment screen. Most handlers read
     * it without a null check; only the client, carrier and seller callbacks and handleTipoFrete
     * guard against null.
     */
    private Venda2Global venda;
    /**
     * Set to true only around the item loop in carregarPedidos. alterarDetalhesItem reads it to
     * decide whether the item detail dialog may open.
     */
    private boolean carregandoPedido = false;
    /**
     * Primary keys of the orders loaded into this screen. One load can add several keys. They
     * drive the in-use flag updates, the estorna_pedido calls in gravarPedido and the release on
     * cancel or close, and reiniciarTela empties the list.
     */
    private final List<Integer> codPedidosCarregados = new ArrayList<>();
    /**
     * Non-null only after exactly one order has been loaded. It holds that order's number, sd code
     * and creation date, time and operator, so getModelPedido reuses them instead of drawing a new
     * sequence number. A null value means a new order is saved.
     */
    private Model pedidoCarregado;
    /**
     * Last carrier code and razão social that loaded without error. atualizarTransportadora writes
     * them back into the field and label when a lookup fails.
     */
    private int codAntTransp = 0;
    private String nomeAntTransp = "";
    /**
     * Last client code and name that loaded without error. atualizarCliente restores them when
     * loading a client into the sale throws.
     */
    private int codAntCliente = 0;
    private String nomeAntCliente = "";

    // </editor-fold>
    protected boolean verificacao() {
        // Finds the operator's series row, but only for the lowest cserserie of type 4 that
        // belongs to the current company. The second and third parameters both get the company
        // code, so the (0 = ?) test lets company 0 skip the cempserie filter in the outer WHERE.
        StringBuilder query = new StringBuilder();
        query.append("SELECT cod_ser_usu, cdesserie, ctiposerie, cimpserie ");
        query.append("FROM tserieusuarios ");
        query.append("INNER JOIN tseriesnf ON cod_ser_usu = cserserie ");
        query.append("WHERE cod_usu_usu = ? AND ((0 = ?) OR cempserie = ?) AND cod_ser_usu = (");
        query.append("SELECT cserserie FROM tseriesnf WHERE ctiposerie = 4 AND cempserie = ? ORDER BY cserserie LIMIT 1");
        query.append(");");
        try (PreparedStatement statement = Conexao.get(query)) {
            // The parameters bind in order: operator, then the company code three times for the
            // bypass test, the outer filter and the subquery.
            int i = 1;
            statement.setInt(i++, Globais.getInteger(Glo.OPERADOR));
            statement.setInt(i++, Globais.getInteger(Glo.COD_EMPR));
            statement.setInt(i++, Globais.getInteger(Glo.COD_EMPR));
            statement.setInt(i++, Globais.getInteger(Glo.COD_EMPR));
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    // The label text has the form "code - description", for example "12 -
                    // Pedidos". criarVenda splits that text on "-" and trims "12 " to 12, so this
                    // label must be set before criarVenda runs.
                    lb_emissor.setValor(resultSet.getInt("cod_ser_usu") + " - " + resultSet.getString("cdesserie"));
                    criarVenda();
                    // The price table is set after criarVenda because criarVenda replaces venda.
                    // The code is read back from the table name shown in the label.
                    venda.codigoTabelaPreco = Metodos.getCodigoTabelaPreco(lb_tabelaPreco.getValor());
                    // Returns true only when a series row exists and the sale was created. When
                    // there is no row the operator sees a permission message, and both paths fall
                    // through to return false.
                    return true;
                } else {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("O Operador não tem permissão para acessar a tela de Pedidos.");
                }
            }
        } catch (SQLException | VendaException ex) {
            // Catches SQL errors from the lookup and a VendaException from criarVenda. Either one
            // leaves the method returning false.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
        return false;
    }

    @Override
    public void init() {
        // Maximizing is switched on, the window is maximized, and maximizing is switched off
        // again, so the bar flags end with the window maximized and the toggle not allowed.
        barra.setPermiteMaximizar(true);
        barra.setMax(true);
        barra.setPermiteMaximizar(false);
        setTitulo("Pedidos");
        gp_principal.setStyle("-fx-background-color: -cor-dashboard-vendas-background;");

        // The menu is given the callback itself, so re-pricing runs whenever the menu changes the
        // label's table.
        menuTabelaPreco = new MenuContextoTabelaPreco(lb_tabelaPreco, this::alterarTabelaPrecoItensVendidos);
    }

    @Override
    protected void iniciarBotoes() {
        // Shortcuts for the bar buttons: F6 price table, F5 payment, F7 change item, F11 cancel
        // item and F4 options. The weight-reading and help buttons get no key and are hidden
        // below.
        addButton(btn_lerPeso, this::lerPeso);
        addButton(btn_tabelaPreco, this::handleTabelaPreco, KeyCode.F6);
        addButton(btn_pagamento, this::handlePagamento, KeyCode.F5);

        addButton(btn_alterarItem, this::alterarItem, KeyCode.F7);
        addButton(btn_cancelarItem, this::cancelarItem, KeyCode.F11);

        addButton(btn_opcoes, this::handleOpcoes, KeyCode.F4);
        addButton(btn_ajuda, this::handleAjuda);
        addButtonSair(btn_sair);

        // F2 opens the product search and F3 jumps to quantity. F8 and F9 fire the client and
        // seller lookup buttons, the same as clicking them.
        addFunction(this::procurarProduto, KeyCode.F2);
        addFunction(tf_quantidade::requestFocus, KeyCode.F3);

        addFunction(btn_cliente::fire, KeyCode.F8);
        addFunction(btn_vendedor::fire, KeyCode.F9);

        //Desativando botões
        btn_lerPeso.setVisible(false);
        btn_ajuda.setVisible(false);
    }

    @Override
    protected void iniciarTextFields() {
        // The second argument to setFormatacao is the number of decimals. Quantity and weights use
        // 4 decimals and volume quantity uses 3, while the REAIS fields use their format's own
        // default.
        tf_quantidade.setFormatacao(Formatacao.VALOR, 4);
        tf_volumes_quantidade.setFormatacao(Formatacao.VALOR, 3);
        tf_volumes_pesoBruto.setFormatacao(Formatacao.VALOR, 4);
        tf_volumes_pesoLiquido.setFormatacao(Formatacao.VALOR, 4);
        tf_leituraPeso_tara.setFormatacao(Formatacao.VALOR, 4);
        tf_leituraPeso_inicial.setFormatacao(Formatacao.VALOR, 4);
        tf_leituraPeso_final.setFormatacao(Formatacao.VALOR, 4);
        tf_leituraPeso_liquido.setFormatacao(Formatacao.VALOR, 4);
        tf_hora.setFormatacao(Formatacao.HORARIO);
        tf_valores_desconto.setFormatacao(Formatacao.REAIS);
        tf_valores_pDesconto.setFormatacao(Formatacao.VALOR);
        tf_valores_despAcess.setFormatacao(Formatacao.REAIS);
        tf_valores_pDespAcess.setFormatacao(Formatacao.VALOR);
        tf_valores_valorFrete.setFormatacao(Formatacao.REAIS);

        // Starting values for every editable field. Quantity starts at 1 so that typing a product
        // code alone sells one unit.
        tf_produto.setValor("");
        tf_quantidade.setValor(1D);
        tf_volumes_quantidade.setValor(0D);
        tf_volumes_pesoBruto.setValor(0D);
        tf_volumes_pesoLiquido.setValor(0D);
        tf_volumes_especie.setValor("");
        tf_volumes_marca.setValor("");
        tf_volumes_numeracao.setValor("");
        tf_leituraPeso_tara.setValor(0D);
        tf_leituraPeso_inicial.setValor(0D);
        tf_leituraPeso_final.setValor(0D);
        tf_leituraPeso_liquido.setValor(0D);
        tf_hora.setValor("");
        tf_valores_desconto.setValor(0D);
        tf_valores_pDesconto.setValor(0D);
        tf_valores_despAcess.setValor(0D);
        tf_valores_pDespAcess.setValor(0D);
        tf_valores_valorFrete.setValor(0D);

        tf_cliente.setValor(0);
        tf_tipo.setValor(0);
        tf_identificacao.setValor("");
        tf_transportadora.setValor(0);
        tf_vendedor.setValor(0);

        tf_leituraPeso_tara.setVisible(false);
        tf_leituraPeso_liquido.setVisible(false);

        // Enter on the product field sells the item. Enter on quantity returns focus to the
        // product field, so the usual flow is quantity first, then product code.
        tf_produto.setAction(this::passarProduto);
        tf_quantidade.setAction(tf_produto::requestFocus);
        // Each volume field writes straight into venda's volume record when its action fires.
        // Quantity is cut to an int, so 2.9 becomes 2. These lambdas read venda when they run, not
        // when they are built.
        tf_volumes_quantidade.setAction(() -> venda.getVolume().qtdeVolume = tf_volumes_quantidade.getValor().intValue());
        tf_volumes_pesoBruto.setAction(() -> venda.getVolume().pesoBrutoVolume = tf_volumes_pesoBruto.getValor());
        tf_volumes_pesoLiquido.setAction(() -> venda.getVolume().pesoLiquidoVolume = tf_volumes_pesoLiquido.getValor());
        tf_volumes_especie.setAction(() -> venda.getVolume().especieVolume = tf_volumes_especie.getValor());
        tf_volumes_marca.setAction(() -> venda.getVolume().marcaVolume = tf_volumes_marca.getValor());
        tf_volumes_numeracao.setAction(() -> venda.getVolume().numeroVolume = tf_volumes_numeracao.getValor());
        // Discount and accessory expenses each come as a value and percentage pair. Confirming one
        // side recomputes the other from the items total and updates venda.
        tf_valores_desconto.setAction(this::calcularPercDesconto);
        tf_valores_pDesconto.setAction(this::calcularValorDesconto);
        tf_valores_despAcess.setAction(this::calcularPercDespAcess);
        tf_valores_pDespAcess.setAction(this::calcularValorDespAcess);
        // Freight goes into venda as a NumeroPaleativo and the subtotal is refreshed from the new
        // net total. A VendaException is shown to the user instead of stopping the screen.
        tf_valores_valorFrete.setAction(() -> {
            try {
                venda.Set_Frete_Venda(new NumeroPaleativo(tf_valores_valorFrete.getValor()));
                lb_subtotal.setValor(venda.Get_Total_Liquido().toDouble());
            } catch (VendaException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }
        });
    }

    @Override
    protected void iniciarComponentes() {
        // The subtotal shows two decimals in reais, and CEP and phone get their masks before the
        // blank values are set.
        lb_subtotal.setFormatacao(Formatacao.REAIS, 2);
        lb_cliente_cep.setFormatacao(Formatacao.CEP);
        lb_cliente_telefone.setFormatacao(Formatacao.FONE);

        lb_cliente.setValor("");
        lb_cliente_endereco.setValor("");
        lb_cliente_numero.setValor("");
        lb_cliente_cidade.setValor("");
        lb_cliente_uf.setValor("");
        lb_cliente_cep.setValor("");
        lb_cliente_telefone.setValor("");
        lb_transportadora_razaoSocial.setValor("");
        lb_transportadora_cnpjCpfValor.setValor("");
        lb_transportadora_ieValor.setValor("");
        lb_transportadora_endereco.setValor("");
        lb_transportadora_cidade.setValor("");
        lb_transportadora_codigoAntt.setValor("");
        lb_transportadora_placaVeiculo.setValor("");
        lb_transportadora_uf.setValor("");
        lb_subtotal.setValor(0D);

        Metodos.setInformacoesBarraStatus(lb_usuario, lb_empresa, lb_servidor, lb_base);

        // Finalidade options take their codes from TipoFinalidade, 0 for consumo and 1 for
        // revenda. getModelPedido saves the selected code into i_pdi_tipo_entrega, and
        // atualizarCliente may lock the combo.
        cb_finalidade.add(TipoFinalidade.CONSUMO.getDescricao(), TipoFinalidade.CONSUMO.getCodigo());
        cb_finalidade.add(TipoFinalidade.REVENDA.getDescricao(), TipoFinalidade.REVENDA.getCodigo());
        cb_finalidade.selectFirst();

        // Freight payer codes are 0 emitente, 1 dest/rem, 2 terceiros and 9 no freight.
        // handleTipoFrete and ajustesFinais treat 9 as the value that clears and disables the
        // carrier and volume fields.
        cb_fretePorConta.add("Emitente", 0);
        cb_fretePorConta.add("Dest/Rem", 1);
        cb_fretePorConta.add("Terceiros", 2);
        cb_fretePorConta.add("Sem Frete", 9);
        cb_fretePorConta.selectFirst();
        cb_fretePorConta.setAction(this::handleTipoFrete);

        // Wires each code field, lookup button and name label to a callback that loads the record
        // into venda. The order type has no callback, so its code only reaches the sale through
        // tf_tipo in getModelPedido.
        TipoHandle.CLIENTE.set(this::atualizarCliente, this, tf_cliente, btn_cliente, lb_cliente);
        TipoHandle.TRANSPORTADORA.set(this::atualizarTransportadora, this, tf_transportadora, btn_transportadora, lb_transportadora_razaoSocial);
        TipoHandle.VENDEDOR.set(this::atualizarVendedor, this, tf_vendedor, btn_vendedor, lb_vendedor);
        TipoHandle.TIPO_PEDIDO.set(this, tf_tipo, btn_tipo, lb_tipo);
    }

    @Override
    protected void iniciarTabelas() {
        // Columns 1, 3 and 4 show two values stacked in one cell: item number over quantity with 4
        // decimals, code over unit price, and surcharge over discount. The total column shows
        // Subtotal_Item in reais.
        tc_coluna1.setCellValueFactory(cellData -> CustomTableViewOffline.formatarLinhaDuplaTableCell(String.valueOf(cellData.getValue().numero), Formatacao.VALOR.formata(4, cellData.getValue().Quantidade.toString())));
        tc_coluna2.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().Unidade));
        tc_coluna3.setCellValueFactory(cellData -> CustomTableViewOffline.formatarLinhaDuplaTableCell(cellData.getValue().Codigo, Formatacao.formataReais(2, cellData.getValue().Unitario.toString())));
        tc_coluna4.setCellValueFactory(cellData -> CustomTableViewOffline.formatarLinhaDuplaTableCell(Formatacao.formataReais(2, cellData.getValue().Acrescimo.toString()), Formatacao.formataReais(2, cellData.getValue().Desconto.toString())));
        tc_coluna5.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().Descricao));
        tc_coluna6.setCellValueFactory(cellData -> new SimpleObjectProperty(Formatacao.formataReais(2, cellData.getValue().Subtotal_Item.toString())));
        tc_cancelado.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().Cancelado));

        // Paints the whole row red when the item is cancelled and clears the row style in every
        // other case. Rows are reused while scrolling, so without the reset a red style would stay
        // on a row that later shows a live item or nothing.
        tc_cancelado.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? "false" : "" + getItem());
                if (!isEmpty()) {
                    if (item) {
                        getTableRow().setStyle("-fx-background-color:" + "#E95050" + ";");
                    } else {
                        getTableRow().setStyle("");
                    }
                } else {
                    getTableRow().setStyle("");
                }
            }
        });

        // Rows are 36 px high to fit the two-line cells, and the header is 38 px high to fit the
        // two-line titles set below.
        tb_produtos.setHeaderHeight(38);
        tb_produtos.setRowHeight(36);
        tb_produtos.semBerolinha();

        // Titles use "\n" to match the stacked cell contents. Sorting is turned off on every
        // column so rows stay in the order venda lists them.
        tc_coluna1.setText("Item\nQtd.");
        tc_coluna2.setText("Un");
        tc_coluna3.setText("Código\nUnitário");
        tc_coluna4.setText("Acréscimo\nDesconto");
        tc_coluna5.setText("Descrição");
        tc_coluna6.setText("Total\n");
        tc_coluna1.setSortable(false);
        tc_coluna2.setSortable(false);
        tc_coluna3.setSortable(false);
        tc_coluna4.setSortable(false);
        tc_coluna5.setSortable(false);
        tc_coluna6.setSortable(false);
        tc_cancelado.setSortable(false);

        tb_produtos.setAlinhamentoManual(tc_coluna1, Pos.CENTER);
        tb_produtos.setAlinhamentoManual(tc_coluna3, Pos.CENTER);
        tb_produtos.setAlinhamentoManual(tc_coluna4, Pos.CENTER);
        tb_produtos.setAjusteAutomatico();
        // Replaces any inherited table stylesheet with the note-screen stylesheet loaded from the
        // DirPath location.
        tb_produtos.getStylesheets().clear();
        tb_produtos.getStylesheets().add(new File(DirPath.TB_NOTA_CONSUMIDOR.getCaminhoAbsoluto()).toURI().toString());
        // On width change, the table is sized to its parent and d is set to one percent of the
        // width, rounded to one decimal, minus 0.1. The columns take 10, 10, 15, 15, 40 and 10
        // units of d, which is 100d in all. For a 1000 px parent, d is 9.9, the description column
        // is 396 px and all columns together are 990 px.
        tb_produtos.setAcaoAlteracaoDeLargura(() -> {
            double larguraTabela = ((Pane) tb_produtos.getParent()).getWidth();
            double d = Utilitarios.round(1, larguraTabela / 100) - 0.1;
            tb_produtos.setMinWidth(larguraTabela);
            tb_produtos.setPrefWidth(larguraTabela);
            tb_produtos.setMaxWidth(larguraTabela);
            tc_coluna1.setMinWidth(d * 10);
            tc_coluna1.setMaxWidth(d * 10);
            tc_coluna2.setMinWidth(d * 10);
            tc_coluna2.setMaxWidth(d * 10);
            tc_coluna3.setMinWidth(d * 15);
            tc_coluna3.setMaxWidth(d * 15);
            tc_coluna4.setMinWidth(d * 15);
            tc_coluna4.setMaxWidth(d * 15);
            tc_coluna5.setMinWidth(d * 40);
            tc_coluna5.setMaxWidth(d * 40);
            tc_coluna6.setMinWidth(d * 10);
            tc_coluna6.setMaxWidth(d * 10);
        });

        // Registers atualizarTabela as the table's refresh action, so the table's own reload
        // rebuilds the rows from venda.
        tb_produtos.set(this::atualizarTabela);
    }

    @Override
    protected void ajustesFinais() {
        // Restores the default client, freight type, carrier, seller and price table from the
        // global parameters. reiniciarTela also calls this method, so it serves both the first
        // display and every reset after a save or cancel.
        tf_cliente.setValor(Globais.getInteger(Glo.CLI_PADRA));
        cb_fretePorConta.selectValue(Globais.getInteger(Glo.i_par_tipo_frete_padrao));
        // A carrier is filled only when the default freight type is not 9 (no freight). With type
        // 9 the carrier code becomes 0 and all volume fields are cleared.
        if (!cb_fretePorConta.getSelectedValue().equals(9)) {
            tf_transportadora.setValor(Globais.getInteger(Glo.TRANSP));
        } else {
            tf_transportadora.setValor(0);
            tf_volumes_quantidade.setValor(0D);
            tf_volumes_pesoBruto.setValor(0D);
            tf_volumes_pesoLiquido.setValor(0D);
            tf_volumes_especie.setValor("");
            tf_volumes_marca.setValor("");
            tf_volumes_numeracao.setValor("");
        }
        tf_vendedor.setValor(Globais.getInteger(Glo.VEN_PADRA));
        lb_tabelaPreco.setValor(Metodos.getNomeTabelaPreco(Globais.getInteger(Glo.TAB_PRE_PADRAO)));

        // These run after all values above are set, so each code field acts on the default it was
        // just given.
        tf_cliente.getChamaBanco();
        tf_transportadora.getChamaBanco();
        tf_vendedor.getChamaBanco();
    }

    @Override
    public void close() {
        // With items in the sale, closing needs the same permission as cancelling the order. If
        // the permission check fails the screen stays open.
        if (!venda.Get_Itens_Queue().isEmpty()) {
            if (!permiteCancelarPedido()) {
                return;
            }
        }

        // After confirmation, orders loaded here get i_pdi_em_uso set back to 0. A failure there
        // is only reported, and the screen still closes.
        if (MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.CANCELAR) == TipoBotao.SIM) {
            if (codPedidosCarregados.size() > 0) {
                try {
                    atualizarPedidoEmUso(0);
                } catch (NoQueryException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ATUALIZAR_RECURSO, ex);
                }
            }
            super.close();
        }
    }

    // <editor-fold defaultstate="collapsed" desc="GERAL">
    private void atualizarTabela() {
        // Rebuilds the rows from scratch from venda's item list, so cancelled items show too and
        // are painted red by the cell factory.
        tb_produtos.getListaAuxiliar().clear();
        tb_produtos.addAll(venda.Get_Itens_Queue());
        tb_produtos.setItemsTabela();
    }

    private void criarVenda() throws VendaException {
        // The sale is created as TipoTela.DAV using the current company and operator.
        TipoTela tipoTela = TipoTela.DAV;
        int codEmpresa = Globais.getInteger(Glo.COD_EMPR);
        int codOperador = Globais.getInteger(Glo.OPERADOR);

        try {
            GlobaisVenda globais = new GlobaisVenda(codEmpresa, codOperador);

            // Builds the sale from the company, the emissor code taken from the text before "-" in
            // lb_emissor, the default operation, client and seller, and GlobaisVenda. Each select
            // reads its record from the database, and any failure ends up in the catch below.
            venda = new Venda2Global(
                    Globais.getInteger(Glo.OPERADOR),
                    new BancoEmpresa(Globais.getInteger(Glo.COD_EMPR)).select(),
                    new BancoEmissor(Integer.parseInt(lb_emissor.getValor().split("-")[0].trim()), Globais.getInteger(Glo.OPERADOR), tipoTela).select(),
                    new BancoOperacao(Globais.getInteger(Glo.Nat_Padrao)).select(),
                    new BancoCliente(Globais.getInteger(Glo.CLI_PADRA)).select(),
                    new BancoVendedor(Globais.getInteger(Glo.VEN_PADRA)).select(),
                    globais);

            // Applies the client now in tf_cliente over the default client passed to the
            // constructor. When reiniciarTela calls this, the field already holds the default
            // again.
            atualizarCliente();

            // When the field holds a positive code, the carrier loaded is the one in the global
            // TRANSP parameter. Otherwise the sale gets Transportadora.semTransportadora().
            if (tf_transportadora.getValor() > 0) {
                venda.Set_Dados_Transportadora(new BancoTransportadora(Globais.getInteger(Glo.TRANSP)).select());
            } else {
                venda.Set_Dados_Transportadora(Transportadora.semTransportadora());
            }
        } catch (Exception ex) {
            // Every failure becomes a VendaException carrying only the message text, so callers
            // handle a single exception type.
            throw new VendaException(ex.getMessage());
        }
    }

    private void lerPeso() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_IMPLEMENTADO);
    }

    private void handleTabelaPreco() {
        // Toggles the price table menu: a second press hides it. Otherwise it opens at the current
        // mouse position on screen.
        Point ponteiroMouse = MouseInfo.getPointerInfo().getLocation();
        if (menuTabelaPreco.isShowing()) {
            menuTabelaPreco.hide();
        } else {
            menuTabelaPreco.show(stage, ponteiroMouse.getX(), ponteiroMouse.getY());
        }
    }

    private void handlePagamento() {
        // Refuses to proceed while the net total is zero or negative, for example when every item
        // has been cancelled.
        if (venda.Get_Total_Liquido().toDouble() <= 0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Não há itens vendidos. Não é possível finalizar o pedido.");
            return;
        }

        // The condition list is reloaded on each press, so it always matches the sale's current
        // price table.
        carregarCondicoesPagamento();
        int codigoCondicaoSelecionada = 0;
        // Compares the enum name with "SIM" to decide the flag passed to the condition screen.
        boolean validoFaturamento = venda.getOperacao().getValidaFaturamento().name().equals("SIM");
        CondicaoPagamento condicaoPagamento;
        try {
            // The dialog gets the conditions, the net total as text with two decimals, and the
            // code of the condition already chosen (or 0 if none). It returns the selected code.
            codigoCondicaoSelecionada = setTela(CondicaoPagamentoController.class, getStage()).showAndWaitRetorno(
                    venda.Get_Condicao_Pagamento_Queue(),
                    venda.Totais_Venda.Total_Liquido.toFormatche(2),
                    venda.Get_Condicao_Pagamento() != null ? venda.Get_Condicao_Pagamento().Codigo : 0,
                    validoFaturamento
            );
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        }

        condicaoPagamento = null;
        // Looks up the condition by the returned code. A 0 or unknown code leaves
        // condicaoPagamento null, and the method returns without saving or showing any message.
        for (int i = 0; i < venda.Get_Condicao_Pagamento_Queue().size(); i++) {
            if (venda.Get_Condicao_Pagamento_Queue().get(i).Codigo == codigoCondicaoSelecionada) {
                condicaoPagamento = venda.Get_Condicao_Pagamento_Queue().get(i);
                break;
            }
        }

        if (condicaoPagamento == null) {
            return;
        }

        venda.Set_Permite_Entrada(condicaoPagamento.Com_Entrada);

        try {
            venda.Set_Condicao_Pagamento(condicaoPagamento.Codigo);
            // Type 2 comes from ctipformapagto 1 after the +1 in carregarCondicoesPagamento. For
            // these conditions a client flagged Bloqueia_Vendas_APrazo stops the save.
            if (venda.Get_Tipo_Condicao() == 2) {
                if (venda.getCliente().Bloqueia_Vendas_APrazo) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("O cliente %d - %s não possui permissão para efetuar compras a prazo.", venda.getCliente().getCodigo(), venda.getCliente().getNome());
                    return;
                }
                // The installment screen edits a clone. venda is replaced only when that screen
                // returns true, so declining keeps the original installments, and the order is
                // still saved below.
                Venda2Global vendaAux = (Venda2Global) venda.clone();
                boolean sobrescreveVenda = setTela(PrestacoesVendaNovaController.class, getStage()).showAndWaitRetorno(vendaAux, true);
                if (sobrescreveVenda) {
                    venda = vendaAux;
                }
            }

            // Reached for any condition type once the condition is set. Errors from the
            // installment screen or from saving are shown here.
            gravarPedido();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    private void carregarCondicoesPagamento() {
        // Clears the earlier list first; without this, repeated presses would add the same
        // conditions again.
        venda.Limpa_Condicoes();

        StringBuilder query = new StringBuilder();
        // Only conditions linked to the sale's price table through preco_forma_pagto are listed,
        // in code order.
        query.append("SELECT * FROM tformapagto ");
        query.append("INNER JOIN preco_forma_pagto ON ccodformapgto = i_pfp_codigo_tfo ");
        query.append("WHERE i_pfp_codigo_tab_apr = ? ");
        query.append("ORDER BY ccodformapgto ASC;");

        try (PreparedStatement statement = Conexao.get(query)) {
            statement.setInt(1, venda.codigoTabelaPreco);
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    CondicaoPagamento condicaoPagamento = new CondicaoPagamento();
                    condicaoPagamento.Codigo = resultSet.getInt("ccodformapgto");
                    condicaoPagamento.Descricao = resultSet.getString("cdesformapgto");
                    // The stored type is shifted up by one, so a stored 0 becomes 1 and a stored 1
                    // becomes 2, which is the value handlePagamento checks.
                    condicaoPagamento.Tipo = resultSet.getInt("ctipformapagto") + 1;
                    condicaoPagamento.Com_Entrada = resultSet.getInt("i_com_entrada") == 1;
                    condicaoPagamento.Prestacoes = resultSet.getInt("i_tfor_num_prestacoes");
                    condicaoPagamento.Dias_Entre_Prestacoes = resultSet.getInt("i_tfor_dias_entre_prestacoes");
                    condicaoPagamento.Dias_Primeiro_Vencimento = resultSet.getInt("i_tfor_ndias_primeiro_vencto");
                    condicaoPagamento.Juro = new NumeroPaleativo(resultSet.getDouble("n_perc_juros_mes"));
                    // Interest type and quebra come from global parameters and are the same for
                    // every condition. Dia_Mes, Data_Primeira and Emite_Boleto start as false or
                    // null.
                    condicaoPagamento.Tipo_Juro = TipoJuro.buscar(Globais.getInteger(Glo.i_tem_tipo_juros));
                    condicaoPagamento.Dia_Mes = false;
                    condicaoPagamento.Quebra = TipoQuebra.buscar(Globais.getInteger(Glo.i_tem_tipo_quebra));
                    condicaoPagamento.Data_Primeira = null;
                    condicaoPagamento.Emite_Boleto = false;

                    venda.Adiciona_Condicao(condicaoPagamento);
                }
            }
        } catch (Exception ex) {
            // A failure partway through leaves the conditions already added in the list, and the
            // error is shown.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    private void gravarPedido() throws SQLException, NoQueryException, VendaException {
        // Reversing loaded orders, inserting the header, items and installments all share one
        // transaction. Any exception rolls back the lot, so a failed save leaves the loaded orders
        // unreversed.
        try {
            Conexao.conectar();
            Conexao.begin();

            // Runs before the insert, so reversing the loaded orders is part of the same commit or
            // rollback as the new order.
            estornarPedidosCarregados();

            Dao_Insert diPedido = new Dao_Insert(Mdl_Tables.pedidos);
            diPedido.setPrimaryKey(Mdl_Col_pedidos.i_pdi_codigo);
            // insert returns the generated i_pdi_codigo. Every item and installment row below uses
            // it as its foreign key.
            int codPedido = diPedido.insert(getModelPedido());

            // Every item in venda's list is inserted, and the list also holds the items shown as
            // cancelled.
            for (Item item : venda.Get_Itens_Queue()) {
                Dao_Insert diItem = new Dao_Insert(Mdl_Tables.itens_pedidos);
                diItem.setPrimaryKey(Mdl_Col_itens_pedidos.i_ipe_codigo);
                diItem.insert(getModelItem(item, codPedido));
            }

            for (Grupo_Parcelas parcela : venda.Get_Parcelas_Queue()) {
                Dao_Insert diParcela = new Dao_Insert(Mdl_Tables.duplicata_pedido);
                diParcela.setPrimaryKey(Mdl_Col_duplicata_pedido.i_dpe_codigo);
                diParcela.insert(getModelParcela(parcela, codPedido));
            }

            // After the commit the screen resets and the success message shows. The reset creates
            // a new sale and empties codPedidosCarregados and pedidoCarregado.
            Conexao.commit();

            reiniciarTela();
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.SUCESSO);
        } catch (Exception ex) {
            // The message is shown inside this method, so for most failures handlePagamento sees
            // no exception.
            Conexao.rollback();
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao gravar o pedido.", ex);
        }
    }

    private void estornarPedidosCarregados() throws SQLException {
        // Calls the database function estorna_pedido once for each loaded code, using the
        // connection opened in gravarPedido. With no loaded orders the loop does nothing.
        for (int codPedido : codPedidosCarregados) {
            String query = "SELECT estorna_pedido(?);";

            try (PreparedStatement statement = Conexao.get(query)) {
                statement.setInt(1, codPedido);
                OmmegaLog.sql(statement);
                statement.execute();
            }
        }
    }

    private Model getModelPedido() throws SQLException, VendaException {
        Model pedido = new Model(Mdl_Tables.pedidos);
        // Maps the sale and screen fields to the pedidos columns. Status, em_uso, defect and
        // pv/dav links are written as 0, so the saved order is not flagged in use.
        pedido.put(Mdl_Col_pedidos.d_pdi_data_emissao, DataWrapper.get().dataAtual);
        pedido.put(Mdl_Col_pedidos.i_pdi_codigo_tse, venda.getEmissor().getCodigo());
        pedido.put(Mdl_Col_pedidos.i_pdi_codigo_cli, venda.getCliente().getCodigo());
        pedido.put(Mdl_Col_pedidos.i_pdi_codigo_tfo, venda.Get_Condicao_Pagamento().Codigo);
        pedido.put(Mdl_Col_pedidos.i_pdi_codigo_ved, venda.getVendedor().getCodigo());
        pedido.put(Mdl_Col_pedidos.i_pdi_codigo_tabela_preco, venda.codigoTabelaPreco);
        pedido.put(Mdl_Col_pedidos.n_pdi_valor_total, venda.Get_Total_Liquido().toDouble());
        pedido.put(Mdl_Col_pedidos.n_pdi_valor_desconto, venda.Get_Desconto_Venda().toDouble());
        pedido.put(Mdl_Col_pedidos.n_pdi_valor_acrescimo, venda.Get_Acrescimo_Venda().toDouble());
        pedido.put(Mdl_Col_pedidos.n_pdi_valor_frete, venda.Get_Frete_Venda().toDouble());
        pedido.put(Mdl_Col_pedidos.n_pdi_valor_despesas, venda.Get_Desp_Acessorias_Venda().toDouble());
        pedido.put(Mdl_Col_pedidos.i_pdi_tipo_entrega, cb_finalidade.getSelectedValue());
        pedido.put(Mdl_Col_pedidos.i_pdi_codigo_emp, venda.getEmpresa().getCodigo());
        pedido.put(Mdl_Col_pedidos.i_pdi_codigo_usu, Globais.getInteger(Glo.OPERADOR));
        pedido.put(Mdl_Col_pedidos.n_pdi_valor_subtotal, venda.Get_Total_Liquido_Itens().toDouble());
        pedido.put(Mdl_Col_pedidos.n_pdi_valor_entrada, venda.Get_Valor_Entrada().toDouble());
        pedido.put(Mdl_Col_pedidos.i_pdi_status, 0);
        pedido.put(Mdl_Col_pedidos.n_pdi_juros, venda.Get_Juros().toDouble());
        pedido.put(Mdl_Col_pedidos.i_pdi_venc_mesmo_dia, venda.Get_Dia_Mes());
        pedido.put(Mdl_Col_pedidos.d_pdi_data_primeira_prest, venda.Get_Data_Primeira());
        pedido.put(Mdl_Col_pedidos.i_pdi_tipo_juro, venda.Get_Tipo_Juro().getCodigo());
        pedido.put(Mdl_Col_pedidos.i_pdi_tipo_quebra, venda.Prestacao.Get_Quebra().getCodigo());
        pedido.put(Mdl_Col_pedidos.i_pdi_codigo_asa, null);
        pedido.put(Mdl_Col_pedidos.i_pdi_codigo_atr1, venda.getTransportadora().getCodigo());
        pedido.put(Mdl_Col_pedidos.s_pdi_qtde_volumes, venda.getVolume().qtdeVolume);
        pedido.put(Mdl_Col_pedidos.n_pdi_peso_liquido, venda.getVolume().pesoLiquidoVolume);
        pedido.put(Mdl_Col_pedidos.n_pdi_peso_bruto, venda.getVolume().pesoBrutoVolume);
        pedido.put(Mdl_Col_pedidos.s_pdi_especie, venda.getVolume().especieVolume);
        pedido.put(Mdl_Col_pedidos.s_pdi_marca, venda.getVolume().marcaVolume);
        pedido.put(Mdl_Col_pedidos.s_pdi_numero_volumes, venda.getVolume().numeroVolume);
        pedido.put(Mdl_Col_pedidos.s_pdi_tipo_frete, venda.Get_Tipo_Frete());
        pedido.put(Mdl_Col_pedidos.s_pdi_observacao, ta_dadosAdicionais.getText());
        pedido.put(Mdl_Col_pedidos.n_pdi_perc_juro, venda.Get_Juro().toDouble());
        pedido.put(Mdl_Col_pedidos.i_pdi_dias_prestacao, venda.Get_Dias());
        pedido.put(Mdl_Col_pedidos.i_pdi_cod_pds, tf_tipo.getValor());
        pedido.put(Mdl_Col_pedidos.i_pdi_em_uso, 0);
        // The toggle's boolean is stored in i_pdi_nao_envia_obs_nf. carregarDetalhesPedido reads
        // that column back as an integer and treats 1 as selected.
        pedido.put(Mdl_Col_pedidos.i_pdi_nao_envia_obs_nf, ts_naoEnviaDadosAdicionaisNF.isSelected());
        pedido.put(Mdl_Col_pedidos.i_pdi_identifica_pedido, tf_identificacao.getValor());
        pedido.put(Mdl_Col_pedidos.s_pdi_peso_inicial, tf_leituraPeso_inicial.getValor());
        pedido.put(Mdl_Col_pedidos.s_pdi_peso_final, tf_leituraPeso_final.getValor());
        pedido.put(Mdl_Col_pedidos.d_pdi_previsao, dp_previsao.getValue());
        pedido.put(Mdl_Col_pedidos.t_pdi_hora_previsao, tf_hora.getValor());
        pedido.put(Mdl_Col_pedidos.i_pdi_defeito, 0);
        pedido.put(Mdl_Col_pedidos.i_pdi_status_defeito, 0);
        pedido.put(Mdl_Col_pedidos.i_pdi_codigo_pv, 0);
        pedido.put(Mdl_Col_pedidos.i_pdi_codigo_dav, 0);

        // A new order gets a fresh number from inclui_sequencia and is stamped with today's date,
        // the current time and the operator as creator, with no update fields. A loaded order
        // keeps its number and creation stamp, so reloading order number 57 saves a new row that
        // is still number 57, now with an update stamp.
        if (pedidoCarregado == null) {
            pedido.put(Mdl_Col_pedidos.i_pdi_numero_pedido, getNovoNumeroPedido());
            pedido.put(Mdl_Col_pedidos.i_pdi_codigo_sd, 0);
            pedido.put(Mdl_Col_pedidos.d_pdi_data_cadastro, DataWrapper.get().dataAtual);
            pedido.put(Mdl_Col_pedidos.t_pdi_hora_cadastro, Utilitarios.getHoraAtual());
            pedido.put(Mdl_Col_pedidos.i_pdi_ope_cadastro, Globais.getInteger(Glo.OPERADOR));
            pedido.put(Mdl_Col_pedidos.d_pdi_data_atualizacao, null);
            pedido.put(Mdl_Col_pedidos.t_pdi_hora_atu, null);
            pedido.put(Mdl_Col_pedidos.i_pdi_ope_atu, null);
        } else {
            pedido.put(Mdl_Col_pedidos.i_pdi_numero_pedido, pedidoCarregado.getInteger(Mdl_Col_pedidos.i_pdi_numero_pedido));
            pedido.put(Mdl_Col_pedidos.i_pdi_codigo_sd, pedidoCarregado.getInteger(Mdl_Col_pedidos.i_pdi_codigo_sd));
            pedido.put(Mdl_Col_pedidos.d_pdi_data_cadastro, pedidoCarregado.get(Mdl_Col_pedidos.d_pdi_data_cadastro));
            pedido.put(Mdl_Col_pedidos.t_pdi_hora_cadastro, pedidoCarregado.get(Mdl_Col_pedidos.t_pdi_hora_cadastro));
            pedido.put(Mdl_Col_pedidos.i_pdi_ope_cadastro, pedidoCarregado.getInteger(Mdl_Col_pedidos.i_pdi_ope_cadastro));
            pedido.put(Mdl_Col_pedidos.d_pdi_data_atualizacao, DataWrapper.get().dataAtual);
            pedido.put(Mdl_Col_pedidos.t_pdi_hora_atu, Utilitarios.getHoraAtual());
            pedido.put(Mdl_Col_pedidos.i_pdi_ope_atu, Globais.getInteger(Glo.OPERADOR));
        }

        return pedido;
    }

    private int getNovoNumeroPedido() throws SQLException, VendaException {
        // Calls inclui_sequencia with the emissor code inside gravarPedido's open transaction. The
        // first column of the result is the new order number.
        String query = "SELECT inclui_sequencia(?);";
        try (PreparedStatement statement = Conexao.get(query)) {
            statement.setInt(1, venda.getEmissor().getCodigo());
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery();) {
                if (resultSet.next()) {
                    return resultSet.getInt(1);
                } else {
                    // A result with no row is raised as an SQLException, which makes gravarPedido
                    // roll back.
                    throw new SQLException("Erro ao incluir sequência.");
                }
            }
        }
    }

    /**
     * Builds one itens_pedidos row linked by cod_pedido. IPI and ST are always written as 0.0, and
     * the seller is the one recorded on the item.
     */
    private Model getModelItem(Item item, int cod_pedido) {
        Model model = new Model(Mdl_Tables.itens_pedidos);
        model.put(Mdl_Col_itens_pedidos.i_ipe_codigo_apr, item.ID_Produto);
        model.put(Mdl_Col_itens_pedidos.i_ipe_codigo_pdi, cod_pedido);
        model.put(Mdl_Col_itens_pedidos.s_ipe_desc_produto, item.Descricao);
        model.put(Mdl_Col_itens_pedidos.n_ipe_quantidade, item.Quantidade.toDouble());
        model.put(Mdl_Col_itens_pedidos.n_ipe_valor_unitario, item.Unitario.toDouble());
        model.put(Mdl_Col_itens_pedidos.n_ipe_valor_total, item.Total_Liquido_venda.toDouble());
        model.put(Mdl_Col_itens_pedidos.n_ipe_valor_desconto, item.Desconto.toDouble());
        model.put(Mdl_Col_itens_pedidos.n_ipe_valor_acrescimo, item.Acrescimo.toDouble());
        model.put(Mdl_Col_itens_pedidos.n_ipe_valor_frete, item.Frete_Venda.toDouble());
        model.put(Mdl_Col_itens_pedidos.n_ipe_valor_despesas, item.Desp_Acessorias_Venda.toDouble());
        model.put(Mdl_Col_itens_pedidos.n_ipe_valor_ipi, 0.0);
        model.put(Mdl_Col_itens_pedidos.n_ipe_valor_st, 0.0);
        model.put(Mdl_Col_itens_pedidos.i_ipe_codigo_tve, item.ID_Vendedor);
        model.put(Mdl_Col_itens_pedidos.n_ipe_val_desc_venda, item.Desconto_venda.toDouble());
        model.put(Mdl_Col_itens_pedidos.n_ipe_val_acresc_venda, item.Acrescimo_venda.toDouble());
        model.put(Mdl_Col_itens_pedidos.n_ipe_valor_subtotal, item.Subtotal_Item.toDouble());
        return model;
    }

    /**
     * Builds one installment row linked to the order. Collection type is always 0.
     */
    private Model getModelParcela(Grupo_Parcelas parcela, int cod_pedido) {
        Model model = new Model(Mdl_Tables.duplicata_pedido);
        model.put(Mdl_Col_duplicata_pedido.i_dpe_codigo_pdi, cod_pedido);
        model.put(Mdl_Col_duplicata_pedido.i_dpe_numero_duplicata, parcela.Numero);
        model.put(Mdl_Col_duplicata_pedido.d_dpe_data_vencimento, parcela.Vencimento);
        model.put(Mdl_Col_duplicata_pedido.n_dpe_valor, parcela.Valor_Parcela);
        model.put(Mdl_Col_duplicata_pedido.i_dpe_tipocobranca, 0);
        return model;
    }

    private void alterarItem() {
        // An item must be selected and not cancelled before the detail dialog opens.
        Item item = tb_produtos.getItem();
        if (item == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }

        if (item.Cancelado) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Item cancelado.");
            return;
        }

        // The dialog gets the item, the active promotion value for its product and the current
        // seller code. A null return means the user gave up, and nothing changes.
        Item retorno = setTela(DetalheItemVendaNovaController.class, getStage()).showAndWaitRetorno(item, verificarPromocaoProduto(item.ID_Produto), tf_vendedor.getValor());

        if (retorno == null) {
            return;
        }

        try {
            // Replacing a line means cancelling the old number and selling the returned item with
            // numero reset to 0. The table and subtotal are then refreshed from venda.
            cancelarItem(item.numero);
            retorno.numero = 0;
            venda.Vende_Item(retorno);
            atualizarTabela();
            lb_subtotal.setValor(venda.Get_Total_Liquido().toDouble());
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    private void cancelarItem() {
        // Uses the same parameter-driven permission check as the other cancel actions before
        // asking which item to cancel.
        if (!permiteCancelarItemPedido()) {
            return;
        }

        cancelarItem(setTela(CancelaItemNotaConsumidorController.class, getStage()).showAndWaitRetorno());
    }

    private void cancelarItem(int numero_item) {
        // The dialog's return is passed straight in, and any value of 0 or below is ignored.
        if (numero_item <= 0) {
            return;
        }

        try {
            venda.Cancela_Item(numero_item);
            atualizarTabela();
            // When no item value is left, the sale-level discount and accessory expenses are reset
            // to zero in both the fields and venda, so they cannot outlive the items they were
            // based on.
            if (venda.Get_Total_Liquido_Itens().toDouble() <= 0) {
                tf_valores_desconto.setValor(0D);
                tf_valores_pDesconto.setValor(0D);
                venda.Set_Desconto_Venda(new NumeroPaleativo(0D));
                tf_valores_despAcess.setValor(0D);
                tf_valores_pDespAcess.setValor(0D);
                venda.Set_Desp_Acessorias_Venda(new NumeroPaleativo(0D));
            }
            lb_subtotal.setValor(venda.Get_Total_Liquido().toDouble());
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    private void handleOpcoes() {
        // The options screen is told whether any rows exist and that it was opened from the order
        // screen. Return 8 cancels the order, 10 loads orders, and any other code does nothing.
        switch (setTela(OpcoesVendaController.class, stage).showAndWaitRetorno(!tb_produtos.getListaAuxiliar().isEmpty(), TipoTelaVenda.PEDIDO)) {
            case 8:
                cancelarPedido();
                break;
            case 10:
                carregarPedido();
                break;
        }
    }

    private void cancelarPedido() {
        if (!permiteCancelarPedido()) {
            return;
        }

        if (MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.CANCELAR) == TipoBotao.SIM) {
            // Releases the in-use flag on loaded orders before resetting. If the release fails,
            // the user is told to restart the screen, and the reset still clears the list.
            if (!codPedidosCarregados.isEmpty()) {
                try {
                    atualizarPedidoEmUso(0);
                } catch (NoQueryException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao cancelar pedidos carregados. Reinicie a tela.");
                }
            }
            reiniciarTela();
        }
    }

    private boolean permiteCancelarPedido() {
        return verificarPermissao(Glo.i_par_permite_canc_pedido, Mdl_Col_parametros.i_par_permite_canc_pedido, "cancelar pedido");
    }

    private boolean permiteCancelarItemPedido() {
        return verificarPermissao(Glo.i_par_permite_canc_item_pedido, Mdl_Col_parametros.i_par_permite_canc_item_pedido, "cancelar item do pedido");
    }

    private boolean permiteCarregarPedido() {
        return verificarPermissao(Glo.i_par_permite_carrega_pedido, Mdl_Col_parametros.i_par_permite_carrega_pedido, "carregar pedido");
    }

    /**
     * When the global parameter equals 1, another user must authenticate. The authenticated user's
     * own value in the same parameter column must be 0 to allow the action. For example, with the
     * global at 1 and a supervisor whose column holds 0, the result is true. A cancelled login
     * returns false with no message, and a global other than 1 returns true without any dialog.
     */
    private boolean verificarPermissao(Glo glo_parametro, Mdl_Col mdl_col_parametro, String permissao) {
        boolean permite = false;
        if (Globais.getInteger(glo_parametro) == 1) {
            String mensagem = "Usuário não possui permissão para %s.".formatted(permissao);
            Model usuarioLiberacao = setTela(AutenticacaoController.class, getStage()).showAndWaitRetorno(mensagem);
            if (usuarioLiberacao != null) {
                if (usuarioLiberacao.getInteger(mdl_col_parametro) == 0) {
                    permite = true;
                } else {
                    permite = false;
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(mensagem);
                }
            }
        } else {
            permite = true;
        }
        return permite;
    }

    private void reiniciarTela() {
        // Defaults go back into the fields first, so criarVenda and atualizarCliente pick up the
        // default client and carrier. If creating the sale fails, the error is shown and the
        // screen is closed without the confirmation prompt.
        ajustesFinais();
        try {
            criarVenda();
            venda.codigoTabelaPreco = Metodos.getCodigoTabelaPreco(lb_tabelaPreco.getValor());
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex.getMessage());
            close(false);
        }
        atualizarTabela();
        lb_subtotal.setValor(venda.Get_Total_Liquido().toDouble());
        ta_dadosAdicionais.setText("");
        ts_naoEnviaDadosAdicionaisNF.setSelected(false);
        tf_tipo.setValor(0);
        tf_tipo.getChamaBanco();
        tf_identificacao.setValor("");
        tf_volumes_quantidade.setValor(0D);
        tf_volumes_pesoBruto.setValor(0D);
        tf_volumes_pesoLiquido.setValor(0D);
        tf_volumes_especie.setValor("");
        tf_volumes_marca.setValor("");
        tf_volumes_numeracao.setValor("");
        tf_leituraPeso_inicial.setValor(0D);
        tf_leituraPeso_final.setValor(0D);
        dp_previsao.setValue(null);
        tf_hora.setValor("");
        tf_valores_desconto.setValor(0D);
        tf_valores_pDesconto.setValor(0D);
        tf_valores_despAcess.setValor(0D);
        tf_valores_pDespAcess.setValor(0D);
        tf_valores_valorFrete.setValor(0D);
        // Clearing these makes the next save a new order with a new number and no reversals.
        codPedidosCarregados.clear();
        pedidoCarregado = null;
    }

    private void carregarPedido() {
        // Permission comes first. The list screen then returns the chosen order codes, and any
        // error from loading is shown here.
        if (!permiteCarregarPedido()) {
            return;
        }

        try {
            carregarPedidos(setTela(ListaPedidosController.class, getStage()).showAndWaitRetorno(true));
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao carregar pedidos.", ex);
        }
    }

    private void carregarPedidos(List<Integer> id_pedidos) throws Exception {
        String where = "";
        // A null or empty choice does nothing. One code is filtered with "=", and several with IN
        // built by Utilitarios.transformaListEmIn. For example, codes 4 and 9 give "IN (…)" with
        // both.
        if (id_pedidos == null || id_pedidos.isEmpty()) {
            return;
        } else if (id_pedidos.size() == 1) {
            where = " i_pdi_codigo = " + id_pedidos.get(0) + " ";
        } else {
            where = " i_pdi_codigo IN (" + Utilitarios.transformaListEmIn(id_pedidos) + ") ";
        }

        StringBuilder query = new StringBuilder();
        query.append("SELECT * FROM pedidos WHERE ").append(where).append("ORDER BY i_pdi_codigo ASC;");
        OmmegaLog.sql(query);

        List<Model> pedidos = new ArrayList<>();
        // Remembers how many codes were loaded before, so that if the new orders are in use only
        // the codes added by this call are removed again.
        int qtdAnterior = codPedidosCarregados.size();
        try (PreparedStatement statement = Conexao.get(query); ResultSet resultSet = statement.executeQuery();) {
            while (resultSet.next()) {
                Model aux = new Model();
                aux.putAutomatico(resultSet);
                pedidos.add(aux);
                codPedidosCarregados.add(aux.getInteger(Mdl_Col_pedidos.i_pdi_codigo));
            }

            // Codes that match no row leave the list unchanged and end the load with an exception,
            // which carregarPedido shows.
            if (pedidos.size() <= 0) {
                throw new Exception("Erro ao buscar pedido.\nNenhum dado retornou da busca na tabela pedidos.");
            }

            // verificarPedidosEmUso checks every code in the list, including ones loaded earlier.
            // If any is flagged, the new codes are dropped and nothing else changes.
            if (verificarPedidosEmUso()) {
                codPedidosCarregados.subList(qtdAnterior, codPedidosCarregados.size()).clear();
                MensagemConfirmacaoController.criar(getStage()).showAndWait("O pedido selecionado está aberto em outra estação.");
                return;
            }

            // Flags every listed order with em_uso = 1 before any field is touched.
            atualizarPedidoEmUso(1); //deixando os pedidos em modo de uso para não serem utilizados por outra tela ao mesmo tempo
        }
        // Header fields come from the first row, which is the lowest code because of the ORDER BY.
        carregarDetalhesPedido(pedidos.get(0));

        // With several orders, the carrier goes back to the global default, and the default seller
        // is used only when the sale's seller code is 0. With one order, pedidoCarregado keeps its
        // number and creation data, and the carrier and seller come from that order.
        if (pedidos.size() > 1) {
            tf_transportadora.setValor(Globais.getInteger(Glo.TRANSP));
            if (venda.getVendedor().getCodigo() == 0) {
                tf_vendedor.setValor(Globais.getInteger(Glo.VEN_PADRA));
            }
        } else {
            pedidoCarregado = new Model(Mdl_Tables.pedidos);
            pedidoCarregado.put(Mdl_Col_pedidos.i_pdi_numero_pedido, pedidos.get(0).getInteger(Mdl_Col_pedidos.i_pdi_numero_pedido));
            pedidoCarregado.put(Mdl_Col_pedidos.i_pdi_codigo_sd, pedidos.get(0).getInteger(Mdl_Col_pedidos.i_pdi_codigo_sd));
            pedidoCarregado.put(Mdl_Col_pedidos.d_pdi_data_cadastro, pedidos.get(0).get(Mdl_Col_pedidos.d_pdi_data_cadastro));
            pedidoCarregado.put(Mdl_Col_pedidos.t_pdi_hora_cadastro, pedidos.get(0).get(Mdl_Col_pedidos.t_pdi_hora_cadastro));
            pedidoCarregado.put(Mdl_Col_pedidos.i_pdi_ope_cadastro, pedidos.get(0).getInteger(Mdl_Col_pedidos.i_pdi_ope_cadastro));
            tf_transportadora.setValor(pedidos.get(0).getInteger(Mdl_Col_pedidos.i_pdi_codigo_atr1));
            tf_vendedor.setValor(pedidos.get(0).getInteger(Mdl_Col_pedidos.i_pdi_codigo_ved));
        }
        tf_transportadora.getChamaBanco();
        tf_vendedor.getChamaBanco();

        // Items of every selected order are added to the same sale in code order, so merging two
        // orders combines all their items.
        carregandoPedido = true;
        for (Model pedido : pedidos) {
            carregarItensPedido(pedido.getInteger(Mdl_Col_pedidos.i_pdi_codigo));
        }
        carregandoPedido = false;

        // Discount and expenses come from the first order. Running each field's action after the
        // items are in recomputes the matching percentage, for example a stored discount of 10 on
        // an items total of 200 sets the percentage to 5.
        tf_valores_desconto.setValor(pedidos.get(0).getDouble(Mdl_Col_pedidos.n_pdi_valor_desconto));
        tf_valores_desconto.getAction().executar();
        tf_valores_despAcess.setValor(pedidos.get(0).getDouble(Mdl_Col_pedidos.n_pdi_valor_despesas));
        tf_valores_despAcess.getAction().executar();

        atualizarTabela();
        lb_subtotal.setValor(venda.Get_Total_Liquido().toDouble());
    }

    private boolean verificarPedidosEmUso() throws SQLException {
        boolean retorno = false;

        // um parâmetro por pedido carregado
        StringBuilder parametros = new StringBuilder();
        // Builds one placeholder per loaded code, so three codes give "?, ?, ?", and binds the
        // codes in list order.
        for (int i = 0; i < codPedidosCarregados.size(); i++) {
            parametros.append(i == 0 ? "?" : ", ?");
        }
        String query = "SELECT i_pdi_em_uso FROM pedidos WHERE i_pdi_codigo IN (" + parametros + ");";
        try (PreparedStatement statement = Conexao.get(query)) {
            for (int i = 0; i < codPedidosCarregados.size(); i++) {
                statement.setInt(i + 1, codPedidosCarregados.get(i));
            }
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                // Returns true when any of the listed orders has i_pdi_em_uso equal to 1. With no
                // rows it returns false.
                while (resultSet.next()) {
                    if (resultSet.getInt("i_pdi_em_uso") == 1) {
                        retorno = true;
                    }
                }
            }
        }

        return retorno;
    }

    private void carregarDetalhesPedido(Model pedido) {
        // Header values go into the fields, and through the set helpers into venda as well, so the
        // screen and the sale agree before items are added. The client, order type and price table
        // are loaded by their own lookups.
        tf_cliente.setValor(pedido.getInteger(Mdl_Col_pedidos.i_pdi_codigo_cli));
        tf_cliente.getChamaBanco();
        cb_finalidade.selectValue(pedido.getInteger(Mdl_Col_pedidos.i_pdi_tipo_entrega));
        venda.codigoTabelaPreco = pedido.getInteger(Mdl_Col_pedidos.i_pdi_codigo_tabela_preco);
        lb_tabelaPreco.setValor(Metodos.getNomeTabelaPreco(pedido.getInteger(Mdl_Col_pedidos.i_pdi_codigo_tabela_preco)));
        ta_dadosAdicionais.setText(pedido.get(Mdl_Col_pedidos.s_pdi_observacao));
        ts_naoEnviaDadosAdicionaisNF.setSelected(pedido.getInteger(Mdl_Col_pedidos.i_pdi_nao_envia_obs_nf) == 1);
        tf_tipo.setValor(pedido.getInteger(Mdl_Col_pedidos.i_pdi_cod_pds));
        tf_tipo.getChamaBanco();
        tf_identificacao.setValor(pedido.get(Mdl_Col_pedidos.i_pdi_identifica_pedido));
        // The volume, freight and freight type helpers set both the field and venda. Freight type
        // is set last, so its combo reflects the stored payer.
        setVolumeQuantidade(pedido.getDouble(Mdl_Col_pedidos.s_pdi_qtde_volumes));
        setVolumePesoBruto(pedido.getDouble(Mdl_Col_pedidos.n_pdi_peso_bruto));
        setVolumePesoLiquido(pedido.getDouble(Mdl_Col_pedidos.n_pdi_peso_liquido));
        setVolumeEspecie(pedido.get(Mdl_Col_pedidos.s_pdi_especie));
        setVolumeMarca(pedido.get(Mdl_Col_pedidos.s_pdi_marca));
        setVolumeNumeracao(pedido.get(Mdl_Col_pedidos.s_pdi_numero_volumes));
        setValorFrete(pedido.getDouble(Mdl_Col_pedidos.n_pdi_valor_frete));
        setTipoFrete(pedido.getInteger(Mdl_Col_pedidos.s_pdi_tipo_frete));
        tf_leituraPeso_inicial.setValor(pedido.getDouble(Mdl_Col_pedidos.s_pdi_peso_inicial));
        tf_leituraPeso_final.setValor(pedido.getDouble(Mdl_Col_pedidos.s_pdi_peso_final));
        // The delivery date is set only when stored, so a null column leaves the picker as it was.
        if (pedido.getLocalDate(Mdl_Col_pedidos.d_pdi_previsao) != null) {
            dp_previsao.setValue(pedido.getLocalDate(Mdl_Col_pedidos.d_pdi_previsao));
        }
        tf_hora.setValor(pedido.get(Mdl_Col_pedidos.t_pdi_hora_previsao));
    }

    /**
     * Reads the order's items in primary key order, which keeps their original sequence.
     */
    private void carregarItensPedido(int cod_pedido) throws Exception {
        StringBuilder query = new StringBuilder();
        query.append("SELECT * ");
        query.append("FROM itens_pedidos ");
        query.append("WHERE i_ipe_codigo_pdi = ? ");
        query.append("ORDER BY i_ipe_codigo;");
        OmmegaLog.sql(query);

        try (PreparedStatement statement = Conexao.get(query)) {
            statement.setInt(1, cod_pedido);
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    // Each product is fetched again with its stored quantity. The stored
                    // description, prices, discounts, surcharges, freight, expenses and seller
                    // then overwrite the fetched values, so the order keeps its saved prices
                    // rather than the current table's.
                    Item item = BancoItem.buscar(venda, resultSet.getString("i_ipe_codigo_apr"), resultSet.getString("n_ipe_quantidade"));
                    item.Descricao = resultSet.getString("s_ipe_desc_produto");
                    item.Unitario = new NumeroPaleativo(resultSet.getDouble("n_ipe_valor_unitario"));
                    item.Total_Bruto = new NumeroPaleativo(resultSet.getDouble("n_ipe_valor_total"));
                    item.Desconto = new NumeroPaleativo(resultSet.getDouble("n_ipe_valor_desconto"));
                    item.Acrescimo = new NumeroPaleativo(resultSet.getDouble("n_ipe_valor_acrescimo"));
                    item.Frete_Venda = new NumeroPaleativo(resultSet.getDouble("n_ipe_valor_frete"));
                    item.Desp_Acessorias_Venda = new NumeroPaleativo(resultSet.getDouble("n_ipe_valor_despesas"));
                    item.ID_Vendedor = resultSet.getInt("i_ipe_codigo_tve");
                    item.Desconto_venda = new NumeroPaleativo(resultSet.getDouble("n_ipe_val_desc_venda"));
                    item.Acrescimo_venda = new NumeroPaleativo(resultSet.getDouble("n_ipe_val_acresc_venda"));
                    item.Subtotal_Item = new NumeroPaleativo(resultSet.getDouble("n_ipe_valor_subtotal"));

                    venda.Vende_Item(item);
                }
            }
        }
    }

    /**
     * Writes em_uso into every order in codPedidosCarregados with a single IN update. Callers
     * reach it only after at least one code has been added.
     */
    private void atualizarPedidoEmUso(int em_uso) throws NoQueryException {
        Model model = new Model(Mdl_Tables.pedidos);
        model.put(Mdl_Col_pedidos.i_pdi_em_uso, em_uso);
        Dao_Update du = new Dao_Update(Mdl_Tables.pedidos);
        du.addWhere(null, Mdl_Col_pedidos.i_pdi_codigo, Tipo_Operacao.IN, codPedidosCarregados);
        du.update(model);
    }

    private void handleAjuda() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_IMPLEMENTADO);
    }

    private void atualizarCliente() {
        try {
            // Does nothing until a sale exists. The field action can fire before verificacao has
            // created venda.
            if (venda == null) {
                return;
            }
            // A positive code is loaded into the sale. If that load throws, the last good code and
            // name go back into the field and label, and the method goes on with the restored
            // code.
            if (tf_cliente.getValor() > 0) {
                venda.Set_Dados_Cliente(new BancoCliente(tf_cliente.getValor()).select());
            }
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            tf_cliente.setValor(codAntCliente);
            lb_cliente.setValor(nomeAntCliente);
        }

        // A code of 0 opens the client search and skips the address lookup.
        if (tf_cliente.getValor() == 0) {
            btn_cliente.fire();
            return;
        }

        Model cliente;
        try {
            // Reads the address and tax columns for the client. An IndexOutOfBoundsException here
            // is taken as "no row" and gives an empty model.
            cliente = SelectFactory.createSelect(Mdl_Col_aclientes.ccodigo, tf_cliente.getValor(),
                    Mdl_Col_aclientes.cendereco,
                    Mdl_Col_aclientes.i_acl_endereco_numero,
                    Mdl_Col_aclientes.ccidade,
                    Mdl_Col_aclientes.cuf,
                    Mdl_Col_aclientes.ccep,
                    Mdl_Col_aclientes.cfoneresidencial,
                    Mdl_Col_aclientes.cpessoa,
                    Mdl_Col_aclientes.cinsest,
                    Mdl_Col_aclientes.i_acl_tipo_cliente_juridico);
        } catch (IndexOutOfBoundsException ex) {
            cliente = new Model();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
            return;
        }

        lb_cliente_endereco.setValor(cliente.get(Mdl_Col_aclientes.cendereco));
        lb_cliente_numero.setValor(cliente.get(Mdl_Col_aclientes.i_acl_endereco_numero));
        lb_cliente_cidade.setValor(cliente.get(Mdl_Col_aclientes.ccidade));
        lb_cliente_uf.setValor(cliente.get(Mdl_Col_aclientes.cuf));
        lb_cliente_cep.setValor(cliente.get(Mdl_Col_aclientes.ccep));
        lb_cliente_telefone.setValor(cliente.get(Mdl_Col_aclientes.cfoneresidencial));
        // A natural person (F) is forced to consumo and locked. A legal entity (J) with an exempt
        // or blank state registration is also forced to consumo and locked. A J client with a
        // registration gets consumo when i_acl_tipo_cliente_juridico is 0 and revenda otherwise,
        // and stays editable. Any other cpessoa value leaves the combo unchanged.
        if (cliente.get(Mdl_Col_aclientes.cpessoa).equals("F")) {
            cb_finalidade.selectValue(TipoFinalidade.CONSUMO.getCodigo());
            cb_finalidade.setDisable(true);
        } else if (cliente.get(Mdl_Col_aclientes.cpessoa).equals("J")) {
            if (cliente.get(Mdl_Col_aclientes.cinsest).contains("ISENTO")
                    || cliente.get(Mdl_Col_aclientes.cinsest).contains("ISENTA")
                    || cliente.get(Mdl_Col_aclientes.cinsest).isBlank()) {
                cb_finalidade.selectValue(TipoFinalidade.CONSUMO.getCodigo());
                cb_finalidade.setDisable(true);
            } else {
                if (cliente.getInteger(Mdl_Col_aclientes.i_acl_tipo_cliente_juridico) == 0) {
                    cb_finalidade.selectValue(TipoFinalidade.CONSUMO.getCodigo());
                    cb_finalidade.setDisable(false);
                } else {
                    cb_finalidade.selectValue(TipoFinalidade.REVENDA.getCodigo());
                    cb_finalidade.setDisable(false);
                }
            }
        }
        // Saved only after a full update, to be restored on a later failed load.
        codAntCliente = tf_cliente.getValor();
        nomeAntCliente = lb_cliente.getValor();
    }

    private void atualizarTransportadora() {
        try {
            if (venda == null) {
                return;
            }

            // A code of 0 clears the carrier in the sale. If loading throws, the last good code
            // and name are restored and the display labels stay as they were.
            if (tf_transportadora.getValor() > 0) {
                venda.Set_Dados_Transportadora(new BancoTransportadora(tf_transportadora.getValor()).select());
            } else {
                venda.Set_Dados_Transportadora(Transportadora.semTransportadora());
            }
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            lb_transportadora_razaoSocial.setValor(nomeAntTransp);
            tf_transportadora.setValor(codAntTransp);
            return;
        }

        Model transportadora;
        try {
            // The carrier's tax ID, address, ANTT code, plate and type are read for display. When
            // there is no row, an empty model of the carrier table stands in.
            transportadora = SelectFactory.createSelect(Mdl_Col_atransportadora.ccodtransportadora, tf_transportadora.getValor(),
                    Mdl_Col_atransportadora.ccnpjtransportadora,
                    Mdl_Col_atransportadora.ccpftransportadora,
                    Mdl_Col_atransportadora.cinstransportadora,
                    Mdl_Col_atransportadora.cendtransportadora,
                    Mdl_Col_atransportadora.ccidtransportadora,
                    Mdl_Col_atransportadora.s_atr1_codigo_antt,
                    Mdl_Col_atransportadora.cplatransportadora,
                    Mdl_Col_atransportadora.s_atr1_uf_veiculo,
                    Mdl_Col_atransportadora.ctiptransportadora);
        } catch (IndexOutOfBoundsException ex) {
            transportadora = new Model(Mdl_Tables.atransportadora);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
            return;
        }

        // Type 0 shows the state registration and a CNPJ mask. Any other type hides the
        // registration and uses a CPF mask.
        if (transportadora.getInteger(Mdl_Col_atransportadora.ctiptransportadora) == 0) { //Jurídica
            lb_transportadora_ieLabel.setVisible(true);
            lb_transportadora_ieValor.setVisible(true);
            lb_transportadora_ieValor.setValor(transportadora.get(Mdl_Col_atransportadora.cinstransportadora));
            lb_transportadora_cnpjCpfLabel.setText("CNPJ:");
            lb_transportadora_cnpjCpfValor.setValor(Formatacao.CNPJ.formata(transportadora.get(Mdl_Col_atransportadora.ccnpjtransportadora)));
        } else { //Física
            lb_transportadora_ieLabel.setVisible(false);
            lb_transportadora_ieValor.setValor("");
            lb_transportadora_ieValor.setVisible(false);
            lb_transportadora_cnpjCpfLabel.setText("CPF:");
            lb_transportadora_cnpjCpfValor.setValor(Formatacao.CPF.formata(transportadora.get(Mdl_Col_atransportadora.ccpftransportadora)));
        }
        lb_transportadora_endereco.setValor(transportadora.get(Mdl_Col_atransportadora.cendtransportadora));
        lb_transportadora_cidade.setValor(transportadora.get(Mdl_Col_atransportadora.ccidtransportadora));
        lb_transportadora_codigoAntt.setValor(transportadora.get(Mdl_Col_atransportadora.s_atr1_codigo_antt));
        lb_transportadora_placaVeiculo.setValor(transportadora.get(Mdl_Col_atransportadora.cplatransportadora));
        lb_transportadora_uf.setValor(transportadora.get(Mdl_Col_atransportadora.s_atr1_uf_veiculo));

        // Remembered only after the labels are filled, for the restore in the catch above.
        nomeAntTransp = lb_transportadora_razaoSocial.getValor();
        codAntTransp = tf_transportadora.getValor();
    }

    private void atualizarVendedor() {
        try {
            if (venda == null) {
                return;
            }
            // A positive seller code goes into the sale. A code of 0 opens the seller search
            // instead. Errors are only shown and nothing is restored.
            if (tf_vendedor.getValor() > 0) {
                venda.Set_Dados_Vendedor(new BancoVendedor(tf_vendedor.getValor()).select());
            } else {
                btn_vendedor.fire();
            }
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    private void handleTipoFrete() {
        // Freight type 9 disables the carrier and all volume fields. The freight value is also
        // disabled for type 0 (emitente), so only types 1 and 2 allow typing a freight value.
        boolean desabilitar = cb_fretePorConta.getSelectedValue().equals(9);
        tf_transportadora.setDisable(desabilitar);
        btn_transportadora.setDisable(desabilitar);
        tf_volumes_quantidade.setDisable(desabilitar);
        tf_volumes_pesoBruto.setDisable(desabilitar);
        tf_volumes_pesoLiquido.setDisable(desabilitar);
        tf_volumes_especie.setDisable(desabilitar);
        tf_volumes_marca.setDisable(desabilitar);
        tf_volumes_numeracao.setDisable(desabilitar);
        tf_valores_valorFrete.setDisable(desabilitar || cb_fretePorConta.getSelectedValue().equals(0));
        // With type 9, the carrier is set to 0 and looked up again, so the sale gets
        // semTransportadora. The volume fields are also cleared on screen.
        if (desabilitar) {
            tf_transportadora.setValor(0);
            tf_transportadora.getChamaBanco();
            tf_volumes_quantidade.setValor(0D);
            tf_volumes_pesoBruto.setValor(0D);
            tf_volumes_pesoLiquido.setValor(0D);
            tf_volumes_especie.setValor("");
            tf_volumes_marca.setValor("");
            tf_volumes_numeracao.setValor("");
        }
        // Skipped before the sale exists. Otherwise the freight type is stored in venda on every
        // change.
        if (venda != null) {
            venda.Set_Tipo_Frete(cb_fretePorConta.getSelectedValue().intValue());
        }
    }

    private void procurarProduto() {
        int codProduto = setTela(ListaProdutosController.class, getStage()).showAndWaitRetorno();
        // A return of 0 means nothing was chosen. Otherwise the code is typed into the product
        // field and sold as if Enter had been pressed.
        if (codProduto != 0) {
            tf_produto.setValor(String.valueOf(codProduto));
            passarProduto();
        }
    }

    private void passarProduto() {
        try {
            // The product is fetched with the typed code and the current quantity as text.
            // alterarDetalhesItem may return null when the detail dialog is cancelled, and then
            // nothing is sold, although the fields below are still reset.
            Item item = BancoItem.buscar(venda, tf_produto.getValor(), String.valueOf(tf_quantidade.getValor()));

            item = alterarDetalhesItem(item);

            if (item != null) {
                venda.Vende_Item(item);
                atualizarTabela();
                // When a percentage is active, the discount and expense values are worked out
                // again from the new items total, so a 10 percent discount keeps applying to the
                // grown sale.
                if (tf_valores_pDesconto.getValor() > 0) {
                    calcularValorDesconto();
                }
                if (tf_valores_pDespAcess.getValor() > 0) {
                    calcularValorDespAcess();
                }
                lb_subtotal.setValor(venda.Get_Total_Liquido().toDouble());
            }

            tf_produto.setValor("");
            tf_quantidade.setValor(1D);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    private Item alterarDetalhesItem(Item item) {
        double percDescontoPromocaoItem = verificarPromocaoProduto(item.ID_Produto);
        // The detail dialog opens only when the parameter enables per-item discount, the product
        // is not a kit and no order is being loaded. Otherwise the promotion is applied directly.
        if (Globais.getInteger(Glo.i_par_utiliza_desc_item) == 1 && item.i_apr_kit == 0 && !carregandoPedido) {
            return setTela(DetalheItemVendaNovaController.class, getStage()).showAndWaitRetorno(item, percDescontoPromocaoItem, tf_vendedor.getValor());
        } else {
            // With i_tem_gera_codigos_prod equal to 1 and a promotion value set, that value is
            // taken as a price: unit 10, promotion 8 and quantity 3 give a discount of 6.
            // Otherwise it is a percentage: unit 10 at 5 percent and quantity 3 give 1.5. A
            // promotion of 0 gives no discount.
            if (Globais.getInteger(Glo.i_tem_gera_codigos_prod) == 1 && percDescontoPromocaoItem != 0) {
                item.Desconto = new NumeroPaleativo((item.Unitario.toDouble() - percDescontoPromocaoItem) * item.Quantidade.toDouble());
            } else {
                item.Desconto = new NumeroPaleativo(item.Unitario.toDouble() * percDescontoPromocaoItem / 100 * item.Quantidade.toDouble());
            }
            // Rounds the discount to two decimals before the item is sold.
            item.Desconto = new NumeroPaleativo(Utilitarios.round(2, item.Desconto.toDouble()));
        }
        return item;
    }

    private double verificarPromocaoProduto(int codigo_produto) {
        Model produto;
        try {
            produto = SelectFactory.createSelect(Mdl_Col_aprodutos.ccodproduto, codigo_produto);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
            produto = new Model(Mdl_Tables.aprodutos);
        }

        // A promotion counts only when both dates are filled in and today falls within them, with
        // both ends included. Outside that range, or with either date empty, the result is 0.
        if (!produto.get(Mdl_Col_aprodutos.d_apr_data_inicio_promocao).isEmpty() && !produto.get(Mdl_Col_aprodutos.d_apr_data_fim_promocao).isEmpty()) {
            LocalDate dataInicioPromocao = LocalDate.parse(produto.get(Mdl_Col_aprodutos.d_apr_data_inicio_promocao));
            LocalDate dataFimPromocao = LocalDate.parse(produto.get(Mdl_Col_aprodutos.d_apr_data_fim_promocao));
            if (dataInicioPromocao.compareTo(DataWrapper.get().dataAtual) <= 0 && dataFimPromocao.compareTo(DataWrapper.get().dataAtual) >= 0) {

                // Picks the discount column that matches the price table code in the label, from 0
                // to 14. Codes outside that range fall through to 0.
                switch (Metodos.getCodigoTabelaPreco(lb_tabelaPreco.getValor())) {
                    case 0:
                        return produto.getDouble(Mdl_Col_aprodutos.n_apr_desconto_normal);
                    case 1:
                        return produto.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela1);
                    case 2:
                        return produto.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela2);
                    case 3:
                        return produto.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela3);
                    case 4:
                        return produto.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela4);
                    case 5:
                        return produto.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela5);
                    case 6:
                        return produto.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela6);
                    case 7:
                        return produto.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela7);
                    case 8:
                        return produto.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela8);
                    case 9:
                        return produto.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela9);
                    case 10:
                        return produto.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela10);
                    case 11:
                        return produto.getDouble(Mdl_Col_aprodutos.n_apr_desconto_custo);
                    case 12:
                        return produto.getDouble(Mdl_Col_aprodutos.n_apr_desconto_compra);
                    case 13:
                        return produto.getDouble(Mdl_Col_aprodutos.n_apr_desconto_minimo);
                    case 14:
                        return produto.getDouble(Mdl_Col_aprodutos.n_apr_desconto_padrao);
                }
            }
            return 0D;
        }
        return 0D;
    }

    private void calcularPercDesconto() {
        // A discount equal to or above the net total is refused and cleared. Otherwise the
        // percentage is discount × 100 ÷ items total, so 20 on 200 gives 10.
        if (tf_valores_desconto.getValor() >= venda.Get_Total_Liquido().toDouble()) {
            tf_valores_desconto.setValor(0D);
            MensagemConfirmacaoController.criar(getStage()).showAndWait("O valor de desconto não pode ser igual ou maior que o valor total dos itens");
            return;
        }

        try {
            venda.Set_Desconto_Venda(new NumeroPaleativo(tf_valores_desconto.getValor()));
            tf_valores_pDesconto.setValor((venda.Get_Desconto_Venda().toDouble() * 100) / venda.Get_Total_Liquido_Itens().toDouble());
            lb_subtotal.setValor(venda.Get_Total_Liquido().toDouble());
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    private void calcularValorDesconto() {
        // The value is the percentage of the items total, so 10 percent of 200 is 20. It is then
        // checked against the net total the same way as a typed value.
        double valorDesconto = ((double) tf_valores_pDesconto.getValor() / 100) * venda.Get_Total_Liquido_Itens().toDouble();

        if (valorDesconto >= venda.Get_Total_Liquido().toDouble()) {
            tf_valores_pDesconto.setValor(0D);
            MensagemConfirmacaoController.criar(getStage()).showAndWait("O valor de desconto não pode ser igual ou maior que o valor total dos itens");
            return;
        }

        try {
            venda.Set_Desconto_Venda(new NumeroPaleativo(valorDesconto));
            tf_valores_desconto.setValor(valorDesconto);
            lb_subtotal.setValor(venda.Get_Total_Liquido().toDouble());
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    private void calcularPercDespAcess() {
        // With no net total the expense is cleared. Otherwise the percentage is expense × 100 ÷
        // items total, so 15 on 300 gives 5.
        if (venda.Get_Total_Liquido().toDouble() <= 0) {
            tf_valores_despAcess.setValor(0D);
            return;
        }
        try {
            venda.Set_Desp_Acessorias_Venda(new NumeroPaleativo(tf_valores_despAcess.getValor()));
            tf_valores_pDespAcess.setValor((venda.Get_Desp_Acessorias_Venda().toDouble() * 100) / venda.Get_Total_Liquido_Itens().toDouble());
            lb_subtotal.setValor(venda.Get_Total_Liquido().toDouble());
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    private void calcularValorDespAcess() {
        // With no net total the percentage is cleared. Otherwise the value is the percentage of
        // the items total, so 5 percent of 300 is 15.
        if (venda.Get_Total_Liquido().toDouble() <= 0) {
            tf_valores_pDespAcess.setValor(0D);
            return;
        }

        double valorDespAcess = ((double) tf_valores_pDespAcess.getValor() / 100) * venda.Get_Total_Liquido_Itens().toDouble();
        try {
            venda.Set_Desp_Acessorias_Venda(new NumeroPaleativo(valorDespAcess));
            tf_valores_despAcess.setValor(valorDespAcess);
            lb_subtotal.setValor(venda.Get_Total_Liquido().toDouble());
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    private void alterarTabelaPrecoItensVendidos() {
        int novaTabelaPreco = Metodos.getCodigoTabelaPreco(lb_tabelaPreco.getValor());

        // Nothing happens when the menu reselects the table already in use.
        if (novaTabelaPreco == venda.codigoTabelaPreco) {
            return;
        }

        // Reads the sold items, switches the sale to the new table, clears the sale's items and
        // sells each one again at the new table's price.
        List<Item> listaItensVendidos = venda.Get_Itens_Queue();
        venda.codigoTabelaPreco = novaTabelaPreco;

        try {
            venda.Item.Limpa_Itens();
            for (Item itemVendido : listaItensVendidos) {
                Item itemNovo = BancoItem.buscar(venda, itemVendido.Codigo, itemVendido.Quantidade.toString());

                // Discount and surcharge move to the new price as ratios of the old unit price,
                // rounded to two decimals. An old unit of 10 with a discount of 1 gives 0.10, so a
                // new unit of 12 gets a discount of 1.2. A ratio of 1/3 becomes 0.33.
                double percDesc = Utilitarios.round(2, itemVendido.Desconto.toDouble() / itemVendido.Unitario.toDouble());
                itemNovo.Desconto = new NumeroPaleativo(itemNovo.Unitario.toDouble() * percDesc);

                double percAcre = Utilitarios.round(2, itemVendido.Acrescimo.toDouble() / itemVendido.Unitario.toDouble());
                itemNovo.Acrescimo = new NumeroPaleativo(itemNovo.Unitario.toDouble() * percAcre);

                venda.Vende_Item(itemNovo);
            }
            // Totals are recomputed before the percentage-based discount and expenses are worked
            // out again on the new items total.
            venda.Calcula_Total_Venda();
            if (tf_valores_pDesconto.getValor() > 0) {
                calcularValorDesconto();
            }
            if (tf_valores_pDespAcess.getValor() > 0) {
                calcularValorDespAcess();
            }
            atualizarTabela();
            lb_subtotal.setValor(venda.Get_Total_Liquido().toDouble());
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao alterar a tabela de preço.", ex);
        }
    }

    /**
     * Keeps the field and venda's volume record in step when values come from a loaded order.
     * Quantity is cut to an int in the sale.
     */
    private void setVolumeQuantidade(Double valor) {
        tf_volumes_quantidade.setValor(valor);
        venda.getVolume().qtdeVolume = valor.intValue();
    }

    private void setVolumePesoBruto(Double valor) {
        tf_volumes_pesoBruto.setValor(valor);
        venda.getVolume().pesoBrutoVolume = valor;
    }

    private void setVolumePesoLiquido(Double valor) {
        tf_volumes_pesoLiquido.setValor(valor);
        venda.getVolume().pesoLiquidoVolume = valor;
    }

    private void setVolumeEspecie(String valor) {
        tf_volumes_especie.setValor(valor);
        venda.getVolume().especieVolume = valor;
    }

    private void setVolumeMarca(String valor) {
        tf_volumes_marca.setValor(valor);
        venda.getVolume().marcaVolume = valor;
    }

    private void setVolumeNumeracao(String valor) {
        tf_volumes_numeracao.setValor(valor);
        venda.getVolume().numeroVolume = valor;
    }

    /**
     * Selecting the combo value also fires handleTipoFrete, and venda then gets the stored type
     * directly.
     */
    private void setTipoFrete(int valor) {
        cb_fretePorConta.selectValue(valor);
        venda.Set_Tipo_Frete(valor);
    }

    private void setValorFrete(Double valor) {
        try {
            // The field is updated before venda, so a rejected value stays visible while the error
            // is shown.
            tf_valores_valorFrete.setValor(valor);
            venda.Set_Frete_Venda(new NumeroPaleativo(valor));
        } catch (VendaException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    // </editor-fold>
    private enum TipoFinalidade {
        /**
         * The codes are the combo values saved in i_pdi_tipo_entrega, and the descriptions are the
         * texts shown in cb_finalidade.
         */
        CONSUMO(0, "Consumo"),
        REVENDA(1, "Revenda");

        private final int codigo;
        private final String descricao;

        private TipoFinalidade(int codigo, String descricao) {
            this.codigo = codigo;
            this.descricao = descricao;
        }

        public int getCodigo() {
            return codigo;
        }

        public String getDescricao() {
            return descricao;
        }
    }
}
