/*
 * Names each global setting the application keeps, and for most of them records which database
 * table and column the value comes from. Constants tied to the parametros, tempresa or tlicenca
 * table carry that table and column pair, while the rest carry null for both. Callers read the
 * pair through getTabela and getColuna. temPermissao checks a permission by fetching the stored
 * integer for the constant through Globais.getInteger and comparing it with the constant's
 * expected value, which is 0 unless a third constructor argument sets another.
 */
package br.com.meldevia.ommegaview.core.globais;

import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Col_tlicenca;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.modelo.Mdl_Col;

import static br.com.meldevia.mkcode.models.Mdl_Tables.parametros;
import static br.com.meldevia.mkcode.models.Mdl_Tables.tempresa;
import static br.com.meldevia.mkcode.models.Mdl_Tables.tlicenca;

/**
 * Declaration order fixes each constant's ordinal and the order of values(), so inserting a
 * constant in the middle shifts the ordinal of every constant after it; the grouping by table
 * comes only from position and comments, and no code checks it.
 */
public enum Glo {

    //Constantes Globais de Conexao
    BANCO,
    /**
     * BANCO and SERVIDOR use the no-argument constructor, so getTabela and getColuna return null
     * for them and temPermissao compares against 0.
     */
    SERVIDOR,
    /**
     * Each constant from here passes the parametros table and one of its columns; with the
     * two-argument constructor the expected value is 0, so temPermissao is true only when the
     * stored integer is 0.
     */
    OPERADOR(parametros, Mdl_Col_parametros.cusuariocod),
    USUARIO(parametros, Mdl_Col_parametros.cnomope),
    clogview(parametros, Mdl_Col_parametros.clogview),  

    //Configurações Especificas de Vendas
    NAT_COMPRA(parametros, Mdl_Col_parametros.i_par_operacao_compra_tna),
    CLI_PADRA(parametros, Mdl_Col_parametros.ccliusuario),
    VEN_PADRA(parametros, Mdl_Col_parametros.cvendusuario),
    Nat_Padrao( parametros, Mdl_Col_parametros.i_par_operacao_venda_tna),
    /**
     * Points at the same column as cseruusario further down, so both constants return the same
     * table and column from their getters.
     */
    EMISSOR_PADRAO(parametros, Mdl_Col_parametros.cseruusario),
    TAB_PRE_PADRAO(parametros, Mdl_Col_parametros.tab_preco_padrao),
    i_par_seleciona_cliente_inicio_venda(parametros, Mdl_Col_parametros.i_par_seleciona_cliente_inicio_venda),
    i_par_seleciona_tela_padroes_inicio_venda(parametros, Mdl_Col_parametros.i_par_seleciona_tela_padroes_inicio_venda),
    i_par_seleciona_vendedor_inicio_venda(parametros, Mdl_Col_parametros.i_par_seleciona_vendedor_inicio_venda),     
    
