/*
 * A dialog for adding or editing one purchase-order item. The caller passes an item, or null, to
 * showAndWait; the fields are filled from it, and the same item or a re-wrapped one is returned
 * when the window closes. When a product code is chosen, getPai and verificaGradeProduto decide
 * whether the product has grid options. If it does, the item becomes an ItemPedidoPai and its
 * quantity and prices come from the grid entry screen; if it has none, it becomes an
 * ItemPedidoFilho with those fields editable. Field actions keep quantity, unit price and total
 * consistent and hold the sale price at or above the product's markup minimum.
 */
package br.com.meldevia.ommegaview.controller.fornecedores.pedidocompra.itens;

import br.com.meldevia.classevenda.exception.TipoException;
import br.com.meldevia.classevenda.exception.TrollRuntimeException;
import br.com.meldevia.mkcode.models.Mdl_Col_aphiscompra;
import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_opc_grade_produto;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.comunicacao.Tipo_Ordem;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.validacao.TipoValidacao;
import br.com.meldevia.ommegaview.core.validacao.Validador;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.fornecedor.pedidocompra.ItemPedido;
import br.com.meldevia.ommegaview.util.fornecedor.pedidocompra.ItemPedidoFilho;
import br.com.meldevia.ommegaview.util.fornecedor.pedidocompra.ItemPedidoPai;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

public class CadastroItemPedidoCompraController extends Controller
{
    @FXML
    private TextFieldValor<Integer> tf_cod_produto_i_aph_cod_produto;
    @FXML
    private MaterialButton btn_lista_produto;
    @FXML
    private TextFieldValor<Double> tf_qtde_n_aph_qtd;
    @FXML
    private TextFieldValor<Double> tf_valor_unitario_n_aph_vlr_unitario;
    @FXML
    private TextFieldValor<Double> tf_valor_venda_n_aph_vlr_venda;
    @FXML
    private TextFieldValor<Double> tf_quantidadeEstoque_cqtdproduto;
    @FXML
    private TextFieldValor<Double> tf_valor_total_n_aph_valor_total;
    @FXML
    private MaterialButton btn_grade_produto;
    @FXML
    private MaterialButton btn_dist;
    @FXML
    private TextFieldValor<String> tf_descricao_cdesproduto;
    @FXML
    private TextFieldValor<String> tf_grade_s_apr_descricao_grades;
    @FXML
    private TextFieldValor<String> tf_unidade_cuniproduto;
    @FXML
    private TextFieldValor<String> tf_estacao_i_apr_codigo_tes;
    @FXML
    private TextFieldValor<String> tf_departamento_cdepproduto;
    @FXML
    private TextFieldValor<String> tf_grupo_cgruporduto;
    @FXML
    private TextFieldValor<String> tf_marca_cmarproduto;
    @FXML
    private TextFieldValor<String> tf_linha_clinproduto;
    @FXML
    private TextFieldValor<String> tf_cor_i_apr_codigo_cor;
    @FXML
    private TextFieldValor<String> tf_material_i_apr_codigo_tmat;
    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private MaterialButton btn_voltar;

    /**
     * Item being edited and returned by showAndWait. verificarGradeProduto, verificaGradeProduto
     * and handleGradeProduto each replace or re-wrap it, so never keep an outside reference to the
     * old object.
     */
    private ItemPedido itensPedido;

    /**
     * Markup percentage from the last product loaded by carregarProduto; it stays 0 until one
     * loads, and limparCampos does not reset it.
     */
    private double porcentagemLucro = 0;

    /**
     * Filled in iniciarComponentes and checked only in handleSalvar.
     */
    private final Validador validador = new Validador();

    @Override
    public void init()
    {
        setTitulo("Produtos Pedido de Compra");
    }

    /**
     * Blocks until the window closes and returns the item whether or not it was saved. With a
     * non-null item, only code, description, quantity and values are shown; the other product
     * fields are not loaded.
     */
    public ItemPedido showAndWait(ItemPedido item)
    {
        this.itensPedido = item;
        if (this.itensPedido == null)
        {
            // A null argument means a new item, so the fields are cleared to their zero defaults.
            this.itensPedido = new ItemPedido();
            limparCampos();
        }
        tf_cod_produto_i_aph_cod_produto.setValor(itensPedido.getCodProduto());
        tf_descricao_cdesproduto.setValor(itensPedido.getDescricao());
        tf_qtde_n_aph_qtd.setValor(itensPedido.getQuantidade());
        tf_valor_total_n_aph_valor_total.setValor(itensPedido.getValorTotal());
        tf_valor_unitario_n_aph_vlr_unitario.setValor(itensPedido.getValorUnitario());
        tf_valor_venda_n_aph_vlr_venda.setValor(itensPedido.getValorVenda());

        // Sets which value fields are enabled and which buttons show, and wraps the item as Pai or
        // Filho to match the product's grid state.
        verificaGradeProduto(tf_cod_produto_i_aph_cod_produto.getValor());
        // Closing with Voltar skips handleSalvar, so field edits are not copied back, except the
        // product, description and quantity Distribuição copies. The item is still returned,
        // possibly re-wrapped.
        super.showAndWait();
        return itensPedido;
    }

