/*
 * Lists the label layouts in tetiquetas whose type is 100 or more, and lets the user add, edit or
 * delete them. The table drives its own reloading: it receives atualizarTabela together with a
 * search label and field, and the handlers ask it to refresh or reset after a change. Adding and
 * editing open CadastroEtiquetaController with 0 or the selected row's code; deleting asks for
 * confirmation and runs the delete here.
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
import br.com.meldevia.trollcomponent.CustomTableViewPai;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class TabelaEtiquetaController extends Controller {

    @FXML
    private LabelValor<String> lb_pesquisar;
    @FXML
    private TextFieldValor<String> tf_pesquisar;
    @FXML
    private CustomTableView<Model> tb_tetiquetas;
    @FXML
    private TableColumn<Model, String> tb_tetiquetas_col_i_tqu_codigo;
    @FXML
    private TableColumn<Model, String> tb_tetiquetas_col_s_tqu_nome_rep;
    @FXML
    private TableColumn<Model, String> tb_tetiquetas_col_s_tqu_descricao;
    @FXML
    private MaterialButton btn_incluir;
    @FXML
    private MaterialButton btn_alterar;
    @FXML
    private MaterialButton btn_excluir;
    @FXML
    private MaterialButton btn_sair;

    /**
     * Opens TelaLiberacaoController over this stage and returns the boolean that its
     * showAndWaitRetorno gives back.
     */
    public boolean verificacao() {
        return this.setTela(TelaLiberacaoController.class, this.getStage(), true).showAndWaitRetorno();
    }

    @Override
    public void init() {
        this.setTitulo("Tabela de Etiquetas");
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(this.tb_tetiquetas_col_i_tqu_codigo, Mdl_Col_tetiquetas.i_tqu_codigo);
        CustomTableView.setCol(this.tb_tetiquetas_col_s_tqu_nome_rep, Mdl_Col_tetiquetas.s_tqu_nome_rep);
        CustomTableView.setCol(this.tb_tetiquetas_col_s_tqu_descricao, Mdl_Col_tetiquetas.s_tqu_descricao);
        // The cast chooses the overload that takes the table's callback type, and the search label
        // and field go to the table along with it.
        this.tb_tetiquetas.set((CustomTableViewPai._CustomTableViewFuncao) this::atualizarTabela, this.lb_pesquisar, this.tf_pesquisar);
        // A double click on a row fires the alter button.
        Listavel.iniciarDoisCliquesTabelaAlterar(this.tb_tetiquetas, this.btn_alterar);
    }

    //Atualiza a TabelaEtiqueta
    private void atualizarTabela() {
        Dao_Select ds = new Dao_Select(Mdl_Tables.tetiquetas);
        // Types below 100 are never listed; a layout of type 99 is hidden, one of type 100 is
        // shown.
        ds.addWhere(null, Mdl_Col_tetiquetas.i_tqu_tipo, Tipo_Operacao.MAIOR_IGUAL, 100);
        // The table runs the select on ds and replaces its rows with the result.
        this.tb_tetiquetas.atualizarItems(ds);
    }

    @Override
    protected void iniciarBotoes() {
        addButton(this.btn_incluir, this::handleIncluir, KeyCode.F6);
        addButton(this.btn_alterar, this::handleAlterar, KeyCode.F7);
        addButton(this.btn_excluir, this::handleExcluir, KeyCode.F8);
        addButtonSair(this.btn_sair);
    }

    private void handleIncluir() {
        // 0 is passed where alter passes the selected row's code; the table refreshes once the
        // call returns.
        this.setTela(CadastroEtiquetaController.class, this.stage).showAndWait(0);
        this.tb_tetiquetas.atualizar();
    }

    private void handleAlterar() {
        // With no row selected, alter and delete do nothing and show no message.
        if (this.tb_tetiquetas.getItem() != null) {
            this.setTela(CadastroEtiquetaController.class, this.stage)
                    .showAndWait(
                            this.tb_tetiquetas.getItem().getInteger(Mdl_Col_tetiquetas.i_tqu_codigo));
            this.tb_tetiquetas.atualizar();
        }
    }

    private void handleExcluir() {
        if (this.tb_tetiquetas.getItem() != null) {
            // The delete is built before the confirmation, but runs only if the user answers SIM.
            Dao_Delete dd = new Dao_Delete(Mdl_Tables.tetiquetas);
            dd.addWhere(null, Mdl_Col_tetiquetas.i_tqu_codigo, Tipo_Operacao.IGUAL,
                    this.tb_tetiquetas.getItem().getInteger(Mdl_Col_tetiquetas.i_tqu_codigo));
            if (MensagemConfirmacaoController.criar(this.getStage()).showAndWait(TipoMensagem.EXCLUIR) == TipoBotao.SIM) {
                try {
                    dd.delete();
                    MensagemConfirmacaoController.criar(this.getStage()).showAndWait(TipoMensagem.SUCESSO_EXCLUIR);
                } catch (NoQueryException ex) {
                    // A foreign-key failure is recognised by this text in the database message and
                    // is shown with the exception attached; other failures get the generic dialog.
                    if (ex.getMessage().contains("viola restrição de chave estrangeira")) {
                        MensagemConfirmacaoController.criar(this.getStage()).showAndWait(TipoMensagem.NAO_PODE_EXCLUIR, ex);
                    } else {
                        MensagemConfirmacaoController.criar(this.getStage()).showAndWait(ex);
                    }
                }
                // Resets the table after success or failure, but not when the user declines.
                this.tb_tetiquetas.reset();
            }
        }
    }
}
