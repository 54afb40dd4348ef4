package br.com.meldevia.ommegaview.controller.notafiscal;

import br.com.meldevia.mkcode.models.Mdl_Col_atransportadora;
import br.com.meldevia.mkcode.models.Mdl_Col_tformapagto;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegautil.NumeroPaleativo;
import br.com.meldevia.ommegavenda.Venda2Global;
import br.com.meldevia.ommegavenda.banco.BancoBuscaPedido;
import br.com.meldevia.ommegavenda.banco.BancoItem;
import br.com.meldevia.ommegavenda.banco.BancoItemPedido;
import br.com.meldevia.ommegavenda.banco.BancoTransportadora;
import br.com.meldevia.ommegavenda.venda.estruturas.Transportadora;
import br.com.meldevia.ommegavenda.venda.estruturas.Volume;
import br.com.meldevia.ommegavenda.venda.estruturas.item.DadosPedido;
import br.com.meldevia.ommegavenda.venda.estruturas.item.Item;
import br.com.meldevia.ommegavenda.venda.estruturas.item.ItemPedido;
import br.com.meldevia.ommegavenda.venda.exception.VendaException;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.NotaFiscalInformacoesController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.exception.OmmegaViewException;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import java.util.HashMap;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXML;

public class NotaFiscalController extends Controller {
    
    @FXML
    private TextFieldValor<Integer> tf_cliente;
    @FXML
    private TextFieldValor<Integer> tf_vendedor;
    @FXML
    private LabelValor<String> lb_tabelaPreco;
    @FXML
    private TextFieldValor<Double> tf_despAces;
    @FXML
    private TextFieldValor<Double> tf_despAcesPorcentagem;
    @FXML
    private TextFieldValor<Double> tf_desconto;
    @FXML
    private TextFieldValor<Double> tf_descontoPorcentagem;
    @FXML
    private TextFieldValor<Integer> tf_transportadora;
    @FXML
    private LabelValor<String> lb_transportadora;
    @FXML
    private TextFieldValor<String> tf_enderecoTransportadora;
    @FXML
    private TextFieldValor<String> tf_municipio;
    @FXML
    private TextFieldValor<String> tf_ufTransportadora;
    @FXML
    private TextFieldValor<String> tf_ieTransportadora;
    @FXML
    private TextFieldValor<String> tf_cnpjTransportadora;
    @FXML
    private TextFieldValor<String> tf_volumesTransportadosCodigoAntt;
    @FXML
    private TextFieldValor<String> tf_volumesTransportadosPlacaVeiculo;
    @FXML
    private TextFieldValor<String> tf_volumesTransportadosUF;
    @FXML
    private TextFieldValor<String> tf_produto;
    @FXML
    private TextFieldValor<Double> tf_quantidade;
    @FXML
    private LabelValor<Double> lb_subtotal;
    
    private Venda2Global Venda;
    private NotaFiscalInformacoesController notaFiscalInformacoes;
    
    private HashMap<Integer, String> pedidosCargaMultipla = null;
    
    private String nomeAntTransp = "";
    private String descricaoTabelaPrecoAntiga = "";
    
    private DoubleProperty percDesconto_teste = new SimpleDoubleProperty(0.0);
    
    private boolean cargaPedido;
    private boolean cargaTotalPedido = false;
    private boolean carregandoPedido = false;
    
    private int codPedido;
    private int codAntTransp = 0;
    private int numeroPedido = 0;
    
    private double percentualJurosPedido = 0d;
    private int codigoTabelaPreco = 0;

    private NumeroPaleativo percMaxDescontoTransacao = new NumeroPaleativo(0d);
    
    private int naoCarregaObsPedidoNota;
    
    private Volume Volume;

