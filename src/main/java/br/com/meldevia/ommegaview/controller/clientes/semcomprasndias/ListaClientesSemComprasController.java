/*
 * Lists clients who had no sale marked 'S' in ctessaidas within a date range, and prints the same
 * list as a summary or detailed PDF report. The range is either the two date pickers or the last n
 * days counted back from DataWrapper's current date, as chosen in cb_tipoFiltro. Leaving a filter
 * field or changing a combo calls atualizaTabela. That method validates through verificaFiltros,
 * builds the SQL, binds its placeholders in setParametrosWhere and refills tb_clientes.
 * imprimeRelatorio applies the same mode test and validation to build the report parameters.
 */
package br.com.meldevia.ommegaview.controller.clientes.semcomprasndias;

import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_resultado;
import br.com.meldevia.mkcode.models.Mdl_Col_tcep;
import br.com.meldevia.mkcode.models.Mdl_Col_tcliente;
import br.com.meldevia.mkcode.models.Mdl_Col_tconvenios;
import br.com.meldevia.mkcode.models.Mdl_Col_tprofissao;
import br.com.meldevia.mkcode.models.Mdl_Col_tregiao;
import br.com.meldevia.mkcode.models.Mdl_Col_tvendedores;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxPesquisaAtivoInativoTodos;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formata;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.Period;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

/**
 * Screen controller whose setup hooks (init, iniciarBotoes, iniciarComponentes, iniciarTabelas)
 * are overrides of Controller; the table and report work happens in the private methods below.
 */
public class ListaClientesSemComprasController extends Controller {

	/**
	 * Both pickers start at the current date, and they only drive the query in period mode or when
	 * the day count is zero.
	 */
	@FXML private CustomDatePicker dp_periodoDe, dp_periodoAte;
	/**
	 * Day count for the "N.° de dias" mode; zero makes the code fall back to the pickers.
	 */
	@FXML private TextFieldValor<Integer> tf_diasSemCompras;
	@FXML private ComboBox<String> cb_tipoPessoa, cb_sexo;
	@FXML private ComboBoxValor<String, Integer> cb_situacaoCliente;
	@FXML private CustomTableView<Model> tb_clientes;
	/**
	 * Two column pairs share one source value: dataNascimento and idade both read cnascimento, and
	 * ultimaCompra and dias both read coluna1, with cell factories or formatters giving each its
	 * own display.
	 */
	@FXML private TableColumn<Model, String> tb_clientes_col_codigo,
	tb_clientes_col_nomeCliente,
	tb_clientes_col_dataNascimento,
	tb_clientes_col_idade,
	tb_clientes_col_sexo,
	tb_clientes_col_estado,
	tb_clientes_col_aniversario,
	tb_clientes_col_dias,
	tb_clientes_col_foneComercial,
	tb_clientes_col_codTipoCliente,
	tb_clientes_col_tipoCliente,
	tb_clientes_col_codProf,
	tb_clientes_col_profissao,
	tb_clientes_col_codReg,
	tb_clientes_col_regiao,
	tb_clientes_col_cep,
	tb_clientes_col_cidade,
	tb_clientes_col_vendedor,
	tb_clientes_col_nomeVendedor,
	tb_clientes_col_codConv,
	tb_clientes_col_convenio,
	tb_clientes_col_ultimaCompra,
	tb_clientes_col_valorCompra;

	@FXML private MaterialButton btn_correspondencia, btn_sair, btn_relatorioResumido, btn_relatorioDetalhado;
	@FXML private Label lb_periodoDe, lb_periodoAte, lb_diasSemCompras;
	@FXML private ComboBox<String> cb_tipoFiltro;
	@FXML private Label lb_diasSemCompras2;

	@Override
	public void init() {
		setTitulo("Lista Clientes Sem Compras");
	}

