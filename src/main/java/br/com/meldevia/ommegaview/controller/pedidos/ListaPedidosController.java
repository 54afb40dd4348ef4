/*
 * Lists orders with their client, seller and status names, filtered and paged, and acts on the
 * focused order: details, reversal, closing as pending, duplication and printing. Filter changes
 * call attLista, which checks the dates and builds its SQL from completaQuery; calculaTotais and
 * handleSelecionarTudo reuse that FROM/WHERE text, so totals and select-all match the list.
 * showAndWaitRetorno sets the carga flag, which turns on a picking mode with a checkbox column,
 * and reads sair to tell a cancel from a choice. Reversal and duplication run several statements
 * between Conexao.begin and Conexao.commit, rolling back on failure.
 */
package br.com.meldevia.ommegaview.controller.pedidos;

import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.mkcode.models.Mdl_Col_pedido_status;
import br.com.meldevia.mkcode.models.Mdl_Col_pedidos;
import br.com.meldevia.mkcode.models.Mdl_Col_tvendedores;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegacontroller.core.Aplicacao;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.misc.AutenticacaoController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.principal.MensagemTextoGrandeController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxFiltroPedidoStatus;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxFiltroPedidoStatusCarga;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

/**
 * ListaPedidos<br><br>
 * <b>Database Tables:</b><br>
 * - aclientes<br>
 * - tvendedores<br>
 * - estornos<br>
 * - pedido_status<br>
 * - pedidos<br>
 * - tformapagto<br>
 * - tseriesnf<br>
 * - itens_pedidos<br>
 * - duplicata_pedido<br>
 * - tnota_pedido<br>
 * - asaidas
 */
public class ListaPedidosController extends Controller {

	/**
	 * Start of the inclusive emission-date range. completaQuery compares d_pdi_data_emissao
	 * against this value with >=, and verificaFiltros rejects a null value or one later than
	 * dp_dataAte.
	 */
	@FXML
	private CustomDatePicker dp_dataDe;

	/**
	 * End of the inclusive emission-date range, compared with <=. Choosing the same day in both
	 * pickers lists that single day's orders.
	 */
	@FXML
	private CustomDatePicker dp_dataAte;

	/**
	 * Status filter whose selected value is a numeric string. completaQuery and handleImprimir
	 * parse it with Integer.parseInt, so every item placed here must carry an integer value.
	 */
	@FXML
	private ComboBoxValor<String, String> cb_status;

	/**
	 * Client code filter. A value of 0 turns it off; any other value keeps only orders whose
	 * i_pdi_codigo_cli equals it.
	 */
	@FXML
	private TextFieldValor<Integer> tf_codCliente;

	@FXML
	private MaterialButton btn_selecionaCliente;

	/**
	 * Order-status code filter, matched against i_pdi_cod_pds and not against i_pdi_status. A
	 * value of 0 turns it off.
	 */
	@FXML
	private TextFieldValor<Integer> tf_codTipo;

	@FXML
	private MaterialButton btn_selecionaTipo;

	/**
	 * Seller code filter, matched against i_pdi_codigo_ved. A value of 0 turns it off.
	 */
	@FXML
	private TextFieldValor<Integer> tf_codVendedor;

	@FXML
	private MaterialButton btn_selecionaVendedor;

	@FXML
	private Label lb_nomeCliente;

	@FXML
	private Label lb_tipo;

	@FXML
	private Label lb_nomeVendedor;

	/**
	 * Search label and field are handed to tv_pedidos.set. The conditions they produce reach every
	 * query through completaQuery's call to addWhere.
	 */
	@FXML
	private Label lb_pesquisa;
	@FXML
	private TextFieldValor<String> tf_pesquisa;

	/**
	 * Holds one Model per order row of the current page. attLista and completaQuery read its
	 * limit, offset, ordering and extra WHERE text.
	 */
	@FXML
	private CustomTableView<Model> tv_pedidos;

	/**
	 * Checkbox column bound to i_pdi_codigo. It stays hidden unless setCarga(true) shows it, and
	 * the codes ticked here become the list returned by showAndWaitRetorno.
	 */
	@FXML
	private TableColumn<Model, Boolean> tv_pedidos_col_selecao;

	@FXML
	private TableColumn<Model, String> tv_pedidos_col_i_pdi_codigo;

	@FXML
	private TableColumn<Model, String> tv_pedidos_col_i_pdi_numero_pedido;

	@FXML
	private TableColumn<Model, String> tv_pedidos_col_i_pdi_codigo_emp;

	@FXML
	private TableColumn<Model, String> tv_pedidos_col_d_pdi_data_emissao;

	@FXML
	private TableColumn<Model, String> tv_pedidos_col_i_pdi_codigo_cli;

	@FXML
	private TableColumn<Model, String> tv_pedidos_col_cnomecliente;

	@FXML
	private TableColumn<Model, String> tv_pedidos_col_n_pdi_valor_total;

	@FXML
	private TableColumn<Model, String> tv_pedidos_col_n_pdi_valor_desconto;

	@FXML
	private TableColumn<Model, String> tv_pedidos_col_n_pdi_valor_acrescimo;

	@FXML
	private TableColumn<Model, String> tv_pedidos_col_s_pdi_observacao;

	@FXML
	private TableColumn<Model, String> tv_pedidos_col_n_pdi_juros;

	@FXML
	private TableColumn<Model, String> tv_pedidos_col_i_pdi_codigo_ved;

	@FXML
	private TableColumn<Model, String> tv_pedidos_col_cnomvendedor;

	/**
	 * Bound to the raw integer i_pdi_status, not to the text from getStatusPedido.
	 */
	@FXML
	private TableColumn<Model, String> tv_pedidos_col_status;

	@FXML
	private TableColumn<Model, String> tv_pedidos_col_i_pdi_cod_pds;

	@FXML
	private TableColumn<Model, String> tv_pedidos_col_s_pds_descricao;

	@FXML
	private TableColumn<Model, String> tv_pedidos_col_n_pdi_valor_entrada;

	@FXML
	private TableColumn<Model, String> tv_pedidos_col_i_pdi_identifica_pedido;

	@FXML
	private TableColumn<Model, String> tv_pedidos_col_d_pdi_data_atualizacao;

	@FXML
	private TableColumn<Model, String> tv_pedidos_col_t_pdi_hora_atu;

	@FXML
	private TableColumn<Model, String> tv_pedidos_col_i_pdi_ope_atu;

	@FXML
	private TableColumn<Model, String> tv_pedidos_col_s_acl_denominacao_social;

	@FXML
	private TableColumn<Model, String> tv_pedidos_col_d_pdi_data_faturamento;

	/**
	 * Hidden in iniciarBotoes and shown only by setCarga(true).
	 */
	@FXML
	private MaterialButton btn_selecionar;

	@FXML
	private MaterialButton btn_imprimir;

	@FXML
	private MaterialButton btn_imprimirSolo;

	@FXML
	private MaterialButton btn_cancelar;

	/**
	 * Holds the count of every order matching the filters, set by calculaTotais. It is not the
	 * number of rows on the current page.
	 */
	@FXML
	private Label lb_numeroPedidos;

	/**
	 * Holds the sum of n_pdi_valor_total over every order matching the filters, formatted with
	 * Formatacao.REAIS.
	 */
	@FXML
	private Label lb_valorTotal;

	@FXML
	private MaterialButton btn_detalhes;

	@FXML
	private MaterialButton btn_estornar;

	@FXML
	private MaterialButton btn_fecharPendente;
	
	@FXML
	private MaterialButton btn_duplicar;

