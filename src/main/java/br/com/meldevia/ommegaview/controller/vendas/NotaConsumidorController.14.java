package br.com.meldevia.ommegaview.controller.vendas;
import br.com.meldevia.classevenda.funcoes.venda.Classe_Auditoria;
import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Cliente;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Empresa;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Item;
import br.com.meldevia.mkcode.models.Mdl_Col_ahisordem;
import br.com.meldevia.mkcode.models.Mdl_Col_aliquotasestado;
import br.com.meldevia.mkcode.models.Mdl_Col_aordens;
import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_cstestado;
import br.com.meldevia.mkcode.models.Mdl_Col_iss;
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
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.trollcomponent.TextFieldValor;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import javafx.fxml.FXML;
import javafx.scene.control.TableView;

public class NotaConsumidorController extends Controller {

    // elementos de tela
    @FXML
    private TextFieldValor<String> tf_buscaProduto;
    @FXML
    private TableView<ObjetoTabela> tv_produtos;

    // atributos
    private ArrayList<Mdl_Col_aprodutos> camposEstoque = null;
    private boolean validaDados = true;

    private String tipoMovimentoOperacao;
    private int baixaEstoqueOperacao;
    private int baixaEstoqueSerie;
    private boolean cargaTotalOS;

    private Grupo_Cliente Grupo_Cliente;
    private Grupo_Empresa Grupo_Empresa;
    private Grupo_Item Grupo_Item;
    private Classe_Venda Nota = new Classe_Venda();
    private Classe_Auditoria Auditor = new Classe_Auditoria();

