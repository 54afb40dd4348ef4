/*
 * Adds or edits one cheque installment of a payment in a Classe_Venda sale, as a modal form.
 * showAndWait fills the entity combo with a "NENHUMA" placeholder (code 0) plus the sale's entity
 * queue. carregaParcela then loads the given installment or prefills a new one. Confirm either
 * adds a new Grupo_Parcelas or sends each changed field to the sale's boolean setters. A false
 * result shows the sale's error text and function name, and setaInformacoesOriginais then writes
 * every stored value back. The caller reads setarValores() after the window closes and getClasse()
 * for the sale.
 */
package br.com.meldevia.ommegaview.controller.vendas.notaconsumidor;

import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Entidades;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Parcelas;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.util.StringConverter;

public class CadastroPagamentoChequeController extends Controller {

	@FXML private CustomDatePicker dp_vencimento;
	@FXML private TextFieldValor<Double> tf_valor;
	@FXML private TextFieldValor<String> tf_documento;
	/**
	 * Holds the placeholder and the sale's entities; the converter in iniciarComponentes renders
	 * them, and code 0 means no entity.
	 */
	@FXML private ComboBox<Grupo_Entidades> cb_entidade;
	@FXML private TextFieldValor<String> tf_agencia;
	@FXML private TextFieldValor<String> tf_conta;
	@FXML private TextFieldValor<String> tf_observacao;
	@FXML private MaterialButton btn_confirmar;
	@FXML private MaterialButton btn_cancelar;
	
	/**
	 * Starts false and becomes true only on the confirm path; cancelar sets it back to false.
	 */
	private boolean setarValores = false;
	private boolean isInsert = true;
	private Classe_Venda nota;
	/**
	 * The installment being edited; its fields detect changes in confirmar and are the values
	 * restored by setaInformacoesOriginais.
	 */
	private Grupo_Parcelas grupoParcelas;
	private Grupo_Parcelas grupoParcelasInsert;
	private int indexPagamento;

	@Override
	public void init() {
		setTitulo("Cadastro de Pagamento com Cheque");
	}

	@Override
	protected void iniciarTextFields() {
		// Shows the value as currency with two decimal places.
		tf_valor.setFormatacao(Formatacao.REAIS, 2);
		
		tf_valor.setValor(0d);
		tf_documento.setValor("");
		tf_agencia.setValor("");
		tf_conta.setValor("");
		tf_observacao.setValor("");
	}

	@Override
	protected void iniciarComponentes() {
		dp_vencimento.setValue(DataWrapper.get().dataAtual);
		
		// Renders each entity as its code zero-padded to three digits, a bar, then its name; the
		// placeholder shows as "000 | NENHUMA". fromString returns null, so typed text never
		// converts to an entity.
		cb_entidade.setConverter(new StringConverter<>() {
            @Override
            public String toString(Grupo_Entidades object) {
            	return String.format("%03d", object.Codigo) + " | " + object.Nome;
            }

            @Override
            public Grupo_Entidades fromString(String string) {
                return null;
            }
        });
	}

	@Override
	protected void iniciarBotoes() {
		addButton(btn_confirmar, this::confirmar, KeyCode.F5);
		addButton(btn_cancelar, this::cancelar, KeyCode.F12, KeyCode.ESCAPE);
	}

	public boolean setarValores() {
		return setarValores;
	}

	public Classe_Venda getClasse() {
		return nota;
	}

	/**
	 * The Grupo_Entidade parameter is the entity preselected for a new installment; in edit mode,
	 * carregaParcela picks the installment's own entity instead.
	 */
	public void showAndWait(Classe_Venda nota, int indexPagamento,
			Grupo_Entidades Grupo_Entidade, Grupo_Parcelas item) {
		this.nota = nota;
		this.indexPagamento = indexPagamento;

		// The placeholder goes first in the list; confirmar treats code 0 as no entity and stores
		// the name "NENHUMA".
		Grupo_Entidades grupoZerado = new Grupo_Entidades();
		grupoZerado.Codigo = 0;
		grupoZerado.Nome = "NENHUMA";
		
		cb_entidade.getItems().add(grupoZerado);
		cb_entidade.getItems().addAll(nota.Get_Entidade_Queue());
		
		// isInsert still holds its field default true here, because carregaParcela runs afterwards; the
		// passed entity is the initial choice and is replaced in edit mode.
		if (isInsert) {
			cb_entidade.setValue(Grupo_Entidade);
		}

		carregaParcela(item);

		super.showAndWait();
	}

