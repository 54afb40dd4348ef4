/*
 * Builds a merchandise exchange order on a JavaFX screen and saves it. A client and products are
 * chosen through TipoHandle-wired fields, and each product passes through an item editor dialog
 * before it lands in the table. Until finalizing, the items exist only in the table's list of
 * Model rows. A cancelled row stays in that list with ccplproduto set to "canc", and the totals
 * and every insert skip it. Finalizing runs these steps in order inside one begin/commit: series
 * lookup, operator/series lookup, order number, order header, items, an ahcontas credit and,
 * depending on i_pdi_status_defeito, ahistorico rows; it then opens a receipt PDF for the ahcontas
 * id.
 */
package br.com.meldevia.ommegaview.controller.vendas.trocamercadorias;

import br.com.meldevia.mkcode.models.Mdl_Col_acategoria;
import br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos;
import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_itens_pedidos;
import br.com.meldevia.mkcode.models.Mdl_Col_tseriesnf;
import br.com.meldevia.mkcode.models.Mdl_Col_tserieusuarios;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.classes.DevokException;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.trollcomponent.CustomTableViewOffline;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;

public class PedidoTrocaMercadoriaController extends Controller {

    @FXML private TextFieldValor<Integer> tf_cliente;
    @FXML private TextFieldValor<Integer> tf_produto;

    @FXML private MaterialButton btn_cliente;
    @FXML private MaterialButton btn_produto;

    @FXML private LabelValor<String> lb_cliente;
    @FXML private LabelValor<String> lb_produto;
    @FXML private LabelValor<String> lb_data;
    @FXML private LabelValor<Double> lb_total;

    /**
     * Each row is a Model keyed by itens_pedidos columns, plus ccplproduto used as the cancel
     * marker; this list is the only record of the order's items before finalizing.
     */
    @FXML private CustomTableViewOffline<Model> tb_pedidos;

    @FXML private TableColumn<Model, String> tb_pedidos_numero;
    /**
     * Shows ccplproduto, so cancelled rows display "canc" here.
     */
    @FXML private TableColumn<Model, String> tb_pedidos_canc;
    @FXML private TableColumn<Model, String> tb_pedidos_codigo;
    /**
     * Bound to i_ipe_codigo_tve, which manipulaItem fills from the product's cbarproduto column.
     */
    @FXML private TableColumn<Model, String> tb_pedidos_codBarras;
    @FXML private TableColumn<Model, String> tb_pedidos_descricao;
    @FXML private TableColumn<Model, String> tb_pedidos_unit;
    @FXML private TableColumn<Model, String> tb_pedidos_qtde;
    @FXML private TableColumn<Model, String> tb_pedidos_descontos;
    @FXML private TableColumn<Model, String> tb_pedidos_acrescimo;
    @FXML private TableColumn<Model, String> tb_pedidos_subtotal;

    @FXML private TextArea ta_observacao;

    @FXML private MaterialButton btn_finalizar;
    @FXML private MaterialButton btn_sair, btn_alterar, btn_cancelar;

    /**
     * acrescimos, descontos and totais are recomputed from scratch by controlaTotais over
     * non-cancelled rows; insertPedidos writes descontos and acrescimos to the order header, and
     * totais is mirrored into lb_total.
     */
    private double acrescimos = 0;
    private double descontos = 0;
    private double totais = 0;
    /**
     * Set by insertPedidos from Glo.i_tem_entrada_troca (0 or 1; any other value leaves it as it
     * was). handleFinalizar reads it after that insert, and only when it is 0 does it write the
     * ahistorico rows.
     */
    private int i_pdi_status_defeito = 0;

    @Override
    public void init() {
        setTitulo("Pedido de Troca de Mercadorias");
    }

    @Override
    protected void iniciarBotoes() {
        // F5 finalizes, F3 edits the selected row, F4 cancels the selected row, and F12 or Escape
        // closes the screen.
        addButton(btn_finalizar, () -> handleFinalizar(), new KeyCode[]{KeyCode.F5});
        addButton(btn_alterar, () -> handleAlterar(), new KeyCode[]{KeyCode.F3});
        addButton(btn_cancelar, () -> handleCancelar(), new KeyCode[]{KeyCode.F4});
        addButton(btn_sair, () -> close(), new KeyCode[]{KeyCode.F12, KeyCode.ESCAPE});

        TipoHandle.CLIENTE.set(this, tf_cliente, btn_cliente, lb_cliente);
        // verificaManipulaItem is handed to the product handle as its callback, so a chosen
        // product goes through the positive-code check before the editor opens.
        TipoHandle.PRODUTO.set(this::verificaManipulaItem, this, tf_produto, btn_produto, lb_produto);
    }
    
    @Override
    public void close() {
        // The F12/Escape path closes with true; after a successful save, handleFinalizar calls
        // super.close() with no argument instead.
        super.close(true);
    }

    @Override
    protected void iniciarComponentes() {
        // Zero in both code fields means nothing is chosen: verificaManipulaItem and
        // handleFinalizar only act on codes above 0.
        lb_data.setValor(DataWrapper.getDataAtual("dd/MM/yyyy"));
        lb_total.setValor(0.0);
        ta_observacao.setText("");
        tf_produto.setValor(0);
        tf_cliente.setValor(0);
    }
    
    private void verificaManipulaItem(){
        // Only a positive product code opens the item editor, so the 0 set by iniciarComponentes
        // does nothing.
        if ((int) tf_produto.getValor() > 0){
            manipulaItem((int) tf_produto.getValor());
        }
    }

