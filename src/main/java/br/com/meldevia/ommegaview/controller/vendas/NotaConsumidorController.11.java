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
import br.com.meldevia.mkcode.models.Mdl_Col_item_pv;
import br.com.meldevia.mkcode.models.Mdl_Col_pre_vendas;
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
import java.util.List;
import javafx.fxml.FXML;
import javafx.scene.control.TableView;

public class NotaConsumidorController extends Controller {

	@FXML private TextFieldValor<String> tf_buscaProduto;
	@FXML private TableView<ObjetoTabela> tv_produtos;
	
	private ArrayList<Mdl_Col_aprodutos> camposEstoque = null;

	private boolean validaDados = true;
	private String tipoMovimentoOperacao;
	private int baixaEstoqueOperacao;
	private int baixaEstoqueSerie;
	
	private boolean cargaTotalPreVenda;
	
	private Grupo_Cliente Grupo_Cliente;
	private Grupo_Empresa Grupo_Empresa;
	private Grupo_Item Grupo_Item;
	private Classe_Venda Nota = new Classe_Venda();
	private Classe_Auditoria Auditor = new Classe_Auditoria();

	/**
	 * Loads every item_pv row of pre-sale cod_pre_venda, builds a Grupo_Item per row and sells it
	 * into Nota. Returns false on the first failure of any kind, with a message already shown;
	 * rows sold before that failure stay in Nota and the table. Needs Grupo_Cliente and
	 * Grupo_Empresa set before the call.
	 */
	private boolean carregaItensPreVenda(int cod_pre_venda) {
		ControleValor controleValor = new ControleValor();
		controleValor.addValue(Mdl_Tables.item_pv, new Mdl_Col[]{
				Mdl_Col_item_pv.i_itv_codigo_pvd, Mdl_Col_item_pv.i_itv_codigo_apr, Mdl_Col_item_pv.i_itv_codigo_tve,
				Mdl_Col_item_pv.n_itv_quantidade, Mdl_Col_item_pv.n_itv_valor_unitario, Mdl_Col_item_pv.n_itv_desconto,
				Mdl_Col_item_pv.n_itv_acrescimo, Mdl_Col_item_pv.i_itv_codigo
		});
		controleValor.addValue(Mdl_Tables.aprodutos, new Mdl_Col[]{
				Mdl_Col_aprodutos.cuniproduto, Mdl_Col_aprodutos.ctipproduto, Mdl_Col_aprodutos.s_apr_iat,
				Mdl_Col_aprodutos.s_apr_ippt, Mdl_Col_aprodutos.cbarproduto, Mdl_Col_aprodutos.cfotproduto,
				Mdl_Col_aprodutos.ctriproduto, Mdl_Col_aprodutos.i_apr_codigo_cnm, Mdl_Col_aprodutos.ccodproduto,
				Mdl_Col_aprodutos.cdesproduto
		});
		controleValor.addValue(Mdl_Tables.pre_vendas, new Mdl_Col[]{
				Mdl_Col_pre_vendas.i_pvd_codigo, Mdl_Col_pre_vendas.n_pvd_sub_total
		});
		controleValor.addValue(Mdl_Tables.ttributacao, new Mdl_Col[]{
				Mdl_Col_ttributacao.csittributacao, Mdl_Col_ttributacao.cicmtributacao, Mdl_Col_ttributacao.crictributacao,
				Mdl_Col_ttributacao.n_atr_red_base_icms_fora , Mdl_Col_ttributacao.n_atr_aliq_subs_venda,
				Mdl_Col_ttributacao.s_atr_cst_consumo, Mdl_Col_ttributacao.i_atr_csosn, Mdl_Col_ttributacao.i_atr_csosn_consumo,
				Mdl_Col_ttributacao.i_atr_cst_pis, Mdl_Col_ttributacao.n_atr_perc_pis, Mdl_Col_ttributacao.i_atr_cst_cofins,
				Mdl_Col_ttributacao.n_atr_perc_cofins, Mdl_Col_ttributacao.i_atr_cst_ipi, Mdl_Col_ttributacao.cipitributacao,
				Mdl_Col_ttributacao.n_atr_perc_diferimento, Mdl_Col_ttributacao.ccodtributacao
		});
		controleValor.addValue(Mdl_Tables.cstestado, new Mdl_Col[]{
				Mdl_Col_cstestado.s_cst_cst_consumo, Mdl_Col_cstestado.s_cst_cst, Mdl_Col_cstestado.i_cst_csosn_revenda ,
				Mdl_Col_cstestado.i_cst_csosn_consumo, Mdl_Col_cstestado.s_cst_uf
		});
		controleValor.addValue(Mdl_Tables.aliquotasestado, new Mdl_Col[]{
				Mdl_Col_aliquotasestado.n_ale_percentual_icms, Mdl_Col_aliquotasestado.n_ale_percentual_st, Mdl_Col_aliquotasestado.i_ale_calculo_st
		});

		// The Value order in controleValor fixes both the join order and the Model positions read
		// inside the loop. Item 0, product 1, pre-sale 2, tributação 3, cstestado 4 and
		// aliquotasestado 5 must stay in step with registro.get(n).
		Dao_Select dao_Select = new Dao_Select(controleValor.get(0).getNome());
		dao_Select.addJoin(Tipo_Join.LEFT, controleValor.get(1).getNome(), new Tipo_Condicao[]{null},
				new Object[]{Mdl_Col_item_pv.i_itv_codigo_apr}, new Tipo_Operacao[]{Tipo_Operacao.IGUAL}, new Object[]{ Mdl_Col_aprodutos.ccodproduto });
		dao_Select.addJoin(Tipo_Join.LEFT, controleValor.get(2).getNome(), new Tipo_Condicao[]{null},
				new Object[]{Mdl_Col_item_pv.i_itv_codigo_pvd}, new Tipo_Operacao[]{Tipo_Operacao.IGUAL}, new Object[]{ Mdl_Col_pre_vendas.i_pvd_codigo });
		dao_Select.addJoin(Tipo_Join.LEFT, controleValor.get(3).getNome(), new Tipo_Condicao[]{null},
				new Object[]{Mdl_Col_ttributacao.ccodtributacao}, new Tipo_Operacao[]{Tipo_Operacao.IGUAL}, new Object[]{ Mdl_Col_aprodutos.ctriproduto });
		// The cstestado join matches on both the product and the customer UF. That way the
		// out-of-state CST or CSOSN is the one for the destination state.
		dao_Select.addJoin(Tipo_Join.LEFT, controleValor.get(4).getNome(), new Tipo_Condicao[]{null, Tipo_Condicao.AND},
				new Object[]{Mdl_Col_cstestado.i_cst_codigo_apr, Mdl_Col_cstestado.s_cst_uf},
					new Tipo_Operacao[]{Tipo_Operacao.IGUAL, Tipo_Operacao.IGUAL}, new Object[]{ Mdl_Col_aprodutos.ccodproduto, Grupo_Cliente.UF });
		dao_Select.addJoin(Tipo_Join.LEFT, controleValor.get(5).getNome(), new Tipo_Condicao[]{null},
				new Object[]{Mdl_Col_aliquotasestado.s_ale_uf_destino}, new Tipo_Operacao[]{Tipo_Operacao.IGUAL}, new Object[]{ Grupo_Cliente.UF });
		dao_Select.addWhere(null, Mdl_Col_item_pv.i_itv_codigo_pvd, Tipo_Operacao.IGUAL, cod_pre_venda);
		dao_Select.addOrderBy(Mdl_Col_item_pv.i_itv_codigo, Tipo_Ordem.ORDEM_ASC);

		try {
			List<List<Model>> itensPreVenda = dao_Select.select(new Value[]{
					controleValor.get(0), controleValor.get(1), controleValor.get(2), controleValor.get(3),
					controleValor.get(4), controleValor.get(5)});
			// An empty result means the pre-sale has no items, so nothing is loaded.
			if(itensPreVenda.size() <= 0) {
				MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Erro ao buscar Pré-Venda.\nNenhum dado retornou da busca na tabela item_pv.");
				return false;
			}
			Dao_Select selectCount = new Dao_Select(Mdl_Tables.item_pv, Tipo_Funcao.COUNT);
			selectCount.addWhere(null, Mdl_Col_item_pv.i_itv_codigo_pvd, Tipo_Operacao.IGUAL, cod_pre_venda);
			// The COUNT comes back as an Object and is converted through its string form. A
			// non-numeric value would throw NumberFormatException, which is not caught here.
			int qtdeItensPreVendaBd = Integer.parseInt(String.valueOf((Object) selectCount.selectFuncao(Mdl_Col_item_pv.i_itv_codigo_pvd)));
			int cont = 0;
			for (List<Model> registro : itensPreVenda) {
				cont++;
				Model itemPreVenda = registro.get(0), aprodutos = registro.get(1), preVendas = registro.get(2),
						ttributacao = registro.get(3), cstestado = registro.get(4), aliquotasestado = registro.get(5);
				
				String codProdutoPreVenda = itemPreVenda.get(Mdl_Col_item_pv.i_itv_codigo_apr);
				boolean erroItem = false;

				//Verifica se o estoque do item ficará negativo
				if(Globais.getInteger(Glo.BLQ_ESTNEG) != 0 && !tipoMovimentoOperacao.equals("E")) {
					if(baixaEstoqueSerie == 0 && baixaEstoqueOperacao == 0) {
						Dao_Select selectProduto = new Dao_Select(Mdl_Tables.aprodutos);
						selectProduto.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, codProdutoPreVenda);
						Model produtoPreVenda = selectProduto.select(new Mdl_Col[]{Mdl_Col_aprodutos.cbarproduto, Mdl_Col_aprodutos.cqtde1produto, Mdl_Col_aprodutos.cqtde2produto,
								Mdl_Col_aprodutos.cqtde3produto, Mdl_Col_aprodutos.cqtde4produto, Mdl_Col_aprodutos.cqtde5produto, Mdl_Col_aprodutos.cqtde6produto,
								Mdl_Col_aprodutos.cqtde7produto, Mdl_Col_aprodutos.cqtde8produto, Mdl_Col_aprodutos.cqtde9produto, Mdl_Col_aprodutos.cqtde10produto,
								Mdl_Col_aprodutos.cqtde11produto, Mdl_Col_aprodutos.cqtde12produto, Mdl_Col_aprodutos.cqtde13produto, Mdl_Col_aprodutos.cqtde14produto,
								Mdl_Col_aprodutos.cqtde15produto, Mdl_Col_aprodutos.cqtde16produto, Mdl_Col_aprodutos.cqtde17produto, Mdl_Col_aprodutos.cqtde18produto,
								Mdl_Col_aprodutos.cqtde19produto, Mdl_Col_aprodutos.cqtde20produto, Mdl_Col_aprodutos.cqtde21produto, Mdl_Col_aprodutos.cqtde22produto,
								Mdl_Col_aprodutos.cqtde23produto, Mdl_Col_aprodutos.cqtde24produto, Mdl_Col_aprodutos.cqtde25produto, Mdl_Col_aprodutos.cqtde26produto,
								Mdl_Col_aprodutos.cqtde27produto, Mdl_Col_aprodutos.cqtde28produto, Mdl_Col_aprodutos.cqtde29produto, Mdl_Col_aprodutos.cqtde30produto,
								Mdl_Col_aprodutos.n_apr_qtde_31_estoque, Mdl_Col_aprodutos.n_apr_qtde_32_estoque, Mdl_Col_aprodutos.n_apr_qtde_33_estoque,
								Mdl_Col_aprodutos.n_apr_qtde_34_estoque, Mdl_Col_aprodutos.n_apr_qtde_35_estoque, Mdl_Col_aprodutos.n_apr_qtde_36_estoque,
								Mdl_Col_aprodutos.n_apr_qtde_37_estoque, Mdl_Col_aprodutos.n_apr_qtde_38_estoque, Mdl_Col_aprodutos.n_apr_qtde_39_estoque,
								Mdl_Col_aprodutos.n_apr_qtde_40_estoque, Mdl_Col_aprodutos.n_apr_qtde_41_estoque, Mdl_Col_aprodutos.n_apr_qtde_42_estoque,
								Mdl_Col_aprodutos.n_apr_qtde_43_estoque, Mdl_Col_aprodutos.n_apr_qtde_44_estoque, Mdl_Col_aprodutos.n_apr_qtde_45_estoque,
								Mdl_Col_aprodutos.n_apr_qtde_46_estoque, Mdl_Col_aprodutos.n_apr_qtde_47_estoque, Mdl_Col_aprodutos.n_apr_qtde_48_estoque,
								Mdl_Col_aprodutos.n_apr_qtde_49_estoque, Mdl_Col_aprodutos.n_apr_qtde_50_estoque
						}).get(0);
	
						double somaItem = 0.0;
						// Sums the quantities of uncancelled grid lines for the same product. A
						// line can carry either the internal code or the barcode, so both are
						// matched.
						for(int i = 0; i < tv_produtos.getItems().size(); i++) {
							if( !tv_produtos.getItems().get(i).getProduto().isCancelado() &&
									(tv_produtos.getItems().get(i).getProduto().getCodigo().equals(codProdutoPreVenda) ||
									tv_produtos.getItems().get(i).getProduto().getCodigo().equals(produtoPreVenda.get(Mdl_Col_aprodutos.cbarproduto))) ) {
								somaItem += tv_produtos.getItems().get(i).getProduto().getQuantidade();
							}
						}
						
						// camposEstoque is indexed by company code minus one: company 1 reads
						// index 0, company 3 reads index 2. This requires camposEstoque to be
						// filled first and to hold an entry for every company code.
						Mdl_Col_aprodutos campoEstoque = camposEstoque.get(Globais.getInteger(Glo.COD_EMPR) - 1);
						// The forecast subtracts what is already in the grid plus this row. For
						// example, stock 10, 4 units already listed and 7 on this row gives 10 -
						// (4 + 7) = -1, which triggers the messages below.
						double previsaoEstoque = produtoPreVenda.getDouble(campoEstoque) - (somaItem + itemPreVenda.getDouble(Mdl_Col_item_pv.n_itv_quantidade));
						if(previsaoEstoque < 0) {
							// Mode 1, or the release parameter set to 1, only warns; the item is
							// still sold.
							if(Globais.getInteger(Glo.BLQ_ESTNEG) == 1 || Globais.getInteger(Glo.i_par_lib_vda_est_negativo) == 1) {
								MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Estoque do item vai ficar negativo.\nProduto: "+codProdutoPreVenda);
							}
							// Mode 2 without the release parameter skips selling the item. The row
							// stays pending in the pre-sale, and the tax and limit checks below
							// still run for it.
							if(Globais.getInteger(Glo.BLQ_ESTNEG) == 2 && Globais.getInteger(Glo.i_par_lib_vda_est_negativo) == 0) {
								MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Estoque do item vai ficar negativo.\nProduto: "+codProdutoPreVenda+"\n\n"
										+ "O item não será carregado e ficará com quantidade pendente na Pré-Venda.");
								erroItem = true;
							}
						}
					}
				}

				//Configurando os atributos do item
				Grupo_Item = new Grupo_Item();
				// Tipo 1 selects the Simples Nacional group, where the tax class is a CSOSN. Any
				// other value uses the normal ICMS group with a CST.
				if(Grupo_Empresa.Tipo == 1) {
					//Simples Nacional
					Grupo_Item.ICMS_SIMPLES.Percentual_MVA = 0.0;
					// The first character of csittributacao is the origin digit. In the
					// normal-regime branch, characters 1 to 2 are the CST, so the string needs at
					// least three characters.
					Grupo_Item.ICMS_SIMPLES.Origem = Integer.parseInt(ttributacao.get(Mdl_Col_ttributacao.csittributacao).substring(0,1));
					// CSOSN codes are zero-padded to three digits, so 102 stays "102" and 5
					// becomes "005".
					Grupo_Item.ICMS_SIMPLES.CSOSN_Revenda = String.format("%03d", ttributacao.getInteger(Mdl_Col_ttributacao.i_atr_csosn));
					Grupo_Item.ICMS_SIMPLES.CSOSN_Consumo = String.format("%03d", ttributacao.getInteger(Mdl_Col_ttributacao.i_atr_csosn_consumo));
					Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS = ttributacao.getDouble(Mdl_Col_ttributacao.cicmtributacao);
					Grupo_Item.ICMS_SIMPLES.Percentual_red_BC_ICMS = ttributacao.getDouble(Mdl_Col_ttributacao.crictributacao);
					Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_ST = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_aliq_subs_venda);
					Grupo_Item.ICMS_SIMPLES.Percentual_Red_BC_ICMS_ST = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_red_base_icms_fora);
					Grupo_Item.ICMS_SIMPLES.Aliquota_Cred_Simples = Double.parseDouble(Globais.getString(Glo.n_tem_aliquota_simples));
					// A zero out-of-state CSOSN in cstestado means there is no state-specific
					// value, so the in-state resale CSOSN is used.
					if(cstestado.getInteger(Mdl_Col_cstestado.i_cst_csosn_revenda) != 0) {
						Grupo_Item.ICMS_SIMPLES.CSOSN_Fora_UF = String.format("%03d", cstestado.getInteger(Mdl_Col_cstestado.i_cst_csosn_revenda));
					} else {
						Grupo_Item.ICMS_SIMPLES.CSOSN_Fora_UF = Grupo_Item.ICMS_SIMPLES.CSOSN_Revenda;
					}
					// Out-of-state operations with finalidade 1 copy the in-state rates and the
					// consumption code into the "Fora" fields.
					if(!Grupo_Empresa.UF.equals(Grupo_Cliente.UF) && Nota.Get_Finalidade_Operacao() == 1) {
						Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_Fora = Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS;
						Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_ST_Fora = Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_ST;
						Grupo_Item.ICMS_SIMPLES.CSOSN_Fora_UF_Consumo = Grupo_Item.ICMS_SIMPLES.CSOSN_Consumo;
					}
				} else {
					//Regime Normal
					Grupo_Item.ICMS.Percentual_MVA = 0.0;
					Grupo_Item.ICMS.Origem = Integer.parseInt(ttributacao.get(Mdl_Col_ttributacao.csittributacao).substring(0,1));
					Grupo_Item.ICMS.CST_ICMS = String.format("%02d", Integer.parseInt(ttributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1,3)));
					Grupo_Item.ICMS.CST_ICMS_Revenda = String.format("%02d", Integer.parseInt(ttributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1,3)));
					Grupo_Item.ICMS.CST_ICMS_Consumo = String.format("%02d", Integer.parseInt(ttributacao.get(Mdl_Col_ttributacao.s_atr_cst_consumo).substring(1,3)));
					Grupo_Item.ICMS.Aliquota_ICMS = ttributacao.getDouble(Mdl_Col_ttributacao.cicmtributacao);
					Grupo_Item.ICMS.Percentual_red_BC_ICMS = ttributacao.getDouble(Mdl_Col_ttributacao.crictributacao);
					Grupo_Item.ICMS.Aliquota_ICMS_ST = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_aliq_subs_venda);
					Grupo_Item.ICMS.Percentual_Red_BC_ICMS_ST = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_red_base_icms_fora);
					Grupo_Item.ICMS.Percentual_ICMS_deferimento = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_perc_diferimento);
					// s_cst_cst is first read as an integer to test for zero, then its characters
					// 1 to 2 are parsed. The same three-character layout as csittributacao is
					// assumed.
					if(cstestado.getInteger(Mdl_Col_cstestado.s_cst_cst) != 0) {
						Grupo_Item.ICMS.CST_Fora_UF = String.format("%02d", Integer.parseInt(cstestado.get(Mdl_Col_cstestado.s_cst_cst).substring(1,3)));
					} else {
						Grupo_Item.ICMS.CST_Fora_UF = Grupo_Item.ICMS.CST_ICMS_Revenda;
					}
					if(!Grupo_Empresa.UF.equals(Grupo_Cliente.UF) && Nota.Get_Finalidade_Operacao() == 1) {
						Grupo_Item.ICMS.Aliquota_ICMS_Fora = Grupo_Item.ICMS.Aliquota_ICMS;
						Grupo_Item.ICMS.Aliquota_ICMS_ST_Fora = Grupo_Item.ICMS.Aliquota_ICMS_ST;
						Grupo_Item.ICMS.CST_Fora_UF_Consumo = Grupo_Item.ICMS.CST_ICMS_Consumo;
					}
				}
				Grupo_Item.ID_Produto = aprodutos.getInteger(Mdl_Col_aprodutos.ccodproduto);
				Grupo_Item.ID_Historico = itemPreVenda.getInteger(Mdl_Col_item_pv.i_itv_codigo);
				Grupo_Item.Quantidade = itemPreVenda.getDouble(Mdl_Col_item_pv.n_itv_quantidade);
				// Quantidade was assigned from this same column just above, so this comparison is
				// always true for every row sold.
				this.cargaTotalPreVenda = itemPreVenda.getDouble(Mdl_Col_item_pv.n_itv_quantidade) == Grupo_Item.Quantidade;
				Grupo_Item.Unidade = aprodutos.get(Mdl_Col_aprodutos.cuniproduto);
				Grupo_Item.Unitario = itemPreVenda.getDouble(Mdl_Col_item_pv.n_itv_valor_unitario);
				// Discount and surcharge are stored per row total. They are converted to per unit
				// and rescaled to the loaded quantity: a discount of 6 on 3 units loaded as 3
				// gives (6 / 3) * 3 = 6. A zero quantity divides by zero and yields NaN or
				// infinity.
				Grupo_Item.Desconto = ((itemPreVenda.getDouble(Mdl_Col_item_pv.n_itv_desconto) / itemPreVenda.getDouble(Mdl_Col_item_pv.n_itv_quantidade)) * Grupo_Item.Quantidade);
				Grupo_Item.Acrescimo = ((itemPreVenda.getDouble(Mdl_Col_item_pv.n_itv_acrescimo) / itemPreVenda.getDouble(Mdl_Col_item_pv.n_itv_quantidade)) * Grupo_Item.Quantidade);
				Grupo_Item.Descricao = aprodutos.get(Mdl_Col_aprodutos.cdesproduto);
				Grupo_Item.IAT = aprodutos.get(Mdl_Col_aprodutos.s_apr_iat);
				Grupo_Item.IPPT = aprodutos.get(Mdl_Col_aprodutos.s_apr_ippt);
				Grupo_Item.ID_Vendedor = itemPreVenda.getInteger(Mdl_Col_item_pv.i_itv_codigo_tve);
				Grupo_Item.NCM = aprodutos.get(Mdl_Col_aprodutos.i_apr_codigo_cnm);
				Grupo_Item.PIS.CST_PIS = String.format("%02d", ttributacao.getInteger(Mdl_Col_ttributacao.i_atr_cst_pis));
				Grupo_Item.PIS.Aliquota_PIS = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_perc_pis);
				Grupo_Item.COFINS.CST_COFINS = String.format("%02d", ttributacao.getInteger(Mdl_Col_ttributacao.i_atr_cst_cofins));
				Grupo_Item.COFINS.Aliquota_COFINS = ttributacao.getDouble(Mdl_Col_ttributacao.n_atr_perc_cofins);
				Grupo_Item.IPI.CST_IPI = String.format("%02d", ttributacao.getInteger(Mdl_Col_ttributacao.i_atr_cst_ipi));
				Grupo_Item.IPI.Aliquota_IPI = ttributacao.getDouble(Mdl_Col_ttributacao.cipitributacao);
				// Items without a barcode are identified by the pre-sale product code.
				if(aprodutos.get(Mdl_Col_aprodutos.cbarproduto).trim().isEmpty()) {
					Grupo_Item.Codigo = codProdutoPreVenda;
				} else {
					Grupo_Item.Codigo = aprodutos.get(Mdl_Col_aprodutos.cbarproduto);
				}
				//busca NCM e MVA
				Conexao.conectar();
				// The reduction columns hold 100 minus the stored reduction, but only when that
				// reduction is non-zero. A 30 reduction becomes 70, while 0 stays 0.
				PreparedStatement statement = Conexao.getConnection().prepareStatement(
						"SELECT coalesce(n_ncm_mva,0) AS n_ncm_mva, coalesce(n_mva_valor,0) AS n_mva_valor, CASE WHEN coalesce(n_ncm_reducao_mva,0) <> 0 "
						+ "THEN 100 - coalesce(n_ncm_reducao_mva,0) ELSE 0 END n_ncm_reducao_mva,CASE WHEN coalesce(n_mva_reducao_mva,0) <> 0 THEN 100 - "
						+ "coalesce(n_mva_reducao_mva,0) ELSE 0 END n_mva_reducao_mva_estado FROM ncm LEFT JOIN mvaestado ON s_mva_ncm = i_ncm_codigo AND "
						+ "s_mva_uf_destino = ? WHERE i_ncm_codigo = ?");
				statement.setString(1, Grupo_Cliente.UF.trim());
				statement.setString(2, aprodutos.get(Mdl_Col_aprodutos.i_apr_codigo_cnm).trim());
				OmmegaLog.sql(statement);
				ResultSet resultSet = statement.executeQuery();
				// Every product must have an NCM row, or the whole load stops. A missing mvaestado
				// row only turns the state MVA fields into 0 through coalesce.
				if(!resultSet.next()) {
					MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Nenhum registro retornou da busca na tabela de NCM.\nBusca: ");
					return false;
				}
				// If several rows match, the values from the last row are the ones kept.
				do {
					Grupo_Item.MVA.Percentual_MVA_NCM = Double.parseDouble(resultSet.getString("n_ncm_mva"));
					Grupo_Item.MVA.Percentual_MVA_ESTADO = Double.parseDouble(resultSet.getString("n_mva_valor"));
					Grupo_Item.MVA.Percentual_MVA_Reduzido_NCM = Double.parseDouble(resultSet.getString("n_ncm_reducao_mva"));
					Grupo_Item.MVA.Percentual_MVA_Reduzido_ESTADO = Double.parseDouble(resultSet.getString("n_mva_reducao_mva_estado"));
				} while (resultSet.next());
				//fim busca NCM e MVA
				//"Selecionar" tipo de produto
				switch(aprodutos.getInteger(Mdl_Col_aprodutos.ctipproduto)) {
					case 4 : 
					case 3 :
					case 1 :	Grupo_Item.Tipo_Produto = 2;// Nota de Serviço
					break;
					case 2 :	Grupo_Item.Tipo_Produto = 3;
					break;
					case 0 :	Grupo_Item.Tipo_Produto = 1;
					break;
				}
				// Services need an ISS rate for the current company and this tax class. The first
				// matching row is used, and having none aborts the load.
				if(Grupo_Item.Tipo_Produto == 2) {
					Dao_Select selectIss = new Dao_Select(Mdl_Tables.iss);
					selectIss.addWhere(null, Mdl_Col_iss.i_iss_codigo_atr, Tipo_Operacao.IGUAL, ttributacao.getInteger(Mdl_Col_ttributacao.ccodtributacao));
					selectIss.addWhere(Tipo_Condicao.AND, Mdl_Col_iss.i_iss_codigo_tem, Tipo_Operacao.IGUAL, Globais.getInteger(Glo.COD_EMPR));
					List<Model> listaSelectselectIss = selectIss.select(new Mdl_Col[]{Mdl_Col_iss.n_iss_percentual});
					Model iss = null;
					if(listaSelectselectIss.size() > 0) {
						iss = listaSelectselectIss.get(0);
					}
					if(iss == null) {
						MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Nenhum registro retornou da busca na tabela de iss.\nBusca: "+tf_buscaProduto.getText());
						return false;
					}
					Grupo_Item.ISSQN.Aliquota_ISSQN = iss.getDouble(Mdl_Col_iss.n_iss_percentual);
					Grupo_Item.ISSQN.CST_ISSQN = "N";
					if(!verificaServicoNfce(aprodutos)) {
						return false;
					}
				}
				// Auditing is skipped when validaDados is false.
				if(validaDados) {
					if(!Auditor.Audita_Item(Grupo_Item)) {
						MensagemConfirmacaoController.criar(this.getStage()).showAndWait(
								"Erro ao auditar dados do Item.\n"+
								"Retorno: "+Auditor.Get_Error_Code()+"\n"+
								"Erro: "+Auditor.Get_Error()+"\n"+
								"Funçao: "+Auditor.Get_Error_Function());
						return false;
					}
				}
				// Checks the net line value, unit price times quantity minus discount plus
				// surcharge, against the limit for the customer. If it fails, the user must choose
				// a customer other than "CONSUMIDOR", otherwise the load stops.
				if(!verificaValorConsumidorNfce(Grupo_Cliente.Nome, (Grupo_Item.Unitario * Grupo_Item.Quantidade) - Grupo_Item.Desconto + Grupo_Item.Acrescimo)) {
					selecionaCliente();
					if(Grupo_Cliente.Nome.equalsIgnoreCase("CONSUMIDOR")) {
						MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Cliente CONSUMIDOR não alterado.");
						return false;
					}
				}
				// The same net line value must also pass the overall NFC-e maximum.
				if(!verificaValorMaxNfce( (Grupo_Item.Unitario * Grupo_Item.Quantidade) - Grupo_Item.Desconto + Grupo_Item.Acrescimo)) return false;

				// The subtotal and grid are updated only after Nota has accepted the item, so they
				// match what Nota sold.
				if(!erroItem) {
					if(!Nota.Vende_Item(Grupo_Item) ) {
						OmmegaLog.debug();
						MensagemConfirmacaoController.criar(this.getStage()).showAndWait(
								"Erro ao vender item.\n"+
								"Retorno: "+Nota.Get_Error_Code()+"\n"+
								"Erro: "+Nota.Get_Error()+"\n"+
								"Função: "+Nota.Get_Error_Function());
						return false;
					}
	
					calcularSubTotal();
					addItemTableView();
				}
			}
			// Only lowers cargaTotalPreVenda when the join returned fewer rows than the COUNT.
			// Rows skipped because of negative stock still raise cont, so they do not count as a
			// partial load here.
			if(cont < qtdeItensPreVendaBd) {
				this.cargaTotalPreVenda = false;
			}
			return true;
		} catch (NoQueryException | SQLException ex) {
			MensagemConfirmacaoController.criar(this.getStage()).showAndWait(ex);
			return false;
		}
	}

}
