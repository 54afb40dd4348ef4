package br.com.meldevia.ommegaview.controller.notafiscal;

import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegautil.NumeroPaleativo;
import br.com.meldevia.ommegautil.documento.Uf;
import br.com.meldevia.ommegavenda.Venda2Global;
import br.com.meldevia.ommegavenda.banco.BancoItem;
import br.com.meldevia.ommegavenda.venda.estruturas.CondicaoPagamento;
import br.com.meldevia.ommegavenda.venda.estruturas.TipoJuro;
import br.com.meldevia.ommegavenda.venda.estruturas.TipoQuebra;
import br.com.meldevia.ommegavenda.venda.estruturas.item.Item;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.DetalheItemVendaNovaController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.ommegaview.util.classes.Metodos;
import br.com.meldevia.trollcomponent.CustomTableViewOffline;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Utilitarios;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import javafx.fxml.FXML;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

public class NotaFiscalController extends Controller {

    @FXML private TextFieldValor<Integer> tf_cliente;
    @FXML private TextFieldValor<Integer> tf_operacao;
    @FXML private TextFieldValor<Integer> tf_vendedor;
    @FXML private LabelValor<String> lb_tabelaPreco;
    @FXML private TabPane tab_tabsNotaFiscal;
    @FXML private TextFieldValor<Double> tf_baseIcms;
    @FXML private TextFieldValor<Double> tf_valorIcms;
    @FXML private TextFieldValor<Double> tf_valorIpi;
    @FXML private TextFieldValor<Double> tf_baseIcmsST;
    @FXML private TextFieldValor<Double> tf_valorIcmsSt;
    @FXML private TextFieldValor<Double> tf_valorCofins;
    @FXML private TextFieldValor<Double> tf_valorSeguro;
    @FXML private TextFieldValor<Double> tf_valorProdutos;
    @FXML private TextFieldValor<Double> tf_valorPis;
    @FXML private TextFieldValor<Double> tf_despAcesPorcentagem;
    @FXML private TextFieldValor<Double> tf_descontoPorcentagem;
    @FXML private Tab tab_importacaoExportacao;
    @FXML private TextFieldValor<Integer> tf_exportacao;
    @FXML private MaterialButton btn_formasPagto;
    @FXML private TextFieldValor<String> tf_produto;
    @FXML private TextFieldValor<Double> tf_quantidade;
    @FXML private CustomTableViewOffline<Item> tb_nfvenda;
    @FXML private LabelValor<Double> lb_subtotal;
    
    private Venda2Global Venda;
    
    private ArrayList<String> listaBuffer = null;
    private ArrayList<Mdl_Col_aprodutos> camposEstoque = null;
    private String descricaoTabelaPrecoAntiga = "";
    private boolean carregandoPedido = false;
    private int baixaEstoqueOperacao;
    private int baixaEstoqueSerie;

