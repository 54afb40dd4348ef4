package br.com.meldevia.ommegaview.controller.vendas;
import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Cliente;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Emissor;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Item;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Operacao;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Vendedor;
import br.com.meldevia.dirpath.DirPath;
import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_produtos_kit;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.NotaFiscalInformacoesController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.TableView;

public class NotaConsumidorController extends Controller {

    @FXML
    private TextFieldValor<String> tf_buscaProduto;
    @FXML
    private TextFieldValor<Double> tf_qtde;
    @FXML
    private TableView<ObjetoTabela> tv_produtos;
    private ArrayList<String> listaBuffer = null;
    private int contItem = 0,
            codigoTabelaPreco = 0,
            tipoPrecoOperacao = 0;
    private boolean carregandoKit = false;
    private double descontoKit = 0;
    private final List<Produto> promocaoProdutoAtacado = new ArrayList<>();

    private Grupo_Cliente Grupo_Cliente;
    private Grupo_Vendedor Grupo_Vendedor;
    private Grupo_Emissor Grupo_Emissor;
    private Grupo_Operacao Grupo_Operacao;
    private Grupo_Item Grupo_Item;

    private Classe_Venda Nota = new Classe_Venda();
    private NotaFiscalInformacoesController notaFiscalInformacoes;

    private BooleanProperty executaAnimacaoCaixaLivre = new SimpleBooleanProperty(true);

    /**
     * Reads the four cut positions from the NFE ini file. Index 0 is the product code start, 1 is
     * its end, 2 is the weight/value start and 3 is its end. A key missing from the file leaves 0
     * in its slot, and when a key appears more than once the last line wins. Returns null, after
     * warning the user, when the file does not exist, so callers must check for null.
     */
    private int[] leituraArquivoConfigIni() throws IOException {
        File arquivo = DirPath.NFE_INI.getArquivo();
        int[] posicoes = new int[4];

        if (!arquivo.exists()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Arquivo Config ini não encontrado.");
            return null;
        }

        try (BufferedReader br1 = new BufferedReader(new FileReader(arquivo))) {
            while (br1.ready()) {
                String linha = br1.readLine();

                // A line matching a key but having no "=" throws ArrayIndexOutOfBoundsException,
                // and a non-numeric value throws NumberFormatException. Both propagate to the
                // caller.
                if (linha.startsWith("posIniCodProd")) {
                    posicoes[0] = Integer.parseInt(linha.split("=")[1]);
                }
                if (linha.startsWith("posFinCodProd")) {
                    posicoes[1] = Integer.parseInt(linha.split("=")[1]);
                }
                if (linha.startsWith("posIniValPes")) {
                    posicoes[2] = Integer.parseInt(linha.split("=")[1]);
                }
                if (linha.startsWith("posFinValPes")) {
                    posicoes[3] = Integer.parseInt(linha.split("=")[1]);
                }
            }
        }

        return posicoes;
    }

    /**
     * Per-product running state for the wholesale promotion, kept in promocaoProdutoAtacado for
     * the lifetime of this controller.
     */
    private class Produto {

        public int codigo;
        public double qtdVenda, qtdPromocao, valorDesconto;
    }

    // Wholesale promotion: the discount accumulates per product and is applied
    // once the sold quantity reaches the promotion quantity.
    private void codigoPromocao(Model produto, Grupo_Item itemVenda, double percDescontoPromocaoItem) {
        // Runs only when the product has a promotion quantity (tot_imp_venda) and no percentage
        // promotion discount already applies to the item.
        if (produto.getDouble(Mdl_Col_aprodutos.tot_imp_venda) != 0 && percDescontoPromocaoItem == 0) {
            boolean encontrou = false;

            for (Produto prod : promocaoProdutoAtacado) {
                if (prod.codigo != produto.getInteger(Mdl_Col_aprodutos.ccodproduto)) {
                    continue;
                }

                encontrou = true;

                // A positive accumulator means the threshold has not been reached yet, so quantity
                // and discount keep adding up. The else branch handles products that have already
                // reached the threshold.
                if (prod.valorDesconto > 0) {
                    prod.qtdVenda += itemVenda.Quantidade;
                    prod.valorDesconto += produto.getDouble(Mdl_Col_aprodutos.n_apr_valor_despesa_produto)
                            * itemVenda.Quantidade;
                    // The promotion quantity is refreshed from the product on every sale, so a
                    // changed register value applies to the running count.
                    prod.qtdPromocao = produto.getDouble(Mdl_Col_aprodutos.tot_imp_venda);

                    if (prod.qtdVenda >= prod.qtdPromocao) {
                        itemVenda.Desconto = prod.valorDesconto;
                        prod.valorDesconto = 0;
                    }
                } else {
                    itemVenda.Desconto = produto.getDouble(Mdl_Col_aprodutos.n_apr_valor_despesa_produto)
                            * itemVenda.Quantidade;
                }
                break;
            }

            // When the product was found it has already been handled above. Falling through would
            // add a duplicate entry for the same code.
            if (encontrou && !promocaoProdutoAtacado.isEmpty()) {
                return;
            }

            Produto novoProduto = new Produto();
            novoProduto.codigo = produto.getInteger(Mdl_Col_aprodutos.ccodproduto);
            novoProduto.qtdVenda = itemVenda.Quantidade;
            novoProduto.qtdPromocao = produto.getDouble(Mdl_Col_aprodutos.tot_imp_venda);
            novoProduto.valorDesconto = produto.getDouble(Mdl_Col_aprodutos.n_apr_valor_despesa_produto)
                    * itemVenda.Quantidade;

            // If a single sale already meets the promotion quantity, the whole discount goes to
            // this item and the new entry starts with a zero accumulator.
            if (novoProduto.qtdVenda >= novoProduto.qtdPromocao) {
                itemVenda.Desconto = novoProduto.valorDesconto;
                novoProduto.valorDesconto = 0;
            }

            promocaoProdutoAtacado.add(novoProduto);
        }
    }

