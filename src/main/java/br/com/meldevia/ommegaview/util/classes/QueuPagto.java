/*
 * Mutable holder for one pending payment entry with public fields. Its equality and hash depend
 * only on the payee and the payment type, so hash-based collections treat entries with the same
 * pair as one.
 */
package br.com.meldevia.ommegaview.util.classes;

public class QueuPagto {

    public int que_ide_ahcontas;
    public int que_controle_credito = 0;
    public String que_forma;
    public double que_valor;
    public int que_tipo;
    public int que_favorecido;
    public int que_id;
    public int que_ide_os;
    public int codigo_categoria;

    private int id;

    public QueuPagto() {
        super();
    }

    /**
     * Fills only the payee, type and form; amount, ids and category stay at their defaults until
     * they are assigned.
     */
    public QueuPagto(int codFavorecido, int tipoPagamento, String formaPagamento) {
        this();
        this.que_favorecido = codFavorecido;
        this.que_tipo = tipoPagamento;
        this.que_forma = formaPagamento;
    }

    @Override
    public int hashCode() {
        // Example: payee 10 and type 2 give 37*5+10 = 195, then 37*195+2 = 7217; other fields,
        // including que_valor and id, never affect the result.
        int hash = 5;
        hash = 37 * hash + this.que_favorecido;
        hash = 37 * hash + this.que_tipo;
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof QueuPagto)) {
            return false;
        }
        // Compares hash codes instead of fields, so equality follows the same two values that
        // hashCode uses.
        return object.hashCode() == this.hashCode();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("QueuPagto{");
        sb.append("que_ide_ahcontas=").append(que_ide_ahcontas);
        sb.append(", que_controle_credito=").append(que_controle_credito);
        sb.append(", que_forma=").append(que_forma);
        sb.append(", que_valor=").append(que_valor);
        sb.append(", que_tipo=").append(que_tipo);
        sb.append(", que_favorecido=").append(que_favorecido);
        sb.append(", que_id=").append(que_id);
        sb.append(", que_ide_os=").append(que_ide_os);
        sb.append(", codigo_categoria=").append(codigo_categoria);
        sb.append(", id=").append(id);
        sb.append('}');
        return sb.toString();
    }
}
