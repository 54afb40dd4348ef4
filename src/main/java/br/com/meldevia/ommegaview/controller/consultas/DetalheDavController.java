/*
 * Shows one DAV, read-only, filled in two steps. iniciarTabelas registers loaders for the items
 * and instalments tables. showAndWait(int) then stores the DAV key, fills the header labels from
 * davs and its lookup tables, reloads both tables and computes the item totals before opening the
 * window. Every query binds the same codigo field, so it has to be set before the tables reload.
 * The fiscal menu button shows only when a PAF context menu exists, and the title override uses
 * the simple title form.
 */
package br.com.meldevia.ommegaview.controller.consultas;

import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_item_dav;
import br.com.meldevia.mkcode.models.Mdl_Col_prestacao_dav;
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

/**
 * Read-only details of one DAV (davs): header, values, items (item_dav) and instalments
 * (prestacao_dav). Opened from ConsultaDavController with the DAV's i_dve_codigo.
 */
public class DetalheDavController extends Controller {

    /**
     * Header labels; the customer, series, seller and payment ones get "code - name" text in
     * showAndWait.
     */
    @FXML private LabelValor<String> lb_dadosDav_numeroDav;
    @FXML private LabelValor<String> lb_dadosDav_cliente;
    @FXML private LabelValor<String> lb_dadosDav_tabelaPreco;
    @FXML private LabelValor<String> lb_dadosDav_data;
    @FXML private LabelValor<String> lb_dadosDav_emissor;
    @FXML private LabelValor<String> lb_dadosDav_vendedor;
    @FXML private LabelValor<String> lb_dadosDav_condicaoPagto;

    /**
     * Money labels, formatted as reais in iniciarComponentes.
     */
    @FXML private LabelValor<Double> lb_valores_desconto;
    @FXML private LabelValor<Double> lb_valores_acrescimo;
    @FXML private LabelValor<Double> lb_valores_juros;
    @FXML private LabelValor<Double> lb_valores_valorTotal;

    @FXML private TextArea ta_observacao_observacao;

    @FXML private MaterialButton btn_menuFiscal;

    @FXML private CustomTableView<Model> tb_itens;
    @FXML private TableColumn<Model, String> tb_itens_col_seq;
    @FXML private TableColumn<Model, String> tb_itens_col_produto;
    @FXML private TableColumn<Model, String> tb_itens_col_descricao;
    @FXML private TableColumn<Model, String> tb_itens_col_quantidade;
    @FXML private TableColumn<Model, String> tb_itens_col_valorUnitario;
    @FXML private TableColumn<Model, String> tb_itens_col_desconto;
    @FXML private TableColumn<Model, String> tb_itens_col_acrescimo;
    @FXML private TableColumn<Model, String> tb_itens_col_cancelado;
    @FXML private TableColumn<Model, String> tb_itens_col_ideItem;
    @FXML private TableColumn<Model, String> tb_itens_col_codBarras;

    /**
     * Filled by calculaTotais over all items of the DAV, not only the page loaded in tb_itens.
     */
    @FXML private LabelValor<Integer> lb_numeroItens;
    @FXML private LabelValor<Double> lb_valorTotalItens;

    @FXML private CustomTableView<Model> tb_prestacoes;
    @FXML private TableColumn<Model, String> tb_prestacoes_col_numero;
    @FXML private TableColumn<Model, String> tb_prestacoes_col_vencimento;
    @FXML private TableColumn<Model, String> tb_prestacoes_col_valorPrestacao;

    @FXML private MaterialButton btn_sair;

    /**
     * Key of the DAV shown; every query binds it. Set by showAndWait(int) before the window opens.
     */
    private int codigo = 0;

    @Override
    public void init() {
        setTitulo("Detalhe de DAV");
    }

    @Override
    public void setTitulo(String p_titulo) {
        // The title call in init comes through this override, which uses the simple title form.
        setTituloSimples(p_titulo);
    }

