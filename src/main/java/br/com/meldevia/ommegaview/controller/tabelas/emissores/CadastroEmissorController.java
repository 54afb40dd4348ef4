/*
 * Runs a modal form that creates or edits one row of the tseriesnf table: the company, up to three
 * print layouts with their printers, the transaction type, the note model, the electronic note
 * kind and several yes/no flags. A caller opens it with showAndWaitRetorno, which loads the row
 * (or starts an empty Model), copies its columns into the controls and blocks until the window
 * closes. While it is open, listeners on the two combo boxes keep the generated description, the
 * accounting toggle and the NFC-e preview toggle in step with the choices. handleSalvar validates,
 * turns the controls back into columns, then updates or inserts. serie_inicial and codigoRetorno
 * are the state shared by these steps, and codigoRetorno is what the caller gets back.
 */
package br.com.meldevia.ommegaview.controller.tabelas.emissores;

import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Col_tseriesnf;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.tabelas.empresa.TabelaEmpresaController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.core.validacao.TipoValidacao;
import br.com.meldevia.ommegaview.core.validacao.Validador;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxImpressao;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxNfEletronica;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxTipoTransacao;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomToggleSwitch;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.print.PrinterJob;
import javafx.scene.input.KeyCode;

/**
 * FXML Controller class
 */
public class CadastroEmissorController extends Controller
{

    @FXML
    private TextFieldValor<Integer> tf_emissor;
    @FXML
    private TextFieldValor<String> tf_descricao;
    @FXML
    private TextFieldValor<String> tf_complemento;
    @FXML
    private TextFieldValor<Integer> tf_empresa;
    @FXML
    private MaterialButton btn_empresa;
    @FXML
    private LabelValor<String> lb_empresa;
    @FXML
    private ComboBoxValor<String, Integer> cb_impressao_1;
    @FXML
    private TextFieldValor<String> tf_arquivo_1;
    @FXML
    private TextFieldValor<String> tf_impressora_1;
    @FXML
    private MaterialButton btn_impressora_1;
    @FXML
    private MaterialButton btn_limpar_1;
    @FXML
    private ComboBoxValor<String, Integer> cb_impressao_2;
    @FXML
    private TextFieldValor<String> tf_arquivo_2;
    @FXML
    private TextFieldValor<String> tf_impressora_2;
    @FXML
    private MaterialButton btn_impressora_2;
    @FXML
    private MaterialButton btn_limpar_2;
    @FXML
    private ComboBoxValor<String, Integer> cb_impressao_3;
    @FXML
    private TextFieldValor<String> tf_arquivo_3;
    @FXML
    private TextFieldValor<String> tf_impressora_3;
    @FXML
    private MaterialButton btn_impressora_3;
    @FXML
    private MaterialButton btn_limpar_3;
    @FXML
    private CustomToggleSwitch ts_boleto_3;
    @FXML
    private ComboBoxValor<String, Integer> cb_tipo_transacao;
    @FXML
    private TextFieldValor<String> tf_modelo_nota;
    @FXML
    private ComboBoxValor<String, Integer> cb_nf_eletronica;
    @FXML
    private TextFieldValor<Integer> tf_serie;
    @FXML
    private CustomToggleSwitch ts_trans_valida_contabilidade;
    @FXML
    private CustomToggleSwitch ts_valida_dados_antes_fechar_venda;
    @FXML
    private CustomToggleSwitch ts_nfce_preview;
    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private MaterialButton btn_cancelar;
    
    /**
     * Holds two rules, added in iniciarTextFields: the company code must be greater than zero and
     * the complement must not be empty; handleSalvar stops before touching the database if either
     * fails.
     */
    private final Validador validador = new Validador();
    /**
     * Stays 0 unless a save succeeds; it then holds the edited code or the code returned by the
     * insert, and showAndWaitRetorno returns it after the window closes.
     */
    private int codigoRetorno = 0;
    /**
     * Either the row loaded for editing or an empty Model for a new one. A positive cserserie here
     * makes handleSalvar update instead of insert, and handleTipoTransacao also writes
     * i_tse_gera_nsu and cbaiserie into it, which handleSalvar later copies into serie_final.
     */
    private Model serie_inicial = null;

