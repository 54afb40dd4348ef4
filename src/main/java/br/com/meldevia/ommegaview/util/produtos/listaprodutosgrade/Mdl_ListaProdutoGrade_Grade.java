/*
 * Holds one grade's stock and sold quantities for a product, plus a running extra stock total, and
 * renders them as two-line text with four decimals.
 */
package br.com.meldevia.ommegaview.util.produtos.listaprodutosgrade;

import br.com.meldevia.utilformatavalida.Formatacao;

public class Mdl_ListaProdutoGrade_Grade {

	private String[] prod;
	private double est;
	private double ven;
	private double estTotal;

	public Mdl_ListaProdutoGrade_Grade(String[] prod, double est, double ven) {
		this.prod = prod;
		this.est = est;
		this.ven = ven;
	}

	public String getEstVen() {
		return Formatacao.somenteNumerosDecimais(4, est) + "\n" + Formatacao.somenteNumerosDecimais(4, ven);
	}

	public String getEstTotalVen() {
		// The first line adds the accumulated total to the stock: est 5 and estTotal 3 give 8,
		// followed by the sold quantity.
		return Formatacao.somenteNumerosDecimais(4, est + estTotal) + "\n" + Formatacao.somenteNumerosDecimais(4, ven);
	}

	public String[] getProd() {
		return prod;
	}

	public void setProd(String[] prod) {
		this.prod = prod;
	}

	public double getEst() {
		return est;
	}

	public void setEst(double est) {
		this.est = est;
	}
	
	public double getVen() {
		return ven;
	}

	public void setVen(double ven) {
		this.ven = ven;
	}

	public double getEstTotal() {
		return estTotal;
	}
	
	public void setEstTotal(double estTotal) {
		this.estTotal = estTotal;
	}

	/**
	 * The total starts at zero and grows with each call.
	 */
	public void addEstTotal(double value) {
		estTotal += value;
	}

}