    @Override
    protected void iniciarTabelas() {
        // The subtotal column shows the stored n_ipe_valor_subtotal rather than a value computed
        // from price and quantity.
        CustomTableViewOffline.setCol(tb_pedidos_numero, Mdl_Col_itens_pedidos.i_ipe_codigo_pdi);
        CustomTableViewOffline.setCol(tb_pedidos_canc, Mdl_Col_aprodutos.ccplproduto);
        CustomTableViewOffline.setCol(tb_pedidos_codigo, Mdl_Col_itens_pedidos.i_ipe_codigo_apr);
        CustomTableViewOffline.setCol(tb_pedidos_descricao, Mdl_Col_itens_pedidos.s_ipe_desc_produto);
        CustomTableViewOffline.setCol(tb_pedidos_codBarras, Mdl_Col_itens_pedidos.i_ipe_codigo_tve);
        CustomTableViewOffline.setCol(tb_pedidos_unit, Mdl_Col_itens_pedidos.n_ipe_valor_unitario);
        CustomTableViewOffline.setCol(tb_pedidos_qtde, Mdl_Col_itens_pedidos.n_ipe_quantidade);
        CustomTableViewOffline.setCol(tb_pedidos_descontos, Mdl_Col_itens_pedidos.n_ipe_valor_desconto);
        CustomTableViewOffline.setCol(tb_pedidos_acrescimo, Mdl_Col_itens_pedidos.n_ipe_valor_acrescimo);
        CustomTableViewOffline.setCol(tb_pedidos_subtotal, Mdl_Col_itens_pedidos.n_ipe_valor_subtotal);
        tb_pedidos.setAjusteAutomatico(); 
    }
    
    /**
     * Loads one aprodutos row into a new Model under itens_pedidos keys, lets the user adjust it
     * in the item editor, and appends the result through addTabela. The fifth to seventh product
     * columns seed quantity, discount and surcharge.
     */
    private void manipulaItem(int codigoProduto){
        Model modelProduto = new Model();
        String query = """
                       
                select ccodproduto, cbarproduto, cdesproduto, cpveproduto, cqtdproduto, n_apr_valor_desctos,
                n_apr_valor_financeiro from aprodutos where ccodproduto = ?
                       
                """;
        try (PreparedStatement statement = Conexao.get(query)){
            statement.setObject(1, codigoProduto);
            
            try (ResultSet resultSet = statement.executeQuery()){
                // If no product matches, the cursor is not on a row and getObject throws
                // SQLException. The catch shows it and the method still goes on to the editor with
                // whatever was put so far.
                resultSet.next();
                
                modelProduto.put(Mdl_Col_itens_pedidos.i_ipe_codigo_apr, resultSet.getObject(1));
                modelProduto.put(Mdl_Col_itens_pedidos.i_ipe_codigo_tve, resultSet.getObject(2));
                modelProduto.put(Mdl_Col_itens_pedidos.s_ipe_desc_produto, resultSet.getObject(3));
                modelProduto.put(Mdl_Col_itens_pedidos.n_ipe_valor_unitario, resultSet.getObject(4));
                modelProduto.put(Mdl_Col_itens_pedidos.n_ipe_quantidade, resultSet.getObject(5));
                modelProduto.put(Mdl_Col_itens_pedidos.n_ipe_valor_desconto, resultSet.getObject(6));
                modelProduto.put(Mdl_Col_itens_pedidos.n_ipe_valor_acrescimo, resultSet.getObject(7));
                
                // The subtotal starts as the unit price, matching one unit with no adjustment; for
                // a unit price of 12.50 the row opens with a subtotal of 12.50 until the editor
                // changes it.
                modelProduto.put(Mdl_Col_itens_pedidos.n_ipe_valor_subtotal, resultSet.getObject(4));
            }
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        
        // showAndWaitRetorno blocks until the editor closes and returns a Model; addTabela ignores
        // it when it comes back empty.
        ManipuladorItemPedidoTrocaMercadoriaController manipulador = 
                setTela(ManipuladorItemPedidoTrocaMercadoriaController.class, getStage(), false);
        // A placeholder row number; addTabela overwrites it with the row's position.
        modelProduto.put(Mdl_Col_itens_pedidos.i_ipe_codigo_pdi, 0);
        addTabela(manipulador.showAndWaitRetorno(modelProduto));
    }
    
    /**
     * Validation runs in this order: at least one row, at least one non-cancelled row, then a
     * client code above 0. Only after all three pass does the transactional save begin. Each step
     * feeds the next: the series code drives the user check and the sequence, the sequence number
     * goes into the order and the ahcontas description, the generated order id goes into the
     * items, and the ahcontas id goes into the receipt.
     */
    private void handleFinalizar() {
        
        if (tb_pedidos.getItems().isEmpty()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Inclua itens no pedido para finalizar.");
            return;
        }
        
        if (!verificaColunaCancelada()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("A sua inclusão não pode conter apenas itens cancelados, inclua pelo menos um item válido.");
            return;
        }
        
        if (tf_cliente.getValor() != null && (int) tf_cliente.getValor() > 0) {
            // Passing null clears any earlier required-field mark on the client field.
            Efeito.validaCampo(tf_cliente, null);
            
            try {
                // Everything from here to commit runs between begin and commit; an exception from
                // any step lands in the catch, which calls rollback.
                Conexao.conectar();
                Conexao.begin();
                
                // select series
                int codSerie = selectSeries();

                // select usuarios
                Model modelUsuario = selectUsuarios(codSerie);

                // sequencia do numero pedido
                int sequeNumeroPedido = incluiSequenciaNumeroPedido(codSerie);

                // insert pedidos
                int codPedido = insertPedidos(codSerie, sequeNumeroPedido, modelUsuario);

                // insert itens_pedidos
                insertItemsPedidos(codPedido);

                // insert ahcontas
                int codInsertAhcontas = insertAhContas(sequeNumeroPedido);
                
                // This must follow insertPedidos, because that method is what sets
                // i_pdi_status_defeito.
                if (i_pdi_status_defeito == 0){
                    insertAhistorico();
                }

                // The success message, the receipt and closing the screen come only after commit,
                // so the report is opened after the ahcontas row is committed.
                Conexao.commit();

                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.SUCESSO_SALVAR);

                gerarComprovante(codInsertAhcontas);
                super.close();
                
            } catch (Exception ex) {
                
                // Any failure in the steps above, including a wrapped DevokException or a runtime
                // exception such as an empty lookup list, rolls back and shows the exception.
                Conexao.rollback();
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                
            }
        } else {
            // With no client chosen, nothing is written; the field gets focus and the
            // required-field message.
            tf_cliente.requestFocus();
            Efeito.validaCampo(tf_cliente, TipoMensagem.OBRIGATORIO.getMensagem());
        }
    }
    
