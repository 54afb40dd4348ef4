package br.com.meldevia.ommegaview.controller.tabelas.usuarios;

import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.mkcode.models.Mdl_Col_tseriesnf;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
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
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.util.ArrayList;
import javafx.fxml.FXML;
import javafx.scene.control.PasswordField;

public class CadastroUsuarioController extends Controller implements Cadastravel {
    
    @FXML private TextFieldValor<Integer> tf_login_cusuariocod;
    @FXML private TextFieldValor<String> tf_login_cnomope;
    @FXML private PasswordField tf_login_csenhausuario;
    @FXML private ComboBoxValor<String, String> cb_login_i_par_nivel_usuario;
    @FXML private TextFieldValor<Integer> tf_login_clogempresa;
    @FXML private ComboBoxValor<String, String> cb_login_clogview;
    @FXML private CustomToggleSwitch ts_login_i_par_situacao_usuario;
    @FXML private CustomToggleSwitch ts_login_i_par_permite_atualizar_versao;
    @FXML private CustomToggleSwitch ts_login_i_tse_imprime_cupom_adicional;
    
    @FXML private CustomToggleSwitch ts_gestao_compras_incluirNotaGerenciamentoCompras;
    @FXML private CustomToggleSwitch ts_gestao_compras_alterarNotaGerenciamentoCompras;
    @FXML private CustomToggleSwitch ts_gestao_compras_excluirNotaGerenciamentoCompras;
    @FXML private CustomToggleSwitch ts_gestao_compras_baixaPagtoDuplicatasFornecedores;
    
    @FXML private CustomToggleSwitch ts_gestao_recebimento_alterarDuplicatasClientes;
    @FXML private CustomToggleSwitch ts_gestao_recebimento_alterarValorPrestacaoAlteracaoDuplicatasClientes;
    @FXML private CustomToggleSwitch ts_gestao_recebimento_alterarDataPagamentoAlteracaoDuplicatasClientes;
    @FXML private CustomToggleSwitch ts_gestao_recebimento_estornarDuplicatasClientes;
    
    @FXML private CustomToggleSwitch ts_acessos_cperaceret;
    @FXML private CustomToggleSwitch ts_acessos_i_par_permite_acesso_front;
    @FXML private CustomToggleSwitch ts_acessos_per_man_est;
    @FXML private CustomToggleSwitch ts_acessos_per_tab_usuario;
    @FXML private CustomToggleSwitch ts_acessos_i_par_permite_acessar_dups_receber;
    @FXML private CustomToggleSwitch ts_acessos_i_par_permite_acesso_dup_for;
    @FXML private CustomToggleSwitch ts_acessos_i_par_acessa_notas_pre_ret;
    @FXML private CustomToggleSwitch ts_acessos_compras;
    @FXML private CustomToggleSwitch ts_acessos_cpermultempr;
    @FXML private CustomToggleSwitch ts_acessos_cperviewempr;
    @FXML private CustomToggleSwitch ts_acessos_i_par_permite_ver_rentabilidade;
    
    @FXML private CustomToggleSwitch ts_restricoesClientes_i_par_per_cad_cli;
    @FXML private CustomToggleSwitch ts_restricoesClientes_i_par_per_alterar_cli;
    @FXML private CustomToggleSwitch ts_restricoesClientes_i_par_per_excluir_cli;
    @FXML private CustomToggleSwitch ts_restricoesClientes_i_par_permite_acesso_pasta_cliente;
    @FXML private CustomToggleSwitch ts_restricoesClientes_permite_agurpar_cliente;
    
    @FXML private CustomToggleSwitch ts_restricoesClientes_cresblovenda;
    @FXML private ComboBoxValor<String, String> cb_restricoesClientes_proibe_cnpj_dupli;
    @FXML private ComboBoxValor<String, String> cb_restricoesClientes_proibe_cpf_dupli;
    @FXML private ComboBoxValor<String, Integer> cb_restricoesClientes_i_par_inicia_situacao_cliente;
    @FXML private CustomToggleSwitch ts_restricoesClientes_exige_nome_composto;
    @FXML private CustomToggleSwitch ts_restricoesClientes_exige_endereco;
    @FXML private CustomToggleSwitch ts_restricoesClientes_exige_telefone;
    @FXML private CustomToggleSwitch ts_restricoesClientes_exige_cpf;
    @FXML private CustomToggleSwitch ts_restricoesClientes_exige_cnpj;
    @FXML private CustomToggleSwitch ts_restricoesClientes_i_par_exige_email_cad_cliente;
    @FXML private CustomToggleSwitch ts_restricoesClientes_exige_data_nasc;
    @FXML private CustomToggleSwitch ts_restricoesClientes_i_par_exige_indicacao_cliente;
    @FXML private CustomToggleSwitch ts_restricoesClientes_i_par_exige_tipo_cliente;
    
