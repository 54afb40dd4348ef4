package br.com.meldevia.ommegaview.controller.notafiscal;

import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.mkcode.models.Mdl_Col_nfe_exportacao;
import br.com.meldevia.mkcode.models.Mdl_Col_nfe_importacao;
import br.com.meldevia.mkcode.models.Mdl_Col_seq_transacao_fin;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegautil.documento.PessoaFisica;
import br.com.meldevia.ommegautil.documento.PessoaJuridica;
import br.com.meldevia.ommegavenda.Venda2Global;
import br.com.meldevia.ommegavenda.venda.estruturas.ClasseNotasNF;
import br.com.meldevia.ommegavenda.venda.estruturas.GrupoDadosNF;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.NotaFiscalCpfCnpjConsumidorController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.NotaFiscalInformacoesController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxTipoPessoa;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.TextFieldValor;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import javafx.fxml.FXML;

public class NotaFiscalController extends Controller {

    @FXML
    private TextFieldValor<Integer> tf_mensagemNota;
    @FXML
    private TextFieldValor<Integer> tf_parceria;
    @FXML
    private TextFieldValor<Integer> tf_evento;

    @FXML
    private TextFieldValor<Integer> tf_exportacao;

    @FXML
    private TextFieldValor<Integer> tf_importacao;
    @FXML
    private TextFieldValor<Integer> tf_importacao_NumeroDI;
    @FXML
    private ComboBoxValor<String, Integer> cb_importacao_viaTransporte;
    @FXML
    private CustomDatePicker dp_dataDi;
    @FXML
    private ComboBoxValor<String, Integer> cb_importacao_formaImportacao;
    @FXML
    private TextFieldValor<Double> tf_valorAfrmm;
    @FXML
    private TextFieldValor<String> tf_importacao_cnpj;
    @FXML
    private ComboBoxValor<String, String> cb_importacao_uf;
    private Venda2Global Venda;

    private GrupoDadosNF GrupoDadosNF;
    private NotaFiscalCpfCnpjConsumidorController notaFiscalCpfCnpj;
    private NotaFiscalInformacoesController notaFiscalInformacoes;
    private HashMap<Integer, String> pedidosCargaMultipla = null;
    private boolean cargaPedido;
    private boolean calculaImpAproxOperacao = true;
    private int seqTransacaoFin = 0;
    private int numeroPedido = 0;
    private int naoCarregaObsPedidoNota;
    private Model asaidas = new Model();

