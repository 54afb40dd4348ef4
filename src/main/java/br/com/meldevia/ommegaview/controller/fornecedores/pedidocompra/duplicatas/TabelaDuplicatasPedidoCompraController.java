/*
 * Shows a modal dialog that splits an amount into installment rows (duplicatas) and returns them
 * when the operator confirms, or null when the operator backs out. It works in two modes: for a
 * purchase order the rows are passed in, and for a renegotiation the amount is summed from
 * selected open duplicatas of a sale, plus late charges worked out from company rates. Each field
 * edit calls atualizar, which recomputes the amount to split and rebuilds the rows, but only after
 * showAndWait has finished seeding the form. Confirming checks that the rows plus the down payment
 * equal the total. In renegotiation mode it then marks the old rows as renegotiated and inserts
 * the new rows in one transaction, so setSaida and setDuplicatas must be called before showAndWait
 * there.
 */
package br.com.meldevia.ommegaview.controller.fornecedores.pedidocompra.duplicatas;

import br.com.meldevia.mkcode.models.Mdl_Col_apdupcompra;
import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.ommegaview.util.fornecedor.pedidocompra.DuplicataPedido;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;

import static br.com.meldevia.utilformatavalida.Utilitarios.round;
import static java.time.temporal.ChronoUnit.DAYS;
import static java.time.temporal.ChronoUnit.MONTHS;

public class TabelaDuplicatasPedidoCompraController extends Controller {

    @FXML private LabelValor<Double> lb_parcelar;
       @FXML private TextFieldValor<Double> tf_entrada;
       @FXML private TextFieldValor<Integer> tf_parcelas;
       @FXML private TextFieldValor<Integer> tf_dias;
       @FXML private CheckBox chb_mesmo_dia;
       @FXML private TextFieldValor<Integer> tf_primeira_em;
       @FXML private CustomDatePicker dp_data_primeira;
       @FXML private Label lb_juros_porcentagem;
       @FXML private TextFieldValor<Double> tf_juros_porcentagem;
       @FXML private Label lb_tipo_juro;
       @FXML private ComboBoxValor<String, String> cb_tipo_juro;
       @FXML private Label lb_quebra;
       @FXML private ComboBoxValor<String, String> cb_quebra;
       @FXML private Label lbl_valor_juros;
       @FXML private LabelValor<Double> lb_valor_juros;
       @FXML private LabelValor<Double> lb_parcelas;
       @FXML private LabelValor<Double> lb_total;
       @FXML private CustomTableView<DuplicataPedido> tb_duplicata;
       @FXML private TableColumn<DuplicataPedido, String> col_numero;
       @FXML private TableColumn<DuplicataPedido, String> col_vencimento;
       @FXML private TableColumn<DuplicataPedido, String> col_valor_prestacao;
       @FXML private GridPane gp_alteracao;
       @FXML private CustomDatePicker dp_alteracao_data;
       @FXML private TextFieldValor<Double> tf_alteracao_valor;
       @FXML private MaterialButton btn_alterar;
       @FXML private MaterialButton btn_continuar;
       @FXML private MaterialButton btn_voltar;
       @FXML private Label lb_juros;
       @FXML private Label lb_multa;
       @FXML private Label lb_correcaoMonetaria;
       @FXML private TextFieldValor<Double> tf_juros;
       @FXML private TextFieldValor<Double> tf_multa;
       @FXML private TextFieldValor<Double> tf_correcaoMonetaria;
       @FXML private Label lb_diferenca;
       @FXML private Label lb_valorDiferenca;

       /**
        * Chosen mode. calculaValorTotalDuplicatas calls equals on it, so it has to be set before
        * the first recalculation.
        */
       private TipoDuplicata tipoDuplicata;
       /**
        * Stays false until showAndWait has filled the form. Until then atualizar only refreshes
        * the labels and leaves the seeded rows alone, even when setting a field fires its handler.
        */
       private boolean permiteAtualizar = false;
       /**
        * Starts true, so any way of closing the window other than a confirmed continue makes
        * showAndWait return null.
        */
       private boolean cancelado = true;
       /**
        * Sum of the interest, fine and monetary correction fields; it is added on top of
        * valorTotal in the amount to split.
        */
       private double acrescimos = 0.;
       /**
        * Base amount before the down payment and the charges: the caller's total for an order, or
        * the database sum of the selected duplicatas for a renegotiation.
        */
       private double valorTotal = 0.;
       /**
        * Sale row whose id, note number, series and client columns go into the renegotiation
        * queries and inserts.
        */
       private Model saida;
       /**
        * Count of selected old duplicatas. The renegotiation update divides each charge evenly by
        * it, for example charges of 12.00 over 3 rows give 4.00 per row.
        */
       private int n_duplicatas = 0;
       /**
        * Selected duplicata ids. Its toString is turned into an SQL IN list by swapping the
        * brackets, so a list printing "[3, 7]" becomes "(3, 7)".
        */
       private List duplicatas;

