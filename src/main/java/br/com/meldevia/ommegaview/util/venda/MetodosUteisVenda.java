/*
 * Static helpers for sales: checking a seller and a product before use, resolving a product code
 * to the product it is linked to, and mapping a tax group to a one-letter tax type with its rate.
 * The seller check compares against the session company in Globais and reports problems through a
 * confirmation dialog. The product check instead returns its message as text. buscarProdutoMesmo
 * queries the database twice through SelectFactory, once to read the link and once for the full
 * column set. The class holds no state, so the methods can be called in any order.
 */
package br.com.meldevia.ommegaview.util.venda;

import br.com.meldevia.classevenda.funcoes.venda.Grupo_Empresa;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Item;
import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_tvendedores;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.utilformatavalida.Utilitarios;
import br.com.meldevia.utilformatavalida.Validacao;

import javafx.util.Pair;

public class MetodosUteisVenda {

    //valida o vendedor
    public static boolean verificaVendedor(Model vendedor) {
        // A situation of 0 fails first, so an inactive seller from another company gets only the
        // inactivity message.
        if (vendedor.getInteger(Mdl_Col_tvendedores.i_tve_situacao_vendedor) == 0) {
            MensagemConfirmacaoController.criar(null).showAndWait("Vendedor(a) " + vendedor.get(Mdl_Col_tvendedores.ccodvendedor) + " - " + vendedor.get(Mdl_Col_tvendedores.cnomvendedor)
                    + " está inativo e não pode ser utilizado na emissão da Nota.");
            return false;
        } else if ((vendedor.getInteger(Mdl_Col_tvendedores.cempvendedor) != Globais.getInteger(Glo.COD_EMPR)
                && vendedor.getInteger(Mdl_Col_tvendedores.cempvendedor) > 0)) {
            // Reached when the seller's company differs from Glo.COD_EMPR and is above 0; a
            // company of 0 or less passes for any emitter. For example, seller company 0 passes,
            // while seller company 3 with emitter company 1 fails.
            MensagemConfirmacaoController.criar(null).showAndWait("Empresa do emissor diferente da empresa do vendedor " + vendedor.get(Mdl_Col_tvendedores.ccodvendedor) + " - " + vendedor.get(Mdl_Col_tvendedores.cnomvendedor)
                    + "\nVendedor não habilitado para a empresa do emissor.");
            return false;
        }
        
        // True only when both checks pass; a dialog is shown only on failure.
        return true;
    }

    public static String verificarCNPJRelevanteDoProduto(Model produto) {
        // The CNPJ is validated only when the relevant-scale flag is "n" in either case; any other
        // flag returns the empty string without looking at the CNPJ. Callers get the message text
        // to show rather than a boolean.
        if (produto.get(Mdl_Col_aprodutos.s_apr_escala_relevante).equalsIgnoreCase("n")
                && !Validacao.CNPJ.valida(produto.get(Mdl_Col_aprodutos.s_apr_cnpj_relevante))) {
            return "O produto precisa ter CNPJ relevante.";
        }

        return "";
    }

