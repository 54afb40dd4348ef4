package br.com.meldevia.ommegaview.controller.vendas;

import br.com.meldevia.classevenda.funcoes.venda.Classe_Auditoria;
import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Cliente;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Empresa;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Item;
import br.com.meldevia.mkcode.models.Mdl_Col_aliquotasestado;
import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_cstestado;
import br.com.meldevia.mkcode.models.Mdl_Col_iss;
import br.com.meldevia.mkcode.models.Mdl_Col_itens_pedidos;
import br.com.meldevia.mkcode.models.Mdl_Col_pedidos;
import br.com.meldevia.mkcode.models.Mdl_Col_ttributacao;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.ControleValor;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Funcao;
import br.com.meldevia.noquery.comunicacao.Tipo_Join;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.comunicacao.Tipo_Ordem;
import br.com.meldevia.noquery.comunicacao.Value;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Coalesce;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.trollcomponent.TextFieldValor;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import javafx.fxml.FXML;
import javafx.scene.control.TableView;

public class NotaConsumidorController extends Controller {


    @FXML
    private TextFieldValor<String> tf_buscaProduto;
    @FXML
    private TableView<ObjetoTabela> tv_produtos;

    private ArrayList<Mdl_Col_aprodutos> camposEstoque = null;

    private boolean validaDados = true;
    private String tipoMovimentoOperacao;
    private int baixaEstoqueOperacao;
    private int baixaEstoqueSerie;
    private boolean cargaTotalPedido;

    private Grupo_Cliente Grupo_Cliente;
    private Grupo_Empresa Grupo_Empresa;
    private Grupo_Item Grupo_Item;
    private Classe_Venda Nota = new Classe_Venda();
    private Classe_Auditoria Auditor = new Classe_Auditoria();


