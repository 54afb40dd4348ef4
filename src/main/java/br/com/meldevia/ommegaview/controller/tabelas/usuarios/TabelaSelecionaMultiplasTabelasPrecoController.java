/*
 * Dialog that lets the user tick any number of the fifteen price tables, codes 0 to 14, and hands
 * the ticked ones back to the caller. setTabelasSelecionadas copies the caller's list, rebuilds
 * the rows and marks the matching codes. After that, each checkbox change and the header
 * select-all box keep every row's alterado column and the tabelasSelecionadas list in step.
 * Confirming with the button or F2 closes only if at least one row is marked. Leaving with the
 * exit button, F12 or Escape sets cancelado, which the caller reads through isCancelado alongside
 * getTabelasSelecionadas.
 */
package br.com.meldevia.ommegaview.controller.tabelas.usuarios;

import br.com.meldevia.mkcode.models.Mdl_Col_usuario_forma_pagto;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.auxiliar.Mdl_Col_Alteracao;
import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.classes.Metodos;

import java.util.ArrayList;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.GridPane;

public class TabelaSelecionaMultiplasTabelasPrecoController extends Controller {

    // <editor-fold defaultstate="collapsed" desc="Componentes FXML">
    @FXML
    private GridPane gp_gridPane;
    @FXML
    private TableView<Model> tb_tabelaPreco;
    @FXML
    private TableColumn<Model, Boolean> tb_tabelaPreco_col_selecao;
    @FXML
    private TableColumn<Model, String> tb_tabelaPreco_col_nomeTabela;
    @FXML
    private TableColumn<Model, String> tb_tabelaPreco_col_codigoTabela;
    @FXML
    private Button btn_selecionar;
    @FXML
    private Button btn_sair;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Atributos Globais">
    private CadastroUsuarioController cadastroUsuario;
    /**
     * Working list of the chosen tables. It can hold the caller's models from
     * setTabelasSelecionadas as well as row models ticked later, so entries are matched by table
     * code rather than identity. It stays null until setTabelasSelecionadas runs, and the checkbox
     * listeners below dereference it.
     */
    private ArrayList<Model> tabelasSelecionadas;
    /**
     * Header checkbox of the selection column, created in iniciarTabela. The listeners tick it
     * only when tabelasSelecionadas has as many entries as the table has rows.
     */
    private CheckBox checkSelecionarTudo;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Outros Atributos">
    private boolean cancelado = false;
    // </editor-fold>

    @Override
    public void init() {
        setTitulo("Seleciona Tabelas de Preço");
    }

    private void handleSelecionar() {
        // isSelectedItem runs first, so an empty selection shows its warning even when the button
        // is hidden; a successful close leaves cancelado false.
        if (isSelectedItem() && btn_selecionar.isVisible()) {
            close();
        }
    }

