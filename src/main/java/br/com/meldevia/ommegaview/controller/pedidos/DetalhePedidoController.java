/*
 * Shows a read-only view of one order. setCodPedido stores the order id, then loads the page of
 * items, the page of installments and the totals, in that order. From the first page of items it
 * also fills the order header labels. calculaTotais later parses several of those labels back into
 * numbers, so the totals must be computed after the items are loaded. Each table calls its load
 * method again when it asks for a refresh, using its own limit and offset for paging. A database
 * error is shown in a message window, and the load that hit it stops there.
 */
package br.com.meldevia.ommegaview.controller.pedidos;

import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_duplicata_pedido;
import br.com.meldevia.mkcode.models.Mdl_Col_itens_pedidos;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.classes.Metodos;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;

public class DetalhePedidoController extends Controller {
    @FXML
    private Label lb_numPedido;
    @FXML
    private Label lb_nomeCliente;
    @FXML
    private Label lb_tabPreco;
    @FXML
    private Label lb_emissor;
    @FXML
    private Label lb_vendedor;
    @FXML
    private Label lb_condPagto;
    @FXML
    private CustomTableView<Model> tb_itens_pedidos;
    @FXML
    private TableColumn<Model, String> tb_itens_pedidos_col_i_ipe_codigo_apr;
    @FXML
    private TableColumn<Model, String> tb_itens_pedidos_col_s_ipe_desc_produto;
    @FXML
    private TableColumn<Model, String> tb_itens_pedidos_col_cuniproduto;
    @FXML
    private TableColumn<Model, String> tb_itens_pedidos_col_n_ipe_quantidade;
    @FXML
    private TableColumn<Model, String> tb_itens_pedidos_col_n_ipe_valor_unitario;
    @FXML
    private TableColumn<Model, String> tb_itens_pedidos_col_n_ipe_valor_desconto;
    @FXML
    private TableColumn<Model, String> tb_itens_pedidos_col_n_ipe_valor_acrescimo;
    @FXML
    private TableColumn<Model, String> tb_itens_pedidos_col_n_ipe_valor_subtotal;
    @FXML
    private TableColumn<Model, String> tb_itens_pedidos_col_n_ipe_qtd_entregue;
    @FXML
    private TableColumn<Model, String> tb_itens_pedidos_col_n_ipe_qtd_pendente;
    @FXML
    private TableColumn<Model, String> tb_itens_pedidos_col_n_ipe_qtd_afaturar;
    @FXML
    private TableColumn<Model, String> tb_itens_pedidos_col_cpcuproduto;
    @FXML
    private TableColumn<Model, String> tb_itens_pedidos_col_totCusto;
    @FXML
    private TableColumn<Model, String> tb_itens_pedidos_col_s_apr_descricao_grades;


    @FXML
    private Label lb_totItens;
    @FXML
    private Label lb_valorTotalItens;
    @FXML
    private CustomTableView<Model> tb_duplicata_pedido;
    @FXML
    private TableColumn<Model, String> tb_duplicata_pedido_col_i_dpe_numero_duplicata;
    @FXML
    private TableColumn<Model, String> tb_duplicata_pedido_col_d_dpe_data_vencimento;
    @FXML
    private TableColumn<Model, String> tb_duplicata_pedido_col_n_dpe_valor;


    @FXML
    private Label lb_descontoTotal;
    @FXML
    private Label lb_despesaTotal;
    @FXML
    private Label lb_valorFrete;
    @FXML
    private Label lb_jurosTotal;
    @FXML
    private Label lb_valorEntrada;
    @FXML
    private Label lb_valorBruto;
    @FXML
    private Label lb_descontos;
    @FXML
    private Label lb_acrescimos;
    @FXML
    private Label lb_diferenca;
    @FXML
    private Label lb_qtdeProdutos;
    @FXML
    private Label lb_valorCusto;
    @FXML
    private Label lb_valorLiquido;

