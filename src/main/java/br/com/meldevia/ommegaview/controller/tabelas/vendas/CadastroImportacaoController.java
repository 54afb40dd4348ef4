/*
 * Edits one nfe_importacao row in a modal form, covering the s_nfi_uf_desembaraco,
 * s_nfi_local_desembaraco and s_nfi_codigo_exportador columns. showAndWaitRetorno loads the row
 * for a positive code or starts an empty Model, copies its values into the combo and text fields,
 * then blocks until the window closes. Saving hands the controller, the i_nfi_codigo column and
 * modelInicial to Cadastravel.handleSalvar, which reads the edited values through getModelFinal.
 * The int it returns is kept in codRetorno and becomes the method's result.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas;

import br.com.meldevia.mkcode.models.Mdl_Col_nfe_importacao;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxUF;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

public class CadastroImportacaoController extends Controller implements Cadastravel
{

    @FXML
    private TextFieldValor<Integer> tf_codigo;
    
    @FXML
    private TextFieldValor<Integer> tf_codigoImportacao;
    
    @FXML
    private TextFieldValor<String> tf_localEmbarque;
    
    @FXML
    private ComboBoxValor<String,String> cb_ufEmbarque;

    
    @FXML
    private MaterialButton btn_salvar;
    
    @FXML
    private MaterialButton btn_cancelar;
    
    /**
     * The loaded row, or an empty Model for a new record. Both the widget filling and handleSalvar
     * read it.
     */
    private Model modelInicial;
    
    /**
     * Set only by the save action and returned by every path of showAndWaitRetorno, so it is 0
     * when nothing was saved.
     */
    private int codRetorno = 0;

    @Override
    public void init()
    {
        setTitulo("Cadastro de Importação");
        tf_codigo.setDisable(true);
    }

    @Override
    protected void iniciarBotoes()
    {
        // Save, also bound to F5, is keyed on i_nfi_codigo and keeps the helper's result.
        addButton(btn_salvar, () -> codRetorno = Cadastravel.handleSalvar(this, Mdl_Col_nfe_importacao.i_nfi_codigo, modelInicial), KeyCode.F5);
        addButton(btn_cancelar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarComponentes()
    {
        // The UF choices are all ItemComboboxUF.values(), and the first one is preselected.
        cb_ufEmbarque.getItems().addAll(ItemComboboxUF.values());
        cb_ufEmbarque.selectFirst();
        
        tf_codigo.setValor(0);
        // Starts at 0, and this value is saved into s_nfi_codigo_exportador.
        tf_codigoImportacao.setValor(0);
        tf_localEmbarque.setValor("");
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

    @Override
    public Model getModelFinal()
    {
        if (!verificarCampos())
        {
            return null;
        }
        
        // The model targets nfe_importacao, matching the import columns written.
        Model modelFinal = new Model(Mdl_Tables.nfe_importacao);
       
        // The widgets named for embarque feed this table's desembaraco columns.
        modelFinal.put(Mdl_Col_nfe_importacao.s_nfi_uf_desembaraco, cb_ufEmbarque.getSelectedValue());
        modelFinal.put(Mdl_Col_nfe_importacao.s_nfi_local_desembaraco, tf_localEmbarque.getValor());
        // The exporter code column receives the Integer value of tf_codigoImportacao.
        modelFinal.put(Mdl_Col_nfe_importacao.s_nfi_codigo_exportador, tf_codigoImportacao.getValor());

        return modelFinal;
    }

    /**
     * Returns true for every input, so getModelFinal always returns a model.
     */
    private boolean verificarCampos()
    {
        return true;
    }

    @Override
    @Deprecated
    public void show()
    {
        // Throws on any call, so the form is opened only through showAndWaitRetorno.
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.show()");
    }

    @Deprecated
    public void showAndWait(int codigo)
    {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.showAndWait()");
    }

    /**
     * For example, codigo 5 loads the row with i_nfi_codigo 5, while codigo 0 starts an empty
     * record. Either way codRetorno is returned after the window closes, and parametros is not
     * read.
     */
    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros)
    {
        if(codigo > 0)
        {
            Dao_Select ds = new Dao_Select(Mdl_Tables.nfe_importacao);
            
            ds.addWhere(null, Mdl_Col_nfe_importacao.i_nfi_codigo, Tipo_Operacao.IGUAL, codigo);
            
            try
            {
                // get(0) throws when no row matches; the form is then not opened.
                modelInicial = ds.select().get(0);
            }
            catch (NoQueryException | IndexOutOfBoundsException ex)
            {
                // After the message the form is not opened.
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return codRetorno;
            }
        }
        else
        {
            modelInicial = new Model();
        }
        
        // tf_codigoImportacao is filled from the exporter code of the loaded record.
        cb_ufEmbarque.selectValue(modelInicial.get(Mdl_Col_nfe_importacao.s_nfi_uf_desembaraco));
        tf_codigoImportacao.setValor(modelInicial.getInteger(Mdl_Col_nfe_importacao.s_nfi_codigo_exportador));
        tf_codigo.setValor(modelInicial.getInteger(Mdl_Col_nfe_importacao.i_nfi_codigo));
        tf_localEmbarque.setValor(modelInicial.get(Mdl_Col_nfe_importacao.s_nfi_local_desembaraco));

        // Blocks until the window closes, by which time any save has set codRetorno.
        super.showAndWait();
        return codRetorno;
    }
}
