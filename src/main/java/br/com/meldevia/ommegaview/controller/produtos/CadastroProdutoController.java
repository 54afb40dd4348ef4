/*
 * Drives the product registration form: it fills the JavaFX fields from an aprodutos row or with
 * defaults, checks them, and writes the product and its related rows inside one database
 * transaction. showAndWaitRetorno picks insert or edit mode and calls onInsert or onUpdate to load
 * the form. handleSalvar calls getModelFinal, which runs verificarCampos, and then handleInsert or
 * handleUpdate. The save paths share codRetorno through setCodigo and getCodigo, first as the code
 * of each product row written and then as the key for the shelf, per-company taxation, kit and
 * technical-index rows. When grade combinations are marked, one product row is written per marked
 * combination, and each later row points to the first through i_apr_codigo_apr.
 */
package br.com.meldevia.ommegaview.controller.produtos;

import br.com.meldevia.classevenda.funcoes.util.Valida;
import br.com.meldevia.dirpath.DirPath;
import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_cstestado;
import br.com.meldevia.mkcode.models.Mdl_Col_grade;
import br.com.meldevia.mkcode.models.Mdl_Col_indices_tecnicos;
import br.com.meldevia.mkcode.models.Mdl_Col_ncm;
import br.com.meldevia.mkcode.models.Mdl_Col_opc_grade;
import br.com.meldevia.mkcode.models.Mdl_Col_opcoes_prod_emp;
import br.com.meldevia.mkcode.models.Mdl_Col_prodtribempresa;
import br.com.meldevia.mkcode.models.Mdl_Col_produtos_kit;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Col_ttributacao;
import br.com.meldevia.mkcode.models.Mdl_Col_tunidadeproduto;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.auxiliar.Mdl_Col_Alteracao;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Delete;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.comunicacao.Tipo_Ordem;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.tabelas.empresa.CadastroIcmsEmpresaController;
import br.com.meldevia.ommegaview.controller.tabelas.produtos.TabelaAdicoesNFEController;
import br.com.meldevia.ommegaview.controller.tabelas.produtos.TabelaCESTController;
import br.com.meldevia.ommegaview.controller.tabelas.produtos.TabelaGradeController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.core.notificacao.Notificacoes;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.classes.MetodosSql;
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
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.trollcomponent.combobox.ItemCombobox;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;
import br.com.meldevia.utilformatavalida.Validacao;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.stage.FileChooser;

/**
 * Implements Cadastravel through getModelFinal and showAndWaitRetorno. The Controller base
 * supplies the lifecycle hooks overridden below (init, iniciarBotoes, iniciarTextFields,
 * iniciarComponentes, iniciarTabelas) and helpers such as setTela, addButton, getStage and
 * getBundle. Lists edited in dialogs are kept in fields until the save reconciles them with the
 * database: kit items, technical indexes, per-company taxation rows and removed taxation codes.
 */
public class CadastroProdutoController extends Controller implements Cadastravel{

    /**
     * Product description, saved as cdesproduto. verificarCampos marks it as required when it is
     * empty. setProduto copies it from a source product.
     */
    @FXML private TextFieldValor<String>                            tf_principais_cdesproduto;
    /**
     * Combobox unidade de produto
     */
    @FXML private ComboBoxValor<String, String>                     cb_principais_cuniproduto;
    /**
     * Saved as cbarproduto. The literal text SEM GTIN is stored as an empty string. Any other
     * non-empty value must pass Validacao.EAN in verificarCampos.
     */
    @FXML private TextFieldValor<String>                            tf_principais_cbarproduto;
    @FXML private TextFieldValor<String>                            tf_principais_crefporduto;
    /**
     * Line code. The LINHA TipoHandle in init ties it to btn_principais_linha and the description
     * label beside it. It is required (greater than zero) only when the
     * i_par_exige_linha_cad_produto parameter is 1. Brand, group, department, colour and material
     * below follow the same pattern, each with its own parameter.
     */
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
    /**
     * Season code. It is wired like the other lookups, but verificarCampos has no required-field
     * rule for it.
     */
    @FXML private TextFieldValor<Integer>                           tf_principais_i_apr_codigo_tes;
    @FXML private MaterialButton                                    btn_principais_estacao;
    @FXML private LabelValor<String>                                lb_principais_estacao_s_tes_descricao;

    /**
     * Taxation code. verificarCampos always requires it to be greater than zero. carregarInsert
     * fills it from i_par_trib_padrao when that parameter is non-zero. setProduto forces it to 1.
     */
    @FXML private TextFieldValor<Integer>                           tf_principais_ctriproduto;
    @FXML private MaterialButton                                    btn_principais_ctriproduto;
    @FXML private LabelValor<String>                                lb_principais_tributacao_cdestributacao;
    /**
     * Textfield de código do NCM
     */
    @FXML private TextFieldValor<String>                            tf_principais_i_apr_codigo_cnm;
    @FXML private MaterialButton                                    btn_principaisNcm;
    @FXML private LabelValor<String>                                lb_principais_i_apr_codigo_cnm;
    /**
     * CEST code, typed by hand or filled from the TabelaCESTController dialog that handleCest
     * opens.
     */
    @FXML private TextFieldValor<String>                            tf_principal_s_apr_cest;
    
    /**
     * init removes the photography, price-formation and agriculture tabs from the tab pane, so
     * their fields are never shown. getModelFinal still reads those fields, so it saves their
     * defaults or the values onUpdate loaded into them.
     */
    @FXML private Tab                                               tab_fotografia;
    @FXML private Tab                                               tab_forma_preco;
    @FXML private Tab                                               tab_agropecuaria;


    /**
     * init removes this tab unless the i_tem_utiliza_grade parameter is exactly 1.
     */
    @FXML private Tab                                               tab_grade;
    /**
     * Grades attached to the product. Each row is a grade model with i_gra_codigo and
     * s_gra_descricao. The row order fixes the order of options inside every item_OpcGrade, and
     * handleInsert and handleUpdate rely on that order.
     */
    @FXML private TableView<Model>                                  tb_grade;
    /**
     * Holds one row per combination of grade options, rebuilt by setOpcGrade whenever tb_grade
     * changes. Each marked row becomes its own product row on save. Rows already stored for the
     * product are blocked.
     */
    @FXML private TableView<item_OpcGrade>                          tb_opcGrade;

    /**
     * Saved as i_apr_codigo_baixa_apr. A value above zero disables both the kit and the
     * technical-index buttons. controlarBotoesKitIndiceTecnico clears it, together with the
     * conversion factor, when kit items or indexes exist.
     */
    @FXML private TextFieldValor<Integer>                           tf_adicionais_i_apr_codigo_baixa_apr;
    @FXML private MaterialButton                                    btn_selecionaCodigoProdutoBaixa;
    @FXML private TextFieldValor<Integer>                           tf_adicionais_i_apr_codigo_cna;
    @FXML private MaterialButton                                    btn_selecionaCNAE;
    @FXML private TextFieldValor<String>                            tf_adicionais_s_apr_codigo_lei116;
    @FXML private MaterialButton                                    btn_selecionaLei116;
    @FXML private TextFieldValor<Integer>                           tf_adicionais_i_apr_codigo_afo;
    @FXML private MaterialButton                                    btn_selecionaFavorecido;
    @FXML private TextFieldValor<Integer>                           tf_adicionais_i_apr_cod_anp;
    @FXML private TextFieldValor<Integer>                           tf_adicionais_i_apr_codif;
    @FXML private TextFieldValor<Double>                            tf_adicionais_n_apr_gas_importado;
    @FXML private TextFieldValor<Double>                            tf_adicionais_n_apr_qtemp_comb;
    @FXML private TextFieldValor<Double>                            tf_adicionais_n_apr_valor_partida;
    /**
     * Per-company taxation rows for this product. Rows added in the form carry i_pte_codigo "0"
     * until saved. insereAtualizaTributacaoPorEmpresa writes the table back using that code, the
     * alterado flag and listaItensProdTribEmpresaExcluidos.
     */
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
    /**
     * The three warranty buttons only show the not-implemented message, and carregarInsert
     * disables them.
     */
    @FXML private MaterialButton                                    btn_adicionais_garantiaIncluir;
    @FXML private MaterialButton                                    btn_adicionais_garantiaAlterar;
    @FXML private MaterialButton                                    btn_adicionais_garantiaExcluir;
    @FXML private TableView<?>                                      tb_adicionais_garantia;
    @FXML private TableColumn<?, ?>                                 tb_adicionais_col_i_gar_cod_garantia;
    @FXML private TableColumn<?, ?>                                 tb_adicionais_col_s_gar_desc_garantia;



    @FXML private Tab                                               tab_auditoria;
    /**
     * The audit fields only display values. iniciarTextFields disables them. getModelFinal builds
     * the audit columns from the clock, Globais and produto_inicial, not from these fields.
     */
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

    /**
     * Modo de inserção.
     */
    private boolean                                                 isInsert = true;
    /**
     * When true, validaNCM inserts an unknown NCM instead of rejecting it. init sets it to false,
     * and only setProduto turns it on.
     */
    private boolean                                                 insertNCM;
    /*
     * Objetos para manter os dados do model
     * produto_inicial: Mantem o produto inicial
     * grade_selecionada: Mantem a grade selecionada
     */
    private Model                                                   produto_inicial;
    /**
     * The row last selected in tb_grade, kept up to date by the selection listener from
     * iniciarTabelas. handleGrade_remover_grade removes it.
     */
    private Model                                                   grade_selecionada;
    /**
     * The state that the next press of handleOpcGrade_tudo applies. It is inverted before use, so
     * starting at true means the first press clears every mark and the second marks every row.
     */
    private boolean                                                 selecionarTudo_tb_opcGrade=true;
    /**
     * i_pte_codigo values of stored per-company taxation rows that were removed in the form. The
     * list is created on the first removal and deleted in one IN statement when an edit is saved.
     */
    private List<String>                                            listaItensProdTribEmpresaExcluidos;
    /**
     * Shelf text loaded by onUpdate, or "" when the company has no shelf row.
     * insereAtualizaPrateleira compares it with the edited text to choose between insert, update
     * and delete.
     */
    private String                                                  prateleiraInicial;
    /**
     * Flag de controle para o carregamento de combobox.
     */
    private boolean                                                 unidadeSelecionada = false;
    /**
     * Flag de controle para abrir o cadastro de preços por grade ao salvar.
     */
    private boolean                                                 abrirCadastroGrade = false;

    /* Retornos de tela */
    /**
     * Código de retorno
     */
    private int                                                     codRetorno = 0;

    /* Variaveis para controle de manipulacao Kit e Indice Tecnico */
    private List<Model>                                             listaProdutosKit = new ArrayList<>();
    /**
     * Technical-index rows for this product. carregarIndicesTecnicos loads them, the dialog in
     * handleIndicesTecnicos replaces them, and manipulacaoIndicesTecnicos writes them back on
     * save.
     */
    private List<Model>                                             listaIndicesTecnicos = new ArrayList<>();
    /**
     * Memo for produtoPertenceOutroKit. It is null until the first query and then holds the
     * answer, so the lookup and its warning dialog run at most once per form.
     */
    private Boolean                                                 produtoPertenceOutroKitCache = null;
    /**
     * Memo for produtoPertenceOutroIndice, with the same null-until-asked rule as the kit memo
     * above.
     */
    private Boolean                                                 produtoPertenceOutroIndiceCache = null;

    /**
     * When false, a successful insert does not open ManipulacaoEstoqueController. It is set from
     * outside through permiteAbrirManipulacao.
     */
    private Boolean                                                 permiteAbrirManipulacaoNoSalvar = true;

    @FXML
    private TextFieldValor<String> tf_principais_cantpoduto;
    @FXML
    private TextFieldValor<Integer> tf_principais_i_apr_sequencia;
    /**
     * Combobox tipo de produto
     */
    @FXML
    private ComboBoxValor<String, Integer> cb_principais_ctipproduto;
    /**
     * Combobox situação de produto
     */
    @FXML
    private ComboBoxValor<String, Integer> cb_principais_csitproduto;
    @FXML
    private TextFieldValor<String> tf_principais_s_apr_desc_reduzida;
    @FXML
    private TextArea ta_principais_ccplproduto;
    /**
     * The permission switches are stored as the strings "1" (on) and "0" (off). clistaprecos is
     * the exception, with the meaning inverted. onUpdate accepts only "0" or "1" for most of them
     * and throws on any other value.
     */
    @FXML
    private CustomToggleSwitch ts_principais_permissoes_cponestoque;
    /**
     * Toggle switch listar produto na lista de preços
     */
    @FXML
    private CustomToggleSwitch ts_principais_permissoes_clistaprecos;
    @FXML
    private CustomToggleSwitch ts_principais_permissoes_per_dif_precos;
    @FXML
    private CustomToggleSwitch ts_principais_permissoes_n_apr_permite_venda_fracionada;
    @FXML
    private CustomToggleSwitch ts_principais_permissoes_i_apr_permite_venda_zerada;
    @FXML
    private CustomToggleSwitch ts_principais_permissoes_cperaltvenda;
    @FXML
    private CustomToggleSwitch ts_principais_permissoes_i_apr_exige_evento;
    @FXML
    private TextFieldValor<Double> tf_principais_ceidproduto;
    @FXML
    private TextFieldValor<Double> tf_principais_cpelproduto;
    @FXML
    private TextFieldValor<Double> tf_principais_cminproduto;
    @FXML
    private TextFieldValor<Double> tf_principais_cpebproduto;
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
    @FXML
    private TextFieldValor<Double> tf_fotografia_n_pro_perc_comissao;
    @FXML
    private TextFieldValor<Double> tf_fotografia_comissao0_n_pro_comissaofot;
    /**
     * Sale price on the photography tab. Its action and focus-loss handlers copy it to
     * tf_forma_preco_venda_CPVeProduto. getModelFinal writes both fields to cpveproduto.
     */
    @FXML
    private TextFieldValor<Double> tf_fotografia_venda0_CPVeProduto;
    @FXML
    private TextFieldValor<Double> tf_fotografia_comissao1_n_pro_valor_n1;
    @FXML
    private TextFieldValor<Double> tf_fotografia_venda1_n_pro_valor_ven1;
    @FXML
    private TextFieldValor<Double> tf_fotografia_comissao2_n_pro_valor_n2;
    @FXML
    private TextFieldValor<Double> tf_fotografia_venda2_n_pro_valor_ven2;
    @FXML
    private TextFieldValor<Double> tf_fotografia_comissao3_n_pro_valor_n3o_valor_n3;
    @FXML
    private TextFieldValor<Double> tf_fotografia_venda3_n_pro_valor_ven3;
    @FXML
    private TextFieldValor<Double> tf_fotografia_comissao4_n_pro_valor_n4;
    @FXML
    private TextFieldValor<Double> tf_fotografia_venda4_n_pro_valor_ven4;
    @FXML
    private TextFieldValor<Double> tf_fotografia_comissao5_n_pro_valor_n5;
    @FXML
    private TextFieldValor<Double> tf_fotografia_venda5_n_pro_valor_ven5;
    @FXML
    private TextFieldValor<Double> tf_fotografia_comissao6_n_pro_valor_n6;
    @FXML
    private TextFieldValor<Double> tf_fotografia_venda6_n_pro_valor_ven6;
    @FXML
    private TextFieldValor<Double> tf_fotografia_comissao7_n_pro_valor_n7;
    @FXML
    private TextFieldValor<Double> tf_fotografia_venda7_n_pro_valor_ven7;
    @FXML
    private TextFieldValor<Double> tf_fotografia_comissao8_n_pro_valor_n8;

    @FXML private MaterialButton             btn_principaisCest, btn_principaisTributacaoIncluir, btn_principaisTributacaoAlterar,
                                             btn_principaisTributacaoExcluir, btn_forma_preco_tabelaPrecos,
                                             btn_forma_preco_formaPreco, btn_grade_adicionar, btn_grade_remover,
                                             btn_opcgrade_tudo, btn_foto_foto;

    // Aba Principais
    @FXML private TextFieldValor<Integer> tf_principais_ccodproduto;

// ↓ Campos informativos ↓
    @FXML private TextFieldValor<String> tf_principais_s_opc_prateleira;
    @FXML private TextFieldValor<String> tf_principaisUltimaCompra;
    @FXML private TextFieldValor<String> tf_principaisUltimaVenda;
    @FXML private TextFieldValor<Double> tf_fotografia_venda8_n_pro_valor_ven8;
    @FXML private TextFieldValor<Double> tf_fotografia_comissao9_n_pro_valor_n9;
    @FXML private TextFieldValor<Double> tf_fotografia_venda9_n_pro_valor_ven9;
    @FXML private TextFieldValor<Double> tf_fotografia_comissao10_n_pro_valor_n10;
    @FXML private TextFieldValor<Double> tf_fotografia_venda10_n_pro_valor_ven10;

// ↓ Formacao Preco ↓
    @FXML private TextFieldValor<Double> tf_forma_preco_nota_entrada_n_apr_valor_nota_entrada;
    @FXML private TextFieldValor<Double> tf_forma_preco_valor_desconto_n_apr_valor_desctos;
    @FXML private TextFieldValor<Double> tf_forma_preco_desconto_n_apr_perc_desctos;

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
     * Combobox imagem do produto
     */
    @FXML
    private ComboBoxValor<String, Integer> cb_fotografia_imagem;

    /**
     * Combobox tipo de laboratório ou loja
     */
    @FXML
    private ComboBoxValor<String, String> cb_fotografia_lojaLaboratorio;

    @FXML
    private TableColumn<Model, String> tb_grade_col_codigo_i_gra_codigo;

    @FXML
    private TableColumn<Model, String> tb_grade_col_descricao_s_gra_descricao;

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
    /**
     * Conversion factor, formatted with five decimals. It is disabled and zeroed together with the
     * baixa code when the product has kit items or technical indexes, or belongs to another
     * product's kit or index.
     */
    @FXML private TextFieldValor<Double> tf_adicionais_i_apr_fator_conversao;

    //xml aba principais
    @FXML private TabPane tabpane;
    @FXML private Tab tab_principais;
    /**
     * Twin of tf_fotografia_venda0_CPVeProduto. Pressing Enter in either field, or leaving it,
     * copies its value into the other one.
     */
    @FXML private TextFieldValor<Double> tf_forma_preco_venda_CPVeProduto;

    //xml aba adicionais
    @FXML private Tab tab_adicionais;
    @FXML private TextFieldValor<String> tf_adicionais_s_apr_cnpj_relevante;

