/*
 * Shows the outcome of a batch of SPC records in a table: each record's client, installment,
 * value, protocol and message, with red rows for the ones that failed and labels that count
 * successes and errors. init wires the buttons, the keys and the table. The caller then fills the
 * table through setInformacoes and may call setTelaCancelamento to relabel the screen for a
 * cancellation batch. Selecting a row stores its client code, which the edit action uses to open
 * that client's record. The print action turns the rows currently in the table into a PDF report.
 */
package br.com.meldevia.ommegaview.controller.clientes.spc.inclusao;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.ommegaview.controller.clientes.CadastroClienteController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.ommegaview.util.tableview.FuncaoScroll;
import br.com.meldevia.registrospcsc.metodos.MetodosRegistro.ConfirmacaoRegistro;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;

public class RetornoSpcInclusaoController extends Controller {
    @FXML
    private AnchorPane anchorPane;
    @FXML
    private Button btn_sair;
    //Tabela desse Fxml
    @FXML
    private TableView<ConfirmacaoRegistro> tb_registrosSpc;
    @FXML
    private TableColumn<ConfirmacaoRegistro, String> tb_registrosSpc_col_valor;
    @FXML
    private TableColumn<ConfirmacaoRegistro, String> tb_registrosSpc_col_cliente;
    @FXML
    private TableColumn<ConfirmacaoRegistro, Integer> tb_registrosSpc_col_codCliente;
    @FXML
    private TableColumn<ConfirmacaoRegistro, String> tb_registrosSpc_col_vencimento;
    @FXML
    private TableColumn<ConfirmacaoRegistro, Integer> tb_registrosSpc_col_numParcela;
    @FXML
    private TableColumn<ConfirmacaoRegistro, Integer> tb_registrosSpc_col_numNota;
    @FXML
    private TableColumn<ConfirmacaoRegistro, String> tb_registrosSpc_col_protocolo;
    @FXML
    private TableColumn<ConfirmacaoRegistro, String> tb_registrosSpc_col_mensagem;
    @FXML
    private TableColumn<ConfirmacaoRegistro, Boolean> tb_registrosSpc_col_erro;

    //Labels para definição de sucesso/erro ao longo dos envios ao SPC
    @FXML
    private Label lb_registrosSucesso, lb_registrosErro;
    @FXML
    private MaterialButton btn_alterarCliente;

    /**
     * Client code of the selected row, or 0 when nothing is selected; the selection listener
     * writes it and handleAlterarCliente reads it.
     */
    private int codClienteSelecionado;
    private boolean telaCancelamento = false;
    @FXML
    private Label lb_msgSucesso, lb_msgErro;
    @FXML
    private MaterialButton btn_imprimir;
    
    private FuncaoScroll<ConfirmacaoRegistro> funcaoScroll;

    /**
     * Buttons and table are set up here so they are ready before the caller passes any records in.
     */
    @Override
    public void init() {
        setTitulo("Retorno de Inclusão");
        iniciarBotao();
        iniciarTabela();
    }

    private void handleSair() {
        close();
    }

    private void iniciarBotao() {
        btn_sair.setOnAction(event -> handleSair());

        btn_alterarCliente.setOnAction(event -> handleAlterarCliente());

        btn_imprimir.setOnAction(event -> imprimeRelatorio());

        // Keyboard shortcuts fire on key release anywhere in the pane: F2 prints, F3 edits the
        // client, and both F12 and ESC close. Other keys match no case and do nothing.
        anchorPane.setOnKeyReleased(event -> {
            switch (event.getCode()) {
                case F2 -> imprimeRelatorio();
                case F3 -> handleAlterarCliente();
                case F12 -> handleSair();
                case ESCAPE -> handleSair();
            }
        });
    }