       @Override
       public void init() {
           setTitulo("Cadastro Duplicatas");
           // Puts keyboard focus on the installment table when the window opens.
           tb_duplicata.requestFocus();
       }

       /**
        * Abre o diálogo e aguarda a resposta do operador. Dependendo do tipo de duplicata (pedido ou
        * reparcelamento) carrega a tela corretamente.
        *
        * @param tipo_duplicata Tipo da duplicata.
        * @param valor_entrada Valor da entrada.
        * @param valor_total Valor total.
        * @param duplicata_pedidos Lista de duplicatas para tipo <tt>pedido</tt>, null para outros tipos.
        * @return Parcelas de pagamento. Null se cancelado.
        */
       public ObservableList<DuplicataPedido> showAndWait(TipoDuplicata tipo_duplicata, double valor_entrada, double valor_total, ObservableList<DuplicataPedido> duplicata_pedidos) {
           // The table gets a new list that holds the same items, so later rebuilds clear that
           // list and not the caller's.
           if (tipo_duplicata.equals(TipoDuplicata.PEDIDO)) {
               tb_duplicata.setItems(FXCollections.observableArrayList(duplicata_pedidos));
           } else if (tipo_duplicata.equals(TipoDuplicata.REPARCELAMENTO)) {
               // The total argument is replaced by the database sum of the selected open
               // duplicatas, so the value the caller passed is not used in this mode.
               valor_total = carregaValorDuplicatas();
               // Fills the three charge fields from the company rates and the days overdue, which
               // sets acrescimos before the placeholder row is priced.
               calculaAcrescimos();
               // A single placeholder installment for the whole debt plus charges, due one month
               // from today. It stays in the table until the operator changes a field, because the
               // first atualizar call below returns before rebuilding rows.
               DuplicataPedido duplicataRemarcacao = new DuplicataPedido();
               duplicataRemarcacao.put(Mdl_Col_apdupcompra.i_apd_num_parcela, 1);
               duplicataRemarcacao.put(Mdl_Col_apdupcompra.d_apd_vencto_duplicata, DataWrapper.get().dataAtual.plusMonths(1));
               duplicataRemarcacao.put(Mdl_Col_apdupcompra.n_apd_valor_duplicata, valor_total + acrescimos);

               tb_duplicata.getItems().add(duplicataRemarcacao);
           }

           valorTotal = valor_total;

           lb_total.setValor(valor_total);
           tf_entrada.setValor(valor_entrada);

           // Must come before atualizar: it sets tipoDuplicata, which the total calculation reads,
           // and it shows or hides the charge controls.
           setTipoDuplicata(tipo_duplicata);

           // Derives the form fields from the seeded rows so that a later rebuild reproduces the
           // same schedule: the count, the days from today to the first due date, and whether
           // every row falls on the same day of the month.
           if (!tb_duplicata.getItems().isEmpty()) {
               tf_parcelas.setValor(tb_duplicata.getItems().size());
               try {
                   int dia = tb_duplicata.getItems().get(0).getLocalDate(Mdl_Col_apdupcompra.d_apd_vencto_duplicata).getDayOfMonth();
                   int primeiraEm = (int) DAYS.between(DataWrapper.get().dataAtual, tb_duplicata.getItems().get(0).getLocalDate(Mdl_Col_apdupcompra.d_apd_vencto_duplicata));

                   for (DuplicataPedido duplicataPedido : tb_duplicata.getItems()) {
                       // dia drops to 0 on the first row whose day of month differs, and then
                       // stays 0. For example, due dates of 10 Mar, 10 Apr and 10 May keep dia at
                       // 10 and tick the same-day box, while 10 Mar and 12 Apr clear it.
                       if (dia > 0 && dia != duplicataPedido.getLocalDate(Mdl_Col_apdupcompra.d_apd_vencto_duplicata).getDayOfMonth()) {
                           dia = 0;
                       }
                   }

                   tf_primeira_em.setValor(primeiraEm);
                   chb_mesmo_dia.selectedProperty().setValue(dia > 0);
               } catch (NullPointerException ex) {
                   OmmegaLog.exception(ex);
               }
           }

           // Runs while permiteAtualizar is still false, so only the amount, sum and charge labels
           // refresh; from here on every edit rebuilds the rows.
           atualizar();
           permiteAtualizar = true;

           // Blocks until handlerContinuar or handlerVoltar closes the window, and either one sets
           // cancelado first.
           super.showAndWait();

           return cancelado ? null : tb_duplicata.getItems();
       }

