/*
 * Records the release of a discount on one note item as an estornos row, keeping only the released
 * percentage. The base criar() stores the text from getDescricao() with the
 * DESCONTO_ITEM_NOTA_FISCAL type and the LIBERACAO table, and salvar() inserts the row. When
 * exigeMotivo() returns 1, the reason must be set with setMotivo() first.
 */
package br.com.meldevia.ommegaview.util.estorno;

import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.noquery.modelo.Model;

public class EstornoDescontoItemNotaFiscal extends Estorno {
	
	//==============================================================================================

	private final double descontoLiberado;
	
	//==============================================================================================

	/**
	 * Construtor.
	 * @param usuario usuário que realiza o estorno.
	 * @param desconto_item_liberado desconto de item liberado.
	 */
	public EstornoDescontoItemNotaFiscal(
		final Model usuario,
		final double desconto_item_liberado
	) {
		super(usuario);
		this.descontoLiberado = desconto_item_liberado;
	}
	
	//==============================================================================================

	@Override
	public int exigeMotivo(){
		return usuario.getInteger(Mdl_Col_parametros.i_par_exige_motivo_desconto_item_cf);
	}

	@Override
	public TipoTabelaEstorno getTabelaEstorno(){
		return TipoTabelaEstorno.LIBERACAO;
	}

	@Override
	public String getDescricao(){
		StringBuilder builder = new StringBuilder();
		builder.append(this.getTipoEstorno().getDescricao()).append(", ");
		// The double is printed by Double.toString and followed by a percent sign, so 5 gives
		// "Desconto Item, desconto do item: 5.0%."
		builder.append("desconto do item: ").append(this.descontoLiberado).append("%.");
		return builder.toString();
	}
	

	@Override
	public TipoEstorno getTipoEstorno(){
		return TipoEstorno.DESCONTO_ITEM_NOTA_FISCAL;
	}	
}