    /**
     * Calls the database function inclui_sequencia with the series code and returns its single
     * integer result as the order number. That number is stored as I_PDI_NUMERO_PEDIDO and quoted
     * in the ahcontas description.
     */
    private int incluiSequenciaNumeroPedido(int codSerie) throws Exception{
        String query = """
                       
                select inclui_sequencia( ? )
                       
                """;
        try (PreparedStatement statement = Conexao.get(query)) {
            statement.setObject(1, codSerie);

            try (ResultSet resultSet = statement.executeQuery()) {
                resultSet.next();

                return resultSet.getInt(1);
            }
        } catch (Exception ex) {
            throw new Exception("Erro Acessar Recurso select series. %s", ex);
        }
    }
    
    /**
     * Finds the series of type 4 for the current company and uses the first returned row. With no
     * match, getInt throws, and the wrapped exception reaches handleFinalizar's rollback.
     */
    private int selectSeries() throws Exception{
        String query = """
                       
                select CSerSerie from tseriesnf where CTipoSerie = ? and CEmpSerie = ?
                       
                """;
        try (PreparedStatement statement = Conexao.get(query)) {
            
            int i = 1;
            statement.setObject(i++, 4);
            statement.setObject(i++, Globais.get(Glo.COD_EMPR));

            try (ResultSet resultSet = statement.executeQuery()) {
                resultSet.next();

                return resultSet.getInt(1);
            }
        } catch (Exception ex) {
            throw new Exception("Erro Acessar Recurso select series. %s" + ex);
        }
    }
    
    /**
     * Returns the operator's link to the series along with its type and print flag, and also acts
     * as a check: with no matching row, getInt throws and the whole save is rolled back. The
     * company parameter is bound twice for the (cempserie = ? or 0 = ?) filter. With COD_EMPR 3
     * this reads cempserie = 3 or 0 = 3, so only company 3 matches; with COD_EMPR 0, 0 = 0 holds
     * and series of any company pass.
     */
    private Model selectUsuarios(int codSerie) throws Exception{
        String query = """
                       
                select cod_ser_usu , ctiposerie , cimpserie from tserieusuarios
                inner join tseriesnf on cod_ser_usu = cserserie
                where cod_usu_usu = ? and (cempserie = ? or ( 0 = ?)) and cod_ser_usu = ?
                       
                """;
        try (PreparedStatement statement = Conexao.get(query)) {
            
            int i = 1;
            statement.setObject(i++, Globais.get(Glo.OPERADOR));
            statement.setObject(i++, Globais.get(Glo.COD_EMPR));
            statement.setObject(i++, Globais.get(Glo.COD_EMPR));
            statement.setObject(i++, codSerie);

            try (ResultSet resultSet = statement.executeQuery()) {
                resultSet.next();

                Model modelUsuario = new Model();
                modelUsuario.put(Mdl_Col_tserieusuarios.cod_ser_usu, resultSet.getInt(1));
                modelUsuario.put(Mdl_Col_tseriesnf.ctiposerie, resultSet.getInt(2));
                modelUsuario.put(Mdl_Col_tseriesnf.cimpserie, resultSet.getInt(3));

                return modelUsuario;
            }
        } catch (Exception ex) {
            throw new Exception("Erro Acessar Recurso select series. %s", ex);
        }
    }
    
