/*
 * Lists the main-screen keyboard shortcuts of the logged-in operator for the running application,
 * and lets the user add, edit or delete them or replace them all with a preset set. The table
 * calls atualizarTabela for its own reloads, and most handlers call it again after they change
 * data. Adding and editing go through CadastroAtalhoController, which receives the keys and
 * function names already loaded. Deleting and resetting write to atalho_tela_principal directly,
 * the reset through a hand-built multi-row INSERT whose rows depend on the running application.
 */
package br.com.meldevia.ommegaview.controller.configuracoes;

import br.com.meldevia.mkcode.models.Mdl_Col_atalho_tela_principal;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Delete;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Coalesce;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegacontroller.core.Aplicacao;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.MaterialButton;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class TabelaAtalhoController extends Controller {

    @FXML
    private CustomTableView<Model> tb_botoes;
    @FXML
    private TableColumn<Model, String> tb_botoes_col_nome;
    @FXML
    private TableColumn<Model, String> tb_botoes_col_atalho;
    @FXML
    private MaterialButton btn_incluir;
    @FXML
    private MaterialButton btn_alterar;
    @FXML
    private MaterialButton btn_excluir;
    @FXML
    private MaterialButton btn_atalhosPadrao;
    @FXML
    private MaterialButton btn_sair;

    @Override
    public void init() {
        setTitulo("Tabela de Atalhos");
    }

    @Override
    protected void iniciarBotoes() {
        // F6, F7 and F8 trigger include, alter and delete; the preset button has no key.
        addButton(this.btn_incluir, this::handleIncluir, KeyCode.F6);
        addButton(this.btn_alterar, this::handleAlterar, KeyCode.F7);
        addButton(this.btn_excluir, this::handleExcluir, KeyCode.F8);
        addButton(this.btn_atalhosPadrao, this::handleAtalhosPadrao);
        addButtonSair(this.btn_sair);
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(this.tb_botoes_col_nome, Mdl_Col_atalho_tela_principal.s_atp_funcao);
        CustomTableView.setCol(this.tb_botoes_col_atalho, Mdl_Col_atalho_tela_principal.s_atp_atalho);

        // A double click on a row fires the alter button, so it behaves like handleAlterar.
        Listavel.iniciarDoisCliquesTabelaAlterar(this.tb_botoes, this.btn_alterar);
        // Registers atualizarTabela as the table's reload callback, so paging and searching in the
        // table rerun the query below.
        this.tb_botoes.set(this::atualizarTabela);
    }

    private void atualizarTabela() {
        try {
            Dao_Select ds = new Dao_Select(Mdl_Tables.atalho_tela_principal);
            // The table adds its own conditions and ordering first; the operator and application
            // filters below are appended to them.
            this.tb_botoes.addWhere(ds);
            this.tb_botoes.addOrderBy(ds);

            ds.addWhere(null, Mdl_Col_atalho_tela_principal.i_atp_cod_usu, Tipo_Operacao.IGUAL, Globais.getInteger(Glo.OPERADOR));
            // Coalesce turns a null application column into 0, so such rows show only when the
            // running application's code is 0.
            ds.addWhere(Tipo_Condicao.AND, Coalesce.get(Mdl_Col_atalho_tela_principal.i_atp_aplicacao, 0), Tipo_Operacao.IGUAL, Aplicacao.getAplicacao().getCodigo());
            // Limit and offset come from the table's paging, so only one page of shortcuts is
            // loaded at a time.
            ds.setLimit(this.tb_botoes.getLimit());
            ds.setOffset(this.tb_botoes.getOffset());

            // Clearing happens before the select runs, so if the select throws, the table is left
            // empty.
            this.tb_botoes.clear();
            // The code column is fetched although it is not displayed, because alter and delete
            // read it from the selected row.
            this.tb_botoes.addAll(ds.select(Mdl_Col_atalho_tela_principal.i_atp_cod_atl_tela, Mdl_Col_atalho_tela_principal.s_atp_atalho, Mdl_Col_atalho_tela_principal.s_atp_funcao));
            // Selecting the first row gives edit and delete a target right after a reload; an
            // empty result leaves nothing selected.
            this.tb_botoes.getSelectionModel().selectFirst();
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(this.getStage()).showAndWait(ex);
        }
    }

    private void handleIncluir() {
        // Only the rows of the current page are collected, because the table holds no others.
        List<String> listAtalho = new ArrayList<>();
        List<String> listFuncao = new ArrayList<>();
        this.tb_botoes.getItems().forEach(model -> {
            listAtalho.add(model.get(Mdl_Col_atalho_tela_principal.s_atp_atalho));
            listFuncao.add(model.get(Mdl_Col_atalho_tela_principal.s_atp_funcao));
        });
        CadastroAtalhoController controller = this.setTela(CadastroAtalhoController.class, this.stage, false);
        // 0 is passed where alter passes the selected row's code; the list is reloaded once the
        // call returns.
        controller.showAndWait(0, listAtalho, listFuncao);
        this.atualizarTabela();
    }

    private void handleAlterar() {
        // Null when no row is selected; the user is told and nothing opens.
        Model item = this.tb_botoes.getItem();
        if (item == null) {
            MensagemConfirmacaoController.criar(this.getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }
        // These lists include the selected row's own key and function, as every loaded row is
        // added.
        List<String> listAtalho = new ArrayList<>();
        List<String> listFuncao = new ArrayList<>();
        this.tb_botoes.getItems().forEach(model -> {
            listAtalho.add(model.get(Mdl_Col_atalho_tela_principal.s_atp_atalho));
            listFuncao.add(model.get(Mdl_Col_atalho_tela_principal.s_atp_funcao));
        });
        CadastroAtalhoController controller = this.setTela(CadastroAtalhoController.class, this.stage, false);
        controller.showAndWait(item.getInteger(Mdl_Col_atalho_tela_principal.i_atp_cod_atl_tela), listAtalho, listFuncao);
        this.atualizarTabela();
    }

    private void handleExcluir() {
        if (this.tb_botoes.getItem() == null) {
            MensagemConfirmacaoController.criar(this.getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }

        // Three function names are fixed and cannot be deleted; the match ignores case, so "FLUXO
        // CAIXA" is also blocked.
        if (this.tb_botoes.getItem().get(Mdl_Col_atalho_tela_principal.s_atp_funcao).equalsIgnoreCase("Nota Consumidor")
                || this.tb_botoes.getItem().get(Mdl_Col_atalho_tela_principal.s_atp_funcao).equalsIgnoreCase("Transações")
                || this.tb_botoes.getItem().get(Mdl_Col_atalho_tela_principal.s_atp_funcao).equalsIgnoreCase("Fluxo Caixa")) {
            MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Atalho fixo não pode ser excluído.");
            return;
        }

        // The delete is built from the selected row's code before the confirmation, but runs only
        // if the user answers SIM.
        Dao_Delete delete = new Dao_Delete(Mdl_Tables.atalho_tela_principal);
        delete.addWhere(null, Mdl_Col_atalho_tela_principal.i_atp_cod_atl_tela, Tipo_Operacao.IGUAL,
                this.tb_botoes.getItem().getInteger(Mdl_Col_atalho_tela_principal.i_atp_cod_atl_tela));
        if (MensagemConfirmacaoController.criar(this.getStage()).showAndWait(TipoMensagem.EXCLUIR) == TipoBotao.SIM) {
            try {
                delete.delete();
                MensagemConfirmacaoController.criar(this.getStage()).showAndWait(TipoMensagem.SUCESSO_EXCLUIR);
            } catch (NoQueryException ex) {
                // A foreign-key failure is recognised only by this text in the database message;
                // any other wording falls to the generic error dialog.
                if (ex.getMessage().contains("viola restrição de chave estrangeira")) {
                    MensagemConfirmacaoController.criar(this.getStage()).showAndWait(TipoMensagem.NAO_PODE_EXCLUIR);
                } else {
                    MensagemConfirmacaoController.criar(this.getStage()).showAndWait(ex);
                }
            }
            // Reloads after both success and failure, but not when the user declines.
            this.atualizarTabela();
        }
    }

    private void handleAtalhosPadrao() {
        // Any answer other than SIM, including closing the dialog, leaves the shortcuts untouched.
        if (MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Tem certeza que deseja sobrescrever as configurações?", TipoBotao.SIM, TipoBotao.NAO) != TipoBotao.SIM) {
            return;
        }

        // Removes every shortcut of this operator in this application, the fixed ones too; unlike
        // the list query it compares the application column directly, so rows where it is null
        // stay.
        Dao_Delete delete = new Dao_Delete(Mdl_Tables.atalho_tela_principal);
        delete.addWhere(null, Mdl_Col_atalho_tela_principal.i_atp_aplicacao, Tipo_Operacao.IGUAL, Aplicacao.getAplicacao().getCodigo());
        delete.addWhere(Tipo_Condicao.AND, Mdl_Col_atalho_tela_principal.i_atp_cod_usu, Tipo_Operacao.IGUAL, Globais.getInteger(Glo.OPERADOR));
        try {
            Conexao.conectar();
            delete.delete();
        } catch (NoQueryException ex) {
            if (ex.getMessage().contains("viola restrição de chave estrangeira")) {
                MensagemConfirmacaoController.criar(this.getStage()).showAndWait(TipoMensagem.NAO_PODE_EXCLUIR);
            } else {
                MensagemConfirmacaoController.criar(this.getStage()).showAndWait(ex);
            }
        }

        // Each row takes its key from the sequence through nextVal and leaves two placeholders,
        // for the operator and the application code.
        StringBuilder query = new StringBuilder();
        query.append("INSERT INTO atalho_tela_principal (i_atp_cod_atl_tela, s_atp_atalho, s_atp_funcao, i_atp_cod_usu, i_atp_aplicacao) VALUES ");

        int qtdBotoes;

        if (Aplicacao.getAplicacao() == null) {
            MensagemConfirmacaoController.criar(this.getStage()).setIcone(TipoIcone.ERRO).showAndWait("Erro ao buscar configurações da Aplicação.");
            return;
        }
        // Each case must set qtdBotoes to the number of rows it appends, or the loop below leaves
        // placeholders unbound or overruns them.
        switch (Aplicacao.getAplicacao()) {
            case DEVOK_MEI:
            case DEVOK_NFCE:
                query.append("(nextVal('seque_atalho_tela_principal'), 'F2', 'Nota Consumidor', ?, ?), ");
                query.append("(nextVal('seque_atalho_tela_principal'), 'F3', 'Recebimento Prestações', ?, ?), ");
                query.append("(nextVal('seque_atalho_tela_principal'), 'F4', 'Fluxo Caixa', ?, ?), ");
                query.append("(nextVal('seque_atalho_tela_principal'), 'F5', 'Transações', ?, ?), ");
                query.append("(nextVal('seque_atalho_tela_principal'), 'F6', 'Relatórios', ?, ?);");
                // 5 rows give 10 placeholders.
                qtdBotoes = 5;
                break;
            case TROLL_PAF_NFCE:
                query.append("(nextVal('seque_atalho_tela_principal'), 'F2', 'Nota Consumidor', ?, ?), ");
                query.append("(nextVal('seque_atalho_tela_principal'), 'F3', 'Pré-Venda', ?, ?), ");
                query.append("(nextVal('seque_atalho_tela_principal'), 'F4', 'DAV', ?, ?), ");
                query.append("(nextVal('seque_atalho_tela_principal'), 'F5', 'Recebimento Prestações', ?, ?), ");
                query.append("(nextVal('seque_atalho_tela_principal'), 'F6', 'Fluxo Caixa', ?, ?), ");
                query.append("(nextVal('seque_atalho_tela_principal'), 'F7', 'Transações', ?, ?), ");
                query.append("(nextVal('seque_atalho_tela_principal'), 'F8', 'Clientes', ?, ?), ");
                query.append("(nextVal('seque_atalho_tela_principal'), 'F9', 'Produtos', ?, ?); ");
                qtdBotoes = 8;
                break;
            case DEVOK_GESTAO:
                query.append("(nextVal('seque_atalho_tela_principal'), 'F2', 'Produtos', ?, ?), ");
                query.append("(nextVal('seque_atalho_tela_principal'), 'F3', 'Fornecedores', ?, ?), ");
                query.append("(nextVal('seque_atalho_tela_principal'), 'F4', 'Compras', ?, ?), ");
                query.append("(nextVal('seque_atalho_tela_principal'), 'F5', 'Duplicatas Fornecedores', ?, ?), ");
                query.append("(nextVal('seque_atalho_tela_principal'), 'F6', 'Clientes', ?, ?), ");
                query.append("(nextVal('seque_atalho_tela_principal'), 'F7', 'Duplicatas Clientes', ?, ?), ");
                query.append("(nextVal('seque_atalho_tela_principal'), 'F8', 'Relatórios', ?, ?);");
                qtdBotoes = 7;
                break;
            // Applications without a preset stop here, after their old shortcuts have already been
            // deleted above.
            default:
                MensagemConfirmacaoController.criar(this.getStage()).setIcone(TipoIcone.ERRO).showAndWait("Erro ao buscar configurações da Aplicação.");
                return;
        }

        // Try-with-resources closes the statement even when execute throws.
        try (PreparedStatement statement = Conexao.get(query)) {
            // each row takes two parameters: operator and application code
            for (int i = 1; i < (qtdBotoes * 2); i++) {
                // The extra increment moves i onto the second placeholder of the row; with 8 rows,
                // i starts at 1, 3, …, 15, binding 1 to 16, and the loop stops at 17.
                statement.setInt(i++, Globais.getInteger(Glo.OPERADOR));
                statement.setInt(i, Aplicacao.getAplicacao().getCodigo());
            }
            // Logs the statement with its bound values before it runs.
            OmmegaLog.sql(statement);
            statement.execute();
            MensagemConfirmacaoController.criar(this.getStage()).showAndWait(TipoMensagem.SUCESSO_SALVAR);
            // The table is reloaded only when the insert succeeds; on SQLException it keeps
            // showing the rows it had before.
            this.atualizarTabela();
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(this.getStage()).showAndWait(TipoMensagem.ERRO_SALVAR_RECURSO, ex);
        }
    }
}
