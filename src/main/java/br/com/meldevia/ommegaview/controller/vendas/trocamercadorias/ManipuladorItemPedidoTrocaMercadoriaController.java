/*
 * Edits one order item for a goods exchange in a modal window. showAndWaitRetorno loads the fields
 * from the given Model, waits for the window to close and returns the Model that confirm fills in.
 * The field actions keep subtotal, discount and surcharge consistent. valorSubtotalAnterior is
 * state they all share: it remembers the last subtotal, so that typing a new subtotal turns the
 * difference into discount or surcharge. Confirm (F5) validates the fields and writes them back;
 * exit (F12 or Escape) closes without writing.
 */
package br.com.meldevia.ommegaview.controller.vendas.trocamercadorias;

import br.com.meldevia.mkcode.models.Mdl_Col_itens_pedidos;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

public class ManipuladorItemPedidoTrocaMercadoriaController extends Controller {

    @FXML
    private MaterialButton btn_confirmar;
    @FXML
    private MaterialButton btn_sair;
    @FXML
    private TextFieldValor<Integer> tf_codigo;
    @FXML
    private TextFieldValor<Integer> tf_codBarras;
    @FXML
    private TextFieldValor<String> tf_descricao;
    @FXML
    private TextFieldValor<Double> tf_unitario;
    @FXML
    private TextFieldValor<Double> tf_quantidade;
    @FXML
    private TextFieldValor<Double> tf_desconto;
    @FXML
    private TextFieldValor<Double> tf_acrescimo;
    @FXML
    private TextFieldValor<Double> tf_subtotal;

    /**
     * Receives the confirmed values: the caller's own model when its i_ipe_codigo_pdi is nonzero,
     * otherwise a fresh Model.
     */
    Model modelItem;

    /**
     * The last subtotal the actions settled on. Every action that changes the subtotal updates it,
     * so the next subtotal edit is measured from there.
     */
    Double valorSubtotalAnterior = 0d;

