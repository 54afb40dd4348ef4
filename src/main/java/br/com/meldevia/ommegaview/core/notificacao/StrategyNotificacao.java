/*
 * Base of the notification strategies: executar runs globalValido, then valido, and only when both
 * pass adds the result of criarNotificacao to the controller's notifier. Subclasses store values
 * in valido for criarNotificacao to use, so the three methods must run in that order on one
 * instance.
 */
package br.com.meldevia.ommegaview.core.notificacao;

import br.com.meldevia.ommegacontroller.util.notificacao.Notificacao;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.util.classes.DevokException;
import br.com.meldevia.ommegaview.util.classes.DevokRuntimeException;

abstract class StrategyNotificacao {
	protected Notificacoes notificacoes;
	protected Controller controller;

	protected final void executar() throws DevokException {
		if (!globalValido()){
			return;
		}
		if (!valido()) {
			return;
		}
		controller.getNotificador().add(criarNotificacao());
	}

	protected final void setController(Controller controller) {
		this.controller = controller;
	}

	/**
	 * Allows one assignment only, and a second call throws. Each instance therefore serves a
	 * single notification kind.
	 */
	protected final void setNotificacoes(Notificacoes notificacoes) {
		if (this.notificacoes == null) {
			this.notificacoes = notificacoes;
			return;
		}
		throw new DevokRuntimeException("Não é possível setar novamente.");
	}

	protected abstract boolean globalValido();
	protected abstract boolean valido() throws DevokException;
	protected abstract Notificacao criarNotificacao();

}
