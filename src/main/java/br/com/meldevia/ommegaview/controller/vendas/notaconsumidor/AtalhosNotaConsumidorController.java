/*
 * Shows a keyboard-shortcut help dialog split into Ctrl and Alt tabs. The constructor turns off
 * the base class's top bar. Pressing Control or Alt switches to the matching tab, and F12 or
 * Escape closes the dialog.
 */
package br.com.meldevia.ommegaview.controller.vendas.notaconsumidor;

import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.trollcomponent.MaterialButton;

import javafx.fxml.FXML;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyCode;

public class AtalhosNotaConsumidorController extends Controller{

	@FXML
	private MaterialButton btn_sair;
	
	@FXML
	private Tab tab_ctrl;
	@FXML
	private Tab tab_alt;
	@FXML
	private TabPane tabPane;
	
	public AtalhosNotaConsumidorController() {
		// Set in the constructor so the flag is already false when the base class builds the
		// window.
		criarBarraSuperior = false;
	}
	
	@Override
	public void init() {
		
		addButton(btn_sair, this::close, KeyCode.F12, KeyCode.ESCAPE);
		
		addFunction(() -> {
			tabPane.getSelectionModel().select(tab_ctrl);
		}, KeyCode.CONTROL);
		
		addFunction(() -> {
			tabPane.getSelectionModel().select(tab_alt);
		}, KeyCode.ALT);
		
	}
	
}
