/*
 * Shows a searchable product price list in a JavaFX table, loading each product with its ten
 * price-table values and the descriptions of its group, color, material, season, ncm, line, brand,
 * department and taxation through LEFT JOINs. iniciarTabelas pairs every column with a model key
 * and registers atualizarTabela as the table's reload function, which builds the SQL, binds values
 * from Globais and fills the table with one Model per result row. Opened through show, the screen
 * is browse-only; opened through showAndWaitRetorno, the select button appears and the call blocks
 * until the window closes, then returns the code stored by setCodRetorno. The situation column is
 * drawn as ATIVO or INATIVO, and inactive rows are painted red.
 */
package br.com.meldevia.ommegaview.controller.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_ncm;
import br.com.meldevia.mkcode.models.Mdl_Col_tcor;
import br.com.meldevia.mkcode.models.Mdl_Col_tdepartamento;
import br.com.meldevia.mkcode.models.Mdl_Col_testacao;
import br.com.meldevia.mkcode.models.Mdl_Col_tgrupo;
import br.com.meldevia.mkcode.models.Mdl_Col_tlinha;
import br.com.meldevia.mkcode.models.Mdl_Col_tmarca;
import br.com.meldevia.mkcode.models.Mdl_Col_tmaterial;
import br.com.meldevia.mkcode.models.Mdl_Col_ttributacao;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.CustomTableViewPai;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class ListaPrecoProdutosController extends Controller implements Listavel {

    @FXML
    private Label lb_pesquisa;

    /**
     * Search text typed here is handed to the table together with lb_pesquisa in iniciarTabelas,
     * so the table can drive reloads from it.
     */
    @FXML
    private TextFieldValor<String> tf_pesquisa;

    /**
     * Every column of this table is filled from the Model keys read in atualizarTabela; a column
     * whose key is not loaded there has no value to show.
     */
    @FXML
    private CustomTableView<Model> tb_produtos;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_codigo;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_descricao;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_grade;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_un;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_referencia;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_complemento;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_codigoBarras;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_qtdeGeral;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_qtdeDefeito;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_precoVenda;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_precoCusto;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_precoCompra;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_precoMinimo;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_codigoAntigo;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_tp;

    //<editor-fold defaultstate="collapsed" desc="Colunas Tabelas de Preco">
    @FXML
    private TableColumn<Model, String> tb_produtos_col_tabPreco1;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_tabPreco2;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_tabPreco3;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_tabPreco4;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_tabPreco5;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_tabPreco6;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_tabPreco7;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_tabPreco8;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_tabPreco9;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_tabPreco10;
    //</editor-fold>

    @FXML
    private TableColumn<Model, String> tb_produtos_col_grupo;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_descGrupo;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_cor;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_descCor;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_material;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_descMaterial;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_estacao;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_descEstacao;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_ncm;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_descNcm;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_linha;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_descLinha;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_marca;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_descMarca;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_departamento;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_descDepartamento;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_tributacao;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_descTributacao;

    @FXML
    private TableColumn<Model, String> tb_produtos_col_situacao;

    /**
     * Only visible when the screen is opened through showAndWaitRetorno; show hides it again.
     */
    @FXML
    private MaterialButton btn_selecionar;

    @FXML
    private MaterialButton btn_sair;

    /**
     * Code handed back by showAndWaitRetorno; it starts at 0 and is only changed through
     * setCodRetorno. It is not reset before each showing, so a reused instance returns the last
     * stored code if nothing new is set.
     */
    private int codRetorno = 0;

    @Override
    public void init() {
        // Runs once when the controller starts; the search field starts empty so the first load is
        // not filtered by leftover text.
        setTitulo("Lista de Preços");
        tf_pesquisa.setValor("");
    }

    @Override
    public void setCodRetorno(int codigo) {
        codRetorno = codigo;
    }

    @Override
    public void show() {
        // Browse mode: hiding the select button here keeps show from inheriting the visible state
        // left by an earlier showAndWaitRetorno on the same instance.
        btn_selecionar.setVisible(false);
        super.show();
    }

    @Override
    @Deprecated
    public void showAndWait() {
        // Any caller of the plain blocking call gets this exception; showAndWaitRetorno reaches
        // the parent's version directly through super, so it does not hit this override.
        throw new RuntimeException("Usar showAndWaitRetorno");
    }

    @Override
    public int showAndWaitRetorno(Object... parametros) {
        // The button is made visible before blocking, because super.showAndWait does not return
        // until the window is closed.
        btn_selecionar.setVisible(true);
        super.showAndWait();
        return codRetorno;
    }

    @Override
    protected void iniciarBotoes() {
        // F2 and the select button both go through Listavel.handleSelecionar, which works from the
        // ccodproduto key of the table's rows; F12 or Escape close the window without selecting.
        addButton(btn_selecionar, () -> Listavel.handleSelecionar(this, tb_produtos, Mdl_Col_aprodutos.ccodproduto), new KeyCode[]{KeyCode.F2});
        addButton(btn_sair, this::close, new KeyCode[]{KeyCode.F12, KeyCode.ESCAPE});
    }

    @Override
    protected void iniciarTabelas() {
        // Each setCol pairs a column with the Mdl_Col key it shows; the same key must also appear
        // in the SELECT list and in the array passed to item.put, or the column stays empty.
        // Adding a column therefore takes three edits.
        CustomTableView.setCol(tb_produtos_col_codigo, Mdl_Col_aprodutos.ccodproduto);
        CustomTableView.setCol(tb_produtos_col_descricao, Mdl_Col_aprodutos.cdesproduto);
        CustomTableView.setCol(tb_produtos_col_grade, Mdl_Col_aprodutos.s_apr_descricao_grades);
        CustomTableView.setCol(tb_produtos_col_un, Mdl_Col_aprodutos.cuniproduto);
        CustomTableView.setCol(tb_produtos_col_referencia, Mdl_Col_aprodutos.crefporduto);
        CustomTableView.setCol(tb_produtos_col_complemento, Mdl_Col_aprodutos.ccplproduto);
        CustomTableView.setCol(tb_produtos_col_codigoBarras, Mdl_Col_aprodutos.cbarproduto);
        CustomTableView.setCol(tb_produtos_col_qtdeGeral, Mdl_Col_aprodutos.cqtdproduto);
        CustomTableView.setCol(tb_produtos_col_qtdeDefeito, Mdl_Col_aprodutos.n_apr_qtde_defeito);
        CustomTableView.setCol(tb_produtos_col_precoVenda, Mdl_Col_aprodutos.cpveproduto);
        CustomTableView.setCol(tb_produtos_col_precoCusto, Mdl_Col_aprodutos.cpcuproduto);
        CustomTableView.setCol(tb_produtos_col_precoCompra, Mdl_Col_aprodutos.cpcoproduto);
        CustomTableView.setCol(tb_produtos_col_precoMinimo, Mdl_Col_aprodutos.preco_minimo);
        CustomTableView.setCol(tb_produtos_col_codigoAntigo, Mdl_Col_aprodutos.cantpoduto);
        CustomTableView.setCol(tb_produtos_col_tp, Mdl_Col_aprodutos.ctipproduto);
        //<editor-fold defaultstate="collapsed" desc="Tabelas de Precos">
        CustomTableView.setCol(tb_produtos_col_tabPreco1, Mdl_Col_aprodutos.ctab1produto);
        CustomTableView.setCol(tb_produtos_col_tabPreco2, Mdl_Col_aprodutos.ctab2produto);
        CustomTableView.setCol(tb_produtos_col_tabPreco3, Mdl_Col_aprodutos.ctab3produto);
        CustomTableView.setCol(tb_produtos_col_tabPreco4, Mdl_Col_aprodutos.n_apr_tabela4);
        CustomTableView.setCol(tb_produtos_col_tabPreco5, Mdl_Col_aprodutos.n_apr_tabela5);
        CustomTableView.setCol(tb_produtos_col_tabPreco6, Mdl_Col_aprodutos.n_apr_tabela6);
        CustomTableView.setCol(tb_produtos_col_tabPreco7, Mdl_Col_aprodutos.n_apr_tabela7);
        CustomTableView.setCol(tb_produtos_col_tabPreco8, Mdl_Col_aprodutos.n_apr_tabela8);
        CustomTableView.setCol(tb_produtos_col_tabPreco9, Mdl_Col_aprodutos.n_apr_tabela9);
        CustomTableView.setCol(tb_produtos_col_tabPreco10, Mdl_Col_aprodutos.n_apr_tabela10);
        //</editor-fold>
        CustomTableView.setCol(tb_produtos_col_grupo, Mdl_Col_aprodutos.cgruporduto);
        // Description columns use keys from the joined tables, not from aprodutos; a product with
        // no match in the join gets no description from that LEFT JOIN.
        CustomTableView.setCol(tb_produtos_col_descGrupo, Mdl_Col_tgrupo.cdesgrupo);
        CustomTableView.setCol(tb_produtos_col_cor, Mdl_Col_aprodutos.i_apr_codigo_cor);
        CustomTableView.setCol(tb_produtos_col_descCor, Mdl_Col_tcor.s_tco2_descricao);
        CustomTableView.setCol(tb_produtos_col_material, Mdl_Col_aprodutos.i_apr_codigo_tmat);
        CustomTableView.setCol(tb_produtos_col_descMaterial, Mdl_Col_tmaterial.s_tmat_descricao);
        CustomTableView.setCol(tb_produtos_col_estacao, Mdl_Col_aprodutos.i_apr_codigo_tes);
        CustomTableView.setCol(tb_produtos_col_descEstacao, Mdl_Col_testacao.s_tes_descricao);
        CustomTableView.setCol(tb_produtos_col_ncm, Mdl_Col_aprodutos.i_apr_codigo_cnm);
        CustomTableView.setCol(tb_produtos_col_descNcm, Mdl_Col_ncm.i_ncm_nome);
        CustomTableView.setCol(tb_produtos_col_linha, Mdl_Col_aprodutos.clinproduto);
        CustomTableView.setCol(tb_produtos_col_descLinha, Mdl_Col_tlinha.cdeslinha);
        CustomTableView.setCol(tb_produtos_col_marca, Mdl_Col_aprodutos.cmarproduto);
        CustomTableView.setCol(tb_produtos_col_descMarca, Mdl_Col_tmarca.cdesmarca);
        CustomTableView.setCol(tb_produtos_col_departamento, Mdl_Col_aprodutos.cdepproduto);
        CustomTableView.setCol(tb_produtos_col_descDepartamento, Mdl_Col_tdepartamento.cdesdepartamento);
        CustomTableView.setCol(tb_produtos_col_tributacao, Mdl_Col_aprodutos.ctriproduto);
        CustomTableView.setCol(tb_produtos_col_descTributacao, Mdl_Col_ttributacao.cdestributacao);
        CustomTableView.setCol(tb_produtos_col_situacao, Mdl_Col_aprodutos.csitproduto);

        // The cast gives the method reference its target type, so atualizarTabela is registered as
        // the table's reload function alongside the search label and field.
        tb_produtos.set((CustomTableViewPai._CustomTableViewFuncao) this::atualizarTabela, lb_pesquisa, tf_pesquisa);

        // A double click on a row goes through the same path as btn_selecionar.
        Listavel.iniciarDoisCliquesTabelaSelecionar(tb_produtos, btn_selecionar);

        // Mostra a situação como ATIVO/INATIVO e destaca as linhas inativas
        tb_produtos_col_situacao.setCellFactory(coluna -> {
            return new TableCell<Model, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    // Cells and rows are reused as the table scrolls, so every branch below sets
                    // the row style again; leaving one branch without it would let a recycled row
                    // keep the red background of a product shown there before.
                    super.updateItem(item, empty);

                    setText(empty ? "" : getItem());
                    if (isEmpty()) {
                        getTableRow().setStyle("");
                    } else if (item.equals("1")) {
                        getTableRow().setStyle("-fx-background-color:#E95050;");
                        setText("INATIVO");
                    } else {
                        getTableRow().setStyle("");
                        setText("ATIVO");
                    }
                }
            };
        });
    }

    /**
     * Rebuilds the whole list from the database each time the table asks for a reload.
     */
    private void atualizarTabela() {
        // Clearing first keeps repeated reloads from appending the same products again.
        tb_produtos.clear();

        // The SELECT list, the setCol calls and the item.put array must name the same columns;
        // joined descriptions come last.
        StringBuilder query = new StringBuilder("SELECT ");
        query.append("ccodproduto, cdesproduto, s_apr_descricao_grades, cuniproduto, crefporduto, ccplproduto, cbarproduto, cqtdproduto, n_apr_qtde_defeito, ");
        query.append("cpveproduto, cpcuproduto, cpcoproduto, preco_minimo, cantpoduto, ctipproduto, csitproduto, ");
        query.append("ctab1produto, ctab2produto, ctab3produto, n_apr_tabela4, n_apr_tabela5, n_apr_tabela6, n_apr_tabela7, n_apr_tabela8, n_apr_tabela9, n_apr_tabela10, ");
        query.append("cgruporduto, i_apr_codigo_cor, i_apr_codigo_tmat, i_apr_codigo_tes, i_apr_codigo_cnm, clinproduto, cmarproduto, cdepproduto, ctriproduto, ");
        query.append("cdesgrupo, s_tco2_descricao, s_tmat_descricao, s_tes_descricao, i_ncm_nome, cdeslinha, cdesmarca, cdesdepartamento, cdestributacao ");
        query.append("FROM aprodutos ");
        query.append("LEFT JOIN tgrupo ON ccodgrupo = cgruporduto ");
        query.append("LEFT JOIN tcor ON i_tco2_codigo = i_apr_codigo_cor ");
        query.append("LEFT JOIN tmaterial ON i_tmat_codigo = i_apr_codigo_tmat ");
        query.append("LEFT JOIN testacao ON i_tes_codigo = i_apr_codigo_tes ");
        query.append("LEFT JOIN ncm ON i_ncm_codigo = i_apr_codigo_cnm ");
        query.append("LEFT JOIN tlinha ON ccodlinha = clinproduto ");
        query.append("LEFT JOIN tmarca ON ccodmarca = cmarproduto ");
        query.append("LEFT JOIN tdepartamento ON ccoddepartamento = cdepproduto ");
        query.append("LEFT JOIN ttributacao ON ccodtributacao = ctriproduto ");
        // Only products with clistaprecos = 0 are listed. When the bound flag is not 0, every
        // situation passes. A flag of 0 keeps only csitproduto = 0, so inactive rows are
        // hidden. The flag is bound twice because each "?" takes its own value.
        query.append("WHERE (clistaprecos = 0 AND (? <> 0 OR (? = 0 AND csitproduto = 0))) ");
        // Company filter, bound from i_par_produto_empresa twice and COD_EMPR once. With the flag
        // at 0 every product passes. With the flag at 1 and COD_EMPR 3, products whose
        // i_apr_codigo_tem is 3 or 0 pass and one with 5 is dropped. With any other flag value,
        // such as 2, neither branch holds and no row is returned.
        query.append("AND (? = 0 OR (? = 1 AND (i_apr_codigo_tem = ? OR i_apr_codigo_tem = 0))) ");
        // The table appends its own filter, ordering and paging to the same builder after the
        // fixed conditions, which is why each fixed fragment ends in a space.
        tb_produtos.addWhere(query);
        tb_produtos.addOrderBy(query);
        tb_produtos.getLimit(query);
        tb_produtos.getOffset(query);
        // The terminator goes on only after the paging clauses, so nothing may be appended to the
        // query after this line.
        query.append(";");

        // try-with-resources closes the statement and, in the inner block, the result set even
        // when reading a row throws.
        try (PreparedStatement statement = Conexao.get(query)) {
            // Parameters are bound by position in the order the placeholders appear in the text: 1
            // and 2 the inactive flag, 3 and 4 the company flag, 5 the company code. Reordering
            // the WHERE fragments means reordering these calls.
            int i = 1;
            statement.setInt(i++, Globais.getInteger(Glo.mostra_inativ_lista_precos));
            statement.setInt(i++, Globais.getInteger(Glo.mostra_inativ_lista_precos));
            statement.setInt(i++, Globais.getInteger(Glo.i_par_produto_empresa));
            statement.setInt(i++, Globais.getInteger(Glo.i_par_produto_empresa));
            statement.setInt(i++, Globais.getInteger(Glo.COD_EMPR));
            // Logged after all five values are bound, so the log records the statement with its
            // parameters.
            OmmegaLog.sql(statement);

            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Model item = new Model();
                    // Each row becomes a new Model holding the listed keys, including csitproduto,
                    // which the situation cell renders.
                    item.put(resultSet, new Mdl_Col[]{Mdl_Col_aprodutos.ccodproduto, Mdl_Col_aprodutos.cdesproduto, Mdl_Col_aprodutos.s_apr_descricao_grades,
                            Mdl_Col_aprodutos.cuniproduto, Mdl_Col_aprodutos.crefporduto, Mdl_Col_aprodutos.ccplproduto, Mdl_Col_aprodutos.cbarproduto,
                            Mdl_Col_aprodutos.cqtdproduto, Mdl_Col_aprodutos.n_apr_qtde_defeito, Mdl_Col_aprodutos.cpveproduto, Mdl_Col_aprodutos.cpcuproduto,
                            Mdl_Col_aprodutos.cpcoproduto, Mdl_Col_aprodutos.preco_minimo, Mdl_Col_aprodutos.cantpoduto, Mdl_Col_aprodutos.ctipproduto,
                            Mdl_Col_aprodutos.csitproduto, Mdl_Col_aprodutos.ctab1produto, Mdl_Col_aprodutos.ctab2produto, Mdl_Col_aprodutos.ctab3produto,
                            Mdl_Col_aprodutos.n_apr_tabela4, Mdl_Col_aprodutos.n_apr_tabela5, Mdl_Col_aprodutos.n_apr_tabela6, Mdl_Col_aprodutos.n_apr_tabela7,
                            Mdl_Col_aprodutos.n_apr_tabela8, Mdl_Col_aprodutos.n_apr_tabela9, Mdl_Col_aprodutos.n_apr_tabela10,
                            Mdl_Col_aprodutos.cgruporduto, Mdl_Col_aprodutos.i_apr_codigo_cor, Mdl_Col_aprodutos.i_apr_codigo_tmat, Mdl_Col_aprodutos.i_apr_codigo_tes,
                            Mdl_Col_aprodutos.i_apr_codigo_cnm, Mdl_Col_aprodutos.clinproduto, Mdl_Col_aprodutos.cmarproduto, Mdl_Col_aprodutos.cdepproduto,
                            Mdl_Col_aprodutos.ctriproduto, Mdl_Col_tgrupo.cdesgrupo,
                            Mdl_Col_tcor.s_tco2_descricao, Mdl_Col_tmaterial.s_tmat_descricao, Mdl_Col_testacao.s_tes_descricao, Mdl_Col_ncm.i_ncm_nome,
                            Mdl_Col_tlinha.cdeslinha, Mdl_Col_tmarca.cdesmarca, Mdl_Col_tdepartamento.cdesdepartamento, Mdl_Col_ttributacao.cdestributacao});
                    // Rows are added one at a time while reading, so if a later row fails, the
                    // rows already added stay in the table.
                    tb_produtos.add(item);
                }
            }
        } catch (SQLException ex) {
            // A failed query is reported in an error dialog owned by this window instead of being
            // rethrown, and the table keeps whatever was loaded before the failure.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }
}
