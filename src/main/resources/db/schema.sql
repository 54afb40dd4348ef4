-- OmmegaView schema (PostgreSQL 15). Tables and columns are the names the code uses through
-- Mdl_Tables/Mdl_Col_* and in its raw SQL. Keys drawn by the program come from seque_<table>.
-- Integer and numeric columns default to 0 (the code treats 0 as "none" / "allowed").

CREATE SEQUENCE seque_acategoria; CREATE SEQUENCE seque_aclientes; CREATE SEQUENCE seque_acontas;
CREATE SEQUENCE seque_aeduplicatas; CREATE SEQUENCE seque_afatduplicata; CREATE SEQUENCE seque_afatura;
CREATE SEQUENCE seque_afavorecidos; CREATE SEQUENCE seque_afornecedor; CREATE SEQUENCE seque_ahcontas;
CREATE SEQUENCE seque_ahisordem; CREATE SEQUENCE seque_ahistorico; CREATE SEQUENCE seque_aliquotasestado;
CREATE SEQUENCE seque_aordens; CREATE SEQUENCE seque_apdupcompra; CREATE SEQUENCE seque_apedcompra;
CREATE SEQUENCE seque_aphiscompra; CREATE SEQUENCE seque_aprodutos; CREATE SEQUENCE seque_aromaneio;
CREATE SEQUENCE seque_asaidas; CREATE SEQUENCE seque_asaidas_canc; CREATE SEQUENCE seque_asduplicatas;
CREATE SEQUENCE seque_atalho_tela_principal; CREATE SEQUENCE seque_atransportadora;
CREATE SEQUENCE seque_boletoscobrebem; CREATE SEQUENCE seque_carta_correcao; CREATE SEQUENCE seque_chaves_pix;
CREATE SEQUENCE seque_consultas_spc; CREATE SEQUENCE seque_cstestado; CREATE SEQUENCE seque_davos;
CREATE SEQUENCE seque_davs; CREATE SEQUENCE seque_dfe; CREATE SEQUENCE seque_distrib_ped_compra;
CREATE SEQUENCE seque_duplicata_pedido; CREATE SEQUENCE seque_estornos; CREATE SEQUENCE seque_eventos;
CREATE SEQUENCE seque_fonte_indicacao; CREATE SEQUENCE seque_forne_produto; CREATE SEQUENCE seque_grade;
CREATE SEQUENCE seque_grades_produto; CREATE SEQUENCE seque_indices_ecf;
CREATE SEQUENCE seque_indices_tecnicos; CREATE SEQUENCE seque_iss; CREATE SEQUENCE seque_item_dav;
CREATE SEQUENCE seque_item_pv; CREATE SEQUENCE seque_itens_pedidos; CREATE SEQUENCE seque_log;
CREATE SEQUENCE seque_lote_nfe; CREATE SEQUENCE seque_mvaestado; CREATE SEQUENCE seque_nfe_adicoes_exportacao;
CREATE SEQUENCE seque_nfe_exportacao; CREATE SEQUENCE seque_nfe_importacao; CREATE SEQUENCE seque_nota_cupom;
CREATE SEQUENCE seque_notificacao; CREATE SEQUENCE seque_numeros_cartoes; CREATE SEQUENCE seque_opc_grade;
CREATE SEQUENCE seque_opc_grade_produto; CREATE SEQUENCE seque_opcoes_prod_emp;
CREATE SEQUENCE seque_pagamento_pv; CREATE SEQUENCE seque_parametros; CREATE SEQUENCE seque_parcerias;
CREATE SEQUENCE seque_pedido_status; CREATE SEQUENCE seque_pedidos; CREATE SEQUENCE seque_pre_vendas;
CREATE SEQUENCE seque_preco_forma_pagto; CREATE SEQUENCE seque_prestacao_pv;
CREATE SEQUENCE seque_prodtribempresa; CREATE SEQUENCE seque_produtos_kit;
CREATE SEQUENCE seque_receita_ocular; CREATE SEQUENCE seque_recibo_duplicatas;
CREATE SEQUENCE seque_registro_a2_notas; CREATE SEQUENCE seque_registrorj1; CREATE SEQUENCE seque_registrorj2;
CREATE SEQUENCE seque_seq_transacao_fin; CREATE SEQUENCE seque_situacao_ordem;
CREATE SEQUENCE seque_tabempfavorecido; CREATE SEQUENCE seque_tclasse_cliente; CREATE SEQUENCE seque_tcliente;
CREATE SEQUENCE seque_tconfcobrebem; CREATE SEQUENCE seque_tcontador; CREATE SEQUENCE seque_tconvenios;
CREATE SEQUENCE seque_tcor; CREATE SEQUENCE seque_tdepartamento; CREATE SEQUENCE seque_tempresa;
CREATE SEQUENCE seque_testacao; CREATE SEQUENCE seque_tetiquetas; CREATE SEQUENCE seque_tformapagto;
CREATE SEQUENCE seque_tfornecedor; CREATE SEQUENCE seque_tgrupo; CREATE SEQUENCE seque_tgrupo_cliente;
CREATE SEQUENCE seque_titens_promocao; CREATE SEQUENCE seque_tlinha; CREATE SEQUENCE seque_tmarca;
CREATE SEQUENCE seque_tmaterial; CREATE SEQUENCE seque_tmensagens; CREATE SEQUENCE seque_tmoeda_conversao;
CREATE SEQUENCE seque_tnaturezaoperacao; CREATE SEQUENCE seque_tnota_pedido;
CREATE SEQUENCE seque_toperacaousuario; CREATE SEQUENCE seque_tprofissao; CREATE SEQUENCE seque_tpromocao;
CREATE SEQUENCE seque_tregiao; CREATE SEQUENCE seque_tseriesnf; CREATE SEQUENCE seque_tserieusuarios;
CREATE SEQUENCE seque_tsittributaria; CREATE SEQUENCE seque_ttipcobranca; CREATE SEQUENCE seque_ttributacao;
CREATE SEQUENCE seque_tvendedores; CREATE SEQUENCE seque_usuario_forma_pagto; CREATE SEQUENCE seque_xmlnfe;

CREATE TABLE acategoria (
  ccodigocategoria integer DEFAULT nextval('seque_acategoria') PRIMARY KEY, cdetalharesumo integer DEFAULT 0,
  cfixovariavel varchar, cnomecategoria varchar, cparticiparesultadoscategoria integer DEFAULT 0,
  creceitadespefinan integer DEFAULT 0, csaldocategoria numeric(15,4) DEFAULT 0, ctipocategoria varchar,
  cvalordezembro numeric(15,4) DEFAULT 0, cvalornovembro numeric(15,4) DEFAULT 0);
CREATE TABLE aclientes (
  ccodigo integer DEFAULT nextval('seque_aclientes') PRIMARY KEY, ati_ult_limite integer DEFAULT 0,
  bloq_vendas_aprazo integer DEFAULT 0, cadmconjuge date, canicliente varchar, cavicobcliente varchar,
  cbairro varchar, cblovencliente varchar, ccelconjuge varchar, ccep varchar, cceppagcliente varchar,
  cceptabcliente varchar, ccidade varchar, ccidpagcliente varchar, ccnpj varchar,
  ccodconvenio integer DEFAULT 0, ccodctbcliente integer DEFAULT 0, ccodspccliente varchar, cconjuge varchar,
  ccpf varchar, ccpfconjuge varchar, cdatacadastro date, cdatavipgtcliente date, cdocconjuge varchar,
  cdocumento varchar, cdtacliente date, cdtccliente date, cemail varchar, cemiavicliente varchar,
  cempcliente integer DEFAULT 0, cendcorcliente varchar, cendereco varchar, cendpagcliente varchar,
  cendtracliente varchar, cendtraconjuge varchar, cenvspccliente varchar, cestadocivil varchar,
  cestadonatural varchar, cestpagcliente varchar, cfonecelular varchar, cfonecomercial varchar,
  cfoneresidencial varchar, choacliente time, choccliente time, chomepage varchar, cinsest varchar,
  cloctraconjuge varchar, clojrefcliente varchar, cmae varchar, cmaeconjuge varchar, cnascimento date,
  cnasconjuge date, cnatconjuge varchar, cnaturalidadde varchar, cnomecliente varchar, cobsclientes varchar,
  copacliente integer DEFAULT 0, copccliente integer DEFAULT 0, cpai varchar, cpaiconjuge varchar,
  cpessoa varchar, cproconjuge integer DEFAULT 0, cprofissaocliente integer DEFAULT 0, cproximidade varchar,
  cptucliente varchar, crdaconjuge varchar, cregcliente integer DEFAULT 0, csexo varchar, ctelconjuge varchar,
  ctipcliente integer DEFAULT 0, ctituloeleitor varchar, ctracliente varchar, cuf varchar,
  cultcomcliente date, cusacliente varchar, cusccliente varchar, cvencadcliente integer DEFAULT 0,
  d_acl_admissao date, d_acl_data_casamento date, desconto_cliente numeric(15,4) DEFAULT 0,
  empresa_cadastro integer DEFAULT 0, fax_cliente varchar, i_acl_calcula_imp_por_entrega integer DEFAULT 0,
  i_acl_cep_entrega varchar, i_acl_codigo_acl integer DEFAULT 0, i_acl_codigo_fon integer DEFAULT 0,
  i_acl_codigo_parceiro_prc integer DEFAULT 0, i_acl_codigo_tcc integer DEFAULT 0,
  i_acl_codigo_tco1 integer DEFAULT 0, i_acl_codigo_tgc integer DEFAULT 0,
  i_acl_codigo_ven_foto integer DEFAULT 0, i_acl_endereco_numero integer DEFAULT 0,
  i_acl_icms_diferido integer DEFAULT 0, i_acl_modelo_cliente integer DEFAULT 0,
  i_acl_possui_internet integer DEFAULT 0, i_acl_situacao_cliente integer DEFAULT 0,
  i_acl_tab_preco integer DEFAULT 0, i_acl_tipo_cliente_juridico integer DEFAULT 0,
  i_acl_tipo_mercado integer DEFAULT 0, limite_credito numeric(15,4) DEFAULT 0, mot_bloq_venda varchar,
  n_acl_bloq_gerar_cred_venda numeric(15,4) DEFAULT 0, n_acl_bloq_nf_dev_venda numeric(15,4) DEFAULT 0,
  n_acl_limite_mensal numeric(15,4) DEFAULT 0, n_acl_pontos_cliente numeric(15,4) DEFAULT 0,
  procliente integer DEFAULT 0, s_acl_bairro_entrega varchar, s_acl_complemento_entrega varchar,
  s_acl_denominacao_social varchar, s_acl_endereco_entrega varchar, s_acl_estatistica varchar,
  s_acl_insc_municipal varchar, s_acl_inscricao_rural varchar, s_acl_mensagem_nfe varchar, s_acl_msn varchar,
  s_acl_numero_cartao_fidelidade varchar, s_acl_outro_fone varchar, s_acl_outro_fone2 varchar,
  s_acl_skype varchar, s_acl_tipo_bairro varchar, s_acl_tipo_logradouro varchar, s_acl_uf_entrega varchar);
CREATE TABLE acontas (
  ccodigoconta integer DEFAULT nextval('seque_acontas') PRIMARY KEY, cnomeconta varchar,
  cparticipaconta integer DEFAULT 0, i_aco_numero_contabil integer DEFAULT 0, s_aco_conta_contabil varchar,
  tipo_conta integer DEFAULT 0);
CREATE TABLE aeduplicatas (
  cideduplicata integer DEFAULT nextval('seque_aeduplicatas') PRIMARY KEY, c_aceite_duplicata varchar,
  cbeduplicata varchar, cdesduplicata numeric(15,4) DEFAULT 0, cdpaduplicata date,
  cempduplicata integer DEFAULT 0, cforduplicata integer DEFAULT 0, cienduplicata integer DEFAULT 0,
  cjurduplicata numeric(15,4) DEFAULT 0, cnumduplicata varchar, cparduplicata integer DEFAULT 0,
  ctipduplicata varchar, cvalduplicata numeric(15,4) DEFAULT 0, cvapduplicata numeric(15,4) DEFAULT 0,
  cvenduplicata date, s_aed_observacoes varchar);
CREATE TABLE aentradas (
  caceentradas numeric(15,4) DEFAULT 0, cbasentradas numeric(15,4) DEFAULT 0, cdenentradas varchar,
  cdesentradas numeric(15,4) DEFAULT 0, cdtatentradas date, cdtcaentradas date, cemientradas date,
  cespentradas varchar, cfinentradas numeric(15,4) DEFAULT 0, cforentradas integer DEFAULT 0,
  cfreentradas numeric(15,4) DEFAULT 0, choatentradas time, chocaentradas time,
  cicmentradas numeric(15,4) DEFAULT 0, cipientradas numeric(15,4) DEFAULT 0,
  clucentradas numeric(15,4) DEFAULT 0, cnfientradas integer DEFAULT 0, copeatentradas varchar,
  copecaentrdada varchar, cqtventradas integer DEFAULT 0, csidentradas integer DEFAULT 0,
  csubentradas numeric(15,4) DEFAULT 0, ctfreentradas varchar, ctraentradas integer DEFAULT 0,
  cusuatentrada varchar, cusucaentrada varchar, cvalentradas numeric(15,4) DEFAULT 0,
  cvprentradas numeric(15,4) DEFAULT 0, i_aen_codigo_afa integer DEFAULT 0,
  i_aen_codigo_tna integer DEFAULT 0, i_aen_ind_frete integer DEFAULT 0, i_aen_serie_nf integer DEFAULT 0,
  n_aen_base_isenta numeric(15,4) DEFAULT 0, n_aen_base_substituicao numeric(15,4) DEFAULT 0,
  n_aen_custo_operacional numeric(15,4) DEFAULT 0, n_aen_seguro numeric(15,4) DEFAULT 0,
  n_aen_tot_iss numeric(15,4) DEFAULT 0, n_aen_valor_cofins numeric(15,4) DEFAULT 0,
  n_aen_valor_cofins_st numeric(15,4) DEFAULT 0, n_aen_valor_pis numeric(15,4) DEFAULT 0,
  n_aen_valor_pis_st numeric(15,4) DEFAULT 0, s_aen_chave_nfe varchar, s_aen_modelo_nota varchar,
  s_aen_obs varchar, s_aen_protocolo_nfe varchar);
CREATE TABLE afatduplicata (
  i_afad_codigo integer DEFAULT nextval('seque_afatduplicata') PRIMARY KEY, d_afad_atualizacao date,
  d_afad_cadastro date, d_afad_emissao date, d_afad_pagamento date, d_afad_vencimento date,
  i_afad_codigo_acl integer DEFAULT 0, i_afad_codigo_afat integer DEFAULT 0,
  i_afad_codigo_tco1 integer DEFAULT 0, i_afad_codigo_tem integer DEFAULT 0,
  i_afad_codigo_tipo_cobranca integer DEFAULT 0, i_afad_ide_trans_fin integer DEFAULT 0,
  i_afad_numero integer DEFAULT 0, i_afad_operador integer DEFAULT 0, i_afad_operador_atu integer DEFAULT 0,
  n_afad_correcao numeric(15,4) DEFAULT 0, n_afad_juros numeric(15,4) DEFAULT 0,
  n_afad_multa numeric(15,4) DEFAULT 0, n_afad_valor numeric(15,4) DEFAULT 0,
  n_afad_valor_desconto numeric(15,4) DEFAULT 0, n_afad_valor_pago numeric(15,4) DEFAULT 0,
  s_afad_codigo_barras_boleto varchar, s_afad_linha_digitavel_boleto varchar, s_afad_numero_boleto varchar,
  s_afad_observacao varchar, s_afad_parcial varchar, s_afad_usuario varchar, s_afad_usuario_atu varchar,
  t_afad_atualizacao time, t_afad_cadastro time);
CREATE TABLE afatura (
  i_afat_codigo integer DEFAULT nextval('seque_afatura') PRIMARY KEY, d_afat_atualizacao date,
  d_afat_cadastro date, d_afat_emissao date, d_afat_pagamento date, d_afat_vencimento date,
  i_afat_codigo_acl integer DEFAULT 0, i_afat_codigo_tco1 integer DEFAULT 0,
  i_afat_codigo_tem integer DEFAULT 0, i_afat_codigo_tipo_cobranca integer DEFAULT 0,
  i_afat_ide_trans_fin integer DEFAULT 0, i_afat_numero integer DEFAULT 0, i_afat_operador integer DEFAULT 0,
  i_afat_operador_atu integer DEFAULT 0, n_afat_correcao numeric(15,4) DEFAULT 0,
  n_afat_juros numeric(15,4) DEFAULT 0, n_afat_multa numeric(15,4) DEFAULT 0,
  n_afat_valor numeric(15,4) DEFAULT 0, n_afat_valor_desconto numeric(15,4) DEFAULT 0,
  n_afat_valor_pago numeric(15,4) DEFAULT 0, s_afar_usuario varchar, s_afat_numero_boleto varchar,
  s_afat_observacao varchar, s_afat_usuario_atu varchar, t_afat_atualizacao time, t_afat_cadastro time);
CREATE TABLE afavorecidos (
  ccodigofavorecido integer DEFAULT nextval('seque_afavorecidos') PRIMARY KEY, cbrocaixa integer DEFAULT 0,
  cbrocredito integer DEFAULT 0, cbrorece integer DEFAULT 0, cbrovenda integer DEFAULT 0,
  ccodcatefavo integer DEFAULT 0, cnomefavorecido varchar, cparticiparesumos integer DEFAULT 0,
  csaldofavorecido integer DEFAULT 0, ctef_cheque integer DEFAULT 0, cvaltot numeric(15,4) DEFAULT 0,
  i_afa_cod_cli integer DEFAULT 0, i_afa_codigo_pix integer DEFAULT 0,
  i_afa_detalha_forma_pgto integer DEFAULT 0, i_afa_dia_vencimento integer DEFAULT 0,
  i_afa_modalidade_cartao integer DEFAULT 0, i_afa_mostra_dup_pagar integer DEFAULT 0,
  i_afa_mostra_dup_receber_ret integer DEFAULT 0, i_afa_num_vezes integer DEFAULT 0,
  i_afa_valor_tef integer DEFAULT 0, n_afa_taxa_manutencao numeric(15,4) DEFAULT 0,
  s_afa_codigo_entidade varchar, s_afa_pasta_backup_tef varchar, s_afa_pasta_tef varchar);
CREATE TABLE afornecedor (
  ccodfornecedor integer DEFAULT nextval('seque_afornecedor') PRIMARY KEY, cbaifornecedor varchar,
  ccepfornecedor varchar, ccgcfornecedor varchar, ccidfornecedor varchar, cconfornecedor varchar,
  ccpfornecedor varchar, cdtatufornecedor date, cdtcadfornecedor date, cemafornecedor varchar,
  cempfornecedor varchar, cendfornecedor varchar, cfaxfornecedor varchar, cfonfornecedor varchar,
  choatufornecedor time, chocadfornecedor time, cinsfornecedor varchar, cnomfornecedor varchar,
  cobsfornecedor varchar, copatufornecedor varchar, copcadfornecedor varchar, crazfornecedor varchar,
  csitfornecedor varchar, ctipforncedor varchar, ctipofornecedor integer DEFAULT 0, cuffornecedor varchar,
  cusatufornecedor varchar, cuscadfornecedor varchar, s_for_celular varchar, s_for_msn varchar,
  s_for_outro_fone_dois varchar, s_for_outro_fone_um varchar, s_for_skype varchar);
