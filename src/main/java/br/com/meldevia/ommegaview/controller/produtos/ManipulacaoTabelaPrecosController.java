/*
 * Lets the user edit a product's ten price tables and their promotional discounts in a modal
 * window. Each table is a TabelaDePreco row that binds its labels and fields to a product column
 * and a company column. showAndWaitRetorno stores the product and base price, reads table names
 * and markup percentages for the current company, fills the rows and opens the window. A toggle
 * switches the price fields between the product's stored prices and the base price plus the
 * company markup. Saving returns a new model holding only the twenty price and discount columns,
 * and closing through close() returns null.
 */
package br.com.meldevia.ommegaview.controller.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.trollcomponent.CustomToggleSwitch;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;

public class ManipulacaoTabelaPrecosController extends Controller
{
    
    @FXML private Label lb_percLucroEmpresa;
    
    @FXML private Label lb_tabela1;
    @FXML private TextFieldValor<Double> tf_valorTabela1;
    @FXML private Label lb_percEmpresaTabela1;
    @FXML private TextFieldValor<Double> tf_descPromo1;
    
    @FXML private Label lb_tabela2;
    @FXML private TextFieldValor<Double> tf_valorTabela2;
    @FXML private Label lb_percEmpresaTabela2;
    @FXML private TextFieldValor<Double> tf_descPromo2;
    
    @FXML private Label lb_tabela3;
    @FXML private TextFieldValor<Double> tf_valorTabela3;
    @FXML private Label lb_percEmpresaTabela3;
    @FXML private TextFieldValor<Double> tf_descPromo3;
    
    @FXML private Label lb_tabela4;
    @FXML private TextFieldValor<Double> tf_valorTabela4;
    @FXML private Label lb_percEmpresaTabela4;
    @FXML private TextFieldValor<Double> tf_descPromo4;
    
    @FXML private Label lb_tabela5;
    @FXML private TextFieldValor<Double> tf_valorTabela5;
    @FXML private Label lb_percEmpresaTabela5;
    @FXML private TextFieldValor<Double> tf_descPromo5;
    
    @FXML private Label lb_tabela6;
    @FXML private TextFieldValor<Double> tf_valorTabela6;
    @FXML private Label lb_percEmpresaTabela6;
    @FXML private TextFieldValor<Double> tf_descPromo6;
    
    @FXML private Label lb_tabela7;
    @FXML private TextFieldValor<Double> tf_valorTabela7;
    @FXML private Label lb_percEmpresaTabela7;
    @FXML private TextFieldValor<Double> tf_descPromo7;
    
    @FXML private Label lb_tabela8;
    @FXML private TextFieldValor<Double> tf_valorTabela8;
    @FXML private Label lb_percEmpresaTabela8;
    @FXML private TextFieldValor<Double> tf_descPromo8;
    
    @FXML private Label lb_tabela9;
    @FXML private TextFieldValor<Double> tf_valorTabela9;
    @FXML private Label lb_percEmpresaTabela9;
    @FXML private TextFieldValor<Double> tf_descPromo9;
    
    @FXML private Label lb_tabela10;
    @FXML private TextFieldValor<Double> tf_valorTabela10;
    @FXML private Label lb_percEmpresaTabela10;
    @FXML private TextFieldValor<Double> tf_descPromo10;
    @FXML private CustomToggleSwitch ts_calcularPercEmpresa;

    @FXML private MaterialButton btn_salvar;
    @FXML private MaterialButton btn_cancelar;
    
    /**
     * A single company row read in selecionarPercentuaisEmpresa, with the ten table names followed
     * by the ten markup percentages.
     */
    private Model percentuaisEmpresa;
    /**
     * Result for the caller: set by handleSalvar, cleared by the close override.
     */
    private Model produtoNovo;
    /**
     * Product passed in by the caller; rows read stored prices and discounts from it but never
     * write to it.
     */
    private Model produtoInicial;
    /**
     * Base price that calcularValorComLucro marks up; it is set before any row reads it.
     */
    private Double precoProduto;
    
    /**
     * Row i holds table i+1. The list is empty until init runs carregarLinhasTabelasDePreco, so
     * any iniciar* method called before that iterates over nothing.
     */
    private final List<TabelaDePreco> listaTabelasDePreco = new ArrayList<>();
    
    @Override
    public void init() 
    {
        setTitulo("Manipulação da Tabela de Preços");
        carregarLinhasTabelasDePreco();
    }

