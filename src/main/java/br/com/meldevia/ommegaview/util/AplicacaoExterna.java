/*
 * Deprecated helpers that start external programs. One runs an executable path through the command
 * shell after checking that the file exists. The other passes the stored database connection
 * settings to another program's main method as name=value arguments.
 */
package br.com.meldevia.ommegaview.util;

import br.com.meldevia.noquery.config.ConfigConexao;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;

import java.io.File;
import java.io.IOException;

import view.TelaInicial;

@Deprecated
public class AplicacaoExterna {
    
    @Deprecated
    public static void iniciaExePrompt(String caminho) {
        try {
            File f = new File(caminho);
            // A missing file is reported in a dialog and nothing is launched.
            if (!f.exists()) {
                MensagemConfirmacaoController
                        .criar(null).showAndWait(
                                "Erro ao executar .exe\nArquivo não encontrado em: ",
                                caminho);
                return;
            }

            // The path is run through "cmd /c", so this only works on Windows; it is passed as a
            // single argument.
            Runtime.getRuntime().exec(new String[] { "cmd", "/c", caminho });
        } catch (IOException ex) {
            MensagemConfirmacaoController.criar(null)
                    .showAndWait("Erro ao abrir .exe ", ex);
        }
    }
    
    @Deprecated
    public static void iniciaGerenciadorBackup() {
        
        // Each argument is built as name=value from the connection configuration, which the called
        // main method receives as its args.
        String[] parametros_gerenciador = new String[]{
                "server=" + ConfigConexao.SERVIDOR.get(),
                "usuario=" + ConfigConexao.USUARIO.get(),
                "database=" + ConfigConexao.BANCO.get(),
                "porta=" + ConfigConexao.PORTA.get()};
        
        TelaInicial.main(parametros_gerenciador);
    }
}
