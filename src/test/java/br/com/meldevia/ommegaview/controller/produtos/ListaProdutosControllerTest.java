package br.com.meldevia.ommegaview.controller.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;

import java.math.BigDecimal;
import java.util.concurrent.Callable;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import org.controlsfx.control.ToggleSwitch;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * LISTA_PRODUTOS: the product list, its filters and totals, and the registration behind Incluir and
 * Alterar (with the price dialog the inclusion opens).
 */
class ListaProdutosControllerTest extends TesteTela {

    @BeforeAll
    static void dados() throws Exception {
        sql("DELETE FROM aprodutos WHERE ccodproduto BETWEEN 5000 AND 5099 OR cdesproduto LIKE 'G5 CADASTRO%'");
        sql("INSERT INTO ttributacao (ccodtributacao, cdestributacao, cicmtributacao) VALUES (5001, 'G5 TRIB 17', 17) ON CONFLICT DO NOTHING");
        sql("INSERT INTO ncm (i_ncm_codigo, i_ncm_nome) VALUES (5001, 'G5 NCM') ON CONFLICT DO NOTHING");
        sql("INSERT INTO tunidadeproduto (d_tun_descricao) VALUES ('G5') ON CONFLICT DO NOTHING");
        sql("INSERT INTO tgrupo (ccodgrupo, cdesgrupo) VALUES (5001, 'G5 FERRAGENS'), (5002, 'G5 OUTROS') ON CONFLICT DO NOTHING");
        sql("INSERT INTO aprodutos (ccodproduto, cdesproduto, cuniproduto, cgruporduto, cqtdproduto, cpveproduto, cpcuproduto) "
                + "VALUES (5001, 'G5 PARAFUSO', 'G5', 5001, 3, 2.5, 1), (5002, 'G5 PREGO', 'G5', 5002, 1, 1, 1)");
    }

    static <T extends Node> T em(Stage janela, String fxId) throws Exception {
        T no = noFx(() -> (T) janela.getScene().lookup("#" + fxId));
        assertNotNull(no, fxId);
        return no;
    }

    /** Types a value and confirms it with Enter, as the operator does. */
    static void digitar(TextField campo, String texto) throws Exception {
        noFx(() -> {
            campo.setText(texto);
            campo.fireEvent(new ActionEvent());
            return null;
        });
    }

    static void esperar(Callable<Boolean> condicao) throws Exception {
        for (int i = 0; i < 100 && !noFx(condicao); i++) Thread.sleep(100);
        assertTrue(noFx(condicao));
    }

