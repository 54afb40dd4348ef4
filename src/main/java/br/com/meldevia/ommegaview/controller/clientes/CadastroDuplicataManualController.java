/*
 * Builds manual installment receivables for one customer and saves them under a single new
 * outgoing-document record. buscarEmissor looks up the invoice series flagged for manual
 * installments. verificacao refuses to proceed when there is none, and iniciarTextFields shows it
 * in a locked field. incluirParcela splits the entered amount into rows of the offline table
 * tb_parcelas, and the include button stays disabled until limparTabela empties the table. salvar
 * validates, turns each row into a full installment record, inserts the header and then every
 * installment in one transaction, and only after the commit optionally generates bank slips and
 * closes.
 */
package br.com.meldevia.ommegaview.controller.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.mkcode.models.Mdl_Col_asduplicatas;
import br.com.meldevia.mkcode.models.Mdl_Col_tseriesnf;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.classes.MetodosBoleto;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.CustomTableViewOffline;
import br.com.meldevia.trollcomponent.CustomToggleSwitch;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;

public class CadastroDuplicataManualController extends Controller {

    //<editor-fold defaultstate="collapsed" desc="Fx:id's">
    @FXML
    private TextFieldValor<Integer> tf_cliente;
    @FXML
    private MaterialButton btn_cliente;
    @FXML
    private LabelValor<String> lb_cliente;
    @FXML
    private TextFieldValor<Double> tf_valorPrestacao;
    @FXML
    private CustomDatePicker dp_vencimento;
    @FXML
    private TextFieldValor<Integer> tf_nParcela;
    @FXML
    private TextFieldValor<Integer> tf_qtdeParcelas;
    @FXML
    private TextFieldValor<Integer> tf_dias;
    @FXML
    private CustomToggleSwitch ts_mesmoDia;
    @FXML
    private ComboBoxValor<String, Integer> cb_quebra;
    @FXML
    private TextFieldValor<Integer> tf_notaFiscal;
    @FXML
    private TextFieldValor<Integer> tf_serieNf;
    @FXML
    private TextArea ta_observacao;
    @FXML
    private CustomToggleSwitch ts_gerarBoleto;
    @FXML
    private CustomTableViewOffline<Model> tb_parcelas;
    @FXML
    private TableColumn<Model, String> tb_parcelas_col_numero;
    @FXML
    private TableColumn<Model, String> tb_parcelas_col_vencimento;
    @FXML
    private TableColumn<Model, String> tb_parcelas_col_valor;
    @FXML
    private MaterialButton btn_incluir;
    @FXML
    private MaterialButton btn_excluir;
    @FXML
    private MaterialButton btn_limpar;
    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private LabelValor<Double> lb_valorTotal;
    @FXML
    private MaterialButton btn_cancelar;
    //</editor-fold>

    @Override
    public void init() {
        setTitulo("Cadastro de Duplicata Manual");

        btn_incluir.setDisable(false); // habilita o botao incluir
    }

    /**
     * Warns and returns false when buscarEmissor yields 0. That covers both no configured series
     * row and a failed lookup.
     */
    protected boolean verificacao() {
        //buscar emissor para Duplicata Manual
        if (buscarEmissor() == 0) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Nenhum emissor configurado para Duplicata Manual.");
            return false;
        }

