/*
 * Edits the database connection settings: user, password, server, port and database. For the two
 * NFC-e application kinds it also edits the proxy server, proxy port and print type, which are
 * kept in an ini file. Testing copies the fields into ConfigConexao with the postgres database,
 * checks the password off the UI thread, and then fills the database combo with the non-template
 * databases. Saving writes the values to ConfigConexao, Globais and Config and persists them
 * through TrollCNX. Cancelling, or closing the window without saving, restores the snapshot taken
 * when the window opened.
 */
package br.com.meldevia.ommegaview.controller.principal;

import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.mkcode.modelsPostgres.Mdl_Col_Pg_Database;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.comunicacao.Tipo_Ordem;
import br.com.meldevia.noquery.config.ConfigConexao;
import br.com.meldevia.noquery.config.SenhaSen;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaconfig.Config;
import br.com.meldevia.ommegaconfig.TipoConfig;
import br.com.meldevia.ommegaconfig.TrollCNX;
import br.com.meldevia.ommegacontroller.core.Aplicacao;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.NfeIni;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyCode;
import javafx.stage.WindowEvent;

public class ConfigurarConexaoController extends Controller {

    @FXML
    private TextFieldValor<String> tf_usuario;
    @FXML
    private PasswordField tf_senha;
    @FXML
    private TextFieldValor<String> tf_servidor;
    @FXML
    private TextFieldValor<Integer> tf_porta;
    @FXML
    private ComboBox<String> cb_database;     
    @FXML
    private MaterialButton btn_testeConexao;

    @FXML
    private TextFieldValor<String> tf_servidorProxy;
    @FXML
    private TextFieldValor<Integer> tf_portaProxy;
    @FXML
    private ComboBoxValor<String, String> cb_tipoImpressao;
    
    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private MaterialButton btn_cancelar;

    @FXML
    private TabPane tabPane;
    @FXML
    private Tab tab_confBd;
    @FXML
    private Tab tab_confNfce;

    /**
     * Once true, the on-hidden handler no longer rolls the settings back. handleSalvar sets it
     * only after TrollCNX has loaded successfully.
     */
    private boolean salvar = false;

    /**
     * Snapshot of ConfigConexao taken when the window opens. It is the source for the cancel
     * rollback and for the preferred database in the combo.
     */
    private InfConfigConexao conexao_inicial;

    /**
     * Created only for the NFC-e applications; handleSalvar uses it only under the same
     * application check.
     */
    private NfeIni nfeIni;

    public ConfigurarConexaoController() {
        criarBarraSuperior = false;//desativa a barra do SO.
    }

    @Override
    public void init() {

        setTitulo("Configurar Conexão");

        tf_usuario.setValor("");
        tf_servidor.setValor("");
        tf_porta.setValor(0);
        
        tf_servidorProxy.setValor("");
        tf_portaProxy.setValor(0);
        // The display names map to the values "0" and "1", which are stored in the ini under
        // tipo_impressao.
        cb_tipoImpressao.add("Detalhado", "0");
        cb_tipoImpressao.add("Resumido", "1");

        addButton(btn_salvar,  () -> handleSalvar(), KeyCode.F5);
        addButton(btn_cancelar,  () -> handleCancelar(), KeyCode.F12, KeyCode.ESCAPE);
        addButton(btn_testeConexao,  () -> handleTestarConexao());

        // Pressing Enter in any of the four connection fields runs a connection test.
        EventHandler<ActionEvent> event = e -> handleTestarConexao();

        tf_usuario.setOnAction(event);
        tf_senha.setOnAction(event);
        tf_servidor.setOnAction(event);
        tf_porta.setOnAction(event);

        boolean conexaoAberta = false;

        try {
            // The open state is read before carregarConexao disconnects. That way, a test runs
            // automatically only when a connection was open when the window appeared.
            conexaoAberta = Conexao.aberto();
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }

        carregarConexao();

        if (conexaoAberta) {
            handleTestarConexao();
        }

    }