CREATE TABLE ahcontas (
  idhistorico integer DEFAULT nextval('seque_ahcontas') PRIMARY KEY, cbanhis varchar,
  ccodigocategoriahistorico integer DEFAULT 0, ccodigocontahistorico integer DEFAULT 0,
  ccodigoemprehistorico integer DEFAULT 0, ccodigofavorecidohistorico integer DEFAULT 0,
  cconferidohistorico varchar, ccontroletransferenciahistorico integer DEFAULT 0, cdatahistorico date,
  cdataprehistorico date, cdescricaohistorico varchar, cdocumentohistorico varchar, cdtathis date,
  cdtcahis date, choathis time, chocahis time, chorahistorico time, cide_aghcontas integer DEFAULT 0,
  cideduphist integer DEFAULT 0, cidedupvenhist integer DEFAULT 0, cidesaivenhist integer DEFAULT 0,
  cobservacaohistorico varchar, cod_cli_his integer DEFAULT 0, cod_for_his integer DEFAULT 0,
  copathis integer DEFAULT 0, copcahis integer DEFAULT 0, corigemcadastro varchar,
  cparticiparesumos integer DEFAULT 0, creferenciahistorico varchar, ctipolanc integer DEFAULT 0,
  cusathis varchar, cuscahis varchar, cvalorcreditohistorico numeric(15,4) DEFAULT 0,
  cvalordebitohistorico numeric(15,4) DEFAULT 0, d_ahc_data_conferido date, dat_baixa_lancto date,
  i_ahc_cod_dup_fat integer DEFAULT 0, i_ahc_codigo_ahc_original integer DEFAULT 0,
  i_ahc_codigo_departamento integer DEFAULT 0, i_ahc_codigo_evento integer DEFAULT 0,
  i_ahc_codigo_ven integer DEFAULT 0, i_ahc_contr_vale_compra integer DEFAULT 0,
  i_ahc_controle_credito integer DEFAULT 0, i_ahc_id_antigo_asa integer DEFAULT 0,
  i_ahc_ide_dividido integer DEFAULT 0, i_ahc_ide_oservico integer DEFAULT 0,
  i_ahc_ide_transacao_fin integer DEFAULT 0, i_ahc_imp_vale_troca integer DEFAULT 0,
  i_ahc_tip_lancto integer DEFAULT 0, i_ahc_transferido integer DEFAULT 0, s_ahc_agencia varchar,
  s_ahc_numero_cheque varchar, s_ahc_numero_conta_banco varchar);
CREATE TABLE ahisordem (
  ide_hisordem integer DEFAULT nextval('seque_ahisordem') PRIMARY KEY, cod_pro_histordem integer DEFAULT 0,
  desc_hisordem varchar, i_ahi2_codigo_tve integer DEFAULT 0, ide_aordem integer DEFAULT 0,
  n_ahi2_desc_item numeric(15,4) DEFAULT 0, qtd_pro_hisordem numeric(15,4) DEFAULT 0,
  val_uni_hisordem numeric(15,4) DEFAULT 0);
CREATE TABLE ahistorico (
  cidehistorico integer DEFAULT nextval('seque_ahistorico') PRIMARY KEY, cbaiesthistorico integer DEFAULT 0,
  ccfohistorico varchar, cclihistorico integer DEFAULT 0, cdeshistorico varchar, cdtatuhistorico date,
  cdtcahistorico date, cemihistorico date, cemphistorico integer DEFAULT 0,
  centhistorico numeric(15,4) DEFAULT 0, cforhistorico integer DEFAULT 0, choatuhistorico time,
  chocahistorico time, cicmhistorico numeric(15,4) DEFAULT 0, cienhistorico integer DEFAULT 0,
  cipehistorico integer DEFAULT 0, cipihistorico numeric(15,4) DEFAULT 0, cisahistorico integer DEFAULT 0,
  cisshistorico numeric(15,4) DEFAULT 0, cluchistorico varchar, cmothistorico varchar,
  copatuhistorico integer DEFAULT 0, copcadhistorico integer DEFAULT 0, cpachistorico numeric(15,4) DEFAULT 0,
  cpcohistorico numeric(15,4) DEFAULT 0, cpdehistorico numeric(15,4) DEFAULT 0,
  cpfihistorico numeric(15,4) DEFAULT 0, cpfrhistorico numeric(15,4) DEFAULT 0,
  cprohistorico integer DEFAULT 0, csaihisotorico numeric(15,4) DEFAULT 0, ctiphistorico varchar,
  ctipphistorico integer DEFAULT 0, cusatuhistorico varchar, cuscadhistorico varchar,
  cvachistorico numeric(15,4) DEFAULT 0, cvarealhistorico numeric(15,4) DEFAULT 0,
  cvbrhistorico numeric(15,4) DEFAULT 0, cvcohistorico numeric(15,4) DEFAULT 0,
  cvcuhistorico numeric(15,4) DEFAULT 0, cvdeshistorico numeric(15,4) DEFAULT 0,
  cvfihistorico numeric(15,4) DEFAULT 0, cvfrehistorico numeric(15,4) DEFAULT 0,
  cvichistorico numeric(15,4) DEFAULT 0, cviphistorico numeric(15,4) DEFAULT 0,
  cvishistorico numeric(15,4) DEFAULT 0, cvlqhistorico numeric(15,4) DEFAULT 0, cvohistorico varchar,
  cvtothistorico numeric(15,4) DEFAULT 0, dep_historico integer DEFAULT 0, fot_historico integer DEFAULT 0,
  i_ahi_clas_fical integer DEFAULT 0, i_ahi_cod_devolucao integer DEFAULT 0,
  i_ahi_cod_produto_cli_acl integer DEFAULT 0, i_ahi_codigo_ahi_indice integer DEFAULT 0,
  i_ahi_codigo_aor integer DEFAULT 0, i_ahi_codigo_aor_indice integer DEFAULT 0,
  i_ahi_codigo_cat integer DEFAULT 0, i_ahi_codigo_cna integer DEFAULT 0, i_ahi_codigo_feve integer DEFAULT 0,
  i_ahi_codigo_fprc integer DEFAULT 0, i_ahi_codigo_fpro integer DEFAULT 0,
  i_ahi_codigo_frem integer DEFAULT 0, i_ahi_codigo_orp integer DEFAULT 0,
  i_ahi_codigo_parceria integer DEFAULT 0, i_ahi_codigo_sct integer DEFAULT 0,
  i_ahi_codigo_tcb integer DEFAULT 0, i_ahi_codigo_ven integer DEFAULT 0, i_ahi_csosn integer DEFAULT 0,
  i_ahi_csosn_xml integer DEFAULT 0, i_ahi_cultura_aplicar integer DEFAULT 0, i_ahi_ide_ahi integer DEFAULT 0,
  i_ahi_ide_entregue integer DEFAULT 0, i_ahi_ide_historico_pedido integer DEFAULT 0,
  i_ahi_ide_pedido integer DEFAULT 0, i_ahi_ide_romaneio integer, i_ahi_item_ped_compra_nfe integer DEFAULT 0,
  i_ahi_mod_desoneracao integer DEFAULT 0, i_ahi_num_seq_item_adicao integer DEFAULT 0,
  i_ahi_numero_adicao integer DEFAULT 0, i_ahi_receita_ide integer DEFAULT 0,
  i_ahi_saldo_produto integer DEFAULT 0, i_ahi_seq_ordem_item integer DEFAULT 0,
  i_ahi_uso_cosumo integer DEFAULT 0, i_ahi_valor_imposto_diferido numeric(15,4) DEFAULT 0,
  n_ahi_aliq_cofins_reais numeric(15,4) DEFAULT 0, n_ahi_aliq_icms_xml numeric(15,4) DEFAULT 0,
  n_ahi_aliq_pis_reais numeric(15,4) DEFAULT 0, n_ahi_aliquota_cofins numeric(15,4) DEFAULT 0,
  n_ahi_aliquota_ii numeric(15,4) DEFAULT 0, n_ahi_aliquota_pis numeric(15,4) DEFAULT 0,
  n_ahi_aliquota_st numeric(15,4) DEFAULT 0, n_ahi_base_cofins numeric(15,4) DEFAULT 0,
  n_ahi_base_cofins_xml numeric(15,4) DEFAULT 0, n_ahi_base_icms numeric(15,4) DEFAULT 0,
  n_ahi_base_icms_xml numeric(15,4) DEFAULT 0, n_ahi_base_ii numeric(15,4) DEFAULT 0,
  n_ahi_base_ipi numeric(15,4) DEFAULT 0, n_ahi_base_pis numeric(15,4) DEFAULT 0,
  n_ahi_base_pis_xml numeric(15,4) DEFAULT 0, n_ahi_base_st_xml numeric(15,4) DEFAULT 0,
  n_ahi_base_substituicao numeric(15,4) DEFAULT 0, n_ahi_custo_medio numeric(15,4) DEFAULT 0,
  n_ahi_desp_aduaneiras numeric(15,4) DEFAULT 0, n_ahi_icms_substituicao numeric(15,4) DEFAULT 0,
  n_ahi_mva_xml numeric(15,4) DEFAULT 0, n_ahi_per_conv_subst numeric(15,4) DEFAULT 0,
  n_ahi_per_icms_subs numeric(15,4) DEFAULT 0, n_ahi_perc_custo_venda numeric(15,4) DEFAULT 0,
  n_ahi_perc_desc_nota numeric(15,4) DEFAULT 0, n_ahi_perc_desconto_item numeric(15,4) DEFAULT 0,
  n_ahi_perc_desoneracao numeric(15,4) DEFAULT 0, n_ahi_perc_diferimento numeric(15,4) DEFAULT 0,
  n_ahi_perc_fun_rural numeric(15,4) DEFAULT 0, n_ahi_perc_icms_formacao_preco numeric(15,4) DEFAULT 0,
  n_ahi_perc_ipi_devol numeric(15,4) DEFAULT 0, n_ahi_perc_red_icms_st numeric(15,4) DEFAULT 0,
  n_ahi_perc_reducao numeric(15,4) DEFAULT 0, n_ahi_perc_seguro numeric(15,4) DEFAULT 0,
  n_ahi_preco_padrao numeric(15,4) DEFAULT 0, n_ahi_qtd_base_pis numeric(15,4) DEFAULT 0,
  n_ahi_qtd_entregue_pedido numeric(15,4) DEFAULT 0, n_ahi_qtde_base_cofins numeric(15,4) DEFAULT 0,
  n_ahi_qtde_devolvido numeric(15,4) DEFAULT 0, n_ahi_seguro_item numeric(15,4) DEFAULT 0,
  n_ahi_tot_impostos numeric(15,4) DEFAULT 0, n_ahi_valor_acrescimo_item numeric(15,4) DEFAULT 0,
  n_ahi_valor_cofins numeric(15,4) DEFAULT 0, n_ahi_valor_cofins_xml numeric(15,4) DEFAULT 0,
  n_ahi_valor_custo_venda numeric(15,4) DEFAULT 0, n_ahi_valor_desc_item numeric(15,4) DEFAULT 0,
  n_ahi_valor_desc_item_di numeric(15,4) DEFAULT 0, n_ahi_valor_desconto_nota numeric(15,4) DEFAULT 0,
  n_ahi_valor_fun_rural numeric(15,4) DEFAULT 0, n_ahi_valor_icms_formacao_preco numeric(15,4) DEFAULT 0,
  n_ahi_valor_icms_xml numeric(15,4) DEFAULT 0, n_ahi_valor_ii numeric(15,4) DEFAULT 0,
  n_ahi_valor_ipi_devol numeric(15,4) DEFAULT 0, n_ahi_valor_lucro numeric(15,4) DEFAULT 0,
  n_ahi_valor_lucro_zero numeric(15,4) DEFAULT 0, n_ahi_valor_pis numeric(15,4) DEFAULT 0,
  n_ahi_valor_pis_xml numeric(15,4) DEFAULT 0, n_ahi_valor_red_icms numeric(15,4) DEFAULT 0,
  n_ahi_valor_st_xml numeric(15,4) DEFAULT 0, n_ahi_valor_tot_item numeric(15,4) DEFAULT 0,
  n_ahi_valor_tot_nota numeric(15,4) DEFAULT 0, n_ahi_vl_desoneracao numeric(15,4) DEFAULT 0,
  n_ahi_vlr_red_base_icms_st numeric(15,4) DEFAULT 0, perc_cus_ope numeric(15,4) DEFAULT 0,
  perc_imp_venda numeric(15,4) DEFAULT 0, prec_mim_produto numeric(15,4) DEFAULT 0,
  s_ahi_apuracao_ipi varchar, s_ahi_cest varchar, s_ahi_cfop_contabil varchar, s_ahi_chave_fci varchar,
  s_ahi_cod_enquadramento_ipi varchar, s_ahi_cod_fabri_estrangeiro varchar, s_ahi_codigo_lei116 varchar,
  s_ahi_codigo_ser_mun varchar, s_ahi_complemento_impresso varchar, s_ahi_cst_cofins varchar,
  s_ahi_cst_cofins_xml varchar, s_ahi_cst_ipi varchar, s_ahi_cst_pis varchar, s_ahi_cst_pis_xml varchar,
  s_ahi_garantia_prod varchar, s_ahi_indicacao_movimento varchar, s_ahi_obs_item varchar,
  s_ahi_operacao varchar, s_ahi_pedido_compra_nfe varchar, s_ahi_sit_tributaria varchar,
  s_ahi_sit_tributaria_xml varchar, s_ahi_totalizador_parcial varchar, val_cus_ope numeric(15,4) DEFAULT 0,
  val_imp_venda numeric(15,4) DEFAULT 0, valor_foto numeric(15,4) DEFAULT 0);
CREATE TABLE aliquotasestado (
  i_ale_codigo integer DEFAULT nextval('seque_aliquotasestado') PRIMARY KEY,
  i_ale_calculo_st integer DEFAULT 0, n_ale_perc_icms_import numeric(15,4) DEFAULT 0,
  n_ale_perc_red_icms numeric(15,4) DEFAULT 0, n_ale_perc_red_st numeric(15,4) DEFAULT 0,
  n_ale_percentual_icms numeric(15,4) DEFAULT 0, n_ale_percentual_st numeric(15,4) DEFAULT 0,
  s_ale_uf_destino varchar, s_ale_uf_origem varchar);
CREATE TABLE anosequencia (
  serie integer DEFAULT 0, sequencia integer DEFAULT 0, i_ano_status_emissao integer DEFAULT 0);
CREATE TABLE aordens (
  cideord integer DEFAULT nextval('seque_aordens') PRIMARY KEY, cclienord integer DEFAULT 0, cdbaiord date,
  cdpreord date, cemiord date, cnumord integer DEFAULT 0, cobs1ord varchar, cvalorord numeric(15,4) DEFAULT 0,
  d_aor_aprovacao date, data_fat date, emp_ordem integer DEFAULT 0, hora_fat time,
  i_aor_codigo_dve integer DEFAULT 0, i_aor_status integer DEFAULT 0, ide_asaidas integer DEFAULT 0,
  n_aor_desconto numeric(15,4) DEFAULT 0, ope_cad integer DEFAULT 0, ope_fat integer DEFAULT 0,
  ser_ordem integer DEFAULT 0, ven_ordem integer DEFAULT 0);
CREATE TABLE apdupcompra (
  i_apd_ide_duplicata integer DEFAULT nextval('seque_apdupcompra') PRIMARY KEY, d_apd_data_atualizacao date,
  d_apd_data_cadastro date, d_apd_vencto_duplicata date, i_apd_empresa integer DEFAULT 0,
  i_apd_ide_pedido integer DEFAULT 0, i_apd_num_parcela integer DEFAULT 0,
  i_apd_usua_atualizacao integer DEFAULT 0, i_apd_usuario_cad integer DEFAULT 0,
  n_apd_valor_duplicata numeric(15,4) DEFAULT 0, s_apd_num_pedido varchar, s_apd_tipo_duplicata varchar,
  t_apd_hora_atualizacao time, t_apd_hora_cadastro time);
CREATE TABLE apedcompra (
  i_ape_cod_ide integer DEFAULT nextval('seque_apedcompra') PRIMARY KEY, d_ape_data_atualizacao date,
  d_ape_data_cadastro date, d_ape_emissao date, d_ape_previsao date, i_ape_cod_fornecedor integer,
  i_ape_empresa integer DEFAULT 0, i_ape_tranportadora integer DEFAULT 0,
  i_ape_usuario_atualizacao integer DEFAULT 0, i_ape_usuario_cadastro integer DEFAULT 0,
  n_ape_valor numeric(15,4) DEFAULT 0, n_ape_valor_desconto numeric(15,4) DEFAULT 0,
  n_ape_valor_entrada numeric(15,4) DEFAULT 0, n_ape_valor_frete numeric(15,4) DEFAULT 0,
  s_ape_num_pedido varchar, s_ape_num_pedido_fornecedor varchar, s_ape_observacao varchar,
  s_ape_status_pedido varchar, s_ape_tipo_frete varchar, s_ape_tipo_nota varchar, t_ape_hora_atualizacao time,
  t_ape_hora_cadastro time);
CREATE TABLE aphiscompra (
  i_aph_ide integer DEFAULT nextval('seque_aphiscompra') PRIMARY KEY, d_aph_data_atualizacao date,
  d_aph_data_cadastro date, i_aph_cod_produto integer DEFAULT 0, i_aph_cod_ref_grade integer,
  i_aph_empresa integer DEFAULT 0, i_aph_ide_pedido integer DEFAULT 0,
  i_aph_usua_atualizacao integer DEFAULT 0, i_aph_usua_cadastro integer DEFAULT 0,
  n_aph_margem_lucro numeric(15,4) DEFAULT 0, n_aph_qtd numeric(15,4) DEFAULT 0,
  n_aph_qtd_entregue numeric(15,4) DEFAULT 0, n_aph_valor_total numeric(15,4) DEFAULT 0,
  n_aph_vlr_unitario numeric(15,4) DEFAULT 0, n_aph_vlr_venda numeric(15,4) DEFAULT 0,
  s_apd_descricao varchar, s_aph_num_pedido varchar, t_aph_hora_atualizacao time, t_aph_hora_cadastro time);
