/*
 * Lists cancelled, rejected and voided invoice records from asaidas_canc for a date range, an
 * optional emitter and the current company, and shows a count, a value total and a PDF report.
 * atualizarTabela and calcularTotais both build their SQL on the shared FROM/WHERE text from
 * getQuery and bind its placeholders through setStatement, so rows and totals use the same filter.
 * atualizarTabela is handed to the table along with the search label and field, and it appends the
 * table's own WHERE, ORDER BY, LIMIT and OFFSET parts. Changes to a date or to the emitter go
 * through atualizarPesquisa, which checks the range, resets the table and recomputes the totals.
 */
package br.com.meldevia.ommegaview.controller.gerencial;

import static br.com.meldevia.mkcode.models.Mdl_Col_asaidas_canc.cclisaidas;
import static br.com.meldevia.mkcode.models.Mdl_Col_asaidas_canc.cemisaidas;
import static br.com.meldevia.mkcode.models.Mdl_Col_asaidas_canc.cempresasaidas;
import static br.com.meldevia.mkcode.models.Mdl_Col_asaidas_canc.cnotsaidas;
import static br.com.meldevia.mkcode.models.Mdl_Col_asaidas_canc.csrisaidas;
import static br.com.meldevia.mkcode.models.Mdl_Col_asaidas_canc.ctotsaidas;
import static br.com.meldevia.mkcode.models.Mdl_Col_asaidas_canc.nome_saidas;
import static br.com.meldevia.mkcode.models.Mdl_Col_asaidas_canc.s_asa_status_nf;
import static br.com.meldevia.ommegaview.core.globais.Glo.GCEMP;
import static br.com.meldevia.trollcomponent.CustomTableView.setCol;
import static br.com.meldevia.utilformatavalida.Formatacao.DATA_PARA_DD_MM_AAAA;
import static br.com.meldevia.utilformatavalida.Formatacao.REAIS;

