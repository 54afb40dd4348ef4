/*
 * Adds CANCELAR_VENDA to the shared block set when the operator's i_par_permite_canc_cf is 0, and
 * removes it when the releasing user has that parameter at 1.
 */
package br.com.meldevia.ommegaview.util.venda.bloqueio;

import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.noquery.modelo.Model;

import java.util.Set;

public class BloqueioCancelarVenda extends BloqueioVenda {

    public BloqueioCancelarVenda(Model operador, Classe_Venda nota, Set<TipoBloqueioVenda> bloqueios) {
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
        // No release flag is kept here, so a later bloquear call adds CANCELAR_VENDA back.
        if (operadorLiberacao.getInteger(Mdl_Col_parametros.i_par_permite_canc_cf) == 1) {
            // Liberou cancelamento da venda.
            bloqueios.remove(TipoBloqueioVenda.CANCELAR_VENDA);
        }
    }
}
