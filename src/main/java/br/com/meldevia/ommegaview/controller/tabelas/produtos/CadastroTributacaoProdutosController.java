/*
 * Edits one ttributacao row, meaning its sale and purchase tax codes and rates, together with the
 * iss rows tied to it for the current company. showAndWaitRetorno is the entry point: it loads the
 * row by code or starts from an empty Model, copies the values into the fields, loads the iss
 * table, sets which fields are enabled through verificar, and then blocks until the window closes.
 * The save key hands the form to Cadastravel.handleSalvar and keeps its return value in
 * codRetorno, while getModelFinal, guarded by verificarCampos, turns the fields back into a
 * ttributacao Model. The iss rows are changed in memory, flagged through
 * Mdl_Col_Alteracao.alterado or queued in list_iss_delete, and written by salvaISS only after the
 * window closes with codRetorno above zero.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.dirpath.DirPath;
import br.com.meldevia.mkcode.models.Mdl_Col_indices_ecf;
import br.com.meldevia.mkcode.models.Mdl_Col_iss;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Col_tseriesnf;
import br.com.meldevia.mkcode.models.Mdl_Col_ttributacao;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.auxiliar.Mdl_Col_Alteracao;
import br.com.meldevia.noquery.comunicacao.Dao_Delete;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.comunicacao.Tipo_Ordem;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Valida;

import java.util.ArrayList;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Control;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;

/**
 * Form controller built on the Controller base hooks (init, buttons, text fields, tables) and the
 * Cadastravel contract. It is meant to be opened only through showAndWaitRetorno, because show and
 * showAndWait(int) both throw.
 */
public class CadastroTributacaoProdutosController extends Controller implements Cadastravel {

    @FXML
    private Tab tab_notasVenda;
    @FXML
    private TextFieldValor<Integer> tf_ccodtributacao;
    @FXML
    private TextFieldValor<String> tf_cdestributacao;
    @FXML
    private MaterialButton btn_venda_campos;
    @FXML
    private TextArea ta_s_atr_msg_tributacao;
    @FXML
    private TextFieldValor<Double> tf_cicmtributacao;
    @FXML
    private TextFieldValor<Double> tf_crictributacao;
    @FXML
    private TextFieldValor<Double> tf_n_atr_aliq_subs_venda;
    @FXML
    private TextFieldValor<Double> tf_n_atr_red_base_icms_fora;
    @FXML
    private TextFieldValor<Double> tf_n_atr_perc_diferimento;
    @FXML
    private TextFieldValor<Double> tf_n_atr_fundo_pobreza;
    @FXML
    private TextFieldValor<String> tf_csittributacao;
    @FXML
    private MaterialButton btn_venda_cst;
    @FXML
    private TextFieldValor<String> tf_s_atr_cst_consumo;
    @FXML
    private MaterialButton btn_venda_cst_consumo;
    @FXML
    private TextFieldValor<Integer> tf_i_atr_csosn;
    @FXML
    private MaterialButton btn_venda_csosn;
    @FXML
    private TextFieldValor<Integer> tf_i_atr_csosn_consumo;
    @FXML
    private MaterialButton btn_venda_csosn_consumo;
    @FXML
    private TextFieldValor<Double> tf_cipitributacao;
    @FXML
    private TextFieldValor<Double> tf_n_atr_perc_pis;
    @FXML
    private TextFieldValor<Double> tf_n_atr_perc_cofins;
    @FXML
    private TextFieldValor<String> tf_i_atr_cst_ipi;
    @FXML
    private MaterialButton btn_venda_cst_ipi;
    @FXML
    private TextFieldValor<String> tf_i_atr_cst_pis;
    @FXML
    private MaterialButton btn_venda_cst_pis;
    @FXML
    private TextFieldValor<String> tf_i_atr_cst_cofins;
    @FXML
    private MaterialButton btn_venda_cst_cofins;
    @FXML
    private TextFieldValor<String> tf_s_atr_cod_enquadramento_ipi;
    @FXML
    private MaterialButton btn_venda_enquadramento_ipi;
    @FXML
    private Tab tab_notasCompraEntrada;
    @FXML
    private TextFieldValor<Double> tf_n_atr_red_base_icm_compra;
    @FXML
    private TextFieldValor<String> tf_s_atr_cst_compra;
    @FXML
    private MaterialButton btn_compra_situacao_tributaria;
    @FXML
    private TextFieldValor<Double> tf_n_atr_perc_conv_subst;
    @FXML
    private TextFieldValor<Double> tf_n_atr_ipi_compra;
    @FXML
    private TextFieldValor<Double> tf_n_atr_perc_pis_compra;
    @FXML
    private TextFieldValor<Double> tf_n_atr_perc_cofins_compra;
    @FXML
    private TextFieldValor<String> tf_s_atr_cst_ipi_compra;
    @FXML
    private MaterialButton btn_compra_cst_ipi;
    @FXML
    private TextFieldValor<String> tf_s_atr_cst_pis_compra;
    @FXML
    private MaterialButton btn_compra_cst_pis;
    @FXML
    private TextFieldValor<String> tf_s_atr_cst_cofins_compra;
    @FXML
    private MaterialButton btn_compra_cst_cofins;
    @FXML
    private Tab tab_impostosMunicipaisIssqn;
    @FXML
    private CustomTableView<Model> tb_iss;
    @FXML
    private TableColumn<Model, String> tb_ISSQN_iss_col_i_iss_codigo;
    @FXML
    private TableColumn<Model, String> tb_ISSQN_iss_col_n_iss_percentual;
    @FXML
    private TableColumn<Model, String> tb_ISSQN_iss_col_i_iss_codigo_tem;
    @FXML
    private TableColumn<Model, String> tb_ISSQN_tempresa_col_cfanempresa;
    @FXML
    private MaterialButton btn_iss_incluir;
    @FXML
    private MaterialButton btn_iss_alterar;
    @FXML
    private MaterialButton btn_iss_excluir;
    @FXML
    private Tab tab_indicesEcf;
    @FXML
    private CustomTableView<Model> tb_efc;
    @FXML
    private TableColumn<Model, String> tb_ECF_indices_ecf_col_i_ind_codigo;
    @FXML
    private TableColumn<Model, String> tb_ECF_indices_ecf_col_i_ind_codigo_tse;
    @FXML
    private TableColumn<Model, String> tb_ECF_tseriesnf_col_cdesserie;
    @FXML
    private TableColumn<Model, String> tb_ECF_indices_ecf_col_s_ind_indice;
    @FXML
    private MaterialButton btn_efc_incluir;
    @FXML
    private MaterialButton btn_efc_alterar;
    @FXML
    private MaterialButton btn_efc_excluir;
    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private MaterialButton btn_cancelar;
    /**
     * Holds iss rows the user confirmed for deletion. They are already gone from tb_iss, and
     * salvaISS deletes them from the database only after the main record has been saved. If the
     * window closes without a save, they are not deleted.
     */
    private final ArrayList<Model> list_iss_delete = new ArrayList<>();
    /**
     * Holds the ttributacao row loaded for the code passed to showAndWaitRetorno, or an empty
     * Model for a new record. The save handler receives it, and the iss dialogs read the record
     * code from it. For a new record the iss buttons are disabled, so that read never happens on
     * the empty Model.
     */
    private Model modelInicial;
    /**
     * Stays 0 until the save button runs. It then holds what Cadastravel.handleSalvar returned.
     * showAndWaitRetorno returns it, and a value above zero is what allows salvaISS to run.
     */
    private int codRetorno = 0;