       @Override
       protected void iniciarTabelas() {
           CustomTableView.setCol(col_numero, Mdl_Col_apdupcompra.i_apd_num_parcela);
           CustomTableView.setCol(col_vencimento, Mdl_Col_apdupcompra.d_apd_vencto_duplicata);
           CustomTableView.setCol(col_valor_prestacao, Mdl_Col_apdupcompra.n_apd_valor_duplicata);

           tb_duplicata.setAlinhamentoManual(col_vencimento, Pos.CENTER);

           // Changing the selected row hides the edit panel. Without this, the next press of
           // Alterar would write the panel values, taken from the old row, into the newly selected
           // one.
           tb_duplicata.getSelectionModel().selectedIndexProperty().addListener((ChangeListener) (ov, oldValue, newValue) -> {
               gp_alteracao.visibleProperty().setValue(false);
           });

           // Sets the table's automatic adjustment after the columns are bound.
           tb_duplicata.setAjusteAutomatico();
       }

       @Override
       protected void iniciarComponentes() {
           // The edit panel starts hidden; handlerAlterar toggles it.
           gp_alteracao.visibleProperty().setValue(false);

           lb_parcelar.setFormatacao(Formatacao.REAIS);
           tf_entrada.setFormatacao(Formatacao.REAIS);
           lb_valor_juros.setFormatacao(Formatacao.REAIS);
           lb_parcelas.setFormatacao(Formatacao.REAIS);
           lb_total.setFormatacao(Formatacao.REAIS);
           tf_juros.setFormatacao(Formatacao.REAIS);
           tf_multa.setFormatacao(Formatacao.REAIS);
           tf_correcaoMonetaria.setFormatacao(Formatacao.REAIS);

           // Default schedule: no down payment, 2 installments, 30 days apart, the first due in 30
           // days.
           tf_entrada.setValor(0.);
           tf_parcelas.setValor(2);
           tf_dias.setValor(30);
           tf_primeira_em.setValor(30);
           tf_juros_porcentagem.setValor(0.);
           tf_alteracao_valor.setValor(0.);
           tf_juros.setValor(0.);
           tf_multa.setValor(0.);
           tf_correcaoMonetaria.setValor(0.);

           lb_parcelar.setValor(0.);
           chb_mesmo_dia.setSelected(false);
           dp_data_primeira.setValue(null);

           cb_tipo_juro.getSelectionModel().selectFirst();
           cb_quebra.getSelectionModel().selectFirst();
           lb_valor_juros.setValor(0.);
           lb_parcelas.setValor(0.);
           lb_total.setValor(0.);

           // Lógica de Handlers
           tf_entrada.setAction(() -> {
               if (tf_entrada.getValor() < 0) {
                   Efeito.validaCampo(tf_entrada, "Entrada não pode ser negativa");
                   return;
               } else {
                   Efeito.validaCampo(tf_entrada, null);
                   atualizar();
               }
           });
           tf_parcelas.setAction(this::atualizar);
           tf_dias.setAction(this::atualizar);
           // The box fires through its property rather than through setAction, so ticking it also
           // rebuilds the rows.
           chb_mesmo_dia.selectedProperty().addListener((ov, oldValue, newValue) -> atualizar());
           tf_primeira_em.setAction(this::atualizar);
           dp_data_primeira.setAction(this::atualizar);
           tf_juros_porcentagem.setAction(this::atualizar);
           cb_tipo_juro.setAction(this::atualizar);
           cb_quebra.setAction(this::atualizar);

           // The three charge fields follow the same rule as the down payment: a negative value is
           // flagged and not recalculated, otherwise the new charge goes into acrescimos through
           // atualizar.
           tf_juros.setAction(() -> {
               if (tf_juros.getValor() < 0) {
                   Efeito.validaCampo(tf_juros, "Juros não pode ser negativo");
                   return;
               } else {
                   Efeito.validaCampo(tf_juros, null);
                   atualizar();
               }
           });

           tf_multa.setAction(() -> {
               if (tf_multa.getValor() < 0) {
                   Efeito.validaCampo(tf_multa, "Multa não pode ser negativa");
                   return;
               } else {
                   Efeito.validaCampo(tf_multa, null);
                   atualizar();
               }
           });

           tf_correcaoMonetaria.setAction(() -> {
               if (tf_correcaoMonetaria.getValor() < 0) {
                   Efeito.validaCampo(tf_correcaoMonetaria, "Correção monetária não pode ser negativa");
                   return;
               } else {
                   Efeito.validaCampo(tf_correcaoMonetaria, null);
                   atualizar();
               }
           });
       }

