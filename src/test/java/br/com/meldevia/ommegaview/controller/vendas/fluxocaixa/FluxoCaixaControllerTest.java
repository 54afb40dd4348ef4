/*
 * Drives the cash-flow screen end to end against a real database. Each test seeds accounts 4001
 * and 4002, a credit and a debit category, two payees and three entries. It then opens the screen
 * from the menu, clicks buttons and waits for dialogs by their text. Finally it checks table rows,
 * labels and the rows the actions wrote. The helper linha both finds and selects a row, so the
 * alter and delete buttons act on the row it returned. The destination-account parameter is set
 * before each test and reset to 0 after it.
 */
package br.com.meldevia.ommegaview.controller.vendas.fluxocaixa;

import br.com.meldevia.mkcode.models.Mdl_Col_ahcontas;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;

import java.time.LocalDate;

import javafx.application.Platform;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static br.com.meldevia.ommegaview.controller.consultas.ConsultaDavControllerTest.digitar;
import static br.com.meldevia.ommegaview.controller.consultas.ConsultaDavControllerTest.em;
import static br.com.meldevia.ommegaview.controller.consultas.ConsultaDavControllerTest.escolher;
import static br.com.meldevia.ommegaview.controller.consultas.ConsultaDavControllerTest.escolherData;
import static br.com.meldevia.ommegaview.controller.consultas.ConsultaDavControllerTest.esperarRelatorio;
import static org.junit.jupiter.api.Assertions.*;

/**
 * FLUXO_CAIXA: the day's entries and totals, a manual entry included, altered and deleted, and the
 * sub-screens (transfer of cheques, audit).
 */
class FluxoCaixaControllerTest extends TesteTela {

    /**
     * Fixed day that holds the seeded entries; one more entry sits on the day before it, so the
     * day filter has something to exclude.
     */
    private static final LocalDate DIA = LocalDate.of(2001, 4, 4);

    @BeforeEach
    void dados() throws Exception {
        // Clears leftovers of earlier runs before inserting. Entries created by a transfer get ids
        // outside 4000–4999, so they are caught by their account code instead.
        sql("DELETE FROM ahcontas WHERE idhistorico BETWEEN 4000 AND 4999 OR ccodigocontahistorico IN (4001, 4002)");
        // Removes the sangria counterpart that sits in neither seeded account, found by its date
        // and a description ending in the destination account's name.
        sql("DELETE FROM ahcontas WHERE cdatahistorico = ? AND cdescricaohistorico LIKE '%Sangria%BANCO 4002'", DIA);
        // Removes the sale rows the audit test inserts.
        sql("DELETE FROM asaidas WHERE cidesaidas BETWEEN 4000 AND 4999 AND cemisaidas = ?", DIA);
        // Entries are deleted before the accounts, categories and payees they point to.
        sql("DELETE FROM acontas WHERE ccodigoconta IN (4001, 4002)");
        sql("DELETE FROM acategoria WHERE ccodigocategoria IN (4001, 4002)");
        sql("DELETE FROM afavorecidos WHERE ccodigofavorecido IN (4031, 4032)");
        sql("INSERT INTO acontas (ccodigoconta, cnomeconta, tipo_conta) VALUES (4001, 'CAIXA 4001', 1), (4002, 'BANCO 4002', 1)");
        // Category 4001 is credit ('C') and 4002 is debit ('D'); these two are the rows the
        // summary later lists.
        sql("INSERT INTO acategoria (ccodigocategoria, cnomecategoria, ctipocategoria, cparticiparesultadoscategoria) "
                + "VALUES (4001, 'RECEITAS 4001', 'C', 1), (4002, 'DESPESAS 4002', 'D', 1)");
        // Each payee is tied to one category, so choosing payee 4031 implies category 4001.
        sql("INSERT INTO afavorecidos (ccodigofavorecido, cnomefavorecido, ccodcatefavo) VALUES (4031, 'FAV C 4031', 4001), "
                + "(4032, 'FAV D 4032', 4002)");
        // Every seeded entry belongs to company 1 and account 4001, with origin 'F' and copcahis
        // 1. The parameters are id, category, payee, date, description, credit and debit.
        String insert = "INSERT INTO ahcontas (idhistorico, ccodigoemprehistorico, ccodigocontahistorico, ccodigocategoriahistorico, "
                + "ccodigofavorecidohistorico, cdatahistorico, cdescricaohistorico, cvalorcreditohistorico, cvalordebitohistorico, "
                + "corigemcadastro, copcahis) VALUES (?, 1, 4001, ?, ?, ?, ?, ?, ?, 'F', 1)";
        // For DIA the credits are 100 and the debits are 30, so the day's result is 100 - 30 = 70.
        sql(insert, 4011, 4001, 4031, DIA, "VENDA 4011", 100, 0);
        sql(insert, 4012, 4002, 4032, DIA, "DESPESA 4012", 0, 30);
        // Dated the day before DIA, so it must not appear in the day's list.
        sql(insert, 4013, 4001, 4031, DIA.minusDays(1), "VENDA 4013", 50, 0);
        // No account is typed when an entry is added, yet the first test expects the new entry in
        // account 4001.
        Globais.set(Glo.i_par_cta_dest_fpgto, 4001);
    }

