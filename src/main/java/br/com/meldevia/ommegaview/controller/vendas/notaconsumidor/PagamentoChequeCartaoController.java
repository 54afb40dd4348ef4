/*
 * Collects the installments of a cheque or card payment in a sale note and hands the result back
 * to whoever opened the window. setClasse must run first: it binds the note and the payment form,
 * points indexPagamento at the last payment in the note's queue, and builds either the cheque
 * layout (Tipo 4) or the card layout (Tipo 5). Field edits, the calculate button and the
 * include/alter/delete dialogs all write into that payment through the note, and attLista reloads
 * the table and the remaining amount after each change. Continuing concludes the payment and sets
 * setarValores to true, while leaving reverses the last installment and sets it to false.
 */
package br.com.meldevia.ommegaview.controller.vendas.notaconsumidor;

import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Entidades;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Formas_Pagamento;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Parcelas;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.util.classes.Metodos;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.trollcomponent.combobox.ItemCombobox;
import br.com.meldevia.utilformatavalida.Formatacao;

import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.util.StringConverter;

/**
 * The window's outcome is read from getNota and getSetarValores after it closes.
 */
public class PagamentoChequeCartaoController extends Controller {
    
    @FXML
    private LabelValor<Double> lb_valorPagar;
    @FXML
    private LabelValor<Double> lb_totalRestante;
    @FXML
    private TextFieldValor<Integer> tf_dias;
    @FXML
    private TextFieldValor<Integer> tf_parcelas;
    @FXML
    private CheckBox chb_mesmoDia;
    @FXML
    private GridPane gp_camposCheque;
    @FXML
    private TextFieldValor<String> tf_documento;
    @FXML
    private ComboBoxValor<String, Grupo_Entidades> cb_entidade;
    @FXML
    private TextFieldValor<String> tf_agencia;
    @FXML
    private TextFieldValor<String> tf_conta;
    @FXML
    private GridPane gp_camposCartao;
    @FXML
    private TextFieldValor<String> tf_numeroAutorizacao;
    @FXML
    private ComboBoxValor<String, String> cb_bandeira;
    @FXML
    private MaterialButton btn_calcular;
    @FXML
    private CustomTableView<Grupo_Parcelas> tb_parcelas;
    @FXML
    private TableColumn<Grupo_Parcelas, Integer> tb_parcelas_col_numero;
    @FXML
    private TableColumn<Grupo_Parcelas, String> tb_parcelas_col_data;
    @FXML
    private TableColumn<Grupo_Parcelas, String> tb_parcelas_col_valor;
    @FXML
    private TableColumn<Grupo_Parcelas, String> tb_parcelas_col_documento;
    @FXML
    private TableColumn<Grupo_Parcelas, String> tb_parcelas_col_entidade;
    @FXML
    private TableColumn<Grupo_Parcelas, String> tb_parcelas_col_agencia;
    @FXML
    private TableColumn<Grupo_Parcelas, String> tb_parcelas_col_conta;
    @FXML
    private TableColumn<Grupo_Parcelas, String> tb_parcelas_col_numeroAutorizacao;
    @FXML
    private TableColumn<Grupo_Parcelas, String> tb_parcelas_col_bandeira;
    @FXML
    private MaterialButton btn_incluir;
    @FXML
    private MaterialButton btn_alterar;
    @FXML
    private MaterialButton btn_excluir;
    @FXML
    private MaterialButton btn_continuar;
    @FXML
    private MaterialButton btn_sair;
    
    /**
     * The sale note that owns every payment and installment; the include and alter dialogs can
     * replace it with the instance they return.
     */
    private Classe_Venda nota;
    private Grupo_Formas_Pagamento grupoFormasPagamento;
    /**
     * Tracks the table selection and is null when nothing is selected, which alterar and excluir
     * check before acting.
     */
    private Grupo_Parcelas grupoParcelasSelecionado;
    /**
     * Becomes true only when continuar concludes the payment, so the caller can tell a finished
     * payment from a cancelled one.
     */
    private boolean setarValores = false;
    /**
     * Starts at -1 so the text-field handlers ignore events that fire before setClasse has chosen
     * a payment.
     */
    private int indexPagamento = -1;
    /**
     * 4 selects the cheque layout and 5 the card layout; validation and the dialog choice branch
     * on the same value.
     */
    private int grupoFormasPagamentoTipo;
    