    /**
     * Inserts the order header and returns its generated id. I_PDI_DEFEITO is always written as 2,
     * and I_PDI_STATUS_DEFEITO as i_pdi_status_defeito, which this method sets from the
     * exchange-entry parameter first.
     */
    private int insertPedidos(int codSerie, int numeroPedido, Model modelUsuario) throws Exception {
        
        int i_pdi_defeito = 2;
        if (Globais.getInteger(Glo.i_tem_entrada_troca) == 0){
            i_pdi_status_defeito = 0;
        } else if (Globais.getInteger(Glo.i_tem_entrada_troca) == 1) {
            i_pdi_status_defeito = 1;
        }
        StringBuilder query = new StringBuilder();
        query.append("""
                     
INSERT INTO pedidos
(I_PDI_CODIGO,D_PDI_DATA_EMISSAO,D_PDI_DATA_FATURAMENTO,I_PDI_CODIGO_TSE,I_PDI_NUMERO_PEDIDO,I_PDI_CODIGO_CLI,I_PDI_CODIGO_TFO,I_PDI_CODIGO_VED,
I_PDI_CODIGO_TABELA_PRECO,N_PDI_VALOR_TOTAL,N_PDI_VALOR_DESCONTO,N_PDI_VALOR_ACRESCIMO,N_PDI_VALOR_FRETE,N_PDI_VALOR_DESPESAS,I_PDI_TIPO_ENTREGA,I_PDI_CODIGO_EMP,
I_PDI_CODIGO_USU,N_PDI_VALOR_SUBTOTAL,N_PDI_VALOR_ENTRADA,I_PDI_CODIGO_DAV,I_PDI_STATUS,N_PDI_JUROS,I_PDI_VENC_MESMO_DIA,D_PDI_DATA_PRIMEIRA_PREST,I_PDI_TIPO_JURO,
I_PDI_TIPO_QUEBRA,I_PDI_CODIGO_ASA,I_PDI_VALOR_FATURAR,I_PDI_VALOR_PENDENTE,I_PDI_VALOR_ENTREGUE,I_PDI_CODIGO_ATR1,S_PDI_QTDE_VOLUMES,N_PDI_PESO_LIQUIDO,N_PDI_PESO_BRUTO,
S_PDI_ESPECIE,S_PDI_MARCA,S_PDI_NUMERO_VOLUMES,S_PDI_TIPO_FRETE,S_PDI_OBSERVACAO,N_PDI_PERC_JURO,I_PDI_DIAS_PRESTACAO,I_PDI_CODIGO_PV,I_PDI_CODIGO_EVE,I_PDI_CODIGO_PAR,
T_PDI_HORA_CADASTRO,I_PDI_OPE_CADASTRO,T_PDI_HORA_ATU,I_PDI_OPE_ATU,I_PDI_COD_PDS,D_PDI_DATA_CADASTRO,D_PDI_DATA_ATUALIZACAO,I_PDI_EM_USO,I_PDI_NAO_ENVIA_OBS_NF,
I_PDI_IDENTIFICA_PEDIDO,S_PDI_PESO_INICIAL,S_PDI_PESO_FINAL,I_PDI_CODIGO_SD,I_PDI_DEFEITO,I_PDI_STATUS_DEFEITO,D_PDI_PREVISAO,T_PDI_HORA_PREVISAO,I_PDI_CODIGO_TFO1,
I_PDI_CODIGO_TSS,I_PDI_CODIGO_TPV,I_PDI_CODIGO_TTT,I_PDI_CODIGO_TED)

VALUES

(nextval('seque_pedidos'), ?::date , NULL, ? , ? , ? , NULL , ? ,
0, ? , ? , ? ,'0.00    ','0.00    ',0, ? ,
? ,'0.00    ','0.00    ',0,0,'0.00    ', 0,NULL,0,
0 , 0 ,'0','0','0',NULL,'', '0.000     ','0.000     ',
'','','','', ? ,'0.00    ',0,0,NULL,NULL,
?::time , ? ,NULL,0,NULL, ?::date ,NULL,0,0,
'','0.0000      ','0.0000      ',0, ? , ? ,NULL,NULL,NULL,
NULL,NULL,NULL,NULL)

                     """);
        // The 16 placeholders are bound in this order: emission date, series, order number,
        // client, vendor, total, discount, surcharge, company, user, note, time of entry, entering
        // operator, entry date, defeito and status defeito.
        try (PreparedStatement statement = Conexao.getComPrimaryKey(query)) {
            int i = 1;
            statement.setObject(i++, DataWrapper.getDataAtualToString());
            statement.setObject(i++, codSerie);
            statement.setObject(i++, numeroPedido);
            statement.setObject(i++, tf_cliente.getValor());
            // The vendor code is fixed at 1.
            statement.setObject(i++, 1);
            // Totals are recomputed right before lb_total, descontos and acrescimos are read, so
            // the header matches the current rows. Cancelled rows are excluded.
            controlaTotais();
            statement.setObject(i++, lb_total.getValor());
            statement.setObject(i++, descontos);
            statement.setObject(i++, acrescimos);
            statement.setObject(i++, Globais.get(Glo.COD_EMPR));
            statement.setObject(i++, Globais.get(Glo.OPERADOR));
            statement.setObject(i++, ta_observacao.getText().isEmpty() ? "" : ta_observacao.getText());
            statement.setObject(i++, LocalTime.now());
            statement.setObject(i++, Globais.get(Glo.OPERADOR));
            statement.setObject(i++, DataWrapper.get().dataAtual);
            statement.setObject(i++, i_pdi_defeito);
            statement.setObject(i++, i_pdi_status_defeito);
            
            OmmegaLog.sql(statement);
            statement.executeUpdate();
            // Returns the first column of the generated key row. If no key row comes back, the
            // method falls through to return 0, and the items would then be inserted with order id
            // 0.
            try (ResultSet resultSet = statement.getGeneratedKeys()) {
                if (resultSet.next()) {
                    return resultSet.getInt(1);
                }
            }
        } catch (Exception ex) {
            throw new Exception("Erro Acessar Recurso insert pedidos. %s"+ ex);
        }
        return 0;
    }
    
