/*
 * JavaFX screen that settles one invoice duplicate: it loads the duplicate row with the customer
 * name, works out late interest, fine and monetary correction, and then collects the payments that
 * cover the amount. The flow has two steps shown one at a time. The first tab sets the amount and
 * the settlement mode, and saving it swaps in the second tab. The second tab collects payments
 * from other payment forms or from stored customer credits, and saving it hands the payment rows
 * and the updated duplicate model to MetodosFatura. Running totals live in the labels and are kept
 * in step by the add and reverse handlers, while the static fields are shared by every instance
 * until resetBaixaRecebimento clears them.
 */
package br.com.meldevia.ommegaview.controller.clientes.faturas;

import br.com.meldevia.mkcode.models.Mdl_Col_acategoria;
import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_afatduplicata;
import br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos;
import br.com.meldevia.mkcode.models.Mdl_Col_ahcontas;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.clientes.TabelaCreditosController;
import br.com.meldevia.ommegaview.controller.clientes.TelaOutrasFormasController;
import br.com.meldevia.ommegaview.controller.pagamento.RegistroChequeCartaoController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.classes.DevokException;
import br.com.meldevia.ommegaview.util.classes.DevokParcelamento;
import br.com.meldevia.ommegaview.util.classes.MetodosFatura;
import br.com.meldevia.ommegaview.util.classes.Parcela;
import br.com.meldevia.ommegaview.util.classes.QueuPagto;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public class BaixaFaturaController  extends Controller {
    /**
     * Static, so its value outlives one screen and is shared across instances until
     * resetBaixaRecebimento runs; when it is above zero handleFormasPagamento passes "S" to the
     * other-forms dialog instead of "E".
     */
    private static double GLO_PARA_TROCO;
    /**
     * Static value shown in lb_GLO_fgt_cre when the labels are initialised; it keeps its value
     * between screens until resetBaixaRecebimento zeroes it.
     */
    private static double GLO_fgt_cre;

    /**
     * Static list of CHEQUE entries, searched by Q_id when a card or cheque payment is reversed.
     */
    private static List<CHEQUE> QUE_CHEQUE;
    private static List<Integer> GLO_QUEU_TRANSACAO;

    /**
     * Puts the shared static state back to zero and empty lists, so values left by an earlier
     * settlement do not carry into the next screen.
     */
    public static void resetBaixaRecebimento() {
       GLO_PARA_TROCO = 0;
       GLO_fgt_cre = 0;
       QUE_CHEQUE = new ArrayList<>();
       GLO_QUEU_TRANSACAO = new ArrayList<>();
    }

    //<editor-fold defaultstate="collapsed" desc="Variaveis do FXML">
    // FXML
    @FXML
    private TabPane tabPane;
    @FXML
    private Tab tab1;
    @FXML
    private LabelValor<String> lb_nomeCliente;
    @FXML
    private CustomDatePicker dp_vencimento;
    @FXML
    private TextFieldValor<Double> tf_valorPrestacao;
    @FXML
    private CustomDatePicker dp_pagamento;
    @FXML
    private TextFieldValor<Double> tf_valorDesconto;
    @FXML
    private TextFieldValor<String> tf_numeroBoleto;
    @FXML
    private TextFieldValor<Double> tf_valorJuros;
    @FXML
    private TextFieldValor<Integer> tf_tipoCobranca;
    @FXML
    private MaterialButton btn_tipoCobranca;
    @FXML
    private TextFieldValor<Double> tf_valorMulta;
    @FXML
    private TextFieldValor<Double> tf_valorPago;
    @FXML
    private TextFieldValor<Double> tf_valorCorMonetaria;
    @FXML
    private ComboBoxValor<String, Integer> cb_tipoBaixa;
    @FXML
    private LabelValor<Double> lb_valorPagar;
    @FXML
    private Tab tab2;
    @FXML
    private LabelValor<Double> lb_loc_val_pag;
    @FXML
    private TextFieldValor<Double> tf_pagto_outras;
    @FXML
    private MaterialButton btn_igual;
    @FXML
    private MaterialButton btn_formasPagamento;
    @FXML
    private TableView<QueuPagto> tb_pagamentos;
    @FXML
    private TableColumn<QueuPagto, String> tb_pagamentos_col_forma;
    @FXML
    private TableColumn<QueuPagto, String> tb_pagamentos_col_valor;
    @FXML
    private TableColumn<QueuPagto, Integer> tb_pagamentos_col_favorecido;
    @FXML
    private LabelValor<Double> lb_GLO_fgt_cre;
    @FXML
    private LabelValor<Double> lb_GLO_fgt_deb;
    @FXML
    private MaterialButton btn_creditoCliente;
    @FXML
    private LabelValor<Double> lb_tot_que_cre;
    @FXML
    private LabelValor<Double> lb_tot_que_deb;
    @FXML
    private LabelValor<Double> lb_loc_val_falta;
    @FXML
    private LabelValor<Double> lb_loc_pago;
    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private MaterialButton btn_cancelar;
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="Variaveis Instancia da Tela">
    private int contadorPagamento = 1;
    /**
     * Set to 1 when the favored party for a card or cheque entry is refused. handleFormasPagamento
     * then selects the row it just added and reverses it.
     */
    private int loc_retorno_cheque;
    /**
     * Interest computed on load from the overdue days; used as the reference floor when the user
     * lowers the interest field.
     */
    private double juroInicial;
    /**
     * Fine computed on load; reference floor for the fine field.
     */
    private double multaInicial;
    /**
     * Monetary correction computed on load; reference floor for the correction field.
     */
    private double corMonetariaInicial;
    
    /**
     * Instalment lists from the cheque or card detail dialog, keyed by the id of the payment row
     * they belong to, so reversing that row can drop them.
     */
    private final Map<Object, Collection<Parcela>> hashMapPagamentoComposto = new HashMap<>();
    /**
     * Duplicate row loaded by showAndWait; salvarSegundaAba writes the settlement values back into
     * it before handing it to MetodosFatura.
     */
    private final Model duplicataFatura = new Model();
//</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="Metodos Iniciais">
    @Override
    public void init() {
        setTitulo("Baixa Fatura");

        // The static lists may never have been created if resetBaixaRecebimento was not called
        // before, so they are built here on first use.
        if (GLO_QUEU_TRANSACAO == null) GLO_QUEU_TRANSACAO = new ArrayList<>();
        if (QUE_CHEQUE == null) QUE_CHEQUE = new ArrayList<>();
        
        TipoHandle.TIPO_COBRANCA.set(this, tf_tipoCobranca, btn_tipoCobranca);
        
        // Runs before showAndWait fills the fields, so the zeros set here are only defaults that
        // the loaded duplicate overwrites.
        iniciarTextos();
        
        iniciarComboBox();
    }

    @Override
    public void close() {
        // Each pending payment row is logged before the screen closes.
        for(QueuPagto pagamento : tb_pagamentos.getItems()){
            OmmegaLog.debug("---", pagamento.toString());
        }
        
        GLO_QUEU_TRANSACAO.clear();
        super.close(true);
    }
    
    /**
     * Loads the duplicate by code and fills the first tab. Nothing is shown when the row is
     * missing (reported as a resource error) or when it already has a payment date. The second tab
     * is removed so the user starts on the first.
     */
    public void showAndWait(int cod_dup_fatura) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT i_afad_codigo, i_afad_codigo_acl, i_afad_numero, d_afad_emissao, d_afad_vencimento, ");
        query.append("n_afad_valor, d_afad_pagamento, n_afad_juros, n_afad_multa, n_afad_correcao, n_afad_valor_pago, ");
        query.append("i_afad_codigo_tipo_cobranca, i_afad_operador, s_afad_usuario, t_afad_cadastro, d_afad_cadastro, ");
        query.append("i_afad_operador_atu, s_afad_usuario_atu, t_afad_atualizacao, d_afad_atualizacao, ");
        query.append("s_afad_numero_boleto, n_afad_valor_desconto, i_afad_codigo_tem, i_afad_codigo_tco1, ");
        query.append("i_afad_codigo_afat, s_afad_observacao, i_afad_ide_trans_fin, s_afad_linha_digitavel_boleto, ");
        query.append("s_afad_codigo_barras_boleto, s_afad_parcial, cnomecliente ");
        query.append("FROM afatduplicata ");
        // LEFT JOIN so the duplicate still loads when no customer matches, giving an empty name
        // instead of no row.
        query.append("LEFT JOIN aclientes ON i_afad_codigo_acl = ccodigo ");
        query.append("WHERE i_afad_codigo = ?;");

        try(PreparedStatement statement = Conexao.get(query);){
          statement.setInt(1, cod_dup_fatura);
          
          OmmegaLog.sql(statement);
          try (ResultSet resultSet = statement.executeQuery()) {
              if (resultSet.next()) {
                  this.duplicataFatura.putAutomatico(resultSet);
              }else{
                  // A missing row is turned into an SQLException so the same catch shows the error
                  // and returns before the screen opens.
                  throw new SQLException("Fatura não encontrada.");
              }
          }
        } catch (SQLException ex){
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
            return;
        }


        // A non-blank payment date means the duplicate was already settled, so the screen is never
        // opened for it.
        if(!this.duplicataFatura.get(Mdl_Col_afatduplicata.d_afad_pagamento).isBlank()) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Essa duplicata de fatura j" + "á está baixada.");
            return;
        }

        lb_nomeCliente.setValor(this.duplicataFatura.get(Mdl_Col_aclientes.cnomecliente));
        dp_vencimento.setValue(this.duplicataFatura.getLocalDate(Mdl_Col_afatduplicata.d_afad_vencimento));
        tf_valorPrestacao.setValor(this.duplicataFatura.getDouble(Mdl_Col_afatduplicata.n_afad_valor));
        dp_pagamento.setValue(DataWrapper.get().dataAtual);
        tf_numeroBoleto.setValor(this.duplicataFatura.get(Mdl_Col_afatduplicata.s_afad_numero_boleto));
        
        // Days from due date to today; negative when the duplicate is not yet due, which keeps it
        // under the grace threshold.
        long dias = ChronoUnit.DAYS.between(this.duplicataFatura.getLocalDate(Mdl_Col_afatduplicata.d_afad_vencimento), DataWrapper.get().dataAtual);
        double soma = this.duplicataFatura.getDouble(Mdl_Col_afatduplicata.n_afad_valor);
        
        // Charges apply only once the overdue days pass the company grace days. Example: value
        // 100, 45 days, 2% monthly interest gives 100 × 0.02 / 30 × 45 = 3.00; a 2% fine gives
        // 2.00 flat; a 1% monthly correction gives 1.50, so the amount to pay is 106.50.
        if (dias > Globais.getInteger(Glo.cdiasempresa)) {
            juroInicial = Utilitarios.round((this.duplicataFatura.getDouble(Mdl_Col_afatduplicata.n_afad_valor) * (Globais.getDouble(Glo.cjurpreempresa) / 100) / 30 * dias), 2);
            multaInicial = Utilitarios.round((this.duplicataFatura.getDouble(Mdl_Col_afatduplicata.n_afad_valor) * (Globais.getDouble(Glo.cmulpreempresa) / 100)), 2);
            corMonetariaInicial = Utilitarios.round((this.duplicataFatura.getDouble(Mdl_Col_afatduplicata.n_afad_valor) * (Globais.getDouble(Glo.ccorpreempresa) / 100) / 30 * dias), 2);
            
            soma = Utilitarios.round(2, soma, juroInicial, multaInicial, corMonetariaInicial);
            
            tf_valorJuros.setValor(juroInicial);
            tf_valorMulta.setValor(multaInicial);
            tf_valorCorMonetaria.setValor(corMonetariaInicial);
        }
        
        // Without overdue charges the amount to pay is the plain instalment value.
        tf_valorPago.setValor(soma);
        lb_valorPagar.setValor(soma);
        
        tabPane.getTabs().remove(tab2);
        
        super.showAndWait();
    }
    
    /**
     * Checks the discount against the instalment and the user's maximum discount percentage,
     * resetting the field to zero on either failure, and then always recalculates the amount to
     * pay.
     */
    private void calcularValorPagarDesconto() {
        if ((double) tf_valorDesconto.getValor() >= (double) tf_valorPrestacao.getValor()) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Valor de desconto maior ou igual ao valor da fatura.");
            
            tf_valorDesconto.setValor(0d);
            tf_valorDesconto.requestFocus();
        }

        // Discount as a percentage of the instalment; for example 10 off 200 is 5%, which is then
        // compared with the user's limit.
        double percDesconto = ((double) tf_valorDesconto.getValor() * 100d) / (double) tf_valorPrestacao.getValor();

        if (percDesconto > Globais.getDouble(Glo.MAX_DREC)) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Valor de desconto acima do permitido para o usuário.");
            
            tf_valorDesconto.setValor(0d);
            tf_valorDesconto.requestFocus();
        }

        calcularValorPagar();
    }
    
    private void calcularValorPagarJuros() {
        calcularValorPagarCampo(tf_valorJuros, juroInicial, Glo.MAX_DJUR, "Juro");
    }
    
    private void calcularValorPagarMulta() {
        calcularValorPagarCampo(tf_valorMulta, multaInicial, Glo.MAX_Dmul, "Multa");
    }
    
    private void calcularValorPagarCorMonetaria() {
        calcularValorPagarCampo(tf_valorCorMonetaria, corMonetariaInicial, Glo.MAX_DCOR, "Correção Monetária");
    }
    
    /**
     * Shared check for interest, fine and correction. A value lowered below its initial amount is
     * refused when the reduction percentage is over the user's limit. Example: initial 10, typed 7
     * gives |7 / 0.10 − 100| = 30%, so with a 20% limit the field goes back to 10 and no
     * recalculation happens. Raising the value is never refused.
     */
    private void calcularValorPagarCampo(TextFieldValor<Double> text_field, double valor_inicial, Glo valor_maximo, String nome_campo) {
        if(((double) text_field.getValor() < valor_inicial) && 
           (Globais.getDouble(valor_maximo) < Math.abs(((double) text_field.getValor() / (valor_inicial / 100d)) - 100d))){
            text_field.setValor(valor_inicial);
            text_field.requestFocus();

            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Valor %s abaixo do permitido para o usuário.".formatted(nome_campo));
            return;
        }

        calcularValorPagar();
    }
    
    /**
     * Amount to pay = instalment − discount + interest + fine + correction, summed and rounded to
     * two places. It also overwrites the paid field, so in partial mode a hand-typed amount is
     * lost when any of these fields changes.
     */
    private void calcularValorPagar() {
        double soma = Utilitarios.round(2,
                (double) tf_valorPrestacao.getValor(),
                -(double) tf_valorDesconto.getValor(),
                (double) tf_valorJuros.getValor(),
                (double) tf_valorMulta.getValor(),
                (double) tf_valorCorMonetaria.getValor());

        lb_valorPagar.setValor(soma);
        tf_valorPago.setValor(soma);
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_igual, this::handleIgual);
        addButton(btn_formasPagamento, this::handleFormasPagamento);
        
        addButton(btn_creditoCliente, this::handleCreditoCliente);
        
        // F5 also triggers saving, which acts on whichever tab is shown.
        addButton(btn_salvar, this::handleSalvar, KeyCode.F5);
        
        addButtonSair(btn_cancelar);
    }

    private void iniciarTextos(){
        tf_valorPrestacao.setFormatacao(Formatacao.REAIS);
        tf_valorJuros.setFormatacao(Formatacao.REAIS);
        tf_valorMulta.setFormatacao(Formatacao.REAIS);
        tf_valorCorMonetaria.setFormatacao(Formatacao.REAIS);
        tf_valorDesconto.setFormatacao(Formatacao.REAIS);
        tf_valorPago.setFormatacao(Formatacao.REAIS);
        tf_pagto_outras.setFormatacao(Formatacao.REAIS);
        
        lb_valorPagar.setFormatacao(Formatacao.REAIS);
        lb_loc_val_pag.setFormatacao(Formatacao.REAIS);
        lb_GLO_fgt_cre.setFormatacao(Formatacao.REAIS);
        lb_GLO_fgt_deb.setFormatacao(Formatacao.REAIS);
        lb_tot_que_cre.setFormatacao(Formatacao.REAIS);
        lb_tot_que_deb.setFormatacao(Formatacao.REAIS);
        lb_loc_val_falta.setFormatacao(Formatacao.REAIS);
        lb_loc_pago.setFormatacao(Formatacao.REAIS);
        
        // These fields only show computed or loaded values; the paid field is enabled again only
        // when partial settlement is chosen.
        dp_vencimento.setDisable(true);
        tf_valorPrestacao.setDisable(true);
        lb_valorPagar.setDisable(true);
        tf_valorPago.setDisable(true);
        tf_numeroBoleto.setDisable(true);
        
        lb_valorPagar.setStyle("-fx-font-weight: bold; -fx-opacity: 1.0;");
        
        tf_valorPrestacao.setValor(0d);
        tf_valorJuros.setValor(0d);
        tf_valorMulta.setValor(0d);
        tf_valorCorMonetaria.setValor(0d);
        tf_valorDesconto.setValor(0d);
        tf_valorPago.setValor(0d);
        tf_pagto_outras.setValor(0d);
        tf_tipoCobranca.setValor(0);
        lb_valorPagar.setValor(0d);
        lb_loc_val_pag.setValor(0d);
        // Shows the static GLO_fgt_cre value left by this or an earlier screen.
        lb_GLO_fgt_cre.setValor(GLO_fgt_cre);
        lb_GLO_fgt_deb.setValor(0d);
        lb_tot_que_cre.setValor(0d);
        lb_tot_que_deb.setValor(0d);
        lb_loc_val_falta.setValor(0d);
        lb_loc_pago.setValor(0d);
        
        // Editing any charge or the discount recomputes the amount to pay through its check
        // method.
        tf_valorDesconto.setAction(this::calcularValorPagarDesconto);
        tf_valorJuros.setAction(this::calcularValorPagarJuros);
        tf_valorMulta.setAction(this::calcularValorPagarMulta);
        tf_valorCorMonetaria.setAction(this::calcularValorPagarCorMonetaria);
    }
    
    @Override
    protected void iniciarTabelas(){
        tb_pagamentos_col_forma.setCellValueFactory(cellData 
                -> new SimpleObjectProperty(cellData.getValue().que_forma));

        // Values are shown as currency with two decimals; the table keeps the raw number in the
        // row.
        tb_pagamentos_col_valor.setCellValueFactory(cellData 
                -> new SimpleObjectProperty(Formatacao.REAIS.formata(2, cellData.getValue().que_valor)));

        tb_pagamentos_col_favorecido.setCellValueFactory(cellData 
                -> new SimpleObjectProperty(cellData.getValue().que_favorecido));
        
        // The Delete key reverses the selected payment row; nothing happens when no row is
        // selected.
        tb_pagamentos.addEventHandler(KeyEvent.KEY_RELEASED, event -> {
            if (tb_pagamentos.getSelectionModel().getSelectedItem() == null) {
                return;
            }

            if (event.getCode() == KeyCode.DELETE) {
                estornarPagamento();
            }
        });
    }
    
    /**
     * Value 0 is total settlement and 1 is partial; salvarPrimeiraAba and salvarSegundaAba branch
     * on these numbers.
     */
    private void iniciarComboBox(){
        cb_tipoBaixa.add("Total", 0);
        cb_tipoBaixa.add("Parcial", 1);

        cb_tipoBaixa.selectFirst();
        
        cb_tipoBaixa.setAction(() -> {
            // In total mode the paid amount stays locked to the computed sum; partial mode lets
            // the user type it.
            tf_valorPago.setDisable(cb_tipoBaixa.getSelectedValue() == 0);
        });
    }
