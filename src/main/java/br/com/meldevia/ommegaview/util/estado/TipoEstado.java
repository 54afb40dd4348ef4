/*
 * State kinds; each lowercased name becomes a folder and file-name prefix for saved states.
 */
package br.com.meldevia.ommegaview.util.estado;

public enum TipoEstado {
    IMPORTACAO;

    public String getNome() {
        return name().toLowerCase();
    }
}
