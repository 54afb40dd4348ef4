/*
 * Runs one SPC/SC web-service query on a worker thread while a progress screen waits for it.
 * setCredenciais builds the MetodosConsulta client and the error list, then starts the worker at
 * once; chamaMetodo reads the values from setCpfCnpj and setCmc7 on that thread. After the screen
 * closes, the caller reads excecoes, the record getters and getNome. The worker and the watchdog
 * thread started in init share executandoChamada and listaErros. The worker clears the flag when
 * it ends, and the watchdog then shows any collected errors and closes the stage on the JavaFX
 * thread.
 */
package br.com.meldevia.ommegaview.controller.clientes.spc.consulta;

import br.com.meldevia.consultaspcsc.metodos.MetodosConsulta;
import br.com.meldevia.consultaspcsc.metodos.MetodosConsulta.RegistroConsultaCheque12e62;
import br.com.meldevia.consultaspcsc.metodos.MetodosConsulta.RegistroConsultaSpc02e65;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.org.fcdl_sc.sispc.consulta.ConsultaSpcScWSException;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.GridPane;

public class ConsultasSpcWsController extends Controller {

    @FXML private GridPane               gp_gridPane;
    @FXML private Label                  lb_progress;
    @FXML private Label                  lb_mensagem;
    private ProgressIndicator            indicator;
    /**
     * Cleared by the worker thread when its call returns or fails; the watchdog in init takes
     * false as the signal to stop waiting.
     */
    private boolean                      executandoChamada;

    private MetodosConsulta              metodosSpc;
    private ArrayList<String>            listaErros;

    private String                       cpfCnpj;
    private String[]                     cmc7;

    private ArrayList<RegistroConsultaSpc02e65> registrosConsultaSpc02e65;
    private ArrayList<RegistroConsultaCheque12e62> registrosConsultaCheque12e62;

    /**
     * The error list is created here, so it exists only after this call, and both the watchdog and
     * excecoes read it; codigoMetodo picks the branch in chamaMetodo, e.g. 12 runs the national
     * cheque query.
     */
    public void setCredenciais(String entidade, String usuario, String senha, boolean ambienteProducao, int codigoMetodo) {
        this.metodosSpc     = new MetodosConsulta(ambienteProducao, entidade, usuario, senha);
        this.listaErros     = new ArrayList<>();

        chamaMetodoSpc(codigoMetodo);
    }

    public void setCpfCnpj(String cpfCnpj) {
        this.cpfCnpj = cpfCnpj;
    }

    public void setCmc7(String ... cmc7) {
        this.cmc7 = cmc7;
    }

    public ConsultasSpcWsController() {
        super.criarBarraSuperior = false;
    }

    @Override
    public void init() {
        indicator = new ProgressIndicator();
        // A progress of -1 makes the indicator indeterminate, the spinning form used when no
        // percentage is known.
        indicator.setProgress(-1);
        lb_progress.setGraphic(indicator);

        // Set to true before the watchdog starts; this must happen before the worker clears it, or
        // the watchdog waits out the full timeout.
        executandoChamada = true;
        Thread thread = new Thread() {
            @Override
            public void run() {
                boolean encerrarAplicacao = false;
                int contTimeout = 0;
                while(!encerrarAplicacao) {
                    try {
                        Thread.sleep(500);
                        // Each pass sleeps 500 ms, so the count of 60 below gives up after about
                        // 30 seconds (60 × 500 ms).
                        contTimeout++;
                        if(!executandoChamada) {
                            encerrarAplicacao = true;
                        }
                        else if(contTimeout == 60) {
                            // Only a message is recorded here; the worker thread is not stopped
                            // and its later result is not waited for.
                            listaErros.add("Timeout. Tempo excedido para a consulta.\nVerifique sua conexão com a internet ou se serviço do SPC/SC esta online.");
                            encerrarAplicacao = true;
                        }
                    } catch (InterruptedException ex) {
                    }
                }

                if(encerrarAplicacao) {
                    // Dialog and stage work has to run on the JavaFX application thread, hence
                    // runLater.
                    Platform.runLater(() -> {
                        String erro = "";
                        if(listaErros.size() > 0) {
                            // Messages are joined as they are, with no separator added between
                            // them.
                            for(String erros : listaErros) {
                                erro = erro.concat(erros);
                            }
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao efetuar consulta no servidor SPC-SC:\n", erro);
                        }
                        // The stage closes whether or not any errors were shown.
                        getStage().close();
                    });
                }
            }
        };
        thread.start();
    }

    private void setTextThread(String texto) {
        // Called from the worker thread, so the label update is posted to the JavaFX thread.
        Platform.runLater(()-> lb_mensagem.setText(texto));
    }

    private void chamaMetodoSpc(int codigoMetodo) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                        chamaMetodo(codigoMetodo);
                } catch (ConsultaSpcScWSException ex) {
                    // The service's own message is stored unchanged.
                    listaErros.add(ex.getMessage());
                } catch(Exception ex) {
                    // getMessage may be null for some exceptions, so the exception itself is
                    // recorded in that case.
                    if(ex.getMessage() != null && ex.getMessage().toLowerCase().contains("erro autenticação ws")) {
                        // A message containing the authentication text, in any letter case, is
                        // replaced by a fixed invalid-login message.
                        listaErros.add("Erro de Autenticação. Usuário ou senha inválidos.");
                    }
                    else {
                        listaErros.add(ex.getMessage() != null ? ex.getMessage() : ex.toString());
                    }
                }
                // Reached on success and after any caught Exception, so the watchdog learns the
                // call has ended.
                executandoChamada = false;
            }
        };
        thread.start();
    }

    private void chamaMetodo(int codMetodo) throws ConsultaSpcScWSException, Exception {
        setTextThread("Realizando consulta no SPC/SC.\n\nAguarde um momento.");
        // Codes other than 0, 2, 12, 62 and 65 match no case, so nothing is queried and both
        // record lists keep their previous values.
        switch(codMetodo) {
            case 0:
                // Replaces the generic message that was set just above.
                setTextThread("Verificando login e senha.");
                metodosSpc.validaLogin();
                break;
            case 2:
                // Codes 2 and 65 fill the SPC record list and codes 12 and 62 fill the cheque
                // list; the list for the other group is left untouched.
                registrosConsultaSpc02e65 = metodosSpc.consultaSpc02(cpfCnpj);
                break;
            case 12:
                registrosConsultaCheque12e62 = metodosSpc.consultaChequeNacional12(cpfCnpj, cmc7);
                break;
            case 62:
                registrosConsultaCheque12e62 = metodosSpc.consultaSpcPlusMaster62(cpfCnpj, cmc7);
                break;
            case 65:
                registrosConsultaSpc02e65 = metodosSpc.consultaPlusMasterProtestos65(cpfCnpj);
                break;
        }
    }

    public boolean excecoes() {
        // True when the worker or the watchdog recorded any message, including the timeout.
        return listaErros.size() > 0;
    }

    public ArrayList<RegistroConsultaSpc02e65> getRegistrosConsultaSpc02e65() {
        return registrosConsultaSpc02e65;
    }
    public ArrayList<RegistroConsultaCheque12e62> getRegistrosConsultaCheque12e62() {
        return registrosConsultaCheque12e62;
    }

    public String getNome(){
        // Delegates to the query client, so setCredenciais must have run first.
        return metodosSpc.getNome();
    }


}
