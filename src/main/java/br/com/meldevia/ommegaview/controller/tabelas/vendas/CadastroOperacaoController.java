/*
 * Edits one row of the tnaturezaoperacao table in a JavaFX form and returns a code to the caller.
 * showAndWaitRetorno loads the row whose i_tna_codigo_operacao equals the given code, or starts
 * from an empty Model. It copies the columns into combos, toggles and text fields, then blocks in
 * showAndWait. The F5 save action passes this controller, the key column and modelInicial to
 * Cadastravel.handleSalvar and keeps its result in codRetorno, which showAndWaitRetorno returns
 * once the window closes. getModelFinal validates the form and turns the controls back into a
 * Model, while iniciarComponentes must fill the ten CFOP combos from a '|'-separated file before
 * stored CFOPs can be selected in them.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas;

import br.com.meldevia.dirpath.DirPath;
import br.com.meldevia.mkcode.models.Mdl_Col_tnaturezaoperacao;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomToggleSwitch;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.skin.ComboBoxListViewSkin;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.StringConverter;

public class CadastroOperacaoController extends Controller implements Cadastravel{

    @FXML private Tab tab_dados;
    @FXML private TextFieldValor<Integer> tf_i_tna_codigo_operacao;
    @FXML private TextFieldValor<String> tf_cdesnatureza;
    /**
     * These toggles are saved as integers 1 or 0, except ctranatureza, which is saved as text, and
     * the comission and validade_fluxo toggles, whose mapping is inverted.
     */
    @FXML private CustomToggleSwitch ts_i_tna_permite_valores_nf_dif_prest;
    @FXML private CustomToggleSwitch ts_ctranatureza;
    @FXML private CustomToggleSwitch ts_i_tna_valida_comissao;
    @FXML private CustomToggleSwitch ts_validade_fluxo;
    @FXML private CustomToggleSwitch ts_i_tna_imposto_aprox;
    @FXML private CustomToggleSwitch ts_i_tna_calcula_ii_acrescimo;
    @FXML private CustomToggleSwitch ts_i_tna_ope_exportacao;
    @FXML private CustomToggleSwitch ts_i_tna_contra_nota;
    @FXML private CustomToggleSwitch ts_i_tna_imposto_tranferencia;
    @FXML private CustomToggleSwitch ts_i_tna_troca_cst_icms_transferencia;
    @FXML private Label lb_i_tna_imposto_tranferencia;
    @FXML private Label lb_i_tna_troca_cst_icms_transferencia;
    /**
     * Direction combo: ENTRADA and SAIDA sit at indices 0 and 1 with values "E" and "S". The user
     * cannot change it, because handleCtpvnatureza selects it from the operation type.
     */
    @FXML private ComboBoxValor<String, String> cb_cexsnatureza;
    @FXML private ComboBoxValor<String, Integer> cb_tipoOperacao;
    @FXML private ComboBoxValor<String, String> cb_ctpvnatureza;
    @FXML private ComboBoxValor<String, Integer> cb_cprenatureza;
    
    @FXML private Tab tab_cfop;
    /**
     * Ten CFOP pickers, each holding Item<String> entries whose key is the code without dots. The
     * fields named "dento"/"dentro" are filled with lado 1 and the "fora" ones with lado 2.
     */
    @FXML private ComboBox<Item<String>> cb_s_tna_codigo_dento_estado_cfop;
    @FXML private ComboBox<Item<String>> cb_s_tna_codigo_fora_estado_cfop;
    @FXML private ComboBox<Item<String>> cb_s_tna_codigo_ter_dento_estado_cfop;
    @FXML private ComboBox<Item<String>> cb_s_tna_codigo_ter_fora_estado_cfop;
    @FXML private ComboBox<Item<String>> cb_s_tna_codigo_st_dento_estado_cfop;
    @FXML private ComboBox<Item<String>> cb_s_tna_codigo_st_fora_estado_cfop;
    @FXML private ComboBox<Item<String>> cb_s_tna_codigo_st_ter_dentro_estado_cfop;
    @FXML private ComboBox<Item<String>> cb_s_tna_codigo_st_ter_fora_estado_cfop;
    @FXML private ComboBox<Item<String>> cb_s_tna_codigo_servico_dentro_estado_cfop;
    @FXML private ComboBox<Item<String>> cb_s_tna_codigo_servico_fora_estado_cfop;
    
    @FXML private MaterialButton btn_salvar;
    @FXML private MaterialButton btn_cancelar;
    
    /**
     * The row the form was opened with: the database row when editing, or an empty Model when
     * creating. It is passed unchanged to handleSalvar on save.
     */
    private Model modelInicial;
    
    /**
     * Value returned by showAndWaitRetorno; it stays 0 unless the save action stores
     * handleSalvar's result in it.
     */
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Cadastro de Operação");
        // The operation code is never typed here; it is only shown, and showAndWaitRetorno takes
        // it from modelInicial.
        tf_i_tna_codigo_operacao.setDisable(true);
    }

    @Override
    protected void iniciarBotoes() {
        // The lambda writes handleSalvar's result into codRetorno, which is how a save reaches the
        // caller of showAndWaitRetorno. Cancel, F12 and ESC close without touching it.
        addButton(btn_salvar, () -> codRetorno = Cadastravel.handleSalvar(this, Mdl_Col_tnaturezaoperacao.i_tna_codigo_operacao, modelInicial), KeyCode.F5);
        addButton(btn_cancelar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarComponentes() {
        
        // Labels and stored values are paired by position, so choosing "SAIDA" makes
        // getSelectedValue return "S". The combo is disabled because handleCtpvnatureza picks it.
        cb_cexsnatureza.addAll(new String[]{"ENTRADA", "SAIDA"}, new String[]{"E", "S"});
        cb_cexsnatureza.selectFirst();
        cb_cexsnatureza.setDisable(true);
        
        // Saved to i_tna_tipo_cond_def as 0, 1 or 2.
        cb_tipoOperacao.addAll(new String[]{"Normal", "Condicional", "Defeito"}, new Integer[]{0, 1, 2});
        cb_tipoOperacao.selectFirst();
        
        // Seven types with one-letter stored codes. handleCtpvnatureza switches on these codes, so
        // any new option needs a matching case there.
        cb_ctpvnatureza.addAll(new String[]{"Venda", "Devolução Cliente", "Venda Futura", "Entrega Venda Futura", "Transferência Entre Filiais", "Transferência Entre Empresas", "Importação"}, 
            new String[]{"S", "R", "F", "T", "I", "E", "M"});
        // The handler is attached before the first selection is made on this combo.
        cb_ctpvnatureza.setAction(this::handleCtpvnatureza);
        cb_ctpvnatureza.selectFirst();
        
        // Saved to cprenatureza as 0 to 5. No initial selection is made here; showAndWaitRetorno
        // sets it from modelInicial.
        cb_cprenatureza.addAll(new String[]{"Venda", "Custo", "Compra", "Preço Padrão", "Preço Mínimo", "Preço Venda Lucro Zero"}, 
            new Integer[]{0, 1, 2, 3, 4, 5});
        
        // Each line of the CFOP file is split at its first two '|' characters: the text before the
        // first becomes the key and the text between the first and second becomes the description.
        // For example, "1234|Texto|x" gives key "1234" and description "Texto".
        List<Item<String>> list = new ArrayList<>();
        try(FileReader inputStreamReader = new FileReader(DirPath.CFOP.getCaminhoAbsoluto(), StandardCharsets.UTF_8);
                BufferedReader reader = new BufferedReader(inputStreamReader)){

            while (reader.ready()) {
                String texto = reader.readLine();
                int index1 = texto.indexOf('|', 0);
                int index2 = texto.indexOf('|', index1 + 1);
                
                // A line with no '|' gives index1 = -1, and a line starting with '|' gives 0; both
                // are skipped. A kept line needs a second '|', because an index2 of -1 makes
                // substring throw.
                if(index1 > 0){
                    list.add(new Item<String>(texto.substring(0, index1), texto.substring(index1 + 1, index2)){
                        @Override
                        public String toString() {
                            // Shows the key with a dot after its first character, so "1234"
                            // becomes "1.234". getModelFinal saves this dotted form, and
                            // selecionaCFOP strips the dot again when reading it back.
                            return key.charAt(0) + "." + key.substring(1);
                        }
                    });
                }

            }

        } catch (IOException ex) {
            // On a read error the message is shown, and the combos are still filled with whatever
            // lines were read before it.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        // The same Item list is filtered into each combo: lado 1 for the in-state fields and lado
        // 2 for the out-of-state fields.
        setCFOP(1, list, cb_s_tna_codigo_dento_estado_cfop);
        setCFOP(2, list, cb_s_tna_codigo_fora_estado_cfop);
        setCFOP(1, list, cb_s_tna_codigo_ter_dento_estado_cfop);
        setCFOP(2, list, cb_s_tna_codigo_ter_fora_estado_cfop);
        setCFOP(1, list, cb_s_tna_codigo_st_dento_estado_cfop);
        setCFOP(2, list, cb_s_tna_codigo_st_fora_estado_cfop);
        setCFOP(1, list, cb_s_tna_codigo_st_ter_dentro_estado_cfop);
        setCFOP(2, list, cb_s_tna_codigo_st_ter_fora_estado_cfop);
        setCFOP(1, list, cb_s_tna_codigo_servico_dentro_estado_cfop);
        setCFOP(2, list, cb_s_tna_codigo_servico_fora_estado_cfop);
        
    }

    @Override
    protected void iniciarTextFields() {
        tf_cdesnatureza.setValor("");
    }

    @Override
    public void close() {
        super.close(true);
    }

    @Override
    public Model getModelFinal() {
        // Returns null when any required field is empty; verificarCampos has already flagged those
        // fields and brought their tab forward.
        if(!verificarCampos()){
            return null;
        }
        Model modelFinal = new Model(Mdl_Tables.tnaturezaoperacao);
        
        modelFinal.put(Mdl_Col_tnaturezaoperacao.i_tna_tipo_cond_def, cb_tipoOperacao.getSelectedValue());
        modelFinal.put(Mdl_Col_tnaturezaoperacao.ctpvnatureza, cb_ctpvnatureza.getSelectedValue());
        modelFinal.put(Mdl_Col_tnaturezaoperacao.cprenatureza, cb_cprenatureza.getSelectedValue());
        // The description is cut to 50 characters, so a 60-character entry is saved as its first
        // 50.
        modelFinal.put(Mdl_Col_tnaturezaoperacao.cdesnatureza, tf_cdesnatureza.getValor().length() > 50 ? tf_cdesnatureza.getValor().substring(0, 50) : tf_cdesnatureza.getValor());
        modelFinal.put(Mdl_Col_tnaturezaoperacao.i_tna_permite_valores_nf_dif_prest, ts_i_tna_permite_valores_nf_dif_prest.isSelected() ? 1 : 0);
        // ctranatureza is a text column holding "SIM" or "NAO"; showAndWaitRetorno compares it
        // with "SIM".
        modelFinal.put(Mdl_Col_tnaturezaoperacao.ctranatureza, ts_ctranatureza.isSelected() ? "SIM" : "NAO");
        // Inverted mapping: these two toggles save 0 when on and 1 when off. showAndWaitRetorno
        // reads them back with == 0, so both sides must change together.
        modelFinal.put(Mdl_Col_tnaturezaoperacao.i_tna_valida_comissao, ts_i_tna_valida_comissao.isSelected() ? 0 : 1);
        modelFinal.put(Mdl_Col_tnaturezaoperacao.validade_fluxo, ts_validade_fluxo.isSelected() ? 0 : 1);
        modelFinal.put(Mdl_Col_tnaturezaoperacao.i_tna_ope_exportacao, ts_i_tna_ope_exportacao.isSelected() ? 1 : 0);
        modelFinal.put(Mdl_Col_tnaturezaoperacao.i_tna_contra_nota, ts_i_tna_contra_nota.isSelected() ? 1 : 0);
        // Toggles that handleCtpvnatureza disabled or hid are still read here, so their current
        // selection is what gets saved.
        modelFinal.put(Mdl_Col_tnaturezaoperacao.i_tna_imposto_tranferencia, ts_i_tna_imposto_tranferencia.isSelected() ? 1 : 0);
        modelFinal.put(Mdl_Col_tnaturezaoperacao.i_tna_troca_cst_icms_transferencia, ts_i_tna_troca_cst_icms_transferencia.isSelected() ? 1 : 0);
        modelFinal.put(Mdl_Col_tnaturezaoperacao.cexsnatureza, cb_cexsnatureza.getSelectedValue());
        modelFinal.put(Mdl_Col_tnaturezaoperacao.i_tna_imposto_aprox, ts_i_tna_imposto_aprox.isSelected() ? 1 : 0);
        modelFinal.put(Mdl_Col_tnaturezaoperacao.i_tna_calcula_ii_acrescimo, ts_i_tna_calcula_ii_acrescimo.isSelected() ? 1 : 0);
        
        // Item.toString gives the dotted code, so a key "1234" is saved as "1.234".
        modelFinal.put(Mdl_Col_tnaturezaoperacao.s_tna_codigo_dento_estado_cfop, cb_s_tna_codigo_dento_estado_cfop.getValue() == null ? "" : cb_s_tna_codigo_dento_estado_cfop.getValue().toString());
        modelFinal.put(Mdl_Col_tnaturezaoperacao.s_tna_codigo_fora_estado_cfop, cb_s_tna_codigo_fora_estado_cfop.getValue() == null ? "" : cb_s_tna_codigo_fora_estado_cfop.getValue().toString());
        modelFinal.put(Mdl_Col_tnaturezaoperacao.s_tna_codigo_ter_dento_estado_cfop, cb_s_tna_codigo_ter_dento_estado_cfop.getValue() == null ? "" : cb_s_tna_codigo_ter_dento_estado_cfop.getValue().toString());
        modelFinal.put(Mdl_Col_tnaturezaoperacao.s_tna_codigo_ter_fora_estado_cfop, cb_s_tna_codigo_ter_fora_estado_cfop.getValue() == null ? "" : cb_s_tna_codigo_ter_fora_estado_cfop.getValue().toString());
        modelFinal.put(Mdl_Col_tnaturezaoperacao.s_tna_codigo_st_dento_estado_cfop, cb_s_tna_codigo_st_dento_estado_cfop.getValue() == null ? "" : cb_s_tna_codigo_st_dento_estado_cfop.getValue().toString());
        modelFinal.put(Mdl_Col_tnaturezaoperacao.s_tna_codigo_st_fora_estado_cfop, cb_s_tna_codigo_st_fora_estado_cfop.getValue() == null ? "" : cb_s_tna_codigo_st_fora_estado_cfop.getValue().toString());
        modelFinal.put(Mdl_Col_tnaturezaoperacao.s_tna_codigo_st_ter_dentro_estado_cfop, cb_s_tna_codigo_st_ter_dentro_estado_cfop.getValue() == null ? "" : cb_s_tna_codigo_st_ter_dentro_estado_cfop.getValue().toString());
        modelFinal.put(Mdl_Col_tnaturezaoperacao.s_tna_codigo_st_ter_fora_estado_cfop, cb_s_tna_codigo_st_ter_fora_estado_cfop.getValue() == null ? "" : cb_s_tna_codigo_st_ter_fora_estado_cfop.getValue().toString());
        modelFinal.put(Mdl_Col_tnaturezaoperacao.s_tna_codigo_servico_dentro_estado_cfop, cb_s_tna_codigo_servico_dentro_estado_cfop.getValue() == null ? "" : cb_s_tna_codigo_servico_dentro_estado_cfop.getValue().toString());
        modelFinal.put(Mdl_Col_tnaturezaoperacao.s_tna_codigo_servico_fora_estado_cfop, cb_s_tna_codigo_servico_fora_estado_cfop.getValue() == null ? "" : cb_s_tna_codigo_servico_fora_estado_cfop.getValue().toString());
        
        // These three columns are written as 0 by this form regardless of input.
        modelFinal.put(Mdl_Col_tnaturezaoperacao.cusonatureza, 0);
        modelFinal.put(Mdl_Col_tnaturezaoperacao.ccalsubsnatureza, 0);
        modelFinal.put(Mdl_Col_tnaturezaoperacao.ccontabnatureza, 0);
        
        return modelFinal;
    }

    /**
     * Removes the dots from the stored code and selects the first item whose key equals the
     * result, so "1.234" matches key "1234". If nothing matches, the current selection is left as
     * it was.
     */
    private void selecionaCFOP(ComboBox<Item<String>> comboBox, String cfop){

        for (int i = 0; i < comboBox.getItems().size(); i++) {

            Item<String> item = comboBox.getItems().get(i);

            if(cfop.replace(".","").equals(item.key)){
                comboBox.getSelectionModel().select(item);
                return;
            }

        }
    }
    
    /**
     * Checks every required field instead of stopping at the first, so each empty one is flagged.
     * Each filled one has any earlier flag cleared by passing null to Efeito.validaCampo.
     */
    private boolean verificarCampos() {

        boolean valido = true;
        
        // All ten CFOP combos are required; each failure brings the CFOP tab forward.
        if(cb_s_tna_codigo_servico_fora_estado_cfop.getValue() == null){
            valido = false;
            tab_cfop.getTabPane().getSelectionModel().select(tab_cfop);
            Efeito.validaCampo(cb_s_tna_codigo_servico_fora_estado_cfop, TipoMensagem.OBRIGATORIO.getMensagem());
        }else{
            Efeito.validaCampo(cb_s_tna_codigo_servico_fora_estado_cfop, null);
        }
        if(cb_s_tna_codigo_servico_dentro_estado_cfop.getValue() == null){
            valido = false;
            tab_cfop.getTabPane().getSelectionModel().select(tab_cfop);
            Efeito.validaCampo(cb_s_tna_codigo_servico_dentro_estado_cfop, TipoMensagem.OBRIGATORIO.getMensagem());
        }else{
            Efeito.validaCampo(cb_s_tna_codigo_servico_dentro_estado_cfop, null);
        }
        if(cb_s_tna_codigo_st_ter_fora_estado_cfop.getValue() == null){
            valido = false;
            tab_cfop.getTabPane().getSelectionModel().select(tab_cfop);
            Efeito.validaCampo(cb_s_tna_codigo_st_ter_fora_estado_cfop, TipoMensagem.OBRIGATORIO.getMensagem());
        }else{
            Efeito.validaCampo(cb_s_tna_codigo_st_ter_fora_estado_cfop, null);
        }
        if(cb_s_tna_codigo_st_ter_dentro_estado_cfop.getValue() == null){
            valido = false;
            tab_cfop.getTabPane().getSelectionModel().select(tab_cfop);
            Efeito.validaCampo(cb_s_tna_codigo_st_ter_dentro_estado_cfop, TipoMensagem.OBRIGATORIO.getMensagem());
        }else{
            Efeito.validaCampo(cb_s_tna_codigo_st_ter_dentro_estado_cfop, null);
        }
        if(cb_s_tna_codigo_st_fora_estado_cfop.getValue() == null){
            valido = false;
            tab_cfop.getTabPane().getSelectionModel().select(tab_cfop);
            Efeito.validaCampo(cb_s_tna_codigo_st_fora_estado_cfop, TipoMensagem.OBRIGATORIO.getMensagem());
        }else{
            Efeito.validaCampo(cb_s_tna_codigo_st_fora_estado_cfop, null);
        }
        if(cb_s_tna_codigo_st_dento_estado_cfop.getValue() == null){
            valido = false;
            tab_cfop.getTabPane().getSelectionModel().select(tab_cfop);
            Efeito.validaCampo(cb_s_tna_codigo_st_dento_estado_cfop, TipoMensagem.OBRIGATORIO.getMensagem());
        }else{
            Efeito.validaCampo(cb_s_tna_codigo_st_dento_estado_cfop, null);
        }
        if(cb_s_tna_codigo_ter_fora_estado_cfop.getValue() == null){
            valido = false;
            tab_cfop.getTabPane().getSelectionModel().select(tab_cfop);
            Efeito.validaCampo(cb_s_tna_codigo_ter_fora_estado_cfop, TipoMensagem.OBRIGATORIO.getMensagem());
        }else{
            Efeito.validaCampo(cb_s_tna_codigo_ter_fora_estado_cfop, null);
        }
        if(cb_s_tna_codigo_ter_dento_estado_cfop.getValue() == null){
            valido = false;
            tab_cfop.getTabPane().getSelectionModel().select(tab_cfop);
            Efeito.validaCampo(cb_s_tna_codigo_ter_dento_estado_cfop, TipoMensagem.OBRIGATORIO.getMensagem());
        }else{
            Efeito.validaCampo(cb_s_tna_codigo_ter_dento_estado_cfop, null);
        }
        if(cb_s_tna_codigo_fora_estado_cfop.getValue() == null){
            valido = false;
            tab_cfop.getTabPane().getSelectionModel().select(tab_cfop);
            Efeito.validaCampo(cb_s_tna_codigo_fora_estado_cfop, TipoMensagem.OBRIGATORIO.getMensagem());
        }else{
            Efeito.validaCampo(cb_s_tna_codigo_fora_estado_cfop, null);
        }
        if(cb_s_tna_codigo_dento_estado_cfop.getValue() == null){
            valido = false;
            tab_cfop.getTabPane().getSelectionModel().select(tab_cfop);
            Efeito.validaCampo(cb_s_tna_codigo_dento_estado_cfop, TipoMensagem.OBRIGATORIO.getMensagem());
        }else{
            Efeito.validaCampo(cb_s_tna_codigo_dento_estado_cfop, null);
        }
        
        // Checked last, so an empty description brings the data tab forward even when CFOP fields
        // also failed. tab_cfop's pane is used to select tab_dados, so both tabs must sit in the
        // same TabPane.
        if(tf_cdesnatureza.vazio()){
            valido = false;
            tab_cfop.getTabPane().getSelectionModel().select(tab_dados);
            Efeito.validaCampo(tf_cdesnatureza, TipoMensagem.OBRIGATORIO.getMensagem());
        }else{
            Efeito.validaCampo(tf_cdesnatureza, null);
        }

        return valido;
    }
    
    /**
     * Both plain entry points throw; the form must be opened through showAndWaitRetorno so that
     * modelInicial is set.
     */
    @Override
    @Deprecated
    public void show() {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.show()");
    }

    @Deprecated
    public void showAndWait(int codigo) {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.showAndWait()");
    }

    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {

        // A positive code edits an existing row; zero or a negative code opens an empty record.
        if (codigo > 0) {

            Dao_Select ds = new Dao_Select(Mdl_Tables.tnaturezaoperacao);
            ds.addWhere(null, Mdl_Col_tnaturezaoperacao.i_tna_codigo_operacao, Tipo_Operacao.IGUAL, codigo);

            try {
                // The query filters on the key column and only the first row is used.
                modelInicial = ds.select().get(0);
            } catch (NoQueryException | IndexOutOfBoundsException ex) {
                // If the query fails or finds no row, the error is shown and the form is not
                // opened.
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return codRetorno;
            }
            
        } else {
            modelInicial = new Model();
        }
        
        // The direction is set before the operation type. Because handleCtpvnatureza also selects
        // a direction, whichever of the two runs last decides what is shown.
        cb_cexsnatureza.selectValue(modelInicial.get(Mdl_Col_tnaturezaoperacao.cexsnatureza));
        cb_tipoOperacao.selectValue(modelInicial.getInteger(Mdl_Col_tnaturezaoperacao.i_tna_tipo_cond_def));
        cb_ctpvnatureza.selectValue(modelInicial.get(Mdl_Col_tnaturezaoperacao.ctpvnatureza));
        cb_cprenatureza.selectValue(modelInicial.getInteger(Mdl_Col_tnaturezaoperacao.cprenatureza));
        
        tf_i_tna_codigo_operacao.setValor(modelInicial.getInteger(Mdl_Col_tnaturezaoperacao.i_tna_codigo_operacao));
        tf_cdesnatureza.setValor(modelInicial.get(Mdl_Col_tnaturezaoperacao.cdesnatureza));
        
        // A toggle is switched on only when its stored integer is exactly 1, or 0 for the two
        // inverted columns, which mirrors getModelFinal.
        ts_i_tna_permite_valores_nf_dif_prest.setSelected(modelInicial.getInteger(Mdl_Col_tnaturezaoperacao.i_tna_permite_valores_nf_dif_prest) == 1);
        ts_ctranatureza.setSelected(modelInicial.get(Mdl_Col_tnaturezaoperacao.ctranatureza).equals("SIM"));
        ts_i_tna_valida_comissao.setSelected(modelInicial.getInteger(Mdl_Col_tnaturezaoperacao.i_tna_valida_comissao) == 0);
        ts_i_tna_ope_exportacao.setSelected(modelInicial.getInteger(Mdl_Col_tnaturezaoperacao.i_tna_ope_exportacao) == 1);
        ts_i_tna_contra_nota.setSelected(modelInicial.getInteger(Mdl_Col_tnaturezaoperacao.i_tna_contra_nota) == 1);
        ts_i_tna_troca_cst_icms_transferencia.setSelected(modelInicial.getInteger(Mdl_Col_tnaturezaoperacao.i_tna_troca_cst_icms_transferencia) == 1);
        ts_i_tna_imposto_tranferencia.setSelected(modelInicial.getInteger(Mdl_Col_tnaturezaoperacao.i_tna_imposto_tranferencia) == 1);
        // This is loaded after the operation type, so if handleCtpvnatureza forced the toggle on
        // for type F or T, the stored value replaces that selection while the toggle stays
        // disabled.
        ts_validade_fluxo.setSelected(modelInicial.getInteger(Mdl_Col_tnaturezaoperacao.validade_fluxo) == 0);
        ts_i_tna_imposto_aprox.setSelected(modelInicial.getInteger(Mdl_Col_tnaturezaoperacao.i_tna_imposto_aprox) == 1);
        ts_i_tna_calcula_ii_acrescimo.setSelected(modelInicial.getInteger(Mdl_Col_tnaturezaoperacao.i_tna_calcula_ii_acrescimo) == 1);
        
        // Depends on the combos already holding items from iniciarComponentes. A code missing from
        // the file leaves that combo without the stored value, and verificarCampos will then
        // require a choice before saving.
        selecionaCFOP(cb_s_tna_codigo_dento_estado_cfop, modelInicial.get(Mdl_Col_tnaturezaoperacao.s_tna_codigo_dento_estado_cfop));
        selecionaCFOP(cb_s_tna_codigo_fora_estado_cfop, modelInicial.get(Mdl_Col_tnaturezaoperacao.s_tna_codigo_fora_estado_cfop));
        selecionaCFOP(cb_s_tna_codigo_ter_dento_estado_cfop, modelInicial.get(Mdl_Col_tnaturezaoperacao.s_tna_codigo_ter_dento_estado_cfop));
        selecionaCFOP(cb_s_tna_codigo_ter_fora_estado_cfop, modelInicial.get(Mdl_Col_tnaturezaoperacao.s_tna_codigo_ter_fora_estado_cfop));
        selecionaCFOP(cb_s_tna_codigo_st_dento_estado_cfop, modelInicial.get(Mdl_Col_tnaturezaoperacao.s_tna_codigo_st_dento_estado_cfop));
        selecionaCFOP(cb_s_tna_codigo_st_fora_estado_cfop, modelInicial.get(Mdl_Col_tnaturezaoperacao.s_tna_codigo_st_fora_estado_cfop));
        selecionaCFOP(cb_s_tna_codigo_st_ter_dentro_estado_cfop, modelInicial.get(Mdl_Col_tnaturezaoperacao.s_tna_codigo_st_ter_dentro_estado_cfop));
        selecionaCFOP(cb_s_tna_codigo_st_ter_fora_estado_cfop, modelInicial.get(Mdl_Col_tnaturezaoperacao.s_tna_codigo_st_ter_fora_estado_cfop));
        selecionaCFOP(cb_s_tna_codigo_servico_dentro_estado_cfop, modelInicial.get(Mdl_Col_tnaturezaoperacao.s_tna_codigo_servico_dentro_estado_cfop));
        selecionaCFOP(cb_s_tna_codigo_servico_fora_estado_cfop, modelInicial.get(Mdl_Col_tnaturezaoperacao.s_tna_codigo_servico_fora_estado_cfop));
        
        // Blocks until the window closes; by then the save action may have set codRetorno.
        super.showAndWait();

        return codRetorno;
    }

    private void handleCtpvnatureza(){

        switch(cb_ctpvnatureza.getSelectedValue()){
            case "S" :
                cb_cexsnatureza.getSelectionModel().select(1);
                ts_validade_fluxo.setDisable(false);
                ts_i_tna_imposto_tranferencia.setDisable(true);
                lb_i_tna_imposto_tranferencia.setDisable(true);
                ts_i_tna_troca_cst_icms_transferencia.setVisible(false);
                lb_i_tna_troca_cst_icms_transferencia.setVisible(false);
                break;
            case "D" :
                cb_cexsnatureza.getSelectionModel().select(1);
                ts_validade_fluxo.setDisable(false);
                ts_i_tna_imposto_tranferencia.setDisable(true);
                lb_i_tna_imposto_tranferencia.setDisable(true);
                ts_i_tna_troca_cst_icms_transferencia.setVisible(false);
                lb_i_tna_troca_cst_icms_transferencia.setVisible(false);
                break;
            case "R" :
                cb_cexsnatureza.getSelectionModel().select(0);
                ts_validade_fluxo.setDisable(false);
                ts_i_tna_imposto_tranferencia.setDisable(true);
                lb_i_tna_imposto_tranferencia.setDisable(true);
                ts_i_tna_troca_cst_icms_transferencia.setVisible(false);
                lb_i_tna_troca_cst_icms_transferencia.setVisible(false);
                break;
            case "F" :
                cb_cexsnatureza.getSelectionModel().select(1);
                ts_validade_fluxo.setDisable(true);
                ts_validade_fluxo.setSelected(true);
                ts_i_tna_imposto_tranferencia.setDisable(true);
                lb_i_tna_imposto_tranferencia.setDisable(true);
                ts_i_tna_troca_cst_icms_transferencia.setVisible(false);
                lb_i_tna_troca_cst_icms_transferencia.setVisible(false);
                break;
            case "T" :
                cb_cexsnatureza.getSelectionModel().select(1);
                ts_validade_fluxo.setDisable(true);
                ts_validade_fluxo.setSelected(true);
                ts_i_tna_imposto_tranferencia.setDisable(true);
                lb_i_tna_imposto_tranferencia.setDisable(true);
                ts_i_tna_troca_cst_icms_transferencia.setVisible(false);
                lb_i_tna_troca_cst_icms_transferencia.setVisible(false);
                break;
            case "I" :
                cb_cexsnatureza.getSelectionModel().select(1);
                ts_validade_fluxo.setDisable(false);
                ts_i_tna_imposto_tranferencia.setDisable(false);
                lb_i_tna_imposto_tranferencia.setDisable(false);
                ts_i_tna_troca_cst_icms_transferencia.setVisible(true);
                lb_i_tna_troca_cst_icms_transferencia.setVisible(true);
                break;
            case "E" :
                cb_cexsnatureza.getSelectionModel().select(1);
                ts_validade_fluxo.setDisable(false);
                ts_i_tna_imposto_tranferencia.setDisable(false);
                lb_i_tna_imposto_tranferencia.setDisable(false);
                ts_i_tna_troca_cst_icms_transferencia.setVisible(true);
                lb_i_tna_troca_cst_icms_transferencia.setVisible(true);
                break;
            case "M" :
                cb_cexsnatureza.getSelectionModel().select(0);
                ts_validade_fluxo.setDisable(false);
                ts_i_tna_imposto_tranferencia.setDisable(true);
                lb_i_tna_imposto_tranferencia.setDisable(true);
                ts_i_tna_troca_cst_icms_transferencia.setVisible(false);
                lb_i_tna_troca_cst_icms_transferencia.setVisible(false);
                break;
        }
    }
    
    // lado 1: CFOPs de dentro do estado; lado 2: CFOPs de fora do estado
    private void setCFOP(int lado, List<Item<String>> listItens, ComboBox<Item<String>> comboBox){

        // Sets up the shared behaviour of one CFOP combo, then adds the items allowed for its
        // side. When the popup opens it scrolls to the selected row, and with no selection
        // Math.max raises the index -1 to 0.
        comboBox.setOnShowing(e ->{
            ListView list = (ListView) ((ComboBoxListViewSkin)comboBox.getSkin()).getPopupContent();

            list.scrollTo(Math.max(0, comboBox.getSelectionModel().getSelectedIndex()));

        });

        comboBox.focusedProperty().addListener((ov, oldValue, focused) ->{
            if(focused){
                // runLater defers the select-all so it runs after the current focus change has
                // been handled.
                Platform.runLater(() -> comboBox.getEditor().selectAll());
            }
        });

        comboBox.setCellFactory((ListView<Item<String>> listView) -> new ListCell<Item<String>>(){

            public String toString(Item<String> item){

                return getItem().key;

            }

            @Override
            protected void updateItem(Item<String> item, boolean empty){

                super.updateItem(item, empty);

                if(item != null && !empty){
                    // Each row shows the dotted code, " - " and the description. A description
                    // over 50 characters is cut and gets "...", so 70 characters show as the first
                    // 50 plus "...".
                    if(item.descricao.length() > 50){
                        setText(item.toString() + " - " + item.descricao.substring(0, 50) + "...");
                    }else{
                        setText(item.toString() + " - " + item.descricao);
                    }
                }else{
                    setGraphic(null);
                }

            }

        });

        // The editor shows the same dotted form as the list rows, and a null value shows as "".
        comboBox.setConverter(new StringConverter<Item<String>>(){
            @Override
            public String toString(Item<String> item){
                if(item == null){
                    return "";
                } else{
                    return item.key.charAt(0) + "." + item.key.substring(1);
                }
            }

            @Override
            public Item<String> fromString(String item){
                // Typed text never creates an Item: blank text clears the value, and any other
                // text keeps the item that procura last selected.
                return item.isBlank() ? null : comboBox.getSelectionModel().getSelectedItem();
            }
        });

        comboBox.addEventHandler(KeyEvent.KEY_RELEASED, event -> {
            // Searches only when somenteDigitos leaves some text, because an empty prefix matches
            // every key in compararKey and would select the first item.
            if(!Utilitarios.somenteDigitos(comboBox.getEditor().getText()).isEmpty()){
                procura(comboBox);
            }
        });

        for (int i = 0; i < listItens.size(); i++) {

            Item<String> item = listItens.get(i);

            // Side 1 drops keys starting with 2, 3, 6 or 7, and side 2 drops keys starting with 1
            // or 5. So "5123" appears only in side 1 lists, "6123" only in side 2 lists, and
            // "4123" in both; any other lado value adds every item.
            if(lado == 1){
                if((!item.key.startsWith("2")) && (!item.key.startsWith("3")) && (!item.key.startsWith("6")) && (!item.key.startsWith("7"))){
                    comboBox.getItems().add(item);
                }
            }else{
                if(lado != 2 || ((!item.key.startsWith("1")) && (!item.key.startsWith("5")))){
                    comboBox.getItems().add(item);
                }
            }

        }
    }
    
    private void procura(ComboBox<Item<String>> comboBox){
        // Commas are turned into dots, then the first item whose key starts with the typed digits
        // is chosen.
        String texto = comboBox.getEditor().getText().replace(",", ".");
        for (int i = 0; i < comboBox.getItems().size(); i++) {

            Item<String> item = comboBox.getItems().get(i);

            if(item.compararKey(texto)){

                // Selecting can rewrite the editor with the converter's dotted text, so the typed
                // text is put back and the caret moved to its end to let typing continue. The
                // popup is scrolled so the match is visible.
                comboBox.getSelectionModel().select(item);
                ListView list = (ListView) ((ComboBoxListViewSkin)comboBox.getSkin()).getPopupContent();
                list.scrollTo(Math.max(0, comboBox.getSelectionModel().getSelectedIndex()));
                comboBox.getEditor().setText(texto);
                comboBox.getEditor().end();
                break;
            }
        }
    }
    
    /**
     * Pairs a CFOP code, the undotted key, with its description. The instances built in
     * iniciarComponentes override toString to give the dotted code, and the same instances are
     * shared by all ten combos.
     */
    private class Item<T>{

        public T key;
        public String descricao;

        public Item(T key, String descricao){
            this.key = key;
            this.descricao = descricao;
        }

        public boolean compararKey(String obj){

            // True when the key's text starts with Utilitarios.somenteDigitos(obj); an empty
            // result from that call matches any key.
            return key.toString().startsWith(Utilitarios.somenteDigitos(obj));
        }
    }
}
