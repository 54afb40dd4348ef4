/*
 * Records that an operator released the cancellation of one item of a sale note, as a row in the
 * estornos table. The base criar() fills that row from getTabelaEstorno(), getTipoEstorno() and
 * the text built by getDescricao(). salvar() then inserts the row, so any reason must be passed to
 * setMotivo() before salvar(), or the row stores a null reason.
 */
package br.com.meldevia.ommegaview.util.estorno;

import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.vendas.NotaConsumidorController;

/**
 * Cancelar item nota fiscal.
 */
public class EstornoCancelarItemNotaFiscal extends Estorno {
	
	//==============================================================================================

	private final Classe_Venda nota;
	private final NotaConsumidorController.Item item;
	
	//==============================================================================================

	/**
	 * Construtor.
	 * @param usuario usuário que realiza o estorno.
	 * @param nota nota do item.
	 * @param item item cancelado.
	 */
	public EstornoCancelarItemNotaFiscal(
		final Model usuario,
		final Classe_Venda nota, 
		final NotaConsumidorController.Item item
	) {
		super(usuario);
		this.nota = nota;
		this.item = item;
	}
	
	//==============================================================================================

	@Override
	public int exigeMotivo(){
		// Reads the flag from the operator's parameter model; by the base contract, 1 asks for a
		// reason and 0 does not.
		return usuario.getInteger(Mdl_Col_parametros.i_par_exige_motivo_canc_item_cf);
	}

	@Override
	public TipoTabelaEstorno getTabelaEstorno(){
		return TipoTabelaEstorno.LIBERACAO;
	}

	@Override
	public String getDescricao(){
		// Gives "Cancelamento Item, emissor: <code>, item: <n>, cod.: ..., total: <total>."; only
		// the emitter code comes from the note, and the rest comes from the item.
		StringBuilder builder = new StringBuilder();
		builder.append(this.getTipoEstorno().getDescricao()).append(", ");
		builder.append("emissor: ").append(nota.Get_Dados_Emissor().Codigo).append(", ");
		builder.append("item: ").append(this.item.getNumeroItem()).append(", ");
		builder.append("cod.: ").append(this.item.getCodigo()).append(", ");
		builder.append("desc.: ").append(this.item.getDescricao()).append(", ");
		builder.append("valor: ").append(this.item.getUnitario()).append(", ");
		builder.append("qtde.: ").append(this.item.getQuantidade()).append(", ");
		builder.append("total: ").append(this.item.getValorTotal()).append(".");
		return builder.toString();
	}
	

	@Override
	public TipoEstorno getTipoEstorno(){
		return TipoEstorno.CANCELAR_ITEM_NOTA_FISCAL;
	}	
}
