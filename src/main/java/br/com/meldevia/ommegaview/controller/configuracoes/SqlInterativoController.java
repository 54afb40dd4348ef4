/*
 * Runs whatever SQL is typed in the text area and shows the outcome. A statement that returns rows
 * rebuilds the result grid from scratch, with one column per result column titled by its label and
 * one String array per row. Any other statement only shows a success message. Rows are held as
 * plain objects, and each column's cell factory reads its own position from the row's array.
 */
package br.com.meldevia.ommegaview.controller.configuracoes;

import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;

public class SqlInterativoController extends Controller {

    @FXML
    private TextArea ta_query;
    @FXML
    private MaterialButton btn_executar;
    @FXML
    private TableView<Object> tb_resultado;
    @FXML
    private MaterialButton btn_sair;

    /**
     * Opens TelaLiberacaoController as a modal screen over this stage and returns the boolean it
     * gives back.
     */
    public boolean verificacao() {
        return setTela(
                TelaLiberacaoController.class,
                getStage(),
                true
        ).showAndWaitRetorno();
    }

    @Override
    public void init() {
        setTitulo("SQL Interativo");
        addButton(btn_executar, this::handleExecutar, KeyCode.F5);
        addButton(btn_sair, this::close, KeyCode.F12, KeyCode.ESCAPE);
    }

    private void handleExecutar() {
        // Only completely empty text is skipped; text made only of whitespace is still sent to the
        // database.
        if (!ta_query.getText().isEmpty()) {
            try (PreparedStatement statement = Conexao.get(ta_query.getText())) {
                // The old grid is cleared only after the statement is obtained, so if Conexao.get
                // throws, the previous result stays on screen.
                tb_resultado.getItems().clear();
                tb_resultado.getColumns().clear();
                OmmegaLog.sql(ta_query.getText());
                // Following JDBC, execute() returns true only when the first result is a result
                // set, which decides between filling the grid and showing the message.
                if (statement.execute()) {
                    try (ResultSet resultSet = statement.getResultSet()) {
                        int c = 0;
                        for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                            final TableColumn<Object, Object> tableColumn = new TableColumn<Object, Object>(resultSet.getMetaData().getColumnLabel(i));
                            tb_resultado.getColumns().add(tableColumn);
                            // The one-element array gives the lambda a fixed copy of this column's
                            // zero-based position, since c changes later. c runs one behind i, so
                            // the third result column reads index 2 of each row.
                            int[] indice = {c};
                            tableColumn.setCellValueFactory(cellData -> {
                                TableColumn.CellDataFeatures<?, ?> features = (TableColumn.CellDataFeatures<?, ?>) cellData;
                                // Each row item is a String[] built below, so this cast holds for
                                // every row; line breaks are removed from each value before
                                // display.
                                String s = ((String[]) features.getValue())[indice[0]];
                                s = Formatacao.RETIRA_QUEBRA_LINHA.formata(s);
                                return new SimpleObjectProperty(s);
                            });
                            c++;
                        }
                        while (resultSet.next()) {
                            // The array length equals the column count, and getString takes
                            // 1-based positions, hence i + 1.
                            String[] valor = new String[tb_resultado.getColumns().size()];
                            for (int i = 0; i < tb_resultado.getColumns().size(); i++) {
                                valor[i] = resultSet.getString(i + 1);
                            }

                            tb_resultado.getItems().add(valor);
                        }
                        tb_resultado.refresh();
                        tb_resultado.getSelectionModel().selectFirst();
                    }
                } else {
                    MensagemConfirmacaoController.criar(getStage())
                            .setIcone(TipoIcone.SUCESSO)
                            .showAndWait("Comando executado com sucesso.");
                }
            } catch (SQLException ex) {
                // Errors from preparing or running the statement show the resource-access message
                // together with the exception.
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO.getMensagem(), ex);
            }
        }
    }

}
