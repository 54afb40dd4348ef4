/*
 * Edits one sale item in a modal JavaFX window: quantity, discount, surcharge, net unit and total
 * prices, description and seller. showAndWaitRetorno works on a deep copy of the given item. It
 * formats and fills the fields, replays the discount and surcharge field actions to derive the
 * related values, and locks or unlocks fields from global parameters and the license row. It then
 * blocks until the window closes and returns the edited copy, or null if the window closed without
 * a successful save. The field actions call each other, and most of them end in
 * calcularPrecoLiquido. They share the discount ceiling, the promotional percent and the working
 * item, so a change in one field updates its sibling fields.
 */
package br.com.meldevia.ommegaview.controller.vendas.notaconsumidor;

import static br.com.meldevia.ommegaview.core.globais.Glo.COD_EMPR;
import static br.com.meldevia.ommegaview.core.globais.Glo.OPERADOR;
import static br.com.meldevia.ommegaview.core.globais.Glo.USUARIO;
import static br.com.meldevia.ommegaview.core.globais.Glo.i_alt_desc_produto_venda;
import static br.com.meldevia.ommegaview.core.globais.Glo.i_par_alt_preco_produto_venda;
import static br.com.meldevia.ommegaview.core.globais.Glo.i_par_bloqueia_desc_item_promo;
import static br.com.meldevia.ommegaview.core.globais.Glo.i_par_casas_deci_venda;
import static br.com.meldevia.ommegaview.core.globais.Glo.i_par_desconto_maximo_item;
import static br.com.meldevia.ommegaview.core.globais.Glo.i_par_mostra_conclusao;
import static br.com.meldevia.ommegaview.core.globais.Glo.i_par_nao_vende_minimo;
import static br.com.meldevia.ommegaview.core.globais.Glo.i_par_permite_ver_rentabilidade;
import static br.com.meldevia.ommegaview.core.globais.Glo.i_par_qtd_casas_qtd_venda;
import static br.com.meldevia.ommegaview.core.globais.Glo.i_par_utiliza_desc_item;
import static br.com.meldevia.ommegaview.core.globais.Glo.i_tem_gera_codigos_prod;
import static br.com.meldevia.ommegaview.core.globais.Glo.i_tli_tip_funcionamento;
import static br.com.meldevia.ommegaview.util.Efeito.validaCampo;
import static br.com.meldevia.ommegaview.util.TipoHandle.VENDEDOR;
import static br.com.meldevia.utilformatavalida.Formatacao.VALOR;
import static javafx.scene.input.KeyCode.ESCAPE;
import static javafx.scene.input.KeyCode.F10;
import static javafx.scene.input.KeyCode.F11;
import static javafx.scene.input.KeyCode.F12;
import static javafx.scene.input.KeyCode.F2;
import static javafx.scene.input.KeyCode.F3;
import static javafx.scene.input.KeyCode.F5;
import static javafx.scene.input.KeyCode.F8;
import static javafx.scene.input.KeyCode.F9;
import static javafx.scene.input.KeyCombination.CONTROL_DOWN;

import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.mkcode.models.Mdl_Col_tlicenca;
import br.com.meldevia.mkcode.models.Mdl_Col_tvendedores;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegacontroller.core.Aplicacao;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegautil.NumeroPaleativo;
import br.com.meldevia.ommegavenda.venda.estruturas.item.Item;
import br.com.meldevia.ommegaview.controller.misc.AutenticacaoController;
import br.com.meldevia.ommegaview.controller.misc.TelaMotivoEstorno2Controller;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.tabelas.vendedores.TabelaVendedoresController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.core.validacao.Validador;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.ommegaview.util.estorno.EstornoDescontoItemNotaFiscal;
import br.com.meldevia.ommegaview.util.venda.MetodosUteisVenda;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.time.LocalTime;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCodeCombination;

import org.apache.commons.lang3.SerializationUtils;

public class DetalheItemVendaNovaController extends Controller {
	
	@FXML
	private TextFieldValor<Integer> tf_codProduto;
	@FXML
	private TextFieldValor<String> tf_descricao;
	@FXML
	private TextFieldValor<Double> tf_qtde;
	@FXML
	private TextFieldValor<String> tf_unidade;
	@FXML
	private LabelValor<String> lb_rentabilidade;
	@FXML
	private TextFieldValor<Double> tf_unitario;
	@FXML
	private LabelValor<String> lb_vendedor;
	@FXML
	private TextFieldValor<Integer> tf_codVendedor;
	@FXML
	private MaterialButton btn_selecionaVendedor;
	@FXML
	private LabelValor<String> lb_nomeVendedor;
	@FXML
	private TextFieldValor<Double> tf_percDesconto;
	@FXML
	private TextFieldValor<Double> tf_descUnitario;
	@FXML
	private TextFieldValor<Double> tf_descTotal;
	@FXML
	private TextFieldValor<Double> tf_percAcrescimo;
	@FXML
	private TextFieldValor<Double> tf_acrescimoUnitario;
	@FXML
	private TextFieldValor<Double> tf_acrescimoTotal;
	@FXML
	private TextFieldValor<Double> tf_valorUnitario;
	@FXML
	private TextFieldValor<Double> tf_valorTotal;
	@FXML
	private TextFieldValor<String> tf_xPed;
	@FXML
	private TextFieldValor<Integer> tf_nItemPed;
	@FXML
	private MaterialButton btn_salvar;
	@FXML
	private MaterialButton btn_sair;
	
