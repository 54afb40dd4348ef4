// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.banco;

import br.com.meldevia.ommegavenda.venda.exception.VendaException;

/** Client credits kept in ahcontas (i_ahc_controle_credito 1 while open). */
public final class BancoCredito {

    private BancoCredito() {
    }

    /** Whether id is an open client credit. */
    public static boolean aberto(int id) throws VendaException {
        return BancoSql.primeira("SELECT idhistorico FROM ahcontas WHERE idhistorico = ? AND i_ahc_controle_credito = 1", id) != null;
    }
}