    @Override
    public void init() {
    }
    
    public Classe_Venda getNota() {
        return nota;
    }
    
    public boolean getSetarValores() {
        return setarValores;
    }
    
    /**
     * Must be called after the FXML fields are injected, because it fills the labels and fields
     * and picks the layout.
     */
    public void setClasse(Classe_Venda classe_venda, Grupo_Formas_Pagamento grupo_formas_pagamento) {
        nota = classe_venda;
        grupoFormasPagamento = grupo_formas_pagamento;
        
        // The payment being edited is the most recent one in the note's queue; with three payments
        // queued the index is 2.
        indexPagamento = nota.Get_Pagamento_Queue().size() - 1;
        
        grupoFormasPagamentoTipo = grupo_formas_pagamento.Tipo;
        // The amount to pay comes from the note, and the remaining amount is that total minus what
        // is already split; for example, 500.00 to pay with 200.00 already split shows 300.00
        // remaining.
        lb_valorPagar.setValor(nota.Get_Total_Parcelar_Pagamento(indexPagamento));
        lb_totalRestante.setValor(nota.Get_Total_Parcelar_Pagamento(indexPagamento)
                - nota.Get_Total_Parcelado_Pagamento(indexPagamento));
        tf_dias.setValor(nota.Get_Dias_Parcelas_Pagamento(indexPagamento));
        tf_parcelas.setValor(nota.Get_Numero_Parcelas_Pagamento(indexPagamento));
        
        // Pushes the checkbox's current state into the payment before any installment is
        // calculated.
        setMesmoDia();
        
        if (grupoFormasPagamentoTipo == 4) {
            iniciarTelaCheque();
        } else if (grupoFormasPagamentoTipo == 5) {
            iniciarTelaCartao();
        }
    }
    