    /**
     * Loads TrollCNX before changing anything; if loading fails, an error is shown and nothing is
     * changed. Order of steps: disconnect, copy the fields into ConfigConexao, mirror the database
     * and server into Globais, copy ConfigConexao into Config, then persist.
     */
    private void handleSalvar() {
        TrollCNX trollCNX;
        try {
            trollCNX = new TrollCNX().carregarCompleto();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        }

        salvar = true;

        Conexao.desconectar();

        // The password is not read from tf_senha here, so ConfigConexao.SENHA keeps whatever the
        // last test or the opening snapshot left in it.
        ConfigConexao.USUARIO.set(tf_usuario.getValor());
        ConfigConexao.SERVIDOR.set(tf_servidor.getValor());
        // The port is kept as text, taken from the field's text and not from its Integer value.
        ConfigConexao.PORTA.set(tf_porta.getText());
        // Taken from the combo selection, which is null when the combo has no selected item.
        ConfigConexao.BANCO.set(cb_database.getSelectionModel().getSelectedItem());

        Globais.set(Glo.BANCO, cb_database.getSelectionModel().getSelectedItem());
        Globais.set(Glo.SERVIDOR, tf_servidor.getValor());

        Config.set(TipoConfig.USUARIO, ConfigConexao.USUARIO.get());
        Config.set(TipoConfig.SERVIDOR, ConfigConexao.SERVIDOR.get());
        Config.set(TipoConfig.PORTA, ConfigConexao.PORTA.get());
        Config.set(TipoConfig.BANCO, ConfigConexao.BANCO.get());

        try {
            trollCNX.salvar();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        }

        // The same defaults as in carregarConexao are applied before writing, for example an empty
        // server becomes "localhost" and port 0 becomes 9001.
        if (Aplicacao.getAplicacao() == Aplicacao.DEVOK_NFCE || Aplicacao.getAplicacao() == Aplicacao.TROLL_PAF_NFCE) {
            HashMap<NfeIni.ConfigIni, String> mapProxy = new HashMap<>();

            if (tf_servidorProxy.getValor().isEmpty()){
                tf_servidorProxy.setValor("localhost");
            } 

            if (tf_portaProxy.getValor() == 0){
                tf_portaProxy.setValor(9001);
            }

            mapProxy.put(NfeIni.ConfigIni.ip_servidor, tf_servidorProxy.getValor());
            mapProxy.put(NfeIni.ConfigIni.porta_servidor, tf_portaProxy.getText());
            // The stored print type is the value ("0" or "1"), not the display name.
            mapProxy.put(NfeIni.ConfigIni.tipo_impressao, cb_tipoImpressao.getSelectedValue());

            nfeIni.salvarIni(mapProxy);
        }
        close();
    }

    /**
     * The test always connects to the postgres database, whatever the combo holds, so the list of
     * databases can be read before one is chosen.
     */
    private void handleTestarConexao() {

        Conexao.desconectar();

        ConfigConexao.USUARIO.set(tf_usuario.getValor());
        ConfigConexao.SERVIDOR.set(tf_servidor.getValor());
        ConfigConexao.PORTA.set(tf_porta.getText());
        ConfigConexao.BANCO.set("postgres");

        // Runs on the common ForkJoin pool. The password is set there and tested, and any failure
        // is rethrown as a RuntimeException carrying only the message, which completes the future
        // exceptionally.
        CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {

            ConfigConexao.SENHA.set(SenhaSen.getSen());
            try {
                SenhaSen.testarConexao2();
            } catch (java.lang.Exception ex) {
                throw new RuntimeException(ex.getMessage());
            }
        });

        // carregaBases runs only when the test completed normally, on the thread that completed
        // the future.
        future.thenApply(t -> {
            carregaBases();
            return null;
        });

        // On failure the list is emptied; on success carregaBases empties it before its additions.
        future.handle((t, u) -> {
            if (u != null) {
                Platform.runLater(() -> cb_database.getItems().clear());
            }
            return null;
        });

