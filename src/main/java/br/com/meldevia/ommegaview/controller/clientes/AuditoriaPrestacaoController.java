/*
 * Shows one asduplicatas row in read-only form. set loads the row by id, copies its fields into
 * the screen controls, selects the matching radio options and then disables the input controls so
 * nothing can be edited. The only action is leaving, through the exit button or F12/Escape.
 */
package br.com.meldevia.ommegaview.controller.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_asduplicatas;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.utilformatavalida.Formatacao;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

public class AuditoriaPrestacaoController extends Controller
{
    @FXML private Label lb_CLI;
    @FXML private TextField tf_ASD_CNotDupli;
    @FXML private TextField tf_ASD_CVprDupli;
    @FXML private TextField tf_ASD_CVpaDupli;
    @FXML private TextField tf_ASD_CSerDupli;
    @FXML private TextField tf_ASD_CVenDupli;
    @FXML private TextField tf_ASD_CDpaDupli;
    @FXML private TextField tf_ASD_CNprDupli;
    @FXML private TextField tf_ASD_CDtcDupli;
    @FXML private TextField tf_ASD_CHocDupli;
    @FXML private TextField tf_ASD_COpcDupli;
    @FXML private TextField tf_ASD_CUscDupli;
    @FXML private RadioButton rb_ASD_CTpIncDupli_Radio1;
    @FXML private RadioButton rb_ASD_CTpIncDupli_Radio2;
    @FXML private TextField tf_ASD_CDtaDupli;
    @FXML private TextField tf_ASD_CHoaDupli;
    @FXML private TextField tf_ASD_COpaDupli;
    @FXML private TextField tf_ASD_CUsaDupli;
    @FXML private RadioButton rb_ASD_CTpAtlDupli_Radio1;
    @FXML private RadioButton rb_ASD_CTpAtlDupli_Radio2;
    @FXML private RadioButton rb_ASD_CTpAtlDupli_Radio3;
    @FXML private Label lb_ASD_log_permissoes;
    @FXML private MaterialButton btn_sair;
    
    @Override
    public void init()
    {
        // Sets the window title and registers the exit button.
        setTitulo("Auditoria Prestação");
        iniciarBotao();
    }

    public void iniciarBotao()
    {
        // The exit button also answers to F12 and Escape.
        addButton(btn_sair, () -> handleSair(),KeyCode.F12, KeyCode.ESCAPE);
    }
    
