// Stand-in for the maker's devokbackup library (not served by any registry): written from this project's callers.
package br.com.meldevia.devokbackup.controller;

import br.com.meldevia.devokbackup.core.Dados;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Backup window: copies the database with pg_dump (custom format) into a folder, by default
 * <dados>/backup, and records each successful backup in tbackup (tipo 1).
 */
public class GerenciadorBackupController {

    private final Stage stage = new Stage();
    private final TextField tf_pasta = new TextField();
    private final TextArea ta_log = new TextArea();
    private final Button btn_backup = new Button("Fazer Backup (F5)");
    private final Label lb_banco = new Label();
    private Dados dados;

    public static <T extends GerenciadorBackupController> T setTela(Class<T> classe, Window dono, boolean bloquear) {
        try {
            T controller = classe.getDeclaredConstructor().newInstance();
            Stage stage = ((GerenciadorBackupController) controller).stage;
            stage.initOwner(dono);
            stage.initModality(bloquear ? Modality.APPLICATION_MODAL : Modality.WINDOW_MODAL);
            return controller;
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException(ex);
        }
    }

    public GerenciadorBackupController() {
        tf_pasta.setText(new File(System.getProperty("ommega.dados", System.getProperty("user.dir")), "backup").getAbsolutePath());
        Button btn_pasta = new Button("...");
        btn_pasta.setOnAction(e -> escolherPasta());
        Button btn_sair = new Button("Sair (F12)");
        btn_sair.setOnAction(e -> stage.close());
        btn_backup.setOnAction(e -> fazerBackup());
        ta_log.setEditable(false);
        HBox.setHgrow(tf_pasta, Priority.ALWAYS);
        VBox.setVgrow(ta_log, Priority.ALWAYS);
        VBox raiz = new VBox(8, lb_banco, new Label("Pasta do backup:"), new HBox(4, tf_pasta, btn_pasta), ta_log, new HBox(8, btn_backup, btn_sair));
        raiz.setPadding(new Insets(10));
        Scene scene = new Scene(raiz, 560, 380);
        scene.setOnKeyReleased(e -> {
            if (e.getCode() == KeyCode.F5 && !btn_backup.isDisabled()) {
                fazerBackup();
            } else if (e.getCode() == KeyCode.F12 || e.getCode() == KeyCode.ESCAPE) {
                stage.close();
            }
        });
        stage.setScene(scene);
        stage.setTitle("Gerenciador de Backup");
    }

    public void showAndWait(Dados dados) {
        this.dados = dados;
        lb_banco.setText("Banco: " + dados.getBanco() + " em " + dados.getServidor() + ":" + dados.getPorta());
        stage.showAndWait();
    }

    private void escolherPasta() {
        DirectoryChooser chooser = new DirectoryChooser();
        File atual = new File(tf_pasta.getText());
        if (atual.isDirectory()) {
            chooser.setInitialDirectory(atual);
        }
        File pasta = chooser.showDialog(stage);
        if (pasta != null) {
            tf_pasta.setText(pasta.getAbsolutePath());
        }
    }

    private void fazerBackup() {
        File pasta = new File(tf_pasta.getText());
        if (!pasta.isDirectory() && !pasta.mkdirs()) {
            log("Não foi possível criar a pasta " + pasta);
            return;
        }
        String nome = dados.getBanco() + "_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".backup";
        File arquivo = new File(pasta, nome);
        btn_backup.setDisable(true);
        log("Iniciando backup em " + arquivo);
        Thread thread = new Thread(() -> executar(arquivo), "backup");
        thread.setDaemon(true);
        thread.start();
    }

    private void executar(File arquivo) {
        try {
            ProcessBuilder builder = new ProcessBuilder("pg_dump", "-h", dados.getServidor(), "-p", dados.getPorta(),
                    "-U", dados.getUsuario(), "-F", "c", "-f", arquivo.getAbsolutePath(), dados.getBanco());
            builder.environment().put("PGPASSWORD", dados.getSenha());
            builder.redirectErrorStream(true);
            Process process = builder.start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String linha;
                while ((linha = reader.readLine()) != null) {
                    log(linha);
                }
            }
            if (process.waitFor() != 0) {
                log("Backup falhou (pg_dump terminou com código " + process.exitValue() + ").");
                return;
            }
            registrarBackup();
            log("Backup concluído: " + arquivo.getAbsolutePath() + " (" + arquivo.length() + " bytes)");
        } catch (Exception ex) {
            log("Erro ao fazer backup: " + ex.getMessage());
        } finally {
            Platform.runLater(() -> btn_backup.setDisable(false));
        }
    }

    private void registrarBackup() throws Exception {
        String url = "jdbc:postgresql://" + dados.getServidor() + ":" + dados.getPorta() + "/" + dados.getBanco();
        try (Connection conexao = DriverManager.getConnection(url, dados.getUsuario(), dados.getSenha());
             PreparedStatement insert = conexao.prepareStatement("INSERT INTO tbackup (datab, tipo, erro) VALUES (current_date, '1', '0');")) {
            insert.execute();
        }
    }

    private void log(String texto) {
        Platform.runLater(() -> ta_log.appendText(texto + "\n"));
    }
}