	@Override
	protected void iniciarBotoes() {

		addButton(btn_correspondencia, () -> handleCorrespondencia());

		addButton(btn_relatorioResumido, () -> imprimeRelatorio(false));

		addButton(btn_relatorioDetalhado, () -> imprimeRelatorio(true));

		// Sair is also reachable with F12 and Escape.
		addButton(btn_sair, () -> close(), KeyCode.F12, KeyCode.ESCAPE);

		// Por enquanto não será implementado
		btn_correspondencia.setVisible(false);
	}

	@Override
	protected void iniciarComponentes() {
		// With both pickers on today, the first range covers just the current day.
		dp_periodoDe.setValue(DataWrapper.get().dataAtual);
		dp_periodoAte.setValue(DataWrapper.get().dataAtual);

		// Refreshing on focus loss means the query runs once the user leaves the field, not on
		// every edit.
		dp_periodoDe.focusedProperty().addListener((obs, oldV, newV) -> {
			if (!newV)
				atualizaTabela();
		});

		dp_periodoAte.focusedProperty().addListener((obs, oldV, newV) -> {
			if (!newV)
				atualizaTabela();
		});

		// The day count also refreshes on focus loss, including in period mode, where the value
		// only matters if it is zero.
		tf_diasSemCompras.focusedProperty().addListener((obs, oldV, newV) -> {
			if (!newV)
				atualizaTabela();
		});

		Utilitarios
		.setTooltip(
				"Clientes que realizaram compras neste período não aparecerão na listagem.\n" +
						"Clientes que não realizaram compras neste período aparecerão na listagem.\n",
				lb_periodoDe,
				lb_periodoAte);

		Utilitarios
		.setTooltip(
				"Mostra os clientes que não realizaram compras nos últimos n dias, usando como base a data de hoje.",
				lb_diasSemCompras, lb_diasSemCompras2);

		// The index order matters: index 0 is checked as "period mode" in verificaFiltros,
		// setParametrosWhere and imprimeRelatorio.
		cb_tipoFiltro.getItems().addAll("Período", "N.° de dias");

		cb_tipoFiltro.getSelectionModel().selectFirst();

		// Only switches which fields are visible; the filter values stay as they are, and the
		// chosen filter type decides the query mode.
		cb_tipoFiltro.setOnAction(e -> {
			if (cb_tipoFiltro.getSelectionModel().getSelectedIndex() == 0) {
				lb_diasSemCompras.setVisible(false);
				lb_diasSemCompras2.setVisible(false);
				tf_diasSemCompras.setVisible(false);

				lb_periodoDe.setVisible(true);
				dp_periodoDe.setVisible(true);

				lb_periodoAte.setVisible(true);
				dp_periodoAte.setVisible(true);
			} else {
				lb_diasSemCompras.setVisible(true);
				lb_diasSemCompras2.setVisible(true);
				tf_diasSemCompras.setVisible(true);

				lb_periodoDe.setVisible(false);
				dp_periodoDe.setVisible(false);

				lb_periodoAte.setVisible(false);
				dp_periodoAte.setVisible(false);
			}
		});

		// Only the first letter ('T', 'F' or 'J') is sent to the query, where 'T' disables the
		// CPessoa filter, so items must keep these initials.
		cb_tipoPessoa.getItems().addAll("Todas", "Física", "Jurídica");
		cb_tipoPessoa.getSelectionModel().selectFirst();
		cb_tipoPessoa.setOnAction(event -> atualizaTabela());

		// The initials 'T', 'M' and 'F' go to the CSexo test, and 'T' again means no filter.
		cb_sexo.getItems().addAll("Todos", "Masculino", "Feminino");
		cb_sexo.getSelectionModel().selectFirst();
		cb_sexo.setOnAction(event -> atualizaTabela());

		// The selected value feeds the three-way situation test: 0 ignores situation, 1 keeps
		// i_acl_situacao_cliente = 1 and 2 keeps i_acl_situacao_cliente = 0.
		cb_situacaoCliente.getItems().addAll(ItemComboboxPesquisaAtivoInativoTodos.values());
		cb_situacaoCliente.setValue(ItemComboboxPesquisaAtivoInativoTodos.Todos);
		cb_situacaoCliente.setOnAction(event -> atualizaTabela());

	}