    //busca o produto principal quando os produtos estão associados
    public static Pair<Model, String> buscarProdutoMesmo(int codigo, String quantidade) throws Exception {
        // The first query reads only the code, the link and the conversion factor, which is enough
        // to decide whether to follow the link.
        Mdl_Col[] colunas = {Mdl_Col_aprodutos.ccodproduto, Mdl_Col_aprodutos.i_apr_codigo_baixa_apr, Mdl_Col_aprodutos.i_apr_fator_conversao};
        Model produto = SelectFactory.createSelect(Mdl_Col_aprodutos.ccodproduto, codigo, colunas);
        // Only one hop is followed: if the linked product has a link of its own, that second link
        // is not read here.
        if (produto.getInteger(Mdl_Col_aprodutos.i_apr_codigo_baixa_apr) > 0) {
            codigo = produto.getInteger(Mdl_Col_aprodutos.i_apr_codigo_baixa_apr);
            // The quantity is multiplied by the conversion factor and passed through
            // Utilitarios.round, so "2" with factor 12 gives 24 before rounding.
            // Double.parseDouble needs a dot decimal, so "2,5" throws NumberFormatException to the
            // caller.
            quantidade = String.valueOf(Utilitarios.round(4, Double.parseDouble(quantidade)
                    * produto.getDouble(Mdl_Col_aprodutos.i_apr_fator_conversao)));
        } else {
            // Without a link, the code is taken from the row just read and the quantity string is
            // returned unchanged.
            codigo = produto.getInteger(Mdl_Col_aprodutos.ccodproduto);
        }

        // The second query reloads the resolved product with the full column set: price tables,
        // stock quantity columns, discounts, promotion dates and the link fields again.
        colunas = new Mdl_Col[]{Mdl_Col_aprodutos.ccodproduto, Mdl_Col_aprodutos.cbarproduto,
            Mdl_Col_aprodutos.cdesproduto, Mdl_Col_aprodutos.cuniproduto, Mdl_Col_aprodutos.cpveproduto, Mdl_Col_aprodutos.cpcuproduto,
            Mdl_Col_aprodutos.ctab1produto, Mdl_Col_aprodutos.ctab2produto, Mdl_Col_aprodutos.ctab3produto,
            Mdl_Col_aprodutos.n_apr_tabela4, Mdl_Col_aprodutos.n_apr_tabela5, Mdl_Col_aprodutos.n_apr_tabela6, Mdl_Col_aprodutos.n_apr_tabela7,
            Mdl_Col_aprodutos.n_apr_tabela8, Mdl_Col_aprodutos.n_apr_tabela9, Mdl_Col_aprodutos.n_apr_tabela10, Mdl_Col_aprodutos.preco_minimo,
            Mdl_Col_aprodutos.preco_padrao, Mdl_Col_aprodutos.cpcoproduto, Mdl_Col_aprodutos.n_apr_valor_lucro_zero,
            Mdl_Col_aprodutos.csitproduto, Mdl_Col_aprodutos.i_apr_kit, Mdl_Col_aprodutos.s_apr_desc_reduzida, Mdl_Col_aprodutos.s_apr_iat,
            Mdl_Col_aprodutos.s_apr_ippt, Mdl_Col_aprodutos.i_apr_codigo_cnm, Mdl_Col_aprodutos.ctipproduto, Mdl_Col_aprodutos.cuniproduto,
            Mdl_Col_aprodutos.ctriproduto, Mdl_Col_aprodutos.n_apr_permite_venda_fracionada, Mdl_Col_aprodutos.i_apr_codigo_cnm,
            Mdl_Col_aprodutos.cqtde1produto, Mdl_Col_aprodutos.cqtde2produto, Mdl_Col_aprodutos.cqtde3produto,
            Mdl_Col_aprodutos.cqtde4produto, Mdl_Col_aprodutos.cqtde5produto, Mdl_Col_aprodutos.cqtde6produto, Mdl_Col_aprodutos.cqtde7produto,
            Mdl_Col_aprodutos.cqtde8produto, Mdl_Col_aprodutos.cqtde9produto, Mdl_Col_aprodutos.cqtde10produto,
            Mdl_Col_aprodutos.cqtde11produto, Mdl_Col_aprodutos.cqtde12produto, Mdl_Col_aprodutos.cqtde13produto, Mdl_Col_aprodutos.cqtde14produto,
            Mdl_Col_aprodutos.cqtde15produto, Mdl_Col_aprodutos.cqtde16produto, Mdl_Col_aprodutos.cqtde17produto, Mdl_Col_aprodutos.cqtde18produto,
            Mdl_Col_aprodutos.cqtde19produto, Mdl_Col_aprodutos.cqtde20produto,
            Mdl_Col_aprodutos.cqtde21produto, Mdl_Col_aprodutos.cqtde22produto, Mdl_Col_aprodutos.cqtde23produto, Mdl_Col_aprodutos.cqtde24produto,
            Mdl_Col_aprodutos.cqtde25produto, Mdl_Col_aprodutos.cqtde26produto, Mdl_Col_aprodutos.cqtde27produto, Mdl_Col_aprodutos.cqtde28produto,
            Mdl_Col_aprodutos.cqtde29produto, Mdl_Col_aprodutos.cqtde30produto,
            Mdl_Col_aprodutos.n_apr_qtde_31_estoque, Mdl_Col_aprodutos.n_apr_qtde_32_estoque, Mdl_Col_aprodutos.n_apr_qtde_33_estoque,
            Mdl_Col_aprodutos.n_apr_qtde_34_estoque, Mdl_Col_aprodutos.n_apr_qtde_35_estoque, Mdl_Col_aprodutos.n_apr_qtde_36_estoque,
            Mdl_Col_aprodutos.n_apr_qtde_37_estoque, Mdl_Col_aprodutos.n_apr_qtde_38_estoque, Mdl_Col_aprodutos.n_apr_qtde_39_estoque,
            Mdl_Col_aprodutos.n_apr_qtde_40_estoque, Mdl_Col_aprodutos.n_apr_qtde_41_estoque, Mdl_Col_aprodutos.n_apr_qtde_42_estoque,
            Mdl_Col_aprodutos.n_apr_qtde_43_estoque, Mdl_Col_aprodutos.n_apr_qtde_44_estoque, Mdl_Col_aprodutos.n_apr_qtde_45_estoque,
            Mdl_Col_aprodutos.n_apr_qtde_46_estoque, Mdl_Col_aprodutos.n_apr_qtde_47_estoque, Mdl_Col_aprodutos.n_apr_qtde_48_estoque,
            Mdl_Col_aprodutos.n_apr_qtde_49_estoque, Mdl_Col_aprodutos.n_apr_qtde_50_estoque,
            Mdl_Col_aprodutos.d_apr_data_inicio_promocao, Mdl_Col_aprodutos.d_apr_data_fim_promocao,
            Mdl_Col_aprodutos.n_apr_desconto_normal, Mdl_Col_aprodutos.n_apr_desconto_tabela1, Mdl_Col_aprodutos.n_apr_desconto_tabela2,
            Mdl_Col_aprodutos.n_apr_desconto_tabela3, Mdl_Col_aprodutos.n_apr_desconto_tabela4,
            Mdl_Col_aprodutos.n_apr_desconto_tabela5, Mdl_Col_aprodutos.n_apr_desconto_tabela6, Mdl_Col_aprodutos.n_apr_desconto_tabela7,
            Mdl_Col_aprodutos.n_apr_desconto_tabela8, Mdl_Col_aprodutos.n_apr_desconto_tabela9, Mdl_Col_aprodutos.n_apr_desconto_tabela10,
            Mdl_Col_aprodutos.n_apr_desconto_custo, Mdl_Col_aprodutos.n_apr_desconto_compra,
            Mdl_Col_aprodutos.n_apr_desconto_minimo, Mdl_Col_aprodutos.n_apr_desconto_padrao,
            Mdl_Col_aprodutos.s_apr_codigo_lei116, Mdl_Col_aprodutos.cperaltvenda,
            Mdl_Col_aprodutos.s_apr_escala_relevante, Mdl_Col_aprodutos.s_apr_cnpj_relevante, Mdl_Col_aprodutos.i_apr_fator_conversao,
            Mdl_Col_aprodutos.i_apr_codigo_baixa_apr, Mdl_Col_aprodutos.tot_imp_venda, Mdl_Col_aprodutos.n_apr_valor_despesa_produto};
        produto = SelectFactory.createSelect(Mdl_Col_aprodutos.ccodproduto, codigo, colunas);

        // The Pair carries the resolved product and the possibly rescaled quantity, so callers
        // must use both in place of the code and quantity they passed in.
        return new Pair(produto, quantidade);
    }

