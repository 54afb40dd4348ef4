/*
 * Lists fatura duplicatas, each joined with its fatura and customer, in a paged and sortable
 * table, and runs three actions on the selected row. The table's loader, registered in
 * iniciarTabelas, builds one query and adds the table's own ORDER BY, LIMIT and OFFSET to it, so
 * sorting and paging are done in the database. Each action first checks that a row is selected. It
 * then passes the duplicata code or the fatura code to another screen or helper, and refreshes the
 * table so the row shows its new payment state.
 */
package br.com.meldevia.ommegaview.controller.clientes.faturas;

import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_afatduplicata;
import br.com.meldevia.mkcode.models.Mdl_Col_afatura;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.classes.MetodosFatura;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

/**
 * Faturas Clientes: lists the duplicatas of the customers' faturas; pays the chosen one through
 * BaixaFatura, reverses its payment or reverses its whole fatura through MetodosFatura.
 */
public class ListaFaturasClientesController extends Controller {

    /**
     * Rows are Models keyed by the column constants and filled in atualizarTabela; the actions
     * read the selected row through getItem.
     */
    @FXML
    private CustomTableView<Model> tb_duplicatas;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_fatura;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_duplicata;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_cliente;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_vencimento;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_valor;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_pagamento;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_valorPago;
    @FXML
    private MaterialButton btn_baixar;
    @FXML
    private MaterialButton btn_estornarBaixa;
    @FXML
    private MaterialButton btn_estornarFatura;
    @FXML
    private MaterialButton btn_sair;

    @Override
    public void init() {
        setTitulo("Faturas Clientes");
    }

    @Override
    protected void iniciarBotoes() {
        // Each button is also bound to its keys: F5 to F7 run the three actions, and F12 or Escape
        // closes the window.
        addButton(btn_baixar, this::baixar, KeyCode.F5);
        addButton(btn_estornarBaixa, this::estornarBaixa, KeyCode.F6);
        addButton(btn_estornarFatura, this::estornarFatura, KeyCode.F7);
        addButton(btn_sair, this::close, KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarTabelas() {
        // Each column reads the Model value stored under the same constant that atualizarTabela
        // passes to put, so the two lists must stay in step; both value columns are formatted as
        // reais.
        CustomTableView.setCol(tb_duplicatas_col_fatura, Mdl_Col_afatura.i_afat_codigo);
        CustomTableView.setCol(tb_duplicatas_col_duplicata, Mdl_Col_afatduplicata.i_afad_codigo);
        CustomTableView.setCol(tb_duplicatas_col_cliente, Mdl_Col_aclientes.cnomecliente);
        CustomTableView.setCol(tb_duplicatas_col_vencimento, Mdl_Col_afatduplicata.d_afad_vencimento);
        CustomTableView.setCol(tb_duplicatas_col_valor, Mdl_Col_afatduplicata.n_afad_valor, Formatacao.REAIS);
        CustomTableView.setCol(tb_duplicatas_col_pagamento, Mdl_Col_afatduplicata.d_afad_pagamento);
        CustomTableView.setCol(tb_duplicatas_col_valorPago, Mdl_Col_afatduplicata.n_afad_valor_pago, Formatacao.REAIS);

        tb_duplicatas.setAlinhamentoManual(tb_duplicatas_col_vencimento, Pos.CENTER);
        tb_duplicatas.setAlinhamentoManual(tb_duplicatas_col_pagamento, Pos.CENTER);

        // Registers atualizarTabela as the table's loader, the query the table runs to fill
        // itself.
        tb_duplicatas.set(this::atualizarTabela);
    }

    private void atualizarTabela() {
        // Clears the table first, so a reload replaces the rows instead of adding to them.
        tb_duplicatas.clear();

        StringBuilder query = new StringBuilder();

        query.append("SELECT i_afat_codigo, i_afad_codigo, cnomecliente, d_afad_vencimento, n_afad_valor, ");
        query.append("d_afad_pagamento, n_afad_valor_pago ");
        query.append("FROM afatduplicata ");
        // The inner join drops duplicatas whose fatura row is missing; the LEFT JOIN keeps
        // duplicatas without a matching customer, with cnomecliente null.
        query.append("JOIN afatura ON i_afad_codigo_afat = i_afat_codigo ");
        query.append("LEFT JOIN aclientes ON i_afad_codigo_acl = ccodigo ");

        // The table adds its current sort, page size and page start, in the order SQL needs: ORDER
        // BY, then LIMIT, then OFFSET.
        tb_duplicatas.addOrderBy(query);
        tb_duplicatas.getLimit(query);
        tb_duplicatas.getOffset(query);
        query.append(";");

        try (PreparedStatement statement = Conexao.get(query)) {
            OmmegaLog.sql(statement);

            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Model model = new Model();
                    // The columns are listed in the same order as the SELECT list.
                    model.put(resultSet, Mdl_Col_afatura.i_afat_codigo, Mdl_Col_afatduplicata.i_afad_codigo,
                            Mdl_Col_aclientes.cnomecliente, Mdl_Col_afatduplicata.d_afad_vencimento,
                            Mdl_Col_afatduplicata.n_afad_valor, Mdl_Col_afatduplicata.d_afad_pagamento,
                            Mdl_Col_afatduplicata.n_afad_valor_pago);
                    tb_duplicatas.add(model);
                }
            }
        } catch (SQLException ex) {
            // A failed query shows an error instead of throwing, and the table stays empty because
            // it was cleared before the query.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    private void baixar() {
        // All three actions share this guard: with no row selected they show a notice and change
        // nothing.
        if (tb_duplicatas.getItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }

        // Opens BaixaFatura modally for the duplicata code and waits; the refresh after it runs
        // whether the payment was confirmed or not.
        setTela(BaixaFaturaController.class, getStage())
                .showAndWait(tb_duplicatas.getItem().getInteger(Mdl_Col_afatduplicata.i_afad_codigo));
        tb_duplicatas.atualizar();
    }

    private void estornarBaixa() {
        if (tb_duplicatas.getItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }

        // Reverses the payment of this duplicata alone, found by its code, with this window's
        // stage passed along.
        MetodosFatura.estornarBaixaFatura(tb_duplicatas.getItem().getInteger(Mdl_Col_afatduplicata.i_afad_codigo), getStage());
        tb_duplicatas.atualizar();
    }

    private void estornarFatura() {
        if (tb_duplicatas.getItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }

        // Passes the fatura code, not the duplicata code, so the reversal applies to the whole
        // fatura of the selected row.
        MetodosFatura.estornarFatura(tb_duplicatas.getItem().getInteger(Mdl_Col_afatura.i_afat_codigo), getStage());
        tb_duplicatas.atualizar();
    }
}
