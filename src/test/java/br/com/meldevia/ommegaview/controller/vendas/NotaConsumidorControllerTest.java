/*
 * Drives the counter-sale screen as a cashier would and checks the rows each sale writes.
 * @BeforeAll seeds DadosVenda, saves company 1's NF-e software value before setting it to 2, and
 * makes 2001 the operator. @AfterAll puts the value and operator 1 back. Helpers type items, pick
 * a condition in the F5 dialog, pay in cash and read the newest note of series 2001. Tests that
 * change shared rows or Globais undo those changes in finally blocks, so the next test starts from
 * the seeded state.
 */
package br.com.meldevia.ommegaview.controller.vendas;

import br.com.meldevia.classevenda.funcoes.venda.Grupo_Condicao_Pagamento;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Formas_Pagamento;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Parcelas;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.controller.Formularios;
import br.com.meldevia.ommegaview.controller.clientes.Janela;
import br.com.meldevia.ommegaview.controller.notafiscal.NotaFiscalDados;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.ComboBoxValor;

import java.math.BigDecimal;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * NOTA_CONSUMIDOR: the counter sale of cashier 2001 (DadosVenda), from the typed product to the
 * saved note sent to the SEFAZ stand-in.
 */
class NotaConsumidorControllerTest extends TesteTela {

    private static Object softwareNfe;

    @BeforeAll
    static void dados() throws Exception {
        DadosVenda.criar();
        // the company sends its NFC-e through the built-in transmitter (the SEFAZ stand-in)
        softwareNfe = valor("SELECT i_tem_software_nfe FROM tempresa WHERE ccodempresa = 1");
        sql("UPDATE tempresa SET i_tem_software_nfe = 2 WHERE ccodempresa = 1");
        // The operator is set before Globais.reset, the same order this class uses wherever it
        // switches operator.
        Globais.set(Glo.OPERADOR, 2001);
        Globais.reset();
    }

    @AfterAll
    static void operador1() throws Exception {
        sql("UPDATE tempresa SET i_tem_software_nfe = ? WHERE ccodempresa = 1", softwareNfe);
        // Clears the open-screen marker, as before each test, so later classes can open their
        // screens.
        Controller.TELA_ABERTA = null;
        Globais.set(Glo.OPERADOR, 1);
        Globais.reset();
    }

    @BeforeEach
    void telaLivre() {
        // windows are hidden between tests, not closed through the screen
        Controller.TELA_ABERTA = null;
    }

    /**
     * Counterpart of the inherited lookup for dialogs. It searches the stage's scene by CSS id and
     * fails the test right away when the node is missing.
     */
    private static <T> T no(Stage janela, String fxId) throws Exception {
        T no = noFx(() -> (T) janela.getScene().lookup("#" + fxId));
        assertNotNull(no, fxId);
        return no;
    }

    /** Types the quantity and the product code and presses Enter, as the cashier does. */
    private static void passar(NotaConsumidorController tela, String quantidade, String produto) throws Exception {
        TextField qtde = no(tela, "tf_qtde");
        TextField busca = no(tela, "tf_buscaProduto");
        // The quantity goes in before the product because Enter on the product field adds the
        // line, as the subtotal assertions expect.
        DadosVenda.digitar(qtde, quantidade);
        DadosVenda.digitar(busca, produto);
    }

    /** F5: picks condition codigo in the condition dialog. */
    private static void condicao(NotaConsumidorController tela, int codigo) throws Exception {
        clicar(no(tela, "btn_pagamento"));
        Stage janela = esperarJanela("Condição Pagamento");
        TableView<Grupo_Condicao_Pagamento> condicoes = no(janela, "tb_condicoesPagamentos");
        noFx(() -> {
            // If no row has the given code, the selection is left as it was.
            condicoes.getItems().stream().filter(c -> c.Codigo == codigo).findFirst().ifPresent(c -> condicoes.getSelectionModel().select(c));
            return null;
        });
        clicar(no(janela, "btn_continuar"));
    }

