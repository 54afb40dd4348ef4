package br.com.meldevia.ommegaview.controller.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.mkcode.models.Mdl_Col_asduplicatas;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Col_ttipcobranca;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.trollcomponent.CustomTableView;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;

public class RecebimentoPrestacoesController extends Controller {

    @FXML
    private CustomTableView<Model> tb_cliente;
    @FXML
    private CustomTableView<Model> tb_duplicatas;
    @FXML
    private TableColumn<Model, Boolean> tb_duplicatas_col_m;

    private int FILTRO_PREST = 0;   // 0 - Em aberto; 1 - Todas; 2 - Pagas;

    private StringBuilder query;

    // ATUALIZAÇÕES
    private void attDuplicatas() {
        // The list is cleared first, so an empty table remains when no customer is selected or the
        // query fails.
        tb_duplicatas.getItems().clear();

        if (tb_cliente.getItem() == null)
            return;

        //MONTAR CONSULTA
        query = new StringBuilder();
        query.append("SELECT DISTINCT ");
        
        query.append("A.CISADUPLI, A.CIDEDUPLI, A.CTIPDUPLI, A.CNOTDUPLI, A.CSERDUPLI, A.CVPRDUPLI, A.CVENDUPLI, A.CNPRDUPLI, A.CCLIDUPLI, A.CJURDUPLI, A.CCJUDUPLI, A.CMULDUPLI, A.CCORDUPLI, A.CDESDUPLI, A.CDPADUPLI, A.CVPADUPLI, A.CBOLDUPLI, A.CTPGDUPLI, A.COPCDUPLI, A.CUSCDUPLI, A.CHOCDUPLI, A.CDTCDUPLI, A.COPADUPLI, A.CUSADUPLI, A.CHOADUPLI, A.CDTADUPLI, A.CEMPDUPLI, A.CDTSPCDUPLI, A.CBAISPCDUPLI, A.CTPINCDUPLI, A.CTIPCOBRANCA, A.VENC_ORIGINAL_DUP, A.OBS_DUPLI, A.D_ASD_SEGUNDO_VENCTO, ");
        query.append("B.CCODEMPRESA, B.CJURPREEMPRESA, B.CMULPREEMPRESA, B.CCORPREEMPRESA, B.CDIASEMPRESA, B.N_TEM_JUROS_SEG_VENCTO, B.N_TEM_MULTA_SEG_VENCTO, B.N_TEM_CORRECAO_SEG_VENCTO, B.I_TEM_DIAS_CARENCIA_SEG_VENCTO, ");
        query.append("C.CIDESAIDAS, C.CEMISAIDAS, ");
        query.append("D.CCODCOBRANCA, D.CDESCCOBRANCA ");
        
        query.append("FROM ASDUPLICATAS A ");
        query.append("JOIN TEMPRESA B ON A.CEMPDUPLI = B.CCODEMPRESA ");
        // Outer joins keep duplicates that have no matching exit or billing type, leaving those
        // columns null. The join on TEMPRESA is inner, so a duplicate whose company is absent is
        // dropped.
        query.append("LEFT OUTER JOIN ASAIDAS C ON A.CISADUPLI = C.CIDESAIDAS ");
        query.append("LEFT OUTER JOIN TTIPCOBRANCA D ON A.CTIPCOBRANCA = D.CCODCOBRANCA ");
        
        query.append("WHERE A.CCLIDUPLI = ? ");
        
        // FILTRO_PREST picks exactly one branch: 0 keeps rows with no payment date, 1 keeps every
        // row, 2 keeps only rows with a payment date. Any other value matches no row.
        query.append("AND ((A.cdpadupli IS NULL ");
        query.append("AND ? = 0) ");
        query.append("OR (? = 1) ");
        query.append("OR (A.CDpaDupli IS NOT NULL ");
        query.append("AND ? = 2)) ");
        query.append("AND (A.CTipDupli = 'S' ");
        query.append("OR A.CTipDupli = 'E') ");
        // Company filter: the duplicate passes when GCEMP is 0, when i_par_visua_recebimento is 1,
        // or when its company equals GCEMP. The second placeholder takes i_par_visua_recebimento,
        // not the company.
        query.append("AND ((? = 0 ");
        query.append("OR ? = 1) ");
        query.append("OR (? = a.CEmpDupli) ");
        // These literal zeros make the left side always true, and they restrict companies to code
        // 0 inside the OR.
        query.append("OR (").append(0).append(" = 0 ");
        query.append("AND A.cempDupli IN (").append(0).append("))) ");
        
        // Only rows whose I_ASD_CODIGO_AFAT is null or 0 are listed.
        query.append("AND COALESCE(A.I_ASD_CODIGO_AFAT, 0) = 0 ");
        
        // A coluna de marcação "M" não é ordenável no banco
        if (!tb_duplicatas.getSortOrder().isEmpty() && !tb_duplicatas.getSortOrder().get(0).getText().equals("M"))
            tb_duplicatas.addOrderBy(query);
        
        // Limit and offset are appended after any ORDER BY, so paging follows the table's current
        // sort.
        tb_duplicatas.getLimit(query);
        tb_duplicatas.getOffset(query);
        query.append(";");

        try {
            Conexao.conectar();

            try (PreparedStatement statement = Conexao.getConnection().prepareStatement(query.toString())) {

                // Placeholders are bound strictly in the order they appear in the SQL: customer,
                // FILTRO_PREST three times, GCEMP, i_par_visua_recebimento, GCEMP. Adding or
                // moving a condition in the query requires moving the matching setObject call
                // here.
                int c = 1;
                statement.setObject(c++, tb_cliente.getItem().getInteger(Mdl_Col_aclientes.ccodigo));
                statement.setObject(c++, FILTRO_PREST);
                statement.setObject(c++, FILTRO_PREST);
                statement.setObject(c++, FILTRO_PREST);
                statement.setObject(c++, Globais.getInteger(Glo.GCEMP));
                statement.setObject(c++, Globais.getInteger(Glo.i_par_visua_recebimento));
                statement.setObject(c++, Globais.getInteger(Glo.GCEMP));

                OmmegaLog.sql(statement);
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        Model dup = new Model(Mdl_Tables.asduplicatas);
                        // This column array must stay in the same order as the SELECT list.
                        dup.put(resultSet, new Mdl_Col[]{
                            Mdl_Col_asduplicatas.cisadupli, Mdl_Col_asduplicatas.cidedupli, Mdl_Col_asduplicatas.ctipdupli, Mdl_Col_asduplicatas.cnotdupli, Mdl_Col_asduplicatas.cserdupli, Mdl_Col_asduplicatas.cvprdupli, Mdl_Col_asduplicatas.cvendupli, Mdl_Col_asduplicatas.cnprdupli, Mdl_Col_asduplicatas.cclidupli, Mdl_Col_asduplicatas.cjurdupli, Mdl_Col_asduplicatas.ccjudupli, Mdl_Col_asduplicatas.cmuldupli, Mdl_Col_asduplicatas.ccordupli, Mdl_Col_asduplicatas.cdesdupli, Mdl_Col_asduplicatas.cdpadupli, Mdl_Col_asduplicatas.cvpadupli, Mdl_Col_asduplicatas.cboldupli, Mdl_Col_asduplicatas.ctpgdupli, Mdl_Col_asduplicatas.copcdupli, Mdl_Col_asduplicatas.cuscdupli, Mdl_Col_asduplicatas.chocdupli, Mdl_Col_asduplicatas.cdtcdupli, Mdl_Col_asduplicatas.copadupli, Mdl_Col_asduplicatas.cusadupli, Mdl_Col_asduplicatas.choadupli, Mdl_Col_asduplicatas.cdtadupli, Mdl_Col_asduplicatas.cempdupli, Mdl_Col_asduplicatas.cdtspcdupli, Mdl_Col_asduplicatas.cbaispcdupli, Mdl_Col_asduplicatas.ctpincdupli, Mdl_Col_asduplicatas.ctipcobranca, Mdl_Col_asduplicatas.venc_original_dup, Mdl_Col_asduplicatas.obs_dupli, Mdl_Col_asduplicatas.d_asd_segundo_vencto,
                            Mdl_Col_tempresa.ccodempresa, Mdl_Col_tempresa.cjurpreempresa, Mdl_Col_tempresa.cmulpreempresa, Mdl_Col_tempresa.ccorpreempresa, Mdl_Col_tempresa.cdiasempresa, Mdl_Col_tempresa.n_tem_juros_seg_vencto, Mdl_Col_tempresa.n_tem_multa_seg_vencto, Mdl_Col_tempresa.n_tem_correcao_seg_vencto, Mdl_Col_tempresa.i_tem_dias_carencia_seg_vencto,
                            Mdl_Col_asaidas.cidesaidas, Mdl_Col_asaidas.cemisaidas,
                            Mdl_Col_ttipcobranca.ccodcobranca, Mdl_Col_ttipcobranca.cdesccobranca
                        });
                        // Interest is computed per row before it is added, so every listed
                        // duplicate already carries its calculated values.
                        calcularJuros(dup);
                        tb_duplicatas.getItems().add(dup);
                    }
                }
            }
        } catch (NoQueryException | SQLException ex) {
            // A database error is shown to the user. Execution then continues with whatever rows
            // were loaded before the failure.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        
        tb_duplicatas.getSelectionModel().select(0);
        
        // The marking column "M" is only offered while showing open duplicates and at least one
        // exists.
        if (FILTRO_PREST == 0 && !tb_duplicatas.getItems().isEmpty())
            tb_duplicatas_col_m.setVisible(true);
        else
            tb_duplicatas_col_m.setVisible(false);
        
        // Refresh and button update run on every path after a customer is selected, including
        // after an error.
        tb_duplicatas.refresh();
        controlarBotoes();
    }
}
