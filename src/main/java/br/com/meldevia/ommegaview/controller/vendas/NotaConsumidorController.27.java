package br.com.meldevia.ommegaview.controller.vendas;

import br.com.meldevia.classevenda.funcoes.venda.Grupo_Dados_NF;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Pagamentos;
import br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos;
import br.com.meldevia.mkcode.models.Mdl_Col_ahcontas;
import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegacontroller.core.Aplicacao;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegautil.documento.Cnpj;
import br.com.meldevia.ommegautil.documento.Uf;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.exception.OmmegaViewException;
import br.com.meldevia.sefazintegradorommega.main.SefazIntegradorOmmega;
import br.com.meldevia.sefazommega.json.RetornoJson;
import br.com.meldevia.sefazommega.models.TipoResposta;

import com.fincatto.documentofiscal.DFAmbiente;
import com.fincatto.documentofiscal.nfe400.classes.lote.envio.NFLoteIndicadorProcessamento;

import io.sentry.Sentry;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;

public class NotaConsumidorController extends Controller{
    private int codDav;
    private boolean davCarregada;
    private int codPreVenda;
    private boolean preVendaCarregada;
    private String csc;
    private int cscId;
    private Grupo_Dados_NF Grupo_Dados_NF;

    /**
     * This must run after setValoresRegistroAhcontas, because that method blanks the bank account
     * and document fields that this one fills with the card brand and authorization code.
     */
    private void setAhcontasTEF(Model ahcontas, Grupo_Pagamentos pagamento) {
        ahcontas.put(Mdl_Col_ahcontas.s_ahc_numero_conta_banco, pagamento.bandeira_tef);
        ahcontas.put(Mdl_Col_ahcontas.cdocumentohistorico, pagamento.autorizacao_tef);
    }

    /**
     * This builds an unsaved credit entry (tipo 1, receipt) for one payment of the sale, tied back
     * to the asaidas row through pkAsaidas and to the financial transaction through
     * seqTransacaoFin.
     */
    private Model setValoresRegistroAhcontas(Model asaidas, int pkAsaidas, int seqTransacaoFin, int codCategoriaFavorecido, double valor, int codigoForma) {
        Model ahcontas = new Model(Mdl_Tables.ahcontas);
        ahcontas.put(Mdl_Col_ahcontas.cparticiparesumos, 1);
        ahcontas.put(Mdl_Col_ahcontas.cdescricaohistorico, "Venda N.F: "+asaidas.get(Mdl_Col_asaidas.cnotsaidas)+" - Emissor: "+asaidas.get(Mdl_Col_asaidas.csrisaidas));
        ahcontas.put(Mdl_Col_ahcontas.cobservacaohistorico, asaidas.get(Mdl_Col_asaidas.cclisaidas)+" - "+asaidas.get(Mdl_Col_asaidas.nome_saidas));
        ahcontas.put(Mdl_Col_ahcontas.cod_cli_his, asaidas.get(Mdl_Col_asaidas.cclisaidas)); //Codigo cliente
        ahcontas.put(Mdl_Col_ahcontas.cvalorcreditohistorico, valor);
        ahcontas.put(Mdl_Col_ahcontas.ccodigocontahistorico, Globais.getInteger(Glo.i_par_cta_dest_fpgto));
        ahcontas.put(Mdl_Col_ahcontas.ccodigocategoriahistorico, codCategoriaFavorecido); // Codigo categoria Forma pagamento
        ahcontas.put(Mdl_Col_ahcontas.ccodigofavorecidohistorico, codigoForma); // Codigo Forma pagamento
        ahcontas.put(Mdl_Col_ahcontas.cdatahistorico, this.Grupo_Dados_NF.Data_Emissao); // Data emissao
        ahcontas.put(Mdl_Col_ahcontas.ccodigoemprehistorico, Globais.getInteger(Glo.COD_EMPR));
        ahcontas.put(Mdl_Col_ahcontas.cidesaivenhist, pkAsaidas); // Numero interno nota na tabela asaidas
        ahcontas.put(Mdl_Col_ahcontas.corigemcadastro, "F"); // Faturamento
        ahcontas.put(Mdl_Col_ahcontas.ctipolanc, 1); // Tipo do lancamento 1 - Recebimento(Credito) 2 - Pagamento(Debito).
        ahcontas.put(Mdl_Col_ahcontas.copcahis, Globais.getInteger(Glo.OPERADOR));
        ahcontas.put(Mdl_Col_ahcontas.cuscahis, Globais.getString(Glo.USUARIO));
        ahcontas.put(Mdl_Col_ahcontas.i_ahc_ide_transacao_fin, seqTransacaoFin);
        ahcontas.put(Mdl_Col_ahcontas.i_ahc_tip_lancto, 2);
        ahcontas.put(Mdl_Col_ahcontas.i_ahc_codigo_ven, this.Grupo_Dados_NF.Codigo_Vendedor);

        ahcontas.put(Mdl_Col_ahcontas.cconferidohistorico, ""); // 0 - Nao conferido, 1 - Conferido(Baixado).
        ahcontas.put(Mdl_Col_ahcontas.cdocumentohistorico, "");
        ahcontas.put(Mdl_Col_ahcontas.ccontroletransferenciahistorico, 0);
        ahcontas.put(Mdl_Col_ahcontas.creferenciahistorico, "");
        ahcontas.put(Mdl_Col_ahcontas.cidedupvenhist, 0); // Numero interno dav tabela duplicatas
        ahcontas.put(Mdl_Col_ahcontas.cideduphist, 0); // Numero interno dup tabela boletos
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

        return ahcontas;
    }

