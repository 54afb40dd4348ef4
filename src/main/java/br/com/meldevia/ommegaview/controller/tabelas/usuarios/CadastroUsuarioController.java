package br.com.meldevia.ommegaview.controller.tabelas.usuarios;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomToggleSwitch;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import javafx.fxml.FXML;
import javafx.scene.control.Accordion;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class CadastroUsuarioController extends Controller implements Cadastravel {
    @FXML
    private Accordion accordion;
    @FXML
    private TitledPane tp_login, tp_gestao, tp_acessos, tp_venda;
    @FXML
    private Hyperlink hl_login, hl_gestao_compras, hl_gestao_recebimento, hl_acessos, hl_venda_frenteCaixa, hl_venda_padroes, hl_venda_vendas, hl_venda_recebimentos,
            hl_venda_result, hl_acessos_restricoesClientes, hl_acessos_restricoesProdutos, hl_acessos_restricoesFornecedores;
    @FXML
    private LabelValor<String> lb_descricaoAba;

    @FXML
    private Pane pane_principal;

    @FXML
    private VBox pane_login;

    /**
     * FXMLLoader checks only the raw class when injecting, because generics are erased. A
     * TextFieldValor declared as Integer here but built with another type argument in the FXML is
     * not caught at load time; the mismatch shows up only when the value is read.
     */
    @FXML
    private TextFieldValor<Integer> tf_login_cusuariocod, tf_login_clogempresa;

    @FXML
    private TextFieldValor<String> tf_login_cnomope;

    /**
     * This is a standard JavaFX PasswordField, not one of the typed value fields around it. It
     * masks what is typed, but its text is still read back as a plain String.
     */
    @FXML
    private PasswordField tf_login_csenhausuario;

    @FXML
    private ComboBoxValor<String, String> cb_login_i_par_nivel_usuario, cb_login_clogview;

    @FXML
    private MaterialButton btn_login_selecionaEmpresa;

    @FXML
    private LabelValor<String> lb_login_empresa;

    @FXML
    private CustomToggleSwitch ts_login_i_par_situacao_usuario, ts_login_i_par_permite_atualizar_versao, ts_login_i_tse_imprime_cupom_adicional;

    @FXML
    private AnchorPane pane_gestao_compras;

    @FXML
    private CustomToggleSwitch ts_gestao_compras_incluirNotaGerenciamentoCompras, ts_gestao_compras_alterarNotaGerenciamentoCompras, ts_gestao_compras_excluirNotaGerenciamentoCompras, ts_gestao_compras_baixaPagtoDuplicatasFornecedores;

    @FXML
    private AnchorPane pane_gestao_recebimentos;

    @FXML
    private CustomToggleSwitch ts_gestao_recebimento_alterarDuplicatasClientes, ts_gestao_recebimento_alterarValorPrestacaoAlteracaoDuplicatasClientes, ts_gestao_recebimento_alterarDataPagamentoAlteracaoDuplicatasClientes, ts_gestao_recebimento_estornarDuplicatasClientes;

    @FXML
    private VBox pane_acessos;

    @FXML
    private CustomToggleSwitch ts_acessos_cperaceret, ts_acessos_i_par_permite_acesso_front, ts_acessos_per_man_est, ts_acessos_per_tab_usuario, ts_acessos_i_par_permite_acessar_dups_receber, ts_acessos_i_par_permite_acesso_dup_for,
            ts_acessos_i_par_permite_alteracao_receber, ts_acessos_i_par_permite_baixa_pagar, ts_acessos_i_par_acessa_notas_pre_ret, ts_acessos_compras, ts_acessos_cpermultempr, ts_acessos_cperviewempr, ts_acessos_i_par_permite_ver_rentabilidade;

    @FXML
    private FlowPane pane_restricoes_clientes;

    /**
     * These names are matched character for character against fx:id values. Changing the spelling
     * of one here without the same change in the FXML leaves that switch null.
     */
    @FXML
    private CustomToggleSwitch ts_restricoesClientes_i_par_per_cad_cli, ts_restricoesClientes_i_par_per_alterar_cli, ts_restricoesClientes_i_par_per_excluir_cli, ts_restricoesClientes_i_par_permite_acesso_pasta_cliente, ts_restricoesClientes_permite_agurpar_cliente,
            ts_restricoesClientes_cresblovenda, ts_restricoesClientes_exige_nome_composto, ts_restricoesClientes_exige_endereco, ts_restricoesClientes_exige_telefone, ts_restricoesClientes_exige_cpf,
            ts_restricoesClientes_exige_cnpj, ts_restricoesClientes_i_par_exige_email_cad_cliente, ts_restricoesClientes_exige_data_nasc, ts_restricoesClientes_i_par_exige_indicacao_cliente, ts_restricoesClientes_i_par_exige_tipo_cliente,
            ts_restricoesClientes_i_par_lim_cliente, ts_restricoesClientes_i_par_bloqueia_alt_vendedor_cliente;

    @FXML
    private ComboBoxValor<String, String> cb_restricoesClientes_proibe_cnpj_dupli, cb_restricoesClientes_proibe_cpf_dupli;

    /**
     * The second type argument is Integer here, while the declaration above uses String. Moving a
     * combo box from one declaration to the other changes its generic type, and injection would
     * not report the difference.
     */
    @FXML
    private ComboBoxValor<String, Integer> cb_restricoesClientes_i_par_inicia_situacao_cliente;

    @FXML
    private VBox pane_restricoes_produtos;

    @FXML
    private CustomToggleSwitch ts_restricoesProdutos_i_par_permite_cadastrar_produtos, ts_restricoesProdutos_i_par_permite_cad_preco_qtd_inc_prod, ts_restricoesProdutos_i_par_agrupar_produtos, ts_restricoesProdutos_i_par_exige_linha_cad_produto,
            ts_restricoesProdutos_i_par_exige_marca_cad_produto, ts_restricoesProdutos_i_par_exige_grupo_cad_produto, ts_restricoesProdutos_i_par_exige_depto_cad_produto, ts_restricoesProdutos_i_par_exige_cor_cad_produto,
            ts_restricoesProdutos_i_par_exige_material_cad_produto, ts_restricoesProdutos_i_par_mostra_tabela_custo;

    @FXML
    private TextFieldValor<Integer> tf_restricoesProdutos_i_par_trib_padrao;

    @FXML
    private MaterialButton btn_restricoesProdutos_selecionaTributacao;

    @FXML
    private LabelValor<String> lb_restricoesProdutos_tributacaoPadrao;

    @FXML
    private ComboBoxValor<String, String> cb_restricoesProdutos_i_par_unidade_cad_produto;

    @FXML
    private AnchorPane pane_restricoes_fornecedores;

    @FXML
    private CustomToggleSwitch ts_restricoesFornecedores_i_par_permite_cadastrar_fornecedores;

    @FXML
    private VBox pane_venda_frenteCaixa;

    @FXML
    private CustomToggleSwitch ts_venda_frenteCaixa_cperestnota, ts_venda_frenteCaixa_i_par_permite_gerar_credito, ts_venda_frenteCaixa_i_par_permite_estornar_credito_cliente, ts_venda_frenteCaixa_i_par_permite_ace_prestacoes,
            ts_venda_frenteCaixa_i_par_permite_ace_transacoes_fro, ts_venda_frenteCaixa_cperdatfront, ts_venda_frenteCaixa_cpervertran, ts_venda_frenteCaixa_i_par_permite_acessar_fluxo_outras_datas, ts_venda_frenteCaixa_i_par_acessa_notas_pre_front,
            ts_venda_frenteCaixa_cfintroco, ts_venda_frenteCaixa_i_par_produto_empresa, ts_venda_frenteCaixa_mostra_inativ_lista_precos;

    @FXML
    private ComboBoxValor<String, String> cb_venda_frenteCaixa_i_par_motivo_estorno, cb_venda_frenteCaixa_i_par_tipo_frete_padrao;

    @FXML
    private VBox pane_venda_padroes;

    /**
     * Names such as tf_vendaPadroes_cseruusario must stay exactly as written, because the FXML
     * refers to them by this exact fx:id.
     */
    @FXML
    private TextFieldValor<Integer> tf_vendaPadroes_cvendusuario, tf_vendaPadroes_ccliusuario, tf_vendaPadroes_cseruusario, tf_vendaPadroes_ctranusuario, tf_vendaPadroes_i_par_emissor_padrao_nfce, tf_vendaPadroes_i_par_operacao_venda_tna;

    @FXML
    private MaterialButton btn_vendaPadroes_selecionaVendedor, btn_vendaPadroes_selecionaCliente, btn_vendaPadroes_selecionaEmissor, btn_vendaPadroes_selecionaTransportadora, btn_vendaPadroes_selecionaEmissorNfce, btn_vendaPadroes_selecionaOperacao,
            btn_vendaPadroes_operacoesPermitidas, btn_vendaPadroes_tabelasPrecoPermitidas, btn_vendaPadroes_emissoresPermitidos;

    @FXML
    private LabelValor<String> lb_vendaPadroes_vendedorPadrao, lb_vendaPadroes_clientePadrao, lb_vendaPadroes_emissorPadrao, lb_vendaPadroes_transportadoraPadrao, lb_vendaPadroes_emissorPadraoNfce, lb_vendaPadroes_operacaoPadrao;

    @FXML
    private ComboBoxValor<String, String> cb_vendaPadroes_i_par_seleciona_cliente_inicio_venda, cb_vendaPadroes_i_par_seleciona_tela_padroes_inicio_venda, cb_vendaPadroes_i_par_seleciona_vendedor_inicio_venda;

    @FXML
    private FlowPane pane_venda_vendas;

    @FXML
    private CustomToggleSwitch ts_venda_vendas_per_alt_vendedor, ts_venda_vendas_i_par_mostra_conclusao, ts_venda_vendas_i_par_alt_preco_produto_venda, ts_venda_vendas_cperaltvencto, ts_venda_vendas_i_par_lib_est_neg, ts_venda_vendas_i_par_perm_cond_pagto, ts_venda_vendas_i_par_permite_utilizar_credito_venda,
            ts_venda_vendas_i_par_utiliza_desc_item, ts_venda_vendas_i_par_permite_canc_cf, ts_venda_vendas_i_par_permite_canc_item_cf, ts_venda_vendas_i_par_nao_vende_minimo, ts_venda_vendas_i_par_bloqueia_alt_juros,
            ts_venda_vendas_bloqueiaEstornoComDataVendaAnterior;

    /**
     * These three fields are declared with Double, unlike the Integer fields for counts and days
     * below. Because of erasure, the type argument used when the control is built in the FXML
     * decides what it actually holds.
     */
    @FXML
    private TextFieldValor<Double> tf_venda_vendas_i_par_desconto_maximo_item, tf_venda_vendas_cperdesvenda, tf_venda_vendas_per_max_dacr;

    @FXML
    private ComboBoxValor<String, Integer> cb_venda_vendas_i_par_tecla_fechamento_tr1, cb_venda_vendas_i_par_exige_motivo_canc_item_cf, cb_venda_vendas_i_par_exige_motivo_desconto_item_cf, cb_venda_vendas_i_par_exige_motivo_desconto_cf, cb_venda_vendas_i_par_exige_motivo_canc_cf, cb_venda_vendas_i_par_exige_motivo_liberacao_a_prazo_cf,
            cb_venda_vendas_i_par_rg_presente;

    @FXML
    private TextFieldValor<Integer> tf_venda_vendas_i_par_numero_max_parcelas, tf_venda_vendas_i_par_dias_max_entre_parcelas, tf_venda_vendas_i_par_dias_max_primeira_parcela;

    @FXML
    private ComboBoxValor<String, String> cb_venda_vendas_i_par_qtd_val_cod_barra, cb_venda_vendas_cqtdcod, cb_venda_vendas_tabelaPreco;

    @FXML
    private VBox pane_venda_recebimentos;

    @FXML
    private CustomToggleSwitch ts_vendaRecebimentos_per_alt_dat_baixa_prest, ts_vendaRecebimentos_i_par_per_alterar_obs_dupli, ts_vendaRecebimentos_cperestbaixa, ts_vendaRecebimentos_i_par_visua_recebimento;

    @FXML
    private TextFieldValor<String> tf_vendaRecebimentos_s_par_emp_visua_receber;

    @FXML
    private MaterialButton btn_vendaRecebimentos_selecionaEmpresa;

    /**
     * These share the Double declaration with the limits under vendas, so the same erasure rule
     * applies. The FXML side must agree on the type argument, or reading the value fails later
     * rather than at load.
     */
    @FXML
    private TextFieldValor<Double> tf_vendaRecebimentos_per_max_drec, tf_vendaRecebimentos_per_max_dmul;

}
