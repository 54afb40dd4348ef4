/*
 * Counts clients whose day and month of birth match today's. When there is at least one, it
 * notifies with an action that opens a PDF report filtered to the same day. It runs only in the
 * DEVOK_GESTAO application.
 */
package br.com.meldevia.ommegaview.core.notificacao;

import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.ommegacontroller.core.Aplicacao;
import br.com.meldevia.ommegacontroller.util.notificacao.Notificacao;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.util.classes.DevokException;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

final class StrategyNotificacaoClientesAniversariantes extends StrategyNotificacao {
	private int qtdeAniversariantes = 0;

	@Override
	protected final boolean globalValido() {
		return Globais.getInteger(Glo.PER_NOTIFICACAO_CLIENTES_ANIVERSARIANTES) == 1;
	}

	@Override
	protected final boolean valido() throws DevokException {
		// Any other application gets no notification, and no query runs.
		if (Aplicacao.getAplicacao() != Aplicacao.DEVOK_GESTAO) return false;
		this.qtdeAniversariantes = 0;

		// valido only counts the rows this query returns. Day and month must both equal today's,
		// so a client born on 29 February matches only in leap years.
		final String query = "SELECT ccodigo, cnomecliente, to_char(cnascimento, 'DD/MM/YYYY') AS nascimento, extract(year FROM age(cnascimento)) AS idade, cfoneresidencial, cfonecomercial, cfonecelular, cemail FROM aclientes WHERE extract(month FROM cnascimento) = extract(month FROM CURRENT_date) AND extract(day FROM cnascimento) = extract(day FROM CURRENT_date) AND cnascimento IS NOT NULL ORDER BY cnascimento, ccodigo;";
		try {
			Conexao.conectar();
			try (PreparedStatement statement = Conexao.get(query)) {
				OmmegaLog.sql(statement);

				try (ResultSet resultSet = statement.executeQuery()) {
					// The query returns records rather than a COUNT, so rows are counted by
					// walking the result set.
					while(resultSet.next()) {
						this.qtdeAniversariantes++;
					}
				}
			}
		} catch (Exception ex) {
			throw new DevokException(ex, "Erro ao consultar banco.");
		}
		return this.qtdeAniversariantes > 0;
	}

	@Override
	protected final Notificacao criarNotificacao() {
		final String format = "H\u00e1 %d clientes aniversariantes hoje.";
		// Example: 4 gives "Há 4 clientes aniversariantes hoje.", while exactly one uses the
		// singular sentence.
		final String mensagem = this.qtdeAniversariantes > 1 ? String.format(format, this.qtdeAniversariantes) : "H\u00e1 1 cliente aniversariante hoje.";
		return new Notificacao(notificacoes.getDescricao(), mensagem, () -> {
			// The report gets today's day and month as both lower and upper bounds, the year range
			// 1900 to 2100 and codCliente 0. Its filtro is the same day-and-month condition the
			// count query uses.
			Map<String, Object> parametros = new HashMap<>();
			parametros.put("gcemp", Globais.getInteger(Glo.GCEMP));
			parametros.put("codCliente", 0);
			// Day and month are formatted as text and then parsed to int, so "07" becomes 7.
			parametros.put("diaInicial", Integer.parseInt(DataWrapper.getDataAtual("dd")));
			parametros.put("diaFinal", Integer.parseInt(DataWrapper.getDataAtual("dd")));
			parametros.put("mesInicial", Integer.parseInt(DataWrapper.getDataAtual("MM")));
			parametros.put("mesFinal", Integer.parseInt(DataWrapper.getDataAtual("MM")));
			parametros.put("anoInicial", 1900);
			parametros.put("anoFinal", 2100);
			parametros.put("filtro", "AND extract(month FROM cnascimento) = extract(month FROM CURRENT_date) AND extract(day FROM cnascimento) = extract(day FROM CURRENT_date)");
			FuncaoRelatorio.visualizarPDF(controller.getStage(), "CLI-Lista-Aniversario", parametros);
		});
	}

}