    /** Pays valor in cash (form 2001) in the payment dialog and returns the dialog. */
    private static Stage pagarEmDinheiro(String valor) throws Exception {
        Stage pagamento = esperarJanela("Forma Pagamento Venda");
        TableView<Grupo_Formas_Pagamento> formas = no(pagamento, "tb_formasPagamento");
        TextField pagar = no(pagamento, "tf_valorPagar");
        noFx(() -> {
            pagar.setText(valor);
            formas.getItems().stream().filter(f -> f.Codigo == 2001).findFirst().ifPresent(f -> formas.getSelectionModel().select(f));
            // Focuses the table and fires a synthetic Enter key press on it, which applies the
            // typed value to the selected form. For example, 50,00 against 32,30 leaves 17,70 as
            // change.
            formas.requestFocus();
            formas.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            return null;
        });
        return pagamento;
    }

    private static Object saida(String coluna) throws Exception {
        // Reads the column from the newest note of series 2001, and yields null when there is
        // none.
        return valor("SELECT " + coluna + " FROM asaidas WHERE csrisaidas = 2001 ORDER BY cidesaidas DESC LIMIT 1");
    }

    private static int ultimaSaida() throws Exception {
        Object id = saida("cidesaidas");
        // Returns 0 when no note exists yet, so a first sale still passes the id > anterior check.
        return id == null ? 0 : (Integer) id;
    }

    @Test
    void vendaAVistaEmDinheiroComTrocoGravaNotaItensEPagamentos() throws Exception {
        // The baseline is taken before the sale, so the later check proves that a new note was
        // written.
        int anterior = ultimaSaida();
        NotaConsumidorController tela = abrir(EMenuItemPadrao.NOTA_CONSUMIDOR);
        assertEquals("2001-MARIA 2001", ((Label) no(tela, "lb_cliente")).getText());
        assertEquals("2001-VENDEDORA 2001", ((Label) no(tela, "lb_vendedor")).getText());

        passar(tela, "2", "7890000020012");
        passar(tela, "1", "2002");
        // 2 × 12,50 + 1 × 7,30 = 32,30, shown with a decimal comma.
        assertEquals("32,30", ((Label) no(tela, "lb_subTotal")).getText());

        condicao(tela, 2001);
        Stage pagamento = pagarEmDinheiro("50,00");
        assertEquals("17,70", ((Label) no(pagamento, "lb_valorTroco")).getText());
        clicar(no(pagamento, "btn_continuar"));

        // the note is authorised and its DANFE shown; the screen is ready for the next sale
        assertTrue(DadosVenda.relatorioAberto("DANFE-NFCE_PADRAO"));
        int id = ultimaSaida();
        assertTrue(id > anterior, "note saved");
        // BigDecimal.equals also compares scale, so the expected values carry the column's four
        // decimals.
        assertEquals(new BigDecimal("32.3000"), saida("ctotsaidas"));
        assertEquals(new BigDecimal("32.3000"), saida("cvbrsaidas"));
        assertEquals("V", saida("caviaprsaidas"));
        assertEquals(2001, saida("cclisaidas"));
        assertEquals(2001, saida("cvensaidas"));
        assertEquals(2001, saida("cfpgsaidas"));
        assertEquals("5102", saida("cnatsaidas"));
        // 32.30 × 17% = 5.491, stored as 5.4900.
        assertEquals(new BigDecimal("5.4900"), saida("cicmsaidas"));
        // A 44-digit key with model 65 at positions 21 and 22, as NFC-e keys have.
        assertTrue(((String) saida("s_asa_chave_nfe")).matches("\\d{20}65\\d{22}"));
        assertFalse(((String) saida("s_asa_protocolo_nfe")).isBlank());
        // Two product lines make two history rows, and their totals add up to the note's 32.30.
        assertEquals(2L, valor("SELECT count(*) FROM ahistorico WHERE cisahistorico = ?", id));
        assertEquals(new BigDecimal("32.3000"), valor("SELECT sum(n_ahi_valor_tot_nota) FROM ahistorico WHERE cisahistorico = ?", id));
        assertEquals(new BigDecimal("2.0000"), valor("SELECT csaihisotorico FROM ahistorico WHERE cisahistorico = ? AND cprohistorico = 2001", id));
        // The cash account is credited with the 50.00 tendered, and change account 2002 is debited
        // with the 17.70 returned.
        assertEquals(new BigDecimal("50.0000"), valor("SELECT cvalorcreditohistorico FROM ahcontas WHERE cidesaivenhist = ? AND ccodigofavorecidohistorico = 2001", id));
        assertEquals(new BigDecimal("17.7000"), valor("SELECT cvalordebitohistorico FROM ahcontas WHERE cidesaivenhist = ? AND ccodigofavorecidohistorico = 2002", id));
        assertEquals("0,00", ((Label) no(tela, "lb_subTotal")).getText());
    }

