/*
 * Covers the favorecido screen. Saving a new favorecido without a company is refused with a
 * message. Once a company is ticked in the companies dialog, the save stores the favorecido with
 * its link in tabempfavorecido, and a rename afterwards must keep that link. Category 8001 is
 * seeded for the form's category field. limpar removes the links first, because they are found
 * through the favorecido rows, then the favorecidos, then the category.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas.pagamentos;

import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import javafx.beans.property.BooleanProperty;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static br.com.meldevia.ommegaview.controller.Formularios.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * TABELA_FAVORECIDOS: a new favorecido needs a company (chosen in the companies dialog); an
 * altered one keeps its link.
 */
class TabelaFavorecidosControllerTest extends TesteTela {

    @Test
    void incluiComEmpresaEAltera() throws Exception {
        limpar();
        sql("INSERT INTO acategoria (ccodigocategoria, cnomecategoria, ctipocategoria, cparticiparesultadoscategoria) VALUES (8001, 'G8 CATEGORIA', 'C', 1)");
        Controller tela = abrir(EMenuItemPadrao.TABELA_FAVORECIDOS);
        clicar(no(tela, "btn_incluir"));
        Stage cadastro = esperarJanela("Cadastro Favorecido");
        digitar(cadastro, "tf_nomeFavorecido", "G8 FAVORECIDO", "tf_categoria", "8001");
        clicarEm(cadastro, "btn_salvar");
        // The first save is refused while no company is linked.
        responder(esperarJanela("Nenhuma empresa relacionada ao favorecido."), "OK");
        clicarEm(cadastro, "btn_empresas");
        Stage empresas = esperarJanela("Seleciona Empresas");
        noFx(() -> {
            TableView<?> lista = em(empresas, "tb_tempresa");
            ((BooleanProperty) lista.getColumns().get(0).getCellObservableValue(0)).set(true);
            return null;
        });
        clicarEm(empresas, "btn_selecionar");
        // A fixed pause so the chosen company reaches the form before it is saved again.
        Thread.sleep(300);
        clicarEm(cadastro, "btn_salvar");
        responder(esperarJanela("Sucesso ao incluir"), "OK");
        Thread.sleep(300);
        // Shared tail of the queries below; the join counts only favorecidos that have a company
        // link.
        String favorecido = "FROM afavorecidos f JOIN tabempfavorecido e ON e.i_tmf_codigo_favo = f.ccodigofavorecido WHERE f.cnomefavorecido = ";
        // '1/1' is cparticiparesumos 1 and a link to company code 1.
        assertEquals("1/1", valor("SELECT f.cparticiparesumos || '/' || e.i_tmf_codigo_emp " + favorecido + "'G8 FAVORECIDO'"));

        pesquisar(tela, "tb_favorecido", "tf_pesquisa", "G8 FAVORECIDO");
        clicar(no(tela, "btn_alterar"));
        Stage alterar = esperarJanela("Cadastro Favorecido");
        digitar(alterar, "tf_nomeFavorecido", "G8 FAVORECIDO ALTERADO");
        clicarEm(alterar, "btn_salvar");
        responder(esperarJanela("Sucesso ao alterar"), "OK");
        Thread.sleep(300);
        // A count of 1 under the new name shows the rename kept the single company link.
        assertEquals(1L, valor("SELECT count(*) " + favorecido + "'G8 FAVORECIDO ALTERADO'"));
    }

    @AfterEach
    void limpar() throws Exception {
        sql("DELETE FROM tabempfavorecido WHERE i_tmf_codigo_favo IN (SELECT ccodigofavorecido FROM afavorecidos WHERE cnomefavorecido LIKE 'G8 %')");
        sql("DELETE FROM afavorecidos WHERE cnomefavorecido LIKE 'G8 %'");
        sql("DELETE FROM acategoria WHERE ccodigocategoria = 8001");
    }
}