    @Override
    public void init() {
        setTitulo("Manipulador Item Pedido");
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_confirmar, this::handleConfirmar, new KeyCode[]{KeyCode.F5});
        addButton(btn_sair, () -> close(), new KeyCode[]{KeyCode.F12, KeyCode.ESCAPE});
    }

    @Override
    public void close() {
        // Exit and any other close() call go through close(true), while confirm calls
        // super.close() without the flag.
        super.close(true);
    }

    @Override
    protected void iniciarComponentes() {
        tf_codigo.setValor(0);
        tf_codBarras.setValor(0);
        // Code and barcode can't be edited; only showAndWaitRetorno sets them.
        tf_codigo.setDisable(true);
        tf_codBarras.setDisable(true);
        tf_descricao.setValor("");
        tf_unitario.setValor(0.0);
        tf_quantidade.setValor(0.0);
        tf_desconto.setValor(0.0);
        tf_acrescimo.setValor(0.0);
        tf_subtotal.setValor(0.0);

        // Changing the subtotal turns the difference into discount or surcharge, netting one against the other
        tf_subtotal.setAction(() -> {
            // Example for a lowered subtotal: previous 100, new 90, discount 0 and surcharge 4
            // make the discount 10; since 10 > 4 it nets to discount 6, surcharge 0.
            if (tf_subtotal.getValor() < valorSubtotalAnterior) {
                tf_desconto.setValor(tf_desconto.getValor() + valorSubtotalAnterior - tf_subtotal.getValor());
                if (tf_acrescimo.getValor() != 0 && tf_acrescimo.getValor() > tf_desconto.getValor()) {
                    tf_acrescimo.setValor(tf_acrescimo.getValor() - tf_desconto.getValor());
                    tf_desconto.setValor(0.0);
                } else if (tf_acrescimo.getValor() != 0 && tf_desconto.getValor() > tf_acrescimo.getValor()) {
                    tf_desconto.setValor(tf_desconto.getValor() - tf_acrescimo.getValor());
                    tf_acrescimo.setValor(0.0);
                } else if (tf_acrescimo.getValor().doubleValue() == tf_desconto.getValor().doubleValue()) {
                    tf_desconto.setValor(0.0);
                    tf_acrescimo.setValor(0.0);
                }
            } else if (tf_subtotal.getValor() > valorSubtotalAnterior) {
                tf_acrescimo.setValor(tf_acrescimo.getValor() + tf_subtotal.getValor() - valorSubtotalAnterior);
                if (tf_desconto.getValor() != 0 && tf_acrescimo.getValor() > tf_desconto.getValor()) {
                    tf_acrescimo.setValor(tf_acrescimo.getValor() - tf_desconto.getValor());
                    tf_desconto.setValor(0.0);
                } else if (tf_desconto.getValor() != 0 && tf_desconto.getValor() > tf_acrescimo.getValor()) {
                    tf_desconto.setValor(tf_desconto.getValor() - tf_acrescimo.getValor());
                    tf_acrescimo.setValor(0.0);
                } else if (tf_acrescimo.getValor().doubleValue() == tf_desconto.getValor().doubleValue()) {
                    tf_desconto.setValor(0.0);
                    tf_acrescimo.setValor(0.0);
                }
            }
            // Recorded after netting, so the next subtotal edit compares against this value.
            valorSubtotalAnterior = tf_subtotal.getValor();
        });

        tf_desconto.setAction(() -> {
            // A discount of zero or less leaves the subtotal and the surcharge as they are.
            if (tf_desconto.getValor() <= 0) {
                return;
            }
            // Example: quantity 2, unit price 50, discount 10 and surcharge 4 give a subtotal of
            // 94. Netting then leaves discount 6 and surcharge 0, which still matches 100 − 6.
            tf_subtotal.setValor(tf_quantidade.getValor() * tf_unitario.getValor() - tf_desconto.getValor() + tf_acrescimo.getValor());
            valorSubtotalAnterior = tf_subtotal.getValor();

            if (tf_acrescimo.getValor() != 0 && tf_acrescimo.getValor() > tf_desconto.getValor()) {
                tf_acrescimo.setValor(tf_acrescimo.getValor() - tf_desconto.getValor());
                tf_desconto.setValor(0.0);
            } else if (tf_acrescimo.getValor() != 0 && tf_desconto.getValor() > tf_acrescimo.getValor()) {
                tf_desconto.setValor(tf_desconto.getValor() - tf_acrescimo.getValor());
                tf_acrescimo.setValor(0.0);
            } else if (tf_acrescimo.getValor().doubleValue() == tf_desconto.getValor().doubleValue()) {
                tf_desconto.setValor(0.0);
                tf_acrescimo.setValor(0.0);
            }
        });

        tf_acrescimo.setAction(() -> {
            if (tf_acrescimo.getValor() <= 0) {
                return;
            }
            // Recomputes the subtotal from quantity and unit price with the surcharge and discount
            // before netting them.
            tf_subtotal.setValor(tf_quantidade.getValor() * tf_unitario.getValor() - tf_desconto.getValor() + tf_acrescimo.getValor());
            valorSubtotalAnterior = tf_subtotal.getValor();

            // Example: quantity 1, unit price 20, discount 3 and surcharge 5 give a subtotal of
            // 22. Since 5 > 3 this nets to surcharge 2, discount 0.
            if (tf_desconto.getValor() != 0 && tf_acrescimo.getValor() > tf_desconto.getValor()) {
                tf_acrescimo.setValor(tf_acrescimo.getValor() - tf_desconto.getValor());
                tf_desconto.setValor(0.0);
            } else if (tf_desconto.getValor() != 0 && tf_desconto.getValor() > tf_acrescimo.getValor()) {
                tf_desconto.setValor(tf_desconto.getValor() - tf_acrescimo.getValor());
                tf_acrescimo.setValor(0.0);
            } else if (tf_acrescimo.getValor().doubleValue() == tf_desconto.getValor().doubleValue()) {
                tf_desconto.setValor(0.0);
                tf_acrescimo.setValor(0.0);
            }
        });

        tf_quantidade.setAction(() -> {
            // A quantity of zero or less keeps the old subtotal; otherwise the subtotal becomes
            // quantity × unit price, for example 3 × 12.5 = 37.5.
            if (!(tf_quantidade.getValor() <= 0)) {
                tf_subtotal.setValor(tf_quantidade.getValor() * tf_unitario.getValor());
                valorSubtotalAnterior = tf_subtotal.getValor();
            }

            // Any quantity edit drops both discount and surcharge, even when the subtotal was not
            // recomputed.
            tf_acrescimo.setValor(0d);
            tf_desconto.setValor(0d);
        });
    }

    /**
     * Checks code, subtotal, unit price, quantity and description in that order and stops at the
     * first failure. That field gets the required-field mark, while each field that passed has its
     * mark cleared by passing null.
     */
    private boolean verificar() {
        if (tf_codigo.getValor() <= 0) {
            Efeito.validaCampo(tf_codigo, TipoMensagem.OBRIGATORIO.getMensagem());
            return false;
        }
        Efeito.validaCampo(tf_codigo, null);
        if (tf_subtotal.getValor() <= 0) {
            Efeito.validaCampo(tf_subtotal, TipoMensagem.OBRIGATORIO.getMensagem());
            return false;
        }
        Efeito.validaCampo(tf_subtotal, null);
        if (tf_unitario.getValor() <= 0) {
            Efeito.validaCampo(tf_unitario, TipoMensagem.OBRIGATORIO.getMensagem());
            return false;
        }
        Efeito.validaCampo(tf_unitario, null);
        if (tf_quantidade.getValor() <= 0) {
            Efeito.validaCampo(tf_quantidade, TipoMensagem.OBRIGATORIO.getMensagem());
            return false;
        }
        Efeito.validaCampo(tf_quantidade, null);
        if (tf_descricao.getValor().isEmpty()) {
            Efeito.validaCampo(tf_descricao, TipoMensagem.OBRIGATORIO.getMensagem());
            return false;
        }
        Efeito.validaCampo(tf_descricao, null);
        return true;
    }

    private void handleConfirmar() {
        if (!verificar()) {
            return;
        }

        // The casts select the Object overload of put for the numeric values.
        modelItem.put((Mdl_Col) Mdl_Col_itens_pedidos.i_ipe_codigo_apr, (Object) tf_codigo.getValor());
        modelItem.put((Mdl_Col) Mdl_Col_itens_pedidos.i_ipe_codigo_tve, (Object) tf_codBarras.getValor());
        modelItem.put(Mdl_Col_itens_pedidos.s_ipe_desc_produto, tf_descricao.getValor());
        modelItem.put((Mdl_Col) Mdl_Col_itens_pedidos.n_ipe_valor_unitario, (Object) tf_unitario.getValor());
        modelItem.put((Mdl_Col) Mdl_Col_itens_pedidos.n_ipe_quantidade, (Object) tf_quantidade.getValor());
        modelItem.put((Mdl_Col) Mdl_Col_itens_pedidos.n_ipe_valor_desconto, (Object) tf_desconto.getValor());
        modelItem.put((Mdl_Col) Mdl_Col_itens_pedidos.n_ipe_valor_acrescimo, (Object) tf_acrescimo.getValor());
        modelItem.put((Mdl_Col) Mdl_Col_itens_pedidos.n_ipe_valor_subtotal, (Object) tf_subtotal.getValor());

        // Calls the base close directly, bypassing the close(true) override that exit uses.
        super.close();
    }

    public Model showAndWaitRetorno(Model modelProduto) {
        // A nonzero i_ipe_codigo_pdi means an existing item, which is edited in place. Otherwise
        // confirm writes into a new Model and the caller's model is left unwritten.
        if (modelProduto.getInteger(Mdl_Col_itens_pedidos.i_ipe_codigo_pdi) != 0) {
            modelItem = modelProduto;
        } else {
            modelItem = new Model();
        }

        tf_codigo.setValor(modelProduto.getInteger(Mdl_Col_itens_pedidos.i_ipe_codigo_apr));
        tf_codBarras.setValor(modelProduto.getInteger(Mdl_Col_itens_pedidos.i_ipe_codigo_tve));
        tf_descricao.setValor(modelProduto.get(Mdl_Col_itens_pedidos.s_ipe_desc_produto));
        tf_unitario.setValor(modelProduto.getDouble(Mdl_Col_itens_pedidos.n_ipe_valor_unitario));
        // A new item starts with quantity 1; an existing item keeps its stored quantity.
        tf_quantidade.setValor(modelProduto.getInteger(Mdl_Col_itens_pedidos.i_ipe_codigo_pdi) != 0 ? modelProduto.getDouble(Mdl_Col_itens_pedidos.n_ipe_quantidade) : 1d);
        tf_desconto.setValor(modelProduto.getDouble(Mdl_Col_itens_pedidos.n_ipe_valor_desconto));
        tf_acrescimo.setValor(modelProduto.getDouble(Mdl_Col_itens_pedidos.n_ipe_valor_acrescimo));
        tf_subtotal.setValor(modelProduto.getDouble(Mdl_Col_itens_pedidos.n_ipe_valor_subtotal));
        // Seeded with the loaded subtotal, so the first subtotal edit is measured from the stored
        // value.
        valorSubtotalAnterior = modelProduto.getDouble(Mdl_Col_itens_pedidos.n_ipe_valor_subtotal);

        super.showAndWait();
        // If the user exits without confirming, this is either the caller's model or an empty
        // Model, neither of them written by this window.
        return modelItem;
    }

}
