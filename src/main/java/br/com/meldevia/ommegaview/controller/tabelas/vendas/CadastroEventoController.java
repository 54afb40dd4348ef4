/*
 * Drives the event form. showAndWaitRetorno either loads one eventos row by its code or starts a
 * blank Model, fills the widgets, and blocks until the window closes. While the form is open, the
 * save action hands this controller, the code column and modelInicial to Cadastravel.handleSalvar,
 * which reads the edited values back through getModelFinal. Its int result lands in codRetorno,
 * and that is what showAndWaitRetorno returns, so the caller sees 0 unless a save ran. A new event
 * shows the defaults set in iniciarComponentes.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas;

import br.com.meldevia.mkcode.models.Mdl_Col_eventos;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import javafx.fxml.FXML;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;

public class CadastroEventoController extends Controller implements Cadastravel
{

    @FXML
    private TextFieldValor<Integer> tf_codigo;
    
    @FXML
    private TextArea ta_descricao;
    
    @FXML
    private TextArea ta_local;
    
    @FXML
    private TextArea ta_despesas;
    
    @FXML
    private TextArea ta_servico;
    
    @FXML
    private TextArea ta_observacao;
    
    @FXML
    private CustomDatePicker dp_realizacao;

    @FXML
    private CustomDatePicker dp_fechamento;
    
    @FXML
    private LabelValor lb_cliente;
    
    @FXML
    private LabelValor lb_vendedor;
    
    @FXML
    private TextFieldValor<Integer> tf_cliente;
    
    @FXML
    private TextFieldValor<Integer> tf_vendedor;
    
    @FXML
    private ComboBoxValor<String,Integer> cb_status;
    
    @FXML
    private MaterialButton btn_cliente;
    
    @FXML
    private MaterialButton btn_vendedor;

    
    @FXML
    private MaterialButton btn_salvar;
    
    @FXML
    private MaterialButton btn_cancelar;
    
    /**
     * Set by showAndWaitRetorno before the window opens: the loaded row for a positive code, or an
     * empty Model for a new event. handleSalvar receives it on every save.
     */
    private Model modelInicial;
    
    /**
     * Result of the last save made through handleSalvar. It stays 0 when the window closes without
     * saving, and every path of showAndWaitRetorno returns it.
     */
    private int codRetorno = 0;

    @Override
    public void init()
    {
        setTitulo("Cadastro de Evento");
        tf_codigo.setDisable(true);
    }

    @Override
    protected void iniciarBotoes()
    {
        // Saving goes through the shared Cadastravel helper, which gets the code column and the
        // initial model separately from the edited values. Its result is kept so it can be
        // returned once the modal window closes, and F5 does the same as a click.
        addButton(btn_salvar, () -> codRetorno = Cadastravel.handleSalvar(this, Mdl_Col_eventos.i_eve_codigo, modelInicial), KeyCode.F5);
        // Cancel, F12 and Escape only close the window and leave codRetorno as it was.
        addButton(btn_cancelar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarComponentes()
    {
        // Display texts map to the integer codes 1, 2 and 3 stored in i_eve_status. When a row is
        // loaded, selectValue finds the entry by that integer.
        cb_status.add("Não realizado",1);
        cb_status.add("Realizado",2);
        cb_status.add("Entregue",3);
        // A new event starts with the first entry, code 1.
        cb_status.selectFirst();
        
        tf_codigo.setValor(0);
        ta_descricao.setText("");
        ta_despesas.setText("");
        ta_local.setText("");
        ta_observacao.setText("");
        ta_servico.setText("");

        // Both dates default to what DataWrapper returns for the start and the end of the month.
        dp_realizacao.setValue(DataWrapper.getInicioDoMes());
        dp_fechamento.setValue(DataWrapper.getFimDoMes());
        tf_cliente.setValor(0);
        tf_vendedor.setValor(0);
    }

    @Override
    protected void iniciarTextFields()
    {

    }

    @Override
    public void close()
    {
        super.close(true);
    }

    /**
     * Builds a Model from the current widget values without the event code, which handleSalvar
     * receives as a separate column argument. It returns null only if verificarCampos rejects the
     * input.
     */
    @Override
    public Model getModelFinal()
    {
        if (!verificarCampos())
        {
            return null;
        }
        
        // The model is built for the event table, matching the event columns written below.
        Model modelFinal = new Model(Mdl_Tables.eventos);
       
        // The integer mapped in iniciarComponentes is stored, not the display text.
        modelFinal.put(Mdl_Col_eventos.i_eve_status, cb_status.getSelectedValue());
        modelFinal.put(Mdl_Col_eventos.s_eve_descricao, ta_descricao.getText());
        modelFinal.put(Mdl_Col_eventos.s_eve_servico, ta_servico.getText());
        modelFinal.put(Mdl_Col_eventos.s_eve_obs, ta_observacao.getText());
        modelFinal.put(Mdl_Col_eventos.s_eve_despesas, ta_despesas.getText());
        modelFinal.put(Mdl_Col_eventos.s_eve_local, ta_local.getText());
        modelFinal.put(Mdl_Col_eventos.d_eve_data_realizacao, dp_realizacao.getValue());
        modelFinal.put(Mdl_Col_eventos.d_eve_data_fechamento, dp_fechamento.getValue());
        // Client and seller go in as the numeric codes typed in their fields, into the acl and tve
        // columns.
        modelFinal.put(Mdl_Col_eventos.i_eve_codigo_acl, tf_cliente.getValor());
        modelFinal.put(Mdl_Col_eventos.i_eve_codigo_tve, tf_vendedor.getValor());
        
        return modelFinal;
    }

    /**
     * Returns true for every input, so getModelFinal as shown always builds a model.
     */
    private boolean verificarCampos()
    {
        return true;
    }

    /**
     * Throws on any call, so the form opens only through showAndWaitRetorno, which sets
     * modelInicial first.
     */
    @Override
    @Deprecated
    public void show()
    {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.show()");
    }

    /**
     * Throws on any call, like show(). The int-taking entry point that does work is
     * showAndWaitRetorno.
     */
    @Deprecated
    public void showAndWait(int codigo)
    {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.showAndWait()");
    }

    /**
     * Opens the form modally and returns codRetorno once it closes. For example, codigo 7 loads
     * the eventos row whose code equals 7, and codigo 0 or below opens a blank form. parametros is
     * not read.
     */
    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros)
    {
        if(codigo > 0)
        {
            Dao_Select ds = new Dao_Select(Mdl_Tables.eventos);
            
            ds.addWhere(null, Mdl_Col_eventos.i_eve_codigo, Tipo_Operacao.IGUAL, codigo);
            
            try
            {
                // If the select returns no rows, get(0) throws and the catch below handles it.
                modelInicial = ds.select().get(0);
            }
            catch (NoQueryException | IndexOutOfBoundsException ex)
            {
                // After the error message the form is not opened and the caller gets the current
                // return code.
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return codRetorno;
            }
        }
        else
        {
            // For a new event, handleSalvar receives this empty Model, and the widgets are left
            // untouched.
            modelInicial = new Model();
            super.showAndWait();
            return codRetorno;
        }
        
        // Only a loaded row reaches here, so the fields are filled from its values; new records
        // keep the defaults set in iniciarComponentes.
        cb_status.selectValue(modelInicial.getInteger(Mdl_Col_eventos.i_eve_status));
        ta_descricao.setText(modelInicial.get(Mdl_Col_eventos.s_eve_descricao));
        ta_servico.setText(modelInicial.get(Mdl_Col_eventos.s_eve_servico));
        ta_observacao.setText(modelInicial.get(Mdl_Col_eventos.s_eve_obs));
        ta_local.setText(modelInicial.get(Mdl_Col_eventos.s_eve_local));
        ta_despesas.setText(modelInicial.get(Mdl_Col_eventos.s_eve_despesas));
        // Read as LocalDate, the type the date pickers hold.
        dp_realizacao.setValue(modelInicial.getLocalDate(Mdl_Col_eventos.d_eve_data_realizacao));
        dp_fechamento.setValue(modelInicial.getLocalDate(Mdl_Col_eventos.d_eve_data_fechamento));
        tf_cliente.setValor(modelInicial.getInteger(Mdl_Col_eventos.i_eve_codigo_acl));
        tf_vendedor.setValor(modelInicial.getInteger(Mdl_Col_eventos.i_eve_codigo_tve));
        
        // Blocks until the window closes. A save made while it was open has already set
        // codRetorno.
        super.showAndWait();
        return codRetorno;
    }
}
