package br.com.meldevia.ommegaview.controller.vendas;

import br.com.meldevia.classevenda.funcoes.venda.Classe_Auditoria;
import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Formas_Pagamento;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Operacao;
import br.com.meldevia.devoktef.GerenciadorTEF;
import br.com.meldevia.mkcode.models.Mdl_Col_acategoria;
import br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos;
import br.com.meldevia.mkcode.models.Mdl_Col_tabempfavorecido;
import br.com.meldevia.mkcode.models.Mdl_Col_tnaturezaoperacao;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.ControleValor;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Join;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.comunicacao.Tipo_Ordem;
import br.com.meldevia.noquery.comunicacao.Value;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Coalesce;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import java.util.List;

/**
 * Loads the sale operation settings and the payment methods for the
 * consumer invoice, and checks whether each payment method may use TEF.
 */
public class NotaConsumidorController extends Controller {

	private int     tipoPrecoOperacao = 0;
    private boolean calculaImpAproxOperacao = true;
    private boolean transacaoValidaFaturamento = true;
    private String  tipoMovimentoOperacao;
    private int     baixaEstoqueOperacao;

    private Grupo_Operacao Grupo_Operacao;
    private Classe_Venda     Nota = new Classe_Venda();
    private Classe_Auditoria Auditor = new Classe_Auditoria();