    /**
     * The row number comes from the size of the note's item queue, so the table must be filled in
     * the same order items are added to the note. trocaTabelaPreco relies on row i matching item i
     * + 1.
     */
    private void addItemTableView() {
        contItem = Nota.Get_Itens_Queue().size();

        Grupo_Item item = Nota.Get_Dados_Item(contItem);

        Item p = new Item(contItem, String.valueOf(item.Codigo), item.Descricao, item.Quantidade,
                item.Unidade, item.Unitario, item.Descricao_Tributacao, item.Total_Liquido_venda);

        // The leading "\n" in some cells lines them up with the two-line cells that show
        // number/quantity and code/unit price. Quantity is shown with 3 decimals and money values
        // with 2.
        ObjetoTabela objetoTabela = new ObjetoTabela(contItem + "\n" + Formatacao.VALOR.formata(3, p.getQuantidade()),
                "\n" + p.getUnidade(),
                p.getCodigo() + "\n" + Formatacao.VALOR.formata(2, p.getUnitario()),
                p.getDescricao(),
                "\n" + Formatacao.VALOR.formata(2, p.getValorTotal()),
                p);

        if (!tv_produtos.isVisible()) {
            tv_produtos.setVisible(true);
        }

        if (executaAnimacaoCaixaLivre.getValue()) {
            executaAnimacaoCaixaLivre.setValue(false);
        }

        tv_produtos.getItems().add(objetoTabela);
        redimensionaTableView();
        // Scrolls to the last row so the item just added is always visible.
        tv_produtos.scrollTo(tv_produtos.getItems().size() - 1);
    }

    private void limpaCamposBuscaProduto() {
        tf_buscaProduto.setValor("");
        tf_qtde.setValor(1D);
        // listaBuffer starts as null and is only created in trocaTabelaPreco, so it must exist
        // before this is called.
        listaBuffer.clear();
        focusCodigoQuantidadade();
    }

