/*
 * Checks one product's stock against its minimum and shows a message dialog on the given stage
 * when the current company's balance is below it. The product's quantities are read from
 * aprodutos, and the balance column depends on the company code held in Globais. A database error
 * is reported through the same dialog controller.
 */
package br.com.meldevia.ommegaview.util.produtos.estoqueminimo;

import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.stage.Stage;

public class EstoqueMinimo {
	
	public static void verificar(Stage stage, int cod_produto){
		int codEmpresa = Globais.getInteger(Glo.GCEMP);
		// Coluna de saldo conforme a empresa atual
		String campoEstoque = "";
		// Company 0 reads the general quantity column; 7 maps to cqtde7produto, and 42 maps to
		// n_apr_qtde_42_estoque.
		if(codEmpresa == 0){
			campoEstoque = "cqtdproduto";
		}else
		if(codEmpresa >= 1 && codEmpresa <= 30){
			campoEstoque = "cqtde" + codEmpresa + "produto";
		}else
		if(codEmpresa >= 31){
			campoEstoque = "n_apr_qtde_" + codEmpresa + "_estoque";
		}
		
		// The balance column is aliased to its own name so getDouble(campoEstoque) can find it,
		// and Coalesce makes a null read as zero.
		String query = 	"SELECT Coalesce(" + campoEstoque + ", 0.0000) AS " + campoEstoque + ", "
								+ "Coalesce(cminproduto, 0.000) AS cminproduto, "
								+ "Coalesce(ceidproduto, 0.000) AS ceidproduto, "
								+ "Coalesce(cqtdproduto, 0.000) AS cqtdproduto "
						+ "FROM aprodutos "
						+ "WHERE ccodproduto = ?;";
		
		try(PreparedStatement statement = Conexao.get(query)){
			statement.setInt(1, cod_produto);
			
			try(ResultSet resultSet = statement.executeQuery()) {
				// No matching product means no row, so no message is shown.
				if(resultSet.next()){
					double saldoProduto = resultSet.getDouble(campoEstoque);
					double estoqueMinimo = resultSet.getDouble("cminproduto");
					double estoqueIdeal = resultSet.getDouble("ceidproduto");
					double qtdeGeral = resultSet.getDouble("cqtdproduto");
					// The shortfall comes from the general quantity, not the company balance:
					// ideal 50 and general 20 give 30.
					double estoqueFaltante = (estoqueIdeal-qtdeGeral);
					
					// A zero minimum or ideal, including one that was null in the table, turns the
					// check off.
					if(estoqueMinimo != 0D && estoqueIdeal != 0D){
						// The test uses the company balance, but the message prints the general
						// quantity as the product's stock.
						if(saldoProduto < estoqueMinimo){
							MensagemConfirmacaoController.criar(stage).showAndWait(("Produto abaixo do estoque m\u00ednimo.\n"
												+ "Estoque do produto: %.4f\n"
												+ "Estoque m\u00ednimo: %.4f\n"
												+ "Estoque ideal: %.4f\n"
												+ "Estoque faltante: %.4f\n").formatted(qtdeGeral, estoqueMinimo, estoqueIdeal, estoqueFaltante));
						}
					}
				}
			}
		}catch (SQLException ex){
			MensagemConfirmacaoController.criar(stage).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
		}
	}
	
}
