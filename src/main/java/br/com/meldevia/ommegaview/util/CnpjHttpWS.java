/*
 * Looks up company data for a CNPJ from a remote web service. An HTTP GET stores the response body
 * in the static pagina, then getCampoPagina extracts named fields from that text to build a
 * DadosCnpjWs. Each call of getDadosCnpjHttp overwrites pagina, so field reads always see the
 * latest response.
 */
package br.com.meldevia.ommegaview.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class CnpjHttpWS {

	/**
	 * Body of the most recent response. getCampoPagina reads only this field, so it must be set
	 * before any field lookup.
	 */
	static String pagina;

	private static String getPaginaCnpjHttpWS(String cnpj) throws ProtocolException, MalformedURLException, IOException {
		String url = "http://www.receitaws.com.br/v1/cnpj/";
		URL obj = new URL(url + cnpj);
		HttpURLConnection con = (HttpURLConnection) obj.openConnection();
		con.setRequestMethod("GET");
		// The response code is read but not compared. getInputStream throws IOException when the
		// server answers with an error status.
		con.getResponseCode();

		BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
		String inputLine;
		StringBuffer response = new StringBuffer();
		// Lines are joined without separators, so the whole body becomes one line of text.
		while ((inputLine = in.readLine()) != null) {
			response.append(inputLine);
		}
		in.close();

		return response.toString();

	}

	public static DadosCnpjWs getDadosCnpjHttp(String cnpj) throws MalformedURLException, IOException {
		pagina = getPaginaCnpjHttpWS(cnpj);
		// Four phone slots start as "" so that missing numbers are never null. The telefone value
		// is split on "/", so "A/B" fills the first two slots and leaves the last two empty.
		String[] telefones = new String[4];

		for (int i = 0; i < telefones.length; i++) {
			telefones[i] = "";
		}

		String[] telefonesPagina = getCampoPagina("telefone").split("/");
		for (int i = 0; i < telefonesPagina.length; i++) {
			telefones[i] = telefonesPagina[i];
		}

		DadosCnpjWs dados = new DadosCnpjWs(
				getCampoPagina("fantasia"), 
				getCampoPagina("nome"), 
				getCampoPagina("logradouro"), 
				getCampoPagina("bairro"), 
				getCampoPagina("numero"), 
				getCampoPagina("cep"),
				telefones[0], 
				telefones[1], 
				telefones[2], 
				telefones[3], 
				getCampoPagina("email"));
		
		return dados;
	}

	private static String getCampoPagina(String campo) {
		String campoBusca = "\"" + campo + "\":";
		// The value is read by plain text search, not by a JSON parser. A missing field yields "".
		int posicao = pagina.indexOf(campoBusca);
		if (posicao < 0) {
			return "";
		}
		// The value starts right after the key and colon, skipping whitespace. For "cep": "X", the
		// quoted branch below returns X.
		int indice1 = posicao + campoBusca.length();
		while (indice1 < pagina.length() && Character.isWhitespace(pagina.charAt(indice1))) {
			indice1++;
		}
		// A quoted value ends at its closing quote, skipping escaped characters; any other value
		// ends at the next comma or closing bracket.
		int indice2 = indice1;
		if (indice1 < pagina.length() && pagina.charAt(indice1) == '"') {
			indice1++;
			indice2 = indice1;
			while (indice2 < pagina.length() && pagina.charAt(indice2) != '"') {
				// A backslash advances two characters, so an escaped quote does not end the value.
				// Escapes are not decoded, and Math.min keeps the substring in range if a trailing
				// backslash jumps past the end.
				indice2 += pagina.charAt(indice2) == '\\' ? 2 : 1;
			}
			return pagina.substring(indice1, Math.min(indice2, pagina.length()));
		}
		// Unquoted values such as numbers or null run to the next comma, } or ], then are trimmed.
		// For example, "x": null, yields "null".
		while (indice2 < pagina.length() && ",}]".indexOf(pagina.charAt(indice2)) < 0) {
			indice2++;
		}
		return pagina.substring(indice1, indice2).trim();
	}
	
	/**
	 * Holder of the extracted strings, with no setters. A field absent from the response is "".
	 */
	public static class DadosCnpjWs {
		private String fantasia, nome, logradouro, bairro, numero, cep, telefone, outroFone1, outroFone2, outroFone3, email;

		public DadosCnpjWs(String fantasia, String nome, String logradouro, String bairro, String numero, String cep,
				String telefone, String outroFone1, String outroFone2, String outroFone3, String email) {
			super();
			this.fantasia = fantasia;
			this.nome = nome;
			this.logradouro = logradouro;
			this.bairro = bairro;
			this.numero = numero;
			this.cep = cep;
			this.telefone = telefone;
			this.outroFone1 = outroFone1;
			this.outroFone2 = outroFone2;
			this.outroFone3 = outroFone3;
			this.email = email;
		}

		public String getFantasia() {
			return fantasia;
		}

		public String getNome() {
			return nome;
		}

		public String getLogradouro() {
			return logradouro;
		}

		public String getBairro() {
			return bairro;
		}

		public String getNumero() {
			return numero;
		}

		public String getCep() {
			return cep;
		}

		public String getTelefone() {
			return telefone;
		}

		public String getOutroFone1() {
			return outroFone1;
		}

		public String getOutroFone2() {
			return outroFone2;
		}

		public String getOutroFone3() {
			return outroFone3;
		}

		public String getEmail() {
			return email;
		}
		
	}

}