    i_par_exige_linha_cad_produto(parametros, Mdl_Col_parametros.i_par_exige_linha_cad_produto),
    i_par_exige_marca_cad_produto(parametros,  Mdl_Col_parametros.i_par_exige_marca_cad_produto),
    i_par_exige_grupo_cad_produto(parametros,  Mdl_Col_parametros.i_par_exige_grupo_cad_produto),
    i_par_exige_depto_cad_produto(parametros,  Mdl_Col_parametros.i_par_exige_depto_cad_produto),
    i_par_exige_cor_cad_produto(parametros,    Mdl_Col_parametros.i_par_exige_cor_cad_produto),
    i_par_exige_material_cad_produto(parametros,   Mdl_Col_parametros.i_par_exige_material_cad_produto),
    exige_endereco(parametros, Mdl_Col_parametros.exige_endereco),
    exige_telefone(parametros,  Mdl_Col_parametros.exige_telefone),
    exige_nome_composto(parametros, Mdl_Col_parametros.exige_nome_composto),
    exige_data_nasc(parametros, Mdl_Col_parametros.exige_data_nasc),
    proibe_cpf_dupli(parametros, Mdl_Col_parametros.proibe_cpf_dupli),
    proibe_cnpj_dupli(parametros,   Mdl_Col_parametros.proibe_cnpj_dupli),
    exige_cpf(parametros,   Mdl_Col_parametros.exige_cpf),
    exige_CNPJ(parametros,   Mdl_Col_parametros.exige_cnpj),
    i_par_exige_tipo_cliente(parametros,  Mdl_Col_parametros.i_par_exige_tipo_cliente),
    i_par_exige_indicacao_cliente(parametros, Mdl_Col_parametros.i_par_exige_indicacao_cliente),
    i_par_exige_email_cad_cliente(parametros, Mdl_Col_parametros.i_par_exige_email_cad_cliente),    
    RES_BLO(parametros, Mdl_Col_parametros.cresblovenda),    
    i_par_lim_cliente(parametros,    Mdl_Col_parametros.i_par_lim_cliente),
    i_par_per_cad_cli(parametros, Mdl_Col_parametros.i_par_per_cad_cli),
    i_par_per_alterar_cli(parametros, Mdl_Col_parametros.i_par_per_alterar_cli),
    i_par_per_excluir_cli(parametros, Mdl_Col_parametros.i_par_per_excluir_cli),    
    /**
     * GCEMP and GNEMP sit among the parametros entries but take no arguments, so their table and
     * column are null despite their position.
     */
    GCEMP,
    GNEMP,
    CPerViewEmpr(parametros,   Mdl_Col_parametros.cperviewempr),
    CPerMultEmpr(parametros, Mdl_Col_parametros.cpermultempr),  
    
    i_par_extrato_produto_mes(parametros,  Mdl_Col_parametros.i_par_extrato_produto_mes), 
    PER_MAN(parametros, Mdl_Col_parametros.per_man_est),
    i_par_permite_remarcao(parametros, Mdl_Col_parametros.i_par_permite_remarcao),    
    i_par_permite_baixa_pagar(parametros, Mdl_Col_parametros.i_par_permite_baixa_pagar),
    TECLA_ATALHO_FECHAMENTO_RAPIDO(parametros, Mdl_Col_parametros.i_par_tecla_fechamento_tr1),    
    MAX_DESC(parametros,   Mdl_Col_parametros.cperdesvenda),
    MAX_DACR(parametros,    Mdl_Col_parametros.per_max_dacr),
    i_par_desconto_maximo_item(parametros, Mdl_Col_parametros.i_par_desconto_maximo_item),    
    i_par_permite_canc_item_pedido(parametros, Mdl_Col_parametros.i_par_permite_canc_item_pedido),    
    i_par_permite_carrega_pedido(parametros, Mdl_Col_parametros.i_par_permite_carrega_pedido),    
    MSG_PADRAO(parametros,   Mdl_Col_parametros.cmsgusuario),
    MSG_BOLETO(parametros,   Mdl_Col_parametros.cmsgboleto),
    TRANSP(parametros,   Mdl_Col_parametros.ctranusuario),    
    i_par_emissor_padrao_nfce(parametros, Mdl_Col_parametros.i_par_emissor_padrao_nfce),
    cseruusario(parametros,   Mdl_Col_parametros.cseruusario),    
    i_par_aplica_desconto_cliente(parametros,  Mdl_Col_parametros.i_par_aplica_desconto_cliente),    
    COD_QTD(parametros,   Mdl_Col_parametros.cqtdcod),
    i_par_qtd_val_cod_barra(parametros, Mdl_Col_parametros.i_par_qtd_val_cod_barra),    
    i_par_utiliza_desc_item(parametros,  Mdl_Col_parametros.i_par_utiliza_desc_item),    
    i_par_descricao_imp_cupom(parametros, Mdl_Col_parametros.i_par_descricao_imp_cupom),    
    i_par_casas_deci_venda(parametros, Mdl_Col_parametros.i_par_casas_deci_venda),
    i_par_qtd_casas_qtd_venda(parametros, Mdl_Col_parametros.i_par_qtd_casas_qtd_venda),    
    i_par_alt_preco_produto_venda(parametros,  Mdl_Col_parametros.i_par_alt_preco_produto_venda),
    /**
     * This constant's name differs from its column i_par_altera_desc_produto_venda, so the column
     * cannot be derived from name(); getColuna is the only link.
     */
    i_alt_desc_produto_venda(parametros, Mdl_Col_parametros.i_par_altera_desc_produto_venda),
    i_par_mostra_conclusao(parametros, Mdl_Col_parametros.i_par_mostra_conclusao),
    i_par_mostra_tabela_custo(parametros, Mdl_Col_parametros.i_par_mostra_tabela_custo),
    i_par_permite_ver_rentabilidade(parametros, Mdl_Col_parametros.i_par_permite_ver_rentabilidade),
    i_par_bloqueia_desc_item_promo(parametros, Mdl_Col_parametros.i_par_bloqueia_desc_item_promo),
    i_par_nao_vende_minimo(parametros, Mdl_Col_parametros.i_par_nao_vende_minimo),
    i_par_nao_muda_emi_pv(parametros, Mdl_Col_parametros.i_par_nao_muda_emi_pv),
    i_par_lib_vda_est_negativo(parametros, Mdl_Col_parametros.i_par_lib_est_neg),
    i_par_perm_cond_pagto(parametros,  Mdl_Col_parametros.i_par_perm_cond_pagto),
    i_par_cta_dest_fpgto(parametros, Mdl_Col_parametros.i_par_cta_dest_fpgto),
    /**
     * Shares column i_par_cta_dest_fpgto with the constant just above; the two differ only in name
     * and ordinal, and temPermissao gives the same answer for both only if Globais.getInteger
     * returns the same value for each.
     */
    CTA_DES_FPGTO(parametros,   Mdl_Col_parametros.i_par_cta_dest_fpgto),    
    i_par_favorecido_troco(parametros, Mdl_Col_parametros.i_par_favorecido_troco),
    GF_AVI_DIN(parametros,  Mdl_Col_parametros.f_avi_din),
    SAL_ANT(parametros,   Mdl_Col_parametros.csalantfluxo),
    i_par_cta_visualiza_front(parametros, Mdl_Col_parametros.i_par_cta_visualiza_front),
    
    
     
