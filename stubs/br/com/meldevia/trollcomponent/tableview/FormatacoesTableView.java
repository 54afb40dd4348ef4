// Stand-in for the maker's trollcomponent library (not served by any registry): written from this project's callers.
package br.com.meldevia.trollcomponent.tableview;

import br.com.meldevia.dirpath.DirPath;
import br.com.meldevia.ommegalog.OmmegaLog;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javafx.beans.value.ObservableValue;
import javafx.scene.Scene;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Column formats (order, visibility, width) saved per operator, screen and table in the data
 * folder file {@value #ARQUIVO} (java.util.Properties). Tables register themselves in
 * getListFormatacaoTableViews() while a screen is built; setFormatacaoTableView then applies the
 * operator's saved format to them, lets the operator hide columns from the table menu, saves the
 * format again when the screen's window closes, and empties the list for the next screen.
 * Keys: operator.Screen.tableId.columnId = "visible;width", operator.Screen.tableId = column ids in
 * order, Screen.tableId.pesquisaIncremental = true/false.
 */
public class FormatacoesTableView {

    public static final String ARQUIVO = "formatacao_tabelas.properties";

    private static final List<TableView<?>> TABELAS = new ArrayList<>();
    private static final String PROP_CHAVE = "trollcomponent.formatacao.chave";

    public static List<TableView<?>> getListFormatacaoTableViews() {
        return TABELAS;
    }

    public static void setFormatacaoTableView(TableViewFormatavel tela, String operador) {
        String prefixo = (operador == null ? "" : operador) + "." + tela.getClass().getSimpleName() + ".";
        Properties salvas = ler();
        for (TableView<?> tabela : new ArrayList<>(TABELAS)) {
            if (tabela.getId() == null || tabela.getProperties().containsKey(PROP_CHAVE)) {
                continue;
            }
            String chave = prefixo + tabela.getId();
            tabela.getProperties().put(PROP_CHAVE, chave);
            aplicar(tabela, chave, salvas);
            tabela.setTableMenuButtonVisible(true);
            ObservableValue<Window> janela = tabela.sceneProperty().flatMap(Scene::windowProperty);
            janela.addListener((obs, antes, depois) -> salvarAoFechar(depois, tabela, chave));
            salvarAoFechar(janela.getValue(), tabela, chave);
        }
        TABELAS.clear();
    }

    /**
     * Whether the table's search runs on every key (true, the default) or only on Enter.
     */
    public boolean buscaPesquisaIncremental(TableView<?> tabela, String tela) {
        return !"false".equals(ler().getProperty(tela + "." + tabela.getId() + ".pesquisaIncremental"));
    }

    private static void aplicar(TableView<?> tabela, String chave, Properties salvas) {
        String ordem = salvas.getProperty(chave);
        if (ordem != null) {
            List<TableColumn<?, ?>> ordenadas = new ArrayList<>();
            for (String id : ordem.split(",")) {
                tabela.getColumns().stream().filter(c -> id.equals(c.getId())).findFirst().ifPresent(ordenadas::add);
            }
            tabela.getColumns().stream().filter(c -> !ordenadas.contains(c)).forEach(ordenadas::add);
            reordenar(tabela, ordenadas);
        }
        for (TableColumn<?, ?> coluna : tabela.getColumns()) {
            String valor = coluna.getId() == null ? null : salvas.getProperty(chave + "." + coluna.getId());
            if (valor != null) {
                String[] partes = valor.split(";");
                coluna.setVisible(!"false".equals(partes[0]));
                if (partes.length > 1) {
                    try {
                        coluna.setPrefWidth(Double.parseDouble(partes[1]));
                    } catch (NumberFormatException ex) {
                        // width left as designed
                    }
                }
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void reordenar(TableView tabela, List ordenadas) {
        tabela.getColumns().setAll(ordenadas);
    }

    private static void salvarAoFechar(Window janela, TableView<?> tabela, String chave) {
        if (janela != null && janela.getProperties().put(PROP_CHAVE + chave, Boolean.TRUE) == null) {
            janela.addEventHandler(WindowEvent.WINDOW_HIDING, e -> salvar(tabela, chave));
        }
    }

    private static synchronized void salvar(TableView<?> tabela, String chave) {
        Properties salvas = ler();
        StringBuilder ordem = new StringBuilder();
        for (TableColumn<?, ?> coluna : tabela.getColumns()) {
            if (coluna.getId() == null) {
                continue;
            }
            ordem.append(ordem.length() == 0 ? "" : ",").append(coluna.getId());
            salvas.setProperty(chave + "." + coluna.getId(), coluna.isVisible() + ";" + coluna.getWidth());
        }
        salvas.setProperty(chave, ordem.toString());
        try (Writer escritor = new FileWriter(arquivo(), StandardCharsets.UTF_8)) {
            salvas.store(escritor, "Formato das colunas das tabelas, por operador");
        } catch (IOException ex) {
            OmmegaLog.exception("Gravar " + ARQUIVO, ex);
        }
    }

    private static synchronized Properties ler() {
        Properties salvas = new Properties();
        File arquivo = arquivo();
        if (arquivo.isFile()) {
            try (Reader leitor = new FileReader(arquivo, StandardCharsets.UTF_8)) {
                salvas.load(leitor);
            } catch (IOException ex) {
                OmmegaLog.exception("Ler " + ARQUIVO, ex);
            }
        }
        return salvas;
    }

    private static File arquivo() {
        return new File(DirPath.getDados(), ARQUIVO);
    }
}
