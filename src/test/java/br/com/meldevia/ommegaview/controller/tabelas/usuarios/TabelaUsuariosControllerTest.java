/*
 * Drives the TABELA_USUARIOS screen against the database to check three things: an operator can be
 * altered, a new one is saved only once its required defaults are filled, and an operator can be
 * duplicated with its price tables. Each test starts from operator 8001, named 'G8 OPERADOR',
 * which has two usuario_forma_pagto rows, with the list already searched for that code. Every row
 * the tests create has a name starting with 'G8 ', so limpar removes them both before and after
 * each test.
 */
package br.com.meldevia.ommegaview.controller.tabelas.usuarios;

import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.CustomToggleSwitch;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static br.com.meldevia.ommegaview.controller.Formularios.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * TABELA_USUARIOS on test operators (never operator 1): altered, included with its required
 * defaults and shown at once in the list, and duplicated under a new name with its price tables.
 */
class TabelaUsuariosControllerTest extends TesteTela {

    /**
     * Main list screen, opened again by the setup for each test and used by its buttons and
     * searches.
     */
    private Controller tela;

    @BeforeEach
    void operadorDeTeste() throws Exception {
        // Removes rows left by an earlier run that stopped before its @AfterEach, so the insert of
        // code 8001 does not meet an existing row.
        limpar();
        sql("INSERT INTO parametros (cusuariocod, cnomope, csenhausuario, i_par_situacao_usuario, clogempresa, clogview, ccliusuario, cvendusuario, "
                + "cseruusario, i_par_operacao_venda_tna, i_par_cta_dest_fpgto, f_avi_din, i_par_favorecido_troco, f_rec_din, tab_preco_padrao) "
                + "VALUES (8001, 'G8 OPERADOR', 'g8', 1, 1, 1, 1, 1, 8001, 8001, 1, 1, 1, 1, 1)");
        // Links operator 8001 to price tables 0 and 1; the duplicate test counts these two rows on
        // the copy.
        sql("INSERT INTO usuario_forma_pagto (i_ufp_codigo_tab_apr, i_ufp_codigo_par) VALUES (0, 8001), (1, 8001)");
        tela = abrir(EMenuItemPadrao.TABELA_USUARIOS);
        // Leaves 8001 as the list's result, so the alter and duplicate buttons act on it.
        pesquisar(tela, "tb_usuarios", "tf_pesquisa", "8001");
    }

    @Test
    void alteraOperador() throws Exception {
        clicar(no(tela, "btn_alterar"));
        Stage cadastro = esperarJanela("Cadastro de Usuário");
        digitar(cadastro, "tf_login_cnomope", "G8 OPERADOR ALTERADO");
        clicarEsperando(em(cadastro, "btn_salvar"));
        // Concatenating the name and tab_preco_padrao checks in one query that the rename kept
        // price table 1 from the setup.
        assertEquals("G8 OPERADOR ALTERADO/1", valor("SELECT cnomope || '/' || tab_preco_padrao FROM parametros WHERE cusuariocod = 8001"));
        // Operator 1 must be left untouched by the edit.
        assertEquals("ADMIN", valor("SELECT cnomope FROM parametros WHERE cusuariocod = 1"));
    }

    @Test
    void incluiOperadorSoComOsPadroesObrigatorios() throws Exception {
        digitar(tela.getStage(), "tf_pesquisa", ""); // no search, the list not reloaded yet
        clicar(no(tela, "btn_incluir"));
        Stage cadastro = esperarJanela("Cadastro de Usuário");
        // The first save of an empty form must be refused: the dialog stays open and the seller
        // field carries the campo-invalido style class.
        clicarEsperando(em(cadastro, "btn_salvar"));
        assertTrue(noFx(() -> cadastro.isShowing() && em(cadastro, "tf_vendaPadroes_cvendusuario").getStyleClass().contains("campo-invalido")));
        // Arguments come in pairs of field id and text, covering each field the save requires.
        digitar(cadastro, "tf_login_csenhausuario", "g8novo", "tf_login_cnomope", "G8 NOVO", "tf_login_clogempresa", "1",
                "tf_vendaPadroes_cvendusuario", "1", "tf_vendaPadroes_ccliusuario", "1", "tf_vendaPadroes_cseruusario", "8001",
                "tf_vendaPadroes_i_par_operacao_venda_tna", "8001", "tf_vendaResult_i_par_cta_dest_fpgto", "1", "tf_vendaResult_f_avi_din", "1",
                "tf_vendaResult_i_par_favorecido_troco", "1", "tf_vendaResult_f_rec_din", "1");
        // The price table combo and the status switch are not text fields, so they are set
        // directly on the FX thread.
        noFx(() -> {
            ((ComboBox<?>) em(cadastro, "cb_venda_vendas_tabelaPreco")).getSelectionModel().selectFirst();
            ((CustomToggleSwitch) em(cadastro, "ts_login_i_par_situacao_usuario")).setSelected(true); // active, as the list shows
            return null;
        });
        clicarEsperando(em(cadastro, "btn_salvar"));
        // Joins the new operator to its usuario_forma_pagto row; 'g8novo/1/0' is the password
        // typed, seller 1 and price table 0.
        assertEquals("g8novo/1/0", valor("SELECT p.csenhausuario || '/' || p.cvendusuario || '/' || u.i_ufp_codigo_tab_apr FROM parametros p "
                + "JOIN usuario_forma_pagto u ON u.i_ufp_codigo_par = p.cusuariocod WHERE p.cnomope = 'G8 NOVO'"));
        // A fixed 300 ms pause before the list is read; the assertion relies on the refresh
        // finishing within it.
        Thread.sleep(300);
        TableView<Model> lista = no(tela, "tb_usuarios");
        // Checks that the save alone added the new operator to the list, with no new search run.
        assertTrue(noFx(() -> lista.getItems().stream().anyMatch(m -> "G8 NOVO".equals(m.get(Mdl_Col_parametros.cnomope)))));
    }

    @Test
    void duplicaOperadorComSuasTabelasDePreco() throws Exception {
        // The confirmation text awaited below quotes both this new name and the name of the
        // operator selected in the list.
        digitar(tela.getStage(), "tf_nomeNovoOperador", "G8 COPIA");
        clicar(no(tela, "btn_duplicar"));
        responder(esperarJanela("Deseja criar o usuário G8 COPIA com base no G8 OPERADOR ?"), "Sim");
        responder(esperarJanela("Novo usuário incluído com sucesso."), "OK");
        Thread.sleep(300);
        // 'G8 COPIA/8001/2' means three things: the copy's password is set to its new name,
        // cseruusario 8001 is copied from the source, and it has two usuario_forma_pagto rows, one
        // for each price table of operator 8001.
        assertEquals("G8 COPIA/8001/2", valor("SELECT p.csenhausuario || '/' || p.cseruusario || '/' || count(u.*) FROM parametros p "
                + "JOIN usuario_forma_pagto u ON u.i_ufp_codigo_par = p.cusuariocod WHERE p.cnomope = 'G8 COPIA' GROUP BY p.csenhausuario, p.cseruusario"));
    }

    @AfterEach
    void limpar() throws Exception {
        // Must run before the parametros delete, because the subquery finds these rows through the
        // operator codes that delete removes.
        sql("DELETE FROM usuario_forma_pagto WHERE i_ufp_codigo_par IN (SELECT cusuariocod FROM parametros WHERE cnomope LIKE 'G8 %')");
        sql("DELETE FROM parametros WHERE cnomope LIKE 'G8 %'");
    }
}
