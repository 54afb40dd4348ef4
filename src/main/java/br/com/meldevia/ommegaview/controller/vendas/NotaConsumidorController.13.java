package br.com.meldevia.ommegaview.controller.vendas;

import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.mkcode.models.Mdl_Col_aordens;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

public class NotaConsumidorController extends Controller {

    private double percMaxDescontoTransacao = 0.0;
    private int codOS, numeroOS;
    private HashMap<Integer, String> osCargaMultipla = null;
    private boolean osCarregada;
    private Classe_Venda Nota = new Classe_Venda();
    private NotaFiscalInformacoesController notaFiscalInformacoes;
    private DoubleProperty percDesconto_teste = new SimpleDoubleProperty(0.0);

    /*
     * Loads one or more service orders (OS) into the invoice. Customer, carrier and
     * seller are taken from the first order; returns false if nothing could be loaded.
     */
    private boolean carregarOS(ArrayList<Integer> ids_os) {
        boolean cargaMultipla = false;
        String numeroOSCarregadas = "";
        double descontoMultiplos = 0.0;

        // Only a single order sets codOS; multiple orders use a fresh osCargaMultipla map keyed by
        // cideord, and an empty list loads nothing.
        if (ids_os.size() == 1) {
            cargaMultipla = false;
            codOS = ids_os.get(0);
        } else if (ids_os.size() > 1) {
            cargaMultipla = true;
            osCargaMultipla = new HashMap<>();
        } else {
            return false;
        }

        Dao_Select selectOS = new Dao_Select(Mdl_Tables.aordens);
        selectOS.addWhere(null, Mdl_Col_aordens.cideord, Tipo_Operacao.IN, ids_os);
        selectOS.addOrderBy(Mdl_Col_aordens.cideord, Tipo_Ordem.ORDEM_ASC);
        try {
            List<Model> listaSelect = selectOS.select(new Mdl_Col[]{
                Mdl_Col_aordens.cideord, Mdl_Col_aordens.cnumord,
                Mdl_Col_aordens.cclienord, Mdl_Col_aordens.cobs1ord,
                Mdl_Col_aordens.ven_ordem, Mdl_Col_aordens.n_aor_desconto,
                Mdl_Col_aordens.cvalorord});

            if (listaSelect.size() > 0) {
                Model primeiraOS = null;
                for (int i = 0; i < listaSelect.size(); i++) {
                    // Customer, carrier and seller are set once from the lowest cideord, because
                    // the query is sorted ascending.
                    if (i == 0) {
                        primeiraOS = listaSelect.get(0);
                        // When the order's customer cannot be set, the user is asked to pick one
                        // instead of aborting.
                        if (!setDadosCliente(primeiraOS.getInteger(Mdl_Col_aordens.cclienord))) {
                            selecionaCliente();
                        }
                        setDadosTransportadora(0);
                        int codVendedorOS = primeiraOS.getInteger(Mdl_Col_aordens.ven_ordem);
                        // A seller code of zero on the order means none was given, so the global
                        // default seller is used.
                        if (codVendedorOS == 0) {
                            setDadosVendedor(Globais.getInteger(Glo.VEN_PADRA));
                        } else {
                            setDadosVendedor(codVendedorOS);
                        }
                    }
                    // A failure on any order aborts the whole load, leaving customer, seller and
                    // items from earlier orders already applied and osCarregada unchanged.
                    if (!carregaItensOS(listaSelect.get(i).getInteger(Mdl_Col_aordens.cideord), cargaMultipla)) {
                        return false;
                    }
                    if (cargaMultipla) {
                        osCargaMultipla.put(listaSelect.get(i).getInteger(Mdl_Col_aordens.cideord), listaSelect.get(i).get(Mdl_Col_aordens.cnumord));
                        // Collects order numbers as "12, 15, " with a trailing separator after the
                        // last one; the string and descontoMultiplos are only filled for
                        // multi-order loads.
                        numeroOSCarregadas = numeroOSCarregadas.concat(listaSelect.get(i).get(Mdl_Col_aordens.cnumord) + ", ");
                        descontoMultiplos += listaSelect.get(i).getDouble(Mdl_Col_aordens.n_aor_desconto);
                    }
                }
                // Only the first order's observation is shown, and the fields are made visible
                // only when it is non-empty.
                if (!primeiraOS.get(Mdl_Col_aordens.cobs1ord).isEmpty()) {
                    notaFiscalInformacoes.getLb_obsPedido().setVisible(true);
                    notaFiscalInformacoes.getTa_obsPedido().setVisible(true);
                    notaFiscalInformacoes.getTa_obsPedido().setText(primeiraOS.get(Mdl_Col_aordens.cobs1ord));
                }

                // The discount percentage comes only from the first order, even on a multi-order
                // load; e.g. discount 15 on value 300 gives 5.0. A zero order value makes the
                // division yield infinity or NaN.
                double percDescontoOS = (primeiraOS.getDouble(Mdl_Col_aordens.n_aor_desconto) * 100) / primeiraOS.getDouble(Mdl_Col_aordens.cvalorord);
                // The transaction's maximum discount only ever rises here, so a previously higher
                // limit is kept.
                if (percDescontoOS > percMaxDescontoTransacao) {
                    percMaxDescontoTransacao = percDescontoOS;
                }

                percDesconto_teste.setValue(percDescontoOS);
                percDesconto();
                carregaTabelaCondicaoPagamento();
                numeroOS = primeiraOS.getInteger(Mdl_Col_aordens.cnumord);
                // Items may be skipped during loading, so an invoice with no sold quantity is
                // rejected even though the orders were found.
                if (Nota.Calcula_Qtde_Itens_Vendidos() <= 0) {
                    MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Nenhum item da Ordem de Serviço foi carregado, verifique o estoque dos produtos.");
                    return false;
                }

            } else {
                MensagemConfirmacaoController.criar(getStage())
                            .showAndWait("Erro ao buscar Ordem de Serviço.\nNenhum dado retornou da busca na tabela aordens.");
                return false;
            }
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return false;
        }

        // Set only after every step succeeded.
        osCarregada = true;
        return true;
    }

}
