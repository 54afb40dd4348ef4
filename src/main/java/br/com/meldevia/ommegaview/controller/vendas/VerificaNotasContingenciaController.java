/*
 * Lists the sales of one emitter series that are flagged as issued in contingency, and settles
 * each one by querying SEFAZ for its access key. A refresh loads the paged table and then a
 * separate key list; the correction walks that key list, not the table rows. Each note is queried
 * first. Then, in its own database transaction, it is saved as authorized (100), reversed as
 * voided (102) or stored and reversed as cancelled (101). Any other status is logged as a
 * rejection. Counters and the error list are shared fields that are reset before each run, filled
 * by the helper methods, and read by the summary that runs once the background run ends.
 */
package br.com.meldevia.ommegaview.controller.vendas;

import br.com.meldevia.metodos.Utilitarios;
import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegautil.documento.Cnpj;
import br.com.meldevia.ommegautil.documento.Uf;
import br.com.meldevia.ommegaview.controller.principal.ExecutaMetodoThreadController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.sefazintegradorommega.main.SefazIntegradorOmmega;
import br.com.meldevia.sefazommega.json.RetornoJson;
import br.com.meldevia.sefazommega.util.SefazUtil;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import com.fincatto.documentofiscal.DFAmbiente;
import com.fincatto.documentofiscal.nfe400.classes.lote.envio.NFLoteIndicadorProcessamento;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;

public class VerificaNotasContingenciaController extends Controller {

    /**
     * Holds id, access key and note number for every flagged sale of the current emitter. Only
     * atualizarListaContingencia fills it, and the correction loop iterates it.
     */
    List<Model> lista_chavesEmContingencia = new ArrayList<>();
    /**
     * Replaced with a new list at the start of each run, appended to only by gerenciaErros, and
     * turned into the PDF report by resultados.
     */
    List<ObjetoErro> listaErros = new ArrayList<>();

    @FXML
    private MaterialButton btn_atualizar;

    @FXML
    private CustomTableView<Model> tb_asaidas;
    @FXML
    private TableColumn<Model, String> tb_asaidas_codigo;
    @FXML
    private TableColumn<Model, String> tb_asaidas_numeroNota;
    @FXML
    private TableColumn<Model, String> tb_asaidas_emissao;
    @FXML
    private TableColumn<Model, String> tb_asaidas_emissor;
    @FXML
    private TableColumn<Model, String> tb_asaidas_valorNota;

    @FXML
    private MaterialButton btn_sair;

    @FXML
    private TextFieldValor<Integer> tf_emissor;
    @FXML
    private MaterialButton btn_emissor;
    @FXML
    private LabelValor<String> lb_emissor;

    @FXML
    private MaterialButton btn_corrigir;

    /**
     * Per-run tallies, all zeroed in handleConsultarContingencia. Successes are counted by the
     * loop, and failures by gravaNoBanco, inutilizaNota and cancelaNota just before they rethrow.
     */
    private int sucessoInutilizar = 0;
    private int sucessoSalvar = 0;
    private int erroInutilizar = 0;
    private int erroCancelar = 0;
    private int erroArquivo = 0;
    private int erroSalvar = 0;
    /**
     * Accumulates unexpected SEFAZ status codes, each followed by "; " and added once. For
     * example, statuses 204, 204 and 539 produce "204; 539; ".
     */
    private String retornoJsonNaoEsperado = "";
    @Override
    public void init() {
        setTitulo("Verificação de Notas em Contingência");
    }

    @Override
    protected void iniciarBotoes() {
        // F5 reloads, F3 starts the SEFAZ correction, and F12 or Escape closes the screen.
        addButton(btn_atualizar, this::atualizarTabela, KeyCode.F5);
        addButton(btn_corrigir, this::handleConsultarContingencia, KeyCode.F3);
        addButton(btn_sair, this::close, KeyCode.F12, KeyCode.ESCAPE);

        TipoHandle.EMISSOR.set(this, tf_emissor, btn_emissor, lb_emissor);
    }