        MensagemConfirmacaoController.criar(getStage()).showAndWait("Aguarde\n\nTentando conexão", future);
    }

    /**
     * Runs off the JavaFX thread, so every change to the combo is posted through
     * Platform.runLater. Those tasks run in the order they are posted, so the clear happens before
     * the additions.
     */
    private void carregaBases() {
        try {
            Platform.runLater(() -> cb_database.getItems().clear());
            Dao_Select select = new Dao_Select(Mdl_Tables.Pg_Database);

            // Keeps only databases that are not templates, leaves out postgres and trollsd, and
            // sorts them by name in ascending order.
            select.addWhere(null, Mdl_Col_Pg_Database.datistemplate, Tipo_Operacao.IGUAL, false);
            select.addWhere(Tipo_Condicao.AND, Mdl_Col_Pg_Database.datname, Tipo_Operacao.DIFERENTE, "postgres");
            select.addWhere(Tipo_Condicao.AND, Mdl_Col_Pg_Database.datname, Tipo_Operacao.DIFERENTE, "trollsd");
            select.addOrderBy(Mdl_Col_Pg_Database.datname, Tipo_Ordem.ORDEM_ASC);

            List<Model> list = new ArrayList<>();
            list = select.select(Mdl_Col_Pg_Database.datname);

            // An empty result leaves the combo cleared with no selection.
            if (!list.isEmpty()) {
                for (Model model : list) {
                    // Each posted task captures its own model, so the entries are added in query
                    // order.
                    Platform.runLater(() -> cb_database.getItems().add(model.get(Mdl_Col_Pg_Database.datname)));
                }

                // Queued after the additions, so the checks see the loaded list.
                Platform.runLater(() -> {
                    //seta o combo caso a base da config esteja na lista
                    if (cb_database.getItems().contains(conexao_inicial.getBanco())) {
                        // The database from the opening snapshot is preferred when it is still in
                        // the list.
                        cb_database.setValue(conexao_inicial.getBanco());
                    }

                    /*Caso o combo não tenha sido setado anteriormente entao seleciona o primeiro item (posição 0)*/
                    if (cb_database.getSelectionModel().getSelectedItem() == null) {
                        // Otherwise the first entry, which is the alphabetically first name, is
                        // selected.
                        cb_database.getSelectionModel().select(0);
                    }
                });
            }

        } catch (NoQueryException ex) {
            // Only the message of the NoQueryException is kept in the RuntimeException.
            throw new RuntimeException(ex.getMessage());
        }
    }

    /**
     * Restores all five snapshot values, the password included, after disconnecting. The on-hidden
     * handler also calls this when the window was not saved.
     */
    private void handleCancelar() {
        Conexao.desconectar();

        ConfigConexao.USUARIO.set(conexao_inicial.getUsuario());
        ConfigConexao.SENHA.set(conexao_inicial.getSenha());
        ConfigConexao.SERVIDOR.set(conexao_inicial.getServidor());
        ConfigConexao.PORTA.set(conexao_inicial.getPorta());
        ConfigConexao.BANCO.set(conexao_inicial.getBanco());
        close();
    }

    /**
     * Disconnects first and then takes the snapshot, so the snapshot holds the configuration
     * values and not any state of a live connection.
     */
    private void carregarConexao() {
        Conexao.desconectar();

        conexao_inicial = new InfConfigConexao(
                ConfigConexao.USUARIO.get(),
                ConfigConexao.SENHA.get(),
                ConfigConexao.SERVIDOR.get(),
                ConfigConexao.PORTA.get(),
                ConfigConexao.BANCO.get()
        );

        tf_usuario.setValor(conexao_inicial.getUsuario());
        tf_senha.setText(conexao_inicial.getSenha());
        tf_servidor.setValor(conexao_inicial.getServidor());
        tf_porta.setText(conexao_inicial.getPorta());

        if (Aplicacao.getAplicacao() == Aplicacao.DEVOK_NFCE || Aplicacao.getAplicacao() == Aplicacao.TROLL_PAF_NFCE) {
            nfeIni = new NfeIni();

            tf_servidorProxy.setValor(nfeIni.get(NfeIni.ConfigIni.ip_servidor));
            // The port is read from the ini as text; an unset value that reads back as 0 is
            // replaced by 9001 below.
            tf_portaProxy.setText(nfeIni.get(NfeIni.ConfigIni.porta_servidor));
            if (tf_servidorProxy.getValor().isEmpty()){
                tf_servidorProxy.setValor("localhost");
            } 

            if (tf_portaProxy.getValor() == 0){
                tf_portaProxy.setValor(9001);
            }
            cb_tipoImpressao.selectValue(nfeIni.get(NfeIni.ConfigIni.tipo_impressao));
        } else {
            // Other applications have no proxy settings, so their tab is removed.
            tabPane.getTabs().remove(tab_confNfce);
        }

        //Quando clicar no X da janela, chamar o metodo cancelar
        stage.setOnHidden((WindowEvent event) -> {
            if (!salvar) {
                handleCancelar();
            }
        });
    }

    /**
     * Plain holder for the five connection values, all stored as strings. The constructor's base
     * argument fills banco.
     */
    private class InfConfigConexao {

        private String usuario;
        private String senha;
        private String servidor;
        private String porta;
        private String banco;

        public InfConfigConexao(String usuario, String senha, String servidor, String porta, String base) {
            this.usuario = usuario;
            this.senha = senha;
            this.servidor = servidor;
            this.porta = porta;
            this.banco = base;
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

        public void setBanco(String base) {
            this.banco = base;
        }

    }

}