    // Declared from their uses below; no piece of this class declared them.
    @FXML private TextFieldValor<Double> tf_forma_preco_preco_compra_CPcoProduto;
    @FXML private TextFieldValor<Double> tf_forma_preco_valor_ipi_compra_n_apr_perc_ipi_compra;
    @FXML private TextFieldValor<Double> tf_forma_preco_valor_ipi_compra_n_apr_valor_ipi_compra;
    @FXML private TextFieldValor<Double> tf_forma_preco_desp_acessorias_n_apr_perc_desp_aces;
    @FXML private TextFieldValor<Double> tf_forma_preco_desp_acessorias_n_apr_valor_desp_aces;
    @FXML private TextFieldValor<Double> tf_forma_preco_valor_frete_n_apr_valor_frete;
    @FXML private TextFieldValor<Double> tf_forma_preco_valor_seguro_n_apr_perc_seguro;
    @FXML private TextFieldValor<Double> tf_forma_preco_valor_seguro_n_apr_valor_seguro;
    @FXML private TextFieldValor<Double> tf_forma_preco_valor_financeiro_n_apr_perc_financeiro;
    @FXML private TextFieldValor<Double> tf_forma_preco_valor_financeiro_n_apr_valor_financeiro;
    @FXML private TextFieldValor<Double> tf_forma_preco_valor_icms_n_apr_val_icms_substituicao;
    @FXML private TextFieldValor<Double> tf_forma_preco_valor_credito_icms_n_apr_valor_credito_icm;
    @FXML private TextFieldValor<Double> tf_forma_preco_custo_aquisicao_CPcuProduto;
    @FXML private TextFieldValor<Double> tf_forma_preco_custo_operacional_n_apr_perc_custo_ope;
    @FXML private TextFieldValor<Double> tf_forma_preco_custo_operacional_n_apr_valor_custo_ope;
    @FXML private TextFieldValor<Double> tf_forma_preco_outros_impostos_n_apr_perc_impostos;
    @FXML private TextFieldValor<Double> tf_forma_preco_outros_impostos_n_apr_valor_impostos;
    @FXML private TextFieldValor<Double> tf_forma_preco_valor_icms_n_apr_perc_icm_saida;
    @FXML private TextFieldValor<Double> tf_forma_preco_valor_icms_n_apr_icm_saida;
    @FXML private TextFieldValor<Double> tf_forma_preco_comissao_vendedor_n_apr_perc_vend;
    @FXML private TextFieldValor<Double> tf_forma_preco_comissao_vendedor_n_apr_comissao_vend;
    @FXML private TextFieldValor<Double> tf_forma_preco_custo_venda_n_apr_perc_custo_venda;
    @FXML private TextFieldValor<Double> tf_forma_preco_custo_venda_n_apr_valor_custo_venda;
    @FXML private TextFieldValor<Double> tf_forma_preco_valor_lucro_n_apr_perc_lucro;
    @FXML private TextFieldValor<Double> tf_forma_preco_valor_lucro_n_apr_valor_lucro;
    @FXML private TextFieldValor<Double> tf_forma_preco_venda_lucro_zero_n_apr_valor_lucro_zero;
    @FXML private TextFieldValor<Double> tf_forma_preco_preco_minimo_preco_minimo;
    @FXML private TextFieldValor<Double> tf_forma_preco_custo_medio_n_apr_custo_medio;
    @FXML private TextFieldValor<Double> tf_forma_preco_preco_padrao_preco_padrao;
    @FXML private TextFieldValor<Double> tf_forma_preco_preco_tabela_CValorTabela;
    @FXML private TextFieldValor<Double> tf_forma_preco_price_protection_CPriceProtection;
    @FXML private TextFieldValor<Double> tf_forma_preco_price_back_CPriceBack;
    /**
     * Freight percentage is an Integer field while its neighbours are Double. onUpdate reads
     * n_apr_perc_frete with getInteger to match.
     */
    @FXML private TextFieldValor<Integer> tf_forma_preco_valor_frete_n_apr_perc_frete;
    @FXML private TextFieldValor<String> tf_forma_preco_data_formacao_preco_d_apr_data_formacao;
    @FXML private TextFieldValor<Double> tf_adicionais_n_apr_perc_gas_natural;
    @FXML private TextFieldValor<Double> tf_adicionais_n_apr_perc_pglp;
    @FXML private TextFieldValor<String> tf_adicionais_s_apr_cod_benef_fiscal;
    @FXML private TextFieldValor<String> tf_adicionais_s_apr_desc_anp;
    @FXML private CustomToggleSwitch ts_adicionais_i_apr_imprime_grade_nfe;
    @FXML private CustomToggleSwitch ts_adicionais_i_apr_imprime_ref_nfe;
    @FXML private CustomToggleSwitch ts_adicionais_i_apr_usu_balanca;
    @FXML private CustomToggleSwitch ts_adicionais_i_apr_produto_fci;
    @FXML private TextFieldValor<Double> tf_dados_tecnicos_n_apr_altura;
    @FXML private TextFieldValor<Double> tf_dados_tecnicos_n_apr_largura;
    @FXML private TextFieldValor<Double> tf_dados_tecnicos_n_apr_consumo_metor;
    @FXML private TextFieldValor<Double> tf_dados_tecnicos_n_apr_kgm2;
    @FXML private TextFieldValor<Double> tf_dados_tecnicos_n_apr_qtd_embalagem;
    /**
     * This String field is written to s_apr_potencia. The width and height fields beside it go to
     * s_apr_base and s_apr_tensao. onUpdate reads them back the same way.
     */
    @FXML private TextFieldValor<String> tf_dados_tecnicos_n_apr_comprimento;
    @FXML private TextFieldValor<String> tf_dados_tecnicos_s_apr_borda;
    @FXML private TextFieldValor<String> tf_dados_tecnicos_s_apr_modulacao;
    @FXML private TextFieldValor<String> tf_agropecuaria_nome_comercial_s_apr_nome_comercial;
    @FXML private TextFieldValor<String> tf_agropecuaria_principio_ativo_s_apr_principio_ativo;
    @FXML private TextFieldValor<String> tf_agropecuaria_grpo_quimico_s_apr_gru_quimico;
    @FXML private TextFieldValor<String> tf_agropecuaria_classe_toxologica_s_apr_cla_toxologica;
    @FXML private TextFieldValor<String> tf_agropecuaria_formulacao_s_apr_formulacao;
    @FXML private TextFieldValor<String> tf_agropecuaria_composição_s_apr_composicao;
    @FXML private TextFieldValor<String> tf_agropecuaria_dosagem_s_apr_dosagem;
    @FXML private TextFieldValor<String> tf_agropecuaria_primeiro_socorros_s_apr_primeiros_socorros;
    @FXML private TextArea ta_agropecuaria_sistema_alarme_s_apr_sistema_alarme;
    @FXML private TextArea ta_agropecuaria_antidotos_tratamento_s_apr_antidotos_tratamento;
    @FXML private CheckBox chb_agropecuaria_exige_receituario_i_apr_exige_receituario;

    /**
     * Runs before the form is filled. It sets the title, turns off NCM auto-insert, and uses
     * TipoHandle to tie each lookup code field to its search button and, where given, its
     * description label. PRODUTO_SIMPLIFICADO also receives controlarBotoesKitIndiceTecnico as a
     * callback. The agriculture, photography and price-formation tabs are always removed, and the
     * grade tab is removed unless the company uses grades.
     */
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
        
        // Each tab is removed through its own getTabPane(), so the removal does not depend on
        // which pane holds the tab.
        tab_agropecuaria.getTabPane().getTabs().remove(tab_agropecuaria);
        tab_fotografia.getTabPane().getTabs().remove(tab_fotografia);
        tab_forma_preco.getTabPane().getTabs().remove(tab_forma_preco);

