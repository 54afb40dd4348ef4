/*
 * Edits one row of the parametros table, which holds a user's name, password, company and
 * permission flags, through a JavaFX form split into content panes chosen from an accordion of
 * hyperlinks. showAndWaitRetorno either fills defaults for a new user (code 0) or loads the row
 * for the given code, together with its permitted operations, emitters and price tables, and then
 * blocks until the window closes. salvar validates the fields and rebuilds a parametros model from
 * every control. In one transaction it then inserts or updates that model along with the child
 * rows in toperacaousuario, tserieusuarios and usuario_forma_pagto, plus the NFC-e emitter's
 * tseriesnf flag. Each child list is kept twice, as loaded (Inicial) and as edited (Final), and an
 * update writes only their differences, while two handlers sharing the flag field keep the
 * late-payment, SPC and city restrictions consistent with each other.
 */
package br.com.meldevia.ommegaview.controller.tabelas.usuarios;
import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.mkcode.models.Mdl_Col_toperacaousuario;
import br.com.meldevia.mkcode.models.Mdl_Col_tseriesnf;
import br.com.meldevia.mkcode.models.Mdl_Col_tserieusuarios;
import br.com.meldevia.mkcode.models.Mdl_Col_tunidadeproduto;
import br.com.meldevia.mkcode.models.Mdl_Col_tvendedores;
import br.com.meldevia.mkcode.models.Mdl_Col_usuario_forma_pagto;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.auxiliar.Mdl_Col_Alteracao;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Delete;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.comunicacao.Tipo_Ordem;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.classes.Metodos;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxAcessoMoviFluxo;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxLoginView;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxMotivoEstorno;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxNivelUsuario;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxPermiteProibeAvisa;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxPesquisaAtivoInativoTodos;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxPrefVisuMovi;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxQtdCodigo;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxQtdValor;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxSimNao;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxSimNaoOpcional;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxTipoFrete;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxVisuBrowseMovi;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomToggleSwitch;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formata;
import br.com.meldevia.utilformatavalida.Formatacao;
import java.util.ArrayList;
import java.util.List;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TitledPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * Results reach the caller as the int returned by showAndWaitRetorno: the new primary key after an
 * insert, the edited code after an update (or cancel), and 0 when loading fails or a new user is
 * closed without saving.
 */
public class CadastroUsuarioController extends Controller implements Cadastravel {
    @FXML
    private Accordion accordion;
    /**
     * Accordion headers; pressing a collapsed one switches the content area to the first pane of
     * that section through the mouseTp* methods, without moving the link highlight.
     */
    @FXML
    private TitledPane tp_login, tp_gestao, tp_acessos, tp_venda;
    /**
     * Menu links, one per content pane; iniciarAccordion wires each to an acaoHl* method that
     * highlights it through setHyperlinkSelecionado and shows its pane.
     */
    @FXML
    private Hyperlink hl_login, hl_gestao_compras, hl_gestao_recebimento, hl_acessos, hl_venda_frenteCaixa, hl_venda_padroes, hl_venda_vendas, hl_venda_recebimentos,
            hl_venda_result, hl_acessos_restricoesClientes, hl_acessos_restricoesProdutos, hl_acessos_restricoesFornecedores;
    /**
     * Shows the path text that getDescricaoLocalizacao returns for the pane currently on screen;
     * only mostrarPane updates it.
     */
    @FXML
    private LabelValor<String> lb_descricaoAba;

    /**
     * Parent of every content pane. mostrarPane toggles visibility among its Pane children that
     * have an id, so each selectable pane must be a direct child with an fx:id for the menu to
     * reach it.
     */
    @FXML
    private Pane pane_principal;

    @FXML
    private VBox pane_login;

    /**
     * tf_login_cusuariocod only displays the loaded code; salvar never writes it, because the
     * insert generates the key and the update filters by the code held in usuarioInicial.
     */
    @FXML
    private TextFieldValor<Integer> tf_login_cusuariocod, tf_login_clogempresa;

    @FXML
    private TextFieldValor<String> tf_login_cnomope;

    /**
     * The password is loaded with setText and saved with getText, so it goes into csenhausuario
     * exactly as typed.
     */
    @FXML
    private PasswordField tf_login_csenhausuario;

    /**
     * cb_login_clogview offers Empresa_Cadastro or Todas; salvar turns this choice into the
     * clogview column, storing the login company code or 0.
     */
    @FXML
    private ComboBoxValor<String, String> cb_login_i_par_nivel_usuario, cb_login_clogview;

    @FXML
    private MaterialButton btn_login_selecionaEmpresa;

    @FXML
    private LabelValor<String> lb_login_empresa;

    /**
     * ts_login_i_tse_imprime_cupom_adicional is not a parametros column: it is read from and
     * written to the tseriesnf row of the default NFC-e emitter, and only when that emitter is
     * non-zero.
     */
    @FXML
    private CustomToggleSwitch ts_login_i_par_situacao_usuario, ts_login_i_par_permite_atualizar_versao, ts_login_i_tse_imprime_cupom_adicional;

    @FXML
    private AnchorPane pane_gestao_compras;

    /**
     * These four toggles store i_par_permite_inc_nf_ent, i_par_permite_alt_nf_ent,
     * i_par_permite_exc_nf_ent and i_par_permite_baixa_pagar as 1 when selected and 0 otherwise.
     */
    @FXML
    private CustomToggleSwitch ts_gestao_compras_incluirNotaGerenciamentoCompras, ts_gestao_compras_alterarNotaGerenciamentoCompras, ts_gestao_compras_excluirNotaGerenciamentoCompras, ts_gestao_compras_baixaPagtoDuplicatasFornecedores;

    @FXML
    private AnchorPane pane_gestao_recebimentos;

    /**
     * These four map in order to i_par_permite_alteracao_receber,
     * i_par_altera_valor_prest_retaguarda, i_par_bloqueia_data_baixa and
     * i_par_estorno_baixa_retaguarda, each stored as 1 when selected.
     */
    @FXML
    private CustomToggleSwitch ts_gestao_recebimento_alterarDuplicatasClientes, ts_gestao_recebimento_alterarValorPrestacaoAlteracaoDuplicatasClientes, ts_gestao_recebimento_alterarDataPagamentoAlteracaoDuplicatasClientes, ts_gestao_recebimento_estornarDuplicatasClientes;

    @FXML
    private VBox pane_acessos;

    /**
     * Several of these are stored inverted, selected meaning 0 in the column.
     * ts_acessos_i_par_permite_alteracao_receber and ts_acessos_i_par_permite_baixa_pagar are
     * forced off, disabled and hidden in iniciarComponentes; their columns are edited through the
     * Gestão toggles instead.
     */
    @FXML
    private CustomToggleSwitch ts_acessos_cperaceret, ts_acessos_i_par_permite_acesso_front, ts_acessos_per_man_est, ts_acessos_per_tab_usuario, ts_acessos_i_par_permite_acessar_dups_receber, ts_acessos_i_par_permite_acesso_dup_for,
            ts_acessos_i_par_permite_alteracao_receber, ts_acessos_i_par_permite_baixa_pagar, ts_acessos_i_par_acessa_notas_pre_ret, ts_acessos_compras, ts_acessos_cpermultempr, ts_acessos_cperviewempr, ts_acessos_i_par_permite_ver_rentabilidade;

    @FXML
    private FlowPane pane_restricoes_clientes;

    /**
     * ts_restricoesClientes_i_par_per_cad_cli and ts_restricoesClientes_cresblovenda are inverted
     * (selected saves 0); the other client toggles save 1 when selected.
     */
    @FXML
    private CustomToggleSwitch ts_restricoesClientes_i_par_per_cad_cli, ts_restricoesClientes_i_par_per_alterar_cli, ts_restricoesClientes_i_par_per_excluir_cli, ts_restricoesClientes_i_par_permite_acesso_pasta_cliente, ts_restricoesClientes_permite_agurpar_cliente,
            ts_restricoesClientes_cresblovenda, ts_restricoesClientes_exige_nome_composto, ts_restricoesClientes_exige_endereco, ts_restricoesClientes_exige_telefone, ts_restricoesClientes_exige_cpf,
            ts_restricoesClientes_exige_cnpj, ts_restricoesClientes_i_par_exige_email_cad_cliente, ts_restricoesClientes_exige_data_nasc, ts_restricoesClientes_i_par_exige_indicacao_cliente, ts_restricoesClientes_i_par_exige_tipo_cliente,
            ts_restricoesClientes_i_par_lim_cliente, ts_restricoesClientes_i_par_bloqueia_alt_vendedor_cliente;

    /**
     * String-valued combo boxes filled from ItemComboboxPermiteProibeAvisa; when the stored column
     * is null or empty the edit path falls back to Permite, which is also the new-user default.
     */
    @FXML
    private ComboBoxValor<String, String> cb_restricoesClientes_proibe_cnpj_dupli, cb_restricoesClientes_proibe_cpf_dupli;

    @FXML
    private ComboBoxValor<String, Integer> cb_restricoesClientes_i_par_inicia_situacao_cliente;

    @FXML
    private VBox pane_restricoes_produtos;

    /**
     * Product toggles all save 1 when selected; none of them is inverted.
     */
    @FXML
    private CustomToggleSwitch ts_restricoesProdutos_i_par_permite_cadastrar_produtos, ts_restricoesProdutos_i_par_permite_cad_preco_qtd_inc_prod, ts_restricoesProdutos_i_par_agrupar_produtos, ts_restricoesProdutos_i_par_exige_linha_cad_produto,
            ts_restricoesProdutos_i_par_exige_marca_cad_produto, ts_restricoesProdutos_i_par_exige_grupo_cad_produto, ts_restricoesProdutos_i_par_exige_depto_cad_produto, ts_restricoesProdutos_i_par_exige_cor_cad_produto,
            ts_restricoesProdutos_i_par_exige_material_cad_produto, ts_restricoesProdutos_i_par_mostra_tabela_custo;

    /**
     * Default taxation code, starting at 0; it is saved as typed or chosen and is not checked by
     * verificarCampos.
     */
    @FXML
    private TextFieldValor<Integer> tf_restricoesProdutos_i_par_trib_padrao;

    @FXML
    private MaterialButton btn_restricoesProdutos_selecionaTributacao;

    @FXML
    private LabelValor<String> lb_restricoesProdutos_tributacaoPadrao;

    /**
     * Keys and values are both unit descriptions read from tunidadeproduto in iniciarComponentes,
     * so i_par_unidade_cad_produto stores the description text, and the edit path reselects it
     * with selectKey.
     */
    @FXML
    private ComboBoxValor<String, String> cb_restricoesProdutos_i_par_unidade_cad_produto;

    @FXML
    private AnchorPane pane_restricoes_fornecedores;

    @FXML
    private CustomToggleSwitch ts_restricoesFornecedores_i_par_permite_cadastrar_fornecedores;

    @FXML
    private VBox pane_venda_frenteCaixa;

    /**
     * ts_venda_frenteCaixa_cperestnota, ts_venda_frenteCaixa_cperdatfront and
     * ts_venda_frenteCaixa_mostra_inativ_lista_precos are inverted (selected saves 0); the rest
     * save 1 when selected.
     */
    @FXML
    private CustomToggleSwitch ts_venda_frenteCaixa_cperestnota, ts_venda_frenteCaixa_i_par_permite_gerar_credito, ts_venda_frenteCaixa_i_par_permite_estornar_credito_cliente, ts_venda_frenteCaixa_i_par_permite_ace_prestacoes,
            ts_venda_frenteCaixa_i_par_permite_ace_transacoes_fro, ts_venda_frenteCaixa_cperdatfront, ts_venda_frenteCaixa_cpervertran, ts_venda_frenteCaixa_i_par_permite_acessar_fluxo_outras_datas, ts_venda_frenteCaixa_i_par_acessa_notas_pre_front,
            ts_venda_frenteCaixa_cfintroco, ts_venda_frenteCaixa_i_par_produto_empresa, ts_venda_frenteCaixa_mostra_inativ_lista_precos;

    /**
     * String-valued combos; a null or empty stored value falls back to Exige for the reversal
     * reason and Sem_Frete for the freight type, the same items a new user starts with.
     */
    @FXML
    private ComboBoxValor<String, String> cb_venda_frenteCaixa_i_par_motivo_estorno, cb_venda_frenteCaixa_i_par_tipo_frete_padrao;

    @FXML
    private VBox pane_venda_padroes;

    /**
     * Default codes used at sale time, where 0 means none chosen. verificarCampos requires the
     * salesperson, customer, emitter and operation to be non-zero, while the NFC-e emitter may
     * stay 0.
     */
    @FXML
    private TextFieldValor<Integer> tf_vendaPadroes_cvendusuario, tf_vendaPadroes_ccliusuario, tf_vendaPadroes_cseruusario, tf_vendaPadroes_ctranusuario, tf_vendaPadroes_i_par_emissor_padrao_nfce, tf_vendaPadroes_i_par_operacao_venda_tna;

    /**
     * The last three buttons open multi-selection dialogs that edit the permitted operations,
     * price tables and emitters lists instead of a single field.
     */
    @FXML
    private MaterialButton btn_vendaPadroes_selecionaVendedor, btn_vendaPadroes_selecionaCliente, btn_vendaPadroes_selecionaEmissor, btn_vendaPadroes_selecionaTransportadora, btn_vendaPadroes_selecionaEmissorNfce, btn_vendaPadroes_selecionaOperacao,
            btn_vendaPadroes_operacoesPermitidas, btn_vendaPadroes_tabelasPrecoPermitidas, btn_vendaPadroes_emissoresPermitidos;

    @FXML
    private LabelValor<String> lb_vendaPadroes_vendedorPadrao, lb_vendaPadroes_clientePadrao, lb_vendaPadroes_emissorPadrao, lb_vendaPadroes_transportadoraPadrao, lb_vendaPadroes_emissorPadraoNfce, lb_vendaPadroes_operacaoPadrao;

    /**
     * Each holds the strings "0" to "3" as both key and value, in that order.
     */
    @FXML
    private ComboBoxValor<String, String> cb_vendaPadroes_i_par_seleciona_cliente_inicio_venda, cb_vendaPadroes_i_par_seleciona_tela_padroes_inicio_venda, cb_vendaPadroes_i_par_seleciona_vendedor_inicio_venda;

    @FXML
    private FlowPane pane_venda_vendas;

    /**
     * ts_venda_vendas_per_alt_vendedor, ts_venda_vendas_i_par_mostra_conclusao and
     * ts_venda_vendas_cperaltvencto are inverted (selected saves 0).
     * ts_venda_vendas_bloqueiaEstornoComDataVendaAnterior is backed by the column
     * i_par_nao_muda_emi_pv.
     */
    @FXML
    private CustomToggleSwitch ts_venda_vendas_per_alt_vendedor, ts_venda_vendas_i_par_mostra_conclusao, ts_venda_vendas_i_par_alt_preco_produto_venda, ts_venda_vendas_cperaltvencto, ts_venda_vendas_i_par_lib_est_neg, ts_venda_vendas_i_par_perm_cond_pagto, ts_venda_vendas_i_par_permite_utilizar_credito_venda,
            ts_venda_vendas_i_par_utiliza_desc_item, ts_venda_vendas_i_par_permite_canc_cf, ts_venda_vendas_i_par_permite_canc_item_cf, ts_venda_vendas_i_par_nao_vende_minimo, ts_venda_vendas_i_par_bloqueia_alt_juros,
            ts_venda_vendas_bloqueiaEstornoComDataVendaAnterior;

    /**
     * Percentages shown with two decimals; verificarCampos rejects any value above 100 and moves
     * to the Vendas pane.
     */
    @FXML
    private TextFieldValor<Double> tf_venda_vendas_i_par_desconto_maximo_item, tf_venda_vendas_cperdesvenda, tf_venda_vendas_per_max_dacr;

    /**
     * Integer-valued combo boxes whose selected numbers are stored unchanged in parametros;
     * cb_venda_vendas_i_par_tecla_fechamento_tr1 maps "Alt+F5" to 0 and "F5" to 1.
     */
    @FXML
    private ComboBoxValor<String, Integer> cb_venda_vendas_i_par_tecla_fechamento_tr1, cb_venda_vendas_i_par_exige_motivo_canc_item_cf, cb_venda_vendas_i_par_exige_motivo_desconto_item_cf, cb_venda_vendas_i_par_exige_motivo_desconto_cf, cb_venda_vendas_i_par_exige_motivo_canc_cf, cb_venda_vendas_i_par_exige_motivo_liberacao_a_prazo_cf,
            cb_venda_vendas_i_par_rg_presente;

    /**
     * Installment limits are loaded and saved as typed, with no range check in verificarCampos.
     */
    @FXML
    private TextFieldValor<Integer> tf_venda_vendas_i_par_numero_max_parcelas, tf_venda_vendas_i_par_dias_max_entre_parcelas, tf_venda_vendas_i_par_dias_max_primeira_parcela;

    /**
     * cb_venda_vendas_tabelaPreco uses each price table's name as key and value; salvar maps the
     * chosen name back to its code through listaTabelaPrecosPermitidasFinal.
     */
    @FXML
    private ComboBoxValor<String, String> cb_venda_vendas_i_par_qtd_val_cod_barra, cb_venda_vendas_cqtdcod, cb_venda_vendas_tabelaPreco;

    @FXML
    private VBox pane_venda_recebimentos;

    @FXML
    private CustomToggleSwitch ts_vendaRecebimentos_per_alt_dat_baixa_prest, ts_vendaRecebimentos_i_par_per_alterar_obs_dupli, ts_vendaRecebimentos_cperestbaixa, ts_vendaRecebimentos_i_par_visua_recebimento;

    /**
     * Holds the company list as text, filled by the multi-company dialog; salvar stores the string
     * "0" when it is empty.
     */
    @FXML
    private TextFieldValor<String> tf_vendaRecebimentos_s_par_emp_visua_receber;

    @FXML
    private MaterialButton btn_vendaRecebimentos_selecionaEmpresa;

    /**
     * Recebimento percentages, each limited to at most 100 by verificarCampos, which then shows
     * the Recebimentos pane.
     */
    @FXML
    private TextFieldValor<Double> tf_vendaRecebimentos_per_max_drec, tf_vendaRecebimentos_per_max_dmul;

    @FXML
    private TextFieldValor<Double> tf_vendaRecebimentos_per_max_dcor;

    @FXML
    private TextFieldValor<Double> tf_vendaRecebimentos_per_max_djur;

    @FXML
    private GridPane pane_venda_result;

    /**
     * This account code and the three favorecido codes that follow it are required by
     * verificarCampos: a value of 0 or less blocks saving and shows the Result pane.
     */
    @FXML
    private TextFieldValor<Integer> tf_vendaResult_i_par_cta_dest_fpgto;

    @FXML
    private MaterialButton btn_vendaResult_selecionaContaDest;

    @FXML
    private LabelValor<String> lb_vendaResult_contaDest;

    @FXML
    private TextFieldValor<Integer> tf_vendaResult_f_avi_din;

    @FXML
    private MaterialButton btn_vendaResult_selecionaFavorecidoF5;

    @FXML
    private LabelValor<String> lb_vendaResult_favorecidoF5;

    @FXML
    private TextFieldValor<Integer> tf_vendaResult_i_par_favorecido_troco;

    @FXML
    private MaterialButton btn_vendaResult_selecionaFavorecidoTroco;

    @FXML
    private LabelValor<String> lb_vendaResult_favorecidoTroco;

    @FXML
    private TextFieldValor<Integer> tf_vendaResult_f_rec_din;

    @FXML
    private MaterialButton btn_vendaResult_selecionaFavorecidoF5Prestacoes;

    @FXML
    private LabelValor<String> lb_vendaResult_favorecidoF5Prestacoes;

    @FXML
    private CustomToggleSwitch ts_vendaResult_i_par_bai_rap_formas_pgto;

    /**
     * Unlike the three favorecido codes above it, this one and i_par_favo_vale_compra are not
     * checked by verificarCampos and may be saved as 0.
     */
    @FXML
    private TextFieldValor<Integer> tf_vendaResult_i_par_codigo_favo_cred_auto;

    @FXML
    private MaterialButton btn_vendaResult_selecionaFavorecidoNotaDevolucao;

    @FXML
    private LabelValor<String> lb_vendaResult_favorecidoNotaDevolucao;

    @FXML
    private TextFieldValor<Integer> tf_vendaResult_i_par_favo_vale_compra;

    @FXML
    private MaterialButton btn_vendaResult_selecionaFavorecidoValeCompra;