    @Test
    void vendaAPrazoGeraAsTresDuplicatasDaCondicao() throws Exception {
        NotaConsumidorController tela = abrir(EMenuItemPadrao.NOTA_CONSUMIDOR);
        // 2 × 12.50 makes 25.00 for the three-instalment condition.
        passar(tela, "2", "2001");

        condicao(tela, 2002);
        Stage prestacoes = esperarJanela("Prestações Venda");
        TableView<?> parcelas = no(prestacoes, "tb_parcelas");
        assertEquals(3, noFx(() -> parcelas.getItems().size()));
        clicar(no(prestacoes, "btn_continar"));

        assertTrue(DadosVenda.relatorioAberto("REC-Comprovante-dup-nao-fiscal"));
        int id = ultimaSaida();
        assertEquals("P", saida("caviaprsaidas"));
        assertEquals(new BigDecimal("25.0000"), saida("ctotsaidas"));
        // the cent left over goes to the first or the last instalment, as the company's setting says
        String esperado = (Integer) valor("SELECT i_tem_tipo_quebra FROM tempresa WHERE ccodempresa = 1") == 1
                ? "8.34 8.33 8.33" : "8.33 8.33 8.34";
        assertEquals(esperado, valor("SELECT string_agg(round(cvprdupli, 2)::text, ' ' ORDER BY cnprdupli) FROM asduplicatas WHERE cisadupli = ?", id));
        // PostgreSQL date subtraction yields days. The first instalment is due 30 days after
        // issue, as condition 2002 sets.
        assertEquals(30, valor("SELECT cvendupli - cemisaidas FROM asduplicatas JOIN asaidas ON cidesaidas = cisadupli WHERE cisadupli = ? AND cnprdupli = 1", id));
    }

    @Test
    void semCondicaoDaTabelaDePrecoMostraAMensagem() throws Exception {
        // no condition of price table 0, client 2001's
        sql("DELETE FROM preco_forma_pagto WHERE i_pfp_codigo_tab_apr = 0");
        try {
            NotaConsumidorController tela = abrir(EMenuItemPadrao.NOTA_CONSUMIDOR);
            passar(tela, "1", "2001");
            clicar(no(tela, "btn_pagamento"));
            esperarJanela("Nenhuma condição encontrada na tabela tformapagto.");
        } finally {
            // Restores the two deleted rows; criar's guarded inserts leave the rest alone.
            DadosVenda.criar();
        }
    }

    @Test
    void vendaDaEmpresaDoSeedAutorizadaPeloClienteNfce() throws Exception {
        // the seed company's NF-e software (not 2): the sale is sent through the NFC-e client
        Globais.set(Glo.i_tem_software_nfe, softwareNfe);
        try {
            NotaConsumidorController tela = abrir(EMenuItemPadrao.NOTA_CONSUMIDOR);
            passar(tela, "1", "2001");
            condicao(tela, 2001);
            clicar(no(pagarEmDinheiro("12,50"), "btn_continuar"));

            assertTrue(DadosVenda.relatorioAberto("DANFE-NFCE_PADRAO"));
            // Expects no contingency flag on the note.
            assertEquals(0, saida("i_asa_contigencia"));
            assertFalse(((String) saida("s_asa_protocolo_nfe")).isBlank());
            assertNotNull(valor("SELECT s_nfe_chave FROM xmlnfe WHERE i_nfe_codigo_asa = ?", ultimaSaida()));
            // the NF-e list of the month (Download Nfe) shows one page: the note leaves it
            sql("DELETE FROM xmlnfe WHERE i_nfe_codigo_asa = ?", ultimaSaida());
        } finally {
            // Puts back 2, the value dados wrote to company 1.
            Globais.set(Glo.i_tem_software_nfe, 2);
        }
    }

