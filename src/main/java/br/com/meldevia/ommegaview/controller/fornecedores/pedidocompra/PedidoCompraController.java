/*
 * Runs a JavaFX window that creates or edits one purchase order, with its item rows, the
 * distribution rows under each item and its list of installments, and writes all of them in one
 * database transaction. A single ManipuladorPedido holds the order record and its lists.
 * showAndWait(int) loads that record by key, with 0 meaning a new order, copies its columns into
 * the form, blocks until the window closes and returns codRetorno. The item table is bound to the
 * handler's item list. Listeners on the gross value, the freight and the discount keep the total
 * and the discount percentage in step. handleSalvar validates the form and copies it back into the
 * handler, then inserts or updates the header, the items (through the three item helpers and
 * salvarDistribuicao) and the installments.
 */
package br.com.meldevia.ommegaview.controller.fornecedores.pedidocompra;

import br.com.meldevia.mkcode.models.Mdl_Col_afornecedor;
import br.com.meldevia.mkcode.models.Mdl_Col_apdupcompra;
import br.com.meldevia.mkcode.models.Mdl_Col_apedcompra;
import br.com.meldevia.mkcode.models.Mdl_Col_aphiscompra;
import br.com.meldevia.mkcode.models.Mdl_Col_atransportadora;
import br.com.meldevia.mkcode.models.Mdl_Col_distrib_ped_compra;
import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Delete;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.fornecedores.pedidocompra.duplicatas.TabelaDuplicatasPedidoCompraController;
import br.com.meldevia.ommegaview.controller.fornecedores.pedidocompra.itens.CadastroItemPedidoCompraController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.tabelas.empresa.TabelaEmpresaController;
import br.com.meldevia.ommegaview.controller.tabelas.vendas.TabelaTransportadoraController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.fornecedor.pedidocompra.DuplicataPedido;
import br.com.meldevia.ommegaview.util.fornecedor.pedidocompra.ItemDistribuicao;
import br.com.meldevia.ommegaview.util.fornecedor.pedidocompra.ItemPedido;
import br.com.meldevia.ommegaview.util.fornecedor.pedidocompra.ItemPedidoFilho;
import br.com.meldevia.ommegaview.util.fornecedor.pedidocompra.ItemPedidoPai;
import br.com.meldevia.ommegaview.util.fornecedor.pedidocompra.ManipuladorPedido;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.CustomTableViewOffline;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.trollcomponent.combobox.ItemCombobox;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;

import static br.com.meldevia.ommegaview.core.globais.Glo.OPERADOR;
import static br.com.meldevia.ommegaview.core.globais.Glo.USUARIO;
import static br.com.meldevia.ommegaview.core.mensagem.TipoMensagem.NADA_SELECIONADO;
import static br.com.meldevia.ommegaview.util.Efeito.validaCampo;
import static br.com.meldevia.utilformatavalida.Formatacao.DATA_PARA_DD_MM_AAAA;
import static javafx.scene.input.KeyCode.ESCAPE;
import static javafx.scene.input.KeyCode.F12;
import static javafx.scene.input.KeyCode.F4;
import static javafx.scene.input.KeyCode.F5;
import static javafx.scene.input.KeyCode.F6;
import static javafx.scene.input.KeyCode.F7;
import static javafx.scene.input.KeyCode.F8;

public class PedidoCompraController extends Controller {

    @FXML
    private MaterialButton btn_n_pedido;

    @FXML
    private TextFieldValor<Integer> tf_n_pedido;
    
    @FXML
    private TextFieldValor<Integer> tf_n_ped_fornecedor;

    @FXML
    private TextFieldValor<Integer> tf_fornecedor;

    @FXML
    private MaterialButton btn_fornecedor;

    @FXML
    private LabelValor<String> lb_fornecedor;

    @FXML
    private TextFieldValor<Integer> tf_empresa;

    @FXML
    private MaterialButton btn_empresa;

    @FXML
    private LabelValor<String> lb_empresa;

    @FXML
    private TextFieldValor<Integer> tf_transportadora;

    @FXML
    private MaterialButton btn_transportadora;

    @FXML
    private LabelValor<String> lb_transportadora;

    @FXML
    private ComboBoxValor<String, String> cb_tipo_nota;

    @FXML
    private ComboBoxValor<String, String> cb_status_pedido;

    @FXML
    private TextFieldValor<Double> tf_valor_frete;

    @FXML
    private MaterialButton btn_duplicatas;

    @FXML
    private Label lb_data_pagamento;

    @FXML
    private CustomDatePicker dp_data_pagamento;

    @FXML
    private CustomDatePicker dp_data_emissao;

    @FXML
    private CustomDatePicker dp_data_previsao;

    @FXML
    private TextFieldValor<Double> tf_valor_bruto;

    /**
     * Holds the discount as a percentage of freight plus gross value, while tf_valor_desconto
     * holds the same discount as an amount; the listeners set up in iniciarTextFields convert each
     * into the other.
     */
    @FXML
    private TextFieldValor<Double> tf_desconto;

    @FXML
    private TextFieldValor<Double> tf_valor_desconto;

    /**
     * Always written as freight + gross − discount amount by the listeners, never typed directly;
     * handleDuplicatas requires it to be above zero, and the installment check in handleSalvar
     * compares against it.
     */
    @FXML
    private TextFieldValor<Double> tf_valor_total;

    @FXML
    private CustomTableViewOffline<ItemPedido> tb_itens_pedido;

    @FXML
    private TableColumn<ItemPedido, Integer> tb_itens_pedido_col_codigo;

    @FXML
    private TableColumn<ItemPedido, Double> tb_itens_pedido_col_qtde;

    @FXML
    private TableColumn<ItemPedido, Double> tb_itens_pedido_col_valor_total;

    @FXML
    private TableColumn<ItemPedido, String> tb_itens_pedido_col_descricao;

    @FXML
    private MaterialButton btn_incluir;

    @FXML
    private MaterialButton btn_alterar;

    @FXML
    private MaterialButton btn_excluir;

    /**
     * Visible only while alterando is true; the listener set up in iniciarComponentes toggles it
     * together with the item buttons.
     */
    @FXML
    private HBox pane_alteracao;

    @FXML
    private CustomDatePicker dp_alteracao_data;

    @FXML
    private TextFieldValor<Double> tf_alteracao_valor;

    @FXML
    private MaterialButton btn_alteracao_salvar;

    @FXML
    private MaterialButton btn_alteracao_cancelar;

    @FXML
    private TextArea tf_observacoes;

    @FXML
    private TextFieldValor<Integer> tf_auditoria_cod_usuario_cadastro;

    @FXML
    private TextFieldValor<Integer> tf_auditoria_cod_usuario_atualizacao;

    @FXML
    private TextFieldValor<String> tf_auditoria_usuario_cadastro;

    @FXML
    private TextFieldValor<String> tf_auditoria_usuario_atualizacao;

    @FXML
    private TextFieldValor<String> tf_auditoria_data_cadastro;

    @FXML
    private TextFieldValor<String> tf_auditoria_data_atualizacao;