    @Test
    void incluiAlteraEFiltraProdutos() throws Exception {
        int exigeGrupo = Globais.getInteger(Glo.i_par_exige_grupo_cad_produto);
        Globais.set(Glo.i_par_exige_grupo_cad_produto, 1);
        try {
            ListaProdutosController lista = abrir(EMenuItemPadrao.LISTA_PRODUTOS);
            clicar(no(lista, "btn_incluir"));
            Stage cadastro = esperarJanela("Cadastro de Produto");
            digitar(em(cadastro, "tf_principais_cdesproduto"), "G5 CADASTRO");
            digitar(em(cadastro, "tf_principais_i_apr_codigo_cnm"), "5001");
            digitar(em(cadastro, "tf_principais_ctriproduto"), "5001");

            // The group is required by the setting: nothing is saved without it
            clicarEsperando(em(cadastro, "btn_salvar"));
            assertNull(valor("SELECT ccodproduto FROM aprodutos WHERE cdesproduto = 'G5 CADASTRO'"));
            assertTrue(em(cadastro, "tf_principais_cgruporduto").getStyleClass().contains("campo-invalido"));

            digitar(em(cadastro, "tf_principais_cgruporduto"), "5001");
            assertEquals("G5 FERRAGENS", ((LabelValor<String>) em(cadastro, "lb_principais_grupo_cdesgrupo")).getText());
            clicar(em(cadastro, "btn_salvar"));

            // The inclusion goes on to the price and stock dialog
            Stage manipulacao = esperarJanela("Manipulação do Produto");
            CheckBox atualizaPreco = em(manipulacao, "chb_atualizaPreco");
            noFx(() -> {
                atualizaPreco.setSelected(true);
                atualizaPreco.fireEvent(new ActionEvent());
                return null;
            });
            digitar(em(manipulacao, "tf_cvlqhistorico"), "9,90");
            clicar(em(manipulacao, "btn_salvar"));
            esperar(() -> !cadastro.isShowing());

            Integer codigo = (Integer) valor("SELECT ccodproduto FROM aprodutos WHERE cdesproduto = 'G5 CADASTRO' AND cgruporduto = 5001 "
                    + "AND ctriproduto = 5001 AND i_apr_codigo_cnm = 5001 AND cuniproduto IS NOT NULL AND cpveproduto = 9.9");
            assertNotNull(codigo);
            assertEquals("ALTERAÇÕES NA INCLUSÃO DO PRODUTO", valor("SELECT cmothistorico FROM ahistorico WHERE cprohistorico = ?", codigo));

            // Group filter and totals: only the products of group 5001
            digitar(no(lista, "tf_grupo"), "5001");
            ToggleSwitch totais = no(lista, "ts_calcularTotais");
            noFx(() -> {
                totais.setSelected(true);
                return null;
            });
            CustomTableView<Model> tabela = no(lista, "tb_listaProdutos");
            assertEquals(java.util.List.of(codigo, 5001), noFx(() -> tabela.getItems().stream().map(m -> m.getInteger(Mdl_Col_aprodutos.ccodproduto)).toList()));
            assertEquals(2.0, ((LabelValor<Double>) no(lista, "lb_totalItens")).getValor());
            assertEquals(7.5, ((LabelValor<Double>) no(lista, "lb_valorVenda")).getValor());

            // Alterar opens the registration with the saved product
            noFx(() -> {
                tabela.getSelectionModel().select(0);
                return null;
            });
            clicar(no(lista, "btn_alterar"));
            Stage alteracao = esperarJanela("Cadastro de Produto");
            assertEquals("G5 CADASTRO", ((TextField) em(alteracao, "tf_principais_cdesproduto")).getText());
            assertEquals("5001", ((TextField) em(alteracao, "tf_principais_ctriproduto")).getText());
            digitar(em(alteracao, "tf_principais_cdesproduto"), "G5 CADASTRO ALTERADO");
            clicar(em(alteracao, "btn_salvar"));
            esperar(() -> !alteracao.isShowing());
            assertEquals("G5 CADASTRO ALTERADO", valor("SELECT cdesproduto FROM aprodutos WHERE ccodproduto = ? AND cdtatuproduto = current_date", codigo));
            assertEquals(0, new BigDecimal("9.9").compareTo((BigDecimal) valor("SELECT cpveproduto FROM aprodutos WHERE ccodproduto = ?", codigo)));
        } finally {
            Globais.set(Glo.i_par_exige_grupo_cad_produto, exigeGrupo);
        }
    }

