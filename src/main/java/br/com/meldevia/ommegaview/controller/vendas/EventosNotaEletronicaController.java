/*
 * Shows a modal progress dialog while one NFC-e operation (issue, cancel, request export or query
 * export) runs on a background thread. init builds the NFCe client from the company's CNPJ and
 * NFC-e folder in tempresa plus the server address and port from NfeIni, then starts a watcher
 * thread that polls executandoChamada every 2 seconds. The caller then invokes one operation
 * method and showAndWait. That operation's thread clears the flag when it ends, and the watcher
 * then closes the dialog. After that the caller reads excecoes, getErro and the result getters,
 * because errors from all three threads go into the shared listaErros.
 */
package br.com.meldevia.ommegaview.controller.vendas;

import br.com.meldevia.metodos.NFCe;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.NfeIni;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;

public class EventosNotaEletronicaController extends Controller {

    private @FXML Label lb_progress;
    private @FXML Label lb_mensagem;

    private ProgressIndicator indicator;

    /**
     * Set true by init and cleared by whichever operation thread finishes; the watcher thread
     * treats false as "operation done".
     */
    private boolean executandoChamada;
    private boolean emContingencia;
    /**
     * Copied from nfce only after a successful geraNfce; otherwise it keeps its default of 0.
     */
    private int idDuplicado;
    private ArrayList<String> listaErros;
    /**
     * Filled on the FX thread only after the watcher ends, so it is meaningful only once
     * showAndWait has returned.
     */
    private String erro;
    private List<String[]> listaArquivosXml;
    private NFCe nfce;

    public EventosNotaEletronicaController() {
        criarBarraSuperior = false;
    }

    @Override
    public void init() {

        setTitulo("Nota Eletrônica");

        NfeIni nfeIni = new NfeIni();

        Dao_Select selectCnpj = new Dao_Select(Mdl_Tables.tempresa);
        // Filters tempresa by the current company code held in Globais.
        selectCnpj.addWhere(null, Mdl_Col_tempresa.ccodempresa, Tipo_Operacao.IGUAL, Globais.getInteger(Glo.COD_EMPR));

        String cnpj = "";
        String caminho = "";

        listaErros = new ArrayList<>();

        try {
            // Takes the first matching row and reads only the CNPJ and the NFC-e folder columns.
            Model empresa = selectCnpj.select(new Mdl_Col[]{Mdl_Col_tempresa.ccnpjempresa, Mdl_Col_tempresa.s_tem_caminho_pasta_nfce}).get(0);
            cnpj = empresa.get(Mdl_Col_tempresa.ccnpjempresa);
            // Appends a backslash so NFCe receives the folder with a trailing separator.
            caminho = empresa.get(Mdl_Col_tempresa.s_tem_caminho_pasta_nfce) + "\\";
            nfce = new NFCe(nfeIni.get(NfeIni.ConfigIni.ip_servidor), nfeIni.get(NfeIni.ConfigIni.porta_servidor), cnpj, caminho);
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            // On a lookup failure nfce is not created. The error is kept in listaErros and the
            // watcher still starts, so the dialog closes and the caller sees the failure.
            listaErros.add(ex.getMessage());
        }

        erro = "";

        indicator = new ProgressIndicator();
        lb_progress.setGraphic(indicator);

        // Must be true before the watcher starts; otherwise the watcher would see the default
        // false on its first 2-second poll and close the dialog before the operation ran.
        executandoChamada = true;

        // Aguarda o fim da chamada ou encerra por timeout após 60 ciclos de 2 segundos
        new Thread() {
            @Override
            public void run() {
                boolean encerrarAplicacao = false;
                int contTimeout = 0;
                while (!encerrarAplicacao) {
                    try {
                        Thread.sleep(2000);
                        contTimeout++;
                        if (!executandoChamada) {
                            encerrarAplicacao = true;
                        } else {
                            // Sixty polls of 2000 ms give a timeout of about 120 seconds, after
                            // which the timeout message is added as an error.
                            if (contTimeout == 60) {
                                listaErros.add("Timeout. Tempo excedido para a Transmissão. Verifique sua conexão com a internet ou se serviço da NFCe esta online.");
                                encerrarAplicacao = true;
                            }
                        }
                    } catch (InterruptedException ex) {
                    }
                }

                if (encerrarAplicacao) {
                    // Builds erro and closes on the FX thread because both touch the UI-owned
                    // state.
                    Platform.runLater(() -> {

                        if (listaErros.size() > 0) {
                            for (String erros : listaErros) {
                                if (erros != null) {
                                    // Messages are joined with no separator, so the errors "A" and
                                    // "B" produce "AB"; a null message, such as one from an
                                    // exception without text, becomes "Erro não identificado".
                                    erro = erro.concat(erros);
                                } else {
                                    erro = erro.concat("Erro não identificado");
                                }
                            }
                            // nfce is null when the company lookup in init failed, so the log is
                            // written only when a client exists.
                            if (nfce != null) {
                                nfce.gravaLog(erro);
                            }
                        }
                        close();
                    });
                }
            }
        }.start();
    }

