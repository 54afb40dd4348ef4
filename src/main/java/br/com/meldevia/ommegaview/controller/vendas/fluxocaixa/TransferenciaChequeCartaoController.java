/*
 * Moves one day's cheque and credit-card credit entries from an origin account to a destination
 * account. The caller opens the dialog through showAndWait, which stores the date and operator
 * that the later query uses. Pressing transfer first validates the accounts. Then handleSelect
 * loads candidate ahcontas rows into listModel, and metodoInsert filters them by the chosen type
 * inside one database transaction, calling handleInsert for each match. handleInsert writes a
 * reversing entry on the original account and a copy on the destination account, then flags the
 * original as transferred so later queries skip it.
 */
package br.com.meldevia.ommegaview.controller.vendas.fluxocaixa;

import br.com.meldevia.mkcode.models.Mdl_Col_ahcontas;
import br.com.meldevia.mkcode.models.Mdl_Col_tbanco;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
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
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

public class TransferenciaChequeCartaoController extends Controller {

    @FXML
    private MaterialButton btn_transferir;
    @FXML
    private MaterialButton btn_cancelar;
    @FXML
    private TextFieldValor<Integer> tf_contaOrigem;
    @FXML
    private TextFieldValor<Integer> tf_contaDestino;
    @FXML
    private TextFieldValor<String> tf_entidade;
    @FXML
    private TextFieldValor<Integer> tf_operadorDestino;
    @FXML
    private ComboBoxValor<String, Integer> cb_transferenciaDe;
    @FXML
    private LabelValor<String> lb_contaOrigem;
    @FXML
    private MaterialButton btn_contaDestino;
    @FXML
    private MaterialButton btn_operadorDestino;
    @FXML
    private MaterialButton btn_entidade;
    @FXML
    private LabelValor<String> lb_operadorDestino;
    @FXML
    private LabelValor<String> lb_entidade;
    @FXML
    private LabelValor<String> lb_contaDestino;
    @FXML
    private LabelValor<String> lb_dataTransferencia;

    /**
     * Operator of the origin side, set by showAndWait; it is bound to the two COPCAHIS comparisons
     * in handleSelect's query, not to the rows handleInsert writes.
     */
    int operador = 0;
    /**
     * Day whose entries are selected through cdatahistorico; it stays null until showAndWait sets
     * it.
     */
    LocalDate dataTransferencia;
    /**
     * Rows read by handleSelect, each holding every ahcontas column plus tbanco's ctipentidade;
     * metodoInsert iterates it.
     */
    List<Model> listModel = new ArrayList<>();

    @Override
    public void init() {

        setTitulo("Transferência Cheque e Cartão");

    }

    @Override
    protected void iniciarBotoes() {

        addButton(btn_transferir, () -> handleTransferir(), new KeyCode[]{KeyCode.F5});
        addButton(btn_cancelar, () -> close(), new KeyCode[]{KeyCode.F12, KeyCode.ESCAPE});

        // Each TipoHandle call links a code field with its search button and its description
        // label.
        TipoHandle.CONTA.set(this, tf_contaDestino, btn_contaDestino, lb_contaDestino);

        TipoHandle.BANCO.setCustom(this, tf_entidade, btn_entidade, lb_entidade);

        TipoHandle.USUARIO.set(this, tf_operadorDestino, btn_operadorDestino, lb_operadorDestino);

    }

    @Override
    protected void iniciarComponentes() {

        tf_contaDestino.setValor(0);
        tf_contaOrigem.setValor(0);
        // The entity code starts as the string "0", which handleSelect's query treats as any bank
        // through its ? = '0' test.
        tf_entidade.setValor("0");
        tf_operadorDestino.setValor(0);

        lb_contaDestino.setValor("");
        lb_operadorDestino.setValor("");
        lb_entidade.setValor("");
        lb_contaOrigem.setValor("");
        lb_dataTransferencia.setValor("");

        // The numeric values 0 to 3 are the ones metodoInsert tests: 0, 1 and 2 choose cheque-side
        // rows by their pre-date, and 3 chooses card-side rows.
        cb_transferenciaDe.add("Cheques Pré-Datados", 0);
        cb_transferenciaDe.add("Cheques Normais", 1);
        cb_transferenciaDe.add("Todos os Cheques", 2);
        cb_transferenciaDe.add("Cartão de Crédito", 3);
        cb_transferenciaDe.selectFirst();

    }

