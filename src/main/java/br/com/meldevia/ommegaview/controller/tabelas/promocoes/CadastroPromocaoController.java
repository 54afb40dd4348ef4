/*
 * Drives a JavaFX form that creates or edits a promotion record in tpromocao, along with the
 * products tied to it in titens_promocao. showAndWaitRetorno loads the record and, on a worker
 * thread, its saved products. It then fills the fields, blocks until the window closes and returns
 * the saved code. The user filters products through QUERY into a paged search table and moves them
 * into an offline promotion table. listaProdutosCarregados remembers which products were already
 * saved, so saving inserts only the new ones and deletes the removed ones. Save and Apply both end
 * in handleSalvar's single transaction, and Apply also writes the discount and dates onto the
 * products themselves.
 */
package br.com.meldevia.ommegaview.controller.tabelas.promocoes;

import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_tpromocao;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.CustomTableViewOffline;
import br.com.meldevia.trollcomponent.CustomTableViewPai;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;

import static br.com.meldevia.ommegaview.core.mensagem.TipoBotao.NAO;
import static br.com.meldevia.ommegaview.core.mensagem.TipoBotao.SIM;
import static br.com.meldevia.ommegaview.core.mensagem.TipoMensagem.ERRO_ACESSAR_RECURSO;
import static br.com.meldevia.ommegaview.core.mensagem.TipoMensagem.ERRO_SALVAR_RECURSO;
import static br.com.meldevia.ommegaview.core.mensagem.TipoMensagem.NADA_SELECIONADO;
import static br.com.meldevia.ommegaview.core.mensagem.TipoMensagem.OBRIGATORIO;
import static br.com.meldevia.ommegaview.core.mensagem.TipoMensagem.OBRIGATORIO_MAIOR_QUE_ZERO;
import static br.com.meldevia.ommegaview.core.mensagem.TipoMensagem.SUCESSO_SALVAR;
import static br.com.meldevia.ommegaview.util.Efeito.validaCampo;
import static javafx.scene.input.KeyCode.F2;
import static javafx.scene.input.KeyCode.F5;

/**
 * Implements Cadastravel through showAndWaitRetorno and getModelFinal; the overridden iniciar*
 * methods, init and ajustesFinais are hooks declared by the base Controller.
 */
public class CadastroPromocaoController extends Controller implements Cadastravel {

    @FXML
    private LabelValor<Integer> lb_codigo;

    @FXML
    private ComboBoxValor<String, Integer> cb_tipo;

    @FXML
    private CustomDatePicker dp_dataInicial;

    @FXML
    private CustomDatePicker dp_dataFinal;

    @FXML
    private TextFieldValor<Double> tf_valor;

    @FXML
    private LabelValor<String> lb_status;

    @FXML
    private TextFieldValor<String> tf_descricao;

    @FXML
    private TextFieldValor<Integer> tf_produtoDe;

    @FXML
    private TextFieldValor<Integer> tf_produtoAte;

    @FXML
    private TextFieldValor<Integer> tf_departamento;

    @FXML
    private MaterialButton btn_departamento;

    @FXML
    private LabelValor<String> lb_departamento;

    @FXML
    private TextFieldValor<Integer> tf_linha;

    @FXML
    private MaterialButton btn_linha;

    @FXML
    private LabelValor<String> lb_linha;

    @FXML
    private TextFieldValor<Integer> tf_grupo;

    @FXML
    private MaterialButton btn_grupo;

    @FXML
    private LabelValor<String> lb_grupo;

    @FXML
    private TextFieldValor<Integer> tf_cor;

    @FXML
    private MaterialButton btn_cor;

    @FXML
    private LabelValor<String> lb_cor;

    @FXML
    private TextFieldValor<Integer> tf_marca;

    @FXML
    private MaterialButton btn_marca;

    @FXML
    private LabelValor<String> lb_marca;

    @FXML
    private TextFieldValor<Integer> tf_material;

    @FXML
    private MaterialButton btn_material;

    @FXML
    private LabelValor<String> lb_material;

    @FXML
    private TextFieldValor<Integer> tf_estacao;

    @FXML
    private MaterialButton btn_estacao;

    @FXML
    private LabelValor<String> lb_estacao;

    @FXML
    private LabelValor<String> lb_pesquisa;

    @FXML
    private TextFieldValor<String> tf_pesquisa;

    @FXML
    private CustomTableView<Model> tb_produtosPesquisa;

    @FXML
    private TableColumn<Model, String> tb_produtosPesquisa_col_codigo;

    @FXML
    private TableColumn<Model, String> tb_produtosPesquisa_col_descricao;

    @FXML
    private TableColumn<Model, String> tb_produtosPesquisa_col_preco;

    @FXML
    private TableColumn<Model, String> tb_produtosPesquisa_col_qtde;

    @FXML
    private LabelValor<Integer> lb_totalProdutos;

    @FXML
    private MaterialButton btn_passarTodos;

    @FXML
    private MaterialButton btn_passarUm;

    @FXML
    private MaterialButton btn_voltarUm;

    @FXML
    private MaterialButton btn_voltarTodos;

