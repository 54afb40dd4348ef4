package br.com.meldevia.ommegaview.controller.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_grade;
import br.com.meldevia.mkcode.models.Mdl_Col_opc_grade;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.trollcomponent.combobox.ItemCombobox;
import java.util.ArrayList;
import java.util.List;
import javafx.fxml.FXML;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class CadastroProdutoController extends Controller implements Cadastravel{

    @FXML private TextFieldValor<String>                            tf_principais_cdesproduto;
    @FXML private ComboBoxValor<String, String>                     cb_principais_cuniproduto;
    @FXML private TextFieldValor<String>                            tf_principais_cbarproduto;
    @FXML private TextFieldValor<String>                            tf_principais_crefporduto;
    @FXML private TextFieldValor<Integer>                           tf_principais_clinproduto;
    @FXML private MaterialButton                                    btn_principais_linha;
    @FXML private LabelValor<String>                                lb_principais_linha_cdeslinha;
    @FXML private TextFieldValor<Integer>                           tf_principais_cmarproduto;
    @FXML private MaterialButton                                    btn_principais_marca;
    @FXML private LabelValor<String>                                lb_principais_marca_cdesmarca;
    @FXML private TextFieldValor<Integer>                           tf_principais_cgruporduto;
    @FXML private MaterialButton                                    btn_principais_grupo;
    @FXML private LabelValor<String>                                lb_principais_grupo_cdesgrupo;
    @FXML private TextFieldValor<Integer>                           tf_principais_cdepproduto;
    @FXML private MaterialButton                                    btn_principais_departamento;
    @FXML private LabelValor<String>                                lb_principais_departamento_cdesdepartamento;

    @FXML private TextFieldValor<Integer>                           tf_principais_i_apr_codigo_cor;
    @FXML private MaterialButton                                    btn_principais_cor;
    @FXML private LabelValor<String>                                lb_principais_cor_s_tco2_descricao;
    @FXML private TextFieldValor<Integer>                           tf_principais_i_apr_codigo_tmat;
    @FXML private MaterialButton                                    btn_principais_material;
    @FXML private LabelValor<String>                                lb_principais_material_s_tmat_descricao;
    @FXML private TextFieldValor<Integer>                           tf_principais_i_apr_codigo_tes;
    @FXML private MaterialButton                                    btn_principais_estacao;
    @FXML private LabelValor<String>                                lb_principais_estacao_s_tes_descricao;

    @FXML private TextFieldValor<Integer>                           tf_principais_ctriproduto;
    @FXML private MaterialButton                                    btn_principais_ctriproduto;
    @FXML private LabelValor<String>                                lb_principais_tributacao_cdestributacao;
    @FXML private TextFieldValor<String>                            tf_principais_i_apr_codigo_cnm;
    @FXML private MaterialButton                                    btn_principaisNcm;
    @FXML private LabelValor<String>                                lb_principais_i_apr_codigo_cnm;
    @FXML private TextFieldValor<String>                            tf_principal_s_apr_cest;
    
    @FXML private Tab                                               tab_fotografia;
    @FXML private Tab                                               tab_forma_preco;
    @FXML private Tab                                               tab_agropecuaria;


    @FXML private Tab                                               tab_grade;
    @FXML private TableView<Model>                                  tb_grade;
    @FXML private TableView<item_OpcGrade>                          tb_opcGrade;

    @FXML private TextFieldValor<Integer>                           tf_adicionais_i_apr_codigo_baixa_apr;
    @FXML private MaterialButton                                    btn_selecionaCodigoProdutoBaixa;
    @FXML private TextFieldValor<Integer>                           tf_adicionais_i_apr_codigo_cna;
    @FXML private MaterialButton                                    btn_selecionaCNAE;
    @FXML private TextFieldValor<String>                            tf_adicionais_s_apr_codigo_lei116;
    @FXML private MaterialButton                                    btn_selecionaLei116;
    @FXML private TextFieldValor<Integer>                           tf_adicionais_i_apr_codigo_afo;
    @FXML private MaterialButton                                    btn_selecionaFavorecido;
    @FXML private TextFieldValor<Double>                            tf_adicionais_n_apr_gas_importado;
    @FXML private TextFieldValor<Double>                            tf_adicionais_n_apr_qtemp_comb;
    @FXML private TextFieldValor<Double>                            tf_adicionais_n_apr_valor_partida;
    @FXML private CustomTableView<Model>                            tb_adicionais_prodtribempresa;
    @FXML private TableColumn<Model, String>                        tb_adicionais_prodtribempresa_i_pte_codigo;
    @FXML private TableColumn<Model, String>                        tb_adicionais_prodtribempresa_cdestributacao;
    @FXML private TableColumn<Model, String>                        tb_adicionais_prodtribempresa_cicmtributacao;
    @FXML private TableColumn<Model, String>                        tb_adicionais_prodtribempresa_i_pte_codigo_emp;
    @FXML private TableColumn<Model, String>                        tb_adicionais_prodtribempresa_cfanempresa;
    @FXML private MaterialButton                                    btn_incluirProdTribEmpresa;
    @FXML private MaterialButton                                    btn_alterarProdTribEmpresa;
    @FXML private MaterialButton                                    btn_excluirProdTribEmpresa;
    @FXML private MaterialButton                                    btn_produtoKit;
    @FXML private MaterialButton                                    btn_produtoIndiceTecnico;

    @FXML private TextFieldValor<Integer>                           tf_tot_imp_venda;
    @FXML private TextFieldValor<Double>                            tf_valor_despesa_produto;
    @FXML private TextFieldValor<Integer>                           tf_adicionais_i_apr_codigo_naf;
    @FXML private MaterialButton                                    btn_adicionais_codigoNfe;
    @FXML private TextFieldValor<Integer>                           tf_adicionais_i_apr_codigo_tem;



    @FXML private TextFieldValor<String>                            tf_adicionais_pesquisa_garantia;
    @FXML private MaterialButton                                    btn_adicionais_codEmpresa;
    @FXML private MaterialButton                                    btn_adicionais_garantiaIncluir;
    @FXML private MaterialButton                                    btn_adicionais_garantiaAlterar;
    @FXML private MaterialButton                                    btn_adicionais_garantiaExcluir;
    @FXML private TableView<?>                                      tb_adicionais_garantia;
    @FXML private TableColumn<?, ?>                                 tb_adicionais_col_i_gar_cod_garantia;
    @FXML private TableColumn<?, ?>                                 tb_adicionais_col_s_gar_desc_garantia;



    @FXML private Tab                                               tab_auditoria;
    @FXML private TextFieldValor<String>                            tf_auditoria_ccadproduto;
    @FXML private TextFieldValor<String>                            tf_auditoria_atualizacao_cdtatuproduto;
    @FXML private TextFieldValor<String>                            tf_auditoria_chocadproduto;
    @FXML private TextFieldValor<String>                            tf_auditoria_atualizacao_choatuproduto;
    @FXML private TextFieldValor<String>                            tf_auditoria_copcadproduto;
    @FXML private TextFieldValor<String>                            tf_auditoria_atualizacao_copatuproduto;
    @FXML private TextFieldValor<String>                            tf_auditoria_cuscadproduto;
    @FXML private TextFieldValor<String>                            tf_auditoria_atualizacao_cusatuproduto;

    @FXML private MaterialButton                                    btn_salvar;
    @FXML private MaterialButton                                    btn_cancelar;

    private boolean                                                 isInsert = true;
    private boolean                                                 insertNCM;
    private Model                                                   produto_inicial;
    private Model                                                   grade_selecionada;
    private boolean                                                 selecionarTudo_tb_opcGrade=true;
    private List<String>                                            listaItensProdTribEmpresaExcluidos;
    private String                                                  prateleiraInicial;
    private boolean                                                 unidadeSelecionada = false;
    private boolean                                                 abrirCadastroGrade = false;

    /* Retornos de tela */
    private int                                                     codRetorno = 0;

    /* Variaveis para controle de manipulacao Kit e Indice Tecnico */
    private List<Model>                                             listaProdutosKit = new ArrayList<>();
    private List<Model>                                             listaIndicesTecnicos = new ArrayList<>();
    private Boolean                                                 produtoPertenceOutroKitGambis = null;
    private Boolean                                                 produtoPertenceOutroIndiceGambis = null;

    private Boolean                                                 permiteAbrirManipulacaoNoSalvar = true;

    @Override
    public void init() {
        setTitulo("Cadastro de Produto");
        insertNCM = false;

        // registrando handles
        TipoHandle.LINHA.set                    (this, tf_principais_clinproduto,                       btn_principais_linha,                       lb_principais_linha_cdeslinha);
        TipoHandle.LEI116.setCustom             (this, tf_adicionais_s_apr_codigo_lei116,               btn_selecionaLei116);
        TipoHandle.CNAE.set                     (this, tf_adicionais_i_apr_codigo_cna,                  btn_selecionaCNAE);
        
        TipoHandle.MARCA.set                    (this, tf_principais_cmarproduto,                       btn_principais_marca,                       lb_principais_marca_cdesmarca);
        TipoHandle.GRUPO.set                    (this, tf_principais_cgruporduto,                       btn_principais_grupo,                       lb_principais_grupo_cdesgrupo);
        TipoHandle.DEPARTAMENTO.set             (this, tf_principais_cdepproduto,                       btn_principais_departamento,                lb_principais_departamento_cdesdepartamento);
        TipoHandle.COR.set                      (this, tf_principais_i_apr_codigo_cor,                  btn_principais_cor,                         lb_principais_cor_s_tco2_descricao);
        TipoHandle.MATERIAL.set                 (this, tf_principais_i_apr_codigo_tmat,                 btn_principais_material,                    lb_principais_material_s_tmat_descricao);
        TipoHandle.ESTACAO.set                  (this, tf_principais_i_apr_codigo_tes,                  btn_principais_estacao,                     lb_principais_estacao_s_tes_descricao);
        
        TipoHandle.TRIBUTACAO.set               (this, tf_principais_ctriproduto,                       btn_principais_ctriproduto,                 lb_principais_tributacao_cdestributacao);
        TipoHandle.NCM.setCustom                (this, tf_principais_i_apr_codigo_cnm,                  btn_principaisNcm,                          lb_principais_i_apr_codigo_cnm);
        
        TipoHandle.FAVORECIDO.set               (this, tf_adicionais_i_apr_codigo_afo,                  btn_selecionaFavorecido);
        TipoHandle.PRODUTO_SIMPLIFICADO.set     (this::controlarBotoesKitIndiceTecnico, this, tf_adicionais_i_apr_codigo_baixa_apr,             btn_selecionaCodigoProdutoBaixa);
        
        tab_agropecuaria.getTabPane().getTabs().remove(tab_agropecuaria);
        tab_fotografia.getTabPane().getTabs().remove(tab_fotografia);
        tab_forma_preco.getTabPane().getTabs().remove(tab_forma_preco);

        if(Globais.getInteger(Glo.i_tem_utiliza_grade) != 1){
            tab_grade.getTabPane().getTabs().remove(tab_grade);
        }
    }    

    public void handleInsert(Model produto_final) throws NoQueryException {
        boolean grade = false;
        for(int i = 0; i < tb_opcGrade.getItems().size(); i++){
            if(tb_opcGrade.getItems().get(i).isMarcado()){
                grade = true;
                break;
            }
        }
        if(grade){
            String cod_pai = null;
            for(int i = 0; i < tb_opcGrade.getItems().size(); i++){
                if(tb_opcGrade.getItems().get(i).isMarcado()){
                    setCodigo(insertProduto(produto_final, cod_pai, tb_opcGrade.getItems().get(i).getDescricao()));
                    for(int j = 0; j < tb_opcGrade.getItems().get(i).size(); j++){
                        insertGradeProduto(String.valueOf(getCodigo()), tb_grade.getItems().get(j).get(Mdl_Col_grade.i_gra_codigo));
                        insertOpcGradeProduto(String.valueOf(getCodigo()), tb_opcGrade.getItems().get(i).get(j).get(Mdl_Col_opc_grade.i_ogr_codigo));
                    }

                    if(cod_pai == null){
                        cod_pai = String.valueOf(getCodigo());
                    }
                }
            }
        }
        
        else{
            setCodigo(insertProduto(produto_final, null, null)); 
            insereAtualizaPrateleira();
            insereAtualizaTributacaoPorEmpresa();
            manipulacaoProdutosKit();
            manipulacaoIndicesTecnicos();
        }
    }

    public void handleUpdate(Model produto_final) throws NoQueryException {

        boolean contemGrade = false;
        boolean contemBlock = false;

        for(int i = 0; i < tb_opcGrade.getItems().size(); i++){
            if(tb_opcGrade.getItems().get(i).isMarcado()){
                contemGrade = true;
                if(tb_opcGrade.getItems().get(i).isBlock()){
                    contemBlock = true;
                    break;
                }
            }
        }
        if(contemGrade){
            String codigo_pai = produto_inicial.get(Mdl_Col_aprodutos.ccodproduto);
            for(int i = 0; i < tb_opcGrade.getItems().size(); i++){
                if(tb_opcGrade.getItems().get(i).isMarcado()){
                    if(contemBlock){
                        if(tb_opcGrade.getItems().get(i).getDescricao().equals(produto_inicial.get(Mdl_Col_aprodutos.s_apr_descricao_grades))){
                            setCodigo(produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto));
                            produto_final.remove(Mdl_Col_aprodutos.i_apr_codigo_apr);

                            produto_final.put(Mdl_Col_aprodutos.s_apr_descricao_grades, tb_opcGrade.getItems().get(i).getDescricao());
                            Dao_Update dao_Update = new Dao_Update(Mdl_Tables.aprodutos);
                            dao_Update.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, getCodigo());
                            dao_Update.update(produto_final);
                        }
                        else{
                            if(!tb_opcGrade.getItems().get(i).isBlock()){
                                setCodigo(insertProduto(produto_final, codigo_pai, tb_opcGrade.getItems().get(i).getDescricao()));
                            }
                        }
                    }
                    else{
                        if(produto_final.get(Mdl_Col_aprodutos.s_apr_descricao_grades).isEmpty()){
                            setCodigo(produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto));
                            produto_final.put(Mdl_Col_aprodutos.s_apr_descricao_grades, tb_opcGrade.getItems().get(i).getDescricao());
                            Dao_Update dao_Update = new Dao_Update(Mdl_Tables.aprodutos);
                            dao_Update.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, getCodigo());
                            dao_Update.update(produto_final);
                        }
                        else{
                            setCodigo(insertProduto(produto_final, codigo_pai, tb_opcGrade.getItems().get(i).getDescricao()));
                        }
                    }

                    if(!tb_opcGrade.getItems().get(i).isBlock()){
                        for(int j = 0; j < tb_opcGrade.getItems().get(i).size(); j++){
                            insertGradeProduto(String.valueOf(getCodigo()), tb_grade.getItems().get(j).get(Mdl_Col_grade.i_gra_codigo));
                            insertOpcGradeProduto(String.valueOf(getCodigo()), tb_opcGrade.getItems().get(i).get(j).get(Mdl_Col_opc_grade.i_ogr_codigo));
                        }
                    }
                }
            }
        }
        else{
            setCodigo(produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto));

            Dao_Update dao_Update = new Dao_Update(Mdl_Tables.aprodutos);
            dao_Update.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, getCodigo());
            dao_Update.update(produto_inicial, produto_final);
        }

        insereAtualizaPrateleira();
        insereAtualizaTributacaoPorEmpresa();
        manipulacaoProdutosKit();
        manipulacaoIndicesTecnicos();
    }

    public void setProduto(Model produto){
        if(produto == null){
            throw new NullPointerException("Produto null!");
        }
        this.insertNCM = true;
        carregarInsert();

        for(ItemCombobox<String, String> item: cb_principais_cuniproduto.getItems()){
            if(item.getValue().equals(produto.get(Mdl_Col_aprodutos.cuniproduto))){
                cb_principais_cuniproduto.setValue(item);
                unidadeSelecionada = true;
            }
        }
        tf_principais_cdesproduto.setValor(produto.get(Mdl_Col_aprodutos.cdesproduto));
        tf_principais_i_apr_codigo_cnm.setValor(produto.get(Mdl_Col_aprodutos.i_apr_codigo_cnm));
        tf_principal_s_apr_cest.setValor(produto.get(Mdl_Col_aprodutos.s_apr_cest));
        tf_principais_crefporduto.setValor(produto.get(Mdl_Col_aprodutos.crefporduto));
        tf_principais_cbarproduto.setValor(produto.get(Mdl_Col_aprodutos.cbarproduto));
        tf_principais_ctriproduto.setValor(1);
        lb_principais_linha_cdeslinha.setValor("");
        lb_principais_marca_cdesmarca.setValor("");
        lb_principais_grupo_cdesgrupo.setValor("");
        lb_principais_departamento_cdesdepartamento.setValor("");
        lb_principais_cor_s_tco2_descricao.setValor("");
        lb_principais_material_s_tmat_descricao.setValor("");
        lb_principais_estacao_s_tes_descricao.setValor("");
        lb_principais_i_apr_codigo_cnm.setValor("");
        lb_principais_tributacao_cdestributacao.setValor("");
    }
}
