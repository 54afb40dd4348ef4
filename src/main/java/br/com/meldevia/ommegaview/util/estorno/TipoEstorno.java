package br.com.meldevia.ommegaview.util.estorno;

/**
 * Tipo de estorno.
 */	
public enum TipoEstorno{

	/**
	 * The description text is stored in the reversal row and used as the prefix of each
	 * description. Changing it changes the saved data.
	 */
	CANCELAR_ITEM_NOTA_FISCAL  ("Cancelamento Item")             ,
	CANCELAR_NOTA_FISCAL       ("Cancelamento Nota Fiscal")      ,
	CANCELAR_PIX               ("Cancelamento Pix")	             ,
	DESCONTO_ITEM_NOTA_FISCAL  ("Desconto Item")                 ,
	DESCONTO_NOTA_FISCAL       ("Desconto Nota Fiscal")	         ,
	LIBERACAO_VENDA_A_PRAZO    ("Liberação venda a prazo");

	private final String descricao;

	/**
	 * Construtor enum.
	 * @param descricao descrição do tipo.
	 */
	private TipoEstorno(final String descricao){
		this.descricao = descricao;
	}

	/**
	 * @return tipo de estorno.
	 */
	public String getDescricao(){
		return descricao;
	}
}