    @FXML
    private LabelValor<String> lb_vendaResult_favorecidoValePresente;

    /**
     * String-valued combos; null or empty columns fall back to Formas_Pagamentos, Tudo and
     * Completo, the same items a new user starts with.
     */
    @FXML
    private ComboBoxValor<String, String> cb_vendaResult_i_par_cta_visualiza_front;

    @FXML
    private ComboBoxValor<String, String> cb_vendaResult_vis_movi_front;

    @FXML
    private ComboBoxValor<String, String> cb_vendaResult_per_ace_flu_front;

    /**
     * ts_vendaResult_csalantfluxo is inverted (selected saves 0); the other result toggles save 1
     * when selected.
     */
    @FXML
    private CustomToggleSwitch ts_vendaResult_csalantfluxo;

    @FXML
    private CustomToggleSwitch ts_vendaResult_i_par_permite_selec_usu_flu;

    @FXML
    private CustomToggleSwitch ts_vendaResult_i_par_permite_ver_todas_contas;

    @FXML
    private CustomToggleSwitch ts_vendaResult_cpervermov;

    @FXML
    private CustomToggleSwitch ts_vendaResult_i_par_bloq_transacao_fora_mes;

    @FXML
    private CustomToggleSwitch ts_vendaResult_i_par_bloq_fluxo_fora_mes;

    @FXML
    private Hyperlink hl_venda_restricoesVenda;

    @FXML
    private VBox pane_venda_restricoesVenda;

    /**
     * Takes 0 "Não bloqueia", 1 "Avisa" or 2 "Bloqueia"; 2 turns off the city release switch, and
     * turning that switch on forces 1.
     */
    @FXML
    private ComboBoxValor<String, Integer> cb_venda_restricoesVenda_i_par_bloqueia_venda_outro_cep;

    @FXML
    private ComboBoxValor<String, Integer> cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado;

    /**
     * These two labels and the on-credit days field between them are shown only while the
     * on-credit late-payment combo holds 1; otherwise controlaLabelBloqueioVendaAtrasado hides
     * them and resets the days to 0.
     */
    @FXML
    private Label lb_venda_restricoesVenda_bloqueiaPrazoDias1;

    @FXML
    private TextFieldValor<Integer> tf_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_dias_p;

    @FXML
    private Label lb_venda_restricoesVenda_bloqueiaPrazoDias2;

    /**
     * Same rule for the cash side: the labels and cash days field are visible only while the cash
     * late-payment combo holds 1.
     */
    @FXML
    private Label lb_venda_restricoesVenda_bloqueiaVistaDias1;

    @FXML
    private ComboBoxValor<String, Integer> cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_vista;

    @FXML
    private Label lb_venda_restricoesVenda_bloqueiaVistaDias2;

    @FXML
    private TextFieldValor<Integer> tf_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_dias_v;

    /**
     * The SPC, late-payment and city release switches run controlaPermissoesVendaRestricoes on
     * change and may be turned off by controlaBloqueiosVendasRestricoes.
     */
    @FXML
    private CustomToggleSwitch ts_venda_restricoesVenda_i_par_lib_lim_cliente;

    @FXML
    private CustomToggleSwitch ts_venda_restricoesVenda_i_par_permite_liberar_cli_spc;

    @FXML
    private CustomToggleSwitch ts_venda_restricoesVenda_i_par_permite_liberar_cli_atraso;

    @FXML
    private CustomToggleSwitch ts_venda_restricoesVenda_i_par_libera_cli_cidade;

    @FXML
    private CustomToggleSwitch ts_venda_restricoesVenda_i_par_libera_cli_consulta_spc;

    @FXML
    private Hyperlink hl_venda_os;

    @FXML
    private VBox pane_venda_os;

    @FXML
    private CustomToggleSwitch ts_venda_os_permiteFaturarOS;

    @FXML
    private Hyperlink hl_venda_pedido;

    @FXML
    private VBox pane_venda_pedido;

    /**
     * The three bloqueia* toggles are stored directly, 1 when selected, in
     * i_par_permite_canc_item_pedido, i_par_permite_canc_pedido and i_par_permite_carrega_pedido
     * respectively.
     */
    @FXML
    private CustomToggleSwitch ts_venda_pedido_bloqueiaCancelarItemPedido;

    @FXML
    private CustomToggleSwitch ts_venda_pedido_bloqueiaCancelarPedido;

    @FXML
    private CustomToggleSwitch ts_venda_pedido_bloqueiaCarregarPedido;

    @FXML
    private MaterialButton btn_salvar;

    @FXML
    private MaterialButton btn_cancelar;

    @FXML
    private MaterialButton btn_ajudaBloqueiosPermissoes;

    /**
     * Both combos store an option index, not the decimal count: for unit value 0, 1 and 2 stand
     * for 2, 3 and 4 decimals; for quantity 0 and 1 stand for 3 and 4.
     */
    @FXML
    private ComboBoxValor<String, Integer> cb_venda_vendas_casasDecimaisValorUnit;

    @FXML
    private ComboBoxValor<String, Integer> cb_venda_vendas_casasDecimaisQuantidadeProd;

    /**
     * Additional-coupon flag read from the tseriesnf row of the loaded NFC-e emitter; it stays 0
     * when inserting or when the loaded emitter is 0, and then the coupon toggle loads off.
     */
    private int tseriesnf_inicial;

    /**
     * Row as loaded, kept so the update receives both the old and new state and so
     * tab_preco_padrao and cusuariocod can be read again during saving and price-table selection.
     */
    private Model usuarioInicial;
    /**
     * Built anew by each salvar call from the current control values.
     */
    private Model usuarioFinal;
    /**
     * Each Inicial list holds what was loaded, and each Final list holds what the user edited.
     * salvar deletes items found only in Inicial and inserts items found only in Final.
     * Price-table entries are usuario_forma_pagto models carrying the table code and its display
     * name.
     */
    private ArrayList<Model> listaTabelaPrecosPermitidasInicial = null;
    private ArrayList<Model> listaTabelaPrecosPermitidasFinal = null;
    /**
     * Operation codes, used as plain Integers so contains can compare them during the save diff.
     */
    private ArrayList<Integer> listaOperacoesPermitidasInicial = null;
    private ArrayList<Integer> listaOperacoesPermitidasFinal = null;
    /**
     * Emitter codes; salvar adds the default emitter and a non-zero NFC-e emitter to the Final
     * list before writing.
     */
    private ArrayList<Integer> listaEmissoresPermitidosInicial = null;
    private ArrayList<Integer> listaEmissoresPermitidosFinal = null;
    /**
     * Code of the user being edited, also the foreign key for the child rows; after a successful
     * insert it becomes the new key. showAndWaitRetorno returns it, so it stays 0 when a new user
     * is not saved.
     */
    private int codRetorno;
    /**
     * Starts as a detached Hyperlink so the first setHyperlinkSelecionado call has a previous link
     * whose style it can clear.
     */
    private Hyperlink hyperlink_selecionado = new Hyperlink();
    /**
     * True when showAndWaitRetorno got code 0. It chooses between insert and update in salvar and
     * between the standard table and a database load in atualizaComboBoxTabelaPreco.
     */
    private boolean isInsert;
    /**
     * Holds the loaded NFC-e emitter and is replaced by the field's value in salvar. When it is
     * non-zero it selects the tseriesnf row whose additional-coupon flag is read and written.
     */
    private int emissor_padrao_nfce;

    /**
     * Reentrancy guard shared by controlaPermissoesVendaRestricoes and
     * controlaBloqueiosVendasRestricoes. While one of them runs, control changes that would start
     * the other return early instead of recursing.
     */
    private boolean flag = false;


    @Override
    public void init() {
        setTitulo("Cadastro de Usuário");
    }

    @Override
    protected void iniciarBotoes() {
        // F5 saves; F12, Escape and the cancel button go through the overridden close(), which
        // asks for confirmation before closing.
        addButton(btn_salvar, this::salvar, KeyCode.F5);
        addButton(btn_cancelar, this::close, KeyCode.F12, KeyCode.ESCAPE);

        // These buttons open the multi-selection dialogs or the help message and have no keyboard
        // shortcut.
        addButton(btn_vendaPadroes_operacoesPermitidas, this::selecionaOperacoesPermitidas);
        addButton(btn_vendaPadroes_tabelasPrecoPermitidas, this::selecionaTabelasPrecoPermitidas);
        addButton(btn_vendaPadroes_emissoresPermitidos, this::selecionaEmissoresPermitidos);
        addButton(btn_vendaRecebimentos_selecionaEmpresa, this::selecionaEmpresas);

        addButton(btn_ajudaBloqueiosPermissoes, this::handleAjudaBloqueiosPermissoes);
    }

    private void handleAjudaBloqueiosPermissoes() {
        // The help text describes the coupling enforced by controlaPermissoesVendaRestricoes:
        // turning on the SPC release switches a "Bloqueia se estiver no SPC" selection to "Avisa".
        MensagemConfirmacaoController.criar(getStage()).showAndWait("Algumas permissões e bloqueios cumprem a mesma finalidade. Se uma for habilitada a outra será modificada.\n\n" +
                "Por exemplo:\nAo habilitar \"Permite liberar vendas para clientes no SPC\",\n" +
                "Caso a opção \"Bloqueia se estiver no SPC\" estiver selecionada,\n" +
                "será alterada para a \"Avisar\".");
    }

    /**
     * Configura as ações dos hyperlinks e dos painéis do menu lateral.
     */
    private void iniciarAccordion() {

        // AÇÕES DOS HYPERLINKS DO MENU
        hl_login.setOnAction(e -> cliqueHlLogin(e));
        hl_gestao_compras.setOnAction(e -> cliqueHlGestaoCompras(e));
        hl_gestao_recebimento.setOnAction(e -> cliqueHlGestaoRecebimento(e));
        hl_acessos.setOnAction(e -> cliqueHlAcessos(e));
        hl_acessos_restricoesClientes.setOnAction(e -> cliqueHlAcessosRestricoesClientes(e));
        hl_acessos_restricoesProdutos.setOnAction(e -> cliqueHlAcessosRestricoesProdutos(e));
        hl_acessos_restricoesFornecedores.setOnAction(e -> cliqueHlAcessosRestricoesFornecedores(e));
        hl_venda_frenteCaixa.setOnAction(e -> cliqueHlVendaFrenteCaixa(e));
        hl_venda_padroes.setOnAction(e -> cliqueHlVendaPadroes(e));
        hl_venda_vendas.setOnAction(e -> cliqueHlVendaVendas(e));
        hl_venda_recebimentos.setOnAction(e -> cliqueHlVendaRecebimentos(e));
        hl_venda_result.setOnAction(e -> cliqueHlVendaResult(e));
        hl_venda_restricoesVenda.setOnAction(e -> cliqueHlVendaRestricoesVenda(e));
        hl_venda_os.setOnAction(e -> cliqueHlVendaOs(e));
        hl_venda_pedido.setOnAction(e -> cliqueHlVendaPedido(e));

        // CLIQUE NOS PAINÉIS DO ACCORDION
        tp_login.setOnMousePressed(event -> pressionaTpLogin(event));
        tp_gestao.setOnMousePressed(event -> pressionaTpGestao(event));
        tp_acessos.setOnMousePressed(event -> pressionaTpAcessos(event));
        tp_venda.setOnMousePressed(event -> pressionaTpVenda(event));

        // Opens with the Login section expanded, matching the Login link and pane that
        // iniciarComponentes highlights and shows first.
        accordion.setExpandedPane(tp_login);
    }

    /**
     * Iniciar todos os valores iniciais dos campos.
     */
    @Override
    protected void iniciarTextFields() {
        // Start values for fields that salvar and verificarCampos read as numbers or text; code
        // fields start at 0, which validation treats as not chosen where the code is required.
        tf_login_cnomope.setValor("");
        tf_login_clogempresa.setValor(0);

        tf_restricoesProdutos_i_par_trib_padrao.setValor(0);

        // When a non-zero NFC-e emitter is entered, verificaNfce checks its tseriesnf row, and the
        // code is reset to 0 unless that row's i_tse_nf_eletronica is 2. A query error also resets
        // it, because verificaNfce then returns false.
        tf_vendaPadroes_i_par_emissor_padrao_nfce.setAction(() -> {
            if (tf_vendaPadroes_i_par_emissor_padrao_nfce.getValor() != 0) {
                if (!verificaNfce())
                    tf_vendaPadroes_i_par_emissor_padrao_nfce.setValor(0);
            }
        });
        tf_vendaPadroes_cvendusuario.setValor(0);
        tf_vendaPadroes_ccliusuario.setValor(0);
        tf_vendaPadroes_cseruusario.setValor(0);
        tf_vendaPadroes_ctranusuario.setValor(0);
        tf_vendaPadroes_i_par_emissor_padrao_nfce.setValor(0);
        tf_vendaPadroes_i_par_operacao_venda_tna.setValor(0);

        // Every percentage field gets two-decimal formatting and starts at 0.0, which passes the
        // limit of 100 in verificarCampos.
        tf_venda_vendas_i_par_desconto_maximo_item.setFormatacao(Formatacao.VALOR, 2);
        tf_venda_vendas_i_par_desconto_maximo_item.setValor(0.0);
        tf_venda_vendas_cperdesvenda.setFormatacao(Formatacao.VALOR, 2);
        tf_venda_vendas_cperdesvenda.setValor(0.0);
        tf_venda_vendas_per_max_dacr.setFormatacao(Formatacao.VALOR, 2);
        tf_venda_vendas_per_max_dacr.setValor(0.0);

        tf_vendaRecebimentos_per_max_drec.setFormatacao(Formatacao.VALOR, 2);
        tf_vendaRecebimentos_per_max_drec.setValor(0.0);
        tf_vendaRecebimentos_per_max_dmul.setFormatacao(Formatacao.VALOR, 2);
        tf_vendaRecebimentos_per_max_dmul.setValor(0.0);
        tf_vendaRecebimentos_per_max_dcor.setFormatacao(Formatacao.VALOR, 2);
        tf_vendaRecebimentos_per_max_dcor.setValor(0.0);
        tf_vendaRecebimentos_per_max_djur.setFormatacao(Formatacao.VALOR, 2);
        tf_vendaRecebimentos_per_max_djur.setValor(0.0);
        // The company list text is passed to Formata.formataCampoNumericoIn whenever the field's
        // action runs.
        tf_vendaRecebimentos_s_par_emp_visua_receber.setAction(() -> Formata.formataCampoNumericoIn(tf_vendaRecebimentos_s_par_emp_visua_receber));

        // Four of these start at 0, which verificarCampos rejects, so a new user cannot be saved
        // until the account and the three required favorecidos are chosen; the last two may stay
        // 0.
        tf_vendaResult_i_par_cta_dest_fpgto.setValor(0);
        tf_vendaResult_f_avi_din.setValor(0);
        tf_vendaResult_i_par_favorecido_troco.setValor(0);
        tf_vendaResult_f_rec_din.setValor(0);
        tf_vendaResult_i_par_codigo_favo_cred_auto.setValor(0);
        tf_vendaResult_i_par_favo_vale_compra.setValor(0);
    }

	@Override
	public void iniciarComponentes() {
		// Accordion actions are wired first, then the Login link is highlighted and its pane
		// shown, so the form opens on Login.
		iniciarAccordion();
		setHyperlinkSelecionado(hl_login);
		mostrarPane(pane_login);
		
		// These two toggles are forced off, disabled and hidden, and salvar never reads them.
		// Their columns are loaded into and saved from
		// ts_gestao_recebimento_alterarDuplicatasClientes and
		// ts_gestao_compras_baixaPagtoDuplicatasFornecedores.
		ts_acessos_i_par_permite_alteracao_receber.setSelected(false);
		ts_acessos_i_par_permite_alteracao_receber.setDisable(true);
		ts_acessos_i_par_permite_alteracao_receber.setVisible(false);
		
		ts_acessos_i_par_permite_baixa_pagar.setSelected(false);
		ts_acessos_i_par_permite_baixa_pagar.setDisable(true);
		ts_acessos_i_par_permite_baixa_pagar.setVisible(false);
		
		// Enum-backed combos get their items here; showAndWaitRetorno later selects the default or
		// loaded item, which only works once these lists exist.
		cb_login_i_par_nivel_usuario.getItems().addAll(ItemComboboxNivelUsuario.values());
		cb_login_clogview.getItems().addAll(ItemComboboxLoginView.values());
		
		cb_restricoesClientes_proibe_cnpj_dupli.getItems().addAll(ItemComboboxPermiteProibeAvisa.values());
		cb_restricoesClientes_proibe_cpf_dupli.getItems().addAll(ItemComboboxPermiteProibeAvisa.values());
		cb_restricoesClientes_i_par_inicia_situacao_cliente.getItems().addAll(ItemComboboxPesquisaAtivoInativoTodos.values());
		
		cb_venda_frenteCaixa_i_par_motivo_estorno.getItems().addAll(ItemComboboxMotivoEstorno.values());
		cb_venda_frenteCaixa_i_par_tipo_frete_padrao.getItems().addAll(ItemComboboxTipoFrete.values());
		
		// Display texts and stored values are given as parallel arrays, matched by position.
		cb_venda_vendas_i_par_tecla_fechamento_tr1.addAll(new String[]{ "Alt+F5", "F5" }, new Integer[]{ 0, 1 });
		cb_venda_vendas_i_par_exige_motivo_canc_item_cf.getItems().addAll(ItemComboboxSimNaoOpcional.values());
		cb_venda_vendas_i_par_exige_motivo_desconto_item_cf.getItems().addAll(ItemComboboxSimNaoOpcional.values());
		cb_venda_vendas_i_par_exige_motivo_desconto_cf.getItems().addAll(ItemComboboxSimNaoOpcional.values());
		cb_venda_vendas_i_par_exige_motivo_canc_cf.getItems().addAll(ItemComboboxSimNaoOpcional.values());
		cb_venda_vendas_i_par_exige_motivo_liberacao_a_prazo_cf.getItems().addAll(ItemComboboxSimNaoOpcional.values());
		cb_venda_vendas_i_par_rg_presente.getItems().addAll(ItemComboboxSimNao.values());
		cb_venda_vendas_i_par_qtd_val_cod_barra.getItems().addAll(ItemComboboxQtdValor.values());
		cb_venda_vendas_cqtdcod.getItems().addAll(ItemComboboxQtdCodigo.values());
		
		cb_vendaResult_i_par_cta_visualiza_front.getItems().addAll(ItemComboboxPrefVisuMovi.values());
		cb_vendaResult_vis_movi_front.getItems().addAll(ItemComboboxVisuBrowseMovi.values());
		cb_vendaResult_per_ace_flu_front.getItems().addAll(ItemComboboxAcessoMoviFluxo.values());
		
		// The stored value is the option index. A new user gets unit value 2, "4 (Quatro)", and
		// quantity 0, "3 (Três)".
		cb_venda_vendas_casasDecimaisQuantidadeProd.add("3 (Três)", 0);
		cb_venda_vendas_casasDecimaisQuantidadeProd.add("4 (Quatro)", 1);
		
		cb_venda_vendas_casasDecimaisValorUnit.add("2 (Duas)", 0);
		cb_venda_vendas_casasDecimaisValorUnit.add("3 (Três)", 1);
		cb_venda_vendas_casasDecimaisValorUnit.add("4 (Quatro)", 2);
		
		// Values 0, 1 and 2 are used by the restriction handlers: 2 clears the city release
		// switch, and the city release forces 1.
		cb_venda_restricoesVenda_i_par_bloqueia_venda_outro_cep.addAll(
				new String[]{ "Não bloqueia", "Avisa", "Bloqueia" }, 
				new Integer[]{ 0, 1, 2 } 
		);
		
		// Shared option list for the on-credit and cash late-payment combos. The handlers depend
		// on these indices: 1 shows the days field, 3 clears both release switches, and 4 is the
		// value the release switches force.
		final String[] cbBloqueiaVendaPorAtrasoKeys = new String[]{
				"Ignora",
				"Bloqueia se estiver atrasado",
				"Avisa até 30 dias e bloqueia + de 30 dias",
				"Bloqueia se estiver no SPC",
				"Avisa"
		};
		final Integer[] cbBloqueiaVendaPorAtrasoValues = new Integer[]{
				0,
				1,
				2,
				3,
				4
		};
		
		// Both combos start on 0, "Ignora", so the restriction handlers have a selected value to
		// compare before any user is loaded.
		cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado.addAll(cbBloqueiaVendaPorAtrasoKeys, cbBloqueiaVendaPorAtrasoValues);
		cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado.selectValue(0);
		
		cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_vista.addAll(cbBloqueiaVendaPorAtrasoKeys, cbBloqueiaVendaPorAtrasoValues);
		cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_vista.selectValue(0);
		
		// Any change to one of the three restriction combos reruns
		// controlaBloqueiosVendasRestricoes, and any change to a release switch reruns
		// controlaPermissoesVendaRestricoes. Each handler changes the other's controls, which is
		// why both check the flag guard.
		cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado.setAction(() -> controlaBloqueiosVendasRestricoes());
		cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_vista.setAction(() -> controlaBloqueiosVendasRestricoes());
		cb_venda_restricoesVenda_i_par_bloqueia_venda_outro_cep.setAction(() -> controlaBloqueiosVendasRestricoes());
		
		ts_venda_restricoesVenda_i_par_permite_liberar_cli_spc.setAction(() -> controlaPermissoesVendaRestricoes());
		ts_venda_restricoesVenda_i_par_permite_liberar_cli_atraso.setAction(() -> controlaPermissoesVendaRestricoes());
		ts_venda_restricoesVenda_i_par_libera_cli_cidade.setAction(() -> controlaPermissoesVendaRestricoes());
		
		// The same strings serve as keys and values; because they are in order, an item's index
		// equals its number, which the edit path relies on when it selects by index.
		final String[] valoresSeqInicioVenda = { "0", "1", "2", "3" };
		
		cb_vendaPadroes_i_par_seleciona_cliente_inicio_venda.addAll(valoresSeqInicioVenda, valoresSeqInicioVenda);
		cb_vendaPadroes_i_par_seleciona_tela_padroes_inicio_venda.addAll(valoresSeqInicioVenda, valoresSeqInicioVenda);
		cb_vendaPadroes_i_par_seleciona_vendedor_inicio_venda.addAll(valoresSeqInicioVenda, valoresSeqInicioVenda);
		
		// Reads only the unit descriptions, sorted ascending; on a query error a message is shown
		// and the unit combo stays empty.
		final Dao_Select selectUnidade = new Dao_Select(Mdl_Tables.tunidadeproduto);
		selectUnidade.addOrderBy(Mdl_Col_tunidadeproduto.d_tun_descricao, Tipo_Ordem.ORDEM_ASC);
		
		try {
			final ArrayList<String> listaUnidades = new ArrayList<>();
			
			for (Model unidade : selectUnidade.select(new Mdl_Col[]{ Mdl_Col_tunidadeproduto.d_tun_descricao })) {
				listaUnidades.add(unidade.get(Mdl_Col_tunidadeproduto.d_tun_descricao));
			}
			
			// The description is both key and value, so the edit path can reselect the stored unit
			// with selectKey.
			cb_restricoesProdutos_i_par_unidade_cad_produto.addAll(listaUnidades, listaUnidades);
		} catch (NoQueryException ex) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao selecionar unidades", ex);
		}
		
