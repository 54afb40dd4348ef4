/*
 * Lists tseriesnf rows and returns the chosen cserserie through showAndWaitRetorno. Rows come from
 * one of two queries: selectNotaFiscal, used when the first show parameter is TipoTela.VENDA,
 * binds company and operator values as parameters; selectPadrao, used otherwise, filters by
 * par_tipo and appends the table's own where, order, limit and offset. atualizarTabela is
 * registered as the table's reload callback and picks the query by parametroSelectTabela, so
 * setTipo and the show parameter must be supplied before the table reloads.
 */
package br.com.meldevia.ommegaview.controller.tabelas.emissores;

import br.com.meldevia.mkcode.models.Mdl_Col_tseriesnf;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegavenda.venda.estruturas.emissor.TipoTela;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.classes.DevokRuntimeException;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.MaterialButton;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class ConsultaEmissorController extends Controller implements Listavel {

	@FXML private CustomTableView<Model> tb_emissor;
	@FXML private TableColumn<Model, String> tb_emissor_col_emissor;
	@FXML private TableColumn<Model, String> tb_emissor_col_descricao;
	@FXML private TableColumn<Model, String> tb_emissor_col_empresa;
	@FXML private TableColumn<Model, String> tb_emissor_col_impressao;
	@FXML private MaterialButton btn_selecionar;
	@FXML private MaterialButton btn_sair;

	/**
	 * Chooses which ctiposerie/cimpserie/electronic/service combination selectPadrao keeps; 0
	 * keeps every type.
	 */
	private int par_tipo;
	private int codRetorno = 0;
	/**
	 * Set only from the first show parameter; while null, every reload uses selectPadrao.
	 */
	private TipoTela parametroSelectTabela;

	public ConsultaEmissorController() {

	}

	@Override
	public void init() {
		setTitulo("Consulta Emissor");
	}

	@Override
	protected void iniciarBotoes() {
		// F2 returns the selected row's cserserie through Listavel.handleSelecionar.
		addButton(btn_selecionar, () -> Listavel.handleSelecionar(this, tb_emissor, Mdl_Col_tseriesnf.cserserie), KeyCode.F2);
		addButtonSair(btn_sair);
	}

	@Override
	protected void iniciarTabelas() {
		CustomTableView.setCol(tb_emissor_col_emissor, Mdl_Col_tseriesnf.cserserie);
		CustomTableView.setCol(tb_emissor_col_descricao, Mdl_Col_tseriesnf.cdesserie);
		CustomTableView.setCol(tb_emissor_col_empresa, Mdl_Col_tseriesnf.cempserie);
		CustomTableView.setCol(tb_emissor_col_impressao, Mdl_Col_tseriesnf.cimpserie);

		// The table calls atualizarTabela each time it reloads, for example on paging or
		// searching.
		tb_emissor.set(this::atualizarTabela);
		
		Listavel.iniciarDoisCliquesTabelaSelecionar(tb_emissor, btn_selecionar);
	}

	public void setTipo(int par_tipo) {
		this.par_tipo = par_tipo;
	}

	public int getCodEmissor() {
		return this.codRetorno;
	}

	@Override
	public void setCodRetorno(int codigo) {
		this.codRetorno = codigo;
	}

	@Override
	public int showAndWaitRetorno(Object... parametros) {

		// Only the first parameter is read and it is cast to TipoTela; any other type throws
		// ClassCastException.
		if (parametros != null && parametros.length > 0) {
			parametroSelectTabela = (TipoTela) parametros[0];
		}
		// For VENDA the rows are loaded before the window opens, so an empty result raises
		// DevokRuntimeException and the window is never shown.
		if (parametroSelectTabela == TipoTela.VENDA) {
			try {
				selectNotaFiscal();
			} catch (DevokRuntimeException e) {
				throw new DevokRuntimeException(e);
			}
		}

		this.showAndWait();
		return codRetorno;
	}

	private void handleSelecionar() {
		Model m = tb_emissor.getSelectionModel().getSelectedItem();
		if (m == null) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
			return;
		}
		this.codRetorno = m.getInteger(Mdl_Col_tseriesnf.cserserie);

		this.close();
	}

	@Override
	public void close() {
		super.close();
	}

	private void selectNotaFiscal() throws DevokRuntimeException {
		// Each "? = 0 OR" makes a filter optional: a company or operator of 0 matches everything.
		// With operator 7, only series joined to user 7 in tserieusuarios pass. The last parameter
		// is always bound to 1, so that clause reduces to i_tse_nf_eletronica <> 2.
		var query = """
				    SELECT a.cserserie, a.cdesserie, a.cimpserie, a.cempserie, b.ide_ser_usu, b.cod_ser_usu, b.cod_usu_usu
				    FROM tseriesnf a LEFT OUTER JOIN tserieusuarios b ON a.cserserie = b.cod_ser_usu
				    WHERE (? = 0 OR ? = CEmpSerie)
				    AND (? = 0 OR (cod_usu_usu = ?))
				    AND ctiposerie = 0 AND cimpserie = 0 AND i_tse_nota_servico = 0
				    AND (? = 1 AND ( i_tse_nf_eletronica <> 2))
				    """;

		try (PreparedStatement statement = Conexao.get(query)) {
			// Binding order must follow the placeholders: company twice, operator twice, then the
			// constant 1.
			int i = 1;
			statement.setObject(i++, Globais.getInteger(Glo.COD_EMPR));
			statement.setObject(i++, Globais.getInteger(Glo.COD_EMPR));
			statement.setObject(i++, Globais.getInteger(Glo.OPERADOR));
			statement.setObject(i++, Globais.getInteger(Glo.OPERADOR));
			statement.setObject(i, 1);

			OmmegaLog.sql(statement);
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next()) {
					var model = new Model();
					// Only the four tseriesnf columns are copied; the joined user columns are not
					// kept.
					model.put(resultSet, new Mdl_Col[] { Mdl_Col_tseriesnf.cserserie, Mdl_Col_tseriesnf.cdesserie, Mdl_Col_tseriesnf.cimpserie,
							Mdl_Col_tseriesnf.cempserie });
					tb_emissor.add(model);
				}
			}
		} catch (SQLException ex) {
			throw new DevokRuntimeException(ex);
		}

		// Empty at offset 0 means no rows at all, not just a page past the end, so it is reported
		// as an error.
		if (tb_emissor.getItems().isEmpty() && tb_emissor.getOffset() == 0) {
			throw new DevokRuntimeException("Nenhum emissor válido cadastrado.");
		}
	}

	private void selectPadrao() throws SQLException {

		StringBuilder query = new StringBuilder();
		query.append("SELECT ");
		query.append("A.CSERSERIE, A.CDESSERIE, A.CIMPSERIE, A.CEMPSERIE ");
		query.append("FROM TSERIESNF A ");
		// A GCEMP of 0 disables the company filter, the same way as in selectNotaFiscal.
		query.append("WHERE (").append(Globais.getInteger(Glo.GCEMP)).append(" = 0 ");
		query.append("OR ").append(Globais.getInteger(Glo.GCEMP)).append(" = CEmpSerie) ");
		// Each par_tipo value enables one branch. For example, par_tipo 4 keeps ctiposerie 0,
		// cimpserie 0, i_tse_nf_eletronica 1 and i_tse_nota_servico 0, while 5 keeps service
		// series with i_tse_nf_eletronica 1.
		query.append("AND ((ctiposerie = 3 ");
		query.append("AND ").append(par_tipo).append(" = 1) ");
		query.append("OR (ctiposerie = 1 ");
		query.append("AND ").append(par_tipo).append(" = 1) ");
		query.append("OR (ctiposerie = 0 ");
		query.append("AND ").append(par_tipo).append(" = 2) ");
		query.append("OR (ctiposerie = 0 ");
		query.append("AND cimpserie = 1 ");
		query.append("AND ").append(par_tipo).append(" = 3) ");
		query.append("OR (ctiposerie = 0 ");
		query.append("AND cimpserie = 0 ");
		query.append("AND i_tse_nf_eletronica = 1 ");
		query.append("AND i_tse_nota_servico = 0 ");
		query.append("AND ").append(par_tipo).append(" = 4) ");
		query.append("OR (i_tse_nota_servico = 1 ");
		query.append("AND i_tse_nf_eletronica = 1 ");
		query.append("AND ").append(par_tipo).append(" = 5) ");
		query.append("OR (ctiposerie = 0 ");
		query.append("AND cimpserie = 0 ");
		query.append("AND i_tse_nota_servico = 0 ");
		query.append("AND ").append(par_tipo).append(" = 6) ");
		query.append("OR (ctiposerie = 0 ");
		query.append("AND i_tse_nf_eletronica = 2 ");
		query.append("AND ").append(par_tipo).append(" = 7) ");
		query.append("OR (").append(par_tipo).append(" = 0)) ");
		// NF_CONSUMIDOR narrows any par_tipo result further to i_tse_nf_eletronica 2.
		if (parametroSelectTabela == TipoTela.NF_CONSUMIDOR) {
			query.append("AND (i_tse_nf_eletronica = 2) ");
		}
		// The table appends its search conditions, ordering, limit and offset in SQL clause order,
		// after the fixed filters, so these four calls must stay in this sequence.
		this.tb_emissor.addWhere(query);
		this.tb_emissor.addOrderBy(query);
		this.tb_emissor.getLimit(query);
		this.tb_emissor.getOffset(query);
		query.append(";");

		try (PreparedStatement statement = Conexao.get(query)) {
			OmmegaLog.sql(statement);
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next()) {
					// Unlike the VENDA path, these models are bound to the tseriesnf table.
					var model = new Model(Mdl_Tables.tseriesnf);
					model.put(resultSet, new Mdl_Col[] { Mdl_Col_tseriesnf.cserserie, Mdl_Col_tseriesnf.cdesserie, Mdl_Col_tseriesnf.cimpserie,
							Mdl_Col_tseriesnf.cempserie });
					tb_emissor.add(model);
				}
			}
		} catch (SQLException ex) {
			throw new SQLException(ex);
		}

	}

	private void atualizarTabela() {
		// Cleared first so a reload replaces the rows instead of appending to the previous page.
		tb_emissor.clear();
		try {
			if (parametroSelectTabela == TipoTela.VENDA) {
				selectNotaFiscal();
			} else {
				selectPadrao();
			}
		} catch (Exception ex) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
		}
	}
}