    @AfterEach
    void restaurar() {
        // Reset so later tests do not inherit account 4001 as this parameter.
        Globais.set(Glo.i_par_cta_dest_fpgto, 0);
    }

    /**
     * Scans the items on the FX thread and selects the first row whose description matches
     * exactly, returning it. Returns null when no row matches; the selection is what the alter and
     * delete buttons then use.
     */
    private static Model linha(CustomTableView<Model> tb, String descricao) throws Exception {
        return noFx(() -> {
            for (Model m : tb.getItems()) {
                if (descricao.equals(m.get(Mdl_Col_ahcontas.cdescricaohistorico))) {
                    tb.getSelectionModel().select(m);
                    return m;
                }
            }
            return null;
        });
    }

    /**
     * Full life of a manual entry: saving prints a receipt, then the entry is altered and deleted
     * through the main table.
     */
    @Test
    void incluiAlteraEExcluiLancamento() throws Exception {
        FluxoCaixaController tela = abrir(EMenuItemPadrao.FLUXO_CAIXA);
        clicar(no(tela, "btn_incluir"));
        Stage cadastro = esperarJanela("Cadastro Movimentação Caixa");
        // Payee 4031 belongs to category 4001, so the saved entry is expected with category 4001
        // and the value as a credit.
        digitar(em(cadastro, "tf_codigo_favorecido"), "4031");
        digitar(em(cadastro, "tf_descricao"), "LANC 4001");
        // Comma decimal: "25,50" must be stored as 25.5.
        digitar(em(cadastro, "tf_valor_lancamento"), "25,50");
        clicar(em(cadastro, "btn_salvar"));
        // the new entry's receipt
        responder(esperarJanela("Qual relatório deseja imprimir?"), "Jato de Tinta");
        esperarRelatorio("FLU-Recibo-A4");
        Object id = valor("SELECT idhistorico FROM ahcontas WHERE cdescricaohistorico = 'LANC 4001' AND ccodigocontahistorico = 4001 "
                + "AND cvalorcreditohistorico = 25.5 AND ccodigocategoriahistorico = 4001 AND copcahis = 1");
        assertNotNull(id, "entry saved");

        CustomTableView<Model> tb = no(tela, "tb_tabela");
        assertNotNull(linha(tb, "LANC 4001"), "listed today");
        // Acts on the row linha just selected.
        clicar(no(tela, "btn_alterar"));
        cadastro = esperarJanela("Cadastro Movimentação Caixa");
        digitar(em(cadastro, "tf_valor_lancamento"), "40,00");
        clicar(em(cadastro, "btn_salvar"));
        // The save shows no dialog to wait on, so a fixed pause lets it reach the database.
        Thread.sleep(500);
        // compareTo ignores scale, so a stored 40.00 still equals 40.
        assertEquals(0, new java.math.BigDecimal("40").compareTo((java.math.BigDecimal)
                valor("SELECT cvalorcreditohistorico FROM ahcontas WHERE idhistorico = ?", id)));

        assertNotNull(linha(tb, "LANC 4001"));
        clicar(no(tela, "btn_excluir"));
        // Confirms the deletion prompt.
        responder(esperarJanela("Sim"), "Sim");
        Thread.sleep(300);
        assertNull(valor("SELECT idhistorico FROM ahcontas WHERE idhistorico = ?", id));
    }

