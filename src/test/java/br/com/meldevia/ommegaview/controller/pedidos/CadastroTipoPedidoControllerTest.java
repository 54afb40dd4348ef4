package br.com.meldevia.ommegaview.controller.pedidos;

import br.com.meldevia.ommegaview.controller.tabelas.TesteTabela;

import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The order type form, opened from its list (TipoHandle.TIPO_PEDIDO). */
class CadastroTipoPedidoControllerTest extends TesteTabela {

    /** The description is required: saving without it keeps the form open and writes nothing. */
    @Test
    void naoSalvaSemDescricao() throws Exception {
        sql("DELETE FROM pedido_status WHERE coalesce(s_pds_descricao, '') = ''");
        clicar(no(abrir(TabelaTipoPedidoController.class), "btn_incluir"));
        Stage cadastro = esperarJanela("Cadastro Tipo de Pedido");
        clicar(cadastro, "btn_salvar");
        noFx(() -> null);
        assertTrue(noFx(cadastro::isShowing));
        assertEquals(0L, valor("SELECT count(*) FROM pedido_status WHERE coalesce(s_pds_descricao, '') = ''"));
    }
}
