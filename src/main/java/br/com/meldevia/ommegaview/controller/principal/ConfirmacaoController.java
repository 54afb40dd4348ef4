/*
 * Shows a modal confirmation dialog whose text, icon and visible buttons are set by setMensagem
 * before the window is shown. The static get methods obtain the controller through
 * Controller.setTela. The Stage-taking variant also remembers that stage in a static field, so it
 * is brought back to the front once the dialog closes. Each button handler stores a Retorno value
 * and closes the window, and showAndWaitRetorno returns that value after the modal wait ends. When
 * setMensagem is given no buttons, the dialog becomes a large-text notice that a background timer
 * closes after two seconds, leaving the result null.
 */
package br.com.meldevia.ommegaview.controller.principal;

import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.util.Mensagem;
import br.com.meldevia.ommegaview.util.imagem.CarregarImagem;
import br.com.meldevia.ommegaview.util.imagem.ImagemPadrao;
import br.com.meldevia.trollcomponent.MaterialButton;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

@Deprecated
public class ConfirmacaoController extends Controller {

	public static ConfirmacaoController get() {
		return Controller.setTela(ConfirmacaoController.class, null, true);
	}

	/**
	 * The stage is kept in a static field shared by all instances, and get() without a stage
	 * leaves a previously stored one in place.
	 */
	public static ConfirmacaoController get(Stage stage) {
		stagePai = stage;
		return Controller.setTela(ConfirmacaoController.class, stage, true);
	}

	@FXML
	private Label jl_mensagem;
	@FXML
	private MaterialButton btn_sim;
	@FXML
	private MaterialButton btn_nao;
	@FXML
	private MaterialButton btn_ok;
	@FXML
	private ImageView iv_mensagem;
	private static Stage stagePai;
	/**
	 * Stays null until one of the three handlers runs, so a dialog closed by the timer or by any
	 * other means returns null.
	 */
	private Retorno retorno;

	public enum Retorno {

		SIM, NAO, OK
	}

	{
		retorno = null;
		criarBarraSuperior = false;
	}

	@Override
	public void init() {
		addButton(btn_ok, () -> handleOk(), KeyCode.F2, KeyCode.O);
		addButton(btn_sim, () -> handleSim(), KeyCode.F2, KeyCode.S);
		addButton(btn_nao, () -> handleNao(), KeyCode.F12, KeyCode.ESCAPE, KeyCode.N);
	}

	public Retorno showAndWaitRetorno() {
		// The timer has to start before super.showAndWait, which blocks until the window closes;
		// watchDoge is only set by setMensagem, so that call must come first.
		if (watchDoge) {
			watchDogeTimer();
		}
		super.showAndWait();
		if (stagePai != null) {
			stagePai.toFront();
		}
		return retorno;
	}

	@Override
	public void showAndWait() {
		if (watchDoge) {
			watchDogeTimer();
		}
		super.showAndWait();
		if (stagePai != null) {
			stagePai.toFront();
		}
	}

	public Retorno getRetorno() {
		return retorno;
	}

	public ConfirmacaoController setMensagem(String texto, Icone icone, boolean permiteEnter, Retorno... botoes) {
		return setMensagem(texto, icone, botoes);
	}

	public ConfirmacaoController setMensagem(Mensagem mensagem, Icone icone, Retorno... botoes) {
		return setMensagem(mensagem.toString(), icone, botoes);
	}

	public ConfirmacaoController setMensagem(String texto, Icone icone, Retorno... botoes) {
		if (icone != null) {
			ImagemPadrao iconeMensagem;
			switch (icone) {
			case AVISO:
				iconeMensagem = ImagemPadrao.MENSAGEM_AVISO;
				break;
			case ERRO:
				iconeMensagem = ImagemPadrao.MENSAGEM_ERRO;
				break;
			case SUCESSO:
				iconeMensagem = ImagemPadrao.MENSAGEM_SUCESSO;
				break;
			case INTERROGACAO:
				iconeMensagem = ImagemPadrao.MENSAGEM_INTERROGACAO;
				break;
			default:
				iconeMensagem = null;
			}
			iv_mensagem.setImage(CarregarImagem.getInstance().getImage(iconeMensagem));
		}
		// Two connection-loss texts are replaced by a fixed notice before the wrapping below.
		if (texto.contains("This connection has been closed.") || texto.contains("An I/O error occurred while sending to the backend.")) {
			texto = "Perda de conexão com o Banco de Dados. Aguarde.";
		}
		String textoVelho = texto;
		int caracteresPorLinha = 150;
		int c = 0;
		int tamanhoTexto = textoVelho.length();
		String textoQuebra = "";
		// Copies the text one character at a time, counting characters since the last newline;
		// once the count passes 150, a line separator is appended and the count restarts. Example:
		// a 160-character line with no newline gets a break after its 151st character, leaving 9
		// characters on the next line.
		for (int i = 1; i <= tamanhoTexto; i++) {
			textoQuebra += textoVelho.charAt(i - 1);
			c++;
			if (textoVelho.charAt(i - 1) == '\n') {
				c = 0;
			}
			if (c > caracteresPorLinha) {
				textoQuebra = textoQuebra.concat(System.getProperty("line.separator"));
				c = 0;
			}
		}
		// All buttons are hidden first, so only the ones passed in this call end up visible.
		btn_sim.setVisible(false);
		btn_nao.setVisible(false);
		btn_ok.setVisible(false);
		// With no buttons, the text is pushed down one line, the font is enlarged to 22pt and the
		// auto-close timer is armed for the next show.
		if (botoes.length <= 0) {
			textoQuebra = "\n" + textoQuebra;
			jl_mensagem.setStyle("-fx-font-size: 22pt");
			watchDoge = true;
		} else {
			for (Retorno botao : botoes) {
				switch (botao) {
				case SIM:
					btn_sim.setVisible(true);
					break;
				case NAO:
					btn_nao.setVisible(true);
					break;
				case OK:
					btn_ok.setVisible(true);
					break;
				default:
					throw new RuntimeException("br.com.meldevia.ommegaview.controller.ConfirmacaoController.setMensagem()");
				}
			}
		}
		jl_mensagem.autosize();
		jl_mensagem.setText(textoQuebra);
		return this;
	}

	public void setTextBtnSim(String texto) {
		btn_sim.setText(texto);
	}

	public void setTextBtnNao(String texto) {
		btn_nao.setText(texto);
	}

	public void setTextBtnOk(String texto) {
		btn_ok.setText(texto);
	}

	public enum Icone {

		AVISO, ERRO, SUCESSO, INTERROGACAO
	}

	private void handleOk() {
		retorno = Retorno.OK;
		close();
	}

	private void handleSim() {
		retorno = Retorno.SIM;
		close();
	}

	private void handleNao() {
		retorno = Retorno.NAO;
		close();
	}

	private boolean watchDoge = false;

	private void watchDogeTimer() {
		// A new thread loops on the clock until 2000 ms have passed, then hands close() to the
		// JavaFX thread through Platform.runLater, because the window has to be closed on that
		// thread.
		long timer = 2000;
		new Thread(() -> {
			long tempo = System.currentTimeMillis() + timer;
			while (tempo > System.currentTimeMillis()) {
			}
			Platform.runLater(() -> close());
		}).start();
	}

}
