/*
 * Backs a screen that lists postal codes (CEP) from the tcep table, and also offers two static
 * lookups that other forms can reuse. Both completarCampos and verificaCep query tcep for the CEP
 * as an eight-digit, zero-padded code. Each rejects a missing row or a row whose city code is
 * zero, and reports the problem on the CEP field through validaCampo; completarCampos also fills
 * whichever address fields it is given. The instance side wires FXML columns, shortcut-keyed
 * buttons and the search box to the shared Listavel helpers. The show variants toggle the select
 * button, so only showAndWaitRetorno offers a choice, whose result comes back through codRetorno.
 */
package br.com.meldevia.ommegaview.controller.tabelas.cep;

import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import static br.com.meldevia.mkcode.models.Mdl_Col_tcep.cbaicep;
import static br.com.meldevia.mkcode.models.Mdl_Col_tcep.ccidcep;
import static br.com.meldevia.mkcode.models.Mdl_Col_tcep.ccodcep;
import static br.com.meldevia.mkcode.models.Mdl_Col_tcep.cufcep;
import static br.com.meldevia.mkcode.models.Mdl_Col_tcep.i_tce_codigo_cidade;
import static br.com.meldevia.mkcode.models.Mdl_Col_tcep.i_tce_codigo_pais;
import static br.com.meldevia.mkcode.models.Mdl_Col_tcep.s_tce_logradouro;
import static br.com.meldevia.mkcode.models.Mdl_Col_tcep.s_tce_nome_pais;
import static br.com.meldevia.mkcode.models.Mdl_Tables.tcep;
import static br.com.meldevia.noquery.comunicacao.Tipo_Operacao.IGUAL;
import static br.com.meldevia.noquery.comunicacao.Tipo_Ordem.ORDEM_ASC;
import static br.com.meldevia.ommegaview.core.Listavel.handleCadastrar;
import static br.com.meldevia.ommegaview.core.Listavel.handleExcluir;
import static br.com.meldevia.ommegaview.core.Listavel.handleSelecionar;
import static br.com.meldevia.ommegaview.core.Listavel.iniciarDoisCliquesTabela;
import static br.com.meldevia.ommegaview.util.Efeito.validaCampo;
import static br.com.meldevia.ommegaview.util.combobox.ItemComboboxUF.SC;
import static br.com.meldevia.utilformatavalida.Formatacao.SOMENTE_DIGITOS;
import static br.com.meldevia.utilformatavalida.Formatacao.somenteDigitos;
import static java.lang.String.format;
import static javafx.scene.input.KeyCode.ESCAPE;
import static javafx.scene.input.KeyCode.F12;
import static javafx.scene.input.KeyCode.F2;
import static javafx.scene.input.KeyCode.F6;
import static javafx.scene.input.KeyCode.F7;
import static javafx.scene.input.KeyCode.F8;

public class TabelaCEPController extends Controller implements Listavel {