    @Test
    void transfereChequesFazSangriaEAudita() throws Exception {
        FluxoCaixaController tela = abrir(EMenuItemPadrao.FLUXO_CAIXA);
        escolherData(no(tela, "dp_data"), DIA);
        assertNotNull(linha(no(tela, "tb_tabela"), "VENDA 4011"));
        // Transfers from account 4001 to 4002; option index 2 of the source combo is chosen.
        clicar(no(tela, "btn_transferencia"));
        Stage transferencia = esperarJanela("Transferência Cheque e Cartão");
        digitar(em(transferencia, "tf_contaDestino"), "4002");
        ComboBoxValor<String, Integer> cb = em(transferencia, "cb_transferenciaDe");
        escolher(cb, 2);
        clicar(em(transferencia, "btn_transferir"));
        responder(esperarJanela("Transferência efetuada com sucesso!"), "OK");
        // The original entry is flagged as transferred.
        assertEquals(1, valor("SELECT i_ahc_transferido FROM ahcontas WHERE idhistorico = 4011"));
        // A transfer of 100 becomes a debit of 100 in 4001 and a credit of 100 in 4002, both
        // linked back to entry 4011.
        assertEquals(1L, valor("SELECT count(*) FROM ahcontas WHERE i_ahc_codigo_ahc_original = 4011 AND ccodigocontahistorico = 4001 "
                + "AND cvalordebitohistorico = 100"));
        assertEquals(1L, valor("SELECT count(*) FROM ahcontas WHERE i_ahc_codigo_ahc_original = 4011 AND ccodigocontahistorico = 4002 "
                + "AND cvalorcreditohistorico = 100"));

        clicar(no(tela, "btn_sangria"));
        Stage sangria = esperarJanela("Mesmo operador");
        digitar(em(sangria, "tf_contaDestino"), "4002");
        digitar(em(sangria, "tf_valorSangria"), "15");
        CheckBox mesmoOperador = em(sangria, "cb_mesmoOperador");
        // The checkbox is a scene control, so it is changed on the FX thread.
        noFx(() -> {
            mesmoOperador.setSelected(true);
            return null;
        });
        clicar(em(sangria, "btn_salvar"));
        Thread.sleep(500);
        // The sangria of 15 appears as a credit in destination account 4002 on DIA.
        assertEquals(1L, valor("SELECT count(*) FROM ahcontas WHERE ccodigocontahistorico = 4002 AND cdatahistorico = ? "
                + "AND cvalorcreditohistorico = 15 AND copcahis = 1 AND cdescricaohistorico LIKE 'Entrada Sangria%'", DIA));

        // audit: the day's automatic entries against the day's sales
        sql("INSERT INTO ahcontas (idhistorico, ccodigoemprehistorico, ccodigocontahistorico, ccodigocategoriahistorico, "
                + "ccodigofavorecidohistorico, cdatahistorico, cdescricaohistorico, cvalorcreditohistorico, ctipolanc, copcahis) "
                + "VALUES (4014, 1, 4001, 4001, 4031, ?, 'VENDA AUTOMATICA 4014', 60, 1, 1)", DIA);
        // A sale row of 60 on DIA matches the automatic entry of 60. Entry 4011 has no ctipolanc,
        // so the audit's credit sum reads 60 and not 160.
        sql("INSERT INTO asaidas (cidesaidas, cemisaidas, caviaprsaidas, ctotsaidas, ctessaidas, cnotsaidas, cempsaidas) "
                + "VALUES (4001, ?, 'V', 60, 'S', 4001, 1)", DIA);
        clicar(no(tela, "btn_auditoria"));
        Stage auditoria = esperarJanela("O saldo do fluxo");
        assertEquals("60.00", ((Labeled) em(auditoria, "lb_Loc_Soma_Creditos")).getText());
        assertEquals("60.00", ((Labeled) em(auditoria, "lb_Loc_Total_Transacoes")).getText());
        assertEquals("O saldo do fluxo corresponde ao total das transações.", ((Labeled) em(auditoria, "lb_Loc_Status_Fluxo")).getText());
    }

