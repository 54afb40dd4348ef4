package br.com.meldevia.ommegaview.controller.vendas;

import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Dados_NF;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Emissor;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Empresa;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Item;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Pagamentos;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Parcelas;
import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.mkcode.models.Mdl_Col_registrorj1;
import br.com.meldevia.mkcode.models.Mdl_Col_registrorj2;
import br.com.meldevia.mkcode.models.Mdl_Col_tseriesnf;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegacontroller.core.Aplicacao;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.CadastroClienteSimplificadoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.NfeIni;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.util.classes.MetodosBoleto;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.ommegaview.util.venda.MetodosUteisVenda;
import br.com.meldevia.utilformatavalida.Utilitarios;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;
import javafx.util.Pair;

public class NotaConsumidorController extends Controller {

    boolean imprimirRelatorioCompraParaPresente = false;
    private Grupo_Empresa Grupo_Empresa;
    private Grupo_Emissor Grupo_Emissor;
    private Grupo_Item Grupo_Item;
    private Grupo_Dados_NF Grupo_Dados_NF;
    private Classe_Venda Nota = new Classe_Venda();

    /**
     * Prints or previews every document for a finished sale: the main receipt, the gift note, the
     * non-fiscal installment receipt, then up to three configurable forms. When idDuplicado is
     * non-zero, every report uses it as id_nf instead of idAsaidas; the boleto still uses
     * idAsaidas.
     */
    private void imprimeFormularios(int idAsaidas, boolean emContigencia, int idDuplicado) {
        Map<String, Object> parametros = new HashMap<>();

        if (idDuplicado != 0) {
            parametros.put("id_nf", idDuplicado);
        } else {
            parametros.put("id_nf", idAsaidas);
        }

        String relatorio;
        // The MEI build prints a non-fiscal receipt and never reads the resumed-print option;
        // every other build prints the NFC-e DANFE.
        if (Aplicacao.getAplicacao().equals(Aplicacao.DEVOK_MEI)) {
            relatorio = "MEI-COMPROVANTE-NAO-FISCAL";
        } else {
            relatorio = "DANFE-NFCE_PADRAO";

            // Only the value "1" selects the resumed layout; any other value prints the full one.
            boolean imprimeResumido = new NfeIni().get(NfeIni.ConfigIni.tipo_impressao).equals("1");
            parametros.put("imprime_resumido", imprimeResumido);
        }

        try {
            FuncaoRelatorio funcaoRelatorio = new FuncaoRelatorio(
                    relatorio,
                    parametros,
                    getStage(),
                    emContigencia);
            // Com_Preview switches every report in this method between on-screen PDF and direct
            // printing, so all outputs follow one mode.
            if (Grupo_Emissor.Com_Preview) {
                funcaoRelatorio.visualizarPDF();
            } else {
                funcaoRelatorio.imprime(Grupo_Emissor.Impressora_Padrao);
            }

            // Nota para Presente
            if (imprimirRelatorioCompraParaPresente) {
                if (Grupo_Emissor.Com_Preview) {
                    FuncaoRelatorio.visualizarPDF(getStage(), "NOT-Compra-Para-Presente", parametros);
                } else {
                    new FuncaoRelatorio("NOT-Compra-Para-Presente", parametros, getStage()).imprime(Grupo_Emissor.Impressora_Padrao);
                }
            }

            // Condition type 2 also gets the duplicate receipt, printed with the same parameters
            // as the main document.
            if (Nota.Get_Tipo_Condicao() == 2) {
                funcaoRelatorio = new FuncaoRelatorio(
                        "REC-Comprovante-dup-nao-fiscal",
                        parametros,
                        getStage(),
                        emContigencia);
                if (Grupo_Emissor.Com_Preview) {
                    funcaoRelatorio.visualizarPDF();
                } else {
                    funcaoRelatorio.imprime(Grupo_Emissor.Impressora_Padrao);
                }
            }

            // The first form prints when its condition is 0 (always), or matches the sale's
            // condition type 1 or 2, and only when its form type is 20.
            if ((Grupo_Emissor.Condicao_Impressao == 0
                    || (Grupo_Emissor.Condicao_Impressao == 1 && Nota.Get_Tipo_Condicao() == 1)
                    || (Grupo_Emissor.Condicao_Impressao == 2 && Nota.Get_Tipo_Condicao() == 2))
                    && Grupo_Emissor.Tipo_Formulario_Impressao == 20) {

                // Form type 20 needs a report file name; an empty one only shows a warning and the
                // remaining forms still run.
                if (Grupo_Emissor.Formulario_Impressao.isEmpty()) {
                    MensagemConfirmacaoController.criar(getStage())
                            .showAndWait("Nenhum arquivo de extensão .jrxml configurado no 1º formulário.");
                } else {
                    if (Grupo_Emissor.Com_Preview) {
                        FuncaoRelatorio.visualizarPDF(getStage(), Grupo_Emissor.Formulario_Impressao, parametros);
                    } else {
                        new FuncaoRelatorio(Grupo_Emissor.Formulario_Impressao, parametros, getStage())
                                .imprime(Grupo_Emissor.Impressora_Padrao);
                    }
                }
            }

            if ((Grupo_Emissor.Condicao_Impressao_2 == 0
                    || (Grupo_Emissor.Condicao_Impressao_2 == 1 && Nota.Get_Tipo_Condicao() == 1)
                    || (Grupo_Emissor.Condicao_Impressao_2 == 2 && Nota.Get_Tipo_Condicao() == 2))
                    && Grupo_Emissor.Tipo_Formulario_Impressao_2 == 20) {

                if (Grupo_Emissor.Formulario_Impressao_2.isEmpty()) {
                    MensagemConfirmacaoController.criar(getStage())
                            .showAndWait("Nenhum arquivo de extensão .jrxml configurado no 2º formulário.");
                } else {
                    if (Grupo_Emissor.Com_Preview) {
                        FuncaoRelatorio.visualizarPDF(getStage(), Grupo_Emissor.Formulario_Impressao_2, parametros);
                    } else {
                        new FuncaoRelatorio(Grupo_Emissor.Formulario_Impressao_2, parametros, getStage())
                                .imprime(Grupo_Emissor.Impressora_Padrao_2);
                    }
                }
            }

            // Third form gate, written as the negation of the first two: it returns unless
            // Condicao_Impressao_3 is 0, or is 1 with condition type 1, or is 2 with condition
            // type 2. Because this returns, nothing after it may be added for the other forms.
            if (Grupo_Emissor.Condicao_Impressao_3 != 0
                    && (Grupo_Emissor.Condicao_Impressao_3 != 1 || Nota.Get_Tipo_Condicao() != 1)
                    && (Grupo_Emissor.Condicao_Impressao_3 != 2 || Nota.Get_Tipo_Condicao() != 2)) {
                return;
            }

            if (Grupo_Emissor.Tipo_Formulario_Impressao_3 == 20) {
                if (Grupo_Emissor.Formulario_Impressao_3.isEmpty()) {
                    MensagemConfirmacaoController.criar(getStage())
                            .showAndWait("Nenhum arquivo de extensão .jrxml configurado no 3º formulário.");
                    // Unlike the first two forms, an empty third file name ends the method here.
                    return;
                }

                if (Grupo_Emissor.Com_Preview) {
                    FuncaoRelatorio.visualizarPDF(getStage(), Grupo_Emissor.Formulario_Impressao_3, parametros);
                } else {
                    new FuncaoRelatorio(Grupo_Emissor.Formulario_Impressao_3, parametros, getStage())
                            .imprime(Grupo_Emissor.Impressora_Padrao_3);
                }

            } else if (Grupo_Emissor.Tipo_Formulario_Impressao_3 == 23 && Aplicacao.getAplicacao() != Aplicacao.DEVOK_NFCE) {
                if (MensagemConfirmacaoController.criar(stage).showAndWait("Deseja gerar boleto?", TipoBotao.SIM, TipoBotao.NAO) == TipoBotao.SIM) {
                    try {
                        MetodosBoleto.gerarBoleto(idAsaidas, getStage());
                    } catch (IndexOutOfBoundsException e) {
                    } catch (Exception ex) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                    }
                }
            }

        } catch (Exception ex) {
            System.out.println("mensagem no nota consumidor: " + ex);
            System.out.println("mensagem no nota consumidor: " + ex.getMessage());
            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.AVISO).showAndWait(ex);
        }
    }

    /**
     * The company code and sale id are concatenated straight into the SQL text, so both must be
     * integers; the NSU value comes from the database function inclui_sequencia_nsu for the
     * current company, not from Java.
     */
    private void geraNsu(int idAsaidas) {
        try (PreparedStatement statement = Conexao.get("UPDATE asaidas SET i_asa_nsu = (SELECT inclui_sequencia_nsu ("
                + Globais.getInteger(Glo.COD_EMPR) + ")) WHERE cidesaidas = " + idAsaidas);) {
            statement.execute();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    private void handleInclusaoClienteSimplificado() {
        // A value of 1 for this parameter blocks client registration for the user.
        if (Globais.getInteger(Glo.i_par_per_cad_cli) == 1) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Usuário não possui permissão para cadastrar clientes.");
        } else {
            // The dialog returns 0 when no client is saved; only a positive code is loaded into
            // the sale.
            int cod_cliente = setTela(CadastroClienteSimplificadoController.class, getStage(), false).showAndWaitRetorno(0);
            if (cod_cliente > 0) {
                setDadosCliente(cod_cliente);
            }
        }
    }

    /**
     * INSERE OS DADOS DE PAGAMENTO DA SAIDA (A2) E OS DADOS DOS REGISTROS
     * J1 E J2
     */
    private void gravar_A2_J1_J2(Model ASA) throws Exception {
        // The key is read back from the stored sale, so the sale row must already exist with its
        // NF-e key before this runs.
        String Loc_chave = SelectFactory.createSelect(Mdl_Col_asaidas.cidesaidas,
                ASA.getInteger(Mdl_Col_asaidas.cidesaidas), Mdl_Col_asaidas.s_asa_chave_nfe)
                .get(Mdl_Col_asaidas.s_asa_chave_nfe);

        // The A2 payment rows are written before the company data is checked, so a null company
        // throws only after they are inserted.
        insertA2Parte1(ASA);
        
        Grupo_Empresa LOC_Grupo_Empresa = Nota.Get_Dados_Empresa();
        if (LOC_Grupo_Empresa == null) {
            throw new RuntimeException("Grupo Empresa inválido!");
        }

        Model TSE = SelectFactory.createSelect(Mdl_Col_tseriesnf.cserserie, Grupo_Dados_NF.Codigo_Emissor,
                Mdl_Col_tseriesnf.cserserie, Mdl_Col_tseriesnf.i_tse_serie_por_modelo);

        // D when the sale has a discount, A when it has only a surcharge, empty for neither; a
        // discount wins when both are present.
        String Loc_indicador_ordem;
        if (ASA.getInteger(Mdl_Col_asaidas.cdessaidas) != 0) {
            Loc_indicador_ordem = "D";
        } else if (ASA.getInteger(Mdl_Col_asaidas.cacrsaidas) != 0) {
            Loc_indicador_ordem = "A";
        } else {
            Loc_indicador_ordem = "";
        }

        /*
         * INSERE OS DADOS DO REGISTRO J1 DA NOTA NA TABELA registrorj1
         */
        Model RJ1 = new Model(Mdl_Tables.registrorj1);

        RJ1.put(Mdl_Col_registrorj1.s_rj1_tipo, "J1");
        RJ1.put(Mdl_Col_registrorj1.s_rj1_cnpj_emissor, LOC_Grupo_Empresa.CNPJ);
        RJ1.put(Mdl_Col_registrorj1.d_rj1_data_emissao, ASA.get(Mdl_Col_asaidas.cemisaidas));
        RJ1.put(Mdl_Col_registrorj1.n_rj1_subtotal_doc, ASA.get(Mdl_Col_asaidas.cvbrsaidas));
        RJ1.put(Mdl_Col_registrorj1.n_rj1_desconto_subtotal, ASA.get(Mdl_Col_asaidas.cdessaidas));
        RJ1.put(Mdl_Col_registrorj1.s_rj1_tipo_desconto, "V");
        RJ1.put(Mdl_Col_registrorj1.n_rj1_acrescimo_subtotal, ASA.get(Mdl_Col_asaidas.cacrsaidas));
        RJ1.put(Mdl_Col_registrorj1.s_rj1_tipo_acrescimno, "V");
        RJ1.put(Mdl_Col_registrorj1.n_rj1_valo_liquido, ASA.get(Mdl_Col_asaidas.ctotsaidas));
        RJ1.put(Mdl_Col_registrorj1.s_rj1_indicador_canc, "N");
        RJ1.put(Mdl_Col_registrorj1.n_rj1_cancelamento_acrescimo, 0);
        RJ1.put(Mdl_Col_registrorj1.s_rj1_indicador_ordem, Loc_indicador_ordem);

        String nome_saidas = ASA.get(Mdl_Col_asaidas.nome_saidas);
        // The buyer name is cut to at most 40 characters; a null name throws here.
        nome_saidas = nome_saidas.substring(0, nome_saidas.length() < 40 ? nome_saidas.length() : 40);
        RJ1.put(Mdl_Col_registrorj1.s_rj1_nome_adquirente, nome_saidas);

        // Type F stores the CPF; any other person type stores the CNPJ.
        if (Nota.Get_Dados_Cliente().Tipo_Pessoa.equals("F")) {
            RJ1.put(Mdl_Col_registrorj1.s_rj1_cpf_cnpj_adquirente, Nota.Get_Dados_Cliente().CPF);
        } else {
            RJ1.put(Mdl_Col_registrorj1.s_rj1_cpf_cnpj_adquirente, Nota.Get_Dados_Cliente().CNPJ);
        }

        RJ1.put(Mdl_Col_registrorj1.i_rj1_numero_nota, ASA.get(Mdl_Col_asaidas.cnotsaidas));
        RJ1.put(Mdl_Col_registrorj1.s_rj1_serie, TSE.get(Mdl_Col_tseriesnf.i_tse_serie_por_modelo));
        RJ1.put(Mdl_Col_registrorj1.s_rj1_chave_nota, Loc_chave);
        RJ1.put(Mdl_Col_registrorj1.i_rj1_tipo_documento, 2);
        RJ1.put(Mdl_Col_registrorj1.i_rj1_codigo_tse, Grupo_Dados_NF.Codigo_Emissor);

        Dao_Insert insert = new Dao_Insert(Mdl_Tables.registrorj1);
        insert.setPrimaryKey(Mdl_Col_registrorj1.i_rj1_codigo);
        insert.insert(RJ1);

        String loc_Tipo_Tributacao, loc_totalizador_parcial;
        double loc_Aliquota;

        for (Grupo_Item grupo_item : Nota.Get_Itens_Queue()) {
            // This uses the Grupo_Empresa field, while J1 uses the company returned by the sale,
            // so both must refer to the same company.
            Pair<String, Double> tipoTributacao = MetodosUteisVenda.getTipoTributacao(Grupo_Empresa, grupo_item);
            loc_Tipo_Tributacao = tipoTributacao.getKey();
            loc_Aliquota = tipoTributacao.getValue();

            if (loc_Tipo_Tributacao.equals("T") || loc_Tipo_Tributacao.equals("S")) {
                // The tax code read here is discarded; only the query runs.
                SelectFactory.createSelect(Mdl_Col_aprodutos.ccodproduto, grupo_item.ID_Produto,
                        Mdl_Col_aprodutos.ctriproduto)
                        .getInteger(Mdl_Col_aprodutos.ctriproduto);
                // T and S totalizers append the rate in hundredths with four digits, e.g. T at
                // 18.0 becomes T1800 and S at 5.5 becomes S0550. The int conversion truncates, so
                // 7.005 stored as 7.00499 gives 0700.
                loc_totalizador_parcial = loc_Tipo_Tributacao + String.format("%04d",
                        Double.valueOf(loc_Aliquota * 100).intValue());
            } else {
                loc_totalizador_parcial = loc_Tipo_Tributacao;
            }

            /*
             * INSERE O ITEM NA TABELA registrorj2
             */
            Model RJ2 = new Model(Mdl_Tables.registrorj2);

            RJ2.put(Mdl_Col_registrorj2.s_rj2_tipo, "J2");
            RJ2.put(Mdl_Col_registrorj2.s_rj2_cnpj_emissor, Grupo_Empresa.CNPJ);
            RJ2.put(Mdl_Col_registrorj2.d_rj2_data_emissao, ASA.get(Mdl_Col_asaidas.cemisaidas));
            RJ2.put(Mdl_Col_registrorj2.i_rj2_numero_item, grupo_item.Numero);
            RJ2.put(Mdl_Col_registrorj2.s_rj2_codigo_produto, grupo_item.Codigo);
            // The description is cut to 100 characters to fit the J2 record.
            RJ2.put(Mdl_Col_registrorj2.s_rj2_descricao,
                    grupo_item.Descricao.length() > 100 ? grupo_item.Descricao.substring(0, 100) : grupo_item.Descricao);
            RJ2.put(Mdl_Col_registrorj2.n_rj2_quantidade, grupo_item.Quantidade);
            RJ2.put(Mdl_Col_registrorj2.s_rj2_unidade, grupo_item.Unidade);
            RJ2.put(Mdl_Col_registrorj2.n_rj2_valor_unitario, grupo_item.Unitario);
            RJ2.put(Mdl_Col_registrorj2.n_rj2_desconto_item, grupo_item.Desconto);
            RJ2.put(Mdl_Col_registrorj2.n_rj2_acrescimo_item, grupo_item.Acrescimo);
            RJ2.put(Mdl_Col_registrorj2.n_rj2_valor_total_liquido, grupo_item.Subtotal_Item);
            RJ2.put(Mdl_Col_registrorj2.s_rj2_totalizador_parcial, loc_totalizador_parcial);
            // J2 always declares three decimal places for quantity and two for unit price.
            RJ2.put(Mdl_Col_registrorj2.i_rj2_casas_quantidade, 3);
            RJ2.put(Mdl_Col_registrorj2.i_rj2_casas_valor_unitario, 2);
            RJ2.put(Mdl_Col_registrorj2.i_rj2_numero_nota, ASA.get(Mdl_Col_asaidas.cnotsaidas));
            RJ2.put(Mdl_Col_registrorj2.s_rj2_serie, TSE.get(Mdl_Col_tseriesnf.i_tse_serie_por_modelo));
            RJ2.put(Mdl_Col_registrorj2.s_rj2_chave_nota, Loc_chave);
            RJ2.put(Mdl_Col_registrorj2.i_rj2_tipo_documento, 2);
            RJ2.put(Mdl_Col_registrorj2.i_rj2_codigo_tse, Grupo_Dados_NF.Codigo_Emissor);
            RJ2.put(Mdl_Col_registrorj2.i_rj2_cod_produto, grupo_item.ID_Produto);

            insert = new Dao_Insert(Mdl_Tables.registrorj2);
            insert.setPrimaryKey(Mdl_Col_registrorj2.i_rj2_codigo);
            insert.insert(RJ2);
        }
    }

    /**
     * INSERE A2 PARTE 1: SEM PAGAMENTOS, GRAVA "A Prazo" COM A SOMA DAS
     * PARCELAS; SENÃO, GRAVA UM REGISTRO POR PAGAMENTO PELO A2 PARTE 2.
     */
    private void insertA2Parte1(Model ASA) throws Exception {
        // With no payments recorded, the installments are summed, rounded to 4 decimals at each
        // step, and saved as a single "A Prazo" entry; with no installments either, that entry is
        // 0.
        if (Nota.Get_Pagamento_Queue().isEmpty()) {
            double valor = 0;
            for (Grupo_Parcelas l : Nota.Get_Parcelas_Queue()) {
                valor = Utilitarios.round((valor + l.Valor), 4);
            }
            insertA2Parte2(ASA, "A Prazo", valor);
        } else {
            // Otherwise each payment gets its own entry with its description and value, and
            // installments are not used.
            for (Grupo_Pagamentos l : Nota.Get_Pagamento_Queue()) {
                insertA2Parte2(ASA, l.Descricao_Forma, l.Valor);
            }
        }
    }
}
