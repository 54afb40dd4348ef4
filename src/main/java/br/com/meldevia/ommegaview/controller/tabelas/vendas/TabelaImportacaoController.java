/*
 * Lists import records from nfe_importacao in a searchable table and lets the user pick, add, edit
 * or delete one. iniciarTabelas binds four columns and gives the table its data source plus the
 * search label and field. iniciarBotoes ties each action button to function keys and hands the
 * work to Listavel helpers. The show variants only set button visibility before opening the
 * window. The select button appears only under showAndWaitRetorno, which blocks and then returns
 * the code setCodRetorno last stored.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas;

import br.com.meldevia.mkcode.models.Mdl_Col_nfe_importacao;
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

/**
 *
 * FXML Controller class
 *
 */
public class TabelaImportacaoController extends Controller implements Listavel {

	@FXML
	private LabelValor<String> lb_pesquisa;
	@FXML
	private TextFieldValor<String> tf_pesquisa;
	@FXML
	private CustomTableView<Model> tb_importacao;
	@FXML
	private TableColumn<Model, String> tb_importacao_codigo;
	@FXML
	private TableColumn<Model, String> tb_importacao_localDesembaraco;
	@FXML
	private TableColumn<Model, String> tb_importacaoUf;
	@FXML
	private TableColumn<Model, String> tb_importacaoExportador;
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
	 * Code returned by showAndWaitRetorno; it is 0 until setCodRetorno runs and keeps the last
	 * stored value between openings.
	 */
	private int codRetorno = 0;

	@Override
	public void init() {
		setTitulo("Tabela de Importacao");
        // Empties the search field on init; the same field is handed to the table in
        // iniciarTabelas as its search input.
        tf_pesquisa.setValor("");
	}

	@Override
    protected void iniciarBotoes() {
        // Shortcut layout shared by the button bindings: F2 select, F6 add, F7 edit, F8 delete,
        // F12 or Escape close.
        this.addButton(btn_selecionar, () -> {
			Listavel.handleSelecionar(this, tb_importacao, Mdl_Col_nfe_importacao.i_nfi_codigo);
        }, new KeyCode[]{KeyCode.F2});

		this.addButton(btn_incluir, () -> {
			// Add and edit open the same cadastro screen; edit differs only in also passing the
			// i_nfi_codigo column.
			Listavel.handleCadastrar(this, CadastroImportacaoController.class, tb_importacao);
        }, new KeyCode[]{KeyCode.F6});

        this.addButton(btn_alterar, () -> {
			Listavel.handleCadastrar(this, CadastroImportacaoController.class, tb_importacao, Mdl_Col_nfe_importacao.i_nfi_codigo);
        }, new KeyCode[]{KeyCode.F7});

        this.addButton(btn_excluir, () -> {
			Listavel.handleExcluir(this, tb_importacao, Mdl_Col_nfe_importacao.i_nfi_codigo);
        }, new KeyCode[]{KeyCode.F8});
        
        this.addButton(btn_voltar, () -> {
            this.close();
        }, new KeyCode[]{KeyCode.F12, KeyCode.ESCAPE});
    }

	@Override
    protected void iniciarTabelas() {
		CustomTableView.setCol(tb_importacao_codigo, Mdl_Col_nfe_importacao.i_nfi_codigo);
		CustomTableView.setCol(tb_importacao_localDesembaraco, Mdl_Col_nfe_importacao.s_nfi_local_desembaraco);
		CustomTableView.setCol(tb_importacaoUf, Mdl_Col_nfe_importacao.s_nfi_uf_desembaraco);
		CustomTableView.setCol(tb_importacaoExportador, Mdl_Col_nfe_importacao.s_nfi_codigo_exportador);
		// Binds the table to the nfe_importacao table definition and to the search label and
		// field; the columns above read keys of the same Mdl_Col_nfe_importacao model.
		this.tb_importacao.set(Mdl_Tables.nfe_importacao, lb_pesquisa, tf_pesquisa);
		// Double-click handling receives both the select and edit buttons, so it has both actions
		// available.
		Listavel.iniciarDoisCliquesTabela(tb_importacao, btn_selecionar, btn_alterar);
    }

	@Override
	public void setCodRetorno(int codigo) {
		this.codRetorno = codigo;
	}

	/**
	 * A non-blocking open hides select and leaves only the maintenance buttons visible.
	 */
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

    /**
     * Used when a caller wants a code back: select is shown, showAndWait blocks until the window
     * closes, then codRetorno is returned; parametros are not read here.
     */
    @Override
    public int showAndWaitRetorno(Object... parametros) {
        btn_selecionar.setVisible(true);
        btn_incluir.setVisible(true);
        btn_alterar.setVisible(true);
        btn_excluir.setVisible(true);
        super.showAndWait();
        return codRetorno;
	}


}
