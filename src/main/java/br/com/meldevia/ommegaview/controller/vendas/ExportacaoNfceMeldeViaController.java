/*
 * Lists stored electronic invoice records issued in a chosen month and year, joined to their
 * series and limited to series with i_tse_nf_eletronica = 2, and exports their XML into one zip
 * file. A refresh runs two queries that share the same WHERE clause and date parameters. One fills
 * a single page of the table. The other collects every matching code into lista_codigos. Export
 * refreshes both, reads the XML of those codes, asks for a folder, writes the zip and then offers
 * to open the email screen with the zip attached and the accountant's address filled in.
 */
package br.com.meldevia.ommegaview.controller.vendas;

import br.com.meldevia.mkcode.models.Mdl_Col_tcontador;
import br.com.meldevia.mkcode.models.Mdl_Col_xmlnfe;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.configuracoes.EnviaEmailController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;
import javafx.stage.DirectoryChooser;

public class ExportacaoNfceMeldeViaController extends Controller {

    // region Declaracoes
    @FXML
    private ComboBoxValor<String, Integer> cb_mes;
    @FXML
    private TextFieldValor<Integer> tf_ano;
    @FXML
    private MaterialButton btn_atualizar;
    @FXML
    private CustomTableView<Model> tb_xml_nfe;
    @FXML
    private TableColumn<Model, String> tb_xml_nfe_i_nfe_codigo;
    @FXML
    private TableColumn<Model, String> tb_xml_nfe_i_nfe_numero_nf;
    @FXML
    private TableColumn<Model, String> tb_xml_nfe_d_nfe_emissao;
    @FXML
    private TableColumn<Model, String> tb_xml_nfe_i_nfe_serie_nf;
    @FXML
    private MaterialButton btn_exportar;
    @FXML
    private MaterialButton btn_sair;
    /**
     * Holds the codes of every row matching the filter, not just the visible page. It is refilled
     * on each refresh and feeds the IN clause of the export query.
     */
    List<Integer> lista_codigos = new ArrayList<>();
    /**
     * Path of the last zip written, set by gerarXML just before the file is created and then
     * passed to enviaEmail.
     */
    String caminhoZip = "";

    // endregion
    // region Overrides
    @Override
    public void init() {
        setTitulo("Exportação NFCE");
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_atualizar, this::gerenciaAtualizacao, KeyCode.F5);
        addButton(btn_exportar, this::gerarXML, KeyCode.F3);
        addButton(btn_sair, this::close, KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarComponentes() {
        cb_mes.add("Janeiro", 1);
        cb_mes.add("Fevereiro", 2);
        cb_mes.add("Março", 3);
        cb_mes.add("Abril", 4);
        cb_mes.add("Maio", 5);
        cb_mes.add("Junho", 6);
        cb_mes.add("Julho", 7);
        cb_mes.add("Agosto", 8);
        cb_mes.add("Setembro", 9);
        cb_mes.add("Outubro", 10);
        cb_mes.add("Novembro", 11);
        cb_mes.add("Dezembro", 12);
        // Combo indices start at 0 while getMonthValue runs from 1 to 12, so month 3 selects index
        // 2, the entry "Março" with value 3.
        cb_mes.getSelectionModel().select(DataWrapper.get().dataAtual.getMonthValue() - 1);
        tf_ano.setValor(DataWrapper.get().dataAtual.getYear());
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_xml_nfe_i_nfe_codigo, Mdl_Col_xmlnfe.i_nfe_codigo);
        CustomTableView.setCol(tb_xml_nfe_i_nfe_numero_nf, Mdl_Col_xmlnfe.i_nfe_numero_nf);
        CustomTableView.setCol(tb_xml_nfe_d_nfe_emissao, Mdl_Col_xmlnfe.d_nfe_emissao);
        CustomTableView.setCol(tb_xml_nfe_i_nfe_serie_nf, Mdl_Col_xmlnfe.i_nfe_serie_nf);

        // Registers gerenciaAtualizacao as the table's reload action, so any reload it triggers
        // refreshes both the rows and the code list together.
        tb_xml_nfe.set(this::gerenciaAtualizacao);
    }

    // endregion
    // region Métodos
    private void gerenciaAtualizacao() {
        // Both queries read the same month combo and year field, so the table and lista_codigos
        // describe the same period.
        atualizarTabela();
        atualizaListProdutos();
    }