    clogempresa(parametros, Mdl_Col_parametros.clogempresa),
    /**
     * No table or column is given here, so getColuna returns null for this constant even though
     * its neighbours read from parametros.
     */
    cta_padrao_front,
    
    ACE_FLUX(parametros,  Mdl_Col_parametros.per_ace_flu_front),
    i_par_permite_selec_usu_flu(parametros, Mdl_Col_parametros.i_par_permite_selec_usu_flu),
    i_par_permite_acessar_fluxo_outras_datas(parametros, Mdl_Col_parametros.i_par_permite_acessar_fluxo_outras_datas),
    vis_movi_front(parametros,  Mdl_Col_parametros.vis_movi_front),
    i_par_per_alterar_obs_dupli(parametros, Mdl_Col_parametros.i_par_per_alterar_obs_dupli),    
    /**
     * CTA_SAIDA and the FAV_SAI entries use short names unrelated to their columns cctavenresult,
     * cfjdupven, cfddupven and cfdupven; go by getColuna, not by the name.
     */
    CTA_SAIDA(parametros,   Mdl_Col_parametros.cctavenresult),
    FAV_SAIJU(parametros,  Mdl_Col_parametros.cfjdupven),
    FAV_SAIDE(parametros,  Mdl_Col_parametros.cfddupven),
    FAV_SAIDU(parametros,  Mdl_Col_parametros.cfdupven),
     i_par_autentica_baixa(parametros, Mdl_Col_parametros.i_par_autentica_baixa),
    i_par_visua_recebimento(parametros, Mdl_Col_parametros.i_par_visua_recebimento),
    f_rec_cred(parametros, Mdl_Col_parametros.f_rec_cre),
    i_par_bai_rap_formas_pgto(parametros, Mdl_Col_parametros.i_par_bai_rap_formas_pgto),
    GF_REC_DIN(parametros,  Mdl_Col_parametros.f_rec_din),
    DIR_TRO(parametros,   Mdl_Col_parametros.cfintroco),
    i_par_permite_ver_todas_contas(parametros, Mdl_Col_parametros.i_par_permite_ver_todas_contas),
    per_alt_dat_baixa_prest(parametros, Mdl_Col_parametros.per_alt_dat_baixa_prest),    
    MAX_DJUR(parametros,   Mdl_Col_parametros.per_max_djur),
    MAX_Dmul(parametros,  Mdl_Col_parametros.per_max_dmul),
    MAX_DCOR(parametros,  Mdl_Col_parametros.per_max_dcor),
    MAX_DREC(parametros,  Mdl_Col_parametros.per_max_drec),
    i_par_tipo_frete_padrao(parametros, Mdl_Col_parametros.i_par_tipo_frete_padrao),
    ver_flu(parametros,   Mdl_Col_parametros.cpervermov),
    i_par_nivel_usuario(parametros, Mdl_Col_parametros.i_par_nivel_usuario),    
    PER_DTF(parametros,   Mdl_Col_parametros.cperdatfront),
    VER_TUD(parametros,   Mdl_Col_parametros.cpervertran),
    i_par_motivo_estorno(parametros, Mdl_Col_parametros.i_par_motivo_estorno),
    PER_ESN(parametros,  Mdl_Col_parametros.cperestnota),
    PER_ESB(parametros,  Mdl_Col_parametros.cperestbaixa),
    I_PAR_PERMITE_ACE_TRANSACOES_FRO(parametros, Mdl_Col_parametros.i_par_permite_ace_transacoes_fro),
    i_par_permite_cadastrar_produtos(parametros, Mdl_Col_parametros.i_par_permite_cadastrar_produtos),
    i_par_permite_ace_prestacoes(parametros, Mdl_Col_parametros.i_par_permite_ace_prestacoes),
    per_alt_vendedor(parametros,  Mdl_Col_parametros.per_alt_vendedor),    
    i_par_permite_canc_pedido(parametros, Mdl_Col_parametros.i_par_permite_canc_pedido),    
    i_par_exige_motivo_canc_pedido(parametros, Mdl_Col_parametros.i_par_exige_motivo_canc_pedido),
    
