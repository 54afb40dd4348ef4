/*
 * Drives the dialog that splits the last payment queued on a Venda2Global into cheque or card
 * installments. setClasse must run first: it stores the nota and FormaPagamento, points
 * indexPagamento at the last entry of the payment queue, fills the labels and fields from that
 * entry, and shows either the cheque fields or the card fields according to the payment type code.
 * Field edits are written straight into the nota at that index when a field loses focus or a combo
 * item is picked. calcular, incluir and excluir change the installments held by the nota, and
 * attLista then rebuilds the table from it. continuar concludes the payment and closes with
 * setarValores true; close calls Estorna_Ultima_parcela_Pagamento and leaves it false, and the
 * caller reads getSetarValores to tell which happened.
 */
package br.com.meldevia.ommegaview.controller.vendas.notaconsumidor;

import br.com.meldevia.ommegavenda.Venda2Global;
import br.com.meldevia.ommegavenda.venda.estruturas.Entidade;
import br.com.meldevia.ommegavenda.venda.estruturas.FormaPagamento;
import br.com.meldevia.ommegavenda.venda.estruturas.Grupo_Parcelas;
import br.com.meldevia.ommegavenda.venda.estruturas.TipoPagamento;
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
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.util.StringConverter;

/**
 * Only the TipoPagamento cheque and cartao codes are handled; for any other code setClasse shows
 * neither field group.
 */
public class PagamentoChequeCartaoNovaController extends Controller {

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
    private ComboBoxValor<String, Entidade> cb_entidade;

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

    //CAMPOS
    private Venda2Global nota;

    /**
     * The field has the same name as its type. Java resolves an ambiguous simple name to the
     * variable, so FormaPagamento.Tipo and FormaPagamento.Codigo_Entidade read this field or the
     * setClasse parameter, not static members.
     */
    private FormaPagamento FormaPagamento;

    /**
     * Updated by the selection listener in iniciarTabelas. It is null when no row is selected, and
     * alterar and excluir check for that.
     */
    private Grupo_Parcelas grupoParcelasSelecionado;

    /**
     * The caller reads this through getSetarValores. It becomes true only after Conclui_Pagamento
     * succeeds in continuar, and close sets it back to false.
     */
    private boolean setarValores = false;

    /**
     * Position of the payment being split within the nota's payment queue. It stays -1 until
     * setClasse runs, and the text-field handlers skip writing to the nota while it is negative.
     * For example, a queue holding three payments gives index 2.
     */
    private int indexPagamento = -1;

    /**
     * Compared with the cheque and cartao codes to choose the visible fields, the validation in
     * calcular and the registration dialog opened by incluir.
     */
    private int grupoFormasPagamentoTipo;

    @Override
    public void init() {

    }

    //MÉTODOS GETTERS
    public Venda2Global getNota() {
        return nota;
    }

    public boolean getSetarValores() {
        return setarValores;
    }

    /**
     * The payment to split is taken as the last one queued. indexPagamento is computed before any
     * nota call that takes it. setMesmoDia pushes the checkbox state so the nota matches the
     * screen before the type-specific setup runs.
     */
    public void setClasse(Venda2Global nota, FormaPagamento FormaPagamento) {
        this.nota = nota;
        this.FormaPagamento = FormaPagamento;

        indexPagamento = this.nota.Get_Pagamento_Queue().size() - 1;

        grupoFormasPagamentoTipo = FormaPagamento.Tipo.getCodigo();

        lb_valorPagar.setValor(this.nota.Get_Total_Parcelar_Pagamento(indexPagamento).toDouble());
        // Remaining is the total to split minus the amount already split. For example, 300.00 to
        // split with 100.00 already split shows 200.00.
        lb_totalRestante.setValor(this.nota.Get_Total_Parcelar_Pagamento(indexPagamento).subtrair(this.nota.Get_Total_Parcelado_Pagamento(indexPagamento)).toDouble());

        tf_dias.setValor(this.nota.Get_Dias_Parcelas_Pagamento(indexPagamento));

        tf_parcelas.setValor(this.nota.Get_Numero_Parcelas_Pagamento(indexPagamento));

        setMesmoDia();

        if (grupoFormasPagamentoTipo == TipoPagamento.cheque.getCodigo()) {
            iniciarTelaCheque();
        } else if (grupoFormasPagamentoTipo == TipoPagamento.cartao.getCodigo()) {
            iniciarTelaCartao();
        }
    }

