package br.com.meldevia.ommegaview.core.validacao;

import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Validacao;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Control;

/**
 * Responsável por manter componentes e validações relacionadas a cada uma.
 *
 */
public class Validador implements Validavel {
	
	private final List<Validendo> validacaos = new ArrayList<>();

	@Override
	public final boolean validar() {
		// All marks are cleared first so that a field fixed since the last run does not keep its
		// invalid style.
		for (Validendo validacao : validacaos) {
			Efeito.validaCampo(validacao.getControl(), null);
		}
		
		boolean valido = true;
		// Every entry is checked even after a failure, so every invalid field gets marked; a
		// non-null flag also makes a failing entry request focus, so the last failing field ends
		// up focused.
		for (Validendo validacao : validacaos) {
			valido = validacao.verificar(valido);
		}
		
		return valido;
	}
	
	/**
	 * Adiciona um componente para ser validado de acordo com uma das validações
	 * fornecidas pela classe {@code TipoValidacao}.
	 * <p>
	 * CPF e CNPJ somente são validáveis para componentes do tipo 
	 * {@code TextFieldValor}.
	 * 
	 * @param control        componente para ser validado
	 * @param tipo_validacao tipo de validação para ser usada no componente
	 * 
	 * @see TextFieldValor
	 * @see TipoValidacao
	 */
	public void add(Control control, TipoValidacao tipo_validacao) {
		// The requirement always returns true, so this check always runs.
		add(control, tipo_validacao, () -> true);
	}
	
	/**
	 * Adiciona um componente para ser validado de acordo com uma validação 
	 * definida pelo usuário.
	 * 
	 * @param control          componente para ser validado
	 * @param mensagem		   mensagem fornecida ao usuário
	 * @param validavel		   validação para validar o componente
	 * @param requisito        estado para a validação ser ativada
	 * 
	 * @see Validavel
	 */
	public void add(Control control, String mensagem, Validavel validavel, Validavel requisito) {
		validacaos.add(new Validendo(control, mensagem, validavel, requisito));
	}
	
	/**
	 * Adiciona um componente para ser validado condicionalmente com uma das 
	 * validações fornecidas pela classe {@code TipoValidacao}.
	 * <p>
	 * Caso {@code requisito} retorne {@code true}, o componente será 
	 * validado.
	 * 
	 * @param control          componente para ser validado
	 * @param tipo_validacao   tipo de validação para ser usada no componente
	 * @param requisito        condicional para a validação ser ativada
	 * 
	 * @see TipoValidacao
	 */
	public void add(Control control, TipoValidacao tipo_validacao, Validavel requisito) {
		// Every case either assigns this or throws, so a null validation is never stored.
		Validavel validavel = null;
		
		switch (tipo_validacao) {
			case NAO_VAZIO:
				if (control instanceof TextFieldValor) {
					// This treats the value's text form as the content, so a value whose toString
					// is empty counts as empty.
					validavel = () -> !((TextFieldValor<?>) control).getValor().toString().isEmpty();
				} else {
					throw new IllegalArgumentException("Componente inválido");
				}
			
				break;
			case MAIOR_QUE_ZERO:
				if (control instanceof TextFieldValor) {
					TextFieldValor<?> textFieldValor = (TextFieldValor<?>) control;

					// The value type is checked once, at registration; a field whose value is not
					// yet a Number at that moment is rejected even if it would hold one later.
					if (textFieldValor.getValor() instanceof Number) {
						validavel = () -> ((Number) textFieldValor.getValor()).doubleValue() > 0;
					} else {
						throw new IllegalArgumentException("Tipo de TextField inválido");
					}
				} else {
					throw new IllegalArgumentException("Componente inválido");
				}
				
				break;
			case CPF:
			case CNPJ:
				if (control instanceof TextFieldValor) {
					TextFieldValor<?> textFieldValor = (TextFieldValor<?>) control;
					// This maps the enum onto the library's matching validator, so CPF and CNPJ
					// share one branch.
					Validacao validacao = tipo_validacao == TipoValidacao.CPF ? Validacao.CPF : Validacao.CNPJ;
					validavel = () -> validacao.valida(textFieldValor.getValor().toString());
				} else {
					throw new IllegalArgumentException("Componente inválido");
				}

				break;
			default:
				throw new IllegalArgumentException("TipoValidacao inválido: " + tipo_validacao.name());
		}

		validacaos.add(new Validendo(control, tipo_validacao.toString(), validavel, requisito));
	}
	
}
