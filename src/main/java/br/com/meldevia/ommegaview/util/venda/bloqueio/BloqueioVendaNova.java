package br.com.meldevia.ommegaview.util.venda.bloqueio;

import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegavenda.Venda2Global;

import java.util.Set;

/**
 * Same contract as BloqueioVenda, but the sale is a Venda2Global. The set is shared by reference
 * with the caller.
 */
public abstract class BloqueioVendaNova {

    /** Operador que está fazendo a venda. */
    protected final Model operador;
    /** Nota fiscal da venda. */
    protected final Venda2Global nota;
    /** Conjunto de bloqueios da venda. */
    protected final Set<TipoBloqueioVenda> bloqueios;

    /**
     * Construtor do bloqueio de venda.
     * @param operador Operador que está fazendo a venda.
     * @param nota Nota fiscal da venda.
     * @param bloqueios Conjunto de bloqueios da venda.
     */
    public BloqueioVendaNova(Model operador, Venda2Global nota, Set<TipoBloqueioVenda> bloqueios) {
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
