package br.com.meldevia.ommegaview.controller.configuracoes;

import br.com.meldevia.mkcode.models.Mdl_Col_log;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomTableViewOffline;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static br.com.meldevia.ommegaview.controller.Formularios.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * AUDITORIA: today's log of one operator and one operation, and the detail of a record.
 */
class AuditoriaControllerTest extends TesteTela {

    @Test
    void filtraPorUsuarioEOperacaoEMostraDetalhe() throws Exception {
        limpar();
        sql("INSERT INTO log (codigo, datal, hora, operacao, tabela, usuario, antes, depois) VALUES "
                + "(8001, current_date, '10:00', 'UPDATE', 'tcor', 8001, 's_tco2_descricao=AZUL;i_tco2_codigo=1', 's_tco2_descricao=VERDE;i_tco2_codigo=1'), "
                + "(8002, current_date, '10:01', 'INSERT', 'tcor', 8001, '', 'x'), (8003, current_date, '10:02', 'UPDATE', 'tcor', 8002, '', 'y')");
        Controller tela = abrir(EMenuItemPadrao.AUDITORIA);
        try {
            ComboBoxValor<String, String> operacoes = no(tela, "cb_operacoes");
            digitar(tela.getStage(), "tf_usuario", "8001");
            noFx(() -> { operacoes.selectValue("UPDATE"); return null; });
            clicar(no(tela, "btn_atualizar"));
            CustomTableViewOffline<?> tabela = no(tela, "tb_auditoria");
            for (int i = 0; i < 50 && noFx(() -> tabela.getItems().isEmpty()); i++) Thread.sleep(100);
            assertEquals("[8001]", noFx(() -> tabela.getItems().stream().map(m -> ((Model) m).get(Mdl_Col_log.codigo)).toList().toString()));

            noFx(() -> { tabela.getSelectionModel().selectFirst(); return null; });
            clicar(no(tela, "btn_detalhes"));
            Stage detalhe = esperarJanela("Detalhes Auditoria");
            assertEquals("s_tco2_descricao=VERDE;\ni_tco2_codigo=1", noFx(() -> ((TextArea) em(detalhe, "ta_depois")).getText()));
            clicarEm(detalhe, "btn_sair");
        } finally {
            clicarEsperando(no(tela, "btn_sair"));
        }
    }

    @AfterEach
    void limpar() throws Exception {
        sql("DELETE FROM log WHERE codigo BETWEEN 8001 AND 8003");
    }
}
