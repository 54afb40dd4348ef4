package br.com.meldevia.ommegaview.controller.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_cstestado;
import br.com.meldevia.mkcode.models.Mdl_Col_indices_tecnicos;
import br.com.meldevia.mkcode.models.Mdl_Col_opcoes_prod_emp;
import br.com.meldevia.mkcode.models.Mdl_Col_prodtribempresa;
import br.com.meldevia.mkcode.models.Mdl_Col_produtos_kit;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.auxiliar.Mdl_Col_Alteracao;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Delete;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import javafx.fxml.FXML;

public class CadastroProdutoController extends Controller implements Cadastravel {

    @FXML private CustomTableView<Model> tb_principais_tributacao;
    @FXML private TextFieldValor<String> tf_principais_s_opc_prateleira;
    @FXML private TextFieldValor<Integer> tf_adicionais_i_apr_codigo_baixa_apr;
    @FXML private MaterialButton btn_selecionaCodigoProdutoBaixa;
    @FXML private TextFieldValor<Double> tf_adicionais_i_apr_fator_conversao;
    @FXML private CustomTableView<Model> tb_adicionais_prodtribempresa;
    @FXML private MaterialButton btn_produtoKit;
    @FXML private MaterialButton btn_produtoIndiceTecnico;

    private boolean isInsert = true;
    private Model produto_inicial;
    private List<String> listaItensProdTribEmpresaExcluidos;
    private String prateleiraInicial;

    private int codRetorno = 0;

    private List<Model> listaProdutosKit = new ArrayList<>();
    private List<Model> listaIndicesTecnicos = new ArrayList<>();

    private void controlarBotoesKitIndiceTecnico() {
        if (this.produtoPertenceOutroKit() || this.produtoPertenceOutroIndice()) {
            return;
        }

        boolean desabilitarIndiceTecnico = false;
        boolean desabilitarProdutoKit = false;
        boolean desabilitarProdutoBaixarFatorConversao = false;

        if (!listaProdutosKit.isEmpty()) {
            desabilitarIndiceTecnico = true;
            desabilitarProdutoBaixarFatorConversao = true;
        }

        if (!listaIndicesTecnicos.isEmpty()) {
            desabilitarProdutoKit = true;
            desabilitarProdutoBaixarFatorConversao = true;
        }

        if (tf_adicionais_i_apr_codigo_baixa_apr.getValor() > 0) {
            desabilitarIndiceTecnico = true;
            desabilitarProdutoKit = true;
        }

        if (desabilitarProdutoBaixarFatorConversao) {
            tf_adicionais_i_apr_codigo_baixa_apr.setValor(0);
            tf_adicionais_i_apr_fator_conversao.setValor(0D);
        }

        btn_produtoIndiceTecnico.setDisable(desabilitarIndiceTecnico);
        btn_produtoKit.setDisable(desabilitarProdutoKit);
        tf_adicionais_i_apr_codigo_baixa_apr.setDisable(desabilitarProdutoBaixarFatorConversao);
        btn_selecionaCodigoProdutoBaixa.setDisable(desabilitarProdutoBaixarFatorConversao);
        tf_adicionais_i_apr_fator_conversao.setDisable(desabilitarProdutoBaixarFatorConversao);
    }

    private void insereAtualizaTributacaoPorEmpresa() throws NoQueryException {
        if (isInsert) {
            if (tb_adicionais_prodtribempresa.getItems().size() > 0) {
                Dao_Insert daoInsertProTribEmpresa = new Dao_Insert(Mdl_Tables.prodtribempresa);
                daoInsertProTribEmpresa.setPrimaryKey(Mdl_Col_prodtribempresa.i_pte_codigo);
                for (Model prodTribEmpresa : tb_adicionais_prodtribempresa.getItems()) {
                    prodTribEmpresa.put(Mdl_Col_prodtribempresa.i_pte_codigo_apr, this.getCodigo());
                    prodTribEmpresa.remove(Mdl_Col_prodtribempresa.i_pte_codigo);
                    daoInsertProTribEmpresa.insert(prodTribEmpresa);
                }
            }
        } else {
            if (listaItensProdTribEmpresaExcluidos != null && listaItensProdTribEmpresaExcluidos.size() > 0) {
                Dao_Delete daoDeleteItemProdTribEmpresa = new Dao_Delete(Mdl_Tables.prodtribempresa);
                daoDeleteItemProdTribEmpresa.addWhere(null, Mdl_Col_prodtribempresa.i_pte_codigo, Tipo_Operacao.IN, listaItensProdTribEmpresaExcluidos);
                daoDeleteItemProdTribEmpresa.delete();
            }

            if (tb_adicionais_prodtribempresa.getItems().size() > 0) {

                for (Model prodTribEmpresa : tb_adicionais_prodtribempresa.getItems()) {
                    final boolean alterado = prodTribEmpresa.getBoolean(Mdl_Col_Alteracao.alterado);
                    if (alterado) {
                        Dao_Update daoUpdateProdTribEmp = new Dao_Update(Mdl_Tables.prodtribempresa);
                        daoUpdateProdTribEmp.addWhere(null, Mdl_Col_prodtribempresa.i_pte_codigo, Tipo_Operacao.IGUAL, prodTribEmpresa.get(Mdl_Col_prodtribempresa.i_pte_codigo));
                        prodTribEmpresa.remove(Mdl_Col_prodtribempresa.i_pte_codigo);
                        daoUpdateProdTribEmp.update(prodTribEmpresa);
                    } else {
                        // Code "0" marks a row added in the table that is not yet in the database
                        if (prodTribEmpresa.get(Mdl_Col_prodtribempresa.i_pte_codigo).equals("0")) {
                            Dao_Insert daoInsertProTribEmpresa = new Dao_Insert(Mdl_Tables.prodtribempresa);
                            daoInsertProTribEmpresa.setPrimaryKey(Mdl_Col_prodtribempresa.i_pte_codigo);
                            prodTribEmpresa.put(Mdl_Col_prodtribempresa.i_pte_codigo_apr, this.getCodigo());
                            prodTribEmpresa.remove(Mdl_Col_prodtribempresa.i_pte_codigo);
                            daoInsertProTribEmpresa.insert(prodTribEmpresa);
                        }
                    }
                }
            }
        }
    }

