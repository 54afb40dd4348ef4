// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas;

import java.io.Serializable;

/** Transported volumes of the note. */
public class Volume implements Serializable {

    public int qtdeVolume;
    public double pesoBrutoVolume;
    public double pesoLiquidoVolume;
    public String especieVolume = "";
    public String marcaVolume = "";
    public String numeroVolume = "";
}
