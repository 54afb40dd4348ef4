package br.com.meldevia.ommegaview.controller.clientes;
import br.com.meldevia.mkcode.models.Mdl_Col_asduplicatas;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;

public class RecebimentoPrestacoesController extends Controller {

    // Parâmetros recebidos
    private LocalDate loc_data;

    /**
     * Fills the local columns JURO, MULTA, CORRECAO, BRO_JUR_REC, LOC_DIAS and TIPO_PRE on the
     * given row; all stay zero when nothing is charged, and TIPO_PRE is always written.
     */
    private void calcularJuros(Model duplicata) {

        double valorJuros = 0;
        double valorMulta = 0;
        double valorCorrecao = 0;
        double valorTotal = 0;
        double dias = 0;
        String tipoPrestacao = "N";

        if (duplicata.getInteger(Mdl_Col_asduplicatas.ctpincdupli) == 1 || duplicata.get(Mdl_Col_asduplicatas.ctpgdupli).equals("P")
        ) {
            tipoPrestacao = "P";
        }

        // Charges apply only when there is no payment date and ctipdupli is "S"; every other row
        // keeps the zero values.
        if (!duplicata.get(Mdl_Col_asduplicatas.cdpadupli).isEmpty() || !duplicata.get(Mdl_Col_asduplicatas.ctipdupli).equals("S")) {
            // Não vence mais
        } else {

            LocalDate dataVencimento = duplicata.getLocalDate(Mdl_Col_asduplicatas.d_asd_segundo_vencto);

            Mdl_Col mdlJuros;
            Mdl_Col mdlMulta;
            Mdl_Col mdlCorrecao;

            // The second due date and its rates are used only when the company works with two due
            // dates and the reference date is already past it; otherwise the normal rates and
            // cvendupli apply.
            if (Globais.getInteger(Glo.i_tem_trabalha_2_venctos_dups) == 1 && loc_data.isAfter(dataVencimento)) {

                mdlJuros = Mdl_Col_tempresa.n_tem_juros_seg_vencto;
                mdlMulta = Mdl_Col_tempresa.n_tem_multa_seg_vencto;
                mdlCorrecao = Mdl_Col_tempresa.n_tem_correcao_seg_vencto;

            } else {

                mdlJuros = Mdl_Col_tempresa.cjurpreempresa;
                mdlMulta = Mdl_Col_tempresa.cmulpreempresa;
                mdlCorrecao = Mdl_Col_tempresa.ccorpreempresa;

                dataVencimento = duplicata.getLocalDate(Mdl_Col_asduplicatas.cvendupli);
            }

            // The grace period in cdiasempresa is compared against signed days, so a date before
            // the due date never enters this branch. Example: 5 days late with a grace of 3
            // charges all 5 days, not 2.
            if ((int) ChronoUnit.DAYS.between(dataVencimento, loc_data) > duplicata.getInteger(Mdl_Col_tempresa.cdiasempresa)) {

                if (loc_data.isAfter(dataVencimento)) {
                    dias = (int) ChronoUnit.DAYS.between(dataVencimento, loc_data);
                }

                // Interest and correction are monthly percentages prorated over 30 days. Example:
                // value 300, rate 2, 15 days gives 300 × 0.02 / 30 × 15 = 3.00.
                valorJuros = ((duplicata.getDouble(Mdl_Col_asduplicatas.cvprdupli)
                        * (duplicata.getDouble(mdlJuros) / 100)) / 30) * dias;
                // The fine is a flat percentage of the value and does not depend on the number of
                // days.
                valorMulta = duplicata.getDouble(Mdl_Col_asduplicatas.cvprdupli) * (duplicata.getDouble(mdlMulta) / 100);
                valorCorrecao = ((duplicata.getDouble(Mdl_Col_asduplicatas.cvprdupli)
                        * (duplicata.getDouble(mdlCorrecao) / 100)) / 30) * dias;
                // Only the total is rounded to 2 places; the three parts are stored unrounded.
                valorTotal = Utilitarios.round(2, valorJuros, valorMulta, valorCorrecao);

            }
        }

        duplicata.put(Mdl_Col_duplicata.JURO, valorJuros);
        duplicata.put(Mdl_Col_duplicata.MULTA, valorMulta);
        duplicata.put(Mdl_Col_duplicata.CORRECAO, valorCorrecao);
        duplicata.put(Mdl_Col_duplicata.BRO_JUR_REC, valorTotal);
        duplicata.put(Mdl_Col_duplicata.LOC_DIAS, dias);
        duplicata.put(Mdl_Col_duplicata.TIPO_PRE, tipoPrestacao);

    }

