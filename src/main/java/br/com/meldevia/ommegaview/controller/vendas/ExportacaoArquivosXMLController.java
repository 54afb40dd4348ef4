/*
 * Screen that lists NFC-e XML export requests, lets the user request a new export for a month and
 * year, and downloads finished ones as a ZIP. Each server call uses a fresh
 * EventosNotaEletronicaController: create it with setTela, call the operation, showAndWait, then
 * read excecoes, getErro or the result list. show and showAndWait refresh the list first and open
 * the window only if that query raised no error. Each row is a String array: elements 0 and 1 form
 * the period, and element 2 holds either the download URL or a text containing "aguarde" while the
 * export is still being processed.
 */
package br.com.meldevia.ommegaview.controller.vendas;

import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomTableViewOffline;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;
import javafx.stage.FileChooser;
import javafx.util.Callback;

public class ExportacaoArquivosXMLController extends Controller {

    private @FXML ComboBoxValor<String, String> cb_mes;
    private @FXML TextFieldValor<Integer> tf_ano;

    private @FXML MaterialButton btn_exportar, btn_atualizar;

    private @FXML CustomTableViewOffline<Object[]> tb_listaArquivos;
    private @FXML TableColumn<Object[], String> tb_listaArquivos_col_periodo, tb_listaArquivos_col_download;

    private @FXML MaterialButton btn_sair;

    @Override
    public void init() {
        setTitulo("Exportação de Arquivos XML");
    }

    @Override
    public void show() {
        // If the initial query fails, atualizar has already shown the error and the window is
        // never opened.
        if (atualizar()) {
            super.show();
        }
    }

    @Override
    public void showAndWait() {
        if (atualizar()) {
            super.showAndWait();
        }
    }

    @Override
    protected void iniciarTextFields() {
        tf_ano.setValor(DataWrapper.get().dataAtual.getYear());
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_exportar, () -> exportar(), KeyCode.F3);
        addButton(btn_atualizar, () -> atualizar(), KeyCode.F5);

        addButton(btn_sair, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarComponentes() {
        // Each entry has a display name and a value from "1" to "12"; exportar uses the selected
        // index rather than this value.
        cb_mes.add("Janeiro", "1");
        cb_mes.add("Fevereiro", "2");
        cb_mes.add("Março", "3");
        cb_mes.add("Abril", "4");
        cb_mes.add("Maio", "5");
        cb_mes.add("Junho", "6");
        cb_mes.add("Julho", "7");
        cb_mes.add("Agosto", "8");
        cb_mes.add("Setembro", "9");
        cb_mes.add("Outubro", "10");
        cb_mes.add("Novembro", "11");
        cb_mes.add("Dezembro", "12");
        // The index is the current month minus one, so month 3 selects index 2, "Março".
        cb_mes.getSelectionModel().select(DataWrapper.get().dataAtual.getMonthValue() - 1);
    }

    @Override
    protected void iniciarTabelas() {
        // Shows elements 0 and 1 joined by a slash, so a row ["5","7",link] displays "5/7".
        tb_listaArquivos_col_periodo.setCellValueFactory(dados -> new SimpleObjectProperty(dados.getValue()[0] + "/" + dados.getValue()[1]));
        Callback<TableColumn<Object[], String>, TableCell<Object[], String>> cellFactory = (TableColumn<Object[], String> coluna) -> {
            TableCell<Object[], String> cell = new TableCell<Object[], String>() {
                @Override
                public void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty) {
                        setGraphic(null);
                        setText(null);
                    } else {
                        // The row is fetched by index, because this column has no value factory
                        // and its item is not used.
                        Object[] link = getTableView().getItems().get(getIndex());
                        // The check ignores case; any link text containing "aguarde" shows a
                        // waiting label instead of a download link.
                        if (!link[2].toString().toLowerCase().contains("aguarde")) {
                            Hyperlink hiperLink = new Hyperlink("Clique aqui para fazer o download.");
                            hiperLink.setOnAction((evento) -> {
                                bloquearChooser = true;
                                FileChooser chooser = new FileChooser();
                                chooser.setTitle("Destino XMLs");
                                // The suggested name uses elements 0 and 1 joined by a hyphen, and
                                // the only filter offered is *.zip.
                                chooser.setInitialFileName("Arquivos XML " + link[0] + "-" + link[1]);
                                chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Arquivo ZIP (*.zip)", "*.zip"));
                                File file = chooser.showSaveDialog(getStage());

                                // A cancelled save dialog returns null, and then nothing is
                                // downloaded or shown.
                                if (file != null) {
                                    // Runs synchronously on the FX thread, before the progress
                                    // dialog below is opened.
                                    downloadArquivo(link[2].toString(), file.getPath());

                                    EventosNotaEletronicaController eventosNota = Controller.setTela(EventosNotaEletronicaController.class, null, true);
                                    eventosNota.consultaExportacao();
                                    eventosNota.showAndWait();

                                    MensagemConfirmacaoController.criar(getStage())
                                            .setIcone(TipoIcone.SUCESSO)
                                            .showAndWait("Arquivos exportados com sucesso em:\n" + file.getPath());
                                }
                            });
                            setGraphic(hiperLink);
                        } else {
                            setGraphic(new Label("Aguarde, em processamento..."));
                        }
                        setText(null);
                    }
                }
            };

            return cell;
        };