import br.com.meldevia.mkcode.models.Mdl_Col_asaidas_canc;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formata;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class ConsultaNotasCanceladasController extends Controller {

	@FXML private CustomDatePicker dp_dataDe;
	@FXML private CustomDatePicker dp_dataAte;
	@FXML private TextFieldValor<Integer> tf_emissor;
	@FXML private MaterialButton btn_emissor;
	@FXML private LabelValor<String> lb_emissor;
	@FXML private LabelValor<String> lb_pesquisa;
	@FXML private TextFieldValor<String> tf_pesquisa;
	@FXML private CustomTableView<Model> tb_notasCanceladas;
	@FXML private TableColumn<Model, String> tb_notasCanceladas_col_dataEmissao;
	@FXML private TableColumn<Model, String> tb_notasCanceladas_col_notaFiscal;
	@FXML private TableColumn<Model, String> tb_notasCanceladas_col_emissor;
	@FXML private TableColumn<Model, String> tb_notasCanceladas_col_valorTotal;
	@FXML private TableColumn<Model, String> tb_notasCanceladas_col_codCliente;
	@FXML private TableColumn<Model, String> tb_notasCanceladas_col_nomeCliente;
	@FXML private TableColumn<Model, String> tb_notasCanceladas_col_status;
	@FXML private TableColumn<Model, String> tb_notasCanceladas_col_emprSaidas;
	@FXML private LabelValor<Integer> lb_qtdeVendas;
	@FXML private LabelValor<Double> lb_valorVendas;
	@FXML private MaterialButton btn_imprimir;
	@FXML private MaterialButton btn_sair;
	

	@Override
	public void init() {
		setTitulo("Consulta Notas Canceladas");
	}

	@Override
	protected void iniciarBotoes() {
		addButton(btn_imprimir, this::imprimir, KeyCode.F2);
		addButton(btn_sair, this::close, KeyCode.F12, KeyCode.ESCAPE);
	}

	@Override
	protected void iniciarComponentes() {
		lb_valorVendas.setFormatacao(Formatacao.REAIS);
		// Starts with zero totals, emitter 0 (no emitter filter, see getQuery), an empty search
		// and the current month as the range.
		lb_qtdeVendas.setValor(Integer.valueOf(0));
		lb_valorVendas.setValor(Double.valueOf(0));
		tf_emissor.setValor(Integer.valueOf(0));
		tf_pesquisa.setValor("");
		dp_dataDe.setValue(DataWrapper.getInicioDoMes());
		dp_dataAte.setValue(DataWrapper.getFimDoMes());
		// A change to either date re-runs the search, and an inverted range is rejected there
		// before any query runs.
		dp_dataDe.setAction(this::atualizarPesquisa);
		dp_dataAte.setAction(this::atualizarPesquisa);
		
		// Wires the emitter field, its button and its label, with atualizarPesquisa as the
		// callback, so choosing an emitter refreshes both the table and the totals.
		TipoHandle.EMISSOR.set(this::atualizarPesquisa, this, tf_emissor, btn_emissor, lb_emissor);
	}
	
	@Override
	protected void iniciarTabelas() {
		
		// Each column reads its model column; the date is shown as dd/mm/yyyy and the total as
		// currency.
		setCol(tb_notasCanceladas_col_dataEmissao , cemisaidas, DATA_PARA_DD_MM_AAAA);
		setCol(tb_notasCanceladas_col_notaFiscal , cnotsaidas);
		setCol(tb_notasCanceladas_col_emissor , csrisaidas);
		setCol(tb_notasCanceladas_col_valorTotal , ctotsaidas, REAIS);
		setCol(tb_notasCanceladas_col_codCliente , cclisaidas);
		setCol(tb_notasCanceladas_col_nomeCliente , Mdl_Col_asaidas_canc.nome_saidas);
		setCol(tb_notasCanceladas_col_status , Mdl_Col_asaidas_canc.s_asa_status_nf);
		setCol(tb_notasCanceladas_col_emprSaidas , cempresasaidas);
		
		tb_notasCanceladas.setAlinhamentoManual(tb_notasCanceladas_col_dataEmissao, Pos.CENTER);
		tb_notasCanceladas.setAlinhamentoManual(tb_notasCanceladas_col_status, Pos.CENTER);
		// Status codes C, R and I, compared ignoring case, become Cancelada, Rejeitada and
		// Inutilizada, and any other code shows as blank.
		tb_notasCanceladas.substituirTextoColuna(tb_notasCanceladas_col_status, e -> {
			
			if(e.toString().equalsIgnoreCase("C")) {
				return "Cancelada";
			}if(e.toString().equalsIgnoreCase("R")) {
				return "Rejeitada";
			}if(e.toString().equalsIgnoreCase("I")) {
				return "Inutilizada";
			}
			return "";
			
		});
		
		// calcularTotais runs once here so the labels match the initial month filter before the
		// user changes anything.
		tb_notasCanceladas.set(this::atualizarTabela, lb_pesquisa, tf_pesquisa);
		calcularTotais();
	}

	/**
	 * Sends the company, the emitter and both dates to the VED-Vendas-Canceladas report, with each
	 * date in two forms: the formataDataJaper form for the report's query and dd/mm/yyyy for
	 * display.
	 */
	private void imprimir() {
		
		Map<String, Object> parametros = new HashMap<>();
		parametros.put("codEmpresaView", Globais.getInteger(GCEMP));
		parametros.put("emissor", tf_emissor.getValor());
		parametros.put("dataDe", Formata.formataDataJaper(dp_dataDe));
		parametros.put("dataAte", Formata.formataDataJaper(dp_dataAte));
		parametros.put("dataDeShow", Formata.dataDDMMAAAA(dp_dataDe.getValue().toString()));
		parametros.put("dataAteShow", Formata.dataDDMMAAAA(dp_dataAte.getValue().toString()));
		
		OmmegaLog.debug(parametros);
		FuncaoRelatorio.visualizarPDF(stage, "VED-Vendas-Canceladas", parametros);
	}

	/**
	 * The table and totals are refreshed only when the range is valid; otherwise the previous rows
	 * and totals stay on screen.
	 */
	private void atualizarPesquisa() {
		
		if(!verificarFiltros()) return;
		
		tb_notasCanceladas.reset();
		calcularTotais();
	}

	/**
	 * Equal dates pass because isBefore is strict. A start date after the end date shows a message
	 * and returns false.
	 */
	private boolean verificarFiltros() {
		
		if(dp_dataAte.getValue().isBefore(dp_dataDe.getValue())) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait("'Data de' deve ser anterior à 'até'.");
			return false;
		}
		
		return true;
	}

	/**
	 * Adds the fixed column list to getQuery, then lets the table append its search condition,
	 * ordering and paging. The table is cleared before the query runs, so a failed query leaves it
	 * empty.
	 */
	private void atualizarTabela() {
		
		StringBuilder query = new StringBuilder();
		query.append("SELECT cidesaidas, cemisaidas, cnotsaidas, csrisaidas, cclisaidas, ");
		query.append("ctotsaidas, cempresasaidas, nome_saidas, s_asa_status_nf ");
		query.append(getQuery());
		tb_notasCanceladas.addWhere(query);
		tb_notasCanceladas.addOrderBy(query);
		tb_notasCanceladas.getLimit(query);
		tb_notasCanceladas.getOffset(query);
		query.append(";");
		tb_notasCanceladas.clear();
		
		try(PreparedStatement statement = Conexao.get(query.toString())){
			
			// Binds getQuery's six placeholders, which come first in the text, before
			// executeQuery.
			setStatement(statement);
			
			OmmegaLog.sql(statement);
			
			try(ResultSet resultSet = statement.executeQuery()){
				
				while(resultSet.next()) {
					
					Model model = new Model();
					// Only these eight columns are copied into the model, matching the columns the
					// table displays.
					model.put(resultSet, 
							new Mdl_Col[] 
							{cemisaidas, cnotsaidas, csrisaidas, ctotsaidas, cclisaidas,
							 nome_saidas, s_asa_status_nf, cempresasaidas});
					
					tb_notasCanceladas.add(model);
				}
				
				tb_notasCanceladas.getSelectionModel().selectFirst();
				tb_notasCanceladas.refresh();
			}
		}catch(SQLException ex) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao calcular os totais.", ex);
		}
		
		// Printing stays disabled while the table has no current item, for example after a query
		// that returned no rows.
		btn_imprimir.setDisable(tb_notasCanceladas.getItem() == null);
	}

	/**
	 * Uses the same filter and table search as atualizarTabela but adds no ORDER BY, LIMIT or
	 * OFFSET, so the count and sum cover every matching row, not only the visible page.
	 */
	private void calcularTotais() {
		
		StringBuilder query = new StringBuilder();
		query.append("SELECT Count(*) AS qtde_vendas, Sum(ctotsaidas) AS valor_vendas ");	
		query.append(getQuery());
		tb_notasCanceladas.addWhere(query);
		query.append(";");
		
		try(PreparedStatement statement = Conexao.get(query.toString())){
			
			setStatement(statement);
			
			OmmegaLog.sql(statement);
			
			try(ResultSet resultSet = statement.executeQuery()){
				
				// COUNT always produces one row. When nothing matches, Sum is SQL NULL and
				// getDouble returns 0, so both labels show zero.
				if(resultSet.next()) {
					lb_qtdeVendas.setValor(resultSet.getInt("qtde_vendas"));
					lb_valorVendas.setValor(resultSet.getDouble("valor_vendas"));
				}
			}
		}catch(SQLException ex) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao calcular os totais.", ex);
		}
	}
	
	/**
	 * Has six placeholders: emitter twice, start date, end date, and company twice. A 0 in the
	 * first of a pair disables that filter: emitter 0 makes 0 = 0 true so every emitter matches,
	 * while emitter 5 makes 0 = 5 false so only csrisaidas = 5 passes. The ?::date casts turn the
	 * bound text into PostgreSQL dates, and both ends of the range are inclusive.
	 */
	private String getQuery() {
		
		StringBuilder query = new StringBuilder();
		query.append("FROM asaidas_canc ");
		query.append("WHERE ((0 = ? OR (csrisaidas = ?)) ");	
		query.append("AND (cemisaidas >= ?::date AND cemisaidas <= ?::date) ");
		query.append("AND (0 = ? OR (cempresasaidas = ?))) ");	
				
		return query.toString();
	}

	/**
	 * The binding order must follow getQuery's placeholders. LocalDate.toString gives ISO
	 * year-month-day text, which the ::date cast accepts.
	 */
	private void setStatement(PreparedStatement statement) throws SQLException {
		
		int i = 1;
		statement.setInt(i++, tf_emissor.getValor());
		statement.setInt(i++, tf_emissor.getValor());
		statement.setString(i++, dp_dataDe.getValue().toString());
		statement.setString(i++, dp_dataAte.getValue().toString());
		statement.setInt(i++, Globais.getInteger(GCEMP));
		statement.setInt(i++, Globais.getInteger(GCEMP));
	}
}
