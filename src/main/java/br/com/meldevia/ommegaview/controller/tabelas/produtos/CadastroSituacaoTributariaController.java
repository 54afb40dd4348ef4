/*
 * Edit form for a single tsittributaria row. showAndWait(int) treats codigo 0 as a new record; any
 * other value loads the row with that i_tsi_ide into the fields. The two combo boxes share cod_a
 * and cod_b and rebuild a read-only "A.B" code preview whenever either one changes. Saving first
 * validates the description and both combos. It then builds a Model whose code is the two selected
 * values joined without the dot, inserts or updates depending on codigo, and closes without the
 * cancel prompt. selectValue depends on the combo items that iniciarComponentes adds.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_tsittributaria;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxSitTributariaTabelaA;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxSitTributariaTabelaB;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

public class CadastroSituacaoTributariaController extends Controller {

    @FXML private TextFieldValor<String> tf_s_tsi_codigo;
    @FXML private TextFieldValor<String> tf_s_tsi_descricao;
    @FXML private ComboBoxValor<String, String> cb_s_tsi_tabela_a;
    @FXML private ComboBoxValor<String, String> cb_s_tsi_tabela_b;
    
    @FXML private MaterialButton btn_salvar;
    @FXML private MaterialButton btn_cancelar;

    /**
     * Both halves start as "0", so the preview always has two parts. If only table B has been
     * chosen, for example, the preview reads "0." followed by B's value.
     */
    private String cod_a = "0";
    private String cod_b = "0";

    /**
     * Set only when editing (codigo != 0). The update later uses it both for its WHERE key and as
     * the set of old values.
     */
    private Model situacao_inicial;
    /**
     * 0 means a new record, and handleSalvar inserts instead of updating.
     */
    private int codigo;

    @Override
    public void init() {
        setTitulo("Cadastro de Situação Tributária");
    }

    /**
     * Must be called instead of the plain showAndWait so codigo is set before the window blocks;
     * an empty select result or a query error shows the error and leaves the window closed.
     */
    public void showAndWait(int codigo) {
        this.codigo = codigo;
        if (this.codigo == 0) {
            // A new record shows "0" until a combo action replaces it with the "A.B" preview.
            tf_s_tsi_codigo.setValor("0");
        } else {
            try {
                Dao_Select select = new Dao_Select(Mdl_Tables.tsittributaria);
                select.addWhere(null, Mdl_Col_tsittributaria.i_tsi_ide, Tipo_Operacao.IGUAL, codigo);
                // When no row matches, get(0) throws IndexOutOfBoundsException, and the catch
                // below handles it like a query error.
                situacao_inicial = select.select().get(0);
                
                tf_s_tsi_codigo.setValor(situacao_inicial.get(Mdl_Col_tsittributaria.s_tsi_codigo));
                tf_s_tsi_descricao.setValor(situacao_inicial.get(Mdl_Col_tsittributaria.s_tsi_descricao));
                
                cb_s_tsi_tabela_a.selectValue(situacao_inicial.get(Mdl_Col_tsittributaria.s_tsi_tabela_a));
                cb_s_tsi_tabela_b.selectValue(situacao_inicial.get(Mdl_Col_tsittributaria.s_tsi_tabela_b));
            } catch (NoQueryException | IndexOutOfBoundsException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
                // Returning here skips super.showAndWait, so the form never opens after a failed
                // load.
                return;
            }
        }
        super.showAndWait();
    }

    @Override
    public void close() {
        // Every close request asks for confirmation, and the window closes only when the answer is
        // SIM.
        if (MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.CANCELAR) == TipoBotao.SIM) {
            super.close();
        }
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_salvar, this::handleSalvar, KeyCode.F5);
        addButtonSair(btn_cancelar);
    }

    @Override
    protected void iniciarComponentes() {
        // The code field is display-only because its text is derived from the two combos.
        tf_s_tsi_codigo.setDisable(true);
        tf_s_tsi_codigo.setValor("");
        
        tf_s_tsi_descricao.setValor("");
        
        cb_s_tsi_tabela_a.getItems().addAll(ItemComboboxSitTributariaTabelaA.values());
        cb_s_tsi_tabela_b.getItems().addAll(ItemComboboxSitTributariaTabelaB.values());

        // Each combo updates only its own half and reuses the other half's last value. Choosing A
        // = x after B = y shows "x.y".
        cb_s_tsi_tabela_a.setAction(() -> {
            cod_a = cb_s_tsi_tabela_a.getSelectedValue();
            tf_s_tsi_codigo.setValor(cod_a + "." + cod_b);
        });

        cb_s_tsi_tabela_b.setAction(() -> {
            cod_b = cb_s_tsi_tabela_b.getSelectedValue();
            tf_s_tsi_codigo.setValor(cod_a + "." + cod_b);
        });
    }

    private void handleSalvar() {
        if (!verificarCampos()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.PREENCHER_CAMPOS);
            return;
        }

        // The values are read fresh from the combos instead of from cod_a and cod_b. Those fields
        // only feed the preview.
        String cod_aa = cb_s_tsi_tabela_a.getSelectedValue();
        String cod_bb = cb_s_tsi_tabela_b.getSelectedValue();

        Model situacao = new Model(Mdl_Tables.tsittributaria);
        // The code is stored without the dot: selections x and y are saved as "xy". The
        // consultation screen adds a dot back after the first character for display.
        situacao.put(Mdl_Col_tsittributaria.s_tsi_codigo, cod_aa + cod_bb);
        situacao.put(Mdl_Col_tsittributaria.s_tsi_descricao, tf_s_tsi_descricao.getValor().trim());
        situacao.put(Mdl_Col_tsittributaria.s_tsi_tabela_a, cod_aa);
        situacao.put(Mdl_Col_tsittributaria.s_tsi_tabela_b, cod_bb);

        try {
            if (codigo == 0) {
                Dao_Insert insert = new Dao_Insert(Mdl_Tables.tsittributaria);
                // Declares i_tsi_ide as the key column for the insert. The Model built above never
                // sets it.
                insert.setPrimaryKey(Mdl_Col_tsittributaria.i_tsi_ide);
                insert.insert(situacao);
                // super.close is used so a successful save skips the cancellation prompt of the
                // overridden close.
                super.close();
            } else {
                Dao_Update update = new Dao_Update(Mdl_Tables.tsittributaria);
                // The row is matched by the id loaded in showAndWait. The update receives the old
                // and new models together.
                update.addWhere(null, Mdl_Col_tsittributaria.i_tsi_ide, Tipo_Operacao.IGUAL, situacao_inicial.get(Mdl_Col_tsittributaria.i_tsi_ide));
                update.update(situacao_inicial, situacao);
                super.close();
            }
        } catch (NoQueryException ex) {
            // On failure the window stays open, so the user can correct the data and save again.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_SALVAR_RECURSO, ex);
        }
    }

    /**
     * Every check runs even after one fails, so all missing fields are marked at once. A
     * description made only of spaces counts as missing because isBlank is used.
     */
    private boolean verificarCampos() {
        boolean retorno = true;
        
        if (tf_s_tsi_descricao.getValor().isBlank()) {
            retorno = false;
            Efeito.validaCampo(tf_s_tsi_descricao, TipoMensagem.OBRIGATORIO.getMensagem());
        } else {
            Efeito.validaCampo(tf_s_tsi_descricao, null);
        }
        
        if (cb_s_tsi_tabela_a.getValue() == null) {
            retorno = false;
            Efeito.validaCampo(cb_s_tsi_tabela_a, TipoMensagem.OBRIGATORIO.getMensagem());
        } else {
            Efeito.validaCampo(cb_s_tsi_tabela_a, null);
        }
        
        if (cb_s_tsi_tabela_b.getValue() == null) {
            retorno = false;
            Efeito.validaCampo(cb_s_tsi_tabela_b, TipoMensagem.OBRIGATORIO.getMensagem());
        } else {
            Efeito.validaCampo(cb_s_tsi_tabela_b, null);
        }
        
        return retorno;
    }
}
