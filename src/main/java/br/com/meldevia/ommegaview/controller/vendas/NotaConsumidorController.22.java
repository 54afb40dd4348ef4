package br.com.meldevia.ommegaview.controller.vendas;
import br.com.meldevia.classevenda.funcoes.venda.Classe_Auditoria;
import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Cliente;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Empresa;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Item;
import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_cstestado;
import br.com.meldevia.mkcode.models.Mdl_Col_iss;
import br.com.meldevia.mkcode.models.Mdl_Col_ttributacao;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.funcao.Funcao;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.DetalheItemController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.NotaFiscalCpfCnpjConsumidorController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.util.venda.MetodosUteisVenda;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;
import br.com.meldevia.utilformatavalida.Validacao;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import javafx.fxml.FXML;
import javafx.scene.control.TableView;
import javafx.util.Pair;

public class NotaConsumidorController extends Controller {

	/*****************************************************************************************************
	* DECLARAÇÕES
	******************************************************************************************************/

	//Tela Digitação de Produtos
	@FXML private TextFieldValor<String> tf_buscaProduto;
	@FXML private TableView<ObjetoTabela> tv_produtos;

	private ArrayList<String> listaBuffer = null;

	private ArrayList<Mdl_Col_aprodutos> camposEstoque = null;

	private int contItem = 0;
	private boolean validaDados = true;
	private boolean carregandoKit = false;
	private double descontoKit = 0;

	private String tipoMovimentoOperacao;
	private int baixaEstoqueOperacao;
	private int baixaEstoqueSerie;

	private Model licenca;

	//Grupos
	private Grupo_Cliente Grupo_Cliente;
	private Grupo_Empresa Grupo_Empresa;
	private Grupo_Item Grupo_Item;

	//Classes
	private Classe_Venda Nota = new Classe_Venda();
	private Classe_Auditoria Auditor = new Classe_Auditoria();

	private NotaFiscalCpfCnpjConsumidorController notaFiscalCpfCnpj;

	private boolean produtoEscolhidoPelaTela = false;

	/*****************************************************************************************************
	* MÉTODOS TELA
	******************************************************************************************************/

