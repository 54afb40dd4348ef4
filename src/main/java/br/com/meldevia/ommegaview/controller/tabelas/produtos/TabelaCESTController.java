/*
 * Shows the CEST entries loaded by ManipulacaoCest in an offline table, lets the user search, sort
 * and pick one, and returns the chosen code. init loads the data. iniciarTabelas binds the two
 * columns and passes pesquisaCest to the table along with the search label and field. pesquisaCest
 * refills the rows from cest.pesquisa according to the current sort column. showAndWaitReturn
 * reveals btn_selecionar, blocks, and returns the code stored by handleSelecionar; a double-click
 * on a filled row runs the same handler.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.cest.Cest;
import br.com.meldevia.ommegaview.util.cest.ManipulacaoCest;
import br.com.meldevia.trollcomponent.CustomTableViewOffline;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.io.IOException;

import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.input.KeyCode;

public class TabelaCESTController extends Controller {

    @FXML private LabelValor<String>                lb_pesquisa;
    @FXML private TextFieldValor<String>            tf_pesquisa;

    @FXML private CustomTableViewOffline<Cest>      tb_cest;
    @FXML private TableColumn<Cest, String>         tb_cest_col_cest;
    @FXML private TableColumn<Cest, String>         tb_cest_col_descricao;

    @FXML private MaterialButton                    btn_selecionar;
    @FXML private MaterialButton                    btn_sair;

    /**
     * Holds the loaded CEST data; its filtroSort is set just before each pesquisa call in
     * pesquisaCest.
     */
    private final ManipulacaoCest cest = new ManipulacaoCest();
    /**
     * Written only by handleSelecionar, so it stays null until a row has been chosen, and
     * showAndWaitReturn then returns null.
     */
    private String codigoCEST_retorno;

    @Override
    public void init() {
        setTitulo("Tabela CEST");
        try {
            cest.carregar();
        } catch (IOException ex) {
            // A load failure is shown in a dialog and not rethrown, so init still completes.
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao carregar arquivo CEST", ex);
        }
    }

    public String showAndWaitReturn() {
        btn_selecionar.setVisible(true);
        super.showAndWait();
        return codigoCEST_retorno;
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_selecionar, this::handleSelecionar, KeyCode.F2);
        addButton(btn_sair, this::close, KeyCode.F12, KeyCode.ESCAPE);

        // Hidden by default and made visible only by showAndWaitReturn; the double-click handler
        // below calls handleSelecionar without checking this visibility.
        btn_selecionar.setVisible(false);
    }

    @Override
    protected void iniciarTextFields() {
        tf_pesquisa.setValor("");
    }

    @Override
    protected void iniciarTabelas() {
        tb_cest_col_cest.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().codigo));
        tb_cest_col_descricao.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().descricao));

        tb_cest.setRowFactory(tableView -> {
            TableRow<Cest> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    handleSelecionar();
                }
            });
            return row;
        });

        tb_cest.set(this::pesquisaCest, lb_pesquisa, tf_pesquisa);
    }

    private void pesquisaCest() {
        int ordenacao = 0;
        // With no sort column the flag stays 0. Otherwise it is 0 when the first sort column has
        // id tb_cest_col_cest and 1 for any other, so sorting by description gives 1.
        if (tb_cest.getSortOrder().size() > 0) {
            ordenacao = tb_cest.getSortOrder().get(0).getId().equals("tb_cest_col_cest") ? 0 : 1;
        }
        cest.filtroSort = ordenacao;

        // Rows are cleared and re-added from the filtered result, then setItemsTabela is called
        // once after all of them have been added.
        tb_cest.clear();
        cest.pesquisa(tf_pesquisa.getText()).forEach(t -> {
            tb_cest.add(t);
        });
        tb_cest.setItemsTabela();
    }

    private void handleSelecionar() {
        Cest item = tb_cest.getItem();
        if (item == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
        } else {
            codigoCEST_retorno = item.codigo;
            close();
        }
    }
}
