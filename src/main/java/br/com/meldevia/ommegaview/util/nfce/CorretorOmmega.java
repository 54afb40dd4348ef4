/*
 * Reconciles NFC-e sales that were saved in contingency mode and still have no authorization
 * protocol, by asking the SEFAZ integrator for each note's status and updating the database to
 * match. corrigirNotasPendentes loads the pending access keys through
 * pesquisarNotasEmContingencia, which runs getSelect, and queries each key. Authorized notes get
 * protocol, QR code and XML written to asaidas and xmlnfe. Cancelled notes get their cancellation
 * event recorded and are reversed, and voided notes are reversed through the estorna_transacao
 * database function. XML files are also written to the company's NFC-e folder. All SQL runs on the
 * static Conexao connection, and most database errors are logged and rethrown as OmegaException
 * through tratarErro.
 */
package br.com.meldevia.ommegaview.util.nfce;

import br.com.meldevia.exception.OmegaException;
import br.com.meldevia.metodos.Utilitarios;
import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegautil.documento.Cnpj;
import br.com.meldevia.ommegautil.documento.Uf;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.sefazintegradorommega.main.SefazIntegradorOmmega;
import br.com.meldevia.sefazommega.json.RetornoJson;
import br.com.meldevia.sefazommega.models.TipoResposta;
import br.com.meldevia.sefazommega.util.SefazUtil;

import com.fincatto.documentofiscal.DFAmbiente;
import com.fincatto.documentofiscal.nfe400.classes.lote.envio.NFLoteIndicadorProcessamento;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;

/**
 * Supplies the two overridden members, corrigirNotasPendentes and getSelect. Everything else in
 * the class is a private helper for them.
 */
public class CorretorOmmega extends CorretorDeNotas {

	/**
	 * Built once per instance from global settings: company CNPJ, state, synchronous batch
	 * processing and the environment code. Changes made to those globals after construction are
	 * not seen by this instance.
	 */
	private final SefazIntegradorOmmega ommega = new SefazIntegradorOmmega(
	    new Cnpj(Globais.getString(Glo.CNPJ)),
	    Uf.buscar(Globais.getString(Glo.s_tem_uf)),
	    NFLoteIndicadorProcessamento.PROCESSAMENTO_SINCRONO,
	    DFAmbiente.valueOfCodigo(Globais.getString(Glo.i_tem_tipo_ambiente))
	);
	
