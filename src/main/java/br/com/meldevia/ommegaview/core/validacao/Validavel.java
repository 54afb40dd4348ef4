package br.com.meldevia.ommegaview.core.validacao;

/**
 * Forma base para o pacote OmmegaView validar.
 * 
 * @see Validador
 */
public interface Validavel {
	
	/**
	 * Válida dados da aplicação.
	 * 
	 * @return {@code true} se dados são válidos
	 */
	public abstract boolean validar();
	
}
