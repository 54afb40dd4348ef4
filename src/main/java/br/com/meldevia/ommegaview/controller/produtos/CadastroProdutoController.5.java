package br.com.meldevia.ommegaview.controller.produtos;
import br.com.meldevia.mkcode.models.Mdl_Col_cstestado;
import br.com.meldevia.mkcode.models.Mdl_Col_prodtribempresa;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Col_ttributacao;
import br.com.meldevia.mkcode.models.Mdl_Col_tunidadeproduto;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Ordem;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.tabelas.produtos.TabelaAdicoesNFEController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxImagem;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxOutrosCodificacao;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxOutrosOperacao;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxProduzidoEscalaRelevante;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxSimNao;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxSituacaoProduto;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxTipoArredondamento;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxTipoCobranca;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxTipoComissao;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxTipoProducao;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxTipoProduto;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.CustomToggleSwitch;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.io.File;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.FileChooser;

public class CadastroProdutoController extends Controller implements Cadastravel {

    /**
     * Combobox tipo de produto
     */
    @FXML
    private ComboBoxValor<String, Integer> cb_principais_ctipproduto;

    /**
     * Combobox unidade de produto
     */
    @FXML
    private ComboBoxValor<String, String> cb_principais_cuniproduto;

    /**
     * Combobox situação de produto
     */
    @FXML
    private ComboBoxValor<String, Integer> cb_principais_csitproduto;

    /**
     * Textfield de código do NCM
     */
    @FXML
    private TextFieldValor<String> tf_principais_i_apr_codigo_cnm;

    /**
     * Tabview de tributação
     */
    @FXML
    private CustomTableView<Model> tb_principais_tributacao;

    /**
     * Coluna código do produto da tabview de tributação
     */
    @FXML
    private TableColumn<Model, String> tb_principais_tributacao_col_i_cst_codigo_apr;

    /**
     * Coluna UF da tabview de tributação
     */
    @FXML
    private TableColumn<Model, String> tb_principais_tributacao_col_s_cst_uf;

    /**
     * Coluna CST revenda da tabview de tributação
     */
    @FXML
    private TableColumn<Model, String> tb_principais_tributacao_col_s_cst_cst;

    /**
     * Coluna CST consumo da tabview de tributação
     */
    @FXML
    private TableColumn<Model, String> tb_principais_tributacao_col_s_cst_cst_consumo;

    /**
     * Coluna CSOSN revenda da tabview de tributação
     */
    @FXML
    private TableColumn<Model, String> tb_principais_tributacao_col_i_cst_csosn_revenda;

    /**
     * Coluna CSOSN consumo da tabview de tributação
     */
    @FXML
    private TableColumn<Model, String> tb_principais_tributacao_col_i_cst_csosn_consumo;

    /**
     * Toggle switch listar produto na lista de preços
     */
    @FXML
    private CustomToggleSwitch ts_principais_permissoes_clistaprecos;

    /**
     * Combobox imagem do produto
     */
    @FXML
    private ComboBoxValor<String, Integer> cb_fotografia_imagem;

    /**
     * Combobox tipo de comissão
     */
    @FXML
    private ComboBoxValor<String, Integer> cb_fotografia_i_pro_tipo_comissao;

    /**
     * Combobox tipo de cobrança
     */
    @FXML
    private ComboBoxValor<String, Integer> cb_fotografia_i_pro_tipo_cobranca;

    /**
     * Combobox tipo de laboratório ou loja
     */
    @FXML
    private ComboBoxValor<String, String> cb_fotografia_lojaLaboratorio;

    @FXML
    private TableView<Model> tb_grade;

    @FXML
    private TableColumn<Model, String> tb_grade_col_codigo_i_gra_codigo;

    @FXML
    private TableColumn<Model, String> tb_grade_col_descricao_s_gra_descricao;

    @FXML
    private TableView<CadastroProdutoController.item_OpcGrade> tb_opcGrade;

    @FXML
    private TableColumn<CadastroProdutoController.item_OpcGrade, String> tb_opcGrade_col_opcGrade;

    @FXML
    private TableColumn<CadastroProdutoController.item_OpcGrade, String> tb_opcGrade_col_marcado;

    /**
     * Textfield do path da imagem
     */
    @FXML
    private TextFieldValor<String> tf_foto_arquivo;

    /**
     * Exibição da foto do produto
     */
    @FXML
    private ImageView iv_foto_cfotproduto;

    /**
     * Combobox tipo de produção
     */
    @FXML
    private ComboBoxValor<String, String> cb_adicionais_s_apr_ippt;

    /**
     * Combobox método de arredondamento
     */
    @FXML
    private ComboBoxValor<String, String> cb_adicionais_s_apr_iat;

    /**
     * Combobox inativar ao sincronizar com o CP
     */
    @FXML
    private ComboBoxValor<String, Integer> cb_adicionais_i_apr_inativa_produto_cp;

    /**
     * Combobox tipo de operação
     */
    @FXML
    private ComboBoxValor<String, String> cb_adicionais_s_apr_operacao;