    public static Pair<String, Double> getTipoTributacao(Grupo_Empresa GrupoEmpresa, Grupo_Item grupoItem) {
        // These defaults are returned when no branch matches: an empty type and a 0.0 rate.
        String tipoTributacao = "";
        double aliquota = 0.0;

        // Tipo 1 groups are mapped by CSOSN and every other Tipo by the ICMS CST. A null CSOSN
        // makes the string switch throw NullPointerException.
        if (GrupoEmpresa.Tipo == 1) {
            switch (grupoItem.ICMS_SIMPLES.CSOSN) {
                case "300":
                case "400":
                    tipoTributacao = "N";
                    break;
                case "201":
                case "202":
                case "500":
                    tipoTributacao = "F";
                    break;
                case "103":
                case "203":
                    tipoTributacao = "I";
                    break;
                case "101":
                case "102":
                    // Only CSOSN 101 and 102 look at the product type. Any CSOSN not listed, and
                    // any product type outside 1 to 3, leave the defaults.
                    switch (grupoItem.Tipo_Produto) {
                        case 1:
                            tipoTributacao = "T";
                            // The ICMS rate is used first, then the Fora rate if the first is 0.
                            // For example, Aliquota_ICMS 0 and Aliquota_ICMS_Fora 12 give ("T",
                            // 12.0); if both are 0 the rate stays 0.0.
                            if (grupoItem.ICMS.Aliquota_ICMS != 0) {
                                aliquota = grupoItem.ICMS.Aliquota_ICMS;
                            } else if (grupoItem.ICMS.Aliquota_ICMS_Fora != 0) {
                                aliquota = grupoItem.ICMS.Aliquota_ICMS_Fora;
                            }
                            break;
                        case 2:
                            tipoTributacao = "S";
                            aliquota = grupoItem.ISSQN.Aliquota_ISSQN;
                            break;
                        case 3:
                            // Type 3 gives S whenever an ISSQN rate is set; otherwise it falls
                            // back to T with the ICMS rate, which may be 0.
                            if (grupoItem.ISSQN.Aliquota_ISSQN != 0) {
                                tipoTributacao = "S";
                                aliquota = grupoItem.ISSQN.Aliquota_ISSQN;
                            } else {
                                tipoTributacao = "T";
                                aliquota = grupoItem.ICMS.Aliquota_ICMS;
                            }
                            break;
                    }
                    break;
            }
        } else {
            // CST 60, 40 and 41 are tested in that order and each forces a 0.0 rate. Calling
            // equals on a null CST throws NullPointerException.
            if (grupoItem.ICMS.CST_ICMS.equals("60")) {
                tipoTributacao = "F";
                aliquota = 0.0;
            } else if (grupoItem.ICMS.CST_ICMS.equals("40")) {
                tipoTributacao = "I";
                aliquota = 0.0;
            } else if (grupoItem.ICMS.CST_ICMS.equals("41")) {
                tipoTributacao = "N";
                aliquota = 0.0;
            } else {
                // Same product-type rules as the Tipo 1 branch, except that type 1 here never
                // falls back to the Fora rate.
                if (grupoItem.Tipo_Produto == 2) {
                    tipoTributacao = "S";
                    aliquota = grupoItem.ISSQN.Aliquota_ISSQN;
                } else if (grupoItem.Tipo_Produto == 1) {
                    tipoTributacao = "T";
                    aliquota = grupoItem.ICMS.Aliquota_ICMS;
                } else if (grupoItem.Tipo_Produto == 3) {
                    if (grupoItem.ISSQN.Aliquota_ISSQN != 0) {
                        tipoTributacao = "S";
                        aliquota = grupoItem.ISSQN.Aliquota_ISSQN;
                    } else {
                        tipoTributacao = "T";
                        aliquota = grupoItem.ICMS.Aliquota_ICMS;
                    }
                }
            }
        }

        // The double rate is boxed into the Pair's Double; the type is always one of N, F, I, T, S
        // or empty.
        return new Pair(tipoTributacao, aliquota);
    }

    /**
     * The private constructor blocks instantiation; all members are static.
     */
    private MetodosUteisVenda() {

    }
}
