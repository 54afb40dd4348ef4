/*
 * A reduced menu definition with the same structure as the standard menu enums: two top-level menu
 * titles and one item. The item opens TabelaCobrebemController, takes the default list-products
 * icon and has no short title, so its getTituloResumido() returns "Tabela Cobrebem".
 */
package br.com.meldevia.ommegaview.core.menu;

import br.com.meldevia.ommegaview.controller.tabelas.boletos.TabelaCobrebemController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.util.imagem.ImagemCarregavel;
import br.com.meldevia.ommegaview.util.imagem.ImagemPadrao;
import lombok.Getter;

public enum EMenuTeste implements IEnumMenu {

    VENDAS("Vendas"), PEDIDOS("Pedidos");

    @Getter
    private final String titulo;

    private EMenuTeste(String titulo) {
        this.titulo = titulo;
    }

    public enum EMenuItemTeste implements IEnumMenuItem {

        /**
         * Two-argument form, chained through the three-argument constructor down to the one that
         * assigns all fields.
         */
        TABELA_COBREBEM("Tabela Cobrebem", TabelaCobrebemController.class);

        @Getter
        private final String titulo;

        @Getter
        private final String tituloResumido;

        @Getter
        private final Class<? extends Controller> controller;

        @Getter
        private final ImagemCarregavel icone;

        private EMenuItemTeste(String titulo, Class<? extends Controller> controller) {
            this(titulo, controller, ImagemPadrao.ICONE_LISTA_PRODUTOS);
        }

        private EMenuItemTeste(String titulo, Class<? extends Controller> controller, ImagemCarregavel icone) {
            this(titulo, "", controller, icone);
        }

        private EMenuItemTeste(String titulo, String tituloResumido, Class<? extends Controller> controller, ImagemCarregavel icone) {
            this.titulo = titulo;
            this.tituloResumido = tituloResumido;
            this.controller = controller;
            this.icone = icone;
        }

        @Override
        public String getTituloResumido() {
            // An empty short title yields the full title, the same fallback as the standard item
            // enum.
            return tituloResumido.isEmpty() ? titulo : tituloResumido;
        }
    }
}