    private void carregarLinhasTabelasDePreco() 
    {
        // Tables 1 to 3 read from the ctabNproduto and perc_tabN_prod columns, while tables 4 to
        // 10 read from the n_apr_tabelaN and n_tem_perc_tabelaN columns. Label, field and column
        // must all refer to the same table number.
        listaTabelasDePreco.add(new TabelaDePreco( lb_tabela1, lb_percEmpresaTabela1, tf_valorTabela1,  tf_descPromo1,
                                                    Mdl_Col_aprodutos.ctab1produto,    Mdl_Col_aprodutos.n_apr_desconto_tabela1,
                                                     Mdl_Col_tempresa.s_tem_descricao_tabela1,   Mdl_Col_tempresa.perc_tab1_prod));
        listaTabelasDePreco.add(new TabelaDePreco( lb_tabela2, lb_percEmpresaTabela2, tf_valorTabela2,  tf_descPromo2,
                                                    Mdl_Col_aprodutos.ctab2produto,    Mdl_Col_aprodutos.n_apr_desconto_tabela2,
                                                     Mdl_Col_tempresa.s_tem_descricao_tabela2,   Mdl_Col_tempresa.perc_tab2_prod));
        listaTabelasDePreco.add(new TabelaDePreco( lb_tabela3, lb_percEmpresaTabela3, tf_valorTabela3,  tf_descPromo3,
                                                    Mdl_Col_aprodutos.ctab3produto,    Mdl_Col_aprodutos.n_apr_desconto_tabela3,
                                                     Mdl_Col_tempresa.s_tem_descricao_tabela3,   Mdl_Col_tempresa.perc_tab3_prod));
        listaTabelasDePreco.add(new TabelaDePreco( lb_tabela4, lb_percEmpresaTabela4, tf_valorTabela4,  tf_descPromo4,
                                                  Mdl_Col_aprodutos.n_apr_tabela4,   Mdl_Col_aprodutos.n_apr_desconto_tabela4,
                                                   Mdl_Col_tempresa.s_tem_descricao_tabela4, Mdl_Col_tempresa.n_tem_perc_tabela4));
        listaTabelasDePreco.add(new TabelaDePreco( lb_tabela5, lb_percEmpresaTabela5, tf_valorTabela5,  tf_descPromo5,
                                                  Mdl_Col_aprodutos.n_apr_tabela5,   Mdl_Col_aprodutos.n_apr_desconto_tabela5,
                                                   Mdl_Col_tempresa.s_tem_descricao_tabela5, Mdl_Col_tempresa.n_tem_perc_tabela5));
        listaTabelasDePreco.add(new TabelaDePreco( lb_tabela6, lb_percEmpresaTabela6, tf_valorTabela6,  tf_descPromo6,
                                                  Mdl_Col_aprodutos.n_apr_tabela6,   Mdl_Col_aprodutos.n_apr_desconto_tabela6,
                                                   Mdl_Col_tempresa.s_tem_descricao_tabela6, Mdl_Col_tempresa.n_tem_perc_tabela6));
        listaTabelasDePreco.add(new TabelaDePreco( lb_tabela7, lb_percEmpresaTabela7, tf_valorTabela7,  tf_descPromo7,
                                                  Mdl_Col_aprodutos.n_apr_tabela7,   Mdl_Col_aprodutos.n_apr_desconto_tabela7,
                                                   Mdl_Col_tempresa.s_tem_descricao_tabela7, Mdl_Col_tempresa.n_tem_perc_tabela7));
        listaTabelasDePreco.add(new TabelaDePreco( lb_tabela8, lb_percEmpresaTabela8, tf_valorTabela8,  tf_descPromo8,
                                                  Mdl_Col_aprodutos.n_apr_tabela8,   Mdl_Col_aprodutos.n_apr_desconto_tabela8,
                                                   Mdl_Col_tempresa.s_tem_descricao_tabela8, Mdl_Col_tempresa.n_tem_perc_tabela8));
        listaTabelasDePreco.add(new TabelaDePreco( lb_tabela9, lb_percEmpresaTabela9, tf_valorTabela9,  tf_descPromo9,
                                                  Mdl_Col_aprodutos.n_apr_tabela9,   Mdl_Col_aprodutos.n_apr_desconto_tabela9,
                                                   Mdl_Col_tempresa.s_tem_descricao_tabela9, Mdl_Col_tempresa.n_tem_perc_tabela9));
        listaTabelasDePreco.add(new TabelaDePreco( lb_tabela10, lb_percEmpresaTabela10, tf_valorTabela10,  tf_descPromo10,
                                                   Mdl_Col_aprodutos.n_apr_tabela10,   Mdl_Col_aprodutos.n_apr_desconto_tabela10,
                                                    Mdl_Col_tempresa.s_tem_descricao_tabela10, Mdl_Col_tempresa.n_tem_perc_tabela10));
    }

    
    @Override
    protected void iniciarBotoes() 
    {
        // F5 saves through handleSalvar; the cancel button uses the base class's exit handling.
        addButton(btn_salvar, this::handleSalvar, new KeyCode[] {KeyCode.F5});
        addButtonSair(btn_cancelar);
    }

    
    @Override
    protected void iniciarTextFields() 
    {
        listaTabelasDePreco.forEach(linha -> linha.iniciarCampos());
    }
    
    
    @Override
    protected void iniciarComponentes()
    {
        // The action reacts to every change of the switch; its start state and hidden markup
        // labels are set just below so that prices first show the stored values.
        ts_calcularPercEmpresa.setAction(this::calcularVendaConformePercentualEmpresa);
        
        ts_calcularPercEmpresa.setSelected(false);
        mostrarCamposLucroEmpresa(false);
    }

