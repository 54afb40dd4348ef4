/*
 * Records or edits one card installment of a payment held in a Venda2Global sale, as a modal form.
 * The caller passes the sale, the payment index and either null (to add) or an existing
 * installment (to edit) to showAndWait. showAndWait fills the fields through carregaParcela and
 * then blocks. On confirm, insert mode builds a new Grupo_Parcelas and hands it to the sale. Edit
 * mode pushes each changed field to the sale one setter at a time; if any setter throws,
 * setaInformacoesOriginais writes every stored value back. After the window closes, the caller
 * reads setarValores() to learn whether the sale was changed.
 */
package br.com.meldevia.ommegaview.controller.vendas.notaconsumidor;

import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.ommegautil.NumeroPaleativo;
import br.com.meldevia.ommegavenda.Venda2Global;
import br.com.meldevia.ommegavenda.venda.estruturas.Grupo_Parcelas;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.util.classes.Metodos;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

public class CadastroPagamentoCartaoNovaController extends Controller {

	@FXML private CustomDatePicker dp_vencimento;
	@FXML private TextFieldValor<Double> tf_valor;
	@FXML private TextFieldValor<String> tf_numeroAutorizacao;
	@FXML private ComboBoxValor<String, String> cb_bandeira;
	@FXML private TextFieldValor<String> tf_observacao;
	@FXML private MaterialButton btn_confirmar;
	@FXML private MaterialButton btn_cancelar;

	/**
	 * Starts false and becomes true only on the confirm path; the caller reads it after
	 * showAndWait returns.
	 */
	private boolean setarValores = false;
	/**
	 * Chooses between filling grupoParcelasInsert and editing grupoParcelas; carregaParcela sets
	 * it from whether an item was passed.
	 */
	private boolean isInsert = true;
	private Venda2Global venda2Global;
	/**
	 * The installment being edited; its fields are compared with the form to detect changes, and
	 * setaInformacoesOriginais writes them back.
	 */
	private Grupo_Parcelas grupoParcelas;
	private Grupo_Parcelas grupoParcelasInsert;
	/**
	 * Position of the payment inside the sale; every sale call receives it together with the
	 * installment position.
	 */
	private int indexPagamento;

	@Override
	public void init() {
		setTitulo("Cadastro de Pagamento com Cartão");
	}

	@Override
	protected void iniciarTextFields() {
		// Shows the value as currency with two decimal places.
		tf_valor.setFormatacao(Formatacao.REAIS, 2);

		tf_valor.setValor(0d);
		tf_numeroAutorizacao.setValor("");
		tf_observacao.setValor("");
	}

	@Override
	protected void iniciarComponentes() {
		// The default due date is the current date from DataWrapper; carregaParcela sets the date
		// again for both insert and edit.
		dp_vencimento.setValue(DataWrapper.get().dataAtual);

		Metodos.iniciarComboboxBandeiras(cb_bandeira);		
	}

	@Override
	protected void iniciarBotoes() {
		// F5 confirms; F12 or Escape cancels.
		addButton(btn_confirmar, this::confirmar, KeyCode.F5);
		addButton(btn_cancelar, this::cancelar, KeyCode.F12, KeyCode.ESCAPE);
	}

	public boolean setarValores() {
		return setarValores;
	}

	public Venda2Global getClasse() {
		return venda2Global;
	}

	/**
	 * The sale and payment index are stored before carregaParcela, because both of its branches
	 * read them. super.showAndWait then blocks until confirmar or cancelar closes the window.
	 */
	public void showAndWait(Venda2Global nota, int indexPagamento, Grupo_Parcelas item) {
		this.venda2Global = nota;
		this.indexPagamento = indexPagamento;

		carregaParcela(item);

		super.showAndWait();
	}

	private void carregaParcela(Grupo_Parcelas item) {
		if (item == null) {
			isInsert = true;

			dp_vencimento.setValue(DataWrapper.get().dataAtual);
			// Prefills the amount still left to split: the payment's total to split minus what its
			// installments already cover. For example, 300.00 to split with 100.00 already split
			// gives 200.00.
			tf_valor.setValor(venda2Global.Get_Total_Parcelar_Pagamento(indexPagamento).subtrair(venda2Global.Get_Total_Parcelado_Pagamento(indexPagamento)).toDouble());

			// A fresh installment; confirmar fills its fields only when the user confirms.
			grupoParcelasInsert = new Grupo_Parcelas();
		} else {
			isInsert = false;
			grupoParcelas = item;

			dp_vencimento.setValue(grupoParcelas.Vencimento);
			tf_valor.setValor(grupoParcelas.Valor_Parcela.toDouble());
			tf_numeroAutorizacao.setValor(grupoParcelas.Documento);
			// The card brand is kept in the installment's Conta field, so the combo selects the
			// entry whose value equals Conta.
			cb_bandeira.selectValue(grupoParcelas.Conta);
			tf_observacao.setValor(grupoParcelas.Observacao);
		}
	}

	private void confirmar() {
		// isBlank rejects both an empty and a whitespace-only authorization number; no other field
		// is checked before saving.
		if (tf_numeroAutorizacao.getValor().isBlank()) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait("A parcela não pode conter Nº de Autorização vazio.");
			return;
		}