    /**
     * Only the requested column is loaded. A missing favored party is an error rather than a null
     * result, so callers always get a row.
     */
    private Model getValorTabelaAfavorecido(Mdl_Col_afavorecidos coluna, int codigoFavorecido) throws NoQueryException{
        Dao_Select selectFavorecido = new Dao_Select(Mdl_Tables.afavorecidos);
        selectFavorecido.addWhere(null, Mdl_Col_afavorecidos.ccodigofavorecido, Tipo_Operacao.IGUAL, codigoFavorecido);
        List<Model> listaSelectFavorecido = selectFavorecido.select(new Mdl_Col[]{coluna});

        if(listaSelectFavorecido.size() > 0){
            return listaSelectFavorecido.get(0);
        }else{
            throw new NoQueryException("Erro ao buscar favorecido do pagamento na tabela afavorecidos.\nNenhum favorecido encontrado.");
        }
    }

    /**
     * Each call draws a new batch number from a database function, so a retried send gets a
     * different batch id.
     */
    private String getLote() throws Exception {
        String idLote = null;
        String query = "SELECT inclui_sequencia_lote_nfe() AS i_tn_lote_nfe";
        PreparedStatement preparedStatement = Conexao.getConnection().prepareStatement(query);

        OmmegaLog.sql(preparedStatement);

        ResultSet resultSet = preparedStatement.executeQuery();

        if (resultSet.next()) {
            idLote = String.valueOf(resultSet.getInt(1));
        }

        resultSet.close();
        preparedStatement.close();

        // This is reached with null when the function returned no row, which is treated as an
        // error instead of sending without a batch id.
        if (StringUtils.isBlank(idLote)) {
            throw new OmmegaViewException("erro ao gerar ID lote.");
        }

        return idLote;
    }

    // emitir Nfce
    private boolean imprime(int idAsaidas){
        try{
            // The MEI application never contacts SEFAZ; it only generates the NSU and prints, with
            // no contingency and a duplicate id of 0.
            if (Aplicacao.getAplicacao().equals(Aplicacao.DEVOK_MEI)) {
                imprimirMEI(idAsaidas);
                return true;
            }

            // A value of 2 selects the in-process integrator. Any other value opens the events
            // screen instead.
            if (Globais.getInteger(Glo.i_tem_software_nfe) == 2) {
                return enviarNotaSefazOmmega(idAsaidas);
            } else {
                return enviarNotaEletronica(idAsaidas);
            }
        }catch (Exception ex){
            ex.printStackTrace();
            Sentry.captureException(ex);
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex.getMessage());
        }