    /**
     * Combobox tipo de codificação
     */
    @FXML
    private ComboBoxValor<String, Integer> cb_adicionais_i_apr_tipo_codificacao;

    /**
     * Combobox produzido em escala relevante
     */
    @FXML
    private ComboBoxValor<String, String> cb_adicionais_s_apr_escala_relevante;

    @FXML
    private CustomTableView<Model> tb_adicionais_prodtribempresa;

    @FXML
    private TableColumn<Model, String> tb_adicionais_prodtribempresa_i_pte_codigo;

    @FXML
    private TableColumn<Model, String> tb_adicionais_prodtribempresa_cdestributacao;

    @FXML
    private TableColumn<Model, String> tb_adicionais_prodtribempresa_cicmtributacao;

    @FXML
    private TableColumn<Model, String> tb_adicionais_prodtribempresa_i_pte_codigo_emp;

    @FXML
    private TableColumn<Model, String> tb_adicionais_prodtribempresa_cfanempresa;

    /**
     * Modo de inserção.
     */
    private boolean isInsert = true;

    /**
     * Produto inicial para comparação (NoQuery).
     */
    private Model produto_inicial;

    /**
     * Flag de controle para o carregamento de combobox.
     */
    private boolean unidadeSelecionada = false;

    /**
     * Flag de controle para abrir o cadastro de preços por grade ao salvar.
     */
    private boolean abrirCadastroGrade = false;

    /**
     * Código de retorno
     */
    private int codRetorno = 0;

    private Boolean permiteAbrirManipulacaoNoSalvar = true;

    @Override
    protected void iniciarComponentes() {
        if (!unidadeSelecionada) {
            cb_principais_cuniproduto.getItems().clear();

            Dao_Select ds = new Dao_Select(Mdl_Tables.tunidadeproduto);
            ds.addOrderBy(Mdl_Col_tunidadeproduto.d_tun_descricao, Tipo_Ordem.ORDEM_ASC);
            try {
                for (Model un : ds.select(new Mdl_Col[]{Mdl_Col_tunidadeproduto.d_tun_descricao})) {
                    cb_principais_cuniproduto.add(un.get(Mdl_Col_tunidadeproduto.d_tun_descricao), un.get(Mdl_Col_tunidadeproduto.d_tun_descricao));
                }
            } catch (NoQueryException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }
            cb_principais_cuniproduto.getSelectionModel().select(0);
        }

        cb_principais_ctipproduto.getItems().addAll(ItemComboboxTipoProduto.values());
        cb_principais_ctipproduto.getSelectionModel().select(0);

        cb_principais_csitproduto.getItems().addAll(ItemComboboxSituacaoProduto.values());
        cb_principais_csitproduto.getSelectionModel().select(0);

        cb_adicionais_s_apr_iat.getItems().addAll(ItemComboboxTipoArredondamento.values());
        cb_adicionais_s_apr_iat.getSelectionModel().select(ItemComboboxTipoArredondamento.TRUNCAMENTO);

        cb_adicionais_s_apr_ippt.getItems().addAll(ItemComboboxTipoProducao.values());
        cb_adicionais_s_apr_ippt.getSelectionModel().select(ItemComboboxTipoProducao.TERCEIROS);

        cb_adicionais_i_apr_inativa_produto_cp.getItems().addAll(ItemComboboxSimNao.values());
        cb_adicionais_i_apr_inativa_produto_cp.getSelectionModel().select(0);

        cb_adicionais_s_apr_operacao.getItems().addAll(ItemComboboxOutrosOperacao.values());
        cb_adicionais_s_apr_operacao.getSelectionModel().select(ItemComboboxOutrosOperacao.SEM_DEDUCAO);

        cb_adicionais_i_apr_tipo_codificacao.getItems().addAll(ItemComboboxOutrosCodificacao.values());
        cb_adicionais_i_apr_tipo_codificacao.getSelectionModel().select(ItemComboboxOutrosCodificacao.LEI116);
        cb_adicionais_i_apr_tipo_codificacao.setAction(this::controleLei116CNAE);

        cb_adicionais_s_apr_escala_relevante.getItems().addAll(ItemComboboxProduzidoEscalaRelevante.values());
        cb_adicionais_s_apr_escala_relevante.getSelectionModel().select(2);

        cb_fotografia_imagem.getItems().addAll(ItemComboboxImagem.values());
        cb_fotografia_imagem.getSelectionModel().select(0);
        cb_fotografia_imagem.setAction(this::habilita);

        cb_fotografia_i_pro_tipo_comissao.getItems().addAll(ItemComboboxTipoComissao.values());
        cb_fotografia_i_pro_tipo_comissao.getSelectionModel().select(0);
        cb_fotografia_i_pro_tipo_comissao.setAction(this::habilita);

        cb_fotografia_i_pro_tipo_cobranca.getItems().addAll(ItemComboboxTipoCobranca.values());
        cb_fotografia_i_pro_tipo_cobranca.getSelectionModel().select(0);

        cb_fotografia_lojaLaboratorio.add("Loja", "0");
        cb_fotografia_lojaLaboratorio.add("Laboratório Revelação", "2");
        cb_fotografia_lojaLaboratorio.add("Laboratório Digital (Cópias)", "1");
        cb_fotografia_lojaLaboratorio.selectValue("0");
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_principais_tributacao_col_i_cst_codigo_apr, Mdl_Col_cstestado.i_cst_codigo_apr);
        CustomTableView.setCol(tb_principais_tributacao_col_s_cst_uf, Mdl_Col_cstestado.s_cst_uf);
        CustomTableView.setCol(tb_principais_tributacao_col_s_cst_cst, Mdl_Col_cstestado.s_cst_cst);
        CustomTableView.setCol(tb_principais_tributacao_col_s_cst_cst_consumo, Mdl_Col_cstestado.s_cst_cst_consumo);
        CustomTableView.setCol(tb_principais_tributacao_col_i_cst_csosn_revenda, Mdl_Col_cstestado.i_cst_csosn_revenda);
        CustomTableView.setCol(tb_principais_tributacao_col_i_cst_csosn_consumo, Mdl_Col_cstestado.i_cst_csosn_consumo);
        tb_principais_tributacao.set(this::handlePrincipaisTributacao);

