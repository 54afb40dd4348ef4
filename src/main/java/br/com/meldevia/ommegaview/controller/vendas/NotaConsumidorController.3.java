package br.com.meldevia.ommegaview.controller.vendas;
import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_tgrupo;
import br.com.meldevia.mkcode.models.Mdl_Col_tlicenca;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.comunicacao.Tipo_Ordem;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.AplicacaoController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.produtos.ListaProdutosSimplificadaController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.AtalhosNotaConsumidorController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

/**
 * FXML Controller class
 */
public class NotaConsumidorController extends Controller {

    @FXML
    private MaterialButton btn_dinheiro;
    @FXML
    private MaterialButton btn_opcoes;
    @FXML
    private MaterialButton btn_cancItem;
    @FXML
    private MaterialButton btn_pagamento;
    @FXML
    private MaterialButton btn_avista;
    @FXML
    private MaterialButton btn_aprazo;
    @FXML
    private TextFieldValor<String> tf_buscaProduto;
    @FXML
    private TextFieldValor<Double> tf_qtde;
    @FXML
    private AnchorPane anchorPane;
    @FXML
    private TableView<ObjetoTabela> tv_produtos;
    @FXML
    private GridPane gridPane;
    @FXML
    private Label lb_usuario;
    @FXML
    private Label lb_empresa;
    @FXML
    private Label lb_servidor;
    @FXML
    private Label lb_base;
    @FXML
    private AnchorPane panel;
    @FXML
    private MaterialButton btn_aux1;
    @FXML
    private MaterialButton btn_aux2;
    @FXML
    private MaterialButton btn_aux3;
    @FXML
    private MaterialButton btn_aux4;
    @FXML
    private MaterialButton btn_aux5;
    @FXML
    private MaterialButton btn_aux6;
    @FXML
    private MaterialButton btn_aux7;
    @FXML
    private MaterialButton btn_aux8;
    @FXML
    private MaterialButton btn_aux9;
    @FXML
    private MaterialButton btn_aux10;
    @FXML
    private MaterialButton btn_aux11;
    @FXML
    private MaterialButton btn_aux12;
    @FXML
    private Label lb_caixaLivre;
    @FXML
    private MaterialButton btn_atalhos;
    @FXML
    private MaterialButton btn_sair;

    private ArrayList<Mdl_Col_aprodutos> camposEstoque = null;

    private int baixaEstoqueOperacao, baixaEstoqueSerie;

    private Model licenca;

    private Timeline caixaLivreAnimacao;

    private BooleanProperty executaAnimacaoCaixaLivre = new SimpleBooleanProperty(true);

    private double tamanhoAumentarCupom;
    private boolean produtoEscolhidoPelaTela = false;

    private enum TipoSelecaoPagamento {
        RAPIDO_A_VISTA, RAPIDO_A_PRAZO, NORMAL;
    }

    /**
     * Rebuilds the label's back-and-forth sweep for the given panel size; called again on every
     * panel height change, so each call replaces both the Timeline and the flag property.
     */
    private void iniciarAnimacao(double height, double width) {
        // A fresh property starting at false replaces the old one, so listeners attached to the
        // previous instance no longer fire; the caller sets it to true right after to trigger the
        // new listener.
        executaAnimacaoCaixaLivre = new SimpleBooleanProperty(false);
        executaAnimacaoCaixaLivre.addListener((ov, oldValue, newValue) -> _lambda$iniciarAnimacao$21(ov, oldValue, newValue));

        // Places the label vertically centred by the label's own height; at a panel height of 600
        // and a label height of 40 it sits at y = 260.
        lb_caixaLivre.setLayoutY((height / 2) - lb_caixaLivre.getHeight());
        // Both key frames are at 7 seconds, so the second one (x = 0) shares the first one's time;
        // with auto-reverse and an indefinite cycle count the label keeps moving between the two
        // end positions.
        caixaLivreAnimacao = new Timeline(new KeyFrame(Duration.seconds(7), new KeyValue[]{new KeyValue(lb_caixaLivre.layoutXProperty(), width - lb_caixaLivre.getWidth())}),
                new KeyFrame(Duration.seconds(7), new KeyValue[]{new KeyValue(lb_caixaLivre.layoutXProperty(), 0)}));
        caixaLivreAnimacao.setCycleCount(Animation.INDEFINITE);
        caixaLivreAnimacao.setAutoReverse(true);
    }

