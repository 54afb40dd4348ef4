/*
 * Opens a dialog that adds or edits one card installment inside a payment of a Classe_Venda. The
 * caller passes the sale, the payment index and either null (to add) or an existing Grupo_Parcelas
 * (to edit) to showAndWait; carregaParcela then fills the form. Confirm requires an authorization
 * number. Adding builds a new installment and hands it to Adiciona_Parcela_Pagamento. Editing
 * calls one setter per changed field, in a fixed order, and on the first failure writes every
 * original value back. After the dialog closes, setarValores() tells the caller whether to reread
 * the sale returned by getClasse().
 */
package br.com.meldevia.ommegaview.controller.vendas.notaconsumidor;

import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Parcelas;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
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

public class CadastroPagamentoCartaoController extends Controller{

	@FXML
	private CustomDatePicker dp_vencimento;
	
	@FXML
	private TextFieldValor<Double> tf_valor;
	@FXML
	private TextFieldValor<String> tf_numeroAutorizacao;
	@FXML
	private ComboBoxValor<String, String> cb_bandeira;
	@FXML
	private TextFieldValor<String> tf_observacao;

	@FXML
	private MaterialButton btn_confirmar;
	@FXML
	private MaterialButton btn_cancelar;
	
	/**
	 * Becomes true only after a successful confirm, and cancel sets it back to false.
	 */
	private boolean setarValores = false;//Variável de controle para sabe se as informações devem ser atualizadas.
	private boolean isInsert = true;
	
	private Classe_Venda nota;
	
	/**
	 * grupoParcelas is the installment being edited and also the source of the original values
	 * used to restore it; grupoParcelasInsert is the new object filled at confirm time.
	 */
	private Grupo_Parcelas grupoParcelas, grupoParcelasInsert;
	
	/**
	 * Position of the payment inside the sale, passed to every Get_ and Set_ call on nota.
	 */
	private int indexPagamento;

	@Override
	public void init() {
		setTitulo("Cadastro de Pagamento com Cartão");
	}

	// ------------------------------------------------------------------------------------------------------
	// Iniciar Componentes
	// ------------------------------------------------------------------------------------------------------
	
	@Override
	protected void iniciarTextFields() {
		tf_valor.setFormatacao(Formatacao.REAIS, 2);
		tf_valor.setValor(0.0);
		tf_numeroAutorizacao.setValor("");
		tf_observacao.setValor("");
	}

	@Override
	protected void iniciarComponentes() {
		// Defaults to today; carregaParcela sets it again for either mode.
		dp_vencimento.setValue(DataWrapper.get().dataAtual);
		Metodos.iniciarComboboxBandeiras(cb_bandeira);
	}

	@Override
	protected void iniciarBotoes() {
		this.addButton(btn_confirmar, this::confirmar, KeyCode.F5);
		this.addButton(btn_cancelar, this::cancelar, KeyCode.F12, KeyCode.ESCAPE);
	}
	
	// ------------------------------------------------------------------------------------------------------
	// Comportamentos
	// ------------------------------------------------------------------------------------------------------
	
	/**
	 * Serve para verificar se eh apenas pra fechar a janela ou recuperar as informacoes novas
	 * @return true se as informacoes devem ser recuperadas
	 */
	public boolean setarValores(){
		return setarValores;
	}
	
	public Classe_Venda getClasse(){
		return nota;
	}

	/**
	 * Serve pra carregar a nota e a posicao do pagamento, verificar se o item esta preenchido ou nulo, assim fazendo a ediçao ou insert de novo item
	 * @param nota
	 * @param indexPagamento
	 * @param item
	 */
	public void showAndWait(Classe_Venda nota, int indexPagamento, Grupo_Parcelas item){
		// The sale and index must be stored before carregaParcela, because the insert path reads
		// the payment totals from nota.
		this.nota = nota;
		this.indexPagamento = indexPagamento;
		
		carregaParcela(item);

		super.showAndWait();
	}
	