	private boolean passaProduto(String Produto, String Quantidade, Grupo_Item itemCopia){
		if(verificaCampos() && !Produto.trim().isEmpty()){

			if(contItem == 0 && itemCopia == null && !carregandoKit){
				if(Grupo_Cliente.Nome.equalsIgnoreCase("CONSUMIDOR")){
					if(MensagemConfirmacaoController.criar(getStage()).showAndWait("Deseja incluir o CPF/CNPJ ao cliente consumidor?", new TipoBotao[]{TipoBotao.SIM,TipoBotao.NAO}) == TipoBotao.SIM){
						handleInclusaoCpfCnpj();
					}
				} else {
					notaFiscalCpfCnpj.limpaValores();
				}
			}

			Produto = Produto.replace("'", "");
			listaBuffer.add(Produto);

			// The outer loop runs its body exactly once: flag starts false, and the update sets it
			// true after the first pass.
			for(boolean flag = false; !flag; flag = true){
				for(String registro: listaBuffer) {
					try{
						boolean codigoEtiqueta = false;
						// A balance label is taken only when the parameter is on and the code is a
						// valid 13-digit EAN starting with "2", so ordinary barcodes beginning
						// with 2 but failing the check digit fall through as plain codes.
						if(Globais.getInteger(Glo.i_tem_etiqueta_balanca) == 1 && registro.substring(0, 1).equals("2") &&  registro.length() == 13 && Validacao.EAN.valida(registro)){
							// Positions come from the config file; when it yields null or any
							// position is 0, the fixed layout below is used instead.
							int[] posicoes = leituraArquivoConfigIni();
							int codProdIni = 0;
							int codProdFin = 0;
							int valPesIni = 0;
							int valPesFin = 0;

							if(posicoes != null){
								codProdIni = posicoes[0];
								codProdFin = posicoes[1];
								valPesIni = posicoes[2];
								valPesFin = posicoes[3];
							}

							// With this parameter at 0 the label carries a weight in thousandths,
							// e.g. "2123456012345" gives digits 7..12 "01234" = 1.234 and product
							// code "123456".
							if(Globais.getInteger(Glo.i_par_qtd_val_cod_barra) == 0){
								if(codProdIni == 0 || codProdFin == 0 || valPesIni == 0 || valPesFin == 0){
									Double valorEtiqueta = Double.parseDouble(registro.substring(7, 12)) / 1000;
									Quantidade = String.valueOf(valorEtiqueta);
									registro = registro.substring(1, 7);
								} else {
									Double valorEtiqueta = Double.parseDouble(registro.substring(valPesIni,valPesFin)) / 1000;
									Quantidade = String.valueOf(valorEtiqueta);
									registro = registro.substring(codProdIni,codProdFin);
								}
							} else {
								// Otherwise the label carries a price in hundredths, e.g. "01234"
								// = 12.34; codigoEtiqueta makes the quantity be derived later by
								// dividing this value by the unit price.
								if(codProdIni == 0 || codProdFin == 0 || valPesIni == 0 || valPesFin == 0){
									Double valorEtiqueta = Double.parseDouble(registro.substring(7, 12)) / 100;
									Quantidade = String.valueOf(valorEtiqueta);
									registro = registro.substring(1, 7);
									codigoEtiqueta = true;
								} else {
									Double valorEtiqueta = Double.parseDouble(registro.substring(valPesIni,valPesFin)) / 100;
									Quantidade = String.valueOf(valorEtiqueta);
									registro = registro.substring(codProdIni,codProdFin);
									codigoEtiqueta = true;
								}
							}
						}

						//Produto escolhido pela tela do visualizar produto
						if(!this.produtoEscolhidoPelaTela){
							try{
								// A null result from the lookup is reported as product not found
								// or inactive, and the whole call ends.
								registro = new Funcao(Funcao.FuncaoBanco.busca_produto, new Object[]{registro,Globais.getString(Glo.s_tem_sequencia_busca_produto)}).run().get(0).toString();
							} catch(NullPointerException ex){
								MensagemConfirmacaoController.criar(getStage()).showAndWait("Produto não encontrado ou inativo.");
								limpaCamposBuscaProduto();
								return false;
							}
						}


						/*
						 * BUSCA DADOS DO PRODUTO NO BANCO DE DADOS
						 */

						Pair<Model, String> par = MetodosUteisVenda.buscarProdutoMesmo(Integer.parseInt(registro), Quantidade);
						Model produto = par.getKey();
						Quantidade = par.getValue();

						String aux = MetodosUteisVenda.verificarCNPJRelevanteDoProduto(produto);
						// A non-empty message means the product cannot be sold under the relevant
						// CNPJ rule; the kit flag is reset so the next entry starts clean.
						if(!aux.isEmpty()){
							MensagemConfirmacaoController.criar(getStage()).showAndWait(aux);
							limpaCamposBuscaProduto();
							carregandoKit = false;
							return false;
						}

						//Verifica produto é inativo
						if(produto.getInteger(Mdl_Col_aprodutos.csitproduto) == 1){
							MensagemConfirmacaoController.criar(getStage()).showAndWait("Produto Inativo.");
							// An inactive product is skipped and the remaining buffered codes are
							// still processed.
							continue;
						}

						//Verifica produto é um kit
						if(produto.getInteger(Mdl_Col_aprodutos.i_apr_kit) == 1 && !carregandoKit){
							// A kit replaces the buffer with its components through cargaKit, and
							// this call returns false because the kit itself is never sold as an
							// item.
							listaBuffer.clear();
							cargaKit(registro);
							carregandoKit = false;
							return false;
						} else if(produto.getInteger(Mdl_Col_aprodutos.i_apr_kit) == 1 && carregandoKit){

							//Não permite o carregamento de um kit dentro de um kit
							MensagemConfirmacaoController.criar(getStage()).showAndWait("Produto com kit configurado não pode ser carregado em outro kit.\nProduto: %s - %s.", registro, produto.get(Mdl_Col_aprodutos.cdesproduto));
							limpaCamposBuscaProduto();
							carregandoKit = false;
							return false;

						} else {

							//Popula objeto do produto/item
							Grupo_Item = new Grupo_Item();

							Grupo_Item.ID_Produto = produto.getInteger(Mdl_Col_aprodutos.ccodproduto);
							// Without a barcode on file, the code the operator typed or read from
							// the label is kept as the item code.
							if(produto.get(Mdl_Col_aprodutos.cbarproduto).trim().isEmpty()){
								Grupo_Item.Codigo = registro;
							} else {
								Grupo_Item.Codigo = produto.get(Mdl_Col_aprodutos.cbarproduto);
							}
							if(Globais.getInteger(Glo.i_par_descricao_imp_cupom) == 1 && !produto.get(Mdl_Col_aprodutos.s_apr_desc_reduzida).isEmpty()){
								Grupo_Item.Descricao = produto.get(Mdl_Col_aprodutos.s_apr_desc_reduzida);
							} else {
								Grupo_Item.Descricao = produto.get(Mdl_Col_aprodutos.cdesproduto);
							}
							Grupo_Item.ID_Vendedor = Nota.Get_Dados_Vendedor().Codigo;
							// Any value other than "P" is stored as "T", so these fields only ever
							// hold "P" or "T".
							Grupo_Item.IAT = produto.get(Mdl_Col_aprodutos.s_apr_iat).equals("P") ? produto.get(Mdl_Col_aprodutos.s_apr_iat) : "T";
							Grupo_Item.IPPT = produto.get(Mdl_Col_aprodutos.s_apr_ippt).equals("P") ? produto.get(Mdl_Col_aprodutos.s_apr_ippt) : "T";
							Grupo_Item.NCM = produto.get(Mdl_Col_aprodutos.i_apr_codigo_cnm);
							// Product types 3 and 4 are mapped to 2, the same as service, so they
							// also go through the ISSQN lookup below; other types leave
							// Tipo_Produto unchanged.
							switch((int) produto.getInteger(Mdl_Col_aprodutos.ctipproduto)){
							case 0:      
								Grupo_Item.Tipo_Produto = 1; //produto
								break;

							case 1:      
								Grupo_Item.Tipo_Produto = 2; //servico
								break;

							case 2:      
								Grupo_Item.Tipo_Produto = 3; //taxa
								break;

							case 3:
								Grupo_Item.Tipo_Produto = 2;
								break;

							case 4:
								Grupo_Item.Tipo_Produto = 2;
								break;
							}

							Grupo_Item.Unidade = produto.get(Mdl_Col_aprodutos.cuniproduto);

							Dao_Select selectTributacao = new Dao_Select(Mdl_Tables.ttributacao);
							selectTributacao.addWhere(null, Mdl_Col_ttributacao.ccodtributacao, Tipo_Operacao.IGUAL, produto.getInteger(Mdl_Col_aprodutos.ctriproduto));
							List<Model> listaSelectTributacao = selectTributacao.select(Mdl_Col_ttributacao.ccodtributacao, Mdl_Col_ttributacao.i_atr_cst_pis,Mdl_Col_ttributacao.n_atr_perc_pis,					
									Mdl_Col_ttributacao.i_atr_cst_cofins,Mdl_Col_ttributacao.n_atr_perc_cofins,Mdl_Col_ttributacao.i_atr_cst_ipi,Mdl_Col_ttributacao.cipitributacao,Mdl_Col_ttributacao.csittributacao,
									Mdl_Col_ttributacao.i_atr_csosn,Mdl_Col_ttributacao.i_atr_csosn_consumo,Mdl_Col_ttributacao.crictributacao,Mdl_Col_ttributacao.n_atr_aliq_subs_venda,
									Mdl_Col_ttributacao.n_atr_red_base_icms_fora,Mdl_Col_ttributacao.cicmtributacao,Mdl_Col_ttributacao.s_atr_cst_consumo,Mdl_Col_ttributacao.n_atr_perc_diferimento);
							// Only the first tax row is used; with none the item is refused.
							if(listaSelectTributacao.size() > 0){
								Model tributacao = listaSelectTributacao.get(0);

								Dao_Select selectCstEstado = new Dao_Select(Mdl_Tables.cstestado);
								selectCstEstado.addWhere(null, Mdl_Col_cstestado.i_cst_codigo_apr, Tipo_Operacao.IGUAL, produto.getInteger(Mdl_Col_aprodutos.ccodproduto));
								// The per-state CST override is looked up for the client's UF;
								// when absent the item's own revenue CST/CSOSN is reused for
								// out-of-state values.
								selectCstEstado.addWhere(Tipo_Condicao.AND, Mdl_Col_cstestado.s_cst_uf, Tipo_Operacao.IGUAL, Grupo_Cliente.UF);
								List<Model> listaSelectCstEstado = selectCstEstado.select(Mdl_Col_cstestado.i_cst_csosn_revenda,Mdl_Col_cstestado.s_cst_cst);
								Model cstEstado = null;
								if(listaSelectCstEstado.size() > 0){
									cstEstado = listaSelectCstEstado.get(0);
								}

								Grupo_Item.PIS.CST_PIS = String.format("%02d", tributacao.getInteger(Mdl_Col_ttributacao.i_atr_cst_pis));
								Grupo_Item.PIS.Aliquota_PIS = tributacao.getDouble(Mdl_Col_ttributacao.n_atr_perc_pis);
								Grupo_Item.COFINS.CST_COFINS = String.format("%02d", tributacao.getInteger(Mdl_Col_ttributacao.i_atr_cst_cofins));
								Grupo_Item.COFINS.Aliquota_COFINS = tributacao.getDouble(Mdl_Col_ttributacao.n_atr_perc_cofins);
								
								Grupo_Item.IPI.CST_IPI = String.format("%02d", tributacao.getInteger(Mdl_Col_ttributacao.i_atr_cst_ipi));
								Grupo_Item.IPI.Aliquota_IPI = tributacao.getDouble(Mdl_Col_ttributacao.cipitributacao);

								if(Grupo_Empresa.Tipo == 1){ //EMPRESA TIPO SIMPLES NACIONAL

									Grupo_Item.ICMS_SIMPLES.Percentual_MVA = 0.0;
									// csittributacao is read positionally: the first character is
									// the origin, characters 1..3 the CST, e.g. "060" gives origin
									// 0 and CST "60".
									Grupo_Item.ICMS_SIMPLES.Origem = Integer.parseInt(tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(0, 1));
									Grupo_Item.ICMS_SIMPLES.CSOSN_Revenda = String.format("%03d", tributacao.getInteger(Mdl_Col_ttributacao.i_atr_csosn));
									Grupo_Item.ICMS_SIMPLES.CSOSN_Consumo = String.format("%03d", tributacao.getInteger(Mdl_Col_ttributacao.i_atr_csosn_consumo));
									Grupo_Item.ICMS_SIMPLES.Percentual_red_BC_ICMS = tributacao.getDouble(Mdl_Col_ttributacao.crictributacao);
									Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_ST = tributacao.getDouble(Mdl_Col_ttributacao.n_atr_aliq_subs_venda);
									Grupo_Item.ICMS_SIMPLES.Percentual_Red_BC_ICMS_ST = tributacao.getDouble(Mdl_Col_ttributacao.n_atr_red_base_icms_fora);
									Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS = tributacao.getDouble(Mdl_Col_ttributacao.cicmtributacao);
									Grupo_Item.ICMS_SIMPLES.Aliquota_Cred_Simples = Double.parseDouble(Globais.getString(Glo.n_tem_aliquota_simples));

									if(cstEstado != null && cstEstado.getInteger(Mdl_Col_cstestado.i_cst_csosn_revenda) != 0){
										Grupo_Item.ICMS_SIMPLES.CSOSN_Fora_UF = String.format("%03d", cstEstado.getInteger(Mdl_Col_cstestado.i_cst_csosn_revenda));
									} else {
										Grupo_Item.ICMS_SIMPLES.CSOSN_Fora_UF = Grupo_Item.ICMS_SIMPLES.CSOSN_Revenda;
									}

									Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_Fora = Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS;
									Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_ST_Fora = Grupo_Item.ICMS_SIMPLES.Aliquota_ICMS_ST;
									Grupo_Item.ICMS_SIMPLES.CSOSN_Fora_UF_Consumo = Grupo_Item.ICMS_SIMPLES.CSOSN_Consumo;

								} else { //DEMAIS EMPRESAS

									Grupo_Item.ICMS.Percentual_MVA = 0.0;
									Grupo_Item.ICMS.Origem = Integer.parseInt(tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(0, 1));
									Grupo_Item.ICMS.CST_ICMS = String.format("%02d", Integer.parseInt(tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3)));
									Grupo_Item.ICMS.CST_ICMS_Revenda = String.format("%02d", Integer.parseInt(tributacao.get(Mdl_Col_ttributacao.csittributacao).substring(1, 3)));
									// The consumption CST is taken from characters 1..3 as well,
									// so s_atr_cst_consumo must hold at least three characters or
									// parsing throws and the item is refused.
									Grupo_Item.ICMS.CST_ICMS_Consumo = String.format("%02d", Integer.parseInt(tributacao.get(Mdl_Col_ttributacao.s_atr_cst_consumo).substring(1, 3)));
									Grupo_Item.ICMS.Aliquota_ICMS = tributacao.getDouble(Mdl_Col_ttributacao.cicmtributacao);
									Grupo_Item.ICMS.Percentual_red_BC_ICMS = tributacao.getDouble(Mdl_Col_ttributacao.crictributacao);
									Grupo_Item.ICMS.Aliquota_ICMS_ST = tributacao.getDouble(Mdl_Col_ttributacao.n_atr_aliq_subs_venda);
									Grupo_Item.ICMS.Percentual_Red_BC_ICMS_ST = tributacao.getDouble(Mdl_Col_ttributacao.n_atr_red_base_icms_fora);
									Grupo_Item.ICMS.Percentual_ICMS_deferimento = tributacao.getDouble(Mdl_Col_ttributacao.n_atr_perc_diferimento);

									if(cstEstado != null && cstEstado.getInteger(Mdl_Col_cstestado.s_cst_cst) != 0){
										Grupo_Item.ICMS.CST_Fora_UF = String.format("%02d", Integer.parseInt(cstEstado.get(Mdl_Col_cstestado.s_cst_cst).substring(1, 3)));
									} else {
										Grupo_Item.ICMS.CST_Fora_UF = Grupo_Item.ICMS.CST_ICMS_Revenda;
									}

									// Out-of-state ICMS rates are filled only when the company and
									// client UFs differ and the operation purpose is 1.
									if(!Grupo_Empresa.UF.equals(Grupo_Cliente.UF) && Nota.Get_Finalidade_Operacao() == 1){
										Grupo_Item.ICMS.Aliquota_ICMS_Fora = Grupo_Item.ICMS.Aliquota_ICMS;
										Grupo_Item.ICMS.Aliquota_ICMS_ST_Fora = Grupo_Item.ICMS.Aliquota_ICMS_ST;
										Grupo_Item.ICMS.CST_Fora_UF_Consumo = Grupo_Item.ICMS.CST_ICMS_Consumo;
									}
								}

								/*
								 * BUSCA O PREÇO DO PRODUTO NA TABELA DE PREÇOS
								 */

								Grupo_Item.Unitario = selecionaPrecoTabela(produto);

								/* 
								 * verifica se setou um valor corretamente, caso não
								 * permanece com o preço usado anteriormente
								 */
								if(itemCopia != null && Grupo_Item.Unitario <= 0){
									MensagemConfirmacaoController.criar(getStage()).showAndWait("Produto com valor unitário igual a zero para a tabela de preço escolhida.\nSerá mantido o preço da tabela selecionada anteriormente.\n" 
											+ "Item: " + (contItem + 1) +"\nProduto: " + Grupo_Item.ID_Produto + " - " + Grupo_Item.Descricao);
									Grupo_Item.Unitario = itemCopia.Unitario;
								}

								/* 
								 * Se a etiqueta da balança traz o valor, calcula a quantidade pelo preço unitário
								 * Caso contrário atribui a quantidade digitada
								 */
								if(codigoEtiqueta){
									// A price label divided by the unit price gives the weight,
									// e.g. 12.34 / 9.87 = 1.250 to three decimals.
									Grupo_Item.Quantidade = Utilitarios.round(Double.parseDouble(Quantidade) / Grupo_Item.Unitario,3);
								} else {
									Grupo_Item.Quantidade = Double.parseDouble(Quantidade);
								}

								/*
								 * Verifica venda fracionada proibida
								 */
								if((Grupo_Item.Quantidade % 1) > 0 && produto.getInteger(Mdl_Col_aprodutos.n_apr_permite_venda_fracionada) == 0){
									MensagemConfirmacaoController.criar(getStage()).showAndWait("Venda de quantidade fracionada proibida para este produto.");
									limpaCamposBuscaProduto();
									return false;
								}

								/*
								 * BUSCA O DESCONTO DE PROMOÇÃO DO PRODUTO
								 */

								double percDescontoPromocaoItem = verificaPromocaoProduto(produto);

								/*
								 * QUERY BANCO DE DADOS
								 * Busca MVA do NCM e do estado de destino
								 */
								Conexao.conectar();
								// Reductions are stored as the remaining percentage: a reduction
								// of 30 yields 70, while 0 stays 0 to mean no reduction.
								PreparedStatement statement = Conexao.getConnection().prepareStatement("select coalesce(n_ncm_mva,0) as n_ncm_mva , coalesce(n_mva_valor,0) as n_mva_valor, case when coalesce(n_ncm_reducao_mva,0) <> 0 then 100 - coalesce(n_ncm_reducao_mva,0) else 0 end n_ncm_reducao_mva ,case when coalesce(n_mva_reducao_mva,0) <> 0 then 100 - coalesce(n_mva_reducao_mva,0) else 0 end n_mva_reducao_mva_estado"
										+" from ncm left join mvaestado on s_mva_ncm = i_ncm_codigo and s_mva_uf_destino = ? where i_ncm_codigo = ?");
								statement.setString(1, Grupo_Cliente.UF.trim());
								statement.setString(2, produto.get(Mdl_Col_aprodutos.i_apr_codigo_cnm).trim());
								ResultSet resultSet = statement.executeQuery();
								if(resultSet.next()){
									// If several rows come back, the last one's values are kept.
									do{
										Grupo_Item.MVA.Percentual_MVA_NCM = Double.parseDouble(resultSet.getString("n_ncm_mva"));
										Grupo_Item.MVA.Percentual_MVA_ESTADO = Double.parseDouble(resultSet.getString("n_mva_valor"));
										Grupo_Item.MVA.Percentual_MVA_Reduzido_NCM = Double.parseDouble(resultSet.getString("n_ncm_reducao_mva"));
										Grupo_Item.MVA.Percentual_MVA_Reduzido_ESTADO = Double.parseDouble(resultSet.getString("n_mva_reducao_mva_estado"));
									}while(resultSet.next());
								} else {
									MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhum registro retornou da busca na tabela de NCM.\nBusca: ");
									limpaCamposBuscaProduto();
									return false;
								}

								//ISSQN
								if(Grupo_Item.Tipo_Produto == 2){
									Dao_Select selectIss = new Dao_Select(Mdl_Tables.iss);
									selectIss.addWhere(null, Mdl_Col_iss.i_iss_codigo_atr, Tipo_Operacao.IGUAL, tributacao.getInteger(Mdl_Col_ttributacao.ccodtributacao));
									selectIss.addWhere(Tipo_Condicao.AND, Mdl_Col_iss.i_iss_codigo_tem, Tipo_Operacao.IGUAL, Globais.getInteger(Glo.COD_EMPR));
									List<Model> listaSelectselectIss = selectIss.select(Mdl_Col_iss.n_iss_percentual);
									Model iss = null;
									if(listaSelectselectIss.size() > 0){
										iss = listaSelectselectIss.get(0);
									}

									if(iss != null){
										Grupo_Item.ISSQN.Aliquota_ISSQN = iss.getDouble(Mdl_Col_iss.n_iss_percentual);
										Grupo_Item.ISSQN.CST_ISSQN = "N";

										if(!verificaServicoNfce(produto)){
											limpaCamposBuscaProduto();
											return false;
										}

									} else {
										MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhum registro retornou da busca na tabela de iss.\nBusca: " + tf_buscaProduto.getText());
										limpaCamposBuscaProduto();
										return false;
									}
								}

								final double percentualPromocaoItem = percDescontoPromocaoItem;

								//Exibe janela de detalhe do item apenas quando o parâmetro de desconto por item estiver habilitado
								if(Globais.getInteger(Glo.i_par_utiliza_desc_item) == 1 && produto.getInteger(Mdl_Col_aprodutos.i_apr_kit) == 0 && !carregandoKit && itemCopia == null){

									DetalheItemController detalheItem = setTela(DetalheItemController.class, getStage(), false);
									detalheItem.setInformacoesProduto(Grupo_Item, produto.getInteger(Mdl_Col_aprodutos.n_apr_permite_venda_fracionada) == 1, 
											produto.getInteger(Mdl_Col_aprodutos.cperaltvenda) == 1, percentualPromocaoItem, 
											produto.getDouble(Mdl_Col_aprodutos.cpcuproduto), produto.getDouble(Mdl_Col_aprodutos.preco_minimo),licenca,Nota.Get_Dados_Vendedor().Codigo);
									detalheItem.showAndWait();

									//Verifica se foi fechado
									if(detalheItem.getGrupo_Item()==null){
										Grupo_Item = new Grupo_Item();
										limpaCamposBuscaProduto();
										return false;
									} else {
										Grupo_Item = detalheItem.getGrupo_Item();
									}

								} else {

									/*
									 * Verifica o parâmetro i_tem_gera_codigos_prod
									 * e se o valor de promoção do item não está zerado
									 */
									if(Globais.getInteger(Glo.i_tem_gera_codigos_prod) == 1 && percentualPromocaoItem != 0){

										//Calcula o desconto pela diferença entre o unitário e o valor da promoção
										Grupo_Item.Desconto = (Grupo_Item.Unitario - percentualPromocaoItem) * Grupo_Item.Quantidade;
									} else {

										//Calcula a porcentagem do desconto sobre o total do item
										Grupo_Item.Desconto = ((Grupo_Item.Unitario * percentualPromocaoItem)/100) * Grupo_Item.Quantidade;
									}
									Grupo_Item.Desconto = Utilitarios.round(2, Grupo_Item.Desconto);
								}

								/*
								 * ATRIBUI O CÓDIGO DE PROMOÇÃO DO ITEM
								 */

								codigoPromocao(produto, Grupo_Item, percentualPromocaoItem);

								//Desconto do kit
								if(carregandoKit && produto.getInteger(Mdl_Col_aprodutos.tot_imp_venda) == 0){
									Grupo_Item.Desconto = ((descontoKit*Grupo_Item.Unitario) / 100) * Grupo_Item.Quantidade;
								}

								//Estoque negativo
								if(Globais.getInteger(Glo.BLQ_ESTNEG) != 0 && !tipoMovimentoOperacao.equals("E") && baixaEstoqueSerie == 0 && baixaEstoqueOperacao == 0){

									// Sums the quantity of this same code already on the grid,
									// ignoring cancelled lines, so repeated entries are checked
									// cumulatively against stock.
									double somaItem = 0;
									for(int i = 0; i < tv_produtos.getItems().size(); i++){
										if(!tv_produtos.getItems().get(i).getProduto().isCancelado()){
											if(tv_produtos.getItems().get(i).getProduto().getCodigo().equals(String.valueOf(Grupo_Item.Codigo))){
												somaItem += tv_produtos.getItems().get(i).getProduto().getQuantidade();
											}
										}
									}

									// The stock field list is indexed by company code minus one,
									// so company 1 maps to index 0.
									Mdl_Col_aprodutos campoEstoque = camposEstoque.get(Globais.getInteger(Glo.COD_EMPR) - 1); //retorna o campo de estoque da empresa atual
									double previsaoEstoque = produto.getDouble(campoEstoque) - (somaItem + Grupo_Item.Quantidade);
									if(previsaoEstoque < 0){
										// Mode 2 blocks the sale unless negative-stock release is
										// enabled; any other non-zero mode only warns.
										if(Globais.getInteger(Glo.BLQ_ESTNEG) == 2 && Globais.getInteger(Glo.i_par_lib_vda_est_negativo) == 0){
											limpaCamposBuscaProduto();
											MensagemConfirmacaoController.criar(getStage()).showAndWait("Estoque do item vai ficar negativo.\nA venda de itens com estoque negativo está bloqueada.");
											return false;
										} else {
											MensagemConfirmacaoController.criar(getStage()).showAndWait("Estoque do item vai ficar negativo.");
										}
									}
								}

								if(validaDados && !Auditor.Audita_Item(Grupo_Item)){
									MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao auditar dados do Item.\nRetorno: " + Auditor.Get_Error_Code() + "\n" + "Erro: " + Auditor.Get_Error() + "\n" + "Funçao: " + Auditor.Get_Error_Function());
									limpaCamposBuscaProduto();
									return false;
								}

								//Verifica finalidade venda e se usa cliente consumidor
								if(!verificaValorConsumidorNfce(Grupo_Cliente.Nome,((Grupo_Item.Unitario*Grupo_Item.Quantidade)-Grupo_Item.Desconto)+Grupo_Item.Acrescimo)){
									selecionaCliente();
									if(Grupo_Cliente.Nome.equalsIgnoreCase("CONSUMIDOR")){
										MensagemConfirmacaoController.criar(getStage()).showAndWait("Cliente CONSUMIDOR não alterado.");
										limpaCamposBuscaProduto();
										return false;
									}
								}

								if(!verificaValorMaxNfce(((Grupo_Item.Unitario*Grupo_Item.Quantidade)-Grupo_Item.Desconto)+Grupo_Item.Acrescimo)){
									limpaCamposBuscaProduto();
									return false;
								}

								//Grava descrição e percentual desconto em novos itens
								if(itemCopia != null){

									Grupo_Item.Descricao = itemCopia.Descricao;

									// Only when no discount is set, the copied item's discount is
									// carried over as a percentage of its gross total, e.g. 5.00
									// on 50.00 is 10%, applied to the new quantity times unit
									// price.
									if(Grupo_Item.Desconto == 0){
										double desconto = Double.parseDouble(Formatacao.VALOR.formata(3, Double.valueOf(((itemCopia.Desconto * 100) / itemCopia.Total_Bruto))));
										Grupo_Item.Desconto = Utilitarios.round(Double.valueOf((desconto * (Grupo_Item.Quantidade * Grupo_Item.Unitario)) / 100),2);
									}

									if(Grupo_Item.Acrescimo == 0){
										double acrescimo = Double.parseDouble(Formatacao.VALOR.formata(3, Double.valueOf(((itemCopia.Acrescimo * 100) / itemCopia.Total_Bruto))));
										Grupo_Item.Acrescimo = Utilitarios.round(Double.valueOf((acrescimo * (Grupo_Item.Quantidade * Grupo_Item.Unitario)) / 100),2);
									}
								}

								// Only after the item is accepted by the note are cargo, subtotal
								// and grid updated, keeping the grid in step with the note.
								if(Nota.Vende_Item(Grupo_Item)){

									//Verifica alteração da carga
									verificaAlteracaoCarga();

									//Soma sub-total dos itens na nota e exibe no totalizador
									calcularSubTotal();

									//Adiciona item na table view
									addItemTableView();
								} else {
									OmmegaLog.debug();
									MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao vender item.\nRetorno: " + Nota.Get_Error_Code() + "\n" + "Erro: " + Nota.Get_Error() + "\n" + "Função: " + Nota.Get_Error_Function());
									limpaCamposBuscaProduto();
									return false;
								}
							} else {
								MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao buscar tributação do produto na tabela ttributacao.\nNenhuma tributação encontrada.");
								limpaCamposBuscaProduto();
								return false;
							}
						}
					} catch(Exception ex){
						// Any exception while processing a code aborts the whole entry after
						// showing the error.
						MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
						limpaCamposBuscaProduto();
						return false;
					}
				}
				// The buffer is emptied only after every buffered code was processed without an
				// early return.
				if(listaBuffer.size()>0){
					limpaCamposBuscaProduto();
					listaBuffer.clear();
				}
			}
		}
		return true;

	}
}
