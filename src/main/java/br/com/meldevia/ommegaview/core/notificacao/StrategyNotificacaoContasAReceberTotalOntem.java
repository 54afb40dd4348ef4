/*
 * Builds a notification with the total of client duplicates whose cdpadupli equals the day before
 * the database's current date, and lets the user open the client duplicates screen for that day
 * filtered by status 2. The query returns both the sum and that date. valido stores them in
 * valorReceber and ontem, and criarNotificacao and chamada read both fields. Because ontem is null
 * until valido reads a row, the message and the callback depend on valido having run first.
 */
package br.com.meldevia.ommegaview.core.notificacao;

import br.com.meldevia.noquery.comunicacao.Conexao;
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

final class StrategyNotificacaoContasAReceberTotalOntem extends StrategyNotificacao {

    /**
     * Used to parse the date text from the query and to format the screen's date bounds.
     */
    private static final String PATTERN = "yyyy-MM-dd";
    
    private double valorReceber = 0.0;
    /**
     * Null until valido reads a row; criarNotificacao and chamada call methods on it.
     */
    private LocalDate ontem = null;
    
    @Override
    protected final boolean globalValido() {
        return Globais.getInteger(Glo.PER_NOTIFICACAO_CONTAS_A_RECEBER_CLIENTES_TOTAL_ONTEM) == 1;
    }
    
    @Override
    protected final boolean valido() throws DevokException {
        if (Aplicacao.getAplicacao() == Aplicacao.DEVOK_GESTAO) {
            // SUM without GROUP BY returns one row whenever the query succeeds, so ontem is set
            // even when the sum is NULL, which reads as 0.0.
            String query = "SELECT Sum(cvprdupli), (CURRENT_DATE - 1) AS ontem FROM asduplicatas "
                    + "WHERE cdpadupli IS NOT NULL "
                    + "AND CDpaDupli = CURRENT_DATE - 1;";
            try {
                Conexao.conectar();
                try (PreparedStatement stmt = Conexao.get(query)) {
                    OmmegaLog.sql(stmt);
                    try (ResultSet rs = stmt.executeQuery()) {
                        if (rs.next()) {
                            this.valorReceber = rs.getDouble(1);
                            // The date column is read as text and parsed with PATTERN. Text that
                            // is not year-month-day with dashes makes parse throw, and the catch
                            // below wraps that exception.
                            this.ontem = LocalDate.parse(
                                    rs.getString(2),
                                    DateTimeFormatter.ofPattern(PATTERN)
                            );
                        }
                    }
                }
            } catch (Exception e) {
                throw new DevokException(e);
            }
            return this.valorReceber > 0.0;
        }
        return false;
    }
    
    @Override
    protected final Notificacao criarNotificacao() {
        // The message shows the date as day/month/year, while the screen filter uses PATTERN.
        return new Notificacao(notificacoes.getDescricao(),
                "Total recebido de clientes ontem (%s) R$ %s reais."
                        .formatted(
                                ontem.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")),
                                Formatacao.REAIS.formata(valorReceber)
                        ),
                this::chamada
        );
    }

    private void chamada() {
        Bundle bundle = new Bundle();
        // Both bounds are the same date, so the screen covers only that one day.
        String strDataOntem = ontem.format(DateTimeFormatter.ofPattern(PATTERN));
        bundle.put("data_de", strDataOntem);
        bundle.put("data_ate", strDataOntem);
        bundle.put("status", 2); // QUITADAS
        try {
            Controller.setTela(Telas.DUPLICATAS_CLIENTES).setBundle(bundle).show();
        } catch (Exception ex) {
            // Screen errors are logged at debug level and swallowed.
            OmmegaLog.debug(ex);
        }
    }
    
}