	/**
	 * Set to true when an entered discount differs from the promotional one, and back to false
	 * when a block restores the promotion. liberacaoDesconto also sets it, from the authorizing
	 * user's promotion-block parameter.
	 */
	private boolean trocaDescontoPromocao;
	/**
	 * Working copy of the caller's item. valorUnitario and verificaCadastro write into it, and it
	 * is published only through itemRetorno.
	 */
	private Item item;
	/**
	 * Promotional discount percent for this item. A rejected discount entry falls back to it, or
	 * to zero when it is not positive.
	 */
	private double percDescontoPromocao;
	/**
	 * Ceiling for the discount percent. It starts from the global parameter, is raised to the
	 * promotional percent when that is higher, and can be raised by liberacaoDesconto. A value of
	 * zero or less means no discount is permitted at all.
	 */
	private double descontoMaximoItem;
	/**
	 * Decimal places for unit prices and unit adjustments, set by setFormatacoes to 2, 3 or 4.
	 */
	private int casasDecimaisGeral = 0;
	/**
	 * Holds the rule that requires a seller, registered in iniciarTextFields and checked on save.
	 */
	private final Validador validador = new Validador();

	
	/**
	 * Stays null unless handleSalvar accepts the form, so closing with F12 or Escape makes
	 * showAndWaitRetorno return null.
	 */
	private Item itemRetorno = null;

	@Override
	public void init() {
		setTitulo("Detalhe Item");
	}
	
	/**
	 * True only when the item's list unit price is positive. It reads the working item, so it
	 * needs showAndWaitRetorno to have assigned it first.
	 */
	public boolean verificacao() {
		return item.Unitario.toDouble() > 0;
	}

	public Item showAndWaitRetorno(Item p_item, double perc_desconto_promocao, int cod_vendedor) {
		// A serialization clone, so edits made in the window never reach the caller's object; the
		// caller receives this copy only on save.
		item = SerializationUtils.clone(p_item);
		percDescontoPromocao = perc_desconto_promocao;
		descontoMaximoItem = Globais.getDouble(i_par_desconto_maximo_item);
		// Runs before any field is filled because the quantity format depends on the item's
		// fractional-sale flag.
		setFormatacoes();
		// In this mode the incoming value is a promotional unit price, not a percent, and it is
		// turned into a percent. Example: list price 10.00 and value 8.00 give a unit discount of
		// 2.00, which is 20 %.
		if (Globais.getInteger(i_tem_gera_codigos_prod) == 1) {
			if (perc_desconto_promocao != 0d) {
				double Desc_Unitario = item.Unitario.toDouble() - perc_desconto_promocao;
				perc_desconto_promocao = ((Desc_Unitario * 100) / item.Unitario.toDouble());
				percDescontoPromocao = perc_desconto_promocao;
			}
		}
		// A promotion larger than the configured ceiling raises the ceiling, so the promotional
		// percent itself passes every discount check.
		if (perc_desconto_promocao > descontoMaximoItem) {
			descontoMaximoItem = perc_desconto_promocao;
		}
		tf_codProduto.setValor(item.ID_Produto);
		tf_descricao.setValor(item.Descricao);
		tf_qtde.setValor(item.Quantidade.toDouble());
		tf_unitario.setValor(item.Unitario.toDouble());
		tf_unidade.setValor(item.Unidade);
		tf_valorUnitario.setValor(item.Unitario.toDouble());
		tf_valorTotal.setValor(item.Unitario.toDouble() * item.Quantidade.toDouble());
		tf_codVendedor.setValor(cod_vendedor);
		tf_codVendedor.getChamaBanco();
		// The stored discount is a line total, so it is divided by the quantity to get the
		// per-unit value. Example: 3.00 over 3 units gives 1.00.
		tf_descUnitario.setValor(item.Desconto.toDouble() / item.Quantidade.toDouble());
		// Running the field actions by hand derives percent, total and net values from the item's
		// stored discount and surcharge totals, taken per unit, the same way a user edit would.
		tf_descUnitario.getAction().executar();
		tf_acrescimoUnitario.setValor(item.Acrescimo.toDouble() / item.Quantidade.toDouble());
		tf_acrescimoUnitario.getAction().executar();
		// Repeated because the replayed actions above may have left the label with earlier values.
		calculaRentabilidade();
		// A positive promotional percent then overrides the discount derived from the item, and
		// verificarPercDesconto recalculates every dependent field from it.
		if (perc_desconto_promocao > 0d) {
			tf_percDesconto.setValor(perc_desconto_promocao);
			verificarPercDesconto();
		}
		// For items sold by the kilogram, the total can be typed and calcularValorTotal works the
		// quantity back from it.
		if (item.Unidade.equalsIgnoreCase("KG")) {
			tf_valorTotal.setDisable(false);
		}
		// Price and description unlocks apply only when item discounts are in use and the first
		// license row has company type 17 or the sale-change release flag. An empty result throws
		// at get(0) and ends in the catch, which shows the error and leaves the fields as they
		// were.
		if (Globais.getInteger(i_par_utiliza_desc_item) == 1) {
			Dao_Select selectLicenca = new Dao_Select(Mdl_Tables.tlicenca);
			selectLicenca.setLimit(1);
			try {
				Model licenca = selectLicenca.select(Mdl_Col_tlicenca.ctipempresa,
						Mdl_Col_tlicenca.i_tli_libera_alteracao_venda).get(0);
				if (licenca.getInteger(Mdl_Col_tlicenca.ctipempresa) == 17
						|| licenca.getInteger(Mdl_Col_tlicenca.i_tli_libera_alteracao_venda) == 1) {
					if (item.permiteAlterarValorDescricao == 1) {
						tf_valorUnitario.setDisable(false);
						tf_descricao.setDisable(false);
					}
					if (Globais.getInteger(i_par_alt_preco_produto_venda) != 0) {
						tf_valorUnitario.setDisable(false);
					}
					if (Globais.getInteger(i_alt_desc_produto_venda) != 0) {
						tf_descricao.setDisable(false);
					}
				}
			} catch (Exception ex) {
				MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
			}
		}
		// In this application the description is always locked, overriding the license unlock
		// above. The actions set here replace the ones wired in iniciarComponentes for the unit
		// price or the total field.
		if (Aplicacao.getAplicacao() == Aplicacao.TROLL_PAF_NFCE) {
			tf_descricao.setDisable(true);
			if (unidadeDePeso(item.Unidade)) {
				tf_valorUnitario.setDisable(true);
				tf_valorTotal.setDisable(false);
				// Total divided by unit price gives the quantity. Example: 15.00 at 30.00 per
				// kilogram gives 0.5.
				tf_valorTotal.setAction(() -> tf_qtde.setValor(tf_valorTotal.getValor() / tf_valorUnitario.getValor()));
			} else {
				tf_valorUnitario.setDisable(false);
				tf_valorTotal.setDisable(true);
				tf_valorUnitario.setAction(() -> {
					// The gap between the list price and the typed net price becomes a discount or
					// a surcharge, never both. Example: list 10.00 typed as 9.00 gives a discount
					// of 1.00, and typed as 11.00 gives a surcharge of 1.00.
					double aux = tf_unitario.getValor() - tf_valorUnitario.getValor();
					if (aux > 0) {
						tf_descUnitario.setValor(aux);
						tf_acrescimoUnitario.setValor(0d);
					} else if (aux < 0) {
						tf_descUnitario.setValor(0d);
						tf_acrescimoUnitario.setValor(aux * -1d);
					} else {
						tf_descUnitario.setValor(0d);
						tf_acrescimoUnitario.setValor(0d);
					}
					// Replaying both actions recalculates the percents and totals for the new
					// split.
					tf_descUnitario.getAction().executar();
					tf_acrescimoUnitario.getAction().executar();
					tf_valorTotal.setValor(tf_valorUnitario.getValor());
				});
			}
		}
		// When the completion parameter is 1, the quantity cannot be edited here.
		if (Globais.getInteger(i_par_mostra_conclusao) == 1) {
			tf_qtde.setDisable(true);
		} else {
			tf_qtde.setDisable(false);
		}
		// Mode 0 hides the seller controls. The seller rule in iniciarTextFields only applies in
		// mode 1, so a hidden seller field never blocks saving.
		if (Globais.getInteger(i_tli_tip_funcionamento) == 0) {
			lb_vendedor.setVisible(false);
			tf_codVendedor.setVisible(false);
			btn_selecionaVendedor.setVisible(false);
			lb_nomeVendedor.setVisible(false);
		}
		// Blocks until the window closes; only handleSalvar fills itemRetorno before closing.
		super.showAndWait();
		return itemRetorno;
	}

