package br.com.meldevia.ommegaview.controller.notafiscal;

import br.com.meldevia.mkcode.models.Mdl_Col_ahcontas;
import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.mkcode.models.Mdl_Col_asduplicatas;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegavenda.Venda2Global;
import br.com.meldevia.ommegavenda.venda.estruturas.GrupoDadosNF;
import br.com.meldevia.ommegavenda.venda.estruturas.Grupo_Parcelas;
import br.com.meldevia.ommegavenda.venda.estruturas.operacao.TipoOperacao;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Utilitarios;
import java.util.List;
import javafx.fxml.FXML;

public class NotaFiscalController extends Controller {

    //Tab Principal
    @FXML private TextFieldValor<Integer> tf_operacao;
    @FXML private LabelValor<String> lb_operacao;

    @FXML private TextFieldValor<Integer> tf_mensagemBoleto;

    //TAB IMPORTAÇÃO E EXPORTAÇÃO

    @FXML private TextFieldValor<Integer> tf_exportacao;
    @FXML private MaterialButton btn_exportacao;
    @FXML private TextFieldValor<Integer> tf_importacao;
    @FXML private MaterialButton btn_importacao;
    @FXML private TextFieldValor<Integer> tf_importacao_NumeroDI;
    @FXML private ComboBoxValor<String,Integer> cb_importacao_viaTransporte;
    @FXML private CustomDatePicker dp_dataDi;
    @FXML private ComboBoxValor<String,Integer> cb_importacao_formaImportacao;
    @FXML private CustomDatePicker dp_dataDesembaraco;
    @FXML private TextFieldValor<Double> tf_valorAfrmm;
    @FXML private TextFieldValor<String> tf_importacao_cnpj;
    @FXML private ComboBoxValor<String,String> cb_importacao_uf;

    private Venda2Global Venda;


    private GrupoDadosNF GrupoDadosNF;
    private String nomeAntOperacao = "";
    private boolean calculaImpAproxOperacao = true;
    private int codAntOperacao = 0;
    private Model asaidas = new Model();