    @Override
    protected void iniciarComponentes()
    {
        // Saving stays blocked until code, total, quantity and unit price are all above zero.
        validador.add(tf_cod_produto_i_aph_cod_produto, TipoValidacao.MAIOR_QUE_ZERO);
        validador.add(tf_valor_total_n_aph_valor_total, TipoValidacao.MAIOR_QUE_ZERO);
        validador.add(tf_qtde_n_aph_qtd, TipoValidacao.MAIOR_QUE_ZERO);
        validador.add(tf_valor_unitario_n_aph_vlr_unitario, TipoValidacao.MAIOR_QUE_ZERO);

        // Registers verificarGradeProduto with the product code field and the list button through
        // TipoHandle.PRODUTO.
        TipoHandle.PRODUTO.set(this::verificarGradeProduto, this, tf_cod_produto_i_aph_cod_produto, btn_lista_produto);
        // Applies the enabled and visible state for whatever code the field holds at this point.
        verificaGradeProduto(tf_cod_produto_i_aph_cod_produto.getValor());

    }

    @Override
    protected void iniciarBotoes()
    {
        addButton(btn_grade_produto, () -> handleGradeProduto());
        addButton(btn_dist, () -> handleDistribuicaoProdutoPorEmpresa());
        addButton(btn_salvar, () -> handleSalvar(), KeyCode.F5);
        addButton(btn_voltar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarTextFields()
    {
        // Same zero defaults as limparCampos; the field actions below are wired only here.
        tf_cod_produto_i_aph_cod_produto.setValor(0);
        tf_qtde_n_aph_qtd.setValor(0.0);
        tf_valor_unitario_n_aph_vlr_unitario.setValor(0.0);
        tf_valor_venda_n_aph_vlr_venda.setValor(0.0);
        tf_quantidadeEstoque_cqtdproduto.setValor(0.0);
        tf_valor_total_n_aph_valor_total.setValor(0.0);
        tf_descricao_cdesproduto.setValor("");
        tf_grade_s_apr_descricao_grades.setValor("");
        tf_unidade_cuniproduto.setValor("");
        tf_estacao_i_apr_codigo_tes.setValor("");
        tf_departamento_cdepproduto.setValor("");
        tf_grupo_cgruporduto.setValor("");
        tf_marca_cmarproduto.setValor("");
        tf_linha_clinproduto.setValor("");
        tf_cor_i_apr_codigo_cor.setValor("");
        tf_material_i_apr_codigo_tmat.setValor("");

        // Total typed in: unit price becomes total / quantity when quantity is not zero. For
        // example, 10 / 4 gives 2.5. The focus check stops this from overwriting the unit price
        // while the user is typing in that field.
        tf_valor_total_n_aph_valor_total.setAction(() -> {
            if (!tf_valor_unitario_n_aph_vlr_unitario.isFocused() && tf_qtde_n_aph_qtd.getValor() != 0)
            {
                tf_valor_unitario_n_aph_vlr_unitario.setValor(tf_valor_total_n_aph_valor_total.getValor() / tf_qtde_n_aph_qtd.getValor());
                tf_valor_venda_n_aph_vlr_venda.getAction().executar();
            }
        });

        // A new quantity reruns the unit-price action, so the total is recalculated from it, then
        // selects the text for the next entry.
        tf_qtde_n_aph_qtd.setAction(() -> {
            tf_valor_unitario_n_aph_vlr_unitario.getAction().executar();
            tf_qtde_n_aph_qtd.selectAll();
        });

        // Total becomes quantity times unit price, for example 4 × 2.5 = 10, followed by the
        // sale-price check. It is skipped while the total field has focus, mirroring the focus
        // check in the total action.
        tf_valor_unitario_n_aph_vlr_unitario.setAction(() -> {
            if (!tf_valor_total_n_aph_valor_total.isFocused())
            {
                tf_valor_total_n_aph_valor_total.setValor(tf_qtde_n_aph_qtd.getValor() * tf_valor_unitario_n_aph_vlr_unitario.getValor());
                tf_valor_venda_n_aph_vlr_venda.getAction().executar();
            }
        });

        tf_valor_venda_n_aph_vlr_venda.setAction(() -> {
            if (!tf_valor_venda_n_aph_vlr_venda.isFocused())
            {
                //Verifica se possui um valor de venda defino se for menor que o minimo sugerido é setado para esse valor
                double valorUnitario = tf_valor_unitario_n_aph_vlr_unitario.getValor();
                // Minimum sale price is the unit price plus the markup: with unit 10 and
                // porcentagemLucro 30 it is 13, so a sale price of 12 is raised to 13 while 15 is
                // kept.
                double valorMinimo = (valorUnitario + (valorUnitario * (porcentagemLucro) / 100));
                double valorVenda = tf_valor_venda_n_aph_vlr_venda.getValor();
                valorVenda = (valorVenda < valorMinimo) ? valorMinimo : valorVenda;
                tf_valor_venda_n_aph_vlr_venda.setValor(valorVenda);
            }
        });
    }

    /**
     * Runs when a product is picked. It starts from a fresh item, then checks the grid state and
     * loads the product before opening the grid screen.
     */
    private void verificarGradeProduto()
    {
        // Discards any previous item data, including a grid already entered for another product.
        itensPedido = new ItemPedido();
        // verificaGradeProduto runs first, so the item is wrapped and a child code is turned into
        // its parent code; carregarProduto then loads that code, or clears the fields for 0.
        carregarProduto(verificaGradeProduto(tf_cod_produto_i_aph_cod_produto.getValor()));
        handleGradeProduto();

    }

    /**
     * Opens the grid screen only for a product with grid options. Quantity and prices in that case
     * come from the returned item, since verificaGradeProduto disabled the fields.
     */
    private void handleGradeProduto()
    {
        if (tf_cod_produto_i_aph_cod_produto.getValor() > 0 && itensPedido instanceof ItemPedidoPai)
        {
            // The grid screen receives the current ItemPedidoPai, and its result replaces
            // itensPedido.
            itensPedido = setTela(CadastroEntradaGradeController.class, getStage(), false).showAndWait(tf_cod_produto_i_aph_cod_produto.getValor(), (ItemPedidoPai) itensPedido);
            // Totals are recalculated before being copied to the fields below.
            itensPedido.calcularTotal();

            tf_qtde_n_aph_qtd.setValor(itensPedido.getQuantidade());
            tf_valor_unitario_n_aph_vlr_unitario.setValor(itensPedido.getValorUnitario());
            tf_valor_total_n_aph_valor_total.setValor(itensPedido.getValorTotal());
            tf_valor_venda_n_aph_vlr_venda.setValor(itensPedido.getValorVenda());//Com valor de venda
        }
    }

    private void handleDistribuicaoProdutoPorEmpresa()
    {
        // Code, description and quantity are copied first so the distribution screen sees the
        // current screen values in the same item object.
        copiarProduto();
        setTela(DistribuicaoProdutoPorEmpresaController.class, getStage(), false).showAndWait(itensPedido);
    }

    private void handleSalvar()
    {
        if (!validador.validar())
        {
            return;
        }
        // Only runs after validation passes. It copies the screen into the item before close, so
        // showAndWait returns the saved values.
        copiarProduto();
        itensPedido.setValorTotal(tf_valor_total_n_aph_valor_total.getValor());
        itensPedido.setValorUnitario(tf_valor_unitario_n_aph_vlr_unitario.getValor());
        itensPedido.setValorVenda(tf_valor_venda_n_aph_vlr_venda.getValor());

        // The description is stored again under the purchase-history column, in addition to
        // setDescricao in copiarProduto.
        itensPedido.put(Mdl_Col_aphiscompra.s_apd_descricao, tf_descricao_cdesproduto.getValor());
        close();
    }

    private void copiarProduto()
    {
        itensPedido.setCodProduto(tf_cod_produto_i_aph_cod_produto.getValor());
        itensPedido.setDescricao(tf_descricao_cdesproduto.getValor());
        itensPedido.setQuantidade(tf_qtde_n_aph_qtd.getValor());
    }

    /**
     * Resets field values only; it changes neither the enabled or visible state nor
     * porcentagemLucro.
     */
    private void limparCampos()
    {
        tf_cod_produto_i_aph_cod_produto.setValor(0);
        tf_qtde_n_aph_qtd.setValor(0.0);
        tf_valor_unitario_n_aph_vlr_unitario.setValor(0.0);
        tf_valor_venda_n_aph_vlr_venda.setValor(0.0);
        tf_valor_total_n_aph_valor_total.setValor(0.0);
        tf_quantidadeEstoque_cqtdproduto.setValor(0.0);
        tf_descricao_cdesproduto.setValor("");
        tf_grade_s_apr_descricao_grades.setValor("");
        tf_unidade_cuniproduto.setValor("");
        tf_estacao_i_apr_codigo_tes.setValor("");
        tf_departamento_cdepproduto.setValor("");
        tf_grupo_cgruporduto.setValor("");
        tf_marca_cmarproduto.setValor("");
        tf_linha_clinproduto.setValor("");
        tf_cor_i_apr_codigo_cor.setValor("");
        tf_material_i_apr_codigo_tmat.setValor("");
    }

    /**
     * Returns the code to load. For 0 or an unknown product this is 0; for a grid product it is
     * the parent code; for a product without a grid it is the code unchanged, because getPai
     * throws before the assignment.
     */
    private int verificaGradeProduto(int cod_produto)
    {
        //Verificando se o produto e grade
        if (cod_produto == 0)
        {
            cod_produto = 0;

            // No product: value fields are locked and both buttons are hidden.
            tf_qtde_n_aph_qtd.setDisable(true);
            tf_valor_unitario_n_aph_vlr_unitario.setDisable(true);
            tf_valor_total_n_aph_valor_total.setDisable(true);
            tf_valor_venda_n_aph_vlr_venda.setDisable(true);

            btn_grade_produto.setVisible(false);
            btn_dist.setVisible(false);

        } else
        {
            //Retornando o codigo do pai caso a grade
            try
            {
                // Returns only if the product has grid options; otherwise getPai throws one of the
                // exceptions handled below.
                cod_produto = getPai(cod_produto);

                tf_qtde_n_aph_qtd.setDisable(true);
                tf_valor_unitario_n_aph_vlr_unitario.setDisable(true);
                tf_valor_total_n_aph_valor_total.setDisable(true);
                tf_valor_venda_n_aph_vlr_venda.setDisable(true);

                btn_grade_produto.setVisible(true);
                btn_dist.setVisible(true);
                // Wrapped once; an item that is already an ItemPedidoPai keeps its grid data.
                if (!(itensPedido instanceof ItemPedidoPai))
                {
                    itensPedido = new ItemPedidoPai(itensPedido);
                }
            } catch (NoQueryException ex)
            {
                // Database errors propagate as unchecked exceptions with only the message kept.
                throw new RuntimeException(ex.getMessage());
            } catch (IndexOutOfBoundsException ex)
            {
                // Raised by getPai's first select when no row matches the code; the returned 0
                // makes carregarProduto clear the fields.
                cod_produto = 0;

                tf_qtde_n_aph_qtd.setDisable(true);
                tf_valor_unitario_n_aph_vlr_unitario.setDisable(true);
                tf_valor_total_n_aph_valor_total.setDisable(true);
                tf_valor_venda_n_aph_vlr_venda.setDisable(true);

                btn_grade_produto.setVisible(false);
                btn_dist.setVisible(true);

            } catch (TrollRuntimeException ex)
            {
                // getPai throws this when the product has no grid options, so quantity and prices
                // are typed directly.
                tf_qtde_n_aph_qtd.setDisable(false);
                tf_valor_unitario_n_aph_vlr_unitario.setDisable(false);
                tf_valor_total_n_aph_valor_total.setDisable(false);
                tf_valor_venda_n_aph_vlr_venda.setDisable(false);

                btn_grade_produto.setVisible(false);
                btn_dist.setVisible(true);
                // Each pass through this branch wraps the current item in a new ItemPedidoFilho.
                itensPedido = new ItemPedidoFilho(itensPedido);
            }
        }
        return cod_produto;
    }

    /**
     * Fills the descriptive fields from the product row for a positive code and clears them for 0
     * or less.
     */
    private void carregarProduto(int cod_produto)
    {
        if (cod_produto > 0)
        {
            try
            {
                Dao_Select ds;
                ds = new Dao_Select(Mdl_Tables.aprodutos);
                ds.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, cod_produto);
                // Takes the first matching row; the code comes from verificaGradeProduto, whose
                // non-zero results come from rows getPai already found.
                Model produto = ds.select(Mdl_Col_aprodutos.ccodproduto, Mdl_Col_aprodutos.cqtdproduto, Mdl_Col_aprodutos.cdesproduto, Mdl_Col_aprodutos.s_apr_descricao_grades, Mdl_Col_aprodutos.cuniproduto, Mdl_Col_aprodutos.i_apr_codigo_tes, Mdl_Col_aprodutos.cdepproduto, Mdl_Col_aprodutos.cgruporduto, Mdl_Col_aprodutos.cmarproduto, Mdl_Col_aprodutos.clinproduto, Mdl_Col_aprodutos.i_apr_codigo_cor, Mdl_Col_aprodutos.i_apr_codigo_tmat, Mdl_Col_aprodutos.clucproduto).get(0);
                tf_cod_produto_i_aph_cod_produto.setValor(produto.getInteger(Mdl_Col_aprodutos.ccodproduto));
                // Stored for the sale-price minimum in the sale-price action.
                porcentagemLucro = produto.getDouble(Mdl_Col_aprodutos.clucproduto);
                tf_quantidadeEstoque_cqtdproduto.setValor(produto.getDouble(Mdl_Col_aprodutos.cqtdproduto));
                tf_descricao_cdesproduto.setValor(produto.get(Mdl_Col_aprodutos.cdesproduto));
                tf_grade_s_apr_descricao_grades.setValor(produto.get(Mdl_Col_aprodutos.s_apr_descricao_grades));
                tf_unidade_cuniproduto.setValor(produto.get(Mdl_Col_aprodutos.cuniproduto));
                tf_estacao_i_apr_codigo_tes.setValor(produto.get(Mdl_Col_aprodutos.i_apr_codigo_tes));
                tf_departamento_cdepproduto.setValor(produto.get(Mdl_Col_aprodutos.cdepproduto));
                tf_grupo_cgruporduto.setValor(produto.get(Mdl_Col_aprodutos.cgruporduto));
                tf_marca_cmarproduto.setValor(produto.get(Mdl_Col_aprodutos.cmarproduto));
                tf_linha_clinproduto.setValor(produto.get(Mdl_Col_aprodutos.clinproduto));
                tf_cor_i_apr_codigo_cor.setValor(produto.get(Mdl_Col_aprodutos.i_apr_codigo_cor));
                tf_material_i_apr_codigo_tmat.setValor(produto.get(Mdl_Col_aprodutos.i_apr_codigo_tmat));
            } catch (NoQueryException ex)
            {
                // Query errors are shown in a message dialog and the fields keep their previous
                // values.
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }
        } else
        {
            limparCampos();
        }
    }
    
    /**
     * Resolves a product code to its parent code and throws TrollRuntimeException when that parent
     * has no grid options. An IndexOutOfBoundsException escapes when no product row matches.
     */
    private int getPai(int cod_produtos) throws NoQueryException, TrollRuntimeException
    {
        Dao_Select ds;

        int codigo;
        codigo = cod_produtos;
        ds = new Dao_Select(Mdl_Tables.aprodutos);
        ds.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, codigo);
        // Matches the product itself and any product whose parent field points to it; ascending
        // code order decides which row is read.
        ds.addWhere(Tipo_Condicao.OR, Mdl_Col_aprodutos.i_apr_codigo_apr, Tipo_Operacao.IGUAL, codigo);
        ds.addOrderBy(Mdl_Col_aprodutos.ccodproduto, Tipo_Ordem.ORDEM_ASC);
        // For example, typing 105 whose row has parent 100 gives 100; a row with parent 0 gives
        // its own code.
        Model produto = ds.select(Mdl_Col_aprodutos.ccodproduto, Mdl_Col_aprodutos.i_apr_codigo_apr).get(0);
        //Sem produto pai: o proprio produto e o pai
        if (produto.getInteger(Mdl_Col_aprodutos.i_apr_codigo_apr) == 0)
        {
            codigo = produto.getInteger(Mdl_Col_aprodutos.ccodproduto);
        } else //possui pai (é filho)
        {
            codigo = produto.getInteger(Mdl_Col_aprodutos.i_apr_codigo_apr);
        }
        ds = new Dao_Select(Mdl_Tables.opc_grade_produto);
        ds.addWhere(Tipo_Condicao.AND, Mdl_Col_opc_grade_produto.i_ogp_codigo_apr, Tipo_Operacao.IGUAL, codigo);
        ds.addOrderBy(Mdl_Col_opc_grade_produto.i_ogp_codigo_apr, Tipo_Ordem.ORDEM_ASC);
        try
        {
            // Only the existence of at least one grid option row is checked; the selected value is
            // not used.
            ds.select(Mdl_Col_opc_grade_produto.i_ogp_codigo).get(0);
        } catch (IndexOutOfBoundsException ex)
        {
            // Turns the empty result into the exception that verificaGradeProduto treats as a
            // product without a grid.
            throw new TrollRuntimeException(TipoException.PRODUTO_NAO_POSSUI_GRADE);
        }
        return codigo;
    }

}
