package br.com.meldevia.ommegaview.controller.clientes.spc.consulta;

import br.com.meldevia.consultaspcsc.metodos.MetodosConsulta;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.util.tableview.FuncaoScroll;
import br.com.meldevia.utilformatavalida.Formata;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.util.ArrayList;

import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;

/**
 * Shows the records of a code 12 or 62 query in a four-column table, under a client label and a
 * query label. init wires the exit button, the F12 and Escape keys, and the cell factories.
 * setInformacoes is called afterwards to fill the labels and replace the table rows. Null dates
 * and null reasons appear as empty cells, and values are formatted as reais.
 */
public class RetornoSpcCheque12e62Controller extends Controller {

    @FXML
    private Label lb_cliente;

    @FXML
    private Button btn_sair;

    @FXML
    private TableView<MetodosConsulta.RegistroConsultaCheque12e62> tb_registrosSpc;

    @FXML
    private TableColumn<MetodosConsulta.RegistroConsultaCheque12e62, String> tb_registrosSpc_col_associado;

    @FXML
    private TableColumn<MetodosConsulta.RegistroConsultaCheque12e62, String> tb_registrosSpc_col_valor;

    @FXML
    private TableColumn<MetodosConsulta.RegistroConsultaCheque12e62, String> tb_registrosSpc_col_dataInclusao;

    @FXML
    private TableColumn<MetodosConsulta.RegistroConsultaCheque12e62, String> tb_registrosSpc_col_motivo;

    @FXML
    private AnchorPane anchorPane;

    @FXML
    private Label lb_consulta;

    /**
     * Scroll helper for the table; both of its callbacks are empty, so it adds no reload or
     * double-click behaviour.
     */
    private FuncaoScroll<MetodosConsulta.RegistroConsultaCheque12e62> funcaoScroll;

    public RetornoSpcCheque12e62Controller() {
        this.criarBarraSuperior = false;
    }

    @Override
    public void init() {
        // Buttons are wired first, then the table; both only need the FXML fields, so they must
        // already be injected when init runs.
        iniciarBotao();
        iniciarTabela();
    }

    /**
     * Fechar a tela.
     */
    private void handleSair() {
        close();
    }

    /**
     * Inicializa o botão.
     */
    private void iniciarBotao() {
        btn_sair.setOnAction(event -> handleSair());

        anchorPane.setOnKeyReleased(event -> {
            switch (event.getCode()) {
                case F12:
                    handleSair();
                    break;
                case ESCAPE:
                    handleSair();
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * Inicializa a tabela.
     */
    public void iniciarTabela() {

        // The associate is shown as returned, with no null check, unlike the date and reason
        // columns.
        this.tb_registrosSpc_col_associado.setCellValueFactory(
                (TableColumn.CellDataFeatures<MetodosConsulta.RegistroConsultaCheque12e62, String> cellData)
                -> new SimpleObjectProperty(cellData.getValue().getAssociado()));

        // A missing publication date gives an empty cell instead of formatting a null.
        this.tb_registrosSpc_col_dataInclusao.setCellValueFactory(
                (TableColumn.CellDataFeatures<MetodosConsulta.RegistroConsultaCheque12e62, String> cellData)
                -> new SimpleObjectProperty(cellData.getValue().getDataPublicacao() != null ? Formata.dataDDMMAAAA(cellData.getValue().getDataPublicacao().toString()) : ""));

        // A null reason is turned into an empty string so the cell never holds null.
        this.tb_registrosSpc_col_motivo.setCellValueFactory(
                (TableColumn.CellDataFeatures<MetodosConsulta.RegistroConsultaCheque12e62, String> cellData)
                -> new SimpleObjectProperty(cellData.getValue().getMotivo() != null ? cellData.getValue().getMotivo() : ""));

        // The value column always goes through the reais formatter; no null check is done here.
        this.tb_registrosSpc_col_valor.setCellValueFactory(
                (TableColumn.CellDataFeatures<MetodosConsulta.RegistroConsultaCheque12e62, String> cellData)
                -> new SimpleObjectProperty(Formatacao.REAIS.formata(cellData.getValue().getValor())));

        // This call passes the controller itself as a fourth argument; the 02/65 result screen
        // uses the three-argument form.
        this.funcaoScroll = new FuncaoScroll<MetodosConsulta.RegistroConsultaCheque12e62>(tb_registrosSpc, null, null, this) {
            @Override
            public void attList() {
            }

            @Override
            public void doubleClick() {
            }

        };

        // The offset maximum is set to 0 right after the helper is built.
        this.funcaoScroll.setOffsetMax(0);
    }

    /**
     * Estabelece o nome, documento e a consulta.
     *
     * @param nome - nome
     * @param cpf - cpf
     * @param cnpj - cnpj
     * @param codMetodo - código do método
     * @param registrosRetorno - registros vindos do SPC
     */
    public void setInformacoes(String nome, String cpf, String cnpj, int codMetodo, ArrayList<MetodosConsulta.RegistroConsultaCheque12e62> registrosRetorno) {

        // An empty CPF selects the CNPJ label, so a client known only by CNPJ is shown with that
        // document; cpf itself must not be null.
        if (!cpf.equals("")) {
            this.lb_cliente.setText("Cliente: " + nome + " - CPF: " + Formata.formataCpf(cpf));
        } else {
            this.lb_cliente.setText("Cliente: " + nome + " - CNPJ: " + Formata.formataCnpj(cnpj));
        }

        // Any code other than 12 or 62 leaves the query label unchanged.
        if (codMetodo == 12) {
            this.lb_consulta.setText(codMetodo + " - Cheque Nacional");
        } else if (codMetodo == 62) {
            this.lb_consulta.setText(codMetodo + " - SPC Plus Master");
        }

        // Clearing before adding means a second call replaces the rows instead of appending to
        // them.
        this.tb_registrosSpc.getItems().clear();
        this.tb_registrosSpc.getItems().addAll(registrosRetorno);

    }

}
