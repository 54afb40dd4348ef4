package br.com.meldevia.ommegaview.controller.vendas;

import br.com.meldevia.classevenda.funcoes.venda.Classe_Auditoria;
import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Cliente;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Empresa;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Item;
import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_cstestado;
import br.com.meldevia.mkcode.models.Mdl_Col_davs;
import br.com.meldevia.mkcode.models.Mdl_Col_iss;
import br.com.meldevia.mkcode.models.Mdl_Col_item_dav;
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
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.trollcomponent.TextFieldValor;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import javafx.fxml.FXML;
import javafx.scene.control.TableView;

public class NotaConsumidorController extends Controller {

    @FXML
    private TextFieldValor<String> tf_buscaProduto;
    @FXML
    private TableView<NotaConsumidorController.ObjetoTabela> tv_produtos;

    private ArrayList<Mdl_Col_aprodutos> camposEstoque = null;
    
    private boolean validaDados = true;
    private String tipoMovimentoOperacao;
    private int baixaEstoqueOperacao;
    private int baixaEstoqueSerie;
    
    private boolean cargaTotalDav = false;
    private HashMap<Integer, String> situacaoItens;
    
    private Grupo_Cliente Grupo_Cliente;
    private Grupo_Empresa Grupo_Empresa;
    private Grupo_Item Grupo_Item;
    private Classe_Venda Nota = new Classe_Venda();
    private Classe_Auditoria Auditor = new Classe_Auditoria();
    
