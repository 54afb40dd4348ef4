/*
 * Shows one client's SPC consultations in a paged, searchable table. It opens the edit form to add
 * or change rows, deletes rows after confirmation, and can start an online SPC query. setCliente
 * must be called after init; it stores the client's code, name, CPF and CNPJ and triggers the
 * first load. attList builds a select filtered by client code and lets FuncaoScroll add its search
 * filter, ordering, limit and offset before the table is refilled. FuncaoScroll also calls attList
 * back when the search or page changes. Actions that may change rows reload the list afterwards.
 */
package br.com.meldevia.ommegaview.controller.clientes.spc.consulta;

import br.com.meldevia.mkcode.models.Mdl_Col_consultas_spc;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Delete;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.clientes.spc.LoginSPCController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.tableview.FuncaoScroll;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.utilformatavalida.Formatacao;

import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;

/**
 * FXML Controller class
 */
public class ConsultasSpcClienteController extends Controller {

    @FXML
    private GridPane gp_gridPane;
    @FXML
    private Label lb_pesquisar;
    @FXML
    private TextField tf_pesquisar;
    @FXML
    private TableView<Model> tb_csp;

    @FXML
    private TableColumn<Model, Integer> tb_csp_col_i_csp_codigo;
    @FXML
    private TableColumn<Model, String> tb_csp_d_csp_data_consulta;
    @FXML
    private TableColumn<Model, String> tb_csp_col_s_csp_tipo_consulta;
    @FXML
    private TableColumn<Model, String> tb_csp_t_csp_hora_consulta;
    @FXML
    private TableColumn<Model, String> tb_csp_col_situacao;
    @FXML
    private TableColumn<Model, String> tb_csp_col_s_csp_observacoes;

    @FXML
    private Label lb_cliente;

    @FXML
    private Button btn_incluir;
    @FXML
    private Button btn_alterar;
    @FXML
    private Button btn_excluir;
    @FXML
    private Button btn_sair;

    /**
     * Ties the table to the search label and field, supplies the selected item and paging values,
     * and is created in init.
     */
    private FuncaoScroll<Model> funcaoScroll;

    /**
     * Stays zero until setCliente; attList loads nothing while it is zero.
     */
    private int codCliente = 0;
    private String nomeCliente;
    /**
     * consultaSpc calls equals on cpf and cnpj, so setCliente must receive non-null strings for
     * both.
     */
    private String cpf;
    private String cnpj;
    @FXML
    private MaterialButton btn_consultarSpc;

    @Override
    public void init() {
        setTitulo("Consultas SPC");
        iniciarBotao();
        iniciarTabela();

        // Double-click is left empty, so it does nothing. Reload requests from the scroll helper
        // are routed to this controller's attList.
        funcaoScroll = new FuncaoScroll<Model>(tb_csp, lb_pesquisar, tf_pesquisar, this) {
            @Override
            public void doubleClick() {
            }

            @Override
            public void attList() {
                ConsultasSpcClienteController.this.attList();
            }
        };
    }

    private void handleIncluir() {
        // The form is created as a child of this stage. A code of zero puts it in insert mode.
        // showAndWait blocks until the form closes, and attList then reloads the table so a new
        // row appears.
        CadastroConsultaSpcController consultaController = setTela(CadastroConsultaSpcController.class, stage, false);
        consultaController.setConsulta(0, codCliente, nomeCliente);
        consultaController.showAndWait();
        attList();
    }

    private void handleAlterar() {
        if (funcaoScroll.getItem() != null) {
            CadastroConsultaSpcController consultaController = setTela(CadastroConsultaSpcController.class, stage, false);
            // Passes the selected row's code, so the form opens in edit mode for that row.
            consultaController.setConsulta(funcaoScroll.getItem().getInteger(Mdl_Col_consultas_spc.i_csp_codigo), codCliente, nomeCliente);
            consultaController.showAndWait();
            attList();
        } else {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
        }
    }

