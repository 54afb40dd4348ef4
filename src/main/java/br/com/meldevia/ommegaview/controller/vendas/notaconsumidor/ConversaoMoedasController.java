/*
 * Currency conversion dialog for a sale total: showAndWaitRetorno takes the amount to pay, fills a
 * table with one row per currency in the conversion table, and returns the typed foreign amount
 * converted for the selected row. For each currency, atualizarTabela computes the amount due in
 * that currency, the typed amount converted back and the change, storing them in the row under the
 * columns of the private enum Mdl_Col_cambio. A selection listener keeps valorEntregueReais in
 * step with the selected row. Selecting with F2 or a double-click closes with that value, while
 * closing any other way returns 0.
 */
package br.com.meldevia.ommegaview.controller.vendas.notaconsumidor;

import br.com.meldevia.mkcode.models.Mdl_Col_tmoeda_conversao;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Col_Auxiliar;
import br.com.meldevia.noquery.modelo.Mdl_Table;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class ConversaoMoedasController extends Controller {

    @FXML private LabelValor<Double> lb_totalPagar;
    @FXML private TextFieldValor<Double> tf_valorEntregue;
    @FXML private CustomTableView<Model> tb_moedaConversao;
    @FXML private TableColumn<Model, String> tb_moedaConversao_col_moeda;
    @FXML private TableColumn<Model, String> tb_moedaConversao_col_valorCambio;
    @FXML private TableColumn<Model, String> tb_moedaConversao_col_valorEntregue;
    @FXML private TableColumn<Model, String> tb_moedaConversao_col_valorPagarMoeda;
    @FXML private TableColumn<Model, String> tb_moedaConversao_col_troco;
    @FXML private MaterialButton btn_selecionar;
    @FXML private MaterialButton btn_sair;
    
    /**
     * Value returned by showAndWaitRetorno: the selected row's valorEntregueReais, or 0 when
     * nothing is selected or the dialog closes without selecting.
     */
    private double valorEntregueReais;
    /**
     * Total to pay, kept so each rebuild of the table can recompute every row from it.
     */
    private double totalPagar;

    @Override
    public void init() {
        setTitulo("Conversão de Moedas");
    }
    
    /**
     * The total is stored before atualizarTabela runs because every row is computed from it; the
     * return happens only after the modal window closes.
     */
    public double showAndWaitRetorno(double valor) {
        lb_totalPagar.setValor(valor);
        this.totalPagar = valor;
        atualizarTabela();
        super.showAndWait();
        return valorEntregueReais;
    }
    
    @Override
    public void close() {
        // Closing through this override zeroes the result, so cancelling returns 0.
        this.valorEntregueReais = 0;
        super.close();
    }

    @Override
    protected void iniciarBotoes(){
        addButton(btn_selecionar, this::selecionar, KeyCode.F2);
        addButtonSair(btn_sair);
    }
    
    @Override
    protected void iniciarComponentes(){
        lb_totalPagar.setFormatacao(Formatacao.REAIS);
        lb_totalPagar.setValor(0.00);
        tf_valorEntregue.setFormatacao(Formatacao.REAIS);
        tf_valorEntregue.setValor(0.00);
        tf_valorEntregue.setAction(tb_moedaConversao::reset);
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_moedaConversao_col_moeda, Mdl_Col_tmoeda_conversao.s_mdc_moeda);
        CustomTableView.setCol(tb_moedaConversao_col_valorCambio, Mdl_Col_tmoeda_conversao.n_mdc_valor_cambio, Formatacao.REAIS_4_CASAS);
        CustomTableView.setCol(tb_moedaConversao_col_valorEntregue, Mdl_Col_cambio.valorEntregueReais, Formatacao.REAIS);
        CustomTableView.setCol(tb_moedaConversao_col_valorPagarMoeda, Mdl_Col_cambio.valorPagar, Formatacao.REAIS);
        CustomTableView.setCol(tb_moedaConversao_col_troco, Mdl_Col_cambio.trocoReais, Formatacao.REAIS);
        // Copies the selected row's converted amount into valorEntregueReais; when the selection
        // becomes empty, newValue is null and the caught NullPointerException sets it to 0.
        tb_moedaConversao.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            try {
                this.valorEntregueReais = newValue.getDouble(Mdl_Col_cambio.valorEntregueReais);
            } catch (NullPointerException e) {
                this.valorEntregueReais = 0;
            }
        });
        // A double-click acts like F2.
        tb_moedaConversao.setOnMouseClicked(e->{
            if(e.getClickCount()==2){
                selecionar();
            }
        });
        // Registers atualizarTabela with the table; the amount field's action calls the table's
        // reset.
        tb_moedaConversao.set(this::atualizarTabela);
    }
    
    private void atualizarTabela(){
        Dao_Select select = new Dao_Select(Mdl_Tables.tmoeda_conversao);
        try {
            // Reads every currency with its rate and inverse flag, with no filter.
            List<Model> listaSelect = select.select(Mdl_Col_tmoeda_conversao.s_mdc_moeda, Mdl_Col_tmoeda_conversao.n_mdc_valor_cambio,
                    Mdl_Col_tmoeda_conversao.i_mdc_cambio_inverso);
            // Clearing before adding keeps rows from piling up across rebuilds.
            tb_moedaConversao.clear();
            for (Model moeda : listaSelect) {
                // Flag 0 divides the total by the rate: total 100.00 at rate 5.00 gives 20.00 due,
                // and 30 typed gives 150.00. Any other flag multiplies: rate 0.20 gives 20.00 due,
                // and 30 typed gives 30 / 0.20 = 150.00.
                if (moeda.getInteger(Mdl_Col_tmoeda_conversao.i_mdc_cambio_inverso) == 0) {
                    moeda.put(Mdl_Col_cambio.valorPagar, Utilitarios.round(totalPagar / moeda.getDouble(Mdl_Col_tmoeda_conversao.n_mdc_valor_cambio), 2));
                    moeda.put(Mdl_Col_cambio.valorEntregueReais, Utilitarios.round(tf_valorEntregue.getValor() * moeda.getDouble(Mdl_Col_tmoeda_conversao.n_mdc_valor_cambio), 2));
                } else {
                    moeda.put(Mdl_Col_cambio.valorPagar, Utilitarios.round(moeda.getDouble(Mdl_Col_tmoeda_conversao.n_mdc_valor_cambio) * totalPagar, 2));
                    moeda.put(Mdl_Col_cambio.valorEntregueReais, Utilitarios.round(tf_valorEntregue.getValor() / moeda.getDouble(Mdl_Col_tmoeda_conversao.n_mdc_valor_cambio), 2));
                }
                // Change is computed only when a positive amount exceeds the amount due in that
                // currency, converting the excess back the same way: rate 5.00, 20.00 due, 30
                // typed gives (30 - 20) * 5 = 50.00. Equal or smaller amounts get 0.
                if (tf_valorEntregue.getValor() > 0 && tf_valorEntregue.getValor() > moeda.getDouble(Mdl_Col_cambio.valorPagar)) {
                    if(moeda.getInteger(Mdl_Col_tmoeda_conversao.i_mdc_cambio_inverso) == 0){
                        moeda.put(Mdl_Col_cambio.trocoReais, Utilitarios.round((tf_valorEntregue.getValor() - moeda.getDouble(Mdl_Col_cambio.valorPagar))
                                * moeda.getDouble(Mdl_Col_tmoeda_conversao.n_mdc_valor_cambio), 2));
                    }else{
                        moeda.put(Mdl_Col_cambio.trocoReais, Utilitarios.round((tf_valorEntregue.getValor() - moeda.getDouble(Mdl_Col_cambio.valorPagar))
                                / moeda.getDouble(Mdl_Col_tmoeda_conversao.n_mdc_valor_cambio), 2));
                    }
                } else {
                    moeda.put(Mdl_Col_cambio.trocoReais, 0);
                }
                tb_moedaConversao.add(moeda);
            }
            // Makes the first currency the selected row, which the listener reads for
            // valorEntregueReais.
            tb_moedaConversao.getSelectionModel().selectFirst();
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }
    
    private void selecionar(){
        // A zero or negative amount blocks the selection and returns focus to the field.
        if(tf_valorEntregue.getValor()<=0){
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Informe o valor da moeda entregue.");
            tf_valorEntregue.requestFocus();
        }else{
            // The table is rebuilt with the amount currently typed, keeping the selected row, so
            // the returned value matches it. super.close is called directly so the override of
            // close() does not clear the selected value.
            int indice = tb_moedaConversao.getSelectionModel().getSelectedIndex();
            atualizarTabela();
            // The index is -1 when no row was selected, and then the first row chosen by the
            // rebuild stays selected.
            if (indice >= 0) {
                tb_moedaConversao.getSelectionModel().select(indice);
            }
            super.close();
        }
    }
    
    /**
     * Computed columns stored in each currency row next to the database columns; all three are
     * numeric and getTable returns null for them, so they are kept only in the in-memory rows.
     */
    private enum Mdl_Col_cambio implements Mdl_Col, Mdl_Col_Auxiliar {
        valorEntregueReais, valorPagar, trocoReais;

        @Override
        public Tipo_Coluna getTipo() {
            return Tipo_Coluna.NUMERIC;
        }

        @Override
        public Mdl_Table getTable() {
            return null;
        }
    }

}
