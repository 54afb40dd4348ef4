/*
 * Lists carrier records in a searchable table and offers select, add, edit, delete and back
 * actions, each bound to a button and a function key. The table columns are bound to the carrier
 * table's columns, with the postal code shown in CEP format and phone and fax shown in phone
 * format. How the window is opened decides which buttons appear. show and showAndWait expose the
 * maintenance buttons and hide select. showAndWaitRetorno shows only select and, once the window
 * closes, returns whatever codRetorno holds; setCodRetorno is the only writer of that field in
 * this class.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas;

import br.com.meldevia.mkcode.models.Mdl_Col_atransportadora;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class TabelaTransportadoraController extends Controller implements Listavel {

    @FXML
    private LabelValor<String> lb_pesquisa;
    @FXML
    private TextFieldValor<String> tf_pesquisa;

    //<editor-fold defaultstate="collapsed" desc="Tabela Transportadoras">
    @FXML
    private CustomTableView<Model> tb_transportadora;
    @FXML
    private TableColumn<Model, String> tb_transportadora_col_codigo;
    @FXML
    private TableColumn<Model, String> tb_transportadora_col_nomeTransportadora;
    @FXML
    private TableColumn<Model, String> tb_transportadora_col_endereco;
    @FXML
    private TableColumn<Model, String> tb_transportadora_col_cidade;
    @FXML
    private TableColumn<Model, String> tb_transportadora_col_uf;
    @FXML
    private TableColumn<Model, String> tb_transportadora_col_cep;
    @FXML
    private TableColumn<Model, String> tb_transportadora_col_bairro;
    @FXML
    private TableColumn<Model, String> tb_transportadora_col_fone;
    @FXML
    private TableColumn<Model, String> tb_transportadora_col_fax;
    //</editor-fold>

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
     * Starts at 0, so showAndWaitRetorno returns 0 when nothing has called setCodRetorno; nothing
     * here resets it, so a later call keeps the value from an earlier one.
     */
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Tabela de Transportadoras");
        // Clears the search text each time init runs, so a reopened window does not start filtered
        // by an old search.
        tf_pesquisa.setText("");
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_selecionar, () -> Listavel.handleSelecionar(TabelaTransportadoraController.this, tb_transportadora, Mdl_Col_atransportadora.ccodtransportadora), KeyCode.F2);
        addButton(btn_incluir, () -> Listavel.handleCadastrar(TabelaTransportadoraController.this, CadastroTransportadoraController.class, tb_transportadora), KeyCode.F6);
        // Unlike the include action above, edit passes the code column, so the form receives the
        // selected row's carrier code instead of opening empty.
        addButton(btn_alterar, () -> Listavel.handleCadastrar(TabelaTransportadoraController.this, CadastroTransportadoraController.class, tb_transportadora, Mdl_Col_atransportadora.ccodtransportadora), KeyCode.F7);
        addButton(btn_excluir, () -> Listavel.handleExcluir(TabelaTransportadoraController.this, tb_transportadora, Mdl_Col_atransportadora.ccodtransportadora), KeyCode.F8);
        // Back closes the window from F12 or Escape.
        addButton(btn_voltar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_transportadora_col_codigo, Mdl_Col_atransportadora.ccodtransportadora);
        CustomTableView.setCol(tb_transportadora_col_nomeTransportadora, Mdl_Col_atransportadora.cnomtransportadora);
        CustomTableView.setCol(tb_transportadora_col_endereco, Mdl_Col_atransportadora.cendtransportadora);
        CustomTableView.setCol(tb_transportadora_col_cidade, Mdl_Col_atransportadora.ccidtransportadora);
        CustomTableView.setCol(tb_transportadora_col_uf, Mdl_Col_atransportadora.cuftransportadora);
        CustomTableView.setCol(tb_transportadora_col_cep, Mdl_Col_atransportadora.cceptransportadora, Formatacao.CEP);
        CustomTableView.setCol(tb_transportadora_col_bairro, Mdl_Col_atransportadora.cbaitransportadora);
        CustomTableView.setCol(tb_transportadora_col_fone, Mdl_Col_atransportadora.cfontransportadora, Formatacao.FONE);
        CustomTableView.setCol(tb_transportadora_col_fax, Mdl_Col_atransportadora.cfaxtransportadora, Formatacao.FONE);

        // Binds the table to the carrier table and to the search label and field, which drive its
        // filtering.
        tb_transportadora.set(Mdl_Tables.atransportadora, lb_pesquisa, tf_pesquisa);

        // Hands both the select and the edit buttons to the table's double-click setup; only one
        // of them is visible in each opening mode.
        Listavel.iniciarDoisCliquesTabela(tb_transportadora, btn_selecionar, btn_alterar);
    }

    @Override
    public void setCodRetorno(int codigo) {
        this.codRetorno = codigo;
    }

    @Override
    public void show() {
    	   // Browsing mode: maintenance buttons are shown and selection is hidden because no code
    	   // is returned.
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
      // Picking mode: only select is shown so the caller gets a chosen code back, and records
      // cannot be edited from here.
      btn_selecionar.setVisible(true);
       btn_incluir.setVisible(false);
        btn_alterar.setVisible(false);
        btn_excluir.setVisible(false);
        super.showAndWait();
        return codRetorno;
    }

}
