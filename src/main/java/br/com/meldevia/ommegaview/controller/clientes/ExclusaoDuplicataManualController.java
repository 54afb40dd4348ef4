/*
 * Lists manually entered duplicates that are still open (no cdpadupli value) and due within a date
 * range, optionally narrowed to one company and one client, and deletes the one the user picks.
 * The table calls atualizarTabela whenever it needs rows. Picking a date resets the table, and the
 * client lookup is given the same reset as its callback. Deleting runs a database function inside
 * a transaction, then reloads the list.
 */
package br.com.meldevia.ommegaview.controller.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.mkcode.models.Mdl_Col_asduplicatas;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class ExclusaoDuplicataManualController extends Controller {

    @FXML
    private CustomDatePicker dp_vencimentoDe;
    @FXML
    private CustomDatePicker dp_vencimentoAte;
    @FXML
    private TextFieldValor<Integer> tf_cliente;
    @FXML
    private MaterialButton btn_cliente;
    @FXML
    private LabelValor<String> lb_cliente;
    @FXML
    private LabelValor<String> lb_pesquisa;
    @FXML
    private TextFieldValor<String> tf_pesquisa;
    @FXML
    private Label lb_informacoes;
    @FXML
    private CustomTableView<Model> tb_duplicatas;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_vencimento;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_dataEmissao;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_ep;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_np;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_serie;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_cliente;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_nomeCliente;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_valor;
    @FXML
    private MaterialButton btn_excluir;
    @FXML
    private MaterialButton btn_sair;

    @Override
    public void init() {
        setTitulo("Exclusão de Duplicata Manual");
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_excluir, this::excluir, KeyCode.F4);
        addButton(btn_sair, this::close, KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarTextFields() {
        // Client 0 means no client filter: the query's "? = 0 OR" test lets every client through
        // until one is chosen.
        tf_cliente.setValor(0);
        tf_pesquisa.setValor("");
    }

    @Override
    protected void iniciarComponentes() {
        // The due-date range opens on the first and last day of the current month.
        dp_vencimentoDe.setValue(DataWrapper.getInicioDoMes());
        dp_vencimentoAte.setValue(DataWrapper.getFimDoMes());

        // An emptied picker is refilled with the month start before the reset, so atualizarTabela
        // always has a value to call toString() on.
        dp_vencimentoDe.setAction(() -> {
            if (dp_vencimentoDe.getValue() == null) {
                dp_vencimentoDe.setValue(DataWrapper.getInicioDoMes());
            }
            tb_duplicatas.reset();
        });

        // The same rule applies to the upper bound, which falls back to the last day of the month.
        dp_vencimentoAte.setAction(() -> {
            if (dp_vencimentoAte.getValue() == null) {
                dp_vencimentoAte.setValue(DataWrapper.getFimDoMes());
            }
            tb_duplicatas.reset();
        });

        // The client lookup binds the code field, its search button and the name label, and
        // receives the table's reset as its callback.
        TipoHandle.CLIENTE.set(tb_duplicatas::reset, this, tf_cliente, btn_cliente, lb_cliente);

        Utilitarios.setTooltip("""
                  Exibidas somente as duplicatas que foram incluídas manualmente e que não foram pagas.
                  Caso queira excluir uma duplicata manual paga, estorne primeiro seu pagamento.
                  """, lb_informacoes);
    }

    @Override
    protected void iniciarTabelas() {
        // Columns come from the three joined tables: due date, series, number fields, client code
        // and value from asduplicatas, emission date from asaidas, client name from aclientes.
        // Only the value gets currency formatting.
        CustomTableView.setCol(tb_duplicatas_col_vencimento, Mdl_Col_asduplicatas.cvendupli);
        CustomTableView.setCol(tb_duplicatas_col_dataEmissao, Mdl_Col_asaidas.cemisaidas);
        CustomTableView.setCol(tb_duplicatas_col_ep, Mdl_Col_asduplicatas.cempdupli);
        CustomTableView.setCol(tb_duplicatas_col_np, Mdl_Col_asduplicatas.cnprdupli);
        CustomTableView.setCol(tb_duplicatas_col_serie, Mdl_Col_asduplicatas.cserdupli);
        CustomTableView.setCol(tb_duplicatas_col_cliente, Mdl_Col_asduplicatas.cclidupli);
        CustomTableView.setCol(tb_duplicatas_col_nomeCliente, Mdl_Col_aclientes.cnomecliente);
        CustomTableView.setCol(tb_duplicatas_col_valor, Mdl_Col_asduplicatas.cvprdupli, Formatacao.REAIS);

        tb_duplicatas.setAlinhamentoManual(tb_duplicatas_col_vencimento, Pos.CENTER);
        tb_duplicatas.setAlinhamentoManual(tb_duplicatas_col_dataEmissao, Pos.CENTER);

        // Registers atualizarTabela as the table's loader, together with the search label and
        // field.
        tb_duplicatas.set(this::atualizarTabela, lb_pesquisa, tf_pesquisa);
    }

    private void atualizarTabela() {
        // Rows are cleared first so a reload never mixes old and new results.
        tb_duplicatas.getItems().clear();

        StringBuilder query = new StringBuilder();

        query.append("SELECT cisadupli, cidedupli, cserdupli, cvprdupli, cvendupli, cnprdupli, cclidupli, cempdupli, ");
        query.append("cidesaidas, cemisaidas, cnomecliente ");
        query.append("FROM asduplicatas ");
        query.append("JOIN asaidas ON cisadupli = cidesaidas ");
        query.append("JOIN aclientes ON cclidupli = ccodigo ");
        query.append("JOIN tseriesnf ON csrisaidas = cserserie ");

        // Only rows with no cdpadupli value are kept; the tooltip describes these as unpaid.
        query.append("WHERE cdpadupli IS NULL ");
        /* Traz SOMENTE duplicatas manuais */
        query.append("AND i_tse_duplicata_manual = 1 ");
        // Both date bounds are inclusive. Each "? = 0 OR" pair takes the same value twice, so 0
        // switches that filter off. Example: company 3 and client 0 keep company 3's duplicates
        // for every client.
        query.append("AND (cvendupli >= ?) AND (cvendupli <= ?) ");
        query.append("AND (? = 0 OR (? = cempdupli)) ");
        query.append("AND (? = 0 OR (? = cclidupli)) ");

        // The table's helpers append after the fixed filters, in SQL clause order: extra
        // conditions, then ORDER BY, LIMIT and OFFSET. The semicolon goes last.
        tb_duplicatas.addWhere(query);
        tb_duplicatas.addOrderBy(query);
        tb_duplicatas.getLimit(query);
        tb_duplicatas.getOffset(query);

        query.append(";");

        try {
            Conexao.conectar();
            PreparedStatement statement = Conexao.getConnection().prepareStatement(query.toString());
            // Placeholders are bound in query order: from-date, to-date, company twice, client
            // twice. The dates go in as the text of each picker value.
            int i = 1;

            statement.setString(i++, dp_vencimentoDe.getValue().toString());
            statement.setString(i++, dp_vencimentoAte.getValue().toString());
            statement.setInt(i++, Globais.getInteger(Glo.GCEMP));
            statement.setInt(i++, Globais.getInteger(Glo.GCEMP));
            statement.setInt(i++, tf_cliente.getValor());
            statement.setInt(i++, tf_cliente.getValor());

            OmmegaLog.sql(statement);

            ResultSet resultSet = statement.executeQuery();

            while (resultSet.next()) {
                Model model = new Model();
                // Both ids, cisadupli and cidedupli, are stored although no column shows them,
                // because excluir passes them to the delete function. cidesaidas is selected but
                // not stored.
                model.put(resultSet,
                        new Mdl_Col[]{Mdl_Col_asduplicatas.cisadupli, Mdl_Col_asduplicatas.cidedupli,
                            Mdl_Col_asduplicatas.cvendupli, Mdl_Col_asaidas.cemisaidas, Mdl_Col_asduplicatas.cempdupli,
                            Mdl_Col_asduplicatas.cnprdupli, Mdl_Col_asduplicatas.cserdupli, Mdl_Col_asduplicatas.cclidupli,
                            Mdl_Col_aclientes.cnomecliente, Mdl_Col_asduplicatas.cvprdupli});
                tb_duplicatas.add(model);
            }

            // Selecting the first row gives excluir a target without a click.
            tb_duplicatas.getSelectionModel().selectFirst();

        } catch (NoQueryException | SQLException ex) {
            // A failed load shows an error and leaves in place any rows added before the failure.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    private void excluir() {
        // With nothing selected, a notice is shown and the method stops.
        Model item = tb_duplicatas.getItem();
        if (item == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }

        // Any answer but Yes cancels. The prompt shows series, client name and value in reais so
        // the user can check the row.
        if (MensagemConfirmacaoController.criar(getStage())
                .showAndWait("""
                                   Atenção: Esse procedimento exclui a duplicata manual das contas a receber do sistema.
                                   Confirma a exclusão da Duplicata?
                                   Série: %s
                                   Cliente: %s
                                   Valor: R$%s
                                   """.formatted(
                        item.getInteger(Mdl_Col_asduplicatas.cserdupli),
                        item.get(Mdl_Col_aclientes.cnomecliente),
                        Formatacao.REAIS.formata(item.getDouble(Mdl_Col_asduplicatas.cvprdupli))
                ),
                        TipoBotao.SIM, TipoBotao.NAO) != TipoBotao.SIM
        ) {
            return;
        }

        try {
            Conexao.conectar();
            // The delete runs in an explicit transaction. The function gets the duplicate id first
            // and the sale id second, and only the commit makes the delete permanent.
            Conexao.begin();

            String query = "SELECT exclui_duplicata_manual(?, ?);";

            PreparedStatement statement = Conexao.getConnection().prepareStatement(query);
            statement.setInt(1, item.getInteger(Mdl_Col_asduplicatas.cidedupli));
            statement.setInt(2, item.getInteger(Mdl_Col_asduplicatas.cisadupli));

            OmmegaLog.sql(statement);
            statement.execute();

            Conexao.commit();

            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(TipoMensagem.SUCESSO_EXCLUIR);
            // Reloading after the success message drops the deleted row and reselects the first
            // remaining one.
            atualizarTabela();
        } catch (NoQueryException | SQLException ex) {
            // Any failure rolls back the transaction and skips the reload, so the list still shows
            // the row.
            Conexao.rollback();
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(TipoMensagem.ERRO_REMOVER_RECURSO, ex);
        }
    }
}
