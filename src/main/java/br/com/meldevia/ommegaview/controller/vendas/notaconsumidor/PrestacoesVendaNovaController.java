/*
 * Drives the installment dialog of a consumer sale: it edits a Venda2Global nota and reports
 * whether the user confirmed. showAndWaitRetorno stores the nota and loads its clamped condition
 * values into the controls. It then either recalculates the installments or, when carga is true,
 * only displays what the nota already holds. Each control's handler writes its value into the
 * nota; on a VendaException it reverts the control and shows the message, otherwise calls
 * calculaParcelas, which refreshes the total labels and rebuilds the table from
 * Get_Parcelas_Queue. Continuing runs the field limits, the nota's own checks, the credit limit
 * and the value caps before closing with true.
 */
package br.com.meldevia.ommegaview.controller.vendas.notaconsumidor;

import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegautil.NumeroPaleativo;
import br.com.meldevia.ommegavenda.Venda2Global;
import br.com.meldevia.ommegavenda.venda.estruturas.Grupo_Parcelas;
import br.com.meldevia.ommegavenda.venda.estruturas.TipoJuro;
import br.com.meldevia.ommegavenda.venda.estruturas.TipoQuebra;
import br.com.meldevia.ommegavenda.venda.exception.VendaException;
import br.com.meldevia.ommegaview.controller.misc.AutenticacaoController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxTipoJuros;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxTipoQuebra;
import br.com.meldevia.ommegaview.util.venda.validacao.ValidacaoVenda;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.CustomTableViewOffline;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

public class PrestacoesVendaNovaController extends Controller {

    @FXML
    private LabelValor<Double> lb_valorParcelar;
    @FXML
    private TextFieldValor<Double> tf_valorEntrada;
    @FXML
    private TextFieldValor<Integer> tf_numParcelas;
    @FXML
    private TextFieldValor<Integer> tf_numDias;
    @FXML
    private CheckBox cb_mesmoDia;
    @FXML
    private TextFieldValor<Integer> tf_diaPrimeira;
    @FXML
    private CustomDatePicker dp_dataPrimeira;
    @FXML
    private TextFieldValor<Double> tf_percJuros;
    @FXML
    private ComboBoxValor<String, Integer> cb_tipoJuro;
    @FXML
    private ComboBoxValor<String, Integer> cb_quebra;
    @FXML
    private LabelValor<Double> lb_valorJuros;
    @FXML
    private LabelValor<Double> lb_valorParcelas;
    @FXML
    private LabelValor<Double> lb_valorTotal;
    @FXML
    private CustomTableViewOffline<Grupo_Parcelas> tb_parcelas;
    @FXML
    private TableColumn<Grupo_Parcelas, String> tb_parcelas_col_numero;
    @FXML
    private TableColumn<Grupo_Parcelas, String> tb_parcelas_col_vencimento;
    @FXML
    private TableColumn<Grupo_Parcelas, String> tb_parcelas_col_valor;
    @FXML
    private MaterialButton btn_continuar;
    @FXML
    private MaterialButton btn_voltar;

    /**
     * Field text captured when the down payment field gains focus; on focus loss the nota is only
     * touched if the text differs, so tabbing through without editing triggers no recalculation.
     */
    private String valorEntradaAnterior;
    /**
     * Same role as valorEntradaAnterior, for the interest percentage field and calculaJuros.
     */
    private String percJurosAnterior;

    /**
     * Sale being edited, set by each showAndWaitRetorno call; every handler and both editable
     * table cells read and write it directly.
     */
    private Venda2Global nota;

    /**
     * Value returned by showAndWaitRetorno; only handleContinuar sets it to true, after every
     * check has passed, and handleVoltar sets it back to false.
     */
    private boolean setarValores = false;

    /**
     * Result of the last validacoes run, read by handleContinuar right after the call.
     */
    private boolean valoresValidos = false;

    @Override
    public void init() {
        setTitulo("Prestações Venda");
    }

