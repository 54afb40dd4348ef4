/*
 * Handles the general application menu actions. show dispatches each menu item to one of these
 * actions: opening a browser page, the backup manager, an external executable, the shortcuts
 * table, the TEF administrative function or the shortcuts report. The backup screens are fed from
 * the current ConfigConexao database settings. Failures are shown in confirmation dialogs on the
 * current stage instead of being thrown. The update path first asks for release, then writes the
 * updater properties if missing, starts the updater jar and ends this process; lerPesoBalanca runs
 * an external scale reader and reads the weight it leaves in an ini file.
 */
package br.com.meldevia.ommegaview.controller;

import br.com.meldevia.atualijar.core.Propriedades;
import br.com.meldevia.devokbackup.controller.GerenciadorBackupController;
import br.com.meldevia.devokbackup.core.Dados;
import br.com.meldevia.dirpath.DirPath;
import br.com.meldevia.noquery.config.ConfigConexao;
import br.com.meldevia.ommegacontroller.core.Aplicacao;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.configuracoes.TabelaAtalhoController;
import br.com.meldevia.ommegaview.controller.configuracoes.TelaLiberacaoController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.core.menu.EMenuPadrao.EMenuItemPadrao;
import br.com.meldevia.ommegaview.core.menu.GerenciadorMenu;
import br.com.meldevia.ommegaview.core.menu.IEnumMenuItem;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.ini4j.Ini;

import view.TelaInicial;

public class AplicacaoController extends Controller
{   
    @Override
    public void init() {}
    
    /**
     * Items are compared by identity against the default menu constants; an item that matches none
     * of them, null included, does nothing.
     */
    public void show(IEnumMenuItem item)
    {
        if (item == EMenuItemPadrao.WIKI) {
            chamaNavegador("http://www.wiki.example/");
        }
        else if (item == EMenuItemPadrao.BACKUP) {
            gerenciadorBackup();
        }
        else if (item == EMenuItemPadrao.REGISTRO) {
            promptExe(DirPath.ATIVADOR_EXE.getCaminhoAbsoluto());
        }
        else if (item == EMenuItemPadrao.TABELA_ATALHOS) {
            chamaTabelaAtalho();
        }
        else if (item == EMenuItemPadrao.TEF_ADM) {
            tefFuncaoAdministrativa();
        }
        else if (item == EMenuItemPadrao.RELATORIO_ATALHO_SISTEMA) {
            relatorioAtalhoSistema();
        }
    }
    
