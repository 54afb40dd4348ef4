package br.com.meldevia.ommegaview.controller.clientes;
import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_asduplicatas;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.utilformatavalida.Formatacao;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javafx.fxml.FXML;

public class RecebimentoPrestacoesController extends Controller {

    @FXML
    private CustomTableView<Model> tb_cliente;

    private Map<Integer, Model> listaMarcados;
    private Model EMPRESA;
    private Model ASD;
    private Model ACL;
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
    private List<int[]> QUE_BAIXAS;
    private boolean Loc_OK, loc_erro;
    private int loc_retorno;
    private int ULTIMA = 0, LOC_MAN = 0;
    private int CTA_ABERTAS;
    private String VALORESCRITO = "";
    private double REC_MARCADO;
    private double JUR_MARCADO;
    private double TOT_MARCADO;
    private double TOTAL_DUPLICATAS = 0.0;
    private StringBuilder query;

    private void handleBaixasDetalhadaMarcadas() {
        
        loc_erro = false;
        
        if (!checaContas()) {
            return;
        }
        
        GLO_PARA_TROCO = 0;
        GLO_fgt_cre = 0;
        GLO_fgt_deb = 0;
        GLO_EXT_RECE = "";

        GDM_PRE_PAGO = 0;
        GDM_TOT_PAGO = 0;
        GDM_JUR_PAGO = 0;
        GDM_DES_PAGO = 0;

        TOTAL_DUPLICATAS = 0;
        GLO_PARA_TROCO = 0;
        GLO_fgt_cre = 0;
        GLO_fgt_deb = 0;

        this.VALORESCRITO = "";
        this.Linha1Extenso = "";
        this.Linha2Extenso = "";
        this.ULTIMA = 0;

        // Nenhuma prestação marcada
        if (listaMarcados.isEmpty()) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Não há prestações marcadas para baixar.");

            return;

        }

        // ======================================================================
        // Controle de acesso
        // ======================================================================
        this.loc_retorno = 0;

        try {
            Conexao.begin();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage())
                    .setIcone(TipoIcone.ERRO)
                    .showAndWait("Erro ao iniciar transação.");

