/*
 * Edits one nfe_exportacao row in a modal form, covering its s_nfs_uf_embarque and
 * s_nfs_local_embarque columns. showAndWaitRetorno loads the row for a positive code or starts an
 * empty Model, copies its values into the widgets in both cases, and blocks until the window
 * closes. The save action passes the controller, the code column and modelInicial to
 * Cadastravel.handleSalvar, which reads the edited values through getModelFinal. Its result is
 * stored in codRetorno and returned.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas;

import br.com.meldevia.mkcode.models.Mdl_Col_nfe_exportacao;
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

public class CadastroExportacaoController extends Controller implements Cadastravel
{

    @FXML
    private TextFieldValor<Integer> tf_codigo;
    
    @FXML
    private TextFieldValor<String> tf_localEmbarque;
    
    @FXML
    private ComboBoxValor<String,String> cb_ufEmbarque;

    
    @FXML
    private MaterialButton btn_salvar;
    
    @FXML
    private MaterialButton btn_cancelar;
    
    /**
     * Holds the loaded row, or an empty Model for a new record. The widgets are filled from it and
     * handleSalvar receives it.
     */
    private Model modelInicial;
    
    /**
     * Stays 0 until a save through handleSalvar sets it. Every return of showAndWaitRetorno hands
     * it back.
     */
    private int codRetorno = 0;

    @Override
    public void init()
    {
        setTitulo("Cadastro de Exportação");
        tf_codigo.setDisable(true);
    }

    @Override
    protected void iniciarBotoes()
    {
        // F5 or a click saves through Cadastravel, keyed on i_nfs_codigo, and the int result is
        // kept for the caller.
        addButton(btn_salvar, () -> codRetorno = Cadastravel.handleSalvar(this, Mdl_Col_nfe_exportacao.i_nfs_codigo, modelInicial), KeyCode.F5);
        addButton(btn_cancelar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarComponentes()
    {
        // Fills the combo with all ItemComboboxUF.values() in their array order, and the first
        // becomes the default.
        cb_ufEmbarque.getItems().addAll(ItemComboboxUF.values());
        cb_ufEmbarque.selectFirst();
        
        tf_codigo.setValor(0);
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
        
        // The code column is not written here because handleSalvar gets it as its own argument.
        Model modelFinal = new Model(Mdl_Tables.nfe_exportacao);
       
        // The UF is stored as the combo's String value, the same form that selectValue uses when
        // loading.
        modelFinal.put(Mdl_Col_nfe_exportacao.s_nfs_uf_embarque, cb_ufEmbarque.getSelectedValue());
        modelFinal.put(Mdl_Col_nfe_exportacao.s_nfs_local_embarque, tf_localEmbarque.getValor());
        
        return modelFinal;
    }

    private boolean verificarCampos()
    {
        return true;
    }

    @Override
    @Deprecated
    public void show()
    {
        // Throws on any call. Opening goes through showAndWaitRetorno, which prepares
        // modelInicial.
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.show()");
    }

    @Deprecated
    public void showAndWait(int codigo)
    {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.showAndWait()");
    }

    /**
     * A positive codigo loads that row and anything else starts a new record. In both cases the
     * caller receives codRetorno, which is 0 if no save happened.
     */
    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros)
    {
        if(codigo > 0)
        {
            Dao_Select ds = new Dao_Select(Mdl_Tables.nfe_exportacao);
            ds.addWhere(null, Mdl_Col_nfe_exportacao.i_nfs_codigo, Tipo_Operacao.IGUAL, codigo);
            
            try
            {
                // An empty result makes get(0) throw; the form is then not opened.
                modelInicial = ds.select().get(0);
            }
            catch (NoQueryException | IndexOutOfBoundsException ex)
            {
                // On a query error the form is not opened either.
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return codRetorno;
            }
        }
        else
        {
            modelInicial = new Model();
        }
        
        // The fields are filled on both paths, so for a new record these reads come from the empty
        // Model rather than from the defaults set in iniciarComponentes.
        cb_ufEmbarque.selectValue(modelInicial.get(Mdl_Col_nfe_exportacao.s_nfs_uf_embarque));
        // tf_codigo shows the loaded code, and because init disables it, it stays display-only.
        tf_codigo.setValor(modelInicial.getInteger(Mdl_Col_nfe_exportacao.i_nfs_codigo));
        tf_localEmbarque.setValor(modelInicial.get(Mdl_Col_nfe_exportacao.s_nfs_local_embarque));

        // Blocks until the window closes. Any save done meanwhile has set codRetorno.
        super.showAndWait();
        return codRetorno;
    }
}
