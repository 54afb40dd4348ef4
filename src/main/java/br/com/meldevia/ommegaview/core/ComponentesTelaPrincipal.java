/*
 * Holds the main screen's menu and shortcut buttons in one lazily created shared instance. Each
 * part is built on first request and dropped by a limpa call, so the next request rebuilds it. A
 * shortcut lookup by name checks the built-in button list first. If nothing matches there, it
 * falls back to the menu shortcuts and adapts any match to the button interface.
 */
package br.com.meldevia.ommegaview.core;

import br.com.meldevia.ommegaview.core.menu.IEnumMenuItem;
import br.com.meldevia.ommegaview.util.imagem.ImagemCarregavel;
import br.com.meldevia.ommegaview.util.telaprincipal.botao.BotaoTelaPrincipalInterface;
import br.com.meldevia.ommegaview.util.telaprincipal.botao.ListaBotaoTelaInicial;
import br.com.meldevia.ommegaview.util.telaprincipal.menu.GerenciadorMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.control.Menu;

public final class ComponentesTelaPrincipal {

    //<editor-fold defaultstate="collapsed" desc="Singleton">
    private static ComponentesTelaPrincipal INSTANCE;

    /**
     * Synchronized so that concurrent first calls create a single instance; every later call
     * returns that same object.
     */
    public static synchronized ComponentesTelaPrincipal getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ComponentesTelaPrincipal();
        }
        return INSTANCE;
    }

    //</editor-fold>
    private GerenciadorMenu gerenciadorMenu;
    private List<BotaoTelaPrincipalInterface> listAtalho;
    private List<BotaoTelaPrincipalInterface> listAtalhoDesabilitados;
    @Deprecated
    private String dataCompilacao;
    @Deprecated
    private String versaoCompilacao;

    public ComponentesTelaPrincipal() {
        carregarDadosCompilacao();
    }

    public void limpaMenu() {
        gerenciadorMenu = null;
    }

    public void limpaBotoes() {
        listAtalho = null;
        listAtalhoDesabilitados = null;
    }

    /**
     * Keeps one GerenciadorMenu between calls but calls criarMenu on every call, so each call asks
     * it for the menus again.
     */
    public List<Menu> getListMenu() {
        if (gerenciadorMenu == null) {
            gerenciadorMenu = new GerenciadorMenu();
        }
        return gerenciadorMenu.criarMenu();
    }

    /**
     * Both lists are created together on first use. The enabled list gets every
     * ListaBotaoTelaInicial constant, and the disabled list starts empty.
     */
    public List<BotaoTelaPrincipalInterface> getListAtalho() {
        if (listAtalho == null) {
            listAtalho = new ArrayList<>();
            listAtalhoDesabilitados = new ArrayList<>();
            listAtalho.addAll(Arrays.asList(ListaBotaoTelaInicial.values()));
        }
        return listAtalho;
    }

    /**
     * Matching ignores case, so a null nome matches nothing and the method returns null. The loop
     * calls getListAtalho, which also triggers the lazy loading of the lists.
     */
    public BotaoTelaPrincipalInterface procuraAtalho(String nome) {
        for (int i = 0; i < getListAtalho().size(); i++) {
            BotaoTelaPrincipalInterface item = getListAtalho().get(i);
            if (item.getTexto().equalsIgnoreCase(nome)) {
                return item;
            }
        }

        IEnumMenuItem atalho = procuraAtalhoNovo(nome);
        if (atalho != null) {
            // The adapter reads through to the found menu item on each call instead of copying its
            // values.
            return new BotaoTelaPrincipalInterface() {
                @Override
                public String getTexto() {
                    return atalho.getTituloResumido();
                }

                @Override
                public Class<? extends Controller> getControllerClass() {
                    return atalho.getController();
                }

                @Override
                public ImagemCarregavel getIcone() {
                    return atalho.getIcone();
                }
            };
        }

        return null;
    }

    public IEnumMenuItem procuraAtalhoNovo(String nome) {
        for (IEnumMenuItem atalho : br.com.meldevia.ommegaview.core.menu.GerenciadorMenu.getMenu().getAtalhos()) {
            if (atalho.getTituloResumido().equalsIgnoreCase(nome)) {
                return atalho;
            }
        }

        return null;
    }

    @Deprecated
    public String getVersaoCompilacao() {
        return versaoCompilacao;
    }

    @Deprecated
    public String getDataCompilacao() {
        return dataCompilacao;
    }

    /**
     * Returns null until getListAtalho has run, and returns null again after limpaBotoes.
     */
    public List<BotaoTelaPrincipalInterface> getListAtalhoDesabilitados() {
        return listAtalhoDesabilitados;
    }

    private void carregarDadosCompilacao() {
        dataCompilacao = "17/05/2021 09:31:00";
        versaoCompilacao = "1.0";
    }
}
