/*
 * Shows a read-only detail window for one pre-sale, identified by the integer code passed to
 * showAndWait. showAndWait stores that code in a field and fills the header labels and observation
 * from one joined query. It then counts and sums the items and finally opens the window. Three
 * tables (items, payment means, instalments) are each given a refresh method that rebuilds their
 * rows from a parameterised query filtered by the same stored code, with ordering and paging
 * clauses added by the table component. SQL errors in any query are shown in an error dialog
 * instead of being propagated.
 */
package br.com.meldevia.ommegaview.controller.consultas;

import br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos;
import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_item_pv;
import br.com.meldevia.mkcode.models.Mdl_Col_pagamento_pv;
import br.com.meldevia.mkcode.models.Mdl_Col_prestacao_pv;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.core.menucontexto.MenuDeContextoPaf;
import br.com.meldevia.ommegaview.util.classes.Metodos;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.utilformatavalida.Formatacao;

import static br.com.meldevia.trollcomponent.CustomTableView.setCol;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextArea;

public class DetalhePreVendaController extends Controller {

    @FXML
    private LabelValor<String> lb_dadosPreVenda_numeroPv;
    @FXML
    private LabelValor<String> lb_dadosPreVenda_cliente;
    @FXML
    private LabelValor<String> lb_dadosPreVenda_tabelaPreco;
    @FXML
    private LabelValor<String> lb_dadosPreVenda_data;
    @FXML
    private LabelValor<String> lb_dadosPreVenda_emissor;
    @FXML
    private LabelValor<String> lb_dadosPreVenda_vendedor;
    @FXML
    private LabelValor<String> lb_dadosPreVenda_condicaoPagto;

    @FXML
    private LabelValor<Double> lb_valores_desconto;
    @FXML
    private LabelValor<Double> lb_valores_acrescimo;
    @FXML
    private LabelValor<Double> lb_valores_juros;
    @FXML
    private LabelValor<Double> lb_valores_valorTotal;

    @FXML
    private TextArea ta_observacao_observacao;

    @FXML
    private MaterialButton btn_menuFiscal;

    @FXML
    private CustomTableView<Model> tb_itens;
    @FXML
    private TableColumn<Model, String> tb_itens_col_seq;
    @FXML
    private TableColumn<Model, String> tb_itens_col_produto;
    @FXML
    private TableColumn<Model, String> tb_itens_col_descricao;
    @FXML
    private TableColumn<Model, String> tb_itens_col_un;
    @FXML
    private TableColumn<Model, String> tb_itens_col_quantidade;
    @FXML
    private TableColumn<Model, String> tb_itens_col_valorUnitario;
    @FXML
    private TableColumn<Model, String> tb_itens_col_subtotal;
    @FXML
    private TableColumn<Model, String> tb_itens_col_valorTotal;
    @FXML
    private TableColumn<Model, String> tb_itens_col_desconto;
    @FXML
    private TableColumn<Model, String> tb_itens_col_acrescimo;
    @FXML
    private TableColumn<Model, String> tb_itens_col_ideItem;
    @FXML
    private TableColumn<Model, String> tb_itens_col_codBarras;

    @FXML
    private LabelValor<Integer> lb_numeroItens;

    @FXML
    private LabelValor<Double> lb_valorTotalItens;

    @FXML
    private CustomTableView<Model> tb_meiosPagamento;
    @FXML
    private TableColumn<Model, String> tb_meiosPagamento_col_favorecido;
    @FXML
    private TableColumn<Model, String> tb_meiosPagamento_col_descricao;
    @FXML
    private TableColumn<Model, String> tb_meiosPagamento_col_valorPago;
    @FXML
    private TableColumn<Model, String> tb_meiosPagamento_col_idePagto;

    @FXML
    private CustomTableView<Model> tb_prestacoes;
    @FXML
    private TableColumn<Model, String> tb_prestacoes_col_numero;
    @FXML
    private TableColumn<Model, String> tb_prestacoes_col_vencimento;
    @FXML
    private TableColumn<Model, String> tb_prestacoes_col_valorPrestacao;