    /**
     * Leaving without concluding reverses the payment's last installment, and the window closes
     * only if that reversal succeeds; otherwise the error is shown and the window stays open.
     */
    @Override
    public void close() {
        if (nota.Estorna_Ultima_parcela_Pagamento()) {
            setarValores = false;
            super.close();
        } else {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Erro ao estornar.\nErro: " + nota.Get_Error()
                            + "\nFunção: " + nota.Get_Error_Function());
        }
    }
    
    @Override
    protected void iniciarTabelas() {
        // The two card columns show Documento and Conta because in card mode the authorization
        // number is stored as the document and the card brand as the account.
        tb_parcelas_col_numero.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().Numero));
        tb_parcelas_col_data.setCellValueFactory(cellData -> new SimpleObjectProperty<>(Formatacao.DATA_PARA_DD_MM_AAAA.formata(cellData.getValue().Vencimento.toString())));
        tb_parcelas_col_valor.setCellValueFactory(cellData -> new SimpleObjectProperty<>(Formatacao.VALOR.formata(2, cellData.getValue().Valor)));
        tb_parcelas_col_documento.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().Documento));
        tb_parcelas_col_entidade.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().Nome_Entidade));
        tb_parcelas_col_agencia.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().Agencia));
        tb_parcelas_col_conta.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().Conta));
        tb_parcelas_col_numeroAutorizacao.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().Documento));
        tb_parcelas_col_bandeira.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().Conta));
        
        // A cleared selection delivers a null newValue, so the field becomes null and the
        // selection-dependent actions refuse to run.
        tb_parcelas.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            try {
                grupoParcelasSelecionado = newValue;
            } catch (NullPointerException ex) {
                grupoParcelasSelecionado = null;
            }
        });
        
        tb_parcelas.setAjusteAutomatico();
    }
    
    /**
     * Combo and checkbox changes are written to the payment as soon as they happen, not when the
     * user continues.
     */
    @Override
    protected void iniciarComponentes() {
        cb_entidade.setOnAction((action) -> {
            setEntidade();
        });
        
        cb_bandeira.setOnAction((action) -> {
            setBandeira();
        });
        
        chb_mesmoDia.setOnAction((action) -> {
            setMesmoDia();
        });
        
        lb_valorPagar.setFormatacao(Formatacao.REAIS, 2);
        lb_totalRestante.setFormatacao(Formatacao.REAIS, 2);
        
        // Both labels show zero until setClasse loads the real amounts.
        lb_valorPagar.setValor(0d);
        lb_totalRestante.setValor(0d);
    }
    
    /**
     * Each action is bound to a button and a function key, and ESC also leaves through close, so
     * it reverses the last installment too.
     */
    @Override
    protected void iniciarBotoes() {
        addButton(btn_calcular, this::calcular, KeyCode.F4);
        addButton(btn_continuar, this::continuar, KeyCode.F5);
        addButton(btn_incluir, this::incluir, KeyCode.F6);
        addButton(btn_alterar, this::alterar, KeyCode.F7);
        addButton(btn_excluir, this::excluir, KeyCode.F8);
        
        addButton(btn_sair, this::close, KeyCode.F12, KeyCode.ESCAPE);
        
        btn_alterar.setVisible(false);
    }
    
    /**
     * Days and installment count are written on the field's action, while the text fields are
     * written when they lose focus.
     */
    @Override
    protected void iniciarTextFields() {
        tf_dias.setAction(() -> {
            if (indexPagamento >= 0) {
                setDias();
            }
        });
        
        tf_parcelas.setAction(() -> {
            if (indexPagamento >= 0) {
                setParcelas();
            }
        });
        
        // These fields start as empty strings so the setters called during layout setup store
        // empty values and the isEmpty checks never see null.
        tf_documento.setValor("");
        tf_agencia.setValor("");
        tf_conta.setValor("");
        
        tf_documento.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                if (indexPagamento >= 0) {
                    setDocumento();
                }
            }
        });
        
        tf_agencia.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                if (indexPagamento >= 0) {
                    setAgencia();
                }
            }
        });
        
        tf_conta.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                if (indexPagamento >= 0) {
                    setConta();
                }
            }
        });
        
        tf_numeroAutorizacao.setValor("");
        
        tf_numeroAutorizacao.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                if (indexPagamento >= 0) {
                    setNumeroAutorizacao();
                }
            }
        });
    }
    
    /**
     * With an empty table the whole amount is shown as remaining; otherwise the note is asked
     * again, so the label follows whatever the dialogs or deletions changed.
     */
    private void totalRestante() {
        if (tb_parcelas.getItems().isEmpty()) {
            lb_totalRestante.setValor(lb_valorPagar.getValor());
        } else {
            lb_totalRestante.setValor(nota.Get_Total_Parcelar_Pagamento(indexPagamento)
                    - nota.Get_Total_Parcelado_Pagamento(indexPagamento));
        }
    }
    
    /**
     * Validates the installment list, then asks the note to conclude the payment.
     */
    private void continuar() {
        if (tb_parcelas.getItems().isEmpty()) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("A lista de parcelas não pode estar vazia.");
            return;
        }
        
        for (int i = 0; i < tb_parcelas.getItems().size(); i++) {
            // Both layouts are checked through Documento because the card authorization number is
            // also written there.
            if (tb_parcelas.getItems().get(i).Documento.isEmpty()) {
                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait("A parcela %d não pode conter Documento vazio.".formatted(tb_parcelas.getItems().get(i).Numero));
                return;
            }
        }
        
        if (!nota.Conclui_Pagamento()) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Erro ao concluir pagamento.\nErro: " + nota.Get_Error()
                            + "\nFunção: " + nota.Get_Error_Function());
        } else {
            setarValores = true;
            // super.close is used rather than close, so the installments are kept instead of being
            // reversed.
            super.close();
        }
    }
    
    /**
     * The cheque layout needs a document and the card layout an authorization number before the
     * note is asked to split the payment; the values it splits with are the ones already pushed by
     * the field handlers.
     */
    private void calcular() {
        if (grupoFormasPagamentoTipo == 4) {
            if (tf_documento.getValor().isEmpty()) {
                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait("O Documento não pode estar vazio.");
                return;
            }
        } else if (grupoFormasPagamentoTipo == 5) {
            if (tf_numeroAutorizacao.getValor().isEmpty()) {
                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait("O Número de Autorização não pode estar vazio.");
                return;
            }
        }

        if (nota.Calcula_Parcelas_Pagamento()) {
            attLista();
        } else {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Erro ao calcular parcelas.\nErro: " + nota.Get_Error()
                            + "\nFunção: " + nota.Get_Error_Function());
        }
    }
    
    /**
     * The table is rebuilt from the note instead of being edited in place, so it shows exactly
     * what the note holds after each change.
     */
    private void attLista() {
        tb_parcelas.getItems().clear();
        tb_parcelas.getItems().addAll(nota.Get_Ultima_Parcela_Queue());
        // Selecting the first row also sets grupoParcelasSelecionado through the listener, so
        // alter and delete have a target right away.
        tb_parcelas.getSelectionModel().selectFirst();
        tb_parcelas.refresh();
        
        totalRestante();
    }
    
    /**
     * Writes the day interval between installments; a rejected value is reported but the field
     * keeps what the user typed.
     */
    private void setDias() {
        if (!nota.Set_Dias_Parcelas_Pagamento(indexPagamento, tf_dias.getValor())) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Erro ao setar mesmo dia.\nErro: " + nota.Get_Error()
                            + "\nFunção: " + nota.Get_Error_Function());
        }
    }
    
    private void setDocumento() {
        if (!nota.Set_Documento_Pagamento(indexPagamento, tf_documento.getValor())) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Erro ao setar documento.\nErro: " + nota.Get_Error()
                            + "\nFunção: " + nota.Get_Error_Function());
        }
    }
    
    private void setAgencia() {
        if (!nota.Set_Agencia_Pagamento(indexPagamento, tf_agencia.getValor())) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Erro ao setar agencia.\nErro: " + nota.Get_Error()
                            + "\nFunção: " + nota.Get_Error_Function());
        }
    }
    
    /**
     * Writes the number of installments that calcular will split the payment into.
     */
    private void setParcelas() {
        if (!nota.Set_Numero_Parcelas_Pagamento(indexPagamento, tf_parcelas.getValor())) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Erro ao setar numero de pagamentos.\nErro: " + nota.Get_Error()
                            + "\nFunção: " + nota.Get_Error_Function());
        }
    }
    
    /**
     * Writes the checkbox state into the payment.
     */
    private void setMesmoDia() {
        if (!nota.Set_Dia_Mes_Pagamento(indexPagamento, chb_mesmoDia.isSelected())) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Erro ao setar mesmo dia.\nErro: " + nota.Get_Error()
                            + "\nFunção: " + nota.Get_Error_Function());
        }
    }
    
    /**
     * Code and name are written as two separate calls, and the name is written only if the code
     * was accepted.
     */
    private void setEntidade() {
        // Expects an entity to be selected; iniciarTelaCheque falls back to the "NENHUMA" entry so
        // a value is there from the start.
        if (!nota.Set_Codigo_Entidade_Pagamento(indexPagamento, cb_entidade.getValue().getValue().Codigo)) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Erro ao setar entidade.\nErro: " + nota.Get_Error()
                            + "\nFunção: " + nota.Get_Error_Function());
        } else if (!nota.Set_Nome_Entidade_Pagamento(indexPagamento, cb_entidade.getValue().getValue().Nome)) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Erro ao setar entidade.\nErro: " + nota.Get_Error()
                            + "\nFunção: " + nota.Get_Error_Function());
        }
    }
    
    private void setConta() {
        if (!nota.Set_Conta_Pagamento(indexPagamento, tf_conta.getValor())) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Erro ao setar conta.\nErro: " + nota.Get_Error()
                            + "\nFunção: " + nota.Get_Error_Function());
        }
    }
    
    /**
     * The authorization number goes through the document setter, which is why continuar and the
     * table read it as Documento.
     */
    private void setNumeroAutorizacao() {
        if (!nota.Set_Documento_Pagamento(indexPagamento, tf_numeroAutorizacao.getValor())) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Erro ao setar número da autorização.\nErro: " + nota.Get_Error()
                            + "\nFunção: " + nota.Get_Error_Function());
        }
    }
    
    /**
     * The card brand is stored through the account setter and shown in the brand column from
     * Conta.
     */
    private void setBandeira() {
        if (!nota.Set_Conta_Pagamento(indexPagamento, cb_bandeira.getSelectedValue())) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Erro ao setar bandeira.\nErro: " + nota.Get_Error()
                            + "\nFunção: " + nota.Get_Error_Function());
        }
    }
    
    /**
     * Opens the entry dialog again after each saved installment until nothing remains or the user
     * cancels; for example, with 100.00 remaining, entries of 60.00 and 40.00 bring the remaining
     * amount to zero and end the loop.
     */
    private void incluir() {
        if (lb_totalRestante.getValor() > 0) {
            while (lb_totalRestante.getValor() > 0) {
                if (grupoFormasPagamentoTipo == 4) {
                    // The dialog opens on this window's stage; setarValores on it reports whether
                    // the user saved.
                    var cadastro = setTela(CadastroPagamentoChequeController.class, getStage(), false);
                    
                    // The cheque dialog receives the selected entity as a default and null because
                    // a new installment is being created.
                    cadastro.showAndWait(nota, indexPagamento, cb_entidade.getValue().getValue(), null);
                    
                    if (cadastro.setarValores()) {
                        // The dialog returns the note it changed, which replaces this window's
                        // note before the table and remaining amount are reloaded.
                        nota = cadastro.getClasse();
                        attLista();
                    } else {
                        // A cancelled dialog stops the loop even though some amount is still
                        // unsplit.
                        break;
                    }
                    
                } else if (grupoFormasPagamentoTipo == 5) {
                    var cadastro = setTela(CadastroPagamentoCartaoController.class, getStage(), false);
                    
                    // The card dialog takes no entity, only the note, the payment index and null
                    // for a new installment.
                    cadastro.showAndWait(nota, indexPagamento, null);
                    
                    if (cadastro.setarValores()) {
                        nota = cadastro.getClasse();
                        attLista();
                    } else {
                        break;
                    }
                }
            }
            
        } else {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Não há valor restante para incluir o lançamento.");
        }
    }
    
    /**
     * Opens the same dialogs as incluir but passes the selected installment so it is edited
     * instead of created; the button is hidden, so this runs through its F7 binding.
     */
    private void alterar() {
        if (grupoParcelasSelecionado != null) {
            if (grupoFormasPagamentoTipo == 4) {
                var cadastro = setTela(CadastroPagamentoChequeController.class, getStage(), false);

                cadastro.showAndWait(nota, indexPagamento, cb_entidade.getValue().getValue(), grupoParcelasSelecionado);

                if (cadastro.setarValores()) {
                    nota = cadastro.getClasse();
                    attLista();
                }
            } else if (grupoFormasPagamentoTipo == 5) {
                var cadastro = setTela(CadastroPagamentoCartaoController.class, getStage(), false);

                cadastro.showAndWait(nota, indexPagamento, grupoParcelasSelecionado);

                if (cadastro.setarValores()) {
                    nota = cadastro.getClasse();
                    attLista();
                }
            }
        } else {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Nenhuma parcela selecionada.");
        }
    }
    
    /**
     * The installment is reversed by its Numero, and the table reloads only on success so a failed
     * reversal leaves the list unchanged.
     */
    private void excluir() {
        if (grupoParcelasSelecionado != null) {
            if (!nota.Estorna_Parcela_Pagamento(grupoParcelasSelecionado.Numero)) {
                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait("Erro ao estornar parcela do pagamento.\nErro: " + nota.Get_Error()
                                + "\nFunção: " + nota.Get_Error_Function());
            } else {
                attLista();
            }
        } else {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Nenhuma parcela selecionada.");
        }
    }
    
    /**
     * Sets up the cheque layout, hides the card columns, fills the entity combo and writes the
     * starting field values into the payment.
     */
    private void iniciarTelaCheque() {
        setTitulo("Pagamento Cheque");
        gp_camposCartao.setVisible(false);
        gp_camposCheque.setVisible(true);
        
        tb_parcelas_col_numeroAutorizacao.setVisible(false);
        tb_parcelas_col_bandeira.setVisible(false);
        
        // A code-0 "NENHUMA" entry is added first so there is always a choice meaning no entity.
        Grupo_Entidades grupoZerado = new Grupo_Entidades();
        grupoZerado.Codigo = 0;
        grupoZerado.Nome = "NENHUMA";
        
        cb_entidade.add(grupoZerado.Nome, grupoZerado);
        
        // ADICIONA O RESTANTE
        nota.Get_Entidade_Queue().forEach((entidade) -> {
            cb_entidade.add(entidade.Nome, entidade);
        });
        
        // Items are shown as a three-digit code and the name, so code 7 named "BANCO" reads "007 |
        // BANCO".
        cb_entidade.setConverter(new StringConverter<>() {
            @Override
            public String toString(ItemCombobox<String, Grupo_Entidades> object) {
                return String.format("%03d", object.getValue().Codigo) + " | " + object.getValue().Nome;
            }
            
            @Override
            public ItemCombobox<String, Grupo_Entidades> fromString(String string) {
                // Only the display direction is implemented; turning typed text back into an item
                // is not supported.
                throw new UnsupportedOperationException("Not supported yet.");
            }
        });
        
        // Preselects the entity set on the payment form when it is in the note's list. If it is
        // not found, the "NENHUMA" entry is selected instead.
        if (grupoFormasPagamento.Codigo_Entidade > 0) {
            // The labeled break stops at the first entity with the matching code, so duplicates in
            // the queue are not examined.
            search:
            for (Grupo_Entidades entidade : nota.Get_Entidade_Queue()) {
                if (entidade.Codigo == grupoFormasPagamento.Codigo_Entidade) {
                    if (!nota.Set_Codigo_Entidade_Pagamento(indexPagamento, entidade.Codigo)) {
                        MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao setar entidade.\nErro: " + nota.Get_Error()
                                        + "\nFunção: " + nota.Get_Error_Function());
                    } else if (!nota.Set_Nome_Entidade_Pagamento(indexPagamento, entidade.Nome)) {
                        MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao setar entidade.\nErro: " + nota.Get_Error()
                                        + "\nFunção: " + nota.Get_Error_Function());
                    } else {
                        cb_entidade.selectValue(entidade);
                    }
                    
                    break search;
                }
            }
        } else {
            cb_entidade.selectValue(grupoZerado);
        }
        
        // Covers a code that is not in the list or a failed write, both of which leave the combo
        // without a value.
        if (cb_entidade.getValue() == null) {
            cb_entidade.selectValue(grupoZerado);
        }
        
        // Writes the empty starting values and the selected entity into the payment so it matches
        // what the screen shows.
        setDocumento();
        setAgencia();
        setConta();
        setEntidade();
    }
    
    /**
     * Sets up the card layout, hides the cheque columns, writes an empty authorization number and
     * the initial brand into the payment.
     */
    private void iniciarTelaCartao() {
        setTitulo("Pagamento Cartão");
        gp_camposCheque.setVisible(false);
        gp_camposCartao.setVisible(true);
        
        tb_parcelas_col_documento.setVisible(false);
        tb_parcelas_col_entidade.setVisible(false);
        tb_parcelas_col_agencia.setVisible(false);
        tb_parcelas_col_conta.setVisible(false);
        
        tf_numeroAutorizacao.setValor("");
        setNumeroAutorizacao();
        
        // The brand combo is filled by the shared helper before setBandeira reads its selected
        // value.
        Metodos.iniciarComboboxBandeiras(cb_bandeira);
        setBandeira();
    }
    
}