    /**
     * Adds every component of the kit through passaProduto, using each component's quantity to
     * deduct.
     */
    private void cargaKit(String codProduto) {
        Dao_Select ds = new Dao_Select(Mdl_Tables.produtos_kit);
        ds.addWhere(null, Mdl_Col_produtos_kit.i_prk_codigo_apr, Tipo_Operacao.IGUAL, codProduto);

        try {
            List<Model> listaBusca = ds.select(Mdl_Col_produtos_kit.i_prk_codigo_apr_kit,
                    Mdl_Col_produtos_kit.n_prk_qtde_baixar,
                    Mdl_Col_produtos_kit.n_prk_perc_desc_item);

            for (Model produtoKit : listaBusca) {
                // Set before passaProduto so that the item being added is treated as part of a kit
                // and can use descontoKit.
                carregandoKit = true;

                // The per-item discount of the kit applies only when the system parameter enables
                // per-item discounts. When it is disabled and the component has a discount, the
                // discount is dropped and the user is told.
                if (Globais.getInteger(Glo.i_par_utiliza_desc_item) == 1) {
                    descontoKit = produtoKit.getDouble(Mdl_Col_produtos_kit.n_prk_perc_desc_item);
                } else if (Globais.getInteger(Glo.i_par_utiliza_desc_item) == 0
                        && produtoKit.getDouble(Mdl_Col_produtos_kit.n_prk_perc_desc_item) != 0) {
                    descontoKit = 0;
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Produto do KIT com desconto por item.\n"
                            + "Não será efetuado o desconto pois o usuário não utiliza desconto por item.");
                }

                passaProduto(produtoKit.get(Mdl_Col_produtos_kit.i_prk_codigo_apr_kit),
                        produtoKit.get(Mdl_Col_produtos_kit.n_prk_qtde_baixar));
            }
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    /**
     * Checks customer, seller, operation and issuer in that order and reports only the first zero
     * code found.
     */
    private boolean verificaCampos() {
        if (Grupo_Cliente.Codigo == 0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Código do cliente não pode ser zero.");
            return false;
        } else if (Grupo_Vendedor.Codigo == 0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Código do vendedor não pode ser zero.");
            return false;
        } else if (Grupo_Operacao.Codigo == 0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Código da operação não pode ser zero.");
            return false;
        } else if (Grupo_Emissor.Codigo == 0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Código do emissor não pode ser zero.");
            return false;
        }

        return true;
    }

    /**
     * Operation type 0 takes the price from the selected price table (0 to 14). Types 1 to 5
     * ignore the table and use a fixed price column. Any other value gives a price of 0.
     */
    private double selecionaPrecoTabela(Model produto) {
        switch (tipoPrecoOperacao) {
            case 0:
                switch (codigoTabelaPreco) {
                    case 0:
                        return produto.getDouble(Mdl_Col_aprodutos.cpveproduto);
                    case 1:
                        return produto.getDouble(Mdl_Col_aprodutos.ctab1produto);
                    case 2:
                        return produto.getDouble(Mdl_Col_aprodutos.ctab2produto);
                    case 3:
                        return produto.getDouble(Mdl_Col_aprodutos.ctab3produto);
                    case 4:
                        return produto.getDouble(Mdl_Col_aprodutos.n_apr_tabela4);
                    case 5:
                        return produto.getDouble(Mdl_Col_aprodutos.n_apr_tabela5);
                    case 6:
                        return produto.getDouble(Mdl_Col_aprodutos.n_apr_tabela6);
                    case 7:
                        return produto.getDouble(Mdl_Col_aprodutos.n_apr_tabela7);
                    case 8:
                        return produto.getDouble(Mdl_Col_aprodutos.n_apr_tabela8);
                    case 9:
                        return produto.getDouble(Mdl_Col_aprodutos.n_apr_tabela9);
                    case 10:
                        return produto.getDouble(Mdl_Col_aprodutos.n_apr_tabela10);
                    case 11:
                        return produto.getDouble(Mdl_Col_aprodutos.cpcuproduto);
                    case 12:
                        return produto.getDouble(Mdl_Col_aprodutos.cpcoproduto);
                    case 13:
                        return produto.getDouble(Mdl_Col_aprodutos.preco_minimo);
                    case 14:
                        return produto.getDouble(Mdl_Col_aprodutos.preco_padrao);
                    default:
                        return 0;
                }
            case 1:
                return produto.getDouble(Mdl_Col_aprodutos.cpcuproduto);
            case 2:
                return produto.getDouble(Mdl_Col_aprodutos.cpcoproduto);
            case 3:
                return produto.getDouble(Mdl_Col_aprodutos.preco_padrao);
            case 4:
                return produto.getDouble(Mdl_Col_aprodutos.preco_minimo);
            case 5:
                return produto.getDouble(Mdl_Col_aprodutos.n_apr_valor_lucro_zero);
            default:
                return 0;
        }
    }

    /**
     * Rebuilds the sale under the newly selected price table. It clears the note and the grid,
     * then replays every previously sold item, so prices and discounts are recalculated.
     */
    private void trocaTabelaPreco(List<Grupo_Item> itensVendidos, int codTabelaAnterior) {
        if (Nota.Limpa_Itens_Venda()) {
            setaTamanhoTableView();
            contItem = 0;
            listaBuffer = new ArrayList<>();
            tv_produtos.getItems().clear();
            boolean erro = false;
            String produtoErro = "";

            for (int i = 0; i < itensVendidos.size(); i++) {
                Grupo_Item grupo_Item = itensVendidos.get(i);

                // Stops at the first item that cannot be added again. That product is reported and
                // the previous table is restored below.
                if (!passaProduto(grupo_Item.Codigo,
                        String.valueOf(grupo_Item.Quantidade),
                        grupo_Item
                )) {
                    produtoErro = grupo_Item.ID_Produto + " - " + grupo_Item.Descricao;
                    erro = true;
                    break;
                }

                if (grupo_Item.Cancelado) {
                    // Note items are numbered from 1, so list index i maps to item i + 1. The grid
                    // row i is the same item because rows were added in the same order.
                    if (!Nota.Cancela_Item(i + 1)) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao cancelar item na nota fiscal.\n"
                                + "Retorno: " + Nota.Get_Error_Code() + "\n"
                                + "Erro: " + Nota.Get_Error() + "\n"
                                + "Função: " + Nota.Get_Error_Function());
                    } else {
                        tv_produtos.getItems().get(i).getProduto().setCancelado(true);
                        tv_produtos.refresh();
                        calcularSubTotal();
                    }
                }
            }

            if (erro) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro encontrado durante a troca de tabela de preço.\n"
                        + "Produto: " + produtoErro + "\n"
                        + "Será selecionada a tabela de preço escolhida anteriormente.");

