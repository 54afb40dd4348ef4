/*
 * Builds a dialog that splits a total into a given number of installments, shows them in a table
 * for editing and returns them once confirmed. showAndWait computes the amounts and due dates,
 * fills the table and blocks until the window closes. Selecting a row loads it into the value and
 * date fields, and the alter button writes those fields back into that row. The list field holds
 * the result, so it is replaced only when the user confirms; cancelling leaves it as the empty
 * list.
 */
package br.com.meldevia.ommegaview.controller.clientes.faturas;

import br.com.meldevia.mkcode.models.Mdl_Col_asduplicatas;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.CustomTableViewOffline;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class AlteracaoDuplicatasController extends Controller {

    @FXML
    private CustomTableViewOffline      <Model>     tb_duplicatas;
    @FXML
    private TableColumn                 <Model, String>     tb_duplicatas_col_valor;
    @FXML
    private TableColumn                 <Model, String>     tb_duplicatas_col_vencimento;
    @FXML
    private TextFieldValor              <Double>    tf_valor;
    @FXML
    private CustomDatePicker            dp_vencimento;
    @FXML
    private MaterialButton              btn_alterar;
    @FXML
    private MaterialButton              btn_confirmar;
    @FXML
    private LabelValor              <Double>            lb_valorAcumulado;
    @FXML
    private MaterialButton              btn_voltar;

    /**
     * Stays empty unless confirmar runs, so cancelling returns an empty list to the caller.
     */
    private List<Model> duplicatas = new ArrayList<>();

    
    @Override
    public void init() {
        setTitulo("Alteração de Duplicatas");
    }

    /**
     * Expects numero_vezes of at least 1. Every installment but the last gets the rounded
     * quotient, and the last takes what is left.
     */
    public List<Model> showAndWait(int numero_vezes, double valor_total, int dia_vencimento, boolean mesmo_mes) {
        lb_valorAcumulado.setValor(valor_total);
        
        // calcula parcelas
        int nParcelasMenosUltima = numero_vezes - 1;
        double parcela = Utilitarios.round(valor_total / (double) numero_vezes, 2);
        double valorParcelasMenosUltima = parcela * nParcelasMenosUltima;
        // The last amount comes from the total and the negated sum of the others, so the parts add
        // back up to it. For example, 100.00 over 3 gives 33.33, 33.33 and 33.34.
        double parcelaComCorrecao = Utilitarios.round(2, valor_total, -valorParcelasMenosUltima);
        
        // adiciona os valores em uma lista
        List<Double> valoresParcelas = new ArrayList<>();
        for(int i = 0; i < nParcelasMenosUltima; i++) {
            valoresParcelas.add(parcela);
        }
        valoresParcelas.add(parcelaComCorrecao);
        
        // calcula datas
        LocalDate hoje = DataWrapper.get().dataAtual;
        // Both ranges give numero_vezes dates. With mesmo_mes the offsets are months 0..n-1, so
        // the first due date falls in the current month. Otherwise they are months 1..n.
        int aux = mesmo_mes ? numero_vezes - 1 : numero_vezes;
        List<String> vencimentosParcelas = new ArrayList<>();
        for(int i = mesmo_mes ? 0 : 1; i <= aux; i++) {
            try {
                vencimentosParcelas.add(hoje.plusMonths(i).withDayOfMonth(dia_vencimento).toString());
            }
            catch(DateTimeException ex) {
                // withDayOfMonth throws when the day does not exist in that month, and the date
                // then moves to the 1st of the next month. For example, day 31 with January plus
                // one month gives March 1.
                vencimentosParcelas.add(hoje.plusMonths(i+1).withDayOfMonth(1).toString());
            }
        }
        
        // monta duplicatas
        for(int i = 0; i < numero_vezes; i++) {
            Model duplicata = new Model(Mdl_Tables.asduplicatas);
            duplicata.put(Mdl_Col_asduplicatas.cvprdupli, valoresParcelas.get(i));
            // The due date is stored as ISO text (yyyy-MM-dd), which atualizarCampos parses back
            // with LocalDate.parse.
            duplicata.put(Mdl_Col_asduplicatas.cvendupli, vencimentosParcelas.get(i));
            tb_duplicatas.add(duplicata);
        }
        
        // mostra tela
        super.showAndWait();
        
        return duplicatas;
    }

    @Override
    public void close() {
        // The window closes only if the cancel confirmation is answered yes. confirmar calls
        // super.close directly and skips this prompt.
        if(MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.CANCELAR) == TipoBotao.SIM) {
            super.close();
        }
    }
    
    @Override
    protected void iniciarBotoes() {
        addButton(btn_alterar, this::alterar, KeyCode.F3);
        addButton(btn_confirmar, this::confirmar, KeyCode.F2);
        addButton(btn_voltar, this::close, KeyCode.F12, KeyCode.ESCAPE);
    }
    
    @Override
    protected void iniciarTextFields() {
        tf_valor.setFormatacao(Formatacao.REAIS);
        tf_valor.setValor(0.0);
    }
    
    @Override
    protected void iniciarComponentes() {
        lb_valorAcumulado.setFormatacao(Formatacao.REAIS);
        lb_valorAcumulado.setValor(0.0);
    }
    
    @Override
    protected void iniciarTabelas() {
        CustomTableViewOffline.setCol(tb_duplicatas_col_valor, Mdl_Col_asduplicatas.cvprdupli, Formatacao.REAIS);
        CustomTableViewOffline.setCol(tb_duplicatas_col_vencimento, Mdl_Col_asduplicatas.cvendupli);
        tb_duplicatas.setAlinhamentoManual(tb_duplicatas_col_vencimento, Pos.CENTER);
        
        // Each selection copies the chosen row into tf_valor and dp_vencimento, where alterar can
        // edit it.
        tb_duplicatas.setAcaoSelecionarItem(this::atualizarCampos);
        
        tb_duplicatas.setAjusteAutomatico();
    }
    
    private void atualizarCampos() {
        tf_valor.setValor(tb_duplicatas.getItem().getDouble(Mdl_Col_asduplicatas.cvprdupli));
        dp_vencimento.setValue(LocalDate.parse(tb_duplicatas.getItem().get(Mdl_Col_asduplicatas.cvendupli)));
    }
    
    /**
     * Does nothing when no row is selected. lb_valorAcumulado is not recalculated, so edited
     * amounts may no longer add up to the total shown.
     */
    private void alterar() {
        if(tb_duplicatas.getItem() == null) {
            return;
        }
        tb_duplicatas.getItem().put(Mdl_Col_asduplicatas.cvprdupli, this.tf_valor.getValor());
        tb_duplicatas.getItem().put(Mdl_Col_asduplicatas.cvendupli, this.dp_vencimento.getValue().toString());
        // The Model entries are changed in place, so the table is refreshed to redraw them.
        tb_duplicatas.refresh();
    }
    
    private void confirmar() {
        // The result is taken from the table's auxiliary list rather than from the duplicatas
        // built in showAndWait.
        duplicatas = tb_duplicatas.getListaAuxiliar();
        super.close();
    }

}
