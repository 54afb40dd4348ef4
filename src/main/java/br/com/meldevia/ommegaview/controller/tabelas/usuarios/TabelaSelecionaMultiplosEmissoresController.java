/*
 * Dialog for picking several emitter series from the tseriesnf table, loaded page by page through
 * a FuncaoScroll that also owns the checkbox selection. init builds the table, the shortcuts and
 * the buttons. The caller seeds the preselected cserserie codes through showAndWait and reads the
 * result back with getEmissoresSelecionados. Each reload queries one page and then re-applies the
 * checkmarks. Confirming by button, F2 or double click closes only when something is selected,
 * while exit, F12 or Escape sets cancelado.
 */
package br.com.meldevia.ommegaview.controller.tabelas.usuarios;

import br.com.meldevia.mkcode.models.Mdl_Col_tseriesnf;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.auxiliar.Mdl_Col_Alteracao;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.tableview.FuncaoScroll;

import java.util.ArrayList;

import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.GridPane;

public class TabelaSelecionaMultiplosEmissoresController extends Controller {

    // <editor-fold defaultstate="collapsed" desc="Componentes FXML">
    @FXML
    private GridPane gp_gridPane;

    @FXML
    private TableView<Model> tb_tseriesnf;
    @FXML
    private TableColumn<Model, Boolean> tb_tseriesnf_col_selecao;
    @FXML
    private TableColumn<Model, String> tb_tseriesnf_col_cserserie;
    @FXML
    private TableColumn<Model, String> tb_tseriesnf_col_cdesserie;

    @FXML
    private Button btn_selecionar;
    @FXML
    private Button btn_sair;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Outros Atributos">
    private boolean cancelado = false;
    /**
     * Created in iniciarTabela. It holds the selected cserserie codes that
     * getEmissoresSelecionados returns and that attLista re-applies after each load.
     */
    private FuncaoScroll<Model> funcaoScroll;
    // </editor-fold>    

    private void handleSelecionar() {
        if (isSelectedItem() && btn_selecionar.isVisible()) {
            close();
        }
    }

    public boolean isSelectedItem() {
        // FuncaoScroll's code list is checked first, and rows with alterado 1 serve as the
        // fallback.
        ArrayList<Integer> selecionados = funcaoScroll.getItensSelecionados();
        if (selecionados != null && !selecionados.isEmpty()) {
            cancelado = false;
            return true;
        }
        for (int i = 0; i < tb_tseriesnf.getItems().size(); i++) {
            if (tb_tseriesnf.getItems().get(i).getInteger(Mdl_Col_Alteracao.alterado) == 1) {
                cancelado = false;
                return true;
            }
        }

        // Neither source has a selection, so the user is warned and the window stays open.
        MensagemConfirmacaoController.criar(getStage())
                .showAndWait(TipoMensagem.NADA_SELECIONADO);
        return false;
    }

    private void handleSair() {
        // Set before closing so the caller can tell an exit from a confirmation.
        cancelado = true;
        close();
    }

    @Override
    public void init() {
        iniciarTabela();
        iniciarAtalho();
        iniciarBotao();
        setTitulo("Seleciona Emissores");
    }

    private void attLista() {
        // Skips any load requested before funcaoScroll has been assigned.
        if (funcaoScroll == null) {
            return;
        }
        // The query takes its filter, order, limit and offset from funcaoScroll, so the table
        // holds one page with only the cserserie and cdesserie columns.
        Dao_Select ds = new Dao_Select(Mdl_Tables.tseriesnf);
        funcaoScroll.addWhere(ds);
        funcaoScroll.addOrderBy(ds);
        ds.setLimit(funcaoScroll.getLimit());
        ds.setOffset(funcaoScroll.getOffset());
        try {
            // Rows are cleared inside the try, so a failed select leaves the table empty after the
            // error message.
            tb_tseriesnf.getItems().clear();
            tb_tseriesnf.getItems().addAll(ds.selectObservableList(Mdl_Col_tseriesnf.cserserie, Mdl_Col_tseriesnf.cdesserie));
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        // Runs even after a failed select, re-ticking the rows whose cserserie is among the
        // selected codes.
        funcaoScroll.selecionaItensListaCheckBox(tb_tseriesnf, Mdl_Col_tseriesnf.cserserie);
    }

    private void iniciarAtalho() {
        gp_gridPane.setOnKeyReleased((event) -> {
            switch (event.getCode()) {
                case F2:
                    handleSelecionar();
                    break;
                case F12:
                    handleSair();
                    break;
                case ESCAPE:
                    handleSair();
                    break;
            }
        });
    }

    private void iniciarTabela() {
        tb_tseriesnf_col_cserserie.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().get(Mdl_Col_tseriesnf.cserserie)));
        tb_tseriesnf_col_cdesserie.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().get(Mdl_Col_tseriesnf.cdesserie)));

        tb_tseriesnf_col_cserserie.getProperties().put("PROPERTIE_NOME", "cserserie");
        tb_tseriesnf_col_cdesserie.getProperties().put("PROPERTIE_NOME", "cdesserie");
        // The selection column carries the cserserie name because its checkboxes are keyed on that
        // code.
        tb_tseriesnf_col_selecao.getProperties().put("PROPERTIE_NOME", "cserserie");

        tb_tseriesnf_col_cserserie.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.INTEGER);
        tb_tseriesnf_col_cdesserie.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);
        tb_tseriesnf_col_selecao.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.INTEGER);
        // Subclass hooks: the initializer adds the checkbox column keyed on cserserie,
        // getQuerySeleciona lists every series code, a double click confirms like F2, and attList
        // reloads through attLista.
        funcaoScroll = new FuncaoScroll<Model>(tb_tseriesnf, null, null) {
            {
                adicionaCheckBoxColuna(tb_tseriesnf, tb_tseriesnf_col_selecao, Mdl_Col_tseriesnf.cserserie);
            }

            @Override
            public String getQuerySeleciona() {
                return "select cserserie from tseriesnf;";
            }

            @Override
            public void doubleClick() {
                handleSelecionar();
            }

            @Override
            public void attList() {
                attLista();
            }
        };
    }

    private void iniciarBotao() {
        btn_selecionar.setOnAction((event) -> handleSelecionar());
        btn_sair.setOnAction((event) -> handleSair());
    }

    // <editor-fold defaultstate="collapsed" desc="Getter and Setters">
    public boolean isCancelado() {
        return cancelado;
    }

    /**
     * Returns funcaoScroll's own list, so init must have run first.
     */
    public ArrayList<Integer> getEmissoresSelecionados() {
        return funcaoScroll.getItensSelecionados();
    }

    /**
     * Seeds the selected codes before the window opens, so loaded rows show up already ticked.
     */
    public void showAndWait(ArrayList<Integer> cserseries) {
        funcaoScroll.setItensSelecionados(cserseries);
        super.showAndWait();
    }
    // </editor-fold>
}
