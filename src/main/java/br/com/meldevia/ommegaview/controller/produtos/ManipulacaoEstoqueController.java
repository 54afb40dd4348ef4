/*
 * Records a manual change to one product as rows in the product history table, inside a single
 * database transaction: a price update, a stock entry, a stock exit, or a price update combined
 * with one movement. showAndWait loads the product's current prices, promotion dates and defect
 * quantity into produtoInicial and fills the form from it. The check box handlers keep entry and
 * exit mutually exclusive and show the defect options that fit the chosen direction. handleSalvar
 * checks the form with verificaCadastro, then reuses one history model for each record it inserts,
 * updating the product row where prices or the defect quantity change. produtoInicial,
 * valoresTabPreco, empresaPaf and operacao_tela carry state from opening through to saving.
 */
package br.com.meldevia.ommegaview.controller.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_ahistorico;
import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_tlicenca;
import br.com.meldevia.mkcode.models.Mdl_Col_tseriesnf;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.time.LocalDate;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;

public class ManipulacaoEstoqueController extends Controller {

    @FXML private CheckBox chb_atualizaPreco;
    @FXML private CheckBox chb_entrada;
    @FXML private CheckBox chb_saida;
    
    @FXML private TextFieldValor<String> tf_motivo;
    @FXML private CustomDatePicker dp_cemihistorico;
    @FXML private CheckBox cb_estoqueDefeito;
    @FXML private CheckBox cb_transEstoqueParaDefeito;
    
    @FXML private AnchorPane ap_informacoesProduto;
    @FXML private TextFieldValor<Double> tf_cvlqhistorico;
    @FXML private TextFieldValor<Double> tf_cvcohistorico; 
    @FXML private TextFieldValor<Double> tf_cvcuhistorico;
    @FXML private TextFieldValor<Double> tf_prec_mim_produto;
    @FXML private TextFieldValor<Double> tf_preco_padrao;
    @FXML private TextFieldValor<Double> tf_percLucro;
    @FXML private TextFieldValor<Double> tf_n_apr_desconto_normal;
    @FXML private TextFieldValor<Double> tf_precoPromocional;
    @FXML private CustomDatePicker dp_d_apr_data_inicio_promocao;
    @FXML private CustomDatePicker dp_d_apr_data_fim_promocao;
    @FXML private MaterialButton btn_tabelaPrecos;
    
    @FXML private Label lb_qtd;
    @FXML private LabelValor<String> lb_porceOrValor;
    @FXML private Label lb_precoPromocional;
    @FXML private TextFieldValor<Double> tf_qtd;
    
    @FXML private MaterialButton btn_salvar;
    @FXML private MaterialButton btn_sair;
    
    /**
     * Product code given to showAndWait; used in the SELECT, in every history row and in the WHERE
     * clause of each product update.
     */
    private int produto_selecionado;
    /**
     * Caller's context code; handleSalvar switches on 0, 1 and 2 to pick the default reason text,
     * and any other value leaves the reason unset unless a movement branch fills it.
     */
    private int operacao_tela;
    /**
     * Set in iniciarTextFields from the series and licence lookups; when true, an entry with no
     * typed reason gets a reason text that includes today's date.
     */
    private boolean empresaPaf;
    /**
     * Product row as loaded when the window opened; handleSalvar passes it as the first argument
     * of each Dao_Update call and reads the defect quantity and description from it.
     */
    private Model produtoInicial;
    /**
     * Table prices returned by the price table screen; null until that screen returns a value, and
     * while null handleSalvar writes none of the ten table price or table discount columns.
     */
    private Model valoresTabPreco=null;

    @Override
    public void init() {
        setTitulo("Manipulação do Produto");
        
        // A global parameter of 0 hides both the price panel and the price update check box, so
        // only stock movements can be chosen.
        if (Globais.getInteger(Glo.i_par_mostra_tabela_custo)==0) {
            ap_informacoesProduto.setVisible(false);
            chb_atualizaPreco.setVisible(false);
        }
    }
    
