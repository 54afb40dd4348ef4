package br.com.meldevia.ommegaview.controller.vendas;

import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.mkcode.models.Mdl_Col_davs;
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
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import java.util.List;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

public class NotaConsumidorController extends Controller {

////////////////////////////////////////////////////////////////////////////////
///////////////////////////////// IMPORT DAV /////////////////////////////////
///////////////////////////////////////////////////////////////////////////////
    private int codigoTabelaPreco = 0;

    private boolean davCarregada;

    private double percMaxDescontoTransacao = 0;

    private double percentualJurosDav;

    private int codDav;
    private int numeroDav;

    private Classe_Venda Nota = new Classe_Venda();
    private NotaFiscalInformacoesController notaFiscalInformacoes;
    private DoubleProperty percDesconto_teste = new SimpleDoubleProperty(0);

    // Loads the DAV header (client, seller, carrier, price table, payment terms, discount) and its items
    private boolean carregarDav(int id_dav){

        // Non-positive ids are rejected without touching any state.
        if (id_dav <= 0) {
            return false;
        }
                
        // codDav is stored before the query, so it keeps this id even if loading later fails.
        codDav = id_dav;

        Dao_Select selectDav = new Dao_Select(Mdl_Tables.davs);
        selectDav.addWhere(null, Mdl_Col_davs.i_dve_codigo, Tipo_Operacao.IGUAL, id_dav);
        selectDav.addOrderBy(Mdl_Col_davs.i_dve_codigo, Tipo_Ordem.ORDEM_ASC);

        try {

            List<Model> listaSelect = selectDav.select(new Mdl_Col[]{
                    Mdl_Col_davs.i_dve_codigo,
                    Mdl_Col_davs.s_dve_numero,
                    Mdl_Col_davs.n_dve_perc_juros,
                    Mdl_Col_davs.i_dve_codigo_acl,
                    Mdl_Col_davs.s_dve_obs,
                    Mdl_Col_davs.i_dve_codigo_tve,
                    Mdl_Col_davs.n_dve_desconto,
                    Mdl_Col_davs.n_dve_sub_total,
                    Mdl_Col_davs.n_dve_acrescimo,
                    Mdl_Col_davs.i_dve_tabela_preco,
                    Mdl_Col_davs.i_dve_codigo_tfo});

            if (listaSelect.size() <= 0) {

                MensagemConfirmacaoController.criar(getStage()).showAndWait(
                        "Erro ao buscar DAV.\n" + "Nenhum dado retornou da busca na tabela davs.", new TipoBotao[0]);
                return false;
            }

            Model primeiroDav = null;

            for (int i = 0; i < listaSelect.size(); i++) {

                // Header data (client, carrier, seller) comes from the first row only; later rows
                // with the same code contribute only their items.
                if (i == 0) {

                    primeiroDav = listaSelect.get(0);

                    // CARREGA DADOS DO CLIENTE
                    if (!setDadosCliente(primeiroDav.getInteger(Mdl_Col_davs.i_dve_codigo_acl))) {
                        // When the DAV's client cannot be loaded, the user is asked to pick one
                        // instead of aborting the import.
                        selecionaCliente();
                    }

                    setDadosTransportadora(0);

                    // CARREGA O VALOR DO VENDEDOR ASSOCIADO AO DAV
                    int codVendedorDAV = primeiroDav.getInteger(Mdl_Col_davs.i_dve_codigo_tve);

                    if (codVendedorDAV == 0) {
                        // A seller code of 0 on the DAV falls back to the default seller from the
                        // global settings.
                        setDadosVendedor(Globais.getInteger(Glo.VEN_PADRA));
                    } else {
                        setDadosVendedor(codVendedorDAV);
                    }

                }

                // CARREGA TODAS AS LINHAS DO DAV
                if (!carregaItensDav(listaSelect.get(i).getInteger(Mdl_Col_davs.i_dve_codigo))) {
                    // Any item row failing aborts the whole import; davCarregada stays unset,
                    // though fields set so far are not rolled back.
                    return false;
                }
            }           

            // Observation text is taken from the first row only; the field and label stay hidden
            // when it is empty.
            if (!primeiroDav.get(Mdl_Col_davs.s_dve_obs).isEmpty()) {
                notaFiscalInformacoes.getLb_obsPedido().setVisible(true);
                notaFiscalInformacoes.getTa_obsPedido().setVisible(true);
                notaFiscalInformacoes.getTa_obsPedido().setText(primeiroDav.get(Mdl_Col_davs.s_dve_obs));
            }

            // Discount percent is taken from the stored amounts: desconto 15 on sub_total 150
            // gives 10.0. A zero sub_total yields NaN or infinity, not an exception.
            double percDescontoDav = (primeiroDav.getDouble(Mdl_Col_davs.n_dve_desconto) * 100)
                    / primeiroDav.getDouble(Mdl_Col_davs.n_dve_sub_total);

            // The transaction's maximum discount is only raised, never lowered, so a DAV with a
            // larger discount than the current limit is still accepted as imported.
            if (percDescontoDav > percMaxDescontoTransacao) {
                percMaxDescontoTransacao = percDescontoDav;
            }

            // The computed percentage must be set before percDesconto() runs, since that call
            // reads it through this property.
            percDesconto_teste.setValue(percDescontoDav);
            percDesconto();

            codigoTabelaPreco = primeiroDav.getInteger(Mdl_Col_davs.i_dve_tabela_preco);

            // The DAV's price table is applied before payment terms are loaded, so condition
            // tables are built against it.
            carregaTabelaPrecoPadrao(codigoTabelaPreco);

            carregaTabelaCondicaoPagamento();

            //******* CARREGA A CONDICAO DE PAGAMENTO DO DAV
            if (!carregaCondicaoDav(primeiroDav.getInteger(Mdl_Col_davs.i_dve_codigo_tfo))) {
                return false;
            }

            percentualJurosDav = primeiroDav.getDouble(Mdl_Col_davs.n_dve_perc_juros);

            numeroDav = primeiroDav.getInteger(Mdl_Col_davs.s_dve_numero);

            // Verificar se itens do DAV foram carregados em Nota
            if (Nota.Calcula_Qtde_Itens_Vendidos() <= 0) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(
                        "Nenhum item do DAV foi carregado, verifique o estoque dos produtos.", new TipoBotao[0]);
                return false;
            }

        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return false;
        }

        // Only reached when every step succeeded; marks this controller as holding an imported
        // DAV.
        davCarregada = true;
        return true;
    }

////////////////////////////////////////////////////////////////////////////////
///////////////////////////////// FIM IMPORT DAV /////////////////////////////////
///////////////////////////////////////////////////////////////////////////////
}
