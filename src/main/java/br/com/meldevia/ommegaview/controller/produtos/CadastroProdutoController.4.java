package br.com.meldevia.ommegaview.controller.produtos;

import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;

public class CadastroProdutoController extends Controller implements Cadastravel {

    // Aba Principais
    @FXML private TextFieldValor<Integer> tf_principais_ccodproduto;
    @FXML private TextFieldValor<String> tf_principais_cantpoduto;
    @FXML private TextFieldValor<Integer> tf_principais_i_apr_sequencia;
    @FXML private TextFieldValor<String> tf_principais_cdesproduto;
    @FXML private TextFieldValor<String> tf_principais_s_apr_desc_reduzida;
    @FXML private TextFieldValor<String> tf_principais_cbarproduto;
    @FXML private TextFieldValor<String> tf_principais_crefporduto;
    @FXML private TextFieldValor<Integer> tf_principais_clinproduto;
    @FXML private TextFieldValor<Integer> tf_principais_cmarproduto;
    @FXML private TextFieldValor<Integer> tf_principais_cgruporduto;
    @FXML private TextFieldValor<Integer> tf_principais_cdepproduto;
    @FXML private TextFieldValor<Integer> tf_principais_i_apr_codigo_cor;
    @FXML private TextFieldValor<Integer> tf_principais_i_apr_codigo_tmat;
    @FXML private TextFieldValor<Integer> tf_principais_i_apr_codigo_tes;
    @FXML private TextFieldValor<Integer> tf_principais_ctriproduto; // Tributacao
    @FXML private TextFieldValor<String> tf_principais_i_apr_codigo_cnm;
    @FXML private TextFieldValor<String> tf_principal_s_apr_cest;
    
    @FXML private TextFieldValor<Double> tf_principais_ceidproduto;
    @FXML private TextFieldValor<Double> tf_principais_cpelproduto;
    @FXML private TextFieldValor<Double> tf_principais_cminproduto;
    @FXML private TextFieldValor<Double> tf_principais_cpebproduto;

// ↓ Campos informativos ↓
    @FXML private TextFieldValor<String> tf_principais_s_opc_prateleira;
    @FXML private TextFieldValor<String> tf_principaisUltimaCompra;
    @FXML private TextFieldValor<String> tf_principaisUltimaVenda;

// ↓ Foto e comissão ↓
    @FXML private TextFieldValor<Double> tf_fotografia_n_pro_perc_comissao;
    @FXML private TextFieldValor<Double> tf_fotografia_comissao0_n_pro_comissaofot;
    @FXML private TextFieldValor<Double> tf_fotografia_venda0_CPVeProduto;
    @FXML private TextFieldValor<Double> tf_fotografia_comissao1_n_pro_valor_n1;
    @FXML private TextFieldValor<Double> tf_fotografia_venda1_n_pro_valor_ven1;
    @FXML private TextFieldValor<Double> tf_fotografia_comissao2_n_pro_valor_n2;
    @FXML private TextFieldValor<Double> tf_fotografia_venda2_n_pro_valor_ven2;
    @FXML private TextFieldValor<Double> tf_fotografia_comissao3_n_pro_valor_n3o_valor_n3;
    @FXML private TextFieldValor<Double> tf_fotografia_venda3_n_pro_valor_ven3;
    @FXML private TextFieldValor<Double> tf_fotografia_comissao4_n_pro_valor_n4;
    @FXML private TextFieldValor<Double> tf_fotografia_venda4_n_pro_valor_ven4;
    @FXML private TextFieldValor<Double> tf_fotografia_comissao5_n_pro_valor_n5;
    @FXML private TextFieldValor<Double> tf_fotografia_venda5_n_pro_valor_ven5;
    @FXML private TextFieldValor<Double> tf_fotografia_comissao6_n_pro_valor_n6;
    @FXML private TextFieldValor<Double> tf_fotografia_venda6_n_pro_valor_ven6;
    @FXML private TextFieldValor<Double> tf_fotografia_comissao7_n_pro_valor_n7;
    @FXML private TextFieldValor<Double> tf_fotografia_venda7_n_pro_valor_ven7;
    @FXML private TextFieldValor<Double> tf_fotografia_comissao8_n_pro_valor_n8;
    @FXML private TextFieldValor<Double> tf_fotografia_venda8_n_pro_valor_ven8;
    @FXML private TextFieldValor<Double> tf_fotografia_comissao9_n_pro_valor_n9;
    @FXML private TextFieldValor<Double> tf_fotografia_venda9_n_pro_valor_ven9;
    @FXML private TextFieldValor<Double> tf_fotografia_comissao10_n_pro_valor_n10;
    @FXML private TextFieldValor<Double> tf_fotografia_venda10_n_pro_valor_ven10;

// ↓ Formacao Preco ↓
    @FXML private TextFieldValor<Double> tf_forma_preco_nota_entrada_n_apr_valor_nota_entrada;
    @FXML private TextFieldValor<Double> tf_forma_preco_valor_desconto_n_apr_valor_desctos;
    @FXML private TextFieldValor<Double> tf_forma_preco_desconto_n_apr_perc_desctos;

    @Override
    protected void iniciarTextFields () {

    	// Eventos
    	tf_fotografia_venda0_CPVeProduto.setOnAction(evt -> onFotografiaVendaAction((ActionEvent) evt));
    	tf_fotografia_venda0_CPVeProduto.focusedProperty().addListener((obs, oldVal, newVal) ->
        	onFotografiaVendaFocusChanged(obs, oldVal, newVal)
        );
    	
    	tf_forma_preco_venda_CPVeProduto.setOnAction(evt -> onFormaPrecoVendaAction((ActionEvent) evt));
    	tf_forma_preco_venda_CPVeProduto.focusedProperty().addListener((obs, oldVal, newVal) ->
        	onFormaPrecoVendaFocusChanged(obs, oldVal, newVal)
        );
    	
// ↓ Definindo Formatacoes ↓

        // Adicionais - Formatação de Campos
    	tf_adicionais_s_apr_cnpj_relevante.setFormatacao(Formatacao.CNPJ);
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
		
		this.tf_auditoria_ccadproduto.setDisable(true);
		this.tf_auditoria_atualizacao_cdtatuproduto.setDisable(true);
		this.tf_auditoria_chocadproduto.setDisable(true);
		this.tf_auditoria_atualizacao_choatuproduto.setDisable(true);
		this.tf_auditoria_copcadproduto.setDisable(true);
		this.tf_auditoria_atualizacao_copatuproduto.setDisable(true);
		this.tf_auditoria_cuscadproduto.setDisable(true);
		this.tf_auditoria_atualizacao_cusatuproduto.setDisable(true);
    }
}
