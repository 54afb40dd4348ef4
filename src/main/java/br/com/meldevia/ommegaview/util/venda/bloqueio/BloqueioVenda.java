package br.com.meldevia.ommegaview.util.venda.bloqueio;

import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.noquery.modelo.Model;

import java.util.Set;

/**
 * Base for the rules that add to or remove from one Set shared by every rule of the sale. The set
 * is held by reference, so changes here are seen by the caller.
 */
public abstract class BloqueioVenda {

    /** Operador que está fazendo a venda. */
    protected final Model operador;
    /** Nota fiscal da venda. */
    protected final Classe_Venda nota;
    /** Conjunto de bloqueios da venda. */
    protected final Set<TipoBloqueioVenda> bloqueios;

    /**
     * Construtor do bloqueio de venda.
     * @param operador Operador que está fazendo a venda.
     * @param nota Nota fiscal da venda.
     * @param bloqueios Conjunto de bloqueios da venda.
     */
    public BloqueioVenda(Model operador, Classe_Venda nota, Set<TipoBloqueioVenda> bloqueios) {
        this.operador = operador;
        this.nota = nota;
        // The set is stored, not copied; every subclass writes to the caller's set.
        this.bloqueios = bloqueios;
    }

    /**
     * Define se o bloqueio será ou não aplicado, dependendo da configuração.
     */
    public abstract void bloquear();

    /**
     * Realiza a liberação do bloqueio.
     * @param operadorLiberacao Usuário que está vindo em busca de liberação.
     */
    public abstract void liberar(Model operadorLiberacao);
}
