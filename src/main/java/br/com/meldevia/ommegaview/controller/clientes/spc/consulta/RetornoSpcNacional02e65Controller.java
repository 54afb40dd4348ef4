/*
 * Shows the records of a code 2 or 65 query in a three-column table (associate, value, inclusion
 * date), under a client label and a query label. init wires the exit button, the F12 and Escape
 * keys, and the cell factories. setInformacoes, called after the screen is created, fills the
 * labels and replaces the rows. This screen always labels the client by CPF, since these two codes
 * are only run when a CPF is present.
 */
package br.com.meldevia.ommegaview.controller.clientes.spc.consulta;

import br.com.meldevia.consultaspcsc.metodos.MetodosConsulta;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.util.tableview.FuncaoScroll;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.util.ArrayList;

import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;

public class RetornoSpcNacional02e65Controller extends Controller {

    @FXML
    private Label lb_cliente;

    @FXML
    private Button btn_sair;

    @FXML
    private TableView<MetodosConsulta.RegistroConsultaSpc02e65> tb_registrosSpc;

    @FXML
    private TableColumn<MetodosConsulta.RegistroConsultaSpc02e65, String> tb_registrosSpc_col_associado;

    @FXML
    private TableColumn<MetodosConsulta.RegistroConsultaSpc02e65, String> tb_registrosSpc_col_valor;

    @FXML
    private TableColumn<MetodosConsulta.RegistroConsultaSpc02e65, String> tb_registrosSpc_col_dataInclusao;

    @FXML
    private AnchorPane anchorPane;

    @FXML
    private Label lb_consulta;

    /**
     * Scroll helper for the table; its reload and double-click callbacks are empty.
     */
    private FuncaoScroll<MetodosConsulta.RegistroConsultaSpc02e65> funcaoScroll;

    public RetornoSpcNacional02e65Controller() {
        this.criarBarraSuperior = false;
    }

    @Override
    public void init() {
        iniciarBotao();
        // Table setup only binds cell factories, so it does not depend on setInformacoes having
        // run.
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

        // The associate is shown as returned, without a null check.
        this.tb_registrosSpc_col_associado.setCellValueFactory(
                (TableColumn.CellDataFeatures<MetodosConsulta.RegistroConsultaSpc02e65, String> cellData)
                -> new SimpleObjectProperty(cellData.getValue().getAssociado()));

        // A null publication date becomes an empty cell; otherwise the date text is formatted as
        // dd/mm/aaaa.
        this.tb_registrosSpc_col_dataInclusao.setCellValueFactory(
                (TableColumn.CellDataFeatures<MetodosConsulta.RegistroConsultaSpc02e65, String> cellData)
                -> new SimpleObjectProperty(cellData.getValue().getDataPublicacao() != null ? Formatacao.DATA_PARA_DD_MM_AAAA.formata(cellData.getValue().getDataPublicacao().toString()) : ""));

        // Values are formatted as reais.
        this.tb_registrosSpc_col_valor.setCellValueFactory(
                (TableColumn.CellDataFeatures<MetodosConsulta.RegistroConsultaSpc02e65, String> cellData)
                -> new SimpleObjectProperty(Formatacao.REAIS.formata(cellData.getValue().getValor())));

        // Built with three arguments, without the controller reference that the cheque result
        // screen passes.
        this.funcaoScroll = new FuncaoScroll<MetodosConsulta.RegistroConsultaSpc02e65>(tb_registrosSpc, null, null) {
            
            @Override
            public void attList() {
            }

            @Override
            public void doubleClick() {
            }

        };
        
        // The offset maximum is set to 0, the same as on the cheque result screen.
        this.funcaoScroll.setOffsetMax(0);
    
    }

    /**
     * Estabelece o nome e CPF do cliente.
     *
     * @param nome - nome
     * @param cpf - cpf
     * @param codMetodo - código do método da consulta
     * @param registrosRetorno - registros retornados do SPC
     */
    public void setInformacoes(String nome, String cpf, int codMetodo, ArrayList<MetodosConsulta.RegistroConsultaSpc02e65> registrosRetorno) {
        // The client is always labelled by CPF; there is no CNPJ branch on this screen.
        this.lb_cliente.setText("Cliente: " + nome + " - CPF: " + Formatacao.CPF.formata(cpf));

        // Codes other than 2 or 65 leave the query label unchanged.
        if (codMetodo == 2) {
            this.lb_consulta.setText("02 - SPC Nacional");
        } else if (codMetodo == 65) {
            this.lb_consulta.setText("65 - SPC Plus Master Protestos");
        }

        // Clear then add, so repeated calls show only the latest list.
        this.tb_registrosSpc.getItems().clear();
        this.tb_registrosSpc.getItems().addAll(registrosRetorno);

    }

}
