/*
 * Shows special operations recorded in the estornos table, lists the rows linked to each one, and
 * prints a report of them. The filter controls for operation type, module and date range each
 * reset the main table when they change. That table's load method queries top-level records for
 * the company held in Globais. Selecting a main row resets the details table, whose load method
 * fetches the records whose i_est_codigo_principal equals that row's ide_estornos. The print
 * button sends the same filters and company code as parameters to the ROP-Operacoes-Especiais PDF
 * report.
 */
package br.com.meldevia.ommegaview.controller.configuracoes;

import br.com.meldevia.mkcode.models.Mdl_Col_estornos;
import br.com.meldevia.mkcode.models.Mdl_Col_resultado;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.CustomTableViewPai;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class OperacoesEspeciaisController extends Controller {

    @FXML
    private CustomDatePicker dp_de_operacoesEspeciais;
    @FXML
    private CustomDatePicker dp_ate_operacoesEspeciais;
    @FXML
    private ComboBoxValor<String, String> cb_modulo;
    /**
     * Search label and field passed to the main table along with its load function in
     * iniciarTabelas.
     */
    @FXML
    private LabelValor<String> lb_pesquisa;
    @FXML
    private TextFieldValor<String> tf_pesquisa;
    @FXML
    private ComboBoxValor<String, String> cb_operacoesEspeciais;
    /**
     * Main grid with one row per top-level record, filled by atualizarTabelaOperacoes under
     * Mdl_Col_estornos keys.
     */
    @FXML
    private CustomTableView<Model> tb_registroOperacoes;
    @FXML
    private TableColumn<Model, String> tb_registroOperacoes_col_sequencia;
    @FXML
    private TableColumn<Model, String> tb_registroOperacoes_col_data;
    @FXML
    private TableColumn<Model, String> tb_registroOperacoes_col_operador;
    @FXML
    private TableColumn<Model, String> tb_registroOperacoes_col_ep;
    @FXML
    private TableColumn<Model, String> tb_registroOperacoes_col_hora;
    @FXML
    private TableColumn<Model, String> tb_registroOperacoes_col_nomeOperador;
    @FXML
    private TableColumn<Model, String> tb_registroOperacoes_col_descricao;
    @FXML
    private TableColumn<Model, String> tb_registroOperacoes_col_modulo;
    @FXML
    private TableColumn<Model, String> tb_registroOperacoes_col_tabela;
    @FXML
    private TableColumn<Model, String> tb_registroOperacoes_col_ide;
    @FXML
    private TableColumn<Model, String> tb_registroOperacoes_col_motivoEstorno;
    /**
     * Detail grid for the selected main row, filled by atualizarTabelaDetalhes under the generic
     * coluna keys of Mdl_Col_resultado.
     */
    @FXML
    private CustomTableView<Model> tb_detalhesRegistro;
    @FXML
    private TableColumn<Model, String> tb_detalhesRegistro_col_sequencia;
    @FXML
    private TableColumn<Model, String> tb_detalhesRegistro_col_data;
    @FXML
    private TableColumn<Model, String> tb_detalhesRegistro_col_operador;
    @FXML
    private TableColumn<Model, String> tb_detalhesRegistro_col_ep;
    @FXML
    private TableColumn<Model, String> tb_detalhesRegistro_col_nomeOperador;
    @FXML
    private TableColumn<Model, String> tb_detalhesRegistro_col_descricao;
    @FXML
    private TableColumn<Model, String> tb_detalhesRegistro_col_modulo;
    @FXML
    private TableColumn<Model, String> tb_detalhesRegistro_col_tabela;
    @FXML
    private TableColumn<Model, String> tb_detalhesRegistro_col_ide;
    @FXML
    private MaterialButton btn_imprimir;
    @FXML
    private MaterialButton btn_sair;

    @Override
    public void init() {
        setTitulo("Registros de Operações Especiais");
    }

    @Override
    public void close() {
        close(true);
    }

    @Override
    protected void iniciarBotoes() {
        // F2 starts printing as well as a click on the button.
        addButton(btn_imprimir, this::handleImprimir, KeyCode.F2);
        addButtonSair(btn_sair);
    }

    @Override
    protected void iniciarComponentes() {
        // The type list is loaded from the database before its first entry is selected; if the
        // query returns no rows or fails, there is nothing to select.
        iniciarCbope();
        cb_operacoesEspeciais.getSelectionModel().selectFirst();
        // Each filter control in this method is wired to reset the main table when it changes.
        cb_operacoesEspeciais.setAction(tb_registroOperacoes::reset);
        cb_modulo.add("Todos", "TODOS");
        cb_modulo.add("fr-DOC", "F");
        cb_modulo.add("Troll PDV", "T");
        cb_modulo.add("Result", "S");
        cb_modulo.add("Lab", "L");
        cb_modulo.getSelectionModel().selectFirst();
        cb_modulo.setAction(tb_registroOperacoes::reset);
        dp_de_operacoesEspeciais.setValue(DataWrapper.getInicioDoMes());
        dp_ate_operacoesEspeciais.setValue(DataWrapper.getFimDoMes());
        dp_de_operacoesEspeciais.setAction(tb_registroOperacoes::reset);
        dp_ate_operacoesEspeciais.setAction(tb_registroOperacoes::reset);
    }

    /**
     * Fills the operation-type combo with the distinct s_est_tipo_estorno values in estornos,
     * using each value as both label and value. A SQL failure shows an error dialog and leaves the
     * combo holding whatever was added before the failure.
     */
    private void iniciarCbope() {
        String query = "SELECT s_est_tipo_estorno FROM estornos GROUP BY s_est_tipo_estorno;";
        try (PreparedStatement statement = Conexao.get(query);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                cb_operacoesEspeciais.add(resultSet.getString(1), resultSet.getString(1));
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_registroOperacoes_col_sequencia, Mdl_Col_estornos.ide_estornos);
        CustomTableView.setCol(tb_registroOperacoes_col_data, Mdl_Col_estornos.data_estorno);
        CustomTableView.setCol(tb_registroOperacoes_col_operador, Mdl_Col_estornos.ope_estorno);
        CustomTableView.setCol(tb_registroOperacoes_col_ep, Mdl_Col_estornos.emp_estorno);
        CustomTableView.setCol(tb_registroOperacoes_col_hora, Mdl_Col_estornos.hora_estorno);
        CustomTableView.setCol(tb_registroOperacoes_col_nomeOperador, Mdl_Col_estornos.usu_estorno);
        CustomTableView.setCol(tb_registroOperacoes_col_descricao, Mdl_Col_estornos.des_estorno);
        CustomTableView.setCol(tb_registroOperacoes_col_modulo, Mdl_Col_estornos.mod_estorno);
        CustomTableView.setCol(tb_registroOperacoes_col_tabela, Mdl_Col_estornos.tab_estorno);
        CustomTableView.setCol(tb_registroOperacoes_col_ide, Mdl_Col_estornos.ide_tab_estorno);
        CustomTableView.setCol(tb_registroOperacoes_col_motivoEstorno, Mdl_Col_estornos.s_est_motivo_estorno);
        tb_registroOperacoes.setAlinhamentoManual(tb_registroOperacoes_col_data, Pos.CENTER);
        tb_registroOperacoes.setAlinhamentoManual(tb_registroOperacoes_col_hora, Pos.CENTER);
        // Registers atualizarTabelaOperacoes as the main table's load function, together with the
        // search label and field; the cast selects the functional interface that this set overload
        // takes.
        tb_registroOperacoes.set((CustomTableViewPai._CustomTableViewFuncao) this::atualizarTabelaOperacoes,
                lb_pesquisa, tf_pesquisa);
        // Shows each stored module code as its label. The code is trimmed and upper-cased first,
        // so a stored " f" shows as Fr-DOC, and any code not listed shows as blank.
        tb_registroOperacoes.substituirTextoColuna(tb_registroOperacoes_col_modulo, item -> {
            String s;
            switch (item.toString().trim().toUpperCase()) {
                case "TODOS":
                    s = "Todos";
                    break;
                case "F":
                    s = "Fr-DOC";
                    break;
                case "S":
                    s = "Result";
                    break;
                case "L":
                    s = "Lab";
                    break;
                case "T":
                    s = "Troll PDV";
                    break;
                default:
                    s = "";
                    break;
            }
            return s;
        });

        // Detail columns bind to the aliases coluna1 to coluna10 that the detail query produces.
        CustomTableView.setCol(tb_detalhesRegistro_col_sequencia, Mdl_Col_resultado.coluna1);
        CustomTableView.setCol(tb_detalhesRegistro_col_data, Mdl_Col_resultado.coluna2);
        CustomTableView.setCol(tb_detalhesRegistro_col_operador, Mdl_Col_resultado.coluna3);
        CustomTableView.setCol(tb_detalhesRegistro_col_ep, Mdl_Col_resultado.coluna4);
        CustomTableView.setCol(tb_detalhesRegistro_col_nomeOperador, Mdl_Col_resultado.coluna6);
        CustomTableView.setCol(tb_detalhesRegistro_col_descricao, Mdl_Col_resultado.coluna7);
        CustomTableView.setCol(tb_detalhesRegistro_col_modulo, Mdl_Col_resultado.coluna8);
        CustomTableView.setCol(tb_detalhesRegistro_col_tabela, Mdl_Col_resultado.coluna9);
        CustomTableView.setCol(tb_detalhesRegistro_col_ide, Mdl_Col_resultado.coluna10);
        tb_detalhesRegistro.setAlinhamentoManual(tb_detalhesRegistro_col_sequencia, Pos.CENTER);
        tb_detalhesRegistro.setAlinhamentoManual(tb_detalhesRegistro_col_data, Pos.CENTER);
        tb_detalhesRegistro.setAlinhamentoManual(tb_detalhesRegistro_col_operador, Pos.CENTER);
        tb_detalhesRegistro.setAlinhamentoManual(tb_detalhesRegistro_col_ep, Pos.CENTER);
        tb_detalhesRegistro.setAlinhamentoManual(tb_detalhesRegistro_col_modulo, Pos.CENTER);
        // Registers atualizarTabelaDetalhes as the details table's load function.
        tb_detalhesRegistro.set(this::atualizarTabelaDetalhes);

        // Selecting a main row resets the details table, which makes the details follow the
        // selection.
        tb_registroOperacoes.setAcaoSelecionarItem(tb_detalhesRegistro::reset);

    }

    /**
     * Reloads the main grid. The nine placeholders are bound in the order they appear: type twice,
     * module twice, company three times, then the two dates. Adding or moving a condition means
     * shifting these bindings to match.
     */
    private void atualizarTabelaOperacoes() {
        tb_registroOperacoes.clear();
        StringBuilder query = new StringBuilder();
        query.append("SELECT A.ide_estornos, A.data_estorno, A.hora_estorno, A.ope_estorno, A.usu_estorno, A.tab_estorno, ");
        query.append("A.ide_tab_estorno, A.des_estorno, A.emp_estorno, A.mod_estorno, A.s_est_motivo_estorno ");
        query.append("FROM estornos A ");
        // Only top-level records are listed here, meaning those whose parent code is null or zero;
        // their linked records appear in the details grid.
        query.append("WHERE Coalesce(i_est_codigo_principal, 0) = 0 ");
        query.append("AND (? = '' OR ? = s_est_tipo_estorno) ");
        query.append("AND (A.mod_estorno = ? OR ? = 'TODOS') ");
        query.append("AND (? = 0 OR (? <> 0 AND ? = A.emp_estorno)) ");
        // Both date bounds are inclusive, so records on the first and last chosen dates are
        // listed.
        query.append("AND A.data_estorno >= ? ");
        query.append("AND A.data_estorno <= ? ");
        // The table adds its ordering, limit and offset to the query builder here, before the
        // closing semicolon.
        tb_registroOperacoes.addOrderBy(query);
        tb_registroOperacoes.getLimit(query);
        tb_registroOperacoes.getOffset(query);
        query.append(";");

        try (PreparedStatement statement = Conexao.get(query)) {
            int mais = 1;
            statement.setObject(mais++, cb_operacoesEspeciais.getSelectedValue());
            statement.setObject(mais++, cb_operacoesEspeciais.getSelectedValue());
            statement.setObject(mais++, cb_modulo.getSelectedValue());
            statement.setObject(mais++, cb_modulo.getSelectedValue());
            // The company filter comes from the global GCEMP value, not from a control on this
            // screen.
            statement.setObject(mais++, Globais.getInteger(Glo.GCEMP));
            statement.setObject(mais++, Globais.getInteger(Glo.GCEMP));
            statement.setObject(mais++, Globais.getInteger(Glo.GCEMP));
            statement.setObject(mais++, dp_de_operacoesEspeciais.getValue());
            statement.setObject(mais++, dp_ate_operacoesEspeciais.getValue());
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Model modelo = new Model();
                    // Values are read under the listed Mdl_Col_estornos keys, the same keys the
                    // columns were bound to in iniciarTabelas.
                    modelo.put(resultSet,
                            Mdl_Col_estornos.ide_estornos,
                            Mdl_Col_estornos.data_estorno,
                            Mdl_Col_estornos.ope_estorno,
                            Mdl_Col_estornos.emp_estorno,
                            Mdl_Col_estornos.hora_estorno,
                            Mdl_Col_estornos.usu_estorno,
                            Mdl_Col_estornos.des_estorno,
                            Mdl_Col_estornos.mod_estorno,
                            Mdl_Col_estornos.tab_estorno,
                            Mdl_Col_estornos.ide_tab_estorno,
                            Mdl_Col_estornos.s_est_motivo_estorno);
                    tb_registroOperacoes.add(modelo);
                }
                // Selecting the first loaded row lets the selection action set in iniciarTabelas
                // reset the details for that row without a click.
                tb_registroOperacoes.getSelectionModel().selectFirst();
            }
        } catch (SQLException ex) {
            // A query error shows a dialog, and any rows added before the failure stay in the
            // grid.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    /**
     * Loads the records linked to the selected main row, meaning those whose
     * i_est_codigo_principal equals its ide_estornos.
     */
    private void atualizarTabelaDetalhes() {
        // With no main row selected, the method returns before clearing, so the details grid keeps
        // whatever it last showed.
        if (tb_registroOperacoes.getItem() == null) {
            return;
        }
        tb_detalhesRegistro.clear();
        StringBuilder query = new StringBuilder();
        query.append("SELECT * FROM ");
        // Columns are renamed to the coluna1 to coluna10 keys of Mdl_Col_resultado. The date
        // becomes DD/MM/YYYY text and the time becomes a time value.
        query.append("(SELECT A.ide_estornos AS coluna1, to_char(data_estorno, 'DD/MM/YYYY') AS coluna2, A.ope_estorno AS coluna3, ");
        query.append("A.emp_estorno AS coluna4, to_char(hora_estorno,'HH:MI:SS')::time AS coluna5, A.usu_estorno AS coluna6, ");
        query.append("A.des_estorno AS coluna7, A.mod_estorno AS coluna8, A.tab_estorno AS coluna9, A.ide_tab_estorno AS coluna10 ");
        query.append("FROM estornos A ");
        // The single placeholder takes the selected parent's ide_estornos, which is bound below.
        query.append("WHERE i_est_codigo_principal = ?) AS a ");
        tb_detalhesRegistro.addOrderBy(query);
        tb_detalhesRegistro.getLimit(query);
        tb_detalhesRegistro.getOffset(query);
        query.append(";");
        try (PreparedStatement statement = Conexao.get(query)) {
            int mais = 1;
            statement.setObject(mais++, tb_registroOperacoes.getItem().getInteger(Mdl_Col_estornos.ide_estornos));
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Model modelo = new Model();
                    modelo.put(resultSet,
                            Mdl_Col_resultado.coluna1,
                            Mdl_Col_resultado.coluna2,
                            Mdl_Col_resultado.coluna3,
                            Mdl_Col_resultado.coluna4,
                            Mdl_Col_resultado.coluna5,
                            Mdl_Col_resultado.coluna6,
                            Mdl_Col_resultado.coluna7,
                            Mdl_Col_resultado.coluna8,
                            Mdl_Col_resultado.coluna9,
                            Mdl_Col_resultado.coluna10);
                    tb_detalhesRegistro.add(modelo);
                }
                tb_detalhesRegistro.getSelectionModel().selectFirst();
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    /**
     * Prints the report with the current filters. Each date is passed twice: once formatted by
     * DATA_JASPER from the picker itself, and once as day/month/year text from the picker's value
     * under the Show keys.
     */
    private void handleImprimir() {
        Map<String, Object> parametros = new HashMap<>();
        parametros.put("codEmpresaView", Globais.getInteger(Glo.GCEMP));
        parametros.put("tipoOperacao", cb_operacoesEspeciais.getSelectedValue());
        parametros.put("tipoModulo", cb_modulo.getSelectedValue());
        parametros.put("dataDe", Formatacao.DATA_JASPER.formata(dp_de_operacoesEspeciais));
        parametros.put("dataAte", Formatacao.DATA_JASPER.formata(dp_ate_operacoesEspeciais));
        parametros.put("dataDeShow", Formatacao.DATA_PARA_DD_MM_AAAA.formata(dp_de_operacoesEspeciais.getValue()));
        parametros.put("dataAteShow", Formatacao.DATA_PARA_DD_MM_AAAA.formata(dp_ate_operacoesEspeciais.getValue()));
        OmmegaLog.debug("Parâmetros relatório", parametros);
        try {
            FuncaoRelatorio.visualizarPDF(getStage(), "ROP-Operacoes-Especiais", parametros);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_GERAR_RELATORIO, ex);
        }
    }

}
