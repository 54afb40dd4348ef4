package br.com.meldevia.ommegaview.controller.notafiscal;

import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos;
import br.com.meldevia.mkcode.models.Mdl_Col_ahcontas;
import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegacontroller.core.Aplicacao;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegavenda.Venda2Global;
import br.com.meldevia.ommegavenda.venda.estruturas.Grupo_Pagamentos;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.classes.Metodos;
import br.com.meldevia.ommegaview.util.classes.MetodosBoleto;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.sefazintegradorommega.main.SefazIntegradorOmmega;
import br.com.meldevia.sefazommega.json.RetornoJson;
import br.com.meldevia.sefazommega.util.SefazUtil;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotaFiscalController extends Controller
	{
	private Venda2Global  Venda ;
	private boolean		  imprimirRelatorioCompraParaPresente = false;
	private List <String> caminhoDosBoletos					  = new ArrayList <> ();

	/**
	 * Writes the NF-e protocol and access key from the response onto the sale row. A failure is
	 * shown to the user and not rethrown.
	 */
	private void updateAsaidas ( int idAsaidas, RetornoJson retorno )
	{
		Model asaidas = new Model ();
		asaidas.put ( Mdl_Col_asaidas.s_asa_protocolo_nfe , retorno.getProtocolo () );
		asaidas.put ( Mdl_Col_asaidas.s_asa_chave_nfe     , retorno.getChave    () );

		try
			{
			Dao_Update updateAsaidas = new Dao_Update ( Mdl_Tables.asaidas );
			updateAsaidas.addWhere ( null , Mdl_Col_asaidas.cidesaidas , Tipo_Operacao.IGUAL , idAsaidas );
			updateAsaidas.update ( asaidas );
			}
		catch ( Exception ex )
			{
			MensagemConfirmacaoController.criar ( getStage () ).showAndWait ( TipoMensagem.ERRO_ACESSAR_RECURSO , ex );
			}
		}

	/**
	 * Stores the authorized NF-e XML and its totals in xmlnfe, linked to the sale identified by
	 * idAsaidas.
	 */
	private Integer insertXmlNfe ( int idAsaidas , RetornoJson retorno ) throws Exception
		{
		Model modelAsaidas = new Model ( Mdl_Tables.asaidas );
		String queryAsaidas =
				"SELECT csrisaidas, cclisaidas, cnomecliente, cvbrsaidas,\n" +
						"cacrsaidas, cdessaidas, ctotsaidas, cidesaidas\n" +
						"FROM ASAIDAS INNER JOIN aclientes ON ccodigo = cclisaidas\n" +
						"WHERE CIDESAIDAS = ?\n";
		try
			( PreparedStatement statement = Conexao.get ( queryAsaidas ) )
			{
			statement.setObject ( 1 , idAsaidas );
			OmmegaLog.sql ( statement );
			try
				(ResultSet resultSet = statement.executeQuery ())
				{
				// Only the first matching row is used. If no row matches, modelAsaidas stays
				// empty.
				if ( resultSet.next () )
					{
					modelAsaidas.put ( resultSet , Mdl_Col_asaidas.csrisaidas ,
																				  Mdl_Col_asaidas.cclisaidas ,
																				  Mdl_Col_aclientes.cnomecliente ,
																				  Mdl_Col_asaidas.cvbrsaidas ,
																				  Mdl_Col_asaidas.cacrsaidas ,
																				  Mdl_Col_asaidas.cdessaidas ,
																				  Mdl_Col_asaidas.ctotsaidas ,
																				  Mdl_Col_asaidas.cidesaidas
						);
					}
				}
			}
		catch ( SQLException ex )
			{
			// A failed lookup only shows a message and then continues. modelAsaidas may then be
			// empty, so the INSERT below gets null values for the sale columns.
			MensagemConfirmacaoController.criar ( getStage () ).showAndWait ( TipoMensagem.ERRO_ACESSAR_RECURSO , ex );
			}
		String xmlPadrao = "";
		// The response XML is decoded and prefixed with an XML declaration before being stored as
		// UTF-8 bytes. salvaArquivoXml builds the same content, so the stored and saved XML match.
		xmlPadrao = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + SefazUtil.decode ( retorno.getXml () );
		StringBuilder query = new StringBuilder ();
		query.append ( "INSERT INTO xmlnfe(i_nfe_codigo, s_nfe_chave,b_nfe_xml,s_nfe_protocolo_autorizacao, s_nfe_protocolo_cancelamento , " );
		query.append ( "b_nfe_xml_cancelamento , d_nfe_emissao, i_nfe_numero_nf, i_nfe_serie_nf , i_nfe_codigo_cli , s_nfe_nome_cli , " );
		query.append ( "n_nfe_valor_bruto, n_nfe_acrescimo, n_nfe_desconto , n_nfe_total, i_nfe_codigo_asa) " );
		query.append ( "VALUES (" );
		// The sequence fills i_nfe_codigo, so the fifteen placeholders bind the remaining columns
		// in listed order. Adding or moving a column means adjusting the setObject calls below in
		// step.
		query.append ( " nextval('seque_xmlnfe'), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);" );
		try
			{
			PreparedStatement statement = Conexao.get ( query );
			int i = 1;
			statement.setObject ( i++ , retorno.getChave () );
			statement.setBytes ( i++ , xmlPadrao.getBytes ( StandardCharsets.UTF_8 ) );
			statement.setObject ( i++ , retorno.getProtocolo () );
			// The two cancellation columns stay null at authorization time.
			statement.setObject ( i++ , null );
			statement.setObject ( i++ , null );
			statement.setObject ( i++ , DataWrapper.get ().dataAtual );
			// A blank number from the response is stored as 0 instead of making parseInt throw. A
			// number that is not blank but not numeric still throws, and that surfaces as the
			// rethrown Exception.
			statement.setObject ( i++ , Integer.parseInt ( retorno.getNumero ().isBlank () ? "0" : retorno.getNumero () ) );
			statement.setObject ( i++ , modelAsaidas.getInteger ( Mdl_Col_asaidas.csrisaidas ) );
			statement.setObject ( i++ , modelAsaidas.getInteger ( Mdl_Col_asaidas.cclisaidas ) );
			statement.setObject ( i++ , modelAsaidas.get ( Mdl_Col_aclientes.cnomecliente ) );
			statement.setObject ( i++ , modelAsaidas.getDouble ( Mdl_Col_asaidas.cvbrsaidas ) );
			statement.setObject ( i++ , modelAsaidas.getDouble ( Mdl_Col_asaidas.cacrsaidas ) );
			statement.setObject ( i++ , modelAsaidas.getDouble ( Mdl_Col_asaidas.cdessaidas ) );
			statement.setObject ( i++ , modelAsaidas.getDouble ( Mdl_Col_asaidas.ctotsaidas ) );
			statement.setObject ( i++ , modelAsaidas.getInteger ( Mdl_Col_asaidas.cidesaidas ) );
			OmmegaLog.sql ( statement );
			statement.execute ();
			}
		catch ( Exception ex )
			{
			// Only the message is kept, so the original exception type and stack trace are lost to
			// callers.
			throw new Exception ( ex.getMessage () );
			}
		// Returns the client code of the sale, or whatever getInteger gives when the sale was not
		// found.
		return modelAsaidas.getInteger ( Mdl_Col_asaidas.cclisaidas );
		}

	/**
	 * Saves the decoded XML as "<key>-nfe.xml" under the company folder plus Downloads_Devok.
	 * Returns the path without the "-nfe.xml" suffix, or "" if anything failed before that path
	 * was set.
	 */
	private String salvaArquivoXml ( RetornoJson retornoJson )
	{
		String caminhoXml = "";
		OmmegaLog.debug ( "Fazendo download do XML" );

		try
			{
			Model model = SelectFactory.createSelect ( Mdl_Col_tempresa.ccodempresa , Globais.getInteger ( Glo.COD_EMPR ) , Mdl_Col_tempresa.s_tem_caminho_pastas );
			String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + SefazUtil.decode ( retornoJson.getXml () );
			String caminho = model.get ( Mdl_Col_tempresa.s_tem_caminho_pastas ) + File.separator + "Downloads_Devok" + File.separator;
			File pasta = new File ( caminho );

			// mkdirs returning false after exists() returned false is treated as an error, which
			// aborts the save.
			if ( ! pasta.exists () )
				{
				if ( ! pasta.mkdirs () )
					{
					throw new Exception ( "Não foi possível criar a pasta para salvar o XML." );
					}
				}
			caminhoXml = caminho + retornoJson.getChave ();
			br.com.meldevia.metodos.Utilitarios.criaArquivo ( caminhoXml + "-nfe.xml" , xml );
			}
		catch ( Exception ex )
			{
			MensagemConfirmacaoController.criar ( getStage () ).showAndWait ( TipoMensagem.ERRO_ACESSAR_RECURSO , ex );
			}
		return caminhoXml;
		}

	/**
	 * Queries SEFAZ by access key. Status 100 finalizes through fatality. Status 105 waits 30 s
	 * and asks again, recursively with no retry limit. Any other status reverses the sale.
	 */
	private boolean consultaNota ( SefazIntegradorOmmega integrador , RetornoJson retornoPrimogenito , int idAsaidas )
	{
		RetornoJson retorno = integrador.consultar ( retornoPrimogenito.getChave () );

		switch ( retorno.getStatus () )
			{
			case "100" :

				// Finalization uses the first response, not the query response.
				fatality ( idAsaidas , retornoPrimogenito );
				return true;
			case "105" :

				Metodos.esperar ( 30_000 );
				return consultaNota ( integrador , retornoPrimogenito , idAsaidas );
			default :

				// The rejection reason shown comes from the first response, not from this query.
				estornoRejeicao ( idAsaidas , retornoPrimogenito.getMotivo () );
				return false;
			}
		}

	/**
	 * Calls the database function estorna_transacao with reason type 'R' and then tells the user
	 * the note was reversed. Any error is only displayed.
	 */
	private void estornoRejeicao ( int idAsaidas , String mensagemErro )
	{
		try
			{
			Conexao.conectar ();
			PreparedStatement statement = Conexao.getConnection ().prepareStatement ( "SELECT estorna_transacao(" + idAsaidas + ", 'Estorno de NFCe Rejeitada', 'R');" );
			statement.execute ();

			MensagemConfirmacaoController.criar ( getStage () ).showAndWait ( "A nota fiscal foi estornada.\n\n\n" + mensagemErro );
			}
		catch ( Exception ex )
			{
			MensagemConfirmacaoController.criar ( getStage () ).showAndWait ( ex );
			}
		}

	/**
	 * Assigns the next NSU for the current company to the sale in a single UPDATE, with the
	 * sequence drawn by inclui_sequencia_nsu.
	 */
	private void geraNsu ( int idAsaidas )
	{
		try
			{
			Conexao.conectar ();
			PreparedStatement statement = Conexao.getConnection ().prepareStatement ( "update asaidas set i_asa_nsu = " +
																											  "(select inclui_sequencia_nsu (" + Globais.getInteger ( Glo.COD_EMPR ) + ")) " +
																											  "where cidesaidas =  " + idAsaidas );
			statement.execute ();
			}
		catch ( Exception ex )
			{
			MensagemConfirmacaoController.criar ( getStage () ).showAndWait ( ex );
			}
		}

	/**
	 * Prints the DANFE, then the optional gift receipt and the installment receipt, then up to
	 * three configured forms. Every report is given the same empty parameter map. One exception
	 * stops all later printing.
	 */
	private void imprimeFormularios ( int idAsaidas , String xml )
	{
		Map <String, Object> parametros = new HashMap <> ();
		String xmlRelatorio = "";
		xmlRelatorio = xml;

		try
			{
			FuncaoRelatorio funcaoRelatorio = new FuncaoRelatorio ( "DANFE-NFE" , xmlRelatorio , getStage () );
			funcaoRelatorio.visualizarPDF ();

			//relatorio compra para presente
			if ( imprimirRelatorioCompraParaPresente )
				{
				if ( Venda.getEmissor ().comPreview () )
					{
					FuncaoRelatorio.visualizarPDF ( getStage () , "NOT-Compra-Para-Presente" , parametros );
					}
				else
					{
					new FuncaoRelatorio ( "NOT-Compra-Para-Presente" , parametros , getStage () )
							.imprime ( Venda.getEmissor ().getFormulario1 ().getImpressoraPadrao () );
					}
				}

			// Tipo condição 2 adds the non-fiscal installment receipt.
			if ( Venda.Get_Tipo_Condicao () == 2 )
				{
				funcaoRelatorio = new FuncaoRelatorio ( "REC-Comprovante-dup-nao-fiscal" , parametros , getStage () );
				if ( Venda.getEmissor ().comPreview () )
					{
					funcaoRelatorio.visualizarPDF ();
					}
				else
					{
					funcaoRelatorio.imprime ( Venda.getEmissor ().getFormulario1 ().getImpressoraPadrao () );
					}
				}

			// Condição de impressão 0 prints always, 1 only when tipo condição is 1, and 2 only
			// when it is 2. Forms 2 and 3 below follow the same rule.
			if ( ( Venda.getEmissor ().getFormulario1 ().getCondicaoImpressao () == 0 ) ||
					( Venda.getEmissor ().getFormulario1 ().getCondicaoImpressao () == 1 && Venda.Get_Tipo_Condicao () == 1 ) ||
					( Venda.getEmissor ().getFormulario1 ().getCondicaoImpressao () == 2 && Venda.Get_Tipo_Condicao () == 2 ) )
				{
				// Only form type 20, a .jrxml report, is handled for form 1.
				if ( Venda.getEmissor ().getFormulario1 ().getTipoFormularioImpressao () == 20 )
					{
					if ( Venda.getEmissor ().getFormulario1 ().getFormularioImpressaoJrxml ().isEmpty () )
						{
						MensagemConfirmacaoController.criar ( getStage () ).showAndWait ( "Nenhum arquivo de extensão .jrxml configurado no 1º formulário." );
						}
					else
						{
						if ( Venda.getEmissor ().comPreview () )
							{
							FuncaoRelatorio.visualizarPDF ( getStage () , Venda.getEmissor ().getFormulario1 ().getFormularioImpressaoJrxml () , parametros );
							}
						else
							{
							new FuncaoRelatorio ( Venda.getEmissor ().getFormulario1 ().getFormularioImpressaoJrxml () , parametros , getStage () ).imprime ( Venda.getEmissor ().getFormulario1 ().getImpressoraPadrao () );
							}
						}
					}
				}

			if ( ( Venda.getEmissor ().getFormulario2 ().getCondicaoImpressao () == 0 ) ||
					( Venda.getEmissor ().getFormulario2 ().getCondicaoImpressao () == 1 && Venda.Get_Tipo_Condicao () == 1 ) ||
					( Venda.getEmissor ().getFormulario2 ().getCondicaoImpressao () == 2 && Venda.Get_Tipo_Condicao () == 2 ) )
				{
				if ( Venda.getEmissor ().getFormulario2 ().getTipoFormularioImpressao () == 20 )
					{
					if ( Venda.getEmissor ().getFormulario2 ().getFormularioImpressaoJrxml ().isEmpty () )
						{
						MensagemConfirmacaoController.criar ( getStage () ).showAndWait ( "Nenhum arquivo de extensão .jrxml configurado no 2º formulário." );
						}
					else
						{
						if ( Venda.getEmissor ().comPreview () )
							{
							FuncaoRelatorio.visualizarPDF ( getStage () , Venda.getEmissor ().getFormulario2 ().getFormularioImpressaoJrxml () , parametros );
							}
						else
							{
							new FuncaoRelatorio ( Venda.getEmissor ().getFormulario2 ().getFormularioImpressaoJrxml () , parametros , getStage () ).imprime ( Venda.getEmissor ().getFormulario2 ().getImpressoraPadrao () );
							}
						}
					}
				}

			if ( Venda.getEmissor ().getFormulario3 ().getCondicaoImpressao () == 0 ||
					( Venda.getEmissor ().getFormulario3 ().getCondicaoImpressao () == 1 && Venda.Get_Tipo_Condicao () == 1 ) ||
					( Venda.getEmissor ().getFormulario3 ().getCondicaoImpressao () == 2 && Venda.Get_Tipo_Condicao () == 2 ) )
				{
				if ( Venda.getEmissor ().getFormulario3 ().getTipoFormularioImpressao () == 20 )
					{
					if ( Venda.getEmissor ().getFormulario3 ().getFormularioImpressaoJrxml ().isEmpty () )
						{
						MensagemConfirmacaoController.criar ( getStage () ).showAndWait ( "Nenhum arquivo de extensão .jrxml configurado no 3º formulário." );
						}
					else
						{
						if ( Venda.getEmissor ().comPreview () )
							{
							FuncaoRelatorio.visualizarPDF ( getStage () , Venda.getEmissor ().getFormulario3 ().getFormularioImpressaoJrxml () , parametros );
							}
						else
							{
							new FuncaoRelatorio ( Venda.getEmissor ().getFormulario3 ().getFormularioImpressaoJrxml () , parametros , getStage () ).imprime ( Venda.getEmissor ().getFormulario3 ().getImpressoraPadrao () );
							}
						}
					}
				else if ( Venda.getEmissor ().getFormulario3 ().getTipoFormularioImpressao () == 23 )
					{
					// The DEVOK_NFCE application generates slips without asking. Other
					// applications ask first, and the short-circuit means the dialog opens only
					// outside NFC-e.
					if ( ( Aplicacao.getAplicacao () == Aplicacao.DEVOK_NFCE ) || ( MensagemConfirmacaoController.criar ( stage ).showAndWait ( "Deseja gerar boleto?" , TipoBotao.SIM , TipoBotao.NAO ) == TipoBotao.SIM ) )
						{
						try
							{
							// This replaces the list of slip paths. A failure here is shown, and
							// printing then ends because nothing follows.
							caminhoDosBoletos = MetodosBoleto.gerarBoleto ( idAsaidas , getStage () );
							}
						catch ( Exception ex )
							{
							MensagemConfirmacaoController.criar ( getStage () ).showAndWait ( ex );
							}
						}
					}
				}
			}
		catch ( Exception ex )
			{
			MensagemConfirmacaoController.criar ( getStage () ).showAndWait ( ex );
			}
		}

	/**
	 * Copies the TEF card brand and authorization code into the account-history fields used for
	 * them.
	 */
	private void setAhcontasTEF ( Model ahcontas , Grupo_Pagamentos pagamento )
	{
		ahcontas.put ( Mdl_Col_ahcontas.s_ahc_numero_conta_banco , pagamento.bandeira_tef );
		ahcontas.put ( Mdl_Col_ahcontas.cdocumentohistorico , pagamento.autorizacao_tef );
	}

	/**
	 * Returns the first afavorecidos row for the code with only the requested column. Throws
	 * NoQueryException when no row exists.
	 */
	private Model getValorTabelaAfavorecido ( Mdl_Col_afavorecidos coluna , int codigoFavorecido ) throws NoQueryException
	{
		Dao_Select selectFavorecido = new Dao_Select ( Mdl_Tables.afavorecidos );
		selectFavorecido.addWhere ( null , Mdl_Col_afavorecidos.ccodigofavorecido , Tipo_Operacao.IGUAL , codigoFavorecido );

		List<Model> listaSelectFavorecido = selectFavorecido.select ( coluna );

		if ( listaSelectFavorecido.size () > 0 )
			{
			return listaSelectFavorecido.get ( 0 );
			}
		else
			{
			throw new NoQueryException ( "Erro ao buscar favorecido do pagamento na tabela afavorecidos.\nNenhum favorecido encontrado." );
			}
		}
	}