    /**
     * Turning the switch on replaces every price with base price plus company markup and shows the
     * percentages. Turning it off reloads the stored prices from produtoInicial, dropping any
     * computed or typed prices. Discount fields are left as they are.
     */
    private void calcularVendaConformePercentualEmpresa() 
    {
        if(ts_calcularPercEmpresa.isSelected())
        {
            calcularValoresTabelas();
            mostrarCamposLucroEmpresa(true);
        }
        else
        {
            carregarValoresTabelas();
            mostrarCamposLucroEmpresa(false);
        }
    }


    private void calcularValoresTabelas() 
    {
        listaTabelasDePreco.forEach(linha -> linha.calcularValorComLucro());
    }
    
    /**
     * Hides or shows the company markup label and every row's percentage label together.
     */
    private void mostrarCamposLucroEmpresa(boolean mostrar)
    {
        lb_percLucroEmpresa.setVisible(mostrar);
        listaTabelasDePreco.forEach(linha -> linha.mostrarCamposLucroEmpresa(mostrar));
    }
    
    
    /**
     * Must run in this order: the product and price are stored first because the rows read them,
     * and the company data is loaded before the labels that use it. Returns the saved model, or
     * null if the window was closed through close().
     */
    public Model showAndWaitRetorno(Model produto, double preco)
    {
        precoProduto = preco;
        produtoInicial = produto;
        
        selecionarPercentuaisEmpresa();
        carregarValoresNosTextFields();
        carregarDescricoesNosLabels();
        super.showAndWait();
        
        return produtoNovo;
    }

