package br.com.meldevia.ommegaview.core.validacao;

import br.com.meldevia.ommegaview.util.Efeito;

import javafx.scene.control.Control;

/**
 * Responsável por manter componente e validação relacionadas a cada uma.
 *
 */
class Validendo {
	private final Control control;
	private final String mensagem;
	private final Validavel validavel;
	private final Validavel requisito;

	/**
	 * A listener is attached here, so every entry keeps checking its field on focus loss for as
	 * long as the field lives; adding the same control twice attaches two listeners.
	 */
	public Validendo(Control par_control, String par_mensagem, Validavel par_validavel, Validavel par_requisito) {
		this.control = par_control;
		this.mensagem = par_mensagem;
		this.validavel = par_validavel;
		this.requisito = par_requisito;
		
		control.focusedProperty().addListener((observable, oldValue, focado) -> {
			if (!focado) {
				this.verificar(null);
			}
		});
	}
	
	/**
	 * A null flag means a single-field check, such as on focus loss, which marks the field without
	 * stealing focus; a non-null flag comes from a full run, where the first failure is also
	 * focused.
	 */
	protected final Boolean verificar(Boolean valido) {
		// Requisito deve ser usado para saber se existe necessidade na 
		//    validação
		if (requisito.validar() && !validavel.validar()) {
			Efeito.validaCampo(control, mensagem);

			if (valido != null) {
				control.requestFocus();
			}

			valido = false;
		}
		
		// The flag is returned unchanged when the field passes, so a false from an earlier entry
		// is kept.
		return valido;
	}

	protected Control getControl() {
		return control;
	}
	
}
