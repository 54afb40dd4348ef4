/*
 * Sums unpaid supplier duplicates that fall due after today and notifies the total. Its action
 * opens the supplier duplicates screen from tomorrow onward. It runs only in DEVOK_GESTAO.
 */
package br.com.meldevia.ommegaview.core.notificacao;

import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.ommegacontroller.core.Aplicacao;
import br.com.meldevia.ommegacontroller.core.Bundle;
import br.com.meldevia.ommegacontroller.util.busca.Telas;
import br.com.meldevia.ommegacontroller.util.notificacao.Notificacao;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.util.classes.DevokException;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

final class StrategyNotificacaoContasAPagarFornecedoresVencer extends StrategyNotificacao {
	/**
	 * valido does not reset this field, but criar builds a new instance each time, so it starts at
	 * 0.
	 */
	private double valorPagar = 0.0D;

	@Override
	protected final boolean globalValido() {
		return Globais.getInteger(Glo.PER_NOTIFICACAO_CONTAS_A_PAGAR_FORNECEDORES_VENCER) == 1;
	}

	@Override
	protected final boolean valido() throws DevokException {
		if (Aplicacao.getAplicacao() != Aplicacao.DEVOK_GESTAO) return false;
		// Strictly after today, so items due today are left to
		// StrategyNotificacaoContasAPagarFornecedoresNoDia and not counted in both totals.
		final String query = "SELECT SUM(cvalduplicata) FROM aeduplicatas WHERE cdpaduplicata IS NULL AND cvenduplicata > CURRENT_DATE;";
		try {
			Conexao.conectar();
			try (PreparedStatement statement = Conexao.get(query)) {
				OmmegaLog.sql(statement);

				try (ResultSet resultSet = statement.executeQuery()) {
					if (resultSet.next()) {
						this.valorPagar = resultSet.getDouble(1);
					}
				}
			}
		} catch (Exception ex) {
			throw new DevokException(ex);
		}
		// SUM is NULL when nothing is due later, and getDouble reads that as 0, so no
		// notification.
		return this.valorPagar > 0;
	}

	@Override
	protected final Notificacao criarNotificacao() {
		return new Notificacao(notificacoes.getDescricao(), "Há R$ %s reais para pagar à vencer para fornecedores".formatted(Formatacao.REAIS.formata(valorPagar)), this::chamada);
	}

	private void chamada() {
		// Starts at tomorrow to match the query's strictly-later condition. The value is formatted
		// as yyyy-MM-dd below.
		final LocalDate amanha = DataWrapper.get().dataAtual.plusDays(1);

		Bundle bundle = new Bundle();
		bundle.put("data_de", amanha.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
		// A fixed far upper bound, so the screen lists every later due date up to it.
		bundle.put("data_ate", "2100-01-01");

		try {
			Controller.setTela(Telas.DUPLICATAS_FORNECEDORES)
						.setBundle(bundle)
						.show();
		} catch (Exception e) {
			// An error while opening the screen is only logged at debug level.
			OmmegaLog.debug(e);
		}
	}

}