    per_tab_usuario(parametros,   Mdl_Col_parametros.per_tab_usuario),
    i_par_unidade_cad_produto(parametros, Mdl_Col_parametros.i_par_unidade_cad_produto),   
    i_par_trib_padrao(parametros, Mdl_Col_parametros.i_par_trib_padrao),    
      
    i_par_bloqueia_data_baixa(parametros,   Mdl_Col_parametros.i_par_bloqueia_data_baixa),
    n_par_perc_desc_recebimento_retaguarda(parametros,  Mdl_Col_parametros.n_par_perc_desc_recebimento_retaguarda),
    i_par_permite_alteracao_receber(parametros,  Mdl_Col_parametros.i_par_permite_alteracao_receber),
    i_par_altera_valor_prest_retaguarda(parametros,  Mdl_Col_parametros.i_par_altera_valor_prest_retaguarda),
    i_par_permite_acessar_dups_receber(parametros,  Mdl_Col_parametros.i_par_permite_acessar_dups_receber),
    i_par_permite_acesso_dup_for(parametros,  Mdl_Col_parametros.i_par_permite_acesso_dup_for),
    i_par_permite_cadastrar_fornecedores(parametros,  Mdl_Col_parametros.i_par_permite_cadastrar_fornecedores),
    i_par_favo_vale_compra(parametros,  Mdl_Col_parametros.i_par_favo_vale_compra),
    i_par_permite_acessar_compras(parametros,  Mdl_Col_parametros.i_par_permite_acessar_compras),
    i_par_permite_cad_preco_qtd_inc_prod(parametros,  Mdl_Col_parametros.i_par_permite_cad_preco_qtd_inc_prod),
    i_par_acessa_notas_pre_ret(parametros,  Mdl_Col_parametros.i_par_acessa_notas_pre_ret),
    permite_agurpar_cliente(parametros,   Mdl_Col_parametros.permite_agurpar_cliente),    
    i_par_agrupar_produtos(parametros,  Mdl_Col_parametros.i_par_agrupar_produtos),
    