		// Each TipoHandle call receives a code field together with its selection button and
		// description label; the edit path later sets the codes and calls getChamaBanco on these
		// same fields. The emitter handle is used twice, for the default emitter and the NFC-e
		// emitter.
		TipoHandle.EMPRESA.set(this, tf_login_clogempresa, btn_login_selecionaEmpresa, lb_login_empresa);
		TipoHandle.TRIBUTACAO.set(this, tf_restricoesProdutos_i_par_trib_padrao, btn_restricoesProdutos_selecionaTributacao, lb_restricoesProdutos_tributacaoPadrao);
		TipoHandle.VENDEDOR.set(this, tf_vendaPadroes_cvendusuario, btn_vendaPadroes_selecionaVendedor, lb_vendaPadroes_vendedorPadrao);
		TipoHandle.CLIENTE.set(this, tf_vendaPadroes_ccliusuario, btn_vendaPadroes_selecionaCliente, lb_vendaPadroes_clientePadrao);
		TipoHandle.EMISSOR.set(this, tf_vendaPadroes_cseruusario, btn_vendaPadroes_selecionaEmissor, lb_vendaPadroes_emissorPadrao);
		TipoHandle.TRANSPORTADORA.set(this, tf_vendaPadroes_ctranusuario, btn_vendaPadroes_selecionaTransportadora, lb_vendaPadroes_transportadoraPadrao);
		TipoHandle.EMISSOR.set(this, tf_vendaPadroes_i_par_emissor_padrao_nfce, btn_vendaPadroes_selecionaEmissorNfce, lb_vendaPadroes_emissorPadraoNfce);
		TipoHandle.OPERACAO.set(this, tf_vendaPadroes_i_par_operacao_venda_tna, btn_vendaPadroes_selecionaOperacao, lb_vendaPadroes_operacaoPadrao);
		