    /**
     * Inserts one itens_pedidos row per non-cancelled table row, all tied to codPedido. The row
     * subtotal is bound twice, to both N_IPE_VALOR_TOTAL and N_IPE_VALOR_SUBTOTAL. The first
     * failure stops the loop and is rethrown, so handleFinalizar rolls back every row written so
     * far.
     */
    private void insertItemsPedidos(int codPedido) throws DevokException{
        for(Model modelItem : tb_pedidos.getItems()) {
            
            if (!modelItem.get(Mdl_Col_aprodutos.ccplproduto).equals("canc")) {
                // The message quotes the row's position number from addTabela, not the database
                // order id.
                String mensException = "Erro Acessar Recurso insert itens pedidos no pedido " + modelItem.get(Mdl_Col_itens_pedidos.i_ipe_codigo_pdi) + ". %s";
                StringBuilder query = new StringBuilder();
                query.append("""
                             
INSERT INTO itens_pedidos (
I_IPE_CODIGO,I_IPE_CODIGO_APR,I_IPE_CODIGO_PDI,S_IPE_DESC_PRODUTO,N_IPE_QUANTIDADE,
N_IPE_VALOR_UNITARIO,N_IPE_VALOR_TOTAL,N_IPE_VALOR_DESCONTO, N_IPE_VALOR_ACRESCIMO, N_IPE_VALOR_FRETE,
N_IPE_VALOR_DESPESAS,N_IPE_VALOR_IPI,N_IPE_VALOR_ST,I_IPE_CODIGO_TVE,N_IPE_VAL_DESC_VENDA,
N_IPE_VAL_ACRESC_VENDA,N_IPE_VALOR_SUBTOTAL, N_IPE_QTD_ENTREGUE, N_IPE_QTD_PENDENTE,N_IPE_QTD_AFATURAR,
I_IPE_VALOR_FATURAR,I_IPE_VALOR_PENDENTE,I_IPE_VALOR_ENTREGUE)

VALUES

( nextval('seque_itens_pedidos') , ? , ? , ? , ? ,
? , ? , ? , ? ,'0.00    ',
'0.00    ', '0.00    ','0.00    ',0,'0.00    ',
'0.00    ', ? ,'0.0000      ','0.0000      ','0.0000      ',
'0','0','0')

                             """);
                try (PreparedStatement statement = Conexao.get(query)) {
                    int i = 1;
                    statement.setObject(i++, modelItem.getInteger(Mdl_Col_itens_pedidos.i_ipe_codigo_apr));
                    statement.setObject(i++, codPedido);
                    statement.setObject(i++, modelItem.get(Mdl_Col_itens_pedidos.s_ipe_desc_produto));
                    statement.setObject(i++, modelItem.getDouble(Mdl_Col_itens_pedidos.n_ipe_quantidade));
                    statement.setObject(i++, modelItem.getDouble(Mdl_Col_itens_pedidos.n_ipe_valor_unitario));
                    statement.setObject(i++, modelItem.getDouble(Mdl_Col_itens_pedidos.n_ipe_valor_subtotal));
                    statement.setObject(i++, modelItem.getDouble(Mdl_Col_itens_pedidos.n_ipe_valor_desconto));
                    statement.setObject(i++, modelItem.getDouble(Mdl_Col_itens_pedidos.n_ipe_valor_acrescimo));
                    statement.setObject(i++, modelItem.getDouble(Mdl_Col_itens_pedidos.n_ipe_valor_subtotal));

                    OmmegaLog.sql(statement);
                    statement.executeUpdate();
                } catch (Exception ex) {
                    throw new DevokException(mensException, ex);
                }
            }
        }
    }
    /**
     * Creates the exchange voucher credit in ahcontas and returns its generated id, or 0 if no key
     * comes back. The favorecido comes from the i_par_favo_vale_compra parameter, and its category
     * from that favorecido's ccodcatefavo; each lookup takes the first result. An empty result
     * makes get(0) throw IndexOutOfBoundsException, which is not caught here but still reaches
     * handleFinalizar's rollback.
     */
    private int insertAhContas(int sequeNumeroPedido) throws DevokException{
        Model 
                AFA = new Model(),
                ACA = new Model();
        try {
            Dao_Select select = new Dao_Select(Mdl_Tables.afavorecidos);
            select.addWhere(null, Mdl_Col_afavorecidos.ccodigofavorecido, Tipo_Operacao.IGUAL, Globais.get(Glo.i_par_favo_vale_compra));
            AFA = select.select().get(0);

            select = new Dao_Select(Mdl_Tables.acategoria);
            select.addWhere(null, Mdl_Col_acategoria.ccodigocategoria, Tipo_Operacao.IGUAL, AFA.get(Mdl_Col_afavorecidos.ccodcatefavo));
            ACA = select.select().get(0);
        } catch (NoQueryException ex) {
            throw new DevokException("Erro Acessar Recurso acategoria/afavorecidos. %s" + ex);
        }
        // For order number 58 the description reads "Vale Troca de Mercadoria - Pedido de troca nº
        // 58".
        String Mensagem = "Vale Troca de Mercadoria - Pedido de troca nº " + sequeNumeroPedido;
        StringBuilder query = new StringBuilder();
        query.append("""
                     
INSERT INTO ahcontas (
idhistorico,cparticiparesumos,cdescricaohistorico,cvalorcreditohistorico,cvalordebitohistorico,ccodigocontahistorico,ccodigocategoriahistorico, ccodigofavorecidohistorico,cconferidohistorico,cdocumentohistorico,
cdatahistorico,cdataprehistorico,chorahistorico,ccontroletransferenciahistorico,creferenciahistorico,ccodigoemprehistorico,cidesaivenhist,cidedupvenhist,cideduphist,corigemcadastro,
ctipolanc,cbanhis,cdtcahis,chocahis,copcahis,cuscahis,cdtathis,choathis,copathis,cusathis,
cobservacaohistorico,cod_cli_his,cod_for_his,dat_baixa_lancto,cide_aghcontas,i_ahc_ide_transacao_fin,i_ahc_ide_dividido,i_ahc_tip_lancto,I_AHC_TRANSFERIDO,I_AHC_CODIGO_AHC_ORIGINAL,
i_ahc_ide_oservico,I_AHC_CONTROLE_CREDITO,I_AHC_ID_ANTIGO_ASA,I_AHC_CODIGO_EVENTO,I_AHC_CODIGO_DEPARTAMENTO,I_AHC_CODIGO_VEN,S_AHC_NUMERO_CONTA_BANCO,S_AHC_AGENCIA,I_AHC_COD_DUP_FAT,S_AHC_NUMERO_CHEQUE,
D_AHC_DATA_CONFERIDO,I_AHC_IMP_VALE_TROCA,I_AHC_CONTR_VALE_COMPRA)

VALUES

( nextval('seque_AHContas') , ? , ? , ? ,'0.00    ', ? , ? , ? ,'','',
?::date ,NULL, ?::time ,0,'', ? ,0,0,0, ? ,
? ,'', ?::date, ?::time, ? , ? ,NULL,NULL,0,'',
? , ? ,0, NULL ,0, 0 ,0,0,0,0,0,0,0,0,0,0,'','',0,'',
NULL,0, ? )

                     """);
        // Eighteen placeholders are bound. The order total goes in as the credit with a debit of
        // 0.00; 'F' goes into corigemcadastro, 1 into ctipolanc, and the final 1 into
        // I_AHC_CONTR_VALE_COMPRA.
        try (PreparedStatement statement = Conexao.getComPrimaryKey(query)) {
            int i = 1;
            statement.setObject(i++, AFA.getInteger(Mdl_Col_afavorecidos.cparticiparesumos));
            statement.setObject(i++, Mensagem);
            // lb_total was refreshed by the controlaTotais call inside insertPedidos earlier in
            // the same save, so it equals the order header's total.
            statement.setObject(i++, lb_total.getValor());
            statement.setObject(i++, Globais.get(Glo.CTA_DES_FPGTO));
            statement.setObject(i++, ACA.getInteger(Mdl_Col_acategoria.ccodigocategoria));
            statement.setObject(i++, Globais.get(Glo.i_par_favo_vale_compra));
            statement.setObject(i++, DataWrapper.get().dataAtual);
            statement.setObject(i++, LocalTime.now());
            statement.setObject(i++, Globais.get(Glo.COD_EMPR));
            statement.setObject(i++, 'F');
            statement.setObject(i++, 1);
            statement.setObject(i++, DataWrapper.get().dataAtual);
            statement.setObject(i++, LocalTime.now());
            statement.setObject(i++, Globais.get(Glo.OPERADOR));
            statement.setObject(i++, Globais.get(Glo.USUARIO));
            statement.setObject(i++, ta_observacao.getText().isEmpty() ? "" : ta_observacao.getText());
            statement.setObject(i++, tf_cliente.getValor());
            statement.setObject(i++, 1);
            OmmegaLog.sql(statement);
            statement.executeUpdate();

            try (ResultSet resultSet = statement.getGeneratedKeys()) {
                if (resultSet.next()) {
                    return resultSet.getInt(1);
                }
            }

        } catch (Exception ex) {
            throw new DevokException("Erro acessar recurso insert AhContas: %s", ex);
        }
        return 0;
    }