    /**
     * Sets the window title and makes the code field read-only. It removes the ECF tab from its
     * pane, so its table and its not-implemented buttons cannot be reached, and it hides the
     * button that only shows a not-implemented message.
     */
    @Override
    public void init() {
        setTitulo("Cadastro de Tributação");
        tf_ccodtributacao.setDisable(true);
        tab_indicesEcf.getTabPane().getTabs().remove(tab_indicesEcf);
        btn_venda_campos.setVisible(false);
    }

    /**
     * Binds each button to its handler. Only save and cancel also get keyboard shortcuts.
     */
    @Override
    protected void iniciarBotoes() {
        // F5 saves. The lambda stores the result in codRetorno so that showAndWaitRetorno can read
        // it after super.showAndWait returns.
        addButton(btn_salvar, () -> codRetorno = Cadastravel.handleSalvar(this, Mdl_Col_ttributacao.ccodtributacao, modelInicial), new KeyCode[]{KeyCode.F5});
        // F12 and Escape close the window the same way the cancel button does.
        addButton(btn_cancelar, () -> close(), new KeyCode[]{KeyCode.F12, KeyCode.ESCAPE});

        addButton(btn_venda_campos, () -> this.handleVendaCampos());
        addButton(btn_venda_cst, () -> this.handleVendaCst());
        addButton(btn_venda_cst_ipi, () -> this.handleVendaCstIpi());
        addButton(btn_venda_cst_pis, () -> this.handleVendaCstPis());
        addButton(btn_venda_cst_cofins, () -> this.handleVendaCstCofins());
        addButton(btn_venda_cst_consumo, () -> this.handleVendaCstConsumo());
        addButton(btn_venda_csosn, () -> this.handleVendaCsosn());
        addButton(btn_venda_csosn_consumo, () -> this.handleVendaCsosnConsumo());
        addButton(btn_venda_enquadramento_ipi, () -> this.handleVendaEnquadramentoIpi());

        addButton(btn_compra_situacao_tributaria, () -> this.handleCompraSituacaoTributaria());
        addButton(btn_compra_cst_ipi, () -> this.handleCompraCstIpi());
        addButton(btn_compra_cst_pis, () -> this.handleCompraCstPis());
        addButton(btn_compra_cst_cofins, () -> this.handleCompraCstCofins());

        addButton(btn_iss_incluir, () -> this.handleIssIncluir());
        addButton(btn_iss_alterar, () -> this.handleIssAlterar());
        addButton(btn_iss_excluir, () -> this.handleIssExcluir());

        addButton(btn_efc_incluir, () -> this.handleEcfIncluir());
        addButton(btn_efc_alterar, () -> this.handleEcfAlterar());
        addButton(btn_efc_excluir, () -> this.handleEcfExcluir());
    }

    /**
     * Sets the display format of each field before any value is loaded. Rates use VALOR with two
     * decimals, except the fundo pobreza rate, which uses four. The code fields are zero-padded.
     */
    @Override
    protected void iniciarTextFields() {
        tf_cicmtributacao.setFormatacao(Formatacao.VALOR, 2);
        tf_crictributacao.setFormatacao(Formatacao.VALOR, 2);
        tf_n_atr_aliq_subs_venda.setFormatacao(Formatacao.VALOR, 2);
        tf_n_atr_red_base_icms_fora.setFormatacao(Formatacao.VALOR, 2);
        tf_n_atr_perc_diferimento.setFormatacao(Formatacao.VALOR, 2);
        tf_n_atr_fundo_pobreza.setFormatacao(Formatacao.VALOR, 4);
        // The two dotted CST fields use VALOR formatting, so their text looks like a one-digit
        // number with two decimals, for example "0.70", which matches the dotted form the lookup
        // handlers build.
        tf_csittributacao.setFormatacao(Formatacao.VALOR, 2);
        tf_s_atr_cst_consumo.setFormatacao(Formatacao.VALOR, 2);
        tf_cipitributacao.setFormatacao(Formatacao.VALOR, 2);
        tf_n_atr_perc_pis.setFormatacao(Formatacao.VALOR, 2);
        tf_n_atr_perc_cofins.setFormatacao(Formatacao.VALOR, 2);
        tf_n_atr_red_base_icm_compra.setFormatacao(Formatacao.VALOR, 2);
        tf_s_atr_cst_compra.setFormatacao(Formatacao.VALOR, 2);
        tf_n_atr_perc_conv_subst.setFormatacao(Formatacao.VALOR, 2);
        tf_n_atr_ipi_compra.setFormatacao(Formatacao.VALOR, 2);
        tf_n_atr_perc_pis_compra.setFormatacao(Formatacao.VALOR, 2);
        tf_n_atr_perc_cofins_compra.setFormatacao(Formatacao.VALOR, 2);
        // The IPI, PIS and COFINS CST fields for sale and purchase are padded to two digits, for
        // example 1 becomes "01". verificarCampos parses them back with Integer.parseInt.
        tf_i_atr_cst_ipi.setFormatacao(Formatacao.ZEROS_A_ESQUERDA, 2);
        tf_i_atr_cst_pis.setFormatacao(Formatacao.ZEROS_A_ESQUERDA, 2);
        tf_i_atr_cst_cofins.setFormatacao(Formatacao.ZEROS_A_ESQUERDA, 2);
        tf_s_atr_cst_ipi_compra.setFormatacao(Formatacao.ZEROS_A_ESQUERDA, 2);
        tf_s_atr_cst_pis_compra.setFormatacao(Formatacao.ZEROS_A_ESQUERDA, 2);
        tf_s_atr_cst_cofins_compra.setFormatacao(Formatacao.ZEROS_A_ESQUERDA, 2);
        // The enquadramento IPI code is padded to three digits, for example 5 becomes "005".
        tf_s_atr_cod_enquadramento_ipi.setFormatacao(Formatacao.ZEROS_A_ESQUERDA, 3);

        // The field text looks like "0.70": one origin digit, a dot, then the two-digit CST. Chars
        // 2..4 are that CST. A shorter text, such as the "0" placeholder, is treated as no CST.
        tf_csittributacao.setAction(() -> {
            String cst = tf_csittributacao.getValor();
            // With "0.20", substring(2, 4) is "20", so the two fields are enabled. With "0.00" or
            // "0.40" they are disabled and zeroed. handleVendaCst repeats this same rule, and
            // verificar uses a wider one that also accepts "00", so keep the three in step when
            // changing any of them.
            if (cst.length() >= 4 && (cst.substring(2, 4).equals("70")
                    || cst.substring(2, 4).equals("20")
                    || cst.substring(2, 4).equals("90"))) {
                tf_n_atr_red_base_icms_fora.setDisable(false);
                tf_crictributacao.setDisable(false);
            } else {
                tf_n_atr_red_base_icms_fora.setDisable(true);
                tf_crictributacao.setDisable(true);
                // Zeroing happens together with disabling, so a disabled field never carries a
                // stale rate into getModelFinal.
                tf_n_atr_red_base_icms_fora.setValor(0.0);
                tf_crictributacao.setValor(0.0);
            }
        });
    }

