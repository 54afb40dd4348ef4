/*
 * Lists eye prescriptions, each joined with its client's name, in a table filtered by a date range
 * and optionally by one client, with buttons to add, change, delete and print. The date pickers,
 * the client field handle and the table's own callback all call atualizarTabela. That method
 * builds the SQL with the table's ordering, limit and offset, binds the filters, refills the
 * table, selects the first row and then calls habilitarBotoes. setCliente locks the screen to one
 * client, and that also switches printing from the date-range list to the per-client report.
 */
package br.com.meldevia.ommegaview.controller.clientes.receitaocular;

import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_receita_ocular;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class TabelaReceitaOcularController extends Controller implements Listavel {

    @FXML
    private CustomDatePicker dp_dataReceitaDe;
    @FXML
    private CustomDatePicker dp_dataReceitaAte;
    @FXML
    private CustomTableView<Model> tb_receita;
    @FXML
    private TableColumn<Model, String> tb_receita_col_codigo;
    @FXML
    private TableColumn<Model, String> tb_receita_col_data;
    @FXML
    private TableColumn<Model, String> tb_receita_col_medico;
    @FXML
    private TableColumn<Model, String> tb_receita_col_descricao;
    @FXML
    private TableColumn<Model, String> tb_receita_col_cliente;
    
    @FXML
    private MaterialButton btn_incluir;
    @FXML
    private MaterialButton btn_alterar;
    @FXML
    private MaterialButton btn_excluir;
    @FXML
    private MaterialButton btn_sair;
    @FXML
    private MaterialButton btn_selecionaCliente;
    @FXML 
    private MaterialButton btn_imprimir;
    
    @FXML 
    private Label lb_nomeCliente;
    
    @FXML 
    private TextFieldValor<Integer> tf_codCliente;
    
    /**
     * True while the client code can still be changed; handleImprimir uses it to choose between
     * the date-range list report and the per-client report, and setEditarCliente is the only place
     * that changes it.
     */
    private boolean editavel  = true;
    
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Tabela de Receita Ocular");
        // Client code 0 makes the query match every client, and it keeps btn_incluir disabled in
        // habilitarBotoes until a client is chosen.
        tf_codCliente.setValor(0);
        
        // Ties the code field, search button and name label together; the callback reloads the
        // table whenever the chosen client changes.
        TipoHandle.CLIENTE.set(() -> atualizarTabela(), this, tf_codCliente, btn_selecionaCliente, lb_nomeCliente);
    }

    @Override
    public void iniciarBotoes() {
        // A new prescription is opened with 0 and the current client code, while change and delete
        // below take the key from the selected row's ide_receita.
        addButton(btn_incluir,   () -> Listavel.handleCadastrar(this, CadastroReceitaOcularController.class, tb_receita, 0, tf_codCliente.getValor()), KeyCode.F6);
        addButton(btn_alterar,   () -> Listavel.handleCadastrar(this, CadastroReceitaOcularController.class, tb_receita, Mdl_Col_receita_ocular.ide_receita), KeyCode.F7);
        addButton(btn_excluir,   () -> Listavel.handleExcluir(this, tb_receita, Mdl_Col_receita_ocular.ide_receita), KeyCode.F8);
        addButton(btn_imprimir,  () -> handleImprimir());
        addButton(btn_sair,      () -> close(), KeyCode.F12, KeyCode.ESCAPE);

        // Sets the button states before any data is loaded, so change and delete start disabled on
        // an empty table.
        habilitarBotoes();
    }

    @Override
    protected void iniciarComponentes() {
        // Inicializa data do mês
        dp_dataReceitaDe.setValue(DataWrapper.getInicioDoMes());
        // The default filter covers the current month, and changing either picker reloads the
        // table.
        dp_dataReceitaAte.setValue(DataWrapper.getFimDoMes());
        dp_dataReceitaDe.setAction(this::atualizarTabela);
        dp_dataReceitaAte.setAction(this::atualizarTabela);
    }

    @Override
    public void iniciarTabelas() {
        CustomTableView.setCol(tb_receita_col_codigo,    Mdl_Col_receita_ocular.ide_receita);
        CustomTableView.setCol(tb_receita_col_data,      Mdl_Col_receita_ocular.data_cada_receita);
        CustomTableView.setCol(tb_receita_col_medico,    Mdl_Col_receita_ocular.medico_receita);
        CustomTableView.setCol(tb_receita_col_descricao, Mdl_Col_receita_ocular.descricao_receita);
        CustomTableView.setCol(tb_receita_col_cliente,   Mdl_Col_aclientes.cnomecliente);

        // Registers the reload with the table, whose ordering, limit and offset atualizarTabela
        // later reads into the query.
        tb_receita.set(this::atualizarTabela);
    }

    private void atualizarTabela() {
        tb_receita.clear();
        
        StringBuilder query = new StringBuilder();
        // Four placeholders: start date, end date, then the client code twice; "? = 0 OR
        // cli_receita = ?" means code 0 returns every client in the range, while code 15 returns
        // only rows with cli_receita 15; the inner join leaves out prescriptions with no matching
        // aclientes row.
        query.append("SELECT ide_receita, data_cada_receita, medico_receita, descricao_receita, cnomecliente ")
             .append("FROM receita_ocular ")
             .append("INNER JOIN aclientes ON ccodigo = cli_receita ")
             .append("WHERE (? <= data_cada_receita) ")
             .append("AND (? >=  data_cada_receita) ")
             .append("AND (? = 0 OR cli_receita = ?) ");
        
        // ORDER BY must come before LIMIT and OFFSET in SQL, so these are appended in this order
        // and the semicolon only afterwards.
        tb_receita.addOrderBy(query);
        tb_receita.getLimit(query);
        tb_receita.getOffset(query);
        query.append(";");
        
        try (PreparedStatement statement = Conexao.get(query)) {
            // The running index keeps the bindings in placeholder order; the client code is bound
            // twice to fill both client placeholders.
            int mais = 1;
            statement.setObject(mais++, dp_dataReceitaDe.getValue());
            statement.setObject(mais++, dp_dataReceitaAte.getValue());
            statement.setObject(mais++, tf_codCliente.getValor());
            statement.setObject(mais++, tf_codCliente.getValor());
            
            OmmegaLog.sql(statement);

            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Model modelo = new Model();
                    modelo.put(resultSet, Mdl_Col_receita_ocular.ide_receita, Mdl_Col_receita_ocular.medico_receita,
                                          Mdl_Col_receita_ocular.data_cada_receita, Mdl_Col_receita_ocular.descricao_receita,
                                          Mdl_Col_aclientes.cnomecliente);

                    tb_receita.add(modelo);
                }
                
                // Selecting the first row lets change, delete and print act without a click; on an
                // empty result nothing is selected.
                tb_receita.getSelectionModel().selectFirst();
            }
        } catch (SQLException ex) {
            // On a SQL error the dialog shows the exception, the table keeps whatever rows were
            // added before the failure, and habilitarBotoes still runs.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        
        habilitarBotoes();
    }

    /**
     * Change and delete need at least one row; adding needs a client code above 0, so with code 0
     * (all clients) no new prescription can be created.
     */
    public void habilitarBotoes() {
        btn_alterar.setDisable(tb_receita.getItems().isEmpty());
        btn_excluir.setDisable(tb_receita.getItems().isEmpty());
        if(tf_codCliente.getValor() > 0) btn_incluir.setDisable(false);
        else btn_incluir.setDisable(true);
    }
    
    private void handleImprimir() {
        // Both reports require a selected row, although neither passes the selected prescription's
        // id.
        if(tb_receita.getItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }
        
        // The editable screen prints the list report with company and client codes, and with the
        // date range in two formats: dd/MM/yyyy text for display and the Jasper date form.
        if(editavel) {
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("codEmpresaView", Globais.getInteger(Glo.GCEMP));
            parametros.put("cod_cliente", tf_codCliente.getValor());
            parametros.put("data_DeView", Formatacao.DATA_PARA_DD_MM_AAAA.formata(dp_dataReceitaDe.getValue()));
            parametros.put("data_AteView", Formatacao.DATA_PARA_DD_MM_AAAA.formata(dp_dataReceitaAte.getValue()));
            parametros.put("data_De", Formatacao.DATA_JASPER.formata(dp_dataReceitaDe));
            parametros.put("data_Ate", Formatacao.DATA_JASPER.formata(dp_dataReceitaAte));
            
            try { FuncaoRelatorio.visualizarPDF(getStage(), "REO-Lista-receita-ocular", parametros);
            } catch (Exception e) { MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_GERAR_RELATORIO, e); 
            }
        } else {
            // When the screen is locked to one client, only company and client codes are passed,
            // so the date range does not affect this report.
            Map<String, Object> parametros = new HashMap<>();
            parametros.put("gcemp", Globais.getInteger(Glo.GCEMP));
            parametros.put("codCliente", tf_codCliente.getValor());
            
            try { FuncaoRelatorio.visualizarPDF(getStage(), "CLI-Receita-Ocular", parametros);
            } catch (Exception e) { MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_GERAR_RELATORIO, e); 
            }
        }
    }
    
    /**
     * Fixes the screen to one client: it shows the name, stores the code, locks client editing so
     * printing uses the per-client report, and reloads the table.
     */
    public void setCliente(int codigo, String nome) {
        lb_nomeCliente.setText(nome);
        tf_codCliente.setValor(codigo);
        setEditarCliente(false);
        atualizarTabela();
    }
    
    public void setEditarCliente(boolean editavel) {
        this.editavel = editavel;
        // The code field and the search button are always enabled or disabled together.
        if(editavel) {
            tf_codCliente.setDisable(false);
            btn_selecionaCliente.setDisable(false);
        } else {
            tf_codCliente.setDisable(true);
            btn_selecionaCliente.setDisable(true);
        }
    }
    
    @Override
    public void setCodRetorno(int codigo) {
        this.codRetorno = codigo;
    }
    
    @Override
    public int showAndWaitRetorno(Object... parametros) {
        super.showAndWait();
        return 0;
    }
    
}
