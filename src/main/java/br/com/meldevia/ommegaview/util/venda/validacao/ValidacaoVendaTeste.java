/*
 * Runs the sale blocks that apply to an operation, and while any block stays denied, asks for
 * another user's login until every block is released or the login is cancelled. The public validar
 * fills bloqueiosParaValidar with blocks built from the logged operator, the Classe_Venda sale and
 * the shared bloqueiosNegados set. The private validar then loops: each pass clears the set, calls
 * bloquear on every block, then liberar with the operator, and reads the set to see what is still
 * denied. getUsuario tells who released the sale once validar has returned true.
 */
package br.com.meldevia.ommegaview.util.venda.validacao;

import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.misc.AutenticacaoController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.util.classes.DevokRuntimeException;
import br.com.meldevia.ommegaview.util.venda.bloqueio.BloqueioCancelarItem;
import br.com.meldevia.ommegaview.util.venda.bloqueio.BloqueioCancelarVenda;
import br.com.meldevia.ommegaview.util.venda.bloqueio.BloqueioVenda;
import br.com.meldevia.ommegaview.util.venda.bloqueio.BloqueioVendaParaOutrasCidades;
import br.com.meldevia.ommegaview.util.venda.bloqueio.BloqueioVendaPorAtraso;
import br.com.meldevia.ommegaview.util.venda.bloqueio.TipoBloqueioVenda;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ValidacaoVendaTeste {

	/**
	 * The parameters row of the logged operator, loaded once in the constructor and offered as the
	 * first releaser on every pass.
	 */
	private final Model operador;
	private final Classe_Venda nota;
	
	/**
	 * Keyed by block type, so an operation holds at most one block of each type. Cleared on each
	 * public validar call.
	 */
	private final HashMap<TipoBloqueioVenda, BloqueioVenda> bloqueiosParaValidar = new HashMap<>();
	/**
	 * Handed to every block this class builds. Cleared at the start of each pass and read for the
	 * login prompt text.
	 */
	private final Set<TipoBloqueioVenda> bloqueiosNegados = new HashSet<>();
	
	/**
	 * Null until a pass completes. It becomes the operator when nothing was denied, or otherwise
	 * the user who logged in on the last pass.
	 */
	private Model usuarioValido;

	/**
	 * Propagates any exception from the operator select.
	 */
	public ValidacaoVendaTeste(Classe_Venda par_nota) throws Exception {
		
		this.nota = par_nota;
		this.operador = this.getOperador();
	}

	/**
	 * Example: A_PRAZO adds both the other-cities block and the overdue block, and both are
	 * checked in the same pass. Returns false only when the login screen is cancelled.
	 */
	public boolean validar(TipoValidacaoVenda validacao) {

		this.bloqueiosParaValidar.clear();
		
		switch (validacao) {
			case A_VISTA:

				this.bloqueiosParaValidar.put(TipoBloqueioVenda.POR_ATRASO, new BloqueioVendaPorAtraso(this.operador, this.nota, this.bloqueiosNegados));				
				break;

			case A_PRAZO:

				this.bloqueiosParaValidar.put(TipoBloqueioVenda.PARA_OUTRAS_CIDADES, new BloqueioVendaParaOutrasCidades(this.operador, this.nota, this.bloqueiosNegados));
				this.bloqueiosParaValidar.put(TipoBloqueioVenda.POR_ATRASO, new BloqueioVendaPorAtraso(this.operador, this.nota, this.bloqueiosNegados));
				break;

			case CANCELAR_ITEM:

				this.bloqueiosParaValidar.put(TipoBloqueioVenda.CANCELAR_ITEM, new BloqueioCancelarItem(this.operador, this.nota, this.bloqueiosNegados));
				break;

			case CANCELAR_VENDA:

				this.bloqueiosParaValidar.put(TipoBloqueioVenda.CANCELAR_VENDA, new BloqueioCancelarVenda(this.operador, this.nota, this.bloqueiosNegados));
				break;
				
			default:
				throw new DevokRuntimeException("TipoValidacaoVenda inválido: " + validacao);
		}

		return this.validar();
	}

	public Model getUsuario() {
		return this.usuarioValido;
	}

	private boolean validar() {

		do {

			// Without this clear, denials from an earlier pass would keep the loop running after a
			// successful release.
			this.bloqueiosNegados.clear();
			
			for(BloqueioVenda bloqueio : this.bloqueiosParaValidar.values())
				bloqueio.bloquear();
			
			// Every block is set up by bloquear before any release is tried with the current
			// operator.
			for(BloqueioVenda bloqueio : this.bloqueiosParaValidar.values())
				bloqueio.liberar(this.operador);
			
			if(!this.bloqueiosNegados.isEmpty()) {
			
				// Opens the login screen listing the denied blocks. A null result means the user
				// cancelled.
				Model operadorLiberacao = Controller.setTela(AutenticacaoController.class, null, false).showAndWaitRetorno(this.getMensagem());

				if (operadorLiberacao == null)
					return false;

				for(BloqueioVenda bloqueio : this.bloqueiosParaValidar.values())
					bloqueio.liberar(operadorLiberacao);
				
				// If the new user still lacks permission, a message is shown and the loop asks for
				// another login.
				if (!this.bloqueiosNegados.isEmpty())
					MensagemConfirmacaoController.criar(null).showAndWait("Usuário não tem permissão de liberação.\n\n" + getMensagem(), new TipoBotao[]{});					
				
				// Stored even when denials remain, and replaced on the next pass.
				this.usuarioValido = operadorLiberacao;
				
			} else {
				
				this.usuarioValido = this.operador;
			}
			
		} while (!this.bloqueiosNegados.isEmpty());

		return true;
	}

	/**
	 * Joins the messages with no separator, in the set's iteration order.
	 */
	private String getMensagem() {

		StringBuilder builder = new StringBuilder();

		for(TipoBloqueioVenda bloqueio : this.bloqueiosNegados) {
			builder.append(bloqueio.getMensagem());
		}
		
		return builder.toString();
	}

	/**
	 * Loads the parameters row whose cusuariocod equals the OPERADOR global, fetching only the
	 * listed columns.
	 */
	private Model getOperador() throws Exception {

		return SelectFactory.createSelect(
				Mdl_Col_parametros.cusuariocod, 
				Globais.get(Glo.OPERADOR),
				new Mdl_Col[]{
				
				Mdl_Col_parametros.cusuariocod, 
				Mdl_Col_parametros.cnomope,

				Mdl_Col_parametros.i_par_bloqueia_venda_outro_cep,
				Mdl_Col_parametros.i_par_libera_cli_cidade,
				
				Mdl_Col_parametros.i_par_bloqueia_cliente_atrasado,
				Mdl_Col_parametros.i_par_bloqueia_cliente_atrasado_vista,
				Mdl_Col_parametros.i_par_bloqueia_cliente_atrasado_dias_p,
				Mdl_Col_parametros.i_par_bloqueia_cliente_atrasado_dias_v,
				Mdl_Col_parametros.i_par_permite_liberar_cli_atraso,
				
				Mdl_Col_parametros.i_par_permite_liberar_cli_spc,
				
				Mdl_Col_parametros.i_par_permite_canc_cf,
				Mdl_Col_parametros.i_par_permite_canc_item_cf,
				Mdl_Col_parametros.i_par_exige_motivo_canc_item_cf});
	}

}
