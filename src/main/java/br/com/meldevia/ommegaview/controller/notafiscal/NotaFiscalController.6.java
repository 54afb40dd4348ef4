package br.com.meldevia.ommegaview.controller.notafiscal;

import br.com.meldevia.devoktef.GerenciadorTEF;
import br.com.meldevia.devoktef.transacao.StatusTransacao;
import br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos;
import br.com.meldevia.mkcode.models.Mdl_Col_ahcontas;
import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.mkcode.models.Mdl_Col_tnota_pedido;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegautil.NumeroPaleativo;
import br.com.meldevia.ommegautil.documento.Cnpj;
import br.com.meldevia.ommegautil.documento.Uf;
import br.com.meldevia.ommegavenda.Venda2Global;
import br.com.meldevia.ommegavenda.venda.estruturas.Grupo_Pagamentos;
import br.com.meldevia.ommegavenda.venda.estruturas.Grupo_Parcelas;
import br.com.meldevia.ommegavenda.venda.estruturas.operacao.TipoOperacao;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.exception.OmmegaViewException;
import br.com.meldevia.sefazintegradorommega.main.SefazIntegradorOmmega;
import br.com.meldevia.sefazommega.json.RetornoJson;
import br.com.meldevia.sefazommega.models.TipoResposta;
import br.com.meldevia.sefazommega.util.SefazUtil;

import com.fincatto.documentofiscal.DFAmbiente;
import com.fincatto.documentofiscal.nfe400.classes.lote.envio.NFLoteIndicadorProcessamento;

import io.sentry.Sentry;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;

public class NotaFiscalController extends Controller {

    private Venda2Global Venda;
    private GerenciadorTEF gerenciador = null;
    private HashMap<Integer, String> pedidosCargaMultipla = null; //Pedidos que estao sendo usados em faturamento multiplo
    private Map<Grupo_Pagamentos, Integer> numerosValeCompra = new HashMap<>(); //Map<Grupo_Pagamentos, Idhistorico>
    private boolean cargaPedido; //indica se a venda esta sendo faturada a partir de um pedido (faturamento de pedido)
    private int codPedido; //indica o codigo do pedido que esta sendo usado para faturar a nota (faturamento de pedido)
    private int seqTransacaoFin = 0; //Código para agrupar uma transação financeira

    private NumeroPaleativo custoNota = new NumeroPaleativo(0.0);
    private NumeroPaleativo totalNacional = new NumeroPaleativo(0.0);
    private NumeroPaleativo totalImportadoDireto = new NumeroPaleativo(0.0);
    private NumeroPaleativo totalImportado = new NumeroPaleativo(0.0);
    private NumeroPaleativo baseIsenta = new NumeroPaleativo(0.0);
    private NumeroPaleativo baseIcmsDestaque = new NumeroPaleativo(0.0);
    private NumeroPaleativo icmsDestaque = new NumeroPaleativo(0.0);
    private NumeroPaleativo baseStDestaque = new NumeroPaleativo(0.0);
    private NumeroPaleativo stDestaque = new NumeroPaleativo(0.0);
    private NumeroPaleativo valorIITotal = new NumeroPaleativo(0.0);
    private NumeroPaleativo valorBaseIITotal = new NumeroPaleativo(0.0);
    private NumeroPaleativo valorFunRuralTotal = new NumeroPaleativo(0.0);

    private Model asaidas = new Model();

