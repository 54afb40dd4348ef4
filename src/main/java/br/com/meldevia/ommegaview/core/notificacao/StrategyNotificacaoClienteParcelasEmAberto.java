/*
 * Counts the installments in asduplicatas that belong to the client in the controller's bundle and
 * have no cdpadupli value. When there is at least one, it notifies the count and the summed
 * cvprdupli amount.
 */
package br.com.meldevia.ommegaview.core.notificacao;

import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.ommegacontroller.util.notificacao.Notificacao;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.util.classes.DevokException;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

final class StrategyNotificacaoClienteParcelasEmAberto extends StrategyNotificacao {
	private int quantidade = 0;
	private double valor = 0.0D;

	@Override
	protected final boolean globalValido() {
		return Globais.getInteger(Glo.PER_NOTIFICACAO_CLIENTE_PARCELAS_EM_ABERTO) == 1;
	}

	@Override
	protected final boolean valido() throws DevokException {
		// Reset first, so an empty read leaves zero instead of older values.
		this.quantidade = 0;
		this.valor = 0D;
		final String query = "SELECT COUNT(1) as quantidade, SUM(cvprdupli) AS valor FROM asduplicatas WHERE cclidupli = ? AND cdpadupli IS NULL;";
		try {
			Conexao.conectar();
			try (PreparedStatement statement = Conexao.get(query)) {
				// The client code comes from the bundle key cod_cliente, so the bundle must hold
				// that key.
				statement.setInt(1, controller.getBundle().getInt("cod_cliente"));
				OmmegaLog.sql(statement);

				try (ResultSet resultSet = statement.executeQuery()) {
					if (resultSet.next()) {
						this.quantidade = resultSet.getInt("quantidade");
						// SUM is NULL when no row matches, and getDouble reads NULL as 0. The
						// count of 0 stops the notification in that case anyway.
						this.valor = resultSet.getDouble("valor");
					}
				}
			}
		} catch (Exception ex) {
			throw new DevokException(ex, "Erro ao consultar banco.");
		}
		return this.quantidade > 0;
	}

	@Override
	protected final Notificacao criarNotificacao() {
		// Example: 3 gives "Há 3 parcelas em aberto…", while 1 uses the singular "parcela".
		final String mensagem = this.quantidade > 1 ? "parcelas" : "parcela";
		return new Notificacao(notificacoes.getDescricao(), "Há %d %s em aberto no valor de R$ %s reais para este cliente.".formatted(this.quantidade, mensagem, Formatacao.REAIS.formata(this.valor)));
	}

}
