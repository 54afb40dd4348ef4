/*
 * Edits the prices of one product. A product is chosen either by typing a code, which a database
 * function resolves, or by picking it from a product list dialog. Its row is then loaded into
 * produtoInicial and copied to the fields and labels. An optional price-table dialog returns table
 * and discount values, which are held in valoresTabPreco until saving. Saving validates the
 * fields, checks that the code on screen still matches the loaded row, then inserts a history row
 * and updates the product row in one transaction, rolling both back on failure.
 */
package br.com.meldevia.ommegaview.controller.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_ahistorico;
import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.funcao.Funcao;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

public class AlteracaoPrecosProdutoController extends Controller {

    @FXML private TextFieldValor<String> tf_produto;
    @FXML private MaterialButton btn_produto;
    
    @FXML private LabelValor<Double> lb_estoqueAtual;
    @FXML private LabelValor<String> lb_descricao;
    @FXML private LabelValor<String> lb_referencia;
    @FXML private LabelValor<String> lb_unidade;
    
    @FXML private TextFieldValor<Double> tf_precoVenda;
    @FXML private TextFieldValor<Double> tf_precoCompra;
    @FXML private TextFieldValor<Double> tf_precoCusto;
    @FXML private TextFieldValor<Double> tf_precoMinimo;
    @FXML private TextFieldValor<Double> tf_precoPadrao;
    
    @FXML private MaterialButton btn_tabelaPrecos;
    @FXML private MaterialButton btn_salvar;
    @FXML private MaterialButton btn_sair;
    
    /**
     * Row as last read from the database. It is used as the before-image for the update and as the
     * reference for the code check in handleSalvar. It is null until the first load or clear, and
     * is replaced by an empty aprodutos model when the screen is cleared or a new load starts.
     */
    private Model produtoInicial;
    
    /**
     * Table and discount values returned by the price-table dialog. Null means the dialog was not
     * used for the current product, and then no table column is put into produtoNovo.
     */
    private Model valoresTabPreco = null;
    
    @Override
    public void init() {
        setTitulo("Alteração de Preços");
    }

    @Override
    protected void iniciarBotoes() {
        // Only the table and save buttons get keyboard shortcuts, F4 and F5; the product search
        // button is mouse-only.
        addButton(btn_produto, this::buscarProdutoBotao);
        addButton(btn_tabelaPrecos, this::handleTabPrecos, KeyCode.F4);
        addButton(btn_salvar, this::handleSalvar, KeyCode.F5);
        addButtonSair(btn_sair);
    }

    @Override
    protected void iniciarTextFields() {
        // All five price fields use currency formatting with 4 decimal places, so stored prices
        // keep more precision than cents.
        tf_precoVenda.setFormatacao(Formatacao.REAIS, 4);
        tf_precoCompra.setFormatacao(Formatacao.REAIS, 4);
        tf_precoCusto.setFormatacao(Formatacao.REAIS, 4);
        tf_precoMinimo.setFormatacao(Formatacao.REAIS, 4);
        tf_precoPadrao.setFormatacao(Formatacao.REAIS, 4);
        
        // Starting with a blank code and zero prices means the isBlank and less-than-zero checks
        // have a value to read before any product is loaded.
        tf_produto.setValor("");
        tf_precoVenda.setValor(0.0);
        tf_precoCompra.setValor(0.0);
        tf_precoCusto.setValor(0.0);
        tf_precoMinimo.setValor(0.0);
        tf_precoPadrao.setValor(0.0);
        
        // Confirming the code field runs the typed-code lookup; editing the text alone does not
        // reload the product.
        tf_produto.setAction(this::buscarProdutoDigitado);
    }

    @Override
    protected void iniciarComponentes() {
        // The stock label shows a plain number with 4 decimals rather than currency.
        lb_estoqueAtual.setFormatacao(Formatacao.VALOR, 4);
        
        lb_estoqueAtual.setValor(0.0);
        lb_descricao.setValor("");
        lb_referencia.setValor("");
        lb_unidade.setValor("");
    }
    
