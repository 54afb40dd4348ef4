/*
 * Lists the sales outputs dated on or before a cutoff date whose operation nature is flagged as
 * conditional. Each listed output still has at least one history line with less returned than went
 * out. The cutoff is today minus a day count the user types; changing the days or the date resets
 * the table and recomputes the count and value totals. The row query and the totals query share
 * the WHERE clause from getWhere and bind it through setParametros, so placeholders and bindings
 * must stay in step. Details opens the selected output, and print builds a PDF report from the
 * same date and days.
 */
package br.com.meldevia.ommegaview.controller.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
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
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.CustomTableViewPai;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formata;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class SaidaCondicionalController extends Controller {

    @FXML
    private TextFieldValor<Integer> tf_DiasSaida;
    @FXML
    private CustomDatePicker dp_dataSaida;
    @FXML
    private LabelValor<String> lb_pesquisa;
    @FXML
    private TextFieldValor<String> tf_pesquisa;
    @FXML
    private LabelValor<Integer> lb_totalCond;
    @FXML
    private LabelValor<Double> lb_totalValor;

    @FXML
    private CustomTableView<Model> tb_saidaCondicional;
    @FXML
    private TableColumn<Model, String> tb_asaidas_col_cemisaidas;
    @FXML
    private TableColumn<Model, String> tb_asaidas_col_cempresasaidas;
    @FXML
    private TableColumn<Model, String> tb_asaidas_col_cnotsaidas;
    @FXML
    private TableColumn<Model, String> tb_aclientes_col_ccodigo;
    @FXML
    private TableColumn<Model, String> tb_aclientes_col_cnomecliente;
    @FXML
    private TableColumn<Model, String> tb_asaidas_col_ctotsaidas;
    @FXML
    private TableColumn<Model, String> tb_aclientes_col_cfonecelular;
    @FXML
    private TableColumn<Model, String> tb_aclientes_col_cfoneresidencial;
    @FXML
    private TableColumn<Model, String> tb_aclientes_col_cfonecomercial;
    @FXML
    private TableColumn<Model, String> tb_aclientes_col_cendereco;
    @FXML
    private TableColumn<Model, String> tb_aclientes_col_cemail;
    @FXML
    private TableColumn<Model, String> tb_aclientes_col_ccidade;
    @FXML
    private TableColumn<Model, String> tb_aclientes_col_cuf;
    @FXML
    private TableColumn<Model, String> tb_aclientes_col_cbairro;
    @FXML
    private TableColumn<Model, String> tb_aclientes_col_cep;

    @FXML
    private MaterialButton btn_detalhes;
    @FXML
    private MaterialButton btn_imprimir;
    @FXML
    private MaterialButton btn_sair;

    @Override
    public void init() {
        setTitulo("Saída em Condicional");

    }

    @Override
    protected void iniciarComponentes() {
        lb_totalValor.setFormatacao(Formatacao.REAIS);
        // Defaults to one day back, so on opening the cutoff is yesterday.
        tf_DiasSaida.setValor(1);
        // Typing 3 days when today is the 10th moves the date picker to the 7th; the table is then
        // reset to reload rows, and the totals follow the new date.
        tf_DiasSaida.setAction(() -> {
            dp_dataSaida.setValue(DataWrapper.get().dataAtual.minusDays(tf_DiasSaida.getValor()));
            tb_saidaCondicional.reset();
            calculaTotais();
        });

        // The first cutoff is set before the date picker's action is attached, and calculaTotais
        // below fills the labels for it.
        dp_dataSaida.setValue(DataWrapper.get().dataAtual.minusDays(tf_DiasSaida.getValor()));
        dp_dataSaida.setAction(() -> {
            tb_saidaCondicional.reset();
            calculaTotais();
        });
        calculaTotais();
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_detalhes, this::handleDetalhes, KeyCode.F2);
        addButton(btn_imprimir, this::handleImprimir, KeyCode.F3);
        addButtonSair(btn_sair);
        // Both buttons start disabled while the table is empty; atualizarTabela repeats this check
        // after every load.
        verificarBotoes();
    }

    private void verificarBotoes() {
        // Printing and details both need at least one listed row.
        btn_imprimir.setDisable(tb_saidaCondicional.getItems().isEmpty());
        btn_detalhes.setDisable(tb_saidaCondicional.getItems().isEmpty());
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_asaidas_col_cemisaidas, Mdl_Col_asaidas.cemisaidas, Formatacao.DATA_PARA_DD_MM_AAAA);
        CustomTableView.setCol(tb_asaidas_col_cempresasaidas, Mdl_Col_asaidas.cempresasaidas);
        CustomTableView.setCol(tb_asaidas_col_cnotsaidas, Mdl_Col_asaidas.cnotsaidas);
        CustomTableView.setCol(tb_aclientes_col_ccodigo, Mdl_Col_aclientes.ccodigo);
        CustomTableView.setCol(tb_aclientes_col_cnomecliente, Mdl_Col_aclientes.cnomecliente);
        CustomTableView.setCol(tb_asaidas_col_ctotsaidas, Mdl_Col_asaidas.ctotsaidas, Formatacao.REAIS);
        CustomTableView.setCol(tb_aclientes_col_cfonecelular, Mdl_Col_aclientes.cfonecelular, Formatacao.FONE);
        CustomTableView.setCol(tb_aclientes_col_cfoneresidencial, Mdl_Col_aclientes.cfoneresidencial, Formatacao.FONE);
        CustomTableView.setCol(tb_aclientes_col_cfonecomercial, Mdl_Col_aclientes.cfonecomercial, Formatacao.FONE);
        CustomTableView.setCol(tb_aclientes_col_cendereco, Mdl_Col_aclientes.cendereco);
        CustomTableView.setCol(tb_aclientes_col_cemail, Mdl_Col_aclientes.cemail);
        CustomTableView.setCol(tb_aclientes_col_ccidade, Mdl_Col_aclientes.ccidade);
        CustomTableView.setCol(tb_aclientes_col_cuf, Mdl_Col_aclientes.cuf);
        CustomTableView.setCol(tb_aclientes_col_cbairro, Mdl_Col_aclientes.cbairro);
        CustomTableView.setCol(tb_aclientes_col_cep, Mdl_Col_aclientes.ccep, Formatacao.CEP);

        // Registers atualizarTabela as the table's load routine, together with the search label
        // and field the table uses for its own filtering.
        tb_saidaCondicional.set((CustomTableViewPai._CustomTableViewFuncao) this::atualizarTabela, lb_pesquisa, tf_pesquisa);
    }

    /**
     * Holds three placeholders, bound in this order by setParametros: the cutoff date, then the
     * company code twice. When the company code is 0 the company test passes every row. The EXISTS
     * keeps an output only if one of its history lines of type 0 has a returned quantity below the
     * quantity out, with a null return counted as 0. For example, 5 out and 2 returned keeps the
     * output; 5 out and 5 returned does not.
     */
    private StringBuilder getWhere() {
        StringBuilder select = new StringBuilder();
        select.append("WHERE cemisaidas <= ? ");
        select.append("AND i_tna_tipo_cond_def = 1 ");
        select.append("AND (? = 0 OR cempresasaidas = ?) ");
        select.append("AND (EXISTS (SELECT cprohistorico FROM ahistorico ");
        select.append("WHERE cisahistorico = cidesaidas AND (coalesce (n_ahi_qtde_devolvido, 0) < csaihisotorico AND ctipphistorico = 0))) ");
        select.append("AND ctessaidas = 'S' ");

        return select;
    }

    private void atualizarTabela() {
        // Empties the table first, so a reload replaces the rows instead of adding to them.
        tb_saidaCondicional.clear();

        StringBuilder query = new StringBuilder();
        query.append("SELECT A.cidesaidas, A.cemisaidas, A.cnotsaidas, A.cclisaidas, A.ctotsaidas, A.cempresasaidas, A.i_asa_codigo_tna, ");
        query.append("B.ccodigo, B.cnomecliente, B.cendereco, B.cbairro, B.ccidade, B.ccep, B.cuf, B.cfoneresidencial, ");
        query.append("B.cfonecomercial, B.cfonecelular, B.cemail, C.i_tna_codigo_operacao ");
        query.append("FROM asaidas A ");
        // The left join keeps outputs with no matching client; their client columns come back
        // null.
        query.append("LEFT OUTER JOIN aclientes B ");
        query.append("ON A.cclisaidas = B.ccodigo ");
        // The inner join with the operation nature drops outputs without one, and it also makes
        // the conditional flag in getWhere resolvable.
        query.append("JOIN tnaturezaoperacao C ");
        query.append("ON A.i_asa_codigo_tna = C.i_tna_codigo_operacao ");
        query.append(getWhere());
        // Appended in SQL clause order: the table's search filter after the fixed WHERE, then
        // ordering, limit and offset.
        tb_saidaCondicional.addWhere(query);
        tb_saidaCondicional.addOrderBy(query);
        tb_saidaCondicional.getLimit(query);
        tb_saidaCondicional.getOffset(query);
        query.append(";");

        try (PreparedStatement statement = Conexao.get(query)) {
            setParametros(statement);
            OmmegaLog.sql(statement);

            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Model model = new Model();
                    // Copies only the listed columns into the row model; cidesaidas is kept so
                    // handleDetalhes can open the output.
                    model.put(resultSet, new Mdl_Col[]{Mdl_Col_asaidas.cemisaidas, Mdl_Col_asaidas.cidesaidas, Mdl_Col_asaidas.cempresasaidas,
                            Mdl_Col_asaidas.cnotsaidas, Mdl_Col_asaidas.ctotsaidas, Mdl_Col_aclientes.ccodigo,
                            Mdl_Col_aclientes.cnomecliente, Mdl_Col_aclientes.cfonecelular, Mdl_Col_aclientes.cfoneresidencial, Mdl_Col_aclientes.cfonecomercial,
                            Mdl_Col_aclientes.cendereco, Mdl_Col_aclientes.cemail, Mdl_Col_aclientes.ccidade, Mdl_Col_aclientes.cuf, Mdl_Col_aclientes.cbairro, Mdl_Col_aclientes.ccep});
                    tb_saidaCondicional.add(model);
                }
                // Gives the details button a target row; on an empty result nothing is selected.
                tb_saidaCondicional.getSelectionModel().selectFirst();
            }
        } catch (SQLException ex) {
            // On a database error the table stays cleared, and the buttons are still rechecked
            // below.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
        verificarBotoes();
    }

    private void handleImprimir() {
        Map<String, Object> parametros = new HashMap<>();
        // The report gets the company, the day count, and the cutoff date in two forms: one
        // formatted for the report engine and one for display.
        parametros.put("codEmpresaView", Globais.getInteger(Glo.GCEMP));
        parametros.put("dias", tf_DiasSaida.getValor());
        parametros.put("Data", Formatacao.DATA_JASPER.formata(dp_dataSaida));
        // The picker's LocalDate is turned into its ISO text before being reformatted as
        // day/month/year.
        parametros.put("dataDeShow", Formata.dataDDMMAAAA(dp_dataSaida.getValue().toString()));

        try {
            FuncaoRelatorio.visualizarPDF(getStage(), "CLI-Saida-Condicional", parametros);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_GERAR_RELATORIO, ex);
        }
    }

    /**
     * Uses the same fixed WHERE and table filter but no ordering, limit or offset, so the totals
     * cover every matching row, not only the page shown.
     */
    private void calculaTotais() {
        StringBuilder query = new StringBuilder();
        query.append("SELECT Count(*) AS totTransacoes, ");
        query.append("Sum(ctotsaidas) AS totalVendas ");
        query.append("FROM asaidas ");
        // Unqualified column names are used here, resolving through the join with the operation
        // nature so the conditional flag can be tested.
        query.append("INNER JOIN tnaturezaoperacao ON i_asa_codigo_tna = i_tna_codigo_operacao ");
        query.append(getWhere());
        tb_saidaCondicional.addWhere(query);

        try (PreparedStatement statement = Conexao.get(query)) {

            setParametros(statement);
            OmmegaLog.sql(statement);

            try (ResultSet resultSet = statement.executeQuery()) {

                // The aggregate query returns a single row; with no matches the count is 0 and the
                // null sum is read by getDouble as 0.
                if (resultSet.next()) {
                    lb_totalCond.setValor(resultSet.getInt("totTransacoes"));
                    lb_totalValor.setValor(resultSet.getDouble("totalVendas"));
                }
            }
        } catch (SQLException ex) {
            // On failure the labels keep their previous values.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_CALCULAR_TOTAIS, ex);
        }
    }

    private void handleDetalhes() {
        // Without a selected row the key or click does nothing.
        if (tb_saidaCondicional.getItem() != null) {
            // Opens the output consultation modally, passing the selected output's id.
            setTela(ConsultaNFSaidaController.class, stage, false)
                    .showAndWait(tb_saidaCondicional.getItem().getInteger(Mdl_Col_asaidas.cidesaidas));
        }
    }

    private void setParametros(PreparedStatement statement) throws SQLException {
        int i = 1;
        // Binds in placeholder order: the cutoff date, then the company code for both the "? = 0"
        // test and the equality test.
        statement.setObject(i++, dp_dataSaida.getValue());
        statement.setObject(i++, Globais.get(Glo.GCEMP));
        statement.setObject(i++, Globais.get(Glo.GCEMP));

    }
}
