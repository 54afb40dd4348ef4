/*
 * Shows one audit log row read-only in a dialog. showAndWait(codigo) queries the log table for
 * that code, fills the code and table fields and the before/after text areas, then opens the
 * window. init only sets the title, blank defaults and the exit button on F12 or Escape, so a code
 * of 0 opens an empty view.
 */
package br.com.meldevia.ommegaview.controller.configuracoes;

import br.com.meldevia.mkcode.models.Mdl_Col_log;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import javafx.fxml.FXML;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;

public class AuditoriaDetalheController extends Controller {

    @FXML private TextFieldValor<Integer> tf_codigo;
    @FXML private TextFieldValor<String> tf_tabela;
    @FXML private TextArea ta_antes;
    @FXML private TextArea ta_depois;
    
    @FXML private MaterialButton btn_sair;
    
    @Override
    public void init(){
        setTitulo("Detalhes Auditoria");
        
        tf_codigo.setValor(0);
        tf_tabela.setValor("");
        
        addButton(btn_sair,this::close,KeyCode.F12,KeyCode.ESCAPE);
    }
    
    /**
     * Loading runs before super.showAndWait so the fields are filled when the window appears. A
     * query failure shows the access-error message, and the dialog still opens afterwards with the
     * init defaults.
     */
    public void showAndWait(int codigo) {
        if(codigo != 0){
            Dao_Select ds = new Dao_Select(Mdl_Tables.log);
            ds.addWhere(null, Mdl_Col_log.codigo, Tipo_Operacao.IGUAL, codigo);
            try {
                // Only the four displayed columns are selected, and the first row returned is
                // used.
                Model registro = ds.select(Mdl_Col_log.codigo,Mdl_Col_log.tabela,Mdl_Col_log.antes,Mdl_Col_log.depois).get(0);
                tf_codigo.setValor(registro.getInteger(Mdl_Col_log.codigo));
                tf_tabela.setValor(registro.get(Mdl_Col_log.tabela));
                // uma linha por campo para facilitar a leitura
                ta_antes.setText(registro.get(Mdl_Col_log.antes).replace(";", ";\n"));
                // A stored value such as a=1;b=2 is shown as a=1; and b=2 on two lines.
                ta_depois.setText(registro.get(Mdl_Col_log.depois).replace(";", ";\n"));
                
            } catch (NoQueryException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO.toString(),ex);
            }
        }else{
            tf_codigo.setValor(0);
        }
        
        super.showAndWait();
    }
}
