package br.com.meldevia.ommegaview.controller.vendas;
import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Cliente;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Dados_NF;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Empresa;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Item;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Operacao;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Totais_Venda;
import br.com.meldevia.mkcode.models.Mdl_Col_ahistorico;
import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_ttributacao;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;
import java.time.format.DateTimeFormatter;
import java.util.List;

public class NotaConsumidorController extends Controller {

    private boolean calculaImpAproxOperacao = true;

    private int baixaEstoqueOperacao;

    private boolean cargaPedido;

    private Grupo_Cliente Grupo_Cliente;
    private Grupo_Empresa Grupo_Empresa;
    private Grupo_Operacao Grupo_Operacao;
    private Grupo_Item Grupo_Item;
    private Grupo_Dados_NF Grupo_Dados_NF;
    private Grupo_Totais_Venda Grupo_Totais_Venda;

    private double custoNota = 0;
    private double totalNacional = 0;
    private double totalImportadoDireto = 0;
    private double totalImportado = 0;
    private double baseIsenta = 0;
    private double baseIcmsDestaque = 0;
    private double baseStDestaque = 0;

    private Classe_Venda Nota = new Classe_Venda();

    private boolean gravaItens(int pkAsaidas) throws Exception {
        // inclui todos os produtos na nota e atualiza o valor de custo da nota
        for (Grupo_Item Grupo_Item_aux : Nota.Get_Itens_Queue()) {
            if (Grupo_Item_aux.Cancelado == false) {
                Model ahistorico = new Model(Mdl_Tables.ahistorico);
                ahistorico.put(Mdl_Col_ahistorico.cisahistorico, pkAsaidas);
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_seq_ordem_item, Grupo_Item_aux.Numero);
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_indicacao_movimento, 0);
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_apuracao_ipi, 0);

                // Only when loading from an order is the link to the original history row kept; a
                // direct sale stores 0.
                if (cargaPedido) {
                    ahistorico.put(Mdl_Col_ahistorico.i_ahi_ide_entregue, Grupo_Item_aux.ID_Historico);
                } else {
                    ahistorico.put(Mdl_Col_ahistorico.i_ahi_ide_entregue, 0);
                }

                ahistorico.put(Mdl_Col_ahistorico.cprohistorico, Grupo_Item_aux.ID_Produto);
                ahistorico.put(Mdl_Col_ahistorico.cemihistorico, Grupo_Dados_NF.Data_Emissao);
                ahistorico.put(Mdl_Col_ahistorico.cvbrhistorico, Grupo_Item_aux.Unitario); 

