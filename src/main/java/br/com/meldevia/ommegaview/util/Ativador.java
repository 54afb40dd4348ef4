/*
 * Holds the relative path of an activation executable and launches it through the application
 * controller.
 */
package br.com.meldevia.ommegaview.util;

import br.com.meldevia.ommegaview.controller.AplicacaoController;

public class Ativador {
	
	public static String getCaminho() {
		return "data\\ativador\\ativador.exe";
	}
	
	public static void executar() {
		new AplicacaoController().promptExe(getCaminho());
	}
	
}