        // Any value other than exactly 1, including 0, hides the grade tab. handleSalvar and the
        // update path still read tb_opcGrade, which then stays empty.
        if(Globais.getInteger(Glo.i_tem_utiliza_grade) != 1){
            tab_grade.getTabPane().getTabs().remove(tab_grade);
        }
    }    

    /**
     * Writes a new product inside the transaction that handleSalvar opened. With no marked
     * combination it inserts one row. Otherwise it inserts one row per marked combination: the
     * first becomes the parent, each later one stores the parent's code in i_apr_codigo_apr, and
     * every row is linked to its grades and options. codRetorno ends as the parent code, so the
     * shelf, taxation, kit and index rows attach to that one product.
     */
    public void handleInsert(Model produto_final) throws NoQueryException {
        // This first pass only decides whether any combination is marked. The second pass below
        // does the inserts.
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
                    // insertProduto writes the grade description and parent code into
                    // produto_final and returns the generated ccodproduto. That code becomes the
                    // current code for the link rows written just below.
                    setCodigo(insertProduto(produto_final, cod_pai, tb_opcGrade.getItems().get(i).getDescricao()));
                    // Each item_OpcGrade holds exactly one option per grade, in tb_grade order, so
                    // index j pairs the j-th grade with the option chosen for it. Example: with
                    // grades Size and Colour and row M-Blue, j=0 links Size and option M, and j=1
                    // links Colour and option Blue.
                    for(int j = 0; j < tb_opcGrade.getItems().get(i).size(); j++){
                        insertGradeProduto(String.valueOf(getCodigo()), tb_grade.getItems().get(j).get(Mdl_Col_grade.i_gra_codigo));
                        insertOpcGradeProduto(String.valueOf(getCodigo()), tb_opcGrade.getItems().get(i).get(j).get(Mdl_Col_opc_grade.i_ogr_codigo));
                    }

                    // Only the first marked combination sets cod_pai. That row was inserted with a
                    // null parent, and every later combination is inserted pointing to it.
                    if(cod_pai == null){
                        cod_pai = String.valueOf(getCodigo());
                    }
                }
            }
            // On this path at least one row was marked, so cod_pai is set. The saves that follow
            // use the parent code, not the code of the last combination inserted.
            setCodigo(Integer.parseInt(cod_pai));
            insereAtualizaPrateleira();
            insereAtualizaTributacaoPorEmpresa();
            manipulacaoProdutosKit();
            manipulacaoIndicesTecnicos();
        }
        
        else{
            // A single product is inserted with a null parent and an empty grade description.
            setCodigo(insertProduto(produto_final, null, null)); 
            insereAtualizaPrateleira();
            insereAtualizaTributacaoPorEmpresa();
            manipulacaoProdutosKit();
            manipulacaoIndicesTecnicos();
        }
    }

    /**
     * Saves an edited product inside handleSalvar's transaction. With no marked combination it
     * updates the original row. Otherwise, for each marked combination: one updates the original
     * row, new ones are inserted as children of the original code, and combinations already stored
     * (blocked) are left unchanged. The code is then reset to the original product before the
     * related rows are saved.
     */
    public void handleUpdate(Model produto_final) throws NoQueryException {

        boolean contemGrade = false;
        boolean contemBlock = false;

        // contemBlock becomes true at the first marked row that verificarOpcGrade blocked, which
        // means some combinations already exist in the database. The loop stops there because
        // contemGrade is already true as well.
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
            // Every combination inserted during this edit gets the original product as its parent.
            String codigo_pai = produto_inicial.get(Mdl_Col_aprodutos.ccodproduto);
            for(int i = 0; i < tb_opcGrade.getItems().size(); i++){
                if(tb_opcGrade.getItems().get(i).isMarcado()){
                    if(contemBlock){
                        // When stored combinations exist, the row whose description equals the
                        // original product's s_apr_descricao_grades is the original product
                        // itself, so it is updated in place rather than inserted.
                        if(tb_opcGrade.getItems().get(i).getDescricao().equals(produto_inicial.get(Mdl_Col_aprodutos.s_apr_descricao_grades))){
                            setCodigo(produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto));
                            // The parent code is removed from produto_final here, because an
                            // earlier insertProduto call in this same loop may have written the
                            // original code into it.
                            produto_final.remove(Mdl_Col_aprodutos.i_apr_codigo_apr);

                            produto_final.put(Mdl_Col_aprodutos.s_apr_descricao_grades, tb_opcGrade.getItems().get(i).getDescricao());
                            Dao_Update dao_Update = new Dao_Update(Mdl_Tables.aprodutos);
                            dao_Update.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, getCodigo());
                            dao_Update.update(produto_final);
                        }
                        else{
                            // Stored combinations other than the original are skipped. Only
                            // unblocked rows are new, and they are inserted under codigo_pai.
                            if(!tb_opcGrade.getItems().get(i).isBlock()){
                                setCodigo(insertProduto(produto_final, codigo_pai, tb_opcGrade.getItems().get(i).getDescricao()));
                            }
                        }
                    }
                    else{
                        // With no stored combination, the first marked one takes over the original
                        // row. Writing its description into produto_final makes this test false
                        // for later marked rows, so those are inserted as children.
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

                    // Grade and option links are written only for rows that were not already
                    // stored. Even when called again, insertGradeProduto and insertOpcGradeProduto
                    // add nothing for pairs that already exist.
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
            // Without grades, a single update keyed on the original code, with both the loaded and
            // the edited model passed to Dao_Update.
            setCodigo(produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto));

            Dao_Update dao_Update = new Dao_Update(Mdl_Tables.aprodutos);
            dao_Update.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, getCodigo());
            dao_Update.update(produto_inicial, produto_final);
        }

        // After the grade loop, getCodigo may hold the last inserted child. It is reset so the
        // shelf, taxation, kit and index rows attach to the original product.
        setCodigo(produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto));
        insereAtualizaPrateleira();
        insereAtualizaTributacaoPorEmpresa();
        manipulacaoProdutosKit();
        manipulacaoIndicesTecnicos();
    }

    /**
     * Pre-fills the insert form from another product model: description, NCM, CEST, reference,
     * barcode and unit. It then clears the lookup description labels, and a null argument throws
     * NullPointerException. It turns on NCM auto-insert, so a copied NCM missing from the ncm
     * table is created by validaNCM on save. It sets unidadeSelecionada when the unit matches a
     * combo item, so that iniciarComponentes and carregarInsert keep that unit.
     */
    public void setProduto(Model produto){
        if(produto == null){
            throw new NullPointerException("Produto null!");
        }
        this.insertNCM = true;
        carregarInsert();

        // Items are compared by value, which iniciarComponentes fills with the unit description.
        // When nothing matches, the current selection and the flag stay unchanged.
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
        // The taxation code is forced to 1 whatever the source product holds, and its label is
        // blanked below.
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

    /**
     * Builds the aprodutos model from the form, or returns null when verificarCampos fails, in
     * which case handleSalvar does nothing. Every field is read, including those on tabs that init
     * removed. On insert the creation audit columns come from the clock and Globais; on edit they
     * are copied from produto_inicial. The update audit columns are filled only on edit. The
     * chosen photo is copied into the image folder, and its path is stored with forward slashes.
     */
    @Override
        public Model getModelFinal() {
            if (!verificarCampos()) {
                return null;
            }

            Model modelFinal = new Model(Mdl_Tables.aprodutos);

            modelFinal.put(Mdl_Col_aprodutos.cdesproduto, tf_principais_cdesproduto.getValor());
            modelFinal.put(Mdl_Col_aprodutos.ctriproduto, tf_principais_ctriproduto.getValor());
            modelFinal.put(Mdl_Col_aprodutos.i_apr_codigo_cnm, tf_principais_i_apr_codigo_cnm.getValor());
            modelFinal.put(Mdl_Col_aprodutos.cantpoduto, tf_principais_cantpoduto.getValor());
            modelFinal.put(Mdl_Col_aprodutos.i_apr_sequencia, tf_principais_i_apr_sequencia.getValor());
            modelFinal.put(Mdl_Col_aprodutos.crefporduto, tf_principais_crefporduto.getValor());
            // The literal SEM GTIN stands for no barcode and is stored as an empty string.
            modelFinal.put(Mdl_Col_aprodutos.cbarproduto, tf_principais_cbarproduto.getValor().equals("SEM GTIN") ? ""
                    : tf_principais_cbarproduto.getValor());
            modelFinal.put(Mdl_Col_aprodutos.ceidproduto, tf_principais_ceidproduto.getValor());
            modelFinal.put(Mdl_Col_aprodutos.cminproduto, tf_principais_cminproduto.getValor());
            modelFinal.put(Mdl_Col_aprodutos.cpelproduto, tf_principais_cpelproduto.getValor());
            modelFinal.put(Mdl_Col_aprodutos.cpebproduto, tf_principais_cpebproduto.getValor());
            modelFinal.put(Mdl_Col_aprodutos.ccplproduto, ta_principais_ccplproduto.getText());
            modelFinal.put(Mdl_Col_aprodutos.cgruporduto, tf_principais_cgruporduto.getValor());
            modelFinal.put(Mdl_Col_aprodutos.clinproduto, tf_principais_clinproduto.getValor());
            modelFinal.put(Mdl_Col_aprodutos.cmarproduto, tf_principais_cmarproduto.getValor());
            modelFinal.put(Mdl_Col_aprodutos.cdepproduto, tf_principais_cdepproduto.getValor());
            modelFinal.put(Mdl_Col_aprodutos.i_apr_codigo_tes, tf_principais_i_apr_codigo_tes.getValor());
            modelFinal.put(Mdl_Col_aprodutos.i_apr_codigo_tmat, tf_principais_i_apr_codigo_tmat.getValor());
            modelFinal.put(Mdl_Col_aprodutos.i_apr_codigo_cor, tf_principais_i_apr_codigo_cor.getValor());
            // The reduced description is cut to its first 29 characters. Example: a 35-character
            // text keeps characters 0 to 28. Shorter text is stored unchanged.
            modelFinal.put(Mdl_Col_aprodutos.s_apr_desc_reduzida,
                    tf_principais_s_apr_desc_reduzida.getValor().length() > 29
                    ? tf_principais_s_apr_desc_reduzida.getValor().substring(0, 29)
                    : tf_principais_s_apr_desc_reduzida.getValor());
            modelFinal.put(Mdl_Col_aprodutos.ctipproduto, cb_principais_ctipproduto.getValue().getValue());
            modelFinal.put(Mdl_Col_aprodutos.csitproduto, cb_principais_csitproduto.getValue().getValue());
            modelFinal.put(Mdl_Col_aprodutos.cuniproduto, cb_principais_cuniproduto.getValue().getValue());
            modelFinal.put(Mdl_Col_aprodutos.s_apr_cest, tf_principal_s_apr_cest.getValor());

            // Fotografias / Comissões
            modelFinal.put(Mdl_Col_aprodutos.n_pro_perc_comissao, tf_fotografia_n_pro_perc_comissao.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_pro_comissaofot, tf_fotografia_comissao0_n_pro_comissaofot.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_pro_valor_n1, tf_fotografia_comissao1_n_pro_valor_n1.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_pro_valor_n2, tf_fotografia_comissao2_n_pro_valor_n2.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_pro_valor_n3, tf_fotografia_comissao3_n_pro_valor_n3o_valor_n3.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_pro_valor_n4, tf_fotografia_comissao4_n_pro_valor_n4.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_pro_valor_n5, tf_fotografia_comissao5_n_pro_valor_n5.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_pro_valor_n6, tf_fotografia_comissao6_n_pro_valor_n6.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_pro_valor_n7, tf_fotografia_comissao7_n_pro_valor_n7.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_pro_valor_n8, tf_fotografia_comissao8_n_pro_valor_n8.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_pro_valor_n9, tf_fotografia_comissao9_n_pro_valor_n9.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_pro_valor_n10, tf_fotografia_comissao10_n_pro_valor_n10.getValor());

            // cpveproduto is also written further down from the price-formation sale field. The
            // action and focus handlers set in iniciarTextFields copy each of the two sale fields
            // into the other.
            modelFinal.put(Mdl_Col_aprodutos.cpveproduto, tf_fotografia_venda0_CPVeProduto.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_pro_valor_ven1, tf_fotografia_venda1_n_pro_valor_ven1.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_pro_valor_ven2, tf_fotografia_venda2_n_pro_valor_ven2.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_pro_valor_ven3, tf_fotografia_venda3_n_pro_valor_ven3.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_pro_valor_ven4, tf_fotografia_venda4_n_pro_valor_ven4.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_pro_valor_ven5, tf_fotografia_venda5_n_pro_valor_ven5.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_pro_valor_ven6, tf_fotografia_venda6_n_pro_valor_ven6.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_pro_valor_ven7, tf_fotografia_venda7_n_pro_valor_ven7.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_pro_valor_ven8, tf_fotografia_venda8_n_pro_valor_ven8.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_pro_valor_ven9, tf_fotografia_venda9_n_pro_valor_ven9.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_pro_valor_ven10, tf_fotografia_venda10_n_pro_valor_ven10.getValor());

            // Forma preço
            modelFinal.put(Mdl_Col_aprodutos.n_apr_valor_nota_entrada, tf_forma_preco_nota_entrada_n_apr_valor_nota_entrada.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_valor_desctos, tf_forma_preco_valor_desconto_n_apr_valor_desctos.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_perc_desctos, tf_forma_preco_desconto_n_apr_perc_desctos.getValor());
            modelFinal.put(Mdl_Col_aprodutos.cpcoproduto, tf_forma_preco_preco_compra_CPcoProduto.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_valor_ipi_compra, tf_forma_preco_valor_ipi_compra_n_apr_valor_ipi_compra.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_perc_ipi_compra, tf_forma_preco_valor_ipi_compra_n_apr_perc_ipi_compra.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_valor_desp_aces, tf_forma_preco_desp_acessorias_n_apr_valor_desp_aces.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_perc_desp_aces, tf_forma_preco_desp_acessorias_n_apr_perc_desp_aces.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_valor_frete, tf_forma_preco_valor_frete_n_apr_valor_frete.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_perc_frete, tf_forma_preco_valor_frete_n_apr_perc_frete.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_valor_seguro, tf_forma_preco_valor_seguro_n_apr_valor_seguro.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_perc_seguro, tf_forma_preco_valor_seguro_n_apr_perc_seguro.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_valor_financeiro, tf_forma_preco_valor_financeiro_n_apr_valor_financeiro.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_perc_financeiro, tf_forma_preco_valor_financeiro_n_apr_perc_financeiro.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_val_icms_substituicao, tf_forma_preco_valor_icms_n_apr_val_icms_substituicao.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_valor_credito_icm, tf_forma_preco_valor_credito_icms_n_apr_valor_credito_icm.getValor());
            modelFinal.put(Mdl_Col_aprodutos.cpcuproduto, tf_forma_preco_custo_aquisicao_CPcuProduto.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_valor_custo_ope, tf_forma_preco_custo_operacional_n_apr_valor_custo_ope.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_perc_custo_ope, tf_forma_preco_custo_operacional_n_apr_perc_custo_ope.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_valor_impostos, tf_forma_preco_outros_impostos_n_apr_valor_impostos.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_perc_impostos, tf_forma_preco_outros_impostos_n_apr_perc_impostos.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_icm_saida, tf_forma_preco_valor_icms_n_apr_icm_saida.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_perc_icm_saida, tf_forma_preco_valor_icms_n_apr_perc_icm_saida.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_comissao_vend, tf_forma_preco_comissao_vendedor_n_apr_comissao_vend.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_perc_vend, tf_forma_preco_comissao_vendedor_n_apr_perc_vend.getValor());
            modelFinal.put(Mdl_Col_aprodutos.preco_minimo, tf_forma_preco_preco_minimo_preco_minimo.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_custo_medio, tf_forma_preco_custo_medio_n_apr_custo_medio.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_valor_custo_venda, tf_forma_preco_custo_venda_n_apr_valor_custo_venda.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_perc_custo_venda, tf_forma_preco_custo_venda_n_apr_perc_custo_venda.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_valor_lucro, tf_forma_preco_valor_lucro_n_apr_valor_lucro.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_perc_lucro, tf_forma_preco_valor_lucro_n_apr_perc_lucro.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_valor_lucro_zero, tf_forma_preco_venda_lucro_zero_n_apr_valor_lucro_zero.getValor());
            modelFinal.put(Mdl_Col_aprodutos.cpveproduto, tf_forma_preco_venda_CPVeProduto.getValor());
            modelFinal.put(Mdl_Col_aprodutos.preco_padrao, tf_forma_preco_preco_padrao_preco_padrao.getValor());
            modelFinal.put(Mdl_Col_aprodutos.cvalortabela, tf_forma_preco_preco_tabela_CValorTabela.getValor());
            modelFinal.put(Mdl_Col_aprodutos.cpriceprotection, tf_forma_preco_price_protection_CPriceProtection.getValor());
            modelFinal.put(Mdl_Col_aprodutos.cpriceback, tf_forma_preco_price_back_CPriceBack.getValor());

            // Agropecuária
            modelFinal.put(Mdl_Col_aprodutos.s_apr_principio_ativo, tf_agropecuaria_principio_ativo_s_apr_principio_ativo.getValor());
            modelFinal.put(Mdl_Col_aprodutos.s_apr_nome_comercial, tf_agropecuaria_nome_comercial_s_apr_nome_comercial.getValor());
            modelFinal.put(Mdl_Col_aprodutos.s_apr_cla_toxologica, tf_agropecuaria_classe_toxologica_s_apr_cla_toxologica.getValor());
            modelFinal.put(Mdl_Col_aprodutos.s_apr_formulacao, tf_agropecuaria_formulacao_s_apr_formulacao.getValor());
            modelFinal.put(Mdl_Col_aprodutos.s_apr_gru_quimico, tf_agropecuaria_grpo_quimico_s_apr_gru_quimico.getValor());
            modelFinal.put(Mdl_Col_aprodutos.s_apr_composicao, tf_agropecuaria_composição_s_apr_composicao.getValor());
            modelFinal.put(Mdl_Col_aprodutos.s_apr_sistema_alarme, ta_agropecuaria_sistema_alarme_s_apr_sistema_alarme.getText());
            modelFinal.put(Mdl_Col_aprodutos.s_apr_primeiros_socorros, tf_agropecuaria_primeiro_socorros_s_apr_primeiros_socorros.getValor());
            modelFinal.put(Mdl_Col_aprodutos.s_apr_antidotos_tratamento, ta_agropecuaria_antidotos_tratamento_s_apr_antidotos_tratamento.getText());
            modelFinal.put(Mdl_Col_aprodutos.s_apr_dosagem, tf_agropecuaria_dosagem_s_apr_dosagem.getValor());

            // Dados técnicos
            modelFinal.put(Mdl_Col_aprodutos.s_apr_modulacao, tf_dados_tecnicos_s_apr_modulacao.getValor());
            modelFinal.put(Mdl_Col_aprodutos.s_apr_borda, tf_dados_tecnicos_s_apr_borda.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_qtd_embalagem, tf_dados_tecnicos_n_apr_qtd_embalagem.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_kgm2, tf_dados_tecnicos_n_apr_kgm2.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_consumo_metor, tf_dados_tecnicos_n_apr_consumo_metor.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_consumo_metor, tf_dados_tecnicos_n_apr_consumo_metor.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_consumo_metor, tf_dados_tecnicos_n_apr_consumo_metor.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_consumo_metor, tf_dados_tecnicos_n_apr_consumo_metor.getValor());
            // The technical dimensions go to differently named columns: the length text to
            // s_apr_potencia, width to s_apr_base and height to s_apr_tensao. onUpdate reads them
            // back into the same fields.
            modelFinal.put(Mdl_Col_aprodutos.s_apr_potencia, tf_dados_tecnicos_n_apr_comprimento.getValor());
            modelFinal.put(Mdl_Col_aprodutos.s_apr_base, tf_dados_tecnicos_n_apr_largura.getValor());
            modelFinal.put(Mdl_Col_aprodutos.s_apr_tensao, tf_dados_tecnicos_n_apr_altura.getValor());

            // Adicionais
            modelFinal.put(Mdl_Col_aprodutos.i_apr_codigo_baixa_apr, tf_adicionais_i_apr_codigo_baixa_apr.getValor());
            modelFinal.put(Mdl_Col_aprodutos.i_apr_fator_conversao, tf_adicionais_i_apr_fator_conversao.getValor());
            modelFinal.put(Mdl_Col_aprodutos.i_apr_codigo_naf, tf_adicionais_i_apr_codigo_naf.getValor());
            modelFinal.put(Mdl_Col_aprodutos.i_apr_codigo_tem, tf_adicionais_i_apr_codigo_tem.getValor());
            modelFinal.put(Mdl_Col_aprodutos.tot_imp_venda, tf_tot_imp_venda.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_valor_despesa_produto, tf_valor_despesa_produto.getValor());
            modelFinal.put(Mdl_Col_aprodutos.s_apr_ippt, cb_adicionais_s_apr_ippt.getValue().getValue());
            modelFinal.put(Mdl_Col_aprodutos.s_apr_iat, cb_adicionais_s_apr_iat.getValue().getValue());
            modelFinal.put(Mdl_Col_aprodutos.i_apr_inativa_produto_cp, cb_adicionais_i_apr_inativa_produto_cp.getValue().getValue());
            modelFinal.put(Mdl_Col_aprodutos.i_pro_tipo_comissao, cb_fotografia_i_pro_tipo_comissao.getValue().getValue());
            modelFinal.put(Mdl_Col_aprodutos.i_pro_tipo_cobranca, cb_fotografia_i_pro_tipo_cobranca.getValue().getValue());
            modelFinal.put(Mdl_Col_aprodutos.i_apr_tipo_codificacao, cb_adicionais_i_apr_tipo_codificacao.getValue().getValue());
            modelFinal.put(Mdl_Col_aprodutos.s_apr_operacao, cb_adicionais_s_apr_operacao.getValue().getValue());
            modelFinal.put(Mdl_Col_aprodutos.i_apr_codigo_cna, tf_adicionais_i_apr_codigo_cna.getValor());
            modelFinal.put(Mdl_Col_aprodutos.s_apr_codigo_lei116, tf_adicionais_s_apr_codigo_lei116.getValor());
            // The relevant-scale combo may have no selection, so the column is set only when one
            // exists. iniciarComponentes selects index 2 by default.
            if (cb_adicionais_s_apr_escala_relevante.getValue() != null) {
                modelFinal.put(Mdl_Col_aprodutos.s_apr_escala_relevante, cb_adicionais_s_apr_escala_relevante.getValue().getValue());
            }
            // Only the digits of the formatted CNPJ are stored, and onUpdate formats them again
            // for display. Example: 12.345.678/0001-90 is stored as 12345678000190.
            modelFinal.put(Mdl_Col_aprodutos.s_apr_cnpj_relevante, Formatacao.somenteDigitos(tf_adicionais_s_apr_cnpj_relevante.getValor()));
            // The NF-e, scale and FCI switches are stored as the integers 1 or 0. The permission
            // switches further down use the strings "1" and "0".
            modelFinal.put(Mdl_Col_aprodutos.i_apr_imprime_grade_nfe, ts_adicionais_i_apr_imprime_grade_nfe.isSelected() ? 1 : 0);
            modelFinal.put(Mdl_Col_aprodutos.i_apr_imprime_ref_nfe, ts_adicionais_i_apr_imprime_ref_nfe.isSelected() ? 1 : 0);
            modelFinal.put(Mdl_Col_aprodutos.i_apr_usu_balanca, ts_adicionais_i_apr_usu_balanca.isSelected() ? 1 : 0);
            modelFinal.put(Mdl_Col_aprodutos.i_apr_produto_fci, ts_adicionais_i_apr_produto_fci.isSelected() ? 1 : 0);
            modelFinal.put(Mdl_Col_aprodutos.s_apr_cod_benef_fiscal, tf_adicionais_s_apr_cod_benef_fiscal.getValor());
            modelFinal.put(Mdl_Col_aprodutos.i_apr_codigo_afo, tf_adicionais_i_apr_codigo_afo.getValor());
            modelFinal.put(Mdl_Col_aprodutos.i_apr_cod_anp, tf_adicionais_i_apr_cod_anp.getValor());
            modelFinal.put(Mdl_Col_aprodutos.i_apr_codif, tf_adicionais_i_apr_codif.getValor());
            modelFinal.put(Mdl_Col_aprodutos.s_apr_desc_anp, tf_adicionais_s_apr_desc_anp.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_perc_pglp, tf_adicionais_n_apr_perc_pglp.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_perc_gas_natural, tf_adicionais_n_apr_perc_gas_natural.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_gas_importado, tf_adicionais_n_apr_gas_importado.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_qtemp_comb, tf_adicionais_n_apr_qtemp_comb.getValor());
            modelFinal.put(Mdl_Col_aprodutos.n_apr_valor_partida, tf_adicionais_n_apr_valor_partida.getValor());

            // On insert the current date is written to both ccadproduto and cdtcadproduto, with
            // the time, operator and user from Globais. On edit all five creation columns are
            // copied from the loaded row.
            if (isInsert) {
                modelFinal.put(Mdl_Col_aprodutos.ccadproduto, DataWrapper.getDataAtualToString());
                modelFinal.put(Mdl_Col_aprodutos.cdtcadproduto, DataWrapper.getDataAtualToString());
                modelFinal.put(Mdl_Col_aprodutos.chocadproduto, Utilitarios.getHoraAtual());
                modelFinal.put(Mdl_Col_aprodutos.copcadproduto, Globais.getString(Glo.OPERADOR));
                modelFinal.put(Mdl_Col_aprodutos.cuscadproduto, Globais.getString(Glo.USUARIO));
            } else {
                modelFinal.put(Mdl_Col_aprodutos.ccadproduto, produto_inicial.get(Mdl_Col_aprodutos.ccadproduto));
                modelFinal.put(Mdl_Col_aprodutos.cdtcadproduto, produto_inicial.get(Mdl_Col_aprodutos.cdtcadproduto));
                modelFinal.put(Mdl_Col_aprodutos.chocadproduto, produto_inicial.get(Mdl_Col_aprodutos.chocadproduto));
                modelFinal.put(Mdl_Col_aprodutos.copcadproduto, produto_inicial.get(Mdl_Col_aprodutos.copcadproduto));
                modelFinal.put(Mdl_Col_aprodutos.cuscadproduto, produto_inicial.get(Mdl_Col_aprodutos.cuscadproduto));
            }
            
            if(ts_principais_permissoes_cponestoque.isSelected() )
            {
                modelFinal.put(Mdl_Col_aprodutos.cponestoque , "1" );
            }
            else{
                modelFinal.put(Mdl_Col_aprodutos.cponestoque , "0");
            }
            
            // clistaprecos is the one inverted switch: on stores "0" and off stores "1". onUpdate
            // applies the same inversion when reading. onInsert turns this switch on, so new
            // products are saved with "0" unless the user turns it off.
            if(ts_principais_permissoes_clistaprecos.isSelected())
            {
               modelFinal.put(Mdl_Col_aprodutos.clistaprecos , "0");
            }
            else{
               modelFinal.put(Mdl_Col_aprodutos.clistaprecos , "1");
            }
            
            if(ts_principais_permissoes_per_dif_precos.isSelected())
            {
               modelFinal.put(Mdl_Col_aprodutos.per_dif_precos, "1");
            }
            else{
               modelFinal.put(Mdl_Col_aprodutos.per_dif_precos, "0");
            }
            
            if(ts_principais_permissoes_n_apr_permite_venda_fracionada.isSelected())
            {
               modelFinal.put(Mdl_Col_aprodutos.n_apr_permite_venda_fracionada, "1");
            }
            else{
               modelFinal.put(Mdl_Col_aprodutos.n_apr_permite_venda_fracionada, "0");
            }
            
            if(ts_principais_permissoes_i_apr_permite_venda_zerada.isSelected())
            {
               modelFinal.put(Mdl_Col_aprodutos.i_apr_permite_venda_zerada, "1");
            }
            else{
               modelFinal.put(Mdl_Col_aprodutos.i_apr_permite_venda_zerada, "0");
            }
            
            if(ts_principais_permissoes_cperaltvenda.isSelected())
            {
               modelFinal.put(Mdl_Col_aprodutos.cperaltvenda , "1");
            }
            else{
               modelFinal.put(Mdl_Col_aprodutos.cperaltvenda , "0");
            }
            
            if(ts_principais_permissoes_i_apr_exige_evento.isSelected())
            {
               modelFinal.put(Mdl_Col_aprodutos.i_apr_exige_evento , "1");
            }
            else{
               modelFinal.put(Mdl_Col_aprodutos.i_apr_exige_evento , "0");
            }
            
            // Stores the value of the selected combo item: "0", "2" or "1", as added in
            // iniciarComponentes.
            modelFinal.put(Mdl_Col_aprodutos.tip_lab_loja, cb_fotografia_lojaLaboratorio.getSelectedValue());
            
            if(chb_agropecuaria_exige_receituario_i_apr_exige_receituario.isSelected()){
                modelFinal.put(Mdl_Col_aprodutos.i_apr_exige_receituario, "1");
            }
            else{
                 modelFinal.put(Mdl_Col_aprodutos.i_apr_exige_receituario, "0");
            }
            
            // Copia a foto para a pasta de imagens quando ela ainda não está lá
            String caminhoFoto = tf_foto_arquivo.getValor();
            if(caminhoFoto != null && !caminhoFoto.isEmpty()){
                // The destination is the TROLL_IMAGEM folder plus the file name of the source.
                // When the path already equals that destination, nothing is copied and cfotproduto
                // is not put into the model.
                String caminhoSaida = DirPath.TROLL_IMAGEM.getCaminhoAbsoluto() + File.separator + new File(caminhoFoto).getName();
                if(!caminhoFoto.equals(caminhoSaida)){
                    try {
                        FileInputStream inputStream = new FileInputStream(caminhoFoto);
                        FileOutputStream outputStream = new FileOutputStream(caminhoSaida);
                        FileChannel origem = inputStream.getChannel();
                        FileChannel destino = outputStream.getChannel();
                        // transferTo copies the whole file channel to channel, starting at
                        // position 0 for origem.size() bytes.
                        origem.transferTo(0, origem.size(), destino);
                        inputStream.close();
                        outputStream.close();
                        // Backslashes are stored as forward slashes. onUpdate turns them back into
                        // backslashes for display.
                        modelFinal.put(Mdl_Col_aprodutos.cfotproduto, caminhoSaida.replace("\\","/"));
                    } catch (FileNotFoundException ex) {
                        
                    } catch (IOException ex) {
                        // Any other I/O failure during the copy is rethrown unchecked, carrying
                        // only its message.
                        throw new RuntimeException(ex.getMessage());
                    }
                }
            }
            else{
                // An empty path field clears the stored photo.
                modelFinal.put(Mdl_Col_aprodutos.cfotproduto, "");
            }
            
            // On insert the update audit columns start with operator 0 and an empty user.
            // cdtatuproduto is written only on edit, with today's date.
            if (isInsert) {
                modelFinal.put(Mdl_Col_aprodutos.copatuproduto, 0);
                modelFinal.put(Mdl_Col_aprodutos.cusatuproduto, "");
            } else {
                modelFinal.put(Mdl_Col_aprodutos.cdtatuproduto, DataWrapper.getDataAtualToString());
                modelFinal.put(Mdl_Col_aprodutos.copatuproduto, Globais.getString(Glo.OPERADOR));
                modelFinal.put(Mdl_Col_aprodutos.cusatuproduto, Globais.getString(Glo.USUARIO));
            }
            // IAT e IPPT vazios passam a "T"
            if(modelFinal.get(Mdl_Col_aprodutos.s_apr_iat).isEmpty()){
                modelFinal.put(Mdl_Col_aprodutos.s_apr_iat, "T");
            }
            if(modelFinal.get(Mdl_Col_aprodutos.s_apr_ippt).isEmpty()){
                modelFinal.put(Mdl_Col_aprodutos.s_apr_ippt, "T");
            }
            return modelFinal;
        }

    /**
     * Both plain show methods throw at once. Callers must open this form through
     * showAndWaitRetorno, which sets the mode and loads the data first.
     */
    @Deprecated
    @Override
    public void show() {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.produtos.CadastroProdutoController.show()");
    }
    
    @Deprecated
    public void showAndWait(int codigo) {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.produtos.CadastroProdutoController.showAndWait()");
    }
    
    /**
     * Opens the form modally and returns codRetorno once it closes. A code above zero edits that
     * product; zero or less starts an insert. An optional first parameter, which must be a
     * Boolean, sets abrirCadastroGrade. The code goes into the bundle as cod_produto, and the
     * minimum/ideal stock notification is created before the window blocks. The value returned
     * stays 0 unless a save path called setCodigo.
     */
    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        // Example: showAndWaitRetorno(0, true) opens an insert. If
        // i_par_permite_cad_preco_qtd_inc_prod is 1 and a combination is marked, saving then opens
        // the price-by-grade screen. A non-Boolean first argument throws ClassCastException.
        this.abrirCadastroGrade = parametros != null && parametros.length > 0 ? (boolean) parametros[0] : false;
        
        if (codigo > 0) {
            isInsert = false;
            onUpdate(codigo);
        } else {
            isInsert = true;
            onInsert();
        }
        
        getBundle().put("cod_produto", codigo);
        try {
            // A failure while creating the notification is shown to the user but does not stop the
            // form from opening.
            Notificacoes.PRODUTO_ESTOQUE_MINIMO_IDEAL.criar(this);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        
        super.showAndWait();
        
        return codRetorno;
    }
    
    /**
     * Cancel and Escape close through close(true). After a successful save, handleSalvar calls
     * super.close() directly instead.
     */
    @Override
    public void close() {
        super.close(true);
    }
       
    /**
     * Returns false, after telling the user, when the i_par_permite_cadastrar_produtos parameter
     * is 0. Any other value allows product registration.
     */
    protected boolean verificacao() {
        if (Globais.getInteger(Glo.i_par_permite_cadastrar_produtos) == 0) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Usuário não possui permissão para cadastrar produtos.");
            return false;
        }
        
        return true;
    }
      
    /**
     * Binds each button to its handler and keyboard shortcuts: F5 saves, and F12 or Escape
     * cancels. The per-company taxation buttons are inline lambdas that change only
     * tb_adicionais_prodtribempresa and listaItensProdTribEmpresaExcluidos. Nothing reaches the
     * database until the save.
     */
    @Override
    protected void iniciarBotoes() {
        // Atalhos iniciais
        addButton(btn_salvar, this::handleSalvar, KeyCode.F5);
        addButton(btn_cancelar, this::close, KeyCode.F12, KeyCode.ESCAPE);
        addButton(btn_grade_adicionar, this::handleGrade_adicionar_grade);
        
        // Atalhos Principais
        addButton(btn_principaisCest, this::handleCest);
        addButton(btn_principaisTributacaoIncluir, this::handleIncluirTributacao);
        addButton(btn_principaisTributacaoAlterar, this::handleAlterarTributacao);
        addButton(btn_principaisTributacaoExcluir, this::handleExcluirTributacao);

        // Atalhos Forma Preço
        addButton(btn_forma_preco_tabelaPrecos, this::handleTabelaPrecos);
        addButton(btn_forma_preco_formaPreco, this::handleFormaPreco);
        
        // Atalhos Grade
        addButton(btn_grade_remover, this::handleGrade_remover_grade);
        addButton(btn_opcgrade_tudo, this::handleOpcGrade_tudo);
        
        // Atalhos Foto
        addButton(btn_foto_foto, this::handleFoto);
        
        // Atalhos Adicionais
        addButton(btn_adicionais_codigoNfe, this::handleCodigoNFE);
        addButton(btn_adicionais_codEmpresa, this::handleCodigoEmpresa);
        addButton(btn_adicionais_garantiaIncluir, this::handleAdicionais_garantiaIncluir);
        addButton(btn_adicionais_garantiaAlterar, this::handleAdicionais_garantiaAlterar);
        addButton(btn_adicionais_garantiaExcluir, this::handleAdicionais_garantiaExcluir);
        // The dialog receives the current rows so it can check them. The row it returns, if any,
        // is appended and selected. Rows added this way are later inserted by
        // insereAtualizaTributacaoPorEmpresa.
        addButton(btn_incluirProdTribEmpresa, () -> {
            CadastroIcmsEmpresaController cadastroIcms = 
                    setTela(CadastroIcmsEmpresaController.class, stage, false);
            cadastroIcms.showAndWaitRetorno(tb_adicionais_prodtribempresa.getItems(), null);
            if (cadastroIcms.getItemRetorno() != null) {
                tb_adicionais_prodtribempresa.getItems().add(cadastroIcms.getItemRetorno());
                tb_adicionais_prodtribempresa.getSelectionModel().selectLast();
            }
        });
        // The dialog edits the selected model in place, so only a table refresh follows. On save
        // the row is recognised as changed through its alterado flag.
        addButton(btn_alterarProdTribEmpresa, () -> {
            if (tb_adicionais_prodtribempresa.getItem() == null) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            } else {
                CadastroIcmsEmpresaController cadastroIcms = 
                        setTela(CadastroIcmsEmpresaController.class, stage, false);
                cadastroIcms.showAndWaitRetorno(tb_adicionais_prodtribempresa.getItems(), 
                        tb_adicionais_prodtribempresa.getItem());
                tb_adicionais_prodtribempresa.refresh();
            }
        });
        // Removal asks for confirmation. A stored row, with a code other than "0", is remembered
        // so it can be deleted on save. A row added in this session was never stored and is simply
        // dropped from the table.
        addButton(btn_excluirProdTribEmpresa, () -> {
            if (tb_adicionais_prodtribempresa.getItem() == null) {
                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait(TipoMensagem.NADA_SELECIONADO);
            } else if (MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(TipoMensagem.EXCLUIR.getMensagem(), TipoBotao.SIM, TipoBotao.NAO) == TipoBotao.SIM) {
                if (!tb_adicionais_prodtribempresa.getItem().get(Mdl_Col_prodtribempresa.i_pte_codigo)
                        .equals("0")) {
                    if (listaItensProdTribEmpresaExcluidos == null) {
                        listaItensProdTribEmpresaExcluidos = new ArrayList<>(); 
                    }
                    listaItensProdTribEmpresaExcluidos.add(tb_adicionais_prodtribempresa.getItem()
                            .get(Mdl_Col_prodtribempresa.i_pte_codigo));
                }
                tb_adicionais_prodtribempresa.getItems().remove(tb_adicionais_prodtribempresa.getItem());
                tb_adicionais_prodtribempresa.refresh();
            }
        });
        addButton(btn_produtoKit, this::handleProdutosKit);
        addButton(btn_produtoIndiceTecnico, this::handleIndicesTecnicos);
    }

    /**
     * Sets formatting, default values and the two-way link between the two sale price fields.
     * Lookup codes start at 0, decimal fields at 0.0 and text fields empty. The price-formation
     * date starts at today, and the company field at the current company. The audit fields are
     * blanked and disabled.
     */
    @Override
    protected void iniciarTextFields () {

    	// Eventos
    	tf_fotografia_venda0_CPVeProduto.setOnAction(evt -> onFotografiaAction(evt));
    	tf_fotografia_venda0_CPVeProduto.focusedProperty().addListener((obs, oldVal, newVal) ->
        	onFotografiaFocusChanged(obs, oldVal, newVal)
        );
    	
    	tf_forma_preco_venda_CPVeProduto.setOnAction(evt -> onFormaPrecoAction(evt));
    	tf_forma_preco_venda_CPVeProduto.focusedProperty().addListener((obs, oldVal, newVal) ->
        	onFormaPrecoFocusChanged(obs, oldVal, newVal)
        );
    	
// ↓ Definindo Formatacoes ↓

        // Adicionais - Formatação de Campos
    	tf_adicionais_s_apr_cnpj_relevante.setFormatacao(Formatacao.CNPJ);
        // The second argument is the number of decimal places. Stock fields use 3 for ideal and
        // minimum and 4 for the other two. Money and percentages use 4 and the conversion factor
        // uses 5, while the packaging, kg/m² and consumption fields use 2.
        tf_dados_tecnicos_n_apr_qtd_embalagem.setFormatacao(Formatacao.VALOR, 2); // Dados Tecnicos
        tf_dados_tecnicos_n_apr_kgm2.setFormatacao(Formatacao.VALOR, 2);
        tf_dados_tecnicos_n_apr_consumo_metor.setFormatacao(Formatacao.VALOR, 2);
        
        tf_adicionais_n_apr_valor_partida.setFormatacao(Formatacao.VALOR, 2);
        tf_principais_ceidproduto.setFormatacao(Formatacao.VALOR, 3);
        tf_principais_cpelproduto.setFormatacao(Formatacao.VALOR, 4);
        tf_principais_cminproduto.setFormatacao(Formatacao.VALOR, 3);
        tf_principais_cpebproduto.setFormatacao(Formatacao.VALOR, 4);
        
        tf_principaisUltimaCompra.setFormatacao(Formatacao.DATA_PARA_DD_MM_AAAA);
        tf_principaisUltimaVenda.setFormatacao(Formatacao.DATA_PARA_DD_MM_AAAA);
        
// ↓ Foto e comissão ↓
        tf_fotografia_n_pro_perc_comissao.setFormatacao(Formatacao.VALOR, 4);
        tf_fotografia_comissao0_n_pro_comissaofot.setFormatacao(Formatacao.VALOR, 4);
        tf_fotografia_venda0_CPVeProduto.setFormatacao(Formatacao.VALOR, 4);
        
        tf_fotografia_comissao1_n_pro_valor_n1.setFormatacao(Formatacao.VALOR, 4);
        tf_fotografia_venda1_n_pro_valor_ven1.setFormatacao(Formatacao.VALOR, 4);
        
        tf_fotografia_comissao2_n_pro_valor_n2.setFormatacao(Formatacao.VALOR, 4);
        tf_fotografia_venda2_n_pro_valor_ven2.setFormatacao(Formatacao.VALOR, 4);
        
        tf_fotografia_comissao3_n_pro_valor_n3o_valor_n3.setFormatacao(Formatacao.VALOR, 4);
        tf_fotografia_venda3_n_pro_valor_ven3.setFormatacao(Formatacao.VALOR, 4);
        
        tf_fotografia_comissao4_n_pro_valor_n4.setFormatacao(Formatacao.VALOR, 4);
        tf_fotografia_venda4_n_pro_valor_ven4.setFormatacao(Formatacao.VALOR, 4);
        
        tf_fotografia_comissao5_n_pro_valor_n5.setFormatacao(Formatacao.VALOR, 4);
        tf_fotografia_venda5_n_pro_valor_ven5.setFormatacao(Formatacao.VALOR, 4);
        
        tf_fotografia_comissao6_n_pro_valor_n6.setFormatacao(Formatacao.VALOR, 4);
        tf_fotografia_venda6_n_pro_valor_ven6.setFormatacao(Formatacao.VALOR, 4);
        
        tf_fotografia_comissao7_n_pro_valor_n7.setFormatacao(Formatacao.VALOR, 4);
        tf_fotografia_venda7_n_pro_valor_ven7.setFormatacao(Formatacao.VALOR, 4);
        
        tf_fotografia_comissao8_n_pro_valor_n8.setFormatacao(Formatacao.VALOR, 4);
        tf_fotografia_venda8_n_pro_valor_ven8.setFormatacao(Formatacao.VALOR, 4);
        
        tf_fotografia_comissao9_n_pro_valor_n9.setFormatacao(Formatacao.VALOR, 4);
        tf_fotografia_venda9_n_pro_valor_ven9.setFormatacao(Formatacao.VALOR, 4);
        
        tf_fotografia_comissao10_n_pro_valor_n10.setFormatacao(Formatacao.VALOR, 4);
        tf_fotografia_venda10_n_pro_valor_ven10.setFormatacao(Formatacao.VALOR, 4);
        
// ↓ Formacao Preco ↓
        tf_forma_preco_nota_entrada_n_apr_valor_nota_entrada.setFormatacao(Formatacao.VALOR, 4);
        tf_forma_preco_valor_desconto_n_apr_valor_desctos.setFormatacao(Formatacao.VALOR, 4);
        tf_forma_preco_desconto_n_apr_perc_desctos.setFormatacao(Formatacao.VALOR, 4);
        
        tf_forma_preco_preco_compra_CPcoProduto.setFormatacao(Formatacao.VALOR, 4);
        tf_forma_preco_valor_ipi_compra_n_apr_valor_ipi_compra.setFormatacao(Formatacao.VALOR, 4);
        tf_forma_preco_valor_ipi_compra_n_apr_perc_ipi_compra.setFormatacao(Formatacao.VALOR, 4);

        tf_forma_preco_desp_acessorias_n_apr_valor_desp_aces.setFormatacao(Formatacao.VALOR, 4);
        tf_forma_preco_desp_acessorias_n_apr_perc_desp_aces.setFormatacao(Formatacao.VALOR, 4);

        tf_forma_preco_valor_frete_n_apr_valor_frete.setFormatacao(Formatacao.VALOR, 4);

        tf_forma_preco_valor_seguro_n_apr_valor_seguro.setFormatacao(Formatacao.VALOR, 4);
        tf_forma_preco_valor_seguro_n_apr_perc_seguro.setFormatacao(Formatacao.VALOR, 4);

        tf_forma_preco_valor_financeiro_n_apr_valor_financeiro.setFormatacao(Formatacao.VALOR, 4);
        tf_forma_preco_valor_financeiro_n_apr_perc_financeiro.setFormatacao(Formatacao.VALOR, 4);

        tf_forma_preco_valor_icms_n_apr_val_icms_substituicao.setFormatacao(Formatacao.VALOR, 4);
        tf_forma_preco_valor_credito_icms_n_apr_valor_credito_icm.setFormatacao(Formatacao.VALOR, 4);

        tf_forma_preco_custo_medio_n_apr_custo_medio.setFormatacao(Formatacao.VALOR, 4);

        tf_forma_preco_custo_venda_n_apr_valor_custo_venda.setFormatacao(Formatacao.VALOR, 4);
        tf_forma_preco_custo_venda_n_apr_perc_custo_venda.setFormatacao(Formatacao.VALOR, 4);

        tf_forma_preco_valor_lucro_n_apr_valor_lucro.setFormatacao(Formatacao.VALOR, 4);
        tf_forma_preco_valor_lucro_n_apr_perc_lucro.setFormatacao(Formatacao.VALOR, 4);

        tf_forma_preco_venda_lucro_zero_n_apr_valor_lucro_zero.setFormatacao(Formatacao.VALOR, 4);
        
        tf_forma_preco_venda_CPVeProduto.setFormatacao(Formatacao.VALOR, 4);
        tf_forma_preco_preco_padrao_preco_padrao.setFormatacao(Formatacao.VALOR, 4);
        tf_forma_preco_preco_tabela_CValorTabela.setFormatacao(Formatacao.VALOR, 4);
        tf_forma_preco_price_protection_CPriceProtection.setFormatacao(Formatacao.VALOR, 4);
        tf_forma_preco_price_back_CPriceBack.setFormatacao(Formatacao.VALOR, 4);
        tf_forma_preco_custo_aquisicao_CPcuProduto.setFormatacao(Formatacao.VALOR, 4);

        tf_forma_preco_custo_operacional_n_apr_valor_custo_ope.setFormatacao(Formatacao.VALOR, 4);
        tf_forma_preco_custo_operacional_n_apr_perc_custo_ope.setFormatacao(Formatacao.VALOR, 4);

        tf_forma_preco_outros_impostos_n_apr_valor_impostos.setFormatacao(Formatacao.VALOR, 4);
        tf_forma_preco_outros_impostos_n_apr_perc_impostos.setFormatacao(Formatacao.VALOR, 4);

        tf_forma_preco_valor_icms_n_apr_icm_saida.setFormatacao(Formatacao.VALOR, 4);
        tf_forma_preco_valor_icms_n_apr_perc_icm_saida.setFormatacao(Formatacao.VALOR, 4);

        tf_forma_preco_comissao_vendedor_n_apr_comissao_vend.setFormatacao(Formatacao.VALOR, 4);
        tf_forma_preco_comissao_vendedor_n_apr_perc_vend.setFormatacao(Formatacao.VALOR, 4);

        tf_forma_preco_preco_minimo_preco_minimo.setFormatacao(Formatacao.VALOR, 4);
// fim Formacao Preco

        // Adicionais
        tf_adicionais_n_apr_perc_pglp.setFormatacao(Formatacao.VALOR, 4);
        tf_adicionais_n_apr_perc_gas_natural.setFormatacao(Formatacao.VALOR, 4);
        tf_adicionais_n_apr_qtemp_comb.setFormatacao(Formatacao.VALOR, 4);
        tf_adicionais_n_apr_gas_importado.setFormatacao(Formatacao.VALOR, 4);
        tf_adicionais_i_apr_fator_conversao.setFormatacao(Formatacao.VALOR, 5);
        tf_valor_despesa_produto.setFormatacao(Formatacao.REAIS);
        
// ↓ Definindo Valores Default ↓
        tf_principais_ccodproduto.setValor(0);
        tf_principais_i_apr_sequencia.setValor(0);
        tf_principais_clinproduto.setValor(0);
        tf_principais_cmarproduto.setValor(0);
        tf_principais_cgruporduto.setValor(0);
        tf_principais_cdepproduto.setValor(0);
        tf_principais_i_apr_codigo_cor.setValor(0);
        tf_principais_i_apr_codigo_tmat.setValor(0);
        tf_principais_i_apr_codigo_tes.setValor(0);
        tf_principais_ctriproduto.setValor(0);
        
        tf_forma_preco_valor_frete_n_apr_perc_frete.setValor(0);  	//Forma de Preco
        
        this.tf_adicionais_i_apr_codigo_baixa_apr.setValor(0);		// Adicionais
        this.tf_adicionais_i_apr_codigo_cna.setValor(0);			// Adicionais
        this.tf_adicionais_i_apr_codigo_afo.setValor(0);			// Adicionais
        this.tf_adicionais_i_apr_cod_anp.setValor(0);				// Adicionais
        this.tf_adicionais_i_apr_codif.setValor(0);					// Adicionais
        
        this.tf_tot_imp_venda.setValor(0);							// Tot Imp Venda
        
        this.tf_adicionais_i_apr_codigo_naf.setValor(0);
        // The company code defaults to the logged-in company from Globais COD_EMPR. onUpdate never
        // overwrites it.
        this.tf_adicionais_i_apr_codigo_tem.setValor(Globais.getInteger(Glo.COD_EMPR));
        
        tf_principais_ceidproduto.setValor(0.000);
        tf_principais_cpelproduto.setValor(0.0000);
        tf_principais_cminproduto.setValor(0.000);
        tf_principais_cpebproduto.setValor(0.0000);

// ↓ Foto e comissão ↓
        tf_fotografia_n_pro_perc_comissao.setValor(0.0000);
        tf_fotografia_comissao0_n_pro_comissaofot.setValor(0.0000);
        tf_fotografia_venda0_CPVeProduto.setValor(0.0000);
        
        tf_fotografia_comissao1_n_pro_valor_n1.setValor(0.0000);
        tf_fotografia_venda1_n_pro_valor_ven1.setValor(0.0000);
        
        tf_fotografia_comissao2_n_pro_valor_n2.setValor(0.0000);
        tf_fotografia_venda2_n_pro_valor_ven2.setValor(0.0000);
        
        tf_fotografia_comissao3_n_pro_valor_n3o_valor_n3.setValor(0.0000);
        tf_fotografia_venda3_n_pro_valor_ven3.setValor(0.0000);
        
        tf_fotografia_comissao4_n_pro_valor_n4.setValor(0.0000);
        tf_fotografia_venda4_n_pro_valor_ven4.setValor(0.0000);
        
        tf_fotografia_comissao5_n_pro_valor_n5.setValor(0.0000);
        tf_fotografia_venda5_n_pro_valor_ven5.setValor(0.0000);
        
        tf_fotografia_comissao6_n_pro_valor_n6.setValor(0.0000);
        tf_fotografia_venda6_n_pro_valor_ven6.setValor(0.0000);
        
        tf_fotografia_comissao7_n_pro_valor_n7.setValor(0.0000);
        tf_fotografia_venda7_n_pro_valor_ven7.setValor(0.0000);
        
        tf_fotografia_comissao8_n_pro_valor_n8.setValor(0.0000);
        tf_fotografia_venda8_n_pro_valor_ven8.setValor(0.0000);
        
        tf_fotografia_comissao9_n_pro_valor_n9.setValor(0.0000);
        tf_fotografia_venda9_n_pro_valor_ven9.setValor(0.0000);
        
        tf_fotografia_comissao10_n_pro_valor_n10.setValor(0.0000);
        tf_fotografia_venda10_n_pro_valor_ven10.setValor(0.0000);
        
// ↓ Formacao Preco ↓
        tf_forma_preco_nota_entrada_n_apr_valor_nota_entrada.setValor(0.000);
        tf_forma_preco_valor_desconto_n_apr_valor_desctos.setValor(0.000);
        tf_forma_preco_desconto_n_apr_perc_desctos.setValor(0.0000);
        
        tf_forma_preco_preco_compra_CPcoProduto.setValor(0.0);
        tf_forma_preco_valor_ipi_compra_n_apr_valor_ipi_compra.setValor(0.0);
        tf_forma_preco_valor_ipi_compra_n_apr_perc_ipi_compra.setValor(0.0);

        tf_forma_preco_desp_acessorias_n_apr_valor_desp_aces.setValor(0.0);
        tf_forma_preco_desp_acessorias_n_apr_perc_desp_aces.setValor(0.0);

        tf_forma_preco_valor_frete_n_apr_valor_frete.setValor(0.0);

        tf_forma_preco_valor_seguro_n_apr_valor_seguro.setValor(0.0);
        tf_forma_preco_valor_seguro_n_apr_perc_seguro.setValor(0.0);

        tf_forma_preco_valor_financeiro_n_apr_valor_financeiro.setValor(0.0);
        tf_forma_preco_valor_financeiro_n_apr_perc_financeiro.setValor(0.0);

        tf_forma_preco_valor_icms_n_apr_val_icms_substituicao.setValor(0.0);
        tf_forma_preco_valor_credito_icms_n_apr_valor_credito_icm.setValor(0.0);

        tf_forma_preco_custo_medio_n_apr_custo_medio.setValor(0.0);

        tf_forma_preco_custo_venda_n_apr_valor_custo_venda.setValor(0.0);
        tf_forma_preco_custo_venda_n_apr_perc_custo_venda.setValor(0.0);

        tf_forma_preco_valor_lucro_n_apr_valor_lucro.setValor(0.0);
        tf_forma_preco_valor_lucro_n_apr_perc_lucro.setValor(0.0);

        tf_forma_preco_venda_lucro_zero_n_apr_valor_lucro_zero.setValor(0.0);
        
        tf_forma_preco_venda_CPVeProduto.setValor(0.0);
        tf_forma_preco_preco_padrao_preco_padrao.setValor(0.0);
        tf_forma_preco_preco_tabela_CValorTabela.setValor(0.0);
        tf_forma_preco_price_protection_CPriceProtection.setValor(0.0);
        tf_forma_preco_price_back_CPriceBack.setValor(0.0);
        tf_forma_preco_custo_aquisicao_CPcuProduto.setValor(0.0);

        tf_forma_preco_custo_operacional_n_apr_valor_custo_ope.setValor(0.0);
        tf_forma_preco_custo_operacional_n_apr_perc_custo_ope.setValor(0.0);

        tf_forma_preco_outros_impostos_n_apr_valor_impostos.setValor(0.0);
        tf_forma_preco_outros_impostos_n_apr_perc_impostos.setValor(0.0);

        tf_forma_preco_valor_icms_n_apr_icm_saida.setValor(0.0);
        tf_forma_preco_valor_icms_n_apr_perc_icm_saida.setValor(0.0);

        tf_forma_preco_comissao_vendedor_n_apr_comissao_vend.setValor(0.0);
        tf_forma_preco_comissao_vendedor_n_apr_perc_vend.setValor(0.0);

        tf_forma_preco_preco_minimo_preco_minimo.setValor(0.0);
        
     // Dados Técnicos
        tf_dados_tecnicos_n_apr_qtd_embalagem.setValor(0.0);
        tf_dados_tecnicos_n_apr_kgm2.setValor(0.0);
        tf_dados_tecnicos_n_apr_consumo_metor.setValor(0.0);
        tf_adicionais_i_apr_fator_conversao.setValor(0.0);
        // Length is a String field, so its default is the text "0" rather than a number.
        tf_dados_tecnicos_n_apr_comprimento.setValor("0");
        tf_dados_tecnicos_n_apr_largura.setValor(0.0);
        tf_dados_tecnicos_n_apr_altura.setValor(0.0);
        
        tf_adicionais_n_apr_perc_pglp.setValor(0.0);
        tf_adicionais_n_apr_perc_gas_natural.setValor(0.0);
        tf_adicionais_n_apr_gas_importado.setValor(0.0);
        tf_adicionais_n_apr_qtemp_comb.setValor(0.0);
        tf_adicionais_n_apr_valor_partida.setValor(0.0);
        tf_valor_despesa_produto.setValor(0.0);
        
     // ↓ Definindo Valores String VAZIO
        // Principais    
        tf_principais_cantpoduto.setValor("");
		tf_principais_cdesproduto.setValor("");
		tf_principais_s_apr_desc_reduzida.setValor("");
		tf_principais_cbarproduto.setValor("");
		tf_principais_crefporduto.setValor("");
		tf_principais_i_apr_codigo_cnm.setValor("");
		tf_principal_s_apr_cest.setValor("");
		tf_principais_s_opc_prateleira.setValor("");
		tf_principaisUltimaCompra.setValor("");
		tf_principaisUltimaVenda.setValor("");

        // Formacao Preco
		tf_forma_preco_data_formacao_preco_d_apr_data_formacao.setValor(DataWrapper.getDataAtualToString());
        // Agropecuaria
		tf_agropecuaria_principio_ativo_s_apr_principio_ativo.setValor("");
		tf_agropecuaria_nome_comercial_s_apr_nome_comercial.setValor("");
		tf_agropecuaria_classe_toxologica_s_apr_cla_toxologica.setValor("");
		tf_agropecuaria_formulacao_s_apr_formulacao.setValor("");
		tf_agropecuaria_grpo_quimico_s_apr_gru_quimico.setValor("");
		tf_agropecuaria_composição_s_apr_composicao.setValor("");
		tf_agropecuaria_primeiro_socorros_s_apr_primeiros_socorros.setValor("");
		tf_agropecuaria_dosagem_s_apr_dosagem.setValor("");
        
     // Dados Técnicos 	
		tf_dados_tecnicos_s_apr_modulacao.setValor("");
		tf_dados_tecnicos_s_apr_borda.setValor("");
		tf_foto_arquivo.setValor("");
		// Adicionais
		tf_adicionais_s_apr_codigo_lei116.setValor("");
		tf_adicionais_s_apr_cnpj_relevante.setValor("");
		tf_adicionais_s_apr_cod_benef_fiscal.setValor("");
		tf_adicionais_s_apr_desc_anp.setValor("");
		tf_adicionais_pesquisa_garantia.setValor("");
		
		// Auditoria: somente leitura
		tf_auditoria_ccadproduto.setValor("");
		tf_auditoria_atualizacao_cdtatuproduto.setValor("");
		tf_auditoria_chocadproduto.setValor("");
		tf_auditoria_atualizacao_choatuproduto.setValor("");
		tf_auditoria_copcadproduto.setValor("");
		tf_auditoria_atualizacao_copatuproduto.setValor("");
		tf_auditoria_cuscadproduto.setValor("");
		tf_auditoria_atualizacao_cusatuproduto.setValor("");
		
		// The audit fields are disabled, so they only display what carregarInsert or onUpdate put
		// there.
		this.tf_auditoria_ccadproduto.setDisable(true);
		this.tf_auditoria_atualizacao_cdtatuproduto.setDisable(true);
		this.tf_auditoria_chocadproduto.setDisable(true);
		this.tf_auditoria_atualizacao_choatuproduto.setDisable(true);
		this.tf_auditoria_copcadproduto.setDisable(true);
		this.tf_auditoria_atualizacao_copatuproduto.setDisable(true);
		this.tf_auditoria_cuscadproduto.setDisable(true);
		this.tf_auditoria_atualizacao_cusatuproduto.setDisable(true);
    }

    /**
     * Fills the combo boxes and chooses their defaults. Units come from tunidadeproduto ordered by
     * description, with the description used as both label and value. That load is skipped once
     * setProduto has chosen a unit. Changing the image or commission type re-runs habilita, and
     * changing the codification type re-runs controleLei116CNAE.
     */
    @Override
    protected void iniciarComponentes() {
        if (!unidadeSelecionada) {
            cb_principais_cuniproduto.getItems().clear();

            Dao_Select ds = new Dao_Select(Mdl_Tables.tunidadeproduto);
            ds.addOrderBy(Mdl_Col_tunidadeproduto.d_tun_descricao, Tipo_Ordem.ORDEM_ASC);
            try {
                // A failed unit query is shown to the user, and the unit combo stays empty.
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
        // Index 2 is the third item of ItemComboboxProduzidoEscalaRelevante. verificarCampos
        // requires a valid CNPJ only while the NAO item is chosen.
        cb_adicionais_s_apr_escala_relevante.getSelectionModel().select(2);

        cb_fotografia_imagem.getItems().addAll(ItemComboboxImagem.values());
        cb_fotografia_imagem.getSelectionModel().select(0);
        cb_fotografia_imagem.setAction(this::habilita);

        cb_fotografia_i_pro_tipo_comissao.getItems().addAll(ItemComboboxTipoComissao.values());
        cb_fotografia_i_pro_tipo_comissao.getSelectionModel().select(0);
        cb_fotografia_i_pro_tipo_comissao.setAction(this::habilita);

        cb_fotografia_i_pro_tipo_cobranca.getItems().addAll(ItemComboboxTipoCobranca.values());
        cb_fotografia_i_pro_tipo_cobranca.getSelectionModel().select(0);

        // Labels are added in a different order from their values: the second entry stores "2" and
        // the third stores "1". selectValue picks by value, so "0" selects Loja.
        cb_fotografia_lojaLaboratorio.add("Loja", "0");
        cb_fotografia_lojaLaboratorio.add("Laboratório Revelação", "2");
        cb_fotografia_lojaLaboratorio.add("Laboratório Digital (Cópias)", "1");
        cb_fotografia_lojaLaboratorio.selectValue("0");
    }

    /**
     * Binds table columns to model columns. The taxation table gets handlePrincipaisTributacao as
     * its loader. The grade tables use the cell factories and listeners defined near the end of
     * the class, and a double click on tb_opcGrade toggles a combination.
     */
    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_principais_tributacao_col_i_cst_codigo_apr, Mdl_Col_cstestado.i_cst_codigo_apr);
        CustomTableView.setCol(tb_principais_tributacao_col_s_cst_uf, Mdl_Col_cstestado.s_cst_uf);
        CustomTableView.setCol(tb_principais_tributacao_col_s_cst_cst, Mdl_Col_cstestado.s_cst_cst);
        CustomTableView.setCol(tb_principais_tributacao_col_s_cst_cst_consumo, Mdl_Col_cstestado.s_cst_cst_consumo);
        CustomTableView.setCol(tb_principais_tributacao_col_i_cst_csosn_revenda, Mdl_Col_cstestado.i_cst_csosn_revenda);
        CustomTableView.setCol(tb_principais_tributacao_col_i_cst_csosn_consumo, Mdl_Col_cstestado.i_cst_csosn_consumo);
        tb_principais_tributacao.set(this::handlePrincipaisTributacao);

        tb_grade_col_codigo_i_gra_codigo.setCellValueFactory(cellData -> valorColunaCodigoGrade(cellData));
        tb_grade_col_descricao_s_gra_descricao.setCellValueFactory(cellData -> valorColunaDescricaoGrade(cellData));
        tb_grade.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> ouvinteGradeSelecionada(observable, oldValue, newValue));

        tb_opcGrade_col_opcGrade.setCellValueFactory(cellData -> valorColunaOpcGrade(cellData));
        tb_opcGrade_col_marcado.setCellValueFactory(cellData -> valorColunaMarcado(cellData));
        tb_opcGrade.setOnMouseClicked(event -> cliqueTbOpcGrade(event));

        // These columns mix three tables, prodtribempresa, ttributacao and tempresa, matching the
        // joined query in atualizaTabelaProdTribEmpresa.
        CustomTableView.setCol(tb_adicionais_prodtribempresa_i_pte_codigo, Mdl_Col_prodtribempresa.i_pte_codigo);
        CustomTableView.setCol(tb_adicionais_prodtribempresa_cdestributacao, Mdl_Col_ttributacao.cdestributacao);
        CustomTableView.setCol(tb_adicionais_prodtribempresa_cicmtributacao, Mdl_Col_ttributacao.cicmtributacao);
        CustomTableView.setCol(tb_adicionais_prodtribempresa_i_pte_codigo_emp, Mdl_Col_prodtribempresa.i_pte_codigo_emp);
        CustomTableView.setCol(tb_adicionais_prodtribempresa_cfanempresa, Mdl_Col_tempresa.cfanempresa);
        tb_adicionais_prodtribempresa.setAjusteAutomatico();
    }

    /**
     * Builds the model, then writes everything in one transaction: it commits and closes on
     * success, rolls back and shows a message on NoQueryException, and rolls back and rethrows on
     * RuntimeException. After an insert is committed with i_par_permite_cad_preco_qtd_inc_prod
     * equal to 1, it opens a second screen. That is the price-by-grade screen when grades were
     * requested and a combination is marked, otherwise the stock manipulation screen if it is
     * allowed.
     */
    private void handleSalvar() {
        Model produto_final = getModelFinal();

        // Read before saving, while the marks are still in place. Only the insert path uses it.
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
                            // codRetorno already holds the parent product's code here, because
                            // handleInsert ends by setting it.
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

                // A database message saying the value is not present in table "ncm" is shown as an
                // error on the NCM field, instead of the raw exception text.
                if (ex.getMessage().contains("não está presente na tabela \"ncm\"")) {
                    Efeito.validaCampo(tf_principais_i_apr_codigo_cnm, "NCM inválido.");
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("NCM inválido.", new TipoBotao[0]);
                } else {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                }
            } catch (RuntimeException ex) {
                Conexao.rollback();
                // Unchecked exceptions also roll back before being rethrown, including SQL errors
                // that the insert helpers wrap in RuntimeException.
                throw ex;
            }
        }
    }

    /**
     * Lets the user choose an image and shows it at once. The chosen path is copied into the image
     * folder only later, by getModelFinal during the save. Cancelling the chooser changes nothing.
     */
    private void handleFoto() {
        bloquearChooser = true;
        FileChooser chooser = new FileChooser();
        // The filter lists only the upper-case patterns *.PNG, *.JPG and *.JPEG.
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Arquivo de Imagem", "*.PNG", "*.JPG", "*.JPEG"));
        File file = chooser.showOpenDialog(stage);
        if (file != null) {
            File foto = new File(file.getAbsolutePath());
            tf_foto_arquivo.setValor(foto.toString());
            iv_foto_cfotproduto.setImage(new Image(foto.toURI().toString()));
        }
    }

    /**
     * Opens the NF-e additions table. Nothing it selects is read back into a field here.
     */
    private void handleCodigoNFE() {
        TabelaAdicoesNFEController controller = setTela(TabelaAdicoesNFEController.class, stage, false);
        controller.showAndWait();
    }

    private void handleCodigoEmpresa() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_IMPLEMENTADO);
    }

    /**
     * Insert mode. produto_inicial becomes an empty aprodutos model, so the grade buttons,
     * taxation dialogs and grade checks that read it have a model. Then the defaults are applied,
     * the photography fields are enabled or disabled, the Lei 116/CNAE pair is set, and the
     * list-price switch starts on.
     */
    private void onInsert() {
        produto_inicial = new Model(Mdl_Tables.aprodutos);
        carregarInsert();
        habilita();
        controleLei116CNAE();

        ts_principais_permissoes_clistaprecos.setSelected(true);
    }

    // Loads the product with the given code and fills every tab of the form with its data.
    private void onUpdate(int codigo) {
        // get(0) throws IndexOutOfBoundsException when no product has this code, and a query
        // failure is wrapped in RuntimeException. In either case the form is not filled.
        try {
            Dao_Select ds = new Dao_Select(Mdl_Tables.aprodutos);
            ds.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, codigo);
            this.produto_inicial = ds.select().get(0);
        } catch (NoQueryException ex) {
            throw new RuntimeException(ex.getMessage());
        }

        cb_adicionais_i_apr_inativa_produto_cp.selectValue(produto_inicial.getInteger(Mdl_Col_aprodutos.i_apr_inativa_produto_cp));

        // Each combo falls back to a fixed default when the stored value is null or empty: image
        // NAO, commission VALOR, charge CONFORME_QTD, type PRODUTO, situation ATIVO, IAT
        // TRUNCAMENTO, IPPT TERCEIROS, inactivate NAO.
        if (produto_inicial.get(Mdl_Col_aprodutos.imagem) != null && !produto_inicial.get(Mdl_Col_aprodutos.imagem).isEmpty()) {
            cb_fotografia_imagem.selectValue(produto_inicial.getInteger(Mdl_Col_aprodutos.imagem));
        } else {
            cb_fotografia_imagem.setValue(ItemComboboxImagem.NAO);
        }
        if (produto_inicial.get(Mdl_Col_aprodutos.i_pro_tipo_comissao) != null && !produto_inicial.get(Mdl_Col_aprodutos.i_pro_tipo_comissao).isEmpty()) {
            cb_fotografia_i_pro_tipo_comissao.selectValue(produto_inicial.getInteger(Mdl_Col_aprodutos.i_pro_tipo_comissao));
        } else {
            cb_fotografia_i_pro_tipo_comissao.setValue(ItemComboboxTipoComissao.VALOR);
        }
        if (produto_inicial.get(Mdl_Col_aprodutos.i_pro_tipo_cobranca) != null && !produto_inicial.get(Mdl_Col_aprodutos.i_pro_tipo_cobranca).isEmpty()) {
            cb_fotografia_i_pro_tipo_cobranca.selectValue(produto_inicial.getInteger(Mdl_Col_aprodutos.i_pro_tipo_cobranca));
        } else {
            cb_fotografia_i_pro_tipo_cobranca.setValue(ItemComboboxTipoCobranca.CONFORME_QTD);
        }
        if (produto_inicial.get(Mdl_Col_aprodutos.ctipproduto) != null && !produto_inicial.get(Mdl_Col_aprodutos.ctipproduto).isEmpty()) {
            cb_principais_ctipproduto.selectValue(produto_inicial.getInteger(Mdl_Col_aprodutos.ctipproduto));
        } else {
            cb_principais_ctipproduto.setValue(ItemComboboxTipoProduto.PRODUTO);
        }
        // The unit is matched by value. A stored unit missing from the combo leaves the selection
        // that iniciarComponentes made.
        if (produto_inicial.get(Mdl_Col_aprodutos.cuniproduto) != null) {
            cb_principais_cuniproduto.getItems().stream()
                    .filter((item) -> (item.getValue().equals(produto_inicial.get(Mdl_Col_aprodutos.cuniproduto))))
                    .forEachOrdered((item) -> {
                        cb_principais_cuniproduto.setValue(item);
                    });
        }
        if (produto_inicial.get(Mdl_Col_aprodutos.csitproduto) != null && !produto_inicial.get(Mdl_Col_aprodutos.csitproduto).isEmpty()) {
            cb_principais_csitproduto.selectValue(produto_inicial.getInteger(Mdl_Col_aprodutos.csitproduto));
        } else {
            cb_principais_csitproduto.setValue(ItemComboboxSituacaoProduto.ATIVO);
        }
        if (produto_inicial.get(Mdl_Col_aprodutos.s_apr_iat) != null && !produto_inicial.get(Mdl_Col_aprodutos.s_apr_iat).isEmpty()) {
            cb_adicionais_s_apr_iat.selectValue(produto_inicial.get(Mdl_Col_aprodutos.s_apr_iat));
        } else {
            cb_adicionais_s_apr_iat.setValue(ItemComboboxTipoArredondamento.TRUNCAMENTO);
        }
        if (produto_inicial.get(Mdl_Col_aprodutos.s_apr_ippt) != null && !produto_inicial.get(Mdl_Col_aprodutos.s_apr_ippt).isEmpty()) {
            cb_adicionais_s_apr_ippt.selectValue(produto_inicial.get(Mdl_Col_aprodutos.s_apr_ippt));
        } else {
            cb_adicionais_s_apr_ippt.setValue(ItemComboboxTipoProducao.TERCEIROS);
        }
        if (produto_inicial.get(Mdl_Col_aprodutos.i_apr_inativa_produto_cp) != null && !produto_inicial.get(Mdl_Col_aprodutos.i_apr_inativa_produto_cp).isEmpty()) {
            cb_adicionais_i_apr_inativa_produto_cp.selectValue(produto_inicial.getInteger(Mdl_Col_aprodutos.i_apr_inativa_produto_cp));
        } else {
            cb_adicionais_i_apr_inativa_produto_cp.setValue(ItemComboboxSimNao.NAO);
        }
        tf_principais_ccodproduto.setValor(produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto));
        tf_principais_cpebproduto.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.cpebproduto));
        tf_principais_cantpoduto.setValor(produto_inicial.get(Mdl_Col_aprodutos.cantpoduto));
        tf_principais_i_apr_sequencia.setValor(produto_inicial.getInteger(Mdl_Col_aprodutos.i_apr_sequencia));
        tf_principais_cdesproduto.setValor(produto_inicial.get(Mdl_Col_aprodutos.cdesproduto));
        tf_principais_s_apr_desc_reduzida.setValor(produto_inicial.get(Mdl_Col_aprodutos.s_apr_desc_reduzida));
        tf_principais_crefporduto.setValor(produto_inicial.get(Mdl_Col_aprodutos.crefporduto));
        tf_principais_cbarproduto.setValor(produto_inicial.get(Mdl_Col_aprodutos.cbarproduto));
        tf_principais_clinproduto.setValor(produto_inicial.getInteger(Mdl_Col_aprodutos.clinproduto));
        // getChamaBanco is called right after setValor on every code field that init registered
        // with a TipoHandle.
        tf_principais_clinproduto.getChamaBanco();
        tf_principais_cmarproduto.setValor(produto_inicial.getInteger(Mdl_Col_aprodutos.cmarproduto));
        tf_principais_cmarproduto.getChamaBanco();
        tf_principais_cgruporduto.setValor(produto_inicial.getInteger(Mdl_Col_aprodutos.cgruporduto));
        tf_principais_cgruporduto.getChamaBanco();
        tf_principais_cdepproduto.setValor(produto_inicial.getInteger(Mdl_Col_aprodutos.cdepproduto));
        tf_principais_cdepproduto.getChamaBanco();
        tf_principais_i_apr_codigo_cor.setValor(produto_inicial.getInteger(Mdl_Col_aprodutos.i_apr_codigo_cor));
        tf_principais_i_apr_codigo_cor.getChamaBanco();
        tf_principais_i_apr_codigo_tmat.setValor(produto_inicial.getInteger(Mdl_Col_aprodutos.i_apr_codigo_tmat));
        tf_principais_i_apr_codigo_tmat.getChamaBanco();
        tf_principais_i_apr_codigo_tes.setValor(produto_inicial.getInteger(Mdl_Col_aprodutos.i_apr_codigo_tes));
        tf_principais_i_apr_codigo_tes.getChamaBanco();
        ta_principais_ccplproduto.setText(produto_inicial.get(Mdl_Col_aprodutos.ccplproduto));
        tf_principais_ceidproduto.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.ceidproduto));
        tf_principais_cminproduto.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.cminproduto));
        tf_principais_cpelproduto.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.cpelproduto));
        // The last purchase and sale dates come from MetodosSql lookups by product code. They are
        // only displayed; getModelFinal does not save them.
        tf_principaisUltimaCompra.setValor(MetodosSql.getDataUltimaCompra(produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto)));
        tf_principaisUltimaVenda.setValor(MetodosSql.getDataUltimaVenda(produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto)));
        tf_principais_ctriproduto.setValor(produto_inicial.getInteger(Mdl_Col_aprodutos.ctriproduto));
        tf_principais_ctriproduto.getChamaBanco();
        tf_principais_i_apr_codigo_cnm.setValor(produto_inicial.get(Mdl_Col_aprodutos.i_apr_codigo_cnm));
        tf_principais_i_apr_codigo_cnm.getChamaBanco();
        tf_principal_s_apr_cest.setValor(produto_inicial.get(Mdl_Col_aprodutos.s_apr_cest));
        // Shelf handling applies only when i_tem_empresa_prateleira is non-zero. The parameter
        // holds the company whose opcoes_prod_emp row stores the shelf.
        if (Globais.getInteger(Glo.i_tem_empresa_prateleira) != 0) {
            Dao_Select selectPrateleira = new Dao_Select(Mdl_Tables.opcoes_prod_emp);
            selectPrateleira.addWhere(null, Mdl_Col_opcoes_prod_emp.i_opc_codigo_apr, Tipo_Operacao.IGUAL, produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto));
            selectPrateleira.addWhere(Tipo_Condicao.AND, Mdl_Col_opcoes_prod_emp.i_opc_codigo_tem, Tipo_Operacao.IGUAL, Globais.getInteger(Glo.i_tem_empresa_prateleira));
            try {
                List<Model> listSelect = selectPrateleira.select(new Mdl_Col[]{Mdl_Col_opcoes_prod_emp.s_opc_prateleira});
                if (listSelect.size() > 0) {
                    tf_principais_s_opc_prateleira.setValor(listSelect.get(0).get(Mdl_Col_opcoes_prod_emp.s_opc_prateleira));
                    prateleiraInicial = listSelect.get(0).get(Mdl_Col_opcoes_prod_emp.s_opc_prateleira);
                } else {
                    // With no shelf row, prateleiraInicial becomes empty, so
                    // insereAtualizaPrateleira inserts a row if a shelf is typed.
                    prateleiraInicial = "";
                }
            } catch (NoQueryException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao selecionar prateleira: ", ex);
            }
        }

        // Stored flags must be exactly "0" or "1". Any other value throws RuntimeException out of
        // showAndWaitRetorno before the window opens.
        switch (produto_inicial.get(Mdl_Col_aprodutos.cponestoque)) {
            case "0":
                ts_principais_permissoes_cponestoque.setSelected(false);
                break;
            case "1":
                ts_principais_permissoes_cponestoque.setSelected(true);
                break;
            default:
                throw new RuntimeException("chb_principais_permissoes_cponestoque: VALOR INVALIDO: " + produto_inicial.get(Mdl_Col_aprodutos.cponestoque));
        }
        // The mapping is inverted, matching getModelFinal: "0" turns the switch on and "1" turns
        // it off.
        switch (produto_inicial.get(Mdl_Col_aprodutos.clistaprecos)) {
            case "0":
                ts_principais_permissoes_clistaprecos.setSelected(true);
                break;
            case "1":
                ts_principais_permissoes_clistaprecos.setSelected(false);
                break;
            default:
                throw new RuntimeException("chb_principais_permissoes_clistaprecos: VALOR INVALIDO: " + produto_inicial.get(Mdl_Col_aprodutos.clistaprecos));
        }
        switch (produto_inicial.get(Mdl_Col_aprodutos.per_dif_precos)) {
            case "0":
                ts_principais_permissoes_per_dif_precos.setSelected(false);
                break;
            case "1":
                ts_principais_permissoes_per_dif_precos.setSelected(true);
                break;
            default:
                throw new RuntimeException("chb_principais_permissoes_per_dif_precos: VALOR INVALIDO: " + produto_inicial.get(Mdl_Col_aprodutos.per_dif_precos));
        }
        // These two flags accept a null or empty value and then default to off. The other flags in
        // this group accept only "0" or "1".
        if (produto_inicial.get(Mdl_Col_aprodutos.n_apr_permite_venda_fracionada) != null && !produto_inicial.get(Mdl_Col_aprodutos.n_apr_permite_venda_fracionada).isEmpty()) {
            switch (produto_inicial.get(Mdl_Col_aprodutos.n_apr_permite_venda_fracionada)) {
                case "0":
                    ts_principais_permissoes_n_apr_permite_venda_fracionada.setSelected(false);
                    break;
                case "1":
                    ts_principais_permissoes_n_apr_permite_venda_fracionada.setSelected(true);
                    break;
                default:
                    throw new RuntimeException("chb_principais_permissoes_n_apr_permite_venda_fracionada: VALOR INVALIDO: " + produto_inicial.get(Mdl_Col_aprodutos.n_apr_permite_venda_fracionada));
            }
        } else {
            ts_principais_permissoes_n_apr_permite_venda_fracionada.setSelected(false);
        }
        if (produto_inicial.get(Mdl_Col_aprodutos.i_apr_permite_venda_zerada) != null && !produto_inicial.get(Mdl_Col_aprodutos.i_apr_permite_venda_zerada).isEmpty()) {
            switch (produto_inicial.get(Mdl_Col_aprodutos.i_apr_permite_venda_zerada)) {
                case "0":
                    ts_principais_permissoes_i_apr_permite_venda_zerada.setSelected(false);
                    break;
                case "1":
                    ts_principais_permissoes_i_apr_permite_venda_zerada.setSelected(true);
                    break;
                default:
                    throw new RuntimeException("chb_principais_permissoes_i_apr_permite_venda_zerada: VALOR INVALIDO: " + produto_inicial.get(Mdl_Col_aprodutos.i_apr_permite_venda_zerada));
            }
        } else {
            ts_principais_permissoes_i_apr_permite_venda_zerada.setSelected(false);
        }
        switch (produto_inicial.get(Mdl_Col_aprodutos.cperaltvenda)) {
            case "0":
                ts_principais_permissoes_cperaltvenda.setSelected(false);
                break;
            case "1":
                ts_principais_permissoes_cperaltvenda.setSelected(true);
                break;
            default:
                throw new RuntimeException("chb_principais_permissoes_cperaltvenda: VALOR INVALIDO: " + produto_inicial.get(Mdl_Col_aprodutos.cperaltvenda));
        }
        switch (produto_inicial.get(Mdl_Col_aprodutos.i_apr_exige_evento)) {
            case "0":
                ts_principais_permissoes_i_apr_exige_evento.setSelected(false);
                break;
            case "1":
                ts_principais_permissoes_i_apr_exige_evento.setSelected(true);
                break;
            default:
                throw new RuntimeException("chb_principais_permissoes_i_apr_exige_evento: VALOR INVALIDO: " + produto_inicial.get(Mdl_Col_aprodutos.i_apr_exige_evento));
        }
        tf_fotografia_n_pro_perc_comissao.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_perc_comissao));
        tf_fotografia_comissao0_n_pro_comissaofot.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_comissaofot));
        tf_fotografia_comissao1_n_pro_valor_n1.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_n1));
        tf_fotografia_comissao2_n_pro_valor_n2.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_n2));
        tf_fotografia_comissao3_n_pro_valor_n3o_valor_n3.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_n3));
        tf_fotografia_comissao4_n_pro_valor_n4.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_n4));
        tf_fotografia_comissao5_n_pro_valor_n5.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_n5));
        tf_fotografia_comissao6_n_pro_valor_n6.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_n6));
        tf_fotografia_comissao7_n_pro_valor_n7.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_n7));
        tf_fotografia_comissao8_n_pro_valor_n8.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_n8));
        tf_fotografia_comissao9_n_pro_valor_n9.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_n9));
        tf_fotografia_comissao10_n_pro_valor_n10.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_n10));
        tf_fotografia_venda0_CPVeProduto.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.cpveproduto));
        tf_fotografia_venda1_n_pro_valor_ven1.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_ven1));
        tf_fotografia_venda2_n_pro_valor_ven2.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_ven2));
        tf_fotografia_venda3_n_pro_valor_ven3.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_ven3));
        tf_fotografia_venda4_n_pro_valor_ven4.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_ven4));
        tf_fotografia_venda5_n_pro_valor_ven5.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_ven5));
        tf_fotografia_venda6_n_pro_valor_ven6.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_ven6));
        tf_fotografia_venda7_n_pro_valor_ven7.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_ven7));
        tf_fotografia_venda8_n_pro_valor_ven8.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_ven8));
        tf_fotografia_venda9_n_pro_valor_ven9.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_ven9));
        tf_fotografia_venda10_n_pro_valor_ven10.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_ven10));
        cb_fotografia_lojaLaboratorio.selectValue(produto_inicial.get(Mdl_Col_aprodutos.tip_lab_loja));

        tf_forma_preco_nota_entrada_n_apr_valor_nota_entrada.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_valor_nota_entrada));
        tf_forma_preco_valor_desconto_n_apr_valor_desctos.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_valor_desctos));
        tf_forma_preco_desconto_n_apr_perc_desctos.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_perc_desctos));
        tf_forma_preco_preco_compra_CPcoProduto.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.cpcoproduto));
        tf_forma_preco_valor_ipi_compra_n_apr_valor_ipi_compra.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_valor_ipi_compra));
        tf_forma_preco_valor_ipi_compra_n_apr_perc_ipi_compra.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_perc_ipi_compra));
        tf_forma_preco_desp_acessorias_n_apr_valor_desp_aces.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_valor_desp_aces));
        tf_forma_preco_desp_acessorias_n_apr_perc_desp_aces.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_perc_desp_aces));
        tf_forma_preco_valor_frete_n_apr_valor_frete.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_valor_frete));
        tf_forma_preco_valor_frete_n_apr_perc_frete.setValor(produto_inicial.getInteger(Mdl_Col_aprodutos.n_apr_perc_frete));
        tf_forma_preco_valor_seguro_n_apr_valor_seguro.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_valor_seguro));
        tf_forma_preco_valor_seguro_n_apr_perc_seguro.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_perc_seguro));
        tf_forma_preco_valor_financeiro_n_apr_valor_financeiro.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_valor_financeiro));
        tf_forma_preco_valor_financeiro_n_apr_perc_financeiro.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_perc_financeiro));
        tf_forma_preco_valor_icms_n_apr_val_icms_substituicao.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_val_icms_substituicao));
        tf_forma_preco_valor_credito_icms_n_apr_valor_credito_icm.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_valor_credito_icm));
        tf_forma_preco_custo_aquisicao_CPcuProduto.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.cpcuproduto));
        tf_forma_preco_custo_operacional_n_apr_valor_custo_ope.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_valor_custo_ope));
        tf_forma_preco_custo_operacional_n_apr_perc_custo_ope.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_perc_custo_ope));
        tf_forma_preco_outros_impostos_n_apr_valor_impostos.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_valor_impostos));
        tf_forma_preco_outros_impostos_n_apr_perc_impostos.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_perc_impostos));
        tf_forma_preco_valor_icms_n_apr_icm_saida.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_icm_saida));
        tf_forma_preco_valor_icms_n_apr_perc_icm_saida.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_perc_icm_saida));
        tf_forma_preco_comissao_vendedor_n_apr_comissao_vend.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_comissao_vend));
        tf_forma_preco_comissao_vendedor_n_apr_perc_vend.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_perc_vend));
        tf_forma_preco_preco_minimo_preco_minimo.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.preco_minimo));
        tf_forma_preco_custo_medio_n_apr_custo_medio.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_custo_medio));
        tf_forma_preco_custo_venda_n_apr_valor_custo_venda.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_valor_custo_venda));
        tf_forma_preco_custo_venda_n_apr_perc_custo_venda.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_perc_custo_venda));
        tf_forma_preco_valor_lucro_n_apr_valor_lucro.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_valor_lucro));
        tf_forma_preco_valor_lucro_n_apr_perc_lucro.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_perc_lucro));
        tf_forma_preco_venda_lucro_zero_n_apr_valor_lucro_zero.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_valor_lucro_zero));
        tf_forma_preco_venda_CPVeProduto.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.cpveproduto));
        tf_forma_preco_preco_padrao_preco_padrao.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.preco_padrao));
        tf_forma_preco_preco_tabela_CValorTabela.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.cvalortabela));
        tf_forma_preco_price_protection_CPriceProtection.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.cpriceprotection));
        tf_forma_preco_price_back_CPriceBack.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.cpriceback));
        tf_forma_preco_data_formacao_preco_d_apr_data_formacao.setValor(produto_inicial.get(Mdl_Col_aprodutos.d_apr_data_formacao));

        tf_agropecuaria_principio_ativo_s_apr_principio_ativo.setValor(produto_inicial.get(Mdl_Col_aprodutos.s_apr_principio_ativo));
        tf_agropecuaria_nome_comercial_s_apr_nome_comercial.setValor(produto_inicial.get(Mdl_Col_aprodutos.s_apr_nome_comercial));
        tf_agropecuaria_classe_toxologica_s_apr_cla_toxologica.setValor(produto_inicial.get(Mdl_Col_aprodutos.s_apr_cla_toxologica));
        tf_agropecuaria_formulacao_s_apr_formulacao.setValor(produto_inicial.get(Mdl_Col_aprodutos.s_apr_formulacao));
        tf_agropecuaria_grpo_quimico_s_apr_gru_quimico.setValor(produto_inicial.get(Mdl_Col_aprodutos.s_apr_gru_quimico));
        tf_agropecuaria_composição_s_apr_composicao.setValor(produto_inicial.get(Mdl_Col_aprodutos.s_apr_composicao));
        ta_agropecuaria_sistema_alarme_s_apr_sistema_alarme.setText(produto_inicial.get(Mdl_Col_aprodutos.s_apr_sistema_alarme));
        tf_agropecuaria_primeiro_socorros_s_apr_primeiros_socorros.setValor(produto_inicial.get(Mdl_Col_aprodutos.s_apr_primeiros_socorros));
        ta_agropecuaria_antidotos_tratamento_s_apr_antidotos_tratamento.setText(produto_inicial.get(Mdl_Col_aprodutos.s_apr_antidotos_tratamento));
        tf_agropecuaria_dosagem_s_apr_dosagem.setValor(produto_inicial.get(Mdl_Col_aprodutos.s_apr_dosagem));
        // The prescription flag is read as an integer: 0 unchecks the box, 1 checks it, and any
        // other value throws. A null value leaves the box as it was.
        if (produto_inicial.get(Mdl_Col_aprodutos.i_apr_exige_receituario) != null) {
            switch (produto_inicial.getInteger(Mdl_Col_aprodutos.i_apr_exige_receituario)) {
                case 0:
                    chb_agropecuaria_exige_receituario_i_apr_exige_receituario.setSelected(false);
                    break;
                case 1:
                    chb_agropecuaria_exige_receituario_i_apr_exige_receituario.setSelected(true);
                    break;
                default:
                    throw new RuntimeException("chb_agropecuaria_exige_receituario_i_apr_exige_receituario: VALOR INVALIDO: " + produto_inicial.get(Mdl_Col_aprodutos.i_apr_exige_receituario));
            }
        }

        // Grades are loaded only for a product that is not itself a combination of another, i.e.
        // one with i_apr_codigo_apr 0. setOpcGrade then builds the combination rows and blocks
        // those already stored.
        if (produto_inicial.getInteger(Mdl_Col_aprodutos.i_apr_codigo_apr) == 0) {
            carregarGrade(produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto));
            setOpcGrade();
        }

        tf_dados_tecnicos_s_apr_modulacao.setValor(produto_inicial.get(Mdl_Col_aprodutos.s_apr_modulacao));
        tf_dados_tecnicos_s_apr_borda.setValor(produto_inicial.get(Mdl_Col_aprodutos.s_apr_borda));
        tf_dados_tecnicos_n_apr_qtd_embalagem.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_qtd_embalagem));
        tf_dados_tecnicos_n_apr_kgm2.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_kgm2));
        tf_dados_tecnicos_n_apr_consumo_metor.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_consumo_metor));
        tf_dados_tecnicos_n_apr_comprimento.setValor(produto_inicial.get(Mdl_Col_aprodutos.s_apr_potencia));
        tf_dados_tecnicos_n_apr_largura.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.s_apr_base));
        tf_dados_tecnicos_n_apr_altura.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.s_apr_tensao));

        // Stored paths use forward slashes and are shown with backslashes in the field.
        // getModelFinal converts them back on save.
        produto_inicial.put(Mdl_Col_aprodutos.cfotproduto, produto_inicial.get(Mdl_Col_aprodutos.cfotproduto).replace("/", "\\"));
        tf_foto_arquivo.setValor(produto_inicial.get(Mdl_Col_aprodutos.cfotproduto));
        if (produto_inicial.get(Mdl_Col_aprodutos.cfotproduto) != null) {
            File foto = new File(produto_inicial.get(Mdl_Col_aprodutos.cfotproduto));
            tf_foto_arquivo.setValor(foto.toString());
            iv_foto_cfotproduto.setImage(new Image(foto.toURI().toString()));
        }

        tf_adicionais_i_apr_codigo_baixa_apr.setValor(produto_inicial.getInteger(Mdl_Col_aprodutos.i_apr_codigo_baixa_apr));
        tf_adicionais_i_apr_fator_conversao.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.i_apr_fator_conversao));
        tf_adicionais_i_apr_codigo_naf.setValor(produto_inicial.getInteger(Mdl_Col_aprodutos.i_apr_codigo_naf));
        tf_tot_imp_venda.setValor(produto_inicial.getInteger(Mdl_Col_aprodutos.tot_imp_venda));
        tf_valor_despesa_produto.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_valor_despesa_produto));

        cb_adicionais_s_apr_ippt.selectValue(produto_inicial.get(Mdl_Col_aprodutos.s_apr_ippt));
        cb_adicionais_s_apr_iat.selectValue(produto_inicial.get(Mdl_Col_aprodutos.s_apr_iat));
        cb_adicionais_i_apr_inativa_produto_cp.selectValue(produto_inicial.getInteger(Mdl_Col_aprodutos.i_apr_inativa_produto_cp));
        cb_adicionais_s_apr_operacao.selectValue(produto_inicial.get(Mdl_Col_aprodutos.s_apr_operacao));
        cb_adicionais_i_apr_tipo_codificacao.selectValue(produto_inicial.getInteger(Mdl_Col_aprodutos.i_apr_tipo_codificacao));
        // An empty relevant-scale value keeps the default chosen in iniciarComponentes.
        if (!produto_inicial.get(Mdl_Col_aprodutos.s_apr_escala_relevante).isEmpty()) {
            cb_adicionais_s_apr_escala_relevante.selectValue(produto_inicial.get(Mdl_Col_aprodutos.s_apr_escala_relevante));
        }

        tf_adicionais_i_apr_codigo_cna.setValor(produto_inicial.getInteger(Mdl_Col_aprodutos.i_apr_codigo_cna));
        tf_adicionais_s_apr_codigo_lei116.setValor(produto_inicial.get(Mdl_Col_aprodutos.s_apr_codigo_lei116));
        tf_adicionais_s_apr_cnpj_relevante.setValor(Formatacao.CNPJ.formata(produto_inicial.get(Mdl_Col_aprodutos.s_apr_cnpj_relevante)));
        // The NF-e, scale and FCI switches are on only when the stored text is exactly "1".
        ts_adicionais_i_apr_imprime_grade_nfe.setSelected(produto_inicial.get(Mdl_Col_aprodutos.i_apr_imprime_grade_nfe).equals("1"));
        ts_adicionais_i_apr_imprime_ref_nfe.setSelected(produto_inicial.get(Mdl_Col_aprodutos.i_apr_imprime_ref_nfe).equals("1"));
        ts_adicionais_i_apr_usu_balanca.setSelected(produto_inicial.get(Mdl_Col_aprodutos.i_apr_usu_balanca).equals("1"));
        ts_adicionais_i_apr_produto_fci.setSelected(produto_inicial.get(Mdl_Col_aprodutos.i_apr_produto_fci).equals("1"));
        tf_adicionais_s_apr_cod_benef_fiscal.setValor(produto_inicial.get(Mdl_Col_aprodutos.s_apr_cod_benef_fiscal));
        tf_adicionais_i_apr_codigo_afo.setValor(produto_inicial.getInteger(Mdl_Col_aprodutos.i_apr_codigo_afo));
        tf_adicionais_i_apr_cod_anp.setValor(produto_inicial.getInteger(Mdl_Col_aprodutos.i_apr_cod_anp));
        tf_adicionais_i_apr_codif.setValor(produto_inicial.getInteger(Mdl_Col_aprodutos.i_apr_codif));
        tf_adicionais_s_apr_desc_anp.setValor(produto_inicial.get(Mdl_Col_aprodutos.s_apr_desc_anp));
        tf_adicionais_n_apr_perc_pglp.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_perc_pglp));
        tf_adicionais_n_apr_perc_gas_natural.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_perc_gas_natural));
        tf_adicionais_n_apr_gas_importado.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_gas_importado));
        tf_adicionais_n_apr_qtemp_comb.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_qtemp_comb));
        tf_adicionais_n_apr_valor_partida.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_valor_partida));

        atualizaTabelaProdTribEmpresa();

        tf_auditoria_ccadproduto.setValor(Formatacao.DATA_PARA_DD_MM_AAAA.formata(this.produto_inicial.get(Mdl_Col_aprodutos.cdtcadproduto)));
        tf_auditoria_chocadproduto.setValor(this.produto_inicial.get(Mdl_Col_aprodutos.chocadproduto));
        tf_auditoria_copcadproduto.setValor(this.produto_inicial.get(Mdl_Col_aprodutos.copcadproduto));
        tf_auditoria_cuscadproduto.setValor(this.produto_inicial.get(Mdl_Col_aprodutos.cuscadproduto));
        // The update audit fields show the current date, time, user and operator, which are the
        // values a save would record, not the stored ones.
        tf_auditoria_atualizacao_cdtatuproduto.setValor(Formatacao.DATA_PARA_DD_MM_AAAA.formata(DataWrapper.getDataAtualToString()));
        tf_auditoria_atualizacao_choatuproduto.setValor(Utilitarios.getHoraAtual());
        tf_auditoria_atualizacao_cusatuproduto.setValor(Globais.getString(Glo.USUARIO));
        tf_auditoria_atualizacao_copatuproduto.setValor(Globais.getString(Glo.OPERADOR));

        habilita();
        controleLei116CNAE();
        // The kit and index lists are loaded before the ownership checks, so
        // controlarBotoesKitIndiceTecnico sees them.
        carregarProdutosKit();
        carregarIndicesTecnicos();

        // A product that is a component of another kit, or that another product's technical index
        // lowers, may have no kits, no indexes and no baixa product. Its buttons and fields are
        // disabled and zeroed. The cache fields make each check show its warning only on its first
        // call.
        if (produtoPertenceOutroKit() || produtoPertenceOutroIndice()) {
            btn_produtoIndiceTecnico.setDisable(true);
            btn_produtoKit.setDisable(true);
            tf_adicionais_i_apr_codigo_baixa_apr.setDisable(true);
            btn_selecionaCodigoProdutoBaixa.setDisable(true);
            tf_adicionais_i_apr_fator_conversao.setDisable(true);
            tf_adicionais_i_apr_codigo_baixa_apr.setValor(0);
            tf_adicionais_i_apr_fator_conversao.setValor((double) 0);
        }

        // For an owned product this returns at once, keeping the controls set above. Otherwise it
        // applies the kit/index exclusion rules.
        controlarBotoesKitIndiceTecnico();
    }

    /**
     * Resets the lookup codes to 0 and fills the creation audit fields with today's date, the
     * current time, the user and the operator. It disables the warranty buttons and applies two
     * optional defaults from Globais. The unit comes from i_par_unidade_cad_produto, unless a unit
     * was already chosen. The taxation code comes from i_par_trib_padrao when that parameter is
     * non-zero.
     */
    private void carregarInsert() {
        tf_principais_clinproduto.setValor(0);
        tf_principais_cmarproduto.setValor(0);
        tf_principais_cgruporduto.setValor(0);
        tf_principais_cdepproduto.setValor(0);
        tf_principais_i_apr_codigo_cor.setValor(0);
        tf_principais_i_apr_codigo_tmat.setValor(0);
        tf_principais_i_apr_codigo_tes.setValor(0);
        tf_auditoria_ccadproduto.setValor(Formatacao.DATA_PARA_DD_MM_AAAA.formata(DataWrapper.getDataAtualToString()));
        tf_auditoria_chocadproduto.setValor(Utilitarios.getHoraAtual());
        tf_auditoria_cuscadproduto.setValor(Globais.getString(Glo.USUARIO));
        tf_auditoria_copcadproduto.setValor(Globais.getString(Glo.OPERADOR));
        btn_adicionais_garantiaIncluir.setDisable(true);
        btn_adicionais_garantiaAlterar.setDisable(true);
        btn_adicionais_garantiaExcluir.setDisable(true);
        if (!Globais.getString(Glo.i_par_unidade_cad_produto).isEmpty() && !unidadeSelecionada) {
            for (ItemCombobox<String, String> item : cb_principais_cuniproduto.getItems()) {
                if (item.getValue().equals(Globais.getString(Glo.i_par_unidade_cad_produto))) {
                    cb_principais_cuniproduto.selectValue(item.getValue());
                }
            }
        }
        if (Globais.getInteger(Glo.i_par_trib_padrao) != 0) {
            tf_principais_ctriproduto.setValor(Globais.getInteger(Glo.i_par_trib_padrao));
            tf_principais_ctriproduto.getChamaBanco();
        }
    }

    private void handleTabelaPrecos() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_IMPLEMENTADO);
    }

    private void handleFormaPreco() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_IMPLEMENTADO);
    }

    /**
     * Returns the options of one grade ordered by i_ogr_codigo, so the combinations come out in
     * the same order every time. Query errors become RuntimeException.
     */
    private ArrayList<Model> select_opcGrades(int cod_grade) {
        try {
            Dao_Select ds = new Dao_Select(Mdl_Tables.opc_grade);
            ds.addOrderBy(Mdl_Col_opc_grade.i_ogr_codigo, Tipo_Ordem.ORDEM_ASC);
            ds.addWhere(null, Mdl_Col_opc_grade.i_ogr_codigo_gra, Tipo_Operacao.IGUAL, cod_grade);
            return (ArrayList<Model>) ds.select();
        } catch (NoQueryException ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }

    /**
     * Marks and locks the combinations already stored for this product. It reads
     * s_apr_descricao_grades from the product row and from every row whose parent is this product.
     * Each tb_opcGrade row with the same description is marked and then blocked. The order
     * matters: setMarcado ignores blocked rows, so blocking first would leave them unmarked. On an
     * SQL error the message is shown and no row changes.
     */
    private void verificarOpcGrade(int cod_produto) {
        StringBuilder query = new StringBuilder("SELECT ");
        query.append("s_apr_descricao_grades ");
        query.append("FROM aprodutos ");
        query.append("WHERE (ccodproduto = ? OR i_apr_codigo_apr = ?);");

        ArrayList<String> listaOpcGrades;

        try (PreparedStatement statement = Conexao.get(query)) {
            statement.setObject(1, cod_produto);
            statement.setObject(2, cod_produto);

            OmmegaLog.sql(statement);

            try (ResultSet rs = statement.executeQuery()) {
                listaOpcGrades = new ArrayList<>();
                while (rs.next()) {
                    listaOpcGrades.add(rs.getString("s_apr_descricao_grades"));
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        }

        for (item_OpcGrade opcGrade : tb_opcGrade.getItems()) {
            if (listaOpcGrades.contains(opcGrade.getDescricao())) {
                opcGrade.setMarcado(true);
                opcGrade.setBlock(true);
            }
        }
    }

    // Fills tb_opcGrade with one row per combination of the options of every grade
    private void setOpcGrade() {
        // The rows are rebuilt from scratch, which also drops the previous marks and blocks.
        // verificarOpcGrade restores the stored ones at the end.
        tb_opcGrade.getItems().clear();
        if (!tb_grade.getItems().isEmpty()) {
            int linha = 1;
            ArrayList<ArrayList<Model>> lista = new ArrayList<>();

            for (int i = 0; i < tb_grade.getItems().size(); i++) {
                // linha becomes the product of the option counts: grades with 2 and 3 options give
                // 6 combinations. A grade with no options makes it 0, and no rows are built.
                ArrayList<Model> list = select_opcGrades(tb_grade.getItems().get(i).getInteger(Mdl_Col_grade.i_gra_codigo));

                lista.add(list);
                linha = linha * list.size();
            }

            for (int i = 0; i < linha; i++) {
                tb_opcGrade.getItems().add(new item_OpcGrade());
            }

            int coluna = lista.size();
            int y = 0;
            int qtde = linha;

            // Column c fills grade c. qtde is how many consecutive rows repeat the same option:
            // the previous run length divided by this grade's option count. Example with [S,M] and
            // [Red,Green,Blue]: c=0 gives qtde 3 and rows S,S,S,M,M,M. c=1 gives qtde 1 and cycles
            // Red,Green,Blue twice, so the row at index 4 reads M-Green.
            for (int c = 0; c < coluna && linha > 0; c++) {
                int x = 0, contx = 0;
                qtde = qtde / lista.get(c).size();
                for (int l = 0; l < linha; l++) {
                    // After qtde rows the option index moves on, and past the last option it wraps
                    // to 0. That repeats the pattern inside each run of the earlier grades.
                    if (qtde == contx) {
                        x++;
                        contx = 0;
                        if (x == lista.get(c).size()) {
                            x = 0;
                        }
                    }
                    // y advances once per column, so it always equals c.
                    tb_opcGrade.getItems().get(l).add(lista.get(y).get(x));

                    contx++;
                }
                y++;
            }

            verificarOpcGrade(produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto));
        }
    }

    /**
     * Inserts produto_final as a new aprodutos row and returns the ccodproduto produced for it. It
     * first writes into the caller's model: the grade description ("" for a product without grade)
     * and the parent code (null for a standalone product or the first combination). Because those
     * two values are overwritten on each call, the same model can be reused for every combination.
     */
    private int insertProduto(Model produto_final, String produto_pai, String descricao_grade) throws NoQueryException {

        if (descricao_grade != null) {
            produto_final.put(Mdl_Col_aprodutos.s_apr_descricao_grades, descricao_grade);
        } else {
            produto_final.put(Mdl_Col_aprodutos.s_apr_descricao_grades, "");
        }

        produto_final.put(Mdl_Col_aprodutos.i_apr_codigo_apr, produto_pai);

        Dao_Insert dao_Insert = new Dao_Insert(Mdl_Tables.aprodutos);
        dao_Insert.setPrimaryKey(Mdl_Col_aprodutos.ccodproduto);
        return dao_Insert.insert(produto_final);
    }

    /**
     * Links a product to a grade in grades_produto, taking the key from the seque_grades_produto
     * sequence. The INSERT … SELECT … WHERE NOT EXISTS form makes the call repeatable: calling it
     * twice with the same pair leaves one row. Both codes arrive as strings and are bound as
     * INTEGER. SQL errors become RuntimeException, which handleSalvar rolls back.
     */
    private void insertGradeProduto(String cod_produto, String cod_grade) {
        StringBuilder query = new StringBuilder("INSERT INTO grades_produto (i_grp_codigo, i_grp_codigo_apr, i_grp_codigo_gra)");
        query.append(" SELECT");
        query.append(" nextVal('seque_grades_produto'), ?, ?");

        query.append(" WHERE NOT EXISTS (");
        query.append(" SELECT * FROM grades_produto WHERE i_grp_codigo_apr = ? AND i_grp_codigo_gra = ?");
        query.append(" );");

        try {
            try (PreparedStatement statement = Conexao.get(query)) {
                statement.setObject(1, cod_produto, Types.INTEGER);
                statement.setObject(2, cod_grade, Types.INTEGER);
                statement.setObject(3, cod_produto, Types.INTEGER);
                statement.setObject(4, cod_grade, Types.INTEGER);
                OmmegaLog.sql(statement);
                statement.execute();
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }

    /**
     * The same insert-if-absent pattern as insertGradeProduto, applied to the product/option pair
     * in opc_grade_produto with its own sequence.
     */
    private void insertOpcGradeProduto(String cod_produto, String cod_opc_grade) {

        StringBuilder query = new StringBuilder("INSERT INTO opc_grade_produto (i_ogp_codigo, i_ogp_codigo_apr, i_ogp_codigo_ogr)");
        query.append(" SELECT");
        query.append(" nextVal('seque_opc_grade_produto'), ?, ?");

        query.append(" WHERE NOT EXISTS (");
        query.append(" SELECT * FROM opc_grade_produto WHERE i_ogp_codigo_apr = ? AND i_ogp_codigo_ogr = ?");
        query.append(" );");

        try {
            try (PreparedStatement statement = Conexao.get(query)) {
                statement.setObject(1, cod_produto, Types.INTEGER);
                statement.setObject(2, cod_opc_grade, Types.INTEGER);
                statement.setObject(3, cod_produto, Types.INTEGER);
                statement.setObject(4, cod_opc_grade, Types.INTEGER);
                OmmegaLog.sql(statement);
                statement.execute();
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }

    /**
     * Enables the commission and sale tier fields according to the image and commission type. With
     * image NAO, only the base sale price is editable. With commission type VALOR, all eleven
     * commission and sale tiers are editable but the percentage is not. With any other type, the
     * sale tiers and the percentage are editable and the commission value tiers are not.
     */
    private void habilita() {
        if (cb_fotografia_imagem.getValue() == ItemComboboxImagem.NAO) {
            tf_fotografia_comissao0_n_pro_comissaofot.setDisable(true);
            tf_fotografia_comissao1_n_pro_valor_n1.setDisable(true);
            tf_fotografia_comissao2_n_pro_valor_n2.setDisable(true);
            tf_fotografia_comissao3_n_pro_valor_n3o_valor_n3.setDisable(true);
            tf_fotografia_comissao4_n_pro_valor_n4.setDisable(true);
            tf_fotografia_comissao5_n_pro_valor_n5.setDisable(true);
            tf_fotografia_comissao6_n_pro_valor_n6.setDisable(true);
            tf_fotografia_comissao7_n_pro_valor_n7.setDisable(true);
            tf_fotografia_comissao8_n_pro_valor_n8.setDisable(true);
            tf_fotografia_comissao9_n_pro_valor_n9.setDisable(true);
            tf_fotografia_comissao10_n_pro_valor_n10.setDisable(true);
            tf_fotografia_venda0_CPVeProduto.setDisable(false);
            tf_fotografia_venda1_n_pro_valor_ven1.setDisable(true);
            tf_fotografia_venda2_n_pro_valor_ven2.setDisable(true);
            tf_fotografia_venda3_n_pro_valor_ven3.setDisable(true);
            tf_fotografia_venda4_n_pro_valor_ven4.setDisable(true);
            tf_fotografia_venda5_n_pro_valor_ven5.setDisable(true);
            tf_fotografia_venda6_n_pro_valor_ven6.setDisable(true);
            tf_fotografia_venda7_n_pro_valor_ven7.setDisable(true);
            tf_fotografia_venda8_n_pro_valor_ven8.setDisable(true);
            tf_fotografia_venda9_n_pro_valor_ven9.setDisable(true);
            tf_fotografia_venda10_n_pro_valor_ven10.setDisable(true);
            tf_fotografia_n_pro_perc_comissao.setDisable(true);
        } else if (cb_fotografia_i_pro_tipo_comissao.getValue() == ItemComboboxTipoComissao.VALOR) {
            tf_fotografia_comissao0_n_pro_comissaofot.setDisable(false);
            tf_fotografia_comissao1_n_pro_valor_n1.setDisable(false);
            tf_fotografia_comissao2_n_pro_valor_n2.setDisable(false);
            tf_fotografia_comissao3_n_pro_valor_n3o_valor_n3.setDisable(false);
            tf_fotografia_comissao4_n_pro_valor_n4.setDisable(false);
            tf_fotografia_comissao5_n_pro_valor_n5.setDisable(false);
            tf_fotografia_comissao6_n_pro_valor_n6.setDisable(false);
            tf_fotografia_comissao7_n_pro_valor_n7.setDisable(false);
            tf_fotografia_comissao8_n_pro_valor_n8.setDisable(false);
            tf_fotografia_comissao9_n_pro_valor_n9.setDisable(false);
            tf_fotografia_comissao10_n_pro_valor_n10.setDisable(false);
            tf_fotografia_venda0_CPVeProduto.setDisable(false);
            tf_fotografia_venda1_n_pro_valor_ven1.setDisable(false);
            tf_fotografia_venda2_n_pro_valor_ven2.setDisable(false);
            tf_fotografia_venda3_n_pro_valor_ven3.setDisable(false);
            tf_fotografia_venda4_n_pro_valor_ven4.setDisable(false);
            tf_fotografia_venda5_n_pro_valor_ven5.setDisable(false);
            tf_fotografia_venda6_n_pro_valor_ven6.setDisable(false);
            tf_fotografia_venda7_n_pro_valor_ven7.setDisable(false);
            tf_fotografia_venda8_n_pro_valor_ven8.setDisable(false);
            tf_fotografia_venda9_n_pro_valor_ven9.setDisable(false);
            tf_fotografia_venda10_n_pro_valor_ven10.setDisable(false);
            tf_fotografia_n_pro_perc_comissao.setDisable(true);
        } else {
            tf_fotografia_comissao0_n_pro_comissaofot.setDisable(true);
            tf_fotografia_comissao1_n_pro_valor_n1.setDisable(true);
            tf_fotografia_comissao2_n_pro_valor_n2.setDisable(true);
            tf_fotografia_comissao3_n_pro_valor_n3o_valor_n3.setDisable(true);
            tf_fotografia_comissao4_n_pro_valor_n4.setDisable(true);
            tf_fotografia_comissao5_n_pro_valor_n5.setDisable(true);
            tf_fotografia_comissao6_n_pro_valor_n6.setDisable(true);
            tf_fotografia_comissao7_n_pro_valor_n7.setDisable(true);
            tf_fotografia_comissao8_n_pro_valor_n8.setDisable(true);
            tf_fotografia_comissao9_n_pro_valor_n9.setDisable(true);
            tf_fotografia_comissao10_n_pro_valor_n10.setDisable(true);
            tf_fotografia_venda0_CPVeProduto.setDisable(false);
            tf_fotografia_venda1_n_pro_valor_ven1.setDisable(false);
            tf_fotografia_venda2_n_pro_valor_ven2.setDisable(false);
            tf_fotografia_venda3_n_pro_valor_ven3.setDisable(false);
            tf_fotografia_venda4_n_pro_valor_ven4.setDisable(false);
            tf_fotografia_venda5_n_pro_valor_ven5.setDisable(false);
            tf_fotografia_venda6_n_pro_valor_ven6.setDisable(false);
            tf_fotografia_venda7_n_pro_valor_ven7.setDisable(false);
            tf_fotografia_venda8_n_pro_valor_ven8.setDisable(false);
            tf_fotografia_venda9_n_pro_valor_ven9.setDisable(false);
            tf_fotografia_venda10_n_pro_valor_ven10.setDisable(false);
            tf_fotografia_n_pro_perc_comissao.setDisable(false);
        }
    }

    private void handleCest() {
        // A null return from the CEST table keeps the current value.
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
        if (!produto_inicial.get(Mdl_Col_aprodutos.s_apr_descricao_grades).isEmpty()) {

            // A product that already has a grade description is itself a combination of another
            // product and cannot receive grades. The warning shows its code and description, and
            // nothing changes.
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Aviso do Sistema.\n\nO item selecionado %d-%s não pode conter grade pois compõe uma grade.\n".formatted(
                                produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto),
                                produto_inicial.get(Mdl_Col_aprodutos.cdesproduto)));

            return;
        }

        // checar se pode conter grade associada
        try {
            // Products whose i_apr_codigo_apr points to this one are its stored combinations. When
            // any exist, the grade buttons are disabled and the grade set stays as it is. A query
            // failure is shown, and the method goes on to the dialog.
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
        // A return of 0 from the grade table means no grade was chosen.
        if (codGrade == 0) {
            return;
        }

        Model grade;

        try {
            Dao_Select select = new Dao_Select(Mdl_Tables.grade);
            select.addWhere(null, Mdl_Col_grade.i_gra_codigo, Tipo_Operacao.IGUAL, codGrade);
            // A query failure leaves grade null, and nothing is added.
            grade = select.select(Mdl_Col_grade.i_gra_codigo, Mdl_Col_grade.s_gra_descricao).get(0);
        } catch (NoQueryException ex) {
            grade = null;
        }

        if (grade != null) {
            boolean contem = false;
            // A grade already in the table, compared by i_gra_codigo, is not added again.
            // Otherwise the grade is appended and the combinations are rebuilt.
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
        if (!produto_inicial.get(Mdl_Col_aprodutos.s_apr_descricao_grades).isEmpty()) {

            // The same two checks as when adding a grade, except that a query failure here throws
            // RuntimeException instead of being shown.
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

        // grade_selecionada is kept by the tb_grade selection listener. With nothing selected, the
        // press does nothing.
        if (grade_selecionada != null) {
            tb_grade.getItems().remove(grade_selecionada);
            setOpcGrade();
        }
    }

    /**
     * Blocked rows ignore setMarcado, so stored combinations stay marked even when every other
     * mark is cleared.
     */
    private void handleOpcGrade_tudo() {
        selecionarTudo_tb_opcGrade = !selecionarTudo_tb_opcGrade;
        tb_opcGrade.getItems()
                .forEach(item -> item.setMarcado(selecionarTudo_tb_opcGrade));
        tb_opcGrade.refresh();
    }

    /**
     * All three warranty actions only report that the feature is not implemented.
     */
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
        // The lookup calls get(0) on the result, so an empty result raises
        // IndexOutOfBoundsException. That exception is how a missing NCM is detected below.
        try {
            Dao_Select ds = new Dao_Select(Mdl_Tables.ncm);
            ds.addWhere(null, Mdl_Col_ncm.i_ncm_codigo, Tipo_Operacao.IGUAL, p_ncm);
            ds.select(Mdl_Col_ncm.i_ncm_codigo).get(0);
            return true;
        } catch (NoQueryException ex) {
            throw new RuntimeException("br.com.omegadata.projeto.view.CadastroProdutoController.validaNCM()."+ex.getMessage());
        } catch (IndexOutOfBoundsException ex) {
            // With auto-insert on (set only by setProduto), the NCM is created with an empty name
            // and zeros in the three MVA columns and reported as valid. If that insert fails, the
            // message is printed and the NCM is reported invalid. With auto-insert off, a missing
            // NCM is invalid.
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

    /**
     * Appends to tb_grade the grades linked to a product in grades_produto, in link order
     * (i_grp_codigo). The argument is compared with i_grp_codigo_apr, the product column, and
     * onUpdate passes the product code. The table is not cleared first.
     */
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
        // Code 0 opens the dialog for a new entry. The product code and description are passed to
        // CadastroCstPorEstadoController as parameters.
        Listavel.handleCadastrar(this, CadastroCstPorEstadoController.class, tb_principais_tributacao, 0, new Object[] { produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto), produto_inicial.get(Mdl_Col_aprodutos.cdesproduto) });
    }

    private void handleAlterarTributacao() {
        // Editing needs a selected row, whose i_cst_codigo is passed to the same dialog.
        Model item = tb_principais_tributacao.getItem();

        if (item == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }

        Listavel.handleCadastrar(this, CadastroCstPorEstadoController.class, tb_principais_tributacao, item.getInteger(Mdl_Col_cstestado.i_cst_codigo), new Object[] { produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto), produto_inicial.get(Mdl_Col_aprodutos.cdesproduto) });
    }

    private void handleExcluirTributacao() {
        // Listavel.handleExcluir deletes the selected entry using its i_cst_codigo.
        Listavel.handleExcluir(this, tb_principais_tributacao, Mdl_Col_cstestado.i_cst_codigo);
    }

    /**
     * Keeps the Lei 116 and CNAE codes mutually exclusive. Choosing LEI116 enables its field and
     * sets CNAE to 0 and disables it. Choosing CNAE does the opposite and clears the Lei 116 text.
     * Any other value leaves both as they are.
     */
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

    /**
     * Loads the per-company taxation rows of the loaded product, joined with the taxation
     * description, the ICMS value and the company's trade name. The left joins keep rows whose
     * taxation or company is missing. Rows are appended, the first row is selected, and SQL errors
     * are shown rather than thrown.
     */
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
    
    /**
     * Tells whether this product is a component of some kit, i.e. a produtos_kit row has it as
     * i_prk_codigo_apr_kit. On a positive answer it names the kit from the first such row. The
     * answer is cached either way, and a query failure is shown and cached as false.
     */
    private boolean produtoPertenceOutroKit() {
        if ( produtoPertenceOutroKitCache != null ) {
            return produtoPertenceOutroKitCache;
        }        
        Dao_Select selectKit = new Dao_Select(Mdl_Tables.produtos_kit);
        selectKit.addWhere(null, Mdl_Col_produtos_kit.i_prk_codigo_apr_kit, Tipo_Operacao.IGUAL, produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto));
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
                produtoPertenceOutroKitCache = true;
                return true;
            }
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        produtoPertenceOutroKitCache = false;
        return false;
    }
    
    /**
     * A row with i_int_codigo_apr_baixar equal to this product means another product's technical
     * index lowers this one. The first owner found is named, and the answer is cached like the kit
     * check.
     */
    private boolean produtoPertenceOutroIndice() {
        if ( produtoPertenceOutroIndiceCache != null ) {
            return produtoPertenceOutroIndiceCache;
        }        
        Dao_Select selectIndice = new Dao_Select(Mdl_Tables.indices_tecnicos);
        selectIndice.addWhere(null, Mdl_Col_indices_tecnicos.i_int_codigo_apr_baixar, Tipo_Operacao.IGUAL, produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto));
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
                produtoPertenceOutroIndiceCache = true;
                return true;
            }
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        produtoPertenceOutroIndiceCache = false;
        return false;
    }

    /**
     * Applies the rules between kit items, technical indexes and the baixa product. Kit items
     * disable indexes, and indexes disable kits. Either one clears and disables the baixa code and
     * conversion factor. A baixa code above zero disables both buttons. Example: a kit list of 2
     * items with baixa 0 leaves the kit button enabled, disables the index button and sets baixa
     * and factor to 0.
     */
    private void controlarBotoesKitIndiceTecnico() {
        // When another kit or index owns the product, onUpdate has already disabled everything,
        // and returning keeps it that way.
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

    /**
     * Writes the per-company taxation table for getCodigo(). Insert mode inserts every row. Edit
     * mode first deletes the removed codes in one IN statement, then updates rows flagged alterado
     * and inserts rows whose code is "0". Stored rows that did not change are left alone.
     */
    private void insereAtualizaTributacaoPorEmpresa() throws NoQueryException {
        if (isInsert) {
            if (tb_adicionais_prodtribempresa.getItems().size() > 0) {
                Dao_Insert daoInsertProTribEmpresa = new Dao_Insert(Mdl_Tables.prodtribempresa);
                daoInsertProTribEmpresa.setPrimaryKey(Mdl_Col_prodtribempresa.i_pte_codigo);
                for (Model prodTribEmpresa : tb_adicionais_prodtribempresa.getItems()) {
                    prodTribEmpresa.put(Mdl_Col_prodtribempresa.i_pte_codigo_apr, this.getCodigo());
                    // Each row is tied to the saved product, and its local code is removed so the
                    // insert creates a new key.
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
                        // The key is read for the WHERE clause first and then removed from the
                        // model before the update.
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

    /**
     * Reconciles produtos_kit for getCodigo() with listaProdutosKit. Stored rows still in the list
     * are updated with the list's version. Stored rows missing from the list are deleted. List
     * rows that matched no stored row are inserted. Example: stored {10,11} and list {11,new}
     * update 11, delete 10 and insert new. Query failures are rethrown as NoQueryException, so
     * handleSalvar rolls back.
     */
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
            // Equality for contains and indexOf is set on i_prk_codigo, the same column that
            // carregarProdutosKit sets on the list rows.
            model.setColunaEquals(Mdl_Col_produtos_kit.i_prk_codigo);
            if (listaProdutosKit.contains(model)) {
                // Matched entries are taken out of the list, so after this loop it holds only the
                // rows to insert.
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
            // Rows created during an insert carry product code 0, and they are tied to the new
            // product here.
            if (model.getInteger(Mdl_Col_produtos_kit.i_prk_codigo_apr) == 0) {
                model.put(Mdl_Col_produtos_kit.i_prk_codigo_apr, this.getCodigo());
            }
            final Dao_Insert insert = new Dao_Insert(Mdl_Tables.produtos_kit);
            insert.setPrimaryKey(Mdl_Col_produtos_kit.i_prk_codigo);
            insert.insert(model);
        }
    }

    /**
     * Reconciles indices_tecnicos with listaIndicesTecnicos by i_int_codigo in the same way:
     * matched rows are updated, missing ones deleted, and leftovers inserted with the product code
     * filled in when it is 0.
     */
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

    /**
     * Saves the trimmed shelf text for getCodigo() and the company in i_tem_empresa_prateleira,
     * when that parameter is non-zero. On insert, a non-empty shelf is inserted. On edit, with
     * stored text S and field F: S empty and F set inserts; both set and different updates; S set
     * and F empty deletes; equal values change nothing. Example: stored A1 and field B2 update the
     * row to B2.
     */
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

    /**
     * codRetorno is both the code of the product being written and the value that
     * showAndWaitRetorno returns.
     */
    private void setCodigo(int codigo) {
        this.codRetorno = codigo;
    }

    public int getCodigo() {
        return this.codRetorno;
    }

    /**
     * Loader given to tb_principais_tributacao. It clears the table and fetches the product's
     * cstestado rows; the table itself appends ordering, limit and offset to the query. SQL errors
     * are shown.
     */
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

    /**
     * Checks every rule without stopping at the first failure. Each invalid field is marked
     * through Efeito.validaCampo, each valid one has its mark cleared, and the result is false if
     * any rule failed. It first switches to the main tab. Because requestFocus runs for each
     * failing field, focus ends on the last one checked.
     */
    private boolean verificarCampos() {
        boolean valido = true;
        tabpane.getSelectionModel().select(tab_principais);

        ////////////////////////////////////////principais
        if (tf_principais_i_apr_codigo_cnm.getValor().isEmpty() || tf_principais_i_apr_codigo_cnm.getValor().equals("0")) {
            valido = false;
            tf_principais_i_apr_codigo_cnm.requestFocus();
            Efeito.validaCampo(tf_principais_i_apr_codigo_cnm, TipoMensagem.OBRIGATORIO.getMensagem());
        } else {
            Efeito.validaCampo(tf_principais_i_apr_codigo_cnm, null);
        }
        if (tf_principais_i_apr_codigo_cnm.getValor().equals("99")) {
            valido = false;
            tf_principais_i_apr_codigo_cnm.requestFocus();
            Efeito.validaCampo(tf_principais_i_apr_codigo_cnm, "NCM do produto não pode ser igual a 99.");
        } else if (!validaNCM(tf_principais_i_apr_codigo_cnm.getValor())) {
            valido = false;
            tf_principais_i_apr_codigo_cnm.requestFocus();
            Efeito.validaCampo(tf_principais_i_apr_codigo_cnm, "NCM não cadastrado.");
        } else {
            Efeito.validaCampo(tf_principais_i_apr_codigo_cnm, null);
        }
        if (cb_principais_cuniproduto.getValue() == null) {
            valido = false;
            Efeito.validaCampo(cb_principais_cuniproduto, TipoMensagem.OBRIGATORIO.getMensagem());
        } else {
            Efeito.validaCampo(cb_principais_cuniproduto, null);
        }
        if (tf_principais_cdesproduto.getValor().isEmpty()) {
            valido = false;
            tf_principais_cdesproduto.requestFocus();
            Efeito.validaCampo(tf_principais_cdesproduto, TipoMensagem.OBRIGATORIO.getMensagem());
        } else {
            Efeito.validaCampo(tf_principais_cdesproduto, null);
        }
        // Line, brand, group, department, colour and material are required only when their
        // i_par_exige_*_cad_produto parameter is 1. A code of 0 or less then fails.
        if (Globais.getInteger(Glo.i_par_exige_linha_cad_produto) == 1 && tf_principais_clinproduto.getValor() <= 0) {
            valido = false;
            tf_principais_clinproduto.requestFocus();
            Efeito.validaCampo(tf_principais_clinproduto, TipoMensagem.OBRIGATORIO.getMensagem());
        } else {
            Efeito.validaCampo(tf_principais_clinproduto, null);
        }
        if (Globais.getInteger(Glo.i_par_exige_marca_cad_produto) == 1 && tf_principais_cmarproduto.getValor() <= 0) {
            valido = false;
            tf_principais_cmarproduto.requestFocus();
            Efeito.validaCampo(tf_principais_cmarproduto, TipoMensagem.OBRIGATORIO.getMensagem());
        } else {
            Efeito.validaCampo(tf_principais_cmarproduto, null);
        }
        if (Globais.getInteger(Glo.i_par_exige_grupo_cad_produto) == 1 && tf_principais_cgruporduto.getValor() <= 0) {
            valido = false;
            tf_principais_cgruporduto.requestFocus();
            Efeito.validaCampo(tf_principais_cgruporduto, TipoMensagem.OBRIGATORIO.getMensagem());
        } else {
            Efeito.validaCampo(tf_principais_cgruporduto, null);
        }
        if (Globais.getInteger(Glo.i_par_exige_depto_cad_produto) == 1 && tf_principais_cdepproduto.getValor() <= 0) {
            valido = false;
            tf_principais_cdepproduto.requestFocus();
            Efeito.validaCampo(tf_principais_cdepproduto, TipoMensagem.OBRIGATORIO.getMensagem());
        } else {
            Efeito.validaCampo(tf_principais_cdepproduto, null);
        }
        if (Globais.getInteger(Glo.i_par_exige_cor_cad_produto) == 1 && tf_principais_i_apr_codigo_cor.getValor() <= 0) {
            valido = false;
            tf_principais_i_apr_codigo_cor.requestFocus();
            Efeito.validaCampo(tf_principais_i_apr_codigo_cor, TipoMensagem.OBRIGATORIO.getMensagem());
        } else {
            Efeito.validaCampo(tf_principais_i_apr_codigo_cor, null);
        }
        if (Globais.getInteger(Glo.i_par_exige_material_cad_produto) == 1 && tf_principais_i_apr_codigo_tmat.getValor() <= 0) {
            valido = false;
            tf_principais_i_apr_codigo_tmat.requestFocus();
            Efeito.validaCampo(tf_principais_i_apr_codigo_tmat, TipoMensagem.OBRIGATORIO.getMensagem());
        } else {
            Efeito.validaCampo(tf_principais_i_apr_codigo_tmat, null);
        }
        // Taxation is always required, and codes of 0 or less are invalid.
        if (tf_principais_ctriproduto.getValor() <= 0) {
            valido = false;
            tf_principais_ctriproduto.requestFocus();
            Efeito.validaCampo(tf_principais_ctriproduto, TipoMensagem.INVALIDO.getMensagem());
        } else {
            Efeito.validaCampo(tf_principais_ctriproduto, null);
        }
        /*
         * Aba adicionais
         */
        if (tf_adicionais_s_apr_cnpj_relevante.getValor().isEmpty() == false && !Valida.validaCNPJ(tf_adicionais_s_apr_cnpj_relevante.getValor())) {
            valido = false;
            tf_adicionais_s_apr_cnpj_relevante.requestFocus();
            Efeito.validaCampo(tf_adicionais_s_apr_cnpj_relevante, TipoMensagem.INVALIDO.getMensagem());
        } else {
            Efeito.validaCampo(tf_adicionais_s_apr_cnpj_relevante, null);
        }
        //////////////////// Validação finais
        /*
        * Valida código de barras
         */
        if (!tf_principais_cbarproduto.vazio() && !Validacao.EAN.valida(tf_principais_cbarproduto.getValor())) {
            valido = false;
            tf_principais_cbarproduto.requestFocus();
            Efeito.validaCampo(tf_principais_cbarproduto, TipoMensagem.INVALIDO.getMensagem());
        }else{
            Efeito.validaCampo(tf_principais_cbarproduto, null);
        }
        /*
        * Valida CNPJ do fabricante para o produzido
         */
        if (cb_adicionais_s_apr_escala_relevante.getValue().equals(ItemComboboxProduzidoEscalaRelevante.NAO)&&!Validacao.CNPJ.valida(tf_adicionais_s_apr_cnpj_relevante.getValor())) {
            valido = false;
            tabpane.getSelectionModel().select(tab_adicionais);
            tf_adicionais_s_apr_cnpj_relevante.requestFocus();
            Efeito.validaCampo(tf_adicionais_s_apr_cnpj_relevante, TipoMensagem.OBRIGATORIO.getMensagem());
        }else{
            Efeito.validaCampo(tf_adicionais_s_apr_cnpj_relevante, null);
        }

        return valido;
    }

    private void handleProdutosKit() {
        // The dialog gets the product code and the current list and returns the list to keep. The
        // button rules are then recomputed.
        listaProdutosKit = setTela(TabelaProdutosKitController.class, getStage(), Boolean.FALSE).showAndWait(
                produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto),
                listaProdutosKit);
        controlarBotoesKitIndiceTecnico();
    }

    private void handleIndicesTecnicos() {
        // Same flow as handleProdutosKit, applied to the technical-index list.
        listaIndicesTecnicos = setTela(TabelaIndicesTecnicosController.class, getStage(), Boolean.FALSE).showAndWait(
                produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto),
                listaIndicesTecnicos);
        controlarBotoesKitIndiceTecnico();
    }

    /**
     * Appends to listaProdutosKit the kit items of the loaded product. Each carries the
     * component's description from aprodutos, which is null when the component has no row, because
     * of the left join. Equality is set to i_prk_codigo for the later reconciliation.
     */
    private void carregarProdutosKit() {
        StringBuilder query = new StringBuilder("SELECT ");
        query.append("produtos_kit.i_prk_codigo, produtos_kit.i_prk_codigo_apr, produtos_kit.i_prk_codigo_apr_kit, produtos_kit.n_prk_qtde_baixar, produtos_kit.n_prk_perc_desc_item, ");
        query.append("aprodutos.ccodproduto, aprodutos.cdesproduto ");
        query.append("FROM produtos_kit ");
        query.append("LEFT JOIN aprodutos ON aprodutos.ccodproduto = produtos_kit.i_prk_codigo_apr_kit ");
        query.append("WHERE produtos_kit.i_prk_codigo_apr = ?");

        try (PreparedStatement preparedStatement = Conexao.get(query.toString())) {
            preparedStatement.setObject(1, produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto));
            OmmegaLog.sql(preparedStatement);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    Model model = new Model(Mdl_Tables.produtos_kit);
                    model.put(resultSet, new Mdl_Col[]{
                            Mdl_Col_produtos_kit.i_prk_codigo,
                            Mdl_Col_produtos_kit.i_prk_codigo_apr,
                            Mdl_Col_produtos_kit.i_prk_codigo_apr_kit,
                            Mdl_Col_produtos_kit.n_prk_qtde_baixar,
                            Mdl_Col_produtos_kit.n_prk_perc_desc_item,
                            Mdl_Col_aprodutos.cdesproduto
                    });
                    model.setColunaEquals(Mdl_Col_produtos_kit.i_prk_codigo);
                    listaProdutosKit.add(model);
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    /**
     * Appends to listaIndicesTecnicos the product's technical indexes, each with the description
     * of the product it lowers. Equality is set to i_int_codigo, as manipulacaoIndicesTecnicos
     * expects.
     */
    private void carregarIndicesTecnicos() {
        StringBuilder query = new StringBuilder("SELECT ");
        query.append("indices_tecnicos.i_int_codigo, indices_tecnicos.i_int_codigo_apr, indices_tecnicos.i_int_codigo_apr_baixar, indices_tecnicos.n_int_quantidade, indices_tecnicos.i_int_tipo, ");
        query.append("aprodutos.ccodproduto, aprodutos.cdesproduto ");
        query.append("FROM indices_tecnicos ");
        query.append("LEFT JOIN aprodutos ON aprodutos.ccodproduto = indices_tecnicos.i_int_codigo_apr_baixar ");
        query.append("WHERE indices_tecnicos.i_int_codigo_apr = ?");

        try (PreparedStatement preparedStatement = Conexao.get(query.toString())) {
            preparedStatement.setObject(1, produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto));
            OmmegaLog.sql(preparedStatement);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    Model model = new Model(Mdl_Tables.indices_tecnicos);
                    model.put(resultSet, new Mdl_Col[]{
                            Mdl_Col_indices_tecnicos.i_int_codigo,
                            Mdl_Col_indices_tecnicos.i_int_codigo_apr,
                            Mdl_Col_indices_tecnicos.i_int_codigo_apr_baixar,
                            Mdl_Col_indices_tecnicos.n_int_quantidade,
                            Mdl_Col_indices_tecnicos.i_int_tipo,
                            Mdl_Col_aprodutos.cdesproduto
                    });
                    model.setColunaEquals(Mdl_Col_indices_tecnicos.i_int_codigo);
                    listaIndicesTecnicos.add(model);
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    /**
     * Lets the code that opens the form stop the stock manipulation screen from opening after an
     * insert. It must be called before the save.
     */
    public void permiteAbrirManipulacao(boolean permissao) {
        this.permiteAbrirManipulacaoNoSalvar = permissao;
    }

    // Lambda bodies of iniciarTabelas (grade and grade option tables).
    private ObservableValue<String> valorColunaCodigoGrade(TableColumn.CellDataFeatures<Model, String> cellData) {
        // These wrappers only forward to the static cell-value helpers and listeners below,
        // keeping the lambdas in iniciarTabelas short.
        return codigoGradeCellValue(cellData);
    }

    private ObservableValue<String> valorColunaDescricaoGrade(TableColumn.CellDataFeatures<Model, String> cellData) {
        return descricaoGradeCellValue(cellData);
    }

    private void ouvinteGradeSelecionada(ObservableValue<? extends Model> observable, Model oldValue, Model newValue) {
        onGradeSelecionadaChanged(observable, oldValue, newValue);
    }

    private ObservableValue<String> valorColunaOpcGrade(TableColumn.CellDataFeatures<item_OpcGrade, String> cellData) {
        return descricaoOpcGradeCellValue(cellData);
    }

    private ObservableValue<String> valorColunaMarcado(TableColumn.CellDataFeatures<item_OpcGrade, String> cellData) {
        return marcadoCellValue(cellData);
    }

    private void cliqueTbOpcGrade(MouseEvent event) {
        onTbOpcGradeClick(event);
    }

    //handles TbOpcGrade
    private void onTbOpcGradeClick(MouseEvent event) {
        // A double click toggles the selected combination; blocked ones do not change because
        // setMarcado ignores them. The refresh redraws the X column.
        if (event.getClickCount() == 2 && tb_opcGrade.getSelectionModel().getSelectedItem() != null) {
            tb_opcGrade.getSelectionModel().getSelectedItem().setMarcado(!tb_opcGrade.getSelectionModel().getSelectedItem().isMarcado());
            tb_opcGrade.refresh();
        }
    }

    /**
     * The marked column shows "X" for marked rows and an empty string otherwise.
     */
    private static ObservableValue marcadoCellValue(TableColumn.CellDataFeatures cellData) {
        return new SimpleObjectProperty<>(((item_OpcGrade) cellData.getValue()).getMarcado());
    }

    private static ObservableValue descricaoOpcGradeCellValue(TableColumn.CellDataFeatures cellData) {
        return new SimpleObjectProperty<>(((item_OpcGrade) cellData.getValue()).getDescricao());
    }

    /**
     * Keeps the current tb_grade selection, or null when it is cleared, for
     * handleGrade_remover_grade.
     */
    private void onGradeSelecionadaChanged(ObservableValue observable, Model oldValue, Model newValue) {
        grade_selecionada = newValue;
    }

    private static ObservableValue descricaoGradeCellValue(TableColumn.CellDataFeatures cellData) {
        return new SimpleObjectProperty<>(((Model) cellData.getValue()).get(Mdl_Col_grade.s_gra_descricao));
    }

    private static ObservableValue codigoGradeCellValue(TableColumn.CellDataFeatures cellData) {
        return new SimpleObjectProperty<>(((Model) cellData.getValue()).get(Mdl_Col_grade.i_gra_codigo));
    }

    /**
     * Losing focus (newValue false) fires the field's own action with a null event, so leaving the
     * field copies the value just as Enter does.
     */
    private void onFormaPrecoFocusChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        if (newValue == false) {
            tf_forma_preco_venda_CPVeProduto.getOnAction().handle(null);
        }
    }

    /**
     * Copies the price-formation sale price to the photography tab; onFotografiaAction does the
     * reverse.
     */
    private void onFormaPrecoAction(ActionEvent event) {
        tf_fotografia_venda0_CPVeProduto.setValor(tf_forma_preco_venda_CPVeProduto.getValor());
    }

    private void onFotografiaFocusChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        if (newValue == false) {
            tf_fotografia_venda0_CPVeProduto.getOnAction().handle(null);
        }
    }

    private void onFotografiaAction(ActionEvent event) {
        tf_forma_preco_venda_CPVeProduto.setValor(tf_fotografia_venda0_CPVeProduto.getValor());
    }

    /**
     * One combination of grade options, shown as one row of tb_opcGrade. lista holds exactly one
     * opc_grade model per grade, in tb_grade order, appended by setOpcGrade. The description joins
     * their s_ogr_descricao values with "-". handleUpdate and verificarOpcGrade compare it with
     * the stored s_apr_descricao_grades. block marks a combination already stored for the product
     * and freezes its mark.
     */
    private class item_OpcGrade {

        private final ArrayList<Model> lista = new ArrayList<>();
        /**
         * Placeholder shown until the first option is added, when attDescricao replaces it.
         */
        private String descricao = "[DESCRICAO]";
        private boolean marcado = false;
        private boolean block = false;

        item_OpcGrade() {}

        public String getMarcado() {
            return isMarcado() ? "X" : "";
        }

        /**
         * A blocked row keeps its mark. Code that must mark a stored row has to do it before
         * setBlock(true), as verificarOpcGrade does.
         */
        public void setMarcado(boolean marcado) {
            if (!isBlock()) {
                this.marcado = marcado;
            }
        }

        public boolean isMarcado() {
            return marcado;
        }

        public Model get(int index) {
            return lista.get(index);
        }

        public void add(Model opcGrade) {
            lista.add(opcGrade);
            attDescricao();
        }

        public int size() {
            return lista.size();
        }

        public String getDescricao() {
            return descricao;
        }

        public void setDescricao(String descricao) {
            this.descricao = descricao;
        }

        public boolean isBlock() {
            return block;
        }

        public void setBlock(boolean block) {
            this.block = block;
        }

        /**
         * The description is rebuilt on every add. Example: adding S and then Red gives "S" and
         * then "S-Red".
         */
        private void attDescricao() {
            descricao = "";
            for (int i = 0; i < lista.size(); i++) {
                if (i == 0) {
                    descricao = lista.get(i).get(Mdl_Col_opc_grade.s_ogr_descricao);
                } else {
                    descricao += "-" + lista.get(i).get(Mdl_Col_opc_grade.s_ogr_descricao);
                }
            }
        }
    }
}
