package br.com.meldevia.ommegaview.controller.vendas;

import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Parcelas;
import br.com.meldevia.mkcode.models.Mdl_Col_duplicata_pedido;
import br.com.meldevia.mkcode.models.Mdl_Col_pedidos;
import br.com.meldevia.mkcode.models.Mdl_Col_tformapagto;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.ControleValor;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Join;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.comunicacao.Tipo_Ordem;
import br.com.meldevia.noquery.comunicacao.Value;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.consultas.ConsultaDavController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;

public class NotaConsumidorController extends Controller {

    private boolean davCarregada;
    private Classe_Venda Nota = new Classe_Venda();

    /**
     * This applies a payment condition to the sale. It returns false after showing a message if
     * the condition is not found, if a setter fails, or if the query fails.
     */
    private boolean carregaCondicaoPedido(int codCondPagto) {
        Dao_Select selectPedido = new Dao_Select(Mdl_Tables.tformapagto);
        selectPedido.addWhere(null, Mdl_Col_tformapagto.ccodformapgto, Tipo_Operacao.IGUAL, codCondPagto);

        try {

            List<Model> listaSelect = selectPedido.select(new Mdl_Col[]{
                Mdl_Col_tformapagto.ctipformapagto
            });

            // The condition code must exist in tformapagto; only the first row is read.
            if (listaSelect.size() > 0) {

                if (!Nota.Set_Condicao_Pagamento(codCondPagto)) {
                    MensagemConfirmacaoController.criar(getStage())
                            .showAndWait("Erro ao setar condição de pagamento na venda."
                                    + "\nRetorno: " + Nota.Get_Error_Code()
                                    + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                    return false;
                }

                // Type 1 forces zero interest and recomputes the installments right away. Other
                // types keep the current interest and installments.
                if (listaSelect.get(0).getInteger(Mdl_Col_tformapagto.ctipformapagto) == 1) {

                    if (!Nota.Set_Juro(0)) {
                        MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao setar juros."
                                        + "\nRetorno: " + Nota.Get_Error_Code()
                                        + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                        return false;
                    }
                    if (!Nota.Calcula_Parcelas()) {
                        MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao calcular parcelas."
                                        + "\nRetorno: " + Nota.Get_Error_Code()
                                        + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                        return false;
                    }
                }

            } else {
                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait("Erro ao carregar pedido."
                                + "\nNenhum dado retornou da busca na tabela tformapagto.");
                return false;
            }
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(ex);
            return false;
        }

        return true;
    }

    /**
     * This rebuilds the sale's installments from the stored duplicates of an order, joined to the
     * order header. It returns true when there are no duplicates at all, which leaves the sale
     * untouched, and false after a message on any error.
     */
    private boolean carregaPrestacoesPedido(int codPedido) {
        ControleValor controleValor = new ControleValor();
        controleValor.addValue(Mdl_Tables.duplicata_pedido, new Mdl_Col[]{
            Mdl_Col_duplicata_pedido.i_dpe_numero_duplicata,
            Mdl_Col_duplicata_pedido.d_dpe_data_vencimento,
            Mdl_Col_duplicata_pedido.n_dpe_valor,
            Mdl_Col_duplicata_pedido.i_dpe_codigo_pdi
        });

        controleValor.addValue(Mdl_Tables.pedidos, new Mdl_Col[]{
            Mdl_Col_pedidos.n_pdi_valor_entrada,
            Mdl_Col_pedidos.i_pdi_dias_prestacao,
            Mdl_Col_pedidos.i_pdi_venc_mesmo_dia,
            Mdl_Col_pedidos.d_pdi_data_primeira_prest,
            Mdl_Col_pedidos.n_pdi_perc_juro,
            Mdl_Col_pedidos.i_pdi_tipo_juro,
            Mdl_Col_pedidos.i_pdi_tipo_quebra,
            Mdl_Col_pedidos.n_pdi_valor_subtotal,
            Mdl_Col_pedidos.n_pdi_valor_acrescimo,
            Mdl_Col_pedidos.n_pdi_valor_desconto,
            Mdl_Col_pedidos.n_pdi_valor_despesas,
            Mdl_Col_pedidos.n_pdi_valor_frete,
            Mdl_Col_pedidos.n_pdi_juros,
            Mdl_Col_pedidos.d_pdi_data_emissao
        });

        Dao_Select dao_Select = new Dao_Select(controleValor.get(0).getNome());
        dao_Select.addJoin(
                Tipo_Join.LEFT,
                controleValor.get(1).getNome(),
                new Tipo_Condicao[]{null},
                new Object[]{Mdl_Col_pedidos.i_pdi_codigo},
                new Tipo_Operacao[]{Tipo_Operacao.IGUAL},
                new Object[]{Mdl_Col_duplicata_pedido.i_dpe_codigo_pdi});
        // The filter is on the duplicate side, so only that order's duplicates are loaded. With
        // the LEFT join, pedidos values can be missing if the header row does not exist.
        dao_Select.addWhere(null, Mdl_Col_duplicata_pedido.i_dpe_codigo_pdi, Tipo_Operacao.IGUAL, codPedido);
        dao_Select.addOrderBy(Mdl_Col_duplicata_pedido.i_dpe_numero_duplicata, Tipo_Ordem.ORDEM_ASC);

        try {
            List<List<Model>> duplicatasPedido = dao_Select.select(new Value[]{
                controleValor.get(0),
                controleValor.get(1)
            });

            if (duplicatasPedido.size() > 0) {
                // diferenca is set only in the setup for row 1 and is then kept for every row
                // after it.
                double somaParcelas = 0, diferenca = 0;

                // The whole sum is computed before the loop below, because row 1's comparison
                // needs all installments.
                for (List<Model> registro : duplicatasPedido) {
                    somaParcelas += registro.get(0).getDouble(Mdl_Col_duplicata_pedido.n_dpe_valor);
                }

                for (List<Model> registro : duplicatasPedido) {
                    // Index 0 of each record is duplicata_pedido and index 1 is pedidos, following
                    // the order of the Value array in the select.
                    Model duplicata_pedido = registro.get(0);
                    Model pedidos = registro.get(1);

                    // All parameters of the sale are set up once, on installment number 1. The
                    // ascending order on the duplicate number makes it the first row. If no row
                    // has number 1, diferenca stays 0 and the rows are copied without this setup.
                    if (duplicata_pedido.getInteger(Mdl_Col_duplicata_pedido.i_dpe_numero_duplicata) == 1) {
                        // This is read before the setters below change the total, so it holds the
                        // sale's own total to parcel, not the one rebuilt from the order.
                        double totalParcelar = Nota.Get_Total_Parcelar();
                        // The stored order interest is taken off the installment sum so it can be
                        // compared with a total that has no interest in it.
                        somaParcelas -= pedidos.getDouble(Mdl_Col_pedidos.n_pdi_juros);
                        if (!Nota.Zera_Prestacoes()) {
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("Erro ao zerar as prestações."
                                            + "\nRetorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                            return false;
                        }

                        // The entry is set both before and after the total to parcel. Each later
                        // setter may recompute the entry, so the second call puts the stored value
                        // back after the total changes it.
                        if (!Nota.Set_Valor_Entrada(pedidos.getDouble(Mdl_Col_pedidos.n_pdi_valor_entrada))) {
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("Erro ao setar valor da entrada."
                                            + "\nRetorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                            return false;
                        }
                        // For example, a subtotal of 100 with 10 added, 5 off, 2 expenses and 3
                        // freight gives 110 to parcel.
                        double totalParcelarBd = pedidos.getDouble(Mdl_Col_pedidos.n_pdi_valor_subtotal)
                                + pedidos.getDouble(Mdl_Col_pedidos.n_pdi_valor_acrescimo)
                                - pedidos.getDouble(Mdl_Col_pedidos.n_pdi_valor_desconto)
                                + pedidos.getDouble(Mdl_Col_pedidos.n_pdi_valor_despesas)
                                + pedidos.getDouble(Mdl_Col_pedidos.n_pdi_valor_frete);

                        if (!Nota.Set_Total_Parcelar(totalParcelarBd)) {
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("Erro ao setar valor total a parcelar."
                                            + "\nRetorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                            return false;
                        }

                        if (!Nota.Set_Valor_Entrada(pedidos.getDouble(Mdl_Col_pedidos.n_pdi_valor_entrada))) {
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("Erro ao setar valor da entrada."
                                            + "\nRetorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                            return false;
                        }

                        // The number of installments equals the number of duplicate rows returned.
                        if (!Nota.Set_Numero_Parcelas(duplicatasPedido.size())) {
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("Erro ao setar o número de parcelas."
                                            + "\nRetorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                            return false;
                        }

                        // Unlike the other setters, a failure here only shows the message and the
                        // load goes on.
                        if (!Nota.Set_Dias(pedidos.getInteger(Mdl_Col_pedidos.i_pdi_dias_prestacao))) {
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("Erro ao setar o número de dia entre as prestações."
                                            + "\nRetorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                        }

                        // This is the day count from the order emission to the first due date. For
                        // example, emission 1 March and due 31 March give 30. It is negative if
                        // the due date comes first.
                        int diasPrimeira = (int) ChronoUnit.DAYS.between(
                                pedidos.getLocalDate(Mdl_Col_pedidos.d_pdi_data_emissao),
                                LocalDate.parse(duplicata_pedido.get(Mdl_Col_duplicata_pedido.d_dpe_data_vencimento))
                        );
                        if (!Nota.Set_Primeira(diasPrimeira)) {
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("Erro ao setar dias da primeira."
                                            + "\nRetorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                            return false;
                        }

                        if (!Nota.Set_Juro(pedidos.getDouble(Mdl_Col_pedidos.n_pdi_perc_juro))) {
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("Erro ao setar o juro."
                                            + "\nRetorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                            return false;
                        }

                        if (!Nota.Set_Tipo_Juro(pedidos.getInteger(Mdl_Col_pedidos.i_pdi_tipo_juro))) {
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("Erro ao setar o tipo de juro."
                                            + "\nRetorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                            return false;
                        }

                        // A stored 1 means the installments fall on the same day of the month; any
                        // other value means they do not.
                        if (!Nota.Set_Dia_Mes(pedidos.getInteger(Mdl_Col_pedidos.i_pdi_venc_mesmo_dia) == 1)) {
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("Erro ao setar se as prestações serão para o mesmo dia do mês."
                                            + "\nRetorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                            return false;
                        }

                        // An empty first-installment date leaves the sale's own rule for the first
                        // due date in force.
                        if (!pedidos.get(Mdl_Col_pedidos.d_pdi_data_primeira_prest).isEmpty()) {
                            if (!Nota.Set_Data_Primeira(LocalDate.parse(pedidos.get(Mdl_Col_pedidos.d_pdi_data_primeira_prest)))) {
                                MensagemConfirmacaoController.criar(getStage())
                                        .showAndWait("Erro ao setar se as prestações serão para o mesmo dia dia do mês."
                                                + "\nRetorno: " + Nota.Get_Error_Code()
                                                + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                                return false;
                            }
                        }

                        // The sale's emission date is applied again, so its installment dates
                        // follow the note date rather than the order date.
                        if (!Nota.Set_Data_Emissao(Nota.Get_Data_Emissao())) {
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("Erro ao setar data de emissão."
                                            + "\nRetorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                            return false;
                        }

                        if (!Nota.Set_Quebra(pedidos.getInteger(Mdl_Col_pedidos.i_pdi_tipo_quebra))) {
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("Erro ao setar data de emissão."
                                            + "\nRetorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                            return false;
                        }

                        // The entry is set again to its current value after break type and
                        // emission date are applied, so the sale recomputes with all parameters in
                        // place.
                        if (!Nota.Set_Valor_Entrada(Nota.Get_Valor_Entrada())) {
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("Erro ao setar data de emissão."
                                            + "\nRetorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                            return false;
                        }

                        // Clears the installments before recalculating them from the parameters
                        // just set.
                        if (!Nota.Limpa_Prestacoes()) {
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("Erro ao limpar as prestações."
                                            + "\nRetorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                            return false;
                        }
                        if (!Nota.Calcula_Parcelas()) {
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("Erro ao calcular as parcelas."
                                            + "\nRetorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                            return false;
                        }
                        totalParcelar -= Nota.Get_Valor_Entrada();

                        // The gap is taken against the total to parcel captured before this block
                        // reset the sale, minus the entry value, and compared with the sum of the
                        // stored installments minus the stored interest. Both branches give a
                        // negative or zero value, so only equality matters below. The test is
                        // exact double equality; for example, 100.00 against 99.999999 is treated
                        // as a difference.
                        if (somaParcelas != totalParcelar) {
                            if (somaParcelas > totalParcelar) {
                                diferenca = totalParcelar - somaParcelas;
                            } else {
                                diferenca = somaParcelas - totalParcelar;
                            }
                        }
                        // When the stored installments will be copied, the installments calculated
                        // a few lines above are cleared first. Without this, each copied row would
                        // be added on top of the calculated ones.
                        if (diferenca == 0 && dataPedidoIgualHoje(pedidos)) {
                            if (!Nota.Limpa_Prestacoes()) {
                                MensagemConfirmacaoController.criar(getStage())
                                        .showAndWait("Erro ao limpar as prestações."
                                                + "\nRetorno: " + Nota.Get_Error_Code()
                                                + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                                return false;
                            }
                        }
                    }
                    // The stored installments are copied only when the totals match and the order
                    // date is today. Otherwise each row only shows a warning, and the installments
                    // that Calcula_Parcelas produced for the first row are kept.
                    if (diferenca == 0 && dataPedidoIgualHoje(pedidos)) {
                        Grupo_Parcelas grupo_Parcelas = new Grupo_Parcelas();
                        grupo_Parcelas.Numero = duplicata_pedido.getInteger(Mdl_Col_duplicata_pedido.i_dpe_numero_duplicata);
                        grupo_Parcelas.Vencimento = LocalDate.parse(duplicata_pedido.get(Mdl_Col_duplicata_pedido.d_dpe_data_vencimento));
                        grupo_Parcelas.Valor = duplicata_pedido.getDouble(Mdl_Col_duplicata_pedido.n_dpe_valor);

                        if (!Nota.Adiciona_Prestacao(grupo_Parcelas)) {
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("Erro ao adicionar prestação da Nota."
                                            + "\nRetorno: " + Nota.Get_Error_Code()
                                            + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                            return false;
                        }
                    } else {
                        MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("A data de emissão da nota é diferente da data de emissão do pedido."
                                        + "\nVerifique os valores e datas predefinidas, elas podem sofrer alterações.");
                    }
                }
            }
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(ex);
            return false;
        }

        return true;
    }

    /**
     * Only one DAV can be loaded per note. If loading fails, the note is cleared so nothing is
     * left half applied.
     */
    private void selecionaDav() {
        if (davCarregada) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Já existe um DAV carregado.");
            return;
        }

        int idDav = setTela(ConsultaDavController.class, getStage(), false).showAndWaitRetorno();
        // A nonpositive id is taken to mean that nothing was chosen in the lookup.
        if (idDav > 0) {
            if (!carregarDav(idDav)) {
                limpaNota();
            }
        }
    }

}