    @FXML private CustomToggleSwitch ts_restricoesClientes_i_par_lim_cliente;
    @FXML private CustomToggleSwitch ts_restricoesClientes_i_par_bloqueia_alt_vendedor_cliente;
    
    
    @FXML private CustomToggleSwitch ts_vendaResult_cpervermov;
    
    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        if (codigo == 0) {
            isInsert = true;

            cb_login_i_par_nivel_usuario.getSelectionModel().select(ItemComboboxNivelUsuario.Administrador);
            cb_login_clogview.getSelectionModel().select(ItemComboboxLoginView.Todas);

            cb_restricoesClientes_proibe_cnpj_dupli.getSelectionModel().select(ItemComboboxPermiteProibeAvisa.Permite);
            cb_restricoesClientes_proibe_cpf_dupli.getSelectionModel().select(ItemComboboxPermiteProibeAvisa.Permite);

            cb_restricoesClientes_i_par_inicia_situacao_cliente.getSelectionModel().select(ItemComboboxPesquisaAtivoInativoTodos.Todos);
            
            this.cb_restricoesProdutos_i_par_unidade_cad_produto.getSelectionModel().selectFirst();
            
            this.cb_venda_frenteCaixa_i_par_motivo_estorno.getSelectionModel().select(ItemComboboxMotivoEstorno.Exige);
            this.cb_venda_frenteCaixa_i_par_tipo_frete_padrao.getSelectionModel().select(ItemComboboxTipoFrete.Sem_Frete);
            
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
            
            this.cb_venda_vendas_casasDecimaisValorUnit.selectValue(2);
            this.cb_venda_vendas_casasDecimaisQuantidadeProd.selectValue(3);
            
            this.listaOperacoesPermitidasFinal = new ArrayList<>();
            this.listaEmissoresPermitidosFinal = new ArrayList<>();
            
            atualizaComboBoxTabelaPreco();

        } else {
            isInsert = false;

            Dao_Select selectUsuario = new Dao_Select(Mdl_Tables.parametros);
            selectUsuario.addWhere(null, Mdl_Col_parametros.cusuariocod, Tipo_Operacao.IGUAL, codigo);
            codRetorno = codigo;
            try {
                usuarioInicial = (Model) selectUsuario.select(new Mdl_Col[]{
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
                
                emissor_padrao_nfce = usuarioInicial.getInteger(Mdl_Col_parametros.i_par_emissor_padrao_nfce);

            } catch (NoQueryException ex) {
                MensagemConfirmacaoController.criar(getStage())
                        .setIcone(TipoIcone.ERRO)
                        .showAndWait("Erro ao selecionar usuario.", ex);
                return 0;
            }
            
            if(emissor_padrao_nfce != 0){
                Dao_Select selectTse = new Dao_Select(Mdl_Tables.tseriesnf);
                selectTse.addWhere(null, Mdl_Col_tseriesnf.cserserie, Tipo_Operacao.IGUAL, emissor_padrao_nfce);
                try {
                    tseriesnf_inicial = ((Model) selectTse.select(new Mdl_Col[]{Mdl_Col_tseriesnf.i_tse_imprime_cupom_adicional}).get(0)).getInteger(Mdl_Col_tseriesnf.i_tse_imprime_cupom_adicional);
                } catch (NoQueryException ex) {
                    MensagemConfirmacaoController.criar(getStage())
                            .showAndWait(ex);
                    return 0;
                }
            }
            
            tf_login_cusuariocod.setValor(usuarioInicial.getInteger(Mdl_Col_parametros.cusuariocod));
            tf_login_cnomope.setValor(usuarioInicial.get(Mdl_Col_parametros.cnomope));
            tf_login_csenhausuario.setText(usuarioInicial.get(Mdl_Col_parametros.csenhausuario));

            tf_login_clogempresa.setValor(usuarioInicial.getInteger(Mdl_Col_parametros.clogempresa));
            tf_login_clogempresa.getChamaBanco();
            cb_login_i_par_nivel_usuario.selectValue(usuarioInicial.get(Mdl_Col_parametros.i_par_nivel_usuario));

            if (usuarioInicial.getInteger(Mdl_Col_parametros.clogempresa) == usuarioInicial.getInteger(Mdl_Col_parametros.clogview)) {
                cb_login_clogview.getSelectionModel().select(ItemComboboxLoginView.Empresa_Cadastro);
            } else {
                cb_login_clogview.getSelectionModel().select(ItemComboboxLoginView.Todas);
            }
            ts_login_i_par_situacao_usuario.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_situacao_usuario) == 1);
            ts_login_i_par_permite_atualizar_versao.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_permite_atualizar_versao) == 1);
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
            this.cb_restricoesProdutos_i_par_unidade_cad_produto.selectKey(usuarioInicial.get(Mdl_Col_parametros.i_par_unidade_cad_produto));
            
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
            this.tf_vendaPadroes_i_par_emissor_padrao_nfce.setValor(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_emissor_padrao_nfce));
            this.tf_vendaPadroes_i_par_emissor_padrao_nfce.getChamaBanco();
            this.tf_vendaPadroes_i_par_operacao_venda_tna.setValor(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_operacao_venda_tna));
            this.tf_vendaPadroes_i_par_operacao_venda_tna.getChamaBanco();
            
            this.cb_vendaPadroes_i_par_seleciona_cliente_inicio_venda.getSelectionModel().select(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_seleciona_cliente_inicio_venda));
            this.cb_vendaPadroes_i_par_seleciona_tela_padroes_inicio_venda.getSelectionModel().select(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_seleciona_tela_padroes_inicio_venda));
            this.cb_vendaPadroes_i_par_seleciona_vendedor_inicio_venda.getSelectionModel().select(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_seleciona_vendedor_inicio_venda));
            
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
            ts_venda_vendas_bloqueiaEstornoComDataVendaAnterior.setSelected(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_nao_muda_emi_pv) == 1);
            this.cb_venda_vendas_i_par_tecla_fechamento_tr1.selectValue(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_tecla_fechamento_tr1));
            
            this.cb_venda_vendas_i_par_exige_motivo_canc_item_cf.selectValue(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_exige_motivo_canc_item_cf));
            this.cb_venda_vendas_i_par_exige_motivo_desconto_item_cf.selectValue(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_exige_motivo_desconto_item_cf));
            this.cb_venda_vendas_i_par_exige_motivo_desconto_cf.selectValue(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_exige_motivo_desconto_cf));
            this.cb_venda_vendas_i_par_exige_motivo_canc_cf.selectValue(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_exige_motivo_canc_cf));
            this.cb_venda_vendas_i_par_exige_motivo_liberacao_a_prazo_cf.selectValue(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_exige_motivo_liberacao_a_prazo_cf));

            this.cb_venda_vendas_i_par_rg_presente.selectValue(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_rg_presente));
            this.cb_venda_vendas_casasDecimaisQuantidadeProd.selectValue(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_qtd_casas_qtd_venda));
            this.cb_venda_vendas_casasDecimaisValorUnit.selectValue(usuarioInicial.getInteger(Mdl_Col_parametros.i_par_casas_deci_venda));
            if(usuarioInicial.get(Mdl_Col_parametros.i_par_qtd_val_cod_barra) != null && !usuarioInicial.get(Mdl_Col_parametros.i_par_qtd_val_cod_barra).isEmpty()){
                this.cb_venda_vendas_i_par_qtd_val_cod_barra.selectValue(usuarioInicial.get(Mdl_Col_parametros.i_par_qtd_val_cod_barra));
            }else{
                this.cb_venda_vendas_i_par_qtd_val_cod_barra.getSelectionModel().select(ItemComboboxQtdValor.Valor);
            }
            if(usuarioInicial.get(Mdl_Col_parametros.cqtdcod) != null && !usuarioInicial.get(Mdl_Col_parametros.cqtdcod).isEmpty()){
                this.cb_venda_vendas_cqtdcod.selectValue(usuarioInicial.get(Mdl_Col_parametros.cqtdcod));
            }else{
                this.cb_venda_vendas_cqtdcod.getSelectionModel().select(ItemComboboxQtdCodigo.Codigo);
            }
            
            
            atualizaComboBoxTabelaPreco();
            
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
            this.tf_vendaRecebimentos_s_par_emp_visua_receber.setValor(usuarioInicial.get(Mdl_Col_parametros.s_par_emp_visua_receber));
            this.tf_vendaRecebimentos_per_max_drec.setValor(usuarioInicial.getDouble(Mdl_Col_parametros.per_max_drec));
            this.tf_vendaRecebimentos_per_max_dmul.setValor(usuarioInicial.getDouble(Mdl_Col_parametros.per_max_dmul));
            this.tf_vendaRecebimentos_per_max_dcor.setValor(usuarioInicial.getDouble(Mdl_Col_parametros.per_max_dcor));
            this.tf_vendaRecebimentos_per_max_djur.setValor(usuarioInicial.getDouble(Mdl_Col_parametros.per_max_djur));
            
            
            
            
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
        super.showAndWait();
        return codRetorno;      
    }
}