CREATE TABLE aprodutos (
  ccodproduto integer DEFAULT nextval('seque_aprodutos') PRIMARY KEY, cantpoduto varchar, cbarproduto varchar,
  ccadproduto date, ccplproduto varchar, cdepproduto integer DEFAULT 0, cdesproduto varchar,
  cdtatuproduto date, cdtcadproduto date, ceidproduto numeric(15,4) DEFAULT 0, cfotproduto varchar,
  cgruporduto integer DEFAULT 0, choatuproduto time, chocadproduto time, clinproduto integer DEFAULT 0,
  clistaprecos integer DEFAULT 0, clucproduto numeric(15,4) DEFAULT 0, cmarproduto integer DEFAULT 0,
  cminproduto numeric(15,4) DEFAULT 0, copatuproduto integer DEFAULT 0, copcadproduto varchar,
  cpcoproduto numeric(15,4) DEFAULT 0, cpcuproduto numeric(15,4) DEFAULT 0,
  cpebproduto numeric(15,4) DEFAULT 0, cpelproduto numeric(15,4) DEFAULT 0, cperaltvenda integer DEFAULT 0,
  cponestoque varchar, cpriceback numeric(15,4) DEFAULT 0, cpriceprotection numeric(15,4) DEFAULT 0,
  cpveproduto numeric(15,4) DEFAULT 0, cqtde10produto numeric(15,4) DEFAULT 0,
  cqtde11produto numeric(15,4) DEFAULT 0, cqtde12produto numeric(15,4) DEFAULT 0,
  cqtde13produto numeric(15,4) DEFAULT 0, cqtde14produto numeric(15,4) DEFAULT 0,
  cqtde15produto numeric(15,4) DEFAULT 0, cqtde16produto numeric(15,4) DEFAULT 0,
  cqtde17produto numeric(15,4) DEFAULT 0, cqtde18produto numeric(15,4) DEFAULT 0,
  cqtde19produto numeric(15,4) DEFAULT 0, cqtde1produto numeric(15,4) DEFAULT 0,
  cqtde20produto numeric(15,4) DEFAULT 0, cqtde21produto numeric(15,4) DEFAULT 0,
  cqtde22produto numeric(15,4) DEFAULT 0, cqtde23produto numeric(15,4) DEFAULT 0,
  cqtde24produto numeric(15,4) DEFAULT 0, cqtde25produto numeric(15,4) DEFAULT 0,
  cqtde26produto numeric(15,4) DEFAULT 0, cqtde27produto numeric(15,4) DEFAULT 0,
  cqtde28produto numeric(15,4) DEFAULT 0, cqtde29produto numeric(15,4) DEFAULT 0,
  cqtde2produto numeric(15,4) DEFAULT 0, cqtde30produto numeric(15,4) DEFAULT 0,
  cqtde3produto numeric(15,4) DEFAULT 0, cqtde4produto numeric(15,4) DEFAULT 0,
  cqtde5produto numeric(15,4) DEFAULT 0, cqtde6produto numeric(15,4) DEFAULT 0,
  cqtde7produto numeric(15,4) DEFAULT 0, cqtde8produto numeric(15,4) DEFAULT 0,
  cqtde9produto numeric(15,4) DEFAULT 0, cqtdproduto numeric(15,4) DEFAULT 0, crefporduto varchar,
  csitproduto integer DEFAULT 0, ctab1produto numeric(15,4) DEFAULT 0, ctab2produto numeric(15,4) DEFAULT 0,
  ctab3produto numeric(15,4) DEFAULT 0, ctipproduto integer DEFAULT 0, ctriproduto integer DEFAULT 0,
  cuniproduto varchar, cusatuproduto varchar, cuscadproduto varchar, cvalortabela numeric(15,4) DEFAULT 0,
  d_apr_data_fim_promocao date, d_apr_data_formacao date, d_apr_data_inicio_promocao date,
  i_apr_cod_anp integer DEFAULT 0, i_apr_codif integer DEFAULT 0, i_apr_codigo_afo integer DEFAULT 0,
  i_apr_codigo_apr integer, i_apr_codigo_baixa_apr integer DEFAULT 0,
  i_apr_codigo_cna integer DEFAULT 0, i_apr_codigo_cnm integer DEFAULT 0, i_apr_codigo_cor integer DEFAULT 0,
  i_apr_codigo_naf integer DEFAULT 0, i_apr_codigo_tem integer DEFAULT 0, i_apr_codigo_tes integer DEFAULT 0,
  i_apr_codigo_tmat integer DEFAULT 0, i_apr_exige_evento integer DEFAULT 0,
  i_apr_exige_receituario integer DEFAULT 0, i_apr_fator_conversao numeric(15,4) DEFAULT 0,
  i_apr_imprime_grade_nfe integer DEFAULT 0, i_apr_imprime_ref_nfe integer DEFAULT 0,
  i_apr_inativa_produto_cp integer DEFAULT 0, i_apr_kit integer DEFAULT 0,
  i_apr_permite_venda_zerada integer DEFAULT 0, i_apr_possui_indice_tecnico integer DEFAULT 0,
  i_apr_produto_fci integer DEFAULT 0, i_apr_sequencia integer DEFAULT 0,
  i_apr_tipo_codificacao integer DEFAULT 0, i_apr_usu_balanca integer DEFAULT 0,
  i_pro_tipo_cobranca integer DEFAULT 0, i_pro_tipo_comissao integer DEFAULT 0, imagem integer DEFAULT 0,
  n_apr_comissao_vend numeric(15,4) DEFAULT 0, n_apr_consumo_metor numeric(15,4) DEFAULT 0,
  n_apr_custo_medio numeric(15,4) DEFAULT 0, n_apr_desconto_compra numeric(15,4) DEFAULT 0,
  n_apr_desconto_custo numeric(15,4) DEFAULT 0, n_apr_desconto_minimo numeric(15,4) DEFAULT 0,
  n_apr_desconto_normal numeric(15,4) DEFAULT 0, n_apr_desconto_padrao numeric(15,4) DEFAULT 0,
  n_apr_desconto_tabela1 numeric(15,4) DEFAULT 0, n_apr_desconto_tabela10 numeric(15,4) DEFAULT 0,
  n_apr_desconto_tabela2 numeric(15,4) DEFAULT 0, n_apr_desconto_tabela3 numeric(15,4) DEFAULT 0,
  n_apr_desconto_tabela4 numeric(15,4) DEFAULT 0, n_apr_desconto_tabela5 numeric(15,4) DEFAULT 0,
  n_apr_desconto_tabela6 numeric(15,4) DEFAULT 0, n_apr_desconto_tabela7 numeric(15,4) DEFAULT 0,
  n_apr_desconto_tabela8 numeric(15,4) DEFAULT 0, n_apr_desconto_tabela9 numeric(15,4) DEFAULT 0,
  n_apr_gas_importado numeric(15,4) DEFAULT 0, n_apr_icm_saida numeric(15,4) DEFAULT 0,
  n_apr_kgm2 numeric(15,4) DEFAULT 0, n_apr_perc_custo_ope numeric(15,4) DEFAULT 0,
  n_apr_perc_custo_venda numeric(15,4) DEFAULT 0, n_apr_perc_desctos numeric(15,4) DEFAULT 0,
  n_apr_perc_desp_aces numeric(15,4) DEFAULT 0, n_apr_perc_financeiro numeric(15,4) DEFAULT 0,
  n_apr_perc_frete numeric(15,4) DEFAULT 0, n_apr_perc_gas_natural numeric(15,4) DEFAULT 0,
  n_apr_perc_icm_saida numeric(15,4) DEFAULT 0, n_apr_perc_impostos numeric(15,4) DEFAULT 0,
  n_apr_perc_ipi_compra numeric(15,4) DEFAULT 0, n_apr_perc_lucro numeric(15,4) DEFAULT 0,
  n_apr_perc_pglp numeric(15,4) DEFAULT 0, n_apr_perc_seguro numeric(15,4) DEFAULT 0,
  n_apr_perc_vend numeric(15,4) DEFAULT 0, n_apr_permite_venda_fracionada integer DEFAULT 0,
  n_apr_preco_fabrica numeric(15,4) DEFAULT 0, n_apr_qtd_embalagem numeric(15,4) DEFAULT 0,
  n_apr_qtde_31_estoque numeric(15,4) DEFAULT 0, n_apr_qtde_32_estoque numeric(15,4) DEFAULT 0,
  n_apr_qtde_33_estoque numeric(15,4) DEFAULT 0, n_apr_qtde_34_estoque numeric(15,4) DEFAULT 0,
  n_apr_qtde_35_estoque numeric(15,4) DEFAULT 0, n_apr_qtde_36_estoque numeric(15,4) DEFAULT 0,
  n_apr_qtde_37_estoque numeric(15,4) DEFAULT 0, n_apr_qtde_38_estoque numeric(15,4) DEFAULT 0,
  n_apr_qtde_39_estoque numeric(15,4) DEFAULT 0, n_apr_qtde_40_estoque numeric(15,4) DEFAULT 0,
  n_apr_qtde_41_estoque numeric(15,4) DEFAULT 0, n_apr_qtde_42_estoque numeric(15,4) DEFAULT 0,
  n_apr_qtde_43_estoque numeric(15,4) DEFAULT 0, n_apr_qtde_44_estoque numeric(15,4) DEFAULT 0,
  n_apr_qtde_45_estoque numeric(15,4) DEFAULT 0, n_apr_qtde_46_estoque numeric(15,4) DEFAULT 0,
  n_apr_qtde_47_estoque numeric(15,4) DEFAULT 0, n_apr_qtde_48_estoque numeric(15,4) DEFAULT 0,
  n_apr_qtde_49_estoque numeric(15,4) DEFAULT 0, n_apr_qtde_50_estoque numeric(15,4) DEFAULT 0,
  n_apr_qtde_defeito numeric(15,4) DEFAULT 0, n_apr_qtemp_comb numeric(15,4) DEFAULT 0,
  n_apr_tabela10 numeric(15,4) DEFAULT 0, n_apr_tabela4 numeric(15,4) DEFAULT 0,
  n_apr_tabela5 numeric(15,4) DEFAULT 0, n_apr_tabela6 numeric(15,4) DEFAULT 0,
  n_apr_tabela7 numeric(15,4) DEFAULT 0, n_apr_tabela8 numeric(15,4) DEFAULT 0,
  n_apr_tabela9 numeric(15,4) DEFAULT 0, n_apr_val_icms_substituicao numeric(15,4) DEFAULT 0,
  n_apr_valor_credito_icm numeric(15,4) DEFAULT 0, n_apr_valor_custo_ope numeric(15,4) DEFAULT 0,
  n_apr_valor_custo_venda numeric(15,4) DEFAULT 0, n_apr_valor_desctos numeric(15,4) DEFAULT 0,
  n_apr_valor_desp_aces numeric(15,4) DEFAULT 0, n_apr_valor_despesa_produto numeric(15,4) DEFAULT 0,
  n_apr_valor_financeiro numeric(15,4) DEFAULT 0, n_apr_valor_frete numeric(15,4) DEFAULT 0,
  n_apr_valor_impostos numeric(15,4) DEFAULT 0, n_apr_valor_ipi_compra numeric(15,4) DEFAULT 0,
  n_apr_valor_lucro numeric(15,4) DEFAULT 0, n_apr_valor_lucro_zero numeric(15,4) DEFAULT 0,
  n_apr_valor_nota_entrada numeric(15,4) DEFAULT 0, n_apr_valor_partida numeric(15,4) DEFAULT 0,
  n_apr_valor_seguro numeric(15,4) DEFAULT 0, n_pro_comissaofot numeric(15,4) DEFAULT 0,
  n_pro_perc_comissao numeric(15,4) DEFAULT 0, n_pro_valor_n1 numeric(15,4) DEFAULT 0,
  n_pro_valor_n10 numeric(15,4) DEFAULT 0, n_pro_valor_n2 numeric(15,4) DEFAULT 0,
  n_pro_valor_n3 numeric(15,4) DEFAULT 0, n_pro_valor_n4 numeric(15,4) DEFAULT 0,
  n_pro_valor_n5 numeric(15,4) DEFAULT 0, n_pro_valor_n6 numeric(15,4) DEFAULT 0,
  n_pro_valor_n7 numeric(15,4) DEFAULT 0, n_pro_valor_n8 numeric(15,4) DEFAULT 0,
  n_pro_valor_n9 numeric(15,4) DEFAULT 0, n_pro_valor_ven1 numeric(15,4) DEFAULT 0,
  n_pro_valor_ven10 numeric(15,4) DEFAULT 0, n_pro_valor_ven2 numeric(15,4) DEFAULT 0,
  n_pro_valor_ven3 numeric(15,4) DEFAULT 0, n_pro_valor_ven4 numeric(15,4) DEFAULT 0,
  n_pro_valor_ven5 numeric(15,4) DEFAULT 0, n_pro_valor_ven6 numeric(15,4) DEFAULT 0,
  n_pro_valor_ven7 numeric(15,4) DEFAULT 0, n_pro_valor_ven8 numeric(15,4) DEFAULT 0,
  n_pro_valor_ven9 numeric(15,4) DEFAULT 0, per_dif_precos varchar, preco_minimo numeric(15,4) DEFAULT 0,
  preco_padrao numeric(15,4) DEFAULT 0, s_apr_antidotos_tratamento varchar, s_apr_base varchar,
  s_apr_borda varchar, s_apr_cest varchar, s_apr_cla_toxologica varchar, s_apr_cnpj_relevante varchar,
  s_apr_cod_benef_fiscal varchar, s_apr_codigo_lei116 varchar, s_apr_composicao varchar,
  s_apr_desc_anp varchar, s_apr_desc_reduzida varchar, s_apr_descricao_grades varchar, s_apr_dosagem varchar,
  s_apr_escala_relevante varchar, s_apr_formulacao varchar, s_apr_gru_quimico varchar, s_apr_iat varchar,
  s_apr_ippt varchar, s_apr_modulacao varchar, s_apr_nome_comercial varchar, s_apr_operacao varchar,
  s_apr_potencia varchar, s_apr_primeiros_socorros varchar, s_apr_principio_ativo varchar,
  s_apr_sistema_alarme varchar, s_apr_tensao varchar, tip_lab_loja varchar,
  tot_imp_venda numeric(15,4) DEFAULT 0);
CREATE TABLE aregretorno (
  i_arg_pagamento integer DEFAULT 0, n_arg_valorpago numeric(15,4) DEFAULT 0,
  n_arg_valortaxacobranca numeric(15,4) DEFAULT 0, s_arg_codigoocorrencia varchar,
  s_arg_motivoregistro varchar, s_arg_motivosocorrencia varchar, s_arg_nossonumero varchar,
  s_arg_numerodocumento varchar);
CREATE TABLE aromaneio (
  i_aro_ide integer DEFAULT nextval('seque_aromaneio') PRIMARY KEY, d_aro_data_execucao date);
CREATE TABLE asaidas (
  cidesaidas integer DEFAULT nextval('seque_asaidas') PRIMARY KEY, bairro_saidas varchar,
  c2notsaidas integer DEFAULT 0, c2srisaidas integer DEFAULT 0, cacesosaidas numeric(15,4) DEFAULT 0,
  cacrsaidas numeric(15,4) DEFAULT 0, caviaprsaidas varchar, cbimsaidas numeric(15,4) DEFAULT 0,
  cbipsaidas numeric(15,4) DEFAULT 0, cbissaidas integer DEFAULT 0, cbstsaidas numeric(15,4) DEFAULT 0,
  cbtrsaidas numeric(15,4) DEFAULT 0, cclisaidas integer DEFAULT 0, ccomsaidas varchar,
  ccupsaidas integer DEFAULT 0, ccussaidas numeric(15,4) DEFAULT 0, cdepsaidas integer DEFAULT 0,
  cdessaidas numeric(15,4) DEFAULT 0, cdtasaidas date, cdtcsaidas date, cdtsaisaidas date, cemisaidas date,
  cempresasaidas integer DEFAULT 0, cempsaidas integer DEFAULT 0, centsaidas numeric(15,4) DEFAULT 0,
  cep_saidas varchar, cfpgsaidas integer DEFAULT 0, choasaidas time, chocsaidas time,
  cicmsaidas numeric(15,4) DEFAULT 0, cidade_saidas varchar, cimpsaidas numeric(15,4) DEFAULT 0,
  cipisaidas numeric(15,4) DEFAULT 0, cmersaidas numeric(15,4) DEFAULT 0, cmsgsaidas integer DEFAULT 0,
  cnatsaidas varchar, cnotsaidas integer DEFAULT 0, cnpj_saidas varchar, cobssaidas varchar,
  copasaidas integer DEFAULT 0, copcsaidas integer DEFAULT 0, cpbrusaidas numeric(15,4) DEFAULT 0,
  cpedsaidas integer DEFAULT 0, cpf_saidas varchar, cpicmfrete varchar,
  cpliqvolsaidas numeric(15,4) DEFAULT 0, credsaidas varchar, csersaidas numeric(15,4) DEFAULT 0,
  csrisaidas integer DEFAULT 0, ctessaidas varchar, ctfresaidas varchar, ctotsaidas numeric(15,4) DEFAULT 0,
  ctrasaidas integer DEFAULT 0, cusasaidas varchar, cuscsaidas varchar, cvalorfrete numeric(15,4) DEFAULT 0,
  cvbrsaidas numeric(15,4) DEFAULT 0, cvensaidas integer DEFAULT 0, cvespsaidas varchar,
  cvicmfrete varchar, cvissaidas varchar, cvmarsaidas varchar,
  cvnumsaidas varchar, cvqtdsaidas varchar, cvstsaidas numeric(15,4) DEFAULT 0, d_asa_conclusao date,
  d_asa_data_autorizacao_nfce date, d_asa_data_cancelamento_nf date, d_asa_data_desembaraco date,
  d_asa_data_di date, d_asa_emissao_subst date, d_asa_previsao date, d_asa_retirada date,
  dep_saidas integer DEFAULT 0, endereco_saidas varchar, fone_saidas varchar, fot_saidas integer DEFAULT 0,
  h_asa_hora_autorizacao_nfce time, h_asa_hora_cancelamento_nf time, i_asa_benefix_canc integer DEFAULT 0,
  i_asa_ccf integer DEFAULT 0, i_asa_ccf_dav integer DEFAULT 0, i_asa_cod_aen_orig integer DEFAULT 0,
  i_asa_cod_asa_orig integer DEFAULT 0, i_asa_cod_nota_cupom integer DEFAULT 0,
  i_asa_cod_parceria integer DEFAULT 0, i_asa_codigo_eve integer DEFAULT 0,
  i_asa_codigo_nfi integer DEFAULT 0, i_asa_codigo_nfs integer DEFAULT 0, i_asa_codigo_pdi integer DEFAULT 0,
  i_asa_codigo_tab_preco integer DEFAULT 0, i_asa_codigo_tna integer DEFAULT 0,
  i_asa_contigencia integer DEFAULT 0, i_asa_coo_cupom integer DEFAULT 0,
  i_asa_coo_dav_emitida integer DEFAULT 0, i_asa_finalidade_nfe integer DEFAULT 0,
  i_asa_finalidade_venda integer DEFAULT 0, i_asa_forma_ii integer DEFAULT 0,
  i_asa_ide_contrato integer DEFAULT 0, i_asa_ide_trans_fin integer DEFAULT 0, i_asa_nsu integer DEFAULT 0,
  i_asa_num_nota_digitada integer DEFAULT 0, i_asa_oid_benefix integer DEFAULT 0,
  i_asa_receita_ide integer DEFAULT 0, i_asa_serie_benefix integer DEFAULT 0,
  i_asa_serie_devolucao integer DEFAULT 0, i_asa_serie_ecf integer DEFAULT 0,
  i_asa_status_nota_cupom integer DEFAULT 0, i_asa_tipo_pagto integer DEFAULT 0,
  i_asa_transacao_liberada integer DEFAULT 0, i_asa_url_code_nfce varchar, i_asa_via_ii integer DEFAULT 0,
  ide_futura integer DEFAULT 0, inscricao_saidas varchar, log_permissoes varchar,
  n_asa_base_icms_destaque numeric(15,4) DEFAULT 0, n_asa_base_ii numeric(15,4) DEFAULT 0,
  n_asa_base_st_destaque numeric(15,4) DEFAULT 0, n_asa_despesas_produtos numeric(15,4) DEFAULT 0,
  n_asa_icms_destaque numeric(15,4) DEFAULT 0, n_asa_num_nfse_subst numeric(15,4) DEFAULT 0,
  n_asa_perc_csll numeric(15,4) DEFAULT 0, n_asa_perc_deducao_iss numeric(15,4) DEFAULT 0,
  n_asa_perc_fun_rural numeric(15,4) DEFAULT 0, n_asa_perc_inss numeric(15,4) DEFAULT 0,
  n_asa_perc_ir numeric(15,4) DEFAULT 0, n_asa_perc_retencao_iss numeric(15,4) DEFAULT 0,
  n_asa_qtd_pontos_venda numeric(15,4) DEFAULT 0, n_asa_serie_fat numeric(15,4) DEFAULT 0,
  n_asa_st_destaque numeric(15,4) DEFAULT 0, n_asa_tot_desoneracao numeric(15,4) DEFAULT 0,
  n_asa_tot_impostos numeric(15,4) DEFAULT 0, n_asa_total_importado numeric(15,4) DEFAULT 0,
  n_asa_total_importado_direto numeric(15,4) DEFAULT 0, n_asa_total_nacional numeric(15,4) DEFAULT 0,
  n_asa_total_not_retido numeric(15,4) DEFAULT 0, n_asa_valor_afrmm numeric(15,4) DEFAULT 0,
  n_asa_valor_calc_ret_inss numeric(15,4) DEFAULT 0, n_asa_valor_calc_ret_issqn numeric(15,4) DEFAULT 0,
  n_asa_valor_cofins numeric(15,4) DEFAULT 0, n_asa_valor_cofins_st numeric(15,4) DEFAULT 0,
  n_asa_valor_csll numeric(15,4) DEFAULT 0, n_asa_valor_deducao numeric(15,4) DEFAULT 0,
  n_asa_valor_fun_rural numeric(15,4) DEFAULT 0, n_asa_valor_ii numeric(15,4) DEFAULT 0,
  n_asa_valor_ir numeric(15,4) DEFAULT 0, n_asa_valor_pis numeric(15,4) DEFAULT 0,
  n_asa_valor_pis_st numeric(15,4) DEFAULT 0, n_asa_valor_red_icms numeric(15,4) DEFAULT 0,
  n_asa_valor_seguro numeric(15,4) DEFAULT 0, nome_saidas varchar, proximidade_saidas varchar,
  rg_saidas varchar, s_asa_aos_cuidados varchar, s_asa_beneficio_fiscal varchar,
  s_asa_cfop_secundaria varchar, s_asa_chave_devolucao varchar, s_asa_chave_nfe varchar,
  s_asa_chave_nfe_refer varchar, s_asa_cnpj_adquirente varchar, s_asa_codigo_exportador varchar,
  s_asa_departamento varchar, s_asa_ident_sist_legado varchar, s_asa_local_desembaraco varchar,
  s_asa_numero_di varchar, s_asa_obs_digitadas varchar, s_asa_obs_pedido varchar, s_asa_prazo_entrega varchar,
  s_asa_protocolo_nf_canc varchar, s_asa_protocolo_nfe varchar, s_asa_protocolo_nfse varchar,
  s_asa_status_nf varchar, s_asa_status_pedido varchar, s_asa_tipo_venda varchar, s_asa_uf_adquirente varchar,
  s_asa_uf_desembaraco_adu varchar, s_asa_validade varchar, ser_pedido integer DEFAULT 0,
  situ_futura integer DEFAULT 0, uf_saidas varchar);
