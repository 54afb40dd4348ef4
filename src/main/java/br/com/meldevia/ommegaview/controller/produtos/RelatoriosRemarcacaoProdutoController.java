/*
 * Backs a JavaFX screen that prints product reports and labels and bulk-reprices products, all
 * filtered by one shared set of product range and category fields. The two tables are filled from
 * tetiquetas rows by atualizaRelatorios and atualizaEtiquetas, and the selected row's
 * s_tqu_nome_rep, minus ".rep", names the report that FuncaoRelatorio opens. Label printing first
 * runs the cria_prods_jv database function with the filter values, then opens the report with
 * label layout parameters. Repricing is reached only through verificaRemarcacao's confirmation
 * dialogs, then handleProcessaRemarcacao queries the matching products and, per product, updates
 * one price column and writes an ahistorico row.
 */
package br.com.meldevia.ommegaview.controller.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_tetiquetas;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxPesquisaAtivoInativoTodos;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxPesquisaQtdeProduto;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.CustomTextfieldDecimal2;
import br.com.meldevia.trollcomponent.CustomTextfieldInteiro;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

/**
 * FXML Controller class
 *
 */
public class RelatoriosRemarcacaoProdutoController extends Controller {

    /*========================== BARRA DE FERRAMENTAS ============================
    /*============================================================================
    /*============================================================================
     */
    @FXML
    private CustomTextfieldInteiro tf_produtoDe;
    @FXML
    private CustomTextfieldInteiro tf_produtoAte;

    @FXML
    private TextFieldValor<Integer> tf_codGrupo;
    @FXML
    private MaterialButton btn_selecionaGrupo;
    @FXML
    private Label lb_descGrupo;

    @FXML
    private TextFieldValor<Integer> tf_codLinha;
    @FXML
    private MaterialButton btn_selecionaLinha;
    @FXML
    private Label lb_descLinha;

    @FXML
    private TextFieldValor<Integer> tf_codMarca;
    @FXML
    private MaterialButton btn_selecionaMarca;
    @FXML
    private Label lb_descMarca;

    @FXML
    private TextFieldValor<Integer> tf_codDepto;
    @FXML
    private MaterialButton btn_selecionaDepto;
    @FXML
    private Label lb_descDepto;

    @FXML
    private TextFieldValor<Integer> tf_codCor;
    @FXML
    private MaterialButton btn_selecionaCor;
    @FXML
    private Label lb_descCor;

    @FXML
    private TextFieldValor<Integer> tf_codMaterial;
    @FXML
    private MaterialButton btn_selecionaMaterial;
    @FXML
    private Label lb_descMaterial;

    @FXML
    private TextFieldValor<Integer> tf_codEstacao;
    @FXML
    private MaterialButton btn_selecionaEstacao;
    @FXML
    private Label lb_descEstacao;

    /**
     * Its text is used only as an argument of the cria_prods_jv call in handleImprimirEtiqueta;
     * the report parameters never include it.
     */
    @FXML
    private CustomTextfieldInteiro tf_qtdeEtiquetasImprimir;

    /**
     * The report parameter "estoque" takes this combo's selected index, while the repricing query
     * binds its selected value as a string, so both the item order and the values matter.
     */
    @FXML
    private ComboBoxValor<String, Integer> cb_quantidade;

    /**
     * Its Integer value drives the situação filter of the repricing query: 0 admits all, 1 matches
     * csitproduto = 0, 2 matches csitproduto = 1.
     */
    @FXML
    private ComboBoxValor<String, Integer> cb_situacao;

    /*============================== RELATÓRIOS =================================
    /*============================================================================
    /*============================================================================
     */
    @FXML
    private Label lb_relatorios_pesquisa;
    @FXML
    private TextFieldValor<String> tf_relatorios_pesquisa;
    @FXML
    private CustomTableView<Model> tb_relatorios;
    @FXML
    private TableColumn<Model, String> tb_relatorios_col_relatorios;

    @FXML
    private MaterialButton btn_relatorios_imprimir;

    /*============================== ETIQUETAS ==================================
    /*============================================================================
    /*============================================================================
     */
    @FXML
    private Label lb_etiquetas_pesquisa;
    @FXML
    private TextFieldValor<String> tf_etiquetas_pesquisa;
    @FXML
    private CustomTableView<Model> tb_etiquetas;
    @FXML
    private TableColumn<Model, String> tb_etiquetas_col_etiqueta;
    @FXML
    private TableColumn<Model, String> tb_etiquetas_col_codigo;

    /**
     * While unchecked, the three position fields below are disabled and qtdEtiquetasAvancar stays
     * 0.
     */
    @FXML
    private CheckBox chb_etiquetas_avancarEtiquetas;
    /**
     * Filled from the selected label's i_tqu_total_colunas_etiq by the selection listener in
     * iniciarTabelas, and also bounds the column number checked before printing.
     */
    @FXML
    private CustomTextfieldInteiro tf_etiquetas_totColunas;
    @FXML
    private CustomTextfieldInteiro tf_etiquetas_iniciarImpressaoLinha;
    @FXML
    private CustomTextfieldInteiro tf_etiquetas_coluna;

    @FXML
    private CheckBox chb_etiquetas_comDoisPrecos;
    @FXML
    private CustomTextfieldDecimal2 tf_etiquetas_desconto;
    @FXML
    private CustomTextfieldDecimal2 tf_etiquetas_percDesconto;

    @FXML
    private MaterialButton btn_etiquetas_imprimir;

