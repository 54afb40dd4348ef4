/*
 * Dialog that applies one CST or CSOSN code, or a deletion, to the per-state tax rows (cstestado)
 * of a batch of products for the states ticked on screen. The caller passes the products through
 * showAndWait(List), and the user picks the states, the codes and the mode from the combo box. On
 * save, verificaCampos rebuilds the state list and checks the codes against the company's tax
 * type. After the user confirms, handleSalvar runs handleDelete or handleAlteracao inside one
 * transaction. Both loop over every product and state pair, so the state list must be rebuilt
 * before either runs.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import static br.com.meldevia.mkcode.models.Mdl_Col_aprodutos.ccodproduto;
import static br.com.meldevia.mkcode.models.Mdl_Col_cstestado.i_cst_codigo;
import static br.com.meldevia.mkcode.models.Mdl_Col_cstestado.i_cst_codigo_apr;
import static br.com.meldevia.mkcode.models.Mdl_Col_cstestado.i_cst_csosn_revenda;
import static br.com.meldevia.mkcode.models.Mdl_Col_cstestado.s_cst_cst;
import static br.com.meldevia.mkcode.models.Mdl_Col_cstestado.s_cst_uf;
import static br.com.meldevia.mkcode.models.Mdl_Tables.cstestado;
import static br.com.meldevia.mkcode.models.Mdl_Tables.tempresa;
import static br.com.meldevia.noquery.comunicacao.Tipo_Condicao.AND;
import static br.com.meldevia.noquery.comunicacao.Tipo_Operacao.IGUAL;
import static br.com.meldevia.ommegaview.core.mensagem.TipoBotao.CANCELAR;
import static br.com.meldevia.ommegaview.core.mensagem.TipoBotao.SIM;
import static br.com.meldevia.ommegaview.core.mensagem.TipoIcone.AVISO;
import static br.com.meldevia.ommegaview.core.mensagem.TipoIcone.SUCESSO;
import static br.com.meldevia.ommegaview.core.mensagem.TipoMensagem.OBRIGATORIO;

import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_cstestado;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Col_tsittributaria;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Delete;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.trollcomponent.util.ParametroPesquisa;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.input.KeyCode;

public class AlteraCstCsosnController extends Controller {

	@FXML
	private TextFieldValor<String> tf_cst;
	@FXML
	private MaterialButton btn_cst;

	@FXML
	private MaterialButton btn_salvar;
	@FXML
	private MaterialButton btn_sair;

	@FXML
	private TextFieldValor<Integer> tf_csosn;
	@FXML
	private MaterialButton btn_csosn;

	@FXML
	private CheckBox chb_ac;
	@FXML
	private CheckBox chb_am;
	@FXML
	private CheckBox chb_al;
	@FXML
	private CheckBox chb_ap;
	@FXML
	private CheckBox chb_ba;
	@FXML
	private CheckBox chb_ce;
	@FXML
	private CheckBox chb_rn;
	@FXML
	private CheckBox chb_ro;
	@FXML
	private CheckBox chb_rj;
	@FXML
	private CheckBox chb_pr;
	@FXML
	private CheckBox chb_pi;
	@FXML
	private CheckBox chb_pe;
	@FXML
	private CheckBox chb_pb;
	@FXML
	private CheckBox chb_pa;
	@FXML
	private CheckBox chb_mt;
	@FXML
	private CheckBox chb_ms;
	@FXML
	private CheckBox chb_mg;
	@FXML
	private CheckBox chb_ma;
	@FXML
	private CheckBox chb_go;
	@FXML
	private CheckBox chb_ex;
	@FXML
	private CheckBox chb_es;
	@FXML
	private CheckBox chb_marcaTodos;
	@FXML
	private CheckBox chb_df;
	@FXML
	private CheckBox chb_sp;
	@FXML
	private CheckBox chb_se;
	@FXML
	private CheckBox chb_to;
	@FXML
	private CheckBox chb_sc;
	@FXML
	private CheckBox chb_rs;
	@FXML
	private CheckBox chb_rr;
	// fim checkbox

	@FXML
	private ComboBoxValor<String, Integer> cb_funcaoTela;

	int tipoUpdate = 0;

	/**
	 * Products whose cstestado rows are changed; replaced by showAndWait(List), otherwise it stays
	 * empty.
	 */
	List<Model> listaProdutos = new ArrayList<>();
	/**
	 * Lower-case UF codes taken from the ticked checkbox ids; refilled on each save by
	 * verificaCampos.
	 */
	List<String> listaEstados = new ArrayList<>();

	@Override
	public void init() {
		setTitulo("Altera CST/CSOSN");
	}

	@Override
	protected void iniciarBotoes() {
		// F5 saves, F12 or Escape closes, and F6 opens the CST search.
		addButton(btn_salvar, this::handleSalvar, KeyCode.F5);
		addButton(btn_sair, this::close, KeyCode.F12, KeyCode.ESCAPE);
		addButton(btn_cst, this::handleCst, KeyCode.F6);

		// Binds the CST field to the code and description columns of tsittributaria.
		tf_cst.setChamaBanco((String) null, null, Mdl_Col_tsittributaria.s_tsi_codigo,
				Mdl_Col_tsittributaria.s_tsi_descricao);
		TipoHandle.CSOSN.set(this, tf_csosn, btn_csosn);
	}

	@Override
	protected void iniciarComponentes() {
		// The select-all box copies its state to each of the 28 state checkboxes below; it never
		// reads their current values.
		chb_marcaTodos.setOnAction(event -> {

			boolean marcado = false;
			if (chb_marcaTodos.isSelected()) {
				marcado = true;
			}
			chb_ac.setSelected(marcado);
			chb_am.setSelected(marcado);
			chb_al.setSelected(marcado);
			chb_ap.setSelected(marcado);
			chb_ba.setSelected(marcado);
			chb_ce.setSelected(marcado);
			chb_rn.setSelected(marcado);
			chb_ro.setSelected(marcado);
			chb_rj.setSelected(marcado);
			chb_pr.setSelected(marcado);
			chb_pi.setSelected(marcado);
			chb_pe.setSelected(marcado);
			chb_pb.setSelected(marcado);
			chb_pa.setSelected(marcado);
			chb_mt.setSelected(marcado);
			chb_ms.setSelected(marcado);
			chb_mg.setSelected(marcado);
			chb_ma.setSelected(marcado);
			chb_go.setSelected(marcado);
			chb_ex.setSelected(marcado);
			chb_es.setSelected(marcado);
			chb_df.setSelected(marcado);
			chb_sp.setSelected(marcado);
			chb_se.setSelected(marcado);
			chb_to.setSelected(marcado);
			chb_sc.setSelected(marcado);
			chb_rs.setSelected(marcado);
			chb_rr.setSelected(marcado);
		});

		// Starting values of 0 and "" are what the validators treat as "not filled".
		tf_csosn.setValor(0);

		tf_cst.setValor("");
		tf_cst.setAction(this::verificaCampoCst);
		tf_csosn.setAction(this::verificaCampoCsosn);

		// Combo value 0 means include or alter and 1 means delete; the other methods compare
		// against these numbers.
		cb_funcaoTela.add("Incluir/Alterar", 0);
		cb_funcaoTela.add("Deletar", 1);
		cb_funcaoTela.selectFirst();
		cb_funcaoTela.setAction(() -> controlaFuncaoTela());

	}

	/**
	 * Delete mode does not use the codes, so value 1 disables both code fields and their buttons,
	 * and any other value enables them.
	 */
	private void controlaFuncaoTela() {
		if (cb_funcaoTela.getSelectedValue() == 0) {
			tf_cst.setDisable(false);
			btn_cst.setDisable(false);

			tf_csosn.setDisable(false);
			btn_csosn.setDisable(false);
		} else {
			tf_cst.setDisable(true);
			btn_cst.setDisable(true);

			tf_csosn.setDisable(true);
			btn_csosn.setDisable(true);
		}
	}

	/**
	 * Validation and the confirmation dialog run before any connection is opened, so a refusal
	 * touches no data.
	 */
	private void handleSalvar() {
		if (!verificaCampos()) {
			return;
		}

		if (!ControlaMensagemConfirmacao()) {
			return;
		}
		try {
			Conexao.conectar();
			// All product and state pairs run in one transaction. Any exception in the loops rolls
			// back every row already deleted, inserted or updated, and its message is shown
			// without closing the dialog.
			Conexao.begin();
			System.out.println("LISTA_ESTADOS: " + listaEstados);

			if (cb_funcaoTela.getSelectedValue() == 1) {
				handleDelete();
			} else
				handleAlteracao();
			Conexao.commit();

			MensagemConfirmacaoController.criar(getStage()).setIcone(SUCESSO)
					.showAndWait("Sucesso ao salvar recursos.");
			close();
		} catch (
		Exception ex) {
			Conexao.rollback();
			MensagemConfirmacaoController.criar(getStage()).showAndWait(ex.getMessage());
		}
	}

	/**
	 * Returns true only when the user answers SIM in the dialog that matches the current mode.
	 */
	private boolean ControlaMensagemConfirmacao() {
		if (cb_funcaoTela.getSelectedValue() == 1) {
			if (!mensagemConfirmacaoDelete()) {
				return false;
			}
		} else {
			if (!mensagemConfirmacaoAlterar()) {
				return false;
			}
		}
		return true;
	}

	private boolean mensagemConfirmacaoDelete() {
		TipoBotao sobreescrever = MensagemConfirmacaoController.criar(null).setIcone(AVISO)
				.showAndWait("Esta operação excluirá os registros de tributação de estado das UFs escolhidas acima de todos os produtos da lista. Tem certeza que deseja continuar?", SIM, CANCELAR);
		if (sobreescrever == SIM) {
			return true;
		}
		return false;
	}

	private boolean mensagemConfirmacaoAlterar() {
		TipoBotao sobreescrever = MensagemConfirmacaoController.criar(null).setIcone(AVISO)
				.showAndWait("Esta operação irá alterar ou incluir os registros de tributação de estado das UFs escolhidas acima de todos os produtos da lista. Tem certeza que deseja continuar?", SIM, CANCELAR);
		if (sobreescrever == SIM) {
			return true;
		}
		return false;
	}

	/**
	 * Deletes by product code and upper-cased UF. For example, 3 products and 2 states give 6
	 * delete calls. An error is rethrown as a plain Exception carrying only its message, so
	 * handleSalvar can roll back.
	 */
	private void handleDelete() throws Exception {
		for (Model model : listaProdutos) {
			for (String uf : listaEstados) {
				try {
					Dao_Delete daoDeleteDup = new Dao_Delete(cstestado);
					daoDeleteDup.addWhere(null, Mdl_Col_cstestado.i_cst_codigo_apr, Tipo_Operacao.IGUAL,
							model.getInteger(Mdl_Col_aprodutos.ccodproduto));
					daoDeleteDup.addWhere(Tipo_Condicao.AND, Mdl_Col_cstestado.s_cst_uf, Tipo_Operacao.IGUAL, uf.toUpperCase());
					daoDeleteDup.delete();
				} catch (Exception ex) {
					throw new Exception(ex.getMessage());
				}
			}
		}
	}

	private boolean verificaCampos() {
		listaEstados.clear();
		// Scans only the siblings of chb_ac, so the state checkboxes must share its parent and
		// keep ids of the form chb_xx. For example, a ticked chb_sp adds "sp".
		for (Node node : chb_ac.getParent().getChildrenUnmodifiable()) {
			if (node instanceof CheckBox && ((CheckBox) node).isSelected()
					&& !node.getId().contains("chb_marcaTodos")) {
				listaEstados.add(node.getId().replace("chb_", ""));

			}
		}

		if (listaEstados.isEmpty()) {
			MensagemConfirmacaoController.criar(getStage())
					.showAndWait("Selecione no mínimo um estado para a alteração.");
			return false;
		}
		// Delete mode needs no codes, so it passes as soon as one state is chosen.
		if (cb_funcaoTela.getSelectedValue() == 1) {
			return true;
		}

		// Reads the tax type of the company held in Globais.
		Dao_Select select = new Dao_Select(tempresa);
		select.addWhere(Tipo_Condicao.AND, Mdl_Col_tempresa.ccodempresa, Tipo_Operacao.IGUAL, Globais.getInteger(Glo.COD_EMPR));

		Model model = new Model();
		try {
			model = select.select(Mdl_Col_tempresa.i_tem_tipo_empresa).get(0);
			// Type 1 requires a CSOSN above 0 and any other type requires a non-empty CST. If the
			// query fails, its message is shown and the format checks below still run.
			if (model.getInteger(Mdl_Col_tempresa.i_tem_tipo_empresa) == 1) {
				if (tf_csosn.getValor() <= 0) {
					MensagemConfirmacaoController.criar(getStage())
							.showAndWait("CSOSN deve ser obrigatoriamente preenchida para empresa de "
									+ "tributação do tipo SIMPLES.");
					tf_csosn.requestFocus();
					Efeito.validaCampo(tf_csosn, OBRIGATORIO.getMensagem());
					return false;
				} else
					Efeito.validaCampo(tf_csosn, null);
			} else {

				if (tf_cst.getValor().isEmpty()) {
					MensagemConfirmacaoController.criar(getStage())
							.showAndWait("CST deve ser obrigatoriamente preenchida para empresa de "
									+ "tributação do tipo NÂO ENQUADRADO.");
					tf_cst.requestFocus();
					Efeito.validaCampo(tf_cst, OBRIGATORIO.getMensagem());
					return false;
				} else
					Efeito.validaCampo(tf_cst, null);
			}

		} catch (NoQueryException ex) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait(ex.getMessage());
		}

		// The CSOSN check runs only when the CST check passes, because && short-circuits.
		if (verificaCampoCst() && verificaCampoCsosn())
			return true;
		else
			return false;
	}

	/**
	 * Also runs as the CST field's action. An empty field passes, and dots are removed before the
	 * lookup, so "0.60" is checked as "060" and accepted.
	 */
	private boolean verificaCampoCst() {
		if (!tf_cst.getValor().isEmpty()) {
			String valor = tf_cst.getValor().replace(".", "");
			if (!Set.of("000", "010", "020", "030", "040", "041", "050", "051", "060", "070", "090", "100", "590")
					.contains(valor)) {
				MensagemConfirmacaoController.criar(getStage()).showAndWait("Código Cst inválida.");
				tf_cst.requestFocus();
				Efeito.validaCampo(tf_cst, OBRIGATORIO.getMensagem());
				return false;
			} else {
				Efeito.validaCampo(tf_cst, null);
				return true;
			}

		}
		return true;
	}

	private boolean verificaCampoCsosn() {
		// Values of 0 or less pass. A positive value is matched by its decimal text, so 102 passes
		// and 104 fails. Unlike the CST check, a failure only marks the field and shows no dialog.
		if (tf_csosn.getValor() > 0) {
			if (!Set.of("101", "102", "103", "201", "202", "203", "300", "400", "500", "900")
					.contains(tf_csosn.getValor().toString())) {
				tf_csosn.requestFocus();
				Efeito.validaCampo(tf_csosn, OBRIGATORIO.getMensagem());

				return false;
			} else {
				Efeito.validaCampo(tf_csosn, null);
				return true;
			} 
		}
		return true;
	}

	/**
	 * For each product and state, the row's id is looked up. With no match a row is inserted,
	 * otherwise only the first match is updated. Errors are rethrown as plain Exceptions for the
	 * rollback in handleSalvar.
	 */
	private void handleAlteracao() throws Exception {
		new Model(cstestado);
		try {
			for (Model modelProduto : listaProdutos) 
				for (String uf_cst : listaEstados) {
					Dao_Select select = new Dao_Select(cstestado);
					select.addWhere(null, i_cst_codigo_apr, IGUAL, modelProduto.getInteger(ccodproduto));
					select.addWhere(AND, s_cst_uf, IGUAL, uf_cst.toUpperCase());
					List<Model> cstsEstado = select.select(i_cst_codigo);

					if (cstsEstado.isEmpty())
						insertTabelaCst(uf_cst, modelProduto.getInteger(ccodproduto));
					else
						updateTabelaCst(cstsEstado.get(0).getInteger(i_cst_codigo));
					
				}

		} catch (Exception ex) {
			throw new Exception(ex.getMessage());
		}

	}

	/**
	 * Search parameters are cleared before the lookup screen opens.
	 */
	private void handleCst() {
		ParametroPesquisa.limpar();
		String cst = setTela(ConsultaSituacaoTributariaController.class, stage).showAndWaitRetornoString();

		if (!cst.isBlank()) {
			tf_cst.setValor(cst);
			tf_cst.getChamaBanco();
			// Inserts a dot after the first digit for display, so "060" becomes "0.60". The dot is
			// stripped again wherever the value is saved or validated.
			cst = cst.charAt(0) + "." + cst.substring(1);
			tf_cst.setValor(cst);
		}
	}

	/**
	 * The new row gets the upper-cased UF, the product code, the CST without dots and the CSOSN,
	 * with i_cst_codigo set as the key column. Both codes are written even when one is blank or 0.
	 */
	private void insertTabelaCst(String uf, int codProduto) throws NoQueryException {
		try {
			Model model = new Model(cstestado);
			model.put(Mdl_Col_cstestado.s_cst_uf, uf.toUpperCase());
			model.put(Mdl_Col_cstestado.i_cst_codigo_apr, codProduto);
			model.put(Mdl_Col_cstestado.s_cst_cst, tf_cst.getValor().replace(".", ""));
			System.out.println("CST_TESTE: " + model.get(Mdl_Col_cstestado.s_cst_cst));
			model.put(Mdl_Col_cstestado.i_cst_csosn_revenda, (Object) tf_csosn.getValor());

			Dao_Insert insertCstEstado = new Dao_Insert(cstestado);
			insertCstEstado.setPrimaryKey(Mdl_Col_cstestado.i_cst_codigo);
			insertCstEstado.insert(model);

		} catch (NoQueryException ex) {
			// Rewraps the error with the table name so the message shown after rollback says which
			// step failed.
			throw new NoQueryException("Erro ao inserir dados na tabela cstestado: %s".formatted(ex.getMessage()));
		}
	}

	/**
	 * Overwrites both code columns of the row with id codigoCst. A blank CST or a CSOSN of 0 from
	 * the form replaces any stored value.
	 */
	private void updateTabelaCst(int codigoCst) throws NoQueryException {
		try {
			Dao_Update updateAsaidas = new Dao_Update(cstestado);
			updateAsaidas.addWhere(null, i_cst_codigo, IGUAL, codigoCst);
			updateAsaidas.update(new Mdl_Col[] { s_cst_cst, i_cst_csosn_revenda },
					new Object[] { tf_cst.getValor().replace(".", ""), tf_csosn.getValor() });

		} catch (NoQueryException ex) {
			throw new NoQueryException("Erro ao update dados na tabela cstestado: %s".formatted(ex.getMessage()));
		}
	}

	/**
	 * Entry point for callers: the product list must be set before the dialog opens. Opening
	 * through the inherited showAndWait() leaves the list empty, so a save would commit nothing
	 * and still report success.
	 */
	public void showAndWait(List<Model> listaProdutos) {
		this.listaProdutos = listaProdutos;
		super.showAndWait();
	}
}
