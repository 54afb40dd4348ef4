/*
 * Opens file and directory choosers owned by the stored stage, setting title, filter and
 * extensions on the inherited chooser and passing false to ControllerPai.setBloquearChooser just
 * before each dialog opens.
 */
package br.com.meldevia.ommegaview.util;

import br.com.meldevia.dirpath.util.ChooserWrapper;
import br.com.meldevia.ommegacontroller.core.ControllerPai;

import java.io.File;
import java.util.List;

import javafx.stage.Stage;

public class OmmegaChooser extends ChooserWrapper{
	Stage stage;
	
	public OmmegaChooser(Stage stage) throws Exception {
		this.stage = stage;
	}

	public File EscolherArquivo(String titulo) throws Exception {
		// Passes an empty filter and no extensions, so List.of receives an empty array.
		return this.EscolherArquivo(titulo, "");
	}
	
	public File EscolherArquivo(String titulo, String filtro, String... extensoes) throws Exception {
		setTitulo(titulo);
		setFiltro(filtro);
		setExtensoes(List.of(extensoes));
		ControllerPai.setBloquearChooser(false);
		return super.fileAction(stage);
	}

	public File EscolherDiretorio(String titulo) {
		setTitulo(titulo);
		ControllerPai.setBloquearChooser(false);
		return super.directAction(stage);
	}
}
