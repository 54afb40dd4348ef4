/*
 * Lists afavorecidos rows that qualify as another payment form in the caller's context and hands
 * back the chosen one as a QueuPagto. showAndWait stores tipo, flag, tipoDuplicata and valor,
 * which atualizarTabela splices into the query each time the table loads. Choosing a row with F2
 * or a double-click stores its code, name and ctef_cheque and closes the window. Close, F12 or
 * Escape go through the overridden close, which zeroes codFavorecido, so getPagamento then reports
 * code 0.
 */
package br.com.meldevia.ommegaview.controller.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_acategoria;
import br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegacontroller.core.Aplicacao;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.classes.QueuPagto;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.MaterialButton;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;

public class TelaOutrasFormasController extends Controller {

    @FXML
    private CustomTableView<Model> tb_List2;

    @FXML
    private TableColumn<Model, String> tb_List2_col_AFA_CNomeFavorecido;
    @FXML
    private TableColumn<Model, String> tb_List2_col_ACA_CTipoCategoria;

    @FXML
    private MaterialButton btn_Select_2;

    @FXML
    private MaterialButton btn_Close;

    /**
     * Result fields, filled by handleSelect and read by the getters and getPagamento.
     */
    private int codFavorecido;
    private String formaPagamento;
    private int tipoPagamento;

    /**
     * Query inputs set by showAndWait and read by atualizarTabela.
     */
    private int tipo;
    private int flag;
    private String tipoDuplicata;
    private double valor;

    @Override
    public void init() {
        setTitulo("Outras Formas de Pagamento");
    }

    /**
     * Stores the inputs before super.showAndWait, because table loads triggered while the window
     * is open read them.
     */
    public void showAndWait(int tipo, int flag, String tipoDuplicata, double valor) {
        this.tipo = tipo;
        this.flag = flag;
        this.tipoDuplicata = tipoDuplicata;
        this.valor = valor;
        super.showAndWait();
    }

    /**
     * Resetting codFavorecido marks a cancelled dialog; formaPagamento and tipoPagamento keep
     * whatever they held before.
     */
    @Override
    public void close() {
        codFavorecido = 0;
        super.close();
    }

    @Deprecated
    public int getCOD_FAV() {
        return codFavorecido;
    }

    @Deprecated
    public String getFORMA() {
        return formaPagamento;
    }

    @Deprecated
    public int getTIPO() {
        return tipoPagamento;
    }

    public QueuPagto getPagamento() {
        return new QueuPagto(codFavorecido, tipoPagamento, formaPagamento);
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_Select_2, () -> handleSelect(), KeyCode.F2);
        addButton(btn_Close, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_List2_col_AFA_CNomeFavorecido, Mdl_Col_afavorecidos.cnomefavorecido);
        CustomTableView.setCol(tb_List2_col_ACA_CTipoCategoria, Mdl_Col_acategoria.ctipocategoria);
        tb_List2_col_ACA_CTipoCategoria.setSortable(false);

        // Each row reacts to a double-click by selecting through handleSelect; single clicks, and
        // clicks while nothing is selected, are ignored.
        tb_List2.setRowFactory(tableView -> {
            TableRow<Model> tr = new TableRow<>();

            tr.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
                if (tb_List2.getSelectionModel().getSelectedItem() == null) {
                    return;
                }

                if (event.getClickCount() == 2) {
                    handleSelect();
                }
            });

