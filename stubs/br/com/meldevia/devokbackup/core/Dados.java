// Stand-in for the maker's devokbackup library (not served by any registry): written from this project's callers.
package br.com.meldevia.devokbackup.core;

/**
 * Connection data of the database to back up.
 */
public class Dados {

    private String servidor = "";
    private String porta = "";
    private String banco = "";
    private String usuario = "";
    private String senha = "";

    public String getServidor() {
        return servidor;
    }

    public void setServidor(String servidor) {
        this.servidor = servidor;
    }

    public String getPorta() {
        return porta;
    }

    public void setPorta(String porta) {
        this.porta = porta;
    }

    public String getBanco() {
        return banco;
    }

    public void setBanco(String banco) {
        this.banco = banco;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public String getSenha() {
        return senha;
    }

    public void setSenha(String senha) {
        this.senha = senha;
    }
}