    /**
     * Returns true when the CEP is empty, when a row with a non-zero city code is found, or when
     * the query throws (after showing the error); it returns false only on a missing row or a zero
     * city code. Every target field may be null, and a null field is skipped.
     */
    public static boolean completarCampos(TextFieldValor<String> tf_cep, TextFieldValor<String> tf_cidade, TextFieldValor<String> tf_endereco, TextFieldValor<String> tf_bairro, ComboBoxValor<String, String> cb_uf) {
        String cep = tf_cep.getValor();
        // validaCampo runs with a null message before the empty check, so it is called even for an
        // empty CEP.
        validaCampo(tf_cep, null);
        if(cep.isEmpty()) return true;

        Dao_Select dao = new Dao_Select(tcep);
        dao.addOrderBy(ccodcep, ORDEM_ASC);
        dao.setLimit(1);

        // The digits are parsed as an int and printed back with "%08d", which restores leading
        // zeros: "01234-567" gives "01234567", then 1234567, then "01234567" again.
        dao.addWhere(null, ccodcep, IGUAL, format("%08d", Integer.parseInt(SOMENTE_DIGITOS.formata(cep))));

        try {
            List<Model> lista = dao.select(ccidcep, cufcep, cbaicep, s_tce_logradouro, i_tce_codigo_cidade);
            if(!lista.isEmpty()) {
                // A row with city code 0 is treated as invalid, so none of the target fields are
                // filled in that case.
                if(lista.get(0).getInteger(i_tce_codigo_cidade)==0) {
                    validaCampo(tf_cep, "C\u00f3digo da cidade n\u00e3o preechido para o CEP.");
                    return false;
                }
                if(tf_cidade != null) tf_cidade.setValor(lista.get(0).get(ccidcep));
                // UF, district and street overwrite the form only when the stored column is
                // non-empty, so blank columns leave the user's input alone; the city is always
                // overwritten.
                if(cb_uf != null && !lista.get(0).get(cufcep).isEmpty()) cb_uf.selectValue(lista.get(0).get(cufcep));
                if(tf_bairro != null && !lista.get(0).get(cbaicep).isEmpty()) tf_bairro.setValor(lista.get(0).get(cbaicep));
                if(tf_endereco != null && !lista.get(0).get(s_tce_logradouro).isEmpty()) tf_endereco.setValor(lista.get(0).get(s_tce_logradouro));
            } else {
                if(tf_cidade != null) tf_cidade.setValor("");
                // When no row matches, the city is blanked and the UF combo goes back to SC before
                // the error is shown.
                if(cb_uf != null) cb_uf.selectKey(SC);
                validaCampo(tf_cep, "CEP Inexistente.");
                return false;
            }
        } catch (NoQueryException ex) {
            // After the error dialog, control falls through to return true, so a database failure
            // does not block the caller's form.
            MensagemConfirmacaoController.criar(null).showAndWait("Erro ao buscar CEP.\n", ex);
        }
        return true;
    }

    /**
     * Runs the same existence and city-code check as completarCampos without filling any fields;
     * empty input returns true and skips validaCampo entirely.
     */
    public static boolean verificaCep(TextFieldValor<String> tf_cep) {
        String cep = tf_cep.getValor();
        if(!cep.isEmpty()) {
            validaCampo(tf_cep, null);
            Dao_Select dao = new Dao_Select(tcep);
            dao.addOrderBy(ccodcep, ORDEM_ASC);
            dao.setLimit(1);
            dao.addWhere(null, ccodcep, IGUAL, format("%08d", Integer.parseInt(SOMENTE_DIGITOS.formata(cep))));
            try {
                List<Model> lista = dao.select(ccidcep, cufcep, cbaicep, s_tce_logradouro, i_tce_codigo_cidade);
                if(lista.isEmpty()) {
                    validaCampo(tf_cep, "CEP Inexistente.");
                    return false;
                } else if(lista.get(0).getInteger(i_tce_codigo_cidade)==0) {
                    validaCampo(tf_cep, "C\u00f3digo da cidade n\u00e3o preechido para o CEP.");
                    return false;
                }
            } catch (NoQueryException ex) {
                MensagemConfirmacaoController.criar(null).showAndWait("Erro ao buscar CEP.\n", ex);
            }
        }
        return true;
    }

    @FXML private LabelValor<String> lb_pesquisa;
    @FXML private TextFieldValor<String> tf_pesquisa;
    @FXML private CustomTableView<Model> tb_cep;
    @FXML private TableColumn<Model, String> tb_cep_col_codigo;
    @FXML private TableColumn<Model, String> tb_cep_col_cidade;
    @FXML private TableColumn<Model, String> tb_cep_col_uf;
    @FXML private TableColumn<Model, String> tb_cep_col_bairro;
    @FXML private TableColumn<Model, String> tb_cep_col_codCidade;
    @FXML private TableColumn<Model, String> tb_cep_col_codPais;
    @FXML private TableColumn<Model, String> tb_cep_col_nomePais;
    @FXML private TableColumn<Model, String> tb_cep_col_logradouro;
    @FXML private MaterialButton btn_selecionar;
    @FXML private MaterialButton btn_incluir;
    @FXML private MaterialButton btn_alterar;
    @FXML private MaterialButton btn_excluir;
    @FXML private MaterialButton btn_voltar;