       @Override
       protected void iniciarBotoes() {
           // Shortcut keys: F8 edits the selected row, F5 confirms, and F12 or Escape go back.
           addButton(btn_alterar, this::handlerAlterar, KeyCode.F8);
           addButton(btn_continuar, this::handlerContinuar, KeyCode.F5);
           addButton(btn_voltar, this::handlerVoltar, KeyCode.F12, KeyCode.ESCAPE);
       }

       /**
        * Atualiza o cálculo da parcela e a infromação monetária da duplicata
        */
       private synchronized void atualizar() {
           atualizaAcrescimos();

           // Amount to split is base minus down payment plus charges; for example a base of
           // 1000.00, a down payment of 100.00 and no charges give 900.00.
           lb_parcelar.setValor(valorTotal - tf_entrada.getValor() + acrescimos);
           calculaValorTotalDuplicatas();

           if (!permiteAtualizar) {
               return;
           }

           gp_alteracao.visibleProperty().setValue(false);

           // Rows are rebuilt from scratch each time, numbered from 1.
           tb_duplicata.getItems().clear();

           LocalDate dataVencimento = DataWrapper.get().dataAtual;
           // Days to the first due date. It is set to -1 after the first row, which is how the
           // loop tells the first row from the rest.
           int dias = tf_primeira_em.getValor();
           // With 0 installments the loop does not run, the table ends up empty and no division
           // happens.
           for (int i = 0; i < tf_parcelas.getValor(); i++) {
               double valorParcela = 0;

               if (dias >= 0) {
                   // A chosen first date overrides the days-from-today field for the first row
                   // only.
                   if (dp_data_primeira.getValue() == null) {
                       dataVencimento = dataVencimento.plus(dias, DAYS);
                   } else {
                       dataVencimento = dp_data_primeira.getValue();
                   }
                   dias = -1;
                   // The share is rounded to cents. For 1000.00 over 3 that is 333.33, and the
                   // check below moves the leftover onto this first row.
                   valorParcela = round(lb_parcelar.getValor() / tf_parcelas.getValor(), 2);

                   // A share under one cent means the amount is too small for the count. The entry
                   // is reset, and the installment count goes back to 2 unless the entry was above
                   // the total. When the reset changed a value, the method calls itself once more
                   // and stops, so the table is rebuilt with the reset values.
                   if (valorParcela < 0.01) {
                       double entradaAnterior = tf_entrada.getValor();
                       int parcelasAnterior = tf_parcelas.getValor();
                       if (tf_entrada.getValor() > lb_total.getValor()) {
                           tf_entrada.setValor(0.);
                       } else {
                           tf_entrada.setValor(0.);
                           tf_parcelas.setValor(2);
                       }

                       MensagemConfirmacaoController.criar(getStage()).showAndWait("O valor mínimo para a parcela é de R$ 0,01.");
                       if (entradaAnterior != tf_entrada.getValor() || parcelasAnterior != tf_parcelas.getValor()) {
                           atualizar();
                       }
                       return;
                   }

                   // For example 333.33 × 3 = 999.99, so the first row gets the missing 0.01 and
                   // becomes 333.34, while the later rows stay 333.33. A negative leftover lowers
                   // the first row in the same way.
                   if (valorParcela * tf_parcelas.getValor() != lb_parcelar.getValor()) {
                       // Complementa para não devolver centavos
                       valorParcela += lb_parcelar.getValor() - valorParcela * tf_parcelas.getValor();
                   }
               } else {
                   // Later rows step one calendar month when the same-day box is ticked, otherwise
                   // tf_dias days. If tf_primeira_em is negative, the first row also takes this
                   // branch and then gets no cent adjustment and no minimum check.
                   if (chb_mesmo_dia.isSelected()) {
                       dataVencimento = dataVencimento.plus(1, MONTHS);
                   } else {
                       dataVencimento = dataVencimento.plus(tf_dias.getValor(), DAYS);
                   }
                   valorParcela = round(lb_parcelar.getValor() / tf_parcelas.getValor(), 2);
               }

               DuplicataPedido duplicataPedido = new DuplicataPedido();
               duplicataPedido.put(Mdl_Col_apdupcompra.i_apd_num_parcela, i + 1);
               duplicataPedido.put(Mdl_Col_apdupcompra.d_apd_vencto_duplicata, dataVencimento);
               duplicataPedido.put(Mdl_Col_apdupcompra.n_apd_valor_duplicata, valorParcela);

               // Adiciona a parcela na lista
               tb_duplicata.getItems().add(duplicataPedido);
           }

           // Computed again after the rebuild, because the call near the top summed the rows that
           // were cleared.
           calculaValorTotalDuplicatas();
       }

