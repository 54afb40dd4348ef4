/*
 * Shows the history of one outgoing fiscal document (a row of asaidas) in two tables: the earlier
 * documents that led to it, and the later documents created from it. showAndWait(int) loads that
 * row and stores its own id, its future-delivery id and its original-sale id in fields. It then
 * fills the two labels and opens the window. The refresh callbacks registered in iniciarTabelas
 * bind those same fields as query parameters, so they must be set before any refresh runs.
 * Printing sends the same ids, plus the labels and the current company, to a PDF report.
 */
package br.com.meldevia.ommegaview.controller.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.mkcode.models.Mdl_Col_resultado18;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class HistoricoNotaFiscalController extends Controller {
    
    @FXML private LabelValor<Integer> lb_notaFiscal;
    @FXML private LabelValor<String> lb_cliente;
    @FXML private CustomTableView<Model> tb_originados;
    @FXML private TableColumn<Model, String> tb_originadosOrigem;
    @FXML private TableColumn<Model, String> tb_originadosData;
    @FXML private TableColumn<Model, String> tb_originadosValorTotal;
    @FXML private TableColumn<Model, String> tb_originadosDesconto;
    @FXML private TableColumn<Model, String> tb_originadosAcrescimo;
    @FXML private TableColumn<Model, String> tb_originadosObservacao;
    @FXML private TableColumn<Model, String> tb_originadosEP;
    @FXML private TableColumn<Model, String> tb_originadosVendedor;
    @FXML private TableColumn<Model, String> tb_originadosNomeVendedor;
    @FXML private TableColumn<Model, String> tb_originadosOperador;
    @FXML private TableColumn<Model, String> tb_originadosUsuario;
    @FXML private TableColumn<Model, String> tb_originadosID;
    @FXML private TableColumn<Model, String> tb_originadosSerie;
    @FXML private TableColumn<Model, String> tb_originadosPrioridade;
    @FXML private CustomTableView<Model> tb_originaram;
    @FXML private TableColumn<Model, String> tb_originaramOrigem;
    @FXML private TableColumn<Model, String> tb_originaramData;
    @FXML private TableColumn<Model, String> tb_originaramValorTotal;
    @FXML private TableColumn<Model, String> tb_originaramDesconto;
    @FXML private TableColumn<Model, String> tb_originaramAcrescimo;
    @FXML private TableColumn<Model, String> tb_originaramObservacao;
    @FXML private TableColumn<Model, String> tb_originaramEP;
    @FXML private TableColumn<Model, String> tb_originaramVendedor;
    @FXML private TableColumn<Model, String> tb_originaramNomeVendedor;
    @FXML private TableColumn<Model, String> tb_originaramOperador;
    @FXML private TableColumn<Model, String> tb_originaramUsuario;
    @FXML private TableColumn<Model, String> tb_originaramID;
    @FXML private TableColumn<Model, String> tb_originaramSerie;
    @FXML private TableColumn<Model, String> tb_originaramPrioridade;
    @FXML private MaterialButton btn_imprimir;
    @FXML private MaterialButton btn_voltar;
    @FXML private MaterialButton btn_ajuda;
    
    
    //Outros
    Model model;
    /**
     * Key of the asaidas row being shown; it stays 0 until showAndWait assigns it, and every query
     * here binds it.
     */
    private int codigoCideSaidas = 0;
    /**
     * Value of ide_futura from the loaded row; it is bound only to the eleventh placeholder of the
     * "originaram" query and sent to the report.
     */
    private int ideFutura = 0;    
    /**
     * Value of i_asa_cod_asa_orig from the loaded row; it is bound only to the twelfth, last
     * placeholder of the "originaram" query and sent to the report.
     */
    private int ideOriginal = 0;
    /**
     * Rebuilt as a new map on every print, so values from an earlier print never carry over.
     */
    private Map<String, Object> parametros;    
        
    @Override
    public void init() {
        // Sets the window title as the screen starts.
        setTitulo("Histórico da Nota Fiscal");
    }

    @Override
    protected void iniciarBotoes() {

        // F2 prints, F12 or Escape closes the window, and the help button has no shortcut key.
        addButton(btn_imprimir, () -> handleImprimir(), KeyCode.F2);
        addButton(btn_ajuda, () -> handleAjuda());
        addButton(btn_voltar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
    }
    
    @Override
    protected void iniciarTabelas() {
        
        // Both tables use the same resultado18 column keys, because both queries alias their
        // columns coluna1 to coluna14 in one fixed layout. The setCol order does not follow the
        // key numbers: Observacao reads coluna10, EP reads coluna12, and Vendedor to ID read
        // coluna6, coluna7, coluna8, coluna9 and coluna11.
        CustomTableView.setCol(tb_originaramOrigem, Mdl_Col_resultado18.coluna1);
        CustomTableView.setCol(tb_originaramData, Mdl_Col_resultado18.coluna2);
        CustomTableView.setCol(tb_originaramValorTotal, Mdl_Col_resultado18.coluna3);
        CustomTableView.setCol(tb_originaramDesconto, Mdl_Col_resultado18.coluna4);
        CustomTableView.setCol(tb_originaramAcrescimo, Mdl_Col_resultado18.coluna5);
        CustomTableView.setCol(tb_originaramObservacao, Mdl_Col_resultado18.coluna10);
        CustomTableView.setCol(tb_originaramEP, Mdl_Col_resultado18.coluna12);
        CustomTableView.setCol(tb_originaramVendedor, Mdl_Col_resultado18.coluna6);
        CustomTableView.setCol(tb_originaramNomeVendedor, Mdl_Col_resultado18.coluna7);
        CustomTableView.setCol(tb_originaramOperador, Mdl_Col_resultado18.coluna8);
        CustomTableView.setCol(tb_originaramUsuario, Mdl_Col_resultado18.coluna9);
        CustomTableView.setCol(tb_originaramID, Mdl_Col_resultado18.coluna11);
        CustomTableView.setCol(tb_originaramSerie, Mdl_Col_resultado18.coluna13);
        CustomTableView.setCol(tb_originaramPrioridade, Mdl_Col_resultado18.coluna14);
        // Registers the loader this table calls to refresh; it reads the fields set in
        // showAndWait.
        tb_originaram.set(() -> atualizaTabelaOriginaram());
        
        CustomTableView.setCol(tb_originadosOrigem, Mdl_Col_resultado18.coluna1);
        CustomTableView.setCol(tb_originadosData, Mdl_Col_resultado18.coluna2);
        CustomTableView.setCol(tb_originadosValorTotal, Mdl_Col_resultado18.coluna3);
        CustomTableView.setCol(tb_originadosDesconto, Mdl_Col_resultado18.coluna4);
        CustomTableView.setCol(tb_originadosAcrescimo, Mdl_Col_resultado18.coluna5);
        CustomTableView.setCol(tb_originadosObservacao, Mdl_Col_resultado18.coluna10);
        CustomTableView.setCol(tb_originadosEP, Mdl_Col_resultado18.coluna12);
        CustomTableView.setCol(tb_originadosVendedor, Mdl_Col_resultado18.coluna6);
        CustomTableView.setCol(tb_originadosNomeVendedor, Mdl_Col_resultado18.coluna7);
        CustomTableView.setCol(tb_originadosOperador, Mdl_Col_resultado18.coluna8);
        CustomTableView.setCol(tb_originadosUsuario, Mdl_Col_resultado18.coluna9);
        CustomTableView.setCol(tb_originadosID, Mdl_Col_resultado18.coluna11);
        CustomTableView.setCol(tb_originadosSerie, Mdl_Col_resultado18.coluna13);
        CustomTableView.setCol(tb_originadosPrioridade, Mdl_Col_resultado18.coluna14);
        // Registers the loader for the table of later documents, built in the same way as the one
        // above.
        tb_originados.set(() -> atualizaTabelaOriginados());
    }
    
     /**
      * Fills the table of documents issued before this note. It runs one UNION ALL of twelve
      * selects, each tagged with a fixed coluna14 number that appears in the Prioridade column:
      * pedidos 1, DAVs 2, pré-vendas 2, service orders 1, DAV-OS 1, cupons 3, and notes 4 or 5.
      * Every branch must return the same fourteen columns in the same order, or the union fails.
      */
     private void atualizaTabelaOriginaram() {

        OmmegaLog.debug("attoriginaramm");
        // Clears old rows first, so a failed query leaves the table empty or holding only the rows
        // read before the error.
        tb_originaram.clear();
        StringBuilder query = new StringBuilder();
        // Pedidos linked to this note through tnota_pedido; coluna5 adds surcharge and expenses
        // together. For example, 10.00 plus 2.50 shows as 12.50.
        query.append(" select 'Pedido Nº:'  || a.i_pdi_numero_pedido as coluna1, to_char(a.d_pdi_data_emissao,'DD/MM/YYYY') as coluna2 , a.n_pdi_valor_total as coluna3,a.n_pdi_valor_desconto as coluna4, ");
        query.append(" a.n_pdi_valor_acrescimo + a.n_pdi_valor_despesas as coluna5, a.i_pdi_codigo_ved as coluna6, c.cnomvendedor as coluna7,  a.i_pdi_ope_cadastro as coluna8, d.cnomope as coluna9,");
        query.append(" a.s_pdi_observacao as coluna10, a.i_pdi_codigo as coluna11, a.i_pdi_codigo_emp as coluna12, a.i_pdi_codigo_tse as coluna13, 1 as coluna14  ");
        query.append(" from pedidos a ");
        query.append(" inner join tnota_pedido b on a.i_pdi_codigo = b.i_tnp_pedido  ");
        query.append(" inner join tvendedores c on a.i_pdi_codigo_ved = c.ccodvendedor ");
        query.append(" inner join parametros d on a.i_pdi_ope_cadastro = d.cusuariocod ");
        query.append(" where b.i_tnp_asaidas =  ? ");
        query.append(" union all ");
        // DAVs whose i_dve_codigo_asa points at this note; this branch takes the operator name
        // from the DAV row itself instead of joining parametros.
        query.append(" select 'DAV Nº:'  || a.s_dve_numero, to_char(a.d_dve_data,'DD/MM/YYYY'), a.n_dve_valor_total, a.n_dve_desconto, a.n_dve_acrescimo, a.i_dve_codigo_tve, c.cnomvendedor,  ");
        query.append(" a.i_dve_codigo_usu, a.s_dve_nome_usu, a.s_dve_obs, a.i_dve_codigo, a.i_dve_codigo_tem, a.i_dve_codigo_tse, 2  ");
        query.append(" from davs a ");
        query.append(" inner join tvendedores c on  a.i_dve_codigo_tve = c.ccodvendedor");
        query.append(" where a.i_dve_codigo_asa =  ?");
        query.append(" union all    ");
        // Pedidos reached one step further back, through a DAV that points at this note.
        query.append(" select 'Pedido Nº:'  || a.i_pdi_numero_pedido, to_char(a.d_pdi_data_emissao,'DD/MM/YYYY') , a.n_pdi_valor_total, a.n_pdi_valor_desconto,");
        query.append(" a.n_pdi_valor_acrescimo + a.n_pdi_valor_despesas, a.i_pdi_codigo_ved, c.cnomvendedor, a.i_pdi_ope_cadastro, d.cnomope, a.s_pdi_observacao,");
        query.append(" a.i_pdi_codigo, a.i_pdi_codigo_emp, a.i_pdi_codigo_tse, 1   ");
        query.append(" from pedidos a    ");
        query.append(" inner join tvendedores c on a.i_pdi_codigo_ved = c.ccodvendedor   ");
        query.append(" inner join parametros d on a.i_pdi_ope_cadastro = d.cusuariocod    ");
        query.append(" inner join davs e on a.i_pdi_codigo_dav = e.i_dve_codigo   ");
        query.append(" where e.i_dve_codigo_asa =  ?   ");
        query.append(" union all ");
        // Pré-vendas that point at this note. The i_pvd_codigo_tem and i_pvd_codigo_asa columns
        // are not prefixed with the alias and resolve against pre_vendas.
        query.append(" select 'Pré-Venda Nº:'  || a.s_pvd_numero, to_char(a.d_pvd_data,'DD/MM/YYYY') , a.n_pvd_valor_total, a.n_pvd_desconto, a.n_pvd_acrescimo, a.i_pvd_codigo_tve, c.cnomvendedor,   ");
        query.append(" a.i_pvd_codigo_usu, a.s_pvd_nome_usu, a.s_pvd_obs, a.i_pvd_codigo, i_pvd_codigo_tem, a.i_pvd_codigo_tse, 2   ");
        query.append(" from pre_vendas a   ");
        query.append(" inner join tvendedores c on a.i_pvd_codigo_tve = c.ccodvendedor   ");
        query.append(" where i_pvd_codigo_asa =  ?   ");
        query.append(" union all ");
        // Pedidos reached through a pré-venda that points at this note.
        query.append(" select 'Pedido Nº:'  || a.i_pdi_numero_pedido, to_char(a.d_pdi_data_emissao,'DD/MM/YYYY')  , a.n_pdi_valor_total, a.n_pdi_valor_desconto,");
        query.append(" a.n_pdi_valor_acrescimo + a.n_pdi_valor_despesas, a.i_pdi_codigo_ved, c.cnomvendedor, a.i_pdi_ope_cadastro, d.cnomope, a.s_pdi_observacao, a.i_pdi_codigo,");
        query.append(" a.i_pdi_codigo_emp, a.i_pdi_codigo_tse, 1   ");
        query.append(" from pedidos a    ");
        query.append(" inner join tvendedores c on a.i_pdi_codigo_ved = c.ccodvendedor   ");
        query.append(" inner join parametros d on a.i_pdi_ope_cadastro = d.cusuariocod    ");
        query.append(" inner join pre_vendas e on a.i_pdi_codigo_pv = e.i_pvd_codigo   ");
        query.append(" where e.i_pvd_codigo_asa =  ?   ");
        query.append(" union all    ");
        // Service orders that point at this note, with discount and surcharge fixed at 0.
        // Vendedores use a left join here, so an order with no matching seller is still listed
        // with an empty seller name. The inner joins in the other branches drop such rows.
        query.append(" select 'Ordem de Serviço Nº:'  || a.cideord, to_char(a.cemiord,'DD/MM/YYYY') , a.cvalorord, 0, 0, a.ven_ordem, c.cnomvendedor,    ");
        query.append(" a.ope_cad, d.cnomope, a.cobs1ord, a.cideord, a.emp_ordem, a.ser_ordem, 1   ");
        query.append(" from aordens a   ");
        query.append(" left join tvendedores c on a.ven_ordem = c.ccodvendedor   ");
        query.append(" inner join parametros d on a.ope_cad = d.cusuariocod   ");
        query.append(" where a.ide_asaidas =  ?   ");
        query.append(" union all    ");
        // Service orders reached through a DAV that points at this note.
        query.append(" select 'Ordem de Serviço Nº:'  || a.cideord, to_char(a.cemiord,'DD/MM/YYYY'), a.cvalorord, 0, 0, a.ven_ordem, c.cnomvendedor,    ");
        query.append(" a.ope_cad, d.cnomope, a.cobs1ord, a.cideord, a.emp_ordem, a.ser_ordem, 1   ");
        query.append(" from aordens a   ");
        query.append(" left join tvendedores c on a.ven_ordem = c.ccodvendedor   ");
        query.append(" inner join parametros d on a.ope_cad = d.cusuariocod    ");
        query.append(" inner join davs e on a.i_aor_codigo_dve = e.i_dve_codigo   ");
        query.append(" where e.i_dve_codigo_asa =  ?   ");
        query.append(" union all   ");
        // DAV-OS rows that point at this note.
        query.append(" select 'DAV-OS Nº:'  || a.s_dvs_numero, to_char(a.d_dvs_data,'DD/MM/YYYY'), a.n_dvs_valor_total, a.n_dvs_desconto, a.n_dvs_acrescimo, a.i_dvs_codigo_tve, c.cnomvendedor,    ");
        query.append(" a.i_dvs_codigo_usu, a.s_dvs_nome_usu, a.s_dvs_obs, a.i_dvs_codigo, a.i_dvs_codigo_tem, a.i_dvs_codigo_tse, 1   ");
        query.append(" from davos a   ");
        query.append(" inner join tvendedores c on a.i_dvs_codigo_tve = c.ccodvendedor   ");
        query.append(" where a.i_dvs_codigo_asa =  ?   ");
        query.append(" union all    ");
        // The note's own asaidas row, shown with its c2notsaidas number, and only when both
        // c2notsaidas and c2srisaidas are non-zero.
        query.append(" select 'Cupom Fiscal Nº:'  || a.c2notsaidas, to_char(a.cemisaidas,'DD/MM/YYYY'), a.ctotsaidas, a.cdessaidas, a.cacesosaidas + a.cacrsaidas, a.cvensaidas,c.cnomvendedor,   ");
        query.append(" a.copcsaidas, a.cuscsaidas, a.cobssaidas, a.cidesaidas, a.cempresasaidas, a.csrisaidas, 3   ");
        query.append(" from asaidas a   ");
        query.append(" inner join tvendedores c on a.cvensaidas = c.ccodvendedor    ");
        query.append(" where a.cidesaidas =  ?   ");  
        query.append(" and c2notsaidas <> 0 and c2srisaidas <> 0   ");        
        query.append(" union all    ");        
        // Cupons linked to this note through nota_cupom, with the note id matched on
        // i_noc_ide_nota.
        query.append(" select 'Cupom Fiscal Nº:'  || a.cnotsaidas, to_char(a.cemisaidas,'DD/MM/YYYY'), a.ctotsaidas, a.cdessaidas, a.cacesosaidas + a.cacrsaidas, a.cvensaidas,c.cnomvendedor,   ");
        query.append(" a.copcsaidas, a.cuscsaidas, a.cobssaidas, a.cidesaidas, a.cempresasaidas, a.csrisaidas, 3   ");
        query.append(" from asaidas a   ");
        query.append(" inner join tvendedores c on a.cvensaidas = c.ccodvendedor    ");
        query.append(" inner join nota_cupom d on a.cidesaidas = d.i_noc_ide_cupom_fiscal    ");
        query.append(" where d.i_noc_ide_nota =  ?   ");   
        query.append(" union all   ");          
        // Tag 4 row: the asaidas row whose key equals ideFutura, the eleventh parameter bound
        // below.
        query.append(" select 'Nota Fiscal Nº:'  || a.cnotsaidas,to_char(a.cemisaidas,'DD/MM/YYYY'), a.ctotsaidas, a.cdessaidas, a.cacesosaidas + a.cacrsaidas, a.cvensaidas,c.cnomvendedor,   ");
        query.append(" a.copcsaidas, a.cuscsaidas, a.cobssaidas, a.cidesaidas, a.cempresasaidas, a.csrisaidas, 4   ");
        query.append(" from asaidas a   ");
        query.append(" inner join tvendedores c on a.cvensaidas = c.ccodvendedor    ");
        query.append(" where a.cidesaidas =  ?  ");   
        query.append(" union all    ");          
        // Tag 5 row: the asaidas row whose key equals ideOriginal, the twelfth and last parameter.
        query.append(" select 'Nota Fiscal Nº:'  || a.cnotsaidas, to_char(a.cemisaidas,'DD/MM/YYYY'), a.ctotsaidas, a.cdessaidas, a.cacesosaidas + a.cacrsaidas, a.cvensaidas,c.cnomvendedor,   ");
        query.append(" a.copcsaidas, a.cuscsaidas, a.cobssaidas, a.cidesaidas, a.cempresasaidas, a.csrisaidas, 5   ");
        query.append(" from asaidas a   ");
        query.append(" inner join tvendedores c on a.cvensaidas = c.ccodvendedor   ");
        query.append(" where a.cidesaidas =  ?  ");

        // The table's own filter text and sort text are appended after the last union branch, so
        // they come before LIMIT and OFFSET.
        tb_originaram.addWhere(query);

        tb_originaram.addOrderBy(query);

        // Paging clauses are added only when positive, so 0 means no paging. With limit 50 and
        // offset 100, the text ends "LIMIT 50 OFFSET 100;". With only an offset of 100, it ends
        // "OFFSET 100;". The space after the limit value keeps the two clauses apart.
        if (tb_originaram.getLimit() > 0) {
            query.append("LIMIT ").append(tb_originaram.getLimit()).append(" ");
        }

        if (tb_originaram.getOffset() > 0) {
            query.append("OFFSET ").append(tb_originaram.getOffset());
        }

        query.append(";");

        try {
            Conexao.conectar();
            try (PreparedStatement statement = Conexao.getConnection().prepareStatement(query.toString())) {

                // Parameters must follow placeholder order: the first ten branches all take
                // codigoCideSaidas, then ideFutura, then ideOriginal. Adding or reordering a
                // branch means changing these bindings to match.
                int c = 1;
                statement.setObject(c++, codigoCideSaidas);
                statement.setObject(c++, codigoCideSaidas);
                statement.setObject(c++, codigoCideSaidas);
                statement.setObject(c++, codigoCideSaidas);
                statement.setObject(c++, codigoCideSaidas);
                statement.setObject(c++, codigoCideSaidas);
                statement.setObject(c++, codigoCideSaidas);
                statement.setObject(c++, codigoCideSaidas);
                statement.setObject(c++, codigoCideSaidas);
                statement.setObject(c++, codigoCideSaidas);
                statement.setObject(c++, ideFutura);
                statement.setObject(c++, ideOriginal);

                OmmegaLog.sql(statement);
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        // This local model hides the field of the same name, so loading rows never
                        // replaces the row kept by showAndWait.
                        Model model = new Model(Mdl_Tables.resultado18);
                        model.put(resultSet, Mdl_Col_resultado18.coluna1, Mdl_Col_resultado18.coluna2, Mdl_Col_resultado18.coluna3, Mdl_Col_resultado18.coluna4, Mdl_Col_resultado18.coluna5,
                                Mdl_Col_resultado18.coluna6, Mdl_Col_resultado18.coluna7, Mdl_Col_resultado18.coluna8, Mdl_Col_resultado18.coluna9, Mdl_Col_resultado18.coluna10,
                                Mdl_Col_resultado18.coluna11, Mdl_Col_resultado18.coluna12, Mdl_Col_resultado18.coluna13, Mdl_Col_resultado18.coluna14);

                        tb_originaram.getItems().add(model);
                    }
                }
            }
        } catch (NoQueryException | SQLException ex) {
            // A connection or SQL error is shown in a dialog and not rethrown; the table keeps
            // whatever rows were added before the failure.
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(ex);
        }
    }
    
    /**
     * Fills the table of documents issued after this note. It finds asaidas rows whose ide_futura
     * equals this note's key, tagged 3, and rows whose i_asa_cod_asa_orig equals it, tagged 4.
     * These are the reverse of the links that the "originaram" query follows through ideFutura and
     * ideOriginal.
     */
    private void atualizaTabelaOriginados() {

        OmmegaLog.debug("attoriginados");
        // Cleared before reloading, as in the other table, so a refresh never duplicates rows.
        tb_originados.clear();
        StringBuilder query = new StringBuilder();
        query.append("select 'Nota Fiscal de Entrega de Venda Futura Nº: ' || a.cnotsaidas as coluna1, to_char(a.cemisaidas,'DD/MM/YYYY') as coluna2, a.ctotsaidas as coluna3, a.cdessaidas as coluna4, ");
        query.append(" a.cacesosaidas + a.cacrsaidas as coluna5, a.cvensaidas as coluna6,c.cnomvendedor as coluna7,  ");
        query.append(" a.copcsaidas as coluna8, a.cuscsaidas as coluna9, a.cobssaidas as coluna10, a.cidesaidas as coluna11, a.cempresasaidas as coluna12, a.csrisaidas as coluna13, 3 as coluna14  ");
        query.append(" from asaidas a ");
        query.append(" inner join tvendedores c on a.cvensaidas = c.ccodvendedor ");
        query.append(" where a.ide_futura = ? ");
        query.append(" union all ");
        query.append(" select 'Nota Fiscal de Devolução de Venda Nº: ' || a.cnotsaidas, to_char(a.cemisaidas,'DD/MM/YYYY'), a.ctotsaidas, a.cdessaidas, a.cacesosaidas + a.cacrsaidas, a.cvensaidas,c.cnomvendedor,  ");
        query.append("a.copcsaidas, a.cuscsaidas, a.cobssaidas, a.cidesaidas, a.cempresasaidas, a.csrisaidas, 4 ");
        query.append(" from asaidas a  ");
        query.append(" inner join tvendedores c on a.cvensaidas = c.ccodvendedor ");
        query.append(" where a.i_asa_cod_asa_orig = ? ");

        // Filter, sort and paging are added in the same order as the other loader, after both
        // union branches.
        tb_originados.addWhere(query);

        tb_originados.addOrderBy(query);

        if (tb_originados.getLimit() > 0) {
            query.append("LIMIT ").append(tb_originados.getLimit()).append(" ");
        }

        if (tb_originados.getOffset() > 0) {
            query.append("OFFSET ").append(tb_originados.getOffset());
        }

        query.append(";");

        try {
            Conexao.conectar();
            try (PreparedStatement statement = Conexao.getConnection().prepareStatement(query.toString())) {

                int c = 1;
                // Both placeholders take this note's key: the first for ide_futura, the second for
                // i_asa_cod_asa_orig.
                statement.setObject(c++, codigoCideSaidas);
                statement.setObject(c++, codigoCideSaidas);

                OmmegaLog.sql(statement);
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        Model model = new Model(Mdl_Tables.resultado18);
                        model.put(resultSet, Mdl_Col_resultado18.coluna1, Mdl_Col_resultado18.coluna2, Mdl_Col_resultado18.coluna3, Mdl_Col_resultado18.coluna4, Mdl_Col_resultado18.coluna5,
                                Mdl_Col_resultado18.coluna6, Mdl_Col_resultado18.coluna7, Mdl_Col_resultado18.coluna8, Mdl_Col_resultado18.coluna9, Mdl_Col_resultado18.coluna10,
                                Mdl_Col_resultado18.coluna11, Mdl_Col_resultado18.coluna12, Mdl_Col_resultado18.coluna13, Mdl_Col_resultado18.coluna14);

                        // Each result row becomes a resultado18 model keyed by the same coluna1 to
                        // coluna14 names the columns were bound to.
                        tb_originados.getItems().add(model);
                    }
                }
            }
        } catch (NoQueryException | SQLException ex) {
            // Errors are reported in a dialog and the screen stays open.
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(ex);
        }
    }
    
    private void handleAjuda(){
    
        // The help text says that "originaram" lists documents issued before this note,
        // "originados" lists those issued after it, and F2 prints a report of both.
        MensagemConfirmacaoController.criar(getStage()).showAndWait("* Exibe todo o histórico relacionado a Nota Fiscal selecionada;\n\n"
                + "* Os registros que originaram esta Nota Fiscal consistem nos documentos emitidos\n"
                + "  anteriormente a mesma, já os registros originados, consistem nos documentos\n"
                + "  emitidos posteriormente;\n\n"
                + "* É possível emitir um relatório desses registros pressionando\n"
                + "  o botão \"imprimir (F2)\".\n\n");

    
    }
    
    
    /**
     * Builds the report parameters from the current state: the company code from the globals, the
     * client and note labels, and the three ids. This state only exists after showAndWait has
     * loaded a row.
     */
    private void handleImprimir(){
            
        parametros = new HashMap<String, Object>();        
        parametros.put("codEmpresaView", Globais.getInteger(Glo.GCEMP));
        parametros.put("cliente", lb_cliente.getValor());
        parametros.put("id_nf", lb_notaFiscal.getValor());
        parametros.put("id_futura", ideFutura);
        parametros.put("id_asaOriginal", ideOriginal);
        parametros.put("cideSaidas", codigoCideSaidas);        
        // Logs each value under the same key used in the map, so the log shows exactly what the
        // report received.
        OmmegaLog.debug("codEmpresaView", Globais.getInteger(Glo.GCEMP));
        OmmegaLog.debug("cliente", lb_cliente.getValor());
        OmmegaLog.debug("id_nf", lb_notaFiscal.getValor());
        OmmegaLog.debug("id_futura", ideFutura);
        OmmegaLog.debug("id_asaOriginal", ideOriginal);
        OmmegaLog.debug("cideSaidas", codigoCideSaidas);        
        
        // Opens the "CLI-Historico-Nota" report as a PDF over this window's stage, passing the map
        // built above.
        FuncaoRelatorio.visualizarPDF(stage, "CLI-Historico-Nota", parametros);
        
    }
    
       /**
        * Entry point for opening the screen on one asaidas key. It must be called instead of the
        * plain showAndWait, because it sets the ids the table loaders bind before showing the
        * window.
        */
       public void showAndWait(int cidesaidas){
        
        // The key is stored before the lookup, so it keeps the new value even if the lookup below
        // fails.
        codigoCideSaidas = cidesaidas;
        OmmegaLog.debug("cidesaidas no SAW", codigoCideSaidas);
        
        try {
            Dao_Select ds = new Dao_Select(Mdl_Tables.asaidas);
            ds.addWhere(null, Mdl_Col_asaidas.cidesaidas , Tipo_Operacao.IGUAL, cidesaidas);
            // Takes the first row matching cidesaidas and keeps it in the model field.
            model = ds.select().get(0);
            OmmegaLog.debug("model", model);
        } catch (NoQueryException ex) {
            // On a lookup error the method shows a message and returns without opening the window;
            // ideFutura and ideOriginal keep their earlier values, which are 0 on a first call.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO);
            return;
        }
        
        // These two ids feed only the last two parameters of the "originaram" query and the
        // report.
        ideFutura = model.getInteger(Mdl_Col_asaidas.ide_futura);
        ideOriginal = model.getInteger(Mdl_Col_asaidas.i_asa_cod_asa_orig);        
        
        lb_notaFiscal.setValor(model.getInteger(Mdl_Col_asaidas.cnotsaidas));

        // The client label joins code and name with " - ". For example, client code 15 shows as
        // "15 - " followed by the name stored on the row.
        lb_cliente.setValor(model.get(Mdl_Col_asaidas.cclisaidas)+" - "+model.get(Mdl_Col_asaidas.nome_saidas));
        
        // Opens the window only after every field and label has been set.
        super.showAndWait();
    }
}