    /**
     * PAR_CLI is only shown as text on the label; PAR_IDE picks the row by cidedupli.
     */
    public void set(int PAR_IDE, String PAR_CLI)
    {
        lb_CLI.setText(PAR_CLI);
        
        Model ASD = new Model(Mdl_Tables.asduplicatas);
        
        try {
            Dao_Select select = new Dao_Select(Mdl_Tables.asduplicatas);
            // Filters on cidedupli equal to PAR_IDE, and only the first returned row is used.
            select.addWhere(null, Mdl_Col_asduplicatas.cidedupli, Tipo_Operacao.IGUAL,PAR_IDE);
            ASD = select.select(new Mdl_Col[] { Mdl_Col_asduplicatas.cidedupli, Mdl_Col_asduplicatas.cnotdupli,
                    Mdl_Col_asduplicatas.cvprdupli, Mdl_Col_asduplicatas.cvpadupli, Mdl_Col_asduplicatas.cserdupli,
                    Mdl_Col_asduplicatas.cvendupli, Mdl_Col_asduplicatas.cdpadupli, Mdl_Col_asduplicatas.cnprdupli,
                    Mdl_Col_asduplicatas.cdtcdupli, Mdl_Col_asduplicatas.chocdupli, Mdl_Col_asduplicatas.copcdupli,
                    Mdl_Col_asduplicatas.cuscdupli, Mdl_Col_asduplicatas.ctpincdupli, Mdl_Col_asduplicatas.cdtadupli,
                    Mdl_Col_asduplicatas.choadupli, Mdl_Col_asduplicatas.copadupli, Mdl_Col_asduplicatas.cusadupli,
                    Mdl_Col_asduplicatas.ctpatldupli, Mdl_Col_asduplicatas.log_permissoes }).get(0);
        } catch (NoQueryException ex) {
            // A query failure is rethrown unchecked with the library message appended, leaving the
            // screen with only the client label set.
            throw new RuntimeException("br.com.omegadata.projeto.view.AuditoriaPrestacaoController.set()."+ex.getMessage());
        }
        
        tf_ASD_CNotDupli.setText(ASD.get(Mdl_Col_asduplicatas.cnotdupli));
        tf_ASD_CVprDupli.setText(ASD.get(Mdl_Col_asduplicatas.cvprdupli));
        tf_ASD_CVpaDupli.setText(ASD.get(Mdl_Col_asduplicatas.cvpadupli));
        tf_ASD_CSerDupli.setText(ASD.get(Mdl_Col_asduplicatas.cserdupli));
        // Date columns are shown as dd/mm/yyyy through Formatacao; the other columns are copied as
        // returned.
        tf_ASD_CVenDupli.setText(Formatacao.DATA_PARA_DD_MM_AAAA.formata(ASD.get(Mdl_Col_asduplicatas.cvendupli)));
        tf_ASD_CDpaDupli.setText(Formatacao.DATA_PARA_DD_MM_AAAA.formata(ASD.get(Mdl_Col_asduplicatas.cdpadupli)));
        tf_ASD_CNprDupli.setText(ASD.get(Mdl_Col_asduplicatas.cnprdupli));
        tf_ASD_CDtcDupli.setText(Formatacao.DATA_PARA_DD_MM_AAAA.formata(ASD.get(Mdl_Col_asduplicatas.cdtcdupli)));
        tf_ASD_CHocDupli.setText(ASD.get(Mdl_Col_asduplicatas.chocdupli));
        tf_ASD_COpcDupli.setText(ASD.get(Mdl_Col_asduplicatas.copcdupli));
        tf_ASD_CUscDupli.setText(ASD.get(Mdl_Col_asduplicatas.cuscdupli));
        tf_ASD_CDtaDupli.setText(Formatacao.DATA_PARA_DD_MM_AAAA.formata(ASD.get(Mdl_Col_asduplicatas.cdtadupli)));
        tf_ASD_CHoaDupli.setText(ASD.get(Mdl_Col_asduplicatas.choadupli));
        tf_ASD_COpaDupli.setText(ASD.get(Mdl_Col_asduplicatas.copadupli));
        tf_ASD_CUsaDupli.setText(ASD.get(Mdl_Col_asduplicatas.cusadupli));
        lb_ASD_log_permissoes.setText(ASD.get(Mdl_Col_asduplicatas.log_permissoes));
        // ctpincdupli 0 selects the first option and 1 the second; any other value leaves both
        // options as they were.
        if(ASD.getInteger(Mdl_Col_asduplicatas.ctpincdupli)==0){
            rb_ASD_CTpIncDupli_Radio1.setSelected(true);
        }else if(ASD.getInteger(Mdl_Col_asduplicatas.ctpincdupli)==1){
            rb_ASD_CTpIncDupli_Radio2.setSelected(true);
        }
        
        // ctpatldupli 0, 1 and 2 select the three options in order; any other value leaves them as
        // they were.
        switch(ASD.getInteger(Mdl_Col_asduplicatas.ctpatldupli)){
            case 0 : rb_ASD_CTpAtlDupli_Radio1.setSelected(true); break;
            case 1 : rb_ASD_CTpAtlDupli_Radio2.setSelected(true); break;
            case 2 : rb_ASD_CTpAtlDupli_Radio3.setSelected(true); break;
        }
        
        // Only the direct children of the label's parent are scanned, and the class must equal
        // TextField or RadioButton exactly, so controls in nested containers, or subclasses of
        // these, stay enabled.
        for(Node node : lb_CLI.getParent().getChildrenUnmodifiable())
        {
            if(node.getClass() == TextField.class || node.getClass() == RadioButton.class)
            {
                node.setDisable(true);
            }
        }
    }
    
    private void handleSair()
    {
        // Closes this screen without writing anything.
        close();
    }
    
}