    /**
     * Builds an ahcontas entry for a sale but does not insert it; the caller must insert the
     * returned Model. The date and vendor come from the GrupoDadosNF field, not from the
     * parameters, so that field must be set before the call.
     */
    private Model insertAhcontas(Model asaidas, int pkAsaidas, int seqTransacaoFin, int codCategoriaFavorecido, Double valor, Grupo_Parcelas grupoParcelas, int codigoForma){
        Model ahcontas = new Model(Mdl_Tables.ahcontas);

        ahcontas.put(Mdl_Col_ahcontas.cparticiparesumos,       1);
        ahcontas.put(Mdl_Col_ahcontas.cdescricaohistorico,     "Venda N.F: "+asaidas.get(Mdl_Col_asaidas.cnotsaidas) + " - Emissor: "+asaidas.get(Mdl_Col_asaidas.csrisaidas));
        ahcontas.put(Mdl_Col_ahcontas.cobservacaohistorico,    asaidas.get(Mdl_Col_asaidas.cclisaidas)+" - "+asaidas.get(Mdl_Col_asaidas.nome_saidas));
        ahcontas.put(Mdl_Col_ahcontas.cod_cli_his,             asaidas.get(Mdl_Col_asaidas.cclisaidas));
        ahcontas.put(Mdl_Col_ahcontas.cvalorcreditohistorico,  valor);
        ahcontas.put(Mdl_Col_ahcontas.ccodigocontahistorico,   Globais.getInteger(Glo.i_par_cta_dest_fpgto));
        ahcontas.put(Mdl_Col_ahcontas.ccodigocategoriahistorico, codCategoriaFavorecido);
        ahcontas.put(Mdl_Col_ahcontas.ccodigofavorecidohistorico, codigoForma);
        ahcontas.put(Mdl_Col_ahcontas.cdatahistorico,          GrupoDadosNF.Data_Emissao);
        ahcontas.put(Mdl_Col_ahcontas.ccodigoemprehistorico,   Globais.getInteger(Glo.COD_EMPR));
        ahcontas.put(Mdl_Col_ahcontas.cidesaivenhist,          pkAsaidas);
        ahcontas.put(Mdl_Col_ahcontas.corigemcadastro,         "F");
        ahcontas.put(Mdl_Col_ahcontas.ctipolanc,               1);
        ahcontas.put(Mdl_Col_ahcontas.copcahis,                Globais.getInteger(Glo.OPERADOR));
        ahcontas.put(Mdl_Col_ahcontas.cuscahis,                Globais.getString(Glo.USUARIO));
        ahcontas.put(Mdl_Col_ahcontas.i_ahc_ide_transacao_fin, seqTransacaoFin);
        ahcontas.put(Mdl_Col_ahcontas.i_ahc_tip_lancto,        2);
        ahcontas.put(Mdl_Col_ahcontas.i_ahc_codigo_ven,        GrupoDadosNF.Codigo_Vendedor);
        ahcontas.put(Mdl_Col_ahcontas.cconferidohistorico,        "");
        ahcontas.put(Mdl_Col_ahcontas.ccontroletransferenciahistorico,        0);
        ahcontas.put(Mdl_Col_ahcontas.creferenciahistorico,                   "");
        ahcontas.put(Mdl_Col_ahcontas.cidedupvenhist,                         0);
        ahcontas.put(Mdl_Col_ahcontas.cideduphist,                            0);
        ahcontas.put(Mdl_Col_ahcontas.copathis,                               0);
        ahcontas.put(Mdl_Col_ahcontas.cusathis,                               "");
        ahcontas.put(Mdl_Col_ahcontas.i_ahc_ide_dividido,                     0);
        ahcontas.put(Mdl_Col_ahcontas.i_ahc_transferido,                      0);
        ahcontas.put(Mdl_Col_ahcontas.i_ahc_cod_dup_fat,                      0);
        ahcontas.put(Mdl_Col_ahcontas.s_ahc_numero_cheque,                    "");
        ahcontas.put(Mdl_Col_ahcontas.i_ahc_imp_vale_troca,                   0);
        ahcontas.put(Mdl_Col_ahcontas.cdocumentohistorico,                    "");
        ahcontas.put(Mdl_Col_ahcontas.i_ahc_contr_vale_compra,                0);
        ahcontas.put(Mdl_Col_ahcontas.s_ahc_agencia,                          "");
        ahcontas.put(Mdl_Col_ahcontas.s_ahc_numero_conta_banco,               "");


        // Every column is filled with a default above so that a row stays complete when no
        // installment group is given. These three fields are overwritten only when one is present,
        // so keep the defaults before this block.
        if(grupoParcelas != null){
            ahcontas.put(Mdl_Col_ahcontas.cdocumentohistorico,                    grupoParcelas.Documento);
            ahcontas.put(Mdl_Col_ahcontas.s_ahc_numero_conta_banco,               grupoParcelas.Conta);
            ahcontas.put(Mdl_Col_ahcontas.s_ahc_agencia,                          grupoParcelas.Agencia);
        }


        return ahcontas;
    }