	/**
	 * True when the screen was opened for picking orders. Only setCarga sets it; it blocks
	 * estornaPedido and duplicaPedido and lets handleSelecionar close with just the focused row.
	 */
	private boolean carga = false;
	/**
	 * Set by close() so showAndWaitRetorno can tell a cancel from a selection. handleSelecionar
	 * closes through super.close(), which leaves this false.
	 */
	private boolean sair = false;

	/**
	 * Sets the title and clears the three name labels. It binds each code field to its lookup
	 * button and label through TipoHandle, wires the filter events, then hides one group of
	 * buttons depending on the running application.
	 */
	@Override
	public void init() {
		this.setTitulo("Lista de Pedidos");
		this.lb_nomeCliente.setText("");
		this.lb_tipo.setText("");
		this.lb_nomeVendedor.setText("");
		this.tv_pedidos.requestFocus();

		TipoHandle.CLIENTE.set(this, this.tf_codCliente, this.btn_selecionaCliente, this.lb_nomeCliente);
		TipoHandle.VENDEDOR.set(this, this.tf_codVendedor, this.btn_selecionaVendedor, this.lb_nomeVendedor);
		TipoHandle.TIPO_PEDIDO.set(this, this.tf_codTipo, this.btn_selecionaTipo, this.lb_tipo);

		this.iniciarEventos();

		// When Aplicacao.getAplicacao() equals this constant, the reversal, duplicate and
		// close-pending buttons are hidden. Otherwise the two print buttons are hidden instead.
		if (Aplicacao.getAplicacao().equals(Aplicacao.DEVOK_GESTAO)) {
			this.btn_estornar.setVisible(false);
			this.btn_duplicar.setVisible(false);
			this.btn_fecharPendente.setVisible(false);
		} else {
			this.btn_imprimir.setVisible(false);
			this.btn_imprimirSolo.setVisible(false);
		}
	}

	/**
	 * Opens the window modally in the requested mode and returns the chosen order codes once it
	 * closes. setCarga fills the status combo and runs the first search before the window shows.
	 * An empty list means the user left through close(). Otherwise the ticked codes are returned,
	 * or, when none are ticked, a one-element list with the focused row's i_pdi_codigo. Example:
	 * ticking orders 12 and 40 and pressing F2 returns those two codes.
	 */
	public List<Integer> showAndWaitRetorno(boolean carga) {
		this.setCarga(carga);

		// Blocks until the window closes. Everything below reads the final state of the table and
		// of sair.
		super.showAndWait();

		if (this.sair) {
			return new ArrayList<>();
		}

		if (this.tv_pedidos.getListaItensSelecionados().isEmpty()) {
			List<Integer> id_pedidos = new ArrayList<>();
			id_pedidos.add(this.tv_pedidos.getItem().getInteger(Mdl_Col_pedidos.i_pdi_codigo));
			return id_pedidos;
		} else {
			return this.tv_pedidos.getListaItensSelecionados();
		}
	}

	/**
	 * Retorna uma string do STATUS do pedido trocando o valor númerico que está
	 * no banco por seu correspondente descrição.<br>
	 *
	 * @param codStatus - Código aonde ficam armazenados os status no banco de
	 * dados.
	 *
	 * @return String - Descrição correspondente ao status do Pedido.
	 */
	public String getStatusPedido(int codStatus) {
		String s;
		switch (codStatus) {
			case 0 -> s = "Aberto";
			case 1 -> s = "Fechado";
			case 2 -> s = "Pendente";
			case 3 -> s = "À Faturar";
			case 4 -> s = "Fechado Pendente";
			// Any code outside 0 to 4, negatives included, gives an empty string instead of
			// throwing.
			default -> s = "";
		}

		return s;
	}

	/**
	 * Returns the primary key of the focused row, or 0 when no row is focused. estornaPedido,
	 * fechaPendente and detalhesPedido build their SQL and child screens from this value.
	 */
	public int getSelectedItemCod() {
		return this.tv_pedidos.getItem() == null ? 0 : this.tv_pedidos.getItem().getInteger(Mdl_Col_pedidos.i_pdi_codigo);
	}

	/**
	 * Reloads the current page of orders. It validates the date filters and clears the table, then
	 * runs a SELECT whose FROM/WHERE part comes from completaQuery. Each row is copied into a
	 * Model, the first row is selected and the totals are refreshed. Connection or query errors
	 * are shown in a message box.
	 */
	protected void attLista() {
		// Invalid dates stop here, before the table is cleared, so the previous rows stay visible.
		if (!this.verificaFiltros()) {
			return;
		}

		try {
			this.tv_pedidos.getItems().clear();

			Conexao.conectar();

			StringBuilder query = new StringBuilder();

			query.append("SELECT i_pdi_codigo, i_pdi_numero_pedido, i_pdi_codigo_emp, d_pdi_data_emissao, ");
			query.append("i_pdi_codigo_cli, n_pdi_valor_total, n_pdi_valor_desconto, n_pdi_valor_acrescimo, ");
			query.append("s_pdi_observacao, n_pdi_juros, i_pdi_codigo_ved, i_pdi_cod_pds, n_pdi_valor_entrada, ");
			query.append("i_pdi_identifica_pedido, d_pdi_data_atualizacao, t_pdi_hora_atu, i_pdi_ope_atu, ");
			query.append("d_pdi_data_faturamento, i_pdi_defeito, i_pdi_status, i_pdi_codigo_pv, ");
			query.append("cnomecliente, s_acl_denominacao_social, ccodigo, ");
			query.append("cnomvendedor, ccodvendedor, ");
			query.append("s_pds_descricao, i_pds_codigo ");
			// completaQuery also appends the table's own search conditions through addWhere, so
			// the search field narrows this query as well.
			query.append(this.completaQuery());

			// ORDER BY has to follow WHERE and precede LIMIT/OFFSET, which fixes the order of
			// these appends.
			this.tv_pedidos.addOrderBy(query);

			// Paging clauses are added only for positive values, so a limit or offset of 0 means
			// no limit and start from the first row. Example: limit 50 and offset 100 append "
			// LIMIT 50 OFFSET 100", which is the third page of 50.
			if (this.tv_pedidos.getLimit() > 0) {
				query.append(" LIMIT ").append(this.tv_pedidos.getLimit());
			}
			if (this.tv_pedidos.getOffset() > 0) {
				query.append(" OFFSET ").append(this.tv_pedidos.getOffset());
			}
			query.append(";");

			PreparedStatement statement = Conexao.getConnection().prepareStatement(query.toString());
			OmmegaLog.sql(statement);
			ResultSet resultSet = statement.executeQuery();

			while (resultSet.next()) {
				Model pedido = new Model(Mdl_Tables.pedidos);
				// Reads each listed column into the Model, so this list must stay in step with the
				// SELECT columns above. cnomecliente, cnomvendedor and s_pds_descricao come from
				// LEFT OUTER JOINs and can be null when no matching row exists.
				pedido.put(resultSet, new Mdl_Col[] {
					Mdl_Col_pedidos.i_pdi_codigo,
					Mdl_Col_pedidos.i_pdi_numero_pedido,
					Mdl_Col_pedidos.i_pdi_codigo_emp,
					Mdl_Col_pedidos.d_pdi_data_emissao,
					Mdl_Col_pedidos.i_pdi_codigo_cli,
					Mdl_Col_aclientes.cnomecliente,
					Mdl_Col_pedidos.n_pdi_valor_total,
					Mdl_Col_pedidos.n_pdi_valor_desconto,
					Mdl_Col_pedidos.n_pdi_valor_acrescimo,
					Mdl_Col_pedidos.s_pdi_observacao,
					Mdl_Col_pedidos.n_pdi_juros,
					Mdl_Col_pedidos.i_pdi_codigo_ved,
					Mdl_Col_tvendedores.cnomvendedor,
					Mdl_Col_pedidos.i_pdi_status,
					Mdl_Col_pedidos.i_pdi_cod_pds,
					Mdl_Col_pedido_status.s_pds_descricao,
					Mdl_Col_pedidos.n_pdi_valor_entrada,
					Mdl_Col_pedidos.i_pdi_identifica_pedido,
					Mdl_Col_pedidos.d_pdi_data_atualizacao,
					Mdl_Col_pedidos.t_pdi_hora_atu,
					Mdl_Col_pedidos.i_pdi_ope_atu,
					Mdl_Col_aclientes.s_acl_denominacao_social,
					Mdl_Col_pedidos.d_pdi_data_faturamento
				});

				this.tv_pedidos.getItems().add(pedido);
			}
			this.tv_pedidos.refresh();
			// Selecting the first row fires the selection listener, which enables the action
			// buttons. With no rows nothing is selected, and the buttons stay disabled after the
			// clear.
			this.tv_pedidos.getSelectionModel().selectFirst();
			// Totals are recomputed only on the first page; later pages keep the figures, which
			// already cover every matching order. Example: 230 matching orders with a limit of 100
			// show 100 rows and a count of 230.
			if (this.tv_pedidos.getOffset() == 0) {
				this.calculaTotais();
			}
		}
		catch (NoQueryException | SQLException ex) {
			MensagemConfirmacaoController.criar(this.getStage())
					.showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
		}
	}