    /**
     * Loads the items of service order cod_os into the note and the product table, and returns
     * false at the first item that fails. Items sold before that failure stay in Nota and in the
     * table. Only a single load (cargaMultipla false) can mark the order as partly loaded when
     * fewer rows come back than the order holds.
     */
    private boolean carregaItensOS(int cod_os, boolean cargaMultipla) {
        ControleValor controleValor = new ControleValor();
        controleValor.addValue(Mdl_Tables.ahisordem, Mdl_Col_ahisordem.ide_aordem,
                Mdl_Col_ahisordem.cod_pro_histordem,
                Mdl_Col_ahisordem.i_ahi2_codigo_tve,
                Mdl_Col_ahisordem.qtd_pro_hisordem,
                Mdl_Col_ahisordem.val_uni_hisordem,
                Mdl_Col_ahisordem.n_ahi2_desc_item,
                Mdl_Col_ahisordem.desc_hisordem,
                Mdl_Col_ahisordem.ide_hisordem);
        controleValor.addValue(Mdl_Tables.aprodutos, Mdl_Col_aprodutos.cuniproduto,
                Mdl_Col_aprodutos.ctipproduto, Mdl_Col_aprodutos.s_apr_iat,
                Mdl_Col_aprodutos.s_apr_ippt, Mdl_Col_aprodutos.cbarproduto,
                Mdl_Col_aprodutos.cfotproduto, Mdl_Col_aprodutos.ctriproduto,
                Mdl_Col_aprodutos.i_apr_codigo_cnm, Mdl_Col_aprodutos.ccodproduto,
                Mdl_Col_aprodutos.cdesproduto, Mdl_Col_aprodutos.s_apr_codigo_lei116);
        controleValor.addValue(Mdl_Tables.aordens, Mdl_Col_aordens.cideord,
                Mdl_Col_aordens.cvalorord);
        controleValor.addValue(Mdl_Tables.ttributacao, Mdl_Col_ttributacao.csittributacao,
                Mdl_Col_ttributacao.cicmtributacao, Mdl_Col_ttributacao.crictributacao,
                Mdl_Col_ttributacao.n_atr_red_base_icms_fora, Mdl_Col_ttributacao.n_atr_aliq_subs_venda,
                Mdl_Col_ttributacao.s_atr_cst_consumo, Mdl_Col_ttributacao.i_atr_csosn,
                Mdl_Col_ttributacao.i_atr_csosn_consumo, Mdl_Col_ttributacao.i_atr_cst_pis,
                Mdl_Col_ttributacao.n_atr_perc_pis, Mdl_Col_ttributacao.i_atr_cst_cofins,
                Mdl_Col_ttributacao.n_atr_perc_cofins, Mdl_Col_ttributacao.i_atr_cst_ipi,
                Mdl_Col_ttributacao.cipitributacao, Mdl_Col_ttributacao.n_atr_perc_diferimento,
                Mdl_Col_ttributacao.ccodtributacao);
        controleValor.addValue(Mdl_Tables.cstestado, Mdl_Col_cstestado.s_cst_cst_consumo,
                Mdl_Col_cstestado.s_cst_cst, Mdl_Col_cstestado.i_cst_csosn_revenda,
                Mdl_Col_cstestado.i_cst_csosn_consumo, Mdl_Col_cstestado.s_cst_uf);
        controleValor.addValue(Mdl_Tables.aliquotasestado, Mdl_Col_aliquotasestado.n_ale_percentual_icms,
                Mdl_Col_aliquotasestado.n_ale_percentual_st, Mdl_Col_aliquotasestado.i_ale_calculo_st);

        // The order of these addValue calls fixes the indices 0 to 5 that the joins, the select
        // array and registro.get(n) below all rely on, so a table must be moved in all of these
        // places at once.
        Dao_Select dao_Select = new Dao_Select(controleValor.get(0).getNome());
        dao_Select.addJoin(Tipo_Join.LEFT, controleValor.get(1).getNome(), new Tipo_Condicao[]{null}, new Object[]{Mdl_Col_ahisordem.cod_pro_histordem}, new Tipo_Operacao[]{Tipo_Operacao.IGUAL}, new Object[]{Mdl_Col_aprodutos.ccodproduto});
        dao_Select.addJoin(Tipo_Join.LEFT, controleValor.get(2).getNome(), new Tipo_Condicao[]{null}, new Object[]{Mdl_Col_ahisordem.ide_aordem}, new Tipo_Operacao[]{Tipo_Operacao.IGUAL}, new Object[]{Mdl_Col_aordens.cideord});
        dao_Select.addJoin(Tipo_Join.LEFT, controleValor.get(3).getNome(), new Tipo_Condicao[]{null}, new Object[]{Mdl_Col_ttributacao.ccodtributacao}, new Tipo_Operacao[]{Tipo_Operacao.IGUAL}, new Object[]{Mdl_Col_aprodutos.ctriproduto});
        // The state CST row is matched by product and client UF. When its CSOSN or CST reads as 0,
        // the code below falls back to the resale code.
        dao_Select.addJoin(Tipo_Join.LEFT, controleValor.get(4).getNome(), new Tipo_Condicao[]{null, Tipo_Condicao.AND}, new Object[]{Mdl_Col_cstestado.i_cst_codigo_apr, Mdl_Col_cstestado.s_cst_uf},
                new Tipo_Operacao[]{Tipo_Operacao.IGUAL, Tipo_Operacao.IGUAL}, new Object[]{Mdl_Col_aprodutos.ccodproduto, Grupo_Cliente.UF});
        // This join matches on destination UF alone, not on the product. Each item keeps one row
        // only while aliquotasestado has at most one row for that UF.
        dao_Select.addJoin(Tipo_Join.LEFT, controleValor.get(5).getNome(), new Tipo_Condicao[]{null}, new Object[]{Mdl_Col_aliquotasestado.s_ale_uf_destino}, new Tipo_Operacao[]{Tipo_Operacao.IGUAL}, new Object[]{Grupo_Cliente.UF});
        dao_Select.addWhere(null, Mdl_Col_ahisordem.ide_aordem, Tipo_Operacao.IGUAL, cod_os);
        dao_Select.addOrderBy(Mdl_Col_ahisordem.ide_hisordem, Tipo_Ordem.ORDEM_ASC);
        try {
            List<List<Model>> itensOS = dao_Select.select(new Value[]{controleValor.get(0), controleValor.get(1), controleValor.get(2), controleValor.get(3), controleValor.get(4), controleValor.get(5)});
            if (itensOS.size() > 0) {
                Dao_Select selectCount = new Dao_Select(Mdl_Tables.ahisordem, Tipo_Funcao.COUNT);
                selectCount.addWhere(null, Mdl_Col_ahisordem.ide_aordem, Tipo_Operacao.IGUAL, cod_os);
                // The count comes back as an Object and is converted through its text form.
                int qtdeItensOSBd = Integer.parseInt(String.valueOf((Object) selectCount.selectFuncao(Mdl_Col_ahisordem.ide_aordem)));
                int cont = 0;
                for (List<Model> registro : itensOS) {
                    cont++;
                    Model itemOS = registro.get(0);
                    Model aprodutos = registro.get(1);
                    Model ordensDeServico = registro.get(2);
                    Model ttributacao = registro.get(3);
                    Model cstestado = registro.get(4);
                    Model aliquotasestado = registro.get(5);
                    String codProdutoOS = itemOS.get(Mdl_Col_ahisordem.cod_pro_histordem);
                    boolean erroItem = false;
                    // BLQ_ESTNEG -> 0- Não Controla / 1- Alerta / 2- Bloqueia
                    if (Globais.getInteger(Glo.BLQ_ESTNEG) != 0
                            && !this.tipoMovimentoOperacao.equals("E")
                            && this.baixaEstoqueSerie == 0
                            && this.baixaEstoqueOperacao == 0) {
                        Dao_Select selectProduto = new Dao_Select(Mdl_Tables.aprodutos);
                        selectProduto.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, codProdutoOS);
                        Model produtoOS = selectProduto.select(Mdl_Col_aprodutos.cbarproduto,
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
                                Mdl_Col_aprodutos.n_apr_qtde_50_estoque).get(0);

                        double somaItem = 0;
                        // Adds up the quantity of rows already in the table that are not cancelled
                        // and match the item by internal code or by barcode. This way the forecast
                        // covers what this note has already taken.
                        for (int i = 0; i < tv_produtos.getItems().size(); i++) {
                            if (!tv_produtos.getItems().get(i).getProduto().isCancelado()) {
                                if (tv_produtos.getItems().get(i).getProduto().getCodigo()
                                        .equals(codProdutoOS) || tv_produtos.getItems().get(i)
                                        .getProduto().getCodigo().equals(produtoOS.get(Mdl_Col_aprodutos.cbarproduto))) {
                                    somaItem += tv_produtos.getItems().get(i).getProduto().getQuantidade();
                                }
                            }
                        }
                        // The stock column is chosen by company code, so company 1 reads the first
                        // column. COD_EMPR must lie between 1 and the size of camposEstoque.
                        Mdl_Col_aprodutos campoEstoque = camposEstoque.get(Globais.getInteger(Glo.COD_EMPR) - 1);
                        // Example: stock 10, 4 already in the table and 7 on this item gives 10 -
                        // (4 + 7) = -1, which counts as negative.
                        double previsaoEstoque = produtoOS.getDouble(campoEstoque)
                                - (somaItem + itemOS.getDouble(Mdl_Col_ahisordem.qtd_pro_hisordem));

                        if (previsaoEstoque < 0) {
                            // Warn-only mode, or the release parameter set: the message is shown
                            // and the item is still loaded.
                            if (Globais.getInteger(Glo.BLQ_ESTNEG) == 1 || Globais.getInteger(Glo.i_par_lib_vda_est_negativo) == 1) {
                                MensagemConfirmacaoController.criar(getStage()).showAndWait("Estoque do item vai ficar negativo.\nProduto: " + codProdutoOS + " - " + itemOS.get(Mdl_Col_ahisordem.desc_hisordem));

                            }
                            // Block mode without release: only the sale of this item is skipped,
                            // and its quantity stays pending. The tax, audit and value checks
                            // below still run for it and can still abort the load.
                            if (Globais.getInteger(Glo.BLQ_ESTNEG) == 2 && Globais.getInteger(Glo.i_par_lib_vda_est_negativo) == 0) {
                                MensagemConfirmacaoController.criar(getStage()).showAndWait("Estoque do item vai ficar negativo.\nProduto: " + codProdutoOS + " - " + itemOS.get(Mdl_Col_ahisordem.desc_hisordem) + "\n\nO item não será carregado e ficará com quantidade pendente na Pré-Venda.");
                                erroItem = true;
                            }
                        }
                    }
                    Grupo_Item = new Grupo_Item();
                    // Tipo 1 fills the CSOSN group (ICMS_SIMPLES); any other value fills the CST
                    // group (ICMS).
                    if (Grupo_Empresa.Tipo == 1) {
                        Grupo_Item.ICMS_SIMPLES.Percentual_MVA = 0.00;
                        // The first character of csittributacao is the origin, so the value needs
                        // at least one character.
                        Grupo_Item.ICMS_SIMPLES.Origem = Integer.parseInt(ttributacao.get(Mdl_Col_ttributacao.csittributacao).substring(0, 1));
                        // Pads to three digits, for example 5 becomes "005".
                        Grupo_Item.ICMS_SIMPLES.CSOSN_Revenda = String.format("%03d", ttributacao.getInteger(Mdl_Col_ttributacao.i_atr_csosn));
                        Grupo_Item.ICMS_SIMPLES.CSOSN_Consumo = String.format("%03d", ttributacao.getInteger(Mdl_Col_ttributacao.i_atr_csosn_consumo));
                        Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS = ttributacao.getDouble(Mdl_Col_ttributacao.cicmtributacao);
                        Grupo_Item.ICMS_SIMPLES.Percentual_red_BC_ICMS = ttributacao.getDouble(Mdl_Col_ttributacao.crictributacao);
                        Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_ST = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_aliq_subs_venda);
                        Grupo_Item.ICMS_SIMPLES.Percentual_Red_BC_ICMS_ST = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_red_base_icms_fora);
                        Grupo_Item.ICMS_SIMPLES.Aliquota_Cred_Simples = Double.parseDouble(Globais.getString(Glo.n_tem_aliquota_simples));
                        // A non-zero state CSOSN overrides the resale CSOSN for out-of-state
                        // sales.
                        if (cstestado.getInteger(Mdl_Col_cstestado.i_cst_csosn_revenda) != 0) {
                            Grupo_Item.ICMS_SIMPLES.CSOSN_Fora_UF = String.format("%03d", cstestado.getInteger(Mdl_Col_cstestado.i_cst_csosn_revenda));
                        } else {
                            Grupo_Item.ICMS_SIMPLES.CSOSN_Fora_UF = Grupo_Item.ICMS_SIMPLES.CSOSN_Revenda;
                        }
                        // When the client is in another UF and the finality is 1, the in-state
                        // rates and the consumption CSOSN are copied into the out-of-state fields.
                        if (!Grupo_Empresa.UF.equals(Grupo_Cliente.UF) && Nota.Get_Finalidade_Operacao() == 1) {
                            Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_Fora = Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS;
                            Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_ST_Fora = Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_ST;
                            Grupo_Item.ICMS_SIMPLES.CSOSN_Fora_UF_Consumo = Grupo_Item.ICMS_SIMPLES.CSOSN_Consumo;
                        }
                    } else {
                        Grupo_Item.ICMS.Percentual_MVA = 0.00;
                        // Character 0 is the origin and characters 1 and 2 are the CST, so "060"
                        // gives origin 0 and CST "60". The string needs at least three characters
                        // or substring throws.
                        Grupo_Item.ICMS.Origem = Integer.parseInt(ttributacao.get(Mdl_Col_ttributacao.csittributacao).substring(0, 1));
                        Grupo_Item.ICMS.CST_ICMS = String.format("%02d", Integer.parseInt(ttributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3)));
                        Grupo_Item.ICMS.CST_ICMS_Revenda = String.format("%02d", Integer.parseInt(ttributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3)));
                        // The consumption CST is cut from positions 1 and 2 of its own code in the
                        // same way.
                        Grupo_Item.ICMS.CST_ICMS_Consumo = String.format("%02d", Integer.parseInt(ttributacao.get(Mdl_Col_ttributacao.s_atr_cst_consumo).substring(1, 3)));
                        Grupo_Item.ICMS.Aliquota_ICMS = ttributacao.getDouble(Mdl_Col_ttributacao.cicmtributacao);
                        Grupo_Item.ICMS.Percentual_red_BC_ICMS = ttributacao.getDouble(Mdl_Col_ttributacao.crictributacao);
                        Grupo_Item.ICMS.Aliquota_ICMS_ST = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_aliq_subs_venda);
                        Grupo_Item.ICMS.Percentual_Red_BC_ICMS_ST = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_red_base_icms_fora);
                        Grupo_Item.ICMS.Percentual_ICMS_deferimento = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_perc_diferimento);
                        // The state CST is tested as a number, but its digits are taken from
                        // positions 1 and 2 of the text.
                        if (cstestado.getInteger(Mdl_Col_cstestado.s_cst_cst) != 0) {
                            Grupo_Item.ICMS.CST_Fora_UF = String.format("%02d", Integer.parseInt(cstestado.get(Mdl_Col_cstestado.s_cst_cst).substring(1, 3)));
                        } else {
                            Grupo_Item.ICMS.CST_Fora_UF = Grupo_Item.ICMS.CST_ICMS_Revenda;
                        }
                        // Same out-of-state copy as in the CSOSN branch, using the consumption
                        // CST.
                        if (!Grupo_Empresa.UF.equals(Grupo_Cliente.UF) && Nota.Get_Finalidade_Operacao() == 1) {
                            Grupo_Item.ICMS.Aliquota_ICMS_Fora = Grupo_Item.ICMS.Aliquota_ICMS;
                            Grupo_Item.ICMS.Aliquota_ICMS_ST_Fora = Grupo_Item.ICMS.Aliquota_ICMS_ST;
                            Grupo_Item.ICMS.CST_Fora_UF_Consumo = Grupo_Item.ICMS.CST_ICMS_Consumo;
                        }
                    }

                    Grupo_Item.ID_Produto = aprodutos.getInteger(Mdl_Col_aprodutos.ccodproduto);
                    Grupo_Item.ID_Historico = itemOS.getInteger(Mdl_Col_ahisordem.ide_hisordem);
                    Grupo_Item.Quantidade = itemOS.getDouble(Mdl_Col_ahisordem.qtd_pro_hisordem);
                    this.cargaTotalOS = (itemOS.getDouble(Mdl_Col_ahisordem.qtd_pro_hisordem) == Grupo_Item.Quantidade);
                    Grupo_Item.Unidade = aprodutos.get(Mdl_Col_aprodutos.cuniproduto);
                    Grupo_Item.Unitario = itemOS.getDouble(Mdl_Col_ahisordem.val_uni_hisordem);
                    Grupo_Item.Desconto = (itemOS.getDouble(Mdl_Col_ahisordem.n_ahi2_desc_item) / itemOS.getDouble(Mdl_Col_ahisordem.qtd_pro_hisordem)) * Grupo_Item.Quantidade;
                    Grupo_Item.Descricao = itemOS.get(Mdl_Col_ahisordem.desc_hisordem);
                    Grupo_Item.Descricao = aprodutos.get(Mdl_Col_aprodutos.cdesproduto);
                    Grupo_Item.IAT = aprodutos.get(Mdl_Col_aprodutos.s_apr_iat);
                    Grupo_Item.IPPT = aprodutos.get(Mdl_Col_aprodutos.s_apr_ippt);
                    Grupo_Item.ID_Vendedor = itemOS.getInteger(Mdl_Col_ahisordem.i_ahi2_codigo_tve);
                    Grupo_Item.NCM = aprodutos.get(Mdl_Col_aprodutos.i_apr_codigo_cnm);
                    // PIS, COFINS and IPI CSTs are padded to two digits, for example 1 becomes
                    // "01".
                    Grupo_Item.PIS.CST_PIS = String.format("%02d", ttributacao.getInteger(Mdl_Col_ttributacao.i_atr_cst_pis));
                    Grupo_Item.PIS.Aliquota_PIS = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_perc_pis);
                    Grupo_Item.COFINS.CST_COFINS = String.format("%02d", ttributacao.getInteger(Mdl_Col_ttributacao.i_atr_cst_cofins));
                    Grupo_Item.COFINS.Aliquota_COFINS = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_perc_cofins);
                    Grupo_Item.IPI.CST_IPI = String.format("%02d", ttributacao.getInteger(Mdl_Col_ttributacao.i_atr_cst_ipi));
                    Grupo_Item.IPI.Aliquota_IPI = ttributacao.getDouble(Mdl_Col_ttributacao.cipitributacao);
                    // A blank barcode falls back to the service order product code.
                    if (aprodutos.get(Mdl_Col_aprodutos.cbarproduto).trim().isEmpty()) {
                        Grupo_Item.Codigo = codProdutoOS;
                    } else {
                        Grupo_Item.Codigo = aprodutos.get(Mdl_Col_aprodutos.cbarproduto);
                    }

                    Conexao.conectar();
                    // MVA values are coalesced to 0, so a missing mvaestado row for the client UF
                    // yields 0. A stored reduction r becomes 100 - r, for example 30 becomes 70,
                    // while 0 stays 0.
                    PreparedStatement statement = Conexao.getConnection().prepareStatement("SELECT coalesce(n_ncm_mva,0) AS n_ncm_mva, coalesce(n_mva_valor,0) AS n_mva_valor, "
                            + "CASE WHEN coalesce(n_ncm_reducao_mva,0) <> 0 THEN 100 - coalesce(n_ncm_reducao_mva,0) ELSE 0 END n_ncm_reducao_mva,"
                            + "CASE WHEN coalesce(n_mva_reducao_mva,0) <> 0 THEN 100 - coalesce(n_mva_reducao_mva,0) ELSE 0 END n_mva_reducao_mva_estado "
                            + "FROM ncm LEFT JOIN mvaestado ON s_mva_ncm = i_ncm_codigo AND s_mva_uf_destino = ? "
                            + "WHERE i_ncm_codigo = ?");
                    // The UF and the NCM are trimmed before binding, so padded values still match.
                    statement.setString(1, Grupo_Cliente.UF.trim());
                    statement.setString(2, aprodutos.get(Mdl_Col_aprodutos.i_apr_codigo_cnm).trim());
                    OmmegaLog.sql(statement);
                    ResultSet resultSet = statement.executeQuery();
                    if (resultSet.next()) {
                        // When more than one row comes back, the last row's values are the ones
                        // kept.
                        do {
                            Grupo_Item.MVA.Percentual_MVA_NCM = Double.parseDouble(resultSet.getString("n_ncm_mva"));
                            Grupo_Item.MVA.Percentual_MVA_ESTADO = Double.parseDouble(resultSet.getString("n_mva_valor"));
                            Grupo_Item.MVA.Percentual_MVA_Reduzido_NCM = Double.parseDouble(resultSet.getString("n_ncm_reducao_mva"));
                            Grupo_Item.MVA.Percentual_MVA_Reduzido_ESTADO = Double.parseDouble(resultSet.getString("n_mva_reducao_mva_estado"));
                        } while (resultSet.next());
                    } else {
                        // Without an NCM row the whole load stops.
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhum registro retornou da busca na tabela de NCM.\nBusca: ");
                        return false;
                    }
                    // Product type mapping: 0 becomes 1, 1, 3 and 4 become 2, 2 becomes 3. Any
                    // other value leaves the default that Grupo_Item holds.
                    switch (aprodutos.getInteger(Mdl_Col_aprodutos.ctipproduto)) {
                        case 0: {
                            Grupo_Item.Tipo_Produto = 1;
                            break;
                        }
                        case 1: {
                            Grupo_Item.Tipo_Produto = 2;
                            break;
                        }
                        case 2: {
                            Grupo_Item.Tipo_Produto = 3;
                            break;
                        }
                        case 3: {
                            Grupo_Item.Tipo_Produto = 2;
                            break;
                        }
                        case 4: {
                            Grupo_Item.Tipo_Produto = 2;
                            break;
                        }
                    }

                    // Type 2 items need an ISS rate for their tax code and the current company. If
                    // none is found, the load stops.
                    if (Grupo_Item.Tipo_Produto == 2) {
                        Dao_Select selectIss = new Dao_Select(Mdl_Tables.iss);
                        selectIss.addWhere(null, Mdl_Col_iss.i_iss_codigo_atr, Tipo_Operacao.IGUAL, ttributacao.getInteger(Mdl_Col_ttributacao.ccodtributacao));
                        selectIss.addWhere(Tipo_Condicao.AND, Mdl_Col_iss.i_iss_codigo_tem, Tipo_Operacao.IGUAL, Globais.getInteger(Glo.COD_EMPR));

                        List<Model> listaSelectselectIss = selectIss.select(Mdl_Col_iss.n_iss_percentual);
                        Model iss = null;
                        if (listaSelectselectIss.size() > 0) {
                            iss = listaSelectselectIss.get(0);
                        }

                        if (iss == null) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhum registro retornou da busca na tabela de iss.\nBusca: " + tf_buscaProduto.getText());
                            return false;
                        } else {
                            Grupo_Item.ISSQN.Aliquota_ISSQN = iss.getDouble(Mdl_Col_iss.n_iss_percentual);
                            // ISSQN CST is fixed as "N" for every service item loaded here.
                            Grupo_Item.ISSQN.CST_ISSQN = "N";
                            if (!verificaServicoNfce(aprodutos)) {
                                return false;
                            }
                        }
                    }
                    // The audit runs only while validaDados is true.
                    if (validaDados && !Auditor.Audita_Item(Grupo_Item)) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao auditar dados do Item.\nRetorno: " + Auditor.Get_Error_Code() + "\nErro: " + Auditor.Get_Error() + "\nFunçao: " + Auditor.Get_Error_Function());
                        return false;
                    }

                    // The item total is unit price times quantity, minus discount, plus surcharge.
                    // When it fails the consumer limit, a client must be chosen, and keeping
                    // CONSUMIDOR stops the load.
                    if (!verificaValorConsumidorNfce(Grupo_Cliente.Nome, Grupo_Item.Unitario * Grupo_Item.Quantidade - Grupo_Item.Desconto + Grupo_Item.Acrescimo)) {
                        selecionaCliente();
                        if (Grupo_Cliente.Nome.equalsIgnoreCase("CONSUMIDOR")) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Cliente CONSUMIDOR não alterado.");
                            return false;
                        }
                    }

                    // The item total is checked against the maximum note value; on failure the
                    // load stops without a message here.
                    if (!verificaValorMaxNfce(
                            (Grupo_Item.Unitario * Grupo_Item.Quantidade - Grupo_Item.Desconto + Grupo_Item.Acrescimo))) {
                        return false;
                    }

                    // Only items not blocked by stock are sold. The subtotal is recalculated
                    // before the row is added to the table.
                    if (!erroItem) {
                        if (!Nota.Vende_Item(Grupo_Item)) {
                            OmmegaLog.debug();
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao vender item.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                            return false;
                        }
                        calcularSubTotal();
                        addItemTableView();
                    }
                }
                // A single load that processed fewer rows than the order's count in ahisordem is
                // marked as not fully loaded.
                if (!cargaMultipla && cont < qtdeItensOSBd) {
                    this.cargaTotalOS = false;
                }
            } else {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao buscar Ordem de Serviço.\nNenhum dado retornou da busca na tabela ahisordem.");
                return false;
            }
        } catch (NoQueryException | SQLException ex) {
            // Any query or SQL failure shows the exception and stops the load. Items already sold
            // stay in the note.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return false;
        }
        return true;
    }

}
