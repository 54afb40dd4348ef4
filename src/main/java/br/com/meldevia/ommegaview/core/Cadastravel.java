/*
 * Defines a contract for register screens that expose the model built from their fields, plus
 * static helpers those screens share to cancel and to save. The save helpers cast the given
 * Controller to Cadastravel, so only controllers implementing this interface may be passed. They
 * read getModelFinal, choose insert or update from the primary key in the initial model, and run
 * the write in a transaction. On success they confirm to the user and close the screen.
 */
package br.com.meldevia.ommegaview.core;

import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;

/**
 * Interface que permite ser cadastrável
 */
public interface Cadastravel {

    int showAndWaitRetorno(int codigo, Object... parametros);

    /**
     * A null result makes both save helpers return 0 without touching the database.
     */
    Model getModelFinal();

    /**
     * Closes the screen only when the user answers SIM to the cancel confirmation.
     */
    static void handleCancelar(Controller controller) {
        if (MensagemConfirmacaoController.criar(controller.getStage()).showAndWait(TipoMensagem.CANCELAR) == TipoBotao.SIM) {
            controller.close(false);
        }
    }

    /**
     * For keys held as text: an empty key value in model_inicial means insert, otherwise update,
     * and the database work itself is left to the callbacks. The callback's result is returned,
     * and it stays 0 when the final model is null or the callback throws.
     */
    static int handleSalvarString(Controller controller, Mdl_Col primary_key, Model model_inicial, InsertAndUpdate insertAndUpdate) {
        int retorno = 0;
        Model model_final = ((Cadastravel) controller).getModelFinal();
        if (model_final == null) {
            return retorno;
        }
        try {
            Conexao.conectar();
            Conexao.begin();
            
            TipoMensagem tipoMensagem;

            if (model_inicial.get(primary_key).isEmpty()) {
                retorno = insertAndUpdate.insert();
                tipoMensagem = TipoMensagem.SUCESSO_SALVAR;
            } else {
                retorno = insertAndUpdate.update();
                tipoMensagem = TipoMensagem.SUCESSO_ALTERAR;
            }

            // The commit comes before the success message, so the dialog appears only after the
            // change is stored; any exception rolls back and leaves the screen open.
            Conexao.commit();

            MensagemConfirmacaoController.criar(controller.getStage()).showAndWait(tipoMensagem);
            controller.close(false);

        } catch (Exception ex) {
            Conexao.rollback();
            MensagemConfirmacaoController.criar(controller.getStage()).showAndWait(ex);
        }
        return retorno;
    }

    /**
     * For numeric keys: a key of 0 or less in model_inicial means insert through Dao_Insert, whose
     * returned code is passed back; otherwise the row is updated and its existing key is returned.
     */
    static int handleSalvar(Controller controller, Mdl_Col primary_key, Model model_inicial) {
        Model model_final = ((Cadastravel) controller).getModelFinal();
        if (model_final == null) {
            return 0;
        }
        int codigo = 0;
        try {
            Conexao.conectar();
            Conexao.begin();

            TipoMensagem tipoMensagem;

            if (model_inicial.getInteger(primary_key) <= 0) {
                Dao_Insert insert = new Dao_Insert(primary_key.getTable());
                insert.setPrimaryKey(primary_key);
                codigo = insert.insert(model_final);
                tipoMensagem = TipoMensagem.SUCESSO_SALVAR;
            } else {
                tipoMensagem = TipoMensagem.SUCESSO_ALTERAR;

                codigo = model_inicial.getInteger(primary_key);

                Dao_Update update = new Dao_Update(primary_key.getTable());
                
                Object aux;
                
                // The WHERE value keeps the column's type: a STRING key uses the raw value, and
                // any other type uses the integer value.
                if(primary_key.getTipo() == Tipo_Coluna.STRING) {
                    aux = model_inicial.get(primary_key);
                } else {
                    aux = model_inicial.getInteger(primary_key);
                }
                
                update.addWhere(null, primary_key, Tipo_Operacao.IGUAL, aux);
                update.update(model_inicial, model_final);
            }

            Conexao.commit();

            MensagemConfirmacaoController.criar(controller.getStage()).showAndWait(tipoMensagem);
            controller.close(false);
        } catch (NoQueryException ex) {
            Conexao.rollback();
            MensagemConfirmacaoController.criar(controller.getStage()).showAndWait(ex);
        }
        return codigo;
    }

    /**
     * Callbacks for handleSalvarString: each returns the code reported as the save result, and may
     * throw to make the helper roll back.
     */
    public interface InsertAndUpdate {

        int insert() throws Exception;

        int update() throws Exception;
    }
}
