package br.com.meldevia.ommegaview.controller.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_asduplicatas;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.MaterialButton;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javafx.fxml.FXML;

public class RecebimentoPrestacoesController extends Controller {

    @FXML
    private CustomTableView<Model> tb_cliente;
    @FXML
    private CustomTableView<Model> tb_duplicatas;
    @FXML
    private MaterialButton btn_baixa_pg;

    private enum Mdl_Col_duplicata implements Mdl_Col {
        BRO_JUR_REC(Tipo_Coluna.NUMERIC), JURO(Tipo_Coluna.NUMERIC), MULTA(Tipo_Coluna.NUMERIC),
        CORRECAO(Tipo_Coluna.NUMERIC), LOC_DIAS(Tipo_Coluna.INTEGER), TIPO_PRE(Tipo_Coluna.STRING),
        DESCO(Tipo_Coluna.NUMERIC);

        private final Tipo_Coluna tipo_coluna;

        private Mdl_Col_duplicata(Tipo_Coluna tipo_coluna) {
            this.tipo_coluna = tipo_coluna;
        }

        @Override
        public Tipo_Coluna getTipo() {
            return this.tipo_coluna;
        }

        @Override
        public Mdl_Table getTable() {
            return null;
        }
    }

    private Map<Integer, Model> listaMarcados;

    private Model EMPRESA;
    private String GLO_EXT_RECE = "";
    private double GDM_PRE_PAGO = 0.0, GDM_TOT_PAGO = 0.0, GDM_JUR_PAGO = 0.0, GDM_DES_PAGO = 0.0;
    private double GLO_PARA_TROCO = 0, GLO_fgt_cre = 0, GLO_fgt_deb = 0;

    private int FILTRO_PREST;
    private String Linha1Extenso = "", Linha2Extenso = "";

    private List<int[]> QUE_BAIXAS;

    private boolean Loc_OK;
    private int loc_retorno;

    private int ULTIMA = 0;
    private int LOC_MAN = 0;
    private int CTA_ABERTAS;
    private String VALORESCRITO = "";
    private double TOTAL_DUPLICATAS = 0;
    private LocalDate loc_data;
    private StringBuilder query;

    /**
     * Toggles one installment in or out of listaMarcados, keyed by cidedupli, so a second call on
     * the same row removes the mark. A null item, or one linked to a customer invoice
     * (i_asd_codigo_afat other than 0), is refused with a message and nothing changes.
     */
    private void handleMarcaDesmarca(Model mdl_item) {
        if (mdl_item == null) {
            MensagemConfirmacaoController.criar(this.getStage())
                    .showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }

        if (mdl_item.getInteger(Mdl_Col_asduplicatas.i_asd_codigo_afat) != 0) {
            MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Duplicata não pode ser Marcada.\n"
                    + "Existe a Fatura Nº %s para esta Duplicata em Faturas Clientes",
                    mdl_item.getInteger(Mdl_Col_asduplicatas.i_asd_codigo_afat));

            return;
        }

        Model mdl_que = new Model(Mdl_Tables.asduplicatas);