    private GerenciadorTEF gerenciador = null;
    
    
    /**
     * Loads the sale operation codOperacao from tnaturezaoperacao into Grupo_Operacao, audits it,
     * hands it to Nota and then loads the payment methods. Returns true only when every step
     * succeeds; each failure shows its own message and returns false, and a false from
     * verificaOperacao returns false without any message.
     */
    private boolean setDadosOperacao(int codOperacao) {
        if(verificaOperacao(codOperacao)) {

            Dao_Select select = new Dao_Select(Mdl_Tables.tnaturezaoperacao);
            select.addWhere(null, Mdl_Col_tnaturezaoperacao.i_tna_codigo_operacao, Tipo_Operacao.IGUAL, codOperacao);

            List<Model> listaSelect = null;
            try {
                // The trailing index comments give each column's position in the select list. The
                // reads below go by column and not by position, so changing the order does not
                // change which value lands in which field.
                listaSelect = select.select(
                    Mdl_Col_tnaturezaoperacao.i_tna_adiciona_ipi_icms,          //0
                    Mdl_Col_tnaturezaoperacao.cdesnatureza,                     //1
                    Mdl_Col_tnaturezaoperacao.ctpvnatureza,                     //2
                    Mdl_Col_tnaturezaoperacao.cexsnatureza,                     //3
                    Mdl_Col_tnaturezaoperacao.s_tna_codigo_dento_estado_cfop,   //4
                    Mdl_Col_tnaturezaoperacao.s_tna_codigo_fora_estado_cfop,    //5
                    Mdl_Col_tnaturezaoperacao.s_tna_codigo_ter_dento_estado_cfop,   //6
                    Mdl_Col_tnaturezaoperacao.s_tna_codigo_ter_fora_estado_cfop,    //7
                    Mdl_Col_tnaturezaoperacao.s_tna_codigo_st_dento_estado_cfop,    //8
                    Mdl_Col_tnaturezaoperacao.s_tna_codigo_st_fora_estado_cfop,     //9
                    Mdl_Col_tnaturezaoperacao.s_tna_codigo_st_ter_dentro_estado_cfop,   //10
                    Mdl_Col_tnaturezaoperacao.s_tna_codigo_st_ter_fora_estado_cfop,     //11
                    Mdl_Col_tnaturezaoperacao.s_tna_codigo_servico_dentro_estado_cfop,  //12
                    Mdl_Col_tnaturezaoperacao.s_tna_codigo_servico_fora_estado_cfop,    //13
                    Mdl_Col_tnaturezaoperacao.i_tna_contra_nota,                //14
                    Mdl_Col_tnaturezaoperacao.cprenatureza,                     //15
                    Mdl_Col_tnaturezaoperacao.i_tna_imposto_aprox,              //16
                    Mdl_Col_tnaturezaoperacao.ctranatureza,                     //17
                    Mdl_Col_tnaturezaoperacao.i_tna_imposto_tranferencia,       //18
                    Mdl_Col_tnaturezaoperacao.i_tna_ope_exportacao,             //19
                    Mdl_Col_tnaturezaoperacao.i_tna_troca_cst_icms_transferencia,   //20
                    Mdl_Col_tnaturezaoperacao.baixa_estoque_natureza         //21
                );

                // An unknown code yields an empty list rather than an exception, so this check is
                // what prevents get(0) from failing below.
                if(listaSelect.size() <= 0) {
                    MensagemConfirmacaoController.criar(this.getStage())
                        .showAndWait("Erro ao setar dados da operação." +
                                "\nNenhuma operação encontrada na tabela tnaturezaoperacao.");
                    return false;
                }

                // Only operations typed "S" are accepted here. The comparison is exact, with no
                // trim, unlike the "SIM" check further down.
                if(!listaSelect.get(0).get(Mdl_Col_tnaturezaoperacao.ctpvnatureza).equals("S")) {
                    MensagemConfirmacaoController.criar(this.getStage())
                        .showAndWait("Erro ao setar dados da operação.\n" +
                                "Tipo da operação diferente de VENDA." +
                                "\nVerifique a operação selecionada nos parâmetros do usuário.");
                    return false;
                }

                Grupo_Operacao.Codigo = codOperacao;
                Grupo_Operacao.Descricao = listaSelect.get(0).get(Mdl_Col_tnaturezaoperacao.cdesnatureza);
                tipoPrecoOperacao = listaSelect.get(0).getInteger(Mdl_Col_tnaturezaoperacao.cprenatureza);
                Grupo_Operacao.Calcula_imposto_tranferencia = listaSelect.get(0).getInteger(Mdl_Col_tnaturezaoperacao.i_tna_imposto_tranferencia);
                // The flag is inverted: a stored 1 turns the approximate tax calculation off, and
                // any other value, including 0, leaves it on.
                calculaImpAproxOperacao = listaSelect.get(0).getInteger(Mdl_Col_tnaturezaoperacao.i_tna_imposto_aprox) != 1;
                Grupo_Operacao.troca_cst_icms_transferencia = listaSelect.get(0).getInteger(Mdl_Col_tnaturezaoperacao.i_tna_troca_cst_icms_transferencia);
                // Trimmed before comparing, so "SIM " still counts as valid for billing. Any other
                // value turns it off.
                transacaoValidaFaturamento = listaSelect.get(0).get(Mdl_Col_tnaturezaoperacao.ctranatureza).trim().equals("SIM");
                // Tipo and Tipo_Movimento are fixed for this screen and not read from the row.
                Grupo_Operacao.Tipo = 1;
                Grupo_Operacao.Tipo_Movimento = 2;
                Grupo_Operacao.CFOP_Ind_dentro = listaSelect.get(0).get(Mdl_Col_tnaturezaoperacao.s_tna_codigo_dento_estado_cfop);
                Grupo_Operacao.CFOP_Ind_fora = listaSelect.get(0).get(Mdl_Col_tnaturezaoperacao.s_tna_codigo_fora_estado_cfop);
                Grupo_Operacao.CFOP_Adquirido_dentro = listaSelect.get(0).get(Mdl_Col_tnaturezaoperacao.s_tna_codigo_ter_dento_estado_cfop);
                Grupo_Operacao.CFOP_Adquirido_fora = listaSelect.get(0).get(Mdl_Col_tnaturezaoperacao.s_tna_codigo_ter_fora_estado_cfop);
                Grupo_Operacao.CFOP_Ind_ST_dentro = listaSelect.get(0).get(Mdl_Col_tnaturezaoperacao.s_tna_codigo_st_dento_estado_cfop);
                Grupo_Operacao.CFOP_Ind_ST_fora = listaSelect.get(0).get(Mdl_Col_tnaturezaoperacao.s_tna_codigo_st_fora_estado_cfop);
                Grupo_Operacao.CFOP_Adquirido_ST_dentro = listaSelect.get(0).get(Mdl_Col_tnaturezaoperacao.s_tna_codigo_st_ter_dentro_estado_cfop);
                Grupo_Operacao.CFOP_Adquirido_ST_fora = listaSelect.get(0).get(Mdl_Col_tnaturezaoperacao.s_tna_codigo_st_ter_fora_estado_cfop);
                Grupo_Operacao.CFOP_servico_dentro = listaSelect.get(0).get(Mdl_Col_tnaturezaoperacao.s_tna_codigo_servico_dentro_estado_cfop);
                Grupo_Operacao.CFOP_servico_fora = listaSelect.get(0).get(Mdl_Col_tnaturezaoperacao.s_tna_codigo_servico_fora_estado_cfop);
                // Inverted mapping: a stored 0 sets Adiciona_ipi_base_icms to 1, and any other
                // value sets it to 0.
                if(listaSelect.get(0).getInteger(Mdl_Col_tnaturezaoperacao.i_tna_adiciona_ipi_icms) == 0){
                    Grupo_Operacao.Adiciona_ipi_base_icms = 1;
                }else{
                     Grupo_Operacao.Adiciona_ipi_base_icms = 0;
                }
                Grupo_Operacao.Operacao_Exportacao = listaSelect.get(0).getInteger(Mdl_Col_tnaturezaoperacao.i_tna_ope_exportacao);
                tipoMovimentoOperacao = listaSelect.get(0).get(Mdl_Col_tnaturezaoperacao.cexsnatureza);
                baixaEstoqueOperacao = listaSelect.get(0).getInteger(Mdl_Col_tnaturezaoperacao.baixa_estoque_natureza);

                // The audit runs on the filled group before Nota receives it, so Nota never gets
                // an operation that failed the audit.
                if(!Auditor.Audita_Operacao(Grupo_Operacao)) {
                    MensagemConfirmacaoController.criar(this.getStage())
                            .showAndWait("Erro ao auditar dados da operaçãp." +
                                    "\nRetorno: " + Auditor.Get_Error_Code() +
                                    "\nErro: " + Auditor.Get_Error() +
                                    "\nFunçao: " + Auditor.Get_Error_Function());
                    return false;
                }

                if(!Nota.Set_Dados_Operacao(Grupo_Operacao)) {
                    MensagemConfirmacaoController.criar(this.getStage())
                            .showAndWait("Erro ao setar dados da operação." +
                                    "\nRetorno: " + Nota.Get_Error_Code() +
                                    "\nErro: " + Nota.Get_Error() +
                                    "\nFunção: " + Nota.Get_Error_Function());
                    return false;
                }

                // Payment methods load only after the operation is accepted by Nota. If they fail,
                // the method falls through to return false.
                if(setFormasPagto()) {
                    return true;
                }

            } catch (NoQueryException ex) {
                MensagemConfirmacaoController.criar(this.getStage()).showAndWait(ex);
                return false;
            }
        }
        return false;
    }