	/**
	 * Define se a tela será aberta em modo de carga. Adiciona as opções
	 * específicas de carga no campo de status, exibe os botões e colunas
	 * necessários e faz a primeira pesquisa.
	 *
	 * @post - caso SIM exibe o botão de selecionar e a coluna de seleção e
	 * oculta os botões de estornar e duplicar.<br>
	 *
	 * @post - Os itens de status (de carga ou normais) são adicionados ao
	 * componente status e o último é selecionado. Por fim, faz a pesquisa na
	 * lista.<br>
	 *
	 * @param p_carga - indica se a tela está em modo de carga.
	 */
	private void setCarga(boolean p_carga) {
		this.carga = p_carga;

		if (this.carga) {
			this.cb_status.getItems().addAll(ItemComboboxFiltroPedidoStatusCarga.values());
			this.btn_selecionar.setVisible(true);
			this.tv_pedidos_col_selecao.setVisible(true);

			// Picking mode hides reversal and duplication, and both handlers also refuse to run
			// while carga is true.
			this.btn_estornar.setVisible(false);
            this.btn_duplicar.setVisible(false);
		} else {
			this.cb_status.getItems().addAll(ItemComboboxFiltroPedidoStatus.values());
		}

		// Items are appended to whatever the combo already holds, so this picks the last entry of
		// the combined list.
		this.cb_status.getSelectionModel().selectLast();

		//Atualiza a lista de acordo com os filtros.
		this.attLista();
	}

	/**
	 * Registers each action button with its handler and shortcut keys in the base Controller;
	 * close-pending and duplicate get no key. btn_selecionar starts hidden because only picking
	 * mode uses it.
	 */
	@Override
	protected void iniciarBotoes() {
		super.addButton(this.btn_selecionar, this::handleSelecionar, KeyCode.F2);
		super.addButton(this.btn_imprimir, this::handleImprimir, KeyCode.F3);
		super.addButton(this.btn_imprimirSolo, this::handleImprimirPedido, KeyCode.F4);
		super.addButton(this.btn_detalhes, this::detalhesPedido, KeyCode.F7);
		super.addButton(this.btn_estornar, this::estornaPedido, KeyCode.F8);
		// Cancel goes through the overridden close(), which marks sair so that showAndWaitRetorno
		// returns an empty list.
		super.addButton(this.btn_cancelar, this::close, KeyCode.F12, KeyCode.ESCAPE);
		super.addButton(this.btn_fecharPendente, this::fechaPendente);
		super.addButton(this.btn_duplicar, this::duplicaPedido);

		this.btn_selecionar.setVisible(false);
	}

	/**
	 * Marks the window as cancelled before closing. Code that must close while keeping the
	 * selection calls super.close() directly, as handleSelecionar does.
	 */
	@Override
	public void close() {
		this.sair = true;
		super.close();
	}

	/**
	 * Seleciona as opções iniciais do componente dp_data(De/Até), coloca as
	 * opções iniciais no combobox, seta os textfield cod(Cliente/Tipo/Vendedor)
	 * e limpa o tf_pesquisa.
	 *
	 * @post - O data picker de(De/Até) recebe o valor correspondente a data
	 * atual.<br>
	 *
	 * @post - Os valores iniciais são inseridos no combobox. Define que o item
	 * selecionado será o último da lista nesse caso.<br>
	 *
	 * @post - O textfield(cod_cliente) recebe o valor 0<br>
	 *
	 * @post - O textfield(cod_tipo) recebe o valor 0<br>
	 *
	 * @post - O textfield(cod_vendedor) recebe o valor 0<br>
	 *
	 * @post - O textfield(tf_pesquisa) recebe o valor ""<br>
	 *
	 */
	@Override
	protected void iniciarComponentes() {

		// Both pickers start at the current date reported by DataWrapper, so the first search
		// covers a single day.
		this.dp_dataDe.setValue(DataWrapper.get().dataAtual);
		this.dp_dataAte.setValue(DataWrapper.get().dataAtual);
		this.cb_status.getItems().addAll(ItemComboboxFiltroPedidoStatus.values());
		this.cb_status.getSelectionModel().selectLast();
		// A value of 0 in the three code fields turns those filters off in completaQuery.
		this.tf_codCliente.setValor(0);
		this.tf_codTipo.setValor(0);
		this.tf_codVendedor.setValor(0);
		this.tf_pesquisa.setValor("");

	}

