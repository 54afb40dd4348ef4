/*
 * Checks that the TRANSACOES screen lists only TEF card entries. It seeds two payees, one with
 * ctef_cheque = 1 and one with 0, and gives each one ahcontas row dated today. It then opens the
 * screen and keeps only the rows with ids 4001 and 4002. Exactly one must remain, the card entry,
 * with its payee name, authorisation document and amount.
 */
package br.com.meldevia.ommegaview.controller.vendas;

import br.com.meldevia.mkcode.models.Mdl_Col_ahcontas;
import br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.CustomTableView;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * TRANSACOES: the TEF card entries of ahcontas, and only those.
 */
class TransacoesControllerTest extends TesteTela {

    @Test
    void listaSoLancamentosTef() throws Exception {
        // The deletes come first so a rerun on the same database does not insert duplicate keys.
        // The entries go before the payees because the entries point at the payees by code.
        sql("DELETE FROM ahcontas WHERE idhistorico IN (4001, 4002)");
        sql("DELETE FROM afavorecidos WHERE ccodigofavorecido IN (4011, 4012)");
        sql("INSERT INTO afavorecidos (ccodigofavorecido, cnomefavorecido, ctef_cheque) VALUES (4011, 'CARTAO TEF 4011', 1), "
                + "(4012, 'DINHEIRO 4012', 0)");
        sql("INSERT INTO ahcontas (idhistorico, ccodigoemprehistorico, ccodigofavorecidohistorico, cdatahistorico, cidesaivenhist, "
                + "cdescricaohistorico, s_ahc_numero_conta_banco, cdocumentohistorico, cvalorcreditohistorico) VALUES "
                + "(4001, 1, 4011, ?, 4001, 'VENDA 4001', 'REDE', 'AUT4001', 55.5), (4002, 1, 4012, ?, 4002, 'VENDA 4002', '', '', 10)",
                LocalDate.now(), LocalDate.now());

        TransacoesController tela = abrir(EMenuItemPadrao.TRANSACOES);
        CustomTableView<Model> tb = no(tela, "tb_transacoes");
        // The table may hold other rows of the database, so only the two seeded ids are kept. The
        // screen must have left out the non-TEF row 4002, which gives a size of 1.
        List<Model> linhas = noFx(() -> tb.getItems().stream()
                .filter(m -> List.of(4001, 4002).contains(m.getInteger(Mdl_Col_ahcontas.idhistorico))).toList());
        assertEquals(1, linhas.size());
        assertEquals("CARTAO TEF 4011", linhas.get(0).get(Mdl_Col_afavorecidos.cnomefavorecido));
        assertEquals("AUT4001", linhas.get(0).get(Mdl_Col_ahcontas.cdocumentohistorico));
        assertEquals(55.5, linhas.get(0).getDouble(Mdl_Col_ahcontas.cvalorcreditohistorico));
    }
}
