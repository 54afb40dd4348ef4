package br.com.meldevia.ommegaview.controller.vendas;

import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.mkcode.models.Mdl_Col_pre_vendas;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.comunicacao.Tipo_Ordem;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.NotaFiscalInformacoesController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import java.util.List;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

public class NotaConsumidorController extends Controller {

    private int codigoTabelaPreco = 0;
    private double percMaxDescontoTransacao = 0d;
    private double percentualJurosPreVenda;
    private int codPreVenda;
    private int numeroPreVenda;
    private boolean preVendaCarregada;
    private Classe_Venda Nota = new Classe_Venda();
    private NotaFiscalInformacoesController notaFiscalInformacoes;
    private DoubleProperty percDesconto_teste = new SimpleDoubleProperty(0d);

    /**
     * Loads a pre-sale by its code into this note and returns true only when every step succeeded;
     * on any failure it returns false and preVendaCarregada keeps its earlier value.
     */
    private boolean carregarPreVenda(int id_pre_venda) {

        if (id_pre_venda <= 0) {

            return false;
        }

        // The code is stored before the query runs, so it stays set even when loading fails later.
        codPreVenda = id_pre_venda;

        Dao_Select selectPreVenda = new Dao_Select(Mdl_Tables.pre_vendas);
        selectPreVenda.addWhere(null, Mdl_Col_pre_vendas.i_pvd_codigo, Tipo_Operacao.IGUAL, id_pre_venda);
        selectPreVenda.addOrderBy(Mdl_Col_pre_vendas.i_pvd_codigo, Tipo_Ordem.ORDEM_ASC);

        try {
            List<Model> listaSelect = selectPreVenda.select(new Mdl_Col[]{
                    Mdl_Col_pre_vendas.i_pvd_codigo,
                    Mdl_Col_pre_vendas.s_pvd_numero,
                    Mdl_Col_pre_vendas.n_pvd_perc_juros,
                    Mdl_Col_pre_vendas.i_pvd_codigo_acl,
                    Mdl_Col_pre_vendas.s_pvd_obs,
                    Mdl_Col_pre_vendas.i_pvd_codigo_tve,
                    Mdl_Col_pre_vendas.n_pvd_desconto,
                    Mdl_Col_pre_vendas.n_pvd_sub_total,
                    Mdl_Col_pre_vendas.n_pvd_acrescimo,
                    Mdl_Col_pre_vendas.i_pvd_tabela_preco,
                    Mdl_Col_pre_vendas.i_pvd_codigo_tfo});

            // An empty result ends the load here, which keeps primeiraPreVenda non-null for the
            // steps after the loop.
            if (listaSelect.size() <= 0) {

                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao buscar Pré-Venda.\nNenhum dado retornou da busca na tabela pre_vendas.");

                return false;
            }

            Model primeiraPreVenda = null;

            for (int i = 0; i < listaSelect.size(); i++) {

                // customer, carrier and seller come from the first pre-sale only
                if (i == 0) {

                    primeiraPreVenda = listaSelect.get(0);

                    if (!setDadosCliente(primeiraPreVenda.getInteger(Mdl_Col_pre_vendas.i_pvd_codigo_acl))) {

                        selecionaCliente();
                    }

                    // The carrier is always reset to 0 here; the pre-sale row carries no carrier
                    // column in this select.
                    setDadosTransportadora(0);
                    int codVendedorPreVenda = primeiraPreVenda.getInteger(Mdl_Col_pre_vendas.i_pvd_codigo_tve);

                    // A seller code of 0 falls back to the default seller from the globals.
                    if (codVendedorPreVenda == 0) {

                        setDadosVendedor(Globais.getInteger(Glo.VEN_PADRA));

                    } else {

                        setDadosVendedor(codVendedorPreVenda);
                    }
                }

                // Items are loaded for every returned row, and the first row whose items fail to
                // load stops the whole load.
                if (!carregaItensPreVenda(listaSelect.get(i).getInteger(Mdl_Col_pre_vendas.i_pvd_codigo))) {

                    return false;
                }
            }

            if (!primeiraPreVenda.get(Mdl_Col_pre_vendas.s_pvd_obs).isEmpty()) {

                notaFiscalInformacoes.getLb_obsPedido().setVisible(true);
                notaFiscalInformacoes.getTa_obsPedido().setVisible(true);
                notaFiscalInformacoes.getTa_obsPedido().setText(primeiraPreVenda.get(Mdl_Col_pre_vendas.s_pvd_obs));
            }

            // Discount as a percent of the subtotal, e.g. 15 off a subtotal of 300 gives 5.0; a
            // zero subtotal gives a non-finite value in double arithmetic.
            double percDescontoPreVenda = primeiraPreVenda.getDouble(Mdl_Col_pre_vendas.n_pvd_desconto) * 100 / primeiraPreVenda.getDouble(Mdl_Col_pre_vendas.n_pvd_sub_total);

            // The allowed maximum only grows, so a discount already granted on the pre-sale is
            // never rejected against a lower limit.
            if (percDescontoPreVenda > percMaxDescontoTransacao) {

                percMaxDescontoTransacao = percDescontoPreVenda;
            }

            percDesconto_teste.setValue(percDescontoPreVenda);
            percDesconto();

            // The price table must be set before the payment condition table and the pre-sale
            // condition are loaded, which follow it.
            codigoTabelaPreco = primeiraPreVenda.getInteger(Mdl_Col_pre_vendas.i_pvd_tabela_preco);

            carregaTabelaPrecoPadrao(codigoTabelaPreco);
            carregaTabelaCondicaoPagamento();

            if (!carregaCondicaoPreVenda(primeiraPreVenda.getInteger(Mdl_Col_pre_vendas.i_pvd_codigo_tfo))) {

                return false;
            }

            percentualJurosPreVenda = primeiraPreVenda.getDouble(Mdl_Col_pre_vendas.n_pvd_perc_juros);
            numeroPreVenda = primeiraPreVenda.getInteger(Mdl_Col_pre_vendas.s_pvd_numero);

            // Items can be skipped while loading, so a pre-sale whose items all failed to load is
            // rejected here.
            if (Nota.Calcula_Qtde_Itens_Vendidos() <= 0) {

                MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhum item da Pré-Venda foi carregado, verifique o estoque dos produtos.");

                return false;
            }
        } catch (NoQueryException ex) {

            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);

            return false;
        }

        // Set only after every check has passed.
        preVendaCarregada = true;

        return true;
    }

}
