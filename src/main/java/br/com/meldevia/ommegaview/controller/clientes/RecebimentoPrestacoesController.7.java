package br.com.meldevia.ommegaview.controller.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_acategoria;
import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos;
import br.com.meldevia.mkcode.models.Mdl_Col_ahcontas;
import br.com.meldevia.mkcode.models.Mdl_Col_asduplicatas;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.FormaPagamentoVendaRapidaController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.utilformatavalida.Utilitarios;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import javafx.fxml.FXML;

public class RecebimentoPrestacoesController extends Controller {

    @FXML private CustomTableView<Model> tb_cliente;

    private Map<Integer, Model> listaMarcados;
    
    private Model EMPRESA;

    private Model ASD;
    private Model AHC;
    private Model ACL;
    private Model AFA;
    private Model ACA;

    private String GLO_EXT_RECE = "";

    private double GDM_PRE_PAGO = 0.0;
    private double GDM_TOT_PAGO = 0.0;
    private double GDM_JUR_PAGO = 0.0;
    private double GDM_DES_PAGO = 0.0;
    private double GLO_PARA_TROCO = 0.0;
    private double GLO_fgt_cre = 0.0;
    private double GLO_fgt_deb = 0.0;

    private String Linha1Extenso = "";
    private String Linha2Extenso = "";

    private int SEQ_i_seq_Ide_fin;

    private List<int[]> QUE_BAIXAS;

    private boolean Loc_OK;
    private boolean loc_erro;
    private int loc_retorno;
    private Integer LOC_CTA;

    private int ULTIMA = 0;

    private String VALORESCRITO = "";

    private double REC_MARCADO;
    private double JUR_MARCADO;
    private double TOT_MARCADO;
    private double TOTAL_DUPLICATAS = 0.0;

    private LocalDate loc_data;

    private StringBuilder query;

    /**
     * Extra columns carried in the models of listaMarcados. They hold the per-instalment interest,
     * fine, correction and discount used when a type "S" row is settled. getTable returns null
     * because they belong to no table.
     */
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