	@Override
	protected void iniciarBotoes() {
		// F5 saves. F12 and Escape close the window without a result.
		addButton(btn_salvar, this::handleSalvar, F5);
		addButton(btn_sair, this::close, F12, ESCAPE);
	}

	/**
	 * Resets every field to an empty or zero value, then binds the keyboard shortcuts and the
	 * per-field recalculation actions. Ctrl+F2 asks for a discount release, and F3 and F8 to F11
	 * jump to the editable fields.
	 */
	@Override
	protected void iniciarComponentes() {
		tf_codProduto.setValor(0);
		tf_descricao.setValor("");
		tf_qtde.setValor(0d);
		tf_unidade.setValor("");
		lb_rentabilidade.setValor("");
		tf_unitario.setValor(0d);
		tf_codVendedor.setValor(0);
		lb_nomeVendedor.setValor("");
		tf_percDesconto.setValor(0d);
		tf_descUnitario.setValor(0d);
		tf_descTotal.setValor(0d);
		tf_percAcrescimo.setValor(0d);
		tf_acrescimoUnitario.setValor(0d);
		tf_acrescimoTotal.setValor(0d);
		tf_valorUnitario.setValor(0d);
		tf_valorTotal.setValor(0d);
		tf_xPed.setValor("");
		tf_nItemPed.setValor(0);
		
		addFunction(this::liberacaoDesconto, new KeyCodeCombination(F2, CONTROL_DOWN));    
		addFunction(tf_qtde::requestFocus, F3);
		addFunction(tf_percDesconto::requestFocus, F8);
		addFunction(tf_percAcrescimo::requestFocus, F9);
		addFunction(tf_valorUnitario::requestFocus, F10);
		addFunction(tf_valorTotal::requestFocus, F11);
		
		tf_qtde.setAction(this::handleQuantidade);
		tf_percDesconto.setAction(this::verificarPercDesconto);
		tf_descUnitario.setAction(this::valorDescontoUnitario);
		tf_descTotal.setAction(this::valorDescontoTotal);
		tf_percAcrescimo.setAction(this::percAcrescimo);
		tf_acrescimoUnitario.setAction(this::valorAcrescimoUnitario);
		tf_acrescimoTotal.setAction(this::valorAcrescimoTotal);
		tf_valorUnitario.setAction(this::valorUnitario);
		tf_valorTotal.setAction(this::calcularValorTotal);
		
		
	}

	@Override
	protected void iniciarTextFields() {
		tf_codVendedor.setValor(0);
		VENDEDOR.set(this, tf_codVendedor, btn_selecionaVendedor, lb_nomeVendedor);
		
		// The seller code must be positive, but the rule is only enforced when the operating mode
		// is 1.
		validador.add(tf_codVendedor, TipoMensagem.OBRIGATORIO.getMensagem(),
				() -> tf_codVendedor.getValor() > 0,
				() -> Globais.getInteger(i_tli_tip_funcionamento) == 1);
	}
	
	//
	// Métodos Próprios
	//
	
