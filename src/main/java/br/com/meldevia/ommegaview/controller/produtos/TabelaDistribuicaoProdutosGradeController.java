/*
 * Opens a read-only grid window listing a product and every product linked to it by the
 * i_apr_codigo_apr column, with its thirty quantity columns and the descriptions of its line,
 * brand, group and department. The caller must use showAndWait(int, int): it first checks
 * opc_grade_produto for the product, then loads the table and only then opens the window. If no
 * grade row exists, a message is shown and the window closes without opening. atualizaTabela fills
 * the rows and then calls calculaLinhas, which fills the footer total from the same joins and
 * filter; both read the codProduto and codPai fields as query parameters.
 */
package br.com.meldevia.ommegaview.controller.produtos;

import br.com.meldevia.classevenda.exception.TrollException;
import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_opc_grade_produto;
import br.com.meldevia.mkcode.models.Mdl_Col_tdepartamento;
import br.com.meldevia.mkcode.models.Mdl_Col_tgrupo;
import br.com.meldevia.mkcode.models.Mdl_Col_tlinha;
import br.com.meldevia.mkcode.models.Mdl_Col_tmarca;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.comunicacao.Tipo_Ordem;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class TabelaDistribuicaoProdutosGradeController extends Controller {
	// Cabeça
	@FXML
	private LabelValor<String> lb_pesquisar;
	/**
	 * Passed, with lb_pesquisar, to the table's set call in iniciarTabelas, together with the
	 * reload callback.
	 */
	@FXML
	private TextFieldValor<String> tf_codigo_ccodproduto;
	// Tabela
	@FXML
	private CustomTableView<Model> tb_produtosGrade_aprodutos;
	/**
	 * Each column below is bound in iniciarTabelas to one key of the row Model; the key names
	 * match the SELECT list and the Model.put list in atualizaTabela.
	 */
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_codigo_ccodproduto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_descricao_cdesproduto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_referencia_crefporduto;
	/**
	 * Bound to s_apr_descricao_grades, a column read straight from aprodutos in the same row.
	 */
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_grade_s_apr_descricao_grades;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_precoVenda_cpveproduto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_qtdeGeral_cqtdproduto;
	/**
	 * The thirty columns cqtde1 to cqtde30 map one to one onto aprodutos.cqtde1produto to
	 * cqtde30produto; adding or removing one means changing the field, setCol, the SELECT text and
	 * the Model.put list.
	 */
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_cqtde1produto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_cqtde2produto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_cqtde3produto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_cqtde4produto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_cqtde5produto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_cqtde6produto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_cqtde7produto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_cqtde8produto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_cqtde9produto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_cqtde10produto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_cqtde11produto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_cqtde12produto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_cqtde13produto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_cqtde14produto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_cqtde15produto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_cqtde16produto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_cqtde17produto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_cqtde18produto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_cqtde19produto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_cqtde20produto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_cqtde21produto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_cqtde22produto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_cqtde23produto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_cqtde24produto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_cqtde25produto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_cqtde26produto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_cqtde27produto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_cqtde28produto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_cqtde29produto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_cqtde30produto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_codigoLinha_clinproduto;
	/**
	 * The description columns (linha, marca, grupo, departamento) come from the LEFT JOINed
	 * tables, so they are empty when the product's code has no match there.
	 */
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_descricaoLinha_cdeslinha;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_codigoMarca_cmarproduto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_descricaoMarca_cdesmarca;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_codigoGrupo_ccodgrupo;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_descricaoGrupo_cdesgrupo;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_codigoDepartament_cdepproduto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_descricaoDepartamento_cdesdepartamento;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_precoCusto_cpcuproduto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_unidade_cuniproduto;
	@FXML
	private TableColumn<Model, String> tb_produtosGrade_col_codigoBarras_cbarproduto;
	// RODAPE
	@FXML
	private LabelValor<Integer> lb_totalProdutos;
	// BOtOES
	@FXML
	private MaterialButton btn_imprimir, btn_sair;

	/**
	 * Set only by showAndWait and bound as the second query parameter (i_apr_codigo_apr = ?) in
	 * atualizaTabela and calculaLinhas.
	 */
	private int codPai;
	/**
	 * Set only by showAndWait and bound as the first query parameter (ccodproduto = ?);
	 * showAndWait always gives it the same value as codPai.
	 */
	private int codProduto;

	@Override
	public void init() {
		// The print button is hidden here, but iniciarBotoes still registers it with F2.
		setTitulo("Distribuição de Produtos por Grade");
		btn_imprimir.setVisible(false);
	}

	private void handleImprimir() {
		// Printing only shows the NAO_IMPLEMENTADO message type; no report is built.
		MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_IMPLEMENTADO);
	}

	@Override
	protected void iniciarBotoes() {
		// F2 is tied to handleImprimir, which only shows a message.
		addButton(btn_imprimir, this::handleImprimir, KeyCode.F2);
		addButtonSair(btn_sair);
	}

	/**
	 * Requires p_codProduto > 0, else a RuntimeException is thrown before any query. A nonzero
	 * p_codPai wins for both fields: showAndWait(15, 7) sets codProduto = codPai = 7, while
	 * showAndWait(15, 0) sets both to 15. The opc_grade_produto check below still uses
	 * p_codProduto (15 in both examples).
	 */
	public void showAndWait(int p_codProduto, int p_codPai) throws TrollException {
		if (p_codProduto <= 0) {
			throw new RuntimeException("CODIGO INVALIDO!");
		}
		// Only zero counts as no parent here; a negative p_codPai is also taken as the code to
		// load.
		if (p_codPai != 0) {
			this.codProduto = p_codPai;
			this.codPai = p_codPai;
		} else {
			this.codProduto = p_codProduto;
			this.codPai = p_codProduto;
		}
		try {

			// VERIFICA NO GRADE_PRODUTO SE ELE ESTA VINCULADO A UM PRODUTO PAI
			Dao_Select ds = new Dao_Select(Mdl_Tables.opc_grade_produto);
			// Filters opc_grade_produto rows whose i_ogp_codigo_apr equals the code passed in, not
			// the chosen parent code.
			ds.addWhere(Tipo_Condicao.AND, Mdl_Col_opc_grade_produto.i_ogp_codigo_apr, Tipo_Operacao.IGUAL,
					p_codProduto);

			// When the select returns no rows, get(0) throws IndexOutOfBoundsException, which the
			// second catch turns into the no-grade message.
			Model opc_Grade_produto = ds.select(Mdl_Col_opc_grade_produto.i_ogp_codigo_apr).get(0);
			// The row found already matched i_ogp_codigo_apr = p_codProduto in the where clause,
			// so any row that reaches here goes on to the aprodutos lookup.
			if (Integer.parseInt(opc_Grade_produto.get(Mdl_Col_opc_grade_produto.i_ogp_codigo_apr)) == p_codProduto) {
				// VERIFICA O CADASTRO APRODUTO SE É UM PAI
				Dao_Select select_produto = new Dao_Select(Mdl_Tables.aprodutos);
				// The first condition takes null as its connector, and the second is joined with
				// OR, so a product row matches by its own code or by its i_apr_codigo_apr link;
				// with no match, get(0) below also lands in the IndexOutOfBoundsException catch.
				select_produto.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, p_codProduto);
				select_produto.addWhere(Tipo_Condicao.OR, Mdl_Col_aprodutos.i_apr_codigo_apr, Tipo_Operacao.IGUAL,
						p_codProduto);
				select_produto.addOrderBy(Mdl_Col_aprodutos.ccodproduto, Tipo_Ordem.ORDEM_ASC);

				Model select = select_produto
						.select(Mdl_Col_aprodutos.ccodproduto, Mdl_Col_aprodutos.i_apr_codigo_apr).get(0);
				// Loads the rows before the window opens, using the codProduto and codPai set
				// above.
				atualizaTabela();
			}
		} catch (NoQueryException ex) {
			// Library errors are rethrown unchecked, carrying only the message, so the window does
			// not open.
			throw new RuntimeException(ex.getMessage());
		} catch (IndexOutOfBoundsException ex) {
			// Shown for an empty result in either lookup; close and return keep super.showAndWait
			// from running.
			MensagemConfirmacaoController.criar(getStage())
					.showAndWait("Não há nenhuma grade vinculada a este produto.");
			close();
			return;
		}
		// Reached only when both lookups returned a row; the table is already filled at this
		// point.
		super.showAndWait();
	}

	@Override
	protected void iniciarTabelas() {

		// setCol ties each view column to a Model key; the keys must match the ones put into each
		// row by Model.put in atualizaTabela, or the cell stays blank.
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_codigo_ccodproduto, Mdl_Col_aprodutos.ccodproduto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_descricao_cdesproduto, Mdl_Col_aprodutos.cdesproduto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_codigoMarca_cmarproduto, Mdl_Col_aprodutos.cmarproduto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_codigoLinha_clinproduto, Mdl_Col_aprodutos.clinproduto);
		// The group code column reads cgruporduto from aprodutos, not ccodgrupo from tgrupo, so it
		// is filled even when no group matches.
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_codigoGrupo_ccodgrupo, Mdl_Col_aprodutos.cgruporduto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_codigoDepartament_cdepproduto,
				Mdl_Col_aprodutos.cdepproduto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_codigoBarras_cbarproduto, Mdl_Col_aprodutos.cbarproduto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_cqtde1produto, Mdl_Col_aprodutos.cqtde1produto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_cqtde2produto, Mdl_Col_aprodutos.cqtde2produto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_cqtde3produto, Mdl_Col_aprodutos.cqtde3produto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_cqtde4produto, Mdl_Col_aprodutos.cqtde4produto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_cqtde5produto, Mdl_Col_aprodutos.cqtde5produto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_cqtde6produto, Mdl_Col_aprodutos.cqtde6produto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_cqtde7produto, Mdl_Col_aprodutos.cqtde7produto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_cqtde8produto, Mdl_Col_aprodutos.cqtde8produto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_cqtde9produto, Mdl_Col_aprodutos.cqtde9produto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_cqtde10produto, Mdl_Col_aprodutos.cqtde10produto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_cqtde11produto, Mdl_Col_aprodutos.cqtde11produto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_cqtde12produto, Mdl_Col_aprodutos.cqtde12produto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_cqtde13produto, Mdl_Col_aprodutos.cqtde13produto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_cqtde14produto, Mdl_Col_aprodutos.cqtde14produto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_cqtde15produto, Mdl_Col_aprodutos.cqtde15produto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_cqtde16produto, Mdl_Col_aprodutos.cqtde16produto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_cqtde17produto, Mdl_Col_aprodutos.cqtde17produto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_cqtde18produto, Mdl_Col_aprodutos.cqtde18produto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_cqtde19produto, Mdl_Col_aprodutos.cqtde19produto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_cqtde20produto, Mdl_Col_aprodutos.cqtde20produto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_cqtde21produto, Mdl_Col_aprodutos.cqtde21produto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_cqtde22produto, Mdl_Col_aprodutos.cqtde22produto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_cqtde23produto, Mdl_Col_aprodutos.cqtde23produto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_cqtde24produto, Mdl_Col_aprodutos.cqtde24produto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_cqtde25produto, Mdl_Col_aprodutos.cqtde25produto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_cqtde26produto, Mdl_Col_aprodutos.cqtde26produto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_cqtde27produto, Mdl_Col_aprodutos.cqtde27produto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_cqtde28produto, Mdl_Col_aprodutos.cqtde28produto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_cqtde29produto, Mdl_Col_aprodutos.cqtde29produto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_cqtde30produto, Mdl_Col_aprodutos.cqtde30produto);
		// These four description columns use keys from tdepartamento, tgrupo, tlinha and tmarca,
		// which come from the LEFT JOINs in atualizaTabela.
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_descricaoDepartamento_cdesdepartamento,
				Mdl_Col_tdepartamento.cdesdepartamento);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_descricaoGrupo_cdesgrupo, Mdl_Col_tgrupo.cdesgrupo);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_descricaoLinha_cdeslinha, Mdl_Col_tlinha.cdeslinha);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_descricaoMarca_cdesmarca, Mdl_Col_tmarca.cdesmarca);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_grade_s_apr_descricao_grades,
				Mdl_Col_aprodutos.s_apr_descricao_grades);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_precoCusto_cpcuproduto, Mdl_Col_aprodutos.cpcuproduto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_precoVenda_cpveproduto, Mdl_Col_aprodutos.cpveproduto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_qtdeGeral_cqtdproduto, Mdl_Col_aprodutos.cqtdproduto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_referencia_crefporduto, Mdl_Col_aprodutos.crefporduto);
		tb_produtosGrade_aprodutos.setCol(tb_produtosGrade_col_unidade_cuniproduto, Mdl_Col_aprodutos.cuniproduto);

		// Gives the table atualizaTabela as a callback, together with the search label and code
		// field, so the table can reload the same query.
		tb_produtosGrade_aprodutos.set(this::atualizaTabela, lb_pesquisar, tf_codigo_ccodproduto);
	}

	/**
	 * Rebuilds all rows from the database: clears the table, runs one SELECT for the product and
	 * its linked rows, adds one Model per row, selects the first, then refreshes the footer count.
	 */
	private void atualizaTabela() {
		// Clearing first keeps a reload from appending the new rows after the old ones.
		tb_produtosGrade_aprodutos.clear();
		StringBuilder query = new StringBuilder();
		query.append(
				"SELECT ccodproduto, cdesproduto, crefporduto, s_apr_descricao_grades, cpveproduto, cqtdproduto, ");
		query.append("cqtde1produto , cqtde2produto,cqtde3produto  , cqtde4produto  , cqtde5produto, ");
		query.append("cqtde6produto  , cqtde7produto  , cqtde8produto  , cqtde9produto  , cqtde10produto  , cqtde11produto, ");
		query.append("cqtde12produto  , cqtde13produto  , cqtde14produto  ,cqtde15produto  , cqtde16produto  , cqtde17produto, ");
		query.append("cqtde18produto  , cqtde19produto  , cqtde20produto  ,cqtde21produto  , cqtde22produto  , cqtde23produto, ");
		query.append(
				"cqtde24produto  , cqtde25produto  , cqtde26produto  ,cqtde27produto  , cqtde28produto  , cqtde29produto, ");
		query.append("cqtde30produto  , cpcuproduto  , cuniproduto  ,cbarproduto  , clinproduto  , cmarproduto, ");
		query.append("cdepproduto  , cgruporduto  , i_apr_codigo_apr , ");
		query.append("ccodlinha  , cdeslinha  , ccodmarca  , cdesmarca  , ");
		query.append("ccodgrupo  , cdesgrupo  , ccoddepartamento, ");
		// LEFT JOINs keep a product whose line, brand, group or department code has no match; the
		// joined description columns then come back null.
		query.append(
				"cdesdepartamento   FROM aprodutos LEFT JOIN tlinha ON clinproduto = ccodlinha ");
		query.append(
				"LEFT JOIN tmarca ON cmarproduto = ccodmarca LEFT JOIN tgrupo ON cgruporduto = ccodgrupo ");
		// The two placeholders are bound in order below: first codProduto against ccodproduto,
		// then codPai against i_apr_codigo_apr.
		query.append(
				"LEFT JOIN tdepartamento ON cdepproduto = ccoddepartamento WHERE ( ccodproduto = ? OR i_apr_codigo_apr = ?) ");
		// The table appends its own where, order, limit and offset text in this order, which
		// matches the order SQL requires for these clauses; the semicolon goes on only after all
		// four.
		tb_produtosGrade_aprodutos.addWhere(query);
		tb_produtosGrade_aprodutos.addOrderBy(query);
		tb_produtosGrade_aprodutos.getLimit(query);
		tb_produtosGrade_aprodutos.getOffset(query);
		query.append(";");
		try {
			PreparedStatement statement = Conexao.get(query);
			// mais starts at 1 because JDBC parameter indexes are 1-based; it ends at 3 after the
			// two bindings.
			int mais = 1;
			statement.setObject(mais++, codProduto);
			statement.setObject(mais++, codPai);

			// Logs the statement with its bound parameters before it runs.
			OmmegaLog.sql(statement);

			ResultSet resultSet = statement.executeQuery();
			while (resultSet.next()) {
				// Each row becomes a Model, and Model.put copies from the ResultSet only the
				// listed columns, the same keys bound by setCol.
				Model model = new Model(Mdl_Tables.asduplicatas);
				model.put(resultSet, Mdl_Col_aprodutos.ccodproduto, Mdl_Col_aprodutos.cdesproduto,
						Mdl_Col_aprodutos.cmarproduto, Mdl_Col_aprodutos.clinproduto, Mdl_Col_aprodutos.cgruporduto,
						Mdl_Col_aprodutos.cdepproduto, Mdl_Col_aprodutos.cbarproduto, Mdl_Col_aprodutos.cqtde1produto,
						Mdl_Col_aprodutos.cqtde2produto, Mdl_Col_aprodutos.cqtde3produto,
						Mdl_Col_aprodutos.cqtde4produto, Mdl_Col_aprodutos.cqtde5produto,
						Mdl_Col_aprodutos.cqtde6produto, Mdl_Col_aprodutos.cqtde7produto,
						Mdl_Col_aprodutos.cqtde8produto, Mdl_Col_aprodutos.cqtde9produto,
						Mdl_Col_aprodutos.cqtde10produto, Mdl_Col_aprodutos.cqtde11produto,
						Mdl_Col_aprodutos.cqtde12produto, Mdl_Col_aprodutos.cqtde13produto,
						Mdl_Col_aprodutos.cqtde14produto, Mdl_Col_aprodutos.cqtde15produto,
						Mdl_Col_aprodutos.cqtde16produto, Mdl_Col_aprodutos.cqtde17produto,
						Mdl_Col_aprodutos.cqtde18produto, Mdl_Col_aprodutos.cqtde19produto,
						Mdl_Col_aprodutos.cqtde20produto, Mdl_Col_aprodutos.cqtde21produto,
						Mdl_Col_aprodutos.cqtde22produto, Mdl_Col_aprodutos.cqtde23produto,
						Mdl_Col_aprodutos.cqtde24produto, Mdl_Col_aprodutos.cqtde25produto,
						Mdl_Col_aprodutos.cqtde26produto, Mdl_Col_aprodutos.cqtde27produto,
						Mdl_Col_aprodutos.cqtde28produto, Mdl_Col_aprodutos.cqtde29produto,
						Mdl_Col_aprodutos.cqtde30produto, Mdl_Col_tdepartamento.cdesdepartamento,
						Mdl_Col_tgrupo.cdesgrupo, Mdl_Col_tlinha.cdeslinha, Mdl_Col_tmarca.cdesmarca,
						Mdl_Col_aprodutos.s_apr_descricao_grades, Mdl_Col_aprodutos.cpcuproduto,
						Mdl_Col_aprodutos.cpveproduto, Mdl_Col_aprodutos.cqtdproduto, Mdl_Col_aprodutos.crefporduto,
						Mdl_Col_aprodutos.cuniproduto);
				tb_produtosGrade_aprodutos.add(model);
			}
			// selectFirst on an empty table leaves nothing selected.
			tb_produtosGrade_aprodutos.getSelectionModel().selectFirst();
		} catch (SQLException ex) {
			// A database error is shown in a dialog, the rows added up to that point stay, and
			// calculaLinhas still runs afterwards.
			MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
		}
		calculaLinhas();
	}

	/**
	 * Counts every product matching the same joins and OR filter, without the table's extra where,
	 * order, limit or offset text, so the footer shows the full total even when the table holds
	 * only one page.
	 */
	private void calculaLinhas() {
		StringBuilder query = new StringBuilder();
		query.append("SELECT count(*) as count ");
		query.append("FROM aprodutos LEFT JOIN tlinha ON clinproduto = ccodlinha ");
		query.append("LEFT JOIN tmarca ON cmarproduto = ccodmarca LEFT JOIN tgrupo ON cgruporduto = ccodgrupo ");
		query.append(
				"LEFT JOIN tdepartamento ON cdepproduto = ccoddepartamento WHERE ( ccodproduto = ? OR i_apr_codigo_apr = ?); ");
		// try-with-resources closes the statement and result set even when the count query fails.
		try (PreparedStatement statement = Conexao.get(query)) {
			int mais = 1;
			statement.setObject(mais++, codProduto);
			statement.setObject(mais++, codPai);

			OmmegaLog.sql(statement);
			try (ResultSet resultSet = statement.executeQuery()) {
				// COUNT(*) with no GROUP BY returns a single row; the label is set from its count
				// alias, and 0 when nothing matches.
				if (resultSet.next()) {
					lb_totalProdutos.setValor(resultSet.getInt("count"));
				}
			}
		} catch (SQLException ex) {
			// On failure the footer label keeps its previous value and the error is shown in a
			// dialog.
			MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
		}
	}
}