    public void chamaNavegador(String url)
    {
        try {
            // Opens the URL in the system default browser; a malformed URL or a browser failure
            // goes to the catch and is shown as a resource access error.
            Desktop.getDesktop().browse(new URI(url));
        }
        catch (URISyntaxException | IOException ex) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO + " Erro ao abrir navegador padrão", ex);
        }
    }
    
    public void gerenciadorBackup()
    {
        // Copies server, port, database, user and password from the current connection settings,
        // so the backup screen works on the same database the application uses.
        Dados dados = new Dados();
        dados.setServidor(ConfigConexao.SERVIDOR.get());
        dados.setPorta(ConfigConexao.PORTA.get());
        dados.setBanco(ConfigConexao.BANCO.get());
        dados.setUsuario(ConfigConexao.USUARIO.get());
        dados.setSenha(ConfigConexao.SENHA.get());
        
        // showAndWait blocks here until the backup screen is closed.
        GerenciadorBackupController.setTela(GerenciadorBackupController.class, getStage(), true)
                .showAndWait(dados);
    }
    
    @Deprecated(forRemoval = true)
    public void gerenciadorBackupAntigo()
    {
        // Passes the connection settings as key=value arguments to the other screen's main; the
        // password is not among them.
        TelaInicial.main(new String[] { "server=" + ConfigConexao.SERVIDOR.get(), 
                                             "usuario=" + ConfigConexao.USUARIO.get(),
                                             "database=" + ConfigConexao.BANCO.get(),
                                             "porta=" + ConfigConexao.PORTA.get() });
    }
    
    public void promptExe(String caminho)
    {
        try {
            File file = new File(caminho);
            // A missing file is reported and nothing is run; the check covers only existence, so a
            // file that exists but fails to start falls to the IOException handler.
            if (!file.exists()) {
                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait("Erro ao executar .exe\n" + "Arquivo não encontrado em: " + caminho, new TipoBotao[0]);
            } else {
                // The path is passed to cmd as a single argument.
                Runtime.getRuntime().exec(new String[] { "cmd", "/c", caminho });
            }
        }
        catch (IOException ex) {
            // exec does not wait for the program to finish, so this handler only sees failures to
            // start it.
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO + "Erro ao abrir .exe \n" + ex,
                            new TipoBotao[0]);
        }
    }
    
    public void chamaTabelaAtalho()
    {
        // Opens with no owner stage, unlike the other screens here that pass getStage().
        setTela(TabelaAtalhoController.class, null, null)
                .showAndWait();
    }
    
    private void tefFuncaoAdministrativa()
    {
        GerenciadorMenu.getMenu().funcaoTEF();
    }
    
    private void relatorioAtalhoSistema()
    {
        Map<String, Object> par = new HashMap<>();
        // The report receives the current company code under the parameter name codEmpresaView.
        par.put("codEmpresaView", Globais.getInteger(Glo.GCEMP));
        
        FuncaoRelatorio.visualizarPDF(getStage(), "AJD-Atalhos-Sistema", par);
    }
    
    // ATUALIZACAO
    public void chamaAtualizador()
    {
        try {
            // Any exception from the release screen, the properties file or starting the updater
            // is caught here and shown in a dialog, so menu callers never see it.
            chamaAtualizadorImpl();
        } catch (Exception e) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(e);
        }
    }
    
    public double lerPesoBalanca() throws Exception
    {
        ProcessBuilder builder = new ProcessBuilder();
        // cmd resolves the executable relative to the working directory, and waitFor below blocks
        // the calling thread until it exits.
        builder.command("cmd.exe", "/c", "Balanca.exe");
        OmmegaLog.log(builder.command());
        Process process = builder.start();
        int code = process.waitFor();
        // Exit code 1 is the only one treated as a reading, and it makes the method read VALOR
        // from section PESO of PESOLIDO.ini in the working directory. Any other code returns 0, so
        // a caller cannot tell a zero weight from a failed reading.
        if (code == 1)
        {
            Ini ini = new Ini(new File("PESOLIDO.ini"));
            return ini.get("PESO", "VALOR", Double.class);
        }
        return 0;
    }
    
    /**
     * Abre a tela de liberação e, se liberado, executa o atualizador e encerra a aplicação.
     * @throws IOException 
     */
    private void chamaAtualizadorImpl() throws IOException
    {
        TelaLiberacaoController controller = setTela(TelaLiberacaoController.class, getStage(), true);
        // Stops here when the release screen does not report success; nothing is written or
        // started.
        if (!controller.showAndWaitRetorno()) {
            return;
        }

        // Path.of with an empty first part resolves against the working directory; an existing
        // file is left as is, so channel and system name are written only the first time.
        Path arquivo = Path.of("", "atualijar.properties");
        if (Files.notExists(arquivo))
        {
            Propriedades propriedades = Propriedades.carregar();

            // The update channel is the company CNPJ from the globals, and the system name comes
            // from the running application kind.
            propriedades.setProperty("servidor.canal", Globais.getString(Glo.CNPJ));
            propriedades.setProperty("sistema.nome", getNomeSistema());
            propriedades.setProperty("sistema.diretorio", "");
            propriedades.salvar();
        }

        // The support password typed on the release screen goes to the updater as its last
        // command-line argument.
        String[] comandos = new String[] { "java", "-jar", "lib/atualijar-cliente-1.0.jar", controller.getSenhaSuporte() };
        // exec returns as soon as the updater process starts; the exit that follows ends this
        // application while the updater keeps running.
        Runtime.getRuntime().exec(comandos);

        // Encerra a aplicação atual.
        System.exit(0);
    }
    
    private String getNomeSistema()
    {
        // The switch expression has no default, so it must cover every Aplicacao constant; adding
        // a constant without a case here stops compilation.
        String s = switch (Aplicacao.getAplicacao())
        {
            case DEVOK_GESTAO -> "DevokGestao";
            case DEVOK_NFCE -> "DevokNfce";
            case TROLL_PAF_NFCE -> "TrollPafNfce";
            case DEVOK_MEI -> "DevokMEI";
        };
        
        return s;
    }
    
}
