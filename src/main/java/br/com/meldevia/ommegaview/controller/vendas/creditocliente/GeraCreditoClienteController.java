/*
 * Records a customer credit: the user picks a seller and a customer, types a credit total, then
 * adds payment forms until nothing remains to be paid, and saving writes one ahcontas row per
 * payment form under a shared financial-transaction id. The payment table's auxiliary list is the
 * shared state: formaPagto appends to it or merges into it, estornarFormaPagto removes from it,
 * and atualizarCampos recomputes the summed total and the remaining amount from it after each
 * change. salvar first runs verificarCampos and then takes the next value of a database sequence.
 * It inserts the rows inside one transaction that rolls back on any failure, commits, optionally
 * prints a receipt for the transaction id, and then either resets the screen or closes it.
 */
package br.com.meldevia.ommegaview.controller.vendas.creditocliente;

import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Formas_Pagamento;
import br.com.meldevia.mkcode.models.Mdl_Col_acategoria;
import br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos;
import br.com.meldevia.mkcode.models.Mdl_Col_ahcontas;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.clientes.TelaOutrasFormasController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.PagamentoChequeCartaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.trollcomponent.CustomTableViewOffline;
import br.com.meldevia.trollcomponent.CustomToggleSwitch;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * The init and iniciar* overrides set up the title, buttons, fields and table; the table rows are
 * the pending entries that salvar persists.
 */
public class GeraCreditoClienteController extends Controller {

    @FXML
    private TextFieldValor<Integer> tf_vendedor;
    @FXML
    private MaterialButton btn_vendedor;
    @FXML
    private LabelValor<String> lb_vendedor;
    @FXML
    private TextFieldValor<Integer> tf_cliente;
    @FXML
    private MaterialButton btn_cliente;
    @FXML
    private LabelValor<String> lb_cliente;
    /**
     * Target credit total typed by the user; atualizarCampos locks it once any payment form is in
     * the table, so the target can't change under entries already added.
     */
    @FXML
    private TextFieldValor<Double> tf_valorTotalCredito;
    @FXML
    private CustomToggleSwitch ts_imprimirComprovante;
    /**
     * Amount of the next payment form to add; btn_igual fills it with whatever is still missing.
     */
    @FXML
    private TextFieldValor<Double> tf_pagto;
    @FXML
    private MaterialButton btn_igual;
    @FXML
    private MaterialButton btn_formaPagto;
    @FXML
    private CustomTableViewOffline<Model> tb_formaPagto;
    @FXML
    private TableColumn<Model, String> tb_formaPagto_col_forma;
    @FXML
    private TableColumn<Model, String> tb_formaPagto_col_valor;
    @FXML
    private TableColumn<Model, String> tb_formaPagto_col_tipo;
    /**
     * Sum of the signed values in the table, recomputed by atualizarCampos.
     */
    @FXML
    private LabelValor<Double> lb_valorTotalCredito;
    /**
     * Target total minus the table sum; any positive value here blocks saving in verificarCampos.
     */
    @FXML
    private LabelValor<Double> lb_falta;
    @FXML
    private TextArea ta_observacao;
    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private MaterialButton btn_sair;

    @Override
    public void init() {
        setTitulo("Gera Crédito Cliente");
    }