    /**
     * Settles all marked instalments of the selected customer in one transaction. It locks the
     * rows, computes paid values, posts account entries, handles SPC reversals, and then commits
     * or rolls everything back.
     */
    private void handleBaixasRapidaMarcadas() {
        loc_erro = false;
        if (!checaContas()) {
            return;
        }
        if (listaMarcados.isEmpty()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(
                "Não há Prestações Marcadas para Baixar."
            );
            return;
        }
        GLO_EXT_RECE = "";
        GDM_PRE_PAGO = 0.0;
        GDM_TOT_PAGO = 0.0;
        GDM_JUR_PAGO = 0.0;
        GDM_DES_PAGO = 0.0;
        TOTAL_DUPLICATAS = 0.0;
        GLO_PARA_TROCO = 0.0;
        GLO_fgt_cre = 0.0;
        GLO_fgt_deb = 0.0;
        VALORESCRITO = "";
        Linha1Extenso = "";
        Linha2Extenso = "";

        ACL = tb_cliente.getSelectionModel().getSelectedItem();

        if (AFA == null) {
            AFA = new Model(Mdl_Tables.afavorecidos);
        }

        if (MensagemConfirmacaoController.criar(getStage()).showAndWait(
            "Deseja realmente baixar as duplicadas marcadas?",
            TipoBotao.SIM,
            TipoBotao.NAO
        ) != TipoBotao.SIM) {
            return;
        }
        
        loc_retorno = 0;

        try {
            Conexao.conectar();
            Conexao.begin();

        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(
                "Erro ao iniciar transação.",
                ex
            );
            return;
        }

        // Locks the marked duplicates so another station cannot settle them at the same time
         query = new StringBuilder();
        
        query.append("SELECT ");
        
            query.append("CIdeDupli ");
            query.append("FROM asduplicatas ");
            query.append("WHERE ");
            for (Integer idDupMarcada : listaMarcados.keySet()) {
                query.append("CIdeDupli = ").append(idDupMarcada).append(" OR ");
            }
            // Removes the trailing "OR " (3 chars) left by the loop, so the WHERE clause ends
            // right after the last id; with one id 7 the text becomes "CIdeDupli = 7 " before FOR
            // UPDATE. Relies on listaMarcados being non-empty, which the check above guarantees.
            query.delete(query.length() - 3, query.length());
            // NOWAIT makes the lock fail immediately with an SQLException instead of blocking when
            // another transaction holds any of these rows; the catch below turns that into the
            // "being altered by another station" message.
            query.append("FOR UPDATE OF asduplicatas NOWAIT");
        query.append(";");
        
        OmmegaLog.sql(query);
        
        try(Statement statement = Conexao.getConnection().createStatement()) {
            
            statement.execute(query.toString());
        
        } catch(SQLException ex) {
        
            Conexao.rollback();
            
            MensagemConfirmacaoController.criar(getStage()).showAndWait(
                "Erro selecionar ASDUPLICATAS!"
                + "\n\n"
                + "A(s) duplicata(s) selecionada(s) pode(m) estar sendo alterada(s) por outra estação.",
                ex
            );
            return;
        }

        GLO_EXT_RECE = "";
        
        for (Integer QUE_IDE_DUP : listaMarcados.keySet()) {

            Model ASD2;

            try {

                    Dao_Select select = new Dao_Select(Mdl_Tables.asduplicatas);
                                                        select.addWhere(
                                                            null,
                                                            Mdl_Col_asduplicatas.cidedupli,
                                                            Tipo_Operacao.IGUAL, 
                                                            QUE_IDE_DUP
                                                        );

                ASD = (Model) select.select().get(0);
                                    
                // ASD2 keeps the row as read, so update2 can compare it with the edited ASD and
                // write only the changed columns.
                ASD2 = new Model(ASD);

            } catch (NoQueryException ex) {
                    Conexao.rollback();
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(
                        "Problemas na busca da duplicata\n\n"
                        + "Nota Fiscal: " + ASD.get(Mdl_Col_asduplicatas.cnotdupli) + "\n"
                        + "Série: " + ASD.get(Mdl_Col_asduplicatas.cserdupli) + "\n\n"
                        + "Cliente: " + ACL.get(Mdl_Col_aclientes.cnomecliente) + "\n\n"
                        + "N.Pr.: " + ASD.get(Mdl_Col_asduplicatas.cnprdupli) + "\n\n"
                        + "Vecimento: " + ASD.get(Mdl_Col_asduplicatas.cvendupli) + "\n\n"
                        + "Valor: " + ASD.get(Mdl_Col_asduplicatas.cvprdupli) + "\n\n"
                        + "Data Pagto: " + ASD.get(Mdl_Col_asduplicatas.cdpadupli) + "\n\n"
                        + "Valor Pagto: " + ASD.get(Mdl_Col_asduplicatas.cvpadupli) + "\n\n"
                        + "Entre em Contato com a ACME-SOFT.",
                        ex
                    );
                loc_retorno = 0;
                break;
            }

            try {

                Dao_Select select = new Dao_Select(Mdl_Tables.asduplicatas);
                                                    select.addWhere(
                                                        null,
                                                        Mdl_Col_asduplicatas.cidedupli,
                                                        Tipo_Operacao.IGUAL,
                                                        QUE_IDE_DUP
                                                    ); 
                                                    
                
                // Re-reads only the payment date after the lock is held; a non-empty date means
                // the row was settled by someone else between listing and locking, so the whole
                // transaction is rolled back.
                Model model = (Model) select.select(Mdl_Col_asduplicatas.cdpadupli).get(0);
                
                if (!model.get(Mdl_Col_asduplicatas.cdpadupli).isEmpty()) {
                    Conexao.rollback();
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(
                        "Baixa de prestação não pode ser executada.\n"
                        + "Duplicata já baixada por outra estação."
                    );
                    return;
                }

            } catch (IndexOutOfBoundsException ex) {
                    Conexao.rollback();
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(
                        "Erro ao ler registro na tabela asduplicatas.",
                        ex
                    );
                    return;

            } catch (NoQueryException ex) {
                    Conexao.rollback();
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(
                        "Erro ao executar consulta na tabela asduplicatas.",
                        ex
                    );
                    return;
            }

            // Only rows with no paid value are recalculated and booked; a row that already has a
            // paid value skips the whole settlement block and goes straight to the SPC check.
            if (ASD.getDouble(Mdl_Col_asduplicatas.cvpadupli) == 0) {

                if (ASD.get(Mdl_Col_asduplicatas.ctipdupli).equals("S")) {
                    ASD.put(Mdl_Col_asduplicatas.ccjudupli, Utilitarios.round(listaMarcados.get(QUE_IDE_DUP).getDouble(Mdl_Col_duplicata.JURO), 2));
                    ASD.put(Mdl_Col_asduplicatas.cmuldupli, Utilitarios.round(listaMarcados.get(QUE_IDE_DUP).getDouble(Mdl_Col_duplicata.MULTA), 2));
                    ASD.put(Mdl_Col_asduplicatas.ccordupli, Utilitarios.round(listaMarcados.get(QUE_IDE_DUP).getDouble(Mdl_Col_duplicata.CORRECAO), 2));
                    ASD.put(Mdl_Col_asduplicatas.cdesdupli, Utilitarios.round(listaMarcados.get(QUE_IDE_DUP).getDouble(Mdl_Col_duplicata.DESCO), 2));

                    // Total interest is interest plus correction plus fine, each already rounded
                    // to 2 places; e.g. 1.50 + 0.30 + 2.00 = 3.80.
                    ASD.put(Mdl_Col_asduplicatas.cjurdupli, Utilitarios.round(
                                ASD.getDouble(Mdl_Col_asduplicatas.ccjudupli)
                                + ASD.getDouble(Mdl_Col_asduplicatas.ccordupli)
                                + ASD.getDouble(Mdl_Col_asduplicatas.cmuldupli), 2));

                    // Paid value is instalment plus total interest minus discount; e.g. 100.00 +
                    // 3.80 - 1.00 = 102.80.
                    ASD.put(Mdl_Col_asduplicatas.cvpadupli, Utilitarios.round(
                                ASD.getDouble(Mdl_Col_asduplicatas.cvprdupli)
                                + ASD.getDouble(Mdl_Col_asduplicatas.cjurdupli)
                                - ASD.getDouble(Mdl_Col_asduplicatas.cdesdupli), 2));
                }

                // Type "E" rows are settled at face value with every interest, fine, correction
                // and discount field zeroed.
                if (ASD.get(Mdl_Col_asduplicatas.ctipdupli).equals("E")) {
                    ASD.put(Mdl_Col_asduplicatas.ccjudupli, 0);
                    ASD.put(Mdl_Col_asduplicatas.cmuldupli, 0);
                    ASD.put(Mdl_Col_asduplicatas.ccordupli, 0);
                    ASD.put(Mdl_Col_asduplicatas.cdesdupli, 0);
                    ASD.put(Mdl_Col_asduplicatas.cjurdupli, 0);
                    ASD.put(Mdl_Col_asduplicatas.cvpadupli, ASD.getDouble(Mdl_Col_asduplicatas.cvprdupli));
                }

                ASD.put(Mdl_Col_asduplicatas.cdpadupli, loc_data.toString());
                ASD.put(Mdl_Col_asduplicatas.copadupli, Globais.getInteger(Glo.OPERADOR));
                ASD.put(Mdl_Col_asduplicatas.cusadupli, Globais.getString(Glo.USUARIO));
                ASD.put(Mdl_Col_asduplicatas.choadupli, Utilitarios.getHoraAtual());
                ASD.put(Mdl_Col_asduplicatas.cdtadupli, loc_data.toString());
                ASD.put(Mdl_Col_asduplicatas.ctpatldupli, 0);
                ASD.put(Mdl_Col_asduplicatas.ctpgdupli, "T");

                
                if (ASD.get(Mdl_Col_asduplicatas.ctipdupli).equals("S") || ASD.get(Mdl_Col_asduplicatas.ctipdupli).equals("E")) {
                    GDM_PRE_PAGO += ASD.getDouble(Mdl_Col_asduplicatas.cvprdupli);
                    GDM_TOT_PAGO += ASD.getDouble(Mdl_Col_asduplicatas.cvpadupli);
                    GDM_JUR_PAGO += ASD.getDouble(Mdl_Col_asduplicatas.cjurdupli);
                    GDM_DES_PAGO += ASD.getDouble(Mdl_Col_asduplicatas.cdesdupli);
                    // Builds an OR-list of settled ids with a leading " OR ", later trimmed and
                    // reused as a WHERE clause for the SPC query and the receipt-number update.
                    GLO_EXT_RECE += " OR CIdeDupli = " + QUE_IDE_DUP;
                    TOTAL_DUPLICATAS += 1.0;
                }

                try {
                    
                        Dao_Update update = new Dao_Update(Mdl_Tables.asduplicatas);
                                   update.addWhere(
                                       null,
                                       Mdl_Col_asduplicatas.cidedupli,
                                       Tipo_Operacao.IGUAL,
                                       ASD.getInteger(Mdl_Col_asduplicatas.cidedupli)
                                   );
                    update.update2(ASD2, ASD);

                } catch (NoQueryException ex) {
                    
                    Conexao.rollback();
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(
                        "Problemas na atualização da Duplicata\n\n"
                        + "\tNota Fiscal: " + ASD.get(Mdl_Col_asduplicatas.cnotdupli) + "\n\n"
                        + "\tSérie: " + ASD.get(Mdl_Col_asduplicatas.cserdupli) + "\n\n"
                        + "\tCliente: " + ACL.get(Mdl_Col_aclientes.cnomecliente) + "\n\n"
                        + "\tN.Pr.: " + ASD.get(Mdl_Col_asduplicatas.cnprdupli) + "\n\n"
                        + "\tVecimento: " + ASD.get(Mdl_Col_asduplicatas.cvendupli) + "\n\n"
                        + "\tValor: " + ASD.get(Mdl_Col_asduplicatas.cvprdupli) + "\n\n"
                        + "\tData Pagto: " + ASD.get(Mdl_Col_asduplicatas.cdpadupli) + "\n\n"
                        + "\tValor Pagto: " + ASD.get(Mdl_Col_asduplicatas.cvpadupli) + "\n\n"
                        + "\tEntre em Contato com a ACME-SOFT.",
                        ex
                    );
                    
                    loc_retorno = 0;
                    break;
                }
                
                 query = new StringBuilder();

                     query.append("UPDATE BoletosCobrebem ");
                     query.append("SET i_bcx_status_anterior = i_bcx_status_boleto, ");
                         // The CASE has no ELSE, so it is only safe because the WHERE limits rows
                         // to statuses 1, 2 and 3: 1 becomes 6, and 2 or 3 become 5. The previous
                         // status is saved first so it can be restored.
                         query.append("i_bcx_status_boleto = CASE WHEN i_bcx_status_boleto = 1 THEN 6 ");
                                                            query.append("WHEN i_bcx_status_boleto IN (2, 3) THEN 5 END ");
                     query.append("WHERE i_bcx_codigo_asd = ").append(ASD.getInteger(Mdl_Col_asduplicatas.cidedupli)).append(" ");
                       query.append("AND i_bcx_status_boleto IN (1, 2, 3);");

                try(PreparedStatement statement = Conexao.getConnection().prepareStatement(query.toString())) {
              
                    OmmegaLog.sql(statement);
                    statement.executeUpdate();

                } catch(SQLException ex) {
                    
                    Conexao.rollback();
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                    loc_retorno = 0;
                    break;
                }
                
                // "S" rows add to the change amount and the credit total, while "E" rows subtract
                // from the change amount and the debit total, so GLO_PARA_TROCO is the net of
                // both.
                if (ASD.get(Mdl_Col_asduplicatas.ctipdupli).equals("S")) {
                    
                    GLO_PARA_TROCO += ASD.getDouble(Mdl_Col_asduplicatas.cvpadupli);
                    OmmegaLog.debug("Rapidas" + ASD.getDouble(Mdl_Col_asduplicatas.cvpadupli));
                    GLO_fgt_cre += ASD.getDouble(Mdl_Col_asduplicatas.cvpadupli);
                
                } else if (ASD.get(Mdl_Col_asduplicatas.ctipdupli).equals("E")) {
                    
                    GLO_PARA_TROCO -= ASD.getDouble(Mdl_Col_asduplicatas.cvpadupli);
                    GLO_fgt_deb -= ASD.getDouble(Mdl_Col_asduplicatas.cvpadupli);
                }
                
                // Account postings are made only when an outgoing account is configured. An "S"
                // row posts the principal as a credit, then separate entries for interest and for
                // discount when those are non-zero.
                if ((Globais.getInteger(Glo.CTA_SAIDA) != 0) && ASD.get(Mdl_Col_asduplicatas.ctipdupli).equals("S")) {
                    
                    LOC_CTA = Globais.getInteger(Glo.CTA_SAIDA);
                    AHC = clearAHC();
                    AHC.put(Mdl_Col_ahcontas.cobservacaohistorico, "Cli : " + ACL.get(Mdl_Col_aclientes.ccodigo) + " - " + ACL.get(Mdl_Col_aclientes.cnomecliente));
                    AHC.put(Mdl_Col_ahcontas.cod_cli_his, ACL.get(Mdl_Col_aclientes.ccodigo));
                    AHC.put(Mdl_Col_ahcontas.cdatahistorico, ASD.get(Mdl_Col_asduplicatas.cdpadupli));
                    AHC.put(Mdl_Col_ahcontas.cdescricaohistorico, "REC PREST.REF. VENDA NF N.o " + ASD.get(Mdl_Col_asduplicatas.cnotdupli) + " Ser. : " + ASD.get(Mdl_Col_asduplicatas.cserdupli) + " - Prest.: " + ASD.get(Mdl_Col_asduplicatas.cnprdupli));
                    // The payee for each posting is set on the shared AFA model rather than on
                    // AHC, so INCLUI_RESULT has to read AFA when it inserts the entry.
                    AFA.put(Mdl_Col_afavorecidos.ccodigofavorecido, Globais.getInteger(Glo.FAV_SAIDU));
                    AHC.put(Mdl_Col_ahcontas.cvalorcreditohistorico, ASD.get(Mdl_Col_asduplicatas.cvprdupli));
                    AHC.put(Mdl_Col_ahcontas.cidedupvenhist, ASD.get(Mdl_Col_asduplicatas.cidedupli));
                    AHC.put(Mdl_Col_ahcontas.i_ahc_tip_lancto, 1);
                    
                    loc_erro = false;
                    // A failed posting leaves the loop without calling rollback here, so the loop
                    // stops with whatever loc_retorno was last set to.
                    if (!INCLUI_RESULT()) break;
                    
                    
                    if (ASD.getDouble(Mdl_Col_asduplicatas.cjurdupli) != 0) {
                        
                        AHC = clearAHC();
                        
                        AHC.put(Mdl_Col_ahcontas.cdescricaohistorico, "REC JUROS PREST.REF. VENDA NF N.o " + ASD.get(Mdl_Col_asduplicatas.cnotdupli) + " Ser. : " + ASD.get(Mdl_Col_asduplicatas.cserdupli) + " - Prest.: " + ASD.get(Mdl_Col_asduplicatas.cnprdupli));
                        AFA.put(Mdl_Col_afavorecidos.ccodigofavorecido, Globais.getInteger(Glo.FAV_SAIJU));
                        AHC.put(Mdl_Col_ahcontas.cvalorcreditohistorico, ASD.getDouble(Mdl_Col_asduplicatas.cjurdupli));
                        AHC.put(Mdl_Col_ahcontas.cidedupvenhist, ASD.get(Mdl_Col_asduplicatas.cidedupli));
                        AHC.put(Mdl_Col_ahcontas.i_ahc_tip_lancto, 1);
                        
                        loc_erro = false;
                        if (!INCLUI_RESULT()) break;
                   
                    }
                    
                    if (ASD.getDouble(Mdl_Col_asduplicatas.cdesdupli) != 0) {
                        
                        AHC = clearAHC();

                        AHC.put(Mdl_Col_ahcontas.cdescricaohistorico, "DESCONTOS PREST.REF. VENDA NF N.o " + ASD.get(Mdl_Col_asduplicatas.cnotdupli) + " Ser. : " + ASD.get(Mdl_Col_asduplicatas.cserdupli) + " - Prest.: " + ASD.get(Mdl_Col_asduplicatas.cnprdupli));
                        AFA.put(Mdl_Col_afavorecidos.ccodigofavorecido, Globais.getInteger(Glo.FAV_SAIDE));
                        AHC.put(Mdl_Col_ahcontas.cvalordebitohistorico, ASD.get(Mdl_Col_asduplicatas.cdesdupli));
                        AHC.put(Mdl_Col_ahcontas.cidedupvenhist, ASD.get(Mdl_Col_asduplicatas.cidedupli));
                        AHC.put(Mdl_Col_ahcontas.i_ahc_tip_lancto, 1);
                        
                        loc_erro = false;
                        if (!INCLUI_RESULT()) break;
                    }
                }
                
                // An "E" row uses customer credit, so it posts the face value as a debit against
                // the credit payee.
                if ((Globais.getInteger(Glo.CTA_SAIDA) != 0) && ASD.get(Mdl_Col_asduplicatas.ctipdupli).equals("E")) {
                    
                    LOC_CTA = Globais.getInteger(Glo.CTA_SAIDA);
                    
                    AHC = clearAHC();
                    
                    AHC.put(Mdl_Col_ahcontas.cobservacaohistorico, "Cli : " + ACL.get(Mdl_Col_aclientes.ccodigo) + " - " + ACL.get(Mdl_Col_aclientes.cnomecliente));
                    
                    AHC.put(Mdl_Col_ahcontas.cod_cli_his, ACL.get(Mdl_Col_aclientes.ccodigo));
                    AHC.put(Mdl_Col_ahcontas.cdatahistorico, ASD.get(Mdl_Col_asduplicatas.cdpadupli));
                    AHC.put(Mdl_Col_ahcontas.cdescricaohistorico, "UTILIZAÇÃO CRÉDITO NF N.o " + ASD.get(Mdl_Col_asduplicatas.cnotdupli) + " Ser. : " + ASD.get(Mdl_Col_asduplicatas.cserdupli) + " - Prest.: " + ASD.get(Mdl_Col_asduplicatas.cnprdupli));
                    
                    AFA.put(Mdl_Col_afavorecidos.ccodigofavorecido, Globais.getInteger(Glo.f_rec_cred));
                    AHC.put(Mdl_Col_ahcontas.cvalordebitohistorico, ASD.get(Mdl_Col_asduplicatas.cvprdupli));
                    
                    AHC.put(Mdl_Col_ahcontas.cidedupvenhist, ASD.get(Mdl_Col_asduplicatas.cidedupli));
                    AHC.put(Mdl_Col_ahcontas.i_ahc_tip_lancto, 1);
                    
                    loc_erro = false;
                    if (!INCLUI_RESULT()) break;
                }
            }

            // Only duplicates registered at SPC and not yet released there get a reversal record
            if (ASD.get(Mdl_Col_asduplicatas.cdtspcdupli).isEmpty() || 
                !ASD.get(Mdl_Col_asduplicatas.cbaispcdupli).isEmpty()) {
                
                continue;
            }
            
            query = new StringBuilder();

                query.append("INSERT INTO estornos ");

                query.append("SELECT NEXTVAL('seque_estornos'), ");

                    query.append("CURRENT_DATE, ");
                    query.append("CURRENT_TIME, ");

                    query.append(Globais.getString(Glo.OPERADOR)).append(", ");
                    // The user name is bound as a parameter, while the operator is concatenated
                    // directly into the SQL text.
                    query.append("?, ");

                    query.append("'ASDUPLICATAS', ");

                    query.append("CIdeDupli, ");

                    query.append("'Baixa de duplicata no SPC: ' || COALESCE(CNprDupli,0) || ' da Nota Fiscal: '");
                        query.append(" || COALESCE(CNotDupli,0) || ' Vencto: '");
                        query.append(" || coalesce(to_char(CVenDupli, 'DD/MM/YYYY'), '')");
                        query.append(" || ' Valor: ' || coalesce(CVprDupli, 0.00)");
                        query.append(" || ' Dt Pgto: ' || coalesce(to_char(CDpaDupli, 'DD/MM/YYYY'), '')");
                        query.append(" || ' Valor Pgto: ' || coalesce(CVpaDupli,0.00), "); 

                    query.append("CEmpDupli, ");

                    query.append("'F', ");

                    query.append("'Baixa SPC', ");

                    query.append("NULL ");

                query.append("FROM asduplicatas ");

                query.append("WHERE CIdeDupli = ").append(ASD.getInteger(Mdl_Col_asduplicatas.cidedupli));

            query.append(";");

            OmmegaLog.sql(query);

            try {
                
                Conexao.conectar();
                
                try(PreparedStatement statement = Conexao.getConnection().prepareStatement(query.toString())) {

                    statement.setString(1, Globais.getString(Glo.USUARIO));
                    statement.execute();
                
                }

            } catch (SQLException | NoQueryException ex) {
                    
                Conexao.rollback();
                MensagemConfirmacaoController.criar(getStage()).showAndWait(
                    "Problemas na atualização da Duplicata SPC\n\n"
                    + "\tNota Fiscal : " + ASD.get(Mdl_Col_asduplicatas.cnotdupli) + "\n\n"
                    + "\tSérie : " + ASD.get(Mdl_Col_asduplicatas.cserdupli) + "\n\n"
                    + "\tCliente : " + ACL.get(Mdl_Col_aclientes.cnomecliente) + "\n\n"
                    + "\tN.Pr. : " + ASD.get(Mdl_Col_asduplicatas.cnprdupli) + "\n\n"
                    + "\tVecimento : " + ASD.get(Mdl_Col_asduplicatas.cvendupli) + "\n\n"
                    + "\tValor : " + ASD.get(Mdl_Col_asduplicatas.cvprdupli) + "\n\n"
                    + "\tData Pagto : " + ASD.get(Mdl_Col_asduplicatas.cdpadupli) + "\n\n"
                    + "\tValor Pagto : " + ASD.get(Mdl_Col_asduplicatas.cvpadupli) + "\n\n"
                    + "\tEntre em Contato com a ACME-SOFT.",
                    ex);
                
                loc_retorno = 0;
                break;
            }
        }
        
        // Drops the leading " OR ".
        if (!GLO_EXT_RECE.isEmpty()) {
            
            // Drops the leading " OR "
            GLO_EXT_RECE = GLO_EXT_RECE.substring(4);
        }

        // When the parameter is 1, a separate screen collects the payment forms and decides
        // loc_retorno. The id passed to it is that of the last duplicate processed in the loop.
        if (Globais.getInteger(Glo.i_par_bai_rap_formas_pgto) == 1) {
            
            BaixaRecebimentoPrestacoesController.resetBaixaRecebimento();
            
            BaixaRecebimentoPrestacoesController baixaRecebimentoPrestacoesController = setTela(
                BaixaRecebimentoPrestacoesController.class, getStage(), false
            );
            baixaRecebimentoPrestacoesController.setBaixa(
                ASD.getInteger(Mdl_Col_asduplicatas.cidedupli),
                ((Model) tb_cliente.getSelectionModel().getSelectedItem()).get(Mdl_Col_aclientes.cnomecliente),
                0,
                9,
                0,
                GLO_PARA_TROCO, 
                QUE_BAIXAS
            );
            
            baixaRecebimentoPrestacoesController.start();
            baixaRecebimentoPrestacoesController.showAndWait();
            
            loc_retorno = baixaRecebimentoPrestacoesController.getLoc_retorno();
            
            if (loc_retorno != 0) {
                SEQ_i_seq_Ide_fin = baixaRecebimentoPrestacoesController.getI_seq_Ide_fin();
            }

        } else if (Globais.getInteger(Glo.CTA_DES_FPGTO) != 0) {

            // This branch posts one summary entry for the whole batch, linked to a new financial
            // transaction number. The category type of the cash payee decides whether the entry is
            // a credit total or a debit total.
            if (!seq_transacao_fin_insert()) {
                MensagemConfirmacaoController.criar(getStage())
                    .setIcone(TipoIcone.ERRO)
                    .showAndWait("Erro ao gerar nº transação.");
                loc_retorno = 0;
                
            } else {
                
                LOC_CTA = Globais.getInteger(Glo.CTA_DES_FPGTO);
                
                    try {
                        
                            Dao_Select select = new Dao_Select(Mdl_Tables.afavorecidos);
                                                select.addWhere(
                                                    null,
                                                    Mdl_Col_afavorecidos.ccodigofavorecido,
                                                    Tipo_Operacao.IGUAL,
                                                    Globais.getInteger(Glo.GF_REC_DIN)
                                                );

                        AFA = (Model) select.select().get(0);
                        
                    } catch (NoQueryException ex) {
                        
                        Conexao.rollback();
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(
                            "Problemas ao busca do favorecido\n\n"
                            + "\tNota Fiscal : " + ASD.get(Mdl_Col_asduplicatas.cnotdupli) + "\n\n"
                            + "\tSérie : " + ASD.get(Mdl_Col_asduplicatas.cserdupli) + "\n\n"
                            + "\tCliente : " + ACL.get(Mdl_Col_aclientes.cnomecliente) + "\n\n"
                            + "\tN.Pr. : " + ASD.get(Mdl_Col_asduplicatas.cnprdupli) + "\n\n"
                            + "\tVecimento : " + ASD.get(Mdl_Col_asduplicatas.cvendupli) + "\n\n"
                            + "\tValor : " + ASD.get(Mdl_Col_asduplicatas.cvprdupli) + "\n\n"
                            + "\tData Pagto : " + ASD.get(Mdl_Col_asduplicatas.cdpadupli) + "\n\n"
                            + "\tValor Pagto : " + ASD.get(Mdl_Col_asduplicatas.cvpadupli) + "\n\n"
                            + "\tEntre em Contato com a ACME-SOFT.",
                            ex
                        );
                        
                        // On a failed lookup, loc_retorno is set to 0 but execution continues, so
                        // the category lookup below still runs with the previous AFA.
                        loc_retorno = 0;
                    }
                    
                    try {
                        
                            Dao_Select select = new Dao_Select(Mdl_Tables.acategoria);
                                                select.addWhere(
                                                    null,
                                                    Mdl_Col_acategoria.ccodigocategoria,
                                                    Tipo_Operacao.IGUAL,
                                                    AFA.getInteger(Mdl_Col_afavorecidos.ccodcatefavo)
                                                );
                        ACA = (Model) select.select().get(0);

                    } catch (NoQueryException ex) {
                        
                        Conexao.rollback();
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(
                            "Problemas ao busca da categoria\n\n"
                            + "\tNota Fiscal : " + ASD.get(Mdl_Col_asduplicatas.cnotdupli) + "\n\n"
                            + "\tSérie : " + ASD.get(Mdl_Col_asduplicatas.cserdupli) + "\n\n"
                            + "\tCliente : " + ACL.get(Mdl_Col_aclientes.cnomecliente) + "\n\n"
                            + "\tN.Pr. : " + ASD.get(Mdl_Col_asduplicatas.cnprdupli) + "\n\n"
                            + "\tVecimento : " + ASD.get(Mdl_Col_asduplicatas.cvendupli) + "\n\n"
                            + "\tValor : " + ASD.get(Mdl_Col_asduplicatas.cvprdupli) + "\n\n"
                            + "\tData Pagto : " + ASD.get(Mdl_Col_asduplicatas.cdpadupli) + "\n\n"
                            + "\tValor Pagto : " + ASD.get(Mdl_Col_asduplicatas.cvpadupli) + "\n\n"
                            + "\tEntre em Contato com a ACME-SOFT.",
                            ex
                        );
                        
                        loc_retorno = 0;
                    }
                    
                    AHC = clearAHC();

                    // The credit and debit totals are kept with opposite signs ("E" amounts are
                    // subtracted), so Math.abs turns either one into a positive posting value.
                    if (ACA.get(Mdl_Col_acategoria.ctipocategoria).equals("C")) {
                        AHC.put(Mdl_Col_ahcontas.cvalorcreditohistorico, Math.abs(GLO_fgt_cre));
                        AHC.put(Mdl_Col_ahcontas.cdescricaohistorico, "RECEBIMENTO PRESTAÇÕES");
                    }
                     
                    if (ACA.get(Mdl_Col_acategoria.ctipocategoria).equals("D")) {
                        AHC.put(Mdl_Col_ahcontas.cvalordebitohistorico, Math.abs(GLO_fgt_deb));
                        AHC.put(Mdl_Col_ahcontas.cdescricaohistorico, "PGTO CREDITO PRESTAÇÕES");
                    }

                    AHC.put(Mdl_Col_ahcontas.i_ahc_ide_transacao_fin, SEQ_i_seq_Ide_fin);
                    AHC.put(Mdl_Col_ahcontas.cdatahistorico, loc_data.toString());
                    AHC.put(Mdl_Col_ahcontas.cobservacaohistorico, "Cli : " + ACL.get(Mdl_Col_aclientes.ccodigo) + " - " + ACL.get(Mdl_Col_aclientes.cnomecliente));
                    AHC.put(Mdl_Col_ahcontas.cod_cli_his, ACL.get(Mdl_Col_aclientes.ccodigo));
                    AHC.put(Mdl_Col_ahcontas.i_ahc_tip_lancto, 2);

                    loc_erro = false;
                    
                    // Only this branch sets loc_retorno to 1. Without a payment-form screen or a
                    // configured account, loc_retorno stays 0 and everything is rolled back below.
                    if (!INCLUI_RESULT()) {
                        loc_retorno = 0;

                    } else {
                        loc_retorno = 1;
                    }
            }
        }

        // Second pass, made only after a successful settlement: it stamps the financial
        // transaction number on each duplicate and on all of its account entries.
        if (loc_retorno == 1) {

            if (Globais.getInteger(Glo.CTA_DES_FPGTO) != 0) {
                    
                for(Integer QUE_IDE_DUP : listaMarcados.keySet()) {

                    Model ASD2;

                    try {
                        
                            Dao_Select select = new Dao_Select(Mdl_Tables.asduplicatas);
                                                select.addWhere(
                                                    null,
                                                    Mdl_Col_asduplicatas.cidedupli,
                                                    Tipo_Operacao.IGUAL,
                                                    QUE_IDE_DUP
                                                );

                        ASD = (Model) select.select().get(0);

                        ASD2 = new Model(ASD);

                    } catch (NoQueryException ex) {
                        
                        Conexao.rollback();
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(
                            "Problemas ao busca da duplicata\n\n"
                            + "\tNota Fiscal : " + ASD.get(Mdl_Col_asduplicatas.cnotdupli) + "\n\n"
                            + "\tSérie : " + ASD.get(Mdl_Col_asduplicatas.cserdupli) + "\n\n"
                            + "\tCliente : " + ACL.get(Mdl_Col_aclientes.cnomecliente) + "\n\n"
                            + "\tN.Pr. : " + ASD.get(Mdl_Col_asduplicatas.cnprdupli) + "\n\n"
                            + "\tVecimento : " + ASD.get(Mdl_Col_asduplicatas.cvendupli) + "\n\n"
                            + "\tValor : " + ASD.get(Mdl_Col_asduplicatas.cvprdupli) + "\n\n"
                            + "\tData Pagto : " + ASD.get(Mdl_Col_asduplicatas.cdpadupli) + "\n\n"
                            + "\tValor Pagto : " + ASD.get(Mdl_Col_asduplicatas.cvpadupli) + "\n\n"
                            + "\tEntre em Contato com a ACME-SOFT.",
                            ex
                        );
                        
                        loc_retorno = 0;
                        break;
                    }

                    ASD.put(Mdl_Col_asduplicatas.i_asd_ide_trans_fin, SEQ_i_seq_Ide_fin);

                    try {
                        
                            Dao_Update update = new Dao_Update(Mdl_Tables.asduplicatas);
                                       update.addWhere(
                                           null,
                                           Mdl_Col_asduplicatas.cidedupli,
                                           Tipo_Operacao.IGUAL,
                                           ASD.getInteger(Mdl_Col_asduplicatas.cidedupli)
                                       );
                            update.update2(ASD2, ASD);
                        
                    } catch (NoQueryException ex) {
                        Conexao.rollback();
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(
                            "Problemas na atualização da Duplicata\n\n"
                            + "\tNota Fiscal : " + ASD.get(Mdl_Col_asduplicatas.cnotdupli) + "\n\n"
                            + "\tSérie : " + ASD.get(Mdl_Col_asduplicatas.cserdupli) + "\n\n"
                            + "\tCliente : " + ACL.get(Mdl_Col_aclientes.cnomecliente) + "\n\n"
                            + "\tN.Pr. : " + ASD.get(Mdl_Col_asduplicatas.cnprdupli) + "\n\n"
                            + "\tVecimento : " + ASD.get(Mdl_Col_asduplicatas.cvendupli) + "\n\n"
                            + "\tValor : " + ASD.get(Mdl_Col_asduplicatas.cvprdupli) + "\n\n"
                            + "\tData Pagto : " + ASD.get(Mdl_Col_asduplicatas.cdpadupli) + "\n\n"
                            + "\tValor Pagto : " + ASD.get(Mdl_Col_asduplicatas.cvpadupli) + "\n\n"
                            + "\tEntre em Contato com a ACME-SOFT.",
                            ex);

                        loc_retorno = 0;
                        break;
                    }
                    
                    try {
                        
                        Model ahc = new Model(Mdl_Tables.ahcontas);
                              ahc.put(Mdl_Col_ahcontas.i_ahc_ide_transacao_fin, SEQ_i_seq_Ide_fin);
                        
                        Dao_Update update = new Dao_Update(Mdl_Tables.ahcontas);
                                   update.addWhere(
                                       null, 
                                       Mdl_Col_ahcontas.cidedupvenhist,
                                       Tipo_Operacao.IGUAL, 
                                       ASD.getInteger(Mdl_Col_asduplicatas.cidedupli)
                                   );
                        update.update(ahc);
                    } catch (NoQueryException ex) {
                        Conexao.rollback();
                        
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                        
                        loc_retorno = 0;
                        break;
                    }
                }
            }

            Loc_OK = true;

            if (Globais.getInteger(Glo.DIR_TRO) == 1) {
                Loc_OK = setTela(
                    FormaPagamentoVendaRapidaController.class, 
                    getStage(), 
                    false
                ).showAndWaitRetorno(GLO_PARA_TROCO);
            }

            // Runs only when at least one "S" or "E" row was settled, because the OR-list is used
            // as the WHERE clause.
            if (!GLO_EXT_RECE.isEmpty()) {

                try {

                    query = new StringBuilder();

                            query.append("SELECT CIdeDupli FROM ASDUPLICATAS");
                            query.append(" WHERE ");
                            query.append("(").append(GLO_EXT_RECE).append(")");
                            query.append(" AND");
                            query.append(" CDtSpcDupli IS NOT NULL");
                            query.append(" AND");
                            query.append(" CBaiSpcDupli IS NULL");
                            query.append(" ORDER BY CIdeDupli;");

                    OmmegaLog.sql(query);

                    Conexao.conectar();

                    try(
                        Statement statement = Conexao.getConnection().createStatement();
                        ResultSet resultSet = statement.executeQuery(query.toString())
                    ) {
                        resultSet.next();
                    }

                    if (Globais.getInteger(Glo.REC_EXT) != 3) {
                        
                    }

                } catch (SQLException | NoQueryException ex) {
                        Conexao.rollback();
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                        loc_retorno = 0;
                }
            }
        }
        
        selecionaCancelamento();

         query = new StringBuilder();

             query.append("UPDATE ");
             query.append("asduplicatas SET i_asd_seq_recibo = nextval('seque_recibo_duplicatas') ");
             // Gives each settled duplicate a receipt sequence number, using the same OR-list as
             // its WHERE clause; e.g. "CIdeDupli = 5 OR CIdeDupli = 9".
             query.append("WHERE ").append(GLO_EXT_RECE);

        query.append(";");

        OmmegaLog.sql(query);

        try(Statement statement = Conexao.getConnection().createStatement()) {

            statement.execute(query.toString());

        } catch(SQLException ex) {

            Conexao.rollback();
            MensagemConfirmacaoController.criar(getStage()).showAndWait(
                TipoMensagem.ERRO_ACESSAR_RECURSO,
                ex
            );
            return;
        }
       
        // The commit requires both a non-zero return from the settlement and confirmation from the
        // change screen; anything else falls through to the rollback and the resets below.
        if ((loc_retorno != 0) && Loc_OK == true) {
            
            try {
                // The receipt is printed only after the commit; an error while printing calls
                // rollback after the data has already been committed.
                Conexao.commit();
                
                imprimirRecibo(2, listaMarcados.values().toArray(new Model[listaMarcados.values().size()]));
                
            } catch (Exception e) {
                
                Conexao.rollback();
                MensagemConfirmacaoController.criar(getStage()).showAndWait(e);
                return;
            }

            Verifica_Pagamento();

            if (Verifica_Pagamento()) {
                
                if (EMPRESA.getInteger(Mdl_Col_tempresa.i_tem_divide_nota) != 0) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(
                        "Não foi possível abrir o relatório."
                    );
                }
            
            } else {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(
                    "Erro ao efetuar Baixa de Pagamento|"
                    + "Favor entrar em contato com o Suporte Acme Soft."
                );
            }
              
            ImprimeCancelamento();
              
        } else {

            // On failure the transaction is undone and the running totals are reset, so the next
            // attempt starts from zero.
            Conexao.rollback();
            
            REC_MARCADO = 0.0;
            JUR_MARCADO = 0.0;
            TOT_MARCADO = 0.0;

            GLO_EXT_RECE = "";
            GDM_PRE_PAGO = 0.0;
            GDM_TOT_PAGO = 0.0;
            GDM_JUR_PAGO = 0.0;
            GDM_DES_PAGO = 0.0;

            TOTAL_DUPLICATAS = 0.0;

            GLO_PARA_TROCO = 0.0;
            GLO_fgt_cre = 0.0;
            GLO_fgt_deb = 0.0;
            VALORESCRITO = "";

            Linha1Extenso = "";
            Linha2Extenso = "";
            ULTIMA = 0;         

            QUE_BAIXAS.clear();
        }

        // The change and credit/debit totals are cleared whether the settlement succeeded or
        // failed.
        GLO_PARA_TROCO = 0.0;
        GLO_fgt_cre = 0.0;
        GLO_fgt_deb = 0.0;

        // The marked set and its labels are cleared and the list is reloaded, so the next batch
        // never reuses these ids.
        limparMarcadas();
        limpaLabelMarcadas();
        attDuplicatas();
    }
}
