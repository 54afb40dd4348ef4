/*
 * Edits a single sale item of a consumer invoice in a JavaFX dialog. setInformacoesProduto takes a
 * serialized deep copy of the item along with its pricing limits, and the operator can then change
 * quantity, discount, surcharge, unit or total price, and seller. Each field's action works out
 * the matching fields (percent, unit and line-total forms) and then calls calcularPrecoLiquido,
 * which rebuilds the net unit price, the net total and the margin, so the form stays consistent
 * after every edit. descontoMaximoItem is the shared discount ceiling; the promotion or a
 * supervisor release can raise it. On Salvar, verificaCadastro copies the form into the item copy,
 * which the caller reads through getGrupo_Item.
 */
package br.com.meldevia.ommegaview.controller.vendas.notaconsumidor;

import br.com.meldevia.classevenda.funcoes.venda.Grupo_Item;
import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.mkcode.models.Mdl_Col_tlicenca;
import br.com.meldevia.mkcode.models.Mdl_Col_tvendedores;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegacontroller.core.Aplicacao;
import br.com.meldevia.ommegaview.controller.misc.AutenticacaoController;
import br.com.meldevia.ommegaview.controller.misc.TelaMotivoEstorno2Controller;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.tabelas.vendedores.TabelaVendedoresController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.core.validacao.Validador;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.estorno.EstornoDescontoItemNotaFiscal;
import br.com.meldevia.ommegaview.util.venda.MetodosUteisVenda;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.util.Date;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

import org.apache.commons.lang3.SerializationUtils;

public class DetalheItemController extends Controller {

    /**
     * Holds one rule: the seller code must be positive. The rule is checked only when
     * i_tli_tip_funcionamento is 1, and verificaCadastro runs it on save.
     */
    private final Validador validador = new Validador();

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
     * Set to true when the entered discount differs from the promotional one, and set back to
     * false when the promotion lock rejects the change. liberacaoDesconto also overwrites it from
     * the releasing user's lock parameter.
     */
    private boolean trocaDescontoPromocao;
    /**
     * A deep copy of the caller's item made in setInformacoesProduto, so edits stay off the
     * caller's object. valorUnitario and liberacaoDesconto write into it directly, while
     * everything else is copied in on save.
     */
    private Grupo_Item grupo_item;
    private boolean permiteVendaFracionada;
    /**
     * Cost per unit; calculaRentabilidade multiplies it by the quantity to get the line cost.
     */
    private double valorCusto;
    /**
     * Promotional discount as a percentage. Rejected discounts fall back to it, and a cleared
     * discount is put back to it.
     */
    private double percDescontoPromocao;
    /**
     * Lowest unit price allowed without a supervisor release when i_par_nao_vende_minimo is 1.
     */
    private double precoMinimo;
    /**
     * Highest discount percentage allowed for this item. It starts at the global parameter and can
     * rise to the promotion or to a released value; zero or less means no discount may be given at
     * all.
     */
    private double descontoMaximoItem;
    /**
     * Decimal places for unit discount and surcharge amounts (2, 3 or 4), set by setFormatacoes.
     * It is also used to round the released percentage and the promotional amount being compared.
     */
    private int casasDecimaisGeral = 0;

    @Override
    public void init() {
        setTitulo("Detalhe Item");
    }

    /**
     * In the PAF NFC-e build an item is acceptable only when its unit price is positive; every
     * other build accepts it.
     */
    public boolean verificacao() {
        if (Aplicacao.getAplicacao() == Aplicacao.TROLL_PAF_NFCE) {
            return grupo_item.Unitario > 0;
        }

        return true;
    }

    @Override
    public void close() {
        // Clearing the copy makes getGrupo_Item return null after the dialog is left through Sair
        // or Escape. handleSalvar calls super.close directly so that the edited copy survives.
        grupo_item = null;
        super.close();
    }