		// Result-section lookups for one account and five favorecidos; verificarCampos requires
		// the account and the first three favorecido codes.
		TipoHandle.CONTA.set(this, tf_vendaResult_i_par_cta_dest_fpgto, btn_vendaResult_selecionaContaDest, lb_vendaResult_contaDest);
		TipoHandle.FAVORECIDO.set(this, tf_vendaResult_f_avi_din, btn_vendaResult_selecionaFavorecidoF5, lb_vendaResult_favorecidoF5);
		TipoHandle.FAVORECIDO.set(this, tf_vendaResult_i_par_favorecido_troco, btn_vendaResult_selecionaFavorecidoTroco, lb_vendaResult_favorecidoTroco);
		TipoHandle.FAVORECIDO.set(this, tf_vendaResult_f_rec_din, btn_vendaResult_selecionaFavorecidoF5Prestacoes, lb_vendaResult_favorecidoF5Prestacoes);
		TipoHandle.FAVORECIDO.set(this, tf_vendaResult_i_par_codigo_favo_cred_auto, btn_vendaResult_selecionaFavorecidoNotaDevolucao, lb_vendaResult_favorecidoNotaDevolucao);
		TipoHandle.FAVORECIDO.set(this, tf_vendaResult_i_par_favo_vale_compra, btn_vendaResult_selecionaFavorecidoValeCompra, lb_vendaResult_favorecidoValePresente);
	}
    
    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        if (codigo == 0) {
            isInsert = true;

            // Defaults for a new user: administrator level and all companies in view; the
            // selections below set the other combo defaults.
            cb_login_i_par_nivel_usuario.getSelectionModel().select(ItemComboboxNivelUsuario.Administrador);
            cb_login_clogview.getSelectionModel().select(ItemComboboxLoginView.Todas);

            cb_restricoesClientes_proibe_cnpj_dupli.getSelectionModel().select(ItemComboboxPermiteProibeAvisa.Permite);
            cb_restricoesClientes_proibe_cpf_dupli.getSelectionModel().select(ItemComboboxPermiteProibeAvisa.Permite);

            cb_restricoesClientes_i_par_inicia_situacao_cliente.getSelectionModel().select(ItemComboboxPesquisaAtivoInativoTodos.Todos);
            
            // Selects the alphabetically first unit, since the units were loaded in ascending
            // order of description.
            this.cb_restricoesProdutos_i_par_unidade_cad_produto.getSelectionModel().selectFirst();
            
            this.cb_venda_frenteCaixa_i_par_motivo_estorno.getSelectionModel().select(ItemComboboxMotivoEstorno.Exige);
            this.cb_venda_frenteCaixa_i_par_tipo_frete_padrao.getSelectionModel().select(ItemComboboxTipoFrete.Sem_Frete);
            
            // Start-of-sale sequence combos default to the key "0".
            this.cb_vendaPadroes_i_par_seleciona_cliente_inicio_venda.selectKey("0");
            this.cb_vendaPadroes_i_par_seleciona_tela_padroes_inicio_venda.selectKey("0");
            this.cb_vendaPadroes_i_par_seleciona_vendedor_inicio_venda.selectKey("0");
            
            this.cb_venda_vendas_i_par_tecla_fechamento_tr1.selectValue(0);
            this.cb_venda_vendas_i_par_exige_motivo_canc_item_cf.getSelectionModel().select(ItemComboboxSimNaoOpcional.NAO);
            this.cb_venda_vendas_i_par_exige_motivo_desconto_item_cf.getSelectionModel().select(ItemComboboxSimNaoOpcional.NAO);
            this.cb_venda_vendas_i_par_exige_motivo_desconto_cf.getSelectionModel().select(ItemComboboxSimNaoOpcional.NAO);
            this.cb_venda_vendas_i_par_exige_motivo_canc_cf.getSelectionModel().select(ItemComboboxSimNaoOpcional.NAO);
            this.cb_venda_vendas_i_par_exige_motivo_liberacao_a_prazo_cf.getSelectionModel().select(ItemComboboxSimNaoOpcional.NAO);
            this.cb_venda_vendas_i_par_rg_presente.getSelectionModel().select(ItemComboboxSimNao.NAO);
            this.cb_venda_vendas_i_par_qtd_val_cod_barra.getSelectionModel().select(ItemComboboxQtdValor.Qtde);
            this.cb_venda_vendas_cqtdcod.getSelectionModel().select(ItemComboboxQtdCodigo.Codigo);
            
            this.cb_vendaResult_i_par_cta_visualiza_front.getSelectionModel().select(ItemComboboxPrefVisuMovi.Formas_Pagamentos);
            this.cb_vendaResult_vis_movi_front.getSelectionModel().select(ItemComboboxVisuBrowseMovi.Tudo);
            this.cb_vendaResult_per_ace_flu_front.getSelectionModel().select(ItemComboboxAcessoMoviFluxo.Completo);
            
            this.cb_venda_restricoesVenda_i_par_bloqueia_venda_outro_cep.selectValue(0);
            
            // Index 2 is "4 (Quatro)" for unit value decimals and index 0 is "3 (Três)" for
            // quantity decimals.
            this.cb_venda_vendas_casasDecimaisValorUnit.selectValue(2);
            this.cb_venda_vendas_casasDecimaisQuantidadeProd.selectValue(0);
            // This toggle is stored inverted, so a new user is saved with cperaceret 0.
            this.ts_acessos_cperaceret.setSelected(true);
            
            // Only the Final lists are created for a new user; the Inicial lists are read only by
            // the update path.
            this.listaOperacoesPermitidasFinal = new ArrayList<>();
            this.listaEmissoresPermitidosFinal = new ArrayList<>();
            
            // With isInsert set, this starts the permitted price tables with just the standard
            // table (code 0).
            atualizaComboBoxTabelaPreco();

        } else {
            isInsert = false;

            // codRetorno is set before the query, so that if the load succeeds the child-list
            // loaders, the price-table load and the update path all use this code.
            Dao_Select selectUsuario = new Dao_Select(Mdl_Tables.parametros);
            selectUsuario.addWhere(null, Mdl_Col_parametros.cusuariocod, Tipo_Operacao.IGUAL, codigo);
            codRetorno = codigo;
            try {
                // The index annotations below only document the requested columns; values are
                // later read by column constant, not by position.
                usuarioInicial = selectUsuario.select(new Mdl_Col[]{
                        Mdl_Col_parametros.cusuariocod,//0
                        Mdl_Col_parametros.cnomope,//1
                        Mdl_Col_parametros.csenhausuario,//2
                        Mdl_Col_parametros.i_par_situacao_usuario,//3
                        Mdl_Col_parametros.i_par_nivel_usuario,//4
                        Mdl_Col_parametros.i_par_permite_atualizar_versao,//5
                        
                        Mdl_Col_parametros.clogempresa,//6
                        Mdl_Col_parametros.clogview,//7

                        Mdl_Col_parametros.cperaceret,//8
                        Mdl_Col_parametros.i_par_permite_acesso_front,//9
                        Mdl_Col_parametros.per_man_est,//10
                        Mdl_Col_parametros.per_tab_usuario,//11
                        
                        Mdl_Col_parametros.cpermultempr,//12
                        Mdl_Col_parametros.cperviewempr,//13
                        Mdl_Col_parametros.i_par_permite_ver_rentabilidade,//14
                        

                        Mdl_Col_parametros.cperestnota,//15
                        Mdl_Col_parametros.i_par_permite_gerar_credito,//16
                        Mdl_Col_parametros.i_par_permite_estornar_credito_cliente,//17
                        Mdl_Col_parametros.i_par_permite_ace_prestacoes,//18
                        Mdl_Col_parametros.i_par_permite_ace_transacoes_fro,//19
                        Mdl_Col_parametros.cperdatfront,//20
                        Mdl_Col_parametros.cpervertran,//21
                        Mdl_Col_parametros.i_par_permite_acessar_fluxo_outras_datas,//22

                        Mdl_Col_parametros.i_par_acessa_notas_pre_front,//23
                        Mdl_Col_parametros.i_par_acessa_notas_pre_ret,//24
                        Mdl_Col_parametros.cfintroco,//25

                        Mdl_Col_parametros.i_par_produto_empresa,//26
                        Mdl_Col_parametros.mostra_inativ_lista_precos,//27
                        Mdl_Col_parametros.i_par_motivo_estorno,//28
                        Mdl_Col_parametros.i_par_tipo_frete_padrao,//29

                        Mdl_Col_parametros.cvendusuario,//30
                        Mdl_Col_parametros.ccliusuario,//31
                        Mdl_Col_parametros.cseruusario,//32
                        Mdl_Col_parametros.ctranusuario,//33
                        Mdl_Col_parametros.i_par_seleciona_cliente_inicio_venda,//34
                        Mdl_Col_parametros.i_par_seleciona_tela_padroes_inicio_venda,//35
                        Mdl_Col_parametros.i_par_seleciona_vendedor_inicio_venda,//36
                        Mdl_Col_parametros.i_par_emissor_padrao_nfce,//37
                        Mdl_Col_parametros.i_par_operacao_venda_tna,//38

                        Mdl_Col_parametros.per_alt_vendedor,//39
                        Mdl_Col_parametros.i_par_mostra_conclusao,//40
                        Mdl_Col_parametros.i_par_alt_preco_produto_venda,//41
                        Mdl_Col_parametros.cperaltvencto,//42
                        Mdl_Col_parametros.i_par_lib_est_neg,//43
                        Mdl_Col_parametros.i_par_perm_cond_pagto,//44
                        Mdl_Col_parametros.i_par_permite_utilizar_credito_venda,//45
                        Mdl_Col_parametros.i_par_utiliza_desc_item,//46
                        Mdl_Col_parametros.i_par_nao_vende_minimo,//47
                        Mdl_Col_parametros.i_par_nao_muda_emi_pv,//48
                        Mdl_Col_parametros.i_par_qtd_val_cod_barra,//49
                        Mdl_Col_parametros.cqtdcod,//50
                        Mdl_Col_parametros.tab_preco_padrao,//51
                        Mdl_Col_parametros.i_par_desconto_maximo_item,//52
                        Mdl_Col_parametros.cperdesvenda,//53
                        Mdl_Col_parametros.per_max_dacr,//54

                        Mdl_Col_parametros.per_alt_dat_baixa_prest,//55
                        Mdl_Col_parametros.i_par_per_alterar_obs_dupli,//56
                        Mdl_Col_parametros.cperestbaixa,//57
                        Mdl_Col_parametros.i_par_visua_recebimento,//58
                        Mdl_Col_parametros.per_max_drec,//59
                        Mdl_Col_parametros.per_max_dmul,//60
                        Mdl_Col_parametros.per_max_dcor,//61
                        Mdl_Col_parametros.s_par_emp_visua_receber,//62
                        Mdl_Col_parametros.per_max_djur,//63
                        Mdl_Col_parametros.f_avi_din,//64
                        Mdl_Col_parametros.i_par_cta_dest_fpgto,//65
                        Mdl_Col_parametros.i_par_favorecido_troco,//66
                        Mdl_Col_parametros.f_rec_din,//67
                        Mdl_Col_parametros.i_par_bai_rap_formas_pgto,//68
                        Mdl_Col_parametros.i_par_codigo_favo_cred_auto,//69
                        Mdl_Col_parametros.i_par_favo_vale_compra,//70
                        
                        Mdl_Col_parametros.i_par_cta_visualiza_front,//71
                        Mdl_Col_parametros.vis_movi_front,//72
                        Mdl_Col_parametros.per_ace_flu_front,//73
                        Mdl_Col_parametros.i_par_bloq_transacao_fora_mes,//74
                        Mdl_Col_parametros.i_par_bloq_fluxo_fora_mes,//75
                        Mdl_Col_parametros.i_par_permite_ver_todas_contas,//76

                        Mdl_Col_parametros.csalantfluxo,//77
                        Mdl_Col_parametros.i_par_permite_selec_usu_flu,//78
                        Mdl_Col_parametros.cpervermov,//79
                        
                        Mdl_Col_parametros.i_par_per_cad_cli,//80
                        Mdl_Col_parametros.i_par_per_alterar_cli,//81
                        Mdl_Col_parametros.i_par_per_excluir_cli,//82
                        Mdl_Col_parametros.i_par_permite_acesso_pasta_cliente,//83
                        Mdl_Col_parametros.exige_telefone,//84
                        Mdl_Col_parametros.exige_endereco,//85
                        Mdl_Col_parametros.i_par_exige_indicacao_cliente,//86
                        Mdl_Col_parametros.i_par_exige_tipo_cliente,//87
                        Mdl_Col_parametros.exige_nome_composto,//88
                        Mdl_Col_parametros.exige_data_nasc,//89
                        Mdl_Col_parametros.exige_cpf,//90
                        Mdl_Col_parametros.exige_cnpj,//91
                        Mdl_Col_parametros.i_par_exige_email_cad_cliente,//92
                        Mdl_Col_parametros.i_par_lim_cliente,//93
                        Mdl_Col_parametros.i_par_bloqueia_alt_vendedor_cliente,//94
                        Mdl_Col_parametros.cresblovenda,//95
                        Mdl_Col_parametros.proibe_cnpj_dupli,//96
                        Mdl_Col_parametros.proibe_cpf_dupli,//97
                        Mdl_Col_parametros.i_par_inicia_situacao_cliente,//98
                        
                        Mdl_Col_parametros.i_par_permite_cadastrar_produtos,//99
                        Mdl_Col_parametros.i_par_permite_cad_preco_qtd_inc_prod,//100
                        Mdl_Col_parametros.i_par_exige_linha_cad_produto,//101
                        Mdl_Col_parametros.i_par_exige_marca_cad_produto,//102
                        Mdl_Col_parametros.i_par_exige_grupo_cad_produto,//103
                        Mdl_Col_parametros.i_par_exige_depto_cad_produto,//104
                        Mdl_Col_parametros.i_par_exige_cor_cad_produto,//105
                        Mdl_Col_parametros.i_par_exige_material_cad_produto,//106
                        Mdl_Col_parametros.i_par_mostra_tabela_custo,//107
                        Mdl_Col_parametros.i_par_unidade_cad_produto,//108
                        Mdl_Col_parametros.i_par_trib_padrao,//109
                        
                        Mdl_Col_parametros.i_par_permite_cadastrar_fornecedores,//110
                        
                        Mdl_Col_parametros.i_par_permite_acessar_dups_receber,//111
                        Mdl_Col_parametros.i_par_permite_acesso_dup_for,//112
                        Mdl_Col_parametros.permite_agurpar_cliente,//113
                        Mdl_Col_parametros.i_par_agrupar_produtos,//114
                        
                        Mdl_Col_parametros.i_par_permite_acessar_compras,//115
                        Mdl_Col_parametros.i_par_permite_inc_nf_ent,//116
                        Mdl_Col_parametros.i_par_permite_alt_nf_ent,//117
                        Mdl_Col_parametros.i_par_permite_exc_nf_ent,//118
                        Mdl_Col_parametros.i_par_permite_baixa_pagar,//119
                        
                        Mdl_Col_parametros.i_par_permite_alteracao_receber,//120
                        Mdl_Col_parametros.i_par_altera_valor_prest_retaguarda,//121
                        Mdl_Col_parametros.i_par_bloqueia_data_baixa,//122
                        Mdl_Col_parametros.i_par_estorno_baixa_retaguarda,//123
                        
                        Mdl_Col_parametros.i_par_permite_canc_cf,//124
                        Mdl_Col_parametros.i_par_permite_canc_item_cf,//125
                        Mdl_Col_parametros.i_par_bloqueia_alt_juros, //126
                                
                        Mdl_Col_parametros.i_par_tecla_fechamento_tr1,//127
                        Mdl_Col_parametros.i_par_numero_max_parcelas,//128
                        Mdl_Col_parametros.i_par_dias_max_entre_parcelas,//129
                        Mdl_Col_parametros.i_par_dias_max_primeira_parcela,//130
                        
                        Mdl_Col_parametros.i_par_rg_presente,//131
                        
                        Mdl_Col_parametros.i_par_exige_motivo_canc_item_cf,//132
                        Mdl_Col_parametros.i_par_exige_motivo_desconto_item_cf,//133
                        Mdl_Col_parametros.i_par_exige_motivo_desconto_cf,//134
                        Mdl_Col_parametros.i_par_exige_motivo_canc_cf,//135
                        Mdl_Col_parametros.i_par_exige_motivo_liberacao_a_prazo_cf,//136
                        
                        Mdl_Col_parametros.i_par_bloqueia_venda_outro_cep, //137
                        Mdl_Col_parametros.i_par_bloqueia_cliente_atrasado,//138
                        Mdl_Col_parametros.i_par_bloqueia_cliente_atrasado_dias_p, //139
                        Mdl_Col_parametros.i_par_bloqueia_cliente_atrasado_vista,//140
                        Mdl_Col_parametros.i_par_bloqueia_cliente_atrasado_dias_v, //141
                        Mdl_Col_parametros.i_par_lib_lim_cliente,//142
                        Mdl_Col_parametros.i_par_permite_liberar_cli_spc, //143
                        Mdl_Col_parametros.i_par_permite_liberar_cli_atraso,//144
                        Mdl_Col_parametros.i_par_libera_cli_cidade, //145
                        Mdl_Col_parametros.i_par_libera_cli_consulta_spc, //146
                        
                        Mdl_Col_parametros.i_par_permit_fatura_os, //147
                        
                        Mdl_Col_parametros.i_par_permite_canc_item_pedido, //148
                        Mdl_Col_parametros.i_par_permite_canc_pedido, //149
                        Mdl_Col_parametros.i_par_permite_carrega_pedido, //150
                        
                        Mdl_Col_parametros.i_par_casas_deci_venda, //151
                        Mdl_Col_parametros.i_par_qtd_casas_qtd_venda //152
                }).get(0);
                
                // Read first so the tseriesnf query below can fetch that emitter's
                // additional-coupon flag.
                emissor_padrao_nfce = usuarioInicial.getInteger(Mdl_Col_parametros.i_par_emissor_padrao_nfce);

            } catch (NoQueryException | IndexOutOfBoundsException ex) {
                // A missing row makes get(0) throw IndexOutOfBoundsException; either failure shows
                // an error and returns 0 without opening the window.
                MensagemConfirmacaoController.criar(getStage())
                        .setIcone(TipoIcone.ERRO)
                        .showAndWait("Erro ao selecionar usuario.", ex);
                return 0;
            }
            
            // Only a non-zero NFC-e emitter has a tseriesnf row to read; otherwise
            // tseriesnf_inicial stays 0.
            if(emissor_padrao_nfce != 0){
                Dao_Select selectTse = new Dao_Select(Mdl_Tables.tseriesnf);
                selectTse.addWhere(null, Mdl_Col_tseriesnf.cserserie, Tipo_Operacao.IGUAL, emissor_padrao_nfce);
                try {
                    tseriesnf_inicial = selectTse.select(new Mdl_Col[]{Mdl_Col_tseriesnf.i_tse_imprime_cupom_adicional}).get(0).getInteger(Mdl_Col_tseriesnf.i_tse_imprime_cupom_adicional);
                } catch (NoQueryException ex) {
                    // A failed emitter query also returns 0 before the window opens.
                    MensagemConfirmacaoController.criar(getStage())
                            .showAndWait(ex);
                    return 0;
                }
            }
            
            tf_login_cusuariocod.setValor(usuarioInicial.getInteger(Mdl_Col_parametros.cusuariocod));
            tf_login_cnomope.setValor(usuarioInicial.get(Mdl_Col_parametros.cnomope));
            tf_login_csenhausuario.setText(usuarioInicial.get(Mdl_Col_parametros.csenhausuario));

            // Setting a code and then calling getChamaBanco is the pattern used for every lookup
            // field in this method.
            tf_login_clogempresa.setValor(usuarioInicial.getInteger(Mdl_Col_parametros.clogempresa));
            tf_login_clogempresa.getChamaBanco();
            cb_login_i_par_nivel_usuario.selectValue(usuarioInicial.get(Mdl_Col_parametros.i_par_nivel_usuario));

            // clogview equal to the company code loads as Empresa_Cadastro; any other value,
            // including 0, loads as Todas. Example: clogempresa 3 with clogview 3 selects
            // Empresa_Cadastro, and clogview 0 selects Todas.
            if (usuarioInicial.getInteger(Mdl_Col_parametros.clogempresa) == usuarioInicial.getInteger(Mdl_Col_parametros.clogview)) {
                cb_login_clogview.getSelectionModel().select(ItemComboboxLoginView.Empresa_Cadastro);
            } else {
                cb_login_clogview.getSelectionModel().select(ItemComboboxLoginView.Todas);
            }
            ts_login_i_par_situacao_usuario.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_situacao_usuario) == 1);
            ts_login_i_par_permite_atualizar_versao.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_permite_atualizar_versao) == 1);
            // Comes from tseriesnf, not parametros, so it reflects the NFC-e emitter's row.
            ts_login_i_tse_imprime_cupom_adicional.setSelected(tseriesnf_inicial == 1);
            
            //PERMISSOES GESTAO COMPRAS
            ts_gestao_compras_incluirNotaGerenciamentoCompras.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_permite_inc_nf_ent) == 1);
            ts_gestao_compras_alterarNotaGerenciamentoCompras.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_permite_alt_nf_ent) == 1);
            ts_gestao_compras_excluirNotaGerenciamentoCompras.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_permite_exc_nf_ent) == 1); 
            ts_gestao_compras_baixaPagtoDuplicatasFornecedores.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_permite_baixa_pagar) == 1); 
            
            //PERMISSOES GESTAO RECEBIMENTO
            ts_gestao_recebimento_alterarDuplicatasClientes.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_permite_alteracao_receber) == 1); 
            ts_gestao_recebimento_alterarValorPrestacaoAlteracaoDuplicatasClientes.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_altera_valor_prest_retaguarda) == 1); 
            ts_gestao_recebimento_alterarDataPagamentoAlteracaoDuplicatasClientes.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_bloqueia_data_baixa) == 1); 
            ts_gestao_recebimento_estornarDuplicatasClientes.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_estorno_baixa_retaguarda) == 1); 
            
            //PERMISSOES GERAIS
            ts_acessos_cperaceret.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.cperaceret) == 0);
            ts_acessos_i_par_permite_acesso_front.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_permite_acesso_front) == 1);
            ts_acessos_per_man_est.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.per_man_est) == 1);
            ts_acessos_per_tab_usuario.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.per_tab_usuario) == 0);
            ts_acessos_i_par_permite_acessar_dups_receber.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_permite_acessar_dups_receber) == 1);
            ts_acessos_i_par_permite_acesso_dup_for.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_permite_acesso_dup_for) == 1);
            ts_acessos_i_par_acessa_notas_pre_ret.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_acessa_notas_pre_ret) == 0);
            ts_acessos_compras.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_permite_acessar_compras) == 1);
            
            ts_acessos_cpermultempr.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.cpermultempr) == 1);
            ts_acessos_cperviewempr.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.cperviewempr) == 1);
            ts_acessos_i_par_permite_ver_rentabilidade.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_permite_ver_rentabilidade) == 1);
            
            //PERMISSOES CLIENTES
            ts_restricoesClientes_i_par_per_cad_cli.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_per_cad_cli) == 0);
            ts_restricoesClientes_i_par_per_alterar_cli.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_per_alterar_cli) == 1);
            ts_restricoesClientes_i_par_per_excluir_cli.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_per_excluir_cli) == 1);
            ts_restricoesClientes_i_par_permite_acesso_pasta_cliente.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_permite_acesso_pasta_cliente) == 1);
            ts_restricoesClientes_permite_agurpar_cliente.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.permite_agurpar_cliente) == 1);
            
            //RESTRICOES CLIENTE
            ts_restricoesClientes_cresblovenda.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.cresblovenda) == 0);
            //--obrigar campos
            ts_restricoesClientes_exige_nome_composto.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.exige_nome_composto) == 1);
            ts_restricoesClientes_exige_endereco.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.exige_endereco) == 1);
            ts_restricoesClientes_exige_telefone.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.exige_telefone) == 1);
            ts_restricoesClientes_exige_cpf.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.exige_cpf) == 1);
            ts_restricoesClientes_exige_cnpj.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.exige_cnpj) == 1);
            ts_restricoesClientes_i_par_exige_email_cad_cliente.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_exige_email_cad_cliente) == 1);
            ts_restricoesClientes_exige_data_nasc.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.exige_data_nasc) == 1);
            ts_restricoesClientes_i_par_exige_indicacao_cliente.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_exige_indicacao_cliente) == 1);
            ts_restricoesClientes_i_par_exige_tipo_cliente.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_exige_tipo_cliente) == 1);
            //--limites cliente
            ts_restricoesClientes_i_par_lim_cliente.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_lim_cliente) == 1);
            ts_restricoesClientes_i_par_bloqueia_alt_vendedor_cliente.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_bloqueia_alt_vendedor_cliente) == 1);
            //--proibicao duplicidade
            if(usuarioInicial.get(Mdl_Col_parametros.proibe_cnpj_dupli) != null && !usuarioInicial.get(Mdl_Col_parametros.proibe_cnpj_dupli).isEmpty()){
                cb_restricoesClientes_proibe_cnpj_dupli.selectValue(usuarioInicial.get(Mdl_Col_parametros.proibe_cnpj_dupli));
            }else{
                cb_restricoesClientes_proibe_cnpj_dupli.getSelectionModel().select(ItemComboboxPermiteProibeAvisa.Permite);
            }
            if(usuarioInicial.get(Mdl_Col_parametros.proibe_cpf_dupli) != null && !usuarioInicial.get(Mdl_Col_parametros.proibe_cpf_dupli).isEmpty()){
                cb_restricoesClientes_proibe_cpf_dupli.selectValue(usuarioInicial.get(Mdl_Col_parametros.proibe_cpf_dupli));
            }else{
                cb_restricoesClientes_proibe_cpf_dupli.getSelectionModel().select(ItemComboboxPermiteProibeAvisa.Permite);
            }
            // The null and empty test reads the column as text, but the selection uses the same
            // column's integer value.
            if(usuarioInicial.get(Mdl_Col_parametros.i_par_inicia_situacao_cliente) != null && !usuarioInicial.get(Mdl_Col_parametros.i_par_inicia_situacao_cliente).isEmpty()){
                cb_restricoesClientes_i_par_inicia_situacao_cliente.selectValue(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_inicia_situacao_cliente));
            }else{
                cb_restricoesClientes_i_par_inicia_situacao_cliente.getSelectionModel().select(ItemComboboxPesquisaAtivoInativoTodos.Todos);
            }
            
            
            //PERMISSOES PRODUTOS
            ts_restricoesProdutos_i_par_permite_cadastrar_produtos.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_permite_cadastrar_produtos) == 1); 
            ts_restricoesProdutos_i_par_permite_cad_preco_qtd_inc_prod.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_permite_cad_preco_qtd_inc_prod) == 1); 
            ts_restricoesProdutos_i_par_agrupar_produtos.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_agrupar_produtos) == 1); 
             //--obrigar campos
            ts_restricoesProdutos_i_par_exige_linha_cad_produto.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_exige_linha_cad_produto) == 1); 
            ts_restricoesProdutos_i_par_exige_marca_cad_produto.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_exige_marca_cad_produto) == 1); 
            ts_restricoesProdutos_i_par_exige_grupo_cad_produto.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_exige_grupo_cad_produto) == 1); 
            ts_restricoesProdutos_i_par_exige_depto_cad_produto.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_exige_depto_cad_produto) == 1); 
            ts_restricoesProdutos_i_par_exige_cor_cad_produto.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_exige_cor_cad_produto) == 1); 
            ts_restricoesProdutos_i_par_exige_material_cad_produto.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_exige_material_cad_produto) == 1); 
            ts_restricoesProdutos_i_par_mostra_tabela_custo.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_mostra_tabela_custo) == 1); 
            // Matches the stored description against the unit keys loaded in iniciarComponentes.
            this.cb_restricoesProdutos_i_par_unidade_cad_produto.selectKey(usuarioInicial.get(Mdl_Col_parametros.i_par_unidade_cad_produto));
            
            // The taxation code is loaded like the other lookups, value first and then
            // getChamaBanco.
            this.tf_restricoesProdutos_i_par_trib_padrao.setValor(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_trib_padrao));
            this.tf_restricoesProdutos_i_par_trib_padrao.getChamaBanco();
            
            //PERMISSOES FORNECEDORES
            ts_restricoesFornecedores_i_par_permite_cadastrar_fornecedores.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_permite_cadastrar_fornecedores) == 1); 
            
            //PERMISSOES FRENTE CAIXA
            ts_venda_frenteCaixa_cperestnota.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.cperestnota) == 0);
            ts_venda_frenteCaixa_i_par_permite_gerar_credito.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_permite_gerar_credito) == 1);
            ts_venda_frenteCaixa_i_par_permite_estornar_credito_cliente.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_permite_estornar_credito_cliente) == 1);
            ts_venda_frenteCaixa_i_par_permite_ace_prestacoes.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_permite_ace_prestacoes) == 1);
            ts_venda_frenteCaixa_i_par_permite_ace_transacoes_fro.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_permite_ace_transacoes_fro) == 1);
            ts_venda_frenteCaixa_cperdatfront.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.cperdatfront) == 0);
            ts_venda_frenteCaixa_cpervertran.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.cpervertran) == 1);
            ts_venda_frenteCaixa_i_par_permite_acessar_fluxo_outras_datas.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_permite_acessar_fluxo_outras_datas) == 1);
            ts_venda_frenteCaixa_i_par_acessa_notas_pre_front.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_acessa_notas_pre_front) == 1);
            ts_venda_frenteCaixa_cfintroco.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.cfintroco) == 1);
            ts_venda_frenteCaixa_i_par_produto_empresa.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_produto_empresa) == 1);
            ts_venda_frenteCaixa_mostra_inativ_lista_precos.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.mostra_inativ_lista_precos) == 0);
            
            // Empty frente-de-caixa combos fall back to Exige and Sem_Frete, matching the new-user
            // defaults.
            if(usuarioInicial.get(Mdl_Col_parametros.i_par_motivo_estorno) != null && !usuarioInicial.get(Mdl_Col_parametros.i_par_motivo_estorno).isEmpty()){
                cb_venda_frenteCaixa_i_par_motivo_estorno.selectValue(usuarioInicial.get(Mdl_Col_parametros.i_par_motivo_estorno));
            }else{
                cb_venda_frenteCaixa_i_par_motivo_estorno.getSelectionModel().select(ItemComboboxMotivoEstorno.Exige);
            }
            
            if(usuarioInicial.get(Mdl_Col_parametros.i_par_tipo_frete_padrao) != null && !usuarioInicial.get(Mdl_Col_parametros.i_par_tipo_frete_padrao).isEmpty()){
                cb_venda_frenteCaixa_i_par_tipo_frete_padrao.selectValue(usuarioInicial.get(Mdl_Col_parametros.i_par_tipo_frete_padrao));
            }else{
                cb_venda_frenteCaixa_i_par_tipo_frete_padrao.getSelectionModel().select(ItemComboboxTipoFrete.Sem_Frete);
            }
            
            
            //PERMISSOES VENDAS - PADROES UTILITARIOS
            this.tf_vendaPadroes_cvendusuario.setValor(usuarioInicial.getInteger(Mdl_Col_parametros.cvendusuario));
            this.tf_vendaPadroes_cvendusuario.getChamaBanco();
            this.tf_vendaPadroes_ccliusuario.setValor(usuarioInicial.getInteger(Mdl_Col_parametros.ccliusuario));
            this.tf_vendaPadroes_ccliusuario.getChamaBanco();
            this.tf_vendaPadroes_cseruusario.setValor(usuarioInicial.getInteger(Mdl_Col_parametros.cseruusario));
            this.tf_vendaPadroes_cseruusario.getChamaBanco();
            this.tf_vendaPadroes_ctranusuario.setValor(usuarioInicial.getInteger(Mdl_Col_parametros.ctranusuario));
            this.tf_vendaPadroes_ctranusuario.getChamaBanco();
            // Setting this value may run the field's action from iniciarTextFields, which keeps
            // only emitters that verificaNfce accepts.
            this.tf_vendaPadroes_i_par_emissor_padrao_nfce.setValor(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_emissor_padrao_nfce));
            this.tf_vendaPadroes_i_par_emissor_padrao_nfce.getChamaBanco();
            this.tf_vendaPadroes_i_par_operacao_venda_tna.setValor(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_operacao_venda_tna));
            this.tf_vendaPadroes_i_par_operacao_venda_tna.getChamaBanco();
            
            // Selects by index; since the items are "0" to "3" in order, a stored value of 2
            // selects the item "2".
            this.cb_vendaPadroes_i_par_seleciona_cliente_inicio_venda.getSelectionModel().select(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_seleciona_cliente_inicio_venda));
            this.cb_vendaPadroes_i_par_seleciona_tela_padroes_inicio_venda.getSelectionModel().select(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_seleciona_tela_padroes_inicio_venda));
            this.cb_vendaPadroes_i_par_seleciona_vendedor_inicio_venda.getSelectionModel().select(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_seleciona_vendedor_inicio_venda));
            
            // Both loaders read child rows by codRetorno and put the same codes into the Inicial
            // and Final lists.
            this.carregaOperacoesPermitidas();
            this.carregaEmissoresPermitidos();
            
            
            //PERMISSOES VENDAS - VENDER
            ts_venda_vendas_per_alt_vendedor.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.per_alt_vendedor) == 0);
            ts_venda_vendas_i_par_mostra_conclusao.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_mostra_conclusao) == 0);
            ts_venda_vendas_i_par_alt_preco_produto_venda.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_alt_preco_produto_venda) == 1);
            ts_venda_vendas_cperaltvencto.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.cperaltvencto) == 0);
            ts_venda_vendas_i_par_lib_est_neg.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_lib_est_neg) == 1);
            ts_venda_vendas_i_par_perm_cond_pagto.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_perm_cond_pagto) == 1);
            ts_venda_vendas_i_par_permite_utilizar_credito_venda.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_permite_utilizar_credito_venda) == 1);
            ts_venda_vendas_i_par_utiliza_desc_item.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_utiliza_desc_item) == 1);
            ts_venda_vendas_i_par_permite_canc_cf.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_permite_canc_cf) == 1);
            ts_venda_vendas_i_par_permite_canc_item_cf.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_permite_canc_item_cf) == 1);
            ts_venda_vendas_i_par_nao_vende_minimo.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_nao_vende_minimo) == 1);
            ts_venda_vendas_i_par_bloqueia_alt_juros.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_bloqueia_alt_juros) == 1);
            // This toggle is backed by i_par_nao_muda_emi_pv, and salvar writes it back to that
            // same column.
            ts_venda_vendas_bloqueiaEstornoComDataVendaAnterior.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_nao_muda_emi_pv) == 1);
            this.cb_venda_vendas_i_par_tecla_fechamento_tr1.selectValue(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_tecla_fechamento_tr1));
            
            this.cb_venda_vendas_i_par_exige_motivo_canc_item_cf.selectValue(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_exige_motivo_canc_item_cf));
            this.cb_venda_vendas_i_par_exige_motivo_desconto_item_cf.selectValue(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_exige_motivo_desconto_item_cf));
            this.cb_venda_vendas_i_par_exige_motivo_desconto_cf.selectValue(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_exige_motivo_desconto_cf));
            this.cb_venda_vendas_i_par_exige_motivo_canc_cf.selectValue(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_exige_motivo_canc_cf));
            this.cb_venda_vendas_i_par_exige_motivo_liberacao_a_prazo_cf.selectValue(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_exige_motivo_liberacao_a_prazo_cf));

            this.cb_venda_vendas_i_par_rg_presente.selectValue(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_rg_presente));
            // Stored values are option indices; for example, i_par_casas_deci_venda 1 selects "3
            // (Três)".
            this.cb_venda_vendas_casasDecimaisQuantidadeProd.selectValue(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_qtd_casas_qtd_venda));
            this.cb_venda_vendas_casasDecimaisValorUnit.selectValue(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_casas_deci_venda));
            if(usuarioInicial.get(Mdl_Col_parametros.i_par_qtd_val_cod_barra) != null && !usuarioInicial.get(Mdl_Col_parametros.i_par_qtd_val_cod_barra).isEmpty()){
                this.cb_venda_vendas_i_par_qtd_val_cod_barra.selectValue(usuarioInicial.get(Mdl_Col_parametros.i_par_qtd_val_cod_barra));
            }else{
                // A null or empty column selects Valor here, while a new user defaults to Qtde.
                this.cb_venda_vendas_i_par_qtd_val_cod_barra.getSelectionModel().select(ItemComboboxQtdValor.Valor);
            }
            if(usuarioInicial.get(Mdl_Col_parametros.cqtdcod) != null && !usuarioInicial.get(Mdl_Col_parametros.cqtdcod).isEmpty()){
                this.cb_venda_vendas_cqtdcod.selectValue(usuarioInicial.get(Mdl_Col_parametros.cqtdcod));
            }else{
                this.cb_venda_vendas_cqtdcod.getSelectionModel().select(ItemComboboxQtdCodigo.Codigo);
            }
            
            
            // Must run after usuarioInicial and codRetorno are set: it queries this user's price
            // tables and selects the one matching tab_preco_padrao.
            atualizaComboBoxTabelaPreco();
            
            // Percentages are loaded as doubles into the two-decimal fields set up in
            // iniciarTextFields.
            this.tf_venda_vendas_i_par_desconto_maximo_item.setValor(usuarioInicial.getDouble(Mdl_Col_parametros.i_par_desconto_maximo_item));
            this.tf_venda_vendas_cperdesvenda.setValor(usuarioInicial.getDouble(Mdl_Col_parametros.cperdesvenda));
            this.tf_venda_vendas_per_max_dacr.setValor(usuarioInicial.getDouble(Mdl_Col_parametros.per_max_dacr));
            
            
            this.tf_venda_vendas_i_par_numero_max_parcelas.setValor(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_numero_max_parcelas));
            this.tf_venda_vendas_i_par_dias_max_entre_parcelas.setValor(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_dias_max_entre_parcelas));
            this.tf_venda_vendas_i_par_dias_max_primeira_parcela.setValor(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_dias_max_primeira_parcela));
            
            
            //PERMISSOES VENDAS - RECEBER DUPLICATAS
            ts_vendaRecebimentos_per_alt_dat_baixa_prest.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.per_alt_dat_baixa_prest) == 1);
            ts_vendaRecebimentos_i_par_per_alterar_obs_dupli.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_per_alterar_obs_dupli) == 1);
            ts_vendaRecebimentos_cperestbaixa.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.cperestbaixa) == 0);
            ts_vendaRecebimentos_i_par_visua_recebimento.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_visua_recebimento) == 1);
            // The company list is loaded as the raw text of s_par_emp_visua_receber.
            this.tf_vendaRecebimentos_s_par_emp_visua_receber.setValor(usuarioInicial.get(Mdl_Col_parametros.s_par_emp_visua_receber));
            this.tf_vendaRecebimentos_per_max_drec.setValor(usuarioInicial.getDouble(Mdl_Col_parametros.per_max_drec));
            this.tf_vendaRecebimentos_per_max_dmul.setValor(usuarioInicial.getDouble(Mdl_Col_parametros.per_max_dmul));
            this.tf_vendaRecebimentos_per_max_dcor.setValor(usuarioInicial.getDouble(Mdl_Col_parametros.per_max_dcor));
            this.tf_vendaRecebimentos_per_max_djur.setValor(usuarioInicial.getDouble(Mdl_Col_parametros.per_max_djur));
            
            
            
            
            // Result lookups are filled the same way as the defaults above, value first and then
            // getChamaBanco.
            this.tf_vendaResult_i_par_cta_dest_fpgto.setValor(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_cta_dest_fpgto));
            this.tf_vendaResult_i_par_cta_dest_fpgto.getChamaBanco();
            this.tf_vendaResult_f_avi_din.setValor(usuarioInicial.getInteger(Mdl_Col_parametros.f_avi_din));
            this.tf_vendaResult_f_avi_din.getChamaBanco();
            this.tf_vendaResult_i_par_favorecido_troco.setValor(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_favorecido_troco));
            this.tf_vendaResult_i_par_favorecido_troco.getChamaBanco();
            this.tf_vendaResult_f_rec_din.setValor(usuarioInicial.getInteger(Mdl_Col_parametros.f_rec_din));
            this.tf_vendaResult_f_rec_din.getChamaBanco();
            this.tf_vendaResult_i_par_codigo_favo_cred_auto.setValor(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_codigo_favo_cred_auto));
            this.tf_vendaResult_i_par_codigo_favo_cred_auto.getChamaBanco();
            this.tf_vendaResult_i_par_favo_vale_compra.setValor(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_favo_vale_compra));
            this.tf_vendaResult_i_par_favo_vale_compra.getChamaBanco();
            ts_vendaResult_i_par_bai_rap_formas_pgto.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_bai_rap_formas_pgto) == 1);
            
             //PERMISSOES VENDAS - RESULTADOS E FLUXO
            ts_vendaResult_csalantfluxo.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.csalantfluxo) == 0);
            ts_vendaResult_i_par_permite_selec_usu_flu.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_permite_selec_usu_flu) == 1);
            ts_vendaResult_i_par_permite_ver_todas_contas.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_permite_ver_todas_contas) == 1);
            ts_vendaResult_cpervermov.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.cpervermov) == 1);
            ts_vendaResult_i_par_bloq_transacao_fora_mes.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_bloq_transacao_fora_mes) == 1);
            ts_vendaResult_i_par_bloq_fluxo_fora_mes.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_bloq_fluxo_fora_mes) == 1);
            
            // Empty result combos fall back to Formas_Pagamentos, Tudo and Completo, the same
            // items used for a new user.
            if(usuarioInicial.get(Mdl_Col_parametros.i_par_cta_visualiza_front) != null && !usuarioInicial.get(Mdl_Col_parametros.i_par_cta_visualiza_front).isEmpty()){
                cb_vendaResult_i_par_cta_visualiza_front.selectValue(usuarioInicial.get(Mdl_Col_parametros.i_par_cta_visualiza_front));
            }else{
                cb_vendaResult_i_par_cta_visualiza_front.getSelectionModel().select(ItemComboboxPrefVisuMovi.Formas_Pagamentos);
            }
            
            if(usuarioInicial.get(Mdl_Col_parametros.vis_movi_front) != null && !usuarioInicial.get(Mdl_Col_parametros.vis_movi_front).isEmpty()){
                cb_vendaResult_vis_movi_front.selectValue(usuarioInicial.get(Mdl_Col_parametros.vis_movi_front));
            }else{
                cb_vendaResult_vis_movi_front.getSelectionModel().select(ItemComboboxVisuBrowseMovi.Tudo);
            }
            
            if(usuarioInicial.get(Mdl_Col_parametros.per_ace_flu_front) != null && !usuarioInicial.get(Mdl_Col_parametros.per_ace_flu_front).isEmpty()){
                cb_vendaResult_per_ace_flu_front.selectValue(usuarioInicial.get(Mdl_Col_parametros.per_ace_flu_front));
            }else{
                cb_vendaResult_per_ace_flu_front.getSelectionModel().select(ItemComboboxAcessoMoviFluxo.Completo);
            }
            
             //RESTRICOES VENDAS
            cb_venda_restricoesVenda_i_par_bloqueia_venda_outro_cep.selectValue(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_bloqueia_venda_outro_cep));
            cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado.selectValue(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_bloqueia_cliente_atrasado));
            cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_vista.selectValue(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_bloqueia_cliente_atrasado_vista));
            // If selecting the combos above runs their actions, controlaLabelBloqueioVendaAtrasado
            // can reset these days to 0 first; writing them afterwards keeps the stored counts.
            this.tf_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_dias_p.setValor(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_bloqueia_cliente_atrasado_dias_p));
            this.tf_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_dias_v.setValor(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_bloqueia_cliente_atrasado_dias_v));
            
            ts_venda_restricoesVenda_i_par_lib_lim_cliente.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_lib_lim_cliente) == 1);
            ts_venda_restricoesVenda_i_par_permite_liberar_cli_spc.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_permite_liberar_cli_spc) == 1);
            ts_venda_restricoesVenda_i_par_permite_liberar_cli_atraso.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_permite_liberar_cli_atraso) == 1);
            ts_venda_restricoesVenda_i_par_libera_cli_cidade.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_libera_cli_cidade) == 1);
            ts_venda_restricoesVenda_i_par_libera_cli_consulta_spc.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_libera_cli_consulta_spc) == 1);
            
            //RESTRICOES VENDAS - PERMISSOES OS
            ts_venda_os_permiteFaturarOS.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_permit_fatura_os) == 1);
            
            
            
             //RESTRICOES VENDAS - PEDIDO
            ts_venda_pedido_bloqueiaCancelarItemPedido.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_permite_canc_item_pedido) == 1);
            ts_venda_pedido_bloqueiaCancelarPedido.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_permite_canc_pedido) == 1);
            ts_venda_pedido_bloqueiaCarregarPedido.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_permite_carrega_pedido) == 1);
            
            
        }
        // Blocks until the window closes; a successful salvar or a confirmed close ends it.
        super.showAndWait();
        return codRetorno;      
    }

    
    /**
     * Runs only when verificarCampos passes. It builds a complete parametros model from the
     * controls, makes sure the default emitters and operation are in the permitted lists, and
     * writes everything in one transaction. On success the window closes; on failure the
     * transaction is rolled back and the window stays open.
     */
    private void salvar(){
        
        if(!verificarCampos())
            return;
        
        // A fresh model on each attempt, so a retry after a failed save is built again from the
        // controls.
        usuarioFinal = new Model(Mdl_Tables.parametros);
        // Holds only the additional-coupon flag, applied to the NFC-e emitter's tseriesnf row.
        Model mdl_tseriesnf_final = new Model(Mdl_Tables.tseriesnf);
        
        usuarioFinal.put(Mdl_Col_parametros.cnomope, tf_login_cnomope.getValor());
        usuarioFinal.put(Mdl_Col_parametros.csenhausuario, tf_login_csenhausuario.getText());
        // getSelectedValue stores the combo's value, not its display text; the other combos in
        // this method are saved the same way.
        usuarioFinal.put(Mdl_Col_parametros.i_par_nivel_usuario, cb_login_i_par_nivel_usuario.getSelectedValue());
        usuarioFinal.put(Mdl_Col_parametros.clogempresa, tf_login_clogempresa.getValor());
            
        // Plain toggles save 1 when selected and 0 otherwise; the inverted ones further down use
        // the opposite mapping.
        usuarioFinal.put(Mdl_Col_parametros.i_par_situacao_usuario, ts_login_i_par_situacao_usuario.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_permite_atualizar_versao, ts_login_i_par_permite_atualizar_versao.isSelected() ? 1 : 0);
        
        // Empresa_Cadastro saves the login company code as clogview, and Todas saves 0. Example:
        // company 7 with Empresa_Cadastro writes clogview 7.
        if(cb_login_clogview.getValue() == ItemComboboxLoginView.Empresa_Cadastro)
            usuarioFinal.put(Mdl_Col_parametros.clogview, tf_login_clogempresa.getValor());
        else if (cb_login_clogview.getValue() == ItemComboboxLoginView.Todas)
            usuarioFinal.put(Mdl_Col_parametros.clogview, 0);
        
        mdl_tseriesnf_final.put(Mdl_Col_tseriesnf.i_tse_imprime_cupom_adicional, ts_login_i_tse_imprime_cupom_adicional.isSelected() ? 1 : 0);
            
        usuarioFinal.put(Mdl_Col_parametros.i_par_permite_inc_nf_ent, ts_gestao_compras_incluirNotaGerenciamentoCompras.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_permite_alt_nf_ent, ts_gestao_compras_alterarNotaGerenciamentoCompras.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_permite_exc_nf_ent, ts_gestao_compras_excluirNotaGerenciamentoCompras.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_permite_baixa_pagar, ts_gestao_compras_baixaPagtoDuplicatasFornecedores.isSelected() ? 1 : 0);
        
        usuarioFinal.put(Mdl_Col_parametros.i_par_permite_alteracao_receber, ts_gestao_recebimento_alterarDuplicatasClientes.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_altera_valor_prest_retaguarda, ts_gestao_recebimento_alterarValorPrestacaoAlteracaoDuplicatasClientes.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_bloqueia_data_baixa, ts_gestao_recebimento_alterarDataPagamentoAlteracaoDuplicatasClientes.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_estorno_baixa_retaguarda, ts_gestao_recebimento_estornarDuplicatasClientes.isSelected() ? 1 : 0);
        
        // Inverted: a selected switch writes 0, mirroring the == 0 test used when loading.
        usuarioFinal.put(Mdl_Col_parametros.cperaceret, ts_acessos_cperaceret.isSelected() ? 0 : 1);
        usuarioFinal.put(Mdl_Col_parametros.i_par_permite_acesso_front, ts_acessos_i_par_permite_acesso_front.isSelected() ? 1 : 0);        
        usuarioFinal.put(Mdl_Col_parametros.per_man_est, ts_acessos_per_man_est.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.per_tab_usuario, ts_acessos_per_tab_usuario.isSelected() ? 0 : 1);
        usuarioFinal.put(Mdl_Col_parametros.i_par_permite_acessar_dups_receber, ts_acessos_i_par_permite_acessar_dups_receber.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_permite_acesso_dup_for, ts_acessos_i_par_permite_acesso_dup_for.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_acessa_notas_pre_ret, ts_acessos_i_par_acessa_notas_pre_ret.isSelected() ? 0 : 1);
        usuarioFinal.put(Mdl_Col_parametros.i_par_permite_acessar_compras, ts_acessos_compras.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.cpermultempr, ts_acessos_cpermultempr.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.cperviewempr, ts_acessos_cperviewempr.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_permite_ver_rentabilidade, ts_acessos_i_par_permite_ver_rentabilidade.isSelected() ? 1 : 0);
 
        usuarioFinal.put(Mdl_Col_parametros.i_par_per_cad_cli, ts_restricoesClientes_i_par_per_cad_cli.isSelected() ? 0 : 1);
        usuarioFinal.put(Mdl_Col_parametros.i_par_per_alterar_cli, ts_restricoesClientes_i_par_per_alterar_cli.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_per_excluir_cli, ts_restricoesClientes_i_par_per_excluir_cli.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_permite_acesso_pasta_cliente, ts_restricoesClientes_i_par_permite_acesso_pasta_cliente.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.permite_agurpar_cliente, ts_restricoesClientes_permite_agurpar_cliente.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.cresblovenda, ts_restricoesClientes_cresblovenda.isSelected() ? 0 : 1);
        // Duplicate rules and the starting client situation are saved from the combo values.
        usuarioFinal.put(Mdl_Col_parametros.proibe_cnpj_dupli, cb_restricoesClientes_proibe_cnpj_dupli.getSelectedValue());
        usuarioFinal.put(Mdl_Col_parametros.proibe_cpf_dupli, cb_restricoesClientes_proibe_cpf_dupli.getSelectedValue());
        usuarioFinal.put(Mdl_Col_parametros.i_par_inicia_situacao_cliente, cb_restricoesClientes_i_par_inicia_situacao_cliente.getSelectedValue());
        usuarioFinal.put(Mdl_Col_parametros.exige_nome_composto, ts_restricoesClientes_exige_nome_composto.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.exige_endereco, ts_restricoesClientes_exige_endereco.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.exige_telefone, ts_restricoesClientes_exige_telefone.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.exige_cpf, ts_restricoesClientes_exige_cpf.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.exige_cnpj, ts_restricoesClientes_exige_cnpj.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_exige_email_cad_cliente, ts_restricoesClientes_i_par_exige_email_cad_cliente.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.exige_data_nasc, ts_restricoesClientes_exige_data_nasc.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_exige_indicacao_cliente, ts_restricoesClientes_i_par_exige_indicacao_cliente.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_exige_tipo_cliente, ts_restricoesClientes_i_par_exige_tipo_cliente.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_lim_cliente, ts_restricoesClientes_i_par_lim_cliente.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_bloqueia_alt_vendedor_cliente, ts_restricoesClientes_i_par_bloqueia_alt_vendedor_cliente.isSelected() ? 1 : 0);
        
        usuarioFinal.put(Mdl_Col_parametros.i_par_permite_cadastrar_produtos, ts_restricoesProdutos_i_par_permite_cadastrar_produtos.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_permite_cad_preco_qtd_inc_prod, ts_restricoesProdutos_i_par_permite_cad_preco_qtd_inc_prod.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_agrupar_produtos, ts_restricoesProdutos_i_par_agrupar_produtos.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_exige_linha_cad_produto, ts_restricoesProdutos_i_par_exige_linha_cad_produto.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_exige_marca_cad_produto, ts_restricoesProdutos_i_par_exige_marca_cad_produto.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_exige_grupo_cad_produto, ts_restricoesProdutos_i_par_exige_grupo_cad_produto.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_exige_depto_cad_produto, ts_restricoesProdutos_i_par_exige_depto_cad_produto.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_exige_cor_cad_produto, ts_restricoesProdutos_i_par_exige_cor_cad_produto.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_exige_material_cad_produto, ts_restricoesProdutos_i_par_exige_material_cad_produto.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_mostra_tabela_custo, ts_restricoesProdutos_i_par_mostra_tabela_custo.isSelected() ? 1 : 0);
        // Saves the unit description, because the unit combo uses descriptions as values.
        usuarioFinal.put(Mdl_Col_parametros.i_par_unidade_cad_produto, cb_restricoesProdutos_i_par_unidade_cad_produto.getSelectedValue());
        usuarioFinal.put(Mdl_Col_parametros.i_par_trib_padrao, tf_restricoesProdutos_i_par_trib_padrao.getValor());

        usuarioFinal.put(Mdl_Col_parametros.i_par_permite_cadastrar_fornecedores, ts_restricoesFornecedores_i_par_permite_cadastrar_fornecedores.isSelected() ? 1 : 0);
        
        usuarioFinal.put(Mdl_Col_parametros.cperestnota, ts_venda_frenteCaixa_cperestnota.isSelected() ? 0 : 1);
        usuarioFinal.put(Mdl_Col_parametros.i_par_permite_gerar_credito, ts_venda_frenteCaixa_i_par_permite_gerar_credito.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_permite_estornar_credito_cliente, ts_venda_frenteCaixa_i_par_permite_estornar_credito_cliente.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_permite_ace_prestacoes, ts_venda_frenteCaixa_i_par_permite_ace_prestacoes.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_permite_ace_transacoes_fro, ts_venda_frenteCaixa_i_par_permite_ace_transacoes_fro.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.cperdatfront, ts_venda_frenteCaixa_cperdatfront.isSelected() ? 0 : 1);
        usuarioFinal.put(Mdl_Col_parametros.cpervertran, ts_venda_frenteCaixa_cpervertran.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_permite_acessar_fluxo_outras_datas, ts_venda_frenteCaixa_i_par_permite_acessar_fluxo_outras_datas.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_acessa_notas_pre_front, ts_venda_frenteCaixa_i_par_acessa_notas_pre_front.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.cfintroco, ts_venda_frenteCaixa_cfintroco.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_produto_empresa, ts_venda_frenteCaixa_i_par_produto_empresa.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.mostra_inativ_lista_precos, ts_venda_frenteCaixa_mostra_inativ_lista_precos.isSelected() ? 0 : 1);
        usuarioFinal.put(Mdl_Col_parametros.i_par_motivo_estorno, cb_venda_frenteCaixa_i_par_motivo_estorno.getSelectedValue());
        usuarioFinal.put(Mdl_Col_parametros.i_par_tipo_frete_padrao, cb_venda_frenteCaixa_i_par_tipo_frete_padrao.getSelectedValue());
        
        // The NFC-e emitter now comes from the field, so the tseriesnf update below targets the
        // emitter chosen on screen, not the loaded one.
        emissor_padrao_nfce = tf_vendaPadroes_i_par_emissor_padrao_nfce.getValor();
        
        // Defaults checked as non-zero by verificarCampos; the emitter and operation are also
        // added to the permitted lists below.
        usuarioFinal.put(Mdl_Col_parametros.cvendusuario, tf_vendaPadroes_cvendusuario.getValor());
        usuarioFinal.put(Mdl_Col_parametros.ccliusuario, tf_vendaPadroes_ccliusuario.getValor());
        usuarioFinal.put(Mdl_Col_parametros.cseruusario, tf_vendaPadroes_cseruusario.getValor());
        usuarioFinal.put(Mdl_Col_parametros.ctranusuario, tf_vendaPadroes_ctranusuario.getValor()); 
        
        usuarioFinal.put(Mdl_Col_parametros.i_par_emissor_padrao_nfce, emissor_padrao_nfce);
        usuarioFinal.put(Mdl_Col_parametros.i_par_operacao_venda_tna, tf_vendaPadroes_i_par_operacao_venda_tna.getValor());
        
        // The start-of-sale sequence values are saved as the strings "0" to "3".
        usuarioFinal.put(Mdl_Col_parametros.i_par_seleciona_cliente_inicio_venda, cb_vendaPadroes_i_par_seleciona_cliente_inicio_venda.getSelectedValue());
        usuarioFinal.put(Mdl_Col_parametros.i_par_seleciona_tela_padroes_inicio_venda, cb_vendaPadroes_i_par_seleciona_tela_padroes_inicio_venda.getSelectedValue());
        usuarioFinal.put(Mdl_Col_parametros.i_par_seleciona_vendedor_inicio_venda, cb_vendaPadroes_i_par_seleciona_vendedor_inicio_venda.getSelectedValue());
        
        // O emissor e a operacao padrao sempre ficam entre os permitidos
        if(!listaEmissoresPermitidosFinal .contains(usuarioFinal.getInteger(Mdl_Col_parametros.cseruusario))){
            listaEmissoresPermitidosFinal.add(usuarioFinal.getInteger(Mdl_Col_parametros.cseruusario));
        }
        
        // The NFC-e emitter may be 0 and is added only when set. Example: permitted [4] with NFC-e
        // 9 gives [4, 9]; with NFC-e 0 it stays [4].
        if(!listaEmissoresPermitidosFinal .contains(usuarioFinal.getInteger(Mdl_Col_parametros.i_par_emissor_padrao_nfce)))
            if(usuarioFinal.getInteger(Mdl_Col_parametros.i_par_emissor_padrao_nfce) != 0)
                listaEmissoresPermitidosFinal.add(usuarioFinal.getInteger(Mdl_Col_parametros.i_par_emissor_padrao_nfce));
        
        // The default operation is validated as non-zero, so a missing one is always appended to
        // the permitted operations.
        if(!listaOperacoesPermitidasFinal.contains(usuarioFinal.getInteger(Mdl_Col_parametros.i_par_operacao_venda_tna)))
            listaOperacoesPermitidasFinal.add(usuarioFinal.getInteger(Mdl_Col_parametros.i_par_operacao_venda_tna));

        
        usuarioFinal.put(Mdl_Col_parametros.per_alt_vendedor, ts_venda_vendas_per_alt_vendedor.isSelected() ? 0 : 1);
        usuarioFinal.put(Mdl_Col_parametros.i_par_mostra_conclusao, ts_venda_vendas_i_par_mostra_conclusao.isSelected() ? 0 : 1);
        usuarioFinal.put(Mdl_Col_parametros.i_par_alt_preco_produto_venda, ts_venda_vendas_i_par_alt_preco_produto_venda.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.cperaltvencto, ts_venda_vendas_cperaltvencto.isSelected() ? 0 : 1);
        usuarioFinal.put(Mdl_Col_parametros.i_par_lib_est_neg, ts_venda_vendas_i_par_lib_est_neg.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_perm_cond_pagto, ts_venda_vendas_i_par_perm_cond_pagto.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_permite_utilizar_credito_venda, ts_venda_vendas_i_par_permite_utilizar_credito_venda.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_utiliza_desc_item, ts_venda_vendas_i_par_utiliza_desc_item.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_permite_canc_cf, ts_venda_vendas_i_par_permite_canc_cf.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_permite_canc_item_cf, ts_venda_vendas_i_par_permite_canc_item_cf.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_nao_vende_minimo, ts_venda_vendas_i_par_nao_vende_minimo.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_bloqueia_alt_juros, ts_venda_vendas_i_par_bloqueia_alt_juros.isSelected() ? 1 : 0);
        
        usuarioFinal.put(Mdl_Col_parametros.i_par_nao_muda_emi_pv, ts_venda_vendas_bloqueiaEstornoComDataVendaAnterior.isSelected() ? 1 : 0);
        // Percentages are saved as read from their fields, already limited to at most 100.
        usuarioFinal.put(Mdl_Col_parametros.i_par_desconto_maximo_item, tf_venda_vendas_i_par_desconto_maximo_item.getValor());
        usuarioFinal.put(Mdl_Col_parametros.cperdesvenda, tf_venda_vendas_cperdesvenda.getValor());
        usuarioFinal.put(Mdl_Col_parametros.per_max_dacr, tf_venda_vendas_per_max_dacr.getValor());
        usuarioFinal.put(Mdl_Col_parametros.i_par_qtd_val_cod_barra, cb_venda_vendas_i_par_qtd_val_cod_barra.getSelectedValue());
        usuarioFinal.put(Mdl_Col_parametros.cqtdcod, cb_venda_vendas_cqtdcod.getSelectedValue());
        usuarioFinal.put(Mdl_Col_parametros.i_par_tecla_fechamento_tr1, cb_venda_vendas_i_par_tecla_fechamento_tr1.getSelectedValue());
        usuarioFinal.put(Mdl_Col_parametros.i_par_exige_motivo_canc_item_cf, cb_venda_vendas_i_par_exige_motivo_canc_item_cf.getSelectedValue());
        usuarioFinal.put(Mdl_Col_parametros.i_par_exige_motivo_desconto_item_cf, cb_venda_vendas_i_par_exige_motivo_desconto_item_cf.getSelectedValue());
        usuarioFinal.put(Mdl_Col_parametros.i_par_exige_motivo_desconto_cf, cb_venda_vendas_i_par_exige_motivo_desconto_cf.getSelectedValue());
        usuarioFinal.put(Mdl_Col_parametros.i_par_exige_motivo_canc_cf, cb_venda_vendas_i_par_exige_motivo_canc_cf.getSelectedValue());
        usuarioFinal.put(Mdl_Col_parametros.i_par_exige_motivo_liberacao_a_prazo_cf, cb_venda_vendas_i_par_exige_motivo_liberacao_a_prazo_cf.getSelectedValue());
        usuarioFinal.put(Mdl_Col_parametros.i_par_rg_presente, cb_venda_vendas_i_par_rg_presente.getSelectedValue());
        // Decimal places are saved as option indices, as described in iniciarComponentes.
        usuarioFinal.put(Mdl_Col_parametros.i_par_qtd_casas_qtd_venda, cb_venda_vendas_casasDecimaisQuantidadeProd.getSelectedValue());
        usuarioFinal.put(Mdl_Col_parametros.i_par_casas_deci_venda, cb_venda_vendas_casasDecimaisValorUnit.getSelectedValue());
        usuarioFinal.put(Mdl_Col_parametros.i_par_numero_max_parcelas, tf_venda_vendas_i_par_numero_max_parcelas.getValor());
        usuarioFinal.put(Mdl_Col_parametros.i_par_dias_max_entre_parcelas, tf_venda_vendas_i_par_dias_max_entre_parcelas.getValor());
        usuarioFinal.put(Mdl_Col_parametros.i_par_dias_max_primeira_parcela, tf_venda_vendas_i_par_dias_max_primeira_parcela.getValor());
        
        // Maps the selected name back to its code by matching the name kept under
        // Mdl_Col_Alteracao.quantidade in each permitted model; with no match the default stays 0.
        // Example: if the selected name is the one stored with code 5, tab_preco_padrao becomes 5.
        int codigoTabelaPreco  = 0;
        for(Model registro: listaTabelaPrecosPermitidasFinal){
            if(cb_venda_vendas_tabelaPreco.getSelectedValue().equals(registro.get(Mdl_Col_Alteracao.quantidade))){
                codigoTabelaPreco = registro.getInteger(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr);
                break;
            }
        }
        usuarioFinal.put(Mdl_Col_parametros.tab_preco_padrao, codigoTabelaPreco);

        usuarioFinal.put(Mdl_Col_parametros.per_alt_dat_baixa_prest, ts_vendaRecebimentos_per_alt_dat_baixa_prest.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_per_alterar_obs_dupli, ts_vendaRecebimentos_i_par_per_alterar_obs_dupli.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.cperestbaixa, ts_vendaRecebimentos_cperestbaixa.isSelected() ? 0 : 1);
        usuarioFinal.put(Mdl_Col_parametros.i_par_visua_recebimento, ts_vendaRecebimentos_i_par_visua_recebimento.isSelected() ? 1 : 0);    
        usuarioFinal.put(Mdl_Col_parametros.per_max_drec, tf_vendaRecebimentos_per_max_drec.getValor());
        usuarioFinal.put(Mdl_Col_parametros.per_max_dmul, tf_vendaRecebimentos_per_max_dmul.getValor());
        usuarioFinal.put(Mdl_Col_parametros.per_max_dcor, tf_vendaRecebimentos_per_max_dcor.getValor());
        usuarioFinal.put(Mdl_Col_parametros.per_max_djur, tf_vendaRecebimentos_per_max_djur.getValor());
         // An empty company list is saved as the string "0".
         if(tf_vendaRecebimentos_s_par_emp_visua_receber.getValor().isEmpty())
            usuarioFinal.put(Mdl_Col_parametros.s_par_emp_visua_receber, "0");
        else
            usuarioFinal.put(Mdl_Col_parametros.s_par_emp_visua_receber, tf_vendaRecebimentos_s_par_emp_visua_receber.getValor());
        
        usuarioFinal.put(Mdl_Col_parametros.i_par_cta_dest_fpgto, tf_vendaResult_i_par_cta_dest_fpgto.getValor());
        usuarioFinal.put(Mdl_Col_parametros.f_avi_din, tf_vendaResult_f_avi_din.getValor());
        usuarioFinal.put(Mdl_Col_parametros.i_par_favorecido_troco, tf_vendaResult_i_par_favorecido_troco.getValor());
        usuarioFinal.put(Mdl_Col_parametros.f_rec_din, tf_vendaResult_f_rec_din.getValor());
        usuarioFinal.put(Mdl_Col_parametros.i_par_bai_rap_formas_pgto, ts_vendaResult_i_par_bai_rap_formas_pgto.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_codigo_favo_cred_auto, tf_vendaResult_i_par_codigo_favo_cred_auto.getValor());
        usuarioFinal.put(Mdl_Col_parametros.i_par_favo_vale_compra, tf_vendaResult_i_par_favo_vale_compra.getValor());  
        usuarioFinal.put(Mdl_Col_parametros.i_par_cta_visualiza_front, cb_vendaResult_i_par_cta_visualiza_front.getSelectedValue());
        usuarioFinal.put(Mdl_Col_parametros.vis_movi_front, cb_vendaResult_vis_movi_front.getSelectedValue());
        usuarioFinal.put(Mdl_Col_parametros.per_ace_flu_front, cb_vendaResult_per_ace_flu_front.getSelectedValue());
        usuarioFinal.put(Mdl_Col_parametros.i_par_bloq_transacao_fora_mes, ts_vendaResult_i_par_bloq_transacao_fora_mes.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_bloq_fluxo_fora_mes, ts_vendaResult_i_par_bloq_fluxo_fora_mes.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.csalantfluxo, ts_vendaResult_csalantfluxo.isSelected() ? 0 : 1); 
        usuarioFinal.put(Mdl_Col_parametros.i_par_permite_selec_usu_flu, ts_vendaResult_i_par_permite_selec_usu_flu.isSelected() ? 1 : 0 );
        usuarioFinal.put(Mdl_Col_parametros.i_par_permite_ver_todas_contas, ts_vendaResult_i_par_permite_ver_todas_contas.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.cpervermov, ts_vendaResult_cpervermov.isSelected() ? 1 : 0);
        
        // Restriction values and day counts are saved as shown; the days are already 0 unless
        // their combo is 1.
        usuarioFinal.put(Mdl_Col_parametros.i_par_bloqueia_venda_outro_cep, cb_venda_restricoesVenda_i_par_bloqueia_venda_outro_cep.getSelectedValue());
        usuarioFinal.put(Mdl_Col_parametros.i_par_bloqueia_cliente_atrasado, cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado.getSelectedValue());
        usuarioFinal.put(Mdl_Col_parametros.i_par_bloqueia_cliente_atrasado_dias_p, tf_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_dias_p.getValor());  
        usuarioFinal.put(Mdl_Col_parametros.i_par_bloqueia_cliente_atrasado_vista, cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_vista.getSelectedValue());
        usuarioFinal.put(Mdl_Col_parametros.i_par_bloqueia_cliente_atrasado_dias_v, tf_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_dias_v.getValor());
        usuarioFinal.put(Mdl_Col_parametros.i_par_lib_lim_cliente, ts_venda_restricoesVenda_i_par_lib_lim_cliente.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_permite_liberar_cli_spc, ts_venda_restricoesVenda_i_par_permite_liberar_cli_spc.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_permite_liberar_cli_atraso, ts_venda_restricoesVenda_i_par_permite_liberar_cli_atraso.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_libera_cli_cidade, ts_venda_restricoesVenda_i_par_libera_cli_cidade.isSelected() ? 1 : 0 );
        usuarioFinal.put(Mdl_Col_parametros.i_par_libera_cli_consulta_spc, ts_venda_restricoesVenda_i_par_libera_cli_consulta_spc.isSelected() ? 1 : 0);
        
        usuarioFinal.put(Mdl_Col_parametros.i_par_permit_fatura_os, ts_venda_os_permiteFaturarOS.isSelected() ? 1 : 0);
        
        usuarioFinal.put(Mdl_Col_parametros.i_par_permite_canc_item_pedido, ts_venda_pedido_bloqueiaCancelarItemPedido.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_permite_canc_pedido, ts_venda_pedido_bloqueiaCancelarPedido.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_permite_carrega_pedido, ts_venda_pedido_bloqueiaCarregarPedido.isSelected() ? 1 : 0);
        
        
        // Insert: the new row, its permitted operations, emitters and price tables and the emitter
        // flag are all written between Conexao.begin and commit, so a failure in any of them is
        // rolled back as a whole.
        if(isInsert){
            // Valores fixos gravados em todo novo usuario
            usuarioFinal.put(Mdl_Col_parametros.cperaltdes, 0);
            usuarioFinal.put(Mdl_Col_parametros.cpervenpre, 0);
            usuarioFinal.put(Mdl_Col_parametros.cpercuspre, 0);
            usuarioFinal.put(Mdl_Col_parametros.cperaltnot, 0);
            usuarioFinal.put(Mdl_Col_parametros.cperaltped, 0);
            usuarioFinal.put(Mdl_Col_parametros.ccaivenmanual, 0);
            usuarioFinal.put(Mdl_Col_parametros.ccaientmanual, 1);
            usuarioFinal.put(Mdl_Col_parametros.cperemissao, 0);
            usuarioFinal.put(Mdl_Col_parametros.cpernumnota, 0);
            usuarioFinal.put(Mdl_Col_parametros.cperestpedido, 0);
            usuarioFinal.put(Mdl_Col_parametros.cmostcusfront, 0);
            usuarioFinal.put(Mdl_Col_parametros.cpedcust, 0);
            usuarioFinal.put(Mdl_Col_parametros.cpedtpcobranca, 1);
            
            // cusuariocod is declared as the primary key, and the value returned by insert links
            // every child row below.
            Dao_Insert insert = new Dao_Insert(Mdl_Tables.parametros);
            insert.setPrimaryKey(Mdl_Col_parametros.cusuariocod);

            try{

                Conexao.begin();

                int pkUsuario = insert.insert(usuarioFinal);
                // One toperacaousuario row per permitted operation, each pointing at the new user
                // through i_top_codigo_par.
                for(Integer codOperacao: listaOperacoesPermitidasFinal){

                    Dao_Insert insertOperacoes = new Dao_Insert(Mdl_Tables.toperacaousuario);
                    insertOperacoes.setPrimaryKey(Mdl_Col_toperacaousuario.i_top_codigo);
                    Model operacaoUsuario = new Model(Mdl_Tables.toperacaousuario);
                    operacaoUsuario.put(Mdl_Col_toperacaousuario.i_top_codigo_par, pkUsuario);
                    operacaoUsuario.put(Mdl_Col_toperacaousuario.i_top_codigo_operacao_tna, codOperacao);
                    insertOperacoes.insert(operacaoUsuario);
                }

                // One tserieusuarios row per permitted emitter, including the defaults added
                // earlier in this method.
                for(Integer codEmissor: listaEmissoresPermitidosFinal){

                    Dao_Insert insertEmissores = new Dao_Insert(Mdl_Tables.tserieusuarios);
                    insertEmissores.setPrimaryKey(Mdl_Col_tserieusuarios.ide_ser_usu);
                    Model emissorUsuario = new Model(Mdl_Tables.tserieusuarios);
                    emissorUsuario.put(Mdl_Col_tserieusuarios.cod_usu_usu, pkUsuario);
                    emissorUsuario.put(Mdl_Col_tserieusuarios.cod_ser_usu, codEmissor);
                    insertEmissores.insert(emissorUsuario);
                }

                // Each permitted price table becomes a usuario_forma_pagto row; only the table
                // code is copied, and the display name stays in memory.
                for(Model tabPreco: listaTabelaPrecosPermitidasFinal){

                    Dao_Insert insertTabPreco = new Dao_Insert(Mdl_Tables.usuario_forma_pagto);
                    insertTabPreco.setPrimaryKey(Mdl_Col_usuario_forma_pagto.i_upf_codigo);
                    Model tabPrecoInserir = new Model(Mdl_Tables.usuario_forma_pagto);
                    tabPrecoInserir.put(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_par, pkUsuario);
                    tabPrecoInserir.put(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr, tabPreco.getInteger(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr));
                    insertTabPreco.insert(tabPrecoInserir);
                }

                // The additional-coupon flag is written only when an NFC-e emitter is set, and it
                // changes that emitter's tseriesnf row.
                if(emissor_padrao_nfce != 0){
                    Dao_Update update_tseriesnf = new Dao_Update(Mdl_Tables.tseriesnf);
                    update_tseriesnf.addWhere(null, Mdl_Col_tseriesnf.cserserie, Tipo_Operacao.IGUAL, emissor_padrao_nfce);
                    update_tseriesnf.update(mdl_tseriesnf_final);
                }

                Conexao.commit();
                // Set only after commit, so a failed insert still leaves 0 for the caller.
                codRetorno = pkUsuario;

                // super.close skips the confirmation dialog of this class's close().
                super.close();

            }catch(NoQueryException ex){

                // Rollback undoes the parametros row and any child rows already inserted, and the
                // window stays open for correction.
                Conexao.rollback();
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_INSERIR_RECURSO, ex);
            }


        }else{

            // Filters by the loaded user code, which also equals codRetorno on this path.
            Dao_Update update = new Dao_Update(Mdl_Tables.parametros);
            update.addWhere(null, Mdl_Col_parametros.cusuariocod, Tipo_Operacao.IGUAL, usuarioInicial.getInteger(Mdl_Col_parametros.cusuariocod));

            try{

                Conexao.begin();

                // Receives both the loaded and the newly built model.
                update.update(usuarioInicial, usuarioFinal);

                // Set difference on codes: operations that were loaded but are no longer permitted
                // are deleted. Example: initial [1, 2] and final [2, 3] delete operation 1 and
                // insert operation 3, leaving 2 untouched.
                for(Integer codOperacao: listaOperacoesPermitidasInicial){

                    if(!listaOperacoesPermitidasFinal.contains(codOperacao)){

                        Dao_Delete dd = new Dao_Delete(Mdl_Tables.toperacaousuario);
                        dd.addWhere(null, Mdl_Col_toperacaousuario.i_top_codigo_par, Tipo_Operacao.IGUAL, codRetorno);
                        dd.addWhere(Tipo_Condicao.AND, Mdl_Col_toperacaousuario.i_top_codigo_operacao_tna, Tipo_Operacao.IGUAL, codOperacao);
                        dd.delete();
                    }
                }

                // Only codes new to the Final list are inserted, so unchanged permissions keep
                // their existing rows.
                for(Integer codOperacao: listaOperacoesPermitidasFinal){

                    if(!listaOperacoesPermitidasInicial.contains(codOperacao)){

                        Dao_Insert insertOperacoes = new Dao_Insert(Mdl_Tables.toperacaousuario);
                        insertOperacoes.setPrimaryKey(Mdl_Col_toperacaousuario.i_top_codigo);
                        Model operacaoUsuario = new Model(Mdl_Tables.toperacaousuario);
                        operacaoUsuario.put(Mdl_Col_toperacaousuario.i_top_codigo_par, codRetorno);
                        operacaoUsuario.put(Mdl_Col_toperacaousuario.i_top_codigo_operacao_tna, codOperacao);
                        insertOperacoes.insert(operacaoUsuario);
                    }    
                }

                // The same delete-then-insert difference is applied to emitters, keyed by
                // cod_usu_usu and cod_ser_usu.
                for(Integer codEmissor: listaEmissoresPermitidosInicial){

                    if(!listaEmissoresPermitidosFinal.contains(codEmissor)){

                        Dao_Delete dd = new Dao_Delete(Mdl_Tables.tserieusuarios);
                        dd.addWhere(null, Mdl_Col_tserieusuarios.cod_usu_usu, Tipo_Operacao.IGUAL, codRetorno);
                        dd.addWhere(Tipo_Condicao.AND, Mdl_Col_tserieusuarios.cod_ser_usu, Tipo_Operacao.IGUAL, codEmissor);
                        dd.delete();
                    }
                }

                for(Integer codEmissor: listaEmissoresPermitidosFinal){

                    if(!listaEmissoresPermitidosInicial.contains(codEmissor)){

                        Dao_Insert insertEmissores = new Dao_Insert(Mdl_Tables.tserieusuarios);
                        insertEmissores.setPrimaryKey(Mdl_Col_tserieusuarios.ide_ser_usu);
                        Model emissorUsuario = new Model(Mdl_Tables.tserieusuarios);
                        emissorUsuario.put(Mdl_Col_tserieusuarios.cod_usu_usu, codRetorno);
                        emissorUsuario.put(Mdl_Col_tserieusuarios.cod_ser_usu, codEmissor);
                        insertEmissores.insert(emissorUsuario);
                    }
                }

                // Verifica se tem tabelas para remover
                for(Model tabPreco: listaTabelaPrecosPermitidasInicial){

                    // Price tables are models, so membership is tested by comparing
                    // i_ufp_codigo_tab_apr in a nested loop instead of with contains.
                    boolean encontradoListaFinal = false;

                    for(Model tabPrecoBuscar: listaTabelaPrecosPermitidasFinal){

                        if(tabPrecoBuscar.getInteger(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr) == tabPreco.getInteger(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr)){

                            encontradoListaFinal = true;
                            break;
                        }
                    }

                    if(!encontradoListaFinal){

                        Dao_Delete dd = new Dao_Delete(Mdl_Tables.usuario_forma_pagto);
                        dd.addWhere(null, Mdl_Col_usuario_forma_pagto.i_ufp_codigo_par, Tipo_Operacao.IGUAL, codRetorno);
                        dd.addWhere(Tipo_Condicao.AND, Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr, Tipo_Operacao.IGUAL, tabPreco.getInteger(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr));
                        dd.delete();
                    }
                }

                // Verifica se tem tabelas para inserir
                for(Model tabPreco: listaTabelaPrecosPermitidasFinal){

                    // The reverse check: a table code in the Final list with no match in the
                    // Inicial list gets a new row for this user.
                    boolean encontradoListaInicial = false;

                    for(Model tabPrecoBuscar: listaTabelaPrecosPermitidasInicial){

                        if(tabPrecoBuscar.getInteger(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr) == tabPreco.getInteger(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr)){

                            encontradoListaInicial = true;
                            break;
                        }
                    }

                    if(!encontradoListaInicial){

                        Dao_Insert insertTabPreco = new Dao_Insert(Mdl_Tables.usuario_forma_pagto);
                        insertTabPreco.setPrimaryKey(Mdl_Col_usuario_forma_pagto.i_upf_codigo);
                        Model tabelaUsuario = new Model(Mdl_Tables.usuario_forma_pagto);
                        tabelaUsuario.put(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_par, codRetorno);
                        tabelaUsuario.put(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr, tabPreco.getInteger(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr));
                        insertTabPreco.insert(tabelaUsuario);
                    }

                }
                // Same emitter flag update as the insert path, for the emitter chosen on screen.
                if(emissor_padrao_nfce != 0){
                    Dao_Update update_tseriesnf = new Dao_Update(Mdl_Tables.tseriesnf);
                    update_tseriesnf.addWhere(null, Mdl_Col_tseriesnf.cserserie, Tipo_Operacao.IGUAL, emissor_padrao_nfce);
                    update_tseriesnf.update(mdl_tseriesnf_final);
                }
                
                Conexao.commit();

                // O usuario logado foi alterado: recarrega os valores globais
                if(usuarioInicial.getInteger(Mdl_Col_parametros.cusuariocod) == Globais.getInteger(Glo.OPERADOR)){

                    Globais.reset();
                }

                super.close();


            }catch(Exception ex){

                Conexao.rollback();
                MensagemConfirmacaoController.criar(getStage())
                    .setIcone(TipoIcone.ERRO)
                    .showAndWait(TipoMensagem.ERRO_ATUALIZAR_RECURSO, ex);
            }

        }
    }

    /**
     * Asks for confirmation before closing; any answer other than SIM keeps the window open. F12,
     * Escape and the cancel button come here, while successful saves call super.close directly.
     */
    @Override
    public void close() {
        if (MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.CANCELAR) == TipoBotao.SIM) {
            super.close();
        }
    }

    /**
     * Shows the child whose id matches the given pane and hides every other visible Pane child of
     * pane_principal; children without an id or that are not Panes are left alone. The header
     * label is updated only when a match is found.
     */
    private void mostrarPane(Pane pane) {
        for (Node node : pane_principal.getChildren()) {
            if (node.getId() != null && node instanceof Pane) {
                if (node.getId().equals(pane.getId())) {
                    lb_descricaoAba.setValor(getDescricaoLocalizacao(pane));
                    node.setVisible(true);
                } else if (node.isVisible()) {
                    node.setVisible(false);
                }
            }
        }
    }

    /**
     * An empty selection leaves the current company list unchanged; otherwise the text returned by
     * the dialog replaces it.
     */
    private void selecionaEmpresas() {
        TabelaSelecionaMultiplasEmpresasController selecionaEmpresas = setTela(TabelaSelecionaMultiplasEmpresasController.class, stage, false);
        selecionaEmpresas.showAndWait();
        if (!(selecionaEmpresas.getEmpresasSelecionadas().isEmpty())) {
            tf_vendaRecebimentos_s_par_emp_visua_receber.setValor(selecionaEmpresas.getEmpresasSelecionadas());
        }
    }

    /**
     * The dialog receives the current Final list as its starting selection; on confirm the field
     * is replaced with the dialog's result, and on cancel nothing changes.
     */
    private void selecionaOperacoesPermitidas() {
        TabelaSelecionaMultiplasOperacoesController selecionaOperacoes = setTela(TabelaSelecionaMultiplasOperacoesController.class, stage, false);
        selecionaOperacoes.showAndWait(listaOperacoesPermitidasFinal);
        if (!selecionaOperacoes.isCancelado()) {
            listaOperacoesPermitidasFinal = selecionaOperacoes.getOperacoesSelecionadas();
        }
    }

    /**
     * Same flow for emitters: cancel keeps the list, and confirm replaces it with the dialog's
     * selection.
     */
    private void selecionaEmissoresPermitidos() {
        TabelaSelecionaMultiplosEmissoresController selecionaEmissores = setTela(TabelaSelecionaMultiplosEmissoresController.class, stage, false);
        selecionaEmissores.showAndWait(listaEmissoresPermitidosFinal);
        if (!selecionaEmissores.isCancelado()) {
            listaEmissoresPermitidosFinal = selecionaEmissores.getEmissoresSelecionados();
        }
    }

    /**
     * After confirmation the Final list's contents are replaced, the combo is rebuilt from it, and
     * the standard table (code 0) is added if none remain. When editing, the stored default table
     * is then reselected if it is still permitted.
     */
    private void selecionaTabelasPrecoPermitidas() {
        TabelaSelecionaMultiplasTabelasPrecoController selecionaTabPreco = setTela(TabelaSelecionaMultiplasTabelasPrecoController.class, stage, false);

        selecionaTabPreco.setTabelasSelecionadas(listaTabelaPrecosPermitidasFinal);
        selecionaTabPreco.showAndWait();

        if (!selecionaTabPreco.isCancelado()) {
            // Clears and refills the same list object instead of replacing the reference, unlike
            // the operation and emitter selectors.
            listaTabelaPrecosPermitidasFinal.clear();
            listaTabelaPrecosPermitidasFinal.addAll(selecionaTabPreco.getTabelasSelecionadas());

            //Renovando a ComboBoxValor da interface gráfica.
            cb_venda_vendas_tabelaPreco.getItems().clear();
            for (Model tabPreco : listaTabelaPrecosPermitidasFinal) {
                String nomeTabela = Metodos.getNomeTabelaPreco(tabPreco.getInteger(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr));
                cb_venda_vendas_tabelaPreco.add(nomeTabela, nomeTabela);
            }

            // An empty selection falls back to the standard table, so after this point the combo
            // and the Final list each hold at least one entry.
            if (listaTabelaPrecosPermitidasFinal.size() <= 0) {
                liberaTabelaPrecoNormal();
            }

            //configurando a tabela de preço selecionada.
            if (!isInsert) {
                // Only an existing user has a stored tab_preco_padrao to reselect; for a new user
                // the rebuilt combo has no selection until one is picked, and verificarCampos
                // requires one.
                String tabelaPreco = "";

                for (Model registro : listaTabelaPrecosPermitidasFinal) {
                    if (usuarioInicial.getInteger(Mdl_Col_parametros.tab_preco_padrao) == registro.getInteger(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr)) {
                        tabelaPreco = registro.get(Mdl_Col_Alteracao.quantidade);
                        break;
                    }
                }
                if (!tabelaPreco.isEmpty()) {
                    cb_venda_vendas_tabelaPreco.selectValue(tabelaPreco);
                }
            }
        }
    }

    /**
     * Resets both price-table lists. A new user then starts with only the standard table; an
     * existing user's usuario_forma_pagto rows are loaded into both lists and the combo, and the
     * one matching tab_preco_padrao is selected.
     */
    private void atualizaComboBoxTabelaPreco() {
        // The lists are created on first use and cleared on later calls, keeping the same objects.
        if (listaTabelaPrecosPermitidasInicial == null) {
            listaTabelaPrecosPermitidasInicial = new ArrayList<>();
        } else {
            listaTabelaPrecosPermitidasInicial.clear();
        }

        if (listaTabelaPrecosPermitidasFinal == null) {
            listaTabelaPrecosPermitidasFinal = new ArrayList<>();
        } else {
            listaTabelaPrecosPermitidasFinal.clear();
        }

        if (isInsert) {
            liberaTabelaPrecoNormal();
        } else {
            Dao_Select selectTabPrecoUsuario = new Dao_Select(Mdl_Tables.usuario_forma_pagto);
            selectTabPrecoUsuario.addWhere(null, Mdl_Col_usuario_forma_pagto.i_ufp_codigo_par, Tipo_Operacao.IGUAL, codRetorno);
            selectTabPrecoUsuario.addOrderBy(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr, Tipo_Ordem.ORDEM_ASC);

            try {
                List<Model> listaSelect = selectTabPrecoUsuario.select(new Mdl_Col[]{Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr});
                // With no rows, the combo and lists stay empty; verificarCampos then adds the
                // standard table when the combo has no items.
                if (listaSelect.size() > 0) {
                    cb_venda_vendas_tabelaPreco.getItems().clear();

                    for (Model tabelaPreco : listaSelect) {
                        String nomeTabela = Metodos.getNomeTabelaPreco(tabelaPreco.getInteger(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr));

                        // Each entry carries the table code plus its display name under
                        // Mdl_Col_Alteracao.quantidade; salvar and selecionaTabelasPrecoPermitidas
                        // look names up in that slot.
                        Model registroTabela = new Model(Mdl_Tables.usuario_forma_pagto);
                        registroTabela.put(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr, tabelaPreco.getInteger(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr));
                        registroTabela.put(Mdl_Col_Alteracao.quantidade, nomeTabela);

                        // The same model object goes into both lists; the diff in salvar compares
                        // table codes, not object identity.
                        listaTabelaPrecosPermitidasInicial.add(registroTabela);
                        listaTabelaPrecosPermitidasFinal.add(registroTabela);
                        cb_venda_vendas_tabelaPreco.add(nomeTabela, nomeTabela);
                    }

                    String tabelaPreco = "";

                    // Example: tab_preco_padrao 3 with loaded codes [0, 3] selects the name stored
                    // with code 3; if the default is not among them, nothing is selected.
                    for (Model registro : listaTabelaPrecosPermitidasInicial) {
                        if (usuarioInicial.getInteger(Mdl_Col_parametros.tab_preco_padrao) == registro.getInteger(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr)) {
                            tabelaPreco = registro.get(Mdl_Col_Alteracao.quantidade);
                            break;
                        }
                    }

                    if (!tabelaPreco.isEmpty()) {
                        cb_venda_vendas_tabelaPreco.selectValue(tabelaPreco);
                    }
                }
            } catch (NoQueryException ex) {
                // A query error shows a message and leaves both lists empty.
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
            }
        }
    }

    /**
     * Loads the operation codes permitted to codRetorno in ascending order and appends each to
     * both the Final and Inicial lists. The lists are created if missing but not cleared, so a
     * second call would add the codes again. A query error shows a message and leaves the lists
     * unchanged.
     */
    private void carregaOperacoesPermitidas() {
        Dao_Select selectOperacoesPermitidas = new Dao_Select(Mdl_Tables.toperacaousuario);
        selectOperacoesPermitidas.addWhere(null, Mdl_Col_toperacaousuario.i_top_codigo_par, Tipo_Operacao.IGUAL, codRetorno);
        selectOperacoesPermitidas.addOrderBy(Mdl_Col_toperacaousuario.i_top_codigo_operacao_tna, Tipo_Ordem.ORDEM_ASC);

        if (listaOperacoesPermitidasFinal == null) {
            listaOperacoesPermitidasFinal = new ArrayList<>();
        }
        if (listaOperacoesPermitidasInicial == null) {
            listaOperacoesPermitidasInicial = new ArrayList<>();
        }

        try {
            List<Model> listaSelect = selectOperacoesPermitidas.select(new Mdl_Col[]{Mdl_Col_toperacaousuario.i_top_codigo_operacao_tna});
            if (listaSelect.size() > 0) {
                for (Model operacao : listaSelect) {
                    listaOperacoesPermitidasFinal.add(operacao.getInteger(Mdl_Col_toperacaousuario.i_top_codigo_operacao_tna));
                    listaOperacoesPermitidasInicial.add(operacao.getInteger(Mdl_Col_toperacaousuario.i_top_codigo_operacao_tna));
                }
            }
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    /**
     * Same as carregaOperacoesPermitidas for emitters in tserieusuarios, appending each
     * cod_ser_usu to both emitter lists.
     */
    private void carregaEmissoresPermitidos() {
        Dao_Select selectEmissoresPermitidos = new Dao_Select(Mdl_Tables.tserieusuarios);
        selectEmissoresPermitidos.addWhere(null, Mdl_Col_tserieusuarios.cod_usu_usu, Tipo_Operacao.IGUAL, codRetorno);
        selectEmissoresPermitidos.addOrderBy(Mdl_Col_tserieusuarios.cod_ser_usu, Tipo_Ordem.ORDEM_ASC);

        if (listaEmissoresPermitidosFinal == null) {
            listaEmissoresPermitidosFinal = new ArrayList<>();
        }
        if (listaEmissoresPermitidosInicial == null) {
            listaEmissoresPermitidosInicial = new ArrayList<>();
        }

        try {
            List<Model> listaSelect = selectEmissoresPermitidos.select(new Mdl_Col[]{Mdl_Col_tserieusuarios.cod_ser_usu});
            if (listaSelect.size() > 0) {
                for (Model operacao : listaSelect) {
                    listaEmissoresPermitidosFinal.add(operacao.getInteger(Mdl_Col_tserieusuarios.cod_ser_usu));
                    listaEmissoresPermitidosInicial.add(operacao.getInteger(Mdl_Col_tserieusuarios.cod_ser_usu));
                }
            }
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    /**
     * Adds the standard price table (code 0) to the combo and to the Final list where either lacks
     * it, so repeated calls add nothing new. Its name is whatever Metodos.getNomeTabelaPreco
     * returns for code 0.
     */
    private void liberaTabelaPrecoNormal() {
        String nomeTabelaNormal = Metodos.getNomeTabelaPreco(0);

        if (!cb_venda_vendas_tabelaPreco.contains(nomeTabelaNormal, nomeTabelaNormal)) {
            cb_venda_vendas_tabelaPreco.add(nomeTabelaNormal, nomeTabelaNormal);
        }

        Model tabelaNormal = new Model(Mdl_Tables.usuario_forma_pagto);
        tabelaNormal.put(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr, 0);
        tabelaNormal.put(Mdl_Col_Alteracao.quantidade, Metodos.getNomeTabelaPreco(0));

        boolean encontrou = false;
        for (Model tabPrecoBuscar : listaTabelaPrecosPermitidasFinal) {
            if (tabPrecoBuscar.getInteger(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr) == 0) {
                encontrou = true;
                break;
            }
        }

        if (!encontrou) {
            listaTabelaPrecosPermitidasFinal.add(tabelaNormal);
        }
    }
    /**
     * Checks every group without stopping at the first failure, marking each bad field through
     * Efeito.validaCampo and clearing the mark on valid ones. Each failure also calls mostrarPane,
     * so the pane left on screen belongs to the last failing group in check order: Result,
     * Recebimentos, Vendas, Padrões, Login. Example: a missing account plus a missing login name
     * ends on the Login pane.
     */
    private boolean verificarCampos() {
        boolean cadastroValido = true;

        //Venda>Result
        if (tf_vendaResult_i_par_cta_dest_fpgto.getValor() <= 0) {
            Efeito.validaCampo(tf_vendaResult_i_par_cta_dest_fpgto, TipoMensagem.OBRIGATORIA.getMensagem());
            mostrarPane(pane_venda_result);
            cadastroValido = false;
        } else {
            Efeito.validaCampo(tf_vendaResult_i_par_cta_dest_fpgto, null);
        }
        if (tf_vendaResult_f_avi_din.getValor() <= 0) {
            Efeito.validaCampo(tf_vendaResult_f_avi_din, TipoMensagem.OBRIGATORIO.getMensagem());
            mostrarPane(pane_venda_result);
            cadastroValido = false;
        } else {
            Efeito.validaCampo(tf_vendaResult_f_avi_din, null);
        }
        if (tf_vendaResult_i_par_favorecido_troco.getValor() <= 0) {
            Efeito.validaCampo(tf_vendaResult_i_par_favorecido_troco, TipoMensagem.OBRIGATORIO.getMensagem());
            mostrarPane(pane_venda_result);
            cadastroValido = false;
        } else {
            Efeito.validaCampo(tf_vendaResult_i_par_favorecido_troco, null);
        }
        if (tf_vendaResult_f_rec_din.getValor() <= 0) {
            Efeito.validaCampo(tf_vendaResult_f_rec_din, TipoMensagem.OBRIGATORIO.getMensagem());
            mostrarPane(pane_venda_result);
            cadastroValido = false;
        } else {
            Efeito.validaCampo(tf_vendaResult_f_rec_din, null);
        }

        //Venda>Recebimentos
        if (tf_vendaRecebimentos_per_max_drec.getValor() > 100) {
            Efeito.validaCampo(tf_vendaRecebimentos_per_max_drec, TipoMensagem.VALOR_INVALIDO.getMensagem());
            mostrarPane(pane_venda_recebimentos);
            cadastroValido = false;
        } else {
            Efeito.validaCampo(tf_vendaRecebimentos_per_max_drec, null);
        }
        if (tf_vendaRecebimentos_per_max_dmul.getValor() > 100) {
            Efeito.validaCampo(tf_vendaRecebimentos_per_max_dmul, TipoMensagem.VALOR_INVALIDO.getMensagem());
            mostrarPane(pane_venda_recebimentos);
            cadastroValido = false;
        } else {
            Efeito.validaCampo(tf_vendaRecebimentos_per_max_dmul, null);
        }
        if (tf_vendaRecebimentos_per_max_dcor.getValor() > 100) {
            Efeito.validaCampo(tf_vendaRecebimentos_per_max_dcor, TipoMensagem.VALOR_INVALIDO.getMensagem());
            mostrarPane(pane_venda_recebimentos);
            cadastroValido = false;
        } else {
            Efeito.validaCampo(tf_vendaRecebimentos_per_max_dcor, null);
        }
        if (tf_vendaRecebimentos_per_max_djur.getValor() > 100) {
            Efeito.validaCampo(tf_vendaRecebimentos_per_max_djur, TipoMensagem.VALOR_INVALIDO.getMensagem());
            mostrarPane(pane_venda_recebimentos);
            cadastroValido = false;
        } else {
            Efeito.validaCampo(tf_vendaRecebimentos_per_max_djur, null);
        }

        //Venda>Vendas
        if (tf_venda_vendas_i_par_desconto_maximo_item.getValor() > 100) {
            Efeito.validaCampo(tf_venda_vendas_i_par_desconto_maximo_item, TipoMensagem.VALOR_INVALIDO.getMensagem());
            mostrarPane(pane_venda_vendas);
            cadastroValido = false;
        } else {
            Efeito.validaCampo(tf_venda_vendas_i_par_desconto_maximo_item, null);
        }
        if (tf_venda_vendas_cperdesvenda.getValor() > 100) {
            Efeito.validaCampo(tf_venda_vendas_cperdesvenda, TipoMensagem.VALOR_INVALIDO.getMensagem());
            mostrarPane(pane_venda_vendas);
            cadastroValido = false;
        } else {
            Efeito.validaCampo(tf_venda_vendas_cperdesvenda, null);
        }
        if (tf_venda_vendas_per_max_dacr.getValor() > 100) {
            Efeito.validaCampo(tf_venda_vendas_per_max_dacr, TipoMensagem.VALOR_INVALIDO.getMensagem());
            mostrarPane(pane_venda_vendas);
            cadastroValido = false;
        } else {
            Efeito.validaCampo(tf_venda_vendas_per_max_dacr, null);
        }
        // No selected price table fails validation; if the combo has no items at all, the standard
        // table is added so it can be picked on the next attempt.
        if(cb_venda_vendas_tabelaPreco.getValue() == null){
            Efeito.validaCampo(cb_venda_vendas_tabelaPreco, TipoMensagem.OBRIGATORIA.getMensagem());
            mostrarPane(pane_venda_vendas);
            cadastroValido = false;
            if(cb_venda_vendas_tabelaPreco.getItems().size() <= 0){
                liberaTabelaPrecoNormal();
            }
        }else{
            Efeito.validaCampo(cb_venda_vendas_tabelaPreco, null);
        }
        
        //Venda>Padroes
        if (tf_vendaPadroes_cvendusuario.getValor() == 0) {
            Efeito.validaCampo(tf_vendaPadroes_cvendusuario, TipoMensagem.OBRIGATORIO.getMensagem());
            mostrarPane(pane_venda_padroes);
            cadastroValido = false;
        } else if (!verificaVendedorAtivo(tf_vendaPadroes_cvendusuario.getValor())){
            Efeito.validaCampo(tf_vendaPadroes_cvendusuario, "Vendedor inativo");
            mostrarPane(pane_venda_padroes);
            cadastroValido = false;
        }else {
            Efeito.validaCampo(tf_vendaPadroes_cvendusuario, null);
        }
        
        if (tf_vendaPadroes_ccliusuario.getValor() == 0) {
            Efeito.validaCampo(tf_vendaPadroes_ccliusuario, TipoMensagem.OBRIGATORIO.getMensagem());
            mostrarPane(pane_venda_padroes);
            cadastroValido = false;
        } else {
            Efeito.validaCampo(tf_vendaPadroes_ccliusuario, null);
        }
        
        // The default emitter and operation must also be non-zero, which lets salvar add them to
        // the permitted lists without a zero check.
        if (tf_vendaPadroes_cseruusario.getValor() == 0) {
            Efeito.validaCampo(tf_vendaPadroes_cseruusario, TipoMensagem.OBRIGATORIO.getMensagem());
            mostrarPane(pane_venda_padroes);
            cadastroValido = false;
        } else {
            Efeito.validaCampo(tf_vendaPadroes_cseruusario, null);
        }
        if (tf_vendaPadroes_i_par_operacao_venda_tna.getValor() == 0) {
            Efeito.validaCampo(tf_vendaPadroes_i_par_operacao_venda_tna, TipoMensagem.OBRIGATORIA.getMensagem());
            mostrarPane(pane_venda_padroes);
            cadastroValido = false;
        } else {
            Efeito.validaCampo(tf_vendaPadroes_i_par_operacao_venda_tna, null);
        }

        
        //Login
        if ( tf_login_cnomope.getValor().isEmpty()) {
            Efeito.validaCampo(tf_login_cnomope, TipoMensagem.OBRIGATORIO.getMensagem());
            mostrarPane(pane_login);
            cadastroValido = false;
        } else {
            Efeito.validaCampo(tf_login_cnomope, null);
        }
        // Company 0 means none chosen and blocks saving.
        if (tf_login_clogempresa.getValor() == 0) {
            Efeito.validaCampo(tf_login_clogempresa, TipoMensagem.OBRIGATORIA.getMensagem());
            mostrarPane(pane_login);
            cadastroValido = false;
        } else {
            Efeito.validaCampo(tf_login_clogempresa, null);
        }
        return cadastroValido;    }

    /**
     * Active means i_tve_situacao_vendedor equals 1. A query error shows a message and counts the
     * salesperson as active, so a database failure here does not block saving.
     */
    private boolean verificaVendedorAtivo(int codVendedor) {
        Dao_Select selectVendedor = new Dao_Select(Mdl_Tables.tvendedores);

        selectVendedor.addWhere(null, Mdl_Col_tvendedores.ccodvendedor, Tipo_Operacao.IGUAL, codVendedor);
        try{
            int situacaoVendedor = selectVendedor.select(new Mdl_Col[] {Mdl_Col_tvendedores.i_tve_situacao_vendedor}).get(0).getInteger(Mdl_Col_tvendedores.i_tve_situacao_vendedor);
            return (situacaoVendedor == 1);
        } catch (NoQueryException ex){
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
            //Em caso de erro, o padrão será TRUE (vendedor ativo).
            return true;
        }
    }

    /**
     * Maps a pane to the path text shown above the content by comparing ids with each known pane.
     * An unknown id shows an error dialog and returns the error text, which then becomes the
     * header label.
     */
    private String getDescricaoLocalizacao(Pane pane) {
        if (pane.getId().equals(pane_login.getId())) {
            return "Login";
        } else if (pane.getId().equals(pane_gestao_compras.getId())) {
            return "Gest\u00e3o>Compras";
        } else if (pane.getId().equals(pane_gestao_recebimentos.getId())) {
            return "Gest\u00e3o>Recebimentos";
        } else if (pane.getId().equals(pane_acessos.getId())) {
            return "Acessos";
        } else if (pane.getId().equals(pane_restricoes_clientes.getId())) {
            return "Acessos>Restri\u00e7\u00f5es Clientes";
        } else if (pane.getId().equals(pane_restricoes_produtos.getId())) {
            return "Acessos>Restri\u00e7\u00f5es Produtos";
        } else if (pane.getId().equals(pane_restricoes_fornecedores.getId())) {
            return "Acessos>Restri\u00e7\u00f5es Fornecedores";
        } else if (pane.getId().equals(pane_venda_frenteCaixa.getId())) {
            return "Venda>Frente de Caixa";
        } else if (pane.getId().equals(pane_venda_padroes.getId())) {
            return "Venda>Padr\u00f5es";
        } else if (pane.getId().equals(pane_venda_vendas.getId())) {
            return "Venda>Vendas";
        } else if (pane.getId().equals(pane_venda_recebimentos.getId())) {
            return "Venda>Recebimentos";
        } else if (pane.getId().equals(pane_venda_result.getId())) {
            return "Venda>Result";
        } else if (pane.getId().equals(pane_venda_restricoesVenda.getId())) {
            return "Venda>Restri\u00e7\u00f5es Venda";
        } else if (pane.getId().equals(pane_venda_os.getId())) {
            return "Venda>Ordens de Servi\u00e7o";
        } else if (pane.getId().equals(pane_venda_pedido.getId())) {
            return "Venda>Pedido";
        } else {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao encontrar Descri\u00e7\u00e3o da Aba: " + pane.getId());
            return "Erro ao encontrar Descri\u00e7\u00e3o da Aba: " + pane.getId();
        }
    }
    /**
     * Clears the previous link's inline style, then applies the focus border and text colour to
     * the new one, so only the latest link keeps the highlight.
     */
    private void setHyperlinkSelecionado(Hyperlink hyperlink) {
        hyperlink_selecionado.setStyle(null);
        hyperlink_selecionado = hyperlink;
        hyperlink_selecionado.setStyle("-fx-border-color: -cor-focus; -fx-text-fill: -cor-focus;");
    }
    /**
     * Looks up the NFC-e field's emitter in tseriesnf and returns true only when
     * i_tse_nf_eletronica parses to 2. A query error shows a message and returns false, which
     * makes the field's action reset the code to 0.
     */
    public boolean verificaNfce(){
        Dao_Select selectNfce = new Dao_Select(Mdl_Tables.tseriesnf);
        
        selectNfce.addWhere(null, Mdl_Col_tseriesnf.cserserie, Tipo_Operacao.IGUAL, tf_vendaPadroes_i_par_emissor_padrao_nfce.getValor());
        try{
            String nfceStr = selectNfce.select(new Mdl_Col[] {Mdl_Col_tseriesnf.i_tse_nf_eletronica}).get(0).get(Mdl_Col_tseriesnf.i_tse_nf_eletronica);
            int nfce = Integer.parseInt(nfceStr);
            return (nfce == 2);
        } catch (NoQueryException ex){
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
            //Em caso de erro, o padrão será FALSE (não é NFC-e).
            return false;
        }
    }

    /**
     * Runs when a release switch changes. The SPC release moves any late-payment combo on 3 to 4,
     * the late-payment release forces both combos to 4, and the city release forces the CEP combo
     * to 1. Example: on-credit on 3 and cash on 1 with only the SPC release on end as 4 and 1.
     */
    private void controlaPermissoesVendaRestricoes() {

        //Evitar loop infinito
        if (flag) {
            return;
        }
        flag = true; //bloqueado

        if (ts_venda_restricoesVenda_i_par_permite_liberar_cli_spc.isSelected()) {
            if (cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado.getSelectedValue() == 3) { //Automatico
                cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado.selectValue(4); //Permitido
            }
            if (cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_vista.getSelectedValue() == 3) { //Automatico
                cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_vista.selectValue(4); //Permitido
            }
        }

        if (ts_venda_restricoesVenda_i_par_permite_liberar_cli_atraso.isSelected()) { //Forçar permitido
            cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado.selectValue(4); //Permitido
            cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_vista.selectValue(4); //Permitido
            // Called here because, with the flag set, controlaBloqueiosVendasRestricoes does not
            // run to refresh the days fields after the combos are forced to 4.
            controlaLabelBloqueioVendaAtrasado();
        }

        if (ts_venda_restricoesVenda_i_par_libera_cli_cidade.isSelected()) {
            cb_venda_restricoesVenda_i_par_bloqueia_venda_outro_cep.selectValue(1);//Permitir
        }

        // Released last, so later changes made by the user are handled again.
        flag = false;
    }

    /**
     * Runs when a restriction combo changes and turns off release switches that contradict the
     * chosen blocks. A 3 on either late-payment combo clears both the SPC and late-payment
     * releases, a 1 or 2 clears the late-payment release, and a CEP value of 2 clears the city
     * release; it ends by refreshing the days fields.
     */
    private void controlaBloqueiosVendasRestricoes() {

        //Evitar loop infinito
        if (flag) {
            return;
        }
        flag = true; //bloqueado

        if (cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado.getSelectedValue() == 3
                || cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_vista.getSelectedValue() == 3) //Forçar automático
        {
            // Setting these switches may run their actions, which return early because flag is
            // set.
            ts_venda_restricoesVenda_i_par_permite_liberar_cli_spc.setSelected(false);
            ts_venda_restricoesVenda_i_par_permite_liberar_cli_atraso.setSelected(false);
        }

        if (cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado.getSelectedValue() == 1
                || cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_vista.getSelectedValue() == 1) //Se possível
        {
            ts_venda_restricoesVenda_i_par_permite_liberar_cli_atraso.setSelected(false);
        }

        if (cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado.getSelectedValue() == 2
                || cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_vista.getSelectedValue() == 2) //Não permitir
        {
            ts_venda_restricoesVenda_i_par_permite_liberar_cli_atraso.setSelected(false);
        }

        if (cb_venda_restricoesVenda_i_par_bloqueia_venda_outro_cep.getSelectedValue() == 2) //Não permitir
        {
            ts_venda_restricoesVenda_i_par_libera_cli_cidade.setSelected(false);
        }
        // Runs on every combo change so the days fields follow the on-credit and cash selections.
        controlaLabelBloqueioVendaAtrasado();

        flag = false;
    }

    /**
     * Shows each days field with its labels only while its combo holds 1; any other value hides
     * them and resets the days to 0, so salvar then stores 0 days for that side.
     */
    private void controlaLabelBloqueioVendaAtrasado() {
        if (cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado.getSelectedValue() == 1) //Se possível
        {
            lb_venda_restricoesVenda_bloqueiaPrazoDias1.setVisible(true);
            tf_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_dias_p.setVisible(true);
            lb_venda_restricoesVenda_bloqueiaPrazoDias2.setVisible(true);
        } else {
            lb_venda_restricoesVenda_bloqueiaPrazoDias1.setVisible(false);
            tf_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_dias_p.setValor(0);
            tf_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_dias_p.setVisible(false);
            lb_venda_restricoesVenda_bloqueiaPrazoDias2.setVisible(false);
        }

        if (cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_vista.getSelectedValue() == 1) //Se possível
        {
            lb_venda_restricoesVenda_bloqueiaVistaDias1.setVisible(true);
            tf_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_dias_v.setVisible(true);
            lb_venda_restricoesVenda_bloqueiaVistaDias2.setVisible(true);
        } else {
            lb_venda_restricoesVenda_bloqueiaVistaDias1.setVisible(false);
            tf_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_dias_v.setValor(0);
            tf_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_dias_v.setVisible(false);
            lb_venda_restricoesVenda_bloqueiaVistaDias2.setVisible(false);
        }
    }

    /**
     * Returns null; this form hands back the user code through showAndWaitRetorno instead of a
     * model.
     */
    @Override
    public Model getModelFinal() {
        return null;
    }

    // Lambda bodies of iniciarAccordion: each menu hyperlink and pane header runs its own handler below.
    private void cliqueHlLogin(ActionEvent e) {
        acaoHlLogin(e);
    }

    private void cliqueHlGestaoCompras(ActionEvent e) {
        acaoHlGestaoCompras(e);
    }

    private void cliqueHlGestaoRecebimento(ActionEvent e) {
        acaoHlGestaoRecebimento(e);
    }

    private void cliqueHlAcessos(ActionEvent e) {
        acaoHlAcessos(e);
    }

    private void cliqueHlAcessosRestricoesClientes(ActionEvent e) {
        acaoHlAcessosRestricoesClientes(e);
    }

    private void cliqueHlAcessosRestricoesProdutos(ActionEvent e) {
        acaoHlAcessosRestricoesProdutos(e);
    }

    private void cliqueHlAcessosRestricoesFornecedores(ActionEvent e) {
        acaoHlAcessosRestricoesFornecedores(e);
    }

    private void cliqueHlVendaFrenteCaixa(ActionEvent e) {
        acaoHlVendaFrenteCaixa(e);
    }

    private void cliqueHlVendaPadroes(ActionEvent e) {
        acaoHlVendaPadroes(e);
    }

    private void cliqueHlVendaVendas(ActionEvent e) {
        acaoHlVendaVendas(e);
    }

    private void cliqueHlVendaRecebimentos(ActionEvent e) {
        acaoHlVendaRecebimentos(e);
    }

    private void cliqueHlVendaResult(ActionEvent e) {
        acaoHlVendaResult(e);
    }

    private void cliqueHlVendaRestricoesVenda(ActionEvent e) {
        acaoHlVendaRestricoesVenda(e);
    }

    private void cliqueHlVendaOs(ActionEvent e) {
        acaoHlVendaOs(e);
    }

    private void cliqueHlVendaPedido(ActionEvent e) {
        acaoHlVendaPedido(e);
    }

    private void pressionaTpLogin(MouseEvent event) {
        mouseTpLogin(event);
    }

    private void pressionaTpGestao(MouseEvent event) {
        mouseTpGestao(event);
    }

    private void pressionaTpAcessos(MouseEvent event) {
        mouseTpAcessos(event);
    }

    private void pressionaTpVenda(MouseEvent event) {
        mouseTpVenda(event);
    }

    /**
     * Acts only while the Venda pane is collapsed, and then shows the Frente de Caixa pane; the
     * highlighted link stays as it was.
     */
    private void mouseTpVenda(MouseEvent event) {
        if (!tp_venda.isExpanded()) {
            mostrarPane(pane_venda_frenteCaixa);
        }
    }

    /**
     * Same rule for Acessos: only a press on the collapsed header shows pane_acessos.
     */
    private void mouseTpAcessos(MouseEvent event) {
        if (!tp_acessos.isExpanded()) {
            mostrarPane(pane_acessos);
        }
    }

    /**
     * For Gestão, a press on the collapsed header shows the Compras pane first.
     */
    private void mouseTpGestao(MouseEvent event) {
        if (!tp_gestao.isExpanded()) {
            mostrarPane(pane_gestao_compras);
        }
    }

    /**
     * For Login, a press on the collapsed header shows pane_login again.
     */
    private void mouseTpLogin(MouseEvent event) {
        if (!tp_login.isExpanded()) {
            mostrarPane(pane_login);
        }
    }

    /**
     * Each acaoHl* method pairs a link with its pane: it highlights the link, then shows the pane,
     * which also updates the header text.
     */
    private void acaoHlVendaPedido(ActionEvent e) {
        setHyperlinkSelecionado(hl_venda_pedido);
        mostrarPane(pane_venda_pedido);
    }

    private void acaoHlVendaOs(ActionEvent e) {
        setHyperlinkSelecionado(hl_venda_os);
        mostrarPane(pane_venda_os);
    }

    private void acaoHlVendaRestricoesVenda(ActionEvent e) {
        setHyperlinkSelecionado(hl_venda_restricoesVenda);
        mostrarPane(pane_venda_restricoesVenda);
    }

    private void acaoHlVendaResult(ActionEvent e) {
        setHyperlinkSelecionado(hl_venda_result);
        mostrarPane(pane_venda_result);
    }

    private void acaoHlVendaRecebimentos(ActionEvent e) {
        setHyperlinkSelecionado(hl_venda_recebimentos);
        mostrarPane(pane_venda_recebimentos);
    }

    private void acaoHlVendaVendas(ActionEvent e) {
        setHyperlinkSelecionado(hl_venda_vendas);
        mostrarPane(pane_venda_vendas);
    }

    private void acaoHlVendaPadroes(ActionEvent e) {
        setHyperlinkSelecionado(hl_venda_padroes);
        mostrarPane(pane_venda_padroes);
    }

    private void acaoHlVendaFrenteCaixa(ActionEvent e) {
        setHyperlinkSelecionado(hl_venda_frenteCaixa);
        mostrarPane(pane_venda_frenteCaixa);
    }

    private void acaoHlAcessosRestricoesFornecedores(ActionEvent e) {
        setHyperlinkSelecionado(hl_acessos_restricoesFornecedores);
        mostrarPane(pane_restricoes_fornecedores);
    }

    private void acaoHlAcessosRestricoesProdutos(ActionEvent e) {
        setHyperlinkSelecionado(hl_acessos_restricoesProdutos);
        mostrarPane(pane_restricoes_produtos);
    }

    private void acaoHlAcessosRestricoesClientes(ActionEvent e) {
        setHyperlinkSelecionado(hl_acessos_restricoesClientes);
        mostrarPane(pane_restricoes_clientes);
    }

    private void acaoHlAcessos(ActionEvent e) {
        setHyperlinkSelecionado(hl_acessos);
        mostrarPane(pane_acessos);
    }

    private void acaoHlGestaoRecebimento(ActionEvent e) {
        setHyperlinkSelecionado(hl_gestao_recebimento);
        mostrarPane(pane_gestao_recebimentos);
    }

    private void acaoHlGestaoCompras(ActionEvent e) {
        setHyperlinkSelecionado(hl_gestao_compras);
        mostrarPane(pane_gestao_compras);
    }

    /**
     * Same pairing for Login, which iniciarComponentes also applies at startup.
     */
    private void acaoHlLogin(ActionEvent e) {
        setHyperlinkSelecionado(hl_login);
        mostrarPane(pane_login);
    }
}