    private void manipulacaoProdutosKit() throws NoQueryException {
        List<Model> produtosBanco;
        try {
            produtosBanco = SelectFactory.createSelectLista(Mdl_Col_produtos_kit.i_prk_codigo_apr, getCodigo(),
                    new Mdl_Col[]{Mdl_Col_produtos_kit.i_prk_codigo,
                    Mdl_Col_produtos_kit.i_prk_codigo_apr,
                    Mdl_Col_produtos_kit.i_prk_codigo_apr_kit,
                    Mdl_Col_produtos_kit.n_prk_qtde_baixar,
                    Mdl_Col_produtos_kit.n_prk_perc_desc_item});
        } catch (Exception ex) {
            throw new NoQueryException(ex.getMessage());
        }

        // Rows still in the list are updated, the others deleted; what remains in the list is inserted
        for (Model model : produtosBanco) {
            model.setColunaEquals(Mdl_Col_produtos_kit.i_prk_codigo);
            if (listaProdutosKit.contains(model)) {
                final Model removido = listaProdutosKit.remove(listaProdutosKit.indexOf(model));
                final Dao_Update update = new Dao_Update(Mdl_Tables.produtos_kit);
                update.addWhere(null, Mdl_Col_produtos_kit.i_prk_codigo, Tipo_Operacao.IGUAL, model.getInteger(Mdl_Col_produtos_kit.i_prk_codigo));
                update.update(model, removido);
            } else {
                final Dao_Delete delete = new Dao_Delete(Mdl_Tables.produtos_kit);
                delete.addWhere(null, Mdl_Col_produtos_kit.i_prk_codigo, Tipo_Operacao.IGUAL, model.getInteger(Mdl_Col_produtos_kit.i_prk_codigo));
                delete.delete();
            }
        }

        for (Model model : listaProdutosKit) {
            final Dao_Insert insert = new Dao_Insert(Mdl_Tables.produtos_kit);
            insert.setPrimaryKey(Mdl_Col_produtos_kit.i_prk_codigo);
            insert.insert(model);
        }
    }

    private void manipulacaoIndicesTecnicos() throws NoQueryException {

        List<Model> produtosBanco;
        try {
            produtosBanco = SelectFactory.createSelectLista(Mdl_Col_indices_tecnicos.i_int_codigo_apr, getCodigo(),
                    new Mdl_Col[]{Mdl_Col_indices_tecnicos.i_int_codigo,
                    Mdl_Col_indices_tecnicos.i_int_codigo_apr,
                    Mdl_Col_indices_tecnicos.i_int_codigo_apr_baixar,
                    Mdl_Col_indices_tecnicos.n_int_quantidade,
                    Mdl_Col_indices_tecnicos.i_int_tipo});
        } catch (Exception ex) {
            throw new NoQueryException(ex.getMessage());
        }
        for (Model model : produtosBanco) {
            model.setColunaEquals(Mdl_Col_indices_tecnicos.i_int_codigo);
            if (listaIndicesTecnicos.contains(model)) {
                final Model removido = listaIndicesTecnicos.remove(listaIndicesTecnicos.indexOf(model));
                final Dao_Update update = new Dao_Update(Mdl_Tables.indices_tecnicos);
                update.addWhere(null, Mdl_Col_indices_tecnicos.i_int_codigo, Tipo_Operacao.IGUAL, model.getInteger(Mdl_Col_indices_tecnicos.i_int_codigo));
                update.update(model, removido);
            } else {
                final Dao_Delete delete = new Dao_Delete(Mdl_Tables.indices_tecnicos);
                delete.addWhere(null, Mdl_Col_indices_tecnicos.i_int_codigo, Tipo_Operacao.IGUAL, model.getInteger(Mdl_Col_indices_tecnicos.i_int_codigo));
                delete.delete();
            }
        }

        for (Model model : listaIndicesTecnicos) {
            if (model.getInteger(Mdl_Col_indices_tecnicos.i_int_codigo_apr) == 0) {
                model.put(Mdl_Col_indices_tecnicos.i_int_codigo_apr, this.getCodigo());
            }
            final Dao_Insert insert = new Dao_Insert(Mdl_Tables.indices_tecnicos);
            insert.setPrimaryKey(Mdl_Col_indices_tecnicos.i_int_codigo);
            insert.insert(model);
        }
    }