    /**
     * Loads the items of the given DAV into the invoice, checking stock, tax data,
     * NCM/MVA data and the item audit. Returns false when loading must stop.
     */
    private boolean carregaItensDav(int cod_dav) {
        ControleValor controleValor = new ControleValor();

        controleValor.addValue(Mdl_Tables.item_dav, new Mdl_Col[]{
            Mdl_Col_item_dav.i_itd_codigo_dve,
            Mdl_Col_item_dav.i_itd_codigo_apr,
            Mdl_Col_item_dav.i_itd_codigo_tve,
            Mdl_Col_item_dav.n_itd_quantidade,
            Mdl_Col_item_dav.n_itd_valor_unitario,
            Mdl_Col_item_dav.n_itd_desconto,
            Mdl_Col_item_dav.n_itd_acrescimo,
            Mdl_Col_item_dav.s_itd_descricao,
            Mdl_Col_item_dav.i_itd_codigo,
            Mdl_Col_item_dav.s_itd_indicador_cancelamento,
            Mdl_Col_item_dav.i_itd_numero_item
        });
        controleValor.addValue(Mdl_Tables.aprodutos, new Mdl_Col[]{
            Mdl_Col_aprodutos.cuniproduto,
            Mdl_Col_aprodutos.ctipproduto,
            Mdl_Col_aprodutos.s_apr_iat,
            Mdl_Col_aprodutos.s_apr_ippt,
            Mdl_Col_aprodutos.cbarproduto,
            Mdl_Col_aprodutos.cfotproduto,
            Mdl_Col_aprodutos.ctriproduto,
            Mdl_Col_aprodutos.i_apr_codigo_cnm,
            Mdl_Col_aprodutos.ccodproduto
        });
        controleValor.addValue(Mdl_Tables.davs, new Mdl_Col[]{
            Mdl_Col_davs.i_dve_codigo,
            Mdl_Col_davs.n_dve_sub_total
        });
        controleValor.addValue(Mdl_Tables.ttributacao, new Mdl_Col[]{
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
        controleValor.addValue(Mdl_Tables.cstestado, new Mdl_Col[]{
            Mdl_Col_cstestado.s_cst_cst_consumo,
            Mdl_Col_cstestado.s_cst_cst,
            Mdl_Col_cstestado.i_cst_csosn_revenda,
            Mdl_Col_cstestado.i_cst_csosn_consumo,
            Mdl_Col_cstestado.s_cst_uf
        });

        // The tables are added in a fixed order (item_dav, aprodutos, davs, ttributacao,
        // cstestado). Each result row is read by that same position, registro.get(0..4).
        Dao_Select dao_Select = new Dao_Select(controleValor.get(0).getNome());

        dao_Select.addJoin(Tipo_Join.LEFT, controleValor.get(1).getNome(), new Tipo_Condicao[]{null},
                new Object[]{Mdl_Col_item_dav.i_itd_codigo_apr},
                new Tipo_Operacao[]{Tipo_Operacao.IGUAL},
                new Object[]{Mdl_Col_aprodutos.ccodproduto});
        dao_Select.addJoin(Tipo_Join.LEFT, controleValor.get(2).getNome(), new Tipo_Condicao[]{null},
                new Object[]{Mdl_Col_item_dav.i_itd_codigo_dve},
                new Tipo_Operacao[]{Tipo_Operacao.IGUAL},
                new Object[]{Mdl_Col_davs.i_dve_codigo});
        dao_Select.addJoin(Tipo_Join.LEFT, controleValor.get(3).getNome(), new Tipo_Condicao[]{null},
                new Object[]{Mdl_Col_ttributacao.ccodtributacao},
                new Tipo_Operacao[]{Tipo_Operacao.IGUAL},
                new Object[]{Mdl_Col_aprodutos.ctriproduto});
        // cstestado is joined on both the product and the client's UF, so Grupo_Cliente must
        // already be filled in before this method is called.
        dao_Select.addJoin(Tipo_Join.LEFT, controleValor.get(4).getNome(), new Tipo_Condicao[]{null, Tipo_Condicao.AND},
                new Object[]{Mdl_Col_cstestado.i_cst_codigo_apr, Mdl_Col_cstestado.s_cst_uf},
                new Tipo_Operacao[]{Tipo_Operacao.IGUAL, Tipo_Operacao.IGUAL},
                new Object[]{Mdl_Col_aprodutos.ccodproduto, Grupo_Cliente.UF});

        dao_Select.addWhere(null, Mdl_Col_item_dav.i_itd_codigo_dve, Tipo_Operacao.IGUAL, cod_dav);
        // Items are processed in ascending item code order.
        dao_Select.addOrderBy(Mdl_Col_item_dav.i_itd_codigo, Tipo_Ordem.ORDEM_ASC);

        try {
            List<List<Model>> itensDav = dao_Select.select(new Value[]{
                controleValor.get(0), controleValor.get(1),
                controleValor.get(2), controleValor.get(3),
                controleValor.get(4)});

            // An empty result means the DAV has no items, or the code does not exist, and the load
            // stops.
            if (itensDav.size() <= 0) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao buscar DAV.\n"
                        + "Nenhum dado retornou da busca na tabela item_dav.", new TipoBotao[0]);
                return false;
            }

            // The item count is read separately so that a partial load, where fewer rows are
            // processed than the table holds, can clear cargaTotalDav at the end.
            Dao_Select selectCount = new Dao_Select(Mdl_Tables.item_dav, Tipo_Funcao.COUNT);
            selectCount.addWhere(null, Mdl_Col_item_dav.i_itd_codigo_dve, Tipo_Operacao.IGUAL, cod_dav);
            int qtdeItensDavBd = Integer.parseInt(String.valueOf(
                    selectCount.selectFuncao(Mdl_Col_item_dav.i_itd_codigo_dve)));
            
            int cont = 0;
            situacaoItens = new HashMap<>();
            for (List<Model> registro : itensDav) {
                cont++;
                Model item_dav = registro.get(0);
                Model aprodutos = registro.get(1);
                Model davs = registro.get(2);
                Model ttributacao = registro.get(3);
                Model cstestado = registro.get(4);
                
                String codProdutoDav = item_dav.get(Mdl_Col_item_dav.i_itd_codigo_apr);
                boolean erroItem = false;
                
                // The stock check runs only when negative stock blocking is on, the movement is
                // not "E", and neither the series nor the operation writes off stock by itself.
                if (Globais.getInteger(Glo.BLQ_ESTNEG) != 0 && !tipoMovimentoOperacao.equals("E")
                        && baixaEstoqueSerie == 0 && baixaEstoqueOperacao == 0) {
                    Dao_Select selectProduto = new Dao_Select(Mdl_Tables.aprodutos);
                    selectProduto.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, codProdutoDav);
                    
                    Model produtoDav = selectProduto.select(new Mdl_Col[]{
                        Mdl_Col_aprodutos.cbarproduto,       Mdl_Col_aprodutos.cqtde1produto, Mdl_Col_aprodutos.cqtde2produto,
                        Mdl_Col_aprodutos.cqtde3produto,     Mdl_Col_aprodutos.cqtde4produto, Mdl_Col_aprodutos.cqtde5produto,
                        Mdl_Col_aprodutos.cqtde6produto,     Mdl_Col_aprodutos.cqtde7produto, Mdl_Col_aprodutos.cqtde8produto,
                        Mdl_Col_aprodutos.cqtde9produto,     Mdl_Col_aprodutos.cqtde10produto, Mdl_Col_aprodutos.cqtde11produto,
                        Mdl_Col_aprodutos.cqtde12produto,    Mdl_Col_aprodutos.cqtde13produto, Mdl_Col_aprodutos.cqtde14produto,
                        Mdl_Col_aprodutos.cqtde15produto,    Mdl_Col_aprodutos.cqtde16produto, Mdl_Col_aprodutos.cqtde17produto,
                        Mdl_Col_aprodutos.cqtde18produto,    Mdl_Col_aprodutos.cqtde19produto, Mdl_Col_aprodutos.cqtde20produto,
                        Mdl_Col_aprodutos.cqtde21produto,    Mdl_Col_aprodutos.cqtde22produto, Mdl_Col_aprodutos.cqtde23produto,
                        Mdl_Col_aprodutos.cqtde24produto,    Mdl_Col_aprodutos.cqtde25produto, Mdl_Col_aprodutos.cqtde26produto,
                        Mdl_Col_aprodutos.cqtde27produto,    Mdl_Col_aprodutos.cqtde28produto, Mdl_Col_aprodutos.cqtde29produto,
                        Mdl_Col_aprodutos.cqtde30produto,    Mdl_Col_aprodutos.n_apr_qtde_31_estoque, Mdl_Col_aprodutos.n_apr_qtde_32_estoque,
                        Mdl_Col_aprodutos.n_apr_qtde_33_estoque, Mdl_Col_aprodutos.n_apr_qtde_34_estoque, Mdl_Col_aprodutos.n_apr_qtde_35_estoque,
                        Mdl_Col_aprodutos.n_apr_qtde_36_estoque, Mdl_Col_aprodutos.n_apr_qtde_37_estoque, Mdl_Col_aprodutos.n_apr_qtde_38_estoque,
                        Mdl_Col_aprodutos.n_apr_qtde_39_estoque, Mdl_Col_aprodutos.n_apr_qtde_40_estoque, Mdl_Col_aprodutos.n_apr_qtde_41_estoque,
                        Mdl_Col_aprodutos.n_apr_qtde_42_estoque, Mdl_Col_aprodutos.n_apr_qtde_43_estoque, Mdl_Col_aprodutos.n_apr_qtde_44_estoque,
                        Mdl_Col_aprodutos.n_apr_qtde_45_estoque, Mdl_Col_aprodutos.n_apr_qtde_46_estoque, Mdl_Col_aprodutos.n_apr_qtde_47_estoque,
                        Mdl_Col_aprodutos.n_apr_qtde_48_estoque, Mdl_Col_aprodutos.n_apr_qtde_49_estoque, Mdl_Col_aprodutos.n_apr_qtde_50_estoque
                    }).get(0);
                    
                    double somaItem = 0;
                    // Quantities already in the table for the same product are added to the new
                    // quantity before the stock is projected. A match is by product code or by
                    // barcode, and cancelled rows are skipped. Example: stock 5, 3 already on the
                    // invoice, DAV asks 4, giving 5 - (3 + 4) = -2.
                    for (int i = 0; i < tv_produtos.getItems().size(); i++) {
                        if (!tv_produtos.getItems().get(i).getProduto().isCancelado()
                                && (tv_produtos.getItems().get(i).getProduto().getCodigo().equals(codProdutoDav)
                                || tv_produtos.getItems().get(i).getProduto().getCodigo().equals(produtoDav.get(Mdl_Col_aprodutos.cbarproduto)))) {
                            somaItem += tv_produtos.getItems().get(i).getProduto().getQuantidade();
                        }
                    }
                    
                    // The stock column is picked by company code: company 1 uses the first entry
                    // of camposEstoque. COD_EMPR must be between 1 and the list size, or get
                    // throws.
                    Mdl_Col_aprodutos campoEstoque = camposEstoque.get(Globais.getInteger(Glo.COD_EMPR) - 1);
                    
                    double previsaoEstoque = produtoDav.getDouble(campoEstoque)
                            - (somaItem + item_dav.getDouble(Mdl_Col_item_dav.n_itd_quantidade));
                    
                    // With BLQ_ESTNEG 1, or with the release parameter set, the item gets a
                    // warning and still loads. With BLQ_ESTNEG 2 and no release, the item is
                    // skipped and stays pending in the DAV. When both blocks apply, both messages
                    // are shown.
                    if (previsaoEstoque < 0) {
                        if (Globais.getInteger(Glo.BLQ_ESTNEG) == 1
                                || Globais.getInteger(Glo.i_par_lib_vda_est_negativo) == 1) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Estoque do item vai ficar "
                                    + "negativo.\nProduto: " + codProdutoDav + " - "
                                    + item_dav.get(Mdl_Col_item_dav.s_itd_descricao), new TipoBotao[0]);
                        }
                        if (Globais.getInteger(Glo.BLQ_ESTNEG) == 2
                                && Globais.getInteger(Glo.i_par_lib_vda_est_negativo) == 0) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Estoque do item vai ficar "
                                    + "negativo.\nProduto: " + codProdutoDav + " - "
                                    + item_dav.get(Mdl_Col_item_dav.s_itd_descricao)
                                    + "\n\nO item não será carregado e ficará com quantidade pendente no DAV.",
                                    new TipoBotao[0]);
                            erroItem = true;
                        }
                    }
                }
                
                Grupo_Item = new Grupo_Item();
                if (Grupo_Empresa.Tipo == 1) { // Simples Nacional
                    Grupo_Item.ICMS_SIMPLES.Percentual_MVA = 0;
                    // The first character of csittributacao is the origin digit. A value shorter
                    // than one character throws here.
                    Grupo_Item.ICMS_SIMPLES.Origem = Integer.parseInt(ttributacao.get(
                            Mdl_Col_ttributacao.csittributacao).substring(0, 1));
                    Grupo_Item.ICMS_SIMPLES.CSOSN_Revenda = String.format("%03d",
                            ttributacao.getInteger(Mdl_Col_ttributacao.i_atr_csosn));
                    Grupo_Item.ICMS_SIMPLES.CSOSN_Consumo = String.format("%03d",
                            ttributacao.getInteger(Mdl_Col_ttributacao.i_atr_csosn_consumo));
                    Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS = ttributacao.getDouble(
                            Mdl_Col_ttributacao.cicmtributacao);
                    Grupo_Item.ICMS_SIMPLES.Percentual_red_BC_ICMS = ttributacao.getDouble(
                            Mdl_Col_ttributacao.crictributacao);
                    Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_ST = ttributacao.getDouble(
                            Mdl_Col_ttributacao.n_atr_aliq_subs_venda);
                    Grupo_Item.ICMS_SIMPLES.Percentual_Red_BC_ICMS_ST = ttributacao.getDouble(
                            Mdl_Col_ttributacao.n_atr_red_base_icms_fora);
                    Grupo_Item.ICMS_SIMPLES.Aliquota_Cred_Simples = Double.parseDouble(Globais.getString(Glo.n_tem_aliquota_simples));
                    
                    // A zero per-state CSOSN means none is set for the client's UF, so the resale
                    // CSOSN is used instead.
                    if (cstestado.getInteger(Mdl_Col_cstestado.i_cst_csosn_revenda) != 0) {
                        Grupo_Item.ICMS_SIMPLES.CSOSN_Fora_UF = String.format("%03d", 
                                cstestado.getInteger(Mdl_Col_cstestado.i_cst_csosn_revenda));
                    } else {
                        Grupo_Item.ICMS_SIMPLES.CSOSN_Fora_UF = Grupo_Item.ICMS_SIMPLES.CSOSN_Revenda;
                    }
                    
                    // Out-of-state rates and the consumption CSOSN are copied only for a client in
                    // another UF with operation purpose 1.
                    if (!Grupo_Empresa.UF.equals(Grupo_Cliente.UF) && Nota.Get_Finalidade_Operacao() == 1) {
                        Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_Fora = Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS;
                        Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_ST_Fora = Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_ST;
                        Grupo_Item.ICMS_SIMPLES.CSOSN_Fora_UF_Consumo = Grupo_Item.ICMS_SIMPLES.CSOSN_Consumo;
                    }
                } else {
                    Grupo_Item.ICMS.Percentual_MVA = 0;
                    Grupo_Item.ICMS.Origem = Integer.parseInt(ttributacao.get(
                            Mdl_Col_ttributacao.csittributacao).substring(0, 1));
                    // Characters 2 and 3 of csittributacao form the CST, padded back to two
                    // digits. For example "060" gives origin 0 and CST "60". The string must be at
                    // least three characters long.
                    Grupo_Item.ICMS.CST_ICMS = String.format("%02d", Integer.parseInt(ttributacao.get(
                            Mdl_Col_ttributacao.csittributacao).substring(1, 3)));
                    Grupo_Item.ICMS.CST_ICMS_Revenda = String.format("%02d", Integer.parseInt(ttributacao.get(
                            Mdl_Col_ttributacao.csittributacao).substring(1, 3)));
                    Grupo_Item.ICMS.CST_ICMS_Consumo = String.format("%02d", Integer.parseInt(ttributacao.get(
                            Mdl_Col_ttributacao.s_atr_cst_consumo).substring(1, 3)));
                    Grupo_Item.ICMS.Aliquota_ICMS = ttributacao.getDouble(Mdl_Col_ttributacao.cicmtributacao);
                    Grupo_Item.ICMS.Percentual_red_BC_ICMS = ttributacao.getDouble(
                            Mdl_Col_ttributacao.crictributacao);
                    Grupo_Item.ICMS.Aliquota_ICMS_ST = ttributacao.getDouble(
                            Mdl_Col_ttributacao.n_atr_aliq_subs_venda);
                    Grupo_Item.ICMS.Percentual_Red_BC_ICMS_ST = ttributacao.getDouble(
                            Mdl_Col_ttributacao.n_atr_red_base_icms_fora);
                    Grupo_Item.ICMS.Percentual_ICMS_deferimento = ttributacao.getDouble(
                            Mdl_Col_ttributacao.n_atr_perc_diferimento);

                    // cstestado comes from a LEFT JOIN filtered on the client's UF. When no row
                    // matches, the code falls back to the resale CST.
                    if (cstestado.getInteger(Mdl_Col_cstestado.s_cst_cst) != 0) {
                        Grupo_Item.ICMS.CST_Fora_UF = String.format("%02d", Integer.parseInt(cstestado.get(
                                Mdl_Col_cstestado.s_cst_cst).substring(1, 3)));
                    } else {
                        Grupo_Item.ICMS.CST_Fora_UF = Grupo_Item.ICMS.CST_ICMS_Revenda;
                    }
                    
                    if (!Grupo_Empresa.UF.equals(Grupo_Cliente.UF) && Nota.Get_Finalidade_Operacao() == 1) {
                        Grupo_Item.ICMS.Aliquota_ICMS_Fora = Grupo_Item.ICMS.Aliquota_ICMS;
                        Grupo_Item.ICMS.Aliquota_ICMS_ST_Fora = Grupo_Item.ICMS.Aliquota_ICMS_ST;
                        Grupo_Item.ICMS.CST_Fora_UF_Consumo = Grupo_Item.ICMS.CST_ICMS_Consumo;
                    }
                }

                Grupo_Item.ID_Produto = aprodutos.getInteger(Mdl_Col_aprodutos.ccodproduto);
                Grupo_Item.ID_Historico = item_dav.getInteger(Mdl_Col_item_dav.i_itd_codigo);
                Grupo_Item.Quantidade = item_dav.getDouble(Mdl_Col_item_dav.n_itd_quantidade);
                // Grupo_Item.Quantidade was just set from n_itd_quantidade, so this comparison is
                // true unless the value is NaN; the flag only turns false at the end, when fewer
                // rows were processed than the COUNT returned.
                cargaTotalDav = item_dav.getDouble(Mdl_Col_item_dav.n_itd_quantidade) == Grupo_Item.Quantidade;
                Grupo_Item.Unidade = aprodutos.get(Mdl_Col_aprodutos.cuniproduto);
                Grupo_Item.Unitario = item_dav.getDouble(Mdl_Col_item_dav.n_itd_valor_unitario);
                // The discount is turned into a per-unit value and scaled back by the loaded
                // quantity. With the quantity unchanged it stays the stored total: 10.00 / 4 * 4 =
                // 10.00. A zero n_itd_quantidade gives 0/0 = NaN here, not an exception.
                Grupo_Item.Desconto = (item_dav.getDouble(Mdl_Col_item_dav.n_itd_desconto)
                        / item_dav.getDouble(Mdl_Col_item_dav.n_itd_quantidade))
                        * Grupo_Item.Quantidade;
                // The surcharge is scaled the same way as the discount, and a zero quantity
                // likewise gives NaN.
                Grupo_Item.Acrescimo = (item_dav.getDouble(Mdl_Col_item_dav.n_itd_acrescimo)
                        / item_dav.getDouble(Mdl_Col_item_dav.n_itd_quantidade))
                        * Grupo_Item.Quantidade;
                Grupo_Item.Descricao = item_dav.get(Mdl_Col_item_dav.s_itd_descricao);

                Grupo_Item.IAT = aprodutos.get(Mdl_Col_aprodutos.s_apr_iat);
                Grupo_Item.IPPT = aprodutos.get(Mdl_Col_aprodutos.s_apr_ippt);
                Grupo_Item.ID_Vendedor = item_dav.getInteger(Mdl_Col_item_dav.i_itd_codigo_tve);
                Grupo_Item.NCM = aprodutos.get(Mdl_Col_aprodutos.i_apr_codigo_cnm);

                Grupo_Item.PIS.CST_PIS = String.format("%02d", ttributacao.getInteger(
                        Mdl_Col_ttributacao.i_atr_cst_pis));
                Grupo_Item.PIS.Aliquota_PIS = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_perc_pis);

                Grupo_Item.COFINS.CST_COFINS = String.format("%02d", ttributacao.getInteger(
                        Mdl_Col_ttributacao.i_atr_cst_cofins));
                Grupo_Item.COFINS.Aliquota_COFINS = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_perc_cofins);

                Grupo_Item.IPI.CST_IPI = String.format("%02d", ttributacao.getInteger(
                        Mdl_Col_ttributacao.i_atr_cst_ipi));
                Grupo_Item.IPI.Aliquota_IPI = ttributacao.getDouble(Mdl_Col_ttributacao.cipitributacao);

                // The item code is the barcode when there is one, and otherwise the DAV product
                // code.
                if (aprodutos.get(Mdl_Col_aprodutos.cbarproduto).trim().isEmpty()) {
                    Grupo_Item.Codigo = codProdutoDav;
                } else {
                    Grupo_Item.Codigo = aprodutos.get(Mdl_Col_aprodutos.cbarproduto);
                }

                // A new statement and result set are opened for every item and are never closed
                // within this method.
                Conexao.conectar();
                PreparedStatement statement = Conexao.getConnection()
                        .prepareStatement("SELECT coalesce(n_ncm_mva,0) AS n_ncm_mva, coalesce(n_mva_valor,0) AS n_mva_valor,"
                                + " CASE WHEN coalesce(n_ncm_reducao_mva,0) <> 0 THEN 100 - coalesce(n_ncm_reducao_mva,0) ELSE 0 END n_ncm_reducao_mva,"
                                + "CASE WHEN coalesce(n_mva_reducao_mva,0) <> 0 THEN 100 - coalesce(n_mva_reducao_mva,0) ELSE 0 END n_mva_reducao_mva_estado "
                                + "FROM ncm LEFT JOIN mvaestado ON s_mva_ncm = i_ncm_codigo "
                                + "AND s_mva_uf_destino = ? "
                                + "WHERE i_ncm_codigo = ?");
                statement.setString(1, Grupo_Cliente.UF.trim());
                statement.setString(2, aprodutos.get(Mdl_Col_aprodutos.i_apr_codigo_cnm).trim());
                OmmegaLog.sql(statement);
                ResultSet resultSet = statement.executeQuery();
                
                // A missing NCM row aborts the whole load. With more than one joined mvaestado
                // row, the last row wins.
                if (!resultSet.next()) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhum registro retornou da "
                            + "busca na tabela de NCM.\nBusca: ", new TipoBotao[0]);
                    return false;
                } else {
                    do {
                        Grupo_Item.MVA.Percentual_MVA_NCM = Double.parseDouble(resultSet.getString("n_ncm_mva"));
                        Grupo_Item.MVA.Percentual_MVA_ESTADO = Double.parseDouble(resultSet.getString("n_mva_valor"));
                        Grupo_Item.MVA.Percentual_MVA_Reduzido_NCM = Double.parseDouble(resultSet.getString("n_ncm_reducao_mva"));
                        Grupo_Item.MVA.Percentual_MVA_Reduzido_ESTADO = Double.parseDouble(resultSet.getString("n_mva_reducao_mva_estado"));
                    } while (resultSet.next());
                }

                // ctipproduto is mapped to Tipo_Produto: 0→1, 2→3, and 1, 3 and 4→2. Any other
                // value keeps the default of the new Grupo_Item.
                switch (aprodutos.getInteger(Mdl_Col_aprodutos.ctipproduto)) {
                    case 0:
                        Grupo_Item.Tipo_Produto = 1;
                        break;
                    case 1:
                        Grupo_Item.Tipo_Produto = 2;
                        break;
                    case 2:
                        Grupo_Item.Tipo_Produto = 3;
                        break;
                    case 3:
                        Grupo_Item.Tipo_Produto = 2;
                        break;
                    case 4:
                        Grupo_Item.Tipo_Produto = 2;
                        break;
                }
                
                // Service items (Tipo_Produto 2) need an ISS rate for this tax rule and company.
                // Without one, the whole load stops.
                if (Grupo_Item.Tipo_Produto == 2) {
                    Dao_Select selectIss = new Dao_Select(Mdl_Tables.iss);
                    selectIss.addWhere(null, Mdl_Col_iss.i_iss_codigo_atr, Tipo_Operacao.IGUAL,
                            ttributacao.getInteger(Mdl_Col_ttributacao.ccodtributacao));
                    selectIss.addWhere(Tipo_Condicao.AND, Mdl_Col_iss.i_iss_codigo_tem,
                            Tipo_Operacao.IGUAL, Globais.getInteger(Glo.COD_EMPR));
                    
                    List<Model> listaSelectselectIss = selectIss.select(
                            new Mdl_Col[]{Mdl_Col_iss.n_iss_percentual});
                    Model iss = null;
                    if (listaSelectselectIss.size() > 0) {
                        iss = listaSelectselectIss.get(0);
                    }
                    
                    if (iss == null) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhum registro retornou "
                                + "da busca na tabela de iss.\nBusca: " + tf_buscaProduto.getText(), new TipoBotao[0]);
                        return false;
                    }
                    
                    Grupo_Item.ISSQN.Aliquota_ISSQN = iss.getDouble(Mdl_Col_iss.n_iss_percentual);
                    Grupo_Item.ISSQN.CST_ISSQN = "N";
                    if (!verificaServicoNfce(aprodutos)) {
                        return false;
                    }
                }
                
                // The audit runs only when validaDados is set. A failure stops the load before the
                // item is sold.
                if (validaDados && !Auditor.Audita_Item(Grupo_Item)) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao auditar dados do Item.\n"
                            + "Retorno: " + Auditor.Get_Error_Code() + "\n"
                            + "Erro: " + Auditor.Get_Error() + "\n"
                            + "Funçao: " + Auditor.Get_Error_Function(), new TipoBotao[0]);
                    return false;
                }

                // When the client name does not pass the consumer value check, the user is asked
                // to choose a client. Loading stops if the chosen client is still CONSUMIDOR.
                if (!verificaValorConsumidorNfce(Grupo_Cliente.Nome,
                        (Grupo_Item.Unitario * Grupo_Item.Quantidade) - Grupo_Item.Desconto + Grupo_Item.Acrescimo)) {
                    selecionaCliente();
                    if (Grupo_Cliente.Nome.equalsIgnoreCase("CONSUMIDOR")) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Cliente CONSUMIDOR não alterado.",
                                new TipoBotao[0]);
                        return false;
                    }
                }

                // Any item over the maximum value check aborts the load. Items already sold in
                // this loop stay on the invoice.
                if (!verificaValorMaxNfce(
                        (Grupo_Item.Unitario * Grupo_Item.Quantidade) - Grupo_Item.Desconto + Grupo_Item.Acrescimo)) {
                    return false;
                }

                // Items flagged for negative stock still pass through all of the checks above but
                // are neither sold nor shown.
                if (!erroItem) {
                    if (!Nota.Vende_Item(Grupo_Item)) {
                        OmmegaLog.debug();
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao vender item.\n"
                                + "Retorno: " + Nota.Get_Error_Code() + "\n"
                                + "Erro: " + Nota.Get_Error() + "\n"
                                + "Função: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                        return false;
                    }
                    
                    calcularSubTotal();
                    
                    addItemTableView();
                }
                
                // The DAV cancellation flag is recorded for every item, including items not loaded
                // because of negative stock, so situacaoItens keeps one entry per item number.
                situacaoItens.put(item_dav.getInteger(Mdl_Col_item_dav.i_itd_numero_item),
                        item_dav.get(Mdl_Col_item_dav.s_itd_indicador_cancelamento));
                
                // A cancelled DAV item is first sold like any other item and then cancelled on the
                // invoice by its item number. The sale has to come first, or Cancela_Item has
                // nothing to cancel.
                if (item_dav.get(Mdl_Col_item_dav.s_itd_indicador_cancelamento).equals("S")) {
                    int numeroItem = item_dav.getInteger(Mdl_Col_item_dav.i_itd_numero_item);
                    OmmegaLog.debug("numeroItem", numeroItem);
                    if (!Nota.Cancela_Item(numeroItem)) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao carregar o item "
                                + "cancelado nº " + numeroItem, new TipoBotao[0]);
                    } else {
                        // numeroItem is used as a 1-based position in tv_produtos. This only
                        // matches when every earlier item was added to the table. An item skipped
                        // through erroItem shifts the positions of later rows, and a number above
                        // the row count throws IndexOutOfBoundsException.
                        tv_produtos.getItems().get(numeroItem - 1).getProduto().setCancelado(true);
                        tv_produtos.refresh();
                        calcularSubTotal();
                    }
                }
            }
            
            // cargaTotalDav ends up holding the flag from the last item, unless fewer items were
            // processed than the counted total.
            if (cont < qtdeItensDavBd) {
                cargaTotalDav = false;
            }
            
            return true;
        } catch (NoQueryException | SQLException ex) {
            // A database error at any point aborts the load. Items sold before the error are kept
            // on the invoice.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return false;
        }
    }

}
