/*
 * Records the release of a discount on the whole note as an estornos row, keeping the released
 * percentage. getDescricao() builds the text that the base criar() stores beside the
 * DESCONTO_NOTA_FISCAL type and the LIBERACAO table, and salvar() inserts it.
 */
package br.com.meldevia.ommegaview.util.estorno;

import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.noquery.modelo.Model;

public class EstornoDescontoNotaFiscal extends Estorno {
	
	//==============================================================================================

	private final double descontoLiberado;
	
	//==============================================================================================

	/**
	 * Construtor.
	 * @param usuario usuário que realiza o estorno.
	 * @param desconto_liberado desconto liberado.
	 */
	public EstornoDescontoNotaFiscal(
		final Model usuario,
		final double desconto_liberado
	) {
		super(usuario);
		this.descontoLiberado = desconto_liberado;
	}
	
	//==============================================================================================

	@Override
	public int exigeMotivo(){
		// Uses the whole-note discount flag, which is separate from the item-discount one.
		return usuario.getInteger(Mdl_Col_parametros.i_par_exige_motivo_desconto_cf);
	}

	@Override
	public TipoTabelaEstorno getTabelaEstorno(){
		return TipoTabelaEstorno.LIBERACAO;
	}

	@Override
	public String getDescricao(){
		StringBuilder builder = new StringBuilder();
		builder.append(this.getTipoEstorno().getDescricao()).append(", ");
		// A value of 12.5 yields "Desconto Nota Fiscal, desconto: 12.5%."; whole numbers keep
		// ".0", as in "10.0%".
		builder.append("desconto: ").append(this.descontoLiberado).append("%.");
		return builder.toString();
	}
	

	@Override
	public TipoEstorno getTipoEstorno(){
		return TipoEstorno.DESCONTO_NOTA_FISCAL;
	}	
}
