package br.com.meldevia.ommegaview.controller.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_acategoria;
import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos;
import br.com.meldevia.mkcode.models.Mdl_Col_ahcontas;
import br.com.meldevia.mkcode.models.Mdl_Col_asduplicatas;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.utilformatavalida.Utilitarios;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import javafx.fxml.FXML;
import javafx.scene.control.Label;

/**
 * Screen for receiving client instalments (ASDUPLICATAS rows). Selected rows are kept in
 * listaMarcados, and several steps share state through the upper-case Model fields and
 * GLO_EXT_RECE.
 */
public class RecebimentoPrestacoesController extends Controller {

    //<editor-fold defaultstate="collapsed" desc="Variaveis da tela [componentes]">
    @FXML
    private CustomTableView<Model> tb_cliente;
    @FXML
    private Label lb_marcadas, lb_juros_marc, lb_receber_mac, lb_credito_marc, lb_saldo;
    @FXML
    private CustomTableView<Model> tb_duplicatas;
    //</editor-fold>
    private Map<Integer, Model> listaMarcados;
    /**
     * The working records used by INCLUI_RESULT. ASD, ACL, AFA and AHC must already be filled
     * before it runs; only AFA and ACA are reloaded there.
     */
    private Model ASD;
    private Model AHC;
    private Model ACL;
    private Model AFA;
    private Model ACA;
    /**
     * SQL condition text that is put straight after WHERE in several queries. An empty value means
     * no duplicates are selected, and the methods that check isEmpty then do nothing.
     */
    private String GLO_EXT_RECE = "";

    private int SEQ_i_seq_Ide_fin;

    private boolean loc_erro;
    private int loc_retorno;
    /**
     * Account code written into every ahcontas entry that INCLUI_RESULT creates.
     */
    private Integer LOC_CTA;

    /**
     * Status filter for the instalment list. It is sent as the "status" report parameter and
     * passed on when a receipt is printed.
     */
    private int FILTRO_PREST = 0;
    private LocalDate loc_data;

    private StringBuilder query;

    /**
     * Sets the totals for marked instalments back to zero. This only changes the labels, not
     * listaMarcados.
     */
    private void limpaLabelMarcadas() {
        lb_juros_marc.setText("0,00");
        lb_marcadas.setText("0,00");
        lb_receber_mac.setText("0,00");
        lb_credito_marc.setText("0,00");
        lb_saldo.setText("0,00");
    }

    /**
     * Both the map and the table's own selected list must be cleared together, or the marked
     * totals and the checkboxes drift apart.
     */
    private void limparMarcadas() {
        listaMarcados.clear();
        tb_duplicatas.getListaItensSelecionados().clear();
    }

