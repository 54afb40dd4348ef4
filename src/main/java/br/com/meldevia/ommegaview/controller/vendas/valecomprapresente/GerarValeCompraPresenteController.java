/*
 * Records a purchase or gift voucher and the payments that cover it. The user enters the voucher
 * amount, then adds partial payments one at a time, each chosen on a separate selection screen,
 * until no balance remains. The voucher amount, running paid total and remaining balance live in
 * three value fields that the button handlers read and update. listaPagamentos keeps each added
 * payment in the same order as the table rows. Saving checks that the balance is settled, draws
 * one transaction number, inserts the voucher credit into ahcontas, then inserts one record per
 * payment pointing back to the voucher's generated id, all in one database transaction.
 */
package br.com.meldevia.ommegaview.controller.vendas.valecomprapresente;

import br.com.meldevia.mkcode.models.Mdl_Col_acategoria;
import br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos;
import br.com.meldevia.mkcode.models.Mdl_Col_ahcontas;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.clientes.TelaOutrasFormasController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.trollcomponent.CustomTableViewOffline;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;

public class GerarValeCompraPresenteController extends Controller {

    @FXML
    private CustomTableViewOffline<Model> tb_forma;
    @FXML
    private TableColumn<Model, String> tb_forma_forma;
    @FXML
    private TableColumn<Model, String> tb_forma_valor;
    @FXML
    private TableColumn<Model, String> tb_forma_tipo;
    @FXML
    private TextFieldValor<Double> tf_valor;
    @FXML
    private TextFieldValor<Double> tf_pagamento;
    @FXML
    private MaterialButton btn_igual;
    @FXML
    private MaterialButton btn_formasPagamento;
    @FXML
    private TextFieldValor<Double> tf_valorTotal;
    @FXML
    private TextFieldValor<Double> tf_falta;
    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private TextArea ta_observacao;
    @FXML
    private MaterialButton btn_sair;

    /**
     * Payments added so far, in the order they were added; the table shows the same Model objects,
     * and insertPagamentos writes one ahcontas record for each entry.
     */
    List<Model> listaPagamentos = new ArrayList<>();

    Model modelInicial = new Model();

    @Override
    public void init() {
        setTitulo("Gerar Vale Compra/Vale Presente");
    }

