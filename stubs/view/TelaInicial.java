// Stand-in for the maker's old devokbackup start screen (not served by any registry): written from this project's callers.
package view;

import br.com.meldevia.devokbackup.controller.GerenciadorBackupController;
import br.com.meldevia.devokbackup.core.Dados;
import br.com.meldevia.noquery.config.ConfigConexao;

/**
 * Old entry point of the backup manager: reads "key=value" arguments (server, usuario, database,
 * porta) and opens the backup window; the password is the saved connection password.
 */
public class TelaInicial {

    public static void main(String[] args) {
        Dados dados = new Dados();
        dados.setSenha(ConfigConexao.SENHA.get());
        for (String arg : args) {
            String[] par = arg.split("=", 2);
            String valor = par.length > 1 ? par[1] : "";
            switch (par[0]) {
                case "server" -> dados.setServidor(valor);
                case "usuario" -> dados.setUsuario(valor);
                case "database" -> dados.setBanco(valor);
                case "porta" -> dados.setPorta(valor);
                default -> {
                }
            }
        }
        GerenciadorBackupController.setTela(GerenciadorBackupController.class, null, true).showAndWait(dados);
    }
}
