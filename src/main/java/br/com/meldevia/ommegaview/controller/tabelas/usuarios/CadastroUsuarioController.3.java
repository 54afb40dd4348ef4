package br.com.meldevia.ommegaview.controller.tabelas.usuarios;

import br.com.meldevia.mkcode.models.Mdl_Col_tunidadeproduto;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Ordem;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxAcessoMoviFluxo;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxLoginView;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxMotivoEstorno;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxNivelUsuario;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxPermiteProibeAvisa;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxPesquisaAtivoInativoTodos;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxPrefVisuMovi;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxQtdCodigo;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxQtdValor;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxSimNao;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxSimNaoOpcional;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxTipoFrete;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxVisuBrowseMovi;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomToggleSwitch;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.util.ArrayList;
import javafx.fxml.FXML;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.VBox;

/*
 * Controller of the user registration screen. Sets up the initial contents of
 * the login, restriction, sales and default-value panes, and wires the search
 * buttons of the sales result pane.
 */
public class CadastroUsuarioController extends Controller implements Cadastravel {

	@FXML
	private Hyperlink hl_login;
	@FXML
	private VBox pane_login;
	@FXML
	private ComboBoxValor<String, String> cb_login_i_par_nivel_usuario;
	@FXML
	private TextFieldValor<Integer> tf_login_clogempresa;
	@FXML
	private MaterialButton btn_login_selecionaEmpresa;
	@FXML
	private LabelValor<String> lb_login_empresa;
	@FXML
	private ComboBoxValor<String, String> cb_login_clogview;
	@FXML
	private CustomToggleSwitch ts_acessos_i_par_permite_alteracao_receber;
	@FXML
	private CustomToggleSwitch ts_acessos_i_par_permite_baixa_pagar;
	@FXML
	private ComboBoxValor<String, String> cb_restricoesClientes_proibe_cnpj_dupli;
	@FXML
	private ComboBoxValor<String, String> cb_restricoesClientes_proibe_cpf_dupli;
	@FXML
	private ComboBoxValor<String, Integer> cb_restricoesClientes_i_par_inicia_situacao_cliente;
	@FXML
	private ComboBoxValor<String, String> cb_restricoesProdutos_i_par_unidade_cad_produto;
	@FXML
	private TextFieldValor<Integer> tf_restricoesProdutos_i_par_trib_padrao;
	@FXML
	private MaterialButton btn_restricoesProdutos_selecionaTributacao;
	@FXML
	private LabelValor<String> lb_restricoesProdutos_tributacaoPadrao;
	@FXML
	private ComboBoxValor<String, String> cb_venda_frenteCaixa_i_par_motivo_estorno;
	@FXML
	private ComboBoxValor<String, String> cb_venda_frenteCaixa_i_par_tipo_frete_padrao;
	@FXML
	private TextFieldValor<Integer> tf_vendaPadroes_cvendusuario;
	@FXML
	private MaterialButton btn_vendaPadroes_selecionaVendedor;
	@FXML
	private LabelValor<String> lb_vendaPadroes_vendedorPadrao;
	@FXML
	private TextFieldValor<Integer> tf_vendaPadroes_ccliusuario;
	@FXML
	private MaterialButton btn_vendaPadroes_selecionaCliente;
	@FXML
	private LabelValor<String> lb_vendaPadroes_clientePadrao;
	@FXML
	private TextFieldValor<Integer> tf_vendaPadroes_cseruusario;
	@FXML
	private MaterialButton btn_vendaPadroes_selecionaEmissor;
	@FXML
	private LabelValor<String> lb_vendaPadroes_emissorPadrao;
	@FXML
	private TextFieldValor<Integer> tf_vendaPadroes_ctranusuario;
	@FXML
	private MaterialButton btn_vendaPadroes_selecionaTransportadora;
	@FXML
	private LabelValor<String> lb_vendaPadroes_transportadoraPadrao;
	@FXML
	private TextFieldValor<Integer> tf_vendaPadroes_i_par_emissor_padrao_nfce;
	@FXML
	private MaterialButton btn_vendaPadroes_selecionaEmissorNfce;
	@FXML
	private LabelValor<String> lb_vendaPadroes_emissorPadraoNfce;
	@FXML
	private TextFieldValor<Integer> tf_vendaPadroes_i_par_operacao_venda_tna;
	@FXML
	private MaterialButton btn_vendaPadroes_selecionaOperacao;
	@FXML
	private LabelValor<String> lb_vendaPadroes_operacaoPadrao;
	@FXML
	private ComboBoxValor<String, String> cb_vendaPadroes_i_par_seleciona_cliente_inicio_venda;
	@FXML
	private ComboBoxValor<String, String> cb_vendaPadroes_i_par_seleciona_tela_padroes_inicio_venda;
	@FXML
	private ComboBoxValor<String, String> cb_vendaPadroes_i_par_seleciona_vendedor_inicio_venda;
	@FXML
	private ComboBoxValor<String, Integer> cb_venda_vendas_i_par_tecla_fechamento_tr1;
	@FXML
	private ComboBoxValor<String, Integer> cb_venda_vendas_i_par_exige_motivo_canc_item_cf;
	@FXML
	private ComboBoxValor<String, Integer> cb_venda_vendas_i_par_exige_motivo_desconto_item_cf;
	@FXML
	private ComboBoxValor<String, Integer> cb_venda_vendas_i_par_exige_motivo_desconto_cf;
	@FXML
	private ComboBoxValor<String, Integer> cb_venda_vendas_i_par_exige_motivo_canc_cf;
	@FXML
	private ComboBoxValor<String, Integer> cb_venda_vendas_i_par_exige_motivo_liberacao_a_prazo_cf;
	@FXML
	private ComboBoxValor<String, Integer> cb_venda_vendas_i_par_rg_presente;
	@FXML
	private ComboBoxValor<String, String> cb_venda_vendas_i_par_qtd_val_cod_barra;
	@FXML
	private ComboBoxValor<String, String> cb_venda_vendas_cqtdcod;

