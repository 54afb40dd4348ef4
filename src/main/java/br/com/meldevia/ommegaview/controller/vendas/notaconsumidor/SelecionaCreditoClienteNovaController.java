/*
 * Lets the operator pick stored customer credits to pay part or all of a sale. showAndWait takes
 * the sale and fills in the amount due, and the table loads the client's credit rows page by page
 * through atualizarTabela, checking those already paid in the sale. Each check or uncheck goes
 * through selecaoSimples, which caps the amount taken at what is still due and keeps
 * creditosSelecionados and the three total labels in step. confirmar reverses the sale's existing
 * payments for the selected credits and then pays each selected credit again, while cancelar drops
 * the list and closes.
 */
package br.com.meldevia.ommegaview.controller.vendas.notaconsumidor;

import br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos;
import br.com.meldevia.mkcode.models.Mdl_Col_ahcontas;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Col_Auxiliar;
import br.com.meldevia.noquery.modelo.Mdl_Table;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegautil.NumeroPaleativo;
import br.com.meldevia.ommegavenda.Venda2Global;
import br.com.meldevia.ommegavenda.venda.estruturas.Grupo_Pagamentos;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.CustomTableViewPai;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class SelecionaCreditoClienteNovaController extends Controller {

    @FXML
    private Label lb_totalPagar;
    @FXML
    private Label lb_totalMarcado;
    @FXML
    private CustomTableView<Model> tb_creditos;
    @FXML
    private TableColumn<Model, Boolean> tb_creditos_col_selecao;
    @FXML
    private TableColumn<Model, String> tb_creditos_col_data;
    @FXML
    private TableColumn<Model, String> tb_creditos_col_descricao;
    @FXML
    private TableColumn<Model, String> tb_creditos_col_favorecido;
    @FXML
    private TableColumn<Model, String> tb_creditos_col_valor;
    @FXML
    private TableColumn<Model, String> tb_creditos_col_utilizado;
    @FXML
    private TableColumn<Model, String> tb_creditos_col_codigo;
    @FXML
    private MaterialButton btn_confirmar;
    @FXML
    private MaterialButton btn_sair;
    @FXML
    private Label lb_totalRestante;

    /**
     * Sale being paid, set by showAndWait. getQuery and atualizarTabela read its client and
     * payment queue, so both fail while it is still null.
     */
    private Venda2Global Nota;

    /**
     * Holds the credits chosen in this dialog plus those found already paid in the sale, each
     * identified by id alone (see CreditoSelecionado.equals). It is created in iniciarTabelas and
     * read by confirmar.
     */
    private ArrayList<CreditoSelecionado> creditosSelecionados;
    /**
     * While true, selecaoSimples accepts a check without the limit test and without any
     * bookkeeping.
     */
    private boolean marcadoEntrou = false;

    @Override
    public void init() {

        setTitulo("Seleciona Crédito Cliente");
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_confirmar, () -> confirmar(), new KeyCode[]{KeyCode.F5});
        addButton(btn_sair, () -> cancelar(), new KeyCode[]{KeyCode.F12, KeyCode.ESCAPE});
    }

    /**
     * From here on, amounts are held as label text. lb_totalRestante starts equal to the amount
     * due, and later totals are parsed back from the labels with getValor.
     */
    public void showAndWait(Venda2Global venda2Global) {
        Nota = venda2Global;
        lb_totalPagar.setText(Formatacao.VALOR.formata(2, Nota.Get_Valor_Pagar()));
        lb_totalRestante.setText(lb_totalPagar.getText());
        super.showAndWait();
    }

    /**
     * Builds the client's credit query from rows of ahcontas flagged as credit control for the
     * sale's client, joined to their favorecido. A company setting of 0 matches all companies, and
     * any other value matches only that company. The table then appends its own filter and
     * ordering, and the caller adds limit and offset.
     */
    private StringBuilder getQuery() {
        StringBuilder query = new StringBuilder();

        query.append("SELECT cdatahistorico, cdescricaohistorico, ccodigofavorecidohistorico, cvalorcreditohistorico, ");
        query.append("idhistorico, cnomefavorecido, ccodigofavorecido ");
        query.append("FROM ahcontas ");
        query.append("INNER JOIN afavorecidos on ccodigofavorecido = ccodigofavorecidohistorico ");
        query.append("WHERE (").append(Globais.getInteger(Glo.GCEMP)).append(" = 0 OR ccodigoemprehistorico = ").append(Globais.getInteger(Glo.GCEMP)).append(") ");
        query.append("AND i_ahc_controle_credito = 1 ");
        query.append("AND cod_cli_his = ").append(Nota.getCliente().getCodigo()).append(" ");

        tb_creditos.addWhere(query);
        tb_creditos.addOrderBy(query);
        return query;
    }

    @Override
    protected void iniciarTabelas() {

        // The selection column is keyed by idhistorico. attLista supplies every matching id for
        // select-all, and selecaoSimples decides each single check, with a false return refusing
        // the change.
        tb_creditos.setCol(tb_creditos_col_selecao, Mdl_Col_ahcontas.idhistorico, new CustomTableViewPai._CustomTableViewSelecaoMultipla2<Model>() {
            @Override
            public List<Integer> attLista() {
                return handleSelecionarTudo();
            }

            @Override
            public boolean selecaoSimples(Model item, boolean newValue) {
                if (newValue) {
                    // Once nothing is left to pay, a new credit can't be taken.
                    if (getValor(lb_totalRestante) <= 0 && !marcadoEntrou) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Total a pagar já atingido. Não é possível selecionar o crédito.");
                        return false;
                    }

                    if (!marcadoEntrou) {
                        item.put(Mdl_Col_Alteracao.alterado, 1);

                        CreditoSelecionado creditoSelecionado;
                        // A credit is used in full when it fits within what is still due, and
                        // otherwise only the remainder is used. For example, with 100.00 due, a
                        // credit of 150.00 records 100.00 as used and the remaining label drops to
                        // 0.00.
                        if (item.getDouble(Mdl_Col_ahcontas.cvalorcreditohistorico) <= getValor(lb_totalRestante)) {
                            item.put(Mdl_Col_Alteracao.quantidade, item.get(Mdl_Col_ahcontas.cvalorcreditohistorico));
                            creditoSelecionado = new CreditoSelecionado(item.getInteger(Mdl_Col_ahcontas.idhistorico), item.getDouble(Mdl_Col_ahcontas.cvalorcreditohistorico), item.getInteger(Mdl_Col_ahcontas.ccodigofavorecidohistorico), false);
                        } else {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("Será utilizado R$ " + lb_totalRestante.getText() + " dos R$ " + item.get(Mdl_Col_ahcontas.cvalorcreditohistorico) + " disponíveis neste registro de crédito.");
                            item.put(Mdl_Col_Alteracao.quantidade, lb_totalRestante.getText());
                            creditoSelecionado = new CreditoSelecionado(item.getInteger(Mdl_Col_ahcontas.idhistorico), getValor(lb_totalRestante), item.getInteger(Mdl_Col_ahcontas.ccodigofavorecidohistorico), false);
                        }

                        // Totals are recalculated from the labels. Marked grows by the amount
                        // used, and remaining is always due minus marked, never adjusted on its
                        // own.
                        lb_totalMarcado.setText(Formatacao.VALOR.formata(getValor(lb_totalMarcado) + creditoSelecionado.valor));
                        lb_totalRestante.setText(Formatacao.VALOR.formata(getValor(lb_totalPagar) - getValor(lb_totalMarcado)));

                        creditosSelecionados.add(creditoSelecionado);
                    }

                } else {
                    // Unchecking looks the row up by id in the selected list so its amount can be
                    // undone.
                    for (int i = 0; i < creditosSelecionados.size(); i++) {
                        if (item.getInteger(Mdl_Col_ahcontas.idhistorico) == creditosSelecionados.get(i).id) {

                            // Credits that came from the sale's own payments stay checked here and
                            // can only be removed on the payments screen.
                            if (creditosSelecionados.get(i).marcadoEntrou) {
                                MensagemConfirmacaoController.criar(getStage()).showAndWait("Crédito não pode ser desmarcado.\nPara excluir, remova-o através da tela de pagamentos..");

                                marcadoEntrou = true;
                                marcadoEntrou = false;
                                return false;
                            }

                            item.put(Mdl_Col_Alteracao.alterado, 0);
                            item.put(Mdl_Col_Alteracao.quantidade, "0.00");

                            // Subtracting the stored amount, not the row's full credit, undoes
                            // exactly what was added at check time, even when only part of the
                            // credit was used.
                            lb_totalMarcado.setText(Formatacao.VALOR.formata(getValor(lb_totalMarcado) - creditosSelecionados.get(i).valor));
                            lb_totalRestante.setText(Formatacao.VALOR.formata(getValor(lb_totalPagar) - getValor(lb_totalMarcado)));

                            creditosSelecionados.remove(i);
                        }
                    }
                }
                return true;
            }

        });

        // The used column shows the auxiliary quantidade value put on each row, not a database
        // column.
        CustomTableView.setCol(tb_creditos_col_data, Mdl_Col_ahcontas.cdatahistorico, Formatacao.DATA_PARA_DD_MM_AAAA);
        CustomTableView.setCol(tb_creditos_col_descricao, Mdl_Col_ahcontas.cdescricaohistorico);
        CustomTableView.setCol(tb_creditos_col_favorecido, Mdl_Col_afavorecidos.cnomefavorecido);
        CustomTableView.setCol(tb_creditos_col_valor, Mdl_Col_ahcontas.cvalorcreditohistorico, Formatacao.VALOR);
        CustomTableView.setCol(tb_creditos_col_codigo, Mdl_Col_ahcontas.idhistorico);
        CustomTableView.setCol(tb_creditos_col_utilizado, Mdl_Col_Alteracao.quantidade);

        // The table calls atualizarTabela whenever it reloads its rows.
        tb_creditos.set((CustomTableViewPai._CustomTableViewFuncao) () -> atualizarTabela(), null, null);

        tb_creditos_col_selecao.setGraphic(null);
        tb_creditos_col_selecao.setSortable(false);

        // Starts empty, and atualizarTabela adds the sale's existing credit payments as their rows
        // load.
        creditosSelecionados = new ArrayList<>();
    }

    /**
     * Reloads one page of credits and restores each row's checked state from the sale and from
     * earlier choices, so checks survive page changes and reloads.
     */
    private void atualizarTabela() {
        tb_creditos.clear();
        StringBuilder query = getQuery();
        tb_creditos.getLimit(query);
        tb_creditos.getOffset(query);
        query.append(";");
        try (PreparedStatement statement = Conexao.get(query)) {
            OmmegaLog.sql(statement);

            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Model registro = new Model();
                    registro.put(resultSet, Mdl_Col_ahcontas.cdatahistorico,
                            Mdl_Col_ahcontas.cdescricaohistorico,
                            Mdl_Col_ahcontas.ccodigofavorecidohistorico,
                            Mdl_Col_ahcontas.cvalorcreditohistorico,
                            Mdl_Col_ahcontas.idhistorico,
                            Mdl_Col_afavorecidos.cnomefavorecido,
                            Mdl_Col_afavorecidos.ccodigofavorecido);

                    // A row whose id matches a credit payment already in the sale joins the list
                    // once, flagged as entered from the sale so it can't be unchecked. The
                    // payment's form code is stored as its favorecido, and the contains test stops
                    // a reload from adding the same credit again.
                    for (Grupo_Pagamentos pagamento : Nota.Get_Pagamento_Queue()) {
                        if (registro.getInteger(Mdl_Col_ahcontas.idhistorico) == pagamento.ID_Credito) {
                            CreditoSelecionado credito = new CreditoSelecionado(pagamento.ID_Credito, pagamento.Valor.toDouble(), pagamento.Codigo_Forma, true);
                            if (!this.creditosSelecionados.contains(credito)) {
                                registro.put(Mdl_Col_Alteracao.quantidade, pagamento.Valor);
                                registro.put(Mdl_Col_Alteracao.alterado, 1);
                                registro.put(CustomTableViewPai.Mdl_Col_CheckBox.SELECIONAVEL, true);

                                this.creditosSelecionados.add(credito);
                            }
                            break;
                        }
                    }

                    // Every row whose id is in the list, whether it came from the sale or was
                    // checked earlier, is shown checked with the amount recorded for it.
                    for (CreditoSelecionado credito : creditosSelecionados) {
                        if (registro.getInteger(Mdl_Col_ahcontas.idhistorico) == credito.id) {
                            registro.put(Mdl_Col_Alteracao.quantidade, credito.valor);
                            registro.put(Mdl_Col_Alteracao.alterado, 1);
                            registro.put(CustomTableViewPai.Mdl_Col_CheckBox.SELECIONAVEL, true);
                            break;
                        }
                    }
                    tb_creditos.add(registro);
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    /**
     * Every credit payment already in the sale that is part of this selection is reversed first and
     * then all selected credits are paid again, so the sale ends with the selection shown here.
     */
    private void confirmar() {
        if (creditosSelecionados.size() > 0) {
            if (MensagemConfirmacaoController.criar(getStage()).showAndWait("Deseja realmente utilizar os créditos selecionados?",
                    TipoBotao.SIM, TipoBotao.NAO) == TipoBotao.SIM) {

                //Tira os créditos já existentes na venda
                for (int i = Nota.Get_Pagamento_Queue().size(); i >= 1; i--) {
                    // Walks the payment queue from the end with 1-based positions, as
                    // Estorna_Pagamento takes them, so if a reversal removes its entry the
                    // positions still to visit are unchanged. A probe holding only the id is
                    // enough for contains, because equality depends on id alone.
                    if (Nota.Get_Pagamento_Queue().get(i - 1).ID_Credito > 0
                            && creditosSelecionados.contains(new CreditoSelecionado(Nota.Get_Pagamento_Queue().get(i - 1).ID_Credito, 0, 0, false))) {
                        try {
                            // A failed reversal is reported and the loop goes on with the next
                            // payment.
                            Nota.Estorna_Pagamento(i);
                        } catch (Exception ex) {
                            MensagemConfirmacaoController.criar(getStage()).showAndWait("", ex);
                        }
                    }
                }

                //Coloca os créditos marcados no Nota
                for (CreditoSelecionado creditoSelecionado : creditosSelecionados) {
                    try {
                        // Each credit is paid with its favorecido, the amount used and its id. A
                        // failure is reported, and the other credits are still paid before the
                        // dialog closes.
                        Nota.Paga(creditoSelecionado.favorecido, new NumeroPaleativo(creditoSelecionado.valor), creditoSelecionado.id);
                    } catch (Exception ex) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                    }
                }

                close();
            }

        } else {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
        }

    }

    /**
     * Dropping the list leaves the sale untouched, with nothing paid or reversed.
     */
    private void cancelar() {
        creditosSelecionados = null;
        close();
    }

    /**
     * Parses a label's text with Double.parseDouble, so the formatted totals must be plain decimal
     * text. Anything else throws NumberFormatException.
     */
    private Double getValor(Label label) {
        return Double.parseDouble(label.getText());
    }

    /**
     * Runs the same client query without limit or offset, so select-all gets the ids across all
     * pages. On an error it reports it and returns whatever ids it had read.
     */
    private List<Integer> handleSelecionarTudo() {
        List<Integer> ids = new ArrayList<>();
        try (PreparedStatement statement = Conexao.get(getQuery())) {
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {

                    ids.add(resultSet.getInt("idhistorico"));
                }
            }
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
        return ids;
    }

    /**
     * One chosen credit, holding its ahcontas id, the amount to use, the favorecido it pays to,
     * and whether it came from a payment already in the sale.
     */
    private class CreditoSelecionado {

        int id;
        double valor;
        int favorecido;
        boolean marcadoEntrou;

        public CreditoSelecionado(int id, double valor, int favorecido, boolean marcadoEntrou) {
            this.id = id;
            this.valor = valor;
            this.favorecido = favorecido;
            this.marcadoEntrou = marcadoEntrou;
        }

        /**
         * Two credits are equal when their hashes match, and the hash depends on id alone. Amount,
         * favorecido and flag are ignored, so a probe holding just the id finds an entry.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj instanceof CreditoSelecionado) {
                return this.hashCode() == obj.hashCode();
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // The hash is 291 plus the id, so id 5 gives 296. Int overflow only wraps, so distinct
            // ids still give distinct hashes.
            int hash = 3;
            hash = 97 * hash + this.id;
            return hash;
        }

        @Override
        public String toString() {
            return "CreditoSelecionado{" + "id=" + id + ", valor=" + valor + ", favorecido=" + favorecido + ", marcadoEntrou=" + marcadoEntrou + '}';
        }

    }

    /**
     * Auxiliary row columns with no backing table. alterado marks a row as checked (1) or not (0),
     * and quantidade holds the amount used, shown in the used column.
     */
    private enum Mdl_Col_Alteracao implements Mdl_Col, Mdl_Col_Auxiliar {

        alterado(Tipo_Coluna.INTEGER),
        quantidade(Tipo_Coluna.NUMERIC);

        private final Tipo_Coluna tipoColuna;

        private Mdl_Col_Alteracao(Tipo_Coluna tipo_coluna) {
            tipoColuna = tipo_coluna;
        }

        @Override
        public Tipo_Coluna getTipo() {
            return tipoColuna;
        }

        @Override
        public Mdl_Table getTable() {
            return null;
        }
    }

}