    PERMITE_INCLUIR_NOTA(parametros, Mdl_Col_parametros.i_par_permite_inc_nf_ent),
    PERMITE_ALTERAR_NOTA(parametros, Mdl_Col_parametros.i_par_permite_alt_nf_ent),
    PERMITE_EXCLUIR_NOTA(parametros, Mdl_Col_parametros.i_par_permite_exc_nf_ent),
    PERMITE_ESTORNO_DUPLICATAS_CLIENTES(parametros,   Mdl_Col_parametros.i_par_estorno_baixa_retaguarda),    
    /**
     * The only constant built with the three-argument constructor: temPermissao is true only when
     * Globais.getInteger returns 1 for it, so a stored 1 gives true and a stored 0 gives false,
     * the opposite reading of 0 from every other constant.
     */
    PERMITIR_VENDA_CREDITO_CLIENTE(parametros,   Mdl_Col_parametros.i_par_permite_utilizar_credito_venda, 1),
    i_par_produto_empresa(parametros,  Mdl_Col_parametros.i_par_produto_empresa),
    
    mostra_inativ_lista_precos(parametros, Mdl_Col_parametros.mostra_inativ_lista_precos),

    //Permissões Pré Venda
    NUMERO_MAXIMO_PARCELAS(parametros,   Mdl_Col_parametros.i_par_numero_max_parcelas),
    NUMERO_MAXIMO_DIAS_ENTRE_PARCELAS(parametros,   Mdl_Col_parametros.i_par_dias_max_entre_parcelas),
    NUMERO_MAXIMO_DIAS_PRIMEIRA_PARCELA(parametros,   Mdl_Col_parametros.i_par_dias_max_primeira_parcela),
    BLOQUEAR_ALTERACAO_JUROS_A_PRAZO(parametros,  Mdl_Col_parametros.i_par_bloqueia_alt_juros),
    PERMITE_FATURAR_OS(parametros,  Mdl_Col_parametros.i_par_permit_fatura_os),
    PERMITE_ATUALIZAR_VERSAO(parametros,   Mdl_Col_parametros.i_par_permite_atualizar_versao),
    i_par_rg_presente(parametros,   Mdl_Col_parametros.i_par_rg_presente),
    

//Empresa
    /**
     * Dados empresa dos clientes
     */
    COD_EMPR(tempresa, Mdl_Col_tempresa.ccodempresa),
    /**
     * COD_EMPR through COD_CONTADOR all take the tempresa table, so getTabela returns tempresa for
     * each of them.
     */
    EMPRESA(tempresa,  Mdl_Col_tempresa.cfanempresa),
    RAZAO_SOCIAL(tempresa, Mdl_Col_tempresa.crazempresa),
    INSCRICAO_ESTADUAL(tempresa, Mdl_Col_tempresa.cinsempresa),
    CNPJ(tempresa, Mdl_Col_tempresa.ccnpjempresa),
    i_tem_tipo_empresa(tempresa,  Mdl_Col_tempresa.i_tem_tipo_empresa),    
    s_tem_sequencia_busca_produto(tempresa,  Mdl_Col_tempresa.s_tem_sequencia_busca_produto),
    s_tem_descricao_tabela1(tempresa,  Mdl_Col_tempresa.s_tem_descricao_tabela1),
    s_tem_descricao_tabela2(tempresa,  Mdl_Col_tempresa.s_tem_descricao_tabela2),
    s_tem_descricao_tabela3(tempresa,  Mdl_Col_tempresa.s_tem_descricao_tabela3),
    s_tem_descricao_tabela4(tempresa,  Mdl_Col_tempresa.s_tem_descricao_tabela4),
    s_tem_descricao_tabela5(tempresa,  Mdl_Col_tempresa.s_tem_descricao_tabela5),
    s_tem_descricao_tabela6(tempresa,  Mdl_Col_tempresa.s_tem_descricao_tabela6),
    s_tem_descricao_tabela7(tempresa,  Mdl_Col_tempresa.s_tem_descricao_tabela7),
    s_tem_descricao_tabela8(tempresa,  Mdl_Col_tempresa.s_tem_descricao_tabela8),
    s_tem_descricao_tabela9(tempresa,  Mdl_Col_tempresa.s_tem_descricao_tabela9),
    s_tem_descricao_tabela10(tempresa,  Mdl_Col_tempresa.s_tem_descricao_tabela10),

