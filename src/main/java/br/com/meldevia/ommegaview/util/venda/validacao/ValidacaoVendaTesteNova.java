/*
 * Validates a Venda2Global sale with the Nova block classes. While any block stays denied, it
 * keeps asking another user to log in until every block is released or the login is cancelled. The
 * public validar chooses the blocks for the operation, and each one is built from the logged
 * operator, the sale and the shared bloqueiosNegados set. The private validar then repeats passes:
 * it clears the set, calls bloquear on each block, then liberar with the operator, and checks the
 * set afterwards. getUsuario returns who released the sale once validar has returned true.
 */
package br.com.meldevia.ommegaview.util.venda.validacao;

import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegavenda.Venda2Global;
import br.com.meldevia.ommegaview.controller.misc.AutenticacaoController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.util.classes.DevokRuntimeException;
import br.com.meldevia.ommegaview.util.venda.bloqueio.BloqueioCancelarItemNova;
import br.com.meldevia.ommegaview.util.venda.bloqueio.BloqueioCancelarVendaNova;
import br.com.meldevia.ommegaview.util.venda.bloqueio.BloqueioVendaNova;
import br.com.meldevia.ommegaview.util.venda.bloqueio.BloqueioVendaParaOutrasCidadesNova;
import br.com.meldevia.ommegaview.util.venda.bloqueio.BloqueioVendaPorAtrasoNova;
import br.com.meldevia.ommegaview.util.venda.bloqueio.TipoBloqueioVenda;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ValidacaoVendaTesteNova {

	/**
	 * The logged operator's parameters row, read once at construction and tried first as the
	 * releaser on every pass.
	 */
	private final Model operador;
	private final Venda2Global nota;
	
	/**
	 * At most one block per type, because entries are keyed by TipoBloqueioVenda. Emptied on each
	 * public validar call.
	 */
	private final HashMap<TipoBloqueioVenda, BloqueioVendaNova> bloqueiosParaValidar = new HashMap<>();
	/**
	 * Shared by reference with every block built here. Emptied at the start of each pass and used
	 * for the prompt text.
	 */
	private final Set<TipoBloqueioVenda> bloqueiosNegados = new HashSet<>();
	
	/**
	 * Null before any pass finishes. It is the operator when no block was denied, or otherwise the
	 * last user who logged in.
	 */
	private Model usuarioValido;

	/**
	 * Any exception from the operator select escapes this constructor.
	 */
	public ValidacaoVendaTesteNova(Venda2Global par_nota) throws Exception {
		
		this.nota = par_nota;
		this.operador = this.getOperador();
	}

	/**
	 * Example: CANCELAR_ITEM registers only the item-cancel block, while A_PRAZO registers two
	 * blocks. Returns false only when the login screen is cancelled.
	 */
	public boolean validar(TipoValidacaoVenda validacao) {

		this.bloqueiosParaValidar.clear();
		
		switch (validacao) {
			case A_VISTA:

				this.bloqueiosParaValidar.put(TipoBloqueioVenda.POR_ATRASO, new BloqueioVendaPorAtrasoNova(this.operador, this.nota, this.bloqueiosNegados));				
				break;

			case A_PRAZO:

				this.bloqueiosParaValidar.put(TipoBloqueioVenda.PARA_OUTRAS_CIDADES, new BloqueioVendaParaOutrasCidadesNova(this.operador, this.nota, this.bloqueiosNegados));
				this.bloqueiosParaValidar.put(TipoBloqueioVenda.POR_ATRASO, new BloqueioVendaPorAtrasoNova(this.operador, this.nota, this.bloqueiosNegados));
				break;

			case CANCELAR_ITEM:

				this.bloqueiosParaValidar.put(TipoBloqueioVenda.CANCELAR_ITEM, new BloqueioCancelarItemNova(this.operador, this.nota, this.bloqueiosNegados));
				break;

			case CANCELAR_VENDA:

				this.bloqueiosParaValidar.put(TipoBloqueioVenda.CANCELAR_VENDA, new BloqueioCancelarVendaNova(this.operador, this.nota, this.bloqueiosNegados));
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

			// Clearing here keeps stale denials from a previous pass from holding the loop open.
			this.bloqueiosNegados.clear();
			
			for(BloqueioVendaNova bloqueio : this.bloqueiosParaValidar.values())
				bloqueio.bloquear();
			
			// Releases run only after every block has been set up by bloquear.
			for(BloqueioVendaNova bloqueio : this.bloqueiosParaValidar.values())
				bloqueio.liberar(this.operador);
			
			if(!this.bloqueiosNegados.isEmpty()) {
			
				// The prompt lists the denied blocks, and a null result means the login was
				// cancelled.
				Model operadorLiberacao = Controller.setTela(AutenticacaoController.class, null, false).showAndWaitRetorno(this.getMensagem());

				if (operadorLiberacao == null)
					return false;

				for(BloqueioVendaNova bloqueio : this.bloqueiosParaValidar.values())
					bloqueio.liberar(operadorLiberacao);
				
				// Remaining denials show a permission message, and the loop prompts for a login
				// again.
				if (!this.bloqueiosNegados.isEmpty())
					MensagemConfirmacaoController.criar(null).showAndWait("Usuário não tem permissão de liberação.\n\n" + getMensagem(), new TipoBotao[]{});					
				
				// Kept even when denials remain, and overwritten by the next pass.
				this.usuarioValido = operadorLiberacao;
				
			} else {
				
				this.usuarioValido = this.operador;
			}
			
		} while (!this.bloqueiosNegados.isEmpty());

		return true;
	}

	/**
	 * Messages are joined with no separator, in the set's iteration order.
	 */
	private String getMensagem() {

		StringBuilder builder = new StringBuilder();

		for(TipoBloqueioVenda bloqueio : this.bloqueiosNegados) {
			builder.append(bloqueio.getMensagem());
		}
		
		return builder.toString();
	}

	/**
	 * Fetches the parameters row whose cusuariocod matches the OPERADOR global, limited to the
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
