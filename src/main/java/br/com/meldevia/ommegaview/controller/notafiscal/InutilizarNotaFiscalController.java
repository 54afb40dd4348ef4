/*
 * Records the cancellation of an unused invoice number for a chosen issuer and model (NFC-e or
 * NF-e). The number is first sent to the tax authority, then stored locally. On the button press,
 * inutilizarNotaFiscal runs the fields through validarCampos, which also checks the database. It
 * then picks one of two remote paths from the Glo.i_tem_software_nfe setting: the
 * SefazIntegradorOmmega client, or an NFCe helper built on first use. Only when the remote call
 * returns without an exception does inserirBd write both local rows in one transaction.
 */
package br.com.meldevia.ommegaview.controller.notafiscal;

import br.com.meldevia.metodos.NFCe;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Col_tseriesnf;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegautil.documento.Cnpj;
import br.com.meldevia.ommegautil.documento.Uf;
import br.com.meldevia.ommegavenda.venda.estruturas.emissor.TipoTela;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.tabelas.emissores.ConsultaEmissorController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.NfeIni;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.classes.DevokException;
import br.com.meldevia.sefazintegradorommega.exception.SefazIntegradorOmmegaException;
import br.com.meldevia.sefazintegradorommega.main.SefazIntegradorOmmega;
import br.com.meldevia.sefazommega.json.RetornoJson;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.trollcomponent.util.ParametroPesquisa;

import com.fincatto.documentofiscal.DFAmbiente;
import com.fincatto.documentofiscal.DFModelo;
import com.fincatto.documentofiscal.nfe400.classes.lote.envio.NFLoteIndicadorProcessamento;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;

import javafx.fxml.FXML;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;

public class InutilizarNotaFiscalController extends Controller {
    
    @FXML private ComboBoxValor<String, DFModelo> cb_modelo;
    @FXML private TextFieldValor<Integer> tf_emissor;
    @FXML private MaterialButton btn_emissor;
    @FXML private LabelValor<String> lb_emissor;
    @FXML private TextFieldValor<Integer> tf_numeracao;
    @FXML private TextArea ta_motivo;
    @FXML private MaterialButton btn_inutilizar,
                                 btn_sair;
    
    /**
     * Built on first use by iniciarNfce and reused by later calls. It stays null if the company
     * lookup fails.
     */
    private NFCe nfce;
    
    @Override
    public void init() {
        setTitulo("Inutilizar Nota Fiscal");
    }
    
    @Override
    protected void iniciarBotoes() {
        addButtonSair(btn_sair);
        
        addButton(btn_inutilizar, this::inutilizarNotaFiscal, KeyCode.F2);
        addButton(btn_emissor, () -> {
            ParametroPesquisa.set(this.tf_emissor.getValor());
            
            // The search screen is opened as TipoTela.NF_CONSUMIDOR when NFC-e is selected and as
            // TipoTela.VENDA otherwise. A returned code of 0 or less leaves the current issuer
            // untouched.
            int cod = Controller.setTela(ConsultaEmissorController.class, getStage(), false).showAndWaitRetorno(this.cb_modelo.getSelectedValue().equals(DFModelo.NFCE) ? TipoTela.NF_CONSUMIDOR : TipoTela.VENDA);
            
            if (cod > 0) {
                this.tf_emissor.setValor(cod);
                this.tf_emissor.getChamaBanco();
            }
        });
    }
    
    @Override
    protected void iniciarTextFields() {
        this.tf_numeracao.setValor(0);
        // The issuer field resolves its code against tseriesnf and shows cdesserie in lb_emissor.
        this.tf_emissor.setChamaBanco(null, this.lb_emissor, Mdl_Col_tseriesnf.cserserie, Mdl_Col_tseriesnf.cdesserie);
        // The starting issuer comes from the NFC-e default parameter, which matches NFC-e being
        // the first entry in cb_modelo.
        this.tf_emissor.setValor(Globais.getInteger(Glo.i_par_emissor_padrao_nfce));
        this.tf_emissor.getChamaBanco();
    }
    
    @Override
    protected void iniciarComponentes() {
        this.cb_modelo.add("NFC-e", DFModelo.NFCE);
        this.cb_modelo.add("NF-e", DFModelo.NFE);
        // Changing the model clears the issuer to 0, so an issuer must be chosen again.
        // validarCampos rejects 0 until that happens.
        this.cb_modelo.setAction(() -> {
            this.tf_emissor.setValor(0);
            this.tf_emissor.getChamaBanco();
        });
        this.cb_modelo.selectFirst();
    }
    
    private void inutilizarNotaFiscal() {
        //É usado 2 para o MeldeVia no i_tem_software_nfe
        if (Globais.getInteger(Glo.i_tem_software_nfe) != 2 && this.cb_modelo.getSelectedValue().equals(DFModelo.NFE)) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Para inutilizar NF-e é necessário configurar o software de emissão como 'MeldeVia'");
            return;
        }
        
