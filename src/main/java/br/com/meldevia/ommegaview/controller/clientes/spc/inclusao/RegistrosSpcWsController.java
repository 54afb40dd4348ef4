/*
 * Runs one SPC/SC web-service pass in three stages. First, enviar reads the chosen duplicatas from
 * asduplicatas and aclientes on the FX thread. Next, a daemon worker thread sends them one at a
 * time through MetodosRegistro. Last, finalizar is queued back onto the FX thread; it writes the
 * database changes and closes the stage. The worker adds to listaErros and confirmacoesRegistro,
 * and finalizar reads both lists only after the worker has queued it as its last step.
 * setCredenciais must be called before incluiRegistrosSpc or cancelaRegistrosSpc, because the
 * worker sends every duplicata through metodosRegistro.
 */
package br.com.meldevia.ommegaview.controller.clientes.spc.inclusao;

import br.com.meldevia.mkcode.models.Mdl_Col_estornos;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.registrospcsc.metodos.MetodosRegistro;
import br.com.meldevia.registrospcsc.metodos.MetodosRegistro.ConfirmacaoRegistro;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.GridPane;

/**
 * Modal progress window that sends the selected duplicatas to the SPC/SC registration web service
 * (inclusion or cancellation) on a worker thread, marks the accepted ones in asduplicatas and
 * closes itself when done. The caller reads excecoes() and getConfirmacoesRegistro() afterwards.
 */
public class RegistrosSpcWsController extends Controller {

    @FXML private GridPane                          gp_gridPane;
    @FXML private Label                             lb_progress;
    @FXML private Label                             lb_mensagem;

    /**
     * Set by setCredenciais; it must be set before sending starts.
     */
    private MetodosRegistro                         metodosRegistro;
    /**
     * Error texts from reading, sending and the final update; any entry makes excecoes() true, and
     * all entries are shown before the window closes.
     */
    private final ArrayList<String>                 listaErros = new ArrayList<>();
    /**
     * Holds one confirmation for each duplicata sent before the first exception; finalizar updates
     * only the confirmations that are not flagged as errors.
     */
    private final ArrayList<ConfirmacaoRegistro>    confirmacoesRegistro = new ArrayList<>();

    public RegistrosSpcWsController() {
        // No top bar is created, so the window only displays progress; finalizar closes it.
        super.criarBarraSuperior = false;
    }

    @Override
    public void init() {
        // A progress of -1 makes the indicator indeterminate, since the number of web-service
        // calls left gives no time estimate.
        ProgressIndicator indicator = new ProgressIndicator();
        indicator.setProgress(-1);
        lb_progress.setGraphic(indicator);
    }

    public void setCredenciais(String entidade, String usuario, String senha, boolean ambienteProducao) {
        // Builds the service client once; every duplicata in the run is sent with these
        // credentials and this environment flag.
        this.metodosRegistro = new MetodosRegistro(ambienteProducao, entidade, usuario, senha);
    }

    /**
     * Starts sending the duplicatas with these cidedupli; call setCredenciais first and
     * showAndWait right after.
     */
    public void incluiRegistrosSpc(ArrayList<Integer> idsDuplicatas) {
        enviar(idsDuplicatas, true);
    }

    public void cancelaRegistrosSpc(ArrayList<Integer> idsDuplicatas) {
        // Same flow as inclusion, but it calls cancelaRegistro, and finalizar clears the SPC flag
        // instead of setting it.
        enviar(idsDuplicatas, false);
    }

    /**
     * Only meaningful after the window has closed.
     */
    public boolean excecoes() {
        return !listaErros.isEmpty();
    }

    public ArrayList<ConfirmacaoRegistro> getConfirmacoesRegistro() {
        // Returns the field itself, not a copy.
        return confirmacoesRegistro;
    }