    @Override
    protected void iniciarComponentes() {
        // Editing the emitter disables correction, and refreshing enables it again, so a run uses
        // a key list loaded for the emitter now on screen.
        tf_emissor.setValor(Globais.getInteger(Glo.EMISSOR_PADRAO));
        tf_emissor.setAction(() -> btn_corrigir.setDisable(true));
        btn_atualizar.setAction(() -> btn_corrigir.setDisable(false));
    }

    @Override
    protected void iniciarTabelas() {

        CustomTableView.setCol(tb_asaidas_codigo, Mdl_Col_asaidas.cidesaidas);
        CustomTableView.setCol(tb_asaidas_numeroNota, Mdl_Col_asaidas.cnotsaidas);
        CustomTableView.setCol(tb_asaidas_emissao, Mdl_Col_asaidas.cemisaidas);
        CustomTableView.setCol(tb_asaidas_emissor, Mdl_Col_asaidas.csrisaidas);
        CustomTableView.setCol(tb_asaidas_valorNota, Mdl_Col_asaidas.ctotsaidas);
        tb_asaidas.set(this::atualizarTabela);

    }

    /**
     * Unlike atualizarTabela, this query gets no table filters, order, limit or offset. The list
     * therefore covers every flagged row of the series even when the table shows only one page.
     * getInt turns a NULL note number into 0.
     */
    private void atualizarListaContingencia() {

        lista_chavesEmContingencia.clear();
        StringBuilder query = new StringBuilder();
        query.append("SELECT cidesaidas, s_asa_chave_nfe, cnotsaidas ");
        query.append(" FROM asaidas ");
        query.append(" WHERE i_asa_contigencia = 1 and csrisaidas = ? ");
        query.append(";");

        try (PreparedStatement statement = Conexao.get(query)) {
            // The only placeholder is the emitter series typed in the field.
            statement.setObject(1, tf_emissor.getValor());
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Model model = new Model();
                    model.put(Mdl_Col_asaidas.cidesaidas, resultSet.getString(1));
                    model.put(Mdl_Col_asaidas.s_asa_chave_nfe, resultSet.getString(2));
                    model.put(Mdl_Col_asaidas.cnotsaidas, resultSet.getInt(3));
                    lista_chavesEmContingencia.add(model);
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    /**
     * Reloads the visible page and then the key list. The emitter is bound to placeholder 1, and
     * the table appends its own where, order, limit and offset clauses after the fixed condition.
     */
    private void atualizarTabela() {

        tb_asaidas.clear();        
        StringBuilder query = new StringBuilder();
        query.append("SELECT cidesaidas, cnotsaidas, cemisaidas, csrisaidas, ctotsaidas, cnomecliente ");
        query.append(" FROM asaidas INNER JOIN aclientes ON ccodigo = cclisaidas ");
        query.append(" WHERE i_asa_contigencia = 1 and csrisaidas = ? ");
        tb_asaidas.addWhere(query);
        tb_asaidas.addOrderBy(query);
        tb_asaidas.getLimit(query);
        tb_asaidas.getOffset(query);

        query.append(";");

        try (PreparedStatement statement = Conexao.get(query)) {
            statement.setObject(1, tf_emissor.getValor());
            OmmegaLog.sql(statement); // IMPORTANTE PARA DEPURAÇÃO

            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Model model = new Model(Mdl_Tables.asaidas);

                    model.put(resultSet, new Mdl_Col[]{
                        Mdl_Col_asaidas.cidesaidas,
                        Mdl_Col_asaidas.cnotsaidas,
                        Mdl_Col_asaidas.cemisaidas,
                        Mdl_Col_asaidas.csrisaidas,
                        Mdl_Col_asaidas.ctotsaidas
                    });

                    tb_asaidas.add(model);
                }

            }

            // Selects the first row so the table has a current item after each reload.
            tb_asaidas.getSelectionModel().selectFirst();

        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
        // Runs even when the table query failed, so the key list is still refreshed.
        atualizarListaContingencia();
    }

    /**
     * Runs in two stages. The database writes (update asaidas, then insert xmlnfe) come first, and
     * the XML file is written afterwards. A failure in either stage bumps its own counter, records
     * an error and rethrows. Because the caller commits only after this returns, a failed file
     * write also rolls back the database writes for that note.
     */
    private void gravaNoBanco(RetornoJson dadosRetornoJson, Model model) throws Exception {
        try {
            // Altera valores da tabela asaidas
            updateAsaidas(dadosRetornoJson, model);
            insertXmlNfe(dadosRetornoJson, model);
        } catch (Exception ex) {
            erroSalvar++;
            gerenciaErros(model, "Salvar", null);
            throw new Exception(ex);
        }

        try {
            salvaArquivoXml(SefazUtil.decode(dadosRetornoJson.getXml()), dadosRetornoJson.getChave());
        } catch (Exception ex) {
            erroArquivo++;
            gerenciaErros(model, "Arquivo", null);
            throw new Exception(ex);
        }

    }

    /**
     * Reads the sale and its client by id to fill the series, client and totals columns of the
     * xmlnfe row. If no row matches, modelAsaidas stays empty and those columns get whatever the
     * model returns for absent keys.
     */
    private void insertXmlNfe(RetornoJson dadosRetornoJson, Model model) throws Exception {
        final Model modelAsaidas = new Model(Mdl_Tables.asaidas);
        String queryAsaidas = "SELECT csrisaidas, cclisaidas, cnomecliente, cvbrsaidas,\n"
                + "cacrsaidas, cdessaidas, ctotsaidas, cidesaidas\n"
                + "FROM ASAIDAS INNER JOIN aclientes ON ccodigo = cclisaidas\n"
                + "WHERE CIDESAIDAS = ?\n";

        try (PreparedStatement statement = Conexao.get(queryAsaidas)) {
            statement.setObject(1, model.getInteger(Mdl_Col_asaidas.cidesaidas));
            OmmegaLog.sql(statement); // IMPORTANTE PARA DEPURAÇÃO

            try (ResultSet resultSet = statement.executeQuery()) {

                if (resultSet.next()) {
                    modelAsaidas.put(resultSet, new Mdl_Col[]{
                            Mdl_Col_asaidas.csrisaidas,
                            Mdl_Col_asaidas.cclisaidas,
                            Mdl_Col_aclientes.cnomecliente,
                            Mdl_Col_asaidas.cvbrsaidas,
                            Mdl_Col_asaidas.cacrsaidas,
                            Mdl_Col_asaidas.cdessaidas,
                            Mdl_Col_asaidas.ctotsaidas,
                            Mdl_Col_asaidas.cidesaidas
                    });

                }

            }

        } catch (SQLException ex) {
            throw ex;
        }

        String xmlPadrao = "";
        String xmlCancelamento = "";

        // For status 101 the decoded payload holds two documents split by "<SEPARADOR>": index 0
        // is the cancellation and index 1 is the authorized note. Each one gets the XML
        // declaration prefixed.
        if (dadosRetornoJson.getStatus().equals("101")) {
            String[] aux = SefazUtil.decode(dadosRetornoJson.getXml()).split("<SEPARADOR>");
            xmlPadrao = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + aux[1];
            xmlCancelamento = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + aux[0];
        } else {
            xmlPadrao = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + SefazUtil.decode(dadosRetornoJson.getXml());
        }
        
        StringBuilder query = new StringBuilder();
        query.append("INSERT INTO xmlnfe(i_nfe_codigo, s_nfe_chave,b_nfe_xml,s_nfe_protocolo_autorizacao, s_nfe_protocolo_cancelamento , ");
        query.append("b_nfe_xml_cancelamento , d_nfe_emissao, i_nfe_numero_nf, i_nfe_serie_nf , i_nfe_codigo_cli , s_nfe_nome_cli , ");
        query.append("n_nfe_valor_bruto, n_nfe_acrescimo, n_nfe_desconto , n_nfe_total, i_nfe_codigo_asa) ");
        query.append("VALUES (");
        // The key column takes nextval, so the 15 placeholders start at the access key.
        query.append(" nextval('seque_xmlnfe'), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");

        try {
            PreparedStatement statement = Conexao.get(query);
            // Parameter index, advanced after each bind so the order of setObject calls must match
            // the column list.
            int i = 1;

            statement.setObject(i++, dadosRetornoJson.getChave()); //chave
            statement.setBytes(i++, xmlPadrao.getBytes(StandardCharsets.UTF_8)); //b_nfe_xml
            statement.setObject(i++, dadosRetornoJson.getProtocolo()); //s_nfe_protocolo_autorizacao

            //Verifica se a nota está cancelada ou não, porque se tiver cancelada o JSON vai vir preenchido
            if (dadosRetornoJson.getStatus().equals("101")) {
                statement.setObject(i++, dadosRetornoJson.getProtocoloCancelamento()); // s_nfe_protocolo_cancelamento
                statement.setObject(i++, xmlCancelamento.getBytes(StandardCharsets.UTF_8)); //b_nfe_xml_cancelamento
            } else {
                statement.setObject(i++, null); // s_nfe_protocolo_cancelamento
                statement.setObject(i++, null); //b_nfe_xml_cancelamento
            }

            // The emission column gets the current date from DataWrapper, not the sale's own date.
            statement.setObject(i++, DataWrapper.get().dataAtual); // d_nfe_emissao
            // A blank number is stored as 0. A non-numeric one throws NumberFormatException, which
            // the catch below rethrows.
            statement.setObject(i++, (dadosRetornoJson.getNumero().isBlank()) ? 0 : Integer.parseInt(dadosRetornoJson.getNumero())); //i_nfe_numero_nf
            statement.setObject(i++, modelAsaidas.getInteger(Mdl_Col_asaidas.csrisaidas)); //i_nfe_serie_nf emissor
            statement.setObject(i++, modelAsaidas.getInteger(Mdl_Col_asaidas.cclisaidas)); //i_nfe_codigo_cli codigo cliente
            statement.setObject(i++, modelAsaidas.get(Mdl_Col_aclientes.cnomecliente)); // s_nfe_nome_cli nome cliente
            statement.setObject(i++, modelAsaidas.getDouble(Mdl_Col_asaidas.cvbrsaidas)); // n_nfe_valor_bruto valor bruto
            statement.setObject(i++, modelAsaidas.getDouble(Mdl_Col_asaidas.cacrsaidas)); // n_nfe_acrescimo acrescimo
            statement.setObject(i++, modelAsaidas.getDouble(Mdl_Col_asaidas.cdessaidas)); // n_nfe_desconto desconto
            statement.setObject(i++, modelAsaidas.getDouble(Mdl_Col_asaidas.ctotsaidas)); // n_nfe_total valor total
            statement.setObject(i++, modelAsaidas.getInteger(Mdl_Col_asaidas.cidesaidas)); // i_nfe_codigo_asa

            OmmegaLog.sql(statement); // IMPORTANTE PARA DEPURAÇÃO
            statement.execute();

        } catch (Exception ex) {
            // Only the message is kept, so callers see a plain Exception whatever the cause.
            throw new Exception(ex.getMessage());
        }

    }

    /**
     * Writes the decoded XML with a declaration prefix to the company's NFC-e folder plus
     * "Downloads_Devok", creating the folders if needed. For example, folder "/dados/nfce" and key
     * K give "/dados/nfce/Downloads_Devok/K-nfce.xml".
     */
    private void salvaArquivoXml(String xmlRetorno, String chave) throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xmlRetorno;
        Model model = SelectFactory.createSelect(
                Mdl_Col_tempresa.ccodempresa,
                Globais.getInteger(Glo.COD_EMPR),
                new Mdl_Col[]{Mdl_Col_tempresa.s_tem_caminho_pasta_nfce});
        final String caminho = model.get(Mdl_Col_tempresa.s_tem_caminho_pasta_nfce)
                + File.separator
                + "Downloads_Devok" + File.separator;

        File pasta = new File(caminho);
        if (!pasta.exists()) {
            if (!pasta.mkdirs()) {
                // The folder is checked before creating it, so this throws only when it was
                // missing and mkdirs failed; the exception reaches gravaNoBanco as an "Arquivo"
                // error.
                throw new Exception("Não foi possível criar a pasta para salvar o XML.");
            }
        }
        Utilitarios.criaArquivo(caminho + chave + "-nfce.xml", xml);
    }

