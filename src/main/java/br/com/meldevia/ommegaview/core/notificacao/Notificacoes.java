/*
 * Lists the notification kinds, each with a numeric code, a display text and a Glo setting, and
 * turns a kind into one run of its strategy. buscar finds a kind by code through a map that is
 * built on the first lookup and then reused. criar picks the StrategyNotificacao subclass for the
 * constant, gives it the constant and the Controller, and calls executar. executar then decides
 * whether a Notificacao reaches the controller's notifier. Codes must stay distinct, because
 * building the map throws when a code repeats.
 */
package br.com.meldevia.ommegaview.core.notificacao;

import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.util.classes.DevokException;
import br.com.meldevia.ommegaview.util.classes.DevokRuntimeException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum Notificacoes {
	/**
	 * Codes run from 1 to 11 here. A new constant needs a code no other constant uses, and a case
	 * in criar, or criar throws for it.
	 */
	BACKUP_DIARIO (1, "Backup diário",                                   Glo.PER_NOTIFICACAO_BACKUP),
	CONTAS_A_RECEBER_CLIENTES_NO_DIA        (2, "Contas à receber hoje",       Glo.PER_NOTIFICACAO_CONTAS_A_RECEBER_CLIENTES_NO_DIA),
	CONTAS_A_RECEBER_CLIENTES_VENCIDAS      (3, "Contas à receber vencidas",   Glo.PER_NOTIFICACAO_CONTAS_A_RECEBER_CLIENTES_VENCIDAS),
	CONTAS_A_RECEBER_CLIENTES_VENCER        (4, "Contas à receber à vencer",   Glo.PER_NOTIFICACAO_CONTAS_A_RECEBER_CLIENTES_VENCER),
	CONTAS_A_RECEBER_CLIENTES_TOTAL_ONTEM   (5, "Total recebido ontem",        Glo.PER_NOTIFICACAO_CONTAS_A_RECEBER_CLIENTES_TOTAL_ONTEM),
	CONTAS_A_PAGAR_FORNECEDORES_NO_DIA      (6, "Contas à pagar hoje",         Glo.PER_NOTIFICACAO_CONTAS_A_PAGAR_FORNECEDORES_NO_DIA),
	CONTAS_A_PAGAR_FORNECEDORES_VENCIDAS    (7, "Contas à pagar vencidas",     Glo.PER_NOTIFICACAO_CONTAS_A_PAGAR_FORNECEDORES_VENCIDAS),
	CONTAS_A_PAGAR_FORNECEDORES_VENCER      (8, "Contas à pagar à vencer",     Glo.PER_NOTIFICACAO_CONTAS_A_PAGAR_FORNECEDORES_VENCER),
	PRODUTO_ESTOQUE_MINIMO_IDEAL            (9, "Estoque mínimo ideal",        Glo.PER_NOTIFICACAO_PRODUTO_ESTOQUE_MINIMO_IDEAL),
	CLIENTE_PARCELAS_EM_ABERTO              (10, "Parcelas em aberto",         Glo.PER_NOTIFICACAO_CLIENTE_PARCELAS_EM_ABERTO),
	CLIENTES_ANIVERSARIANTES                (11, "Clientes aniversariantes de hoje",         Glo.PER_NOTIFICACAO_CLIENTES_ANIVERSARIANTES);

	/**
	 * Stays null until the first get call fills it, and is reused after that.
	 */
	private static Map<Integer, Notificacoes> mapNotificacoes;
	private static Notificacoes get(int codigo){
		// Building the map walks values() and rejects any code already seen. A duplicate code
		// therefore fails on the first lookup, instead of put quietly replacing the earlier
		// constant under that code.
		if (mapNotificacoes == null){
			Map<Integer, Notificacoes> aux = new HashMap<>();
			for (int i=0; i<Notificacoes.values().length; i++){
				Notificacoes key = Notificacoes.values()[i];
				if (aux.containsKey(key.getCodigo())){
					throw new DevokRuntimeException("Chave duplicada: %s", key.name());
				}
				aux.put(key.getCodigo(), key);
			}
			// Wrapped read-only, so the cached map cannot change once built.
			mapNotificacoes = Collections.unmodifiableMap(aux);
		}
		// Returns null for a code with no constant, and buscar turns that null into an exception.
		return mapNotificacoes.get(codigo);
	}

	/**
	 * Example: buscar(9) returns PRODUTO_ESTOQUE_MINIMO_IDEAL, while buscar(0) or buscar(12)
	 * throws a DevokRuntimeException naming the enum and the code.
	 */
	public static Notificacoes buscar(int codigo){
		Notificacoes notificacoes = get(codigo);
		if (notificacoes == null) throw new DevokRuntimeException("Código '%s' inválido: '%d'.", Notificacoes.class.getSimpleName(), codigo);
		return notificacoes;
	}

	private final int codigo;
	private final String descricao;
	/**
	 * The Glo entry tied to this kind. Each strategy's globalValido checks its matching entry from
	 * Glo directly.
	 */
	private final Glo global;
	Notificacoes(int codigo, String descricao, Glo global){
		this.codigo = codigo;
		this.descricao = descricao;
		this.global = global;
	}

	public final int getCodigo() {
		return codigo;
	}

	public final String getDescricao() {
		return descricao;
	}

	public Glo getGlobal() {
		return global;
	}

	/**
	 * A new strategy is built on every call, so values a strategy stores in valido never carry
	 * over between runs. Both setters must run before executar, because executar reads both
	 * fields.
	 */
	public final void criar(Controller controller) throws DevokException{
		StrategyNotificacao notificacao;
		switch (this) {
			case BACKUP_DIARIO -> notificacao = new StrategyNotificacaoBackupDiario();
			case CLIENTE_PARCELAS_EM_ABERTO -> notificacao = new StrategyNotificacaoClienteParcelasEmAberto();
			case PRODUTO_ESTOQUE_MINIMO_IDEAL -> notificacao = new StrategyNotificacaoProdutoEstoqueMinimoIdeal();
			case CLIENTES_ANIVERSARIANTES -> notificacao = new StrategyNotificacaoClientesAniversariantes();
			case CONTAS_A_PAGAR_FORNECEDORES_NO_DIA -> notificacao = new StrategyNotificacaoContasAPagarFornecedoresNoDia();
			case CONTAS_A_PAGAR_FORNECEDORES_VENCER -> notificacao = new StrategyNotificacaoContasAPagarFornecedoresVencer();
			case CONTAS_A_PAGAR_FORNECEDORES_VENCIDAS -> notificacao = new StrategyNotificacaoContasAPagarFornecedoresVencidas();
			case CONTAS_A_RECEBER_CLIENTES_NO_DIA -> notificacao = new StrategyNotificacaoContasAReceberClientesNoDia();
			case CONTAS_A_RECEBER_CLIENTES_VENCER -> notificacao = new StrategyNotificacaoContasAReceberClientesVencer();
			case CONTAS_A_RECEBER_CLIENTES_VENCIDAS -> notificacao = new StrategyNotificacaoContasAReceberClientesVencidas();
			case CONTAS_A_RECEBER_CLIENTES_TOTAL_ONTEM -> notificacao = new StrategyNotificacaoContasAReceberTotalOntem();
			// Reached only by a constant that has no case above. It throws the checked
			// DevokException to the caller of criar.
			default -> throw new DevokException("Necessário implementar. %s", this.getClass().getName());
		}
		notificacao.setNotificacoes(this);
		notificacao.setController(controller);
		notificacao.executar();
	}

}
