package br.com.meldevia.ommegaview.controller.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_cstestado;
import br.com.meldevia.mkcode.models.Mdl_Col_grade;
import br.com.meldevia.mkcode.models.Mdl_Col_indices_tecnicos;
import br.com.meldevia.mkcode.models.Mdl_Col_ncm;
import br.com.meldevia.mkcode.models.Mdl_Col_prodtribempresa;
import br.com.meldevia.mkcode.models.Mdl_Col_produtos_kit;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Col_ttributacao;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.tabelas.produtos.TabelaCESTController;
import br.com.meldevia.ommegaview.controller.tabelas.produtos.TabelaGradeController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxOutrosCodificacao;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import javafx.fxml.FXML;
import javafx.scene.control.TableView;

public class CadastroProdutoController extends Controller implements Cadastravel {

    @FXML
    private TextFieldValor<String> tf_principal_s_apr_cest;

    @FXML
    private CustomTableView<Model> tb_principais_tributacao;

    @FXML
    private TableView<Model> tb_grade;

    @FXML
    private MaterialButton btn_grade_adicionar, btn_grade_remover;

    @FXML
    private TableView<item_OpcGrade> tb_opcGrade;

    @FXML
    private MaterialButton btn_opcgrade_tudo;

    @FXML
    private ComboBoxValor<String, Integer> cb_adicionais_i_apr_tipo_codificacao;

    @FXML
    private TextFieldValor<Integer> tf_adicionais_i_apr_codigo_cna;

    @FXML
    private MaterialButton btn_selecionaCNAE;


    @FXML
    private TextFieldValor<String> tf_adicionais_s_apr_codigo_lei116;

    @FXML
    private MaterialButton btn_selecionaLei116;


    @FXML
    private CustomTableView<Model> tb_adicionais_prodtribempresa;

    
    private boolean insertNCM;

    private Model produto_inicial;

    private Model grade_selecionada;
    
    private boolean selecionarTudo_tb_opcGrade = true;
    
    // Cached result of produtoPertenceOutroKit(); null until first checked
    private Boolean produtoPertenceOutroKitGambis = null;
    
    // Cached result of produtoPertenceOutroIndice(); null until first checked
    private Boolean produtoPertenceOutroIndiceGambis = null;

    private void handleCest() {
        String codigoCEST = setTela(TabelaCESTController.class, stage, false).showAndWaitReturn();
        if (codigoCEST != null) {
            tf_principal_s_apr_cest.setValor(codigoCEST);
        }
    }

    // grades
    // tb_grade, btn_grade_adicionar, btn_grade_remover
    // tb_opcGrade, btn_opcgrade_tudo