    @Override
    protected void iniciarBotoes() {
        // Copies the remaining amount into the payment field, e.g. a total of 100 with 60 already
        // added sets the field to 40.
        addButton(btn_igual, () -> tf_pagto.setValor(lb_falta.getValor()));
        addButton(btn_formaPagto, this::formaPagto);
        // F5 saves; F12 or Escape close the screen.
        addButton(btn_salvar, this::salvar, KeyCode.F5);
        addButton(btn_sair, this::close, KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarTextFields() {
        tf_valorTotalCredito.setFormatacao(Formatacao.REAIS);

        tf_pagto.setFormatacao(Formatacao.REAIS);

        // Zero codes and zero amounts are the empty state that verificarCampos rejects.
        tf_vendedor.setValor(0);
        tf_cliente.setValor(0);
        tf_valorTotalCredito.setValor(0d);
        tf_pagto.setValor(0d);

        // Recomputes the remaining amount when the target total is confirmed.
        tf_valorTotalCredito.setAction(this::atualizarCampos);
    }

    @Override
    protected void iniciarComponentes() {
        lb_valorTotalCredito.setFormatacao(Formatacao.REAIS);
        lb_falta.setFormatacao(Formatacao.REAIS);

        lb_valorTotalCredito.setValor(0d);
        lb_falta.setValor(0d);

        // Links each code field to its search button and name label; the customer label's value
        // later goes into the entry description.
        TipoHandle.VENDEDOR.set(this, tf_vendedor, btn_vendedor, lb_vendedor);
        TipoHandle.CLIENTE.set(this, tf_cliente, btn_cliente, lb_cliente);
    }

    @Override
    protected void iniciarTabelas() {
        // The columns read keys that formaPagto puts into each row Model: payment-form name,
        // signed value and payment type.
        tb_formaPagto.setCol(tb_formaPagto_col_forma, Mdl_Col_afavorecidos.cnomefavorecido);
        tb_formaPagto.setCol(tb_formaPagto_col_valor, Mdl_Col_ahcontas.cvalorcreditohistorico);
        tb_formaPagto.setCol(tb_formaPagto_col_tipo, Mdl_Col_afavorecidos.ctef_cheque);

        // The Delete key removes the selected row; with no row selected the key is ignored.
        tb_formaPagto.addEventHandler(KeyEvent.KEY_RELEASED, event -> {
            if (tb_formaPagto.getItem() == null) {
                return;
            }
            if (event.getCode() == KeyCode.DELETE) {
                estornarFormaPagto();
            }
        });

        tb_formaPagto.setAjusteAutomatico();
    }

    /**
     * Re-enables the total field only when the table is empty, then sums the signed row values;
     * e.g. a total of 100 with rows 70 and -10 gives a sum of 60 and a remaining 40.
     */
    private void atualizarCampos() {
        tf_valorTotalCredito.setDisable(!tb_formaPagto.getListaAuxiliar().isEmpty());
        Double valorTotal = 0d;
        for (Model item : tb_formaPagto.getListaAuxiliar()) {
            valorTotal += item.getDouble(Mdl_Col_ahcontas.cvalorcreditohistorico);
        }
        lb_valorTotalCredito.setValor(valorTotal);
        lb_falta.setValor(tf_valorTotalCredito.getValor() - valorTotal);
    }

    /**
     * Checks run in order and stop at the first failure, showing a message and focusing the field;
     * only a positive remaining amount blocks saving, so zero passes.
     */
    private boolean verificarCampos() {
        if (tf_vendedor.getValor() == 0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Código do vendedor não pode ser zero.");
            tf_vendedor.requestFocus();
            return false;
        }

        if (tf_cliente.getValor() == 0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Código do cliente não pode ser zero.");
            tf_cliente.requestFocus();
            return false;
        }

        if (tf_valorTotalCredito.getValor() <= 0d) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Não existe valor para a geração de crédito.");
            tf_valorTotalCredito.requestFocus();
            return false;
        }

        if (lb_falta.getValor() > 0d) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Valor total não atingido.\nAinda faltam R$ " + Formatacao.REAIS.formata(lb_falta.getValor()) + ".");
            return false;
        }
        return true;
    }

