/*
 * UI tests of the client fatura screens. They seed rows with SQL and Dados, open windows and
 * answer dialogs by their titles, reach controls by node id, and then check the database. Every
 * test uses client code 6111 and codes near it, and limpar clears those rows after each test so
 * they are free for the next one. The main test runs in a set order: the fatura is generated, then
 * one duplicata is paid, then reversing the fatura is refused, then the payment is reversed, and
 * only then is the whole fatura reversed.
 */
package br.com.meldevia.ommegaview.controller.clientes.faturas;

import br.com.meldevia.mkcode.models.Mdl_Col_afatduplicata;
import br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos;
import br.com.meldevia.mkcode.models.Mdl_Col_ttipcobranca;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.controller.clientes.Dados;
import br.com.meldevia.ommegaview.controller.clientes.Janela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.time.LocalDate;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.TableView;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * FATURAS_CLIENTES: two credit sales of client 6111 made into a fatura of two duplicatas; one is
 * paid through Baixa Fatura, its payment reversed, then the whole fatura reversed; and the Tipo
 * Cobrança look-up of Baixa Fatura.
 */
class ListaFaturasClientesControllerTest extends TesteTela {

    /**
     * JUnit runs this after every test, even one that failed. Deletes run from the rows that point
     * at a code (history, duplicatas, company links) to the rows holding it, which leaves nothing
     * dangling between runs.
     */
    @AfterEach
    void limpar() throws Exception {
        sql("DELETE FROM ahcontas WHERE cod_cli_his = 6111");
        sql("DELETE FROM afatduplicata WHERE i_afad_codigo_acl = 6111");
        sql("DELETE FROM afatura WHERE i_afat_codigo_acl = 6111");
        sql("DELETE FROM tabempfavorecido WHERE i_tmf_codigo IN (6111, 6112)");
        sql("DELETE FROM afavorecidos WHERE ccodigofavorecido IN (6111, 6112)");
        sql("DELETE FROM acategoria WHERE ccodigocategoria = 6111");
        sql("DELETE FROM ttipcobranca WHERE cdesccobranca = 'G6 CARTEIRA'");
        // The range 6111 to 6119 matches the one given to Dados.limpar, so reversal records of
        // every sale duplicata these tests may create are removed.
        sql("DELETE FROM estornos WHERE tab_estorno = 'ASDUPLICATAS' AND ide_tab_estorno BETWEEN 6111 AND 6119");
        Dados.limpar(6111, 6119);
    }

