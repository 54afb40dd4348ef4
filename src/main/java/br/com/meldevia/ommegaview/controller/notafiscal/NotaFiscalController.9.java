package br.com.meldevia.ommegaview.controller.notafiscal;
import br.com.meldevia.mkcode.models.Mdl_Col_ahistorico;
import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_nfe_adicoes_exportacao;
import br.com.meldevia.mkcode.models.Mdl_Col_ttributacao;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegautil.NumeroPaleativo;
import br.com.meldevia.ommegavenda.Venda2Global;
import br.com.meldevia.ommegavenda.venda.estruturas.GrupoDadosNF;
import br.com.meldevia.ommegavenda.venda.estruturas.empresa.TipoEmpresaTributacao;
import br.com.meldevia.ommegavenda.venda.estruturas.item.Item;
import br.com.meldevia.ommegavenda.venda.estruturas.item.TipoProduto;
import br.com.meldevia.ommegavenda.venda.estruturas.operacao.TipoOperacao;
import br.com.meldevia.ommegavenda.venda.exception.VendaException;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.trollcomponent.TextFieldValor;
import java.time.format.DateTimeFormatter;
import java.util.List;
import javafx.fxml.FXML;

public class NotaFiscalController extends Controller {

    @FXML
    private TextFieldValor<Integer> tf_parceria;

    private Venda2Global Venda;
    private GrupoDadosNF GrupoDadosNF;
    private boolean cargaPedido;
    private boolean calculaImpAproxOperacao = true;
    private int baixaEstoqueOperacao;
    private NumeroPaleativo custoNota = new NumeroPaleativo(0.0);
    private NumeroPaleativo totalNacional = new NumeroPaleativo(0.0);
    private NumeroPaleativo totalImportadoDireto = new NumeroPaleativo(0.0);
    private NumeroPaleativo totalImportado = new NumeroPaleativo(0.0);
    private NumeroPaleativo baseIsenta = new NumeroPaleativo(0.0);
    private NumeroPaleativo baseIcmsDestaque = new NumeroPaleativo(0.0);
    private NumeroPaleativo baseStDestaque = new NumeroPaleativo(0.0);
    private NumeroPaleativo valorIITotal = new NumeroPaleativo(0.0);
    private NumeroPaleativo valorBaseIITotal = new NumeroPaleativo(0.0);
    private NumeroPaleativo valorFunRuralTotal = new NumeroPaleativo(0.0);

    /**
     * Writes one ahistorico row per item that is not cancelled, linked to the given outgoing
     * record. It also builds up the controller's running totals: cost, origin totals, exempt,
     * ICMS-highlight, ST, II and Fun Rural. These fields are never reset here, so repeated calls
     * keep adding to them.
     */
    private void insertAhistorico(int pkAsaidas) throws VendaException {

        for (Item item_aux : Venda.Get_Itens_Queue()) {
            System.out.println("ITENS_VENDA: ");
            System.out.println(Venda.Get_Itens_Queue());
            // Cancelled items get no history row and add nothing to any total.
            if (!item_aux.Cancelado) {
                Model ahistorico = new Model(Mdl_Tables.ahistorico);
                ahistorico.put(Mdl_Col_ahistorico.cisahistorico, pkAsaidas);
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_seq_ordem_item, item_aux.numero);
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_indicacao_movimento, 0);
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_apuracao_ipi, 0);

                // Movement code 1 fills the entry quantity and sets type "R". Code 2 fills the
                // outgoing quantity and sets "S". Other codes leave both the quantity and the type
                // unset.
                switch (Venda.getOperacao().getTipoMovimento().getCodigo()) {
                    case 1:
                        ahistorico.put(Mdl_Col_ahistorico.centhistorico, item_aux.Quantidade);
                        ahistorico.put(Mdl_Col_ahistorico.ctiphistorico, "R");
                        break;
                    case 2:
                        ahistorico.put(Mdl_Col_ahistorico.csaihisotorico, item_aux.Quantidade);
                        ahistorico.put(Mdl_Col_ahistorico.ctiphistorico, "S");
                        break;
                    default:
                        break;
                }

