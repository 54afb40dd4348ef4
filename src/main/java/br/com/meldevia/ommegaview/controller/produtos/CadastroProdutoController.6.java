package br.com.meldevia.ommegaview.controller.produtos;
import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_opcoes_prod_emp;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.util.classes.MetodosSql;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxImagem;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxSimNao;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxSituacaoProduto;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxTipoArredondamento;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxTipoCobranca;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxTipoComissao;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxTipoProducao;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxTipoProduto;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomToggleSwitch;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.io.File;
import java.util.List;
import javafx.fxml.FXML;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;

public class CadastroProdutoController extends Controller implements Cadastravel {

    @FXML
    private TextFieldValor<Integer> tf_principais_ccodproduto;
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
    private TextFieldValor<String> tf_principais_s_opc_prateleira;

    @FXML
    private TextFieldValor<String> tf_principaisUltimaCompra;
    @FXML
    private TextFieldValor<String> tf_principaisUltimaVenda;

    @FXML
    private ComboBoxValor<String, Integer> cb_fotografia_imagem;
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

    // Loads the product with the given code and fills every tab of the form with its data.
    private void onUpdate(int codigo) {
        try {
            Dao_Select ds = new Dao_Select(Mdl_Tables.aprodutos);
            ds.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, codigo);
            this.produto_inicial = ds.select().get(0);
        } catch (NoQueryException ex) {
            throw new RuntimeException(ex.getMessage());
        }

        cb_adicionais_i_apr_inativa_produto_cp.selectValue(produto_inicial.getInteger(Mdl_Col_aprodutos.i_apr_inativa_produto_cp));

