/*
 * Shows a customer's credit records so the user can tick which ones pay a sale note, then applies
 * them to that note as payments. The records come from ahcontas joined to afavorecidos.
 * showAndWait takes the Classe_Venda and fills the total-to-pay and remaining labels. The table's
 * reload callback queries the note customer's credits and pre-ticks any already in the note's
 * payment queue. The selection callback keeps creditosSelecionados and the total labels in step,
 * capping each credit at what is still owed. confirmar reverses the note's credit payments for the
 * selected ids, posts each selected credit with Nota.Paga and closes only if nothing failed.
 */
package br.com.meldevia.ommegaview.controller.vendas.notaconsumidor;

import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Pagamentos;
import br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos;
import br.com.meldevia.mkcode.models.Mdl_Col_ahcontas;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Col_Auxiliar;
import br.com.meldevia.noquery.modelo.Mdl_Table;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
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

/**
 * The running totals are kept only as label text and read back through getValor with
 * Double.parseDouble, so whatever Formatacao.VALOR writes into those labels must parse as a
 * double.
 */
public class SelecionaCreditoClienteController extends Controller {

    //<editor-fold defaultstate="collapsed" desc="Atributos">
    
    @FXML private Label lb_totalPagar;
    /**
     * Sum of the amounts used by the selected credits; it is increased on each tick and reduced on
     * each untick.
     */
    @FXML private Label lb_totalMarcado;
    @FXML private CustomTableView<Model> tb_creditos;
    @FXML private TableColumn<Model, Boolean> tb_creditos_col_selecao;
    @FXML private TableColumn<Model, String> tb_creditos_col_data;
    @FXML private TableColumn<Model, String> tb_creditos_col_descricao;
    @FXML private TableColumn<Model, String> tb_creditos_col_favorecido;
    @FXML private TableColumn<Model, String> tb_creditos_col_valor;
    @FXML private TableColumn<Model, String> tb_creditos_col_utilizado;
    @FXML private TableColumn<Model, String> tb_creditos_col_codigo;
    @FXML private MaterialButton btn_confirmar;
    @FXML private MaterialButton btn_sair;
    /**
     * Total to pay minus total marked; showAndWait starts it as a copy of the total to pay.
     */
    @FXML private Label lb_totalRestante;
    
    //------------------------------------------------------------------------------------------------------------------------------------------------------------------
    
    private Classe_Venda Nota;
    /**
     * One entry per ticked credit id. Equality is by id only, so contains checks match an entry
     * whatever its amount.
     */
    private ArrayList<CreditoSelecionado> creditosSelecionados;
    /**
     * While this is true, a tick event skips the total-reached check and records no credit.
     */
    private boolean marcadoEntrou = false;
    
    //</editor-fold>
    
    @Override
    public void init() {
        setTitulo("Seleciona Crédito Cliente");
    }
    
    @Override
    protected void iniciarBotoes() {
        // F5 confirms; F12 or Escape cancel.
        addButton(btn_confirmar, () -> confirmar(), KeyCode.F5);
        addButton(btn_sair, () -> cancelar(), KeyCode.F12, KeyCode.ESCAPE);
    }
    
    /**
     * Nota must be set before the dialog shows, because getQuery reads the note's customer code
     * whenever the table reloads. super.showAndWait blocks until close.
     */
    public void showAndWait(Classe_Venda classe_venda) {
       Nota = classe_venda;
       // With Get_Valor_Pagar 150 the label shows 150 formatted with two decimals, and the
       // remaining label below copies that text since nothing is ticked yet.
       lb_totalPagar.setText(Formatacao.VALOR.formata(2, Nota.Get_Valor_Pagar()));
       lb_totalRestante.setText(lb_totalPagar.getText());
       super.showAndWait();
    }
    
    //------------------------------------------------------------------------------------------------------------------------------------------------------------------
    
