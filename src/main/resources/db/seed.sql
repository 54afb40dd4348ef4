-- OmmegaView start data: one company, its CEP, its issuer series, one operator (ADMIN / admin), a licence
-- row with nothing released, and the rows the main screen reads. Load after schema.sql.

INSERT INTO tcep (ccodcep, ccidcep, cufcep, cbaicep, s_tce_logradouro, i_tce_codigo_cidade, i_tce_codigo_uf,
    i_tce_codigo_pais, s_tce_nome_pais)
VALUES ('88010000', 'FLORIANOPOLIS', 'SC', 'CENTRO', 'RUA FELIPE SCHMIDT', 4205407, 42, 1058, 'BRASIL');
INSERT INTO municipios (i_mun_codigo, s_mun_nome) VALUES (4205407, 'FLORIANOPOLIS');
INSERT INTO paises (i_pai_codigo, s_pai_nome) VALUES (1058, 'BRASIL');

-- Company 1; i_tem_tipo_ambiente 2 is the SEFAZ test environment; instalments: simple interest (1), cents rest on the last (2).
-- Simples Nacional (CRT 1) with its Simples rate; NFC-e files under data/nfce, relative to the folder the program starts in.
INSERT INTO tempresa (ccodempresa, crazempresa, cfanempresa, ccnpjempresa, cinsempresa, i_tem_insc_municipal,
    cendempresa, s_tem_numero_endereco, cbaiempresa, ccidempresa, s_tem_uf, ccepempresa, cfonempresa,
    cemaempresa, i_tem_crt, n_tem_aliquota_simples, i_tem_tipo_ambiente, s_tem_descricao_tabela1,
    s_tem_descricao_tabela2, s_tem_descricao_tabela3, i_tem_tipo_juros, i_tem_tipo_quebra, s_tem_caminho_pasta_nfce)
VALUES (1, 'OMMEGA COMERCIO DE TESTES LTDA', 'OMMEGA LOJA TESTE', '11222333000181', '251040003', '',
    'RUA FELIPE SCHMIDT', '100', 'CENTRO', 'FLORIANOPOLIS', 'SC', '88010000', '4832220000',
    'loja@exemplo.com.br', 1, 4, 2, 'VAREJO', 'ATACADO', 'PROMOCAO', 1, 2, 'data/nfce');
ALTER SEQUENCE seque_tempresa RESTART WITH 2;

-- Issuer series of company 1: 1 NFC-e (model 65, series 1), 2 NF-e (model 55, series 1), 3 the manual duplicatas'.
-- The notes' documents are shown on screen (i_tse_imprime_cupom_adicional 1), not sent to a printer.
INSERT INTO tseriesnf (cserserie, cdesserie, cempserie, i_tse_nf_eletronica, s_tse_modelo_nf, i_tse_serie_por_modelo,
    i_tse_imprime_cupom_adicional, i_tse_duplicata_manual, s_tse_1report_manager, s_tse_2report_manager,
    s_tse_3report_manager, s_tse_imp_padrao_report1, s_tse_imp_padrao_report2, s_tse_imp_padrao_report3)
VALUES (1, 'NFC-E', 1, 2, '65', 1, 1, 0, '', '', '', '', '', ''),
    (2, 'NF-E', 1, 1, '55', 1, 1, 0, '', '', '', '', '', ''),
    (3, 'DUPLICATAS MANUAIS', 1, 0, '', 0, 0, 1, '', '', '', '', '', '');
ALTER SEQUENCE seque_tseriesnf RESTART WITH 4;

-- Licence row read by the sale and stock screens; every release flag stays at its default 0.
INSERT INTO tlicenca (cidelicenca) VALUES (1);

-- Default customer and seller named by the operator below.
INSERT INTO aclientes (ccodigo, cnomecliente, cpessoa, cuf, ccidade, ccep, cceptabcliente, empresa_cadastro,
    i_acl_situacao_cliente)
VALUES (1, 'CONSUMIDOR', 'F', 'SC', 'FLORIANOPOLIS', '88010000', '88010000', 1, 1);
ALTER SEQUENCE seque_aclientes RESTART WITH 2;
INSERT INTO tvendedores (ccodvendedor, cnomvendedor, cempvendedor, i_tve_situacao_vendedor) VALUES (1, 'VENDEDOR PADRAO', 1, 1);
ALTER SEQUENCE seque_tvendedores RESTART WITH 2;

-- Operator 1. Flags named i_par_permite_* allow with 1; the Glo permissions allow with 0 (default),
-- except altering and deleting clients (i_par_per_alterar_cli, i_par_per_excluir_cli), allowed with 1.
-- Cash-flow access (per_ace_flu_front) 1: complete. clogview 0: views all companies. Default series: NFC-e 1, NF-e 2.
INSERT INTO parametros (cusuariocod, cnomope, csenhausuario, i_par_situacao_usuario, clogempresa, clogview,
    ccliusuario, cvendusuario, i_par_emissor_padrao_nfce, cseruusario, tab_preco_padrao, cperviewempr, cpervermov,
    cpervertran,
    cperdesvenda, per_max_dacr, per_max_djur, per_max_dmul, per_max_dcor, per_max_drec, i_par_desconto_maximo_item,
    i_par_numero_max_parcelas, i_par_dias_max_entre_parcelas, i_par_dias_max_primeira_parcela, i_par_casas_deci_venda,
    i_par_permite_ace_prestacoes, i_par_permite_ace_transacoes_fro, i_par_permite_acessar_compras,
    i_par_permite_acessar_dups_receber, i_par_permite_acessar_fluxo_outras_datas, i_par_permite_acesso_dup_for,
    i_par_permite_acesso_front, i_par_permite_acesso_pasta_cliente, i_par_permite_alt_nf_ent,
    i_par_permite_alteracao_receber, i_par_permite_baixa_pagar, i_par_permite_cad_preco_qtd_inc_prod,
    i_par_permite_cadastrar_fornecedores, i_par_permite_cadastrar_produtos, i_par_permite_canc_cf,
    i_par_permite_canc_item_cf, i_par_permite_canc_item_pedido, i_par_permite_carrega_pedido,
    i_par_permite_estornar_credito_cliente, i_par_permite_exc_nf_ent, i_par_permite_gerar_credito,
    i_par_permite_inc_nf_ent, i_par_permite_liberar_cli_atraso, i_par_permite_liberar_cli_spc, i_par_permite_remarcao,
    i_par_permite_selec_usu_flu, i_par_permite_utilizar_credito_venda, i_par_permite_ver_rentabilidade,
    i_par_permite_ver_todas_contas, i_par_per_alterar_cli, i_par_per_excluir_cli, per_ace_flu_front)
VALUES (1, 'ADMIN', 'admin', 1, 1, 0, 1, 1, 1, 2, 1, 1, 1, 1,
    100, 100, 100, 100, 100, 100, 100,
    12, 60, 60, 2,
    1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
    1, 1, 1);
ALTER SEQUENCE seque_parametros RESTART WITH 2;

-- The three series allowed to the operator.
INSERT INTO tserieusuarios (cod_ser_usu, cod_usu_usu) VALUES (1, 1), (2, 1), (3, 1);

-- Price table 1 for the operator, and the notifications the main screen runs at start.
INSERT INTO usuario_forma_pagto (i_ufp_codigo_tab_apr, i_ufp_codigo_par) VALUES (1, 1);
INSERT INTO notificacao (i_nti_cod_usu, i_nti_cod_notificacao)
SELECT 1, n FROM unnest(ARRAY[1, 2, 3, 4, 5, 6, 7, 8, 11]) AS n;
