/*
 * Same credit-sale check as the Classe_Venda version, run against a Venda2Global. A client
 * municipality different from the company's leads to a warning or to PARA_OUTRAS_CIDADES in the
 * shared set, per i_par_bloqueia_venda_outro_cep. A user with i_par_libera_cli_cidade at 1 removes
 * it.
 */
package br.com.meldevia.ommegaview.util.venda.bloqueio;

import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegavenda.Venda2Global;
import br.com.meldevia.ommegavenda.venda.estruturas.TipoCondicao;
import br.com.meldevia.ommegavenda.venda.exception.VendaException;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;

import java.util.Set;

public class BloqueioVendaParaOutrasCidadesNova extends BloqueioVendaNova {

    public BloqueioVendaParaOutrasCidadesNova(Model operador, Venda2Global nota, Set<TipoBloqueioVenda> bloqueios) {
        super(operador, nota, bloqueios);
    }

    @Override
    public void bloquear() {
        // A VendaException from reading the condition, client or company is shown to the user and
        // ends the check without adding any block.
        try {
            if (nota.getTipoCondicao() == TipoCondicao.A_PRAZO) {
                // Compared with equals, so the client's municipality must be non-null and match
                // exactly.
                if (!nota.getCliente().getMunicipio().equals(nota.getEmpresa().getMunicipio())) {
                    // Cidade diferente.
                    switch (operador.getInteger(Mdl_Col_parametros.i_par_bloqueia_venda_outro_cep)) {

                        // 1 warns only, 2 blocks, and other values do nothing.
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
        } catch (VendaException ex) {
            // Não carregou o cliente.
            MensagemConfirmacaoController.criar(null).showAndWait(ex);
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
