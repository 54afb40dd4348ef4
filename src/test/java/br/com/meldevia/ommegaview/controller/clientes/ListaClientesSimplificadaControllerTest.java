/*
 * Checks that the filters of the simplified client list narrow tb_clientes and that the filters
 * add up to one another. Each test inserts its own rows straight into aclientes. It sets the code
 * range so that only those rows can appear, then changes one filter at a time. After each change
 * it calls tabela.reset() and compares the codes that are listed. Setting the range comes first,
 * so the other filters act only on the seeded rows.
 */
package br.com.meldevia.ommegaview.controller.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.util.List;

import javafx.scene.control.Label;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * LISTA_CLIENTES_SIMPLIFICADA: the code range, address, seller and CEP filters of the simple list.
 */
class ListaClientesSimplificadaControllerTest extends TesteTela {

    @AfterEach
    void limpar() throws Exception {
        // Covers every code that either test inserts (6011 to 6015).
        sql("DELETE FROM aclientes WHERE ccodigo BETWEEN 6011 AND 6015");
    }

    @Test
    void filtraFaixaEnderecoEVendedor() throws Exception {
        // The three rows differ in one column each: 6012 has no cendcorcliente, and 6013 has
        // cvencadcliente 0.
        sql("INSERT INTO aclientes (ccodigo, cnomecliente, ccidade, cendcorcliente, cvencadcliente) VALUES"
                + " (6011, 'G6 SIMPLES CORRETO', 'FLORIANOPOLIS', '1', 1),"
                + " (6012, 'G6 SIMPLES INCORRETO', 'FLORIANOPOLIS', NULL, 1),"
                + " (6013, 'G6 SIMPLES OUTRO VENDEDOR', 'FLORIANOPOLIS', '1', 0)");
        ListaClientesSimplificadaController lista = abrir(EMenuItemPadrao.LISTA_CLIENTES_SIMPLIFICADA);
        CustomTableView<Model> tabela = no(lista, "tb_clientes");
        TextFieldValor<Integer> de = no(lista, "tf_codigoDe");
        TextFieldValor<Integer> ate = no(lista, "tf_codigoAte");
        ComboBoxValor<String, Integer> endereco = no(lista, "cb_endereco");
        TextFieldValor<Integer> vendedor = no(lista, "tf_vendedor");

        // The table is reset after the values are set, so it reloads with the new range; without
        // that reset the old rows would stay on screen.
        noFx(() -> { de.setValor(6011); ate.setValor(6013); tabela.reset(); return null; });
        assertEquals(List.of(6011, 6012, 6013), Janela.codigos(tabela, Mdl_Col_aclientes.ccodigo));

        // Address value 1 keeps the rows with cendcorcliente '1': 6011 and 6013, but not 6012,
        // whose column is NULL.
        noFx(() -> { endereco.selectValue(1); tabela.reset(); return null; });
        assertEquals(List.of(6011, 6013), Janela.codigos(tabela, Mdl_Col_aclientes.ccodigo));

        // Seller 1 is added to the address filter, and 6013 drops out because its cvencadcliente
        // is 0, which leaves 6011.
        noFx(() -> { vendedor.setValor(1); tabela.reset(); return null; });
        assertEquals(List.of(6011), Janela.codigos(tabela, Mdl_Col_aclientes.ccodigo));

        // The seller filter is still 1 and only the address changes: value 2 now selects 6012, the
        // row with NULL cendcorcliente, and drops 6011.
        noFx(() -> { endereco.selectValue(2); tabela.reset(); return null; });
        assertEquals(List.of(6012), Janela.codigos(tabela, Mdl_Col_aclientes.ccodigo));
    }

    @Test
    void filtraPorCep() throws Exception {
        // Two CEPs in one range, so the CEP filter alone decides which row stays.
        sql("INSERT INTO aclientes (ccodigo, cnomecliente, cceptabcliente) VALUES"
                + " (6014, 'G6 SIMPLES CEP CENTRO', '88010000'), (6015, 'G6 SIMPLES OUTRO CEP', '88015000')");
        ListaClientesSimplificadaController lista = abrir(EMenuItemPadrao.LISTA_CLIENTES_SIMPLIFICADA);
        CustomTableView<Model> tabela = no(lista, "tb_clientes");
        TextFieldValor<Integer> de = no(lista, "tf_codigoDe");
        TextFieldValor<Integer> ate = no(lista, "tf_codigoAte");
        // The CEP is typed into the control whose id is tf_cidade.
        TextFieldValor<String> cep = no(lista, "tf_cidade");

        // the field shows the CEP masked, as its look-up leaves it
        noFx(() -> { de.setValor(6014); ate.setValor(6015); cep.setValor("88010000"); tabela.reset(); return null; });
        // setValor takes the bare digits 88010000, and the text reads 88.010-000, so the stored
        // value and the displayed text differ.
        assertEquals("88.010-000", noFx(cep::getText));
        // Only 6014 has CEP 88010000; 6015 is in the range but has another CEP.
        assertEquals(List.of(6014), Janela.codigos(tabela, Mdl_Col_aclientes.ccodigo));

        // the look-up beside the field finds the seed's CEP 88010000 in tcep
        Label cidade = no(lista, "lb_cidade");
        // The look-up is started by hand here; the label is read only after it has run.
        noFx(() -> { cep.getChamaBanco(); return null; });
        assertEquals("FLORIANOPOLIS", noFx(cidade::getText));
    }
}