       /**
        * Calcula o valor total das duplicatas somando todos os seus valores.
        */
       private void calculaValorTotalDuplicatas() {
           double valorTotalDuplicatas = 0;

           for (DuplicataPedido item : tb_duplicata.getItems()) {
               valorTotalDuplicatas += item.getDouble(Mdl_Col_apdupcompra.n_apd_valor_duplicata);
           }

           lb_parcelas.setValor(valorTotalDuplicatas);

           if (tipoDuplicata.equals(TipoDuplicata.REPARCELAMENTO)) {
               lb_valor_juros.setValor(tf_juros.getValor() + tf_multa.getValor() + tf_correcaoMonetaria.getValor());
               lb_total.setValor(valorTotal + acrescimos);
               lb_valorDiferenca.setText(Formatacao.formataReais(2, Double.toString(valorTotalDuplicatas - lb_parcelar.getValor())));
           }

       }

       /**
        * Altera o tipo de duplicata para PEDIDO ou REPARCELAMENTO.
        *
        * @param tipoDuplicata Tipo da duplicata.
        */
       private void setTipoDuplicata(TipoDuplicata tipoDuplicata) {
           this.tipoDuplicata = tipoDuplicata;

           switch (tipoDuplicata) {
               case PEDIDO:
                   lb_juros_porcentagem.setVisible(false);
                   tf_juros_porcentagem.setVisible(false);
                   lb_tipo_juro.setVisible(false);
                   cb_tipo_juro.setVisible(false);
                   lb_quebra.setVisible(false);
                   cb_quebra.setVisible(false);
                   lb_juros.setVisible(false);
                   tf_juros.setVisible(false);
                   lb_multa.setVisible(false);
                   tf_multa.setVisible(false);
                   lb_correcaoMonetaria.setVisible(false);
                   tf_correcaoMonetaria.setVisible(false);
                   lb_diferenca.setVisible(false);
                   lb_valorDiferenca.setVisible(false);
                   lbl_valor_juros.setVisible(false);
                   lb_valor_juros.setVisible(false);
                   break;
               case REPARCELAMENTO:
                   setTitulo("Geração de Reparcelamento");
                   btn_continuar.setText("Reparcelar (F5)");
                   lbl_valor_juros.setText("Acréscimos:");
                   lb_juros_porcentagem.setVisible(false);
                   tf_juros_porcentagem.setVisible(false);
                   lb_tipo_juro.setVisible(false);
                   cb_tipo_juro.setVisible(false);
                   lb_quebra.setVisible(false);
                   cb_quebra.setVisible(false);
                   break;
               default:
                   throw new RuntimeException("Tipo duplicata inválido: " + tipoDuplicata.getClass().getSimpleName());
           }

       }