    /**
     * Checks that the export operation flag matches the client's state: export only for Uf.EX
     * clients, and Uf.EX clients only with export operations. Field marks are reset first, so only
     * the current failure is highlighted.
     */
    private boolean validaDadosAntesDaVenda() {
        Efeito.validaCampo(tf_operacao, null);
        Efeito.validaCampo(tf_cliente, null);
        Efeito.validaCampo(tf_exportacao, null);

        if (Venda.getOperacao().getOperacaoExportacao() == 1
                && Venda.getCliente().getUf() != Uf.EX) {
            MensagemConfirmacaoController.criar(getStage())
                    .setIcone(TipoIcone.AVISO)
                    .showAndWait("Operação de exportação não é permitida para cliente nacional.",
                            new TipoBotao[0]);
            Efeito.validaCampo(tf_operacao, TipoMensagem.INVALIDO.getMensagem());
            Efeito.validaCampo(tf_cliente, TipoMensagem.INVALIDO.getMensagem());
            tf_operacao.requestFocus();
            return false;
        }

        if (Venda.getOperacao().getOperacaoExportacao() == 0
                && Venda.getCliente().getUf() == Uf.EX) {
            MensagemConfirmacaoController.criar(getStage())
                    .setIcone(TipoIcone.AVISO)
                    .showAndWait("Operação deve ser do tipo exportação para clientes internacionais.",
                            new TipoBotao[0]);
            Efeito.validaCampo(tf_operacao, TipoMensagem.INVALIDO.getMensagem());
            Efeito.validaCampo(tf_cliente, TipoMensagem.INVALIDO.getMensagem());
            tf_operacao.requestFocus();
            return false;
        }

        // Export sales also need a nonzero export code. The tab is switched so the field can take
        // focus.
        if (Venda.getOperacao().getOperacaoExportacao() == 1
                && Venda.getCliente().getUf() == Uf.EX
                && tf_exportacao.getValor() == 0) {
            MensagemConfirmacaoController.criar(getStage())
                    .setIcone(TipoIcone.AVISO)
                    .showAndWait("Preencha o código da exportação para realizar a venda.",
                            new TipoBotao[0]);
            Efeito.validaCampo(tf_exportacao, TipoMensagem.INVALIDO.getMensagem());
            tab_tabsNotaFiscal.getSelectionModel().select(tab_importacaoExportacao);
            tf_exportacao.requestFocus();
            return false;
        }

        return true;
    }

    private void mostraErrosKit(List<String> listaErros) {
        for (String erro : listaErros) {
            MensagemConfirmacaoController.criar(getStage())
                    .setIcone(TipoIcone.AVISO).showAndWait(erro, new TipoBotao[0]);
        }
    }

    /**
     * Adds the typed product and quantity to the sale. The product field is cleared whether the
     * item was added or not.
     */
    private void passaProduto() {
        if (!validaDadosAntesDaVenda()) {
            tf_produto.setValor("");
            return;
        }
        try {
            Item item = BancoItem.buscar(Venda,
                (String) tf_produto.getValor(), String.valueOf(tf_quantidade.getValor()));

            // Kit loading errors are shown once and then cleared, so the same item does not show
            // them again.
            if (!item.listaErrosCargaKit.isEmpty()) {
                mostraErrosKit(item.listaErrosCargaKit);
                item.listaErrosCargaKit.clear();
            }

            // Kits skip the detail/promotion step and are not sold through Vende_Item here.
            if (!item.produtoKit) {
                item = alterarDetalhesItem(item);
            }

            // A null item here means the detail modal returned no item, and the item is not added.
            if (item != null && !item.produtoKit) {
                Venda.Vende_Item(item);
                // Records the price table used by the last item actually sold.
                descricaoTabelaPrecoAntiga = lb_tabelaPreco.getValor();
            }

        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage())
                .setIcone(TipoIcone.AVISO).showAndWait(ex);
        }

        // Runs even after a lookup error, so the table and totals always reflect the sale's real
        // item list.
        atualizarTabela();

        // Percentage discount and extra charges are recalculated after each new item because their
        // values depend on the new total. The subtotal is read after both.
        if (tf_descontoPorcentagem.getValor() > 0) {
            calcularValorDesconto();
        }
        if (tf_despAcesPorcentagem.getValor() > 0) {
            calcularValorDespAcess();
        }
        lb_subtotal.setValor(Venda.Get_Total_Liquido().toDouble());