	/**
	 * Fills the combo options, sets initial selections and wires the search handles for every
	 * pane.
	 */
	@Override
	public void iniciarComponentes() {
		// The login link and pane start selected, so the screen opens on the login pane.
		iniciarAccordion();
		setHyperlinkSelecionado(hl_login);
		mostrarPane(pane_login);
		
		// Both access toggles are forced off, disabled and hidden, so the user cannot change them
		// on this screen and they keep the false value set here.
		ts_acessos_i_par_permite_alteracao_receber.setSelected(false);
		ts_acessos_i_par_permite_alteracao_receber.setDisable(true);
		ts_acessos_i_par_permite_alteracao_receber.setVisible(false);
		
		ts_acessos_i_par_permite_baixa_pagar.setSelected(false);
		ts_acessos_i_par_permite_baixa_pagar.setDisable(true);
		ts_acessos_i_par_permite_baixa_pagar.setVisible(false);
		
		// Options appear in the enum's declaration order.
		cb_login_i_par_nivel_usuario.getItems().addAll(ItemComboboxNivelUsuario.values());
		cb_login_clogview.getItems().addAll(ItemComboboxLoginView.values());
		
		cb_restricoesClientes_proibe_cnpj_dupli.getItems().addAll(ItemComboboxPermiteProibeAvisa.values());
		cb_restricoesClientes_proibe_cpf_dupli.getItems().addAll(ItemComboboxPermiteProibeAvisa.values());
		cb_restricoesClientes_i_par_inicia_situacao_cliente.getItems().addAll(ItemComboboxPesquisaAtivoInativoTodos.values());
		
		cb_venda_frenteCaixa_i_par_motivo_estorno.getItems().addAll(ItemComboboxMotivoEstorno.values());
		cb_venda_frenteCaixa_i_par_tipo_frete_padrao.getItems().addAll(ItemComboboxTipoFrete.values());
		
		// Labels and values are paired by position: "Alt+F5" saves 0 and "F5" saves 1.
		cb_venda_vendas_i_par_tecla_fechamento_tr1.addAll(new String[]{ "Alt+F5", "F5" }, new Integer[]{ 0, 1 });
		cb_venda_vendas_i_par_exige_motivo_canc_item_cf.getItems().addAll(ItemComboboxSimNaoOpcional.values());
		cb_venda_vendas_i_par_exige_motivo_desconto_item_cf.getItems().addAll(ItemComboboxSimNaoOpcional.values());
		cb_venda_vendas_i_par_exige_motivo_desconto_cf.getItems().addAll(ItemComboboxSimNaoOpcional.values());
		cb_venda_vendas_i_par_exige_motivo_canc_cf.getItems().addAll(ItemComboboxSimNaoOpcional.values());
		cb_venda_vendas_i_par_exige_motivo_liberacao_a_prazo_cf.getItems().addAll(ItemComboboxSimNaoOpcional.values());
		cb_venda_vendas_i_par_rg_presente.getItems().addAll(ItemComboboxSimNao.values());
		cb_venda_vendas_i_par_qtd_val_cod_barra.getItems().addAll(ItemComboboxQtdValor.values());
		cb_venda_vendas_cqtdcod.getItems().addAll(ItemComboboxQtdCodigo.values());
		
		cb_vendaResult_i_par_cta_visualiza_front.getItems().addAll(ItemComboboxPrefVisuMovi.values());
		cb_vendaResult_vis_movi_front.getItems().addAll(ItemComboboxVisuBrowseMovi.values());
		cb_vendaResult_per_ace_flu_front.getItems().addAll(ItemComboboxAcessoMoviFluxo.values());
		
		// The stored value is the option's position, not the number of decimals: "3 (Três)" saves
		// 0 and "4 (Quatro)" saves 1, so the stored value is the decimals minus 3.
		cb_venda_vendas_casasDecimaisQuantidadeProd.add("3 (Três)", 0);
		cb_venda_vendas_casasDecimaisQuantidadeProd.add("4 (Quatro)", 1);
		
		// This list starts at two decimals, so its offset differs from the quantity combo: "2
		// (Duas)" saves 0, "3 (Três)" saves 1 and "4 (Quatro)" saves 2.
		cb_venda_vendas_casasDecimaisValorUnit.add("2 (Duas)", 0);
		cb_venda_vendas_casasDecimaisValorUnit.add("3 (Três)", 1);
		cb_venda_vendas_casasDecimaisValorUnit.add("4 (Quatro)", 2);
		
		cb_venda_restricoesVenda_i_par_bloqueia_venda_outro_cep.addAll(
				new String[]{ "Não bloqueia", "Avisa", "Bloqueia" }, 
				new Integer[]{ 0, 1, 2 } 
		);
		
		// Labels and the values below are paired by position, so both arrays must keep the same
		// length and order. For example, "Bloqueia se estiver no SPC" saves 3. Both overdue
		// restriction combos share these arrays.
		final String[] cbBloqueiaVendaPorAtrasoKeys = new String[]{
				"Ignora",
				"Bloqueia se estiver atrasado",
				"Avisa até 30 dias e bloqueia + de 30 dias",
				"Bloqueia se estiver no SPC",
				"Avisa"
		};
		final Integer[] cbBloqueiaVendaPorAtrasoValues = new Integer[]{
				0,
				1,
				2,
				3,
				4
		};
		
		cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado.addAll(cbBloqueiaVendaPorAtrasoKeys, cbBloqueiaVendaPorAtrasoValues);
		// Value 0 ("Ignora") is the initial selection.
		cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado.selectValue(0);
		
		cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_vista.addAll(cbBloqueiaVendaPorAtrasoKeys, cbBloqueiaVendaPorAtrasoValues);
		cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_vista.selectValue(0);
		
		// The handlers are attached only after the defaults above are selected, so
		// controlaBloqueiosVendasRestricoes is not attached while selectValue(0) runs.
		cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado.setAction(() -> controlaBloqueiosVendasRestricoes());
		cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_vista.setAction(() -> controlaBloqueiosVendasRestricoes());
		cb_venda_restricoesVenda_i_par_bloqueia_venda_outro_cep.setAction(() -> controlaBloqueiosVendasRestricoes());
		
		ts_venda_restricoesVenda_i_par_permite_liberar_cli_spc.setAction(() -> controlaPermissoesVendaRestricoes());
		ts_venda_restricoesVenda_i_par_permite_liberar_cli_atraso.setAction(() -> controlaPermissoesVendaRestricoes());
		ts_venda_restricoesVenda_i_par_libera_cli_cidade.setAction(() -> controlaPermissoesVendaRestricoes());
		
		// Each option's label and stored value are the same string, "0" to "3". The three
		// start-of-sale combos share this one array.
		final String[] valoresSeqInicioVenda = { "0", "1", "2", "3" };
		
		cb_vendaPadroes_i_par_seleciona_cliente_inicio_venda.addAll(valoresSeqInicioVenda, valoresSeqInicioVenda);
		cb_vendaPadroes_i_par_seleciona_tela_padroes_inicio_venda.addAll(valoresSeqInicioVenda, valoresSeqInicioVenda);
		cb_vendaPadroes_i_par_seleciona_vendedor_inicio_venda.addAll(valoresSeqInicioVenda, valoresSeqInicioVenda);
		
		// Units are read from tunidadeproduto ordered by description, ascending, and that order is
		// kept in the combo.
		final Dao_Select selectUnidade = new Dao_Select(Mdl_Tables.tunidadeproduto);
		selectUnidade.addOrderBy(Mdl_Col_tunidadeproduto.d_tun_descricao, Tipo_Ordem.ORDEM_ASC);
		
		try {
			final ArrayList<String> listaUnidades = new ArrayList<>();
			
			for (Model unidade : selectUnidade.select(new Mdl_Col[]{ Mdl_Col_tunidadeproduto.d_tun_descricao })) {
				listaUnidades.add(unidade.get(Mdl_Col_tunidadeproduto.d_tun_descricao));
			}
			
			// The description is both the label and the stored value, so the saved setting is the
			// unit's description text, not a code.
			cb_restricoesProdutos_i_par_unidade_cad_produto.addAll(listaUnidades, listaUnidades);
		} catch (NoQueryException ex) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao selecionar unidades", ex);
		}
		