    private void handleTransferir() {

        // Origin and destination codes must differ. tf_contaOrigem takes part only in this check,
        // because the query limits accounts through cta_padrao_front instead.
        if (tf_contaOrigem.getValor().equals(tf_contaDestino.getValor())) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Transferência não pode ser feita para a mesma conta de origem.", new TipoBotao[0]);
            return;
        }

        if (tf_contaDestino.getValor() == null || tf_contaDestino.getValor() == 0) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Conta de destino inválida.", new TipoBotao[0]);
            return;
        }

        // An unset destination operator falls back to the global Glo.OPERADOR value; handleInsert
        // stores it in copcahis of the destination copy.
        if (tf_operadorDestino.getValor() == 0) {
            tf_operadorDestino.setValor(Globais.getInteger(Glo.OPERADOR));
        }

        try {
            // The read runs before Conexao.begin, so it sits outside the transaction, and a
            // failure here stops before anything is written.
            handleSelect();
        } catch (NoQueryException | SQLException ex) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
            return;
        }

        try {
            Conexao.conectar();
            // All inserts for all selected rows share this transaction, so an exception from any
            // row also rolls back the rows already written.
            Conexao.begin();
            metodoInsert();
            Conexao.commit();
        } catch (NoQueryException | SQLException ex) {
            Conexao.rollback();
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
            return;
        }

        // Also reached when metodoInsert found no matching row and only showed its own message,
        // since that path returns normally and the empty transaction is committed.
        MensagemConfirmacaoController.criar(getStage())
                .setIcone(TipoIcone.SUCESSO)
                .showAndWait("Transferência efetuada com sucesso!", new TipoBotao[0]);
        close();

    }

    private void metodoInsert() throws NoQueryException, SQLException {

        int contador = 0;
        for (Model ahcontas : listModel) {
            OmmegaLog.debug("ctipentidade", ahcontas.getInteger(Mdl_Col_tbanco.ctipentidade));
            // Because && binds tighter than ||, a row passes in two cases. In the first,
            // ctipentidade is 0 and the combo is 0 with a non-empty cdataprehistorico, 1 with an
            // empty one, or 2. In the second, ctipentidade is 1 and the combo is 3. Example: with
            // combo 1, a row with ctipentidade 0 and an empty cdataprehistorico passes; the same
            // row fails with combo 0 or 3.
            if (((ahcontas.getInteger(Mdl_Col_tbanco.ctipentidade) == 0
                    && (((cb_transferenciaDe.getSelectedValue() == 0
                    && !ahcontas.get(Mdl_Col_ahcontas.cdataprehistorico).equals(""))
                    || (cb_transferenciaDe.getSelectedValue() == 1
                    && ahcontas.get(Mdl_Col_ahcontas.cdataprehistorico).equals(""))
                    || cb_transferenciaDe.getSelectedValue() == 2))
                    || ahcontas.getInteger(Mdl_Col_tbanco.ctipentidade) == 1
                    && cb_transferenciaDe.getSelectedValue() == 3))) {
                contador++;
                OmmegaLog.debug("insertzão");
                handleInsert(ahcontas.getInteger(Mdl_Col_ahcontas.idhistorico));
            }

        }

        // With no matching row nothing is inserted, and this return also skips the clear below.
        if (contador == 0) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Não foi executada nenhuma transferência.\n"
                            + "Não possui nenhuma transação com Favorecidos de Cheque ou Cartão de Crédito.\n",
                            new TipoBotao[0]);
            return;
        }

        // The list is also emptied here after at least one row was inserted. handleSelect clears it
        // before appending.
        listModel.clear();

    }

    /**
     * Refills listModel from scratch with credit-only entries of dataTransferencia that are not
     * yet transferred. The rows are scoped by company, the visibility parameters, ACE_FLUX and the
     * chosen bank.
     */
    private void handleSelect() throws NoQueryException, SQLException {

        listModel.clear();

        StringBuilder query = new StringBuilder();
        // The pair ver_flu / i_par_permite_ver_todas_contas picks one of four branches. 0/0 limits
        // rows to account cta_padrao_front and the operator, 0/1 to the operator only, 1/0 to the
        // account only, and 1/1 adds no limit. ACE_FLUX 1 or 3 accepts any row, while 2 accepts
        // only ctipolanc 0 with COrigemCadastro 'F'. A GCEMP of 0 accepts any company.
        query.append("select * from ahcontas a"
                + " inner join acontas on CCodigoConta = CCodigoContaHistorico"
                + " inner join afavorecidos on ccodigofavorecido = ccodigofavorecidohistorico"
                + " left join tbanco on cbanhis = ccodbanco"
                + " where cdatahistorico = ? AND (? = CCODIGOEMPREHISTORICO or ? = 0)"
                + " AND ((? = 0 AND ? = 0"
                + " and a.CCodigoContaHistorico = ? and a.COPCAHIS = ?)"
                + " OR (? = 0"
                + " and ? = 1 and a.COPCAHIS = ? )"
                + " or (? = 1 and ? = 0"
                + " and a.CCodigoContaHistorico = ?) or (? = 1"
                + " and ? = 1)) and (? = 0 or (? = a.CCodigoEmpreHistorico))"
                + " and (? = 1 or (? = 2 and a.ctipolanc  = 0 and a.COrigemCadastro= 'F') OR ? = 3 ) and csaldofavorecido = 0 and (?  = '0' or (? = CBanHis)) and coalesce(i_ahc_transferido,0) = 0 and coalesce(CValorCreditoHistorico,0) > 0 and coalesce(CValorDebitoHistorico,0) = 0 and tipo_conta = 1 ");

        try (PreparedStatement preparedStatement = Conexao.get(query)) {
            // The 22 bindings must follow the placeholders' textual order: 1 date, 2-3 company,
            // 4-7 first branch, 8-10 second, 11-13 third, 14-15 fourth, 16-17 company again, 18-20
            // ACE_FLUX, 21-22 entity. Adding a ? means inserting a binding at the same position.
            int indice = 1;
            preparedStatement.setObject(indice++, dataTransferencia);
            preparedStatement.setObject(indice++, Globais.getInteger(Glo.GCEMP));
            preparedStatement.setObject(indice++, Globais.getInteger(Glo.GCEMP));
            preparedStatement.setObject(indice++, Globais.getInteger(Glo.ver_flu));
            preparedStatement.setObject(indice++, Globais.getInteger(Glo.i_par_permite_ver_todas_contas));
            preparedStatement.setObject(indice++, Globais.getInteger(Glo.cta_padrao_front));
            preparedStatement.setObject(indice++, operador);
            preparedStatement.setObject(indice++, Globais.getInteger(Glo.ver_flu));
            preparedStatement.setObject(indice++, Globais.getInteger(Glo.i_par_permite_ver_todas_contas));
            preparedStatement.setObject(indice++, operador);
            preparedStatement.setObject(indice++, Globais.getInteger(Glo.ver_flu));
            preparedStatement.setObject(indice++, Globais.getInteger(Glo.i_par_permite_ver_todas_contas));
            preparedStatement.setObject(indice++, Globais.getInteger(Glo.cta_padrao_front));
            preparedStatement.setObject(indice++, Globais.getInteger(Glo.ver_flu));
            preparedStatement.setObject(indice++, Globais.getInteger(Glo.i_par_permite_ver_todas_contas));
            preparedStatement.setObject(indice++, Globais.getInteger(Glo.GCEMP));
            preparedStatement.setObject(indice++, Globais.getInteger(Glo.GCEMP));
            preparedStatement.setObject(indice++, Globais.getInteger(Glo.ACE_FLUX));
            preparedStatement.setObject(indice++, Globais.getInteger(Glo.ACE_FLUX));
            preparedStatement.setObject(indice++, Globais.getInteger(Glo.ACE_FLUX));
            preparedStatement.setObject(indice++, tf_entidade.getValor());
            preparedStatement.setObject(indice++, tf_entidade.getValor());

            OmmegaLog.sql(preparedStatement.toString());

            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                int contadorLinha = 1;
                while (resultSet.next()) {

                    Model model = new Model(Mdl_Tables.ahcontas);
                    model.put(resultSet, Mdl_Col_ahcontas.values());
                    // ctipentidade comes from the left-joined tbanco and is copied in separately
                    // because metodoInsert filters on it.
                    model.put(resultSet, new Mdl_Col[]{Mdl_Col_tbanco.ctipentidade});
                    OmmegaLog.debug("contador", contadorLinha++);
                    listModel.add(model);

                }
            }
        }
    }

    /**
     * Writes the transfer of the single entry idTransacao inside the caller's open transaction.
     */
    private void handleInsert(int idTransacao) throws NoQueryException, SQLException {

        OmmegaLog.debug("ENTROU NO INSERT");

        StringBuilder querySequencia = new StringBuilder();
        // sequencia stays 0 if nextval returns no row. Its value becomes the id of the reversing
        // row and the ccontroletransferenciahistorico of both new rows, which ties the pair
        // together. The destination copy takes its own id from a second nextval inside the SQL.
        int sequencia = 0;
        querySequencia.append("SELECT nextval('seque_ahcontas');");
        try (PreparedStatement preparedStatement = Conexao.get(querySequencia)) {
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    sequencia = resultSet.getInt(1);
                    OmmegaLog.debug("sequencia", sequencia);
                }
            }
            OmmegaLog.sql(preparedStatement.toString());
        }

        // Lança o estorno na conta de origem (crédito e débito invertidos), copia o lançamento
        // para a conta de destino e marca o original como transferido
        StringBuilder query = new StringBuilder();
        // Example: an original with credit 100 and debit 0 gives a reversal with credit 0 and
        // debit 100 on the same account, plus a copy with credit 100 on the destination. Both new
        // rows get category and favorecido 1, ctipolanc 0, cuscahis '3' and the original id in
        // i_ahc_codigo_ahc_original. The reversal records Glo.OPERADOR in copcahis, and the copy
        // records the destination operator.
        query.append("INSERT INTO ahcontas(idhistorico,cparticiparesumos,cdescricaohistorico,cvalorcreditohistorico,cvalordebitohistorico, "
                + "ccodigocontahistorico,ccodigocategoriahistorico,ccodigofavorecidohistorico,cconferidohistorico,cdocumentohistorico, "
                + "cdatahistorico,cdataprehistorico,chorahistorico,ccontroletransferenciahistorico,creferenciahistorico, "
                + "ccodigoemprehistorico,cidesaivenhist,cidedupvenhist,cideduphist,corigemcadastro,ctipolanc,cbanhis,cdtcahis,chocahis, "
                + "copcahis,cuscahis,cdtathis,choathis,copathis,cusathis,cobservacaohistorico,cod_cli_his,cod_for_his, "
                + "i_ahc_codigo_ahc_original) "
                + "select ?,cparticiparesumos,cdescricaohistorico,cvalordebitohistorico, "
                + "cvalorcreditohistorico,ccodigocontahistorico,1,1,cconferidohistorico,cdocumentohistorico, "
                + "?,cdataprehistorico,current_time, "
                + "?,creferenciahistorico,ccodigoemprehistorico,"
                + "cidesaivenhist,cidedupvenhist,cideduphist,corigemcadastro,0,cbanhis, "
                + "current_date, current_time,?,'3',cdtathis,choathis,copathis,cusathis,"
                + "cobservacaohistorico,cod_cli_his, cod_for_his,IDHISTORICO "
                + "from ahcontas "
                + "where IDHISTORICO = ?; "
                + " INSERT INTO ahcontas(idhistorico,cparticiparesumos,cdescricaohistorico,  cvalorcreditohistorico,cvalordebitohistorico,ccodigocontahistorico,"
                + "ccodigocategoriahistorico,ccodigofavorecidohistorico,  cconferidohistorico,cdocumentohistorico,cdatahistorico,cdataprehistorico,chorahistorico,"
                + "ccontroletransferenciahistorico,  creferenciahistorico,ccodigoemprehistorico,cidesaivenhist,cidedupvenhist,cideduphist,corigemcadastro,ctipolanc,cbanhis,"
                + "  cdtcahis,chocahis,copcahis,cuscahis,cdtathis,choathis,copathis,cusathis,cobservacaohistorico,cod_cli_his,cod_for_his,i_ahc_codigo_ahc_original) "
                + " select nextval('seque_ahcontas'),cparticiparesumos,cdescricaohistorico,cvalorcreditohistorico,cvalordebitohistorico, ?,1,1, "
                + "cconferidohistorico,cdocumentohistorico,? ,cdataprehistorico,current_time, ? , creferenciahistorico,ccodigoemprehistorico, "
                + "cidesaivenhist,cidedupvenhist,cideduphist,corigemcadastro, 0,cbanhis,current_date,current_time,?,'3',cdtathis,choathis,copathis,cusathis, "
                + " cobservacaohistorico,cod_cli_his,cod_for_his,IDHISTORICO "
                + " from ahcontas "
                + " where IDHISTORICO = ?; "
                + " update ahcontas set i_ahc_transferido = 1 where IDHISTORICO = ? ");

        try (PreparedStatement preparedStatement = Conexao.get(query)) {
            // The 11 bindings follow the three statements in order: 5 for the reversal, 5 for the
            // copy and 1 for the update.
            int indice = 1;
            // Both new rows are dated with DataWrapper's dataAtual, not with dataTransferencia.
            LocalDate dataInsert = DataWrapper.get().dataAtual;
            OmmegaLog.debug("sequenciaNoInsert", sequencia);
            OmmegaLog.debug("IDtransacaoNoInsert", idTransacao);
            OmmegaLog.debug("dataNoInsert", dataInsert);
            preparedStatement.setInt(indice++, sequencia);
            preparedStatement.setObject(indice++, dataInsert);
            preparedStatement.setInt(indice++, sequencia);
            preparedStatement.setInt(indice++, Globais.getInteger(Glo.OPERADOR));
            preparedStatement.setInt(indice++, idTransacao);
            preparedStatement.setInt(indice++, tf_contaDestino.getValor());
            preparedStatement.setObject(indice++, dataInsert);
            preparedStatement.setInt(indice++, sequencia);
            preparedStatement.setInt(indice++, tf_operadorDestino.getValor());
            preparedStatement.setInt(indice++, idTransacao);
            preparedStatement.setInt(indice++, idTransacao);
            preparedStatement.executeUpdate();
            OmmegaLog.sql(preparedStatement.toString());
        }
    }

    /**
     * Entry point for opening the dialog. It sets dataTransferencia and operador, which
     * handleSelect binds later, before showing the window; the date label uses the dd/MM/yyyy
     * pattern.
     */
    public void showAndWait(LocalDate dataTransferencia, String conta, int operador, Integer codigoConta) {

        this.dataTransferencia = dataTransferencia;
        lb_dataTransferencia.setValor(dataTransferencia.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        lb_contaOrigem.setValor(conta);
        this.operador = operador;
        tf_contaOrigem.setValor(codigoConta);
        super.showAndWait();
    }

}