        if (!validarCampos()) {return;}
        
        try {
            if (Globais.getInteger(Glo.i_tem_software_nfe) == 2) {
                inutilizarOmmega();
            } else {
                inutilizarOutros();
            }
            
            // This is reached only if the remote step did not throw, so a number refused remotely
            // is never stored locally.
            inserirBd();
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.SUCESSO);
            
            // After success only the number and the reason are cleared. Model and issuer stay set,
            // so several numbers can be cancelled in a row.
            this.tf_numeracao.setValor(0);
            this.ta_motivo.setText("");
        } catch (Exception ex) {
            // A repeated request for the same range is recognised by this substring of the
            // exception message and given its own message. Every other failure shows the generic
            // error with the exception.
            if (ex.getMessage() != null && ex.getMessage().contains("Ja existe pedido de Inutilizacao com a mesma faixa de inutilizacao")) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Já existe pedido de inutilização para essa numeração.");
            } else {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao inutilizar a numeração.", ex);
            }
        }
    }
    
    private void inutilizarOmmega() throws DevokException, SefazIntegradorOmmegaException {
        // The client is built on every call from the company CNPJ, the UF and the environment code
        // read from the globals, with synchronous processing.
        SefazIntegradorOmmega integradorOmmega = new SefazIntegradorOmmega(new Cnpj(Globais.getString(Glo.CNPJ)), Uf.buscar(Globais.getString(Glo.s_tem_uf)), NFLoteIndicadorProcessamento.PROCESSAMENTO_SINCRONO, DFAmbiente.valueOfCodigo(Globais.getString(Glo.i_tem_tipo_ambiente)));
        // The year is passed as two digits from DataWrapper's current date (pattern "yy", parsed
        // to int). The issuer code is sent as the series string, followed by the single number,
        // the reason text and the model code from DFModelo.getCodigo.
        RetornoJson retorno = integradorOmmega.inutilizar(Integer.parseInt(DataWrapper.get().dataAtual.format(DateTimeFormatter.ofPattern("yy"))), this.tf_emissor.getValor().toString(), this.tf_numeracao.getValor().toString(), this.ta_motivo.getText(), this.cb_modelo.getSelectedValue().getCodigo());
        
        OmmegaLog.debug(retorno.toString());
        
        // Any status other than "102" is turned into a DevokException carrying the returned
        // reason, which makes the caller skip inserirBd.
        if (!retorno.getStatus().equals("102")) {
            throw new DevokException("Erro ao inutilizar numeração. " + retorno.getMotivo());
        }
    }
    
    private void inutilizarOutros() throws Exception {
        if (this.nfce == null) {this.iniciarNfce();}
        
        // Unlike the other path, this one sends the series from getSerie rather than the issuer
        // code itself.
        this.nfce.inutilizarNFce(getSerie(), this.tf_numeracao.getValor(), this.ta_motivo.getText());
    }
    
    /**
     * Checks run in order and stop at the first failure with its own message. The issuer must be
     * above 0, then the number must be above 0, then verificarNumeracao must find the number
     * unused. Last, the reason must be at least 15 characters, so a 14-character reason or a null
     * text is rejected.
     */
    private boolean validarCampos() {
        if (this.tf_emissor.getValor() <= 0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Escolha um emissor.");
            return false;
        }
        if (this.tf_numeracao.getValor() <= 0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Preencha a numeração.");
            return false;
        }
        if (!verificarNumeracao()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Numeração já utilizada.");
            return false;
        }
        
        String motivo = this.ta_motivo.getText();
        
        if (motivo == null || motivo.length() < 15) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("O motivo da inutilização deve conter no mínimo 15 caracteres.");
            return false;
        }
        
        return true;
    }
    
    /**
     * Adds the count of matching rows in asaidas to the count in asaidas_canc for the same issuer
     * and number. It returns true only when the sum is 0; for example, 1 issued plus 0 cancelled
     * gives 1 and returns false. A query error is shown to the user and also returns false, so
     * validation stops.
     */
    private boolean verificarNumeracao() {
        String query
            = "SELECT (SELECT Count(*)"
                    + " FROM asaidas"
                    + " WHERE csrisaidas = ?"
                    + " AND cnotsaidas = ?)"
            + " + (SELECT Count(*)"
                    + " FROM asaidas_canc"
                    + " WHERE csrisaidas = ?"
                    + " AND cnotsaidas = ?)"
            + " AS resultado;";
        
        try (PreparedStatement statement = Conexao.get(query)) {
            int i = 0;
            
            // The same two values are bound twice, once for each subquery, in placeholder order.
            statement.setInt(++i, this.tf_emissor.getValor());
            statement.setInt(++i, this.tf_numeracao.getValor());
            
            statement.setInt(++i, this.tf_emissor.getValor());
            statement.setInt(++i, this.tf_numeracao.getValor());
            
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    if (resultSet.getInt("resultado") == 0) {return true;}
                }
            }
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        
        return false;
    }
    
    private void iniciarNfce() {
        NfeIni nfeIni = new NfeIni();
        Dao_Select selectCnpj = new Dao_Select(Mdl_Tables.tempresa);
        
        // The company row is selected by the logged-in company code (Glo.COD_EMPR), and get(0)
        // takes the first row returned.
        selectCnpj.addWhere(null, Mdl_Col_tempresa.ccodempresa, Tipo_Operacao.IGUAL, Globais.getInteger(Glo.COD_EMPR));
        
        String cnpj, caminho;
        
        try {
            Model empresa = selectCnpj.select(Mdl_Col_tempresa.ccnpjempresa, Mdl_Col_tempresa.s_tem_caminho_pasta_nfce).get(0);
            
            cnpj = empresa.get(Mdl_Col_tempresa.ccnpjempresa);
            // A backslash is appended so the NFC-e folder path ends with a separator.
            caminho = empresa.get(Mdl_Col_tempresa.s_tem_caminho_pasta_nfce) + "\\";
        } catch (NoQueryException ex) {
            // On a lookup error the message is shown and the method returns early, leaving nfce
            // unset.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
            return;
        }
        
        // The server IP and port come from the NfeIni configuration, not from the database.
        this.nfce = new NFCe(nfeIni.get(NfeIni.ConfigIni.ip_servidor),
                             nfeIni.get(NfeIni.ConfigIni.porta_servidor),
                             cnpj,
                             caminho);
    }
    
    private int getSerie() throws Exception {
        // Reads the tseriesnf row whose cserserie equals the issuer code and returns its
        // i_tse_serie_por_modelo value.
        return SelectFactory.createSelect(Mdl_Col_tseriesnf.cserserie, this.tf_emissor.getValor(), Mdl_Col_tseriesnf.i_tse_serie_por_modelo).getInteger(Mdl_Col_tseriesnf.i_tse_serie_por_modelo);
    }
    
    /**
     * Both inserts share one transaction: either both rows are committed or the rollback removes
     * both. Either caught exception is rethrown as an SQLException whose message starts with the
     * ERRO_INSERIR_RECURSO text.
     */
    private void inserirBd() throws SQLException {
        try {
            Conexao.begin();
            inserirAnosequencia();
            inserirAsaidas_canc();
            Conexao.commit();
        } catch (NoQueryException | SQLException ex) {
            Conexao.rollback();
            throw new SQLException(TipoMensagem.ERRO_INSERIR_RECURSO.getMensagem() + " " + ex.getMessage());
        }
    }
    
    private void inserirAnosequencia() throws SQLException {
        // The insert is guarded by NOT EXISTS, so running it again for the same series and
        // sequence pair adds no duplicate row.
        try (PreparedStatement statement = Conexao.get(
                            "INSERT INTO anosequencia (serie, sequencia)"
                            + " SELECT ?, ?"
                            + " WHERE NOT EXISTS (SELECT serie"
                                               + " FROM anosequencia"
                                               + " WHERE serie = ?"
                                               + " AND sequencia = ?);")) {
            int i = 0;
            
            statement.setInt(++i, this.tf_emissor.getValor());
            statement.setInt(++i, this.tf_numeracao.getValor());
            statement.setInt(++i, this.tf_emissor.getValor());
            statement.setInt(++i, this.tf_numeracao.getValor());

            OmmegaLog.sql(statement);
            statement.execute();
        }
    }
    
    private void inserirAsaidas_canc() throws SQLException {
            StringBuilder query = new StringBuilder();

            query.append("INSERT INTO asaidas_canc (");

            query.append("cidesaidas, caviaprsaidas, ctessaidas, cemisaidas, cdtsaisaidas, cnatsaidas, cnotsaidas, csrisaidas, s_asa_status_nf ");

            query.append(") VALUES (");

            // The row id comes from the seque_asaidas_canc sequence. The two date placeholders are
            // filled with the current date, and status 'I' is fixed, along with the other
            // literals.
            query.append("nextval('seque_asaidas_canc'), 'V', 'S', ?::date, ?::date, '5.102', ?, ?, 'I'");

            query.append(");");

            try (PreparedStatement statement = Conexao.get(query)) {
                // The index starts at 1 and is post-incremented. The last bind uses i as it stands
                // (4), so the issuer fills the fourth placeholder, csrisaidas.
                int i = 1;

                statement.setString(i++, DataWrapper.getDataAtualToString());
                statement.setString(i++, DataWrapper.getDataAtualToString());
                statement.setInt(i++, this.tf_numeracao.getValor());
                statement.setInt(i, this.tf_emissor.getValor());

                OmmegaLog.sql(statement);
                statement.execute();
            }
    }
}