    /**
     * Must run after the form is set up: setFormatacoes reads permiteVendaFracionada, which is
     * assigned just above it. The weight and price actions installed below replace the ones
     * iniciarComponentes sets, so they only take effect when this runs later.
     */
    public void setInformacoesProduto(
            Grupo_Item item,
            boolean permite_venda_fracionada,
            boolean permite_alterar_valor_descricao,
            double perc_desconto_promocao,
            double valor_custo,
            double preco_minimo,
            Model licenca,
            int cod_vendedor
    ) {
        grupo_item = SerializationUtils.clone(item);
        permiteVendaFracionada = permite_venda_fracionada;
        valorCusto = valor_custo;
        percDescontoPromocao = perc_desconto_promocao;
        precoMinimo = preco_minimo;
        // The ceiling starts at the global per-item maximum and may rise below when the promotion
        // is larger.
        descontoMaximoItem = Globais.getDouble(Glo.i_par_desconto_maximo_item);

        setFormatacoes();

        if (Globais.getInteger(Glo.i_tem_gera_codigos_prod) == 1 && perc_desconto_promocao != 0) {
            // With code generation enabled the promotion value arrives as a promotional unit
            // price, not a percentage, and is turned into the equivalent discount percentage.
            // Example: Unitario 10.00 and promotional price 8.00 give (10 - 8) * 100 / 10 = 20 %.
            // The field percDescontoPromocao keeps the converted percentage.
            final double Desc_Unitario = grupo_item.Unitario - perc_desconto_promocao;
            perc_desconto_promocao = (Desc_Unitario * 100) / grupo_item.Unitario;
            percDescontoPromocao = perc_desconto_promocao;
        }

        // The ceiling is raised so that the promotion itself passes every discount check. Example:
        // a ceiling of 5 % and a promotion of 20 % give a ceiling of 20 %.
        if (perc_desconto_promocao > descontoMaximoItem) {
            descontoMaximoItem = perc_desconto_promocao;
        }

        // The net unit price starts at the list price and the total at list price times quantity.
        // Example: 4.00 × 2.5 = 10.00.
        tf_codProduto.setValor(grupo_item.ID_Produto);
        tf_descricao.setValor(grupo_item.Descricao);
        tf_qtde.setValor(grupo_item.Quantidade);
        tf_unitario.setValor(grupo_item.Unitario);
        tf_unidade.setValor(grupo_item.Unidade);
        tf_valorUnitario.setValor(grupo_item.Unitario);
        tf_valorTotal.setValor(grupo_item.Unitario * grupo_item.Quantidade);
        tf_codVendedor.setValor(cod_vendedor);
        tf_codVendedor.getChamaBanco();
        // The margin is computed here without any discount; when a promotion applies,
        // verificarPercDesconto recomputes it through calcularPrecoLiquido.
        calculaRentabilidade();

        // A positive promotion is entered as the discount and runs through the same checks as a
        // typed percentage, which fills in the unit discount, total discount and net prices.
        if (perc_desconto_promocao > 0) {
            tf_percDesconto.setValor(perc_desconto_promocao);
            verificarPercDesconto();
        }

        // An exact KG unit (case ignored) enables the total field, so the operator can type an
        // amount and calcularValorTotal derives the quantity from it.
        if (grupo_item.Unidade.equalsIgnoreCase("KG")) {
            tf_valorTotal.setDisable(false);
        }

        // Empresa 17 - Libera alterar Descrição e Preço
        // Empresa Editável pelo parâmetro - Libera alterar Descrição e/ou Preço
        if (licenca.getInteger(Mdl_Col_tlicenca.ctipempresa) == 17 || licenca.getInteger(Mdl_Col_tlicenca.i_tli_libera_alteracao_venda) == 1) {
            if (permite_alterar_valor_descricao) {
                tf_valorUnitario.setDisable(false);
                tf_descricao.setDisable(false);
            }

            // Each parameter unlocks its own field, independent of
            // permite_alterar_valor_descricao.
            if (Globais.getInteger(Glo.i_par_alt_preco_produto_venda) != 0) {
                tf_valorUnitario.setDisable(false);
            }

            if (Globais.getInteger(Glo.i_alt_desc_produto_venda) != 0) {
                tf_descricao.setDisable(false);
            }
        }

        // The PAF NFC-e build overrides all of the unlocking above: the description is always
        // locked, and the price fields are switched according to whether the unit is a weight.
        if (Aplicacao.getAplicacao() == Aplicacao.TROLL_PAF_NFCE) {
            tf_descricao.setDisable(true);

            if (unidadeDePeso(grupo_item.Unidade)) {
                tf_valorUnitario.setDisable(true);
                tf_valorTotal.setDisable(false);
                // For weight units the quantity comes from the total divided by the net unit
                // price. Example: 12.00 / 24.00 gives 0.5. This action replaces
                // calcularValorTotal, so the discount fields are not cleared here.
                tf_valorTotal.setAction(() -> tf_qtde.setValor(tf_valorTotal.getValor() / tf_valorUnitario.getValor()));
            } else {
                tf_valorUnitario.setDisable(false);
                tf_valorTotal.setDisable(true);
                // A typed net price is split against the list price into a unit discount or a unit
                // surcharge. Example: list price 10.00 and typed 9.00 give a discount of 1.00 and
                // no surcharge, while typed 11.00 gives a surcharge of 1.00.
                tf_valorUnitario.setAction(() -> {
                    double aux = tf_unitario.getValor() - tf_valorUnitario.getValor();
                    if (aux > 0) {
                        tf_descUnitario.setValor(aux);
                        tf_acrescimoUnitario.setValor(0D);
                    } else if (aux < 0) {
                        tf_descUnitario.setValor(0D);
                        tf_acrescimoUnitario.setValor(aux * -1);
                    } else {
                        tf_descUnitario.setValor(0D);
                        tf_acrescimoUnitario.setValor(0D);
                    }

                    // Running both actions applies the discount ceiling and promotion rules,
                    // derives percentages and line totals, and makes calcularPrecoLiquido rewrite
                    // the net unit price from the list price before the total below is taken from
                    // it.
                    tf_descUnitario.getAction().executar();
                    tf_acrescimoUnitario.getAction().executar();
                    tf_valorTotal.setValor(tf_valorUnitario.getValor() * tf_qtde.getValor());
                });
            }
        }

        // When i_par_mostra_conclusao is 1, the quantity cannot be edited in this dialog.
        if (Globais.getInteger(Glo.i_par_mostra_conclusao) == 1) {
            tf_qtde.setDisable(true);
        } else {
            tf_qtde.setDisable(false);
        }

        // Mode 0 hides every seller control, which matches the validator rule that only checks the
        // seller in mode 1.
        if (Globais.getInteger(Glo.i_tli_tip_funcionamento) == 0) {
            lb_vendedor.setVisible(false);
            tf_codVendedor.setVisible(false);
            btn_selecionaVendedor.setVisible(false);
            lb_nomeVendedor.setVisible(false);
        }
    }

