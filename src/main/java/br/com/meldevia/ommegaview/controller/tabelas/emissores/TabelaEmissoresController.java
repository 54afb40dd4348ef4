/*
 * Runs a JavaFX screen with two linked tables, one listing tseriesnf rows and one listing the
 * anosequencia rows whose serie matches the selected tseriesnf row. Buttons and function keys open
 * a registration dialog or delete a row, then reload the affected table and select its first row.
 * Both lists are filled by building parameterized SQL and letting each table append its own
 * ordering, limit and offset, so the table components drive sorting and paging. The selected row
 * of tb_emissores is the shared state: attListaSequencias and every sequence handler read it.
 */
package br.com.meldevia.ommegaview.controller.tabelas.emissores;

import br.com.meldevia.mkcode.models.Mdl_Col_anosequencia;
import br.com.meldevia.mkcode.models.Mdl_Col_tseriesnf;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Delete;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.configuracoes.TelaLiberacaoController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.MaterialButton;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

/**
 * Holds no state beyond its FXML-injected controls, so any data shown is re-read from the database
 * on each reload.
 */
public class TabelaEmissoresController extends Controller {

    //Emissores
    @FXML private CustomTableView<Model> tb_emissores;
    @FXML private TableColumn<Model, String> tb_emissores_col_emissor;
    @FXML private TableColumn<Model, String> tb_emissores_col_descricao;
    @FXML private TableColumn<Model, String> tb_emissores_col_empresa;
    @FXML private TableColumn<Model, String> tb_emissores_col_impressao;
    //Sequencias
    @FXML private CustomTableView<Model> tb_sequencias;
    @FXML private TableColumn<Model, String> tb_sequencias_col_emissor;
    @FXML private TableColumn<Model, String> tb_sequencias_col_sequencia;

    @FXML private MaterialButton btn_incluir_emissor;
    @FXML private MaterialButton btn_alterar_emissor;
    @FXML private MaterialButton btn_excluir_emissor;
    @FXML private MaterialButton btn_incluir_sequencia;
    @FXML private MaterialButton btn_alterar_sequencia;
    @FXML private MaterialButton btn_excluir_sequencia;
    @FXML private MaterialButton btn_voltar;

    @Override
    public void init() {
        setTitulo("Tabela Emissores");
    }

    /**
     * Opens TelaLiberacaoController with this stage as owner, waits for it to close, and returns
     * the boolean it reports.
     */
    public boolean verificacao() {
        return setTela(TelaLiberacaoController.class,getStage(),true).showAndWaitRetorno();
    }

    @Override
    protected void iniciarBotoes() {
        // F6 to F11 map to the six emissor and sequence actions, and F12 or Escape close the
        // screen. Inclusion passes 0 as the code, and the alter handlers pass the selected row's
        // key instead.
        addButton(btn_incluir_emissor,  () -> handleCadastroEmissor(0),       KeyCode.F6);
        addButton(btn_alterar_emissor,  () -> handleAlterarEmissor(),         KeyCode.F7);
        addButton(btn_excluir_emissor,  () -> handleExcluirEmissor(),         KeyCode.F8);
        addButton(btn_incluir_sequencia,() -> handleCadastroSequencia(0),     KeyCode.F9);
        addButton(btn_alterar_sequencia,() -> handleAlterarSequencia(),       KeyCode.F10);
        addButton(btn_excluir_sequencia,() -> handleExcluirSequencia(),       KeyCode.F11);
        addButton(btn_voltar,           () -> close(),                      KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarTabelas() {
        //Emissores
        CustomTableView.setCol(tb_emissores_col_emissor,    Mdl_Col_tseriesnf.cserserie);
        CustomTableView.setCol(tb_emissores_col_descricao,  Mdl_Col_tseriesnf.cdesserie);
        CustomTableView.setCol(tb_emissores_col_empresa,    Mdl_Col_tseriesnf.cempserie);
        CustomTableView.setCol(tb_emissores_col_impressao,  Mdl_Col_tseriesnf.cimpserie);

        // Registers attListaEmissores with the table as its load routine.
        tb_emissores.set(this::attListaEmissores);
        // Each selection change resets the sequence table to offset 0 before reloading, so a page
        // reached under one series does not carry over. For example, viewing a later page of
        // series 5 and then selecting series 7 starts from its first rows.
        tb_emissores.getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends Model> ov, Model oldValue, Model newValue) -> {
            tb_sequencias.setOffset(0);
            attListaSequencias();
            tb_sequencias.getSelectionModel().selectFirst();
        });

        //Sequencias
        CustomTableView.setCol(tb_sequencias_col_emissor,   Mdl_Col_anosequencia.serie);
        CustomTableView.setCol(tb_sequencias_col_sequencia, Mdl_Col_anosequencia.sequencia);

        // The ORDER BY for this sort is appended by addOrderBy inside attListaSequencias.
        tb_sequencias.setSort(tb_sequencias_col_sequencia);
        tb_sequencias.set(this::attListaSequencias);
    }

