/*
 * Dialog that edits NF-e .ini settings held in a ConfiguracaoNFeIni: NFS-e city, retry count and
 * time, switches stored as 1 or 0, start and end positions for product code and value or weight,
 * and the report's copy count and printer. init loads the file, and the inherited hooks copy the
 * values into the controls and attach a validation action to five numeric fields. salvar reruns
 * those actions through verificarCampos, copies the controls back into config and writes the file.
 * The actions share retorno, which verificarCampos resets to true and any failing action sets to
 * false.
 */
package br.com.meldevia.ommegaview.controller.configuracoes;

import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.ConfiguracaoNFeIni;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomToggleSwitch;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.print.PrinterJob;
import javafx.scene.input.KeyCode;

public class ConfiguracaoNFeIniController extends Controller{
    
    @FXML
    private LabelValor<String> lb_localArquivo;
    @FXML
    private ComboBoxValor<String, Integer> cb_nfse_cidadePadrao;
    @FXML
    private TextFieldValor<Integer> tf_nfse_tentativasEnvio;
    @FXML
    private TextFieldValor<Integer> tf_nfse_tempo;
    @FXML
    private CustomToggleSwitch ts_notaDevolucao_somaDespAcessoriasBaseIcmsDevolucao;
    @FXML
    private CustomToggleSwitch ts_os_selecionaImpressoraImpressaoOs;
    @FXML
    private CustomToggleSwitch ts_pedido_utilizaPesoItemPedido;
    @FXML
    private TextFieldValor<Integer> tf_relatorioRecebimentoPrestacoes_numeroVias;
    @FXML
    private CustomToggleSwitch ts_relatorioRecebimentoPrestacoes_semPreview;
    @FXML
    private TextFieldValor<String> tf_relatorioRecebimentoPrestacoes_impressoraPadrao;
    @FXML
    private MaterialButton btn_relatorioRecebimentoPrestacoes_selecionarImpressora;
    @FXML
    private MaterialButton btn_relatorioRecebimentoPrestacoes_limparImpressora;
    @FXML
    private TextFieldValor<Integer> tf_posIniCodProd;
    @FXML
    private TextFieldValor<Integer> tf_posFinCodProd;
    @FXML
    private TextFieldValor<Integer> tf_posIniValorPeso;
    @FXML
    private TextFieldValor<Integer> tf_posFinValorPeso;
    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private MaterialButton btn_cancelar;
    
    
    /**
     * Created with the controller and loaded in init; its fields are read and written directly.
     */
    private final ConfiguracaoNFeIni config = new ConfiguracaoNFeIni();
    /**
     * Shared result of the validation actions; an action only sets it to false, so a later passing
     * check never hides an earlier failure.
     */
    private boolean retorno = true;

    @Override
    public void init() {
        setTitulo("Configuração NF-e.ini");
        
        try {
            // On IOException the error is shown and the form is still filled from whatever config
            // holds.
            config.carregarArquivo();
        } catch (IOException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao ler o arquivo de configuração.", ex);
        }
    }