    @Test
    void baixaEstornaBaixaEEstornaFatura() throws Exception {
        // Used both for the sale dates and, later, as the expected payment date, so the test
        // assumes it does not run across midnight.
        LocalDate hoje = LocalDate.now();
        Dados.cliente(6111, "G6 CLIENTE FATURA");
        // Two credit sales of 100 and 200 for client 6111, each with one duplicata due in 30 days.
        // Together they make the 300 that the fatura splits.
        Dados.saida(6111, 6111, hoje, 100, "P");
        Dados.saida(6112, 6111, hoje, 200, "P");
        Dados.duplicata(6111, 6111, 6111, 1, hoje.plusDays(30), 100);
        Dados.duplicata(6112, 6112, 6111, 1, hoje.plusDays(30), 200);
        // A category, a payment form named G6 DINHEIRO in it, and the form's link to company 1, so
        // the form can be offered when paying.
        sql("INSERT INTO acategoria (ccodigocategoria, cnomecategoria, ctipocategoria) VALUES (6111, 'G6 RECEITAS', 'C')");
        sql("INSERT INTO afavorecidos (ccodigofavorecido, cnomefavorecido, ccodcatefavo, cbrorece) VALUES (6111, 'G6 DINHEIRO', 6111, 1)");
        sql("INSERT INTO tabempfavorecido (i_tmf_codigo, i_tmf_codigo_emp, i_tmf_codigo_favo) VALUES (6111, 1, 6111)");

        // Notas Vendas > Gerar Fatura: both duplicatas in a fatura of 2 parcels due on day 10
        Platform.runLater(() -> Controller.setTela(GeracaoFaturaController.class, null).showAndWait(6111, List.of(6111, 6112)));
        Janela geracao = Janela.esperar("Geração de Fatura");
        TextFieldValor<Integer> vezes = geracao.no("tf_nVezes");
        TextFieldValor<Integer> dia = geracao.no("tf_diaVencimento");
        CustomTableView<Model> origem = geracao.no("tb_duplicatas");
        // Control values are set inside noFx, which runs the block on the JavaFX thread. Tick all
        // duplicatas, 2 parcels, due day 10.
        noFx(() -> {
            origem.getCheckSelecionarTudo().fire();
            vezes.setValor(2);
            dia.setValor(10);
            return null;
        });
        clicar(geracao.no("btn_gerarFatura"));
        clicar(Janela.esperar("Alteração de Duplicatas").no("btn_confirmar"));
        // Answering Não skips boleto generation and ends the flow.
        responder(esperarJanela("Deseja gerar boletos?"), "Não");
        // The fatura row is written after the dialogs close, so its code is polled up to 100
        // times, 100 ms apart (about 10 s). The loop stops at the first non-null value.
        Object fatura = null;
        for (int i = 0; i < 100 && fatura == null; i++, Thread.sleep(100)) {
            fatura = valor("SELECT i_afat_codigo FROM afatura WHERE i_afat_codigo_acl = 6111");
        }

        ListaFaturasClientesController tela = abrir(EMenuItemPadrao.FATURAS_CLIENTES);
        CustomTableView<Model> lista = no(tela, "tb_duplicatas");
        Janela.aguardar(() -> lista.getItems().size() >= 2);
        // The lower code is the fatura's first duplicata. 100 + 200 = 300 split into 2 parcels
        // gives 150 each, the value asserted as paid below.
        Object codigo = valor("SELECT min(i_afad_codigo) FROM afatduplicata WHERE i_afad_codigo_afat = ?", fatura);
        selecionar(lista, codigo);

        // Baixar: the whole 150,00 paid in G6 DINHEIRO
        clicar(no(tela, "btn_baixar"));
        Janela baixa = Janela.esperar("Baixa Fatura");
        clicarEsperando(baixa.no("btn_salvar"));
        clicarEsperando(baixa.no("btn_igual"));
        clicar(baixa.no("btn_formasPagamento"));
        clicar(Janela.esperar("Outras Formas de Pagamento").no("btn_Select_2"));
        // A fixed pause before saving, since nothing on screen is polled here.
        Thread.sleep(500);
        clicar(baixa.no("btn_salvar"));
        responder(esperarJanela("Sucesso."), "OK");
        String duplicata = "FROM afatduplicata WHERE i_afad_codigo = ?";
        Thread.sleep(500);
        // The value is compared as text with LocalDate.toString, which is yyyy-mm-dd.
        // java.sql.Date also prints in that form.
        assertEquals(hoje.toString(), String.valueOf(valor("SELECT d_afad_pagamento " + duplicata, codigo)));
        assertEquals(150.0, ((Number) valor("SELECT n_afad_valor_pago " + duplicata, codigo)).doubleValue(), 0.001);

        // a fatura with a paid duplicata is not reversed
        clicar(no(tela, "btn_estornarFatura"));
        // The refusal dialog is the only thing answered; the fatura stays as it was.
        responder(esperarJanela("Não é possível estornar fatura com duplicatas pagas."), "OK");

        // Estornar baixa: the duplicata is open again
        selecionar(lista, codigo);
        clicar(no(tela, "btn_estornarBaixa"));
        responder(esperarJanela("Deseja realmente estornar a baixa desta duplicata de fatura?"), "Sim");
        responder(esperarJanela("Sucesso."), "OK");
        Thread.sleep(500);
        assertNull(valor("SELECT d_afad_pagamento " + duplicata, codigo));

        // Estornar fatura: the fatura is gone and the sales' duplicatas are open again
        clicar(no(tela, "btn_estornarFatura"));
        responder(esperarJanela("Deseja realmente estorna esta fatura?"), "Sim");
        responder(esperarJanela("Sucesso."), "OK");
        // Waits until the list no longer shows the reversed duplicata before the database checks.
        Janela.aguardar(() -> lista.getItems().stream().noneMatch(m -> codigo.equals(m.getInteger(Mdl_Col_afatduplicata.i_afad_codigo))));
        assertNull(valor("SELECT i_afat_codigo FROM afatura WHERE i_afat_codigo_acl = 6111"));
        // count(*) comes back as a Long, so the expected value is 0L.
        assertEquals(0L, valor("SELECT count(*) FROM afatduplicata WHERE i_afad_codigo_acl = 6111"));
        // Both sale duplicatas from the setup are back with no fatura code.
        assertEquals(2L, valor("SELECT count(*) FROM asduplicatas WHERE cclidupli = 6111 AND i_asd_codigo_afat IS NULL"));
    }

