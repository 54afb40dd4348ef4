/*
 * A JavaFX screen that lists rows of the xmlnfe table, filtered by emission date range, client
 * code and note status, and runs actions on them. The filter text from getWhere and the values
 * bound by setParametrosWhere must always change together, because the bound values fill the
 * placeholders by position. atualizarTabela fills the table with Model rows. gerarXml,
 * cancelarNfe, imprimirDanfe and enviarEmail each read the selected row's i_nfe_codigo_asa or
 * other columns and query the database again for the full data. gerarXMLsLista runs the same
 * filter again to pack every matching note into one zip file.
 */
package br.com.meldevia.ommegaview.controller.vendas;

import br.com.meldevia.dirpath.DirPath;
import br.com.meldevia.metodos.Utilitarios;
import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.mkcode.models.Mdl_Col_xmlnfe;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.configuracoes.EnviaEmailController;
import br.com.meldevia.ommegaview.controller.pedidos.TelaMotivoEstornoPedidoController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.nfe.MetodosNfe;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;
import javafx.stage.DirectoryChooser;

public class DownloadNfeController extends Controller {
    @FXML              private CustomDatePicker                 dp_dataDe;                         
    @FXML              private CustomDatePicker                 dp_dataAte;                        
    @FXML              private TextFieldValor<Integer>          tf_cliente;                        
    @FXML              private MaterialButton                   btn_cliente;                       
    @FXML              private LabelValor<String>               lb_cliente;                        
    @FXML              private ComboBoxValor<String, Integer>   cb_tipoNota;                       
    @FXML              private MaterialButton                   btn_atualizar;                     
    //--------------------------------------------------------------------------------------------------------------
    @FXML              private CustomTableView<Model>           tb_xml_nfe;                        
    @FXML              private TableColumn<Model, String>       tb_xml_nfe_d_nfe_emissao;          
    @FXML              private TableColumn<Model, String>       tb_xml_nfe_i_nfe_numero_nf;        
    @FXML              private TableColumn<Model, String>       tb_xml_nfe_i_nfe_serie_nf;         
    @FXML              private TableColumn<Model, String>       tb_xml_nfe_codCliente;             
    @FXML              private TableColumn<Model, String>       tb_xml_nfe_nomeCliente;            
    @FXML              private TableColumn<Model, String>       tb_xml_nfe_valorTotal;             
    @FXML              private TableColumn<Model, String>       tb_xml_nfe_chave;                  
    @FXML              private TableColumn<Model, String>       tb_xml_nfe_protocoloAutorizacao;   
    @FXML              private TableColumn<Model, String>       tb_xml_nfe_protocoloCanc;          
    @FXML              private TableColumn<Model, String>       tb_xml_nfe_idAsaidas;              
    //--------------------------------------------------------------------------------------------------------------
    @FXML              private MaterialButton                   btn_imprimeLista;
    @FXML              private MaterialButton                   btn_sair;
    @FXML              private MaterialButton                   btn_geraXmlsLista;
    @FXML              private MaterialButton                   btn_imprimeDanfe;
    @FXML              private MaterialButton                   btn_cancelaNfe;
    @FXML              private MaterialButton                   btn_gerarXml;
    @FXML              private MaterialButton                   btn_enviarEmail;
    
    
    
    
    List<Integer> lista_codigos = new ArrayList<>();
    
    
    
    @Override
    public void init() {
        setTitulo("Download NFE");
        // Iniciar Tela
    }
    

    @Override
    protected void iniciarBotoes() {
        // F2 to F7 trigger the row and list actions, and F12 or Escape close the screen.
        addButton(btn_gerarXml      , this::gerarXml            , KeyCode.F2);
        addButton(btn_geraXmlsLista , this::gerarXMLsLista      , KeyCode.F3);
        addButton(btn_cancelaNfe    , this::cancelarNfe         , KeyCode.F4);
        addButton(btn_imprimeDanfe  , this::imprimirDanfe       , KeyCode.F5);
        addButton(btn_imprimeLista  , this::imprimirLista       , KeyCode.F6);
        addButton(btn_enviarEmail   , this::enviarEmail         , KeyCode.F7);
        addButton(btn_sair          , this::close               , KeyCode.F12, KeyCode.ESCAPE);
        
        // Binds the client code field, its search button and the name label as one client lookup,
        // so tf_cliente holds the chosen client code.
        TipoHandle.CLIENTE.set(this, tf_cliente, btn_cliente, lb_cliente);
    }
    