    @FXML
    private CustomTableViewOffline<Model> tb_produtosPromocao;

    @FXML
    private TableColumn<Model, String> tb_produtosPromocao_col_codigo;

    @FXML
    private TableColumn<Model, String> tb_produtosPromocao_col_descricao;

    @FXML
    private TableColumn<Model, String> tb_produtosPromocao_col_preco;

    @FXML
    private TableColumn<Model, String> tb_produtosPromocao_col_qtde;

    @FXML
    private MaterialButton btn_aplicar;

    @FXML
    private MaterialButton btn_salvar;

    @FXML
    private LabelValor<Integer> lb_totalItensPromocao;

    @FXML
    private MaterialButton btn_sair;

    /**
     * Holds the promotion as read from tpromocao when editing, or a fresh Model holding only the
     * current date twice when creating. Its code decides between insert and update, and it is
     * passed to Dao_Update next to the final model.
     */
    private Model modelInicial;
    /**
     * Code handed back by showAndWaitRetorno. It stays 0 unless salvarPromocao sets it, and
     * handleSalvar restores its earlier value if the transaction fails.
     */
    private int codRetorno = 0;
    /**
     * 1 means Ativa and any other value means Inativa. getModelFinal writes it into i_tpp_status,
     * and handleAplicar sets it to 1 only for the length of its save.
     */
    private int status = 0;
    /**
     * Product codes already stored in titens_promocao for this promotion, filled by
     * carregarProdutos. salvarProdutos skips these when inserting, and excluirProdutosRemovidos
     * deletes any that left the promotion table. It stays empty for a new promotion, so every
     * product is inserted.
     */
    private final List<Integer> listaProdutosCarregados = new ArrayList<>();
    /**
     * True only while handleAplicar runs its save; when set, the save also updates aprodutos for
     * the products involved.
     */
    private boolean aplicarPromocao = false;

    /**
     * Base product search shared by the paged search, the total count and the transfer of all
     * matches. It has sixteen placeholders, bound in order by setStatement. Each filter reads '? =
     * 0 OR column = ?', so a zero value switches that filter off. With departamento 3 the clause
     * becomes 3 = 0 OR cdepproduto = 3 and keeps only that department; with 0 it becomes 0 = 0 and
     * keeps every row.
     */
    private final StringBuilder QUERY = new StringBuilder();
    { // bloco de inicialização
        // This column list must stay exactly as written, because atualizarTotalPesquisa finds and
        // replaces this literal text to build its count.
        QUERY.append("SELECT ccodproduto, cdesproduto, cpveproduto, cqtdproduto ");
        QUERY.append("FROM aprodutos ");

        // Inclusive code range; iniciarTextFields defaults it to 1 through 99999.
        QUERY.append("WHERE ccodproduto >= ? AND ccodproduto <= ? ");// de e até produto

        QUERY.append("AND (? = 0 OR cdepproduto = ?) "); // departamento
        QUERY.append("AND (? = 0 OR clinproduto = ?) "); // linha
        QUERY.append("AND (? = 0 OR cgruporduto = ?) "); // grupo

        QUERY.append("AND (? = 0 OR i_apr_codigo_cor = ?) "); // cor
        QUERY.append("AND (? = 0 OR cmarproduto = ?) "); // marca
        QUERY.append("AND (? = 0 OR i_apr_codigo_tmat = ?) "); // material
        QUERY.append("AND (? = 0 OR i_apr_codigo_tes = ?) "); // estação
    }

    @Override
    public void init() {
        setTitulo("Cadastro de Promoção");
    }

    /**
     * Both plain show methods throw, so callers must go through showAndWaitRetorno, which fills
     * the form and returns the saved code.
     */
    @Override
    @Deprecated
    public void show() {
        throw new RuntimeException("Método depreciado. Usar showAndWaitRetorno()");
    }

    @Override
    @Deprecated
    public void showAndWait() {
        throw new RuntimeException("Método depreciado. Usar showAndWaitRetorno()");
    }

    /**
     * Exibe o cadastro, incluindo ou alterando uma promoção. Se o codigo for
     * maior do que zero carrega a promoção para ser alterada, caso seja zero
     * ou menor realiza a inclusão.
     * <br><br>
     * @param codigo int
     * @param parametros Object...
     * @return <code>int</code>
     */
    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        // Edit path: the record must exist, then its products load on a worker thread while a wait
        // dialog is shown.
        if (codigo > 0) {
            final Dao_Select ds = new Dao_Select(Mdl_Tables.tpromocao);
            ds.addWhere(null, Mdl_Col_tpromocao.i_tpp_codigo, Tipo_Operacao.IGUAL, codigo);

            try {
                // A missing row or a failed select shows the error and leaves the form closed.
                modelInicial = ds.select().get(0);
            } catch (NoQueryException | IndexOutOfBoundsException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return codRetorno;
            }

            // carregarProdutos runs off the JavaFX thread and fills both the promotion table and
            // listaProdutosCarregados; the wait dialog is handed this future.
            final CompletableFuture<Void> future = CompletableFuture.runAsync(() -> carregarProdutos(codigo));
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Aguarde...\nCarregando produtos...", future);
        } else {
            // Create path: no code is put on the model, so getModelFinal and salvarPromocao treat
            // it as new, and both dates start at the current date.
            modelInicial = new Model();
            modelInicial.put(Mdl_Col_tpromocao.d_tpp_data_inicial, DataWrapper.get().dataAtual);
            modelInicial.put(Mdl_Col_tpromocao.d_tpp_data_final, DataWrapper.get().dataAtual);
        }