    /**
     * Must be called with a product code that exists: get(0) takes the first row of the SELECT and
     * the rest of the window reads from it.
     */
    public void showAndWait(int cod_produto, int operacao) {
        produto_selecionado = cod_produto;
        operacao_tela = operacao;
        Dao_Select dao_Select;
        dao_Select = new Dao_Select(Mdl_Tables.aprodutos);
        dao_Select.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, cod_produto);
        // The column list must include every column later read from produtoInicial, including
        // i_apr_kit and i_apr_possui_indice_tecnico used by the kit checks.
        try {
            produtoInicial = dao_Select.select(
                    Mdl_Col_aprodutos.ccodproduto,
                    Mdl_Col_aprodutos.cdesproduto,
                    Mdl_Col_aprodutos.cpveproduto ,
                    Mdl_Col_aprodutos.cpcuproduto,
                    Mdl_Col_aprodutos.cpcoproduto,
                    Mdl_Col_aprodutos.preco_minimo,
                    Mdl_Col_aprodutos.preco_padrao,
                    Mdl_Col_aprodutos.n_apr_desconto_normal,
                    Mdl_Col_aprodutos.d_apr_data_inicio_promocao,
                    Mdl_Col_aprodutos.d_apr_data_fim_promocao,
                    Mdl_Col_aprodutos.n_apr_qtde_defeito,
                    Mdl_Col_aprodutos.s_apr_operacao,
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
                    Mdl_Col_aprodutos.n_apr_desconto_tabela10,
                    Mdl_Col_aprodutos.i_apr_kit,
                    Mdl_Col_aprodutos.i_apr_possui_indice_tecnico
            ).get(0);
            tf_cvlqhistorico.setValor(produtoInicial.getDouble(Mdl_Col_aprodutos.cpveproduto));
            tf_cvcohistorico.setValor(produtoInicial.getDouble(Mdl_Col_aprodutos.cpcoproduto));
            tf_cvcuhistorico.setValor(produtoInicial.getDouble(Mdl_Col_aprodutos.cpcuproduto));            
            tf_prec_mim_produto.setValor(produtoInicial.getDouble(Mdl_Col_aprodutos.preco_minimo));
            tf_preco_padrao.setValor(produtoInicial.getDouble(Mdl_Col_aprodutos.preco_padrao));            
            tf_n_apr_desconto_normal.setValor(produtoInicial.getDouble(Mdl_Col_aprodutos.n_apr_desconto_normal));
            tf_precoPromocional.setValor(0d);
            // An empty stored date becomes null in the picker; otherwise the text is parsed by
            // LocalDate.parse, which expects the ISO form such as 2024-03-15.
            dp_d_apr_data_inicio_promocao.setValue(produtoInicial.get(Mdl_Col_aprodutos.d_apr_data_inicio_promocao).isEmpty() ? null : LocalDate.parse(produtoInicial.get(Mdl_Col_aprodutos.d_apr_data_inicio_promocao)));
            dp_d_apr_data_fim_promocao.setValue(produtoInicial.get(Mdl_Col_aprodutos.d_apr_data_fim_promocao).isEmpty() ? null : LocalDate.parse(produtoInicial.get(Mdl_Col_aprodutos.d_apr_data_fim_promocao)));            
            // Runs after the value and discount fields are filled so the promotional price shown
            // reflects the stored discount; with a discount of 0 the field stays at the 0 set
            // above.
            handlePrecoPromocional();
        } catch (NoQueryException ex) {
            // On a query failure the error is shown and the method returns before
            // super.showAndWait, so the window is not displayed.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        }
        
        // contemKitIndiceTecnico also shows its own message, so a kit or a product with technical
        // indices warns the user once at opening.
        boolean contem = contemKitIndiceTecnico();
        chb_entrada.setDisable(contem);
        chb_saida.setDisable(contem);
        
        // Clearing both boxes means a blocked product can only reach handleSalvar through the
        // price update option.
        if (contem) {
            chb_entrada.setSelected(false);
            chb_saida.setSelected(false);
        }
        
        // Called last, after every field and check box has its starting state.
        super.showAndWait();
    }

