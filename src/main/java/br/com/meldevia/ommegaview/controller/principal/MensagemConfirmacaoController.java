/*
 * Builds a modal message dialog whose text, icon and buttons are assembled at runtime by the
 * showAndWait overloads, each of which then calls the base class's blocking showAndWait. Buttons
 * are created per TipoBotao and collected in the botoes list. construirLayoutBotao lays them out
 * in a nested grid and adds an OK button when none were requested. A clicked button records its
 * TipoBotao in tipoBotao and closes the window, and the returning overloads then report that
 * value. The Exception overloads turn an exception into a user message, gather file:line details
 * in logErro, log them and send generic failures to Sentry; the CompletableFuture overload shows a
 * spinner until the future completes, fails or runs past ten minutes.
 */
package br.com.meldevia.ommegaview.controller.principal;

import br.com.meldevia.notionommega.NotionOmmega;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegautil.exceptions.OmmegaUtilException;
import br.com.meldevia.ommegautil.exceptions.OmmegaUtilRuntimeException;
import br.com.meldevia.ommegavenda.venda.exception.VendaException;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.exception.OmmegaViewException;
import br.com.meldevia.ommegaview.util.classes.DevokException;
import br.com.meldevia.ommegaview.util.classes.DevokRuntimeException;
import br.com.meldevia.ommegaview.util.imagem.CarregarImagem;
import br.com.meldevia.ommegaview.util.imagem.ImagemPadrao;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.utilformatavalida.Utilitarios;

import io.sentry.Sentry;

import java.io.IOException;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.HPos;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;

public class MensagemConfirmacaoController extends Controller {

	public static MensagemConfirmacaoController criar(Stage stage) {
		return Controller.setTela(MensagemConfirmacaoController.class, stage, true);
	}

	@FXML private GridPane gp_gridpane;
	@FXML private LabelValor<String> lb_mensagem;
	@FXML private Pane pn_icone;

	{
		criarBarraSuperior = false;
	}

	/**
	 * Buttons accumulate in this list across calls on the same instance; construirLayoutBotao
	 * reads its size to pick a layout.
	 */
	private final List<MaterialButton> botoes = new ArrayList<>();
	/**
	 * Null until a button's action runs, so a window closed without a button returns null from the
	 * overloads that report it.
	 */
	private TipoBotao tipoBotao = null;
	/**
	 * When set through setIcone, replaces whatever icon a showAndWait overload would choose,
	 * including the loading spinner.
	 */
	private TipoIcone iconePadrao = null;
	/**
	 * Grows with += on every Exception overload call on this instance, and Ctrl+C copies it along
	 * with the message.
	 */
	private String logErro = "";

	public MensagemConfirmacaoController() {
		
	}

