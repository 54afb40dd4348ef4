/*
 * Checks whether a new sale amount would push a customer past a monthly or a total credit limit
 * stored in the aclientes table. Each verifica method reads the limit and ati_ult_limite for the
 * customer, asks a database function for the customer's current debt through the matching
 * saldoDevedor method, and compares debt plus the new value against the limit. The returned
 * boolean only says whether the check could be made. The outcome is left in limiteUltrapassado and
 * acaoCliente, so callers read the getters after a call that returned true. Failures are shown in
 * a modal message instead of being thrown.
 */
package br.com.meldevia.ommegaview.util.venda.validacao;

import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class ValidacaoVenda {
	
	/**
	 * Reset to false at the start of each verifica call, and set to true only when debt plus the
	 * new value is above a positive limit.
	 */
	private boolean limiteUltrapassado;
	/**
	 * Copied from ati_ult_limite only when the limit is positive. Otherwise it keeps the value
	 * from an earlier call, or 0 on a new object.
	 */
	private int acaoCliente;

	public boolean getLimiteUltrapassado() {
		return limiteUltrapassado;
	}

	public int getAcaoCliente() {
		return acaoCliente;
	}
	
	/**
	 * Returns false when the check cannot be made (no customer row, query error or no debt
	 * figure), otherwise true. Example: limit 1000, month debt 800, valor 250 gives 1050 > 1000,
	 * so limiteUltrapassado becomes true and the method returns true.
	 */
	public boolean verificaLimiteMensalCliente (int codCliente, double valor, int mes, int ano)  {
		
		limiteUltrapassado = false;
		Dao_Select selectLimite = new Dao_Select(Mdl_Tables.aclientes);
		selectLimite.addWhere(null, Mdl_Col_aclientes.ccodigo, Tipo_Operacao.IGUAL, codCliente);
		
		try {
			
			List<Model> listaSelect = selectLimite.select(new Mdl_Col[]{
				
				Mdl_Col_aclientes.n_acl_limite_mensal, 
				Mdl_Col_aclientes.ati_ult_limite
			});
			
			// An unknown customer code gives no rows, which is shown as an error and reported as a
			// failed check.
			if (listaSelect.size() <= 0) {
				
				MensagemConfirmacaoController.criar(null)
						.setIcone(TipoIcone.ERRO)
						.showAndWait("Erro ao consultar tabela limite mensal na tabela aclientes.\nNenhum dado retornado.", new TipoBotao[0]);
						
				
				return false;
			}
			
			// A limit of zero or below means no monthly limit, so the sale passes without querying
			// the debt.
			if(listaSelect.get(0).getDouble(Mdl_Col_aclientes.n_acl_limite_mensal) > 0) {
				
				this.acaoCliente = listaSelect.get(0).getInteger(Mdl_Col_aclientes.ati_ult_limite);
				Double saldoDevedor = this.saldoDevedorClienteMes(codCliente, mes, ano);
				
				// A null debt means saldoDevedorClienteMes has already shown its own message.
				if(saldoDevedor == null) {
					
					limiteUltrapassado = false;
					return false;
				}
				
				// The comparison is strict, so reaching the limit exactly still passes: 800 + 200
				// = 1000 is not above 1000.
				if (saldoDevedor + valor > listaSelect.get(0).getDouble(Mdl_Col_aclientes.n_acl_limite_mensal)) {
					
					limiteUltrapassado = true;
					return true;	

				} else {
					
					limiteUltrapassado = false;
					return true;
				}
			} else {
				
				limiteUltrapassado = false;
				return true;
			}
			
		} catch (NoQueryException ex) {
				
			MensagemConfirmacaoController.criar(null).showAndWait("Erro ao consultar tabela limite mensal na tabela aclientes.\nNoQueryException: ", ex);
			return false;
		} 
	}

	/**
	 * Same contract as the monthly check, but it uses limite_credito and the customer's total debt
	 * for all months.
	 */
	public boolean verificaLimiteTotalCliente (int codCliente, double valor)  {
		
		this.limiteUltrapassado = false;
		Dao_Select selectLimite = new Dao_Select(Mdl_Tables.aclientes);
		selectLimite.addWhere(null, Mdl_Col_aclientes.ccodigo, Tipo_Operacao.IGUAL, codCliente);
		
		try {
			
			List<Model> listaSelect = selectLimite.select(new Mdl_Col[]{
				
				Mdl_Col_aclientes.limite_credito, 
				Mdl_Col_aclientes.ati_ult_limite
			});
			
			if (listaSelect.size() <= 0) {
				
				MensagemConfirmacaoController.criar(null)
						.showAndWait("Erro ao consultar tabela limite de credito na tabela aclientes.\nNenhum dado retornado.", new TipoBotao[0]);
				return false;
			}
			
			if(listaSelect.get(0).getDouble(Mdl_Col_aclientes.limite_credito) > 0) {
				
				this.acaoCliente = listaSelect.get(0).getInteger(Mdl_Col_aclientes.ati_ult_limite);
				
				Double saldoDevedor = this.saldoDevedorClienteTotal(codCliente);
				
				// Returning here leaves limiteUltrapassado at the false set on entry.
				if(saldoDevedor == null) { return false; }
				
				if (saldoDevedor + valor > listaSelect.get(0).getDouble(Mdl_Col_aclientes.limite_credito)) {
					
					this.limiteUltrapassado = true;
					return true;	

				} else {
					
					this.limiteUltrapassado = false;
					return true;
				}

			} else {
				
				this.limiteUltrapassado = false;
				return true;
			}
			
		} catch (NoQueryException ex) {
				
			MensagemConfirmacaoController.criar(null).showAndWait("Erro ao consultar tabela limite de credito na tabela aclientes..\nNoQueryException: ", ex);
			return false;
		} 
	}	
	
	/**
	 * Returns null after showing a message when any argument is 0 or the query fails. Otherwise it
	 * returns the value of the database function retorna_valor_duplicatas_cliente_mes.
	 */
	public Double saldoDevedorClienteMes(int codCliente, int mes, int ano) {
		
		double valorRetorno = 0.00;
		
		if (codCliente == 0) {
			MensagemConfirmacaoController.criar(null)
					.showAndWait("Erro ao cunsultar saldo devedor do cliente ao mês, cliente inválido.", new TipoBotao[0]);
			return null;
		}
		
		if(mes == 0) {
			MensagemConfirmacaoController.criar(null)
					.showAndWait("Erro ao cunsultar saldo devedor do cliente ao mês, mes inválido.", new TipoBotao[0]);
			return null;
		}
		
		if(ano == 0) {
			MensagemConfirmacaoController.criar(null)
					.showAndWait("Erro ao cunsultar saldo devedor do cliente ao mês, ano inválido.", new TipoBotao[0]);
			return null;
		}
		
		try {
			
			// Called before getConnection. Its NoQueryException is handled by the catch below.
			Conexao.conectar();
			
			// The int arguments are written straight into the SQL text, so the statement has no
			// bind parameters.
			PreparedStatement statement = Conexao.getConnection().prepareStatement("select retorna_valor_duplicatas_cliente_mes(" 
					+ codCliente + ", " 
					+ mes + ", " 
					+ ano +
					") as retorno;");
			
			ResultSet resultSet = statement.executeQuery();
			
			// If there are several rows, the last one wins. With no row at all, 0.00 is returned
			// rather than null.
			while (resultSet.next()) {
				valorRetorno = resultSet.getDouble("retorno");
			}
			
			return valorRetorno;
			
		} catch (NoQueryException | SQLException ex) {
			
			MensagemConfirmacaoController.criar(null).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
		}

		return null;
	}
	
	/**
	 * Only the customer code is checked here, and the debt comes from
	 * retorna_valor_duplicatas_cliente_total.
	 */
	public Double saldoDevedorClienteTotal(int codCliente) {
		
		double valorRetorno = 0.00;

		if (codCliente == 0) {
			MensagemConfirmacaoController.criar(null)
					.showAndWait("Erro ao cunsultar saldo devedor do cliente ao mês, cliente inválido.", new TipoBotao[0]);
			return null;
		}

		try {
			
			Conexao.conectar();
			
			PreparedStatement statement = Conexao.getConnection().prepareStatement("select retorna_valor_duplicatas_cliente_total("+codCliente+") as retorno;");
			
			ResultSet resultSet = statement.executeQuery();
			
			while (resultSet.next()) {
				
				valorRetorno = resultSet.getDouble("retorno");
			}
			
			return valorRetorno;
			
		} catch (NoQueryException | SQLException ex) {
			
			MensagemConfirmacaoController.criar(null).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
		}

		return null;
	}
}
