/*
 * Sets one NCM code on every product in the list passed to showAndWait(List). Saving checks that
 * the field is not blank, asks for confirmation, then updates i_apr_codigo_cnm for each product
 * inside one transaction. The transaction is committed, a success message is shown and the window
 * closes. If any update throws NoQueryException, the transaction is rolled back and the error is
 * shown in a dialog.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

public class AlteraNCMController extends Controller {

    @FXML private TextFieldValor<String> tf_ncm;
    @FXML private MaterialButton btn_ncm;
    @FXML private MaterialButton btn_salvar;
    @FXML private LabelValor<String> lb_ncm;
    @FXML private MaterialButton btn_sair;

    private int codRetorno = 0;
    /**
     * showAndWait(List) replaces this list. With the default empty list, saving commits no
     * changes.
     */
    List<Model> listaProdutos = new ArrayList<>();

    @Override
    public void init() {
        setTitulo("Alteração de NCM");
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_salvar, this::handleSalvar, KeyCode.F5);
        addButton(btn_sair, this::close, KeyCode.F12, KeyCode.ESCAPE);
        TipoHandle.NCM.setCustom(this, tf_ncm, btn_ncm, lb_ncm);
    }

    @Override
    protected void iniciarComponentes() {
        tf_ncm.setValor("");
    }

    private void handleSalvar() {
        if(!verificaCampos()){
            return;
        }

        handleAlteracao();
    }

    /**
     * A blank value, empty or whitespace only, stops the save without any message or field marker.
     */
    private boolean verificaCampos() {
        if(tf_ncm.getValor().isBlank()){
            return false;
        }

        return true;
    }

    /**
     * All updates share the transaction opened here. If the second of three products fails,
     * rollback also undoes the first. The loop stops at the failing product, so the third is never
     * tried.
     */
    private void handleAlteracao() {
        if(!mensagemConfirmacaoAlterar()){
            return;
        }
        try {
            Conexao.conectar();
            Conexao.begin();
            
            for(Model model : listaProdutos){
                int codProduto = model.getInteger(Mdl_Col_aprodutos.ccodproduto);
                
                updateTabelaAprodutos(codProduto);
            }

            Conexao.commit();
            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.SUCESSO).showAndWait("Sucesso ao salvar recursos.");
            close();

        } catch (NoQueryException ex) {
            Conexao.rollback();
            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.AVISO).showAndWait(ex.getMessage());
        }
    }

    /**
     * Only i_apr_codigo_cnm changes, and only on the row whose ccodproduto equals codProduto. A
     * failure is rethrown with a prefix naming the table, and that text is what the warning dialog
     * shows.
     */
    private void updateTabelaAprodutos(int codProduto) throws NoQueryException{
        try {
            Dao_Update updateAprodutos = new Dao_Update(Mdl_Tables.aprodutos);
            updateAprodutos.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, codProduto);
            updateAprodutos.update(new Mdl_Col[]{
                Mdl_Col_aprodutos.i_apr_codigo_cnm}, new Object[]{tf_ncm.getValor()});

        } catch (NoQueryException ex) {
            throw new NoQueryException("Erro ao update dados na tabela aprodutos: %s".formatted(ex.getMessage()));
        }
    }

    /**
     * Returns true only when the answer is SIM. Any other answer cancels the save.
     */
    private boolean mensagemConfirmacaoAlterar() {
        TipoBotao sobreescrever = MensagemConfirmacaoController.criar(null).setIcone(TipoIcone.AVISO).showAndWait("Esta operação irá alterar ou incluir os registros de tributação de estado das UFs escolhidas acima de todos os produtos da lista. Tem certeza que deseja continuar?",
            TipoBotao.SIM, TipoBotao.CANCELAR);
        if (sobreescrever == TipoBotao.SIM) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The list must be stored before super.showAndWait, because the save handler reads it while
     * the window is open.
     */
    public void showAndWait(List<Model> listaProdutos) {
        this.listaProdutos = listaProdutos;
        super.showAndWait();
    }
}