    /**
     * Returns null if the item was never loaded or the dialog was left without saving.
     */
    public Grupo_Item getGrupo_Item() {
        return grupo_item;
    }

    @Override
    protected void iniciarBotoes() {
        // F5 saves; F12 and Escape close through close(), which discards the copy.
        addButton(btn_salvar, this::handleSalvar, KeyCode.F5);
        addButton(btn_sair, this::close, KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarComponentes() {
        // Every field is reset to zero or empty before an item is loaded.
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

        // Ctrl+F2 asks a supervisor to release a discount; F3 and F8 to F11 move the focus to the
        // editable fields.
        addFunction(this::liberacaoDesconto, new KeyCodeCombination(KeyCode.F2, KeyCombination.CONTROL_DOWN));
        addFunction(tf_qtde::requestFocus, KeyCode.F3);
        addFunction(tf_percDesconto::requestFocus, KeyCode.F8);
        addFunction(tf_percAcrescimo::requestFocus, KeyCode.F9);
        addFunction(tf_valorUnitario::requestFocus, KeyCode.F10);
        addFunction(tf_valorTotal::requestFocus, KeyCode.F11);

        // Each field recalculates its related fields when its action fires. In the PAF build,
        // setInformacoesProduto replaces one of the two price actions.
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
        TipoHandle.VENDEDOR.set(this, tf_codVendedor, btn_selecionaVendedor, lb_nomeVendedor);

        // The seller must be positive, but only when the licence operating mode is 1.
        validador.add(tf_codVendedor,
                TipoMensagem.OBRIGATORIO.getMensagem(),
                () -> tf_codVendedor.getValor() > 0,
                () -> Globais.getInteger(Glo.i_tli_tip_funcionamento) == 1
        );
    }

    private boolean unidadeDePeso(String unidade) {
        // True when the upper-cased unit appears within the list text, which covers KG, G and T.
        return "KG, G, T".contains(unidade.toUpperCase());
    }

    /**
     * Price-setting parameter 0, 1 or 2 gives 2, 3 or 4 decimals for unit discount and surcharge,
     * and any other value gives 2. Money totals always use 2 decimals and percentages 3.
     */
    private void setFormatacoes() {
        int casas_decimais_geral;
        switch (Globais.getInteger(Glo.i_par_casas_deci_venda)) {
            case 0:
                casas_decimais_geral = 2;
                break;
            case 1:
                casas_decimais_geral = 3;
                break;
            case 2:
                casas_decimais_geral = 4;
                break;
            default:
                casas_decimais_geral = 2;
        }

        casasDecimaisGeral = casas_decimais_geral;

        // Quantity stays whole unless fractional sale is allowed; then parameter 0 gives 3
        // decimals and 1 gives 4, and other values keep 0.
        int casas_decimais_qtde = 0;
        if (permiteVendaFracionada) {
            if (Globais.getInteger(Glo.i_par_qtd_casas_qtd_venda) == 0) {
                casas_decimais_qtde = 3;
            } else if (Globais.getInteger(Glo.i_par_qtd_casas_qtd_venda) == 1) {
                casas_decimais_qtde = 4;
            }
        }

        tf_qtde.setFormatacao(Formatacao.VALOR, casas_decimais_qtde);
        tf_valorUnitario.setFormatacao(Formatacao.VALOR, 2);
        tf_valorTotal.setFormatacao(Formatacao.VALOR, 2);
        tf_percDesconto.setFormatacao(Formatacao.VALOR, 3);
        tf_descUnitario.setFormatacao(Formatacao.VALOR, casas_decimais_geral);
        tf_descTotal.setFormatacao(Formatacao.VALOR, 2);
        tf_percAcrescimo.setFormatacao(Formatacao.VALOR, 3);
        tf_acrescimoUnitario.setFormatacao(Formatacao.VALOR, casas_decimais_geral);
        tf_acrescimoTotal.setFormatacao(Formatacao.VALOR, 2);
    }

    private void handleSalvar() {
        // The dialog closes only if every check in verificaCadastro passes. super.close is used so
        // the copy is kept for the caller.
        if (verificaCadastro()) {
            super.close();
        }
    }

    private void handleQuantidade() {
        // Guards against the action firing before setInformacoesProduto has loaded an item.
        if (grupo_item == null) {
            return;
        }

        // A quantity of zero or less is only flagged; the recalculation below still runs, and
        // verificaCadastro blocks the save.
        if (tf_qtde.getValor() <= 0) {
            Efeito.validaCampo(tf_qtde, "A quantidade deve ser maior que zero");
        } else {
            Efeito.validaCampo(tf_qtde, null);
        }

        // Revalida desconto e acréscimo unitários para a nova quantidade.
        valorDescontoUnitario();
        valorAcrescimoUnitario();

        // Atualizar o valor do produto, multiplicando a quantidade
        tf_valorUnitario.setValor(
                grupo_item.Unitario
                + tf_acrescimoUnitario.getValor()
                - tf_descUnitario.getValor()
        );

        // Net total = net unit price × new quantity. Example: 10.00 + 0.50 − 1.00 = 9.50 per unit,
        // and 3 units give 28.50.
        tf_valorTotal.setValor(
                tf_valorUnitario.getValor() * tf_qtde.getValor()
        );

        calculaRentabilidade();
        validarPrecoLiquido();
    }

    /**
     * Checks run in order: 100 % or more, no discount permission, above the ceiling, and differs
     * from the promotion. The first two reset the field to the promotion or to zero. Above the
     * ceiling is only flagged and the value is kept, which verificaCadastro then refuses on save.
     */
    private void verificarPercDesconto() {
        Efeito.validaCampo(tf_percDesconto, null);
        descontoMaximoItem = Utilitarios.round(3, descontoMaximoItem);

        if (tf_percDesconto.getValor() >= 100) {
            Efeito.validaCampo(tf_percDesconto, "Valor de desconto deve ser menor que o valor do produto");
            tf_percDesconto.setValor(percDescontoPromocao > 0 ? percDescontoPromocao : 0);
        } else if (descontoMaximoItem <= 0 && tf_percDesconto.getValor() > 0) {
            MensagemConfirmacaoController
                    .criar(getStage())
                    .showAndWait("Usuário não possui permissão para efetuar desconto no item.");

            tf_percDesconto.setValor(percDescontoPromocao > 0 ? percDescontoPromocao : 0);
            tf_percDesconto.requestFocus();
        } else if (tf_percDesconto.getValor() > descontoMaximoItem) {
            Efeito.validaCampo(tf_percDesconto,
                    "Percentual de desconto utilizado maior que o máximo permitido para este item.\n"
                            + "Percentual máximo é " + Formatacao.VALOR.formata(2, descontoMaximoItem) + " %.");
        } else if (tf_percDesconto.getValor() != percDescontoPromocao) {
            trocaDescontoPromocao = true;

            // With i_par_bloqueia_desc_item_promo set, a promotional item keeps its promotional
            // percentage no matter what is typed.
            if (percDescontoPromocao > 0 && Globais.getInteger(Glo.i_par_bloqueia_desc_item_promo) == 1) {
                Efeito.validaCampo(tf_percDesconto, "Usuário não possui permissão para alterar desconto de item em promoção."
                        + "\nItem com desconto promocional de " + Formatacao.VALOR.formata(2, percDescontoPromocao) + " %");
                tf_percDesconto.setValor(percDescontoPromocao);
                trocaDescontoPromocao = false;
            }
        }

        // Clearing the discount on a promotional item restores the promotion, so it cannot be
        // removed by entering zero. Example: promotion 20 %, typed 0, field goes back to 20.
        if (tf_percDesconto.getValor() <= 0 && percDescontoPromocao > 0) {
            tf_percDesconto.setValor(percDescontoPromocao);
        }

        // The percentage is taken on list price, as in the other discount fields. Example: 10.00 at
        // 10 % gives a unit discount of 1.00.
        tf_descUnitario.setValor((tf_unitario.getValor() / 100) * tf_percDesconto.getValor());
        // Total discount = quantity × unit discount. Example: 3 × 1.00 = 3.00.
        tf_descTotal.setValor(tf_qtde.getValor() * tf_descUnitario.getValor());
        calcularPrecoLiquido();
    }

    /**
     * Net unit = list + unit surcharge − unit discount. Net total = list × quantity + total
     * surcharge − total discount. Example: 10.00, quantity 3, total discount 3.00 give 9.00 and
     * 27.00. Every discount and surcharge handler ends here.
     */
    private void calcularPrecoLiquido() {
        tf_valorUnitario.setValor(tf_unitario.getValor() + tf_acrescimoUnitario.getValor() - tf_descUnitario.getValor());
        tf_valorTotal.setValor((tf_unitario.getValor() * tf_qtde.getValor()) + tf_acrescimoTotal.getValor() - tf_descTotal.getValor());
        calculaRentabilidade();
        validarPrecoLiquido();
    }

    /**
     * Both fields are checked and flagged before returning, so either field being zero or less
     * gives false. Only verificaCadastro uses the result.
     */
    private boolean validarPrecoLiquido() {
        boolean retorno = true;

        if (tf_valorTotal.getValor() <= 0) {
            Efeito.validaCampo(tf_valorTotal, "Valor total deve ser maior que zero");
            retorno = false;
        } else {
            Efeito.validaCampo(tf_valorTotal, null);
        }

        if (tf_valorUnitario.getValor() <= 0) {
            Efeito.validaCampo(tf_valorUnitario, "Valor unitário deve ser maior que zero");
            retorno = false;
        } else {
            Efeito.validaCampo(tf_valorUnitario, null);
        }

        return retorno;
    }

    /**
     * A null result means the authentication was cancelled and nothing changes. The promotion flag
     * then follows the releasing user's own lock parameter, and a percentage is asked for only
     * when that user has a positive discount limit, offered as the starting value.
     */
    private void liberacaoDesconto() {
        Model usuarioLiberacao
                = setTela(AutenticacaoController.class, getStage()).showAndWaitRetorno("Liberação para desconto na venda do item.");

        if (usuarioLiberacao == null) {
            return;
        }

        trocaDescontoPromocao = usuarioLiberacao.getDouble(Mdl_Col_parametros.i_par_bloqueia_desc_item_promo) == 0;

        if (usuarioLiberacao.getDouble(Mdl_Col_parametros.i_par_desconto_maximo_item) > 0) {
            double descontoLiberado
                    = setTela(SetaValorPermissaoNotaConsumidorController.class, getStage()).showAndWaitRetorno(
                            "Indique o percentual máximo de desconto para a venda do item:",
                            usuarioLiberacao.getDouble(Mdl_Col_parametros.i_par_desconto_maximo_item)
                    );

            // Rounded to the same decimals as the unit discount, so a released value that rounds
            // to zero releases nothing.
            descontoLiberado = Utilitarios.round(descontoLiberado, casasDecimaisGeral);

            if (descontoLiberado > 0) {
                // Date and time both take the current moment; the record describes who released,
                // for which company and with which percentage.
                grupo_item.Dados_Liberacao_Desconto.Data = new Date();
                grupo_item.Dados_Liberacao_Desconto.Hora = new Date();
                grupo_item.Dados_Liberacao_Desconto.Operador_Logado = Globais.getInteger(Glo.OPERADOR);
                grupo_item.Dados_Liberacao_Desconto.Usuario_Logado = Globais.getString(Glo.USUARIO);
                grupo_item.Dados_Liberacao_Desconto.Operador_Liberacao = usuarioLiberacao.getInteger(Mdl_Col_parametros.cusuariocod);
                grupo_item.Dados_Liberacao_Desconto.Usuario_Liberacao = usuarioLiberacao.get(Mdl_Col_parametros.cnomope);
                grupo_item.Dados_Liberacao_Desconto.Codigo_Empresa = Globais.getInteger(Glo.COD_EMPR);
                grupo_item.Dados_Liberacao_Desconto.Tipo_Liberacao = "Desconto Item";
                grupo_item.Dados_Liberacao_Desconto.Motivo_Liberacao = "Percentual de desconto liberado: " + Formatacao.VALOR.formata(casasDecimaisGeral, descontoLiberado);

                // The ceiling only ever rises; a release smaller than the current ceiling leaves
                // it unchanged.
                if (descontoLiberado > descontoMaximoItem) {
                    descontoMaximoItem = descontoLiberado;
                }

                // Opens the reason screen after the release record has been stamped on the item.
                setTela(TelaMotivoEstorno2Controller.class, getStage())
                        .showAndWaitRetorno(new EstornoDescontoItemNotaFiscal(usuarioLiberacao, descontoLiberado));
            }
        }
    }

    /**
     * Same order of checks as verificarPercDesconto, but on the unit amount, with the percentage
     * taken as amount × 100 / list price. Unlike the percentage handler, an amount above the
     * ceiling is also reset to the promotional amount or zero. Example: 1.50 on 10.00 is 15 %.
     */
    private void valorDescontoUnitario() {
        Efeito.validaCampo(tf_descUnitario, null);

        if (tf_descUnitario.getValor() >= tf_unitario.getValor()) {
            Efeito.validaCampo(tf_descUnitario, "Valor de desconto deve ser menor que o valor do produto");
            tf_descUnitario.setValor(
                    percDescontoPromocao > 0 ? (tf_unitario.getValor() / 100.0) * percDescontoPromocao : 0
            );
        } else if (descontoMaximoItem <= 0 && tf_descUnitario.getValor() > 0) {
            Efeito.validaCampo(tf_descUnitario,
                    "Usuário não possui permissão para efetuar desconto no item");

            tf_descUnitario.setValor(
                    percDescontoPromocao > 0 ? (tf_unitario.getValor() / 100.0) * percDescontoPromocao : 0
            );
        } else if (tf_descUnitario.getValor() * 100.0 / tf_unitario.getValor() > descontoMaximoItem) {
            Efeito.validaCampo(tf_descUnitario,
                    "Percentual de desconto maior que o máximo permitido para este item\n"
                    + "Percentual máximo é " + Formatacao.VALOR.formata(2, descontoMaximoItem) + " %");

            MensagemConfirmacaoController
                    .criar(getStage())
                    .showAndWait("Percentual de desconto maior que o máximo permitido para este item\n"
                            + "Percentual máximo é " + Formatacao.VALOR.formata(2, descontoMaximoItem) + " %");

            tf_descUnitario.setValor(
                    percDescontoPromocao > 0 ? (tf_unitario.getValor() / 100.0) * percDescontoPromocao : 0
            );
        } else if (percDescontoPromocao > 0) {
            // The typed amount is compared with the promotional amount rounded to
            // casasDecimaisGeral. Example: list 9.99 with a 10 % promotion rounds 0.999 to 1.00,
            // so entering 1.00 counts as unchanged.
            trocaDescontoPromocao
                    = tf_descUnitario.getValor() != Utilitarios.round(
                            ((tf_unitario.getValor() / 100.0) * percDescontoPromocao),
                            casasDecimaisGeral
                    );

            if (trocaDescontoPromocao && Globais.getInteger(Glo.i_par_bloqueia_desc_item_promo) == 1) {
                Efeito.validaCampo(tf_descUnitario, "Usuário não possui permissão para alterar desconto de item em promoção."
                        + "\nItem com desconto promocional de " + Formatacao.VALOR.formata(2, percDescontoPromocao) + " %.");
                MensagemConfirmacaoController
                        .criar(getStage())
                        .showAndWait("Usuário não possui permissão para alterar desconto de item em promoção."
                                + "\nItem com desconto promocional de " + Formatacao.VALOR.formata(2, percDescontoPromocao) + " %");

                tf_descUnitario.setValor((tf_unitario.getValor() / 100.0) * percDescontoPromocao);
                trocaDescontoPromocao = false;
            }
        }

        // The percentage is derived back from the accepted amount, and the total discount follows
        // from the quantity.
        tf_percDesconto.setValor(tf_descUnitario.getValor() * 100.0 / tf_unitario.getValor());
        tf_descTotal.setValor(tf_qtde.getValor() * tf_descUnitario.getValor());
        calcularPrecoLiquido();
    }

    /**
     * Same checks as the unit handler, but on the line total, with the percentage per unit
     * computed as (total / quantity) × 100 / list price. Example: 6.00 over 3 units of 10.00 is 20
     * %.
     */
    private void valorDescontoTotal() {
        Efeito.validaCampo(tf_descTotal, null);

        if (tf_descTotal.getValor() >= (tf_unitario.getValor() * tf_qtde.getValor())) {
            Efeito.validaCampo(tf_descTotal, "Valor de desconto deve ser menor que o valor do produto");
            tf_descTotal.setValor(
                    percDescontoPromocao > 0 ? ((tf_unitario.getValor() / 100.0) * percDescontoPromocao) * tf_qtde.getValor() : 0
            );
        } else if (descontoMaximoItem <= 0 && tf_descTotal.getValor() > 0) {
            Efeito.validaCampo(tf_descTotal, "Usuário não possui permissão para efetuar desconto no item");
            MensagemConfirmacaoController
                    .criar(getStage())
                    .showAndWait("Usuário não possui permissão para efetuar desconto no item");

            tf_descTotal.setValor(
                    percDescontoPromocao > 0 ? ((tf_unitario.getValor() / 100.0) * percDescontoPromocao) * tf_qtde.getValor() : 0
            );
        } else if (((tf_descTotal.getValor() / tf_qtde.getValor()) * 100.0) / tf_unitario.getValor() > descontoMaximoItem) {
            Efeito.validaCampo(tf_descTotal, "Percentual de desconto utilizado maior que o máximo permitido para este item.\n"
                    + "Percentual máximo é " + Formatacao.VALOR.formata(2, descontoMaximoItem) + " %");

            MensagemConfirmacaoController
                    .criar(getStage())
                    .showAndWait("Percentual de desconto utilizado maior que o máximo permitido para este item.\n"
                            + "Percentual máximo é " + Formatacao.VALOR.formata(2, descontoMaximoItem) + " %");

            tf_descTotal.setValor(
                    percDescontoPromocao > 0 ? ((tf_unitario.getValor() / 100.0) * percDescontoPromocao) * tf_qtde.getValor() : 0
            );
        } else if (percDescontoPromocao > 0) {
            trocaDescontoPromocao
                    = tf_descTotal.getValor() != Utilitarios.round(
                            ((tf_unitario.getValor() / 100.0) * percDescontoPromocao) * tf_qtde.getValor(),
                            casasDecimaisGeral
                    );

            if (trocaDescontoPromocao && Globais.getInteger(Glo.i_par_bloqueia_desc_item_promo) == 1) {
                Efeito.validaCampo(tf_descTotal, "Usuário não possui permissão para alterar desconto de item em promoção."
                        + "\nItem com desconto promocional de " + Formatacao.VALOR.formata(2, percDescontoPromocao) + " %");
                MensagemConfirmacaoController
                        .criar(getStage())
                        .showAndWait("Usuário não possui permissão para alterar desconto de item em promoção."
                                + "\nItem com desconto promocional de " + Formatacao.VALOR.formata(2, percDescontoPromocao) + " %");

                tf_descTotal.setValor(((tf_unitario.getValor() / 100.0) * percDescontoPromocao) * tf_qtde.getValor());
                trocaDescontoPromocao = false;
            }
        }

        // The unit amount and percentage are taken from the accepted total before the net prices
        // are rebuilt.
        tf_descUnitario.setValor(tf_descTotal.getValor() / tf_qtde.getValor());
        tf_percDesconto.setValor(tf_descTotal.getValor() / (tf_unitario.getValor() * tf_qtde.getValor()) * 100.0);
        calcularPrecoLiquido();
    }

    /**
     * Only 100 % or more is rejected, and it resets to zero; surcharges have no ceiling and no
     * promotion rules. Example: 10.00 at 5 % gives 0.50 per unit, and 3 units give 1.50.
     */
    private void percAcrescimo() {
        if (tf_percAcrescimo.getValor() >= 100) {
            Efeito.validaCampo(tf_percAcrescimo, "Valor de acréscimo deve ser menor que o valor do produto");
            MensagemConfirmacaoController
                    .criar(getStage())
                    .showAndWait("Valor de acréscimo deve ser menor que o valor do produto");

            tf_percAcrescimo.setValor(0d);
        } else {
            Efeito.validaCampo(tf_percAcrescimo, null);
        }

        tf_acrescimoUnitario.setValor((tf_unitario.getValor() / 100.0) * tf_percAcrescimo.getValor());
        tf_acrescimoTotal.setValor(tf_qtde.getValor() * tf_acrescimoUnitario.getValor());
        calcularPrecoLiquido();
    }

    private void valorAcrescimoUnitario() {
        // A surcharge equal to or above the list price is reset to zero; the percentage and total
        // are then derived from the amount that remains.
        if (tf_acrescimoUnitario.getValor() >= tf_unitario.getValor()) {
            Efeito.validaCampo(tf_acrescimoUnitario, "Valor de acréscimo deve ser menor que o valor do produto");
            MensagemConfirmacaoController
                    .criar(getStage())
                    .showAndWait("Valor de acréscimo deve ser menor que o valor do produto");
            tf_acrescimoUnitario.setValor(0d);
        }

        tf_percAcrescimo.setValor(tf_acrescimoUnitario.getValor() * 100.0 / (tf_unitario.getValor()));
        tf_acrescimoTotal.setValor(tf_qtde.getValor() * tf_acrescimoUnitario.getValor());
        calcularPrecoLiquido();
    }

    private void valorAcrescimoTotal() {
        // Rejects a total surcharge at or above list price × quantity, then spreads the total per
        // unit and derives the percentage.
        if (tf_acrescimoTotal.getValor() >= (tf_unitario.getValor() * tf_qtde.getValor())) {
            Efeito.validaCampo(tf_acrescimoTotal, "Valor de acréscimo deve ser menor que o valor do produto");
            tf_acrescimoTotal.setValor(0d);
        } else {
            Efeito.validaCampo(tf_acrescimoTotal, null);
        }

        tf_acrescimoUnitario.setValor(tf_acrescimoTotal.getValor() / tf_qtde.getValor());
        tf_percAcrescimo.setValor(tf_acrescimoUnitario.getValor() * 100.0 / (tf_unitario.getValor()));
        calcularPrecoLiquido();
    }

    /**
     * A typed net price becomes the new list price: every discount and surcharge is cleared, and
     * both tf_unitario and the copy's Unitario are overwritten, so later percentages are based on
     * it. Example: typing 8.50 on a 10.00 item makes 8.50 the list price.
     */
    private void valorUnitario() {
        if (grupo_item == null) {
            return;
        }

        Efeito.validaCampo(tf_valorUnitario, null);

        // *****
        // Não permite que o atendente venda o item abaixo do preço mínimo.
        // *****
        if (Globais.getInteger(Glo.i_par_nao_vende_minimo) == 1 && tf_valorUnitario.getValor() < precoMinimo) {
            // Below the minimum price a supervisor must authenticate. Cancelling restores the
            // item's price and continues. A supervisor whose own below-minimum lock is 1 is
            // refused and the method stops; any other supervisor lets the price stand.
            Model usuarioLiberacao
                    = setTela(AutenticacaoController.class, getStage()).showAndWaitRetorno(
                            "O usuário não possui permissão para vender\no item abaixo do preço mínimo."
                    );

            if (usuarioLiberacao != null) {
                if (usuarioLiberacao.getInteger(Mdl_Col_parametros.i_par_nao_vende_minimo) == 1) {
                    Efeito.validaCampo(tf_valorUnitario,
                            "O usuário não possui permissão para vender o item abaixo do preço mínimo");

                    MensagemConfirmacaoController
                            .criar(getStage())
                            .showAndWait("O usuário não possui permissão para vender o item abaixo do preço mínimo");

                    tf_valorUnitario.setValor(grupo_item.Unitario);

                    return;
                }
            } else {
                tf_valorUnitario.setValor(grupo_item.Unitario);
            }
        }

        // Returns before anything is cleared, after putting back list + surcharge − discount.
        if (tf_valorUnitario.getValor() <= 0) {
            MensagemConfirmacaoController
                    .criar(getStage())
                    .showAndWait("Valor unitário líquido deve ser maior que zero");

            tf_valorUnitario.setValor(
                    grupo_item.Unitario
                    + tf_acrescimoUnitario.getValor()
                    - tf_descUnitario.getValor()
            );

            return;
        }

        tf_percDesconto.setValor(0d);
        tf_percAcrescimo.setValor(0d);
        tf_descUnitario.setValor(0d);
        tf_acrescimoUnitario.setValor(0d);
        tf_descTotal.setValor(0d);
        tf_acrescimoTotal.setValor(0d);
        tf_unitario.setValor(tf_valorUnitario.getValor());
        grupo_item.Unitario = tf_unitario.getValor();

        // The total is rebuilt as quantity × new price only when it is not positive; a positive
        // total is left as it is.
        if (tf_valorTotal.getValor() <= 0) {
            Efeito.validaCampo(tf_valorTotal, "Valor total líquido deve ser maior que zero");
            tf_valorTotal.setValor(
                    tf_qtde.getValor() * grupo_item.Unitario
            );
        } else {
            Efeito.validaCampo(tf_valorTotal, null);
        }

        calculaRentabilidade();
    }

    /**
     * Typing a total clears every discount and surcharge and derives the quantity as total / list
     * price. Example: 25.00 / 10.00 = 2.5. A total that is not positive is first replaced by
     * quantity × item price.
     */
    private void calcularValorTotal() {
        tf_percDesconto.setValor(0d);
        tf_percAcrescimo.setValor(0d);
        tf_descUnitario.setValor(0d);
        tf_acrescimoUnitario.setValor(0d);
        tf_descTotal.setValor(0d);
        tf_acrescimoTotal.setValor(0d);

        if (tf_valorTotal.getValor() <= 0) {
            MensagemConfirmacaoController
                    .criar(getStage())
                    .showAndWait("Valor total líquido deve ser maior que zero");

            tf_valorTotal.setValor(
                    tf_qtde.getValor() * grupo_item.Unitario
            );
        }

        tf_qtde.setValor(tf_valorTotal.getValor() / tf_unitario.getValor());
    }

    private void calculaRentabilidade() {
        // Shown only when i_par_permite_ver_rentabilidade is 1. Margin = (net total / (cost ×
        // quantity) − 1) × 100. Example: 120.00 against 10 × 10.00 gives 20 %. If either side is
        // zero, 0 % is shown.
        if (Globais.getInteger(Glo.i_par_permite_ver_rentabilidade) == 1) {
            final double valorTotalLiquido = tf_valorTotal.getValor();
            final double totalCusto = valorCusto * tf_qtde.getValor();
            double percentualRentabil = 0d;

            if (totalCusto > 0 && valorTotalLiquido > 0) {
                percentualRentabil = ((valorTotalLiquido / totalCusto) - 1) * 100;
            }

            lb_rentabilidade.setValor("Rentabilidade: " + Formatacao.VALOR.formata(2, percentualRentabil) + " %");
        }
    }

    private boolean verificaCadastro() {
        // Every check runs before returning, so all invalid fields are flagged at once. The item
        // copy is written only after all of them pass.
        boolean valido = validarPrecoLiquido();

        if (tf_qtde.getValor() <= 0) {
            Efeito.validaCampo(tf_qtde, "Obrigatória");
            valido = false;
        }

        if (!validador.validar()) {
            valido = false;
        }

        // Catches a percentage that verificarPercDesconto flagged but kept, and one that is still
        // above the ceiling after a release was refused.
        if (tf_percDesconto.getValor() > descontoMaximoItem) {
            String mensagem
                    = "Percentual de desconto utilizado maior que o máximo permitido para este item.\n"
                    + "Percentual máximo é " + Formatacao.VALOR.formata(2, descontoMaximoItem) + " %.";

            Efeito.validaCampo(tf_percDesconto, mensagem);
            MensagemConfirmacaoController
                    .criar(getStage())
                    .showAndWait(mensagem);
            tf_percDesconto.requestFocus();
            valido = false;
        }

        if (!valido) {
            return false;
        }

        grupo_item.ID_Produto = tf_codProduto.getValor();
        grupo_item.Descricao = tf_descricao.getText();
        grupo_item.Unitario = tf_unitario.getValor();
        grupo_item.Quantidade = tf_qtde.getValor();

        // The quantity is rounded with the same parameter that chose its display decimals; other
        // parameter values keep the unrounded field value.
        if (permiteVendaFracionada) {
            if (Globais.getInteger(Glo.i_par_qtd_casas_qtd_venda) == 0) {
                grupo_item.Quantidade = Utilitarios.round(tf_qtde.getValor(), 3);
            } else if (Globais.getInteger(Glo.i_par_qtd_casas_qtd_venda) == 1) {
                grupo_item.Quantidade = Utilitarios.round(tf_qtde.getValor(), 4);
            }
        }

        grupo_item.Unidade = tf_unidade.getText();
        // Discount and surcharge are stored as line totals, not per unit.
        grupo_item.Desconto = tf_descTotal.getValor();
        grupo_item.Acrescimo = tf_acrescimoTotal.getValor();
        grupo_item.x_Ped = tf_xPed.getText();
        grupo_item.N_Item_Ped = tf_nItemPed.getValor();

        // A zero seller code keeps whatever seller the item already had.
        if (tf_codVendedor.getValor() != 0) {
            grupo_item.ID_Vendedor = tf_codVendedor.getValor();
        }

        return valido;
    }

    private void selecionaVendedor() {
        // Zero means no seller was chosen and nothing changes. Together with setVendedor, this
        // repeats until a seller passes verificaVendedor or the table returns zero.
        int cod_vendedor
                = setTela(TabelaVendedoresController.class, getStage()).showAndWaitRetorno();

        if (cod_vendedor != 0) {
            setVendedor(cod_vendedor);
        }
    }

    /**
     * Loads code, name, status and company for the seller. A query failure is shown and leaves the
     * fields as they were. A row rejected by verificaVendedor clears the fields and reopens the
     * seller table.
     */
    private void setVendedor(final int codVendedor) {
        Model vendedor;

        try {
            vendedor
                    = SelectFactory
                            .createSelect(
                                    Mdl_Col_tvendedores.ccodvendedor, codVendedor,
                                    new Mdl_Col[]{
                                        Mdl_Col_tvendedores.ccodvendedor,
                                        Mdl_Col_tvendedores.cnomvendedor,
                                        Mdl_Col_tvendedores.i_tve_situacao_vendedor,
                                        Mdl_Col_tvendedores.cempvendedor
                                    }
                            );
        } catch (Exception ex) {
            MensagemConfirmacaoController
                    .criar(getStage())
                    .showAndWait(ex);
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