            return;
        }

        // Builds "CIdeDupli = a OR CIdeDupli = b ..." from the marked keys; each key is prefixed
        // with " OR ", so the leading four characters are cut off afterwards. Example: keys 7 and
        // 9 give " OR CIdeDupli = 7 OR CIdeDupli = 9", trimmed to "CIdeDupli = 7 OR CIdeDupli =
        // 9".
        for (Integer key : listaMarcados.keySet()) {
            this.GLO_EXT_RECE += " OR CIdeDupli = " + key;
        }

        // Guard for the substring; the emptiness check above means this is non-empty here whenever
        // keys are marked.
        if (!GLO_EXT_RECE.isEmpty()) {
            GLO_EXT_RECE = GLO_EXT_RECE.substring(4);
        }

        query = new StringBuilder();
        query.append("SELECT ");
        query.append("CIdeDupli ");
        query.append("FROM asduplicatas ");
        query.append("WHERE ").append(GLO_EXT_RECE).append(" ");
        // NOWAIT makes the row lock fail at once instead of blocking when another station holds
        // any of the marked duplicatas; that failure lands in the catch below, which rolls back
        // and reports concurrent editing.
        query.append("FOR UPDATE OF asduplicatas NOWAIT");
        query.append(";");
        
        OmmegaLog.sql(query);

        // A failed connect only shows a message and does not return; execution continues to the
        // lock statement below.
        try {
            Conexao.conectar();
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }

        try (Statement statement = Conexao.getConnection().createStatement()) {
            statement.execute(query.toString());
        } catch (SQLException ex) {
            Conexao.rollback();

            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Erro selecionar ASDUPLICATAS!\n"
                            + "\n"
                            + "A(s) duplicata(s) selecionada(s) pode(m) estar sendo alterada(s) por outra estação!\n", ex);

            return;
        }

        // The same field is reused to collect only the duplicatas actually settled in the loop,
        // for the receipt sequence update.
        this.GLO_EXT_RECE = "";

        int contUltima = 0;

        BaixaRecebimentoPrestacoesController.resetBaixaRecebimento();

        for (Integer QUE_IDE_DUP : listaMarcados.keySet()) {

            contUltima++;

            ASD = listaMarcados.get(QUE_IDE_DUP);

            try {
                Dao_Select select = new Dao_Select(Mdl_Tables.asduplicatas);
                select.addWhere(null, Mdl_Col_asduplicatas.cidedupli, Tipo_Operacao.IGUAL, QUE_IDE_DUP);
                // A missing row makes get(0) throw IndexOutOfBoundsException, handled below with a
                // rollback.
                Model model = (Model) select.select(new Mdl_Col[]{Mdl_Col_asduplicatas.cdpadupli}).get(0);

                // A non-empty payment date means another station already settled this duplicata
                // after it was marked, so the whole batch is rolled back.
                if (!model.get(Mdl_Col_asduplicatas.cdpadupli).isEmpty()) {
                    Conexao.rollback();

                    MensagemConfirmacaoController.criar(getStage())
                            .showAndWait("Baixa de prestação não pode ser executada.\n"
                                    + "Duplicata já baixada por outra estação.");

                    return;

                }
            } catch (IndexOutOfBoundsException ex) {
                Conexao.rollback();

                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait("Erro ao ler registro na tabela asduplicatas.", ex);

                return;
            } catch (NoQueryException ex) {
                Conexao.rollback();

                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait("Erro ao executar consulta na tabela asduplicatas.", ex);

                loc_retorno = 0;

                return;
            }

            // Entries with a nonzero paid value are skipped without opening the settlement screen
            // and are not counted in the totals.
            if (ASD.getDouble(Mdl_Col_asduplicatas.cvpadupli) != 0) {
                continue;
            }

            // ULTIMA is raised only when the last marked key is reached, so the settlement screen
            // knows it handles the final item; counting includes skipped entries.
            if (contUltima == listaMarcados.size()) {
                this.ULTIMA = 1;
            }

            LOC_MAN = 1;

            BaixaRecebimentoPrestacoesController baixaRecebimentoPrestacoesController = setTela(BaixaRecebimentoPrestacoesController.class,
                    getStage(),
                    false);

            baixaRecebimentoPrestacoesController.setBaixa(ASD.getInteger(Mdl_Col_asduplicatas.cidedupli),
                    tb_cliente.getSelectionModel().getSelectedItem().get(Mdl_Col_aclientes.cnomecliente),
                    CTA_ABERTAS,
                    LOC_MAN,
                    ULTIMA,
                    0.0,
                    QUE_BAIXAS);

            baixaRecebimentoPrestacoesController.start();

            // Blocks until the user closes the settlement screen; its return code decides whether
            // the batch goes on.
            baixaRecebimentoPrestacoesController.showAndWait();

            loc_retorno = baixaRecebimentoPrestacoesController.getLoc_retorno();

            // A zero return code means the user cancelled; leaving the loop here makes the
            // rollback below undo every settlement made so far in this batch.
            if (loc_retorno == 0) {
                break;
            }

            // Relê a duplicata após a baixa
            try {
                // Reloads the row so the totals use the values written by the settlement screen,
                // not the values captured when it was marked.
                Dao_Select select = new Dao_Select(Mdl_Tables.asduplicatas);
                select.addWhere(null, Mdl_Col_asduplicatas.cidedupli, Tipo_Operacao.IGUAL, QUE_IDE_DUP);
                ASD = (Model) select.select().get(0);
            } catch (NoQueryException ex) {
                Conexao.rollback();

                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait("Problemas na busca da duplicata:"
                                + "Nota Fiscal: " + ASD.get(Mdl_Col_asduplicatas.cnotdupli)
                                + "Série: " + ASD.get(Mdl_Col_asduplicatas.cserdupli)
                                + "Cliente: " + ACL.get(Mdl_Col_aclientes.cnomecliente)
                                + "N.Pr.: " + ASD.get(Mdl_Col_asduplicatas.cnprdupli)
                                + "Vecimento: " + Formatacao.DATA_PARA_DD_MM_AAAA.formata(ASD.get(Mdl_Col_asduplicatas.cvendupli))
                                + "Valor: " + Formatacao.REAIS.formata(ASD.get(Mdl_Col_asduplicatas.cvprdupli))
                                + "Data Pagto: " + Formatacao.DATA_PARA_DD_MM_AAAA.formata(ASD.get(Mdl_Col_asduplicatas.cdpadupli))
                                + "Valor Pagto: " + Formatacao.REAIS.formata(ASD.get(Mdl_Col_asduplicatas.cvpadupli))
                                + "Entre em Contato com a EXEMPLO-SISTEMAS", ex);

                loc_retorno = 0;

                break;
            }

            // Only types "S" and "E" add to the totals and receive a receipt sequence number.
            if (ASD.get(Mdl_Col_asduplicatas.ctipdupli).equals("S")
                    || ASD.get(Mdl_Col_asduplicatas.ctipdupli).equals("E")) {

                // * BUSCO TOTAIS DE JURO, DESCONTO, VALOR PREVISTO... 
                GDM_PRE_PAGO += ASD.getDouble(Mdl_Col_asduplicatas.cvprdupli);
                GDM_TOT_PAGO += ASD.getDouble(Mdl_Col_asduplicatas.cvpadupli);
                GDM_JUR_PAGO += ASD.getDouble(Mdl_Col_asduplicatas.cjurdupli);
                GDM_DES_PAGO += ASD.getDouble(Mdl_Col_asduplicatas.cdesdupli);

                this.GLO_EXT_RECE += " OR CIdeDupli = " + QUE_IDE_DUP;

                this.TOTAL_DUPLICATAS++;
            }

        }

        if (!GLO_EXT_RECE.isEmpty()) {
            GLO_EXT_RECE = GLO_EXT_RECE.substring(4);

            query = new StringBuilder();
            query.append("UPDATE ");
            query.append("asduplicatas ");
            // Each settled duplicata gets its own NEXTVAL; sequence values are not reverted by the
            // rollback, so a cancelled batch leaves gaps in the sequence.
            query.append("SET i_asd_seq_recibo = NEXTVAL('seque_recibo_duplicatas') ");
            query.append("WHERE ").append(GLO_EXT_RECE).append(";");

            OmmegaLog.sql(query);

            try {

                Conexao.conectar();

                try (Statement statement = Conexao.getConnection().createStatement()) {
                    statement.execute(query.toString());
                }

            } catch (NoQueryException | SQLException ex) {
                // Forcing the return code to zero sends the flow into the rollback branch even
                // though the user finished every settlement.
                this.loc_retorno = 0;

                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
            }
        }

        // Runs before the commit or rollback decision, so it sees the state inside the open
        // transaction.
        selecionaCancelamento();

        // Rollback path: undoes the locks and all settlements, and clears every accumulator so the
        // next run starts from zero.
        if (loc_retorno == 0) {
            Conexao.rollback();
            
            REC_MARCADO = 0;
            JUR_MARCADO = 0;
            TOT_MARCADO = 0;
            GLO_EXT_RECE = "";
            GDM_PRE_PAGO = 0;
            GDM_TOT_PAGO = 0;
            GDM_JUR_PAGO = 0;
            GDM_DES_PAGO = 0;
            TOTAL_DUPLICATAS = 0;
            GLO_PARA_TROCO = 0;
            GLO_fgt_cre = 0;
            GLO_fgt_deb = 0;
            VALORESCRITO = "";
            Linha1Extenso = "";
            Linha2Extenso = "";
            ULTIMA = 0;
            QUE_BAIXAS = new ArrayList<>();

        } else {
            // Commit happens before the receipt is printed, so a printing failure does not undo
            // the settlements.
            Conexao.commit();

            imprimirRecibo(2, listaMarcados.values().toArray(new Model[listaMarcados.values().size()]));

            Loc_OK = true;

            if (Verifica_Pagamento()) {

                // The report message appears only when the company divides the invoice; otherwise
                // a successful payment check shows nothing.
                if (EMPRESA.getInteger(Mdl_Col_tempresa.i_tem_divide_nota) != 0) {
                    MensagemConfirmacaoController.criar(getStage())
                            .showAndWait("Não foi possível abrir o relatório.");
                }

            } else {
                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait("Erro ao efetuar Baixa de Pagamento.\n"
                                + "Favor entrar em contato com o Suporte Exemplo Sistemas.");
            }

            ImprimeCancelamento();

        }

        // Reset on both paths so change and credit/debit values never leak into the next batch.
        GLO_PARA_TROCO = 0;
        GLO_fgt_cre = 0;
        GLO_fgt_deb = 0;

        // Limpando Variáveis de uso geral 
        limparMarcadas();
        
        limpaLabelMarcadas();

        attDuplicatas();

    }

}
