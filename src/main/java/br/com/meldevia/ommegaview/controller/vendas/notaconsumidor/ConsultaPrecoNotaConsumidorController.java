/*
 * Price lookup dialog: the caller passes a price-table index to showAndWait(int), the user types a
 * product code, and buscaProduto resolves that code through a database function, reads the product
 * row and shows its description, unit and the price from the chosen column. The resolved code and
 * the product's grade parent code stay in fields after each search, so the grade button can open
 * the grade distribution screen for the last product found. The index must be set through
 * showAndWait(int); otherwise it stays 0 and the first price column is used.
 */
package br.com.meldevia.ommegaview.controller.vendas.notaconsumidor;

import br.com.meldevia.classevenda.exception.TipoException;
import br.com.meldevia.classevenda.exception.TrollException;
import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.funcao.Funcao;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.produtos.TabelaDistribuicaoProdutosGradeController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;

public class ConsultaPrecoNotaConsumidorController extends Controller {

    @FXML private TextFieldValor<Integer> tf_buscaProd;
    @FXML private MaterialButton btn_sair;
    @FXML private Label lb_preco;
    @FXML private Label lb_unidade;
    @FXML private Label lb_descricao;

    @FXML private MaterialButton btn_grade;

    /**
     * Picks the price column in buscaProduto: 0 is cpveproduto, 1 to 10 the numbered tables, and
     * 11 to 14 the last four columns of the switch; any other value leaves the price text empty.
     */
    private int codTabelaPreco;
    /**
     * Grade parent code of the last product found, passed with codigoDigitado to the grade screen.
     */
    private int codPaiGrade;
    /**
     * Holds the code after resolution and is overwritten on each search, so after a failed search
     * it can still hold that search's code.
     */
    private String codigoDigitado = "";

    @Override
    public void init() {
        setTitulo("Consulta Preço");

        // The grade button is shown only when the global grade setting equals 1.
        btn_grade.setVisible(Globais.getInteger(Glo.i_tem_utiliza_grade) == 1);
        addButton(btn_grade, ()->handleVisualizarGrade(), KeyCode.F3);
        addButton(btn_sair, ()->close(), KeyCode.F12, KeyCode.ESCAPE);
        tf_buscaProd.setAction(()->buscaProduto());
        // Starting at 0 sends a search with no code into the branch that clears the labels.
        tf_buscaProd.setValor(0);
    }

    /**
     * Stores the index before the modal window blocks, since the search reads it later from the
     * field's action.
     */
    public void showAndWait(int codTabelaPreco) {
        this.codTabelaPreco = codTabelaPreco;
        super.showAndWait();
    }

