/*
 * Edits the payment condition of a sale note held in a Classe_Venda (down payment, number of
 * instalments, days between them, same day of month, first due day or date, interest percent and
 * type, rounding type) and shows the resulting instalments in a table. setClasse clamps the note's
 * counts to the configured maximums and copies the note into the fields; then it either
 * recalculates or shows the note's existing instalments. Each field handler pushes its value into
 * the note through a Set_ call that returns false on rejection. On rejection it restores the field
 * from the note's getter and shows the note's error code, message and function. On success it
 * calls calculaParcelas, which redraws the totals and the table from the note. Continue runs
 * range, credit-limit and total-value checks and closes with setarValores true; back zeroes the
 * interest and closes with it false.
 */
package br.com.meldevia.ommegaview.controller.vendas.notaconsumidor;

import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Parcelas;
import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.noquery.modelo.Model;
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

/**
 * Controller da tela de prestações venda
 */
public class PrestacoesVendaController extends Controller {
    
    // Componentes tela
    @FXML private LabelValor<Double> lb_valorParcelar;
    /**
     * Down payment; committed to the note when the field loses focus, not on an action event.
     */
    @FXML private TextFieldValor<Double> tf_valorEntrada;
    @FXML private TextFieldValor<Integer> tf_numParcelas;
    @FXML private TextFieldValor<Integer> tf_numDias;
    @FXML private CheckBox cb_mesmoDia;
    @FXML private TextFieldValor<Integer> tf_diaPrimeira;
    @FXML private CustomDatePicker dp_dataPrimeira;
    @FXML private TextFieldValor<Double> tf_percJuros;
    /**
     * Values come from ItemComboboxTipoJuros and are passed straight to Nota.Set_Tipo_Juro.
     */
    @FXML private ComboBoxValor<String, Integer> cb_tipoJuro;
    /**
     * Offers only the two items added in iniciarComponentes; setTipoQuebra maps the note's four
     * rounding types onto their values 1 and 2.
     */
    @FXML private ComboBoxValor<String, Integer> cb_quebra;
    @FXML private LabelValor<Double> lb_valorJuros;
    @FXML private LabelValor<Double> lb_valorParcelas;
    @FXML private LabelValor<Double> lb_valorTotal;
    /**
     * Never edited as a list of its own: every change rebuilds it from Nota.Get_Parcelas_Queue in
     * queue order, so row index equals instalment position in the queue.
     */
    @FXML private CustomTableViewOffline<Grupo_Parcelas> tb_parcelas;
    @FXML private TableColumn<Grupo_Parcelas, String> tb_parcelas_col_numero;
    @FXML private TableColumn<Grupo_Parcelas, String> tb_parcelas_col_vencimento;
    @FXML private TableColumn<Grupo_Parcelas, String> tb_parcelas_col_valor;
    @FXML private MaterialButton btn_continar;
    @FXML private MaterialButton btn_voltar;
    
    // Variavel auxiliar
    private String valorEntradaAnterior;
    /**
     * Same role as valorEntradaAnterior, for the interest percent field.
     */
    private String percJurosAnterior;

    // Variaveis lógica
    private Classe_Venda Nota;
    /**
     * Becomes true only when handleContinuar passes every check; handleVoltar sets it false, so
     * the caller knows whether to keep the edited values.
     */
    private boolean setarValores = false;
    /**
     * True only while setClasse loads a note whose counts are all within the maximums; while true,
     * calculaParcelas returns without touching the note's instalments.
     */
    private boolean cargaInicial = false;
    
    @Override
    public void init() {
        // Window title shown by the base controller.
        setTitulo("Prestações Venda");
    }
    
    /**
     * 
     * @return Retorna a nota
     */
    public Classe_Venda getNota() {
        // Same instance passed to setClasse, now carrying any edits made on this screen.
        return Nota;
    }
    
    /**
     * 
     * @return Retorna <code>true</code> se os valores forem para serem setados
     *          na nota original, <code>false</code> para não fazer nada ao retornar
     */
    public boolean setarValores() {
        // Read by the caller after the window closes to decide whether to copy the values back to
        // the original note.
        return setarValores;
    }
    