        if (produto_inicial.get(Mdl_Col_aprodutos.imagem) != null && !produto_inicial.get(Mdl_Col_aprodutos.imagem).isEmpty()) {
            cb_fotografia_imagem.selectValue(produto_inicial.getInteger(Mdl_Col_aprodutos.imagem));
        } else {
            cb_fotografia_imagem.setValue(ItemComboboxImagem.NAO);
        }
        if (produto_inicial.get(Mdl_Col_aprodutos.i_pro_tipo_comissao) != null && !produto_inicial.get(Mdl_Col_aprodutos.i_pro_tipo_comissao).isEmpty()) {
            cb_fotografia_i_pro_tipo_comissao.selectValue(produto_inicial.getInteger(Mdl_Col_aprodutos.i_pro_tipo_comissao));
        } else {
            cb_fotografia_i_pro_tipo_comissao.setValue(ItemComboboxTipoComissao.VALOR);
        }
        if (produto_inicial.get(Mdl_Col_aprodutos.i_pro_tipo_cobranca) != null && !produto_inicial.get(Mdl_Col_aprodutos.i_pro_tipo_cobranca).isEmpty()) {
            cb_fotografia_i_pro_tipo_cobranca.selectValue(produto_inicial.getInteger(Mdl_Col_aprodutos.i_pro_tipo_cobranca));
        } else {
            cb_fotografia_i_pro_tipo_cobranca.setValue(ItemComboboxTipoCobranca.CONFORME_QTD);
        }
        if (produto_inicial.get(Mdl_Col_aprodutos.ctipproduto) != null && !produto_inicial.get(Mdl_Col_aprodutos.ctipproduto).isEmpty()) {
            cb_principais_ctipproduto.selectValue(produto_inicial.getInteger(Mdl_Col_aprodutos.ctipproduto));
        } else {
            cb_principais_ctipproduto.setValue(ItemComboboxTipoProduto.PRODUTO);
        }
        if (produto_inicial.get(Mdl_Col_aprodutos.cuniproduto) != null) {
            cb_principais_cuniproduto.getItems().stream()
                    .filter((item) -> (item.getValue().equals(produto_inicial.get(Mdl_Col_aprodutos.cuniproduto))))
                    .forEachOrdered((item) -> {
                        cb_principais_cuniproduto.setValue(item);
                    });
        }
        if (produto_inicial.get(Mdl_Col_aprodutos.csitproduto) != null && !produto_inicial.get(Mdl_Col_aprodutos.csitproduto).isEmpty()) {
            cb_principais_csitproduto.selectValue(produto_inicial.getInteger(Mdl_Col_aprodutos.csitproduto));
        } else {
            cb_principais_csitproduto.setValue(ItemComboboxSituacaoProduto.ATIVO);
        }
        if (produto_inicial.get(Mdl_Col_aprodutos.s_apr_iat) != null && !produto_inicial.get(Mdl_Col_aprodutos.s_apr_iat).isEmpty()) {
            cb_adicionais_s_apr_iat.selectValue(produto_inicial.get(Mdl_Col_aprodutos.s_apr_iat));
        } else {
            cb_adicionais_s_apr_iat.setValue(ItemComboboxTipoArredondamento.TRUNCAMENTO);
        }
        if (produto_inicial.get(Mdl_Col_aprodutos.s_apr_ippt) != null && !produto_inicial.get(Mdl_Col_aprodutos.s_apr_ippt).isEmpty()) {
            cb_adicionais_s_apr_ippt.selectValue(produto_inicial.get(Mdl_Col_aprodutos.s_apr_ippt));
        } else {
            cb_adicionais_s_apr_ippt.setValue(ItemComboboxTipoProducao.TERCEIROS);
        }
        if (produto_inicial.get(Mdl_Col_aprodutos.i_apr_inativa_produto_cp) != null && !produto_inicial.get(Mdl_Col_aprodutos.i_apr_inativa_produto_cp).isEmpty()) {
            cb_adicionais_i_apr_inativa_produto_cp.selectValue(produto_inicial.getInteger(Mdl_Col_aprodutos.i_apr_inativa_produto_cp));
        } else {
            cb_adicionais_i_apr_inativa_produto_cp.setValue(ItemComboboxSimNao.NAO);
        }
        tf_principais_ccodproduto.setValor(produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto));
        tf_principais_cpebproduto.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.cpebproduto));
        tf_principais_cantpoduto.setValor(produto_inicial.get(Mdl_Col_aprodutos.cantpoduto));
        tf_principais_i_apr_sequencia.setValor(produto_inicial.getInteger(Mdl_Col_aprodutos.i_apr_sequencia));
        tf_principais_cdesproduto.setValor(produto_inicial.get(Mdl_Col_aprodutos.cdesproduto));
        tf_principais_s_apr_desc_reduzida.setValor(produto_inicial.get(Mdl_Col_aprodutos.s_apr_desc_reduzida));
        tf_principais_crefporduto.setValor(produto_inicial.get(Mdl_Col_aprodutos.crefporduto));
        tf_principais_cbarproduto.setValor(produto_inicial.get(Mdl_Col_aprodutos.cbarproduto));
        tf_principais_clinproduto.setValor(produto_inicial.getInteger(Mdl_Col_aprodutos.clinproduto));
        tf_principais_clinproduto.getChamaBanco();
        tf_principais_cmarproduto.setValor(produto_inicial.getInteger(Mdl_Col_aprodutos.cmarproduto));
        tf_principais_cmarproduto.getChamaBanco();
        tf_principais_cgruporduto.setValor(produto_inicial.getInteger(Mdl_Col_aprodutos.cgruporduto));
        tf_principais_cgruporduto.getChamaBanco();
        tf_principais_cdepproduto.setValor(produto_inicial.getInteger(Mdl_Col_aprodutos.cdepproduto));
        tf_principais_cdepproduto.getChamaBanco();
        tf_principais_i_apr_codigo_cor.setValor(produto_inicial.getInteger(Mdl_Col_aprodutos.i_apr_codigo_cor));
        tf_principais_i_apr_codigo_cor.getChamaBanco();
        tf_principais_i_apr_codigo_tmat.setValor(produto_inicial.getInteger(Mdl_Col_aprodutos.i_apr_codigo_tmat));
        tf_principais_i_apr_codigo_tmat.getChamaBanco();
        tf_principais_i_apr_codigo_tes.setValor(produto_inicial.getInteger(Mdl_Col_aprodutos.i_apr_codigo_tes));
        tf_principais_i_apr_codigo_tes.getChamaBanco();
        ta_principais_ccplproduto.setText(produto_inicial.get(Mdl_Col_aprodutos.ccplproduto));
        tf_principais_ceidproduto.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.ceidproduto));
        tf_principais_cminproduto.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.cminproduto));
        tf_principais_cpelproduto.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.cpelproduto));
        tf_principaisUltimaCompra.setValor(MetodosSql.getDataUltimaCompra(produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto)));
        tf_principaisUltimaVenda.setValor(MetodosSql.getDataUltimaVenda(produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto)));
        tf_principais_ctriproduto.setValor(produto_inicial.getInteger(Mdl_Col_aprodutos.ctriproduto));
        tf_principais_ctriproduto.getChamaBanco();
        tf_principais_i_apr_codigo_cnm.setValor(produto_inicial.get(Mdl_Col_aprodutos.i_apr_codigo_cnm));
        tf_principais_i_apr_codigo_cnm.getChamaBanco();
        tf_principal_s_apr_cest.setValor(produto_inicial.get(Mdl_Col_aprodutos.s_apr_cest));
        if (Globais.getInteger(Glo.i_tem_empresa_prateleira) != 0) {
            Dao_Select selectPrateleira = new Dao_Select(Mdl_Tables.opcoes_prod_emp);
            selectPrateleira.addWhere(null, Mdl_Col_opcoes_prod_emp.i_opc_codigo_apr, Tipo_Operacao.IGUAL, produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto));
            selectPrateleira.addWhere(Tipo_Condicao.AND, Mdl_Col_opcoes_prod_emp.i_opc_codigo_tem, Tipo_Operacao.IGUAL, Globais.getInteger(Glo.i_tem_empresa_prateleira));
            try {
                List<Model> listSelect = selectPrateleira.select(new Mdl_Col[]{Mdl_Col_opcoes_prod_emp.s_opc_prateleira});
                if (listSelect.size() > 0) {
                    tf_principais_s_opc_prateleira.setValor(listSelect.get(0).get(Mdl_Col_opcoes_prod_emp.s_opc_prateleira));
                    prateleiraInicial = listSelect.get(0).get(Mdl_Col_opcoes_prod_emp.s_opc_prateleira);
                } else {
                    prateleiraInicial = "";
                }
            } catch (NoQueryException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao selecionar prateleira: ", ex);
            }
        }

        switch (produto_inicial.get(Mdl_Col_aprodutos.cponestoque)) {
            case "0":
                ts_principais_permissoes_cponestoque.setSelected(false);
                break;
            case "1":
                ts_principais_permissoes_cponestoque.setSelected(true);
                break;
            default:
                throw new RuntimeException("chb_principais_permissoes_cponestoque: VALOR INVALIDO: " + produto_inicial.get(Mdl_Col_aprodutos.cponestoque));
        }
        switch (produto_inicial.get(Mdl_Col_aprodutos.clistaprecos)) {
            case "0":
                ts_principais_permissoes_clistaprecos.setSelected(true);
                break;
            case "1":
                ts_principais_permissoes_clistaprecos.setSelected(false);
                break;
            default:
                throw new RuntimeException("chb_principais_permissoes_clistaprecos: VALOR INVALIDO: " + produto_inicial.get(Mdl_Col_aprodutos.clistaprecos));
        }
        switch (produto_inicial.get(Mdl_Col_aprodutos.per_dif_precos)) {
            case "0":
                ts_principais_permissoes_per_dif_precos.setSelected(false);
                break;
            case "1":
                ts_principais_permissoes_per_dif_precos.setSelected(true);
                break;
            default:
                throw new RuntimeException("chb_principais_permissoes_per_dif_precos: VALOR INVALIDO: " + produto_inicial.get(Mdl_Col_aprodutos.per_dif_precos));
        }
        if (produto_inicial.get(Mdl_Col_aprodutos.n_apr_permite_venda_fracionada) != null && !produto_inicial.get(Mdl_Col_aprodutos.n_apr_permite_venda_fracionada).isEmpty()) {
            switch (produto_inicial.get(Mdl_Col_aprodutos.n_apr_permite_venda_fracionada)) {
                case "0":
                    ts_principais_permissoes_n_apr_permite_venda_fracionada.setSelected(false);
                    break;
                case "1":
                    ts_principais_permissoes_n_apr_permite_venda_fracionada.setSelected(true);
                    break;
                default:
                    throw new RuntimeException("chb_principais_permissoes_n_apr_permite_venda_fracionada: VALOR INVALIDO: " + produto_inicial.get(Mdl_Col_aprodutos.n_apr_permite_venda_fracionada));
            }
        } else {
            ts_principais_permissoes_n_apr_permite_venda_fracionada.setSelected(false);
        }
        if (produto_inicial.get(Mdl_Col_aprodutos.i_apr_permite_venda_zerada) != null && !produto_inicial.get(Mdl_Col_aprodutos.i_apr_permite_venda_zerada).isEmpty()) {
            switch (produto_inicial.get(Mdl_Col_aprodutos.i_apr_permite_venda_zerada)) {
                case "0":
                    ts_principais_permissoes_i_apr_permite_venda_zerada.setSelected(false);
                    break;
                case "1":
                    ts_principais_permissoes_i_apr_permite_venda_zerada.setSelected(true);
                    break;
                default:
                    throw new RuntimeException("chb_principais_permissoes_i_apr_permite_venda_zerada: VALOR INVALIDO: " + produto_inicial.get(Mdl_Col_aprodutos.i_apr_permite_venda_zerada));
            }
        } else {
            ts_principais_permissoes_i_apr_permite_venda_zerada.setSelected(false);
        }
        switch (produto_inicial.get(Mdl_Col_aprodutos.cperaltvenda)) {
            case "0":
                ts_principais_permissoes_cperaltvenda.setSelected(false);
                break;
            case "1":
                ts_principais_permissoes_cperaltvenda.setSelected(true);
                break;
            default:
                throw new RuntimeException("chb_principais_permissoes_cperaltvenda: VALOR INVALIDO: " + produto_inicial.get(Mdl_Col_aprodutos.cperaltvenda));
        }
        switch (produto_inicial.get(Mdl_Col_aprodutos.i_apr_exige_evento)) {
            case "0":
                ts_principais_permissoes_i_apr_exige_evento.setSelected(false);
                break;
            case "1":
                ts_principais_permissoes_i_apr_exige_evento.setSelected(true);
                break;
            default:
                throw new RuntimeException("chb_principais_permissoes_i_apr_exige_evento: VALOR INVALIDO: " + produto_inicial.get(Mdl_Col_aprodutos.i_apr_exige_evento));
        }
        tf_fotografia_n_pro_perc_comissao.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_perc_comissao));
        tf_fotografia_comissao0_n_pro_comissaofot.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_comissaofot));
        tf_fotografia_comissao1_n_pro_valor_n1.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_n1));
        tf_fotografia_comissao2_n_pro_valor_n2.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_n2));
        tf_fotografia_comissao3_n_pro_valor_n3o_valor_n3.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_n3));
        tf_fotografia_comissao4_n_pro_valor_n4.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_n4));
        tf_fotografia_comissao5_n_pro_valor_n5.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_n5));
        tf_fotografia_comissao6_n_pro_valor_n6.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_n6));
        tf_fotografia_comissao7_n_pro_valor_n7.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_n7));
        tf_fotografia_comissao8_n_pro_valor_n8.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_n8));
        tf_fotografia_comissao9_n_pro_valor_n9.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_n9));
        tf_fotografia_comissao10_n_pro_valor_n10.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_n10));
        tf_fotografia_venda0_CPVeProduto.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.cpveproduto));
        tf_fotografia_venda1_n_pro_valor_ven1.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_ven1));
        tf_fotografia_venda2_n_pro_valor_ven2.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_ven2));
        tf_fotografia_venda3_n_pro_valor_ven3.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_ven3));
        tf_fotografia_venda4_n_pro_valor_ven4.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_ven4));
        tf_fotografia_venda5_n_pro_valor_ven5.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_ven5));
        tf_fotografia_venda6_n_pro_valor_ven6.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_ven6));
        tf_fotografia_venda7_n_pro_valor_ven7.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_ven7));
        tf_fotografia_venda8_n_pro_valor_ven8.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_ven8));
        tf_fotografia_venda9_n_pro_valor_ven9.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_ven9));
        tf_fotografia_venda10_n_pro_valor_ven10.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_pro_valor_ven10));
        cb_fotografia_lojaLaboratorio.selectValue(produto_inicial.get(Mdl_Col_aprodutos.tip_lab_loja));

        tf_forma_preco_nota_entrada_n_apr_valor_nota_entrada.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_valor_nota_entrada));
        tf_forma_preco_valor_desconto_n_apr_valor_desctos.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_valor_desctos));
        tf_forma_preco_desconto_n_apr_perc_desctos.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_perc_desctos));
        tf_forma_preco_preco_compra_CPcoProduto.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.cpcoproduto));
        tf_forma_preco_valor_ipi_compra_n_apr_valor_ipi_compra.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_valor_ipi_compra));
        tf_forma_preco_valor_ipi_compra_n_apr_perc_ipi_compra.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_perc_ipi_compra));
        tf_forma_preco_desp_acessorias_n_apr_valor_desp_aces.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_valor_desp_aces));
        tf_forma_preco_desp_acessorias_n_apr_perc_desp_aces.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_perc_desp_aces));
        tf_forma_preco_valor_frete_n_apr_valor_frete.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_valor_frete));
        tf_forma_preco_valor_frete_n_apr_perc_frete.setValor(produto_inicial.getInteger(Mdl_Col_aprodutos.n_apr_perc_frete));
        tf_forma_preco_valor_seguro_n_apr_valor_seguro.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_valor_seguro));
        tf_forma_preco_valor_seguro_n_apr_perc_seguro.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_perc_seguro));
        tf_forma_preco_valor_financeiro_n_apr_valor_financeiro.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_valor_financeiro));
        tf_forma_preco_valor_financeiro_n_apr_perc_financeiro.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_perc_financeiro));
        tf_forma_preco_valor_icms_n_apr_val_icms_substituicao.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_val_icms_substituicao));
        tf_forma_preco_valor_credito_icms_n_apr_valor_credito_icm.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_valor_credito_icm));
        tf_forma_preco_custo_aquisicao_CPcuProduto.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.cpcuproduto));
        tf_forma_preco_custo_operacional_n_apr_valor_custo_ope.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_valor_custo_ope));
        tf_forma_preco_custo_operacional_n_apr_perc_custo_ope.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_perc_custo_ope));
        tf_forma_preco_outros_impostos_n_apr_valor_impostos.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_valor_impostos));
        tf_forma_preco_outros_impostos_n_apr_perc_impostos.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_perc_impostos));
        tf_forma_preco_valor_icms_n_apr_icm_saida.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_icm_saida));
        tf_forma_preco_valor_icms_n_apr_perc_icm_saida.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_perc_icm_saida));
        tf_forma_preco_comissao_vendedor_n_apr_comissao_vend.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_comissao_vend));
        tf_forma_preco_comissao_vendedor_n_apr_perc_vend.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_perc_vend));
        tf_forma_preco_preco_minimo_preco_minimo.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.preco_minimo));
        tf_forma_preco_custo_medio_n_apr_custo_medio.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_custo_medio));
        tf_forma_preco_custo_venda_n_apr_valor_custo_venda.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_valor_custo_venda));
        tf_forma_preco_custo_venda_n_apr_perc_custo_venda.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_perc_custo_venda));
        tf_forma_preco_valor_lucro_n_apr_valor_lucro.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_valor_lucro));
        tf_forma_preco_valor_lucro_n_apr_perc_lucro.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_perc_lucro));
        tf_forma_preco_venda_lucro_zero_n_apr_valor_lucro_zero.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_valor_lucro_zero));
        tf_forma_preco_venda_CPVeProduto.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.cpveproduto));
        tf_forma_preco_preco_padrao_preco_padrao.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.preco_padrao));
        tf_forma_preco_preco_tabela_CValorTabela.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.cvalortabela));
        tf_forma_preco_price_protection_CPriceProtection.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.cpriceprotection));
        tf_forma_preco_price_back_CPriceBack.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.cpriceback));
        tf_forma_preco_data_formacao_preco_d_apr_data_formacao.setValor(produto_inicial.get(Mdl_Col_aprodutos.d_apr_data_formacao));

        tf_agropecuaria_principio_ativo_s_apr_principio_ativo.setValor(produto_inicial.get(Mdl_Col_aprodutos.s_apr_principio_ativo));
        tf_agropecuaria_nome_comercial_s_apr_nome_comercial.setValor(produto_inicial.get(Mdl_Col_aprodutos.s_apr_nome_comercial));
        tf_agropecuaria_classe_toxologica_s_apr_cla_toxologica.setValor(produto_inicial.get(Mdl_Col_aprodutos.s_apr_cla_toxologica));
        tf_agropecuaria_formulacao_s_apr_formulacao.setValor(produto_inicial.get(Mdl_Col_aprodutos.s_apr_formulacao));
        tf_agropecuaria_grpo_quimico_s_apr_gru_quimico.setValor(produto_inicial.get(Mdl_Col_aprodutos.s_apr_gru_quimico));
        tf_agropecuaria_composição_s_apr_composicao.setValor(produto_inicial.get(Mdl_Col_aprodutos.s_apr_composicao));
        ta_agropecuaria_sistema_alarme_s_apr_sistema_alarme.setText(produto_inicial.get(Mdl_Col_aprodutos.s_apr_sistema_alarme));
        tf_agropecuaria_primeiro_socorros_s_apr_primeiros_socorros.setValor(produto_inicial.get(Mdl_Col_aprodutos.s_apr_primeiros_socorros));
        ta_agropecuaria_antidotos_tratamento_s_apr_antidotos_tratamento.setText(produto_inicial.get(Mdl_Col_aprodutos.s_apr_antidotos_tratamento));
        tf_agropecuaria_dosagem_s_apr_dosagem.setValor(produto_inicial.get(Mdl_Col_aprodutos.s_apr_dosagem));
        if (produto_inicial.get(Mdl_Col_aprodutos.i_apr_exige_receituario) != null) {
            switch (produto_inicial.getInteger(Mdl_Col_aprodutos.i_apr_exige_receituario)) {
                case 0:
                    chb_agropecuaria_exige_receituario_i_apr_exige_receituario.setSelected(false);
                    break;
                case 1:
                    chb_agropecuaria_exige_receituario_i_apr_exige_receituario.setSelected(true);
                    break;
                default:
                    throw new RuntimeException("chb_agropecuaria_exige_receituario_i_apr_exige_receituario: VALOR INVALIDO: " + produto_inicial.get(Mdl_Col_aprodutos.i_apr_exige_receituario));
            }
        }

        if (produto_inicial.getInteger(Mdl_Col_aprodutos.i_apr_codigo_apr) == 0) {
            carregarGrade(produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto));
            setOpcGrade();
        }

        tf_dados_tecnicos_s_apr_modulacao.setValor(produto_inicial.get(Mdl_Col_aprodutos.s_apr_modulacao));
        tf_dados_tecnicos_s_apr_borda.setValor(produto_inicial.get(Mdl_Col_aprodutos.s_apr_borda));
        tf_dados_tecnicos_n_apr_qtd_embalagem.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_qtd_embalagem));
        tf_dados_tecnicos_n_apr_kgm2.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_kgm2));
        tf_dados_tecnicos_n_apr_consumo_metor.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_consumo_metor));
        tf_dados_tecnicos_n_apr_comprimento.setValor(produto_inicial.get(Mdl_Col_aprodutos.s_apr_potencia));
        tf_dados_tecnicos_n_apr_largura.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.s_apr_base));
        tf_dados_tecnicos_n_apr_altura.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.s_apr_tensao));

        produto_inicial.put(Mdl_Col_aprodutos.cfotproduto, produto_inicial.get(Mdl_Col_aprodutos.cfotproduto).replace("/", "\\"));
        tf_foto_arquivo.setValor(produto_inicial.get(Mdl_Col_aprodutos.cfotproduto));
        if (produto_inicial.get(Mdl_Col_aprodutos.cfotproduto) != null) {
            File foto = new File(produto_inicial.get(Mdl_Col_aprodutos.cfotproduto));
            tf_foto_arquivo.setValor(foto.toString());
            iv_foto_cfotproduto.setImage(new Image(foto.toURI().toString()));
        }

        tf_adicionais_i_apr_codigo_baixa_apr.setValor(produto_inicial.getInteger(Mdl_Col_aprodutos.i_apr_codigo_baixa_apr));
        tf_adicionais_i_apr_fator_conversao.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.i_apr_fator_conversao));
        tf_adicionais_i_apr_codigo_naf.setValor(produto_inicial.getInteger(Mdl_Col_aprodutos.i_apr_codigo_naf));
        tf_tot_imp_venda.setValor(produto_inicial.getInteger(Mdl_Col_aprodutos.tot_imp_venda));
        tf_valor_despesa_produto.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_valor_despesa_produto));

        cb_adicionais_s_apr_ippt.selectValue(produto_inicial.get(Mdl_Col_aprodutos.s_apr_ippt));
        cb_adicionais_s_apr_iat.selectValue(produto_inicial.get(Mdl_Col_aprodutos.s_apr_iat));
        cb_adicionais_i_apr_inativa_produto_cp.selectValue(produto_inicial.getInteger(Mdl_Col_aprodutos.i_apr_inativa_produto_cp));
        cb_adicionais_s_apr_operacao.selectValue(produto_inicial.get(Mdl_Col_aprodutos.s_apr_operacao));
        cb_adicionais_i_apr_tipo_codificacao.selectValue(produto_inicial.getInteger(Mdl_Col_aprodutos.i_apr_tipo_codificacao));
        if (!produto_inicial.get(Mdl_Col_aprodutos.s_apr_escala_relevante).isEmpty()) {
            cb_adicionais_s_apr_escala_relevante.selectValue(produto_inicial.get(Mdl_Col_aprodutos.s_apr_escala_relevante));
        }

        tf_adicionais_i_apr_codigo_cna.setValor(produto_inicial.getInteger(Mdl_Col_aprodutos.i_apr_codigo_cna));
        tf_adicionais_s_apr_codigo_lei116.setValor(produto_inicial.get(Mdl_Col_aprodutos.s_apr_codigo_lei116));
        tf_adicionais_s_apr_cnpj_relevante.setValor(Formatacao.CNPJ.formata(produto_inicial.get(Mdl_Col_aprodutos.s_apr_cnpj_relevante)));
        ts_adicionais_i_apr_imprime_grade_nfe.setSelected(produto_inicial.get(Mdl_Col_aprodutos.i_apr_imprime_grade_nfe).equals("1"));
        ts_adicionais_i_apr_imprime_ref_nfe.setSelected(produto_inicial.get(Mdl_Col_aprodutos.i_apr_imprime_ref_nfe).equals("1"));
        ts_adicionais_i_apr_usu_balanca.setSelected(produto_inicial.get(Mdl_Col_aprodutos.i_apr_usu_balanca).equals("1"));
        ts_adicionais_i_apr_produto_fci.setSelected(produto_inicial.get(Mdl_Col_aprodutos.i_apr_produto_fci).equals("1"));
        tf_adicionais_s_apr_cod_benef_fiscal.setValor(produto_inicial.get(Mdl_Col_aprodutos.s_apr_cod_benef_fiscal));
        tf_adicionais_i_apr_codigo_afo.setValor(produto_inicial.getInteger(Mdl_Col_aprodutos.i_apr_codigo_afo));
        tf_adicionais_i_apr_cod_anp.setValor(produto_inicial.getInteger(Mdl_Col_aprodutos.i_apr_cod_anp));
        tf_adicionais_i_apr_codif.setValor(produto_inicial.getInteger(Mdl_Col_aprodutos.i_apr_codif));
        tf_adicionais_s_apr_desc_anp.setValor(produto_inicial.get(Mdl_Col_aprodutos.s_apr_desc_anp));
        tf_adicionais_n_apr_perc_pglp.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_perc_pglp));
        tf_adicionais_n_apr_perc_gas_natural.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_perc_gas_natural));
        tf_adicionais_n_apr_gas_importado.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_gas_importado));
        tf_adicionais_n_apr_qtemp_comb.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_qtemp_comb));
        tf_adicionais_n_apr_valor_partida.setValor(produto_inicial.getDouble(Mdl_Col_aprodutos.n_apr_valor_partida));

        atualizaTabelaProdTribEmpresa();

        tf_auditoria_ccadproduto.setValor(Formatacao.DATA_PARA_DD_MM_AAAA.formata(this.produto_inicial.get(Mdl_Col_aprodutos.cdtcadproduto)));
        tf_auditoria_chocadproduto.setValor(this.produto_inicial.get(Mdl_Col_aprodutos.chocadproduto));
        tf_auditoria_copcadproduto.setValor(this.produto_inicial.get(Mdl_Col_aprodutos.copcadproduto));
        tf_auditoria_cuscadproduto.setValor(this.produto_inicial.get(Mdl_Col_aprodutos.cuscadproduto));
        tf_auditoria_atualizacao_cdtatuproduto.setValor(Formatacao.DATA_PARA_DD_MM_AAAA.formata(DataWrapper.getDataAtualToString()));
        tf_auditoria_atualizacao_choatuproduto.setValor(Utilitarios.getHoraAtual());
        tf_auditoria_atualizacao_cusatuproduto.setValor(Globais.getString(Glo.USUARIO));
        tf_auditoria_atualizacao_copatuproduto.setValor(Globais.getString(Glo.OPERADOR));

        habilita();
        controleLei116CNAE();
        carregarProdutosKit();
        carregarIndicesTecnicos();

        if (produtoPertenceOutroKit() || produtoPertenceOutroIndice()) {
            btn_produtoIndiceTecnico.setDisable(true);
            btn_produtoKit.setDisable(true);
            tf_adicionais_i_apr_codigo_baixa_apr.setDisable(true);
            btn_selecionaCodigoProdutoBaixa.setDisable(true);
            tf_adicionais_i_apr_fator_conversao.setDisable(true);
            tf_adicionais_i_apr_codigo_baixa_apr.setValor(0);
            tf_adicionais_i_apr_fator_conversao.setValor((double) 0);
        }

        controlarBotoesKitIndiceTecnico();
    }
}