    /**
     * Loads the items of order codPedido into the sale, one by one, and returns true only if the
     * whole loop finishes. status 2 loads the pending quantity, status 3 the quantity to invoice,
     * and any other value the full ordered quantity. Returning false partway leaves the items
     * already sold in Nota and in the table. cargaMultipla skips the final check against the
     * order's total item count.
     */
    private boolean carregaItensPedido(int codPedido, int status, boolean cargaMultipla) {
        ControleValor controleValor = new ControleValor();
        controleValor.addValue(Mdl_Tables.itens_pedidos,
                new Mdl_Col[]{Mdl_Col_itens_pedidos.i_ipe_codigo_pdi,
                        Mdl_Col_itens_pedidos.i_ipe_codigo_apr,
                        Mdl_Col_itens_pedidos.i_ipe_codigo_tve,
                        Mdl_Col_itens_pedidos.n_ipe_quantidade,
                        Mdl_Col_itens_pedidos.n_ipe_valor_unitario,
                        Mdl_Col_itens_pedidos.n_ipe_valor_desconto,
                        Mdl_Col_itens_pedidos.n_ipe_valor_acrescimo,
                        Mdl_Col_itens_pedidos.s_ipe_desc_produto,
                        Mdl_Col_itens_pedidos.n_ipe_qtd_afaturar,
                        Mdl_Col_itens_pedidos.n_ipe_qtd_pendente,
                        Mdl_Col_itens_pedidos.i_ipe_codigo,
                        Mdl_Col_itens_pedidos.n_ipe_qtd_entregue});
        controleValor.addValue(Mdl_Tables.aprodutos,
                new Mdl_Col[] {
                        Mdl_Col_aprodutos.cuniproduto,
                        Mdl_Col_aprodutos.ctipproduto,
                        Mdl_Col_aprodutos.s_apr_iat,
                        Mdl_Col_aprodutos.s_apr_ippt,
                        Mdl_Col_aprodutos.cbarproduto,
                        Mdl_Col_aprodutos.cfotproduto,
                        Mdl_Col_aprodutos.ctriproduto,
                        Mdl_Col_aprodutos.i_apr_codigo_cnm,
                        Mdl_Col_aprodutos.ccodproduto});
        controleValor.addValue(Mdl_Tables.pedidos, new Mdl_Col[] {Mdl_Col_pedidos.i_pdi_codigo, Mdl_Col_pedidos.n_pdi_valor_subtotal});
        controleValor.addValue(Mdl_Tables.ttributacao,
                new Mdl_Col[] {
                        Mdl_Col_ttributacao.csittributacao,
                        Mdl_Col_ttributacao.cicmtributacao,
                        Mdl_Col_ttributacao.crictributacao,
                        Mdl_Col_ttributacao.n_atr_red_base_icms_fora,
                        Mdl_Col_ttributacao.n_atr_aliq_subs_venda,
                        Mdl_Col_ttributacao.s_atr_cst_consumo,
                        Mdl_Col_ttributacao.i_atr_csosn,
                        Mdl_Col_ttributacao.i_atr_csosn_consumo,
                        Mdl_Col_ttributacao.i_atr_cst_pis,
                        Mdl_Col_ttributacao.n_atr_perc_pis,
                        Mdl_Col_ttributacao.i_atr_cst_cofins,
                        Mdl_Col_ttributacao.n_atr_perc_cofins,
                        Mdl_Col_ttributacao.i_atr_cst_ipi,
                        Mdl_Col_ttributacao.cipitributacao,
                        Mdl_Col_ttributacao.n_atr_perc_diferimento,
                		Mdl_Col_ttributacao.ccodtributacao
                });
        controleValor.addValue(Mdl_Tables.cstestado,
                new Mdl_Col[] {
                        Mdl_Col_cstestado.s_cst_cst_consumo,
                        Mdl_Col_cstestado.s_cst_cst,
                        Mdl_Col_cstestado.i_cst_csosn_revenda,
                        Mdl_Col_cstestado.i_cst_csosn_consumo,
                        Mdl_Col_cstestado.s_cst_uf
                });
        controleValor.addValue(Mdl_Tables.aliquotasestado,
                new Mdl_Col[] {
                        Mdl_Col_aliquotasestado.n_ale_percentual_icms,
                        Mdl_Col_aliquotasestado.n_ale_percentual_st,
                        Mdl_Col_aliquotasestado.i_ale_calculo_st
                });

        // The select reads the six tables in the order they were added to controleValor: 0
        // itens_pedidos, 1 aprodutos, 2 pedidos, 3 ttributacao, 4 cstestado, 5 aliquotasestado.
        // registro.get(0..5) in the loop depends on this same order, so reordering the addValue
        // calls breaks every read below.
        Dao_Select dao_Select = new Dao_Select(controleValor.get(0).getNome());
        dao_Select.addJoin(
                Tipo_Join.LEFT,
                controleValor.get(1).getNome(),
                new Tipo_Condicao[] {null},
                new Object[] {Mdl_Col_itens_pedidos.i_ipe_codigo_apr},
                new Tipo_Operacao[]{Tipo_Operacao.IGUAL},
                new Object[] {Mdl_Col_aprodutos.ccodproduto}
        );
        dao_Select.addJoin(
                Tipo_Join.LEFT,
                controleValor.get(2).getNome(),
                new Tipo_Condicao[] {null},
                new Object[] {Mdl_Col_itens_pedidos.i_ipe_codigo_pdi},
                new Tipo_Operacao[]{Tipo_Operacao.IGUAL},
                new Object[] {Mdl_Col_pedidos.i_pdi_codigo}
        );
        dao_Select.addJoin(
                Tipo_Join.LEFT,
                controleValor.get(3).getNome(),
                new Tipo_Condicao[] {null},
                new Object[] {Mdl_Col_ttributacao.ccodtributacao},
                new Tipo_Operacao[] {Tipo_Operacao.IGUAL},
                new Object[] {Mdl_Col_aprodutos.ctriproduto}
        );
        // cstestado is matched on both product and client UF, so the row only carries values when
        // a state-specific entry exists for the client's UF. Being a LEFT join, the item still
        // comes back without one.
        dao_Select.addJoin(
                Tipo_Join.LEFT,
                controleValor.get(4).getNome(),
                new Tipo_Condicao[] {null, Tipo_Condicao.AND},
                new Object[] {Mdl_Col_cstestado.i_cst_codigo_apr, Mdl_Col_cstestado.s_cst_uf},
                new Tipo_Operacao[] {Tipo_Operacao.IGUAL, Tipo_Operacao.IGUAL},
                new Object[] {Mdl_Col_aprodutos.ccodproduto, Grupo_Cliente.UF}
        );
        dao_Select.addJoin(
                Tipo_Join.LEFT,
                controleValor.get(5).getNome(),
                new Tipo_Condicao[] {null},
                new Object[] {Mdl_Col_aliquotasestado.s_ale_uf_destino},
                new Tipo_Operacao[] {Tipo_Operacao.IGUAL},
                new Object[] {Grupo_Cliente.UF}
        );
        // Every join is LEFT, so each order item yields exactly one row even when the product, tax
        // or state data is absent.
        dao_Select.addWhere(null, Mdl_Col_itens_pedidos.i_ipe_codigo_pdi, Tipo_Operacao.IGUAL, codPedido);
        // Status 2 keeps only items with pending quantity above zero and status 3 only items with
        // quantity to invoice above zero. Nulls count as zero, so items with null quantities are
        // excluded. Other statuses return all items.
        if(status == 2) {
            dao_Select.addWhere(Tipo_Condicao.AND, Coalesce.get(Mdl_Col_itens_pedidos.n_ipe_qtd_pendente, 0), Tipo_Operacao.MAIOR, 0);
        }else if(status == 3) {
            dao_Select.addWhere(Tipo_Condicao.AND, Coalesce.get(Mdl_Col_itens_pedidos.n_ipe_qtd_afaturar, 0), Tipo_Operacao.MAIOR, 0);
        }
        // Ordering by item code keeps the load order, and the item table order, stable across
        // runs.
        dao_Select.addOrderBy(Mdl_Col_itens_pedidos.i_ipe_codigo, Tipo_Ordem.ORDEM_ASC);
        try {
            List<List<Model>> itensPedido = dao_Select.select(new Value[] {
            		controleValor.get(0),
            		controleValor.get(1),
            		controleValor.get(2),
            		controleValor.get(3),
            		controleValor.get(4),
            		controleValor.get(5)
            });
            if (itensPedido.size() > 0) {
                int cont = 0;
                // This count covers all items of the order, ignoring the status filter above. The
                // check after the loop compares it with the rows actually loaded.
                Dao_Select selectCount = new Dao_Select(Mdl_Tables.itens_pedidos, Tipo_Funcao.COUNT);
                selectCount.addWhere(null, Mdl_Col_itens_pedidos.i_ipe_codigo_pdi, Tipo_Operacao.IGUAL, codPedido);
                Object obj = selectCount.selectFuncao(Mdl_Col_itens_pedidos.i_ipe_codigo_pdi);
                int qtdeItensPedidoBd = Integer.parseInt(String.valueOf(obj));
                for (List<Model> registro : itensPedido) {
                    cont++;
                    Model itens_pedidos = registro.get(0);
                    Model aprodutos = registro.get(1);
                    Model pedidos = registro.get(2);
                    Model ttributacao = registro.get(3);
                    Model cstestado = registro.get(4);
                    Model aliquotasestado = registro.get(5);
                    String codProdutoPedido = itens_pedidos.get(Mdl_Col_itens_pedidos.i_ipe_codigo_apr);
                    boolean erroItem = false;

                    /* VERIFICAÇÃO DE PREVISÃO DE ESTOQUE NEGATIVO*/
                    if (Globais.getInteger(Glo.BLQ_ESTNEG) != 0) {
                        if (!tipoMovimentoOperacao.equals("E")){
                            if (baixaEstoqueSerie == 0 && baixaEstoqueOperacao == 0) {
                                Dao_Select selectProduto = new Dao_Select(Mdl_Tables.aprodutos);
                                selectProduto.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, codProdutoPedido);
                                Model produtoPedido = selectProduto.select(new Mdl_Col[]{
                                        Mdl_Col_aprodutos.cbarproduto,
                                        Mdl_Col_aprodutos.cqtde1produto,
                                        Mdl_Col_aprodutos.cqtde2produto,
                                        Mdl_Col_aprodutos.cqtde3produto,
                                        Mdl_Col_aprodutos.cqtde4produto,
                                        Mdl_Col_aprodutos.cqtde5produto,
                                        Mdl_Col_aprodutos.cqtde6produto,
                                        Mdl_Col_aprodutos.cqtde7produto,
                                        Mdl_Col_aprodutos.cqtde8produto,
                                        Mdl_Col_aprodutos.cqtde9produto,
                                        Mdl_Col_aprodutos.cqtde10produto,
                                        Mdl_Col_aprodutos.cqtde11produto,
                                        Mdl_Col_aprodutos.cqtde12produto,
                                        Mdl_Col_aprodutos.cqtde13produto,
                                        Mdl_Col_aprodutos.cqtde14produto,
                                        Mdl_Col_aprodutos.cqtde15produto,
                                        Mdl_Col_aprodutos.cqtde16produto,
                                        Mdl_Col_aprodutos.cqtde17produto,
                                        Mdl_Col_aprodutos.cqtde18produto,
                                        Mdl_Col_aprodutos.cqtde19produto,
                                        Mdl_Col_aprodutos.cqtde20produto,
                                        Mdl_Col_aprodutos.cqtde21produto,
                                        Mdl_Col_aprodutos.cqtde22produto,
                                        Mdl_Col_aprodutos.cqtde23produto,
                                        Mdl_Col_aprodutos.cqtde24produto,
                                        Mdl_Col_aprodutos.cqtde25produto,
                                        Mdl_Col_aprodutos.cqtde26produto,
                                        Mdl_Col_aprodutos.cqtde27produto,
                                        Mdl_Col_aprodutos.cqtde28produto,
                                        Mdl_Col_aprodutos.cqtde29produto,
                                        Mdl_Col_aprodutos.cqtde30produto,
                                        Mdl_Col_aprodutos.n_apr_qtde_31_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_32_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_33_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_34_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_35_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_36_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_37_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_38_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_39_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_40_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_41_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_42_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_43_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_44_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_45_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_46_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_47_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_48_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_49_estoque,
                                        Mdl_Col_aprodutos.n_apr_qtde_50_estoque
                                }).get(0);
                                double somaItem = 0.0;
                                // Sums the quantity of this product already in the item table,
                                // matched by either its code or its barcode, because either may be
                                // shown as the item code. Cancelled lines are left out.
                                for (int i = 0; i < tv_produtos.getItems().size(); i++) {

                                    if (tv_produtos.getItems().get(i).getProduto().isCancelado()) {
                                        continue;
                                    }

                                    if ((tv_produtos.getItems().get(i).getProduto().getCodigo().equals(codProdutoPedido)) ||
                                            (tv_produtos.getItems().get(i).getProduto().getCodigo().equals(produtoPedido.get(Mdl_Col_aprodutos.cbarproduto)))) {
                                        somaItem += tv_produtos.getItems().get(i).getProduto().getQuantidade();
                                    }
                                }
                                // The quantity already delivered is taken off, since that part has
                                // already left stock.
                                somaItem -= itens_pedidos.getDouble(Mdl_Col_itens_pedidos.n_ipe_qtd_entregue);
                                // COD_EMPR is 1-based while the list is 0-based, so company 1
                                // reads the first stock column. A code larger than the list size
                                // throws.
                                Mdl_Col_aprodutos campoEstoque = camposEstoque.get(Globais.getInteger(Glo.COD_EMPR) - 1);
                                // Example: stock 10, 3 already in the table, 1 delivered and 5
                                // ordered gives somaItem 2 and a forecast of 10 - (2 + 5) = 3.
                                // Anything below zero triggers the warnings below.
                                double previsaoEstoque = produtoPedido.getDouble(campoEstoque) - (somaItem + itens_pedidos.getDouble(Mdl_Col_itens_pedidos.n_ipe_quantidade));
                                if (previsaoEstoque < 0) {
                                    // Parameter 1, or the release flag set, only warns, and the
                                    // item is still loaded.
                                    if (Globais.getInteger(Glo.BLQ_ESTNEG) == 1 || Globais.getInteger(Glo.i_par_lib_vda_est_negativo) == 1) {
                                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Estoque do item vai ficar negativo.\n" +
                                                "Produto: " + codProdutoPedido + " - " + itens_pedidos.get(Mdl_Col_itens_pedidos.s_ipe_desc_produto),
                                                new TipoBotao[0]);
                                    }
                                    // Parameter 2 without release marks the item so it is not
                                    // sold. The loop still runs the remaining checks for it and
                                    // moves on, leaving its quantity pending in the order.
                                    if (Globais.getInteger(Glo.BLQ_ESTNEG) == 2 && Globais.getInteger(Glo.i_par_lib_vda_est_negativo) == 0) {
                                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Estoque do item vai ficar negativo.\n" +
                                                "Produto: " + codProdutoPedido + " - " + itens_pedidos.get(Mdl_Col_itens_pedidos.s_ipe_desc_produto) +
                                                "\n\nO item não será carregado e ficará com quantidade pendente no pedido.",
                                                new TipoBotao[0]);
                                        erroItem = true;
                                    }
                                }
                            }
                        }
                    }

                    // A fresh Grupo_Item for each row keeps values from the previous item from
                    // leaking into this one.
                    Grupo_Item = new Grupo_Item();

                    /*/-- ICMS (DADOS TRIBUTOS) --*/
                    if (Grupo_Empresa.Tipo == 1) {
                        // Percentual da Margem de Valor Adicionado do ICMS ST
                        Grupo_Item.ICMS_SIMPLES.Percentual_MVA = 0;
                        // Origem da mercadoria
                        Grupo_Item.ICMS_SIMPLES.Origem = Integer.parseInt(ttributacao.get(Mdl_Col_ttributacao.csittributacao).substring(0, 1));
                        // Código de Situação da Operação - Simples Nacional
                        Grupo_Item.ICMS_SIMPLES.CSOSN_Revenda = String.format("%03d", ttributacao.getInteger(Mdl_Col_ttributacao.i_atr_csosn));
                        // Código de Situação da Operação - Simples Nacional
                        Grupo_Item.ICMS_SIMPLES.CSOSN_Consumo = String.format("%03d", ttributacao.getInteger(Mdl_Col_ttributacao.i_atr_csosn_consumo));
                        // Aliquota do ICMS
                        Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS = ttributacao.getDouble(Mdl_Col_ttributacao.cicmtributacao);
                        // Percentual de Redução da base de cálculo do ICMS
                        Grupo_Item.ICMS_SIMPLES.Percentual_red_BC_ICMS = ttributacao.getDouble(Mdl_Col_ttributacao.crictributacao);
                        // Aliquota do ICMS substituição tributária
                        Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_ST = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_aliq_subs_venda);
                        // Percentual de Redução da base de cálculo do ICMS substituição tributária
                        Grupo_Item.ICMS_SIMPLES.Percentual_Red_BC_ICMS_ST = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_red_base_icms_fora);
                        // Aliquota de crédito do SIMPLES Nacional
                        Grupo_Item.ICMS_SIMPLES.Aliquota_Cred_Simples = Double.parseDouble(Globais.getString(Glo.n_tem_aliquota_simples));
                        // CSOSN para movimentos fora da UF
                        if (cstestado.getInteger(Mdl_Col_cstestado.i_cst_csosn_revenda) != 0)
                            Grupo_Item.ICMS_SIMPLES.CSOSN_Fora_UF = String.format("%03d", cstestado.getInteger(Mdl_Col_cstestado.i_cst_csosn_revenda));
                        else
                            Grupo_Item.ICMS_SIMPLES.CSOSN_Fora_UF = Grupo_Item.ICMS_SIMPLES.CSOSN_Revenda;
                        // Dados para ICMS entre estados
                        // Aliquota de ICMS
                        if (!Grupo_Empresa.UF.equals(Grupo_Cliente.UF)) {
                            // Interstate rates are copied only when the operation purpose is 1.
                            // Otherwise the Fora fields keep their defaults.
                            if (Nota.Get_Finalidade_Operacao() == 1) {
                                Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_Fora = Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS;
                                // Aliquota de ICMS ST
                                Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_ST_Fora = Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_ST;
                                // CSOSN de Consumo para movimentos fora da UF
                                Grupo_Item.ICMS_SIMPLES.CSOSN_Fora_UF_Consumo = Grupo_Item.ICMS_SIMPLES.CSOSN_Consumo;
                            }
                        }
                    } else {
                        // Percentual da Margem de Valor Adicionado do ICMS ST
                        Grupo_Item.ICMS.Percentual_MVA = 0;
                        // Origem da mercadoria
                        Grupo_Item.ICMS.Origem = Integer.parseInt(ttributacao.get(Mdl_Col_ttributacao.csittributacao).substring(0, 1));
                        // Código de Situação Tributária do ICMS
                        Grupo_Item.ICMS.CST_ICMS = String.format("%02d", Integer.parseInt(ttributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3)));
                        // Código de Situação Tributária do ICMS
                        Grupo_Item.ICMS.CST_ICMS_Revenda = String.format("%02d", Integer.parseInt(ttributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3)));
                        // Código de Situação Tributária do ICMS
                        Grupo_Item.ICMS.CST_ICMS_Consumo = String.format("%02d", Integer.parseInt(ttributacao.get(Mdl_Col_ttributacao.s_atr_cst_consumo).substring(1, 3)));
                        // Aliquota do ICMS
                        Grupo_Item.ICMS.Aliquota_ICMS = ttributacao.getDouble(Mdl_Col_ttributacao.cicmtributacao);
                        // Percentual de Redução da base de cálculo do ICMS
                        Grupo_Item.ICMS.Percentual_red_BC_ICMS = ttributacao.getDouble(Mdl_Col_ttributacao.crictributacao);
                        // Aliquota do ICMS substituição tributária
                        Grupo_Item.ICMS.Aliquota_ICMS_ST = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_aliq_subs_venda);
                        // Percentual de Redução da base de cálculo do ICMS substituição tributária
                        Grupo_Item.ICMS.Percentual_Red_BC_ICMS_ST = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_red_base_icms_fora);
                        // Percentual de Diferimento do ICMS
                        Grupo_Item.ICMS.Percentual_ICMS_deferimento = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_perc_diferimento);
                        // Código de Situação Tributária do ICMS
                        if (cstestado.getInteger(Mdl_Col_cstestado.s_cst_cst) != 0) {
                            // The state CST is read as an integer for the zero test but sliced as
                            // a string here, so it must be at least three characters long.
                            Grupo_Item.ICMS.CST_Fora_UF = String.format("%02d", Integer.parseInt(cstestado.get(Mdl_Col_cstestado.s_cst_cst).substring(1, 3)));
                        } else {
                            // Without a state-specific CST, the resale CST is used outside the UF.
                            Grupo_Item.ICMS.CST_Fora_UF = Grupo_Item.ICMS.CST_ICMS_Revenda;
                        }
                        // Dados para ICMS entre estados
                        if (!Grupo_Empresa.UF.equals(Grupo_Cliente.UF)) {
                            if (Nota.Get_Finalidade_Operacao() == 1) {
                                // Aliquota de ICMS
                                Grupo_Item.ICMS.Aliquota_ICMS_Fora = Grupo_Item.ICMS.Aliquota_ICMS;
                                // Aliquota de ICMS ST
                                Grupo_Item.ICMS.Aliquota_ICMS_ST_Fora = Grupo_Item.ICMS.Aliquota_ICMS_ST;
                                // Código de Situação Tributária do ICMS de Consumo
                                Grupo_Item.ICMS.CST_Fora_UF_Consumo = Grupo_Item.ICMS.CST_ICMS_Consumo;
                            }
                        }
                    }

                    /*/-- DADOS DO ITEM DA NOTA --*/
                    Grupo_Item.ID_Produto = aprodutos.getInteger(Mdl_Col_aprodutos.ccodproduto);
                    // The order item code is kept as ID_Historico so the sold item can be traced
                    // back to its order line.
                    Grupo_Item.ID_Historico = itens_pedidos.getInteger(Mdl_Col_itens_pedidos.i_ipe_codigo);
                    switch (status) {
                        case 0:
                            Grupo_Item.Quantidade = itens_pedidos.getDouble(Mdl_Col_itens_pedidos.n_ipe_quantidade); // Quantidade do item
                            break;
                        case 2:
                            Grupo_Item.Quantidade = itens_pedidos.getDouble(Mdl_Col_itens_pedidos.n_ipe_qtd_pendente); // Quantidade do item
                            break;
                        case 3:
                            Grupo_Item.Quantidade = itens_pedidos.getDouble(Mdl_Col_itens_pedidos.n_ipe_qtd_afaturar); // Quantidade do item
                            break;
                        default:
                            Grupo_Item.Quantidade = itens_pedidos.getDouble(Mdl_Col_itens_pedidos.n_ipe_quantidade); // Quantidade do item
                            break;
                    }
                    // This flag is overwritten for every item, so after the loop it reflects only
                    // the last item loaded, unless it is cleared after the loop.
                    cargaTotalPedido = itens_pedidos.getDouble(Mdl_Col_itens_pedidos.n_ipe_quantidade) == Grupo_Item.Quantidade;
                    Grupo_Item.Unidade = aprodutos.get(Mdl_Col_aprodutos.cuniproduto); // Unidade do item
                    Grupo_Item.Unitario = itens_pedidos.getDouble(Mdl_Col_itens_pedidos.n_ipe_valor_unitario); // Unitario do item
                    // Discount and surcharge are scaled by the loaded share of the ordered
                    // quantity. For example, a discount of 10 on 5 units with 2 loaded gives 10 /
                    // 5 * 2 = 4. An ordered quantity of zero makes this a double division by zero.
                    Grupo_Item.Desconto = itens_pedidos.getDouble(Mdl_Col_itens_pedidos.n_ipe_valor_desconto) / itens_pedidos.getDouble(Mdl_Col_itens_pedidos.n_ipe_quantidade) * Grupo_Item.Quantidade; // Desconto do item
                    Grupo_Item.Acrescimo = itens_pedidos.getDouble(Mdl_Col_itens_pedidos.n_ipe_valor_acrescimo) / itens_pedidos.getDouble(Mdl_Col_itens_pedidos.n_ipe_quantidade) * Grupo_Item.Quantidade; // Acrescimo do item
                    Grupo_Item.Descricao = itens_pedidos.get(Mdl_Col_itens_pedidos.s_ipe_desc_produto); // Descrição do ITEM
                    Grupo_Item.IAT = aprodutos.get(Mdl_Col_aprodutos.s_apr_iat); // IAT
                    Grupo_Item.IPPT = aprodutos.get(Mdl_Col_aprodutos.s_apr_ippt); // IPPT
                    Grupo_Item.ID_Vendedor = itens_pedidos.getInteger(Mdl_Col_itens_pedidos.i_ipe_codigo_tve); // ID Vendedor
                    Grupo_Item.NCM = aprodutos.get(Mdl_Col_aprodutos.i_apr_codigo_cnm); // Código da classificação fiscal da mercadoria
                    // Dados PIS
                    // Código de Situação Tributária do PIS
                    Grupo_Item.PIS.CST_PIS = String.format("%02d", ttributacao.getInteger(Mdl_Col_ttributacao.i_atr_cst_pis));
                    // Aliquota do PIS
                    Grupo_Item.PIS.Aliquota_PIS = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_perc_pis);
                    // Dados COFINS
                    // Código de Situação Tributária do COFINS
                    Grupo_Item.COFINS.CST_COFINS = String.format("%02d", ttributacao.getInteger(Mdl_Col_ttributacao.i_atr_cst_cofins));
                    // Aliquota do COFINS
                    Grupo_Item.COFINS.Aliquota_COFINS = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_perc_cofins);
                    // Dados IPI
                    // Código de Situação Tributária do IPI
                    Grupo_Item.IPI.CST_IPI = String.format("%02d", ttributacao.getInteger(Mdl_Col_ttributacao.i_atr_cst_ipi));
                    // Aliquota do IPI
                    Grupo_Item.IPI.Aliquota_IPI = ttributacao.getDouble(Mdl_Col_ttributacao.cipitributacao);

                    // Verifica se utiliza ou não código de barras
                    if (aprodutos.get(Mdl_Col_aprodutos.cbarproduto).trim().isEmpty()) {
                        Grupo_Item.Codigo = codProdutoPedido;
                    } else {
                        Grupo_Item.Codigo = aprodutos.get(Mdl_Col_aprodutos.cbarproduto);
                    }

                    /* MVA */
                    Conexao.conectar();
                    // Reductions are stored as percentages to subtract, so they are turned into
                    // the remaining share: 30 becomes 70, and zero stays 0 rather than becoming
                    // 100. The state row joins on the client UF, so missing state data yields
                    // zeros.
                    PreparedStatement statement = Conexao.getConnection().prepareStatement(
                            "SELECT coalesce(n_ncm_mva,0) AS n_ncm_mva, " +
                                    "coalesce(n_mva_valor,0) AS n_mva_valor, " +
                                    "CASE WHEN coalesce(n_ncm_reducao_mva,0) <> 0 THEN 100 - coalesce(n_ncm_reducao_mva,0) ELSE 0 END n_ncm_reducao_mva," +
                                    "CASE WHEN coalesce(n_mva_reducao_mva,0) <> 0 THEN 100 - coalesce(n_mva_reducao_mva,0) ELSE 0 END n_mva_reducao_mva_estado " +
                                    "FROM ncm " +
                                    "LEFT JOIN mvaestado ON s_mva_ncm = i_ncm_codigo " +
                                    "AND s_mva_uf_destino = ? " +
                                    "WHERE i_ncm_codigo = ?"
                    );
                    statement.setString(1, Grupo_Cliente.UF.trim());
                    statement.setString(2, aprodutos.get(Mdl_Col_aprodutos.i_apr_codigo_cnm).trim());
                    // Logs the statement with its bound parameters before running it.
                    OmmegaLog.sql(statement);
                    ResultSet resultSet = statement.executeQuery();
                    // If several rows come back, the last one wins. No row at all, meaning the
                    // product's NCM code is not in ncm, aborts the whole load.
                    if (resultSet.next()) {
                        do {
                            Grupo_Item.MVA.Percentual_MVA_NCM = Double.parseDouble(resultSet.getString("n_ncm_mva"));
                            Grupo_Item.MVA.Percentual_MVA_ESTADO = Double.parseDouble(resultSet.getString("n_mva_valor"));
                            Grupo_Item.MVA.Percentual_MVA_Reduzido_NCM = Double.parseDouble(resultSet.getString("n_ncm_reducao_mva"));
                            Grupo_Item.MVA.Percentual_MVA_Reduzido_ESTADO = Double.parseDouble(resultSet.getString("n_mva_reducao_mva_estado"));
                        } while (resultSet.next());
                    } else {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhum registro retornou da busca na tabela de NCM.\nBusca: ",
                                new TipoBotao[0]);
                        return false;
                    }

                    // Tipo de produto
                    switch (aprodutos.getInteger(Mdl_Col_aprodutos.ctipproduto)) {
                        case 0: //Mercadoria P Revenda
                            Grupo_Item.Tipo_Produto = 1;
                            break;
                        case 1://Mercadoria P Consumo
                            Grupo_Item.Tipo_Produto = 2;
                            break;
                        case 2://Serviço
                            Grupo_Item.Tipo_Produto = 3;
                            break;
                        case 3://Despesas
                            Grupo_Item.Tipo_Produto = 2;
                            break;
                        case 4://Retorno para Conserto
                            Grupo_Item.Tipo_Produto = 2;
                            break;
                    }

                    // The ISS rate is looked up by tax code and company, and only the first
                    // matching row is used. No match aborts the load.
                    if (Grupo_Item.Tipo_Produto == 2) {
                        Dao_Select selectIss = new Dao_Select(Mdl_Tables.iss);
                        selectIss.addWhere(null, Mdl_Col_iss.i_iss_codigo_atr, Tipo_Operacao.IGUAL, ttributacao.getInteger(Mdl_Col_ttributacao.ccodtributacao));
                        selectIss.addWhere(Tipo_Condicao.AND, Mdl_Col_iss.i_iss_codigo_tem, Tipo_Operacao.IGUAL, Globais.getInteger(Glo.COD_EMPR));
                        List<Model> listaSelectselectIss = selectIss.select(new Mdl_Col[]{
                                Mdl_Col_iss.n_iss_percentual
                        });
                        Model iss = null;
                        if (listaSelectselectIss.size() > 0){
                            iss = listaSelectselectIss.get(0);
                        }
                        if (iss != null) {
                            /*/-- DADOS PARA ISSQN --*/
                            // Aliquota do ISSQN
                            Grupo_Item.ISSQN.Aliquota_ISSQN = iss.getDouble(Mdl_Col_iss.n_iss_percentual);
                            // CST para ISSQN
                            Grupo_Item.ISSQN.CST_ISSQN = "N";
                        } else {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhum registro retornou da busca na tabela de iss.\nBusca: " + tf_buscaProduto.getText(),
                                    new TipoBotao[0]);
                            return false;
                        }

                        /***** SERVIÇO NOS PARAMETROS ******/
                        if(!verificaServicoNfce(aprodutos)){
                            return false;
                        }
                    } // FINAL VERIFICAÇÃO ISS

                    // Auditoria dos dados
                    if (validaDados) {
                        if (!Auditor.Audita_Item(Grupo_Item)) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao auditar dados do Item.\n" +
                                    "Retorno: " + Auditor.Get_Error_Code() + "\n" +
                                    "Erro: " + Auditor.Get_Error() + "\n" +
                                    "Funçao: " + Auditor.Get_Error_Function(),
                                    new TipoBotao[0]);
                            return false;
                        }
                    }
                    // The item total is unit price times quantity, minus discount, plus surcharge.
                    // For example, 10 * 2 - 4 + 1 = 17. If the value check fails, the user is
                    // asked to choose a client, and keeping the name CONSUMIDOR aborts the load.
                    if(!verificaValorConsumidorNfce(Grupo_Cliente.Nome,
                            ((Grupo_Item.Unitario * Grupo_Item.Quantidade) - Grupo_Item.Desconto) + Grupo_Item.Acrescimo)){

                        selecionaCliente();
                        if(Grupo_Cliente.Nome.equalsIgnoreCase("CONSUMIDOR")) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Cliente CONSUMIDOR não alterado.",
                                    new TipoBotao[0]);
                            return false;
                        }
                    }
                    // An item total over the allowed maximum aborts the load.
                    if(!verificaValorMaxNfce(
                            ((Grupo_Item.Unitario * Grupo_Item.Quantidade) - Grupo_Item.Desconto) + Grupo_Item.Acrescimo)){
                        return false;
                    }
                    // Venda do item
                    if (!erroItem) {
                        // Items flagged by the stock forecast pass through every check above but
                        // are not sold, and they do not update the subtotal or the table.
                        if (!Nota.Vende_Item(Grupo_Item)) {
                            OmmegaLog.debug();
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao vender item.\n" +
                                    "Retorno: " + Nota.Get_Error_Code() + "\n" +
                                    "Erro: " + Nota.Get_Error() + "\n" +
                                    "Função: " + Nota.Get_Error_Function(),
                                    new TipoBotao[0]);
                            return false;
                        }
                        // The subtotal is recalculated before the item is added to the table,
                        // after each successful sale.
                        calcularSubTotal();
                        addItemTableView();
                    }
                } // FINAL LOOP
                // For a single-order load, fewer rows loaded than items in the order means a
                // partial load. This covers items excluded by the status filter. Items skipped for
                // stock are still counted in cont.
                if (!cargaMultipla) {
                    if (cont < qtdeItensPedidoBd) {
                        cargaTotalPedido = false;
                    }
                }
                // Carga realizada com sucesso
                return true;
            } else {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao buscar pedido.\n" +
                        "Nenhum dado retornou da busca na tabela itens_pedidos.",
                        new TipoBotao[0]);
                return false;
            }
        } catch (NoQueryException | SQLException ex) {
            // Query and SQL errors are shown to the user and end the load with false. Items sold
            // before the error stay in the sale.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return false;
        }
    }

}
