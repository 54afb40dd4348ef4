/*
 * A JavaFX screen for printing product labels: the user builds a table of products with label
 * quantities, picks a label layout, and prints. Products come from a typed code or the product
 * list dialog. Either way the code is resolved by BancoFuncaoBuscaProduto, loaded by selectProduto
 * and appended by addProduct. Label layouts are loaded into tb_etiquetas during table setup and
 * again before each display. Printing inserts one code/quantity row per product into
 * tetiqacumulada, runs a database function, opens the report for the chosen layout, and then
 * empties tetiqacumulada.
 */
package br.com.meldevia.ommegaview.controller.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_tetiquetas;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegavenda.banco.BancoFuncaoBuscaProduto;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.ommegaview.util.ProdutoEtiqueta;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.trollcomponent.CustomTableViewOffline;
import br.com.meldevia.trollcomponent.CustomTextfieldDecimal2;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;

public class ImprimeEtiquetasSimplificadasController extends Controller
{
    @FXML
    private TableView<ProdutoEtiqueta> tb_produtos;
    @FXML
    private TableColumn<ProdutoEtiqueta, ProdutoEtiqueta> tb_produtos_codigo;
    @FXML
    private TableColumn<ProdutoEtiqueta, ProdutoEtiqueta> tb_produtos_referencia;
    @FXML
    private TableColumn<ProdutoEtiqueta, ProdutoEtiqueta> tb_produtos_grade;
    @FXML
    private TableColumn<ProdutoEtiqueta, ProdutoEtiqueta> tb_produtos_descricao;
    @FXML
    private TableColumn<ProdutoEtiqueta, ProdutoEtiqueta> tb_produtos_quantidade;
    @FXML
    private TableColumn<ProdutoEtiqueta, ProdutoEtiqueta> tb_produtos_precoVenda;
    @FXML
    private MaterialButton btn_sair;
    @FXML
    private MaterialButton btn_limpar;
    @FXML
    private CustomTableViewOffline<Model> tb_etiquetas;
    @FXML
    private TableColumn<Model, String> tb_descricaoEtiqueta;
    @FXML
    private MaterialButton btn_imprimir;
    @FXML
    private TextFieldValor<String> tf_produto;
    @FXML
    private MaterialButton btn_produto;
    
    /**
     * Label layout rows from the last load; adicionaEtiquetas replaces it with a new list on each
     * call.
     */
    List<Model> listaEtiquetas = new ArrayList<>();

    //Define o titulo da tela.
    @Override
    public void init() {
        setTitulo("Impressão de Etiquetas Simplificada");
    }

    //Esta função é chamada para iniciar os valores dos componentes.
    @Override
    protected void iniciarComponentes()
    {
        tf_produto.setValor("");
        // Confirming the product field runs the same search that the product list dialog triggers
        // after a choice.
        tf_produto.setAction(this::buscaProduto);
    }

    //Esta função é chamada para definir os acessos dos botões.
    @Override
    protected void iniciarBotoes()
    {
        addButton(btn_imprimir, this::imprimir);
        // F2 opens the product list, F6 zeroes quantities after a confirmation, and both ESCAPE
        // and F12 close the screen.
        addButton(btn_produto, this::callProductsList, KeyCode.F2);
        addButton(btn_limpar, this::limpar, KeyCode.F6);
        addButton(btn_sair, () -> close(), KeyCode.ESCAPE, KeyCode.F12);
    }