    @Override
    public void close() {
        super.close();
        // After closing, brings the stage returned by getStage to the front.
        getStage().toFront();
    }

    /**
     * Transmits the sale with the given id on a new thread. The contingency flag and duplicate id
     * are captured only if no exception occurs. If nfce was never built, the resulting exception
     * is caught here and recorded like any other error. The flag is cleared in every case so the
     * watcher can close the dialog.
     */
    public void geraNfce(int idAsaidas) {
        setTextThread("Transmitindo Nota Fiscal Eletrônica");
        new Thread() {
            @Override
            public void run() {
                try {
                    nfce.geraNfce(idAsaidas);
                    emContingencia = nfce.isEmContingencia();
                    idDuplicado = nfce.getIdDuplicado();
                } catch (Exception ex) {
                    OmmegaLog.exception("Erro Eventos Nota Eletrônica", ex);
                    listaErros.add(ex.getMessage());
                }
                executandoChamada = false;
            }
        }.start();
    }

    /**
     * True if init, the operation or the timeout recorded any error; call it only after
     * showAndWait returns, since the timeout is added by the watcher.
     */
    public boolean excecoes() {
        return listaErros.size() > 0;
    }

    public String getErro() {
        return erro;
    }

    public boolean isEmContingencia() {
        return emContingencia;
    }

    public int getIdDuplicado() {
        return idDuplicado;
    }

    /**
     * Same thread-and-flag pattern as geraNfce, but failures are only recorded in listaErros and
     * not logged.
     */
    public void cancelaNfce(int idAsaidas, String motivo) {
        setTextThread("Cancelando Nota Fiscal Eletrônica");
        new Thread() {
            @Override
            public void run() {
                try {
                    nfce.cancelaNfce(idAsaidas, motivo);
                } catch (Exception ex) {
                    listaErros.add(ex.getMessage());
                }
                executandoChamada = false;
            }
        }.start();
    }

    /**
     * Asks the server to prepare the XML export for the given month and year; the outcome is
     * visible only through excecoes and getErro.
     */
    public void solicitaExportacao(int mes, int ano) {
        setTextThread("Solicitando Exportação de Arquivos");
        new Thread() {
            @Override
            public void run() {
                try {
                    nfce.solicitaExportacao(mes, ano);
                } catch (Exception ex) {
                    listaErros.add(ex.getMessage());
                }
                executandoChamada = false;
            }
        }.start();
    }

    public void consultaExportacao() {
        setTextThread("Consultando Exportação de Arquivos");
        OmmegaLog.debug();
        new Thread() {
            @Override
            public void run() {
                try {
                    OmmegaLog.debug();
                    // The result stays null if the call throws, which is what getListaArquivosXml
                    // then returns.
                    listaArquivosXml = nfce.consultaExportacao();
                    OmmegaLog.debug();
                } catch (Exception ex) {
                    OmmegaLog.exception(ex);
                    listaErros.add(ex.getMessage());
                }
                executandoChamada = false;
                OmmegaLog.debug();
            }
        }.start();
    }

    public List<String[]> getListaArquivosXml() {
        return listaArquivosXml;
    }

    /**
     * Goes through runLater so the operation methods can update the label from any thread.
     */
    private void setTextThread(String texto) {
        Platform.runLater(() -> lb_mensagem.setText(texto));
    }
}
