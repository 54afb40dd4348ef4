/*
 * Builds a notification with the total of unpaid supplier duplicates whose due date is before
 * today, and lets the user open the supplier duplicates screen filtered to that overdue range.
 * valido runs the sum query and stores the result in valorPagar, which criarNotificacao then
 * formats into the message, so valido has to run before criarNotificacao on the same instance. A
 * global flag turns it on, and the query only runs when the current application is DEVOK_GESTAO.
 */
package br.com.meldevia.ommegaview.core.notificacao;

import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.ommegacontroller.core.Aplicacao;
import br.com.meldevia.ommegacontroller.core.Bundle;
import br.com.meldevia.ommegacontroller.util.busca.Telas;
import br.com.meldevia.ommegacontroller.util.notificacao.Notificacao;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.util.classes.DevokException;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

final class StrategyNotificacaoContasAPagarFornecedoresVencidas extends StrategyNotificacao {
    
    /**
     * Filled by valido and read by criarNotificacao; it stays 0.0 until a query returns a row.
     */
    private double valorPagar = 0.0;
    
    @Override
    protected final boolean globalValido() {
        // Only the exact value 1 turns this notification on; any other value turns it off.
        return Globais.getInteger(Glo.PER_NOTIFICACAO_CONTAS_A_PAGAR_FORNECEDORES_VENCIDAS) == 1;
    }
    
    @Override
    protected final boolean valido() throws DevokException {
        if (Aplicacao.getAplicacao() == Aplicacao.DEVOK_GESTAO) {
            try {
                // SUM without GROUP BY gives one row, and when no duplicate matches that sum is
                // NULL, which getDouble reads as 0.0, so the check below returns false.
                String sql = "SELECT SUM(cvalduplicata) FROM aeduplicatas WHERE cdpaduplicata IS NULL AND cvenduplicata < CURRENT_DATE;";
                Conexao.conectar();
                try (PreparedStatement stmt = Conexao.get(sql)) {
                    OmmegaLog.sql(stmt);
                    try (ResultSet rs = stmt.executeQuery()) {
                        if (rs.next()) {
                            valorPagar = rs.getDouble(1);
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure, including one from conectar, reaches the caller wrapped in
                // DevokException.
                throw new DevokException(ex);
            }
            return valorPagar > 0.0;
        }
        return false;
    }
    
    @Override
    protected final Notificacao criarNotificacao() {
        return new Notificacao(
                notificacoes.getDescricao(),
                "Há R$ %s reais vencidos para pagar para fornecedores"
                .formatted(Formatacao.REAIS.formata(valorPagar)),
                this::chamada
        );
    }

    private void chamada() {
        LocalDate hoje = DataWrapper.get().dataAtual;
        Bundle bundle = new Bundle();
        bundle.put("data_de", "1950-01-01");
        // The range ends at yesterday to match the query's strict "< CURRENT_DATE". For example,
        // day 10 of a month gives day 9, and the first of a month rolls back to the last day of
        // the previous month.
        bundle.put("data_ate", hoje.minusDays(1L).format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        try {
            Controller.setTela(Telas.DUPLICATAS_FORNECEDORES).setBundle(bundle).show();
        } catch (Exception ex) {
            // A failure while opening the screen is only logged at debug level and does not reach
            // the caller of the callback.
            OmmegaLog.debug(ex);
        }
    }
}