    /**
     * Runs only after verificarCampos passes; with an empty table the remaining amount equals a
     * positive total, so an empty credit never gets past that check.
     */
    private void salvar() {
        if (!verificarCampos()) {
            return;
        }

        // Identificador de transação compartilhado por todos os lançamentos deste crédito
        int seque_seq_transacao_fin = 0;
        // Reassigned for every table row inside the loop below.
        Model AFA, ACA;
        try {
            // Opens the transaction that all inserts share; every failure path below rolls back
            // and returns, so the commit happens only if every row was inserted.
            Conexao.conectar();
            Conexao.begin();

            StringBuilder query = new StringBuilder();
            query.append("SELECT nextval('seque_seq_transacao_fin');");
            PreparedStatement statement = Conexao.getConnection().prepareStatement(query.toString());
            OmmegaLog.sql(statement);
            ResultSet resultSet = statement.executeQuery();
            // If the sequence returns no row, the transaction id stays 0.
            if (resultSet.next()) {
                seque_seq_transacao_fin = resultSet.getInt(1);
            }
        } catch (SQLException | NoQueryException ex) {
            Conexao.rollback();
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        }

        // One ahcontas row is written per payment row, in table order.
        for (Model queuPagto : tb_formaPagto.getListaAuxiliar()) {
            try {
                Dao_Select select = new Dao_Select(Mdl_Tables.afavorecidos);
                // The payment row's favored code leads to the favored record, whose category code
                // then leads to the category record; both feed the row below.
                select.addWhere(null, Mdl_Col_afavorecidos.ccodigofavorecido, Tipo_Operacao.IGUAL, queuPagto.getDouble(Mdl_Col_afavorecidos.ccodigofavorecido));
                AFA = select.select().get(0);

                select = new Dao_Select(Mdl_Tables.acategoria);
                select.addWhere(null, Mdl_Col_acategoria.ccodigocategoria, Tipo_Operacao.IGUAL, AFA.get(Mdl_Col_afavorecidos.ccodcatefavo));
                ACA = select.select().get(0);
            } catch (NoQueryException ex) {
                Conexao.rollback();
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return;
            }

            // Data comes from the favored and category records, the current date and time, the
            // globals for company, operator and user, and the seller and customer fields; the
            // remaining columns get fixed zero or empty defaults.
            Model ahcontas = new Model(Mdl_Tables.ahcontas);
            ahcontas.put(Mdl_Col_ahcontas.cparticiparesumos, AFA.get(Mdl_Col_afavorecidos.cparticiparesumos));
            ahcontas.put(Mdl_Col_ahcontas.ccodigocategoriahistorico, ACA.get(Mdl_Col_acategoria.ccodigocategoria));
            ahcontas.put(Mdl_Col_ahcontas.ccodigofavorecidohistorico, AFA.get(Mdl_Col_afavorecidos.ccodigofavorecido));
            ahcontas.put(Mdl_Col_ahcontas.cparticiparesumos, ACA.get(Mdl_Col_acategoria.cparticiparesultadoscategoria));
            ahcontas.put(Mdl_Col_ahcontas.ccodigocontahistorico, Globais.getInteger(Glo.i_par_cta_dest_fpgto));
            ahcontas.put(Mdl_Col_ahcontas.cdatahistorico, DataWrapper.getDataAtualToString());
            ahcontas.put(Mdl_Col_ahcontas.chorahistorico, Utilitarios.getHoraAtual());
            ahcontas.put(Mdl_Col_ahcontas.ccodigoemprehistorico, (Integer) Globais.getInteger(Glo.COD_EMPR));
            ahcontas.put(Mdl_Col_ahcontas.corigemcadastro, "F");
            ahcontas.put(Mdl_Col_ahcontas.ctipolanc, 1);
            // The observation is prefixed with " - "; for cheque or card rows the payment's own
            // observation is prepended further down.
            ahcontas.put(Mdl_Col_ahcontas.cobservacaohistorico, " - " + ta_observacao.getText());
            ahcontas.put(Mdl_Col_ahcontas.cod_cli_his, tf_cliente.getValor());
            ahcontas.put(Mdl_Col_ahcontas.copcahis, (Integer) Globais.getInteger(Glo.OPERADOR));
            ahcontas.put(Mdl_Col_ahcontas.cuscahis, Globais.getString(Glo.USUARIO));
            ahcontas.put(Mdl_Col_ahcontas.cdtcahis, DataWrapper.getDataAtualToString());
            ahcontas.put(Mdl_Col_ahcontas.chocahis, Utilitarios.getHoraAtual());
            ahcontas.put(Mdl_Col_ahcontas.i_ahc_codigo_ven, tf_vendedor.getValor());
            ahcontas.put(Mdl_Col_ahcontas.i_ahc_controle_credito, 1);
            ahcontas.put(Mdl_Col_ahcontas.cidesaivenhist, 0);
            // The same id goes on every row of this credit and is also the parameter of the
            // printed receipt.
            ahcontas.put(Mdl_Col_ahcontas.i_ahc_ide_transacao_fin, seque_seq_transacao_fin);
            ahcontas.put(Mdl_Col_ahcontas.i_ahc_tip_lancto, 2);
            ahcontas.put(Mdl_Col_ahcontas.cconferidohistorico, "");
            ahcontas.put(Mdl_Col_ahcontas.cdocumentohistorico, "");
            ahcontas.put(Mdl_Col_ahcontas.ccontroletransferenciahistorico, 0);
            ahcontas.put(Mdl_Col_ahcontas.creferenciahistorico, "");
            ahcontas.put(Mdl_Col_ahcontas.cidedupvenhist, 0);
            ahcontas.put(Mdl_Col_ahcontas.cideduphist, 0);
            ahcontas.put(Mdl_Col_ahcontas.copathis, 0);
            ahcontas.put(Mdl_Col_ahcontas.cusathis, "");
            ahcontas.put(Mdl_Col_ahcontas.i_ahc_ide_dividido, 0);
            ahcontas.put(Mdl_Col_ahcontas.i_ahc_transferido, 0);
            ahcontas.put(Mdl_Col_ahcontas.s_ahc_numero_conta_banco, "");
            ahcontas.put(Mdl_Col_ahcontas.s_ahc_agencia, "");
            ahcontas.put(Mdl_Col_ahcontas.i_ahc_cod_dup_fat, 0);
            ahcontas.put(Mdl_Col_ahcontas.s_ahc_numero_cheque, "");
            ahcontas.put(Mdl_Col_ahcontas.i_ahc_imp_vale_troca, 0);
            ahcontas.put(Mdl_Col_ahcontas.i_ahc_contr_vale_compra, 0);
            ahcontas.put(Mdl_Col_ahcontas.i_ahc_id_antigo_asa, 0);

            // Rows whose category type is "C" take the value as a credit and the others as a debit.
            // The absolute value is stored because debit forms are kept negative in the table.
            if (ACA.get(Mdl_Col_acategoria.ctipocategoria).equals("C")) {
                ahcontas.put(Mdl_Col_ahcontas.cvalorcreditohistorico, Math.abs(queuPagto.getDouble(Mdl_Col_ahcontas.cvalorcreditohistorico)));
            } else {
                ahcontas.put(Mdl_Col_ahcontas.cvalordebitohistorico, Math.abs(queuPagto.getDouble(Mdl_Col_ahcontas.cvalorcreditohistorico)));
            }
            // The description is cut to 80 characters, e.g. a long customer name that makes the
            // text 95 characters long keeps only the first 80.
            String aux = "Crédito Cliente: " + tf_cliente.getValor() + " - " + lb_cliente.getValor();
            if (aux.length() > 80) {
                aux = aux.substring(0, 80);
            }
            ahcontas.put(Mdl_Col_ahcontas.cdescricaohistorico, aux);

            // Tipos 3 e 4: cheque/cartão, com dados complementares do pagamento
            int que_tipo = queuPagto.getInteger(Mdl_Col_afavorecidos.ctef_cheque);
            if (que_tipo == 3 || que_tipo == 4) {
                ahcontas.put(Mdl_Col_ahcontas.cdocumentohistorico, queuPagto.get(Mdl_Col_ahcontas.cdocumentohistorico));
                ahcontas.put(Mdl_Col_ahcontas.cdataprehistorico, queuPagto.get(Mdl_Col_ahcontas.cdataprehistorico));
                // A bank code of "0" from the payment row is not copied.
                if (!queuPagto.get(Mdl_Col_ahcontas.cbanhis).equals("0")) {
                    ahcontas.put(Mdl_Col_ahcontas.cbanhis, queuPagto.get(Mdl_Col_ahcontas.cbanhis));
                }
                ahcontas.put(Mdl_Col_ahcontas.s_ahc_numero_conta_banco, queuPagto.get(Mdl_Col_ahcontas.s_ahc_numero_conta_banco));
                ahcontas.put(Mdl_Col_ahcontas.cobservacaohistorico, queuPagto.get(Mdl_Col_ahcontas.cobservacaohistorico) + " - " + ahcontas.get(Mdl_Col_ahcontas.cobservacaohistorico));
                // When the favored record has the detail flag at 0, the bank column becomes the
                // favored's entity code, which is empty when the column is null (coalesce) or when
                // no row is found.
                if (AFA.getInteger(Mdl_Col_afavorecidos.i_afa_detalha_forma_pgto) == 0) {
                    try {
                        Conexao.conectar();
                        StringBuilder query = new StringBuilder();
                        query.append("SELECT coalesce(s_afa_codigo_entidade,'') FROM afavorecidos WHERE ccodigofavorecido = ?");
                        PreparedStatement statement = Conexao.getConnection().prepareStatement(query.toString());
                        statement.setInt(1, queuPagto.getInteger(Mdl_Col_afavorecidos.ccodigofavorecido));
                        OmmegaLog.sql(statement);
                        ResultSet resultSet = statement.executeQuery();
                        String s_afa_codigo_entidade = "";
                        if (resultSet.next()) {
                            s_afa_codigo_entidade = resultSet.getString(1);
                        }
                        ahcontas.put(Mdl_Col_ahcontas.cbanhis, s_afa_codigo_entidade);
                    } catch (SQLException | NoQueryException ex) {
                        Conexao.rollback();
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                        return;
                    }
                }
            }

            br.com.meldevia.noquery.comunicacao.Dao_Insert daoInsert = new br.com.meldevia.noquery.comunicacao.Dao_Insert(Mdl_Tables.ahcontas);
            // idhistorico is named as the primary key of the inserted row.
            daoInsert.setPrimaryKey(Mdl_Col_ahcontas.idhistorico);
            try {
                daoInsert.insert(ahcontas);
            } catch (NoQueryException ex) {
                Conexao.rollback();
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return;
            }
        }
        
        // Reached only after every row was inserted without an exception.
        Conexao.commit();
        if(ts_imprimirComprovante.isSelected()) {
            // The receipt report is keyed by the transaction id shared by this credit's rows.
            imprimirComprovante(seque_seq_transacao_fin);
        }
        
        // Yes clears the screen for another credit; No closes it.
        if(MensagemConfirmacaoController.criar(getStage()).showAndWait("Crédito incluído com sucesso. Deseja gerar um novo crédito?", TipoBotao.SIM, TipoBotao.NAO) == TipoBotao.SIM) {
            reiniciaTela();
        } else {
            close();
        }
    }
    