	private boolean unidadeDePeso(String unidade) {
		// This is a substring test on the literal, not a list lookup. The unit is upper-cased and
		// matches when its text appears anywhere in it, so "kg", "G" and "t" all match.
		return "KG, G, T".contains(unidade.toUpperCase());
	}
	
	/**
	 * Maps the sale-decimals parameter 0, 1 and 2 to 2, 3 and 4 places, and any other value to 2.
	 * Quantity has no decimals unless the item allows fractional sales; then the quantity
	 * parameter gives 3 or 4 places, and other values keep 0. Totals always use 2 places and
	 * percents 3.
	 */
	private void setFormatacoes() {
		int i;
		switch (Globais.getInteger(i_par_casas_deci_venda)) {
		case 0:
			i = 2;
			break;
		case 1:
			i = 3;
			break;
		case 2:
			i = 4;
			break;
		default:
			i = 2;
			break;
		}
		
		casasDecimaisGeral = i;
		
		int casasDecimaisQtde = 0;
		if (item.permiteVendaFracionada) {
			if (Globais.getInteger(i_par_qtd_casas_qtd_venda) == 0) {
				casasDecimaisQtde = 3;
			} else if (Globais.getInteger(i_par_qtd_casas_qtd_venda) == 1) {
				casasDecimaisQtde = 4;
			}
		}
		
		tf_qtde.setFormatacao(VALOR, casasDecimaisQtde);
		tf_unitario.setFormatacao(VALOR, casasDecimaisGeral);
		tf_valorUnitario.setFormatacao(VALOR, casasDecimaisGeral);
		tf_valorTotal.setFormatacao(VALOR, 2);
		tf_percDesconto.setFormatacao(VALOR, 3);
		tf_descUnitario.setFormatacao(VALOR, casasDecimaisGeral);
		tf_descTotal.setFormatacao(VALOR, 2);
		tf_percAcrescimo.setFormatacao(VALOR, 3);
		tf_acrescimoUnitario.setFormatacao(VALOR, casasDecimaisGeral);
		tf_acrescimoTotal.setFormatacao(VALOR, 2);
		
	}
	
	/**
	 * verificaCadastro both validates the form and copies the fields into the item. Only on
	 * success is the item published and the window closed; otherwise it stays open with the
	 * failing fields flagged.
	 */
	private void handleSalvar() {
		if (verificaCadastro()) {
			itemRetorno = item;
			OmmegaLog.debug("--------- RETORNO ", item.Desconto.toFormatche(), itemRetorno.toString());
			super.close();
		} else {
			OmmegaLog.debug("--------- HUEHUE BRBR");
		}
	}
	
	private void handleQuantidade() {

		// Quantity actions can fire before showAndWaitRetorno has assigned the item; this guard
		// ignores them.
		if (item == null) {
			return;
		}

		if (tf_qtde.getValor() <= 0) {
			validaCampo(tf_qtde, "A quantidade deve ser maior que zero");
		} else {
			validaCampo(tf_qtde, null);
		}

		// Reruns both unit handlers, which keep the unit amounts and rebuild the totals for the
		// new quantity. Example: list 10.00, unit discount 1.00 and quantity 3 give a net unit
		// price of 9.00 and a total of 27.00.
		valorDescontoUnitario();
		valorAcrescimoUnitario();

		tf_valorUnitario
				.setValor(item.Unitario.toDouble() + tf_acrescimoUnitario.getValor() - tf_descUnitario.getValor());
		tf_valorTotal.setValor(tf_valorUnitario.getValor() * tf_qtde.getValor());

		calculaRentabilidade();
		validarPrecoLiquido();
	}
	