CREATE TABLE asduplicatas (
  cidedupli integer DEFAULT nextval('seque_asduplicatas') PRIMARY KEY, cbaispcdupli date, cboldupli varchar,
  ccjudupli numeric(15,4) DEFAULT 0, cclidupli integer DEFAULT 0, ccordupli numeric(15,4) DEFAULT 0,
  cdesdupli numeric(15,4) DEFAULT 0, cdpadupli date, cdtadupli date, cdtcdupli date, cdtspcdupli date,
  cempdupli integer DEFAULT 0, cfladupli varchar, choadupli time, chocdupli time, cisadupli integer DEFAULT 0,
  cjurdupli numeric(15,4) DEFAULT 0, cmsgdupli integer DEFAULT 0, cmuldupli numeric(15,4) DEFAULT 0,
  cnotdupli integer DEFAULT 0, cnprdupli integer DEFAULT 0, copadupli integer DEFAULT 0,
  copcdupli integer DEFAULT 0, corgdupli varchar, cserdupli integer DEFAULT 0, cspcdupli integer DEFAULT 0,
  ctipcobranca integer DEFAULT 0, ctipdupli varchar, ctpatldupli integer DEFAULT 0, ctpgdupli varchar,
  ctpincdupli integer DEFAULT 0, cusadupli varchar, cuscdupli varchar, cvendupli date,
  cvpadupli numeric(15,4) DEFAULT 0, cvprdupli numeric(15,4) DEFAULT 0, d_asd_envio_eletronico date,
  d_asd_impressao_boleto date, d_asd_segundo_vencto date, h_asd_impressao_boleto time,
  i_asd_codigo_afat integer, i_asd_codigo_emp_baixa integer DEFAULT 0, i_asd_codigo_tco1 integer DEFAULT 0,
  i_asd_ide_trans_fin integer DEFAULT 0, i_asd_numero_spc integer DEFAULT 0,
  i_asd_rem_env_eletronica integer DEFAULT 0, i_asd_rem_rec_eletronica integer DEFAULT 0,
  i_asd_repacelamento integer DEFAULT 0, i_asd_seq_recibo integer DEFAULT 0, i_asd_tipo_spc integer DEFAULT 0,
  log_permissoes varchar, n_asd_qtd_pontos_recebimento numeric(15,4) DEFAULT 0, obs_dupli varchar,
  s_asd_boleto_fatura varchar, s_asd_codigo_barras_boleto varchar, s_asd_linha_digitavel_boleto varchar,
  venc_original_dup date);
CREATE TABLE atalho_tela_principal (
  i_atp_cod_atl_tela integer DEFAULT nextval('seque_atalho_tela_principal') PRIMARY KEY,
  i_atp_aplicacao integer DEFAULT 0, i_atp_cod_usu integer DEFAULT 0, i_atp_pos_x integer DEFAULT 0,
  i_atp_pos_y integer DEFAULT 0, s_atp_atalho varchar, s_atp_funcao varchar);
CREATE TABLE atransportadora (
  ccodtransportadora integer DEFAULT nextval('seque_atransportadora') PRIMARY KEY, cbaitransportadora varchar,
  cceptransportadora varchar, ccidtransportadora varchar, ccnpjtransportadora varchar,
  ccontransportadora varchar, ccpftransportadora varchar, cematransportador varchar,
  cendtransportadora varchar, cesptransportadora varchar, cfaxtransportadora varchar,
  cfontransportadora varchar, cinstransportadora varchar, cmarcatransportadora varchar,
  cnomtransportadora varchar, cplatransportadora varchar, ctiptransportadora integer DEFAULT 0,
  cuftransportadora varchar, s_atr1_codigo_antt varchar, s_atr1_uf_veiculo varchar);
CREATE TABLE boletoscobrebem (
  i_bcx_codigo integer DEFAULT nextval('seque_boletoscobrebem') PRIMARY KEY, d_bcx_data_emissao date,
  d_tbc_geracao_remessa date, i_bcx_codigo_afad integer DEFAULT 0, i_bcx_codigo_afat integer DEFAULT 0,
  i_bcx_codigo_asd integer DEFAULT 0, i_bcx_codigo_tco1 integer DEFAULT 0, i_bcx_codigo_tem integer DEFAULT 0,
  i_bcx_status_anterior integer DEFAULT 0, i_bcx_status_boleto integer DEFAULT 0,
  n_bcx_valor_boleto numeric(15,4) DEFAULT 0, s_bcx_codigo_motivo varchar, s_bcx_descricao_motivo varchar,
  s_bcx_numero_boleto varchar, t_bcx_hora_emissao time);
CREATE TABLE carta_correcao (
  i_cce_codigo integer DEFAULT nextval('seque_carta_correcao') PRIMARY KEY,
  i_cce_codigo_asa integer DEFAULT 0, i_cce_sequencia_carta integer DEFAULT 0, s_cce_motivo_carta varchar,
  s_cce_protocolo_carta varchar);
CREATE TABLE cfop (
  s_cfo_codigo varchar PRIMARY KEY, s_cfo_codigo_cfo varchar, s_cfo_descricao varchar);
CREATE TABLE chaves_pix (
  i_pix_codigo integer DEFAULT nextval('seque_chaves_pix') PRIMARY KEY, s_pix_certificado varchar,
  s_pix_chave varchar, s_pix_chave_api varchar, s_pix_chave_desenvolvedor varchar, s_pix_cidade_conta varchar,
  s_pix_nome_conta varchar, s_pix_url_auth varchar, s_pix_url_request varchar);
CREATE TABLE cnae (
  i_cna_codigo integer PRIMARY KEY, s_cna_descricao varchar);
CREATE TABLE consultas_spc (
  i_csp_codigo integer DEFAULT nextval('seque_consultas_spc') PRIMARY KEY, d_csp_data_consulta date,
  i_csp_codigo_acl integer DEFAULT 0, s_csp_observacoes varchar, s_csp_operador varchar,
  s_csp_situacao varchar, s_csp_tipo_consulta varchar, t_csp_hora_consulta time);
CREATE TABLE cstestado (
  i_cst_codigo integer DEFAULT nextval('seque_cstestado') PRIMARY KEY, i_cst_codigo_apr integer DEFAULT 0,
  i_cst_csosn_consumo integer DEFAULT 0, i_cst_csosn_revenda integer DEFAULT 0, s_cst_cst varchar,
  s_cst_cst_consumo varchar, s_cst_uf varchar);
CREATE TABLE davos (
  i_dvs_codigo integer DEFAULT nextval('seque_davos') PRIMARY KEY, d_dvs_data date,
  i_dvs_codigo_asa integer DEFAULT 0, i_dvs_codigo_tem integer DEFAULT 0, i_dvs_codigo_tse integer DEFAULT 0,
  i_dvs_codigo_tve integer DEFAULT 0, i_dvs_codigo_usu integer DEFAULT 0,
  n_dvs_acrescimo numeric(15,4) DEFAULT 0, n_dvs_desconto numeric(15,4) DEFAULT 0,
  n_dvs_valor_total numeric(15,4) DEFAULT 0, s_dvs_nome_usu varchar, s_dvs_numero varchar, s_dvs_obs varchar);
CREATE TABLE davs (
  i_dve_codigo integer DEFAULT nextval('seque_davs') PRIMARY KEY, d_dve_data date,
  d_dve_data_primeira_prestacao date, i_dve_codigo_acl integer DEFAULT 0, i_dve_codigo_asa integer DEFAULT 0,
  i_dve_codigo_dve integer DEFAULT 0, i_dve_codigo_ncp integer DEFAULT 0, i_dve_codigo_tem integer DEFAULT 0,
  i_dve_codigo_tfo integer DEFAULT 0, i_dve_codigo_tse integer DEFAULT 0, i_dve_codigo_tve integer DEFAULT 0,
  i_dve_codigo_usu integer DEFAULT 0, i_dve_conferido integer DEFAULT 0, i_dve_coo_dav integer DEFAULT 0,
  i_dve_dias_entre_prestacoes integer DEFAULT 0, i_dve_faturada integer DEFAULT 0,
  i_dve_mesmo_dia_prestacoes integer DEFAULT 0, i_dve_tabela_preco integer DEFAULT 0,
  i_dve_tipo_juro integer DEFAULT 0, i_dve_tipo_quebra integer DEFAULT 0,
  n_dve_acrescimo numeric(15,4) DEFAULT 0, n_dve_acrescimo_subtotal numeric(15,4) DEFAULT 0,
  n_dve_desconto numeric(15,4) DEFAULT 0, n_dve_juros numeric(15,4) DEFAULT 0,
  n_dve_perc_juros numeric(15,4) DEFAULT 0, n_dve_sub_total numeric(15,4) DEFAULT 0,
  n_dve_valor_entrada numeric(15,4) DEFAULT 0, n_dve_valor_total numeric(15,4) DEFAULT 0,
  s_dve_nome_usu varchar, s_dve_numero varchar, s_dve_obs varchar);
CREATE TABLE dfe (
  i_dfe_codigo integer DEFAULT nextval('seque_dfe') PRIMARY KEY, b_dfe_xml bytea,
  i_dfe_status integer DEFAULT 0, s_dfe_chave varchar);
CREATE TABLE distrib_ped_compra (
  i_dpc_codigo integer DEFAULT nextval('seque_distrib_ped_compra') PRIMARY KEY,
  i_dpc_cod_aphis integer DEFAULT 0, i_dpc_cod_ped_compra integer DEFAULT 0, i_dpc_cod_prod integer DEFAULT 0,
  i_dpc_emp_destino integer DEFAULT 0, n_dpc_perc_distrib numeric(15,4) DEFAULT 0,
  n_dpc_qtde_distrib numeric(15,4) DEFAULT 0);
CREATE TABLE duplicata_pedido (
  i_dpe_codigo integer DEFAULT nextval('seque_duplicata_pedido') PRIMARY KEY, d_dpe_data_vencimento date,
  i_dpe_codigo_pdi integer DEFAULT 0, i_dpe_numero_duplicata integer DEFAULT 0,
  i_dpe_tipocobranca integer DEFAULT 0, n_dpe_valor numeric(15,4) DEFAULT 0);
CREATE TABLE estornos (
  ide_estornos integer DEFAULT nextval('seque_estornos') PRIMARY KEY, data_estorno date, hora_estorno time,
  ope_estorno integer DEFAULT 0, usu_estorno varchar, tab_estorno varchar, ide_tab_estorno integer DEFAULT 0,
  des_estorno varchar, emp_estorno integer DEFAULT 0, mod_estorno varchar, s_est_tipo_estorno varchar,
  i_est_codigo_principal integer DEFAULT 0, s_est_motivo_estorno varchar);
CREATE TABLE eventos (
  i_eve_codigo integer DEFAULT nextval('seque_eventos') PRIMARY KEY, d_eve_data_fechamento date,
  d_eve_data_realizacao date, i_eve_codigo_acl integer DEFAULT 0, i_eve_codigo_tve integer DEFAULT 0,
  i_eve_status integer DEFAULT 0, s_eve_descricao varchar, s_eve_despesas varchar, s_eve_local varchar,
  s_eve_obs varchar, s_eve_servico varchar);
CREATE TABLE fonte_indicacao (
  i_fon_codigo integer DEFAULT nextval('seque_fonte_indicacao') PRIMARY KEY, s_fon_descricao varchar);
CREATE TABLE forne_produto (
  i_fpr_codigo integer DEFAULT nextval('seque_forne_produto') PRIMARY KEY, i_fpr_codigo_afo integer DEFAULT 0,
  i_fpr_codigo_apr integer DEFAULT 0);
CREATE TABLE grade (
  i_gra_codigo integer DEFAULT nextval('seque_grade') PRIMARY KEY, s_gra_descricao varchar);
CREATE TABLE grades_produto (
  i_grp_codigo integer DEFAULT nextval('seque_grades_produto') PRIMARY KEY,
  i_grp_codigo_apr integer DEFAULT 0, i_grp_codigo_gra integer DEFAULT 0);
CREATE TABLE indices_ecf (
  i_ind_codigo integer DEFAULT nextval('seque_indices_ecf') PRIMARY KEY, i_ind_codigo_tse integer DEFAULT 0,
  s_ind_indice varchar);
CREATE TABLE indices_tecnicos (
  i_int_codigo integer DEFAULT nextval('seque_indices_tecnicos') PRIMARY KEY,
  i_int_codigo_apr integer DEFAULT 0, i_int_codigo_apr_baixar integer DEFAULT 0, i_int_tipo integer DEFAULT 0,
  n_int_quantidade numeric(15,4) DEFAULT 0);
CREATE TABLE iss (
  i_iss_codigo integer DEFAULT nextval('seque_iss') PRIMARY KEY, i_iss_codigo_atr integer DEFAULT 0,
  i_iss_codigo_tem integer DEFAULT 0, i_iss_natureza_trib integer DEFAULT 0,
  i_iss_tipo_tributacao integer DEFAULT 0, n_iss_percentual numeric(15,4) DEFAULT 0, s_iss_tributavel varchar);
CREATE TABLE item_dav (
  i_itd_codigo integer DEFAULT nextval('seque_item_dav') PRIMARY KEY, i_itd_codigo_apr integer DEFAULT 0,
  i_itd_codigo_dve integer DEFAULT 0, i_itd_codigo_tve integer DEFAULT 0, i_itd_numero_item integer DEFAULT 0,
  n_itd_acrescimo numeric(15,4) DEFAULT 0, n_itd_desconto numeric(15,4) DEFAULT 0,
  n_itd_quantidade numeric(15,4) DEFAULT 0, n_itd_valor_unitario numeric(15,4) DEFAULT 0,
  s_itd_descricao varchar, s_itd_indicador_cancelamento varchar);
CREATE TABLE item_pv (
  i_itv_codigo integer DEFAULT nextval('seque_item_pv') PRIMARY KEY, i_itv_codigo_apr integer DEFAULT 0,
  i_itv_codigo_pvd integer DEFAULT 0, i_itv_codigo_tve integer DEFAULT 0, i_itv_numero_item integer DEFAULT 0,
  n_itv_acrescimo numeric(15,4) DEFAULT 0, n_itv_desconto numeric(15,4) DEFAULT 0,
  n_itv_quantidade numeric(15,4) DEFAULT 0, n_itv_sub_total numeric(15,4) DEFAULT 0,
  n_itv_valor_total numeric(15,4) DEFAULT 0, n_itv_valor_unitario numeric(15,4) DEFAULT 0,
  s_itv_unidade varchar);
CREATE TABLE itens_pedidos (
  i_ipe_codigo integer DEFAULT nextval('seque_itens_pedidos') PRIMARY KEY, i_ipe_codigo_apr integer DEFAULT 0,
  i_ipe_codigo_pdi integer DEFAULT 0, i_ipe_codigo_tve integer DEFAULT 0,
  i_ipe_valor_entregue integer DEFAULT 0, i_ipe_valor_faturar integer DEFAULT 0,
  i_ipe_valor_pendente integer DEFAULT 0, n_ipe_qtd_afaturar numeric(15,4) DEFAULT 0,
  n_ipe_qtd_entregue numeric(15,4) DEFAULT 0, n_ipe_qtd_pendente numeric(15,4) DEFAULT 0,
  n_ipe_quantidade numeric(15,4) DEFAULT 0, n_ipe_val_acresc_venda numeric(15,4) DEFAULT 0,
  n_ipe_val_desc_venda numeric(15,4) DEFAULT 0, n_ipe_valor_acrescimo numeric(15,4) DEFAULT 0,
  n_ipe_valor_desconto numeric(15,4) DEFAULT 0, n_ipe_valor_despesas numeric(15,4) DEFAULT 0,
  n_ipe_valor_frete numeric(15,4) DEFAULT 0, n_ipe_valor_ipi numeric(15,4) DEFAULT 0,
  n_ipe_valor_st numeric(15,4) DEFAULT 0, n_ipe_valor_subtotal numeric(15,4) DEFAULT 0,
  n_ipe_valor_total numeric(15,4) DEFAULT 0, n_ipe_valor_unitario numeric(15,4) DEFAULT 0,
  s_ipe_desc_produto varchar);
CREATE TABLE lei116 (
  s_lei_codigo varchar, s_lei_descricao varchar);
CREATE TABLE log (
  codigo integer DEFAULT nextval('seque_log') PRIMARY KEY, antes varchar, datal date, depois varchar,
  hora time, operacao varchar, tabela varchar, usuario integer);
CREATE TABLE municipios (
  i_mun_codigo integer PRIMARY KEY, s_mun_nome varchar);
