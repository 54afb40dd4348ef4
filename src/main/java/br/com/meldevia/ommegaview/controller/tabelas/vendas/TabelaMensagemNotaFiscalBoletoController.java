/*
 * Lists the invoice and bank-slip messages stored in tmensagens, each with a code and four text
 * lines, and lets the user pick, add, edit or delete one. iniciarTabelas binds the five columns
 * and attaches the table to tmensagens with its search label and field. iniciarBotoes ties the
 * action buttons to function keys, and each handler goes through a Listavel helper. showAndWait
 * hides the select button. showAndWaitRetorno shows it, blocks, and returns the code last passed
 * to setCodRetorno.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas;

import br.com.meldevia.mkcode.models.Mdl_Col_tmensagens;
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
public class TabelaMensagemNotaFiscalBoletoController extends Controller implements Listavel {

	@FXML
	private MaterialButton btn_incluir;
	@FXML
	private MaterialButton btn_excluir;
	@FXML
	private MaterialButton btn_alterar;
	@FXML
	private MaterialButton btn_selecionar;
	@FXML
	private CustomTableView<Model> tb_tabelaMensagemBoleto;
	@FXML
	private TableColumn<Model, String> tb_codigo;
	@FXML
	private TableColumn<Model, String> tb_primeiraLinha;
	@FXML
	private TableColumn<Model, String> tb_segundaLinha;
	@FXML
	private TableColumn<Model, String> tb_terceiraLinha;
	@FXML
	private TableColumn<Model, String> tb_quartaLinha;
	@FXML
	private MaterialButton btn_voltar;
	@FXML
	private LabelValor<String> lb_pesquisa;
	@FXML
	private TextFieldValor<String> tf_pesquisa;
	/**
	 * Returned by showAndWaitRetorno; it stays 0 unless setCodRetorno stores a value, and it is
	 * not reset between openings.
	 */
	private int codRetorno = 0;

	@Override
	public void init() {
		// Unlike the sibling lists, init sets only the title and leaves the search field's text
		// untouched.
		setTitulo("Tabela de Mensagens Nota Fiscal/Boleto");
	}

	@Override
    protected void iniciarBotoes() {
        // Keys: F2 select, F6 add, F7 edit, F8 delete, F12 or Escape close.
        this.addButton(btn_selecionar, () -> {
			Listavel.handleSelecionar(this, tb_tabelaMensagemBoleto, Mdl_Col_tmensagens.ccodmensagem);
        }, new KeyCode[]{KeyCode.F2});

		this.addButton(btn_incluir, () -> {
			// Add passes the integer 0 as the fourth argument, in the slot where edit passes the
			// ccodmensagem key column.
			Listavel.handleCadastrar(this, CadastroMensagemNotaFiscalBoletoController.class, tb_tabelaMensagemBoleto, 0);
        }, new KeyCode[]{KeyCode.F6});

        this.addButton(btn_alterar, () -> {
			Listavel.handleCadastrar(this, CadastroMensagemNotaFiscalBoletoController.class, tb_tabelaMensagemBoleto, Mdl_Col_tmensagens.ccodmensagem);
        }, new KeyCode[]{KeyCode.F7});

        this.addButton(btn_excluir, () -> {
			Listavel.handleExcluir(this, tb_tabelaMensagemBoleto, Mdl_Col_tmensagens.ccodmensagem);
        }, new KeyCode[]{KeyCode.F8});
        
        this.addButton(btn_voltar, () -> {
            this.close();
        }, new KeyCode[]{KeyCode.F12, KeyCode.ESCAPE});
    }

	@Override
    protected void iniciarTabelas() {
		CustomTableView.setCol(tb_codigo, Mdl_Col_tmensagens.ccodmensagem);
		CustomTableView.setCol(tb_primeiraLinha, Mdl_Col_tmensagens.ctx1mensagem);
		CustomTableView.setCol(tb_segundaLinha, Mdl_Col_tmensagens.ctx2mensagem);
		CustomTableView.setCol(tb_terceiraLinha, Mdl_Col_tmensagens.ctx3mensagem);
		CustomTableView.setCol(tb_quartaLinha, Mdl_Col_tmensagens.ctx4mensagem);
        // Attaches the table to the tmensagens definition with the search label and field; the
        // bound columns come from the same Mdl_Col_tmensagens model.
        this.tb_tabelaMensagemBoleto.set(Mdl_Tables.tmensagens, lb_pesquisa, tf_pesquisa);
		// Double-click handling is given both the select and edit buttons.
		Listavel.iniciarDoisCliquesTabela(tb_tabelaMensagemBoleto, btn_selecionar, btn_alterar);
    }

	@Override
	public void setCodRetorno(int codigo) {
		this.codRetorno = codigo;
	}

	/**
	 * Controller.show is not overridden in this class, so only this blocking open and
	 * showAndWaitRetorno set button visibility; this one hides select.
	 */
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
        btn_selecionar.setVisible(true);
        btn_incluir.setVisible(true);
        btn_alterar.setVisible(true);
        btn_excluir.setVisible(true);
        super.showAndWait();
        return codRetorno;
    }


}