	private void carregaParcela(Grupo_Parcelas item){
		if(item == null){
			isInsert = true;
			
			dp_vencimento.setValue(DataWrapper.get().dataAtual);
			// Prefills the amount still to be split: the total to split minus the amount already
			// split. Example: 300.00 minus 100.00 gives 200.00.
			tf_valor.setValor(nota.Get_Total_Parcelar_Pagamento(indexPagamento) - nota.Get_Total_Parcelado_Pagamento(indexPagamento));
			
			grupoParcelasInsert = new Grupo_Parcelas();
			
		} else{
			isInsert = false;
			
			this.grupoParcelas = item;
			
			dp_vencimento.setValue(grupoParcelas.Vencimento);
			tf_valor.setValor(grupoParcelas.Valor);
			
			tf_numeroAutorizacao.setValor(grupoParcelas.Documento);
			
			// The installment's Conta is what selects the card brand in the combo.
			cb_bandeira.selectValue(grupoParcelas.Conta);
			
			tf_observacao.setValor(grupoParcelas.Observacao);
		}
	}

	/**
	 * Valida o número de autorização e insere a parcela no pagamento ou altera a parcela existente.
	 */
	private void confirmar(){
		// isBlank also rejects a value made only of spaces; the dialog stays open with nothing
		// changed.
		if(tf_numeroAutorizacao.getValor().isBlank()) {
			MensagemConfirmacaoController
					.criar(getStage())
					.showAndWait("A parcela não pode conter Nº de Autorização vazio.");
			return;
		}

		if(isInsert){
			grupoParcelasInsert.Vencimento = dp_vencimento.getValue();
			grupoParcelasInsert.Valor = tf_valor.getValor();
			grupoParcelasInsert.Conta = cb_bandeira.getSelectedValue();
			grupoParcelasInsert.Documento = tf_numeroAutorizacao.getValor();
			grupoParcelasInsert.Observacao = tf_observacao.getValor();
			
			// On failure the sale's error text and failing function are shown and the dialog stays
			// open, so setarValores remains false.
			if(!nota.Adiciona_Parcela_Pagamento(grupoParcelasInsert)){
				MensagemConfirmacaoController
					.criar(getStage())
					.showAndWait("Erro ao adicionar parcela do pagamento."
							+ "\nErro: " + nota.Get_Error()
							+ "\nFunção: " + nota.Get_Error_Function());
				dp_vencimento.requestFocus();
				return;
			}
			
			setarValores = true;
			close();
		} else{
			
			// Numero counts from 1, while the setters take a 0-based position. Example:
			// installment 3 is changed at position 2.
			int numeroAlteracao = grupoParcelas.Numero - 1;
			
			// Each setter runs only when its field differs from the original, so unchanged fields
			// never touch the sale.
			if(!dp_vencimento.getValue().equals(grupoParcelas.Vencimento)){
				if(!nota.Set_Vencimento_Parcela_Pagamento(indexPagamento, numeroAlteracao, dp_vencimento.getValue())){
					MensagemConfirmacaoController
						.criar(getStage())
						.showAndWait("Erro ao alterar vencimento."
								+ "\nErro: " + nota.Get_Error()
								+ "\nFunção: " + nota.Get_Error_Function());
					// Earlier setters in this sequence may already have applied, so all five
					// original values are written back. Example: the due date is changed, then the
					// amount fails, and the date is restored too.
					setaInformacoesOriginais();
					dp_vencimento.requestFocus();
					return;
				} 
			}
			
			if(tf_valor.getValor() != grupoParcelas.Valor){
				if(!nota.Set_Valor_Parcela_Pagamento(indexPagamento, numeroAlteracao, tf_valor.getValor())){
					MensagemConfirmacaoController
						.criar(getStage())
						.showAndWait("Erro ao alterar valor."
								+ "\nErro: " + nota.Get_Error()
								+ "\nFunção: " + nota.Get_Error_Function());
					setaInformacoesOriginais();
					tf_valor.requestFocus();
					return;
				} 
			}
			
			if(!cb_bandeira.getSelectedValue().equals(grupoParcelas.Conta)){
				if(!nota.Set_Conta_Parcela_Pagamento(indexPagamento, numeroAlteracao, cb_bandeira.getSelectedValue())){
					MensagemConfirmacaoController
						.criar(getStage())
						.showAndWait("Erro ao alterar conta."
								+ "\nErro: " + nota.Get_Error()
								+ "\nFunção: " + nota.Get_Error_Function());
					setaInformacoesOriginais();
					cb_bandeira.requestFocus();
					return;
				}
			}
			
			// The trimmed field text is compared with the stored Documento to decide whether the
			// document changed.
			if(!tf_numeroAutorizacao.getValor().trim().equals(grupoParcelas.Documento)){
				if(!nota.Set_Documento_Parcela_Pagamento(indexPagamento, numeroAlteracao, tf_numeroAutorizacao.getText())){
					MensagemConfirmacaoController
						.criar(getStage())
						.showAndWait("Erro ao alterar documento."
								+ "\nErro: " + nota.Get_Error()
								+ "\nFunção: " + nota.Get_Error_Function());
					setaInformacoesOriginais();
					tf_numeroAutorizacao.requestFocus();
					return;
				}
			}
			
			if(!tf_observacao.getValor().trim().equals(grupoParcelas.Observacao)){
				if(!nota.Set_Observacao_Parcela_Pagamento(indexPagamento, numeroAlteracao, tf_observacao.getValor())){
					MensagemConfirmacaoController
						.criar(getStage())
						.showAndWait("Erro ao alterar observação."
								+ "\nErro: " + nota.Get_Error()
								+ "\nFunção: " + nota.Get_Error_Function());
					setaInformacoesOriginais();
					tf_observacao.requestFocus();
					return;
				}
			}
		}
		
		// In edit mode this is reached only after every changed field was applied successfully.
		setarValores = true;
		close();
	}