    private void selecionarPercentuaisEmpresa()
    {
        // Two columns per table, names first, then percentages: with ten rows, names fill indices
        // 0 to 9 and percentages fill indices 10 to 19.
        Mdl_Col[] colunas = new Mdl_Col[listaTabelasDePreco.size() * 2];
        for(int i = 0; i < listaTabelasDePreco.size(); i++)
        {
            colunas[i] = listaTabelasDePreco.get(i).getColunaNomeTabela();
        }
        for(int i = 0; i < listaTabelasDePreco.size(); i++)
        {
            colunas[i + listaTabelasDePreco.size()] = listaTabelasDePreco.get(i).getColunaPercentualLucro();
        }
        try 
        {
            // Reads only the current company's row. On failure the error is shown and
            // percentuaisEmpresa keeps its previous value.
            percentuaisEmpresa = SelectFactory.createSelect(Mdl_Col_tempresa.ccodempresa, Globais.getInteger(Glo.COD_EMPR), colunas);
        }
        catch(Exception ex)
        {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    private void carregarValoresNosTextFields()
    {
        carregarValoresTabelas();
        carregarValoresDescontos();
    }
    
    /**
     * Also used when the toggle is switched off, to restore the stored prices.
     */
    private void carregarValoresTabelas() 
    {
        listaTabelasDePreco.forEach(linha -> linha.carregarValoresPrecos());
    }
    
    private void carregarValoresDescontos() 
    {
        listaTabelasDePreco.forEach(linha -> linha.carregarValoresDescontos());
    }
    
    private void carregarDescricoesNosLabels() 
    {
        carregarLabelsNomeTabelas();
        carregarLabelsPercentualLucroTabelaEmpresa();
    }
    
    private void carregarLabelsNomeTabelas()
    {
        listaTabelasDePreco.forEach(linha -> linha.carregarLabelsNomeTabelas());
    }
    
    private void carregarLabelsPercentualLucroTabelaEmpresa()
    {
        listaTabelasDePreco.forEach(linha -> linha.carregarLabelsPercentualLucroTabelaEmpresa());
    }
    
    
    /**
     * Builds a new aprodutos model holding only the price and discount columns as Double values
     * from the fields; other product columns are not copied. It calls super.close() directly,
     * skipping this class's close override, so produtoNovo survives and reaches the caller.
     */
    private void handleSalvar()
    {
        produtoNovo = new Model(Mdl_Tables.aprodutos);
        listaTabelasDePreco.forEach(linha -> 
        {
            produtoNovo.put(linha.getColunaValorTabela(), linha.getTextfieldValorTabela().getValor());
            produtoNovo.put(linha.getColunaDescontoPromocional(), linha.getTextfieldDescontoPromocional().getValor());
        });
        
        super.close();
    }
    
    
    /**
     * Every route through this override, such as the cancel button, discards the result so
     * showAndWaitRetorno returns null; saving avoids it by calling super.close().
     */
    @Override
    public void close()
    {
        produtoNovo = null;
        super.close();
    }
    
    /**
     * Non-static inner class, so each row reads the enclosing controller's produtoInicial,
     * precoProduto and percentuaisEmpresa directly.
     */
    private class TabelaDePreco
    {
        private final Label labelNomeTabela;
        private final Label labelPercentualLucro;
        private final TextFieldValor<Double> textfieldValorTabela;
        private final TextFieldValor<Double> textfieldDescontoPromocional;
        private final Mdl_Col_aprodutos colunaValorTabela;       
        private final Mdl_Col_aprodutos colunaDescontoPromocional;
        private final Mdl_Col_tempresa colunaNomeTabela;
        private final Mdl_Col_tempresa colunaPercentualLucro;

        public TabelaDePreco(Label labelNomeTabela,        Label labelPercentualLucro, 
                             TextFieldValor<Double> textfieldValorTabela,         TextFieldValor<Double> textfieldDescontoPromocional,
                             Mdl_Col_aprodutos colunaValorTabela, Mdl_Col_aprodutos colunaDescontoPromocional,
                             Mdl_Col_tempresa colunaNomeTabela,   Mdl_Col_tempresa colunaPercentualLucro) 
        {
            this.labelNomeTabela = labelNomeTabela;
            this.labelPercentualLucro = labelPercentualLucro;
            this.textfieldValorTabela = textfieldValorTabela;
            this.textfieldDescontoPromocional = textfieldDescontoPromocional;
            this.colunaValorTabela = colunaValorTabela;
            this.colunaDescontoPromocional = colunaDescontoPromocional;
            this.colunaNomeTabela = colunaNomeTabela;
            this.colunaPercentualLucro = colunaPercentualLucro;
        }
        
        private void iniciarCampos()
        {
            iniciarTextFieldsValor();
            iniciarTextFieldsDescontoPromocional();
        }

        private void iniciarTextFieldsValor() 
        {
            // Price fields use the REAIS format.
            textfieldValorTabela.setFormatacao(Formatacao.REAIS);
        }

        private void iniciarTextFieldsDescontoPromocional() 
        {
            // Discount fields use the VALOR format with an extra argument of 4.
            textfieldDescontoPromocional.setFormatacao(Formatacao.VALOR, 4);
        }
        
        private void mostrarCamposLucroEmpresa(boolean mostrar)
        {
            labelPercentualLucro.setVisible(mostrar);
        }
        
        /**
         * Loads this table's stored price from the product, overwriting whatever the field held.
         */
        private void carregarValoresPrecos()
        {
            textfieldValorTabela.setValor(produtoInicial.getDouble(colunaValorTabela));
        }
        
        private void carregarValoresDescontos()
        {
            textfieldDescontoPromocional.setValor(produtoInicial.getDouble(colunaDescontoPromocional));
        }

        /**
         * Base price plus the company percentage for this table: with a price of 50 and a markup
         * of 20, the field gets 50 + 50 * 20 / 100 = 60. The stored product price is not
         * consulted.
         */
        private void calcularValorComLucro()
        {
            textfieldValorTabela.setValor(precoProduto + (precoProduto * percentuaisEmpresa.getDouble(colunaPercentualLucro)/100.0));
        }
        
        private void carregarLabelsNomeTabelas()
        {
            // An empty company description keeps the label's existing text; otherwise a name X
            // becomes "X:".
            String aux = percentuaisEmpresa.get(colunaNomeTabela);
            if(!aux.isEmpty()) labelNomeTabela.setText(aux + ":");
        }
        
        private void carregarLabelsPercentualLucroTabelaEmpresa()
        {
            // Shows the stored percentage value followed by "%" with no extra formatting.
            labelPercentualLucro.setText(percentuaisEmpresa.get(colunaPercentualLucro) + "%");
        }
            
        public TextFieldValor<Double> getTextfieldValorTabela()
        {
            return textfieldValorTabela;
        }
        
        public TextFieldValor<Double> getTextfieldDescontoPromocional()
        {
            return textfieldDescontoPromocional;
        }

        public Mdl_Col_aprodutos getColunaValorTabela()
        {
            return colunaValorTabela;
        }
        
        public Mdl_Col_aprodutos getColunaDescontoPromocional()
        {
            return colunaDescontoPromocional;
        }
        
        public Mdl_Col_tempresa getColunaNomeTabela()
        {
            return colunaNomeTabela;
        }

        public Mdl_Col_tempresa getColunaPercentualLucro()
        {
            return colunaPercentualLucro;
        }
    }
    
}
