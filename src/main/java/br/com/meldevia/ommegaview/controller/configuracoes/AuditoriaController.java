/*
 * Audit log browser: filters rows of the log table by date range, user, table group and operation,
 * and fills a table page by page over a connection of its own. handleAtualizar validates the
 * fields, snapshots them into Filtro, clears the table and loads the first page under a modal wait
 * screen. It then starts a background loader that fetches more pages while the counter n is
 * positive, and selecting the last row raises n. Each fetch compares Filtro's hash before and
 * after its query and stops adding rows if the filter changed. The loader exits once run is
 * cleared or another loader replaces it.
 */
package br.com.meldevia.ommegaview.controller.configuracoes;

import br.com.meldevia.mkcode.models.Mdl_Col_log;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.ConexaoAuxiliar;
import br.com.meldevia.noquery.config.ConfigConexao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.ExecutaMetodoThreadController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.classes.Metodos;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.CustomTableViewOffline;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class AuditoriaController extends Controller {

    @FXML
    private CustomDatePicker dp_dataDe;
    @FXML
    private CustomDatePicker dp_dataAte;
    @FXML
    private TextFieldValor<Integer> tf_usuario;
    @FXML
    private MaterialButton btn_usuario;
    @FXML
    private Label lb_usuario;
    @FXML
    private Label lb_pesquisa;
    @FXML
    private TextFieldValor<String> tf_pesquisa;
    @FXML
    private ComboBoxValor<String, Integer> cb_tabelas;
    @FXML
    private ComboBoxValor<String, String> cb_operacoes;
    @FXML
    private MaterialButton btn_atualizar;
    @FXML
    private CustomTableViewOffline<Model> tb_auditoria;
    @FXML
    private TableColumn<Model, String> tb_auditoria_col_codigo;
    @FXML
    private TableColumn<Model, String> tb_auditoria_col_data;
    @FXML
    private TableColumn<Model, String> tb_auditoria_col_hora;
    @FXML
    private TableColumn<Model, String> tb_auditoria_col_operacao;
    @FXML
    private TableColumn<Model, String> tb_auditoria_col_tabela;
    @FXML
    private TableColumn<Model, String> tb_auditoria_col_usuario;
    @FXML
    private TableColumn<Model, String> tb_auditoria_col_antes;
    @FXML
    private TableColumn<Model, String> tb_auditoria_col_depois;
    @FXML
    private MaterialButton btn_detalhes;
    @FXML
    private LabelValor<String> lb_carregando;
    @FXML
    private MaterialButton btn_sair;
    /**
     * Pages the loader still has to fetch: reset to 3 by atualizar, raised by last-row selection,
     * capped at 3 by the loader and decremented after each fetch.
     */
    private int n = 3;
    /**
     * True while a loader should keep fetching; cleared by atualizar before each new search and by
     * close.
     */
    private boolean run = false;

    /**
     * The background loader currently in use. Any other loader thread stops at its next check.
     */
    private volatile Thread loader;

    /**
     * Set by handleAtualizar; until then atualizar does nothing, so table callbacks cannot start a
     * search before the user asks for one.
     */
    private boolean flag = false;

    /**
     * Filter values captured at each search; its hashCode lets a fetch in progress notice that a
     * newer search replaced it.
     */
    private final Filtro filtro = new Filtro();

    private ConexaoAuxiliar conexaoAuxiliar;

    @Override
    public void init() {
        setTitulo("Auditoria");
        // A separate connection built from the ConfigConexao settings; every audit query in this
        // screen runs on it.
        conexaoAuxiliar = new ConexaoAuxiliar(ConfigConexao.SERVIDOR.get(), ConfigConexao.PORTA.get(), ConfigConexao.USUARIO.get(), ConfigConexao.SENHA.get(), ConfigConexao.BANCO.get());
        try {
            conexaoAuxiliar.conectar();
            // LIMIT 0 returns no rows but still fails if the log table cannot be read, so the
            // error appears as soon as the screen opens.
            conexaoAuxiliar.getConnection().prepareStatement("SELECT * FROM log LIMIT 0;").executeQuery();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_atualizar, this::handleAtualizar, KeyCode.F5);

        addButton(btn_detalhes, this::exibeDetalhes, KeyCode.F3);

        addButton(btn_sair, this::close, KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarComponentes() {
        tf_pesquisa.setValor("");
        tf_usuario.setValor(0);
        lb_carregando.setVisible(false);
        // Both dates start at today's date from DataWrapper, a range that passes verificaCampos.
        dp_dataDe.setValue(DataWrapper.get().dataAtual);
        dp_dataAte.setValue(DataWrapper.get().dataAtual);

        // These integer values are the cases getTabelas switches on.
        cb_tabelas.add("Geral", 0);
        cb_tabelas.add("Vendas", 1);
        cb_tabelas.add("Financeiro", 2);
        cb_tabelas.add("Duplicatas", 3);
        cb_tabelas.getSelectionModel().selectFirst();

        // ALL makes atualizarTabela add no operacao condition; the other values are compared
        // literally with the operacao column.
        cb_operacoes.add("Todas", "ALL");
        cb_operacoes.add("Inclusão", "INSERT");
        cb_operacoes.add("Alteração", "UPDATE");
        cb_operacoes.add("Exclusão", "DELETE");
        cb_operacoes.getSelectionModel().selectFirst();

        Efeito.limpaCampoData(dp_dataDe);
        Efeito.limpaCampoData(dp_dataAte);
        TipoHandle.USUARIO.set(this, tf_usuario, btn_usuario, lb_usuario);
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_auditoria_col_codigo, Mdl_Col_log.codigo);
        CustomTableView.setCol(tb_auditoria_col_data, Mdl_Col_log.datal);
        CustomTableView.setCol(tb_auditoria_col_hora, Mdl_Col_log.hora);
        CustomTableView.setCol(tb_auditoria_col_operacao, Mdl_Col_log.operacao);
        CustomTableView.setCol(tb_auditoria_col_tabela, Mdl_Col_log.tabela);
        CustomTableView.setCol(tb_auditoria_col_usuario, Mdl_Col_log.usuario);
        CustomTableView.setCol(tb_auditoria_col_antes, Mdl_Col_log.antes);
        CustomTableView.setCol(tb_auditoria_col_depois, Mdl_Col_log.depois);

        // Selecting the last row requests another page in the background
        tb_auditoria.getSelectionModel().selectedIndexProperty().addListener((ChangeListener<Number>) (ov, oldIndex, newIndex) -> {
            if (newIndex.intValue() == tb_auditoria.getItems().size() - 1) {
                // The loader caps n at 3, so repeated last-row selections queue at most three
                // fetches.
                n++;
            }
        });

        // The table calls atualizar through this callback; it only searches once flag has been
        // set.
        tb_auditoria.set(this::atualizar, lb_pesquisa, tf_pesquisa, false);
    }

    /**
     * Each pass fetches one page and decrements n while n > 0, otherwise sleeps 500 ms and checks
     * again. The loop ends once run is false or this thread is no longer the one stored in loader,
     * so a superseded loader stops at its next check.
     */
    private Thread createThread() {
        return new Thread(() -> {
            while (run && Thread.currentThread() == loader) {
                if (n > 0) {
                    if (n > 3) {
                        n = 3;
                    }
                    // An empty list means the first load found nothing to page past; n drops to 0
                    // and the loop goes back to waiting.
                    if (tb_auditoria.getListaAuxiliar().isEmpty()) {
                        n = 0;
                        continue;
                    }
                    lb_carregando.setVisible(true);
                    // forcar = false: fetched rows are kept only while run is true and this thread
                    // is still the current loader.
                    atualizarTabela(false);
                    lb_carregando.setVisible(false);
                    n--;
                } else {
                    Metodos.esperar(500);
                }
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure, marking and focusing that field: both
     * dates required, end date not after today, start not after end. Example: start on the 10th
     * and end on the 5th passes the first three checks and fails the last.
     */
    private boolean verificaCampos() {
        if (dp_dataDe.getValue() == null) {
            Efeito.validaCampo(dp_dataDe, TipoMensagem.OBRIGATORIA.getMensagem());
            dp_dataDe.requestFocus();
            return false;
        } else if (dp_dataAte.getValue() == null) {
            Efeito.validaCampo(dp_dataAte, TipoMensagem.OBRIGATORIA.getMensagem());
            dp_dataAte.requestFocus();
            return false;
        } else if (dp_dataAte.getValue().isAfter(DataWrapper.get().dataAtual)) {
            Efeito.validaCampo(dp_dataAte, TipoMensagem.VALOR_INVALIDO.getMensagem());
            dp_dataAte.requestFocus();
            return false;
        } else if (dp_dataDe.getValue().isAfter(dp_dataAte.getValue())) {
            Efeito.validaCampo(dp_dataDe, TipoMensagem.VALOR_INVALIDO.getMensagem());
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Data inicial não pode ser maior que a data final.");
            dp_dataDe.requestFocus();
            return false;
        }
        return true;
    }

    private void handleAtualizar() {
        // Records that an explicit search was requested; from then on table callbacks may also
        // refresh.
        flag = true;
        atualizar();
    }

    private void atualizar() {
        if (verificaCampos() && flag) {
            // Taken before the lists are cleared, so a fetch still running with different filter
            // values sees a changed hash and stops adding rows.
            filtro.atualizaVariaveis();
            // run is cleared before the lists are emptied, so rows from a fetch still in progress
            // are discarded by the check before each row is added.
            run = false;
            tb_auditoria.getListaAuxiliar().clear();
            tb_auditoria.getItems().clear();
            tb_auditoria.setOffset(0);

            final ExecutaMetodoThreadController executaMetodoThreadController = setTela(ExecutaMetodoThreadController.class, stage, false);
            // The first load passes forcar = true, so its rows are added even though run is false
            // at this point.
            executaMetodoThreadController.setMetodo(() -> atualizarTabela(true), "Aguarde");
            executaMetodoThreadController.showAndWait();
            // Runs after the wait screen closes, once the first page has been fetched.
            tb_auditoria.setItemsTabela();
            // run was just cleared, so this branch always creates a new loader; storing it in
            // loader makes any previous thread fail its loop check and exit.
            if (!run) {
                run = true;
                loader = createThread();
                loader.start();
            }
            // Asks the new loader for up to three more pages after the first.
            n = 3;
        }
    }

    @Override
    public void close() {
        // Makes the loader leave its loop at its next check before the auxiliary connection is
        // closed.
        run = false;
        conexaoAuxiliar.desconectar();
        super.close();
    }

    private void atualizarTabela(boolean forcar) {
        try {
            conexaoAuxiliar.conectar();
            // Hash of the filter at the start, compared again after the query and before each row
            // is added.
            int filtro_original = filtro.hashCode();
            StringBuilder query = new StringBuilder();

            query.append("SELECT codigo, datal, hora, operacao, tabela, usuario, antes, depois ");
            query.append("FROM log ");
            // Rows for versao_bd are always excluded.
            query.append("WHERE (tabela <> 'versao_bd') ");

            query.append(getTabelas());

            if (!filtro.operacao.equals("ALL")) {
                query.append("and operacao = '").append(filtro.operacao).append("' ");
            }

            // Both date bounds are inclusive.
            query.append("AND (datal >= '");
            query.append(Date.valueOf(filtro.de));
            query.append("' AND datal <= '");
            query.append(Date.valueOf(filtro.ate));
            query.append("') ");

            // A user code of 0 means any user.
            if (filtro.codigo_usuario > 0) {
                query.append("AND usuario = ").append(filtro.codigo_usuario);
            }

            tb_auditoria.addWhere(query);
            tb_auditoria.addOrderBy(query);

            if (tb_auditoria.getLimit() > 0) {
                // Fetches five times the table's limit per page; a limit of 20 asks for 100 rows.
                // With no positive limit, no LIMIT clause is added.
                query.append(" LIMIT ").append(tb_auditoria.getLimit() * 5);
            }

            if (tb_auditoria.getListaAuxiliar().size() > 0) {
                // Skips rows already loaded, so each page continues after the previous one; 100
                // loaded rows give OFFSET 100.
                query.append(" OFFSET ").append(tb_auditoria.getListaAuxiliar().size());
            }

            PreparedStatement statement = conexaoAuxiliar.getConnection().prepareStatement(query.toString());
            OmmegaLog.sql(query);
            ResultSet executeQuery = statement.executeQuery();
            // A newer search changed the filter while the query ran, so this result is discarded
            // entirely.
            if (filtro_original != filtro.hashCode()) {
                return;
            }
            while (executeQuery.next() && filtro_original == filtro.hashCode()) {
                Model auditoria = new Model(Mdl_Tables.log);
                auditoria.put(executeQuery, Mdl_Col_log.codigo, Mdl_Col_log.datal, Mdl_Col_log.hora, Mdl_Col_log.operacao,
                        Mdl_Col_log.tabela, Mdl_Col_log.usuario, Mdl_Col_log.antes, Mdl_Col_log.depois);
                // Background pages are dropped once run is cleared or a newer loader has taken
                // over.
                if (forcar || (run && Thread.currentThread() == loader)) {
                    tb_auditoria.add(auditoria);
                }
            }
        } catch (Exception ex) {
            // Errors may come from the loader thread, so the dialog is opened on the JavaFX thread
            // through runLater.
            Platform.runLater(() -> MensagemConfirmacaoController.criar(getStage()).showAndWait(ex));
        }
    }

    /**
     * Turns filtro.tabelas into a table-group condition. 0 (Geral) gives an empty string, so no
     * table restriction applies; 1 to 3 list that group's tables. Example: 2 (Financeiro) yields
     * AND tabela IN ('ahcontas', 'acategoria', 'afavorecidos').
     */
    private String getTabelas() {
        String retorno = "AND tabela IN (";
        switch (filtro.tabelas) {
            case 0:
                retorno = "";
                break;

            case 1:
                retorno += "'asaidas', 'ahistorico', 'ahcontas', 'asduplicatas', 'afatduplicata', 'afatduplicata_canc', 'afatura', 'afatura_canc') ";
                break;

            case 2:
                retorno += "'ahcontas', 'acategoria', 'afavorecidos') ";
                break;

            case 3:
                retorno += "'asduplicatas', 'afatduplicata', 'afatduplicata_canc', 'afatura', 'afatura_canc') ";
                break;
        }
        return retorno;
    }

    private void exibeDetalhes() {
        // Opens the detail screen for the selected row's codigo; with no row selected, only a
        // message is shown.
        if (tb_auditoria.getItem() != null) {
            setTela(AuditoriaDetalheController.class, stage, false)
                    .showAndWait(tb_auditoria.getItem().getInteger(Mdl_Col_log.codigo));
        } else {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhum conteúdo da tabela selecionado.");
        }
    }

    /**
     * Holds the filter values of one search. Equality and hashing use all five fields, so changing
     * any of them normally changes the hash that atualizarTabela watches.
     */
    private class Filtro {

        LocalDate de;
        LocalDate ate;
        int tabelas;
        int codigo_usuario;
        String operacao;

        public Filtro() {
            // Non-null defaults keep hashCode from failing before the first call to
            // atualizaVariaveis.
            de = DataWrapper.get().dataAtual;
            ate = DataWrapper.get().dataAtual;
            tabelas = 0;
            codigo_usuario = 0;
            operacao = "";
        }

        public void atualizaVariaveis() {
            // Called only after verificaCampos passed, so both dates are non-null here.
            this.de = dp_dataDe.getValue();
            this.ate = dp_dataAte.getValue();
            this.tabelas = cb_tabelas.getSelectedValue();
            this.codigo_usuario = tf_usuario.getValor();
            this.operacao = cb_operacoes.getSelectedValue();
        }

        @Override
        public boolean equals(Object obj) {
            if (getClass() != obj.getClass()) {
                return false;
            }
            // Two filters count as equal when their hashes match.
            return this.hashCode() == obj.hashCode();
        }

        @Override
        public int hashCode() {
            // Starts at 7 and folds each field in as 3 * hash + value, in the order de, ate,
            // tabelas, codigo_usuario, operacao.
            int hash = 7;
            hash = 3 * hash + this.de.hashCode();
            hash = 3 * hash + this.ate.hashCode();
            hash = 3 * hash + this.tabelas;
            hash = 3 * hash + this.codigo_usuario;
            hash = 3 * hash + this.operacao.hashCode();
            return hash;
        }

        @Override
        public String toString() {
            return "Filtro{" + "de=" + de + ", ate=" + ate + ", tabelas=" + tabelas + ", codigo_usuario=" + codigo_usuario + ", operacao=" + operacao + '}';
        }

    }
}