    @Override
    protected void iniciarBotoes() {
        addButtonMenuContextoPaf(btn_menuFiscal);
        addButtonSair(btn_sair);

        // Hidden when no PAF context menu is set.
        btn_menuFiscal.setVisible(MenuDeContextoPaf.getMenu() != null);
    }

    @Override
    protected void iniciarComponentes() {
        // The observation text can be read but not edited, like the rest of the screen.
        ta_observacao_observacao.setEditable(false);

        // The date label takes the text of d_dve_data and shows it as dd/mm/yyyy.
        lb_dadosDav_data.setFormatacao(Formatacao.DATA_PARA_DD_MM_AAAA);

        lb_valores_desconto.setFormatacao(Formatacao.REAIS);
        lb_valores_acrescimo.setFormatacao(Formatacao.REAIS);
        lb_valores_juros.setFormatacao(Formatacao.REAIS);
        lb_valores_valorTotal.setFormatacao(Formatacao.REAIS);

        lb_valorTotalItens.setFormatacao(Formatacao.REAIS);
    }

    @Override
    protected void iniciarTabelas() {
        // Each column constant must match a key that atualizarTabelaItens puts into the row Model.
        setCol(tb_itens_col_seq, Mdl_Col_item_dav.i_itd_numero_item);
        setCol(tb_itens_col_produto, Mdl_Col_aprodutos.ccodproduto);
        setCol(tb_itens_col_descricao, Mdl_Col_item_dav.s_itd_descricao);
        setCol(tb_itens_col_quantidade, Mdl_Col_item_dav.n_itd_quantidade);
        setCol(tb_itens_col_valorUnitario, Mdl_Col_item_dav.n_itd_valor_unitario, Formatacao.REAIS);
        setCol(tb_itens_col_desconto, Mdl_Col_item_dav.n_itd_desconto, Formatacao.REAIS);
        setCol(tb_itens_col_acrescimo, Mdl_Col_item_dav.n_itd_acrescimo, Formatacao.REAIS);
        setCol(tb_itens_col_cancelado, Mdl_Col_item_dav.s_itd_indicador_cancelamento);
        setCol(tb_itens_col_ideItem, Mdl_Col_item_dav.i_itd_codigo);
        setCol(tb_itens_col_codBarras, Mdl_Col_aprodutos.cbarproduto);
        // The cancellation column shows text instead of the raw flag: S appears as Sim, the other
        // value as Não.
        CustomTableView.substituirTextoColuna(tb_itens_col_cancelado, "S", "Sim", "N\u00e3o");
        // Sorting and paging run this loader again, with whatever codigo holds at the time.
        tb_itens.set(this::atualizarTabelaItens);

        setCol(tb_prestacoes_col_numero, Mdl_Col_prestacao_dav.i_prv_numero);
        setCol(tb_prestacoes_col_vencimento, Mdl_Col_prestacao_dav.d_prv_vencimento, Formatacao.DATA_PARA_DD_MM_AAAA);
        setCol(tb_prestacoes_col_valorPrestacao, Mdl_Col_prestacao_dav.n_prv_valor, Formatacao.REAIS);
        tb_prestacoes.set(this::atualizarTabelaPrestacoes);
    }