    @Test
    void notaCanceladaPeloClienteNfce() throws Exception {
        NotaFiscalDados.venda(3065, 3000, 3001, 3565);
        String chave = NotaFiscalDados.nfce(3065, true).getChave();

        // the progress dialog through which the program calls the NFC-e client
        String erro = noFx(() -> {
            EventosNotaEletronicaController eventos = Controller.setTela(EventosNotaEletronicaController.class, null, true);
            eventos.cancelaNfce(3065, "Cliente desistiu da compra");
            eventos.showAndWait();
            return eventos.getErro();
        });
        assertEquals("", erro);
        // The cancelled sale is expected in asaidas_canc with status "C".
        assertEquals("C", valor("SELECT s_asa_status_nf FROM asaidas_canc WHERE cidesaidas = 3065"));
        assertNotNull(valor("SELECT s_nfe_protocolo_cancelamento FROM xmlnfe WHERE s_nfe_chave = ?", chave));
        // the NF-e list of the month (Download Nfe) shows one page: the note leaves it
        sql("DELETE FROM xmlnfe WHERE i_nfe_codigo_asa = 3065");
    }

    @Test
    void operadorDaBaseVendeNaSerieDaBaseComCpfNoConsumidor() throws Exception {
        // the seed's operator, series and CONSUMIDOR; only the sale operation comes from DadosVenda
        sql("INSERT INTO toperacaousuario (i_top_codigo, i_top_codigo_par, i_top_codigo_operacao_tna) VALUES (2002, 1, 2001) ON CONFLICT DO NOTHING");
        sql("UPDATE parametros SET i_par_operacao_venda_tna = 2001 WHERE cusuariocod = 1");
        Globais.set(Glo.OPERADOR, 1);
        Globais.reset();
        try {
            NotaConsumidorController tela = abrir(EMenuItemPadrao.NOTA_CONSUMIDOR);
            assertEquals("1-CONSUMIDOR", ((Label) no(tela, "lb_cliente")).getText());
            // The flags are shift, control, alt and meta, so this is Alt+N, which opens the
            // CPF/CNPJ dialog.
            Platform.runLater(() -> tela.getStage().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.N, false, false, true, false)));
            Stage cpf = esperarJanela("Nota Fiscal CPF/CNPJ Consumidor");
            TextField cpfCnpj = no(cpf, "tf_cpfCnpj");
            TextField nome = no(cpf, "tf_nome");
            noFx(() -> {
                cpfCnpj.setText("52998224725");
                nome.setText("JOAO 2001");
                return null;
            });
            clicar(no(cpf, "btn_salvar"));
            // Gives the screen time to update the client label after the dialog closes.
            Thread.sleep(500);
            assertEquals("1-JOAO 2001", ((Label) no(tela, "lb_cliente")).getText());