    @Override
    protected void iniciarBotoes() {
        // The two printer buttons get no shortcut keys.
        addButton(btn_relatorioRecebimentoPrestacoes_selecionarImpressora, this::selecionarImpressora);
        addButton(btn_relatorioRecebimentoPrestacoes_limparImpressora, this::limparImpressora);
        
        addButton(btn_salvar, this::salvar, KeyCode.F5);
        addButton(btn_cancelar, this::close, KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarTextFields() {
        tf_nfse_tentativasEnvio.setValor(config.nfse_tentativasEnvio);
        tf_nfse_tempo.setValor(config.nfse_tempo);
        
        tf_posIniCodProd.setValor(config.posicaoInicialCodigoProduto);
        tf_posFinCodProd.setValor(config.posicaoFinalCodigoProduto);
        tf_posIniValorPeso.setValor(config.posicaoInicialValorOuPeso);
        tf_posFinValorPeso.setValor(config.posicaoFinalValorOuPeso);
        
        tf_relatorioRecebimentoPrestacoes_numeroVias.setValor(config.relatorioRecebimentoPrestacoes_numeroVias);
        tf_relatorioRecebimentoPrestacoes_impressoraPadrao.setValor(config.relatorioRecebimentoPrestacoes_impressoraPadrao);
        // Disabled so the printer name changes only through the select and clear buttons.
        tf_relatorioRecebimentoPrestacoes_impressoraPadrao.setDisable(true);
        
        // Each pair is checked together, and both fields are marked or cleared. Example: start 5
        // and end 3 fail because 3 < 5; equal values such as 5 and 5 pass.
        tf_posFinCodProd.setAction(() -> {
            if(tf_posFinCodProd.getValor() < tf_posIniCodProd.getValor()){
                retorno = false;
                Efeito.validaCampo(tf_posFinCodProd, "Posição final não pode ser menor que a inicial.");
                Efeito.validaCampo(tf_posIniCodProd, "Posição final não pode ser menor que a inicial.");
            }else{
                Efeito.validaCampo(tf_posFinCodProd, null);
                Efeito.validaCampo(tf_posIniCodProd, null);
            }
        });
        
        tf_posFinValorPeso.setAction(() -> {
            if(tf_posFinValorPeso.getValor() < tf_posIniValorPeso.getValor()){
                retorno = false;
                Efeito.validaCampo(tf_posFinValorPeso, "Posição final não pode ser menor que a inicial.");
                Efeito.validaCampo(tf_posIniValorPeso, "Posição final não pode ser menor que a inicial.");
            }else{
                Efeito.validaCampo(tf_posFinValorPeso, null);
                Efeito.validaCampo(tf_posIniValorPeso, null);
            }
        });
        
        tf_nfse_tentativasEnvio.setAction(() -> {
            // Zero is accepted as its own case; otherwise at least 12 is needed. Example: 0
            // passes, 5 fails, 12 passes.
            if(tf_nfse_tentativasEnvio.getValor() != 0 && tf_nfse_tentativasEnvio.getValor() < 12){
                retorno = false;
                Efeito.validaCampo(tf_nfse_tentativasEnvio, "Número de tentativas não pode ser menor que 12.");
            }else{
                Efeito.validaCampo(tf_nfse_tentativasEnvio, null);
            }
        });
        
        tf_nfse_tempo.setAction(() -> {
            // As with the retry count, 0 passes, and any other value must be at least 2500: 2499
            // fails.
            if(tf_nfse_tempo.getValor() != 0 && tf_nfse_tempo.getValor() < 2500){
                retorno = false;
                Efeito.validaCampo(tf_nfse_tempo, "Tempo não pode ser menor que 2500 ms.");
            }else{
                Efeito.validaCampo(tf_nfse_tempo, null);
            }
        });
        
        tf_relatorioRecebimentoPrestacoes_numeroVias.setAction(() -> {
            // Zero copies is accepted; only negative numbers fail.
            if(tf_relatorioRecebimentoPrestacoes_numeroVias.getValor() < 0){
                retorno = false;
                Efeito.validaCampo(tf_relatorioRecebimentoPrestacoes_numeroVias, "Número de vias não pode ser menor que 0.");
            }else{
                Efeito.validaCampo(tf_relatorioRecebimentoPrestacoes_numeroVias, null);
            }
        });
       
    }

    @Override
    protected void iniciarComponentes() {
        lb_localArquivo.setValor(config.getCaminhoArquivo());
        
        // Each label maps to an int from 0 to 4, and that int is what is stored; selectValue picks
        // the entry matching the stored int.
        cb_nfse_cidadePadrao.add("BETHA", 0);
        cb_nfse_cidadePadrao.add("SANTOS", 1);
        cb_nfse_cidadePadrao.add("OUTRA", 2);
        cb_nfse_cidadePadrao.add("PUBLICA", 3);
        cb_nfse_cidadePadrao.add("IPM", 4);
        cb_nfse_cidadePadrao.selectValue(config.nfse_cidadePadrao);
        
        // A switch is on only when the stored value is exactly 1; any other number shows it off,
        // and saving then writes 0.
        ts_notaDevolucao_somaDespAcessoriasBaseIcmsDevolucao
                .setSelected(config.notaDevolucao_somaDespAcessoriasBaseIcmsDevolucao == 1);
        ts_os_selecionaImpressoraImpressaoOs
                .setSelected(config.os_selecionaImpressoraImpressaoOs == 1);
        ts_pedido_utilizaPesoItemPedido
                .setSelected(config.pedido_utilizaPesoItemPedido == 1);
        ts_relatorioRecebimentoPrestacoes_semPreview
                .setSelected(config.relatorioRecebimentoPrestacoes_semPreview == 1);
    }
    
    @Override
    public void close() {
        if(MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.CANCELAR) == TipoBotao.SIM){
            super.close();
        }
    }

    private void salvar() {
        if(!verificarCampos()) return;
        
        carregarCampos();
        try{
            config.salvarArquivo();
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.SUCESSO_SALVAR);
            super.close();
        } catch (IOException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao salvar o arquivo de configuração.", ex);
        }
    }
    