    i_tem_crt(tempresa, Mdl_Col_tempresa.i_tem_crt),
    i_tem_preco_imp_xml(tempresa, Mdl_Col_tempresa.i_tem_preco_imp_xml),
    i_tem_altera_cst_xml(tempresa, Mdl_Col_tempresa.i_tem_altera_cst_xml),
    i_tem_utiliza_grade(tempresa, Mdl_Col_tempresa.i_tem_utiliza_grade),    
    i_tem_gera_codigos_prod(tempresa,  Mdl_Col_tempresa.i_tem_gera_codigos_prod),    
    i_tem_atualiza_barras_xml(tempresa,  Mdl_Col_tempresa.i_tem_atualiza_barras_xml),
    DESC_ICM(tempresa,   Mdl_Col_tempresa.cicmcusempresa),
    BASE_APLI_PRE_VENDA(tempresa,   Mdl_Col_tempresa.base_apli_pre_venda),
    i_tem_empresa_prateleira(tempresa, Mdl_Col_tempresa.i_tem_empresa_prateleira),
    i_tem_tipo_juros(tempresa,   Mdl_Col_tempresa.i_tem_tipo_juros),
    i_tem_tipo_quebra(tempresa,  Mdl_Col_tempresa.i_tem_tipo_quebra),
    i_tem_etiqueta_balanca(tempresa,   Mdl_Col_tempresa.i_tem_etiqueta_balanca),
    n_tem_aliquota_simples(tempresa,  Mdl_Col_tempresa.n_tem_aliquota_simples),
    i_tem_cnae(tempresa,  Mdl_Col_tempresa.i_tem_cnae),
    i_tem_insc_municipal(tempresa,  Mdl_Col_tempresa.i_tem_insc_municipal),
    BLQ_ESTNEG(tempresa,  Mdl_Col_tempresa.cmsgestnegempresa),
    i_tem_trabalha_2_venctos_dups(tempresa,  Mdl_Col_tempresa.i_tem_trabalha_2_venctos_dups),
    i_tem_utiliza_evento(tempresa, Mdl_Col_tempresa.i_tem_utiliza_evento),
    REC_EXT(tempresa,  Mdl_Col_tempresa.cextrecibo),    
    i_tem_utiliza_desconto_antecipado(tempresa, Mdl_Col_tempresa.i_tem_utiliza_desconto_antecipado),
    d_tem_desconto_antecipado(tempresa, Mdl_Col_tempresa.d_tem_desconto_antecipado),
    
    //Dados NFe
    i_tem_usa_http(tempresa,Mdl_Col_tempresa.i_tem_usa_http),
    s_tem_cnpj_envio(tempresa,Mdl_Col_tempresa.s_tem_cnpj_envio),
    s_tem_grupo_edoc(tempresa,Mdl_Col_tempresa.s_tem_grupo_edoc),
    s_tem_login_edoc(tempresa,Mdl_Col_tempresa.s_tem_login_edoc),
    s_tem_senha_edoc(tempresa,Mdl_Col_tempresa.s_tem_senha_edoc),
    s_tem_url_edoc(tempresa,Mdl_Col_tempresa.s_tem_url_edoc),
    i_tem_porta_edoc(tempresa,Mdl_Col_tempresa.i_tem_porta_edoc),
    i_tem_software_nfe(tempresa, Mdl_Col_tempresa.i_tem_software_nfe),
    i_tem_permite_canc_fora_prazo(tempresa, Mdl_Col_tempresa.i_tem_permite_canc_fora_prazo),
    