    private void handleExtrato() {
        if (tb_cliente.getSelectionModel().getSelectedItem() != null
                && tb_cliente.getSelectionModel().getSelectedItem().getInteger(Mdl_Col_aclientes.ccodigo) != 0) {
            // The custom buttons are shared enum constants, so their captions are set again every
            // time, just before the dialog is shown.
            TipoBotao.CUSTOM_1.setTexto("Jato de tinta");
            TipoBotao.CUSTOM_2.setTexto("Não fiscal");
            TipoBotao tipoRelatorio = MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.INTERROGACAO).showAndWait(
                    "Qual tipo de relatório deseja imprimir?", TipoBotao.CUSTOM_1, TipoBotao.CUSTOM_2, TipoBotao.CANCELAR);

            Map<String, Object> parametros = new HashMap<>();
            parametros.put("codEmpresaView", Globais.getInteger(Glo.GCEMP));
            parametros.put("codCliente", tb_cliente.getSelectionModel().getSelectedItem().getInteger(Mdl_Col_aclientes.ccodigo));
            parametros.put("status", FILTRO_PREST);

            // Cancel, or closing the dialog, falls through to default and prints nothing.
            switch (tipoRelatorio) {
                case CUSTOM_1:
                    try {
                        FuncaoRelatorio.visualizarPDF(getStage(), "PRE-Extrato-Duplicatas", parametros);
                    } catch (Exception e) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_GERAR_RELATORIO, e);
                    }
                    break;
                case CUSTOM_2:
                    try {
                        FuncaoRelatorio.visualizarPDF(getStage(), "PRE-Extrato-Duplicatas-Nao-Fiscal", parametros);
                    } catch (Exception e) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_GERAR_RELATORIO, e);
                    }
                    break;
                default:
                    break;
            }

        } else {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
        }
    }

    private void handleRecibo() {
        Model mdl_item = tb_duplicatas.getSelectionModel().getSelectedItem();
        if (mdl_item == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }

        if (MensagemConfirmacaoController.criar(getStage()).showAndWait("Deseja imprimir o recibo?", TipoBotao.SIM, TipoBotao.NAO) == TipoBotao.SIM) {
            // An empty payment date means the instalment is still open. Only paid instalments can
            // get a receipt.
            if (tb_duplicatas.getSelectionModel().getSelectedItem().get(Mdl_Col_asduplicatas.cdpadupli).isEmpty()) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Escolha uma prestação que já esteja paga.");
            } else {
                imprimirRecibo(FILTRO_PREST, mdl_item);
            }
        }
    }

    private void handleDetalhe_nf() {
        Model mdl_ASD = tb_duplicatas.getItem();
        if (mdl_ASD == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }

        // Only instalments linked to an outgoing invoice have a number here greater than zero. Any
        // other value is shown as nothing selected.
        if (mdl_ASD.getInteger(Mdl_Col_asduplicatas.cisadupli) > 0) {
            setTela(ConsultaNFSaidaController.class, getStage(), false).showAndWait(mdl_ASD.getInteger(Mdl_Col_asduplicatas.cisadupli));
        } else {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
        }
    }

    private void handleAuditoria() {
        if (tb_duplicatas.getSelectionModel().getSelectedItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }
        AuditoriaPrestacaoController controller = setTela(AuditoriaPrestacaoController.class, getStage(), false);
        controller.set(tb_duplicatas.getSelectionModel().getSelectedItem().getInteger(Mdl_Col_asduplicatas.cidedupli),
                tb_cliente.getSelectionModel().getSelectedItem().get(Mdl_Col_aclientes.cnomecliente));
        controller.showAndWait();
    }

    private void openWindow() {
    }

    /**
     * For each selected duplicate that has no payment date, this deletes the ahcontas entries of
     * transaction SEQ_i_seq_Ide_fin. It returns false after the first delete and also on any
     * error. It returns true only when no delete took place.
     */
    private boolean Verifica_Pagamento() {
        query = new StringBuilder();
        query.append("SELECT ");
        query.append("cidedupli, CDpaDupli ");
        query.append("FROM asduplicatas ");
        query.append("where ").append(GLO_EXT_RECE).append(" ");
        query.append(";");
        OmmegaLog.sql(query);
        try {
            Statement statement1;
            ResultSet resultSet1;
            Conexao.conectar();
            statement1 = Conexao.getConnection().createStatement();
            resultSet1 = statement1.executeQuery(query.toString());
            // Para verificar os Lancamento de forma a excluir caso nao tenha recebimento
            while (resultSet1.next()) {
                // Both a SQL NULL and an empty string count as "not received".
                if (resultSet1.getString(2) == null || resultSet1.getString(2).isEmpty()) {
                    query = new StringBuilder();
                    query.append("SELECT ");
                    query.append("IDHISTORICO ");
                    query.append("FROM ahcontas ");
                    // The filter uses the current transaction sequence and not the duplicate read
                    // in this row. Because of that, every unpaid row targets the same entries.
                    query.append("WHERE i_ahc_ide_transacao_fin = ").append(SEQ_i_seq_Ide_fin);
                    query.append(";");
                    OmmegaLog.sql(query);
                    try {
                        Statement statement2;
                        ResultSet resultSet2;
                        statement2 = Conexao.getConnection().createStatement();
                        resultSet2 = statement2.executeQuery(query.toString());
                        //Exclui pois nao foi recebido (nesta etapa)
                        if (resultSet2.next()) {
                            query = new StringBuilder();
                            query.append("DELETE ");
                            query.append("FROM ahcontas ");
                            query.append("WHERE i_ahc_ide_transacao_fin = ").append(SEQ_i_seq_Ide_fin);
                            query.append(";");
                            OmmegaLog.sql(query);
                            try {
                                Statement statement3;
                                statement3 = Conexao.getConnection().createStatement();
                                statement3.execute(query.toString());
                                statement3.close();
                                // Returning here skips the remaining rows and leaves the first
                                // result set open.
                                return false;
                            } catch (SQLException ex) {
                                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
                                return false;
                            }
                        }
                        resultSet2.close();
                        statement2.close();
                    } catch (SQLException ex) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
                        return false;
                    }
                }
            }
            resultSet1.close();
            statement1.close();
            return true;
        } catch (SQLException | NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
            return false;
        }
    }

    /**
     * The automatic account parameters must be consistent. When an output account is set, all
     * three favoured-party codes must be non-zero. When it is not set, all three must be zero. A
     * mix in either case is rejected with the same message.
     */
    private boolean checaContas() {
        if (Globais.getInteger(Glo.CTA_SAIDA) != 0) {
            if (Globais.getInteger(Glo.FAV_SAIJU) == 0
                    || Globais.getInteger(Glo.FAV_SAIDE) == 0
                    || Globais.getInteger(Glo.FAV_SAIDU) == 0) {
                MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.ERRO).showAndWait(
                        "Erro no preenchimento do(s) favorecido(s) da conta automática!\nVerifique os parametros do usuário.");
                return false;
            }
        } else if (!(Globais.getInteger(Glo.FAV_SAIJU) == 0
                && Globais.getInteger(Glo.FAV_SAIDE) == 0
                && Globais.getInteger(Glo.FAV_SAIDU) == 0)) {
            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.ERRO).showAndWait(
                    "Erro no preenchimento do(s) favorecido(s) da conta automática!\nVerifique os parametros do usuário.");

            return false;
        }

        return true;

    }

    /**
     * Marks every selected duplicate that has an open SPC record (a registration date but no
     * removal date) as removed today. It also sets CSpcDupli to 0.
     */
    private void selecionaCancelamento() {
        Statement statement;
        if (!GLO_EXT_RECE.isEmpty()) {
            try {
                query = new StringBuilder();
                query.append("SELECT ");
                query.append("CIdeDupli ");
                query.append("FROM ASDUPLICATAS ");
                query.append("WHERE ").append(GLO_EXT_RECE).append(" ");
                query.append("AND CDtSpcDupli IS NOT NULL ");
                query.append("AND CBaiSpcDupli IS NULL ");
                query.append("ORDER BY CIdeDupli");
                query.append(";");
                OmmegaLog.sql(query);
                Conexao.conectar();
                statement = Conexao.getConnection().createStatement();
                // The result of this SELECT is never read. Only the UPDATE below changes data.
                statement.execute(query.toString());
                statement.close();

                query = new StringBuilder();
                query.append("UPDATE ASDUPLICATAS ");
                // The removal date comes from the database's current_date, not from loc_data.
                query.append("SET CBaiSpcDupli = current_date, ");
                query.append("CSpcDupli = 0 ");
                query.append("WHERE ").append(GLO_EXT_RECE).append(" ");
                query.append("AND CDtSpcDupli IS NOT NULL ");
                query.append("AND CBaiSpcDupli IS NULL");
                query.append(";");
                OmmegaLog.sql(query);
                statement = Conexao.getConnection().createStatement();
                statement.execute(query.toString());
                statement.close();
            } catch (SQLException | NoQueryException ex) {

                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);

                // On failure the error is only shown. loc_retorno is set to 0 and the caller must
                // check it.
                loc_retorno = 0;

            }
        }
    }

    /**
     * Builds one cash-flow (ahcontas) entry for the duplicate in ASD. It reloads AFA by its own
     * code and ACA by AFA's category. On any failure it shows the duplicate's data, sets
     * loc_retorno to 0 and loc_erro to true, and returns false.
     */
    private boolean INCLUI_RESULT() {
        Dao_Select select;
        try {
            select = new Dao_Select(Mdl_Tables.afavorecidos);
            select.addWhere(null, Mdl_Col_afavorecidos.ccodigofavorecido, Tipo_Operacao.IGUAL, AFA.getInteger(Mdl_Col_afavorecidos.ccodigofavorecido));
            // get(0) expects that the favoured party exists. An empty result would throw an index
            // error, which is not caught here because only NoQueryException is handled.
            AFA = select.select().get(0);
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Problemas ao ler favorecido\n\n\tNota Fiscal : " + ASD.get(Mdl_Col_asduplicatas.cnotdupli)
                    + "\n\n\tSérie : " + ASD.get(Mdl_Col_asduplicatas.cserdupli)
                    + "\n\n\tCliente : " + ACL.get(Mdl_Col_aclientes.cnomecliente)
                    + "\n\n\tN.Pr. : " + ASD.get(Mdl_Col_asduplicatas.cnprdupli)
                    + "\n\n\tVecimento : " + ASD.get(Mdl_Col_asduplicatas.cvendupli)
                    + "\n\n\tValor : " + ASD.get(Mdl_Col_asduplicatas.cvprdupli)
                    + "\n\n\tData Pagto : " + ASD.get(Mdl_Col_asduplicatas.cdpadupli)
                    + "\n\n\tValor Pagto : " + ASD.get(Mdl_Col_asduplicatas.cvpadupli)
                    + "\n\n\tEntre em Contato com a ACME-SOFT.", ex);
            //MENSAGEM DE ERRO
            loc_retorno = 0;
            loc_erro = true;
            return false;
        }

        //CRIA REGISTRO NO FLUXO DE CAIXA (ahcontas)
        AHC.put(Mdl_Col_ahcontas.cparticiparesumos, AFA.get(Mdl_Col_afavorecidos.cparticiparesumos));
        // A type "S" duplicate zeroes the debit side and a type "E" duplicate zeroes the credit
        // side. Any other type leaves both sides as they were in AHC.
        if (ASD.get(Mdl_Col_asduplicatas.ctipdupli).equals("S")) {
            AHC.put(Mdl_Col_ahcontas.cvalordebitohistorico, 0d);
        }
        if (ASD.get(Mdl_Col_asduplicatas.ctipdupli).equals("E")) {
            AHC.put(Mdl_Col_ahcontas.cvalorcreditohistorico, 0d);
        }

        try {
            select = new Dao_Select(Mdl_Tables.acategoria);
            select.addWhere(null, Mdl_Col_acategoria.ccodigocategoria, Tipo_Operacao.IGUAL, AFA.getInteger(Mdl_Col_afavorecidos.ccodcatefavo));
            // As with AFA, a missing category would make get(0) throw an error that is not caught
            // here.
            ACA = select.select().get(0);
        } catch (NoQueryException ex) {

            MensagemConfirmacaoController.criar(getStage()).showAndWait("Problemas ao ler categoria\n\n\tNota Fiscal : " + ASD.get(Mdl_Col_asduplicatas.cnotdupli)
                    + "\n\n\tSérie : " + ASD.get(Mdl_Col_asduplicatas.cserdupli)
                    + "\n\n\tCliente : " + ACL.get(Mdl_Col_aclientes.cnomecliente)
                    + "\n\n\tN.Pr. : " + ASD.get(Mdl_Col_asduplicatas.cnprdupli)
                    + "\n\n\tVecimento : " + ASD.get(Mdl_Col_asduplicatas.cvendupli)
                    + "\n\n\tValor : " + ASD.get(Mdl_Col_asduplicatas.cvprdupli)
                    + "\n\n\tData Pagto : " + ASD.get(Mdl_Col_asduplicatas.cdpadupli)
                    + "\n\n\tValor Pagto : " + ASD.get(Mdl_Col_asduplicatas.cvpadupli)
                    + "\n\n\tEntre em Contato com a ACME-SOFT.", ex);

            //MENSAGEM DE ERRO
            loc_retorno = 0;
            loc_erro = true;
            return false;
        }

        AHC.put(Mdl_Col_ahcontas.ccodigocategoriahistorico, ACA.get(Mdl_Col_acategoria.ccodigocategoria));
        AHC.put(Mdl_Col_ahcontas.ccodigofavorecidohistorico, AFA.get(Mdl_Col_afavorecidos.ccodigofavorecido));
        // This overwrites the value copied from AFA above, so the category's setting is the one
        // that gets saved.
        AHC.put(Mdl_Col_ahcontas.cparticiparesumos, ACA.get(Mdl_Col_acategoria.cparticiparesultadoscategoria));
        AHC.put(Mdl_Col_ahcontas.ccodigocontahistorico, LOC_CTA);
        AHC.put(Mdl_Col_ahcontas.chorahistorico, Utilitarios.getHoraAtual());
        AHC.put(Mdl_Col_ahcontas.ccodigoemprehistorico, Globais.getInteger(Glo.COD_EMPR));
        AHC.put(Mdl_Col_ahcontas.corigemcadastro, "F");
        AHC.put(Mdl_Col_ahcontas.ctipolanc, 1);
        AHC.put(Mdl_Col_ahcontas.copcahis, Globais.getInteger(Glo.OPERADOR));
        AHC.put(Mdl_Col_ahcontas.cuscahis, Globais.getString(Glo.USUARIO));
        AHC.put(Mdl_Col_ahcontas.chocahis, Utilitarios.getHoraAtual());
        // loc_data must be set before this runs, or toString throws a NullPointerException.
        AHC.put(Mdl_Col_ahcontas.cdtcahis, loc_data.toString());

        if (!AHCONTAS_insert()) {
            //MENSAGEM DE ERRO
            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.ERRO).showAndWait(
                    "Problemas na Inclusão no lançamento historico fluxo caixa\n\n\tNota Fiscal : " + ASD.get(Mdl_Col_asduplicatas.cnotdupli)
                    + "\n\n\tSérie : " + ASD.get(Mdl_Col_asduplicatas.cserdupli)
                    + "\n\n\tCliente : " + ACL.get(Mdl_Col_aclientes.cnomecliente)
                    + "\n\n\tN.Pr. : " + ASD.get(Mdl_Col_asduplicatas.cnprdupli)
                    + "\n\n\tVecimento : " + ASD.get(Mdl_Col_asduplicatas.cvendupli)
                    + "\n\n\tValor : " + ASD.get(Mdl_Col_asduplicatas.cvprdupli)
                    + "\n\n\tData Pagto : " + ASD.get(Mdl_Col_asduplicatas.cdpadupli)
                    + "\n\n\tValor Pagto : " + ASD.get(Mdl_Col_asduplicatas.cvpadupli)
                    + "\n\n\tEntre em Contato com a ACME-SOFT.");
            loc_retorno = 0;
            loc_erro = true;
            return false;
        }

        return true;
    }

    /**
     * Adds an "CIdeDupli = n OR" term to GLO_EXT_RECE for each open SPC duplicate that the current
     * condition matches. It then removes the trailing OR.
     */
    private void ImprimeCancelamento() {
        ResultSet rs;
        Statement stmt;
        if (!GLO_EXT_RECE.isEmpty()) {
            while (true) {
                query = new StringBuilder();
                // The condition is wrapped in parentheses so that the OR terms added earlier still
                // group correctly with the AND filters.
                query.append("SELECT CIdeDupli FROM ASDUPLICATAS WHERE (").append(GLO_EXT_RECE).append(") AND CDtSpcDupli IS NOT NULL AND CBaiSpcDupli IS NULL ORDER BY CIdeDupli;");
                OmmegaLog.sql(query);
                try {
                    Conexao.conectar();
                    stmt = Conexao.getConnection().createStatement();
                    rs = stmt.executeQuery(query.toString());

                    if (rs.next()) {
                        // This appends straight after the previous text with no OR in between.
                        // Because the new condition still matches the same first row, the loop
                        // only ends when the query fails or returns nothing.
                        GLO_EXT_RECE = GLO_EXT_RECE + " CIdeDupli = " + rs.getString(1) + " OR";
                    } else {
                        break;
                    }
                    rs.close();
                    stmt.close();
                } catch (SQLException | NoQueryException ex) {
                    // A SQL error ends the loop without showing any message.
                    break;
                }

            }

            // Remove o "OR" deixado no fim da condicao
            if (GLO_EXT_RECE.endsWith("OR")) {
                // For example, "x = 1 OR CIdeDupli = 5 OR" becomes "x = 1 OR CIdeDupli = 5 ",
                // which keeps a trailing space.
                GLO_EXT_RECE = GLO_EXT_RECE.substring(0, GLO_EXT_RECE.length() - 2);
            }
        }
    }

}