    /**
     * Opens the non-fiscal credit report as a PDF, filtered by the transaction id.
     */
    private void imprimirComprovante(int idTransacao) {
        Map<String, Object> parametros = new HashMap<>();
        parametros.put("idTransacao", idTransacao);
        
        new FuncaoRelatorio("CLI-Credito-Cliente-Nao-Fiscal", parametros, getStage()).visualizarPDF();
    }
    
    /**
     * Zeroes the inputs, empties the table and ends with atualizarCampos, which re-enables the
     * total field and zeroes both labels.
     */
    private void reiniciaTela() {
        tf_vendedor.setValor(0);
        tf_vendedor.getChamaBanco();
        tf_cliente.setValor(0);
        tf_cliente.getChamaBanco();
        tf_valorTotalCredito.setValor(0d);
        tf_pagto.setValor(0d);
        tb_formaPagto.clear();
        ta_observacao.setText("");
        atualizarCampos();
        tf_vendedor.requestFocus();
        
    }

    /**
     * Validates the amount, lets the user pick a payment form, signs the amount by category type,
     * then merges it into an existing row or adds a new one before recomputing the labels.
     */
    private void formaPagto() {
        Double pagto = tf_pagto.getValor();
        // A zero amount is refused, and so is any amount above the remaining one, e.g. with 40
        // remaining an entry of 50 is refused.
        if (pagto == 0d) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Não é possível adicionar valor zerado.");
            return;
        }

