/*
 * A JavaFX form that creates or edits one row of the consultas_spc table for one client. The
 * caller must call setConsulta after init. A consultation code of zero fills the form with
 * defaults and marks an insert. Any other code loads that row into the fields and keeps it in
 * registroInicial, whose key the later update filters on. handleSalvar builds a Model from the
 * fields and either inserts it with the client code and a new audit stamp, or updates the loaded
 * row with the stamp placed before the audit history shown on screen.
 */
package br.com.meldevia.ommegaview.controller.clientes.spc.consulta;

import br.com.meldevia.mkcode.models.Mdl_Col_consultas_spc;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxPositivoNegativo;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;

/**
 * FXML Controller class
 */
public class CadastroConsultaSpcController extends Controller {

    @FXML
    private GridPane gp_gridPane;
    private TextField tf_ccodgrupo;

    @FXML
    private Button btn_salvar;
    @FXML
    private Button btn_cancelar;

    /**
     * Chooses insert or update in handleSalvar; setConsulta sets it from whether the consultation
     * code is zero.
     */
    private boolean isInsert = true;

    /**
     * Row loaded in edit mode; only its i_csp_codigo is used later, as the update's key. It stays
     * null in insert mode.
     */
    private Model registroInicial;

    /**
     * Written to i_csp_codigo_acl on insert, linking the new consultation to its client.
     */
    private int codCliente = 0;

    @FXML
    private TextField tf_observacoes;
    @FXML
    private TextArea ta_auditoria;
    @FXML
    private ComboBox<String> cb_tipoConsulta;
    @FXML
    private TextField tf_dataConsulta;
    @FXML
    private TextField tf_horaConsulta;
    @FXML
    private ComboBoxValor<String, Integer> cb_situacao;
    @FXML
    private Label lb_cliente;

    @Override
    public void init() {
        setTitulo("Cadastro Consulta SPC");
        iniciarBotao();
        iniciarAtalho();
        iniciarComboBox();

        // Consuming the event keeps the window open; it closes only through close() after the user
        // confirms.
        stage.setOnCloseRequest(t -> {
            handleCancelar();
            t.consume();
        });
        barra.setClose(event -> {
            handleCancelar();
        });
    }