-- s_mva_ncm holds the NCM code: the sales join it as "s_mva_ncm = i_ncm_codigo" (integer to integer).
CREATE TABLE mvaestado (
  i_mva_codigo integer DEFAULT nextval('seque_mvaestado') PRIMARY KEY,
  n_mva_reducao_mva numeric(15,4) DEFAULT 0, n_mva_valor numeric(15,4) DEFAULT 0, s_mva_ncm integer,
  s_mva_uf_destino varchar, s_mva_uf_origem varchar);
CREATE TABLE ncm (
  i_ncm_codigo integer PRIMARY KEY, i_ncm_nome varchar, n_ncm_mva numeric(15,4) DEFAULT 0,
  n_ncm_mva_reajustavel numeric(15,4) DEFAULT 0, n_ncm_reducao_mva numeric(15,4) DEFAULT 0);
CREATE TABLE nfe_adicoes_exportacao (
  i_naf_codigo integer DEFAULT nextval('seque_nfe_adicoes_exportacao') PRIMARY KEY,
  n_naf_desconto numeric(15,4) DEFAULT 0, s_naf_codigo_fabricante varchar, s_naf_numero_adicao varchar,
  s_naf_seq_adicao varchar);
CREATE TABLE nfe_exportacao (
  i_nfs_codigo integer DEFAULT nextval('seque_nfe_exportacao') PRIMARY KEY, s_nfs_local_embarque varchar,
  s_nfs_uf_embarque varchar);
CREATE TABLE nfe_importacao (
  i_nfi_codigo integer DEFAULT nextval('seque_nfe_importacao') PRIMARY KEY, s_nfi_codigo_exportador varchar,
  s_nfi_local_desembaraco varchar, s_nfi_uf_desembaraco varchar);
CREATE TABLE nota_cupom (
  i_noc_codigo integer DEFAULT nextval('seque_nota_cupom') PRIMARY KEY,
  i_noc_ide_cupom_fiscal integer DEFAULT 0, i_noc_ide_nota integer DEFAULT 0);
CREATE TABLE notificacao (
  i_nti_codigo integer DEFAULT nextval('seque_notificacao') PRIMARY KEY,
  i_nti_cod_notificacao integer DEFAULT 0, i_nti_cod_usu integer DEFAULT 0);
CREATE TABLE numeros_cartoes (
  i_ncp_codigo integer DEFAULT nextval('seque_numeros_cartoes') PRIMARY KEY, s_ncp_numero varchar);
CREATE TABLE opc_grade (
  i_ogr_codigo integer DEFAULT nextval('seque_opc_grade') PRIMARY KEY, i_ogr_codigo_gra integer DEFAULT 0,
  s_ogr_descricao varchar);
CREATE TABLE opc_grade_produto (
  i_ogp_codigo integer DEFAULT nextval('seque_opc_grade_produto') PRIMARY KEY,
  i_ogp_codigo_apr integer DEFAULT 0, i_ogp_codigo_ogr integer DEFAULT 0);
CREATE TABLE opcoes_prod_emp (
  i_opc_codigo integer DEFAULT nextval('seque_opcoes_prod_emp') PRIMARY KEY,
  i_opc_codigo_apr integer DEFAULT 0, i_opc_codigo_tem integer DEFAULT 0, s_opc_prateleira varchar);
CREATE TABLE pagamento_pv (
  i_pgp_codigo integer DEFAULT nextval('seque_pagamento_pv') PRIMARY KEY, i_pgp_codigo_afo integer DEFAULT 0,
  i_pgp_codigo_pvd integer DEFAULT 0, n_pgp_valor numeric(15,4) DEFAULT 0);
CREATE TABLE paises (
  i_pai_codigo integer PRIMARY KEY, s_pai_nome varchar);
CREATE TABLE parametros (
  cusuariocod integer DEFAULT nextval('seque_parametros') PRIMARY KEY, ccaientmanual integer DEFAULT 0,
  ccaivenmanual integer DEFAULT 0, ccliusuario integer DEFAULT 0, cctavenresult integer DEFAULT 0,
  cfddupven integer DEFAULT 0, cfdupven integer DEFAULT 0, cfintroco integer DEFAULT 0,
  cfjdupven integer DEFAULT 0, clogempresa integer DEFAULT 0, clogview integer DEFAULT 0,
  cmostcusfront integer DEFAULT 0, cmsgboleto integer DEFAULT 0, cmsgusuario integer DEFAULT 0,
  cnomope varchar, cpedcust integer DEFAULT 0, cpedtpcobranca integer DEFAULT 0, cperaceret integer DEFAULT 0,
  cperaltdes integer DEFAULT 0, cperaltnot integer DEFAULT 0, cperaltped integer DEFAULT 0,
  cperaltvencto integer DEFAULT 0, cpercuspre integer DEFAULT 0, cperdatfront integer DEFAULT 0,
  cperdesvenda numeric(15,4) DEFAULT 0, cperemissao integer DEFAULT 0, cperestbaixa integer DEFAULT 0,
  cperestnota integer DEFAULT 0, cperestpedido integer DEFAULT 0, cpermultempr integer DEFAULT 0,
  cpernumnota integer DEFAULT 0, cpervenpre integer DEFAULT 0, cpervermov integer DEFAULT 0,
  cpervertran integer DEFAULT 0, cperviewempr integer DEFAULT 0, cqtdcod integer DEFAULT 0,
  cresblovenda integer DEFAULT 0, csalantfluxo integer DEFAULT 0, csenhausuario varchar,
  cseruusario integer DEFAULT 0, ctranusuario integer DEFAULT 0, cvendusuario integer DEFAULT 0,
  exige_cnpj integer DEFAULT 0, exige_cpf integer DEFAULT 0, exige_data_nasc integer DEFAULT 0,
  exige_endereco integer DEFAULT 0, exige_nome_composto integer DEFAULT 0, exige_telefone integer DEFAULT 0,
  f_avi_din integer DEFAULT 0, f_rec_cre integer DEFAULT 0, f_rec_din integer DEFAULT 0,
  i_par_acessa_notas_pre_front integer DEFAULT 0, i_par_acessa_notas_pre_ret integer DEFAULT 0,
  i_par_agrupar_produtos integer DEFAULT 0, i_par_alt_preco_produto_venda integer DEFAULT 0,
  i_par_altera_desc_produto_venda integer DEFAULT 0, i_par_altera_valor_prest_retaguarda integer DEFAULT 0,
  i_par_aplica_desconto_cliente integer DEFAULT 0, i_par_autentica_baixa integer DEFAULT 0,
  i_par_bai_rap_formas_pgto integer DEFAULT 0, i_par_bloq_fluxo_fora_mes integer DEFAULT 0,
  i_par_bloq_transacao_fora_mes integer DEFAULT 0, i_par_bloqueia_alt_juros integer DEFAULT 0,
  i_par_bloqueia_alt_vendedor_cliente integer DEFAULT 0, i_par_bloqueia_cliente_atrasado integer DEFAULT 0,
  i_par_bloqueia_cliente_atrasado_dias_p integer DEFAULT 0,
  i_par_bloqueia_cliente_atrasado_dias_v integer DEFAULT 0,
  i_par_bloqueia_cliente_atrasado_vista integer DEFAULT 0, i_par_bloqueia_data_baixa integer DEFAULT 0,
  i_par_bloqueia_desc_item_promo integer DEFAULT 0, i_par_bloqueia_venda_outro_cep integer DEFAULT 0,
  i_par_casas_deci_venda integer DEFAULT 0, i_par_codigo_favo_cred_auto integer DEFAULT 0,
  i_par_cta_dest_fpgto integer DEFAULT 0, i_par_cta_visualiza_front integer DEFAULT 0,
  i_par_desconto_maximo_item numeric(15,4) DEFAULT 0, i_par_descricao_imp_cupom integer DEFAULT 0,
  i_par_dias_max_entre_parcelas integer DEFAULT 0, i_par_dias_max_primeira_parcela integer DEFAULT 0,
  i_par_emissor_padrao_nfce integer DEFAULT 0, i_par_estorno_baixa_retaguarda integer DEFAULT 0,
  i_par_exige_cor_cad_produto integer DEFAULT 0, i_par_exige_depto_cad_produto integer DEFAULT 0,
  i_par_exige_email_cad_cliente integer DEFAULT 0, i_par_exige_grupo_cad_produto integer DEFAULT 0,
  i_par_exige_indicacao_cliente integer DEFAULT 0, i_par_exige_linha_cad_produto integer DEFAULT 0,
  i_par_exige_marca_cad_produto integer DEFAULT 0, i_par_exige_material_cad_produto integer DEFAULT 0,
  i_par_exige_motivo_canc_cf integer DEFAULT 0, i_par_exige_motivo_canc_item_cf integer DEFAULT 0,
  i_par_exige_motivo_canc_pedido integer DEFAULT 0, i_par_exige_motivo_desconto_cf integer DEFAULT 0,
  i_par_exige_motivo_desconto_item_cf integer DEFAULT 0,
  i_par_exige_motivo_liberacao_a_prazo_cf integer DEFAULT 0, i_par_exige_tipo_cliente integer DEFAULT 0,
  i_par_extrato_produto_mes integer DEFAULT 0, i_par_favo_vale_compra integer DEFAULT 0,
  i_par_favorecido_troco integer DEFAULT 0, i_par_inicia_situacao_cliente integer DEFAULT 0,
  i_par_lib_est_neg integer DEFAULT 0, i_par_lib_lim_cliente integer DEFAULT 0,
  i_par_libera_cli_cidade integer DEFAULT 0, i_par_libera_cli_consulta_spc integer DEFAULT 0,
  i_par_lim_cliente integer DEFAULT 0, i_par_mostra_conclusao integer DEFAULT 0,
  i_par_mostra_tabela_custo integer DEFAULT 0, i_par_motivo_estorno integer DEFAULT 0,
  i_par_nao_muda_emi_pv integer DEFAULT 0, i_par_nao_vende_minimo integer DEFAULT 0,
  i_par_nivel_usuario integer DEFAULT 0, i_par_numero_max_parcelas integer DEFAULT 0,
  i_par_operacao_compra_tna integer DEFAULT 0, i_par_operacao_venda_tna integer DEFAULT 0,
  i_par_per_alterar_cli integer DEFAULT 0, i_par_per_alterar_obs_dupli integer DEFAULT 0,
  i_par_per_cad_cli integer DEFAULT 0, i_par_per_excluir_cli integer DEFAULT 0,
  i_par_perm_cond_pagto integer DEFAULT 0, i_par_permit_fatura_os integer DEFAULT 0,
  i_par_permite_ace_prestacoes integer DEFAULT 0, i_par_permite_ace_transacoes_fro integer DEFAULT 0,
  i_par_permite_acessar_compras integer DEFAULT 0, i_par_permite_acessar_dups_receber integer DEFAULT 0,
  i_par_permite_acessar_fluxo_outras_datas integer DEFAULT 0, i_par_permite_acesso_dup_for integer DEFAULT 0,
  i_par_permite_acesso_front integer DEFAULT 0, i_par_permite_acesso_pasta_cliente integer DEFAULT 0,
  i_par_permite_alt_nf_ent integer DEFAULT 0, i_par_permite_alteracao_receber integer DEFAULT 0,
  i_par_permite_atualizar_versao integer DEFAULT 0, i_par_permite_baixa_pagar integer DEFAULT 0,
  i_par_permite_cad_preco_qtd_inc_prod integer DEFAULT 0,
  i_par_permite_cadastrar_fornecedores integer DEFAULT 0, i_par_permite_cadastrar_produtos integer DEFAULT 0,
  i_par_permite_canc_cf integer DEFAULT 0, i_par_permite_canc_item_cf integer DEFAULT 0,
  i_par_permite_canc_item_pedido integer DEFAULT 0, i_par_permite_canc_pedido integer DEFAULT 0,
  i_par_permite_carrega_pedido integer DEFAULT 0, i_par_permite_estornar_credito_cliente integer DEFAULT 0,
  i_par_permite_exc_nf_ent integer DEFAULT 0, i_par_permite_gerar_credito integer DEFAULT 0,
  i_par_permite_inc_nf_ent integer DEFAULT 0, i_par_permite_liberar_cli_atraso integer DEFAULT 0,
  i_par_permite_liberar_cli_spc integer DEFAULT 0, i_par_permite_remarcao integer DEFAULT 0,
  i_par_permite_selec_usu_flu integer DEFAULT 0, i_par_permite_utilizar_credito_venda integer DEFAULT 0,
  i_par_permite_ver_rentabilidade integer DEFAULT 0, i_par_permite_ver_todas_contas integer DEFAULT 0,
  i_par_produto_empresa integer DEFAULT 0, i_par_qtd_casas_qtd_venda integer DEFAULT 0,
  i_par_qtd_val_cod_barra integer DEFAULT 0, i_par_rg_presente integer DEFAULT 0,
  i_par_seleciona_cliente_inicio_venda integer DEFAULT 0,
  i_par_seleciona_tela_padroes_inicio_venda integer DEFAULT 0,
  i_par_seleciona_vendedor_inicio_venda integer DEFAULT 0, i_par_situacao_usuario integer DEFAULT 0,
  i_par_tecla_fechamento_tr1 integer DEFAULT 0, i_par_tipo_frete_padrao integer DEFAULT 0,
  i_par_trib_padrao integer DEFAULT 0, i_par_unidade_cad_produto varchar,
  i_par_utiliza_desc_item integer DEFAULT 0, i_par_visua_recebimento integer DEFAULT 0,
  mostra_inativ_lista_precos integer DEFAULT 0,
  n_par_perc_desc_recebimento_retaguarda numeric(15,4) DEFAULT 0, per_ace_flu_front integer DEFAULT 0,
  per_alt_dat_baixa_prest integer DEFAULT 0, per_alt_vendedor integer DEFAULT 0,
  per_man_est integer DEFAULT 0, per_max_dacr numeric(15,4) DEFAULT 0, per_max_dcor numeric(15,4) DEFAULT 0,
  per_max_djur numeric(15,4) DEFAULT 0, per_max_dmul numeric(15,4) DEFAULT 0,
  per_max_drec numeric(15,4) DEFAULT 0, per_tab_usuario integer DEFAULT 0,
  permite_agurpar_cliente integer DEFAULT 0, proibe_cnpj_dupli integer DEFAULT 0,
  proibe_cpf_dupli integer DEFAULT 0, s_par_emp_visua_receber varchar, tab_preco_padrao integer DEFAULT 0,
  vis_movi_front integer DEFAULT 0);
CREATE TABLE parcerias (
  i_prc_codigo integer DEFAULT nextval('seque_parcerias') PRIMARY KEY,
  n_prc_comi_aprazo numeric(15,4) DEFAULT 0, n_prc_comi_avista numeric(15,4) DEFAULT 0,
  n_prc_comi_geral numeric(15,4) DEFAULT 0, s_pcr_descricao_parceria varchar, s_pcr_endereco varchar,
  s_prc_bairro varchar, s_prc_celular varchar, s_prc_cep varchar, s_prc_cidade varchar, s_prc_email varchar,
  s_prc_fax varchar, s_prc_home varchar, s_prc_outro_contato varchar, s_prc_telefone varchar, s_prc_uf varchar);
CREATE TABLE pedido_status (
  i_pds_codigo integer DEFAULT nextval('seque_pedido_status') PRIMARY KEY, s_pds_descricao varchar);
CREATE TABLE pedidos (
  i_pdi_codigo integer DEFAULT nextval('seque_pedidos') PRIMARY KEY, d_pdi_data_atualizacao date,
  d_pdi_data_cadastro date, d_pdi_data_emissao date, d_pdi_data_faturamento date,
  d_pdi_data_primeira_prest date, d_pdi_previsao date, i_pdi_cod_pds integer DEFAULT 0,
  i_pdi_codigo_asa integer DEFAULT 0, i_pdi_codigo_atr1 integer DEFAULT 0, i_pdi_codigo_cli integer DEFAULT 0,
  i_pdi_codigo_dav integer DEFAULT 0, i_pdi_codigo_emp integer DEFAULT 0, i_pdi_codigo_eve integer DEFAULT 0,
  i_pdi_codigo_par integer DEFAULT 0, i_pdi_codigo_pv integer DEFAULT 0, i_pdi_codigo_sd integer DEFAULT 0,
  i_pdi_codigo_tabela_preco integer DEFAULT 0, i_pdi_codigo_ted integer DEFAULT 0,
  i_pdi_codigo_tfo integer DEFAULT 0, i_pdi_codigo_tfo1 integer DEFAULT 0, i_pdi_codigo_tpv integer DEFAULT 0,
  i_pdi_codigo_tse integer DEFAULT 0, i_pdi_codigo_tss integer DEFAULT 0, i_pdi_codigo_ttt integer DEFAULT 0,
  i_pdi_codigo_usu integer DEFAULT 0, i_pdi_codigo_ved integer DEFAULT 0, i_pdi_defeito integer DEFAULT 0,
  i_pdi_dias_prestacao integer DEFAULT 0, i_pdi_em_uso integer DEFAULT 0, i_pdi_identifica_pedido varchar,
  i_pdi_nao_envia_obs_nf integer DEFAULT 0, i_pdi_numero_pedido integer DEFAULT 0,
  i_pdi_ope_atu integer DEFAULT 0, i_pdi_ope_cadastro integer DEFAULT 0, i_pdi_status integer DEFAULT 0,
  i_pdi_status_defeito integer DEFAULT 0, i_pdi_tipo_entrega integer DEFAULT 0,
  i_pdi_tipo_juro integer DEFAULT 0, i_pdi_tipo_quebra integer DEFAULT 0,
  i_pdi_valor_entregue integer DEFAULT 0, i_pdi_valor_faturar integer DEFAULT 0,
  i_pdi_valor_pendente integer DEFAULT 0, i_pdi_venc_mesmo_dia integer DEFAULT 0,
  n_pdi_juros numeric(15,4) DEFAULT 0, n_pdi_perc_juro numeric(15,4) DEFAULT 0,
  n_pdi_peso_bruto numeric(15,4) DEFAULT 0, n_pdi_peso_liquido numeric(15,4) DEFAULT 0,
  n_pdi_valor_acrescimo numeric(15,4) DEFAULT 0, n_pdi_valor_desconto numeric(15,4) DEFAULT 0,
  n_pdi_valor_despesas numeric(15,4) DEFAULT 0, n_pdi_valor_entrada numeric(15,4) DEFAULT 0,
  n_pdi_valor_frete numeric(15,4) DEFAULT 0, n_pdi_valor_subtotal numeric(15,4) DEFAULT 0,
  n_pdi_valor_total numeric(15,4) DEFAULT 0, s_pdi_especie varchar, s_pdi_marca varchar,
  s_pdi_numero_volumes varchar, s_pdi_observacao varchar, s_pdi_peso_final varchar,
  s_pdi_peso_inicial varchar, s_pdi_qtde_volumes varchar, s_pdi_tipo_frete varchar, t_pdi_hora_atu time,
  t_pdi_hora_cadastro time, t_pdi_hora_previsao time);
