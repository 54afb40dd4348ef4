package br.com.meldevia.ommegaview.util;

/**
 * A product row of the simplified label printing: code, reference, grade, description, sale price
 * and the number of labels to print (qtd), which the user can edit (modificado).
 */
public class ProdutoEtiqueta {

    /**
     * This is 0 until set.
     */
    private int cod;
    /**
     * The text fields start as "", not null, so an unset field prints empty in toString.
     */
    private String ref = "";
    private String gra = "";
    private String desc = "";
    /**
     * qtd is a double, so fractional counts are kept as given.
     */
    private double qtd;
    private double preco;
    private boolean modificado;

    public int getCod() {
        return cod;
    }

    public void setCod(int cod) {
        this.cod = cod;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getGra() {
        return gra;
    }

    public void setGra(String gra) {
        this.gra = gra;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public double getQtd() {
        return qtd;
    }

    public void setQtd(double qtd) {
        this.qtd = qtd;
    }

    public double getPreco() {
        return preco;
    }

    public void setPreco(double preco) {
        this.preco = preco;
    }

    public void setModificado(boolean modificado) {
        this.modificado = modificado;
    }

    @Override
    public String toString() {
        // The text fields are written exactly as held, with no quoting.
        return "ProdutoEtiqueta{" + "cod=" + cod + ", ref=" + ref + ", gra=" + gra + ", desc=" + desc + ", qtd=" + qtd
                + ", preco=" + preco + ", modificado=" + modificado + '}';
    }
}