    /*============================== REMARCAÇÃO =================================
    /*============================================================================
    /*============================================================================
     */
    @FXML
    private CustomTextfieldDecimal2 tf_remarcacao_percentualRemarcacao;
    /**
     * When its text is anything other than exactly "0.00" this fixed amount is added to the base
     * price and the percentage field is ignored.
     */
    @FXML
    private CustomTextfieldDecimal2 tf_remarcacao_valorRemarcacao;
    /**
     * Its selected index is looked up in mapCbRemarcacaoPreco to choose the column written, so the
     * 14 items added by iniciaComboBoxRemarcacaoPreco must keep that order.
     */
    @FXML
    private ComboBox<String> cb_remarcacao_remarcacaoPreco;
    /**
     * Its selected index is looked up in mapCbPrecoBase, which expects the order Próprio, Venda,
     * Custo, Compra set in iniciarComponentes.
     */
    @FXML
    private ComboBox<String> cb_remarcacao_remarcaBasePreco;

    /**
     * Besides toggling the rounding controls, being checked is what makes the repricing loop round
     * the percentage result.
     */
    @FXML
    private CheckBox chb_remarcacao_arredondamentoPrecos;

    @FXML
    private MaterialButton btn_remarcacao_processaRemarcacao;

    @FXML
    private MaterialButton btn_sair;
    @FXML
    private Label lb_descProduto;

    @FXML
    private Label lb_remarcacao_tipoArredondameto;
    /**
     * Index 0 rounds the percentage result with 0 decimal places and any other index with 2.
     */
    @FXML
    private ComboBox<String> cb_remarcacao_tipoArredondamento;

    @Override
    public void init() {

        setTitulo("Impressões/Remarcações/Etiquetas Produtos");
    }

    @Override
    protected void iniciarBotoes() {

        // F12 and Escape also close the screen.
        addButton(btn_sair, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
        addButton(btn_relatorios_imprimir, () -> handleImprimirRelatorio());
        addButton(btn_etiquetas_imprimir, () -> handleImprimirEtiqueta());
        // The repricing button goes through the confirmation step first and never calls
        // handleProcessaRemarcacao directly.
        addButton(btn_remarcacao_processaRemarcacao, () -> verificaRemarcacao());

    }

    @Override
    protected void iniciarComponentes() {

        // Search fields start empty so the first table refresh applies no text filter from them.
        tf_relatorios_pesquisa.setValor("");
        tf_etiquetas_pesquisa.setValor("");

        // The quantity and situação combos start on their "all" entries, so an untouched screen
        // applies no stock or status restriction.
        cb_quantidade.getItems().addAll(ItemComboboxPesquisaQtdeProduto.values());
        cb_quantidade.setValue(ItemComboboxPesquisaQtdeProduto.TODOS);

        cb_situacao.getItems().addAll(ItemComboboxPesquisaAtivoInativoTodos.values());
        cb_situacao.setValue(ItemComboboxPesquisaAtivoInativoTodos.Todos);

        iniciaComboBoxRemarcacaoPreco();
        // Item order here must match the indexes 0 to 3 of mapCbPrecoBase in
        // handleProcessaRemarcacao; selectFirst makes "Próprio" the default base.
        cb_remarcacao_remarcaBasePreco.getItems().addAll("Próprio", "Venda", "Custo", "Compra");
        cb_remarcacao_remarcaBasePreco.getSelectionModel().selectFirst();
        cb_remarcacao_tipoArredondamento.getItems().addAll("Inteiro", "Decimal");
        cb_remarcacao_tipoArredondamento.getSelectionModel().selectFirst();

        // Each TipoHandle constant is given the code field, select button and description label of
        // one category filter; those code fields are later parsed as integers for the reports and
        // the repricing query.
        TipoHandle.COR.set(this, tf_codCor, btn_selecionaCor, lb_descCor);
        TipoHandle.DEPARTAMENTO.set(this, tf_codDepto, btn_selecionaDepto, lb_descDepto);
        TipoHandle.ESTACAO.set(this, tf_codEstacao, btn_selecionaEstacao, lb_descEstacao);
        TipoHandle.GRUPO.set(this, tf_codGrupo, btn_selecionaGrupo, lb_descGrupo);
        TipoHandle.LINHA.set(this, tf_codLinha, btn_selecionaLinha, lb_descLinha);
        TipoHandle.MARCA.set(this, tf_codMarca, btn_selecionaMarca, lb_descMarca);
        TipoHandle.MATERIAL.set(this, tf_codMaterial, btn_selecionaMaterial, lb_descMaterial);

        /* Listeners e eventos */
        // Ao marcar ou desmarcar o check de avançar etiquetas, habilita ou desabilita os campos de posição
        chb_etiquetas_avancarEtiquetas.selectedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {

            // The position fields are disabled while the box is unchecked and enabled while it is
            // checked.
            boolean habilitar = !chb_etiquetas_avancarEtiquetas.isSelected();

            tf_etiquetas_totColunas.setDisable(habilitar);
            tf_etiquetas_iniciarImpressaoLinha.setDisable(habilitar);
            tf_etiquetas_coluna.setDisable(habilitar);
        });

        // Ao clicar no check de Com dois preços, desabilita o campo desconto
        chb_etiquetas_comDoisPrecos.selectedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {

            // Because the flag is the inverse of the check state, the discount field is enabled
            // only while two prices are selected.
            boolean habilitar = !chb_etiquetas_comDoisPrecos.isSelected();

            tf_etiquetas_desconto.setDisable(habilitar);
        });