    /**
     * Clears the contingency flag and stores the authorization protocol on the sale row matching
     * cidesaidas. This is what makes the note disappear from both queries on the next refresh.
     * Failures are wrapped unchecked and caught by gravaNoBanco's catch.
     */
    private void updateAsaidas(RetornoJson dadosRetornoJson, Model model) {

        Model asaidas = new Model();
        asaidas.put(Mdl_Col_asaidas.i_asa_contigencia, 0);
        asaidas.put(Mdl_Col_asaidas.s_asa_protocolo_nfe, dadosRetornoJson.getProtocolo());

        try {
            Dao_Update updateAsaidas = new Dao_Update(Mdl_Tables.asaidas);
            updateAsaidas.addWhere(null, Mdl_Col_asaidas.cidesaidas, Tipo_Operacao.IGUAL, model.getInteger(Mdl_Col_asaidas.cidesaidas));
            updateAsaidas.update(asaidas);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

    }

    /**
     * An empty table stops before anything is reset or queried. Otherwise the counters and errors
     * are cleared, the loop runs in the modal waiting screen, and after it closes the summary is
     * shown and the table reloaded.
     */
    private void handleConsultarContingencia() {
        if (tb_asaidas.getItems().isEmpty()) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Tabela Vazia.", new TipoBotao[0]);
            return;
        }

        listaErros = new ArrayList<>();
        sucessoInutilizar = 0;
        sucessoSalvar = 0;
        erroInutilizar = 0;
        erroCancelar = 0;
        erroArquivo = 0;
        erroSalvar = 0;
        retornoJsonNaoEsperado = "";
        // showAndWait below blocks until the method given here finishes, so resultados only reads
        // final counter values.
        final ExecutaMetodoThreadController executaMetodoThreadController = setTela(ExecutaMetodoThreadController.class, stage, false);
        executaMetodoThreadController.setMetodo(() -> {
            for (Model model : lista_chavesEmContingencia) {
                // Built for each note from the global CNPJ, state and environment code, with
                // synchronous lot processing.
                SefazIntegradorOmmega integrador = new SefazIntegradorOmmega(new Cnpj(Globais.getString(Glo.CNPJ)),
                        Uf.buscar(Globais.getString(Glo.s_tem_uf)),
                        NFLoteIndicadorProcessamento.PROCESSAMENTO_SINCRONO,
                        DFAmbiente.valueOfCodigo(String.valueOf(Globais.getInteger(Glo.i_tem_tipo_ambiente))));

                // The SEFAZ query runs before the transaction. A failure is recorded for this note
                // and the loop moves on to the next one.
                RetornoJson retornoJson;
                try {
                    retornoJson = integrador.consultarNotaContingencia(
                            model.get(Mdl_Col_asaidas.s_asa_chave_nfe),
                            Globais.getString(Glo.CSC),
                            Globais.getInteger(Glo.CSC_ID));
                } catch (Exception ex) {
                    gerenciaErros(model, "Consulta", null);
                    continue;
                }

                try {

                    // Each note gets its own transaction, so one failure rolls back only that
                    // note's writes and the loop continues with the next.
                    Conexao.conectar();
                    Conexao.begin();

                    // Status 100: authorized note, which is saved to the sale, the xmlnfe table
                    // and disk.
                    if (retornoJson.getStatus().equals("100")) {
                        gravaNoBanco(retornoJson, model);  // grava em asaidas, xmlnfe e salva arquivo xml
                        sucessoSalvar++;

                    } else if (retornoJson.getStatus().equals("102")) {
                        // Status 102: voided number, so the sale is reversed through the database
                        // function.
                        inutilizaNota(model);
                        sucessoInutilizar++;

                    } else if (retornoJson.getStatus().equals("101")) {
                        // Status 101: cancelled note, so its XML pair is stored and the sale
                        // reversed. No success counter is raised here.
                        cancelaNota(model, retornoJson);
                    } else {

                        // Unexpected statuses are collected for the summary and logged per note.
                        // The commit then runs with no writes for this note.
                        if (!retornoJsonNaoEsperado.contains(retornoJson.getStatus())) {
                            retornoJsonNaoEsperado += retornoJson.getStatus() + "; ";
                        }

                        gerenciaErros(model, "Rejeição Sefaz", retornoJson.getStatus());
                    }

                    Conexao.commit();
                } catch (Exception ex) {
                    // The failing helper has already counted and logged the error, so the loop
                    // just discards this note's writes.
                    Conexao.rollback();
                }
            }
        }, "Aguarde");

        executaMetodoThreadController.showAndWait();
        resultados();
        atualizarTabela();

    }