    public void iniciarTabela() {
        tb_registrosSpc_col_cliente.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getCliente()));
        tb_registrosSpc_col_codCliente.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getCodCliente()));
        // A null due date shows as an empty cell instead of being passed to the formatter.
        tb_registrosSpc_col_vencimento.setCellValueFactory(cellData -> new SimpleObjectProperty<>((cellData.getValue().getVencimento() != null ? Formatacao.DATA_PARA_DD_MM_AAAA.formata(cellData.getValue().getVencimento()) : "")));
        tb_registrosSpc_col_numParcela.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getNumeroParcela()));
        tb_registrosSpc_col_numNota.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getNumeroNf()));
        tb_registrosSpc_col_valor.setCellValueFactory(cellData -> new SimpleObjectProperty<>(Formatacao.VALOR.formata(cellData.getValue().getValor())));
        tb_registrosSpc_col_protocolo.setCellValueFactory(cellData -> new SimpleObjectProperty<>((cellData.getValue().getProtocolo() != null ? cellData.getValue().getProtocolo() : "")));
        tb_registrosSpc_col_mensagem.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getMensagem()));
        tb_registrosSpc_col_erro.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().isErro()));

        // Every column is tagged STRING under the same property key, including the Integer and
        // Boolean columns.
        tb_registrosSpc_col_cliente.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);
        tb_registrosSpc_col_codCliente.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);
        tb_registrosSpc_col_vencimento.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);
        tb_registrosSpc_col_numParcela.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);
        tb_registrosSpc_col_numNota.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);
        tb_registrosSpc_col_valor.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);
        tb_registrosSpc_col_protocolo.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);
        tb_registrosSpc_col_mensagem.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);
        tb_registrosSpc_col_erro.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);
        // Empty cells show the text "false", and filled cells show the Boolean as text.
        tb_registrosSpc_col_erro.setCellFactory(param -> new TableCell<ConfirmacaoRegistro, Boolean>() {
            @Override
            protected void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? "false" : getItem() + "");

                // Destaca em vermelho a linha dos registros com erro
                if (!isEmpty()) {
                    if (item) {
                        getTableRow().setStyle("-fx-background-color:#E95050;");
                    } else {
                        getTableRow().setStyle("");
                    }
                } else {
                    getTableRow().setStyle("");
                }
            }
        });

        // newValue is null when the selection is cleared, so the call on it throws and the catch
        // resets the code to 0. Selecting a row whose client code is 57 stores 57; clearing the
        // selection stores 0. A record whose own client code is 0 is treated the same as no
        // selection.
        tb_registrosSpc.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            try {
                codClienteSelecionado = newValue.getCodCliente();
            } catch (NullPointerException ex) {
                // Sem item selecionado
                codClienteSelecionado = 0;
            }
        });
        
        // Both hooks are given empty bodies, and null is passed for the second and third
        // constructor arguments.
        funcaoScroll = new FuncaoScroll<ConfirmacaoRegistro>(tb_registrosSpc, null, null, this) {
            @Override
            public void attList() {
            }

            @Override
            public void doubleClick() {
            }
        };
        
        funcaoScroll.setOffsetMax(0);
    }

    /**
     * registrosRetorno must not be null; the table is cleared first, so a second call replaces the
     * rows instead of appending. Example: three records with one marked as an error give a success
     * label of "2" and an error label of "1". An empty list leaves the table empty and both labels
     * at "0".
     */
    public void setInformacoes(ArrayList<ConfirmacaoRegistro> registrosRetorno) {
        int contErro = 0, contSucesso = 0;

        tb_registrosSpc.getItems().clear();

        for (ConfirmacaoRegistro confirmacao : registrosRetorno) {
            if (confirmacao.isErro()) {
                contErro++;
            } else {
                contSucesso++;
            }

            tb_registrosSpc.getItems().add(confirmacao);
        }

        lb_registrosSucesso.setText(String.valueOf(contSucesso));
        lb_registrosErro.setText(String.valueOf(contErro));
    }

    /**
     * Call after init, once the FXML fields exist. The protocol column is hidden, and its space
     * goes to the message column, which grows by 80. Each call adds another 80, so calling it
     * twice widens the column by 160.
     */
    public void setTelaCancelamento() {
        telaCancelamento = true;
        tb_registrosSpc_col_protocolo.setVisible(false);
        tb_registrosSpc_col_mensagem.setPrefWidth(tb_registrosSpc_col_mensagem.getPrefWidth() + 80);
        lb_msgSucesso.setText("Registros cancelados com sucesso:");
        lb_msgErro.setText("Registros com erro/não cancelados:");
    }

    /**
     * Opens the client registration screen on this stage for the stored code and waits for it to
     * close. With code 0 it only shows a message saying that no client is selected.
     */
    private void handleAlterarCliente() {
        if (codClienteSelecionado != 0) {
            CadastroClienteController controller = setTela(CadastroClienteController.class, stage, false);
            controller.showAndWait(codClienteSelecionado);
        } else {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhum cliente selecionado para a alteração.");
        }
    }

    /**
     * The report uses the table's current items as a bean array with an empty parameter map. Any
     * exception while building or showing the PDF is shown in the error dialog and not passed on
     * to the caller.
     */
    private void imprimeRelatorio() {
        Map parametros = new HashMap();

        JRDataSource jrds;
        jrds = new JRBeanArrayDataSource(tb_registrosSpc.getItems().toArray());

        try {
            new FuncaoRelatorio("SPC-Registros-Enviados", parametros, getStage(), jrds).visualizarPDF();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_GERAR_RELATORIO, ex);
        }
    }
}