    //Esta função é chamada para iniciar a tabela e os seus componentes.
    @Override
    protected void iniciarTabelas()
    {
        // Each column wraps one getter of the row in a fresh property; the quantity column instead
        // receives the whole ProdutoEtiqueta so its cell can write the quantity back.
        tb_produtos_codigo.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().getCod()));
        tb_produtos_referencia.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().getRef()));
        tb_produtos_descricao.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().getDesc()));
        tb_produtos_grade.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().getGra()));
        tb_produtos_precoVenda.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().getPreco()));
        tb_produtos_quantidade.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue()));
        // Célula editável da quantidade: abre um campo decimal ao clicar e grava ao confirmar ou perder o foco
        tb_produtos_quantidade.setCellFactory(column
                -> new TableCell<ProdutoEtiqueta, ProdutoEtiqueta>() {
            CustomTextfieldDecimal2 textField = new CustomTextfieldDecimal2();

            {
                // This block runs when the cell is created, before any item is assigned, so get()
                // returns null here.
                textField.setText(get());
                setAlignment(Pos.CENTER_RIGHT);
                System.out.println("nunca entra aqui");
                // Pressing Enter in the editor commits the value in the same way that losing focus
                // does.
                textField.addEventHandler(ActionEvent.ACTION, event -> {
                    System.out.println("EventoTfEtiquetas1");
                    closeText();
                });

                textField.focusedProperty().addListener((observable, oldValue, newValue) -> {
                    System.out.println("EventoTfEtiquetas2");
                    if (!newValue) {
                        closeText();
                    }
                });

                // Clicking the cell swaps in the decimal editor; openText ignores clicks on empty
                // rows.
                addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
                    System.out.println("EventoTfEtiquetas3");
                    openText();
                });
            }

            // Parses the editor text as a double and stores it on the row, marking it modified. It
            // then shows the value formatted to two decimals and removes the editor.
            private void closeText() {
                set(Double.parseDouble(textField.getText()));
                setText(get());
                setGraphic(null);
            }

            private void openText() {
                if (isEmpty() || getItem() == null) {
                    return;
                }
                // Loads the current quantity into the editor and selects it, so typing replaces
                // the old value.
                textField.setText(get());
                setText(null);
                setGraphic(textField);
                textField.requestFocus();
                textField.selectAll();
            }

            private String get() {
                if (getItem() == null) {
                    return null;
                }
                // Formats the row quantity with two decimal places, e.g. a quantity of 3 is shown
                // in two-decimal form.
                return Formatacao.somenteNumerosDecimais(2, getItem().getQtd());
            }

            private void set(double value) {
                // Writes straight into the row object, so imprimir reads the edited quantity
                // without any extra sync step.
                getItem().setQtd(value);
                getItem().setModificado(true);
            }

            @Override
            protected void updateItem(ProdutoEtiqueta item, boolean empty) {
                super.updateItem(item, empty);
                if (item == null || empty) {
                    setGraphic(null);
                } else {
                    // Non-empty rows show the formatted quantity as plain text; the editor only
                    // appears while editing.
                    setText(get());
                }
            }
        });
        tb_produtos.refresh();
        
        // Shows each layout's description, and registers atualizarTabelaEtiquetas as the table's
        // refresh action.
        CustomTableViewOffline.setCol(tb_descricaoEtiqueta, Mdl_Col_tetiquetas.s_tqu_descricao);
        tb_etiquetas.set(this::atualizarTabelaEtiquetas);
        tb_etiquetas.setAjusteAutomatico();
        
        adicionaEtiquetas();
    }
    
    private void adicionaEtiquetas() {
        listaEtiquetas = new ArrayList<>();
        try
        {
            // Queries the label table for rows whose type column matches 100, fetching the report
            // name and description used by imprimir.
            listaEtiquetas = SelectFactory.createSelectLista(Mdl_Col_tetiquetas.i_tqu_tipo, 100, Mdl_Col_tetiquetas.s_tqu_nome_rep, Mdl_Col_tetiquetas.s_tqu_descricao);
            System.out.println("ListaEtiquetas: " + listaEtiquetas);
        }
        catch (Exception ex)
        {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro acessar recurso.", ex);
        }
        
        // After a failed query the list is still the empty list made just above, so nothing is
        // added to the table.
        if(listaEtiquetas.isEmpty()) {
            return;
        }
        tb_etiquetas.addAll(listaEtiquetas);
        atualizarTabelaEtiquetas();
    }

    private void atualizarTabelaEtiquetas() {
        tb_etiquetas.setItemsTabela();
    }

    private void atualizarTabelaProdutos()
    {
        tb_produtos.refresh();
    }

    private void imprimir()
    {
        // A layout must be selected, because its report name decides which report is opened.
        if (tb_etiquetas.getItem() == null)
        {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }
        
        // The empty check also keeps the trailing-comma trim below from cutting into the "values "
        // text of a statement with no rows.
        if (tb_produtos.getItems() == null || tb_produtos.getItems().isEmpty())
        {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }
        
        System.out.println("relatorio: " + tb_etiquetas.getItem().get(Mdl_Col_tetiquetas.s_tqu_nome_rep));
        
        String nomeEtiqueta = tb_etiquetas.getItem().get(Mdl_Col_tetiquetas.s_tqu_nome_rep);
        
        Map<String, Object> parametros = new HashMap<>();
        
        String query = "INSERT INTO tetiqacumulada (i_tet_codigo_prod, n_tet_qtd_prod) values ";
        
        System.out.println("tamanhoTabela: " + tb_produtos.getItems().size());
        for (ProdutoEtiqueta produto : tb_produtos.getItems())
        {
            // Each product adds one tuple. For example, code 5 with quantity 2.0 and code 8 with
            // 1.0 give "(5, 2.0),(8, 1.0),".
            query += "(" + produto.getCod() + ", " + produto.getQtd() + "),";
            System.out.println("query: " + query);
        }
        
        // Drops the final comma, leaving "... values (5, 2.0),(8, 1.0)".
        query = query.substring(0, query.length() - 1);
        
        try
        {
            Conexao.conectar();
            PreparedStatement statement = Conexao.getConnection().prepareStatement(query);

            statement.execute();
            
            // Runs only after the insert succeeded, since both share this try block; an error in
            // either step also skips the report.
            statement = Conexao.getConnection().prepareStatement("select cria_prods_jv (0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1, 0)");
            
            OmmegaLog.sql(statement);
            
            statement.execute();
            
            // The parameter map is passed empty, so the report's content depends on the rows
            // prepared in the database.
            FuncaoRelatorio.visualizarEtiquetas(getStage(), nomeEtiqueta, parametros);
        }
        catch (Exception ex)
        {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }

        System.out.println("excluiuTabela");
        // This delete sits in its own try and runs whether or not printing succeeded, so rows
        // inserted above are cleared even after an error.
        try
        {
            Conexao.conectar();
            PreparedStatement statement2 = Conexao.getConnection().prepareStatement("delete from tetiqacumulada");
            statement2.execute();
        }
        catch (Exception ex)
        {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }
    
    private void addProduct(ProdutoEtiqueta produto)
    {
        // Negative quantities are clamped, e.g. -2 becomes 0, so no negative label count reaches
        // the insert.
        if (produto.getQtd() < 0)
        {
            produto.setQtd(0d);
        }
        tb_produtos.getItems().add(produto);
    }
    
    private void addProductsInTable(int codProduto) throws Exception
    {
        Model produto = selectProduto(codProduto);

        ProdutoEtiqueta produtoEtiqueta = new ProdutoEtiqueta();
        produtoEtiqueta.setCod(produto.getInteger(Mdl_Col_aprodutos.ccodproduto));
        produtoEtiqueta.setRef(produto.get(Mdl_Col_aprodutos.crefporduto));
        produtoEtiqueta.setGra(produto.get(Mdl_Col_aprodutos.s_apr_descricao_grades));
        produtoEtiqueta.setDesc(produto.get(Mdl_Col_aprodutos.cdesproduto));
        // The initial label quantity is taken from the product's quantity column, read as an
        // integer.
        produtoEtiqueta.setQtd(produto.getInteger(Mdl_Col_aprodutos.cqtdproduto));
        produtoEtiqueta.setPreco(produto.getDouble(Mdl_Col_aprodutos.cpveproduto));
        System.out.println("produtoEtiqueta: " + produtoEtiqueta);
        addProduct(produtoEtiqueta);
        atualizarTabelaProdutos();
    }
    
    private Model selectProduto(int codProduto) throws Exception
    {
        return SelectFactory.createSelect(Mdl_Col_aprodutos.ccodproduto, codProduto, Mdl_Col_aprodutos.ccodproduto, Mdl_Col_aprodutos.crefporduto, Mdl_Col_aprodutos.s_apr_descricao_grades, Mdl_Col_aprodutos.cdesproduto, Mdl_Col_aprodutos.cqtdproduto, Mdl_Col_aprodutos.cpveproduto);
    }
    
    private void callProductsList()
    {
        // Opens the product list modally; a return of 0 is treated as no product chosen.
        int retorno = setTela(ListaProdutosController.class, stage).showAndWaitRetorno();

        if (retorno != 0)
        {
            tf_produto.setValor(String.valueOf(retorno));
            Efeito.validaCampo(tf_produto, null);
            buscaProduto();
        }
    }
    
    private void buscaProduto()
    {
        try
        {
            // Resolves the typed text using the globally configured search sequence, giving the
            // product code as text, or null when nothing matches.
            String itemDigitado = (String) new BancoFuncaoBuscaProduto(tf_produto.getValor(), Globais.getString(Glo.s_tem_sequencia_busca_produto)).select();

            if (itemDigitado == null)
            {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Produto inválido, inativo ou não existente.", new TipoBotao[0]);
                return;
            }
            addProductsInTable(Integer.parseInt(itemDigitado));
            // The field is cleared only after the product was added, so after an error the typed
            // text stays for correction.
            tf_produto.setValor("");
        }
        catch (Exception ex)
        {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro acessar recurso.", ex);
        }
    }

    @Override
    public void showAndWait()
    {
        System.out.println("entrou no show");
        // Reloads the label layouts each time the screen is shown.
        adicionaEtiquetas();
        super.showAndWait();
    }

    private void limpar()
    {
        if(MensagemConfirmacaoController.criar(getStage()).showAndWait("Esta fução irá zerar as quantidades de todos os itens da tabela. Você tem certeza que deseja limpar todos os valores?", new TipoBotao[]{TipoBotao.SIM, TipoBotao.NAO}) == TipoBotao.SIM) {
            // Copies the rows before clearing, then re-adds each one with quantity 0, so the order
            // is kept and every row is redrawn.
            List<ProdutoEtiqueta> listaProdutosReserva = new ArrayList<>(tb_produtos.getItems());
            tb_produtos.getItems().clear();
            System.out.println("listReserva: " + listaProdutosReserva);
            for (ProdutoEtiqueta produtoEtiqueta : listaProdutosReserva)
            {
                produtoEtiqueta.setQtd(0d);
                System.out.println("ModelSemQtd: " + produtoEtiqueta);
                addProduct(produtoEtiqueta);
            }
            atualizarTabelaProdutos();
        }
    }
    
    public void showAndWait(List<Integer> listProdutos) {
        if(!listProdutos.isEmpty()) {
            // Each code is loaded on its own; a failed code shows a message naming it and the loop
            // goes on with the rest.
            for (Integer cod : listProdutos) {
                int codProduto = cod;
                try
                {
                    addProductsInTable(codProduto);
                }
                catch (Exception ex)
                {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro acessar dados do produto " + codProduto + ".", ex);
                }
            }
        }
        // Layouts are loaded after the products, then the screen is shown as in the no-argument
        // version.
        adicionaEtiquetas();
        super.showAndWait();
    }
}
