/*
 * Lists the cnae table in a CustomTableView bound to the Mdl_Col_cnae columns and, when opened
 * through showAndWaitRetorno, lets the user pick a row. iniciarTabelas ties the table to the
 * search label and field and routes a double-click to btn_selecionar through Listavel. F2 runs
 * Listavel.handleSelecionar with the i_cna_codigo column. codRetorno starts at 0 and changes only
 * through setCodRetorno, so the caller gets 0 unless setCodRetorno was called.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_cnae;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class TabelaCNAEController extends Controller implements Listavel {

    @FXML private LabelValor                            lb_pesquisa;
    @FXML private TextFieldValor                        tf_pesquisa;

    @FXML private CustomTableView<Model>                tb_cnae;
    @FXML private TableColumn<Model, String>            tb_cnae_col_i_cna_codigo;
    @FXML private TableColumn<Model, String>            tb_cnae_col_s_cna_descricao;

    @FXML private MaterialButton                        btn_selecionar, btn_voltar;
    @FXML private MaterialButton                        btn_incluir, btn_alterar, btn_excluir;

    private int                                         codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Tabela CNAE");
    }

    @Override
    protected void iniciarBotoes() {
        // Passes this controller as the Listavel, together with the table and the column whose
        // value identifies the chosen row.
        addButton(btn_selecionar, () -> Listavel.handleSelecionar(this, tb_cnae, Mdl_Col_cnae.i_cna_codigo), KeyCode.F2);
        addButton(btn_incluir, () -> handleIncluir(), KeyCode.F6);
        addButton(btn_alterar, () -> handleAlterar(), KeyCode.F7);
        addButton(btn_excluir, () -> handleExcluir(), KeyCode.F8);
        addButton(btn_voltar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);

        // The three editing buttons are both disabled and hidden. Selection stays hidden until
        // showAndWaitRetorno makes it visible.
        btn_incluir.setDisable(true);
        btn_alterar.setDisable(true);
        btn_excluir.setDisable(true);

        btn_incluir.setVisible(false);
        btn_alterar.setVisible(false);
        btn_excluir.setVisible(false);
        btn_selecionar.setVisible(false);
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_cnae_col_i_cna_codigo,        Mdl_Col_cnae.i_cna_codigo);
        CustomTableView.setCol(tb_cnae_col_s_cna_descricao,     Mdl_Col_cnae.s_cna_descricao);

        // Binds the table to the cnae table model and to the search label and field that drive its
        // filtering.
        tb_cnae.set(Mdl_Tables.cnae, lb_pesquisa, tf_pesquisa);
        Listavel.iniciarDoisCliquesTabelaSelecionar(tb_cnae, btn_selecionar);
    }

    private void handleIncluir() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_IMPLEMENTADO);
    }

    private void handleAlterar() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_IMPLEMENTADO);
    }

    private void handleExcluir() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_IMPLEMENTADO);
    }

    @Override
    public void setCodRetorno(int codigo) {
        this.codRetorno = codigo;
    }

    @Override
    public int showAndWaitRetorno(Object... parametros) {
        btn_selecionar.setVisible(true);
        super.showAndWait();
        return codRetorno;
    }
}
