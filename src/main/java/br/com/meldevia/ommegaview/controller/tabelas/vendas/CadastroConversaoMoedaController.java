/*
 * Drives a form that adds or edits one currency conversion row: the currency name, the exchange
 * rate and an inverse-calculation flag. showAndWait with code 0 opens a blank form; any other code
 * first loads that row into the fields. handleSalvar validates, then inserts through Dao_Insert or
 * updates by code using the loaded row as the old state, and closes without asking. The cancel
 * path asks for confirmation.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas;

import br.com.meldevia.mkcode.models.Mdl_Col_tmoeda_conversao;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.trollcomponent.CustomToggleSwitch;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

public class CadastroConversaoMoedaController extends Controller
{
	@FXML private TextFieldValor<String> tf_moeda;
	@FXML private TextFieldValor<Double> tf_valorCambio;
	@FXML private CustomToggleSwitch ts_calculoInverso;

	@FXML private MaterialButton btn_salvar;
	@FXML private MaterialButton btn_cancelar;
	
	
	/**
	 * Row as loaded in edit mode, passed as the old state to Dao_Update.
	 */
	private Model marcar_inicial;
	
	/**
	 * Zero means insert mode; any other value is the i_mdc_codigo of the row being edited.
	 */
	private int codigo = 0;
	
	@Override
	public void init()
	{
		setTitulo("Cadastro de Moeda");		
	}

	@Override
	public void iniciarBotoes() 
	{
		addButton(btn_salvar, this::handleSalvar, KeyCode.F5);
		
		addButtonSair(btn_cancelar);			
	}
	
	@Override
	protected void iniciarTextFields() 
	{
		tf_moeda.setValor("");
		
		tf_valorCambio.setFormatacao(Formatacao.REAIS_4_CASAS);
		// The rate starts at 0, which fails validation, so the user must enter a positive value
		// before saving.
		tf_valorCambio.setValor(0d);
	}
	
	/**
	 * Both checks always run so both fields get marked; when both fail, focus ends on the rate
	 * field because it is checked last.
	 */
	private boolean verificarCampos()
	{
		boolean retorno = true;

		if (tf_moeda.getValor().isBlank())
		{
			Efeito.validaCampo(tf_moeda, TipoMensagem.OBRIGATORIO.getMensagem());
			tf_moeda.requestFocus();
			retorno = false;
		}
		else
			Efeito.validaCampo(tf_moeda, null);

		// Zero and negative rates are rejected, so a rate of 0.0000 is treated as missing.
		if (tf_valorCambio.getValor() <= 0)
		{
			Efeito.validaCampo(tf_valorCambio, TipoMensagem.OBRIGATORIO.getMensagem());
			tf_valorCambio.requestFocus();
			retorno = false;
		}
		else
			Efeito.validaCampo(tf_valorCambio, null);

		return retorno;
	}
	
	private void handleSalvar()
	{ 
		if(!verificarCampos())
			return;
		
		Model marcar_final = new Model(Mdl_Tables.tmoeda_conversao);
		marcar_final.put(Mdl_Col_tmoeda_conversao.s_mdc_moeda, tf_moeda.getValor());
		marcar_final.put(Mdl_Col_tmoeda_conversao.n_mdc_valor_cambio, tf_valorCambio.getValor());
		// The toggle is stored as 1 when selected and 0 otherwise.
		marcar_final.put(Mdl_Col_tmoeda_conversao.i_mdc_cambio_inverso, ts_calculoInverso.isSelected() ? 1 : 0);
		
		if(codigo == 0)
		{
			Dao_Insert di = new Dao_Insert(Mdl_Tables.tmoeda_conversao);
			// The insert is told that i_mdc_codigo is the primary key, so that column is left out
			// of the values built from the form.
			di.setPrimaryKey(Mdl_Col_tmoeda_conversao.i_mdc_codigo);
			
			try
			{
				di.insert(marcar_final);
				super.close();
			} 
			catch (NoQueryException e) 
			{
				MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_INSERIR_RECURSO, e);
			}
		}
		else
		{
			Dao_Update du = new Dao_Update(Mdl_Tables.tmoeda_conversao);
			// The update targets the row by the code given to showAndWait.
			du.addWhere(null, Mdl_Col_tmoeda_conversao.i_mdc_codigo, Tipo_Operacao.IGUAL, codigo);
			
			try
			{
				du.update(marcar_inicial, marcar_final);
				// super.close skips the confirmation prompt that this class's close asks for.
				super.close();
			} catch (NoQueryException e)
			{
				MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ATUALIZAR_RECURSO,e);	
			}
		}
		
		
	}

	@Override
	public void close()
	{
		// Closes only when the user answers SIM to the cancel confirmation.
		if (MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.CANCELAR) == TipoBotao.SIM)
			super.close();
	}
	
	public void showAndWait(int codigo)
	{
		this.codigo = codigo;
	
		if(codigo != 0)
		{
			Dao_Select ds = new Dao_Select(Mdl_Tables.tmoeda_conversao);
			ds.addWhere(null, Mdl_Col_tmoeda_conversao.i_mdc_codigo, Tipo_Operacao.IGUAL, codigo);
			
			try
			{
				// get(0) throws IndexOutOfBoundsException if the code matches no row; as after a
				// query error, the form is then not opened.
				marcar_inicial = ds.select(Mdl_Col_tmoeda_conversao.s_mdc_moeda, Mdl_Col_tmoeda_conversao.n_mdc_valor_cambio, Mdl_Col_tmoeda_conversao.i_mdc_cambio_inverso).get(0);
				tf_moeda.setValor(marcar_inicial.get(Mdl_Col_tmoeda_conversao.s_mdc_moeda));
				tf_valorCambio.setValor(marcar_inicial.getDouble(Mdl_Col_tmoeda_conversao.n_mdc_valor_cambio));
				
				// Only a stored 0 leaves the toggle off; any other value turns it on.
				if(marcar_inicial.getInteger(Mdl_Col_tmoeda_conversao.i_mdc_cambio_inverso) == 0)
					ts_calculoInverso.setSelected(false);
				else
					ts_calculoInverso.setSelected(true);
			} 
			catch (NoQueryException | IndexOutOfBoundsException e)
			{
				MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, e);
				return;
			}
		}
		
		// Reached for code 0 or after a successful load; the failure path returns earlier.
		super.showAndWait();
	}
}