    @Override
    protected void iniciarBotoes() {
        // F4 opens the price table screen, F5 saves, and F12 or Escape cancel through Cadastravel.
        addButton(btn_tabelaPrecos, () -> handleTabPrecos(), KeyCode.F4);
        addButton(btn_salvar, () -> handleSalvar(), KeyCode.F5);
        addButton(btn_sair, () -> Cadastravel.handleCancelar(this), KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarTextFields() {
        // Price fields show four decimal places; the promotional price uses the format's default
        // precision.
        tf_cvlqhistorico.setFormatacao(Formatacao.REAIS, 4);
        tf_cvcohistorico.setFormatacao(Formatacao.REAIS, 4);
        tf_cvcuhistorico.setFormatacao(Formatacao.REAIS, 4);       
        tf_prec_mim_produto.setFormatacao(Formatacao.REAIS, 4);
        tf_preco_padrao.setFormatacao(Formatacao.REAIS, 4);
        tf_percLucro.setFormatacao(Formatacao.VALOR, 4);
        tf_n_apr_desconto_normal.setFormatacao(Formatacao.VALOR);
        tf_precoPromocional.setFormatacao(Formatacao.REAIS);
        tf_qtd.setFormatacao(Formatacao.VALOR, 4);
        
        // Changing the main value recomputes the promotional price; changing the profit percentage
        // recomputes the main value from the cost field.
        tf_cvlqhistorico.setAction(() -> handlePrecoPromocional());
        tf_percLucro.setAction(() -> handleLucro());
        
        // When this global flag is 1 the discount field is labelled as a promotional value and the
        // computed promotional price is hidden; otherwise the field is a percentage, editing it
        // recomputes the promotional price, and that price stays read only.
        if (Globais.getInteger(Glo.i_tem_gera_codigos_prod)==1) {
            lb_porceOrValor.setValor("Valor de preço promocional:");
            lb_precoPromocional.setVisible(false);
            tf_precoPromocional.setVisible(false);
        } else {
            lb_porceOrValor.setValor("% de desconto promocional:");
            tf_n_apr_desconto_normal.setAction(this:: handlePrecoPromocional);
            tf_precoPromocional.setDisable(true);
        }
        
        // Emission date starts as the application's current date and can be changed;
        // verificaCadastro rejects an empty picker.
        dp_cemihistorico.setValue(DataWrapper.get().dataAtual);
        
        // Reset before the lookups so a failed query leaves the flag false.
        empresaPaf = false;
        // Looks for series rows with ctiposerie 0 and cimpserie 1 belonging to the current
        // company.
        Dao_Select selectEmissor = new Dao_Select(Mdl_Tables.tseriesnf);
        selectEmissor.addWhere(null, Mdl_Col_tseriesnf.ctiposerie, Tipo_Operacao.IGUAL, 0);
        selectEmissor.addWhere(Tipo_Condicao.AND, Mdl_Col_tseriesnf.cimpserie, Tipo_Operacao.IGUAL, 1);
        selectEmissor.addWhere(Tipo_Condicao.AND, Mdl_Col_tseriesnf.cempserie, Tipo_Operacao.IGUAL, (Integer) Globais.getInteger(Glo.COD_EMPR));  
        // Licence row with identifier 1 supplies the company type and the flag that allows stock
        // exits.
        Dao_Select selectLicenca = new Dao_Select(Mdl_Tables.tlicenca);
        selectLicenca.addWhere(null, Mdl_Col_tlicenca.cidelicenca, Tipo_Operacao.IGUAL, 1);        
        
        try {
            // Only the number of series rows matters; the selected column is not read.
            List<Model> selectEmissorList = selectEmissor.select(Mdl_Col_tseriesnf.cserserie);
            Model registroTlicenca = selectLicenca.select(
                    Mdl_Col_tlicenca.ctipempresa,
                    Mdl_Col_tlicenca.i_tli_libera_manipulacao_estoque
            ).get(0);
            
            // With at least one matching series and a company type other than 17, the exit box is
            // shown only when the licence flag is 1 and empresaPaf becomes true; in every other
            // case the exit box is shown.
            if (selectEmissorList.size() > 0 && registroTlicenca.getInteger(Mdl_Col_tlicenca.ctipempresa)!=17) {
                if (registroTlicenca.getInteger(Mdl_Col_tlicenca.i_tli_libera_manipulacao_estoque) == 1) {
                    chb_saida.setVisible(true);
                }               
                empresaPaf = true;
            } else {                
                chb_saida.setVisible(true);
            }
            // A global parameter of 0 unchecks price update and locks all price inputs, leaving
            // only stock movements.
            if (Globais.getInteger(Glo.i_par_permite_remarcao)==0) {
                chb_atualizaPreco.setSelected(false);
                setDisablePrecos(true);
            }
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }
    
    @Override
    protected void iniciarComponentes() {        
        // Both defect options start hidden and appear only after entry or exit is chosen.
        cb_estoqueDefeito.setVisible(false);
        cb_transEstoqueParaDefeito.setVisible(false);
        
        // Unchecking price update locks every price input and the price table button; checking it
        // unlocks them.
        chb_atualizaPreco.setOnAction((ActionEvent event) -> {
            setDisablePrecos(!chb_atualizaPreco.isSelected());
        });
        chb_entrada.setOnAction((ActionEvent event) -> {    
            // verificaKitIndiceTecnico may uncheck the box and stop here, so none of the changes
            // below run for a blocked product.
            if (!verificaKitIndiceTecnico(chb_entrada)) return;    
            // Entry and exit cannot both be selected; choosing one clears the other.
            if (chb_saida.isSelected()) {
                chb_saida.setSelected(false);
            }
            
            // Both defect options are cleared on every toggle so a choice made for one direction
            // never carries into the other.
            cb_estoqueDefeito.setSelected(false);
            cb_transEstoqueParaDefeito.setSelected(false);
             
            // Only the plain defect option is offered for an entry; the transfer to defect option
            // applies to exits alone.
            if (chb_entrada.isSelected()) {
                tf_qtd.setDisable(false);
                lb_qtd.setText("Quantidade entrada:");
                cb_estoqueDefeito.setVisible(true);
                cb_transEstoqueParaDefeito.setVisible(false);
            } else {
                // With no direction chosen the quantity field is locked and the label returns to
                // its neutral text.
                tf_qtd.setDisable(true);
                cb_estoqueDefeito.setVisible(false);
                cb_estoqueDefeito.setSelected(false);                
                lb_qtd.setText("Quantidade:");
            }
        });
        chb_saida.setOnAction((ActionEvent event) -> {     
            if (!verificaKitIndiceTecnico(chb_saida)) return;
            
            if (chb_entrada.isSelected()) {
                chb_entrada.setSelected(false);
            }
            
            cb_estoqueDefeito.setSelected(false);
            cb_transEstoqueParaDefeito.setSelected(false);
                        
            // An exit offers both defect options: removal from defect stock or a transfer into
            // defect stock.
            if (chb_saida.isSelected()) {
                tf_qtd.setDisable(false);
                lb_qtd.setText("Quantidade saída:");
                cb_estoqueDefeito.setVisible(true);
                cb_transEstoqueParaDefeito.setVisible(true);
            } else {
                tf_qtd.setDisable(true);
                cb_estoqueDefeito.setVisible(false);    
                cb_estoqueDefeito.setSelected(false);
                cb_transEstoqueParaDefeito.setVisible(false);
                cb_transEstoqueParaDefeito.setSelected(false);                
                lb_qtd.setText("Quantidade:");
            }
        });     
        // While exit is selected the two defect options exclude each other; selecting this one
        // clears the transfer option.
        cb_estoqueDefeito.setOnAction((ActionEvent event) -> {
            if (chb_saida.isSelected()) {
                if (cb_transEstoqueParaDefeito.isSelected()) {
                    cb_transEstoqueParaDefeito.setSelected(false);
                }
            }
        });    
        // Mirror of the handler above: selecting the transfer clears the plain defect option while
        // exit is selected.
        cb_transEstoqueParaDefeito.setOnAction((ActionEvent event) -> {
            if (chb_saida.isSelected()) {
                if (cb_estoqueDefeito.isSelected()) {
                    cb_estoqueDefeito.setSelected(false);
                }
            }
        });        
    }

    /**
     * Validates, then opens a transaction; every insert and update below either commits together
     * or is rolled back when a NoQueryException is thrown.
     */
    private void handleSalvar() {
        if (!verificaCadastro()) return;
        
        try {            
            Conexao.begin();         
            
            // One history model is reused for each record inserted below, so later branches
            // overwrite the fields that differ from the earlier record.
            Model ahistorico = new Model(Mdl_Tables.ahistorico);
            ahistorico.put(Mdl_Col_ahistorico.cprohistorico, (Integer) produto_selecionado);
            ahistorico.put(Mdl_Col_ahistorico.ctipphistorico, (Integer) 0);
            ahistorico.put(Mdl_Col_ahistorico.copcadhistorico, (Integer) Globais.getInteger(Glo.OPERADOR));
            ahistorico.put(Mdl_Col_ahistorico.cuscadhistorico, Globais.getString(Glo.USUARIO));
            ahistorico.put(Mdl_Col_ahistorico.cdtcahistorico, DataWrapper.getDataAtualToString());
            ahistorico.put(Mdl_Col_ahistorico.chocahistorico, Utilitarios.getHoraAtual());
            ahistorico.put(Mdl_Col_ahistorico.cemphistorico, (Integer) Globais.getInteger(Glo.COD_EMPR));
            ahistorico.put(Mdl_Col_ahistorico.cdeshistorico, produtoInicial.get(Mdl_Col_aprodutos.cdesproduto));
            // The cfo column is written as an explicit null on every record.
            ahistorico.put(Mdl_Col_ahistorico.ccfohistorico, (Integer) null);            
            ahistorico.put(Mdl_Col_ahistorico.prec_mim_produto, tf_prec_mim_produto.getValor());
            // The picker value is non-null here because verificaCadastro rejects an empty emission
            // date.
            ahistorico.put(Mdl_Col_ahistorico.cemihistorico, dp_cemihistorico.getValue().toString());
            
            if (chb_atualizaPreco.isSelected()) {
                // produtoNovo holds only the columns to change; it is the second argument of the
                // Dao_Update call further down.
                Model produtoNovo = new Model(Mdl_Tables.aprodutos);
                produtoNovo.put(Mdl_Col_aprodutos.ccodproduto, (Integer) produto_selecionado);
                produtoNovo.put(Mdl_Col_aprodutos.preco_padrao, tf_preco_padrao.getValor());
                produtoNovo.put(Mdl_Col_aprodutos.n_apr_desconto_normal, tf_n_apr_desconto_normal.getValor());
                
                // Operator, user, date and time of this change are stored on the product row.
                produtoNovo.put(Mdl_Col_aprodutos.copatuproduto, Globais.getInteger(Glo.OPERADOR));
                produtoNovo.put(Mdl_Col_aprodutos.cusatuproduto, Globais.getString(Glo.USUARIO));
                produtoNovo.put(Mdl_Col_aprodutos.cdtatuproduto, DataWrapper.getDataAtualToString());
                produtoNovo.put(Mdl_Col_aprodutos.choatuproduto, Utilitarios.getHoraAtual());
                
                produtoNovo.put(Mdl_Col_aprodutos.cpveproduto, tf_cvlqhistorico.getValor());
                produtoNovo.put(Mdl_Col_aprodutos.cpcuproduto, tf_cvcuhistorico.getValor());
                produtoNovo.put(Mdl_Col_aprodutos.cpcoproduto, tf_cvcohistorico.getValor());
                produtoNovo.put(Mdl_Col_aprodutos.preco_minimo, tf_prec_mim_produto.getValor());
                
                // A cleared picker writes null, which removes a stored promotion date.
                if (dp_d_apr_data_inicio_promocao.getValue() != null) {
                    produtoNovo.put(Mdl_Col_aprodutos.d_apr_data_inicio_promocao, dp_d_apr_data_inicio_promocao.getValue().toString());      
                } else {
                    produtoNovo.put(Mdl_Col_aprodutos.d_apr_data_inicio_promocao, (String) null);  
                }
                if (dp_d_apr_data_fim_promocao.getValue() != null) {
                    produtoNovo.put(Mdl_Col_aprodutos.d_apr_data_fim_promocao, dp_d_apr_data_fim_promocao.getValue().toString());  
                } else {
                    produtoNovo.put(Mdl_Col_aprodutos.d_apr_data_fim_promocao, (String) null); 
                }
                
                 // Table prices are written only when the price table screen has returned a model
                 // during this session.
                 if(valoresTabPreco != null){
                    produtoNovo.put(Mdl_Col_aprodutos.ctab1produto, (Double) valoresTabPreco.getDouble(Mdl_Col_aprodutos.ctab1produto));
                    produtoNovo.put(Mdl_Col_aprodutos.ctab2produto, (Double) valoresTabPreco.getDouble(Mdl_Col_aprodutos.ctab2produto));
                    produtoNovo.put(Mdl_Col_aprodutos.ctab3produto, (Double) valoresTabPreco.getDouble(Mdl_Col_aprodutos.ctab3produto));
                    produtoNovo.put(Mdl_Col_aprodutos.n_apr_tabela4,(Double) valoresTabPreco.getDouble(Mdl_Col_aprodutos.n_apr_tabela4));
                    produtoNovo.put(Mdl_Col_aprodutos.n_apr_tabela5,(Double) valoresTabPreco.getDouble(Mdl_Col_aprodutos.n_apr_tabela5));
                    produtoNovo.put(Mdl_Col_aprodutos.n_apr_tabela6,(Double) valoresTabPreco.getDouble(Mdl_Col_aprodutos.n_apr_tabela6));
                    produtoNovo.put(Mdl_Col_aprodutos.n_apr_tabela7,(Double) valoresTabPreco.getDouble(Mdl_Col_aprodutos.n_apr_tabela7));
                    produtoNovo.put(Mdl_Col_aprodutos.n_apr_tabela8,(Double) valoresTabPreco.getDouble(Mdl_Col_aprodutos.n_apr_tabela8));
                    produtoNovo.put(Mdl_Col_aprodutos.n_apr_tabela9,(Double) valoresTabPreco.getDouble(Mdl_Col_aprodutos.n_apr_tabela9));
                    produtoNovo.put(Mdl_Col_aprodutos.n_apr_tabela10,(Double) valoresTabPreco.getDouble(Mdl_Col_aprodutos.n_apr_tabela10));
                    produtoNovo.put(Mdl_Col_aprodutos.n_apr_desconto_tabela1,(Double) valoresTabPreco.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela1));
                    produtoNovo.put(Mdl_Col_aprodutos.n_apr_desconto_tabela2,(Double) valoresTabPreco.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela2));
                    produtoNovo.put(Mdl_Col_aprodutos.n_apr_desconto_tabela3,(Double) valoresTabPreco.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela3));
                    produtoNovo.put(Mdl_Col_aprodutos.n_apr_desconto_tabela4,(Double) valoresTabPreco.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela4));
                    produtoNovo.put(Mdl_Col_aprodutos.n_apr_desconto_tabela5,(Double) valoresTabPreco.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela5));
                    produtoNovo.put(Mdl_Col_aprodutos.n_apr_desconto_tabela6,(Double) valoresTabPreco.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela6));
                    produtoNovo.put(Mdl_Col_aprodutos.n_apr_desconto_tabela7,(Double) valoresTabPreco.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela7));
                    produtoNovo.put(Mdl_Col_aprodutos.n_apr_desconto_tabela8,(Double) valoresTabPreco.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela8));
                    produtoNovo.put(Mdl_Col_aprodutos.n_apr_desconto_tabela9,(Double) valoresTabPreco.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela9));
                    produtoNovo.put(Mdl_Col_aprodutos.n_apr_desconto_tabela10,(Double) valoresTabPreco.getDouble(Mdl_Col_aprodutos.n_apr_desconto_tabela10));
                    
                }       
                
                // Marks this record as a price change with no stock movement.
                ahistorico.put(Mdl_Col_ahistorico.ctiphistorico, "A");
                ahistorico.put(Mdl_Col_ahistorico.cbaiesthistorico, (Integer) 0);
                ahistorico.put(Mdl_Col_ahistorico.cvlqhistorico, tf_cvlqhistorico.getValor());
                ahistorico.put(Mdl_Col_ahistorico.cvcohistorico, tf_cvcohistorico.getValor());
                ahistorico.put(Mdl_Col_ahistorico.cvcuhistorico, tf_cvcuhistorico.getValor());
                // cvbrhistorico receives the same value just stored in cvlqhistorico.
                ahistorico.put(Mdl_Col_ahistorico.cvbrhistorico, ahistorico.get(Mdl_Col_ahistorico.cvlqhistorico));
                                                
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_operacao, "A");
                
                // The default reason depends on where the screen was opened from; a typed reason
                // always replaces it.
                switch (operacao_tela) {
                    case 0: {
                        //ManipulaçãoEstoque
                        if (tf_motivo.getText().trim().isEmpty()) {
                            ahistorico.put(Mdl_Col_ahistorico.cmothistorico, "ALTERAÇÃO DE PREÇO PELA MANIPULAÇÃO");
                        } else {
                            ahistorico.put(Mdl_Col_ahistorico.cmothistorico, tf_motivo.getText());
                        }
                        
                        break;
                    }
                    case 1: {
                        //TelaProdutos
                        if (tf_motivo.getText().trim().isEmpty()) {
                            ahistorico.put(Mdl_Col_ahistorico.cmothistorico, "ALTERAÇÃO DE PREÇO PELA TELA DOS PRODUTOS");
                        } else {
                            ahistorico.put(Mdl_Col_ahistorico.cmothistorico, tf_motivo.getText());
                        }
                        
                        break;
                    }
                    case 2: {
                        if (tf_motivo.getText().trim().isEmpty()) {
                            ahistorico.put(Mdl_Col_ahistorico.cmothistorico, "ALTERAÇÕES NA INCLUSÃO DO PRODUTO");
                        } else {
                            ahistorico.put(Mdl_Col_ahistorico.cmothistorico, tf_motivo.getText());
                        }
                        
                        // The operation comes from the value loaded into produtoInicial.
                        ahistorico.put(Mdl_Col_ahistorico.s_ahi_operacao, produtoInicial.get(Mdl_Col_aprodutos.s_apr_operacao));
                        
                        break;
                    }
                    default:
                        break;
                }
                
                // The price change record is inserted before the product row is updated, both
                // inside the open transaction.
                Dao_Insert daoInsert = new Dao_Insert(Mdl_Tables.ahistorico);
                daoInsert.setPrimaryKey(Mdl_Col_ahistorico.cidehistorico);
                daoInsert.insert(ahistorico);
                
                Dao_Update daoUp = new Dao_Update(Mdl_Tables.aprodutos);
                daoUp.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, produto_selecionado);
                daoUp.update(produtoInicial, produtoNovo);
            }
            
            // The model still holds the values from the price branch, so the value columns are
            // zeroed and the operation blanked before it is reused for a movement record.
            if (chb_entrada.isSelected() || chb_saida.isSelected()) {
                ahistorico.put(Mdl_Col_ahistorico.cvlqhistorico, "0.0000");
                ahistorico.put(Mdl_Col_ahistorico.cvbrhistorico, "0.0000");
                ahistorico.put(Mdl_Col_ahistorico.cvcuhistorico, "0.0000");
                ahistorico.put(Mdl_Col_ahistorico.cvcohistorico, "0.0000");
                ahistorico.put(Mdl_Col_ahistorico.s_ahi_operacao, "");
            }
            
            // Entry record: type I, quantity in the entry column, exit column zero.
            if (chb_entrada.isSelected()) {
                ahistorico.put(Mdl_Col_ahistorico.ctiphistorico, "I");
                ahistorico.put(Mdl_Col_ahistorico.cbaiesthistorico, (Integer) 0);
                ahistorico.put(Mdl_Col_ahistorico.centhistorico, tf_qtd.getValor());
                ahistorico.put(Mdl_Col_ahistorico.csaihisotorico, "0.0000");
                
                // Without a typed reason, empresaPaf selects the text that includes today's date
                // formatted as day, month and year.
                if (tf_motivo.getText().trim().isEmpty()) {
                    if (empresaPaf) {
                        ahistorico.put(Mdl_Col_ahistorico.cmothistorico, "ENTRADA CONFORME INVENTÁRIO EM: " + Formatacao.DATA_PARA_DD_MM_AAAA.formata(DataWrapper.getDataAtualToString()) + " PELA TELA DOS PRODUTOS");  
                    } else {
                        ahistorico.put(Mdl_Col_ahistorico.cmothistorico, "ENTRADA PELA TELA DOS PRODUTOS");
                    }
                    
                } else {
                    ahistorico.put(Mdl_Col_ahistorico.cmothistorico, tf_motivo.getText());
                }
                
                // An entry into defect stock sets cbaiesthistorico to 1 and adds the quantity to
                // the loaded defect quantity; for example 2 in defect stock plus 3 entered writes
                // 5.
                if (cb_estoqueDefeito.isSelected()) {                    
                    Model produtoNovo = new Model(Mdl_Tables.aprodutos);
                    ahistorico.put(Mdl_Col_ahistorico.cbaiesthistorico, (Integer) 1);
                    // This value is replaced two lines below by the summed quantity, so only the
                    // sum is written.
                    produtoNovo.put(Mdl_Col_aprodutos.n_apr_qtde_defeito, (Double) produtoInicial.getDouble(Mdl_Col_aprodutos.n_apr_qtde_defeito));
                    Double qtdDefeito = produtoInicial.getDouble(Mdl_Col_aprodutos.n_apr_qtde_defeito);
                    qtdDefeito += tf_qtd.getValor();
                    produtoNovo.put(Mdl_Col_aprodutos.n_apr_qtde_defeito,  qtdDefeito);
                    
                    Dao_Update daoUp = new Dao_Update(Mdl_Tables.aprodutos);
                    daoUp.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, produto_selecionado);
                    daoUp.update(produtoInicial, produtoNovo);
                }
                
                // The entry record is inserted after any defect update, in the same transaction.
                Dao_Insert daoInsert = new Dao_Insert(Mdl_Tables.ahistorico);
                daoInsert.setPrimaryKey(Mdl_Col_ahistorico.cidehistorico);
                daoInsert.insert(ahistorico);
            }
            
            // Exit record: type O, quantity in the exit column, entry column zero.
            if (chb_saida.isSelected()) {
                ahistorico.put(Mdl_Col_ahistorico.ctiphistorico, "O");
                ahistorico.put(Mdl_Col_ahistorico.cbaiesthistorico, (Integer) 0);
                ahistorico.put(Mdl_Col_ahistorico.centhistorico, "0.0000");
                ahistorico.put(Mdl_Col_ahistorico.csaihisotorico, tf_qtd.getValor());
                
                // Exits choose their default reason by operacao_tela just as price changes do; a
                // typed reason replaces it.
                switch (operacao_tela) {
                    case 0: {
                        //ManipulaçãoEstoque
                        if (tf_motivo.getText().trim().isEmpty()) {
                            ahistorico.put(Mdl_Col_ahistorico.cmothistorico, "SAÍDA PELA MANIPULAÇÃO");
                        } else {
                            ahistorico.put(Mdl_Col_ahistorico.cmothistorico, tf_motivo.getText());
                        }
                        
                        break;
                    }
                    case 1: {
                        //TelaProdutos
                        if (tf_motivo.getText().trim().isEmpty()) {
                            ahistorico.put(Mdl_Col_ahistorico.cmothistorico, "SAÍDA PELA TELA DOS PRODUTOS");
                        } else {
                            ahistorico.put(Mdl_Col_ahistorico.cmothistorico, tf_motivo.getText());
                        }

                        break;
                    }
                    case 2: {
                        if (tf_motivo.getText().trim().isEmpty()) {
                            ahistorico.put(Mdl_Col_ahistorico.cmothistorico, "SAÍDA NA INCLUSÃO DO PRODUTO");
                        } else {
                            ahistorico.put(Mdl_Col_ahistorico.cmothistorico, tf_motivo.getText());
                        }
                        
                        break;
                    }
                    default:
                        break;
                }
                
                // A removal from defect stock subtracts the quantity and sets cbaiesthistorico to
                // 1; a transfer into defect stock adds it and leaves the flag at 0. With 5 in
                // defect stock and 2 leaving, removal writes 3 and transfer writes 7.
                if (cb_estoqueDefeito.isSelected() || cb_transEstoqueParaDefeito.isSelected()) {                    
                    Model produtoNovo = new Model(Mdl_Tables.aprodutos);                    
                    produtoNovo.put(Mdl_Col_aprodutos.n_apr_qtde_defeito, (Double) produtoInicial.getDouble(Mdl_Col_aprodutos.n_apr_qtde_defeito));
                    Double qtdDefeito = produtoInicial.getDouble(Mdl_Col_aprodutos.n_apr_qtde_defeito);
                    if (cb_estoqueDefeito.isSelected()) {
                        ahistorico.put(Mdl_Col_ahistorico.cbaiesthistorico, (Integer) 1);
                        // verificaCadastro rejects a removal larger than the loaded defect
                        // quantity, so this result is not negative.
                        qtdDefeito -= tf_qtd.getValor(); 
                        produtoNovo.put(Mdl_Col_aprodutos.n_apr_qtde_defeito, qtdDefeito);
                    } else if (cb_transEstoqueParaDefeito.isSelected()) {
                        qtdDefeito += tf_qtd.getValor();  
                        produtoNovo.put(Mdl_Col_aprodutos.n_apr_qtde_defeito, qtdDefeito);                    
                    }             
                    Dao_Update daoUp = new Dao_Update(Mdl_Tables.aprodutos);
                    daoUp.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, produto_selecionado);
                    daoUp.update(produtoInicial, produtoNovo);
                }
                Dao_Insert daoInsert = new Dao_Insert(Mdl_Tables.ahistorico);
                daoInsert.setPrimaryKey(Mdl_Col_ahistorico.cidehistorico);
                daoInsert.insert(ahistorico);
            }
            
            // Commits only after every record above was written; close runs only on success, so on
            // failure the window stays open with the user's input.
            Conexao.commit();
            close();      
            
        } catch (NoQueryException ex) {
            // Rollback discards any rows already written in this attempt before the error is
            // shown.
            Conexao.rollback();
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }        
    }
    
    /**
     * Opens the price table screen with the loaded product and the current value; its return value
     * replaces any earlier one and is saved only if price update is checked.
     */
    private void handleTabPrecos() {
        valoresTabPreco = setTela(ManipulacaoTabelaPrecosController.class, stage).showAndWaitRetorno(produtoInicial, tf_cvlqhistorico.getValor());
    }

    /**
     * Derives the value field from the cost field plus a percentage margin: cost 10 with 25% gives
     * 10 + 10 × 0.25 = 12.5. A percentage of zero or less leaves the value field untouched.
     */
    private void handleLucro() {
        if (tf_percLucro.getValor() > 0) {
            Double valorLiquido = tf_cvcuhistorico.getValor() + (tf_cvcuhistorico.getValor() * (tf_percLucro.getValor()/ 100));
            tf_cvlqhistorico.setValor(valorLiquido);
        }
    } 
    
    /**
     * Inverse of handleLucro: value 12.5 over cost 10 gives (12.5 − 10) × 100 / 10 = 25%. A cost
     * of zero sets 100% and avoids dividing by zero; a value of zero or less with a nonzero cost
     * leaves the percentage unchanged.
     */
    private void handlePercLucro() {
        double valorVenda = tf_cvlqhistorico.getValor();
        double valorCusto = tf_cvcuhistorico.getValor();
        
        if (valorCusto == 0) {
            tf_percLucro.setValor(100d);
        } else if (valorVenda > 0) { 
            tf_percLucro.setValor(((valorVenda - valorCusto) * 100) / valorCusto);
        }
    }
    
    /**
     * Applies the percentage discount to the value field: 12.5 with a 10% discount gives 12.5 −
     * 1.25 = 11.25. With a discount of zero or less the promotional field keeps its previous
     * value.
     */
    private void handlePrecoPromocional() {        
            if (tf_n_apr_desconto_normal.getValor() > 0) {
                Double valor = tf_cvlqhistorico.getValor() - ((tf_cvlqhistorico.getValor() * tf_n_apr_desconto_normal.getValor()) / 100);
                tf_precoPromocional.setValor(valor);
            
        }
    } 
    
    /**
     * Used once when the window opens; the kit check comes first, so a product that is both a kit
     * and has technical indices shows only the kit message. Returns true when manipulation must be
     * blocked.
     */
    private boolean contemKitIndiceTecnico() {
        if (produtoInicial.getInteger(Mdl_Col_aprodutos.i_apr_kit) == 1) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("O produto é um kit e não pode ser manipulado.", new TipoBotao[0]);
            return true;
        } else if (produtoInicial.getInteger(Mdl_Col_aprodutos.i_apr_possui_indice_tecnico) == 1) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("O produto possui índices técnicos e não pode ser manipulado.", new TipoBotao[0]);
            return true;
        }
        
        return false;
    }
    
    /**
     * Checks only when the box has just become selected, so unchecking is always allowed. A
     * blocked product gets a message, the box is unchecked again, and false tells the caller to
     * skip the rest of its handler.
     */
    private boolean verificaKitIndiceTecnico(CheckBox checkBox) {
        if (checkBox.isSelected()) {
            if (produtoInicial.getInteger(Mdl_Col_aprodutos.i_apr_kit) == 1) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Produto é um kit e não pode ser manipulado.", new TipoBotao[0]);
                checkBox.setSelected(false);
                return false;
            } else if (produtoInicial.getInteger(Mdl_Col_aprodutos.i_apr_possui_indice_tecnico) == 1) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Produto possui índices técnicos e não pode ser manipulado.", new TipoBotao[0]);
                checkBox.setSelected(false);
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Locks or unlocks every price input and the price table button together; the quantity and
     * reason fields are not affected.
     */
    private void setDisablePrecos(boolean disable) {
        tf_cvlqhistorico.setDisable(disable);
        tf_cvcohistorico.setDisable(disable);
        tf_cvcuhistorico.setDisable(disable);
        tf_prec_mim_produto.setDisable(disable);
        tf_preco_padrao.setDisable(disable);
        tf_percLucro.setDisable(disable);
        tf_n_apr_desconto_normal.setDisable(disable);
        tf_precoPromocional.setDisable(disable);
        dp_d_apr_data_inicio_promocao.setDisable(disable);
        dp_d_apr_data_fim_promocao.setDisable(disable);
        btn_tabelaPrecos.setDisable(disable);
    }
    
    /**
     * Checks run in order and the first failure shows its message, focuses the offending field
     * where one applies, and returns false; handleSalvar does nothing else in that case.
     */
    private boolean verificaCadastro() {
        // At least one of price update, entry or exit must be chosen.
        if (!chb_atualizaPreco.isSelected() && !chb_entrada.isSelected() && !chb_saida.isSelected()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Escolha um tipo de manipulação.", new TipoBotao[0]);
            return false;
        } else if (dp_cemihistorico.getValue() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Informe a data de emissão.", new TipoBotao[0]);
            dp_cemihistorico.requestFocus();
            return false;
        } else if (chb_saida.isSelected() && tf_qtd.getValor() <= 0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Quantidade de saída não pode ser zero.", new TipoBotao[0]);
            tf_qtd.requestFocus();
            return false;
        } else if (chb_entrada.isSelected() && tf_qtd.getValor() <= 0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Quantidade de entrada não pode ser zero.", new TipoBotao[0]);
            tf_qtd.requestFocus();
            return false;
        } else if (chb_atualizaPreco.isSelected()) {
            if (dp_d_apr_data_inicio_promocao.getValue() == null && dp_d_apr_data_fim_promocao.getValue() != null) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Informe a data inicial da promoção.", new TipoBotao[0]);
                dp_d_apr_data_inicio_promocao.requestFocus();
                return false;
            } else if (dp_d_apr_data_fim_promocao.getValue() == null && dp_d_apr_data_inicio_promocao.getValue() != null) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Informe a data final da promoção.", new TipoBotao[0]);
                dp_d_apr_data_fim_promocao.requestFocus();
                return false;
            } else if (dp_d_apr_data_fim_promocao.getValue() != null && dp_d_apr_data_inicio_promocao.getValue() != null && dp_d_apr_data_fim_promocao.getValue().isBefore(dp_d_apr_data_inicio_promocao.getValue())) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Data final da promoção deve ser maior ou igual a data inicial da promoção.", new TipoBotao[0]);
                dp_d_apr_data_fim_promocao.requestFocus();
                return false;
            } else if (tf_n_apr_desconto_normal.getValor() >= 100 && Globais.getInteger(Glo.i_tem_gera_codigos_prod)!=1) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Porcentagem da promoção não pode ser superior a 100%.", new TipoBotao[0]);
                tf_n_apr_desconto_normal.requestFocus();
                return false;
            }
        } 
        
        // Removing from defect stock on an exit cannot exceed the loaded defect quantity: 5 in
        // defect stock and a quantity of 6 gives −1 and is rejected.
        if (cb_estoqueDefeito.isSelected()
                && produtoInicial.getDouble(Mdl_Col_aprodutos.n_apr_qtde_defeito) - tf_qtd.getValor() < 0
                && chb_saida.isSelected()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Não é possivel fazer retirada de defeito em valor maior que o estoque defeito.", new TipoBotao[0]);
            tf_qtd.requestFocus();
            return false;
        }
        
        // The five price fields must not be negative; these checks run even when prices are not
        // being updated.
        if (tf_cvlqhistorico.getValor() < 0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("O valor deve ser positivo.", new TipoBotao[0]);
            tf_cvlqhistorico.requestFocus();
            return false;
        } else if (tf_cvcohistorico.getValor() < 0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("O valor deve ser positivo.", new TipoBotao[0]);
            tf_cvcohistorico.requestFocus();
            return false;
        } else if (tf_cvcuhistorico.getValor() < 0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("O valor deve ser positivo.", new TipoBotao[0]);
            tf_cvcuhistorico.requestFocus();
            return false;
        } else if (tf_prec_mim_produto.getValor() < 0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("O valor deve ser positivo.", new TipoBotao[0]);
            tf_prec_mim_produto.requestFocus();
            return false;
        } else if (tf_preco_padrao.getValor() < 0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("O valor deve ser positivo.", new TipoBotao[0]);
            tf_preco_padrao.requestFocus();
            return false;
        }
        
        return true;
    }
}
