package br.com.meldevia.ommegaview.controller.vendas;

import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Parcelas;
import br.com.meldevia.mkcode.models.Mdl_Col_davs;
import br.com.meldevia.mkcode.models.Mdl_Col_prestacao_dav;
import br.com.meldevia.mkcode.models.Mdl_Col_tformapagto;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.ControleValor;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Join;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.comunicacao.Tipo_Ordem;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.consultas.ConsultaPreVendaController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;

/**
 * Builds a sale from a stored pre-sale (DAV): loads its payment condition and its instalment rows
 * into the single Classe_Venda held in Nota.
 */
public class NotaConsumidorController extends Controller {

    /**
     * Set when a pre-sale has been loaded; selecionaPreVenda refuses a second load while this is
     * true.
     */
    private boolean preVendaCarregada;
    private Classe_Venda Nota = new Classe_Venda();
    
    /**
     * Looks up the payment form by code and applies it to Nota. Returns false, after showing a
     * message, when the code matches no row or any Nota setter fails; callers must stop on false.
     */
    private boolean carregaCondicaoDav(int cod_cond_pagto) {
        Dao_Select selectDav = new Dao_Select(Mdl_Tables.tformapagto);
        selectDav.addWhere(null, Mdl_Col_tformapagto.ccodformapgto, Tipo_Operacao.IGUAL, cod_cond_pagto);
        try {
            List<Model> listaSelect = selectDav.select(Mdl_Col_tformapagto.ctipformapagto);
            if (listaSelect.size() > 0) {
                if(Nota.Set_Condicao_Pagamento(cod_cond_pagto) == false){
                    MensagemConfirmacaoController.criar(getStage())
                        .showAndWait("Erro ao setar condição de pagamento na venda.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                    return false;
                }
                
                // Only forms with type 1 get zero interest and an immediate instalment calculation
                // here; other types keep whatever Nota already holds.
                if(listaSelect.get(0).getInteger(Mdl_Col_tformapagto.ctipformapagto) == 1){
                    if(Nota.Set_Juro(0.0) == false){
                        MensagemConfirmacaoController.criar(getStage())
                            .showAndWait("Erro ao setar juros.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                        return false;
                    }

                    if(Nota.Calcula_Parcelas() == false){
                        MensagemConfirmacaoController.criar(getStage())
                            .showAndWait("Erro ao calcular parcelas.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                        return false;
                    }
                }
                
            } else {
                MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Erro ao carregar DAV.\nNenhum dado retornou da busca na tabela tformapagto.", new TipoBotao[0]);
                return false;
            }
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return false;
        }
        return true;
    }
    
    /**
     * Rebuilds Nota's instalments from the prestacao_dav rows of one DAV, joined to the DAV
     * header. Returns false on a query error or a failed setter; an empty result leaves Nota
     * untouched and returns true.
     */
    private boolean carregaPrestacoesDav(int cod_dav) {
        ControleValor controleValor = new ControleValor();
        controleValor.addValue(Mdl_Tables.prestacao_dav, Mdl_Col_prestacao_dav.i_prv_numero, Mdl_Col_prestacao_dav.d_prv_vencimento, Mdl_Col_prestacao_dav.n_prv_valor, Mdl_Col_prestacao_dav.i_prv_codigo_dve);
        controleValor.addValue(Mdl_Tables.davs, Mdl_Col_davs.n_dve_valor_entrada, Mdl_Col_davs.i_dve_dias_entre_prestacoes, Mdl_Col_davs.i_dve_mesmo_dia_prestacoes, Mdl_Col_davs.d_dve_data_primeira_prestacao,
                Mdl_Col_davs.n_dve_perc_juros, Mdl_Col_davs.i_dve_tipo_juro, Mdl_Col_davs.i_dve_tipo_quebra, Mdl_Col_davs.n_dve_sub_total, Mdl_Col_davs.n_dve_acrescimo, Mdl_Col_davs.n_dve_desconto, Mdl_Col_davs.n_dve_juros, Mdl_Col_davs.d_dve_data);
        
        // Index 0 is prestacao_dav and index 1 is davs, matching the order of the addValue calls;
        // each result row is read with the same indexes.
        Dao_Select dao_Select = new Dao_Select(controleValor.get(0).getNome());
        dao_Select.addJoin(Tipo_Join.LEFT, controleValor.get(1).getNome(), new Tipo_Condicao[]{null}, new Object[]{Mdl_Col_davs.i_dve_codigo}, new Tipo_Operacao[]{Tipo_Operacao.IGUAL}, new Object[]{Mdl_Col_prestacao_dav.i_prv_codigo_dve});
        dao_Select.addWhere(null, Mdl_Col_prestacao_dav.i_prv_codigo_dve, Tipo_Operacao.IGUAL, cod_dav);
        // Ascending by instalment number so the row numbered 1 is handled first and configures
        // Nota before any row is added.
        dao_Select.addOrderBy(Mdl_Col_prestacao_dav.i_prv_numero, Tipo_Ordem.ORDEM_ASC);

        // Declared outside the loop so the value computed on the first instalment still applies to
        // every later row.
        double diferenca = 0.0;
        
        try {
            List<List<Model>> duplicatasDav = dao_Select.select(controleValor.get(0), controleValor.get(1));
            if(duplicatasDav.size() > 0){
                double somaParcelas = 0.0;
                // Total of all stored instalment values, computed before the loop so it can be
                // compared with Nota's own total once the first row is reached.
                for(List<Model> registro : duplicatasDav){
                    somaParcelas += registro.get(0).getDouble(Mdl_Col_prestacao_dav.n_prv_valor);
                }
                
                for(List<Model> registro : duplicatasDav){
                    Model duplicataDav = registro.get(0);
                    Model davs = registro.get(1);

                    // All terms are configured once, from the header columns carried on the first
                    // instalment row.
                    if(duplicataDav.getInteger(Mdl_Col_prestacao_dav.i_prv_numero) == 1){
                        // Captured before Set_Total_Parcelar replaces it, so the comparison below
                        // uses the total Nota had before the DAV was applied.
                        double totalParcelar = Nota.Get_Total_Parcelar();
                        // Interest is taken out so the sum can be compared with a total that
                        // excludes it. Example: rows summing 110.00 with 10.00 interest give
                        // 100.00.
                        somaParcelas -= davs.getDouble(Mdl_Col_davs.n_dve_juros);
                        
                        if(Nota.Zera_Prestacoes() == false){
                            MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao zerar as prestações.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                            return false;
                        }

                        if(Nota.Set_Valor_Entrada(davs.getDouble(Mdl_Col_davs.n_dve_valor_entrada)) == false){
                            MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao setar valor da entrada.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                            return false;
                        }

                        // Total to split rebuilt from the stored header: subtotal plus surcharge
                        // minus discount, e.g. 200 + 5 - 15 = 190.
                        double totalParcelarBd = davs.getDouble(Mdl_Col_davs.n_dve_sub_total) + davs.getDouble(Mdl_Col_davs.n_dve_acrescimo) - davs.getDouble(Mdl_Col_davs.n_dve_desconto);
                        if(Nota.Set_Total_Parcelar(totalParcelarBd) == false){
                            MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao setar valor total a parcelar.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                            return false;
                        }
                        
                        if(Nota.Set_Numero_Parcelas(duplicatasDav.size()) == false){
                            MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao setar o número de parcelas.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                            return false;
                        }

                        // A failure here shows a message but does not return, so loading
                        // continues.
                        if(Nota.Set_Dias(davs.getInteger(Mdl_Col_davs.i_dve_dias_entre_prestacoes)) == false){
                            MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao setar o número de dia entre as prestações.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                        }

                        // Days from the DAV date to the first due date, e.g. DAV on the 1st and
                        // first due date on the 31st of the same month gives 30.
                        int diasPrimeira = (int) ChronoUnit.DAYS.between(davs.getLocalDate(Mdl_Col_davs.d_dve_data), LocalDate.parse(duplicataDav.get(Mdl_Col_prestacao_dav.d_prv_vencimento)));

                        if(Nota.Set_Primeira(diasPrimeira) == false){
                            MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao setar dias da primeira.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                            return false;
                        }

                        if(Nota.Set_Juro(davs.getDouble(Mdl_Col_davs.n_dve_perc_juros)) == false){
                            MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao setar o juro.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                            return false;
                        }
                        
                        if(Nota.Set_Tipo_Juro(davs.getInteger(Mdl_Col_davs.i_dve_tipo_juro)) == false){
                            MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao setar o tipo de juro.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                            return false;
                        }
                        
                        if(Nota.Set_Dia_Mes(davs.getInteger(Mdl_Col_davs.i_dve_mesmo_dia_prestacoes) == 1) == false){
                            MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao setar se as prestações serão para o mesmo dia do mês.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                            return false;
                        }
                        
                        // An empty first-instalment date is skipped rather than parsed, since
                        // LocalDate.parse rejects an empty string.
                        if(davs.get(Mdl_Col_davs.d_dve_data_primeira_prestacao).isEmpty() == false && Nota.Set_Data_Primeira(LocalDate.parse(davs.get(Mdl_Col_davs.d_dve_data_primeira_prestacao))) == false){
                            MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao setar se as prestações serão para o mesmo dia dia do mês.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                            return false;
                        }

                        if(Nota.Set_Data_Emissao(Nota.Get_Data_Emissao()) == false){
                            MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao setar data de emissão.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                            return false;
                        }
                        
                        if(Nota.Set_Quebra(davs.getInteger(Mdl_Col_davs.i_dve_tipo_quebra)) == false){
                            MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao setar data de emissão.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                            return false;
                        }

                        if(Nota.Set_Valor_Entrada(Nota.Get_Valor_Entrada()) == false){
                            MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao setar data de emissão.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                            return false;
                        }

                        // Clears any instalments produced by earlier steps before recalculating.
                        if(Nota.Limpa_Prestacoes() == false){
                            MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao limpar as prestações.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                            return false;
                        }

                        if(Nota.Calcula_Parcelas() == false){
                            MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao calcular as parcelas.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                            return false;
                        }
                        
                        // Down payment removed so both sides of the comparison cover only the
                        // financed amount.
                        totalParcelar -= Nota.Get_Valor_Entrada();
                        
                        // diferenca ends up as minus the absolute gap, e.g. sum 100 and total 98
                        // gives -2. The comparison is exact on doubles, so any rounding gap counts
                        // as a difference.
                        if(somaParcelas != totalParcelar){
                            if(somaParcelas > totalParcelar){
                                diferenca = totalParcelar - somaParcelas;
                            } else {
                                diferenca = somaParcelas - totalParcelar;
                            }
                        }
                        
                        // When the DAV totals match and it was issued today, the calculated
                        // instalments are dropped so the stored ones can be added unchanged in the
                        // loop below.
                        if(diferenca == 0.0 && dataDavIgualHoje(davs) == true){
                            if(Nota.Limpa_Prestacoes() == false){
                                MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("Erro ao limpar as prestações.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                                return false;
                            }
                        }
                    }
                    
                    // Checked for every row, including the first. When it fails, the warning is
                    // shown once per instalment and the instalments calculated by Nota are kept.
                    if(diferenca == 0.0 && dataDavIgualHoje(davs) == true){
                        Grupo_Parcelas grupo_Parcelas = new Grupo_Parcelas();
                        grupo_Parcelas.Numero = duplicataDav.getInteger(Mdl_Col_prestacao_dav.i_prv_numero);
                        grupo_Parcelas.Vencimento = LocalDate.parse(duplicataDav.get(Mdl_Col_prestacao_dav.d_prv_vencimento));
                        grupo_Parcelas.Valor = duplicataDav.getDouble(Mdl_Col_prestacao_dav.n_prv_valor);

                        if(Nota.Adiciona_Prestacao(grupo_Parcelas) == false){
                            MensagemConfirmacaoController.criar(getStage())
                                .showAndWait("Erro ao adicionar prestação da Nota.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                            return false;
                        }
                    } else {
                        MensagemConfirmacaoController.criar(getStage())
                            .showAndWait("A data de emissão da nota é diferente da data de emissão do DAV.\nVerifique os valores e datas predefinidas, elas podem sofrer alterações.", new TipoBotao[0]);
                    }
                }
            }
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return false;
        }
        
        return true;
    }
    
    /**
     * Asks the user to pick a pre-sale and loads it, unless one is already loaded. A returned id
     * of zero or less is treated as no selection.
     */
    private void selecionaPreVenda(){
        if(preVendaCarregada == true){
            MensagemConfirmacaoController.criar(getStage())
                .showAndWait("Já existe uma Pré-Venda carregada.", new TipoBotao[0]);
            return;
        }
        int id_pre_venda = setTela(ConsultaPreVendaController.class, getStage(), false)
                .showAndWaitRetorno();
        if(id_pre_venda > 0){
            // If the load fails, the note is cleared so no partly applied pre-sale stays in it.
            if(carregarPreVenda(id_pre_venda) == false) {
                limpaNota();
            }
        }
    }
}