//</editor-fold>

    private void handleCreditoCliente() {
        // Adds one stored customer credit as a payment row. Three lookups run in order: any credit
        // exists, a credit not yet in the table exists, and the credit picked in the dialog, then
        // its payee. A credit larger than what is still due is trimmed to the remaining amount.
        Model AHC = new Model();

        try {
            // First query only checks that the customer has at least one credit entry; an empty
            // result surfaces as IndexOutOfBoundsException and is reported as no credits.
            Dao_Select select = new Dao_Select(Mdl_Tables.ahcontas);
            select.addWhere(Tipo_Condicao.AND, Mdl_Col_ahcontas.cod_cli_his, Tipo_Operacao.IGUAL, this.duplicataFatura.getInteger(Mdl_Col_afatduplicata.i_afad_codigo_acl));
            select.addWhere(Tipo_Condicao.AND, Mdl_Col_ahcontas.i_ahc_controle_credito, Tipo_Operacao.IGUAL, 1);

            AHC = select.select(Mdl_Col_ahcontas.cod_cli_his).get(0);

        } catch (IndexOutOfBoundsException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Cliente não possui créditos.");
            return;
            
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        }

        // Nothing is left to cover, so the action ends quietly with only a debug log.
        if((double) lb_loc_val_falta.getValor() <= 0d){
            OmmegaLog.debug("lb_loc_val_falta.getValor() <= 0d");
            return;
        }
        
        // Total customer credit, shown in the debit label and reduced later by the part of this
        // credit that gets used.
        double totalcredito = TabelaCreditosController.totalCreditoCliente(this.duplicataFatura.getInteger(Mdl_Col_afatduplicata.i_afad_codigo_acl));
        lb_GLO_fgt_deb.setValor(totalcredito);

        List<Integer> loc_creditos_selecionados = new ArrayList<>();

        // Collects history ids of credit rows already in the table, so the query and the selection
        // dialog exclude them.
        for (int i = 0; i < tb_pagamentos.getItems().size(); i++) {
            if (tb_pagamentos.getItems().get(i).que_controle_credito == 1) {
                loc_creditos_selecionados.add(tb_pagamentos.getItems().get(i).que_ide_ahcontas);
            }
        }
        
        // A zero id is added when nothing is selected yet, so the NOT IN filter always gets a
        // non-empty list.
        if(loc_creditos_selecionados.isEmpty()) loc_creditos_selecionados.add(0);
        
        try {
            Dao_Select select = new Dao_Select(Mdl_Tables.ahcontas);
            select.addWhere(Tipo_Condicao.AND, Mdl_Col_ahcontas.cod_cli_his, Tipo_Operacao.IGUAL, this.duplicataFatura.getInteger(Mdl_Col_afatduplicata.i_afad_codigo_acl));
            select.addWhere(Tipo_Condicao.AND, Mdl_Col_ahcontas.i_ahc_controle_credito, Tipo_Operacao.IGUAL, 1);
            select.addWhere(Tipo_Condicao.AND, Mdl_Col_ahcontas.idhistorico, Tipo_Operacao.NOT_IN, loc_creditos_selecionados);

            // When every credit is already in the table, the empty result is reported and the
            // action stops.
            AHC = select.select().get(0);

        } catch (IndexOutOfBoundsException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Todos os créditos do cliente já foram selecionados.");
            return;

        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        }
        
        // The dialog returns the chosen credit's history id, or 0 when the user leaves without
        // choosing.
        int codCredito = setTela(TabelaCreditosController.class, getStage())
                .showAndWaitRetorno(this.duplicataFatura.getInteger(Mdl_Col_afatduplicata.i_afad_codigo_acl), loc_creditos_selecionados);

        if (codCredito == 0) {
            return;
        }
        
        try {
            Dao_Select select = new Dao_Select(Mdl_Tables.ahcontas);
            select.addWhere(null, Mdl_Col_ahcontas.idhistorico, Tipo_Operacao.IGUAL, codCredito);

            AHC = select.select().get(0);

        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        }
        
        Model AFA = new Model();
        
        try {
            Dao_Select select = new Dao_Select(Mdl_Tables.afavorecidos);
            // The credit's payee supplies the row's label, payment type and payee code.
            select.addWhere(null, Mdl_Col_afavorecidos.ccodigofavorecido, Tipo_Operacao.IGUAL, AHC.getInteger(Mdl_Col_ahcontas.ccodigofavorecidohistorico));

            AFA = select.select().get(0);

        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        }

        
        QueuPagto pagamento = new QueuPagto();
        boolean contem = false;

        // A row with the same history id means this credit was already used; that row is then kept
        // as the current payment.
        for (int i = 0; i < tb_pagamentos.getItems().size(); i++) {
            if (tb_pagamentos.getItems().get(i).que_ide_ahcontas == AHC.getInteger(Mdl_Col_ahcontas.idhistorico)) {
                contem = true;
                pagamento = tb_pagamentos.getItems().get(i);
                break;
            }
        }
        
        if (contem) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Crédito já selecionado nesta venda.");
        } else {
            pagamento.que_ide_ahcontas = AHC.getInteger(Mdl_Col_ahcontas.idhistorico);
            pagamento.que_forma = AFA.get(Mdl_Col_afavorecidos.cnomefavorecido);
            pagamento.que_valor = AHC.getDouble(Mdl_Col_ahcontas.cvalorcreditohistorico);
            pagamento.que_tipo = AFA.getInteger(Mdl_Col_afavorecidos.ctef_cheque);
            pagamento.que_favorecido = AFA.getInteger(Mdl_Col_afavorecidos.ccodigofavorecido);
            pagamento.que_ide_os = 0;
            pagamento.que_controle_credito = AHC.getInteger(Mdl_Col_ahcontas.i_ahc_controle_credito);

            // The paid total grows by the full credit before the overpayment check below trims it.
            lb_loc_pago.setValor(lb_loc_pago.getValor()+ pagamento.que_valor);

            tb_pagamentos.getItems().add(pagamento);
        }
        
        // What is still due after adding the credit; a negative value means the credit covers more
        // than is left.
        double loc_falta = lb_loc_val_pag.getValor() - lb_loc_pago.getValor();
        
        // Example: 150 to pay, 100 already paid, credit 80. Paid becomes 180, so loc_falta is −30;
        // the row value becomes 80 − 30 = 50, the message reports 30 left unused, paid is set to
        // 150 and the amount due to 0.
        if (loc_falta < 0d) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Valor de crédito maior que total do pagamento."
                            + "\nO sistema vai fazer um lançamento parcial de crédito no valor de R$ %s", 
                            Formatacao.REAIS.formata(2, AHC.getFloat(Mdl_Col_ahcontas.cvalorcreditohistorico) - (pagamento.que_valor + loc_falta)));
            
            lb_GLO_fgt_deb.setValor(totalcredito - (pagamento.que_valor + loc_falta));
            pagamento.que_valor += loc_falta;
            pagamento.que_valor = Utilitarios.round(pagamento.que_valor, 2);

            lb_loc_val_falta.setValor(0d);
            lb_loc_pago.setValor(lb_loc_val_pag.getValor());
            
            // Positive rows add to the credit total and clear the debit total; negative rows add
            // to the debit total and clear the credit total.
            if (pagamento.que_valor > 0d) {
                lb_tot_que_cre.setValor(lb_tot_que_cre.getValor()+ pagamento.que_valor);
                lb_tot_que_deb.setValor(0d);
            } else {
                lb_tot_que_cre.setValor(0d);
                lb_tot_que_deb.setValor(lb_tot_que_deb.getValor() + pagamento.que_valor);
            }
        } else {
            if (pagamento.que_valor > 0d) {
                lb_loc_val_falta.setValor(loc_falta);
                lb_tot_que_cre.setValor(lb_tot_que_cre.getValor()+ pagamento.que_valor);
                lb_tot_que_deb.setValor(0d);
                lb_GLO_fgt_deb.setValor(totalcredito - pagamento.que_valor);
            } else {
                lb_tot_que_cre.setValor(0d);
                lb_tot_que_deb.setValor(lb_tot_que_deb.getValor() + pagamento.que_valor);
            }
        }
        
        if(loc_falta == 0d){
            lb_loc_val_falta.setValor(0d);
        }
        
        loc_falta = lb_loc_val_falta.getValor();
        
        tb_pagamentos.refresh();

        // Saving is allowed only when the amount due is exactly zero.
        btn_salvar.setDisable(lb_loc_val_falta.getValor() != 0);
    }

    //<editor-fold defaultstate="collapsed" desc="Formas de Pagamento">
    private void handleIgual() {
        // Fills the entry field with what is still due, the amount to pay minus what is already
        // paid.
        tf_pagto_outras.setValor(lb_loc_val_pag.getValor() - lb_loc_pago.getValor());
    }

    /**
     * Adds a payment from another form. The amount is checked, the form is chosen in a dialog, and
     * the payee and its category are looked up; a "D" category makes the amount negative. The
     * totals are then updated, and for types 3 and 4 with detail enabled an instalment dialog
     * follows. If the payee is refused there, the new row is reversed.
     */
    private void handleFormasPagamento() {
        double pagtoOutras = (double) tf_pagto_outras.getValor();

        if (pagtoOutras == 0d) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Não é possível adicionar valor zerado.");
            return;
        }
        
        // Rejects amounts above what is still due, compared after rounding to cents; negative
        // amounts pass this check.
        if(pagtoOutras > Utilitarios.round(2, lb_loc_val_pag.getValor(), -lb_loc_pago.getValor())){
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Não é possível adicionar valor maior que a prestação.");
            return;
        }
        
        TelaOutrasFormasController controller = setTela(TelaOutrasFormasController.class, getStage());
        // The first two arguments are fixed; the third is "S" when GLO_PARA_TROCO is positive,
        // else "E", and the last is the typed amount.
        controller.showAndWait(2, 0, (GLO_PARA_TROCO > 0d)?"S":"E", pagtoOutras);
        
        QueuPagto pagamento = controller.getPagamento();
        
        // A payee code of zero or less is treated as the dialog being cancelled.
        if (pagamento.que_favorecido <= 0) {
            tf_pagto_outras.requestFocus();
            return;
        }
        
        Model AFA = new Model();
        
        try {
            Dao_Select select = new Dao_Select(Mdl_Tables.afavorecidos);
            select.addWhere(null,Mdl_Col_afavorecidos.ccodigofavorecido, Tipo_Operacao.IGUAL, pagamento.que_favorecido);

            AFA = select.select().get(0);

        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        }
        
        pagamento.codigo_categoria = AFA.getInteger(Mdl_Col_afavorecidos.ccodcatefavo);
        
        Model acategoria;
        try {
            acategoria = SelectFactory.createSelect(Mdl_Col_acategoria.ccodigocategoria, AFA.getInteger(Mdl_Col_afavorecidos.ccodcatefavo), Mdl_Col_acategoria.ctipocategoria);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        }
        
        // Only positive amounts are flipped, so the sign always reflects the category type.
        if (acategoria.get(Mdl_Col_acategoria.ctipocategoria).equals("D") && (pagtoOutras > 0d)) {
            pagtoOutras = -pagtoOutras;
        }
        
        // A type 0 payment that equals a row already in the table is merged: the matching row gets
        // the new amount added instead of a second row. Equality is decided by QueuPagto.equals.
        if (tb_pagamentos.getItems().contains(pagamento) && pagamento.que_tipo == 0) {
            for (QueuPagto pagto : tb_pagamentos.getItems()) {
                if (pagto.equals(pagamento)) {
                    pagamento = pagto;
                }
            }
            
            pagamento.que_valor = Utilitarios.round(2, pagamento.que_valor, pagtoOutras);
            tb_pagamentos.refresh();
            
        } else {
            // A new row gets the next id from contadorPagamento; that id also keys its instalments
            // in hashMapPagamentoComposto.
            pagamento.que_valor = Utilitarios.round(2, pagtoOutras);

            pagamento.setId(contadorPagamento++);
            tb_pagamentos.getItems().add(pagamento);
        }
        
        // Paid and due totals are rounded to cents at each step, so the due amount can reach
        // exactly zero and enable saving.
        lb_loc_pago.setValor(Utilitarios.round(2, lb_loc_pago.getValor(), pagtoOutras));
        lb_loc_val_falta.setValor(Utilitarios.round(2, lb_loc_val_pag.getValor(), -lb_loc_pago.getValor()));

        if (pagtoOutras > 0) {
            lb_tot_que_cre.setValor(Utilitarios.round(2, lb_tot_que_cre.getValor(), pagtoOutras));
        } else {
            lb_tot_que_deb.setValor(Utilitarios.round(2, lb_tot_que_deb.getValor(), pagtoOutras));
        }
        
        // Types 3 and 4 open the cheque and card detail dialog, only for positive amounts whose
        // payee has detail enabled.
        if (pagamento.que_tipo == 3 || pagamento.que_tipo == 4){
            if(AFA.getInteger(Mdl_Col_afavorecidos.i_afa_detalha_forma_pgto) == 1 && (pagtoOutras > 0d)){
                loc_retorno_cheque = 0;

                // The instalment plan starts from the amount just added; if the payee is refused,
                // loc_retorno_cheque is set and the dialog still opens.
                DevokParcelamento parcelamento = new DevokParcelamento(pagtoOutras);
                parcelamento.setTipoPagamento(pagamento.que_tipo);
                try {
                    parcelamento.setCodFavorecido(pagamento.que_favorecido);
                } catch (DevokException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                    loc_retorno_cheque = 1;
                }

                setTela(RegistroChequeCartaoController.class, getStage()).showAndWait(parcelamento);

                if(loc_retorno_cheque == 1){
                    loc_retorno_cheque = 0;
                    tb_pagamentos.getSelectionModel().selectLast();
                    estornarPagamento();
                }else{
                    // The instalment list is stored under the row's id for the later settlement
                    // and for removal on reversal.
                    hashMapPagamentoComposto.put(pagamento.getId(), parcelamento.getListaParcelas());
                }
            }
        }
        
        // Saving becomes possible once the amount due reaches exactly zero; the entry field is
        // cleared for the next amount.
        btn_salvar.setDisable(lb_loc_val_falta.getValor() != 0d);
        tf_pagto_outras.setValor(0d);
    }
    //</editor-fold>

    private void handleSalvar() {
        
        // Only one tab is present at a time, so this decides which step of saving runs.
        if(tabPane.getTabs().contains(tab1))
            salvarPrimeiraAba();
        else if(tabPane.getTabs().contains(tab2))
            salvarSegundaAba();
        
    }
    
    /**
     * Validates the first step and moves to the payment tab. The date rule depends on a setting: 0
     * requires today or later, 1 requires the emission date or later, any other value skips the
     * date check.
     */
    private void salvarPrimeiraAba() {
        if (Globais.getInteger(Glo.per_alt_dat_baixa_prest) == 0) {
            if (dp_pagamento.getValue().isBefore(DataWrapper.get().dataAtual)) {
                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait("A data da pagamento deve ser maior ou igual a data atual.");
                
                dp_pagamento.requestFocus();
                return;
            }
            
        } else if ((Globais.getInteger(Glo.per_alt_dat_baixa_prest) == 1) && (dp_pagamento.getValue().isBefore(this.duplicataFatura.getLocalDate(Mdl_Col_afatduplicata.d_afad_emissao)))) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("A data da pagamento deve ser maior ou igual a data emissão da duplicata.");

                dp_pagamento.requestFocus();
                return;
        }
        
        // A partial amount must be above zero and below the original duplicate value, not the
        // total with charges. Example: value 100 with 5 of interest gives 105; a partial of 102 is
        // refused because it is not below 100.
        if ((cb_tipoBaixa.getSelectedValue() == 1) && (((double) tf_valorPago.getValor() <= 0d) || ((double) tf_valorPago.getValor() >= this.duplicataFatura.getDouble(Mdl_Col_afatduplicata.n_afad_valor)))) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("O valor da baixa parcial deve ser MAIOR que R$ 0,00 e MENOR que o valor total da prestação.");
            
            tf_valorPago.requestFocus();
            return;
        }
        
        // Swapping tabs makes the next save call salvarSegundaAba; saving stays off until payments
        // cover the amount.
        tabPane.getTabs().remove(tab1);
        tabPane.getTabs().add(tab2);
        
        btn_salvar.setDisable(true);
        
        // The amount chosen here becomes both the total to collect and the starting amount due on
        // the payment tab.
        lb_loc_val_pag.setValor((double) tf_valorPago.getValor());
        lb_loc_val_falta.setValor((double) tf_valorPago.getValor());
    }

    /**
     * Writes the payment date, charges, paid amount, collection type, discount and settlement mode
     * into the loaded row, then settles it as total (0) or partial (1) with the payment rows. The
     * screen closes only on success; any failure shows an error and keeps it open.
     */
    private void salvarSegundaAba() {
        this.duplicataFatura.put(Mdl_Col_afatduplicata.d_afad_pagamento, dp_pagamento.getValue());
        this.duplicataFatura.put(Mdl_Col_afatduplicata.n_afad_juros, tf_valorJuros.getValor());
        this.duplicataFatura.put(Mdl_Col_afatduplicata.n_afad_multa, tf_valorMulta.getValor());
        this.duplicataFatura.put(Mdl_Col_afatduplicata.n_afad_correcao, tf_valorCorMonetaria.getValor());
        this.duplicataFatura.put(Mdl_Col_afatduplicata.n_afad_valor_pago, tf_valorPago.getValor());
        this.duplicataFatura.put(Mdl_Col_afatduplicata.i_afad_codigo_tipo_cobranca, tf_tipoCobranca.getValor());
        this.duplicataFatura.put(Mdl_Col_afatduplicata.n_afad_valor_desconto, tf_valorDesconto.getValor());
        
        this.duplicataFatura.put(Mdl_Col_afatduplicata.s_afad_parcial, cb_tipoBaixa.getSelectedValue());
        
        try {
            if(cb_tipoBaixa.getSelectedValue() == 0){
                MetodosFatura.baixarDuplicataFaturaTotal(tb_pagamentos.getItems(), this.duplicataFatura);
            }else if(cb_tipoBaixa.getSelectedValue() == 1){
                MetodosFatura.baixarDuplicataFaturaParcial(tb_pagamentos.getItems(), this.duplicataFatura);
            }
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.SUCESSO);
            super.close();
            
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(stage)
                    .showAndWait("Erro ao baixar duplicata de fatura.", ex);
        }
    }
 
    /**
     * Reverses the selected payment row. It drops the row's instalments, undoes its share in the
     * credit or debit total, removes the row and recomputes paid and due. For payee types 1, 3 and
     * 4 it also looks for matching CHEQUE entries.
     */
    private void estornarPagamento() {
        QueuPagto pagamento = new QueuPagto();
        if(loc_retorno_cheque == 0){
            pagamento = tb_pagamentos.getSelectionModel().getSelectedItem();
        }
        
        Model AFA = new Model();
        
        try {
            Dao_Select select = new Dao_Select(Mdl_Tables.afavorecidos);
            select.addWhere(null,Mdl_Col_afavorecidos.ccodigofavorecido, Tipo_Operacao.IGUAL, pagamento.que_favorecido);

            AFA = select.select().get(0);

        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        }
        
        // Drops any instalment list stored for this row, so settlement does not see instalments
        // for a removed payment.
        hashMapPagamentoComposto.remove(pagamento.getId());
                
        int tipoPagto = AFA.getInteger(Mdl_Col_afavorecidos.ctef_cheque);


        // Undoes the row's share: a positive value leaves the credit total; a negative one is
        // added back to the debit total by its absolute value.
        if (pagamento.que_valor > 0d) {
            lb_tot_que_cre.setValor(lb_tot_que_cre.getValor() - pagamento.que_valor);
        } else {
            lb_tot_que_deb.setValor(lb_tot_que_deb.getValor()+ Math.abs(pagamento.que_valor));
        }

        if (!tb_pagamentos.getItems().isEmpty()) {
            // The removed row is the selected index, so the caller must have a row selected;
            // handleFormasPagamento selects the last row before calling here.
            tb_pagamentos.getItems().remove(tb_pagamentos.getSelectionModel().getSelectedIndex());

            lb_loc_pago.setValor(lb_loc_pago.getValor()- pagamento.que_valor);
            lb_loc_val_falta.setValor(lb_loc_val_pag.getValor() - lb_loc_pago.getValor());
        }

        if (tipoPagto == 3 || tipoPagto == 1 || tipoPagto == 4) {
            int loc_records = QUE_CHEQUE.size();

            for (int i = loc_records; i > 0; i--) {
                if (pagamento.que_id == QUE_CHEQUE.get(i).Q_id) {
                    QUE_CHEQUE.remove(i);
                }
            }
        }
        
        // Saving needs nothing left to pay and at least some amount paid, so removing every row
        // disables it.
        btn_salvar.setDisable(lb_loc_val_falta.getValor() != 0d || lb_loc_pago.getValor() == 0d);
    }

    /**
     * Cheque or card details kept in the static QUE_CHEQUE list; estornarPagamento matches them to
     * a payment row by Q_id.
     */
    private class CHEQUE {

        int Q_id;
        int Q_FAVORECIDO;
        String Q_CHEQUE;
        String Q_DTPRE;
        String Q_BANCO;
        String Q_CONTA;
        String q_observacao;
        double q_valor;
        
        @Override
        public String toString() {
            return "";
        }
    }
}
