/*
 * Lists service-order situations from situacao_ordem, each a code and a description, and lets the
 * user pick, add, edit or delete one. iniciarTabelas binds both columns and attaches the table to
 * situacao_ordem with its search label and field. iniciarBotoes binds each action button to
 * function keys and delegates to Listavel helpers. The show variants only set button visibility.
 * Only showAndWaitRetorno reveals select, blocks until close, and returns the code setCodRetorno
 * last stored.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas;

import br.com.meldevia.mkcode.models.Mdl_Col_situacao_ordem;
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
public class TabelaSituacaoOSController extends Controller implements Listavel {

	@FXML
	private LabelValor<String> lb_pesquisa;
	@FXML
	private TextFieldValor<String> tf_pesquisa;
	@FXML
	private CustomTableView<Model> tb_situacao;
	@FXML
	private TableColumn<Model, String> tb_situacao_codigo;
	@FXML
	private TableColumn<Model, String> tb_situacao_situacao;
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
	 * Returned by showAndWaitRetorno; 0 until setCodRetorno stores a value, and kept between
	 * openings.
	 */
	private int codRetorno = 0;

	@Override
	public void init() {
		// Only the title is set here; the search field keeps whatever text it already had.
		setTitulo("Tabela de Situação OS");
	}

	@Override
    protected void iniciarBotoes() {
        // Keys: F2 select, F6 add, F7 edit, F8 delete, F12 or Escape close.
        this.addButton(btn_selecionar, () -> {
			Listavel.handleSelecionar(this, tb_situacao, Mdl_Col_situacao_ordem.i_sit_codigo);
        }, new KeyCode[]{KeyCode.F2});

		this.addButton(btn_incluir, () -> {
			Listavel.handleCadastrar(this, CadastroSituacaoOSController.class, tb_situacao);
        }, new KeyCode[]{KeyCode.F6});

        this.addButton(btn_alterar, () -> {
			// Edit opens the same cadastro screen as add but also passes the i_sit_codigo column.
			Listavel.handleCadastrar(this, CadastroSituacaoOSController.class, tb_situacao, Mdl_Col_situacao_ordem.i_sit_codigo);
        }, new KeyCode[]{KeyCode.F7});

        this.addButton(btn_excluir, () -> {
			Listavel.handleExcluir(this, tb_situacao, Mdl_Col_situacao_ordem.i_sit_codigo);
        }, new KeyCode[]{KeyCode.F8});
        
        this.addButton(btn_voltar, () -> {
            this.close();
        }, new KeyCode[]{KeyCode.F12, KeyCode.ESCAPE});
    }

	@Override
    protected void iniciarTabelas() {
		CustomTableView.setCol(tb_situacao_codigo, Mdl_Col_situacao_ordem.i_sit_codigo);
		CustomTableView.setCol(tb_situacao_situacao, Mdl_Col_situacao_ordem.s_sit_descricao);
        // Attaches the table to the situacao_ordem definition and to the search label and field.
        this.tb_situacao.set(Mdl_Tables.situacao_ordem, lb_pesquisa, tf_pesquisa);
		// Double-click handling receives both the select and edit buttons.
		Listavel.iniciarDoisCliquesTabela(tb_situacao, btn_selecionar, btn_alterar);
    }

	@Override
	public void setCodRetorno(int codigo) {
		this.codRetorno = codigo;
	}

	/**
	 * Both plain opens hide select and leave the maintenance buttons visible.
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
     * Selection mode: select is shown, showAndWait blocks until close, then codRetorno is
     * returned; parametros are not used.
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
