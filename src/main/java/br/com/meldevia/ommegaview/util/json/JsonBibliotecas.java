/*
 * Holds a project name, revision, date, time and a map of libraries. criarSimples builds a
 * placeholder instance stamped with the current date and time.
 */
package br.com.meldevia.ommegaview.util.json;

import br.com.meldevia.noquery.datawrapper.DataWrapper;

import java.time.LocalTime;
import java.util.TreeMap;

/**
 * Classe para facilitar o mapeamento das bibliotecas que a aplicação necessita entre outros dados.
 */
public class JsonBibliotecas {
	
	private String projeto;
	private String revisao;
	private String data;
	private String hora;	
	/**
	 * A TreeMap keeps the library entries sorted by key.
	 */
	private TreeMap<String, String> libs;
	
	public static JsonBibliotecas criarSimples(){
		JsonBibliotecas aux = new JsonBibliotecas();
		// The placeholder text marks fields that have no generated value.
		aux.setProjeto("NÃO GERADO");
		aux.setRevisao("NÃO GERADO");
		// The date comes from DataWrapper's current date and the time from the system clock.
		aux.setData(DataWrapper.get().dataAtual.toString());
		aux.setHora(LocalTime.now().toString());
		// The map is empty rather than null, so callers can read libs without a null check.
		aux.setLibs(new TreeMap<>());
		return aux;
	}

	public String getProjeto() {
		return projeto;
	}

	public void setProjeto(String projeto) {
		this.projeto = projeto;
	}

	public String getRevisao() {
		return revisao;
	}

	public void setRevisao(String revisao) {
		this.revisao = revisao;
	}
	
	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getHora() {
		return hora;
	}

	public void setHora(String hora) {
		this.hora = hora;
	}

	public TreeMap<String,String> getLibs() {
		return libs;
	}

	public void setLibs(TreeMap<String,String> libs) {
		this.libs = libs;
	}
	
}