    //Dados NFSe
    s_tem_cnpj_envio_nfse(tempresa,Mdl_Col_tempresa.s_tem_cnpj_envio_nfse),
    s_tem_grupo_edoc_nfse(tempresa,Mdl_Col_tempresa.s_tem_grupo_edoc_nfse),
    s_tem_login_edoc_nfse(tempresa,Mdl_Col_tempresa.s_tem_login_edoc_nfse),
    s_tem_senha_edoc_nfse(tempresa,Mdl_Col_tempresa.s_tem_senha_edoc_nfse),
    s_tem_url_edoc_nfse(tempresa,Mdl_Col_tempresa.s_tem_url_edoc_nfse),
    i_tem_porta_edoc_nfse(tempresa,Mdl_Col_tempresa.i_tem_porta_edoc_nfse),
    
    i_tem_entrada_custo_imposto(tempresa, Mdl_Col_tempresa.i_tem_entrada_custo_imposto),
    i_tem_entrada_troca(tempresa, Mdl_Col_tempresa.i_tem_entrada_troca),
    /**
     * Tables 1 to 3 use perc_tabN_prod columns while tables 4 to 10 use n_tem_perc_tabelaN, so the
     * ten entries cannot be built from one naming pattern.
     */
    perc_tab1_prod(tempresa, Mdl_Col_tempresa.perc_tab1_prod),
    perc_tab2_prod(tempresa, Mdl_Col_tempresa.perc_tab2_prod),
    perc_tab3_prod(tempresa, Mdl_Col_tempresa.perc_tab3_prod),
    n_tem_perc_tabela4(tempresa, Mdl_Col_tempresa.n_tem_perc_tabela4),
    n_tem_perc_tabela5(tempresa, Mdl_Col_tempresa.n_tem_perc_tabela5),
    n_tem_perc_tabela6(tempresa, Mdl_Col_tempresa.n_tem_perc_tabela6),
    n_tem_perc_tabela7(tempresa, Mdl_Col_tempresa.n_tem_perc_tabela7),
    n_tem_perc_tabela8(tempresa, Mdl_Col_tempresa.n_tem_perc_tabela8),
    n_tem_perc_tabela9(tempresa, Mdl_Col_tempresa.n_tem_perc_tabela9),
    n_tem_perc_tabela10(tempresa, Mdl_Col_tempresa.n_tem_perc_tabela10),
    i_tem_utiliza_entrega_os(tempresa,   Mdl_Col_tempresa.i_tem_utiliza_entrega_os),
    
    
    cjurpreempresa(tempresa, Mdl_Col_tempresa.cjurpreempresa),
    cmulpreempresa(tempresa, Mdl_Col_tempresa.cmulpreempresa),
    ccorpreempresa(tempresa, Mdl_Col_tempresa.ccorpreempresa),
    cdiasempresa(tempresa,Mdl_Col_tempresa.cdiasempresa),
    s_tem_uf(tempresa, Mdl_Col_tempresa.s_tem_uf),
    i_tem_tipo_ambiente(tempresa, Mdl_Col_tempresa.i_tem_tipo_ambiente),
    i_tem_valor_pontos(tempresa, Mdl_Col_tempresa.i_tem_valor_pontos), 
    /**
     * CSC, CSC_ID and COD_CONTADOR are named differently from their columns; getColuna is the only
     * link to s_tem_certificado, s_tem_numero_certificado and i_tem_codigo_tcon.
     */
    CSC(tempresa, Mdl_Col_tempresa.s_tem_certificado), 
    CSC_ID(tempresa, Mdl_Col_tempresa.s_tem_numero_certificado), 
    COD_CONTADOR(tempresa, Mdl_Col_tempresa.i_tem_codigo_tcon), 
    