                // When loading from an order, the row points back to the order's history line.
                // Otherwise the reference is 0.
                if (cargaPedido) {
                    ahistorico.put(Mdl_Col_ahistorico.i_ahi_ide_entregue, item_aux.ID_Historico);
                } else {
                    ahistorico.put(Mdl_Col_ahistorico.i_ahi_ide_entregue, 0);
                }
                ahistorico.put(Mdl_Col_ahistorico.cprohistorico, item_aux.ID_Produto);
                ahistorico.put(Mdl_Col_ahistorico.cemihistorico, GrupoDadosNF.Data_Emissao);
                ahistorico.put(Mdl_Col_ahistorico.cvbrhistorico, item_aux.Unitario.toDouble());
                // Net unit value: the unit price minus the item and sale discounts spread per
                // unit, with accessory expenses, insurance and both surcharges also spread per
                // unit and taken off. Example: unit 10, quantity 4, discounts 2+2, expenses,
                // insurance and surcharges all 0 gives 10 - (4/4 + 0/4) = 9. Quantity must be
                // nonzero for both divisions.
                ahistorico.put(Mdl_Col_ahistorico.cvlqhistorico, item_aux.Unitario.subtrair(item_aux.Desconto.adicionar(item_aux.Desconto_venda).dividir(item_aux.Quantidade)
                        .adicionar(item_aux.Desp_Acessorias_Venda.adicionar(item_aux.Seguro_Venda.adicionar(item_aux.Acrescimo.adicionar(item_aux.Acrescimo_venda))).dividir(item_aux.Quantidade))));
                ahistorico.put(Mdl_Col_ahistorico.cvishistorico, item_aux.ISSQN.Valor_ISSQN);
                ahistorico.put(Mdl_Col_ahistorico.cvtothistorico, item_aux.Total_Bruto);
                ahistorico.put(Mdl_Col_ahistorico.cdeshistorico, item_aux.Descricao);
                // Per-unit item total rounded to 4 places. Quantity must be nonzero.
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_tot_item, item_aux.Subtotal_Item.dividir(item_aux.Quantidade).toDouble(4));
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_tot_nota, item_aux.Total_Liquido_venda);
                ahistorico.put(Mdl_Col_ahistorico.ccfohistorico, item_aux.CFOP);
                ahistorico.put(Mdl_Col_ahistorico.cclihistorico, GrupoDadosNF.Codigo_Cliente);
                ahistorico.put(Mdl_Col_ahistorico.cipihistorico, item_aux.IPI.Aliquota_IPI);
                ahistorico.put(Mdl_Col_ahistorico.cisshistorico, item_aux.ISSQN.Aliquota_ISSQN);

                Dao_Select ds = new Dao_Select(Mdl_Tables.aprodutos);
                ds.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, item_aux.ID_Produto);

                Model produto = new Model();
                try {
                    produto = ds.select(
                            Mdl_Col_aprodutos.cdepproduto,
                            Mdl_Col_aprodutos.cpcuproduto,
                            Mdl_Col_aprodutos.cpcoproduto,
                            Mdl_Col_aprodutos.preco_minimo,
                            Mdl_Col_aprodutos.n_apr_custo_medio,
                            Mdl_Col_aprodutos.preco_padrao,
                            Mdl_Col_aprodutos.s_apr_operacao,
                            Mdl_Col_aprodutos.ctriproduto).get(0);
                } catch (NoQueryException ex) {
                    // A failed product query rolls back and shows the error, but the loop keeps
                    // going with the empty Model set just above.
                    Conexao.rollback();
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                }

                ahistorico.put(Mdl_Col_ahistorico.dep_historico, produto.getInteger(Mdl_Col_aprodutos.cdepproduto));

                // The note cost accumulates quantity times the product's unit cost column, read
                // before the row values below.
                custoNota = custoNota.adicionar(item_aux.Quantidade.multiplicar(produto.getDouble(Mdl_Col_aprodutos.cpcuproduto)));

                ahistorico.put(Mdl_Col_ahistorico.cvcuhistorico, produto.getDouble(Mdl_Col_aprodutos.cpcuproduto));
                ahistorico.put(Mdl_Col_ahistorico.cvcohistorico, produto.getDouble(Mdl_Col_aprodutos.cpcoproduto));
                ahistorico.put(Mdl_Col_ahistorico.prec_mim_produto, produto.getDouble(Mdl_Col_aprodutos.preco_minimo));
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_custo_medio, produto.getDouble(Mdl_Col_aprodutos.n_apr_custo_medio));
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_preco_padrao, produto.getDouble(Mdl_Col_aprodutos.preco_padrao));
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_custo_venda, produto.getDouble(Mdl_Col_aprodutos.cpcuproduto));
                // The product type maps to the stored code: product 0, service 1, freight service
                // 2. Any other type leaves the column unset.
                switch (TipoProduto.buscar(item_aux.tipoProduto.getCodigo())) {
                    case PRODUTO:
                        ahistorico.put(Mdl_Col_ahistorico.ctipphistorico, 0);
                        break;
                    case SERVICO:
                        ahistorico.put(Mdl_Col_ahistorico.ctipphistorico, 1);
                        break;
                    case SERVICO_FRETE:
                        ahistorico.put(Mdl_Col_ahistorico.ctipphistorico, 2);
                        break;
                    default:
                        break;
                }
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_acrescimo_item, item_aux.Acrescimo.adicionar(item_aux.Juros_Venda).toDouble());
                ahistorico.put(Mdl_Col_ahistorico.cvfihistorico, item_aux.Acrescimo.adicionar(item_aux.Juros_Venda));
                // Surcharge as a percentage of the subtotal with the item discount and surcharge
                // taken out, rounded to 2 places. Example: surcharge 5, subtotal 105, discount 0
                // gives 5 / (105 - 5) * 100 = 5.00.
                ahistorico.put(Mdl_Col_ahistorico.cpfihistorico, item_aux.Acrescimo.dividir(item_aux.Subtotal_Item.subtrair(item_aux.Desconto.adicionar(item_aux.Acrescimo))).multiplicar(100.0).toDouble(2));
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_desc_item, item_aux.Desconto.toDouble());
                ahistorico.put(Mdl_Col_ahistorico.cvdeshistorico, item_aux.Desconto.adicionar(item_aux.Desconto_venda).toDouble());
                // Same base as the surcharge percentage above. Example: discount 10, subtotal 100,
                // surcharge 0 gives 10 / (100 - 10) * 100 = 11.11.
                ahistorico.put(Mdl_Col_ahistorico.cpdehistorico, item_aux.Desconto.dividir(item_aux.Subtotal_Item.subtrair(item_aux.Desconto.adicionar(item_aux.Acrescimo))).multiplicar(100.0).toDouble(2));
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_desconto_nota, item_aux.Desconto_venda);
                // Percentage of the sale-level discount over the gross before that discount: the
                // sale's net total plus its discount, minus the sale-level surcharge. Example:
                // discount 10, net total 90, surcharge 0 gives 10 / 100 * 100 = 10.00.
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_desc_nota, item_aux.Desconto_venda.dividir(item_aux.Desconto_venda.adicionar(Venda.Totais_Venda.Total_Liquido).subtrair(item_aux.Acrescimo_venda)).multiplicar(100.0).toDouble(2));
                // Unlike the line above, this percentage is taken over the plain gross (unit times
                // quantity). Example: discount 10, unit 25, quantity 4 gives 10 / 100 * 100 =
                // 10.00.
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_desconto_item, item_aux.Desconto.dividir(item_aux.Unitario.multiplicar(item_aux.Quantidade)).multiplicar(100.0).toDouble(2));
                ahistorico.put(Mdl_Col_ahistorico.cpfrhistorico, 0);
                ahistorico.put(Mdl_Col_ahistorico.cpachistorico, 0);
                ahistorico.put(Mdl_Col_ahistorico.cvachistorico, item_aux.Desp_Acessorias_Venda);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_seguro_item, item_aux.Seguro_Venda);
                ahistorico.put(Mdl_Col_ahistorico.cvfrehistorico, item_aux.Frete_Venda);
                ahistorico.put(Mdl_Col_ahistorico.cbaiesthistorico, baixaEstoqueOperacao);
                ahistorico.put(Mdl_Col_ahistorico.cdtcahistorico, GrupoDadosNF.Data_Emissao);
                // The emission time is stored as text in 24-hour HH:mm:ss form.
                ahistorico.put(Mdl_Col_ahistorico.chocahistorico, GrupoDadosNF.Hora_Emissao.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
                ahistorico.put(Mdl_Col_ahistorico.copcadhistorico, Globais.getInteger(Glo.OPERADOR));
                ahistorico.put(Mdl_Col_ahistorico.cuscadhistorico, Globais.getString(Glo.USUARIO));
                ahistorico.put(Mdl_Col_ahistorico.cemphistorico, Globais.getInteger(Glo.COD_EMPR));
                ahistorico.put(Mdl_Col_ahistorico.cvarealhistorico, item_aux.Unitario);

                // Operating mode 0 takes the seller from the invoice header. Mode 1 takes the
                // seller from each item. Any other mode leaves the column unset.
                if (Globais.getInteger(Glo.i_tli_tip_funcionamento) == 0) {
                    ahistorico.put(Mdl_Col_ahistorico.i_ahi_codigo_ven, GrupoDadosNF.Codigo_Vendedor);
                } else if (Globais.getInteger(Glo.i_tli_tip_funcionamento) == 1) {
                    ahistorico.put(Mdl_Col_ahistorico.i_ahi_codigo_ven, item_aux.ID_Vendedor);
                }

                ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_pis, item_aux.PIS.Valor_BC_PIS);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_aliquota_pis, item_aux.PIS.Aliquota_PIS);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_pis, item_aux.PIS.Valor_PIS);
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_cst_pis, item_aux.PIS.CST_PIS);

                ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_cofins, item_aux.COFINS.Valor_BC_COFINS);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_aliquota_cofins, item_aux.COFINS.Aliquota_COFINS);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_cofins, item_aux.COFINS.Valor_COFINS);
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_cst_cofins, item_aux.COFINS.CST_COFINS);

                Dao_Select selectTributacao = new Dao_Select(Mdl_Tables.ttributacao);
                selectTributacao.addWhere(null, Mdl_Col_ttributacao.ccodtributacao, Tipo_Operacao.IGUAL, produto.getInteger(Mdl_Col_aprodutos.ctriproduto));

                List<Model> listaSelectTributacao;

                try {

                    listaSelectTributacao = selectTributacao.select(Mdl_Col_ttributacao.csittributacao);

                    // Finding no tax row rolls back the connection, shows a message and returns.
                    // Items already inserted in this call were inserted before the rollback, and
                    // the remaining items are skipped.
                    if (listaSelectTributacao.size() <= 0) {
                        Conexao.rollback();
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao buscar tributação do produto na tabela ttributacao.\nNenhuma tributação encontrada;");
                        // Returning here leaves the running totals holding whatever the earlier
                        // items added.
                        return;
                    }

                } catch (NoQueryException ex) {
                    Conexao.rollback();
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                    return;
                }

                Model tributacao = listaSelectTributacao.get(0);

                ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_ipi, item_aux.IPI.Valor_BC_IPI);
                ahistorico.put(Mdl_Col_ahistorico.cviphistorico, item_aux.IPI.Valor_IPI);
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_cst_ipi, item_aux.IPI.CST_IPI);

                // Preset so the column always holds a value before the CST-based choice below.
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_cod_enquadramento_ipi, "");

                // An empty framing code on the tax row falls back to a code picked by the IPI CST
                // pair (52/02, 54/04, 55/05); any other CST gets "999". A non-empty code on the
                // tax row is copied as is.
                if (tributacao.get(Mdl_Col_ttributacao.s_atr_cod_enquadramento_ipi).equals("")) {
                    if (item_aux.IPI.CST_IPI.equals("52") || item_aux.IPI.CST_IPI.equals("02")) {
                        ahistorico.put(Mdl_Col_ahistorico.s_ahi_cod_enquadramento_ipi, "301");
                    } else if (item_aux.IPI.CST_IPI.equals("54") || item_aux.IPI.CST_IPI.equals("04")) {
                        ahistorico.put(Mdl_Col_ahistorico.s_ahi_cod_enquadramento_ipi, "001");
                    } else if (item_aux.IPI.CST_IPI.equals("55") || item_aux.IPI.CST_IPI.equals("05")) {
                        ahistorico.put(Mdl_Col_ahistorico.s_ahi_cod_enquadramento_ipi, "101");
                    } else {
                        ahistorico.put(Mdl_Col_ahistorico.s_ahi_cod_enquadramento_ipi, "999");
                    }
                } else {
                    ahistorico.put(Mdl_Col_ahistorico.s_ahi_cod_enquadramento_ipi, tributacao.get(Mdl_Col_ttributacao.s_atr_cod_enquadramento_ipi));
                }

                // Simples companies read every ICMS figure from the item's Simples block and
                // record a CSOSN. Other companies read the normal ICMS block and record
                // "origin.CST" instead.
                if (Venda.getEmpresa().getTipo().getTipoTributacao() == TipoEmpresaTributacao.SIMPLES) {

                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_mva_xml, item_aux.ICMS_SIMPLES.Percentual_MVA);

                    // Same-state sales use the internal rates, and interstate sales use the "Fora"
                    // rates.
                    if (Venda.getCliente().getUf().equals(Venda.getEmpresa().getUf())) {

                        ahistorico.put(Mdl_Col_ahistorico.cicmhistorico, item_aux.ICMS_SIMPLES.Aliquota_ICMS);
                        ahistorico.put(Mdl_Col_ahistorico.n_ahi_per_icms_subs, item_aux.ICMS_SIMPLES.Aliquota_ICMS_ST);

                    } else {

                        ahistorico.put(Mdl_Col_ahistorico.cicmhistorico, item_aux.ICMS_SIMPLES.Aliquota_ICMS_Fora);
                        ahistorico.put(Mdl_Col_ahistorico.n_ahi_per_icms_subs, item_aux.ICMS_SIMPLES.Aliquota_ICMS_ST_Fora);

                    }

                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_icms, item_aux.ICMS_SIMPLES.Valor_BC_ICMS);
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_substituicao, item_aux.ICMS_SIMPLES.Valor_BC_ICMS_ST);
                    ahistorico.put(Mdl_Col_ahistorico.cvichistorico, item_aux.ICMS_SIMPLES.Valor_ICMS);
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_icms_substituicao, item_aux.ICMS_SIMPLES.Valor_ICMS_ST);
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_reducao, item_aux.ICMS_SIMPLES.Percentual_red_BC_ICMS);

                    ahistorico.put(Mdl_Col_ahistorico.i_ahi_csosn, item_aux.ICMS_SIMPLES.CSOSN);

                    // The origin total uses the gross item total already stored on the row, so it
                    // must run after cvtothistorico is set.
                    switch (item_aux.ICMS_SIMPLES.Origem) {
                        case 0:
                            totalNacional = totalNacional.adicionar(ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico));
                            // Only the national total has its decimal places set to 4 on each add.
                            totalNacional.setCasasDecimais(4);
                            break;
                        case 1:
                            totalImportadoDireto = totalImportadoDireto.adicionar(ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico));
                            break;
                        case 2:
                            totalImportado = totalImportado.adicionar(ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico));
                            break;
                        default:
                            break;
                    }

                    // Characters 1 and 2 of the tax situation string are compared, so the stored
                    // value must be at least 3 characters long, or substring throws. Character 0
                    // is left out of the comparison.
                    if (tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("40")) {

                        System.out.println("BASE_ISENTA_NO_IF: " + ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico));
                        baseIsenta = baseIsenta.adicionar(ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico));
                    }
                    // When the ICMS base is zero for the listed situations, the highlighted base
                    // is rebuilt from the IPI base plus the gross item total. Otherwise, with no
                    // deferred ICMS for the client, it is rebuilt from the gross total when the
                    // rate is zero, or from the stored ICMS base when it is not.
                    if (ahistorico.getDouble(Mdl_Col_ahistorico.n_ahi_base_icms) == 0 && (tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("00")
                            || tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("10")
                            || tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("20"))) {

                        baseIcmsDestaque = baseIcmsDestaque.adicionar(
                                item_aux.IPI.Valor_BC_IPI.adicionar(ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico)));

                    } else if (Venda.getCliente().Icms_diferido == 0
                            && (tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("00")
                            || tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("10")
                            || tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("41")
                            || tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("70")
                            || tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("90"))) {
                        // The rate read here is the one stored above, chosen by whether the client
                        // and the company share a state.
                        if (ahistorico.getDouble(Mdl_Col_ahistorico.cicmhistorico) == 0) {
                            baseIcmsDestaque = baseIcmsDestaque.adicionar(ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico));

                        } else {
                            baseIcmsDestaque = baseIcmsDestaque.adicionar(ahistorico.getDouble(Mdl_Col_ahistorico.n_ahi_base_icms));
                        }
                    }

                    // The ST base adds the net unit value times the outgoing quantity column. That
                    // column is filled only on the movement-code-2 branch at the top of the loop.
                    if (item_aux.ICMS_SIMPLES.CSOSN.equals("500") || tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("20") || tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3).equals("60")) {
                        System.out.println("ENTROU_ST_500");
                        baseStDestaque = baseStDestaque.adicionar(ahistorico.getDouble(Mdl_Col_ahistorico.cvlqhistorico) * ahistorico.getDouble(Mdl_Col_ahistorico.csaihisotorico));
                        baseStDestaque.setCasasDecimais(4);
                    }
                } else {

                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_mva_xml, item_aux.ICMS.Percentual_MVA);

                    if (Venda.getCliente().getUf().equals(Venda.getEmpresa().getUf())) {
                        ahistorico.put(Mdl_Col_ahistorico.cicmhistorico, item_aux.ICMS.Aliquota_ICMS);
                        ahistorico.put(Mdl_Col_ahistorico.n_ahi_per_icms_subs, item_aux.ICMS.Aliquota_ICMS_ST);
                    } else {
                        ahistorico.put(Mdl_Col_ahistorico.cicmhistorico, item_aux.ICMS.Aliquota_ICMS_Fora);
                        ahistorico.put(Mdl_Col_ahistorico.n_ahi_per_icms_subs, item_aux.ICMS.Aliquota_ICMS_ST_Fora);
                    }

                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_icms, item_aux.ICMS.Valor_BC_ICMS);
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_substituicao, item_aux.ICMS.Valor_BC_ICMS_ST);
                    ahistorico.put(Mdl_Col_ahistorico.cvichistorico, item_aux.ICMS.Valor_ICMS);
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_icms_substituicao, item_aux.ICMS.Valor_ICMS_ST);
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_reducao, item_aux.ICMS.Percentual_red_BC_ICMS);
                    ahistorico.put(Mdl_Col_ahistorico.s_ahi_sit_tributaria, item_aux.ICMS.Origem + "." + item_aux.ICMS.CST_ICMS);

                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_diferimento, item_aux.ICMS.Percentual_ICMS_deferimento);
                    ahistorico.put(Mdl_Col_ahistorico.i_ahi_valor_imposto_diferido, item_aux.ICMS.Valor_ICMS_Deferido);

                    // The leading digit of "origin.CST" written just above picks the bucket: 0 is
                    // national, 1 is direct import, 2 is import. Any other origin adds to no
                    // total. The origin must be a number, or parseInt throws.
                    switch (Integer.parseInt(ahistorico.get(Mdl_Col_ahistorico.s_ahi_sit_tributaria).substring(0, 1))) {

                        case 0:

                            totalNacional = totalNacional.adicionar(ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico));
                            totalNacional.setCasasDecimais(4);
                            break;

                        case 1:

                            totalImportadoDireto = totalImportadoDireto.adicionar(ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico));
                            break;

                        case 2:

                            totalImportado = totalImportado.adicionar(ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico));
                            break;
                        default:
                            break;
                    }

                    System.out.println("PRODUTO_DA_BASE: " + item_aux.Codigo);
                    System.out.println("BASE_ISENTA1: " + baseIsenta);
                    System.out.println("BASE_ISENTA2: " + item_aux.ICMS.Valor_BC_Isenta);
                    // Under normal taxation, the exempt base comes from the item's own computed
                    // exempt value. The Simples branch instead adds the gross total for situation
                    // "40".
                    baseIsenta = baseIsenta.adicionar(item_aux.ICMS.Valor_BC_Isenta);

                    System.out.println("BASE_ISENTA_DEPOIS: " + baseIsenta);

                    if (ahistorico.getDouble(Mdl_Col_ahistorico.n_ahi_base_icms) == 0
                            && (item_aux.ICMS.CST_ICMS.equals("00")
                            || item_aux.ICMS.CST_ICMS.equals("10")
                            || item_aux.ICMS.CST_ICMS.equals("20"))) {

                        baseIcmsDestaque = baseIcmsDestaque.adicionar(
                                item_aux.IPI.Valor_BC_IPI.adicionar(ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico)));

                    } else if (Venda.getCliente().Icms_diferido == 0
                            && (item_aux.ICMS.CST_ICMS.equals("00")
                            || item_aux.ICMS.CST_ICMS.equals("10")
                            || item_aux.ICMS.CST_ICMS.equals("41")
                            || item_aux.ICMS.CST_ICMS.equals("70")
                            || item_aux.ICMS.CST_ICMS.equals("90"))) {
                        if (ahistorico.getDouble(Mdl_Col_ahistorico.cicmhistorico) == 0) {
                            baseIcmsDestaque = baseIcmsDestaque.adicionar(ahistorico.getDouble(Mdl_Col_ahistorico.cvtothistorico));

                        } else {
                            baseIcmsDestaque = baseIcmsDestaque.adicionar(ahistorico.getDouble(Mdl_Col_ahistorico.n_ahi_base_icms));
                        }
                    }

                    if (item_aux.ICMS.CST_ICMS.equals("20")
                            || item_aux.ICMS.CST_ICMS.equals("60")) {
                        System.out.println("ENTROU_ST_20.1: " + baseStDestaque);
                        System.out.println("ENTROU_ST_20.2: " + ahistorico.getDouble(Mdl_Col_ahistorico.cvlqhistorico));
                        System.out.println("ENTROU_ST_20.3: " + ahistorico.getDouble(Mdl_Col_ahistorico.csaihisotorico));
                        baseStDestaque = baseStDestaque.adicionar(ahistorico.getDouble(Mdl_Col_ahistorico.cvlqhistorico) * ahistorico.getDouble(Mdl_Col_ahistorico.csaihisotorico));
                        baseStDestaque.setCasasDecimais(4);
                    }
                }

                ahistorico.put(Mdl_Col_ahistorico.s_ahi_operacao, produto.get(Mdl_Col_aprodutos.s_apr_operacao));

                // For imports, the highlighted ICMS base is overwritten with the sale-level total
                // on every item. This replaces anything the per-item branches added, so the order
                // of these two steps matters.
                if (Venda.getOperacao().getTipo() == TipoOperacao.IMPORTACAO) {

                    if (Venda.getEmpresa().getTipo().getTipoTributacao() == TipoEmpresaTributacao.NAO_ENQUADRADO) {
                        baseIcmsDestaque = new NumeroPaleativo(Venda.Totais_Venda.ICMS.Valor_BC_ICMS);
                    } else if (Venda.getEmpresa().getTipo().getTipoTributacao() == TipoEmpresaTributacao.SIMPLES) {
                        baseIcmsDestaque = new NumeroPaleativo(Venda.Totais_Venda.ICMS_SIMPLES.Valor_BC_ICMS);
                    }
                }

                // When approximate tax calculation is off for the operation, the row stores 0
                // instead of the item's estimate.
                if (calculaImpAproxOperacao) {
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_tot_impostos, item_aux.Total_Aprox_Impostos);
                } else {
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_tot_impostos, 0);
                }

                ahistorico.put(Mdl_Col_ahistorico.s_ahi_chave_fci, item_aux.Chave_FCI);
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_pedido_compra_nfe, item_aux.x_Ped);
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_cest, item_aux.CEST);
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_item_ped_compra_nfe, item_aux.N_Item_Ped);

                // The partnership code comes from the screen field, the same for every item.
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_codigo_parceria, (Integer) tf_parceria.getValor());

                // The import fields are reset for every row so that non-import sales store zeros
                // and empty strings. The import branch below overwrites them.
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_ii, 0.0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_ii, 0.0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_aliquota_ii, 0.0);
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_numero_adicao, 0);
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_num_seq_item_adicao, 0);
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_cod_fabri_estrangeiro, "");
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_desc_item_di, "");

                if (Venda.getOperacao().getTipo() == TipoOperacao.IMPORTACAO) {
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_ii, item_aux.II.valor_ii);
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_ii, item_aux.II.valor_bc_ii);
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_aliquota_ii, "");

                    // Item II values are summed into the import tax totals only for import
                    // operations. The row itself defaults to zero just above.
                    valorIITotal = new NumeroPaleativo(valorIITotal.adicionar(ahistorico.getDouble(Mdl_Col_ahistorico.n_ahi_valor_ii)));
                    valorBaseIITotal = new NumeroPaleativo(valorBaseIITotal.adicionar(ahistorico.getDouble(Mdl_Col_ahistorico.n_ahi_base_ii)));

                    // The export-addition lookup runs only when the product carries a nonzero
                    // addition code, and only the first matching row is used. An empty result
                    // makes get(0) throw. A query failure is rethrown as VendaException rather
                    // than shown in a dialog like the other lookups.
                    if (produto.getInteger(Mdl_Col_aprodutos.i_apr_codigo_naf) != 0) {

                        List<Model> listaSelectAdicoesExportacao;
                        try {

                            Dao_Select selectAdicoesExportacao = new Dao_Select(Mdl_Tables.nfe_adicoes_exportacao);
                            selectAdicoesExportacao.addWhere(null, Mdl_Col_nfe_adicoes_exportacao.i_naf_codigo, Tipo_Operacao.IGUAL, produto.getInteger(Mdl_Col_aprodutos.i_apr_codigo_naf));

                            listaSelectAdicoesExportacao = selectAdicoesExportacao.select();

                        } catch (Exception ex) {
                            throw new VendaException(ex.getMessage());

                        }

                        ahistorico.put(Mdl_Col_ahistorico.i_ahi_numero_adicao, listaSelectAdicoesExportacao.get(0).getInteger(Mdl_Col_nfe_adicoes_exportacao.s_naf_numero_adicao));
                        ahistorico.put(Mdl_Col_ahistorico.i_ahi_num_seq_item_adicao, listaSelectAdicoesExportacao.get(0).getInteger(Mdl_Col_nfe_adicoes_exportacao.s_naf_seq_adicao));
                        ahistorico.put(Mdl_Col_ahistorico.s_ahi_cod_fabri_estrangeiro, listaSelectAdicoesExportacao.get(0).getInteger(Mdl_Col_nfe_adicoes_exportacao.s_naf_codigo_fabricante));
                        ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_desc_item_di, listaSelectAdicoesExportacao.get(0).getDouble(Mdl_Col_nfe_adicoes_exportacao.n_naf_desconto));
                    }

                }

                // Fun Rural is computed only when the global branch setting equals 10. Value =
                // subtotal * percentage / 100. Example: subtotal 200 at 1.5 gives 3.0. It is added
                // to the running total as well as stored on the row.
                if (Globais.getInteger(Glo.ramos) == 10) {

                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_fun_rural, Venda.getOperacao().getPercFunRural());
                    ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_fun_rural, item_aux.Subtotal_Item.multiplicar(Venda.getOperacao().getPercFunRural()).dividir(100.0));
                    valorFunRuralTotal = valorFunRuralTotal.adicionar(item_aux.Subtotal_Item.multiplicar(Venda.getOperacao().getPercFunRural()).dividir(100.0));
                }
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_sit_tributaria_xml, "");
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_base_icms_xml, 0.0);

                ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_ipi_devol, 0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_ipi_devol, 0);

                ahistorico.put(Mdl_Col_ahistorico.cforhistorico, "");
                ahistorico.put(Mdl_Col_ahistorico.cluchistorico, "");
                ahistorico.put(Mdl_Col_ahistorico.cpcohistorico, "");
                ahistorico.put(Mdl_Col_ahistorico.cvohistorico, "");
                ahistorico.put(Mdl_Col_ahistorico.cdtatuhistorico, "");
                ahistorico.put(Mdl_Col_ahistorico.choatuhistorico, "");
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_codigo_cat, "");
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_codigo_sct, "");

                ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_custo_venda, "");
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_icms_formacao_preco, "");
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_icms_formacao_preco, "");
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_lucro_zero, "");
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_lucro, "");
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_receita_ide, "");
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_per_conv_subst, "");
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_codigo_fprc, "");
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_codigo_feve, "");
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_ide_pedido, "");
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

                ahistorico.put(Mdl_Col_ahistorico.cipehistorico, 0);
                ahistorico.put(Mdl_Col_ahistorico.cmothistorico, "");
                ahistorico.put(Mdl_Col_ahistorico.copatuhistorico, 0);
                ahistorico.put(Mdl_Col_ahistorico.cusatuhistorico, "");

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
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_totalizador_parcial, "");
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_cst_pis_xml, "");
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_cst_cofins_xml, "");
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_codigo_lei116, "");

                ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_seguro, 0);

                ahistorico.put(Mdl_Col_ahistorico.s_ahi_codigo_ser_mun, "");

                ahistorico.put(Mdl_Col_ahistorico.i_ahi_ide_historico_pedido, "");
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_qtd_entregue_pedido, "");
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_ide_ahi, "");
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_saldo_produto, "");
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_ide_romaneio, "");

                ahistorico.put(Mdl_Col_ahistorico.i_ahi_codigo_aor, "");
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_codigo_aor_indice, "");
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_codigo_ahi_indice, "");

                ahistorico.put(Mdl_Col_ahistorico.n_ahi_aliquota_st, "");

                ahistorico.put(Mdl_Col_ahistorico.n_ahi_qtd_base_pis, "");
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_aliq_pis_reais, "");
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_qtde_base_cofins, "");
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_aliq_cofins_reais, "");
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_valor_red_icms, "");
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_csosn_xml, "");
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_vl_desoneracao, 0.0);
                ahistorico.put(Mdl_Col_ahistorico.n_ahi_perc_desoneracao, 0.0);
                ahistorico.put(Mdl_Col_ahistorico.i_ahi_mod_desoneracao, 0);

                // Inserting with cidehistorico as the primary key. On failure the connection is
                // rolled back, the error is shown, and the remaining items are not processed.
                Dao_Insert daoInsert = new Dao_Insert(Mdl_Tables.ahistorico);
                daoInsert.setPrimaryKey(Mdl_Col_ahistorico.cidehistorico);
                try {
                    daoInsert.insert(ahistorico);
                } catch (NoQueryException ex) {
                    Conexao.rollback();
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                    return;
                }
            }
        }
    }

}
