/*
 * Tests the audit screen in three cases. A CFOP edited after a login shows up with its operator
 * and before/after detail. An inserted favored party shows up under the chosen group. Leaving the
 * screen closes its connection. The first two tests read the highest log code before their change
 * and search from that code, so older log rows cannot match. limpar runs at the start of the first
 * test and after every test.
 */
package br.com.meldevia.ommegaview.controller.configuracoes;

import br.com.meldevia.mkcode.models.Mdl_Col_log;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.LoginController;
import br.com.meldevia.ommegaview.controller.tabelas.TesteTabela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomTableViewOffline;
import javafx.application.Platform;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static br.com.meldevia.ommegaview.controller.Formularios.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * AUDITORIA: a change made on a screen after the login (the audit trigger), found by its operator
 * and operation, and the detail of it before and after.
 */
class AuditoriaControllerTest extends TesteTabela {

    @Test
    void alteracaoNaTelaApareceComOperadorEDetalhe() throws Exception {
        // Clears any leftover 1.949 row so the insert below cannot clash with it.
        limpar();
        // The login screen is created on the FX thread but shown through runLater, because
        // showAndWaitRetorno blocks until the screen closes.
        LoginController login = noFx(() -> Controller.setTela(LoginController.class, null, false));
        Platform.runLater(login::showAndWaitRetorno);
        Stage entrada = esperarJanela("Informe o usuário e a senha.");
        digitar(entrada, "tf_usuario", "ADMIN", "tf_senha", "admin");
        clicarEm(entrada, "btn_autorizar");
        esperarFechar(entrada);
        sql("INSERT INTO cfop (s_cfo_codigo, s_cfo_codigo_cfo, s_cfo_descricao) VALUES ('1.949', '', 'G9 ANTES')");
        // desde is read after the insert, so only the later update on the screen can match the
        // search.
        Object desde = valor("SELECT max(codigo) FROM log");

        Controller cfop = abrir(EMenuItemPadrao.TABELA_CFOP);
        pesquisar(cfop, "1.949");
        clicar(no(cfop, "btn_alterar"));
        Stage cadastro = esperarJanela("Cadastro de CFOP");
        preencher(cadastro, "tf_descricao", "G9 DEPOIS");
        clicar(cadastro, "btn_salvar");
        esperarFechar(cadastro);

        Controller tela = abrir(EMenuItemPadrao.AUDITORIA);
        try {
            ComboBoxValor<String, String> operacoes = no(tela, "cb_operacoes");
            // operator 1 (ADMIN), updates, codes from desde on (search on the code column)
            digitar(tela.getStage(), "tf_usuario", "1", "tf_pesquisa", desde.toString());
            noFx(() -> { operacoes.selectValue("UPDATE"); return null; });
            clicar(no(tela, "btn_atualizar"));
            CustomTableViewOffline<Model> tabela = no(tela, "tb_auditoria");
            // Polls for up to 5 s (50 × 100 ms), because the rows may only arrive some time after
            // the click.
            for (int i = 0; i < 50 && noFx(() -> tabela.getItems().isEmpty()); i++) Thread.sleep(100);
            // Exactly one row is expected, for table cfop and operator 1.
            assertEquals("[cfop/1]", noFx(() -> tabela.getItems().stream().map(m -> m.get(Mdl_Col_log.tabela) + "/" + m.get(Mdl_Col_log.usuario)).toList().toString()));

            noFx(() -> { tabela.getSelectionModel().selectFirst(); return null; });
            clicar(no(tela, "btn_detalhes"));
            Stage detalhe = esperarJanela("Detalhes Auditoria");
            // The detail shows one name=value line per column, with the lines separated by ";\n".
            assertEquals("s_cfo_codigo=1.949;\ns_cfo_codigo_cfo=;\ns_cfo_descricao=G9 ANTES", noFx(() -> ((TextArea) em(detalhe, "ta_antes")).getText()));
            assertEquals("s_cfo_codigo=1.949;\ns_cfo_codigo_cfo=;\ns_cfo_descricao=G9 DEPOIS", noFx(() -> ((TextArea) em(detalhe, "ta_depois")).getText()));
            clicarEm(detalhe, "btn_sair");
        } finally {
            // Closes the audit screen even when an assertion above fails.
            clicarEsperando(no(tela, "btn_sair"));
        }
    }

    @Test
    void alteracaoDeFavorecidoApareceNoGrupoFinanceiro() throws Exception {
        Object desde = valor("SELECT max(codigo) FROM log");
        sql("INSERT INTO afavorecidos (ccodigofavorecido, cnomefavorecido) VALUES (9901, 'G9 FAVORECIDO')");
        Controller tela = abrir(EMenuItemPadrao.AUDITORIA);
        try {
            ComboBoxValor<String, Integer> grupos = no(tela, "cb_tabelas");
            digitar(tela.getStage(), "tf_pesquisa", desde.toString());
            // Selects the group with value 2, which this test expects to cover afavorecidos.
            noFx(() -> { grupos.selectValue(2); return null; });
            clicar(no(tela, "btn_atualizar"));
            CustomTableViewOffline<Model> tabela = no(tela, "tb_auditoria");
            for (int i = 0; i < 50 && noFx(() -> tabela.getItems().isEmpty()); i++) Thread.sleep(100);
            assertEquals("[afavorecidos]", noFx(() -> tabela.getItems().stream().map(m -> m.get(Mdl_Col_log.tabela)).toList().toString()));
        } finally {
            clicarEsperando(no(tela, "btn_sair"));
        }
    }

    /** Leaving the screen closes the connection it opened for its pages (its last statement, the check on log). */
    @Test
    void sairFechaAConexaoDaTela() throws Exception {
        // Counts sessions in this database whose last statement was the screen's check query on
        // log.
        String conexoes = "SELECT count(*) FROM pg_stat_activity WHERE datname = current_database() AND query = 'SELECT * FROM log LIMIT 0'";
        // count(*) comes back as a bigint, hence the cast to Long.
        long antes = (Long) valor(conexoes);
        clicarEsperando(no(abrir(EMenuItemPadrao.AUDITORIA), "btn_sair"));
        // Waits up to 5 s for the count to fall back to its value before the screen was opened.
        for (int i = 0; i < 50 && (Long) valor(conexoes) > antes; i++) Thread.sleep(100);
        assertEquals(antes, (Long) valor(conexoes));
    }

    @AfterEach
    void limpar() throws Exception {
        sql("DELETE FROM afavorecidos WHERE ccodigofavorecido = 9901");
        sql("DELETE FROM cfop WHERE s_cfo_codigo = '1.949'");
    }
}