    //Ramos
    ramos,
    /**
     * ramos through pafs_ativos_permitidos use the no-argument constructor, leaving table and
     * column null.
     */
    empresas,
    modulo_result,
    modulo_paf,
    componente_nfe,
    componente_nfse,
    componente_ordem_servico,
    componente_boletos_cobrebem,
    componente_contratos,
    componente_sped,
    componente_agenda,    
    num_versao,
    categoria,
    pafs_ativos_permitidos,
    /**
     * Only i_tli_tip_funcionamento and TIP_EMPRESA read from tlicenca; the constant name
     * i_tli_tip_funcionamento is shorter than its column i_tli_tipo_funcionamento.
     */
    i_tli_tip_funcionamento(tlicenca, Mdl_Col_tlicenca.i_tli_tipo_funcionamento),
    TIP_EMPRESA(tlicenca,Mdl_Col_tlicenca.ctipempresa),
    
    //Permissoes de notificacoes
    PER_NOTIFICACAO_BACKUP,
    /**
     * The notification permissions, starting with PER_NOTIFICACAO_BACKUP, have no table or column,
     * so temPermissao for each compares the value from Globais.getInteger with 0.
     */
    PER_NOTIFICACAO_CONTAS_A_PAGAR_FORNECEDORES_NO_DIA,
    PER_NOTIFICACAO_CONTAS_A_PAGAR_FORNECEDORES_VENCER,
    PER_NOTIFICACAO_CONTAS_A_PAGAR_FORNECEDORES_VENCIDAS,
    PER_NOTIFICACAO_CONTAS_A_RECEBER_CLIENTES_NO_DIA,
    PER_NOTIFICACAO_CONTAS_A_RECEBER_CLIENTES_VENCER,
    PER_NOTIFICACAO_CONTAS_A_RECEBER_CLIENTES_VENCIDAS,
    PER_NOTIFICACAO_CONTAS_A_RECEBER_CLIENTES_TOTAL_ONTEM,
    PER_NOTIFICACAO_PRODUTO_ESTOQUE_MINIMO_IDEAL,
    PER_NOTIFICACAO_CLIENTE_PARCELAS_EM_ABERTO,
    PER_NOTIFICACAO_CLIENTES_ANIVERSARIANTES;
    
    /**
     * Table the value is read from; null for constants built with the no-argument constructor.
     */
    private final Mdl_Tables tabela;
    /**
     * Column within tabela, set together with it by the same constructor; it is null whenever
     * tabela is null.
     */
    private final Mdl_Col coluna;
    /**
     * Value the stored integer must equal for temPermissao to return true; 0 for every constant
     * except PERMITIR_VENDA_CREDITO_CLIENTE, which sets 1. It is assigned only in the
     * three-argument constructor.
     */
    private int valorPermissao;
    
    /**
     * Chains to the two-argument constructor with null table and column, which in turn sets the
     * expected value to 0.
     */
    Glo(){
        this(null, null);
    }
    
    /**
     * Delegates with valorPermissao 0, so a permission built here is granted when the stored value
     * is 0.
     */
    Glo(Mdl_Tables tabela, Mdl_Col coluna){
        this(tabela, coluna, 0);
    }
    
    /**
     * Every constructor chain ends here, so this is the only place the three fields are set.
     */
    Glo(Mdl_Tables tabela, Mdl_Col coluna, int valorPermissao){
        this.tabela = tabela;
        this.coluna = coluna;
        this.valorPermissao = valorPermissao;
    }

    /**
     * Returns null for constants declared without arguments, such as BANCO or the PER_NOTIFICACAO
     * entries.
     */
    public Mdl_Tables getTabela() {
        return tabela;
    }

    /**
     * Paired with getTabela; two constants can return the same column, as EMISSOR_PADRAO and
     * cseruusario do.
     */
    public Mdl_Col getColuna() {
        return coluna;
    } 

    /**
     * Looks up the stored integer for this constant through Globais.getInteger and compares it
     * with valorPermissao; for PERMITE_INCLUIR_NOTA a stored 0 gives true and 1 gives false, while
     * PERMITIR_VENDA_CREDITO_CLIENTE needs 1.
     */
    public boolean temPermissao(){
        return (Globais.getInteger(this) == this.valorPermissao);
    }
    
    /**
     * Plain negation of temPermissao, so it does the same lookup and returns true whenever the
     * stored value differs from valorPermissao, for example 2 for a constant expecting 0.
     */
    public boolean naoTemPermissao(){
        return (!temPermissao());
    }
}
