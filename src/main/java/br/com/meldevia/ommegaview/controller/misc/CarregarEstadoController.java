/*
 * Offers the saved-state JSON files of one TipoEstado so the user can resume one, start fresh or
 * cancel. showAndWait(TipoEstado) gets the files from getPendentes, fills the table, adjusts the
 * columns for import states and opens the window only when at least one file exists. It then
 * returns the Retorno set by the button handlers, and getArquivo gives the chosen file afterwards.
 * With no files the window never appears and NADA_SELECIONADO comes back. The inherited show and
 * showAndWait only display an error message.
 */
package br.com.meldevia.ommegaview.controller.misc;

import br.com.meldevia.dirpath.DirPath;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.ommegaview.util.estado.TipoEstado;
import br.com.meldevia.trollcomponent.CustomTableViewOffline;
import br.com.meldevia.trollcomponent.MaterialButton;

import java.io.File;
import java.io.FileFilter;

import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class CarregarEstadoController extends Controller {

	@FXML private CustomTableViewOffline<ItemTabela> tb_tabela;
	@FXML private TableColumn<ItemTabela, String> tb_col_nome;
	@FXML private MaterialButton btn_selecionar;
	@FXML private MaterialButton btn_novo;
	@FXML private MaterialButton btn_cancelar;
	/**
	 * This is the result when the window is skipped; each button handler overwrites it before
	 * closing.
	 */
	private Retorno retorno = Retorno.NADA_SELECIONADO;
	private File arquivo = null;

	/**
	 * Files live in a folder for each type under the ESTADOS directory, and a file belongs to the
	 * type when its name starts with the enum constant in lower case. listFiles returns null when
	 * the folder is missing or unreadable, so the folder is created and an empty array is
	 * returned, and callers can test the length without a null check.
	 */
	public static File[] getPendentes(TipoEstado tipoEstado) {
		
		File diretorioConfig = new File(DirPath.ESTADOS.getCaminhoAbsoluto() + File.separator + tipoEstado.getNome());
		FileFilter fileFilter = pathname -> pathname.getName().startsWith(tipoEstado.name().toLowerCase());
		
		File[] arquivos = diretorioConfig.listFiles(fileFilter);
		
		if(arquivos == null){
			diretorioConfig.mkdirs(); // Garantindo que o diretório sempre será criado.
			return new File[] {};
		}
		
		return arquivos;
	}
	
	@Override
	public void init() {
		setTitulo("Carregar Estado Salvo");
	}
	
	@Override
	protected void iniciarTabelas() {
		tb_col_nome.setCellValueFactory(e -> new SimpleObjectProperty<>(e.getValue().getNome()));
		tb_tabela.setAjusteAutomatico();
	}
	
	@Override
	protected void iniciarBotoes() {
		addButton(btn_selecionar, this::handleSelecionar, KeyCode.F2);
		addButton(btn_novo, this::handleNovo, KeyCode.F3);
		addButton(btn_cancelar, this::handleCancelar, KeyCode.F12);
		Listavel.iniciarDoisCliques(tb_tabela, btn_selecionar);
	}
	
	/**
	 * Every button handler ends here, which closes with false.
	 */
	@Override
	public void close() {
		close(false);
	}
	
	public Retorno showAndWait(TipoEstado tipoEstado) {
		File[] arquivos = getPendentes(tipoEstado);
		
		if(arquivos.length > 0) {
			carregarTabela(arquivos);
			iniciarTabela(tipoEstado);
			super.showAndWait();
		}
		
		return retorno;
	}
	
	private void handleSelecionar() {
		retorno = Retorno.SELECIONADO;
		arquivo = tb_tabela.getItem().getDiretorio();
		
		close();
	}
	
	/**
	 * Clears any stored file so that NOVO never carries an earlier selection.
	 */
	private void handleNovo() {
		retorno = Retorno.NOVO;
		arquivo = null;
		
		close();
	}
	
	private void handleCancelar() {
		retorno = Retorno.CANCELADO;
		
		close();
	}
	
	public File getArquivo() {
		return arquivo;
	}
	
	private void carregarTabela(File[] arquivos) {
		tb_tabela.clear();
		
		for(File file : arquivos) {
			ItemTabela item = new ItemTabela();
			item.setNome(criarNome(file));
			item.setDiretorio(file);
			tb_tabela.add(item);
		}
	}
	
	/**
	 * Drops the first underscore-separated piece and the .json suffix, then joins the rest with
	 * spaces: x_a_b.json becomes "a b". A name with no underscore gives an empty string.
	 */
	private String criarNome(File file) {
		String[] nome = file.getName().split("_");
		StringBuilder builder = new StringBuilder();
		removeJsonDoNome(nome);
		
		for(int i = 1; i < nome.length; i++) {
			builder.append(nome[i]).append(" ");
		}
		
		return builder.toString().trim();
	}
	
	private void removeJsonDoNome(String[] nome) {
		int lastIndex = nome.length - 1;
		nome[lastIndex] = nome[lastIndex].replace(".json", "");
	}
	
	/**
	 * For IMPORTACAO, the single name column is replaced by four columns that read the first four
	 * space-separated parts of the display name. Such files therefore need at least four parts
	 * after the prefix, or getNomeSplit goes out of bounds.
	 */
	private void iniciarTabela(TipoEstado tipoEstado) {
		
		if(tipoEstado == TipoEstado.IMPORTACAO) {
			tb_tabela.semBerolinha();
			tb_tabela.getColumns().remove(0);
			
			TableColumn<ItemTabela, String> coluna = new TableColumn<>("Data");
			coluna.setCellValueFactory(e -> new SimpleObjectProperty<>(e.getValue().getNomeSplit(0)));
			tb_tabela.getColumns().add(coluna);
			
			TableColumn<ItemTabela, String> coluna1 = new TableColumn<>("CNPJ");
			coluna1.setCellValueFactory(e -> new SimpleObjectProperty<>(e.getValue().getNomeSplit(1)));
			coluna1.setPrefWidth(126);
			tb_tabela.getColumns().add(coluna1);
			
			TableColumn<ItemTabela, String> coluna2 = new TableColumn<>("Série");
			coluna2.setCellValueFactory(e -> new SimpleObjectProperty<>(e.getValue().getNomeSplit(2)));
			tb_tabela.getColumns().add(coluna2);
			
			TableColumn<ItemTabela, String> coluna3 = new TableColumn<>("Nº");
			coluna3.setCellValueFactory(e -> new SimpleObjectProperty<>(e.getValue().getNomeSplit(3)));
			tb_tabela.getColumns().add(coluna3);
		}
	}
	
	@Override
	@Deprecated(forRemoval = true)
	public void show() {
		MensagemConfirmacaoController.criar(getStage()).showAndWait("Método Errado");
	}
	
	@Override
	@Deprecated(forRemoval = true)
	public void showAndWait() {
		MensagemConfirmacaoController.criar(getStage()).showAndWait("Método Errado");
	}
	
	public enum Retorno {SELECIONADO, NOVO, CANCELADO, NADA_SELECIONADO}
	
	/**
	 * A table row holding the display name, its space-split parts and the file it came from.
	 * setNome recomputes the parts, so they always match the name.
	 */
	private class ItemTabela {
		
		private String nome;
		private String[] nomeSplit;
		private File diretorio;
		
		public String getNome() {
			return nome;
		}
		
		public String getNomeSplit(int index) {
			return nomeSplit[index];
		}
		
		public void setNome(String nome) {
			this.nome = nome;
			this.nomeSplit = nome.split(" ");
		}
		
		public File getDiretorio() {
			return diretorio;
		}
		
		public void setDiretorio(File diretorio) {
			this.diretorio = diretorio;
		}
	}
}
