package br.com.meldevia.ommegaview.controller.produtos;
import br.com.meldevia.dirpath.DirPath;
import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomToggleSwitch;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import javafx.fxml.FXML;
import javafx.scene.control.TextArea;

public class CadastroProdutoController extends Controller implements Cadastravel {

    @FXML
    private TextFieldValor<String> tf_principais_cantpoduto;
    @FXML
    private TextFieldValor<Integer> tf_principais_i_apr_sequencia;
    @FXML
    private ComboBoxValor<String, Integer> cb_principais_ctipproduto;
    @FXML
    private TextFieldValor<String> tf_principais_cdesproduto;
    @FXML
    private ComboBoxValor<String, String> cb_principais_cuniproduto;
    @FXML
    private ComboBoxValor<String, Integer> cb_principais_csitproduto;
    @FXML
    private TextFieldValor<String> tf_principais_s_apr_desc_reduzida;
    @FXML
    private TextFieldValor<String> tf_principais_cbarproduto;
    @FXML
    private TextFieldValor<String> tf_principais_crefporduto;
    @FXML
    private TextFieldValor<Integer> tf_principais_clinproduto;
    @FXML
    private TextFieldValor<Integer> tf_principais_cmarproduto;
    @FXML
    private TextFieldValor<Integer> tf_principais_cgruporduto;
    @FXML
    private TextFieldValor<Integer> tf_principais_cdepproduto;
    @FXML
    private TextFieldValor<Integer> tf_principais_i_apr_codigo_cor;
    @FXML
    private TextFieldValor<Integer> tf_principais_i_apr_codigo_tmat;
    @FXML
    private TextFieldValor<Integer> tf_principais_i_apr_codigo_tes;
    @FXML
    private TextArea ta_principais_ccplproduto;
    @FXML
    private TextFieldValor<Integer> tf_principais_ctriproduto;
    @FXML
    private TextFieldValor<String> tf_principais_i_apr_codigo_cnm;
    @FXML
    private TextFieldValor<String> tf_principal_s_apr_cest;
    @FXML
    private CustomToggleSwitch ts_principais_permissoes_cponestoque;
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
    @FXML
    private ComboBoxValor<String, Integer> cb_fotografia_i_pro_tipo_comissao;
    @FXML
    private ComboBoxValor<String, Integer> cb_fotografia_i_pro_tipo_cobranca;
    @FXML
    private TextFieldValor<Double> tf_fotografia_n_pro_perc_comissao;
    @FXML
    private TextFieldValor<Double> tf_fotografia_comissao0_n_pro_comissaofot;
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
            modelFinal.put(Mdl_Col_aprodutos.s_apr_ippt, (String) cb_adicionais_s_apr_ippt.getValue().getValue());
            modelFinal.put(Mdl_Col_aprodutos.s_apr_iat, (String) cb_adicionais_s_apr_iat.getValue().getValue());
            modelFinal.put(Mdl_Col_aprodutos.i_apr_inativa_produto_cp, cb_adicionais_i_apr_inativa_produto_cp.getValue().getValue());
            modelFinal.put(Mdl_Col_aprodutos.i_pro_tipo_comissao, cb_fotografia_i_pro_tipo_comissao.getValue().getValue());
            modelFinal.put(Mdl_Col_aprodutos.i_pro_tipo_cobranca, cb_fotografia_i_pro_tipo_cobranca.getValue().getValue());
            modelFinal.put(Mdl_Col_aprodutos.i_apr_tipo_codificacao, cb_adicionais_i_apr_tipo_codificacao.getValue().getValue());
            modelFinal.put(Mdl_Col_aprodutos.s_apr_operacao, cb_adicionais_s_apr_operacao.getValue().getValue());
            modelFinal.put(Mdl_Col_aprodutos.i_apr_codigo_cna, tf_adicionais_i_apr_codigo_cna.getValor());
            modelFinal.put(Mdl_Col_aprodutos.s_apr_codigo_lei116, tf_adicionais_s_apr_codigo_lei116.getValor());
            if (cb_adicionais_s_apr_escala_relevante.getValue() != null) {
                modelFinal.put(Mdl_Col_aprodutos.s_apr_escala_relevante, cb_adicionais_s_apr_escala_relevante.getValue().getValue());
            }
            modelFinal.put(Mdl_Col_aprodutos.s_apr_cnpj_relevante, Formatacao.somenteDigitos(tf_adicionais_s_apr_cnpj_relevante.getValor()));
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

            modelFinal.put(Mdl_Col_aprodutos.ccadproduto, DataWrapper.getDataAtualToString());
            modelFinal.put(Mdl_Col_aprodutos.cdtcadproduto, DataWrapper.getDataAtualToString());
            modelFinal.put(Mdl_Col_aprodutos.chocadproduto, Utilitarios.getHoraAtual());
            modelFinal.put(Mdl_Col_aprodutos.copcadproduto, Globais.getString(Glo.OPERADOR));
            modelFinal.put(Mdl_Col_aprodutos.cuscadproduto, Globais.getString(Glo.USUARIO));
            
            if(ts_principais_permissoes_cponestoque.isSelected() )
            {
                modelFinal.put(Mdl_Col_aprodutos.cponestoque , "1" );
            }
            else{
                modelFinal.put(Mdl_Col_aprodutos.cponestoque , "0");
            }
            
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
                String caminhoSaida = DirPath.TROLL_IMAGEM.getCaminhoAbsoluto() + File.separator + new File(caminhoFoto).getName();
                if(!caminhoFoto.equals(caminhoSaida)){
                    try {
                        FileInputStream inputStream = new FileInputStream(caminhoFoto);
                        FileOutputStream outputStream = new FileOutputStream(caminhoSaida);
                        FileChannel origem = inputStream.getChannel();
                        FileChannel destino = outputStream.getChannel();
                        origem.transferTo(0, origem.size(), destino);
                        inputStream.close();
                        outputStream.close();
                        modelFinal.put(Mdl_Col_aprodutos.cfotproduto, caminhoSaida.replace("\\","/"));
                    } catch (FileNotFoundException ex) {
                        
                    } catch (IOException ex) {
                        throw new RuntimeException(ex.getMessage());
                    }
                }
            }
            else{
                modelFinal.put(Mdl_Col_aprodutos.cfotproduto, "");
            }
            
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
}