    /**
     * Binds each table column to the model column it displays. The iss company-name column reads
     * cfanempresa, which atualizarTabelaISSQN adds to each iss row after loading.
     */
    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_ISSQN_iss_col_i_iss_codigo, Mdl_Col_iss.i_iss_codigo);
        CustomTableView.setCol(tb_ISSQN_iss_col_n_iss_percentual, Mdl_Col_iss.n_iss_percentual);
        CustomTableView.setCol(tb_ISSQN_iss_col_i_iss_codigo_tem, Mdl_Col_iss.i_iss_codigo_tem);
        CustomTableView.setCol(tb_ISSQN_tempresa_col_cfanempresa, Mdl_Col_tempresa.cfanempresa);
        // Gives tb_iss its reload action. The ECF table below gets columns but no reload action
        // and is never filled here.
        tb_iss.set(() -> atualizarTabelaISSQN());

        CustomTableView.setCol(tb_ECF_indices_ecf_col_i_ind_codigo, Mdl_Col_indices_ecf.i_ind_codigo);
        CustomTableView.setCol(tb_ECF_indices_ecf_col_i_ind_codigo_tse, Mdl_Col_indices_ecf.i_ind_codigo_tse);
        CustomTableView.setCol(tb_ECF_tseriesnf_col_cdesserie, Mdl_Col_tseriesnf.cdesserie);
        CustomTableView.setCol(tb_ECF_indices_ecf_col_s_ind_indice, Mdl_Col_indices_ecf.s_ind_indice);
    }

    private void handleVendaCampos() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_IMPLEMENTADO);
    }

    /**
     * Opens the situation-tax lookup. A blank result means nothing was chosen and leaves the field
     * unchanged.
     */
    private void handleVendaCst() {
        String cst = setTela(ConsultaSituacaoTributariaController.class, stage).showAndWaitRetornoString();

        if (!cst.isBlank()) {
            // Turns the raw code into the dotted display form, for example "070" becomes "0" + "."
            // + "70", which gives "0.70". A non-blank result is expected to have at least three
            // characters, because substring(1, 3) follows.
            tf_csittributacao.setValor(cst.charAt(0) + "." + cst.substring(1));

            // This uses the same 70/20/90 rule as the field action in iniciarTextFields, but it
            // reads the undotted result, so the CST sits at positions 1 to 3 instead of 2 to 4.
            if (cst.substring(1, 3).equals("70")
                    || cst.substring(1, 3).equals("20")
                    || cst.substring(1, 3).equals("90")) {
                tf_n_atr_red_base_icms_fora.setDisable(false);
                tf_crictributacao.setDisable(false);
            } else {
                tf_n_atr_red_base_icms_fora.setDisable(true);
                tf_crictributacao.setDisable(true);
                tf_n_atr_red_base_icms_fora.setValor(0.0);
                tf_crictributacao.setValor(0.0);
            }
        }
    }

    /**
     * Reuses the situation-tax lookup for the consumption CST. It only formats and stores the
     * value and does not change any other field's enabled state.
     */
    private void handleVendaCstConsumo() {
        String cst = setTela(ConsultaSituacaoTributariaController.class, stage).showAndWaitRetornoString();

        if (!cst.isBlank()) {
            // "041" becomes "0.41". getModelFinal strips the dot again before saving.
            cst = cst.charAt(0) + "." + cst.substring(1);
            tf_s_atr_cst_consumo.setValor(cst);
        }
    }

    /**
     * Opens the CSOSN table. A result of zero or less means nothing was chosen, and the field
     * keeps its previous value.
     */
    private void handleVendaCsosn() {
        int codigo = setTela(TabelaCSOSNController.class, stage, false).showAndWaitRetorno();
        if (codigo > 0) {
            tf_i_atr_csosn.setValor(codigo);
        }
    }

    private void handleVendaCsosnConsumo() {
        int codigo = setTela(TabelaCSOSNController.class, stage, false).showAndWaitRetorno();
        if (codigo > 0) {
            tf_i_atr_csosn_consumo.setValor(codigo);
        }
    }

    /**
     * Opens the IPI CST table. setSelecionar is called before showAndWait, and the chosen value is
     * read from getIPI afterwards. A null result means nothing was chosen, and the sale IPI field
     * keeps its value.
     */
    private void handleVendaCstIpi() {
        TabelaIPIController controller = setTela(TabelaIPIController.class, stage, false);
        controller.setSelecionar();
        controller.showAndWait();
        if (controller.getIPI() != null) {
            tf_i_atr_cst_ipi.setValor(controller.getIPI());
        }
    }

    /**
     * This is the same IPI table flow as handleVendaCstIpi, except the chosen value goes to the
     * purchase IPI field. verificarCampos later requires that value to fall within 0 to 49.
     */
    private void handleCompraCstIpi() {
        TabelaIPIController controller = setTela(TabelaIPIController.class, stage, false);
        controller.setSelecionar();
        controller.showAndWait();
        if (controller.getIPI() != null) {
            tf_s_atr_cst_ipi_compra.setValor(controller.getIPI());
        }
    }

    /**
     * PIS table flow for the sale field. A null from getPIS leaves the field unchanged, and
     * verificarCampos later requires 1 to 49.
     */
    private void handleVendaCstPis() {
        TabelaPISController controller = setTela(TabelaPISController.class, stage, false);
        controller.setSelecionar();
        controller.showAndWait();
        if (controller.getPIS()!= null) {
            tf_i_atr_cst_pis.setValor(controller.getPIS());
        }
    }

    /**
     * PIS table flow for the purchase field. verificarCampos requires the chosen value to fall
     * within 50 to 99.
     */
    private void handleCompraCstPis() {
        TabelaPISController controller = setTela(TabelaPISController.class, stage, false);
        controller.setSelecionar();
        controller.showAndWait();
        if (controller.getPIS()!= null) {
            tf_s_atr_cst_pis_compra.setValor(controller.getPIS());
        }
    }

    /**
     * COFINS table flow for the sale field. A null from getCOFINS leaves the field unchanged, and
     * verificarCampos later requires 1 to 49.
     */
    private void handleVendaCstCofins() {
        TabelaCOFINSController controller = setTela(TabelaCOFINSController.class, stage, false);
        controller.setSelecionar();
        controller.showAndWait();
        if (controller.getCOFINS()!= null) {
            tf_i_atr_cst_cofins.setValor(controller.getCOFINS());
        }
    }

    /**
     * COFINS table flow for the purchase field. verificarCampos requires 50 to 99.
     */
    private void handleCompraCstCofins() {
        TabelaCOFINSController controller = setTela(TabelaCOFINSController.class, stage, false);
        controller.setSelecionar();
        controller.showAndWait();
        if (controller.getCOFINS()!= null) {
            tf_s_atr_cst_cofins_compra.setValor(controller.getCOFINS());
        }
    }

    /**
     * Enquadramento table flow. A null from getCodigo leaves the field unchanged. verificarCampos
     * checks the chosen code against the sale IPI CST.
     */
    private void handleVendaEnquadramentoIpi() {
        TabelaCSTEnquadramentoIPIController controller = setTela(TabelaCSTEnquadramentoIPIController.class, stage, false);
        controller.setSelecionar();
        controller.showAndWait();
        if (controller.getCodigo()!= null) {
            tf_s_atr_cod_enquadramento_ipi.setValor(controller.getCodigo());
        }
    }

    /**
     * Situation-tax lookup for the purchase CST. It uses the same dotted formatting as the sale
     * CST but has no effect on other fields.
     */
    private void handleCompraSituacaoTributaria() {
        String cst = setTela(ConsultaSituacaoTributariaController.class, stage).showAndWaitRetornoString();

        if (!cst.isBlank()) {
            cst = cst.charAt(0) + "." + cst.substring(1);
            tf_s_atr_cst_compra.setValor(cst);
        }
    }

    /**
     * Opens the iss dialog for a new row. The dialog receives the record code from modelInicial
     * and the items list of tb_iss itself rather than a copy.
     */
    private void handleIssIncluir() {
        CadastroISSQNController controller = setTela(CadastroISSQNController.class, stage, false);
        controller.setCadastroTributacaoProdutos(modelInicial.getInteger(Mdl_Col_ttributacao.ccodtributacao), tb_iss.getItems());
        controller.showAndWait();
    }

    /**
     * Editing requires a selected row. Without one, a nothing-selected message is shown and the
     * dialog does not open.
     */
    private void handleIssAlterar() {
        if (tb_iss.getSelectionModel().getSelectedItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }
        CadastroISSQNController controller = setTela(CadastroISSQNController.class, stage, false);
        controller.setCadastroTributacaoProdutos(modelInicial.getInteger(Mdl_Col_ttributacao.ccodtributacao), tb_iss.getItems());
        // Passes the selected index plus one, so the first row is sent as 1 and the third as 3.
        controller.showAndWait(tb_iss.getSelectionModel().getSelectedIndex() + 1);
    }

    /**
     * Deleting only changes memory here. The database delete happens in salvaISS after a
     * successful save.
     */
    private void handleIssExcluir() {
        Model iss = tb_iss.getSelectionModel().getSelectedItem();
        if (iss == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }
        if (MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.EXCLUIR) == TipoBotao.SIM) {
            // Flag value 3 is neither 1 nor 2, so salvaISS would skip this row even if it were
            // still among the table items.
            iss.put(Mdl_Col_Alteracao.alterado, 3);
            // Queues the row so salvaISS can delete it by its i_iss_codigo once the main record is
            // saved.
            list_iss_delete.add(iss);
            // Removing the row from the table keeps it out of the insert and update loop in
            // salvaISS.
            tb_iss.getItems().remove(iss);
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.SUCESSO_EXCLUIR);
        }
    }

    /**
     * The ECF handlers only show a not-implemented message, and their tab is removed in init.
     */
    private void handleEcfAlterar() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_IMPLEMENTADO);
    }

    private void handleEcfIncluir() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_IMPLEMENTADO);
    }

    private void handleEcfExcluir() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_IMPLEMENTADO);
    }

    /**
     * Reloads tb_iss from the database. setItems swaps in a new list, so rows added, edited or
     * removed in the table since the last load are not kept.
     */
    private void atualizarTabelaISSQN() {
        try {
            Dao_Select select_iss = new Dao_Select(Mdl_Tables.iss);
            // Filters by the code shown in tf_ccodtributacao. showAndWaitRetorno sets that field
            // before calling this method, so a new record with code 0 lists only rows whose
            // i_iss_codigo_atr is 0.
            select_iss.addWhere(Tipo_Condicao.AND, Mdl_Col_iss.i_iss_codigo_atr, Tipo_Operacao.IGUAL, tf_ccodtributacao.getValor());
            // Only rows of the company stored in Globais under COD_EMPR are shown.
            select_iss.addWhere(Tipo_Condicao.AND, Mdl_Col_iss.i_iss_codigo_tem, Tipo_Operacao.IGUAL, Globais.getInteger(Glo.COD_EMPR));
            select_iss.addOrderBy(Mdl_Col_iss.i_iss_codigo, Tipo_Ordem.ORDEM_ASC);
            // Only these six iss columns are read. The company name is attached to each row
            // afterwards.
            tb_iss.setItems(select_iss.selectObservableList(
                    new Mdl_Col[]{
                        Mdl_Col_iss.i_iss_codigo,
                        Mdl_Col_iss.n_iss_percentual,
                        Mdl_Col_iss.i_iss_codigo_tem,
                        Mdl_Col_iss.i_iss_tipo_tributacao,
                        Mdl_Col_iss.s_iss_tributavel,
                        Mdl_Col_iss.i_iss_natureza_trib
                    }));
            // Runs one extra select per row, using the row's i_iss_codigo_tem, to find the company
            // fantasy name. It writes that name into the same iss row (named mdl_tempresa here) so
            // the fourth column can show it.
            for (Model mdl_tempresa : tb_iss.getItems()) {
                Dao_Select select_tem = new Dao_Select(Mdl_Tables.tempresa);
                select_tem.addWhere(Tipo_Condicao.AND, Mdl_Col_tempresa.ccodempresa, Tipo_Operacao.IGUAL, mdl_tempresa.getInteger(Mdl_Col_iss.i_iss_codigo_tem));
                // The first returned tempresa row supplies cfanempresa. salvaISS removes this
                // column again before writing, because it does not belong to the iss table.
                mdl_tempresa.put(
                        Mdl_Col_tempresa.cfanempresa, select_tem.select(
                                new Mdl_Col[]{
                                    Mdl_Col_tempresa.cfanempresa
                                }
                        ).get(0).get(Mdl_Col_tempresa.cfanempresa)
                );
            }
        } catch (NoQueryException ex) {
            // A failed query shows the error and leaves whatever items the table already had.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    /**
     * Sets which fields are enabled from the global company setting and the CST text currently in
     * the field. It then fires an ActionEvent at every value field so that any action handlers on
     * those fields run against the current values. showAndWaitRetorno calls it once before filling
     * a new record and again after filling any record.
     */
    private void verificar() {

        // The CSOSN fields and their buttons are usable only when Globais holds 1 or 2 for
        // i_tem_crt. verificarCampos requires both CSOSN values under the same condition.
        if (Globais.getInteger(Glo.i_tem_crt) == 1 || Globais.getInteger(Glo.i_tem_crt) == 2) {
            tf_i_atr_csosn.setDisable(false);
            btn_venda_csosn.setDisable(false);
            tf_i_atr_csosn_consumo.setDisable(false);
            btn_venda_csosn_consumo.setDisable(false);
        } else {
            tf_i_atr_csosn.setDisable(true);
            btn_venda_csosn.setDisable(true);
            tf_i_atr_csosn_consumo.setDisable(true);
            btn_venda_csosn_consumo.setDisable(true);
        }

        // The rule here also accepts "00", unlike the field action and handleVendaCst. For
        // example, "0.00" leaves the two fields enabled here, while picking a 00 CST from the
        // lookup disables them.
        if (tf_csittributacao.getText().length() > 2 && (tf_csittributacao.getText().substring(2, 4).equals("00")
                || tf_csittributacao.getText().substring(2, 4).equals("70")
                || tf_csittributacao.getText().substring(2, 4).equals("20")
                || tf_csittributacao.getText().substring(2, 4).equals("90"))) {
            tf_n_atr_red_base_icms_fora.setDisable(false);
            tf_crictributacao.setDisable(false);
        } else {
            tf_n_atr_red_base_icms_fora.setDisable(true);
            tf_crictributacao.setDisable(true);
            tf_n_atr_red_base_icms_fora.setValor(0.0);
            tf_crictributacao.setValor(0.0);
        }

        // Fires the fields in this fixed order, with sale fields first, then purchase fields.
        tf_cicmtributacao.fireEvent(new ActionEvent());
        tf_crictributacao.fireEvent(new ActionEvent());
        tf_n_atr_aliq_subs_venda.fireEvent(new ActionEvent());
        tf_n_atr_red_base_icms_fora.fireEvent(new ActionEvent());
        tf_n_atr_perc_diferimento.fireEvent(new ActionEvent());
        tf_n_atr_fundo_pobreza.fireEvent(new ActionEvent());
        tf_cipitributacao.fireEvent(new ActionEvent());
        tf_n_atr_perc_pis.fireEvent(new ActionEvent());
        tf_n_atr_perc_cofins.fireEvent(new ActionEvent());
        tf_csittributacao.fireEvent(new ActionEvent());
        tf_s_atr_cst_consumo.fireEvent(new ActionEvent());
        tf_i_atr_csosn.fireEvent(new ActionEvent());
        tf_i_atr_csosn_consumo.fireEvent(new ActionEvent());
        tf_i_atr_cst_ipi.fireEvent(new ActionEvent());
        tf_i_atr_cst_pis.fireEvent(new ActionEvent());
        tf_i_atr_cst_cofins.fireEvent(new ActionEvent());
        tf_s_atr_cod_enquadramento_ipi.fireEvent(new ActionEvent());
        tf_n_atr_red_base_icm_compra.fireEvent(new ActionEvent());
        tf_s_atr_cst_compra.fireEvent(new ActionEvent());
        tf_n_atr_perc_conv_subst.fireEvent(new ActionEvent());
        tf_n_atr_ipi_compra.fireEvent(new ActionEvent());
        tf_n_atr_perc_pis_compra.fireEvent(new ActionEvent());
        tf_n_atr_perc_cofins_compra.fireEvent(new ActionEvent());
        tf_s_atr_cst_ipi_compra.fireEvent(new ActionEvent());
        tf_s_atr_cst_pis_compra.fireEvent(new ActionEvent());
        tf_s_atr_cst_cofins_compra.fireEvent(new ActionEvent());
    }

    /**
     * Writes the pending iss changes. It is called only after the window has closed with
     * codRetorno above zero, so the ttributacao row is already saved. Inserts and updates for rows
     * still in the table run first, then deletes for queued rows. The first NoQueryException stops
     * the rest.
     */
    private void salvaISS() throws NoQueryException {
        for (Model mdl_iss : tb_iss.getItems()) {
            // Drops the company name added for display, so the Model sent to the database holds
            // only iss columns.
            mdl_iss.remove(Mdl_Col_tempresa.cfanempresa);
            // Flag 1 means a new row is inserted, with i_iss_codigo set as the primary key. Flag 2
            // means the row is updated by its i_iss_codigo. Any other value, such as an unchanged
            // row, is skipped.
            switch (mdl_iss.getInteger(Mdl_Col_Alteracao.alterado)) {
                case 1 -> {
                    Dao_Insert insert_iss = new Dao_Insert(Mdl_Tables.iss);
                    insert_iss.setPrimaryKey(Mdl_Col_iss.i_iss_codigo);
                    insert_iss.insert(mdl_iss);
                }
                case 2 -> {
                    Dao_Update update_iss = new Dao_Update(Mdl_Tables.iss);
                    update_iss.addWhere(null, Mdl_Col_iss.i_iss_codigo, Tipo_Operacao.IGUAL, mdl_iss.getInteger(Mdl_Col_iss.i_iss_codigo));
                    update_iss.update(mdl_iss);
                }
            }
        }
        // Deletes by i_iss_codigo alone, one statement per queued row.
        for (Model mdl_iss : list_iss_delete) {
            Dao_Delete delete_iss = new Dao_Delete(Mdl_Tables.iss);
            delete_iss.addWhere(Tipo_Condicao.AND, Mdl_Col_iss.i_iss_codigo, Tipo_Operacao.IGUAL, mdl_iss.getInteger(Mdl_Col_iss.i_iss_codigo));
            delete_iss.delete();
        }
    }

    /**
     * The cancel button and its shortcuts end up here, and the base close is always called with
     * true.
     */
    @Override
    public void close() {
        super.close(true);
    }

    /**
     * Cadastravel hook. It returns null when verificarCampos finds an error, which the caller must
     * read as "do not save". Otherwise it returns a fresh ttributacao Model built from the fields.
     * ccodtributacao is not put into the Model, because the key column is handed to handleSalvar
     * separately.
     */
    @Override
    public Model getModelFinal() {

        if (!verificarCampos()) {
            return null;
        }
        Model modelFinal = new Model(Mdl_Tables.ttributacao);
        modelFinal.put(Mdl_Col_ttributacao.cdestributacao, tf_cdestributacao.getValor());
        modelFinal.put(Mdl_Col_ttributacao.cicmtributacao, tf_cicmtributacao.getValor());
        modelFinal.put(Mdl_Col_ttributacao.cipitributacao, tf_cipitributacao.getValor());
        modelFinal.put(Mdl_Col_ttributacao.crictributacao, tf_crictributacao.getValor());
        // The dotted fields are saved without the dot, so "0.70" is stored as "070".
        // showAndWaitRetorno rebuilds the dot when it loads the value.
        modelFinal.put(Mdl_Col_ttributacao.csittributacao, tf_csittributacao.getText().replace(".", ""));
        modelFinal.put(Mdl_Col_ttributacao.s_atr_cst_compra, tf_s_atr_cst_compra.getText().replace(".", ""));
        modelFinal.put(Mdl_Col_ttributacao.n_atr_red_base_icm_compra, tf_n_atr_red_base_icm_compra.getValor());
        modelFinal.put(Mdl_Col_ttributacao.n_atr_ipi_compra, tf_n_atr_ipi_compra.getValor());
        modelFinal.put(Mdl_Col_ttributacao.n_atr_aliq_subs_venda, tf_n_atr_aliq_subs_venda.getValor());
        modelFinal.put(Mdl_Col_ttributacao.n_atr_perc_conv_subst, tf_n_atr_perc_conv_subst.getValor());
        modelFinal.put(Mdl_Col_ttributacao.s_atr_msg_tributacao, ta_s_atr_msg_tributacao.getText());
        modelFinal.put(Mdl_Col_ttributacao.n_atr_perc_pis, tf_n_atr_perc_pis.getValor());
        modelFinal.put(Mdl_Col_ttributacao.n_atr_perc_cofins, tf_n_atr_perc_cofins.getValor());
        modelFinal.put(Mdl_Col_ttributacao.n_atr_red_base_icms_fora, tf_n_atr_red_base_icms_fora.getValor());
        modelFinal.put(Mdl_Col_ttributacao.i_atr_cst_pis, tf_i_atr_cst_pis.getValor());
        modelFinal.put(Mdl_Col_ttributacao.i_atr_cst_cofins, tf_i_atr_cst_cofins.getValor());
        modelFinal.put(Mdl_Col_ttributacao.i_atr_cst_ipi, tf_i_atr_cst_ipi.getValor());
        modelFinal.put(Mdl_Col_ttributacao.i_atr_csosn, tf_i_atr_csosn.getValor());
        modelFinal.put(Mdl_Col_ttributacao.s_atr_cst_consumo, tf_s_atr_cst_consumo.getText().replace(".", ""));
        modelFinal.put(Mdl_Col_ttributacao.i_atr_csosn_consumo, tf_i_atr_csosn_consumo.getValor());
        // The purchase IPI, PIS and COFINS CSTs are stored as the field's string value, while
        // their sale counterparts are read with get and loaded back into String fields too.
        modelFinal.put(Mdl_Col_ttributacao.s_atr_cst_ipi_compra, tf_s_atr_cst_ipi_compra.getValor());
        modelFinal.put(Mdl_Col_ttributacao.s_atr_cst_pis_compra, tf_s_atr_cst_pis_compra.getValor());
        modelFinal.put(Mdl_Col_ttributacao.s_atr_cst_cofins_compra, tf_s_atr_cst_cofins_compra.getValor());
        modelFinal.put(Mdl_Col_ttributacao.n_atr_perc_pis_compra, tf_n_atr_perc_pis_compra.getValor());
        modelFinal.put(Mdl_Col_ttributacao.n_atr_perc_cofins_compra, tf_n_atr_perc_cofins_compra.getValor());
        modelFinal.put(Mdl_Col_ttributacao.n_atr_perc_diferimento, tf_n_atr_perc_diferimento.getValor());
        modelFinal.put(Mdl_Col_ttributacao.s_atr_cod_enquadramento_ipi, tf_s_atr_cod_enquadramento_ipi.getValor());
        modelFinal.put(Mdl_Col_ttributacao.n_atr_fundo_pobreza, tf_n_atr_fundo_pobreza.getValor());
        return modelFinal;
    }

    /**
     * Checks the form and returns false after showing one message when anything fails. The
     * variable c ends on the last failing field in source order and gets focus. isValido is 1 for
     * a sale-tab error and 2 for a purchase-tab error. Sale checks run after purchase checks, so a
     * sale error wins. For example, a purchase PIS of 10 together with an empty description
     * selects the sale tab and focuses the description.
     */
    private boolean verificarCampos() {
        int isValido = 0;
        // Starts on the read-only code field. It keeps that value only when no check fails, and in
        // that case it is never focused.
        Control c = tf_ccodtributacao;

        // Calls validaCampo with no message on each field this method can flag, before any check
        // runs. This way a mark left by an earlier attempt does not survive a check that now
        // passes.
        Efeito.validaCampo(tf_i_atr_csosn, null);
        Efeito.validaCampo(tf_i_atr_cst_ipi, null);
        Efeito.validaCampo(tf_i_atr_cst_pis, null);
        Efeito.validaCampo(tf_cdestributacao, null);
        Efeito.validaCampo(tf_cipitributacao, null);
        Efeito.validaCampo(tf_n_atr_perc_pis, null);
        Efeito.validaCampo(tf_i_atr_cst_cofins, null);
        Efeito.validaCampo(tf_n_atr_perc_cofins, null);
        Efeito.validaCampo(tf_i_atr_csosn_consumo, null);
        Efeito.validaCampo(tf_s_atr_cst_ipi_compra, null);
        Efeito.validaCampo(tf_s_atr_cst_pis_compra, null);
        Efeito.validaCampo(tf_s_atr_cst_cofins_compra, null);
        Efeito.validaCampo(tf_s_atr_cod_enquadramento_ipi, null);

        int cstIpiVenda;
        int cstPisVenda;
        int cstCofinsVenda;
        int cstIpiCompra;
        int cstPisCompra;
        int cstCofinsCompra;

        // All six CST fields must parse as integers before any range or rate check runs.
        try {
            cstIpiVenda = Integer.parseInt(tf_i_atr_cst_ipi.getValor());
            cstPisVenda = Integer.parseInt(tf_i_atr_cst_pis.getValor());
            cstCofinsVenda = Integer.parseInt(tf_i_atr_cst_cofins.getValor());
            cstIpiCompra = Integer.parseInt(tf_s_atr_cst_ipi_compra.getValor());
            cstPisCompra = Integer.parseInt(tf_s_atr_cst_pis_compra.getValor());
            cstCofinsCompra = Integer.parseInt(tf_s_atr_cst_cofins_compra.getValor());
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return false;
        }

        // These purchase rules set isValido to 2, so the purchase tab is selected unless a later
        // sale check overrides it. PIS and COFINS must fall within 50 to 99, and IPI within 0 to
        // 49.
        if (cstCofinsCompra < 50 || cstCofinsCompra > 99) {
            Efeito.validaCampo(tf_s_atr_cst_cofins_compra, "CST COFINS de entrada deve estar entre 50 e 99!");
            c = tf_s_atr_cst_cofins_compra;
            isValido = 2;
        }
        if (cstPisCompra < 50 || cstPisCompra > 99) {
            Efeito.validaCampo(tf_s_atr_cst_pis_compra, "CST PIS de entrada deve estar entre 50 e 99!");
            c = tf_s_atr_cst_pis_compra;
            isValido = 2;
        }
        if (cstIpiCompra < 0 || cstIpiCompra > 49) {
            Efeito.validaCampo(tf_s_atr_cst_ipi_compra, "CST IPI de entrada deve estar entre 00 e 49!");
            c = tf_s_atr_cst_ipi_compra;
            isValido = 2;
        }

        // Sale PIS and COFINS CSTs 4, 5, 6, 8, 9 and 49 require a zero rate. For example, CST 06
        // with 1.65 fails.
        if (cstCofinsVenda == 4 || cstCofinsVenda == 5 || cstCofinsVenda == 6
                || cstCofinsVenda == 8 || cstCofinsVenda == 9 || cstCofinsVenda == 49) {
            if (tf_n_atr_perc_cofins.getValor() != 0.0) {
                Efeito.validaCampo(tf_n_atr_perc_cofins, "Alíquota COFINS de saída deve ser zero!");
                isValido = 1;
                c = tf_n_atr_perc_cofins;
            }
        }
        if (cstPisVenda == 4 || cstPisVenda == 5 || cstPisVenda == 6
                || cstPisVenda == 8 || cstPisVenda == 9 || cstPisVenda == 49) {
            if (tf_n_atr_perc_pis.getValor() != 0.0) {
                Efeito.validaCampo(tf_n_atr_perc_pis, "Alíquota PIS de saída deve ser zero!");
                c = tf_n_atr_perc_pis;
                isValido = 1;
            }
        }

        // Sale CST 7 also requires a zero rate for PIS and COFINS. It has its own message text.
        if (cstCofinsVenda == 7) {
            if (tf_n_atr_perc_cofins.getValor() != 0.0) {
                Efeito.validaCampo(tf_n_atr_perc_cofins, "Alíquota CST COFINS deve ser zero!");
                c = tf_n_atr_perc_cofins;
                isValido = 1;
            }
        }
        if (cstPisVenda == 7) {
            if (tf_n_atr_perc_pis.getValor() != 0.0) {
                Efeito.validaCampo(tf_n_atr_perc_pis, "Alíquota CST PIS deve ser zero!");
                c = tf_n_atr_perc_pis;
                isValido = 1;
            }
        }

        if (cstIpiVenda != 50) {
            if ((double) tf_cipitributacao.getValor() != 0.0) {
                Efeito.validaCampo(tf_cipitributacao, "Alíquota IPI de saída deve ser  zero!");
                c = tf_cipitributacao;
                isValido = 1;
            }
        }

        // The enquadramento code text is checked together with the sale IPI CST text against the
        // file at the ENQUADRAMENTO_IPI path. The field shows Valida's own error message.
        if (!Valida.Valida_Enquadramento_IPI(tf_s_atr_cod_enquadramento_ipi.getText(), tf_i_atr_cst_ipi.getText(), DirPath.ENQUADRAMENTO_IPI.getCaminhoAbsoluto())) {
            Efeito.validaCampo(tf_s_atr_cod_enquadramento_ipi, Valida.getErro());
            c = tf_s_atr_cod_enquadramento_ipi;
            isValido = 1;
        }

        // Under the same i_tem_crt condition that verificar uses, each CSOSN must be non-zero and
        // pass Valida.validaCSOSN. A zero value gets the "required" message instead of the
        // "invalid" one.
        if (Globais.getInteger(Glo.i_tem_crt) == 1 || Globais.getInteger(Glo.i_tem_crt) == 2) {
            if (tf_i_atr_csosn_consumo.getValor() == 0) {
                Efeito.validaCampo(tf_i_atr_csosn_consumo, "É necessário preencher CSOSN de consumo!");
                c = tf_i_atr_csosn_consumo;
                isValido = 1;

            } else if (!Valida.validaCSOSN(tf_i_atr_csosn_consumo.getText())) {
                Efeito.validaCampo(tf_i_atr_csosn_consumo, "CSOSN consumo inválido!");
                c = tf_i_atr_csosn_consumo;
                isValido = 1;
            }
            if (tf_i_atr_csosn.getValor() == 0) {
                Efeito.validaCampo(tf_i_atr_csosn, "É necessário preencher CSOSN!");
                c = tf_i_atr_csosn;
                isValido = 1;

            } else if (!Valida.validaCSOSN(tf_i_atr_csosn.getText())) {
                Efeito.validaCampo(tf_i_atr_csosn, "CSOSN inválido!");
                c = tf_i_atr_csosn;
                isValido = 1;
            }
        }
        // Sale PIS and COFINS CSTs 1, 2 and 3 require a non-zero rate, the reverse of the
        // zero-rate groups above.
        if (cstCofinsVenda == 1 || cstCofinsVenda == 2 || cstCofinsVenda == 3) {
            if (tf_n_atr_perc_cofins.getValor() == 0.0) {
                Efeito.validaCampo(tf_n_atr_perc_cofins, "Alíquota COFINS de saída deve ser diferente de zero!");
                c = tf_n_atr_perc_cofins;
                isValido = 1;
            }
        }
        if (cstPisVenda == 1 || cstPisVenda == 2 || cstPisVenda == 3) {
            if (tf_n_atr_perc_pis.getValor() == 0.0) {
                Efeito.validaCampo(tf_n_atr_perc_pis, "Alíquota PIS de saída deve ser diferente de zero!");
                c = tf_n_atr_perc_pis;
                isValido = 1;
            }
        }

        // Sale IPI CST 50 requires a non-zero IPI rate.
        if (cstIpiVenda == 50) {
            if ((double) tf_cipitributacao.getValor() == 0.0) {
                Efeito.validaCampo(tf_cipitributacao, "Alíquota de IPI de saída deve ser diferente de zero!");
                c = tf_cipitributacao;
                isValido = 1;
            }
        }
        // The range checks come last, so an out-of-range CST takes focus over a rate error on the
        // same tab. Sale PIS and COFINS must fall within 1 to 49, and sale IPI within 50 to 99.
        if (cstCofinsVenda < 1 || cstCofinsVenda > 49) {
            Efeito.validaCampo(tf_i_atr_cst_cofins, "CST COFINS de saída deve estar entre 1 e 49!");
            c = tf_i_atr_cst_cofins;
            isValido = 1;
        }
        if (cstPisVenda < 1 || cstPisVenda > 49) {
            Efeito.validaCampo(tf_i_atr_cst_pis, "CST PIS de saída deve estar entre 1 e 49!");
            c = tf_i_atr_cst_pis;
            isValido = 1;
        }
        if (cstIpiVenda < 50 || cstIpiVenda > 99) {
            Efeito.validaCampo(tf_i_atr_cst_ipi, "CST de IPI de saída deve estar entre 50 e 99!");
            c = tf_i_atr_cst_ipi;
            isValido = 1;
        }
        // The description is checked last, so an empty description always wins focus.
        if (tf_cdestributacao.getValor().isEmpty()) {
            Efeito.validaCampo(tf_cdestributacao, "É necessário preencher a descrição!");
            c = tf_cdestributacao;
            isValido = 1;
        }
        // Only one summary message is shown, however many fields failed. The marks set by
        // validaCampo tell the user which fields to fix.
        if (isValido > 0) {
            if (isValido == 1) {
                tab_notasVenda.getTabPane().getSelectionModel().select(tab_notasVenda);
            }
            if (isValido == 2) {
                tab_notasCompraEntrada.getTabPane().getSelectionModel().select(tab_notasCompraEntrada);
            }
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.PREENCHER_CAMPOS);
            c.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Opening the form without a code is refused with a RuntimeException, and showAndWaitRetorno
     * must be used instead.
     */
    @Override
    @Deprecated
    public void show() {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.show()");
    }

    /**
     * Also refused with a RuntimeException. Callers pass the code to showAndWaitRetorno instead.
     */
    @Deprecated
    public void showAndWait(int codigo) {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.showAndWait()");
    }

    /**
     * Opens the form for codigo. A value above zero edits that ttributacao row, and zero or less
     * starts a new one. It returns codRetorno after the window closes, which is above zero only
     * after a save through the F5 handler.
     */
    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        OmmegaLog.debug(codigo);
        // For an existing code, a failed or empty select makes the method return before any field
        // is filled and before the window is shown.
        if (codigo > 0) {
            Dao_Select ds = new Dao_Select(Mdl_Tables.ttributacao);
            ds.addWhere(null, Mdl_Col_ttributacao.ccodtributacao, Tipo_Operacao.IGUAL, codigo);
            try {
                // If the code has no row or the select fails, the error is shown and the window
                // does not open.
                modelInicial = ds.select().get(0);
            } catch (NoQueryException | IndexOutOfBoundsException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return codRetorno;
            }
        } else {
            // A new record has no code to link child rows to, so the iss and ECF buttons are
            // disabled until the record exists.
            btn_iss_incluir.setDisable(true);
            btn_iss_alterar.setDisable(true);
            btn_iss_excluir.setDisable(true);
            btn_efc_incluir.setDisable(true);
            btn_efc_alterar.setDisable(true);
            btn_efc_excluir.setDisable(true);
            verificar();
            modelInicial = new Model();
        }

        tf_ccodtributacao.setValor(codigo);
        tf_cdestributacao.setValor(modelInicial.get(Mdl_Col_ttributacao.cdestributacao));
        tf_cicmtributacao.setValor(modelInicial.getDouble(Mdl_Col_ttributacao.cicmtributacao));
        tf_cipitributacao.setValor(modelInicial.getDouble(Mdl_Col_ttributacao.cipitributacao));
        tf_crictributacao.setValor(modelInicial.getDouble(Mdl_Col_ttributacao.crictributacao));
        // The sale CST is stored as three undotted characters and shown dotted, for example "070"
        // becomes "0.70". An empty stored value shows as "0", which the 70/20/90 check reads as no
        // CST.
        tf_csittributacao.setValor(
                modelInicial.get(Mdl_Col_ttributacao.csittributacao).isEmpty()
                ? "0"
                : modelInicial.get(Mdl_Col_ttributacao.csittributacao).charAt(0)
                + "." + modelInicial.get(Mdl_Col_ttributacao.csittributacao).charAt(1)
                + modelInicial.get(Mdl_Col_ttributacao.csittributacao).charAt(2)
        );
        // The purchase CST is guarded by length instead of emptiness. Any stored value shorter
        // than three characters, such as "00", shows as "0".
        tf_s_atr_cst_compra.setValor(
                modelInicial.get(Mdl_Col_ttributacao.s_atr_cst_compra).length() < 3
                ? "0"
                : modelInicial.get(Mdl_Col_ttributacao.s_atr_cst_compra).charAt(0)
                + "." + modelInicial.get(Mdl_Col_ttributacao.s_atr_cst_compra).charAt(1)
                + modelInicial.get(Mdl_Col_ttributacao.s_atr_cst_compra).charAt(2)
        );
        tf_n_atr_red_base_icm_compra.setValor(modelInicial.getDouble(Mdl_Col_ttributacao.n_atr_red_base_icm_compra));
        tf_n_atr_ipi_compra.setValor(modelInicial.getDouble(Mdl_Col_ttributacao.n_atr_ipi_compra));
        tf_n_atr_aliq_subs_venda.setValor(modelInicial.getDouble(Mdl_Col_ttributacao.n_atr_aliq_subs_venda));
        tf_n_atr_perc_conv_subst.setValor(modelInicial.getDouble(Mdl_Col_ttributacao.n_atr_perc_conv_subst));
        ta_s_atr_msg_tributacao.setText(modelInicial.get(Mdl_Col_ttributacao.s_atr_msg_tributacao));
        tf_n_atr_perc_pis.setValor(modelInicial.getDouble(Mdl_Col_ttributacao.n_atr_perc_pis));
        tf_n_atr_perc_cofins.setValor(modelInicial.getDouble(Mdl_Col_ttributacao.n_atr_perc_cofins));
        tf_n_atr_red_base_icms_fora.setValor(modelInicial.getDouble(Mdl_Col_ttributacao.n_atr_red_base_icms_fora));
        tf_i_atr_cst_pis.setValor(modelInicial.get(Mdl_Col_ttributacao.i_atr_cst_pis));
        tf_i_atr_cst_cofins.setValor(modelInicial.get(Mdl_Col_ttributacao.i_atr_cst_cofins));
        tf_i_atr_cst_ipi.setValor(modelInicial.get(Mdl_Col_ttributacao.i_atr_cst_ipi));
        tf_i_atr_csosn.setValor(modelInicial.getInteger(Mdl_Col_ttributacao.i_atr_csosn));
        // The consumption CST uses the same three-character rule as the purchase CST.
        tf_s_atr_cst_consumo.setValor(
                modelInicial.get(Mdl_Col_ttributacao.s_atr_cst_consumo).length() < 3
                ? "0"
                : modelInicial.get(Mdl_Col_ttributacao.s_atr_cst_consumo).charAt(0)
                + "." + modelInicial.get(Mdl_Col_ttributacao.s_atr_cst_consumo).charAt(1)
                + modelInicial.get(Mdl_Col_ttributacao.s_atr_cst_consumo).charAt(2)
        );
        tf_i_atr_csosn_consumo.setValor(modelInicial.getInteger(Mdl_Col_ttributacao.i_atr_csosn_consumo));
        // The purchase IPI, PIS and COFINS CSTs are loaded as strings, and their fields pad them
        // to two digits.
        tf_s_atr_cst_ipi_compra.setValor(modelInicial.get(Mdl_Col_ttributacao.s_atr_cst_ipi_compra));
        tf_s_atr_cst_pis_compra.setValor(modelInicial.get(Mdl_Col_ttributacao.s_atr_cst_pis_compra));
        tf_s_atr_cst_cofins_compra.setValor(modelInicial.get(Mdl_Col_ttributacao.s_atr_cst_cofins_compra));
        tf_n_atr_perc_pis_compra.setValor(modelInicial.getDouble(Mdl_Col_ttributacao.n_atr_perc_pis_compra));
        tf_n_atr_perc_cofins_compra.setValor(modelInicial.getDouble(Mdl_Col_ttributacao.n_atr_perc_cofins_compra));
        tf_n_atr_perc_diferimento.setValor(modelInicial.getDouble(Mdl_Col_ttributacao.n_atr_perc_diferimento));
        tf_s_atr_cod_enquadramento_ipi.setValor(modelInicial.get(Mdl_Col_ttributacao.s_atr_cod_enquadramento_ipi));
        tf_n_atr_fundo_pobreza.setValor(modelInicial.getDouble(Mdl_Col_ttributacao.n_atr_fundo_pobreza));
        // Loads the iss rows only after the code field is set, because the query reads the code
        // from that field.
        atualizarTabelaISSQN();
        // Runs with the loaded values, so the enabled state and the CSOSN fields reflect the
        // stored CST and the global setting.
        this.verificar();
        // Blocks here until the window closes. During that time the save key can set codRetorno.
        super.showAndWait();
        // iss changes are written only when the save returned a value above zero. A failure here
        // is shown, but codRetorno is still returned unchanged.
        if (codRetorno > 0) {
            try {
                salvaISS();
            } catch (NoQueryException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }
        }
        return codRetorno;
    }
}
