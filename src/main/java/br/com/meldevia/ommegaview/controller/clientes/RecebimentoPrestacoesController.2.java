package br.com.meldevia.ommegaview.controller.clientes;
import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.mkcode.models.Mdl_Col_asduplicatas;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Col_ttipcobranca;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.CustomTableViewPai;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;

/**
 * Screen for receiving instalments: a client table on top drives a table of that client's
 * duplicatas below.
 */
public class RecebimentoPrestacoesController extends Controller {

    /**
     * Wires every column to its model field and hooks the two tables together; runs before any
     * rows are loaded.
     */
    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_cliente_col_nome_cliente, Mdl_Col_aclientes.cnomecliente);
        CustomTableView.setCol(tb_cliente_col_codigo, Mdl_Col_aclientes.ccodigo);
        CustomTableView.setCol(tb_cliente_col_cpf, Mdl_Col_aclientes.ccpf, Formatacao.CPF);
        CustomTableView.setCol(tb_cliente_col_cnpj, Mdl_Col_aclientes.ccnpj, Formatacao.CNPJ);
        CustomTableView.setCol(tb_cliente_col_endereco, Mdl_Col_aclientes.cendereco);
        CustomTableView.setCol(tb_cliente_col_bairro, Mdl_Col_aclientes.cbairro);
        CustomTableView.setCol(tb_cliente_col_cidade, Mdl_Col_aclientes.ccidade);
        CustomTableView.setCol(tb_cliente_col_uf, Mdl_Col_aclientes.cuf);
        CustomTableView.setCol(tb_cliente_col_fone_residencial, Mdl_Col_aclientes.cfoneresidencial, Formatacao.FONE);
        CustomTableView.setCol(tb_cliente_col_fone_comercial, Mdl_Col_aclientes.cfonecomercial, Formatacao.FONE);
        CustomTableView.setCol(tb_cliente_col_celular, Mdl_Col_aclientes.cfonecelular, Formatacao.FONE);

        // The client table pages and filters through attCliente, using tf_pesquisa as the search
        // input and lb_pesquisa as its label.
        tb_cliente.set((CustomTableViewPai._CustomTableViewFuncao) this::attCliente, lb_pesquisa, tf_pesquisa);

        // Picking another client must drop the marks left from the previous client first, so that
        // the radio buttons and totals are recomputed from an empty set and do not mix instalments
        // of two clients.
        tb_cliente.setAcaoSelecionarItem(() -> {
            limparMarcadas();
            attRadioButton();
            calcularTotais();
        });
        
        // These columns show values worked out per row rather than stored fields, so sorting by
        // them is turned off.
        tb_duplicatas_col_m.setSortable(false);
        tb_duplicatas_col_t.setSortable(false);
        tb_duplicatas_col_juros.setSortable(false);
        tb_duplicatas_col_dias_antes.setSortable(false);
        tb_duplicatas_col_juros_total.setSortable(false);
        tb_duplicatas_col_juros_receber.setSortable(false);
        tb_duplicatas_col_multa_receber.setSortable(false);
        tb_duplicatas_col_correcao_receber.setSortable(false);

        // The table has to be editable for the check boxes in the mark column to take clicks.
        tb_duplicatas.setEditable(true);
        // The mark column is keyed by cidedupli. Every single click is passed to
        // handleMarcaDesmarca, and unmarking all of them goes through limparMarcadas, so the
        // marked set lives in this controller.
        tb_duplicatas.setCol(tb_duplicatas_col_m, Mdl_Col_asduplicatas.cidedupli, new CustomTableViewPai._CustomTableViewSelecaoMultipla3() {
            public boolean selecaoSimples(Model item, boolean verdadeiro) {
                handleMarcaDesmarca(item);
                return true;
            }
            
            @Override
            public List<Integer> attLista() {
                // Always starts with no row marked; marks are never restored from this list.
                return new ArrayList<>();
            }

            public void quandoDesmarcar() {
                limparMarcadas();
            }
        });
        CustomTableView.setCol(tb_duplicatas_col_np, Mdl_Col_asduplicatas.cnprdupli);
        CustomTableView.setCol(tb_duplicatas_col_ide_dup, Mdl_Col_asduplicatas.cidedupli);
        CustomTableView.setCol(tb_duplicatas_col_t, Mdl_Col_duplicata.TIPO_PRE);
        CustomTableView.setCol(tb_duplicatas_col_nf, Mdl_Col_asduplicatas.cnotdupli);
        CustomTableView.setCol(tb_duplicatas_col_ser, Mdl_Col_asduplicatas.cserdupli);
        CustomTableView.setCol(tb_duplicatas_col_c, Mdl_Col_asduplicatas.ctipdupli);
        // Due dates get a custom cell factory, set before the column is bound to cvendupli.
        tb_duplicatas_col_vencto.setCellFactory(coluna -> _lambda$iniciarTabelas$16((TableColumn) coluna));
        CustomTableView.setCol(tb_duplicatas_col_vencto, Mdl_Col_asduplicatas.cvendupli);
        CustomTableView.setCol(tb_duplicatas_col_valor, Mdl_Col_asduplicatas.cvprdupli);
        CustomTableView.setCol(tb_duplicatas_col_juros, Mdl_Col_duplicata.BRO_JUR_REC, Formatacao.REAIS);
        CustomTableView.setCol(tb_duplicatas_col_data_pagto, Mdl_Col_asduplicatas.cdpadupli);
        CustomTableView.setCol(tb_duplicatas_col_emissao, Mdl_Col_asaidas.cemisaidas);
        CustomTableView.setCol(tb_duplicatas_col_2_vencto, Mdl_Col_asduplicatas.d_asd_segundo_vencto);
        CustomTableView.setCol(tb_duplicatas_col_spc, Mdl_Col_asduplicatas.cdtspcdupli);
        CustomTableView.setCol(tb_duplicatas_col_vencto_original, Mdl_Col_asduplicatas.venc_original_dup);
        CustomTableView.setCol(tb_duplicatas_col_vlr_pago, Mdl_Col_asduplicatas.cvpadupli, Formatacao.REAIS);
        CustomTableView.setCol(tb_duplicatas_col_dias_antes, Mdl_Col_duplicata.LOC_DIAS);
        CustomTableView.setCol(tb_duplicatas_col_baixa_spc, Mdl_Col_asduplicatas.cbaispcdupli);
        // This column, tb_duplicatas_col_tipo and tb_duplicatas_col_dias_atraso are all bound to
        // the client code field Mdl_Col_aclientes.ccodigo, not to a duplicata field.
        CustomTableView.setCol(tb_duplicatas_col_juros_total, Mdl_Col_aclientes.ccodigo);
        CustomTableView.setCol(tb_duplicatas_col_juros2, Mdl_Col_asduplicatas.ccjudupli, Formatacao.REAIS);
        CustomTableView.setCol(tb_duplicatas_col_multa, Mdl_Col_asduplicatas.cmuldupli, Formatacao.REAIS);
        CustomTableView.setCol(tb_duplicatas_col_cor_mone, Mdl_Col_asduplicatas.ccordupli, Formatacao.REAIS);
        CustomTableView.setCol(tb_duplicatas_col_descto, Mdl_Col_asduplicatas.cdesdupli, Formatacao.REAIS);
        CustomTableView.setCol(tb_duplicatas_col_juros_receber, Mdl_Col_duplicata.JURO, Formatacao.REAIS);
        CustomTableView.setCol(tb_duplicatas_col_multa_receber, Mdl_Col_duplicata.MULTA, Formatacao.REAIS);
        CustomTableView.setCol(tb_duplicatas_col_correcao_receber, Mdl_Col_duplicata.CORRECAO, Formatacao.REAIS);
        CustomTableView.setCol(tb_duplicatas_col_ep, Mdl_Col_asduplicatas.cempdupli);
        CustomTableView.setCol(tb_duplicatas_col_op_alt, Mdl_Col_asduplicatas.copadupli);
        CustomTableView.setCol(tb_duplicatas_col_us_alt, Mdl_Col_asduplicatas.cusadupli);
        CustomTableView.setCol(tb_duplicatas_col_hora_alt, Mdl_Col_asduplicatas.choadupli);
        CustomTableView.setCol(tb_duplicatas_col_data_alt, Mdl_Col_asduplicatas.cdtadupli);
        CustomTableView.setCol(tb_duplicatas_col_id_saidas, Mdl_Col_asduplicatas.cisadupli);
        CustomTableView.setCol(tb_duplicatas_col_boleto_bancario, Mdl_Col_asduplicatas.cboldupli);
        CustomTableView.setCol(tb_duplicatas_col_tipo_cobranca, Mdl_Col_ttipcobranca.cdesccobranca);
        CustomTableView.setCol(tb_duplicatas_col_tipo_inclusao, Mdl_Col_asduplicatas.ctpincdupli);
        CustomTableView.setCol(tb_duplicatas_col_obs, Mdl_Col_asduplicatas.obs_dupli);
        CustomTableView.setCol(tb_duplicatas_col_op_cad, Mdl_Col_asduplicatas.copcdupli);
        CustomTableView.setCol(tb_duplicatas_col_us_cad, Mdl_Col_asduplicatas.cuscdupli);
        CustomTableView.setCol(tb_duplicatas_col_hora_cad, Mdl_Col_asduplicatas.chocdupli);
        // Bound to cdtadupli, the same field as the alteration date column above.
        CustomTableView.setCol(tb_duplicatas_col_data_cad, Mdl_Col_asduplicatas.cdtadupli);
        CustomTableView.setCol(tb_duplicatas_col_tipo, Mdl_Col_aclientes.ccodigo);
        // The rows carry the rate and grace-period settings from tempresa next to each duplicata.
        CustomTableView.setCol(tb_duplicatas_col_carencia, Mdl_Col_tempresa.cdiasempresa);
        CustomTableView.setCol(tb_duplicatas_col_juros_porcentagem, Mdl_Col_tempresa.cjurpreempresa);
        CustomTableView.setCol(tb_duplicatas_col_porcentagem_multa, Mdl_Col_tempresa.cmulpreempresa);
        CustomTableView.setCol(tb_duplicatas_col_correcao, Mdl_Col_tempresa.ccorpreempresa);
        CustomTableView.setCol(tb_duplicatas_col_carencia_2_vncto, Mdl_Col_tempresa.i_tem_dias_carencia_seg_vencto);
        CustomTableView.setCol(tb_duplicatas_col_juros_2_vncto, Mdl_Col_tempresa.n_tem_juros_seg_vencto);
        CustomTableView.setCol(tb_duplicatas_col_multa_2_vncto, Mdl_Col_tempresa.n_tem_multa_seg_vencto);
        CustomTableView.setCol(tb_duplicatas_col_correcao_2_vncto, Mdl_Col_tempresa.n_tem_correcao_seg_vencto);
        CustomTableView.setCol(tb_duplicatas_col_dias_atraso, Mdl_Col_aclientes.ccodigo);
        
        tb_duplicatas.set(this::attDuplicatas);
        
        // Select-all is disabled, so instalments can only be marked one by one and each mark
        // passes through handleMarcaDesmarca.
        tb_duplicatas.getCheckSelecionarTudo().setDisable(true);

        // The observation field follows the selected row. It is cleared first, so it stays empty
        // when nothing is selected, for example after the rows are cleared.
        tb_duplicatas.getSelectionModel().selectedIndexProperty().addListener((InvalidationListener) observable -> {
            tf_observacao.setText("");

            if (tb_duplicatas.getSelectionModel().getSelectedItem() != null) {
                tf_observacao.setText(tb_duplicatas.getSelectionModel().getSelectedItem().get(Mdl_Col_asduplicatas.obs_dupli));
            }
        });

        // Whenever the duplicatas table is reset, both the marked set and its summary labels are
        // cleared so they do not refer to rows that are gone.
        tb_duplicatas.setFuncaoResetTabela(() -> {
            limparMarcadas();
            limpaLabelMarcadas();
        });
    }
    
    @FXML
    private Label lb_pesquisa;
    @FXML
    private TextFieldValor<String> tf_pesquisa;

    @FXML
    private CustomTableView<Model> tb_cliente;
    @FXML
    private TableColumn<Model, String> tb_cliente_col_nome_cliente;
    @FXML
    private TableColumn<Model, String> tb_cliente_col_codigo;
    @FXML
    private TableColumn<Model, String> tb_cliente_col_cpf;
    @FXML
    private TableColumn<Model, String> tb_cliente_col_cnpj;
    @FXML
    private TableColumn<Model, String> tb_cliente_col_endereco;
    @FXML
    private TableColumn<Model, String> tb_cliente_col_bairro;
    @FXML
    private TableColumn<Model, String> tb_cliente_col_cidade;
    @FXML
    private TableColumn<Model, String> tb_cliente_col_uf;
    @FXML
    private TableColumn<Model, String> tb_cliente_col_fone_residencial;
    @FXML
    private TableColumn<Model, String> tb_cliente_col_fone_comercial;
    @FXML
    private TableColumn<Model, String> tb_cliente_col_celular;

    @FXML
    private CustomTableView<Model> tb_duplicatas;
    @FXML
    private TableColumn<Model, Boolean> tb_duplicatas_col_m;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_np;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_ide_dup;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_t;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_nf;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_ser;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_c;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_vencto;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_valor;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_juros;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_data_pagto;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_emissao;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_2_vencto;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_spc;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_vencto_original;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_vlr_pago;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_dias_antes;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_baixa_spc;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_juros_total;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_juros2;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_multa;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_cor_mone;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_descto;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_juros_receber;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_multa_receber;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_correcao_receber;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_ep;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_op_alt;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_us_alt;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_hora_alt;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_data_alt;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_id_saidas;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_boleto_bancario;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_tipo_cobranca;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_tipo_inclusao;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_obs;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_op_cad;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_us_cad;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_hora_cad;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_data_cad;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_tipo;
    @FXML
    private TableColumn<Model, String> tb_duplicatas_col_carencia;


    /**
     * Loads one page of clients using the table's current filter, order, limit and offset.
     */
    private void attCliente() {
        tb_cliente.getItems().clear();
        // The duplicatas shown belong to the previously selected client, so they are cleared
        // together with the client list.
        tb_duplicatas.getItems().clear();

        Dao_Select select = new Dao_Select(Mdl_Tables.aclientes);

        tb_cliente.addWhere(select);
        tb_cliente.addOrderBy(select);

        select.setLimit(tb_cliente.getLimit());
        select.setOffset(tb_cliente.getOffset());

        try {
            // cpessoa is fetched although no column shows it, so rows carry it for other uses. On
            // failure the error is shown in a dialog and the tables stay empty.
            tb_cliente.getItems().addAll(select.select(new Mdl_Col[]{Mdl_Col_aclientes.ccodigo, Mdl_Col_aclientes.cnomecliente, Mdl_Col_aclientes.cpessoa, Mdl_Col_aclientes.ccpf, Mdl_Col_aclientes.ccnpj, Mdl_Col_aclientes.cendereco, Mdl_Col_aclientes.cbairro, Mdl_Col_aclientes.ccidade, Mdl_Col_aclientes.cuf, Mdl_Col_aclientes.cfoneresidencial, Mdl_Col_aclientes.cfonecomercial, Mdl_Col_aclientes.cfonecelular}));
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

}