    private void insereAtualizaPrateleira() throws NoQueryException {
        if (Globais.getInteger(Glo.i_tem_empresa_prateleira) != 0) {
            final String prateleira = tf_principais_s_opc_prateleira.getValor().trim();
            final Model prateleiraProduto = new Model(Mdl_Tables.opcoes_prod_emp);
            prateleiraProduto.put(Mdl_Col_opcoes_prod_emp.i_opc_codigo_apr, this.getCodigo());
            prateleiraProduto.put(Mdl_Col_opcoes_prod_emp.i_opc_codigo_tem, Globais.getInteger(Glo.i_tem_empresa_prateleira));
            prateleiraProduto.put(Mdl_Col_opcoes_prod_emp.s_opc_prateleira, prateleira);

            if (isInsert) {
                if (!prateleira.isEmpty()) {
                    final Dao_Insert insertPrateleira = new Dao_Insert(Mdl_Tables.opcoes_prod_emp);
                    insertPrateleira.setPrimaryKey(Mdl_Col_opcoes_prod_emp.i_opc_codigo);
                    insertPrateleira.insert(prateleiraProduto);
                }
            } else {
                if (!prateleira.isEmpty()) {
                    if (prateleiraInicial.isEmpty()) {
                        final Dao_Insert insertPrateleira = new Dao_Insert(Mdl_Tables.opcoes_prod_emp);
                        insertPrateleira.setPrimaryKey(Mdl_Col_opcoes_prod_emp.i_opc_codigo);
                        insertPrateleira.insert(prateleiraProduto);
                    } else if (!prateleiraInicial.equals(prateleira)) {
                        final Dao_Update updatePrateleira = new Dao_Update(Mdl_Tables.opcoes_prod_emp);
                        updatePrateleira.addWhere(null, Mdl_Col_opcoes_prod_emp.i_opc_codigo_apr, Tipo_Operacao.IGUAL, this.getCodigo());
                        updatePrateleira.addWhere(Tipo_Condicao.AND, Mdl_Col_opcoes_prod_emp.i_opc_codigo_tem, Tipo_Operacao.IGUAL, Globais.getInteger(Glo.i_tem_empresa_prateleira));
                        updatePrateleira.update(prateleiraProduto);
                    }
                } else if (!prateleiraInicial.isEmpty()) {
                    final Dao_Delete deletePrateleira = new Dao_Delete(Mdl_Tables.opcoes_prod_emp);
                    deletePrateleira.addWhere(null, Mdl_Col_opcoes_prod_emp.i_opc_codigo_apr, Tipo_Operacao.IGUAL, this.getCodigo());
                    deletePrateleira.addWhere(Tipo_Condicao.AND, Mdl_Col_opcoes_prod_emp.i_opc_codigo_tem, Tipo_Operacao.IGUAL, Globais.getInteger(Glo.i_tem_empresa_prateleira));
                    deletePrateleira.delete();
                }
            }
        }
    }

    private void setCodigo(int codigo) {
        this.codRetorno = codigo;
    }

    public int getCodigo() {
        return this.codRetorno;
    }

    private void handlePrincipaisTributacao() {
        tb_principais_tributacao.getItems().clear();
        StringBuilder query = new StringBuilder("SELECT ");
        query.append("i_cst_codigo, i_cst_codigo_apr, s_cst_uf, s_cst_cst, s_cst_cst_consumo, i_cst_csosn_revenda, i_cst_csosn_consumo ");
        query.append("FROM cstestado ");
        query.append("WHERE i_cst_codigo_apr = ? ");

        tb_principais_tributacao.addOrderBy(query);
        tb_principais_tributacao.getLimit(query);
        tb_principais_tributacao.getOffset(query);

        try (PreparedStatement preparedStatement = Conexao.get(query.toString())) {
            preparedStatement.setInt(1, produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto));
            OmmegaLog.sql(preparedStatement);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    final Model model = new Model(Mdl_Tables.cstestado);
                    model.put(resultSet,
                            new Mdl_Col[]{Mdl_Col_cstestado.i_cst_codigo,
                            Mdl_Col_cstestado.i_cst_codigo_apr,
                            Mdl_Col_cstestado.s_cst_uf,
                            Mdl_Col_cstestado.s_cst_cst,
                            Mdl_Col_cstestado.s_cst_cst_consumo,
                            Mdl_Col_cstestado.i_cst_csosn_revenda,
                            Mdl_Col_cstestado.i_cst_csosn_consumo});
                    tb_principais_tributacao.getItems().add(model);
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(this.getStage()).showAndWait(ex);
        }
    }
}