	/**
	 * Tenta corrigir as notas que ficaram pendentes devido a instabilidade com a Sefaz.
	 * 
	 * @return Uma string com o resumo da correção das notas, indicando os status das notas e o número de notas por status.
	 */
	@Override
	public String corrigirNotasPendentes() throws Exception {
		
		if(ommega == null)
			throw new RuntimeException("Erro ao iniciar a comunicação com a SEFAZ.");
		
		// Guarda o número de cada retorno em variáveis para informar na tela no final do processo, junto com a chave de todas as notas
		HashMap<String, Integer> notasEmContingencia = pesquisarNotasEmContingencia();
		
		// Each counter is raised in at most one branch per key. Statuses that reach the default
		// branch are counted in none of them, so the counters can add up to less than TOTAL.
		int ok          = 0;
		int canceladas  = 0;
		int rejeitadas  = 0;
		int pendentes   = 0;
		int inutilizadas= 0;
		int erros       = 0;
		
		for (String chave : notasEmContingencia.keySet()) {
			
			// One integrator call per key, authenticated with the CSC token and its id taken from
			// the globals.
			RetornoJson retornoJson = ommega.consultarNotaContingencia(chave, Globais.getString(Glo.CSC), Globais.getInteger(Glo.CSC_ID));
			
			String statusAutorizacao = retornoJson.getStatus();
			
			// A response without a status counts as an error, and the loop moves on without
			// touching the database.
			if(statusAutorizacao == null) {
				erros++;
				continue;
			}
			
			TipoResposta resposta = TipoResposta.status(statusAutorizacao);
			
			switch (resposta) {
				
				case AUTORIZADO:
					
					// Se o xml estiver vazio ou nao iniciar com "<nfeProc",
					// pula para a proxima nota pois a nota ainda nao foi sincronizada
					if (retornoJson.getXml().isBlank() || !SefazUtil.decode(retornoJson.getXml()).startsWith("<nfeProc")) {
						pendentes++;
						continue;
					}
					
					// The stored and saved XML is the decoded payload with an XML declaration
					// added in front.
					String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + SefazUtil.decode(retornoJson.getXml());
					
					// statusOk and incluirXmlBanco share one transaction. If either throws, both
					// are rolled back and the note is counted as pending instead of ok, and the
					// loop continues.
					try {
						Conexao.conectar();
						Conexao.begin();
						statusOk(retornoJson,  notasEmContingencia.get(chave));
						// Must run after statusOk, because its INSERT … SELECT copies
						// s_asa_protocolo_nfe from asaidas, and that column is only filled by
						// statusOk inside this same transaction.
						incluirXmlBanco(notasEmContingencia.get(chave), xml, chave);
						Conexao.commit();
						ok++;
						
					} catch (Exception ex) {
						Conexao.rollback();
						OmmegaLog.debug("Erro ao gerar XML: ", ex);
						pendentes++;
						
					} finally {
						// Runs whether or not the database work succeeded. An exception from
						// salvaArquivoXml is not caught here, so it leaves corrigirNotasPendentes
						// and stops processing the remaining keys.
						salvaArquivoXml(xml, chave);
						
					}
					break;
				case CANCELADO:
					// The decoded payload must hold two parts joined by "<SEPARADOR>": aux[0] is
					// the cancellation event and aux[1] is the note itself. A payload without the
					// marker leaves aux with one element, and aux[1] throws
					// ArrayIndexOutOfBoundsException.
					String[] aux = SefazUtil.decode(retornoJson.getXml()).split("<SEPARADOR>");
					// A reduced response with only the protocol and the re-encoded note XML, so
					// statusOk can read dhRecbto and qrCode from the note rather than from the
					// cancellation event.
					RetornoJson retornoNota = RetornoJson.builder()
					    .setProtocolo(retornoJson.getProtocolo())
					    .setXml(SefazUtil.encode("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + aux[1]))
					    .build();
					
					// These four calls run inside one Conexao.begin/commit, as in the AUTORIZADO
					// branch. A failure partway rolls back the earlier writes, and the exception is
					// rethrown, which ends the whole loop.
					try {
						Conexao.conectar();
						Conexao.begin();
						// insertCancelamento creates the xmlnfe row for this sale before statusOk
						// runs, so statusOk's UPDATE of xmlnfe by i_nfe_codigo_asa has a row to
						// change.
						insertCancelamento(retornoJson, aux[0], notasEmContingencia.get(chave));
						statusOk(retornoNota,  notasEmContingencia.get(chave));
						updateCancelamento(retornoJson, notasEmContingencia.get(chave));
						statusCancelado(notasEmContingencia.get(chave));
						Conexao.commit();
					} catch (Exception ex) {
						Conexao.rollback();
						throw ex;
					}
					
					// The cancellation file is written only after the commit, and any failure in
					// writing it propagates out of the loop.
					String xmlCompleto = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + aux[0];
					
					salvaArquivoXmlCancelamento(chave, xmlCompleto);
					
					canceladas++;
					break;
				case INUTILIZADO:
					// Called without the begin/commit wrapping that the other two writing branches
					// use.
					statusInutilizado(notasEmContingencia.get(chave));
					inutilizadas++;
					break;
				// Rejected and LOTE notes are only counted. Their rows keep an empty protocol and
				// i_asa_contigencia = 1, so getSelect will return them again on a later run.
				case REJEITADO:
					rejeitadas++;
					break;
				case LOTE:
					pendentes++;
					break;
				default:
					break;
			}
		}
				
		// TOTAL is the map size, that is, the number of distinct access keys that were returned by
		// the query.
		String retorno = """
		    Processo finalizado.
		    
		    OK: %d; Canceladas: %d; Inutilizadas: %d; Rejeitadas: %d; Pendentes: %d; Erros: %d;
		    TOTAL: %d.
		    """.formatted(ok, canceladas, inutilizadas, rejeitadas, pendentes, erros, notasEmContingencia.size());
		
		OmmegaLog.debug(retorno);
		
		return retorno;
	}

	/**
	 * Atualiza as colunas de cancelamento da tabela 'asaidas', informando a data, hora, protocolo e data/hora (base de dados) da alteração.
	 * 
	 * @param retornoJson Objeto com as informações relacionadas à nota fiscal.
	 * @param cidesaidas  Código da saída a ser alterada.
	 * @throws OmegaException Caso ocorra erro na operação.
	 */
	private void updateCancelamento(RetornoJson retornoJson, Integer cidesaidas) throws OmegaException {
		
		// Values are bound as strings, and the ::date and ::time casts let PostgreSQL convert
		// them.
		String query_update_asaidas = """
			update asaidas SET 
		       d_asa_data_cancelamento_nf = ?::date, 
			   h_asa_hora_cancelamento_nf = ?::time , 
			   s_asa_protocolo_nf_canc = ? ,  
			   cdtasaidas = ?::date, 
			   choasaidas = ?::time 
			where cidesaidas = ? ;
			""";
		
		try(PreparedStatement update = Conexao.get(query_update_asaidas)){
			// Both parameters come from the same event timestamp. LocalDate.parse keeps its date
			// part and LocalTime.parse keeps its time part. A value that carries an offset or
			// fractional seconds does not match the pattern and throws DateTimeParseException.
			update.setString(1, String.valueOf(LocalDate.parse(retornoJson.getDataHoraEvento(), DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))));
            update.setString(2, String.valueOf(LocalTime.parse(retornoJson.getDataHoraEvento(), DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))));
			update.setString(3, retornoJson.getProtocoloCancelamento());
			// cdtasaidas and choasaidas record when this change was made: the date comes from
			// DataWrapper and the time from the local clock.
			update.setString(4, DataWrapper.get(true).dataAtual.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
			update.setString(5, LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
			update.setInt(6, cidesaidas);
			OmmegaLog.sql(update);
		    update.execute();
		} catch(Exception ex) {
			// Catches Exception, so parse errors are also wrapped in OmegaException here, not only
			// SQL errors.
			tratarErro("Erro ao realizar update na tabela 'asaidas para o canc'", ex);
		}
		
	}

	@Override
	public String getSelect() {
		
		// Selects contingency rows with an empty or null protocol for the emitter series in
		// i_par_emissor_padrao_nfce. The text ends with a newline, so callers can append clauses
		// such as ORDER BY directly.
		return """
			SELECT cidesaidas, cnotsaidas, cclisaidas, ctotsaidas, nome_saidas, s_asa_chave_nfe, i_asa_benefix_canc, csrisaidas FROM asaidas 
			WHERE (Coalesce(s_asa_protocolo_nfe, '') = '' AND i_asa_contigencia = 1) AND csrisaidas = %d
			""".formatted(Globais.getInteger(Glo.i_par_emissor_padrao_nfce));
	}
	
	/**
	 * Pesquisa no banco de dados as notas fiscais com pendência no sincronismo com a sefaz.
	 * Ou seja, notas emitidas em contingência.
	 * 
	 * @return Um Hashmap com a chave da nota fiscal e respectivo id.
	 * @throws OmegaException Caso ocorra erro na operação.
	 */
	private HashMap<String, Integer> pesquisarNotasEmContingencia() throws OmegaException {
		
		HashMap<String, Integer> notasEmContingencia = new HashMap<>();
		
		try(PreparedStatement statement = Conexao.get(getSelect() + "ORDER BY cidesaidas;");
		    ResultSet resultSet = statement.executeQuery();){
			
			// Preenche o Hashmap com a chave da nota e o respectivo id
			while (resultSet.next()) {
				// A key that appears on more than one row keeps the id of the last row read. With
				// ORDER BY cidesaidas, that is the highest id.
				notasEmContingencia.put(resultSet.getString("s_asa_chave_nfe"), resultSet.getInt("cidesaidas"));
			}
		} catch (SQLException ex) {
			// tratarErro always throws, so an empty map is never returned after a failed query.
			tratarErro("Erro ao buscar notas em contingência", ex);
		}
		
		return notasEmContingencia;
	}
	
	/**
	 * Atualiza as colunas protocolo_nfce, qrcode e data/hora de autorização na tabela 'asaidas'
	 * e atualiza as colunas protocolo de autorização e xml na tabela 'xmlnfe'.
	 * 
	 * @param retornoJson Objeto com as informações relacionadas à nota fiscal.
	 * @param cidesaidas  Código da saída a ser alterada.
	 * @throws OmegaException Caso ocorra erro na operação.
	 */
	private void statusOk(RetornoJson retornoJson, int cidesaidas) throws OmegaException {
		
		String update = ""
		    + "UPDATE asaidas "
		    + "SET s_asa_protocolo_nfe = ?, "
		    + "i_asa_url_code_nfce = ?, "
		    + "d_asa_data_autorizacao_nfce = ?::date, "
		    + "h_asa_hora_autorizacao_nfce = ?::timestamp::time, "
		    + "cdtasaidas = ?::date, "
		    + "choasaidas = ?::time "
		    + "WHERE cidesaidas = ?;";
		
		String xml = SefazUtil.decode(retornoJson.getXml());
		// Takes the text from the opening tag up to the closing tag, then strips the opening tag.
		// For example, "<dhRecbto>V</dhRecbto>" gives "<dhRecbto>V" and then "V". If the tag is
		// absent, indexOf returns -1 and substring throws.
		String dhAutorizacao = xml.substring(xml.indexOf("<dhRecbto>"), xml.indexOf("</dhRecbto>")).replace("<dhRecbto>", "");
		String urlQrCode 	 = xml.substring(xml.indexOf("<qrCode>"),   xml.indexOf("</qrCode>"))  .replace("<qrCode>", "");
		
		try(PreparedStatement statement = Conexao.get(update)) {
			int i = 0;
			statement.setString(++i, retornoJson.getProtocolo());
			statement.setString(++i, urlQrCode);
			// The same timestamp string fills both the authorization date and the authorization
			// time, through the ::date and ::timestamp::time casts.
			statement.setString(++i, dhAutorizacao);
			statement.setString(++i, dhAutorizacao);
			statement.setString(++i, DataWrapper.get(true).dataAtual.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
			statement.setString(++i, LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
			statement.setInt(++i, cidesaidas);
			OmmegaLog.sql(statement);
			statement.execute();
		} catch (SQLException ex) {
			// Only SQLException is wrapped here. Other runtime errors leave unwrapped.
			tratarErro("Erro ao realizar update na tabela 'asaidas'", ex);
		}
		
		// Matches xmlnfe by sale id. If no row exists yet, nothing is updated and no error is
		// raised.
		update = "UPDATE xmlnfe SET "
		    + "s_nfe_protocolo_autorizacao = ?, "
		    + "b_nfe_xml = ? "
		    + "WHERE i_nfe_codigo_asa = ?;";
		
		try (PreparedStatement statement = Conexao.get(update)) {
			int i = 0;
			statement.setString(++i, retornoJson.getProtocolo());
			// Stores the decoded XML as UTF-8 bytes, without the declaration that callers add for
			// the file copy.
			statement.setBytes(++i, xml.getBytes(StandardCharsets.UTF_8));
			statement.setInt(++i, cidesaidas);
			OmmegaLog.sql(statement);
			statement.execute();
		} catch (SQLException ex) {
			tratarErro("Erro ao realizar update na tabela 'xmlnfe'", ex);
		}
		
	}

	private void insertCancelamento(RetornoJson retorno, String xml_cancelamento, int cidesaidas) throws OmegaException {
		
		String xmlCompleto = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml_cancelamento;
		
		String select = ""
			+ "SELECT cidesaidas, cemisaidas, cnotsaidas, csrisaidas, cclisaidas, cnomecliente, cvbrsaidas, cacrsaidas, cdessaidas, ctotsaidas "
				+ "FROM asaidas LEFT JOIN aclientes ON ccodigo = cclisaidas "
				+ "WHERE cidesaidas = ?;";
		
		// Holds the sale and client fields that are copied into the new xmlnfe row. The LEFT JOIN
		// keeps the sale even when no client matches, which leaves the client name null.
		Model asaidas = new Model();
		
		try (PreparedStatement statement = Conexao.get(select);) {
			
			statement.setInt(1, cidesaidas);
			OmmegaLog.sql(statement);
			
			try (ResultSet resultSet = statement.executeQuery();) {
				
				// Only the first row returned is read. If no row is found, the model stays empty.
				if(resultSet.next()) {
					asaidas.put(Mdl_Col_asaidas.cidesaidas, resultSet.getInt(1));
					asaidas.put(Mdl_Col_asaidas.cemisaidas, resultSet.getString(2));
					asaidas.put(Mdl_Col_asaidas.cnotsaidas, resultSet.getInt(3));
					asaidas.put(Mdl_Col_asaidas.csrisaidas, resultSet.getInt(4));
					asaidas.put(Mdl_Col_asaidas.cclisaidas, resultSet.getInt(5));
					asaidas.put(Mdl_Col_aclientes.cnomecliente,  resultSet.getString(6));
					asaidas.put(Mdl_Col_asaidas.cvbrsaidas, resultSet.getDouble(7));
					asaidas.put(Mdl_Col_asaidas.cacrsaidas, resultSet.getDouble(8));
					asaidas.put(Mdl_Col_asaidas.cdessaidas, resultSet.getDouble(9));
					asaidas.put(Mdl_Col_asaidas.ctotsaidas, resultSet.getDouble(10));
				}
			}
			
		} catch (Exception ex) {
			tratarErro("Erro ao realizar select na tabela 'asaidas'", ex);
		}
		
		// i_nfe_codigo comes from the seque_xmlnfe sequence, and the 13 placeholders are filled in
		// column order below. Unlike incluirXmlBanco, this insert has no existence check.
		String insert = ""
		    + "INSERT INTO xmlnfe ("
		    + "i_nfe_codigo, "
		    + "s_nfe_chave, "
		    + "s_nfe_protocolo_cancelamento, "
		    + "b_nfe_xml_cancelamento, "
		    + "d_nfe_emissao, "
		    + "i_nfe_numero_nf, "
		    + "i_nfe_serie_nf, "
		    + "i_nfe_codigo_cli, "
		    + "s_nfe_nome_cli, "
		    + "n_nfe_valor_bruto, "
		    + "n_nfe_acrescimo, "
		    + "n_nfe_desconto, "
		    + "n_nfe_total, "
		    + "i_nfe_codigo_asa) "
		        + "VALUES (nextVal('seque_xmlnfe'), ?, ?, ?, ?::date, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
		
		try (PreparedStatement statement = Conexao.get(insert)) {
			int i = 0;
			statement.setString(++i, retorno.getChave());
			statement.setString(++i, retorno.getProtocoloCancelamento());
			statement.setBytes(++i, xmlCompleto.getBytes(StandardCharsets.UTF_8));
			statement.setString(++i, asaidas.get(Mdl_Col_asaidas.cemisaidas));
			statement.setInt(++i, asaidas.getInteger(Mdl_Col_asaidas.cnotsaidas));
			statement.setInt(++i, asaidas.getInteger(Mdl_Col_asaidas.csrisaidas));
			statement.setInt(++i, asaidas.getInteger(Mdl_Col_asaidas.cclisaidas));
			statement.setString(++i, asaidas.get(Mdl_Col_aclientes.cnomecliente));
			statement.setDouble(++i, asaidas.getDouble(Mdl_Col_asaidas.cvbrsaidas));
			statement.setDouble(++i, asaidas.getDouble(Mdl_Col_asaidas.cacrsaidas));
			statement.setDouble(++i, asaidas.getDouble(Mdl_Col_asaidas.cdessaidas));
			statement.setDouble(++i, asaidas.getDouble(Mdl_Col_asaidas.ctotsaidas));
			statement.setInt(++i, cidesaidas);
			OmmegaLog.sql(statement);
		    statement.execute();
		} catch (SQLException ex) {
			tratarErro("Erro ao realizar insert na tabela 'xmlnfe'", ex);
		}
	}
	
	private void statusInutilizado(int cidesaidas) throws OmegaException {
		// "I" tells estorna_transacao that the note was voided. statusCancelado below passes "C"
		// instead.
		estornarTransacao(cidesaidas, "Nota fiscal inutilizada.", "I");
	}
	
	private void statusCancelado(int cidesaidas) throws OmegaException {
		estornarTransacao(cidesaidas, "Nota fiscal cancelada devido a instabilidade no servidor da SEFAZ.", "C");
	}

	private void salvaArquivoXmlCancelamento(String chaveNfe, String xmlCancelamento) throws OmegaException {
		
		try {
			// Reads the company's NFC-e folder setting for the company code in the globals.
			Model model = SelectFactory.createSelect(Mdl_Col_tempresa.ccodempresa, Globais.getInteger(Glo.COD_EMPR), Mdl_Col_tempresa.s_tem_caminho_pasta_nfce);
			// O xml recebido ja contem a declaracao xml
			String xml = xmlCancelamento;
			
			String caminho = model.get(Mdl_Col_tempresa.s_tem_caminho_pasta_nfce) + File.separator + "Downloads_Devok" + File.separator;
			
			File pasta = new File(caminho);
			
			// Creates the whole directory chain when it is missing. It fails only if the folder
			// does not exist and cannot be created.
			if (!pasta.exists() && !pasta.mkdirs()) {
				throw new Exception("Não foi possível criar a pasta para salvar o XML.");
			}
			
			String caminhoXml = caminho + chaveNfe;
			
			System.out.println("caminho cancelamento: "+ caminhoXml + "-can.xml");
			
			// The file is named after the access key with the "-can.xml" suffix, in the same
			// Downloads_Devok folder used for authorized notes.
			Utilitarios.criaArquivo(caminhoXml + "-can.xml", xml);
			
		} catch(Exception ex) {
			// Any failure, including folder creation, is logged and rethrown as OmegaException.
			tratarErro("Erro ao gerar XML", ex);
		}
	}
	
	/**
	 * Realiza sincronismo da nota de cancelada ou inutilizada. 
	 * 
	 * @param cidesaidas Código da saída a ser alterada
	 * @param mensagem A mensagem que será descrita nas informações adicionais da nota.
	 * @param tipo C para 'Cancelada' e I para 'Inutilizada'.
	 * @throws OmegaException Caso ocorra erro na operação.
	 */
	private void estornarTransacao(int cidesaidas, String mensagem, String tipo) throws OmegaException {
		
		// The reversal is done entirely by the database function estorna_transacao. Its return
		// value is not read.
		String query = "SELECT estorna_transacao(?, ?, ?);";
		
		try (PreparedStatement statement = Conexao.get(query);) {
			int i = 0;
			statement.setInt(++i, cidesaidas);
			statement.setString(++i, mensagem);
			statement.setString(++i, tipo);
			OmmegaLog.sql(statement);
			statement.execute();
		} catch (SQLException ex) {
			tratarErro("Erro ao inutilizar notas em contingência", ex);
		}
	}
	
	/**
	 * Unlike salvaArquivoXmlCancelamento, exceptions here propagate without being wrapped. The
	 * file is named after the access key with the "-nfce.xml" suffix.
	 */
	private void salvaArquivoXml(String xml, String chaveNota) throws Exception {
		
		OmmegaLog.debug("Fazendo download do XML");
		Model model = SelectFactory.createSelect(Mdl_Col_tempresa.ccodempresa, Globais.getInteger(Glo.COD_EMPR), Mdl_Col_tempresa.s_tem_caminho_pasta_nfce);
		
		String caminho = model.get(Mdl_Col_tempresa.s_tem_caminho_pasta_nfce) + File.separator + "Downloads_Devok" + File.separator;
		
		File pasta = new File(caminho);
		
		if (!pasta.exists() && !pasta.mkdirs()) {
			throw new Exception("Não foi possível criar a pasta para salvar o XML.");
		}
		
		Utilitarios.criaArquivo(caminho + chaveNota + "-nfce.xml", xml);
	}
	
	/**
	 * Copies sale and client data from asaidas into a new xmlnfe row. The INNER JOIN inserts
	 * nothing when the sale has no matching client. NOT EXISTS skips the insert when a row with
	 * this key already exists, so the statement adds zero rows and raises no error in that case.
	 */
	private void incluirXmlBanco(int idAsaidas, String xml, String chave) throws Exception {
		
		OmmegaLog.debug("Incluindo XML no banco de dados");
		String insert = ""
				+ "INSERT INTO xmlnfe ( i_nfe_codigo,"
				+ "s_nfe_chave,"
				+ " b_nfe_xml,"
				+ "s_nfe_protocolo_autorizacao,"
				+ "s_nfe_protocolo_cancelamento ,"
				+ "b_nfe_xml_cancelamento ,"
				+ "d_nfe_emissao,"
				+ "i_nfe_numero_nf,"
				+ "i_nfe_serie_nf ,"
				+ "i_nfe_codigo_cli ,"
				+ "s_nfe_nome_cli ,"
				+ "n_nfe_valor_bruto,"
				+ "n_nfe_acrescimo,"
				+ "n_nfe_desconto ,"
				+ "n_nfe_total,"
				+ "i_nfe_codigo_asa) "
				+ "SELECT nextval('seque_xmlnfe'), "
				+ "s_asa_chave_nfe, ?, s_asa_protocolo_nfe, null, null, "
				+ "cemisaidas, cnotsaidas, csrisaidas, "
				+ " cclisaidas, cnomecliente, "
				+ "cvbrsaidas, cacrsaidas, cdessaidas, ctotsaidas,cidesaidas "
				+ "FROM asaidas INNER JOIN aclientes ON ccodigo = cclisaidas WHERE cidesaidas = "+idAsaidas+" "
				+ "and NOT EXISTS ( SELECT i_nfe_codigo FROM xmlnfe WHERE s_nfe_chave = ?  ); ";
		
		// SQL errors are not caught here. They reach the AUTORIZADO branch, which rolls back and
		// counts the note as pending.
		PreparedStatement statement = Conexao.get(insert);
		statement.setBytes(1, xml.getBytes(StandardCharsets.UTF_8));
		statement.setString(2, chave);
		System.out.println(statement);
		statement.execute();
	}
	
	/**
	 * Always throws after logging, so callers stop at the failing step and an open transaction can
	 * be rolled back by the caller.
	 */
	private void tratarErro(String mensagem, Exception ex) throws OmegaException {
		OmmegaLog.debug(mensagem,ex);
		throw new OmegaException(mensagem, ex);
	}
	
}