	/**
	 * Função para definir as classes, funções e colunas do componente
	 * tv(TableView) na tela.
	 *
	 *
	 * @pre - Disparado assim que o componente é iniciado.<br>
	 *
	 * @post - Define a seleção da tabela como multipla ao recriar a função de
	 * selecionar tudo do CustomTableView.<br>
	 *
	 * @post - Insere os valores correspondentes às colunas de pedidos, clientes,
	 * vendedores e status do pedido.<br>
	 *
	 * @post - Faz o set do campo textfield de pesquisa e deixa o listener e a observable
	 * pronta para uso.<br>
	 *
	 * @post - A tabela é defina como editavel.<br>
	 *
	 * @post - Os botões são habilitados apenas quando há um pedido selecionado.
	 *
	 */
	@Override
	protected void iniciarTabelas() {

		// handleSelecionarTudo is handed to the table as the source for ticking all rows. It
		// returns every order code matching the filters, not only the loaded page.
		this.tv_pedidos.setCol(this.tv_pedidos_col_selecao, Mdl_Col_pedidos.i_pdi_codigo, this::handleSelecionarTudo);
		//Define objetos
		CustomTableView.setCol(this.tv_pedidos_col_i_pdi_codigo, Mdl_Col_pedidos.i_pdi_codigo);
		CustomTableView.setCol(this.tv_pedidos_col_i_pdi_numero_pedido, Mdl_Col_pedidos.i_pdi_numero_pedido);
		CustomTableView.setCol(this.tv_pedidos_col_i_pdi_codigo_emp, Mdl_Col_pedidos.i_pdi_codigo_emp);
		// The emission date is shown as dd/MM/yyyy through Formatacao.DATA_PARA_DD_MM_AAAA.
		CustomTableView.setCol(this.tv_pedidos_col_d_pdi_data_emissao, Mdl_Col_pedidos.d_pdi_data_emissao, Formatacao.DATA_PARA_DD_MM_AAAA);
		CustomTableView.setCol(this.tv_pedidos_col_i_pdi_codigo_cli, Mdl_Col_pedidos.i_pdi_codigo_cli);
		CustomTableView.setCol(this.tv_pedidos_col_cnomecliente, Mdl_Col_aclientes.cnomecliente);
		CustomTableView.setCol(this.tv_pedidos_col_n_pdi_valor_total, Mdl_Col_pedidos.n_pdi_valor_total);
		CustomTableView.setCol(this.tv_pedidos_col_n_pdi_valor_desconto, Mdl_Col_pedidos.n_pdi_valor_desconto);
		CustomTableView.setCol(this.tv_pedidos_col_n_pdi_valor_acrescimo, Mdl_Col_pedidos.n_pdi_valor_acrescimo);
		CustomTableView.setCol(this.tv_pedidos_col_s_pdi_observacao, Mdl_Col_pedidos.s_pdi_observacao);
		CustomTableView.setCol(this.tv_pedidos_col_n_pdi_juros, Mdl_Col_pedidos.n_pdi_juros);
		CustomTableView.setCol(this.tv_pedidos_col_i_pdi_codigo_ved, Mdl_Col_pedidos.i_pdi_codigo_ved);
		CustomTableView.setCol(this.tv_pedidos_col_cnomvendedor, Mdl_Col_tvendedores.cnomvendedor);
		CustomTableView.setCol(this.tv_pedidos_col_status, Mdl_Col_pedidos.i_pdi_status);
		CustomTableView.setCol(this.tv_pedidos_col_i_pdi_cod_pds, Mdl_Col_pedidos.i_pdi_cod_pds);
		CustomTableView.setCol(this.tv_pedidos_col_s_pds_descricao, Mdl_Col_pedido_status.s_pds_descricao);
		CustomTableView.setCol(this.tv_pedidos_col_n_pdi_valor_entrada, Mdl_Col_pedidos.n_pdi_valor_entrada);
		CustomTableView.setCol(this.tv_pedidos_col_i_pdi_identifica_pedido, Mdl_Col_pedidos.i_pdi_identifica_pedido);
		CustomTableView.setCol(this.tv_pedidos_col_d_pdi_data_atualizacao, Mdl_Col_pedidos.d_pdi_data_atualizacao);
		CustomTableView.setCol(this.tv_pedidos_col_t_pdi_hora_atu, Mdl_Col_pedidos.t_pdi_hora_atu);
		CustomTableView.setCol(this.tv_pedidos_col_i_pdi_ope_atu, Mdl_Col_pedidos.i_pdi_ope_atu);
		CustomTableView.setCol(this.tv_pedidos_col_s_acl_denominacao_social, Mdl_Col_aclientes.s_acl_denominacao_social);
		CustomTableView.setCol(this.tv_pedidos_col_d_pdi_data_faturamento, Mdl_Col_pedidos.d_pdi_data_faturamento);

		//Cria a pesquisa e classes necessárias para filtrar os campos da tabela.
		this.tv_pedidos.set(this::attLista, this.lb_pesquisa, this.tf_pesquisa);
		this.tv_pedidos.setEditable(true);

		// The checkbox column cannot be sorted and stays hidden until setCarga(true) shows it.
		this.tv_pedidos_col_selecao.setSortable(false);
		this.tv_pedidos_col_selecao.setVisible(false);

		// Every change of the focused row re-evaluates the buttons. A null selection, such as
		// after the table is cleared, disables them.
		this.tv_pedidos.getSelectionModel().selectedItemProperty().addListener((ov, oldValue, newValue)
				-> {
			this.controlarBotoes(newValue == null);
		});

		// Starts with all row actions disabled, before any row has been loaded.
		this.controlarBotoes(true);
	}

	/**
	 * Applies one disabled state to the six row-dependent buttons. Selecionar and cancelar are
	 * left out, so picking and closing stay available.
	 */
	private void controlarBotoes(boolean disable) {
		this.btn_detalhes.setDisable(disable);
		this.btn_estornar.setDisable(disable);
		this.btn_fecharPendente.setDisable(disable);
		this.btn_duplicar.setDisable(disable);
		this.btn_imprimir.setDisable(disable);
		this.btn_imprimirSolo.setDisable(disable);
	}
	
	/**
	 * Returns the code of every order matching the current filters. It uses the same FROM/WHERE
	 * text as the list but adds no ORDER BY, LIMIT or OFFSET, so it reaches beyond the loaded
	 * page. On a database error the message is shown and the codes gathered so far are returned,
	 * which is an empty list if the query never ran.
	 */
	private List<Integer> handleSelecionarTudo()  {
		List<Integer> lista_pedidos = new ArrayList<>();
		
		try {
			Conexao.conectar();
			String query = "SELECT i_pdi_codigo " + this.completaQuery();
			PreparedStatement statement = Conexao.getConnection().prepareStatement(query);

			OmmegaLog.sql(statement);

			ResultSet resultSet = statement.executeQuery();
			while (resultSet.next()) {
				lista_pedidos.add(resultSet.getInt(1));
			}
		}
		catch (NoQueryException | SQLException ex) {
			MensagemConfirmacaoController.criar(this.getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
		}
		
		return lista_pedidos;
	}

	/**
	 * Inicia os eventos(Action) de alguns componentes.<br><br>
	 * dp_dataDe.setAction() = //Atualiza a lista de acordo com a nova data.<br>
	 * dp_dataAte.setAction() = //Atualiza a lista de acordo com a nova data.
	 * <br>
	 * cb_status.setAction() = //Atualiza a lista de acordo com o novo
	 * parâmetro.<br>
	 * tf_codCliente.setChamaBanco() = //Chama o findById padrão para a entidade
	 * aclientes no textfield.<br>
	 * tf_codTipo.setChamaBanco() = //Chama o findById padrão para a entidade
	 * pedido_status no textfield.<br>
	 * tf_codVendedor.setChamaBanco() = //Chama o findById padrão para a entidade
	 * tvendedores no textfield.
	 *
	 */
	private void iniciarEventos() {

		this.dp_dataDe.setAction(this::attLista);

		this.dp_dataAte.setAction(this::attLista);

		this.cb_status.setAction(this::attLista);

		// The key column given here matches the column completaQuery joins on (ccodigo,
		// ccodvendedor, i_pds_codigo). So the name shown in the label and the filter applied refer
		// to the same record.
		this.tf_codCliente.setChamaBanco(this::attLista,
				this.lb_nomeCliente, Mdl_Col_aclientes.ccodigo,
				Mdl_Col_aclientes.cnomecliente);

		this.tf_codVendedor.setChamaBanco(this::attLista,
				this.lb_nomeVendedor, Mdl_Col_tvendedores.ccodvendedor,
				Mdl_Col_tvendedores.cnomvendedor);

		this.tf_codTipo.setChamaBanco(this::attLista,
				this.lb_tipo, Mdl_Col_pedido_status.i_pds_codigo,
				Mdl_Col_pedido_status.s_pds_descricao);
	}

	/**
	 * Faz a verificação dos campos para padrão e exibe a mensagem de erro
	 * necessária para cada caso.<br><br>
	 * - dp_dataDe ≠ nulo<br>
	 * - dp_dataAte ≠ nulo<br>
	 * - dp_dataDe ≤ dp_dataAte<br>
	 *
	 */
	private boolean verificaFiltros() {
		if (this.dp_dataDe.getValue() == null) {
			MensagemConfirmacaoController.criar(this.getStage())
					.showAndWait(TipoMensagem.PREENCHER_CAMPOS);
			return false;
		} else if (this.dp_dataAte.getValue() == null) {
			MensagemConfirmacaoController.criar(this.getStage())
					.showAndWait(TipoMensagem.PREENCHER_CAMPOS);
			return false;
		} else if (this.dp_dataDe.getValue().isAfter(this.dp_dataAte.getValue())) {
			MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Data inicial deve ser menor "
					+ "ou igual a data final.");
			return false;
		}

		return true;
	}