		// Each TipoHandle links a code field, its search button and the label that shows the
		// chosen record.
		TipoHandle.EMPRESA.set(this, tf_login_clogempresa, btn_login_selecionaEmpresa, lb_login_empresa);
		TipoHandle.TRIBUTACAO.set(this, tf_restricoesProdutos_i_par_trib_padrao, btn_restricoesProdutos_selecionaTributacao, lb_restricoesProdutos_tributacaoPadrao);
		TipoHandle.VENDEDOR.set(this, tf_vendaPadroes_cvendusuario, btn_vendaPadroes_selecionaVendedor, lb_vendaPadroes_vendedorPadrao);
		TipoHandle.CLIENTE.set(this, tf_vendaPadroes_ccliusuario, btn_vendaPadroes_selecionaCliente, lb_vendaPadroes_clientePadrao);
		TipoHandle.EMISSOR.set(this, tf_vendaPadroes_cseruusario, btn_vendaPadroes_selecionaEmissor, lb_vendaPadroes_emissorPadrao);
		TipoHandle.TRANSPORTADORA.set(this, tf_vendaPadroes_ctranusuario, btn_vendaPadroes_selecionaTransportadora, lb_vendaPadroes_transportadoraPadrao);
		// EMISSOR is wired a second time for a separate field, button and label, independent of
		// the one above.
		TipoHandle.EMISSOR.set(this, tf_vendaPadroes_i_par_emissor_padrao_nfce, btn_vendaPadroes_selecionaEmissorNfce, lb_vendaPadroes_emissorPadraoNfce);
		TipoHandle.OPERACAO.set(this, tf_vendaPadroes_i_par_operacao_venda_tna, btn_vendaPadroes_selecionaOperacao, lb_vendaPadroes_operacaoPadrao);
		