	/**
	 * Checks the typed percent in order: 100 or more, no permission, above the ceiling, and a
	 * change to a promotion that is blocked. The first matching rule applies. The first, second
	 * and fourth reset the value, while the third only flags the field. The unit and total
	 * discount are always rebuilt from the resulting percent.
	 */
	private void verificarPercDesconto() {
		validaCampo(tf_percDesconto, null);
		// Rounded to three places, the same precision as the percent field.
		descontoMaximoItem = Utilitarios.round(3, descontoMaximoItem);
		if (tf_percDesconto.getValor() >= 100) {
			validaCampo(tf_percDesconto, "Valor de desconto deve ser menor que o valor do produto");
			tf_percDesconto.setValor(percDescontoPromocao > 0 ? percDescontoPromocao : 0);
		} else if (descontoMaximoItem <= 0 && tf_percDesconto.getValor() > 0) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait(
					"Usuário não possui permissão para efetuar desconto no item.");
			tf_percDesconto.setValor(percDescontoPromocao > 0 ? percDescontoPromocao : 0);
			tf_percDesconto.requestFocus();
		} else if (tf_percDesconto.getValor() > descontoMaximoItem) {
			validaCampo(tf_percDesconto,
					"Percentual de desconto utilizado maior que o máximo permitido para este item.\n"
							+ "Percentual máximo é " + Formatacao.VALOR.formata(2, descontoMaximoItem) + " %.");
			
		} else if (tf_percDesconto.getValor() != percDescontoPromocao) {
			trocaDescontoPromocao = true;
			if (percDescontoPromocao > 0 && Globais.getInteger(i_par_bloqueia_desc_item_promo) == 1) {
				validaCampo(tf_percDesconto,
						"Usuário não possui permissão para alterar desconto de item em promoção.\n"
								+ "Item com desconto promocional de " + Formatacao.VALOR.formata(2, percDescontoPromocao)
								+ " %");
				tf_percDesconto.setValor(percDescontoPromocao);
				trocaDescontoPromocao = false;
			}
		}
		// An empty or zero entry on a promotional item brings the promotional percent back.
		if (tf_percDesconto.getValor() <= 0 && percDescontoPromocao > 0) {
			tf_percDesconto.setValor(percDescontoPromocao);
		}
		// The percent applies to the list price, as in the other discount fields. Example: 10 at
		// 10 % gives a unit discount of 1.00.
		tf_descUnitario.setValor((tf_unitario.getValor() / 100) * tf_percDesconto.getValor());
		// Example: quantity 3 and a unit discount of 1.00 give a total discount of 3.00.
		tf_descTotal.setValor(tf_qtde.getValor() * tf_descUnitario.getValor());
		calcularPrecoLiquido();
	}
	
	/**
	 * Net unit price is list price plus unit surcharge minus unit discount. The net total is built
	 * from the line totals, not from the net unit price. Example: list 10.00, quantity 3, discount
	 * totals 1.00 and 3.00, no surcharge give 9.00 and 27.00. Profitability and the positivity
	 * checks follow every recalculation.
	 */
	private void calcularPrecoLiquido() {
		tf_valorUnitario.setValor(tf_unitario.getValor() + tf_acrescimoUnitario.getValor() - tf_descUnitario.getValor());
        tf_valorTotal.setValor((tf_unitario.getValor() * tf_qtde.getValor()) + tf_acrescimoTotal.getValor() - tf_descTotal.getValor());
		calculaRentabilidade();
		validarPrecoLiquido();
	}
	
	/**
	 * Checks both net values independently, so both fields can show an error at once. It returns
	 * false if either one is zero or negative.
	 */
	private boolean validarPrecoLiquido() {
		boolean retorno = true;

        if (tf_valorTotal.getValor() <= 0) {
            validaCampo(tf_valorTotal, "Valor total deve ser maior que zero");
        	retorno = false;
        } else {
            validaCampo(tf_valorTotal, null);
        }

        if (tf_valorUnitario.getValor() <= 0) {
			validaCampo(tf_valorUnitario, "Valor unitário deve ser maior que zero");
        	retorno = false;
		} else {
			validaCampo(tf_valorUnitario, null);
		}
        
		return retorno;
	}
	
	/**
	 * Requires an authorizing user; cancelling changes nothing. If that user has a positive
	 * discount ceiling, the operator enters the released percent with the user's ceiling passed to
	 * the prompt. A positive release records who logged in, who authorized, the company and the
	 * percent on the item, may raise the ceiling, and then opens the reason screen.
	 */
	private void liberacaoDesconto() {
		Model usuarioLiberacao = setTela(AutenticacaoController.class, getStage()).showAndWaitRetorno(
				"Liberação para desconto na venda do item.");
		if (usuarioLiberacao == null) {
			return;
		}
		// True when the authorizing user is not blocked from changing promotional discounts.
		trocaDescontoPromocao = usuarioLiberacao.getDouble(Mdl_Col_parametros.i_par_bloqueia_desc_item_promo) == 0;
		if (usuarioLiberacao.getDouble(Mdl_Col_parametros.i_par_desconto_maximo_item) > 0) {
			double descontoLiberado = setTela(SetaValorPermissaoNotaConsumidorController.class, getStage())
					.showAndWaitRetorno("Indique o percentual máximo de desconto para a venda do item:",
							usuarioLiberacao.getDouble(Mdl_Col_parametros.i_par_desconto_maximo_item));
			descontoLiberado = Utilitarios.round(descontoLiberado, casasDecimaisGeral);
			if (descontoLiberado > 0) {
				item.Dados_Liberacao_Desconto.Data = DataWrapper.get().dataAtual;
				item.Dados_Liberacao_Desconto.Hora = LocalTime.now();
				item.Dados_Liberacao_Desconto.Operador_Logado = Globais.getInteger(OPERADOR);
				item.Dados_Liberacao_Desconto.Usuario_Logado = Globais.getString(USUARIO);
				item.Dados_Liberacao_Desconto.Operador_Liberacao = usuarioLiberacao.getInteger(Mdl_Col_parametros.cusuariocod);
				item.Dados_Liberacao_Desconto.Usuario_Liberacao = usuarioLiberacao.get(Mdl_Col_parametros.cnomope);
				item.Dados_Liberacao_Desconto.Codigo_Empresa   = Globais.getInteger(COD_EMPR);
				item.Dados_Liberacao_Desconto.Tipo_Liberacao	= "Desconto Item";
				item.Dados_Liberacao_Desconto.Motivo_Liberacao = "Percentual de desconto liberado: " + Formatacao.VALOR.formata(casasDecimaisGeral, descontoLiberado);
				// Only ever raises the ceiling; a release below the current ceiling leaves it
				// unchanged.
				if (descontoLiberado > descontoMaximoItem) {
					descontoMaximoItem = descontoLiberado;
				}
				setTela(TelaMotivoEstorno2Controller.class, getStage())
						.showAndWaitRetorno(new EstornoDescontoItemNotaFiscal(usuarioLiberacao, descontoLiberado));
			}
		}
	}
	
	/**
	 * Validates a typed unit discount. It must be below the list price, the operator must be
	 * allowed to discount, and the percent it implies must be within the ceiling. A change to a
	 * promotional amount is refused when the block parameter is 1. Each rejection restores the
	 * promotional unit amount, or zero without a promotion. The percent and total are then rebuilt
	 * from the unit value.
	 */
	private void valorDescontoUnitario() {
		validaCampo(tf_descUnitario, null);
		if (tf_descUnitario.getValor() >= tf_unitario.getValor()) {
			validaCampo(tf_descUnitario, "Valor de desconto deve ser menor que o valor do produto");
			tf_descUnitario.setValor(percDescontoPromocao > 0 ? tf_unitario.getValor() / 100 * percDescontoPromocao : 0);
		} else if (descontoMaximoItem <= 0 && tf_descUnitario.getValor() > 0) {
			validaCampo(tf_descUnitario, "Usuário não possui permissão para efetuar desconto no item");
			tf_descUnitario.setValor(percDescontoPromocao > 0 ? tf_unitario.getValor() / 100 * percDescontoPromocao : 0);
		} else if (((tf_descUnitario.getValor() * 100) / tf_unitario.getValor()) > descontoMaximoItem) {
			validaCampo(tf_descUnitario, "Percentual de desconto maior que o máximo permitido para este item\n"
							+ "Percentual máximo é " + Formatacao.VALOR.formata(2, descontoMaximoItem) + " %");
			MensagemConfirmacaoController.criar(getStage()).showAndWait(
					"Percentual de desconto maior que o máximo permitido para este item\n" + "Percentual máximo é "
							+ Formatacao.VALOR.formata(2, descontoMaximoItem) + " %");
			tf_descUnitario.setValor(percDescontoPromocao > 0 ? tf_unitario.getValor() / 100 * percDescontoPromocao : 0);
		} else if (percDescontoPromocao > 0) {
			// On a promotional item, any difference from the promotional amount, rounded to the
			// unit decimals, counts as a change.
			trocaDescontoPromocao = (tf_descUnitario.getValor() != Utilitarios.round(
					tf_unitario.getValor() / 100 * percDescontoPromocao, casasDecimaisGeral));
			if (trocaDescontoPromocao && Globais.getInteger(i_par_bloqueia_desc_item_promo) == 1) {
				validaCampo(tf_descUnitario, "Usuário não possui permissão para alterar desconto de item em promoção.\n"
								+ "Item com desconto promocional de " + Formatacao.VALOR.formata(2, percDescontoPromocao) + " %.");
				MensagemConfirmacaoController.criar(getStage()).showAndWait(
						"Usuário não possui permissão para alterar desconto de item em promoção.\n"
								+ "Item com desconto promocional de " + Formatacao.VALOR.formata(2, percDescontoPromocao) + " %");
				tf_descUnitario.setValor(tf_unitario.getValor() / 100 * percDescontoPromocao);
				trocaDescontoPromocao = false;
			}
		}
		tf_percDesconto.setValor((tf_descUnitario.getValor() * 100) / tf_unitario.getValor());
		tf_descTotal.setValor(tf_qtde.getValor() * tf_descUnitario.getValor());
		calcularPrecoLiquido();
	}
	
	/**
	 * Same rules as the unit discount, applied to the line total. The cap is list price times
	 * quantity, and the percent is total divided by quantity, divided by list price. Example: list
	 * 10.00, quantity 4 and a total discount of 6.00 give 1.50 per unit and 15 %.
	 */
	private void valorDescontoTotal() {
		validaCampo(tf_descTotal, null);
		if (tf_descTotal.getValor() >= (tf_unitario.getValor() * tf_qtde.getValor())) {
			validaCampo(tf_descTotal, "Valor de desconto deve ser menor que o valor do produto");
			tf_descTotal.setValor(percDescontoPromocao > 0 ? tf_unitario.getValor() / 100 * percDescontoPromocao * tf_qtde.getValor() : 0);
		} else if (descontoMaximoItem <= 0 && tf_descTotal.getValor() > 0) {
			validaCampo(tf_descTotal, "Usuário não possui permissão para efetuar desconto no item");
			MensagemConfirmacaoController.criar(getStage()).showAndWait("Usuário não possui permissão para efetuar desconto no item");
			tf_descTotal.setValor(percDescontoPromocao > 0 ? tf_unitario.getValor() / 100 * percDescontoPromocao * tf_qtde.getValor() : 0);
		} else if (((tf_descTotal.getValor() / tf_qtde.getValor()) * 100 / tf_unitario.getValor()) > descontoMaximoItem) {
			validaCampo(tf_descTotal,
					"Percentual de desconto utilizado maior que o máximo permitido para este item.\n"
							+ "Percentual máximo é " + Formatacao.VALOR.formata(2, descontoMaximoItem) + " %");
			MensagemConfirmacaoController.criar(getStage()).showAndWait(
					"Percentual de desconto utilizado maior que o máximo permitido para este item.\n"
							+ "Percentual máximo é " + Formatacao.VALOR.formata(2, descontoMaximoItem) + " %");
			tf_descTotal.setValor(percDescontoPromocao > 0 ? tf_unitario.getValor() / 100 * percDescontoPromocao * tf_qtde.getValor() : 0);
		} else if (percDescontoPromocao > 0) {
			trocaDescontoPromocao = (tf_descTotal.getValor() != Utilitarios.round(
					tf_unitario.getValor() / 100 * percDescontoPromocao * tf_qtde.getValor(), casasDecimaisGeral));
			if (trocaDescontoPromocao && Globais.getInteger(i_par_bloqueia_desc_item_promo) == 1) {
				validaCampo(tf_descTotal, "Usuário não possui permissão para alterar desconto de item em promoção."
								+ "\nItem com desconto promocional de " + Formatacao.VALOR.formata(2, percDescontoPromocao) + " %");
				MensagemConfirmacaoController.criar(getStage()).showAndWait(
						"Usuário não possui permissão para alterar desconto de item em promoção.\n"
								+ "Item com desconto promocional de " + Formatacao.VALOR.formata(2, percDescontoPromocao) + " %");
				tf_descTotal.setValor(tf_unitario.getValor() / 100 * percDescontoPromocao * tf_qtde.getValor());
				trocaDescontoPromocao = false;
			}
		}
		tf_descUnitario.setValor(tf_descTotal.getValor() / tf_qtde.getValor());
		tf_percDesconto.setValor((tf_descTotal.getValor() / (tf_unitario.getValor() * tf_qtde.getValor())) * 100);
		calcularPrecoLiquido();
	}
	
	/**
	 * The only limit on the surcharge percent is that it stays below 100, and a rejected value
	 * resets to zero. Example: 10.00 at 5 % gives 0.50 per unit, and quantity 2 gives a total of
	 * 1.00.
	 */
	private void percAcrescimo() {
		if (tf_percAcrescimo.getValor() >= 100) {
			validaCampo(tf_percAcrescimo, "Valor de acréscimo deve ser menor que o valor do produto");
			MensagemConfirmacaoController.criar(getStage()).showAndWait("Valor de acréscimo deve ser menor que o valor do produto");
			tf_percAcrescimo.setValor(0d);
		} else {
			validaCampo(tf_percAcrescimo, null);
		}
		tf_acrescimoUnitario.setValor(tf_unitario.getValor() / 100 * tf_percAcrescimo.getValor());
		tf_acrescimoTotal.setValor(tf_qtde.getValor() * tf_acrescimoUnitario.getValor());
		calcularPrecoLiquido();
	}
	
	/**
	 * A unit surcharge equal to or above the list price is reset to zero before the percent and
	 * total are derived from it.
	 */
	private void valorAcrescimoUnitario() {
		if (tf_acrescimoUnitario.getValor() >= tf_unitario.getValor()) {
			validaCampo(tf_acrescimoUnitario, "Valor de acréscimo deve ser menor que o valor do produto");
			MensagemConfirmacaoController.criar(getStage()).showAndWait("Valor de acréscimo deve ser menor que o valor do produto");
			tf_acrescimoUnitario.setValor(0d);
		}
		tf_percAcrescimo.setValor((tf_acrescimoUnitario.getValor() * 100) / tf_unitario.getValor());
		tf_acrescimoTotal.setValor(tf_qtde.getValor() * tf_acrescimoUnitario.getValor());
		calcularPrecoLiquido();
	}

	/**
	 * A total surcharge equal to or above list price times quantity is reset to zero. The unit
	 * value is the total divided by quantity, for example 2.00 over 4 units is 0.50.
	 */
	private void valorAcrescimoTotal() {
		if (tf_acrescimoTotal.getValor() >= (tf_unitario.getValor() * tf_qtde.getValor())) {
			validaCampo(tf_acrescimoTotal, "Valor de acréscimo deve ser menor que o valor do produto");
			tf_acrescimoTotal.setValor(0d);
		} else {
			validaCampo(tf_acrescimoTotal, null);
		}
		tf_acrescimoUnitario.setValor(tf_acrescimoTotal.getValor() / tf_qtde.getValor());
		tf_percAcrescimo.setValor((tf_acrescimoUnitario.getValor() * 100) / tf_unitario.getValor());
		calcularPrecoLiquido();
	}

	/**
	 * A typed net unit price becomes the new list price. All discounts and surcharges are cleared,
	 * and both the list field and the item's unit price take the new value. Later percents are
	 * therefore measured against it.
	 */
	private void valorUnitario() {
		if (item == null) {
			return;
		}

		validaCampo(tf_valorUnitario, null);

		// Selling below the minimum price needs an authorizing user. Cancelling reverts the price
		// to the item's price, and the rest of the method continues with that value. An authorizer
		// who has the same restriction is refused, and the method stops.
		if (Globais.getInteger(i_par_nao_vende_minimo) == 1
				&& tf_valorUnitario.getValor() < item.precoMinimo.toDouble()) {
			Model usuarioLiberacao = setTela(AutenticacaoController.class, getStage())
					.showAndWaitRetorno("O usuário não possui permissão para vender\n"
							+ "o item abaixo do preço mínimo.");
			if (usuarioLiberacao != null) {
				if (usuarioLiberacao.getInteger(Mdl_Col_parametros.i_par_nao_vende_minimo) == 1) {
					validaCampo(tf_valorUnitario,	"O usuário não possui permissão para vender o item abaixo do preço mínimo");
					MensagemConfirmacaoController.criar(getStage()).showAndWait(
							"O usuário não possui permissão para vender o item abaixo do preço mínimo");
					tf_valorUnitario.setValor(item.Unitario.toDouble());
					return;
				}
			} else {
				tf_valorUnitario.setValor(item.Unitario.toDouble());
			}
		}

		if (tf_valorUnitario.getValor() <= 0) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait("Valor unitário líquido deve ser maior que zero");
			// Restores the net price from the item's price and the current adjustments, leaving
			// them in place.
			tf_valorUnitario.setValor(item.Unitario.toDouble() + tf_acrescimoUnitario.getValor() - tf_descUnitario.getValor());
			return;
		}
		tf_percDesconto.setValor(0d);
		tf_percAcrescimo.setValor(0d);
		tf_descUnitario.setValor(0d);
		tf_acrescimoUnitario.setValor(0d);
		tf_descTotal.setValor(0d);
		tf_acrescimoTotal.setValor(0d);
		tf_unitario.setValor(tf_valorUnitario.getValor());
		// handleQuantidade reads the item's price directly, so it has to be updated here as well.
		item.Unitario = new NumeroPaleativo(tf_unitario.getValor());
		if (tf_valorTotal.getValor() <= 0) {
			validaCampo(tf_valorTotal, "Valor total líquido deve ser maior que zero");
			tf_valorTotal.setValor(tf_qtde.getValor() * item.Unitario.toDouble());
		} else {
			validaCampo(tf_valorTotal, null);
		}
		calculaRentabilidade();
	}
	
	/**
	 * A typed net total clears every adjustment, and the quantity is worked back from the list
	 * price. Example: 25.00 at 10.00 gives 2.5. A zero or negative total is first rebuilt as
	 * quantity times the item price.
	 */
	private void calcularValorTotal() {
		tf_percDesconto.setValor(0d);
		tf_percAcrescimo.setValor(0d);
		tf_descUnitario.setValor(0d);
		tf_acrescimoUnitario.setValor(0d);
		tf_descTotal.setValor(0d);
		tf_acrescimoTotal.setValor(0d);
		if (tf_valorTotal.getValor() <= 0) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait("Valor total líquido deve ser maior que zero");
			tf_valorTotal.setValor(tf_qtde.getValor() * item.Unitario.toDouble());
		}
		tf_qtde.setValor(tf_valorTotal.getValor() / tf_unitario.getValor());
	}
	
	/**
	 * Shown only when the permission parameter is 1, as a markup over cost. Example: cost 8.00 and
	 * quantity 3 give 24.00, and a net total of 27.00 gives 12.5 %. A zero cost or a zero net
	 * total shows 0 %.
	 */
	private void calculaRentabilidade() {
		if (Globais.getInteger(i_par_permite_ver_rentabilidade) == 1) {
			double valorTotalLiquido = tf_valorTotal.getValor();
			double totalCusto = item.valorCusto.toDouble() * tf_qtde.getValor();
			double percentualRentabil = 0.0d;

			if (totalCusto > 0 && valorTotalLiquido > 0) {

				percentualRentabil = ((valorTotalLiquido / totalCusto) - 1) * 100.0d;

			}
			lb_rentabilidade
					.setValor("Rentabilidade: " + Formatacao.VALOR.formata(2, percentualRentabil) + " %");
		}
	}
	
	private boolean verificaCadastro() {

		// Every check runs before returning, so all failing fields are flagged at once.
		boolean valido = validarPrecoLiquido();

		if (tf_qtde.getValor() <= 0) {
			Efeito.validaCampo(tf_qtde, "Obrigatória");
			valido = false;
		}

		if (!validador.validar()) {
			valido = false;
		}

		// Blocks the above-ceiling percent that verificarPercDesconto only flagged.
		if (tf_percDesconto.getValor() > descontoMaximoItem) {
			String mensagem = "Percentual de desconto utilizado maior que o "
					+ "máximo permitido para este item.\n"
					+ "Percentual máximo é " + Formatacao.VALOR.formata(2, descontoMaximoItem) + " %.";
			
			Efeito.validaCampo(tf_percDesconto, mensagem);
			MensagemConfirmacaoController.criar(getStage()).showAndWait(mensagem);
			tf_percDesconto.requestFocus();
			valido = false;
		}
		
		if (!valido) {
			return false;
		}

		// Only reached when every check passed; only at this point do the fields overwrite the
		// working item.
		item.ID_Produto = tf_codProduto.getValor();
		item.Descricao = tf_descricao.getText();
		item.Unitario = new NumeroPaleativo(tf_unitario.getValor());
		item.Quantidade = new NumeroPaleativo(tf_qtde.getValor());
		// Fractional quantities are rounded to the same 3 or 4 places that setFormatacoes gives
		// the quantity field.
		if (item.permiteVendaFracionada) {
			if (Globais.getInteger(i_par_qtd_casas_qtd_venda) == 0) {
				item.Quantidade = new NumeroPaleativo(Utilitarios.round(tf_qtde.getValor(), 3));
			} else if (Globais.getInteger(i_par_qtd_casas_qtd_venda) == 1) {
				item.Quantidade = new NumeroPaleativo(Utilitarios.round(tf_qtde.getValor(), 4));
			}
		}
		item.Unidade = tf_unidade.getText();
		// Discount and surcharge are stored as line totals, matching how showAndWaitRetorno
		// divides them by quantity when the window opens.
		item.Desconto = new NumeroPaleativo(tf_descTotal.getValor());
		item.Acrescimo = new NumeroPaleativo(tf_acrescimoTotal.getValor());
		item.x_Ped = tf_xPed.getText();
		item.N_Item_Ped = tf_nItemPed.getValor();

		// A zero seller code keeps the seller the item already had.
		if (tf_codVendedor.getValor() != 0) {
			item.ID_Vendedor = tf_codVendedor.getValor();
		}

		return valido;
	}
	
    private void selecionaVendedor() {
        // A result of 0 means no seller was picked.
        int cod_vendedor = setTela(TabelaVendedoresController.class, getStage()).showAndWaitRetorno();
        if (cod_vendedor == 0) {
			return;
        }
        setVendedor(cod_vendedor);
    }
    
	/**
	 * Loads the seller by code. A query failure shows the error and leaves the fields unchanged.
	 * If MetodosUteisVenda.verificaVendedor rejects the seller, the fields are cleared and the
	 * seller table opens again. This repeats until a seller is accepted or the table returns 0.
	 */
	private void setVendedor(int codVendedor) {

		Model vendedor;
		try {

			vendedor = SelectFactory.createSelect(Mdl_Col_tvendedores.ccodvendedor, codVendedor,
					Mdl_Col_tvendedores.ccodvendedor, Mdl_Col_tvendedores.cnomvendedor,
					Mdl_Col_tvendedores.i_tve_situacao_vendedor, Mdl_Col_tvendedores.cempvendedor);

		} catch (Exception ex) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
			return;
		}

		if (MetodosUteisVenda.verificaVendedor(vendedor)) {
			tf_codVendedor.setText(vendedor.get(Mdl_Col_tvendedores.ccodvendedor));
			lb_nomeVendedor.setText(vendedor.get(Mdl_Col_tvendedores.cnomvendedor));
			Efeito.validaCampo(tf_codVendedor, null);

		} else {
			tf_codVendedor.setValor(0);
			lb_nomeVendedor.setValor("");
			selecionaVendedor();
		}
	}

}
