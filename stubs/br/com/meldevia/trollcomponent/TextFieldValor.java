// Stand-in for the maker's trollcomponent library (not served by any registry): written from this project's callers.
package br.com.meldevia.trollcomponent;

import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.trollcomponent.util.AcaoExecutavel;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;

import javafx.event.ActionEvent;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Text field holding a typed value: setValor(T) writes it as text, getValor() reads the text back
 * as T (text rules in Valores: Integer/Long empty -> 0, Double empty -> 0.0 with "1234.56" or
 * "1.234,56" accepted, LocalDate empty -> null, String -> the text).
 * <p>
 * How the field knows T (erased at run time), first match wins:
 * <ol>
 * <li>the class of the last non-null value given to setValor (setValor(0) makes it Integer);</li>
 * <li>the generic type of the screen field it is injected into: its fx:id is the field name, found
 * in the calling class, e.g. {@code TextFieldValor<Integer> tf_dias} read by getValor() before any
 * setValor;</li>
 * <li>the code column given to setChamaBanco (INTEGER -> Integer, NUMERIC -> Double);</li>
 * <li>a VALOR/REAIS format -> Double; otherwise String.</li>
 * </ol>
 * The value is committed when the user presses Enter or leaves the field: the text is rewritten in
 * the field's format and, when it changed, the setChamaBanco lookup and then the setAction action
 * run. setValor never runs them.
 */
public class TextFieldValor<T> extends TextField {

    private Class<?> tipo;
    private Class<?> tipoColuna;
    private String formato;
    private int casas = -1;
    private AcaoExecutavel acao;
    private String textoConfirmado = "";

    private AcaoExecutavel acaoBanco;
    private Label labelBanco;
    private Mdl_Col colCodigo;
    private Mdl_Col colDescricao;
    private String textoNaoEncontrado = "";
    private boolean focoPedido;