	private void carregaParcela(Grupo_Parcelas item) {
		if(item != null) {
			isInsert = false;
			grupoParcelas = item;
			
			// Looks up the entity among the combo's items, placeholder included; if no code
			// matches, the combo keeps whatever value it already held.
			for (Grupo_Entidades e : cb_entidade.getItems()) {
				// Entities are matched by numeric code, not by object identity.
				if(e.Codigo == grupoParcelas.Entidade) {
					cb_entidade.setValue(e);
					break;
				}
			}
			
			dp_vencimento.setValue(grupoParcelas.Vencimento);
			tf_valor.setValor(grupoParcelas.Valor);
			tf_documento.setValor(grupoParcelas.Documento);
			tf_agencia.setValor(grupoParcelas.Agencia);
			tf_conta.setValor(grupoParcelas.Conta);
			tf_observacao.setValor(grupoParcelas.Observacao);
		} else {
			isInsert = true;
			
			dp_vencimento.setValue(DataWrapper.get().dataAtual);
			// Prefills the amount still left to split, using plain double subtraction. For
			// example, 500.0 to split minus 150.0 already split gives 350.0.
			tf_valor.setValor(nota.Get_Total_Parcelar_Pagamento(indexPagamento) - nota.Get_Total_Parcelado_Pagamento(indexPagamento));

			// A fresh installment; confirmar fills its fields only when the user confirms.
			grupoParcelasInsert = new Grupo_Parcelas();
		}
	}

	private void confirmar() {
		// Rejects a document that is empty after trimming; no other field is checked before
		// saving.
		if(tf_documento.getValor().trim().isEmpty()) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait("A parcela não pode conter Documento vazio.");
			return;
		}
		
		if(isInsert) {
			grupoParcelasInsert.Vencimento = dp_vencimento.getValue();
			grupoParcelasInsert.Valor = tf_valor.getValor();
			grupoParcelasInsert.Conta = tf_conta.getValor();
			grupoParcelasInsert.Documento = tf_documento.getValor();
			// Expects an entity to be selected; choosing the placeholder records entity 0 with the
			// name "NENHUMA".
			if(cb_entidade.getValue().Codigo == 0) {
				grupoParcelasInsert.Entidade = 0;
				grupoParcelasInsert.Nome_Entidade = "NENHUMA";
			} else {
				grupoParcelasInsert.Entidade = cb_entidade.getValue().Codigo;
				grupoParcelasInsert.Nome_Entidade = cb_entidade.getValue().Nome;
			}
			grupoParcelasInsert.Agencia = tf_agencia.getValor();
			grupoParcelasInsert.Observacao = tf_observacao.getValor();
			
			// The sale signals failure by returning false; the message then includes Get_Error and
			// Get_Error_Function, and the dialog stays open.
			if(!nota.Adiciona_Parcela_Pagamento(grupoParcelasInsert)) {
				MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao adicionar parcela do pagamento.\nErro: " + nota.Get_Error() + "\nFunção: " + nota.Get_Error_Function());
				
				dp_vencimento.requestFocus();
				return;
			}
			
			setarValores = true;
			
			close();
		} else {
			// Numero is treated as 1-based while the sale setters take a 0-based position, so
			// installment Numero 2 is addressed as 1.
			int numeroAlteracao = grupoParcelas.Numero - 1;
			// The checks run in this order: date, value, account, document, agency, observation,
			// entity. The first setter that returns false rolls every field back and focuses the
			// field that failed.
			if(!dp_vencimento.getValue().equals(grupoParcelas.Vencimento)) {
				if(!nota.Set_Vencimento_Parcela_Pagamento(indexPagamento, numeroAlteracao, dp_vencimento.getValue())) {
					MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao alterar vencimento.\nErro: " + nota.Get_Error() + "\nFunção: " + nota.Get_Error_Function());
					
					setaInformacoesOriginais();
					
					dp_vencimento.requestFocus();
					return;
				}
			}
			// This is an exact double comparison between the typed amount and the stored
			// installment value.
			if(tf_valor.getValor().doubleValue() != grupoParcelas.Valor) {
				if(!nota.Set_Valor_Parcela_Pagamento(indexPagamento, numeroAlteracao, tf_valor.getValor())) {
					MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao alterar valor.\nErro: " + nota.Get_Error() + "\nFunção: " + nota.Get_Error_Function());
					
					setaInformacoesOriginais();
					
					tf_valor.requestFocus();
					return;
				}
			}
			// Text comparisons trim the typed value, so spaces alone are not a change; the
			// untrimmed value is what gets stored.
			if(!tf_conta.getValor().trim().equals(grupoParcelas.Conta)) {
				if(!nota.Set_Conta_Parcela_Pagamento(indexPagamento, numeroAlteracao, tf_conta.getValor())) {
					MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao alterar conta.\nErro: " + nota.Get_Error() + "\nFunção: " + nota.Get_Error_Function());
					
					setaInformacoesOriginais();
					
					tf_conta.requestFocus();
					return;
				}
			}
			if(!tf_documento.getValor().trim().equals(grupoParcelas.Documento)) {
				if(!nota.Set_Documento_Parcela_Pagamento(indexPagamento, numeroAlteracao, tf_documento.getValor())) {
					MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao alterar documento.\nErro: " + nota.Get_Error() + "\nFunção: " + nota.Get_Error_Function());
					
					setaInformacoesOriginais();
					
					tf_documento.requestFocus();
					return;
				}
			}	
			if(!tf_agencia.getValor().trim().equals(grupoParcelas.Agencia)) {
				// The agency is the only text field sent to the sale already trimmed.
				if(!nota.Set_Agencia_Parcela_Pagamento(indexPagamento, numeroAlteracao, tf_agencia.getValor().trim())) {
					MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao alterar agencia.\nErro: " + nota.Get_Error() + "\nFunção: " + nota.Get_Error_Function());
					
					setaInformacoesOriginais();
					
					tf_agencia.requestFocus();
					return;
				}	
			}
			if(!tf_observacao.getValor().trim().equals(grupoParcelas.Observacao)) {
				if(!nota.Set_Observacao_Parcela_Pagamento(indexPagamento, numeroAlteracao, tf_observacao.getValor())) {
					MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao alterar observação.\nErro: " + nota.Get_Error() + "\nFunção: " + nota.Get_Error_Function());
					
					setaInformacoesOriginais();
					
					tf_observacao.requestFocus();
					return;
				}	
			}
			// Choosing the placeholder changes the stored installment directly, so the next check
			// sees no difference and no entity setter runs. For example, stored entity 5 becomes
			// 0, then 0 != 0 is false.
			if(cb_entidade.getValue().Codigo == 0) {
				grupoParcelas.Entidade = 0;
				grupoParcelas.Nome_Entidade = "NENHUMA";
			}
			// Code and name are separate setters; the name is sent only after the code has been
			// accepted.
			if(grupoParcelas.Entidade != cb_entidade.getValue().Codigo) {
				if(!nota.Set_Entidade_Parcela_Pagamento(indexPagamento, numeroAlteracao, cb_entidade.getValue().Codigo)) {
					MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao alterar entidade.\nErro: " + nota.Get_Error() + "\nFunção: " + nota.Get_Error_Function());
					
					setaInformacoesOriginais();
					
					cb_entidade.requestFocus();
					return;
				}	else {
					if(!nota.Set_Nome_Entidade_Parcela_Pagamento(indexPagamento, numeroAlteracao, cb_entidade.getValue().Nome)) {
						MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao alterar nome entidade.\nErro: " + nota.Get_Error() + "\nFunção: " + nota.Get_Error_Function());
						
						setaInformacoesOriginais();
						
						cb_entidade.requestFocus();
						return;
					}
				}
				
			}
		}