    @Override
    protected void iniciarComponentes() {
        // Datas.
        dp_dataDe.setValue(DataWrapper.getInicioDoMes());
        // Changing the start date reloads the table directly, while the other filters go through
        // the table's reset routine.
        dp_dataDe.setAction(this::atualizarTabela);
        
        dp_dataAte.setValue(DataWrapper.getFimDoMes());
        dp_dataAte.setAction(tb_xml_nfe::reset);
        // Tipos de Nota
        cb_tipoNota.add("Todos"    , 0);
        cb_tipoNota.add("Cancelada", 1);
        cb_tipoNota.add("Emitida"  , 2);
        cb_tipoNota.selectFirst();
        cb_tipoNota.setAction(tb_xml_nfe::reset);
        
        // Client code 0 means no client filter, because the clause "0 = ?" is then true for every
        // row.
        tf_cliente.setValor(0);
        tf_cliente.setAction(tb_xml_nfe::reset);
    }
    

    @Override
    protected void iniciarTabelas() {
        // Binds each column to its xmlnfe field; the last column shows i_nfe_codigo_asa, the
        // outgoing-record id that the actions use.
        CustomTableView.setCol(tb_xml_nfe_d_nfe_emissao,            Mdl_Col_xmlnfe.d_nfe_emissao);
        CustomTableView.setCol(tb_xml_nfe_i_nfe_numero_nf,          Mdl_Col_xmlnfe.i_nfe_numero_nf);
        CustomTableView.setCol(tb_xml_nfe_i_nfe_serie_nf,           Mdl_Col_xmlnfe.i_nfe_serie_nf);   
        CustomTableView.setCol(tb_xml_nfe_codCliente,               Mdl_Col_xmlnfe.i_nfe_codigo_cli);
        CustomTableView.setCol(tb_xml_nfe_nomeCliente,              Mdl_Col_xmlnfe.s_nfe_nome_cli);
        CustomTableView.setCol(tb_xml_nfe_valorTotal,               Mdl_Col_xmlnfe.n_nfe_total);
        CustomTableView.setCol(tb_xml_nfe_chave,                    Mdl_Col_xmlnfe.s_nfe_chave);
        CustomTableView.setCol(tb_xml_nfe_protocoloAutorizacao,     Mdl_Col_xmlnfe.s_nfe_protocolo_autorizacao);
        CustomTableView.setCol(tb_xml_nfe_protocoloCanc,            Mdl_Col_xmlnfe.s_nfe_protocolo_cancelamento);
        CustomTableView.setCol(tb_xml_nfe_idAsaidas,                Mdl_Col_xmlnfe.i_nfe_codigo_asa);
        // Metodos de Acao/
        tb_xml_nfe.set  (this::atualizarTabela);
        // After Selected 
        tb_xml_nfe.setAcaoSelecionarItem(this::disableCanceladas);

    }
    

    /**
     * Enables cancellation only while the selected row's cancellation protocol is empty. If
     * nothing is selected, the button keeps its current state.
     */
    private void disableCanceladas() {
        if (tb_xml_nfe.getItem() == null) {return;}
        
        if (tb_xml_nfe.getItem().get(Mdl_Col_xmlnfe.s_nfe_protocolo_cancelamento).isEmpty()) {
            btn_cancelaNfe.setDisable(false);
        } else {
            btn_cancelaNfe.setDisable(true);
        }
    }
    
