package br.com.meldevia.ommegaview.controller.tabelas.usuarios;

import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.mkcode.models.Mdl_Col_toperacaousuario;
import br.com.meldevia.mkcode.models.Mdl_Col_tseriesnf;
import br.com.meldevia.mkcode.models.Mdl_Col_tserieusuarios;
import br.com.meldevia.mkcode.models.Mdl_Col_usuario_forma_pagto;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.auxiliar.Mdl_Col_Alteracao;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Delete;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxLoginView;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomToggleSwitch;
import br.com.meldevia.trollcomponent.TextFieldValor;
import javafx.fxml.FXML;
import javafx.scene.control.PasswordField;

public class CadastroUsuarioController extends Controller implements Cadastravel{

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
    
    @FXML private CustomToggleSwitch ts_restricoesProdutos_i_par_permite_cadastrar_produtos;
    
    private Model usuarioInicial;

    
    private void salvar(){
        
        if(!verificarCampos())
            return;
        
        usuarioFinal = new Model(Mdl_Tables.parametros);
        Model mdl_tseriesnf_final = new Model(Mdl_Tables.tseriesnf);
        
        usuarioFinal.put(Mdl_Col_parametros.cnomope, tf_login_cnomope.getValor());
        usuarioFinal.put(Mdl_Col_parametros.csenhausuario, tf_login_csenhausuario.getText());
        usuarioFinal.put(Mdl_Col_parametros.i_par_nivel_usuario, cb_login_i_par_nivel_usuario.getSelectedValue());
        usuarioFinal.put(Mdl_Col_parametros.clogempresa, tf_login_clogempresa.getValor());
            
        usuarioFinal.put(Mdl_Col_parametros.i_par_situacao_usuario, ts_login_i_par_situacao_usuario.isSelected() ? 1 : 0);
        usuarioFinal.put(Mdl_Col_parametros.i_par_permite_atualizar_versao, ts_login_i_par_permite_atualizar_versao.isSelected() ? 1 : 0);
        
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
        
        emissor_padrao_nfce = tf_vendaPadroes_i_par_emissor_padrao_nfce.getValor();
        
        usuarioFinal.put(Mdl_Col_parametros.cvendusuario, tf_vendaPadroes_cvendusuario.getValor());
        usuarioFinal.put(Mdl_Col_parametros.ccliusuario, tf_vendaPadroes_ccliusuario.getValor());
        usuarioFinal.put(Mdl_Col_parametros.cseruusario, tf_vendaPadroes_cseruusario.getValor());
        usuarioFinal.put(Mdl_Col_parametros.ctranusuario, tf_vendaPadroes_ctranusuario.getValor()); 
        
        usuarioFinal.put(Mdl_Col_parametros.i_par_emissor_padrao_nfce, emissor_padrao_nfce);
        usuarioFinal.put(Mdl_Col_parametros.i_par_operacao_venda_tna, tf_vendaPadroes_i_par_operacao_venda_tna.getValor());
        
        usuarioFinal.put(Mdl_Col_parametros.i_par_seleciona_cliente_inicio_venda, cb_vendaPadroes_i_par_seleciona_cliente_inicio_venda.getSelectedValue());
        usuarioFinal.put(Mdl_Col_parametros.i_par_seleciona_tela_padroes_inicio_venda, cb_vendaPadroes_i_par_seleciona_tela_padroes_inicio_venda.getSelectedValue());
        usuarioFinal.put(Mdl_Col_parametros.i_par_seleciona_vendedor_inicio_venda, cb_vendaPadroes_i_par_seleciona_vendedor_inicio_venda.getSelectedValue());
        
        // O emissor e a operacao padrao sempre ficam entre os permitidos
        if(!listaEmissoresPermitidosFinal .contains(usuarioFinal.getInteger(Mdl_Col_parametros.cseruusario))){
            listaEmissoresPermitidosFinal.add(usuarioFinal.getInteger(Mdl_Col_parametros.cseruusario));
        }
        
        if(!listaEmissoresPermitidosFinal .contains(usuarioFinal.getInteger(Mdl_Col_parametros.i_par_emissor_padrao_nfce)))
            if(usuarioFinal.getInteger(Mdl_Col_parametros.i_par_emissor_padrao_nfce) != 0)
                listaEmissoresPermitidosFinal.add(usuarioFinal.getInteger(Mdl_Col_parametros.i_par_emissor_padrao_nfce));
        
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
        usuarioFinal.put(Mdl_Col_parametros.i_par_qtd_casas_qtd_venda, cb_venda_vendas_casasDecimaisQuantidadeProd.getSelectedValue());
        usuarioFinal.put(Mdl_Col_parametros.i_par_casas_deci_venda, cb_venda_vendas_casasDecimaisValorUnit.getSelectedValue());
        usuarioFinal.put(Mdl_Col_parametros.i_par_numero_max_parcelas, tf_venda_vendas_i_par_numero_max_parcelas.getValor());
        usuarioFinal.put(Mdl_Col_parametros.i_par_dias_max_entre_parcelas, tf_venda_vendas_i_par_dias_max_entre_parcelas.getValor());
        usuarioFinal.put(Mdl_Col_parametros.i_par_dias_max_primeira_parcela, tf_venda_vendas_i_par_dias_max_primeira_parcela.getValor());
        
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
            usuarioFinal.put(Mdl_Col_parametros.cperaceret, 0);
            usuarioFinal.put(Mdl_Col_parametros.cmostcusfront, 0);
            usuarioFinal.put(Mdl_Col_parametros.cresblovenda, 1);
            usuarioFinal.put(Mdl_Col_parametros.cpedcust, 0);
            usuarioFinal.put(Mdl_Col_parametros.cpedtpcobranca, 1);
            
            Dao_Insert insert = new Dao_Insert(Mdl_Tables.parametros);
            insert.setPrimaryKey(Mdl_Col_parametros.cusuariocod);

            try{

                Conexao.begin();

                int pkUsuario = insert.insert(usuarioFinal);
                for(Integer codOperacao: listaOperacoesPermitidasFinal){

                    Dao_Insert insertOperacoes = new Dao_Insert(Mdl_Tables.toperacaousuario);
                    insertOperacoes.setPrimaryKey(Mdl_Col_toperacaousuario.i_top_codigo);
                    Model operacaoUsuario = new Model(Mdl_Tables.toperacaousuario);
                    operacaoUsuario.put(Mdl_Col_toperacaousuario.i_top_codigo_par, pkUsuario);
                    operacaoUsuario.put(Mdl_Col_toperacaousuario.i_top_codigo_operacao_tna, codOperacao);
                    insertOperacoes.insert(operacaoUsuario);
                }

                for(Integer codEmissor: listaEmissoresPermitidosFinal){

                    Dao_Insert insertEmissores = new Dao_Insert(Mdl_Tables.tserieusuarios);
                    insertEmissores.setPrimaryKey(Mdl_Col_tserieusuarios.ide_ser_usu);
                    Model emissorUsuario = new Model(Mdl_Tables.tserieusuarios);
                    emissorUsuario.put(Mdl_Col_tserieusuarios.cod_usu_usu, pkUsuario);
                    emissorUsuario.put(Mdl_Col_tserieusuarios.cod_ser_usu, codEmissor);
                    insertEmissores.insert(emissorUsuario);
                }

                for(Model tabPreco: listaTabelaPrecosPermitidasFinal){

                    Dao_Insert insertTabPreco = new Dao_Insert(Mdl_Tables.usuario_forma_pagto);
                    insertTabPreco.setPrimaryKey(Mdl_Col_usuario_forma_pagto.i_upf_codigo);
                    Model tabPrecoInserir = new Model(Mdl_Tables.usuario_forma_pagto);
                    tabPrecoInserir.put(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_par, pkUsuario);
                    tabPrecoInserir.put(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr, tabPreco.getInteger(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr));
                    insertTabPreco.insert(tabPrecoInserir);
                }

                if(emissor_padrao_nfce != 0){
                    Dao_Update update_tseriesnf = new Dao_Update(Mdl_Tables.tseriesnf);
                    update_tseriesnf.addWhere(null, Mdl_Col_tseriesnf.cserserie, Tipo_Operacao.IGUAL, emissor_padrao_nfce);
                    update_tseriesnf.update(mdl_tseriesnf_final);
                }

                Conexao.commit();

                super.close();

            }catch(NoQueryException ex){

                Conexao.rollback();
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_INSERIR_RECURSO, ex);
            }


        }else{

            Dao_Update update = new Dao_Update(Mdl_Tables.parametros);
            update.addWhere(null, Mdl_Col_parametros.cusuariocod, Tipo_Operacao.IGUAL, usuarioInicial.getInteger(Mdl_Col_parametros.cusuariocod));

            try{

                Conexao.begin();

                update.update(usuarioInicial, usuarioFinal);

                for(Integer codOperacao: listaOperacoesPermitidasInicial){

                    if(!listaOperacoesPermitidasFinal.contains(codOperacao)){

                        Dao_Delete dd = new Dao_Delete(Mdl_Tables.toperacaousuario);
                        dd.addWhere(null, Mdl_Col_toperacaousuario.i_top_codigo_par, Tipo_Operacao.IGUAL, codRetorno);
                        dd.addWhere(Tipo_Condicao.AND, Mdl_Col_toperacaousuario.i_top_codigo_operacao_tna, Tipo_Operacao.IGUAL, codOperacao);
                        dd.delete();
                    }
                }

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
}
