package br.com.meldevia.ommegaview.controller.vendas;

import br.com.meldevia.classevenda.funcoes.venda.Classe_Auditoria;
import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Emissor;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Entidades;
import br.com.meldevia.mkcode.models.Mdl_Col_tbanco;
import br.com.meldevia.mkcode.models.Mdl_Col_toperacaousuario;
import br.com.meldevia.mkcode.models.Mdl_Col_tseriesnf;
import br.com.meldevia.mkcode.models.Mdl_Col_tserieusuarios;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegacontroller.core.Aplicacao;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import java.util.List;

public class NotaConsumidorController extends Controller {

    private int baixaEstoqueSerie;
    private Grupo_Emissor Grupo_Emissor;
    
    private Classe_Venda Nota = new Classe_Venda();
    private Classe_Auditoria Auditor = new Classe_Auditoria();
    
    /**
     * Returns true only when the series is non-zero and linked to the current operator in
     * tserieusuarios; every false return has already shown the user a message.
     */
    private boolean verificaEmissor(int codSerie) {
        
        // Zero means no series was configured, so the database lookup is skipped.
        if (codSerie == 0) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Série não cadastrada.\nConfigure nos parâmetros do usuário para efetuar esse processo.", new TipoBotao[0]);

            return false;
        }

        Dao_Select selectEmissor = new Dao_Select(Mdl_Tables.tserieusuarios);
        selectEmissor.addWhere(null, Mdl_Col_tserieusuarios.cod_ser_usu, Tipo_Operacao.IGUAL, codSerie);
        selectEmissor.addWhere(Tipo_Condicao.AND, Mdl_Col_tserieusuarios.cod_usu_usu, Tipo_Operacao.IGUAL, Globais.getInteger(Glo.OPERADOR));

        try {
            List<Model> listaSelect = selectEmissor.select(new Mdl_Col[]{Mdl_Col_tserieusuarios.ide_ser_usu});

            if (listaSelect.size() > 0) {
                return true;
            }

            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Série não permitida para o usuário.\nConfigure nos parâmetros do usuário para efetuar esse processo.", new TipoBotao[0]);

            return false;
            
        } catch (NoQueryException ex) {

            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            
        }
        
