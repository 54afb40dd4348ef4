package br.com.meldevia.ommegaview.util.telaprincipal.botao;

import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.util.imagem.ImagemCarregavel;

/**
 * Define as propriedades de um botão na tela principal
 */
public interface BotaoTelaPrincipalInterface {

    /**
     * Retorna o texto exibido no botão na tela inicial
     *
     * @return String
     */
    String getTexto();

    /**
     * Retorna a classe do controlador que será carregado ao clicar no atalho do botão
     *
     * @return classe do Controller
     */
    Class<? extends Controller> getControllerClass();

    /**
     * Retorna o icone a ser exibido no botão
     *
     * @return {@link ImagemCarregavel}
     */
    ImagemCarregavel getIcone();

}
