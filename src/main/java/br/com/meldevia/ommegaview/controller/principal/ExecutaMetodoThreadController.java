/*
 * Shows a modal progress dialog while a caller-supplied task runs on its own thread, and closes
 * the dialog once the task finishes. init installs a spinner and starts a watcher thread that
 * polls the shared executandoChamada flag. The task thread clears that flag in a finally block,
 * and the watcher then closes the stage on the JavaFX thread. showAndWaitRetorno starts the task
 * and blocks in showAndWait, returning the task's boolean result after the window closes;
 * setMetodo only starts the task.
 */
package br.com.meldevia.ommegaview.controller.principal;

import br.com.meldevia.ommegaview.core.Controller;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.GridPane;

public class ExecutaMetodoThreadController extends Controller {
	
	public interface MetodoThread {
		
		/**
		 * Método para execução em uma Thread
		 */
		public void executar();
	}
	
	public interface MetodoThreadRetorno {
		
		/**
		 * Método para execução em uma Thread
		 */
		public boolean executarRetorno();
	}
	
	@FXML private GridPane gp_gridPane;
	@FXML private Label lb_progress;
	@FXML private Label lb_mensagem;
	
	private ProgressIndicator indicator;
	private boolean executandoChamada;
	private ArrayList<String> listaErros;
	private String erro;
	
	{
		criarBarraSuperior = false;
	}
	
	/**
	 * Written by the task thread and read only after super.showAndWait returns; it stays false if
	 * executarRetorno throws.
	 */
	private boolean retorno = false;
	
	public ExecutaMetodoThreadController() {
		
	}
	
	public boolean showAndWaitRetorno(String texto, MetodoThreadRetorno thread) {
		setTextThread(texto);
		new Thread() {
			
			@Override
			public void run() {
				try {
					// The finally block below clears the flag whether executarRetorno returns or
					// throws, so the watcher started in init can close the window either way.
					retorno = thread.executarRetorno();
				} finally {
					executandoChamada = false;
				}
			}
		}.start();
		super.showAndWait();
		return retorno;
	}
	
	
	@Override
	public void init() {
		// The flag must be true when the watcher starts; a task started after init clears it when
		// the task ends.
		executandoChamada = true;
		listaErros = new ArrayList<>();
		erro = "";
		indicator = new ProgressIndicator();
		lb_progress.setGraphic(indicator);
		
		executandoChamada = true;
		
		
		// Polls every 500 ms, so the dialog may stay open up to half a second after the task ends.
		// The flag is cleared even if the task throws, so the dialog still closes.
		new Thread() {
			@Override
			public void run() {
				boolean encerrarAplicacao = false;
				while (!encerrarAplicacao) {
					try {
						Thread.sleep(500);
						if (!executandoChamada) {
							encerrarAplicacao = true;
						}
					} catch (InterruptedException e) {
					}
				}
				if (encerrarAplicacao) {
					Platform.runLater(() -> getStage().close());
				}
			}
			
		}.start();
		
	}
	
	public void setMetodo(MetodoThread metodoThread, String texto) {
		setTextThread(texto);
		new Thread() {
			
			@Override
			public void run() {
				try {
					metodoThread.executar();
				} finally {
					executandoChamada = false;
				}
			}
		}.start();
	}
	
	public boolean excecoes() {
		return listaErros.size() > 0;
	}
	
	public String getErro() {
		return erro;
	}
	
	private void setTextThread(String texto) {
		// The label update is posted with Platform.runLater, so it runs on the JavaFX application
		// thread whichever thread calls this.
		Platform.runLater(() -> lb_mensagem.setText(texto));
	}
}