        // Only open installments (no payment date in cdpadupli) can be marked. The totals are
        // recalculated on both branches, so the screen stays in step even when marking is refused.
        if (mdl_item.get(Mdl_Col_asduplicatas.cdpadupli).isEmpty()) {
            int LOC_DIAS = 0;
            LocalDate CVENDUPLI = mdl_item.getLocalDate(Mdl_Col_asduplicatas.cvendupli);

            // Juros, multa e correção só incidem após a carência em dias da empresa
            if ((int) ChronoUnit.DAYS.between(CVENDUPLI, loc_data) > mdl_item.getInteger(Mdl_Col_tempresa.cdiasempresa)) {
                if (loc_data.isAfter(CVENDUPLI)) {
                    LOC_DIAS = (int) ChronoUnit.DAYS.between(CVENDUPLI, loc_data);
                }

                // Interest and monetary correction are monthly rates spread over 30 days, while
                // the fine is applied once. For example, 300.00 at 3% a month over 10 days gives
                // 300 * 0.03 / 30 * 10 = 3.00 of interest. A 2% fine on the same amount adds a
                // flat 6.00.
                mdl_que.put(Mdl_Col_duplicata.JURO, (mdl_item.getDouble(Mdl_Col_asduplicatas.cvprdupli) * (mdl_item.getDouble(Mdl_Col_tempresa.cjurpreempresa) / 100) / 30 * LOC_DIAS));
                mdl_que.put(Mdl_Col_duplicata.MULTA, mdl_item.getDouble(Mdl_Col_asduplicatas.cvprdupli) * (mdl_item.getDouble(Mdl_Col_tempresa.cmulpreempresa) / 100));
                mdl_que.put(Mdl_Col_duplicata.CORRECAO, (mdl_item.getDouble(Mdl_Col_asduplicatas.cvprdupli) * (mdl_item.getDouble(Mdl_Col_tempresa.ccorpreempresa) / 100) / 30 * LOC_DIAS));
                // BRO_JUR_REC is the sum of the three charges. It must be written after them,
                // because it reads them back from mdl_que.
                mdl_que.put(Mdl_Col_duplicata.BRO_JUR_REC, mdl_que.getDouble(Mdl_Col_duplicata.JURO) + mdl_que.getDouble(Mdl_Col_duplicata.MULTA) + mdl_que.getDouble(Mdl_Col_duplicata.CORRECAO));
            } else {
                mdl_que.put(Mdl_Col_duplicata.JURO, 0);
                mdl_que.put(Mdl_Col_duplicata.MULTA, 0);
                mdl_que.put(Mdl_Col_duplicata.CORRECAO, 0);
                mdl_que.put(Mdl_Col_duplicata.BRO_JUR_REC, 0);
            }

            // The marked model keeps only the key, the customer and the charges. The rest of the
            // installment is read again from the table when needed.
            mdl_que.put(Mdl_Col_asduplicatas.cidedupli, mdl_item.getInteger(Mdl_Col_asduplicatas.cidedupli));
            mdl_que.put(Mdl_Col_asduplicatas.cclidupli, mdl_item.getInteger(Mdl_Col_asduplicatas.cclidupli));

            if (listaMarcados.containsKey(mdl_que.getInteger(Mdl_Col_asduplicatas.cidedupli))) {
                listaMarcados.remove(mdl_que.getInteger(Mdl_Col_asduplicatas.cidedupli));
            } else {
                listaMarcados.put(mdl_que.getInteger(Mdl_Col_asduplicatas.cidedupli), mdl_que);
            }

        } else {
            MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Essa Função é somente para Prestações em Aberto.");
        }
        calcularTotais();
    }

    /**
     * Clears all marks, then marks every open installment of the selected customer. Returns the
     * ids it marked, or an empty list when no customer is selected.
     */
    @Deprecated
    private List<Integer> handleMarcaTodas() {
        List<Integer> lista_aux = new ArrayList<>();
        limparMarcadas();

        if (tb_cliente.getItem() == null) {
            return lista_aux;
        }

        int Loc_i_loc_contador = 0;
        String LOC_s_loc_faturas = "";
        int LOC_DIAS = 0;
        query = new StringBuilder();

        query.append("SELECT ");
        query.append("cidedupli, CDpaDupli, CVpaDupli, CVENDUPLI, i_asd_codigo_afat, CVPRDUPLI, cclidupli ");
        query.append("FROM ASDUPLICATAS ");
        // FILTRO_PREST picks which rows come back: 0 means only open ones, 1 means all, and 2
        // means only paid ones. It is written into the SQL as a literal, so the value itself
        // switches the branches.
        query.append("WHERE ((cdpadupli IS NULL ");
        query.append("AND ").append(FILTRO_PREST).append(" = 0) ");
        query.append("OR (").append(FILTRO_PREST).append(" = 1) ");
        query.append("OR (CDpaDupli IS NOT NULL ");
        query.append("AND ").append(FILTRO_PREST).append(" = 2)) ");
        query.append("AND (CTipDupli = 'S' ");
        query.append("OR CTipDupli = 'E') ");
        // A company code of 0 in GCEMP means rows from every company are included.
        query.append("AND (").append(Globais.getInteger(Glo.GCEMP)).append(" = 0 ");
        query.append("OR (").append(Globais.getInteger(Glo.GCEMP)).append(" = CEmpDupli)) ");
        query.append("AND cclidupli = ").append(tb_cliente.getSelectionModel().getSelectedItem().getInteger(Mdl_Col_aclientes.ccodigo)).append(" ");
        query.append("AND COALESCE(I_ASD_CODIGO_AFAT, 0) = 0 ");
        query.append("ORDER BY cidedupli");
        query.append(";");

        try {
            Conexao.conectar();

            PreparedStatement statement = Conexao.getConnection().prepareStatement(query.toString());

            OmmegaLog.sql(query);

            ResultSet resultSet = statement.executeQuery();

            while (resultSet.next()) {
                // Rows tied to an invoice are not marked. Their invoice numbers are gathered into
                // a comma-separated list and shown in one message once the loop ends.
                if (resultSet.getString(2) == null) {
                    if (resultSet.getString(5) != null) {
                        Loc_i_loc_contador++;

                        if (Loc_i_loc_contador == 1) {
                            LOC_s_loc_faturas = resultSet.getString(5);
                        } else {
                            LOC_s_loc_faturas = LOC_s_loc_faturas + "," + resultSet.getString(5);
                        }
                    } else {
                        Model mdl_que = new Model(Mdl_Tables.asduplicatas);

                        mdl_que.put(Mdl_Col_asduplicatas.cidedupli, resultSet.getInt(1));
                        mdl_que.put(Mdl_Col_asduplicatas.cclidupli, resultSet.getInt("cclidupli"));

                        // A row is marked only when it has no payment date and nothing has been
                        // paid on it.
                        if (resultSet.getString(2) == null && resultSet.getDouble(3) == 0) {
                            LocalDate Loc_Data_Banco = LocalDate.parse(resultSet.getString(4));

                            if ((int) ChronoUnit.DAYS.between(loc_data, Loc_Data_Banco) > EMPRESA.getInteger(Mdl_Col_tempresa.cdiasempresa)) {
                                if (loc_data.isBefore(Loc_Data_Banco)) {
                                    LOC_DIAS = (int) ChronoUnit.DAYS.between(loc_data, Loc_Data_Banco);
                                }
                                double QUE_JUROS = (resultSet.getDouble(6) * (EMPRESA.getDouble(Mdl_Col_tempresa.cjurpreempresa) / 100) / 30 * LOC_DIAS);
                                double QUE_MULTA = resultSet.getDouble(6) * (EMPRESA.getDouble(Mdl_Col_tempresa.cmulpreempresa) / 100);
                                double QUE_CORRE = (resultSet.getDouble(6) * (EMPRESA.getDouble(Mdl_Col_tempresa.ccorpreempresa) / 100) / 30 * LOC_DIAS);
                                double QUE_TOTJUR = QUE_JUROS + QUE_MULTA + QUE_CORRE;

                                mdl_que.put(Mdl_Col_duplicata.JURO, QUE_JUROS);
                                mdl_que.put(Mdl_Col_duplicata.MULTA, QUE_MULTA);
                                mdl_que.put(Mdl_Col_duplicata.CORRECAO, QUE_CORRE);
                                mdl_que.put(Mdl_Col_duplicata.BRO_JUR_REC, QUE_TOTJUR);
                            }
                            listaMarcados.put(mdl_que.getInteger(Mdl_Col_asduplicatas.cidedupli), mdl_que);
                            lista_aux.add(mdl_que.getInteger(Mdl_Col_asduplicatas.cidedupli));
                        }
                    }
                }
            }

            resultSet.close();
            statement.close();
        } catch (NoQueryException | SQLException ex) {
            MensagemConfirmacaoController.criar(this.getStage()).showAndWait(ex);
        }

        tb_duplicatas.refresh();
        calcularTotais();

        if (Loc_i_loc_contador != 0) {
            MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Algumas Duplicatas não poderão ser Marcadas <13,10>.\n"
                    + "Existe " + Loc_i_loc_contador + " Faturas Nº " + LOC_s_loc_faturas + " "
                    + "para esta Duplicata em Faturas Clientes.");
        }

        return lista_aux;
    }

    private double JUR_MARCADO, REC_MARCADO, TOT_MARCADO;

    /**
     * Pays the selected installment through the BaixaRecebimentoPrestacoesController dialog,
     * inside one transaction. Every early return after begin() rolls back, which releases the row
     * lock taken below.
     */
    private void handleBaixaPg() {
        Model mdl_selected;

        if (tb_duplicatas.getSelectionModel().isEmpty()) {
            MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Não existe duplicatas abertas para serem baixadas.");
            return;
        }

        mdl_selected = (Model) tb_duplicatas.getSelectionModel().getSelectedItem();

        loc_retorno = 0;

        try {
            Conexao.conectar();
            Conexao.begin();
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(this.getStage()).showAndWait(ex);
            return;
        }

        Model mdl_asduplicatas;

        // Bloqueia a duplicata para evitar alteração simultânea por outra estação
        try {
            Dao_Select select = new Dao_Select(Mdl_Tables.asduplicatas);

            select.addWhere(null, Mdl_Col_asduplicatas.cidedupli, Tipo_Operacao.IGUAL,
                    mdl_selected.getInteger(Mdl_Col_asduplicatas.cidedupli));

            // With NOWAIT, a row already locked by another station makes the select fail at once
            // rather than block. The NoQueryException branch reports it as a concurrent change.
            select.setForUpdateNoWait(true);

            // An empty result raises IndexOutOfBoundsException, which is handled as "no open
            // installment".
            mdl_asduplicatas = select.select().get(0);
        } catch (IndexOutOfBoundsException ex) {
            Conexao.rollback();
            MensagemConfirmacaoController.criar(this.getStage()).showAndWait(
                    "Não existe duplicatas abertas para serem baixadas.",
                    ex
            );
            btn_baixa_pg.requestFocus();
            return;
        } catch (NoQueryException ex) {
            Conexao.rollback();
            MensagemConfirmacaoController.criar(this.getStage()).showAndWait(
                    "Erro selecionar ASDUPLICATAS!\n\n"
                            + "A(s) duplicata(s) selecionada(s) pode(m) estar sendo alterada(s) por outra estação.",
                    ex
            );
            return;
        }

        loc_retorno = 0;

        if (!checaContas()) {
            return;
        }

        // An installment that is marked must be paid through the batch payment buttons, so single
        // payment is refused until it is unmarked.
        if (listaMarcados.containsKey(mdl_selected.getInteger(Mdl_Col_asduplicatas.cidedupli))) {
            Conexao.rollback();

            MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Prestação Marcada para ser baixada nos Botões :\n\n"
                    + "F11-Baixas Detalhada Marcadas ou F5-Baixas Rápidas Marcadas.\n\t"
                    + "Para Utilizar esse Botão desmarque essa prestação.");
            return;
        }

        LOC_MAN = 0;

        // A nonzero cdpadupli means the installment is already paid.
        if (mdl_selected.getInteger(Mdl_Col_asduplicatas.cdpadupli) != 0) {
            Conexao.rollback();
            MensagemConfirmacaoController.criar(this.getStage())
                    .showAndWait("Não pode ser dada a baixa. Prestação já Baixada.");
            return;
        }

        // Type "P" is an order not yet invoiced, and it cannot be paid.
        if (mdl_selected.get(Mdl_Col_asduplicatas.ctipdupli).equals("P")) {
            Conexao.rollback();
            MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Pedido Não Faturado como NF. Baixa não pode ser Efetuada.");
            return;
        }

        ULTIMA = 0;

        // The invoice link is checked on the locked row just read, not on the table row, so a link
        // added by another station since the list was loaded is still caught.
        if (mdl_asduplicatas.getInteger(Mdl_Col_asduplicatas.i_asd_codigo_afat) != 0) {
            Conexao.rollback();
            MensagemConfirmacaoController.criar(this.getStage()).showAndWait(
                    "Duplicata não pode ser Baixada <13,10>"
                            + "Existe a Fatura Nº "
                            + mdl_asduplicatas.get(Mdl_Col_asduplicatas.i_asd_codigo_afat) + " para esta Duplicata em Faturas Clientes."
            );
            btn_baixa_pg.requestFocus();
            return;
        }

        // Static dialog state is reset before the dialog opens, so values from a previous payment
        // do not carry over.
        BaixaRecebimentoPrestacoesController.resetBaixaRecebimento();

        BaixaRecebimentoPrestacoesController controller = this.setTela(BaixaRecebimentoPrestacoesController.class, this.getStage(), false);
        controller.setBaixa(mdl_asduplicatas.getInteger(Mdl_Col_asduplicatas.cidedupli),
                tb_cliente.getSelectionModel().getSelectedItem().get(Mdl_Col_aclientes.cnomecliente), CTA_ABERTAS, LOC_MAN,
                ULTIMA, 0.0,
                QUE_BAIXAS);
        controller.start();
        controller.showAndWait();

        // A loc_retorno of 0 means the dialog did not confirm a payment. In that case everything
        // below is rolled back.
        loc_retorno = controller.getLoc_retorno();

        // GLO_EXT_RECE keeps the WHERE condition for this installment. It is built from an integer
        // id, so only digits are concatenated into the SQL.
        GLO_EXT_RECE = "CIdeDupli = " + mdl_asduplicatas.getInteger(Mdl_Col_asduplicatas.cidedupli);

        query = new StringBuilder();

        query.append("UPDATE ");
        // The receipt number is drawn from a sequence inside the same transaction as the payment,
        // so the update commits or rolls back together with it.
        query.append("asduplicatas SET i_asd_seq_recibo = nextval('seque_recibo_duplicatas') ");
        query.append("WHERE ").append(GLO_EXT_RECE);
        query.append(";");

        OmmegaLog.sql(query);

        try {
            Statement statement = Conexao.getConnection().createStatement();
            statement.execute(query.toString());
            statement.close();
        } catch (SQLException ex) {
            Conexao.rollback();
            MensagemConfirmacaoController.criar(this.getStage()).showAndWait(ex);
            return;
        }

        selecionaCancelamento();

        // On cancel the transaction is undone and every accumulator is zeroed, so the next payment
        // starts from clean totals and an empty QUE_BAIXAS.
        if (loc_retorno == 0) {
            Conexao.rollback();

            JUR_MARCADO = REC_MARCADO = TOT_MARCADO = 0;
            GLO_EXT_RECE = "";
            GDM_PRE_PAGO = GDM_TOT_PAGO = GDM_JUR_PAGO = GDM_DES_PAGO = 0;
            TOTAL_DUPLICATAS = GLO_PARA_TROCO = GLO_fgt_cre = GLO_fgt_deb = 0;
            VALORESCRITO = "";
            Linha1Extenso = "";
            Linha2Extenso = "";
            ULTIMA = 0;

            QUE_BAIXAS.clear();
        } else {
            // The commit happens before any printing, so the row lock is released while receipts
            // and authentication prompts are shown. If the commit fails, the whole payment is
            // rolled back and nothing is printed.
            try {
                Conexao.commit();
            } catch (Exception e) {
                Conexao.rollback();
                MensagemConfirmacaoController.criar(this.getStage()).showAndWait(
                        "Erro ao salvar transação.",
                        e
                );
                return;
            }

            Loc_OK = true;
            // Verifica_Pagamento decides which message is shown. The receipt and the cancellation
            // printout below run in either case once the commit has succeeded.
            if (Verifica_Pagamento()) {
                if (GLO_PARA_TROCO > 0) {
                    MensagemConfirmacaoController.criar(this.getStage()).showAndWait("IMPRIME_RECIBO(1,1)");
                }
                if (Globais.getInteger(Glo.i_par_autentica_baixa) == 1) {
                    if (MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Deseja Autenticar Baixa?", TipoBotao.SIM, TipoBotao.NAO)
                            == TipoBotao.SIM) {
                        MensagemConfirmacaoController.criar(this.getStage()).showAndWait("IMPF(4, 2,'',1,1,)");
                    }
                }
                if (EMPRESA.getInteger(Mdl_Col_tempresa.i_tem_divide_nota) != 0) {
                    MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Não foi possível abrir o relatório.");
                }
            } else {
                MensagemConfirmacaoController.criar(this.getStage()).showAndWait(
                        "Erro ao efetuar Baixa de Pagamento.\n"
                                + "Favor entrar em contato com o Suporte Ommega Data."
                );
            }

            imprimirRecibo(2, mdl_asduplicatas);

            ImprimeCancelamento();
        }
        // The installment list is reloaded on every path that reaches here, whether the payment
        // was confirmed or cancelled.
        attDuplicatas();
    }
}
