/*
 * Opens a dialog that asks for an order number and, after checks, hands back the internal code of
 * an order the current user's company can use. showAndWaitRetorno blocks on the base dialog and
 * then returns codPedido. That value stays 0 unless verificaConfirmacao accepted an order. F5 runs
 * verificaConfirmacao, which queries the pedidos table by the typed number. It rejects orders from
 * another company, orders flagged as defects, orders with status 1 or 4, and orders already linked
 * to a pre-sale; each rejection shows a message and puts focus back on the field. F12 or Escape
 * zeroes the code and closes.
 */
package br.com.meldevia.ommegaview.controller.vendas.notaconsumidor;

import br.com.meldevia.mkcode.models.Mdl_Col_pedidos;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;

public class AtalhoSelecionaPedidoController extends Controller{

	@FXML
	private MaterialButton btn_confirmar;
	@FXML
	private MaterialButton btn_sair;
	@FXML
	private Label lb_texto;
	@FXML
	private TextFieldValor<Integer> tf_numeroPedido;
	
	/**
	 * Holds i_pdi_codigo of the accepted order, which is not the number the user typed; 0 means no
	 * order was chosen.
	 */
	private int codPedido;

	@Override
	public void init() {
		setTitulo("Atalho Seleciona Pedido");
	}
	
	// ------------------------------------------------------------------------------------------------------
	// Get
	// ------------------------------------------------------------------------------------------------------
	
	public int getCodPedido() {
		return codPedido;
	}

	// ------------------------------------------------------------------------------------------------------
	// Comportamentos
	// ------------------------------------------------------------------------------------------------------
	
	public int showAndWaitRetorno() {
		// codPedido is read only after the base showAndWait returns, so the caller gets the value
		// set by the last confirm or exit.
		super.showAndWait();
		return codPedido;
	}
	
	/**
	 * Confirma os dados se estiverem corretos e fecha a classe.
	 */
	private void handleConfirmar(){
		if(verificaConfirmacao()){
			this.close();
		} else{
			// A rejected attempt leaves the dialog open, and this keeps the code at 0 while it
			// stays open.
			codPedido = 0;
		}
	}
	
	private void handleSair(){
		codPedido = 0;
		this.close();
	}
	
	// ------------------------------------------------------------------------------------------------------
	// Iniciadores
	// ------------------------------------------------------------------------------------------------------

	@Override
	protected void iniciarTextFields() {
		tf_numeroPedido.getProperties().put("notaconsumidor", "notaconsumidor");
		
		tf_numeroPedido.setAction(() -> {
			// A nonzero value passes validaCampo a null message, the counterpart of the "Número
			// inválido" call in verificaConfirmacao.
			if(tf_numeroPedido.getValor() != 0){
				Efeito.validaCampo(tf_numeroPedido, null);
			}
		});
		
		// Starting at 0 means confirming without typing anything hits the invalid-number branch.
		tf_numeroPedido.setValor(0);
	}
	
	@Override
	protected void iniciarBotoes() {
		addButton(btn_confirmar, this::handleConfirmar, KeyCode.F5);
		addButton(btn_sair, this::handleSair, KeyCode.F12, KeyCode.ESCAPE);
	}
	
	// ------------------------------------------------------------------------------------------------------
	// Utils Methods
	// ------------------------------------------------------------------------------------------------------

