/*
 * Declares two constants, SOMENTE_NFCE and NOTA_FISCAL, for callers to choose between.
 */
package br.com.meldevia.ommegaview.util;

public enum ChamaConsultaEmissor {
	SOMENTE_NFCE, NOTA_FISCAL;
}