    private StringBuilder getQuery() {
        StringBuilder query = new StringBuilder();
        query.append("SELECT cdatahistorico, cdescricaohistorico, ccodigofavorecidohistorico, cvalorcreditohistorico, ");
        query.append("idhistorico, cnomefavorecido, ccodigofavorecido ");
        query.append("FROM ahcontas ");
        query.append("INNER JOIN afavorecidos on ccodigofavorecido = ccodigofavorecidohistorico ");
        // The company code is inlined twice. With GCEMP 3 this reads (3 = 0 OR
        // ccodigoemprehistorico = 3) and keeps only company 3; with GCEMP 0 the first test is true
        // and every company's credits pass.
        query.append("WHERE (").append(Globais.getInteger(Glo.GCEMP)).append(" = 0 OR ccodigoemprehistorico = ").append(Globais.getInteger(Glo.GCEMP)).append(") ");
        query.append("AND i_ahc_controle_credito = 1 ");
        query.append("AND cod_cli_his = ").append(Nota.Get_Dados_Cliente().Codigo).append(" ");
        
        
        // Hands the query to the table for its own WHERE and ORDER BY parts. atualizarTabela and
        // handleSelecionarTudo therefore start from the same filtered query, but only
        // atualizarTabela adds paging.
        tb_creditos.addWhere(query);
        tb_creditos.addOrderBy(query);
        
        return query;
    }
    
    //------------------------------------------------------------------------------------------------------------------------------------------------------------------
    
    @Override
    protected void iniciarTabelas() {
        // The checkbox column is keyed by idhistorico. attLista supplies the ids for select-all,
        // and selecaoSimples runs on each single tick or untick.
        tb_creditos.setCol(tb_creditos_col_selecao, Mdl_Col_ahcontas.idhistorico, new CustomTableViewPai._CustomTableViewSelecaoMultipla2() {
            @Override
            public List<Integer> attLista() {
                // Select-all gets the ids of every row that matches the query, not only the page
                // on screen, because handleSelecionarTudo adds no limit or offset.
                return handleSelecionarTudo();
            }

            // A credit uses the smaller of its value and what remains. Example: total 100. Ticking
            // a credit of 60 uses 60, so marked is 60 and remaining 40. Ticking a credit of 50
            // then uses only 40, so marked is 100 and remaining 0. A third tick is refused with a
            // message.
            public boolean selecaoSimples(Model item, boolean newValue) {
                if(newValue) {
                    // The test is <= 0.0, so a negative remaining also blocks new ticks.
                    if(getValor(lb_totalRestante) <= 0.0 && marcadoEntrou == false) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Total a pagar já atingido. Não é possível selecionar o crédito.");
                        return false;
                    }
                    else
                        if(marcadoEntrou == false) {
                            CreditoSelecionado creditoSelecionado;
                            // alterado 1 flags the row as changed, and quantidade feeds the
                            // utilizado column with the amount this credit will pay.
                            item.put(Mdl_Col_Alteracao.alterado, 1);
                            // A credit exactly equal to the remaining amount is used in full and
                            // brings remaining to 0.
                            if(item.getDouble(Mdl_Col_ahcontas.cvalorcreditohistorico) <= getValor(lb_totalRestante)) {
                                item.put(Mdl_Col_Alteracao.quantidade, item.get(Mdl_Col_ahcontas.cvalorcreditohistorico));
                                creditoSelecionado = new CreditoSelecionado(item.getInteger(Mdl_Col_ahcontas.idhistorico), item.getDouble(Mdl_Col_ahcontas.cvalorcreditohistorico), item.getInteger(Mdl_Col_ahcontas.ccodigofavorecidohistorico), false);
                            }
                            else {
                                // Crédito maior que o restante: usa apenas o valor que falta pagar
                                MensagemConfirmacaoController.criar(getStage()).showAndWait("Será utilizado R$ " + lb_totalRestante.getText() + " dos R$ " + item.get(Mdl_Col_ahcontas.cvalorcreditohistorico) + " disponíveis neste registro de crédito.");
                                // The used amount is put here as the label's text rather than as a
                                // number.
                                item.put(Mdl_Col_Alteracao.quantidade, lb_totalRestante.getText());
                                creditoSelecionado = new CreditoSelecionado(item.getInteger(Mdl_Col_ahcontas.idhistorico), getValor(lb_totalRestante), item.getInteger(Mdl_Col_ahcontas.ccodigofavorecidohistorico), false);
                                
                            }
                            // Marked grows by the amount used. Remaining is then recomputed as
                            // pagar minus marcado rather than decremented, so the two labels stay
                            // consistent.
                            lb_totalMarcado.setText(Formatacao.VALOR.formata(getValor(lb_totalMarcado) + creditoSelecionado.valor));
                            lb_totalRestante.setText(Formatacao.VALOR.formata(getValor(lb_totalPagar) - getValor(lb_totalMarcado)));
                            creditosSelecionados.add(creditoSelecionado);
                        }  
                }
                else {
                    for(int i = 0; i < creditosSelecionados.size(); i++) {
                        // Entries whose marcadoEntrou is true were added by atualizarTabela from
                        // the note's payment queue.
                        if(item.getInteger(Mdl_Col_ahcontas.idhistorico) == creditosSelecionados.get(i).id) {
                            if(creditosSelecionados.get(i).marcadoEntrou) {
                                MensagemConfirmacaoController.criar(getStage()).showAndWait("Crédito não pode ser desmarcado.\nPara excluir, remova-o através da tela de pagamentos..");
                                marcadoEntrou = true;
                                
                                
                                marcadoEntrou = false;
                                return false;
                            }
                            else {
                                // Resets the row so the utilizado column shows 0.00 again.
                                item.put(Mdl_Col_Alteracao.alterado, 0);
                                item.put(Mdl_Col_Alteracao.quantidade, "0.00");
                                // Subtracts the stored valor, which is the amount actually used
                                // and not the credit's full value.
                                lb_totalMarcado.setText(Formatacao.VALOR.formata(getValor(lb_totalMarcado) - creditosSelecionados.get(i).valor));
                                lb_totalRestante.setText(Formatacao.VALOR.formata(getValor(lb_totalPagar) - getValor(lb_totalMarcado)));
                                creditosSelecionados.remove(i);
                            }
                        }
                    }   
                }
                // Every path that does not return false above accepts the change, including a tick
                // made while marcadoEntrou is true, which records nothing.
                return true;
            }
        });
        
