/*
 * Lists the notes that the SEFAZ integrator reports as rejected, with each note's number, key and
 * rejection reason. atualizarTabela builds a new integrator from the global CNPJ, state and
 * environment on every call and fetches the rejected notes. For each note it decodes the stored
 * response with SefazUtil.decode and parses it with DFPersister into an NFProtocoloInfo, whose
 * motivo fills the response column. The F5 button and the table both call atualizarTabela, and an
 * exception while parsing any note is rethrown as a RuntimeException, so that refresh ends before
 * the table items are set.
 */
package br.com.meldevia.ommegaview.controller.vendas;

import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegautil.documento.Cnpj;
import br.com.meldevia.ommegautil.documento.Uf;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.sefazintegradorommega.main.SefazIntegradorOmmega;
import br.com.meldevia.sefazommega.json.interno.NotaRejeitada;
import br.com.meldevia.sefazommega.json.interno.NotasRejeitadas;
import br.com.meldevia.sefazommega.util.SefazUtil;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.MaterialButton;

import com.fincatto.documentofiscal.DFAmbiente;
import com.fincatto.documentofiscal.nfe400.classes.NFProtocoloInfo;
import com.fincatto.documentofiscal.nfe400.classes.lote.envio.NFLoteIndicadorProcessamento;
import com.fincatto.documentofiscal.utils.DFPersister;

import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class ConsultaNotasRejeitadasController extends Controller {

    //#####################################################
    //#################    CAMPOS    ######################
    //#####################################################

    @FXML
    private MaterialButton btn_atualizar;

    @FXML
    private CustomTableView<Model> tb_rejeicao;

    @FXML
    private TableColumn<Model, String> tb_rejeicao_numero;

    @FXML
    private TableColumn<Model, String> tb_rejeicao_chave;

    /**
     * Shows the rejection reason, which is stored under Mdl_Col_asaidas.cobssaidas.
     */
    @FXML
    private TableColumn<Model, String> tb_rejeicao_resposta;

    @FXML
    private MaterialButton btn_sair;

    //#####################################################
    //##############    VARIÁVEIS    ######################
    //#####################################################

    List<Model> lista_chavesEmContingencia = new ArrayList<>();

    //#####################################################
    //################    MÉTODOS    ######################
    //#####################################################

    @Override
    public void init() {
        setTitulo("Consulta Notas Rejeitadas");
    }

    @Override
    protected void iniciarBotoes() {
        this.addButton(btn_atualizar, this::atualizarTabela, KeyCode.F5);
        this.addButton(btn_sair, this::close, KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_rejeicao_numero, Mdl_Col_asaidas.cnotsaidas);
        CustomTableView.setCol(tb_rejeicao_chave, Mdl_Col_asaidas.s_asa_chave_nfe);
        CustomTableView.setCol(tb_rejeicao_resposta, Mdl_Col_asaidas.cobssaidas);

        tb_rejeicao.set(this::atualizarTabela);
    }

    private void atualizarTabela() {
        // The table is cleared first so that an empty or missing list returns without leaving old
        // rows on screen.
        tb_rejeicao.clear();

        // A new integrator is built on each refresh, so it reads the current global CNPJ, state
        // and environment every time F5 is pressed.
        final SefazIntegradorOmmega integrador = new SefazIntegradorOmmega(
                new Cnpj(Globais.getString(Glo.CNPJ)),
                Uf.buscar(Globais.getString(Glo.s_tem_uf)),
                NFLoteIndicadorProcessamento.PROCESSAMENTO_SINCRONO,
                DFAmbiente.valueOfCodigo(String.valueOf(Globais.getInteger(Glo.i_tem_tipo_ambiente)))
        );

        final NotasRejeitadas rejeitadas = integrador.notasRejeitadas();
        // A null or empty list stops here, and the table stays cleared.
        if (rejeitadas.getNotas() == null || rejeitadas.getNotas().isEmpty()) {
            return;
        }

        for (NotaRejeitada rejeitada : rejeitadas.getNotas()) {
            final Model model = new Model();

            model.put(Mdl_Col_asaidas.cnotsaidas, rejeitada.getNumero());
            model.put(Mdl_Col_asaidas.s_asa_chave_nfe, rejeitada.getChave());

            try {
                // The stored response is first passed through SefazUtil.decode, and the result is
                // read by DFPersister as an NFProtocoloInfo, whose motivo is the text shown to the
                // user.
                final NFProtocoloInfo info = new DFPersister(false).read(NFProtocoloInfo.class, SefazUtil.decode(rejeitada.getResposta()));
                System.out.println("info.getMotivo() = " + info.getMotivo());

                model.put(Mdl_Col_asaidas.cobssaidas, info.getMotivo());
            } catch (Exception e) {
                // Any failure while decoding or parsing ends the loop, so later notes are skipped
                // and setItemsTabela is not reached.
                throw new RuntimeException(e);
            }

            tb_rejeicao.add(model);
        }

        // The items are pushed to the view only after every note has been parsed, and the first
        // row is then selected.
        tb_rejeicao.setItemsTabela();
        tb_rejeicao.getSelectionModel().selectFirst();
    }

}
