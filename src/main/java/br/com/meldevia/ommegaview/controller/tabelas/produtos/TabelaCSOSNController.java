/*
 * Lists tabela_csosn rows queried through Dao_Select, filtered by tf_pesquisa and ordered by code,
 * and returns the chosen row's code from showAndWaitRetorno. init binds the columns and selection
 * tracking, sets up the buttons, loads the rows, and then reloads them whenever the search text
 * changes. show and showAndWait always throw, so the window has to be opened with
 * showAndWaitRetorno, which reveals btn_selecionar and calls the base showAndWait.
 * handleSelecionar stores the code through setCodRetorno; handleSair clears the selected row but
 * leaves codRetorno unchanged.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_tabela_csosn;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.comunicacao.Tipo_Ordem;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;

import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

public class TabelaCSOSNController extends Controller implements Listavel {

    @FXML private TextField                             tf_pesquisa;

    @FXML private TableView<Model>                      tb_tabela_csosn;
    @FXML private TableColumn<Model, String>            tb_tabela_csosn_col_i_cso_codigo;
    @FXML private TableColumn<Model, String>            tb_tabela_csosn_col_s_cso_descricao;

    @FXML private Button                                btn_sair;
    @FXML private Button                                btn_selecionar;

    /**
     * Follows the table's selection and is cleared by handleSair, so getCSOSN returns null after
     * leaving through btn_sair, F12 or Escape.
     */
    private Model                                       csosn_selecionado;

    /**
     * Stays 0 until a row is confirmed; returned by showAndWaitRetorno.
     */
    private int                                         codRetorno = 0;

    public Model getCSOSN() {
        return csosn_selecionado;
    }

    @Override
    public void init() {
        setTitulo("Tabela de CSOSN");
        // The table is filled when the window opens and reloaded whenever tf_pesquisa changes.
        iniciarTabela();
        iniciarButton();
        attLista();
        tf_pesquisa.textProperty().addListener((observable, oldValue, newValue) -> attLista());
    }

    public void setSelecionar() {
        btn_selecionar.setVisible(true);
    }

    @Override
    public void setCodRetorno(int codigo) {
        codRetorno = codigo;
    }

    @Override
    @Deprecated
    public void show() {
        // Throws every time; opening must go through showAndWaitRetorno.
        throw new RuntimeException();
    }

    @Override
    @Deprecated
    public void showAndWait() {
        throw new RuntimeException();
    }

    @Override
    public int showAndWaitRetorno(Object... parametros) {
        btn_selecionar.setVisible(true);
        // super reaches the base showAndWait and skips the override above, which throws.
        super.showAndWait();
        return codRetorno;
    }

    private void handleSair() {
        csosn_selecionado = null;
        close();
    }

    private void handleSelecionar() {
        // Ignored while btn_selecionar is hidden; with nothing selected a warning is shown and the
        // window stays open.
        if (btn_selecionar.isVisible()) {
            if (csosn_selecionado == null) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            } else {
                // Stores the selected row's integer code and closes, and showAndWaitRetorno then
                // returns that code.
                setCodRetorno(csosn_selecionado.getInteger(Mdl_Col_tabela_csosn.i_cso_codigo));
                close();
            }
        }
    }

    private void iniciarTabela() {
        tb_tabela_csosn_col_i_cso_codigo.setCellValueFactory(cellData -> {
            return new SimpleObjectProperty<>(cellData.getValue().get(Mdl_Col_tabela_csosn.i_cso_codigo));
        });
        tb_tabela_csosn_col_s_cso_descricao.setCellValueFactory(cellData -> {
            return new SimpleObjectProperty<>(cellData.getValue().get(Mdl_Col_tabela_csosn.s_cso_descricao));
        });

        tb_tabela_csosn.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            csosn_selecionado = newValue;
        });
        tb_tabela_csosn.setOnMouseClicked(event -> {
            // Taken together, these checks require a selected row and a click count of at least 2.
            if (tb_tabela_csosn.getSelectionModel().getSelectedItem() != null) {
                if (event.getClickCount() != 1) {
                    if (event.getClickCount() >= 2) {
                        handleSelecionar();
                    }
                }
            }
        });
    }

    private void attLista() {
        Dao_Select ds = new Dao_Select(Mdl_Tables.tabela_csosn);
        // Empty text loads every row. Any other text, even only spaces, adds two LIKE conditions
        // joined by OR, one on code and one on description, each using the trimmed text.
        if (!tf_pesquisa.getText().isEmpty()) {
            ds.addWhere(null, Mdl_Col_tabela_csosn.i_cso_codigo, Tipo_Operacao.LIKE, tf_pesquisa.getText().trim());
            ds.addWhere(Tipo_Condicao.OR, Mdl_Col_tabela_csosn.s_cso_descricao, Tipo_Operacao.LIKE, tf_pesquisa.getText().trim());
        }
        // Rows are ordered ascending by code in both cases.
        ds.addOrderBy(Mdl_Col_tabela_csosn.i_cso_codigo, Tipo_Ordem.ORDEM_ASC);
        try {
            tb_tabela_csosn.setItems(ds.selectObservableList());
        } catch (NoQueryException ex) {
            // The query error is rethrown as an unchecked exception that keeps only its message.
            throw new RuntimeException(ex.getMessage());
        }
    }

    private void iniciarButton() {
        // Hidden until showAndWaitRetorno or setSelecionar makes it visible.
        btn_selecionar.setVisible(false);

        addButton(btn_selecionar, () -> handleSelecionar(),                         KeyCode.F2);
        addButton(btn_sair, () -> handleSair(),                                      KeyCode.F12, KeyCode.ESCAPE);
    }
}
