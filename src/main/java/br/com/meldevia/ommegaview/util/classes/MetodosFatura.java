/*
 * Settles and reverses invoices (afatura) and their installments (afatduplicata), keeping the
 * linked asduplicatas rows, boletosCobrebem boleto statuses and ahcontas history entries in step.
 * Each of the four public methods runs its steps between Conexao.begin and Conexao.commit and
 * rolls back on any exception, so the private helpers assume a transaction is already open on the
 * shared Conexao connection. After settling one installment, verificarPagoTodas checks whether the
 * whole invoice is now covered. If it is, the installment totals are written into afatura and
 * spread over the asduplicatas rows; reversing a settlement undoes that when the check fails. The
 * two estorno methods ask the user and report through dialogs on the given Stage, while the two
 * baixar methods rethrow errors to their caller.
 */
package br.com.meldevia.ommegaview.util.classes;

import br.com.meldevia.devokboleto.core.GerenciadorBoleto;
import br.com.meldevia.devokboleto.core.TipoDuplicata;
import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_afatduplicata;
import br.com.meldevia.mkcode.models.Mdl_Col_afatura;
import br.com.meldevia.mkcode.models.Mdl_Col_ahcontas;
import br.com.meldevia.mkcode.models.Mdl_Col_asduplicatas;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Delete;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.Stage;

/**
 * Has no fields; every helper gets its statement from Conexao.get, so it runs inside whatever
 * transaction the calling public method opened.
 */
public class MetodosFatura {
    
    /**
     * Removes an invoice that has no paid installment. It asks for confirmation first, then in one
     * transaction restores boleto statuses, detaches the asduplicatas, cancels each installment's
     * boleto and deletes the installments and the invoice. Failures are shown in a dialog, not
     * thrown.
     */
    public static void estornarFatura(int codigo_fatura, Stage stage) {
        if (!verificarFaturaSemPagamentos(codigo_fatura, stage))
            return;
        
        if (MensagemConfirmacaoController.criar(stage).showAndWait("Deseja realmente estorna esta fatura?", TipoBotao.SIM, TipoBotao.NAO) != TipoBotao.SIM)
            return;
        
        try {
            Conexao.begin();
            
            // Must run before updateAsduplicatas, because its subquery finds the boletos through
            // asduplicatas.i_asd_codigo_afat, which that step sets to NULL.
            updateBoletosCobrebemFatura(codigo_fatura);
            updateAsduplicatas(codigo_fatura);
            // Cancels the installment boletos while the afatduplicata rows still exist; after
            // deleteAfatduplicata the lookup by invoice code would find nothing.
            updateBoletoBaixaFatura(codigo_fatura);
            // Installments are deleted before the invoice row they reference.
            deleteAfatduplicata(codigo_fatura);
            deleteAfatura(codigo_fatura);
            
            Conexao.commit();

            MensagemConfirmacaoController.criar(stage).showAndWait(TipoMensagem.SUCESSO);
        } catch (Exception ex) {
            // Undoes every statement already run in this transaction, and the dialog shows the
            // exception.
            Conexao.rollback();
            MensagemConfirmacaoController.criar(stage).showAndWait("Erro ao estornar fatura.", ex);
        }
    }
    
