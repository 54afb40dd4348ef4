/*
 * Records the release of a deferred-payment sale as an estornos row, taking client data from a
 * Venda2Global. Its type, table, reason flag and text layout match EstornoVendaComAtraso; only the
 * source of the client code and name differs. The base criar() builds the row from getDescricao()
 * and the reason set through setMotivo(), and salvar() inserts it.
 */
package br.com.meldevia.ommegaview.util.estorno;

import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegavenda.Venda2Global;

/**
 * Liberar venda a crediário com atraso.
 */
public class EstornoVendaComAtrasoNova extends Estorno {
	
	//==============================================================================================

	private final Venda2Global nota;
	
	//==============================================================================================

	/**
	 * Construtor.
	 * @param usuario usuário que realiza o estorno.
	 * @param nota venda a ser liberada.
	 */
	public EstornoVendaComAtrasoNova(
		final Model usuario,
		final Venda2Global nota
	) {
		super(usuario);
		this.nota = nota;
	}
	
	//==============================================================================================

	@Override
	public int exigeMotivo(){
		return usuario.getInteger(Mdl_Col_parametros.i_par_exige_motivo_liberacao_a_prazo_cf);
	}

	@Override
	public TipoTabelaEstorno getTabelaEstorno(){
		return TipoTabelaEstorno.LIBERACAO;
	}

	@Override
	public String getDescricao(){
		StringBuilder builder = new StringBuilder();
		builder.append(this.getTipoEstorno().getDescricao()).append(", ");
		// getCliente() is called for each value, so the code and name come from the client the
		// sale holds when getDescricao() runs during salvar().
		builder.append("cod: ").append(nota.getCliente().getCodigo()).append(", ");
		builder.append("cliente: ").append(nota.getCliente().getCodigo()).append(" - ").append(nota.getCliente().getNome()).append(".");
		return builder.toString();
	}
	

	@Override
	public TipoEstorno getTipoEstorno(){
		return TipoEstorno.LIBERACAO_VENDA_A_PRAZO;
	}	
}