	/**
	 * Builds the shared FROM/WHERE text used by attLista, calculaTotais and handleSelecionarTudo,
	 * so a filter changed here changes the list, its totals and select-all together. The text
	 * starts with FROM and ends with a space, so callers can append ORDER BY, LIMIT or a
	 * semicolon.
	 */
	private String completaQuery() {
		StringBuilder query = new StringBuilder();
		query.append("FROM pedidos ");
		// The LEFT OUTER JOINs keep orders whose client, seller or status row is missing; the
		// joined names then come back null.
		query.append("LEFT OUTER JOIN aclientes ON i_pdi_codigo_cli = ccodigo ");
		query.append("LEFT OUTER JOIN tvendedores ON i_pdi_codigo_ved = ccodvendedor ");
		query.append("LEFT OUTER JOIN pedido_status ON i_pdi_cod_pds = i_pds_codigo ");

		// Both date bounds are inclusive and are inserted as quoted literals built from the
		// pickers' values.
		query.append("WHERE (d_pdi_data_emissao >= '").append(this.dp_dataDe.getValue());
		query.append("' AND d_pdi_data_emissao <= '").append(this.dp_dataAte.getValue()).append("') ");
		// Each code filter uses the pattern (v = 0 OR column = v). With v = 0 the first test is
		// true for every row, so the filter is off. With v = 15 the text becomes (15 = 0 OR
		// i_pdi_codigo_cli = 15), which keeps only client 15.
		query.append("AND (").append(this.tf_codCliente.getValor()).append(" = 0 OR i_pdi_codigo_cli = ").append(this.tf_codCliente.getValor()).append(") ");
		query.append("AND (").append(this.tf_codVendedor.getValor()).append(" = 0 OR i_pdi_codigo_ved = ").append(this.tf_codVendedor.getValor()).append(") ");
		query.append("AND (").append(this.tf_codTipo.getValor()).append(" = 0 OR i_pdi_cod_pds = ").append(this.tf_codTipo.getValor()).append(") ");
		// The same pattern applies the global company code GCEMP, so a value of 0 lists orders of
		// every company.
		query.append("AND (").append(Globais.getInteger(Glo.GCEMP)).append(" = 0 OR i_pdi_codigo_emp = ").append(Globais.getInteger(Glo.GCEMP)).append(") ");
		// The parsed status value picks one of three cases. Any value keeps rows whose
		// i_pdi_status equals it. A value of 99 makes the condition true for every row. A value of
		// 100 keeps statuses 0, 2 and 3, which getStatusPedido labels Aberto, Pendente and À
		// Faturar. Example: value 1 keeps only rows with status 1.
		query.append("AND (i_pdi_status = ").append(Integer.parseInt(this.cb_status.getValue().getValue())).append(" or (99 = ")
				.append(Integer.parseInt(this.cb_status.getValue().getValue())).append(")")
				.append(" or (100 = ")
				.append(Integer.parseInt(this.cb_status.getValue().getValue())).append(" and i_pdi_status in (0, 2, 3))")
				.append(") ");
		// Orders with a nonzero i_pdi_defeito or i_pdi_codigo_pv never appear, whatever filters
		// are set.
		query.append("AND (i_pdi_defeito = 0) ");
		query.append("AND (i_pdi_codigo_pv = 0) ");

		// The table appends its own search conditions last, so text typed in tf_pesquisa narrows
		// every query built from this string.
		this.tv_pedidos.addWhere(query);

		return query.toString();
	}

	/**
	 * Runs one aggregate query over the full filtered set and writes the count and the summed
	 * n_pdi_valor_total to the footer labels. With no matching orders the aggregate row still
	 * exists: the count is 0 and the SQL sum is null, which getDouble reads as 0.
	 */
	private void calculaTotais() {
		try {
			Conexao.conectar();

			StringBuilder query = new StringBuilder();
			query.append("SELECT count(i_pdi_codigo) AS count, sum(n_pdi_valor_total) AS sum ");
			query.append(this.completaQuery());
			query.append(";");

			PreparedStatement statement = Conexao.getConnection().prepareStatement(query.toString());
			OmmegaLog.sql(statement);
			ResultSet resultSet = statement.executeQuery();

			while (resultSet.next()) {
				this.lb_numeroPedidos.setText(String.valueOf(resultSet.getInt("count")));
				this.lb_valorTotal.setText(Formatacao.REAIS.formata(resultSet.getDouble("sum")));
			}
		}
		catch (NoQueryException | SQLException ex) {
			MensagemConfirmacaoController.criar(this.getStage())
					.showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
		}
	}

	/**
	 * Fecha a tela com o pedido selecionado (apenas no modo carga) ou com os
	 * pedidos marcados, pedindo confirmação quando houver mais de um.
	 */
	private void handleSelecionar() {
		// With no ticked rows, a focused row is required. In picking mode, closing here makes
		// showAndWaitRetorno return that row's code; outside picking mode nothing happens.
		if (this.tv_pedidos.getListaItensSelecionados().isEmpty()) {
			if (this.tv_pedidos.getItem() == null) {
				MensagemConfirmacaoController.criar(this.getStage())
						.showAndWait(TipoMensagem.NADA_SELECIONADO);
				return;
			}

			if (this.carga) {
				super.close();
			}
		} else if (this.tv_pedidos.getListaItensSelecionados().size() == 1) {
			super.close();
		} else {
			// Two or more ticked rows require a yes/no confirmation, and answering no keeps the
			// window open. Example: with 3 ticked rows the question reads "Confirma a seleção dos
			// 3 pedidos selecionados?".
			if (MensagemConfirmacaoController.criar(this.getStage())
					.setIcone(TipoIcone.INTERROGACAO)
					.showAndWait("Confirma a seleção dos " + this.tv_pedidos.getListaItensSelecionados().size() + " pedidos selecionados?",
							TipoBotao.SIM, TipoBotao.NAO) == TipoBotao.SIM) {

				super.close();
			}
		}
	}

