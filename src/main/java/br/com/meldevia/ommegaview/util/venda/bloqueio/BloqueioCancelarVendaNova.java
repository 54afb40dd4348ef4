/*
 * Sale-cancel rule for a Venda2Global sale: operator parameter i_par_permite_canc_cf at 0 adds
 * CANCELAR_VENDA to the shared set, and a releasing user with it at 1 removes it.
 */
package br.com.meldevia.ommegaview.util.venda.bloqueio;

import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegavenda.Venda2Global;

import java.util.Set;

public class BloqueioCancelarVendaNova extends BloqueioVendaNova {

    public BloqueioCancelarVendaNova(Model operador, Venda2Global nota, Set<TipoBloqueioVenda> bloqueios) {
        super(operador, nota, bloqueios);
    }

    @Override
    public void bloquear() {
        if (operador.getInteger(Mdl_Col_parametros.i_par_permite_canc_cf) == 0) {
            // Bloqueou cancelamento da venda.
            bloqueios.add(TipoBloqueioVenda.CANCELAR_VENDA);
        }
    }

    @Override
    public void liberar(Model operadorLiberacao) {
        // Nothing records the release, so calling bloquear again re-adds the block while the
        // operator's parameter is still 0.
        if (operadorLiberacao.getInteger(Mdl_Col_parametros.i_par_permite_canc_cf) == 1) {
            // Liberou cancelamento da venda.
            bloqueios.remove(TipoBloqueioVenda.CANCELAR_VENDA);
        }
    }
}