    @Test
    void mostraODiaComTotaisResumoEImpressoes() throws Exception {
        FluxoCaixaController tela = abrir(EMenuItemPadrao.FLUXO_CAIXA);
        escolherData(no(tela, "dp_data"), DIA);
        CustomTableView<Model> tb = no(tela, "tb_tabela");
        assertNotNull(linha(tb, "VENDA 4011"));
        assertNotNull(linha(tb, "DESPESA 4012"));
        // The previous day's entry is filtered out.
        assertNull(linha(tb, "VENDA 4013"));
        LabelValor<Double> creditos = no(tela, "lb_total_creditos");
        LabelValor<Double> debitos = no(tela, "lb_total_debitos");
        LabelValor<Double> anterior = no(tela, "lb_saldo_anterior");
        LabelValor<Double> atual = no(tela, "lb_saldo_atual");
        assertEquals(100.0, creditos.getValor());
        assertEquals(30.0, debitos.getValor());
        // Only the difference is checked, 100 - 30 = 70, since the previous balance depends on
        // earlier entries.
        assertEquals(70.0, atual.getValor() - anterior.getValor(), 0.001);

        clicar(no(tela, "btn_resumo"));
        Stage resumo = esperarJanela("Favorecidos da categoria");
        CustomTableView<Model> categorias = em(resumo, "tb_categoria");
        // One row for each seeded category.
        assertEquals(2, noFx(() -> categorias.getItems().size()));
        // loaded once: the labels add up row by row
        assertEquals(100.0, ((LabelValor<Double>) em(resumo, "lb_creditos")).getValor());
        assertEquals(30.0, ((LabelValor<Double>) em(resumo, "lb_debitos")).getValor());
        // Result = credits - debits = 100 - 30.
        assertEquals(70.0, ((LabelValor<Double>) em(resumo, "lb_resultados")).getValor());

        clicar(em(resumo, "btn_imprimeResumoDetalhado"));
        responder(esperarJanela("Qual tipo de relatório deseja imprimir?"), "Jato de tinta");
        esperarRelatorio("FLU-Resumo");
        clicar(em(resumo, "btn_imprimeResumoSimples"));
        responder(esperarJanela("Qual tipo de relatório deseja imprimir?"), "Não fiscal");
        esperarRelatorio("FLU-Resumo-Simples-Nao-Fiscal");
        clicar(em(resumo, "btn_imprimeFluxoDeCaixa"));
        esperarRelatorio("FLU-Fluxo-Caixa");
        // Closes the summary before the detailed screen opens.
        noFx(() -> {
            resumo.close();
            return null;
        });

        clicar(no(tela, "btn_resumo_det"));
        Stage detalhado = esperarJanela("Lançamentos de Vendas");
        // The detailed sales view reaches the same day result of 70.
        assertEquals(70.0, ((LabelValor<Double>) em(detalhado, "lb_resultados")).getValor());
    }

    @Test
    void resumoOrdenadoMantemOsTotais() throws Exception {
        FluxoCaixaController tela = abrir(EMenuItemPadrao.FLUXO_CAIXA);
        escolherData(no(tela, "dp_data"), DIA);
        assertNotNull(linha(no(tela, "tb_tabela"), "VENDA 4011"));
        clicar(no(tela, "btn_resumo"));
        Stage resumo = esperarJanela("Favorecidos da categoria");
        CustomTableView<Model> categorias = em(resumo, "tb_categoria");
        // sorting by the code loads the categories again
        noFx(() -> categorias.getSortOrder().setAll(categorias.getColumns().get(1)));
        assertEquals(2, noFx(() -> categorias.getItems().size()));
        assertEquals(100.0, ((LabelValor<Double>) em(resumo, "lb_creditos")).getValor());
        assertEquals(30.0, ((LabelValor<Double>) em(resumo, "lb_debitos")).getValor());
    }

    @Test
    void resumoSemLancamentosGuardaAContaDoRotulo() throws Exception {
        // a day with no entries: the reports still get the account the label shows
        ResumoCategoriaController resumo = noFx(() -> Controller.setTela(ResumoCategoriaController.class, null, null));
        // showAndWait blocks, so it is queued with runLater; the day after DIA has no seeded
        // entries.
        Platform.runLater(() -> resumo.showAndWait("4001 - CAIXA 4001", DIA.plusDays(1), 1, 1, 0, 0.0, 0.0));
        esperarJanela("Favorecidos da categoria");
        // The account code is taken from the "4001 - CAIXA 4001" label even though no row supplies
        // it.
        assertEquals(4001, noFx(() -> resumo.conta));
    }
}