    @FXML
    private TextFieldValor<String> tf_auditoria_hora_cadastro;

    @FXML
    private TextFieldValor<String> tf_auditoria_hora_atualizacao;

    @FXML
    private MaterialButton btn_salvar;

    @FXML
    private MaterialButton btn_sair;

    /**
     * Key of the order written by handleSalvar, returned by showAndWait(int). Only the two save
     * paths assign it, so it stays 0 if the window is closed before either path runs.
     */
    private int codRetorno;

    /**
     * Created once per controller and shared by every handler here: it holds the order columns,
     * the item list the table is bound to, the removed items, and the installments that
     * salvarDistribuicao's callers save alongside the items.
     */
    private final ManipuladorPedido manipuladorPedido;
    /**
     * While true, the inline change pane is shown and the include, change and delete item buttons
     * are disabled; the listener in iniciarComponentes applies every change of this flag to those
     * controls.
     */
    private final BooleanProperty alterando = new SimpleBooleanProperty(false);

    public PedidoCompraController() {
        this.manipuladorPedido = new ManipuladorPedido();
    }

    @Override
    public void init() {
        setTitulo("Pedido de Compra");
        // Hidden from the start; only a true value of alterando makes the pane visible again.
        pane_alteracao.setVisible(false);
    }

    @Override
    public void close() {
        // Leaving through the exit button or Escape goes through Cadastravel.handleCancelar,
        // whereas a successful save in handleSalvar calls super.close() directly.
        Cadastravel.handleCancelar(this);
    }

    @Override
    public void showAndWait() {
        // Opens the window for a new order, because key 0 takes the new-order branch of
        // showAndWait(int).
        showAndWait(0);
    }

    /**
     * Loads the order with key p_cod_pedido into manipuladorPedido, fills the form from it and
     * returns codRetorno after the window closes. With key 0 the creation audit fields show the
     * current operator, date and time and the update fields are blanked. Otherwise the order
     * number, emission date and creation audit come from the stored order, and the update audit
     * fields show the current operator and time, since saving records them as the updater.
     */
    public int showAndWait(int p_cod_pedido) {
        manipuladorPedido.carregarPedido(p_cod_pedido);

        // The status combo has a single option, Pendente, and is disabled, so this always shows
        // that value.
        cb_status_pedido.getSelectionModel().selectFirst();
        // The global company code is set first; the order's own i_ape_empresa value, set a few
        // lines below, then replaces it.
        tf_empresa.setValor(Globais.getInteger(Glo.COD_EMPR));
        cb_tipo_nota.selectValue(manipuladorPedido.get(Mdl_Col_apedcompra.s_ape_tipo_nota));
        tf_fornecedor.setValor(manipuladorPedido.getInteger(Mdl_Col_apedcompra.i_ape_cod_fornecedor));
        dp_data_previsao.setValue(manipuladorPedido.getLocalDate(Mdl_Col_apedcompra.d_ape_previsao));
        tf_valor_frete.setValor(manipuladorPedido.getDouble(Mdl_Col_apedcompra.n_ape_valor_frete));
        tf_valor_desconto.setValor(manipuladorPedido.getDouble(Mdl_Col_apedcompra.n_ape_valor_desconto));
        tf_transportadora.setValor(manipuladorPedido.getInteger(Mdl_Col_apedcompra.i_ape_tranportadora));
        tf_empresa.setValor(manipuladorPedido.getInteger(Mdl_Col_apedcompra.i_ape_empresa));
        tf_observacoes.setText(manipuladorPedido.get(Mdl_Col_apedcompra.s_ape_observacao));
        
        tf_n_ped_fornecedor.setValor(manipuladorPedido.getInteger(Mdl_Col_apedcompra.s_ape_num_pedido_fornecedor));

        if (p_cod_pedido == 0) {
            tf_auditoria_cod_usuario_cadastro.setValor(Globais.getInteger(OPERADOR));
            tf_auditoria_usuario_cadastro.setValor(Globais.getString(USUARIO));
            tf_auditoria_data_cadastro.setValor(DataWrapper.getDataAtualToString());
            tf_auditoria_hora_cadastro.setValor(Utilitarios.getHoraAtual());
            tf_auditoria_cod_usuario_atualizacao.setValor(0);
            tf_auditoria_usuario_atualizacao.setValor("");
            tf_auditoria_data_atualizacao.setValor("");
            tf_auditoria_hora_atualizacao.setValor("");
        } else {
            tf_n_pedido.setValor(manipuladorPedido.getInteger(Mdl_Col_apedcompra.s_ape_num_pedido));
            dp_data_emissao.setValue(manipuladorPedido.getLocalDate(Mdl_Col_apedcompra.d_ape_emissao));
            // The payment date field only shows the due date of the first installment in the list;
            // with no installments it keeps its previous value.
            if (!manipuladorPedido.getDuplicatas().isEmpty()) {
                dp_data_pagamento.setValue(manipuladorPedido.getDuplicatas().get(0).getLocalDate(Mdl_Col_apdupcompra.d_apd_vencto_duplicata));
            }

            String nomeUsuario;
            // Looks up the creator's name from the parameters table by the stored user code; any
            // exception leaves the name blank instead of stopping the window from opening.
            try {
                Model usuario = SelectFactory.createSelect(Mdl_Col_parametros.cusuariocod, manipuladorPedido.getInteger(Mdl_Col_apedcompra.i_ape_usuario_cadastro), new Mdl_Col[]{Mdl_Col_parametros.cnomope});
                nomeUsuario = usuario.get(Mdl_Col_parametros.cnomope);
            } catch (Exception ex) {
                nomeUsuario = "";
            }

            tf_auditoria_cod_usuario_cadastro.setValor(manipuladorPedido.getInteger(Mdl_Col_apedcompra.i_ape_usuario_cadastro));
            tf_auditoria_usuario_cadastro.setValor(nomeUsuario);
            tf_auditoria_data_cadastro.setValor(manipuladorPedido.get(Mdl_Col_apedcompra.d_ape_data_cadastro));
            tf_auditoria_hora_cadastro.setValor(manipuladorPedido.get(Mdl_Col_apedcompra.t_ape_hora_cadastro));
            tf_auditoria_cod_usuario_atualizacao.setValor(Globais.getInteger(OPERADOR));
            tf_auditoria_usuario_atualizacao.setValor(Globais.getString(USUARIO));
            tf_auditoria_data_atualizacao.setValor(DataWrapper.getDataAtualToString());
            tf_auditoria_hora_atualizacao.setValor(Utilitarios.getHoraAtual());
        }
        // The codes were written directly with setValor, so each lookup is run again here to fill
        // the label next to the field with the matching name.
        tf_transportadora.getChamaBanco();
        tf_fornecedor.getChamaBanco();
        tf_empresa.getChamaBanco();

        // Blocks until the window closes; by then handleSalvar may have stored the saved order key
        // in codRetorno.
        super.showAndWait();
        return codRetorno;
    }