    @FXML
    private AnchorPane anchorPane;
    @FXML
    private Label lb_valorTotal;
    @FXML
    private TextArea ta_observacoes;
    @FXML
    private MaterialButton btn_sair;
    @FXML
    private Label lb_dataEmissao;
    @FXML
    private Label lb_tipo;
    @FXML
    private Label lb_percLucro;
    @FXML
    private Label lb_status;



    /**
     * Order id placed in the WHERE clause of all three queries. It is set by setCodPedido.
     */
    private int codPedido;
    /**
     * Used only to turn the numeric order status into the text shown in lb_status. It is created
     * in init, so setCodPedido must be called after init.
     */
    private ListaPedidosController listaPedidosController;

    @Override
    public void init() {
        setTitulo("Detalhes do Pedido");


        iniciarTabelaItens();
        iniciarTabelaDuplicatas();
        listaPedidosController = new ListaPedidosController();
    }

    public void setCodPedido(int codPedido) {
        this.codPedido = codPedido;

        // Items load first because they fill the header labels that calculaTotais parses.
        // Reordering these calls would leave those labels unset when the totals are computed.
        atualizaItensPedido();
        atualizaDuplicatasPedido();
        calculaTotais();
    }

    @Override
    protected void iniciarBotoes() {
        // F12 and Escape close the window, the same as the exit button.
        addButton(btn_sair, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
    }

    private void iniciarTabelaItens() {
        CustomTableView.setCol(tb_itens_pedidos_col_i_ipe_codigo_apr, Mdl_Col_itens_pedidos.i_ipe_codigo_apr);
        CustomTableView.setCol(tb_itens_pedidos_col_s_ipe_desc_produto, Mdl_Col_itens_pedidos.s_ipe_desc_produto);
        CustomTableView.setCol(tb_itens_pedidos_col_cuniproduto, Mdl_Col_aprodutos.cuniproduto);
        CustomTableView.setCol(tb_itens_pedidos_col_n_ipe_quantidade, Mdl_Col_itens_pedidos.n_ipe_quantidade);
        CustomTableView.setCol(tb_itens_pedidos_col_n_ipe_valor_unitario, Mdl_Col_itens_pedidos.n_ipe_valor_unitario, Formatacao.REAIS);
        CustomTableView.setCol(tb_itens_pedidos_col_n_ipe_valor_desconto, Mdl_Col_itens_pedidos.n_ipe_valor_desconto, Formatacao.REAIS);
        CustomTableView.setCol(tb_itens_pedidos_col_n_ipe_valor_acrescimo, Mdl_Col_itens_pedidos.n_ipe_valor_acrescimo, Formatacao.REAIS);
        CustomTableView.setCol(tb_itens_pedidos_col_n_ipe_valor_subtotal, Mdl_Col_itens_pedidos.n_ipe_valor_subtotal, Formatacao.REAIS);
        CustomTableView.setCol(tb_itens_pedidos_col_n_ipe_qtd_entregue, Mdl_Col_itens_pedidos.n_ipe_qtd_entregue);
        CustomTableView.setCol(tb_itens_pedidos_col_n_ipe_qtd_pendente, Mdl_Col_itens_pedidos.n_ipe_qtd_pendente);
        CustomTableView.setCol(tb_itens_pedidos_col_n_ipe_qtd_afaturar, Mdl_Col_itens_pedidos.n_ipe_qtd_afaturar);
        CustomTableView.setCol(tb_itens_pedidos_col_cpcuproduto, Mdl_Col_aprodutos.cpcuproduto,Formatacao.REAIS);
        CustomTableView.setCol(tb_itens_pedidos_col_s_apr_descricao_grades, Mdl_Col_aprodutos.s_apr_descricao_grades);

        // Computed per row, not read from the query: the product cost times the item quantity. For
        // example, a cost of 2.50 and a quantity of 4 give 10.00, formatted in reais with two
        // decimals.
        tb_itens_pedidos_col_totCusto.setCellValueFactory((param) -> {
            // Both values come from the row Model, which is why cpcuproduto and n_ipe_quantidade
            // are copied into each row below.
            Double totCusto = param.getValue().getDouble(Mdl_Col_aprodutos.cpcuproduto) * param.getValue().getDouble(Mdl_Col_itens_pedidos.n_ipe_quantidade);
            return new SimpleObjectProperty(Formatacao.REAIS.formata(2, totCusto));
        });

        // recarrega os itens quando a tabela pede atualização (paginação)
        tb_itens_pedidos.set(() -> {
            atualizaItensPedido();
        });
    }

    private void iniciarTabelaDuplicatas() {
        CustomTableView.setCol(tb_duplicata_pedido_col_i_dpe_numero_duplicata, Mdl_Col_duplicata_pedido.i_dpe_numero_duplicata);
        // Due dates are shown as dd/mm/yyyy. The value column below gets no reais formatting,
        // unlike the money columns of the items table.
        CustomTableView.setCol(tb_duplicata_pedido_col_d_dpe_data_vencimento, Mdl_Col_duplicata_pedido.d_dpe_data_vencimento, Formatacao.DATA_PARA_DD_MM_AAAA);
        CustomTableView.setCol(tb_duplicata_pedido_col_n_dpe_valor, Mdl_Col_duplicata_pedido.n_dpe_valor);

        // recarrega as duplicatas quando a tabela pede atualização (paginação)
        tb_duplicata_pedido.set(() -> {
            atualizaDuplicatasPedido();
        });
    }

    private void atualizaItensPedido(){
        try{

            Conexao.conectar();
            // Each result row is one order item with the order-level columns repeated. The LEFT
            // JOINs keep items whose order has no matching seller, payment form or status. The
            // INNER JOINs drop items with no matching client, product or series.
            String query = "SELECT i_ipe_codigo, " +
                        "i_pdi_numero_pedido , " +
                        "i_pdi_codigo_cli, " +
                        "cpessoa, " +
                        "cnomecliente, " +
                        "s_acl_denominacao_social, " +
                        "i_pdi_codigo_tabela_preco, " +
                        "i_pdi_codigo_ved, " +
                        "cnomvendedor, " +
                        "i_pdi_codigo_tfo, " +
                        "cdesformapgto, " +
                        "d_pdi_data_emissao, " +
                        "n_pdi_valor_desconto, " +
                        "n_pdi_valor_acrescimo, " +
                        "n_pdi_valor_despesas, " +
                        "n_pdi_valor_total, " +
                        "n_pdi_valor_entrada, " +
                        "n_pdi_juros, " +
                        "n_pdi_valor_frete, " +
                        "i_pdi_codigo_tse, " +
                        "cdesserie, " +

                        "s_pds_descricao, " +
                        "s_pdi_observacao, " +
                        "i_pdi_status, " +

                        "i_ipe_codigo_apr, " +
                        "s_ipe_desc_produto, " +
                        "n_ipe_quantidade, " +
                        "n_ipe_valor_unitario, " +
                        "n_ipe_valor_desconto, " +
                        "n_ipe_valor_acrescimo, " +
                        "n_ipe_valor_subtotal, " +
                        "n_ipe_qtd_entregue, " +
                        "n_ipe_qtd_pendente, " +
                        "n_ipe_qtd_afaturar, " +

                        "ccodproduto, " +
                        "cpcuproduto, " +
                        "cuniproduto, " +
                        "s_apr_descricao_grades " +

                    "FROM itens_pedidos " +
                    "INNER JOIN pedidos ON i_pdi_codigo = i_ipe_codigo_pdi " +
                    "INNER JOIN aclientes ON ccodigo = i_pdi_codigo_cli " +
                    "INNER JOIN aprodutos ON i_ipe_codigo_apr = ccodproduto " +
                    "LEFT JOIN tvendedores ON i_pdi_codigo_ved = ccodvendedor " +
                    "INNER JOIN tseriesnf ON i_pdi_codigo_tse = cserserie " +
                    "LEFT JOIN tformapagto ON i_pdi_codigo_tfo = ccodformapgto " +
                    "LEFT JOIN pedido_status ON i_pdi_cod_pds = i_pds_codigo " +
                    "WHERE i_ipe_codigo_pdi = "+codPedido+" "+
                    "ORDER BY i_ipe_codigo, i_ipe_codigo_apr ";

            // A limit or offset of zero adds no clause, so a table without paging receives every
            // row. For example, a limit of 50 and an offset of 100 append LIMIT 50 OFFSET 100.
            if(tb_itens_pedidos.getLimit() > 0)
                query += " LIMIT "+tb_itens_pedidos.getLimit();
            if(tb_itens_pedidos.getOffset() > 0)
                query += " OFFSET "+tb_itens_pedidos.getOffset();

            PreparedStatement statement = Conexao.getConnection().prepareStatement(query);

            OmmegaLog.sql(statement);
            ResultSet resultSet = statement.executeQuery();

            // The table holds only the current page, so the previous rows are removed before the
            // new page is added.
            tb_itens_pedidos.getItems().clear();

            while(resultSet.next()){

                // os dados do cabeçalho só são preenchidos na primeira página
                if(tb_itens_pedidos.getOffset() == 0){
                    // Every row of the first page writes the same header values again, since they
                    // all come from the single joined order row.
                    lb_numPedido.setText(resultSet.getString("i_pdi_numero_pedido"));
                    lb_dataEmissao.setText(Formatacao.DATA_PARA_DD_MM_AAAA.formata(resultSet.getString("d_pdi_data_emissao")));
                    lb_status.setText(listaPedidosController.getStatusPedido(resultSet.getInt("i_pdi_status")));
                    // When cpessoa is "F" the client name column is shown; otherwise the social
                    // denomination column is shown. Both follow the client code.
                    if(resultSet.getString("cpessoa").equals("F")){
                        lb_nomeCliente.setText(resultSet.getString("i_pdi_codigo_cli")+" - "+resultSet.getString("cnomecliente"));
                    }else{
                        lb_nomeCliente.setText(resultSet.getString("i_pdi_codigo_cli")+" - "+resultSet.getString("s_acl_denominacao_social"));
                    }
                    lb_tabPreco.setText(Metodos.getNomeTabelaPreco(resultSet.getInt("i_pdi_codigo_tabela_preco")));
                    lb_tipo.setText(resultSet.getString("s_pds_descricao"));
                    lb_emissor.setText(resultSet.getString("i_pdi_codigo_tse")+" - "+ resultSet.getString("cdesserie"));
                    lb_vendedor.setText(resultSet.getString("i_pdi_codigo_ved")+" - "+ resultSet.getString("cnomvendedor"));
                    lb_condPagto.setText(resultSet.getString("cdesformapgto"));
                    // calculaTotais later parses lb_descontoTotal, lb_despesaTotal, lb_jurosTotal
                    // and lb_valorTotal with Double.parseDouble. These labels therefore receive
                    // somenteNumerosDecimais text, not reais-formatted text.
                    lb_descontoTotal.setText(Formatacao.somenteNumerosDecimais(2,resultSet.getString("n_pdi_valor_desconto")));
                    lb_despesaTotal.setText(Formatacao.somenteNumerosDecimais(2,resultSet.getString("n_pdi_valor_despesas")));
                    lb_valorFrete.setText(Formatacao.somenteNumerosDecimais(2,resultSet.getString("n_pdi_valor_frete")));
                    lb_jurosTotal.setText(Formatacao.somenteNumerosDecimais(2,resultSet.getString("n_pdi_juros")));
                    lb_valorEntrada.setText(Formatacao.somenteNumerosDecimais(2,resultSet.getString("n_pdi_valor_entrada")));
                    lb_valorTotal.setText(Formatacao.somenteNumerosDecimais(2,resultSet.getString("n_pdi_valor_total")));
                    ta_observacoes.setText(resultSet.getString("s_pdi_observacao"));
                }

                // Only the columns the table displays are copied into the row model. The total
                // cost column works these rows out from cpcuproduto and n_ipe_quantidade.
                Model registro = new Model(Mdl_Tables.itens_pedidos);

                registro.put(resultSet,Mdl_Col_itens_pedidos.i_ipe_codigo_apr,
                                        Mdl_Col_itens_pedidos.s_ipe_desc_produto,
                                        Mdl_Col_aprodutos.cuniproduto,
                                        Mdl_Col_itens_pedidos.n_ipe_quantidade,
                                        Mdl_Col_itens_pedidos.n_ipe_qtd_entregue,
                                        Mdl_Col_itens_pedidos.n_ipe_qtd_pendente,
                                        Mdl_Col_itens_pedidos.n_ipe_qtd_afaturar,
                                        Mdl_Col_aprodutos.cpcuproduto,
                                        Mdl_Col_aprodutos.s_apr_descricao_grades,
                                        Mdl_Col_itens_pedidos.n_ipe_valor_unitario,
                                        Mdl_Col_itens_pedidos.n_ipe_valor_desconto,
                                        Mdl_Col_itens_pedidos.n_ipe_valor_acrescimo,
                                        Mdl_Col_itens_pedidos.n_ipe_valor_subtotal);

                tb_itens_pedidos.getItems().add(registro);
            }



        } catch (NoQueryException | SQLException ex) {
             MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO.getMensagem(), ex);
        }
    }

