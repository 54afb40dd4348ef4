package br.com.meldevia.ommegaview.controller.vendas;

import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Parcelas;
import br.com.meldevia.mkcode.models.Mdl_Col_pre_vendas;
import br.com.meldevia.mkcode.models.Mdl_Col_prestacao_pv;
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
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.consultas.ConsultaOSController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

public class NotaConsumidorController extends Controller {

    // <editor-fold defaultstate="collapsed" desc="Variaveis"> 

    private Classe_Venda Nota = new Classe_Venda();
// </editor-fold>

    private boolean osCarregada;

    /**
     * Applies the payment condition cod_cond_pagto to the Nota after checking that it exists in
     * tformapagto. Returns true on success. On any failure it shows a message and returns false.
     */
    private boolean carregaCondicaoPreVenda(int cod_cond_pagto) {
        Dao_Select selectPreVenda = new Dao_Select(Mdl_Tables.tformapagto);
        selectPreVenda.addWhere(null, Mdl_Col_tformapagto.ccodformapgto, Tipo_Operacao.IGUAL, cod_cond_pagto);
        try {
            List<Model> listaSelect = selectPreVenda.select(Mdl_Col_tformapagto.ctipformapagto);
            // No tformapagto row for the code is treated as an error, before anything is set on
            // the Nota.
            if (listaSelect.size() > 0) {
                if (!Nota.Set_Condicao_Pagamento(cod_cond_pagto)) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar condição de pagamento na venda.\n"
                            + "Retorno: " + Nota.Get_Error_Code()
                            + "\nErro: " + Nota.Get_Error()
                            + "\nFunção: " + Nota.Get_Error_Function(),
                            new TipoBotao[0]);
                    return false;
                }
                // Type 1 forces zero interest and recalculates installments right away. Any other
                // type returns true with the condition set but nothing calculated.
                if (listaSelect.get(0).getInteger(Mdl_Col_tformapagto.ctipformapagto) == 1) {
                    if (!Nota.Set_Juro(0)) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar juros.\n"
                                + "Retorno: " + Nota.Get_Error_Code()
                                + "\nErro: " + Nota.Get_Error()
                                + "\nFunção: " + Nota.Get_Error_Function(),
                                new TipoBotao[0]);
                        return false;
                    }
                    // The result of Calcula_Parcelas is the method result for type 1.
                    if (Nota.Calcula_Parcelas()) {
                        return true;
                    } else {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao calcular parcelas.\n"
                                + "Retorno: " + Nota.Get_Error_Code()
                                + "\nErro: " + Nota.Get_Error()
                                + "\nFunção: " + Nota.Get_Error_Function(),
                                new TipoBotao[0]);
                        return false;
                    }
                } else {
                    return true;
                }
            } else {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao carregar Pré-Venda.\n"
                        + "Nenhum dado retornou da busca na tabela tformapagto.",
                        new TipoBotao[0]);
                return false;
            }
        } catch (NoQueryException ex) {
            // After the exception message, execution falls through to return false.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        return false;
    }

    /**
     * Loads the stored installments of a pre-sale into the Nota. It rebuilds the payment settings
     * from the pre_vendas row and, when the amounts match and the pre-sale is from today, replaces
     * the calculated installments with the stored ones. Returns false when a Nota setter fails or
     * the query throws.
     */
    private boolean carregaPrestacoesPreVenda(int cod_pre_venda) {
        ControleValor controleValor = new ControleValor();
        controleValor.addValue(Mdl_Tables.prestacao_pv, Mdl_Col_prestacao_pv.i_pgp_numero, Mdl_Col_prestacao_pv.d_pgp_vencimento,
                Mdl_Col_prestacao_pv.n_pgp_valor, Mdl_Col_prestacao_pv.i_pgp_codigo_pvd);
        controleValor.addValue(Mdl_Tables.pre_vendas, Mdl_Col_pre_vendas.n_pvd_valor_entrada, Mdl_Col_pre_vendas.i_pvd_dias_entre_prestacoes,
                Mdl_Col_pre_vendas.i_pvd_mesmo_dia_prestacoes, Mdl_Col_pre_vendas.d_pvd_data_primeira_prestacao, Mdl_Col_pre_vendas.n_pvd_perc_juros,
                Mdl_Col_pre_vendas.i_pvd_tipo_juro, Mdl_Col_pre_vendas.i_pvd_tipo_quebra,
                Mdl_Col_pre_vendas.n_pvd_sub_total, Mdl_Col_pre_vendas.n_pvd_acrescimo, Mdl_Col_pre_vendas.n_pvd_desconto,
                Mdl_Col_pre_vendas.n_pvd_juros, Mdl_Col_pre_vendas.d_pvd_data);

        // Index 0 is prestacao_pv and index 1 is pre_vendas. registro.get(0) and registro.get(1)
        // below rely on this order.
        Dao_Select dao_Select = new Dao_Select(controleValor.get(0).getNome());
        // Left join, so each installment row carries its pre-sale row with the header values.
        dao_Select.addJoin(Tipo_Join.LEFT, controleValor.get(1).getNome(),
                new Tipo_Condicao[]{null},
                new Object[]{Mdl_Col_pre_vendas.i_pvd_codigo},
                new Tipo_Operacao[]{Tipo_Operacao.IGUAL},
                new Object[]{Mdl_Col_prestacao_pv.i_pgp_codigo_pvd});
        dao_Select.addWhere(null, Mdl_Col_prestacao_pv.i_pgp_codigo_pvd, Tipo_Operacao.IGUAL, cod_pre_venda);
        dao_Select.addOrderBy(Mdl_Col_prestacao_pv.i_pgp_numero, Tipo_Ordem.ORDEM_ASC);
        try {
            List<List<Model>> duplicatasPreVenda = dao_Select.select(new Value[]{controleValor.get(0),
                    controleValor.get(1)});
            // With no installment rows, nothing is changed and the method still returns true.
            if (duplicatasPreVenda.size() > 0) {
                double somaParcelas = 0;
                double diferenca = 0;
                // First pass sums all installment values before any Nota setup, because the number
                // 1 row needs the full sum.
                for (List<Model> registro : duplicatasPreVenda) {
                    somaParcelas += registro.get(0).getDouble(Mdl_Col_prestacao_pv.n_pgp_valor);
                }
                for (List<Model> registro : duplicatasPreVenda) {
                    Model duplicataPreVenda = registro.get(0);
                    Model preVendas = registro.get(1);
                    // Setup of the Nota runs once, on the row whose installment number is 1; rows
                    // are sorted by number ascending, so with numbering from 1 this is the first
                    // row. If no row has number 1, the Nota is never configured and diferenca
                    // stays 0.
                    if (duplicataPreVenda.getInteger(Mdl_Col_prestacao_pv.i_pgp_numero) == 1) {
                        // Read before Set_Total_Parcelar below replaces it, so the comparison at
                        // the end uses the total the Nota held before loading the pre-sale.
                        double totalParcelar = Nota.Get_Total_Parcelar();
                        // Stored interest is taken out of the installment sum so that it compares
                        // with a total without interest. For example, installments of 3 x 105 with
                        // interest 15 give 300.
                        somaParcelas -= preVendas.getDouble(Mdl_Col_pre_vendas.n_pvd_juros);
                        if (!Nota.Zera_Prestacoes()) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao zerar as prestações.\n"
                                    + "Retorno: " + Nota.Get_Error_Code()
                                    + "\nErro: " + Nota.Get_Error()
                                    + "\nFunção: " + Nota.Get_Error_Function(),
                                    new TipoBotao[0]);
                            return false;
                        }
                        if (!Nota.Set_Valor_Entrada(preVendas.getDouble(Mdl_Col_pre_vendas.n_pvd_valor_entrada))) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar valor da entrada.\n"
                                    + "Retorno: " + Nota.Get_Error_Code()
                                    + "\nErro: " + Nota.Get_Error()
                                    + "\nFunção: " + Nota.Get_Error_Function(),
                                    new TipoBotao[0]);
                            return false;
                        }
                        // The total to split is rebuilt from the stored subtotal plus surcharge
                        // minus discount, not from the Nota's current total.
                        double totalParcelarBd = preVendas.getDouble(Mdl_Col_pre_vendas.n_pvd_sub_total) + preVendas.getDouble(Mdl_Col_pre_vendas.n_pvd_acrescimo) - preVendas.getDouble(Mdl_Col_pre_vendas.n_pvd_desconto);
                        if (!Nota.Set_Total_Parcelar(totalParcelarBd)) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar valor total a parcelar.\n"
                                    + "Retorno: " + Nota.Get_Error_Code()
                                    + "\nErro: " + Nota.Get_Error()
                                    + "\nFunção: " + Nota.Get_Error_Function(),
                                    new TipoBotao[0]);
                            return false;
                        }
                        // The installment count is the number of rows returned, so every
                        // prestacao_pv row of the pre-sale counts.
                        if (!Nota.Set_Numero_Parcelas(duplicatasPreVenda.size())) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar o número de parcelas.\n"
                                    + "Retorno: " + Nota.Get_Error_Code()
                                    + "\nErro: " + Nota.Get_Error()
                                    + "\nFunção: " + Nota.Get_Error_Function(),
                                    new TipoBotao[0]);
                            return false;
                        }
                        // A falha ao setar os dias só é informada; o carregamento continua
                        if (!Nota.Set_Dias(preVendas.getInteger(Mdl_Col_pre_vendas.i_pvd_dias_entre_prestacoes))) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar o número de dia entre as prestações.\n"
                                    + "Retorno: " + Nota.Get_Error_Code()
                                    + "\nErro: " + Nota.Get_Error()
                                    + "\nFunção: " + Nota.Get_Error_Function(),
                                    new TipoBotao[0]);
                        }
                        // Days from the pre-sale date to the first stored due date. For example,
                        // 10 March to 9 April gives 30. A due date before the pre-sale date gives
                        // a negative value.
                        int diasPrimeira = (int) ChronoUnit.DAYS.between(preVendas.getLocalDate(Mdl_Col_pre_vendas.d_pvd_data), LocalDate.parse(duplicataPreVenda.get(Mdl_Col_prestacao_pv.d_pgp_vencimento)));
                        if (!Nota.Set_Primeira(diasPrimeira)) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar dias da primeira.\n"
                                    + "Retorno: " + Nota.Get_Error_Code()
                                    + "\nErro: " + Nota.Get_Error()
                                    + "\nFunção: " + Nota.Get_Error_Function(),
                                    new TipoBotao[0]);
                            return false;
                        }
                        if (!Nota.Set_Juro(preVendas.getDouble(Mdl_Col_pre_vendas.n_pvd_perc_juros))) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar o juro.\n"
                                    + "Retorno: " + Nota.Get_Error_Code()
                                    + "\nErro: " + Nota.Get_Error()
                                    + "\nFunção: " + Nota.Get_Error_Function(),
                                    new TipoBotao[0]);
                            return false;
                        }
                        if (!Nota.Set_Tipo_Juro(preVendas.getInteger(Mdl_Col_pre_vendas.i_pvd_tipo_juro))) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar o tipo de juro.\n"
                                    + "Retorno: " + Nota.Get_Error_Code()
                                    + "\nErro: " + Nota.Get_Error()
                                    + "\nFunção: " + Nota.Get_Error_Function(),
                                    new TipoBotao[0]);
                            return false;
                        }
                        if (!Nota.Set_Dia_Mes(preVendas.getInteger(Mdl_Col_pre_vendas.i_pvd_mesmo_dia_prestacoes) == 1)) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar se as prestações serão para o mesmo dia do mês.\n"
                                    + "Retorno: " + Nota.Get_Error_Code()
                                    + "\nErro: " + Nota.Get_Error()
                                    + "\nFunção: " + Nota.Get_Error_Function(),
                                    new TipoBotao[0]);
                            return false;
                        }
                        // An empty first-installment date is skipped, and the Nota keeps whatever
                        // it had. A non-empty value must parse as an ISO date or LocalDate.parse
                        // throws.
                        if (!preVendas.get(Mdl_Col_pre_vendas.d_pvd_data_primeira_prestacao).isEmpty()) {
                            if (!Nota.Set_Data_Primeira(LocalDate.parse(preVendas.get(Mdl_Col_pre_vendas.d_pvd_data_primeira_prestacao)))) {
                                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar se as prestações serão para o mesmo dia dia do mês.\n"
                                        + "Retorno: " + Nota.Get_Error_Code()
                                        + "\nErro: " + Nota.Get_Error()
                                        + "\nFunção: " + Nota.Get_Error_Function(),
                                        new TipoBotao[0]);
                                return false;
                            }
                        }
                        if (!Nota.Set_Data_Emissao(Nota.Get_Data_Emissao())) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar data de emissão.\n"
                                    + "Retorno: " + Nota.Get_Error_Code()
                                    + "\nErro: " + Nota.Get_Error()
                                    + "\nFunção: " + Nota.Get_Error_Function(),
                                    new TipoBotao[0]);
                            return false;
                        }
                        if (!Nota.Set_Quebra(preVendas.getInteger(Mdl_Col_pre_vendas.i_pvd_tipo_quebra))) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar data de emissão.\n"
                                    + "Retorno: " + Nota.Get_Error_Code()
                                    + "\nErro: " + Nota.Get_Error()
                                    + "\nFunção: " + Nota.Get_Error_Function(),
                                    new TipoBotao[0]);
                            return false;
                        }
                        if (!Nota.Set_Valor_Entrada(Nota.Get_Valor_Entrada())) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar data de emissão.\n"
                                    + "Retorno: " + Nota.Get_Error_Code()
                                    + "\nErro: " + Nota.Get_Error()
                                    + "\nFunção: " + Nota.Get_Error_Function(),
                                    new TipoBotao[0]);
                            return false;
                        }
                        if (!Nota.Limpa_Prestacoes()) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao limpar as prestações.\n"
                                    + "Retorno: " + Nota.Get_Error_Code()
                                    + "\nErro: " + Nota.Get_Error()
                                    + "\nFunção: " + Nota.Get_Error_Function(),
                                    new TipoBotao[0]);
                            return false;
                        }
                        if (!Nota.Calcula_Parcelas()) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao calcular as parcelas.\n"
                                    + "Retorno: " + Nota.Get_Error_Code()
                                    + "\nErro: " + Nota.Get_Error()
                                    + "\nFunção: " + Nota.Get_Error_Function(),
                                    new TipoBotao[0]);
                            return false;
                        }
                        // The down payment is subtracted only after Calcula_Parcelas, so this is
                        // the entry value the Nota kept after recalculation.
                        totalParcelar -= Nota.Get_Valor_Entrada();
                        // diferenca stays 0 only when the sums match exactly. Any mismatch makes
                        // it non-zero. For example, a sum of 300 against a total of 310 gives -10.
                        // Only the zero case is tested later.
                        if (somaParcelas != totalParcelar) {
                            if (somaParcelas > totalParcelar) {
                                diferenca = totalParcelar - somaParcelas;
                            } else {
                                diferenca = somaParcelas - totalParcelar;
                            }
                        }
                        // On an exact match with a pre-sale dated today, the installments just
                        // calculated are cleared so the stored ones added below replace them.
                        if (diferenca == 0 && dataPreVendaIgualHoje(preVendas)) {
                            if (!Nota.Limpa_Prestacoes()) {
                                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao limpar as prestações.\n"
                                        + "Retorno: " + Nota.Get_Error_Code()
                                        + "\nErro: " + Nota.Get_Error()
                                        + "\nFunção: " + Nota.Get_Error_Function(),
                                        new TipoBotao[0]);
                                return false;
                            }
                        }
                    }
                    // Checked for every row, with diferenca fixed by the number 1 row. When it
                    // fails, the warning appears once per installment row, and the calculated
                    // installments stay in place.
                    if (diferenca == 0 && dataPreVendaIgualHoje(preVendas)) {
                        Grupo_Parcelas grupo_Parcelas = new Grupo_Parcelas();
                        grupo_Parcelas.Numero = duplicataPreVenda.getInteger(Mdl_Col_prestacao_pv.i_pgp_numero);
                        grupo_Parcelas.Vencimento = LocalDate.parse(duplicataPreVenda.get(Mdl_Col_prestacao_pv.d_pgp_vencimento));
                        grupo_Parcelas.Valor = duplicataPreVenda.getDouble(Mdl_Col_prestacao_pv.n_pgp_valor);
                        if (!Nota.Adiciona_Prestacao(grupo_Parcelas)) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao adicionar prestação da Nota.\n"
                                    + "Retorno: " + Nota.Get_Error_Code()
                                    + "\nErro: " + Nota.Get_Error()
                                    + "\nFunção: " + Nota.Get_Error_Function(),
                                    new TipoBotao[0]);
                            return false;
                        }
                    } else {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("A data de emissão da nota é diferente da data de emissão da pré-venda.\n"
                                + "Verifique os valores e datas predefinidas, elas podem sofrer alterações.",
                                new TipoBotao[0]);
                    }
                }
            }
        } catch (NoQueryException ex) {
            // Query failure shows the exception and reports failure. Other failures return false
            // right after their message.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return false;
        }
        // Reached when every row was handled, including rows where only the date warning was
        // shown.
        return true;
    }

    /**
     * Opens the OS search and loads the chosen OS into the Nota. Only one OS may be loaded; a
     * second attempt is refused with a message.
     */
    private void selecionaOS() {
        if (osCarregada) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Já existe uma OS carregada.",
                    new TipoBotao[0]);
            return;
        }
        // A null or empty selection counts as cancel and leaves the Nota as it was.
        ArrayList<Integer> idsOS = setTela(ConsultaOSController.class,
                getStage(), false).showAndWaitRetorno(true);
        // The Nota is cleared only when loading the selected OS fails, so a partial load is not
        // kept.
        if ((idsOS != null && !idsOS.isEmpty()
                && !carregarOS(idsOS))) {
            limpaNota();
        }
    }

}
