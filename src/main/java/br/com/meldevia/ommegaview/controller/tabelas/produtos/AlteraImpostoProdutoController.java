/*
 * Lists products from the aprodutos table and opens three bulk-edit windows, each given the rows
 * currently loaded in the table. The filter combo box picks one of two modes: a product-code range
 * or a single NCM code. In either mode, criaWhere supplies the SQL condition and criaQuery binds
 * its values, so the two must agree on mode and placeholder count. atualizarTabela rebuilds the
 * table whenever a filter field fires its action, the combo changes, the table calls it back, or a
 * bulk-edit window closes.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.exception.OmmegaViewException;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class AlteraImpostoProdutoController extends Controller {

    @FXML private LabelValor<String> lb_codigoNCM;
    @FXML private TextFieldValor<String> tf_codigoNCM;
    @FXML private CustomTableView<Model> tb_produto;
    @FXML private TableColumn<Model, String> tb_produto_codigo;
    @FXML private TableColumn<Model, String> tb_produto_descricao;
    @FXML private TableColumn<Model, String> tb_produto_ncm;
    @FXML private TableColumn<Model, String> tb_produto_tributacao;
    @FXML private ComboBoxValor<String, Integer> cb_filtroProdutos;
    @FXML private LabelValor<Integer> lb_produtoDe;
    @FXML private TextFieldValor<Integer> tf_produtoAte;
    @FXML private TextFieldValor<Integer> tf_produtoDe;
    @FXML private LabelValor<String> lb_produtoAte;
    @FXML private MaterialButton btn_alterarCstCsosn;
    @FXML private MaterialButton btn_alterarNCM;
    @FXML private MaterialButton btn_sair;
    @FXML private MaterialButton btn_alterarTributacaoProduto;

    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Tabela Altera Dados Produtos");
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_alterarCstCsosn, this::handleAlterarCstCsosn, KeyCode.F2);
        addButton(btn_alterarTributacaoProduto, this::handleAlterarTributacao, KeyCode.F6);
        addButton(btn_alterarNCM, this::handleAlterarNCM, KeyCode.F7);
        addButton(btn_sair, this::close, KeyCode.F12, KeyCode.ESCAPE);
    }

    /**
     * The edit window is modal, so the reload below runs only after it closes and picks up its
     * changes. It receives the rows of the last query, so edits reach exactly the products on
     * screen.
     */
    private void handleAlterarCstCsosn() {
        setTela(AlteraCstCsosnController.class, getStage(), true).showAndWait(tb_produto.getItems());
        atualizarTabela();
    }

    private void handleAlterarTributacao() {
        setTela(AlteraTributacaoProdutoController.class, getStage(), true).showAndWait(tb_produto.getItems());
        atualizarTabela();
    }

    private void handleAlterarNCM() {
        setTela(AlteraNCMController.class, getStage(), true).showAndWait(tb_produto.getItems());
        atualizarTabela();
    }

    @Override
    protected void iniciarTabelas() {
        // These four columns must match the Mdl_Col array read in atualizarTabela. A column bound
        // here but not read there stays empty.
        CustomTableView.setCol(tb_produto_codigo, Mdl_Col_aprodutos.ccodproduto);
        CustomTableView.setCol(tb_produto_descricao, Mdl_Col_aprodutos.cdesproduto);
        CustomTableView.setCol(tb_produto_ncm, Mdl_Col_aprodutos.i_apr_codigo_cnm);
        CustomTableView.setCol(tb_produto_tributacao, Mdl_Col_aprodutos.ctriproduto);

        tb_produto.setAlinhamentoManual(tb_produto_ncm, Pos.CENTER);
        // Registers atualizarTabela with the table so the table itself can ask for a reload.
        tb_produto.set(this::atualizarTabela);
    }

    @Override
    protected void iniciarComponentes() {
        // The values 0 and 1 are what criaWhere, criaQuery and the combo action test. 0 means code
        // range, and any other value means NCM.
        cb_filtroProdutos.add("Código do Produto", 0);
        cb_filtroProdutos.add("Código NCM", 1);
        cb_filtroProdutos.selectFirst();
        // Switching modes hides the other mode's inputs and resets them. Going back to code mode
        // after an NCM search leaves the range at 0 to 0, so only product 0 can match until the
        // user edits the range.
        cb_filtroProdutos.setAction(() -> {
            if (((Integer) ((ItemCombobox) cb_filtroProdutos.getValue()).getValue()) == 0) {
                tf_codigoNCM.setVisible(false);
                lb_codigoNCM.setVisible(false);
                tf_codigoNCM.setValor("");
                tf_produtoDe.setVisible(true);
                tf_produtoAte.setVisible(true);
                lb_produtoDe.setVisible(true);
                lb_produtoAte.setVisible(true);
                atualizarTabela();
            } else {
                tf_codigoNCM.setVisible(true);
                lb_codigoNCM.setVisible(true);
                tf_produtoDe.setVisible(false);
                tf_produtoAte.setVisible(false);
                lb_produtoDe.setVisible(false);
                lb_produtoAte.setVisible(false);
                tf_produtoDe.setValor(0);
                tf_produtoAte.setValor(0);
                atualizarTabela();
            }
        });
        // The initial range is 0 to 9999 inclusive. The NCM input starts empty and hidden to match
        // the first combo item, which is selected above.
        tf_produtoDe.setValor(0);
        tf_produtoAte.setValor(9999);
        tf_codigoNCM.setValor("");
        tf_produtoDe.setAction(this::atualizarTabela);
        tf_produtoAte.setAction(this::atualizarTabela);
        tf_codigoNCM.setAction(this::atualizarTabela);
        tf_codigoNCM.setValor("");
        tf_codigoNCM.setVisible(false);
        lb_codigoNCM.setVisible(false);
    }

    /**
     * The query has no fixed row list, so the table is cleared first. Each row keeps only the four
     * displayed columns. Any exception, including a bind error wrapped by criaQuery, is shown in a
     * message dialog. Rows read before the failure stay in the table.
     */
    private void atualizarTabela() {
        tb_produto.clear();

        StringBuilder query = new StringBuilder();

        query.append("select * from aprodutos").append("\n\n");
        query.append(criaWhere());

        // The table appends ORDER BY, LIMIT and OFFSET after the WHERE text. They must come in
        // that order for the statement to be valid SQL.
        tb_produto.addOrderBy(query);
        tb_produto.getLimit(query);
        tb_produto.getOffset(query);
        query.append(";");
        System.out.println("QUERY_PRINT: " + query);
        // Try-with-resources closes both the statement and the result set, even when binding or
        // reading fails.
        try (PreparedStatement statement = Conexao.get(query)) {
            criaQuery(statement);
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Model model = new Model();
                    model.put(resultSet, new Mdl_Col[]{Mdl_Col_aprodutos.ccodproduto,
                                                       Mdl_Col_aprodutos.cdesproduto,
                                                       Mdl_Col_aprodutos.i_apr_codigo_cnm,
                                                       Mdl_Col_aprodutos.ctriproduto});
                    tb_produto.add(model);
                }
            }
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex.getMessage());
        }
    }

    /**
     * Code mode produces two placeholders and NCM mode produces one. Both range ends are
     * inclusive: a range of 10 to 20 matches codes 10 through 20.
     */
    private String criaWhere() {
        if (((Integer) ((ItemCombobox) cb_filtroProdutos.getValue()).getValue()) == 0) {
            return "where ccodproduto >= ? and ccodproduto <= ?\n";
        } else {
            return "where i_apr_codigo_cnm = ?\n";
        }
    }

    /**
     * Binds the values positionally, in the order the placeholders appear in criaWhere. Any JDBC
     * error is rethrown as OmmegaViewException so atualizarTabela's dialog can show its message.
     */
    private PreparedStatement criaQuery(PreparedStatement statement) throws OmmegaViewException {
        try {
            if (((Integer) ((ItemCombobox) cb_filtroProdutos.getValue()).getValue()) == 0) {
                statement.setObject(1, tf_produtoDe.getValor());
                statement.setObject(2, tf_produtoAte.getValor());
            } else {
                statement.setObject(1, tf_codigoNCM.getValor());
            }

            return statement;
        } catch (Exception ex) {
            throw new OmmegaViewException(ex.getMessage());
        }
    }

    @Override
    public void showAndWait() {
        super.showAndWait();
    }
}