    @Override
    protected void iniciarBotoes() {
        // F5 saves and F12 or Escape close the window, besides the buttons themselves.
        addButton(btn_salvar, () -> handleSalvar(), KeyCode.F5);
        addButton(btn_formasPagamento, () -> handleFormasPagamento());
        addButton(btn_igual, () -> handleIgual());
        addButton(btn_sair, () -> close(true), KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarTabelas() {
        // Each column reads a key from the row models built in handleFormasPagamento, which reuse
        // afavorecidos column names: favorecido name as the payment form, cvaltot as the amount,
        // ctef_cheque as the type.
        CustomTableViewOffline.setCol(tb_forma_forma, Mdl_Col_afavorecidos.cnomefavorecido);
        CustomTableViewOffline.setCol(tb_forma_valor, Mdl_Col_afavorecidos.cvaltot);
        CustomTableViewOffline.setCol(tb_forma_tipo, Mdl_Col_afavorecidos.ctef_cheque);
        tb_forma.setAjusteAutomatico();
    }

    @Override
    protected void iniciarComponentes() {
        // The paid total and the remaining balance are shown but disabled, so they change only
        // through handleFormasPagamento.
        tf_valorTotal.setValor(0.00);
        tf_valorTotal.setDisable(true);
        tf_falta.setValor(0.00);
        tf_falta.setDisable(true);
        tf_valor.setValor(0.00);
        // Copies the voucher amount into the balance; until this action runs, tf_falta stays 0.00
        // and any positive payment fails the check in handleFormasPagamento.
        tf_valor.setAction(() -> tf_falta.setValor(tf_valor.getValor()));
        tf_pagamento.setValor(0.00);
        ta_observacao.setText("");
    }

    /**
     * Fills the payment field with what is still owed, or with the whole voucher amount when
     * nothing is owed yet; e.g. voucher 100.00 with 40.00 left gives 40.00.
     */
    private void handleIgual() {
        if (tf_falta.getValor() <= 0.00) {
            tf_pagamento.setValor(tf_valor.getValor());
        } else {
            tf_pagamento.setValor(tf_falta.getValor());
        }
    }

    /**
     * A voucher amount and a payment above zero are both required before the payment-form screen
     * opens.
     */
    private void handleFormasPagamento() {
        if (tf_valor.getValor() == null || tf_valor.getValor() <= 0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Valor do Vale deve ser preenchido");
            return;
        }
        if (tf_pagamento.getValor() == null || tf_pagamento.getValor() <= 0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Valor do pagamento deve ser preenchido");
            return;
        }
        // A payment may not exceed the balance; e.g. with 40.00 left, 50.00 is refused and 40.00
        // is accepted.
        if (tf_pagamento.getValor() > tf_falta.getValor()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Valor do pagamento é maior que o de crédito.");
            return;
        }
        // Opens the selection screen modally with the payment amount and blocks until it closes;
        // its chosen favorecido code, form name and type are read right after.
        TelaOutrasFormasController telaOutrasFormas = setTela(TelaOutrasFormasController.class, stage, Boolean.TRUE);
        telaOutrasFormas.showAndWait(4, 0, "S", tf_pagamento.getValor());

        // Builds one table row: the favorecido code later drives the account lookup in
        // insertPagamentos, and cvaltot holds this payment's amount.
        Model model = new Model();
        model.put(Mdl_Col_afavorecidos.ccodigofavorecido, telaOutrasFormas.getCOD_FAV());
        model.put(Mdl_Col_afavorecidos.cnomefavorecido, telaOutrasFormas.getFORMA());
        model.put(Mdl_Col_afavorecidos.cvaltot, tf_pagamento.getValor());
        model.put(Mdl_Col_afavorecidos.ctef_cheque, telaOutrasFormas.getTIPO());

        listaPagamentos.add(model);

        tb_forma.add(model);
        tb_forma.setItemsTabela();

        // Locks the voucher amount once any payment exists, so the total and balance stay
        // consistent with the rows already added.
        tf_valor.setDisable(true);

        // The amount is read before the field is cleared, then moved from the balance to the paid
        // total; e.g. voucher 100.00, paying 60.00 gives total 60.00 and balance 40.00, and a
        // further 40.00 gives 100.00 and 0.00.
        Double valorPago = tf_pagamento.getValor();
        tf_pagamento.setValor(0.00);
        tf_valorTotal.setValor(tf_valorTotal.getValor() + valorPago);
        tf_falta.setValor(tf_falta.getValor() - valorPago);
    }

    @Override
    public void showAndWait() {
        super.showAndWait();
    }

    /**
     * Returns true only when the voucher amount is above zero and the balance is zero or below;
     * each passed check clears that field's highlight.
     */
    private boolean verificarCampos() {
        if (tf_valor.getValor() <= 0.00) {
            Efeito.validaCampo(tf_valor, "O valor do não pode ser 0.");
            MensagemConfirmacaoController.criar(getStage()).showAndWait("O valor do não pode ser 0.");
            tf_valor.requestFocus();
            return false;
        }
        Efeito.validaCampo(tf_valor, null);
        // Any remaining balance blocks saving; the highlight and focus go to the payment field,
        // where the next payment is entered.
        if (tf_falta.getValor() > 0) {
            Efeito.validaCampo(tf_pagamento, "Total do pagamento do vale ainda não efetuado.");
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Total do pagamento do vale ainda não foi efetuado.");
            tf_pagamento.requestFocus();
            return false;
        }
        Efeito.validaCampo(tf_pagamento, null);
        return true;
    }

    // Lança o crédito do vale e devolve o id do histórico gerado
    private Integer insertAhContas(int seque_seq_transacao_fin) throws NoQueryException {
        // Both lookups take the first row with get(0); an empty result throws outside the
        // NoQueryException catch and reaches handleSalvar's general handler, which rolls back.
        Model AFA;
        Model ACA;

        try {
            // The voucher's own favorecido comes from a global parameter, and its category from
            // that favorecido's ccodcatefavo.
            Dao_Select select = new Dao_Select(Mdl_Tables.afavorecidos);
            select.addWhere(null, Mdl_Col_afavorecidos.ccodigofavorecido, Tipo_Operacao.IGUAL, Globais.getInteger(Glo.i_par_favo_vale_compra));
            AFA = select.select().get(0);

            select = new Dao_Select(Mdl_Tables.acategoria);
            select.addWhere(null, Mdl_Col_acategoria.ccodigocategoria, Tipo_Operacao.IGUAL, AFA.get(Mdl_Col_afavorecidos.ccodcatefavo));
            ACA = select.select().get(0);
        } catch (NoQueryException ex) {
            throw new NoQueryException("Erro Acessar Recurso acategoria/afavorecidos. %s".formatted(ex));
        }

        String descricao = "Vale Compra/Vale Presente";
        Model ahcontas = new Model(Mdl_Tables.ahcontas);
        // Category, favorecido and summary flags are copied from the looked-up records; the
        // account is the global destination account for payment forms.
        ahcontas.put(Mdl_Col_ahcontas.cparticiparesumos, AFA.get(Mdl_Col_afavorecidos.cparticiparesumos));
        ahcontas.put(Mdl_Col_ahcontas.ccodigocategoriahistorico, ACA.get(Mdl_Col_acategoria.ccodigocategoria));
        ahcontas.put(Mdl_Col_ahcontas.ccodigofavorecidohistorico, AFA.get(Mdl_Col_afavorecidos.ccodigofavorecido));
        ahcontas.put(Mdl_Col_ahcontas.cparticiparesumos, ACA.get(Mdl_Col_acategoria.cparticiparesultadoscategoria));
        ahcontas.put(Mdl_Col_ahcontas.ccodigocontahistorico, Globais.getInteger(Glo.i_par_cta_dest_fpgto));
        ahcontas.put(Mdl_Col_ahcontas.cdatahistorico, DataWrapper.getDataAtualToString());
        ahcontas.put(Mdl_Col_ahcontas.chorahistorico, Utilitarios.getHoraAtual());
        ahcontas.put(Mdl_Col_ahcontas.ccodigoemprehistorico, Globais.getInteger(Glo.COD_EMPR));
        ahcontas.put(Mdl_Col_ahcontas.corigemcadastro, "F");
        // Marks this record with ctipolanc 1 and i_ahc_tip_lancto 0, while the payment records use
        // i_ahc_tip_lancto 2.
        ahcontas.put(Mdl_Col_ahcontas.ctipolanc, 1);
        ahcontas.put(Mdl_Col_ahcontas.cobservacaohistorico, ta_observacao.getText());
        ahcontas.put(Mdl_Col_ahcontas.cod_cli_his, null);
        ahcontas.put(Mdl_Col_ahcontas.copcahis, Globais.getInteger(Glo.OPERADOR));
        ahcontas.put(Mdl_Col_ahcontas.cuscahis, Globais.getString(Glo.USUARIO));
        ahcontas.put(Mdl_Col_ahcontas.cdtcahis, DataWrapper.getDataAtualToString());
        ahcontas.put(Mdl_Col_ahcontas.chocahis, Utilitarios.getHoraAtual());
        ahcontas.put(Mdl_Col_ahcontas.i_ahc_codigo_ven, 0);
        ahcontas.put(Mdl_Col_ahcontas.i_ahc_controle_credito, 0);
        ahcontas.put(Mdl_Col_ahcontas.cidesaivenhist, 0);
        // The same transaction number is written on the voucher and on every payment record, tying
        // them together.
        ahcontas.put(Mdl_Col_ahcontas.i_ahc_ide_transacao_fin, seque_seq_transacao_fin);
        ahcontas.put(Mdl_Col_ahcontas.i_ahc_tip_lancto, 0);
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
        // Flags the record as belonging to a purchase voucher; insertPagamentos sets the same
        // flag.
        ahcontas.put(Mdl_Col_ahcontas.i_ahc_contr_vale_compra, 1);
        ahcontas.put(Mdl_Col_ahcontas.i_ahc_id_antigo_asa, 0);
        // The credit is the summed payments in tf_valorTotal, which verificarCampos has already
        // required to cover the voucher amount.
        ahcontas.put(Mdl_Col_ahcontas.cvalorcreditohistorico, tf_valorTotal.getValor());
        // Descriptions are cut to 80 characters; this literal is shorter, so it is stored as is.
        ahcontas.put(Mdl_Col_ahcontas.cdescricaohistorico, descricao.length() > 80 ? descricao.substring(0, 80) : descricao);

        int idHistoricoVale = 0;

        try {
            // The value returned by the insert, with idhistorico set as primary key, becomes the
            // id that insertPagamentos stores on each payment.
            Dao_Insert insert = new Dao_Insert(Mdl_Tables.ahcontas);
            insert.setPrimaryKey(Mdl_Col_ahcontas.idhistorico);
            idHistoricoVale = insert.insert(ahcontas);
        } catch (NoQueryException ex) {
            throw new NoQueryException("Erro Acessar Recurso insert ahcontas. %s".formatted(ex));
        }

        return idHistoricoVale;
    }

    // Um lançamento por forma de pagamento, vinculado ao histórico do vale
    private void insertPagamentos(int idHistorico, int codigoTransacao) throws NoQueryException {

        // Each payment repeats the favorecido and category lookup using the code chosen on the
        // selection screen, so different forms can land in different categories.
        for (Model model : listaPagamentos) {

            Model AFA;
            Model ACA;

            try {
                Dao_Select select = new Dao_Select(Mdl_Tables.afavorecidos);
                select.addWhere(null, Mdl_Col_afavorecidos.ccodigofavorecido, Tipo_Operacao.IGUAL, model.getInteger(Mdl_Col_afavorecidos.ccodigofavorecido));
                AFA = select.select().get(0);

                select = new Dao_Select(Mdl_Tables.acategoria);
                select.addWhere(null, Mdl_Col_acategoria.ccodigocategoria, Tipo_Operacao.IGUAL, AFA.get(Mdl_Col_afavorecidos.ccodcatefavo));
                ACA = select.select().get(0);
            } catch (NoQueryException ex) {
                throw new NoQueryException("Erro Acessar Recurso acategoria/afavorecidos. %s ".formatted(ex));
            }

            String descricao = "Pagto. Vale Compra/Vale Presente";
            Model ahcontas = new Model(Mdl_Tables.ahcontas);
            ahcontas.put(Mdl_Col_ahcontas.cparticiparesumos, AFA.get(Mdl_Col_afavorecidos.cparticiparesumos));
            ahcontas.put(Mdl_Col_ahcontas.ccodigocategoriahistorico, ACA.get(Mdl_Col_acategoria.ccodigocategoria));
            ahcontas.put(Mdl_Col_ahcontas.ccodigofavorecidohistorico, AFA.get(Mdl_Col_afavorecidos.ccodigofavorecido));
            ahcontas.put(Mdl_Col_ahcontas.cparticiparesumos, ACA.get(Mdl_Col_acategoria.cparticiparesultadoscategoria));
            ahcontas.put(Mdl_Col_ahcontas.ccodigocontahistorico, Globais.getInteger(Glo.i_par_cta_dest_fpgto));
            ahcontas.put(Mdl_Col_ahcontas.cdatahistorico, DataWrapper.getDataAtualToString());
            ahcontas.put(Mdl_Col_ahcontas.chorahistorico, Utilitarios.getHoraAtual());
            ahcontas.put(Mdl_Col_ahcontas.ccodigoemprehistorico, Globais.getInteger(Glo.COD_EMPR));
            ahcontas.put(Mdl_Col_ahcontas.corigemcadastro, "F");
            ahcontas.put(Mdl_Col_ahcontas.ctipolanc, 1);
            ahcontas.put(Mdl_Col_ahcontas.cobservacaohistorico, ta_observacao.getText());
            ahcontas.put(Mdl_Col_ahcontas.cod_cli_his, null);
            ahcontas.put(Mdl_Col_ahcontas.copcahis, Globais.getInteger(Glo.OPERADOR));
            ahcontas.put(Mdl_Col_ahcontas.cuscahis, Globais.getString(Glo.USUARIO));
            ahcontas.put(Mdl_Col_ahcontas.cdtcahis, DataWrapper.getDataAtualToString());
            ahcontas.put(Mdl_Col_ahcontas.chocahis, Utilitarios.getHoraAtual());
            ahcontas.put(Mdl_Col_ahcontas.i_ahc_codigo_ven, 0);
            ahcontas.put(Mdl_Col_ahcontas.i_ahc_controle_credito, 0);
            ahcontas.put(Mdl_Col_ahcontas.cidesaivenhist, 0);
            // Same transaction number as the voucher record inserted just before.
            ahcontas.put(Mdl_Col_ahcontas.i_ahc_ide_transacao_fin, codigoTransacao);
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
            ahcontas.put(Mdl_Col_ahcontas.i_ahc_contr_vale_compra, 1);
            // Links this payment to the voucher record through the id returned by insertAhContas.
            ahcontas.put(Mdl_Col_ahcontas.i_ahc_codigo_ahc_original, idHistorico);
            ahcontas.put(Mdl_Col_ahcontas.i_ahc_id_antigo_asa, 0);
            // Each record carries only its own payment's amount; e.g. payments of 60.00 and 40.00
            // make two records beside the voucher's 100.00.
            ahcontas.put(Mdl_Col_ahcontas.cvalorcreditohistorico, model.getDouble(Mdl_Col_afavorecidos.cvaltot));
            ahcontas.put(Mdl_Col_ahcontas.cdescricaohistorico, descricao.length() > 80 ? descricao.substring(0, 80) : descricao);

            try {
                Dao_Insert insert = new Dao_Insert(Mdl_Tables.ahcontas);
                insert.setPrimaryKey(Mdl_Col_ahcontas.idhistorico);
                insert.insert(ahcontas);
            } catch (NoQueryException ex) {
                throw new NoQueryException("Erro Acessar Recurso insert ahcontas.%s ".formatted(ex));
            }
        }
    }

    // Próximo valor da sequência de transações financeiras
    private int sequenciaTransacao() throws SQLException {

        // Stays 0 if the query returns no row.
        int seque_seq_transacao_fin = 0;

        try {
            StringBuilder query = new StringBuilder();
            // nextval advances a database sequence, so each save takes a new number even if the
            // transaction later rolls back.
            query.append("SELECT nextval('seque_seq_transacao_fin');");

            PreparedStatement statement = Conexao.getConnection().prepareStatement(query.toString());
            // The statement is logged before it is executed.
            OmmegaLog.sql(statement);
            ResultSet resultSet = statement.executeQuery();

            if (resultSet.next()) {
                seque_seq_transacao_fin = resultSet.getInt(1);
            }
        } catch (SQLException ex) {
            throw new SQLException(ex);
        }

        return seque_seq_transacao_fin;
    }

    private void handleSalvar() {
        if (!verificarCampos()) {
            return;
        }

        try {
            Conexao.conectar();
            Conexao.begin();
            // The transaction number is drawn first because both inserts store it, and the voucher
            // is inserted before the payments because they need its generated id.
            int seque_seq_transacao_fin = sequenciaTransacao();
            int idHistorico = insertAhContas(seque_seq_transacao_fin);
            insertPagamentos(idHistorico, seque_seq_transacao_fin);
            Conexao.commit();
        } catch (Exception ex) {
            // Any failure in the steps above, including a missing lookup row, undoes every insert
            // of this save and shows the exception.
            Conexao.rollback();
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        }
        // The success message and closing happen only after the commit.
        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.SUCESSO_SALVAR);
        close();
    }

}
