/*
 * Shows the asduplicatas rows of one saída that have cdpadupli 0 or null and no i_asd_codigo_afat,
 * and lets the user pick some of them to pass on. setSaida stores the id that both queries bind,
 * read each time a query runs. atualizarTabela fills the paged table, while handleSelecionarTudo
 * returns every matching id for the select-all column. handleContinuar sends the selection to
 * TabelaDuplicatasPedidoCompraController and closes this window when that screen returns a list.
 * Closing through the cancel button or its shortcuts asks for confirmation first.
 */
package br.com.meldevia.ommegaview.controller.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_asduplicatas;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.fornecedores.pedidocompra.duplicatas.TabelaDuplicatasPedidoCompraController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.fornecedor.pedidocompra.DuplicataPedido;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.CustomTableViewPai;
import br.com.meldevia.trollcomponent.MaterialButton;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class ListaDuplicatasReparcelamentoController extends Controller {

    @FXML
    private CustomTableView<Model> tb_duplicatas;

    @FXML
    private TableColumn<Model, Boolean> tb_duplicatas_col_marcar;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_idNotaSaida;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_nDuplicata;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_notaFiscal;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_valorPrestacao;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_vencimento;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_boleto;

    @FXML
    private MaterialButton btn_continuar;
    @FXML
    private MaterialButton btn_cancelar;
    /**
     * The saída id bound as cisadupli in both queries. It stays 0 until setSaida is called.
     */
    private int cidesaidas;

    @Override
    public void init() {
        setTitulo("Lista Duplicatas Para Reparcelamento");

        // F5 continues. F12 and ESCAPE go through the overridden close below, so they also ask for
        // confirmation.
        addButton(btn_continuar, () -> handleContinuar(), KeyCode.F5);
        addButton(btn_cancelar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    public void close() {
        // Only a SIM answer closes the window. handleContinuar calls super.close directly to skip
        // this question.
        if (MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.CANCELAR) == TipoBotao.SIM) {
            super.close();
        }
    }

    public void setSaida(int cidesaidas) {
        this.cidesaidas = cidesaidas;
    }

    @Override
    protected void iniciarTabelas() {
        // The marking column is keyed on cidedupli and gets handleSelecionarTudo as the source of
        // ids for selecting everything.
        tb_duplicatas.setCol(tb_duplicatas_col_marcar, Mdl_Col_asduplicatas.cidedupli,
                (CustomTableViewPai._CustomTableViewSelecaoMultipla1) () -> handleSelecionarTudo()
        );
        CustomTableView.setCol(tb_duplicatas_col_idNotaSaida, Mdl_Col_asduplicatas.cisadupli);
        CustomTableView.setCol(tb_duplicatas_col_nDuplicata, Mdl_Col_asduplicatas.cidedupli);
        CustomTableView.setCol(tb_duplicatas_col_notaFiscal, Mdl_Col_asduplicatas.cnotdupli);
        CustomTableView.setCol(tb_duplicatas_col_valorPrestacao, Mdl_Col_asduplicatas.cvprdupli);
        CustomTableView.setCol(tb_duplicatas_col_vencimento, Mdl_Col_asduplicatas.cvendupli);
        CustomTableView.setCol(tb_duplicatas_col_boleto, Mdl_Col_asduplicatas.cboldupli);
        
        tb_duplicatas.set(this::atualizarTabela);
    }

    /**
     * Uses the same filter as atualizarTabela but without the table's limit and offset, so the
     * returned ids also cover rows outside the current page. On SQLException it shows an error and
     * returns whatever ids were read, possibly none.
     */
    private List<Integer> handleSelecionarTudo() {
        List<Integer> lista_duplicatas = new ArrayList<>();

        StringBuilder query = new StringBuilder();

        query.append("SELECT cidedupli FROM asduplicatas ");
        query.append("WHERE (cdpadupli = 0 OR cdpadupli IS NULL) ");
        query.append("AND i_asd_codigo_afat IS NULL AND cisadupli = ? ");
        query.append("ORDER BY cidedupli;");

        try (PreparedStatement statement = Conexao.get(query)) {

            statement.setInt(1, cidesaidas);

            OmmegaLog.sql(statement);

            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    lista_duplicatas.add(resultSet.getInt(1));
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }

        return lista_duplicatas;
    }

    private void atualizarTabela() {
        tb_duplicatas.clear();

        StringBuilder query = new StringBuilder();

        query.append("SELECT cisadupli, cidedupli, cnotdupli, cvprdupli, cvendupli, cboldupli ");
        query.append("FROM asduplicatas ");
        // This filter must stay in step with the one in handleSelecionarTudo, or select-all would
        // mark ids the table never shows.
        query.append("WHERE (cdpadupli = 0 OR cdpadupli IS NULL) AND i_asd_codigo_afat IS NULL AND cisadupli = ? ");

        tb_duplicatas.addOrderBy(query);
        tb_duplicatas.getLimit(query);
        tb_duplicatas.getOffset(query);
        query.append(";");

        try (PreparedStatement statement = Conexao.get(query)) {

            statement.setInt(1, cidesaidas);
            
            OmmegaLog.sql(statement);

            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    // Each value is read by column name as a string and stored under the matching
                    // Mdl_Col_asduplicatas key.
                    Model model = new Model(Mdl_Tables.asduplicatas);

                    model.put(Mdl_Col_asduplicatas.cisadupli, resultSet.getString("cisadupli"));
                    model.put(Mdl_Col_asduplicatas.cidedupli, resultSet.getString("cidedupli"));
                    model.put(Mdl_Col_asduplicatas.cnotdupli, resultSet.getString("cnotdupli"));
                    model.put(Mdl_Col_asduplicatas.cvprdupli, resultSet.getString("cvprdupli"));
                    model.put(Mdl_Col_asduplicatas.cvendupli, resultSet.getString("cvendupli"));
                    model.put(Mdl_Col_asduplicatas.cboldupli, resultSet.getString("cboldupli"));

                    tb_duplicatas.add(model);
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    private void handleContinuar() {
        // With nothing selected, only a NADA_SELECIONADO message appears and no other screen
        // opens.
        if (tb_duplicatas.getListaItensSelecionados().isEmpty()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }

        // The child screen receives the saída id and the selected items before showAndWait is
        // called in REPARCELAMENTO mode.
        TabelaDuplicatasPedidoCompraController tdpcController = setTela(TabelaDuplicatasPedidoCompraController.class, stage);
        tdpcController.setSaida(cidesaidas);
        tdpcController.setDuplicatas(tb_duplicatas.getListaItensSelecionados());

        List<DuplicataPedido> lista = tdpcController.showAndWait(TabelaDuplicatasPedidoCompraController.TipoDuplicata.REPARCELAMENTO, 0.0, 0.0, null);
        
        // A non-null result closes this window through super.close, without the cancel
        // confirmation. A null result leaves it open with the selection intact.
        if (lista != null) {
            super.close();
        }
    }
}