    private void salvaVenda() {
        if (!verificaCampos()) {
            return;
        }

        int pk = 0;

        try {
            Conexao.conectar();
            Conexao.begin();

            pk = insertAsaidas();

            // Marca pedido como faturado
            if (cargaPedido) {
                // A null map means single-order billing using codPedido; a non-null but empty map
                // links no order at all.
                if (pedidosCargaMultipla == null) {
                    Dao_Insert dao_insert_tnotapedido = new Dao_Insert(Mdl_Tables.tnota_pedido);
                    dao_insert_tnotapedido.setPrimaryKey(Mdl_Col_tnota_pedido.i_tnp_codigo);
                    Model tnota_pedido = new Model(Mdl_Tables.tnota_pedido);
                    tnota_pedido.put(Mdl_Col_tnota_pedido.i_tnp_asaidas, pk);
                    tnota_pedido.put(Mdl_Col_tnota_pedido.i_tnp_pedido, codPedido);
                    dao_insert_tnotapedido.insert(tnota_pedido);
                } else if (pedidosCargaMultipla.size() > 0) {
                    for (Integer idPedido : pedidosCargaMultipla.keySet()) {
                        Dao_Insert dao_insert_tnotapedido = new Dao_Insert(Mdl_Tables.tnota_pedido);
                        dao_insert_tnotapedido.setPrimaryKey(Mdl_Col_tnota_pedido.i_tnp_codigo);
                        Model tnota_pedido = new Model(Mdl_Tables.tnota_pedido);
                        tnota_pedido.put(Mdl_Col_tnota_pedido.i_tnp_asaidas, pk);
                        tnota_pedido.put(Mdl_Col_tnota_pedido.i_tnp_pedido, idPedido);
                        try {
                            dao_insert_tnotapedido.insert(tnota_pedido);
                        } catch (NoQueryException ex) {
                            // A failed link for one of several orders rolls back the whole sale
                            // and returns without reaching the TEF handling below, so pending TEF
                            // transactions are neither confirmed nor cancelled on this path.
                            Conexao.rollback();
                            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO.getMensagem() + " (3), ", ex);
                            return;
                        }
                    }
                }
            }

            System.out.println("IF_UPDATE_1");
            // Verifica se tem vale compras selecionado para atualizar os dados da ahcontas
            if (!numerosValeCompra.isEmpty()) {
                // Each selected vale compra row is tied to this sale and transaction group and
                // marked with control 2; the map key is not used here, only the idhistorico
                // values.
                for (int numeroValeCompra : numerosValeCompra.values()) {
                    String query = "UPDATE ahcontas SET cidesaivenhist = ?, cod_cli_his = ?, i_ahc_ide_transacao_fin = ?, i_ahc_contr_vale_compra = 2 WHERE idhistorico = ?;";
                    PreparedStatement update = Conexao.getConnection().prepareStatement(query);
                    int i = 1;
                    update.setInt(i++, pk);
                    update.setInt(i++, Venda.getCliente().getCodigo());
                    update.setInt(i++, seqTransacaoFin);
                    update.setInt(i++, numeroValeCompra);
                    System.out.println("UPDATE_AHCONTAS1");
                    OmmegaLog.sql(update);
                    update.execute();
                }
            }

            insertAhistorico(pk);

            // The totals are written after insertAhistorico, so they hold whatever values the
            // accumulator fields have by then.
            Dao_Update update_asaidas = new Dao_Update(Mdl_Tables.asaidas);
            update_asaidas.addWhere(null, Mdl_Col_asaidas.cidesaidas, Tipo_Operacao.IGUAL, pk);
            // icmsDestaque is recomputed from the base and the Simples rate, rounded to 2
            // decimals; for example a base of 1000.00 at rate 2.5 gives 25.00. It must be set
            // before the update below that stores it.
            icmsDestaque = new NumeroPaleativo(baseIcmsDestaque.multiplicar(Globais.getDouble(Glo.n_tem_aliquota_simples)).dividir(100d).toDouble(2));
            update_asaidas.update(
                    new Mdl_Col[]{
                        Mdl_Col_asaidas.ccussaidas,
                        Mdl_Col_asaidas.n_asa_total_nacional,
                        Mdl_Col_asaidas.n_asa_total_importado_direto,
                        Mdl_Col_asaidas.n_asa_total_importado,
                        Mdl_Col_asaidas.cbissaidas,
                        Mdl_Col_asaidas.n_asa_base_icms_destaque,
                        Mdl_Col_asaidas.n_asa_icms_destaque,
                        Mdl_Col_asaidas.n_asa_base_st_destaque,
                        Mdl_Col_asaidas.n_asa_st_destaque,
                        Mdl_Col_asaidas.n_asa_valor_ii,
                        Mdl_Col_asaidas.n_asa_base_ii,
                        Mdl_Col_asaidas.n_asa_valor_fun_rural
                    },
                    new Object[]{
                        custoNota,
                        totalNacional,
                        totalImportadoDireto,
                        totalImportado,
                        baseIsenta,
                        baseIcmsDestaque,
                        icmsDestaque,
                        baseStDestaque,
                        stDestaque,
                        valorIITotal,
                        valorBaseIITotal,
                        valorFunRuralTotal
                    });

            // Para cada cobrança da venda atual
            if (Venda.getOperacao().getTipo() != TipoOperacao.ENTREGA_VENDA_FUTURA) {
                for (Grupo_Pagamentos grupo_pagamentos : Venda.Get_Pagamento_Queue()) {

                    // Groups with parcels get one ahcontas row per parcel; groups without parcels
                    // are either a customer credit or a single entry for the full group value.
                    if (grupo_pagamentos.Parcelas.Get_Parcelas_Queue().size() > 0) {

                        // Groups with Sinal_OS equal to 1 create no ahcontas rows, both here and
                        // in the single-entry branch below.
                        if (grupo_pagamentos.Sinal_OS != 1) {

                            // Para cada Parcela dentro da cobrança da venda atual
                            for (Grupo_Parcelas Grupo_Parcelas : grupo_pagamentos.Parcelas.Get_Parcelas_Queue()) {

                                int codigoCategoria = getValorTabelaAfavorecido(Mdl_Col_afavorecidos.ccodcatefavo, grupo_pagamentos.Codigo_Forma).getInteger(Mdl_Col_afavorecidos.ccodcatefavo);

                                // Cria uma nova parcela
                                Model ahcontas = insertAhcontas(asaidas, pk, seqTransacaoFin, codigoCategoria, Grupo_Parcelas.Valor_Parcela.toDouble(), Grupo_Parcelas, grupo_pagamentos.Codigo_Forma);
                                ahcontas.put(Mdl_Col_ahcontas.cdocumentohistorico, Grupo_Parcelas.Documento);

                                ahcontas.put(Mdl_Col_ahcontas.cdataprehistorico, Grupo_Parcelas.Vencimento);
                                // A bank code of zero or less is stored as an empty string;
                                // otherwise it is zero-padded to three digits, so 1 becomes "001".
                                if (Grupo_Parcelas.Entidade <= 0) {
                                    ahcontas.put(Mdl_Col_ahcontas.cbanhis, "");
                                } else {
                                    ahcontas.put(Mdl_Col_ahcontas.cbanhis, String.format("%03d", Grupo_Parcelas.Entidade));
                                }
                                ahcontas.put(Mdl_Col_ahcontas.s_ahc_numero_conta_banco, Grupo_Parcelas.Conta);
                                ahcontas.put(Mdl_Col_ahcontas.s_ahc_agencia, Grupo_Parcelas.Agencia);
                                // The parcel note is appended to whatever note insertAhcontas
                                // already set, separated by " - ".
                                ahcontas.put(Mdl_Col_ahcontas.cobservacaohistorico, ahcontas.get(Mdl_Col_ahcontas.cobservacaohistorico) + " - "+ Grupo_Parcelas.Observacao);

                                Dao_Insert daoInsertAhcontas = new Dao_Insert(Mdl_Tables.ahcontas);
                                daoInsertAhcontas.setPrimaryKey(Mdl_Col_ahcontas.idhistorico);
                                daoInsertAhcontas.insert(ahcontas);
                            }
                        }
                    } else {
                        if (grupo_pagamentos.ID_Credito > 0) {
                            // Seleciona credito escolhido para a parcela
                            Dao_Select dao_select_credito = new Dao_Select(Mdl_Tables.ahcontas);
                            dao_select_credito.addWhere(null, Mdl_Col_ahcontas.idhistorico, Tipo_Operacao.IGUAL, grupo_pagamentos.ID_Credito);
                            List<Model> lista_select_credito = dao_select_credito.select();

                            if (lista_select_credito.size() > 0) {
                                Model creditoSelecionado = lista_select_credito.get(0);
                                Dao_Update dao_update_credito = new Dao_Update(Mdl_Tables.ahcontas);
                                dao_update_credito.addWhere(null, Mdl_Col_ahcontas.idhistorico, Tipo_Operacao.IGUAL, grupo_pagamentos.ID_Credito);

                                // Se o valor do credito for o mesmo da parcela, o credito será baixado
                                if (((Object) grupo_pagamentos.Valor).equals(new NumeroPaleativo(lista_select_credito.get(0).getDouble(Mdl_Col_ahcontas.cvalorcreditohistorico)))) {
                                    System.out.println("UPDATE_AHCONTAS2");
                                    dao_update_credito.update(
                                            new Mdl_Col[]{
                                                Mdl_Col_ahcontas.cidesaivenhist,
                                                Mdl_Col_ahcontas.i_ahc_ide_transacao_fin,
                                                Mdl_Col_ahcontas.i_ahc_controle_credito
                                            },
                                            new Object[]{
                                                pk,
                                                seqTransacaoFin,
                                                2
                                            }
                                    );
                                } else {

                                    // Seta o valor credito com o valor atual - o valor do credito
                                    NumeroPaleativo valorCreditoNovo = new NumeroPaleativo(lista_select_credito.get(0).getDouble(Mdl_Col_ahcontas.cvalorcreditohistorico)).subtrair(grupo_pagamentos.Valor);

                                    // Atualiza credito com o valor usado na venda
                                    System.out.println("UPDATE_AHCONTAS3");
                                    // The original row is rewritten to hold only the used amount
                                    // and is linked to this sale, so the used part and the
                                    // remainder are kept as two separate rows.
                                    dao_update_credito.update(
                                            new Mdl_Col[]{
                                                Mdl_Col_ahcontas.cidesaivenhist,
                                                Mdl_Col_ahcontas.i_ahc_ide_transacao_fin,
                                                Mdl_Col_ahcontas.cvalorcreditohistorico,
                                                Mdl_Col_ahcontas.i_ahc_controle_credito
                                            },
                                            new Object[]{
                                                pk,
                                                seqTransacaoFin,
                                                grupo_pagamentos.Valor,
                                                2
                                            }
                                    );

                                    // The remainder is inserted as a new open credit row with
                                    // control 1 and no linked sale; it reuses the selected model,
                                    // so the insert relies on the Dao_Insert primary key setting
                                    // for its new idhistorico.
                                    creditoSelecionado.put(Mdl_Col_ahcontas.cvalorcreditohistorico, valorCreditoNovo);
                                    creditoSelecionado.put(Mdl_Col_ahcontas.i_ahc_controle_credito, 1);
                                    creditoSelecionado.put(Mdl_Col_ahcontas.cidesaivenhist, 0);

                                    // Insere o credito restante
                                    Dao_Insert insertCredito = new Dao_Insert(Mdl_Tables.ahcontas);
                                    insertCredito.setPrimaryKey(Mdl_Col_ahcontas.idhistorico);
                                    insertCredito.insert(creditoSelecionado);
                                }
                            } else {
                                // A credit id that matches no row aborts the whole save through
                                // the outer catch and rollback.
                                throw new NoQueryException("Erro ao selecionar credito cliente, nenhum registro encontrado.");
                            }
                        } else {
                            // Vale compra groups are skipped here because their rows were already
                            // updated above rather than inserted.
                            if (grupo_pagamentos.Sinal_OS != 1 && !grupo_pagamentos.valeCompra) {
                                int codigoCategoria = getValorTabelaAfavorecido(Mdl_Col_afavorecidos.ccodcatefavo, grupo_pagamentos.Codigo_Forma).getInteger(Mdl_Col_afavorecidos.ccodcatefavo);

                                Model ahcontas = insertAhcontas(asaidas, pk, seqTransacaoFin, codigoCategoria, grupo_pagamentos.Valor.toDouble(), null, grupo_pagamentos.Codigo_Forma);
                                // TEF data is only attached when the group has an NSU.
                                if (!grupo_pagamentos.nsu_tef.isEmpty()) {
                                    setAhcontasTEF(ahcontas, grupo_pagamentos);
                                }

                                Dao_Insert daoInsertAhcontas = new Dao_Insert(Mdl_Tables.ahcontas);
                                daoInsertAhcontas.setPrimaryKey(Mdl_Col_ahcontas.idhistorico);
                                daoInsertAhcontas.insert(ahcontas);
                            }
                        }
                    }
                }

                // Change given is recorded as a debit against the troco favorecido, with a zero
                // credit value and the note number in the description.
                if (Venda.Get_Valor_Troco().toDouble() > 0.00d) {
                    int codigoCategoria = getValorTabelaAfavorecido(Mdl_Col_afavorecidos.ccodcatefavo, Globais.getInteger(Glo.i_par_favorecido_troco)).getInteger(Mdl_Col_afavorecidos.ccodcatefavo);

                    Model ahcontas = insertAhcontas(asaidas, pk, seqTransacaoFin, codigoCategoria, 0.00d, null, Globais.getInteger(Glo.i_par_favorecido_troco));

                    ahcontas.put(Mdl_Col_ahcontas.cdescricaohistorico, "Troco N.F: " + asaidas.getInteger(Mdl_Col_asaidas.cnotsaidas));
                    ahcontas.put(Mdl_Col_ahcontas.cvalordebitohistorico, Venda.Get_Valor_Troco());

                    Dao_Insert daoInsertAhcontas = new Dao_Insert(Mdl_Tables.ahcontas);
                    daoInsertAhcontas.setPrimaryKey(Mdl_Col_ahcontas.idhistorico);
                    daoInsertAhcontas.insert(ahcontas);
                }
                insertAsduplicatas(pk);
            }

            Conexao.commit();

        } catch (Exception ex) {
            // Everything written since begin (asaidas, tnota_pedido, ahcontas updates and inserts,
            // duplicatas) is undone together, so no partial sale stays in the database.
            Conexao.rollback();
            // a venda desfeita no rollback nao deve ser enviada
            pk = 0;
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);

        }

        // verifica se ha pagamento com TEF
        boolean temTef = false;
        // temTef is computed outside the try so it is known even when the save failed and the card
        // transactions must be undone.
        for (Grupo_Pagamentos grupo_Pagamentos : Venda.Get_Pagamento_Queue()) {
            if (!grupo_Pagamentos.nsu_tef.isEmpty()) {
                temTef = true;
            }
        }

        // pk is forced to 0 when the transaction was rolled back, so a failed save skips sending
        // and goes straight to cancelling any TEF transactions; TEF is only confirmed after the
        // note was authorized and imprime returned true.
        if (pk <= 0 || !imprime(pk)) {
            OmmegaLog.debug("temTef", temTef);
            // se impressao da nota for negada
            if (temTef) {
                // The bank is only restarted when cancelling succeeded, and the success message is
                // shown only when the manager reports a message.
                boolean retorno = gerenciador.cancelarTransacoes();
                OmmegaLog.debug("cancelarTransacoes", retorno);
                if (retorno) {
                    retorno = gerenciador.reiniciarBanco();
                    OmmegaLog.debug("reiniciarBanco", retorno);
                    if (retorno) {
                        if (!gerenciador.getMensagem().isEmpty()) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.SUCESSO);
                        }
                    }
                }

                if (!gerenciador.getErros().isEmpty()) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(gerenciador.getErros());
                }
            }

        } else {
            // se imprimiu a nota normalmente
            // imprime pagamentos por TEF
            if (temTef) {
                // TEF receipts are only printed for transactions the manager confirms.
                boolean confirmado = gerenciador.fluxoCNF(StatusTransacao.CONFIRMADO);
                if (confirmado) {
                    imprimirTEF(StatusTransacao.CONFIRMADO);
                }

                // Transactions the manager reports as cancelled are cancelled and printed even
                // when the rest were confirmed.
                if (gerenciador.temCancelamento()) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Há transações canceladas.");
                    gerenciador.cancelarCancelados();
                    imprimirTEF(StatusTransacao.CANCELADO);
                }
                gerenciador.reiniciarBanco(); // tenta reiniciar o banco
                if (!gerenciador.getErros().isEmpty()) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(gerenciador.getErros());
                }
            }
        }
    }

    /**
     * Any exception during sending is reported and treated as not printed, which leads salvaVenda
     * to cancel TEF.
     */
    private boolean imprime(int idAsaidas) {
        try {
            return enviarNotaSefazOmmega(idAsaidas);
        } catch (Exception ex) {
            ex.printStackTrace();
            Sentry.captureException(ex);
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex.getMessage());
            return false;
        }
    }

    /**
     * The lot number comes from a database sequence function, so each send uses a new lot id; no
     * row or a blank value throws.
     */
    private String getLote() throws Exception {
        String idLote = null;

        String query = "SELECT inclui_sequencia_lote_nfe() AS i_tn_lote_nfe";
        PreparedStatement preparedStatement = Conexao.getConnection().prepareStatement(query);
        OmmegaLog.sql(preparedStatement);
        ResultSet resultSet = preparedStatement.executeQuery();
        if (resultSet.next()) {
            idLote = String.valueOf(resultSet.getInt(1));
        }
        resultSet.close();
        preparedStatement.close();

        if (StringUtils.isBlank(idLote)) {
            throw new OmmegaViewException("erro ao gerar ID lote.");
        }

        return idLote;
    }

    private boolean enviarNotaSefazOmmega(int idAsaidas) throws Exception {
        SefazIntegradorOmmega integrador = new SefazIntegradorOmmega(
                new Cnpj(Globais.getString(Glo.CNPJ)),
                Uf.buscar(Globais.getString(Glo.s_tem_uf)),
                NFLoteIndicadorProcessamento.PROCESSAMENTO_SINCRONO,
                DFAmbiente.valueOfCodigo(String.valueOf(Globais.getInteger(Glo.i_tem_tipo_ambiente)))
        );

        // The lot id is taken on the UI thread before the async send, so the database connection
        // is not used from inside the future.
        String idLote = getLote();
        // A one-element array lets the background task pass the result out of the lambda.
        final RetornoJson[] retornoJson = new RetornoJson[1];

        CompletableFuture<Boolean> future = CompletableFuture.supplyAsync(() -> {
            try {
                retornoJson[0] = integrador.enviar(idAsaidas, idLote);
                return true;
            } catch (Exception ex) {
                // Checked exceptions are wrapped so supplyAsync can propagate them; a failed send
                // leaves retornoJson[0] null.
                throw new RuntimeException(ex);
            }
        });

        // The dialog waits on the future, so the result is read only after the send has finished
        // or failed.
        MensagemConfirmacaoController.criar(getStage()).showAndWait("Aguarde\n\nEnviando nota fiscal...", future);

        // A null response, including a failed send, reverses the rejected sale through
        // estornoRejeicao and returns false.
        if (retornoJson[0] == null) {
            OmmegaLog.debug("Resposta inválida da comunicação com o SEFAZ.");
            estornoRejeicao(idAsaidas, "Resposta inválida da comunicação com o SEFAZ.");
            return false;
        }

        // Only an authorized status is finalized directly; any other status is handed to
        // consultaNota, whose result decides the return value.
        if (TipoResposta.status(retornoJson[0].getStatus()) == TipoResposta.AUTORIZADO) {
            fatality(idAsaidas, retornoJson[0]);
            return true;
        } else {
            return consultaNota(integrador, retornoJson[0], idAsaidas);
        }
    }

    /**
     * NSU generation and storing the SEFAZ return come before printing, and the email offer is
     * made only when the XML was saved to a non-empty path.
     */
    private void fatality(int idAsaidas, RetornoJson retornoJson) {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.SUCESSO);
        geraNsu(idAsaidas);
        int codCliente = gravaRetornosSefaz(idAsaidas, retornoJson);
        String caminhoXml = salvaArquivoXml(retornoJson);

        imprimeFormularios(idAsaidas, SefazUtil.decode(retornoJson.getXml()));

        if (!caminhoXml.isEmpty()) {
            if (perguntaEmail()) {
                enviaEmail(retornoJson, codCliente, caminhoXml);
            }
        }
    }

    private boolean perguntaEmail() {
        if (MensagemConfirmacaoController.criar(getStage()).showAndWait("Deseja enviar um email com os arquivos para o seu contador?", new TipoBotao[]{TipoBotao.SIM, TipoBotao.NAO}) == TipoBotao.SIM) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Errors while storing the SEFAZ return are only printed, so an authorized note still goes on
     * to print; codCliente stays 0 if the insert did not finish.
     */
    private Integer gravaRetornosSefaz(int idAsaidas, RetornoJson retorno) {
        int codCliente = 0;
        try {
            this.updateAsaidas(idAsaidas, retorno);
            codCliente = this.insertXmlNfe(idAsaidas, retorno);
        } catch (Exception ex) {
            System.out.println("Erro ao salvar retornos na sefaz NFe no banco: %s".formatted(ex.getMessage()));
        }
        return codCliente;
    }

}
