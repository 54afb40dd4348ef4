package br.com.meldevia.ommegaview.controller.vendas;
import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Cliente;
import br.com.meldevia.mkcode.models.Mdl_Col_davs;
import br.com.meldevia.mkcode.models.Mdl_Col_pedidos;
import br.com.meldevia.mkcode.models.Mdl_Col_pre_vendas;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.comunicacao.Tipo_Ordem;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.clientes.ListaClientesController;
import br.com.meldevia.ommegaview.controller.pedidos.ListaPedidosController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.NotaFiscalInformacoesController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import javafx.animation.TranslateTransition;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXML;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;
import javafx.util.Duration;

public class NotaConsumidorController extends Controller {

    @FXML private AnchorPane anchorPane;
    @FXML private TableView<ObjetoTabela> tv_produtos;
    @FXML private TextFieldValor<Double> tf_desconto;
    @FXML private TextFieldValor<Double> tf_despesas;

    //<editor-fold defaultstate="collapsed" desc="# Variables">
    private int codigoClienteClasse = 0;
    private int codigoTabelaPreco = 0;
    private double percMaxDescontoTransacao = 0.0;
    private boolean cargaTotalPedido;
    private boolean cargaPedido;
    private double percentualJurosPedido;
    private int codPedido;
    private int numeroPedido;
    private int naoCarregaObsPedidoNota;
    //######### Variaveis para Carga de pedidos/dav #########
    private HashMap<Integer, String> pedidosCargaMultipla = null;
    
    //######### Variaveis dados do Cliente #########
    private Grupo_Cliente Grupo_Cliente;
    //######### Variaveis dados da Nota #########
    private Classe_Venda Nota = new Classe_Venda();
    private NotaFiscalInformacoesController notaFiscalInformacoes;
    private DoubleProperty percDesconto_teste = new SimpleDoubleProperty(0.0);

    private double tamanhoAumentarCupom;
    //</editor-fold>
    
    private void redimensionaTableView() {
        // The table only grows while its new height still fits inside the pane.
        if (tv_produtos.getPrefHeight() + tamanhoAumentarCupom < anchorPane.getHeight()) {
            tv_produtos.setPrefHeight(tv_produtos.getPrefHeight() + tamanhoAumentarCupom);
            tv_produtos.setLayoutY(anchorPane.getHeight());
            TranslateTransition tt = new TranslateTransition(Duration.millis(1), tv_produtos);

            // A one-millisecond transition starts the table shifted up by the added height times
            // the item count plus one. With a single item it uses twice the height.
            if (tv_produtos.getItems().size() == 1) {
                tt.setFromY(-(tamanhoAumentarCupom * 2.0));
            }
            else {
                tt.setFromY(-(tamanhoAumentarCupom * (tv_produtos.getItems().size() + 1)));
            }
            tt.play();
        }
    }

    private void selecionaCliente() {
        boolean clienteValido = false;
        
        // Loops until setDadosCliente accepts a client. Cancelling the list retries with the class
        // default client, so the loop only ends once a valid client is chosen.
        while (!clienteValido) {
            int cod = setTela(ListaClientesController.class, getStage(), false).showAndWaitRetorno();
            
            if (cod > 0) {
                clienteValido = setDadosCliente(cod);
            } else {
                clienteValido = setDadosCliente(codigoClienteClasse);
            }
        }
    }

    private boolean dataPedidoIgualHoje(Model pedido) {
        return dataModelIgualHoje(pedido, Mdl_Col_pedidos.d_pdi_data_emissao);
    }

    private boolean dataDavIgualHoje(Model dav) {
        return dataModelIgualHoje(dav, Mdl_Col_davs.d_dve_data);
    }

    private boolean dataPreVendaIgualHoje(Model pre_venda) {
        return dataModelIgualHoje(pre_venda, Mdl_Col_pre_vendas.d_pvd_data);
    }