    @Override
    protected void iniciarComponentes() {
        // Resets every field to an empty value and wires the combos and the alterando flag; the
        // emission date starts as today's date.
        tf_n_pedido.setValor(0);
        tf_n_ped_fornecedor.setValor(0);
        tf_fornecedor.setValor(0);
        lb_fornecedor.setValor("");
        tf_empresa.setValor(0);
        lb_empresa.setValor("");
        tf_transportadora.setValor(0);
        lb_transportadora.setValor("");
        dp_data_emissao.setValue(DataWrapper.get().dataAtual);

        tf_valor_bruto.setValor(0d);
        tf_valor_desconto.setValor(0d);
        tf_valor_frete.setValor(0d);

        tf_observacoes.setText("");
        tf_desconto.setValor(0d);
        tf_valor_total.setValor(0d);

        tf_auditoria_cod_usuario_cadastro.setValor(0);
        tf_auditoria_cod_usuario_atualizacao.setValor(0);
        tf_auditoria_usuario_cadastro.setValor("");
        tf_auditoria_usuario_atualizacao.setValor("");
        tf_auditoria_data_cadastro.setValor("");
        tf_auditoria_data_atualizacao.setValor("");
        tf_auditoria_hora_cadastro.setValor("");
        tf_auditoria_hora_atualizacao.setValor("");

        // The listener is registered before the two options are added, so the selectFirst below
        // already reaches handleTipoNota and sets the payment date visibility for "V".
        cb_tipo_nota.getSelectionModel().selectedItemProperty().addListener((ChangeListener<ItemCombobox<String, String>>) (ObservableValue<? extends ItemCombobox<String, String>> observable, ItemCombobox<String, String> oldValue, ItemCombobox<String, String> newValue) -> {
            handleTipoNota(newValue);
        });

        cb_tipo_nota.add("À Vista", "V");
        cb_tipo_nota.add("À Prazo", "P");
        cb_tipo_nota.getSelectionModel().selectFirst();

        // Runs on the combo's action: "P" shows the installments button, "V" hides it and clears
        // the payment date so a cash order does not keep a date from a previous choice.
        cb_tipo_nota.setAction(() -> {
            switch (cb_tipo_nota.getSelectedValue()) {
                case "P":
                    btn_duplicatas.setVisible(true);
                    break;
                case "V":
                    btn_duplicatas.setVisible(false);
                    dp_data_pagamento.setValue(null);
                    break;
                default:
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Tipo Nota inválido.");
                    break;
            }
        });

        // Status stays disabled with Pendente as its only option; handleSalvar writes "P"
        // regardless of this combo.
        cb_status_pedido.setDisable(true);
        cb_status_pedido.add("Pendente", "P");
       
        cb_status_pedido.getSelectionModel().selectFirst();

        alterando.addListener((ChangeListener<Boolean>) (ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            pane_alteracao.setVisible(newValue);
            btn_incluir.setDisable(newValue);
            btn_alterar.setDisable(newValue);
            btn_excluir.setDisable(newValue);
        });
        // A BooleanProperty only notifies listeners when its value changes, so setting false while
        // it is already false does not run the listener.
        alterando.setValue(false);
    }

    @Override
    protected void iniciarBotoes() {
        // The company button is disabled and tf_empresa is made read-only in iniciarTextFields, so
        // the company only comes from the global value or the loaded order.
        btn_empresa.setDisable(true);

        // Keyboard shortcuts: F4 installments, F6/F7/F8 add, change and delete an item, F5 save,
        // and F12 or Escape exit.
        addButton(btn_n_pedido, () -> handleNPedido());
        addButton(btn_empresa, () -> handleEmpresa());
        addButton(btn_transportadora, () -> handleTransportadora());
        addButton(btn_duplicatas, () -> handleDuplicatas(), F4);
        addButton(btn_incluir, () -> handleProdutoAdicionar(), F6);
        addButton(btn_alterar, () -> handleProdutoAlterar(), F7);
        addButton(btn_excluir, () -> handleProdutoExcluir(), F8);
        addButton(btn_alteracao_salvar, () -> handleAlteracaoSalvar());
        addButton(btn_alteracao_cancelar, () -> handleAlteracaoCancelar());
        addButton(btn_salvar, () -> handleSalvar(), F5);
        addButton(btn_sair, () -> close(), F12, ESCAPE);
    }