    /**
     * Builds and runs the listing query, then lets the table append its own clauses, including
     * ordering, limit and offset, after the fixed WHERE text. Each result row becomes a Model
     * tagged with Mdl_Tables.xml_nfe_entrada.
     */
    private void atualizarTabela() {
        tb_xml_nfe.clear();
        //----------------------------------------------------------------------------------------------------
        StringBuilder query = new StringBuilder();
        query.append("SELECT * FROM xmlnfe ") ;
        query.append(getWhere());
        tb_xml_nfe.addWhere            (query);
        tb_xml_nfe.addOrderBy          (query);
        tb_xml_nfe.getLimit            (query);
        tb_xml_nfe.getOffset           (query);
        query   .append(";");
        // setParametrosWhere binds exactly the placeholders that getWhere wrote; the table's
        // appended clauses bring none of their own in this call.
        try (PreparedStatement statement = Conexao.get(query)) {
            setParametrosWhere   (statement);
            OmmegaLog.sql        (statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Model model = new Model(Mdl_Tables.xml_nfe_entrada);
                        model.put(resultSet, new Mdl_Col[] {
                              Mdl_Col_xmlnfe.d_nfe_emissao
                            , Mdl_Col_xmlnfe.i_nfe_numero_nf
                            , Mdl_Col_xmlnfe.i_nfe_serie_nf
                            , Mdl_Col_xmlnfe.i_nfe_codigo_cli
                            , Mdl_Col_xmlnfe.s_nfe_nome_cli
                            , Mdl_Col_xmlnfe.n_nfe_total
                            , Mdl_Col_xmlnfe.s_nfe_chave
                            , Mdl_Col_xmlnfe.s_nfe_protocolo_autorizacao
                            , Mdl_Col_xmlnfe.s_nfe_protocolo_cancelamento
                            , Mdl_Col_xmlnfe.i_nfe_codigo_asa
                        });
                        tb_xml_nfe.add(model);
                }
            }
            // Selecting the first row right away gives the single-row actions a target without a
            // click from the user.
            tb_xml_nfe.getSelectionModel().selectFirst();

        } catch (SQLException ex) {
            // Any SQL failure is shown to the user, and the table stays cleared.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }
    
    /**
     * Each optional filter uses "0 = ? or condition" so that a zero switches that filter off. For
     * example, client 0 and type 1 give "0 = 0" (always true) for the client line and "0 = 1"
     * (false) for the type line. The type line then falls through to "1 = 1 and
     * s_nfe_protocolo_cancelamento is not null". isnull is the PostgreSQL postfix form of IS NULL.
     * The last clause drops rows whose i_nfe_codigo is null or 0.
     */
    private StringBuilder getWhere() {
        StringBuilder query = new StringBuilder();
        query
                .append("WHERE (d_nfe_emissao >= ? AND d_nfe_emissao <= ?) \n")
                .append("AND (0 = ?  or i_nfe_codigo_cli = ?)\n")
                .append("AND (0 = ? or ((1 = ? and s_nfe_protocolo_cancelamento is not null)")
                .append(" or (2 = ? and s_nfe_protocolo_cancelamento isnull)))\n")
                .append("AND Coalesce(i_nfe_codigo, 0) <> 0 \n");

        return query;
    }
    
    /**
     * Binds seven values in placeholder order: the start date, the end date, the client code twice
     * and the note type three times. For example, client 15 with type 2 binds 15, 15, 2, 2, 2.
     */
    private void setParametrosWhere (PreparedStatement statement) throws SQLException {
        int i = 1;
        statement.setObject(i++, dp_dataDe.getValue() );
        statement.setObject(i++, dp_dataAte.getValue() );
        statement.setObject(i++, tf_cliente.getValor() );
        statement.setObject(i++, tf_cliente.getValor() );
        statement.setObject(i++, cb_tipoNota.getValue().getValue() );
        statement.setObject(i++, cb_tipoNota.getValue().getValue() );
        statement.setObject(i++, cb_tipoNota.getValue().getValue() );
    }
    
    /**
     * Guards the batch export against an empty table, showing a message and returning false.
     */
    private boolean verificar() {
        if (tb_xml_nfe.getItems().isEmpty()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("A tabela está vazia."); return false;
        }
        return true;
    }
    
    /**
     * Already-cancelled notes return silently, which matches the disabled button. The reason
     * screen is skipped when the i_par_motivo_estorno parameter equals 2, and an empty reason is
     * passed. For any other value the screen opens with that parameter, and a null result means
     * the user gave up, so nothing is cancelled.
     */
    private void cancelarNfe() {
        if (tb_xml_nfe.getItem() == null) {        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO); return; }

        if (!tb_xml_nfe.getItem().get(Mdl_Col_xmlnfe.s_nfe_protocolo_cancelamento).isEmpty()) {return;}
        String loc_motivo = "";
        if (Globais.getInteger(Glo.i_par_motivo_estorno) != 2) {
            loc_motivo = setTela(TelaMotivoEstornoPedidoController.class, getStage(), false).showAndWaitRetorno(Globais.getInteger(Glo.i_par_motivo_estorno));
            if (loc_motivo == null) {
                return;
            }
        }
        
        Model modelAsaidas = new Model();
        // Loads the outgoing record's key and protocol by the selected row's i_nfe_codigo_asa. If
        // no row matches, the model stays empty and is still handed to cancelarNotaFiscal.
        String query = "select cidesaidas, s_asa_chave_nfe, s_asa_protocolo_nfe from asaidas where cidesaidas = ?\n";
        try (PreparedStatement statement = Conexao.get(query)) {
            statement.setObject(1, tb_xml_nfe.getItem().getInteger(Mdl_Col_xmlnfe.i_nfe_codigo_asa));
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    modelAsaidas.put(Mdl_Col_asaidas.cidesaidas       , resultSet.getInt(1));
                    modelAsaidas.put(Mdl_Col_asaidas.s_asa_chave_nfe  , resultSet.getString(2));
                    modelAsaidas.put(Mdl_Col_asaidas.s_asa_protocolo_nfe  , resultSet.getString(3));
                }
            }
            MetodosNfe.cancelarNotaFiscal(modelAsaidas, loc_motivo);
        } catch (Exception ex) {
            // Errors from the query or from the cancellation call are shown using only their
            // message text.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex.getMessage());
        }
    }
    
    
    /**
     * Sends the same filter values to the report: dates in the report's query format plus a
     * dd/MM/yyyy copy for display, the client code and the note type. The report applies the
     * filters itself.
     */
    private void imprimirLista() {
        final HashMap<String, Object> parametros = new HashMap<>();
        parametros.put("dataDe"         , Formatacao.DATA_JASPER.formata(dp_dataDe));
        parametros.put("dataAte"        , Formatacao.DATA_JASPER.formata(dp_dataAte));
        parametros.put("dataDeView"     , Formatacao.DATA_PARA_DD_MM_AAAA.formata(dp_dataDe.getValue()));
        parametros.put("dataAteView"    , Formatacao.DATA_PARA_DD_MM_AAAA.formata(dp_dataAte.getValue()));
        parametros.put("codCliente"     , tf_cliente.getValor());
        parametros.put("tipoNota"       , cb_tipoNota.getValue().getValue());
        
        // Imprime
        FuncaoRelatorio.visualizarPDF(stage, "NOT-Lista-Notas-Fiscais-Periodo", parametros);
    }
    
    /**
     * Returns the stored XML of the first row whose i_nfe_codigo_asa matches the selection,
     * decoding the bytes as UTF-8. When no row matches, the thrown exception is caught, its
     * message is shown and an empty string is returned, which callers pass on unchanged.
     */
    private String selectImpressaoDanfe() {
        final String query = "select b_nfe_xml from xmlnfe where i_nfe_codigo_asa = ?\n";
        try (PreparedStatement statement = Conexao.get(query)) { statement.setObject(1, tb_xml_nfe.getItem().getInteger(Mdl_Col_xmlnfe.i_nfe_codigo_asa));
            OmmegaLog.sql(statement);
            // Bytes are decoded as UTF-8.
            try (ResultSet result = statement.executeQuery()) { if(result.next()) { return new String(result.getBytes(1), StandardCharsets.UTF_8); }
                throw new Exception("Erro ao buscar xml da NFE.");
            }
        } catch (Exception ex) { MensagemConfirmacaoController.criar(getStage()).showAndWait(ex.getMessage()); return ""; }
    }
    
    
    /**
     * Renders the DANFE report from the selected note's XML and opens it as a PDF.
     */
    private void imprimirDanfe() {
        if (tb_xml_nfe.getItem() == null) { MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO); return; }
        String xmlRelatorio = ""; 
        xmlRelatorio = selectImpressaoDanfe();
        System.out.println(xmlRelatorio);
        // Imprime
         new FuncaoRelatorio("DANFE-NFE", xmlRelatorio, getStage()).visualizarPDF();
    }
    
    /**
     * Writes the selected note's XML to a file named after its access key, for example "K-nfe.xml"
     * for key K. The file goes into a fixed subfolder of a directory the user chooses, and that
     * subfolder is created when missing.
     */
    private void gerarXml() {
        if (tb_xml_nfe.getItem() == null) { MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO); return; }
        final String query = "SELECT s_nfe_chave, b_nfe_xml, b_nfe_xml_cancelamento, s_nfe_protocolo_cancelamento FROM xmlnfe WHERE " 
                + " i_nfe_codigo_asa = ?\n";
        try (PreparedStatement statement = Conexao.get(query)) { 
                statement.setObject(1, tb_xml_nfe.getItem().getInteger(Mdl_Col_xmlnfe.i_nfe_codigo_asa));
                OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    String diretorio = getDiretorioArquivosXml();
                    // A blank path means the directory dialog was cancelled, so nothing is
                    // written.
                    if (diretorio.isBlank()) { return; }
                    // Column 2 is b_nfe_xml; a UTF-8 XML declaration is put in front of the
                    // decoded bytes before saving.
                    String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + new String(resultSet.getBytes(2), StandardCharsets.UTF_8);
                    String caminho = diretorio + File.separator + "Downloads_Devok" + File.separator;
                    File pasta = new File(caminho);

                    if (!pasta.exists()) {
                        if (!pasta.mkdirs()) {
                            throw new Exception("Não foi possível criar a pasta para salvar o XML.");
                        }
                    }
                    System.out.println("CAMINHO_XML: " + (caminho + resultSet.getString(1) + "-nfe.xml"));
                    Utilitarios.criaArquivo(caminho + resultSet.getString(1) + "-nfe.xml", xml);
                    MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.SUCESSO).showAndWait(TipoMensagem.SUCESSO);
                }
            }
        } catch (Exception ex) { MensagemConfirmacaoController.criar(getStage()).showAndWait("A tabela está vazia."); }
    }
    
    /**
     * Builds the attachments and opens the email screen. It writes the note's XML and a DANFE PDF
     * into a Danfe-NFE folder under the NFCE path, then looks up the client's email by client
     * code. For note 123 with key K, the files are K-nfe.xml and K.pdf, and the subject is "Nota
     * Fiscal Eletrônica N°123".
     */
    private void enviarEmail() {
        if (tb_xml_nfe.getItem() == null) { MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO); return; }
        int numeroNota = tb_xml_nfe.getItem().getInteger(Mdl_Col_xmlnfe.i_nfe_numero_nf);
        // A null access key becomes an empty string, so the files are then named "-nfe.xml" and
        // ".pdf".
        String chave = tb_xml_nfe.getItem().get(Mdl_Col_xmlnfe.s_nfe_chave) == null ? "" : tb_xml_nfe.getItem().get(Mdl_Col_xmlnfe.s_nfe_chave);
        int codCliente = tb_xml_nfe.getItem().getInteger(Mdl_Col_xmlnfe.i_nfe_codigo_cli);
        try {
            String caminho = DirPath.NFCE.getCaminhoAbsoluto() + File.separator + "Danfe-NFE";
            File pasta = new File(caminho);
            if (!pasta.exists()) {
                if (!pasta.mkdirs()) {
                    throw new Exception("Não foi possível criar a pasta para salvar o XML.");
                }
            }
            //-------------------------------XML------------------------------------------------------------------------
            String xmlDanfe = selectImpressaoDanfe();
            String caminhoXmlDanfe = caminho + File.separator + chave + "-nfe.xml";
            Utilitarios.criaArquivo(caminhoXmlDanfe, xmlDanfe);
            //-------------------------------PDF------------------------------------------------------------------------
            final FuncaoRelatorio funcaoRelatorio = new FuncaoRelatorio("DANFE-NFE", xmlDanfe, getStage());
            System.out.println(caminho);
            String caminhoDanfe = caminho + File.separator + chave + ".pdf";
            // The PDF is rendered from the same XML text that was just written to disk, so both
            // attachments describe the same note.
            funcaoRelatorio.criarPDF(caminhoDanfe);
            //----------------------------------------ENVIO DE EMAIL--------------------------------------------------------------
            List<String> listaArquivos = new ArrayList<>();
            listaArquivos.add(caminhoXmlDanfe);
            listaArquivos.add(caminhoDanfe);
            String assunto = "Nota Fiscal Eletrônica N°" + numeroNota;
            String mensagem = "Danfe e XML da Nota Fiscal Eletrônica N°" + numeroNota + " encaminhadas via Sistema Devok - Acme Sistemas.";
            
                System.out.println("codCliente: " + codCliente);
                // Reads only the cemail column of the aclientes row whose ccodigo equals the
                // note's client code.
                Model model = SelectFactory.createSelect(Mdl_Col_aclientes.ccodigo, codCliente, new Mdl_Col[] { Mdl_Col_aclientes.cemail });
                System.out.println("model Cliente: " + model);
                setTela(EnviaEmailController.class, stage, false).showAndWait(assunto, mensagem, model.get(Mdl_Col_aclientes.cemail), listaArquivos);
        } catch (Exception ex) { MensagemConfirmacaoController.criar(getStage()).showAndWait(ex.getMessage()); }
    }
    
    /**
     * Exports every note matching the current filters, without the table's own appended clauses
     * such as ordering, limit and offset. Each note goes into a single zip in a chosen directory.
     */
    private void gerarXMLsLista() {
        if (!verificar()) {return;}
        lista_codigos.clear();
        //----------------------------------------------------------------------------------------------------
        StringBuilder query = new StringBuilder();
        query.append("SELECT s_nfe_chave, b_nfe_xml, b_nfe_xml_cancelamento, s_nfe_protocolo_cancelamento") ;
        query.append(" FROM xmlnfe ") ;
        query.append(getWhere());
        query   .append(";");
        try (PreparedStatement statement = Conexao.get(query)) {
             setParametrosWhere(statement);
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                String diretorio = getDiretorioArquivosXml();
                if (diretorio.isBlank()) { return; }
                // The zip is named after the filter range with dates in ddMMyyyy form, for example
                // XML_NOTAS_De_<start>_Ate_<end>-NFe.zip, so exporting the same range again
                // targets the same path.
                String caminhoZip = diretorio + File.separator + "XML_NOTAS_De_" 
                        + dp_dataDe.getValue().format(DateTimeFormatter.ofPattern("ddMMyyyy")) 
                        + "_Ate_" + dp_dataAte.getValue().format(DateTimeFormatter.ofPattern("ddMMyyyy"))
                        + "-NFe.zip";
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(caminhoZip)));
                while (resultSet.next()) {
                    // A cancelled note that has stored cancellation XML gets a "<key>-can.xml"
                    // entry. The next if is separate, not an else, so the same note also gets its
                    // "<key>-nfe.xml" entry. Two rows sharing a key would repeat an entry name,
                    // which ZipOutputStream rejects with a ZipException.
                    if (resultSet.getString("s_nfe_protocolo_cancelamento") != null && !resultSet.getString("s_nfe_protocolo_cancelamento").isBlank() && resultSet.getBytes("b_nfe_xml_cancelamento") != null) {
                            out.putNextEntry(new ZipEntry(resultSet.getString("s_nfe_chave") + "-can.xml"));
                            escreverArquivo(out, resultSet.getBytes("b_nfe_xml_cancelamento"));
                            out.closeEntry();
                    } if (resultSet.getBytes("b_nfe_xml") != null) {
                            out.putNextEntry(new ZipEntry(resultSet.getString("s_nfe_chave") + "-nfe.xml"));
                            escreverArquivo(out, resultSet.getBytes("b_nfe_xml"));
                            out.closeEntry();
                    }
                }
                // Closing writes the zip's central directory; without it the archive cannot be
                // opened.
                out.close();
            }
            // Success is reported after the zip is finished, even if no rows matched and the
            // archive is empty.
            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.SUCESSO).showAndWait(TipoMensagem.SUCESSO);
        } catch (Exception ex) {  MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao gerar arquivos XML.", ex); }

    }
    
    /**
     * Sets the inherited bloquearChooser flag before opening the directory dialog. Returns the
     * chosen absolute path, or an empty string when the dialog is cancelled, and callers treat
     * that as a signal to stop.
     */
    private String getDiretorioArquivosXml() {
        bloquearChooser = true;
        DirectoryChooser chooser = new DirectoryChooser();
        File arquivo = chooser.showDialog(getStage());
        return (arquivo != null) ? arquivo.getAbsolutePath() : "";
    }
    
    /**
     * Writes the whole byte array into the current zip entry; the caller opens and closes that
     * entry around the call.
     */
    private void escreverArquivo(ZipOutputStream out, byte[] conteudo) throws IOException {
        out.write(conteudo, 0, conteudo.length);
    }



}