    /**
     * Compares only the date column with the application's current date. A null date in the model
     * would fail here.
     */
    private boolean dataModelIgualHoje(Model model, Mdl_Col campo_data) {
        return model.getLocalDate(campo_data).equals(DataWrapper.get().dataAtual);
    }
    
    private void selecionaPedido() {
        List<Integer> idPedidos = setTela(ListaPedidosController.class, getStage(), false).showAndWaitRetorno(true);

        // An empty selection leaves the note untouched. A failed load clears the note.
        if (idPedidos.size() > 0) {
            if (!carregarPedido(idPedidos)) {
                limpaNota();
            }
        }
    }

    private boolean carregarPedido(int id_pedido) {
        List<Integer> id_pedidos = new ArrayList<>();
        id_pedidos.add(id_pedido);

        return carregarPedido(id_pedidos);
    }

    /**
     * Loads one or more orders into the note. Returns false on a null or empty list, a query
     * error, an empty result, or any rejected value. The caller is then responsible for clearing
     * the note.
     */
    private boolean carregarPedido(List<Integer> id_pedidos) {
        if (id_pedidos != null && !id_pedidos.isEmpty()) {
            boolean cargaMultipla = false;
            double valorFreteMultiplos = 0.0;
            double descontoMultiplos = 0.0;
            double despesasMultiplos = 0.0;
            String numeroPedidosCarregados = "";

            // With a single order, codPedido is kept as the current order. With several, a fresh
            // map from code to order number replaces any previous one.
            if (id_pedidos.size() == 1) {
                cargaMultipla = false;
                
                codPedido = id_pedidos.get(0);
            }
            else if (id_pedidos.size() > 1) {
                cargaMultipla = true;
                
                pedidosCargaMultipla = new HashMap<>();
            }
            
            Dao_Select selectPedido = new Dao_Select(Mdl_Tables.pedidos);
            
            if (cargaMultipla) {
                selectPedido.addWhere(null, Mdl_Col_pedidos.i_pdi_codigo, Tipo_Operacao.IN, id_pedidos);
            }
            else {
                selectPedido.addWhere(null, Mdl_Col_pedidos.i_pdi_codigo, Tipo_Operacao.IGUAL, codPedido);
            }
            
            selectPedido.addOrderBy(Mdl_Col_pedidos.i_pdi_codigo, Tipo_Ordem.ORDEM_ASC);
            
            try {
                List<Model> listaSelect = selectPedido.select(new Mdl_Col[] {Mdl_Col_pedidos.i_pdi_codigo, Mdl_Col_pedidos.i_pdi_numero_pedido,
                        Mdl_Col_pedidos.i_pdi_status, Mdl_Col_pedidos.n_pdi_perc_juro, Mdl_Col_pedidos.i_pdi_codigo_cli, Mdl_Col_pedidos.i_pdi_codigo_atr1,
                        Mdl_Col_pedidos.n_pdi_peso_liquido, Mdl_Col_pedidos.n_pdi_peso_bruto, Mdl_Col_pedidos.s_pdi_qtde_volumes, Mdl_Col_pedidos.s_pdi_especie,
                        Mdl_Col_pedidos.s_pdi_marca, Mdl_Col_pedidos.s_pdi_numero_volumes, Mdl_Col_pedidos.s_pdi_observacao,
                        Mdl_Col_pedidos.i_pdi_nao_envia_obs_nf, Mdl_Col_pedidos.i_pdi_codigo_ved, Mdl_Col_pedidos.s_pdi_tipo_frete, Mdl_Col_pedidos.n_pdi_valor_frete,
                        Mdl_Col_pedidos.n_pdi_valor_desconto, Mdl_Col_pedidos.n_pdi_valor_subtotal, Mdl_Col_pedidos.n_pdi_valor_despesas,
                        Mdl_Col_pedidos.n_pdi_valor_acrescimo, Mdl_Col_pedidos.i_pdi_codigo_tabela_preco, Mdl_Col_pedidos.i_pdi_codigo_tfo});
                
                if (listaSelect.size() > 0) {
                    Model primeiroPedido = null;

                    for (int x = 0; x < listaSelect.size(); x++) {
                        // Client, carrier and seller come from the first order only, which is the
                        // lowest code because of the ascending sort.
                        if (x == 0) {
                            primeiroPedido = listaSelect.get(x);
                            
                            if (!setDadosCliente(primeiroPedido.getInteger(Mdl_Col_pedidos.i_pdi_codigo_cli))) {
                                selecionaCliente();
                            }
                            
                            // When several orders are merged, carrier and seller come from the
                            // global defaults. The seller is only overridden if none is set yet.
                            if (cargaMultipla) {
                                setDadosTransportadora(Globais.getInteger(Glo.TRANSP));
                                
                                if (Nota.Get_Dados_Vendedor().Codigo == 0) {
                                    setDadosVendedor(Globais.getInteger(Glo.VEN_PADRA));
                                }
                            }
                            else {
                                setDadosTransportadora(primeiroPedido.getInteger(Mdl_Col_pedidos.i_pdi_codigo_atr1));
                                setDadosVendedor(primeiroPedido.getInteger(Mdl_Col_pedidos.i_pdi_codigo_ved));
                            }
                        }

                        // Failure on any order's items aborts the load. Items of earlier orders
                        // already added stay in the note until the caller clears it.
                        if (!carregaItensPedido(listaSelect.get(x).getInteger(Mdl_Col_pedidos.i_pdi_codigo), listaSelect.get(x).getInteger(Mdl_Col_pedidos.i_pdi_status), cargaMultipla)) {
                            return false;
                        }

                        if (cargaMultipla) {
                            pedidosCargaMultipla.put(listaSelect.get(x).getInteger(Mdl_Col_pedidos.i_pdi_codigo), listaSelect.get(x).get(Mdl_Col_pedidos.i_pdi_numero_pedido));

                            numeroPedidosCarregados = numeroPedidosCarregados.concat(listaSelect.get(x).get(Mdl_Col_pedidos.i_pdi_numero_pedido) + ", ");
                            descontoMultiplos += listaSelect.get(x).getDouble(Mdl_Col_pedidos.n_pdi_valor_desconto);
                            despesasMultiplos += listaSelect.get(x).getDouble(Mdl_Col_pedidos.n_pdi_valor_despesas);
                            valorFreteMultiplos += listaSelect.get(x).getDouble(Mdl_Col_pedidos.n_pdi_valor_frete);

                            // Observations are appended across orders, each followed by " - ".
                            // Only orders that allow sending the observation to the note are
                            // included.
                            if (!listaSelect.get(x).get(Mdl_Col_pedidos.s_pdi_observacao).isEmpty() && listaSelect.get(x).getInteger(Mdl_Col_pedidos.i_pdi_nao_envia_obs_nf) == 0) {
                                notaFiscalInformacoes.getLb_obsPedido().setVisible(true);
                                notaFiscalInformacoes.getTa_obsPedido().setVisible(true);
                                notaFiscalInformacoes.getTa_obsPedido().setText(notaFiscalInformacoes.getTa_obsPedido().getText() + listaSelect.get(x).get(Mdl_Col_pedidos.s_pdi_observacao) + " - ");
                            }
                        }
                    }

                    // Totals of all loaded orders are applied once, after every order's items are in the note
                    if (cargaMultipla) {
                        if (cargaTotalPedido) {
                            // If the freight fails the consumer check, the user must pick another
                            // client. Leaving the client as CONSUMIDOR aborts the whole load.
                            if (!verificaValorConsumidorNfce(Grupo_Cliente.Nome, valorFreteMultiplos)) {
                                selecionaCliente();

                                if (Grupo_Cliente.Nome.equalsIgnoreCase("CONSUMIDOR")) {
                                    MensagemConfirmacaoController.criar(getStage())
                                            .showAndWait("Cliente CONSUMIDOR não alterado.");
                                    return false;
                                }
                            }

                            if (!verificaValorMaxNfce(valorFreteMultiplos)) {
                                return false;
                            }

                            // Combined freight above zero forces freight type 1. Otherwise the
                            // configured default type is used with no value.
                            if (valorFreteMultiplos > 0.0) {
                                setTipoFrete(1, valorFreteMultiplos);
                            }
                            else {
                                setTipoFrete(Globais.getInteger(Glo.i_par_tipo_frete_padrao), 0.0);
                            }
                        }

                        // A combined discount above the items actually loaded is rejected. Items
                        // left out by carregaItensPedido can make this total smaller than the
                        // orders' sum.
                        if (Nota.Get_Total_Liquido_Itens() < descontoMultiplos) {
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("O valor do desconto não pode ser superior a soma total dos itens.");
                            tf_desconto.setText("0.00");
                            percDesconto_teste.setValue(0);
                            descontoMultiplos = 0.0;
                        }

                        // Multiple orders: the percentage is taken over the note's loaded item
                        // total, not any stored subtotal. A discount larger than that total was
                        // already reset to zero above. For example, 10.00 off 200.00 of items
                        // gives 5%.
                        double percDescontoPedido = descontoMultiplos * 100 / Nota.Get_Total_Liquido_Itens();

                        // The transaction's maximum discount only ever grows here, so a loaded
                        // order can raise the limit to its own discount but never lower it.
                        if (percDescontoPedido > percMaxDescontoTransacao) {
                            percMaxDescontoTransacao = percDescontoPedido;
                        }

                        tf_desconto.setText(Formatacao.VALOR.formata(2, descontoMultiplos));
                        valorDesconto();

                        if (!verificaValorConsumidorNfce(Grupo_Cliente.Nome, despesasMultiplos)) {
                            selecionaCliente();

                            if (Grupo_Cliente.Nome.equalsIgnoreCase("CONSUMIDOR")) {
                                MensagemConfirmacaoController.criar(getStage())
                                        .showAndWait("Cliente CONSUMIDOR não alterado.");
                                return false;
                            }
                        }

                        if (!verificaValorMaxNfce(despesasMultiplos)) {
                            return false;
                        }

                        tf_despesas.setText(Formatacao.VALOR.formata(2, despesasMultiplos));
                        valorDespesas();
                    } else {
                        // Single order: the observation replaces the field text and ignores the
                        // do-not-send flag. That flag is only stored, further below.
                        if (!primeiroPedido.get(Mdl_Col_pedidos.s_pdi_observacao).isEmpty()) {
                            notaFiscalInformacoes.getLb_obsPedido().setVisible(true);
                            notaFiscalInformacoes.getTa_obsPedido().setVisible(true);
                            notaFiscalInformacoes.getTa_obsPedido().setText(primeiroPedido.get(Mdl_Col_pedidos.s_pdi_observacao));
                        }

                        setDadosVolume(primeiroPedido.getDouble(Mdl_Col_pedidos.n_pdi_peso_liquido), primeiroPedido.getDouble(Mdl_Col_pedidos.n_pdi_peso_bruto),
                                primeiroPedido.getInteger(Mdl_Col_pedidos.s_pdi_qtde_volumes), primeiroPedido.get(Mdl_Col_pedidos.s_pdi_especie),
                                primeiroPedido.get(Mdl_Col_pedidos.s_pdi_marca), primeiroPedido.get(Mdl_Col_pedidos.s_pdi_numero_volumes));

                        if (cargaTotalPedido) {
                            double valorFrete = primeiroPedido.getDouble(Mdl_Col_pedidos.n_pdi_valor_frete);
                            if (!verificaValorConsumidorNfce(Grupo_Cliente.Nome, valorFrete)) {
                                selecionaCliente();
                                
                                if (Grupo_Cliente.Nome.equalsIgnoreCase("CONSUMIDOR")) {
                                    MensagemConfirmacaoController.criar(getStage())
                                            .showAndWait("Cliente CONSUMIDOR não alterado.");
                                    return false;
                                }
                            }

                            if (!verificaValorMaxNfce(valorFrete)) {
                                return false;
                            }

                            setTipoFrete(primeiroPedido.getInteger(Mdl_Col_pedidos.s_pdi_tipo_frete), valorFrete);
                        }

                        // Single order: the percentage is taken over the order's own stored
                        // subtotal. For example, 15.00 off 300.00 gives 5%. A zero subtotal makes
                        // the division yield infinity or NaN rather than throw.
                        double percDescontoPedido = primeiroPedido.getDouble(Mdl_Col_pedidos.n_pdi_valor_desconto) * 100 / primeiroPedido.getDouble(Mdl_Col_pedidos.n_pdi_valor_subtotal);

                        if (percDescontoPedido > percMaxDescontoTransacao) {
                            percMaxDescontoTransacao = percDescontoPedido;
                        }

                        // The discount is applied as a percentage, so it rescales to the items
                        // actually loaded. The multiple-order path applies a fixed value instead.
                        percDesconto_teste.setValue(percDescontoPedido);
                        percDesconto();

                        double valorDespesas = primeiroPedido.getDouble(Mdl_Col_pedidos.n_pdi_valor_despesas);
                        if (!verificaValorConsumidorNfce(Grupo_Cliente.Nome, valorDespesas)) {
                            selecionaCliente();
                            
                            if (Grupo_Cliente.Nome.equalsIgnoreCase("CONSUMIDOR")) {
                                MensagemConfirmacaoController.criar(getStage())
                                        .showAndWait("Cliente CONSUMIDOR não alterado.");
                                return false;
                            }
                        }

                        if (!verificaValorMaxNfce(valorDespesas)) {
                            return false;
                        }

                        tf_despesas.setText(Formatacao.VALOR.formata(2, primeiroPedido.getDouble(Mdl_Col_pedidos.n_pdi_valor_despesas)));
                        valorDespesas();

                        codigoTabelaPreco = primeiroPedido.getInteger(Mdl_Col_pedidos.i_pdi_codigo_tabela_preco);
                        carregaTabelaPrecoPadrao(codigoTabelaPreco);
                        carregaTabelaCondicaoPagamento();
                        
                        if (!carregaCondicaoPedido(primeiroPedido.getInteger(Mdl_Col_pedidos.i_pdi_codigo_tfo))) {
                            return false;
                        }

                        percentualJurosPedido = primeiroPedido.getDouble(Mdl_Col_pedidos.n_pdi_perc_juro);
                        numeroPedido = primeiroPedido.getInteger(Mdl_Col_pedidos.i_pdi_numero_pedido);
                        naoCarregaObsPedidoNota = primeiroPedido.getInteger(Mdl_Col_pedidos.i_pdi_nao_envia_obs_nf);
                    }

                    // Loading counts as failed when no quantity ended up on the note, for example
                    // when stock blocked every item.
                    if (Nota.Calcula_Qtde_Itens_Vendidos() <= 0) {
                        MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Nenhum item do pedido foi carregado, verifique o estoque dos produtos.");
                        return false;
                    }
                } else {
                    MensagemConfirmacaoController.criar(getStage())
                            .showAndWait("Erro ao buscar pedido.\nNenhum dado retornou da busca na tabela pedidos.");

                    return false;
                }
            }
            catch (NoQueryException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return false;
            }
        } else {
            return false;
        }

        // cargaPedido is only set after every check has passed. Any earlier return leaves it
        // unchanged.
        cargaPedido = true;
        return true;
    }
}