CREATE TABLE pre_vendas (
  i_pvd_codigo integer DEFAULT nextval('seque_pre_vendas') PRIMARY KEY, d_pvd_data date,
  d_pvd_data_primeira_prestacao date, i_pvd_cancelado integer DEFAULT 0, i_pvd_codigo_acl integer DEFAULT 0,
  i_pvd_codigo_asa integer DEFAULT 0, i_pvd_codigo_ncp integer DEFAULT 0, i_pvd_codigo_tem integer DEFAULT 0,
  i_pvd_codigo_tfo integer DEFAULT 0, i_pvd_codigo_tse integer DEFAULT 0, i_pvd_codigo_tve integer DEFAULT 0,
  i_pvd_codigo_usu integer DEFAULT 0, i_pvd_coo integer DEFAULT 0,
  i_pvd_dias_entre_prestacoes integer DEFAULT 0, i_pvd_faturada integer DEFAULT 0,
  i_pvd_mesmo_dia_prestacoes integer DEFAULT 0, i_pvd_tabela_preco integer DEFAULT 0,
  i_pvd_tipo_juro integer DEFAULT 0, i_pvd_tipo_quebra integer DEFAULT 0,
  n_pvd_acrescimo numeric(15,4) DEFAULT 0, n_pvd_acrescimo_subtotal numeric(15,4) DEFAULT 0,
  n_pvd_desconto numeric(15,4) DEFAULT 0, n_pvd_juros numeric(15,4) DEFAULT 0,
  n_pvd_perc_juros numeric(15,4) DEFAULT 0, n_pvd_sub_total numeric(15,4) DEFAULT 0,
  n_pvd_valor_entrada numeric(15,4) DEFAULT 0, n_pvd_valor_total numeric(15,4) DEFAULT 0,
  s_pvd_nome_usu varchar, s_pvd_numero varchar, s_pvd_obs varchar);
CREATE TABLE preco_forma_pagto (
  i_pfp_codigo integer DEFAULT nextval('seque_preco_forma_pagto') PRIMARY KEY,
  i_pfp_codigo_tab_apr integer DEFAULT 0, i_pfp_codigo_tfo integer DEFAULT 0,
  i_pfp_cond_pagto_padrao integer DEFAULT 0);
CREATE TABLE prestacao_dav (
  d_prv_vencimento date, i_prv_codigo_dve integer DEFAULT 0, i_prv_numero integer DEFAULT 0,
  n_prv_valor numeric(15,4) DEFAULT 0);
CREATE TABLE prestacao_pv (
  i_pgp_codigo integer DEFAULT nextval('seque_prestacao_pv') PRIMARY KEY, d_pgp_vencimento date,
  i_pgp_codigo_pvd integer DEFAULT 0, i_pgp_numero integer DEFAULT 0, n_pgp_valor numeric(15,4) DEFAULT 0);
CREATE TABLE prods (
  prodcod integer DEFAULT 0);
CREATE TABLE prodtribempresa (
  i_pte_codigo integer DEFAULT nextval('seque_prodtribempresa') PRIMARY KEY,
  i_pte_codigo_apr integer DEFAULT 0, i_pte_codigo_atr integer DEFAULT 0, i_pte_codigo_emp integer DEFAULT 0);
CREATE TABLE produtos_kit (
  i_prk_codigo integer DEFAULT nextval('seque_produtos_kit') PRIMARY KEY, i_prk_codigo_apr integer DEFAULT 0,
  i_prk_codigo_apr_kit integer DEFAULT 0, n_prk_perc_desc_item numeric(15,4) DEFAULT 0,
  n_prk_qtde_baixar numeric(15,4) DEFAULT 0);
CREATE TABLE receita_ocular (
  ide_receita integer DEFAULT nextval('seque_receita_ocular') PRIMARY KEY, arm_longe_receita varchar,
  arm_perto_receita varchar, cli_receita integer DEFAULT 0, data_cada_receita date, descricao_receita varchar,
  medico_receita varchar, n_rec1_odl_alt numeric(15,4) DEFAULT 0,
  n_rec1_odl_cilindrico numeric(15,4) DEFAULT 0, n_rec1_odl_dnp numeric(15,4) DEFAULT 0,
  n_rec1_odl_eixo numeric(15,4) DEFAULT 0, n_rec1_odl_esferico numeric(15,4) DEFAULT 0,
  n_rec1_odp_adicao numeric(15,4) DEFAULT 0, n_rec1_odp_alt numeric(15,4) DEFAULT 0,
  n_rec1_odp_cilindrico numeric(15,4) DEFAULT 0, n_rec1_odp_dnp numeric(15,4) DEFAULT 0,
  n_rec1_odp_eixo numeric(15,4) DEFAULT 0, n_rec1_odp_esferico numeric(15,4) DEFAULT 0,
  n_rec1_oel_alt numeric(15,4) DEFAULT 0, n_rec1_oel_cilindrico numeric(15,4) DEFAULT 0,
  n_rec1_oel_dnp numeric(15,4) DEFAULT 0, n_rec1_oel_eixo numeric(15,4) DEFAULT 0,
  n_rec1_oel_esferico numeric(15,4) DEFAULT 0, n_rec1_oep_adicao numeric(15,4) DEFAULT 0,
  n_rec1_oep_alt numeric(15,4) DEFAULT 0, n_rec1_oep_cilindrico numeric(15,4) DEFAULT 0,
  n_rec1_oep_dnp numeric(15,4) DEFAULT 0, n_rec1_oep_eixo numeric(15,4) DEFAULT 0,
  n_rec1_oep_esferico numeric(15,4) DEFAULT 0, s_rec1_lente_longe varchar, s_rec1_lente_perto varchar);
CREATE TABLE registro_a2_notas (
  i_ra2_codigo integer DEFAULT nextval('seque_registro_a2_notas') PRIMARY KEY, d_ra2_data_movimento date,
  i_ra2_codigo_asa integer DEFAULT 0, i_ra2_tipo_documento integer DEFAULT 0,
  n_ra2_valor_documento numeric(15,4) DEFAULT 0, s_ra2_meiopagto varchar);
CREATE TABLE registrorj1 (
  i_rj1_codigo integer DEFAULT nextval('seque_registrorj1') PRIMARY KEY, d_rj1_data_emissao date,
  i_rj1_codigo_tse integer DEFAULT 0, i_rj1_numero_nota integer DEFAULT 0,
  i_rj1_tipo_documento integer DEFAULT 0, n_rj1_acrescimo_subtotal numeric(15,4) DEFAULT 0,
  n_rj1_cancelamento_acrescimo numeric(15,4) DEFAULT 0, n_rj1_desconto_subtotal numeric(15,4) DEFAULT 0,
  n_rj1_subtotal_doc numeric(15,4) DEFAULT 0, n_rj1_valo_liquido numeric(15,4) DEFAULT 0,
  s_rj1_chave_nota varchar, s_rj1_cnpj_emissor varchar, s_rj1_cpf_cnpj_adquirente varchar,
  s_rj1_indicador_canc varchar, s_rj1_indicador_ordem varchar, s_rj1_nome_adquirente varchar,
  s_rj1_serie varchar, s_rj1_tipo varchar, s_rj1_tipo_acrescimno varchar, s_rj1_tipo_desconto varchar);
CREATE TABLE registrorj2 (
  i_rj2_codigo integer DEFAULT nextval('seque_registrorj2') PRIMARY KEY, d_rj2_data_emissao date,
  i_rj2_casas_quantidade integer DEFAULT 0, i_rj2_casas_valor_unitario integer DEFAULT 0,
  i_rj2_cod_produto integer DEFAULT 0, i_rj2_codigo_tse integer DEFAULT 0,
  i_rj2_numero_item integer DEFAULT 0, i_rj2_numero_nota integer DEFAULT 0,
  i_rj2_tipo_documento integer DEFAULT 0, n_rj2_acrescimo_item numeric(15,4) DEFAULT 0,
  n_rj2_desconto_item numeric(15,4) DEFAULT 0, n_rj2_quantidade numeric(15,4) DEFAULT 0,
  n_rj2_valor_total_liquido numeric(15,4) DEFAULT 0, n_rj2_valor_unitario numeric(15,4) DEFAULT 0,
  s_rj2_chave_nota varchar, s_rj2_cnpj_emissor varchar, s_rj2_codigo_produto varchar, s_rj2_descricao varchar,
  s_rj2_serie varchar, s_rj2_tipo varchar, s_rj2_totalizador_parcial varchar, s_rj2_unidade varchar);
CREATE TABLE resultado (
  coluna1 date, coluna10 varchar, coluna2 numeric(15,4) DEFAULT 0, coluna3 varchar, coluna4 varchar,
  coluna5 varchar, coluna6 varchar, coluna7 varchar, coluna8 varchar, coluna9 varchar);
CREATE TABLE resultado18 (
  coluna1 varchar, coluna10 varchar, coluna11 varchar, coluna12 varchar, coluna13 varchar, coluna14 varchar,
  coluna2 varchar, coluna3 varchar, coluna4 varchar, coluna5 varchar, coluna6 varchar, coluna7 varchar,
  coluna8 varchar, coluna9 varchar);
CREATE TABLE seq_transacao_fin (
  i_seq_ide_fin integer DEFAULT nextval('seque_seq_transacao_fin') PRIMARY KEY);
CREATE TABLE situacao_ordem (
  i_sit_codigo integer DEFAULT nextval('seque_situacao_ordem') PRIMARY KEY, s_sit_descricao varchar);
CREATE TABLE tabela_csosn (
  i_cso_codigo integer PRIMARY KEY, s_cso_descricao varchar);
CREATE TABLE tabempfavorecido (
  i_tmf_codigo integer DEFAULT nextval('seque_tabempfavorecido') PRIMARY KEY,
  i_tmf_codigo_emp integer DEFAULT 0, i_tmf_codigo_favo integer DEFAULT 0);
CREATE TABLE tbackup (
  datab date, erro varchar, tipo integer DEFAULT 0);
CREATE TABLE tbanco (
  ccodbanco varchar PRIMARY KEY, cnombanco varchar, ctipentidade integer DEFAULT 0);
CREATE TABLE tcep (
  ccodcep varchar PRIMARY KEY, cbaicep varchar, ccidcep varchar, ctipcep integer DEFAULT 0, cufcep varchar,
  i_tce_codigo_cidade integer DEFAULT 0, i_tce_codigo_pais integer DEFAULT 0,
  i_tce_codigo_uf integer DEFAULT 0, i_tce_tipo_cep integer DEFAULT 0, s_tce_logradouro varchar,
  s_tce_nome_pais varchar);
CREATE TABLE tclasse_cliente (
  i_tcc_codigo integer DEFAULT nextval('seque_tclasse_cliente') PRIMARY KEY, i_tcc_descricao varchar);
CREATE TABLE tcliente (
  codtipocliente integer DEFAULT nextval('seque_tcliente') PRIMARY KEY, destipcliente varchar,
  i_tcl_cor_cliente integer DEFAULT 0);
CREATE TABLE tconfcobrebem (
  i_tco1_codigo integer DEFAULT nextval('seque_tconfcobrebem') PRIMARY KEY,
  i_tco1_banco_cobranca integer DEFAULT 0, i_tco1_codigo_tem integer DEFAULT 0,
  i_tco1_conta_baixa integer DEFAULT 0, i_tco1_diasbaixadevolucao integer DEFAULT 0,
  i_tco1_diasprotesto integer DEFAULT 0, i_tco1_favorecido_baixo integer DEFAULT 0,
  i_tco1_flag_numero_doc integer DEFAULT 0, i_tco1_forma_pagamento integer DEFAULT 0,
  i_tco1_gera_arq_remessa integer DEFAULT 0, i_tco1_gera_registro_cancelamento integer DEFAULT 0,
  i_tco1_imprime_nome_pessoa integer DEFAULT 0, i_tco1_instrucaocobranca3 integer DEFAULT 0,
  i_tco1_integracao integer DEFAULT 0, i_tco1_introducaocobranca1 integer DEFAULT 0,
  i_tco1_introducaocobranca2 integer DEFAULT 0, i_tco1_mostra_servico_boleto integer DEFAULT 0,
  i_tco1_numero_convenio integer DEFAULT 0, i_tco1_preview integer DEFAULT 0,
  i_tco1_sequencia_remessa integer DEFAULT 0, i_tco_modalidade integer DEFAULT 0,
  i_tco_modalidade2 integer DEFAULT 0, i_tco_tipo_nosso_numero integer DEFAULT 0,
  n_tco1_percentualmultaatraso numeric(15,4) DEFAULT 0, n_tco1_valor_adicional numeric(15,4) DEFAULT 0,
  n_tco1_valorjurusdiaatraso numeric(15,4) DEFAULT 0, s_tco1_agencia varchar, s_tco1_caminho_salvar varchar,
  s_tco1_carteira varchar, s_tco1_cco varchar, s_tco1_cedente varchar, s_tco1_des1 varchar,
  s_tco1_des2 varchar, s_tco1_desc_carteira varchar, s_tco1_especie_documento varchar,
  s_tco1_fim_nosso_num varchar, s_tco1_identificacao varchar, s_tco1_ini_nosso_num varchar,
  s_tco1_juros_dia varchar, s_tco1_layout varchar, s_tco1_layout_retorno varchar, s_tco1_licenca varchar,
  s_tco1_pad_bol varchar, s_tco1_pro_nosso_num varchar, s_tco1_titulo varchar);
CREATE TABLE tcontador (
  i_tcon_codigo integer DEFAULT nextval('seque_tcontador') PRIMARY KEY, d_tcon_data_alteracao date,
  d_tcon_data_cadastro date, i_tcon_alt_usuario integer DEFAULT 0, i_tcon_cad_usuario integer DEFAULT 0,
  s_tcon_bairro varchar, s_tcon_cep varchar, s_tcon_cnpj varchar, s_tcon_cpf varchar, s_tcon_crc varchar,
  s_tcon_email varchar, s_tcon_end_complementar varchar, s_tcon_endereco varchar, s_tcon_fax varchar,
  s_tcon_nome varchar, s_tcon_nome_usu_alt varchar, s_tcon_nome_usu_cad varchar, s_tcon_telefone varchar,
  t_tcon_hora_alteracao time, t_tcon_hora_cadastro time);
CREATE TABLE tconvenios (
  ccodconvenio integer DEFAULT nextval('seque_tconvenios') PRIMARY KEY, cnomconvenio varchar);
CREATE TABLE tcor (
  i_tco2_codigo integer DEFAULT nextval('seque_tcor') PRIMARY KEY, s_tco2_descricao varchar);
CREATE TABLE tdepartamento (
  ccoddepartamento integer DEFAULT nextval('seque_tdepartamento') PRIMARY KEY, cdesdepartamento varchar,
  i_dep_cor integer DEFAULT 0);
CREATE TABLE tempresa (
  ccodempresa integer DEFAULT nextval('seque_tempresa') PRIMARY KEY, aut_auto_ord_fotoflex varchar,
  base_apli_pre_venda integer DEFAULT 0, c105jempresa integer DEFAULT 0, c1diasaviso integer DEFAULT 0,
  c2diasaviso integer DEFAULT 0, c3044jempresa integer DEFAULT 0, c3diasaviso integer DEFAULT 0,
  c4559jempresa integer DEFAULT 0, c4diasaviso integer DEFAULT 0, c6074jempresa integer DEFAULT 0,
  c7589jvenda integer DEFAULT 0, c90104jempresa integer DEFAULT 0, caminho_banco_imagem varchar,
  caminho_transf varchar, caviso1 integer DEFAULT 0, caviso2 integer DEFAULT 0, caviso3 integer DEFAULT 0,
  caviso4 integer DEFAULT 0, cbaiempresa varchar, ccepempresa varchar, ccidempresa varchar,
  ccnpjempresa varchar, ccorpreempresa numeric(15,4) DEFAULT 0, cdiasempresa integer DEFAULT 0,
  cemaempresa varchar, cendempresa varchar, cextrecibo integer DEFAULT 0, cfanempresa varchar,
  cfaxempresa varchar, cfonempresa varchar, cforpgtempresa integer DEFAULT 0,
  cicmcusempresa integer DEFAULT 0, cinsempresa varchar, cjurpreempresa numeric(15,4) DEFAULT 0,
  cmsgestnegempresa integer DEFAULT 0, cmulpreempresa numeric(15,4) DEFAULT 0,
  cod_vend_fotoflex integer DEFAULT 0, conta_email varchar, crazempresa varchar, cust_fixo_ope varchar,
  d_tem_desconto_antecipado numeric(15,4) DEFAULT 0, disponivel_net integer DEFAULT 0,
  i_nobanco integer DEFAULT 0, i_seq_nsu integer DEFAULT 0, i_tem_abre_tela_email_nfe integer DEFAULT 0,
  i_tem_abre_tela_email_nfse integer DEFAULT 0, i_tem_abrir_tela_salvar_danfe integer DEFAULT 0,
  i_tem_abrir_tela_salvar_rps integer DEFAULT 0, i_tem_adic_ncm_cest_cupom integer DEFAULT 0,
  i_tem_altera_cst_xml integer DEFAULT 0, i_tem_atualiza_barras_xml integer DEFAULT 0, i_tem_cnae varchar,
  i_tem_codigo_acl integer DEFAULT 0, i_tem_codigo_tcon integer DEFAULT 0,
  i_tem_config_cod_ref_nfe integer DEFAULT 0, i_tem_configura1 integer DEFAULT 0, i_tem_crt integer DEFAULT 0,
  i_tem_desc_item_os integer DEFAULT 0, i_tem_dias_carencia_seg_vencto integer DEFAULT 0,
  i_tem_disponivel_ff_local integer DEFAULT 0, i_tem_divide_nota integer DEFAULT 0,
  i_tem_edoc_saas integer DEFAULT 0, i_tem_email_contador_nfe integer DEFAULT 0,
  i_tem_email_emitente_nfe integer DEFAULT 0, i_tem_empresa_prateleira integer DEFAULT 0,
  i_tem_entrada_custo_imposto integer DEFAULT 0, i_tem_entrada_troca integer DEFAULT 0,
  i_tem_estoque_pedido integer DEFAULT 0, i_tem_etiqueta_balanca integer DEFAULT 0,
  i_tem_exigencia_caracteres integer DEFAULT 0, i_tem_gera_codigos_prod integer DEFAULT 0,
  i_tem_imposto_emp_pro integer DEFAULT 0, i_tem_insc_municipal varchar, i_tem_nome_danfe integer DEFAULT 0,
  i_tem_nome_rps integer DEFAULT 0, i_tem_permite_canc_fora_prazo integer DEFAULT 0,
  i_tem_permite_gerar_ponto integer DEFAULT 0, i_tem_porta_edoc integer DEFAULT 0,
  i_tem_porta_edoc_nfse integer DEFAULT 0, i_tem_preco_imp_xml integer DEFAULT 0,
  i_tem_recebe_mini integer DEFAULT 0, i_tem_seq_receituario integer DEFAULT 0,
  i_tem_situacao_ordem integer DEFAULT 0, i_tem_software_nfe integer DEFAULT 0,
  i_tem_tela_dup_fatura integer DEFAULT 0, i_tem_tipo_ambiente integer DEFAULT 0,
  i_tem_tipo_empresa integer DEFAULT 0, i_tem_tipo_impressao_danfe integer DEFAULT 0,
  i_tem_tipo_juros integer DEFAULT 1, i_tem_tipo_quebra integer DEFAULT 1,
  i_tem_trabalha_2_venctos_dups integer DEFAULT 0, i_tem_usa_http integer DEFAULT 0,
  i_tem_utiliza_desconto_antecipado integer DEFAULT 0, i_tem_utiliza_entrega_os integer DEFAULT 0,
  i_tem_utiliza_eqp_venda integer DEFAULT 0, i_tem_utiliza_evento integer DEFAULT 0,
  i_tem_utiliza_grade integer DEFAULT 0, i_tem_utiliza_ipi integer DEFAULT 0,
  i_tem_utiliza_parceria integer DEFAULT 0, i_tem_valor_pontos numeric(15,4) DEFAULT 0,
  i_tem_varios_servicos_cidade integer DEFAULT 0, i_tem_visualiza_pontos integer DEFAULT 0,
  imprime_em integer DEFAULT 0, local_laboratorio varchar, login_ftp varchar,
  n_tem_aliquota_simples numeric(15,4) DEFAULT 0, n_tem_correcao_seg_vencto numeric(15,4) DEFAULT 0,
  n_tem_juros_seg_vencto numeric(15,4) DEFAULT 0, n_tem_multa_seg_vencto numeric(15,4) DEFAULT 0,
  n_tem_perc_aprox_impos numeric(15,4) DEFAULT 0, n_tem_perc_tabela10 numeric(15,4) DEFAULT 0,
  n_tem_perc_tabela4 numeric(15,4) DEFAULT 0, n_tem_perc_tabela5 numeric(15,4) DEFAULT 0,
  n_tem_perc_tabela6 numeric(15,4) DEFAULT 0, n_tem_perc_tabela7 numeric(15,4) DEFAULT 0,
  n_tem_perc_tabela8 numeric(15,4) DEFAULT 0, n_tem_perc_tabela9 numeric(15,4) DEFAULT 0,
  n_tem_valor_pontos numeric(15,4) DEFAULT 0, n_tem_valor_pontos_aprazo numeric(15,4) DEFAULT 0,
  n_tem_valor_pontos_avista numeric(15,4) DEFAULT 0, pasta_ftp varchar, path_lab_interno varchar,
  perc_tab1_prod numeric(15,4) DEFAULT 0, perc_tab2_prod numeric(15,4) DEFAULT 0,
  perc_tab3_prod numeric(15,4) DEFAULT 0, porta_email integer DEFAULT 0, principal varchar,
  s_tem_art_crea varchar, s_tem_caminho_pasta_nfce varchar, s_tem_caminho_pasta_nfse varchar,
  s_tem_caminho_pastas varchar, s_tem_certificado varchar, s_tem_cidade_uf_spc varchar,
  s_tem_cnpj_envio varchar, s_tem_cnpj_envio_nfse varchar, s_tem_codigo_associado_spc varchar,
  s_tem_descr_estoque varchar, s_tem_descricao_tabela1 varchar, s_tem_descricao_tabela10 varchar,
  s_tem_descricao_tabela2 varchar, s_tem_descricao_tabela3 varchar, s_tem_descricao_tabela4 varchar,
  s_tem_descricao_tabela5 varchar, s_tem_descricao_tabela6 varchar, s_tem_descricao_tabela7 varchar,
  s_tem_descricao_tabela8 varchar, s_tem_descricao_tabela9 varchar, s_tem_fone_responsavel varchar,
  s_tem_fuso_horario varchar, s_tem_grupo_edoc varchar, s_tem_grupo_edoc_nfse varchar,
  s_tem_link_fotoflex varchar, s_tem_login_edoc varchar, s_tem_login_edoc_nfse varchar,
  s_tem_mensagem_cf varchar, s_tem_mensagem_emp_spn varchar, s_tem_nome_responsavel varchar,
  s_tem_numero_certificado varchar, s_tem_numero_endereco varchar, s_tem_pasta_padrao_danfe varchar,
  s_tem_pasta_padrao_rps varchar, s_tem_perfil varchar, s_tem_prof_bairro varchar, s_tem_prof_cep varchar,
  s_tem_prof_cidade varchar, s_tem_prof_cpf varchar, s_tem_prof_endereco varchar, s_tem_prof_fone varchar,
  s_tem_prof_nome varchar, s_tem_prof_uf varchar, s_tem_registro_crea varchar,
  s_tem_report_ficha_cliente varchar, s_tem_senha_edoc varchar, s_tem_senha_edoc_nfse varchar,
  s_tem_senha_email varchar, s_tem_sequencia_busca_produto varchar, s_tem_tipo_empresa varchar,
  s_tem_titulo_profissional varchar, s_tem_uf varchar, s_tem_url_edoc varchar, s_tem_url_edoc_nfse varchar,
  senha_ftp varchar, ser_ordem integer DEFAULT 0, servidor_banco_imagem varchar, servidor_email varchar);
