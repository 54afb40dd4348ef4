/*
 * Lists material records in a searchable table bound to Mdl_Tables.tmaterial and wires F-key
 * buttons to the shared Listavel actions for picking, adding, changing or removing a row. Column
 * and table setup happens in iniciarTabelas and button setup in iniciarBotoes, both overriding
 * Controller hooks. show and showAndWait open the window as a maintenance screen with select
 * hidden. showAndWaitRetorno makes select visible and, after the modal window closes, returns the
 * code held in codRetorno.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_tmaterial;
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

public class TabelaMaterialController extends Controller implements Listavel {

    @FXML private LabelValor<String> lb_pesquisa;
    @FXML private TextFieldValor<String> tf_pesquisa;
    @FXML private CustomTableView<Model> tb_material;
    @FXML private TableColumn<Model, String> tb_material_col_codigo;
    @FXML private TableColumn<Model, String> tb_material_col_descricao;
    @FXML private MaterialButton btn_selecionar;
    @FXML private MaterialButton btn_incluir;
    @FXML private MaterialButton btn_alterar;
    @FXML private MaterialButton btn_excluir;
    @FXML private MaterialButton btn_voltar;
    /**
     * Holds the value given to setCodRetorno. Its initial 0 is what showAndWaitRetorno returns
     * when no code was set, and the field is never cleared between shows.
     */
    private int codRetorno = 0;

    @Override
    public void init(){
        setTitulo("Tabela de Materiais dos Produtos");
        // The search field is linked to the table through tb_material.set, so it starts out with
        // an empty value.
        tf_pesquisa.setValor("");
    }
 
    @Override
    protected void iniciarBotoes() {
        // i_tmat_codigo is the key column passed to select, alter and delete; include gets only
        // the table because it opens CadastroMaterialController without a chosen row.
        addButton(btn_selecionar, () -> Listavel.handleSelecionar(this, tb_material, Mdl_Col_tmaterial.i_tmat_codigo), KeyCode.F2);
        addButton(btn_incluir, () -> Listavel.handleCadastrar(this, CadastroMaterialController.class, tb_material), KeyCode.F6);
        addButton(btn_alterar, () -> Listavel.handleCadastrar(this, CadastroMaterialController.class, tb_material, Mdl_Col_tmaterial.i_tmat_codigo), KeyCode.F7);
        addButton(btn_excluir, () -> Listavel.handleExcluir(this, tb_material, Mdl_Col_tmaterial.i_tmat_codigo), KeyCode.F8);
        addButton(btn_voltar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_material_col_codigo,Mdl_Col_tmaterial.i_tmat_codigo);
        CustomTableView.setCol(tb_material_col_descricao,Mdl_Col_tmaterial.s_tmat_descricao);
        
        tb_material.set(Mdl_Tables.tmaterial, lb_pesquisa, tf_pesquisa);
        Listavel.iniciarDoisCliquesTabela(tb_material, btn_selecionar, btn_alterar);
    }
    @Override
    public void setCodRetorno(int codRetorno) {
        this.codRetorno = codRetorno;
    }
    
    @Override
    public void show() {
        // Select is hidden here and in showAndWait, so picking a row for a caller is only offered
        // through showAndWaitRetorno.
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
        // Every button is made visible before blocking in super.showAndWait(), because the
        // visibility from an earlier show call is not reset.
        btn_selecionar.setVisible(true);
        btn_incluir.setVisible(true);
        btn_alterar.setVisible(true);
        btn_excluir.setVisible(true);
        super.showAndWait();
        // The value is read after the modal window has closed, so it reflects any setCodRetorno
        // call made while the window was open.
        return codRetorno;
    }

}