    private void iniciarEventos() {

        // The license row is only read when per-item discount is enabled; otherwise licenca stays
        // null.
        if (Globais.getInteger(Glo.i_par_utiliza_desc_item) == 1) {
            Dao_Select selectLicenca = new Dao_Select(Mdl_Tables.tlicenca);
            selectLicenca.setLimit(1);
            // Default values kept if the select fails, so later reads of these two columns still
            // find zeros.
            licenca = new Model();
            licenca.put(Mdl_Col_tlicenca.ctipempresa, 0);
            licenca.put(Mdl_Col_tlicenca.i_tli_libera_alteracao_venda, 0);
            try {
                // get(0) on an empty result throws, which the catch below shows as an error while
                // the zero defaults remain in place.
                licenca = selectLicenca.select(Mdl_Col_tlicenca.ctipempresa, Mdl_Col_tlicenca.i_tli_libera_alteracao_venda).get(0);
            } catch (Exception ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO.getMensagem() + " 11,", ex);
            }
        }

        // Listens to height only; a width-only resize does not resize the grid or restart the
        // animation.
        panel.heightProperty().addListener(observable -> {
            gridPane.setPrefHeight(panel.heightProperty().getValue());
            gridPane.setPrefWidth(panel.widthProperty().getValue());
            iniciarAnimacao(panel.heightProperty().getValue(), panel.widthProperty().getValue());
            executaAnimacaoCaixaLivre.setValue(true);
            focusCodigoQuantidadade();
        });