    public TextFieldValor() {
        setTextFormatter(new TextFormatter<>(mudanca -> aceita(mudanca.getControlNewText()) ? mudanca : null));
        focusedProperty().addListener((obs, antes, focado) -> {
            if (focado) {
                textoConfirmado = getText();
            } else {
                confirmar();
            }
        });
        addEventHandler(ActionEvent.ACTION, event -> confirmar());
        // Enter and Tab commit while this field still has the focus, so an action's checks of
        // which field the user is in (x.isFocused()) see this one; an action that moved the focus
        // keeps it (the key does not move it on)
        addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if ((event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.TAB) && getScene() != null
                    && getScene().getFocusOwner() == this) {
                focoPedido = false;
                confirmar();
                // also when the action asked for the focus here again (the sale's product code)
                if (focoPedido || getScene() != null && getScene().getFocusOwner() != this) {
                    event.consume();
                }
            }
        });
    }

    @Override
    public void requestFocus() {
        focoPedido = true;
        super.requestFocus();
    }

    public void setValor(T valor) {
        if (valor != null) {
            tipo = Valores.normalizar(valor.getClass());
        }
        String texto = Valores.formatar(valor, formato, casas);
        setText(texto);
        textoConfirmado = getText();
    }

    /**
     * A CPF, CNPJ or CEP field gives its digits; its text keeps the mask.
     */
    @SuppressWarnings("unchecked")
    public T getValor() {
        String texto = formato != null && formato.matches("CPF|CNPJ|CEP") ? Formatacao.somenteDigitos(getText()) : getText();
        return (T) Valores.ler(texto, getTipo());
    }

    public void setFormatacao(Formatacao formatacao) {
        setFormatacao(formatacao, -1);
    }

    /**
     * casas: decimals for VALOR/REAIS, digits for ZEROS_A_ESQUERDA, length for LIMITE_TEXTO.
     */
    public void setFormatacao(Formatacao formatacao, int casas) {
        this.formato = formatacao == null ? null : formatacao.name();
        this.casas = casas;
        if (getText() != null && !getText().isEmpty()) {
            setText(reescrever(getText()));
        }
    }

    public void setAction(AcaoExecutavel acao) {
        this.acao = acao;
    }

    public AcaoExecutavel getAction() {
        return acao;
    }

    public boolean vazio() {
        return getText() == null || getText().isBlank();
    }

    /**
     * Ties the field to a code column: getChamaBanco() looks the value up there, writes the
     * description column's text to label and then runs metodo. Any of them may be null.
     */
    public void setChamaBanco(AcaoExecutavel metodo, Label label, Mdl_Col codigo, Mdl_Col descricao) {
        this.acaoBanco = metodo;
        this.labelBanco = label;
        this.colCodigo = codigo;
        this.colDescricao = descricao;
        if (codigo != null && codigo.getTipo() != null) {
            tipoColuna = codigo.getTipo() == Tipo_Coluna.INTEGER ? Integer.class
                    : codigo.getTipo() == Tipo_Coluna.NUMERIC ? Double.class
                    : codigo.getTipo() == Tipo_Coluna.DATE ? LocalDate.class : String.class;
        }
        // an empty code field shows 0, the "no code" value callers parse and test for
        if (vazio() && tipoConhecido() == Integer.class) {
            setText("0");
            textoConfirmado = getText();
        }
    }

    /**
     * Same as the lookup above with no action; the text of textoNaoEncontrado (may be null) is
     * shown in the label when the value is not found. A plain null picks the overload above.
     */
    public void setChamaBanco(Object textoNaoEncontrado, Label label, Mdl_Col codigo, Mdl_Col descricao) {
        setChamaBanco((AcaoExecutavel) null, label, codigo, descricao);
        this.textoNaoEncontrado = textoNaoEncontrado == null ? "" : textoNaoEncontrado.toString();
    }

    /**
     * Looks the current value up (SELECT description FROM table WHERE code = ?); the label gets the
     * description ("" when the value is empty or 0, the setChamaBanco text when it is not found),
     * then the setChamaBanco action runs.
     */
    public void getChamaBanco() {
        if (colCodigo == null) {
            return;
        }
        if (labelBanco != null) {
            labelBanco.setText(buscarDescricao());
        }
        if (acaoBanco != null) {
            acaoBanco.executar();
        }
    }

    private String buscarDescricao() {
        Object valor = getValor();
        boolean vazio = valor == null || valor.toString().isBlank() || (valor instanceof Number numero && numero.doubleValue() == 0);
        if (vazio || colDescricao == null || colCodigo.getTable() == null) {
            return "";
        }
        String sql = "SELECT " + colDescricao.name() + " FROM " + colCodigo.getTable().name()
                + " WHERE " + colCodigo.name() + " = ? LIMIT 1";
        try (PreparedStatement statement = Conexao.get(sql)) {
            if (valor instanceof LocalDate data) {
                statement.setObject(1, data);
            } else {
                // a phone is stored as its digits (getValor already gives those of CPF, CNPJ and CEP)
                statement.setString(1, "FONE".equals(formato) ? Formatacao.somenteDigitos(valor) : valor.toString());
            }
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return textoNaoEncontrado;
                }
                return resultSet.getString(1) == null ? "" : resultSet.getString(1);
            }
        } catch (Exception ex) {
            OmmegaLog.exception("Consulta do campo " + getId(), ex);
            return "";
        }
    }

    private Class<?> getTipo() {
        Class<?> conhecido = tipoConhecido();
        return conhecido != null ? conhecido : Valores.numerico(formato) ? Double.class : String.class;
    }

    /**
     * The type from setValor, the declared field or the setChamaBanco column; null when none
     * says it yet.
     */
    private Class<?> tipoConhecido() {
        if (tipo == null) {
            Class<?> declarado = Valores.tipoDeclarado(this, TextFieldValor.class);
            if (declarado != null && declarado != Object.class && declarado != Number.class) {
                tipo = Valores.normalizar(declarado);
            }
        }
        return tipo != null ? tipo : tipoColuna;
    }

    private void confirmar() {
        String texto = getText() == null ? "" : getText();
        String reescrito = reescrever(texto);
        if (!reescrito.equals(texto)) {
            setText(reescrito);
        }
        if (!getText().equals(textoConfirmado)) {
            textoConfirmado = getText();
            getChamaBanco();
            if (acao != null) {
                acao.executar();
            }
        }
    }

    /**
     * The text in the field's format: numbers and dates are read and written again (an empty
     * number becomes 0), text goes through its mask; unreadable dates are left as typed. While the
     * type is unknown only text masks are applied.
     */
    private String reescrever(String texto) {
        Class<?> t = tipoConhecido();
        if (t == null && Valores.numerico(formato)) {
            return texto;
        }
        if (t == Integer.class || t == Long.class || t == Double.class) {
            return Valores.formatar(Valores.ler(texto, t), formato, casas);
        }
        if (t == LocalDate.class) {
            Object data = Valores.ler(texto, t);
            return data == null ? texto : Valores.formatar(data, formato, casas);
        }
        return Valores.formatarTexto(texto, formato, casas);
    }

    /**
     * Typing filter: digits for whole numbers, digits and , . + - for decimals, the length limit
     * of LIMITE_TEXTO. Nothing is filtered while the type is still unknown.
     */
    private boolean aceita(String novo) {
        if ("LIMITE_TEXTO".equals(formato) && casas > 0 && novo.length() > casas) {
            return false;
        }
        Class<?> t = tipo != null ? tipo : tipoColuna;
        if (t == Integer.class || t == Long.class) {
            return novo.matches("-?\\d*");
        }
        if (t == Double.class) {
            return novo.matches("[-+]?[\\d.,]*");
        }
        return true;
    }
}
