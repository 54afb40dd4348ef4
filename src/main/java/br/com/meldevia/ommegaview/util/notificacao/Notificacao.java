/*
 * Immutable notification holding a title, a description and an action run when the user clicks it.
 */
package br.com.meldevia.ommegaview.util.notificacao;

import br.com.meldevia.ommegautil.Verificar;
import br.com.meldevia.trollcomponent.CustomTableViewPai;

public final class Notificacao {

    private final String titulo;
    private final String descricao;
    private final CustomTableViewPai.Funcao funcao;
    
    public Notificacao(String titulo, String descricao) {
        // Supplies an empty action, so executar can always be called without a null check.
        this(titulo, descricao, () -> {});
    }
    
    @Verificar(todo = "Esse paramentro de Funcao não deveria estar na CustomTableViewPai")
    public Notificacao(String titulo, String descricao, CustomTableViewPai.Funcao funcao) {
        this.titulo = titulo;
        this.descricao = descricao;
        this.funcao = funcao;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getDescricao() {
        return descricao;
    }
    
    /**
     * Runs whatever action was given at construction, on the caller's thread.
     */
    public void executar() {
        funcao.executar();
    }
}
