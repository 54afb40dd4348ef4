package br.com.meldevia.ommegaview.util.estorno;

/**
 * Tipo de tabela estorno.
 */	
public enum TipoTabelaEstorno{

	/**
	 * The description is saved in tab_estorno. It is the only table type, used by every subclass.
	 */
	LIBERACAO ("Liberação");

	private final String descricao;

	/**
	 * Construtor enum.
	 * @param descricao descrição do tipo.
	 */
	private TipoTabelaEstorno(final String descricao){
		this.descricao = descricao;
	}

	/**
	 * @return tipo de tabela estorno.
	 */
	public String getDescricao(){
		return descricao;
	}
}