    @FXML
    private MaterialButton btn_sair;

    /**
     * Key of the pre-sale on display and the only bind parameter of every query here; it holds 0
     * until showAndWait assigns it, so any query run before then filters by 0.
     */
    private int codigo = 0;

    /**
     * Sets the fixed window title that every showing of this detail view uses.
     */
    @Override
    public void init() {
        setTitulo("Detalhe de Pré-Venda");
    }

    @Override
    public void setTitulo(String p_titulo) {
        setTituloSimples(p_titulo);
    }

    /**
     * The fiscal menu button is registered like the exit button, but its visibility depends on
     * whether a context menu is available when the buttons are set up.
     */
    @Override
    protected void iniciarBotoes() {
        addButtonMenuContextoPaf(btn_menuFiscal);

        addButtonSair(btn_sair);

        btn_menuFiscal.setVisible(MenuDeContextoPaf.getMenu() != null);
    }

    /**
     * Applies formatting only: the date label gets a dd/mm/yyyy formatter, and the four value
     * labels plus the item total label get a currency formatter, so setValor calls later receive
     * raw values.
     */
    @Override
    protected void iniciarComponentes() {
        ta_observacao_observacao.setEditable(false);

        lb_dadosPreVenda_data.setFormatacao(Formatacao.DATA_PARA_DD_MM_AAAA);

        lb_valores_desconto.setFormatacao(Formatacao.REAIS);
        lb_valores_acrescimo.setFormatacao(Formatacao.REAIS);
        lb_valores_juros.setFormatacao(Formatacao.REAIS);
        lb_valores_valorTotal.setFormatacao(Formatacao.REAIS);

        lb_valorTotalItens.setFormatacao(Formatacao.REAIS);
    }

    /**
     * Binds each column to a model column key; the refresh methods below put rows under these same
     * keys, so a column's key and the key used in the matching put call must stay in step.
     */
    @Override
    protected void iniciarTabelas() {
        setCol(tb_itens_col_seq, Mdl_Col_item_pv.i_itv_numero_item);
        setCol(tb_itens_col_produto, Mdl_Col_aprodutos.ccodproduto);
        setCol(tb_itens_col_descricao, Mdl_Col_aprodutos.cdesproduto);
        setCol(tb_itens_col_un, Mdl_Col_item_pv.s_itv_unidade);
        setCol(tb_itens_col_quantidade, Mdl_Col_item_pv.n_itv_quantidade);
        setCol(tb_itens_col_valorUnitario, Mdl_Col_item_pv.n_itv_valor_unitario);
        setCol(tb_itens_col_subtotal, Mdl_Col_item_pv.n_itv_sub_total);
        setCol(tb_itens_col_valorTotal, Mdl_Col_item_pv.n_itv_valor_total);
        setCol(tb_itens_col_desconto, Mdl_Col_item_pv.n_itv_desconto);
        setCol(tb_itens_col_acrescimo, Mdl_Col_item_pv.n_itv_acrescimo);
        setCol(tb_itens_col_ideItem, Mdl_Col_item_pv.i_itv_codigo);
        setCol(tb_itens_col_codBarras, Mdl_Col_aprodutos.cbarproduto);
        // Hands the items table its refresh routine, which the table component calls to reload its
        // rows.
        tb_itens.set(this::atualizarTabelaItens);

        setCol(tb_meiosPagamento_col_favorecido, Mdl_Col_afavorecidos.ccodigofavorecido);
        setCol(tb_meiosPagamento_col_descricao, Mdl_Col_afavorecidos.cnomefavorecido);
        setCol(tb_meiosPagamento_col_valorPago, Mdl_Col_pagamento_pv.n_pgp_valor);
        setCol(tb_meiosPagamento_col_idePagto, Mdl_Col_pagamento_pv.i_pgp_codigo);
        tb_meiosPagamento.set(this::atualizarTabelaMeiosPagamento);

        setCol(tb_prestacoes_col_numero, Mdl_Col_prestacao_pv.i_pgp_numero);
        setCol(tb_prestacoes_col_vencimento, Mdl_Col_prestacao_pv.d_pgp_vencimento);
        setCol(tb_prestacoes_col_valorPrestacao, Mdl_Col_prestacao_pv.n_pgp_valor);
        tb_prestacoes.set(this::atualizarTabelaPrestacoes);
    }