	/**
	 * Estorna o pedido selecionado, registrando os estornos e removendo-o do
	 * banco de dados.
	 * <br> <br> <strong>Pré-requisitos:</strong> Caso NAO tenha selecionado um
	 * pedido, uma mensagem de erro é exibida e o método segue até o end
	 * Caso seja em modo carga, esta função não será executada,
	 * ignorando todos os processos.
	 */
	private void estornaPedido() {
		boolean permiteEstorno;

		if (!this.carga) {//Senão estiver em modo carga

			if (this.tv_pedidos.getItem() != null) {

				permiteEstorno = false;

				// When the global i_par_permite_canc_pedido is 1, another user must authenticate.
				// The reversal is allowed only if that user's own i_par_permite_canc_pedido is 0,
				// and cancelling the authentication window returns null and denies it silently.
				// Any other global value allows the reversal directly.
				if (Globais.getInteger(Glo.i_par_permite_canc_pedido) == 1) {
					Model usuarioLiberacao = this.setTela(AutenticacaoController.class, this.getStage(), false).showAndWaitRetorno("Usuário não possui permissão para estornar pedido.");
					if (usuarioLiberacao != null) {
						if (usuarioLiberacao.getInteger(Mdl_Col_parametros.i_par_permite_canc_pedido) == 0) {
							permiteEstorno = true;
						} else {
							permiteEstorno = false;
							MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Usuário não possui permissão para estornar pedido");
						}
					} else {
						permiteEstorno = false;
					}
				} else {
					permiteEstorno = true;
				}
				if (permiteEstorno) {
					if (MensagemConfirmacaoController.criar(this.getStage())
							.showAndWait("Deseja realmente estornar o pedido?", TipoBotao.SIM, TipoBotao.NAO) == TipoBotao.SIM) {
						try {
							Conexao.conectar();

							// An order linked to an output invoice through tnota_pedido cannot be
							// reversed. The first linked invoice found is shown with its number,
							// series, client and emission date, and nothing is changed.
							String query = "select cnotsaidas, csrisaidas, to_char(cemisaidas,'DD/MM/YYYY') as data_emissao,"
									+ "nome_saidas, cclisaidas from tnota_pedido inner join asaidas on i_tnp_asaidas = cidesaidas"
									+ " where i_tnp_pedido = " + this.getSelectedItemCod();
							PreparedStatement statement = Conexao.getConnection().prepareStatement(query);

							OmmegaLog.sql(statement);

							ResultSet resultSet = statement.executeQuery();
							if (resultSet.next()) {
								MensagemTextoGrandeController.get().setMensagem(("Não foi possível realizar o estorno do pedido, pois ele está vinculado a uma nota fiscal.\n" + "Informações da nota vinculada:\n\n" + "Nota Fiscal Nº: %s - Série: %s\n" + "Cliente: %s - %s\n" + "Data de emissão: %s\n\n" + "Para que este pedido seja estornado, é necessário estornar primeiro a nota fiscal.\n").formatted(resultSet.getString("cnotsaidas"), resultSet.getString("csrisaidas"), resultSet.getString("cclisaidas"), resultSet.getString("nome_saidas"), resultSet.getString("data_emissao")), MensagemTextoGrandeController.Retorno.OK).showAndWait();
							} else {

								// par_filtro is 1 only when i_par_exige_motivo_canc_pedido is 1; a
								// value of 2, or any other value, gives 0. It is passed to the
								// reason window, whose trimmed text is stored in every estornos
								// row below.
								int par_filtro = 0;
								if (Globais.getInteger(Glo.i_par_exige_motivo_canc_pedido) == 1) {
									par_filtro = 1;
								} else if (Globais.getInteger(Glo.i_par_exige_motivo_canc_pedido) == 2) {
									par_filtro = 0;
								}

								String motivo = this.setTela(TelaMotivoEstornoPedidoController.class, this.getStage(), false).showAndWaitRetorno(par_filtro).trim();

								// Estornando Pedido
								Conexao.begin();
								// The log rows are written before the deletes because each insert
								// reads the order, item and installment rows it describes. This
								// header row is tagged 'PEDIDOS' and keyed by the order code. It
								// joins clients, invoice series and payment methods with inner
								// joins, so an order missing any of these yields no header row.
								// Parameter 1 is the user name from Glo.USUARIO and parameter 2 is
								// the reason.
								query = "insert into estornos (select nextval('seque_estornos'), current_date, current_time, "
										+ Globais.getInteger(Glo.OPERADOR) + ",?,'PEDIDOS',"
										+ "i_pdi_codigo," + "'Exclusão do(a): '  || cdesserie || ' - ' || i_pdi_numero_pedido ||  '" + " Série: '  || i_pdi_codigo_tse ||"
										+ " ' Cli.: '  || i_pdi_codigo_cli||  ' - '  || cnomecliente ||"
										+ " ' Valor: ' || n_pdi_valor_total ||"
										+ " ' Tipo: '  || case when ctipformapagto = 0 then 'V' else 'P' end,"
										+ " i_pdi_codigo_emp , 'F' ,'Estorno de Pedido', NULL , ?"
										+ " from pedidos inner join aclientes on i_pdi_codigo_cli = ccodigo"
										+ " inner join tseriesnf on i_pdi_codigo_tse = cserserie"
										+ " inner join tformapagto on i_pdi_codigo_tfo = ccodformapgto"
										+ " where i_pdi_codigo = " + this.getSelectedItemCod() + ");";

								OmmegaLog.sql(query);
								statement = Conexao.getConnection().prepareStatement(query);
								statement.setString(1, Globais.getString(Glo.USUARIO));
								statement.setString(2, motivo);
								statement.execute();

								// Writes one 'ITENS_PEDIDOS' row per item. The subselect finds the
								// header row written just before, by order code and tab_estorno,
								// and links each item entry to it.
								query = "insert into estornos (select nextval('seque_estornos'), current_date, current_time, "
										+ Globais.getInteger(Glo.OPERADOR) + ", ?, 'ITENS_PEDIDOS', i_ipe_codigo, 'Exclusão Historico Produto: '  || i_ipe_codigo_apr || ' - '  || trim(s_ipe_desc_produto) ||  'Qtde: '  || n_ipe_quantidade,"
										+ " i_pdi_codigo_emp, 'F' ,'Estorno de Pedido', (select ide_estornos from estornos where ide_tab_estorno = " + this.getSelectedItemCod() + "  and tab_estorno = 'PEDIDOS') , ?"
										+ " from itens_pedidos inner join pedidos on i_ipe_codigo_pdi = i_pdi_codigo "
										+ " where i_pdi_codigo = " + this.getSelectedItemCod() + ");";

								OmmegaLog.sql(query);
								statement = Conexao.getConnection().prepareStatement(query);
								statement.setString(1, Globais.getString(Glo.USUARIO));
								statement.setString(2, motivo);
								statement.execute();

								//Duplicatas de Pedido
								query = "insert into estornos (select nextval('seque_estornos'), current_date, current_time, "
										+ Globais.getInteger(Glo.OPERADOR) + ", ?, "
										+ "'DUPLICATA_PEDIDO', i_dpe_codigo, "
										+ "'Exclusão Duplicata: ' || COALESCE(i_dpe_numero_duplicata,0) ||  "
										+ "' do Pedido: '  || COALESCE(i_pdi_numero_pedido,0) || ' Vencto: '  || coalesce(to_char(d_dpe_data_vencimento,'DD/MM/YYYY'),'') || "
										+ "' Valor: ' || coalesce(n_dpe_valor, 0.00), "
										+ " i_pdi_codigo_emp, 'F' ,'Estorno de Pedido', (select ide_estornos from estornos where ide_tab_estorno = " + this.getSelectedItemCod() + " and tab_estorno = 'PEDIDOS') , ?"
										+ " from duplicata_pedido inner join pedidos on i_dpe_codigo_pdi = i_pdi_codigo "
										+ " where i_pdi_codigo = " + this.getSelectedItemCod() + ");";

								// COALESCE keeps each installment description non-null when the
								// number, due date or value is null, because concatenating a null
								// with || makes the whole text null.
								OmmegaLog.sql(query);
								statement = Conexao.getConnection().prepareStatement(query);
								statement.setString(1, Globais.getString(Glo.USUARIO));
								statement.setString(2, motivo);
								statement.execute();

								// Installments and items are deleted before the order row itself,
								// so the children go first.
								query = "delete from duplicata_pedido where i_dpe_codigo_pdi = " + this.getSelectedItemCod() + ";";
								OmmegaLog.sql(query);
								statement = Conexao.getConnection().prepareStatement(query);
								statement.execute();

								//Itens do Pedido
								query = "delete from itens_pedidos where i_ipe_codigo_pdi= " + this.getSelectedItemCod() + ";";
								OmmegaLog.sql(query);
								statement = Conexao.getConnection().prepareStatement(query);
								statement.execute();

								//Pedido
								query = "delete from pedidos where i_pdi_codigo= " + this.getSelectedItemCod() + ";";
								OmmegaLog.sql(query);
								statement = Conexao.getConnection().prepareStatement(query);
								statement.execute();

								// The commit runs only after all three inserts and three deletes
								// succeed. A NoQueryException or SQLException jumps to the catch
								// instead.
								Conexao.commit();

								MensagemConfirmacaoController.criar(this.getStage()).setIcone(TipoIcone.SUCESSO).showAndWait("Pedido estornado com sucesso.");

								this.attLista();//Atualiza a lista novamente.
							}
						}
						catch (NoQueryException | SQLException ex) {
							// Rolls back the statements run since Conexao.begin, then reports the
							// error.
							Conexao.rollback();
							MensagemConfirmacaoController.criar(this.getStage())
									.showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
						}
					}
				}

			} else {
				MensagemConfirmacaoController.criar(this.getStage())
						.showAndWait(TipoMensagem.NADA_SELECIONADO);
			}
		}
	}

