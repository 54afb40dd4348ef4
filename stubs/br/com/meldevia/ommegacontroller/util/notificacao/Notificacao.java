// Stand-in for the maker's ommegacontroller library (not served by any registry): written from this project's callers.
package br.com.meldevia.ommegacontroller.util.notificacao;

import br.com.meldevia.ommegautil.funcoes.Funcao;

/**
 * A notification: title, text and what a click on it does.
 */
public final class Notificacao {

    private final String titulo;
    private final String descricao;
    private final Funcao funcao;

    public Notificacao(String titulo, String descricao) {
        this(titulo, descricao, () -> {
        });
    }

    public Notificacao(String titulo, String descricao, Funcao funcao) {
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

    public void executar() {
        funcao.executar();
    }
}