    @Override
    public void init()
    {
        setTitulo("Cadastro Emissor");
    }

    /**
     * Left empty, so opening this form through show does nothing; showAndWaitRetorno is the entry
     * point.
     */
    @Override
    @Deprecated
    public void show()
    {
    }
    
    /**
     * Empty on purpose so the plain call cannot open the form without loading data;
     * showAndWaitRetorno reaches the real dialog through super.showAndWait.
     */
    @Override
    public void showAndWait()
    {
    }
    
    /**
     * Pass a code above zero to edit that row, or zero or less to create a new one. The return
     * value is the saved code, or 0 if the user cancels or the load fails.
     */
    public int showAndWaitRetorno(int cod_emissor)
    {
        if (cod_emissor > 0)
        {
            try
            {
                // Reads the row whose cserserie matches cod_emissor, limited to the listed
                // columns; these are the values the controls are filled from and the baseline
                // handed to the update.
                serie_inicial = SelectFactory.createSelect(Mdl_Col_tseriesnf.cserserie, cod_emissor, new Mdl_Col[]
                {
                    Mdl_Col_tseriesnf.cserserie,
                    Mdl_Col_tseriesnf.cdesserie,
                    Mdl_Col_tseriesnf.cimpserie,
                    Mdl_Col_tseriesnf.cempserie,
                    Mdl_Col_tseriesnf.ccontabserie,
                    Mdl_Col_tseriesnf.ctpecfserie,
                    Mdl_Col_tseriesnf.ctiposerie,
                    Mdl_Col_tseriesnf.cbaiserie,
                    Mdl_Col_tseriesnf.cforserie,
                    Mdl_Col_tseriesnf.cfor2serie,
                    Mdl_Col_tseriesnf.cfor3serie,
                    Mdl_Col_tseriesnf.s_tse_1report_manager,
                    Mdl_Col_tseriesnf.s_tse_2report_manager,
                    Mdl_Col_tseriesnf.s_tse_3report_manager,
                    Mdl_Col_tseriesnf.i_tse_nf_eletronica,
                    Mdl_Col_tseriesnf.i_tse_cond_impressao,
                    Mdl_Col_tseriesnf.i_tse_cond_impressao_2,
                    Mdl_Col_tseriesnf.i_tse_cond_impressao_3,
                    Mdl_Col_tseriesnf.s_tse_modelo_nf,
                    Mdl_Col_tseriesnf.i_tse_imprime_cupom_adicional,
                    Mdl_Col_tseriesnf.s_tse_descricao_usuario,
                    Mdl_Col_tseriesnf.i_tse_valida_dados,
                    Mdl_Col_tseriesnf.i_tse_serie_por_modelo,
                    Mdl_Col_tseriesnf.s_tse_imp_padrao_report1,
                    Mdl_Col_tseriesnf.s_tse_imp_padrao_report2,
                    Mdl_Col_tseriesnf.s_tse_imp_padrao_report3,
                    Mdl_Col_tseriesnf.s_tse_num_credenc_ecf
                });
            }
            catch (Exception ex)
            {
                // On a failed load the error is shown and the form is never opened; codigoRetorno
                // is still 0 here.
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return codigoRetorno;
            }
            // The company and transaction type of an existing row are locked, so editing cannot
            // move it to another company or type.
            tf_empresa.setDisable(true);
            btn_empresa.setDisable(true);
            cb_tipo_transacao.setDisable(true);
        }
        else
        {
            serie_inicial = new Model();
        }
        
        // Each column is copied into its control. Combos take the stored integer through
        // selectValue, and toggles are derived from coded numbers that handleSalvar writes back
        // the same way.
        tf_emissor.setValor(serie_inicial.getInteger(Mdl_Col_tseriesnf.cserserie));
        tf_descricao.setValor(serie_inicial.get(Mdl_Col_tseriesnf.cdesserie));
        tf_complemento.setValor(serie_inicial.get(Mdl_Col_tseriesnf.s_tse_descricao_usuario));
        tf_empresa.setValor(serie_inicial.getInteger(Mdl_Col_tseriesnf.cempserie));
        // Called again after the code is set, as handleEmpresa also does after choosing a company.
        tf_empresa.getChamaBanco();
        cb_impressao_1.selectValue(serie_inicial.getInteger(Mdl_Col_tseriesnf.i_tse_cond_impressao));
        tf_arquivo_1.setValor(serie_inicial.get(Mdl_Col_tseriesnf.s_tse_1report_manager));
        tf_impressora_1.setValor(serie_inicial.get(Mdl_Col_tseriesnf.s_tse_imp_padrao_report1));
        cb_impressao_2.selectValue(serie_inicial.getInteger(Mdl_Col_tseriesnf.i_tse_cond_impressao_2));
        tf_arquivo_2.setValor(serie_inicial.get(Mdl_Col_tseriesnf.s_tse_2report_manager));
        tf_impressora_2.setValor(serie_inicial.get(Mdl_Col_tseriesnf.s_tse_imp_padrao_report2));
        cb_impressao_3.selectValue(serie_inicial.getInteger(Mdl_Col_tseriesnf.i_tse_cond_impressao_3));
        tf_arquivo_3.setValor(serie_inicial.get(Mdl_Col_tseriesnf.s_tse_3report_manager));
        tf_impressora_3.setValor(serie_inicial.get(Mdl_Col_tseriesnf.s_tse_imp_padrao_report3));
        // The boleto toggle is on only when cfor3serie holds 23, the value handleSalvar writes
        // when it is checked.
        ts_boleto_3.setSelected(serie_inicial.getInteger(Mdl_Col_tseriesnf.cfor3serie) == 23);
        // Runs after the description and complement are filled. If this selection triggers
        // handleTipoTransacao, the description is rebuilt from the type and the complement, and
        // the type's default flags are written into serie_inicial.
        cb_tipo_transacao.selectValue(serie_inicial.getInteger(Mdl_Col_tseriesnf.ctiposerie));
        tf_modelo_nota.setValor(serie_inicial.get(Mdl_Col_tseriesnf.s_tse_modelo_nf));
        cb_nf_eletronica.selectValue(serie_inicial.getInteger(Mdl_Col_tseriesnf.i_tse_nf_eletronica));
        tf_serie.setValor(serie_inicial.getInteger(Mdl_Col_tseriesnf.i_tse_serie_por_modelo));
        // The meaning is inverted: a stored ccontabserie of 0 turns the toggle on. It is set after
        // the type combo, so the stored value replaces any default the type listener chose.
        ts_trans_valida_contabilidade.setSelected(serie_inicial.getInteger(Mdl_Col_tseriesnf.ccontabserie) == 0);
        ts_valida_dados_antes_fechar_venda.setSelected(serie_inicial.getInteger(Mdl_Col_tseriesnf.i_tse_valida_dados) == 1);
        ts_nfce_preview.setSelected(serie_inicial.getInteger(Mdl_Col_tseriesnf.i_tse_imprime_cupom_adicional) == 1);
        
        // Blocks until the window closes, either through close after the user confirms or through
        // handleSalvar after a successful save.
        super.showAndWait();
        return codigoRetorno;
    }

