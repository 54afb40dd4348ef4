/*
 * Lists the contingency batches that the SEFAZ integrator reports as pending in one table, and the
 * notes of the selected batch in a second table. init builds a single integrator from global
 * settings and keeps it in a field. The F5 button and the first table both call
 * atualizarTabelaContingencia, which fills that table, selects its first row and then calls
 * atualizarTabelaNotas. Selecting a row also calls atualizarTabelaNotas, which asks the integrator
 * about that batch code and lists its notes only when the status is "pendente". Both refresh
 * methods use integradorOmmega, so criaIntegrador must have run before either is triggered.
 */
package br.com.meldevia.ommegaview.controller.vendas;

import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.mkcode.models.Mdl_Col_xmlnfe;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegautil.documento.Cnpj;
import br.com.meldevia.ommegautil.documento.Uf;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.sefazintegradorommega.main.SefazIntegradorOmmega;
import br.com.meldevia.sefazommega.json.interno.ContingenciasPendentes;
import br.com.meldevia.sefazommega.json.interno.JsonContingenciaNotasResposta;
import br.com.meldevia.sefazommega.json.interno.JsonContingenciaResposta;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.CustomTableViewOffline;
import br.com.meldevia.trollcomponent.MaterialButton;

import com.fincatto.documentofiscal.DFAmbiente;
import com.fincatto.documentofiscal.nfe400.classes.lote.envio.NFLoteIndicadorProcessamento;

import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class ConsultaContingenciasController extends Controller {

    //#####################################################
    //#################    CAMPOS    ######################
    //#####################################################

    @FXML
    private MaterialButton btn_consultarContingêcias;

    /**
     * Holds one row per pending contingency code, stored under Mdl_Col_xmlnfe.i_nfe_codigo; the
     * selected row chooses what the notes table shows.
     */
    @FXML
    private CustomTableViewOffline<Model> tb_contingencias;

    @FXML
    private TableColumn<Model, String> tb_contingencias_codigoContingencia;

    /**
     * Filled only from the selected contingency, with one row per note holding its number, key and
     * type.
     */
    @FXML
    private CustomTableViewOffline<Model> tb_notasContingencia;

    @FXML
    private TableColumn<Model, String> tb_notasContingencia_numeroNota;

    @FXML
    private TableColumn<Model, String> tb_notasContingencia_chave;

    @FXML
    private TableColumn<Model, String> tb_notasContingencia_tipo;

    @FXML
    private MaterialButton btn_sair;

    //#####################################################
    //##############    VARIÁVEIS    ######################
    //#####################################################

    SefazIntegradorOmmega integradorOmmega;

    List<Model> lista_chavesEmContingencia = new ArrayList<>();

    //#####################################################
    //################    MÉTODOS    ######################
    //#####################################################

    @Override
    public void init() {
        setTitulo("Consulta Contingências");
        // The integrator is created once here and reused by every refresh, so both tables depend
        // on init having run.
        criaIntegrador();
    }

    @Override
    protected void iniciarBotoes() {
        // F5 and the button reload the contingency list, which in turn reloads the notes of its
        // first row.
        this.addButton(btn_consultarContingêcias, () -> atualizarTabelaContingencia(), KeyCode.F5);
        this.addButton(btn_sair, this::close, KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_contingencias_codigoContingencia, Mdl_Col_xmlnfe.i_nfe_codigo);

        tb_contingencias.set(this::atualizarTabelaContingencia);
        // Choosing a contingency row reloads the notes table for that code.
        tb_contingencias.setAcaoSelecionarItem(this::atualizarTabelaNotas);

        CustomTableView.setCol(tb_notasContingencia_numeroNota, Mdl_Col_asaidas.cnotsaidas);
        CustomTableView.setCol(tb_notasContingencia_chave, Mdl_Col_asaidas.s_asa_chave_nfe);
        CustomTableView.setCol(tb_notasContingencia_tipo, Mdl_Col_asaidas.cnatsaidas);

        tb_notasContingencia.set(this::atualizarTabelaNotas);
    }

    private void atualizarTabelaContingencia() {
        // Both the visible items and the auxiliary list are emptied before the query, so the early
        // return below leaves no stale codes behind.
        tb_contingencias.clear();
        tb_contingencias.getListaAuxiliar().clear();

        final ContingenciasPendentes pendentes = integradorOmmega.contingenciasPendentes();

        // A null or empty list stops here, before setItemsTabela runs and before the notes are
        // refreshed.
        if (pendentes.getContingencias() == null || pendentes.getContingencias().isEmpty()) {
            return;
        }

        for (Long contingencia : pendentes.getContingencias()) {
            final Model model = new Model();

            // Each code is stored as a Long, and atualizarTabelaNotas reads it back with getLong
            // from this same column.
            model.put(Mdl_Col_xmlnfe.i_nfe_codigo, contingencia);

            tb_contingencias.add(model);
        }

        tb_contingencias.setItemsTabela();
        // The first row is selected before atualizarTabelaNotas runs so that it has an item to
        // read; for example, codes 10 and 11 leave 10 selected and its notes shown.
        tb_contingencias.getSelectionModel().selectFirst();

        atualizarTabelaNotas();
    }

    private void atualizarTabelaNotas() {
        // With no selected row there is no code to query, and the notes table keeps whatever it
        // already showed.
        if (tb_contingencias.getItem() == null) {
            return;
        }

        tb_notasContingencia.clear();
        tb_notasContingencia.getListaAuxiliar().clear();

        final JsonContingenciaResposta resposta = integradorOmmega.contingencia(tb_contingencias.getItem().getLong(Mdl_Col_xmlnfe.i_nfe_codigo));

        // Only a "pendente" status adds notes; any other status leaves the table empty after the
        // clears above.
        if (resposta.getStatus().equals("pendente")) {
            for (JsonContingenciaNotasResposta notasResposta : resposta.getNotas()) {
                final Model model = new Model();

                model.put(Mdl_Col_asaidas.cnotsaidas, notasResposta.getNumero());
                model.put(Mdl_Col_asaidas.s_asa_chave_nfe, notasResposta.getChave());
                model.put(Mdl_Col_asaidas.cnatsaidas, notasResposta.getTipo());

                tb_notasContingencia.add(model);
            }
        }

        // setItemsTabela runs even when no note was added, so the view follows the cleared list.
        tb_notasContingencia.setItemsTabela();
        tb_notasContingencia.getSelectionModel().selectFirst();
    }

    private void criaIntegrador() {
        // Parameters come from the globals: the CNPJ, the state looked up from s_tem_uf,
        // synchronous batch processing, and the environment found by turning the integer
        // i_tem_tipo_ambiente into its text code, so 2 becomes "2" for DFAmbiente.valueOfCodigo.
        integradorOmmega = new SefazIntegradorOmmega(
                new Cnpj(Globais.getString(Glo.CNPJ)),
                Uf.buscar(Globais.getString(Glo.s_tem_uf)),
                NFLoteIndicadorProcessamento.PROCESSAMENTO_SINCRONO,
                DFAmbiente.valueOfCodigo(String.valueOf(Globais.getInteger(Glo.i_tem_tipo_ambiente)))
        );
    }

}