    /**
     * Bound to Sair, F12 and Esc. If Estorna_Ultima_parcela_Pagamento throws, the error is shown
     * and super.close is skipped, so the window stays open.
     */
    @Override
    public void close() {
        try {
            nota.Estorna_Ultima_parcela_Pagamento();
            System.out.println("CAIU_CLOSE_NOVO");
            setarValores = false;
            super.close();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao estornar: %s", ex);
        }
    }

    @Override
    protected void iniciarTabelas() {
        // Each factory reads the Grupo_Parcelas field directly into a new unbound property. Cells
        // therefore change only when the items change or the table is refreshed, which is why
        // attLista calls refresh.
        tb_parcelas_col_numero.setCellValueFactory((CellDataFeatures<Grupo_Parcelas, Integer> cellData) -> new SimpleObjectProperty(cellData.getValue().Numero));

        // The due date's toString result goes to the DATA_PARA_DD_MM_AAAA formatter for display.
        // Values in the next column are shown with two decimals.
        tb_parcelas_col_data.setCellValueFactory((CellDataFeatures<Grupo_Parcelas, String> cellData) -> new SimpleObjectProperty(Formatacao.DATA_PARA_DD_MM_AAAA.formata(cellData.getValue().Vencimento.toString())));

        tb_parcelas_col_valor.setCellValueFactory((CellDataFeatures<Grupo_Parcelas, String> cellData) -> new SimpleObjectProperty(Formatacao.VALOR.formata(2, cellData.getValue().Valor_Parcela)));

        tb_parcelas_col_documento.setCellValueFactory((CellDataFeatures<Grupo_Parcelas, String> cellData) -> new SimpleObjectProperty(cellData.getValue().Documento));

        tb_parcelas_col_entidade.setCellValueFactory((CellDataFeatures<Grupo_Parcelas, String> cellData) -> new SimpleObjectProperty(cellData.getValue().Nome_Entidade));

        tb_parcelas_col_agencia.setCellValueFactory((CellDataFeatures<Grupo_Parcelas, String> cellData) -> new SimpleObjectProperty(cellData.getValue().Agencia));

        tb_parcelas_col_conta.setCellValueFactory((CellDataFeatures<Grupo_Parcelas, String> cellData) -> new SimpleObjectProperty(cellData.getValue().Conta));

        // No cartão, o número de autorização fica em Documento e a bandeira em Conta
        tb_parcelas_col_numeroAutorizacao.setCellValueFactory((CellDataFeatures<Grupo_Parcelas, String> cellData) -> new SimpleObjectProperty(cellData.getValue().Documento));

        tb_parcelas_col_bandeira.setCellValueFactory((CellDataFeatures<Grupo_Parcelas, String> cellData)
                -> new SimpleObjectProperty(cellData.getValue().Conta));

        // Keeps grupoParcelasSelecionado in step with the table. newValue is null when the
        // selection is cleared, for example when attLista clears the items, so a stale row is
        // never kept.
        tb_parcelas.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            try {
                grupoParcelasSelecionado = newValue;
            } catch (NullPointerException e) {
                grupoParcelasSelecionado = null;
            }
        });
        tb_parcelas.setAjusteAutomatico();
    }

    @Override
    protected void iniciarComponentes() {
        // Picking an entity or a brand, or toggling the same-day checkbox, writes straight into
        // the nota at indexPagamento.
        cb_entidade.setOnAction(event -> {
            setEntidade();
        });

        cb_bandeira.setOnAction(event -> {
            setBandeira();
        });

        chb_mesmoDia.setOnAction(event -> {
            setMesmoDia();
        });

        // Both labels show reais with two decimals and read zero until setClasse fills them.
        lb_valorPagar.setFormatacao(Formatacao.REAIS, 2);
        lb_totalRestante.setFormatacao(Formatacao.REAIS, 2);
        lb_valorPagar.setValor(0.0d);
        lb_totalRestante.setValor(0.0d);
    }

    @Override
    protected void iniciarBotoes() {
        // Shortcuts are F4 calculate, F5 continue, F6 include, F8 delete, and F12 or Esc close.
        // Alterar has no shortcut and is hidden.
        addButton(btn_calcular, this::calcular, KeyCode.F4);
        addButton(btn_continuar, this::continuar, KeyCode.F5);
        addButton(btn_incluir, this::incluir, KeyCode.F6);
        addButton(btn_alterar, this::alterar);
        addButton(btn_excluir, this::excluir, KeyCode.F8);
        addButton(btn_sair, this::close, KeyCode.F12, KeyCode.ESCAPE);

        btn_alterar.setVisible(false);
    }

    @Override
    protected void iniciarTextFields() {
        // Days and installment count are written when the field fires its action. The index guard
        // stops this from running before setClasse has set indexPagamento.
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

        tf_documento.setValor("");

        tf_agencia.setValor("");

        tf_conta.setValor("");

        // Text fields write to the nota when they lose focus (newValue false), not on every
        // keystroke.
        tf_documento.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue && indexPagamento >= 0) {
                setDocumento();
            }
        });

        tf_agencia.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue && indexPagamento >= 0) {
                setAgencia();
            }
        });

        tf_conta.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue && indexPagamento >= 0) {
                setConta();
            }
        });

        // The authorization number is also written through Set_Documento_Pagamento, the same slot
        // tf_documento uses. Only one of the two field groups is visible for a given payment type.
        tf_numeroAutorizacao.setValor("");

        tf_numeroAutorizacao.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue && indexPagamento >= 0) {
                setNumeroAutorizacao();
            }
        });

    }

    //MÉTODOS INTERNOS
    private void totalRestante() {
        if (tb_parcelas.getItems().isEmpty()) {
            lb_totalRestante.setValor(lb_valorPagar.getValor());
        } else {
            lb_totalRestante.setValor(nota.Get_Total_Parcelar_Pagamento(indexPagamento).subtrair(nota.Get_Total_Parcelado_Pagamento(indexPagamento)).toDouble());
        }
    }

    /**
     * Requires at least one row, and every row must have a non-empty Documento; for card rows that
     * slot holds the authorization number. The first offending installment number is reported. If
     * Conclui_Pagamento throws, its message is shown and the dialog stays open.
     */
    private void continuar() {
        if (tb_parcelas.getItems().isEmpty()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("A lista de parcelas não pode estar vazia.");
            return;
        }

        for (int i = 0; i < tb_parcelas.getItems().size(); i++) {
            if (tb_parcelas.getItems().get(i).Documento.isEmpty()) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("A parcela %d não pode conter Documento vazio.".formatted(tb_parcelas.getItems().get(i).Numero));
                return;
            }
        }
        try {
            nota.Conclui_Pagamento();
            setarValores = true;
            super.close();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex.getMessage());
        }
    }

    /**
     * Checks that the on-screen document field (cheque) or authorization field (card) is not empty
     * before asking the nota to compute the installments. The table is then rebuilt from the
     * nota's result.
     */
    private void calcular() {
        if (grupoFormasPagamentoTipo == TipoPagamento.cheque.getCodigo()) {
            if (tf_documento.getValor().isEmpty()) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("O Documento não pode estar vazio.");
                return;
            }
        } else if (grupoFormasPagamentoTipo == TipoPagamento.cartao.getCodigo()) {
            if (tf_numeroAutorizacao.getValor().isEmpty()) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("O Número de Autorização não pode estar vazio.");
                return;
            }
        }

        try {
            nota.Calcula_Parcelas_Pagamento();
            attLista();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao calcular parcelas. %s", ex);
        }
    }

    /**
     * Replaces every row with Get_Ultima_Parcela_Queue. It selects the first row so
     * grupoParcelasSelecionado is set whenever rows exist, refreshes the unbound cells and
     * recomputes the remaining amount. Every action that changes installments ends here.
     */
    private void attLista() {
        try {
            tb_parcelas.getItems().clear();
            tb_parcelas.getItems().addAll(nota.Get_Ultima_Parcela_Queue());
            tb_parcelas.getSelectionModel().selectFirst();
            tb_parcelas.refresh();
            totalRestante();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro no AttLista. %s", ex);
        }
    }

    /**
     * Each setter below writes one value of the payment at indexPagamento. A failure is shown in a
     * dialog and not passed on, so the screen and the nota can disagree after an error.
     */
    private void setDias() {
        try {
            nota.Set_Dias_Parcelas_Pagamento(indexPagamento, tf_dias.getValor());
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar mesmo dia. %s", ex);
        }
    }

    private void setDocumento() {
        try {
            nota.Set_Documento_Pagamento(indexPagamento, tf_documento.getValor());
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar documento.");
        }
    }

    private void setAgencia() {
        try {
            nota.Set_Agencia_Pagamento(indexPagamento, tf_agencia.getValor());
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar agencia. %s", ex);
        }
    }

    private void setParcelas() {
        try {
            nota.Set_Numero_Parcelas_Pagamento(indexPagamento, tf_parcelas.getValor());
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar numero de pagamentos: %s", ex);
        }
    }

    private void setMesmoDia() {
        try {
            nota.Set_Dia_Mes_Pagamento(indexPagamento, chb_mesmoDia.isSelected());
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar mesmo dia: %s", ex);
        }
    }

    /**
     * The code and the name of the selected entity are written as two separate calls. The NENHUMA
     * placeholder writes code 0.
     */
    private void setEntidade() {
        try {
            nota.Set_Codigo_Entidade_Pagamento(indexPagamento, cb_entidade.getValue().getValue().Codigo);
            nota.Set_Nome_Entidade_Pagamento(indexPagamento, cb_entidade.getValue().getValue().Nome);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar entidade. %s".formatted(ex));
        }
    }

    private void setConta() {
        try {
            nota.Set_Conta_Pagamento(indexPagamento, tf_conta.getValor());
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("erro ao setar conta. %s", ex);
        }
    }

    /**
     * For card payments the authorization number is stored in the Documento slot, which is what
     * continuar checks on each row.
     */
    private void setNumeroAutorizacao() {
        try {
            nota.Set_Documento_Pagamento(indexPagamento, tf_numeroAutorizacao.getValor());
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("erro ao setar numero da autorização: %s", ex);
        }
    }

    /**
     * The selected brand is stored in the Conta slot of the payment.
     */
    private void setBandeira() {
        try {
            nota.Set_Conta_Pagamento(indexPagamento, cb_bandeira.getSelectedValue());
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("erro ao setar numero da autorização: %s", ex);
        }
    }

    /**
     * Opens the registration dialog again and again while the remaining amount is above zero. Each
     * confirmed entry replaces nota with the dialog's result, and attLista recomputes the
     * remaining amount, so the loop ends when nothing is left or the user cancels. For example,
     * with 300.00 remaining, adding 100.00 and then 200.00 opens exactly two dialogs. The cheque
     * dialog receives the selected entity.
     */
    private void incluir() {
        CadastroPagamentoChequeNovaController cadastro;
        if (lb_totalRestante.getValor() > 0) {
            while (lb_totalRestante.getValor() > 0) {
                if (grupoFormasPagamentoTipo == TipoPagamento.cheque.getCodigo()) {
                    cadastro = setTela(CadastroPagamentoChequeNovaController.class, getStage(), false);
                    cadastro.showAndWait(nota, indexPagamento, cb_entidade.getValue().getValue(), null);
                    if (cadastro.setarValores()) {
                        nota = cadastro.getClasse();
                        attLista();
                    } else {
                        break;
                    }
                } else if (grupoFormasPagamentoTipo == TipoPagamento.cartao.getCodigo()) {
                    CadastroPagamentoCartaoNovaController cadastroCartao = setTela(CadastroPagamentoCartaoNovaController.class, getStage(), false);
                    cadastroCartao.showAndWait(nota, indexPagamento, null);
                    if (cadastroCartao.setarValores()) {
                        nota = cadastroCartao.getClasse();
                        attLista();
                    } else {
                        break;
                    }
                }
            }
        } else {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Não há valor restante para incluir o lançamento.");
        }
    }

    /**
     * A selected row is required; without one a warning is shown.
     */
    private void alterar() {
        if (grupoParcelasSelecionado != null) {
            if (grupoFormasPagamentoTipo == TipoPagamento.cheque.getCodigo()) {

            } else if (grupoFormasPagamentoTipo == TipoPagamento.cartao.getCodigo()) {

            }
        } else {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhuma parcela selecionada.");
        }
    }

    /**
     * Reverses the selected installment in the nota by its Numero, then rebuilds the table.
     * Rebuilding reselects the first row, if any.
     */
    private void excluir() {
        if (grupoParcelasSelecionado != null) {
            try {
                nota.Estorna_Parcela_Pagamento(grupoParcelasSelecionado.Numero);
                attLista();
            } catch (Exception ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao estornar parcela do pagamento. %s", ex);
            }
        } else {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhuma parcela selecionada.");
        }
    }

    /**
     * Fills the entity combo with a code-0 placeholder first, then the nota's entities. It
     * preselects the payment's own entity when Codigo_Entidade is above zero and found, and
     * otherwise the placeholder. It then pushes the current field values and the selected entity
     * into the nota so the nota matches the screen.
     */
    private void iniciarTelaCheque() {
        setTitulo("Pagamento Cheque");

        gp_camposCartao.setVisible(false);
        gp_camposCheque.setVisible(true);

        tb_parcelas_col_numeroAutorizacao.setVisible(false);
        tb_parcelas_col_bandeira.setVisible(false);

        // The converter below shows this placeholder as "000 | NENHUMA".
        Entidade grupoZerado = new Entidade();
        grupoZerado.Codigo = 0;
        grupoZerado.Nome = "NENHUMA";
        cb_entidade.add(grupoZerado.Nome, grupoZerado);
        cb_entidade.selectFirst();
        nota.getEntidades().forEach(entidade -> {
            cb_entidade.add(entidade.Nome, entidade);
        });

        // Only toString is used for display. Code 7 is shown as "007 | " followed by the name, and
        // fromString throws.
        cb_entidade.setConverter(new StringConverter<ItemCombobox<String, Entidade>>() {
            @Override
            public String toString(ItemCombobox<String, Entidade> obj) {
                return String.format("%03d", obj.getValue().Codigo) + " | " + obj.getValue().Nome;
            }

            @Override
            public ItemCombobox<String, Entidade> fromString(String string) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        });

        // Stops at the first entity whose code matches. If none matches, the combo keeps the
        // placeholder chosen by selectFirst.
        if (FormaPagamento.Codigo_Entidade > 0) {
            for (Entidade entidade : nota.getEntidades()) {
                if (entidade.Codigo == FormaPagamento.Codigo_Entidade) {
                    try {
                        nota.Set_Codigo_Entidade_Pagamento(indexPagamento, entidade.Codigo);
                        nota.Set_Nome_Entidade_Pagamento(indexPagamento, entidade.Nome);
                        cb_entidade.selectValue(entidade);
                    } catch (Exception ex) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar entidade. %s", ex);
                    }
                    break;
                }
            }
        } else {
            cb_entidade.selectValue(grupoZerado);
        }

        // Falls back to the placeholder so setEntidade below always has a selected item to read.
        if (cb_entidade.getValue() == null) {
            cb_entidade.selectValue(grupoZerado);
        }

        // Copies the current document, agency, account and selected entity into the nota. Without
        // this, the nota would keep whatever values the payment already held until the user edits
        // each field.
        setDocumento();
        setAgencia();
        setConta();
        setEntidade();
    }

    /**
     * Hides the cheque columns and clears the authorization number, then writes it to the nota. It
     * fills the brand combo through Metodos.iniciarComboboxBandeiras and writes the selected brand
     * to the nota's Conta slot.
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
        Metodos.iniciarComboboxBandeiras(cb_bandeira);
        setBandeira();
    }
}