    /**
     * Seta a classe de venda na tela de prestações venda, caso não seja carga inicial, significa
     * que os valores de quebra e condições foram mudadas e, por consequência, deve calcular novamente
     * as parcelas. Caso seja carga inicial, os valores serão setados baseados na nota original.
     * 
     * @param classe_Venda a nota original
     * @param carga carga da nota
     */
    public void setClasse(Classe_Venda classe_Venda, boolean carga) {
        // Stored before anything else because carregaParametrosCondicao and every handler read the
        // note through this field.
        this.Nota = classe_Venda;
        // A load keeps the note's instalments unless a value is cut to the operator's maximum below.
        this.cargaInicial = carga && Nota.Get_Numero_Parcelas() <= Globais.getInteger(Glo.NUMERO_MAXIMO_PARCELAS)
                && Nota.Get_Dias() <= Globais.getInteger(Glo.NUMERO_MAXIMO_DIAS_ENTRE_PARCELAS)
                && Nota.Get_Primeira() <= Globais.getInteger(Glo.NUMERO_MAXIMO_DIAS_PRIMEIRA_PARCELA);
        // Clamps the counts, fills the fields and calls setTipoQuebra, whose calculaParcelas is
        // skipped only when cargaInicial is true. Example: carga true, note with 12 instalments
        // and a maximum of 10: cargaInicial is false, Set_Numero_Parcelas(10) runs and the
        // instalments are recalculated; the load branch below then shows those recalculated
        // totals.
        carregaParametrosCondicao();
        // Cleared right after loading so later field edits recalculate normally.
        this.cargaInicial = false;
        // Caso seja carga, seta todos os valores vindo da original em vez de recalcular
        if(!carga) {
            // Not a load: the condition may have changed before the call, so the rounding type is
            // re-selected and the instalments are recalculated from the note's current settings.
            cb_quebra.selectValue(this.Nota.Get_Quebra());
            calculaParcelas();
        } else {
            // Load: totals are copied as the note holds them instead of being recomputed.
            lb_valorParcelar.setValor(this.Nota.Get_Total_Parcelar());
            lb_valorParcelas.setValor(this.Nota.Get_Total_Parcelado());
            lb_valorJuros.setValor(this.Nota.Get_Juros());
            lb_valorTotal.setValor(this.Nota.Get_Total_Liquido());
            // Table rebuild used across the class: clear, add every instalment in queue order,
            // then setItemsTabela pushes the list to the view.
            this.tb_parcelas.clear();
            this.Nota.Get_Parcelas_Queue().forEach((parcela -> {
                this.tb_parcelas.add(parcela);
            }));
            this.tb_parcelas.setItemsTabela();
        }
    }

    @Override
    protected void iniciarTextFields() {
        // Neutral values shown until setClasse fills the fields from a note.
        tf_valorEntrada.setValor(0.0);
        tf_numParcelas.setValor(0);
        tf_numDias.setValor(0);
        tf_diaPrimeira.setValor(0);
        tf_percJuros.setValor(0.0);
        lb_valorParcelar.setFormatacao(Formatacao.VALOR);
        lb_valorParcelas.setFormatacao(Formatacao.VALOR);
        lb_valorJuros.setFormatacao(Formatacao.VALOR);
        lb_valorTotal.setFormatacao(Formatacao.VALOR);
        
        // ListenerField do valor da entrada
        tf_valorEntrada.focusedProperty().addListener((observable, oldValue, newValue) -> {
            // On focus gain the text is saved; on loss, a changed, non-negative value is sent to
            // the note. Empty text reads as 0.0 through getValor, so clearing the field sets a
            // zero down payment. A negative value is ignored and left in the field.
            if (newValue) {
                valorEntradaAnterior = tf_valorEntrada.getText();
            } else {
                if (!tf_valorEntrada.getText().equals(valorEntradaAnterior)) {
                    if(getValor(tf_valorEntrada) >= 0.0) {
                        // On rejection the field shows the note's current down payment with two
                        // decimals and takes focus back, so the operator can correct it.
                        if(!Nota.Set_Valor_Entrada(getValor(tf_valorEntrada))) {
                            tf_valorEntrada.setText(Formatacao.REAIS.formata(2, Nota.Get_Valor_Entrada()));
                            tf_valorEntrada.requestFocus();

                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar valor de entrada.\n"
                                    + "Retorno: " + Nota.Get_Error_Code() + "\n"
                                    + "Erro: " + Nota.Get_Error() + "\n"
                                    + "Função: " + Nota.Get_Error_Function());
                        } else {
                            calculaParcelas();
                        }
                    }
                }
            }
        });
        
