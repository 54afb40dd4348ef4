// Stand-in for the maker's trollcomponent library (not served by any registry): written from this project's callers.
package br.com.meldevia.trollcomponent;

import br.com.meldevia.utilformatavalida.Formatacao;

import javafx.scene.control.Label;

/**
 * Label showing a typed value with the same text rules as TextFieldValor (see Valores):
 * setValor(T) writes the text in the label's format, getValor() reads the text back as T.
 * T is learned the same way: the class of the last non-null setValor value, else the generic type
 * of the screen field named by the fx:id, else Double for a VALOR/REAIS format, else String.
 */
public class LabelValor<T> extends Label {

    private Class<?> tipo;
    private String formato;
    private int casas = -1;

    public LabelValor() {
    }

    public void setValor(T valor) {
        if (valor != null) {
            tipo = Valores.normalizar(valor.getClass());
        }
        setText(Valores.formatar(valor, formato, casas));
    }

    @SuppressWarnings("unchecked")
    public T getValor() {
        return (T) Valores.ler(getText(), getTipo());
    }

    public void setFormatacao(Formatacao formatacao) {
        setFormatacao(formatacao, -1);
    }

    /**
     * casas: decimals for VALOR/REAIS, digits for ZEROS_A_ESQUERDA, length for LIMITE_TEXTO. A
     * text already shown is rewritten in the new format.
     */
    public void setFormatacao(Formatacao formatacao, int casas) {
        this.formato = formatacao == null ? null : formatacao.name();
        this.casas = casas;
        if (getText() != null && !getText().isEmpty()) {
            Class<?> t = getTipo();
            setText(t == String.class ? Valores.formatarTexto(getText(), formato, casas) : Valores.formatar(Valores.ler(getText(), t), formato, casas));
        }
    }

    private Class<?> getTipo() {
        if (tipo == null) {
            Class<?> declarado = Valores.tipoDeclarado(this, LabelValor.class);
            if (declarado != null && declarado != Object.class) {
                tipo = Valores.normalizar(declarado);
            }
        }
        if (tipo != null) {
            return tipo;
        }
        return Valores.numerico(formato) ? Double.class : String.class;
    }
}