	/**
	 * Writes all five original values back, whether or not they changed. A failure in one setter
	 * is reported and the remaining setters still run. It depends on grupoParcelas, so it is
	 * called only from the edit path.
	 */
	private void setaInformacoesOriginais(){
		int numeroAlteracao = grupoParcelas.Numero - 1;
		if(!nota.Set_Vencimento_Parcela_Pagamento(indexPagamento, numeroAlteracao, grupoParcelas.Vencimento)){
			MensagemConfirmacaoController
				.criar(getStage())
				.showAndWait("Erro ao alterar vencimento."
						+ "\nErro: " + nota.Get_Error()
						+ "\nFunção: " + nota.Get_Error_Function());
		} 

		if(!nota.Set_Valor_Parcela_Pagamento(indexPagamento, numeroAlteracao, grupoParcelas.Valor)){
			MensagemConfirmacaoController
				.criar(getStage())
				.showAndWait("Erro ao alterar valor."
						+ "\nErro: " + nota.Get_Error()
						+ "\nFunção: " + nota.Get_Error_Function());
		} 

		if(!nota.Set_Conta_Parcela_Pagamento(indexPagamento, numeroAlteracao, grupoParcelas.Conta)){
			MensagemConfirmacaoController
				.criar(getStage())
				.showAndWait("Erro ao alterar conta."
						+ "\nErro: " + nota.Get_Error()
						+ "\nFunção: " + nota.Get_Error_Function());
		}
	
		if(!nota.Set_Documento_Parcela_Pagamento(indexPagamento, numeroAlteracao, grupoParcelas.Documento)){
			MensagemConfirmacaoController
				.criar(getStage())
				.showAndWait("Erro ao alterar documento."
						+ "\nErro: " + nota.Get_Error()
						+ "\nFunção: " + nota.Get_Error_Function());
		}
	
		if(!nota.Set_Observacao_Parcela_Pagamento(indexPagamento, numeroAlteracao, grupoParcelas.Observacao)){
			MensagemConfirmacaoController
				.criar(getStage())
				.showAndWait("Erro ao alterar observação."
						+ "\nErro: " + nota.Get_Error()
						+ "\nFunção: " + nota.Get_Error_Function());
		}
	}
	
	/**
	 * Fecha a classe informando para a outra que as informações não podem ser pegas
	 */
	private void cancelar(){
		// The caller sees false and does not reread the sale.
		setarValores = false;
		close();
	}

}