    /**
     * Every cancel path (the button, F12 and ESC) comes here and asks for confirmation; the window
     * closes only when the answer is SIM.
     */
    @Override
    public void close()
    {
        if (MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.CANCELAR) == TipoBotao.SIM)
        {
            super.close();
        }
    }

    @Override
    protected void iniciarBotoes()
    {
        addButton(btn_empresa, () -> handleEmpresa());
        addButton(btn_impressora_1, () -> handleImpressora(tf_impressora_1));
        addButton(btn_limpar_1, () -> handleLimparImpressora(tf_impressora_1));
        addButton(btn_impressora_2, () -> handleImpressora(tf_impressora_2));
        addButton(btn_limpar_2, () -> handleLimparImpressora(tf_impressora_2));
        addButton(btn_impressora_3, () -> handleImpressora(tf_impressora_3));
        addButton(btn_limpar_3, () -> handleLimparImpressora(tf_impressora_3));
        // F5 saves and F12 or ESC cancel, the same as clicking these buttons.
        addButton(btn_salvar, () -> handleSalvar(), KeyCode.F5);
        addButton(btn_cancelar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarTextFields()
    {
        // Start values, so getValor returns 0 or an empty string before showAndWaitRetorno
        // overwrites them.
        tf_emissor.setValor(0);
        tf_descricao.setValor("");
        tf_complemento.setValor("");
        tf_empresa.setValor(0);
        tf_arquivo_1.setValor("");
        tf_impressora_1.setValor("");
        tf_arquivo_2.setValor("");
        tf_impressora_2.setValor("");
        tf_arquivo_3.setValor("");
        tf_impressora_3.setValor("");
        tf_modelo_nota.setValor("");
        tf_serie.setValor(0);

        // The code comes from the insert and the description is built by handleComplemento, so the
        // user cannot type either. The printer fields can only be filled through the print dialog
        // or cleared with their buttons.
        tf_emissor.setDisable(true);
        tf_descricao.setDisable(true);
        tf_impressora_1.setDisable(true);
        tf_impressora_2.setDisable(true);
        tf_impressora_3.setDisable(true);

        validador.add(tf_empresa, TipoValidacao.MAIOR_QUE_ZERO);
        validador.add(tf_complemento, TipoValidacao.NAO_VAZIO);

        // Links the company field to lb_empresa through the tempresa code and name columns.
        tf_empresa.setChamaBanco(null, lb_empresa, Mdl_Col_tempresa.ccodempresa, Mdl_Col_tempresa.cfanempresa);
        // Typing a complement and firing the field's action rebuilds the description.
        tf_complemento.setAction(() -> handleComplemento());
    }

    @Override
    protected void iniciarComponentes()
    {
        cb_impressao_1.getItems().addAll(ItemComboboxImpressao.values());
        cb_impressao_2.getItems().addAll(ItemComboboxImpressao.values());
        cb_impressao_3.getItems().addAll(ItemComboboxImpressao.values());
        // The listener is added before the items, so every later selection, including selectValue
        // during loading, reaches handleTipoTransacao with the item's integer value. Only these
        // five transaction types can be chosen.
        cb_tipo_transacao.getSelectionModel().selectedItemProperty().addListener((ChangeListener) (ObservableValue ov, Object oldValue, Object newValue) -> handleTipoTransacao((int) ((ItemCombobox) newValue).getValue()));
        cb_tipo_transacao.getItems().add(ItemComboboxTipoTransacao.VENDA);
        cb_tipo_transacao.getItems().add(ItemComboboxTipoTransacao.PEDIDO_NF);
        cb_tipo_transacao.getItems().add(ItemComboboxTipoTransacao.DAVOS);
        cb_tipo_transacao.getItems().add(ItemComboboxTipoTransacao.DAV);
        cb_tipo_transacao.getItems().add(ItemComboboxTipoTransacao.PRE_VENDA);
        // Each choice of electronic note kind shows or hides the NFC-e preview toggle through
        // handleNfEletronica.
        cb_nf_eletronica.getSelectionModel().selectedItemProperty().addListener((ChangeListener) (ObservableValue ov, Object oldValue, Object newValue) -> handleNfEletronica((int) ((ItemCombobox) newValue).getValue()));
        cb_nf_eletronica.getItems().addAll(ItemComboboxNfEletronica.values());
        // The user cannot change this toggle; only the stored row and handleTipoTransacao set it.
        ts_trans_valida_contabilidade.setDisable(true);
    }

    private void handleEmpresa()
    {
        // Opens the company table as a child window and waits for the chosen code. A negative
        // result leaves the current company unchanged.
        int cod_empresa = setTela(TabelaEmpresaController.class, getStage(), false).showAndWaitRetorno();
        if (cod_empresa >= 0)
        {
            tf_empresa.setValor(cod_empresa);
            tf_empresa.getChamaBanco();
        }
    }

    private void handleImpressora(TextFieldValor<String> tf_impressora)
    {
        // JavaFX returns null here when no printer is installed, and then nothing happens.
        PrinterJob job = PrinterJob.createPrinterJob();
        if (job != null)
        {
            // showPrintDialog returns false when the user cancels, which keeps the previous
            // printer name.
            if (job.showPrintDialog(getStage().getScene().getWindow()))
            {
                // Each backslash in the printer name is doubled before it is stored, so a network
                // name such as \\srv\hp is saved as \\\\srv\\hp.
                tf_impressora.setValor(job.getPrinter().getName().replace("\\", "\\\\"));
            }
        }
    }
    
    private void handleLimparImpressora(TextFieldValor<String> tf_impressora)
    {
        tf_impressora.setValor("");
    }

    /**
     * Sets per-type defaults. VENDA gives gera_nsu 1 and baixa 0, PEDIDO_NF gives 0 and 0, and
     * DAVOS gives 0 and 1 and turns the accounting toggle off, so the save writes ccontabserie 1.
     * DAV and PRE_VENDA change neither column but still turn the toggle on. The description is
     * then rebuilt.
     */
    private void handleTipoTransacao(int tipo_transacao)
    {
        boolean transValidaContabilidade = true;
        
        if (tipo_transacao == ItemComboboxTipoTransacao.VENDA.getValue())
        {
            serie_inicial.put(Mdl_Col_tseriesnf.i_tse_gera_nsu, 1);
            serie_inicial.put(Mdl_Col_tseriesnf.cbaiserie, 0);
        }
        else if (tipo_transacao == ItemComboboxTipoTransacao.PEDIDO_NF.getValue())
        {
            serie_inicial.put(Mdl_Col_tseriesnf.i_tse_gera_nsu, 0);
            serie_inicial.put(Mdl_Col_tseriesnf.cbaiserie, 0);
        }
        else if (tipo_transacao == ItemComboboxTipoTransacao.DAVOS.getValue())
        {
            serie_inicial.put(Mdl_Col_tseriesnf.i_tse_gera_nsu, 0);
            serie_inicial.put(Mdl_Col_tseriesnf.cbaiserie, 1);
            transValidaContabilidade = false;
        }
        ts_trans_valida_contabilidade.setSelected(transValidaContabilidade);
        handleComplemento();
    }
    
    /**
     * Builds the description as a type prefix, then a dash and the complement when one exists. For
     * example, VENDA with complement LOJA1 gives NF-LOJA1, and an empty complement gives just NF.
     * A type outside the five gives an empty prefix, so the result starts with the dash.
     */
    private void handleComplemento()
    {
        int tipo_transacao = (int) cb_tipo_transacao.getSelectedValue();
        String complemento = "";
        
        if (tipo_transacao == ItemComboboxTipoTransacao.VENDA.getValue())
        {
            complemento = "NF";
        }
        else if (tipo_transacao == ItemComboboxTipoTransacao.PEDIDO_NF.getValue())
        {
            complemento = "PEDIDO";
        }
        else if (tipo_transacao == ItemComboboxTipoTransacao.DAVOS.getValue())
        {
            complemento = "DAV-OS";
        }
        else if (tipo_transacao == ItemComboboxTipoTransacao.DAV.getValue())
        {
            complemento = "DAV";
        }
        else if (tipo_transacao == ItemComboboxTipoTransacao.PRE_VENDA.getValue())
        {
            complemento = "PRÉ-VENDA";
        }
        
        if (!tf_complemento.getValor().isEmpty())
        {
            complemento += "-" + tf_complemento.getValor();
        }
        
        tf_descricao.setValor(complemento);
    }
    
    /**
     * The preview toggle is offered only for NFC-e. For any other kind it is hidden and also
     * unchecked, so i_tse_imprime_cupom_adicional is saved as 0.
     */
    private void handleNfEletronica(int nf_eletronica)
    {
        if (nf_eletronica == ItemComboboxNfEletronica.NFCE.getValue())
        {
            ts_nfce_preview.setVisible(true);
        }
        else
        {
            ts_nfce_preview.setVisible(false);
            ts_nfce_preview.setSelected(false);
        }
    }

    private void handleSalvar()
    {
        // Stops on the first failed rule; the window stays open so the user can correct it.
        if (!validador.validar())
        {
            return;
        }

        // Built from scratch on every save with only the columns the form controls; for an update
        // it is compared against serie_inicial.
        Model serie_final = new Model(Mdl_Tables.tseriesnf);

        // These two columns come from serie_inicial, where handleTipoTransacao stored them, not
        // from any control.
        serie_final.put(Mdl_Col_tseriesnf.i_tse_gera_nsu, serie_inicial.getInteger(Mdl_Col_tseriesnf.i_tse_gera_nsu));
        serie_final.put(Mdl_Col_tseriesnf.cbaiserie, serie_inicial.getInteger(Mdl_Col_tseriesnf.cbaiserie));
        serie_final.put(Mdl_Col_tseriesnf.cdesserie, tf_descricao.getValor());
        serie_final.put(Mdl_Col_tseriesnf.s_tse_descricao_usuario, tf_complemento.getValor());
        serie_final.put(Mdl_Col_tseriesnf.cempserie, (Object) tf_empresa.getValor());
        serie_final.put(Mdl_Col_tseriesnf.i_tse_cond_impressao, ((ItemCombobox) cb_impressao_1.getValue()).getValue());
        serie_final.put(Mdl_Col_tseriesnf.s_tse_1report_manager, tf_arquivo_1.getValor());
        serie_final.put(Mdl_Col_tseriesnf.s_tse_imp_padrao_report1, tf_impressora_1.getValor());
        // The format column is 20 when a report file is given and 0 when it is blank. The same
        // rule applies to layouts 2 and 3.
        serie_final.put(Mdl_Col_tseriesnf.cforserie, tf_arquivo_1.getValor().isEmpty() ? 0 : 20);
        serie_final.put(Mdl_Col_tseriesnf.i_tse_cond_impressao_2, ((ItemCombobox) cb_impressao_2.getValue()).getValue());
        serie_final.put(Mdl_Col_tseriesnf.s_tse_2report_manager, tf_arquivo_2.getValor());
        serie_final.put(Mdl_Col_tseriesnf.s_tse_imp_padrao_report2, tf_impressora_2.getValor());
        serie_final.put(Mdl_Col_tseriesnf.cfor2serie, tf_arquivo_2.getValor().isEmpty() ? 0 : 20);
        serie_final.put(Mdl_Col_tseriesnf.i_tse_cond_impressao_3, ((ItemCombobox) cb_impressao_3.getValue()).getValue());
        serie_final.put(Mdl_Col_tseriesnf.s_tse_3report_manager, tf_arquivo_3.getValor());
        serie_final.put(Mdl_Col_tseriesnf.s_tse_imp_padrao_report3, tf_impressora_3.getValor());
        // For layout 3 the boleto toggle takes priority: checked gives 23, otherwise the file rule
        // gives 20 or 0. For example, boleto off with a file name gives 20.
        serie_final.put(Mdl_Col_tseriesnf.cfor3serie, ts_boleto_3.isSelected() ? 23 : tf_arquivo_3.getValor().isEmpty() ? 0 : 20);
        serie_final.put(Mdl_Col_tseriesnf.ctiposerie, ((ItemCombobox) cb_tipo_transacao.getValue()).getValue());
        serie_final.put(Mdl_Col_tseriesnf.s_tse_modelo_nf, tf_modelo_nota.getValor());
        serie_final.put(Mdl_Col_tseriesnf.i_tse_nf_eletronica, ((ItemCombobox) cb_nf_eletronica.getValue()).getValue());
        serie_final.put(Mdl_Col_tseriesnf.i_tse_serie_por_modelo, (Object) tf_serie.getValor());
        // Inverse of the load: toggle on saves 0, off saves 1.
        serie_final.put(Mdl_Col_tseriesnf.ccontabserie, ts_trans_valida_contabilidade.isSelected() ? 0 : 1);
        serie_final.put(Mdl_Col_tseriesnf.i_tse_valida_dados, ts_valida_dados_antes_fechar_venda.isSelected() ? 1 : 0);
        serie_final.put(Mdl_Col_tseriesnf.i_tse_imprime_cupom_adicional, ts_nfce_preview.isSelected() ? 1 : 0);
        
        
        TipoMensagem tipoMensagem;
        
        // A positive loaded code means editing, so the row is updated where cserserie equals that
        // code.
        if (serie_inicial.getInteger(Mdl_Col_tseriesnf.cserserie) > 0)
        {
            Dao_Update update = new Dao_Update(Mdl_Tables.tseriesnf);
            update.addWhere(null, Mdl_Col_tseriesnf.cserserie, Tipo_Operacao.IGUAL, serie_inicial.getInteger(Mdl_Col_tseriesnf.cserserie));
            try
            {
                update.update(serie_inicial, serie_final);
            }
            catch (NoQueryException ex)
            {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                // On a failed update the error is shown and the window stays open; codigoRetorno
                // keeps its old value.
                return;
            }
            codigoRetorno = serie_inicial.getInteger(Mdl_Col_tseriesnf.cserserie);
            tipoMensagem = TipoMensagem.SUCESSO_ALTERAR;
        }
        else
        {
            // A new row has no stored values for columns the form does not show, so each one gets
            // a fixed default. cimpserie becomes 3 when the transaction type value is 1, and 0
            // otherwise.
            serie_final.put(Mdl_Col_tseriesnf.cimpserie, serie_final.getInteger(Mdl_Col_tseriesnf.ctiposerie) == 1 ? 3 : 0);
            serie_final.put(Mdl_Col_tseriesnf.cforpgavserie, "");
            serie_final.put(Mdl_Col_tseriesnf.cdespgavserie, "");
            serie_final.put(Mdl_Col_tseriesnf.cforpgapserie, "");
            serie_final.put(Mdl_Col_tseriesnf.cdespgapserie, "");
            serie_final.put(Mdl_Col_tseriesnf.cforenpreserie, "");
            serie_final.put(Mdl_Col_tseriesnf.cdesenpreserie, "");
            serie_final.put(Mdl_Col_tseriesnf.cforpgpreserie, "");
            serie_final.put(Mdl_Col_tseriesnf.cdespgpreserie, "");
            serie_final.put(Mdl_Col_tseriesnf.ctpecfserie, 0);
            serie_final.put(Mdl_Col_tseriesnf.cclipecf, "");
            serie_final.put(Mdl_Col_tseriesnf.cclipvbr, "");
            serie_final.put(Mdl_Col_tseriesnf.cultfecz, 0.0d);
            serie_final.put(Mdl_Col_tseriesnf.cvalbruecf, 0.0d);
            serie_final.put(Mdl_Col_tseriesnf.cnumserecf, "");
            serie_final.put(Mdl_Col_tseriesnf.numviasapr, 0);
            serie_final.put(Mdl_Col_tseriesnf.n_tse_perc_acrescimo, 0.0d);
            serie_final.put(Mdl_Col_tseriesnf.i_tse_bematech_tipo, 0);
            serie_final.put(Mdl_Col_tseriesnf.i_tse_numero_vias_prestacoes, 0);
            serie_final.put(Mdl_Col_tseriesnf.i_tse_tipo_impressora_bematech, 0);
            serie_final.put(Mdl_Col_tseriesnf.i_tse_padrao_finalidade_dav, 1);
            serie_final.put(Mdl_Col_tseriesnf.i_tse_visu_nota_dividida, 0);
            serie_final.put(Mdl_Col_tseriesnf.i_tse_nota_servico, 0);
            Dao_Insert insert = new Dao_Insert(Mdl_Tables.tseriesnf);
            // cserserie is declared as the primary key, and the integer returned by insert becomes
            // codigoRetorno for the caller.
            insert.setPrimaryKey(Mdl_Col_tseriesnf.cserserie);
            try
            {
                codigoRetorno = insert.insert(serie_final);
            }
            catch (NoQueryException ex)
            {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return;
            }
            tipoMensagem = TipoMensagem.SUCESSO_INCLUIR;
        }

        MensagemConfirmacaoController.criar(getStage()).showAndWait(tipoMensagem);
        // Closes through super.close so a successful save does not ask the cancel question that
        // the overridden close shows.
        super.close();
    }


}