    public boolean isSelectedItem() {
        for (int i = 0; i < tb_tabelaPreco.getItems().size(); i++) {
            // Selection lives in each row's alterado column, 1 for marked; the first marked row is
            // enough, and finding one also clears an earlier cancel.
            if (tb_tabelaPreco.getItems().get(i).getInteger(Mdl_Col_Alteracao.alterado) == 1) {
                cancelado = false;
                return true;
            }
        }

        // No row is marked, so the user is warned and the window stays open.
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
    public void iniciarComponentes() {
        // The table setup must run before setTabelasSelecionadas, which uses the header checkbox
        // created there.
        iniciarTabela();
        iniciarAtalho();
        iniciarEventos();
    }

    public void iniciarEventos() {
        iniciarBotao();
    }

    /**
     * Rebuilds the fixed list of price tables for codes 0 through 14 inclusive, giving 15 rows;
     * each row keeps its display name from Metodos.getNomeTabelaPreco under the quantidade key,
     * which the name column reads.
     */
    protected void attLista() {
        tb_tabelaPreco.getItems().clear();
        for (int i = 0; i <= 14; i++) {
            Model tabPreco = new Model(Mdl_Tables.usuario_forma_pagto);
            tabPreco.put(Mdl_Col_Alteracao.quantidade, Metodos.getNomeTabelaPreco(i));
            tabPreco.put(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr, i);
            tb_tabelaPreco.getItems().add(tabPreco);
        }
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
        // Both text columns wrap the raw stored value; the name sits under the quantidade key as
        // filled by attLista.
        tb_tabelaPreco_col_nomeTabela.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().get(Mdl_Col_Alteracao.quantidade)));
        tb_tabelaPreco_col_codigoTabela.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().get(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr)));

        // Tags each column in its property map with a name under PROPERTIE_NOME and a column type
        // under PROPERTIE_TIPO.
        tb_tabelaPreco_col_nomeTabela.getProperties().put("PROPERTIE_NOME", "nomeTabela");
        tb_tabelaPreco_col_codigoTabela.getProperties().put("PROPERTIE_NOME", "codigoTabela");
        tb_tabelaPreco_col_selecao.getProperties().put("PROPERTIE_NOME", "selecao");

        tb_tabelaPreco_col_nomeTabela.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);
        tb_tabelaPreco_col_codigoTabela.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);
        tb_tabelaPreco_col_selecao.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.INTEGER);

        tb_tabelaPreco_col_selecao.setSortable(false);
        tb_tabelaPreco_col_nomeTabela.setSortable(false);

        // The table must be editable for the CheckBoxTableCell boxes to accept clicks.
        tb_tabelaPreco.setEditable(true);
        // Each call wraps the row's alterado value in a new boolean property. Toggling the cell
        // writes back through the listener, so the model, not the property, holds the lasting
        // state.
        tb_tabelaPreco_col_selecao.setCellValueFactory((param) -> {
            Model item = param.getValue();
            Boolean selecionado = item.getInteger(Mdl_Col_Alteracao.alterado) != 0;
            SimpleBooleanProperty booleanProp = new SimpleBooleanProperty(selecionado);
            booleanProp.addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    if (!newValue) {
                        item.put(Mdl_Col_Alteracao.alterado, 0);
                        // Removal matches on table code, because the list may hold the caller's
                        // models rather than these row objects; only the first match is removed.
                        for (int i = 0; i < tabelasSelecionadas.size(); i++) {
                            if (tabelasSelecionadas.get(i).getInteger(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr) == item.getInteger(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr)) {
                                tabelasSelecionadas.remove(i);
                                break;
                            }
                        }
                    } else {
                        item.put(Mdl_Col_Alteracao.alterado, 1);
                        tabelasSelecionadas.add(item);
                    }
                    // Keeps the header box consistent: with 15 rows, ticking the fifteenth sets
                    // it, and unticking any one, leaving 14 of 15, clears it.
                    if (tabelasSelecionadas.size() == tb_tabelaPreco.getItems().size()) {
                        checkSelecionarTudo.setSelected(true);
                    } else {
                        checkSelecionarTudo.setSelected(false);
                    }
                }
            });
            return booleanProp;
        });
        tb_tabelaPreco_col_selecao.setCellFactory((param) -> {
            CheckBoxTableCell<Model, Boolean> cell = new CheckBoxTableCell<>();
            cell.setAlignment(Pos.CENTER);
            return cell;
        });

        checkSelecionarTudo = new CheckBox();
        // Select-all rebuilds the list from scratch. When ticked, every row model goes in with
        // alterado 1; when unticked, the list is left empty and every row is set to 0.
        checkSelecionarTudo.addEventHandler(ActionEvent.ACTION, (event) -> {
            int valorAlterado;
            if (checkSelecionarTudo.isSelected()) {
                valorAlterado = 1;
            } else {
                valorAlterado = 0;
            }
            tabelasSelecionadas.clear();
            for (int i = 0; i < tb_tabelaPreco.getItems().size(); i++) {
                tb_tabelaPreco.getItems().get(i).put(Mdl_Col_Alteracao.alterado, valorAlterado);
                if (valorAlterado == 1) {
                    tabelasSelecionadas.add(tb_tabelaPreco.getItems().get(i));
                }
            }
            // refresh makes the cells call the value factory again, so the boxes show the new
            // alterado values.
            tb_tabelaPreco.refresh();
        });
        tb_tabelaPreco_col_selecao.setGraphic(checkSelecionarTudo);
    }

    private void iniciarBotao() {
        btn_selecionar.setOnAction((event) -> handleSelecionar());
        btn_sair.setOnAction((event) -> handleSair());
    }

    // <editor-fold defaultstate="collapsed" desc="Getter and Setters">
    public boolean isCancelado() {
        return cancelado;
    }

    public ArrayList<Model> getTabelasSelecionadas() {
        return tabelasSelecionadas;
    }

    /**
     * Must run after iniciarComponentes. It copies the caller's list, rebuilds the 15 rows, and
     * sets alterado to 1 on each row whose code matches an entry in the copy.
     */
    public void setTabelasSelecionadas(ArrayList<Model> tabelasPreco) {
        this.tabelasSelecionadas = new ArrayList<>();
        cadastroUsuario = new CadastroUsuarioController();
        this.tabelasSelecionadas.addAll(tabelasPreco);
        attLista();
        for (int i = 0; i < tb_tabelaPreco.getItems().size(); i++) {
            for (Model tabPreco : tabelasSelecionadas) {
                if (tabPreco.getInteger(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr) == tb_tabelaPreco.getItems().get(i).getInteger(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr)) {
                    tb_tabelaPreco.getItems().get(i).put(Mdl_Col_Alteracao.alterado, 1);
                }
            }
        }
        // Only ticks the header box; it is not cleared here when the counts differ.
        if (tabelasSelecionadas.size() == tb_tabelaPreco.getItems().size()) {
            checkSelecionarTudo.setSelected(true);
        }
        tb_tabelaPreco.refresh();
    }
    // </editor-fold> 
}