    /**
     * All five actions run even after one fails, so every invalid field is marked before salvar
     * stops.
     */
    private boolean verificarCampos(){
        retorno = true;
        
        // The two position checks run here too, so a final position below the initial one is
        // rejected.
        tf_posFinCodProd.getAction().executar();
        tf_posFinValorPeso.getAction().executar();
        // The other three checks are rerun as well, so values typed without triggering their
        // action are still validated.
        tf_nfse_tentativasEnvio.getAction().executar();
        tf_nfse_tempo.getAction().executar();
        tf_relatorioRecebimentoPrestacoes_numeroVias.getAction().executar();
        
        return retorno;
    }

    private void carregarCampos() {
        // Stores the int mapped to the chosen label, not the label text.
        config.nfse_cidadePadrao = cb_nfse_cidadePadrao.getSelectedValue();
        config.nfse_tentativasEnvio = tf_nfse_tentativasEnvio.getValor();
        config.nfse_tempo = tf_nfse_tempo.getValor();
        config.notaDevolucao_somaDespAcessoriasBaseIcmsDevolucao = ts_notaDevolucao_somaDespAcessoriasBaseIcmsDevolucao.isSelected() ? 1 : 0;
        config.os_selecionaImpressoraImpressaoOs = ts_os_selecionaImpressoraImpressaoOs.isSelected() ? 1 : 0; 
        config.pedido_utilizaPesoItemPedido = ts_pedido_utilizaPesoItemPedido.isSelected() ? 1 : 0; 
        config.posicaoInicialCodigoProduto = tf_posIniCodProd.getValor(); 
        config.posicaoFinalCodigoProduto = tf_posFinCodProd.getValor(); 
        config.posicaoInicialValorOuPeso = tf_posIniValorPeso.getValor();
        config.posicaoFinalValorOuPeso = tf_posFinValorPeso.getValor(); 
        config.relatorioRecebimentoPrestacoes_numeroVias = tf_relatorioRecebimentoPrestacoes_numeroVias.getValor();
        config.relatorioRecebimentoPrestacoes_semPreview = ts_relatorioRecebimentoPrestacoes_semPreview.isSelected() ? 1 : 0;
        // Saved as shown, with the backslashes already doubled by selecionarImpressora.
        config.relatorioRecebimentoPrestacoes_impressoraPadrao = tf_relatorioRecebimentoPrestacoes_impressoraPadrao.getValor();
    }
    
    private void selecionarImpressora() {
        // createPrinterJob returns null when no printer is available, and showPrintDialog returns
        // false on cancel; in both cases the field is left as it was.
        PrinterJob job = PrinterJob.createPrinterJob();
        if(job != null){
            if(job.showPrintDialog(getStage().getScene().getWindow())){
            // barras invertidas são duplicadas para serem gravadas no arquivo .ini
            tf_relatorioRecebimentoPrestacoes_impressoraPadrao.setValor(
                    job.getPrinter().getName().replace("\\", "\\\\"));
        }
        }
    }
    
    private void limparImpressora() {
        // The empty string is what gets saved when no printer is chosen.
        tf_relatorioRecebimentoPrestacoes_impressoraPadrao.setValor("");
    }
}
