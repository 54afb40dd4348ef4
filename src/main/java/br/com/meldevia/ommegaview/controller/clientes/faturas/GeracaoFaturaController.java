/*
 * Lists the open installments (asduplicatas) of the chosen outbound notes, lets the user tick
 * some, and regroups them into one invoice (afatura) paid through new installments
 * (afatduplicata). Ticking a row calls calcularValores, which sums the ticked values in the
 * database and shows the total. On F2, gerarFaturas validates the inputs and gets the planned
 * installments from AlteracaoDuplicatasController. In one transaction it then inserts the invoice,
 * links and cancels the originals, and inserts the new rows. codCliente and saidasSelecionadas
 * come from showAndWait(int, List), and the queries and the new rows both read them.
 */
package br.com.meldevia.ommegaview.controller.clientes.faturas;

import br.com.meldevia.devokboleto.core.GerenciadorBoleto;
import br.com.meldevia.devokboleto.core.TipoDuplicata;
import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_afatduplicata;
import br.com.meldevia.mkcode.models.Mdl_Col_afatura;
import br.com.meldevia.mkcode.models.Mdl_Col_asduplicatas;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.classes.MetodosBoleto;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.CustomTableViewPai;
import br.com.meldevia.trollcomponent.CustomToggleSwitch;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class GeracaoFaturaController extends Controller {

    @FXML private CustomTableView<Model> tb_duplicatas;
    @FXML private TableColumn<Model, String> tb_duplicatas_col_idNotaSaida;
    @FXML private TableColumn<Model, Boolean> tb_duplicatas_col_selecionada;
    @FXML private TableColumn<Model, String> tb_duplicatas_col_nDuplicata;
    @FXML private TableColumn<Model, String> tb_duplicatas_col_notaFiscal;
    @FXML private TableColumn<Model, String> tb_duplicatas_col_valorPrestacao;
    @FXML private TableColumn<Model, String> tb_duplicatas_col_vencimento;
    @FXML private TableColumn<Model, String> tb_duplicatas_col_boletoBancario;
    @FXML private TextFieldValor<Integer> tf_nVezes;
    @FXML private TextFieldValor<Integer> tf_diaVencimento;
    @FXML private CustomToggleSwitch ts_vencimentoMesmoMes;
    @FXML private LabelValor<Double> lb_valorAcumulado;
    @FXML private MaterialButton btn_gerarFatura;
    @FXML private MaterialButton btn_sair;
    /**
     * Customer code written into the invoice and every new installment, and used by
     * verificarCliente; stays 0 until showAndWait(int, List) sets it.
     */
    private int codCliente = 0;
    /**
     * Outbound note ids whose installments the grid may show; showAndWait replaces this reference
     * with the caller's list, and getWhere prints it into an IN clause.
     */
    private List<Integer> saidasSelecionadas = new ArrayList<>();

    @Override
    public void init() {
        setTitulo("Geração de Fatura");
    }

    /**
     * Sets both fields before super.showAndWait, so they hold the caller's values while the window
     * is shown.
     */
    public void showAndWait(int cod_cliente, List<Integer> saidas_selecionadas) {
        this.codCliente = cod_cliente;
        this.saidasSelecionadas = saidas_selecionadas;
        super.showAndWait();
    }

    @Override
    protected void iniciarBotoes() {
        // The generate action runs from the button or from F2; both go through gerarFaturas and
        // its validation.
        addButton(btn_gerarFatura, this::gerarFaturas, KeyCode.F2);
        addButtonSair(btn_sair);
    }

    @Override
    protected void iniciarTextFields() {
        // Starting at 0 means verificarParametros rejects generation until the user types a
        // positive count and day.
        tf_nVezes.setValor(0);
        tf_diaVencimento.setValor(0);
    }

    @Override
    protected void iniciarComponentes() {
        lb_valorAcumulado.setFormatacao(Formatacao.REAIS);
        lb_valorAcumulado.setValor(0d);
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_duplicatas_col_idNotaSaida, Mdl_Col_asduplicatas.cisadupli);
        // The check column is keyed by cidedupli, so the ticked list holds installment ids;
        // selecionarTodas supplies the ids when the user ticks all.
        tb_duplicatas.setCol(tb_duplicatas_col_selecionada, Mdl_Col_asduplicatas.cidedupli,
                (CustomTableViewPai._CustomTableViewSelecaoMultipla1) this::selecionarTodas);
        CustomTableView.setCol(tb_duplicatas_col_nDuplicata, Mdl_Col_asduplicatas.cidedupli);
        CustomTableView.setCol(tb_duplicatas_col_notaFiscal, Mdl_Col_asduplicatas.cnotdupli);
        CustomTableView.setCol(tb_duplicatas_col_valorPrestacao, Mdl_Col_asduplicatas.cvprdupli, Formatacao.REAIS);
        CustomTableView.setCol(tb_duplicatas_col_vencimento, Mdl_Col_asduplicatas.cvendupli);
        CustomTableView.setCol(tb_duplicatas_col_boletoBancario, Mdl_Col_asduplicatas.cboldupli);
        tb_duplicatas_col_selecionada.setSortable(false);
        tb_duplicatas.setAlinhamentoManual(tb_duplicatas_col_vencimento, Pos.CENTER);
        // Each tick or untick recomputes the accumulated value shown in lb_valorAcumulado.
        tb_duplicatas.setFuncaoMarcarItem(this::calcularValores);
        // Registers atualizarTabela as the grid's reload routine.
        tb_duplicatas.set(this::atualizarTabela);
    }

    /**
     * Uses the grid's filter and ordering but no LIMIT or OFFSET, so ticking all covers rows on
     * every page, not only the loaded one. On an SQL error it shows the message and returns the
     * ids read so far, which may be none.
     */
    private List<Integer> selecionarTodas() {
        List<Integer> lista_codigos = new ArrayList<>();
        
        StringBuilder query = new StringBuilder();
        query.append("SELECT cidedupli FROM asduplicatas ");
        query.append(getWhere());
        tb_duplicatas.addOrderBy(query);
        query.append(";");
        
        try (PreparedStatement statement = Conexao.get(query);) {
            OmmegaLog.sql(statement);
            
            try (ResultSet resultSet = statement.executeQuery();) {
                while(resultSet.next()) {
                    lista_codigos.add(resultSet.getInt(1));
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        
        return lista_codigos;
    }

    /**
     * Reloads only the current page: filter from getWhere, then the grid's ORDER BY, LIMIT and
     * OFFSET, each row copied into a Model holding the six displayed columns.
     */
    private void atualizarTabela() {
        tb_duplicatas.clear();
        
        StringBuilder query = new StringBuilder();
        query.append("SELECT cisadupli, cidedupli, cnotdupli, cvprdupli, cvendupli, cboldupli ");
        query.append("FROM asduplicatas ");
        query.append(getWhere());
        tb_duplicatas.addOrderBy(query);
        // getLimit and getOffset append the page bounds, which is why selecionarTodas and
        // calcularValores query the database instead of reading the loaded rows.
        tb_duplicatas.getLimit(query);
        tb_duplicatas.getOffset(query);
        query.append(";");
        
        try (PreparedStatement statement = Conexao.get(query);) {
            OmmegaLog.sql(statement);
            
            try (ResultSet resultSet = statement.executeQuery();) {
                while (resultSet.next()) {
                    Model model = new Model(Mdl_Tables.asduplicatas);
                    model.put(resultSet, Mdl_Col_asduplicatas.cisadupli, Mdl_Col_asduplicatas.cidedupli,
                            Mdl_Col_asduplicatas.cnotdupli, Mdl_Col_asduplicatas.cvprdupli, Mdl_Col_asduplicatas.cvendupli,
                            Mdl_Col_asduplicatas.cboldupli);
                    tb_duplicatas.add(model);
                }
            }
            // Runs after the loop, so the first row of the fresh page is focused.
            tb_duplicatas.getSelectionModel().selectFirst();
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    /**
     * Keeps rows whose cdpadupli is NULL, not yet tied to an invoice (code NULL or 0), and
     * belonging to the chosen notes. Example: saidasSelecionadas [12, 15] prints as "[12, 15]",
     * loses its brackets and yields "cisadupli IN (12, 15)".
     */
    private StringBuilder getWhere() {
        StringBuilder query = new StringBuilder();
        query.append("WHERE cdpadupli IS NULL ");
        query.append("AND (i_asd_codigo_afat IS NULL OR i_asd_codigo_afat = 0) ");
        query.append("AND cisadupli IN (%s) ".formatted(saidasSelecionadas.toString().replace("[", "").replace("]", "")));
        return query;
    }

    /**
     * The sum comes from the database over the ticked ids, so ticked rows on other pages are
     * counted too. With nothing ticked it sets 0 without querying.
     */
    private void calcularValores() {
        if (tb_duplicatas.getListaItensSelecionados().isEmpty()) {
            lb_valorAcumulado.setValor(0d);
            return;
        }

        String query = "SELECT Sum(cvprdupli) AS soma FROM asduplicatas WHERE cidedupli IN (%s);"
                .formatted(Utilitarios.transformaListEmIn(tb_duplicatas.getListaItensSelecionados()));

        try (PreparedStatement statement = Conexao.get(query);) {
            OmmegaLog.sql(statement);

            try (ResultSet resultSet = statement.executeQuery();) {
                // An aggregate query returns one row; if SUM is NULL, JDBC getDouble gives 0.
                if (resultSet.next()) {
                    lb_valorAcumulado.setValor(resultSet.getDouble("soma"));
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    /**
     * Checks run in order and stop at the first failure, showing one message: count above 0, day
     * from 1 to 31, at least one ticked row.
     */
    private boolean verificarParametros() {
        if (tf_nVezes.getValor() <= 0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("É necessário o número de parcelas da fatura.");
            return false;

        } else if (tf_diaVencimento.getValor() <= 0) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("É necessário o dia de vencimento das duplicatas da fatura.");
            return false;

        } else if (tf_diaVencimento.getValor() > 31) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Dia de vencimento inválido.");
            return false;

        } else if (tb_duplicatas.getListaItensSelecionados().isEmpty()) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("É necessário marcar no mínimo uma duplicata.");
            return false;
        }

        return true;
    }

    /**
     * Nothing is written before validation passes and the installment dialog returns a non-empty
     * plan.
     */
    private void gerarFaturas() {
        if (!verificarParametros()) {
            return;
        }

        // Passes count, accumulated total, due day and the same-month switch; the returned Models
        // carry value (cvprdupli) and due date (cvendupli) for each new installment.
        List<Model> novasDuplicatas = setTela(AlteracaoDuplicatasController.class, getStage())
                .showAndWait(tf_nVezes.getValor(), lb_valorAcumulado.getValor(), tf_diaVencimento.getValor(),
                        ts_vencimentoMesmoMes.isSelected());

        if (novasDuplicatas.isEmpty()) {
            return;
        }

        int codFatura = 0;

        // The order matters: inserirFatura yields the key that both later steps write into their
        // rows, all inside one begin/commit.
        try {
            Conexao.conectar();
            Conexao.begin();

            codFatura = inserirFatura(calcularValorTotalFatura(novasDuplicatas));

            atualizarDuplicatasOriginais(codFatura);

            inserirNovasDuplicatas(codFatura, novasDuplicatas);

            Conexao.commit();

        } catch (SQLException | NoQueryException ex) {
            // Rolling back undoes the invoice insert, the links and any inserted installments; the
            // window stays open for another try.
            Conexao.rollback();
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_SALVAR_RECURSO, ex);
            return;

        }

        // Runs only after commit, so a failure here shows an error but does not undo the saved
        // invoice.
        try {
            if (verificarCliente()) { // Não gera boletos caso seja cliente estrangeiro.
                if (MensagemConfirmacaoController.criar(getStage()).showAndWait("Deseja gerar boletos?",
                        TipoBotao.SIM, TipoBotao.NAO) == TipoBotao.SIM) {

                    MetodosBoleto.gerarBoletoFatura(codFatura, stage);
                }
            }

            // Closes only if the customer check and slip step finish without an exception;
            // otherwise the window remains open.
            super.close();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_SALVAR_RECURSO, ex);
        }
    }

    /**
     * Folds each planned installment's cvprdupli into the running total through Utilitarios.round
     * with 2 as its first argument; an empty list would give 0, but gerarFaturas returns before
     * calling this with one.
     */
    private double calcularValorTotalFatura(List<Model> novas_duplicatas) {
        double valorFatura = 0;
        
        for (Model aux : novas_duplicatas) {
            valorFatura = Utilitarios.round(2, valorFatura, aux.getDouble(Mdl_Col_asduplicatas.cvprdupli));
        }
        
        return valorFatura;
    }

    /**
     * Dao_Insert is told i_afat_codigo is the key, and its insert result is used as the invoice
     * code.
     */
    private int inserirFatura(double valor_fatura) throws NoQueryException {
        Dao_Insert insertFatura = new Dao_Insert(Mdl_Tables.afatura);
        insertFatura.setPrimaryKey(Mdl_Col_afatura.i_afat_codigo);

        return insertFatura.insert(getModelFatura(valor_fatura));
    }

    /**
     * Links every ticked original (only those with cdpadupli NULL) to the new invoice, which also
     * drops them from getWhere's results. Then it cancels the bank slip of each ticked id as a
     * sale installment.
     */
    private void atualizarDuplicatasOriginais(int cod_fatura) throws SQLException {
        String query = "UPDATE asduplicatas SET i_asd_codigo_afat = %d WHERE cdpadupli IS NULL AND cidedupli IN (%S)"
                .formatted(cod_fatura, Utilitarios.transformaListEmIn(tb_duplicatas.getListaItensSelecionados()));

        OmmegaLog.sql(query);

        Conexao.get(query).execute();
        // Slip cancellation errors are caught and shown here, not rethrown, so they do not trigger
        // the rollback in gerarFaturas.
        try {
            for (Integer aux : tb_duplicatas.getListaItensSelecionados()) {
                GerenciadorBoleto gerenciador = new GerenciadorBoleto(aux, TipoDuplicata.VENDA);
                gerenciador.cancelaBoleto();
            }
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao cancelar boletos de duplicatas.", ex);
        }

    }

    /**
     * Inserts one afatduplicata row per planned installment, taking only value and due date from
     * each plan Model; every other column comes from getModelDuplicataFatura.
     */
    private void inserirNovasDuplicatas(int cod_fatura, List<Model> novas_duplicatas) throws NoQueryException {
        Dao_Insert insertDuplicatas = new Dao_Insert(Mdl_Tables.afatduplicata);
        insertDuplicatas.setPrimaryKey(Mdl_Col_afatduplicata.i_afad_codigo);

        for (Model duplicata : novas_duplicatas) {
            insertDuplicatas.insert(getModelDuplicataFatura(
                            duplicata.getDouble(Mdl_Col_asduplicatas.cvprdupli),
                            duplicata.getLocalDate(Mdl_Col_asduplicatas.cvendupli),
                            cod_fatura));
        }
    }

    /**
     * Invoice header: number 0, emission and due date both today, the given total, empty payment
     * and update data, and operator, user and company read from Globais.
     */
    private Model getModelFatura(Double valor) {
        Model fatura = new Model(Mdl_Tables.afatura);

        fatura.put(Mdl_Col_afatura.i_afat_codigo_acl, codCliente);
        fatura.put(Mdl_Col_afatura.i_afat_numero, 0);
        fatura.put(Mdl_Col_afatura.d_afat_emissao, DataWrapper.getDataAtualToString());
        fatura.put(Mdl_Col_afatura.d_afat_vencimento, DataWrapper.getDataAtualToString());
        fatura.put(Mdl_Col_afatura.n_afat_valor, valor);
        fatura.put(Mdl_Col_afatura.d_afat_pagamento, null);
        fatura.put(Mdl_Col_afatura.n_afat_juros, 0D);
        fatura.put(Mdl_Col_afatura.n_afat_multa, 0D);
        fatura.put(Mdl_Col_afatura.n_afat_correcao, 0D);
        fatura.put(Mdl_Col_afatura.n_afat_valor_pago, 0D);
        fatura.put(Mdl_Col_afatura.i_afat_codigo_tipo_cobranca, 0);
        fatura.put(Mdl_Col_afatura.i_afat_operador, Globais.getInteger(Glo.OPERADOR));
        fatura.put(Mdl_Col_afatura.s_afar_usuario, Globais.get(Glo.USUARIO));
        fatura.put(Mdl_Col_afatura.t_afat_cadastro, Utilitarios.getHoraAtual());
        fatura.put(Mdl_Col_afatura.d_afat_cadastro, DataWrapper.getDataAtualToString());
        fatura.put(Mdl_Col_afatura.i_afat_operador_atu, 0);
        fatura.put(Mdl_Col_afatura.s_afat_usuario_atu, "");
        fatura.put(Mdl_Col_afatura.t_afat_atualizacao, null);
        fatura.put(Mdl_Col_afatura.d_afat_atualizacao, null);
        fatura.put(Mdl_Col_afatura.s_afat_numero_boleto, "");
        fatura.put(Mdl_Col_afatura.n_afat_valor_desconto, 0D);
        fatura.put(Mdl_Col_afatura.i_afat_codigo_tem, Globais.getInteger(Glo.COD_EMPR));
        fatura.put(Mdl_Col_afatura.i_afat_codigo_tco1, 0);
        fatura.put(Mdl_Col_afatura.s_afat_observacao, "");
        fatura.put(Mdl_Col_afatura.i_afat_ide_trans_fin, 0);

        return fatura;
    }

    /**
     * Same defaults as getModelFatura, plus the planned value and due date and cod_fatura, which
     * ties the row to its invoice.
     */
    private Model getModelDuplicataFatura(Double valor, LocalDate vencimento, int cod_fatura) {
        Model duplicata = new Model(Mdl_Tables.afatduplicata);

        duplicata.put(Mdl_Col_afatduplicata.i_afad_codigo_acl, codCliente);
        duplicata.put(Mdl_Col_afatduplicata.i_afad_numero, 0);
        duplicata.put(Mdl_Col_afatduplicata.d_afad_emissao, DataWrapper.getDataAtualToString());
        duplicata.put(Mdl_Col_afatduplicata.d_afad_vencimento, vencimento);
        duplicata.put(Mdl_Col_afatduplicata.n_afad_valor, valor);
        duplicata.put(Mdl_Col_afatduplicata.d_afad_pagamento, null);
        duplicata.put(Mdl_Col_afatduplicata.n_afad_juros, 0D);
        duplicata.put(Mdl_Col_afatduplicata.n_afad_multa, 0D);
        duplicata.put(Mdl_Col_afatduplicata.n_afad_correcao, 0D);
        duplicata.put(Mdl_Col_afatduplicata.n_afad_valor_pago, 0D);
        duplicata.put(Mdl_Col_afatduplicata.i_afad_codigo_tipo_cobranca, 0);
        duplicata.put(Mdl_Col_afatduplicata.i_afad_operador, Globais.getInteger(Glo.OPERADOR));
        duplicata.put(Mdl_Col_afatduplicata.s_afad_usuario, Globais.get(Glo.USUARIO));
        duplicata.put(Mdl_Col_afatduplicata.t_afad_cadastro, Utilitarios.getHoraAtual());
        duplicata.put(Mdl_Col_afatduplicata.d_afad_cadastro, DataWrapper.getDataAtualToString());
        duplicata.put(Mdl_Col_afatduplicata.i_afad_operador_atu, 0);
        duplicata.put(Mdl_Col_afatduplicata.s_afad_usuario_atu, "");
        duplicata.put(Mdl_Col_afatduplicata.t_afad_atualizacao, null);
        duplicata.put(Mdl_Col_afatduplicata.d_afad_atualizacao, null);
        duplicata.put(Mdl_Col_afatduplicata.s_afad_numero_boleto, "");
        duplicata.put(Mdl_Col_afatduplicata.n_afad_valor_desconto, 0D);
        duplicata.put(Mdl_Col_afatduplicata.i_afad_codigo_tem, Globais.getInteger(Glo.COD_EMPR));
        duplicata.put(Mdl_Col_afatduplicata.i_afad_codigo_tco1, 0);
        duplicata.put(Mdl_Col_afatduplicata.i_afad_codigo_afat, cod_fatura);
        duplicata.put(Mdl_Col_afatduplicata.s_afad_observacao, "");
        duplicata.put(Mdl_Col_afatduplicata.i_afad_ide_trans_fin, 0);
        duplicata.put(Mdl_Col_afatduplicata.s_afad_linha_digitavel_boleto, "");
        duplicata.put(Mdl_Col_afatduplicata.s_afad_codigo_barras_boleto, "");
        duplicata.put(Mdl_Col_afatduplicata.s_afad_parcial, "");

        return duplicata;
    }

    /**
     * Reads the customer's cuf with SelectFactory and returns false only when it equals "EX". Any
     * exception from the lookup propagates to gerarFaturas, which shows it after the commit.
     */
    private boolean verificarCliente() throws Exception {
        return !(SelectFactory
                .createSelect(Mdl_Col_aclientes.ccodigo, codCliente, Mdl_Col_aclientes.cuf)
                .get(Mdl_Col_aclientes.cuf))
                .equals("EX");
    }

}