    /**
     * For each non-cancelled row, reads the product's ctipproduto and then inserts one ahistorico
     * row. That row is type 'I', has the fixed motive text, and carries the row's unit price,
     * discount, surcharge, subtotal, description and quantity, with the quantity going into
     * centhistorico. Any failure is rethrown, ending the loop so the caller can roll back.
     */
    private void insertAhistorico() throws DevokException{
        
        for (Model modelItems : tb_pedidos.getItems()) {
            
            if (!modelItems.get(Mdl_Col_aprodutos.ccplproduto).equals("canc")) {
                
                int ctipproduto = 0;
                
                String queryProduto = """
                                      
                SELECT ctipproduto FROM APRODUTOS WHERE ccodproduto = ?
                                      
                """;
                try (PreparedStatement statement = Conexao.get(queryProduto)) {
                    int i = 1;
                    statement.setObject(i++, modelItems.get(Mdl_Col_itens_pedidos.i_ipe_codigo_apr));
                    
                    try (ResultSet resultSet = statement.executeQuery()) {
                        // If the product no longer exists, getInt throws and the failure is
                        // wrapped as a DevokException.
                        resultSet.next();
                        ctipproduto = resultSet.getInt(1);
                    }

                } catch (Exception ex) {
                    throw new DevokException("Erro Acessar Recurso select series. %s", ex);
                }
                
                StringBuilder query = new StringBuilder();
                query.append("""
INSERT INTO ahistorico (
cidehistorico,cienhistorico,cisahistorico,cipehistorico,ctiphistorico,cmothistorico,cprohistorico,cemihistorico,cvcohistorico,cvcuhistorico,
cvbrhistorico,cvlqhistorico,cvdeshistorico,cvfrehistorico,cvachistorico,cvichistorico,cviphistorico,cvishistorico,cvfihistorico,cvtothistorico,
cdeshistorico,ccfohistorico,csaihisotorico,centhistorico,cforhistorico,cclihistorico,cicmhistorico,cipihistorico,cisshistorico,cluchistorico,
cpdehistorico,cpfrhistorico,cpachistorico,cpfihistorico,cpcohistorico,cvohistorico,ctipphistorico,cdtcahistorico,chocahistorico,cuscadhistorico,
copcadhistorico,cdtatuhistorico,choatuhistorico,copatuhistorico,cusatuhistorico,cemphistorico,cvarealhistorico,cbaiesthistorico,fot_historico,dep_historico,
valor_foto,perc_cus_ope,val_cus_ope,perc_imp_venda,val_imp_venda,prec_mim_produto,I_AHI_CODIGO_CAT,I_AHI_CODIGO_SCT,I_AHI_CODIGO_VEN,N_AHI_VALOR_CUSTO_VENDA,
N_AHI_PERC_CUSTO_VENDA,N_AHI_PERC_REDUCAO,N_AHI_VALOR_ICMS_FORMACAO_PRECO,N_AHI_PERC_ICMS_FORMACAO_PRECO,N_AHI_VALOR_LUCRO_ZERO,N_AHI_VALOR_LUCRO,N_AHI_CUSTO_MEDIO,N_AHI_PRECO_PADRAO,N_AHI_PERC_FUN_RURAL,N_AHI_VALOR_FUN_RURAL,
i_ahi_cultura_aplicar,i_ahi_receita_ide,n_ahi_base_icms,n_ahi_base_substituicao,n_ahi_icms_substituicao,i_ahi_seq_ordem_item,s_ahi_cfop_contabil,i_ahi_clas_fical,s_ahi_sit_tributaria,n_ahi_per_icms_subs,
n_ahi_per_conv_subst,I_AHI_CODIGO_FPRC,I_AHI_CODIGO_FEVE,i_ahi_ide_pedido,i_ahi_codigo_parceria,i_ahi_ide_historico_pedido,n_ahi_qtd_entregue_pedido,I_AHI_IDE_AHI,I_AHI_SALDO_PRODUTO,I_AHI_IDE_ROMANEIO,
S_AHI_OBS_ITEM,I_AHI_COD_PRODUTO_CLI_ACL,N_AHI_VALOR_DESCONTO_NOTA,N_AHI_PERC_DESCONTO_ITEM,I_AHI_CODIGO_TCB,N_AHI_PERC_DESC_NOTA,N_AHI_VALOR_TOT_ITEM,N_AHI_VALOR_TOT_NOTA,N_AHI_VALOR_DESC_ITEM,N_AHI_VALOR_PIS,
N_AHI_VALOR_COFINS,I_AHI_CODIGO_AOR,S_AHI_COMPLEMENTO_IMPRESSO,S_AHI_GARANTIA_PROD,I_AHI_CODIGO_AOR_INDICE,I_AHI_CODIGO_AHI_INDICE,I_AHI_CODIGO_ORP,S_AHI_CST_IPI,S_AHI_CST_PIS,S_AHI_CST_COFINS,
N_AHI_BASE_COFINS,N_AHI_BASE_PIS,N_AHI_BASE_IPI,N_AHI_ALIQUOTA_PIS,N_AHI_ALIQUOTA_COFINS,S_AHI_INDICACAO_MOVIMENTO,N_AHI_ALIQUOTA_ST,S_AHI_APURACAO_IPI,S_AHI_COD_ENQUADRAMENTO_IPI,N_AHI_QTD_BASE_PIS,
N_AHI_ALIQ_PIS_REAIS,N_AHI_QTDE_BASE_COFINS,N_AHI_ALIQ_COFINS_REAIS,I_AHI_CSOSN,I_AHI_NUMERO_ADICAO,I_AHI_NUM_SEQ_ITEM_ADICAO,S_AHI_COD_FABRI_ESTRANGEIRO,N_AHI_VALOR_DESC_ITEM_DI,N_AHI_VALOR_RED_ICMS,N_AHI_SEGURO_ITEM,
S_AHI_TOTALIZADOR_PARCIAL,N_AHI_PERC_SEGURO,I_AHI_CSOSN_XML,S_AHI_SIT_TRIBUTARIA_XML,N_AHI_BASE_II,N_AHI_VALOR_II,N_AHI_ALIQUOTA_II,N_AHI_BASE_ICMS_XML,N_AHI_ALIQ_ICMS_XML,N_AHI_VALOR_ICMS_XML,
N_AHI_BASE_ST_XML,N_AHI_VALOR_ST_XML,N_AHI_VALOR_ACRESCIMO_ITEM,S_AHI_CST_PIS_XML,S_AHI_CST_COFINS_XML,N_AHI_BASE_COFINS_XML,N_AHI_BASE_PIS_XML,N_AHI_VALOR_PIS_XML,N_AHI_VALOR_COFINS_XML,S_AHI_OPERACAO,
I_AHI_CODIGO_CNA,S_AHI_CODIGO_LEI116,N_AHI_DESP_ADUANEIRAS,I_AHI_CODIGO_FREM,I_AHI_CODIGO_FPRO,N_AHI_TOT_IMPOSTOS,N_AHI_QTDE_DEVOLVIDO,N_AHI_PERC_RED_ICMS_ST,N_AHI_VLR_RED_BASE_ICMS_ST,I_AHI_COD_DEVOLUCAO,
S_AHI_CHAVE_FCI,N_AHI_MVA_XML,I_AHI_IDE_ENTREGUE,I_AHI_USO_COSUMO,N_AHI_PERC_DIFERIMENTO,S_AHI_CODIGO_SER_MUN,I_AHI_VALOR_IMPOSTO_DIFERIDO,S_AHI_PEDIDO_COMPRA_NFE,I_AHI_ITEM_PED_COMPRA_NFE,S_AHI_CEST,
N_AHI_PERC_IPI_DEVOL,N_AHI_VALOR_IPI_DEVOL,N_AHI_VL_DESONERACAO,N_AHI_PERC_DESONERACAO, I_AHI_MOD_DESONERACAO)

VALUES

(nextval('seque_AHIstorico'),0,0,0, ? ,'Entrada de Troca de Mercadoria Automática', ? , ? ,'0.0000      ','0.0000      ',
? ,'0.0000      ', ? ,'0.0000      ', ? ,'0.0000      ','0.0000      ','0.0000      ','0.0000      ',?,
? ,'','0.0000      ', ? ,0,0,'0.00    ','0.00    ','0.00    ','0.00    ',
'0.00    ','0.00    ','0.00    ','0.00    ','0.00    ','0.0000      ', ? ,NULL,NULL,'',
0,NULL,NULL,0,'', ? ,'0.00    ',0,0,0,
'0.00    ','0.00    ','0.00    ','0.00    ','0.00    ','0.00    ',0,0,0,'0.0000      ',
'0.0000      ','0.00    ','0.0000      ','0.00    ','0.0000      ','0.0000      ','0.0000      ','0.00    ','0.00    ','0.00    ',
0,0,'0.0000      ','0.0000      ','0.0000      ',0,'',0,'','0.00    ',
'0.00    ',0,0,0,0,0,'0.0000      ',0,0,0,
'',0,'0.00    ','0.00    ',0,'0.00    ','0.0000      ','0.0000      ','0.00    ','0.00    ',
'0.00    ',0,'','',0,0,0,'','','',
'0.00    ','0.00    ','0.00    ','0.00    ','0.00    ','','0.00    ','','','0.000     ',
'0.0000      ','0.000     ','0.0000      ',0,0,0,'','0.00    ','0.00    ','0.00    ',
'','0.00    ',0,'','0.00    ','0.00    ','0.00    ','0.0000      ','0.00    ','0.0000      ',
'0.0000      ','0.0000      ','0.00    ','','','0.00    ','0.00    ','0.00    ','0.00    ','',
0,'','0.00    ',0,0,'0.00    ','0.0000      ','0.00    ','0.00    ',0,
'','0.00    ',0,0,'0.0000      ','','0.00    ','',0,'',
'0.00    ','0.00    ','0.00    ','0.00    ',0)

                     """);
                // Eleven placeholders are bound in column order: type, product, emission date,
                // unit price, discount, surcharge, subtotal (cvtothistorico), description,
                // quantity, product type, company.
                try (PreparedStatement statement = Conexao.get(query)) {
                    int i = 1;
                    statement.setObject(i++, 'I');
                    statement.setObject(i++, modelItems.getInteger(Mdl_Col_itens_pedidos.i_ipe_codigo_apr));
                    statement.setObject(i++, DataWrapper.get().dataAtual);
                    statement.setObject(i++, modelItems.getDouble(Mdl_Col_itens_pedidos.n_ipe_valor_unitario));
                    statement.setObject(i++, modelItems.getDouble(Mdl_Col_itens_pedidos.n_ipe_valor_desconto));
                    statement.setObject(i++, modelItems.getDouble(Mdl_Col_itens_pedidos.n_ipe_valor_acrescimo));
                    statement.setObject(i++, modelItems.getDouble(Mdl_Col_itens_pedidos.n_ipe_valor_subtotal));
                    statement.setObject(i++, modelItems.get(Mdl_Col_itens_pedidos.s_ipe_desc_produto));
                    statement.setObject(i++, modelItems.getDouble(Mdl_Col_itens_pedidos.n_ipe_quantidade));
                    statement.setObject(i++, ctipproduto);
                    statement.setObject(i++, Globais.get(Glo.COD_EMPR));

                    OmmegaLog.sql(statement);
                    statement.executeUpdate();

                } catch (Exception ex) {
                    throw new DevokException("Erro acessar recurso insert aHistorico: %s", ex);
                }
            }
        }
    }
    