    /**
     * Reloads the items of the current pre-sale: it clears the table, then adds one Model per item
     * row. The LEFT OUTER JOIN keeps items whose product code has no match in aprodutos, leaving
     * the product code, description and barcode empty for those rows.
     */
    private void atualizarTabelaItens() {
        tb_itens.clear();
        StringBuilder query = new StringBuilder();
        query.append("SELECT A.i_itv_numero_item, B.ccodproduto, B.cdesproduto, A.s_itv_unidade, A.n_itv_quantidade, A.n_itv_valor_unitario, ");
        query.append("A.n_itv_sub_total, A.n_itv_valor_total, A.n_itv_desconto, A.n_itv_acrescimo, A.i_itv_codigo, B.cbarproduto ");
        query.append("FROM item_pv A LEFT OUTER JOIN aprodutos B ON A.i_itv_codigo_apr = B.ccodproduto WHERE i_itv_codigo_pvd = ? ");
        // The table appends its ordering clause, then limit, then offset, so ORDER BY precedes the
        // paging clauses; the closing semicolon must come after all three.
        tb_itens.addOrderBy(query);
        tb_itens.getLimit(query);
        tb_itens.getOffset(query);
        query.append(";");

        try (
            PreparedStatement statement = Conexao.get(query);) {
            // Binds the stored pre-sale code to the single placeholder in the WHERE clause.
            statement.setInt(1, codigo);
            OmmegaLog.sql(statement);
            try (
                ResultSet resultset = statement.executeQuery();) {
                while (resultset.next()) {
                    Model model = new Model(Mdl_Tables.item_pv);

                    // Column keys are listed in the same order as the SELECT list, mixing item_pv
                    // and aprodutos keys to match the joined result.
                    model.put(resultset, new Mdl_Col[]{
                        Mdl_Col_item_pv.i_itv_numero_item,
                        Mdl_Col_aprodutos.ccodproduto,
                        Mdl_Col_aprodutos.cdesproduto,
                        Mdl_Col_item_pv.s_itv_unidade,
                        Mdl_Col_item_pv.n_itv_quantidade,
                        Mdl_Col_item_pv.n_itv_valor_unitario,
                        Mdl_Col_item_pv.n_itv_sub_total,
                        Mdl_Col_item_pv.n_itv_valor_total,
                        Mdl_Col_item_pv.n_itv_desconto,
                        Mdl_Col_item_pv.n_itv_acrescimo,
                        Mdl_Col_item_pv.i_itv_codigo,
                        Mdl_Col_aprodutos.cbarproduto
                    });

                    tb_itens.add(model);
                }
            }
        }
        catch (SQLException ex) {
            // The failure is shown to the user and not rethrown; rows added before the error stay
            // in the table because it was cleared before the query.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    /**
     * Reloads the payment means of the current pre-sale. The left join with afavorecidos keeps
     * payments whose payee code has no match, with empty payee code and name.
     */
    private void atualizarTabelaMeiosPagamento() {
        tb_meiosPagamento.clear();
        StringBuilder query = new StringBuilder();
        query.append("SELECT B.ccodigofavorecido, B.cnomefavorecido, A.n_pgp_valor, A.i_pgp_codigo ");
        query.append("FROM pagamento_pv A LEFT OUTER JOIN afavorecidos B ON A.i_pgp_codigo_afo = B.ccodigofavorecido WHERE i_pgp_codigo_pvd = ? ");
        tb_meiosPagamento.addOrderBy(query);
        tb_meiosPagamento.getLimit(query);
        tb_meiosPagamento.getOffset(query);
        // The terminator is added only after the table's ordering and paging clauses, as in the
        // items query.
        query.append(";");

        try (
            PreparedStatement statement = Conexao.get(query);) {
            statement.setInt(1, codigo);
            OmmegaLog.sql(statement);
            try (
                ResultSet resultset = statement.executeQuery();) {
                while (resultset.next()) {
                    // Rows are tagged with the pagamento_pv table even though two of their four
                    // values come from afavorecidos.
                    Model model = new Model(Mdl_Tables.pagamento_pv);

                    model.put(resultset, new Mdl_Col[]{
                        Mdl_Col_afavorecidos.ccodigofavorecido,
                        Mdl_Col_afavorecidos.cnomefavorecido,
                        Mdl_Col_pagamento_pv.n_pgp_valor,
                        Mdl_Col_pagamento_pv.i_pgp_codigo
                    });

                    tb_meiosPagamento.add(model);
                }
            }
        }
        catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    /**
     * Reloads the instalments from prestacao_pv alone, with no join. The instalment code is stored
     * in each Model although no column is bound to it, alongside number, due date and value.
     */
    private void atualizarTabelaPrestacoes() {
        tb_prestacoes.clear();
        StringBuilder query = new StringBuilder();
        query.append("SELECT i_pgp_codigo, i_pgp_numero, d_pgp_vencimento, n_pgp_valor FROM prestacao_pv WHERE i_pgp_codigo_pvd = ? ");
        tb_prestacoes.addOrderBy(query);
        tb_prestacoes.getLimit(query);
        tb_prestacoes.getOffset(query);
        query.append(";");

        try (
            PreparedStatement statement = Conexao.get(query);) {
            statement.setInt(1, codigo);
            OmmegaLog.sql(statement);
            try (
                ResultSet resultset = statement.executeQuery();) {
                while (resultset.next()) {
                    Model model = new Model(Mdl_Tables.prestacao_pv);

                    model.put(resultset, new Mdl_Col[]{
                        Mdl_Col_prestacao_pv.i_pgp_codigo,
                        Mdl_Col_prestacao_pv.i_pgp_numero,
                        Mdl_Col_prestacao_pv.d_pgp_vencimento,
                        Mdl_Col_prestacao_pv.n_pgp_valor
                    });

                    tb_prestacoes.add(model);
                }
            }
        }
        catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    /**
     * Stores the code first because calculaTotais and all three table refresh methods read the
     * field instead of taking a parameter.
     */
    public void showAndWait(int codigo) {
        this.codigo = codigo;

        StringBuilder query = new StringBuilder();
        query.append("SELECT i_pvd_codigo, s_pvd_numero, i_pvd_codigo_acl, cnomecliente, i_pvd_tabela_preco, d_pvd_data, i_pvd_codigo_tse, ");
        query.append("cdesserie, i_pvd_codigo_tve, cnomvendedor, i_pvd_codigo_tfo, cdesformapgto, n_pvd_desconto, n_pvd_acrescimo_subtotal, ");
        query.append("n_pvd_juros, n_pvd_valor_total, s_pvd_obs ");
        query.append("FROM pre_vendas ");
        // LEFT JOINs let the pre-sale load even when its client, series, seller or payment form
        // has no matching row; the matching names then come back null.
        query.append("LEFT JOIN aclientes ON i_pvd_codigo_acl = ccodigo ");
        query.append("LEFT JOIN tseriesnf ON i_pvd_codigo_tse = cserserie ");
        query.append("LEFT JOIN tvendedores ON i_pvd_codigo_tve = ccodvendedor ");
        query.append("LEFT JOIN tformapagto ON i_pvd_codigo_tfo = ccodformapgto ");
        query.append("WHERE i_pvd_codigo = ?;");

        try (PreparedStatement statement = Conexao.get(query);) {
            statement.setInt(1, codigo);
            OmmegaLog.sql(statement);

            try (ResultSet resultSet = statement.executeQuery();) {
                // At most one row is read; if no pre-sale has this code, the labels keep whatever
                // they held before, yet totals are still computed and the window still opens.
                if (resultSet.next()) {
                    lb_dadosPreVenda_numeroPv.setValor(resultSet.getString("s_pvd_numero"));
                    // Client, issuer, seller and payment condition each combine the stored code
                    // and its looked-up name as "code - name", for example 15 and a client name
                    // give "15 - " followed by that name.
                    lb_dadosPreVenda_cliente.setValor(resultSet.getString("i_pvd_codigo_acl") + " - " + resultSet.getString("cnomecliente"));
                    // The stored price table number is turned into a display name by
                    // Metodos.getNomeTabelaPreco.
                    lb_dadosPreVenda_tabelaPreco.setValor(Metodos.getNomeTabelaPreco(resultSet.getInt("i_pvd_tabela_preco")));
                    // The date is passed as the database string; turning it into dd/mm/yyyy is
                    // left to the formatter set in iniciarComponentes.
                    lb_dadosPreVenda_data.setValor(resultSet.getString("d_pvd_data"));

                    lb_dadosPreVenda_emissor.setValor(resultSet.getString("i_pvd_codigo_tse") + " - " + resultSet.getString("cdesserie"));
                    lb_dadosPreVenda_vendedor.setValor(resultSet.getString("i_pvd_codigo_tve") + " - " + resultSet.getString("cnomvendedor"));
                    lb_dadosPreVenda_condicaoPagto.setValor(resultSet.getString("i_pvd_codigo_tfo") + " - " + resultSet.getString("cdesformapgto"));

                    // ResultSet.getDouble returns 0 for SQL NULL, so a missing discount,
                    // surcharge, interest or total shows as zero.
                    lb_valores_desconto.setValor(resultSet.getDouble("n_pvd_desconto"));
                    lb_valores_acrescimo.setValor(resultSet.getDouble("n_pvd_acrescimo_subtotal"));
                    lb_valores_juros.setValor(resultSet.getDouble("n_pvd_juros"));
                    lb_valores_valorTotal.setValor(resultSet.getDouble("n_pvd_valor_total"));

                    ta_observacao_observacao.setText(resultSet.getString("s_pvd_obs"));
                }
            }
        }
        catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }

        // Runs even if the header query failed, since the catch above does not return.
        calculaTotais();

        // Opening the window comes last so every label is filled before it is shown.
        super.showAndWait();
    }

    /**
     * Computes item count and item total with an aggregate over all items of the pre-sale,
     * independent of the items table's paging. For example, items worth 10.00, 5.50 and 4.50 give
     * 3 and 20.00. With no items, count is 0 and sum is NULL, which getDouble reads as 0.0.
     */
    private void calculaTotais() {
        StringBuilder query = new StringBuilder();
        query.append("SELECT count(A.i_itv_codigo) AS numero_itens, sum(A.n_itv_valor_total) AS valor_total ");
        // No ORDER BY, LIMIT or OFFSET is appended here, unlike the table queries, so the totals
        // always cover the whole pre-sale.
        query.append("FROM item_pv A LEFT OUTER JOIN aprodutos B ON A.i_itv_codigo_apr = B.ccodproduto WHERE i_itv_codigo_pvd = ?;");

        try (PreparedStatement statement = Conexao.get(query);) {
            statement.setInt(1, codigo);
            OmmegaLog.sql(statement);

            try (ResultSet resultSet = statement.executeQuery();) {
                // An aggregate query without GROUP BY returns exactly one row, so this branch runs
                // whenever the query succeeds.
                if (resultSet.next()) {
                    lb_numeroItens.setValor(resultSet.getInt("numero_itens"));
                    lb_valorTotalItens.setValor(resultSet.getDouble("valor_total"));
                }
            }
        }
        catch (SQLException ex) {
            // On failure both total labels keep their previous values and showAndWait still opens
            // the window.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

}
