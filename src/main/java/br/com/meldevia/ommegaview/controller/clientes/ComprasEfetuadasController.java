/*
 * Shows a client's sales notes from asaidas, filtered by an emission date range, an operation code
 * and a payment-status choice, and for the current note lists its installments from asduplicatas
 * and its items from ahistorico. Each table gets its loader callback in iniciarTabelas. Any filter
 * change runs resetTabelas, which resets the note table and recomputes the count and value sum
 * shown under it. Selecting a note resets both detail tables and recomputes the installment
 * totals. The note list and the note totals share one WHERE clause from getFiltros, filled by
 * setParametrosNotaWhere, so the clause's placeholders and the binding order must stay in step.
 */
package br.com.meldevia.ommegaview.controller.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_ahistorico;
import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.mkcode.models.Mdl_Col_asduplicatas;
import br.com.meldevia.mkcode.models.Mdl_Col_ttipcobranca;
import br.com.meldevia.mkcode.models.Mdl_Col_tvendedores;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxFiltroDuplicatasPagamento;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.CustomTableViewPai;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;

import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class ComprasEfetuadasController extends Controller {

    // ==============================
    // COMPONENTES
    // ==============================
    @FXML private TextFieldValor<Integer> tf_codCliente;
    @FXML private MaterialButton btn_selecionaCliente;
    @FXML private LabelValor<String> lb_nomeCliente;
    /**
     * Zero means no operation filter: the value is bound to both placeholders of "0 = ? OR
     * i_asa_codigo_tna = ?" in getFiltros.
     */
    @FXML private TextFieldValor<Integer> tf_codOperacao;
    @FXML private MaterialButton btn_selecionaOperacao;
    @FXML private CustomDatePicker dp_emissaoDe;
    @FXML private CustomDatePicker dp_emissaoAte;
    /**
     * The integer behind the selected item (0, 1 or 2) picks the payment-status branch of the
     * filter built in getFiltros.
     */
    @FXML private ComboBoxValor<String, Integer> cb_tipoNota;
    /**
     * Handed to tb_notas together with tf_pesquisa when the note loader is registered in
     * iniciarTabelas.
     */
    @FXML private LabelValor<String> lb_pesquisa;
    @FXML private TextFieldValor<String> tf_pesquisa;

    /**
     * Master table; its current item supplies the cidesaidas key that every detail query and
     * handleDetalhes read.
     */
    @FXML private CustomTableView<Model> tb_notas;
    @FXML private TableColumn<Model, String> tb_notas_col_ep;
    @FXML private TableColumn<Model, String> tb_notas_col_es;
    @FXML private TableColumn<Model, String> tb_notas_col_emissao;
    @FXML private TableColumn<Model, String> tb_notas_col_cfop;
    @FXML private TableColumn<Model, String> tb_notas_col_operacao;
    @FXML private TableColumn<Model, String> tb_notas_col_notaFiscal;
    @FXML private TableColumn<Model, String> tb_notas_col_emissor;
    @FXML private TableColumn<Model, String> tb_notas_col_avAp;
    @FXML private TableColumn<Model, String> tb_notas_col_valorEntrada;
    @FXML private TableColumn<Model, String> tb_notas_col_valorTotal;
    @FXML private TableColumn<Model, String> tb_notas_col_acresFinan;
    @FXML private TableColumn<Model, String> tb_notas_col_descto;
    @FXML private TableColumn<Model, String> tb_notas_col_produtos;
    @FXML private TableColumn<Model, String> tb_notas_col_servicos;
    @FXML private TableColumn<Model, String> tb_notas_col_valorIcms;
    @FXML private TableColumn<Model, String> tb_notas_col_codVendedor;
    @FXML private TableColumn<Model, String> tb_notas_col_nomeVendedor;
    @FXML private TableColumn<Model, String> tb_notas_col_identificacaoNfFutura;
    
    /**
     * Count and value sum of all notes matching the filters, filled by calcularTotaisNotas; the
     * table's LIMIT, OFFSET and added WHERE do not apply to these totals.
     */
    @FXML private LabelValor<Integer> lb_numNotas;
    @FXML private LabelValor<Double> lb_valorTotalCompras;
    
    //Parcelas
    @FXML private CustomTableView<Model> tb_duplicatas;
    /**
     * Columns of the installment table, filled from asduplicatas rows of the current note plus the
     * joined charge-type description.
     */
    @FXML private TableColumn<Model, String> tb_duplicatas_col_np;
    @FXML private TableColumn<Model, String> tb_duplicatas_col_vencimento;
    @FXML private TableColumn<Model, String> tb_duplicatas_col_vlrPrestacao;
    @FXML private TableColumn<Model, String> tb_duplicatas_col_vlrPago;
    @FXML private TableColumn<Model, String> tb_duplicatas_col_dataPagto;
    @FXML private TableColumn<Model, String> tb_duplicatas_col_jurosTotal;
    @FXML private TableColumn<Model, String> tb_duplicatas_col_juros;
    @FXML private TableColumn<Model, String> tb_duplicatas_col_multa;
    @FXML private TableColumn<Model, String> tb_duplicatas_col_corMone;
    @FXML private TableColumn<Model, String> tb_duplicatas_col_descto;
    @FXML private TableColumn<Model, String> tb_duplicatas_col_dataSpc;
    @FXML private TableColumn<Model, String> tb_duplicatas_col_baixaSpc;
    @FXML private TableColumn<Model, String> tb_duplicatas_col_tipoCobranca;
    @FXML private TableColumn<Model, String> tb_duplicatas_col_descTipoCobranca;
    
    /**
     * Four installment totals for the current note, filled by calcularTotaisDuplicatas and set to
     * zero when no note is current.
     */
    @FXML private LabelValor<Double> lb_totalReceber;
    @FXML private LabelValor<Double> lb_vencidos;
    @FXML private LabelValor<Double> lb_aVencer;
    @FXML private LabelValor<Double> lb_totalPago;
    
    //Itens
    @FXML private CustomTableView<Model> tb_itens;
    /**
     * Columns of the item table, filled from ahistorico rows linked to the current note.
     */
    @FXML private TableColumn<Model, String> tb_itens_col_produto;
    @FXML private TableColumn<Model, String> tb_itens_col_descricao;
    @FXML private TableColumn<Model, String> tb_itens_col_qtdeSaida;
    @FXML private TableColumn<Model, String> tb_itens_col_valorVenda;
    @FXML private TableColumn<Model, String> tb_itens_col_valorDesconto;
    @FXML private TableColumn<Model, String> tb_itens_col_valorTotal;
    
    /**
     * Enabled only while tb_notas has rows; atualizarTabelaNotas updates it after every load
     * attempt.
     */
    @FXML private MaterialButton btn_detalhesNota;
    @FXML private MaterialButton btn_sair;
    
    @Override
    public void init() {
        setTitulo("Compras Efetuadas");
    }
    
    /**
     * Presets the client code and name before the window opens, then disables the code field and
     * its lookup button so the client stays fixed for this window. The blocking display itself is
     * inherited from Controller.
     */
    public void showAndWait(int codCliente, String nomeCliente) {
        tf_codCliente.setValor(codCliente);
        lb_nomeCliente.setValor(nomeCliente);
        
        tf_codCliente.setDisable(true);
        btn_selecionaCliente.setDisable(true);
        
        super.showAndWait();
    }
    
    @Override
    protected void iniciarBotoes() {
        // F2 runs handleDetalhes, the same action as clicking the button.
        addButton(btn_detalhesNota, this::handleDetalhes, KeyCode.F2);
        addButtonSair(btn_sair);
    }

    @Override
    protected void iniciarTextFields() {
        // A client code of 0 is what verificarFiltros treats as "no client chosen", and an
        // operation code of 0 disables the operation filter.
        tf_codCliente.setValor(0);
        tf_codOperacao.setValor(0);
        tf_pesquisa.setValor("");
    }

    @Override
    protected void iniciarComponentes() {
        lb_valorTotalCompras.setFormatacao(Formatacao.REAIS);
        lb_totalReceber.setFormatacao(Formatacao.REAIS);
        lb_vencidos.setFormatacao(Formatacao.REAIS);
        lb_aVencer.setFormatacao(Formatacao.REAIS);
        lb_totalPago.setFormatacao(Formatacao.REAIS);
        
        lb_nomeCliente.setValor("");
        lb_pesquisa.setValor("");
        lb_numNotas.setValor(0);
        lb_valorTotalCompras.setValor(0.0);
        lb_totalReceber.setValor(0.0);
        lb_vencidos.setValor(0.0);
        lb_aVencer.setValor(0.0);
        lb_totalPago.setValor(0.0);
        
        // Every constant of the enum is offered; Todas is the default, and the integer behind the
        // selected item is what gets bound three times in setParametrosNotaWhere.
        cb_tipoNota.getItems().addAll(ItemComboboxFiltroDuplicatasPagamento.values());
        cb_tipoNota.setValue(ItemComboboxFiltroDuplicatasPagamento.Todas);
        
        // Each filter control routes its change to resetTabelas, so the notes, their totals and
        // the detail tables are refreshed together.
        cb_tipoNota.setAction(this::resetTabelas);
        // The default range runs from 2000-01-01 to the application's current date, so a fresh
        // window already passes the date checks in verificarFiltros.
        dp_emissaoDe .setValue(LocalDate.of(2000, 1, 1));
        dp_emissaoAte.setValue(DataWrapper.get().dataAtual);
        dp_emissaoDe .setAction(this::resetTabelas);
        dp_emissaoAte.setAction(this::resetTabelas);
        
        // Client and operation lookups take resetTabelas as their change callback; only the client
        // handle also receives lb_nomeCliente to show the chosen name.
        TipoHandle.CLIENTE  .set(this::resetTabelas, this, tf_codCliente, btn_selecionaCliente, lb_nomeCliente);
        TipoHandle.OPERACAO .set(this::resetTabelas, this, tf_codOperacao, btn_selecionaOperacao);
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_notas_col_ep, Mdl_Col_asaidas.cempresasaidas);
        CustomTableView.setCol(tb_notas_col_es, Mdl_Col_asaidas.ctessaidas);
        CustomTableView.setCol(tb_notas_col_emissao, Mdl_Col_asaidas.cemisaidas);
        CustomTableView.setCol(tb_notas_col_cfop, Mdl_Col_asaidas.cnatsaidas);
        CustomTableView.setCol(tb_notas_col_operacao, Mdl_Col_asaidas.i_asa_codigo_tna);
        CustomTableView.setCol(tb_notas_col_notaFiscal, Mdl_Col_asaidas.cnotsaidas);
        CustomTableView.setCol(tb_notas_col_emissor, Mdl_Col_asaidas.csrisaidas);
        CustomTableView.setCol(tb_notas_col_avAp, Mdl_Col_asaidas.caviaprsaidas);
        CustomTableView.setCol(tb_notas_col_valorEntrada, Mdl_Col_asaidas.centsaidas, Formatacao.REAIS);
        CustomTableView.setCol(tb_notas_col_valorTotal, Mdl_Col_asaidas.ctotsaidas, Formatacao.REAIS);
        CustomTableView.setCol(tb_notas_col_acresFinan, Mdl_Col_asaidas.cacrsaidas, Formatacao.REAIS);
        CustomTableView.setCol(tb_notas_col_descto, Mdl_Col_asaidas.cdessaidas, Formatacao.REAIS);
        CustomTableView.setCol(tb_notas_col_produtos, Mdl_Col_asaidas.cmersaidas, Formatacao.REAIS);
        CustomTableView.setCol(tb_notas_col_servicos, Mdl_Col_asaidas.csersaidas, Formatacao.REAIS);
        CustomTableView.setCol(tb_notas_col_valorIcms, Mdl_Col_asaidas.cicmsaidas, Formatacao.REAIS);
        CustomTableView.setCol(tb_notas_col_codVendedor, Mdl_Col_asaidas.cvensaidas);
        // This value comes from the joined tvendedores row, so the note SELECT must keep
        // B.cnomvendedor for the column to fill.
        CustomTableView.setCol(tb_notas_col_nomeVendedor, Mdl_Col_tvendedores.cnomvendedor);
        CustomTableView.setCol(tb_notas_col_identificacaoNfFutura, Mdl_Col_asaidas.ide_futura);
        
        tb_notas.setAlinhamentoManual(tb_notas_col_es, Pos.CENTER);
        tb_notas.setAlinhamentoManual(tb_notas_col_emissao, Pos.CENTER);
        // The note loader is registered together with the search label and field. Nothing in this
        // class calls atualizarTabelaNotas directly, so this registration is its only entry point.
        tb_notas.set((CustomTableViewPai._CustomTableViewFuncao) this::atualizarTabelaNotas, lb_pesquisa, tf_pesquisa);
        // When a note is selected, both detail tables are reset and the installment totals are
        // recomputed for the newly current note, so the details always follow the selection.
        tb_notas.setAcaoSelecionarItem(() -> {
            tb_duplicatas.reset();
            calcularTotaisDuplicatas();
            
            tb_itens.reset();
        });
        
        CustomTableView.setCol(tb_duplicatas_col_np, Mdl_Col_asduplicatas.cnprdupli);
        CustomTableView.setCol(tb_duplicatas_col_vencimento, Mdl_Col_asduplicatas.cvendupli);
        CustomTableView.setCol(tb_duplicatas_col_vlrPrestacao, Mdl_Col_asduplicatas.cvprdupli, Formatacao.REAIS);
        CustomTableView.setCol(tb_duplicatas_col_vlrPago, Mdl_Col_asduplicatas.cvpadupli, Formatacao.REAIS);
        CustomTableView.setCol(tb_duplicatas_col_dataPagto, Mdl_Col_asduplicatas.cdpadupli);
        CustomTableView.setCol(tb_duplicatas_col_jurosTotal, Mdl_Col_asduplicatas.cjurdupli, Formatacao.REAIS);
        CustomTableView.setCol(tb_duplicatas_col_juros, Mdl_Col_asduplicatas.ccjudupli, Formatacao.REAIS);
        CustomTableView.setCol(tb_duplicatas_col_multa, Mdl_Col_asduplicatas.cmuldupli, Formatacao.REAIS);
        CustomTableView.setCol(tb_duplicatas_col_corMone, Mdl_Col_asduplicatas.ccordupli, Formatacao.REAIS);
        CustomTableView.setCol(tb_duplicatas_col_descto, Mdl_Col_asduplicatas.cdesdupli, Formatacao.REAIS);
        CustomTableView.setCol(tb_duplicatas_col_dataSpc, Mdl_Col_asduplicatas.cdtspcdupli);
        CustomTableView.setCol(tb_duplicatas_col_baixaSpc, Mdl_Col_asduplicatas.cbaispcdupli);
        CustomTableView.setCol(tb_duplicatas_col_tipoCobranca, Mdl_Col_asduplicatas.ctipcobranca);
        // This description comes from the joined ttipcobranca row, which is why the installment
        // query selects B.cdesccobranca.
        CustomTableView.setCol(tb_duplicatas_col_descTipoCobranca, Mdl_Col_ttipcobranca.cdesccobranca);
        
        tb_duplicatas.setAlinhamentoManual(tb_duplicatas_col_vencimento, Pos.CENTER);
        tb_duplicatas.setAlinhamentoManual(tb_duplicatas_col_dataPagto, Pos.CENTER);
        // As with the notes, atualizarTabelaDuplicatas and, below, atualizarTabelaItens run only
        // through these registrations.
        tb_duplicatas.set(this::atualizarTabelaDuplicatas);
        
        CustomTableView.setCol(tb_itens_col_produto, Mdl_Col_ahistorico.cprohistorico);
        CustomTableView.setCol(tb_itens_col_descricao, Mdl_Col_ahistorico.cdeshistorico);
        CustomTableView.setCol(tb_itens_col_qtdeSaida, Mdl_Col_ahistorico.csaihisotorico);
        CustomTableView.setCol(tb_itens_col_valorVenda, Mdl_Col_ahistorico.cvlqhistorico, Formatacao.REAIS);
        CustomTableView.setCol(tb_itens_col_valorDesconto, Mdl_Col_ahistorico.cvdeshistorico, Formatacao.REAIS);
        CustomTableView.setCol(tb_itens_col_valorTotal, Mdl_Col_ahistorico.cvtothistorico, Formatacao.REAIS);
        
        tb_itens.set(this::atualizarTabelaItens);
    }
    
    /**
     * Shared change handler for every filter; it recomputes the note totals from the filters,
     * independently of the page the table loads.
     */
    private void resetTabelas() {
        tb_notas.reset();
        calcularTotaisNotas();
        
        // This runs after the note reset so the installment totals match whichever note is current
        // afterwards, or drop to zeros if none is.
        calcularTotaisDuplicatas();
        
        // With no notes left, both detail tables are cleared so they don't keep rows of a note
        // that is no longer listed.
        if (tb_notas.getItems().isEmpty()) {
            tb_duplicatas.clear();
            tb_itens.clear();
        }
    }

    /**
     * Runs before any note query. It rejects a client code of 0, a missing date and a start date
     * later than the end date, and shows a message for each case. Equal dates pass, giving a
     * single-day range.
     */
    private boolean verificarFiltros() {
        if (tf_codCliente.getValor() == 0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Preencha o filtro de cliente.");
            return false;
        }
        if (dp_emissaoDe.getValue() == null || dp_emissaoAte.getValue() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Preencha os filtros de data.");
            return false;
        }
        
        // For example, start 10 March and end 1 March fails here, while start and end both on 1
        // March is accepted.
        if (dp_emissaoDe.getValue().isAfter(dp_emissaoAte.getValue())) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Data de emissão inicial deve ser menor que final.");
            return false;
        }
        
        return true;
    }
    
    /**
     * Builds the WHERE clause shared by the note list and the note totals. It has ten
     * placeholders, which setParametrosNotaWhere fills in the order they appear.
     */
    private StringBuilder getFiltros() {
        StringBuilder filtro = new StringBuilder(1028);
        
        // With literal zeros, the first branch is never true and "0 = 0" always holds, so rows
        // match on client, CTesSaidas other than 'P' and company. A global company value of 0 lets
        // every CEmpresaSaidas through.
        filtro.append("WHERE ((0 <> 0 AND ide_futura = 0) OR (0 = 0 AND CCliSaidas = ? AND CTesSaidas <> 'P' AND (? = 0 OR (? = CEmpresaSaidas)))) ");
        
        // Both date bounds are inclusive.
        filtro.append("AND (CEmiSaidas >= ? AND CEmiSaidas <= ?) ");
        
        // Binding 0 to both placeholders makes the first test true and skips the operation filter;
        // any other code requires i_asa_codigo_tna to equal it.
        filtro.append("AND (0 = ? OR (i_asa_codigo_tna = ?)) ");
        
        // Value 0 keeps every note. Value 1 keeps notes with at least one 'S' installment that has
        // no payment date. Value 2 keeps notes with caviaprsaidas 'V', or notes that have no such
        // unpaid 'S' installment while caviaprsaidas is 'P'.
        filtro.append("AND (0 = ? ")
                .append("OR (? = 1 AND (SELECT cidedupli FROM asduplicatas ")
                    .append("WHERE (CTipDupli = 'S') AND cdpadupli IS NULL AND cisadupli = cidesaidas LIMIT 1) IS NOT NULL) ")
                .append("OR (? = 2 AND (caviaprsaidas = 'V' OR ")
                    .append("(SELECT cidedupli FROM asduplicatas ")
                    .append("WHERE (CTipDupli = 'S') AND caviaprsaidas= 'P' AND cdpadupli IS NULL AND cisadupli = cidesaidas LIMIT 1) ")
                    .append("IS NULL))) ");
        
        return filtro;
    }
    
    /**
     * Binding order must match the placeholder order in getFiltros: client, company twice, the two
     * dates, operation twice, payment choice three times.
     */
    private void setParametrosNotaWhere(PreparedStatement statement) throws SQLException {
        // JDBC parameter indexes start at 1; the post-increment moves to the next placeholder
        // after each call.
        int i = 1;
        statement.setInt(i++, tf_codCliente.getValor());
        // The same global company value fills both "? = 0" and "? = CEmpresaSaidas".
        statement.setInt(i++, Globais.getInteger(Glo.GCEMP));
        statement.setInt(i++, Globais.getInteger(Glo.GCEMP));
        
        // Date.valueOf throws NullPointerException on a null LocalDate, so callers must check both
        // pickers first, as verificarFiltros and calcularTotaisNotas do.
        statement.setDate(i++, Date.valueOf(dp_emissaoDe.getValue()));
        statement.setDate(i++, Date.valueOf(dp_emissaoAte.getValue()));
        
        statement.setInt(i++, tf_codOperacao.getValor());
        statement.setInt(i++, tf_codOperacao.getValor());
        
        // One value serves all three "0 = ?", "? = 1" and "? = 2" tests, so exactly one branch of
        // the payment filter applies.
        statement.setInt(i++, cb_tipoNota.getSelectedValue());
        statement.setInt(i++, cb_tipoNota.getSelectedValue());
        statement.setInt(i++, cb_tipoNota.getSelectedValue());
    }
    
    private void atualizarTabelaNotas() {
        // Clearing first means that a failed filter check or a SQL error leaves the table without
        // stale rows from the previous filters.
        tb_notas.clear();
        
        if (!verificarFiltros()) {
            // The button state follows the item count, so it is disabled whenever the check fails
            // on an emptied table.
            btn_detalhesNota.setDisable(tb_notas.getItems().isEmpty());
            
            return ;
        }
        
        StringBuilder query = new StringBuilder(2048);
        
        // The LEFT OUTER JOIN keeps notes whose vendor code has no tvendedores row; their vendor
        // name is then null.
        query.append("SELECT A.cidesaidas, A.caviaprsaidas, A.ctessaidas, A.cemisaidas, A.cnatsaidas, A.cnotsaidas, ")
                .append("A.csrisaidas, A.cmersaidas, A.csersaidas, A.cacrsaidas, A.ctotsaidas, A.cdessaidas, A.centsaidas, ")
                .append("A.cvensaidas, A.cicmsaidas, A.cempresasaidas, A.ide_futura, A.i_asa_codigo_tna, ")
                .append("B.ccodvendedor, B.cnomvendedor FROM asaidas A ")
                .append("LEFT OUTER JOIN tvendedores B ON A.cvensaidas = B.ccodvendedor ");
        
        // getFiltros opens the WHERE clause, so the conditions the table appends through addWhere
        // come after it and are combined with the fixed filters.
        query.append(getFiltros());
        tb_notas.addWhere(query);
        
        // The table appends ORDER BY, LIMIT and OFFSET in the order SQL requires after the WHERE
        // clause.
        tb_notas.addOrderBy(query);
        tb_notas.getLimit(query);
        tb_notas.getOffset(query);
        query.append(";");
        
        // Try-with-resources closes the statement and, in the inner block, the result set, even
        // when binding or reading fails.
        try (PreparedStatement statement = Conexao.get(query)) {
            setParametrosNotaWhere(statement);
            
            //<editor-fold defaultstate="collapsed" desc="PRINT QUERY">
            OmmegaLog.sql(statement);
            //</editor-fold>
            
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Model nota = new Model(Mdl_Tables.asaidas);
                    // Every column read here must be in the SELECT above; cidesaidas is kept in
                    // the model as the key for the detail queries even though no column shows it.
                    nota.put(resultSet, Mdl_Col_asaidas.cidesaidas, Mdl_Col_asaidas.cempresasaidas, Mdl_Col_asaidas.ctessaidas,
                            Mdl_Col_asaidas.cemisaidas, Mdl_Col_asaidas.cnatsaidas, Mdl_Col_asaidas.i_asa_codigo_tna,
                            Mdl_Col_asaidas.cnotsaidas, Mdl_Col_asaidas.csrisaidas, Mdl_Col_asaidas.caviaprsaidas,
                            Mdl_Col_asaidas.centsaidas, Mdl_Col_asaidas.ctotsaidas, Mdl_Col_asaidas.cacrsaidas, Mdl_Col_asaidas.cdessaidas,
                            Mdl_Col_asaidas.cmersaidas, Mdl_Col_asaidas.csersaidas, Mdl_Col_asaidas.cicmsaidas, Mdl_Col_asaidas.cvensaidas,
                            Mdl_Col_tvendedores.cnomvendedor, Mdl_Col_asaidas.ide_futura);

                    tb_notas.add(nota);
                }
            }

            // Making the first row current gives the detail loaders and handleDetalhes a note to
            // read whenever rows were returned.
            tb_notas.getSelectionModel().selectFirst();
            btn_detalhesNota.setDisable(tb_notas.getItems().isEmpty());
        } catch (SQLException ex) {
            // On failure the dialog shows the exception, and any rows already added before the
            // error stay in the table.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }
    
    private void atualizarTabelaDuplicatas() {
        tb_duplicatas.clear();
        
        // With no current note, the table stays cleared and no query runs.
        if (tb_notas.getItem() == null) {return ;}
        
        StringBuilder query = new StringBuilder(2048);
        
        // Installments are matched by cisadupli to the note's cidesaidas. The LEFT OUTER JOIN
        // keeps installments whose charge type has no ttipcobranca row, leaving the description
        // empty.
        query.append("SELECT A.cidedupli, A.cnprdupli, A.cvendupli, A.cvprdupli, A.cvpadupli, A.cdpadupli, A.cjurdupli, A.ccjudupli, ")
                .append("A.cmuldupli, A.ccordupli, A.cdesdupli, A.cdtspcdupli, A.cbaispcdupli, A.ctipcobranca, ")
                .append("B.ccodcobranca, B.cdesccobranca ")
                .append("FROM asduplicatas A ")
                .append("LEFT OUTER JOIN ttipcobranca B ON A.ctipcobranca = B.ccodcobranca ")
                .append("WHERE cisadupli = ? ");
        
        // Unlike the note table, no addWhere call is made here, so only ordering and paging come
        // from the table.
        tb_duplicatas.addOrderBy(query);
        tb_duplicatas.getLimit(query);
        tb_duplicatas.getOffset(query);
        query.append(";");
        
        try (PreparedStatement statement = Conexao.get(query)) {
            // The single placeholder is the current note's internal key.
            statement.setInt(1, tb_notas.getItem().getInteger(Mdl_Col_asaidas.cidesaidas));
            
            //<editor-fold defaultstate="collapsed" desc="PRINT QUERY">
            OmmegaLog.sql(statement);
            //</editor-fold>
            
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Model duplicata = new Model(Mdl_Tables.asduplicatas);
                    duplicata.put(resultSet, Mdl_Col_asduplicatas.cidedupli, Mdl_Col_asduplicatas.cnprdupli,
                            Mdl_Col_asduplicatas.cvendupli, Mdl_Col_asduplicatas.cvprdupli,
                            Mdl_Col_asduplicatas.cvpadupli, Mdl_Col_asduplicatas.cdpadupli,
                            Mdl_Col_asduplicatas.cjurdupli, Mdl_Col_asduplicatas.ccjudupli,
                            Mdl_Col_asduplicatas.cmuldupli, Mdl_Col_asduplicatas.ccordupli,
                            Mdl_Col_asduplicatas.cdesdupli, Mdl_Col_asduplicatas.cdtspcdupli,
                            Mdl_Col_asduplicatas.cbaispcdupli, Mdl_Col_asduplicatas.ctipcobranca,
                            Mdl_Col_ttipcobranca.cdesccobranca);

                    tb_duplicatas.add(duplicata);
                }
            }

            tb_duplicatas.getSelectionModel().selectFirst();
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }
    
    private void atualizarTabelaItens() {
        tb_itens.clear();
        
        // Same guard as the installments: no current note means an empty item table and no query.
        if (tb_notas.getItem() == null) {return ;}
        
        StringBuilder query = new StringBuilder(2048);
        
        // The extra "cisahistorico <> 0" test means a key of 0 never matches item rows that carry
        // 0 in that column.
        query.append("SELECT A.cidehistorico, A.cisahistorico, A.cprohistorico, A.cdeshistorico, ")
                .append("A.csaihisotorico, A.cvlqhistorico, A.cvdeshistorico, A.cvtothistorico ")
                .append("FROM ahistorico A ")
                .append("WHERE (A.cisahistorico = ? AND A.cisahistorico <> 0) ");
        
        tb_itens.addOrderBy(query);
        tb_itens.getLimit(query);
        tb_itens.getOffset(query);
        query.append(";");
        
        try (PreparedStatement statement = Conexao.get(query)) {
            statement.setInt(1, tb_notas.getItem().getInteger(Mdl_Col_asaidas.cidesaidas));
            
            //<editor-fold defaultstate="collapsed" desc="PRINT QUERY">
            OmmegaLog.sql(statement);
            //</editor-fold>
            
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Model item = new Model(Mdl_Tables.ahistorico);
                    item.put(resultSet, Mdl_Col_ahistorico.cidehistorico, Mdl_Col_ahistorico.cisahistorico,
                            Mdl_Col_ahistorico.cprohistorico, Mdl_Col_ahistorico.cdeshistorico,
                            Mdl_Col_ahistorico.csaihisotorico, Mdl_Col_ahistorico.cvlqhistorico,
                            Mdl_Col_ahistorico.cvdeshistorico, Mdl_Col_ahistorico.cvtothistorico);

                    tb_itens.add(item);
                }
            }

            tb_itens.getSelectionModel().selectFirst();
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }
    
    /**
     * Fills the count and value sum for the current filters. It reuses getFiltros and
     * setParametrosNotaWhere without the table's WHERE additions, ordering or paging, so the
     * totals cover every matching note.
     */
    private void calcularTotaisNotas() {
        // Date.valueOf would fail on a missing date in setParametrosNotaWhere, so the labels are
        // zeroed and no query runs. The client code is not checked here.
        if (dp_emissaoDe.getValue() == null || dp_emissaoAte.getValue() == null) {
            lb_numNotas.setValor(0);
            lb_valorTotalCompras.setValor(0.0);
            
            return ;
        }
        
        StringBuilder query = new StringBuilder(2048);
        
        // An aggregate without GROUP BY always returns one row. With no matching notes, COUNT is 0
        // and SUM is null, which getDouble reads as 0.0.
        query.append("SELECT Count(*) AS numNotas, Sum(A.ctotsaidas) AS valorTotalCompras FROM asaidas A ");
        query.append(getFiltros());
        query.append(";");
        
        try (PreparedStatement statement = Conexao.get(query)) {
            setParametrosNotaWhere(statement);
            
            //<editor-fold defaultstate="collapsed" desc="PRINT QUERY">
            OmmegaLog.sql(statement);
            //</editor-fold>
            
            try (ResultSet resultSet = statement.executeQuery()) {
                // The guard matters only for the empty result that a failing driver could return;
                // a normal run always has the single aggregate row.
                if (resultSet.next()) {
                    lb_numNotas.setValor(resultSet.getInt("numNotas"));
                    lb_valorTotalCompras.setValor(resultSet.getDouble("valorTotalCompras"));
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }
    
    /**
     * Computes four amounts for the current note's installments, or zeroes them when no note is
     * current.
     */
    private void calcularTotaisDuplicatas() {
        if (tb_notas.getItem() == null) {
            lb_totalReceber.setValor(0.0);
            lb_vencidos.setValor(0.0);
            lb_aVencer.setValor(0.0);
            lb_totalPago.setValor(0.0);
            
            return ;
        }
        
        // Read once and bound to every cisadupli placeholder, so all four sums refer to the same
        // note.
        int cidesaidas = tb_notas.getItem().getInteger(Mdl_Col_asaidas.cidesaidas);
        
        StringBuilder query = new StringBuilder(2048);
        
        // For one note, totalReceber sums installment value plus interest over unpaid rows (no
        // cdpadupli). vencidos splits off the unpaid rows due before today and aVencer those due
        // today or later. totalPago sums cvpadupli over all rows. Example: unpaid 100+5 due
        // yesterday, unpaid 200+0 due tomorrow and one row paid 150 give 305, 105, 200 and 150, if
        // unpaid rows carry no paid value. The ?::date cast and isnull use PostgreSQL syntax.
        query.append("SELECT Sum(A.cvprdupli + cjurdupli) AS totalReceber, ")
                .append("(SELECT Sum(A.cvprdupli + cjurdupli) AS vencidos FROM asduplicatas A WHERE cisadupli = ? AND cvendupli < ?::date and cdpadupli is null) AS vencidos, ")
                .append("(SELECT Sum(A.cvprdupli + cjurdupli) AS vencidos FROM asduplicatas A WHERE cisadupli = ? AND cvendupli >= ?::date and cdpadupli isnull) AS aVencer, ")
                .append("(SELECT Sum(A.cvpadupli) AS totalPago FROM asduplicatas A WHERE cisadupli = ?) AS totalPago ")
                .append("FROM asduplicatas A WHERE cisadupli = ? and cdpadupli isnull ");
        
        try (PreparedStatement statement = Conexao.get(query)) {
            // The subquery placeholders come first in the SQL text, so the outer WHERE's note key
            // is the sixth parameter, bound last.
            int i = 1;
            statement.setInt(i++, cidesaidas);
            // The current date is passed as a string and turned into a date by the ?::date cast in
            // the query.
            statement.setString(i++, DataWrapper.getDataAtualToString());
            statement.setInt(i++, cidesaidas);
            statement.setString(i++, DataWrapper.getDataAtualToString());
            statement.setInt(i++, cidesaidas);
            statement.setInt(i++, cidesaidas);
            
            //<editor-fold defaultstate="collapsed" desc="PRINT QUERY">
            OmmegaLog.sql(statement);
            //</editor-fold>
            
            try (ResultSet resultSet = statement.executeQuery()) {
                // The outer aggregate still returns one row when the note has no unpaid
                // installments; its own sum is then null and getDouble turns it into 0.0, while
                // the subqueries still supply their values.
                if (resultSet.next()) {
                    lb_totalReceber.setValor(resultSet.getDouble("totalReceber"));
                    lb_vencidos.setValor(resultSet.getDouble("vencidos"));
                    lb_aVencer.setValor(resultSet.getDouble("aVencer"));
                    lb_totalPago.setValor(resultSet.getDouble("totalPago"));
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }
    
    /**
     * Opens the note detail screen for the current note's cidesaidas. It relies on a current note
     * being present, which atualizarTabelaNotas supports by disabling the button when the table is
     * empty.
     */
    private void handleDetalhes() {
        setTela(ConsultaNFSaidaController.class, stage)
                .showAndWait(tb_notas.getItem().getInteger(Mdl_Col_asaidas.cidesaidas));
    }
}