CREATE TABLE testacao (
  i_tes_codigo integer DEFAULT nextval('seque_testacao') PRIMARY KEY, s_tes_descricao varchar);
CREATE TABLE tetiqacumulada (
  i_tet_codigo_prod integer DEFAULT 0, n_tet_qtd_prod numeric(15,4) DEFAULT 0);
CREATE TABLE tetiquetas (
  i_tqu_codigo integer DEFAULT nextval('seque_tetiquetas') PRIMARY KEY, i_tqu_tipo integer DEFAULT 0,
  i_tqu_total_colunas_etiq integer DEFAULT 0, s_tqu_descricao varchar, s_tqu_nome_rep varchar);
CREATE TABLE tformapagto (
  ccodformapgto integer DEFAULT nextval('seque_tformapagto') PRIMARY KEY, cdesformapgto varchar,
  ctipformapagto integer DEFAULT 0, i_com_entrada integer DEFAULT 0,
  i_tfo_imprime_relatorio integer DEFAULT 0, i_tfor_dias_entre_prestacoes integer DEFAULT 0,
  i_tfor_ndias_primeiro_vencto integer DEFAULT 0, i_tfor_num_prestacoes integer DEFAULT 0,
  n_perc_descto_forma_pagto numeric(15,4) DEFAULT 0, n_perc_juros_mes numeric(15,4) DEFAULT 0,
  s_obs_forma_pagto varchar);
CREATE TABLE tfornecedor (
  codtipofornecedor integer DEFAULT nextval('seque_tfornecedor') PRIMARY KEY, destipfornecedor varchar);
CREATE TABLE tgrupo (
  ccodgrupo integer DEFAULT nextval('seque_tgrupo') PRIMARY KEY, cdesgrupo varchar);
CREATE TABLE tgrupo_cliente (
  i_tgc_codigo integer DEFAULT nextval('seque_tgrupo_cliente') PRIMARY KEY, i_tgc_descricao varchar);
CREATE TABLE titens_promocao (
  i_tpi_codigo integer DEFAULT nextval('seque_titens_promocao') PRIMARY KEY,
  i_tpi_codigo_apr integer DEFAULT 0, i_tpi_codigo_tpp integer DEFAULT 0);
CREATE TABLE tlicenca (
  cidelicenca integer PRIMARY KEY, ctipempresa integer DEFAULT 0,
  i_tli_libera_alteracao_venda integer DEFAULT 0, i_tli_libera_manipulacao_estoque integer DEFAULT 0,
  i_tli_tipo_funcionamento integer DEFAULT 0);
CREATE TABLE tlinha (
  ccodlinha integer DEFAULT nextval('seque_tlinha') PRIMARY KEY, acre1_ate numeric(15,4) DEFAULT 0,
  acre1_de numeric(15,4) DEFAULT 0, cdeslinha varchar, comi_acr1 numeric(15,4) DEFAULT 0,
  comi_des1 numeric(15,4) DEFAULT 0, comi_des2 numeric(15,4) DEFAULT 0, comi_des3 numeric(15,4) DEFAULT 0,
  comi_des4 numeric(15,4) DEFAULT 0, comi_des5 numeric(15,4) DEFAULT 0, comi_des6 numeric(15,4) DEFAULT 0,
  comi_des7 numeric(15,4) DEFAULT 0, comi_tab numeric(15,4) DEFAULT 0, des1_ate numeric(15,4) DEFAULT 0,
  des1_de numeric(15,4) DEFAULT 0, des2_ate numeric(15,4) DEFAULT 0, des2_de numeric(15,4) DEFAULT 0,
  des3_ate numeric(15,4) DEFAULT 0, des3_de numeric(15,4) DEFAULT 0, des4_ate numeric(15,4) DEFAULT 0,
  des4_de numeric(15,4) DEFAULT 0, des5_ate numeric(15,4) DEFAULT 0, des5_de numeric(15,4) DEFAULT 0,
  des6_ate numeric(15,4) DEFAULT 0, des6_de numeric(15,4) DEFAULT 0, des7_ate numeric(15,4) DEFAULT 0,
  des7_de numeric(15,4) DEFAULT 0, i_ali_comissao_10 numeric(15,4) DEFAULT 0,
  i_ali_comissao_11 numeric(15,4) DEFAULT 0, i_ali_comissao_8 numeric(15,4) DEFAULT 0,
  i_ali_comissao_9 numeric(15,4) DEFAULT 0, i_ali_desconto_ate_10 numeric(15,4) DEFAULT 0,
  i_ali_desconto_ate_11 numeric(15,4) DEFAULT 0, i_ali_desconto_ate_8 numeric(15,4) DEFAULT 0,
  i_ali_desconto_ate_9 numeric(15,4) DEFAULT 0, i_ali_desconto_de_10 numeric(15,4) DEFAULT 0,
  i_ali_desconto_de_11 numeric(15,4) DEFAULT 0, i_ali_desconto_de_8 numeric(15,4) DEFAULT 0,
  i_ali_desconto_de_9 numeric(15,4) DEFAULT 0);
CREATE TABLE tmarca (
  ccodmarca integer DEFAULT nextval('seque_tmarca') PRIMARY KEY, cdesmarca varchar);
CREATE TABLE tmaterial (
  i_tmat_codigo integer DEFAULT nextval('seque_tmaterial') PRIMARY KEY, s_tmat_descricao varchar);
CREATE TABLE tmensagens (
  ccodmensagem integer DEFAULT nextval('seque_tmensagens') PRIMARY KEY, ctx1mensagem varchar,
  ctx2mensagem varchar, ctx3mensagem varchar, ctx4mensagem varchar);
CREATE TABLE tmoeda_conversao (
  i_mdc_codigo integer DEFAULT nextval('seque_tmoeda_conversao') PRIMARY KEY,
  i_mdc_cambio_inverso integer DEFAULT 0, n_mdc_valor_cambio numeric(15,4) DEFAULT 0, s_mdc_moeda varchar);
CREATE TABLE tnaturezaoperacao (
  i_tna_codigo_operacao integer DEFAULT nextval('seque_tnaturezaoperacao') PRIMARY KEY,
  baixa_estoque_natureza integer DEFAULT 0, ccalsubsnatureza integer DEFAULT 0,
  ccontabnatureza integer DEFAULT 0, cdesnatureza varchar, cexsnatureza varchar,
  cprenatureza integer DEFAULT 0, ctpvnatureza varchar, ctranatureza varchar, cusonatureza integer DEFAULT 0,
  i_tna_adiciona_ipi_icms integer DEFAULT 0, i_tna_calcula_ii_acrescimo integer DEFAULT 0,
  i_tna_contra_nota integer DEFAULT 0, i_tna_imposto_aprox integer DEFAULT 0,
  i_tna_imposto_tranferencia integer DEFAULT 0, i_tna_ope_exportacao integer DEFAULT 0,
  i_tna_permite_valores_nf_dif_prest integer DEFAULT 0, i_tna_tipo_cond_def integer DEFAULT 0,
  i_tna_troca_cst_icms_transferencia integer DEFAULT 0, i_tna_valida_comissao integer DEFAULT 0,
  s_tna_codigo_dento_estado_cfop varchar, s_tna_codigo_fora_estado_cfop varchar,
  s_tna_codigo_servico_dentro_estado_cfop varchar, s_tna_codigo_servico_fora_estado_cfop varchar,
  s_tna_codigo_st_dento_estado_cfop varchar, s_tna_codigo_st_fora_estado_cfop varchar,
  s_tna_codigo_st_ter_dentro_estado_cfop varchar, s_tna_codigo_st_ter_fora_estado_cfop varchar,
  s_tna_codigo_ter_dento_estado_cfop varchar, s_tna_codigo_ter_fora_estado_cfop varchar,
  validade_fluxo integer DEFAULT 0);
CREATE TABLE tnota_pedido (
  i_tnp_codigo integer DEFAULT nextval('seque_tnota_pedido') PRIMARY KEY, i_tnp_asaidas integer DEFAULT 0,
  i_tnp_pedido integer DEFAULT 0);
CREATE TABLE toperacaousuario (
  i_top_codigo integer DEFAULT nextval('seque_toperacaousuario') PRIMARY KEY,
  i_top_codigo_par integer DEFAULT 0, i_top_codigo_operacao_tna integer DEFAULT 0);
CREATE TABLE tprofissao (
  codprofissao integer DEFAULT nextval('seque_tprofissao') PRIMARY KEY, desprofissao varchar,
  diaprofissao varchar);
CREATE TABLE tpromocao (
  i_tpp_codigo integer DEFAULT nextval('seque_tpromocao') PRIMARY KEY, d_tpp_cadastro date,
  d_tpp_data_final date, d_tpp_data_inicial date, i_tpp_cod_emp integer DEFAULT 0,
  i_tpp_codigo_usu integer DEFAULT 0, i_tpp_status integer DEFAULT 0, i_tpp_tipo integer DEFAULT 0,
  n_tpp_valor_percen numeric(15,4) DEFAULT 0, s_tpp_descricao varchar, t_tpp_hora_cadastro time);
CREATE TABLE tregiao (
  ccodregiao integer DEFAULT nextval('seque_tregiao') PRIMARY KEY, cdesregiao varchar);
CREATE TABLE tseriesnf (
  cserserie integer DEFAULT nextval('seque_tseriesnf') PRIMARY KEY, cbaiserie integer DEFAULT 0,
  cclipecf integer DEFAULT 0, cclipvbr integer DEFAULT 0, ccontabserie integer DEFAULT 0,
  cdesenpreserie varchar, cdespgapserie varchar, cdespgavserie varchar, cdespgpreserie varchar,
  cdesserie varchar, cempserie integer DEFAULT 0, cfor2serie integer DEFAULT 0, cfor3serie integer DEFAULT 0,
  cforenpreserie integer DEFAULT 0, cforpgapserie integer DEFAULT 0, cforpgavserie integer DEFAULT 0,
  cforpgpreserie integer DEFAULT 0, cforserie integer DEFAULT 0, cimpserie integer DEFAULT 0,
  cnumserecf varchar, ctiposerie integer DEFAULT 0, ctpecfserie integer DEFAULT 0,
  cultfecz numeric(15,4) DEFAULT 0, cvalbruecf numeric(15,4) DEFAULT 0, i_tse_bematech_tipo integer DEFAULT 0,
  i_tse_cond_impressao integer DEFAULT 0, i_tse_cond_impressao_2 integer DEFAULT 0,
  i_tse_cond_impressao_3 integer DEFAULT 0, i_tse_duplicata_manual integer DEFAULT 0,
  i_tse_gera_nsu integer DEFAULT 0, i_tse_imprime_cupom_adicional integer DEFAULT 0,
  i_tse_nf_eletronica integer DEFAULT 0, i_tse_nota_servico integer DEFAULT 0,
  i_tse_numero_vias_prestacoes integer DEFAULT 0, i_tse_padrao_finalidade_dav integer DEFAULT 0,
  i_tse_serie_por_modelo integer DEFAULT 0, i_tse_status_serie integer DEFAULT 0,
  i_tse_tipo_impressora_bematech integer DEFAULT 0, i_tse_valida_dados integer DEFAULT 0,
  i_tse_visu_nota_dividida integer DEFAULT 0, n_tse_perc_acrescimo numeric(15,4) DEFAULT 0,
  numviasapr integer DEFAULT 0, s_tse_1report_manager varchar, s_tse_2report_manager varchar,
  s_tse_3report_manager varchar, s_tse_descricao_usuario varchar, s_tse_imp_padrao_report1 varchar,
  s_tse_imp_padrao_report2 varchar, s_tse_imp_padrao_report3 varchar, s_tse_modelo_nf varchar,
  s_tse_num_credenc_ecf varchar);
CREATE TABLE tserieusuarios (
  ide_ser_usu integer DEFAULT nextval('seque_tserieusuarios') PRIMARY KEY, cod_ser_usu integer DEFAULT 0,
  cod_usu_usu integer DEFAULT 0);
CREATE TABLE tsittributaria (
  i_tsi_ide integer DEFAULT nextval('seque_tsittributaria') PRIMARY KEY, s_tsi_codigo varchar,
  s_tsi_descricao varchar, s_tsi_tabela_a varchar, s_tsi_tabela_b varchar);
CREATE TABLE ttipcobranca (
  ccodcobranca integer DEFAULT nextval('seque_ttipcobranca') PRIMARY KEY, cdesccobranca varchar,
  forma_pgt_cobranca integer DEFAULT 0, i_tti2_forma_envio integer DEFAULT 0, s_tti2_mensagem1 varchar,
  s_tti2_mensagem2 varchar);
CREATE TABLE ttributacao (
  ccodtributacao integer DEFAULT nextval('seque_ttributacao') PRIMARY KEY, cdestributacao varchar,
  cicmtributacao numeric(15,4) DEFAULT 0, cipitributacao numeric(15,4) DEFAULT 0,
  crictributacao numeric(15,4) DEFAULT 0, csittributacao varchar, i_atr_csosn integer DEFAULT 0,
  i_atr_csosn_consumo integer DEFAULT 0, i_atr_cst_cofins integer DEFAULT 0, i_atr_cst_ipi integer DEFAULT 0,
  i_atr_cst_pis integer DEFAULT 0, n_atr_aliq_subs_venda numeric(15,4) DEFAULT 0,
  n_atr_fundo_pobreza numeric(15,4) DEFAULT 0, n_atr_ipi_compra numeric(15,4) DEFAULT 0,
  n_atr_perc_cofins numeric(15,4) DEFAULT 0, n_atr_perc_cofins_compra numeric(15,4) DEFAULT 0,
  n_atr_perc_conv_subst numeric(15,4) DEFAULT 0, n_atr_perc_diferimento numeric(15,4) DEFAULT 0,
  n_atr_perc_pis numeric(15,4) DEFAULT 0, n_atr_perc_pis_compra numeric(15,4) DEFAULT 0,
  n_atr_red_base_icm_compra numeric(15,4) DEFAULT 0, n_atr_red_base_icms_fora numeric(15,4) DEFAULT 0,
  s_atr_cod_enquadramento_ipi varchar, s_atr_cst_cofins_compra varchar, s_atr_cst_compra varchar,
  s_atr_cst_consumo varchar, s_atr_cst_ipi_compra varchar, s_atr_cst_pis_compra varchar,
  s_atr_msg_tributacao varchar);
CREATE TABLE tunidadeproduto (
  d_tun_descricao varchar PRIMARY KEY, s_tun_complemento_desc varchar);
CREATE TABLE tvendedores (
  ccodvendedor integer DEFAULT nextval('seque_tvendedores') PRIMARY KEY, cbaivendedor varchar,
  ccelvendedor varchar, ccepvendedor varchar, ccidvendedor varchar, ccpfvendedor varchar,
  cempvendedor integer DEFAULT 0, cendvendedor varchar, cfonvendedor varchar, cnomvendedor varchar,
  comi_geral numeric(15,4) DEFAULT 0, ctipvendedor integer DEFAULT 0, cufvendedor varchar,
  d_tve_data_admissao date, d_tve_data_demissao date, d_tve_data_nascimento date,
  i_tve_comi_aprazo numeric(15,4) DEFAULT 0, i_tve_comi_avista numeric(15,4) DEFAULT 0,
  i_tve_meta_diaria numeric(15,4) DEFAULT 0, i_tve_meta_mensal numeric(15,4) DEFAULT 0,
  i_tve_meta_quinzenal numeric(15,4) DEFAULT 0, i_tve_meta_semanal numeric(15,4) DEFAULT 0,
  i_tve_perc_metas numeric(15,4) DEFAULT 0, i_tve_rg_vendedor varchar,
  i_tve_situacao_vendedor integer DEFAULT 0, s_tve_email varchar, s_tve_obs_vendedor varchar);
