/*
 * Shows the paises table as a paged, searchable list driven by FuncaoScroll, and can hand back the
 * country the user picks. init builds the columns and the FuncaoScroll instance first, then the
 * key shortcuts and buttons. FuncaoScroll calls back into attLista to reload rows and into
 * handleSelecionar on double-click. A successful selection sets selecionado and closes the window;
 * showAndWaitReturn then reads the country code from FuncaoScroll's current item.
 */
package br.com.meldevia.ommegaview.controller.tabelas.cep;

import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.tableview.FuncaoScroll;

import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import static br.com.meldevia.mkcode.models.Mdl_Col_paises.i_pai_codigo;
import static br.com.meldevia.mkcode.models.Mdl_Col_paises.s_pai_nome;
import static br.com.meldevia.mkcode.models.Mdl_Tables.paises;

public class TabelaPaisesController extends Controller {

    @FXML private GridPane gp_gridPane;

    //Tabela
    @FXML private TableView<Model> tb_paises;
    @FXML private TableColumn<Model, String> tb_paises_col_i_pai_codigo;
    @FXML private TableColumn<Model, String> tb_paises_col_s_pai_nome;

    //Pesquisa
    @FXML private TextField tf_pesquisa;

    //Botões
    @FXML private Button btn_selecionar;
    @FXML private Button btn_sair;

    @FXML private Label lb_pesquisa;

    private FuncaoScroll<Model> funcaoScroll;
    /**
     * Becomes true only when handleSelecionar finds an item, and nothing here sets it back to
     * false.
     */
    private boolean selecionado = false;

    @Override
    public void init() {
        setTitulo("Tabela de Pa\u00edses");
        // iniciarTabela must come first, because the shortcuts and buttons call handleSelecionar,
        // which reads funcaoScroll.
        iniciarTabela();
        iniciarAtalho();
        iniciarBotao();
    }

//--------------------------AÇÕES E AÇÕES DE CHANGE--------------------------
    private void handleSelecionar() {
        // With no current item, a NADA_SELECIONADO message is shown and the window stays open.
        if(funcaoScroll.getItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
        } else {
            selecionado = true;
            close();
        }
    }

    private void handleSair() {
        close();
    }

//--------------------------INICIADORES--------------------------
    public void attLista() { //esse método executa uma busca no banco e adiciona o resultado na tabela
        // Does nothing until iniciarTabela has assigned funcaoScroll.
        if(funcaoScroll == null) return;

        Dao_Select ds = new Dao_Select(paises);
        // Filter, ordering, limit and offset all come from FuncaoScroll, so the query matches the
        // current search and page.
        funcaoScroll.addWhere(ds);
        funcaoScroll.addOrderBy(ds);

        ds.setLimit(funcaoScroll.getLimit());
        ds.setOffset(funcaoScroll.getOffset());

        try {
            // The rows are cleared before the query runs, so on an error the table is left empty.
            tb_paises.getItems().clear();
            tb_paises.getItems().addAll(ds.selectObservableList(i_pai_codigo, s_pai_nome));
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    } //FIM attLista

    public void iniciarTabela() {
        //Define o valor das colunas
        tb_paises_col_i_pai_codigo.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().get(i_pai_codigo)));
        tb_paises_col_s_pai_nome.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().get(s_pai_nome)));

        // Each column stores its field name and type under string keys in its properties map; the
        // names are plain literals, so they must be kept in step with the imported column
        // constants by hand.
        tb_paises_col_i_pai_codigo.getProperties().put("PROPERTIE_NOME", "i_pai_codigo");
        tb_paises_col_s_pai_nome.getProperties().put("PROPERTIE_NOME", "s_pai_nome");
        tb_paises_col_i_pai_codigo.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.INTEGER);
        tb_paises_col_s_pai_nome.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);


        //Inicia a rolagem/pesquisa da tabela
        funcaoScroll = new FuncaoScroll<Model>(tb_paises, lb_pesquisa, tf_pesquisa){
            @Override public void doubleClick() {
                handleSelecionar();
            }

            @Override public void attList() {
                attLista();
            }
        };
    } //FIM iniciarTabela

    private void iniciarBotao() {
        btn_selecionar.setOnAction(event -> handleSelecionar());
        btn_sair.setOnAction(event -> handleSair());

        // Hidden by default; setBotaoSelecionar or showAndWaitReturn make it visible.
        btn_selecionar.setVisible(false);
    }

    public Button getBtn_selecionar() {
        return btn_selecionar;
    }

    public void setBotaoSelecionar() {
        btn_selecionar.setVisible(true);
    }

    private void iniciarAtalho() {
        // Shortcuts fire on key release anywhere in the grid pane, and any other key is ignored.
        gp_gridPane.setOnKeyReleased(event -> {  // F2 -> acionar o botão Selecionar
            switch(event.getCode()) {
                case F2:
                    handleSelecionar();
                    break;
                case F12: // F12 -> acionar o botão Sair
                    handleSair();
                    break;
                case ESCAPE: //KeyCode.ESCAPE -> quando pressionar o esc fecha a tela.
                    handleSair();
                    break;
            }
        });
    }

    public int showAndWaitReturn() {
        btn_selecionar.setVisible(true);
        super.showAndWait();
        // Returns 0 unless a selection was confirmed; otherwise it returns the integer country
        // code of the current item.
        return !selecionado? 0: funcaoScroll.getItem().getInteger(i_pai_codigo);
    }

    public Model getReturnObj() {
        // Returns FuncaoScroll's current item whether or not the selection was confirmed.
        return funcaoScroll.getItem();
    }
}