    /**
     * Inserts one asduplicatas row for each installment in the sale's parcel queue, all linked to
     * the same saída key. An empty queue inserts nothing. Each row is inserted as the loop runs,
     * so if one insert throws, the earlier rows are already written and the exception reaches the
     * caller.
     */
    private void insertAsduplicatas(int pk) throws NoQueryException{
        // The double cast reinterprets the queue's element type so the loop can read
        // Grupo_Parcelas fields directly.
        for(Grupo_Parcelas Grupo_Parcelas : (List<Grupo_Parcelas>) (List) Venda.Get_Parcelas_Queue()){
            Model asduplicatas = new Model(Mdl_Tables.asduplicatas);
            asduplicatas.put(Mdl_Col_asduplicatas.cspcdupli,      0);
            asduplicatas.put(Mdl_Col_asduplicatas.ctpatldupli,    0);
            asduplicatas.put(Mdl_Col_asduplicatas.ctpincdupli,    0);
            asduplicatas.put(Mdl_Col_asduplicatas.ctpgdupli,      "");
            asduplicatas.put(Mdl_Col_asduplicatas.cisadupli,      pk);
            asduplicatas.put(Mdl_Col_asduplicatas.ctipdupli,      "S");
            // Note number, series and client come from the asaidas field, not from a parameter, so
            // that field must already hold the saved saída.
            asduplicatas.put(Mdl_Col_asduplicatas.cnotdupli,      asaidas.getInteger(Mdl_Col_asaidas.cnotsaidas));
            asduplicatas.put(Mdl_Col_asduplicatas.cserdupli,      asaidas.getInteger(Mdl_Col_asaidas.csrisaidas));
            asduplicatas.put(Mdl_Col_asduplicatas.cvprdupli,      Grupo_Parcelas.Valor_Parcela);
            asduplicatas.put(Mdl_Col_asduplicatas.cvendupli,      Grupo_Parcelas.Vencimento);
            asduplicatas.put(Mdl_Col_asduplicatas.cnprdupli,      Grupo_Parcelas.Numero);
            asduplicatas.put(Mdl_Col_asduplicatas.cclidupli,      asaidas.getInteger(Mdl_Col_asaidas.cclisaidas));

            asduplicatas.put(Mdl_Col_asduplicatas.corgdupli,       "F");
            asduplicatas.put(Mdl_Col_asduplicatas.copcdupli,       Globais.getInteger(Glo.OPERADOR));
            asduplicatas.put(Mdl_Col_asduplicatas.cuscdupli,       Globais.getString(Glo.USUARIO));
            asduplicatas.put(Mdl_Col_asduplicatas.chocdupli,       Utilitarios.getHoraAtual());
            asduplicatas.put(Mdl_Col_asduplicatas.cdtcdupli,       DataWrapper.getDataAtualToString());
            asduplicatas.put(Mdl_Col_asduplicatas.cempdupli,       Globais.getInteger(Glo.COD_EMPR));
            // The same boleto message from the screen is written to every installment of this
            // sale.
            asduplicatas.put(Mdl_Col_asduplicatas.cmsgdupli,       tf_mensagemBoleto.getValor());
            asduplicatas.put(Mdl_Col_asduplicatas.cfladupli,       "");
            asduplicatas.put(Mdl_Col_asduplicatas.cboldupli,       "");
            asduplicatas.put(Mdl_Col_asduplicatas.copadupli,       0);
            asduplicatas.put(Mdl_Col_asduplicatas.cusadupli,       "");
            asduplicatas.put(Mdl_Col_asduplicatas.log_permissoes,  "");
            asduplicatas.put(Mdl_Col_asduplicatas.obs_dupli,       "");
            asduplicatas.put(Mdl_Col_asduplicatas.i_asd_ide_trans_fin,0);
            asduplicatas.put(Mdl_Col_asduplicatas.i_asd_rem_env_eletronica,0);
            asduplicatas.put(Mdl_Col_asduplicatas.i_asd_rem_rec_eletronica,0);
            asduplicatas.put(Mdl_Col_asduplicatas.i_asd_numero_spc,0);
            asduplicatas.put(Mdl_Col_asduplicatas.s_asd_boleto_fatura, "");
            asduplicatas.put(Mdl_Col_asduplicatas.i_asd_codigo_emp_baixa,0);
            asduplicatas.put(Mdl_Col_asduplicatas.i_asd_seq_recibo,0);
            asduplicatas.put(Mdl_Col_asduplicatas.s_asd_linha_digitavel_boleto,"");
            asduplicatas.put(Mdl_Col_asduplicatas.s_asd_codigo_barras_boleto,"");
            asduplicatas.put(Mdl_Col_asduplicatas.i_asd_tipo_spc,0);

            // A new Dao per row, with cidedupli as the key column, lets the key be set on insert
            // instead of being filled here.
            Dao_Insert daoInsertDuplicatas = new Dao_Insert(Mdl_Tables.asduplicatas);
            daoInsertDuplicatas.setPrimaryKey(Mdl_Col_asduplicatas.cidedupli);
            daoInsertDuplicatas.insert(asduplicatas);
        }

    }