    /**
     * Stays 0 until setCodRetorno is called; showAndWaitRetornoModel treats 0 as "nothing chosen".
     */
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Tabela de CEPs");
    }

    @Override public void setCodRetorno(int codigo) {
        this.codRetorno = codigo;
    }

    @Override public void show() {
        // The plain show modes hide the select button, so the window is only for browsing and
        // editing.
        btn_selecionar.setVisible(false);
        super.show();
    }

    @Override public void showAndWait() {
        btn_selecionar.setVisible(false);
        super.showAndWait();
    }

    /**
     * Ignores parametros: it shows the select button, blocks until the window closes, then returns
     * whatever codRetorno holds.
     */
    @Override public int showAndWaitRetorno(Object... parametros) {
        btn_selecionar.setVisible(true);
        super.showAndWait();
        return codRetorno;
    }

    public Model showAndWaitRetornoModel() {
        showAndWaitRetorno();
        // Returns the table's current item only when a non-zero code was recorded; otherwise it
        // returns null.
        return codRetorno!=0? tb_cep.getItem(): null;
    }

    public void setPesquisa(String pesquisa) {
        // Only the digits of the given text reach the search field, for example "88.010-000"
        // becomes "88010000".
        tf_pesquisa.setText(somenteDigitos(pesquisa));
    }

    @Override protected void iniciarBotoes() {
        // Shortcuts are F2 select, F6 include, F7 alter and F8 delete; alter and delete pass
        // ccodcep as the key column, while include does not.
        addButton(btn_selecionar, () -> handleSelecionar(this, tb_cep, ccodcep), F2);
        addButton(btn_incluir, () -> handleCadastrar(this, CadastroCepController.class, tb_cep), F6);
        addButton(btn_alterar, () -> handleCadastrar(this, CadastroCepController.class, tb_cep, ccodcep), F7);
        addButton(btn_excluir, () -> handleExcluir(this, tb_cep, ccodcep), F8);
        // Both F12 and Escape close the window.
        addButton(btn_voltar, this::close, F12, ESCAPE);
    }

    @Override protected void iniciarTabelas() {
        CustomTableView.setCol(tb_cep_col_codigo, ccodcep, Formatacao.CEP);
        CustomTableView.setCol(tb_cep_col_cidade, ccidcep);
        CustomTableView.setCol(tb_cep_col_uf, cufcep);
        CustomTableView.setCol(tb_cep_col_bairro, cbaicep);
        CustomTableView.setCol(tb_cep_col_codCidade, i_tce_codigo_cidade);
        CustomTableView.setCol(tb_cep_col_codPais, i_tce_codigo_pais);
        CustomTableView.setCol(tb_cep_col_nomePais, s_tce_nome_pais);
        CustomTableView.setCol(tb_cep_col_logradouro, s_tce_logradouro);

        // Binds the table to tcep together with the search label and field; double-clicks are
        // routed through iniciarDoisCliquesTabela using the select and alter buttons.
        tb_cep.set(tcep, lb_pesquisa, tf_pesquisa);
        iniciarDoisCliquesTabela(tb_cep, btn_selecionar, btn_alterar);
    }

    @Override protected void iniciarTextFields() {
        // Ao colar (Ctrl+V) na pesquisa por CEP, deixa no clipboard somente os dígitos
        tf_pesquisa.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            // Acts only while the search label reads "CEP". The clipboard is rewritten before the
            // paste happens, so it keeps only the digits afterwards as well.
            if(lb_pesquisa.getValor().equals("CEP")) {
                if(event.isControlDown() && event.getCode() == KeyCode.V) {
                    Clipboard clipboard = Clipboard.getSystemClipboard();
                    if(clipboard.hasString()) {
                        ClipboardContent content = new ClipboardContent();
                        content.putString(String.valueOf(somenteDigitos(clipboard.getString())));
                        clipboard.setContent(content);
                    }
                }
            }
        });
        // Starts the search field empty.
        tf_pesquisa.setValor("");
    }
}
