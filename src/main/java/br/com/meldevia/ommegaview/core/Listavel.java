/*
 * Shared behaviour for list screens whose controllers show a CustomTableView of models.
 * Implementors hold a return code and a blocking show call, while the static helpers wire double
 * clicks to buttons and implement the select, register/edit and delete actions. Each action helper
 * first reads the selected row and shows a nothing-selected message when there is none. Selecting
 * stores a code on the controller and closes it, while editing and deleting end with a table reset
 * when the registration screen reports a positive return or the delete succeeds.
 */
package br.com.meldevia.ommegaview.core;

import br.com.meldevia.noquery.comunicacao.Dao_Delete;
import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.util.ParametroPesquisa;

import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;

public interface Listavel {

    /**
     * Receives the code chosen by handleSelecionar just before the controller closes; for a string
     * key column that code is 1 and the key itself goes to ParametroPesquisa.
     */
    void setCodRetorno(int codRetorno);
    
    int showAndWaitRetorno(Object... parametros);

    static void iniciarDoisCliquesTabelaSelecionar(CustomTableView<? extends Model> tabela, MaterialButton btn_selecionar){
        iniciarDoisCliquesTabela(tabela, btn_selecionar, null);
    }

    static void iniciarDoisCliquesTabelaAlterar(CustomTableView<? extends Model> tabela, MaterialButton btn_alterar){
        iniciarDoisCliquesTabela(tabela, null, btn_alterar);

    }

    /**
     * Reacts only to double clicks and fires at most one button: the select button wins when it is
     * non-null, enabled and visible, otherwise the edit button under the same checks; a null
     * button is simply skipped.
     */
    static void iniciarDoisCliquesTabela(CustomTableView<? extends Model> tabela, MaterialButton btn_selecionar, MaterialButton btn_alterar){
        tabela.addEventHandler(MouseEvent.MOUSE_CLICKED, (var event) -> {
            if(btn_selecionar!=null && event.getClickCount()==2 && !btn_selecionar.isDisable() && btn_selecionar.isVisible()){
                btn_selecionar.fire();
            }else if(btn_alterar!=null && event.getClickCount()==2 && !btn_alterar.isDisable() && btn_alterar.isVisible()){
                btn_alterar.fire();
            }
        });
    }

    /**
     * Unlike iniciarDoisCliquesTabela, the button is not null-checked, so btn_selecionar must be
     * non-null or a double click throws a NullPointerException inside the handler.
     */
    static void iniciarDoisCliques(TableView<?> tabela, MaterialButton btn_selecionar){
        tabela.addEventHandler(MouseEvent.MOUSE_CLICKED, (var event) -> {
            if(event.getClickCount()==2 && !btn_selecionar.isDisable() && btn_selecionar.isVisible()){
                btn_selecionar.fire();
            }
        });
    }

    /**
     * The controller must also implement Listavel, since it is cast to it to store the code.
     */
    static void handleSelecionar(Controller controller, CustomTableView<? extends Model> tabela, Mdl_Col col_codigo){
        Model item = tabela.getItem();
        if(item==null){
            MensagemConfirmacaoController.criar(controller.getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }
        int codigo;
        // A string key cannot be returned as an int, so it is published through ParametroPesquisa
        // and the fixed code 1 only signals a choice; numeric keys are returned directly, e.g. a
        // row with code 42 yields 42.
        if(col_codigo.getTipo()==Tipo_Coluna.STRING){
            ParametroPesquisa.set(item.get(col_codigo));
            codigo = 1;
        }else{
            codigo = item.getInteger(col_codigo);
        }
        ((Listavel)controller).setCodRetorno(codigo);
        controller.close();
    }

    static void handleCadastrar(Controller controller, Class<? extends Controller> cadastroClasse, CustomTableView<? extends Model> tabela){
        // Delegates with code 0, which the next overload pairs with the single parameter 0.
        handleCadastrar(controller, cadastroClasse, tabela, 0);
    }

    static void handleCadastrar(Controller controller, Class<? extends Controller> cadastroClasse, CustomTableView<? extends Model> tabela, int codigo){
        handleCadastrar(controller, cadastroClasse, tabela, codigo, new Object[]{0});
    }

    /**
     * The controller built by Controller.setTela on this stage must implement Cadastravel; the
     * table is reloaded only when the screen returns a value above zero, so a return of 0 or less
     * leaves the current rows untouched.
     */
    static void handleCadastrar(Controller controller, Class<? extends Controller> cadastroClasse, CustomTableView<? extends Model> tabela, int codigo, Object... parametros){
        Controller cadastroController = Controller.setTela(cadastroClasse, controller.getStage(), false);
        if(((Cadastravel)cadastroController).showAndWaitRetorno(codigo, parametros)>0){
            tabela.reset();
        }
    }

    static void handleCadastrar(Controller controller, Class<? extends Controller> cadastroClasse, CustomTableView<? extends Model> tabela, Mdl_Col col_codigo){
        handleCadastrar(controller, cadastroClasse, tabela, col_codigo, new Object[]{0});
    }

    static void handleCadastrar(Controller controller, Class<? extends Controller> cadastroClasse, CustomTableView<? extends Model> tabela, Mdl_Col col_codigo, Object... parametros){
        Model item = tabela.getItem();
        if(item==null){
            MensagemConfirmacaoController.criar(controller.getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }
        if(col_codigo.getTipo()==Tipo_Coluna.STRING){
            // String keys are sent as code -1 with the key as the first parameter and the caller's
            // whole parameter array as the second element, not spread out; e.g. key "ABC" with
            // parametros {0} gives {"ABC", {0}}.
            handleCadastrar(controller, cadastroClasse, tabela, -1, new Object[]{item.get(col_codigo), parametros});
        }else{
            // Numeric keys travel as the code itself, with the caller's parameters passed on
            // unchanged.
            handleCadastrar(controller, cadastroClasse, tabela, item.getInteger(col_codigo), parametros);
        }
    }

    static void handleExcluir(Controller controller, CustomTableView<? extends Model> tabela, Mdl_Col col_codigo){
        Model item = tabela.getItem();
        if(item==null){
            MensagemConfirmacaoController.criar(controller.getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }
        OmmegaLog.debug(item);
        
        // Any answer other than SIM returns before a delete is built.
        if(MensagemConfirmacaoController.criar(controller.getStage()).showAndWait(TipoMensagem.EXCLUIR)!=TipoBotao.SIM) return;
        
        // Deletes from the key column's table every row whose key equals the selected row's value,
        // so a non-unique column removes all matching rows.
        Dao_Delete delete = new Dao_Delete(col_codigo.getTable());
        delete.addWhere(null, col_codigo, Tipo_Operacao.IGUAL, item.get(col_codigo));
        try {
            delete.delete();
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(controller.getStage()).showAndWait(TipoMensagem.NAO_PODE_EXCLUIR, ex);
            return;
        }
        MensagemConfirmacaoController.criar(controller.getStage()).showAndWait(TipoMensagem.SUCESSO_EXCLUIR);
        tabela.reset();
    }
}