        // Remarcação
        chb_remarcacao_arredondamentoPrecos.selectedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {

            // The rounding type label and combo are visible only while rounding is checked.
            boolean habilitar = chb_remarcacao_arredondamentoPrecos.isSelected();

            lb_remarcacao_tipoArredondameto.setVisible(habilitar);
            cb_remarcacao_tipoArredondamento.setVisible(habilitar);
        });

    }

    /**
     * Inicia o ComboBox de Remarcação
     */
    private void iniciaComboBoxRemarcacaoPreco() {

        // The first four fixed entries are indexes 0 to 3; the ten table entries that follow
        // become indexes 4 to 13, matching mapCbRemarcacaoPreco.
        cb_remarcacao_remarcacaoPreco.getItems().addAll("Venda", "Custo", "Compra", "Padrão");

        // Each table entry shows the configured description when the global string is non-empty,
        // otherwise a fallback "TabelaN" label, so the entry count is always 14 whatever the
        // configuration.
        if (Globais.getString(Glo.s_tem_descricao_tabela1).isEmpty()) {
            cb_remarcacao_remarcacaoPreco.getItems().add("Tabela1");
        } else {
            cb_remarcacao_remarcacaoPreco.getItems().add(Globais.getString(Glo.s_tem_descricao_tabela1));
        }
        if (Globais.getString(Glo.s_tem_descricao_tabela2).isEmpty()) {
            cb_remarcacao_remarcacaoPreco.getItems().add("Tabela2");
        } else {
            cb_remarcacao_remarcacaoPreco.getItems().add(Globais.getString(Glo.s_tem_descricao_tabela2));
        }
        if (Globais.getString(Glo.s_tem_descricao_tabela3).isEmpty()) {
            cb_remarcacao_remarcacaoPreco.getItems().add("Tabela3");
        } else {
            cb_remarcacao_remarcacaoPreco.getItems().add(Globais.getString(Glo.s_tem_descricao_tabela3));
        }
        if (Globais.getString(Glo.s_tem_descricao_tabela4).isEmpty()) {
            cb_remarcacao_remarcacaoPreco.getItems().add("Tabela4");
        } else {
            cb_remarcacao_remarcacaoPreco.getItems().add(Globais.getString(Glo.s_tem_descricao_tabela4));
        }
        if (Globais.getString(Glo.s_tem_descricao_tabela5).isEmpty()) {
            cb_remarcacao_remarcacaoPreco.getItems().add("Tabela5");
        } else {
            cb_remarcacao_remarcacaoPreco.getItems().add(Globais.getString(Glo.s_tem_descricao_tabela5));
        }
        if (Globais.getString(Glo.s_tem_descricao_tabela6).isEmpty()) {
            cb_remarcacao_remarcacaoPreco.getItems().add("Tabela6");
        } else {
            cb_remarcacao_remarcacaoPreco.getItems().add(Globais.getString(Glo.s_tem_descricao_tabela6));
        }
        if (Globais.getString(Glo.s_tem_descricao_tabela7).isEmpty()) {
            cb_remarcacao_remarcacaoPreco.getItems().add("Tabela7");
        } else {
            cb_remarcacao_remarcacaoPreco.getItems().add(Globais.getString(Glo.s_tem_descricao_tabela7));
        }
        if (Globais.getString(Glo.s_tem_descricao_tabela8).isEmpty()) {
            cb_remarcacao_remarcacaoPreco.getItems().add("Tabela8");
        } else {
            cb_remarcacao_remarcacaoPreco.getItems().add(Globais.getString(Glo.s_tem_descricao_tabela8));
        }
        if (Globais.getString(Glo.s_tem_descricao_tabela9).isEmpty()) {
            cb_remarcacao_remarcacaoPreco.getItems().add("Tabela9");
        } else {
            cb_remarcacao_remarcacaoPreco.getItems().add(Globais.getString(Glo.s_tem_descricao_tabela9));
        }
        if (Globais.getString(Glo.s_tem_descricao_tabela10).isEmpty()) {
            cb_remarcacao_remarcacaoPreco.getItems().add("Tabela10");
        } else {
            cb_remarcacao_remarcacaoPreco.getItems().add(Globais.getString(Glo.s_tem_descricao_tabela10));
        }

        // With the fixed order above, the default selection is "Venda", index 0, which maps to
        // cpveproduto.
        cb_remarcacao_remarcacaoPreco.getSelectionModel().selectFirst();
    }

    @Override
    protected void iniciarTabelas() {

        // Relatórios
        CustomTableView.setCol(tb_relatorios_col_relatorios, Mdl_Col_tetiquetas.s_tqu_descricao);
        // The table is given its refresh callback together with its search label and field, so the
        // query below is rebuilt whenever the table asks for new data.
        tb_relatorios.set(() -> atualizaRelatorios(), lb_relatorios_pesquisa, tf_relatorios_pesquisa);

        // Etiquetas
        CustomTableView.setCol(tb_etiquetas_col_etiqueta, Mdl_Col_tetiquetas.s_tqu_descricao);
        CustomTableView.setCol(tb_etiquetas_col_codigo, Mdl_Col_tetiquetas.i_tqu_codigo);
        tb_etiquetas.set(() -> atualizaEtiquetas(), lb_etiquetas_pesquisa, tf_etiquetas_pesquisa);

        // Se selecionar uma etiqueta, atualiza o número de colunas
        tb_etiquetas.getSelectionModel().selectedItemProperty().addListener(o -> {
            // Clearing the items during a refresh also clears the selection, so the listener can
            // fire with no item and must skip that case.
            if (tb_etiquetas.getItem() != null) {
                tf_etiquetas_totColunas.setText(tb_etiquetas.getItem().get(Mdl_Col_tetiquetas.i_tqu_total_colunas_etiq));
            }
        });

    }

    /**
     * Fills the report table with tetiquetas rows whose i_tqu_tipo is 99, then enables the print
     * button only if a row ends up selected.
     */
    private void atualizaRelatorios() {

        try {

            Conexao.conectar();
            StringBuilder query = new StringBuilder();

            // Only description and report file name are copied into each Model below, although
            // more columns are selected.
            query.append("SELECT i_tqu_codigo, s_tqu_nome_rep, s_tqu_descricao, i_tqu_tipo ");
            query.append("FROM tetiquetas ");
            query.append("WHERE i_tqu_tipo = 99 ");
            // The table's own WHERE and ORDER BY parts are written onto the same builder after the
            // fixed tipo condition, so LIMIT and OFFSET must come after them for valid SQL.
            tb_relatorios.addWhere(query);
            tb_relatorios.addOrderBy(query);

            // LIMIT and OFFSET are appended only when positive; for example a limit of 50 and
            // offset of 0 yields "LIMIT 50 " and no OFFSET clause.
            if (tb_relatorios.getLimit() > 0) {
                query.append("LIMIT ").append(tb_relatorios.getLimit()).append(" ");
            }
            if (tb_relatorios.getOffset() > 0) {
                query.append("OFFSET ").append(tb_relatorios.getOffset());
            }

            query.append(";");

            PreparedStatement statement = Conexao.getConnection().prepareStatement(query.toString());
            OmmegaLog.sql(statement);
            ResultSet resultSet = statement.executeQuery();
            // Old rows are cleared only after the query succeeds, so a failed query leaves the
            // previous rows in place.
            tb_relatorios.getItems().clear();

            while (resultSet.next()) {
                Model relatorio = new Model(Mdl_Tables.tetiquetas);

                relatorio.put(resultSet, Mdl_Col_tetiquetas.s_tqu_descricao, Mdl_Col_tetiquetas.s_tqu_nome_rep);
                tb_relatorios.getItems().add(relatorio);
            }

            tb_relatorios.refresh();
            // Selecting the first row is what makes getItem non-null below whenever any row was
            // loaded.
            tb_relatorios.getSelectionModel().selectFirst();

        } catch (NoQueryException | SQLException ex) {
            // The error dialog is deferred with Platform.runLater so it does not block this
            // refresh call.
            Platform.runLater(() -> MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex));
        }

        // Runs after the catch, so the button state is recomputed even when the query failed.
        if (tb_relatorios.getItem() == null) {
            btn_relatorios_imprimir.setDisable(true);
        } else {
            btn_relatorios_imprimir.setDisable(false);
        }
    }

    /**
     * Same flow as atualizaRelatorios but for label layouts, rows with i_tqu_tipo 100, and it also
     * loads the code and column total used by the selection listener.
     */
    private void atualizaEtiquetas() {

        try {

            Conexao.conectar();
            StringBuilder query = new StringBuilder();

            query.append("SELECT i_tqu_codigo, s_tqu_nome_rep, s_tqu_descricao, i_tqu_tipo, i_tqu_total_colunas_etiq ");
            query.append("FROM tetiquetas ");

            query.append("WHERE i_tqu_tipo = 100 ");
            tb_etiquetas.addWhere(query);
            tb_etiquetas.addOrderBy(query);

            if (tb_etiquetas.getLimit() > 0) {
                query.append("LIMIT ").append(tb_etiquetas.getLimit()).append(" ");
            }
            if (tb_etiquetas.getOffset() > 0) {
                query.append("OFFSET ").append(tb_etiquetas.getOffset());
            }
            query.append(";");

            PreparedStatement statement = Conexao.getConnection().prepareStatement(query.toString());
            OmmegaLog.sql(statement);
            ResultSet resultSet = statement.executeQuery();
            tb_etiquetas.getItems().clear();

            while (resultSet.next()) {

                Model etiquetas = new Model(Mdl_Tables.tetiquetas);

                // i_tqu_total_colunas_etiq must be loaded here because the selection listener
                // reads it to fill the column total field.
                etiquetas.put(resultSet, Mdl_Col_tetiquetas.s_tqu_descricao, Mdl_Col_tetiquetas.i_tqu_codigo, Mdl_Col_tetiquetas.s_tqu_nome_rep, Mdl_Col_tetiquetas.i_tqu_total_colunas_etiq);

                tb_etiquetas.getItems().add(etiquetas);
            }

            tb_etiquetas.refresh();
            tb_etiquetas.getSelectionModel().selectFirst();

        } catch (NoQueryException | SQLException ex) {
            Platform.runLater(() -> MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex));
        }

        // Runs after the catch, so the label print button is disabled whenever no row is selected,
        // including after a failed query.
        if (tb_etiquetas.getItem() == null) {
            btn_etiquetas_imprimir.setDisable(true);
        } else {
            btn_etiquetas_imprimir.setDisable(false);
        }
    }

    /**
     * Builds the report parameters from the filter fields and opens the selected report as a PDF;
     * it stops with a message when no report row is selected.
     */
    private void handleImprimirRelatorio() {

        if (tb_relatorios.getItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Não é possível imprimir o relatório pois a tabela está vazia.");
            return;
        }

        // Remove a extensão .rep do nome do relatório
        String relatorio = tb_relatorios.getItem().get(Mdl_Col_tetiquetas.s_tqu_nome_rep);
        // replace removes every ".rep" occurrence, so "produtos.rep" becomes "produtos".
        relatorio = relatorio.replace(".rep", "");

        Map<String, Object> parametros = new HashMap<>();

        // Each numeric field must hold integer text; parseInt throws NumberFormatException on
        // empty or non-numeric text, and these lines sit outside the try below.
        parametros.put("produtoDe", Integer.parseInt(tf_produtoDe.getText()));
        parametros.put("produtoAte", Integer.parseInt(tf_produtoAte.getText()));

        // The report gets the quantity combo's index but the situação combo's value.
        parametros.put("estoque", cb_quantidade.getSelectionModel().getSelectedIndex());
        parametros.put("situacao", cb_situacao.getSelectedValue());

        parametros.put("codGrupo", Integer.parseInt(tf_codGrupo.getText()));
        parametros.put("codLinha", Integer.parseInt(tf_codLinha.getText()));
        parametros.put("codMarca", Integer.parseInt(tf_codMarca.getText()));
        parametros.put("codDepto", Integer.parseInt(tf_codDepto.getText()));
        parametros.put("codCor", Integer.parseInt(tf_codCor.getText()));
        parametros.put("codMaterial", Integer.parseInt(tf_codMaterial.getText()));
        parametros.put("codEstacao", Integer.parseInt(tf_codEstacao.getText()));

        // Company code comes from the global GCEMP so the report is scoped to the current company.
        parametros.put("codEmpresaView", Globais.getInteger(Glo.GCEMP));

        try {

            // Any exception while opening the PDF is shown to the user in a dialog instead of
            // propagating.
            FuncaoRelatorio.visualizarPDF(getStage(), relatorio, parametros);

        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    /**
     * Builds the shared filter parameters plus label layout parameters, computes how many label
     * positions to skip, runs cria_prods_jv and then opens the label report as a PDF.
     */
    private void handleImprimirEtiqueta() {

        if (tb_etiquetas.getItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Não é possível imprimir a etiqueta pois a tabela está vazia.");
            return;
        }

        // Remove a extensão .rep do nome da etiqueta
        String etiqueta = tb_etiquetas.getItem().get(Mdl_Col_tetiquetas.s_tqu_nome_rep);
        // Same suffix removal as for reports: the selected label's file name without ".rep" names
        // the report.
        etiqueta = etiqueta.replace(".rep", "");

        Map<String, Object> parametros = new HashMap<>();

        parametros.put("produtoDe", Integer.parseInt(tf_produtoDe.getText()));
        parametros.put("produtoAte", Integer.parseInt(tf_produtoAte.getText()));

        parametros.put("estoque", cb_quantidade.getSelectionModel().getSelectedIndex());
        parametros.put("situacao", cb_situacao.getSelectedValue());

        parametros.put("codGrupo", Integer.parseInt(tf_codGrupo.getText()));
        parametros.put("codLinha", Integer.parseInt(tf_codLinha.getText()));
        parametros.put("codMarca", Integer.parseInt(tf_codMarca.getText()));
        parametros.put("codDepto", Integer.parseInt(tf_codDepto.getText()));
        parametros.put("codCor", Integer.parseInt(tf_codCor.getText()));
        parametros.put("codMaterial", Integer.parseInt(tf_codMaterial.getText()));
        parametros.put("codEstacao", Integer.parseInt(tf_codEstacao.getText()));

        parametros.put("codEmpresaView", Globais.getInteger(Glo.GCEMP));

        // Etiquetas
        parametros.put("avancarEtiquetas", chb_etiquetas_avancarEtiquetas.isSelected());
        // These three fields are parsed even when advancing is unchecked, so they must still hold
        // integer text.
        parametros.put("totColunas", Integer.parseInt(tf_etiquetas_totColunas.getText()));
        parametros.put("iniciarImpressaoLinha", Integer.parseInt(tf_etiquetas_iniciarImpressaoLinha.getText()));
        parametros.put("coluna", Integer.parseInt(tf_etiquetas_coluna.getText()));

        parametros.put("comDoisPrecos", chb_etiquetas_comDoisPrecos.isSelected());
        // The discount fields are parsed with Float.parseFloat, so their text must be a decimal
        // with a dot.
        parametros.put("desconto", Float.parseFloat(tf_etiquetas_desconto.getText()));
        parametros.put("percDesconto", Float.parseFloat(tf_etiquetas_percDesconto.getText()));

        // Printing proceeds by default; only a column number larger than the column total blocks
        // it.
        boolean impressaoValida = true;
        int qtdEtiquetasAvancar = 0;
        parametros.put("comDoisPrecos", chb_etiquetas_comDoisPrecos.isSelected());
        parametros.put("vlrDesconto", Float.parseFloat(tf_etiquetas_desconto.getText()));
        parametros.put("percDesconto", Float.parseFloat(tf_etiquetas_percDesconto.getText()));
        parametros.put("ACUMULADA", 1);

        // The skip count is computed only when advancing is checked; otherwise 0 is sent.
        if (chb_etiquetas_avancarEtiquetas.isSelected()) {

            int linhaA4 = Integer.parseInt(tf_etiquetas_iniciarImpressaoLinha.getText());
            int colunaA4 = Integer.parseInt(tf_etiquetas_coluna.getText());
            int totColunaA4 = Integer.parseInt(tf_etiquetas_totColunas.getText());

            // If any of row, column or column total is 0 or negative, no check runs, the skip
            // count stays 0 and printing continues.
            if (linhaA4 > 0 && colunaA4 > 0 && totColunaA4 > 0) {

                // Rejects a start column past the sheet's width, returns focus to the column field
                // and skips printing.
                if (colunaA4 > totColunaA4) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Número da coluna informada é maior que o total de colunas do formulário.");
                    impressaoValida = false;
                    tf_etiquetas_coluna.requestFocus();
                } else {

                    // Labels to skip before the start position, counted row by row: row 3, column
                    // 2 on a 4-column sheet gives 3*4 - (4-2) - 1 = 9, that is two full rows of 4
                    // plus one; row 1, column 1 gives 0.
                    qtdEtiquetasAvancar = (linhaA4 * totColunaA4) - (totColunaA4 - colunaA4) - 1;
                    impressaoValida = true;
                }
            }
        }

        // Put after the validation so the report always receives the final skip count, 0 when
        // nothing was computed.
        parametros.put("qtdEtiquetasAvancar", qtdEtiquetasAvancar);
        if (impressaoValida) {

            try {

                Conexao.conectar();
                // The call's argument list is built from the field texts, with each category code
                // written twice in a row, the label quantity, the quantity combo index, the
                // situação value, literal zeros and the company code; it runs before the report
                // opens, and an SQL failure skips the report.
                String query = "select cria_prods_jv (" + tf_produtoDe.getText() + "," + tf_produtoAte.getText() + "," + tf_codLinha.getText() + "," + tf_codLinha.getText() + "," + tf_codMarca.getText()
                        + "," + tf_codMarca.getText() + "," + tf_codGrupo.getText() + "," + tf_codGrupo.getText() + "," + tf_codDepto.getText() + "," + tf_codDepto.getText() + "," + tf_codCor.getText()
                        + "," + tf_codCor.getText() + "," + tf_codMaterial.getText() + "," + tf_codMaterial.getText() + "," + tf_codEstacao.getText() + "," + tf_codEstacao.getText() + ","
                        + tf_qtdeEtiquetasImprimir.getText() + "," + cb_quantidade.getSelectionModel().getSelectedIndex() + "," + cb_situacao.getSelectedValue() + ","
                        + 0 + "," + 0 + ","
                        + Globais.getString(Glo.GCEMP) + ","
                        + 0 + ","
                        + 0
                        + ")";

                PreparedStatement statement = Conexao.getConnection().prepareStatement(query);
                // The query string itself is logged here, not the statement.
                OmmegaLog.sql(query);
                statement.execute();

                new FuncaoRelatorio(true, etiqueta, parametros, getStage()).visualizarPDF();

            } catch (NoQueryException | SQLException ex) {
                // Shown directly, unlike the table refresh errors, since this runs from a button
                // action.
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
            }
        }

    }

    /**
     * Faz as verificações para iniciar o processo de remarcação
     *
     * @see handleProcessaRemarcacao
     */
    private void verificaRemarcacao() {
        // Nenhum valor para remarcar
        if (tf_remarcacao_valorRemarcacao.getText().equals("0.00") && tf_remarcacao_percentualRemarcacao.getText().equals("0.00")) {
            // When both fixed value and percentage read "0.00" an extra confirmation is asked
            // first; declining it cancels before the general confirmation.
            if (MensagemConfirmacaoController.criar(getStage()).showAndWait("Tem certeza que deseja realizar a remarcação com o valor 0.00?", TipoBotao.SIM, TipoBotao.NAO) != TipoBotao.SIM) {
                return;
            }
        }

        // Remarcar
        if (MensagemConfirmacaoController.criar(getStage()).showAndWait("Tem certeza que deseja realizar a remarcação?\n\nEsse processo é irreversível.", TipoBotao.SIM, TipoBotao.NAO) == TipoBotao.SIM) {
            // Reached only when the user answers SIM to the irreversibility warning.
            handleProcessaRemarcacao();
        }
    }

    /**
     * Processa a remarcação
     *
     * @see verificaRemarcacao
     */
    private void handleProcessaRemarcacao() {

        // Selects the products matching the filters and, for each one, writes the new price into
        // the chosen column and inserts a history row; statements run one by one, so rows updated
        // before an SQL failure stay changed.
        try {

            Conexao.conectar();
            StringBuilder query = new StringBuilder();
            // All fourteen price columns are selected so that whichever column the maps pick can
            // be read from the result set by name.
            query.append("SELECT ccodproduto, cdesproduto, ctipproduto, cpveproduto, cpcuproduto, cpcoproduto, ");
            query.append("preco_padrao, ctab1produto, ctab2produto, ctab3produto, n_apr_tabela4, n_apr_tabela5, ");
            query.append("n_apr_tabela6, n_apr_tabela7, n_apr_tabela8, n_apr_tabela9, n_apr_tabela10 ");
            query.append("FROM aprodutos ");
            // BETWEEN is inclusive, so product codes equal to either bound are repriced.
            query.append("WHERE ccodproduto BETWEEN ? AND ? ");
            // Each "? = 0 OR ? = column" pair receives the same code twice, so a code of 0 turns
            // that filter off; for example grupo 5 keeps only rows with cgruporduto = 5.
            query.append("AND (? = 0 OR ? = cgruporduto) ");
            query.append("AND (? = 0 OR ? = clinproduto) ");
            query.append("AND (? = 0 OR ? = cmarproduto) ");
            query.append("AND (? = 0 OR ? = cdepproduto) ");
            query.append("AND (? = 0 OR ? = i_apr_codigo_cor) ");
            query.append("AND (? = 0 OR ? = i_apr_codigo_tmat) ");
            query.append("AND (? = 0 OR ? = i_apr_codigo_tes) ");
            // The situação value is bound three times: 0 admits all rows, 1 keeps csitproduto = 0
            // and 2 keeps csitproduto = 1.
            query.append("AND (? = 0 OR (? = 1 AND csitproduto = 0) OR (? = 2 AND csitproduto = 1)) ");
            // The stock value is bound four times as a string: null admits all rows, otherwise
            // "-1" keeps negative quantities, "1" positive and "0" zero.
            query.append("AND (? IS NULL OR (? = -1 AND cqtdproduto < 0)");
            query.append(" OR (? = 1 AND cqtdproduto > 0) OR (? = 0 AND cqtdproduto = 0)) ");
            query.append("ORDER BY ccodproduto; ");

            PreparedStatement statement = Conexao.getConnection().prepareStatement(query.toString());

            // Binds the 23 placeholders in the exact order they appear in the query above.
            statement = setParametrosWhere(statement);
            OmmegaLog.sql(statement);

            ResultSet resultSet = statement.executeQuery();
            // Maps the repricing combo's index to the column to change; indexes 0 to 13 follow the
            // item order built in iniciaComboBoxRemarcacaoPreco.
            HashMap<Integer, String> mapCbRemarcacaoPreco = new HashMap<>();
            mapCbRemarcacaoPreco.put(0, "cpveproduto");
            mapCbRemarcacaoPreco.put(1, "cpcuproduto");
            mapCbRemarcacaoPreco.put(2, "cpcoproduto");
            mapCbRemarcacaoPreco.put(3, "preco_padrao");
            mapCbRemarcacaoPreco.put(4, "ctab1produto");
            mapCbRemarcacaoPreco.put(5, "ctab2produto");
            mapCbRemarcacaoPreco.put(6, "ctab3produto");
            mapCbRemarcacaoPreco.put(7, "n_apr_tabela4");
            mapCbRemarcacaoPreco.put(8, "n_apr_tabela5");
            mapCbRemarcacaoPreco.put(9, "n_apr_tabela6");
            mapCbRemarcacaoPreco.put(10, "n_apr_tabela7");
            mapCbRemarcacaoPreco.put(11, "n_apr_tabela8");
            mapCbRemarcacaoPreco.put(12, "n_apr_tabela9");
            mapCbRemarcacaoPreco.put(13, "n_apr_tabela10");
            // Maps the base combo's index to the column the new price is computed from; index 0 is
            // a marker handled inside the loop.
            HashMap<Integer, String> mapCbPrecoBase = new HashMap<>();
            mapCbPrecoBase.put(0, "Próprio");
            mapCbPrecoBase.put(1, "cpveproduto");
            mapCbPrecoBase.put(2, "cpcuproduto");
            mapCbPrecoBase.put(3, "cpcoproduto");

            while (resultSet.next()) {

                // The combo selections are read again for every product, so they must not change
                // while the loop runs.
                String campoAlterar = mapCbRemarcacaoPreco.get(cb_remarcacao_remarcacaoPreco.getSelectionModel().getSelectedIndex());
                String campoBase = mapCbPrecoBase.get(cb_remarcacao_remarcaBasePreco.getSelectionModel().getSelectedIndex());
                // "Próprio" means the base is the price being changed itself. The new value is
                // computed from campoBase, while valorAntigo keeps the previous value of
                // campoAlterar for the history text.
                if (campoBase.equals("Próprio")) {
                    // For example, repricing Tabela1 (index 4, ctab1produto) with base Venda
                    // (index 1) computes from cpveproduto, while "Próprio" computes from
                    // ctab1produto itself.
                    campoBase = campoAlterar;
                }

                // valorAntigo is only used in the history text; the new value is derived from
                // valorBase.
                double valorAntigo = resultSet.getDouble(campoAlterar);
                double valorBase = resultSet.getDouble(campoBase);
                double valorNovo = 0.0;

                int codigo = resultSet.getInt("ccodproduto");

                // Sem valor fixo informado, aplica o percentual
                if (tf_remarcacao_valorRemarcacao.getText().equals("0.00")) {

                    // A percentage of 10.00 gives a factor of 10/100 + 1 = 1.10, so a base of
                    // 25.50 becomes 28.05 before any rounding; a negative percentage lowers the
                    // price.
                    double percentualRemarcacao = (Double.parseDouble(tf_remarcacao_percentualRemarcacao.getText()) / 100) + 1;

                    if (chb_remarcacao_arredondamentoPrecos.isSelected()) {

                        if (cb_remarcacao_tipoArredondamento.getSelectionModel().getSelectedIndex() == 0) { //Inteiro, então arredondará para o inteiro mais próximo
                            // With rounding set to Inteiro the 28.05 example is rounded with 0
                            // decimal places, and with Decimal with 2.
                            valorNovo = Utilitarios.round(valorBase * percentualRemarcacao, 0); //Valor base + % desejado
                        } else {
                            valorNovo = Utilitarios.round(valorBase * percentualRemarcacao, 2); //Valor base + % desejado
                        }
                    } else {
                        // Without rounding the raw product is written, so it may carry more than
                        // two decimals.
                        valorNovo = valorBase * percentualRemarcacao; //Valor base + % desejado
                    }

                } else {
                    // A fixed value of 2.00 on a base of 10.00 writes 12.00; the percentage and
                    // rounding settings have no effect in this branch.
                    valorNovo = valorBase + Double.parseDouble(tf_remarcacao_valorRemarcacao.getText()); //Valor base mais a quantidade a ser adicionada
                }

                // The column name comes from the map and the value is written with Java's double
                // formatting, so only mapped column names reach this statement.
                StringBuilder update = new StringBuilder();
                update.append("UPDATE aprodutos SET ");
                update.append(campoAlterar);
                update.append(" = ");
                update.append(valorNovo);
                update.append(" WHERE ccodproduto = ");
                update.append(codigo);
                update.append(";");

                PreparedStatement updateStatement = Conexao.getConnection().prepareStatement(update.toString());
                OmmegaLog.sql(updateStatement);

                updateStatement.execute();

                // The history reason records the changed column, the base column actually used and
                // the old value, for example "REMARCAÇÃO AUTO.PREÇO ctab1produto C/BASE
                // cpveproduto. PREÇO ANTERIOR : 20.0".
                String motivo = "REMARCAÇÃO AUTO.PREÇO " + campoAlterar + " C/BASE " + campoBase + ". PREÇO ANTERIOR : " + valorAntigo;

                StringBuilder insert = new StringBuilder();
                // The history id comes from nextval on seque_ahistorico; single quotes in the user
                // name and product description are doubled so they stay inside their SQL string
                // literals.
                insert.append("INSERT INTO ahistorico (cidehistorico, copcadhistorico, cuscadhistorico, cdtcahistorico, ");
                insert.append("chocahistorico, ctiphistorico, cprohistorico, cemihistorico, cdeshistorico, cemphistorico, ");
                insert.append("cmothistorico, ctipphistorico, cbaiesthistorico) ");
                insert.append("VALUES (nextval('seque_ahistorico'), ");
                insert.append(Globais.getInteger(Glo.OPERADOR)).append(", '");
                insert.append(String.valueOf(Globais.getString(Glo.USUARIO)).replace("'", "''")).append("', '");
                insert.append(DataWrapper.get().dataAtual).append("', '");
                insert.append(Utilitarios.getHoraAtual()).append("', 'A', ");
                insert.append(codigo).append(", '");
                insert.append(DataWrapper.get().dataAtual).append("', '");
                insert.append(String.valueOf(resultSet.getString("cdesproduto")).replace("'", "''")).append("', ");
                insert.append(Globais.getInteger(Glo.GCEMP)).append(", '");
                insert.append(motivo).append("', ");
                insert.append(resultSet.getInt("ctipproduto"));
                insert.append(", 1);");

                PreparedStatement insertStatement = Conexao.getConnection().prepareStatement(insert.toString());
                OmmegaLog.sql(insertStatement);
                insertStatement.execute();

            }

            // Shown after the loop even when no product matched the filters.
            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.SUCESSO).showAndWait(TipoMensagem.SUCESSO_ALTERAR);

        } catch (NoQueryException | SQLException ex) {
            // Deferred with Platform.runLater like the table refresh errors; products already
            // processed before the failure keep their new prices.
            Platform.runLater(() -> MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex));
        }

    }

    /**
     * Preenche os parâmetros da consulta de produtos na ordem dos filtros.
     */
    private PreparedStatement setParametrosWhere(PreparedStatement statement) throws SQLException {

        // Each filter field must hold integer text, since parseInt throws NumberFormatException
        // otherwise and only SQLException is declared.
        int produtoDe = Integer.parseInt(tf_produtoDe.getText());
        int produtoAte = Integer.parseInt(tf_produtoAte.getText());

        // Unboxing the combo value into an int requires a selected value.
        int situacao = cb_situacao.getSelectedValue();

        // Left null when the quantity combo has no selected value, which makes the query's IS NULL
        // branch admit every stock quantity.
        String estoque = null;
        if (cb_quantidade.getSelectedValue() != null) {
            estoque = cb_quantidade.getSelectedValue().toString();
        }

        int grupo = Integer.parseInt(tf_codGrupo.getText());
        int linha = Integer.parseInt(tf_codLinha.getText());
        int marca = Integer.parseInt(tf_codMarca.getText());
        int depto = Integer.parseInt(tf_codDepto.getText());
        int cor = Integer.parseInt(tf_codCor.getText());
        int material = Integer.parseInt(tf_codMaterial.getText());
        int estacao = Integer.parseInt(tf_codEstacao.getText());

        // The running index ties each set call to the next placeholder, so the order of these
        // calls must mirror the query text exactly.
        int i = 1;

        statement.setInt(i++, produtoDe);
        statement.setInt(i++, produtoAte);

        statement.setInt(i++, grupo);
        statement.setInt(i++, grupo);
        statement.setInt(i++, linha);
        statement.setInt(i++, linha);
        statement.setInt(i++, marca);
        statement.setInt(i++, marca);
        statement.setInt(i++, depto);
        statement.setInt(i++, depto);
        statement.setInt(i++, cor);
        statement.setInt(i++, cor);
        statement.setInt(i++, material);
        statement.setInt(i++, material);
        statement.setInt(i++, estacao);
        statement.setInt(i++, estacao);

        // Bound three times because the situação condition compares the same value in three
        // branches.
        statement.setInt(i++, situacao);
        statement.setInt(i++, situacao);
        statement.setInt(i++, situacao);

        // Bound four times for the IS NULL test and the three quantity comparisons.
        statement.setString(i++, estoque);
        statement.setString(i++, estoque);
        statement.setString(i++, estoque);
        statement.setString(i++, estoque);

        return statement;
    }
}
