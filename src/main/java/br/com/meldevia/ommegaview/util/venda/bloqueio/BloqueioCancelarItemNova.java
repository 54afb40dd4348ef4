/*
 * Same item-cancel rule as the Classe_Venda version, for a Venda2Global sale: operator parameter 0
 * adds CANCELAR_ITEM to the shared set, and a releasing user with the parameter at 1 removes it.
 */
package br.com.meldevia.ommegaview.util.venda.bloqueio;

import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegavenda.Venda2Global;

import java.util.Set;

public class BloqueioCancelarItemNova extends BloqueioVendaNova {

    /**
     * Once liberar succeeds this stays true, so bloquear on the same instance no longer adds
     * CANCELAR_ITEM.
     */
    private boolean permite = false;

    public BloqueioCancelarItemNova(Model operador, Venda2Global nota, Set<TipoBloqueioVenda> bloqueios) {
        super(operador, nota, bloqueios);
    }

    @Override
    public void bloquear() {
        if (operador.getInteger(Mdl_Col_parametros.i_par_permite_canc_item_cf) == 0) {
            // Bloqueou cancelamento de item.
            if (!this.permite) {
                bloqueios.add(TipoBloqueioVenda.CANCELAR_ITEM);
            }
        }
    }

    @Override
    public void liberar(Model operadorLiberacao) {
        if (operadorLiberacao.getInteger(Mdl_Col_parametros.i_par_permite_canc_item_cf) == 1) {
            // Liberou cancelamento de item.
            bloqueios.remove(TipoBloqueioVenda.CANCELAR_ITEM);
            this.permite = true;
        }
    }
}
