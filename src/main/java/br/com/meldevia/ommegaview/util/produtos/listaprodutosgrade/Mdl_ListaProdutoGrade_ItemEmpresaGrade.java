/*
 * Pairs a company's description array with that company's list of grade entries; the fixed
 * two-line label lines up with the two-line stock and sold text each grade entry produces.
 */
package br.com.meldevia.ommegaview.util.produtos.listaprodutosgrade;

import java.util.List;

public class Mdl_ListaProdutoGrade_ItemEmpresaGrade {
	
	private String[] empresa;
	private final String estVen = "Estoque\nVendido";
	private List<Mdl_ListaProdutoGrade_Grade> grade;

	/**
	 * With this constructor the grade list stays null until setGrade is called.
	 */
	public Mdl_ListaProdutoGrade_ItemEmpresaGrade(String[] empresa) {
		this.empresa = empresa;
	}

	public Mdl_ListaProdutoGrade_ItemEmpresaGrade(String[] empresa, List<Mdl_ListaProdutoGrade_Grade> grade) {
		this(empresa);
		this.grade = grade;
	}

	public String[] getEmpresa() {
		return empresa;
	}

	public void setEmpresa(String[] empresa) {
		this.empresa = empresa;
	}
	
	public String getEstVen() {
		return estVen;
	}
	
	public List<Mdl_ListaProdutoGrade_Grade> getGrade() {
		return grade;
	}

	public void setGrade(List<Mdl_ListaProdutoGrade_Grade> grade) {
		this.grade = grade;
	}
	
}