    @Override
    protected void iniciarTextFields() {
        tf_n_pedido.setValor(0);
        tf_n_ped_fornecedor.setValor(0);
        tf_fornecedor.setValor(0);
        tf_empresa.setValor(0);
        tf_transportadora.setValor(0);

        tf_valor_bruto.setValor(0d);
        tf_desconto.setValor(0d);
        tf_valor_frete.setValor(0d);
        tf_valor_desconto.setValor(0d);
        tf_valor_total.setValor(0d);

        tf_alteracao_valor.setValor(0d);

        tf_auditoria_cod_usuario_cadastro.setValor(0);
        tf_auditoria_cod_usuario_atualizacao.setValor(0);
        tf_auditoria_usuario_cadastro.setValor("");
        tf_auditoria_usuario_atualizacao.setValor("");
        tf_auditoria_data_cadastro.setValor("");
        tf_auditoria_data_atualizacao.setValor("");
        tf_auditoria_hora_cadastro.setValor("");
        tf_auditoria_hora_atualizacao.setValor("");

        // Both audit date fields are shown in day/month/year form.
        tf_auditoria_data_cadastro.setFormatacao(DATA_PARA_DD_MM_AAAA);
        tf_auditoria_data_atualizacao.setFormatacao(DATA_PARA_DD_MM_AAAA);

        // Each code field is linked to its label and to the code and name columns used to look up
        // the name; tf_empresa uses the trade name column of the company table.
        tf_fornecedor.setChamaBanco(null, lb_fornecedor, Mdl_Col_afornecedor.ccodfornecedor, Mdl_Col_afornecedor.cnomfornecedor);
        tf_empresa.setChamaBanco(null, lb_empresa, Mdl_Col_tempresa.ccodempresa, Mdl_Col_tempresa.cfanempresa);
        tf_empresa.setEditable(false);
        tf_transportadora.setChamaBanco(null, lb_transportadora, Mdl_Col_atransportadora.ccodtransportadora, Mdl_Col_atransportadora.cnomtransportadora);

        // Fires whenever the handler recalculates the gross value: it copies the value into the
        // form, then recomputes the total as freight + (gross − discount), e.g. freight 10, gross
        // 100, discount 5 gives 105.
        manipuladorPedido.getPropertyValorBruto().addListener((ChangeListener<Number>) (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
            tf_valor_bruto.setValor(manipuladorPedido.getPropertyValorBruto().getValue());
            tf_valor_total.setValor(tf_valor_frete.getValor() + (tf_valor_bruto.getValor() - tf_valor_desconto.getValor()));
        });

        // Any text change in the discount amount recomputes the total with the same formula as
        // above.
        tf_valor_desconto.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            tf_valor_total.setValor(tf_valor_frete.getValor() + (tf_valor_bruto.getValor() - tf_valor_desconto.getValor()));
        });
        
        // On the discount field's action the amount is capped at freight plus gross, e.g. freight
        // 20, gross 80 and a typed 150 become 100, then the percentage is derived as 100 / 100 ×
        // 100 = 100.
        tf_valor_desconto.setAction(() -> {
            double valorTotal = (tf_valor_frete.getValor() + tf_valor_bruto.getValor());
            double valorDesconto = tf_valor_desconto.getValor();
            
            if (valorDesconto > valorTotal) {
                valorDesconto = valorTotal;
            }

            // The focus checks keep the handler from rewriting whichever field the user is typing
            // in; only the other representation is refreshed.
            if (!tf_valor_desconto.isFocused()) {
                tf_valor_desconto.setValor(valorDesconto);
            }
            if (!tf_desconto.isFocused()) {
                tf_desconto.setValor((valorDesconto / valorTotal) * 100);
            }
        });

        // Holds -1 until a later setValor replaces it. Because this happens before the text
        // listener below is attached, this value does not trigger that recalculation.
        tf_valor_frete.setValor(-1d);

        // Each freight change recomputes the discount percentage against the new base and the
        // total, e.g. freight 0, gross 100, discount 10 gives 10 % and a total of 90.
        tf_valor_frete.textProperty().addListener(
                (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                    double frete = tf_valor_frete.getValor();
                    double bruto = tf_valor_bruto.getValor();
                    double desconto = tf_valor_desconto.getValor();
                    double total = frete + bruto;

                    tf_desconto.setValor((desconto / total) * 100);
                    tf_valor_total.setValor(tf_valor_frete.getValor() + (tf_valor_bruto.getValor() - tf_valor_desconto.getValor()));
                });

        tf_valor_frete.setAction(() -> {
            tf_valor_frete.selectAll();
        });

        // Clamps the typed percentage to 0–100 and converts it to an amount of freight plus gross,
        // e.g. total 200 at 15 % gives 30; writing that amount fires the discount text listener,
        // which updates the total.
        tf_desconto.setAction(() -> {
            double frete = tf_valor_frete.getValor();
            double bruto = tf_valor_bruto.getValor();
            double desconto = tf_valor_desconto.getValor();
            double total = frete + bruto;
            double porcentagem = tf_desconto.getValor();

            if (porcentagem > 100.0) {
                porcentagem = 100d;
            } else if (porcentagem < 0) {
                porcentagem = 0d;
            }

            tf_valor_desconto.setValor((total * porcentagem) / 100);
        });

        TipoHandle.FORNECEDOR.set(this, tf_fornecedor, btn_fornecedor, lb_fornecedor);
    }

    @Override
    protected void iniciarTabelas() {
        // Each cell wraps the item's current value in a new property, so later changes to an item
        // are not seen until the table is refreshed, as handleProdutoAlterar does.
        tb_itens_pedido_col_codigo.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().getCodProduto()));
        tb_itens_pedido_col_qtde.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().getQuantidade()));
        tb_itens_pedido_col_valor_total.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().getValorTotal()));
        tb_itens_pedido_col_descricao.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().getDescricao()));

        // The table shares the handler's item list in both directions, so adding or removing items
        // through manipuladorPedido shows up in the table without copying.
        tb_itens_pedido.itemsProperty().bindBidirectional(manipuladorPedido.listaItensProperty());
        tb_itens_pedido.setBloquearAttTabela(true);
        tb_itens_pedido.setAjusteAutomatico();
    }

    /**
     * Suggests the next order number from the database and writes it to tf_n_pedido; handleSalvar
     * still checks it for uniqueness before saving.
     */
    private void handleNPedido() {
        int n_pedido = 0;
        // Blank numbers count as 0 and the highest number plus one is returned, e.g. numbers 12
        // and 15 give 16. On an empty table MAX is NULL, so the result is NULL.
        String query = "SELECT MAX(COALESCE(NULLIF(s_ape_num_pedido, ''), '0')::int) + 1 AS resultado FROM apedcompra;";
        try {
            // If the connection cannot be opened, the error is shown and the current number is
            // left unchanged.
            Conexao.conectar();
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        }

        try (PreparedStatement preparedStatement = Conexao.getConnection().prepareStatement(query); ResultSet resultSet = preparedStatement.executeQuery()) {
            OmmegaLog.sql(preparedStatement);

            if (resultSet.next()) {
                n_pedido = resultSet.getInt(1);
                // getInt reads a NULL result as 0, so an empty table yields order number 1.
                if (n_pedido == 0) {
                    n_pedido++;
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }

        // After an SQL error the field is set to 0, which the validation in handleSalvar rejects.
        tf_n_pedido.setValor(n_pedido);
    }
    
    private void handleEmpresa() {
        // The lookup window returns a code above zero only when a row was chosen; otherwise the
        // field keeps its code. The chosen code is then looked up again to refresh the name label.
        int cod_empresa = setTela(TabelaEmpresaController.class, getStage(), false).showAndWaitRetorno();
        if (cod_empresa > 0) {
            tf_empresa.setValor(cod_empresa);
            tf_empresa.getChamaBanco();
        }
    }

    private void handleTransportadora() {
        int cod_transportadora = setTela(TabelaTransportadoraController.class, getStage(), false).showAndWaitRetorno();
        if (cod_transportadora > 0) {
            tf_transportadora.setValor(cod_transportadora);
            tf_transportadora.getChamaBanco();
        }
    }

    private void handleDuplicatas() {
        // Installments are only edited once the order has a positive total, since the installment
        // window splits that total together with the entry value.
        if (tf_valor_total.getValor() > 0d) {
            TabelaDuplicatasPedidoCompraController compraController = setTela(TabelaDuplicatasPedidoCompraController.class, getStage(), false);
            // The installment window receives the current entry value, the total and the current
            // installment list, and returns a new list or null.
            ObservableList<DuplicataPedido> lista_duplicatas = compraController.showAndWait(TabelaDuplicatasPedidoCompraController.TipoDuplicata.PEDIDO,
                    manipuladorPedido.getDouble(Mdl_Col_apedcompra.n_ape_valor_entrada),
                    tf_valor_total.getValor(), manipuladorPedido.getDuplicatas());

            // A null list means the installment window was left without confirming, so the handler
            // keeps its previous installments and entry value.
            if (lista_duplicatas != null) {
                manipuladorPedido.setDuplicatas(lista_duplicatas);
                manipuladorPedido.put(Mdl_Col_apedcompra.n_ape_valor_entrada, compraController.getEntrada());
                manipuladorPedido.atualizarValores();
            }
        } else {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("É necessario um valor para o pedido!");
        }
    }

    private void handleProdutoAdicionar() {
        ItemPedido item = setTela(CadastroItemPedidoCompraController.class, getStage(), false).showAndWait(null);

        // A null item or a product code of 0 or less means nothing was confirmed, so nothing is
        // added to the list.
        if (item != null && item.getCodProduto() > 0) {
            manipuladorPedido.add(item);
            manipuladorPedido.atualizarValores();
        }
        
        OmmegaLog.debug("tamanhos", manipuladorPedido.getListaItens().size(), tb_itens_pedido.getItems().size());
    }

    private void handleProdutoAlterar() {
        ItemPedido item = tb_itens_pedido.getItem();
        if (item == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(NADA_SELECIONADO);
            return;
        }

        // The selected item is handed to the item dialog; a non-null result is copied into that
        // same selected object with set, so it keeps its place in the list.
        item = setTela(CadastroItemPedidoCompraController.class, getStage(), false).showAndWait(tb_itens_pedido.getItem());

        if (item != null) {
            tb_itens_pedido.getItem().set(item);
            // The cells hold snapshot values, so the table is refreshed to show the changed item;
            // the totals are then recalculated.
            tb_itens_pedido.refresh();
            manipuladorPedido.atualizarValores();
        }
    }

    private void handleProdutoExcluir() {
        ItemPedido item = tb_itens_pedido.getItem();
        if (item == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(NADA_SELECIONADO);
            return;
        }

        // Removal goes through the handler. When an existing order is saved, the rows returned by
        // getListaItensExcluidos are deleted from the item table.
        manipuladorPedido.excluirItem(item);
        manipuladorPedido.atualizarValores();
    }

    /**
     * Both this and the cancel handler only clear alterando, which hides the pane and enables the
     * item buttons again.
     */
    private void handleAlteracaoSalvar() {
        alterando.setValue(false);
    }

    private void handleAlteracaoCancelar() {
        alterando.setValue(false);
    }

    private void handleSalvar() {
        // Recalculates the handler's values first, so the gross-value listener has updated the
        // total before it is validated.
        manipuladorPedido.atualizarValores();
        // Every check below runs even after one fails, so each invalid field is marked in the same
        // pass; validaCampo with null clears a previous mark.
        boolean isValido = true;

        if (tf_n_pedido.getValor() <= 0) {
            isValido = false;
            validaCampo(tf_n_pedido, "Número do pedido inválido!");
        } else {
            validaCampo(tf_n_pedido, null);
        }

        if (tf_fornecedor.getValor() <= 0) {
            isValido = false;
            validaCampo(tf_fornecedor, "Código do fornecedor inválido!");
        } else {
            validaCampo(tf_fornecedor, null);
        }
        
        // Only a cash ("V") order needs a payment date; for "P" the installments carry the due
        // dates.
        if (cb_tipo_nota.getSelectedValue().equals("V") && dp_data_pagamento.getValue() == null) {
            isValido = false;
            validaCampo(dp_data_pagamento, "Data de pagamento inválida!");
        } else {
            validaCampo(dp_data_pagamento, null);
        }
        
        if (dp_data_emissao.getValue() == null) {
            isValido = false;
            validaCampo(dp_data_emissao, "Data de emissão inválida!");
        } else {
            validaCampo(dp_data_emissao, null);
        }

        // The forecast date is only checked when both dates are set, and it may equal the emission
        // date but not come before it.
        if (dp_data_previsao.getValue() != null && dp_data_emissao.getValue() != null) {
            if (dp_data_previsao.getValue().isBefore(dp_data_emissao.getValue()) ) {
                isValido = false;
                validaCampo(dp_data_previsao, "Data de previsão inválida!");
            } else {
                validaCampo(dp_data_previsao, null);
            }
        }

        // An empty item list blocks the save with a message instead of a field mark.
        if (manipuladorPedido.getListaItens().isEmpty()) {
            isValido = false;
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Lista de itens não pode estar vazia!");
        }

        int numPedido = tf_n_pedido.getValor();
        try {
            Dao_Select select = new Dao_Select(Mdl_Tables.apedcompra);
            // Rows already using this order number. The number passes only for an existing order
            // (key above 0) when exactly one row matches and that row is this order, e.g. editing
            // key 7: a match with key 7 passes, a match with key 9 does not. For a new order any
            // match is a conflict.
            select.addWhere(null, Mdl_Col_apedcompra.s_ape_num_pedido, Tipo_Operacao.IGUAL, numPedido);
            List<Model> lista = select.select(new Mdl_Col[] {Mdl_Col_apedcompra.i_ape_cod_ide, Mdl_Col_apedcompra.s_ape_num_pedido});
            if (!lista.isEmpty()) {
                if (manipuladorPedido.getInteger(Mdl_Col_apedcompra.i_ape_cod_ide) > 0) {
                    if (lista.size() == 1) {
                        if (lista.get(0).getInteger(Mdl_Col_apedcompra.i_ape_cod_ide) == manipuladorPedido.getInteger(Mdl_Col_apedcompra.i_ape_cod_ide)) {
                            validaCampo(tf_n_pedido, null);    
                        } else {
                            isValido = false;
                            validaCampo(tf_n_pedido, "O número do pedido já está sendo usado!");
                        }
                    } else {
                        isValido = false;
                        validaCampo(tf_n_pedido, "O número do pedido já está sendo usado!");
                    }
                } else {
                    isValido = false;
                    validaCampo(tf_n_pedido, "O número do pedido já está sendo usado!");
                }
            }
        } catch (NoQueryException ex) {
            // If the lookup itself fails, the error is shown but isValido is not changed by it.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        
        // For installment notes, entry plus installments must equal the total. Both sides are
        // rounded to cents before comparing, so a floating-point fraction does not block saving.
        if (cb_tipo_nota.getSelectedValue().equals("P") 
                && Utilitarios.round(manipuladorPedido.getDouble(Mdl_Col_apedcompra.n_ape_valor_entrada) + manipuladorPedido.propertyvalorTotalDuplicatas().getValue().doubleValue(), 2) != Utilitarios.round(tf_valor_total.getValor(), 2)) {
            isValido = false;
            MensagemConfirmacaoController.criar(getStage()).showAndWait("O valor total dos itens é diferente do valor total das duplicatas!");
        }

        // Nothing has been written yet at this point, so a failed validation leaves the database
        // and the handler's columns untouched.
        if (!isValido) {
            return;
        }

        // Copies the form into the handler's columns. The status is always written as "P", and the
        // supplier order number is written as an integer.
        manipuladorPedido.put(Mdl_Col_apedcompra.s_ape_tipo_nota, cb_tipo_nota.getSelectedValue());
        manipuladorPedido.put(Mdl_Col_apedcompra.i_ape_cod_fornecedor, tf_fornecedor.getValor());
        manipuladorPedido.put(Mdl_Col_apedcompra.d_ape_emissao, dp_data_emissao.getValue());
        manipuladorPedido.put(Mdl_Col_apedcompra.d_ape_previsao, dp_data_previsao.getValue());
        manipuladorPedido.put(Mdl_Col_apedcompra.s_ape_num_pedido, numPedido);
        manipuladorPedido.put(Mdl_Col_apedcompra.n_ape_valor, tf_valor_total.getValor());
        manipuladorPedido.put(Mdl_Col_apedcompra.n_ape_valor_frete, tf_valor_frete.getValor());
        manipuladorPedido.put(Mdl_Col_apedcompra.n_ape_valor_desconto, tf_valor_desconto.getValor());
        manipuladorPedido.put(Mdl_Col_apedcompra.i_ape_tranportadora, tf_transportadora.getValor());
        manipuladorPedido.put(Mdl_Col_apedcompra.i_ape_empresa, tf_empresa.getValor());
        manipuladorPedido.put(Mdl_Col_apedcompra.s_ape_status_pedido, "P");
        manipuladorPedido.put(Mdl_Col_apedcompra.s_ape_observacao, tf_observacoes.getText());
        manipuladorPedido.put(Mdl_Col_apedcompra.s_ape_num_pedido_fornecedor, tf_n_ped_fornecedor.getValor());

        // A key of 0 marks a new order, which receives creation audit columns; an existing order
        // receives update audit columns.
        if (manipuladorPedido.getInteger(Mdl_Col_apedcompra.i_ape_cod_ide) == 0) {
            manipuladorPedido.put(Mdl_Col_apedcompra.d_ape_data_cadastro, DataWrapper.getDataAtualToString());
            manipuladorPedido.put(Mdl_Col_apedcompra.t_ape_hora_cadastro, Utilitarios.getHoraAtual());
            manipuladorPedido.put(Mdl_Col_apedcompra.i_ape_usuario_cadastro, Globais.getString(OPERADOR));
        } else {
            manipuladorPedido.put(Mdl_Col_apedcompra.d_ape_data_atualizacao, DataWrapper.getDataAtualToString());
            manipuladorPedido.put(Mdl_Col_apedcompra.t_ape_hora_atualizacao, Utilitarios.getHoraAtual());
            manipuladorPedido.put(Mdl_Col_apedcompra.i_ape_usuario_atualizacao, Globais.getString(OPERADOR));
        }

        // Hands the chosen payment date to the handler before the installments are saved.
        manipuladorPedido.setDataPagamento(dp_data_pagamento.getValue());

        // New order: the header is inserted first because its generated key is the foreign key for
        // every item and installment row written after it.
        if (manipuladorPedido.getInteger(Mdl_Col_apedcompra.i_ape_cod_ide) == 0) {
            try {
                Dao_Insert dao_Insert = new Dao_Insert(Mdl_Tables.apedcompra);
                dao_Insert.setPrimaryKey(Mdl_Col_apedcompra.i_ape_cod_ide);

                // All writes from here to commit share one transaction, so a NoQueryException from
                // any of them is rolled back as a whole and the window stays open.
                Conexao.begin();

                // The returned key is both the value showAndWait(int) returns and the order key
                // given to each item insert.
                int codPedidoAfterInsert = dao_Insert.insert(manipuladorPedido);
                codRetorno = codPedidoAfterInsert;

                for (ItemPedido item : manipuladorPedido.getListaItens()) {
                    insertItensPedidoEDistribuicao(item, codPedidoAfterInsert, numPedido);
                }

                manipuladorPedido.salvarDuplicatas(codPedidoAfterInsert, numPedido);

                Conexao.commit();
                super.close();
            } catch (NoQueryException ex) {
                Conexao.rollback();
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }
        } else {
            // Existing order: the header is updated by its key, then each item is inserted or
            // updated, removed items are deleted and installments are saved, all in one
            // transaction.
            manipuladorPedido.put(Mdl_Col_apedcompra.i_ape_cod_ide, manipuladorPedido.get(Mdl_Col_apedcompra.i_ape_cod_ide));
            try {
                Conexao.begin();

                codRetorno = manipuladorPedido.getInteger(Mdl_Col_apedcompra.i_ape_cod_ide);
                Dao_Update dao_Update = new Dao_Update(Mdl_Tables.apedcompra);
                dao_Update.addWhere(null, Mdl_Col_apedcompra.i_ape_cod_ide, Tipo_Operacao.IGUAL, codRetorno);
                dao_Update.update(manipuladorPedido);

                for (ItemPedido item : manipuladorPedido.getListaItens()) {
                    // An item key of 0 means the item was added in this session and has no row
                    // yet.
                    if (item.getInteger(Mdl_Col_aphiscompra.i_aph_ide) == 0) {
                        insertItensPedidoEDistribuicao(item, codRetorno, numPedido);
                    } else {
                        updateItensPedidoEDistribuicao(item, codRetorno, numPedido);
                    }
                }

                // Items removed in the window are only deleted here, inside the same transaction
                // as the rest of the save.
                for (ItemPedido item : manipuladorPedido.getListaItensExcluidos()) {
                    deleteItensPedido(item, codRetorno);
                }

                manipuladorPedido.salvarDuplicatas(codRetorno, numPedido);

                Conexao.commit();
                super.close();
            } catch (NoQueryException ex) {
                Conexao.rollback();
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }
        }
    }

    private void handleTipoNota(ItemCombobox<String, String> item) {
        // Called on every selection change of the type combo: "P" shows the installments button
        // and hides the payment date, "V" shows the payment date instead.
        switch (item.getValue()) {
            case "P":
                btn_duplicatas.setVisible(true);
                lb_data_pagamento.setVisible(false);
                dp_data_pagamento.setVisible(false);
                break;
            case "V":
                btn_duplicatas.setVisible(false);
                lb_data_pagamento.setVisible(true);
                dp_data_pagamento.setVisible(true);
                break;
            default:
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Tipo Nota inválido.");
                break;
        }
    }

    /**
     * Writes a new item. A parent is inserted first so its generated key can be stored in each
     * child's i_aph_cod_ref_grade; a standalone child has no parent reference. Any other
     * ItemPedido subtype is a programming error. Each child's distribution rows are written with
     * the key its insert returns.
     */
    private void insertItensPedidoEDistribuicao(ItemPedido p_item, int codPedido, int numPedido) throws NoQueryException {
        // Each branch cuts the description to its first 50 characters, so a 60-character text
        // keeps characters 0–49, and fills the order key, order number, company, a delivered
        // quantity of 0 and the creation audit columns.
        OmmegaLog.debug("inclusao insert itens pedidos");
        if (p_item instanceof ItemPedidoPai) {
            ItemPedidoPai item_pai = (ItemPedidoPai) p_item;

            if (item_pai.get(Mdl_Col_aphiscompra.s_apd_descricao).length() > 50) {
                item_pai.put(Mdl_Col_aphiscompra.s_apd_descricao, item_pai.get(Mdl_Col_aphiscompra.s_apd_descricao).substring(0, 50));
            }

            // The key column is removed so it is left out of the insert; the row's key is the
            // value the insert returns.
            item_pai.remove(Mdl_Col_aphiscompra.i_aph_ide);
            item_pai.put(Mdl_Col_aphiscompra.i_aph_ide_pedido, codPedido);
            item_pai.put(Mdl_Col_aphiscompra.s_aph_num_pedido, numPedido);
            // Parent rows always store 0 as their parent reference.
            item_pai.put(Mdl_Col_aphiscompra.i_aph_cod_ref_grade, 0);
            item_pai.put(Mdl_Col_aphiscompra.n_aph_qtd_entregue, 0);
            item_pai.put(Mdl_Col_aphiscompra.i_aph_empresa, tf_empresa.getValor());
            item_pai.put(Mdl_Col_aphiscompra.d_aph_data_cadastro, DataWrapper.getDataAtualToString());
            item_pai.put(Mdl_Col_aphiscompra.t_aph_hora_cadastro, Utilitarios.getHoraAtual());
            item_pai.put(Mdl_Col_aphiscompra.i_aph_usua_cadastro, Globais.getInteger(Glo.OPERADOR));

            Dao_Insert dao_Insert = new Dao_Insert(Mdl_Tables.aphiscompra);
            dao_Insert.setPrimaryKey(Mdl_Col_aphiscompra.i_aph_ide);

            // The parent is inserted before its children so that this key can be stored as the
            // parent reference of each child.
            int codPai = dao_Insert.insert(item_pai);

            for (ItemPedido item_filho : item_pai.getListaFilhos()) {
                if (item_filho.get(Mdl_Col_aphiscompra.s_apd_descricao).length() > 50) {
                    item_filho.put(Mdl_Col_aphiscompra.s_apd_descricao, item_filho.get(Mdl_Col_aphiscompra.s_apd_descricao).substring(0, 50));
                }
                item_filho.remove(Mdl_Col_aphiscompra.i_aph_ide);
                item_filho.put(Mdl_Col_aphiscompra.i_aph_ide_pedido, codPedido);
                item_filho.put(Mdl_Col_aphiscompra.s_aph_num_pedido, numPedido);
                item_filho.put(Mdl_Col_aphiscompra.i_aph_cod_ref_grade, codPai);
                item_filho.put(Mdl_Col_aphiscompra.n_aph_qtd_entregue, 0);
                item_filho.put(Mdl_Col_aphiscompra.i_aph_empresa, tf_empresa.getValor());
                item_filho.put(Mdl_Col_aphiscompra.d_aph_data_cadastro, DataWrapper.getDataAtualToString());
                item_filho.put(Mdl_Col_aphiscompra.t_aph_hora_cadastro, Utilitarios.getHoraAtual());
                item_filho.put(Mdl_Col_aphiscompra.i_aph_usua_cadastro, Globais.getInteger(Glo.OPERADOR));

                dao_Insert = new Dao_Insert(Mdl_Tables.aphiscompra);
                dao_Insert.setPrimaryKey(Mdl_Col_aphiscompra.i_aph_ide);

                // The child's new key, returned by its insert, links the child's distribution rows
                // to it. The parent row itself gets no distribution rows.
                salvarDistribuicao(item_filho, dao_Insert.insert(item_filho), codPedido);
            }
        } else if (p_item instanceof ItemPedidoFilho) {
            ItemPedidoFilho item_filho = (ItemPedidoFilho) p_item;

            if (item_filho.get(Mdl_Col_aphiscompra.s_apd_descricao).length() > 50) {
                item_filho.put(Mdl_Col_aphiscompra.s_apd_descricao, item_filho.get(Mdl_Col_aphiscompra.s_apd_descricao).substring(0, 50));
            }
            item_filho.remove(Mdl_Col_aphiscompra.i_aph_ide);
            // A standalone child has no parent, so the parent reference column is removed rather
            // than written.
            item_filho.remove(Mdl_Col_aphiscompra.i_aph_cod_ref_grade);
            
            item_filho.put(Mdl_Col_aphiscompra.i_aph_ide_pedido, codPedido);
            item_filho.put(Mdl_Col_aphiscompra.s_aph_num_pedido, numPedido);
            item_filho.put(Mdl_Col_aphiscompra.n_aph_qtd_entregue, 0);
            item_filho.put(Mdl_Col_aphiscompra.i_aph_empresa, tf_empresa.getValor());
            item_filho.put(Mdl_Col_aphiscompra.d_aph_data_cadastro, DataWrapper.getDataAtualToString());
            item_filho.put(Mdl_Col_aphiscompra.t_aph_hora_cadastro, Utilitarios.getHoraAtual());
            item_filho.put(Mdl_Col_aphiscompra.i_aph_usua_cadastro, Globais.getInteger(Glo.OPERADOR));
            
            Dao_Insert insert_aphiscompra = new Dao_Insert(Mdl_Tables.aphiscompra);
            insert_aphiscompra.setPrimaryKey(Mdl_Col_aphiscompra.i_aph_ide);
            salvarDistribuicao(item_filho, insert_aphiscompra.insert(item_filho), codPedido);
        } else {
            throw new RuntimeException("Não deve passar aqui");
        }
    }

    /**
     * Updates an existing item row matched by order key and item key; for a parent it then updates
     * each child, resetting the child's parent reference to the parent's key, and saves each
     * child's distribution rows with the child's existing key. Afterwards only the distribution
     * rows listed for removal on p_item itself are deleted, so for a parent the children's removal
     * lists are not visited here. Description truncation and the audit columns follow the same
     * rules as the insert.
     */
    private void updateItensPedidoEDistribuicao(ItemPedido p_item, int codPedido, int numPedido) throws NoQueryException {
        if (p_item instanceof ItemPedidoPai) {
            ItemPedidoPai item_pai = (ItemPedidoPai) p_item;

            if (item_pai.get(Mdl_Col_aphiscompra.s_apd_descricao).length() > 50) {
                item_pai.put(Mdl_Col_aphiscompra.s_apd_descricao, item_pai.get(Mdl_Col_aphiscompra.s_apd_descricao).substring(0, 50));
            }

            item_pai.put(Mdl_Col_aphiscompra.s_aph_num_pedido, numPedido);
            // Parent rows keep 0 as their parent reference on every update.
            item_pai.put(Mdl_Col_aphiscompra.i_aph_cod_ref_grade, 0);
            item_pai.put(Mdl_Col_aphiscompra.i_aph_empresa, tf_empresa.getValor());
            item_pai.put(Mdl_Col_aphiscompra.d_aph_data_atualizacao, DataWrapper.getDataAtualToString());
            item_pai.put(Mdl_Col_aphiscompra.t_aph_hora_atualizacao, Utilitarios.getHoraAtual());
            item_pai.put(Mdl_Col_aphiscompra.i_aph_usua_atualizacao, Globais.getInteger(Glo.OPERADOR));

            Dao_Update update_aphicompra = new Dao_Update(Mdl_Tables.aphiscompra);
            // Both conditions are required, so a row with the same item key under another order is
            // never touched.
            update_aphicompra.addWhere(null, Mdl_Col_aphiscompra.i_aph_ide_pedido, Tipo_Operacao.IGUAL, codPedido);
            update_aphicompra.addWhere(Tipo_Condicao.AND, Mdl_Col_aphiscompra.i_aph_ide, Tipo_Operacao.IGUAL, item_pai.getInteger(Mdl_Col_aphiscompra.i_aph_ide));
            OmmegaLog.debug("pai na hora do update", item_pai);
            update_aphicompra.update(item_pai);

            for (ItemPedido item_filho : item_pai.getListaFilhos()) {
                if (item_filho.get(Mdl_Col_aphiscompra.s_apd_descricao).length() > 50) {
                    item_filho.put(Mdl_Col_aphiscompra.s_apd_descricao, item_filho.get(Mdl_Col_aphiscompra.s_apd_descricao).substring(0, 50));
                }
                item_filho.put(Mdl_Col_aphiscompra.s_aph_num_pedido, numPedido);
                // Each child's parent reference is set from the parent's stored key, since the
                // parent already has a row.
                item_filho.put(Mdl_Col_aphiscompra.i_aph_cod_ref_grade, item_pai.getInteger(Mdl_Col_aphiscompra.i_aph_ide));
                item_filho.put(Mdl_Col_aphiscompra.i_aph_empresa, tf_empresa.getValor());
                item_filho.put(Mdl_Col_aphiscompra.d_aph_data_atualizacao, DataWrapper.getDataAtualToString());
                item_filho.put(Mdl_Col_aphiscompra.t_aph_hora_atualizacao, Utilitarios.getHoraAtual());
                item_filho.put(Mdl_Col_aphiscompra.i_aph_usua_atualizacao, Globais.getInteger(Glo.OPERADOR));

                update_aphicompra = new Dao_Update(Mdl_Tables.aphiscompra);
                update_aphicompra.addWhere(null, Mdl_Col_aphiscompra.i_aph_ide_pedido, Tipo_Operacao.IGUAL, codPedido);
                update_aphicompra.addWhere(Tipo_Condicao.AND, Mdl_Col_aphiscompra.i_aph_ide, Tipo_Operacao.IGUAL, item_filho.getInteger(Mdl_Col_aphiscompra.i_aph_ide));
                OmmegaLog.debug("filhos na hora do update", item_filho);
                update_aphicompra.update(item_filho);

                salvarDistribuicao(item_filho, item_filho.getInteger(Mdl_Col_aphiscompra.i_aph_ide), codPedido);
            }
        } else if (p_item instanceof ItemPedidoFilho) {
            ItemPedidoFilho item_filho = (ItemPedidoFilho) p_item;

            if (item_filho.get(Mdl_Col_aphiscompra.s_apd_descricao).length() > 50) {
                item_filho.put(Mdl_Col_aphiscompra.s_apd_descricao, item_filho.get(Mdl_Col_aphiscompra.s_apd_descricao).substring(0, 50));
            }
            // The parent reference column is removed for a standalone child, so it is not part of
            // the values written for that child.
            item_filho.remove(Mdl_Col_aphiscompra.i_aph_cod_ref_grade);
            item_filho.put(Mdl_Col_aphiscompra.s_aph_num_pedido, numPedido);
            item_filho.put(Mdl_Col_aphiscompra.i_aph_empresa, tf_empresa.getValor());
            item_filho.put(Mdl_Col_aphiscompra.d_aph_data_atualizacao, DataWrapper.getDataAtualToString());
            item_filho.put(Mdl_Col_aphiscompra.t_aph_hora_atualizacao, Utilitarios.getHoraAtual());
            item_filho.put(Mdl_Col_aphiscompra.i_aph_usua_atualizacao, Globais.getInteger(Glo.OPERADOR));

            Dao_Update update_aphiscompra = new Dao_Update(Mdl_Tables.aphiscompra);
            update_aphiscompra.addWhere(null, Mdl_Col_aphiscompra.i_aph_ide_pedido, Tipo_Operacao.IGUAL, codPedido);
            update_aphiscompra.addWhere(Tipo_Condicao.AND, Mdl_Col_aphiscompra.i_aph_ide, Tipo_Operacao.IGUAL, item_filho.getInteger(Mdl_Col_aphiscompra.i_aph_ide));
            update_aphiscompra.update(item_filho);

            salvarDistribuicao(item_filho, item_filho.getInteger(Mdl_Col_aphiscompra.i_aph_ide), codPedido);
        } else {
            throw new RuntimeException("Não deve passar aqui!");
        }

        // Distribution rows removed in the item dialog are deleted one by one by their own code.
        for (ItemDistribuicao itemDistribuicao : p_item.getListaItemDistribuicaoRemover()) {
            Dao_Delete deleteDistribuicao = new Dao_Delete(Mdl_Tables.distrib_ped_compra);
            deleteDistribuicao.addWhere(null, Mdl_Col_distrib_ped_compra.i_dpc_codigo, Tipo_Operacao.IGUAL, itemDistribuicao.getInteger(Mdl_Col_distrib_ped_compra.i_dpc_codigo));
            deleteDistribuicao.delete();
        }
    }

    /**
     * Ties each distribution row of the item to its row codAphis, the order and the product, then
     * inserts the rows with code 0 and updates the rest.
     */
    private void salvarDistribuicao(ItemPedido item_filho, int codAphis, int codPedido) throws NoQueryException {
        for (ItemDistribuicao itemDistribuicao : item_filho.getListaItemDistribuicao()) {
            itemDistribuicao.put(Mdl_Col_distrib_ped_compra.i_dpc_cod_aphis, codAphis);
            itemDistribuicao.put(Mdl_Col_distrib_ped_compra.i_dpc_cod_ped_compra, codPedido);
            itemDistribuicao.put(Mdl_Col_distrib_ped_compra.i_dpc_cod_prod, item_filho.getCodProduto());

            // A code of 0 marks a distribution row that has no row yet; any other code updates the
            // row with that code.
            if (itemDistribuicao.getInteger(Mdl_Col_distrib_ped_compra.i_dpc_codigo) == 0) {
                Dao_Insert insertDistribuicao = new Dao_Insert(Mdl_Tables.distrib_ped_compra);
                insertDistribuicao.setPrimaryKey(Mdl_Col_distrib_ped_compra.i_dpc_codigo);
                insertDistribuicao.insert(itemDistribuicao);
            } else {
                Dao_Update updateDistribuicao = new Dao_Update(Mdl_Tables.distrib_ped_compra);
                updateDistribuicao.addWhere(null, Mdl_Col_distrib_ped_compra.i_dpc_codigo, Tipo_Operacao.IGUAL, itemDistribuicao.getInteger(Mdl_Col_distrib_ped_compra.i_dpc_codigo));
                updateDistribuicao.update(itemDistribuicao);
            }
        }
    }

    /**
     * Deletes the removed item's row and every row whose parent reference points at it, limited to
     * this order, so a parent with key 40 and children 41 and 42 referring to 40 are all deleted
     * together.
     */
    private void deleteItensPedido(ItemPedido item, int codPedido) throws NoQueryException {
        int codAphis = item.getInteger(Mdl_Col_aphiscompra.i_aph_ide);

        Dao_Delete delete_aphiscompra = new Dao_Delete(Mdl_Tables.aphiscompra);
        delete_aphiscompra.addWhere(null, Mdl_Col_aphiscompra.i_aph_ide_pedido, Tipo_Operacao.IGUAL, codPedido);
        // The parenthesis opened with AND_P and closed below groups the two key conditions, giving
        // order = codPedido AND (key = codAphis OR parent = codAphis).
        delete_aphiscompra.addWhere(Tipo_Condicao.AND_P, Mdl_Col_aphiscompra.i_aph_ide, Tipo_Operacao.IGUAL, codAphis);
        delete_aphiscompra.addWhere(Tipo_Condicao.OR, Mdl_Col_aphiscompra.i_aph_cod_ref_grade, Tipo_Operacao.IGUAL, codAphis);
        delete_aphiscompra.addFechaParanteses();
        delete_aphiscompra.delete();
    }

}