    /** Client 6111's fatura of one 80,00 duplicata, opened in Baixa Fatura from the list. */
    private static Janela baixarDuplicata6111() throws Exception {
        // afatura is inserted before afatduplicata because the duplicata carries fatura code 6111.
        // The single duplicata is 80, due today.
        Dados.cliente(6111, "G6 CLIENTE FATURA");
        sql("INSERT INTO afatura (i_afat_codigo, i_afat_codigo_acl, n_afat_valor) VALUES (6111, 6111, 80)");
        sql("INSERT INTO afatduplicata (i_afad_codigo, i_afad_codigo_afat, i_afad_codigo_acl, d_afad_emissao, d_afad_vencimento,"
                + " n_afad_valor, s_afad_observacao) VALUES (6111, 6111, 6111, current_date, current_date, 80, '')");

        ListaFaturasClientesController tela = abrir(EMenuItemPadrao.FATURAS_CLIENTES);
        CustomTableView<Model> lista = no(tela, "tb_duplicatas");
        // Waits for the list to load before selecting. If no row has code 6111, nothing is
        // selected.
        Janela.aguardar(() -> !lista.getItems().isEmpty());
        selecionar(lista, 6111);
        clicar(no(tela, "btn_baixar"));
        return Janela.esperar("Baixa Fatura");
    }

    @Test
    void baixaFaturaCadastraTipoCobranca() throws Exception {
        // Baixar, then the Tipo Cobrança look-up of Baixa Fatura: a new type included there and chosen
        Janela baixa = baixarDuplicata6111();
        clicar(baixa.no("btn_tipoCobranca"));
        Janela tabela = Janela.esperar("Tabela de Tipo Cobrança");
        clicar(tabela.no("btn_incluir"));
        Janela cadastro = Janela.esperar("Cadastro de Tipo Cobrança");
        TextFieldValor<String> descricao = cadastro.no("tf_descricao");
        noFx(() -> {
            descricao.setText("G6 CARTEIRA");
            return null;
        });
        clicar(cadastro.no("btn_salvar"));
        responder(esperarJanela("Sucesso ao salvar"), "OK");
        // The new type's code is read from the database, because the form shows only its
        // description.
        Object codigo = valor("SELECT ccodcobranca FROM ttipcobranca WHERE cdesccobranca = 'G6 CARTEIRA'");
        CustomTableView<Model> tipos = tabela.no("tb_cobranca");
        // The look-up table refreshes after saving, so the wait ensures the row exists before it
        // is selected.
        Janela.aguardar(() -> tipos.getItems().stream().anyMatch(m -> "G6 CARTEIRA".equals(m.get(Mdl_Col_ttipcobranca.cdesccobranca))));
        noFx(() -> {
            tipos.getItems().stream().filter(m -> "G6 CARTEIRA".equals(m.get(Mdl_Col_ttipcobranca.cdesccobranca)))
                    .findFirst().ifPresent(m -> tipos.getSelectionModel().select(m));
            return null;
        });
        clicar(tabela.no("btn_selecionar"));
        TextFieldValor<Integer> tipo = baixa.no("tf_tipoCobranca");
        // Waits until the chosen code reaches Baixa Fatura's field, then reads it again on the
        // JavaFX thread for the assertion.
        Janela.aguardar(() -> codigo.equals(tipo.getValor()));
        assertEquals(codigo, noFx(tipo::getValor));
    }