                codigoTabelaPreco = codTabelaAnterior;
                carregaTabelaPrecoPadrao(codigoTabelaPreco);
                // Replays the items again under the previous table. The totals below are then
                // recomputed once more in this call.
                trocaTabelaPreco(itensVendidos, codigoTabelaPreco);
            }

            // Discount, expenses, freight, carrier and insurance are applied again only after all
            // items exist, because clearing the note dropped them and they depend on the item
            // totals.
            valorDesconto();
            valorDespesas();
            setTipoFrete(notaFiscalInformacoes.getTipoFrete(), notaFiscalInformacoes.getValorFrete());
            setDadosTransportadora(notaFiscalInformacoes.getCodTransportadora());

            if (!Nota.Set_Seguro_Venda(notaFiscalInformacoes.getValorSeguro())) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar seguro.\n"
                        + Nota.Get_Error() + "\n"
                        + Nota.Get_Error_Function());
            }

            calcularSubTotal();
            verificaAlteracaoCarga();
        }
    }

    /**
     * Returns the promotional discount for the current price table. It applies only when both
     * dates are filled and today falls within the range, with both ends inclusive. The dates must
     * be in ISO yyyy-MM-dd form or LocalDate.parse throws.
     */
    private double verificaPromocaoProduto(Model produto) {
        if (produto.get(Mdl_Col_aprodutos.d_apr_data_inicio_promocao).isEmpty()
                || produto.get(Mdl_Col_aprodutos.d_apr_data_fim_promocao).isEmpty()) {
            return 0;
        }

        LocalDate dataInicioPromocao = LocalDate.parse(produto.get(Mdl_Col_aprodutos.d_apr_data_inicio_promocao));
        LocalDate dataFimPromocao = LocalDate.parse(produto.get(Mdl_Col_aprodutos.d_apr_data_fim_promocao));

        if (dataInicioPromocao.compareTo(DataWrapper.get().dataAtual) <= 0
                && dataFimPromocao.compareTo(DataWrapper.get().dataAtual) >= 0) {
            switch (codigoTabelaPreco) {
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
                    return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * A service item needs the company CNAE, the company municipal registration and the product's
     * Law 116 code. The first missing one is reported and the check fails.
     */
    private boolean verificaServicoNfce(Model produto) {
        if (Globais.getString(Glo.i_tem_cnae).isEmpty()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Para a venda de produtos do tipo serviço, o CNAE "
                    + "da empresa deve estar preenchido.\n"
                    + "Por favor, verifique o cadastro da empresa.");
            return false;
        } else if (Globais.getString(Glo.i_tem_insc_municipal).isEmpty()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Para a venda de produtos do tipo serviço, a "
                    + "Inscrição Municipal da empresa deve estar preenchida.\n"
                    + "Por favor, verifique o cadastro da empresa.");
            return false;
        } else if (produto.get(Mdl_Col_aprodutos.s_apr_codigo_lei116).isEmpty()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Produto do tipo serviço não possui o código"
                    + " da lei 116 em seu cadastro.\n"
                    + "Por favor, verifique cadastro do produto");
            return false;
        }

        return true;
    }

    /**
     * Checks the projected total, the current net total plus the value about to be added, before
     * accepting the item. For a customer named "CONSUMIDOR" in any letter case, a total strictly
     * above 10000 is refused. Exactly 10000 passes.
     */
    private boolean verificaValorConsumidorNfce(String nome, double valorFuturo) {
        double valorTotalPrevisto = Nota.Get_Total_Liquido() + valorFuturo;

        if (nome.equalsIgnoreCase("CONSUMIDOR") && valorTotalPrevisto > 10000) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Para nota fiscal ao consumidor com valor acima de R$ 10.000,00"
                    + " o cadastro do cliente deve estar completo.\n"
                    + "Por favor, escolha um cliente que não seja consumidor.");
            return false;
        }

        return true;
    }
}
