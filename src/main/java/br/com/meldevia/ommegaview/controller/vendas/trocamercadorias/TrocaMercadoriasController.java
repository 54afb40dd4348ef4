/*
 * Lists the orders whose defect flag (null counted as 0) equals 2, within an emission date range
 * and optionally for a single client and company. The user can open a form to add such an order,
 * and can print a PDF report that uses the same filters. Changing either date picker or the client
 * field, or any request from the table control, calls atualizar, which clears the table, rebuilds
 * the query and reloads the rows.
 */
package br.com.meldevia.ommegaview.controller.vendas.trocamercadorias;

import br.com.meldevia.mkcode.models.Mdl_Col_pedidos;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class TrocaMercadoriasController extends Controller{

	@FXML private CustomTableView<Model> 	tb_pedido;
	@FXML private TableColumn<Model, String> 	tb_pedido_numero;
	@FXML private TableColumn<Model, String> 	tb_pedido_valeCompra;
	@FXML private TableColumn<Model, String> 	tb_pedido_dataEmissao;
	@FXML private TableColumn<Model, String> 	tb_pedido_cliente;
	@FXML private TableColumn<Model, String> 	tb_pedido_desconto;
	@FXML private TableColumn<Model, String> 	tb_pedido_acrescimo;
	@FXML private TableColumn<Model, String> 	tb_pedido_valorTotal;
	@FXML private CustomDatePicker 			dp_emissaoDe;
	@FXML private CustomDatePicker 			dp_emissaoAte;
	@FXML private TextFieldValor<	Integer>	tf_cliente;
	@FXML private MaterialButton 			btn_cliente;
	@FXML private LabelValor<		String> 	lb_cliente;
	@FXML private	TextFieldValor<	String> 	tf_pesquisa;
	@FXML private	LabelValor<	String> 		lb_pesquisa;
	@FXML private MaterialButton btn_incluir;
	@FXML private MaterialButton btn_imprimir;
	@FXML private MaterialButton btn_sair;

	@Override
	public void init() {
		setTitulo("Troca de Mercadorias");
	}

	@Override
	protected void iniciarBotoes() {
		addButton(btn_incluir, () -> handleIncluir(), KeyCode.F6);
		addButton(btn_imprimir, ()-> handleImprimir(), KeyCode.F8);
		addButton(btn_sair, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
		// Links the client code field, its search button and its description label through the
		// CLIENTE handler.
		TipoHandle.CLIENTE.set(this, tf_cliente, btn_cliente, lb_cliente);
	}

	@Override
	protected void iniciarComponentes() {
		// Both pickers start at the current date, so the first list covers only today's orders; a
		// client code of 0 turns the client filter off in the query.
		dp_emissaoDe.setValue(DataWrapper.get().dataAtual);
		dp_emissaoAte.setValue(DataWrapper.get().dataAtual);
		tf_cliente.setValor(0);
		dp_emissaoDe.setAction(this::atualizar);
		dp_emissaoAte.setAction(this::atualizar);
		tf_cliente.setAction(this::atualizar);
	}

	@Override
	protected void iniciarTabelas() {
		
		CustomTableView.setCol(tb_pedido_numero		, Mdl_Col_pedidos.i_pdi_numero_pedido);
		CustomTableView.setCol(tb_pedido_valeCompra	, Mdl_Col_pedidos.i_pdi_codigo);
		CustomTableView.setCol(tb_pedido_dataEmissao, Mdl_Col_pedidos.d_pdi_data_emissao);
		CustomTableView.setCol(tb_pedido_cliente	, Mdl_Col_pedidos.i_pdi_codigo_cli);
		CustomTableView.setCol(tb_pedido_desconto	, Mdl_Col_pedidos.n_pdi_valor_desconto);
		CustomTableView.setCol(tb_pedido_acrescimo	, Mdl_Col_pedidos.n_pdi_valor_acrescimo);
		CustomTableView.setCol(tb_pedido_valorTotal	, Mdl_Col_pedidos.n_pdi_valor_total);
		
		// Passes atualizar to the table as its reload callback, together with the search label and
		// field.
		tb_pedido.set(this::atualizar, lb_pesquisa, tf_pesquisa);

	}

	private void atualizar() {
		tb_pedido.clear();
		StringBuilder query = new StringBuilder();

		// Each optional filter binds one value twice. With client 0, "? = 0" is true and every
		// client passes; with client 15, only rows where i_pdi_codigo_cli = 15 pass. The company
		// test works the same way, and both date bounds are inclusive.
		query.append("\nSELECT A.I_PDI_CODIGO, A.D_PDI_DATA_EMISSAO, A.I_PDI_NUMERO_PEDIDO,\n" + 
				"A.I_PDI_CODIGO_CLI, A.N_PDI_VALOR_TOTAL, A.N_PDI_VALOR_DESCONTO,\n" + 
				"A.N_PDI_VALOR_ACRESCIMO, A.I_PDI_CODIGO_ASA, B.CCODIGO\n" + 
				"FROM PEDIDOS A LEFT OUTER JOIN ACLIENTES B ON A.I_PDI_CODIGO_CLI=B.CCODIGO\n" + 
				"WHERE ( ? = 0 or ( i_pdi_codigo_cli = ? ))\n" + 
				"and ( d_pdi_data_emissao >= ? and  d_pdi_data_emissao <= ? )\n" + 
				"and (coalesce(i_pdi_defeito,0) = 2)\n" + 
				"and (? = i_pdi_codigo_emp or 0 = ? )\n\n" );
		

		
		// The table appends ORDER BY, then LIMIT, then OFFSET after the WHERE clause, and SQL
		// needs them in that order.
		tb_pedido.addOrderBy(query);
		tb_pedido.getLimit(query);
		tb_pedido.getOffset(query);
		
		try(PreparedStatement statement = Conexao.get(query);){
		// The bind order must follow the placeholder order: client, client, start date, end date,
		// company, company.
		int i = 1;
		statement.setObject(i++, tf_cliente.getValor());
		statement.setObject(i++, tf_cliente.getValor());
		statement.setObject(i++, dp_emissaoDe.getValue());
		statement.setObject(i++, dp_emissaoAte.getValue());
		statement.setObject(i++, Globais.getInteger(Glo.GCEMP));
		statement.setObject(i++, Globais.getInteger(Glo.GCEMP));	
		OmmegaLog.sql(statement);
		
		try(ResultSet resultSet = statement.executeQuery();){
					while(resultSet.next()) {
						Model model = new Model();
						// Copies the seven columns the table shows. The column labelled as the
						// purchase voucher displays the order's i_pdi_codigo.
						model.put(resultSet, 
								Mdl_Col_pedidos.i_pdi_numero_pedido,
								Mdl_Col_pedidos.i_pdi_codigo,
								Mdl_Col_pedidos.d_pdi_data_emissao,
								Mdl_Col_pedidos.i_pdi_codigo_cli,
								Mdl_Col_pedidos.n_pdi_valor_desconto,
								Mdl_Col_pedidos.n_pdi_valor_acrescimo,
								Mdl_Col_pedidos.n_pdi_valor_total
								);
						tb_pedido.add(model);
					}
				}
			}catch(Exception ex) {
				// Any failure, whether in the connection, the binding or the read, is shown in a
				// dialog. Because clear ran first, the table is left empty or holds only the rows
				// read before the error.
				MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
			}
	}	
		
	private void handleIncluir() {
		// showAndWait blocks until the exchange-order form closes, so the reload below runs
		// afterwards and shows any order just added.
		setTela(PedidoTrocaMercadoriaController.class, stage, false).showAndWait();
		atualizar();
	}
	
	
	private void handleImprimir() {
		Map<String, Object> parametros = new HashMap<>();
		// The report gets the same company, client and date filters as the list. Each date is sent
		// twice: in the report's filter format, and as dd/mm/yyyy text for display.
		parametros.put("codEmpresaView", Globais.getInteger(Glo.GCEMP));
		parametros.put("codCliente", tf_cliente.getValor());
		parametros.put("dataDe", Formatacao.DATA_JASPER.formata(dp_emissaoDe));
		parametros.put("dataDeShow", Formatacao.DATA_PARA_DD_MM_AAAA.formata(dp_emissaoDe.getValue()));
		parametros.put("dataAte", Formatacao.DATA_JASPER.formata(dp_emissaoAte));
		parametros.put("dataAteShow", Formatacao.DATA_PARA_DD_MM_AAAA.formata(dp_emissaoAte.getValue()));
		FuncaoRelatorio.visualizarPDF(stage, "REC-Lista-Pedido-Troca-Mercadoria", parametros);
		
	}
}