CREATE TABLE usuario_forma_pagto (
  i_upf_codigo integer DEFAULT nextval('seque_usuario_forma_pagto') PRIMARY KEY,
  i_ufp_codigo_tab_apr integer DEFAULT 0, i_ufp_codigo_par integer DEFAULT 0);
CREATE TABLE xmlnfe (
  i_nfe_codigo integer DEFAULT nextval('seque_xmlnfe') PRIMARY KEY, b_nfe_xml bytea,
  b_nfe_xml_cancelamento bytea, d_nfe_emissao date, i_nfe_codigo_asa integer DEFAULT 0,
  i_nfe_codigo_cli integer DEFAULT 0, i_nfe_numero_nf integer DEFAULT 0, i_nfe_serie_nf integer DEFAULT 0,
  n_nfe_acrescimo numeric(15,4) DEFAULT 0, n_nfe_desconto numeric(15,4) DEFAULT 0,
  n_nfe_total numeric(15,4) DEFAULT 0, n_nfe_valor_bruto numeric(15,4) DEFAULT 0, s_nfe_chave varchar,
  s_nfe_nome_cli varchar, s_nfe_protocolo_autorizacao varchar, s_nfe_protocolo_cancelamento varchar);
-- cancelled or voided notes keep the row shape of asaidas
CREATE TABLE asaidas_canc (LIKE asaidas INCLUDING DEFAULTS);
ALTER TABLE asaidas_canc ALTER COLUMN cidesaidas SET DEFAULT nextval('seque_asaidas_canc');
-- received NF-e XMLs are listed with the columns of xmlnfe
CREATE TABLE xml_nfe_entrada (LIKE xmlnfe INCLUDING DEFAULTS);

-- Old code compares a date column with 0 to mean "no date"; a date is never 0.
CREATE FUNCTION data_igual_inteiro(date, integer) RETURNS boolean LANGUAGE sql IMMUTABLE AS 'SELECT false';
CREATE OPERATOR = (LEFTARG = date, RIGHTARG = integer, FUNCTION = data_igual_inteiro);

-- Stock column of a company in aprodutos (cqtdproduto is the total of all companies).
CREATE FUNCTION campo_estoque(p_emp integer) RETURNS text LANGUAGE sql IMMUTABLE AS $$
    SELECT CASE WHEN p_emp BETWEEN 1 AND 30 THEN 'cqtde' || p_emp || 'produto'
                WHEN p_emp BETWEEN 31 AND 50 THEN 'n_apr_qtde_' || p_emp || '_estoque' END
$$;

-- Adds p_qtd to the total stock and to the company's stock of a product.
CREATE FUNCTION soma_estoque(p_prod integer, p_emp integer, p_qtd numeric) RETURNS void LANGUAGE plpgsql AS $$
DECLARE v_campo text := campo_estoque(p_emp);
BEGIN
    UPDATE aprodutos SET cqtdproduto = coalesce(cqtdproduto, 0) + p_qtd WHERE ccodproduto = p_prod;
    IF v_campo IS NOT NULL THEN
        EXECUTE format('UPDATE aprodutos SET %1$I = coalesce(%1$I, 0) + $1 WHERE ccodproduto = $2', v_campo)
            USING p_qtd, p_prod;
    END IF;
END $$;

-- Product code a typed text names, trying the fields in the order p_seq gives (company setting:
-- 1 bar code, 2 code, 3 old code, 4 reference; empty: 2134); null when nothing matches.
CREATE FUNCTION busca_produto(p_texto varchar, p_seq varchar) RETURNS integer LANGUAGE plpgsql STABLE AS $$
DECLARE
    v_seq varchar := coalesce(nullif(trim(p_seq), ''), '2134');
    v_txt varchar := trim(p_texto);
    v_cod integer;
BEGIN
    FOR i IN 1..length(v_seq) LOOP
        CASE substr(v_seq, i, 1)
            WHEN '1' THEN SELECT ccodproduto INTO v_cod FROM aprodutos WHERE trim(cbarproduto) = v_txt ORDER BY 1 LIMIT 1;
            WHEN '2' THEN IF v_txt ~ '^[0-9]{1,9}$' THEN
                    SELECT ccodproduto INTO v_cod FROM aprodutos WHERE ccodproduto = v_txt::integer;
                END IF;
            WHEN '3' THEN SELECT ccodproduto INTO v_cod FROM aprodutos WHERE trim(cantpoduto) = v_txt ORDER BY 1 LIMIT 1;
            WHEN '4' THEN SELECT ccodproduto INTO v_cod FROM aprodutos WHERE trim(crefporduto) = v_txt ORDER BY 1 LIMIT 1;
            ELSE NULL;
        END CASE;
        IF v_cod IS NOT NULL THEN
            RETURN v_cod;
        END IF;
    END LOOP;
    RETURN NULL;
END $$;

-- Next note or order number of a series: one past the highest number used, kept in anosequencia.
CREATE FUNCTION inclui_sequencia(p_serie integer) RETURNS integer LANGUAGE plpgsql AS $$
DECLARE v_num integer;
BEGIN
    PERFORM pg_advisory_xact_lock(p_serie);
    SELECT coalesce(max(sequencia), 0) + 1 INTO v_num FROM anosequencia WHERE serie = p_serie;
    INSERT INTO anosequencia (serie, sequencia, i_ano_status_emissao) VALUES (p_serie, v_num, 0);
    RETURN v_num;
END $$;

CREATE FUNCTION inclui_sequencia_lote_nfe() RETURNS integer LANGUAGE sql AS $$
    SELECT nextval('seque_lote_nfe')::integer
$$;

-- Next NSU of a company, kept in tempresa.i_seq_nsu.
CREATE FUNCTION inclui_sequencia_nsu(p_emp integer) RETURNS integer LANGUAGE sql AS $$
    UPDATE tempresa SET i_seq_nsu = coalesce(i_seq_nsu, 0) + 1 WHERE ccodempresa = p_emp RETURNING i_seq_nsu
$$;

CREATE FUNCTION extrai_mes(p_data date) RETURNS varchar LANGUAGE sql IMMUTABLE AS $$
    SELECT (ARRAY['Janeiro','Fevereiro','Março','Abril','Maio','Junho','Julho','Agosto','Setembro',
                  'Outubro','Novembro','Dezembro'])[extract(month FROM p_data)::integer]
$$;

-- 0 no overdue instalment, 1 overdue under 30 days, 2 from 30 to 59 days, 3 60 days or more or
-- an open instalment registered at SPC.
CREATE FUNCTION status_cliente(p_cliente integer) RETURNS integer LANGUAGE sql STABLE AS $$
    SELECT CASE
        WHEN bool_or(cdtspcdupli IS NOT NULL AND cbaispcdupli IS NULL) THEN 3
        WHEN max(current_date - cvendupli) >= 60 THEN 3
        WHEN max(current_date - cvendupli) >= 30 THEN 2
        WHEN max(current_date - cvendupli) > 0 THEN 1
        ELSE 0 END
    FROM asduplicatas
    WHERE cclidupli = p_cliente AND cdpadupli IS NULL AND coalesce(ctipdupli, 'S') = 'S'
$$;

-- Open amount of a customer's instalments due in a month, and in total.
CREATE FUNCTION retorna_valor_duplicatas_cliente_mes(p_cliente integer, p_mes integer, p_ano integer)
RETURNS numeric LANGUAGE sql STABLE AS $$
    SELECT coalesce(sum(cvprdupli), 0) FROM asduplicatas
    WHERE cclidupli = p_cliente AND cdpadupli IS NULL AND coalesce(ctipdupli, 'S') = 'S'
      AND extract(month FROM cvendupli) = p_mes AND extract(year FROM cvendupli) = p_ano
$$;

CREATE FUNCTION retorna_valor_duplicatas_cliente_total(p_cliente integer) RETURNS numeric LANGUAGE sql STABLE AS $$
    SELECT coalesce(sum(cvprdupli), 0) FROM asduplicatas
    WHERE cclidupli = p_cliente AND cdpadupli IS NULL AND coalesce(ctipdupli, 'S') = 'S'
$$;

-- Reversal log row (estornos) written by the functions below.
CREATE FUNCTION registra_estorno(p_tabela varchar, p_ide integer, p_descricao varchar, p_emp integer,
    p_tipo varchar, p_motivo varchar) RETURNS void LANGUAGE sql AS $$
    INSERT INTO estornos (data_estorno, hora_estorno, tab_estorno, ide_tab_estorno, des_estorno, emp_estorno,
        mod_estorno, s_est_tipo_estorno, s_est_motivo_estorno)
    VALUES (current_date, localtime(0), p_tabela, p_ide, p_descricao, p_emp, 'F', p_tipo, p_motivo)
$$;

-- The stock of a product (all companies, and the company's own column) follows its movements:
-- every ahistorico row adds its entry and takes its exit, and gives them back when removed.
CREATE FUNCTION movimenta_estoque() RETURNS trigger LANGUAGE plpgsql AS $$
BEGIN
    IF TG_OP <> 'INSERT' THEN
        PERFORM soma_estoque(OLD.cprohistorico, OLD.cemphistorico,
            coalesce(OLD.csaihisotorico, 0) - coalesce(OLD.centhistorico, 0));
    END IF;
    IF TG_OP <> 'DELETE' THEN
        PERFORM soma_estoque(NEW.cprohistorico, NEW.cemphistorico,
            coalesce(NEW.centhistorico, 0) - coalesce(NEW.csaihisotorico, 0));
    END IF;
    RETURN NULL;
END $$;
CREATE TRIGGER ahistorico_estoque AFTER INSERT OR UPDATE OR DELETE ON ahistorico
    FOR EACH ROW EXECUTE FUNCTION movimenta_estoque();

-- Undoes a sale (tipo C cancelled, I voided, R rejected): stock back, its instalments, cash entries
-- and items removed, linked orders/DAVs/pre-sales reopened, the note moved to asaidas_canc.
CREATE FUNCTION estorna_transacao(p_ide integer, p_motivo varchar, p_tipo varchar) RETURNS integer LANGUAGE plpgsql AS $$
DECLARE v_saida asaidas%ROWTYPE;
BEGIN
    SELECT * INTO v_saida FROM asaidas WHERE cidesaidas = p_ide;
    IF NOT FOUND THEN RETURN 0; END IF;
    -- Removing the items puts their stock back (trigger on ahistorico).
    DELETE FROM ahistorico WHERE cisahistorico = p_ide;
    DELETE FROM asduplicatas WHERE cisadupli = p_ide;
    DELETE FROM ahcontas WHERE cidesaivenhist = p_ide;
    UPDATE davs SET i_dve_faturada = 0, i_dve_codigo_asa = 0 WHERE i_dve_codigo_asa = p_ide;
    UPDATE pre_vendas SET i_pvd_faturada = 0, i_pvd_codigo_asa = 0 WHERE i_pvd_codigo_asa = p_ide;
    UPDATE pedidos SET i_pdi_status = 0, i_pdi_codigo_asa = 0, d_pdi_data_faturamento = NULL
     WHERE i_pdi_codigo IN (SELECT i_tnp_pedido FROM tnota_pedido WHERE i_tnp_asaidas = p_ide);
    DELETE FROM tnota_pedido WHERE i_tnp_asaidas = p_ide;
    v_saida.s_asa_status_nf := p_tipo;
    INSERT INTO asaidas_canc SELECT v_saida.*;
    DELETE FROM asaidas WHERE cidesaidas = p_ide;
    PERFORM registra_estorno('ASAIDAS', p_ide, 'Estorno da nota ' || coalesce(v_saida.cnotsaidas, 0)
        || ' série ' || coalesce(v_saida.csrisaidas, 0), v_saida.cempresasaidas, p_tipo, p_motivo);
    RETURN 1;
END $$;

-- Reopens a paid instalment and removes the cash entries of its payment.
CREATE FUNCTION estorna_duplicata(p_dup integer, p_modo varchar) RETURNS integer LANGUAGE plpgsql AS $$
DECLARE v_emp integer;
BEGIN
    UPDATE asduplicatas SET cdpadupli = NULL, cvpadupli = 0, cjurdupli = 0, cmuldupli = 0, ccordupli = 0,
           cdesdupli = 0
     WHERE cidedupli = p_dup RETURNING cempdupli INTO v_emp;
    IF NOT FOUND THEN RETURN 0; END IF;
    DELETE FROM ahcontas WHERE cidedupvenhist = p_dup;
    PERFORM registra_estorno('ASDUPLICATAS', p_dup, 'Estorno da baixa da duplicata ' || p_dup, v_emp, p_modo, NULL);
    RETURN 1;
END $$;

-- Deletes a manual instalment, and its note when no instalment is left.
CREATE FUNCTION exclui_duplicata_manual(p_dup integer, p_saida integer) RETURNS integer LANGUAGE plpgsql AS $$
DECLARE v_emp integer;
BEGIN
    DELETE FROM asduplicatas WHERE cidedupli = p_dup AND cdpadupli IS NULL RETURNING cempdupli INTO v_emp;
    IF NOT FOUND THEN RETURN 0; END IF;
    IF NOT EXISTS (SELECT 1 FROM asduplicatas WHERE cisadupli = p_saida) THEN
        DELETE FROM asaidas WHERE cidesaidas = p_saida;
    END IF;
    PERFORM registra_estorno('ASDUPLICATAS', p_dup, 'Exclusão de duplicata manual', v_emp, 'E', NULL);
    RETURN 1;
END $$;

-- Closes an order taken into a note or a merged order: its stock reservation rows are removed.
CREATE FUNCTION estorna_pedido(p_pedido integer) RETURNS integer LANGUAGE plpgsql AS $$
BEGIN
    DELETE FROM ahistorico WHERE i_ahi_ide_pedido = p_pedido AND coalesce(cisahistorico, 0) = 0;
    UPDATE pedidos SET i_pdi_status = 1, d_pdi_data_faturamento = current_date WHERE i_pdi_codigo = p_pedido;
    RETURN CASE WHEN FOUND THEN 1 ELSE 0 END;
END $$;

-- Fills prods with one row per label to print. Ranges: (0,0) no filter, (x,0) equal to x,
-- otherwise from..to. situacao 0 all, 1 active, 2 inactive; estoque (ItemComboboxPesquisaQtdeProduto index)
-- 0 all, 1 positive, 2 zero, 3 negative;
-- acumulado 1 takes the accumulated labels (tetiqacumulada); ide_nf takes the items of an entry note.
CREATE FUNCTION cria_prods_jv(p_cod_de integer, p_cod_ate integer, p_lin_de integer, p_lin_ate integer,
    p_mar_de integer, p_mar_ate integer, p_gru_de integer, p_gru_ate integer, p_dep_de integer, p_dep_ate integer,
    p_cor_de integer, p_cor_ate integer, p_mat_de integer, p_mat_ate integer, p_est_de integer, p_est_ate integer,
    p_qtd integer, p_estoque integer, p_situacao integer, p_ponta_estoque integer, p_lista integer, p_emp integer,
    p_acumulado integer, p_ide_nf integer) RETURNS integer LANGUAGE plpgsql AS $$
DECLARE v_campo text := coalesce(campo_estoque(p_emp), 'cqtdproduto'); v_total integer;
BEGIN
    DELETE FROM prods;
    IF p_acumulado = 1 THEN
        INSERT INTO prods SELECT i_tet_codigo_prod FROM tetiqacumulada, generate_series(1, greatest(n_tet_qtd_prod, 0)::integer);
    ELSIF p_ide_nf <> 0 THEN
        INSERT INTO prods SELECT cprohistorico FROM ahistorico, generate_series(1, greatest(centhistorico, 0)::integer)
         WHERE cienhistorico = p_ide_nf;
    ELSE
        EXECUTE format($q$
        INSERT INTO prods SELECT ccodproduto FROM aprodutos, generate_series(1, greatest($17, 1))
         WHERE ($1 = 0 AND $2 = 0 OR ccodproduto BETWEEN $1 AND CASE WHEN $2 = 0 THEN $1 ELSE $2 END)
           AND ($3 = 0 AND $4 = 0 OR clinproduto BETWEEN $3 AND CASE WHEN $4 = 0 THEN $3 ELSE $4 END)
           AND ($5 = 0 AND $6 = 0 OR cmarproduto BETWEEN $5 AND CASE WHEN $6 = 0 THEN $5 ELSE $6 END)
           AND ($7 = 0 AND $8 = 0 OR cgruporduto BETWEEN $7 AND CASE WHEN $8 = 0 THEN $7 ELSE $8 END)
           AND ($9 = 0 AND $10 = 0 OR cdepproduto BETWEEN $9 AND CASE WHEN $10 = 0 THEN $9 ELSE $10 END)
           AND ($11 = 0 AND $12 = 0 OR i_apr_codigo_cor BETWEEN $11 AND CASE WHEN $12 = 0 THEN $11 ELSE $12 END)
           AND ($13 = 0 AND $14 = 0 OR i_apr_codigo_tmat BETWEEN $13 AND CASE WHEN $14 = 0 THEN $13 ELSE $14 END)
           AND ($15 = 0 AND $16 = 0 OR i_apr_codigo_tes BETWEEN $15 AND CASE WHEN $16 = 0 THEN $15 ELSE $16 END)
           AND ($18 = 0 OR $18 = 1 AND coalesce(%1$I, 0) > 0 OR $18 = 2 AND coalesce(%1$I, 0) = 0 OR $18 = 3 AND coalesce(%1$I, 0) < 0)
           AND ($19 = 0 OR $19 = 1 AND coalesce(csitproduto, 0) = 0 OR $19 = 2 AND coalesce(csitproduto, 0) <> 0)
           AND ($20 = 0 OR coalesce(cponestoque, '') NOT IN ('', '0', 'N'))
           AND ($21 = 0 OR coalesce(clistaprecos, 0) = 0)
         ORDER BY ccodproduto$q$, v_campo)
        USING p_cod_de, p_cod_ate, p_lin_de, p_lin_ate, p_mar_de, p_mar_ate, p_gru_de, p_gru_ate, p_dep_de,
              p_dep_ate, p_cor_de, p_cor_ate, p_mat_de, p_mat_ate, p_est_de, p_est_ate, p_qtd, p_estoque,
              p_situacao, p_ponta_estoque, p_lista;
    END IF;
    GET DIAGNOSTICS v_total = ROW_COUNT;
    RETURN v_total;
END $$;

-- Audit (Utilitários > Auditoria): every insert, update and delete of a table but log writes a log row,
-- the row before and after as column=value pairs joined by ';', the operator from the session setting
-- ommega.operador that the program sets at login (null when no one logged in).
CREATE FUNCTION grava_log() RETURNS trigger LANGUAGE plpgsql AS $$
BEGIN
    INSERT INTO log (datal, hora, operacao, tabela, usuario, antes, depois)
    VALUES (current_date, localtime(0), TG_OP, TG_TABLE_NAME, nullif(current_setting('ommega.operador', true), '')::integer,
        (SELECT string_agg(key || '=' || coalesce(value, ''), ';') FROM json_each_text(to_json(OLD))),
        (SELECT string_agg(key || '=' || coalesce(value, ''), ';') FROM json_each_text(to_json(NEW))));
    RETURN NULL;
END $$;
DO $$
DECLARE v_tabela name;
BEGIN
    FOR v_tabela IN SELECT tablename FROM pg_tables WHERE schemaname = current_schema() AND tablename <> 'log' LOOP
        EXECUTE format('CREATE TRIGGER log_auditoria AFTER INSERT OR UPDATE OR DELETE ON %I FOR EACH ROW EXECUTE FUNCTION grava_log()', v_tabela);
    END LOOP;
END $$;
