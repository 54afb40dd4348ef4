/*
 * Records the release of a PIX cancellation as an estornos row, keeping the value and payload only
 * to build the description. The base criar() and salvar() turn that text, the CANCELAR_PIX type
 * and the LIBERACAO table into one inserted row.
 */
package br.com.meldevia.ommegaview.util.estorno;

import br.com.meldevia.noquery.modelo.Model;

/**
 * Cancelar PIX.
 */
public class EstornoCancelarPix extends Estorno {
	
	//==============================================================================================

	private final Double valorPix;
	private final String txid;
	
	//==============================================================================================

	/**
	 * Construtor.
	 * @param usuario usuário que realiza o estorno.
	 * @param valor_pix valor do PIX.
	 * @param payload payload do PIX.
	 */
	public EstornoCancelarPix(
		final Model usuario,
		final Double valor_pix, 
		final String payload
	) {
		super(usuario);
		this.valorPix = valor_pix;
		this.txid     = payload; 
	}
	
	//==============================================================================================

	@Override
	public int exigeMotivo(){
		// Fixed at 1, so this case always asks for a reason, whatever the operator's parameters
		// hold.
		return 1;
	}

	@Override
	public TipoTabelaEstorno getTabelaEstorno(){
		return TipoTabelaEstorno.LIBERACAO;
	}

	@Override
	public String getDescricao(){
		StringBuilder builder = new StringBuilder();
		builder.append(this.getTipoEstorno().getDescricao()).append(", ");
		// With 25.5, the text is "Cancelamento Pix, total: 25.5, payload: <payload>."
		builder.append("total: ").append(this.valorPix).append(", ");
		builder.append("payload: ").append(this.txid).append(".");
		return builder.toString();
	}
	

	@Override
	public TipoEstorno getTipoEstorno(){
		return TipoEstorno.CANCELAR_PIX;
	}	
}