    private void atualizaListProdutos() {
        // Cleared first so codes from a previous period never reach the export; if the query
        // fails, the list stays empty.
        lista_codigos.clear();
        
        StringBuilder query = new StringBuilder();
        
        query.append("SELECT i_nfe_codigo");
        
        query.append(" FROM xmlnfe ");
        query.append(" INNER JOIN tseriesnf on i_nfe_serie_nf = cserserie ");
        // Unlike atualizarTabela, no paging clauses are appended here, so the list covers all
        // matching rows.
        query.append(getWhere());
        query.append(";");
        
        try (PreparedStatement statement = Conexao.get(query)) {
            setParametrosWhere(statement);
            OmmegaLog.sql(statement);
         
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    lista_codigos.add(resultSet.getInt(1));
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO,
                            ex);
}
    }

    private String dataMinima() {
        // Builds the ISO text of the first day of the selected month. The year field must hold a
        // value, and the month value must be between 1 and 12.
        return YearMonth.of(tf_ano.getValor(), cb_mes.getSelectedValue()).atDay(1).toString();
    }

    private String dataMaxima() {
        // Returns the last day of the month, so February yields day 29 in a leap year and 28
        // otherwise. The WHERE clause compares with <=, so that day is included.
        return YearMonth.of(tf_ano.getValor(), cb_mes.getSelectedValue()).atEndOfMonth().toString();
    }

    private void atualizarTabela() {
        tb_xml_nfe.clear();
        StringBuilder query = new StringBuilder();

        query.append("SELECT i_nfe_codigo, i_nfe_numero_nf, d_nfe_emissao, i_nfe_serie_nf ");
        query.append(" FROM xmlnfe ");
        query.append(" INNER JOIN tseriesnf on i_nfe_serie_nf = cserserie ");
        query.append(getWhere());
        // The table appends its own filter, sort, limit and offset after the shared WHERE, so only
        // one page of rows is loaded here.
        tb_xml_nfe.addWhere(query);
        tb_xml_nfe.addOrderBy(query);
        tb_xml_nfe.getLimit(query);
        tb_xml_nfe.getOffset(query);
        query.append(";");

        try (
                PreparedStatement statement = Conexao.get(query)) {
            setParametrosWhere(statement);
            OmmegaLog.sql(statement);

            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Model model = new Model(Mdl_Tables.xml_nfe_entrada);

                    model.put(resultSet,
                            Mdl_Col_xmlnfe.i_nfe_codigo,
                            Mdl_Col_xmlnfe.i_nfe_numero_nf,
                            Mdl_Col_xmlnfe.d_nfe_emissao,
                            Mdl_Col_xmlnfe.i_nfe_serie_nf);

                    tb_xml_nfe.add(model);
                }
            }
            // Selects the first row so the table has a current selection after every reload.
            tb_xml_nfe.getSelectionModel().selectFirst();

        } catch (
                SQLException ex) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO,
                            ex);
}
    }

    private StringBuilder getWhere() {
        StringBuilder query = new StringBuilder();

        // The two placeholders are cast to date and filled in this order by setParametrosWhere.
        // Changing their number means changing that method too.
        query
                .append("WHERE (d_nfe_emissao >= ?::date AND d_nfe_emissao <= ?::date) ");

        // Drops rows whose code is null or zero, since the export selects rows by code.
        query.append("AND Coalesce(i_nfe_codigo, 0) <> 0 ");
        
        query.append("AND i_tse_nf_eletronica = 2 ");
        
        return query;
    }

    private void setParametrosWhere(PreparedStatement statement) throws SQLException {
        // JDBC parameter indices start at 1; the counter keeps the minimum date first and the
        // maximum date second.
        int i = 1;
        statement.setString(i++, dataMinima());
        statement.setString(i++, dataMaxima());
        
    }

    private boolean verificar() {
        // Checks only the rows loaded in the table, which were just reloaded by gerarXML.
        if (tb_xml_nfe.getItems().isEmpty()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(
                    "A tabela está vazia.");
            return false;
        }

        return true;
    }

    private void gerarXML() {
        // The table and the code list are reloaded here for the month and year currently
        // selected, so they match the zip name.
        gerenciaAtualizacao();
        if (!verificar()) {
            return;
        }

        // With an empty list the clause becomes "IN ()", which the
        // database rejects and the catch below reports.
        String query =
                "SELECT s_nfe_chave, b_nfe_xml, b_nfe_xml_cancelamento, s_nfe_protocolo_cancelamento"
                + " FROM xmlnfe "
                + "WHERE i_nfe_codigo IN (%s);".formatted(
                        lista_codigos.toString()
                                .replace("[", "")
                                .replace("]", ""));

        // The list's toString, for example "[5, 9, 12]", becomes "5, 9, 12" once the brackets are
        // stripped. The codes are written straight into the SQL, so no parameters are bound on
        // this statement.
        try (PreparedStatement statement = Conexao.get(query)) {
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {

                // The folder is asked for after the query has run. Cancelling returns "", and the
                // method then exits before creating a zip and without the email prompt.
                String diretorio = getDiretorioArquivosXml();

                if (diretorio.isBlank()) {
                    return;
                }

                // The selected key is the month name, so the file name is the month name followed
                // directly by the year digits, then "-NFCe.zip".
                String mesAndAno = (cb_mes.getSelectedKey() + tf_ano.getValor());

                caminhoZip = diretorio + File.separator + mesAndAno + "-NFCe.zip";
                // FileOutputStream replaces any existing file with the same name in the chosen
                // folder.
                try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(caminhoZip)))) {

                    while (resultSet.next()) {

                        // A cancellation entry, named after the key with "-can.xml", is added only
                        // when a non-blank protocol and the cancellation XML are both present.
                        if (resultSet.getString("s_nfe_protocolo_cancelamento") != null
                                && !resultSet.getString("s_nfe_protocolo_cancelamento").isBlank()
                                && resultSet.getBytes("b_nfe_xml_cancelamento") != null) {
                            out.putNextEntry(new ZipEntry(resultSet.getString("s_nfe_chave") + "-can.xml"));

                            escreverArquivo(out, resultSet.getBytes("b_nfe_xml_cancelamento"));
                        }

                        // This check is separate from the one above, so a cancelled invoice with
                        // both XMLs yields two entries. Two rows with the same key make
                        // putNextEntry throw on the duplicate name, which the catch below reports.
                        if (resultSet.getBytes("b_nfe_xml") != null) {
                            out.putNextEntry(new ZipEntry(resultSet.getString("s_nfe_chave") + "-nfce.xml"));

                            escreverArquivo(out, resultSet.getBytes("b_nfe_xml"));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure, whether in the query, the file or the zip, is shown and stops the
            // method before the email prompt. A partly written zip may stay on disk.
            MensagemConfirmacaoController
                    .criar(getStage())
                    .showAndWait("Erro ao gerar arquivos XML.", ex);
            return;
        }
        // Reached only after the zip has been fully written and closed, so caminhoZip points to a
        // complete file.
        if (MensagemConfirmacaoController
                .criar(getStage())
                .showAndWait("Deseja enviar um email com os arquivos para o seu contador?", TipoBotao.SIM,
                        TipoBotao.NAO)
                == TipoBotao.SIM) {
            try {
                enviaEmail(caminhoZip);
            } catch (Exception ex) {
                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait(
                                ex);
            }
        }
    }

    private String getDiretorioArquivosXml() {
        bloquearChooser = true;

        DirectoryChooser chooser = new DirectoryChooser();

        File arquivo = chooser.showDialog(getStage());

        // An empty string tells gerarXML that the dialog was cancelled.
        return arquivo != null ? arquivo.getAbsolutePath() : "";
    }

    private void enviaEmail(String caminhoZip) throws Exception {
        List<String> listaArquivo = new ArrayList<>();
        listaArquivo.add(caminhoZip);

        String assunto = "Arquivos XML " + cb_mes.getSelectedKey() + " de " + tf_ano.getValor();
        String mensagem = "Segue em anexo os arquivos XML referente a "
                + cb_mes.getSelectedKey() + " de " + tf_ano.getValor() + " da Empresa " + Globais.getString(Glo.EMPRESA);
        String email = "";
        Model modelContador = null;
        try {
            // Looks up the e-mail of the accountant whose code is stored in the globals under
            // COD_CONTADOR.
            modelContador = SelectFactory.createSelect(Mdl_Col_tcontador.i_tcon_codigo, Globais.getInteger(Glo.COD_CONTADOR),
                    Mdl_Col_tcontador.s_tcon_email);

            email = modelContador.get(Mdl_Col_tcontador.s_tcon_email);

            setTela(EnviaEmailController.class, stage, false).showAndWait(
                    assunto,
                    mensagem,
                    email,
                    listaArquivo);

        } catch (IndexOutOfBoundsException ex) {
            // If the lookup throws IndexOutOfBoundsException, the email screen still opens, with
            // the recipient left blank because email is still "".
            setTela(EnviaEmailController.class, stage, false).showAndWait(
                    assunto,
                    mensagem,
                    email,
                    listaArquivo);
        } catch (Exception ex) {
            // Any other failure is wrapped and rethrown to gerarXML, which shows it in a message.
            throw new Exception(ex);
        }
    }

    private void escreverArquivo(ZipOutputStream out, byte[] conteudo) throws IOException {
        try {
            // Writes the whole array as the current entry and closes it. On a write failure the
            // entry is closed before the wrapped exception is rethrown.
            out.write(conteudo, 0, conteudo.length);
            out.closeEntry();
        } catch (IOException ex) {
            out.closeEntry();
            throw new IOException(ex);
        }
    }

    // endregion
}
