/*
 * Lists the tetiquetas rows whose i_tqu_tipo is 99 in a searchable table and lets the user add,
 * edit or delete them. init binds the columns and the table's reload callback, then the buttons
 * and F6/F7/F8/F12/Escape shortcuts. Adding and editing open CadastroRelatorioController modally,
 * passing 0 or the selected row's i_tqu_codigo, and refresh the table once it closes. Deleting
 * asks for confirmation, removes by code and reports a foreign key violation with its own message.
 */
package br.com.meldevia.ommegaview.controller.configuracoes;

import br.com.meldevia.mkcode.models.Mdl_Col_tetiquetas;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Delete;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.MaterialButton;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public class TabelaRelatorioController extends Controller {

    // <editor-fold defaultstate="collapsed" desc=" Atributos "> 
    @FXML
    private GridPane gp_gridPane;

    @FXML
    private Label lb_pesquisar;

    @FXML
    private TextField tf_pesquisar;

    @FXML
    private CustomTableView<Model> tb_tetiquetas;

    @FXML
    private TableColumn<Model, String> tb_tetiquetas_col_i_tqu_codigo, tb_tetiquetas_col_s_tqu_nome_rep, tb_tetiquetas_col_s_tqu_descricao;

    @FXML
    private MaterialButton btn_incluir;

    @FXML
    private MaterialButton btn_alterar;

    @FXML
    private MaterialButton btn_excluir;

    @FXML
    private MaterialButton btn_sair;

    // </editor-fold>
    @Override
    public void init() {
        setTitulo("Cadastro de Relatórios");

        iniciarTabela();
        iniciarBotao();
    }

    private void handleIncluir() {
        // 0 is passed where editing passes the selected row's code, so the dialog starts with no
        // existing row.
        CadastroRelatorioController relatorioController = setTela(CadastroRelatorioController.class, stage, false);
        relatorioController.showAndWait(0);
        tb_tetiquetas.atualizar();
    }

    private void handleAlterar() {
        // With no row selected the action does nothing; the same check guards delete.
        if (tb_tetiquetas.getItem() != null) {
            setTela(CadastroRelatorioController.class, stage, false).showAndWait(tb_tetiquetas.getItem().getInteger(Mdl_Col_tetiquetas.i_tqu_codigo));
            tb_tetiquetas.atualizar();
        }
    }

    private void handleExcluir() {
        if (tb_tetiquetas.getItem() != null) {
            // The delete is prepared before asking, but it runs only when the user answers SIM.
            Dao_Delete dd = new Dao_Delete(Mdl_Tables.tetiquetas);
            dd.addWhere(null, Mdl_Col_tetiquetas.i_tqu_codigo, Tipo_Operacao.IGUAL, tb_tetiquetas.getItem().getInteger(Mdl_Col_tetiquetas.i_tqu_codigo));

            if (MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.EXCLUIR) == TipoBotao.SIM) {
                try {
                    dd.delete();
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.SUCESSO_EXCLUIR);
                } catch (NoQueryException ex) {
                    // A foreign key violation is recognised only by this text in the database
                    // message; any other wording falls through to the generic error dialog.
                    if (ex.getMessage().contains("viola restrição de chave estrangeira")) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_PODE_EXCLUIR);
                    } else {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                    }
                }
                // The table is reset after a confirmed delete whether it succeeded or failed.
                tb_tetiquetas.reset();
            }
        }
    }

    private void handleSair() {
        close();
    }

    private void iniciarTabela() {
        CustomTableView.setCol(tb_tetiquetas_col_i_tqu_codigo, Mdl_Col_tetiquetas.i_tqu_codigo);
        CustomTableView.setCol(tb_tetiquetas_col_s_tqu_nome_rep, Mdl_Col_tetiquetas.s_tqu_nome_rep);
        CustomTableView.setCol(tb_tetiquetas_col_s_tqu_descricao, Mdl_Col_tetiquetas.s_tqu_descricao);

        // Registers atualizarTabelaRelatorios as the table's loader, together with the search
        // label and field.
        tb_tetiquetas.set(() -> atualizarTabelaRelatorios(), lb_pesquisar, tf_pesquisar);

        // Double-clicking a row is tied to the alterar button.
        Listavel.iniciarDoisCliquesTabela(tb_tetiquetas, btn_alterar, btn_alterar);
    }

    private void iniciarBotao() {
        btn_incluir.setOnAction(event -> handleIncluir());
        btn_alterar.setOnAction(event -> handleAlterar());
        btn_excluir.setOnAction(event -> handleExcluir());
        btn_sair.setOnAction(event -> handleSair());
        // Shortcuts listen on key release over the grid pane; F12 and Escape both leave, and other
        // keys are ignored.
        gp_gridPane.setOnKeyReleased(event -> {
            switch (event.getCode()) {
                case F6 ->
                    handleIncluir();
                case F7 ->
                    handleAlterar();

                case F8 ->
                    handleExcluir();

                case F12 ->
                    handleSair();

                case ESCAPE ->
                    handleSair();

                default -> {
                }
            }
        });
    }

    private void atualizarTabelaRelatorios() {
        Dao_Select ds = new Dao_Select(Mdl_Tables.tetiquetas);
        // Only rows with i_tqu_tipo equal to 99 are loaded, so rows of other types never show
        // here.
        ds.addWhere(null, Mdl_Col_tetiquetas.i_tqu_tipo, Tipo_Operacao.IGUAL, 99);
        tb_tetiquetas.atualizarItems(ds);
    }
}