    /**
     * Returns false when there is no sale, so a missing sale never blocks changing the operation.
     */
    private boolean verificaSeExistemItensPassados(){
        if(Venda == null) return false;
        if(!Venda.Get_Itens_Queue().isEmpty()){
            return true;
        }
        return false;
    }

    /**
     * Applies the typed operation code to the sale. It is refused once any item has been added,
     * because items were already handled under the current operation. On any failure the message
     * is shown and tratarOperacao is called.
     */
    private void atualizaOperacao(){
        if(Venda == null) return;
        try {
            if(verificaSeExistemItensPassados()){
                MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.AVISO).showAndWait("Não é possível alterar o operador após passar um produto.");
                return;
            }

            // An operation code of 0 falls back to the previous operation
            if(tf_operacao.getValor() == 0){
                // Restores the last accepted code and description, so 0 means keep the current
                // operation rather than apply code 0.
                tf_operacao.setValor(codAntOperacao);
                lb_operacao.setValor(nomeAntOperacao);
            }

            Venda.Set_Dados_Operacao(tf_operacao.getValor());
            // The flag is true only when the operation's setting equals 0.
            calculaImpAproxOperacao = (Venda.getOperacao().getCalculaImpostoAProximado() == 0);
            System.out.println("CALCULA_IMPOSTO_OPERACAO: "+(Venda.getOperacao().getCalculaImpostoAProximado() == 0));
            // Must run after Set_Dados_Operacao, because it reads the operation's type from the
            // sale.
            controlaImportacaoExportacao();
            lb_operacao.setValor(Venda.getOperacao().getDescricao());

            // The previous values are saved only after every step above succeeds, so the 0
            // fallback always returns to the last operation that was fully applied.
            codAntOperacao = tf_operacao.getValor();
            nomeAntOperacao = lb_operacao.getValor();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.AVISO).showAndWait(ex);
            tratarOperacao();
        }
    }

    /**
     * Resets the import and export fields, then enables only those the current operation allows.
     * Switching operation therefore never leaves stale import or export data behind. Requires
     * Venda and its operation to be set.
     */
    private void controlaImportacaoExportacao(){
        tf_importacao.setDisable(true);
        btn_importacao.setDisable(true);
        tf_exportacao.setDisable(true);
        btn_exportacao.setDisable(true);
        cb_importacao_formaImportacao.setDisable(true);
        cb_importacao_viaTransporte.setDisable(true);
        //Importacao
        tf_importacao.setDisable(true);
        btn_importacao.setDisable(true);
        tf_importacao_NumeroDI.setDisable(true);
        tf_valorAfrmm.setDisable(true);
        dp_dataDi.setDisable(true);
        dp_dataDesembaraco.setDisable(true);
        tf_valorAfrmm.setDisable(true);
        tf_importacao_cnpj.setDisable(true);
        cb_importacao_uf.setDisable(true);

        //CLEAR IMPORTACAO
        tf_valorAfrmm.setValor(0.0);
        tf_importacao_NumeroDI.setValor(0);
        dp_dataDesembaraco.setValue(null);
        dp_dataDi.setValue(null);

        //CLEAR EXPORTACAO
        tf_exportacao.setValor(0);

        // desabilitar is called on the combo boxes in addition to setDisable above.
        cb_importacao_formaImportacao.desabilitar();
        cb_importacao_viaTransporte.desabilitar();
        cb_importacao_uf.desabilitar();

        // Import takes precedence: an import operation never enables the export fields, even when
        // its export flag is 1. The CNPJ and UF fields stay disabled for both types.
        if(Venda.getOperacao().getTipo() == TipoOperacao.IMPORTACAO){
            tf_importacao.setDisable(false);
            btn_importacao.setDisable(false);
            tf_importacao_NumeroDI.setDisable(false);
            tf_valorAfrmm.setDisable(false);
            dp_dataDi.setDisable(false);
            dp_dataDesembaraco.setDisable(false);
            cb_importacao_formaImportacao.setDisable(false);
            cb_importacao_viaTransporte.setDisable(false);
        }else if(Venda.getOperacao().getOperacaoExportacao() == 1){
            tf_exportacao.setDisable(false);
            btn_exportacao.setDisable(false);
        }

    }
}