    private void handleExcluir() {
        if (funcaoScroll.getItem() != null) {
            // The delete is built before the question is asked but runs only if the user answers
            // SIM.
            Dao_Delete dd = new Dao_Delete(Mdl_Tables.consultas_spc);
            dd.addWhere(null, Mdl_Col_consultas_spc.i_csp_codigo, Tipo_Operacao.IGUAL, funcaoScroll.getItem().getInteger(Mdl_Col_consultas_spc.i_csp_codigo));
            if (MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.EXCLUIR) == TipoBotao.SIM) {
                try {
                    dd.delete();
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.SUCESSO_EXCLUIR);
                } catch (NoQueryException ex) {
                    // A message containing the database's Portuguese foreign-key violation text
                    // means other rows still reference this one, so a "cannot delete" message is
                    // shown instead of the generic error.
                    if (ex.getMessage().contains("viola restrição de chave estrangeira")) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_PODE_EXCLUIR);
                    } else {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
                    }
                }
            }
            // Reloads whether or not the delete was confirmed. With no row selected, nothing
            // happens and no message is shown, unlike in handleAlterar.
            attList();
        }
    }

    private void handleSair() {
        close();
    }

    private void attList() {

        if (codCliente != 0) {
            Dao_Select ds = new Dao_Select(Mdl_Tables.consultas_spc);
            ds.addWhere(null, Mdl_Col_consultas_spc.i_csp_codigo_acl, Tipo_Operacao.IGUAL, codCliente);
            // The scroll helper adds its search condition and sort order to the same select; limit
            // and offset then select the current page.
            funcaoScroll.addWhere(ds);
            funcaoScroll.addOrderBy(ds);
            ds.setLimit(funcaoScroll.getLimit());
            ds.setOffset(funcaoScroll.getOffset());

            try {
                // The table is cleared before the query results arrive, so if the select fails it
                // stays empty behind the error dialog.
                tb_csp.getItems().clear();
                tb_csp.getItems().addAll(ds.selectObservableList(new Mdl_Col[]{Mdl_Col_consultas_spc.i_csp_codigo,
                    Mdl_Col_consultas_spc.d_csp_data_consulta, Mdl_Col_consultas_spc.s_csp_tipo_consulta,
                    Mdl_Col_consultas_spc.t_csp_hora_consulta, Mdl_Col_consultas_spc.s_csp_situacao,
                    Mdl_Col_consultas_spc.s_csp_observacoes}));
            } catch (NoQueryException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("NoQueryException ", ex);
            }
            funcaoScroll.select();
        }
    }

    private void iniciarBotao() {
        btn_incluir.setOnAction((ActionEvent event) -> {
            handleIncluir();
        });
        btn_alterar.setOnAction((ActionEvent event) -> {
            handleAlterar();
        });
        btn_excluir.setOnAction((ActionEvent event) -> {
            handleExcluir();
        });
        btn_sair.setOnAction((ActionEvent event) -> {
            handleSair();
        });
        btn_consultarSpc.setOnAction((ActionEvent event) -> {
            consultaSpc();
        });
        // F5 here starts the online query, not a save. F6, F7 and F8 add, edit and delete, and F12
        // and Escape close the screen.
        gp_gridPane.setOnKeyReleased((KeyEvent event) -> {
            switch (event.getCode()) {
                case F5:
                    consultaSpc();
                    break;
                case F6:
                    handleIncluir();
                    break;
                case F7:
                    handleAlterar();
                    break;
                case F8:
                    handleExcluir();
                    break;
                case F12:
                    handleSair();
                    break;
                case ESCAPE:
                    handleSair();
                    break;
            }
        });
    }

    public void iniciarTabela() {
        // Each cell reads its value from the row's Model on demand, and the date is reformatted to
        // dd/mm/yyyy for display.
        tb_csp_col_i_csp_codigo.setCellValueFactory((TableColumn.CellDataFeatures<Model, Integer> cellData) -> new SimpleObjectProperty(cellData.getValue().getInteger(Mdl_Col_consultas_spc.i_csp_codigo)));
        tb_csp_d_csp_data_consulta.setCellValueFactory((TableColumn.CellDataFeatures<Model, String> cellData) -> new SimpleObjectProperty(Formatacao.DATA_PARA_DD_MM_AAAA.formata(cellData.getValue().get(Mdl_Col_consultas_spc.d_csp_data_consulta))));
        tb_csp_col_s_csp_tipo_consulta.setCellValueFactory((TableColumn.CellDataFeatures<Model, String> cellData) -> new SimpleObjectProperty(cellData.getValue().get(Mdl_Col_consultas_spc.s_csp_tipo_consulta)));
        tb_csp_t_csp_hora_consulta.setCellValueFactory((TableColumn.CellDataFeatures<Model, String> cellData) -> new SimpleObjectProperty(cellData.getValue().get(Mdl_Col_consultas_spc.t_csp_hora_consulta)));
        // Displays text derived from the stored integer: 0 shows Positivo and any other value
        // shows Negativo.
        tb_csp_col_situacao.setCellValueFactory((TableColumn.CellDataFeatures<Model, String> cellData) -> new SimpleObjectProperty(cellData.getValue().getInteger(Mdl_Col_consultas_spc.s_csp_situacao) == 0 ? "Positivo" : "Negativo"));
        tb_csp_col_s_csp_observacoes.setCellValueFactory((TableColumn.CellDataFeatures<Model, String> cellData) -> new SimpleObjectProperty(cellData.getValue().get(Mdl_Col_consultas_spc.s_csp_observacoes)));

        // Tags each column with its database column name and, below, its Tipo_Coluna, stored in
        // the column's properties map.
        tb_csp_col_i_csp_codigo.getProperties().put("PROPERTIE_NOME", "i_csp_codigo");
        tb_csp_d_csp_data_consulta.getProperties().put("PROPERTIE_NOME", "d_csp_data_consulta");
        tb_csp_col_s_csp_tipo_consulta.getProperties().put("PROPERTIE_NOME", "s_csp_tipo_consulta");
        tb_csp_t_csp_hora_consulta.getProperties().put("PROPERTIE_NOME", "t_csp_hora_consulta");
        tb_csp_col_situacao.getProperties().put("PROPERTIE_NOME", "s_csp_situacao");
        tb_csp_col_s_csp_observacoes.getProperties().put("PROPERTIE_NOME", "s_csp_observacoes");

        tb_csp_col_i_csp_codigo.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.INTEGER);
        tb_csp_d_csp_data_consulta.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);
        tb_csp_col_s_csp_tipo_consulta.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);
        tb_csp_t_csp_hora_consulta.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);
        tb_csp_col_situacao.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.INTEGER);
        tb_csp_col_s_csp_observacoes.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);

        tb_csp_col_situacao.setSortable(false);
    }

    /**
     * Delegates to the scroll helper, which holds the item to return to the caller.
     */
    public Model getItemRetorno() {
        return funcaoScroll.getItemRetorno();
    }

    /**
     * Call after init, because attList uses the funcaoScroll created there. The client code set
     * here drives every later query and insert.
     */
    public void setCliente(int codigo, String nome, String cpf, String cnpj) {
        lb_cliente.setText(codigo + " - " + nome);
        codCliente = codigo;
        nomeCliente = nome;
        this.cpf = cpf;
        this.cnpj = cnpj;
        attList();
    }

    private void consultaSpc() {
        // Both documents must be non-empty for the query to start; otherwise only a message is
        // shown.
        if (cpf.equals("") && cnpj.equals("")) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("CPF/CNPJ do cliente não preenchido. Por favor, verifique o cadastro.");
        } else {
            LoginSPCController consultaController = setTela(LoginSPCController.class, stage, false);
            consultaController.showAndWait();
            // Continues to the query options only when the login screen reports no exceptions,
            // passing the entered credentials, environment flag, documents and client code.
            if (!consultaController.excecoes()) {
                OpcoesConsultaSpcController opcoesConsultaSpc = setTela(OpcoesConsultaSpcController.class, stage, false);
                opcoesConsultaSpc.setCredenciais(consultaController.getEntidadeSpc(),
                        consultaController.getLogin(),
                        consultaController.getSenha(),
                        consultaController.getAmbienteProducao(), cpf, cnpj, codCliente);
                opcoesConsultaSpc.showAndWait();
            }
            // Reloads after the login screen closes, whether or not the query options screen was
            // opened.
            attList();
        }
    }
}
