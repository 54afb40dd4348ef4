package br.com.meldevia.ommegaview.controller.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_ahcontas;
import br.com.meldevia.mkcode.models.Mdl_Col_asduplicatas;
import br.com.meldevia.mkcode.models.Mdl_Col_seq_transacao_fin;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.ConfiguracaoNFeIni;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;

public class RecebimentoPrestacoesController extends Controller {

    
    @FXML
    private CheckBox chb_calcular_totais; 
    
    @FXML
    private RadioButton rb_em_aberto; 
    
    @FXML
    private RadioButton rb_pagas; 
    
    @FXML
    private RadioButton rb_todas; 
    
    @FXML
    private Label lb_marcadas; 
    
    @FXML
    private Label lb_juros_marc; 
    
    @FXML
    private Label lb_receber_mac; 
    
    @FXML
    private Label lb_credito_marc; 
    
    @FXML
    private Label lb_saldo; 
    
    @FXML
    private CustomTableView<Model> tb_duplicatas; 
   
    @FXML
    private Label lb_label_prestacoes_a_vencer;

    @FXML
    private Label lb_prestacoes_a_vencer;

    @FXML
    private Label lb_label_prestacoes_a_receber;

    @FXML
    private Label lb_prestacoes_a_receber;

    @FXML
    private Label lb_label_prestacoes_vencidas;

    @FXML
    private Label lb_prestacoes_vencidas;

    @FXML
    private Label lb_label_juros_a_receber;

    @FXML
    private Label lb_juros_a_receber;

    @FXML
    private Label lb_label_prestacoes_pagas;

    @FXML
    private Label lb_prestacoes_pagas;

    @FXML
    private Label lb_label_total_a_receber;

    @FXML
    private Label lb_total_a_receber;

    @FXML
    private TextFieldValor<String> tf_observacao;

    @FXML
    private MaterialButton btn_salvar_observacao;

    @FXML
    private MaterialButton btn_baixa_pg;

    @FXML
    private MaterialButton btn_baixas_detalhada_marcadas;

    @FXML
    private MaterialButton btn_baixas_rapida_marcadas;

    @FXML
    private MaterialButton btn_extrato; 
    
    @FXML
    private MaterialButton btn_recibo; 

    @FXML
    private MaterialButton btn_detalhe_nf;

    @FXML
    private MaterialButton btn_auditoria;

    private Map<Integer,Model> listaMarcados;
    private Model AHC;
    private int SEQ_i_seq_Ide_fin;