    /**
     * Cancelling is a soft mark: the row stays in the list and keeps its position number, but its
     * ccplproduto becomes "canc". The totals and every insert then skip it. Confirmation is asked
     * first, and the table and totals are refreshed afterwards.
     */
    private void handleCancelar(){
        if (tb_pedidos.getItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhum item selecionado.");
            return;
        }
        if (MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.CANCELAR) == TipoBotao.SIM) {
            tb_pedidos.getItem().put(Mdl_Col_aprodutos.ccplproduto, "canc");
            tb_pedidos.setItemsTabela();
            controlaTotais();
        }
    }
    
    /**
     * The editor's return value is discarded, so only changes it makes to the passed Model itself
     * reach the table. Refresh and controlaTotais then bring the display and the totals in line
     * with those changes.
     */
    private void handleAlterar(){
        if (tb_pedidos.getItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhum item selecionado.");
            return;
        }
        
        ManipuladorItemPedidoTrocaMercadoriaController manipulador = setTela(ManipuladorItemPedidoTrocaMercadoriaController.class, getStage(), false);
        manipulador.showAndWaitRetorno(tb_pedidos.getItem());
        tb_pedidos.refresh();
        controlaTotais();
    }
    
    /**
     * An empty Model, as returned when the editor produces no item, is ignored. Rows are numbered
     * by position, so with 3 rows present the new one gets 4 and the first row gets 1; cancelled
     * rows still count toward the number.
     */
    private void addTabela(Model itensTabela) {
        if (itensTabela.vazio()) return;
        
        if (tb_pedidos.getItems().size() > 0) {
            itensTabela.put(Mdl_Col_itens_pedidos.i_ipe_codigo_pdi, tb_pedidos.getItems().size() + 1);
        } else {
            itensTabela.put(Mdl_Col_itens_pedidos.i_ipe_codigo_pdi, 1);
        }
        
        tb_pedidos.add(itensTabela);
        tb_pedidos.setItemsTabela();
        controlaTotais();
    }
    
    /**
     * Despite the name, returns true as soon as one row is not marked "canc". It returns false
     * when all rows are cancelled or the list is empty.
     */
    private boolean verificaColunaCancelada() {
        int i = 1;
        
        for (Model model : tb_pedidos.getItems()) {
            
            i++;
            
            if (!model.get(Mdl_Col_aprodutos.ccplproduto).equals("canc")) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Sums discount, surcharge and stored subtotal over non-cancelled rows. With subtotals of 10
     * and 20 and the second row cancelled, totais and lb_total become 10. When the list is empty
     * nothing is reset, so the fields and the label keep their previous values.
     */
    private void controlaTotais() {
        if (!tb_pedidos.getItems().isEmpty()) {

            acrescimos = 0;
            descontos = 0;
            totais = 0;
            
            for (Model model : tb_pedidos.getItems()) {

                if (!model.get(Mdl_Col_aprodutos.ccplproduto).equals("canc")) {
                    acrescimos += model.getDouble(Mdl_Col_itens_pedidos.n_ipe_valor_acrescimo);
                    descontos += model.getDouble(Mdl_Col_itens_pedidos.n_ipe_valor_desconto);
                    totais += model.getDouble(Mdl_Col_itens_pedidos.n_ipe_valor_subtotal);
                }
            }
            lb_total.setValor(totais);
        }
    }

    /**
     * Opens the voucher receipt report, passing the ahcontas id as idHistorico. When
     * insertAhContas got no generated key, that id is 0.
     */
    private void gerarComprovante(int ahcontas) {
        Map<String, Object> parametros = new HashMap<>();
        parametros.put("idHistorico", ahcontas);
        FuncaoRelatorio.visualizarPDF(stage, "NOT-Comprovante-ValeCompraPresente", parametros);
    }
}