        return true;
    }

    //<editor-fold defaultstate="collapsed" desc="initControllers">
    @Override
    protected void iniciarBotoes() {
        addButton(btn_incluir, this::incluirParcela);
        addButton(btn_excluir, this::excluirParcela);
        addButton(btn_limpar, this::limparTabela);
        // F5 saves, and F12 or Escape go through this class's own close override.
        addButton(btn_salvar, this::salvar, KeyCode.F5);
        addButton(btn_cancelar, this::close, KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarTextFields() {
        tf_valorPrestacao.setFormatacao(Formatacao.REAIS);

        // Every numeric field gets a starting value, so getValor in incluirParcela and the
        // validators always reads a number. Numbering starts at installment 1, and a single
        // installment is the default.
        tf_cliente.setValor(0);
        tf_valorPrestacao.setValor(0d);
        tf_nParcela.setValor(1);
        tf_qtdeParcelas.setValor(1);
        tf_dias.setValor(0);

        tf_notaFiscal.setValor(1);
        // The series comes from configuration, not from the user, so it is filled from
        // buscarEmissor and locked. A value of 0 here means no series is configured.
        tf_serieNf.setValor(buscarEmissor());
        tf_serieNf.setDisable(true);
    }

    @Override
    protected void iniciarComponentes() {
        TipoHandle.CLIENTE.set(this, tf_cliente, btn_cliente, lb_cliente);
        lb_valorTotal.setFormatacao(Formatacao.REAIS);

        // In same-day mode due dates advance by whole months and the day interval is not used, so
        // tf_dias is disabled while the switch is on.
        ts_mesmoDia.setAction(() -> tf_dias.setDisable(ts_mesmoDia.isSelected()));

        // Value 1 puts the rounding remainder on the first generated installment and value 2 on
        // the last. incluirParcela tests only for 1.
        cb_quebra.add("Primeira", 1);
        cb_quebra.add("Última", 2);
        cb_quebra.selectValue(1);

        dp_vencimento.setValue(DataWrapper.get().dataAtual);
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_parcelas_col_numero, Mdl_Col_asduplicatas.cnprdupli);
        CustomTableView.setCol(tb_parcelas_col_vencimento, Mdl_Col_asduplicatas.cvendupli, Formatacao.DATA_PARA_DD_MM_AAAA);
        CustomTableView.setCol(tb_parcelas_col_valor, Mdl_Col_asduplicatas.cvprdupli, Formatacao.REAIS);
        tb_parcelas.setAjusteAutomatico();
    }
    //</editor-fold>

    private int buscarEmissor() {

        // Stays 0 when the series query returns no row, which surfaces as
        // IndexOutOfBoundsException, or fails in any other way. Any other failure also shows an
        // error message.
        int retorno = 0;
        try {

            Model model = SelectFactory.createSelect(Mdl_Col_tseriesnf.i_tse_duplicata_manual, 1, Mdl_Col_tseriesnf.cserserie);

            retorno = model.getInteger(Mdl_Col_tseriesnf.cserserie);
        } catch (IndexOutOfBoundsException e) {
            //não encontrou informações
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
        return retorno;
    }

    private void calcularTotal() {
        // Recomputes the label from the value column of the table rows, so it must run after every
        // add, remove or clear.
        lb_valorTotal.setValor(tb_parcelas.calcularTotal(Mdl_Col_asduplicatas.cvprdupli));
    }

    private void incluirParcela() {

        if (!verificarIncluir()) {
            return;
        }

        // Picks the installment number that absorbs the rounding remainder. With "Primeira" it is
        // the starting number; otherwise it is start plus count minus one, so start 1 with count 3
        // gives 3.
        int parcelaQuebra = cb_quebra.getSelectedValue() == 1
                ? tf_nParcela.getValor()
                : tf_nParcela.getValor() + tf_qtdeParcelas.getValor() - 1;

        // Each installment gets the amount divided by the count, rounded to cents, and one
        // installment takes the leftover. For 100.00 over 3 that is 33.33 each with an adjustment
        // of about 0.01, so the chosen installment becomes 33.34. The adjustment can be negative:
        // 200.00 over 3 gives 66.67 and -0.01.
        double valorDuplicatas = Utilitarios.round(tf_valorPrestacao.getValor() / tf_qtdeParcelas.getValor(), 2);
        double valorAjuste = tf_valorPrestacao.getValor() - valorDuplicatas * tf_qtdeParcelas.getValor();

        for (int i = 0; i < tf_qtdeParcelas.getValor(); i++) {
            // tf_nParcela advances at the end of each pass, so comparing it with parcelaQuebra
            // selects exactly one installment for the adjustment.
            double aux = tf_nParcela.getValor() == parcelaQuebra ? valorAjuste : 0d;

            Model model = new Model();
            model.put(Mdl_Col_asduplicatas.cnprdupli, tf_nParcela.getValor()); // Número da parcela
            model.put(Mdl_Col_asduplicatas.cvprdupli, valorDuplicatas + aux); // Valor da parcela

            // Installment i falls due i months after the chosen date in same-day mode. Otherwise
            // it falls due i times tf_dias days later, so a 30-day interval gives offsets of 0, 30
            // and 60 days.
            if (ts_mesmoDia.isSelected()) {//Qual o intervalo?
                //Mesmo dia -> meses
                model.put(Mdl_Col_asduplicatas.cvendupli, dp_vencimento.getValue().plusMonths(i));
            } else {
                //Não mesmo -> dias
                model.put(Mdl_Col_asduplicatas.cvendupli, dp_vencimento.getValue().plusDays(tf_dias.getValor() * i));
            }

            tb_parcelas.add(model);

            // After the loop the field holds the next free number, for example 4 after three
            // installments starting at 1.
            tf_nParcela.setValor(tf_nParcela.getValor() + 1); // Incrementa um para o campo n° parcela totalizar a quantidade de parcelas
        }

        tb_parcelas.setItemsTabela();

        // Only one batch can be included. The button comes back only through limparTabela, not by
        // removing single rows.
        btn_incluir.setDisable(true);

        calcularTotal();
    }

    private void excluirParcela() {
        // With no row selected the user is warned and nothing changes. Removing a row neither
        // renumbers the others nor re-enables inclusion.
        if (tb_parcelas.getItem() == null) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }

        tb_parcelas.remove(tb_parcelas.getItem());

        tb_parcelas.setItemsTabela();

        calcularTotal();
    }

    private void limparTabela() {
        // The table is cleared only after a yes answer, after which inclusion is allowed again and
        // the total is recomputed.
        if (MensagemConfirmacaoController.criar(getStage())
                .showAndWait("Tem certeza que deseja limpar a tabela?", TipoBotao.SIM, TipoBotao.NAO) == TipoBotao.SIM) {

            tb_parcelas.clear();

            btn_incluir.setDisable(false);

            calcularTotal();
        }
    }

    private void salvar() {

        if (!verificarSalvar()) {
            return;
        }

        // This is the header record of the outgoing-document table. The installments reference it
        // through the key returned by its insert, and its fixed code values are written as they
        // stand.
        Model saida = new Model();
        saida.put(Mdl_Col_asaidas.caviaprsaidas, "P");
        saida.put(Mdl_Col_asaidas.ctessaidas, "S");
        saida.put(Mdl_Col_asaidas.cemisaidas, DataWrapper.getDataAtualToString());
        saida.put(Mdl_Col_asaidas.cnatsaidas, "5.102");
        saida.put(Mdl_Col_asaidas.cnotsaidas, tf_notaFiscal.getValor()); // Número da nota fiscal
        saida.put(Mdl_Col_asaidas.csrisaidas, tf_serieNf.getValor()); // Código da série do emissor
        saida.put(Mdl_Col_asaidas.cclisaidas, tf_cliente.getValor()); // Código do cliente

        saida.put(Mdl_Col_asaidas.cempresasaidas, Globais.getInteger(Glo.COD_EMPR)); // Código da empresa

        //DADOS DE CONTROLE
        saida.put(Mdl_Col_asaidas.cdtcsaidas, DataWrapper.getDataAtualToString());
        saida.put(Mdl_Col_asaidas.chocsaidas, Utilitarios.getHoraAtual());
        saida.put(Mdl_Col_asaidas.copcsaidas, Globais.getInteger(Glo.OPERADOR));
        saida.put(Mdl_Col_asaidas.cuscsaidas, Globais.getString(Glo.USUARIO));
        saida.put(Mdl_Col_asaidas.s_asa_status_pedido, "E");
        saida.put(Mdl_Col_asaidas.s_asa_status_nf, "E");
        saida.put(Mdl_Col_asaidas.s_asa_tipo_venda, "E");

        //Incluir duplicatas
        List<Model> duplicatas = new ArrayList<>();

        // Each table row supplies only the number, value and due date. Note, series, customer,
        // observation and audit fields are copied from the form and the session onto every
        // installment.
        for (Model model : tb_parcelas.getListaAuxiliar()) {

            Model duplicata = new Model();

            duplicata.put(Mdl_Col_asduplicatas.ctipdupli, "S"); // S = saida; E = Entrada
            duplicata.put(Mdl_Col_asduplicatas.cnotdupli, tf_notaFiscal.getValor());
            duplicata.put(Mdl_Col_asduplicatas.cserdupli, tf_serieNf.getValor());
            duplicata.put(Mdl_Col_asduplicatas.cvprdupli, model.getDouble(Mdl_Col_asduplicatas.cvprdupli)); // Valor da parcela
            duplicata.put(Mdl_Col_asduplicatas.cvendupli, model.getLocalDate(Mdl_Col_asduplicatas.cvendupli)); // Vencimento duplicata
            duplicata.put(Mdl_Col_asduplicatas.cnprdupli, model.getInteger(Mdl_Col_asduplicatas.cnprdupli)); // Número da parcela
            duplicata.put(Mdl_Col_asduplicatas.cclidupli, tf_cliente.getValor());
            duplicata.put(Mdl_Col_asduplicatas.ctpgdupli, "");

            duplicata.put(Mdl_Col_asduplicatas.chocdupli, Utilitarios.getHoraAtual());
            duplicata.put(Mdl_Col_asduplicatas.cdtcdupli, DataWrapper.getDataAtualToString());
            duplicata.put(Mdl_Col_asduplicatas.copcdupli, Globais.getInteger(Glo.OPERADOR));
            duplicata.put(Mdl_Col_asduplicatas.cuscdupli, Globais.getString(Glo.USUARIO));
            duplicata.put(Mdl_Col_asduplicatas.cempdupli, Globais.getInteger(Glo.COD_EMPR));

            duplicata.put(Mdl_Col_asduplicatas.cspcdupli, 0);
            duplicata.put(Mdl_Col_asduplicatas.ctpatldupli, 0);
            duplicata.put(Mdl_Col_asduplicatas.ctpincdupli, 0);
            duplicata.put(Mdl_Col_asduplicatas.obs_dupli, ta_observacao.getText());

            duplicatas.add(duplicata);
        }

        OmmegaLog.debug(Utilitarios.getHoraAtual());

        // All records are assembled before connecting, so the transaction covers only the inserts.
        try {
            //Salvar dados sempre no final dos processamentos
            Conexao.conectar();
            Conexao.begin();

            Dao_Insert insertAsaidas = new Dao_Insert(Mdl_Tables.asaidas);
            insertAsaidas.setPrimaryKey(Mdl_Col_asaidas.cidesaidas);

            // The header must be inserted first, because its generated key is stamped into
            // cisadupli on each installment just before that installment is inserted.
            int codSaida = insertAsaidas.insert(saida);

            Dao_Insert insertAsduplicatas = new Dao_Insert(Mdl_Tables.asduplicatas);
            insertAsduplicatas.setPrimaryKey(Mdl_Col_asduplicatas.cidedupli);

            for (Model duplicata : duplicatas) {
                duplicata.put(Mdl_Col_asduplicatas.cisadupli, codSaida);
                insertAsduplicatas.insert(duplicata);
            }

            // Nothing is committed until the header and every installment are in.
            Conexao.commit();

            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(TipoMensagem.SUCESSO_SALVAR);

            // Slips are generated after the commit, so a failure there cannot undo the saved
            // installments. geraBoleto handles its own errors.
            if (ts_gerarBoleto.isSelected()) {
                //gerar boleto para as parcelas geradas.
                geraBoleto(codSaida);
            }

            // Calls the inherited close directly, bypassing this class's close override.
            super.close();
        } catch (NoQueryException ex) {
            // A NoQueryException from any insert rolls back the header together with any
            // installments already inserted. Other exception types are not caught here.
            Conexao.rollback();

            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(TipoMensagem.ERRO_SALVAR_RECURSO, ex);
        }
    }

    private void geraBoleto(int codSaida) {

        try {

            // An IndexOutOfBoundsException from slip generation is ignored silently, while any
            // other exception is shown to the user.
            MetodosBoleto.gerarBoleto(codSaida, stage);
        } catch (IndexOutOfBoundsException e) {
            //não encontrou informações
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(ex);
        }
    }

    private boolean verificarIncluir() {

        // Every field is checked and marked even after an earlier one fails, so the user sees all
        // problems at once. Passing null to validaCampo clears an earlier mark.
        boolean retorno = true;

        if (tf_valorPrestacao.getValor() <= 0d) {
            Efeito.validaCampo(tf_valorPrestacao, TipoMensagem.OBRIGATORIO_MAIOR_QUE_ZERO.getMensagem());
            retorno = false;
        } else {
            Efeito.validaCampo(tf_valorPrestacao, null);
        }

        if (dp_vencimento.getValue() == null) {
            Efeito.validaCampo(dp_vencimento, TipoMensagem.OBRIGATORIO.getMensagem());
            retorno = false;
        } else if (dp_vencimento.getValue().isBefore(DataWrapper.get().dataAtual)) {
            Efeito.validaCampo(dp_vencimento, TipoMensagem.VALOR_INVALIDO.getMensagem());
            retorno = false;
        } else {
            Efeito.validaCampo(dp_vencimento, null);
        }

        if (tf_nParcela.getValor() <= 0) {
            Efeito.validaCampo(tf_nParcela, TipoMensagem.OBRIGATORIO_MAIOR_QUE_ZERO.getMensagem());
            retorno = false;
        } else {
            Efeito.validaCampo(tf_nParcela, null);
        }

        if (tf_qtdeParcelas.getValor() <= 0) {
            Efeito.validaCampo(tf_qtdeParcelas, TipoMensagem.OBRIGATORIO_MAIOR_QUE_ZERO.getMensagem());
            retorno = false;
        } else {
            Efeito.validaCampo(tf_qtdeParcelas, null);
        }

        return retorno;
    }

    private boolean verificarSalvar() {

        boolean retorno = true;

        // Each check runs on its own, so the empty-table message and the field marks can appear
        // together. The customer code and note number must both be positive.
        if (tb_parcelas.getListaAuxiliar().isEmpty()) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Não há parcelas para incluir.");
            retorno = false;
        }

        if (tf_cliente.getValor() <= 0) {
            Efeito.validaCampo(tf_cliente, TipoMensagem.OBRIGATORIO.getMensagem());
            retorno = false;
        } else {
            Efeito.validaCampo(tf_cliente, null);
        }

        if (tf_notaFiscal.getValor() <= 0) {
            Efeito.validaCampo(tf_notaFiscal, TipoMensagem.OBRIGATORIO.getMensagem());
            retorno = false;
        } else {
            Efeito.validaCampo(tf_notaFiscal, null);
        }

        return retorno;
    }

    @Override
    public void close() {
        // Closes with the flag true and is used by the cancel button and its keys.
        super.close(true);
    }

}