       /**
        * Permite alterar manualmente o valor e data de vencimento da duplicata.
        */
       private void handlerAlterar() {
           // Reads the row selected in the table.
           DuplicataPedido duplicata = tb_duplicata.getItem();

           if (duplicata == null) {
               MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);

           } else {
               // The same button opens and applies: the first press loads the selected row into
               // the panel, and the second press writes the panel's date and value back into that
               // row.
               gp_alteracao.visibleProperty().setValue(!gp_alteracao.visibleProperty().getValue());

               if (gp_alteracao.visibleProperty().getValue()) {
                   dp_alteracao_data.setValue(duplicata.getLocalDate(Mdl_Col_apdupcompra.d_apd_vencto_duplicata));
                   tf_alteracao_valor.setValor(duplicata.getDouble(Mdl_Col_apdupcompra.n_apd_valor_duplicata));
               } else {
                   duplicata.put(Mdl_Col_apdupcompra.d_apd_vencto_duplicata, dp_alteracao_data.getValue());
                   duplicata.put(Mdl_Col_apdupcompra.n_apd_valor_duplicata, tf_alteracao_valor.getValor());
               }

               // The row was changed in place, so the sums are recomputed and the table redrawn by
               // hand.
               calculaValorTotalDuplicatas();
               tb_duplicata.refresh();
           }
       }

       /**
        * Valida as duplicatas e avisa o operador caso a soma das parcelas seja diferente do valor total
        * que a nota deveria ter.
        */
       private void handlerContinuar() {
           // The down payment is checked again here, since a negative value typed into the field
           // never reaches atualizar.
           if (tf_entrada.getValor() < 0) {
               Efeito.validaCampo(tf_entrada, "Entrada não pode ser negativa");
               return;
           } else {
               Efeito.validaCampo(tf_entrada, null);
           }

           // Both sides are rounded to cents before comparing, so a tiny floating-point fraction
           // does not block continuing. In renegotiation mode lb_total
           // already includes the added charges.
           boolean flag = round(lb_parcelas.getValor() + tf_entrada.getValor(), 2) == round(lb_total.getValor(), 2);

           if (!flag) {
               MensagemConfirmacaoController.criar(getStage()).showAndWait("O valor da soma das parcelas é diferente do total!");
               return;
           }

           // Compreende a ação de REPARCELAMENTO
           if (tipoDuplicata.equals(TipoDuplicata.REPARCELAMENTO)) {
               handleReparcelar();
           }

           cancelado = false;
           close();
       }

       private void handlerVoltar() {
           cancelado = true;
           close();
       }

       /**
        * Lets the caller read the down payment after the dialog closes.
        */
       public double getEntrada() {
           return tf_entrada.getValor();
       }

       public void setSaida(Model saida) {
           this.saida = saida;
       }

       /**
        * Loads only the id, note number, series and client columns of the sale with this id. On
        * failure an error message is shown and saida keeps its previous value.
        */
       public void setSaida(int cidesaidas) {
           try {
               saida = SelectFactory.createSelect(Mdl_Col_asaidas.cidesaidas, cidesaidas,
                       new Mdl_Col[]{Mdl_Col_asaidas.cidesaidas, Mdl_Col_asaidas.cnotsaidas,
                           Mdl_Col_asaidas.csrisaidas, Mdl_Col_asaidas.cclisaidas});
           } catch (Exception ex) {
               MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
           }
       }

       /**
        * Keeps the selected ids and their count. Both feed the renegotiation queries, and the
        * count divides the charges per old row.
        */
       public void setDuplicatas(List duplicatasSelecionadas) {
           duplicatas = duplicatasSelecionadas;
           n_duplicatas = duplicatasSelecionadas.size();
       }

       /**
        * Atualiza o cálculo de juros, multa e/ou correção monetária
        */
       private void atualizaAcrescimos() {
           acrescimos = tf_juros.getValor() + tf_multa.getValor() + tf_correcaoMonetaria.getValor();
       }

       /**
        * Sums cvprdupli over the selected duplicatas of this sale that are still open: no payment
        * date (zero or null) and no i_asd_codigo_afat.
        */
       private double carregaValorDuplicatas() {
           StringBuilder query = new StringBuilder();
           query.append("select sum(cvprdupli) as valor_duplicatas from asduplicatas ");
           query.append("where (CDpaDupli = 0 or CDpaDupli is null) and i_asd_codigo_afat is null and CIsaDupli = ");
           query.append(saida.get(Mdl_Col_asaidas.cidesaidas));
           query.append(" and cidedupli in ");
           query.append(duplicatas.toString().replace("[", "(").replace("]", ")"));
           query.append(";");
           try {
               try (PreparedStatement statement = Conexao.get(query)) {
                   OmmegaLog.sql(statement);
                   try (ResultSet resultSet = statement.executeQuery()) {
                       // With no matching rows SQL SUM gives NULL, which JDBC getDouble reads as
                       // 0. After an SQL error the message is shown and 0 is returned as well.
                       if (resultSet.next()) {
                           return resultSet.getDouble("valor_duplicatas");
                       }
                   }
               }
               return 0.;
           } catch (SQLException ex) {
               MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
           }
           return 0.;
       }

       /**
        * Works out the late charges of the selected open duplicatas from the company's grace days
        * and its percentage rates, then writes the totals into the three charge fields.
        */
       private void calculaAcrescimos() {
           StringBuilder query = new StringBuilder();
           query.append("select cdiasempresa, cjurpreempresa, cmulpreempresa, ccorpreempresa ");
           query.append("from tempresa where ccodempresa = ");
           query.append(Globais.getInteger(Glo.COD_EMPR));
           query.append(";");
           try {
               PreparedStatement statement = Conexao.get(query);
               OmmegaLog.sql(statement);
               ResultSet resultSet = statement.executeQuery();

               int cdiasempresa = 0;
               double cjurpreempresa = 0, cmulpreempresa = 0, ccorpreempresa = 0;

               // If the company row is missing, all rates stay 0 and no charges accrue.
               if (resultSet.next()) {
                   cdiasempresa = resultSet.getInt("cdiasempresa");
                   cjurpreempresa = resultSet.getDouble("cjurpreempresa");
                   cmulpreempresa = resultSet.getDouble("cmulpreempresa");
                   ccorpreempresa = resultSet.getDouble("ccorpreempresa");
               }

               query.delete(0, query.length());
               query.append("select cvprdupli, cvendupli ");
               query.append("from asduplicatas ");
               query.append("where (CDpaDupli = 0 or CDpaDupli is null) and i_asd_codigo_afat is null and CIsaDupli = ");
               query.append(saida.get(Mdl_Col_asaidas.cidesaidas));
               query.append(" and cidedupli in ");
               query.append(duplicatas.toString().replace("[", "(").replace("]", ")"));
               query.append(";");

               statement = Conexao.getConnection().prepareStatement(query.toString());
               OmmegaLog.sql(statement);
               resultSet = statement.executeQuery();
               double total_juros = 0., total_multa = 0., total_correcao = 0.;
               LocalDate vencimento;
               long dias_atraso;
               LocalDate hoje = DataWrapper.get().dataAtual;

               while (resultSet.next()) {
                   vencimento = resultSet.getDate("cvendupli").toLocalDate();

                   // A row is charged only once today is past its due date plus the grace days.
                   // Days late are then counted from the due date itself, not from the end of the
                   // grace period.
                   if (hoje.isAfter(vencimento.plusDays(cdiasempresa))) {
                       dias_atraso = 0;
                       // With a negative grace period a row can pass the outer test before it is
                       // due; then no days accrue, but the fine still applies.
                       if (hoje.isAfter(vencimento)) {
                           dias_atraso = DAYS.between(vencimento, hoje);
                       }
                       // Interest and correction are monthly percentages prorated over 30 days.
                       // For example, 300.00 at 3% and 10 days late gives 300 × 0.03 / 30 × 10 =
                       // 3.00, while a 2% fine adds a flat 6.00 whatever the delay.
                       total_juros += ((resultSet.getDouble("cvprdupli") * (cjurpreempresa / 100)) / 30) * dias_atraso;
                       total_multa += (resultSet.getDouble("cvprdupli") * (cmulpreempresa / 100));
                       total_correcao += ((resultSet.getDouble("cvprdupli") * (ccorpreempresa / 100)) / 30) * dias_atraso;
                   }
               }

               tf_juros.setValor(total_juros);
               tf_multa.setValor(total_multa);
               tf_correcaoMonetaria.setValor(total_correcao);

               // Brings acrescimos in line with the fields just set.
               atualizaAcrescimos();

           } catch (SQLException ex) {
               MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
           }
       }

       /**
        * Closes the selected old duplicatas and writes the new schedule. The update stamps today's
        * date as their payment date and spreads each charge evenly across them; CDesDupli becomes
        * the row's own value plus its share.
        */
       private void handleReparcelar() {
           StringBuilder query = new StringBuilder();
           query.delete(0, query.length());
           query.append("update asduplicatas set CDpaDupli = '");
           query.append(DataWrapper.get().dataAtual);
           query.append("', Cjurdupli = ");
           query.append(acrescimos / n_duplicatas);
           query.append(", CDesDupli = CVprDupli + ");
           query.append(acrescimos / n_duplicatas);
           query.append(", CCorDupli = ");
           query.append(tf_correcaoMonetaria.getValor() / n_duplicatas);
           query.append(", CcjuDupli = ");
           query.append(tf_juros.getValor() / n_duplicatas);
           query.append(", CMulDupli = ");
           query.append(tf_multa.getValor() / n_duplicatas);
           query.append(", i_asd_repacelamento = 1 ");
           // The filter matches carregaValorDuplicatas, so only rows that are still open and
           // selected are changed.
           query.append("where ( CDpaDupli = 0 or CDpaDupli is null ) and i_asd_codigo_afat is null and CIsaDupli = ");
           query.append(saida.get(Mdl_Col_asaidas.cidesaidas));
           query.append(" and cidedupli in ");
           query.append(duplicatas.toString().replace("[", "(").replace("]", ")"));
           query.append(";");

           try {
               // The update and every insert run between Conexao.begin and Conexao.commit, with
               // Conexao.rollback called if any statement fails.
               Conexao.conectar();
               Conexao.begin();

               PreparedStatement statement = Conexao.getConnection().prepareStatement(query.toString());
               OmmegaLog.sql(statement);
               statement.execute();

               // One new sale duplicata per table row, with its id drawn from the
               // seque_ASDuplicatas sequence and the row's value, due date and installment number
               // taken from the table.
               for (DuplicataPedido item : tb_duplicata.getItems()) {
                   query.delete(0, query.length());
                   query.append("INSERT INTO asduplicatas (cisadupli,cidedupli,ctipdupli,cnotdupli,cserdupli,");
                   query.append("cvprdupli,cvendupli,cnprdupli,cclidupli,cjurdupli,ccjudupli,cmuldupli,ccordupli,");
                   query.append("cdesdupli,cdpadupli,cvpadupli,cfladupli,cboldupli,ctpgdupli,corgdupli,copcdupli,");
                   query.append("cuscdupli,chocdupli,cdtcdupli,copadupli,cusadupli,choadupli,cdtadupli,cempdupli,");
                   query.append("cspcdupli,cdtspcdupli,cbaispcdupli,ctpatldupli,ctpincdupli,ctipcobranca,cmsgdupli,");
                   query.append("log_permissoes,venc_original_dup,obs_dupli,D_ASD_ENVIO_ELETRONICO,i_asd_ide_trans_fin,");
                   query.append("i_asd_rem_env_eletronica,i_asd_rem_rec_eletronica,I_ASD_NUMERO_SPC,I_ASD_CODIGO_AFAT,");
                   query.append("N_ASD_QTD_PONTOS_RECEBIMENTO,D_ASD_SEGUNDO_VENCTO,S_ASD_BOLETO_FATURA,I_ASD_REPACELAMENTO,");
                   query.append("I_ASD_CODIGO_TCO1,D_ASD_IMPRESSAO_BOLETO,H_ASD_IMPRESSAO_BOLETO,I_ASD_CODIGO_EMP_BAIXA,");
                   query.append("I_ASD_SEQ_RECIBO,S_ASD_LINHA_DIGITAVEL_BOLETO,S_ASD_CODIGO_BARRAS_BOLETO,I_ASD_TIPO_SPC) ");
                   query.append("VALUES (");
                   query.append(saida.get(Mdl_Col_asaidas.cidesaidas));
                   query.append(", nextval('seque_ASDuplicatas'), 'S', ");
                   query.append(saida.get(Mdl_Col_asaidas.cnotsaidas)).append(", ");
                   query.append(saida.get(Mdl_Col_asaidas.csrisaidas)).append(", ");
                   query.append(item.getDouble(Mdl_Col_apdupcompra.n_apd_valor_duplicata)).append(", '");
                   query.append(item.get(Mdl_Col_apdupcompra.d_apd_vencto_duplicata)).append("'::date, ");
                   query.append(item.getInteger(Mdl_Col_apdupcompra.i_apd_num_parcela)).append(", ");
                   query.append(saida.get(Mdl_Col_asaidas.cclisaidas));
                   query.append(",'0.00','0.00','0.00','0.00','0.00',NULL,'0.00','',");
                   query.append("'','',");
                   query.append("'',").append(Globais.getInteger(Glo.OPERADOR)).append(", ");
                   // Usuário passado como parâmetro
                   query.append("?, '");
                   query.append(Utilitarios.getHoraAtual()).append("'::time, '");
                   query.append(DataWrapper.get().dataAtual).append("'::date,0,'',");
                   query.append("NULL,NULL,");
                   query.append(Globais.getInteger(Glo.COD_EMPR));
                   query.append(",0,NULL,NULL,");
                   query.append("0,0,NULL,0,");
                   query.append("'',NULL,'',NULL,");
                   query.append("0,0,0,0,");
                   query.append("NULL,'0.00',NULL,'',0,1,");
                   query.append("NULL,NULL,0,0,'','',0);");

                   statement = Conexao.getConnection().prepareStatement(query.toString());
                   // Parameter 1 is the only placeholder in the insert.
                   statement.setString(1, Globais.getString(Glo.USUARIO));
                   OmmegaLog.sql(statement);
                   statement.execute();
               }
               Conexao.commit();
               MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.SUCESSO).showAndWait("Reparcelamento concluído com sucesso.");
           } catch (NoQueryException | SQLException ex) {
               // The error message is shown, but the dialog still closes as confirmed, since
               // handlerContinuar does not check the outcome.
               Conexao.rollback();
               MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao processar reparcelamento: ", ex);
           }
       }

       /**
        * PEDIDO takes its rows from the caller. REPARCELAMENTO loads the amount and charges from
        * the database and writes the new schedule back on confirm.
        */
       public static enum TipoDuplicata {
           PEDIDO,
           REPARCELAMENTO,
       }

}