    private void handleTabPrecos() {
        // Only a blank code is rejected here; a typed but unconfirmed code still passes, and the
        // dialog then gets whatever row produtoInicial holds.
        if(tf_produto.getValor().isBlank()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhum produto selecionado.");
        }
        else {
            // The dialog receives the loaded product and the sale price currently on screen, so
            // the tables it computes are based on any unsaved edit of tf_precoVenda. Its result is
            // kept until save and is cleared when another product is loaded.
            valoresTabPreco = setTela(ManipulacaoTabelaPrecosController.class, stage).showAndWaitRetorno(produtoInicial, tf_precoVenda.getValor());
        }
    }
    
    private void handleSalvar() {  
        // Validation runs before the product check so that every invalid field is marked, even
        // when no product is loaded.
        if(!verificaCadastro()) {
            return;
        }
        
        // Rejects a code edited after loading without confirming it. For example, with product
        // "123" loaded and "124" typed but not confirmed, the codes differ and nothing is written.
        // This keeps the update's WHERE code and the before-image on the same row.
        if(produtoInicial == null || !tf_produto.getValor().equals(produtoInicial.get(Mdl_Col_aprodutos.ccodproduto))) {
            Efeito.validaCampo(tf_produto, "Selecione um produto");
            return;
        }
        
        // Audit row for the change: product code, operator, user, company, current date and time,
        // description from the loaded row, and the new prices from the fields.
        Model ahistorico = new Model(Mdl_Tables.ahistorico);
        ahistorico.put(Mdl_Col_ahistorico.cprohistorico, tf_produto.getValor());
        ahistorico.put(Mdl_Col_ahistorico.ctipphistorico, 0);
        ahistorico.put(Mdl_Col_ahistorico.copcadhistorico, Globais.getInteger(Glo.OPERADOR));
        ahistorico.put(Mdl_Col_ahistorico.cuscadhistorico, Globais.getString(Glo.USUARIO));
        ahistorico.put(Mdl_Col_ahistorico.cdtcahistorico, DataWrapper.getDataAtualToString());
        ahistorico.put(Mdl_Col_ahistorico.chocahistorico, Utilitarios.getHoraAtual());
        ahistorico.put(Mdl_Col_ahistorico.cemphistorico, Globais.getInteger(Glo.COD_EMPR));
        ahistorico.put(Mdl_Col_ahistorico.cdeshistorico, produtoInicial.get(Mdl_Col_aprodutos.cdesproduto));
        // The column is put explicitly as null, so the history model carries it with no value.
        ahistorico.put(Mdl_Col_ahistorico.ccfohistorico, null);
        ahistorico.put(Mdl_Col_ahistorico.prec_mim_produto, tf_precoMinimo.getValor());
        // The same current date string is stored both here and in the creation date above.
        ahistorico.put(Mdl_Col_ahistorico.cemihistorico, DataWrapper.getDataAtualToString());
        ahistorico.put(Mdl_Col_ahistorico.ctiphistorico, "A");// A de alteração
        ahistorico.put(Mdl_Col_ahistorico.cbaiesthistorico, 0);
        ahistorico.put(Mdl_Col_ahistorico.cvlqhistorico, tf_precoVenda.getValor());
        ahistorico.put(Mdl_Col_ahistorico.cvcohistorico, tf_precoCompra.getValor());
        ahistorico.put(Mdl_Col_ahistorico.cvcuhistorico, tf_precoCusto.getValor());
        // Read back from the model, so this column gets exactly the sale price put a few lines
        // above.
        ahistorico.put(Mdl_Col_ahistorico.cvbrhistorico, ahistorico.get(Mdl_Col_ahistorico.cvlqhistorico));
        
        ahistorico.put(Mdl_Col_ahistorico.s_ahi_operacao, "A");
        ahistorico.put(Mdl_Col_ahistorico.cmothistorico, "ALTERAÇÃO DE PREÇO");
        
        // Holds the product code, the update audit columns and the five prices from the fields.
        // Description, unit, reference and stock are not put, so this screen does not supply new
        // values for them.
        Model produtoNovo = new Model(Mdl_Tables.aprodutos);
        produtoNovo.put(Mdl_Col_aprodutos.ccodproduto, tf_produto.getValor());
        produtoNovo.put(Mdl_Col_aprodutos.copatuproduto, Globais.getInteger(Glo.OPERADOR));
        produtoNovo.put(Mdl_Col_aprodutos.cusatuproduto, Globais.getString(Glo.USUARIO));
        produtoNovo.put(Mdl_Col_aprodutos.cdtatuproduto, DataWrapper.getDataAtualToString());
        produtoNovo.put(Mdl_Col_aprodutos.choatuproduto, Utilitarios.getHoraAtual());
        produtoNovo.put(Mdl_Col_aprodutos.cpveproduto, tf_precoVenda.getValor());
        produtoNovo.put(Mdl_Col_aprodutos.cpcuproduto, tf_precoCusto.getValor());
        produtoNovo.put(Mdl_Col_aprodutos.cpcoproduto, tf_precoCompra.getValor());
        produtoNovo.put(Mdl_Col_aprodutos.preco_minimo, tf_precoMinimo.getValor());
        produtoNovo.put(Mdl_Col_aprodutos.preco_padrao, tf_precoPadrao.getValor());
        
        // Table and discount values are only written when the dialog returned a result for the
        // product currently loaded; loading another product resets the field to null.
        if(valoresTabPreco != null) {
            produtoNovo.put(Mdl_Col_aprodutos.ctab1produto, valoresTabPreco.getDouble(Mdl_Col_aprodutos.ctab1produto));
            produtoNovo.put(Mdl_Col_aprodutos.ctab2produto, valoresTabPreco.getDouble(Mdl_Col_aprodutos.ctab2produto));
            produtoNovo.put(Mdl_Col_aprodutos.ctab3produto, valoresTabPreco.getDouble(Mdl_Col_aprodutos.ctab3produto));
            produtoNovo.put(Mdl_Col_aprodutos.n_apr_tabela4, valoresTabPreco.getDouble(Mdl_Col_aprodutos.n_apr_tabela4));
            produtoNovo.put(Mdl_Col_aprodutos.n_apr_tabela5, valoresTabPreco.getDouble(Mdl_Col_aprodutos.n_apr_tabela5));
            produtoNovo.put(Mdl_Col_aprodutos.n_apr_tabela6, valoresTabPreco.getDouble(Mdl_Col_aprodutos.n_apr_tabela6));
            produtoNovo.put(Mdl_Col_aprodutos.n_apr_tabela7, valoresTabPreco.getDouble(Mdl_Col_aprodutos.n_apr_tabela7));
            produtoNovo.put(Mdl_Col_aprodutos.n_apr_tabela8, valoresTabPreco.getDouble(Mdl_Col_aprodutos.n_apr_tabela8));
            produtoNovo.put(Mdl_Col_aprodutos.n_apr_tabela9, valoresTabPreco.getDouble(Mdl_Col_aprodutos.n_apr_tabela9));
            produtoNovo.put(Mdl_Col_aprodutos.n_apr_tabela10, valoresTabPreco.getDouble(Mdl_Col_aprodutos.n_apr_tabela10));
            produtoNovo.put(Mdl_Col_aprodutos.n_apr_desconto_tabela1, valoresTabPreco.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela1));
            produtoNovo.put(Mdl_Col_aprodutos.n_apr_desconto_tabela2, valoresTabPreco.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela2));
            produtoNovo.put(Mdl_Col_aprodutos.n_apr_desconto_tabela3, valoresTabPreco.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela3));
            produtoNovo.put(Mdl_Col_aprodutos.n_apr_desconto_tabela4, valoresTabPreco.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela4));
            produtoNovo.put(Mdl_Col_aprodutos.n_apr_desconto_tabela5, valoresTabPreco.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela5));
            produtoNovo.put(Mdl_Col_aprodutos.n_apr_desconto_tabela6, valoresTabPreco.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela6));
            produtoNovo.put(Mdl_Col_aprodutos.n_apr_desconto_tabela7, valoresTabPreco.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela7));
            produtoNovo.put(Mdl_Col_aprodutos.n_apr_desconto_tabela8, valoresTabPreco.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela8));
            produtoNovo.put(Mdl_Col_aprodutos.n_apr_desconto_tabela9, valoresTabPreco.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela9));
            produtoNovo.put(Mdl_Col_aprodutos.n_apr_desconto_tabela10, valoresTabPreco.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela10));
        }
        
        try {
            // The history insert and the product update share one transaction, so a failing update
            // also undoes the history row.
            Conexao.begin();
            Dao_Insert daoInsert = new Dao_Insert(Mdl_Tables.ahistorico);
            // The history table's identity column is declared as primary key for the insert.
            daoInsert.setPrimaryKey(Mdl_Col_ahistorico.cidehistorico);
            daoInsert.insert(ahistorico);

            Dao_Update daoUp = new Dao_Update(Mdl_Tables.aprodutos);
            // The filter uses the code on screen, which the earlier check has already matched to
            // produtoInicial.
            daoUp.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, tf_produto.getValor());
            // Receives the loaded row and the new values together, so the DAO has both the before
            // and after state of the product.
            daoUp.update(produtoInicial, produtoNovo);

            Conexao.commit();

            // The screen closes only after a successful commit; on error it stays open with the
            // edited values.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.SUCESSO_SALVAR);
            close();
        }
        catch(NoQueryException ex) {
            // Only NoQueryException is caught here; after the rollback an error message including
            // the exception is shown.
            Conexao.rollback();
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_SALVAR_RECURSO, ex);
        }
    }
    
    /**
     * Checks every field instead of stopping at the first error, so all bad fields are marked at
     * once. Passing null to validaCampo clears a mark left by an earlier attempt. Example: sale
     * -1.0 and cost -2.0 both get the message and false is returned, while zero prices pass.
     */
    private boolean verificaCadastro() {
        String mensagemErro = "O valor deve ser positivo.";
        
        boolean retorno = true;
        if(tf_produto.getValor().isBlank()) {
            retorno = false;
            Efeito.validaCampo(tf_produto, "Selecione um produto");
        }
        else {
            Efeito.validaCampo(tf_produto, null);
        }
        
        // Zero is accepted; only values strictly below zero fail.
        if(tf_precoVenda.getValor() < 0D) {
            retorno = false;
            Efeito.validaCampo(tf_precoVenda, mensagemErro);
        }
        else {
            Efeito.validaCampo(tf_precoVenda, null);
        }
        
        if(tf_precoCompra.getValor() < 0D) {
            retorno = false;
            Efeito.validaCampo(tf_precoCompra, mensagemErro);
        }
        else {
            Efeito.validaCampo(tf_precoCompra, null);
        }
        
        if(tf_precoCusto.getValor() < 0D) {
            retorno = false;
            Efeito.validaCampo(tf_precoCusto, mensagemErro);
        }
        else {
            Efeito.validaCampo(tf_precoCusto, null);
        }
        
        if(tf_precoMinimo.getValor() < 0D) {
            retorno = false;
            Efeito.validaCampo(tf_precoMinimo, mensagemErro);
        }
        else {
            Efeito.validaCampo(tf_precoMinimo, null);
        }
        
        if(tf_precoPadrao.getValor() < 0D) {
            retorno = false;
            Efeito.validaCampo(tf_precoPadrao, mensagemErro);
        }
        else {
            Efeito.validaCampo(tf_precoPadrao, null);
        }
        
        return retorno;
    }
    
    private void buscarProdutoBotao() {
        // Whatever the list dialog returns is turned into a string and handed to atualizarProduto,
        // which ignores "0".
        atualizarProduto(String.valueOf(setTela(ListaProdutosController.class, stage).showAndWaitRetorno()));
    }
    
    private void buscarProdutoDigitado() {
        // Confirming an empty code clears the product, its table values and every field.
        if(tf_produto.getValor().isBlank()) {
            limparCamposProduto();
            return;
        }
        try {
            // Calls the database function busca_produto with the typed text and a global search
            // setting, and takes the first result element as the product code to load.
            final String itemDigitado = new Funcao(
                    Funcao.FuncaoBanco.busca_produto,
                    new Object[]{tf_produto.getValor(), Globais.getString(Glo.s_tem_sequencia_busca_produto)}).run().get(0).toString();

            atualizarProduto(itemDigitado);
        } 
        catch(NoQueryException | NullPointerException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Produto não encontrado ou inativo.");
            limparCamposProduto();
        }
    }
    
    private void limparCamposProduto() {
        // Fields are refreshed from a fresh empty model, so they show the values getDouble and get
        // return for missing columns.
        produtoInicial = new Model(Mdl_Tables.aprodutos);
        valoresTabPreco = null;
        atualizarCamposProduto();
    }
    
    private void atualizarProduto(String cod_produto) {
        // Returns with the current product and table values untouched.
        if(cod_produto.equals("0")) {
            return;
        }
        
        // Reset before the select, so a failed select leaves an empty model and no stale table
        // values rather than the previous product.
        produtoInicial = new Model(Mdl_Tables.aprodutos);
        valoresTabPreco = null;
        
        try {            
            // Reads the product by code with only the listed columns. The table and discount
            // columns are included so that produtoInicial, passed to the tables dialog and used as
            // the update's before-image, carries them.
            produtoInicial = SelectFactory.createSelect(
                    Mdl_Col_aprodutos.ccodproduto,
                    cod_produto,
                    new Mdl_Col[] {
                        Mdl_Col_aprodutos.ccodproduto,
                        Mdl_Col_aprodutos.cpveproduto,
                        Mdl_Col_aprodutos.cpcuproduto,
                        Mdl_Col_aprodutos.cpcoproduto,
                        Mdl_Col_aprodutos.preco_minimo,
                        Mdl_Col_aprodutos.preco_padrao,
                        Mdl_Col_aprodutos.cdesproduto,
                        Mdl_Col_aprodutos.cuniproduto,
                        Mdl_Col_aprodutos.crefporduto,
                        Mdl_Col_aprodutos.cqtdproduto,
                        Mdl_Col_aprodutos.ctab1produto,
                        Mdl_Col_aprodutos.ctab2produto,
                        Mdl_Col_aprodutos.ctab3produto,
                        Mdl_Col_aprodutos.n_apr_tabela4,
                        Mdl_Col_aprodutos.n_apr_tabela5,
                        Mdl_Col_aprodutos.n_apr_tabela6,
                        Mdl_Col_aprodutos.n_apr_tabela7,
                        Mdl_Col_aprodutos.n_apr_tabela8,
                        Mdl_Col_aprodutos.n_apr_tabela9,
                        Mdl_Col_aprodutos.n_apr_tabela10,
                        Mdl_Col_aprodutos.n_apr_desconto_tabela1,
                        Mdl_Col_aprodutos.n_apr_desconto_tabela2,
                        Mdl_Col_aprodutos.n_apr_desconto_tabela3,
                        Mdl_Col_aprodutos.n_apr_desconto_tabela4,
                        Mdl_Col_aprodutos.n_apr_desconto_tabela5,
                        Mdl_Col_aprodutos.n_apr_desconto_tabela6,
                        Mdl_Col_aprodutos.n_apr_desconto_tabela7,
                        Mdl_Col_aprodutos.n_apr_desconto_tabela8,
                        Mdl_Col_aprodutos.n_apr_desconto_tabela9,
                        Mdl_Col_aprodutos.n_apr_desconto_tabela10
                            });

            // The fields are refreshed only after a successful select; on failure the message is
            // shown and the screen keeps its previous contents.
            atualizarCamposProduto();
        }
        catch(Exception ex) {
            // Every exception type, not only database errors, reaches this message.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }
    
    private void atualizarCamposProduto() {
        // The code field is overwritten with the code from the row, so text typed for the lookup
        // is replaced by the resolved code, and the two then match in the save check.
        tf_produto.setValor(produtoInicial.get(Mdl_Col_aprodutos.ccodproduto));
        tf_precoVenda.setValor(produtoInicial.getDouble(Mdl_Col_aprodutos.cpveproduto));
        tf_precoCompra.setValor(produtoInicial.getDouble(Mdl_Col_aprodutos.cpcoproduto));
        tf_precoCusto.setValor(produtoInicial.getDouble(Mdl_Col_aprodutos.cpcuproduto));
        tf_precoMinimo.setValor(produtoInicial.getDouble(Mdl_Col_aprodutos.preco_minimo));
        tf_precoPadrao.setValor(produtoInicial.getDouble(Mdl_Col_aprodutos.preco_padrao));
        lb_descricao.setValor(produtoInicial.get(Mdl_Col_aprodutos.cdesproduto));
        lb_unidade.setValor(produtoInicial.get(Mdl_Col_aprodutos.cuniproduto));
        lb_referencia.setValor(produtoInicial.get(Mdl_Col_aprodutos.crefporduto));
        lb_estoqueAtual.setValor(produtoInicial.getDouble(Mdl_Col_aprodutos.cqtdproduto));
    }
}
