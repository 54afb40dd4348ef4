/*
 * Deprecated callback interface whose single method, executar, takes no arguments and returns
 * nothing.
 */
package br.com.meldevia.ommegaview.util;

@Deprecated(forRemoval = true)
public interface Funcionavel {

	public abstract void executar();
	
}
