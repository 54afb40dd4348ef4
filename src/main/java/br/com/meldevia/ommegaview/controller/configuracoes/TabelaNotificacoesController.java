/*
 * Lets the logged-in operator switch each notification kind on or off, storing each enabled kind
 * as one row of the notificacao table. iniciarComponentes first loads the operator's existing rows
 * into ativas, then builds one toggle per Notificacoes constant, preselected when a row exists,
 * and records it in componentes. On save, handleSalvarTry compares every toggle with ativas: kinds
 * newly switched on are inserted, kinds switched off that had a row are deleted by that row's key,
 * and unchanged kinds are left alone before the window closes. Saving therefore depends on both
 * maps having been filled when the window opened.
 */
package br.com.meldevia.ommegaview.controller.configuracoes;

import br.com.meldevia.mkcode.models.Mdl_Col_notificacao;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Delete;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.notificacao.Notificacoes;
import br.com.meldevia.ommegaview.util.classes.DevokException;
import br.com.meldevia.trollcomponent.CustomToggleSwitch;
import br.com.meldevia.trollcomponent.MaterialButton;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.VBox;

public final class TabelaNotificacoesController extends Controller {

    @FXML
    private VBox vb_root;

    @FXML
    private MaterialButton btn_salvar;

    @FXML
    private MaterialButton btn_cancelar;

    /**
     * One toggle per Notificacoes constant, filled in iniciarComponentes; saving walks this map,
     * so only kinds that got a toggle can be inserted or deleted.
     */
    private final Map<Notificacoes, CustomToggleSwitch> componentes = new HashMap<>();

    /**
     * Maps a notification code to the key of the operator's row that enables it. It is read only
     * after loading, so it reflects the table as it was when the window opened.
     */
    private Map<Integer, Integer> ativas;//<Código Notificação, i_nti_codigo>

    @Override
    public final void init() {
        setTitulo("Tabela Notificações");
    }

    @Override
    protected final void iniciarBotoes() {
        // F5 runs the same save as the button.
        addButton(btn_salvar, this::handleSalvar, KeyCode.F5);
        addButtonSair(btn_cancelar);
    }

    @Override
    protected final void iniciarComponentes() {
        try {
            // If loading fails the error is shown and the method returns before any toggle is
            // built, so componentes stays empty and a later save writes nothing and only closes.
            ativas = getNotificacoesAtivas();

        } catch (DevokException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        }

        for (int i = 0; i < Notificacoes.values().length; i++) {
            Notificacoes notificacoes = Notificacoes.values()[i];
            CustomToggleSwitch toggleSwitch = new CustomToggleSwitch();
            toggleSwitch.setText(notificacoes.getDescricao());
            // A zero preferred width with a large maximum lets the VBox size the toggle to its own
            // width rather than to the text's.
            toggleSwitch.setPrefWidth(0.0);
            toggleSwitch.setMaxWidth(1000.0);
            vb_root.getChildren().add(toggleSwitch);

            // A kind starts switched on exactly when the operator already has a row for its code.
            if (ativas.containsKey(notificacoes.getCodigo())) {
                toggleSwitch.setSelected(true);
            }

            componentes.put(notificacoes, toggleSwitch);
        }
    }

    @Override
    public void close() {
        super.close(false);
    }

    private void handleSalvar() {
        try {
            handleSalvarTry();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    private void handleSalvarTry() throws DevokException {
        List<Model> notificacoesSalvar = new ArrayList<>();
        List<Model> notificacoesDeletar = new ArrayList<>();
        for (Map.Entry<Notificacoes, CustomToggleSwitch> entry : componentes.entrySet()) {
            boolean contem = ativas.containsKey(entry.getKey().getCodigo());

            // A model is built for every entry but kept in only two of the four cases: selected
            // and not in ativas becomes an insert with operator and code; unselected and in ativas
            // becomes a delete carrying the row key; the other two cases need no change.
            Model nti = new Model(Mdl_Tables.notificacao);
            if (entry.getValue().isSelected()) {
                if (!contem) {
                    nti.put(Mdl_Col_notificacao.i_nti_cod_usu, Globais.getInteger(Glo.OPERADOR));
                    nti.put(Mdl_Col_notificacao.i_nti_cod_notificacao, entry.getKey().getCodigo());
                    notificacoesSalvar.add(nti);
                }
            } else {
                if (contem) {
                    nti.put(Mdl_Col_notificacao.i_nti_codigo, ativas.get(entry.getKey().getCodigo()));
                    notificacoesDeletar.add(nti);
                }
            }
        }

        // All inserts run before any delete, one statement per model. If one fails, DevokException
        // stops the save: statements already issued are not undone here and the window stays open.
        salvarNotificacacoes(notificacoesSalvar);

        deletarNotificacacoes(notificacoesDeletar);

        close(false);
    }

    private void salvarNotificacacoes(List<Model> notificacoesSalvar) throws DevokException {
        try {
            for (Model model : notificacoesSalvar) {
                Dao_Insert insert = new Dao_Insert(Mdl_Tables.notificacao);
                insert.setPrimaryKey(Mdl_Col_notificacao.i_nti_codigo);
                insert.insert(model);
            }
        } catch (NoQueryException ex) {
            throw new DevokException(ex);
        }
    }

    private void deletarNotificacacoes(List<Model> notificacoesDeletar) throws DevokException {
        try {
            for (Model model : notificacoesDeletar) {
                Dao_Delete delete = new Dao_Delete(Mdl_Tables.notificacao);
                // Deletes match only the row key taken from ativas, so each delete removes exactly
                // the row that was loaded.
                delete.addWhere(null, Mdl_Col_notificacao.i_nti_codigo, Tipo_Operacao.IGUAL, model.getInteger(Mdl_Col_notificacao.i_nti_codigo));
                delete.delete();
            }
        } catch (NoQueryException ex) {
            throw new DevokException(ex);
        }
    }

    private Map<Integer, Integer> getNotificacoesAtivas() throws DevokException {
        Map<Integer, Integer> lista = new HashMap<>();

        // Column order matters: index 1 is the row key and index 2 the notification code, as read
        // below.
        String query = "SELECT i_nti_codigo, i_nti_cod_notificacao FROM notificacao WHERE i_nti_cod_usu = ?;";
        try {
            Conexao.conectar();
            try (PreparedStatement statement = Conexao.get(query)) {
                statement.setInt(1, Globais.getInteger(Glo.OPERADOR));
                OmmegaLog.sql(statement);
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        // Keyed by notification code; if the operator had two rows for the same
                        // code, the one read last wins and only its key is used for a later
                        // delete.
                        lista.put(resultSet.getInt(2), resultSet.getInt(1));
                    }
                }
            }
        } catch (NoQueryException | SQLException ex) {
            throw new DevokException(ex);
        }
        return lista;
    }

}
