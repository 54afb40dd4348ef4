/*
 * Checks sales on credit (A_PRAZO) whose client city differs from the company's municipality.
 * Depending on the operator's i_par_bloqueia_venda_outro_cep, it either only warns or adds
 * PARA_OUTRAS_CIDADES to the shared block set. A user with i_par_libera_cli_cidade at 1 removes
 * that block.
 */
package br.com.meldevia.ommegaview.util.venda.bloqueio;

import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.classevenda.venda.TipoCondicao;
import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;

import java.util.Set;

public class BloqueioVendaParaOutrasCidades extends BloqueioVenda {

    public BloqueioVendaParaOutrasCidades(Model operador, Classe_Venda nota, Set<TipoBloqueioVenda> bloqueios) {
        super(operador, nota, bloqueios);
    }

    @Override
    public void bloquear() {
        if (nota.getTipoCondicao() == TipoCondicao.A_PRAZO) {
            // Exact, case-sensitive String.equals on the two names, so the client's city must be
            // non-null.
            if (!nota.Get_Dados_Cliente().Cidade.equals(nota.Get_Dados_Empresa().Nome_Municipio)) {
                // Cidade diferente.
                switch (operador.getInteger(Mdl_Col_parametros.i_par_bloqueia_venda_outro_cep)) {

                    // Value 1 shows a warning without blocking, 2 blocks, and any other value,
                    // including 0, does nothing.
                    case 1:
                        // Aviso.

                        MensagemConfirmacaoController.criar(null).showAndWait("Venda a prazo para outras cidades.", new TipoBotao[0]);
                        break;

                    case 2:
                        // Bloqueio.
                        bloqueios.add(TipoBloqueioVenda.PARA_OUTRAS_CIDADES);
                        break;
                }
            }
        }
    }

    @Override
    public void liberar(Model usuarioLiberacao) {
        if (usuarioLiberacao.getInteger(Mdl_Col_parametros.i_par_libera_cli_cidade) == 1) {
            // Liberou para outras cidades.
            bloqueios.remove(TipoBloqueioVenda.PARA_OUTRAS_CIDADES);
        }
    }
}