        // ActionField do número das parcelas
        tf_numParcelas.setAction(() -> {
           // Checks the range before the note sees the value: above NUMERO_MAXIMO_PARCELAS or
           // below 1 only marks the field. Example with a maximum of 12: 13 shows the maximum
           // message, 0 the minimum message, and 6 calls Set_Numero_Parcelas(6).
           if (tf_numParcelas.getValor() > Globais.getInteger(Glo.NUMERO_MAXIMO_PARCELAS)) {
               Efeito.validaCampo(tf_numParcelas, "O máximo de parcelas é " + Globais.getInteger(Glo.NUMERO_MAXIMO_PARCELAS));
           } else if (tf_numParcelas.getValor() < 1) {
               Efeito.validaCampo(tf_numParcelas, "O mínimo de parcelas é 1");
           } else {
               if (!Nota.Set_Numero_Parcelas(tf_numParcelas.getValor())) {
                    tf_numParcelas.setValor(Nota.Get_Numero_Parcelas());

                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar numero de parcelas.\n"
                            + "Retorno: " + Nota.Get_Error_Code() + "\n"
                            + "Erro: " + Nota.Get_Error() + "\n"
                            + "Função: " + Nota.Get_Error_Function());
                    return;
                } else {
                    // A null message clears any mark left by an earlier out-of-range entry.
                    Efeito.validaCampo(tf_numParcelas, null);
                    calculaParcelas();
                }
           }
        });
        
        // ActionField do número de dias para a parcela
        tf_numDias.setAction(() -> {
            // Days between instalments must lie between 0 and NUMERO_MAXIMO_DIAS_ENTRE_PARCELAS;
            // out-of-range values only mark the field and leave the note unchanged.
            if (tf_numDias.getValor() > Globais.getInteger(Glo.NUMERO_MAXIMO_DIAS_ENTRE_PARCELAS)) {
                Efeito.validaCampo(tf_numDias, "O máximo de dias entre parcelas é " + Globais.getInteger(Glo.NUMERO_MAXIMO_DIAS_ENTRE_PARCELAS));
            } else if (tf_numDias.getValor() < 0) {
                Efeito.validaCampo(tf_numDias, "O mínimo de dias entre parcelas é 0");
            } else {
                if (!Nota.Set_Dias(tf_numDias.getValor())) {
                    tf_numDias.setValor(Nota.Get_Dias());

                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar dias entre as parcelas.\n"
                            + "Retorno: " + Nota.Get_Error_Code() + "\n"
                            + "Erro: " + Nota.Get_Error() + "\n"
                            + "Função: " + Nota.Get_Error_Function());
                    return;
                } else {
                    Efeito.validaCampo(tf_numDias, null);
                    calculaParcelas();
                }
            }
        });
        
        // OnActionChecked do dia do mês para as parcelas
        cb_mesmoDia.setOnAction(event -> {
            // On rejection the box is reset to the note's current flag, so the screen and the note
            // agree.
            if(!Nota.Set_Dia_Mes(cb_mesmoDia.isSelected())) {
                cb_mesmoDia.setSelected(Nota.Get_Dia_Mes());
                cb_mesmoDia.requestFocus();

                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar mesmo dia.\n"
                        + "Retorno: " + Nota.Get_Error_Code() + "\n"
                        + "Erro: " + Nota.Get_Error() + "\n"
                        + "Função: " + Nota.Get_Error_Function());
            } else {
                calculaParcelas();
            }
        });
        
        // ActionField dos dias para a primeira parcela
        tf_diaPrimeira.setAction(() -> {
            // Days to the first instalment must lie between 0 and
            // NUMERO_MAXIMO_DIAS_PRIMEIRA_PARCELA before Set_Primeira is tried.
            if (tf_diaPrimeira.getValor() > Globais.getInteger(Glo.NUMERO_MAXIMO_DIAS_PRIMEIRA_PARCELA)) {
                Efeito.validaCampo(tf_diaPrimeira, "O máximo de dias para a primeira parcela é " + Globais.getInteger(Glo.NUMERO_MAXIMO_DIAS_PRIMEIRA_PARCELA));
            } else if (tf_diaPrimeira.getValor() < 0) {
                Efeito.validaCampo(tf_diaPrimeira, "O mínimo de dias para a primeira parcela é 0");
            } else {
                if(!Nota.Set_Primeira(tf_diaPrimeira.getValor())) {
                    tf_diaPrimeira.setValor(Nota.Get_Primeira());

                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar dias para primeira parcela.\n"
                            + "Retorno: " + Nota.Get_Error_Code() + "\n"
                            + "Erro: " + Nota.Get_Error() + "\n"
                            + "Função: " + Nota.Get_Error_Function());
                    return;
                } else {
                    Efeito.validaCampo(tf_diaPrimeira, null);
                    calculaParcelas();
                }
            }
        });
        
        // OnActionDatePicker da data da primeira parcela
        dp_dataPrimeira.setOnAction(event ->  {
            // No range check here; whether the chosen date is accepted is decided only by
            // Nota.Set_Data_Primeira, and a rejection puts the note's date back in the picker.
            if(!Nota.Set_Data_Primeira(dp_dataPrimeira.getValue())) {
                dp_dataPrimeira.setValue(Nota.Get_Data_Primeira());
                dp_dataPrimeira.requestFocus();

                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar data para a primeira parcela.\n"
                        + "Retorno: " + Nota.Get_Error_Code() + "\n"
                        + "Erro: " + Nota.Get_Error() + "\n"
                        + "Função: " + Nota.Get_Error_Function());
            } else {
                calculaParcelas();
            } 
        });
        
        // ListenerField da porcentagem de juros
        tf_percJuros.focusedProperty().addListener((observable, oldValue, newValue) -> {
            // The interest percent is committed on focus loss through calculaJuros, which also
            // re-applies the down payment.
            if (newValue) {
                percJurosAnterior = tf_percJuros.getText();
            } else {
                if(!tf_percJuros.getText().equals(percJurosAnterior)) {
                    calculaJuros();
                }
            }
        });
        
        // ActionField do tipo de juro
        cb_tipoJuro.setAction(() -> {
            // The combo's item value is the interest type code; a rejection re-selects the note's
            // current code.
            if(!Nota.Set_Tipo_Juro(cb_tipoJuro.getValue().getValue())) {
                cb_tipoJuro.selectValue(Nota.Get_Tipo_Juro());
                cb_tipoJuro.requestFocus();

                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar tipo de juros.\n"
                            + "Retorno: " + Nota.Get_Error_Code() + "\n"
                            + "Erro: " + Nota.Get_Error() + "\n"
                            + "Função: " + Nota.Get_Error_Function());
            } else {
                calculaParcelas();
            }
        });
        
        // Delegates to setTipoQuebra, which applies the type, recalculates and re-selects the
        // grouped combo value.
        cb_quebra.setAction(() -> {
            setTipoQuebra(cb_quebra.getValue().getValue());
        });
    }
    
    @Override
    protected void iniciarComponentes() {
        tb_parcelas.semBerolinha();
        tb_parcelas.setAjusteAutomatico();
        
        // TAB moves focus out of the table and leaves it on the down-payment field; ENTER moves
        // focus to the continue button.
        tb_parcelas.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            
            if(event.getCode() == KeyCode.TAB) {
               tf_numParcelas.requestFocus(); 
               tf_valorEntrada.requestFocus();
            } else if(event.getCode() == KeyCode.ENTER) {
                btn_continar.requestFocus();
            }
        });
        
        // All interest types are offered, but only two rounding choices.
        cb_tipoJuro.getItems().addAll(ItemComboboxTipoJuros.values());
        cb_quebra.getItems().add(ItemComboboxTipoQuebra.CENTAVOS_PRIMEIRA);
        cb_quebra.getItems().add(ItemComboboxTipoQuebra.CENTAVOS_ULTIMA);
        
        // Instalment number padded to three digits, for example 7 becomes "007".
        tb_parcelas_col_numero.setCellValueFactory(param -> {
            return new SimpleObjectProperty(String.format("%03d", param.getValue().Numero));
        });
        // Due date shown as dd/MM/yyyy; the date cell editor below parses this same pattern back.
        tb_parcelas_col_vencimento.setCellValueFactory(param -> {
            return new SimpleObjectProperty(Formatacao.DATA_PARA_DD_MM_AAAA.formata(param.getValue().Vencimento.toString()));
        });
        // Value shown with the VALOR format and two decimals; this text is what the value cell
        // editor starts from.
        tb_parcelas_col_valor.setCellValueFactory(param -> {
            return new SimpleObjectProperty(Formatacao.VALOR.formata(2, param.getValue().Valor));
        });
        
        // With the condition permission parameter at 0, every condition input is disabled and the
        // cell editors are not installed, so instalments cannot be edited in the table. The down
        // payment stays governed by Get_Permite_Entrada, and BLOQUEAR_ALTERACAO_JUROS_A_PRAZO
        // equal to 1 disables the interest field in either case.
        if(Globais.getInteger(Glo.i_par_perm_cond_pagto) == 0) {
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
        }else{
            // Each due-date cell owns one date picker and swaps it in for the text while editing.
            tb_parcelas_col_vencimento.setCellFactory(param -> {
                return new TableCell<Grupo_Parcelas, String>() {
                    private final CustomDatePicker datePicker;
                    
                    // Bloco de inicialização
                    {
                        datePicker = new CustomDatePicker();
                        
                        // A click on the cell opens the editor; openText ignores empty rows.
                        addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
                            openText();
                        });
                        
                        // Choosing a date commits it to the note through closeText.
                        datePicker.setOnAction(event -> {                           
                            closeText();
                        });
                        
                        // Leaving the picker without choosing puts the previous text back and does
                        // not touch the note.
                        datePicker.focusedProperty().addListener((observable, oldValue, newValue) -> {
                           if(!newValue) {
                                setText(getItem());
                                setGraphic(null);
                           }
                        });
                    }
                    
                    // Exibe o item como texto na célula, ou deixa a célula vazia
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if(item != null && !empty) {
                            setText(getItem());
                            setGraphic(null);
                        } else {
                            setText(null);
                            setGraphic(null);
                        }
                    }
                    
                    // Método para abrir a edição do vencimento na célula
                    private void openText() {
                        // Empty rows have no instalment and no date to edit.
                        if (isEmpty() || getItem() == null) {
                            return;
                        }
                        
                        Date dataVencimento = null;
                        try {
                            // The shown text is dd/MM/yyyy; it is parsed to a Date and reformatted
                            // as yyyy-MM-dd, the only form LocalDate.parse accepts without a
                            // formatter.
                            dataVencimento = new SimpleDateFormat("dd/MM/yyyy").parse(getItem());
                        } catch (ParseException e) {
                        }
                        
                        LocalDate dataSetarPicker = LocalDate.parse(new SimpleDateFormat("yyyy-MM-dd").format(dataVencimento));
                        
                        // Setar o valor no campo
                        datePicker.setValue(dataSetarPicker);
                        setText(null);
                        setGraphic(datePicker);
                        datePicker.requestFocus();
                    }
                    
                    // Método para fechar a edição, aqui que irá ocorrer a mudança do vencimento na parcela
                    private void closeText() {
                        // The cell index is the instalment's position in the queue, because the
                        // table is always filled in queue order. On rejection the cell shows the
                        // due date the queue still holds; on success it shows the picked date in
                        // the display format.
                        if(!Nota.Set_Vencimento_Parcela(getIndex(), datePicker.getValue())) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao alterar o vencimento.\n"
                                        + "Retorno: " + Nota.Get_Error_Code() + "\n"
                                        + "Erro: " + Nota.Get_Error() + "\n"
                                        + "Função: " + Nota.Get_Error_Function());
                            // Seta o vencimento para o que está no Queue
                            setItem(Formatacao.DATA_PARA_DD_MM_AAAA.formata(Nota.Get_Parcelas_Queue().get(getIndex()).Vencimento.toString()));
                        } else {
                            // Seta o vencimento para o que está no datePicker (coversão para a formatação usada para exibir)
                            setItem(Formatacao.DATA_PARA_DD_MM_AAAA.formata(datePicker.getValue().toString()));
                        }
                        
                        // Exibe o texto na célula e remove o datePicker
                        setText(getItem());
                        setGraphic(null);
                    }
                };
            });
            
            // Each value cell owns one formatted text field that replaces the text while editing.
            tb_parcelas_col_valor.setCellFactory(param -> {
                return new TableCell<Grupo_Parcelas, String>() {
                    private final TextFieldValor<Double> textField;
                    
                    // Bloco de inicialização
                    {
                        textField = new TextFieldValor<>();
                        textField.setFormatacao(Formatacao.VALOR);
                        addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
                            openText();
                        });

                        // Losing focus is what commits the typed value to the note, through
                        // closeText.
                        textField.focusedProperty().addListener((observable, oldValue, newValue) -> {
                           if(!newValue) {
                                closeText();
                           }
                        });

                        // Enter only shows the typed text and rebuilds the table from the queue;
                        // the note is changed only in closeText.
                        textField.addEventHandler(ActionEvent.ACTION, event -> {
                            // Seta o valor digitado na célula e recarrega a tabela
                            setItem(textField.getText());
                            setText(getItem());
                            setGraphic(null);
                            tb_parcelas.clear();
                            Nota.Get_Parcelas_Queue().forEach((parcela -> {
                                tb_parcelas.add(parcela);
                            }));
                            tb_parcelas.setItemsTabela();
                        });
                    }

                    // Exibe o item como texto na célula, ou deixa a célula vazia
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if(item != null && !empty) {
                            setText(getItem());
                            setGraphic(null);
                        } else {
                            setText(null);
                            setGraphic(null);
                        }
                    }

                    // Método para abrir a edição do valor na célula
                    private void openText() {
                        if (isEmpty() || getItem() == null) {
                            return;
                        }
                        
                        // Setar o valor no campo
                        textField.setText(getItem());
                        setText(null);
                        setGraphic(textField);
                        textField.requestFocus();
                        textField.selectAll();
                    }

                    // Método para fechar a edição, aqui que irá ocorrer a mudança do valor na parcela
                    private void closeText() {
                        // The typed text is parsed as a double and set on this instalment; only if
                        // that succeeds is the note asked to recalculate the instalments after
                        // this index.
                        if(!Nota.Set_Valor_Parcela(getIndex(), Double.parseDouble(textField.getText()))) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao alterar valor.\n"
                                        + "Retorno: " + Nota.Get_Error_Code() + "\n"
                                        + "Erro: " + Nota.Get_Error() + "\n"
                                        + "Função: " + Nota.Get_Error_Function());
                        } else if(!Nota.Recalcula_Parcelas_Seguintes(getIndex())) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao recalcular parcelas.\n"
                                    + "Retorno: " + Nota.Get_Error_Code() + "\n"
                                    + "Erro: " + Nota.Get_Error() + "\n"
                                    + "Função: " + Nota.Get_Error_Function());
                        }
                        
                        // Exibe o texto na célula, remove o campoTexto e recarrega a tabela
                        setItem(textField.getText());
                        // Runs whatever the outcome, so the table always shows what the note now
                        // holds, including any rejected or redistributed values.
                        setText(getItem());
                        setGraphic(null);
                        // Rebuilding the table replaces every row, so cells pick up the values the
                        // note recomputed for the later instalments.
                        tb_parcelas.clear();
                        Nota.Get_Parcelas_Queue().forEach((parcela -> {
                            tb_parcelas.add(parcela);
                        }));
                        tb_parcelas.setItemsTabela();
                    }
                };
            });
        }
        
        
        // Caso o parametro esteja ativo, bloqueia a alteração dos juros
        if( Globais.getInteger( Glo.BLOQUEAR_ALTERACAO_JUROS_A_PRAZO ) == 1 )
            tf_percJuros.setDisable(true);
        
        // F5 continues; F12 and ESC go back.
        addButton(btn_continar, this::handleContinuar, KeyCode.F5);
        addButton(btn_voltar, this::handleVoltar, KeyCode.F12, KeyCode.ESCAPE);
    }
    
    /**
     * Repeats the three range checks together, so every out-of-range field is marked instead of
     * only the first; returns false if any check failed.
     */
    private boolean validarCampos() {
        boolean valido = true;
        
        // Instalment count must be between 1 and NUMERO_MAXIMO_PARCELAS; both bounds are tested
        // independently.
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
     * Order of gates: field ranges, Nota.Checa_Valores, the client's credit limit when RES_BLO is
     * 0, the CONSUMIDOR cap, then the overall cap. Any failed gate returns and leaves the window
     * open with setarValores unchanged.
     */
    private void handleContinuar() {
        Model usuarioLiberacao;
        
        // Range failures stop here; the marked fields already show their messages.
        if(!validarCampos()) return;
        
        // Realiza uma última checagem com a classe antes de prosseguir
        if (Nota.Checa_Valores()) {
            // Teste do limite total do cliente
            if (Globais.getInteger(Glo.RES_BLO) == 0) {
                // Reached only when Checa_Valores succeeded and RES_BLO is 0. The limit is checked
                // against the client code and the total of the instalments; if the check itself
                // returns false, the method returns without a message.
                ValidacaoVenda validacaoVenda = new ValidacaoVenda();
                // Se conseguiu verificar o limite total do cliente (retorno true)
                if (validacaoVenda.verificaLimiteTotalCliente(Nota.Get_Dados_Cliente().Codigo, lb_valorParcelas.getValor())) {
                        
                    // Se o valor da venda ultrapassar o limite total do cliente
                    if (validacaoVenda.getLimiteUltrapassado()) {

                        // Ação 0: pergunta se deseja continuar
                        if (validacaoVenda.getAcaoCliente() == 0) {

                            // Action code 0: the operator may confirm and go on; NAO stops. Any
                            // other action code than 0 or 1 lets an exceeded limit pass.
                            TipoBotao opcao = MensagemConfirmacaoController.criar(getStage()).showAndWait("Total parcelado ultrapassou o limite de crédito "
                                + "que o cliente possui. Deseja continuar?", TipoBotao.SIM, TipoBotao.NAO);

                            // Se a opção for NÃO, não prossegue
                            if (opcao == TipoBotao.NAO) {
                                return;
                            }

                        } else if (validacaoVenda.getAcaoCliente() == 1) { // Ação 1: exige liberação
                            // Action code 1: a second user must authenticate; a null result from
                            // the authentication screen means it was cancelled.
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Total parcelado ultrapassou o limite de crédito "
                                + "que o cliente possui.");
                                    
                            // Chama a tela de autenticação para a liberação
                            usuarioLiberacao = setTela(AutenticacaoController.class, getStage(), false).showAndWaitRetorno("É necessária a liberação para prosseguir com o "
                                   + "\nfechamento desta transação.");

                            // Se retornou null, não prossegue
                            if (usuarioLiberacao == null) return;
                            else { // Se não, verifique se o usuário possui permissão para liberar vendas acima do limite do cliente
                                // The authorising user's parameter i_par_lib_lim_cliente must be
                                // exactly 1; any other value stops here.
                                if (usuarioLiberacao.getInteger(Mdl_Col_parametros.i_par_lib_lim_cliente) != 1) {
                                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Usuário não possui permissão para liberar "
                                            + "vendas com valor acima do limite de crédito do cliente.");
                                    return;
                                } 
                            }
                        }
                    }
                } else return;
            
            }
            
            // Se o valor da venda for maior que R$ 10 mil e o nome do cliente for CONSUMIDOR, não permite prosseguir com a venda
            if (lb_valorTotal.getValor() > 10000 && Nota.Get_Dados_Cliente().Nome.equalsIgnoreCase("CONSUMIDOR")) {
                // The client name is compared ignoring case, and the limit is strict: a total of
                // exactly 10000 passes, 10000.01 for a client named "consumidor" is blocked.
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Nota fiscal ao consumidor não deve possuir valor superior a R$ 10.000,00 para clientes do tipo CONSUMIDOR.");
                return;
            }
            
            // Se o valor da venda for maior que R$ 200 mil, não permite prosseguir com a venda
            if (lb_valorTotal.getValor() > 200000.00) {
                // Applies to every client; the CONSUMIDOR check above runs first.
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Nota fiscal ao consumidor não deve possuir valor superior a R$ 200.000,00.");
                return;
            }
            
            // Set before close so the caller sees true once the window is gone.
            setarValores = true;
            close();
        } else {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao verificar valores.\n"
                        + "Retorno: " + Nota.Get_Error_Code() + "\n"
                        + "Erro: " + Nota.Get_Error() + "\n"
                        + "Função: " + Nota.Get_Error_Function());
        }
    }
    
    /**
     * Back leaves the note with zero interest and recalculated instalments before closing, and
     * setarValores false tells the caller to discard the values.
     */
    private void handleVoltar() {
        tf_percJuros.setValor(0.0);
        calculaJuros();
        setarValores = false;
        close();
    }
    
    /**
     * 
     * @param x n1
     * @param y n2
     * @return Retorna o menor inteiro entre n1 e n2
     */
    private int esseNumeroComMaximoDe(int x, int y) {
        // Smaller of the two values; for example (12, 10) gives 10, used to cap a note count at
        // its configured maximum.
        return (x < y) ? x : y;
    }
    
    /**
     * Realiza o carregamento dos parâmetros que a condição para a classe de nota
     */
    private void carregaParametrosCondicao() {
        // Each count is capped at its maximum before being shown. Example: a note with 30 days
        // between instalments and a maximum of 28 becomes 28.
        Nota.Set_Numero_Parcelas(esseNumeroComMaximoDe(Nota.Get_Numero_Parcelas(), Globais.getInteger(Glo.NUMERO_MAXIMO_PARCELAS)));
        Nota.Set_Dias(esseNumeroComMaximoDe(Nota.Get_Dias(), Globais.getInteger(Glo.NUMERO_MAXIMO_DIAS_ENTRE_PARCELAS)));         
        Nota.Set_Primeira(esseNumeroComMaximoDe(Nota.Get_Primeira(), Globais.getInteger(Glo.NUMERO_MAXIMO_DIAS_PRIMEIRA_PARCELA)));
                
        // The down payment can be typed only when the note permits it.
        tf_valorEntrada.setDisable(!Nota.Get_Permite_Entrada());
        lb_valorParcelar.setValor(Nota.Get_Total_Parcelar());
        tf_valorEntrada.setValor(Nota.Get_Valor_Entrada());
        tf_numParcelas.setValor(Nota.Get_Numero_Parcelas());
        tf_numDias.setValor(Nota.Get_Dias());
        cb_mesmoDia.setSelected(Nota.Get_Dia_Mes());
        tf_diaPrimeira.setValor(Nota.Get_Primeira());
        dp_dataPrimeira.setValue(Nota.Get_Data_Primeira());
        tf_percJuros.setValor(Nota.Get_Juro());
        cb_tipoJuro.selectValue(Nota.Get_Tipo_Juro());
        // setTipoQuebra calls calculaParcelas, which does nothing while cargaInicial is true.
        setTipoQuebra(Nota.Get_Quebra());
        lb_valorJuros.setValor(Nota.Get_Juros());
        lb_valorParcelas.setValor(Nota.Get_Total_Parcelado());
        lb_valorTotal.setValor(Nota.Get_Total_Liquido());
        
        // Baselines for the focus listeners, so the loaded values are not treated as edits the
        // first time the fields lose focus.
        valorEntradaAnterior = tf_valorEntrada.getText();
        percJurosAnterior = tf_percJuros.getText();
    }
    
    /**
     * Calcula o valor das parcelas na classe de nota e nos campos da lógica da tela de prestações venda
     */
    private void calculaParcelas() {
        // While a load fills the fields, the note's instalments stay as they are
        if(cargaInicial) {
            return;
        }
        // When the note fails to calculate, the labels and table keep their previous contents and
        // only the error is shown.
        if(Nota.Calcula_Parcelas()) {
            lb_valorParcelar.setValor(Nota.Get_Total_Parcelar());
            lb_valorParcelas.setValor(Nota.Get_Total_Parcelado());                                                                                          
            lb_valorJuros.setValor(Nota.Get_Juros());
            lb_valorTotal.setValor(Nota.Get_Total_Liquido());                                                                 
            
            this.tb_parcelas.clear();
            Nota.Get_Parcelas_Queue().forEach((parcela -> {
                this.tb_parcelas.add(parcela);
            }));
            this.tb_parcelas.setItemsTabela();
        } else {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao calcular parcelas." + "\n"
                    + "Retorno: " + Nota.Get_Error_Code() + "\n"
                    + "Erro: " + Nota.Get_Error() + "\n"
                    + "Função: " + Nota.Get_Error_Function());
        }
    }
    
    /**
     * @param textField campo texto
     * @return Método que retorna o valor do valor digitado no campo, se não tiver digitado nada, retorna 0.0
     */
    private double getValor(TextField textField) {
        // An empty or null text is read as 0.0; any other text goes to Double.parseDouble
        // unchanged.
        if(textField.getText() == null || textField.getText().isEmpty()) {
            return 0.0;
        }
        
        return Double.parseDouble(textField.getText());
    }
    
    /**
     * Seta o tipo de quebra na classe de nota, e recalcula as parcelas com o tipo correspondente
     * @param tipo_quebra o tipo de quebra
     */
    private void setTipoQuebra(int tipo_quebra) {
        // When the note rejects the type, its current type is used for the combo selection and
        // focus returns to the combo.
        if(!Nota.Set_Quebra(tipo_quebra)) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar tipo de quebra.\n"
                + "Retorno: " + Nota.Get_Error_Code() + "\n"
                + "Erro: " + Nota.Get_Error() + "\n"
                + "Função: " + Nota.Get_Error_Function());
                cb_quebra.requestFocus();
                tipo_quebra = Nota.Get_Quebra();
        }
        // Recalculates before the combo is updated, so the totals reflect the type the note now
        // holds.
        calculaParcelas();
        
        // Agrupa os tipos de quebra nos valores exibidos no combobox
        switch (tipo_quebra) {
            // Note types 1 and 3 select value 1, and types 2 and 4 select value 2. Any other type
            // shows a message with the note's type and leaves the selection unchanged.
            case 1:
            case 3:
                cb_quebra.selectValue(1);
                break;
            case 2:
            case 4:
                cb_quebra.selectValue(2);
                break;
            default:
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Tipo quebra inválido: "+ Nota.Get_Quebra());
        }
    }
    
    /**
     * Seta o juros da nota, recalcula as parcelas com os juros e seta novamente o valor da entrada pois o valor
     * pode ter sido alterado por causa da mudança dos juros
     */
    private void calculaJuros() {
        // The field value (0.0 when empty) is sent to the note; on rejection the field shows the
        // note's current rate and takes focus back.
        if(!Nota.Set_Juro(getValor(tf_percJuros))) {
            tf_percJuros.setValor(Nota.Get_Juro());
            tf_percJuros.requestFocus();

            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar juros.\n"
                    + "Retorno: " + Nota.Get_Error_Code() + "\n"
                    + "Erro: " + Nota.Get_Error() + "\n"
                    + "Função: " + Nota.Get_Error_Function());
        } else {
            // The first recalculation updates the total to be split; the down payment is then
            // re-applied so the note checks it against that new total. If it is accepted, the
            // instalments are calculated again; if not, the note's down payment is shown.
            calculaParcelas();
            // recalcula valor entrada, pois o total a parcelar mudará
            if(!Nota.Set_Valor_Entrada(Nota.Get_Valor_Entrada())) {
                tf_valorEntrada.setValor(Nota.Get_Valor_Entrada());
                tf_valorEntrada.requestFocus();

                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar valor de entrada.\n"
                        + "Retorno: " + Nota.Get_Error_Code() + "\n"
                        + "Erro: " + Nota.Get_Error() + "\n"
                        + "Função: " + Nota.Get_Error_Function());
            } else {
                calculaParcelas();
            }
            
        }
    }
  
}
