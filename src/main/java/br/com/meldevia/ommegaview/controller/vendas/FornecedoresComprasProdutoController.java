/*
 * Shows, for one product, the suppliers linked to it and the purchase entries recorded from the
 * selected supplier, with running totals. The caller passes the product through showAndWait(int,
 * String), which stores codProduto before the window opens. The supplier table's refresh queries
 * suppliers for that product and ends by refreshing the entries table. Selecting a supplier or
 * changing either emission date reruns the entries query, which reads codProduto, the selected
 * supplier, the date range and the global company code, and rewrites the three total labels. F5
 * opens a PDF report for the product and company; F12 or Escape closes the window.
 */
package br.com.meldevia.ommegaview.controller.vendas;

import br.com.meldevia.mkcode.models.Mdl_Col_aentradas;
import br.com.meldevia.mkcode.models.Mdl_Col_afornecedor;
import br.com.meldevia.mkcode.models.Mdl_Col_ahistorico;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.CustomTableViewPai;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class FornecedoresComprasProdutoController extends Controller {
    
    @FXML private CustomTableView<Model> tb_fornecedores;
    @FXML private TableColumn<Model, String> tb_fornecedores_codigo;
    @FXML private TableColumn<Model, String> tb_fornecedores_fornecedor;
    @FXML private LabelValor<String> lb_pesquisa;
    @FXML private MaterialButton btn_sair;
    @FXML private MaterialButton btn_produtosFornecedor;
    @FXML private LabelValor<String> lb_produto;
 
    @FXML private CustomTableView<Model> tb_comprasEfetuadas;
    @FXML private TableColumn<Model, String> tb_comprasEfetuadas_emissao;
    @FXML private TableColumn<Model, String> tb_comprasEfetuadas_valorCompra;
    @FXML private TableColumn<Model, String> tb_comprasEfetuadas_valorCusto;
    @FXML private TableColumn<Model, String> tb_comprasEfetuadas_qtdEntrada;
    @FXML private TableColumn<Model, String> tb_comprasEfetuadas_numNota;
    
    @FXML private TableColumn<Model, String> tb_comprasEfetuadas_icmsPerc;
    @FXML private TableColumn<Model, String> tb_comprasEfetuadas_ipiPerc;
    @FXML private TableColumn<Model, String> tb_comprasEfetuadas_issPerc;
    @FXML private TableColumn<Model, String> tb_comprasEfetuadas_descontoPerc;
    @FXML private TableColumn<Model, String> tb_comprasEfetuadas_fretePerc;
    
    @FXML private TableColumn<Model, String> tb_comprasEfetuadas_empresa;
    @FXML private TableColumn<Model, String> tb_comprasEfetuadas_fornecedor;
    @FXML private TableColumn<Model, String> tb_comprasEfetuadas_codigoIdNf;
    
    @FXML private CustomDatePicker dp_emissaoDe;
    @FXML private CustomDatePicker dp_emissaoAte;
    
    @FXML private LabelValor<Double> lb_qtdEntradas;
    @FXML private LabelValor<Double> lb_valorCustos;
    @FXML private LabelValor<Double> lb_valorCompras;
    
    @FXML private TextFieldValor<String> tf_pesquisa;
    
    /**
     * Product whose suppliers and entries are listed; it stays 0 until showAndWait(int, String)
     * sets it, so any query run before that looks up product 0.
     */
    private int codProduto = 0;
    
    @Override
    public void init() {
        setTitulo( "Notas do Produto por Fornecedor" );
    }

    @Override
    protected void iniciarBotoes() {
        addButton( btn_produtosFornecedor, this::handleProdutosFornecedor, KeyCode.F5 );
        addButton( btn_sair, this::close, KeyCode.F12, KeyCode.ESCAPE );
    }

    @Override
    protected void iniciarComponentes() {
        lb_produto.setValor("");
        // The default range starts 10000 days before the current date, a wide window, so entries
        // are listed without the user first choosing dates.
        dp_emissaoDe.setValue( DataWrapper.get().dataAtual.minusDays( 10000 ) );
        dp_emissaoAte.setValue( DataWrapper.get().dataAtual );
        
        // A change in either picker reruns the entries query with the new bounds; that query
        // returns at once when no supplier is selected.
        dp_emissaoDe.setAction(this::atualizaTabelaNotas);
        dp_emissaoAte.setAction(this::atualizaTabelaNotas);
        
        // Totals start at zero so the labels show a number before any supplier is chosen.
        lb_valorCompras.setValor(0D);
        lb_valorCustos.setValor(0D);
        lb_qtdEntradas.setValor(0D);
        
    }

    @Override
    protected void iniciarTabelas() {
        
        CustomTableView.setCol( tb_fornecedores_codigo, Mdl_Col_afornecedor.ccodfornecedor );
        CustomTableView.setCol( tb_fornecedores_fornecedor, Mdl_Col_afornecedor.cnomfornecedor );
        
        // The supplier table is given atualizaTabelaFornecedores as its load routine, together
        // with lb_pesquisa and tf_pesquisa.
        tb_fornecedores.set((CustomTableViewPai._CustomTableViewFuncao) this::atualizaTabelaFornecedores, lb_pesquisa, tf_pesquisa);
        // Choosing a supplier loads that supplier's entries for codProduto.
        tb_fornecedores.setAcaoSelecionarItem(this::atualizaTabelaNotas);
        
        CustomTableView.setCol(tb_comprasEfetuadas_emissao, Mdl_Col_aentradas.cemientradas);
        CustomTableView.setCol(tb_comprasEfetuadas_valorCompra, Mdl_Col_ahistorico.cvcohistorico);
        CustomTableView.setCol(tb_comprasEfetuadas_valorCusto, Mdl_Col_ahistorico.cvcuhistorico);
        CustomTableView.setCol(tb_comprasEfetuadas_qtdEntrada, Mdl_Col_ahistorico.centhistorico);
        CustomTableView.setCol(tb_comprasEfetuadas_numNota, Mdl_Col_aentradas.cnfientradas);
        CustomTableView.setCol(tb_comprasEfetuadas_icmsPerc, Mdl_Col_ahistorico.cicmhistorico);
        CustomTableView.setCol(tb_comprasEfetuadas_ipiPerc, Mdl_Col_ahistorico.cipihistorico);
        CustomTableView.setCol(tb_comprasEfetuadas_issPerc, Mdl_Col_ahistorico.cisshistorico);
        CustomTableView.setCol(tb_comprasEfetuadas_descontoPerc, Mdl_Col_ahistorico.cpdehistorico);
        CustomTableView.setCol(tb_comprasEfetuadas_fretePerc, Mdl_Col_ahistorico.cpfrhistorico);
        CustomTableView.setCol(tb_comprasEfetuadas_empresa, Mdl_Col_ahistorico.cemphistorico);
        CustomTableView.setCol(tb_comprasEfetuadas_fornecedor, Mdl_Col_aentradas.cforentradas);
        CustomTableView.setCol(tb_comprasEfetuadas_codigoIdNf, Mdl_Col_aentradas.csidentradas);
        
        tb_comprasEfetuadas.setAlinhamentoManual(tb_comprasEfetuadas_emissao, Pos.CENTER);
        
        // The entries table also reloads through atualizaTabelaNotas, so its reloads keep the same
        // supplier, date and company filters.
        tb_comprasEfetuadas.set(this::atualizaTabelaNotas);
        
    }
    
    /**
     * Lists the suppliers tied to codProduto through FORNE_PRODUTO, keeping only code and name per
     * row, then refreshes the entries table for whichever supplier is selected afterwards.
     */
    private void atualizaTabelaFornecedores() {
        System.out.println( "atualizaFornecedores" );
        System.out.println( "codigoProduto: " + codProduto );
        tb_fornecedores.clear();
        StringBuilder query = new StringBuilder();
        // The text ends in a WHERE clause with a trailing space so that the clauses the table
        // appends next join onto it; its single placeholder is the product code.
        query.append(
                "SELECT ccodfornecedor, cnomfornecedor "
                        + "FROM AFORNECEDOR "
                        + "INNER JOIN FORNE_PRODUTO ON ccodfornecedor = i_fpr_codigo_afo "
                + "WHERE i_fpr_codigo_apr = ? "
        );
        // The table's where, order by, limit and offset text is appended in this sequence, which
        // is the order SQL requires for these clauses.
        tb_fornecedores.addWhere(query);
        tb_fornecedores.addOrderBy(query);
        tb_fornecedores.getLimit(query);
        tb_fornecedores.getOffset(query);
        try (
                PreparedStatement statement = Conexao.get( query ) ) {
                statement.setObject( 1, codProduto );
                OmmegaLog.sql( statement );
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        Model model = new Model();
                        model.put(resultSet, Mdl_Col_afornecedor.ccodfornecedor, Mdl_Col_afornecedor.cnomfornecedor);
                        tb_fornecedores.add(model);
                    }
                }
        } catch (Exception ex) {
               // A failed query shows an error dialog and leaves the table holding whatever rows
               // were added before the failure; the entries refresh below still runs.
               MensagemConfirmacaoController.criar( getStage() )
                   .showAndWait( TipoMensagem.ERRO_ACESSAR_RECURSO, ex );
        }
        // This runs even when the supplier list came back empty or failed; if no supplier is
        // selected, atualizaTabelaNotas returns without clearing the entries table.
        atualizaTabelaNotas();
    }
    
    /**
     * Loads the entry-type history rows ('E') for codProduto from the selected supplier whose
     * entry emission date lies inside the picker range, joining each row to its entry for number,
     * date and supplier.
     */
    private void atualizaTabelaNotas() {
        // Without a selected supplier there is no code for parameter 2, so the method stops before
        // clearing the table or the totals.
        if( tb_fornecedores.getItem() == null ) {
            return;
        }
        System.out.println( "atualizaNotas" );
        tb_comprasEfetuadas.clear();
        StringBuilder query = new StringBuilder();
        // The last condition is a company filter fed the same global company code three times:
        // with code 0 it is true for every row, and with code 3 it reduces to 3 = cemphistorico,
        // keeping only company 3. The ?::date casts are PostgreSQL syntax applied to the picker
        // values.
        query.append("SELECT "
                        + "CIDEHISTORICO, "
                        + "CIENHISTORICO, "
                        + "CPROHISTORICO, "
                        + "CVCOHISTORICO, "
                        + "CVCUHISTORICO, "
                        + "CCFOHISTORICO, "
                        + "CENTHISTORICO, "
                        + "CFORHISTORICO, "
                        + "CICMHISTORICO, "
                        + "CIPIHISTORICO, "
                        + "CISSHISTORICO, "
                        + "CPDEHISTORICO, "
                        + "CPFRHISTORICO, "
                        + "CEMPHISTORICO, "
                        + "CSIDENTRADAS, "
                        + "CFORENTRADAS, "
                        + "CEMIENTRADAS, "
                        + "CNFIENTRADAS, "
                        + "CCODFORNECEDOR "
                + "FROM AHISTORICO "
                + "JOIN AENTRADAS ON CIENHISTORICO = CSIDENTRADAS "
                + "LEFT OUTER JOIN AFORNECEDOR ON CFORENTRADAS = CCODFORNECEDOR "
                + "WHERE cprohistorico = ? and cforhistorico =  ? "
                + "and (cemientradas >= ?::date and cemientradas <= ?::date and ctiphistorico = 'E') "
                + "and (0 = ? or (?  <> 0 and  ? = cemphistorico)) "
        );
        
        tb_comprasEfetuadas.addWhere(query);
        tb_comprasEfetuadas.addOrderBy(query);
        tb_comprasEfetuadas.getLimit(query);
        tb_comprasEfetuadas.getOffset(query);
        try (
                PreparedStatement statement = Conexao.get( query ) ) {
                statement.setObject( 1, codProduto );
                // The supplier code comes from the selected row as an integer; the null check
                // above ensures that a row is selected.
                statement.setObject( 2, tb_fornecedores.getItem().getInteger(Mdl_Col_afornecedor.ccodfornecedor) );
                
                // The picker values are bound as objects, and the casts in the SQL turn them into
                // dates.
                statement.setObject( 3, dp_emissaoDe.getValue() );
                statement.setObject( 4, dp_emissaoAte.getValue() );
                
                statement.setObject( 5,  Globais.getInteger( Glo.GCEMP ) );
                statement.setObject( 6,  Globais.getInteger( Glo.GCEMP ) );
                statement.setObject( 7,  Globais.getInteger( Glo.GCEMP ) );
                
                // Totals and labels are reset before the query runs, so a new supplier or date
                // range never adds onto the previous sums.
                double totalCompras = 0D;
                double totalCustos = 0D;
                double totalQtd = 0D;
                lb_valorCompras.setValor(totalCompras);
                lb_valorCustos.setValor(totalCustos);
                lb_qtdEntradas.setValor(totalQtd);
                
                OmmegaLog.sql( statement );
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        Model model = new Model();
                        
                        // Only the displayed columns are copied into the row model; the totals
                        // below read their values straight from the result set by column name.
                        model.put(resultSet, Mdl_Col_aentradas.cemientradas, Mdl_Col_ahistorico.cvcohistorico, Mdl_Col_ahistorico.cvcuhistorico, 
                                   Mdl_Col_ahistorico.centhistorico, Mdl_Col_aentradas.cnfientradas, Mdl_Col_ahistorico.cicmhistorico, 
                                   Mdl_Col_ahistorico.cipihistorico, Mdl_Col_ahistorico.cisshistorico, Mdl_Col_ahistorico.cpdehistorico, 
                                   Mdl_Col_ahistorico.cpfrhistorico, Mdl_Col_ahistorico.cemphistorico, Mdl_Col_aentradas.cforentradas, 
                                Mdl_Col_aentradas.csidentradas);
                        tb_comprasEfetuadas.add(model);
                        
                        // These labels show the running totals, so after the loop they hold the
                        // sums of all rows; with no rows they stay at zero.
                        totalCompras += resultSet.getDouble("CVCOHISTORICO");
                        totalCustos += resultSet.getDouble("CVCUHISTORICO");
                        totalQtd += resultSet.getDouble("CENTHISTORICO");
                        lb_valorCompras.setValor(totalCompras);
                        lb_valorCustos.setValor(totalCustos);
                        lb_qtdEntradas.setValor(totalQtd);
                        
                    }
                }
        } catch (Exception ex) {
               // On failure the labels keep the sums reached so far, which is zero when the query
               // itself failed.
               MensagemConfirmacaoController.criar( getStage() )
                   .showAndWait( TipoMensagem.ERRO_ACESSAR_RECURSO, ex );
        }
    }
    
    /**
     * Callers use this instead of the plain showAndWait so that codProduto is set before the
     * window opens; for code 15 and name X the label reads "15 - X".
     */
    public void showAndWait(int codProduto, String nomeProduto) {
        this.codProduto = codProduto;
        lb_produto.setValor(codProduto + " - " + nomeProduto);
        super.showAndWait(); 
    }
    
    /**
     * Opens the PDF report with only the company and product code; the supplier selection and the
     * date range on screen are not passed to it.
     */
    private void handleProdutosFornecedor() {
        Map<String, Object> parametros = new HashMap<>();
        parametros.put("codEmpresaView",       Globais.getInteger( Glo.GCEMP ));
        parametros.put("codProduto",        codProduto);
        
        try {
            FuncaoRelatorio.visualizarPDF(getStage(), "PRO-Fornecedores-Compras-Produto", parametros);
        } catch (Exception e) {
            MensagemConfirmacaoController.criar( getStage() )
                .showAndWait(TipoMensagem.ERRO_GERAR_RELATORIO, e);
        }
    }
}