    /**
     * Selected status filter, kept in step with the radio buttons by attRadioButton: 0 means open
     * only, 1 means all, 2 means paid only. If no button is selected, the previous value is kept.
     */
    private int FILTRO_PREST = 0;
    
    
    private void attRadioButton(){
        
        if(rb_em_aberto.isSelected()) FILTRO_PREST = 0;
        
        else if(rb_todas.isSelected()) FILTRO_PREST = 1; 
        
        else if(rb_pagas.isSelected()) FILTRO_PREST = 2; 
        
        
        // Marks are cleared before the list is reloaded. A marked entry could otherwise point at a
        // row that the new filter no longer shows.
        this.limparMarcadas();
        
        this.attDuplicatas();
        
        // Selects the first row after reloading, so the other actions start from a known row. On
        // an empty table nothing gets selected.
        tb_duplicatas.getSelectionModel().select(0);//coloca o ponteiro no primeiro
        
        
        // Labels are updated last, because their visibility depends on the filter just applied.
        this.controlarLabels();
    }
    
    
    /**
     * Inserts an empty row into seq_transacao_fin only to get the generated key. The key is stored
     * in SEQ_i_seq_Ide_fin. On failure the method returns false and the field keeps its previous
     * value, so callers must check the result before using it.
     */
    private boolean seq_transacao_fin_insert()
    {
        Model mdl_seq_transacao_fin = new Model(Mdl_Tables.seq_transacao_fin);
        
        try 
        {
            Dao_Insert insert = new Dao_Insert(Mdl_Tables.seq_transacao_fin);
            insert.setPrimaryKey(Mdl_Col_seq_transacao_fin.i_seq_ide_fin);

            SEQ_i_seq_Ide_fin = insert.insert(mdl_seq_transacao_fin);
        } 
        
        catch (NoQueryException ex) 
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * Sets every optional ahcontas column to 0 or an empty string again before the insert. Any
     * value a caller put in these columns is overwritten, including i_ahc_tip_lancto. The method
     * returns true even when the insert fails; the error is only shown to the user.
     */
    private boolean AHCONTAS_insert()
    {
        AHC.put(Mdl_Col_ahcontas.ccontroletransferenciahistorico, 0);
        AHC.put(Mdl_Col_ahcontas.cidesaivenhist, 0);
        AHC.put(Mdl_Col_ahcontas.cideduphist, 0);
        AHC.put(Mdl_Col_ahcontas.copathis, 0);
        AHC.put(Mdl_Col_ahcontas.i_ahc_ide_dividido, 0);
        AHC.put(Mdl_Col_ahcontas.i_ahc_transferido, 0);
	    AHC.put(Mdl_Col_ahcontas.i_ahc_cod_dup_fat, 0);
        AHC.put(Mdl_Col_ahcontas.i_ahc_imp_vale_troca, 0);
        AHC.put(Mdl_Col_ahcontas.i_ahc_contr_vale_compra, 0);
        
        AHC.put(Mdl_Col_ahcontas.cconferidohistorico, "");
        AHC.put(Mdl_Col_ahcontas.i_ahc_tip_lancto, 0);
        AHC.put(Mdl_Col_ahcontas.cdocumentohistorico, "");
        AHC.put(Mdl_Col_ahcontas.creferenciahistorico, "");
        AHC.put(Mdl_Col_ahcontas.cusathis, "");
        AHC.put(Mdl_Col_ahcontas.s_ahc_numero_conta_banco, "");
        AHC.put(Mdl_Col_ahcontas.s_ahc_agencia, "");
        AHC.put(Mdl_Col_ahcontas.s_ahc_numero_cheque, "");
        
        try{
            
            Dao_Insert insert = new Dao_Insert(Mdl_Tables.ahcontas);
            insert.setPrimaryKey(Mdl_Col_ahcontas.idhistorico);
            insert.insert(AHC);
            
        }
        catch(NoQueryException ex){
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        return true;
        
    }
    
    /**
     * Starts a new ahcontas record with the same defaults that AHCONTAS_insert writes. The record
     * is kept in the AHC field and also returned, so callers can fill the remaining columns before
     * inserting.
     */
    private Model clearAHC(){
        AHC = new Model(Mdl_Tables.ahcontas);

        AHC.put(Mdl_Col_ahcontas.ccontroletransferenciahistorico, 0);
        AHC.put(Mdl_Col_ahcontas.cidesaivenhist, 0);
        AHC.put(Mdl_Col_ahcontas.cideduphist, 0);
        AHC.put(Mdl_Col_ahcontas.copathis, 0);

        AHC.put(Mdl_Col_ahcontas.i_ahc_ide_dividido, 0);
        AHC.put(Mdl_Col_ahcontas.i_ahc_transferido, 0);

        AHC.put(Mdl_Col_ahcontas.i_ahc_cod_dup_fat, 0);
        AHC.put(Mdl_Col_ahcontas.i_ahc_imp_vale_troca, 0);
        AHC.put(Mdl_Col_ahcontas.i_ahc_contr_vale_compra, 0);

        AHC.put(Mdl_Col_ahcontas.cconferidohistorico, "");

        AHC.put(Mdl_Col_ahcontas.i_ahc_tip_lancto, 0);

        AHC.put(Mdl_Col_ahcontas.cdocumentohistorico, "");
        AHC.put(Mdl_Col_ahcontas.creferenciahistorico, "");
        AHC.put(Mdl_Col_ahcontas.cusathis, "");

        AHC.put(Mdl_Col_ahcontas.s_ahc_numero_conta_banco, "");

        AHC.put(Mdl_Col_ahcontas.s_ahc_agencia, "");
        AHC.put(Mdl_Col_ahcontas.s_ahc_numero_cheque, "");
        
        return AHC;
    }

    /**
     * Writes the observation text to the selected duplicate only, matched by cidedupli. Nothing
     * happens if no row is selected.
     */
    private void handleSalvarObservacao() {
        Model mdl = tb_duplicatas.getSelectionModel().getSelectedItem();
        if(mdl == null) return;
        
        Model m = new Model(Mdl_Tables.asduplicatas);
        m.put(Mdl_Col_asduplicatas.obs_dupli, this.tf_observacao.getText());
        Dao_Update update = new Dao_Update(Mdl_Tables.asduplicatas);
        update.addWhere(null, Mdl_Col_asduplicatas.cidedupli, Tipo_Operacao.IGUAL, mdl.getInteger(Mdl_Col_asduplicatas.cidedupli));
        try {
            update.update(m);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        
        OmmegaLog.debug("Teste"); 
        // The list is reloaded and the field is locked even when the update failed, so the screen
        // always returns to read-only mode.
        this.attDuplicatas();
        tf_observacao.setDisable(true);
        btn_salvar_observacao.setDisable(true);
    }
    
    /**
     * Switches the observation field between read-only and editable. The save button is enabled
     * only while editing, and entering edit mode selects the current text so it can be typed over.
     */
    private void handleAlterarObservacao() {
        if(tf_observacao.isDisabled())
        {
            tf_observacao.setDisable(false);
            btn_salvar_observacao.setDisable(false);
            tf_observacao.requestFocus();
            tf_observacao.selectAll();
        }
        else
        {
            tf_observacao.setDisable(true);
            btn_salvar_observacao.setDisable(true);
        }
    }
    
    /**
     * Asks which report layout to print. If the dialog closes without either choice, relatorio
     * stays empty and is still passed on. The duplicates array must not be empty, because
     * duplicatas[0] is read on every path.
     */
    private void imprimirRecibo(int tipo_pagamento, Model... duplicatas)
    {        
        String relatorio = "";   
        TipoBotao.CUSTOM_1.setTexto("Jato de Tinta");
        TipoBotao.CUSTOM_2.setTexto("Não Fiscal");
        switch(MensagemConfirmacaoController.criar(getStage()).showAndWait("Escolha um relatório:",TipoBotao.CUSTOM_1, TipoBotao.CUSTOM_2))
        {
            case CUSTOM_1:
                relatorio = "PRE-ReciboPrestacao"; 
                break;
            case CUSTOM_2:
                relatorio = "PRE-ReciboPrestacao-Nao-Fiscal"; 
                break;
        }

        int juntoOuSeparado = 0;
        OmmegaLog.debug(duplicatas.length);
        // The joint or separate question is asked only for more than one duplicate. A single
        // duplicate always prints as a separate receipt (mode 2).
        if(duplicatas.length > 1){
            TipoBotao.CUSTOM_1.setTexto("Único");
            TipoBotao.CUSTOM_2.setTexto("Separados");
            switch(MensagemConfirmacaoController.criar(getStage()).showAndWait("Imprimir duplicatas em um único relatório ou separadamente.",TipoBotao.CUSTOM_1, TipoBotao.CUSTOM_2))
            {
                case CUSTOM_1:
                    juntoOuSeparado = 1;
                    // A joint receipt is printed from the first duplicate only. The report then
                    // uses that duplicate's financial transaction id to gather the others, which
                    // assumes all of them share one transaction.
                    this.imprimirRecibo(relatorio, duplicatas[0], tipo_pagamento, juntoOuSeparado);
                    break;
                case CUSTOM_2:
                    juntoOuSeparado = 2;
                    for(Model duplicata : duplicatas){
                        this.imprimirRecibo(relatorio, duplicata, tipo_pagamento, juntoOuSeparado);
                    }
                    break;
            }
        } else {
            juntoOuSeparado = 2;
            this.imprimirRecibo(relatorio, duplicatas[0], tipo_pagamento, juntoOuSeparado);
        }
    }
    
    /**
     * juntoOuSeparado 1 prints by financial transaction and sends ideCideDupli = 0. Any other
     * value prints one duplicate and sends ideTransacaoFin = 0. The report receives exactly one of
     * the two ids as non-zero.
     */
    private void imprimirRecibo(String relatorio, Model duplicata, int tipo_pagamento, int juntoOuSeparado)
    {  
        int juntoSeparado = juntoOuSeparado;
 
        Map<String, Object> parametros = new HashMap<String, Object>(); 
        
        if(juntoSeparado == 1)
        {
            int batatinha = 0;
            try
            {
                // Reads i_asd_ide_trans_fin from the database instead of from the row model,
                // because the table rows may not hold that column.
                batatinha = SelectFactory.createSelect(Mdl_Col_asduplicatas.cidedupli, duplicata.getInteger(Mdl_Col_asduplicatas.cidedupli),
                            new Mdl_Col[]{Mdl_Col_asduplicatas.i_asd_ide_trans_fin}).getInteger(Mdl_Col_asduplicatas.i_asd_ide_trans_fin);
                
            }
            catch(Exception ex){
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO,ex);
                // Nothing is printed if the transaction id can't be read.
                return;
            }
            
            OmmegaLog.debug("ideTransacaoFin", batatinha);
            parametros.put("ideTransacaoFin", batatinha);
            parametros.put("ideCideDupli", 0);
        } else {
            OmmegaLog.debug("ideCideDupli",duplicata.getInteger(Mdl_Col_asduplicatas.cidedupli));
            parametros.put("ideCideDupli", duplicata.getInteger(Mdl_Col_asduplicatas.cidedupli));
            parametros.put("ideTransacaoFin", 0);
        }
        parametros.put("codcliente", duplicata.getInteger(Mdl_Col_asduplicatas.cclidupli));
        parametros.put("emp", Globais.getInteger(Glo.GCEMP));
        parametros.put("tipoprest", tipo_pagamento);
        
        //Configurações de impressão
        boolean       semPreview    = false;
        int           numeroVias    = 1;
        String        impressora    = "";
        
        // Printing options come from the configuration file. If the file can't be read, the
        // defaults above are used: preview, one copy, no specific printer.
        try{
            ConfiguracaoNFeIni config = new ConfiguracaoNFeIni();
            config.carregarArquivo();
            
            semPreview    = config.relatorioRecebimentoPrestacoes_semPreview == 1;
            numeroVias    = config.relatorioRecebimentoPrestacoes_numeroVias;
            impressora    = config.relatorioRecebimentoPrestacoes_impressoraPadrao;
            // Copy counts of zero or less are raised to 1. For example, a configured 0 still
            // prints once.
            numeroVias    = numeroVias > 0 ? numeroVias : 1;
            
        } catch (IOException ex) {
            OmmegaLog.exception("Erro ao ler o arquivo de configuração.", ex);
        }
        
        try{
            // Each copy is sent separately. In preview mode this opens the PDF once per copy.
            for(int i = 0; i < numeroVias; i++){
                
                if(semPreview){
                    // A blank printer name sends the job to the system default printer.
                    if(impressora.isBlank()){
                        new FuncaoRelatorio(relatorio, parametros, getStage()).imprimeImpressoraPadrao();
                    } else {
                        new FuncaoRelatorio(relatorio, parametros, getStage()).imprime(impressora);
                    }
                } else {
                    FuncaoRelatorio.visualizarPDF(getStage(), relatorio, parametros);
                }
            }
            
        }catch(Exception ex){
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Não foi possível abrir o relatório.", ex);
        }
        
    }

    /**
     * Enables the actions that match the table contents and the status filter. With an empty table
     * every action is disabled.
     */
    private void controlarBotoes() {
        if (tb_duplicatas.getItems().isEmpty()) {
            btn_baixa_pg.setDisable(true);
            btn_baixas_detalhada_marcadas.setDisable(true);
            btn_baixas_rapida_marcadas.setDisable(true);
            btn_extrato.setDisable(true);
            btn_recibo.setDisable(true);
            btn_detalhe_nf.setDisable(true);
            btn_auditoria.setDisable(true);
            return;
        }
        
        btn_extrato.setDisable(false);
        btn_detalhe_nf.setDisable(false);
        btn_auditoria.setDisable(false);
        // For open duplicates, the single payment button works only while nothing is marked, and
        // the bulk payment buttons work only while something is marked, so the two modes never
        // overlap. Receipts stay off because nothing has been paid yet.
        if (rb_em_aberto.isSelected()) {
            boolean vazio = listaMarcados.isEmpty();
            btn_baixa_pg.setDisable(!vazio);
            btn_baixas_detalhada_marcadas.setDisable(vazio);
            btn_baixas_rapida_marcadas.setDisable(vazio);
            btn_recibo.setDisable(true);
        } else {
            btn_baixa_pg.setDisable(true);
            btn_baixas_detalhada_marcadas.setDisable(true);
            btn_baixas_rapida_marcadas.setDisable(true);
            btn_recibo.setDisable(false);

        }
    }
    
    /**
     * Shows the total labels only when totals are requested. Each filter shows the totals that
     * apply to it. The marked-entry totals appear only under the open filter, since marking
     * applies only there.
     */
    private void controlarLabels() {
        if (!chb_calcular_totais.isSelected()) {
            lb_label_prestacoes_a_vencer.setVisible(false);
            lb_prestacoes_a_vencer.setVisible(false);
            lb_label_prestacoes_a_receber.setVisible(false);
            lb_prestacoes_a_receber.setVisible(false);
            lb_label_prestacoes_vencidas.setVisible(false);
            lb_prestacoes_vencidas.setVisible(false);
            lb_label_juros_a_receber.setVisible(false);
            lb_juros_a_receber.setVisible(false);
            lb_label_prestacoes_pagas.setVisible(false);
            lb_prestacoes_pagas.setVisible(false);
            lb_label_total_a_receber.setVisible(false);
            lb_total_a_receber.setVisible(false);
            lb_juros_marc.setVisible(false);
            lb_marcadas.setVisible(false);
            lb_receber_mac.setVisible(false);
            lb_credito_marc.setVisible(false);
            lb_saldo.setVisible(false);
        } else {
            if (rb_em_aberto.isSelected()) {
                lb_label_prestacoes_a_vencer.setVisible(true);
                lb_prestacoes_a_vencer.setVisible(true);
                lb_label_prestacoes_a_receber.setVisible(true);
                lb_prestacoes_a_receber.setVisible(true);
                lb_label_prestacoes_vencidas.setVisible(true);
                lb_prestacoes_vencidas.setVisible(true);
                lb_label_juros_a_receber.setVisible(true);
                lb_juros_a_receber.setVisible(true);
                lb_label_prestacoes_pagas.setVisible(false);
                lb_prestacoes_pagas.setVisible(false);
                lb_label_total_a_receber.setVisible(true);
                lb_total_a_receber.setVisible(true);
                lb_juros_marc.setVisible(true);
                lb_marcadas.setVisible(true);
                lb_receber_mac.setVisible(true);
                lb_credito_marc.setVisible(true);
                lb_saldo.setVisible(true);
            } else if (rb_pagas.isSelected()) {
                lb_label_prestacoes_a_vencer.setVisible(false);
                lb_prestacoes_a_vencer.setVisible(false);
                lb_label_prestacoes_a_receber.setVisible(false);
                lb_prestacoes_a_receber.setVisible(false);
                lb_label_prestacoes_vencidas.setVisible(false);
                lb_prestacoes_vencidas.setVisible(false);
                lb_label_juros_a_receber.setVisible(false);
                lb_juros_a_receber.setVisible(false);
                lb_label_prestacoes_pagas.setVisible(true);
                lb_prestacoes_pagas.setVisible(true);
                lb_label_total_a_receber.setVisible(false);
                lb_total_a_receber.setVisible(false);
                // Under the paid filter, the marked totals are cleared as well as hidden, so stale
                // values don't reappear when the user switches back to open.
                this.limpaLabelMarcadas();
                lb_juros_marc.setVisible(false);
                lb_marcadas.setVisible(false);
                lb_receber_mac.setVisible(false);
                lb_credito_marc.setVisible(false);
                lb_saldo.setVisible(false);
            } else if (rb_todas.isSelected()) {
                lb_label_prestacoes_a_vencer.setVisible(true);
                lb_prestacoes_a_vencer.setVisible(true);
                lb_label_prestacoes_a_receber.setVisible(true);
                lb_prestacoes_a_receber.setVisible(true);
                lb_label_prestacoes_vencidas.setVisible(true);
                lb_prestacoes_vencidas.setVisible(true);
                lb_label_juros_a_receber.setVisible(true);
                lb_juros_a_receber.setVisible(true);
                lb_label_prestacoes_pagas.setVisible(true);
                lb_prestacoes_pagas.setVisible(true);
                lb_label_total_a_receber.setVisible(true);
                lb_total_a_receber.setVisible(true);
                lb_juros_marc.setVisible(false);
                lb_marcadas.setVisible(false);
                lb_receber_mac.setVisible(false);
                lb_credito_marc.setVisible(false);
                lb_saldo.setVisible(false);
            }
        }
    }
}
