/*
 * Lists the pending fiscal notes in a searchable, paged table, with their total, and lets the user
 * correct all of them at once with F2. init picks the corrector from the Glo.i_tem_software_nfe
 * setting and loads the count into lb_total. iniciarTabelas binds each column to an asaidas column
 * and registers atualizaTabela as the table's loading function. atualizaTabela builds its SQL from
 * the corrector's select plus the table's own filter, ordering and paging clauses. "Resolve all"
 * opens CorrigeNotasPendentesController as a modal window, then resets the table and recounts the
 * total.
 */
package br.com.meldevia.ommegaview.controller.vendas.notaspendentes;

import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.util.classes.DevokException;
import br.com.meldevia.ommegaview.util.nfce.CorretorBenefix;
import br.com.meldevia.ommegaview.util.nfce.CorretorDeNotas;
import br.com.meldevia.ommegaview.util.nfce.CorretorOmmega;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.CustomTableViewPai;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class NotasFiscaisPendentesController extends Controller {

    private CorretorDeNotas corretor;

    @FXML
    private CustomTableView<Model> tb_notasPendentes;
    @FXML
    private TableColumn<Model, String> tb_notasPendentesNotaFiscal;
    @FXML
    private TableColumn<Model, String> tb_notasPendentesCliente;
    @FXML
    private TableColumn<Model, String> tb_notasPendentesNomeCliente;
    @FXML
    private TableColumn<Model, String> tb_notasPendentesValorTotal;
    @FXML
    private TableColumn<Model, String> tb_notasPendentesChaveNFCE;
    @FXML
    private TableColumn<Model, String> tb_notasPendentesIdeNfSaida;
    @FXML
    private TableColumn<Model, String> tb_notasPendentesTentativaCanc;
    @FXML
    private TextFieldValor<Integer> tf_pesquisa;
    @FXML
    private MaterialButton btn_resolverTudo;
    @FXML
    private LabelValor<Integer> lb_total;
    @FXML
    private MaterialButton btn_sair;
    @FXML
    private LabelValor<String> lb_pesquisa;

    @Override
    public void init() {
        setTitulo("Notas Fiscais Pendentes");

        try {
            // Setting 2 selects CorretorOmmega, anything else CorretorBenefix; on DevokException
            // corretor stays null and neither the total nor the table is loaded.
            this.corretor = Globais.getInteger(Glo.i_tem_software_nfe) == 2 ? new CorretorOmmega() : new CorretorBenefix();
        } catch (DevokException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        }

        calcularTotal();
    }

    @Override
    protected void iniciarBotoes() {
        // F2 triggers the same action as clicking the button.
        addButton(btn_resolverTudo, this::handleResolveTudo, new KeyCode[]{KeyCode.F2});
        addButtonSair(btn_sair);
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_notasPendentesNotaFiscal, Mdl_Col_asaidas.cnotsaidas);
        CustomTableView.setCol(tb_notasPendentesCliente, Mdl_Col_asaidas.cclisaidas);
        CustomTableView.setCol(tb_notasPendentesNomeCliente, Mdl_Col_asaidas.nome_saidas);
        CustomTableView.setCol(tb_notasPendentesValorTotal, Mdl_Col_asaidas.ctotsaidas);
        CustomTableView.setCol(tb_notasPendentesChaveNFCE, Mdl_Col_asaidas.s_asa_chave_nfe);
        CustomTableView.setCol(tb_notasPendentesIdeNfSaida, Mdl_Col_asaidas.cidesaidas);
        CustomTableView.setCol(tb_notasPendentesTentativaCanc, Mdl_Col_asaidas.i_asa_benefix_canc);

        // The cast selects the functional overload, and the search label and field are handed to
        // the table along with it.
        tb_notasPendentes.set((CustomTableViewPai._CustomTableViewFuncao) this::atualizaTabela, lb_pesquisa, tf_pesquisa);
    }

    private void handleResolveTudo() {
        // Looks only at the rows currently loaded in the table, not at the count shown in
        // lb_total.
        if (tb_notasPendentes.getItems().isEmpty()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Não há notas pendentes.", new TipoBotao[0]);
            return;
        }

        // Blocks until the correction window closes; only then is the screen refreshed.
        setTela(CorrigeNotasPendentesController.class, getStage(), false).showAndWait();
        reiniciarTela();
    }

    private void reiniciarTela() {
        // Resets the table before recounting, so both reflect the notes left after the correction.
        tb_notasPendentes.reset();
        calcularTotal();
    }

    private void calcularTotal() {
        try {
            lb_total.setValor(this.corretor.getTotalNotasPendentes());
        } catch (NoQueryException | SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    private void atualizaTabela() {
        // Clearing comes first, so a null corrector, left that way by a failed init, ends with an
        // empty table.
        tb_notasPendentes.clear();
        if (this.corretor == null) {
            return;
        }

        StringBuilder query = new StringBuilder();
        // The appends follow SQL clause order: the corrector's select, then where, order by, limit
        // and offset.
        query.append(this.corretor.getSelect());
        tb_notasPendentes.addWhere(query);
        tb_notasPendentes.addOrderBy(query);
        tb_notasPendentes.getLimit(query);
        tb_notasPendentes.getOffset(query);
        query.append(";");

        // try-with-resources closes the result set and the statement even when reading fails.
        try (PreparedStatement statement = Conexao.get(query)) {
            OmmegaLog.sql(statement);

            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Model model = new Model(Mdl_Tables.asaidas);
                    // Only these seven asaidas columns are copied into each row model, which are
                    // the columns the table binds.
                    model.put(resultSet, new Mdl_Col[]{
                            Mdl_Col_asaidas.cnotsaidas,
                            Mdl_Col_asaidas.cidesaidas,
                            Mdl_Col_asaidas.cclisaidas,
                            Mdl_Col_asaidas.ctotsaidas,
                            Mdl_Col_asaidas.nome_saidas,
                            Mdl_Col_asaidas.s_asa_chave_nfe,
                            Mdl_Col_asaidas.i_asa_benefix_canc});
                    tb_notasPendentes.add(model);
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

}
