/*
 * Drives a JavaFX label-printing screen where the user sets a product code range, optional
 * catalogue filters and stock and status choices, then picks a label layout from tb_tetiquetas and
 * either prints or accumulates products. Printing sends the filters to the database function
 * cria_prods_jv through criaProds, then opens the report named by the selected layout with
 * discount, two-price and skip-count parameters. Accumulating runs the same function with quantity
 * 1, then copies every row of prods into tetiqacumulada with the chosen quantity; clearing deletes
 * those rows. After each change, the row count of the accumulated table sets the
 * ts_imprimeAcumulada switch, which printing passes to the function as its acumulado flag.
 */
package br.com.meldevia.ommegaview.controller.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_tetiqacumulada;
import br.com.meldevia.mkcode.models.Mdl_Col_tetiquetas;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Delete;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxPesquisaAtivoInativoTodos;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxPesquisaQtdeProduto;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.CustomToggleSwitch;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class ImpressaoEtiquetasController extends Controller {

    @FXML
    private TextFieldValor<Integer> tf_codDe;
    @FXML
    private TextFieldValor<Integer> tf_codAte;
    @FXML
    private TextFieldValor<Integer> tf_CodDepto;
    @FXML
    private MaterialButton btn_SelecionaDepto;
    @FXML
    private LabelValor<String> lb_DescDepto;
    @FXML
    private TextFieldValor<Integer> tf_CodGrupo;
    @FXML
    private MaterialButton btn_SelecionaGrupo;
    @FXML
    private LabelValor<String> lb_DescGrupo;
    @FXML
    private TextFieldValor<Integer> tf_CodLinha;
    @FXML
    private MaterialButton btn_SelecionaLinha;
    @FXML
    private LabelValor<String> lb_DescLinha;
    @FXML
    private TextFieldValor<Integer> tf_CodMarca;
    @FXML
    private MaterialButton btn_SelecionaMarca;
    @FXML
    private LabelValor<String> lb_DescMarca;
    @FXML
    private TextFieldValor<Integer> tf_CodCor;
    @FXML
    private MaterialButton btn_SelecionaCor;
    @FXML
    private LabelValor<String> lb_DescCor;
    @FXML
    private TextFieldValor<Integer> tf_CodMaterial;
    @FXML
    private MaterialButton btn_SelecionaMaterial;
    @FXML
    private LabelValor<String> lb_DescMaterial;
    @FXML
    private TextFieldValor<Integer> tf_CodEstacao;
    @FXML
    private MaterialButton btn_SelecionaEstacao;
    @FXML
    private LabelValor<String> lb_DescEstacao;
    @FXML
    private ComboBoxValor<String, Integer> cb_Situacao;
    /**
     * Only the selected index of this combo reaches cria_prods_jv, so reordering the
     * ItemComboboxPesquisaQtdeProduto values changes the stock filter that is sent.
     */
    @FXML
    private ComboBoxValor<String, Integer> cb_ListaEstoque;
    /**
     * When on, this switch enables the three A4 fields; imprimir reads them only in that state.
     */
    @FXML
    private CustomToggleSwitch ts_avancarEtiquetasA4;
    @FXML
    private TextFieldValor<Integer> tf_totColunasA4;
    @FXML
    private TextFieldValor<Integer> tf_linhaA4;
    @FXML
    private TextFieldValor<Integer> tf_colunaA4;
    @FXML
    private CustomToggleSwitch ts_doisPrecos;
    @FXML
    private TextFieldValor<Double> tf_percDesc;
    /**
     * Set by code after every accumulate or clear, turning on when tetiqacumulada has rows;
     * printing sends it as acumulado 1 or 0.
     */
    @FXML
    private CustomToggleSwitch ts_imprimeAcumulada;
    @FXML
    private TextFieldValor<Integer> tf_qtdeAcumular;
    @FXML
    private TextFieldValor<Integer> tf_qtdeImprimir;
    @FXML
    private MaterialButton btn_acumular;
    @FXML
    private MaterialButton btn_limpar;
    @FXML
    private CustomTableView<Model> tb_tetiquetas;
    @FXML
    private TableColumn<Model, String> tb_tetiquetas_col_s_tqu_descricao;
    @FXML
    private TableColumn<Model, String> tb_tetiquetas_col_i_tqu_codigo;
    @FXML
    private TableColumn<Model, String> tb_tetiquetas_col_s_tqu_nome_rep;
    @FXML
    private TableColumn<Model, String> tb_tetiquetas_col_i_tqu_total_colunas_etiq;
    @FXML
    private CustomTableView<Model> tb_tetiqacumulada;
    @FXML
    private TableColumn<Model, String> tb_tetiqacumulada_col_i_tet_cod_prod;
    @FXML
    private TableColumn<Model, String> tb_tetiqacumulada_col_n_tet_qtd_prod;
    @FXML
    private MaterialButton btn_gerar;
    @FXML
    private MaterialButton btn_sair;

    @Override
    public void init() {
        setTitulo("Impressão de Etiquetas");
    }

    @Override
    protected void iniciarBotoes() {
        // F2 prints, and tb_tetiquetas is passed with the button; imprimir takes the report name
        // from that table's selected layout.
        addButton(btn_gerar, tb_tetiquetas, this::imprimir, KeyCode.F2);
        addButton(btn_sair, this::close, KeyCode.ESCAPE, KeyCode.F12);
        addButton(btn_acumular, this::insereEtiqAcumulada);
        addButton(btn_limpar, this::limpaTabelaEtiqAcumulada);
    }

    @Override
    protected void iniciarTextFields() {
        // The defaults 1 to 999999 cover the whole code range, so an untouched screen filters by
        // code on nothing narrower.
        tf_codDe.setValor(1);
        tf_codAte.setValor(999999);
        // A zero catalogue code is sent as the lower bound, with 0 always sent as the upper bound
        // for these filters.
        tf_CodCor.setValor(0);
        tf_CodDepto.setValor(0);
        tf_CodEstacao.setValor(0);
        tf_CodGrupo.setValor(0);
        tf_CodLinha.setValor(0);
        tf_CodMarca.setValor(0);
        tf_CodMaterial.setValor(0);
        tf_qtdeImprimir.setValor(0);
        tf_totColunasA4.setValor(0);
        tf_linhaA4.setValor(0);
        tf_colunaA4.setValor(0);
        tf_percDesc.setValor(0.);
        tf_qtdeAcumular.setValor(0);
    }

    @Override
    protected void iniciarComponentes() {

        ts_avancarEtiquetasA4.setAction(this::controlaCamposA4);
        // Called once after the action is attached so the fields start disabled or enabled to
        // match the switch's initial state.
        controlaCamposA4();

        ts_doisPrecos.setAction(this::controlaCampoPercDesconto);
        // Same as above for the discount field, which starts matching ts_doisPrecos.
        controlaCampoPercDesconto();

        cb_Situacao.getItems().addAll(ItemComboboxPesquisaAtivoInativoTodos.values());
        cb_Situacao.setValue(ItemComboboxPesquisaAtivoInativoTodos.Todos);

        cb_ListaEstoque.getItems().addAll(ItemComboboxPesquisaQtdeProduto.values());
        cb_ListaEstoque.setValue(ItemComboboxPesquisaQtdeProduto.TODOS);

        // Each TipoHandle binds a code field, its selection button and its description label for
        // one catalogue filter.
        TipoHandle.COR.set(this, tf_CodCor, btn_SelecionaCor, lb_DescCor);
        TipoHandle.DEPARTAMENTO.set(this, tf_CodDepto, btn_SelecionaDepto, lb_DescDepto);
        TipoHandle.ESTACAO.set(this, tf_CodEstacao, btn_SelecionaEstacao, lb_DescEstacao);
        TipoHandle.GRUPO.set(this, tf_CodGrupo, btn_SelecionaGrupo, lb_DescGrupo);
        TipoHandle.LINHA.set(this, tf_CodLinha, btn_SelecionaLinha, lb_DescLinha);
        TipoHandle.MARCA.set(this, tf_CodMarca, btn_SelecionaMarca, lb_DescMarca);
        TipoHandle.MATERIAL.set(this, tf_CodMaterial, btn_SelecionaMaterial, lb_DescMaterial);
    }

    private void controlaCampoPercDesconto() {
        // Disabling leaves the stored value in place, and imprimir sends percDesconto whether or
        // not the switch is on.
        tf_percDesc.setDisable(!ts_doisPrecos.isSelected());
    }

    private void controlaCamposA4() {
        tf_linhaA4.setDisable(!ts_avancarEtiquetasA4.isSelected());
        tf_colunaA4.setDisable(!ts_avancarEtiquetasA4.isSelected());
        tf_totColunasA4.setDisable(!ts_avancarEtiquetasA4.isSelected());
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_tetiquetas_col_i_tqu_codigo, Mdl_Col_tetiquetas.i_tqu_codigo);
        CustomTableView.setCol(tb_tetiquetas_col_s_tqu_descricao, Mdl_Col_tetiquetas.s_tqu_descricao);
        CustomTableView.setCol(tb_tetiquetas_col_s_tqu_nome_rep, Mdl_Col_tetiquetas.s_tqu_nome_rep);
        CustomTableView.setCol(tb_tetiquetas_col_i_tqu_total_colunas_etiq, Mdl_Col_tetiquetas.i_tqu_total_colunas_etiq);
        // Choosing a layout copies its total column count into tf_totColunasA4, so the skip
        // calculation uses the layout's width unless the user overwrites it.
        tb_tetiquetas.setAcaoSelecionarItem(() -> tf_totColunasA4.setValor(tb_tetiquetas.getItem().getInteger(Mdl_Col_tetiquetas.i_tqu_total_colunas_etiq)));
        tb_tetiquetas.set(this::atualizarTabelaEtiquetas);

        CustomTableView.setCol(tb_tetiqacumulada_col_i_tet_cod_prod, Mdl_Col_tetiqacumulada.i_tet_codigo_prod);
        CustomTableView.setCol(tb_tetiqacumulada_col_n_tet_qtd_prod, Mdl_Col_tetiqacumulada.n_tet_qtd_prod);
        // Bound to the whole tetiqacumulada table with no filter; reset() reloads it after each
        // insert or delete.
        tb_tetiqacumulada.set(Mdl_Tables.tetiqacumulada, null, null);
    }

    private void atualizarTabelaEtiquetas() {
        final Dao_Select ds = new Dao_Select(Mdl_Tables.tetiquetas);
        // Only layouts whose i_tqu_tipo equals 100 are listed.
        ds.addWhere(null, Mdl_Col_tetiquetas.i_tqu_tipo, Tipo_Operacao.IGUAL, 100);
        tb_tetiquetas.atualizarItems(ds);
    }

    private void imprimir() {
        if (!verificaCodigos()) {
            return;
        }

        final Map<String, Object> parametros = new HashMap<>();
        parametros.put("percDesconto", tf_percDesc.getValor());
        parametros.put("comDoisPrecos", ts_doisPrecos.isSelected());

        // Stays 0 unless the A4 switch is on and all three A4 values are positive; a zero or
        // negative value skips the calculation without any warning.
        int qtdEtiquetasAvancar = 0;
        if (ts_avancarEtiquetasA4.isSelected()) {
            final int linhaA4 = tf_linhaA4.getValor();
            final int colunaA4 = tf_colunaA4.getValor();
            final int totColunaA4 = tf_totColunasA4.getValor();

            if (linhaA4 > 0 && colunaA4 > 0 && totColunaA4 > 0) {
                // A column past the form width would give a skip count that runs into the next
                // row, so it is rejected and focus returns to the column field.
                if (colunaA4 > totColunaA4) {
                    MensagemConfirmacaoController.criar(getStage())
                            .showAndWait("Número da coluna informada é maior que o total de colunas do formulário.");
                    tf_colunaA4.requestFocus();
                    return;
                }
                qtdEtiquetasAvancar = (linhaA4 * totColunaA4) - (totColunaA4 - colunaA4) - 1;
            }

        }
        parametros.put("qtdEtiquetasAvancar", qtdEtiquetasAvancar);

        // Arguments: the code range, each catalogue filter as (value, 0), the print quantity, the
        // stock combo index, the status value, 0 for pontaEstoque and pertenceLista, the company
        // from Globais GCEMP, the accumulated flag, and 0 for ideNf.
        criaProds(
                tf_codDe.getValor(), tf_codAte.getValor(), // códigos
                tf_CodLinha.getValor(), 0, // linhas
                tf_CodMarca.getValor(), 0, // marcas
                tf_CodGrupo.getValor(), 0, // grupos
                tf_CodDepto.getValor(), 0, // departamentos
                tf_CodCor.getValor(), 0, // cores
                tf_CodMaterial.getValor(), 0, // materiais
                tf_CodEstacao.getValor(), 0, // estacoes
                tf_qtdeImprimir.getValor(),
                cb_ListaEstoque.getSelectionModel().getSelectedIndex(),
                cb_Situacao.getSelectedValue(),
                0, 0,
                Globais.getInteger(Glo.GCEMP),
                ts_imprimeAcumulada.isSelected() ? 1 : 0, 0);
        try {
            // Uses the layout row selected in tb_tetiquetas, whose s_tqu_nome_rep column holds the
            // report name; any exception from the report is shown in an error dialog.
            FuncaoRelatorio.visualizarEtiquetas(getStage(), tb_tetiquetas.getItem().get(Mdl_Col_tetiquetas.s_tqu_nome_rep), parametros);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_GERAR_RELATORIO, ex);
        }
    }

    private boolean verificaCodigos() {
        // Only a start code greater than the end code fails. Example: 10 to 5 is rejected, while 5
        // to 5 is accepted and selects a single code.
        if (tf_codDe.getValor() > tf_codAte.getValor()) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Código inicial deve ser menor que o código final.");
            tf_codDe.requestFocus();
            return false;
        }
        return true;
    }

    private void criaProds(
            int codDe, int codAte,
            int linhaDe, int linhaAte,
            int marcaDe, int marcaAte,
            int grupoDe, int grupoAte,
            int deptoDe, int deptoAte,
            int corDe, int corAte,
            int materialDe, int materialAte,
            int estacaoDe, int estacaoAte,
            int qtd,
            int estoque,
            int situacao,
            int pontaEstoque,
            int pertenceLista,
            int emp,
            int acumulado,
            int ideNf) {

        // The 24 placeholders are bound by position, so the parameter order here must match
        // cria_prods_jv's argument order exactly.
        try {
            // Opens or reuses the shared connection before getConnection is read.
            Conexao.conectar();
            final PreparedStatement statement = Conexao.getConnection()
                    .prepareStatement("select cria_prods_jv(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            statement.setInt(1, codDe);
            statement.setInt(2, codAte);
            statement.setInt(3, linhaDe);
            statement.setInt(4, linhaAte);
            statement.setInt(5, marcaDe);
            statement.setInt(6, marcaAte);
            statement.setInt(7, grupoDe);
            statement.setInt(8, grupoAte);
            statement.setInt(9, deptoDe);
            statement.setInt(10, deptoAte);
            statement.setInt(11, corDe);
            statement.setInt(12, corAte);
            statement.setInt(13, materialDe);
            statement.setInt(14, materialAte);
            statement.setInt(15, estacaoDe);
            statement.setInt(16, estacaoAte);
            statement.setInt(17, qtd);
            statement.setInt(18, estoque);
            statement.setInt(19, situacao);
            statement.setInt(20, pontaEstoque);
            statement.setInt(21, pertenceLista);
            statement.setInt(22, emp);
            statement.setInt(23, acumulado);
            statement.setInt(24, ideNf);
            // The statement is logged before execution, so a failed call still shows up in the SQL
            // log.
            OmmegaLog.sql(statement);
            statement.execute();
        } catch (NoQueryException | SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    private void insereEtiqAcumulada() {
        if (!verificaCodigos()) {
            return;
        }

        // The quantity must be positive; the default 0 fails, and the field is marked as required.
        if (tf_qtdeAcumular.getValor() <= 0) {
            Efeito.validaCampo(tf_qtdeAcumular, TipoMensagem.OBRIGATORIO.getMensagem());
            tf_qtdeAcumular.requestFocus();
            return;
        }
        // Clears the required mark left by an earlier failed attempt.
        Efeito.validaCampo(tf_qtdeAcumular, null);

        // The call mirrors imprimir's filters, but with quantity 1 and the acumulado flag 0.
        criaProds(
                tf_codDe.getValor(), tf_codAte.getValor(), // códigos
                tf_CodLinha.getValor(), 0, // linhas
                tf_CodMarca.getValor(), 0, // marcas
                tf_CodGrupo.getValor(), 0, // grupos
                tf_CodDepto.getValor(), 0, // departamentos
                tf_CodCor.getValor(), 0, // cores
                tf_CodMaterial.getValor(), 0, // materiais
                tf_CodEstacao.getValor(), 0, // estacoes
                1, // quantidade
                cb_ListaEstoque.getSelectionModel().getSelectedIndex(),
                cb_Situacao.getSelectedValue(),
                0, 0,
                Globais.getInteger(Glo.GCEMP),
                0, 0);

        try {
            Conexao.conectar();
            final PreparedStatement statement = Conexao.getConnection()
                    .prepareStatement("INSERT INTO tetiqacumulada SELECT prodcod, ? FROM prods");
            statement.setInt(1, tf_qtdeAcumular.getValor());
            OmmegaLog.sql(statement);
            statement.execute();
            tb_tetiqacumulada.reset();
            // The table is reloaded first so the switch reflects the row count after the insert.
            ts_imprimeAcumulada.setSelected(tb_tetiqacumulada.getItems().size() > 0);
        } catch (NoQueryException | SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    private void limpaTabelaEtiqAcumulada() {
        // With an empty table no confirmation is shown and nothing is deleted.
        if (tb_tetiqacumulada.getItems().size() <= 0) {
            return;
        }

        final Dao_Delete dd = new Dao_Delete(Mdl_Tables.tetiqacumulada);
        // The filter matches every row whose product code is not 0.
        dd.addWhere(null, Mdl_Col_tetiqacumulada.i_tet_codigo_prod, Tipo_Operacao.DIFERENTE, 0);

        // The delete runs only if the user answers SIM; any other answer leaves the table
        // unchanged.
        if (MensagemConfirmacaoController.criar(getStage())
                .showAndWait("Deseja realmente limpar os produtos acumulados?", TipoBotao.SIM, TipoBotao.NAO) != TipoBotao.SIM) {
            return;
        }

        try {
            dd.delete();
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.SUCESSO_EXCLUIR);
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_REMOVER_RECURSO, ex);
        }
        // The reload runs after both success and failure, so the table and the switch show what
        // the database holds.
        tb_tetiqacumulada.reset();
        ts_imprimeAcumulada.setSelected(tb_tetiqacumulada.getItems().size() > 0);
    }

}