        if (pagto > lb_falta.getValor()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Valor desejado maior que o saldo a pagar.");
            return;
        }

        // Modal payment-form picker; a favored code of 0 means nothing was picked, so the method
        // returns and focuses the amount again.
        TelaOutrasFormasController controller = setTela(TelaOutrasFormasController.class, stage, true);
        controller.showAndWait(2, 0, "S", pagto);
        int cod_fav = controller.getCOD_FAV();
        String forma_pagto = controller.getFORMA();
        int tipo_pagto = controller.getTIPO();

        if (cod_fav == 0) {
            tf_pagto.requestFocus();
            return;
        }

        // The favored and category are loaded here only to read the category type and the detail
        // flag.
        Model AFA, ACA;
        try {
            Dao_Select select = new Dao_Select(Mdl_Tables.afavorecidos);
            select.addWhere(null, Mdl_Col_afavorecidos.ccodigofavorecido, Tipo_Operacao.IGUAL, cod_fav);
            AFA = select.select().get(0);

            select = new Dao_Select(Mdl_Tables.acategoria);
            select.addWhere(null, Mdl_Col_acategoria.ccodigocategoria, Tipo_Operacao.IGUAL, AFA.get(Mdl_Col_afavorecidos.ccodcatefavo));
            ACA = select.select().get(0);
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        }

