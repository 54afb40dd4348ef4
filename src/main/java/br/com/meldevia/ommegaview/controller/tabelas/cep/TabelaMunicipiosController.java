package br.com.meldevia.ommegaview.controller.tabelas.cep;

import br.com.meldevia.mkcode.models.Mdl_Col_municipios;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

/**
 * Municipality lookup backed by the municipios table (IBGE codes); only selection is offered.
 * Opened by TipoHandle.CIDADE and by the city button of CadastroCepController.
 */
public class TabelaMunicipiosController extends Controller implements Listavel {

    /**
     * IBGE state codes, the first two digits of a municipality code, e.g. 42 is SC.
     */
    private static final Map<String, String> UF_IBGE = Map.ofEntries(
            Map.entry("11", "RO"), Map.entry("12", "AC"), Map.entry("13", "AM"), Map.entry("14", "RR"),
            Map.entry("15", "PA"), Map.entry("16", "AP"), Map.entry("17", "TO"), Map.entry("21", "MA"),
            Map.entry("22", "PI"), Map.entry("23", "CE"), Map.entry("24", "RN"), Map.entry("25", "PB"),
            Map.entry("26", "PE"), Map.entry("27", "AL"), Map.entry("28", "SE"), Map.entry("29", "BA"),
            Map.entry("31", "MG"), Map.entry("32", "ES"), Map.entry("33", "RJ"), Map.entry("35", "SP"),
            Map.entry("41", "PR"), Map.entry("42", "SC"), Map.entry("43", "RS"), Map.entry("50", "MS"),
            Map.entry("51", "MT"), Map.entry("52", "GO"), Map.entry("53", "DF"));

    @FXML private LabelValor<String>                    lb_pesquisa;
    @FXML private TextFieldValor<String>                tf_pesquisa;

    @FXML private CustomTableView<Model>                tb_municipios;
    @FXML private TableColumn<Model, String>            tb_municipios_col_i_mun_codigo;
    @FXML private TableColumn<Model, String>            tb_municipios_col_s_mun_nome;

    @FXML private MaterialButton                        btn_selecionar, btn_voltar;

    /**
     * 0 means no municipality was chosen.
     */
    private int                                         codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Tabela de Munic\u00edpios");
    }

    @Override
    protected void iniciarBotoes() {
        // The row's i_mun_codigo is the column handed to the selection handler.
        addButton(btn_selecionar, () -> Listavel.handleSelecionar(this, tb_municipios, Mdl_Col_municipios.i_mun_codigo), KeyCode.F2);
        // Closing this way leaves codRetorno unchanged, which is 0 when nothing was selected.
        addButton(btn_voltar, this::close, KeyCode.F12, KeyCode.ESCAPE);

        // Selection is offered only when opened through showAndWaitRetorno.
        btn_selecionar.setVisible(false);
    }

    @Override
    protected void iniciarTextFields() {
        tf_pesquisa.setValor("");
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_municipios_col_i_mun_codigo, Mdl_Col_municipios.i_mun_codigo);
        CustomTableView.setCol(tb_municipios_col_s_mun_nome, Mdl_Col_municipios.s_mun_nome);

        // The table queries municipios itself, searched through tf_pesquisa, unlike screens that
        // hand it their own loading method.
        tb_municipios.set(Mdl_Tables.municipios, lb_pesquisa, tf_pesquisa);
        // A double click goes through btn_selecionar, the same action as F2.
        Listavel.iniciarDoisCliquesTabelaSelecionar(tb_municipios, btn_selecionar);
    }

    @Override
    public void setCodRetorno(int codigo) {
        // This holds the value that showAndWaitRetorno returns after the window closes.
        this.codRetorno = codigo;
    }

    /**
     * Returns the chosen i_mun_codigo, or 0 when the window is closed without a selection.
     */
    @Override
    public int showAndWaitRetorno(Object... parametros) {
        // The button is shown only on this path, since only here is the chosen code read back. A
        // plain showAndWait keeps it hidden.
        btn_selecionar.setVisible(true);
        // This blocks until the window closes.
        super.showAndWait();
        return codRetorno;
    }

    /**
     * State abbreviation for an IBGE state code ("42" gives "SC"); an unknown code gives "".
     */
    public String ufMunicipio(String codigoUf) {
        // The key must be exactly the two-digit text, such as the first two characters of
        // CEP.getIbge(). The map is built by Map.ofEntries, so a null code throws
        // NullPointerException instead of giving "".
        return UF_IBGE.getOrDefault(codigoUf, "");
    }
}
