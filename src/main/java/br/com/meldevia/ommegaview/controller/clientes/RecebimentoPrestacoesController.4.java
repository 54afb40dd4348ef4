package br.com.meldevia.ommegaview.controller.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.utilformatavalida.Formatacao;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;

/**
 * Screen controller that totals one client's installments; sums for the whole client come from the
 * selected table row, sums for the marked rows come from the keys of listaMarcados.
 */
public class RecebimentoPrestacoesController extends Controller {

    @FXML
    private CheckBox chb_calcular_totais;
    @FXML
    private CustomTableView<Model> tb_cliente;
    @FXML
    private Label lb_marcadas, lb_juros_marc, lb_receber_mac, lb_credito_marc, lb_saldo, lb_prestacoes_a_vencer, lb_prestacoes_a_receber,
            lb_prestacoes_vencidas, lb_juros_a_receber, lb_prestacoes_pagas, lb_total_a_receber;

    /**
     * Keys are used directly as cidedupli values in the IN lists below; the Model values are not
     * read by calcularTotais.
     */
    private Map<Integer, Model> listaMarcados;

    /**
     * Every total shown in the labels; calcularTotais resets them all to zero before recomputing,
     * so a disabled checkbox or empty selection shows 0,00 everywhere.
     */
    private double Loc_Saldo, REC_MARCADO, JUR_MARCADO, TOT_MARCADO, TOT_CRED_MARCADO, LOC_VAL_PRE, LOC_VAL_PAG, LOC_VENCIDOS, VAL_VENCER, JUROS_RECEBER, TOTAL_RECEBER;

    private StringBuilder query;

