package br.com.meldevia.ommegaview.controller.vendas;

import br.com.meldevia.classevenda.funcoes.venda.Classe_Auditoria;
import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Condicao_Pagamento;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Dados_Transportadora;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Volume;
import br.com.meldevia.mkcode.models.Mdl_Col_atransportadora;
import br.com.meldevia.mkcode.models.Mdl_Col_preco_forma_pagto;
import br.com.meldevia.mkcode.models.Mdl_Col_tformapagto;
import br.com.meldevia.mkcode.models.Mdl_Col_usuario_forma_pagto;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.auxiliar.Mdl_Col_Alteracao;
import br.com.meldevia.noquery.comunicacao.ControleValor;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Join;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.comunicacao.Tipo_Ordem;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.NotaFiscalInformacoesController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.classes.Metodos;
import br.com.meldevia.utilformatavalida.Utilitarios;
import java.util.ArrayList;
import java.util.List;
import javafx.fxml.FXML;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;

public class NotaConsumidorController extends Controller {

	@FXML private Label lb_tab_preco;
	@FXML private ContextMenu contextMenuTabPreco;
	
	private ArrayList<Model> listaTabelaPrecosPermitidas = null;
	private int codigoTabelaPreco = 0;
	private int tipoPrecoOperacao = 0;
			
	private boolean validaDados = true;
	private double valorFrete = 0D;
	private int tipoFrete = 0;
	private Grupo_Volume Grupo_Volume;
	private Grupo_Dados_Transportadora Grupo_Dados_Transportadora;
	private Classe_Venda Nota = new Classe_Venda();
	private Classe_Auditoria Auditor = new Classe_Auditoria();
	
	private NotaFiscalInformacoesController notaFiscalInformacoes;
	