    private void atualizaDuplicatasPedido(){
        try{

            Conexao.conectar();
            String query = "SELECT i_dpe_numero_duplicata, "+
                        "d_dpe_data_vencimento, "+
                        "n_dpe_valor "+
                    "FROM duplicata_pedido "+
                    "WHERE i_dpe_codigo_pdi = "+codPedido+" "+
                    "ORDER BY i_dpe_numero_duplicata ";

            // Same paging rule as the items query: a zero limit or offset adds nothing, so every
            // installment of the order is returned.
            if(tb_duplicata_pedido.getLimit() > 0)
                query += " LIMIT "+tb_duplicata_pedido.getLimit();
            if(tb_duplicata_pedido.getOffset() > 0)
                query += " OFFSET "+tb_duplicata_pedido.getOffset();

            PreparedStatement statement = Conexao.getConnection().prepareStatement(query);

            // Logged at debug level, while the other two queries are logged through OmmegaLog.sql.
            OmmegaLog.debug(statement);
            ResultSet resultSet = statement.executeQuery();

            // Cleared before filling, so a refresh replaces the page instead of appending to it.
            tb_duplicata_pedido.getItems().clear();

            while(resultSet.next()){

                Model registro = new Model(Mdl_Tables.duplicata_pedido);

                registro.put(resultSet,Mdl_Col_duplicata_pedido.i_dpe_numero_duplicata,
                                        Mdl_Col_duplicata_pedido.d_dpe_data_vencimento,
                                        Mdl_Col_duplicata_pedido.n_dpe_valor);

                tb_duplicata_pedido.getItems().add(registro);
            }

        } catch (NoQueryException | SQLException ex) {
             MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO.getMensagem(), ex);
        }
    }

    private void calculaTotais(){
        try{
            Conexao.conectar();

            // An aggregate without GROUP BY returns exactly one row, even for an order with no
            // items. totalBruto adds item discounts back to the subtotals and removes item
            // surcharges. For example, a subtotal of 90 with a discount of 10 and a surcharge of 5
            // gives 90 + 10 - 5 = 95.
            String query =    "SELECT count(*) as numeroItens, "+
                        "sum(n_ipe_valor_subtotal) as totalItens, "+
                        "sum(n_ipe_valor_desconto) as descontoItens, " +
                        "sum(n_ipe_valor_acrescimo) as acrescimoItens, "+
                        "sum(n_ipe_quantidade) as qtdeProdutos, " +
                        "sum(cpcuproduto * n_ipe_quantidade) as custoTotal, "+
                        "sum(n_ipe_valor_subtotal + n_ipe_valor_desconto - n_ipe_valor_acrescimo) as totalBruto "+
                        "FROM itens_pedidos "+
                        "INNER JOIN aprodutos on i_ipe_codigo_apr = ccodproduto "+
                        "WHERE i_ipe_codigo_pdi = "+codPedido;

            PreparedStatement statement = Conexao.getConnection().prepareStatement(query);

            OmmegaLog.sql(statement);
            ResultSet resultSet = statement.executeQuery();
            double totCusto = 0;

            while(resultSet.next()){
                // The single aggregate row is also the first row, so all of the labels in this
                // block are written once.
                if(resultSet.isFirst()){
                    lb_valorBruto.setText(Formatacao.somenteNumerosDecimais(2, resultSet.getString("totalBruto")));
                    // Discounts shown are item discounts plus the order-level discount read from
                    // the header label. For example, 10 on the items plus 5 on the order gives
                    // 15.00.
                    lb_descontos.setText(Formatacao.REAIS.formata(2, resultSet.getDouble("descontoItens") + getValor(lb_descontoTotal)));
                    // Surcharges shown are item surcharges plus order expenses plus interest, the
                    // last two parsed from header labels. For example, 5 + 3 + 2 gives 10.00.
                    lb_acrescimos.setText(Formatacao.REAIS.formata(2, resultSet.getDouble("acrescimoItens") + getValor(lb_despesaTotal) + getValor(lb_jurosTotal)));
                    // This plain decimal text is what getValor parses on the next lines. The
                    // reais-formatted total at the end of the method overwrites it only after
                    // those reads.
                    lb_valorCusto.setText(Formatacao.somenteNumerosDecimais(2, resultSet.getString("custoTotal")));
                    lb_qtdeProdutos.setText(Formatacao.somenteNumerosDecimais(2, resultSet.getString("qtdeProdutos")));

                    // The net value shown is simply the order total text already placed in the
                    // header.
                    lb_valorLiquido.setText(lb_valorTotal.getText());
                    // Difference between the order total and the product cost. For example, a
                    // total of 150 and a cost of 100 give 50.00.
                    lb_diferenca.setText(Formatacao.REAIS.formata(2, getValor(lb_valorTotal) - getValor(lb_valorCusto)));
                    // Markup over cost, as a percentage. With a total of 150 and a cost of 100:
                    // 100 * (150 / 100 - 1) = 50, shown as "50.00 %".
                    lb_percLucro.setText(Formatacao.REAIS.formata(2, 100 * (getValor(lb_valorTotal) / getValor(lb_valorCusto) - 1))+" %");

                    lb_totItens.setText(resultSet.getString("numeroItens"));
                    // The count and the summed subtotal are written as the raw text returned by
                    // the database, without formatting.
                    lb_valorTotalItens.setText(resultSet.getString("totalItens"));
                }
                // Adds up custoTotal over all result rows. With the one aggregate row, this equals
                // that row's cost.
                totCusto += resultSet.getDouble("custoTotal");
            }
            // Runs after the profit figures are computed, so replacing the plain cost text with
            // reais formatting does not change them.
            lb_valorCusto.setText(Formatacao.REAIS.formata(2, totCusto));

        } catch (NoQueryException | SQLException ex) {
             MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO.getMensagem(), ex);
        }
    }

    /**
     * Parses a label's text as a double. It is only called on labels that this class filled
     * through somenteNumerosDecimais.
     */
    private double getValor(Label label) {
        return Double.parseDouble(label.getText());
    }
}
