/*
 * Tests the CEP table through the TesteTabela helpers. One test includes a CEP whose city is
 * picked in the municipality lookup, then checks the stored city, state and codes. The other opens
 * the accountant form, picks a CEP in the CEP lookup and checks that the form's CEP, street and
 * district fields are filled. Each test first deletes the CEP row it uses, so reruns start clean.
 */
package br.com.meldevia.ommegaview.controller.tabelas.cep;

import br.com.meldevia.ommegaview.controller.tabelas.TesteTabela;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;

import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TabelaCEPControllerTest extends TesteTabela {

    /** A national CEP whose city is picked in the municipality lookup. */
    @Test
    void incluiCepComCidadeDaTabelaDeMunicipios() throws Exception {
        sql("DELETE FROM tcep WHERE ccodcep = '07000700'");
        // ON CONFLICT DO NOTHING keeps an existing municipality 4207007, so reruns do not fail on
        // its key.
        sql("INSERT INTO municipios (i_mun_codigo, s_mun_nome) VALUES (4207007, 'G7 CIDADE') ON CONFLICT DO NOTHING");
        Stage cadastro = abrirCadastro(EMenuItemPadrao.TABELA_CEP, "btn_incluir", "Cadastro de CEP");
        // The code is typed with its hyphen, yet the query below finds it as 07000700.
        preencher(cadastro, "tf_codigo", "07000-700");

        clicar(cadastro, "btn_cidade");
        Stage municipios = esperarJanela("Tabela de Munic\u00edpios");
        pesquisar(municipios, "4207007");
        clicar(municipios, "btn_selecionar");
        esperarFechar(municipios);

        salvar(cadastro);
        // State SC and the codes 42 and 1058 are not typed; they come from picking municipality
        // 4207007, and 42 matches its first two digits.
        assertEquals("G7 CIDADE SC 4207007 42 1058", valor("SELECT ccidcep || ' ' || cufcep || ' ' || i_tce_codigo_cidade || ' '"
                + " || i_tce_codigo_uf || ' ' || i_tce_codigo_pais FROM tcep WHERE ccodcep = '07000700'"));
    }

    /** The list as a lookup (TipoHandle.CEP): the chosen CEP goes back to the form, which completes the address. */
    @Test
    void selecionaCepNaBusca() throws Exception {
        sql("DELETE FROM tcep WHERE ccodcep = '07000701'");
        sql("INSERT INTO tcep (ccodcep, ccidcep, cufcep, cbaicep, s_tce_logradouro, i_tce_codigo_cidade) "
                + "VALUES ('07000701', 'G7 CIDADE', 'SC', 'G7 BAIRRO', 'G7 RUA', 4207007)");
        Stage contador = abrirCadastro(EMenuItemPadrao.TABELA_CONTADOR, "btn_incluir", "Cadastro de Contador");
        clicar(contador, "btn_cep");
        Stage busca = esperarJanela("Tabela de CEPs");
        pesquisar(busca, "07000701");
        clicar(busca, "btn_selecionar");
        esperarFechar(busca);
        // \\D strips every non-digit, so the CEP is compared by its digits whatever mask the field
        // shows.
        assertEquals("07000701 G7 RUA G7 BAIRRO", noFx(() -> texto(contador, "tf_cepContador").replaceAll("\\D", "")
                + " " + texto(contador, "tf_enderecoContador") + " " + texto(contador, "tf_bairroContador")));
    }

    private static String texto(Stage janela, String id) {
        return ((TextInputControl) janela.getScene().lookup("#" + id)).getText();
    }
}