        // The label shows the requested code, which is 0 or negative on the create path.
        lb_codigo.setValor(codigo);
        cb_tipo.selectValue(modelInicial.getInteger(Mdl_Col_tpromocao.i_tpp_tipo));
        dp_dataInicial.setValue(modelInicial.getLocalDate(Mdl_Col_tpromocao.d_tpp_data_inicial));
        dp_dataFinal.setValue(modelInicial.getLocalDate(Mdl_Col_tpromocao.d_tpp_data_final));
        tf_valor.setValor(modelInicial.getDouble(Mdl_Col_tpromocao.n_tpp_valor_percen));
        tf_descricao.setValor(modelInicial.get(Mdl_Col_tpromocao.s_tpp_descricao));
        // The status comes from the stored record when editing; only the value 1 displays as
        // Ativa.
        status = modelInicial.getInteger(Mdl_Col_tpromocao.i_tpp_status);
        lb_status.setValor(status == 1 ? "Ativa" : "Inativa");

        // Blocks while the form is open, so the value returned below is whatever a save left in
        // codRetorno, or 0 if nothing was saved.
        super.showAndWait();

        return codRetorno;
    }

    /**
     * Fecha o cadastro de promoção.
     * <br><br>
     */
    @Override
    public void close() {
        // The exit path closes with true, while handleSalvar closes with false after a successful
        // save.
        super.close(true);
    }

    /**
     * Retorna o Model com todos os valores já preenchidos nos componentes.
     * <br><br>
     * @return {@link Model}
     */
    @Override
    public Model getModelFinal() {
        // Builds a new Model from the current field values instead of editing modelInicial, which
        // keeps the initial model intact as the baseline handed to Dao_Update.
        final Model modelFinal = new Model(Mdl_Tables.tpromocao);
        modelFinal.put(Mdl_Col_tpromocao.d_tpp_data_inicial, dp_dataInicial.getValue());
        modelFinal.put(Mdl_Col_tpromocao.d_tpp_data_final, dp_dataFinal.getValue());
        modelFinal.put(Mdl_Col_tpromocao.n_tpp_valor_percen, tf_valor.getValor());
        modelFinal.put(Mdl_Col_tpromocao.i_tpp_tipo, cb_tipo.getSelectedValue());
        modelFinal.put(Mdl_Col_tpromocao.i_tpp_status, status);
        modelFinal.put(Mdl_Col_tpromocao.s_tpp_descricao, tf_descricao.getValor());

        // The audit columns (company, creation date and time, operator) are added only when the
        // initial code reads as zero. On an update these keys are absent from the final model.
        if (modelInicial.getInteger(Mdl_Col_tpromocao.i_tpp_codigo) == 0) {
            modelFinal.put(Mdl_Col_tpromocao.i_tpp_cod_emp, Globais.getInteger(Glo.COD_EMPR));
            modelFinal.put(Mdl_Col_tpromocao.d_tpp_cadastro, DataWrapper.get().dataAtual);
            modelFinal.put(Mdl_Col_tpromocao.t_tpp_hora_cadastro, Utilitarios.getHoraAtual());
            modelFinal.put(Mdl_Col_tpromocao.i_tpp_codigo_usu, Globais.getInteger(Glo.OPERADOR));
        }

        return modelFinal;
    }

    @Override
    protected void iniciarBotoes() {
        // The four transfer buttons only move products between the two tables; nothing reaches the
        // database until a save.
        addButton(btn_passarTodos, this::handlePassarTodos);
        addButton(btn_passarUm, this::handlePassarUm);
        addButton(btn_voltarUm, this::handleVoltarUm);
        addButton(btn_voltarTodos, this::handleVoltarTodos);

        // F2 applies and saves, while F5 only saves; both paths end in handleSalvar.
        addButton(btn_aplicar, this::handleAplicar, F2);
        addButton(btn_salvar, this::handleSalvar, F5);
        addButtonSair(btn_sair);
    }

    @Override
    protected void iniciarTextFields() {
        tf_valor.setFormatacao(Formatacao.REAIS);
        tf_valor.setValor(0d);
        tf_descricao.setValor("");

        // A 1 to 99999 range with every filter at 0 makes the first search cover every product in
        // that range.
        tf_produtoDe.setValor(1);
        tf_produtoAte.setValor(99999);

        tf_departamento.setValor(0);
        tf_linha.setValor(0);
        tf_grupo.setValor(0);
        tf_cor.setValor(0);
        tf_marca.setValor(0);
        tf_material.setValor(0);
        tf_estacao.setValor(0);
        tf_pesquisa.setValor("");

        // Triggering the action on either range field reruns both the search and the count.
        tf_produtoDe.setAction(this::handlePesquisa);
        tf_produtoAte.setAction(this::handlePesquisa);
    }

    @Override
    protected void iniciarComponentes() {
        // The integer paired with each label is what getModelFinal stores in i_tpp_tipo and what
        // showAndWaitRetorno selects from the record.
        cb_tipo.add("Porcentagem", 1);
        cb_tipo.add("Valor", 2);
        cb_tipo.selectFirst();

        lb_codigo.setValor(0);
        lb_status.setValor("");

        lb_departamento.setValor("");
        lb_linha.setValor("");
        lb_grupo.setValor("");
        lb_cor.setValor("");
        lb_marca.setValor("");
        lb_material.setValor("");
        lb_estacao.setValor("");

        // Each TipoHandle receives a code field, its lookup button, its description label and
        // handlePesquisa as callback. The field value is the number bound twice in QUERY, with 0
        // meaning no filter.
        TipoHandle.DEPARTAMENTO.set(this::handlePesquisa, this, tf_departamento, btn_departamento, lb_departamento);
        TipoHandle.LINHA.set(this::handlePesquisa, this, tf_linha, btn_linha, lb_linha);
        TipoHandle.GRUPO.set(this::handlePesquisa, this, tf_grupo, btn_grupo, lb_grupo);
        TipoHandle.COR.set(this::handlePesquisa, this, tf_cor, btn_cor, lb_cor);
        TipoHandle.MARCA.set(this::handlePesquisa, this, tf_marca, btn_marca, lb_marca);
        TipoHandle.MATERIAL.set(this::handlePesquisa, this, tf_material, btn_material, lb_material);
        TipoHandle.ESTACAO.set(this::handlePesquisa, this, tf_estacao, btn_estacao, lb_estacao);
    }

    @Override
    protected void iniciarTabelas() {
        // tb_produtosPesquisa
        CustomTableView.setCol(tb_produtosPesquisa_col_codigo, Mdl_Col_aprodutos.ccodproduto);
        CustomTableView.setCol(tb_produtosPesquisa_col_descricao, Mdl_Col_aprodutos.cdesproduto);
        CustomTableView.setCol(tb_produtosPesquisa_col_preco, Mdl_Col_aprodutos.cpveproduto, Formatacao.REAIS);
        CustomTableView.setCol(tb_produtosPesquisa_col_qtde, Mdl_Col_aprodutos.cqtdproduto, Formatacao.VALOR);

        // The search table loads its rows through atualizarTabela and takes lb_pesquisa and
        // tf_pesquisa as its search input. The cast fixes which functional type the method
        // reference is converted to.
        tb_produtosPesquisa.set((CustomTableViewPai._CustomTableViewFuncao) this::atualizarTabela, lb_pesquisa, tf_pesquisa);


        // tb_produtosPromocao
        CustomTableViewOffline.setCol(tb_produtosPromocao_col_codigo, Mdl_Col_aprodutos.ccodproduto);
        CustomTableViewOffline.setCol(tb_produtosPromocao_col_descricao, Mdl_Col_aprodutos.cdesproduto);
        CustomTableViewOffline.setCol(tb_produtosPromocao_col_preco, Mdl_Col_aprodutos.cpveproduto, Formatacao.REAIS);
        CustomTableViewOffline.setCol(tb_produtosPromocao_col_qtde, Mdl_Col_aprodutos.cqtdproduto, Formatacao.VALOR);

        tb_produtosPromocao.setAjusteAutomatico();
    }

    @Override
    protected void ajustesFinais() {
        // Shows the number of products matching the default filters as soon as the form is set up.
        atualizarTotalPesquisa();
    }

    /**
     * Atualiza a tabela de acordo com os filtros na query base.
     */
    private void atualizarTabela() {
        tb_produtosPesquisa.clear();//limpando tabela

        // Works on a copy, so the clauses the table appends never pile up in the shared QUERY.
        final StringBuilder query = new StringBuilder();
        query.append(QUERY);

        // The table appends its where, order, limit and offset clauses after the base filters;
        // setStatement then binds the sixteen base placeholders.
        tb_produtosPesquisa.addWhere(query);
        tb_produtosPesquisa.addOrderBy(query);
        tb_produtosPesquisa.getLimit(query);
        tb_produtosPesquisa.getOffset(query);
        query.append(";");

        try (PreparedStatement statement = Conexao.get(query)) {
            setStatement(statement);

            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    final Model produto = new Model(Mdl_Tables.aprodutos);
                    produto.put(resultSet);

                    tb_produtosPesquisa.add(produto);
                }
                // Selecting the first row gives the table a current item right after each reload.
                tb_produtosPesquisa.getSelectionModel().selectFirst();
            }
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ERRO_ACESSAR_RECURSO, ex);
        }
    }

    /**
     * Recebe um statement e preenche os parâmetros da query base com os
     * valores dos filtros.
     * <br>
     *
     * @param statement {@link PreparedStatement}
     * @throws SQLException SQLException
     */
    private void setStatement(final PreparedStatement statement) throws SQLException {
        // The binding order must mirror QUERY: first the two range bounds at positions 1 and 2,
        // then each filter value twice, once for the '? = 0' test and once for the column
        // comparison, up to position 16.
        int i = 1;
        statement.setInt(i++, tf_produtoDe.getValor());
        statement.setInt(i++, tf_produtoAte.getValor());

        statement.setInt(i++, tf_departamento.getValor());
        statement.setInt(i++, tf_departamento.getValor());
        statement.setInt(i++, tf_linha.getValor());
        statement.setInt(i++, tf_linha.getValor());
        statement.setInt(i++, tf_grupo.getValor());
        statement.setInt(i++, tf_grupo.getValor());

        statement.setInt(i++, tf_cor.getValor());
        statement.setInt(i++, tf_cor.getValor());
        statement.setInt(i++, tf_marca.getValor());
        statement.setInt(i++, tf_marca.getValor());
        statement.setInt(i++, tf_material.getValor());
        statement.setInt(i++, tf_material.getValor());
        statement.setInt(i++, tf_estacao.getValor());
        statement.setInt(i++, tf_estacao.getValor());
    }

    /**
     * Realiza atualização da tabela e do total de produtos encontrados
     * <br><br>
     *
     * @see CadastroPromocaoController#atualizarTabela()
     * @see CadastroPromocaoController#atualizarTotalPesquisa()
     */
    private void handlePesquisa() {
        tb_produtosPesquisa.reset();

        atualizarTabela();
        atualizarTotalPesquisa();
    }

    /**
     * Atualizar o total de produtos encontrados com os filtros(Where) na
     * query base.
     * <br><br>
     */
    private void atualizarTotalPesquisa() {
        // Counts with the base filters only, not the clauses the table adds, by swapping the
        // select list for a count. This text must match the column list in QUERY character for
        // character, or the replace finds nothing.
        final String query = QUERY.toString().replace("ccodproduto, cdesproduto, cpveproduto, cqtdproduto", "Count(*) AS total") + ";";

        try (PreparedStatement statement = Conexao.get(query)) {
            setStatement(statement);

            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    lb_totalProdutos.setValor(resultSet.getInt("total"));
                }
            }
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ERRO_ACESSAR_RECURSO, ex);
        }
    }

    /**
     * Atualiza o totalizador de itens na lista da promoção.
     * <br><br>
     */
    private void atualizarTotalPromocao() {
        // Counts getListaAuxiliar, the same list that the duplicate checks, validation and save
        // use.
        lb_totalItensPromocao.setValor(tb_produtosPromocao.getListaAuxiliar().size());
    }

    /**
     * Carrega os produtos associados à promoção.
     * <br><br>
     * @param codigo int
     */
    private void carregarProdutos(final int codigo) {
        // Joins from the item rows to aprodutos so each row carries the same columns as the search
        // table, ordered by item code.
        final StringBuilder query = new StringBuilder();
        query.append("SELECT ccodproduto, cdesproduto, cpveproduto, cqtdproduto ");
        query.append("FROM titens_promocao ");
        query.append("LEFT JOIN aprodutos ON i_tpi_codigo_apr = ccodproduto ");
        query.append("WHERE i_tpi_codigo_tpp = ? ");
        query.append("ORDER BY i_tpi_codigo;");

        try (PreparedStatement statement = Conexao.get(query)) {
            statement.setInt(1, codigo);

            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    final Model produto = new Model(Mdl_Tables.aprodutos);
                    produto.put(resultSet);

                    tb_produtosPromocao.add(produto);
                    // Records each stored product code as the saved baseline for the insert and
                    // delete comparison done at save time.
                    listaProdutosCarregados.add(produto.getInteger(Mdl_Col_aprodutos.ccodproduto));
                }
                // Called once after all rows are added, just as every other change to this table
                // here calls it after changing the list.
                tb_produtosPromocao.setItemsTabela();
                tb_produtosPromocao.getSelectionModel().selectFirst();

                //Atualizar totalizadores
                Platform.runLater(this::atualizarTotalPromocao);
            }
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ERRO_ACESSAR_RECURSO, ex);
        }
    }

    /**
     * Transfere todos os produtos encontrados com os filtros para a tabela de
     * promoção. Pode levar alguns minutos...
     * <br><br>
     */
    private void handlePassarTodos() {
        // This checks only the visible search rows, but the transfer below reruns QUERY without
        // limit or offset, so every matching product moves, not only the current page.
        if (tb_produtosPesquisa.getItems().isEmpty()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhum produto na lista.");
            return;
        }

        // Any answer other than SIM cancels the transfer.
        if (MensagemConfirmacaoController.criar(getStage()).showAndWait("Esta operação pode levar alguns minutos.\nTem certeza que deseja incluir todos estes produtos na promoção?", SIM, NAO) != TipoBotao.SIM) {
            return;
        }

        final CompletableFuture<Void> future;
        future = CompletableFuture.runAsync(() -> {
            final StringBuilder query = new StringBuilder();
            // No table clauses, order, limit or offset are appended here, only the base filters.
            query.append(QUERY).append(";");

            try (PreparedStatement statement = Conexao.get(query)) {
                setStatement(statement);

                OmmegaLog.sql(statement);
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        final Model produto = new Model(Mdl_Tables.aprodutos);
                        produto.put(resultSet);

                        // Duplicates are found with contains on the auxiliary list, the same test
                        // handlePassarUm uses; a product already present is only logged, with both
                        // copies written to the debug log.
                        if (!tb_produtosPromocao.getListaAuxiliar().contains(produto)) {
                            tb_produtosPromocao.add(produto);
                        } else {
                            OmmegaLog.debug("produto do banco", produto);
                            OmmegaLog.debug("produto da tabela", tb_produtosPromocao.getListaAuxiliar().get(tb_produtosPromocao.getListaAuxiliar().indexOf(produto)));
                        }
                    }
                    tb_produtosPromocao.setItemsTabela();
                    tb_produtosPromocao.getSelectionModel().selectFirst();

                    //Atualizar totalizadores
                    Platform.runLater(this::atualizarTotalPromocao);
                }
            } catch (Exception ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ERRO_ACESSAR_RECURSO, ex);
            }
        });

        // The wait dialog is handed the future of the background transfer.
        MensagemConfirmacaoController.criar(getStage()).showAndWait("Aguarde...\nPassando produtos para a promoção...", future);
    }

    /**
     * Passa somente "um" produto da tabela de pesquisa para a promoção.
     * <br><br>
     */
    private void handlePassarUm() {
        // Requires a selected search row, and the next check refuses a product the promotion list
        // already holds.
        if (tb_produtosPesquisa.getItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(NADA_SELECIONADO);
            return;
        }

        if (tb_produtosPromocao.getListaAuxiliar().contains(tb_produtosPesquisa.getItem())) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("O produto selecionado já foi incluído nesta promoção.");
            return;
        }

        tb_produtosPromocao.add(tb_produtosPesquisa.getItem());
        tb_produtosPromocao.setItemsTabela();

        atualizarTotalPromocao();
    }

    /**
     * Remove "um" produto da tabela de promoção.
     * <br><br>
     */
    private void handleVoltarUm() {
        if (tb_produtosPromocao.getItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(NADA_SELECIONADO);
            return;
        }

        if (MensagemConfirmacaoController.criar(getStage()).showAndWait("Tem certeza que deseja remover o produto selecionado da promoção?", SIM, NAO) == TipoBotao.SIM) {
            // Only the screen list changes here. The matching titens_promocao row is deleted at
            // save by excluirProdutosRemovidos, because the code is still in
            // listaProdutosCarregados.
            tb_produtosPromocao.remove(tb_produtosPromocao.getItem());
            tb_produtosPromocao.setItemsTabela();

            atualizarTotalPromocao();
        }
    }

    /**
     * Limpa todos os itens da tabela de promoção.
     * <br><br>
     */
    private void handleVoltarTodos() {
        if (tb_produtosPromocao.getItems().isEmpty()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhum produto na lista.");
            return;
        }

        if (MensagemConfirmacaoController.criar(getStage()).showAndWait("Tem certeza que deseja remover todos os produtos da promoção?", SIM, NAO) == TipoBotao.SIM) {
            // After clearing, verificarCampos rejects any save until a product is added again.
            // Stored codes still missing at that save are then deleted.
            tb_produtosPromocao.clear();
            atualizarTotalPromocao();
        }
    }

    /**
     * Dá inicio a uma transação com o banco, salvando a promoção e
     * itens encontrados na tabela de promoção. Após fechar a tela.
     * <br><br>
     *
     * @see CadastroPromocaoController#salvarPromocao()
     * @see CadastroPromocaoController#salvarProdutos()
     */
    private void handleSalvar() {

        // Validation marks every invalid field before anything touches the database.
        if (!verificarCampos()) {
            return;
        }

        final int codRetornoBackup = codRetorno; // guarda o cod de retorno caso algo de errado na transation
        try {
            // conectar and begin open the transaction that both save steps share. Commit happens
            // only after both succeed, and any exception rolls back the promotion and item changes
            // together.
            Conexao.conectar();
            Conexao.begin();

            salvarPromocao();//INSERT OR UPDATE na tabela tpromocao
            salvarProdutos();//INSERTs e DELETEs na tabela titens_promocao, UPDATEs em aprodutos ao aplicar

            Conexao.commit();

            MensagemConfirmacaoController.criar(getStage()).showAndWait(SUCESSO_SALVAR);

            close(false);
        } catch (Exception ex) {
            Conexao.rollback();

            // Example: a new promotion's insert returns 42, then an item insert fails. The
            // rollback discards record 42, and codRetorno goes back to 0, so the caller never
            // receives a code that no longer exists.
            codRetorno = codRetornoBackup;
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ERRO_SALVAR_RECURSO, ex);
        }
    }

    /**
     * Executa uma verificação de campos obrigatórios e regras negociais para
     * que a promoção possa ser salva.
     * <br><br>
     *
     * @return boolean
     */
    private boolean verificarCampos() {
        // Every check runs even after an earlier failure, so all faulty fields are marked in one
        // pass and the result is false if any check failed.
        boolean retorno = true;

        if (dp_dataInicial.getValue() == null) {
            validaCampo(dp_dataInicial, OBRIGATORIO.getMensagem());
            retorno = false;
        } else {
            validaCampo(dp_dataInicial, null);
        }

        if (dp_dataFinal.getValue() == null) {
            validaCampo(dp_dataFinal, OBRIGATORIO.getMensagem());
            retorno = false;
        } else {
            validaCampo(dp_dataFinal, null);
        }

        // The start may not fall before the current date. So editing a promotion whose start has
        // already passed requires a new start date before it can be saved.
        if (dp_dataInicial.getValue() != null && dp_dataInicial.getValue().isBefore(DataWrapper.get().dataAtual)) {
            validaCampo(dp_dataInicial, "Data inicial não pode ser anterior à data atual.");
            retorno = false;
        } else {
            validaCampo(dp_dataInicial, null);
        }

        // Equal start and end dates pass; only an end date before the start fails.
        if (dp_dataInicial.getValue() != null && dp_dataFinal.getValue() != null && dp_dataFinal.getValue().isBefore(dp_dataInicial.getValue())) {
            validaCampo(dp_dataFinal, "Data final não pode ser anterior à data inicial.");
            retorno = false;
        } else {
            validaCampo(dp_dataFinal, null);
        }

        // The same rule holds for both the Porcentagem and Valor types.
        if (tf_valor.getValor() <= 0) {
            validaCampo(tf_valor, OBRIGATORIO_MAIOR_QUE_ZERO.getMensagem());
            retorno = false;
        } else {
            validaCampo(tf_valor, null);
        }

        // Only an empty string fails; a description made of spaces passes.
        if (tf_descricao.getValor().isEmpty()) {
            validaCampo(tf_descricao, OBRIGATORIO.getMensagem());
            retorno = false;
        } else {
            validaCampo(tf_descricao, null);
        }

        // An empty promotion table blocks both save and apply, and is reported in a dialog rather
        // than on a field.
        if (tb_produtosPromocao.getListaAuxiliar().isEmpty()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("A lista de produtos em promoção está vazia.");
            retorno = false;
        }

        return retorno;
    }

    /**
     * Salva o model de promoção
     * <br><br>
     * @throws Exception Exception
     */
    private void salvarPromocao() throws Exception {
        final Model modelFinal = getModelFinal();
        if (modelFinal == null) {
            codRetorno = 0;
            return;
        }

        // A code of zero or less inserts the record and takes the value returned by insert as
        // codRetorno. Otherwise the stored code is kept and the record is updated with the initial
        // and final models.
        if (modelInicial.getInteger(Mdl_Col_tpromocao.i_tpp_codigo) <= 0) {
            final Dao_Insert insert = new Dao_Insert(Mdl_Tables.tpromocao);
            insert.setPrimaryKey(Mdl_Col_tpromocao.i_tpp_codigo);
            codRetorno = insert.insert(modelFinal);
        } else {
            codRetorno = modelInicial.getInteger(Mdl_Col_tpromocao.i_tpp_codigo);

            final Dao_Update update = new Dao_Update(Mdl_Tables.tpromocao);
            update.addWhere(null, Mdl_Col_tpromocao.i_tpp_codigo, Tipo_Operacao.IGUAL, codRetorno);
            update.update(modelInicial, modelFinal);
        }
    }

    /**
     * Insere, em lotes de 500, os produtos da tabela de promoção que ainda não
     * estavam salvos e, ao aplicar, atualiza a promoção em aprodutos.
     * <br><br>
     */
    private void salvarProdutos() throws Exception {
        // Without a promotion code there is nothing to link the items to, so nothing is written.
        if (codRetorno <= 0) {
            return;
        }

        final String INSERT = "INSERT INTO titens_promocao (i_tpi_codigo, i_tpi_codigo_apr, i_tpi_codigo_tpp) VALUES ";

        // Splits the promotion list into lists of at most 500. size / 500 + 1 lists are created,
        // and item a goes to list a / 500 at position a % 500. With 1200 products that gives three
        // lists holding 500, 500 and 200.
        final List<List<Model>> lotes = new ArrayList<>();
        for (int j = 0 ; j <= (tb_produtosPromocao.getListaAuxiliar().size() / 500) ; j++) {
            lotes.add(new ArrayList<>());
        }

        for (int a = 0 ; a < tb_produtosPromocao.getListaAuxiliar().size() ; a++) {
            lotes.get(a / 500).add((a % 500), tb_produtosPromocao.getListaAuxiliar().get(a));
        }

        for (List<Model> lista : lotes) {
            final StringBuilder query = new StringBuilder();
            query.append(INSERT);

            // Collects every code in the batch, saved or new, because applying must update all of
            // them.
            final List<Integer> codigosAplicar = new ArrayList<>();

            for (Model aux : lista) {
                codigosAplicar.add(aux.getInteger(Mdl_Col_aprodutos.ccodproduto));

                // Only codes absent from listaProdutosCarregados get a VALUES tuple; each tuple
                // takes its key from the sequence and points at codRetorno.
                if (!listaProdutosCarregados.contains(aux.getInteger(Mdl_Col_aprodutos.ccodproduto))) {
                    final String insertProduto = "(Nextval('seque_titens_promocao'), %d, %d), ".formatted(aux.getInteger(Mdl_Col_aprodutos.ccodproduto), codRetorno);
                    query.append(insertProduto);
                }
            }

            // When applying, every product in the batch gets the same value, whatever cb_tipo
            // holds, plus both dates. The dates are bound as the date's text form and cast to date
            // in SQL.
            if (aplicarPromocao) {
                final StringBuilder UPDATE = new StringBuilder();
                UPDATE.append("UPDATE aprodutos SET ");
                UPDATE.append("n_apr_desconto_normal = ?, d_apr_data_inicio_promocao = ?::date, d_apr_data_fim_promocao = ?::date ");
                UPDATE.append("WHERE ccodproduto IN (%s);".formatted(Utilitarios.transformaListEmIn(codigosAplicar)));

                try (PreparedStatement statement = Conexao.get(UPDATE)) {
                    int i = 1;
                    statement.setDouble(i++, tf_valor.getValor());
                    statement.setString(i++, dp_dataInicial.getValue().toString());
                    statement.setString(i++, dp_dataFinal.getValue().toString());

                    OmmegaLog.sql(statement);
                    statement.execute();
                }
            }

            // A batch made only of saved products leaves the statement as the bare prefix, so it
            // is skipped.
            if (query.toString().endsWith(INSERT)) {//Se não encontrou produtos para inserir
                continue;
            }

            // Drops the trailing comma and space of the last tuple. Products 10 and 11 for
            // promotion 42 give two tuples, the last ending '11, 42), ', which is cut back to end
            // at ')'.
            try (PreparedStatement statement = Conexao.get(query.toString().substring(0, query.toString().length() - 2))) {
                OmmegaLog.sql(statement);
                statement.execute();
            }
        }

        // Runs after all inserts, inside the same transaction opened by handleSalvar.
        excluirProdutosRemovidos();//DELETE na titens_promocao de acordo com os codigos removidos da tabela
    }

    /**
     * Exclui produtos da tabela <code>titens_promocao</code> referente aos
     * Models removidos da tabela de promoção.
     * <br>
     * Também altera os produtos da tabela <code>aprodutos</code>, caso
     * <code>aplicarPromocao</code> seja {@code true}.
     * <br><br>
     *
     * @throws Exception Exception
     */
    private void excluirProdutosRemovidos() throws Exception {
        // Codes currently in the promotion table, compared below against the saved baseline.
        final List<Integer> listaAux = new ArrayList<>();
        for (Model model : tb_produtosPromocao.getListaAuxiliar()) {
            listaAux.add(model.getInteger(Mdl_Col_aprodutos.ccodproduto));
        }

        // Saved codes no longer on screen. With [5, 7, 9] loaded and [5, 9, 12] on screen, only 7
        // is deleted, while 12 was inserted by salvarProdutos.
        final List<Integer> listaExcluir = new ArrayList<>();
        for (int aux : listaProdutosCarregados) {
            if (!listaAux.contains(aux)) {
                listaExcluir.add(aux);
            }
        }

        // When nothing was removed, there is no delete and no reset of products.
        if (listaExcluir.isEmpty()) {
            return;
        }

        final String DELETE = "DELETE FROM titens_promocao WHERE i_tpi_codigo_tpp = ? AND i_tpi_codigo_apr IN (%s);".formatted(Utilitarios.transformaListEmIn(listaExcluir));

        try (PreparedStatement statement = Conexao.get(DELETE)) {
            // The delete is limited to this promotion's code, so item rows belonging to other
            // promotions are left alone.
            statement.setInt(1, codRetorno);
            OmmegaLog.sql(statement);
            statement.execute();
        }

        // Only an apply clears the discount and promotion dates on the removed products; a plain
        // save leaves aprodutos unchanged.
        if (!aplicarPromocao) {
            return;
        }

        final StringBuilder UPDATE = new StringBuilder();
        UPDATE.append("UPDATE aprodutos SET ");
        UPDATE.append("n_apr_desconto_normal = 0.0, d_apr_data_inicio_promocao = NULL, d_apr_data_fim_promocao = NULL ");
        UPDATE.append("WHERE ccodproduto IN (%s);".formatted(Utilitarios.transformaListEmIn(listaExcluir)));

        try (PreparedStatement statement = Conexao.get(UPDATE)) {
            OmmegaLog.sql(statement);
            statement.execute();
        }
    }

    /**
     * Status passa para {@code 1} (Ativa) e chama
     * {@link CadastroPromocaoController#handleSalvar()}.
     * <br><br>
     */
    private void handleAplicar() {
        // The flag is only true during this save, so a plain save never touches aprodutos. status
        // returns to its previous value afterwards, so a failed or rejected apply leaves no trace.
        final int statusAnterior = status;
        aplicarPromocao = true;
        status = 1;
        lb_status.setValor("Ativa");
        handleSalvar();
        aplicarPromocao = false;
        status = statusAnterior;
        lb_status.setValor(status == 1 ? "Ativa" : "Inativa");
    }
}
