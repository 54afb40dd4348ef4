package br.com.meldevia.ommegaview.controller.vendas;
import br.com.meldevia.classevenda.funcoes.venda.Classe_Notas;
import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Cliente;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Dados_NF;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Emissor;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Operacao;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Pagamentos;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Parcelas;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Totais_Venda;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Volume;
import br.com.meldevia.devoktef.GerenciadorTEF;
import br.com.meldevia.devoktef.transacao.StatusTransacao;
import br.com.meldevia.devoktef.transacao.ViaImpressao;
import br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos;
import br.com.meldevia.mkcode.models.Mdl_Col_ahcontas;
import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.mkcode.models.Mdl_Col_asduplicatas;
import br.com.meldevia.mkcode.models.Mdl_Col_seq_transacao_fin;
import br.com.meldevia.mkcode.models.Mdl_Col_tnota_pedido;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaconfig.Config;
import br.com.meldevia.ommegaconfig.TipoConfig;
import br.com.meldevia.ommegacontroller.core.Aplicacao;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegautil.OmmegaString;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.NotaFiscalCpfCnpjConsumidorController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.NotaFiscalInformacoesController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxTipoPessoa;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.utilformatavalida.Utilitarios;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotaConsumidorController extends Controller {

    private int codigoTabelaPreco = 0;
    private boolean calculaImpAproxOperacao = true;
    private int mensagemPadraoNota = 0;
    private int mensagemPadraoBoleto = 0;
    
    private boolean cargaPedido;
    private int codPedido;
    private int numeroPedido;
    private int naoCarregaObsPedidoNota;
    private HashMap<Integer, String> pedidosCargaMultipla = null;
    
    private int codDav;
    private int numeroDav;
    private boolean davCarregada;
    
    private int codPreVenda;
    private int numeroPreVenda;
    private boolean preVendaCarregada;
    
    private int codOS;
    private int numeroOS;
    private HashMap<Integer, String> osCargaMultipla = null;
    private boolean osCarregada;

    private Grupo_Cliente Grupo_Cliente;
    private Grupo_Volume Grupo_Volume;
    private Grupo_Emissor Grupo_Emissor;
    private Grupo_Operacao Grupo_Operacao;
    private Grupo_Dados_NF Grupo_Dados_NF;
    private Grupo_Totais_Venda Grupo_Totais_Venda;

    private double custoNota = 0.0;
    private double totalNacional = 0.0;
    private double totalImportadoDireto = 0.0;
    private double totalImportado = 0.0;
    private double baseIsenta = 0.0;
    private double baseIcmsDestaque = 0.0;
    private double icmsDestaque = 0.0;
    private double baseStDestaque = 0.0;
    private double stDestaque = 0.0;
    private Classe_Venda Nota = new Classe_Venda();
    private NotaFiscalInformacoesController notaFiscalInformacoes;
    private NotaFiscalCpfCnpjConsumidorController notaFiscalCpfCnpj;
    
    private GerenciadorTEF gerenciador = null;
    
    // Se esta nota teve pagamento com vale compra, deve ser gravada a saida dos valores
    private Map<Grupo_Pagamentos, Integer> numerosValeCompra = new HashMap<>();
    
    /**
     * Saves the note, its items and its financial records in one transaction, then prints and
     * settles TEF; returns true only when the note was saved and printed.
     */
    private boolean gravaNota() throws Exception {
        Model asaidas = new Model(Mdl_Tables.asaidas);
        
        Grupo_Dados_NF = new Classe_Notas().Get_Dados_NF(Nota);
        if (Grupo_Dados_NF == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao buscar dados da nota fiscal.\nErro: "+Nota.Get_Error()+"\nFunção: "+Nota.Get_Error_Function());
            return false;
        }

        // The accumulators are reset on every call because gravaItens adds into them item by item
        // and the totals are written back after the items; a second attempt would otherwise carry
        // the first attempt's values.
        custoNota = 0;
        totalNacional = 0;
        totalImportadoDireto = 0;
        totalImportado = 0;
        baseIsenta = 0;
        baseIcmsDestaque = 0;
        icmsDestaque = 0;
        baseStDestaque = 0;
        stDestaque = 0;
        
        // These totals start at zero on insert and are overwritten by the update that runs after
        // gravaItens, once the item loop has filled the accumulators.
        asaidas.put(Mdl_Col_asaidas.n_asa_total_nacional, 0);
        asaidas.put(Mdl_Col_asaidas.n_asa_total_importado_direto, 0);
        asaidas.put(Mdl_Col_asaidas.n_asa_total_importado, 0);
        asaidas.put(Mdl_Col_asaidas.cbissaidas, 0);
        
        asaidas.put(Mdl_Col_asaidas.cemisaidas, Grupo_Dados_NF.Data_Emissao);
        asaidas.put(Mdl_Col_asaidas.cdtsaisaidas, Grupo_Dados_NF.Data_Saida);
        asaidas.put(Mdl_Col_asaidas.cempresasaidas, Grupo_Dados_NF.Codigo_Empresa);
        asaidas.put(Mdl_Col_asaidas.csrisaidas, Grupo_Dados_NF.Codigo_Emissor);
        asaidas.put(Mdl_Col_asaidas.cclisaidas, Grupo_Dados_NF.Codigo_Cliente);

        asaidas.put(Mdl_Col_asaidas.cvalorfrete, Grupo_Dados_NF.Valor_Frete);
        asaidas.put(Mdl_Col_asaidas.n_asa_valor_seguro, Grupo_Dados_NF.Valor_Seguro);
        asaidas.put(Mdl_Col_asaidas.cacesosaidas, Grupo_Dados_NF.Valor_Despesas_Acessorias);
        asaidas.put(Mdl_Col_asaidas.s_asa_obs_digitadas, notaFiscalInformacoes.getObsNota());
        
        asaidas.put(Mdl_Col_asaidas.cmsgsaidas, mensagemPadraoNota);

        if (calculaImpAproxOperacao) {
            asaidas.put(Mdl_Col_asaidas.n_asa_tot_impostos, Grupo_Totais_Venda.Valor_Total_Aprox_Impostos);
        } else {
            asaidas.put(Mdl_Col_asaidas.n_asa_tot_impostos, 0);
        }
        asaidas.put(Mdl_Col_asaidas.s_asa_obs_pedido, "");
        
        if (cargaPedido) {
            if (pedidosCargaMultipla == null) {
                // The model is newly created, so this column holds nothing set here yet; the
                // append branch only matters if the model starts with a value.
                if (asaidas.get(Mdl_Col_asaidas.cobssaidas).isEmpty()) {
                    asaidas.put(Mdl_Col_asaidas.cobssaidas, "Pedido N.: " + numeroPedido);
                } else {
                    asaidas.put(Mdl_Col_asaidas.cobssaidas, asaidas.get(Mdl_Col_asaidas.cobssaidas) + " Pedido N.: " + numeroPedido);
                }

                // With flag 1 the order note goes to its own column; otherwise it is appended to
                // the general observation text.
                if (naoCarregaObsPedidoNota == 1) {
                    if (!notaFiscalInformacoes.getObsPedido().trim().isEmpty()) {
                        asaidas.put(Mdl_Col_asaidas.s_asa_obs_pedido, "Obs. Pedido: " + notaFiscalInformacoes.getObsPedido());
                    }
                } else {
                    if (!notaFiscalInformacoes.getObsPedido().trim().isEmpty()) {
                        asaidas.put(Mdl_Col_asaidas.cobssaidas, asaidas.get(Mdl_Col_asaidas.cobssaidas) + " Obs. Pedido: " + notaFiscalInformacoes.getObsPedido());
                    }
                }
            } else if (pedidosCargaMultipla.size() > 0) {
                asaidas.put(Mdl_Col_asaidas.cobssaidas, "Pedidos N.: ");

                // Each order number is followed by ", ", so the text ends with a trailing
                // separator; for example numbers 10 and 12 give "Pedidos N.: 10, 12, " in HashMap
                // order.
                pedidosCargaMultipla.forEach((idPedido, numPedido) -> asaidas.put(Mdl_Col_asaidas.cobssaidas, asaidas.get(Mdl_Col_asaidas.cobssaidas) + numPedido + ", "));

                if (!notaFiscalInformacoes.getObsPedido().trim().isEmpty()) {
                    asaidas.put(Mdl_Col_asaidas.cobssaidas, asaidas.get(Mdl_Col_asaidas.cobssaidas) + " Obs. Pedidos: " + notaFiscalInformacoes.getObsPedido());
                }
            }

            if (!notaFiscalInformacoes.getObsNota().trim().isEmpty()) {
                asaidas.put(Mdl_Col_asaidas.cobssaidas, OmmegaString.retiraQuebraLinha(asaidas.get(Mdl_Col_asaidas.cobssaidas) + " - " + notaFiscalInformacoes.getObsNota()));
            }
        } else if (davCarregada) {
            // DAV and pre-sale numbers are zero padded to 13 digits; for example 42 becomes
            // 0000000000042.
            asaidas.put(Mdl_Col_asaidas.cobssaidas, "DAV:" + String.format("%013d", numeroDav) + "\n" + notaFiscalInformacoes.getObsNota());
        } else if (preVendaCarregada) {
            asaidas.put(Mdl_Col_asaidas.cobssaidas, "PV:" + String.format("%013d", numeroPreVenda) + "\n" + notaFiscalInformacoes.getObsNota());
        } else if (osCarregada) {
            if (osCargaMultipla == null) {
                asaidas.put(Mdl_Col_asaidas.cobssaidas, "OS N.:" + numeroOS + "\n" + notaFiscalInformacoes.getObsNota());
            } else {
                asaidas.put(Mdl_Col_asaidas.cobssaidas, "OS N.: ");

                osCargaMultipla.forEach((idOS, numOS) -> asaidas.put(Mdl_Col_asaidas.cobssaidas, asaidas.get(Mdl_Col_asaidas.cobssaidas) + numOS + ", "));

                // The test checks the order observation but appends the note observation.
                if (!notaFiscalInformacoes.getObsPedido().trim().isEmpty()) {
                    asaidas.put(Mdl_Col_asaidas.cobssaidas, asaidas.get(Mdl_Col_asaidas.cobssaidas) + "\nObs. OS: " + notaFiscalInformacoes.getObsNota());
                }
            }
        } else {
            asaidas.put(Mdl_Col_asaidas.cobssaidas, notaFiscalInformacoes.getObsNota());
        }
        
        asaidas.put(Mdl_Col_asaidas.ctrasaidas, Nota.Get_Dados_Transportadora().Codigo_Transportadora);
        asaidas.put(Mdl_Col_asaidas.ctfresaidas, Grupo_Dados_NF.Tipo_Frete);

        Grupo_Volume = Nota.Get_Dados_Volume();
        if (Grupo_Volume == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao buscar dados do volume.\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
            return false;
        }
        asaidas.put(Mdl_Col_asaidas.cpliqvolsaidas, Grupo_Volume.Peso_liquido_Volume);
        asaidas.put(Mdl_Col_asaidas.cpbrusaidas, Grupo_Volume.Peso_bruto_Volume);
        asaidas.put(Mdl_Col_asaidas.cvqtdsaidas, Grupo_Volume.Qtde_Volume);
        asaidas.put(Mdl_Col_asaidas.cvespsaidas, Grupo_Volume.Especie_Volume);
        asaidas.put(Mdl_Col_asaidas.cvmarsaidas, Grupo_Volume.Marca_Volume);
        asaidas.put(Mdl_Col_asaidas.cvnumsaidas, Grupo_Volume.Numero_Volume);

        Grupo_Cliente = Nota.Get_Dados_Cliente();
        if (Grupo_Cliente == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao buscar dados do cliente.\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
            return false;
        }
        asaidas.put(Mdl_Col_asaidas.nome_saidas, Grupo_Cliente.Nome);
        // Any person type other than F or J leaves the CPF, RG and CNPJ columns unset here.
        if (Grupo_Cliente.Tipo_Pessoa.equals("F")) {
            asaidas.put(Mdl_Col_asaidas.cpf_saidas, Grupo_Cliente.CPF);
            asaidas.put(Mdl_Col_asaidas.rg_saidas, Grupo_Cliente.RG);
            asaidas.put(Mdl_Col_asaidas.cnpj_saidas, "");
        } else if (Grupo_Cliente.Tipo_Pessoa.equals("J")) {
            asaidas.put(Mdl_Col_asaidas.cnpj_saidas, Grupo_Cliente.CNPJ);
            asaidas.put(Mdl_Col_asaidas.cpf_saidas, "");
            asaidas.put(Mdl_Col_asaidas.rg_saidas, "");
        }
        
        // Values typed on the consumer CPF/CNPJ screen take precedence over the registered
        // client's document and name.
        if(notaFiscalCpfCnpj.setarValores()) {
            if(notaFiscalCpfCnpj.getTipoPessoa() == ItemComboboxTipoPessoa.FISICA)
                asaidas.put(Mdl_Col_asaidas.cpf_saidas, notaFiscalCpfCnpj.getCpfCnpj());
            else if(notaFiscalCpfCnpj.getTipoPessoa() == ItemComboboxTipoPessoa.JURIDICA)
                asaidas.put(Mdl_Col_asaidas.cnpj_saidas, notaFiscalCpfCnpj.getCpfCnpj());
            
            asaidas.put(Mdl_Col_asaidas.nome_saidas, notaFiscalCpfCnpj.getNome());
        }
        
        asaidas.put(Mdl_Col_asaidas.inscricao_saidas, Grupo_Cliente.IE);
        asaidas.put(Mdl_Col_asaidas.endereco_saidas, Grupo_Cliente.Endereco);
        asaidas.put(Mdl_Col_asaidas.cidade_saidas, Grupo_Cliente.Cidade);
        asaidas.put(Mdl_Col_asaidas.uf_saidas, Grupo_Cliente.UF);
        asaidas.put(Mdl_Col_asaidas.cep_saidas, Grupo_Cliente.CEP);
        asaidas.put(Mdl_Col_asaidas.bairro_saidas, Grupo_Cliente.Bairro);
        asaidas.put(Mdl_Col_asaidas.proximidade_saidas, Grupo_Cliente.Proximidade);
        asaidas.put(Mdl_Col_asaidas.fone_saidas, Grupo_Cliente.Fone);
        asaidas.put(Mdl_Col_asaidas.i_asa_status_nota_cupom, 0);
        asaidas.put(Mdl_Col_asaidas.cvensaidas, Grupo_Dados_NF.Codigo_Vendedor);
        asaidas.put(Mdl_Col_asaidas.i_asa_codigo_tab_preco, codigoTabelaPreco);
        asaidas.put(Mdl_Col_asaidas.cfpgsaidas, Grupo_Dados_NF.Codigo_Condicao);
        asaidas.put(Mdl_Col_asaidas.i_asa_codigo_tna, Grupo_Dados_NF.Natureza_Operacao);
        asaidas.put(Mdl_Col_asaidas.cmersaidas, Grupo_Totais_Venda.Total_Mercadorias);
        asaidas.put(Mdl_Col_asaidas.csersaidas, Grupo_Totais_Venda.Total_Servicos);
        asaidas.put(Mdl_Col_asaidas.centsaidas, Grupo_Dados_NF.Valor_Entrada);
        asaidas.put(Mdl_Col_asaidas.cacrsaidas, Grupo_Totais_Venda.Total_Acrescimos);
        asaidas.put(Mdl_Col_asaidas.cdessaidas, Grupo_Totais_Venda.Total_Desconto_Item + Grupo_Totais_Venda.Total_Desconto_Venda);
        asaidas.put(Mdl_Col_asaidas.cemisaidas, Grupo_Dados_NF.Data_Emissao);
        asaidas.put(Mdl_Col_asaidas.cdtsaisaidas, Grupo_Dados_NF.Data_Saida);
        asaidas.put(Mdl_Col_asaidas.cnatsaidas, Grupo_Dados_NF.CFOP);
        asaidas.put(Mdl_Col_asaidas.ctotsaidas, Grupo_Totais_Venda.Total_Liquido);
        asaidas.put(Mdl_Col_asaidas.chocsaidas, Grupo_Dados_NF.Hora_Emissao);
        asaidas.put(Mdl_Col_asaidas.cvbrsaidas, Grupo_Totais_Venda.Total_Bruto);
        asaidas.put(Mdl_Col_asaidas.cbipsaidas, Grupo_Totais_Venda.IPI.Valor_BC_IPI);
        asaidas.put(Mdl_Col_asaidas.cipisaidas, Grupo_Totais_Venda.IPI.Valor_IPI);
        asaidas.put(Mdl_Col_asaidas.cbimsaidas, Grupo_Totais_Venda.ISSQN.Valor_BC_ISSQN);
        asaidas.put(Mdl_Col_asaidas.cimpsaidas, Grupo_Totais_Venda.ISSQN.Valor_ISSQN);
        asaidas.put(Mdl_Col_asaidas.n_asa_valor_pis, Grupo_Totais_Venda.PIS.Valor_PIS);
        asaidas.put(Mdl_Col_asaidas.n_asa_valor_cofins, Grupo_Totais_Venda.COFINS.Valor_COFINS);
        asaidas.put(Mdl_Col_asaidas.cbtrsaidas, Grupo_Totais_Venda.Valor_BC_ICMS);
        asaidas.put(Mdl_Col_asaidas.cicmsaidas, Grupo_Totais_Venda.Valor_ICMS);
        asaidas.put(Mdl_Col_asaidas.cbstsaidas, Grupo_Totais_Venda.Valor_BC_ICMS_ST);
        asaidas.put(Mdl_Col_asaidas.cvstsaidas, Grupo_Totais_Venda.Valor_ICMS_ST);
        asaidas.put(Mdl_Col_asaidas.ctessaidas, "S");
        asaidas.put(Mdl_Col_asaidas.n_asa_valor_csll, Grupo_Totais_Venda.CSLL.Valor_CSLL);
        asaidas.put(Mdl_Col_asaidas.n_asa_perc_csll, Grupo_Totais_Venda.CSLL.Aliquota_CSLL);
        asaidas.put(Mdl_Col_asaidas.n_asa_valor_calc_ret_inss, Grupo_Totais_Venda.INSS.Valor_INSS);
        asaidas.put(Mdl_Col_asaidas.n_asa_perc_inss, Grupo_Totais_Venda.INSS.Aliquota_INSS);
        asaidas.put(Mdl_Col_asaidas.n_asa_perc_ir, Grupo_Totais_Venda.IR.Aliquota_IR);
        asaidas.put(Mdl_Col_asaidas.n_asa_valor_ir, Grupo_Totais_Venda.IR.Valor_IR);
        // Net total ignores retained ISSQN unless the model already holds a value for it, since
        // this method never sets that column; for example 100.00 total and 11.00 retained INSS
        // gives 89.00.
        asaidas.put(Mdl_Col_asaidas.n_asa_total_not_retido, asaidas.getDouble(Mdl_Col_asaidas.ctotsaidas) - asaidas.getDouble(Mdl_Col_asaidas.n_asa_valor_calc_ret_issqn) - asaidas.getDouble(Mdl_Col_asaidas.n_asa_valor_calc_ret_inss));
        asaidas.put(Mdl_Col_asaidas.copcsaidas, Globais.getInteger(Glo.OPERADOR));
        asaidas.put(Mdl_Col_asaidas.cuscsaidas, Globais.getString(Glo.USUARIO));
        // Overwrites the Hora_Emissao value set earlier with the current time, so the recorded
        // hour is the moment of saving.
        asaidas.put(Mdl_Col_asaidas.chocsaidas, Utilitarios.getHoraAtual());
        asaidas.put(Mdl_Col_asaidas.cdtcsaidas, DataWrapper.getDataAtualToString());
        
        if (Nota.Get_Tipo_Condicao() == 1) {// VISTA
            asaidas.put(Mdl_Col_asaidas.caviaprsaidas, "V");
            asaidas.put(Mdl_Col_asaidas.i_asa_tipo_pagto, 0);
        } else {
            asaidas.put(Mdl_Col_asaidas.caviaprsaidas, "P");
            asaidas.put(Mdl_Col_asaidas.i_asa_tipo_pagto, 1);
        }

        // A zero or negative net total forces payment type 2, overriding the cash or term choice
        // just made.
        if (Nota.Get_Total_Liquido() <= 0) {
            asaidas.put(Mdl_Col_asaidas.i_asa_tipo_pagto, 2);
        }
        
        asaidas.put(Mdl_Col_asaidas.s_asa_status_pedido, "P");
        asaidas.put(Mdl_Col_asaidas.s_asa_status_nf,"E");
        
        asaidas.put(Mdl_Col_asaidas.i_asa_codigo_nfs, 0);
        asaidas.put(Mdl_Col_asaidas.i_asa_finalidade_venda, 0);
        asaidas.put(Mdl_Col_asaidas.i_asa_finalidade_nfe, 1);
        
        asaidas.put(Mdl_Col_asaidas.cpedsaidas, 0);
        asaidas.put(Mdl_Col_asaidas.c2notsaidas, 0);
        asaidas.put(Mdl_Col_asaidas.c2srisaidas, 0);
        asaidas.put(Mdl_Col_asaidas.cdepsaidas, 0);
        asaidas.put(Mdl_Col_asaidas.fot_saidas, 0);
        asaidas.put(Mdl_Col_asaidas.dep_saidas, 0);
        asaidas.put(Mdl_Col_asaidas.ser_pedido, 0);
        asaidas.put(Mdl_Col_asaidas.ccupsaidas, 0);
        asaidas.put(Mdl_Col_asaidas.copasaidas, 0);
        asaidas.put(Mdl_Col_asaidas.cusasaidas, "");
        asaidas.put(Mdl_Col_asaidas.log_permissoes, "");
        asaidas.put(Mdl_Col_asaidas.ide_futura, 0);
        asaidas.put(Mdl_Col_asaidas.situ_futura, 0);
        asaidas.put(Mdl_Col_asaidas.i_asa_receita_ide, 0);
        asaidas.put(Mdl_Col_asaidas.i_asa_ccf, 0);
        asaidas.put(Mdl_Col_asaidas.i_asa_coo_dav_emitida, 0);
        asaidas.put(Mdl_Col_asaidas.i_asa_coo_cupom, 0);
        asaidas.put(Mdl_Col_asaidas.i_asa_serie_ecf, 0);
        asaidas.put(Mdl_Col_asaidas.i_asa_transacao_liberada, 0);
        asaidas.put(Mdl_Col_asaidas.s_asa_numero_di, "");
        asaidas.put(Mdl_Col_asaidas.i_asa_ccf_dav, 0);
        asaidas.put(Mdl_Col_asaidas.s_asa_chave_nfe_refer, "");
        asaidas.put(Mdl_Col_asaidas.i_asa_codigo_pdi, 0);
        asaidas.put(Mdl_Col_asaidas.s_asa_aos_cuidados, "");
        asaidas.put(Mdl_Col_asaidas.s_asa_departamento, "");
        asaidas.put(Mdl_Col_asaidas.s_asa_validade, "");
        asaidas.put(Mdl_Col_asaidas.s_asa_prazo_entrega, "");
        asaidas.put(Mdl_Col_asaidas.s_asa_chave_devolucao, "");
        asaidas.put(Mdl_Col_asaidas.s_asa_beneficio_fiscal, "");
        asaidas.put(Mdl_Col_asaidas.s_asa_cnpj_adquirente, "");
        asaidas.put(Mdl_Col_asaidas.s_asa_uf_adquirente, "");
        asaidas.put(Mdl_Col_asaidas.s_asa_cfop_secundaria, "");
        asaidas.put(Mdl_Col_asaidas.s_asa_local_desembaraco, "");
        asaidas.put(Mdl_Col_asaidas.s_asa_uf_desembaraco_adu, "");
        asaidas.put(Mdl_Col_asaidas.s_asa_codigo_exportador, "");
        asaidas.put(Mdl_Col_asaidas.s_asa_ident_sist_legado, "");
        asaidas.put(Mdl_Col_asaidas.s_asa_protocolo_nfse, "");
        asaidas.put(Mdl_Col_asaidas.n_asa_despesas_produtos, 0);
        asaidas.put(Mdl_Col_asaidas.n_asa_base_ii, 0);
        asaidas.put(Mdl_Col_asaidas.n_asa_valor_ii, 0);
        asaidas.put(Mdl_Col_asaidas.n_asa_perc_retencao_iss, 0);
        asaidas.put(Mdl_Col_asaidas.n_asa_perc_deducao_iss, 0);
        asaidas.put(Mdl_Col_asaidas.n_asa_valor_deducao, 0);
        asaidas.put(Mdl_Col_asaidas.n_asa_num_nfse_subst, 0);
        asaidas.put(Mdl_Col_asaidas.i_asa_cod_nota_cupom, 0);
        asaidas.put(Mdl_Col_asaidas.i_asa_cod_asa_orig, 0);
        asaidas.put(Mdl_Col_asaidas.i_asa_cod_aen_orig, 0);
        asaidas.put(Mdl_Col_asaidas.i_asa_serie_devolucao, 0);
        asaidas.put(Mdl_Col_asaidas.i_asa_num_nota_digitada, 0);
        asaidas.put(Mdl_Col_asaidas.i_asa_via_ii, 0);
        asaidas.put(Mdl_Col_asaidas.i_asa_forma_ii, 0);
        asaidas.put(Mdl_Col_asaidas.n_asa_valor_afrmm, 0);
        asaidas.put(Mdl_Col_asaidas.i_asa_benefix_canc, 0);
        asaidas.put(Mdl_Col_asaidas.i_asa_contigencia, 0);
                
        Dao_Insert daoInsert = new Dao_Insert(Mdl_Tables.asaidas);
        daoInsert.setPrimaryKey(Mdl_Col_asaidas.cidesaidas);
        
        int pk;
        try {
            Conexao.conectar();
            Conexao.begin();
            
            // The note number is drawn inside the same transaction as the insert, so a rollback
            // below also discards this call's effects along with the note.
            PreparedStatement statement = Conexao.getConnection().prepareStatement("select inclui_sequencia( "+Grupo_Dados_NF.Codigo_Emissor+") as sequencia;");
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                asaidas.put(Mdl_Col_asaidas.cnotsaidas, resultSet.getInt("sequencia"));
            }
        
            Dao_Insert insertSeqTransacaoFin = new Dao_Insert(Mdl_Tables.seq_transacao_fin);
            insertSeqTransacaoFin.setPrimaryKey(Mdl_Col_seq_transacao_fin.i_seq_ide_fin);
            // One financial transaction id is shared by the note, every ahcontas entry and every
            // credit or voucher write-off created here, tying all of them to this sale.
            int seqTransacaoFin = insertSeqTransacaoFin.insert(new Model(Mdl_Tables.seq_transacao_fin));
            
            asaidas.put(Mdl_Col_asaidas.i_asa_ide_trans_fin, seqTransacaoFin);
            
            pk = daoInsert.insert(asaidas);
        
            if (cargaPedido) {
                if (pedidosCargaMultipla == null) {
                    Dao_Insert insertTnotaPedido = new Dao_Insert(Mdl_Tables.tnota_pedido);
                    insertTnotaPedido.setPrimaryKey(Mdl_Col_tnota_pedido.i_tnp_codigo);
                    Model tnota_pedido = new Model(Mdl_Tables.tnota_pedido);
                    tnota_pedido.put(Mdl_Col_tnota_pedido.i_tnp_asaidas, pk);
                    tnota_pedido.put(Mdl_Col_tnota_pedido.i_tnp_pedido, codPedido);
                    insertTnotaPedido.insert(tnota_pedido);
                } else {
                    if (pedidosCargaMultipla.size() > 0) {
                        for (Integer idPedido : pedidosCargaMultipla.keySet()) {
                            Dao_Insert insertTnotaPedido = new Dao_Insert(Mdl_Tables.tnota_pedido);
                            insertTnotaPedido.setPrimaryKey(Mdl_Col_tnota_pedido.i_tnp_codigo);
                            Model tnota_pedido = new Model(Mdl_Tables.tnota_pedido);
                            tnota_pedido.put(Mdl_Col_tnota_pedido.i_tnp_asaidas, pk);
                            tnota_pedido.put(Mdl_Col_tnota_pedido.i_tnp_pedido, idPedido);
                            // Only this insert has its own handler; a failure here rolls back and
                            // returns without passing through the general handler below.
                            try {
                                insertTnotaPedido.insert(tnota_pedido);
                            } catch (NoQueryException ex) {
                                Conexao.rollback();
                                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO.getMensagem() + " (3), ", ex);
                                return false;
                            }
                        }
                    }
                }
            }
            
            if (davCarregada) {
                StringBuilder query = new StringBuilder();
                query.append("UPDATE davs SET i_dve_codigo_asa=").append(pk).append(", i_dve_faturada=1 WHERE i_dve_codigo=").append(codDav).append(";");
                
                PreparedStatement update = Conexao.getConnection().prepareStatement(query.toString());
                OmmegaLog.sql(update);
                update.execute();
            }
            
            if (preVendaCarregada) {
                StringBuilder query = new StringBuilder();
                query.append("UPDATE pre_vendas SET i_pvd_codigo_asa=").append(pk).append(", i_pvd_faturada=1 WHERE i_pvd_codigo=").append(codPreVenda).append(";");
                
                PreparedStatement update = Conexao.getConnection().prepareStatement(query.toString());
                OmmegaLog.sql(update);
                update.execute();
            }
            
            if (osCarregada) {
                StringBuilder query = new StringBuilder();
                query.append("UPDATE aordens SET ");
                query.append("ide_asaidas=").append(pk).append(", ");
                query.append("ven_ordem=").append(Grupo_Dados_NF.Codigo_Vendedor).append(", ");
                query.append("data_fat='").append(Grupo_Dados_NF.Data_Emissao).append("', ");
                query.append("hora_fat='").append(Grupo_Dados_NF.Hora_Emissao.format(DateTimeFormatter.ofPattern("HH:mm:ss"))).append("', ");
                query.append("ope_fat=").append(Globais.getInteger(Glo.OPERADOR)).append(" ");
                query.append("WHERE cideord");

                if (osCargaMultipla != null) {
                    // The key set's text form is turned into an SQL list; for example [5, 9]
                    // becomes (5, 9).
                    query.append(" IN ").append(String.valueOf(osCargaMultipla.keySet()).replace("[", "(").replace("]", ")")).append(";");
                } else {
                    query.append("=").append(codOS).append(";");
                }
                
                PreparedStatement update = Conexao.getConnection().prepareStatement(query.toString());
                OmmegaLog.sql(update);
                update.execute();
                
                query = new StringBuilder();
                query.append("UPDATE ahcontas SET cidesaivenhist=").append(pk).append(" WHERE i_ahc_ide_oservico");

                if (osCargaMultipla != null) {
                    query.append(" IN ").append(String.valueOf(osCargaMultipla.keySet()).replace("[", "(").replace("]", ")")).append(";");
                } else {
                    query.append("=").append(codOS).append(";");
                }
                
                update = Conexao.getConnection().prepareStatement(query.toString());
                OmmegaLog.sql(update);
                update.execute();
            }
            
            // Vouchers used as payment are written off here and get no ahcontas payment entry in
            // the loop below.
            if (!numerosValeCompra.isEmpty()) {
                for (int numeroValeCompra : numerosValeCompra.values()) {
                    String query = "UPDATE ahcontas SET cidesaivenhist = ?, cod_cli_his = ?, i_ahc_ide_transacao_fin = ?, i_ahc_contr_vale_compra = 2 WHERE idhistorico = ?;";
                    PreparedStatement update = Conexao.getConnection().prepareStatement(query);
                    int i = 1;
                    update.setInt(i++, pk);
                    update.setInt(i++, Grupo_Cliente.Codigo);
                    update.setInt(i++, seqTransacaoFin);
                    update.setInt(i++, numeroValeCompra);

                    OmmegaLog.sql(update);
                    update.execute();
                }
            }
            
            // Returning here leaves the transaction neither committed nor rolled back by this
            // method.
            if (!gravaItens(pk)) {
                return false;
            }

            Dao_Update updateAsaidas = new Dao_Update(Mdl_Tables.asaidas);        
            updateAsaidas.addWhere(null, Mdl_Col_asaidas.cidesaidas, Tipo_Operacao.IGUAL, pk);

            // Highlighted ICMS is derived from the accumulated base and the Simples rate, rounded
            // to two places; for example a base of 150.00 at 4.5 gives 6.75.
            icmsDestaque = Utilitarios.round(baseIcmsDestaque * Globais.getDouble(Glo.n_tem_aliquota_simples) / 100, 2);

            updateAsaidas.update(new Mdl_Col[]{
                Mdl_Col_asaidas.ccussaidas,
                Mdl_Col_asaidas.n_asa_total_nacional,
                Mdl_Col_asaidas.n_asa_total_importado_direto,
                Mdl_Col_asaidas.n_asa_total_importado,
                Mdl_Col_asaidas.cbissaidas,
                Mdl_Col_asaidas.n_asa_base_icms_destaque,
                Mdl_Col_asaidas.n_asa_icms_destaque,
                Mdl_Col_asaidas.n_asa_base_st_destaque,
                Mdl_Col_asaidas.n_asa_st_destaque
            }, new Object[]{
                custoNota,
                totalNacional,
                totalImportadoDireto,
                totalImportado,
                baseIsenta,
                baseIcmsDestaque,
                icmsDestaque,
                baseStDestaque,
                stDestaque
            });

            // Operation type 5 writes no financial entries, change entry or duplicates.
            if (Grupo_Operacao.Tipo != 5) {
                for (Grupo_Pagamentos grupo_pagamentos : Nota.Get_Pagamento_Queue()) {
                    if (grupo_pagamentos.Parcelas.Get_Parcelas_Queue().size() > 0) {
                        // Payments flagged as an OS down payment create no new ahcontas entries.
                        if (grupo_pagamentos.Sinal_OS != 1) {
                            for (Grupo_Parcelas Grupo_Parcelas1 : (List<Grupo_Parcelas>) (List) grupo_pagamentos.Parcelas.Get_Parcelas_Queue()) {

                                // The category comes from the favoured-party record whose code is
                                // the payment form.
                                int codigoCategoria = getValorTabelaAfavorecido(Mdl_Col_afavorecidos.ccodcatefavo, grupo_pagamentos.Codigo_Forma).getInteger(Mdl_Col_afavorecidos.ccodcatefavo);

                                Model ahcontas = setValoresRegistroAhcontas(asaidas, pk, seqTransacaoFin, codigoCategoria, Grupo_Parcelas1.Valor, grupo_pagamentos.Codigo_Forma);
                                ahcontas.put(Mdl_Col_ahcontas.cdocumentohistorico, Grupo_Parcelas1.Documento);
                                ahcontas.put(Mdl_Col_ahcontas.cdataprehistorico, Grupo_Parcelas1.Vencimento);

                                if (Grupo_Parcelas1.Entidade <= 0) {
                                    ahcontas.put(Mdl_Col_ahcontas.cbanhis, "");
                                } else {
                                    // Bank codes are padded to three digits; for example 1 becomes
                                    // 001.
                                    ahcontas.put(Mdl_Col_ahcontas.cbanhis, String.format("%03d", Grupo_Parcelas1.Entidade));
                                }
                                ahcontas.put(Mdl_Col_ahcontas.s_ahc_numero_conta_banco, Grupo_Parcelas1.Conta);
                                ahcontas.put(Mdl_Col_ahcontas.s_ahc_agencia, Grupo_Parcelas1.Agencia);
                                ahcontas.put(Mdl_Col_ahcontas.cobservacaohistorico, ahcontas.get(Mdl_Col_ahcontas.cobservacaohistorico) + " - " + Grupo_Parcelas1.Observacao);

                                Dao_Insert daoInsertAhcontas = new Dao_Insert(Mdl_Tables.ahcontas);
                                daoInsertAhcontas.setPrimaryKey(Mdl_Col_ahcontas.idhistorico);
                                daoInsertAhcontas.insert(ahcontas);
                            }
                        }
                    } else {
                        // A payment with no installments but a credit id consumes an existing
                        // client credit instead of creating a new entry.
                        if (grupo_pagamentos.ID_Credito > 0) {
                            Dao_Select selectCredito = new Dao_Select(Mdl_Tables.ahcontas);
                            selectCredito.addWhere(null, Mdl_Col_ahcontas.idhistorico, Tipo_Operacao.IGUAL, grupo_pagamentos.ID_Credito);

                            List<Model> listaSelectCredito = selectCredito.select();

                            if (listaSelectCredito.size() > 0) {
                                Model creditoSelecionado = listaSelectCredito.get(0);

                                Dao_Update updateCredito = new Dao_Update(Mdl_Tables.ahcontas);
                                updateCredito.addWhere(null, Mdl_Col_ahcontas.idhistorico, Tipo_Operacao.IGUAL, grupo_pagamentos.ID_Credito);
                                // Exact double comparison: full use of the credit marks it as
                                // written off; any difference splits it.
                                if (grupo_pagamentos.Valor == listaSelectCredito.get(0).getDouble(Mdl_Col_ahcontas.cvalorcreditohistorico)) {
                                    updateCredito.update(new Mdl_Col[]{
                                        Mdl_Col_ahcontas.cidesaivenhist,
                                        Mdl_Col_ahcontas.i_ahc_ide_transacao_fin,
                                        Mdl_Col_ahcontas.i_ahc_controle_credito
                                    }, new Object[]{
                                        pk,
                                        seqTransacaoFin,
                                        2 // Atualiza baixa de credito do cliente
                                    });
                                } else {
                                    // Partial use: the original row keeps the amount used and is
                                    // written off, and a copy with the remaining balance is
                                    // inserted as an open credit; for example 100.00 credit and
                                    // 30.00 paid leaves 30.00 written off and a new 70.00 credit.
                                    double valorCreditoNovo = listaSelectCredito.get(0).getDouble(Mdl_Col_ahcontas.cvalorcreditohistorico) - grupo_pagamentos.Valor;

                                    updateCredito.update(new Mdl_Col[]{
                                        Mdl_Col_ahcontas.cidesaivenhist,
                                        Mdl_Col_ahcontas.i_ahc_ide_transacao_fin,
                                        Mdl_Col_ahcontas.cvalorcreditohistorico,
                                        Mdl_Col_ahcontas.i_ahc_controle_credito
                                    }, new Object[]{
                                        pk,
                                        seqTransacaoFin,
                                        grupo_pagamentos.Valor,
                                        2 // Atualiza baixa de credito do cliente
                                    });
                                    creditoSelecionado.put(Mdl_Col_ahcontas.cvalorcreditohistorico, valorCreditoNovo);
                                    creditoSelecionado.put(Mdl_Col_ahcontas.i_ahc_controle_credito, 1);
                                    // The remaining credit is not tied to any note.
                                    creditoSelecionado.put(Mdl_Col_ahcontas.cidesaivenhist, 0);

                                    Dao_Insert insertCredito = new Dao_Insert(Mdl_Tables.ahcontas);
                                    insertCredito.setPrimaryKey(Mdl_Col_ahcontas.idhistorico);
                                    insertCredito.insert(creditoSelecionado);
                                }
                            } else {
                                // Thrown inside the transaction so the general handler rolls back
                                // the whole note.
                                throw new NoQueryException("Erro ao selecionar credito cliente, nenhum registro encontrado.");
                            }
                        } else {
                            if (grupo_pagamentos.Sinal_OS != 1) {
                                if (!grupo_pagamentos.valeCompra) {
                                    int codigoCategoria = getValorTabelaAfavorecido(Mdl_Col_afavorecidos.ccodcatefavo, grupo_pagamentos.Codigo_Forma).getInteger(Mdl_Col_afavorecidos.ccodcatefavo);

                                    Model ahcontas = setValoresRegistroAhcontas(asaidas, pk, seqTransacaoFin, codigoCategoria, grupo_pagamentos.Valor, grupo_pagamentos.Codigo_Forma);
                                    // An NSU marks a card payment made through TEF; its
                                    // transaction data is added to the entry.
                                    if (!grupo_pagamentos.nsu_tef.isEmpty()) {
                                        setAhcontasTEF(ahcontas, grupo_pagamentos);
                                    }

                                    Dao_Insert daoInsertAhcontas = new Dao_Insert(Mdl_Tables.ahcontas);
                                    daoInsertAhcontas.setPrimaryKey(Mdl_Col_ahcontas.idhistorico);
                                    daoInsertAhcontas.insert(ahcontas);
                                }
                            }
                        }
                    }
                }

                if (Nota.Get_Valor_Troco() > 0) {
                    // Lançar descrição do troco

                    int codigoCategoria = getValorTabelaAfavorecido(Mdl_Col_afavorecidos.ccodcatefavo, Globais.getInteger(Glo.i_par_favorecido_troco)).getInteger(Mdl_Col_afavorecidos.ccodcatefavo);

                    // The change entry is created with zero value and then receives the change
                    // amount as a debit.
                    Model ahcontasTroco = setValoresRegistroAhcontas(asaidas, pk, seqTransacaoFin, codigoCategoria, 0, Globais.getInteger(Glo.i_par_favorecido_troco));
                    ahcontasTroco.put(Mdl_Col_ahcontas.cdescricaohistorico, "Troco N.F: " + asaidas.getInteger(Mdl_Col_asaidas.cnotsaidas));
                    ahcontasTroco.put(Mdl_Col_ahcontas.cvalordebitohistorico, Nota.Get_Valor_Troco());

                    Dao_Insert daoInsertAhcontas = new Dao_Insert(Mdl_Tables.ahcontas);
                    daoInsertAhcontas.setPrimaryKey(Mdl_Col_ahcontas.idhistorico);
                    daoInsertAhcontas.insert(ahcontasTroco);
                }

                // One duplicate is created per installment of the note, with the note's number and
                // series.
                for (Grupo_Parcelas Grupo_Parcelas1 : (List<Grupo_Parcelas>) (List) Nota.Get_Parcelas_Queue()) {

                    Model duplicata = new Model(Mdl_Tables.asduplicatas);
                    duplicata.put(Mdl_Col_asduplicatas.cisadupli, pk);
                    duplicata.put(Mdl_Col_asduplicatas.ctipdupli, "S");
                    duplicata.put(Mdl_Col_asduplicatas.cnotdupli, asaidas.getInteger(Mdl_Col_asaidas.cnotsaidas));
                    duplicata.put(Mdl_Col_asduplicatas.cserdupli, asaidas.getInteger(Mdl_Col_asaidas.csrisaidas));
                    duplicata.put(Mdl_Col_asduplicatas.cvprdupli, Grupo_Parcelas1.Valor);
                    duplicata.put(Mdl_Col_asduplicatas.cvendupli, Grupo_Parcelas1.Vencimento);
                    duplicata.put(Mdl_Col_asduplicatas.cnprdupli, Grupo_Parcelas1.Numero);
                    duplicata.put(Mdl_Col_asduplicatas.cclidupli, asaidas.getInteger(Mdl_Col_asaidas.cclisaidas));
                    duplicata.put(Mdl_Col_asduplicatas.corgdupli, "F");
                    duplicata.put(Mdl_Col_asduplicatas.cempdupli, Globais.getInteger(Glo.COD_EMPR));
                    duplicata.put(Mdl_Col_asduplicatas.copcdupli, Globais.getInteger(Glo.OPERADOR));
                    duplicata.put(Mdl_Col_asduplicatas.cuscdupli, Globais.getString(Glo.USUARIO));
                    duplicata.put(Mdl_Col_asduplicatas.chocdupli, Utilitarios.getHoraAtual());
                    duplicata.put(Mdl_Col_asduplicatas.cdtcdupli, DataWrapper.getDataAtualToString());
                    duplicata.put(Mdl_Col_asduplicatas.cmsgdupli, mensagemPadraoBoleto);
                    duplicata.put(Mdl_Col_asduplicatas.ctpgdupli, "");
                    duplicata.put(Mdl_Col_asduplicatas.cspcdupli, 0);
                    duplicata.put(Mdl_Col_asduplicatas.ctpatldupli, 0);
                    duplicata.put(Mdl_Col_asduplicatas.ctpincdupli, 0);
                    duplicata.put(Mdl_Col_asduplicatas.cfladupli, "");
                    duplicata.put(Mdl_Col_asduplicatas.cboldupli, "");
                    duplicata.put(Mdl_Col_asduplicatas.copadupli, 0);
                    duplicata.put(Mdl_Col_asduplicatas.cusadupli, "");
                    duplicata.put(Mdl_Col_asduplicatas.log_permissoes, "");
                    duplicata.put(Mdl_Col_asduplicatas.obs_dupli, "");
                    duplicata.put(Mdl_Col_asduplicatas.i_asd_ide_trans_fin, 0);
                    duplicata.put(Mdl_Col_asduplicatas.i_asd_rem_env_eletronica, 0);
                    duplicata.put(Mdl_Col_asduplicatas.i_asd_rem_rec_eletronica, 0);
                    duplicata.put(Mdl_Col_asduplicatas.i_asd_numero_spc, 0);
                    duplicata.put(Mdl_Col_asduplicatas.i_asd_tipo_spc, 0);
                    duplicata.put(Mdl_Col_asduplicatas.s_asd_boleto_fatura, "");
                    duplicata.put(Mdl_Col_asduplicatas.i_asd_codigo_emp_baixa, 0);
                    duplicata.put(Mdl_Col_asduplicatas.i_asd_seq_recibo, 0);
                    duplicata.put(Mdl_Col_asduplicatas.s_asd_linha_digitavel_boleto, "");
                    duplicata.put(Mdl_Col_asduplicatas.s_asd_codigo_barras_boleto, "");

                    Dao_Insert daoInsertDuplicatas = new Dao_Insert(Mdl_Tables.asduplicatas);
                    daoInsertDuplicatas.setPrimaryKey(Mdl_Col_asduplicatas.cidedupli);
                    daoInsertDuplicatas.insert(duplicata);
                }
            }
            Conexao.commit();
        } catch (Exception ex) {
            // Rollback and the message run in their own try so a rollback failure is still shown.
            try {
                Conexao.rollback();
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            } catch (Exception ex1) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex1);
            }
            
            return false;
        }
        
        boolean temTef = false;
        // Any payment with an NSU means TEF transactions are pending and must be confirmed or
        // cancelled.
        for(Grupo_Pagamentos grupo_Pagamentos : Nota.Get_Pagamento_Queue()) {
            if(!grupo_Pagamentos.nsu_tef.isEmpty()) {
                temTef = true;
            }
        }
        
        //DEVOLVE TEF NA FALHA
        if(pk > 0 && imprime(pk)) {
            // The extra records are written only in this application mode; a failure is shown but
            // does not undo the saved note.
            if(Aplicacao.getAplicacao() == Aplicacao.TROLL_PAF_NFCE) {
                asaidas.put(Mdl_Col_asaidas.cidesaidas, pk);
                
                try {
                    gravar_A2_J1_J2(asaidas);
                } catch (Exception ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                }
            }
            
            if(temTef) {
                // The TEF receipt is printed only when the confirmation flow succeeds.
                if(gerenciador.fluxoCNF(StatusTransacao.CONFIRMADO)) {
                    imprimirTEF(StatusTransacao.CONFIRMADO);
                }
                
                if(gerenciador.temCancelamento()) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Há transações canceladas.");
                    gerenciador.cancelarCancelados();
                    imprimirTEF(StatusTransacao.CANCELADO);
                }
                
                // Called after confirming or cancelling so the manager starts the next sale clean.
                gerenciador.reiniciarBanco();
                
                if(!gerenciador.getErros().isEmpty()) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(gerenciador.getErros());
                }
            }
            
            atualizarLabelContingencia();
            
            return true;
        } else {
            OmmegaLog.debug("temTef", temTef);
            if(temTef) {
                // Pending card transactions are cancelled because the note was not saved or not
                // printed.
                boolean retorno = gerenciador.cancelarTransacoes();
                OmmegaLog.debug("cancelarTransacoes", retorno);
                if(retorno) {
                    retorno = gerenciador.reiniciarBanco();
                    OmmegaLog.debug("reiniciarBanco", retorno);
                    if(retorno && !gerenciador.getMensagem().isEmpty()) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.SUCESSO);
                    }
                }
                
                if(!gerenciador.getErros().isEmpty()) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(gerenciador.getErros());
                }
            }
        }
        
        atualizarLabelContingencia();
        
        return false;
    }
    
    /**
     * Prints the receipts for transactions in the given status, using the configured customer and
     * merchant vias, with three blank lines between vias.
     */
    private void imprimirTEF(StatusTransacao status) {
        Map<String, Object> parametros = new HashMap<>();
        
        String impressao = "";
        for(String via : gerenciador.imprimir(status, ViaImpressao.get(Config.getInt(TipoConfig.VIA_CLIENTE)), ViaImpressao.get(Config.getInt(TipoConfig.VIA_ESTABELECIMENTO)))) {
            impressao += via + "\n\n\n";
        }
        
        parametros.put("texto", impressao);
        
        try {
            // With preview the receipt is shown as PDF; otherwise it goes straight to the issuer's
            // default printer.
            if (Grupo_Emissor.Com_Preview) {
                FuncaoRelatorio.visualizarPDF(getStage(), "TEF", parametros);
            } else {
                new FuncaoRelatorio("TEF", parametros, getStage()).imprime(Grupo_Emissor.Impressora_Padrao);
            }
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        
        // Printed receipts are cleared even when printing failed, so they are not printed again on
        // a later call.
        gerenciador.limparImpressoes();
    }
}