    private void carregarPedido(List<Integer> id_pedidos) throws OmmegaViewException, VendaException{
        if (id_pedidos == null || id_pedidos.isEmpty()) {
            throw new OmmegaViewException("Erro na seleção de pedidos.");
        }

        boolean cargaMultipla = false;
        
        NumeroPaleativo valorFreteMultiplos = new NumeroPaleativo(0.0);
        NumeroPaleativo descontoMultiplos   = new NumeroPaleativo(0.0);
        NumeroPaleativo despesasMultiplos   = new NumeroPaleativo(0.0);
        
        String numeroPedidosCarregados = "";
        
        // With one id the order code is kept in codPedido; with more, a fresh map collects code to
        // order number for the multiple load.
        if (id_pedidos.size() == 1) {
            cargaMultipla = false;
            codPedido = id_pedidos.get(0);
        } else if (id_pedidos.size() > 1) {
            cargaMultipla = true;
            pedidosCargaMultipla = new HashMap<>();
        }
        
        List<DadosPedido> listPedidos = new BancoBuscaPedido(cargaMultipla, id_pedidos).select();

        try {
            if (listPedidos.size() > 0) {
                DadosPedido primeiroPedido = null;
                
                // The first order supplies client, seller and carrier; items of every order are
                // added to the same sale.
                for (int i = 0; i < listPedidos.size(); i++) {
                    //Carregamento dos campos padrões apenas na primeira vez
                    //Carregamento dos itens toda iteração
                    if (i == 0) {
                        primeiroPedido = listPedidos.get(0);
                        tf_cliente.setValor(primeiroPedido.CodigoCliente);
                        Venda.Set_Dados_Cliente(primeiroPedido.CodigoCliente);
                        System.out.println("depois do seta clientes");
                        setarComponentesCliente();
                        
                        // A multiple load uses the default carrier and, if the sale has no seller
                        // (code 0), the default seller, since the orders may differ.
                        if (cargaMultipla) {
                            tf_transportadora.setValor(Globais.getInteger(Glo.TRANSP));
                            Venda.Set_Dados_Transportadora(new BancoTransportadora(Globais.getInteger(Glo.TRANSP)).select());
                            setaDadosTransportadora();
                            
                            if (Venda.getVendedor().getCodigo() == 0) {
                                tf_vendedor.setValor(Globais.getInteger(Glo.VEN_PADRA));
                                Venda.Set_Dados_Vendedor(Globais.getInteger(Glo.VEN_PADRA));
                            }
                        } else {
                            tf_transportadora.setValor(primeiroPedido.Transportadora);
                            tf_vendedor.setValor(primeiroPedido.CodigoVendedor);
                        }
                    }

                    carregaItensPedido(listPedidos.get(i).Codigo, listPedidos.get(i).Status, cargaMultipla);
                    
                    if (cargaMultipla){
                        //Adiciona código do pedido ao HashMap
                        pedidosCargaMultipla.put(listPedidos.get(i).Codigo, String.valueOf(listPedidos.get(i).NumeroPedido));

                        //Acumula o número dos pedidos que estão sendo carregados
                        numeroPedidosCarregados = numeroPedidosCarregados.concat(listPedidos.get(i).NumeroPedido + ", ");
                        
                        //Acumula os valores de Desconto, Despesas e Frete que serão
                        //processados posteriormente e colocados em tela e na variável Venda
                        //dessa instância de controller.
                        descontoMultiplos   = descontoMultiplos.adicionar(listPedidos.get(i).ValorDesconto);
                        despesasMultiplos   = despesasMultiplos.adicionar(listPedidos.get(i).ValorDespesas);
                        valorFreteMultiplos = valorFreteMultiplos.adicionar(listPedidos.get(i).ValorFrete);
                        
                        //Se houver observação e esse pedido não estiver marcado com "Não enviar observação para nota"
                        //preenche campo de observação na NotaFiscalInformacoes
                        if(!listPedidos.get(i).Observacao.isEmpty() && listPedidos.get(i).NaoEnviaObservacaoNf == 0){
                            notaFiscalInformacoes.getLb_obsPedido().setVisible(true);
                            notaFiscalInformacoes.getTa_obsPedido().setVisible(true);
                            notaFiscalInformacoes.getTa_obsPedido().setText(notaFiscalInformacoes.getTa_obsPedido().getText() + listPedidos.get(i).Observacao + " - ");
                        }
                    }
                }

                if(cargaMultipla) {
                    // Freight is set only when the last loaded item came in at full quantity. A
                    // positive summed freight uses type 1; otherwise the configured default type
                    // with value 0.
                    if(cargaTotalPedido) {
                        if(valorFreteMultiplos.toDouble() > 0){
                            setTipoFrete(1, valorFreteMultiplos.toDouble());
                        } else {
                            setTipoFrete(Globais.getInteger(Glo.i_par_tipo_frete_padrao), 0.0);
                        }
                    }
                    
                    // A summed discount above the items' net total is rejected and the fields are
                    // zeroed, but the percentage and value below are still computed from
                    // descontoMultiplos.
                    if(Venda.Get_Total_Liquido_Itens().toDouble() < descontoMultiplos.toDouble()){
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("O valor do desconto não pode ser superior a soma total dos itens.");
                        tf_desconto.setText("0.00");
                        percDesconto_teste.setValue(0);
                    }
                    
                    // Discount percentage over the items' net total. Example: 30.00 of discount on
                    // 600.00 of items gives 5%.
                    NumeroPaleativo percDescontoPedido = (descontoMultiplos.multiplicar(100.0)).dividir(Venda.Get_Total_Liquido_Itens());
                    
                    // The transaction limit only grows: it keeps the highest percentage granted by
                    // a loaded order.
                    if (percDescontoPedido.toDouble() > percMaxDescontoTransacao.toDouble()) {
                        percMaxDescontoTransacao = percDescontoPedido;
                    }
                    
                    tf_desconto.setText(Formatacao.VALOR.formata(2, descontoMultiplos));
                    
                    valorDesconto();
                    
                    tf_despAces.setText(Formatacao.VALOR.formata(2, despesasMultiplos));
                    calcularPercDespAcess();
                } else {
                    if(!primeiroPedido.Observacao.isEmpty()){
                        notaFiscalInformacoes.getLb_obsPedido().setVisible(true);
                        notaFiscalInformacoes.getTa_obsPedido().setVisible(true);
                        notaFiscalInformacoes.getTa_obsPedido().setText(primeiroPedido.Observacao);
                    }
                    
                    // Volume data is taken only in a single load; a multiple load keeps the sale's
                    // current volume.
                    setDadosVolume(primeiroPedido.PesoLiquido.toDouble(), primeiroPedido.PesoBruto.toDouble(), primeiroPedido.QuantidadeVolumes, primeiroPedido.Especie, primeiroPedido.Marca, primeiroPedido.NumeroVolumes);
                    
                    if(cargaTotalPedido) {
                        setTipoFrete(primeiroPedido.TipoFrete, primeiroPedido.ValorFrete.toDouble());
                    }
                    
                    // In a single load the percentage uses the order's own subtotal, not the items
                    // loaded now, so a partial load keeps the order's rate.
                    NumeroPaleativo percDescontoPedido = (primeiroPedido.ValorDesconto.multiplicar(100.0)).dividir(primeiroPedido.ValorSubtotal);
                    
                    if (percDescontoPedido.toDouble() > percMaxDescontoTransacao.toDouble()) {
                        percMaxDescontoTransacao = percDescontoPedido;
                    }
                    
                    // The percentage is set first so that percDesconto derives the value from the
                    // current item total.
                    percDesconto_teste.setValue(percDescontoPedido.toDouble());
                    
                    percDesconto();
                    
                    tf_despAces.setText(Formatacao.VALOR.formata(2, primeiroPedido.ValorDespesas));
                    calcularPercDespAcess();

                    codigoTabelaPreco = primeiroPedido.CodigoTabelaPreco;
                    
                    // Payment conditions are loaded before the order's condition is selected among
                    // them.
                    carregarCondicoesPagamento();
                    carregaCondicaoPedido(primeiroPedido.CodigoTFO);
                    
                    percentualJurosPedido = primeiroPedido.PercentualJuros;
                    numeroPedido = primeiroPedido.NumeroPedido;
                    naoCarregaObsPedidoNota = primeiroPedido.NaoEnviaObservacaoNf;
                }

                try {
                    // Zero sold quantity means every item was skipped, for example by stock checks
                    // during the item lookup.
                    if (Venda.Calcula_Qtde_Itens_Vendidos() <= 0) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhum item do pedido foi carregado, verifique o estoque dos produtos.");
                    }
                } catch (Exception ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex.getMessage());
                }
            } else {
                throw new OmmegaViewException("Erro ao buscar pedido.\nNenhum dado retornou da busca na tabela pedidos.");
            }
        } catch (Exception ex) {
            throw new OmmegaViewException(ex.getMessage());
        }
        // Reached only when loading did not throw.
        cargaPedido = true;
    }

    private void carregaItensPedido(int codPedido, int status, boolean cargaMultipla) throws VendaException {
        // Status 2 carrega só itens pendentes; status 3 só itens a faturar
        String where = "";
        // Statuses other than 2 and 3 add no filter, so every line of the order is read.
        if(status == 2){
            where = " and Coalesce(n_ipe_qtd_pendente, 0) > 0 ";
        } else if(status == 3) {
            where = " and Coalesce(n_ipe_qtd_afaturar, 0) > 0 ";
        }
        
        List<ItemPedido> itensPedido = new BancoItemPedido(codPedido, where).select();
                
        for (ItemPedido item : itensPedido) {
            // The flag stays true while each item passes through the product fields and returns to
            // false only after the whole order is loaded, letting field listeners tell a load from
            // typing.
            carregandoPedido = true;
            // The product and quantity fields are filled first because passaProdutoPedidos looks
            // the item up from their values, not from the ItemPedido.
            tf_produto.setValor(String.valueOf(item.CodigoProduto));
            tf_quantidade.setValor(item.Quantidade.toDouble());
            passaProdutoPedidos(item, status);
        }
        carregandoPedido = false;
    }

    private void passaProdutoPedidos(ItemPedido itemPedido, int status) {
        try {
            // The lookup quantity comes from the field; the quantity actually sold is overwritten
            // just below according to status.
            Item item = BancoItem.buscar(Venda, (String) tf_produto.getValor(), String.valueOf(tf_quantidade.getValor()));

            // Status decides which quantity of the order line goes to the sale: 0 the full
            // quantity, 2 the pending one, 3 the one to invoice, and any other value the delivered
            // one. This must match the filter built in carregaItensPedido.
            switch (status) {
                case 0:
                    item.Quantidade = itemPedido.Quantidade;
                    break;
                case 2:
                    item.Quantidade = itemPedido.QuantidadePendente;
                    break;
                case 3:
                    item.Quantidade = itemPedido.QuantidadeFaturar;
                    break;
                default:
                    item.Quantidade = itemPedido.QuantidadeEntregue;
                    break;
            }

            // Reassigned on every item, so after the loop it reflects only the last item loaded.
            // It is a reference comparison of NumeroPaleativo objects: it is true only when the
            // status path used itemPedido.Quantidade itself (status 0).
            cargaTotalPedido = itemPedido.Quantidade == item.Quantidade;

            item.ID_Historico   = itemPedido.Codigo;
            item.Unitario       = itemPedido.Unitario;
            // Desconto and acréscimo are prorated by the quantity actually carried over. Example:
            // a line of 10 units with 5.00 discount, loaded as pending with 4 units, gets 5.00 /
            // 10 * 4 = 2.00.
            item.Desconto       = (itemPedido.Desconto.dividir(itemPedido.Quantidade)).multiplicar(item.Quantidade);
            item.Acrescimo      = (itemPedido.Acrescimo.dividir(itemPedido.Quantidade)).multiplicar(item.Quantidade);
            item.Descricao      = itemPedido.DescricaoProduto;
            item.ID_Vendedor    = itemPedido.CodigoVendedor;
            
            // After the field assignments above, item is already dereferenced, so this check only
            // matters for the value returned by alterarDetalhesItem in the next check.
            if (item != null) {
                item = alterarDetalhesItem(item);
            }
            
            if (item != null) {
                Venda.Vende_Item(item);
                
                descricaoTabelaPrecoAntiga = (String) lb_tabelaPreco.getValor();
            }
            
        } catch (Exception ex) {
            // A failing item is reported and skipped; the loop goes on with the next item and the
            // totals are still refreshed below.
            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.AVISO).showAndWait(ex);
        }

        atualizarTabela();   
        // When a percentage is already set, the value is recomputed after each item so it keeps
        // following the growing item total.
        if((double) tf_descontoPorcentagem.getValor() > 0){
            calcularValorDesconto(); // só entra aqui se houve desconto
        }
        
        if((double) tf_despAcesPorcentagem.getValor() > 0){
            calcularValorDespAcess(); // só entra aqui se houve despesa em pedido
        }
        
        lb_subtotal.setValor(Venda.Get_Total_Liquido().toDouble());
        // The fields are reset for the next item: empty product and quantity 1.
        tf_produto.setValor("");
        tf_quantidade.setValor(1d);
    }

    private void carregaCondicaoPedido(int codCondPagto) throws Exception {
        
        Dao_Select selectPedido = new Dao_Select(Mdl_Tables.tformapagto);
        selectPedido.addWhere(null, Mdl_Col_tformapagto.ccodformapgto, Tipo_Operacao.IGUAL, codCondPagto);
        
        try {
            List<Model> listaSelect = selectPedido.select(new Mdl_Col[]{Mdl_Col_tformapagto.ctipformapagto});
            
            if (listaSelect.size() <= 0) {
                throw new OmmegaViewException("Erro ao carregar pedido.\nNenhum dado retornou da busca na tabela tformapagto.");
            }
            Venda.Set_Condicao_Pagamento(codCondPagto);
            
            // Type 1 forces zero interest and recalculates the installments; other types keep the
            // current interest.
            if (listaSelect.get(0).getInteger(Mdl_Col_tformapagto.ctipformapagto) == 1) {
                Venda.Set_Juro(new NumeroPaleativo(0d));
                Venda.Calcula_Parcelas();
            }  
        } catch (Exception ex) {
            throw new Exception(ex.getMessage());
        }
    }

    private void comissoes() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait("Não Implementado.");
    }
    
    private void atualizarTransportadora() {
        if (Venda == null) {
            return;
        }
        
        try {
            if ((int) tf_transportadora.getValor() > 0) {
                Venda.Set_Dados_Transportadora(new BancoTransportadora((int) tf_transportadora.getValor()).select());
            } else {
                Venda.Set_Dados_Transportadora(Transportadora.semTransportadora());
            }
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.AVISO).showAndWait(ex);
            // On failure both carrier fields go back to the last accepted code and name.
            lb_transportadora.setValor(nomeAntTransp);
            tf_transportadora.setValor(codAntTransp);
            return;
        }
        
        setaDadosTransportadora();
        
        // Remembered only after a successful load, so they hold the last valid carrier.
        nomeAntTransp = (String) lb_transportadora.getValor();
        codAntTransp = (int) tf_transportadora.getValor();
    }
    
    private void setaDadosTransportadora() {
        Model transportadora = null;
        
        try {
            transportadora = SelectFactory.createSelect(Mdl_Col_atransportadora.ccodtransportadora, tf_transportadora.getValor(), new Mdl_Col[]{Mdl_Col_atransportadora.ccnpjtransportadora, Mdl_Col_atransportadora.ccpftransportadora, Mdl_Col_atransportadora.cinstransportadora, Mdl_Col_atransportadora.cendtransportadora, Mdl_Col_atransportadora.ccidtransportadora, Mdl_Col_atransportadora.s_atr1_codigo_antt, Mdl_Col_atransportadora.cplatransportadora, Mdl_Col_atransportadora.s_atr1_uf_veiculo, Mdl_Col_atransportadora.ctiptransportadora});
        } catch (IndexOutOfBoundsException ex) {
            transportadora = new Model(Mdl_Tables.atransportadora);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
            return;
        }
        
        // Type 0 shows CNPJ and IE; any other type shows CPF and no IE.
        if (transportadora.getInteger(Mdl_Col_atransportadora.ctiptransportadora) == 0) {
            tf_ieTransportadora.setValor(transportadora.get(Mdl_Col_atransportadora.cinstransportadora));
            tf_cnpjTransportadora.setValor(Formatacao.CNPJ.formata(transportadora.get(Mdl_Col_atransportadora.ccnpjtransportadora)));
        } else {
            tf_ieTransportadora.setValor("");
            tf_cnpjTransportadora.setValor(Formatacao.CPF.formata(transportadora.get(Mdl_Col_atransportadora.ccpftransportadora)));
        }
        
        tf_municipio.setVisible(true);
        tf_cnpjTransportadora.setVisible(true);
        tf_enderecoTransportadora.setVisible(true);
        tf_ieTransportadora.setVisible(true);
        tf_ufTransportadora.setVisible(true);
        
        tf_enderecoTransportadora.setValor(transportadora.get(Mdl_Col_atransportadora.cendtransportadora));
        tf_municipio.setValor(transportadora.get(Mdl_Col_atransportadora.ccidtransportadora));
        tf_volumesTransportadosCodigoAntt.setValor(transportadora.get(Mdl_Col_atransportadora.s_atr1_codigo_antt));
        tf_volumesTransportadosPlacaVeiculo.setValor(transportadora.get(Mdl_Col_atransportadora.cplatransportadora));
        
        // The UF column is read here even though it is not in the selected column list above.
        tf_ufTransportadora.setValor(transportadora.get(Mdl_Col_atransportadora.cuftransportadora));
        tf_volumesTransportadosUF.setValor(transportadora.get(Mdl_Col_atransportadora.cuftransportadora));
    }
    
    private void calcularPercDespAcess(){        
        // With no net total the value is zeroed and no percentage is computed, which avoids
        // dividing by zero.
        if (Venda.Get_Total_Liquido().toDouble() <= 0) {
            tf_despAces.setValor(0d);
            return;
        }
        
        try {
            Venda.Set_Desp_Acessorias_Venda(new NumeroPaleativo((double) tf_despAces.getValor()));
            // The percentage uses the items' net total. Example: 12.00 of expenses on 240.00 gives
            // 5%.
            tf_despAcesPorcentagem.setValor(Venda.Get_Desp_Acessorias_Venda().toDouble() * 100 / Venda.Get_Total_Liquido_Itens().toDouble());
            lb_subtotal.setValor(Venda.Get_Total_Liquido().toDouble());
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }
    
    private void calcularValorDespAcess(){
        // Same guard: with no total the percentage is cleared instead of deriving a value.
        if (Venda.Get_Total_Liquido().toDouble() <= 0) {
            tf_despAcesPorcentagem.setValor(0d);
            return;
        }
        
        // This is the inverse of calcularPercDespAcess. Example: 5% on 240.00 gives 12.00.
        double valorDespAcess = (double) tf_despAcesPorcentagem.getValor() / 100 * Venda.Get_Total_Liquido_Itens().toDouble();

        try {
            Venda.Set_Desp_Acessorias_Venda(new NumeroPaleativo(valorDespAcess));
            tf_despAces.setValor(valorDespAcess);
            lb_subtotal.setValor(Venda.Get_Total_Liquido().toDouble());
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }
    
    private boolean setDadosVolume(Double pesoLiquido, Double pesoBruto, int qtdeTransportada, String especie, String marca, String numeracao) {
        // The sale's volume object is filled in place and then set back on the sale.
        Volume = Venda.getVolume();
        
        Volume.pesoLiquidoVolume = pesoLiquido;
        Volume.pesoBrutoVolume = pesoBruto;
        Volume.qtdeVolume = qtdeTransportada;
        Volume.especieVolume = especie;
        Volume.marcaVolume = marca;
        Volume.numeroVolume = numeracao;
        
        try {
            Venda.Set_Dados_Volume(Volume);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro no setDadosVolume: %s", ex);
        }
        
        // Returns true even when Set_Dados_Volume fails, because the error is only shown.
        return true;
    }
}
