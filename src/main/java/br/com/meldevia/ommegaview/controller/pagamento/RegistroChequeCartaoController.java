/*
 * Lets the user build and adjust the cheque or card installments of a DevokParcelamento supplied
 * by the caller. showAndWait loads the plan's days, count and entity into the form and shows its
 * total and remaining value. calcular copies the form into the plan and has it compute the
 * installments. incluir and alterar open the single-installment dialog and pass its result to the
 * plan, excluir removes the selected row, and continuar saves and closes. After each action
 * atualizarTela rebuilds the labels and the table from the plan, so the plan is the only source of
 * what is displayed.
 */
package br.com.meldevia.ommegaview.controller.pagamento;

import br.com.meldevia.mkcode.models.Mdl_Col_tbanco;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.classes.DevokException;
import br.com.meldevia.ommegaview.util.classes.DevokParcelamento;
import br.com.meldevia.ommegaview.util.classes.Parcela;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomTableViewOffline;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class RegistroChequeCartaoController extends Controller
{

	@FXML private Label								lb_valorPagar;
	@FXML private Label								lb_totalRestante;

	@FXML private TextFieldValor<Integer>			tf_dias;
	@FXML private TextFieldValor<Integer>			tf_parcelas;
	@FXML private CheckBox							cb_mesmoDia;

	@FXML private TextFieldValor<String>			tf_documento;

	@FXML private ComboBoxValor<String, String>		cb_entidade;

	@FXML private TextFieldValor<String>			tf_agencia;
	@FXML private TextFieldValor<String>			tf_conta;

	@FXML private MaterialButton					btn_calcular;

	@FXML private CustomTableViewOffline<Parcela>	tb_parcelas;
	@FXML private TableColumn<Parcela, Integer>		tb_parcelas_col_numero;
	@FXML private TableColumn<Parcela, String>		tb_parcelas_col_data;
	@FXML private TableColumn<Parcela, String>		tb_parcelas_col_valor;
	@FXML private TableColumn<Parcela, String>		tb_parcelas_col_documento;
	@FXML private TableColumn<Parcela, String>		tb_parcelas_col_entidade;
	@FXML private TableColumn<Parcela, String>		tb_parcelas_col_agencia;
	@FXML private TableColumn<Parcela, String>		tb_parcelas_col_conta;

	@FXML private MaterialButton					btn_incluir;
	@FXML private MaterialButton					btn_alterar;
	@FXML private MaterialButton					btn_excluir;

	@FXML private MaterialButton					btn_continuar;
	@FXML private MaterialButton					btn_sair;

	/**
	 * Starts as an empty plan with zero total until showAndWait replaces it with the caller's
	 * plan.
	 */
	private DevokParcelamento						parcelamento;

	public RegistroChequeCartaoController()
	{
		parcelamento = new DevokParcelamento(0D);
	}

	@Override
	public void init()
	{
		setTitulo("Registro Cheque/Cartão");
	}

	public void showAndWait(final DevokParcelamento p_parcelamento)
	{
		// The caller's plan is used directly, so every calculation, inclusion, removal and save
		// below changes the caller's object.
		parcelamento = p_parcelamento;

		tf_dias.setValor(parcelamento.getDias());
		tf_parcelas.setValor(parcelamento.getQtdParcelas());

		// selectValue picks the combo entry whose bank code matches the plan's entity code.
		cb_entidade.selectValue(parcelamento.getCodEntidade());

		atualizarTela();
		super.showAndWait();
	}

	@Override
	protected void iniciarBotoes()
	{
		addButton(btn_calcular, this::calcular, KeyCode.F4);
		addButton(btn_continuar, this::continuar, KeyCode.F5);
		addButton(btn_incluir, this::incluir, KeyCode.F6);
		addButton(btn_alterar, this::alterar, KeyCode.F7);
		addButton(btn_excluir, this::excluir, KeyCode.F8);
		addButton(btn_sair, this::close, KeyCode.F12, KeyCode.ESCAPE);
	}

	@Override
	protected void iniciarTextFields()
	{
		tf_dias.setValor(0);
		tf_parcelas.setValor(0);

		tf_documento.setValor("");

		tf_agencia.setValor("");
		tf_conta.setValor("");
	}

	@Override
	protected void iniciarComponentes()
	{
		// These listeners read the parcelamento field when the event fires, so they follow the
		// plan set by showAndWait. They push the entity name and the same-day flag into it
		// immediately, without waiting for calcular.
		cb_entidade.setOnAction(e -> parcelamento.setNomeEntidade(cb_entidade.getSelectedKey()));
		cb_mesmoDia.setOnAction(e -> parcelamento.setMesmoDia(cb_mesmoDia.isSelected()));
		carregarEntidades();
	}

	@Override
	protected void iniciarTabelas()
	{
		// Each cell wraps a freshly read or formatted Parcela value in a SimpleObjectProperty. The
		// date is shown as day/month/year and the value with two decimals.
		tb_parcelas_col_numero.setCellValueFactory(param -> new SimpleObjectProperty<>(param.getValue().getNumero()));
		tb_parcelas_col_data.setCellValueFactory(param -> new SimpleObjectProperty<>(Formatacao.DATA_PARA_DD_MM_AAAA.formata(param.getValue().getDataVencimento())));
		tb_parcelas_col_valor.setCellValueFactory(param -> new SimpleObjectProperty<>(Formatacao.VALOR.formata(2, param.getValue().getValor())));
		tb_parcelas_col_documento.setCellValueFactory(param -> new SimpleObjectProperty<>(param.getValue().getDocumento()));
		tb_parcelas_col_entidade.setCellValueFactory(param -> new SimpleObjectProperty<>(param.getValue().getNomeEntidade()));
		tb_parcelas_col_agencia.setCellValueFactory(param -> new SimpleObjectProperty<>(param.getValue().getAgencia()));
		tb_parcelas_col_conta.setCellValueFactory(param -> new SimpleObjectProperty<>(param.getValue().getConta()));

		tb_parcelas.setAjusteAutomatico();
	}

	private void carregarEntidades()
	{
		cb_entidade.getItems().clear();

		List<Model> listaEntidades = null;

		try
		{
			final Dao_Select select = new Dao_Select(Mdl_Tables.tbanco);
			listaEntidades = select.select(Mdl_Col_tbanco.ccodbanco, Mdl_Col_tbanco.cnombanco, Mdl_Col_tbanco.ctipentidade);
		}
		catch(NoQueryException ex)
		{
			MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
			super.close();

			return;
		}

		for(final Model entidade : listaEntidades)
			cb_entidade.add(entidade.get(Mdl_Col_tbanco.cnombanco), entidade.get(Mdl_Col_tbanco.ccodbanco));

		// Selecting the first entity gives a default. showAndWait later selects the plan's own
		// entity code.
		cb_entidade.getSelectionModel().selectFirst();
	}

	private void calcular()
	{
		// Every form field is copied into the plan before it calculates, so the result matches
		// what the screen shows at that moment.
		parcelamento.setDias(tf_dias.getValor());
		parcelamento.setDocumento(tf_documento.getValor());

		parcelamento.setAgencia(tf_agencia.getValor());
		parcelamento.setQtdParcelas(tf_parcelas.getValor());
		parcelamento.setCodEntidade(cb_entidade.getSelectedValue());
		parcelamento.setNomeEntidade(cb_entidade.getSelectedKey());
		parcelamento.setConta(tf_conta.getValor());

		try
		{
			parcelamento.calcular();
		}
		catch(DevokException ex)
		{
			MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
		}

		// The screen is refreshed even when calculation fails, showing whatever state the plan was
		// left in.
		atualizarTela();

	}

	private void continuar()
	{
		try
		{
			// close runs whether salvar succeeds or raises. On failure the error message is shown
			// first.
			parcelamento.salvar();
		}
		catch(DevokException ex)
		{
			MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
		}

		atualizarTela();

		close();
	}

	private void incluir()
	{
		// A new installment starts with the plan's entity code and the plan's full remaining value
		// as its amount.
		Parcela parcela = Parcela.createParcela();

		parcela.setCodEntidade(parcelamento.getCodEntidade());
		parcela.setValor(parcelamento.getValorRestante());

		// The dialog receives 0 as its remaining value. A null result means the user cancelled,
		// and nothing is added.
		parcela = setTela(CadastroRegistroChequeCartaoController.class, getStage(), false).showAndWaitRetorno(0D, parcela);

		if(parcela == null)
			return;

		try
		{
			parcelamento.incluirParcela(parcela);
		}
		catch(DevokException ex)
		{
			MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
		}

		atualizarTela();
	}

	private void alterar()
	{
		// The selected row object itself goes to the dialog, which edits it in place before
		// alterarParcela is asked to apply the change.
		Parcela parcela = tb_parcelas.getItem();

		if(parcela == null)
		{
			MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
			return;
		}

		parcela = setTela(CadastroRegistroChequeCartaoController.class, getStage(), false)
				.showAndWaitRetorno(parcelamento.getValorRestante(), parcela);

		if(parcela == null)
			return;

		try
		{
			parcelamento.alterarParcela(parcela);
		}
		catch(DevokException ex)
		{
			MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
		}

		atualizarTela();
	}

	private void excluir()
	{
		final Parcela item = tb_parcelas.getItem();

		if(item == null)
		{
			MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
			return;
		}

		try
		{
			// The plan decides whether removal is allowed and raises DevokException otherwise. The
			// refresh below runs either way.
			parcelamento.excluirParcela(item);
		}
		catch(DevokException ex)
		{
			MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
		}

		atualizarTela();
	}

	private void atualizarTela()
	{
		// Both labels and the table are rebuilt on every call. The auxiliary list is cleared and
		// refilled from the plan's installments, then setItemsTabela pushes it to the table.
		lb_valorPagar.setText(Formatacao.REAIS.formata(parcelamento.getValorTotal()));
		lb_totalRestante.setText(Formatacao.REAIS.formata(parcelamento.getValorRestante()));

		tb_parcelas.getListaAuxiliar().clear();
		parcelamento.getListaParcelas().forEach(parcela -> tb_parcelas.add(parcela));
		tb_parcelas.setItemsTabela();
	}
}