    private void handleCancelar() {
        // Closes only when the answer is SIM; any other answer leaves the form open with its
        // edits.
        if (MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.CANCELAR) == TipoBotao.SIM) {
            close();
        }
    }

    private void handleSalvar() {
        boolean isValido = true;
        if (isValido) {

            Model registroFinal = new Model(Mdl_Tables.consultas_spc);
            registroFinal.put(Mdl_Col_consultas_spc.s_csp_observacoes, tf_observacoes.getText());
            registroFinal.put(Mdl_Col_consultas_spc.s_csp_tipo_consulta, cb_tipoConsulta.getValue());
            // Stores the Integer value of the selected item. This needs an item selected, which
            // setConsulta ensures in both modes.
            registroFinal.put(Mdl_Col_consultas_spc.s_csp_situacao, cb_situacao.getValue().getValue());
            registroFinal.put(Mdl_Col_consultas_spc.d_csp_data_consulta, tf_dataConsulta.getText());
            registroFinal.put(Mdl_Col_consultas_spc.t_csp_hora_consulta, tf_horaConsulta.getText());
            // The stamp has the form operator code, user, date as dd/mm/yyyy and current time,
            // joined by hyphens.
            String auditoria = Globais.getInteger(Glo.OPERADOR) + "-"
                    + Globais.getString(Glo.USUARIO) + "-"
                    + Formatacao.DATA_PARA_DD_MM_AAAA.formata(DataWrapper.getDataAtualToString()) + "-" + Utilitarios.getHoraAtual();
            if (isInsert) {
                // A new row gets only the current stamp as its audit history.
                registroFinal.put(Mdl_Col_consultas_spc.s_csp_operador, auditoria);
                registroFinal.put(Mdl_Col_consultas_spc.i_csp_codigo_acl, codCliente);
                Dao_Insert dao_Insert = new Dao_Insert(Mdl_Tables.consultas_spc);
                dao_Insert.setPrimaryKey(Mdl_Col_consultas_spc.i_csp_codigo);
                try {
                    dao_Insert.insert(registroFinal);
                    // The form closes only after a successful insert; on failure the error is
                    // shown and the user's input stays in place.
                    getStage().close();
                } catch (NoQueryException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_INSERIR_RECURSO, ex);
                }
            } else {
                Dao_Update dao_Update = new Dao_Update(Mdl_Tables.consultas_spc);
                // The new stamp goes first, joined by a comma to the text-area contents exactly as
                // displayed.
                String auditoriaUpdate = auditoria + "," + ta_auditoria.getText();
                // Keeps only the first 199 characters, so the oldest entries at the end are cut.
                // For example, a 250-character history keeps characters 0 to 198.
                if (auditoriaUpdate.length() >= 199) {
                    auditoriaUpdate = auditoriaUpdate.substring(0, 199);
                }
                registroFinal.put(Mdl_Col_consultas_spc.s_csp_operador, auditoriaUpdate);
                // Limits the update to the row whose code was loaded in setConsulta.
                dao_Update.addWhere(null, Mdl_Col_consultas_spc.i_csp_codigo, Tipo_Operacao.IGUAL, registroInicial.get(Mdl_Col_consultas_spc.i_csp_codigo));
                try {
                    dao_Update.update(registroFinal);
                    getStage().close();
                } catch (NoQueryException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("NoQueryException: ", ex);
                }
            }
        } else {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.PREENCHER_CAMPOS);
        }
    }

    /**
     * Must run before the form is shown, since it sets the mode and fills every field and
     * combobox.
     */
    public void setConsulta(int codConsulta, int codCliente, String nomeCliente) {
        this.codCliente = codCliente;
        lb_cliente.setText(codCliente + " - " + nomeCliente);
        if (codConsulta == 0) {
            isInsert = true;
            tf_observacoes.setText("");
            tf_dataConsulta.setText(Formatacao.DATA_PARA_DD_MM_AAAA.formata(DataWrapper.getDataAtualToString()));
            tf_horaConsulta.setText(Utilitarios.getHoraAtual());
            cb_tipoConsulta.setValue("SPC");
            cb_situacao.setValue(ItemComboboxPositivoNegativo.Positivo);
        } else {
            isInsert = false;
            // Selects by primary key and takes the first result with get(0).
            Dao_Select ds = new Dao_Select(Mdl_Tables.consultas_spc);
            ds.addWhere(null, Mdl_Col_consultas_spc.i_csp_codigo, Tipo_Operacao.IGUAL, codConsulta);
            try {
                registroInicial = ds.select(new Mdl_Col[]{Mdl_Col_consultas_spc.i_csp_codigo, Mdl_Col_consultas_spc.s_csp_observacoes, 
                    Mdl_Col_consultas_spc.s_csp_tipo_consulta, Mdl_Col_consultas_spc.s_csp_situacao, Mdl_Col_consultas_spc.s_csp_operador, 
                    Mdl_Col_consultas_spc.t_csp_hora_consulta, Mdl_Col_consultas_spc.d_csp_data_consulta}).get(0);
            } catch (NoQueryException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("NoQueryException: ", ex);
            }

            tf_dataConsulta.setText(Formatacao.DATA_PARA_DD_MM_AAAA.formata(registroInicial.get(Mdl_Col_consultas_spc.d_csp_data_consulta)));
            tf_horaConsulta.setText(registroInicial.get(Mdl_Col_consultas_spc.t_csp_hora_consulta));
            // Trimmed so that stored text with trailing spaces still equals one of the fixed
            // combobox strings.
            cb_tipoConsulta.setValue(registroInicial.get(Mdl_Col_consultas_spc.s_csp_tipo_consulta).trim());
            tf_observacoes.setText(registroInicial.get(Mdl_Col_consultas_spc.s_csp_observacoes));
            // The stored history separates entries with commas; here each entry is shown on its
            // own line.
            ta_auditoria.setText((registroInicial.get(Mdl_Col_consultas_spc.s_csp_operador)).replace(",", "\n"));
            // Zero maps to Positivo and any other value to Negativo, the same mapping the list
            // screen uses.
            if (registroInicial.getInteger(Mdl_Col_consultas_spc.s_csp_situacao) == 0) {
                cb_situacao.setValue(ItemComboboxPositivoNegativo.Positivo);
            } else {
                cb_situacao.setValue(ItemComboboxPositivoNegativo.Negativo);
            }
        }
    }

    private void iniciarAtalho() {
        // F5 saves; F12 and Escape both go through the cancel confirmation.
        gp_gridPane.setOnKeyReleased((KeyEvent event) -> {
            switch (event.getCode()) {
                case F5:
                    handleSalvar();
                    break;
                case F12:
                    handleCancelar();
                    break;
                case ESCAPE:
                    handleCancelar();
                    break;
            }
        });
    }

    private void iniciarBotao() {
        btn_salvar.setOnAction((ActionEvent event) -> {
            handleSalvar();
        });
        btn_cancelar.setOnAction((ActionEvent event) -> {
            handleCancelar();
        });
    }

    private void iniciarComboBox() {
        cb_situacao.getItems().addAll(ItemComboboxPositivoNegativo.values());
        // Fixed choices; a new consultation defaults to "SPC" in setConsulta.
        cb_tipoConsulta.getItems().addAll(new String[]{"SPC", "SERASA", "Ref. Comercial", "Outros"});
    }
}