    @Test
    void baixaEmDuasFormasLancaOValorDeCadaUma() throws Exception {
        // Two payment forms in one category, both linked to company 1, so both can be picked in
        // Outras Formas de Pagamento.
        sql("INSERT INTO acategoria (ccodigocategoria, cnomecategoria, ctipocategoria) VALUES (6111, 'G6 RECEITAS', 'C')");
        sql("INSERT INTO afavorecidos (ccodigofavorecido, cnomefavorecido, ccodcatefavo, cbrorece) VALUES (6111, 'G6 DINHEIRO', 6111, 1), "
                + "(6112, 'G6 PIX', 6111, 1)");
        sql("INSERT INTO tabempfavorecido (i_tmf_codigo, i_tmf_codigo_emp, i_tmf_codigo_favo) VALUES (6111, 1, 6111), (6112, 1, 6112)");

        // 80,00 paid as 50,00 in G6 DINHEIRO and 30,00 in G6 PIX
        Janela baixa = baixarDuplicata6111();
        clicarEsperando(baixa.no("btn_salvar"));
        // After the first salvar, the window is looked up again by a node it holds, and all later
        // controls are read from that window.
        baixa = Janela.comNo("tf_pagto_outras");
        TextFieldValor<Double> valor = baixa.no("tf_pagto_outras");
        TableView<?> pagamentos = baixa.no("tb_pagamentos");
        // For each form: type its amount, open the forms window, wait until the form is listed,
        // select it and confirm. Then wait until the payments table has gained a row before going
        // to the next form.
        for (String forma : List.of("G6 DINHEIRO", "G6 PIX")) {
            noFx(() -> {
                // 50 for G6 DINHEIRO and 30 for G6 PIX, which adds up to the duplicata's 80.
                valor.setValor(forma.equals("G6 DINHEIRO") ? 50d : 30d);
                return null;
            });
            clicar(baixa.no("btn_formasPagamento"));
            Janela formas = Janela.esperar("Outras Formas de Pagamento");
            CustomTableView<Model> favorecidos = formas.no("tb_List2");
            Janela.aguardar(() -> favorecidos.getItems().stream().anyMatch(m -> forma.equals(m.get(Mdl_Col_afavorecidos.cnomefavorecido))));
            noFx(() -> {
                favorecidos.getItems().stream().filter(m -> forma.equals(m.get(Mdl_Col_afavorecidos.cnomefavorecido)))
                        .findFirst().ifPresent(m -> favorecidos.getSelectionModel().select(m));
                return null;
            });
            // The row count before confirming is kept, so the wait below can tell when this form's
            // payment has been added.
            int antes = noFx(() -> pagamentos.getItems().size());
            clicar(formas.no("btn_Select_2"));
            Janela.aguardar(() -> pagamentos.getItems().size() > antes);
        }
        clicar(baixa.no("btn_salvar"));
        responder(esperarJanela("Sucesso."), "OK");
        // The amounts in the account history for duplicata 6111 add up to 50 + 30 = 80.
        assertEquals(80.0, ((Number) valor("SELECT sum(cvalorcreditohistorico) FROM ahcontas WHERE i_ahc_cod_dup_fat = 6111")).doubleValue(), 0.001);
    }

    /** Chooses the row of that fatura duplicata. */
    private static void selecionar(CustomTableView<Model> lista, Object codigo) throws Exception {
        // Matches the first row whose i_afad_codigo equals codigo. With no match, the selection is
        // left unchanged and no error is raised.
        noFx(() -> {
            lista.getItems().stream().filter(m -> codigo.equals(m.getInteger(Mdl_Col_afatduplicata.i_afad_codigo)))
                    .findFirst().ifPresent(m -> lista.getSelectionModel().select(m));
            return null;
        });
    }
}