		// The five favorecido fields below share the FAVORECIDO handle type, but each keeps its
		// own field, button and label.
		TipoHandle.CONTA.set(this, tf_vendaResult_i_par_cta_dest_fpgto, btn_vendaResult_selecionaContaDest, lb_vendaResult_contaDest);
		TipoHandle.FAVORECIDO.set(this, tf_vendaResult_f_avi_din, btn_vendaResult_selecionaFavorecidoF5, lb_vendaResult_favorecidoF5);
		TipoHandle.FAVORECIDO.set(this, tf_vendaResult_i_par_favorecido_troco, btn_vendaResult_selecionaFavorecidoTroco, lb_vendaResult_favorecidoTroco);
		TipoHandle.FAVORECIDO.set(this, tf_vendaResult_f_rec_din, btn_vendaResult_selecionaFavorecidoF5Prestacoes, lb_vendaResult_favorecidoF5Prestacoes);
		TipoHandle.FAVORECIDO.set(this, tf_vendaResult_i_par_codigo_favo_cred_auto, btn_vendaResult_selecionaFavorecidoNotaDevolucao, lb_vendaResult_favorecidoNotaDevolucao);
		TipoHandle.FAVORECIDO.set(this, tf_vendaResult_i_par_favo_vale_compra, btn_vendaResult_selecionaFavorecidoValeCompra, lb_vendaResult_favorecidoValePresente);
	}
	
}