        gridPane.heightProperty().addListener(observable -> {
            // Keeps the anchor pane exactly 150 px shorter than the grid, e.g. a 700 px grid gives
            // a 550 px pane.
            anchorPane.setMinHeight(gridPane.getHeight() - 150);
            anchorPane.setMaxHeight(gridPane.getHeight() - 150);
        });
    }

    /**
     * Registers keyboard shortcuts and button bindings; F2 alone opens the product list while
     * Ctrl+F2 runs discount release, so both combinations must stay distinct.
     */
    private void iniciarAtalhos() {

        addFunction(() -> {
            handleNotaFiscalInformacoes();
        }, new KeyCodeCombination(KeyCode.I, KeyCodeCombination.CONTROL_DOWN));

        addFunction(this::liberacaoDesconto, new KeyCodeCombination(KeyCode.F2, KeyCombination.CONTROL_DOWN));
        addFunction(() -> {
            handleConsultaPreco();
        }, new KeyCodeCombination(KeyCode.P, KeyCodeCombination.CONTROL_DOWN));
        addFunction(() -> {
            handleCarregaPedidoAtalho();
        }, new KeyCodeCombination(KeyCode.P, KeyCodeCombination.ALT_DOWN));
        addFunction(() -> {
            handleInclusaoCpfCnpj();
        }, new KeyCodeCombination(KeyCode.N, KeyCodeCombination.ALT_DOWN));
        addFunction(() -> {
            handleInclusaoClienteSimplificado();
        }, new KeyCodeCombination(KeyCode.C, KeyCodeCombination.ALT_DOWN));
        // Uses the scale-reading registration instead of addFunction, keeping Alt+X separate from
        // the other shortcuts.
        addFunctionParaLerBalanca(this::lerPesoBalanca, new KeyCodeCombination(KeyCode.X, KeyCodeCombination.ALT_DOWN));

        addFunction(() -> {
            handleFuncaoF2();
        }, KeyCode.F2);

        addFunction(() -> {
            tf_qtde.requestFocus();
        }, KeyCode.F3);

        addFunction(() -> {
            selecionaTabelaPreco();
        }, KeyCode.F6);

        addFunction(() -> {
            handleFuncaoF7();
        }, KeyCode.F7);

        addFunction(() -> {
            selecionaCliente();
        }, KeyCode.F8);

        addFunction(() -> {
            handleFuncaoTAB();
        }, KeyCode.TAB);

        addButton(btn_atalhos, () -> {
            setTela(AtalhosNotaConsumidorController.class, getStage(), false).showAndWait();
        }, KeyCode.F1);

        addButton(btn_opcoes, this::handleOpcoesNotaFiscal, KeyCode.F4);

        addButton(btn_avista, () -> {
            handleCondicoesPagto(TipoSelecaoPagamento.RAPIDO_A_VISTA);
        }, KeyCode.F9);

        addButton(btn_aprazo, () -> {
            handleCondicoesPagto(TipoSelecaoPagamento.RAPIDO_A_PRAZO);
        }, KeyCode.F10);

        addButton(btn_cancItem, this::handleCancelarItem, KeyCode.F11);

        addButton(btn_sair, () -> {
            close();
        }, KeyCode.F12, KeyCode.ESCAPE);

        // The setting decides which key, F5 or Alt+F5, does the quick cash close and which one
        // opens the normal payment screen; for any value other than 0 or 1 neither button gets a
        // key binding here.
        if (Globais.getInteger(Glo.TECLA_ATALHO_FECHAMENTO_RAPIDO) == 0) {
            addButton(btn_dinheiro, () -> {
                fechamentoRapidoDinheiro();
            }, new KeyCodeCombination(KeyCode.F5, KeyCodeCombination.ALT_DOWN));
            addButton(btn_pagamento, () -> {
                handleCondicoesPagto(TipoSelecaoPagamento.NORMAL);
            }, KeyCode.F5);

        } else if (Globais.getInteger(Glo.TECLA_ATALHO_FECHAMENTO_RAPIDO) == 1) {
            addButton(btn_dinheiro, () -> {
                fechamentoRapidoDinheiro();
            }, KeyCode.F5);
            addButton(btn_pagamento, () -> {
                handleCondicoesPagto(TipoSelecaoPagamento.NORMAL);
            }, new KeyCodeCombination(KeyCode.F5, KeyCodeCombination.ALT_DOWN));
        }

        stage.setOnCloseRequest((WindowEvent event) -> _lambda$iniciarAtalhos$43(event));
    }

    /**
     * Reads the weight from the scale into the quantity field; any failure is shown to the
     * operator and the field is left unchanged.
     */
    private void lerPesoBalanca() {
        try {
            double peso = new AplicacaoController().lerPesoBalanca();
            tf_qtde.setValor(peso);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    /**
     * The flag is true only while passaProduto runs for a product picked from the list, so that
     * code can tell a list pick from a typed code.
     */
    private void handleFuncaoF2() {
        int cod_produto = setTela(ListaProdutosSimplificadaController.class, getStage(), true).showAndWaitRetorno();
        // A return of zero or less means nothing was picked; focus still goes back to the code and
        // quantity fields.
        if (cod_produto > 0) {
            produtoEscolhidoPelaTela = true;
            passaProduto(String.valueOf(cod_produto), tf_qtde.getText());
            produtoEscolhidoPelaTela = false;
        }
        focusCodigoQuantidadade();
    }

    private void handleFuncaoF7() {
        // A value of 1 blocks changing the salesperson; any other value allows it.
        if (Globais.getInteger(Glo.per_alt_vendedor) == 1) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Usuário sem permissão para alterar o vendedor.", new TipoBotao[0]);
        } else {
            selecionaVendedor();
        }
    }

    /**
     * Single quotes are stripped only to test whether anything else is left; the value passed on
     * is the one with its quotes still in place.
     */
    private void handleFuncaoTAB() {
        if (tf_buscaProduto.getText().isEmpty() == false) {
            String codProduto = tf_buscaProduto.getValor().replace("'", "");
            if (codProduto.isEmpty() == false) {
                passaProduto(tf_buscaProduto.getValor(), tf_qtde.getText());
            } else {
                // Input made only of quotes is cleared instead of being searched.
                tf_buscaProduto.setValor("");
            }
        }
    }

    /**
     * Only the first three buttons, at most, get a group name, even though twelve are collected;
     * the rest keep their FXML visibility and text.
     */
    private void iniciarBotoesAcessoRapido() {
        ArrayList<MaterialButton> botoes = new ArrayList<>();
        botoes.add(btn_aux1);
        botoes.add(btn_aux2);
        botoes.add(btn_aux3);
        botoes.add(btn_aux4);
        botoes.add(btn_aux5);
        botoes.add(btn_aux6);
        botoes.add(btn_aux7);
        botoes.add(btn_aux8);
        botoes.add(btn_aux9);
        botoes.add(btn_aux10);
        botoes.add(btn_aux11);
        botoes.add(btn_aux12);

        Dao_Select selectBotoes = new Dao_Select(Mdl_Tables.tgrupo);
        // Skips groups with an empty description so no button gets a blank label.
        selectBotoes.addWhere(null, Mdl_Col_tgrupo.cdesgrupo, Tipo_Operacao.DIFERENTE, "");
        // Ordering by group code fixes which groups take the first button positions.
        selectBotoes.addOrderBy(Mdl_Col_tgrupo.ccodgrupo, Tipo_Ordem.ORDEM_ASC);
        try {
            List<Model> listaSelect = selectBotoes.select(Mdl_Col_tgrupo.cdesgrupo);
            if (listaSelect.size() > 0) {
                for (int i = 0; i < Math.min(3, listaSelect.size()); i++) {
                    botoes.get(i).setVisible(true);
                    botoes.get(i).setText(listaSelect.get(i).get(Mdl_Col_tgrupo.cdesgrupo));
                }
            }

        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO.getMensagem() + " 12,", ex);
        }
    }

    private void carregaCamposEstoque() {
        // The list of stock columns is only built when negative-stock blocking is on and neither
        // stock decrease by operation nor by series is set; otherwise it stays null.
        if (Globais.getInteger(Glo.BLQ_ESTNEG) != 0 && baixaEstoqueSerie == 0 && baixaEstoqueOperacao == 0) {
            camposEstoque = new ArrayList<>();
            // Fifty stock quantity columns in order: the first thirty use the cqtdeNproduto names
            // and 31 to 50 use the n_apr_qtde_N_estoque names.
            camposEstoque.add(Mdl_Col_aprodutos.cqtde1produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde2produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde3produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde4produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde5produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde6produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde7produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde8produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde9produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde10produto);

            camposEstoque.add(Mdl_Col_aprodutos.cqtde11produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde12produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde13produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde14produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde15produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde16produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde17produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde18produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde19produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde20produto);

            camposEstoque.add(Mdl_Col_aprodutos.cqtde21produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde22produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde23produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde24produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde25produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde26produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde27produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde28produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde29produto);
            camposEstoque.add(Mdl_Col_aprodutos.cqtde30produto);

            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_31_estoque);
            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_32_estoque);
            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_33_estoque);
            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_34_estoque);
            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_35_estoque);
            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_36_estoque);
            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_37_estoque);
            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_38_estoque);
            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_39_estoque);
            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_40_estoque);

            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_41_estoque);
            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_42_estoque);
            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_43_estoque);
            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_44_estoque);
            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_45_estoque);
            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_46_estoque);
            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_47_estoque);
            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_48_estoque);
            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_49_estoque);
            camposEstoque.add(Mdl_Col_aprodutos.n_apr_qtde_50_estoque);
        }
    }

    private void setaInformacoesBarraStatus() {
        lb_usuario.setText(Globais.getInteger(Glo.OPERADOR) + " - " + Globais.getString(Glo.USUARIO));
        lb_servidor.setText(Globais.getString(Glo.SERVIDOR));
        lb_base.setText(Globais.getString(Glo.BANCO));
        lb_empresa.setText(Globais.getInteger(Glo.COD_EMPR) + " - " + Globais.getString(Glo.EMPRESA));
    }

    private void setaTamanhoTableView() {
        tv_produtos.setVisible(false);
        tv_produtos.setLayoutX(0);
        // Panels at least 685 px tall place the table at y 640, smaller ones at y 620.
        if (panel.getHeight() >= 685) {
            tv_produtos.setLayoutY(640);
        } else {
            tv_produtos.setLayoutY(620);
        }
        // The table starts hidden and 50 px tall; tamanhoAumentarCupom holds the 65 px step used
        // to grow it.
        tv_produtos.setPrefHeight(50);
        tamanhoAumentarCupom = +65;
    }
}