    /**
     * The duplicatas are read here, on the FX thread; only the service calls run on the worker.
     * The closing step is queued with runLater, so it runs inside the caller's showAndWait.
     */
    private void enviar(ArrayList<Integer> idsDuplicatas, boolean inclusao) {
        // If reading fails the list stays empty: the worker sends nothing, and finalizar only
        // shows the read error and closes.
        List<Object[]> duplicatas = new ArrayList<>();
        try {
            duplicatas = lerDuplicatas(idsDuplicatas);
        } catch (SQLException ex) {
            listaErros.add("Erro ao ler as duplicatas: " + ex.getMessage());
        }
        // Copied into a final local so the worker lambda can capture it.
        final List<Object[]> registros = duplicatas;

        Thread thread = new Thread(() -> {
            try {
                // i is the 1-based position of the duplicata being sent; with three rows the label
                // reads 1 de 3, 2 de 3, then 3 de 3.
                int i = 0;
                for (Object[] d : registros) {
                    final String texto = (inclusao ? "Incluindo" : "Cancelando") + " registro " + (++i) + " de " + registros.size()
                            + " no SPC/SC.\n\nAguarde um momento.";
                    // Labels may only be changed on the FX thread, so the worker posts the text
                    // with runLater.
                    Platform.runLater(() -> lb_mensagem.setText(texto));
                    // The casts follow the column order of lerDuplicatas; index 8, the company, is
                    // not sent and is read only by empresa().
                    ConfirmacaoRegistro confirmacao = inclusao
                            ? metodosRegistro.incluiRegistro((int) d[0], (int) d[1], (String) d[2], (String) d[3], (int) d[4], (int) d[5], (String) d[6], (double) d[7])
                            : metodosRegistro.cancelaRegistro((int) d[0], (int) d[1], (String) d[2], (String) d[3], (int) d[4], (int) d[5], (String) d[6], (double) d[7]);
                    confirmacoesRegistro.add(confirmacao);
                }
            } catch (Exception ex) {
                // Any exception ends the whole loop, so later duplicatas are not sent and get no
                // confirmation; a null message falls back to the exception's toString.
                String mensagem = ex.getMessage() == null ? ex.toString() : ex.getMessage();
                // A message that contains the service's authentication error text, in any letter
                // case, is replaced by a plain invalid-login message.
                listaErros.add(mensagem.toLowerCase().contains("erro autentica\u00e7\u00e3o ws")
                        ? "Erro de Autentica\u00e7\u00e3o. Usu\u00e1rio ou senha inv\u00e1lidos." : mensagem);
            }
            // This line is outside the try, so finalizar is queued whether sending failed or not.
            Platform.runLater(() -> finalizar(inclusao, registros));
        });
        // The thread is a daemon, so an unfinished send does not keep the JVM running at exit.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Columns of each row: cidedupli, cclidupli, client name, CPF or CNPJ, note, instalment
     * number, due date (yyyy-MM-dd), value, company.
     */
    private List<Object[]> lerDuplicatas(ArrayList<Integer> idsDuplicatas) throws SQLException {
        List<Object[]> duplicatas = new ArrayList<>();
        String query = "SELECT A.cidedupli, A.cclidupli, B.cnomecliente, B.ccpf, B.ccnpj, A.cnotdupli, A.cnprdupli, "
                + "A.cvendupli, A.cvprdupli, A.cempdupli FROM asduplicatas A INNER JOIN aclientes B ON A.cclidupli = B.ccodigo "
                + "WHERE A.cidedupli = ANY(?) ORDER BY A.cidedupli;";
        try (PreparedStatement statement = Conexao.get(query)) {
            // The ids are bound as one SQL integer array and matched with = ANY(?), so any number
            // of ids needs one placeholder; an id with no row, or with no customer under the inner
            // join, is skipped.
            statement.setArray(1, Conexao.getConnection().createArrayOf("integer", idsDuplicatas.toArray()));
            OmmegaLog.sql(statement);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    // A null or blank CPF falls back to the CNPJ column.
                    String cpf = rs.getString("ccpf");
                    duplicatas.add(new Object[]{
                        rs.getInt("cidedupli"), rs.getInt("cclidupli"), rs.getString("cnomecliente"),
                        cpf == null || cpf.isBlank() ? rs.getString("ccnpj") : cpf,
                        rs.getInt("cnotdupli"), rs.getInt("cnprdupli"), rs.getString("cvendupli"),
                        rs.getDouble("cvprdupli"), rs.getInt("cempdupli")
                    });
                }
            }
        }
        return duplicatas;
    }

    /**
     * Marks the duplicatas the service accepted, with one estornos audit row each, in one
     * transaction; then shows any error and closes.
     */
    private void finalizar(boolean inclusao, List<Object[]> registros) {
        try {
            // The updates and audit rows share one transaction, so a failure in any of them rolls
            // all of them back.
            Conexao.begin();
            // Inclusion sets cspcdupli to 1 and puts today's date in cdtspcdupli; cancellation
            // sets cspcdupli to 0 and puts today's date in cbaispcdupli.
            String update = inclusao
                    ? "UPDATE asduplicatas SET cspcdupli = 1, cdtspcdupli = CURRENT_DATE WHERE cidedupli = ?;"
                    : "UPDATE asduplicatas SET cspcdupli = 0, cbaispcdupli = CURRENT_DATE WHERE cidedupli = ?;";
            for (ConfirmacaoRegistro confirmacao : confirmacoesRegistro) {
                // A duplicata whose confirmation is flagged as an error is left unchanged and gets
                // no audit row.
                if (confirmacao.isErro()) {
                    continue;
                }
                try (PreparedStatement statement = Conexao.get(update)) {
                    statement.setInt(1, confirmacao.getIdDuplicata());
                    OmmegaLog.sql(statement);
                    statement.execute();
                }
                // The company comes from the rows read before sending, matched by duplicata id.
                inserirEstorno(inclusao, confirmacao, empresa(registros, confirmacao.getIdDuplicata()));
            }
            Conexao.commit();
        } catch (NoQueryException | SQLException | RuntimeException ex) {
            // RuntimeException is caught as well, so an unexpected failure also rolls back and
            // appears in the error message.
            Conexao.rollback();
            listaErros.add("Erro ao atualizar duplicatas: " + ex.getMessage());
        }

        // Errors from reading, sending and updating are shown together, one per line, before the
        // window closes.
        if (!listaErros.isEmpty()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao enviar registros ao servidor SPC-SC:\n", String.join("\n", listaErros));
        }
        // Closing the stage ends the caller's showAndWait.
        getStage().close();
    }

    private void inserirEstorno(boolean inclusao, ConfirmacaoRegistro confirmacao, int empresa) throws NoQueryException {
        // Writes one estornos audit row per accepted duplicata, with table ASDUPLICATAS and mode
        // R, stamped with the current date and time and the operator and user held in Globais.
        Dao_Insert insertEstorno = new Dao_Insert(Mdl_Tables.estornos);
        insertEstorno.setPrimaryKey(Mdl_Col_estornos.ide_estornos);
        Model estorno = new Model(Mdl_Tables.estornos);
        estorno.put(Mdl_Col_estornos.data_estorno, DataWrapper.getDataAtualToString());
        estorno.put(Mdl_Col_estornos.hora_estorno, Utilitarios.getHoraAtual());
        estorno.put(Mdl_Col_estornos.ope_estorno, Globais.getInteger(Glo.OPERADOR));
        estorno.put(Mdl_Col_estornos.usu_estorno, Globais.getString(Glo.USUARIO));
        estorno.put(Mdl_Col_estornos.tab_estorno, "ASDUPLICATAS");
        estorno.put(Mdl_Col_estornos.mod_estorno, "R");
        estorno.put(Mdl_Col_estornos.s_est_tipo_estorno, inclusao ? "Registro SPC" : "Baixa SPC");
        // For example, an inclusion for customer X gives "Registro de duplicata no SPC: X -
        // Vencto: " followed by the due date as dd/mm/yyyy and " - IDE: " with the id; a null due
        // date leaves that part empty.
        estorno.put(Mdl_Col_estornos.des_estorno, (inclusao ? "Registro de duplicata no SPC: " : "Baixa de duplicata no SPC: ")
                + confirmacao.getCliente()
                + " - Vencto: " + (confirmacao.getVencimento() == null ? "" : Formatacao.DATA_PARA_DD_MM_AAAA.formata(confirmacao.getVencimento()))
                + " - IDE: " + confirmacao.getIdDuplicata());
        estorno.put(Mdl_Col_estornos.i_est_codigo_principal, 0);
        estorno.put(Mdl_Col_estornos.s_est_motivo_estorno, "");
        estorno.put(Mdl_Col_estornos.ide_tab_estorno, confirmacao.getIdDuplicata());
        estorno.put(Mdl_Col_estornos.emp_estorno, empresa);
        insertEstorno.insert(estorno);
    }

    /**
     * Linear search over the rows read before sending; it returns 0 when the id is not among them.
     */
    private static int empresa(List<Object[]> registros, int idDuplicata) {
        for (Object[] d : registros) {
            if ((int) d[0] == idDuplicata) {
                return (int) d[8];
            }
        }
        return 0;
    }
}