            // the first item asks again for a CPF; the one typed stays
            TextField busca = no(tela, "tf_buscaProduto");
            // Uses runLater so the CPF question that Enter raises can be answered from this
            // thread.
            Platform.runLater(() -> {
                busca.setText("2001");
                busca.fireEvent(new ActionEvent());
            });
            responder(esperarJanela("Deseja incluir o CPF/CNPJ ao cliente consumidor?"), "Não");
            condicao(tela, 2001);
            clicar(no(pagarEmDinheiro("12,50"), "btn_continuar"));
            assertTrue(DadosVenda.relatorioAberto("DANFE-NFCE_PADRAO"));
            // The note of series 1 keeps client 1 but carries the typed CPF and name.
            assertEquals("1 52998224725 JOAO 2001", valor("SELECT cclisaidas || ' ' || cpf_saidas || ' ' || nome_saidas FROM asaidas "
                    + "WHERE csrisaidas = 1 ORDER BY cidesaidas DESC LIMIT 1"));
        } finally {
            sql("UPDATE parametros SET i_par_operacao_venda_tna = 0 WHERE cusuariocod = 1");
            sql("DELETE FROM toperacaousuario WHERE i_top_codigo = 2002");
            Globais.set(Glo.OPERADOR, 2001);
            Globais.reset();
        }
    }

    @Test
    void clienteSimplificadoDoAltCGravaSoOsDigitosERecusaCepInexistente() throws Exception {
        // Removes a client left by an earlier run, so the null check and the lookup by name below
        // find only this run's client.
        sql("DELETE FROM aclientes WHERE cnomecliente = 'LOJA 2001'");
        NotaConsumidorController tela = abrir(EMenuItemPadrao.NOTA_CONSUMIDOR);
        // Alt+C opens the simplified client form.
        Platform.runLater(() -> tela.getStage().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.C, false, false, true, false)));
        Stage cadastro = esperarJanela("Cadastro Cliente Simplificado");
        ComboBoxValor<String, String> pessoa = no(cadastro, "cb_cpessoa");
        noFx(() -> { pessoa.selectValue("J"); return null; });
        // The CNPJ is typed with punctuation, and the check below expects only its 14 digits
        // stored.
        Formularios.digitar(cadastro, "tf_ccnpj", "11.444.777/0001-61", "tf_cnomecliente", "LOJA 2001", "tf_denominacao_social", "LOJA 2001 LTDA");

        // an unknown CEP, confirmed with Enter, is looked up again on save and refused
        TextField cep = no(cadastro, "tf_cceptabcliente");
        noFx(() -> { cep.setText("99999999"); cep.fireEvent(new ActionEvent()); return null; });
        clicarEsperando(no(cadastro, "btn_salvar"));
        // The refusal shows as the field's tooltip, and no client row is written.
        assertEquals("CEP Inexistente", ((Tooltip) cep.getProperties().get("javafx.scene.control.Tooltip")).getText());
        assertNull(valor("SELECT ccodigo FROM aclientes WHERE cnomecliente = 'LOJA 2001'"));

        // The masked CEP 88.010-000 is stored as 88010000 in both columns, and city and state are
        // filled without being typed.
        DadosVenda.digitar(cep, "88.010-000");
        clicarEsperando(no(cadastro, "btn_salvar"));
        Object codigo = valor("SELECT ccodigo FROM aclientes WHERE cnomecliente = 'LOJA 2001'");
        // The new client is loaded into the sale right after the save.
        assertEquals(codigo + "-LOJA 2001", ((Label) no(tela, "lb_cliente")).getText());
        assertEquals("11444777000161 88010000 88010000 FLORIANOPOLIS SC", valor("SELECT concat_ws(' ', ccnpj, ccep, cceptabcliente, ccidade, cuf) "
                + "FROM aclientes WHERE ccodigo = ?", codigo));
    }

    @Test
    void entradaDigitadaEDepoisZeradaNaoFicaNaVenda() throws Exception {
        // Lets condition 2002 take a down payment. The finally block turns it off again.
        sql("UPDATE tformapagto SET i_com_entrada = 1 WHERE ccodformapgto = 2002");
        try {
            NotaConsumidorController tela = abrir(EMenuItemPadrao.NOTA_CONSUMIDOR);
            passar(tela, "2", "2001");
            condicao(tela, 2002);
            Stage prestacoes = esperarJanela("Prestações Venda");
            TextField entrada = no(prestacoes, "tf_valorEntrada");
            TableView<?> parcelas = no(prestacoes, "tb_parcelas");
            // the cashier types a down payment of 10.00, leaves the field, then takes it back
            for (String valor : new String[]{"10.00", "0.00"}) {
                // Focuses the field, then moves focus to the table, so the field's focus-lost
                // handling runs for 10.00 and again for 0.00.
                noFx(() -> { entrada.requestFocus(); return null; });
                noFx(() -> { entrada.setText(valor); parcelas.requestFocus(); return null; });
            }
            // With the down payment back at zero, the instalments again total the full 25.00.
            assertEquals("25.00", ((Label) no(prestacoes, "lb_valorParcelas")).getText());
            clicar(no(prestacoes, "btn_continar"));

            assertTrue(DadosVenda.relatorioAberto("REC-Comprovante-dup-nao-fiscal"));
            // The duplicates add up to the whole sale, so nothing of the 10.00 stays.
            assertEquals(new BigDecimal("25.0000"), valor("SELECT sum(cvprdupli) FROM asduplicatas WHERE cisadupli = ?", ultimaSaida()));
        } finally {
            sql("UPDATE tformapagto SET i_com_entrada = 0 WHERE ccodformapgto = 2002");
        }
    }

    @Test
    void pedidoJaFaturadoComNumeroRepetidoEmOutraEmpresaNaoCarrega() throws Exception {
        // order 2901 of this company is invoiced; company 2 has an order with the same number
        sql("DELETE FROM pedidos WHERE i_pdi_numero_pedido = 2901");
        // Both orders carry number 2901. Company 1's has status 1 and company 2's has status 0,
        // and the screen must report the invoiced order rather than load company 2's.
        sql("INSERT INTO pedidos (i_pdi_numero_pedido, i_pdi_codigo_emp, i_pdi_status, i_pdi_codigo_cli) VALUES (2901, 1, 1, 2001), (2901, 2, 0, 2001)");
        try {
            NotaConsumidorController tela = abrir(EMenuItemPadrao.NOTA_CONSUMIDOR);
            // Alt+P opens the order shortcut.
            Platform.runLater(() -> tela.getStage().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.P, false, false, true, false)));
            Stage atalho = esperarJanela("Atalho Seleciona Pedido");
            DadosVenda.digitar(no(atalho, "tf_numeroPedido"), "2901");
            clicar(no(atalho, "btn_confirmar"));
            esperarJanela("Pedido já faturado.");
        } finally {
            sql("DELETE FROM pedidos WHERE i_pdi_numero_pedido = 2901");
        }
    }

    @Test
    void pedidoCarregadoAPrazoMantemAsPrestacoesDoPedido() throws Exception {
        // order 2902 of today, 2 x 12.50 in three instalments of 10.00, 10.00 and 5.00
        sql("DELETE FROM pedidos WHERE i_pdi_numero_pedido = 2902");
        // RETURNING yields the new order's identifier, and the items and instalments below hang on
        // it. Number is used because the driver picks the integer type.
        int pedido = ((Number) valor("INSERT INTO pedidos (i_pdi_numero_pedido, i_pdi_codigo_emp, i_pdi_codigo_cli, i_pdi_codigo_ved, i_pdi_codigo_tfo, "
                + "d_pdi_data_emissao, n_pdi_valor_subtotal, i_pdi_dias_prestacao, i_pdi_tipo_juro, i_pdi_tipo_quebra) "
                + "VALUES (2902, 1, 2001, 2001, 2002, current_date, 25, 30, 1, 2) RETURNING i_pdi_codigo")).intValue();
        sql("INSERT INTO itens_pedidos (i_ipe_codigo_pdi, i_ipe_codigo_apr, n_ipe_quantidade, n_ipe_valor_unitario, s_ipe_desc_produto) "
                + "VALUES (?, 2001, 2, 12.5, 'MOLHO 2001')", pedido);
        // The instalments are 10 + 10 + 5, which matches the subtotal of 25.
        sql("INSERT INTO duplicata_pedido (i_dpe_codigo_pdi, i_dpe_numero_duplicata, d_dpe_data_vencimento, n_dpe_valor) VALUES "
                + "(?, 1, current_date + 30, 10), (?, 2, current_date + 60, 10), (?, 3, current_date + 90, 5)", pedido, pedido, pedido);
        try {
            NotaConsumidorController tela = abrir(EMenuItemPadrao.NOTA_CONSUMIDOR);
            Platform.runLater(() -> tela.getStage().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.P, false, false, true, false)));
            Stage atalho = esperarJanela("Atalho Seleciona Pedido");
            DadosVenda.digitar(no(atalho, "tf_numeroPedido"), "2902");
            clicar(no(atalho, "btn_confirmar"));
            Label subTotal = no(tela, "lb_subTotal");
            // Waits until the order's 2 × 12.50 lines are loaded before choosing the condition.
            Janela.aguardar(() -> "25,00".equals(subTotal.getText()));
            condicao(tela, 2002);
            Stage prestacoes = esperarJanela("Prestações Venda");
            TableView<Grupo_Parcelas> parcelas = no(prestacoes, "tb_parcelas");
            // Valor prints as a double, so "10.0 10.0 5.0" shows that the order's split is kept
            // rather than condition 2002's 8.33 split.
            assertEquals("10.0 10.0 5.0", noFx(() -> parcelas.getItems().stream().map(p -> String.valueOf(p.Valor)).collect(Collectors.joining(" "))));
        } finally {
            sql("DELETE FROM pedidos WHERE i_pdi_numero_pedido = 2902");
        }
    }
}