	/**
	 * Fecha o pedido com estado de fechado pendente.
	 */
	private void fechaPendente() {
		// Works on the row object captured here, so its number is still available for the success
		// message after attLista replaces the table items.
		Model item = this.tv_pedidos.getItem();
		if (item == null) {
			MensagemConfirmacaoController.criar(this.getStage())
					.showAndWait(TipoMensagem.NADA_SELECIONADO);

			return;
		}

		String mensagemConfirmacao;

		// Statuses 2 and 0 get the same question, and status 3 adds a warning that some items can
		// be invoiced. Any other status, such as 1 or 4, is refused with a message and nothing is
		// updated.
		switch (item.getInteger(Mdl_Col_pedidos.i_pdi_status)) {
			case 2 ->//Pedido Pendente
				mensagemConfirmacao = "Deseja realmente fechar este pedido com pendências?";
			case 0 ->//Pedido Aberto
				mensagemConfirmacao = "Deseja realmente fechar este pedido com pendências?";
			case 3 ->//pedido a faturar.
				mensagemConfirmacao = "Este pedido possui itens que estão disponíveis e podem ser faturados.\nDeseja realmente fechar este pedido com pendências?";
			default -> {
				MensagemConfirmacaoController.criar(this.getStage())
					.showAndWait("Pedido com status diferente de pendente não pode ser encerrado.");
				return;
			}
		}

		if (MensagemConfirmacaoController.criar(this.getStage())
				.showAndWait(mensagemConfirmacao,
						TipoBotao.SIM, TipoBotao.NAO) == TipoBotao.SIM) {
			try {
				Conexao.conectar();
				// A single update, with no begin/commit, sets status 4 (labelled Fechado Pendente
				// by getStatusPedido) and stamps the current database date as the invoicing date.
				String query = "update pedidos set i_pdi_status = 4, d_pdi_data_faturamento = current_date where i_pdi_codigo = " + this.getSelectedItemCod() + ";";
				PreparedStatement statement = Conexao.getConnection().prepareStatement(query);
				OmmegaLog.sql(statement);
				statement.execute();

				// The list is reloaded before the success message, so a status filter that
				// excludes 4 removes the row at once.
				this.attLista();

				MensagemConfirmacaoController.criar(this.getStage()).setIcone(TipoIcone.SUCESSO)
						.showAndWait("Pedido " + item.getInteger(Mdl_Col_pedidos.i_pdi_numero_pedido) + " fechado com sucesso.");
			}
			catch (NoQueryException | SQLException ex) {
				MensagemConfirmacaoController.criar(this.getStage())
						.showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
			}
		}
	}

