/*
 * Lists the aliquotasestado rows in a searchable table and lets the user include, alter or delete
 * them through the Listavel helpers. Inclusion and alteration open
 * CadastroAliquotasPorEstadoController. The window runs in one of two modes, chosen by how it is
 * opened. show and showAndWait reveal the maintenance buttons and hide the selection button.
 * showAndWaitRetorno shows only the selection and back buttons and returns codRetorno after the
 * window closes.
 */
package br.com.meldevia.ommegaview.controller.tabelas.imposto;

import br.com.meldevia.mkcode.models.Mdl_Col_aliquotasestado;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class TabelaAliquotasPorEstadoController extends Controller implements Listavel {

    @FXML
    private LabelValor<String> lb_pesquisa;
    @FXML
    private TextFieldValor<String> tf_pesquisa;
    @FXML
    private CustomTableView<Model> tb_aliquotaPorEstado;
    @FXML
    private TableColumn<Model, String> tb_aliquotaPorEstado_col_cod;
    @FXML
    private TableColumn<Model, String> tb_aliquotaPorEstado_col_UFDest;
    @FXML
    private TableColumn<Model, String> tb_aliquotaPorEstado_col_ICMS;
    @FXML
    private TableColumn<Model, String> tb_aliquotaPorEstado_col_ICMSST;
    @FXML
    private TableColumn<Model, String> tb_aliquotaPorEstado_col_calcST;
    @FXML
    private TableColumn<Model, String> tb_aliquotaPorEstado_col_ICMSImport;
    @FXML
    private TableColumn<Model, String> tb_aliquotaPorEstado_col_UFOrigem;

    @FXML
    private MaterialButton btn_selecionar;
    @FXML
    private MaterialButton btn_incluir;
    @FXML
    private MaterialButton btn_alterar;
    @FXML
    private MaterialButton btn_excluir;
    @FXML
    private MaterialButton btn_voltar;

    /**
     * Returned by showAndWaitRetorno; it stays 0 unless setCodRetorno is called before the window
     * closes.
     */
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Tabela de Alíquotas por Estado");
        tf_pesquisa.setValor("");
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_incluir, () -> Listavel.handleCadastrar(this, CadastroAliquotasPorEstadoController.class, tb_aliquotaPorEstado), KeyCode.F6);
        // Alteration differs from inclusion only by passing i_ale_codigo, the same column the
        // cadastro form uses to load its row.
        addButton(btn_alterar, () -> Listavel.handleCadastrar(this, CadastroAliquotasPorEstadoController.class, tb_aliquotaPorEstado, Mdl_Col_aliquotasestado.i_ale_codigo), KeyCode.F7);
        addButton(btn_excluir, () -> Listavel.handleExcluir(this, tb_aliquotaPorEstado, Mdl_Col_aliquotasestado.i_ale_codigo), KeyCode.F8);
        addButton(btn_voltar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
        // Hidden at startup; each show method below then sets the final button visibility for its
        // mode.
        btn_selecionar.setVisible(false);
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_aliquotaPorEstado_col_cod, Mdl_Col_aliquotasestado.i_ale_codigo);
        CustomTableView.setCol(tb_aliquotaPorEstado_col_UFDest, Mdl_Col_aliquotasestado.s_ale_uf_destino);
        CustomTableView.setCol(tb_aliquotaPorEstado_col_ICMS, Mdl_Col_aliquotasestado.n_ale_percentual_icms);
        CustomTableView.setCol(tb_aliquotaPorEstado_col_ICMSST, Mdl_Col_aliquotasestado.n_ale_percentual_st);
        // Bound to the raw calculation flag, which the cadastro form stores as 1 or 0.
        CustomTableView.setCol(tb_aliquotaPorEstado_col_calcST, Mdl_Col_aliquotasestado.i_ale_calculo_st);
        CustomTableView.setCol(tb_aliquotaPorEstado_col_ICMSImport, Mdl_Col_aliquotasestado.n_ale_perc_icms_import);
        CustomTableView.setCol(tb_aliquotaPorEstado_col_UFOrigem, Mdl_Col_aliquotasestado.s_ale_uf_origem);

        // Binds the table to the aliquotasestado table together with the search label and search
        // field.
        tb_aliquotaPorEstado.set(Mdl_Tables.aliquotasestado, lb_pesquisa, tf_pesquisa);
        // Both the selection and the alteration buttons are passed; in each mode only one of them
        // is visible.
        Listavel.iniciarDoisCliquesTabela(tb_aliquotaPorEstado, btn_selecionar, btn_alterar);
    }

    @Override
    public void setCodRetorno(int codigo) {
        this.codRetorno = codigo;
    }

    @Override
    public void show() {
        btn_selecionar.setVisible(false);
        btn_incluir.setVisible(true);
        btn_alterar.setVisible(true);
        btn_excluir.setVisible(true);
        super.show();
    }

    @Override
    public void showAndWait() {
        btn_selecionar.setVisible(false);
        btn_incluir.setVisible(true);
        btn_alterar.setVisible(true);
        btn_excluir.setVisible(true);
        super.showAndWait();
    }

    @Override
    public int showAndWaitRetorno(Object... parametros) {
        // Selection mode: the include, alter and delete buttons are hidden, leaving only selection
        // and going back.
        btn_selecionar.setVisible(true);
        btn_incluir.setVisible(false);
        btn_alterar.setVisible(false);
        btn_excluir.setVisible(false);
        super.showAndWait();
        return codRetorno;
    }

}
