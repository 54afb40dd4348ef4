/*
 * Fills a paged, searchable table with the card payments that sales recorded for the current
 * company, read straight from ahcontas joined to afavorecidos. iniciarTabelas binds each column to
 * a model column and hands atualizarTabela to the table as its loader, together with the search
 * label and field. The loader appends the table's own filter, sort, limit and offset clauses to a
 * fixed query, binds the company code from Globais.COD_EMPR and refills the table row by row.
 */
package br.com.meldevia.ommegaview.controller.vendas;

import br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos;
import br.com.meldevia.mkcode.models.Mdl_Col_ahcontas;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;

/**
 * Lists the card transactions made through TEF as the sales recorded them: the ahcontas entries of
 * the current company whose payment form (afavorecidos.ctef_cheque = 1) is a TEF one. The sale
 * stores the card network in s_ahc_numero_conta_banco and the authorization in
 * cdocumentohistorico (NotaFiscalController.setAhcontasTEF).
 */
public class TransacoesController extends Controller {

    @FXML private LabelValor<String>            lb_pesquisa;
    @FXML private TextFieldValor<String>        tf_pesquisa;

    @FXML private CustomTableView<Model>        tb_transacoes;
    @FXML private TableColumn<Model, String>    tb_transacoes_col_data;
    @FXML private TableColumn<Model, String>    tb_transacoes_col_transacao;
    @FXML private TableColumn<Model, String>    tb_transacoes_col_venda;
    @FXML private TableColumn<Model, String>    tb_transacoes_col_descricao;
    @FXML private TableColumn<Model, String>    tb_transacoes_col_cliente;
    @FXML private TableColumn<Model, String>    tb_transacoes_col_formaPagto;
    @FXML private TableColumn<Model, String>    tb_transacoes_col_rede;
    @FXML private TableColumn<Model, String>    tb_transacoes_col_autorizacao;
    @FXML private TableColumn<Model, String>    tb_transacoes_col_valor;
    @FXML private TableColumn<Model, String>    tb_transacoes_col_ide;

    @FXML private MaterialButton                btn_sair;

    @Override
    public void init() {
        setTitulo("Transa\u00e7\u00f5es");
    }

    @Override
    protected void iniciarBotoes() {
        addButtonSair(btn_sair);
    }

    @Override
    protected void iniciarTextFields() {
        tf_pesquisa.setValor("");
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_transacoes_col_data, Mdl_Col_ahcontas.cdatahistorico, Formatacao.DATA_PARA_DD_MM_AAAA);
        CustomTableView.setCol(tb_transacoes_col_transacao, Mdl_Col_ahcontas.i_ahc_ide_transacao_fin);
        CustomTableView.setCol(tb_transacoes_col_venda, Mdl_Col_ahcontas.cidesaivenhist);
        CustomTableView.setCol(tb_transacoes_col_descricao, Mdl_Col_ahcontas.cdescricaohistorico);
        // The Cliente column is bound to cobservacaohistorico, not to a customer key, so it shows
        // whatever text that column holds.
        CustomTableView.setCol(tb_transacoes_col_cliente, Mdl_Col_ahcontas.cobservacaohistorico);
        // The payment form name comes from the joined afavorecidos row, so each model built in
        // atualizarTabela also carries a column of another table.
        CustomTableView.setCol(tb_transacoes_col_formaPagto, Mdl_Col_afavorecidos.cnomefavorecido);
        CustomTableView.setCol(tb_transacoes_col_rede, Mdl_Col_ahcontas.s_ahc_numero_conta_banco);
        CustomTableView.setCol(tb_transacoes_col_autorizacao, Mdl_Col_ahcontas.cdocumentohistorico);
        // Only the credit amount is selected and shown.
        CustomTableView.setCol(tb_transacoes_col_valor, Mdl_Col_ahcontas.cvalorcreditohistorico, Formatacao.REAIS);
        CustomTableView.setCol(tb_transacoes_col_ide, Mdl_Col_ahcontas.idhistorico);
        CustomTableView.setOrdenacaoData(tb_transacoes_col_data);

        // Passing a method reference instead of a table lets this custom query, with its join,
        // fill the list while the table still drives search through lb_pesquisa and tf_pesquisa.
        tb_transacoes.set(this::atualizarTabela, lb_pesquisa, tf_pesquisa);
    }

    /**
     * One page of the list, with the table's own search, order, limit and offset.
     */
    private void atualizarTabela() {
        StringBuilder query = new StringBuilder();
        query.append("SELECT A.cdatahistorico, A.i_ahc_ide_transacao_fin, A.cidesaivenhist, A.cdescricaohistorico, A.cobservacaohistorico, ");
        query.append("B.cnomefavorecido, A.s_ahc_numero_conta_banco, A.cdocumentohistorico, A.cvalorcreditohistorico, A.idhistorico ");
        query.append("FROM ahcontas A INNER JOIN afavorecidos B ON A.ccodigofavorecidohistorico = B.ccodigofavorecido ");
        // The company code is the first and only placeholder bound here; it stays parameter 1
        // because this fixed WHERE comes before everything the table appends.
        query.append("WHERE B.ctef_cheque = 1 AND A.ccodigoemprehistorico = ? ");
        // The order is fixed by SQL: filter, then ORDER BY, then LIMIT, then OFFSET; moving any of
        // these calls would produce an invalid statement.
        tb_transacoes.addWhere(query);
        tb_transacoes.addOrderBy(query);
        tb_transacoes.getLimit(query);
        tb_transacoes.getOffset(query);
        query.append(";");

        // Clearing comes before the query, so a failed query leaves the table empty instead of
        // showing the previous page.
        tb_transacoes.clear();
        try (PreparedStatement statement = Conexao.get(query)) {
            // getInteger gives 0 when the company was never loaded, so the list then matches only
            // ahcontas rows whose company is 0.
            statement.setInt(1, Globais.getInteger(Glo.COD_EMPR));
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    // Each row becomes an ahcontas model even though one of its values, the
                    // payment form name, belongs to afavorecidos.
                    Model model = new Model(Mdl_Tables.ahcontas);
                    // Same order as the SELECT list.
                    model.put(resultSet, new Mdl_Col[]{
                        Mdl_Col_ahcontas.cdatahistorico,
                        Mdl_Col_ahcontas.i_ahc_ide_transacao_fin,
                        Mdl_Col_ahcontas.cidesaivenhist,
                        Mdl_Col_ahcontas.cdescricaohistorico,
                        Mdl_Col_ahcontas.cobservacaohistorico,
                        Mdl_Col_afavorecidos.cnomefavorecido,
                        Mdl_Col_ahcontas.s_ahc_numero_conta_banco,
                        Mdl_Col_ahcontas.cdocumentohistorico,
                        Mdl_Col_ahcontas.cvalorcreditohistorico,
                        Mdl_Col_ahcontas.idhistorico
                    });
                    tb_transacoes.add(model);
                }
            }
        } catch (SQLException ex) {
            // SQL errors are shown in a dialog and not rethrown, so the table simply stays empty.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }
}