        // Categoria de débito entra com valor negativo
        if (ACA.get(Mdl_Col_acategoria.ctipocategoria).equals("D") && pagto > 0d) {
            pagto = pagto * (-1d);
        }

        // Starts as a fresh row unless the loop below finds a row to merge into.
        Model queuPagto = new Model();
        boolean contem = false;
        // For type 0 payments an existing row is matched by the payment-form name, not by its code.
        for (Model item : tb_formaPagto.getListaAuxiliar()) {
            if (tipo_pagto == 0 && item.get(Mdl_Col_afavorecidos.cnomefavorecido).equals(forma_pagto)) {
                queuPagto = item;
                contem = true;
                break;
            }
        }
        // A merge adds the signed amount to the existing value, e.g. a row of 30 plus a new 20
        // becomes 50.
        if (contem && tipo_pagto == 0) {
            queuPagto.put(Mdl_Col_ahcontas.cvalorcreditohistorico, queuPagto.getDouble(Mdl_Col_ahcontas.cvalorcreditohistorico) + pagto);
        } else {
            queuPagto.put(Mdl_Col_ahcontas.cvalorcreditohistorico, pagto);
        }

        // These keys are rewritten with the same values on a merged row and filled for the first
        // time on a new one.
        queuPagto.put(Mdl_Col_afavorecidos.ctef_cheque, tipo_pagto);
        queuPagto.put(Mdl_Col_afavorecidos.cnomefavorecido, forma_pagto);
        queuPagto.put(Mdl_Col_afavorecidos.ccodigofavorecido, cod_fav);