            return tr;
        });

        tb_List2.set(this::atualizarTabela);
    }

    private void atualizarTabela() {
        tb_List2.clear();

        // escapes single quotes so the value stays a literal inside the query
        String tipoDuplicataSql = tipoDuplicata == null ? null : tipoDuplicata.replace("'", "''");

        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append("A.ccodigofavorecido, A.cnomefavorecido, A.ccodcatefavo, A.cbrorece, A.cbrovenda, A.ctef_cheque, ");
        query.append("B.ccodigocategoria, B.ctipocategoria, ");
        query.append("C.i_tmf_codigo_emp ");
        query.append("FROM afavorecidos A ");
        query.append("LEFT OUTER JOIN acategoria B ON A.ccodcatefavo = B.ccodigocategoria ");
        query.append("LEFT OUTER JOIN tabempfavorecido C ON A.ccodigofavorecido = C.i_tmf_codigo_favo ");
        // Three OR branches: tipo 1 needs cbrovenda = 1 with category C for duplicate type 'S' or
        // D for 'E'. Tipo 2 needs cbrorece = 1 and tipo 4 needs cbrocredito = 1, each taking C
        // when valor is positive and D when negative, so a valor of 0 matches neither. The flag
        // test is ANDed inside the last branch only, so it limits tipo 4. For example, tipo 2 with
        // valor -50 keeps cbrorece = 1 rows of category D.
        query.append("WHERE ((").append(tipo).append(" = 1 AND cbrovenda = 1 AND ((ctipocategoria = 'C' AND '").append(tipoDuplicataSql).append("' = 'S') OR (ctipocategoria = 'D' AND '").append(tipoDuplicataSql).append("' = 'E'))) ");
        query.append("OR (cbrorece = 1 AND ").append(tipo).append(" = 2 AND ((").append(valor).append(" > 0 AND ctipocategoria = 'C') OR (").append(valor).append(" < 0 AND ctipocategoria = 'D'))) ");
        query.append("OR (cbrocredito = 1 AND ").append(tipo).append(" = 4 AND ((").append(valor).append(" > 0 AND ctipocategoria = 'C') OR (").append(valor).append(" < 0 AND ctipocategoria = 'D'))) AND (").append(flag).append(" = 0 OR (").append(flag).append(" <> 0 AND ctef_cheque = 1))) ");
        // This filter applies to every branch. Payees with no tabempfavorecido row have a null
        // i_tmf_codigo_emp and drop out despite the LEFT OUTER JOIN.
        query.append("AND ").append(Globais.getInteger(Glo.COD_EMPR)).append(" = i_tmf_codigo_emp ");
        query.append("ORDER BY A.cnomefavorecido ASC ");
        tb_List2.getLimit(query);
        tb_List2.getOffset(query);
        query.append(";");
        OmmegaLog.sql(query);

        try (PreparedStatement statement = Conexao.get(query); ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                // Under DEVOK_GESTAO, only rows whose ctef_cheque is null, empty or "0" are
                // listed.
                if (Aplicacao.getAplicacao() == Aplicacao.DEVOK_GESTAO && resultSet.getString("ctef_cheque") != null && !resultSet.getString("ctef_cheque").isEmpty() && !resultSet.getString("ctef_cheque").equals("0")) {
                    continue;
                }

                Model m = new Model(Mdl_Tables.afavorecidos);

                m.put(Mdl_Col_afavorecidos.ccodigofavorecido, resultSet.getString("ccodigofavorecido"));
                m.put(Mdl_Col_afavorecidos.cnomefavorecido, resultSet.getString("cnomefavorecido"));
                m.put(Mdl_Col_acategoria.ctipocategoria, resultSet.getString("ctipocategoria"));
                m.put(Mdl_Col_afavorecidos.ctef_cheque, resultSet.getString("ctef_cheque"));

                tb_List2.add(m);
            }

            // Preselects the first row so F2 works without a click.
            tb_List2.getSelectionModel().selectFirst();
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    private void handleSelect() {
        Model item = tb_List2.getItem();

        if (item == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }

        // ctef_cheque is read as an integer and becomes the tipoPagamento passed into QueuPagto.
        codFavorecido = item.getInteger(Mdl_Col_afavorecidos.ccodigofavorecido);
        formaPagamento = item.get(Mdl_Col_afavorecidos.cnomefavorecido);
        tipoPagamento = item.getInteger(Mdl_Col_afavorecidos.ctef_cheque);

        // Calls super.close to skip this class's close override, which would zero the code just
        // stored.
        super.close();
    }

}