    private void handleGrade_adicionar_grade() {
        // Verificar se o produto pode conter grade
        if (!((String) produto_inicial.get(Mdl_Col_aprodutos.s_apr_descricao_grades)).isEmpty()) {

            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Aviso do Sistema.\n\nO item selecionado %d-%s não pode conter grade pois compõe uma grade.\n".formatted(
                                produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto),
                                produto_inicial.get(Mdl_Col_aprodutos.cdesproduto)));

            return;
        }

        // checar se pode conter grade associada
        try {
            Dao_Select select = new Dao_Select(Mdl_Tables.aprodutos);
            select.addWhere(Tipo_Condicao.OR, Mdl_Col_aprodutos.i_apr_codigo_apr, Tipo_Operacao.IGUAL, produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto));

            if (!select.select(Mdl_Col_aprodutos.ccodproduto).isEmpty()) {  // Se ele contem
                btn_grade_adicionar.setDisable(true);
                btn_grade_remover.setDisable(true);
                btn_opcgrade_tudo.setDisable(true);

                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait("Aviso do Sistema.\n\nO item selecionado %d-%s não pode conter grade pois compõe uma grade associada.\n".formatted(
                                    produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto),
                                    produto_inicial.get(Mdl_Col_aprodutos.cdesproduto)));
                return;
            }
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }

        int codGrade = setTela(TabelaGradeController.class, stage, false).showAndWaitReturn();
        if (codGrade == 0) {
            return;
        }

        Model grade;

        try {
            Dao_Select select = new Dao_Select(Mdl_Tables.grade);
            select.addWhere(null, Mdl_Col_grade.i_gra_codigo, Tipo_Operacao.IGUAL, codGrade);
            grade = select.select(Mdl_Col_grade.i_gra_codigo, Mdl_Col_grade.s_gra_descricao).get(0);
        } catch (NoQueryException ex) {
            grade = null;
        }

        if (grade != null) {
            boolean contem = false;
            for (Model gra : tb_grade.getItems()) {
                if (gra.getInteger(Mdl_Col_grade.i_gra_codigo) == grade.getInteger(Mdl_Col_grade.i_gra_codigo)) {
                    contem = true;
                }
            }

            if (!contem) {
                tb_grade.getItems().add(grade);
                setOpcGrade();
            }
        }
    }

    private void handleGrade_remover_grade() {
        // Verificar se o produto pode conter grade
        if (!((String) produto_inicial.get(Mdl_Col_aprodutos.s_apr_descricao_grades)).isEmpty()) {

            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Aviso do Sistema.\n\nO item selecionado %d-%s não pode conter grade pois compõe uma grade associada.\n".formatted(
                                produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto),
                                produto_inicial.get(Mdl_Col_aprodutos.cdesproduto)));

            return;
        }

        // checar se pode conter grade associada
        try {
            Dao_Select select = new Dao_Select(Mdl_Tables.aprodutos);
            select.addWhere(Tipo_Condicao.OR, Mdl_Col_aprodutos.i_apr_codigo_apr, Tipo_Operacao.IGUAL, produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto));

            if (!select.select(Mdl_Col_aprodutos.ccodproduto).isEmpty()) {  // Se ele contem
                btn_grade_adicionar.setDisable(true);
                btn_grade_remover.setDisable(true);
                btn_opcgrade_tudo.setDisable(true);

                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait("Aviso do Sistema.\n\nO item selecionado %d-%s não pode conter grade pois compõe uma grade associada.\n".formatted(
                                    produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto),
                                    produto_inicial.get(Mdl_Col_aprodutos.cdesproduto)));
                return;
            }
        } catch (NoQueryException e) {
            throw new RuntimeException(e.getMessage());
        }

        if (grade_selecionada != null) {
            tb_grade.getItems().remove(grade_selecionada);
            setOpcGrade();
        }
    }

    private void handleOpcGrade_tudo() {
        selecionarTudo_tb_opcGrade = !selecionarTudo_tb_opcGrade;
        tb_opcGrade.getItems()
                .forEach(item -> item.setMarcado(selecionarTudo_tb_opcGrade));
        tb_opcGrade.refresh();
    }

    private void handleAdicionais_garantiaIncluir() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_IMPLEMENTADO);
    }

    private void handleAdicionais_garantiaAlterar() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_IMPLEMENTADO);

    }

    private void handleAdicionais_garantiaExcluir() {

        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_IMPLEMENTADO);
    }

    // Checks whether the NCM exists; when missing and insertNCM is set, inserts it
    private boolean validaNCM(String p_ncm) {
        try {
            Dao_Select ds = new Dao_Select(Mdl_Tables.ncm);
            ds.addWhere(null, Mdl_Col_ncm.i_ncm_codigo, Tipo_Operacao.IGUAL, p_ncm);
            ds.select(Mdl_Col_ncm.i_ncm_codigo).get(0);
            return true;
        } catch (NoQueryException ex) {
            throw new RuntimeException("br.com.omegadata.projeto.view.CadastroProdutoController.validaNCM()."+ex.getMessage());
        } catch (IndexOutOfBoundsException ex) {
            if (insertNCM) {
                StringBuilder query = new StringBuilder("INSERT INTO ncm ");
                query.append("(I_NCM_CODIGO, I_NCM_NOME, N_NCM_MVA, N_NCM_MVA_REAJUSTAVEL, N_NCM_REDUCAO_MVA)");
                query.append(" VALUES (");
                query.append("?, ");
                query.append("'").append("").append("', ");
                query.append(0).append(", ");
                query.append(0).append(", ");
                query.append(0).append(");");

                try (PreparedStatement statement = Conexao.get(query)) {
                    statement.setString(1, p_ncm);
                    OmmegaLog.sql(statement);
                    statement.execute();
                } catch (SQLException ex1) {
                    System.out.println("br.com.omegadata.projeto.view.CadastroProdutoController.validaNCM()."+ex1.getMessage());
                    return false;
                }

                return true;
            }
        }

        return false;
    }

    private void carregarGrade(int cod_grade) {

        StringBuilder query = new StringBuilder();
        query.append("SELECT");
        query.append(" i_gra_codigo, s_gra_descricao");
        query.append(" FROM grades_produto");
        query.append(" INNER JOIN grade ON i_gra_codigo = i_grp_codigo_gra");
        query.append(" WHERE i_grp_codigo_apr = ").append(cod_grade);
        query.append(" ORDER BY i_grp_codigo;");

        try (PreparedStatement statement = Conexao.get(query)) {
            OmmegaLog.sql(statement);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    Model grade = new Model(Mdl_Tables.grade);
                    grade.put(Mdl_Col_grade.i_gra_codigo, rs.getInt(1));
                    grade.put(Mdl_Col_grade.s_gra_descricao, rs.getString(2));
                    tb_grade.getItems().add(grade);
                }
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }

    private void handleIncluirTributacao() {
        Listavel.handleCadastrar(this, CadastroCstPorEstadoController.class, tb_principais_tributacao, 0, new Object[] { produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto), produto_inicial.get(Mdl_Col_aprodutos.cdesproduto) });
    }

    private void handleAlterarTributacao() {
        Model item = tb_principais_tributacao.getItem();

        if (item == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }

        Listavel.handleCadastrar(this, CadastroCstPorEstadoController.class, tb_principais_tributacao, item.getInteger(Mdl_Col_cstestado.i_cst_codigo), new Object[] { produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto), produto_inicial.get(Mdl_Col_aprodutos.cdesproduto) });
    }

    private void handleExcluirTributacao() {
        Listavel.handleExcluir(this, tb_principais_tributacao, Mdl_Col_cstestado.i_cst_codigo);
    }

    private void controleLei116CNAE () {
        if (cb_adicionais_i_apr_tipo_codificacao.getValue() == ItemComboboxOutrosCodificacao.LEI116) {
            tf_adicionais_s_apr_codigo_lei116.setDisable(false);
            btn_selecionaLei116.setDisable(false);
            tf_adicionais_i_apr_codigo_cna.setValor(0);
            tf_adicionais_i_apr_codigo_cna.setDisable(true);
            btn_selecionaCNAE.setDisable(true);

        }else if (cb_adicionais_i_apr_tipo_codificacao.getValue() == ItemComboboxOutrosCodificacao.CNAE) {
            tf_adicionais_i_apr_codigo_cna.setDisable(false);
            btn_selecionaCNAE.setDisable(false);
            tf_adicionais_s_apr_codigo_lei116.setValor("");
            tf_adicionais_s_apr_codigo_lei116.setDisable(true);
            btn_selecionaLei116.setDisable(true);
        }
    }

    private void atualizaTabelaProdTribEmpresa() {
        StringBuilder query = new StringBuilder();
        query.append("SELECT i_pte_codigo, i_pte_codigo_apr, i_pte_codigo_atr, i_pte_codigo_emp, ");
        query.append("ccodtributacao, cdestributacao, cicmtributacao, ccodempresa, cfanempresa ");
        query.append("FROM prodtribempresa ");
        query.append("LEFT JOIN ttributacao ON i_pte_codigo_atr = ccodtributacao ");
        query.append("LEFT JOIN tempresa ON i_pte_codigo_emp = ccodempresa ");
        query.append("WHERE i_pte_codigo_apr = ?;");

        try (PreparedStatement statement = Conexao.get(query);){
            statement.setInt(1, produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto));
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()){
                while (resultSet.next()) {
                    Model model = new Model();
                    model.put(resultSet ,
                            Mdl_Col_prodtribempresa.i_pte_codigo,
                            Mdl_Col_prodtribempresa.i_pte_codigo_apr,
                            Mdl_Col_prodtribempresa.i_pte_codigo_atr,
                            Mdl_Col_prodtribempresa.i_pte_codigo_emp,
                            Mdl_Col_ttributacao.ccodtributacao,
                            Mdl_Col_ttributacao.cdestributacao,
                            Mdl_Col_ttributacao.cicmtributacao,
                            Mdl_Col_tempresa.ccodempresa,
                            Mdl_Col_tempresa.cfanempresa);
                    tb_adicionais_prodtribempresa.add(model);
                }
            }
            tb_adicionais_prodtribempresa.getSelectionModel().selectFirst();

        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }
    
    private boolean produtoPertenceOutroKit() {
        if ( produtoPertenceOutroKitGambis != null ) {
            return produtoPertenceOutroKitGambis;
        }        
        Dao_Select selectKit = new Dao_Select(Mdl_Tables.produtos_kit);
        selectKit.addWhere(null, Mdl_Col_produtos_kit.i_prk_codigo_apr_kit, Tipo_Operacao.IGUAL, getCodigo());
        try {
            List<Model> produtoKit = selectKit.select(Mdl_Col_produtos_kit.i_prk_codigo_apr);
            if ( produtoKit.size() > 0 ) {
                //Mostrar para qual kit esse produto está cadastrado;
                selectKit = new Dao_Select(Mdl_Tables.aprodutos);
                selectKit.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, produtoKit.get(0).getInteger(Mdl_Col_produtos_kit.i_prk_codigo_apr));
                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait("Produto já pertence a o outro kit.\nKit ao qual pertence: %d - %s".formatted(
                                produtoKit.get(0).getInteger(Mdl_Col_produtos_kit.i_prk_codigo_apr),
                                selectKit.select(Mdl_Col_aprodutos.cdesproduto).get(0).get(Mdl_Col_aprodutos.cdesproduto)));
                produtoPertenceOutroKitGambis = true;
                return true;
            }
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        produtoPertenceOutroKitGambis = false;
        return false;
    }
    
    private boolean produtoPertenceOutroIndice() {
        if ( produtoPertenceOutroIndiceGambis != null ) {
            return produtoPertenceOutroIndiceGambis;
        }        
        Dao_Select selectIndice = new Dao_Select(Mdl_Tables.indices_tecnicos);
        selectIndice.addWhere(null, Mdl_Col_indices_tecnicos.i_int_codigo_apr_baixar, Tipo_Operacao.IGUAL, getCodigo());
        try {
            List<Model> produtoIndice = selectIndice.select(Mdl_Col_indices_tecnicos.i_int_codigo_apr);
            if ( produtoIndice.size() > 0) {
                //Mostrar a qual produto com índices técnicos esse produto pertence;
                selectIndice = new Dao_Select(Mdl_Tables.aprodutos);
                selectIndice.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, produtoIndice.get(0).getInteger(Mdl_Col_indices_tecnicos.i_int_codigo_apr));
                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait("Produto já pertence a outro item com índices técnicos.\nProduto ao qual pertence: %d - %s".formatted(
                                produtoIndice.get(0).getInteger(Mdl_Col_indices_tecnicos.i_int_codigo_apr),
                                selectIndice.select(Mdl_Col_aprodutos.cdesproduto).get(0).get(Mdl_Col_aprodutos.cdesproduto)));
                produtoPertenceOutroIndiceGambis = true;
                return true;
            }
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        produtoPertenceOutroIndiceGambis = false;
        return false;
    }
}