        // A merged row is already in the list, so only new rows are added here.
        if (!contem || tipo_pagto != 0) {
            // Cheque or card forms whose favored has the detail flag at 1 must go through the
            // detail screen; a negative amount of that kind is not added at all.
            if ((tipo_pagto == 3 || tipo_pagto == 4) && AFA.getInteger(Mdl_Col_afavorecidos.i_afa_detalha_forma_pgto) == 1) {
                if (pagto > 0d) {
                    OmmegaLog.debug("Cheque/Cartão");
                    // Builds a one-form sale with a single installment, 30 days and interest type
                    // 3 so the cheque/card screen has something to fill in.
                    Classe_Venda Nota = new Classe_Venda();
                    Grupo_Formas_Pagamento formaPagamento = new Grupo_Formas_Pagamento();
                    formaPagamento.Codigo = cod_fav;
                    formaPagamento.Descricao = forma_pagto;
                    formaPagamento.Tipo = tipo_pagto;
                    formaPagamento.Dias = 0;
                    formaPagamento.composta = false;
                    formaPagamento.Pasta_Backup_TEF = "";

                    Nota.Adiciona_Forma_Pagamento(formaPagamento);
                    Nota.pagamento.Set_Valor_Total(pagto);
                    Nota.Paga(cod_fav, pagto);
                    Nota.Set_Total_Parcelar(pagto);
                    Nota.Set_Dias_Parcelas_Pagamento(0, 30);
                    Nota.Set_Numero_Parcelas_Pagamento(0, 1);
                    Nota.Get_Pagamento_Queue().get(0).Parcelas.Set_Data_Emissao(DataWrapper.get().dataAtual);
                    Nota.Get_Pagamento_Queue().get(0).Parcelas.Set_Quebra(1);
                    Nota.Get_Pagamento_Queue().get(0).Parcelas.Set_Total_Parcelar(pagto);
                    Nota.Get_Pagamento_Queue().get(0).Parcelas.Set_Tipo_Juro(3);

                    PagamentoChequeCartaoController pagamentoChequeCartao = setTela(PagamentoChequeCartaoController.class, getStage(), false);
                    pagamentoChequeCartao.setClasse(Nota, formaPagamento);
                    pagamentoChequeCartao.showAndWait();
                    // The row is added only if the detail screen confirms; a cancel leaves the
                    // table unchanged.
                    if (pagamentoChequeCartao.getSetarValores()) {
                        Classe_Venda NotaAux = pagamentoChequeCartao.getNota();
                        OmmegaLog.debug(NotaAux.Get_Ultima_Parcela_Queue());
                        // Document, due date, entity, account and observation of the last
                        // installment are stored on the row for salvar's cheque/card branch.
                        queuPagto.put(Mdl_Col_ahcontas.cdocumentohistorico, NotaAux.Get_Ultima_Parcela_Queue().get(0).Documento);
                        queuPagto.put(Mdl_Col_ahcontas.cdataprehistorico, NotaAux.Get_Ultima_Parcela_Queue().get(0).Vencimento);
                        queuPagto.put(Mdl_Col_ahcontas.cbanhis, NotaAux.Get_Ultima_Parcela_Queue().get(0).Entidade);
                        queuPagto.put(Mdl_Col_ahcontas.s_ahc_numero_conta_banco, NotaAux.Get_Ultima_Parcela_Queue().get(0).Conta);
                        queuPagto.put(Mdl_Col_ahcontas.cobservacaohistorico, NotaAux.Get_Ultima_Parcela_Queue().get(0).Observacao);

                        tb_formaPagto.add(queuPagto);
                    }
                }
            } else {
                tb_formaPagto.add(queuPagto);
            }
            // Refreshes the visible table from the auxiliary list.
            tb_formaPagto.setItemsTabela();
        }

        // Runs even when nothing was added, clearing the amount and recomputing the labels.
        tf_pagto.setValor(0d);
        atualizarCampos();
    }

    /**
     * Removes the selected row and recomputes; removing the last row re-enables the total field.
     */
    private void estornarFormaPagto() {
        if (!tb_formaPagto.getListaAuxiliar().isEmpty()) {
            tb_formaPagto.remove(tb_formaPagto.getItem());
            tb_formaPagto.setItemsTabela();
        }
        atualizarCampos();
    }

}