	private boolean verificaConfirmacao(){
		// Zero is treated as no number, so no query runs for it.
		if(tf_numeroPedido.getValor() == 0){
			Efeito.validaCampo(tf_numeroPedido, "Número inválido");
			tf_numeroPedido.requestFocus();
			return false;
		}
		
		// Filters pedidos on an exact match of the order number and reads only the columns the
		// checks below need.
		Dao_Select selectPedido = new Dao_Select(Mdl_Tables.pedidos);
		selectPedido.addWhere(null, Mdl_Col_pedidos.i_pdi_numero_pedido, Tipo_Operacao.IGUAL, tf_numeroPedido.getValor());
		try {
			List<Model> listaSelect = selectPedido.select(new Mdl_Col[] {
					Mdl_Col_pedidos.i_pdi_codigo,
					Mdl_Col_pedidos.i_pdi_codigo_pv,
					Mdl_Col_pedidos.i_pdi_defeito,
					Mdl_Col_pedidos.i_pdi_status,
					Mdl_Col_pedidos.i_pdi_codigo_emp
			});
			
			if(listaSelect.size() <= 0){
				MensagemConfirmacaoController
					.criar(getStage())
					.showAndWait("Nenhum pedido encontrado.");
				tf_numeroPedido.requestFocus();
				return false;
			} else if(listaSelect.size() >= 2){ //Varre lista até achar 1 que seja da mesma empresa do usuário
				boolean pedidoEncontrado = false;
				for(Model pedido : listaSelect){
					if(pedido.getInteger(Mdl_Col_pedidos.i_pdi_codigo_emp) == Globais.getInteger(Glo.COD_EMPR)){
						// Checks run in the same order as the single-row branch: defects first,
						// then status 1, then status 4, then a nonzero pre-sale code. A null
						// motivo means the row is eligible.
						String motivo = pedido.getInteger(Mdl_Col_pedidos.i_pdi_defeito) != 0 ? "Pedido do setor de defeitos."
								: pedido.getInteger(Mdl_Col_pedidos.i_pdi_status) == 1 ? "Pedido já faturado."
								: pedido.getInteger(Mdl_Col_pedidos.i_pdi_status) == 4 ? "Pedido fechado como pendente."
								: pedido.getInteger(Mdl_Col_pedidos.i_pdi_codigo_pv) != 0 ? "Pedido transformado em pré-venda."
								: null;
						if(motivo != null){
							MensagemConfirmacaoController
									.criar(getStage())
									.showAndWait(motivo);
							tf_numeroPedido.requestFocus();
							return false;
						}
						codPedido = pedido.getInteger(Mdl_Col_pedidos.i_pdi_codigo);
						pedidoEncontrado = true;
						break;
					}
				}
				
				// Reached only when no row belongs to the user's company; the message reports how
				// many rows were found.
				if(!pedidoEncontrado){
					MensagemConfirmacaoController
							.criar(getStage())
							.showAndWait("Foram encontrados " + listaSelect.size() + " pedidos com esse número, mas nenhum deles é da empresa " + Globais.getInteger(Glo.COD_EMPR) + ".");
					tf_numeroPedido.requestFocus();
					return false;
				} else{
					return true;
				}
			} else if(listaSelect.size() == 1){ // Verifica o pedido e exibe erro caso esteja em situação errada
				// With exactly one match, the company is checked before any status, so an order
				// from another company reports the two company codes rather than its state.
				Model pedido = listaSelect.get(0);
				if(pedido.getInteger(Mdl_Col_pedidos.i_pdi_codigo_emp) != Globais.getInteger(Glo.COD_EMPR)){
					MensagemConfirmacaoController
							.criar(getStage())
							.showAndWait("Pedido diferente da empresa utilizada pelo usuário.\n"
									+ "Empresa do pedido: " + pedido.getInteger(Mdl_Col_pedidos.i_pdi_codigo_emp) + "\n"
									+ "Empresa do usuário: " + Globais.getInteger(Glo.COD_EMPR));
					tf_numeroPedido.requestFocus();
					return false;
				} else if(pedido.getInteger(Mdl_Col_pedidos.i_pdi_defeito) != 0){
					MensagemConfirmacaoController
							.criar(getStage())
							.showAndWait("Pedido do setor de defeitos.");
					tf_numeroPedido.requestFocus();
					return false;
				} else if(pedido.getInteger(Mdl_Col_pedidos.i_pdi_status) == 1){
					MensagemConfirmacaoController
							.criar(getStage())
							.showAndWait("Pedido já faturado.");
					tf_numeroPedido.requestFocus();
					return false;
				} else if(pedido.getInteger(Mdl_Col_pedidos.i_pdi_status) == 4){
					MensagemConfirmacaoController
							.criar(getStage())
							.showAndWait("Pedido fechado como pendente.");
					tf_numeroPedido.requestFocus();
					return false;
				} else{
					// Only an order with no pre-sale code is accepted, and its internal code is
					// then stored for the caller.
					if(pedido.getInteger(Mdl_Col_pedidos.i_pdi_codigo_pv) == 0){
						codPedido = pedido.getInteger(Mdl_Col_pedidos.i_pdi_codigo);
						return true;
					} else{
						MensagemConfirmacaoController
								.criar(getStage())
								.showAndWait("Pedido transformado em pré-venda.");
						tf_numeroPedido.requestFocus();
						return false;
					}
				}
			}
		} catch (NoQueryException ex) {
			// A failed query shows the generic resource-access error with the exception and leaves
			// codPedido unchanged.
			MensagemConfirmacaoController
					.criar(getStage())
					.showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
			tf_numeroPedido.requestFocus();
			return false;
		}
		
		return true;
	}
	
}