    private void buscaProduto() {
        // A zero or negative code skips the database lookup and clears the field and labels.
        if(tf_buscaProd.getValor()>0) {
            String valor = "";
            try {
                codigoDigitado = tf_buscaProd.getValor().toString();
                // The database function maps the typed code, using the configured search sequence,
                // to a product code; each returned value overwrites codigoDigitado, so the last
                // one wins and an empty result keeps the typed code.
                for (Object s : new Funcao(Funcao.FuncaoBanco.busca_produto,
                        new Object[]{codigoDigitado, Globais.getString(Glo.s_tem_sequencia_busca_produto)}).run()) {
                    codigoDigitado = s.toString();
                }

                Dao_Select ds = new Dao_Select(Mdl_Tables.aprodutos);
                ds.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, Integer.parseInt(codigoDigitado));
                // get(0) on an empty result throws IndexOutOfBoundsException, which the catch
                // below turns into the not-found message.
                final Model produto = ds.select(Mdl_Col_aprodutos.cdesproduto, Mdl_Col_aprodutos.cdesproduto, Mdl_Col_aprodutos.cuniproduto, Mdl_Col_aprodutos.cpveproduto,
                        Mdl_Col_aprodutos.csitproduto, Mdl_Col_aprodutos.ctab1produto, Mdl_Col_aprodutos.ctab2produto, Mdl_Col_aprodutos.ctab3produto,
                        Mdl_Col_aprodutos.n_apr_tabela4, Mdl_Col_aprodutos.n_apr_tabela5, Mdl_Col_aprodutos.n_apr_tabela6, Mdl_Col_aprodutos.n_apr_tabela7,
                        Mdl_Col_aprodutos.n_apr_tabela8, Mdl_Col_aprodutos.n_apr_tabela9, Mdl_Col_aprodutos.n_apr_tabela10, Mdl_Col_aprodutos.cpcuproduto,
                        Mdl_Col_aprodutos.cpcoproduto, Mdl_Col_aprodutos.preco_minimo, Mdl_Col_aprodutos.preco_padrao, Mdl_Col_aprodutos.i_apr_codigo_apr).get(0);

                // A status of 1 means the product is inactive: the message is shown, the labels
                // keep the previous product and the method returns before refocusing the field.
                if(produto.getInteger(Mdl_Col_aprodutos.csitproduto)==1){
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Produto Inativo.");
                    return;
                }

                // Descriptions of 30 or more characters are cut to their first 29; a 35-character
                // text shows characters 0 to 28.
                if(produto.get(Mdl_Col_aprodutos.cdesproduto).length()>=30){
                    lb_descricao.setText(produto.get(Mdl_Col_aprodutos.cdesproduto).substring(0,29));
                }else{
                    lb_descricao.setText(produto.get(Mdl_Col_aprodutos.cdesproduto));
                }

                lb_unidade.setText(produto.get(Mdl_Col_aprodutos.cuniproduto));
                codPaiGrade = produto.getInteger(Mdl_Col_aprodutos.i_apr_codigo_apr);

                switch (this.codTabelaPreco){
                    case 0: valor = produto.get(Mdl_Col_aprodutos.cpveproduto); break;
                    case 1: valor = produto.get(Mdl_Col_aprodutos.ctab1produto); break;
                    case 2: valor = produto.get(Mdl_Col_aprodutos.ctab2produto); break;
                    case 3: valor = produto.get(Mdl_Col_aprodutos.ctab3produto); break;
                    case 4: valor = produto.get(Mdl_Col_aprodutos.n_apr_tabela4); break;
                    case 5: valor = produto.get(Mdl_Col_aprodutos.n_apr_tabela5); break;
                    case 6: valor = produto.get(Mdl_Col_aprodutos.n_apr_tabela6); break;
                    case 7: valor = produto.get(Mdl_Col_aprodutos.n_apr_tabela7); break;
                    case 8: valor = produto.get(Mdl_Col_aprodutos.n_apr_tabela8); break;
                    case 9: valor = produto.get(Mdl_Col_aprodutos.n_apr_tabela9); break;
                    case 10: valor = produto.get(Mdl_Col_aprodutos.n_apr_tabela10); break;
                    case 11: valor = produto.get(Mdl_Col_aprodutos.cpcuproduto); break;
                    case 12: valor = produto.get(Mdl_Col_aprodutos.cpcoproduto); break;
                    case 13: valor = produto.get(Mdl_Col_aprodutos.preco_minimo); break;
                    case 14: valor = produto.get(Mdl_Col_aprodutos.preco_padrao); break;
                }

                // Three decimal places, matching the "0.000" written when the labels are cleared.
                lb_preco.setText(Formatacao.VALOR.formata(3, valor));
                // Selecting the text lets the next code typed replace this one.
                tf_buscaProd.selectAll();
            } catch (NoQueryException ex) {
                // A database error shows the error and returns without clearing the labels or
                // refocusing the field.
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
                return;
            } catch(IndexOutOfBoundsException | NullPointerException e){
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Produto não encontrado.");
                tf_buscaProd.setValor(0);
                lb_descricao.setText("");
                lb_unidade.setText("");
                lb_preco.setText("0.000");
            }
        }else{
            tf_buscaProd.setValor(0);
            lb_descricao.setText("");
            lb_unidade.setText("");
            lb_preco.setText("0.000");
        }

        // Reached after a successful search, a not-found reset or the empty-input branch.
        tf_buscaProd.requestFocus();
    }

    /**
     * Uses codigoDigitado and codPaiGrade from the last search, so they belong to the last product
     * resolved, not necessarily to a code typed since without running the search.
     */
    private void handleVisualizarGrade() {
        if(tf_buscaProd.getValor()>0){
            try {
                setTela(TabelaDistribuicaoProdutosGradeController.class, getStage(), false).showAndWait(Integer.parseInt(codigoDigitado), codPaiGrade);
            } catch (TrollException ex) {
                // Products without a grade get their own message; every other TrollException type
                // is shown as a resource access error.
                if(ex.getTipoException()==TipoException.PRODUTO_NAO_POSSUI_GRADE){
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Produto não possuí grade");
                }else{
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
                }
            }
        }else{
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhum produto informado.");
        }
    }
}