	@Override
	public void init() {
		addFunction(() -> handleCopiarMensagem(), new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN));
	}

	@Override
	@Deprecated
	public void show() {
		
	}

	@Override
	@Deprecated
	public void showAndWait() {
		
	}

	public void showAndWait(final String mensagem, Object... parametros) {
		lb_mensagem.setValor(String.format(mensagem, parametros));
		construirIcone(TipoIcone.AVISO);
		construirLayoutBotao();
		super.showAndWait();
	}

	public void showAndWait(final Object... mensagem) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < mensagem.length; i++) {
			builder.append(mensagem[i]);
		}
		lb_mensagem.setValor(builder.toString());
		construirIcone(TipoIcone.AVISO);
		construirLayoutBotao();
		super.showAndWait();
	}

	public TipoBotao showAndWait(final TipoMensagem tipo_mensagem) {
		// Delete and cancel messages become a Sim/Não question with the interrogation icon; every
		// other type uses its own icon and only the default OK button.
		if (tipo_mensagem == TipoMensagem.EXCLUIR || tipo_mensagem == TipoMensagem.CANCELAR) {
			return showAndWait(tipo_mensagem.getMensagem(), new TipoBotao[] {TipoBotao.SIM, TipoBotao.NAO});
		} else {
			lb_mensagem.setValor(tipo_mensagem.getMensagem());
			construirIcone(tipo_mensagem.getTipoIcone());
			construirLayoutBotao();
			super.showAndWait();
			return tipoBotao;
		}
	}

	public TipoBotao showAndWait(final String mensagem, final TipoBotao... tipo_botaos) {
		// With no buttons, this falls back to the Object... overload, which shows the text as a
		// warning with an OK button and returns null; the error popups opened by the future
		// overload use this path through an empty TipoBotao array.
		if (tipo_botaos.length == 0) {
			showAndWait(new Object[] {mensagem});
			return null;
		} else {
			lb_mensagem.setValor(mensagem);
			construirIcone(TipoIcone.INTERROGACAO);
			for (TipoBotao aux : tipo_botaos) {
				botoes.add(construirBotao(aux));
			}
			construirLayoutBotao();
			super.showAndWait();
			return tipoBotao;
		}
	}

	public void showAndWait(final Exception exception) {
		showAndWait("", exception);
	}

	public <T> boolean showAndWait(final String mensagem, final CompletableFuture<T> runnable) {
		// A one-element array lets the lambdas below write the result.
		boolean[] sucesso = {false};
		lb_mensagem.setValor(mensagem);
		construirIcone(TipoIcone.CARREGAMENTO);
		// thenApply runs only on normal completion: any result other than Boolean.FALSE counts as
		// success, and the window is closed on the JavaFX thread.
		runnable.thenApply((t) -> {
			sucesso[0] = !Boolean.FALSE.equals(t);
			Platform.runLater(this::close);
			return null;
		});
		// A pooled thread also waits on the future, so failures and timeouts close this window and
		// open a new error dialog; shutdown lets that submitted task run to the end while
		// accepting no more.
		ExecutorService executor = Executors.newCachedThreadPool();
		executor.submit(() -> {
			try {
				// A future without a result (Void) counts as success when it completes.
				sucesso[0] = !Boolean.FALSE.equals(runnable.get(10, TimeUnit.MINUTES));
			} catch (InterruptedException | ExecutionException ex) {
				Platform.runLater(this::close);
				Platform.runLater(() -> {
					String aux = ex.getMessage();
					// Keeps the text after the first colon, so a message such as
					// "java.lang.IllegalStateException: Saldo insuficiente" becomes "Saldo
					// insuficiente"; with no colon, indexOf gives -1 and the whole message is
					// kept.
					aux = aux.substring(aux.indexOf(':') + 1).trim();
					criar(getStage()).showAndWait(aux, new TipoBotao[] {});
				});
				sucesso[0] = false;
			} catch (TimeoutException ex) {
				Platform.runLater(this::close);
				Platform.runLater(() -> criar(getStage()).showAndWait("Tempo máximo de espera atingido.", new TipoBotao[] {}));
				sucesso[0] = false;
			}
		});
		executor.shutdown();
		// Blocks until one of the paths above closes the window, and sucesso is read only
		// afterwards.
		super.showAndWait();
		return sucesso[0];
	}

	public void showAndWait(final TipoMensagem tipoMensagem, final Exception exception) {
		showAndWait(tipoMensagem.getMensagem(), exception);
	}

	public void showAndWait(final String mensagem, final Exception exception) {
		String aux = "";
		if (mensagem != null && !mensagem.isEmpty()) {
			aux = mensagem + "\n";
		}
		// Branch order matters: the null-message case comes first because later branches call
		// contains on getMessage(), and the checks on message content come before the
		// RuntimeException catch-all so those texts take precedence.
		if (exception.getMessage() == null) {
			aux += "Erro inesperado. Entre em contato com o suporte.\n\n";
			logErro += exception + "\n";
			for (StackTraceElement stackTraceElement : exception.getStackTrace()) {
				// Only frames from classes whose names contain br.com are kept, each written as
				// file name and line number, such as Venda.java:42.
				if (stackTraceElement.getClassName().contains("br.com")) {
					logErro += stackTraceElement.getFileName() + ":" + stackTraceElement.getLineNumber() + "\n";
				}
			}
		} else if (exception instanceof DevokException || exception instanceof DevokRuntimeException) {
			// Devok exceptions show only their own message, dropping the caller's prefix, and add
			// nothing to logErro.
			aux = exception.getMessage();
		} else if (exception instanceof OmmegaViewException) {
			aux = exception.getMessage();
			logErro += exception + "\n";
		} else if (exception instanceof IllegalArgumentException) {
			aux += exception.getMessage();
		} else if (exception instanceof VendaException || exception instanceof OmmegaUtilException || exception instanceof OmmegaUtilRuntimeException) {
			aux += exception.getMessage();
			logErro += exception;
		} else if (exception.getMessage().contains("password authentication")) {
			aux = "Falha ao autenticar conexão.";
		} else if (exception.getMessage().contains("viola restrição de chave estrangeira")) {
			if (exception.getMessage().contains("inserção ou atualização")) {
				aux = TipoMensagem.ERRO_CHAVE_ESTRANGEIRA_INCLUIR_ALTERAR.getMensagem() + "\n";
				// Appends the database detail from the "Detalhe: " marker to the end of the
				// message.
				aux += exception.getMessage().substring(exception.getMessage().indexOf("Detalhe: "));
			} else {
				aux = TipoMensagem.ERRO_CHAVE_ESTRANGEIRA_EXCLUIR.getMensagem();
			}
			logErro += exception.getMessage() + "\n";
		} else if (exception.getMessage().contains("An I/O error occurred while sending to the backend")) {
			aux = TipoMensagem.ERRO_CONEXAO.getMensagem();
		} else if (exception.getMessage().contains("Sem permissão para")) {
			aux = exception.getMessage();
		} else if (exception instanceof RuntimeException) {
			aux += "Erro inesperado. Entre em contato com o suporte.\n\n";
			aux += exception.getMessage();
		} else if (exception instanceof KeyStoreException) {
			aux = exception.getMessage();
		} else {
			aux += "Erro inesperado. Entre em contato com o suporte.\n\n";
			logErro += exception + "\n";
			for (StackTraceElement stackTraceElement : exception.getStackTrace()) {
				if (stackTraceElement.getClassName().contains("br.com")) {
					logErro += stackTraceElement.getFileName() + ":" + stackTraceElement.getLineNumber() + "\n";
				}
			}
		}
        // Sentry receives the exception only when the shown text contains the support phrase,
        // which the three generic branches add.
        if (aux.contains("Entre em contato com o suporte")) {
            Sentry.captureException(exception);
        }
		lb_mensagem.setValor(aux);
		construirIcone(TipoIcone.ERRO);
		construirLayoutBotao();
		// The log is written before the blocking show, not after the user dismisses the dialog.
		OmmegaLog.exception(logErro, exception);
		super.showAndWait();
	}

    /**
     * Posts the exception through NotionOmmega; an IOException from the post is logged at debug
     * level and not rethrown.
     */
    private void notionOmmega(Exception exception) {
        try {
            NotionOmmega.post(exception);
            OmmegaLog.debug("SUCESSO");
        } catch (IOException e) {
            OmmegaLog.debug("TESTE", e);
        }
    }

	public MensagemConfirmacaoController setIcone(final TipoIcone tipo_icone) {
		iconePadrao = tipo_icone;
		return this;
	}

	public void setMensagem(final String mensagem) {
		lb_mensagem.setValor(mensagem);
	}

	private void handleCopiarMensagem() {
		// Copies the shown message followed by every entry gathered in logErro.
		Utilitarios.ctrlC(lb_mensagem.getValor() + "\n" + logErro);
	}

	private void construirLayoutBotao() {
		final GridPane gp_botao = new GridPane();
		GridPane.setColumnSpan(gp_botao, 3);
		// With zero buttons, an OK button is added and the method calls itself again, which then
		// takes the one-button case.
		switch (botoes.size()) {
			case 0: {
				botoes.add(construirBotao(TipoBotao.OK));
				construirLayoutBotao();
				return;
			}
			case 1: {
				// ColumnConstraints takes min, preferred and max width, grow priority, horizontal
				// alignment and fill; one growing, centered column centers the single button.
				gp_botao.getColumnConstraints().add(new ColumnConstraints(10, 0, -1, Priority.SOMETIMES, HPos.CENTER, true));
				gp_botao.add(botoes.get(0), 0, 0);
			} break;
			case 2: {
				// Two fixed outer columns around a growing middle column push the two buttons to
				// the left and right edges.
				gp_botao.getColumnConstraints().add(new ColumnConstraints(10, -1, -1, Priority.NEVER, HPos.LEFT, true));
				gp_botao.getColumnConstraints().add(new ColumnConstraints(10, -1, -1, Priority.SOMETIMES, HPos.LEFT, true));
				gp_botao.getColumnConstraints().add(new ColumnConstraints(10, -1, -1, Priority.NEVER, HPos.LEFT, true));
				gp_botao.add(botoes.get(0), 0, 0);
				gp_botao.add(botoes.get(1), 2, 0);
			} break;
			case 3: {
				gp_botao.getColumnConstraints().add(new ColumnConstraints(10, -1, -1, Priority.NEVER, HPos.LEFT, true));
				// With three buttons, the middle one sits centered in the growing column.
				gp_botao.getColumnConstraints().add(new ColumnConstraints(10, -1, -1, Priority.SOMETIMES, HPos.CENTER, true));
				gp_botao.getColumnConstraints().add(new ColumnConstraints(10, -1, -1, Priority.NEVER, HPos.LEFT, true));
				gp_botao.add(botoes.get(0), 0, 0);
				gp_botao.add(botoes.get(1), 1, 0);
				gp_botao.add(botoes.get(2), 2, 0);
			} break;
		}

		// The button grid goes in row 1 of the main grid and spans three columns.
		gp_gridpane.add(gp_botao, 0, 1);
	}

	private MaterialButton construirBotao(final TipoBotao tipo_botao) {
		final MaterialButton botao = new MaterialButton();
		botao.setText(tipo_botao.getTexto());
		botao.setAction(() -> {
			// Records which button was pressed before closing, and this is the value the returning
			// overloads read.
			tipoBotao = tipo_botao;
			close();
		});
		botao.setMinWidth(120);
		botao.setMaxWidth(120);
		return botao;
	}

	private void construirIcone(TipoIcone icone) {
		if (iconePadrao != null) {
			icone = iconePadrao;
		}
		if (icone != null) {
			// Each call adds a new node to pn_icone: CARREGAMENTO becomes a spinner and every
			// other value becomes an image.
			pn_icone.getChildren().add(
					icone == TipoIcone.CARREGAMENTO ?
							construirIconeProgressIndicator() :
							construirIconeImageView(icone));
		}
	}

	private ImageView construirIconeImageView(TipoIcone icone) {
		final ImageView iv_icone = new ImageView();
		iv_icone.setFitHeight(50);
		iv_icone.setFitWidth(50);
		iv_icone.setImage(CarregarImagem.getInstance().getImage(getImageIcone(icone)));
		return iv_icone;
	}

	private ImagemPadrao getImageIcone(TipoIcone icone) {
		ImagemPadrao padrao;
		switch (icone) {
			case AVISO:
				padrao = ImagemPadrao.MENSAGEM_AVISO;
			break;

			case ERRO:
				padrao = ImagemPadrao.MENSAGEM_ERRO;
			break;

			case INTERROGACAO:
				padrao = ImagemPadrao.MENSAGEM_INTERROGACAO;
			break;

			case SUCESSO:
				padrao = ImagemPadrao.MENSAGEM_SUCESSO;
			break;
			default:
				// CARREGAMENTO and any other unlisted value map to null; construirIcone never
				// passes CARREGAMENTO here.
				padrao = null;
		}
		return padrao;
	}

	private ProgressIndicator construirIconeProgressIndicator() {
		final ProgressIndicator indicator = new ProgressIndicator();
		// -1 makes the indicator indeterminate, a spinning animation with no percentage.
		indicator.setProgress(-1);
		return indicator;
	}

}