		setarValores = true;

		close();
	}
	
	/**
	 * Writes all eight stored values back, each one independently. A setter that returns false
	 * shows its own message, and the remaining writes still run.
	 */
	private void setaInformacoesOriginais() {
		int numeroAlteracao = grupoParcelas.Numero - 1;
		
		if(!nota.Set_Vencimento_Parcela_Pagamento(indexPagamento, numeroAlteracao, grupoParcelas.Vencimento)) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao alterar vencimento.\nErro: " + nota.Get_Error() + "\nFunção: " + nota.Get_Error_Function());
		}
		
		if(!nota.Set_Valor_Parcela_Pagamento(indexPagamento, numeroAlteracao, grupoParcelas.Valor)) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao alterar valor.\nErro: " + nota.Get_Error() + "\nFunção: " + nota.Get_Error_Function());
		}
		
		if(!nota.Set_Conta_Parcela_Pagamento(indexPagamento, numeroAlteracao, grupoParcelas.Conta)) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao alterar conta.\nErro: " + nota.Get_Error() + "\nFunção: " + nota.Get_Error_Function());
		}
		
		if(!nota.Set_Documento_Parcela_Pagamento(indexPagamento, numeroAlteracao, grupoParcelas.Documento)) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao alterar documento.\nErro: " + nota.Get_Error() + "\nFunção: " + nota.Get_Error_Function());
		}	
		
		if(!nota.Set_Agencia_Parcela_Pagamento(indexPagamento, numeroAlteracao, grupoParcelas.Agencia)) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao alterar agencia.\nErro: " + nota.Get_Error() + "\nFunção: " + nota.Get_Error_Function());
		}	
		
		if(!nota.Set_Observacao_Parcela_Pagamento(indexPagamento, numeroAlteracao, grupoParcelas.Observacao)) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao alterar observação.\nErro: " + nota.Get_Error() + "\nFunção: " + nota.Get_Error_Function());
		}		
		
		if(!nota.Set_Entidade_Parcela_Pagamento(indexPagamento, numeroAlteracao, grupoParcelas.Entidade)) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao alterar entidade.\nErro: " + nota.Get_Error() + "\nFunção: " + nota.Get_Error_Function());
		}		
		
		if(!nota.Set_Nome_Entidade_Parcela_Pagamento(indexPagamento, numeroAlteracao, grupoParcelas.Nome_Entidade)) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao alterar nome entidade.\nErro: " + nota.Get_Error() + "\nFunção: " + nota.Get_Error_Function());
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