    /**
     * Loads one page of the DAV's items in the table's current sort; the items are matched to
     * products by product code.
     */
    private void atualizarTabelaItens() {
        tb_itens.clear();
        StringBuilder query = new StringBuilder();
        query.append("SELECT A.i_itd_numero_item, B.ccodproduto, A.s_itd_descricao, A.n_itd_quantidade, A.n_itd_valor_unitario, ");
        query.append("A.n_itd_desconto, A.n_itd_acrescimo, A.s_itd_indicador_cancelamento, A.i_itd_codigo, B.cbarproduto ");
        // LEFT JOIN keeps items whose product is gone, with the product columns null.
        query.append("FROM item_dav A LEFT OUTER JOIN aprodutos B ON A.i_itd_codigo_apr = B.ccodproduto WHERE A.i_itd_codigo_dve = ? ");
        // ORDER BY, LIMIT and OFFSET come from the table state and go after the WHERE clause, in
        // the order SQL needs.
        tb_itens.addOrderBy(query);
        tb_itens.getLimit(query);
        tb_itens.getOffset(query);
        query.append(";");

        try (PreparedStatement statement = Conexao.get(query)) {
            // Binds the DAV key stored by showAndWait; the WHERE clause holds the only
            // placeholder.
            statement.setInt(1, codigo);
            OmmegaLog.sql(statement);
            try (ResultSet resultset = statement.executeQuery()) {
                while (resultset.next()) {
                    // The Model is tagged item_dav even though two of its columns come from
                    // aprodutos.
                    Model model = new Model(Mdl_Tables.item_dav);
                    // Same order as the SELECT list.
                    model.put(resultset, new Mdl_Col[]{
                        Mdl_Col_item_dav.i_itd_numero_item,
                        Mdl_Col_aprodutos.ccodproduto,
                        Mdl_Col_item_dav.s_itd_descricao,
                        Mdl_Col_item_dav.n_itd_quantidade,
                        Mdl_Col_item_dav.n_itd_valor_unitario,
                        Mdl_Col_item_dav.n_itd_desconto,
                        Mdl_Col_item_dav.n_itd_acrescimo,
                        Mdl_Col_item_dav.s_itd_indicador_cancelamento,
                        Mdl_Col_item_dav.i_itd_codigo,
                        Mdl_Col_aprodutos.cbarproduto
                    });
                    tb_itens.add(model);
                }
            }
        } catch (SQLException ex) {
            // On error the table stays empty, because it was cleared before the query.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    /**
     * Follows the items loader but reads the DAV's instalments, with no join.
     */
    private void atualizarTabelaPrestacoes() {
        tb_prestacoes.clear();
        StringBuilder query = new StringBuilder();
        query.append("SELECT i_prv_numero, d_prv_vencimento, n_prv_valor FROM prestacao_dav WHERE i_prv_codigo_dve = ? ");
        tb_prestacoes.addOrderBy(query);
        tb_prestacoes.getLimit(query);
        tb_prestacoes.getOffset(query);
        query.append(";");

        try (PreparedStatement statement = Conexao.get(query)) {
            statement.setInt(1, codigo);
            OmmegaLog.sql(statement);
            try (ResultSet resultset = statement.executeQuery()) {
                while (resultset.next()) {
                    Model model = new Model(Mdl_Tables.prestacao_dav);
                    model.put(resultset, new Mdl_Col[]{
                        Mdl_Col_prestacao_dav.i_prv_numero,
                        Mdl_Col_prestacao_dav.d_prv_vencimento,
                        Mdl_Col_prestacao_dav.n_prv_valor
                    });
                    tb_prestacoes.add(model);
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    /**
     * Loads DAV codigo into the labels and tables, then opens the window. If no row matches, the
     * labels stay empty and the window still opens.
     */
    public void showAndWait(int codigo) {
        // Stored first, because the table loaders and calculaTotais all read this field.
        this.codigo = codigo;

        StringBuilder query = new StringBuilder();
        // The lookup tables are LEFT JOINed, so a missing customer, series, seller or payment form
        // leaves only its name column null and the DAV row is still found.
        query.append("SELECT s_dve_numero, i_dve_codigo_acl, cnomecliente, i_dve_tabela_preco, d_dve_data, i_dve_codigo_tse, ");
        query.append("cdesserie, i_dve_codigo_tve, cnomvendedor, i_dve_codigo_tfo, cdesformapgto, n_dve_desconto, n_dve_acrescimo_subtotal, ");
        query.append("n_dve_juros, n_dve_valor_total, s_dve_obs ");
        query.append("FROM davs ");
        query.append("LEFT JOIN aclientes ON i_dve_codigo_acl = ccodigo ");
        query.append("LEFT JOIN tseriesnf ON i_dve_codigo_tse = cserserie ");
        query.append("LEFT JOIN tvendedores ON i_dve_codigo_tve = ccodvendedor ");
        query.append("LEFT JOIN tformapagto ON i_dve_codigo_tfo = ccodformapgto ");
        query.append("WHERE i_dve_codigo = ?;");

        try (PreparedStatement statement = Conexao.get(query)) {
            statement.setInt(1, codigo);
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    lb_dadosDav_numeroDav.setValor(resultSet.getString("s_dve_numero"));
                    // Code and name form one text; for example, customer 15 named X shows as "15 -
                    // X".
                    lb_dadosDav_cliente.setValor(resultSet.getString("i_dve_codigo_acl") + " - " + resultSet.getString("cnomecliente"));
                    // The label shows what Metodos.getNomeTabelaPreco returns for the numeric
                    // price table code.
                    lb_dadosDav_tabelaPreco.setValor(Metodos.getNomeTabelaPreco(resultSet.getInt("i_dve_tabela_preco")));
                    lb_dadosDav_data.setValor(resultSet.getString("d_dve_data"));
                    lb_dadosDav_emissor.setValor(resultSet.getString("i_dve_codigo_tse") + " - " + resultSet.getString("cdesserie"));
                    lb_dadosDav_vendedor.setValor(resultSet.getString("i_dve_codigo_tve") + " - " + resultSet.getString("cnomvendedor"));
                    lb_dadosDav_condicaoPagto.setValor(resultSet.getString("i_dve_codigo_tfo") + " - " + resultSet.getString("cdesformapgto"));

                    // getDouble returns 0 for SQL NULL, so a missing value shows as zero reais.
                    lb_valores_desconto.setValor(resultSet.getDouble("n_dve_desconto"));
                    lb_valores_acrescimo.setValor(resultSet.getDouble("n_dve_acrescimo_subtotal"));
                    lb_valores_juros.setValor(resultSet.getDouble("n_dve_juros"));
                    lb_valores_valorTotal.setValor(resultSet.getDouble("n_dve_valor_total"));

                    ta_observacao_observacao.setText(resultSet.getString("s_dve_obs"));
                }
            }
        } catch (SQLException ex) {
            // An error here is reported but the method goes on, so the tables and totals are still
            // loaded and the window still opens.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }

        // The tables loaded once at setup with codigo 0; reload them for this DAV.
        tb_itens.reset();
        tb_prestacoes.reset();
        // Totals are computed after the tables are reloaded, for the same codigo.
        calculaTotais();

        // The window opens modally only after the labels, tables and totals are filled.
        super.showAndWait();
    }

    /**
     * Counts the DAV items and sums their value (unit price times quantity, less discount, plus
     * surcharge); cancelled items (indicator "S") are left out of the sum.
     */
    private void calculaTotais() {
        StringBuilder query = new StringBuilder();
        // count includes every item, cancelled ones too, while the sum leaves cancelled items out.
        query.append("SELECT count(i_itd_codigo) AS numero_itens, ");
        // coalesce turns a null indicator into '', so an item with no indicator counts as not
        // cancelled; only 'S' adds zero.
        query.append("sum(CASE WHEN coalesce(s_itd_indicador_cancelamento, '') = 'S' THEN 0 ");
        // For example, quantity 2 at 10.00 with a 1.50 discount and a 0.50 surcharge adds 2 ×
        // 10.00 − 1.50 + 0.50 = 19.00.
        query.append("ELSE n_itd_quantidade * n_itd_valor_unitario - n_itd_desconto + n_itd_acrescimo END) AS valor_total ");
        query.append("FROM item_dav WHERE i_itd_codigo_dve = ?;");

        try (PreparedStatement statement = Conexao.get(query)) {
            statement.setInt(1, codigo);
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                // An aggregate query without GROUP BY returns one row; with no items the count is
                // 0 and the sum is SQL NULL, which getDouble reads as 0.
                if (resultSet.next()) {
                    lb_numeroItens.setValor(resultSet.getInt("numero_itens"));
                    lb_valorTotalItens.setValor(resultSet.getDouble("valor_total"));
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }
}