    /**
     * Builds one asaidas row from the current sale and the form fields, inserts it and returns the
     * generated cidesaidas key. A new seq_transacao_fin row is inserted first, so an exception
     * after that point still leaves that sequence row in place.
     */
    private Integer insertAsaidas() throws Exception {
        asaidas = new Model(Mdl_Tables.asaidas);
        int pk = 0;
        ClasseNotasNF classeNota = new ClasseNotasNF(Venda);
        GrupoDadosNF = classeNota.Get_Dados_NF();

        // Condition type 1 is stored as "V" with payment type 0. Any other type is stored as "P"
        // with payment type 1.
        if (this.Venda.Get_Tipo_Condicao() == 1) {
            this.asaidas.put(Mdl_Col_asaidas.caviaprsaidas, "V");
            this.asaidas.put(Mdl_Col_asaidas.i_asa_tipo_pagto, 0);
        } else {
            this.asaidas.put(Mdl_Col_asaidas.caviaprsaidas, "P");
            this.asaidas.put(Mdl_Col_asaidas.i_asa_tipo_pagto, 1);
        }
        // A zero or negative net total overrides the payment type to 2 whatever the condition type
        // is, so this check must come after the block above.
        if (this.Venda.Get_Total_Liquido().toDouble() <= 0.0d) {
            asaidas.put(Mdl_Col_asaidas.i_asa_tipo_pagto, 2);
        }
        this.asaidas.put(Mdl_Col_asaidas.n_asa_total_nacional, 0);
        this.asaidas.put(Mdl_Col_asaidas.ctessaidas, "S");
        asaidas.put(Mdl_Col_asaidas.i_asa_codigo_tab_preco, Venda.codigoTabelaPreco);
        asaidas.put(Mdl_Col_asaidas.cemisaidas, GrupoDadosNF.Data_Emissao);
        asaidas.put(Mdl_Col_asaidas.cdtsaisaidas, GrupoDadosNF.Data_Saida);
        asaidas.put(Mdl_Col_asaidas.cempresasaidas, GrupoDadosNF.Codigo_Empresa);
        asaidas.put(Mdl_Col_asaidas.csrisaidas, GrupoDadosNF.Codigo_Emissor);
        asaidas.put(Mdl_Col_asaidas.csrisaidas, GrupoDadosNF.Codigo_Emissor);
        asaidas.put(Mdl_Col_asaidas.cclisaidas, GrupoDadosNF.Codigo_Cliente);
        asaidas.put(Mdl_Col_asaidas.cvalorfrete, GrupoDadosNF.Valor_Frete);
        asaidas.put(Mdl_Col_asaidas.n_asa_valor_seguro, GrupoDadosNF.Valor_Seguro);
        asaidas.put(Mdl_Col_asaidas.cacesosaidas, GrupoDadosNF.Valor_Despesas_Acessorias);
        System.out.println("TIPO_FRETE: " + GrupoDadosNF.Tipo_Frete);
        asaidas.put(Mdl_Col_asaidas.ctfresaidas, GrupoDadosNF.Tipo_Frete);
        asaidas.put(Mdl_Col_asaidas.cvensaidas, GrupoDadosNF.Codigo_Vendedor);
        asaidas.put(Mdl_Col_asaidas.cfpgsaidas, GrupoDadosNF.Codigo_Condicao);
        asaidas.put(Mdl_Col_asaidas.i_asa_codigo_tna, GrupoDadosNF.Natureza_Operacao);
        asaidas.put(Mdl_Col_asaidas.centsaidas, GrupoDadosNF.Valor_Entrada);
        asaidas.put(Mdl_Col_asaidas.cnatsaidas, GrupoDadosNF.CFOP);
        // The emission time is stored as text in 24-hour "HH:mm:ss" form, for example 14:05:09.
        asaidas.put(Mdl_Col_asaidas.chocsaidas, GrupoDadosNF.Hora_Emissao.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
        asaidas.put(Mdl_Col_asaidas.cmersaidas, Venda.Totais_Venda.Total_Mercadorias);
        asaidas.put(Mdl_Col_asaidas.csersaidas, Venda.Totais_Venda.Total_Servicos);
        System.out.println("TOTAIS_VENDA1: " + Venda.Totais_Venda.Total_Acrescimos);
        System.out.println("TOTAIS_VENDA2: " + Venda.Get_Totais_Venda().Total_Acrescimos);
        asaidas.put(Mdl_Col_asaidas.cacrsaidas, Venda.Totais_Venda.Total_Acrescimos);
        // The stored discount is the item discount plus the sale-level discount, so the row
        // carries a single combined figure.
        asaidas.put(Mdl_Col_asaidas.cdessaidas, Venda.Totais_Venda.Total_Desconto_Item.adicionar(Venda.Totais_Venda.Total_Desconto_Venda));
        asaidas.put(Mdl_Col_asaidas.ctotsaidas, Venda.Totais_Venda.Total_Liquido);
        asaidas.put(Mdl_Col_asaidas.cvbrsaidas, Venda.Totais_Venda.Total_Bruto);
        asaidas.put(Mdl_Col_asaidas.cbipsaidas, Venda.Totais_Venda.IPI.Valor_BC_IPI);
        asaidas.put(Mdl_Col_asaidas.cipisaidas, Venda.Totais_Venda.IPI.Valor_IPI);
        asaidas.put(Mdl_Col_asaidas.cbimsaidas, Venda.Totais_Venda.ISSQN.Valor_BC_ISSQN);
        asaidas.put(Mdl_Col_asaidas.cimpsaidas, Venda.Totais_Venda.ISSQN.Valor_ISSQN);
        asaidas.put(Mdl_Col_asaidas.n_asa_valor_pis, Venda.Totais_Venda.PIS.Valor_PIS);
        asaidas.put(Mdl_Col_asaidas.n_asa_valor_cofins, Venda.Totais_Venda.COFINS.Valor_COFINS);
        asaidas.put(Mdl_Col_asaidas.cbtrsaidas, Venda.Totais_Venda.Valor_BC_ICMS);
        asaidas.put(Mdl_Col_asaidas.cicmsaidas, Venda.Totais_Venda.Valor_ICMS);
        asaidas.put(Mdl_Col_asaidas.cbstsaidas, Venda.Totais_Venda.Valor_BC_ICMS_ST);
        asaidas.put(Mdl_Col_asaidas.cvstsaidas, Venda.Totais_Venda.Valor_ICMS_ST);
        asaidas.put(Mdl_Col_asaidas.n_asa_valor_csll, Venda.Totais_Venda.CSLL.Valor_CSLL);
        asaidas.put(Mdl_Col_asaidas.n_asa_perc_csll, Venda.Totais_Venda.CSLL.Aliquota_CSLL);
        asaidas.put(Mdl_Col_asaidas.n_asa_valor_calc_ret_inss, Venda.Totais_Venda.INSS.Valor_INSS);
        asaidas.put(Mdl_Col_asaidas.n_asa_perc_inss, Venda.Totais_Venda.INSS.Aliquota_INSS);
        asaidas.put(Mdl_Col_asaidas.n_asa_perc_ir, Venda.Totais_Venda.IR.Aliquota_IR);
        asaidas.put(Mdl_Col_asaidas.n_asa_valor_ir, Venda.Totais_Venda.IR.Valor_IR);
        asaidas.put(Mdl_Col_asaidas.cbissaidas, 0);
        asaidas.put(Mdl_Col_asaidas.ctrasaidas, Venda.getTransportadora().getCodigo());
        asaidas.put(Mdl_Col_asaidas.cmsgsaidas, tf_mensagemNota.getValor());
        asaidas.put(Mdl_Col_asaidas.copcsaidas, Globais.getInteger(Glo.OPERADOR));
        asaidas.put(Mdl_Col_asaidas.cuscsaidas, Globais.getString(Glo.USUARIO));
        asaidas.put(Mdl_Col_asaidas.cdtcsaidas, DataWrapper.getDataAtualToString());
        asaidas.put(Mdl_Col_asaidas.cpliqvolsaidas, Venda.getVolume().pesoLiquidoVolume);
        asaidas.put(Mdl_Col_asaidas.cpbrusaidas, Venda.getVolume().pesoBrutoVolume);
        asaidas.put(Mdl_Col_asaidas.cvqtdsaidas, Venda.getVolume().qtdeVolume);
        asaidas.put(Mdl_Col_asaidas.cvespsaidas, Venda.getVolume().especieVolume);
        asaidas.put(Mdl_Col_asaidas.cvmarsaidas, Venda.getVolume().marcaVolume);
        asaidas.put(Mdl_Col_asaidas.cvnumsaidas, Venda.getVolume().numeroVolume);
        asaidas.put(Mdl_Col_asaidas.inscricao_saidas, Venda.getCliente().getInscricaoEstadual().digitos());
        asaidas.put(Mdl_Col_asaidas.endereco_saidas, Venda.getCliente().getEndereco().getLogradouro());
        asaidas.put(Mdl_Col_asaidas.cidade_saidas, Venda.getCliente().getMunicipio().getNome());
        asaidas.put(Mdl_Col_asaidas.uf_saidas, Venda.getCliente().getUf());
        asaidas.put(Mdl_Col_asaidas.cep_saidas, Venda.getCliente().getCep().digitos());
        asaidas.put(Mdl_Col_asaidas.bairro_saidas, Venda.getCliente().getEndereco().getBairro());
        asaidas.put(Mdl_Col_asaidas.proximidade_saidas, Venda.getCliente().Proximidade);
        asaidas.put(Mdl_Col_asaidas.fone_saidas, Venda.getCliente().getTelefone().digitos());
        //? ************** Seq Transacao Fin **************
        try {
            Dao_Insert insertSeqTransacaoFin = new Dao_Insert(Mdl_Tables.seq_transacao_fin);
            insertSeqTransacaoFin.setPrimaryKey(Mdl_Col_seq_transacao_fin.i_seq_ide_fin);
            // The insert has no columns of its own. It only reserves the next i_seq_ide_fin, which
            // ties this note to its financial transaction through i_asa_ide_trans_fin.
            this.seqTransacaoFin = insertSeqTransacaoFin.insert(new Model(Mdl_Tables.seq_transacao_fin));
            this.asaidas.put(Mdl_Col_asaidas.i_asa_ide_trans_fin, this.seqTransacaoFin);
        } catch (NoQueryException ex) {
            throw new Exception("Erro Insert seq_transacao_fin %s", ex);
        }
        //? ************** Seq Transacao Fin **************
        this.asaidas.put(Mdl_Col_asaidas.s_asa_status_pedido, "P");
        this.asaidas.put(Mdl_Col_asaidas.s_asa_status_nf, "E");
        // Net not retained is the total minus the ISSQN and INSS retentions. The ISSQN value is
        // never put earlier in this method, so it reads whatever the fresh model holds for that
        // column. For example, a total of 1000.00 with an INSS of 110.00 and an ISSQN of 0 gives
        // 890.00.
        this.asaidas.put(Mdl_Col_asaidas.n_asa_total_not_retido, this.asaidas.getDouble(Mdl_Col_asaidas.ctotsaidas) - this.asaidas.getDouble(Mdl_Col_asaidas.n_asa_valor_calc_ret_issqn) - this.asaidas.getDouble(Mdl_Col_asaidas.n_asa_valor_calc_ret_inss));
        // Sale purpose code 1 is stored as 0, and every other code is stored as 1.
        this.asaidas.put(Mdl_Col_asaidas.i_asa_finalidade_venda, this.Venda.getFinalidadeOperacao().getCodigo() == 1 ? 0 : 1);
        this.asaidas.put(Mdl_Col_asaidas.i_asa_finalidade_nfe, 1);
        this.asaidas.put(Mdl_Col_asaidas.s_asa_obs_digitadas, notaFiscalInformacoes.getObsNota());
        this.asaidas.put(Mdl_Col_asaidas.i_asa_status_nota_cupom, 0);
        System.out.println("TESTANDO_1");
        this.asaidas.put(Mdl_Col_asaidas.cpedsaidas, 0);
        this.asaidas.put(Mdl_Col_asaidas.c2notsaidas, 0);
        this.asaidas.put(Mdl_Col_asaidas.c2srisaidas, 0);
        this.asaidas.put(Mdl_Col_asaidas.cdepsaidas, 0);
        this.asaidas.put(Mdl_Col_asaidas.fot_saidas, 0);
        this.asaidas.put(Mdl_Col_asaidas.dep_saidas, 0);
        this.asaidas.put(Mdl_Col_asaidas.ser_pedido, 0);
        this.asaidas.put(Mdl_Col_asaidas.ccupsaidas, 0);
        this.asaidas.put(Mdl_Col_asaidas.copasaidas, 0);
        this.asaidas.put(Mdl_Col_asaidas.cusasaidas, "");
        this.asaidas.put(Mdl_Col_asaidas.log_permissoes, "");
        this.asaidas.put(Mdl_Col_asaidas.ide_futura, 0);
        this.asaidas.put(Mdl_Col_asaidas.situ_futura, 0);
        this.asaidas.put(Mdl_Col_asaidas.i_asa_receita_ide, 0);
        this.asaidas.put(Mdl_Col_asaidas.i_asa_ccf, 0);
        this.asaidas.put(Mdl_Col_asaidas.i_asa_coo_dav_emitida, 0);
        this.asaidas.put(Mdl_Col_asaidas.i_asa_coo_cupom, 0);
        this.asaidas.put(Mdl_Col_asaidas.i_asa_serie_ecf, 0);
        this.asaidas.put(Mdl_Col_asaidas.i_asa_transacao_liberada, 0);
        this.asaidas.put(Mdl_Col_asaidas.s_asa_numero_di, "");
        this.asaidas.put(Mdl_Col_asaidas.i_asa_ccf_dav, 0);
        this.asaidas.put(Mdl_Col_asaidas.s_asa_chave_nfe_refer, "");
        this.asaidas.put(Mdl_Col_asaidas.s_asa_aos_cuidados, "");
        this.asaidas.put(Mdl_Col_asaidas.s_asa_departamento, "");
        this.asaidas.put(Mdl_Col_asaidas.s_asa_validade, "");
        this.asaidas.put(Mdl_Col_asaidas.s_asa_prazo_entrega, "");
        this.asaidas.put(Mdl_Col_asaidas.s_asa_chave_devolucao, "");
        this.asaidas.put(Mdl_Col_asaidas.s_asa_beneficio_fiscal, "");
        this.asaidas.put(Mdl_Col_asaidas.s_asa_cnpj_adquirente, "");
        this.asaidas.put(Mdl_Col_asaidas.s_asa_uf_adquirente, "");
        this.asaidas.put(Mdl_Col_asaidas.s_asa_cfop_secundaria, "");
        this.asaidas.put(Mdl_Col_asaidas.i_asa_codigo_nfi, tf_importacao.getValor());
        this.asaidas.put(Mdl_Col_asaidas.i_asa_codigo_nfs, tf_exportacao.getValor());
        this.asaidas.put(Mdl_Col_asaidas.s_asa_local_desembaraco, "");
        this.asaidas.put(Mdl_Col_asaidas.s_asa_uf_desembaraco_adu, "");
        this.asaidas.put(Mdl_Col_asaidas.i_asa_codigo_pdi, 0);
        this.asaidas.put(Mdl_Col_asaidas.i_asa_oid_benefix, 0);
        this.asaidas.put(Mdl_Col_asaidas.i_asa_url_code_nfce, "");
        this.asaidas.put(Mdl_Col_asaidas.i_asa_serie_benefix, 0);
        //?------------------------------------- Assim e metodo para adcionar uma  info na exportacao*/
        if (this.asaidas.getInteger(Mdl_Col_asaidas.i_asa_codigo_nfs) != 0) {
            Dao_Select selectExportacao = new Dao_Select(Mdl_Tables.nfe_exportacao);
            selectExportacao.addWhere(null, Mdl_Col_nfe_exportacao.i_nfs_codigo, Tipo_Operacao.IGUAL, this.asaidas.getInteger(Mdl_Col_asaidas.i_asa_codigo_nfs));
            List<Model> listSelectExportacao = selectExportacao.select();
            Model exportacaoModel = listSelectExportacao.get(0);
            this.asaidas.put(Mdl_Col_asaidas.s_asa_local_desembaraco, exportacaoModel.get(Mdl_Col_nfe_exportacao.s_nfs_local_embarque));
            this.asaidas.put(Mdl_Col_asaidas.s_asa_uf_desembaraco_adu, exportacaoModel.get(Mdl_Col_nfe_exportacao.s_nfs_uf_embarque));
        }
        this.asaidas.put(Mdl_Col_asaidas.i_asa_num_nota_digitada, 0);
        this.asaidas.put(Mdl_Col_asaidas.s_asa_ident_sist_legado, "");
        this.asaidas.put(Mdl_Col_asaidas.n_asa_despesas_produtos, 0);
        this.asaidas.put(Mdl_Col_asaidas.n_asa_base_ii, 0);
        this.asaidas.put(Mdl_Col_asaidas.n_asa_valor_ii, 0);
        this.asaidas.put(Mdl_Col_asaidas.s_asa_codigo_exportador, "");
        this.asaidas.put(Mdl_Col_asaidas.i_asa_via_ii, 0);
        this.asaidas.put(Mdl_Col_asaidas.i_asa_forma_ii, 0);
        this.asaidas.put(Mdl_Col_asaidas.n_asa_valor_afrmm, 0);
        this.asaidas.put(Mdl_Col_asaidas.d_asa_data_di, "");
        this.asaidas.put(Mdl_Col_asaidas.d_asa_data_desembaraco, "");
        //? ------------------------------------- Esse trecho de codigo so ocorre quando preenchido a tab importacao*/
        if (this.asaidas.getInteger(Mdl_Col_asaidas.i_asa_codigo_nfi) != 0) {
            this.asaidas.put(Mdl_Col_asaidas.s_asa_numero_di, tf_importacao_NumeroDI.getValor());
            this.asaidas.put(Mdl_Col_asaidas.d_asa_data_di, dp_dataDi.getValue());
            // The clearance date is given the same value as the DI date. There is no separate
            // picker for it.
            this.asaidas.put(Mdl_Col_asaidas.d_asa_data_desembaraco, dp_dataDi.getValue());
            this.asaidas.put(Mdl_Col_asaidas.i_asa_via_ii, cb_importacao_viaTransporte.getSelectedValue());
            this.asaidas.put(Mdl_Col_asaidas.i_asa_forma_ii, cb_importacao_formaImportacao.getSelectedValue());
            this.asaidas.put(Mdl_Col_asaidas.s_asa_cnpj_adquirente, tf_importacao_cnpj.getValor());
            this.asaidas.put(Mdl_Col_asaidas.s_asa_uf_adquirente, cb_importacao_uf.getSelectedValue());
            this.asaidas.put(Mdl_Col_asaidas.n_asa_valor_afrmm, tf_valorAfrmm.getValor());
            //Da tabela de importacao aparecer local desembaraco e uf desembaraco
            Dao_Select selectImportacao = new Dao_Select(Mdl_Tables.nfe_importacao);
            // The filter uses the aprodutos product-code column against the nfe_importacao table,
            // with the import code as its value. Only the first row returned is used, and the
            // local variable named exportacaoModel holds the import row.
            selectImportacao.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, tf_importacao.getValor());
            List<Model> listSelectImportacao = selectImportacao.select();
            Model exportacaoModel = listSelectImportacao.get(0);
            this.asaidas.put(Mdl_Col_asaidas.s_asa_local_desembaraco, exportacaoModel.get(Mdl_Col_nfe_importacao.s_nfi_local_desembaraco));
            this.asaidas.put(Mdl_Col_asaidas.s_asa_uf_desembaraco_adu, exportacaoModel.get(Mdl_Col_nfe_importacao.s_nfi_uf_desembaraco));
            this.asaidas.put(Mdl_Col_asaidas.s_asa_codigo_exportador, exportacaoModel.get(Mdl_Col_nfe_importacao.s_nfi_codigo_exportador));
        }
        this.asaidas.put(Mdl_Col_asaidas.s_asa_protocolo_nfse, "");
        this.asaidas.put(Mdl_Col_asaidas.n_asa_perc_retencao_iss, 0);
        this.asaidas.put(Mdl_Col_asaidas.n_asa_perc_deducao_iss, 0);
        this.asaidas.put(Mdl_Col_asaidas.n_asa_valor_deducao, 0);
        this.asaidas.put(Mdl_Col_asaidas.n_asa_num_nfse_subst, 0);
        this.asaidas.put(Mdl_Col_asaidas.i_asa_cod_nota_cupom, 0);
        this.asaidas.put(Mdl_Col_asaidas.i_asa_cod_asa_orig, 0);
        this.asaidas.put(Mdl_Col_asaidas.i_asa_cod_aen_orig, 0);
        this.asaidas.put(Mdl_Col_asaidas.i_asa_serie_devolucao, 0);
        this.asaidas.put(Mdl_Col_asaidas.i_asa_benefix_canc, 0);
        this.asaidas.put(Mdl_Col_asaidas.i_asa_contigencia, 0);
        this.asaidas.put(Mdl_Col_asaidas.s_asa_protocolo_nfe, "");
        this.asaidas.put(Mdl_Col_asaidas.n_asa_tot_desoneracao, 0.00);
        this.asaidas.put(Mdl_Col_asaidas.n_asa_valor_pis_st, "");
        this.asaidas.put(Mdl_Col_asaidas.n_asa_valor_cofins_st, "");
        this.asaidas.put(Mdl_Col_asaidas.d_asa_conclusao, "");
        this.asaidas.put(Mdl_Col_asaidas.d_asa_previsao, "");
        this.asaidas.put(Mdl_Col_asaidas.n_asa_valor_red_icms, "");
        this.asaidas.put(Mdl_Col_asaidas.d_asa_emissao_subst, "");
        this.asaidas.put(Mdl_Col_asaidas.cvissaidas, "");
        this.asaidas.put(Mdl_Col_asaidas.d_asa_retirada, "");
        this.asaidas.put(Mdl_Col_asaidas.ccomsaidas, "");
        this.asaidas.put(Mdl_Col_asaidas.cpicmfrete, "");
        this.asaidas.put(Mdl_Col_asaidas.cvicmfrete, "");
        this.asaidas.put(Mdl_Col_asaidas.credsaidas, "");
        this.asaidas.put(Mdl_Col_asaidas.n_asa_qtd_pontos_venda, "");
        this.asaidas.put(Mdl_Col_asaidas.n_asa_serie_fat, "");
        this.asaidas.put(Mdl_Col_asaidas.i_asa_ide_contrato, 0);
        this.asaidas.put(Mdl_Col_asaidas.s_asa_obs_pedido, "");

        // Observations depend on how the order was loaded. A single order, where the map is null,
        // writes "Pedido N.: n". Several orders write a comma-separated list, where each number,
        // including the last, is followed by ", ". An empty map adds neither. Without an order
        // load, the note observation alone is used.
        if (this.cargaPedido) {
            if (this.pedidosCargaMultipla == null) {
                // cobssaidas has not been put before this point in the method, so this reads the
                // fresh model's value for it.
                if (this.asaidas.get(Mdl_Col_asaidas.cobssaidas).isEmpty()) {
                    this.asaidas.put(Mdl_Col_asaidas.cobssaidas, "Pedido N.: " + this.numeroPedido);
                } else {
                    this.asaidas.put(Mdl_Col_asaidas.cobssaidas, this.asaidas.get(Mdl_Col_asaidas.cobssaidas) + " Pedido N.: " + this.numeroPedido);
                }

                // When the flag is 1, the order observation goes to its own column instead of
                // being appended to cobssaidas.
                if (this.naoCarregaObsPedidoNota == 1) {
                    if (!this.notaFiscalInformacoes.getObsPedido().trim().isEmpty()) {
                        this.asaidas.put(Mdl_Col_asaidas.s_asa_obs_pedido, "Obs. Pedido: " + this.notaFiscalInformacoes.getObsPedido());
                    }
                } else {
                    if (!this.notaFiscalInformacoes.getObsPedido().trim().isEmpty()) {
                        this.asaidas.put(Mdl_Col_asaidas.cobssaidas, this.asaidas.get(Mdl_Col_asaidas.cobssaidas) + " Obs. Pedido: " + this.notaFiscalInformacoes.getObsPedido());
                    }
                }
            } else if (this.pedidosCargaMultipla.size() > 0) {
                this.asaidas.put(Mdl_Col_asaidas.cobssaidas, "Pedidos N.: ");
                // The order of the numbers follows HashMap iteration order, not the order in which
                // the orders were loaded.
                this.pedidosCargaMultipla.forEach((idPedido, numPedido) -> this.asaidas.put(Mdl_Col_asaidas.cobssaidas, this.asaidas.get(Mdl_Col_asaidas.cobssaidas) + numPedido + ", "));

                if (!this.notaFiscalInformacoes.getObsPedido().trim().isEmpty()) {
                    this.asaidas.put(Mdl_Col_asaidas.cobssaidas, this.asaidas.get(Mdl_Col_asaidas.cobssaidas) + " Obs. Pedidos: " + this.notaFiscalInformacoes.getObsPedido());
                }
            }
            // For any order load, a non-empty note observation is appended after " - ". This holds
            // for both the single and multiple cases.
            if (!this.notaFiscalInformacoes.getObsNota().trim().isEmpty()) {
                this.asaidas.put(Mdl_Col_asaidas.cobssaidas, this.asaidas.get(Mdl_Col_asaidas.cobssaidas) + " - " + this.notaFiscalInformacoes.getObsNota());
            }

        } else {
            this.asaidas.put(Mdl_Col_asaidas.cobssaidas, notaFiscalInformacoes.getObsNota());
        }

        this.asaidas.put(Mdl_Col_asaidas.nome_saidas, this.Venda.getCliente().getNome());

        // The CPF/RG or CNPJ columns are filled from the client's document type, and the columns
        // of the other type are blanked. A client that is neither PessoaFisica nor PessoaJuridica
        // leaves all three unset.
        if (this.Venda.getCliente().getPessoa() instanceof PessoaFisica) {
            PessoaFisica pessoaFisica = (PessoaFisica) Venda.getCliente().getPessoa();
            this.asaidas.put(Mdl_Col_asaidas.cpf_saidas, pessoaFisica.getDocumento().digitos());
            this.asaidas.put(Mdl_Col_asaidas.rg_saidas, pessoaFisica.getRg().digitos());
            this.asaidas.put(Mdl_Col_asaidas.cnpj_saidas, "");
        } else if (this.Venda.getCliente().getPessoa() instanceof PessoaJuridica) {
            PessoaJuridica pessoaJuridica = (PessoaJuridica) Venda.getCliente().getPessoa();
            this.asaidas.put(Mdl_Col_asaidas.cnpj_saidas, pessoaJuridica.getDocumento().digitos());
            this.asaidas.put(Mdl_Col_asaidas.cpf_saidas, "");
            this.asaidas.put(Mdl_Col_asaidas.rg_saidas, "");
        }

        // When the consumer CPF/CNPJ dialog supplies values, they override the client's document
        // and name. Only the column for the chosen type is overwritten, so the other column keeps
        // the client's value.
        if (this.notaFiscalCpfCnpj.setarValores()) {
            if (notaFiscalCpfCnpj.getTipoPessoa() == ItemComboboxTipoPessoa.FISICA) {
                this.asaidas.put(Mdl_Col_asaidas.cpf_saidas, this.notaFiscalCpfCnpj.getCpfCnpj());
            } else if (notaFiscalCpfCnpj.getTipoPessoa() == ItemComboboxTipoPessoa.JURIDICA) {
                System.out.println("CNPJ_SAIDAS: " + this.notaFiscalCpfCnpj.getCpfCnpj());
                this.asaidas.put(Mdl_Col_asaidas.cnpj_saidas, this.notaFiscalCpfCnpj.getCpfCnpj());
            }
            this.asaidas.put(Mdl_Col_asaidas.nome_saidas, this.notaFiscalCpfCnpj.getNome());
        }

        // When this is disabled, the approximate tax total is stored as 0 instead of the sale's
        // computed value.
        if (calculaImpAproxOperacao) {
            this.asaidas.put(Mdl_Col_asaidas.n_asa_tot_impostos, Venda.Totais_Venda.Valor_Total_Aprox_Impostos);
        } else {
            this.asaidas.put(Mdl_Col_asaidas.n_asa_tot_impostos, 0);
        }

        // A code of 0 is stored as an empty string rather than 0.
        this.asaidas.put(Mdl_Col_asaidas.i_asa_cod_parceria, tf_parceria.getValor() == 0 ? "" : tf_parceria.getValor());
        this.asaidas.put(Mdl_Col_asaidas.i_asa_codigo_eve, tf_evento.getValor() == 0 ? "" : tf_evento.getValor());

        this.asaidas.put(Mdl_Col_asaidas.n_asa_perc_fun_rural, Venda.getOperacao().getPercFunRural());
        // The rural fund value is the net total times the percentage divided by 100. For example,
        // a net total of 1000.00 at 1.5 gives 15.00.
        this.asaidas.put(Mdl_Col_asaidas.n_asa_valor_fun_rural, Venda.Get_Totais_Venda().Total_Liquido.multiplicar(Venda.getOperacao().getPercFunRural()).dividir(100.0));
        System.out.println("ANTES_DO_OPERACAO_EXPORTACAO");
        // An export operation flag of 1 marks the sale type "E". Every other value gives "N".
        if (Venda.getOperacao().getOperacaoExportacao() == 1) {
            this.asaidas.put(Mdl_Col_asaidas.s_asa_tipo_venda, "E");
        } else {
            this.asaidas.put(Mdl_Col_asaidas.s_asa_tipo_venda, "N");
        }
        Dao_Insert daoInsert = new Dao_Insert(Mdl_Tables.asaidas);
        daoInsert.setPrimaryKey(Mdl_Col_asaidas.cidesaidas);
        try {
            // The note number comes from inclui_sequencia for the issuing series. It is fetched
            // just before the insert so a number is only drawn once every field is filled. If the
            // query returns no row, cnotsaidas is left unset and the insert still runs.
            PreparedStatement statement = Conexao.getConnection().prepareStatement("select inclui_sequencia( " + GrupoDadosNF.Codigo_Emissor + ") as sequencia;");
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                asaidas.put(Mdl_Col_asaidas.cnotsaidas, resultSet.getInt("sequencia"));
            }
            // The returned key is cidesaidas, the column set as primary key above. It is not the
            // note number.
            pk = daoInsert.insert(asaidas);
        } catch (Exception ex) {
            // Any failure here is rethrown with only its message, so the caller sees neither the
            // original exception type nor its stack.
            throw new Exception(ex.getMessage());
        }
        return pk;
    }
}
