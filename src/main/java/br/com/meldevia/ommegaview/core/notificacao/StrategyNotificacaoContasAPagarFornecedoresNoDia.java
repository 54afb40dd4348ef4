/*
 * Sums the amounts of supplier duplicates in aeduplicatas that have no cdpaduplicata and fall due
 * today, and notifies the total. Its action opens the supplier duplicates screen limited to today.
 * It runs only in DEVOK_GESTAO.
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

final class StrategyNotificacaoContasAPagarFornecedoresNoDia extends StrategyNotificacao {
	private double valorPagar = 0.0D;

	@Override
	protected final boolean globalValido() {
		return Globais.getInteger(Glo.PER_NOTIFICACAO_CONTAS_A_PAGAR_FORNECEDORES_NO_DIA) == 1;
	}

	@Override
	protected final boolean valido() throws DevokException {
		if (Aplicacao.getAplicacao() != Aplicacao.DEVOK_GESTAO) return false;
		final String query = "SELECT Sum(cvalduplicata) FROM aeduplicatas WHERE cdpaduplicata IS NULL AND cvenduplicata = CURRENT_DATE;";
		try {
			Conexao.conectar();
			try (PreparedStatement statement = Conexao.get(query)) {
				OmmegaLog.sql(statement);

				try (ResultSet resultSet = statement.executeQuery()) {
					if (resultSet.next()) {
						// SUM is NULL when nothing is due today, and getDouble reads that as 0.
						this.valorPagar = resultSet.getDouble(1);
					}
				}
			}
		} catch (Exception ex) {
			throw new DevokException(ex);
		}
		// Only a positive total notifies, so a zero or negative sum produces nothing.
		return this.valorPagar > 0;
	}

	@Override
	protected final Notificacao criarNotificacao() {
		// The message shows the formatted total and today's date in dd/MM/yyyy.
		return new Notificacao(notificacoes.getDescricao(), "Há R$ %s reais para pagar para fornecedores no dia de hoje (%s)".formatted(Formatacao.REAIS.formata(valorPagar), DataWrapper.getDataAtual("dd/MM/yyyy")), this::chamada);
	}

	/**
	 * Runs when the notification action fires. It passes today's date in yyyy-MM-dd as both
	 * data_de and data_ate, so the screen covers only items due today. Any failure is logged at
	 * debug level and not shown to the user.
	 */
	private void chamada() {
		try {
			Bundle bundle = new Bundle();
			bundle.put("data_de", DataWrapper.getDataAtual("yyyy-MM-dd"));
			bundle.put("data_ate", DataWrapper.getDataAtual("yyyy-MM-dd"));
			Controller.setTela(Telas.DUPLICATAS_FORNECEDORES)
					.setBundle(bundle)
					.show();
		} catch (Exception e) {
			OmmegaLog.debug(e);
		}
	}

}