                // valor unitário líquido do item, com descontos e acréscimos rateados pela quantidade
                ahistorico.put(Mdl_Col_ahistorico.cvlqhistorico, Formatacao.VALOR.formata(4,(((((Grupo_Item_aux.Unitario - (Grupo_Item_aux.Desconto + Grupo_Item_aux.Desconto_venda)/Grupo_Item_aux.Quantidade) + (Grupo_Item_aux.Acrescimo + Grupo_Item_aux.Acrescimo_venda + Grupo_Item_aux.Seguro_Venda + Grupo_Item_aux.Desp_Acessorias_Venda)/Grupo_Item_aux.Quantidade))))));
                ahistorico.put(Mdl_Col_ahistorico.cvishistorico, Grupo_Item_aux.ISSQN.Valor_ISSQN);
                ahistorico.put(Mdl_Col_ahistorico.cvtothistorico, Grupo_Item_aux.Total_Bruto);
                ahistorico.put(Mdl_Col_ahistorico.cdeshistorico, Grupo_Item_aux.Descricao);

                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_tot_item, Formatacao.VALOR.formata(4, (Grupo_Item_aux.Subtotal_Item / Grupo_Item_aux.Quantidade)));

                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_tot_nota, Grupo_Item_aux.Total_Liquido_venda);
                
                ahistorico.put(Mdl_Col_ahistorico.ccfohistorico, Grupo_Item_aux.CFOP);
                ahistorico.put(Mdl_Col_ahistorico.csaihisotorico, Grupo_Item_aux.Quantidade);
                ahistorico.put(Mdl_Col_ahistorico.ctiphistorico, "S");
                ahistorico.put(Mdl_Col_ahistorico.cclihistorico, Grupo_Dados_NF.Codigo_Cliente);
                ahistorico.put(Mdl_Col_ahistorico.cipihistorico, Grupo_Item_aux.IPI.Aliquota_IPI);
                ahistorico.put(Mdl_Col_ahistorico.cisshistorico, Grupo_Item_aux.ISSQN.Aliquota_ISSQN);

                Dao_Select ds = new Dao_Select(Mdl_Tables.aprodutos);
                ds.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, Grupo_Item_aux.ID_Produto);
                Model produto;
                try {
                    // get(0) assumes the product exists; an empty result throws
                    // IndexOutOfBoundsException, which is not caught by this NoQueryException
                    // handler and propagates out of the method.
                    produto = ds.select(Mdl_Col_aprodutos.cdepproduto,
                            Mdl_Col_aprodutos.cpcuproduto,
                            Mdl_Col_aprodutos.cpcoproduto,
                            Mdl_Col_aprodutos.preco_minimo,
                            Mdl_Col_aprodutos.n_apr_custo_medio,
                            Mdl_Col_aprodutos.preco_padrao,
                            Mdl_Col_aprodutos.s_apr_operacao,
                            Mdl_Col_aprodutos.ctriproduto).get(0);
                } catch (NoQueryException ex) {
                    Conexao.rollback();
                    // On any lookup failure the whole transaction is rolled back and false
                    // returned, so rows already inserted for earlier items in this loop are
                    // discarded too; callers must treat false as "nothing was saved".
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                    return false;
                }

                ahistorico.put(Mdl_Col_ahistorico.dep_historico, produto.getInteger(Mdl_Col_aprodutos.cdepproduto));
                // The note cost is accumulated from the product's current cost times quantity. It
                // is a field, so it keeps growing across calls unless it is reset elsewhere.
                custoNota += produto.getDouble(Mdl_Col_aprodutos.cpcuproduto) * Grupo_Item_aux.Quantidade;
                ahistorico.put(Mdl_Col_ahistorico.cvcuhistorico, produto.getDouble(Mdl_Col_aprodutos.cpcuproduto));
                ahistorico.put(Mdl_Col_ahistorico.cvcohistorico, produto.getDouble(Mdl_Col_aprodutos.cpcoproduto));
                ahistorico.put(Mdl_Col_ahistorico.prec_mim_produto, produto.getDouble(Mdl_Col_aprodutos.preco_minimo));
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_custo_medio, produto.getDouble(Mdl_Col_aprodutos.n_apr_custo_medio));
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_preco_padrao, produto.getDouble(Mdl_Col_aprodutos.preco_padrao));
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_custo_venda, produto.getDouble(Mdl_Col_aprodutos.cpcuproduto));

                // Item types are shifted down by one for this column. Type 0 (Outros) and any
                // other value leave the column unset.
                switch (Grupo_Item_aux.Tipo_Produto) { // 0-Outros; 1-Mercadoria; 2-Materia Prima; 3-Servicos
                    case 1:
                        ahistorico.put(Mdl_Col_ahistorico.ctipphistorico, 0); // 0 - Mercadoria
                        break;
                    case 2:
                        ahistorico.put(Mdl_Col_ahistorico.ctipphistorico, 1); //1 - Matéria Prima
                        break;
                    case 3:
                        ahistorico.put(Mdl_Col_ahistorico.ctipphistorico, 2); //2 - Serviço
                        break;
                }

                ahistorico.put(Mdl_Col_ahistorico.n_ahi_mva_xml, Grupo_Item_aux.MVA.Percentual_MVA_NCM);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_acrescimo_item, (Grupo_Item_aux.Acrescimo + Grupo_Item_aux.Juros_Venda));
                ahistorico.put(Mdl_Col_ahistorico.cvfihistorico, (Grupo_Item_aux.Acrescimo + Grupo_Item_aux.Juros_Venda));
                // Percentages are taken over the gross line value, which is rebuilt as subtotal
                // minus surcharge plus discount. Example: subtotal 95, surcharge 5, discount 10
                // gives a gross of 100, so the surcharge is 5% and the discount is 10%. A gross of
                // zero gives NaN or Infinity.
                ahistorico.put(Mdl_Col_ahistorico.cpfihistorico, Formatacao.VALOR.formata(2, Grupo_Item_aux.Acrescimo / (Grupo_Item_aux.Subtotal_Item - Grupo_Item_aux.Acrescimo + Grupo_Item_aux.Desconto) * 100));
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_desc_item, Grupo_Item_aux.Desconto);
                ahistorico.put(Mdl_Col_ahistorico.cvdeshistorico, Grupo_Item_aux.Desconto + Grupo_Item_aux.Desconto_venda);
                ahistorico.put(Mdl_Col_ahistorico.cpdehistorico, Formatacao.VALOR.formata(2, Grupo_Item_aux.Desconto / (Grupo_Item_aux.Subtotal_Item - Grupo_Item_aux.Acrescimo + Grupo_Item_aux.Desconto) * 100));
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_desconto_nota, Grupo_Item_aux.Desconto_venda); 
                // The note-level discount percentage uses the sale's net total with that discount
                // added back and the sale surcharge removed, giving the share of the pre-discount
                // total.
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_desc_nota, Formatacao.VALOR.formata(2, (Grupo_Item_aux.Desconto_venda / (Grupo_Totais_Venda.Total_Liquido + Grupo_Item_aux.Desconto_venda - Grupo_Item_aux.Acrescimo_venda) * 100)));
                // The item discount percentage here is based on unit price times quantity, unlike
                // the gross used for the other item percentages above.
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_desconto_item, Formatacao.VALOR.formata(2, (Grupo_Item_aux.Desconto / (Grupo_Item_aux.Unitario * Grupo_Item_aux.Quantidade) * 100)));
                ahistorico.put(Mdl_Col_ahistorico.cpfrhistorico, 0);
                ahistorico.put(Mdl_Col_ahistorico.cpachistorico, 0);
                ahistorico.put(Mdl_Col_ahistorico.cvachistorico, Grupo_Item_aux.Desp_Acessorias_Venda);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_seguro_item, Grupo_Item_aux.Seguro_Venda);
                ahistorico.put(Mdl_Col_ahistorico.cvfrehistorico, Grupo_Item_aux.Frete_Venda);
                ahistorico.put(Mdl_Col_ahistorico.cbaiesthistorico, baixaEstoqueOperacao);
                ahistorico.put(Mdl_Col_ahistorico.cdtcahistorico, Grupo_Dados_NF.Data_Emissao);
                ahistorico.put(Mdl_Col_ahistorico.chocahistorico, Grupo_Dados_NF.Hora_Emissao.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
                ahistorico.put(Mdl_Col_ahistorico.copcadhistorico, Globais.getInteger(Glo.OPERADOR));
                ahistorico.put(Mdl_Col_ahistorico.cuscadhistorico, Globais.getString(Glo.USUARIO));
                ahistorico.put(Mdl_Col_ahistorico.cemphistorico, Globais.getInteger(Glo.COD_EMPR));
                ahistorico.put(Mdl_Col_ahistorico.cvarealhistorico, Grupo_Item_aux.Unitario);
                // The salesperson comes from the note header in ERP mode and from each item in SAT
                // mode. Any other mode leaves the column unset.
                if (Globais.getInteger(Glo.i_tli_tip_funcionamento) == 0) { // Sistema é utilizado como ERP
                    ahistorico.put(Mdl_Col_ahistorico.i_ahi_codigo_ven, Grupo_Dados_NF.Codigo_Vendedor);
                } else if (Globais.getInteger(Glo.i_tli_tip_funcionamento) == 1) { // Sistema é utilizado modo SAT
                    ahistorico.put(Mdl_Col_ahistorico.i_ahi_codigo_ven, Grupo_Item_aux.ID_Vendedor);
                }
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_pis, Grupo_Item_aux.PIS.Valor_BC_PIS);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_aliquota_pis, Grupo_Item_aux.PIS.Aliquota_PIS);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_pis, Grupo_Item_aux.PIS.Valor_PIS);
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_cst_pis, Grupo_Item_aux.PIS.CST_PIS);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_cofins, Grupo_Item_aux.COFINS.Valor_BC_COFINS);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_aliquota_cofins, Grupo_Item_aux.COFINS.Aliquota_COFINS);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_cofins, Grupo_Item_aux.COFINS.Valor_COFINS);
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_cst_cofins, Grupo_Item_aux.COFINS.CST_COFINS);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_ipi, Grupo_Item_aux.IPI.Valor_BC_IPI);
                ahistorico.put(Mdl_Col_ahistorico.cviphistorico, Grupo_Item_aux.IPI.Valor_IPI);
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_cst_ipi, Grupo_Item_aux.IPI.CST_IPI);

                // For a Simples Nacional company the ICMS values come from the Simples group, and
                // ICMS rates depend on whether the customer's state matches the company's state.
                if (Grupo_Empresa.Tipo == 1) { //Simples Nacional
                    if (Grupo_Cliente.UF.equalsIgnoreCase(Grupo_Empresa.UF)) {
                        ahistorico.put(Mdl_Col_ahistorico.cicmhistorico, Grupo_Item_aux.ICMS_SIMPLES.Aliquota_ICMS);
                        ahistorico.put(Mdl_Col_ahistorico.n_ahi_per_icms_subs, Grupo_Item_aux.ICMS_SIMPLES.Aliquota_ICMS_ST);
                    } else {
                        ahistorico.put(Mdl_Col_ahistorico.cicmhistorico, Grupo_Item_aux.ICMS_SIMPLES.Aliquota_ICMS_Fora);
                        ahistorico.put(Mdl_Col_ahistorico.n_ahi_per_icms_subs, Grupo_Item_aux.ICMS_SIMPLES.Aliquota_ICMS_ST_Fora);
                    }

                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_icms, Grupo_Item_aux.ICMS_SIMPLES.Valor_BC_ICMS);
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_substituicao, Grupo_Item_aux.ICMS_SIMPLES.Valor_BC_ICMS_ST);
                    ahistorico.put(Mdl_Col_ahistorico.cvichistorico, Grupo_Item_aux.ICMS_SIMPLES.Valor_ICMS);
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_icms_substituicao, Grupo_Item_aux.ICMS_SIMPLES.Valor_ICMS_ST);
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_reducao, Grupo_Item_aux.ICMS_SIMPLES.Percentual_red_BC_ICMS);
                    ahistorico.put(Mdl_Col_ahistorico.i_ahi_csosn, Grupo_Item_aux.ICMS_SIMPLES.CSOSN);

                    // These origin totals use the item's gross total. Only the national total is
                    // rounded to 4 decimals on each addition.
                    switch (Grupo_Item_aux.ICMS_SIMPLES.Origem) {
                        case 0:
                            totalNacional += ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico);
                            totalNacional = Utilitarios.round(totalNacional, 4);
                            break;
                        case 1:
                            totalImportadoDireto += ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico);
                            break;
                        case 2:
                            totalImportado += ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico);
                            break;
                    }
                    // Busca tributacao do produto para decidir baseIsenta e baseIcmsDestaque

                    Dao_Select selectTributacao = new Dao_Select(Mdl_Tables.ttributacao);
                    selectTributacao.addWhere(null, Mdl_Col_ttributacao.ccodtributacao, Tipo_Operacao.IGUAL, produto.getInteger(Mdl_Col_aprodutos.ctriproduto));
                    List<Model> listaSelectTributacao;
                    try {
                        listaSelectTributacao = selectTributacao.select(Mdl_Col_ttributacao.csittributacao);
                        if (listaSelectTributacao.size() <= 0) {
                            Conexao.rollback();
                            MensagemConfirmacaoController.criar(getStage()).showAndWait(
                                    "Erro ao buscar tributação do produto na tabela ttributacao.\nNenhuma tributação encontrada;");
                            return false;
                        }
                    } catch (NoQueryException ex) {
                        Conexao.rollback();
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                        return false;
                    }
                    // Adiciona total isento
                    Model tributacao = listaSelectTributacao.get(0);
                    // substring(1, 3) takes the second and third characters of the tax situation
                    // code, so the code must have at least three characters or this throws
                    // StringIndexOutOfBoundsException; a three-character code like "x40" yields
                    // "40".
                    if (tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("40")) {
                        baseIsenta += ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico);
                    }
                    // When an item has a taxed CST (00, 10 or 20) but a zero ICMS base, its gross
                    // total plus the IPI base is counted as highlighted base instead. Otherwise,
                    // when ICMS is not deferred for the customer and the CST is in the listed set,
                    // either the gross value or the ICMS base is counted, depending on whether the
                    // rate is zero.
                    if (ahistorico.getDouble(Mdl_Col_ahistorico.n_ahi_base_icms) == 0
                            && (tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("00")
                            || tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("10")
                            || tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("20"))) {

                        baseIcmsDestaque += ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico) + Grupo_Item_aux.IPI.Valor_BC_IPI;
                    } else if (Grupo_Cliente.Icms_diferido == 0 && (tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("00")
                            || tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("10")
                            || tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("41")
                            || tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("70")
                            || tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("90"))) {

                        if (ahistorico.getDouble(Mdl_Col_ahistorico.cicmhistorico) == 0) {
                            baseIcmsDestaque += ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico);
                        } else {
                            baseIcmsDestaque += ahistorico.getDouble(Mdl_Col_ahistorico.n_ahi_base_icms);
                        }
                    }

                    // CSOSN 500 or CST 20 or 60 adds the item's net value to the ST highlight
                    // base; CSOSN must not be null here.
                    if (Grupo_Item_aux.ICMS_SIMPLES.CSOSN.equals("500")
                            || tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("20")
                            || tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("60")) {

                        // Uses the stored net unit price times the quantity already placed in the
                        // record, so this must stay after those two fields are filled. Example:
                        // 9.5 × 5 = 47.5 is added to the ST base.
                        baseStDestaque += (ahistorico.getDouble(Mdl_Col_ahistorico.cvlqhistorico) * ahistorico.getDouble(Mdl_Col_ahistorico.csaihisotorico));
                        baseStDestaque = Utilitarios.round(baseStDestaque, 4);
                    }
                } else {
                    if (Grupo_Cliente.UF.equalsIgnoreCase(Grupo_Empresa.UF)) {
                        ahistorico.put(Mdl_Col_ahistorico.cicmhistorico, Grupo_Item_aux.ICMS.Aliquota_ICMS);
                        ahistorico.put(Mdl_Col_ahistorico.n_ahi_per_icms_subs, Grupo_Item_aux.ICMS.Aliquota_ICMS_ST);
                    } else {
                        ahistorico.put(Mdl_Col_ahistorico.cicmhistorico, Grupo_Item_aux.ICMS.Aliquota_ICMS_Fora);
                        ahistorico.put(Mdl_Col_ahistorico.n_ahi_per_icms_subs, Grupo_Item_aux.ICMS.Aliquota_ICMS_ST_Fora);
                    }
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_icms, Grupo_Item_aux.ICMS.Valor_BC_ICMS);
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_substituicao, Grupo_Item_aux.ICMS.Valor_BC_ICMS_ST);
                    ahistorico.put(Mdl_Col_ahistorico.cvichistorico, Grupo_Item_aux.ICMS.Valor_ICMS);
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_icms_substituicao, Grupo_Item_aux.ICMS.Valor_ICMS_ST);
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_reducao, Grupo_Item_aux.ICMS.Percentual_red_BC_ICMS);
                    ahistorico.put(Mdl_Col_ahistorico.s_ahi_sit_tributaria, Grupo_Item_aux.ICMS.Origem + "." + Grupo_Item_aux.ICMS.CST_ICMS);
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_diferimento, Grupo_Item_aux.ICMS.Percentual_ICMS_deferimento);
                    ahistorico.put(Mdl_Col_ahistorico.i_ahi_valor_imposto_diferido, Grupo_Item_aux.ICMS.Valor_ICMS_Deferido);

                    // The first character of "origin.CST", built just above, selects the origin
                    // bucket; the code assumes origin is a single digit. A non-numeric first
                    // character makes parseInt throw, and origins other than 0, 1 and 2 are not
                    // added to any total.
                    switch (Integer.parseInt(ahistorico.get(Mdl_Col_ahistorico.s_ahi_sit_tributaria).substring(0, 1))) {
                        case 0:
                            totalNacional += ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico);
                            totalNacional = Utilitarios.round(totalNacional, 4);
                            break;
                        case 1:
                            totalImportadoDireto += ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico);
                            break;
                        case 2:
                            totalImportado += ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico);
                            break;
                    }

                    // Outside Simples, the exempt base comes straight from the item's ICMS group
                    // instead of being derived from the tax table's code.
                    baseIsenta += Grupo_Item_aux.ICMS.Valor_BC_Isenta;

                    if (ahistorico.getDouble(Mdl_Col_ahistorico.n_ahi_base_icms) == 0
                            && (Grupo_Item_aux.ICMS.CST_ICMS.equals("00")
                            || Grupo_Item_aux.ICMS.CST_ICMS.equals("10")
                            || Grupo_Item_aux.ICMS.CST_ICMS.equals("20"))) {

                        baseIcmsDestaque += ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico) + Grupo_Item_aux.IPI.Valor_BC_IPI;
                    } else if (Grupo_Cliente.Icms_diferido == 0 && (Grupo_Item_aux.ICMS.CST_ICMS.equals("00")
                            || Grupo_Item_aux.ICMS.CST_ICMS.equals("10")
                            || Grupo_Item_aux.ICMS.CST_ICMS.equals("41")
                            || Grupo_Item_aux.ICMS.CST_ICMS.equals("70")
                            || Grupo_Item_aux.ICMS.CST_ICMS.equals("90"))) {

                        if (ahistorico.getDouble(Mdl_Col_ahistorico.cicmhistorico) == 0) {
                            baseIcmsDestaque += ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico);
                        } else {
                            baseIcmsDestaque += ahistorico.getDouble(Mdl_Col_ahistorico.n_ahi_base_icms);
                        }
                    }

                    if (Grupo_Item_aux.ICMS.CST_ICMS.equals("20")
                            || Grupo_Item_aux.ICMS.CST_ICMS.equals("60")) {

                        baseStDestaque += (ahistorico.getDouble(Mdl_Col_ahistorico.cvlqhistorico)) * (ahistorico.getDouble(Mdl_Col_ahistorico.csaihisotorico));
                        baseStDestaque = Utilitarios.round(baseStDestaque, 4);
                    }
                }

                // For operation type 7 the running ICMS base is replaced, not added to, by the
                // sale totals. Because this runs on every item, the value left after the loop is
                // the total base, and whatever the branches above accumulated is discarded.
                if (Grupo_Operacao.Tipo == 7) {
                    if (Grupo_Empresa.Tipo == 2) {
                        baseIcmsDestaque = Grupo_Totais_Venda.ICMS.Valor_BC_ICMS;
                    } else if (Grupo_Empresa.Tipo == 1) {
                        baseIcmsDestaque = Grupo_Totais_Venda.ICMS_SIMPLES.Valor_BC_ICMS;
                    }
                }

                ahistorico.put(Mdl_Col_ahistorico.s_ahi_operacao, produto.get(Mdl_Col_aprodutos.s_apr_operacao));

                // When approximate-tax calculation is turned off for the operation, a zero is
                // stored so that no per-item tax estimate is recorded.
                if (calculaImpAproxOperacao) {
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_tot_impostos, Grupo_Item_aux.Total_Aprox_Impostos);
                } else {
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_tot_impostos, 0);
                }
                // These columns are filled with neutral defaults, presumably so the insert
                // supplies a value for every column.
                ahistorico.put(Mdl_Col_ahistorico.cipehistorico, 0);
                ahistorico.put(Mdl_Col_ahistorico.cmothistorico, "");
                ahistorico.put(Mdl_Col_ahistorico.copatuhistorico, 0);
                ahistorico.put(Mdl_Col_ahistorico.cusatuhistorico, "");
                ahistorico.put(Mdl_Col_ahistorico.fot_historico, 0);
                ahistorico.put(Mdl_Col_ahistorico.fot_historico, 0);
                ahistorico.put(Mdl_Col_ahistorico.valor_foto, 0.0);
                ahistorico.put(Mdl_Col_ahistorico.perc_cus_ope, 0.0);
                ahistorico.put(Mdl_Col_ahistorico.val_cus_ope, 0.0);
                ahistorico.put(Mdl_Col_ahistorico.perc_imp_venda, 0.0);
                ahistorico.put(Mdl_Col_ahistorico.val_imp_venda, 0.0);
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_cultura_aplicar, 0);
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_cfop_contabil, "");
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_clas_fical, 0);
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_obs_item, "");
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_cod_produto_cli_acl, 0);
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_codigo_tcb, 0);
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_complemento_impresso, "");
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_garantia_prod, "");
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_cod_enquadramento_ipi, "");
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_numero_adicao, 0);
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_num_seq_item_adicao, 0);
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_cod_fabri_estrangeiro, "");
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_totalizador_parcial, "");
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_sit_tributaria_xml, "");
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_cst_pis_xml, "");
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_cst_cofins_xml, "");
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_codigo_lei116, "");
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_chave_fci, "");
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_codigo_ser_mun, "");
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_pedido_compra_nfe, "");
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_cest, "");
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_seguro, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_ii, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_ii, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_aliquota_ii, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_icms_xml, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_aliq_icms_xml, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_icms_xml, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_st_xml, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_st_xml, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_cofins_xml, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_pis_xml, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_pis_xml, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_cofins_xml, 0);
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_codigo_cna, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_desp_aduaneiras, 0);
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_codigo_frem, 0);
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_codigo_fpro, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_qtde_devolvido, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_red_icms_st, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_vlr_red_base_icms_st, 0);
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_cod_devolucao, 0);
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_uso_cosumo, 0);
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_item_ped_compra_nfe, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_ipi_devol, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_ipi_devol, 0);

                Dao_Insert daoInsert = new Dao_Insert(Mdl_Tables.ahistorico);
                // The key column is named so the insert can handle the row's primary key; all
                // other columns come from the model built above.
                daoInsert.setPrimaryKey(Mdl_Col_ahistorico.cidehistorico);
                try {
                    daoInsert.insert(ahistorico);
                } catch (NoQueryException ex) {
                    Conexao.rollback();
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                    return false;
                }
            }
        }
        return true;
    }

}
