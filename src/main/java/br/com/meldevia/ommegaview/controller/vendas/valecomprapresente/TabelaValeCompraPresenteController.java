/*
 * Lists the entries recorded in AHCONTAS with the description 'Vale Compra/Vale Presente' for a
 * date range and the current company, shows the sum of their credit values, and lets the user
 * create, print or delete one. Changing either date, and the table's own paging, sorting and
 * search, all call atualizarTabela. That method first refreshes the total through
 * controlaTotalVales and then reloads the rows. Both queries share the same filters, so the total
 * matches the set being listed. Actions that change data (include, reverse) reload the table once
 * they finish.
 */
package br.com.meldevia.ommegaview.controller.vendas.valecomprapresente;

import br.com.meldevia.mkcode.models.Mdl_Col_ahcontas;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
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
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class TabelaValeCompraPresenteController extends Controller {

    @FXML
    private LabelValor<String> lb_pesquisa;
    @FXML
    private LabelValor<Double> lb_totalVales;
    @FXML
    private TextFieldValor<String> tf_pesquisa;
    @FXML
    private CustomTableView<Model> tb_valeCompraPresente;
    @FXML
    private TableColumn<Model, String> tb_valeCompraPresente_col_codigo;
    @FXML
    private TableColumn<Model, String> tb_valeCompraPresente_col_valor;
    @FXML
    private TableColumn<Model, String> tb_valeCompraPresente_col_data;
    @FXML
    private TableColumn<Model, String> tb_valeCompraPresente_col_descricao;
    @FXML
    private CustomDatePicker dp_dataDe;
    @FXML
    private CustomDatePicker dp_dataAte;
    @FXML
    private MaterialButton btn_imprimir;
    @FXML
    private MaterialButton btn_incluir;
    @FXML
    private MaterialButton btn_imprimirVale;
    @FXML
    private MaterialButton btn_estornar;
    @FXML
    private MaterialButton btn_voltar;

    private int codigo = 0;

    @Override
    public void init() {
        setTitulo("Tabela Vale Compra/Vale Presente");
    }

    @Override
    protected void iniciarBotoes() {
        // Each action is bound to its button and a function key: F6 include, F2 list report, F7
        // single receipt, F8 reversal, and F12 or Escape to close.
        addButton(btn_incluir, () -> handleIncluir(), KeyCode.F6);
        addButton(btn_imprimir, () -> handleImprimir(), KeyCode.F2);
        addButton(btn_imprimirVale, () -> handleImprimeVale(), KeyCode.F7);
        addButton(btn_estornar, () -> handleEstornar(), KeyCode.F8);
        addButton(btn_voltar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarComponentes() {
        // Both pickers start on the current date from DataWrapper, so the first load shows only
        // today's entries, and any change to either date reloads the total and the rows.
        dp_dataDe.setValue(DataWrapper.get().dataAtual);
        dp_dataDe.setAction(() -> atualizarTabela());

        dp_dataAte.setValue(DataWrapper.get().dataAtual);
        dp_dataAte.setAction(() -> atualizarTabela());
    }

    @Override
    protected void iniciarTabelas() {

        // Columns read their values by model column key, so the Model built in atualizarTabela
        // must hold these four keys; the descricao column shows cobservacaohistorico, because the
        // description itself is always the fixed text the query filters on.
        CustomTableView.setCol(tb_valeCompraPresente_col_codigo, Mdl_Col_ahcontas.idhistorico);
        CustomTableView.setCol(tb_valeCompraPresente_col_valor, Mdl_Col_ahcontas.cvalorcreditohistorico);
        CustomTableView.setCol(tb_valeCompraPresente_col_data, Mdl_Col_ahcontas.cdatahistorico);
        CustomTableView.setCol(tb_valeCompraPresente_col_descricao, Mdl_Col_ahcontas.cobservacaohistorico);

        // The table calls atualizarTabela itself when it pages, sorts or searches, using
        // lb_pesquisa and tf_pesquisa as its search controls.
        tb_valeCompraPresente.set(this::atualizarTabela, lb_pesquisa, tf_pesquisa);

    }

    private void atualizarTabela() {
        // The total is computed before the rows and without paging, so it covers the whole
        // filtered range, not only the visible page.
        controlaTotalVales();
        tb_valeCompraPresente.clear();
        StringBuilder query = new StringBuilder();
        // Both date bounds are inclusive, and the company clause receives the current company code
        // twice, so a code of 0 matches every company; requiring i_ahc_codigo_ahc_original to be
        // null or 0 lists only originating entries, not the rows that point to one of them.
        query.append("\n"
                + "SELECT A.IDHISTORICO, A.CDESCRICAOHISTORICO,\n"
                + "A.CVALORCREDITOHISTORICO, A.CDATAHISTORICO, A.COBSERVACAOHISTORICO\n"
                + "FROM AHCONTAS A\n"
                + "WHERE ( cdatahistorico >= ? and cdatahistorico  <= ? )\n"
                + "and (? = ccodigoemprehistorico or 0 = ? )\n"
                + "and i_ahc_contr_vale_compra = 1\n"
                + "and coalesce(i_ahc_codigo_ahc_original,0) = 0\n"
                + "and cdescricaohistorico = 'Vale Compra/Vale Presente'\n"
                + "\n");
        // The table appends its sort and paging clauses after the WHERE text, and they must come
        // in this order.
        tb_valeCompraPresente.addOrderBy(query);
        tb_valeCompraPresente.getLimit(query);
        tb_valeCompraPresente.getOffset(query);

        try (PreparedStatement statement = Conexao.get(query)) {
            // Parameters are bound by position: the from date, the to date, then the company code
            // twice for the two placeholders of the company clause.
            int i = 1;
            statement.setObject(i++, dp_dataDe.getValue());
            statement.setObject(i++, dp_dataAte.getValue());
            statement.setObject(i++, Globais.getInteger(Glo.GCEMP));
            statement.setObject(i++, Globais.getInteger(Glo.GCEMP));

            try (ResultSet resultSet = statement.executeQuery()) {

                while (resultSet.next()) {
                    Model model = new Model();
                    // Only the four columns the table shows are copied into each row model.
                    model.put(resultSet, Mdl_Col_ahcontas.idhistorico, Mdl_Col_ahcontas.cvalorcreditohistorico,
                            Mdl_Col_ahcontas.cdatahistorico, Mdl_Col_ahcontas.cobservacaohistorico);

                    tb_valeCompraPresente.add(model);

                }
            }
        } catch (Exception ex) {
            // On any failure the error is shown in a dialog, and the table keeps whatever rows
            // were added before it.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    private void handleIncluir() {
        // Blocks until the GerarValeCompraPresenteController screen closes, then reloads so that a
        // newly created entry appears.
        setTela(GerarValeCompraPresenteController.class, getStage(), false).showAndWait();
        atualizarTabela();
    }

    private void handleEstornar() {
        // A selected row is required; without one the user is warned and nothing is deleted.
        if (tb_valeCompraPresente.getItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhum item selecionado.");
            return;
        }
        int idhistorico = tb_valeCompraPresente.getItem().getInteger(Mdl_Col_ahcontas.idhistorico);

        // A single statement deletes the selected entry and every vale row whose
        // i_ahc_codigo_ahc_original points to it; for example, selecting id 42 also removes the
        // rows whose original code is 42.
        String query = "\n"
                + "DELETE FROM AHCONTAS WHERE (\n"
                + "i_ahc_contr_vale_compra = 1 and idhistorico = ? ) or\n"
                + "( i_ahc_contr_vale_compra = 1 and i_ahc_codigo_ahc_original = ? );\n"
                + "\n";

        try (PreparedStatement statement = Conexao.get(query)) {
            statement.setObject(1, idhistorico);
            statement.setObject(2, idhistorico);

            // The statement is logged and run inside an explicit transaction, and on any failure
            // the transaction is rolled back before the error is shown.
            Conexao.begin();
            OmmegaLog.sql(statement);
            statement.execute();
            Conexao.commit();
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.EXCLUIR);
            atualizarTabela();
        } catch (Exception ex) {
            Conexao.rollback();
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro acessar recurso no delete. %s", ex);
        }
    }

    private void handleImprimeVale() {
        if (tb_valeCompraPresente.getItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhum item selecionado.");
            return;
        }
        Map<String, Object> parametros = new HashMap<>();

        // The receipt report receives only the selected row's id, under the key idHistorico.
        parametros.put("idHistorico", tb_valeCompraPresente.getItem().getInteger(Mdl_Col_ahcontas.idhistorico));

        FuncaoRelatorio.visualizarPDF(stage, "NOT-Comprovante-ValeCompraPresente", parametros);

    }

    private void handleImprimir() {
        if (tb_valeCompraPresente.getItems() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhum item selecionado.");
            return;
        }
        Map<String, Object> parametros = new HashMap<>();

        // The list report gets the company code and each date twice: dataDe and dataAte in
        // DATA_JASPER format, and the View keys as dd/MM/yyyy text.
        parametros.put("codEmpresaView", Globais.get(Glo.GCEMP));
        parametros.put("dataDe", Formatacao.DATA_JASPER.formata(dp_dataDe));
        parametros.put("dataDeView", Formatacao.DATA_PARA_DD_MM_AAAA.formata(dp_dataDe.getValue()));
        parametros.put("dataAte", Formatacao.DATA_JASPER.formata(dp_dataAte));
        parametros.put("dataAteView", Formatacao.DATA_PARA_DD_MM_AAAA.formata(dp_dataAte.getValue()));

        FuncaoRelatorio.visualizarPDF(stage, "NOT-Lista-ValeComprasPresente", parametros);
    }

    /**
     * Sums the credit values with the same WHERE clause and parameter order as atualizarTabela,
     * but with no paging, and writes the result to lb_totalVales.
     */
    private void controlaTotalVales() {
        String query = "\n"
                + "SELECT Sum(A.CValorCreditoHistorico)\n"
                + "FROM AHCONTAS A\n"
                + "WHERE ( cdatahistorico >= ? and cdatahistorico  <= ?)\n"
                + "and (? = ccodigoemprehistorico or 0 = ? )\n"
                + "and i_ahc_contr_vale_compra = 1\n"
                + "and coalesce(i_ahc_codigo_ahc_original,0) = 0\n"
                + "and cdescricaohistorico = 'Vale Compra/Vale Presente'\n"
                + "\n";

        try (PreparedStatement statement = Conexao.get(query)) {
            int i = 1;
            statement.setObject(i++, dp_dataDe.getValue());
            statement.setObject(i++, dp_dataAte.getValue());
            statement.setObject(i++, Globais.getInteger(Glo.GCEMP));
            statement.setObject(i++, Globais.getInteger(Glo.GCEMP));

            try (ResultSet resultSet = statement.executeQuery()) {

                // A SUM query always returns one row; when no entry matches, the sum is SQL NULL
                // and getDouble yields 0, so the label shows zero.
                resultSet.next();

                lb_totalVales.setValor(resultSet.getDouble(1));
            }
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }
}