	/**
	 * Funcão para duplicação de pedido. Copia as informaçes de um pedido para
	 * um novo com data sendo a atual, copiando seus itens com a quantidade
	 * pendente igual à quantidade, zerando as quantidades entregue e a faturar
	 * e os valores a faturar, pendente e entregue, e copiando suas duplicatas.
	 * 
	 * Pré-requisito: Não funciona no modo carga.
	 */
	private void duplicaPedido() {
		int codPedidoAntigo;
		int codNovoPedido;
		int numeroNovoPedido;

		// In picking mode the action is refused with the same "nothing selected" message used for
		// an empty selection.
		if (this.tv_pedidos.getItem() == null || carga == true) {
			MensagemConfirmacaoController.criar(this.getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
			return;
		}

		if (MensagemConfirmacaoController.criar(this.getStage())
				.showAndWait("Deseja incluir um novo pedido baseado no nº " + this.tv_pedidos.getItem().getInteger(Mdl_Col_pedidos.i_pdi_numero_pedido) + " ?",
						TipoBotao.SIM, TipoBotao.NAO) == TipoBotao.SIM) {
			try {
				codPedidoAntigo = this.tv_pedidos.getItem().getInteger(Mdl_Col_pedidos.i_pdi_codigo);

				Conexao.conectar();
				Conexao.begin();
				// One query reserves both the new primary key from seque_pedidos and the next
				// order number from inclui_sequencia for the old order's series. If the old order
				// no longer exists, no row comes back and nothing is copied.
				String query = "select nextval('seque_pedidos') as id, inclui_sequencia(i_pdi_codigo_tse) as numero from pedidos where i_pdi_codigo = " + codPedidoAntigo + ";";
				OmmegaLog.sql(query);
				PreparedStatement statement = Conexao.getConnection().prepareStatement(query);
				ResultSet resultSet = statement.executeQuery();
				if (resultSet.next()) {
					codNovoPedido = resultSet.getInt("id");
					numeroNovoPedido = resultSet.getInt("numero");

					//Inserindo nova linha do pedido
					query = "select * into temp table pedidos_temp from pedidos where i_pdi_codigo = " + codPedidoAntigo + ";";
					// The order is copied through a temporary table created from pedidos, so it
					// has exactly the same columns. After its key and reset fields are rewritten,
					// "insert ... select *" puts it back as a new row without listing any columns.
					OmmegaLog.sql(query);
					statement = Conexao.getConnection().prepareStatement(query);
					statement.execute();

					query = "update pedidos_temp set i_pdi_codigo = " + codNovoPedido + ", i_pdi_numero_pedido = " + numeroNovoPedido + ", d_pdi_data_emissao = '" + DataWrapper.getDataAtualToString() + "', d_pdi_data_faturamento = null,"
							+ " i_pdi_codigo_dav = 0, i_pdi_status = 0, i_pdi_codigo_asa = null, i_pdi_valor_faturar = 0, i_pdi_valor_pendente = 0,"
							+ " i_pdi_valor_entregue = 0, i_pdi_codigo_pv = 0, d_pdi_data_cadastro = '" + DataWrapper.getDataAtualToString() + "',"
							+ " t_pdi_hora_cadastro = '" + Utilitarios.getHoraAtual() + "',"
							+ " i_pdi_ope_cadastro = " + Globais.getInteger(Glo.OPERADOR) + ", i_pdi_ope_atu = null,"
							+ "d_pdi_data_atualizacao = null, t_pdi_hora_atu = null , i_pdi_em_uso = 0, i_pdi_codigo_sd = 0"
							+ " where i_pdi_codigo = " + codPedidoAntigo + ";";
					// Resets the copy: new key and number, today's date as emission and
					// registration date, status 0 (Aberto), zero pending, to-invoice and delivered
					// values, the current operator as creator, and cleared update stamps. The
					// WHERE still uses the old code because the temp row keeps that key until this
					// statement runs.
					OmmegaLog.sql(query);
					statement = Conexao.getConnection().prepareStatement(query);
					statement.execute();

					query = "insert into pedidos select * from pedidos_temp;";
					OmmegaLog.sql(query);
					statement = Conexao.getConnection().prepareStatement(query);
					statement.execute();

					// Dropping the temp table inside the transaction lets the next duplication in
					// the same session create it again, since SELECT INTO fails when the table
					// already exists.
					query = "drop table pedidos_temp;";
					OmmegaLog.sql(query);
					statement = Conexao.getConnection().prepareStatement(query);
					statement.execute();

					//inserindo itens do pedido
					query = "select * into temp table itens_pedidos_temp from itens_pedidos where i_ipe_codigo_pdi = " + codPedidoAntigo + " order by i_ipe_codigo;";
					OmmegaLog.sql(query);
					statement = Conexao.getConnection().prepareStatement(query);
					statement.execute();

					query = "update itens_pedidos_temp set i_ipe_codigo = nextval('seque_itens_pedidos'), i_ipe_codigo_pdi = " + codNovoPedido + ","
							+ "n_ipe_qtd_pendente = n_ipe_quantidade, n_ipe_qtd_entregue = 0, n_ipe_qtd_afaturar = 0, i_ipe_valor_faturar = 0, "
							+ "i_ipe_valor_pendente = 0, i_ipe_valor_entregue = 0 where i_ipe_codigo_pdi = " + codPedidoAntigo + ";";
					// nextval runs once per row, so every copied item gets its own new key. Each
					// pending quantity restarts at the full quantity, and the delivered,
					// to-invoice and value fields go to 0. Example: an item with quantity 10 and 4
					// delivered becomes pending 10, delivered 0.
					OmmegaLog.sql(query);
					statement = Conexao.getConnection().prepareStatement(query);
					statement.execute();

					query = "insert into itens_pedidos select * from itens_pedidos_temp;";
					OmmegaLog.sql(query);
					statement = Conexao.getConnection().prepareStatement(query);
					statement.execute();

					query = "drop table itens_pedidos_temp;";
					OmmegaLog.sql(query);
					statement = Conexao.getConnection().prepareStatement(query);
					statement.execute();

					//Duplicatas do Pedido

					query = "select * into temp table duplicata_pedido_temp from duplicata_pedido where i_dpe_codigo_pdi = " + codPedidoAntigo + "  order by i_dpe_codigo;";
					OmmegaLog.sql(query);
					statement = Conexao.getConnection().prepareStatement(query);
					statement.execute();

					query = "update duplicata_pedido_temp set i_dpe_codigo = nextval('seque_duplicata_pedido'), i_dpe_codigo_pdi = " + codNovoPedido + " where i_dpe_codigo_pdi = " + codPedidoAntigo + ";";
					// Installments keep their numbers, dates and values; only their own key and
					// the owning order change.
					OmmegaLog.sql(query);
					statement = Conexao.getConnection().prepareStatement(query);
					statement.execute();

					query = "insert into duplicata_pedido select * from duplicata_pedido_temp;";
					OmmegaLog.sql(query);
					statement = Conexao.getConnection().prepareStatement(query);
					statement.execute();

					query = "drop table duplicata_pedido_temp;";
					OmmegaLog.sql(query);
					statement = Conexao.getConnection().prepareStatement(query);
					statement.execute();

					// The commit runs only after the order, items and installments have all been
					// copied. An exception rolls all three back together.
					Conexao.commit();

					this.attLista();//Atualiza a lista novamente.

					MensagemConfirmacaoController.criar(this.getStage()).setIcone(TipoIcone.SUCESSO)
							.showAndWait("Pedido incluído com sucesso. Nº " + numeroNovoPedido);
				}
			}
			catch (NoQueryException | SQLException ex) {
				Conexao.rollback();
				MensagemConfirmacaoController.criar(this.getStage())
						.showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
			}
		}
	}

	/**
	 * Ação para imprimir o relatório de pedidos conforme os filtros aplicados.
	 */
	private void handleImprimir() {
		// Sends the screen's current filters to the CLI-ListaPedidos report as a PDF. The dates go
		// once in the DATA_JASPER form and once as dd/MM/yyyy for display, along with the status
		// value, the three code filters and the company code. The search field text is not passed.
		Map<String, Object> parametros = new HashMap<>();

		//Parâmetros Gerais
		parametros.put("codEmpresaView", Globais.getInteger(Glo.GCEMP));

		//Parâmetros Dependentes do Usuário
		parametros.put("dataDe", Formatacao.DATA_JASPER.formata(this.dp_dataDe));
		parametros.put("dataAte", Formatacao.DATA_JASPER.formata(this.dp_dataAte));

		//Parâmetros visuais
		parametros.put("dataDeView", Formatacao.DATA_PARA_DD_MM_AAAA.formata(this.dp_dataDe.getValue()));
		parametros.put("dataAteView", Formatacao.DATA_PARA_DD_MM_AAAA.formata(this.dp_dataAte.getValue()));
		// getSelectedValue must hold an integer string, as in completaQuery.
		parametros.put("status", Integer.parseInt(this.cb_status.getSelectedValue()));
		parametros.put("cliente", this.tf_codCliente.getValor());
		parametros.put("codVendedor", this.tf_codVendedor.getValor());
		parametros.put("tipoPedido", this.tf_codTipo.getValor());

		OmmegaLog.debug(parametros);
		// Any exception while generating or showing the report is caught and shown as a
		// report-generation error.
		try {
			FuncaoRelatorio.visualizarPDF(this.getStage(), "CLI-ListaPedidos", parametros);
		}
		catch (Exception ex) {
			MensagemConfirmacaoController.criar(this.getStage())
					.showAndWait(TipoMensagem.ERRO_GERAR_RELATORIO, ex);
		}
	}

	/**
	 * Ação para imprimir o relatório do pedido.
	 */
	private void handleImprimirPedido() {
		// Prints the focused order through the CLI-Pedido report, passing its i_pdi_codigo parsed
		// to an Integer together with the company code.
		Map<String, Object> parametros = new HashMap<>();

		//Parâmetros Gerais
		parametros.put("codEmpresaView", Globais.getInteger(Glo.GCEMP));

		//Parâmetros Dependentes do Usuário
		parametros.put("cod_Pedido", Integer.parseInt(this.tv_pedidos.getItem().get(Mdl_Col_pedidos.i_pdi_codigo)));

		OmmegaLog.debug(parametros);
		try {
			FuncaoRelatorio.visualizarPDF(this.getStage(), "CLI-Pedido", parametros);
		}
		catch (Exception ex) {
			MensagemConfirmacaoController.criar(this.getStage()).showAndWait(TipoMensagem.ERRO_GERAR_RELATORIO, ex);
		}
	}

	/**
	 * Carrega para o usuário uma janela com detalhes do pedido.
	 */
	private void detalhesPedido() {
		// Opens DetalhePedidoController as a child window for the focused order's code and waits
		// until it closes. With no focused row it shows the nothing-selected message instead.
		if (this.tv_pedidos.getItem() != null) {
			DetalhePedidoController detalhePedidoController = super.setTela(DetalhePedidoController.class, this.getStage(), false);
			detalhePedidoController.setCodPedido(this.getSelectedItemCod());
			detalhePedidoController.showAndWait();
		} else {
			MensagemConfirmacaoController.criar(this.getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
		}
	}
}