    /**
     * Returns true only when no installment of the invoice has a payment date; an invoice with no
     * installments also passes. If the query fails, the access error is shown, the code falls
     * through to the second message and returns false, so the user sees two dialogs and the
     * reversal is blocked.
     */
    private static boolean verificarFaturaSemPagamentos(int codigo_fatura, Stage stage) {
        String query = "SELECT i_afad_codigo FROM afatduplicata WHERE i_afad_codigo_afat = ? AND d_afad_pagamento IS NOT NULL;";
        
        try (PreparedStatement statement = Conexao.get(query)) {
            statement.setInt(1, codigo_fatura);
            
            OmmegaLog.sql(statement);
            
            try (ResultSet resultSet = statement.executeQuery()) {
                // An empty result means no paid installment exists, and this is the only path that
                // returns true.
                if (!resultSet.next())
                    return true;
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(stage).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }

        MensagemConfirmacaoController.criar(stage).showAndWait("Não é possível estornar fatura com duplicatas pagas.");
        return false;
    }
    
    /**
     * Sets each boleto tied to an asduplicatas row of this invoice back to its previous status,
     * except that a previous status of 5 becomes 1. Example: i_bcx_status_anterior 3 gives status
     * 3, and 5 gives 1.
     */
    private static void updateBoletosCobrebemFatura(int codigo_fatura) throws SQLException {
        StringBuilder query = new StringBuilder();
        
        query.append("UPDATE boletosCobrebem SET ");
        query.append("i_bcx_status_boleto = (CASE WHEN i_bcx_status_anterior = 5 THEN 1 ELSE i_bcx_status_anterior END) ");
        query.append("WHERE s_bcx_numero_boleto IN (");
        query.append("SELECT s_bcx_numero_boleto FROM boletoscobrebem ");
        query.append("INNER JOIN asduplicatas ON s_bcx_numero_boleto = cboldupli ");
        query.append("WHERE i_asd_codigo_afat = ?);");
        
        try (PreparedStatement statement = Conexao.get(query)) {
            statement.setInt(1, codigo_fatura);
            
            OmmegaLog.sql(statement);
            
            statement.execute();
        }
    }
    
    /**
     * Clears both the invoice code and the invoice boleto number on every asduplicatas row of the
     * invoice, so none still points at it once it is deleted.
     */
    private static void updateAsduplicatas(int codigo_fatura) throws SQLException {
        StringBuilder query = new StringBuilder();
        
        query.append("UPDATE asduplicatas SET ");
        query.append("i_asd_codigo_afat = NULL, ");
        query.append("s_asd_boleto_fatura = NULL ");
        query.append("WHERE i_asd_codigo_afat = ?;");
        
        try (PreparedStatement statement = Conexao.get(query)) {
            statement.setInt(1, codigo_fatura);
            
            OmmegaLog.sql(statement);
            
            statement.execute();
        }
    }
    
    /**
     * Cancels the boleto of every installment of the invoice, one GerenciadorBoleto call per row,
     * while the result set is still open.
     */
    private static void updateBoletoBaixaFatura(int codigo_fatura) throws Exception {
        String query = "SELECT i_afad_codigo FROM afatduplicata WHERE i_afad_codigo_afat = ?;";
        
        try (PreparedStatement statement = Conexao.get(query)) {
            statement.setInt(1, codigo_fatura);
            
            OmmegaLog.sql(statement);
            
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next())
                    updateBoletoBaixaDuplicataFatura(resultSet.getInt(1));
            }
        }
    }
    
    /**
     * Shared by the reversal and by both settlement paths. It cancels the boleto of one
     * installment, treated as a FATURA-type duplicate, and any exception it throws makes the
     * caller roll back.
     */
    private static void updateBoletoBaixaDuplicataFatura(int cod_duplicata_fatura) throws Exception {
        new GerenciadorBoleto(cod_duplicata_fatura, TipoDuplicata.FATURA).cancelaBoleto();
    }
    
    /**
     * Deletes all installments of the invoice in one statement.
     */
    private static void deleteAfatduplicata(int codigo_fatura) throws NoQueryException {
        Dao_Delete dd = new Dao_Delete(Mdl_Tables.afatduplicata);
        dd.addWhere(null, Mdl_Col_afatduplicata.i_afad_codigo_afat, Tipo_Operacao.IGUAL, codigo_fatura);
        dd.delete();
    }
    
    /**
     * Deletes the invoice header; it must follow deleteAfatduplicata.
     */
    private static void deleteAfatura(int codigo_fatura) throws NoQueryException {
        Dao_Delete dd = new Dao_Delete(Mdl_Tables.afatura);
        dd.addWhere(null, Mdl_Col_afatura.i_afat_codigo, Tipo_Operacao.IGUAL, codigo_fatura);
        dd.delete();
    }
    
    /**
     * Settles one installment in full. The caller's model must already hold the payment values,
     * including d_afad_pagamento, which insertAhcontas also reads. This method only stamps
     * operator, user, time and date and resets the transaction id before writing the model. After
     * a rollback the exception is rethrown for the caller to report.
     */
    public static void baixarDuplicataFaturaTotal(List<QueuPagto> formas_pagamento, Model duplicata_fatura) throws Exception {
        duplicata_fatura.put(Mdl_Col_afatduplicata.i_afad_operador_atu, Globais.getInteger(Glo.OPERADOR));
        duplicata_fatura.put(Mdl_Col_afatduplicata.s_afad_usuario_atu, Globais.getString(Glo.USUARIO));
        duplicata_fatura.put(Mdl_Col_afatduplicata.t_afad_atualizacao, Utilitarios.getHoraAtual());
        duplicata_fatura.put(Mdl_Col_afatduplicata.d_afad_atualizacao, DataWrapper.getDataAtualToString());
        // A zero transaction id later makes estornarBaixaFatura reverse this installment on its
        // own and delete its ahcontas rows by installment code instead of by transaction.
        duplicata_fatura.put(Mdl_Col_afatduplicata.i_afad_ide_trans_fin, 0);
        
        try {
            Conexao.begin();
            
            updateBaixaAfatduplicata(duplicata_fatura);
            updateBoletoBaixaDuplicataFatura(duplicata_fatura.getInteger(Mdl_Col_afatduplicata.i_afad_codigo));
            // Invoice totals and the asduplicatas settlement are written only when this payment
            // completes the invoice; otherwise the invoice stays open.
            if (verificarPagoTodas(duplicata_fatura.getInteger(Mdl_Col_afatduplicata.i_afad_codigo_afat))) {
                updateAfaturaBaixaFatura(duplicata_fatura.getInteger(Mdl_Col_afatduplicata.i_afad_codigo_afat));
                updateBaixaAsduplicatas(duplicata_fatura.getInteger(Mdl_Col_afatduplicata.i_afad_codigo_afat));
            }
            
            // Writes one ahcontas credit entry per payment form, each with the amount paid in it.
            for (QueuPagto pagamento : formas_pagamento)
                insertAhcontas(duplicata_fatura, pagamento);

            Conexao.commit();
        } catch (Exception ex) {
            Conexao.rollback();
            throw ex;
        }
    }
    
    /**
     * Same flow as the full settlement, but it also inserts a new open installment for the part
     * this payment did not cover.
     */
    public static void baixarDuplicataFaturaParcial(List<QueuPagto> formas_pagamento, Model duplicata_fatura) throws Exception {
        duplicata_fatura.put(Mdl_Col_afatduplicata.i_afad_operador_atu, Globais.getInteger(Glo.OPERADOR));
        duplicata_fatura.put(Mdl_Col_afatduplicata.s_afad_usuario_atu, Globais.getString(Glo.USUARIO));
        duplicata_fatura.put(Mdl_Col_afatduplicata.t_afad_atualizacao, Utilitarios.getHoraAtual());
        duplicata_fatura.put(Mdl_Col_afatduplicata.d_afad_atualizacao, DataWrapper.getDataAtualToString());
        duplicata_fatura.put(Mdl_Col_afatduplicata.i_afad_ide_trans_fin, 0);
        // updateEstornoAfatduplicata looks for this " PARCIAL" marker when the settlement is
        // reversed.
        duplicata_fatura.put(Mdl_Col_afatduplicata.s_afad_observacao, duplicata_fatura.get(Mdl_Col_afatduplicata.s_afad_observacao) + " PARCIAL");
        
        try {
            Conexao.begin();
            
            updateBaixaAfatduplicata(duplicata_fatura);
            updateBoletoBaixaDuplicataFatura(duplicata_fatura.getInteger(Mdl_Col_afatduplicata.i_afad_codigo));
            // Runs before the completeness check. The new row has zero paid and zero discount, so
            // it adds nothing to the sum that verificarPagoTodas compares with the invoice value.
            insertDuplicataComValorQueFaltou(duplicata_fatura);
            if (verificarPagoTodas(duplicata_fatura.getInteger(Mdl_Col_afatduplicata.i_afad_codigo_afat))) {
                updateAfaturaBaixaFatura(duplicata_fatura.getInteger(Mdl_Col_afatduplicata.i_afad_codigo_afat));
                updateBaixaAsduplicatas(duplicata_fatura.getInteger(Mdl_Col_afatduplicata.i_afad_codigo_afat));
            }
            for (QueuPagto pagamento : formas_pagamento)
                insertAhcontas(duplicata_fatura, pagamento);

            Conexao.commit();
        } catch (Exception ex) {
            Conexao.rollback();
            throw ex;
        }
    }
    
    /**
     * Writes the model to the installment row whose code matches the model's i_afad_codigo.
     */
    private static void updateBaixaAfatduplicata(Model afatduplicata) throws NoQueryException {
        Dao_Update du = new Dao_Update(Mdl_Tables.afatduplicata);
        du.addWhere(null, Mdl_Col_afatduplicata.i_afad_codigo, Tipo_Operacao.IGUAL, afatduplicata.get(Mdl_Col_afatduplicata.i_afad_codigo));
        du.update(afatduplicata);
    }
    
    /**
     * Called only once the invoice is fully paid, and copies its installment totals into the
     * invoice header. The closing date is the latest installment payment date, and each amount is
     * the sum over all installments. Example: two installments with juros 5.00 and 2.50, paid on
     * two different days, give the later day and n_afat_juros 7.50.
     */
    private static void updateAfaturaBaixaFatura(int cod_afatura) throws SQLException {
        StringBuilder select = new StringBuilder();
        
        select.append("SELECT Max(d_afad_pagamento) AS dataFechamentoFatura, Sum(n_afad_juros) AS totalJuros, ");
        select.append("Sum(n_afad_multa) AS totalMulta, Sum(n_afad_correcao) AS totalCorrecao, ");
        select.append("Sum(n_afad_valor_desconto) AS totalDesconto, Sum(n_afad_valor_pago) AS totalPago ");
        select.append("FROM afatduplicata WHERE i_afad_codigo_afat = ?;");
        
        String dataFechamentoFatura = "";
        double totalJuros = 0;
        double totalMulta = 0;
        double totalCorrecao = 0;
        double totalDesconto = 0;
        double totalPago = 0;
        
        try (PreparedStatement statement = Conexao.get(select)) {
            statement.setInt(1, cod_afatura);
            
            OmmegaLog.sql(statement);
            
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    dataFechamentoFatura = resultSet.getString("dataFechamentoFatura");
                    totalJuros = resultSet.getDouble("totalJuros");
                    totalMulta = resultSet.getDouble("totalMulta");
                    totalCorrecao = resultSet.getDouble("totalCorrecao");
                    totalDesconto = resultSet.getDouble("totalDesconto");
                    totalPago = resultSet.getDouble("totalPago");
                }
            }
        }
        
        StringBuilder update = new StringBuilder();
        
        // The date is bound as a string and converted by the PostgreSQL ::date cast in the SQL.
        update.append("UPDATE afatura SET d_afat_pagamento = ?::date, n_afat_valor_pago = ?, ");
        update.append("n_afat_juros = ?, n_afat_multa = ?, n_afat_correcao = ?, n_afat_valor_desconto = ? ");
        update.append("WHERE i_afat_codigo = ?;");
        
        try (PreparedStatement statement = Conexao.get(update)) {
            int i = 1;
            
            statement.setString(i++, dataFechamentoFatura);
            statement.setDouble(i++, totalPago);
            statement.setDouble(i++, totalJuros);
            statement.setDouble(i++, totalMulta);
            statement.setDouble(i++, totalCorrecao);
            statement.setDouble(i++, totalDesconto);
            statement.setInt(i++, cod_afatura);
            
            OmmegaLog.sql(statement);
            
            statement.execute();
        }
    }
    
    /**
     * Spreads the invoice's discount, interest, fine and correction over its asduplicatas rows, in
     * proportion to each row's cvprdupli against the invoice value. It then marks each row paid
     * with the invoice payment date and the current operator, user, time, date and company.
     */
    private static void updateBaixaAsduplicatas(int codigo_fatura) throws Exception {
        Model fatura = SelectFactory.createSelect(Mdl_Col_afatura.i_afat_codigo, codigo_fatura, Mdl_Col_afatura.n_afat_valor, Mdl_Col_afatura.n_afat_valor_desconto,
                Mdl_Col_afatura.n_afat_juros, Mdl_Col_afatura.n_afat_multa, Mdl_Col_afatura.n_afat_correcao, Mdl_Col_afatura.d_afat_pagamento);
        StringBuilder query = new StringBuilder();
        
        // The window has a full frame and descending order, so LAST_VALUE is the smallest
        // cidedupli of the invoice. ultima is 1 only on that row, which is the one that takes the
        // rounding leftovers.
        query.append("SELECT *, CASE WHEN LAST_VALUE(cidedupli) OVER (");
        query.append("ORDER BY cidedupli DESC RANGE BETWEEN UNBOUNDED PRECEDING AND UNBOUNDED FOLLOWING");
        query.append(") = cidedupli THEN 1 ELSE 0 END AS ultima ");
        query.append("FROM asduplicatas WHERE i_asd_codigo_afat = ?;");
        
        try (PreparedStatement statement = Conexao.get(query)) {
            statement.setInt(1, codigo_fatura);
            
            OmmegaLog.sql(statement);
            
            try (ResultSet resultSet = statement.executeQuery()) {
                // Running totals of what has been handed out so far; calcularValor uses them on
                // the row flagged as last.
                double totalPorcentagem = 0;
                double totalDesconto = 0;
                double totalJuros = 0;
                double totalMulta = 0;
                double totalCorrecao = 0;
                
                while (resultSet.next()) {
                    Model duplicata = new Model(Mdl_Tables.asduplicatas);
                    
                    duplicata.putAutomatico(resultSet);
                    duplicata.put(Mdl_Col_asduplicatas.cjurdupli, 0.0);
                    duplicata.put(Mdl_Col_asduplicatas.ccjudupli, 0.0);
                    duplicata.put(Mdl_Col_asduplicatas.cmuldupli, 0.0);
                    duplicata.put(Mdl_Col_asduplicatas.ccordupli, 0.0);
                    
                    boolean ultimaDuplicata = resultSet.getBoolean("ultima");
                    // Example: an invoice of 300 with three rows of 100 gives each row 33.333...%.
                    double porcentagem = duplicata.getDouble(Mdl_Col_asduplicatas.cvprdupli) * 100.0 / fatura.getDouble(Mdl_Col_afatura.n_afat_valor);
                    
                    totalPorcentagem += porcentagem;
                    
                    // Adjusts the last row's share so the shares add to 100. Example: if the
                    // running total including this row is 99.99 and this row has 33.33, it becomes
                    // 33.34.
                    if (ultimaDuplicata && totalPorcentagem != 100)
                        porcentagem += 100.0 - totalPorcentagem;
                    
                    // Each amount is the row's share of the invoice amount, rounded to cents; on
                    // the last row it is adjusted by calcularValor so the shares add up to the
                    // invoice amount.
                    duplicata.put(Mdl_Col_asduplicatas.cdesdupli, calcularValor(fatura.getDouble(Mdl_Col_afatura.n_afat_valor_desconto), totalDesconto, porcentagem, ultimaDuplicata));
                    duplicata.put(Mdl_Col_asduplicatas.ccjudupli, calcularValor(fatura.getDouble(Mdl_Col_afatura.n_afat_juros), totalJuros, porcentagem, ultimaDuplicata));
                    duplicata.put(Mdl_Col_asduplicatas.cmuldupli, calcularValor(fatura.getDouble(Mdl_Col_afatura.n_afat_multa), totalMulta, porcentagem, ultimaDuplicata));
                    duplicata.put(Mdl_Col_asduplicatas.ccordupli, calcularValor(fatura.getDouble(Mdl_Col_afatura.n_afat_correcao), totalCorrecao, porcentagem, ultimaDuplicata));
                    
                    // acumula o que já foi distribuído para que a última duplicata receba apenas a diferença
                    totalDesconto += duplicata.getDouble(Mdl_Col_asduplicatas.cdesdupli);
                    totalJuros += duplicata.getDouble(Mdl_Col_asduplicatas.ccjudupli);
                    totalMulta += duplicata.getDouble(Mdl_Col_asduplicatas.cmuldupli);
                    totalCorrecao += duplicata.getDouble(Mdl_Col_asduplicatas.ccordupli);
                    
                    // cjurdupli holds interest plus fine plus correction; for example 1.00 + 2.00
                    // + 0.50 = 3.50.
                    duplicata.put(Mdl_Col_asduplicatas.cjurdupli, duplicata.getDouble(Mdl_Col_asduplicatas.ccjudupli)
                            + duplicata.getDouble(Mdl_Col_asduplicatas.cmuldupli)
                            + duplicata.getDouble(Mdl_Col_asduplicatas.ccordupli));
                    
                    // Paid value is face value plus those charges minus discount; for example 100
                    // + 3.50 - 3.34 = 100.16.
                    duplicata.put(Mdl_Col_asduplicatas.cvpadupli, duplicata.getDouble(Mdl_Col_asduplicatas.cvprdupli)
                            + duplicata.getDouble(Mdl_Col_asduplicatas.cjurdupli)
                            - duplicata.getDouble(Mdl_Col_asduplicatas.cdesdupli));
                    
                    duplicata.put(Mdl_Col_asduplicatas.cdpadupli, fatura.getLocalDate(Mdl_Col_afatura.d_afat_pagamento));
                    duplicata.put(Mdl_Col_asduplicatas.copadupli, Globais.getInteger(Glo.OPERADOR));
                    duplicata.put(Mdl_Col_asduplicatas.cusadupli, Globais.get(Glo.USUARIO));
                    duplicata.put(Mdl_Col_asduplicatas.choadupli, Utilitarios.getHoraAtual());
                    duplicata.put(Mdl_Col_asduplicatas.cdtadupli, DataWrapper.getDataAtualToString());
                    
                    duplicata.put(Mdl_Col_asduplicatas.cempdupli, Globais.get(Glo.COD_EMPR));
                    
                    // Each row is updated on its own by cidedupli while the result set is still
                    // open.
                    Dao_Update du = new Dao_Update(Mdl_Tables.asduplicatas);
                    
                    du.addWhere(null, Mdl_Col_asduplicatas.cidedupli, Tipo_Operacao.IGUAL, duplicata.getInteger(Mdl_Col_asduplicatas.cidedupli));
                    du.update(duplicata);
                }
            }
        }
    }
    
    /**
     * Returns the share of valor_fatura for the given percentage, rounded to two places.
     * total_valor is a boxed parameter, so the sum here changes only a local copy; the caller
     * keeps its own running total. On the last row, any gap between the invoice amount and the
     * running total plus this share is added to this share. Example: a discount of 10.00 at
     * 33.333% gives 3.33 on each of the first two rows. On the last row, 6.66 + 3.3333 = 9.9933
     * leaves a gap of 0.0067, so that row gets 3.34.
     */
    private static double calcularValor(double valor_fatura, Double total_valor, double porcentagem, boolean ultima_duplicata) {
        double retorno = (valor_fatura * porcentagem / 100);

        total_valor = total_valor + retorno;

        if (ultima_duplicata && total_valor != valor_fatura)
            retorno += valor_fatura - total_valor;

        return Utilitarios.round(retorno, 2);
    }
    
    /**
     * Writes one ahcontas credit for a single payment form. The amount, category and favorecido
     * come from the payment, the history date is the installment's payment date, and the account
     * is the global Glo.i_par_cta_dest_fpgto parameter. The client name in the note is read from
     * the installment model, so that model must carry cnomecliente.
     */
    private static void insertAhcontas(Model afatduplicata, QueuPagto pagamento) throws NoQueryException {
        String descricaoHistorico = "BAIXA DE FATURA DE DUPLICATA Codigo fatura " + afatduplicata.getInteger(Mdl_Col_afatduplicata.i_afad_codigo_afat) + ", Codigo DUP FATURA " + afatduplicata.getInteger(Mdl_Col_afatduplicata.i_afad_codigo) + " ";
        String observaocaoHistorico = "Cli: " + afatduplicata.getInteger(Mdl_Col_afatduplicata.i_afad_codigo_acl) + " - " + afatduplicata.get(Mdl_Col_aclientes.cnomecliente);
                
        Model ahcontas = new Model();
        
        ahcontas.put(Mdl_Col_ahcontas.cvalorcreditohistorico, pagamento.que_valor);
        ahcontas.put(Mdl_Col_ahcontas.cdtcahis, DataWrapper.getDataAtualToString());
        ahcontas.put(Mdl_Col_ahcontas.chocahis, Utilitarios.getHoraAtual());
        ahcontas.put(Mdl_Col_ahcontas.copcahis, Globais.getInteger(Glo.OPERADOR));
        ahcontas.put(Mdl_Col_ahcontas.cuscahis, Globais.get(Glo.USUARIO));
        ahcontas.put(Mdl_Col_ahcontas.ctipolanc, 1);
        ahcontas.put(Mdl_Col_ahcontas.i_ahc_tip_lancto, 1);
        ahcontas.put(Mdl_Col_ahcontas.cdatahistorico, afatduplicata.getLocalDate(Mdl_Col_afatduplicata.d_afad_pagamento));
        ahcontas.put(Mdl_Col_ahcontas.chorahistorico, Utilitarios.getHoraAtual());
        ahcontas.put(Mdl_Col_ahcontas.cod_cli_his, afatduplicata.getInteger(Mdl_Col_afatduplicata.i_afad_codigo_acl));
        ahcontas.put(Mdl_Col_ahcontas.cdescricaohistorico, descricaoHistorico);
        ahcontas.put(Mdl_Col_ahcontas.ccodigocontahistorico, Globais.getInteger(Glo.i_par_cta_dest_fpgto));
        ahcontas.put(Mdl_Col_ahcontas.ccodigocategoriahistorico, pagamento.codigo_categoria);
        ahcontas.put(Mdl_Col_ahcontas.ccodigofavorecidohistorico, pagamento.que_favorecido);
        ahcontas.put(Mdl_Col_ahcontas.ccodigoemprehistorico, Globais.getInteger(Glo.COD_EMPR));
        // Links the history row to the installment. Reversal later uses this link to delete the
        // row or to release the credits used.
        ahcontas.put(Mdl_Col_ahcontas.i_ahc_cod_dup_fat, afatduplicata.getInteger(Mdl_Col_afatduplicata.i_afad_codigo));
        
        ahcontas.put(Mdl_Col_ahcontas.cobservacaohistorico, observaocaoHistorico);
        ahcontas.put(Mdl_Col_ahcontas.cconferidohistorico, "");

        Dao_Insert di = new Dao_Insert(Mdl_Tables.ahcontas);
        
        di.setPrimaryKey(Mdl_Col_ahcontas.idhistorico);
        di.insert(ahcontas);
    }
    
    /**
     * Inserts a new open installment for the unpaid part of a partially settled one. It keeps the
     * same invoice, client and tco1 code, with all charges, discount and paid amount at zero.
     */
    private static void insertDuplicataComValorQueFaltou(Model duplicata_fatura) throws NoQueryException {
        Model novaDuplicata = new Model();

        novaDuplicata.put(Mdl_Col_afatduplicata.i_afad_codigo_acl, duplicata_fatura.getInteger(Mdl_Col_afatduplicata.i_afad_codigo_acl));
        novaDuplicata.put(Mdl_Col_afatduplicata.d_afad_emissao, duplicata_fatura.get(Mdl_Col_afatduplicata.d_afad_emissao));
        // Keeps the original due date unless it has already passed, in which case today is used,
        // so the new installment is never overdue when created.
        novaDuplicata.put(Mdl_Col_afatduplicata.d_afad_vencimento, duplicata_fatura.getLocalDate(Mdl_Col_afatduplicata.d_afad_vencimento).isBefore(DataWrapper.get().dataAtual) ? DataWrapper.getDataAtualToString() : duplicata_fatura.getLocalDate(Mdl_Col_afatduplicata.d_afad_vencimento));
        // The remainder is value plus interest, fine and correction minus discount and amount
        // paid, rounded to two places. Example: 500 + 10 + 5 + 0 - 0 - 300 = 215.00.
        double valor = Utilitarios.round(2, duplicata_fatura.getDouble(Mdl_Col_afatduplicata.n_afad_valor),
                duplicata_fatura.getDouble(Mdl_Col_afatduplicata.n_afad_juros),
                duplicata_fatura.getDouble(Mdl_Col_afatduplicata.n_afad_multa),
                duplicata_fatura.getDouble(Mdl_Col_afatduplicata.n_afad_correcao),
                -duplicata_fatura.getDouble(Mdl_Col_afatduplicata.n_afad_valor_desconto),
                -duplicata_fatura.getDouble(Mdl_Col_afatduplicata.n_afad_valor_pago));
        novaDuplicata.put(Mdl_Col_afatduplicata.n_afad_valor, valor);
        novaDuplicata.put(Mdl_Col_afatduplicata.n_afad_juros, 0.0);
        novaDuplicata.put(Mdl_Col_afatduplicata.n_afad_multa, 0.0);
        novaDuplicata.put(Mdl_Col_afatduplicata.n_afad_correcao, 0.0);
        novaDuplicata.put(Mdl_Col_afatduplicata.n_afad_valor_pago, 0.0);

        novaDuplicata.put(Mdl_Col_afatduplicata.i_afad_operador, Globais.getInteger(Glo.OPERADOR));
        novaDuplicata.put(Mdl_Col_afatduplicata.s_afad_usuario, Globais.get(Glo.USUARIO));
        novaDuplicata.put(Mdl_Col_afatduplicata.t_afad_cadastro, Utilitarios.getHoraAtual());
        novaDuplicata.put(Mdl_Col_afatduplicata.d_afad_cadastro, DataWrapper.getDataAtualToString());
        novaDuplicata.put(Mdl_Col_afatduplicata.n_afad_valor_desconto, 0.0);
        novaDuplicata.put(Mdl_Col_afatduplicata.i_afad_codigo_tem, Globais.getInteger(Glo.COD_EMPR));
        novaDuplicata.put(Mdl_Col_afatduplicata.i_afad_codigo_tco1, duplicata_fatura.getInteger(Mdl_Col_afatduplicata.i_afad_codigo_tco1));
        novaDuplicata.put(Mdl_Col_afatduplicata.i_afad_codigo_afat, duplicata_fatura.getInteger(Mdl_Col_afatduplicata.i_afad_codigo_afat));
        // An empty note means the new row does not carry the PARCIAL marker.
        novaDuplicata.put(Mdl_Col_afatduplicata.s_afad_observacao, "");

        Dao_Insert di = new Dao_Insert(Mdl_Tables.afatduplicata);

        di.setPrimaryKey(Mdl_Col_afatduplicata.i_afad_codigo);
        di.insert(novaDuplicata);
    }
    
    /**
     * Reverses a settled installment after confirmation. If it has a nonzero transaction id, every
     * installment sharing that id is reversed together; otherwise only the selected one is. Errors
     * and success are reported through dialogs.
     */
    public static void estornarBaixaFatura(int codigo_dup_fatura, Stage stage) {
        Model afatduplicataSelecionada = new Model();
        
        try {
            afatduplicataSelecionada = SelectFactory.createSelect(Mdl_Col_afatduplicata.i_afad_codigo, codigo_dup_fatura);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(stage).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
            return;
        }
        
        // A blank payment date means the installment was never settled, so there is nothing to
        // reverse.
        if (afatduplicataSelecionada.get(Mdl_Col_afatduplicata.d_afad_pagamento).isBlank()) {
            MensagemConfirmacaoController.criar(stage).showAndWait("Esta duplicata de fatura não está baixada.");
            return;
        }
        
        if (MensagemConfirmacaoController.criar(stage).showAndWait("Deseja realmente estornar a baixa desta duplicata de fatura?", TipoBotao.SIM, TipoBotao.NAO) != TipoBotao.SIM)
            return;
        
        // Both settlement methods in this class write 0 here, so their installments take the
        // single-installment path.
        int ide_transacao_fin = afatduplicataSelecionada.getInteger(Mdl_Col_afatduplicata.i_afad_ide_trans_fin);
        List<Model> duplicatasFaturaBaixar = new ArrayList<>();
        
        if (ide_transacao_fin != 0) {
            try {
                duplicatasFaturaBaixar = SelectFactory.createSelectLista(Mdl_Col_afatduplicata.i_afad_ide_trans_fin, ide_transacao_fin);
            } catch (Exception ex) {
                MensagemConfirmacaoController.criar(stage).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
                return;
            }
        }
        
        // Also covers a nonzero id whose lookup found no rows, so the selected installment is
        // still reversed.
        if (duplicatasFaturaBaixar.isEmpty())
            duplicatasFaturaBaixar.add(afatduplicataSelecionada);
        
        try {
            Conexao.begin();
            
            for (Model afatduplicataBaixar : duplicatasFaturaBaixar) {
                // Must come before verificarPagoTodas so the completeness check already leaves out
                // this payment.
                updateEstornoAfatduplicata(afatduplicataBaixar);
                // Must run before deleteAhcontas. With transaction id 0 that delete matches on
                // i_ahc_cod_dup_fat, and setting the used credits' link to 0 first keeps them out
                // of the delete.
                voltaCreditosUsadosNaBaixa(afatduplicataBaixar.getInteger(Mdl_Col_afatduplicata.i_afad_codigo));
                // The id comes from the selected installment. With a shared transaction, the first
                // pass deletes all of its ahcontas rows and later passes find nothing more.
                deleteAhcontas(ide_transacao_fin, afatduplicataBaixar.getInteger(Mdl_Col_afatduplicata.i_afad_codigo));
                updateBoletosCobrebemDuplicataFatura(afatduplicataBaixar.getInteger(Mdl_Col_afatduplicata.i_afad_codigo));
                // Once the invoice no longer adds up without this payment, its totals are cleared
                // and its asduplicatas are reversed.
                if (!verificarPagoTodas(afatduplicataBaixar.getInteger(Mdl_Col_afatduplicata.i_afad_codigo_afat))) {
                    updateAfaturaEstornaBaixa(afatduplicataBaixar.getInteger(Mdl_Col_afatduplicata.i_afad_codigo_afat));
                    estornaDuplicatasFatura(afatduplicataBaixar.getInteger(Mdl_Col_afatduplicata.i_afad_codigo_afat));
                }
            }
            
            Conexao.commit();
            
            MensagemConfirmacaoController.criar(stage).showAndWait(TipoMensagem.SUCESSO);
        } catch (Exception ex) {
            Conexao.rollback();
            MensagemConfirmacaoController.criar(stage).showAndWait("Erro ao estornar baixa da duplicata de fatura.", ex);
        }
    }
    
    /**
     * Clears payment date, amounts and transaction id on the installment and writes it back. On a
     * PARCIAL row the marker is removed and the value is cut to the amount that was paid, because
     * the unpaid rest lives in the row inserted at partial settlement. That copy must happen
     * before n_afad_valor_pago is zeroed below.
     */
    private static void updateEstornoAfatduplicata(Model afatduplicata) throws NoQueryException {
        if (afatduplicata.get(Mdl_Col_afatduplicata.s_afad_observacao) != null && afatduplicata.get(Mdl_Col_afatduplicata.s_afad_observacao).contains("PARCIAL")) {
            afatduplicata.put(Mdl_Col_afatduplicata.s_afad_observacao, "");
            afatduplicata.put(Mdl_Col_afatduplicata.n_afad_valor, afatduplicata.getDouble(Mdl_Col_afatduplicata.n_afad_valor_pago));
        }
        
        afatduplicata.put(Mdl_Col_afatduplicata.d_afad_pagamento, null);
        afatduplicata.put(Mdl_Col_afatduplicata.n_afad_valor_pago, 0.0);
        afatduplicata.put(Mdl_Col_afatduplicata.n_afad_valor_desconto, 0.0);
        afatduplicata.put(Mdl_Col_afatduplicata.n_afad_juros, 0.0);
        afatduplicata.put(Mdl_Col_afatduplicata.n_afad_multa, 0.0);
        afatduplicata.put(Mdl_Col_afatduplicata.n_afad_correcao, 0.0);
        afatduplicata.put(Mdl_Col_afatduplicata.i_afad_ide_trans_fin, 0);
        
        Dao_Update du = new Dao_Update(Mdl_Tables.afatduplicata);
        
        du.addWhere(null, Mdl_Col_afatduplicata.i_afad_codigo, Tipo_Operacao.IGUAL, afatduplicata.get(Mdl_Col_afatduplicata.i_afad_codigo));
        du.update(afatduplicata);
    }
    
    /**
     * Releases ahcontas credits that were used for this installment: rows with
     * i_ahc_controle_credito 2 get the installment link set to 0 and the flag set back to 1.
     */
    private static void voltaCreditosUsadosNaBaixa(int codigo_dup_fatura) throws SQLException {
        String query = "UPDATE ahcontas SET i_ahc_cod_dup_fat = 0, i_ahc_controle_credito = 1 WHERE i_ahc_cod_dup_fat = ? AND i_ahc_controle_credito = 2;";
        
         try (PreparedStatement statement = Conexao.get(query)) {
            statement.setInt(1, codigo_dup_fatura);
            
            OmmegaLog.sql(statement);
            
            statement.execute();
        }
    }
    
    /**
     * With no transaction id, deletes the installment's history rows by installment code;
     * otherwise deletes every history row of the transaction.
     */
    private static void deleteAhcontas(int ide_transacao_fin, int codigo_dup_fatura) throws NoQueryException {
        Dao_Delete dd = new Dao_Delete(Mdl_Tables.ahcontas);
        
        if (ide_transacao_fin == 0)
            dd.addWhere(null, Mdl_Col_ahcontas.i_ahc_cod_dup_fat, Tipo_Operacao.IGUAL, codigo_dup_fatura);
        else
            dd.addWhere(null, Mdl_Col_ahcontas.i_ahc_ide_transacao_fin, Tipo_Operacao.IGUAL, ide_transacao_fin);
        
        dd.delete();
    }
    
    /**
     * Applies the same status restore as for the whole invoice, but only to boletos whose
     * i_bcx_codigo_afad is this installment.
     */
    private static void updateBoletosCobrebemDuplicataFatura(int codigo_dup_fatura) throws SQLException {
        StringBuilder query = new StringBuilder();
        
        query.append("UPDATE boletosCobrebem SET ");
        query.append("i_bcx_status_boleto = (CASE WHEN i_bcx_status_anterior = 5 THEN 1 ELSE i_bcx_status_anterior END) ");
        query.append("WHERE i_bcx_codigo_afad = ?;");
        
        try (PreparedStatement statement = Conexao.get(query)) {
            statement.setInt(1, codigo_dup_fatura);
            
            OmmegaLog.sql(statement);
            
            statement.execute();
        }
    }
    
    /**
     * Compares the invoice value with the principal its installments cover, taken per row as paid
     * minus interest, fine and correction, plus discount. Example: an invoice of 1000 with one
     * installment paid 515 including 15 interest, and another paid 490 with 10 discount, gives 500
     * + 500 = 1000, so the result is true. With no installments no row comes back and the result
     * is false. The test is exact double equality.
     */
    private static boolean verificarPagoTodas(int codigo_fatura) throws SQLException {
        boolean pagoTodas = false;
        StringBuilder query = new StringBuilder();
        
        query.append("SELECT n_afat_valor, Sum((n_afad_valor_pago - n_afad_juros - n_afad_multa - n_afad_correcao) + n_afad_valor_desconto) ");
        query.append("FROM afatura ");
        query.append("INNER JOIN afatduplicata ON i_afad_codigo_afat = i_afat_codigo ");
        query.append("WHERE i_afad_codigo_afat = ? ");
        query.append("GROUP BY n_afat_valor;");
        
        try (PreparedStatement statement = Conexao.get(query)) {
            statement.setInt(1, codigo_fatura);
            
            OmmegaLog.sql(statement);
            
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next())
                    pagoTodas = resultSet.getDouble(1) == resultSet.getDouble(2);
            }
        }
        
        return pagoTodas;
    }
    
    /**
     * Loads the full invoice row, clears its payment date and paid, discount, interest, fine and
     * correction amounts, and writes it back; the invoice value n_afat_valor is left as it was.
     */
    private static void updateAfaturaEstornaBaixa(int cod_afatura) throws Exception {
        Model afatura = SelectFactory.createSelect(Mdl_Col_afatura.i_afat_codigo, cod_afatura);
        
        afatura.put(Mdl_Col_afatura.d_afat_pagamento, null);
        afatura.put(Mdl_Col_afatura.n_afat_valor_pago, 0.0);
        afatura.put(Mdl_Col_afatura.n_afat_valor_desconto, 0.0);
        afatura.put(Mdl_Col_afatura.n_afat_juros, 0.0);
        afatura.put(Mdl_Col_afatura.n_afat_multa, 0.0);
        afatura.put(Mdl_Col_afatura.n_afat_correcao, 0.0);
        
        Dao_Update du = new Dao_Update(Mdl_Tables.afatura);
        
        du.addWhere(null, Mdl_Col_afatura.i_afat_codigo, Tipo_Operacao.IGUAL, afatura.get(Mdl_Col_afatura.i_afat_codigo));
        du.update(afatura);
    }
    
    /**
     * Calls the database function estorna_duplicata for each asduplicatas row still linked to the
     * invoice, one call per row while the result set is open.
     */
    private static void estornaDuplicatasFatura(int codigo_fatura) throws SQLException {
        String query = "SELECT cidedupli FROM asduplicatas WHERE i_asd_codigo_afat = ?;";
        
        try (PreparedStatement statement = Conexao.get(query)) {
            statement.setInt(1, codigo_fatura);
            
            OmmegaLog.sql(statement);
            
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next())
                    selectEstornaDuplicata(resultSet.getInt(1));
            }
        }
    }
    
    /**
     * Runs the function through SELECT with the fixed argument 'R'; its result is not read.
     */
    private static void selectEstornaDuplicata(int cidedupli) throws SQLException {
        String query = "SELECT estorna_duplicata(?, 'R');";
        
        try (PreparedStatement statement = Conexao.get(query)) {
            statement.setInt(1, cidedupli);
            
            OmmegaLog.sql(statement);
            
            statement.execute();
        }
    }
    
}
