/*
 * Checks the rejected notes query. Sale note 3520, sent as NF-e, comes back with status 237. After
 * a refresh the screen's list holds that note, found by its access key, with its number and the
 * rejection reason in cobssaidas.
 */
package br.com.meldevia.ommegaview.controller.vendas;

import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.controller.notafiscal.NotaFiscalDados;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.sefazommega.json.RetornoJson;
import br.com.meldevia.trollcomponent.CustomTableView;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * CONSULTA_REJEITADAS: the notes the SEFAZ stand-in rejected, with the reason of each.
 */
class ConsultaNotasRejeitadasControllerTest extends TesteTela {

    @Test
    void listaNotaRejeitadaComMotivo() throws Exception {
        NotaFiscalDados.venda(3020, 3001, 3000, 3520);
        RetornoJson retorno = NotaFiscalDados.nfe(3020);
        // The note must already be rejected when the screen is opened, since the list is read from
        // stored notes.
        assertEquals("237", retorno.getStatus());

        ConsultaNotasRejeitadasController tela = abrir(EMenuItemPadrao.CONSULTA_REJEITADAS);
        clicarEsperando(no(tela, "btn_atualizar"));
        CustomTableView<Model> tb_rejeicao = no(tela, "tb_rejeicao");
        // Matching by access key keeps other rejected notes in the list from affecting the test;
        // the result is null when the note is absent, which the next line reports.
        Model nota = noFx(() -> tb_rejeicao.getItems().stream()
                .filter(m -> retorno.getChave().equals(m.get(Mdl_Col_asaidas.s_asa_chave_nfe))).findFirst().orElse(null));
        assertNotNull(nota, "rejected note listed");
        assertEquals("3520", nota.get(Mdl_Col_asaidas.cnotsaidas));
        assertEquals("Rejeição: CPF do destinatário inválido", nota.get(Mdl_Col_asaidas.cobssaidas));
    }
}
