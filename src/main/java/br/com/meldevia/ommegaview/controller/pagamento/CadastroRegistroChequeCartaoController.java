/*
 * Edits one cheque or card installment in a modal dialog and hands it back to the caller.
 * showAndWaitRetorno copies the Parcela into the fields, blocks on the window, then returns the
 * parcela field. confirmar validates the input and writes it back into that same object before
 * closing. Cancelling goes through the overridden close, which clears parcela, so the caller
 * receives null. The entity combo is filled from the bank table when components start, and the
 * incoming parcel's entity code then picks its entry.
 */
package br.com.meldevia.ommegaview.controller.pagamento;

import br.com.meldevia.mkcode.models.Mdl_Col_tbanco;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.util.classes.Parcela;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.time.LocalDate;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

public class CadastroRegistroChequeCartaoController extends Controller
{

	@FXML private CustomDatePicker			dp_vencimento;

	@FXML private TextFieldValor<Double>	tf_valor;

	@FXML private TextFieldValor<String>	tf_documento;

	@FXML private ComboBoxValor<String, String> cb_entidade;

	@FXML private TextFieldValor<String>	tf_agencia;

	@FXML private TextFieldValor<String>	tf_conta;

	@FXML private TextFieldValor<String>	tf_observacao;

	@FXML private MaterialButton			btn_confirmar;

	@FXML private MaterialButton			btn_cancelar;

	/**
	 * Upper bound for the value confirmar accepts. It is set on each showAndWaitRetorno call.
	 */
	private double							valorRestante;
	private Parcela							parcela;

	@Override
	public void init()
	{
		setTitulo("Cadastro Registro Cheque/Cartão");
	}

	@Override
	public void close()
	{
		parcela = null;
		super.close();
	}

	public Parcela showAndWaitRetorno(double p_valorRestante, Parcela p_parcela)
	{
		parcela = p_parcela;
		// The bound is derived through Utilitarios.round from both the caller's remaining value
		// and this parcel's current value.
		valorRestante = Utilitarios.round(2, p_valorRestante, parcela.getValor());

		dp_vencimento.setValue(parcela.getDataVencimento());

		tf_valor.setValor(parcela.getValor());
		tf_documento.setValor(parcela.getDocumento());

		cb_entidade.selectValue(parcela.getCodEntidade());

		tf_agencia.setValor(parcela.getAgencia());
		tf_conta.setValor(parcela.getConta());
		tf_observacao.setValor(parcela.getObservacao());

		// Blocks until confirmar or a cancel closes the window. The setters in confirmar mutate
		// the object passed in, so a confirmed edit returns the same instance, changed.
		super.showAndWait();
		return parcela;

	}

	@Override
	protected void iniciarBotoes()
	{
		addButton(btn_confirmar, this::confirmar, KeyCode.F5);
		addButton(btn_cancelar, this::close, KeyCode.F12, KeyCode.ESCAPE);
	}

	@Override
	protected void iniciarComponentes()
	{
		carregarEntidades();
	}

	private void carregarEntidades()
	{
		// Items are cleared first so a reload never duplicates entries.
		cb_entidade.getItems().clear();

		List<Model> listaEntidades = null;

		try
		{
			final Dao_Select select = new Dao_Select(Mdl_Tables.tbanco);
			listaEntidades = select.select(Mdl_Col_tbanco.ccodbanco, Mdl_Col_tbanco.cnombanco, Mdl_Col_tbanco.ctipentidade);
		}
		catch(NoQueryException ex)
		{
			// If the query fails, the error is shown and the dialog is closed through the base
			// close, leaving the combo empty.
			MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
			super.close();

			return;
		}

		// Each entry is keyed by bank name with the bank code as its value. getSelectedKey
		// therefore yields the name and getSelectedValue the code.
		for(final Model entidade : listaEntidades)
			cb_entidade.add(entidade.get(Mdl_Col_tbanco.cnombanco), entidade.get(Mdl_Col_tbanco.ccodbanco));

		cb_entidade.getSelectionModel().selectFirst();
	}

	private void confirmar()
	{
		final LocalDate dataVencimento = dp_vencimento.getValue();
		final double valorParcela = tf_valor.getValor();

		// Valid values lie in (0, valorRestante]. With a bound of 100, an entry of 100 passes,
		// while 120 is rejected and the field is reset to 100.
		if(valorParcela <= 0 || valorParcela > valorRestante)
		{
			MensagemConfirmacaoController.criar(getStage()).showAndWait("Valor da Parcela (R$ %s) é inválido.", Formatacao.REAIS.formata(valorParcela));
			tf_valor.setValor(valorRestante);
			return;
		}

		// A missing due date, or one earlier than the application's current date, is refused.
		// Today itself passes because isBefore is strict.
		if(dataVencimento == null || dataVencimento.isBefore(DataWrapper.get().dataAtual))
		{
			MensagemConfirmacaoController.criar(getStage()).showAndWait("Data de Vencimento inválida.");
			return;
		}

		// The parcel is written only after both checks pass, so a rejected confirm leaves it
		// untouched.
		parcela.setDataVencimento(dataVencimento);
		parcela.setValor(valorParcela);
		parcela.setDocumento(tf_documento.getValor());
		parcela.setCodEntidade(cb_entidade.getSelectedValue());
		parcela.setNomeEntidade(cb_entidade.getSelectedKey());
		parcela.setAgencia(tf_agencia.getValor());
		parcela.setConta(tf_conta.getValor());
		parcela.setObservacao(tf_observacao.getValor());

		super.close();

	}

}