        tb_grade_col_codigo_i_gra_codigo.setCellValueFactory(cellData -> _lambda$iniciarTabelas$9(cellData));
        tb_grade_col_descricao_s_gra_descricao.setCellValueFactory(cellData -> _lambda$iniciarTabelas$10(cellData));
        tb_grade.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> _lambda$iniciarTabelas$11(observable, oldValue, newValue));

        tb_opcGrade_col_opcGrade.setCellValueFactory(cellData -> _lambda$iniciarTabelas$12(cellData));
        tb_opcGrade_col_marcado.setCellValueFactory(cellData -> _lambda$iniciarTabelas$13(cellData));
        tb_opcGrade.setOnMouseClicked(event -> _lambda$iniciarTabelas$14(event));

        CustomTableView.setCol(tb_adicionais_prodtribempresa_i_pte_codigo, Mdl_Col_prodtribempresa.i_pte_codigo);
        CustomTableView.setCol(tb_adicionais_prodtribempresa_cdestributacao, Mdl_Col_ttributacao.cdestributacao);
        CustomTableView.setCol(tb_adicionais_prodtribempresa_cicmtributacao, Mdl_Col_ttributacao.cicmtributacao);
        CustomTableView.setCol(tb_adicionais_prodtribempresa_i_pte_codigo_emp, Mdl_Col_prodtribempresa.i_pte_codigo_emp);
        CustomTableView.setCol(tb_adicionais_prodtribempresa_cfanempresa, Mdl_Col_tempresa.cfanempresa);
        tb_adicionais_prodtribempresa.setAjusteAutomatico();
    }

    private void handleSalvar() {
        Model produto_final = getModelFinal();

        boolean contemGrade = false;
        for (int i = 0; i < tb_opcGrade.getItems().size(); ++i) {
            if (tb_opcGrade.getItems().get(i).isMarcado()) {
                contemGrade = true;
            }
        }

        if (produto_final != null) {
            try {
                Conexao.begin();
                if (isInsert) {
                    handleInsert(produto_final);
                    Conexao.commit();

                    if (Globais.getInteger(Glo.i_par_permite_cad_preco_qtd_inc_prod) == 1) {
                        if (abrirCadastroGrade && contemGrade) {
                            setTela(CadastroPrecoGradeController.class, getStage(), false).showAndWait(codRetorno);
                        } else {
                            if (permiteAbrirManipulacaoNoSalvar) {
                                setTela(ManipulacaoEstoqueController.class, getStage(), false).showAndWait(codRetorno, 2);
                            }
                        }
                    }

                    super.close();
                } else {
                    handleUpdate(produto_final);
                    Conexao.commit();
                    super.close();
                }
            } catch (NoQueryException ex) {
                Conexao.rollback();

                if (ex.getMessage().contains("não está presente na tabela \"ncm\"")) {
                    Efeito.validaCampo(tf_principais_i_apr_codigo_cnm, "NCM inválido.");
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("NCM inválido.", new TipoBotao[0]);
                } else {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                }
            }
        }
    }

    private void handleFoto() {
        bloquearChooser = true;
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Arquivo de Imagem", "*.PNG", "*.JPG", "*.JPEG"));
        File file = chooser.showOpenDialog(stage);
        if (file != null) {
            File foto = new File(file.getAbsolutePath());
            tf_foto_arquivo.setValor(foto.toString());
            iv_foto_cfotproduto.setImage(new Image(foto.toURI().toString()));
        }
    }

    private void handleCodigoNFE() {
        TabelaAdicoesNFEController controller = setTela(TabelaAdicoesNFEController.class, stage, false);
        controller.showAndWait();
    }

    private void handleCodigoEmpresa() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_IMPLEMENTADO);
    }

    private void onInsert() {
        produto_inicial = new Model(Mdl_Tables.aprodutos);
        carregarInsert();
        habilita();
        controleLei116CNAE();

        ts_principais_permissoes_clistaprecos.setSelected(true);
    }

}