        // Dates are shown as dd/mm/yyyy and credit values through Formatacao.VALOR. The utilizado
        // column reads the in-memory quantidade column, not a database column.
        CustomTableView.setCol(tb_creditos_col_data, Mdl_Col_ahcontas.cdatahistorico, Formatacao.DATA_PARA_DD_MM_AAAA);
        CustomTableView.setCol(tb_creditos_col_descricao, Mdl_Col_ahcontas.cdescricaohistorico);
        CustomTableView.setCol(tb_creditos_col_favorecido, Mdl_Col_afavorecidos.cnomefavorecido);
        CustomTableView.setCol(tb_creditos_col_valor, Mdl_Col_ahcontas.cvalorcreditohistorico, Formatacao.VALOR);
        CustomTableView.setCol(tb_creditos_col_codigo, Mdl_Col_ahcontas.idhistorico);
        CustomTableView.setCol(tb_creditos_col_utilizado, Mdl_Col_Alteracao.quantidade);
        // Registers atualizarTabela as the function the table calls to load its rows.
        tb_creditos.set((CustomTableViewPai._CustomTableViewFuncao) () -> this.atualizarTabela(),null,null);
        
        // Leaves the checkbox column header without a graphic and unsortable.
        tb_creditos_col_selecao.setGraphic(null);
        tb_creditos_col_selecao.setSortable(false);
        // The list is created here, so the selection callback and atualizarTabela have it before
        // any row is loaded; cancelar later sets it to null.
        creditosSelecionados = new ArrayList<>();
    }
    
    /**
     * Rebuilds the current page in two passes per row. The first pass pre-ticks credits that
     * already pay the note. The second pass reapplies any entry already in creditosSelecionados,
     * so ticks made on other pages or before a reload are still shown.
     */
    private void atualizarTabela() {
        tb_creditos.clear();

        StringBuilder query = getQuery();

        // Appends the table's paging clauses, so only the current page is fetched.
        tb_creditos.getLimit(query);
        tb_creditos.getOffset(query);
        query.append(";");

        try (PreparedStatement statement = Conexao.get(query);) {
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Model registro = new Model();
                    // Copies the selected columns of the current result row into the row model.
                    registro.put(resultSet, Mdl_Col_ahcontas.cdatahistorico, Mdl_Col_ahcontas.cdescricaohistorico, Mdl_Col_ahcontas.ccodigofavorecidohistorico, Mdl_Col_ahcontas.cvalorcreditohistorico, Mdl_Col_ahcontas.idhistorico, Mdl_Col_afavorecidos.cnomefavorecido, Mdl_Col_afavorecidos.ccodigofavorecido);
                    
                    // Créditos já lançados como pagamento na nota entram marcados e não podem ser desmarcados aqui
                    for(Grupo_Pagamentos pagamento : Nota.Get_Pagamento_Queue()) {
                        if(registro.getInteger(Mdl_Col_ahcontas.idhistorico) == pagamento.ID_Credito) {
                            // For these entries the payment's Valor becomes the used amount and
                            // its Codigo_Forma is stored in the favorecido field.
                            CreditoSelecionado credito = new CreditoSelecionado(pagamento.ID_Credito, pagamento.Valor, pagamento.Codigo_Forma, true);
                            // contains matches by id, so reloading the page adds no second entry
                            // for a credit that is already listed.
                            if(!creditosSelecionados.contains(credito)) {
                               registro.put(Mdl_Col_Alteracao.quantidade, pagamento.Valor);
                               registro.put(Mdl_Col_Alteracao.alterado, 1);
                               registro.put(CustomTableViewPai.Mdl_Col_CheckBox.SELECIONAVEL,true);
                               creditosSelecionados.add(credito);
                            }
                            // Only the first queued payment with this credit id is considered.
                            break;
                        }
                    }
                    
                    // Puts the recorded amount and tick state back onto the fresh row model for
                    // every credit already selected.
                    for(CreditoSelecionado credito : creditosSelecionados) {
                        if(registro.getInteger(Mdl_Col_ahcontas.idhistorico) == credito.id) {
                            registro.put(Mdl_Col_Alteracao.quantidade, credito.valor);
                            registro.put(Mdl_Col_Alteracao.alterado,1);
                            registro.put(CustomTableViewPai.Mdl_Col_CheckBox.SELECIONAVEL,true);
                            break;
                        }
                    }
                    
                    tb_creditos.add(registro);
                }
            }
        }
        catch (SQLException ex) {
            // On a SQL error the rows added before it stay in the table and a message is shown.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }
    
    //------------------------------------------------------------------------------------------------------------------------------------------------------------------
    
    private void confirmar() {
        // With an empty selection nothing is touched and a nothing-selected message is shown
        // instead.
        if(creditosSelecionados.size() > 0) {
            if(MensagemConfirmacaoController.criar(getStage()).showAndWait("Deseja realmente utilizar os créditos selecionados?", new TipoBotao[]{TipoBotao.SIM, TipoBotao.NAO}) == TipoBotao.SIM) {
                // Walks the payment queue from the end with 1-based indexes. If an estorno removes
                // an entry, the entries still to be visited keep their positions. Only payments
                // tied to a credit record (ID_Credito > 0) that is in the selected list are
                // reversed; other payments stay on the note.
                for(int i = Nota.Get_Pagamento_Queue().size(); i >= 1; i--) {
                    // The probe object carries only the id because equality is by id.
                    // Estorna_Pagamento receives the 1-based position i, and the loop stops at the
                    // first failed reversal with the note's error details.
                    if(Nota.Get_Pagamento_Queue().get(i-1).ID_Credito > 0 && creditosSelecionados.contains(new CreditoSelecionado(Nota.Get_Pagamento_Queue().get(i-1).ID_Credito, 0, 0, true)) && !Nota.Estorna_Pagamento(i)) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao estornar pagamento.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                        return;
                    }
                }
                
                // Posts each selected credit, including those just reversed, with its favorecido,
                // amount and id. Reversals and payments made before a failure are left as they
                // are, and the dialog stays open.
                for(CreditoSelecionado creditoSelecionado : creditosSelecionados) {
                    if(!Nota.Paga(creditoSelecionado.favorecido, creditoSelecionado.valor, creditoSelecionado.id)) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao efetuar pagamento utilizando crédito do cliente.\nRetorno: " + Nota.Get_Error_Code() + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                        return;
                    }
                }
                
                // The dialog closes only after every reversal and payment has succeeded.
                close();
            }
        }
        else 
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
    }
    
    private void cancelar() {
        // Leaves the note untouched and discards the selection list.
        creditosSelecionados = null;
        close();
    }
    
    //------------------------------------------------------------------------------------------------------------------------------------------------------------------
    
    private Double getValor(Label label) {
        // Throws NumberFormatException if the label text does not parse as a double.
        return Double.parseDouble(label.getText());
    }
    
    //------------------------------------------------------------------------------------------------------------------------------------------------------------------
    
    private List<Integer> handleSelecionarTudo(){
        // Runs the unpaged query and collects every idhistorico. On any exception it shows an
        // error and returns the ids gathered so far, which may be none.
        List<Integer> ids = new ArrayList<>();
        try (PreparedStatement statement = Conexao.get(getQuery());) {
            OmmegaLog.sql(statement);
            try (ResultSet resultSet = statement.executeQuery()){

                while (resultSet.next()) {
                    ids.add(resultSet.getInt("idhistorico"));
                }

            }

        }
        catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
        return ids;
    }
    
    //------------------------------------------------------------------------------------------------------------------------------------------------------------------
    
    private class CreditoSelecionado {
        
        //<editor-fold defaultstate="collapsed" desc="Atributos">
        
        int id;
        /**
         * Amount this credit will pay, capped at what remained when it was ticked.
         */
        double valor;
        /**
         * Favorecido code passed to Nota.Paga; for entries loaded from the payment queue it holds
         * the payment's Codigo_Forma.
         */
        int favorecido;
        /**
         * True when the credit was loaded from the note's payment queue; such entries cannot be
         * unticked in this dialog.
         */
        boolean marcadoEntrou;
        
        //</editor-fold>
        
        //<editor-fold defaultstate="collapsed" desc="Construtor">
        
        public CreditoSelecionado(int id, double valor, int favorecido, boolean marcadoEntrou) {
            this.id = id;
            this.valor = valor;
            this.favorecido = favorecido;
            this.marcadoEntrou = marcadoEntrou;
        }
        
        //</editor-fold>
        
        //<editor-fold defaultstate="collapsed" desc="Métodos Públicos">

        @Override
        public boolean equals(Object obj) {
            // Two entries are equal when their hash codes match, which happens exactly when their
            // ids match.
            if(obj == null)
                return false;
            else 
                if(obj instanceof CreditoSelecionado) 
                    return this.hashCode() == obj.hashCode(); 
                
            return false;
        }

        @Override
        public int hashCode() {
            // The hash is 291 plus the id. Example: id 10 gives 301. Adding a constant is
            // one-to-one over int even when it wraps, so distinct ids never share a hash.
            int hash = 3;
            hash = 97 * hash + this.id;
            return hash;
        }

        @Override
        public String toString() {
            return "CreditoSelecionado{" + "id=" + id + ", valor=" + valor + ", favorecido=" + favorecido + ", marcadoEntrou=" + marcadoEntrou + '}';
        }
        
        //</editor-fold>
        
    }
    
    //------------------------------------------------------------------------------------------------------------------------------------------------------------------
    
    private enum Mdl_Col_Alteracao implements Mdl_Col, Mdl_Col_Auxiliar {
        /**
         * Auxiliary row columns: alterado is an integer change flag and quantidade is the numeric
         * amount used, shown in the utilizado column.
         */
        alterado(Tipo_Coluna.INTEGER),
        quantidade(Tipo_Coluna.NUMERIC);
        
        
        private final Tipo_Coluna tipoColuna;
        
        
        private Mdl_Col_Alteracao(Tipo_Coluna tipo_coluna) {
            this.tipoColuna = tipo_coluna;
        }

        
        @Override
        public Tipo_Coluna getTipo() {
            return tipoColuna;
        }

        @Override
        public Mdl_Table getTable() {
            // No table is given for these columns; in this class they are only put into row models
            // in memory.
            return null;
        }
        
    }
}
