/*
 * Fixed set of main-screen shortcut functions, each with a display text, a controller class to
 * open and an icon. The text doubles as the lookup key, because buscar matches it against stored
 * names.
 */
package br.com.meldevia.ommegaview.util.telaprincipal.botao;

import br.com.meldevia.ommegaview.controller.clientes.ListaClientesController;
import br.com.meldevia.ommegaview.controller.produtos.ListaProdutosController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.util.imagem.ImagemCarregavel;
import br.com.meldevia.ommegaview.util.imagem.ImagemPadrao;

public enum ListaBotaoTelaInicial implements BotaoTelaPrincipalInterface {

    LISTA_PRODUTOS("Produtos", ListaProdutosController.class, ImagemPadrao.ICONE_LISTA_PRODUTOS),
    LISTA_CLIENTES("Clientes", ListaClientesController.class, ImagemPadrao.ICONE_LISTA_CLIENTE),
    /**
     * No controller class here; carregar opens the backup manager directly for this entry instead
     * of calling Controller.setTela.
     */
    GERENCIADOR_BACKUP("Backup", null, ImagemPadrao.ICONE_BACKUP);

    private final String texto;
    private final Class<? extends Controller> controllerClass;
    private final ImagemCarregavel imagemCarregavel;

    private ListaBotaoTelaInicial(String texto, Class<? extends Controller> controllerClass, ImagemCarregavel imagemCarregavel) {
        this.texto = texto;
        this.controllerClass = controllerClass;
        this.imagemCarregavel = imagemCarregavel;
    }

    @Override
    public String getTexto() {
        return texto;
    }

    @Override
    public Class<? extends Controller> getControllerClass() {
        return controllerClass;
    }

    /**
     * Scans the values in declaration order and returns the first whose text equals the argument
     * exactly and case-sensitively. It returns null for an unknown name or for null; for example,
     * Clientes gives LISTA_CLIENTES and clientes gives null.
     */
    public static ListaBotaoTelaInicial buscar(String descricao) {
        for (ListaBotaoTelaInicial botaoTelaInicial : values()) {
            if (botaoTelaInicial.getTexto().equals(descricao)) {
                return botaoTelaInicial;
            }
        }
        return null;
    }

    @Override
    public ImagemCarregavel getIcone() {
        return imagemCarregavel;
    }
}