		if (isInsert) {
			grupoParcelasInsert.Vencimento = dp_vencimento.getValue();
			grupoParcelasInsert.Valor_Parcela = new NumeroPaleativo(tf_valor.getValor().doubleValue());
			grupoParcelasInsert.Conta = cb_bandeira.getSelectedValue();
			grupoParcelasInsert.Documento = tf_numeroAutorizacao.getValor();
			
			grupoParcelasInsert.Observacao = tf_observacao.getValor();

			try {
				// If the sale throws, the dialog stays open with focus on the date, and
				// setarValores is left as it was.
				venda2Global.Adiciona_Parcela_Pagamento(grupoParcelasInsert);

				setarValores = true;

				close();
			} catch (Exception ex) {
				MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao adicionar parcela do pagamento: %s", ex);

				dp_vencimento.requestFocus();
				return;
			}
		} else {
			// Numero is treated as 1-based while the sale setters take a 0-based position, so
			// installment Numero 3 is addressed as 2.
			var numeroAlteracao = grupoParcelas.Numero - 1;

			// A field is sent to the sale only when it differs from the stored installment. The
			// checks run in this order: date, value, brand, authorization, observation. The first
			// failure skips the rest and rolls all fields back.
			if (!dp_vencimento.getValue().equals(grupoParcelas.Vencimento)) {
				try {
					venda2Global.Set_Vencimento_Parcela_Pagamento(indexPagamento, numeroAlteracao, dp_vencimento.getValue());
				} catch (Exception ex) {
					MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao alterar vencimento. %s", ex);

					setaInformacoesOriginais();

					dp_vencimento.requestFocus();
					return;
				}
			}

			// This is an exact double comparison between the typed amount and the stored
			// installment value.
			if (tf_valor.getValor().doubleValue() != grupoParcelas.Valor_Parcela.toDouble()) {
				try {
					venda2Global.Set_Valor_Parcela_Pagamento(indexPagamento, numeroAlteracao, new NumeroPaleativo(tf_valor.getValor().doubleValue()));
				} catch (Exception ex) {
					MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao alterar valor. %s", ex);

					setaInformacoesOriginais();

					tf_valor.requestFocus();
					return;
				}
			}

			if (!cb_bandeira.getSelectedValue().equals(grupoParcelas.Conta)) {
				try {
					venda2Global.Set_Conta_Parcela_Pagamento(indexPagamento, numeroAlteracao, cb_bandeira.getSelectedValue());
				} catch (Exception ex) {
					MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao alterar conta. %s", ex);

					setaInformacoesOriginais();

					cb_bandeira.requestFocus();
					return;
				}
			}

			// The comparison trims the typed text, so surrounding spaces alone do not count as a
			// change; when the text does differ, the untrimmed text is stored.
			if (!tf_numeroAutorizacao.getValor().trim().equals(grupoParcelas.Documento)) {
				try {
					venda2Global.Set_Documento_Parcela_Pagamento(indexPagamento, numeroAlteracao, tf_numeroAutorizacao.getValor());
				} catch (Exception ex) {
					MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao alterar documento. %s", ex);

					setaInformacoesOriginais();

					tf_numeroAutorizacao.requestFocus();
					return;
				}
			}

			if (!tf_observacao.getValor().trim().equals(grupoParcelas.Observacao)) {
				try {
					venda2Global.Set_Observacao_Parcela_Pagamento(indexPagamento, numeroAlteracao, tf_observacao.getValor());
				} catch (Exception ex) {
					MensagemConfirmacaoController.criar(getStage()).showAndWait("");

					setaInformacoesOriginais();

					tf_observacao.requestFocus();
					return;
				}
			}

		}

		// Reached once every change has been accepted, including an edit in which nothing changed.
		setarValores = true;

		close();
	}

	/**
	 * Unconditionally rewrites all five stored values to the installment, which undoes whatever
	 * confirmar had already applied before a failure. A throwing setter stops the remaining writes
	 * and shows a message.
	 */
	private void setaInformacoesOriginais() {
		var numeroAlteracao = grupoParcelas.Numero - 1;
		try {
			venda2Global.Set_Vencimento_Parcela_Pagamento(indexPagamento, numeroAlteracao, grupoParcelas.Vencimento);
			venda2Global.Set_Valor_Parcela_Pagamento(indexPagamento, numeroAlteracao, grupoParcelas.Valor_Parcela);
			venda2Global.Set_Conta_Parcela_Pagamento(indexPagamento, numeroAlteracao, grupoParcelas.Conta);
			venda2Global.Set_Documento_Parcela_Pagamento(indexPagamento, numeroAlteracao, grupoParcelas.Documento);
			venda2Global.Set_Observacao_Parcela_Pagamento(indexPagamento, numeroAlteracao, grupoParcelas.Observacao);
		} catch (Exception ex) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro: ", ex);
		}
	}

	/**
	 * Closes without calling the sale; a false setarValores tells the caller nothing was saved.
	 */
	private void cancelar() {
		setarValores = false;

		close();
	}
}