        tf_produto.setValor("");
        tf_quantidade.setValor(1.0);
    }

    private void atualizaTextFieldImpostos() {
        tf_baseIcms.setValor(Venda.Get_Totais_Venda().ICMS.Valor_BC_ICMS.toDouble());
        tf_valorIcms.setValor(Venda.Get_Totais_Venda().ICMS.Valor_ICMS.toDouble());
        tf_baseIcmsST.setValor(Venda.Get_Totais_Venda().ICMS.Valor_BC_ICMS_ST.toDouble());
        tf_valorIcmsSt.setValor(Venda.Get_Totais_Venda().ICMS.Valor_ICMS_ST.toDouble());
        tf_valorPis.setValor(Venda.Get_Totais_Venda().PIS.Valor_PIS.toDouble());
        tf_valorProdutos.setValor(Venda.Get_Totais_Venda().Total_Mercadorias.toDouble());
        tf_valorSeguro.setValor(Venda.Get_Totais_Venda().Total_Seguro.toDouble());
        tf_valorCofins.setValor(Venda.Get_Totais_Venda().COFINS.Valor_COFINS.toDouble());
        tf_valorIpi.setValor(Venda.Get_Totais_Venda().IPI.Valor_IPI.toDouble());
    }

    private void carregaCamposEstoque() {
        // Stock columns are loaded only when negative stock is blocked and neither the series nor
        // the operation sets a stock write-down code.
        if (Globais.getInteger(Glo.BLQ_ESTNEG) == 0 || baixaEstoqueSerie != 0
                || baixaEstoqueOperacao != 0) {
            return;
        }
        // Holds the 50 per-location stock quantity columns in order, from the first to the
        // fiftieth.
        camposEstoque = new ArrayList<>();
        camposEstoque.add(Mdl_Col_aprodutos.cqtde1produto);
        camposEstoque.add(Mdl_Col_aprodutos.cqtde2produto);
        camposEstoque.add(Mdl_Col_aprodutos.cqtde3produto);
        camposEstoque.add(Mdl_Col_aprodutos.cqtde4produto);
        camposEstoque.add(Mdl_Col_aprodutos.cqtde5produto);
        camposEstoque.add(Mdl_Col_aprodutos.cqtde6produto);
        camposEstoque.add(Mdl_Col_aprodutos.cqtde7produto);
        camposEstoque.add(Mdl_Col_aprodutos.cqtde8produto);
        camposEstoque.add(Mdl_Col_aprodutos.cqtde9produto);
        camposEstoque.add(Mdl_Col_aprodutos.cqtde10produto);
        camposEstoque.add(Mdl_Col_aprodutos.cqtde11produto);
        camposEstoque.add(Mdl_Col_aprodutos.cqtde12produto);
        camposEstoque.add(Mdl_Col_aprodutos.cqtde13produto);
        camposEstoque.add(Mdl_Col_aprodutos.cqtde14produto);
        camposEstoque.add(Mdl_Col_aprodutos.cqtde15produto);
        camposEstoque.add(Mdl_Col_aprodutos.cqtde16produto);
        camposEstoque.add(Mdl_Col_aprodutos.cqtde17produto);
        camposEstoque.add(Mdl_Col_aprodutos.cqtde18produto);
        camposEstoque.add(Mdl_Col_aprodutos.cqtde19produto);
        camposEstoque.add(Mdl_Col_aprodutos.cqtde20produto);
        camposEstoque.add(Mdl_Col_aprodutos.cqtde21produto);
        camposEstoque.add(Mdl_Col_aprodutos.cqtde22produto);
        camposEstoque.add(Mdl_Col_aprodutos.cqtde23produto);
        camposEstoque.add(Mdl_Col_aprodutos.cqtde24produto);
        camposEstoque.add(Mdl_Col_aprodutos.cqtde25produto);
        camposEstoque.add(Mdl_Col_aprodutos.cqtde26produto);
        camposEstoque.add(Mdl_Col_aprodutos.cqtde27produto);
        camposEstoque.add(Mdl_Col_aprodutos.cqtde28produto);
        camposEstoque.add(Mdl_Col_aprodutos.cqtde29produto);
        camposEstoque.add(Mdl_Col_aprodutos.cqtde30produto);
        camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_31_estoque);
        camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_32_estoque);
        camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_33_estoque);
        camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_34_estoque);
        camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_35_estoque);
        camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_36_estoque);
        camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_37_estoque);
        camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_38_estoque);
        camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_39_estoque);
        camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_40_estoque);
        camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_41_estoque);
        camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_42_estoque);
        camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_43_estoque);
        camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_44_estoque);
        camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_45_estoque);
        camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_46_estoque);
        camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_47_estoque);
        camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_48_estoque);
        camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_49_estoque);
        camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_50_estoque);
    }

    private void limpaCamposBuscaProduto() {
        tf_produto.setValor("");
        tf_quantidade.setValor(1.0);
        // Throws if listaBuffer has not been assigned, because the field starts as null.
        listaBuffer.clear();
        focusCodigoQuantidadade();
    }

    private void focusCodigoQuantidadade() {
        // With COD_QTD 1, focus goes to quantity first unless i_par_mostra_conclusao is 1. Other
        // COD_QTD values leave focus unchanged.
        if (Globais.getInteger(Glo.COD_QTD) == 0) {
            tf_produto.requestFocus();
        } else if (Globais.getInteger(Glo.COD_QTD) == 1) {
            
            if (Globais.getInteger(Glo.i_par_mostra_conclusao) == 1) {
                tf_produto.requestFocus();
            } else {
                tf_quantidade.requestFocus();
            }
        }
    }
    
    /**
     * Sets the line discount from the product's active promotion. When a modal is shown, the item
     * it returns replaces this one, and that can be null.
     */
    private Item alterarDetalhesItem(Item item) {
        double percDescontoPromocaoItem = verificarPromocaoProduto(item.ID_Produto);
        
        // The detail modal opens only for non-kit items and never while an order is being loaded,
        // so loading does not stop on a dialog per item. The modal may return null, and
        // passaProduto then skips the sale.
        if (Globais.getInteger(Glo.i_par_utiliza_desc_item) == 1 && item.i_apr_kit == 0 && !carregandoPedido) {
            DetalheItemVendaNovaController modaldetalhes = setTela(DetalheItemVendaNovaController.class,getStage());
            return modaldetalhes.showAndWaitRetorno(item,percDescontoPromocaoItem, tf_vendedor.getValor());
            
        } else if (Globais.getInteger(Glo.i_tem_gera_codigos_prod) == 1 && percDescontoPromocaoItem != 0) {
            // A nonzero promotion value is taken here as a fixed promotional price, not a
            // percentage: the discount is (unit price - promo price) * quantity. Example: unit
            // 10.00, promo 8.50, quantity 3 gives a discount of 4.50.
            item.Desconto = new NumeroPaleativo((item.Unitario.toDouble() - percDescontoPromocaoItem) * item.Quantidade.toDouble());
        } else {
            // Here the promotion value is a percentage of the unit price: unit 10.00, 15% and
            // quantity 3 give (10.00 * 15 / 100) * 3 = 4.50. With no active promotion the value is
            // 0, so the discount is reset to 0.
            item.Desconto = new NumeroPaleativo(((item.Unitario.toDouble() * percDescontoPromocaoItem) / 100) * item.Quantidade.toDouble());
        }

        // Rounds the line discount to 2 decimals. The modal branch returns earlier, so its result
        // skips this rounding.
        item.Desconto = new NumeroPaleativo(Utilitarios.round(2, item.Desconto.toDouble()));
        return item;
    }
    
    /**
     * Returns the product's active promotion value for the current price table, or 0 when there is
     * none.
     */
    private double verificarPromocaoProduto(int codigo_produto) {
        Model produto;
        try {
            produto = SelectFactory.createSelect(Mdl_Col_aprodutos.ccodproduto, codigo_produto);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
            produto = new Model(Mdl_Tables.aprodutos);
        }

        // Without both a start and an end date there is no promotion. This also covers the empty
        // model used after a lookup failure, so a database error yields 0 rather than an
        // exception.
        if (produto.get(Mdl_Col_aprodutos.d_apr_data_inicio_promocao).isEmpty() ||
                produto.get(Mdl_Col_aprodutos.d_apr_data_fim_promocao).isEmpty()) {
            return 0;
        }

        LocalDate dataInicioPromocao = LocalDate.parse(produto.get(Mdl_Col_aprodutos.d_apr_data_inicio_promocao));
        LocalDate dataFimPromocao = LocalDate.parse(produto.get(Mdl_Col_aprodutos.d_apr_data_fim_promocao));

        // Só retornamos o desconto do produto se esse desconto ainda estiver válido
        if (dataInicioPromocao.compareTo(DataWrapper.get().dataAtual) <= 0 
                && dataFimPromocao.compareTo(DataWrapper.get().dataAtual) >= 0) {

            // The price-table code picks which promotional discount column applies. Codes 0 to 14
            // map to the columns below, and any other code means no promotion.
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
                default:
                    // Não possui Promoção
                    return 0;
            }
        } else {
            return 0;
        }
    }
    
    private void atualizarTabela() {
        // The helper list is cleared before the queue is re-added; otherwise each refresh would
        // duplicate rows.
        tb_nfvenda.getListaAuxiliar().clear();
        tb_nfvenda.addAll(Venda.Get_Itens_Queue());
        tb_nfvenda.setItemsTabela();
        atualizaTextFieldImpostos();
        // The payment button is only ever enabled here, never disabled, so removing every item
        // does not turn it off.
        if (verificaSeExistemItensPassados()) {
            btn_formasPagto.setDisable(false);
        }
        tf_produto.requestFocus();
    }
    
    /**
     * Loads the payment conditions linked to the sale's current price table, ordered by payment
     * code. Interest type and split type come from global parameters, not from the row.
     */
    private void carregarCondicoesPagamento() {
        // Clears previous conditions first, so reloading for another price table replaces the list
        // instead of appending to it. On a query error the list stays empty or partly filled.
        Venda.Limpa_Condicoes();
        StringBuilder query = new StringBuilder();
        query.append("SELECT * FROM tformapagto ");
        query.append("INNER JOIN preco_forma_pagto ON ccodformapgto = i_pfp_codigo_tfo ");
        query.append("WHERE i_pfp_codigo_tab_apr = ? ");
        query.append("ORDER BY ccodformapgto ASC;");

        try (PreparedStatement statement = Conexao.get(query)) {
            statement.setInt(1, Venda.codigoTabelaPreco);
            OmmegaLog.sql(statement);
            
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    CondicaoPagamento condicaoPagamento = new CondicaoPagamento();
                    condicaoPagamento.Codigo = resultSet.getInt("ccodformapgto");
                    condicaoPagamento.Descricao = resultSet.getString("cdesformapgto");
                    // The stored payment type is shifted by one before it goes to
                    // CondicaoPagamento. For example, a stored 0 becomes Tipo 1.
                    condicaoPagamento.Tipo = resultSet.getInt("ctipformapagto") + 1;
                    condicaoPagamento.Com_Entrada = resultSet.getInt("i_com_entrada") == 1;
                    condicaoPagamento.Prestacoes = resultSet.getInt("i_tfor_num_prestacoes");
                    condicaoPagamento.Dias_Entre_Prestacoes = resultSet.getInt("i_tfor_dias_entre_prestacoes");
                    condicaoPagamento.Dias_Primeiro_Vencimento = resultSet.getInt("i_tfor_ndias_primeiro_vencto");
                    condicaoPagamento.Juro = new NumeroPaleativo(resultSet.getDouble("n_perc_juros_mes"));
                    condicaoPagamento.Tipo_Juro = TipoJuro.buscar(Globais.getInteger(Glo.i_tem_tipo_juros));
                    condicaoPagamento.Dia_Mes = false;
                    condicaoPagamento.Quebra = TipoQuebra.buscar(Globais.getInteger(Glo.i_tem_tipo_quebra));
                    condicaoPagamento.Data_Primeira = null;
                    condicaoPagamento.Emite_Boleto = false;
                    Venda.Adiciona_Condicao(condicaoPagamento);
                }
            }
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage())
                .showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

}