    /**
     * Recomputes every label from the database with one query per total, each in its own try
     * block, so a failing query leaves its total at zero and shows the error while the remaining
     * queries still run.
     */
    private void calcularTotais() {
        LOC_VAL_PRE = 0;
        LOC_VAL_PAG = 0;
        LOC_VENCIDOS = 0;
        JUROS_RECEBER = 0;
        TOTAL_RECEBER = 0;
        VAL_VENCER = 0;
        REC_MARCADO = 0;
        JUR_MARCADO = 0;
        TOT_MARCADO = 0;
        TOT_CRED_MARCADO = 0;
        Loc_Saldo = 0;

        //#Carregando os totais somente quando estiver selecionado
        if (chb_calcular_totais.isSelected() && tb_cliente.getSelectionModel().getSelectedItem() != null) {

            // Builds a SQL IN list from the marked ids, e.g. keys 12 and 40 give "12, 40, " which
            // becomes "(12, 40)".
            String Loc_Ids = "";
            for (Integer key : listaMarcados.keySet()) {
                Loc_Ids += key + ", ";
            }
            // An empty IN list is not valid SQL, so with nothing marked the list becomes "(0)" and
            // the marked totals come out as the sum over no rows.
            if (Loc_Ids.isEmpty()) {
                Loc_Ids = "(" + 0 + ")";
            } else {
                // Drops the trailing ", " left by the loop.
                Loc_Ids = "(" + Loc_Ids.substring(0, Loc_Ids.length() - 2) + ")";
            }

            query = new StringBuilder();
            // Open installments of type 'S' (no payment date) that are not linked through
            // I_ASD_CODIGO_AFAT; every client query below repeats the COALESCE filter so a null
            // link counts as unlinked.
            query.append("SELECT SUM(CVprDupli) FROM asduplicatas WHERE CdpaDupli IS NULL AND ctipdupli = 'S' ");
            query.append("AND cclidupli = ").append(tb_cliente.getSelectionModel().getSelectedItem().getInteger(Mdl_Col_aclientes.ccodigo)).append(" ");
            query.append("AND COALESCE(I_ASD_CODIGO_AFAT, 0) = 0 ").append(";");
            OmmegaLog.sql(query);
            try {
                Conexao.conectar();
                Statement statement = Conexao.getConnection().createStatement();
                ResultSet resultSet = statement.executeQuery(query.toString());
                // SUM without GROUP BY returns one row; over no rows it is SQL NULL, which
                // getDouble reads as 0.
                while (resultSet.next()) {
                    LOC_VAL_PRE = resultSet.getDouble(1);
                }
                
                resultSet.close();
                statement.close();
            } catch (NoQueryException | SQLException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }

            // # Seleciona as prestações pagas
            query = new StringBuilder();
            // Paid installments are summed by the paid value CVpaDupli, not the installment value.
            query.append("SELECT SUM(CVpaDupli) FROM asduplicatas WHERE CDpaDupli IS NOT NULL AND ctipdupli = 'S' ");
            query.append("AND cclidupli = ").append(tb_cliente.getSelectionModel().getSelectedItem().getInteger(Mdl_Col_aclientes.ccodigo)).append(" ");
            query.append("AND COALESCE(I_ASD_CODIGO_AFAT, 0) = 0 ").append(";");
            OmmegaLog.sql(query);
            try {
                Conexao.conectar();
                Statement statement = Conexao.getConnection().createStatement();
                ResultSet resultSet = statement.executeQuery(query.toString());
                while (resultSet.next()) {
                    LOC_VAL_PAG = resultSet.getDouble(1);
                }
                
                resultSet.close();
                statement.close();
            } catch (NoQueryException | SQLException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }

            // #Seleciona as prestaçoes vencidas
            query = new StringBuilder();
            // Overdue means due strictly before today; the "a vencer" query uses >= so each open
            // installment falls in exactly one of the two.
            query.append("SELECT SUM(CVprDupli) FROM asduplicatas WHERE CVenDupli < current_date AND CDpaDupli IS NULL AND ctipdupli = 'S' ");
            query.append("AND cclidupli = ").append(tb_cliente.getSelectionModel().getSelectedItem().getInteger(Mdl_Col_aclientes.ccodigo)).append(" ");
            query.append("AND COALESCE(I_ASD_CODIGO_AFAT, 0) = 0 ").append(";");
            OmmegaLog.sql(query);
            try {
                Conexao.conectar();
                Statement statement = Conexao.getConnection().createStatement();
                ResultSet resultSet = statement.executeQuery(query.toString());
                while (resultSet.next()) {
                    LOC_VENCIDOS = resultSet.getDouble(1);
                }
                
                resultSet.close();
                statement.close();
            } catch (NoQueryException | SQLException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }

            // # SELECIONA OS JUROS A RECEBER
            query = new StringBuilder();

            // Charges apply only once the days late exceed the company's grace days CDIASEMPRESA.
            // Interest and correction are monthly percentages spread over 30 days and multiplied
            // by days late; the fine is a flat percentage. E.g. value 100, 2% interest, 10 days
            // late: 100*0.02/30*10 = 0.67.
            query.append("SELECT SUM(CASE WHEN (current_date - cvendupli) > CDIASEMPRESA THEN ");
            // Each part is rounded to 2 places before summing, so this total can differ by cents
            // from the unrounded total below.
            query.append("round((((cvprdupli * (CJURPREEMPRESA / 100)) / 30) * (CASE WHEN current_date > cvendupli THEN current_date - cvendupli ELSE 0 END)),2) ");
            query.append("+ round(((cvprdupli * (CMULPREEMPRESA / 100))),2) ");
            query.append("+ round((((cvprdupli * (CCORPREEMPRESA / 100) / 30) * (CASE WHEN current_date > cvendupli THEN current_date - cvendupli ELSE 0 END))),2) ");
            query.append("ELSE 0 END) FROM asduplicatas ");
            // The joins bring in the company rates and grace days; an installment whose company or
            // client row is missing drops out of both charge totals.
            query.append("INNER JOIN tempresa ON cempdupli = ccodempresa ");
            query.append("INNER JOIN aclientes ON cclidupli = ccodigo ");
            query.append("WHERE ctipdupli = 'S' ");
            query.append("AND CDpaDupli IS NULL ");
            query.append("AND ccodigo = ").append(tb_cliente.getSelectionModel().getSelectedItem().getInteger(Mdl_Col_aclientes.ccodigo)).append(" ");
            query.append("AND COALESCE(I_ASD_CODIGO_AFAT, 0) = 0 ").append(";");
            OmmegaLog.sql(query);
            try {
                Conexao.conectar();
                Statement statement = Conexao.getConnection().createStatement();
                ResultSet resultSet = statement.executeQuery(query.toString());
                while (resultSet.next()) {
                    JUROS_RECEBER = resultSet.getDouble(1);
                }
                
                resultSet.close();
                statement.close();
            } catch (NoQueryException | SQLException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }

            // # Total a receber
            query = new StringBuilder();

            // Same charge formula as the interest total but without rounding, plus the installment
            // value itself, giving what is owed today.
            query.append("select sum( case when ( current_date - cvendupli ) > CDIASEMPRESA then ");
            query.append("((( cvprdupli * ( CJURPREEMPRESA / 100 )) / 30 ) * ( case when current_date > cvendupli then current_date - cvendupli else 0 end )) ");
            query.append("+ (( cvprdupli * ( CMULPREEMPRESA / 100 ))) ");
            query.append("+ ((( cvprdupli * ( CCORPREEMPRESA / 100 ) / 30 ) * ( case when current_date > cvendupli then current_date - cvendupli else 0 end ))) ");
            query.append("else 0 end + CVprDupli ) from asduplicatas ");
            query.append("inner join tempresa on cempdupli = ccodempresa ");
            query.append("INNER JOIN aclientes ON cclidupli = ccodigo ");
            query.append("WHERE ctipdupli = 'S' ");
            query.append("AND CDpaDupli IS NULL ");
            query.append("and ccodigo = ").append(tb_cliente.getSelectionModel().getSelectedItem().getInteger(Mdl_Col_aclientes.ccodigo)).append(" ");
            query.append("AND COALESCE(I_ASD_CODIGO_AFAT, 0) = 0 ").append(";");
            OmmegaLog.sql(query);
            try {
                Conexao.conectar();
                Statement statement = Conexao.getConnection().createStatement();
                ResultSet resultSet = statement.executeQuery(query.toString());
                while (resultSet.next()) {
                    TOTAL_RECEBER = resultSet.getDouble(1);
                }
                
                resultSet.close();
                statement.close();
            } catch (NoQueryException | SQLException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }

            //#SELECIONA PRESTACOES A VENCER;
            query = new StringBuilder();
            // Open installments due today or later.
            query.append("select sum(CVprDupli) from asduplicatas where CVenDupli  >= Current_date and CDpaDupli IS NULL  and ctipdupli = 'S' ");
            query.append("AND cclidupli = ").append(tb_cliente.getSelectionModel().getSelectedItem().getInteger(Mdl_Col_aclientes.ccodigo)).append(" ");
            query.append("AND COALESCE(I_ASD_CODIGO_AFAT, 0) = 0 ").append(";");
            OmmegaLog.sql(query);
            try {
                Conexao.conectar();
                Statement statement = Conexao.getConnection().createStatement();
                ResultSet resultSet = statement.executeQuery(query.toString());
                while (resultSet.next()) {
                    VAL_VENCER = resultSet.getDouble(1);
                }
                
                resultSet.close();
                statement.close();
            } catch (NoQueryException | SQLException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }

            //#VALOR A RECEBER DA SELEÇÃO
            query = new StringBuilder();
            // Unlike the other queries this one does not filter by payment date or type, so paid
            // or 'E' rows among the marked ids are summed too.
            query.append("select sum(CVprDupli) from asduplicatas ");
            query.append("where cidedupli in ").append(Loc_Ids).append(" ");
            query.append("and cclidupli = ").append(tb_cliente.getSelectionModel().getSelectedItem().getInteger(Mdl_Col_aclientes.ccodigo)).append(" ");
            query.append("AND COALESCE(I_ASD_CODIGO_AFAT, 0) = 0 ").append(";");
            OmmegaLog.sql(query);
            try {
                Conexao.conectar();
                Statement statement = Conexao.getConnection().createStatement();
                ResultSet resultSet = statement.executeQuery(query.toString());
                while (resultSet.next()) {
                    REC_MARCADO = resultSet.getDouble(1);
                }
                
                resultSet.close();
                statement.close();
            } catch (NoQueryException | SQLException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }

            //#JUROS A RECEBER DA SELEÇÃO;
            query = new StringBuilder();
            // Same rounded charge formula as the client interest total, restricted to the marked
            // ids.
            query.append("SELECT SUM(CASE WHEN (current_date - cvendupli) > CDIASEMPRESA THEN ");
            query.append("round((((cvprdupli * (CJURPREEMPRESA / 100)) / 30) * (CASE WHEN current_date > cvendupli THEN current_date - cvendupli ELSE 0 END)),2) ");
            query.append("+ round(((cvprdupli * (CMULPREEMPRESA / 100))),2) ");
            query.append("+ round((((cvprdupli * (CCORPREEMPRESA / 100) / 30) * (CASE WHEN current_date > cvendupli THEN current_date - cvendupli ELSE 0 END))),2) ");
            query.append("ELSE 0 END) FROM asduplicatas ");
            query.append("INNER JOIN tempresa ON cempdupli = ccodempresa ");
            query.append("INNER JOIN aclientes ON cclidupli = ccodigo ");
            query.append("WHERE ctipdupli = 'S' ");
            query.append("AND CDpaDupli IS NULL ");
            query.append("AND ccodigo = ").append(tb_cliente.getSelectionModel().getSelectedItem().getInteger(Mdl_Col_aclientes.ccodigo)).append(" ");
            query.append("AND cidedupli in ").append(Loc_Ids).append(" ");
            query.append("AND COALESCE(I_ASD_CODIGO_AFAT, 0) = 0 ").append(";");
            OmmegaLog.sql(query);
            try {
                Conexao.conectar();
                Statement statement = Conexao.getConnection().createStatement();
                ResultSet resultSet = statement.executeQuery(query.toString());
                while (resultSet.next()) {
                    JUR_MARCADO = resultSet.getDouble(1);
                }
                
                resultSet.close();
                statement.close();
            } catch (NoQueryException | SQLException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }

            //#TOTAL DE PRESTACOES MARCADAS;
            query = new StringBuilder();
            // Marked open debits are found by CVpaDupli = 0 rather than by a null payment date as
            // in the client totals.
            query.append("select sum(CVprDupli) from asduplicatas where CVpaDupli = 0 AND ctipdupli = 'S' ");
            query.append("AND cidedupli in ").append(Loc_Ids).append(" ");
            query.append("and cclidupli = ").append(tb_cliente.getSelectionModel().getSelectedItem().getInteger(Mdl_Col_aclientes.ccodigo)).append(" ");
            query.append("AND COALESCE(I_ASD_CODIGO_AFAT, 0) = 0 ").append(";");
            OmmegaLog.sql(query);
            try {
                Conexao.conectar();
                Statement statement = Conexao.getConnection().createStatement();
                ResultSet resultSet = statement.executeQuery(query.toString());
                while (resultSet.next()) {
                    // Adds the marked interest computed just before, so this query must stay after
                    // the marked-interest query.
                    TOT_MARCADO = JUR_MARCADO + resultSet.getDouble(1);
                }
                
                resultSet.close();
                statement.close();
            } catch (NoQueryException | SQLException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }

            //# TOTAL DE CREDITOS PENDENTES MARCADOS;
            query = new StringBuilder();
            // Type 'E' rows are the credits; they are subtracted from the marked debits to get the
            // balance.
            query.append("select sum(CVprDupli) from asduplicatas where CVpaDupli = 0 AND ctipdupli = 'E' ");
            query.append("AND cidedupli in ").append(Loc_Ids).append(" ");
            query.append("and cclidupli = ").append(tb_cliente.getSelectionModel().getSelectedItem().getInteger(Mdl_Col_aclientes.ccodigo)).append(" ");
            query.append("AND COALESCE(I_ASD_CODIGO_AFAT, 0) = 0 ").append(";");
            OmmegaLog.sql(query);
            try {
                Conexao.conectar();
                Statement statement = Conexao.getConnection().createStatement();
                ResultSet resultSet = statement.executeQuery(query.toString());
                while (resultSet.next()) {
                    TOT_CRED_MARCADO = resultSet.getDouble(1);
                }
                
                resultSet.close();
                statement.close();
            } catch (NoQueryException | SQLException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }

            //# CALCULA O SALDO ENTRE O TOTAL DE CREDITOS E DEBITOS DA SELEÇÃO
            Loc_Saldo = TOT_MARCADO - TOT_CRED_MARCADO;
        }

        // Labels are set even when the totals were skipped, so they always show the zeroed values
        // in that case.
        lb_prestacoes_a_receber.setText(Formatacao.REAIS.formata(2, LOC_VAL_PRE));
        lb_prestacoes_pagas.setText(Formatacao.REAIS.formata(2, LOC_VAL_PAG));
        lb_prestacoes_vencidas.setText(Formatacao.REAIS.formata(2, LOC_VENCIDOS));
        lb_juros_a_receber.setText(Formatacao.REAIS.formata(2, JUROS_RECEBER));
        lb_total_a_receber.setText(Formatacao.REAIS.formata(2, TOTAL_RECEBER));
        lb_prestacoes_a_vencer.setText(Formatacao.REAIS.formata(2, VAL_VENCER));
        lb_marcadas.setText(Formatacao.REAIS.formata(2, REC_MARCADO));
        lb_juros_marc.setText(Formatacao.REAIS.formata(2, JUR_MARCADO));
        lb_receber_mac.setText(Formatacao.REAIS.formata(2, TOT_MARCADO));
        lb_credito_marc.setText(Formatacao.REAIS.formata(2, TOT_CRED_MARCADO));
        lb_saldo.setText(Formatacao.REAIS.formata(2, Loc_Saldo));

        // Runs after the labels are filled, so any button or label state that depends on the
        // totals sees the new values.
        controlarBotoes();
        controlarLabels();
    }

}
