/*
 * Shows a notification when the latest type-1 row in tbackup is older than today. Its action opens
 * the backup manager with the current connection settings.
 */
package br.com.meldevia.ommegaview.core.notificacao;

import br.com.meldevia.devokbackup.controller.GerenciadorBackupController;
import br.com.meldevia.devokbackup.core.Dados;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.config.ConfigConexao;
import br.com.meldevia.ommegacontroller.util.notificacao.Notificacao;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.util.classes.DevokException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

final class StrategyNotificacaoBackupDiario extends StrategyNotificacao {
	/**
	 * Stays 0 when tbackup has no type-1 row, so an empty table produces no notification.
	 */
	private int diasSemBackup = 0;

	@Override
	protected final boolean globalValido() {
		return Globais.getInteger(Glo.PER_NOTIFICACAO_BACKUP) == 1;
	}

	@Override
	protected final boolean valido() throws DevokException {
		// Only the newest row is read. dias_sem_backup is today minus its datab, so a backup dated
		// two days back gives 2.
		final String query = "SELECT datab, erro, current_date - datab AS dias_sem_backup FROM tbackup WHERE tipo = 1 ORDER BY datab DESC LIMIT 1;";
		try (PreparedStatement statement = Conexao.get(query)) {
			OmmegaLog.sql(statement);
			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next()) {
					this.diasSemBackup = resultSet.getInt("dias_sem_backup");
				}
			}
		} catch (SQLException ex) {
			throw new DevokException(ex);
		}
		// A backup made today gives 0, so no notification is shown.
		return this.diasSemBackup > 0;
	}

	@Override
	protected final Notificacao criarNotificacao() {
		// Exactly one day uses the singular text. Any larger count is formatted, so 3 gives "3
		// dias".
		final String textoDias = this.diasSemBackup > 1 ? "%d dias".formatted(this.diasSemBackup) : "1 dia";
		// The action copies the connection settings into a Dados and opens the backup manager on
		// the controller's stage. showAndWait blocks until that window closes.
		return new Notificacao(notificacoes.getDescricao(), "O backup não é realizado há %s. Recomendamos que faça o backup diariamente.".formatted(textoDias), () -> {
			final Dados dados = new Dados();
			dados.setServidor(ConfigConexao.SERVIDOR.get());
			dados.setPorta(ConfigConexao.PORTA.get());
			dados.setBanco(ConfigConexao.BANCO.get());
			dados.setUsuario(ConfigConexao.USUARIO.get());
			dados.setSenha(ConfigConexao.SENHA.get());

			final GerenciadorBackupController gerenciadorBackupController = GerenciadorBackupController.setTela(GerenciadorBackupController.class, controller.getStage(), true);
			gerenciadorBackupController.showAndWait(dados);
		});
	}

}
