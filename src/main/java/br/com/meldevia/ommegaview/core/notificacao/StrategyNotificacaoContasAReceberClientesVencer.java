/*
 * Builds a notification with the total of unpaid client duplicates due after today, and lets the
 * user open the client duplicates screen from tomorrow onward. valido stores the sum in
 * valorReceber, and criarNotificacao reads it afterwards. The notification is gated by a global
 * flag and by the application being DEVOK_GESTAO, otherwise valido returns false without querying.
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

final class StrategyNotificacaoContasAReceberClientesVencer extends StrategyNotificacao {
    
    /**
     * Holds the sum from the last successful valido; 0.0 before any query.
     */
    private double valorReceber = 0.0;
    
    @Override
    protected final boolean globalValido() {
        return Globais.getInteger(Glo.PER_NOTIFICACAO_CONTAS_A_RECEBER_CLIENTES_VENCER) == 1;
    }
    
    @Override
    protected final boolean valido() throws DevokException {
        if (Aplicacao.getAplicacao() == Aplicacao.DEVOK_GESTAO) {
            // A strict "> CURRENT_DATE" leaves out duplicates due today. A NULL sum reads as 0.0,
            // which makes valido return false.
            String query = "SELECT SUM(cvprdupli) FROM asduplicatas WHERE cdpadupli IS NULL AND cvendupli > CURRENT_DATE;";
            try {
                Conexao.conectar();
                try (PreparedStatement stmt = Conexao.get(query)) {
                    OmmegaLog.sql(stmt);
                    try (ResultSet rs = stmt.executeQuery()) {
                        if (rs.next()) {
                            this.valorReceber = rs.getDouble(1);
                        }
                    }
                }
            } catch (Exception e) {
                // All exceptions, from connecting through reading, are wrapped in DevokException.
                throw new DevokException(e);
            }

            return this.valorReceber > 0.0;
        }
        return false;
    }
    
    @Override
    protected final Notificacao criarNotificacao() {
        return new Notificacao(notificacoes.getDescricao(),
                "Há R$ %s reais à vencer para receber de clientes"
                .formatted(Formatacao.REAIS.formata(valorReceber)),
                this::chamada
        );
    }

    private void chamada() {
        LocalDate hoje = DataWrapper.get().dataAtual;
        Bundle bundle = new Bundle();
        // Starts the day after DataWrapper's current date to mirror the query's strict comparison;
        // the upper bound is a fixed far-future date.
        bundle.put("data_de", hoje.plusDays(1L).format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        bundle.put("data_ate", "2100-01-01");
        try {
            Controller.setTela(Telas.DUPLICATAS_CLIENTES).setBundle(bundle).show();
        } catch (Exception ex) {
            // Logged at debug level only, so a screen that fails to open gives no other feedback.
            OmmegaLog.debug(ex);
        }
    }
    
}
