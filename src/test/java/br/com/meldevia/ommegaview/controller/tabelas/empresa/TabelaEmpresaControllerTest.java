/*
 * UI tests of the company table. Each test points the global company in view (Glo.GCEMP) at a
 * temporary company copied from company 1, drives its form, and restores the previous value in a
 * finally block, so a failed assertion does not leave the global changed. Rows 8001 and 8002 are
 * removed after each test by limpar. The first test also calls limpar before its insert, so a row
 * left by an aborted run does not break it.
 */
package br.com.meldevia.ommegaview.controller.tabelas.empresa;

import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static br.com.meldevia.ommegaview.controller.Formularios.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * TABELA_EMPRESA: the company in view (a test company, never company 1) altered through its form,
 * where a Simples Nacional company needs its Simples rate; including a company is refused by the
 * licence's company limit.
 */
class TabelaEmpresaControllerTest extends TesteTela {

    @Test
    void alteraEmpresaEmVistaEIncluirERecusadoPelaLicenca() throws Exception {
        limpar();
        // The copy takes company 1's CNPJ, address and state, so only the fields under test
        // differ. Setting i_tem_crt to 1 is what makes the form demand the Simples rate that the
        // first save lacks.
        sql("INSERT INTO tempresa (ccodempresa, cfanempresa, crazempresa, ccnpjempresa, cendempresa, ccidempresa, cbaiempresa, ccepempresa, s_tem_uf, i_tem_crt) "
                + "SELECT 8001, 'G8 LOJA', 'G8 COMERCIO LTDA', ccnpjempresa, cendempresa, ccidempresa, cbaiempresa, ccepempresa, s_tem_uf, 1 FROM tempresa WHERE ccodempresa = 1");
        // The current company is kept so the finally block can put it back, even when an assertion
        // inside fails.
        Object empresaEmVista = Globais.getInteger(Glo.GCEMP);
        Globais.set(Glo.GCEMP, 8001);
        try {
            Controller tela = abrir(EMenuItemPadrao.TABELA_EMPRESA);
            clicar(no(tela, "btn_alterar"));
            Stage cadastro = esperarJanela("Cadastro de Empresa");
            digitar(cadastro, "tf_cadastro_nomeFantasia", "G8 LOJA ALTERADA");
            clicarEsperando(em(cadastro, "btn_salvar"));
            // The first save must be refused: the rate field carries the campo-invalido style and
            // the stored fantasy name is still the old one.
            assertTrue(em(cadastro, "tf_cadastro_aliquotaParaSimples").getStyleClass().contains("campo-invalido"));
            assertEquals("G8 LOJA", valor("SELECT cfanempresa FROM tempresa WHERE ccodempresa = 8001"));
            digitar(cadastro, "tf_cadastro_aliquotaParaSimples", "4,00");
            clicarEm(cadastro, "btn_salvar");
            responder(esperarJanela("Sucesso ao alterar"), "OK");
            // The rate typed as 4,00 is read back as 4.0000, so one concatenated query checks both
            // the new name and the rate.
            assertEquals("G8 LOJA ALTERADA/4.0000", valor("SELECT cfanempresa || '/' || n_tem_aliquota_simples FROM tempresa WHERE ccodempresa = 8001"));

            clicar(no(tela, "btn_incluir"));
            // Including is answered only with the licence-limit message. No company form is
            // awaited after it.
            responder(esperarJanela("Limite de cadastro de empresas da licença já excedido."), "OK");
        } finally {
            Globais.set(Glo.GCEMP, empresaEmVista);
        }
        // Company 1 must keep its name, which shows the edits went only to company 8001.
        assertEquals("OMMEGA LOJA TESTE", valor("SELECT cfanempresa FROM tempresa WHERE ccodempresa = 1"));
    }

    @Test
    void empresaDaBaseSalvaComoVem() throws Exception {
        // a copy of the seed's company 1, saved through its form without a change
        sql("INSERT INTO tempresa SELECT * FROM jsonb_populate_record(NULL::tempresa, (SELECT to_jsonb(e) "
                + "|| jsonb_build_object('ccodempresa', 8002) FROM tempresa e WHERE ccodempresa = 1))");
        Object empresaEmVista = Globais.getInteger(Glo.GCEMP);
        Globais.set(Glo.GCEMP, 8002);
        try {
            Controller tela = abrir(EMenuItemPadrao.TABELA_EMPRESA);
            clicar(no(tela, "btn_alterar"));
            // Saving without any change must succeed, so a company as it comes from the base
            // passes the form's validations.
            clicarEm(esperarJanela("Cadastro de Empresa"), "btn_salvar");
            responder(esperarJanela("Sucesso ao alterar"), "OK");
        } finally {
            Globais.set(Glo.GCEMP, empresaEmVista);
        }
    }

    @AfterEach
    void limpar() throws Exception {
        // Runs after each test and deletes both test codes, whichever test created them.
        sql("DELETE FROM tempresa WHERE ccodempresa IN (8001, 8002)");
    }
}