        return false;
    }

    private void imprimirMEI(int idAsaidas) {
        geraNsu(idAsaidas);
        imprimeFormularios(idAsaidas, false, 0);
    }

    private boolean enviarNotaSefazOmmega(int idAsaidas) throws Exception {
        OmmegaLog.log(this.getClass().getClassLoader().getClass().getName());
        OmmegaLog.log(ClassLoader.getSystemClassLoader().getParent());

        SefazIntegradorOmmega integrador = new SefazIntegradorOmmega(
            new Cnpj(Globais.getString(Glo.CNPJ)),
            Uf.buscar(Globais.getString(Glo.s_tem_uf)),
            NFLoteIndicadorProcessamento.PROCESSAMENTO_SINCRONO,
            DFAmbiente.valueOfCodigo(String.valueOf(Globais.getInteger(Glo.i_tem_tipo_ambiente)))
        );
        String idLote = getLote();
        RetornoJson[] retornoJson = new RetornoJson[1];
        // The send runs off the calling thread so the waiting dialog can stay up; the result comes
        // back through the one-slot array because a lambda can only capture effectively final
        // locals. If the send throws, the slot stays null.
        CompletableFuture future = CompletableFuture.supplyAsync(()->{
            try {
                retornoJson[0] = integrador.enviar(idAsaidas, csc, cscId, idLote);
            } catch (Exception ex) {
                Sentry.captureException(ex);
                throw new RuntimeException(ex);
            }
            return true;
        });

        MensagemConfirmacaoController.criar(getStage()).showAndWait("Aguarde\n\nEnviando nota fiscal...", future);

        // A null result means the send threw or returned nothing. Either way the sale is reversed
        // rather than left half-issued.
        if(retornoJson[0] == null) {
            OmmegaLog.debug("Resposta inválida da comunicação com o SEFAZ.");
            estornoRejeicao(idAsaidas, "Resposta inválida da comunicação com o SEFAZ.");
            return false;
        } else {
            // Only an authorized status generates the NSU and prints. Any other status reverses
            // the sale and shows the returned reason.
            if(TipoResposta.status(retornoJson[0].getStatus()) == TipoResposta.AUTORIZADO) {
                geraNsu(idAsaidas);
                // A contingency flag of 1 is passed on so the forms are printed as issued in
                // contingency.
                imprimeFormularios(idAsaidas, retornoJson[0].getContingencia() == 1, integrador.getIdDuplicado());
            } else {
                OmmegaLog.debug("=====>", retornoJson[0].getMotivo());
                estornoRejeicao(idAsaidas, retornoJson[0].getMotivo());
                return false;
            }
        }

        return true;
    }

    private boolean enviarNotaEletronica(int idAsaidas) {
        EventosNotaEletronicaController eventosNota = setTela(EventosNotaEletronicaController.class, getStage(), true);
        eventosNota.geraNfce(idAsaidas);
        eventosNota.showAndWait();

        if(! eventosNota.excecoes()) {
            geraNsu(idAsaidas);
            imprimeFormularios(idAsaidas, eventosNota.isEmContingencia(), eventosNota.getIdDuplicado());
        } else {
            OmmegaLog.debug("=====>", eventosNota.excecoes());
            estornoRejeicao(idAsaidas, eventosNota.getErro());
            return false;
        }

        return true;
    }

    /**
     * The transaction is reversed first, then the DAV and pre-sale are marked unbilled again so
     * they can be billed once more. Only the ones loaded into this screen are touched.
     */
    private void estornoRejeicao(int idAsaidas, String mensagemErro){
        try{
            try(PreparedStatement statement = Conexao.get("SELECT estorna_transacao(?, 'Estorno de NFCe Rejeitada', 'R');");) {
                statement.setObject(1, idAsaidas);
                OmmegaLog.sql(statement);
                statement.execute();
            }

            if(davCarregada){
                try(PreparedStatement statement = Conexao.get("UPDATE davs SET i_dve_faturada = 0 WHERE i_dve_codigo = ?;");) {
                    statement.setObject(1, codDav);
                    OmmegaLog.sql(statement);
                    statement.execute();
                }
            }

            if(preVendaCarregada){
                try(PreparedStatement statement = Conexao.get("UPDATE pre_vendas SET i_pvd_faturada = 0 WHERE i_pvd_codigo = ?;");) {
                    statement.setObject(1, codPreVenda);
                    OmmegaLog.sql(statement);
                    statement.execute();
                }
            }

            MensagemConfirmacaoController.criar(getStage()).showAndWait("A nota fiscal foi estornada por problemas na conexão.\n\n\n"+ mensagemErro);
        }catch (Exception ex){
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }
}
