/*
 * Lists one client's credit entries from the ahcontas table in a paged table and returns the
 * chosen entry's idhistorico to the caller; a static method sums those credits. A caller passes
 * the client code and the history ids to leave out through showAndWaitRetorno, which turns them
 * into the WHERE text kept in Loc_filtro. The table then calls attLista for each page, which adds
 * that text to the table's ORDER BY, LIMIT and OFFSET. The value in codRetorno, written through
 * setCodRetorno, is what showAndWaitRetorno returns once the window closes.
 */
package br.com.meldevia.ommegaview.controller.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_ahcontas;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class TabelaCreditosController extends Controller implements Listavel {

    @FXML
    private CustomTableView<Model> tb_Browse1;

    @FXML
    private TableColumn<Model, String> tb_Browse1_col_cdatahistorico;
    @FXML
    private TableColumn<Model, String> tb_Browse1_col_cdescricaohistorico;
    @FXML
    private TableColumn<Model, String> tb_Browse1_col_cvalorcreditohistorico;
    @FXML
    private TableColumn<Model, String> tb_Browse1_col_ccodigoemprehistorico;
    @FXML
    private TableColumn<Model, String> tb_Browse1_col_s_tem_descr_estoque;
    @FXML
    private TableColumn<Model, String> tb_Browse1_col_cobservacaohistorico;
    @FXML
    private TableColumn<Model, String> tb_Browse1_col_idhistorico;
    @FXML
    private TableColumn<Model, String> tb_Browse1_col_ccodigocontahistorico;
    @FXML
    private TableColumn<Model, String> tb_Browse1_col_ccodigocategoriahistorico;
    @FXML
    private TableColumn<Model, String> tb_Browse1_col_ccodigofavorecidohistorico;
    @FXML
    private TableColumn<Model, String> tb_Browse1_col_cconferidohistorico;
    @FXML
    private TableColumn<Model, String> tb_Browse1_col_copcahis;
    @FXML
    private TableColumn<Model, String> tb_Browse1_col_cuscahis;
    @FXML
    private TableColumn<Model, String> tb_Browse1_col_i_ahc_controle_credito;
    @FXML
    private TableColumn<Model, String> tb_Browse1_col_chocahis;
    @FXML
    private TableColumn<Model, String> tb_Browse1_col_cod_cli_his;
    @FXML
    private TableColumn<Model, String> tb_Browse1_col_i_ahc_ide_transacao_fin;

    @FXML
    private MaterialButton btn_selecionar;

    @FXML
    private Label lb_GLO_CTA_REG;

    @FXML
    private MaterialButton btn_sair;

    /**
     * SQL condition text placed right after WHERE in attLista; only setCreditosSelecionados
     * assigns it, so it must run before the table loads.
     */
    private String Loc_filtro;

    /**
     * Starts at 0 and changes only through setCodRetorno; it is read by getCod and by
     * showAndWaitRetorno.
     */
    private int codRetorno;

    /**
     * Sums cvalorcreditohistorico over the client's rows flagged i_ahc_controle_credito = 1,
     * leaving out idhistorico 0. It returns 0 when no row matches, because getDouble maps the NULL
     * sum to 0. It also returns 0 after an SQLException, once the error has been shown with no
     * owner window.
     */
    public static double totalCreditoCliente(int codigoCliente) {
        double totalCredito = 0;

        StringBuilder query = new StringBuilder();
        query.append("SELECT sum(cvalorcreditohistorico) as totalcredito ");
        query.append("FROM ahcontas ");
        query.append("WHERE cod_cli_his = ? ");
        query.append("AND i_ahc_controle_credito = 1 ");
        query.append("AND (IDHISTORICO NOT IN (0)) ");

        try (PreparedStatement statement = Conexao.getConnection().prepareStatement(query.toString())) {
            int c = 1;
            // The client code is bound as a parameter here, whereas attLista puts its filter into
            // the query text.
            statement.setObject(c++, codigoCliente);

            OmmegaLog.sql(statement);

            try (ResultSet resultSet = statement.executeQuery()) {
                // An aggregate with no GROUP BY yields exactly one row, so this branch runs
                // whenever the query succeeds.
                if (resultSet.next()) {
                    totalCredito = resultSet.getDouble("totalcredito");
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(null).showAndWait(ex);
        }

        return totalCredito;
    }

    @Override
    public void init() {
        setTitulo("Tabela Créditos");
    }

    @Deprecated
    public void setCreditosSelecionados(int ACL_CCodigo, List<Integer> p_filtro) {
        Loc_filtro = "cod_cli_his = " + ACL_CCodigo + " AND i_ahc_controle_credito = 1 AND (IDHISTORICO NOT IN (" + p_filtro.get(0);
        for (int i = 1; i < p_filtro.size(); i++) {
            Loc_filtro += ", " + p_filtro.get(i);
        }
        Loc_filtro += "))";
    }

    public int getCod() {
        return codRetorno;
    }

    @Override
    public void setCodRetorno(int codigo) {
        this.codRetorno = codigo;
    }

    @Override
    public int showAndWaitRetorno(Object... parametros) {
        // Only a call with exactly two arguments rebuilds the filter; with any other count the
        // previous Loc_filtro stays. The first argument must be an Integer, or the cast throws
        // ClassCastException.
        if (parametros != null && parametros.length == 2) {
            setCreditosSelecionados((int) parametros[0], (List<Integer>) parametros[1]);
        }

        btn_selecionar.setVisible(true);
        btn_sair.setVisible(true);

        // Blocks until the window closes, so the codRetorno returned below already reflects any
        // selection.
        super.showAndWait();

        return codRetorno;
    }

    @Override
    protected void iniciarBotoes() {
        // F2 and the button both hand the table and the idhistorico column to the shared selection
        // helper.
        addButton(btn_selecionar, () -> Listavel.handleSelecionar(this, tb_Browse1, Mdl_Col_ahcontas.idhistorico), KeyCode.F2);
        addButton(btn_sair, this::close, KeyCode.F12, KeyCode.ESCAPE);

        lb_GLO_CTA_REG.setVisible(false);
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_Browse1_col_cdatahistorico, Mdl_Col_ahcontas.cdatahistorico, Formatacao.DATA_PARA_DD_MM_AAAA);
        CustomTableView.setCol(tb_Browse1_col_cdescricaohistorico, Mdl_Col_ahcontas.cdescricaohistorico);
        CustomTableView.setCol(tb_Browse1_col_cvalorcreditohistorico, Mdl_Col_ahcontas.cvalorcreditohistorico);
        CustomTableView.setCol(tb_Browse1_col_ccodigoemprehistorico, Mdl_Col_ahcontas.ccodigoemprehistorico);
        // This column comes from the joined tempresa table, hence the Mdl_Col_tempresa key rather
        // than an ahcontas one.
        CustomTableView.setCol(tb_Browse1_col_s_tem_descr_estoque, Mdl_Col_tempresa.s_tem_descr_estoque);
        CustomTableView.setCol(tb_Browse1_col_cobservacaohistorico, Mdl_Col_ahcontas.cobservacaohistorico);
        CustomTableView.setCol(tb_Browse1_col_idhistorico, Mdl_Col_ahcontas.idhistorico);
        CustomTableView.setCol(tb_Browse1_col_ccodigocontahistorico, Mdl_Col_ahcontas.ccodigocontahistorico);
        CustomTableView.setCol(tb_Browse1_col_ccodigocategoriahistorico, Mdl_Col_ahcontas.ccodigocategoriahistorico);
        CustomTableView.setCol(tb_Browse1_col_ccodigofavorecidohistorico, Mdl_Col_ahcontas.ccodigofavorecidohistorico);
        CustomTableView.setCol(tb_Browse1_col_cconferidohistorico, Mdl_Col_ahcontas.cconferidohistorico);
        CustomTableView.setCol(tb_Browse1_col_copcahis, Mdl_Col_ahcontas.copcahis);
        CustomTableView.setCol(tb_Browse1_col_cuscahis, Mdl_Col_ahcontas.cuscahis);
        CustomTableView.setCol(tb_Browse1_col_i_ahc_controle_credito, Mdl_Col_ahcontas.i_ahc_controle_credito);
        CustomTableView.setCol(tb_Browse1_col_chocahis, Mdl_Col_ahcontas.chocahis);
        CustomTableView.setCol(tb_Browse1_col_cod_cli_his, Mdl_Col_ahcontas.cod_cli_his);
        CustomTableView.setCol(tb_Browse1_col_i_ahc_ide_transacao_fin, Mdl_Col_ahcontas.i_ahc_ide_transacao_fin);

        // A double-click on a row acts like pressing btn_selecionar.
        Listavel.iniciarDoisCliquesTabelaSelecionar(tb_Browse1, btn_selecionar);

        // Registers attLista as the loader the table calls whenever it needs rows.
        tb_Browse1.set(this::attLista);
    }

    /**
     * Clears the current rows and builds the query from Loc_filtro plus the table's sort and page
     * settings. Each result row is then copied into a Model keyed by the same columns the SELECT
     * lists.
     */
    private void attLista() {
        tb_Browse1.getItems().clear();

        StringBuilder query = new StringBuilder();

        query.append("SELECT ");
        query.append("A.cdatahistorico, ");
        query.append("A.cdescricaohistorico, ");
        query.append("A.cvalorcreditohistorico, ");
        query.append("A.ccodigoemprehistorico, ");
        query.append("B.s_tem_descr_estoque, ");
        query.append("A.cobservacaohistorico, ");
        query.append("A.idhistorico, ");
        query.append("A.ccodigocontahistorico, ");
        query.append("A.ccodigocategoriahistorico, ");
        query.append("A.ccodigofavorecidohistorico, ");
        query.append("A.cconferidohistorico, ");
        query.append("A.copcahis, ");
        query.append("A.cuscahis, ");
        query.append("A.i_ahc_controle_credito, ");
        query.append("A.chocahis, ");
        query.append("A.cod_cli_his, ");
        query.append("A.i_ahc_ide_transacao_fin ");
        query.append("FROM ahcontas A ");
        // LEFT JOIN keeps credits whose company code has no tempresa row; s_tem_descr_estoque is
        // then null for them.
        query.append("LEFT JOIN tempresa B on B.ccodempresa = A.ccodigoemprehistorico ");
        query.append("WHERE ").append(Loc_filtro).append(" ");
        // The sort clause has to sit between WHERE and LIMIT/OFFSET, the order SQL requires.
        tb_Browse1.addOrderBy(query);
        query.append("LIMIT ").append(tb_Browse1.getLimit()).append(" ");
        query.append("OFFSET ").append(tb_Browse1.getOffset());
        query.append(";");

        try {
            // Called before getConnection; a NoQueryException it raises lands in the same catch as
            // SQL errors.
            Conexao.conectar();

            try (PreparedStatement statement = Conexao.getConnection().prepareStatement(query.toString())) {
                OmmegaLog.sql(statement);

                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        Model item = new Model(Mdl_Tables.ahcontas);

                        // This column array mirrors the SELECT list in the same order; adding a
                        // column means changing both.
                        item.put(resultSet, new Mdl_Col[]{Mdl_Col_ahcontas.cdatahistorico,
                            Mdl_Col_ahcontas.cdescricaohistorico,
                            Mdl_Col_ahcontas.cvalorcreditohistorico,
                            Mdl_Col_ahcontas.ccodigoemprehistorico,
                            Mdl_Col_tempresa.s_tem_descr_estoque,
                            Mdl_Col_ahcontas.cobservacaohistorico,
                            Mdl_Col_ahcontas.idhistorico,
                            Mdl_Col_ahcontas.ccodigocontahistorico,
                            Mdl_Col_ahcontas.ccodigocategoriahistorico,
                            Mdl_Col_ahcontas.ccodigofavorecidohistorico,
                            Mdl_Col_ahcontas.cconferidohistorico,
                            Mdl_Col_ahcontas.copcahis,
                            Mdl_Col_ahcontas.cuscahis,
                            Mdl_Col_ahcontas.i_ahc_controle_credito,
                            Mdl_Col_ahcontas.chocahis,
                            Mdl_Col_ahcontas.cod_cli_his,
                            Mdl_Col_ahcontas.i_ahc_ide_transacao_fin});

                        tb_Browse1.getItems().add(item);
                    }
                }
            }
        } catch (SQLException | NoQueryException ex) {
            // Errors are shown with this window as owner, and rows loaded before the failure stay
            // in the table.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

}