    /**
     * Builds the summary from the counters. For example, 3 saved, 1 voided and 1 file error give
     * "SUCCESSOS: 4" and "ERROS: 1". "Consulta" and "Rejeição Sefaz" entries are not counted in
     * these totals but do appear in the PDF report.
     */
    private void resultados() {

        int totalSucessos = sucessoSalvar + sucessoInutilizar;
        int totalErros = erroSalvar + erroArquivo + erroInutilizar + erroCancelar;
        String mensagem = "SUCESSOS: " + totalSucessos
                + "; Notas Salvas: " + sucessoSalvar
                + ", Notas Inutilizadas: " + sucessoInutilizar
                + "; ERROS: " + totalErros
                + "; Erro Salvar Nota: " + erroSalvar
                + ", Erro Arquivar Xml: " + erroArquivo
                + ", Erro Salvar Nota Cancelada: " + erroCancelar
                + ", Erro Salvar Nota Inutilizada: " + erroInutilizar
                + "; ";

        if (!retornoJsonNaoEsperado.isEmpty()) {
            mensagem += "REJEIÇÕES SEFAZ: " + retornoJsonNaoEsperado;
        }

        MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.SUCESSO)
                .showAndWait(mensagem, new TipoBotao[0]);

        if (!listaErros.isEmpty()) {
            // Relatório das notas que não foram possíveis salvar, cancelar ou inutilizar
            ObjetoErro[] objetoErro = new ObjetoErro[listaErros.size()];
            int i = 0;
            for (ObjetoErro erroObjeto : listaErros) {
                objetoErro[i] = new ObjetoErro();
                objetoErro[i].setTipoErro(erroObjeto.tipoErro);
                objetoErro[i].setErro(erroObjeto.erro);
                objetoErro[i].setNumeroNota(erroObjeto.numeroNota);
                objetoErro[i++].setChave(erroObjeto.chave);
            }

            Map<String, Object> parametros = new HashMap<>();
            // Opens the named report with no parameters, so all of its data comes from the bean
            // array.
            new FuncaoRelatorio("NOT-Lista-Erros-Consulta-Contingencia", parametros, getStage(), new JRBeanArrayDataSource(objetoErro)).visualizarPDF();
        }
    }

    /**
     * Maps the step name to a message, and an unknown step leaves the message empty. Key and note
     * number come from the key-list model, which is why that list stores both.
     */
    private void gerenciaErros(Model model, String situacao, String rejeicao) {
        ObjetoErro erroObjeto = new ObjetoErro();
        String mensagemErro = "";
        switch (situacao) {
            case "Salvar" ->
                mensagemErro = "Erro ao salvar registros no banco de dados.";
            case "Arquivo" ->
                mensagemErro = "Erro ao arquivar XML no computador.";
            case "Rejeição Sefaz" ->
                mensagemErro = "Nota rejeitada pela Sefaz. Código Rejeição: " + rejeicao;
            case "Inutiliza" ->
                mensagemErro = "Erro ao salvar nota inutilizada no banco de dados.";
            case "Cancelar" ->
                mensagemErro = "Erro ao salvar nota cancelada no banco de dados.";
            case "Consulta" ->
                mensagemErro = "Erro ao consultar nota na Sefaz.";
            default -> {
            }
        }

        erroObjeto.setErro(mensagemErro);
        erroObjeto.setTipoErro(situacao);
        erroObjeto.setChave(model.get(Mdl_Col_asaidas.s_asa_chave_nfe));
        erroObjeto.setNumeroNota(model.getInteger(Mdl_Col_asaidas.cnotsaidas));

        listaErros.add(erroObjeto);
    }

    /**
     * Any failure in the reversal counts as a voiding error and is rethrown so the caller rolls
     * back.
     */
    private void inutilizaNota(Model model) throws Exception {
        try {
            estornaTransacao(model);
        } catch (Exception ex) {
            erroInutilizar++;
            gerenciaErros(model, "Inutiliza", null);
            throw new Exception(ex);
        }
    }

    /**
     * Stores the XML first and reverses second, inside the caller's transaction. A failure in
     * either step counts once as a cancellation error.
     */
    private void cancelaNota(Model model, RetornoJson dadosJson) throws Exception {
        try {
            insertXmlNfe(dadosJson, model);
            estornaTransacao(model);
        } catch (Exception ex) {
            erroCancelar++;
            gerenciaErros(model, "Cancelar", null);
            throw new Exception(ex);
        }
    }

    /**
     * Calls the database function estorna_transacao with the sale id, a fixed reason text and the
     * flag "I". Voided and cancelled notes both pass the same reason and flag.
     */
    private void estornaTransacao(Model model) throws Exception{
        String query = "select estorna_transacao(?, ?, ?)\n";
        try (PreparedStatement statement = Conexao.get(query)) {
            statement.setObject(1, model.getInteger(Mdl_Col_asaidas.cidesaidas));
            statement.setObject(2, "Estorno por motivo de nota contingencia inutilizada.");
            statement.setObject(3, "I");
            OmmegaLog.sql(statement); // IMPORTANTE PARA DEPURAÇÃO
            statement.execute();
        } catch (Exception ex) {
            throw new Exception(ex);
        }

    }

    /**
     * Bean for one failed note. JasperReports reads its fields through these getters, so renaming
     * them changes the report field names.
     */
    public static class ObjetoErro {

        private String tipoErro;
        private String erro;
        private int numeroNota;
        private String chave;

        public int getNumeroNota() {
            return numeroNota;
        }

        public void setNumeroNota(int numeroNota) {
            this.numeroNota = numeroNota;
        }

        public String getChave() {
            return chave;
        }

        public void setChave(String chave) {
            this.chave = chave;
        }

        public String getErro() {
            return erro;
        }

        public void setErro(String erro) {
            this.erro = erro;
        }

        public String getTipoErro() {
            return tipoErro;
        }

        public void setTipoErro(String tipoErro) {
            this.tipoErro = tipoErro;
        }

    }

}