	@Override
	protected void iniciarTabelas() {
		CustomTableView.setCol(tb_clientes_col_codigo, Mdl_Col_aclientes.ccodigo);
		CustomTableView.setCol(tb_clientes_col_nomeCliente, Mdl_Col_aclientes.cnomecliente);
		CustomTableView.setCol(tb_clientes_col_foneComercial, Mdl_Col_aclientes.cfonecomercial, Formatacao.FONE);
		CustomTableView.setCol(tb_clientes_col_dataNascimento, Mdl_Col_aclientes.cnascimento);
		CustomTableView.setCol(tb_clientes_col_idade, Mdl_Col_aclientes.cnascimento);
		CustomTableView.setCol(tb_clientes_col_estado, Mdl_Col_aclientes.cestadocivil);
		CustomTableView.setCol(tb_clientes_col_sexo, Mdl_Col_aclientes.csexo);
		CustomTableView.setCol(tb_clientes_col_codTipoCliente, Mdl_Col_aclientes.ctipcliente);
		CustomTableView.setCol(tb_clientes_col_tipoCliente, Mdl_Col_tcliente.destipcliente);
		CustomTableView.setCol(tb_clientes_col_codProf, Mdl_Col_aclientes.procliente);
		CustomTableView.setCol(tb_clientes_col_profissao, Mdl_Col_tprofissao.desprofissao);
		CustomTableView.setCol(tb_clientes_col_codReg, Mdl_Col_aclientes.cregcliente);
		CustomTableView.setCol(tb_clientes_col_regiao, Mdl_Col_tregiao.cdesregiao);
		CustomTableView.setCol(tb_clientes_col_cep, Mdl_Col_aclientes.cceptabcliente, Formatacao.CEP);
		CustomTableView.setCol(tb_clientes_col_cidade, Mdl_Col_tcep.ccidcep);
		CustomTableView.setCol(tb_clientes_col_vendedor, Mdl_Col_aclientes.cvencadcliente);
		CustomTableView.setCol(tb_clientes_col_nomeVendedor, Mdl_Col_tvendedores.cnomvendedor);
		CustomTableView.setCol(tb_clientes_col_codConv, Mdl_Col_aclientes.ccodconvenio);
		CustomTableView.setCol(tb_clientes_col_convenio, Mdl_Col_tconvenios.cnomconvenio);
		CustomTableView.setCol(tb_clientes_col_aniversario, Mdl_Col_aclientes.canicliente);
		// This column holds the last sale date; its cell factory turns the date into a day count.
		CustomTableView.setCol(tb_clientes_col_dias, Mdl_Col_resultado.coluna1);
		CustomTableView.setCol(tb_clientes_col_ultimaCompra, Mdl_Col_resultado.coluna1, Formatacao.DATA_PARA_DD_MM_AAAA);
		// coluna2 is the total of the client's most recent qualifying sale, shown in reais and
		// aligned as numeric below.
		CustomTableView.setCol(tb_clientes_col_valorCompra, Mdl_Col_resultado.coluna2, Formatacao.REAIS);

		tb_clientes_col_idade.setCellFactory(column -> {
			TableCell<Model, String> tableCell = new TableCell<Model, String>() {
				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);

					if (empty || item == null || item.isEmpty()) {
						setText("");
						setStyle(null);
						return;
					}

					// The stored birth date is reformatted to yyyy-MM-dd before parsing, and
					// Period.getYears gives completed years, so someone whose birthday is tomorrow
					// still shows last year's age.
					LocalDate dataNascimento = LocalDate.parse(Formatacao.DATA_PARA_AAAA_MM_DD.formata(item));
					Period periodo = Period.between(dataNascimento, DataWrapper.get().dataAtual);
					setText(Integer.toString(periodo.getYears()));
				}
			};
			return tableCell;
		});

		tb_clientes_col_aniversario.setCellFactory(column -> {
			TableCell<Model, String> tableCell = new TableCell<Model, String>() {
				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);

					if (empty || item == null || item.isEmpty()) {
						setText("");
						setStyle(null);
						return;
					}

					// Expects at least four characters and shows them as "12/34" from "1234"; a
					// shorter value would throw in substring.
					setText(item.substring(0, 2) + "/" + item.substring(2, 4));
				}
			};
			return tableCell;
		});

		tb_clientes_col_dias.setCellFactory(column -> {
			TableCell<Model, String> tableCell = new TableCell<Model, String>() {
				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);

					// A client with no qualifying sale at all gets a null coluna1 from the
					// subquery and so a blank cell.
					if (empty || item == null || item.isEmpty()) {
						setText("");
						setStyle(null);
						return;
					}

					// The value must already be ISO yyyy-MM-dd for LocalDate.parse; a last sale 10
					// days before the current date shows 10.
					LocalDate ultimaCompra = LocalDate.parse(item);
					setText(Long.toString(ChronoUnit.DAYS.between(ultimaCompra, DataWrapper.get().dataAtual)));
				}
			};
			return tableCell;
		});

		tb_clientes.setAlign(tb_clientes_col_valorCompra, Tipo_Coluna.NUMERIC);

		// Gives the table atualizaTabela as its reload callback, so the table can re-run the query
		// itself.
		tb_clientes.set(() -> atualizaTabela(), null, null);
	}

	/**
	 * Dates are only checked when the period filter is chosen or the day count is zero, because
	 * otherwise the range comes from today and the day count. Returns false after showing a message and focusing the field at
	 * fault.
	 */
	private boolean verificaFiltros() {
		if (cb_tipoFiltro.getSelectionModel().getSelectedIndex() == 0 || tf_diasSemCompras.getValor() == 0) {

			// The end date may equal today but not exceed it.
			if (dp_periodoAte.getValue().compareTo(DataWrapper.get().dataAtual) > 0) {
				MensagemConfirmacaoController.criar(getStage())
				.showAndWait("A data de pesquisa não pode ultrapassar o dia de hoje.");
				dp_periodoAte.requestFocus();
				return false;
			}

			// Equal start and end dates are accepted, giving a one-day range.
			if (dp_periodoDe.getValue().compareTo(dp_periodoAte.getValue()) > 0) {
				MensagemConfirmacaoController.criar(getStage())
				.showAndWait("'Período de' deve ser menor que 'Período até'.");
				dp_periodoDe.requestFocus();
				return false;
			}
		}
		return true;
	}

	private void atualizaTabela() {
		if (verificaFiltros()) {

			// Cleared before querying so rows from the previous filter do not pile up; on an SQL
			// error the table stays empty.
			tb_clientes.clear();

			StringBuilder query = new StringBuilder();
			query.append("SELECT A.CCODIGO, A.CNOMECLIENTE, A.CSEXO, A.CNASCIMENTO, A.CESTADOCIVIL, ");
			query.append("A.CFONECOMERCIAL, A.PROCLIENTE, A.CTIPCLIENTE, A.CVENCADCLIENTE, A.CANICLIENTE, ");
			query.append("A.CCEPTABCLIENTE, A.CREGCLIENTE, A.CCODCONVENIO, A.LIMITE_CREDITO, A.I_ACL_CODIGO_FON, ");
			// coluna1 and coluna2 take the emission date and total of the client's latest
			// qualifying sale by ordering on cemisaidas descending with limit 1.
			query.append(
					"(select a.cemisaidas from asaidas a where a.cclisaidas = ccodigo and ctessaidas = 'S' order by cemisaidas desc limit 1 ) as coluna1, ");
			query.append(
					"(select a.ctotsaidas from asaidas a where a.cclisaidas = ccodigo and ctessaidas = 'S' order by cemisaidas desc limit 1 ) as coluna2, ");
			query.append("B.CDESREGIAO, C.CNOMVENDEDOR, D.DESPROFISSAO, E.CCIDCEP, F.DESTIPCLIENTE, G.CNOMCONVENIO ");
			query.append("FROM ACLIENTES A ");
			query.append("LEFT OUTER JOIN TREGIAO B ON A.CREGCLIENTE=B.CCODREGIAO ");
			query.append("LEFT OUTER JOIN TVENDEDORES C ON A.CVENCADCLIENTE=C.CCODVENDEDOR ");
			query.append("LEFT OUTER JOIN TPROFISSAO D ON A.PROCLIENTE=D.CODPROFISSAO ");
			query.append("LEFT OUTER JOIN TCEP E ON A.CCEPTABCLIENTE=E.CCODCEP ");
			query.append("LEFT OUTER JOIN TCLIENTE F ON A.CTIPCLIENTE=F.CODTIPOCLIENTE ");
			query.append("LEFT OUTER JOIN TCONVENIOS G ON A.CCODCONVENIO=G.CCODCONVENIO ");
			// Each filter uses its value twice, once for the "all" shortcut and once for the
			// comparison, which is why setParametrosWhere binds the same value repeatedly.
			query.append("WHERE (? = 'T' OR (? = CPessoa)) ");
			query.append("AND (? = 'T' OR (? = CSexo)) ");
			query.append(
					"AND (? = 0 or (? = 1 and i_acl_situacao_cliente = 1) or (? = 2 and i_acl_situacao_cliente = 0)) ");
			// A client is listed when it has no sale with ctessaidas 'S' inside the range.
			query.append("AND NOT EXISTS (select 1 from asaidas a where a.cclisaidas = ccodigo and ctessaidas = 'S' ");
			// Both bounds are inclusive, so a sale on either end date excludes the client.
			query.append("and a.cemisaidas >= ?::date ");
			query.append("and a.cemisaidas <= ?::date) ");
			// The table appends its own where, order, limit and offset clauses after the fixed
			// filter, so the fixed placeholders keep positions 1 to 9.
			tb_clientes.addWhere(query);
			tb_clientes.addOrderBy(query);
			tb_clientes.getLimit(query);
			tb_clientes.getOffset(query);
			query.append(";");

			// Try-with-resources closes the statement and result set even when reading fails.
			try (PreparedStatement statement = Conexao.get(query)) {
				setParametrosWhere(statement);
				OmmegaLog.sql(statement);
				try (ResultSet resultSet = statement.executeQuery()) {
					while (resultSet.next()) {
						Model produto = new Model(Mdl_Tables.aclientes);
						// The column list has coluna1 twice, matching the two table columns that
						// read it.
						produto.put(resultSet, Mdl_Col_aclientes.ccodigo,
								Mdl_Col_aclientes.cnomecliente,
								Mdl_Col_aclientes.cfonecomercial,
								Mdl_Col_aclientes.cnascimento,
								Mdl_Col_aclientes.cestadocivil,
								Mdl_Col_aclientes.csexo,
								Mdl_Col_aclientes.ctipcliente,
								Mdl_Col_tcliente.destipcliente,
								Mdl_Col_aclientes.procliente,
								Mdl_Col_tprofissao.desprofissao,
								Mdl_Col_aclientes.cregcliente,
								Mdl_Col_tregiao.cdesregiao,
								Mdl_Col_aclientes.cceptabcliente,
								Mdl_Col_tcep.ccidcep,
								Mdl_Col_aclientes.cvencadcliente,
								Mdl_Col_tvendedores.cnomvendedor,
								Mdl_Col_aclientes.ccodconvenio,
								Mdl_Col_tconvenios.cnomconvenio,
								Mdl_Col_aclientes.canicliente,
								Mdl_Col_resultado.coluna1,
								Mdl_Col_resultado.coluna1,
								Mdl_Col_resultado.coluna2);
						tb_clientes.add(produto);
					}
				}
				// Selecting the first row after loading gives the table a current row whenever
				// results exist.
				tb_clientes.getSelectionModel().selectFirst();
			} catch (SQLException ex) {
				MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
			}
		}
	}

	private void setParametrosWhere(PreparedStatement statement) throws SQLException {
		// Binds the nine fixed placeholders strictly in query order: two for person type, two for
		// sex, three for situation and then the range start and end. Any change to the WHERE text
		// must be mirrored here.
		int i = 1;
		statement.setString(i++, cb_tipoPessoa.getSelectionModel().getSelectedItem().substring(0, 1));
		statement.setString(i++, cb_tipoPessoa.getSelectionModel().getSelectedItem().substring(0, 1));
		statement.setString(i++, cb_sexo.getSelectionModel().getSelectedItem().substring(0, 1));
		statement.setString(i++, cb_sexo.getSelectionModel().getSelectedItem().substring(0, 1));
		statement.setInt(i++, cb_situacaoCliente.getSelectedValue());
		statement.setInt(i++, cb_situacaoCliente.getSelectedValue());
		statement.setInt(i++, cb_situacaoCliente.getSelectedValue());

		// The dates are used when the period filter is chosen or the day count is zero.
		if (cb_tipoFiltro.getSelectionModel().getSelectedIndex() == 0 || tf_diasSemCompras.getValor() == 0) {
			statement.setDate(i++, Date.valueOf(dp_periodoDe.getValue()));
			statement.setDate(i++, Date.valueOf(dp_periodoAte.getValue()));
		} else {
			// In days mode the range is [today − n, today]. For example, n = 30 covers 31 calendar
			// days, both ends included.
			statement.setDate(i++, Date.valueOf(DataWrapper.get().dataAtual.minusDays(tf_diasSemCompras.getValor())));
			statement.setDate(i++, Date.valueOf(DataWrapper.get().dataAtual));
		}
	}

	private void imprimeRelatorio(boolean detalhado) {
		if (verificaFiltros()) {
			Map<String, Object> parametros = new HashMap<>();

			// Company code read from the global settings, passed so the report can use it.
			parametros.put("codEmpresaView", Globais.getInteger(Glo.GCEMP));
			// Uses the same mode test as setParametrosWhere, so the report covers the same range
			// as the table.
			if (cb_tipoFiltro.getSelectionModel().getSelectedIndex() == 0 || tf_diasSemCompras.getValor() == 0) {
				parametros.put("periodoDe", Formata.formataDataJaper(dp_periodoDe));
				parametros.put("periodoAte", Formata.formataDataJaper(dp_periodoAte));
			} else {
				// Formata.formataDataJaper takes a picker, so the computed dates are wrapped in
				// new DatePicker instances.
				parametros.put("periodoDe", Formata.formataDataJaper(
						new DatePicker(DataWrapper.get().dataAtual.minusDays(tf_diasSemCompras.getValor()))));
				parametros.put("periodoAte", Formata.formataDataJaper(new DatePicker(DataWrapper.get().dataAtual)));
			}

			// The "Show" parameters are always taken from the pickers, whatever mode is chosen.
			parametros.put("periodoDeShow", Formata.dataDDMMAAAA(dp_periodoDe.getValue().toString()));
			parametros.put("periodoAteShow", Formata.dataDDMMAAAA(dp_periodoAte.getValue().toString()));
			parametros.put("dias", tf_diasSemCompras.getValor());
			parametros.put("tipoPessoa", cb_tipoPessoa.getSelectionModel().getSelectedItem().substring(0, 1));
			parametros.put("sexo", cb_sexo.getSelectionModel().getSelectedItem().substring(0, 1));
			parametros.put("situacaoCliente", cb_situacaoCliente.getSelectionModel().getSelectedIndex());

			try {
				// The detalhado flag only selects which report name is opened; the parameters are
				// identical for both.
				FuncaoRelatorio.visualizarPDF(getStage(),
						detalhado ? "REC-ClientesDetalhado-NCompraram" : "REC-ClientesResumido-NCompraram", parametros);
			} catch (Exception e) {
				// Any failure while generating or showing the PDF is reported as a
				// report-generation error message.
				MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_GERAR_RELATORIO, e);
			}
		}
	}

	private void handleCorrespondencia() {
		// Reachable only through btn_correspondencia, which iniciarBotoes hides.
		MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_IMPLEMENTADO);
	}
}