    private void handleCadastroEmissor(int codigo){
        // Only a positive return value triggers a reload and reselection, so a dialog that returns
        // 0 or less leaves the list as it was.
        int cod = setTela(CadastroEmissorController.class,getStage(),false).showAndWaitRetorno(codigo);
        if(cod > 0){
            attListaEmissores();
            tb_emissores.getSelectionModel().selectFirst();
        }
    }

    private void handleAlterarEmissor(){
        Model item = tb_emissores.getItem();
        if(item == null){
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }
        // Opens the dialog on the selected row by passing its cserserie as codigo.
        handleCadastroEmissor(item.getInteger(Mdl_Col_tseriesnf.cserserie));
    }

    private void handleExcluirEmissor(){
        Model item = tb_emissores.getItem();
        if(item == null){
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }
        // Nothing is deleted unless the user answers SIM. The single WHERE condition on cserserie
        // targets the selected series.
        if(MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.EXCLUIR) == TipoBotao.SIM){
            Dao_Delete delete = new Dao_Delete(Mdl_Tables.tseriesnf);
            delete.addWhere(null,Mdl_Col_tseriesnf.cserserie, Tipo_Operacao.IGUAL,item.getInteger(Mdl_Col_tseriesnf.cserserie));
            try {
                delete.delete();
            }catch (NoQueryException ex){
                String mensagem;
                // A foreign-key violation is recognized by matching the database's error text
                // inside the exception message. Any other failure shows the generic error with the
                // message appended.
                if(ex.getMessage().contains("viola restrição de chave estrangeira"))
                    mensagem = TipoMensagem.ERRO_CHAVE_ESTRANGEIRA_EXCLUIR.toString();
                else
                    mensagem = TipoMensagem.ERRO_ACESSAR_RECURSO + ex.getMessage();

                MensagemConfirmacaoController.criar(getStage())
                        .setIcone(TipoIcone.ERRO)
                        .showAndWait(mensagem);
                // Returning here skips the success message and the reload, so the list stays as it
                // was.
                return;
            }
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.SUCESSO_EXCLUIR);
            // Selecting the first row after reloading fires the selection listener, which also
            // refreshes the sequence table.
            attListaEmissores();
            tb_emissores.getSelectionModel().selectFirst();
        }
    }

    private void handleCadastroSequencia(int cod_sequencia){
        Model serie = tb_emissores.getItem();
        if(serie == null){
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }
        // The sequence dialog always receives the selected series code plus the sequence code. The
        // message picks ALTERAR when cod_sequencia > 0 and INCLUIR when it is 0.
        int cod = setTela(CadastroSequenciaController.class,getStage(),false).showAndWaitRetorno(serie.getInteger(Mdl_Col_tseriesnf.cserserie),cod_sequencia);
        if(cod > 0){
            attListaSequencias();
            tb_sequencias.getSelectionModel().selectFirst();
            MensagemConfirmacaoController.criar(getStage()).showAndWait(cod_sequencia > 0? TipoMensagem.SUCESSO_ALTERAR: TipoMensagem.SUCESSO_INCLUIR);
        }
    }

    private void handleAlterarSequencia(){
        Model sequencia = tb_sequencias.getItem();
        if(sequencia == null){
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }
        // Passes the row's sequencia value, which makes handleCadastroSequencia treat the call as
        // an alteration.
        handleCadastroSequencia(sequencia.getInteger(Mdl_Col_anosequencia.sequencia));
    }

    private void handleExcluirSequencia(){
        Model item = tb_sequencias.getItem();
        if(item == null){
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }
        if(MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.EXCLUIR) == TipoBotao.SIM){
            Dao_Delete delete = new Dao_Delete(Mdl_Tables.anosequencia);
            // Rows are matched on both serie and sequencia, joined with AND, so only that one pair
            // is removed. Unlike emissor deletion, a failure here shows only the generic error.
            delete.addWhere(null,Mdl_Col_anosequencia.serie, Tipo_Operacao.IGUAL,item.getInteger(Mdl_Col_anosequencia.serie));
            delete.addWhere(Tipo_Condicao.AND,Mdl_Col_anosequencia.sequencia, Tipo_Operacao.IGUAL,item.getInteger(Mdl_Col_anosequencia.sequencia));
            try {
                delete.delete();
            }catch (NoQueryException ex){
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO,ex);
                return;
            }
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.SUCESSO_EXCLUIR);
            attListaSequencias();
            tb_sequencias.getSelectionModel().selectFirst();
        }
    }

    //Controle de Dados
    private void attListaEmissores(){
        // Clearing first means an SQL failure leaves the table holding only the rows added before
        // the error.
        tb_emissores.clear();

        int codEmpresa = Globais.getInteger(Glo.GCEMP);
        StringBuilder query = new StringBuilder();
        query.append("SELECT cserserie, cdesserie, cimpserie, cempserie, i_tse_nf_eletronica FROM tseriesnf ");
        // The company code is bound to both placeholders. When GCEMP is 0 the first test holds and
        // every company's series are listed. When GCEMP is 3, for example, the condition becomes
        // (0 = 3 OR cempserie = 3), which keeps only company 3.
        query.append("WHERE (0 = ? OR cempserie = ?) ");

        // These clauses must follow the WHERE and precede the closing semicolon. They come from
        // the table's current sort and paging state.
        tb_emissores.addOrderBy(query);
        tb_emissores.getLimit(query);
        tb_emissores.getOffset(query);

        query.append(";");
        // Try-with-resources closes the statement and the result set even when an SQLException is
        // raised. The exception is caught below and shown to the user instead of being rethrown.
        try(PreparedStatement preparedStatement = Conexao.get(query)) {
            int c = 1;
            preparedStatement.setInt(c++, codEmpresa);
            preparedStatement.setInt(c++, codEmpresa);

            // Passes the statement, with its parameters already bound, to OmmegaLog.sql before
            // execution.
            OmmegaLog.sql(preparedStatement);
            try(ResultSet resultSet = preparedStatement.executeQuery()){
                while (resultSet.next()) {
                    Model model = new Model();
                    // Copies the five selected columns into the Model under their Mdl_Col keys.
                    // i_tse_nf_eletronica is loaded even though no table column is bound to it.
                    model.put(resultSet,new Mdl_Col[]{
                            Mdl_Col_tseriesnf.cserserie,
                            Mdl_Col_tseriesnf.cdesserie,
                            Mdl_Col_tseriesnf.cimpserie,
                            Mdl_Col_tseriesnf.cempserie,
                            Mdl_Col_tseriesnf.i_tse_nf_eletronica
                    });
                    tb_emissores.add(model);
                }
            }
        }catch (SQLException ex){
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO,ex);
        }

    }

    private void attListaSequencias(){
        tb_sequencias.clear();

        // With no series selected there is nothing to filter on, so the table stays empty. This
        // also covers the listener firing with a null selection.
        if(tb_emissores.getItem() == null)
            return;

        StringBuilder query = new StringBuilder();
        query.append("SELECT serie, sequencia FROM anosequencia ");
        query.append("WHERE serie = ? ");

        tb_sequencias.addOrderBy(query);
        tb_sequencias.getLimit(query);
        tb_sequencias.getOffset(query);

        query.append(";");
        try(PreparedStatement preparedStatement = Conexao.get(query)) {
            // Reads the current selection again for the single serie parameter, so the query
            // always reflects the row selected at load time.
            preparedStatement.setInt(1, tb_emissores.getItem().getInteger(Mdl_Col_tseriesnf.cserserie));

            OmmegaLog.sql(preparedStatement);
            try(ResultSet resultSet = preparedStatement.executeQuery()){
                while (resultSet.next()) {
                    Model model = new Model();
                    model.put(resultSet,new Mdl_Col[]{
                            Mdl_Col_anosequencia.serie,
                            Mdl_Col_anosequencia.sequencia
                    });
                    tb_sequencias.add(model);
                }
            }
        }catch (SQLException ex){
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO,ex);
        }

    }

}
