/*
 * Drives a form that creates or edits one CFOP row. The caller first calls showAndWait: a null
 * code opens an empty form, and any other code loads that row into the fields and the
 * accounting-CFOP combo. iniciarComponentes fills that combo with one blank entry followed by
 * every CFOP sorted by code. handleSalvar validates the fields, checks the first digits against
 * the chosen accounting CFOP and checks the code against a text file. It then inserts when codigo
 * is null or updates otherwise, and records the saved code so getCadastro can return it once the
 * window closes.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas;

import br.com.meldevia.dirpath.DirPath;
import br.com.meldevia.mkcode.models.Mdl_Col_cfop;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.comunicacao.Tipo_Ordem;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.util.Callback;

public class CadastroCFOPController extends Controller
{
	@FXML private TextField tf_cfop;
	@FXML private TextField tf_descricao;

	@FXML private ComboBox<Model> cb_cfop_contabil;

	@FXML private Button btn_salvar;
	@FXML private Button btn_cancelar;

	/**
	 * Row as loaded in edit mode; it is the old state given to Dao_Update, and its code drives the
	 * WHERE clause, so the row is still found if the user retypes the code.
	 */
	private Model mdl_cfop_inicial;

	/**
	 * Stays null unless a save succeeds, so callers can tell a cancelled form from a saved one.
	 */
	private String cadastro = null;
	/**
	 * Null means insert mode; it is reset to null when the requested code matches no row, so a
	 * later save inserts instead.
	 */
	private Object codigo;

	@Override
	public void init()
	{
		setTitulo("Cadastro de CFOP");
	}

	@Override
	protected void iniciarBotoes()
	{
		addButton(btn_salvar, this::handleSalvar, KeyCode.F5);

		addButton(btn_cancelar, this::close, KeyCode.F12, KeyCode.ESCAPE);
	}

	@Override
	protected void iniciarComponentes()
	{
		// Each cell shows "code - description" with the description cut to 50 characters, so a
		// 60-character description shows only its first 50; empty cells return right after
		// super.updateItem.
		Callback<ListView<Model>, ListCell<Model>> cellFactory = listView -> new ListCell<Model>()
		{
			@Override
			protected void updateItem(Model item, boolean empty)
			{
				super.updateItem(item, empty);
				if (item == null || empty)
					return;

				setText(
						item.get(Mdl_Col_cfop.s_cfo_codigo) + " - "
						+ (item.get(Mdl_Col_cfop.s_cfo_descricao).length() > 50 ? item.get(Mdl_Col_cfop.s_cfo_descricao).substring(0, 50) : item.get(Mdl_Col_cfop.s_cfo_descricao)));
			}
		};

		// The closed combo is drawn by a cell from the same factory, so the chosen entry looks the
		// same as in the list.
		cb_cfop_contabil.setButtonCell(cellFactory.call(null));
		cb_cfop_contabil.setCellFactory(cellFactory);

		cb_cfop_contabil.getItems().clear();
		// A Model with no columns set sits at index 0 and is selected by default, so the combo
		// always has a selection when handleSalvar reads it.
		cb_cfop_contabil.getItems().add(new Model(Mdl_Tables.cfop));
		cb_cfop_contabil.getSelectionModel().select(0);

		try
		{
			Dao_Select ds = new Dao_Select(Mdl_Tables.cfop);
			ds.addOrderBy(Mdl_Col_cfop.s_cfo_codigo, Tipo_Ordem.ORDEM_ASC);
			cb_cfop_contabil.getItems().addAll(ds.select(Mdl_Col_cfop.s_cfo_codigo, Mdl_Col_cfop.s_cfo_descricao, Mdl_Col_cfop.s_cfo_codigo_cfo));
		}
		catch (NoQueryException ex)
		{
			MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
		}
	}

	private void handleSalvar()
	{
		boolean valido = true;

		String CFO_s_cfo_codigo = tf_cfop.getText().trim();
		String CFO_s_cfo_descricao = tf_descricao.getText().trim();
		String CFO_s_cfo_codigo_cfo = cb_cfop_contabil.getSelectionModel().getSelectedItem().get(Mdl_Col_cfop.s_cfo_codigo).trim();

		/*
		 *	Valida se a Descrição CFOP está vazia
		 */
		if (CFO_s_cfo_descricao.isEmpty())
		{
			Efeito.validaCampo(tf_descricao, TipoMensagem.OBRIGATORIO.getMensagem());
			tf_descricao.requestFocus();
			valido = false;
		}
		else
			Efeito.validaCampo(tf_descricao, null);

		/*
		 *	Valida se o CFOP está vazio
		 */
		if (CFO_s_cfo_codigo.isEmpty())
		{
			Efeito.validaCampo(tf_cfop, TipoMensagem.OBRIGATORIO.getMensagem());
			// The code field is checked after the description, so when both are empty the focus
			// ends on the code field.
			tf_cfop.requestFocus();
			valido = false;
		}
		else
			Efeito.validaCampo(tf_cfop, null);

		// Returning here keeps charAt(0) below from running on an empty code.
		if (!valido)
			return;

		/*
		 *	Valida se o CFOP Comtábil é válido para o CFOP que está sendo adicionado
		 */
		if (!CFO_s_cfo_codigo_cfo.isEmpty())
		{
			// The key joins the accounting code's first digit with the new code's first digit; for
			// example, accounting "5102" with new "1102" gives "51" and passes, while new "2102"
			// gives "52" and fails. The accepted pairs link 1 with 5, 2 with 6 and 3 with 7, in
			// either order.
			final char char1 = CFO_s_cfo_codigo_cfo.charAt(0);
			final char char2 = CFO_s_cfo_codigo.charAt(0);

			System.out.println("" + char1 + char2);

			switch ("" + char1 + char2)
			{
				case "15":
				case "26":
				case "37":
				case "51":
				case "62":
				case "73":
					Efeito.validaCampo(cb_cfop_contabil, null);
					break;
				default:
					Efeito.validaCampo(cb_cfop_contabil, "CFOP Contábil é inválido para o CFOP informado");
					cb_cfop_contabil.requestFocus();
					valido = false;
					break;
			}
		}

		/*
		 * 	Valida se o CFOP é válido pelo arquivo
		 */
		if (!validaCFOPArquivo(CFO_s_cfo_codigo))
		{
			Efeito.validaCampo(tf_cfop, "CFOP não consta no arquivo de CFOP's");
			tf_cfop.requestFocus();
			valido = false;
		}
		else
			Efeito.validaCampo(tf_cfop, null);

		// The pairing check and the file check both run before this return, so every invalid field
		// is marked in one pass.
		if (!valido)
			return;

		Model cfop_final = new Model(Mdl_Tables.cfop);

		cfop_final.put(Mdl_Col_cfop.s_cfo_codigo, CFO_s_cfo_codigo);
		cfop_final.put(Mdl_Col_cfop.s_cfo_codigo_cfo, CFO_s_cfo_codigo_cfo);
		cfop_final.put(Mdl_Col_cfop.s_cfo_descricao, CFO_s_cfo_descricao);

		try
		{
			// Inserts use a hand-written PreparedStatement with the three columns in SQL order;
			// updates go through Dao_Update.
			if (codigo == null)
			{
				String query = "INSERT INTO cfop (s_cfo_codigo, s_cfo_descricao, s_cfo_codigo_cfo) VALUES (?, ?, ?);";
				try (PreparedStatement statement = Conexao.get(query))
				{
					statement.setString(1, cfop_final.get(Mdl_Col_cfop.s_cfo_codigo));
					statement.setString(2, cfop_final.get(Mdl_Col_cfop.s_cfo_descricao));
					statement.setString(3, cfop_final.get(Mdl_Col_cfop.s_cfo_codigo_cfo));

					OmmegaLog.sql(statement);

					statement.execute();

					/*
					 * 	Passando o cadastro final para ser selecionado
					 */
					cadastro = cfop_final.get(Mdl_Col_cfop.s_cfo_codigo);
				}
				// super.close skips the confirmation that this class's close asks for.
				super.close();
			}
			else
			{
				Dao_Update update = new Dao_Update(Mdl_Tables.cfop);
				update.addWhere(null, Mdl_Col_cfop.s_cfo_codigo, Tipo_Operacao.IGUAL, mdl_cfop_inicial.get(Mdl_Col_cfop.s_cfo_codigo));

				// Dao_Update receives both the loaded and the new model.
				update.update(mdl_cfop_inicial, cfop_final);

				/*
				 * 	Passando o cadastro final para ser selecionado
				 */
				cadastro = cfop_final.get(Mdl_Col_cfop.s_cfo_codigo);

				super.close();
			}
		}
		catch (NoQueryException | SQLException ex)
		{
			MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_SALVAR_RECURSO, ex);
		}
	}

	@Override
	public void close()
	{
		// Cancel, F12 and Escape all come here; the window closes only when the user answers SIM.
		if (MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.CANCELAR) == TipoBotao.SIM)
			super.close();
	}

	public void showAndWait(Object codigo)
	{
		this.codigo = codigo;

		if (codigo == null)
		{
			tf_cfop.setText("");
			tf_descricao.setText("");
		}
		else
		{
			try
			{
				Dao_Select ds = new Dao_Select(Mdl_Tables.cfop);
				ds.addWhere(null, Mdl_Col_cfop.s_cfo_codigo, Tipo_Operacao.IGUAL, codigo.toString());

				mdl_cfop_inicial = ds.select(Mdl_Col_cfop.s_cfo_codigo, Mdl_Col_cfop.s_cfo_descricao, Mdl_Col_cfop.s_cfo_codigo_cfo).get(0);

				tf_cfop.setText(mdl_cfop_inicial.get(Mdl_Col_cfop.s_cfo_codigo));
				tf_descricao.setText(mdl_cfop_inicial.get(Mdl_Col_cfop.s_cfo_descricao));

				// Picks the first combo entry, in code order, whose code starts with the stored
				// accounting code; a stored "5102" selects the "5102" entry. Nothing is
				// re-selected when the stored value is empty.
				if (!mdl_cfop_inicial.get(Mdl_Col_cfop.s_cfo_codigo_cfo).isEmpty())
					for (Model item : cb_cfop_contabil.getItems())
						if (item.get(Mdl_Col_cfop.s_cfo_codigo).startsWith(mdl_cfop_inicial.get(Mdl_Col_cfop.s_cfo_codigo_cfo)))
						{
							cb_cfop_contabil.getSelectionModel().select(item);
							break;
						}
			}
			catch (NoQueryException ex)
			{
				MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
			}
			catch (IndexOutOfBoundsException ex)
			{
				// No row matched: the requested code stays in the field, the description is
				// cleared and the form switches to insert mode, then still opens after the error
				// message.
				tf_cfop.setText(codigo.toString());
				tf_descricao.setText("");
				this.codigo = null;

				MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
			}
		}

		super.showAndWait();
	}
	
	private boolean validaCFOPArquivo(String p_cfop)
	{
		boolean valido = false;
		// Dots are removed before comparing, so "5.102" is matched as "5102" against the first
		// four characters of each line.
		final String cfop = p_cfop.replace(".", "");

		try (FileReader inputStreamReader = new FileReader(DirPath.CFOP.getCaminhoAbsoluto()))
		{
			try (BufferedReader br = new BufferedReader(inputStreamReader))
			{
				// Reading stops at the first matching line or when the reader reports no more
				// ready input; on an IOException the error is shown and false is returned, which
				// blocks the save.
				while (br.ready())
				{
					String linha = br.readLine();
					String linhaSplit = linha.substring(0, 4);
					
					if (linhaSplit.equals(cfop))
					{
						valido = true;
						break;
					}
				}
			}
		}
		catch (IOException ex)
		{
			MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
		}

		return valido;
	}

	/*
	 * 	Comunicação do Cadastro de CFOP com outros Controller
	 */
	/*	***************************************	*/
	public void setCadastro(final String c_s_cfo_codigo)
	{
		// Makes the code field read-only.
		tf_cfop.setEditable(false);
	}

	public String getCadastro()
	{
		// Returns null when the window closed without a successful save.
		return cadastro;
	}
	/*	***************************************	*/
}