    // ===================================================================================================
    // Controle da Tabela
    // ==================================================================================================

    private static TableCell criarCelulaDataVencimento(TableColumn cellData) {
        // Cells for the due-date column; text and colour are set from the row's Model, not from
        // the cell's own item, so the listener fires on item change but reads the row.
        TableCell<Model, String> cell = new TableCell<>();

        cell.itemProperty()
                .addListener((obs, oldValue, newValue)
                        -> atualizarEstiloCelula(cell, obs, oldValue, newValue)
                );
        return cell;
    }

    /**
     * Shows cvendupli as dd/mm/yyyy and paints it red when late: unpaid rows compare against the
     * current date, paid rows compare the payment date cdpadupli against the due date.
     */
    private static void atualizarEstiloCelula(TableCell cell, ObservableValue obs, String oldValue, String newValue) {

        TableRow row = cell.getTableRow();
        // The cell can exist before it is attached to a row, or the row can be empty; both cases
        // leave the cell as it was.
        if (row == null) {
            return;
        }

        Model item = (Model) cell.getTableRow().getItem();
        if (item == null) {
            return;
        }

        cell.setText(Formatacao.DATA_PARA_DD_MM_AAAA.formata(item.get(Mdl_Col_asduplicatas.cvendupli)));

        if (item.get(Mdl_Col_asduplicatas.cdpadupli).isEmpty()) {
            if (DataWrapper.get().dataAtual.isAfter(item.getLocalDate(Mdl_Col_asduplicatas.cvendupli))) {
                cell.setStyle("-fx-text-fill: -cor-vermelho;");
            } else {
                cell.setStyle(null);
            }
        } else {
            OmmegaLog.debug(item.get(Mdl_Col_asduplicatas.cdpadupli));
            OmmegaLog.debug(item.get(Mdl_Col_asduplicatas.cvendupli));
            try {
                OmmegaLog.debug(item.getLocalDate(Mdl_Col_asduplicatas.cdpadupli));
            } catch (Exception e) {
                OmmegaLog.debug("item.getLocalDate(Mdl_Col_asduplicatas.cdpadupli) é null");
            }
            try {
                OmmegaLog.debug(item.getLocalDate(Mdl_Col_asduplicatas.cvendupli));
            } catch (Exception e) {
                OmmegaLog.debug("item.getLocalDate(Mdl_Col_asduplicatas.cvendupli) é null");
            }

            // Unlike the debug reads above, this comparison is not guarded, so a cdpadupli that
            // does not parse as a date throws here.
            if (item.getLocalDate(Mdl_Col_asduplicatas.cdpadupli).isAfter(item.getLocalDate(Mdl_Col_asduplicatas.cvendupli))) {
                cell.setStyle("-fx-text-fill: -cor-vermelho;");
            } else {
                cell.setStyle(null);
            }
        }

    }

    private void acaoCalcularTotais(ActionEvent event) {
        calcularTotais();
    }

    private void acaoAttRadioButton3(ActionEvent event) {
        attRadioButton();
    }

    private void acaoAttRadioButton2(ActionEvent event) {
        attRadioButton();
    }

    private void acaoAttRadioButton1(ActionEvent event) {
        attRadioButton();
    }

    // ===================================================================================================
    // Modelo no DB local
    // ====================================================================================================
    private enum Mdl_Col_duplicata implements Mdl_Col {

        BRO_JUR_REC(Tipo_Coluna.NUMERIC),
        JURO(Tipo_Coluna.NUMERIC),
        MULTA(Tipo_Coluna.NUMERIC),
        CORRECAO(Tipo_Coluna.NUMERIC),
        LOC_DIAS(Tipo_Coluna.INTEGER),
        TIPO_PRE(Tipo_Coluna.STRING),
        DESCO(Tipo_Coluna.NUMERIC);

        private final Tipo_Coluna tipo_coluna;

        private Mdl_Col_duplicata(Tipo_Coluna tipo_coluna) {
            this.tipo_coluna = tipo_coluna;
        }

        @Override
        public Tipo_Coluna getTipo() {
            return tipo_coluna;
        }

        @Override
        public Mdl_Table getTable() {
            return null;
        }

    }
}
