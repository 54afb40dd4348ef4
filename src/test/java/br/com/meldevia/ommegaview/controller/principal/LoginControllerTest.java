package br.com.meldevia.ommegaview.controller.principal;

import br.com.meldevia.ommegaview.TesteTela;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;

import javafx.scene.control.TextField;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * LOGIN: the login screen as the start opens it, against the seed operator.
 */
class LoginControllerTest extends TesteTela {

    @BeforeEach
    void semOperador() {
        Globais.set(Glo.OPERADOR, null);
        Globais.set(Glo.COD_EMPR, null);
    }

    /** Types the login and presses Entrar, as the operator does. */
    private LoginController entrar(String usuario, String senha) throws Exception {
        LoginController login = abrir(LoginController.class);
        TextField tf_usuario = no(login, "tf_usuario");
        TextField tf_senha = no(login, "tf_senha");
        noFx(() -> {
            tf_usuario.setText(usuario);
            tf_senha.setText(senha);
            return null;
        });
        clicarEsperando(no(login, "btn_entrar"));
        return login;
    }

    @Test
    void operadorDoSeedEntraECarregaOperadorEEmpresa() throws Exception {
        entrar("ADMIN", "admin");
        assertEquals(1, Globais.getInteger(Glo.OPERADOR));
        assertEquals("ADMIN", Globais.getString(Glo.USUARIO));
        assertEquals(1, Globais.getInteger(Glo.COD_EMPR));
        assertEquals("OMMEGA LOJA TESTE", Globais.getString(Glo.EMPRESA));
        assertEquals("11222333000181", Globais.getString(Glo.CNPJ));
    }

    @Test
    void senhaErradaERecusada() throws Exception {
        LoginController login = entrar("ADMIN", "errada");
        assertEquals(0, Globais.getInteger(Glo.OPERADOR));
        assertTrue(no(login, "tf_senha").getStyleClass().contains("campo-invalido"));
    }
}