    /**
     * Loads the payment methods visible to the current company and adds each one to Nota. A method
     * whose card flag is 2 (Tipo 2) is skipped when permiteTEF rejects it. Returns false on a
     * query error, an empty result, an error while checking TEF or a method that Nota refuses.
     */
    private boolean setFormasPagto() {
        Grupo_Formas_Pagamento formaPagamento;

        ControleValor controleValor = new ControleValor();
        controleValor.addValue(Mdl_Tables.afavorecidos,
            Mdl_Col_afavorecidos.ccodigofavorecido,
            Mdl_Col_afavorecidos.cnomefavorecido,
            Mdl_Col_afavorecidos.ctef_cheque,
            Mdl_Col_afavorecidos.i_afa_detalha_forma_pgto,
            Mdl_Col_afavorecidos.i_afa_modalidade_cartao,
            Mdl_Col_afavorecidos.i_afa_num_vezes,
            Mdl_Col_afavorecidos.i_afa_dia_vencimento,
            Mdl_Col_afavorecidos.n_afa_taxa_manutencao,
            Mdl_Col_afavorecidos.s_afa_codigo_entidade,
            Mdl_Col_afavorecidos.i_afa_valor_tef,
            Mdl_Col_afavorecidos.s_afa_pasta_tef,
            Mdl_Col_afavorecidos.s_afa_pasta_backup_tef,
            Mdl_Col_afavorecidos.cbrovenda,
            Mdl_Col_afavorecidos.ccodcatefavo,
            Mdl_Col_afavorecidos.i_afa_codigo_pix);

        controleValor.addValue(Mdl_Tables.acategoria,
            Mdl_Col_acategoria.ccodigocategoria,
            Mdl_Col_acategoria.ctipocategoria);

        controleValor.addValue(Mdl_Tables.tabempfavorecido,
            Mdl_Col_tabempfavorecido.i_tmf_codigo_favo,
            Mdl_Col_tabempfavorecido.i_tmf_codigo_emp);

        // controleValor.get(t, c) means table t in the order added (0 afavorecidos, 1 acategoria,
        // 2 tabempfavorecido) and column c in the order listed for that table. For example, (0,
        // 12) is cbrovenda and (0, 13) is ccodcatefavo.
        Dao_Select selectFormasPagto = new Dao_Select(controleValor.get(0).getNome());
        // Only rows with cbrovenda = 1 are kept, and only rows whose category has type "C".
        selectFormasPagto.addWhere(null, controleValor.get(0, 12), Tipo_Operacao.IGUAL, 1);
        selectFormasPagto.addWhere(Tipo_Condicao.AND, controleValor.get(1, 1), Tipo_Operacao.IGUAL, "C");  //ctipocategoria C
        // ctef_cheque is coalesced to 0, so a null flag is not excluded. This parenthesised group,
        // closed by addFechaParanteses, repeats the same test twice.
        selectFormasPagto.addWhere(Tipo_Condicao.AND_P, Coalesce.get(controleValor.get(0, 2), 0), Tipo_Operacao.DIFERENTE, 2);
        selectFormasPagto.addWhere(Tipo_Condicao.AND, Coalesce.get(controleValor.get(0, 2), 0), Tipo_Operacao.DIFERENTE, 2);
        selectFormasPagto.addFechaParanteses();
        // The method is kept when it is linked to the logged-in company or when the link code is
        // 0. Coalescing to 0 means that methods with no tabempfavorecido row at all also pass,
        // because of the LEFT join below.
        selectFormasPagto.addWhere(Tipo_Condicao.AND_P, Coalesce.get(controleValor.get(2, 1), 0), Tipo_Operacao.IGUAL, Globais.getInteger(Glo.COD_EMPR));
        selectFormasPagto.addWhere(Tipo_Condicao.OR, Coalesce.get(controleValor.get(2, 1), 0), Tipo_Operacao.IGUAL, 0);
        selectFormasPagto.addFechaParanteses();
        selectFormasPagto.addOrderBy(Mdl_Col_afavorecidos.ccodigofavorecido, Tipo_Ordem.ORDEM_ASC);
        // The INNER join on category means that a method whose ccodcatefavo matches no acategoria
        // row is dropped.
        selectFormasPagto.addJoin(Tipo_Join.INNER, controleValor.get(1).getNome(), new Tipo_Condicao[]{null},
            new Object[]{controleValor.get(1, 0)}, new Tipo_Operacao[]{Tipo_Operacao.IGUAL}, new Object[]{controleValor.get(0, 13)});
        selectFormasPagto.addJoin(Tipo_Join.LEFT, controleValor.get(2).getNome(), new Tipo_Condicao[]{null},
            new Object[]{controleValor.get(2, 0)}, new Tipo_Operacao[]{Tipo_Operacao.IGUAL}, new Object[]{controleValor.get(0, 0)});

        List<List<Model>> listaSelect;
        try {
            // Each result row holds one Model per table, in the same order as this array. Fields
            // are read from get(0), the afavorecidos model.
            listaSelect = selectFormasPagto.select(new Value[]{controleValor.get(0), controleValor.get(1), controleValor.get(2)});
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(this.getStage()).showAndWait(ex);
            return false;
        }

        if(listaSelect.size() <= 0) {
            MensagemConfirmacaoController.criar(this.getStage())
                .showAndWait("Erro ao carregar formas de pagamento." +
                        "\nNenhum registro retornou da busca na tabela afavorecidos.", new TipoBotao[0]);
            return false;
        }

        for(List<Model> mdl_formaPagamento : listaSelect) {
            formaPagamento = new Grupo_Formas_Pagamento();
            formaPagamento.Codigo = mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.ccodigofavorecido);
            formaPagamento.Descricao = mdl_formaPagamento.get(0).get(Mdl_Col_afavorecidos.cnomefavorecido);

            // ctef_cheque values "0" and "" both map to Tipo 1, and "1" to "4" map to Tipo 2 to 5.
            // Any other value matches no case and leaves Tipo at whatever default
            // Grupo_Formas_Pagamento has.
            switch (mdl_formaPagamento.get(0).get(Mdl_Col_afavorecidos.ctef_cheque)) {
                case "0":
                    formaPagamento.Tipo = 1;
                    break;

                case "":
                    formaPagamento.Tipo = 1;
                    break;

                case "1":
                    formaPagamento.Tipo = 2;
                    break;

                case "2":
                    formaPagamento.Tipo = 3;
                    break;

                case "3":
                    formaPagamento.Tipo = 4;
                    break;

                case "4":
                    formaPagamento.Tipo = 5;
                    break;
            }

            formaPagamento.composta = mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.i_afa_detalha_forma_pgto) == 1;
            formaPagamento.Descricao_ECF = "";

