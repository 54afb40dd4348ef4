// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas.cliente;

/** Company client kind (aclientes.i_acl_tipo_cliente_juridico): final consumer or reseller. */
public enum TipoCliente {
    CONSUMIDOR(0),
    REVENDEDOR(1);

    private final int codigo;

    TipoCliente(int codigo) {
        this.codigo = codigo;
    }

    public int getCodigo() {
        return codigo;
    }

    public static TipoCliente buscar(int codigo) {
        return codigo == 1 ? REVENDEDOR : CONSUMIDOR;
    }
}
