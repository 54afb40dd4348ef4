/*
 * Dialog form for creating or editing one row of the tmensagens table, which holds a code and four
 * message lines. Callers open it through showAndWaitRetorno. That method loads the row for a
 * positive code or starts from an empty model, fills the fields, and blocks until the window
 * closes. While the form is open, each of the four combo boxes inserts a placeholder into its own
 * line. The save button hands this controller, the key column and the loaded model to
 * Cadastravel.handleSalvar, and its result becomes the value showAndWaitRetorno returns.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas;

import br.com.meldevia.mkcode.models.Mdl_Col_tmensagens;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

import java.util.HashMap;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;

public class CadastroMensagemNotaFiscalBoletoController extends Controller implements Cadastravel {

    @FXML
    private TextArea ta_primeiraLinha;
    @FXML
    private TextArea ta_segundaLinha;
    @FXML
    private TextArea ta_terceiraLinha;
    @FXML
    private TextArea ta_quartaLinha;
    @FXML
    private TextFieldValor<Integer> tf_codigo;
    @FXML
    private ComboBoxValor<String, String> cb_camposUm;
    @FXML
    private ComboBoxValor<String, String> cb_camposQuatro;
    @FXML
    private ComboBoxValor<String, String> cb_camposTres;
    @FXML
    private ComboBoxValor<String, String> cb_camposDois;
    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private MaterialButton btn_cancelar;
    /**
     * This is the value showAndWaitRetorno hands back; it stays 0 unless the save action runs and
     * stores what handleSalvar returns.
     */
    private int codRetorno = 0;
    /**
     * Holds the row as loaded when the dialog opened, or an empty Model for a new record, and is
     * passed to handleSalvar on save; it is set only in showAndWaitRetorno, so saving relies on
     * that method having run first.
     */
    private Model modelInicial;

    @Override
    public void init() {
        setTitulo("Cadastro de Mensagens Nota Fiscal/Boleto");
    }

    @Override
    protected void iniciarBotoes() {
        // F5 saves just as the button does; the lambda runs at click time, so it reads whatever
        // modelInicial holds then.
        addButton(btn_salvar, () -> codRetorno = Cadastravel.handleSalvar(this, Mdl_Col_tmensagens.ccodmensagem, modelInicial), new KeyCode[]{KeyCode.F5});
        // F12 and Escape both cancel, closing without saving, which leaves codRetorno unchanged.
        addButton(btn_cancelar, () -> close(), new KeyCode[]{KeyCode.F12, KeyCode.ESCAPE});
    }

    @Override
    public void close() {
        super.close(true);
    }

    @Override
    protected void iniciarComponentes() {
        // Field label -> tag inserted into the message line
        Map<String, String> map = new HashMap<>();
        // Tag templates are inserted with empty prefixo, sufixo, condicao and formato attributes,
        // left for editing in the line; the last seven entries insert a bare name instead of a
        // tag.
        map.put("Valor de ICMS", "<valor_icms prefixo=\"\" sufixo=\"\" condicao=\"\" formato=\"\">");
        map.put("Alíquota Simples", "<aliquota_icms prefixo=\"\" sufixo=\"\" condicao=\"\" formato=\"\">");
        map.put("Código Vendedor", "<cod_vendedor prefixo=\"\" sufixo=\"\" condicao=\"\" formato=\"\">");
        map.put("Nome Vendedor", "<nome_vendedor prefixo=\"\" sufixo=\"\" condicao=\"\" formato=\"\">");
        map.put("Código Tabela Preço", "<cod_tabela_preco prefixo=\"\" sufixo=\"\" condicao=\"\" formato=\"\">");
        map.put("Descrição Tabela Preço", "<tabela_preco  prefixo=\"\" sufixo=\"\" condicao=\"\" formato=\"\">");
        map.put("Código Forma Pagto", "<cod_forma_pgto prefixo=\"\" sufixo=\"\" condicao=\"\" formato=\"\">");
        map.put("Descrição Forma Pagto", "<nome_forma_pgto prefixo=\"\" sufixo=\"\" condicao=\"\" formato=\"\">");
        map.put("Código Cliente", "<cod_cliente  prefixo=\"\" sufixo=\"\" condicao=\"\" formato=\"\">");
        map.put("Nome Cliente", "<nome_cliente  prefixo=\"\" sufixo=\"\" condicao=\"\" formato=\"\">");
        map.put("Base S.T", "<base_st prefixo=\"\" sufixo=\"\" condicao=\"\" formato=\"\">");
        map.put("Total Nacional", "<total_nacional prefixo=\"\" sufixo=\"\" condicao=\"\" formato=\"\">");
        map.put("Total Imp. Direto", "<total_imp_direto  prefixo=\"\" sufixo=\"\" condicao=\"\" formato=\"\">");
        map.put("Total Imp. Mercado_int.", "<total_imp_mercado_int  prefixo=\"\" sufixo=\"\" condicao=\"\" formato=\"\">");
        map.put("Valor S.T", "<valor_st prefixo=\"\" sufixo=\"\" condicao=\"\" formato=\"\">");
        map.put("Vazio", "<vazio prefixo=\"\" sufixo=\"\" condicao=\"\" formato=\"\">");
        map.put("Valor PIS", "<valor_pis prefixo=\"\" sufixo=\"\" condicao=\"\" formato=\"\">");
        map.put("Valor Confins", "<valor_cofins prefixo=\"\" sufixo=\"\" condicao=\"\" formato=\"\">");
        map.put("Base FunRural", "<base_funrural prefixo=\"\" sufixo=\"\" condicao=\"\" formato=\"\">");
        map.put("Aliquota FunRural", "<aliquota_funrural prefixo=\"\" sufixo=\"\" condicao=\"\" formato=\"\">");
        map.put("Valor FunRural", "<valor_funrural prefixo=\"\" sufixo=\"\" condicao=\"\" formato=\"\">");
        map.put("Inscrição FunRural", "<inscricao_rural prefixo=\"\" sufixo=\"\" condicao=\"\" formato=\"\">");
        map.put("Destaque S.T", "Destaque_ST");
        map.put("Tipo Empresa", "Tipo_Empresa");
        map.put("Mensagem Cliente", "Mensagem_cliente");
        map.put("Série NFE", "Serie_NFE");
        map.put("Tipo Cliente (J/F)", "Tipo_cliente");
        map.put("Tipo Regime do Cliente", "Cliente_Tipo_Regime");
        map.put("Vendedor", "Vendedor");

        // A HashMap gives no iteration order, so the options reach the combos in hash order rather
        // than in the order of the put calls above; keys are unique, so each label appears once
        // per combo.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            adicionarNosCombos(entry);
        }
        // Choosing an option inserts the value into its line at the caret, keeping the existing
        // text. A cleared selection would make the cast and getValue fail on
        // null.
        cb_camposUm.setAction(() -> ta_primeiraLinha.insertText(ta_primeiraLinha.getCaretPosition(), (String) ((ItemCombobox) cb_camposUm.getValue()).getValue()));
        cb_camposDois.setAction(() -> ta_segundaLinha.insertText(ta_segundaLinha.getCaretPosition(), (String) ((ItemCombobox) cb_camposDois.getValue()).getValue()));
        cb_camposTres.setAction(() -> ta_terceiraLinha.insertText(ta_terceiraLinha.getCaretPosition(), (String) ((ItemCombobox) cb_camposTres.getValue()).getValue()));
        cb_camposQuatro.setAction(() -> ta_quartaLinha.insertText(ta_quartaLinha.getCaretPosition(), (String) ((ItemCombobox) cb_camposQuatro.getValue()).getValue()));
    }

    // Adds the entry to all four combo boxes
    private void adicionarNosCombos(Map.Entry<String, String> entry) {
        // The key becomes the item label and the value is the text the combo action later reads
        // back and inserts.
        cb_camposUm.add(entry.getKey(), entry.getValue());
        cb_camposDois.add(entry.getKey(), entry.getValue());
        cb_camposTres.add(entry.getKey(), entry.getValue());
        cb_camposQuatro.add(entry.getKey(), entry.getValue());
    }

    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        // Only a positive code loads an existing row; 0 or a negative code opens a blank form for
        // a new record.
        if (codigo > 0) {
            Dao_Select ds = new Dao_Select(Mdl_Tables.tmensagens);
            ds.addWhere(null, Mdl_Col_tmensagens.ccodmensagem, Tipo_Operacao.IGUAL, codigo);
            try {
                // A missing row or a query error shows the error and leaves the form closed.
                modelInicial = ds.select().get(0);
            } catch (NoQueryException | IndexOutOfBoundsException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                // Returning before showAndWait means the form is never shown, and the caller gets
                // codRetorno, which is still 0 on a fresh controller.
                return codRetorno;
            }
        } else {
            modelInicial = new Model();
        }
        // The code field shows the requested code even for a new record (codigo 0 displays 0), and
        // getModelFinal later reads this value as the key.
        tf_codigo.setValor(codigo);
        ta_primeiraLinha.setText(modelInicial.get(Mdl_Col_tmensagens.ctx1mensagem));
        ta_segundaLinha.setText(modelInicial.get(Mdl_Col_tmensagens.ctx2mensagem));
        ta_terceiraLinha.setText(modelInicial.get(Mdl_Col_tmensagens.ctx3mensagem));
        ta_quartaLinha.setText(modelInicial.get(Mdl_Col_tmensagens.ctx4mensagem));
        // Disabling the field keeps the key fixed to the code passed in.
        tf_codigo.setDisable(true);
        // This blocks until the window closes, so the codRetorno returned below already reflects
        // any save made while the form was open.
        super.showAndWait();
        return codRetorno;
    }

    private boolean verificarCampos() {
        // Only the first line is required; isBlank rejects text made only of whitespace, while
        // lines two to four may stay empty.
        if (ta_primeiraLinha.getText().isBlank()) {
            Efeito.validaCampo(ta_primeiraLinha, TipoMensagem.OBRIGATORIO.getMensagem());
            // Focus moves to the offending line, and false stops getModelFinal before any model is
            // built.
            ta_primeiraLinha.requestFocus();
            return false;
        } else {
            Efeito.validaCampo(ta_primeiraLinha, null);
            return true;
        }
    }

    @Override
    public Model getModelFinal() {
        // A null result tells the caller that validation failed.
        if (!verificarCampos()) {
            return null;
        }
        Model modelFinal = new Model(Mdl_Tables.tmensagens);
        // The casts select the put(Mdl_Col, Object) overload; the key comes from the disabled code
        // field, so it matches the code the dialog was opened with.
        modelFinal.put((Mdl_Col) Mdl_Col_tmensagens.ccodmensagem, (Object) tf_codigo.getValor());
        modelFinal.put(Mdl_Col_tmensagens.ctx1mensagem, ta_primeiraLinha.getText());
        modelFinal.put(Mdl_Col_tmensagens.ctx2mensagem, ta_segundaLinha.getText());
        modelFinal.put(Mdl_Col_tmensagens.ctx3mensagem, ta_terceiraLinha.getText());
        modelFinal.put(Mdl_Col_tmensagens.ctx4mensagem, ta_quartaLinha.getText());
        return modelFinal;
    }
}
