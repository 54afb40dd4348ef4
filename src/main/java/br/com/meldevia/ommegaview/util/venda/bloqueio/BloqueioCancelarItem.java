/*
 * Adds CANCELAR_ITEM to the sale's shared block set when the operator's i_par_permite_canc_item_cf
 * is 0, and removes it when a releasing user has that parameter at 1.
 */
package br.com.meldevia.ommegaview.util.venda.bloqueio;

import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.noquery.modelo.Model;

import java.util.Set;

public class BloqueioCancelarItem extends BloqueioVenda {

    /**
     * Set only by a successful liberar and never cleared, so after a release, later bloquear calls
     * on this instance leave the item block off.
     */
    private boolean permite = false;

    public BloqueioCancelarItem(Model operador, Classe_Venda nota, Set<TipoBloqueioVenda> bloqueios) {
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