    @Test
    void incluiProdutoComGrade() throws Exception {
        sql("DELETE FROM grade WHERE i_gra_codigo = 5001");
        sql("DELETE FROM opc_grade WHERE i_ogr_codigo_gra = 5001");
        sql("INSERT INTO grade (i_gra_codigo, s_gra_descricao) VALUES (5001, 'G5 TAMANHO')");
        sql("INSERT INTO opc_grade (i_ogr_codigo, i_ogr_codigo_gra, s_ogr_descricao) VALUES (5001, 5001, 'P'), (5002, 5001, 'M')");
        int utilizaGrade = Globais.getInteger(Glo.i_tem_utiliza_grade);
        Globais.set(Glo.i_tem_utiliza_grade, 1);
        try {
            ListaProdutosController lista = abrir(EMenuItemPadrao.LISTA_PRODUTOS);
            clicar(no(lista, "btn_incluir"));
            Stage cadastro = esperarJanela("Cadastro de Produto");
            digitar(em(cadastro, "tf_principais_cdesproduto"), "G5 CADASTRO CAMISA");
            digitar(em(cadastro, "tf_principais_i_apr_codigo_cnm"), "5001");
            digitar(em(cadastro, "tf_principais_ctriproduto"), "5001");

            // Grade tab: the grade picked in Tabela Grade gives one option row per size
            clicar(em(cadastro, "btn_grade_adicionar"));
            Stage grades = esperarJanela("Tabela Grade");
            CustomTableView<Model> tbGrade = em(grades, "tb_grade");
            noFx(() -> {
                tbGrade.getItems().stream().filter(m -> m.getInteger(br.com.meldevia.mkcode.models.Mdl_Col_grade.i_gra_codigo) == 5001)
                        .findFirst().ifPresent(tbGrade.getSelectionModel()::select);
                return null;
            });
            clicar(em(grades, "btn_selecionar"));
            esperar(() -> !grades.isShowing());
            javafx.scene.control.TableView<?> opcoes = em(cadastro, "tb_opcGrade");
            assertEquals(java.util.List.of("P", "M"), noFx(() -> java.util.List.of(
                    opcoes.getColumns().get(0).getCellData(0), opcoes.getColumns().get(0).getCellData(1))));
            // A double click marks an option
            for (int linha = 0; linha < 2; linha++) {
                int l = linha;
                noFx(() -> {
                    opcoes.getSelectionModel().select(l);
                    opcoes.fireEvent(new javafx.scene.input.MouseEvent(javafx.scene.input.MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                            javafx.scene.input.MouseButton.PRIMARY, 2, false, false, false, false, true, false, false, true, false, false, null));
                    return null;
                });
            }
            assertEquals("X", noFx(() -> opcoes.getColumns().get(1).getCellData(1)));

            clicar(em(cadastro, "btn_salvar"));
            // With a grade the inclusion goes on to the prices per grade item
            Stage precos = esperarJanela("Cadastro de Preços por Grade");
            digitar(em(precos, "tf_precoVenda"), "49,90");
            clicarEsperando(em(precos, "btn_aplicarTodos"));
            clicar(em(precos, "btn_salvar"));
            esperar(() -> !cadastro.isShowing());

            Integer pai = (Integer) valor("SELECT ccodproduto FROM aprodutos WHERE cdesproduto = 'G5 CADASTRO CAMISA' AND s_apr_descricao_grades = 'P'");
            assertNotNull(pai);
            assertEquals("M", valor("SELECT s_apr_descricao_grades FROM aprodutos WHERE cdesproduto = 'G5 CADASTRO CAMISA' AND i_apr_codigo_apr = ?", pai));
            assertEquals(2L, valor("SELECT count(*) FROM grades_produto JOIN aprodutos ON ccodproduto = i_grp_codigo_apr "
                    + "WHERE cdesproduto = 'G5 CADASTRO CAMISA' AND i_grp_codigo_gra = 5001"));
            assertEquals(2L, valor("SELECT count(*) FROM opc_grade_produto JOIN aprodutos ON ccodproduto = i_ogp_codigo_apr "
                    + "WHERE cdesproduto = 'G5 CADASTRO CAMISA' AND i_ogp_codigo_ogr IN (5001, 5002)"));
            assertEquals(2L, valor("SELECT count(*) FROM aprodutos WHERE cdesproduto = 'G5 CADASTRO CAMISA' AND cpveproduto = 49.9"));
        } finally {
            Globais.set(Glo.i_tem_utiliza_grade, utilizaGrade);
        }
    }

    @Test
    void sairDosPrecosPorGradeDesfazOsPrecos() throws Exception {
        sql("INSERT INTO aprodutos (ccodproduto, cdesproduto, cuniproduto, s_apr_descricao_grades, i_apr_codigo_apr, cpveproduto) "
                + "VALUES (5010, 'G5 BERMUDA', 'G5', 'P', NULL, 30), (5011, 'G5 BERMUDA', 'G5', 'M', 5010, 30)");
        javafx.application.Platform.runLater(() -> br.com.meldevia.ommegaview.core.Controller
                .setTela(CadastroPrecoGradeController.class, null, false).showAndWait(5010));
        Stage precos = esperarJanela("Cadastro de Pre\u00e7os por Grade");
        digitar(em(precos, "tf_precoVenda"), "35,00");
        clicarEsperando(em(precos, "btn_aplicarTodos"));
        CustomTableView<Model> itens = em(precos, "tb_itensGrade");
        assertEquals(java.util.List.of(35.0, 35.0), noFx(() -> itens.getItems().stream().map(m -> m.getDouble(Mdl_Col_aprodutos.cpveproduto)).toList()));

        // Leaving without saving undoes the prices applied
        clicar(em(precos, "btn_sair"));
        responder(esperarJanela("Deseja realmente cancelar?"), "Sim");
        esperar(() -> !precos.isShowing());
        assertEquals(2L, valor("SELECT count(*) FROM aprodutos WHERE ccodproduto IN (5010, 5011) AND cpveproduto = 30"));
    }
}