            // The card mode is remapped: 0 becomes 2, 1 stays 1, 2 becomes 3, and anything else
            // becomes 0.
            if(mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.i_afa_modalidade_cartao) == 0){
                formaPagamento.Tipo_Cartao_Manual = 2;
            }else if(mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.i_afa_modalidade_cartao) == 1){
                formaPagamento.Tipo_Cartao_Manual = 1;
            }else if(mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.i_afa_modalidade_cartao) == 2){
                formaPagamento.Tipo_Cartao_Manual = 3;
            }else{
                formaPagamento.Tipo_Cartao_Manual = 0;
            }

            formaPagamento.Vezes = mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.i_afa_num_vezes);
            formaPagamento.Dias = mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.i_afa_dia_vencimento);
            formaPagamento.Taxa = mdl_formaPagamento.get(0).getDouble(Mdl_Col_afavorecidos.n_afa_taxa_manutencao);
            formaPagamento.Codigo_Entidade = mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.s_afa_codigo_entidade);
            // The stored value is shifted up by one; for example, a stored 0 becomes
            // Tipo_acrescimo_tef 1.
            formaPagamento.Tipo_acrescimo_tef = mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.i_afa_valor_tef) + 1;
            formaPagamento.Pasta_TEF = mdl_formaPagamento.get(0).get(Mdl_Col_afavorecidos.s_afa_pasta_tef);
            formaPagamento.Pasta_Backup_TEF = mdl_formaPagamento.get(0).get(Mdl_Col_afavorecidos.s_afa_pasta_backup_tef);
            formaPagamento.codigoPix = mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.i_afa_codigo_pix);

            // Only Tipo 2 methods are checked for TEF. A false result skips the method silently,
            // without adding it to Nota, and the loop moves on.
            if(formaPagamento.Tipo == 2) {
                try {
                    if(!permiteTEF(formaPagamento)) {
                        continue;
                    }
                } catch (Exception e) {
                    // The message comes from gerenciador.getErros() and not from the caught
                    // exception, so it depends on gerenciador having been set by then; the field
                    // starts out null.
                    MensagemConfirmacaoController.criar(this.getStage()).showAndWait(gerenciador.getErros(), new TipoBotao[0]);
                    return false;
                }
            }

            // Methods are added in ascending ccodigofavorecido order. The first one Nota refuses
            // stops the whole load, and the methods added before it remain in Nota.
            if(!Nota.Adiciona_Forma_Pagamento(formaPagamento)) {
                MensagemConfirmacaoController.criar(this.getStage())
                    .showAndWait("Erro ao adicionar forma de pagamento " + mdl_formaPagamento.get(0).get(Mdl_Col_afavorecidos.cnomefavorecido) +
                            ".\nRetorno: " + Nota.Get_Error_Code() +
                            "\nErro: " + Nota.Get_Error() +
                            "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);
                return false;
            }
        }

        return true;
    }
}