    /**
     * Order matters: carregaParametrosCondicao must fill the controls from the nota before any
     * recalculation, and showAndWait blocks until continue or back closes the dialog, so the
     * returned flag reflects that choice. With carga true the labels and table show the stored
     * parcels as they are, keeping any per-parcel edits the nota already has, instead of
     * regenerating them.
     */
    public boolean showAndWaitRetorno(Venda2Global venda, boolean carga) {
        nota = venda;
        carregaParametrosCondicao();
        if (!carga) {
            cb_quebra.selectValue(nota.Get_Quebra().getCodigo());
            calculaParcelas();
        } else {
            lb_valorParcelar.setValor(nota.Get_Total_Parcelar().toDouble());
            lb_valorParcelas.setValor(nota.Get_Total_Parcelado().toDouble());
            lb_valorJuros.setValor(nota.Get_Juros().toDouble());
            lb_valorTotal.setValor(nota.Get_Total_Liquido().toDouble());
            tb_parcelas.clear();
            nota.Get_Parcelas_Queue().forEach((parcela) -> {
                tb_parcelas.add(parcela);
            });
            tb_parcelas.setItemsTabela();
        }
        super.showAndWait();
        return setarValores;
    }

    @Override
    protected void iniciarTextFields() {
        // Starting values, each later overwritten from the nota by carregaParametrosCondicao.
        tf_valorEntrada.setValor(0d);
        tf_numParcelas.setValor(0);
        tf_numDias.setValor(0);
        tf_diaPrimeira.setValor(0);
        tf_percJuros.setValor(0d);

        lb_valorParcelar.setFormatacao(Formatacao.VALOR);
        lb_valorParcelas.setFormatacao(Formatacao.VALOR);
        lb_valorJuros.setFormatacao(Formatacao.VALOR);
        lb_valorTotal.setFormatacao(Formatacao.VALOR);

        // Fires on focus changes rather than on each keystroke: gaining focus records the text,
        // losing it compares and applies only a real change. A negative value is ignored without
        // any message and the nota keeps its down payment.
        tf_valorEntrada.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                valorEntradaAnterior = tf_valorEntrada.getText();
            } else {
                if (!tf_valorEntrada.getText().equals(valorEntradaAnterior)) {
                    // Zero, also from a cleared field, takes the down payment off the nota.
                    if (getValor(tf_valorEntrada).toDouble() >= 0) {
                        try {
                            nota.Set_Valor_Entrada(getValor(tf_valorEntrada));
                            calculaParcelas();
                        } catch (VendaException ex) {
                            tf_valorEntrada.setText(Formatacao.REAIS.formata(2, nota.Get_Valor_Entrada()));
                            tf_valorEntrada.requestFocus();
                            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                        }
                    }
                }
            }
        });

        // Checks run before the nota is touched. With a configured maximum of 12, typing 15 marks
        // the field with "O máximo de parcelas é 12" and returns, leaving the nota and the table
        // unchanged; 0 fails the minimum check the same way.
        tf_numParcelas.setAction(() -> {
            if (tf_numParcelas.getValor() > Globais.getInteger(Glo.NUMERO_MAXIMO_PARCELAS)) {
                Efeito.validaCampo(tf_numParcelas, "O máximo de parcelas é " + Globais.getInteger(Glo.NUMERO_MAXIMO_PARCELAS));
                return;
            }

            if (tf_numParcelas.getValor() < 1) {
                Efeito.validaCampo(tf_numParcelas, "O mínimo de parcelas é 1");
                return;
            }

            try {
                nota.Set_Numero_Parcelas(tf_numParcelas.getValor());
            } catch (VendaException ex) {
                tf_numParcelas.setValor(nota.Get_Numero_Parcelas());
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return;
            }
            // A null message clears any error mark left on the field by an earlier failed attempt.
            Efeito.validaCampo(tf_numParcelas, null);
            calculaParcelas();
        });

        // Same pattern as the installment count, allowing 0 as the minimum. When the nota throws,
        // the field is reset to the nota's days and the handler still goes on to clear the mark
        // and recalculate.
        tf_numDias.setAction(() -> {
            if (tf_numDias.getValor() > Globais.getInteger(Glo.NUMERO_MAXIMO_DIAS_ENTRE_PARCELAS)) {
                Efeito.validaCampo(tf_numDias, "O máximo de dias entre parcelas é " + Globais.getInteger(Glo.NUMERO_MAXIMO_DIAS_ENTRE_PARCELAS));
                return;
            }

            if (tf_numDias.getValor() < 0) {
                Efeito.validaCampo(tf_numDias, "O mínimo de dias entre parcelas é 0");
                return;
            }

            try {
                nota.Set_Dias(tf_numDias.getValor());
            } catch (VendaException ex) {
                tf_numDias.setValor(nota.Get_Dias());
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }
            Efeito.validaCampo(tf_numDias, null);
            calculaParcelas();
        });

        // Toggling the checkbox applies immediately; a rejection puts the checkbox back to the
        // nota's value.
        cb_mesmoDia.setOnAction((event) -> {
            try {
                nota.Set_Dia_Mes(cb_mesmoDia.isSelected());
                calculaParcelas();
            } catch (VendaException ex) {
                cb_mesmoDia.setSelected(nota.Get_Dia_Mes());
                cb_mesmoDia.requestFocus();
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }
        });

        // Limits for the days to the first installment are 0 up to
        // NUMERO_MAXIMO_DIAS_PRIMEIRA_PARCELA; after a rejection the field gets the nota's value
        // and recalculation still runs.
        tf_diaPrimeira.setAction(() -> {
            if (tf_diaPrimeira.getValor() > Globais.getInteger(Glo.NUMERO_MAXIMO_DIAS_PRIMEIRA_PARCELA)) {
                Efeito.validaCampo(tf_diaPrimeira, "O máximo de dias para a primeira parcela é " + Globais.getInteger(Glo.NUMERO_MAXIMO_DIAS_PRIMEIRA_PARCELA));
                return;
            }

            if (tf_diaPrimeira.getValor() < 0) {
                Efeito.validaCampo(tf_diaPrimeira, "O mínimo de dias para a primeira parcela é 0");
                return;
            }

            try {
                nota.Set_Primeira(tf_diaPrimeira.getValor());
            } catch (VendaException ex) {
                tf_diaPrimeira.setValor(nota.Get_Primeira());
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }
            Efeito.validaCampo(tf_diaPrimeira, null);
            calculaParcelas();
        });

        // A picked date goes straight into the nota; a rejected date is replaced by the nota's own
        // first date.
        dp_dataPrimeira.setOnAction((event) -> {
            try {
                nota.Set_Data_Primeira(dp_dataPrimeira.getValue());
                calculaParcelas();
            } catch (VendaException ex) {
                dp_dataPrimeira.setValue(nota.Get_Data_Primeira());
                dp_dataPrimeira.requestFocus();
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }
        });

        // Only a changed percentage, compared with the text captured on focus gain, reaches
        // calculaJuros.
        tf_percJuros.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                percJurosAnterior = tf_percJuros.getText();
            } else {
                if (!tf_percJuros.getText().equals(percJurosAnterior)) {
                    calculaJuros();
                }
            }
        });

        // The selected combo value is a code turned into a TipoJuro by TipoJuro.buscar; a
        // rejection reselects the nota's current type.
        cb_tipoJuro.setAction(() -> {
            try {
                nota.Set_Tipo_Juro(TipoJuro.buscar(cb_tipoJuro.getSelectedValue()));
                calculaParcelas();
            } catch (VendaException ex) {
                cb_tipoJuro.selectValue(nota.Get_Tipo_Juro().getCodigo());
                cb_tipoJuro.requestFocus();
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }
        });

        // Delegates to setTipoQuebra, which also recalculates and resyncs the combo.
        cb_quebra.setAction(() -> {
            setTipoQuebra(cb_quebra.getSelectedValue());
        });
    }

    @Override
    protected void iniciarComponentes() {

        tb_parcelas.semBerolinha();
        tb_parcelas.setAjusteAutomatico();

        // Tab from the table moves focus to the down payment field, passing through the
        // installment count first; when the down payment field is disabled its request has no
        // effect and focus stays on the count. Enter jumps to the continue button.
        tb_parcelas.addEventFilter(KeyEvent.KEY_PRESSED, (event) -> {
            if (event.getCode() == KeyCode.TAB) {
                tf_numParcelas.requestFocus();
                tf_valorEntrada.requestFocus();
            } else if (event.getCode() == KeyCode.ENTER) {
                btn_continuar.requestFocus();
            }
        });

        cb_tipoJuro.getItems().addAll(ItemComboboxTipoJuros.values());

        // Only two break options are listed; setTipoQuebra folds codes 3 and 4 onto 1 and 2 so one
        // of these two is always selected.
        cb_quebra.getItems().add(ItemComboboxTipoQuebra.CENTAVOS_PRIMEIRA);
        cb_quebra.getItems().add(ItemComboboxTipoQuebra.CENTAVOS_ULTIMA);

        // Zero-pads the parcel number to three digits, so parcel 7 shows as 007.
        tb_parcelas_col_numero.setCellValueFactory(cellData -> {
            return new SimpleObjectProperty(String.format("%03d", cellData.getValue().Numero));
        });

        // Vencimento is turned into text with toString and reformatted as dd/MM/yyyy; the date
        // cell below parses that exact pattern back.
        tb_parcelas_col_vencimento.setCellValueFactory(cellData -> {
            return new SimpleObjectProperty(Formatacao.DATA_PARA_DD_MM_AAAA.formata(cellData.getValue().Vencimento.toString()));
        });

        tb_parcelas_col_valor.setCellValueFactory(cellData -> {
            return new SimpleObjectProperty(Formatacao.VALOR.formata(2, cellData.getValue().Valor_Parcela.toDouble()));
        });

        // When condition changes are not permitted every condition control is disabled, and the
        // editable cell factories in the else branch are never installed, leaving the parcel table
        // read-only.
        if (Globais.getInteger(Glo.i_par_perm_cond_pagto) == 0) {
            tf_numParcelas.setDisable(true);
            tf_numDias.setDisable(true);
            cb_mesmoDia.setDisable(true);
            tf_diaPrimeira.setDisable(true);
            dp_dataPrimeira.setDisable(true);
            tf_percJuros.setDisable(true);
            cb_tipoJuro.setDisable(true);
            cb_quebra.setDisable(true);
            tf_numParcelas.setDisable(true);
            tf_numParcelas.setDisable(true);
            tf_numParcelas.setDisable(true);
        } else {

            // Editable due date cell: a click swaps the text for a date picker, and picking a date
            // writes it to the nota for this row.
            tb_parcelas_col_vencimento.setCellFactory(column -> {

                return new TableCell<Grupo_Parcelas, String>() {

                    private final CustomDatePicker datePicker = new CustomDatePicker();

                    {
                        // Clicking an empty row is ignored by openText.
                        this.addEventHandler(MouseEvent.MOUSE_CLICKED, x -> {
                            this.openText();
                        });

                        datePicker.setOnAction(event -> {
                            closeText();
                        });

                        // Leaving the picker without choosing a date restores the plain text,
                        // discarding the unconfirmed choice.
                        datePicker.focusedProperty().addListener((observable, oldValue, newValue) -> {
                            if (!newValue) {
                                this.setText(this.getItem());
                                this.setGraphic(null);
                            }
                        });
                    }

                    // Empty or null rows clear both text and graphic so reused cells never show a
                    // stale date or picker.
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);

                        if ((item != null) && (!empty)) {
                            this.setText(this.getItem());
                            this.setGraphic(null);
                        } else {
                            this.setText(null);
                            this.setGraphic(null);
                        }
                    }

                    private void openText() {
                        if (this.isEmpty() || this.getItem() == null) {
                            return;
                        }

                        // The cell text in dd/MM/yyyy is parsed into a Date and reformatted as
                        // yyyy-MM-dd so LocalDate.parse can read it into the picker.
                        Date dataVencimento = null;
                        try {
                            dataVencimento = new SimpleDateFormat("dd/MM/yyyy").parse(this.getItem());
                        } catch (ParseException e) {
                        }

                        LocalDate dataSetarPicker = LocalDate.parse(new SimpleDateFormat("yyyy-MM-dd").format(dataVencimento));
                        datePicker.setValue(dataSetarPicker);

                        this.setText(null);
                        this.setGraphic(datePicker);
                        datePicker.requestFocus();
                    }

                    // this.getIndex() is used as the parcel's position in Get_Parcelas_Queue,
                    // which holds because every table refill adds the parcels in queue order. On a
                    // rejected date the cell shows that parcel's stored Vencimento again.
                    private void closeText() {
                        try {
                            nota.Set_Vencimento_Parcela(this.getIndex(), datePicker.getValue());
                            this.setItem(Formatacao.DATA_PARA_DD_MM_AAAA.formata(datePicker.getValue().toString()));
                        } catch (VendaException ex) {
                            this.setItem(Formatacao.DATA_PARA_DD_MM_AAAA.formata(nota.Get_Parcelas_Queue().get(this.getIndex()).Vencimento.toString()));
                            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                        }
                        this.setText(this.getItem());
                        this.setGraphic(null);
                    }
                };
            });

            // Editable value cell: a click opens a value text field, and leaving it writes the
            // amount into the nota and recalculates the parcels that follow.
            tb_parcelas_col_valor.setCellFactory(column -> {

                return new TableCell<Grupo_Parcelas, String>() {

                    private final TextFieldValor<Double> textField = new TextFieldValor();

                    {
                        textField.setFormatacao(Formatacao.VALOR);
                        this.addEventHandler(MouseEvent.MOUSE_CLICKED, x -> {
                            this.openText();
                        });

                        textField.focusedProperty().addListener((observable, oldValue, newValue) -> {
                            if (!newValue) {
                                this.closeText();
                            }
                        });

                        // Enter commits the typed text to the cell and rebuilds the table from the
                        // nota's queue.
                        textField.addEventHandler(ActionEvent.ACTION, event -> {
                            this.setItem(textField.getText());
                            this.setText(this.getItem());
                            this.setGraphic(null);
                            tb_parcelas.clear();
                            nota.Get_Parcelas_Queue().forEach((parcela) -> {
                                tb_parcelas.add(parcela);
                            });
                            tb_parcelas.setItemsTabela();
                        });
                    }

                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);

                        if ((item != null) && (!empty)) {
                            this.setText(this.getItem());
                            this.setGraphic(null);
                        } else {
                            this.setText(null);
                            this.setGraphic(null);
                        }
                    }

                    // Selecting all the text lets the user overwrite the amount by simply typing.
                    private void openText() {
                        if (this.isEmpty() || this.getItem() == null) {
                            return;
                        }

                        textField.setText(this.getItem());
                        this.setText(null);
                        this.setGraphic(textField);
                        textField.requestFocus();
                        textField.selectAll();
                    }

                    // Set_Valor_Parcela fixes this row's amount and Recalcula_Parcelas_Seguintes
                    // redistributes the parcels after it, so the whole table is rebuilt from the
                    // queue afterwards. Only the table is refreshed here; the total labels keep
                    // their values until the next calculaParcelas.
                    private void closeText() {
                        try {
                            nota.Set_Valor_Parcela(this.getIndex(), new NumeroPaleativo(Double.parseDouble(textField.getText())));
                            nota.Recalcula_Parcelas_Seguintes(this.getIndex());
                        } catch (VendaException ex) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                        }
                        this.setItem(textField.getText());
                        this.setText(this.getItem());
                        this.setGraphic(null);

                        tb_parcelas.clear();
                        nota.Get_Parcelas_Queue().forEach((parcela) -> {
                            tb_parcelas.add(parcela);
                        });
                        tb_parcelas.setItemsTabela();
                    }
                };
            });
        }

        // With this setting at 1 the interest percentage stays at the value loaded from the nota.
        if (Globais.getInteger(Glo.BLOQUEAR_ALTERACAO_JUROS_A_PRAZO) == 1) {
            tf_percJuros.setDisable(true);
        }

        addButton(btn_continuar, this::handleContinuar, KeyCode.F5);
        addButton(btn_voltar, this::handleVoltar, KeyCode.F12, KeyCode.ESCAPE);
    }

    /**
     * Repeats the per-field limit checks of the handlers on the current field values. valido
     * accumulates, so every failing field is marked in one pass instead of stopping at the first.
     */
    private boolean validarCampos() {
        boolean valido = true;

        if (tf_numParcelas.getValor() > Globais.getInteger(Glo.NUMERO_MAXIMO_PARCELAS)) {
            Efeito.validaCampo(tf_numParcelas, "O máximo de parcelas é " + Globais.getInteger(Glo.NUMERO_MAXIMO_PARCELAS));
            valido = false;
        }

        if (tf_numParcelas.getValor() < 1) {
            Efeito.validaCampo(tf_numParcelas, "O mínimo de parcelas é 1");
            valido = false;
        }

        if (tf_numDias.getValor() > Globais.getInteger(Glo.NUMERO_MAXIMO_DIAS_ENTRE_PARCELAS)) {
            Efeito.validaCampo(tf_numDias, "O máximo de dias entre parcelas é " + Globais.getInteger(Glo.NUMERO_MAXIMO_DIAS_ENTRE_PARCELAS));
            valido = false;
        }

        if (tf_numDias.getValor() < 0) {
            Efeito.validaCampo(tf_numDias, "O mínimo de dias entre parcelas é 0");
            valido = false;
        }

        if (tf_diaPrimeira.getValor() > Globais.getInteger(Glo.NUMERO_MAXIMO_DIAS_PRIMEIRA_PARCELA)) {
            Efeito.validaCampo(tf_diaPrimeira, "O máximo de dias para a primeira parcela é " + Globais.getInteger(Glo.NUMERO_MAXIMO_DIAS_PRIMEIRA_PARCELA));
            valido = false;
        }

        if (tf_diaPrimeira.getValor() < 0) {
            Efeito.validaCampo(tf_diaPrimeira, "O mínimo de dias para a primeira parcela é 0");
            valido = false;
        }

        return valido;
    }

    /**
     * The steps run from cheapest to costliest: field limits, the nota's Checa_Valores, which may
     * throw, the credit limit dialogs, then the value caps. Any failure returns with the dialog
     * still open and setarValores false.
     */
    private void handleContinuar() {
        if (!validarCampos()) {
            return;
        }

        try {
            nota.Checa_Valores();
            if (!limiteCreditoLiberado()) {
                return;
            }
            validacoes();
            if (!valoresValidos) {
                return;
            }
        } catch (VendaException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        }

        setarValores = true;
        close();
    }

    /**
     * Checked only when RES_BLO is 0, against the total in lb_valorParcelas. A false result from
     * verificaLimiteTotalCliente counts as allowed. With the limit exceeded, action 0 asks for
     * confirmation and "Não" blocks; action 1 requires an authenticated user whose
     * i_par_lib_lim_cliente is 1, and cancelling the login or lacking that permission blocks. Any
     * other action value lets the sale continue.
     */
    private boolean limiteCreditoLiberado() {
        if (Globais.getInteger(Glo.RES_BLO) == 0) {
            ValidacaoVenda validacaoVenda = new ValidacaoVenda();
            if (!validacaoVenda.verificaLimiteTotalCliente(nota.getCliente().getCodigo(), lb_valorParcelas.getValor())) {
                return true;
            }
            if (validacaoVenda.getLimiteUltrapassado()) {

                if (validacaoVenda.getAcaoCliente() == 0) {
                    if (MensagemConfirmacaoController.criar(getStage()).showAndWait("Total parcelado ultrapassou o limite de crédito que o cliente possui. Deseja continuar?", TipoBotao.SIM, TipoBotao.NAO) == TipoBotao.NAO) {
                        return false;
                    }
                } else if (validacaoVenda.getAcaoCliente() == 1) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Total parcelado ultrapassou o limite de crédito que o cliente possui.");
                    Model usuarioLiberacao = setTela(AutenticacaoController.class, getStage()).showAndWaitRetorno("É necessária a liberação para prosseguir com o \nfechamento desta transação.");
                    if (usuarioLiberacao == null) {
                        return false;
                    }
                    if (usuarioLiberacao.getInteger(Mdl_Col_parametros.i_par_lib_lim_cliente) != 1) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Usuário não possui permissão para liberar vendas com valor acima do limite de crédito do cliente.");
                        return false; //USUARIO SEM PERMISSAO
                    }
                }

            }
        }
        return true;
    }

    /**
     * Reset first so a result from an earlier attempt cannot carry over. Both caps read
     * lb_valorTotal, the total of the last calculation: 15000 fails for a client named consumidor
     * in any letter case but passes for any other name, and 250000 fails for everyone.
     */
    private void validacoes() {
        valoresValidos = false;
        if (lb_valorTotal.getValor() > 10000 && nota.getCliente().getNome().equalsIgnoreCase("CONSUMIDOR")) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Nota fiscal ao consumidor não deve possuir valor superior a R$ 10.000,00 para clientes do tipo CONSUMIDOR.");
            return;
        }

        if (lb_valorTotal.getValor() > 200000) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Nota fiscal ao consumidor não deve possuir valor superior a R$ 200.000,00.");
            return;
        }
        valoresValidos = true;
    }

    /**
     * Zeroing the percentage and recalculating takes the interest back off the nota before closing
     * with false.
     */
    private void handleVoltar() {
        tf_percJuros.setValor(0d);
        calculaJuros();
        setarValores = false;
        close();
    }

    /**
     * Returns the smaller of the two, so (20, 12) gives 12 and (3, 12) gives 3.
     */
    private int esseNumeroComMaximoDe(int x, int y) {
        return x < y ? x : y;
    }

    private void carregaParametrosCondicao() {

        // Lowers stored values above the configured maxima; a count of 20 with a maximum of 12
        // becomes 12. All three calls share one try, so a rejection skips the clamps after it.
        try {
            nota.Set_Numero_Parcelas(esseNumeroComMaximoDe(nota.Get_Numero_Parcelas(), Globais.getInteger(Glo.NUMERO_MAXIMO_PARCELAS)));
            nota.Set_Dias(esseNumeroComMaximoDe(nota.Get_Dias(), Globais.getInteger(Glo.NUMERO_MAXIMO_DIAS_ENTRE_PARCELAS)));
            nota.Set_Primeira(esseNumeroComMaximoDe(nota.Get_Primeira(), Globais.getInteger(Glo.NUMERO_MAXIMO_DIAS_PRIMEIRA_PARCELA)));
        } catch (VendaException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }

        // The down payment field is enabled only when the nota allows a down payment.
        tf_valorEntrada.setDisable(!nota.Get_Permite_Entrada());
        lb_valorParcelar.setValor(nota.Get_Total_Parcelar().toDouble());
        tf_valorEntrada.setValor(nota.Get_Valor_Entrada().toDouble());
        tf_numParcelas.setValor(nota.Get_Numero_Parcelas());
        tf_numDias.setValor(nota.Get_Dias());
        cb_mesmoDia.setSelected(nota.Get_Dia_Mes());
        tf_diaPrimeira.setValor(nota.Get_Primeira());
        dp_dataPrimeira.setValue(nota.Get_Data_Primeira());
        tf_percJuros.setValor(nota.Get_Juro().toDouble());
        cb_tipoJuro.selectValue(nota.Get_Tipo_Juro().getCodigo());
        setTipoQuebra(nota.Get_Quebra().getCodigo());
        lb_valorJuros.setValor(nota.Get_Juros().toDouble());
        lb_valorParcelas.setValor(nota.Get_Total_Parcelado().toDouble());
        lb_valorTotal.setValor(nota.Get_Total_Liquido().toDouble());
        // Recording the loaded texts here keeps the first focus loss from treating them as edits.
        valorEntradaAnterior = tf_valorEntrada.getText();
        percJurosAnterior = tf_percJuros.getText();
    }

    /**
     * Labels and table are updated only after Calcula_Parcelas succeeds; on an exception they keep
     * the previous figures and only the message is shown.
     */
    private void calculaParcelas() {
        try {
            nota.Calcula_Parcelas();
            lb_valorParcelar.setValor(nota.Get_Total_Parcelar().toDouble());
            lb_valorParcelas.setValor(nota.Get_Total_Parcelado().toDouble());
            lb_valorJuros.setValor(nota.Get_Juros().toDouble());
            lb_valorTotal.setValor(nota.Get_Total_Liquido().toDouble());

            tb_parcelas.clear();
            nota.Get_Parcelas_Queue().forEach((parcela) -> {
                tb_parcelas.add(parcela);
            });
            tb_parcelas.setItemsTabela();
        } catch (VendaException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    /**
     * A null or empty field counts as 0. Text that is not a plain number makes Double.parseDouble
     * throw NumberFormatException, which is not caught here.
     */
    private NumeroPaleativo getValor(TextField textField) {
        double aux = 0;
        if (textField.getText() != null && !textField.getText().isEmpty()) {
            aux = Double.parseDouble(textField.getText());
        }
        return new NumeroPaleativo(aux);
    }

    /**
     * On a rejected code, tipo_quebra is replaced by the nota's current code so the combo is
     * resynced to what the nota holds. The recalculation runs in both cases.
     */
    private void setTipoQuebra(int tipo_quebra) {
        try {
            nota.Set_Quebra(TipoQuebra.buscar(tipo_quebra));
        } catch (VendaException ex) {
            cb_quebra.requestFocus();
            tipo_quebra = nota.Get_Quebra().getCodigo();
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }

        calculaParcelas();

        // Codes 1 and 3 select combo value 1, codes 2 and 4 select 2; any other code leaves the
        // selection as it was and reports the nota's break as invalid.
        switch (tipo_quebra) {
            case 1:
            case 3:
                cb_quebra.selectValue(1);
                break;
            case 2:
            case 4:
                cb_quebra.selectValue(2);
                break;
            default:
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Tipo quebra inválido: " + nota.Get_Quebra());
                break;
        }
    }

    /**
     * After the new rate is applied, the current down payment is set again with its own value so
     * the nota checks it against the new totals; if that is rejected the down payment field is
     * reset and focused. If the rate itself is rejected, the percentage field gets the nota's rate
     * back.
     */
    private void calculaJuros() {
        try {
            nota.Set_Juro(getValor(tf_percJuros));
            calculaParcelas();
            try {
                nota.Set_Valor_Entrada(nota.Get_Valor_Entrada());
                calculaParcelas();
            } catch (VendaException ex) {
                tf_valorEntrada.setValor(nota.Get_Valor_Entrada().toDouble());
                tf_valorEntrada.requestFocus();
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }
        } catch (VendaException ex) {
            tf_percJuros.setValor(nota.Get_Juro().toDouble());
            tf_percJuros.requestFocus();
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }
}
