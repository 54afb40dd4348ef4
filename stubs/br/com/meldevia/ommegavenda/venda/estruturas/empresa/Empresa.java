// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas.empresa;

import br.com.meldevia.ommegautil.documento.Uf;
import br.com.meldevia.ommegavenda.venda.estruturas.cliente.Municipio;

/** The issuing company, loaded by BancoEmpresa from tempresa and tcep. */
public class Empresa {

    private final int codigo;
    private final TipoEmpresa tipo;
    private final Uf uf;
    private final Municipio municipio;
    /** 1 = industry, 2 = trade/services (from s_tem_tipo_empresa). */
    final int ramo;
    final boolean utilizaIpi;
    final double percentualImpostosAproximados;
    final double aliquotaSimples;

    public Empresa(int codigo, TipoEmpresa tipo, Uf uf, Municipio municipio, int ramo, boolean utilizaIpi,
            double percentualImpostosAproximados, double aliquotaSimples) {
        this.codigo = codigo;
        this.tipo = tipo;
        this.uf = uf;
        this.municipio = municipio;
        this.ramo = ramo;
        this.utilizaIpi = utilizaIpi;
        this.percentualImpostosAproximados = percentualImpostosAproximados;
        this.aliquotaSimples = aliquotaSimples;
    }

    public int getCodigo() {
        return codigo;
    }

    public TipoEmpresa getTipo() {
        return tipo;
    }

    public Uf getUf() {
        return uf;
    }

    public Municipio getMunicipio() {
        return municipio;
    }

    public int getRamo() {
        return ramo;
    }

    public boolean isUtilizaIpi() {
        return utilizaIpi;
    }

    public double getPercentualImpostosAproximados() {
        return percentualImpostosAproximados;
    }

    public double getAliquotaSimples() {
        return aliquotaSimples;
    }
}