	/**
	 * Carrega a tabela de preço padrão conforme o tipo de venda
	 * @param codigoTabela
	 *            Código da tabela de preço, ou -1 para usar a tabela do tipo de venda
	 */
	private void carregaTabelaPrecoPadrao(int codigoTabela) {
		// -1 means derive the table from tipoPrecoOperacao. Values 1 and 5 both map to table 11.
		// Any tipoPrecoOperacao outside 0..5 leaves codigoTabela at -1, and -1 is then shown and
		// stored as the current table.
		if (codigoTabela == -1) {
			switch (tipoPrecoOperacao) {
				case 0: 
					codigoTabela = Globais.getInteger(Glo.TAB_PRE_PADRAO); 
					break;
				case 1: 
					codigoTabela = 11; 
					break;
				case 2: 
					codigoTabela = 12; 
					break;
				case 3: 
					codigoTabela = 14; 
					break;
				case 4: 
					codigoTabela = 13; 
					break;
				case 5: 
					codigoTabela = 11; 
					break;
			}
		}
		
		lb_tab_preco.setText(Metodos.getNomeTabelaPreco(codigoTabela));
		// This is set before the permitted-table query, so the chosen table stays current even
		// when that query fails or returns nothing.
		codigoTabelaPreco = codigoTabela;
		
		Dao_Select selectTabPrecoUsuario = new Dao_Select(Mdl_Tables.usuario_forma_pagto);
		selectTabPrecoUsuario.addWhere(null , Mdl_Col_usuario_forma_pagto.i_ufp_codigo_par, Tipo_Operacao.IGUAL, Globais.getInteger(Glo.OPERADOR));
		selectTabPrecoUsuario.addOrderBy(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr, Tipo_Ordem.ORDEM_ASC);
		
		try {
			List<Model> listaSelect = selectTabPrecoUsuario.select(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr);
			
			// When the operator has no permitted tables, the menu and list keep whatever they held
			// before; they are cleared only when new rows arrive.
			if (listaSelect.size() <= 0) {
				MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao consultar tabelas de pre\u00e7o por usu\u00e1rio.\n" + "Nenhum dado retornou da busca na tabela usuario_forma_pagto.");
			} else {
				contextMenuTabPreco.getItems().clear();
				// The list is created on first use and reused afterwards, so it and the menu
				// always hold the same entries in the same order, sorted by table code.
				if (listaTabelaPrecosPermitidas == null)  
					listaTabelaPrecosPermitidas = new ArrayList<Model>();
				else
					listaTabelaPrecosPermitidas.clear();

				for (Model tabelaPreco : listaSelect) {
					String nomeMenu = Metodos.getNomeTabelaPreco(tabelaPreco.getInteger(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr));

					Model registroTabela = new Model(Mdl_Tables.usuario_forma_pagto);
					registroTabela.put(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr,tabelaPreco.getInteger(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr));
					// The display name is stored under the Mdl_Col_Alteracao.alterado key so that
					// a list entry can be matched to its menu item by name.
					registroTabela.put(Mdl_Col_Alteracao.alterado, nomeMenu);
					listaTabelaPrecosPermitidas.add(registroTabela);

					contextMenuTabPreco.getItems().add(new MenuItem(nomeMenu));
				}
			}
		} catch (NoQueryException ex) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
		}
	}
	
	/**
	 * Carrega a tabela de condição de pagamento
	 * @return true ou false para validar se a tabela foi carregada
	 */
	private boolean carregaTabelaCondicaoPagamento() {		
		// The previous conditions are cleared first so that reloading after a price table change
		// does not stack the old table's conditions on top of the new ones.
		if (!Nota.Limpa_Condicoes()) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao limpar condi\u00e7\u00f5es de pagamento.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFun\u00e7\u00e3o: " + Nota.Get_Error_Function());
			return false;
		}

		ControleValor controleValor = new ControleValor();
		
		controleValor.addValue(Mdl_Tables.tformapagto, new Mdl_Col[] { 
				Mdl_Col_tformapagto.ccodformapgto, 
				Mdl_Col_tformapagto.cdesformapgto,
				Mdl_Col_tformapagto.ctipformapagto, 
				Mdl_Col_tformapagto.i_com_entrada,
				Mdl_Col_tformapagto.i_tfor_num_prestacoes, 
				Mdl_Col_tformapagto.i_tfor_dias_entre_prestacoes,
				Mdl_Col_tformapagto.i_tfor_ndias_primeiro_vencto, 
				Mdl_Col_tformapagto.n_perc_juros_mes
		});
		
		controleValor.addValue(Mdl_Tables.preco_forma_pagto, new Mdl_Col[] {
				Mdl_Col_preco_forma_pagto.i_pfp_codigo_tfo,
				Mdl_Col_preco_forma_pagto.i_pfp_codigo_tab_apr
		});
		
		Dao_Select selectCondPagto = new Dao_Select(controleValor.get(0).getNome());
		List<List<Model>> listaSelect;
		
		try {
			selectCondPagto.addJoin(Tipo_Join.INNER, controleValor.get(1).getNome(), 
					new Tipo_Condicao[] {null}, new Object[] {controleValor.get(0, 0)}, 
					new Tipo_Operacao[] {Tipo_Operacao.IGUAL}, new Object[] {controleValor.get(1, 0)});
			// The conditions are filtered by codigoTabelaPreco, so carregaTabelaPrecoPadrao must
			// run before this method or the filter uses the initial 0.
			selectCondPagto.addWhere(null, controleValor.get(1, 1), Tipo_Operacao.IGUAL , codigoTabelaPreco);
			selectCondPagto.addOrderBy(Mdl_Col_tformapagto.ccodformapgto, Tipo_Ordem.ORDEM_ASC);
			listaSelect = selectCondPagto.select(controleValor.get(0), controleValor.get(1));
		} catch (NoQueryException ex) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
			return false;
		}
		
		// Only the first inner list is checked for emptiness. Each element of the result is one
		// joined row, holding the tformapagto model first and the preco_forma_pagto model second,
		// so an empty result throws here instead of reaching the message.
		if (listaSelect.get(0).size() <= 0) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao carregar condicoes de pagamento.\nNenhuma condi\u00e7\u00e3o encontrada na tabela tformapagto.");
			return false;
		}
		
		// Each element is one joined row. Only its tformapagto model (index 0) is read; the
		// preco_forma_pagto part only served as the filter on the current price table.
		for (List<Model> modelFormaPagto : listaSelect) {
			Model formaPagto = modelFormaPagto.get(0);

			Grupo_Condicao_Pagamento Grupo_Condicao_Pagamento1 = new Grupo_Condicao_Pagamento();
			Grupo_Condicao_Pagamento1.Codigo = formaPagto.getInteger(Mdl_Col_tformapagto.ccodformapgto);
			Grupo_Condicao_Pagamento1.Descricao = formaPagto.get(Mdl_Col_tformapagto.cdesformapgto);
			// The stored payment type is shifted by one before it is passed to Classe_Venda. For
			// example, a stored 0 becomes 1.
			Grupo_Condicao_Pagamento1.Tipo = formaPagto.getInteger(Mdl_Col_tformapagto.ctipformapagto) + 1;
			// Entry payment is true only when the column reads exactly "1"; any other text,
			// including "0" or empty, means no entry payment.
			Grupo_Condicao_Pagamento1.Com_Entrada = formaPagto.get(Mdl_Col_tformapagto.i_com_entrada).equals("1");
			Grupo_Condicao_Pagamento1.Prestacoes = formaPagto.getInteger(Mdl_Col_tformapagto.i_tfor_num_prestacoes);
			Grupo_Condicao_Pagamento1.Dias_Entre_Prestacoes = formaPagto.getInteger(Mdl_Col_tformapagto.i_tfor_dias_entre_prestacoes);
			Grupo_Condicao_Pagamento1.Dias_Primeiro_Vencimento = formaPagto.getInteger(Mdl_Col_tformapagto.i_tfor_ndias_primeiro_vencto);
			Grupo_Condicao_Pagamento1.Juro = formaPagto.getDouble(Mdl_Col_tformapagto.n_perc_juros_mes);
			Grupo_Condicao_Pagamento1.Tipo_Juro = Globais.getInteger(Glo.i_tem_tipo_juros);
			Grupo_Condicao_Pagamento1.Dia_Mes = false;
			Grupo_Condicao_Pagamento1.Quebra = Globais.getInteger(Glo.i_tem_tipo_quebra);
			Grupo_Condicao_Pagamento1.Data_Primeira = null;
			Grupo_Condicao_Pagamento1.Emite_Boleto = false;

			if (!Nota.Adiciona_Condicao(Grupo_Condicao_Pagamento1)) {
				MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao adicionar condi\u00e7\u00e3o de pagamento: " + Grupo_Condicao_Pagamento1.Descricao + ".\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFun\u00e7\u00e3o: " + Nota.Get_Error_Function());
				return false;
			}
		}

		return true;
	}
	/**
	 * Seta os dados do volume.
	 * 
	 * @param pesoLiquido
	 *            Peso líquido do volume
	 * @param pesoBruto
	 *            Peso bruto do volume
	 * @param qtdeTransportada
	 *            Quantidade de itens transportados no volume
	 * @param especie
	 *            Espécie do volume
	 * @param marca
	 *            Marca do volume
	 * @param numeracao
	 *            Numeração do volume
	 * @return true ou false para validar se o volume foi setado corretamente
	 */
	private boolean setDadosVolume(Double pesoLiquido, Double pesoBruto,int qtdeTransportada, String especie, String marca, String numeracao) {		
		this.Grupo_Volume.Peso_liquido_Volume = pesoLiquido;
		this.Grupo_Volume.Peso_bruto_Volume = pesoBruto;
		this.Grupo_Volume.Qtde_Volume = qtdeTransportada;
		this.Grupo_Volume.Especie_Volume = especie;
		this.Grupo_Volume.Marca_Volume = marca;
		this.Grupo_Volume.Numero_Volume = numeracao;
		
		// On failure the local volume group is cleaned so it does not keep values the sale
		// rejected.
		if (!this.Nota.Set_Dados_Volume(this.Grupo_Volume)) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar dados do volume.\n" + "Retorno: " + this.Nota.Get_Error_Code() + "\nErro: " + this.Nota.Get_Error() + "\nFun\u00e7\u00e3o: " + this.Nota.Get_Error_Function());
			this.Grupo_Volume.clean();
			return false;
		}
		
		return true;
	}
	/**
	 * Seta o tipo do frete.
	 * 
	 * @param tipoFrete
	 *            Tipo do frete
	 * @param valorFrete
	 *            Valor do frete
	 * @return true ou false para ver se o tipo do frete foi setado
	 *         corretamente
	 */
	private boolean setTipoFrete(int tipoFrete, double valorFrete) {
		// The frete type is applied before the value. If either step fails, only the matching
		// field is reset to 0; the field for the step that succeeded keeps its old value.
		if (!this.Nota.Set_Tipo_Frete(tipoFrete)) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar tipo do frete.\n" + "Retorno: " + this.Nota.Get_Error_Code() + "\nErro: " + this.Nota.Get_Error() + "\nFun\u00e7\u00e3o: " + this.Nota.Get_Error_Function());		
			this.tipoFrete = 0;
			return false;
		}
		
		if (!this.Nota.Set_Frete_Venda(valorFrete)) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar frete.\n" + "Retorno: " + this.Nota.Get_Error_Code() + "\nErro: " + this.Nota.Get_Error() + "\nFun\u00e7\u00e3o: " + this.Nota.Get_Error_Function());	
			this.valorFrete = 0D;
			return false;
		}
		
		// The fields are updated only after both sale calls succeed. The recalculation below runs
		// only on success.
		this.tipoFrete = tipoFrete;
		this.valorFrete = valorFrete;		
			
		verificaAlteracaoCarga();
		calcularSubTotal();
			
		return true;
	}
	/**
	 * Seta os dados da transportadora.
	 * 
	 * @param codTransportadora
	 *            Código da transportadora, ou 0 para limpar os dados
	 * @return true ou false para validar se os dados da transportadora foram
	 *         setados corretamente
	 */
	private boolean setDadosTransportadora(int codTransportadora) {
		// Nothing happens when the code matches the one already loaded, so asking for the same
		// carrier twice neither queries again nor audits again.
		if (this.Grupo_Dados_Transportadora.Codigo_Transportadora != codTransportadora) {
			// A code of 0 clears both the local group and the sale's carrier data.
			if (codTransportadora == 0) {
				OmmegaLog.debug("if true");
				
				this.Grupo_Dados_Transportadora.clean();
				this.Nota.Limpa_Dados_Transportadora();
			} else {
				OmmegaLog.debug("else");
				
				Model transportadora;
				
				try {
					transportadora = SelectFactory.createSelect(Mdl_Col_atransportadora.ccodtransportadora, codTransportadora, 
							new Mdl_Col[] {
									Mdl_Col_atransportadora.cnomtransportadora,
									Mdl_Col_atransportadora.ccnpjtransportadora,
									Mdl_Col_atransportadora.ctiptransportadora,
									Mdl_Col_atransportadora.ccpftransportadora,
									Mdl_Col_atransportadora.cendtransportadora,
									Mdl_Col_atransportadora.ccidtransportadora,
									Mdl_Col_atransportadora.cuftransportadora,
									Mdl_Col_atransportadora.cinstransportadora,
									Mdl_Col_atransportadora.s_atr1_codigo_antt,
									Mdl_Col_atransportadora.cplatransportadora,
									Mdl_Col_atransportadora.s_atr1_uf_veiculo,
							});
					OmmegaLog.debug(transportadora);
				} catch (IndexOutOfBoundsException ex) {
					MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar transportadora.\n" + "Nenhum dado retornou da busca na tabela atransportadora.");
					return false;
				} catch (Exception ex) {
					MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO.getMensagem() + " 21,", ex);
					return false;
				}
				
				this.Grupo_Dados_Transportadora.Codigo_Transportadora = codTransportadora;
				this.Grupo_Dados_Transportadora.Razao_Social = transportadora.get(Mdl_Col_atransportadora.cnomtransportadora);
				this.Grupo_Dados_Transportadora.CNPJ = transportadora.get(Mdl_Col_atransportadora.ccnpjtransportadora);
				this.Grupo_Dados_Transportadora.Tipo_Pessoa = transportadora.get(Mdl_Col_atransportadora.ctiptransportadora);
				this.Grupo_Dados_Transportadora.CPF = transportadora.get(Mdl_Col_atransportadora.ccpftransportadora);
				this.Grupo_Dados_Transportadora.Endereco = transportadora.get(Mdl_Col_atransportadora.cendtransportadora);
				this.Grupo_Dados_Transportadora.Municipio = transportadora.get(Mdl_Col_atransportadora.ccidtransportadora);
				this.Grupo_Dados_Transportadora.UF = transportadora.get(Mdl_Col_atransportadora.cuftransportadora);
				// Only the digits of the state registration are kept, before the audit sees it.
				this.Grupo_Dados_Transportadora.IE = Utilitarios.somenteDigitos(transportadora.get(Mdl_Col_atransportadora.cinstransportadora));
				this.Grupo_Dados_Transportadora.ANTT = transportadora.get(Mdl_Col_atransportadora.s_atr1_codigo_antt);
				this.Grupo_Dados_Transportadora.Placa = transportadora.get(Mdl_Col_atransportadora.cplatransportadora);
				this.Grupo_Dados_Transportadora.UF_Veiculo =  transportadora.get(Mdl_Col_atransportadora.s_atr1_uf_veiculo);
				
				OmmegaLog.debug("validaDados", validaDados);
				// When validaDados is false, the audit is skipped and the data goes straight to
				// the sale.
				if (validaDados) {
					OmmegaLog.debug(this.Grupo_Dados_Transportadora.CNPJ);
					if (!this.Auditor.Audita_Transportadora(this.Grupo_Dados_Transportadora)) {
						MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao auditar dados da transportadora.\n"+ "Retorno: " + this.Auditor.Get_Error_Code() + "\nErro: " + this.Auditor.Get_Error() + "\nFun\u00e7ao: " + this.Auditor.Get_Error_Function());						
						// On audit failure the carrier is reset through the 0 branch, so the group
						// and the sale do not keep the rejected carrier. The recursion stops
						// because a code of 0 never reaches the audit.
						setDadosTransportadora(0);
						return false;
					}
				}
				OmmegaLog.debug();

				// On this failure the group keeps the new carrier while the sale does not, so a
				// later call with the same code returns true without setting it again.
				if (!this.Nota.Set_Dados_Transportadora(this.Grupo_Dados_Transportadora)) {
					OmmegaLog.debug();
					MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar dados da transportadora.\n" + "Retorno: " + this.Nota.Get_Error_Code() + "\nErro: " + this.Nota.Get_Error() + "\nFun\u00e7\u00e3o: " + this.Nota.Get_Error_Function());
					return false;
				}
			}
		}
		return true;
	}
	/**
	 * Seta a data de emissão da nota.
	 * 
	 * @return true ou false para ver se a data de emissão foi setada
	 *         corretamente
	 */
	private boolean setDataEmissao() {
		// The same current date is used both for the sale and for the date shown in the
		// information panel.
		if (!this.Nota.Set_Data_Emissao(DataWrapper.get().dataAtual)) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao Setar data de Emiss\u00e3o.\n" + "Retorno: " + this.Nota.Get_Error_Code() + "\nErro: " + this.Nota.Get_Error() + "\nFun\u00e7\u00e3o: " + this.Nota.Get_Error_Function());	
			return false;
		}
		
		notaFiscalInformacoes.setDataEmissao(DataWrapper.getDataAtualToString());
		
		return true;
	}
	/**
	 * Seta a finalidade da operação.
	 * 
	 * @param finalidade
	 *            Finalidade da operação
	 * @return true ou false para validar se a finalidade da operação foi setada
	 *         corretamente
	 */
	private boolean setFinalidadeOperacao(int finalidade) {
		if (!this.Nota.Set_Finalidade_Operacao(finalidade)) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar finalidade da opera\u00e7\u00e3o.\n" + "Retorno: " + this.Nota.Get_Error_Code() + "\nErro: " + this.Nota.Get_Error() + "\nFun\u00e7\u00e3o: " + this.Nota.Get_Error_Function());
			return false;
		}
		
		return true;
	}
}