        // Reached only after a query failure has been shown to the user.
        return false;

    }
    
    /**
     * Loads the operator's default NFCe series into Grupo_Emissor and passes it to Nota; returns
     * true only if the permission check, company match, audit and Nota all succeed.
     */
    private boolean setDadosEmissor() {

        int codEmissor;
        
        codEmissor = Globais.getInteger(Glo.i_par_emissor_padrao_nfce);

        if (verificaEmissor(codEmissor)) {

            Dao_Select selectEmissor = new Dao_Select(Mdl_Tables.tseriesnf);
            selectEmissor.addWhere(null, Mdl_Col_tseriesnf.cserserie, Tipo_Operacao.IGUAL, codEmissor);

            try {
                List<Model> listaSelect = selectEmissor.select(new Mdl_Col[]{Mdl_Col_tseriesnf.cserserie, Mdl_Col_tseriesnf.i_tse_nf_eletronica,
                    Mdl_Col_tseriesnf.cbaiserie, Mdl_Col_tseriesnf.cempserie, Mdl_Col_tseriesnf.i_tse_imprime_cupom_adicional,
                    Mdl_Col_tseriesnf.i_tse_cond_impressao, Mdl_Col_tseriesnf.cforserie, Mdl_Col_tseriesnf.s_tse_1report_manager,
                    Mdl_Col_tseriesnf.s_tse_imp_padrao_report1, Mdl_Col_tseriesnf.i_tse_cond_impressao_2, Mdl_Col_tseriesnf.cfor2serie,
                    Mdl_Col_tseriesnf.s_tse_2report_manager, Mdl_Col_tseriesnf.s_tse_imp_padrao_report2, Mdl_Col_tseriesnf.i_tse_cond_impressao_3,
                    Mdl_Col_tseriesnf.cfor3serie, Mdl_Col_tseriesnf.s_tse_3report_manager, Mdl_Col_tseriesnf.s_tse_imp_padrao_report3});

                // Only the first row is used, since the series code is the filter.
                if (listaSelect.size() > 0) {

                    Model model_tseriesnf = listaSelect.get(0);

                    // The series must belong to the company currently in use; otherwise the
                    // emission group is left unconfigured and the caller gets false.
                    if (model_tseriesnf.getInteger(Mdl_Col_tseriesnf.cempserie) != Globais.getInteger(Glo.COD_EMPR)) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao auditar dados do emissor.\n"
                                + "Emissor padrão de NFCe do usuário não pertence a empresa utilizada.", new TipoBotao[0]);
                        return false;
                    }

                    // Grupo_Emissor is never assigned in this class, so these field writes rely on
                    // it having been set before this method runs.
                    Grupo_Emissor.Codigo = codEmissor;
                    // Kept in the controller rather than in Grupo_Emissor.
                    baixaEstoqueSerie = model_tseriesnf.getInteger(Mdl_Col_tseriesnf.cbaiserie);

                    // Type 11 is set when the series is flagged electronic with value 2, or
                    // unconditionally when running as the DEVOK_MEI application; in every other
                    // case Tipo keeps whatever value it already held.
                    if (model_tseriesnf.getInteger(Mdl_Col_tseriesnf.i_tse_nf_eletronica) == 2
                            || Aplicacao.getAplicacao() == Aplicacao.DEVOK_MEI) {
                        Grupo_Emissor.Tipo = 11;
                    }

                    // Only the value 1 enables the additional printed coupon; any other value
                    // disables it.
                    Grupo_Emissor.Com_Preview = model_tseriesnf.getInteger(Mdl_Col_tseriesnf.i_tse_imprime_cupom_adicional) == 1;

                    Grupo_Emissor.Tipo_Formulario_Impressao = model_tseriesnf.getInteger(Mdl_Col_tseriesnf.cforserie);
                    Grupo_Emissor.Tipo_Formulario_Impressao_2 = model_tseriesnf.getInteger(Mdl_Col_tseriesnf.cfor2serie);
                    Grupo_Emissor.Tipo_Formulario_Impressao_3 = model_tseriesnf.getInteger(Mdl_Col_tseriesnf.cfor3serie);

                    Grupo_Emissor.Condicao_Impressao = model_tseriesnf.getInteger(Mdl_Col_tseriesnf.i_tse_cond_impressao);
                    Grupo_Emissor.Condicao_Impressao_2 = model_tseriesnf.getInteger(Mdl_Col_tseriesnf.i_tse_cond_impressao_2);
                    Grupo_Emissor.Condicao_Impressao_3 = model_tseriesnf.getInteger(Mdl_Col_tseriesnf.i_tse_cond_impressao_3);

                    // The report names and printer names are trimmed because they are stored
                    // padded; a null column value here would throw rather than be reported in a
                    // dialog.
                    Grupo_Emissor.Formulario_Impressao = model_tseriesnf.get(Mdl_Col_tseriesnf.s_tse_1report_manager).trim();
                    Grupo_Emissor.Formulario_Impressao_2 = model_tseriesnf.get(Mdl_Col_tseriesnf.s_tse_2report_manager).trim();
                    Grupo_Emissor.Formulario_Impressao_3 = model_tseriesnf.get(Mdl_Col_tseriesnf.s_tse_3report_manager).trim();

                    Grupo_Emissor.Impressora_Padrao = model_tseriesnf.get(Mdl_Col_tseriesnf.s_tse_imp_padrao_report1).trim();
                    Grupo_Emissor.Impressora_Padrao_2 = model_tseriesnf.get(Mdl_Col_tseriesnf.s_tse_imp_padrao_report2).trim();
                    Grupo_Emissor.Impressora_Padrao_3 = model_tseriesnf.get(Mdl_Col_tseriesnf.s_tse_imp_padrao_report3).trim();

                    // The emitter group is audited before it is handed to Nota, so
                    // Set_Dados_Emissor only ever receives a group that passed Audita_Emissor.
                    if (!Auditor.Audita_Emissor(Grupo_Emissor)) {

                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao auditar dados do emissor.\n"
                                + "Retorno: " + Auditor.Get_Error_Code()
                                + "\nErro: " + Auditor.Get_Error()
                                + "\nFunçao: " + Auditor.Get_Error_Function(), new TipoBotao[0]);

                        return false;

                    }

                    if (Nota.Set_Dados_Emissor(Grupo_Emissor) == false) {

                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar dados do emissor.\n"
                                + "Retorno: " + Nota.Get_Error_Code()
                                + "\nErro: " + Nota.Get_Error()
                                + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);

                        return false;

                    }

                    return true;

                } else {

                    // This path falls through to the final return false after showing the message.
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar emissor.\n"
                            + "Nenhum emissor encontrado na tabela tseriesnf.", new TipoBotao[0]);

                }
                
            } catch (NoQueryException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return false;
            }
            
        }

        return false;

    }
    
    /**
     * Registers every row of tbanco as an entity on Nota; an empty table is treated as an error,
     * and the first entity Nota rejects stops the loop, so earlier entities stay added.
     */
    private boolean setEntidade() {
        
        Dao_Select selectEntidade = new Dao_Select(Mdl_Tables.tbanco);
        
        // Stays null only when the query throws, and that path returns before the size check.
        List<Model> listaSelect = null;
        try {
            listaSelect = selectEntidade.select(new Mdl_Col[]{
                Mdl_Col_tbanco.ccodbanco,
                Mdl_Col_tbanco.cnombanco,
                Mdl_Col_tbanco.ctipentidade
            });
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return false;
        }

        if (listaSelect.size() > 0) {
            
            Grupo_Entidades Grupo_Entidades;

            for (Model banco : listaSelect) {

                // A fresh group per row, so each call to Adiciona_Entidade gets its own object.
                Grupo_Entidades = new Grupo_Entidades();

                Grupo_Entidades.Codigo = banco.getInteger(Mdl_Col_tbanco.ccodbanco);
                Grupo_Entidades.Nome = banco.get(Mdl_Col_tbanco.cnombanco);
                // The entity type stored in tbanco is shifted up by one before being passed on, so
                // a stored 0 becomes type 1.
                Grupo_Entidades.Tipo = banco.getInteger(Mdl_Col_tbanco.ctipentidade) + 1;

                if (!Nota.Adiciona_Entidade(Grupo_Entidades)) {

                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao adicionar entidade.\n"
                            + "Retorno: " + Nota.Get_Error_Code()
                            + "\nErro: " + Nota.Get_Error()
                            + "\nFunção: " + Nota.Get_Error_Function(), new TipoBotao[0]);

                    return false;

                }
                
            }

        } else {

            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar entidades.\n"
                    + "Nenhuma entidade encontrada na "
                    + "tabela tbanco.", new TipoBotao[0]);

            return false;

        }

        return true;

    }
    
    /**
     * Same pattern as verificaEmissor, applied to the operator's default operation: zero is
     * rejected without querying, and the operation must be linked to the current operator in
     * toperacaousuario.
     */
    private boolean verificaOperacao(int codOperacao) {

        if (codOperacao == 0) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Operação padrão não cadastrada.\nConfigure nos parâmetros do usuário para efetuar esse processo.", new TipoBotao[0]);
            return false;
        }

        Dao_Select selectOperacaoUsuario = new Dao_Select(Mdl_Tables.toperacaousuario);
        // The operator is matched on i_top_codigo_par, the column this table uses for the user.
        selectOperacaoUsuario.addWhere(null, Mdl_Col_toperacaousuario.i_top_codigo_operacao_tna, Tipo_Operacao.IGUAL, codOperacao);
        selectOperacaoUsuario.addWhere(Tipo_Condicao.AND, Mdl_Col_toperacaousuario.i_top_codigo_par, Tipo_Operacao.IGUAL, Globais.getInteger(Glo.OPERADOR));

        try {
            List<Model> listaSelect = selectOperacaoUsuario.select(new Mdl_Col[]{Mdl_Col_toperacaousuario.i_top_codigo_operacao_tna});

            if (listaSelect.size() > 0) {
                return true;
            }

            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Operação não permitida para o usuário.\nConfigure nos parâmetros do usuário para efetuar esse processo.", new TipoBotao[0]);

            return false;
            
        } catch (NoQueryException ex) {

            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);

            return false;
            
        }

    }

}