        tb_listaArquivos_col_download.setCellFactory(cellFactory);

        tb_listaArquivos.setAjusteAutomatico();
    }

    /**
     * Copies the URL's stream into the file one byte at a time; try-with-resources closes both
     * streams. A malformed URL or any read or write failure surfaces as an IOException and is
     * shown in an error dialog.
     */
    private void downloadArquivo(String link, String localSalvar) {
        try {
            URL url = new URL(link);
            try (InputStream is = url.openStream();
                    FileOutputStream fos = new FileOutputStream(localSalvar)) {
                int umByte;
                while ((umByte = is.read()) != -1) {
                    fos.write(umByte);
                }
            }
        } catch (IOException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao realizar download dos XMLs.", ex);
        }
    }

    /**
     * The month sent is the selected index plus one, e.g. index 0 sends 1. On success the list is
     * reloaded; otherwise the joined errors are shown.
     */
    private void exportar() {
        EventosNotaEletronicaController eventosNota = setTela(EventosNotaEletronicaController.class, null, true);
        eventosNota.solicitaExportacao(cb_mes.getSelectionModel().getSelectedIndex() + 1, tf_ano.getValor());
        eventosNota.showAndWait();

        if (!eventosNota.excecoes()) {
            atualizar();
        } else {
            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.ERRO).showAndWait("Erro ao solicitar XMLs para exportação.\n" + eventosNota.getErro());
        }
    }

    /**
     * Returns false only when the query recorded an error. A null list shows "no requests" and
     * still returns true, leaving the table unchanged.
     */
    private boolean atualizar() {
        EventosNotaEletronicaController eventosNota = setTela(EventosNotaEletronicaController.class, null, true);
        eventosNota.consultaExportacao();
        eventosNota.showAndWait();

        List<String[]> retorno = eventosNota.getListaArquivosXml();

        if (!eventosNota.excecoes()) {
            if (retorno != null) {
                // The table is cleared only when a list came back, so a failed or empty query
                // keeps the rows that were already shown.
                tb_listaArquivos.getItems().clear();
                for (String[] registro : retorno) {
                    // Rows with fewer than two elements are skipped, since the period column reads
                    // elements 0 and 1.
                    if (registro.length > 1) {
                        tb_listaArquivos.getItems().add(registro);
                    }
                }
            } else {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Não existem solicitações de exportação.");
            }
        } else {
            String mensagem;
            // A "Connection refused" message gets a hint to check the NFC-e connection settings
            // (1); any other error is shown verbatim (2).
            if (eventosNota.getErro().contains("Connection refused: connect")) {
                mensagem = "Erro ao consultar XMLs para exportação (1).\n\nVerifique as configurações de conexão NFCE.";
            } else {
                mensagem = "Erro ao consultar XMLs para exportação (2).\n\n" + eventosNota.getErro();
            }
            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.ERRO).showAndWait(mensagem);
            return false;
        }
        return true;
    }

}
