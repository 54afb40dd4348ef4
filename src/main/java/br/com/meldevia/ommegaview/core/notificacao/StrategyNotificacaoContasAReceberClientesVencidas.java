/*
 * Builds a notification with the total of unpaid client duplicates whose due date has passed, and
 * lets the user open the client duplicates screen up to yesterday. valido stores the sum in
 * valorReceber for criarNotificacao to format, so the two must run in that order. A global flag
 * enables it, and only DEVOK_GESTAO runs the query.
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

final class StrategyNotificacaoContasAReceberClientesVencidas extends StrategyNotificacao {
    
    /**
     * Written by valido and read by criarNotificacao.
     */
    private double valorReceber = 0.0;
    
    @Override
    protected final boolean globalValido() {
        return Globais.getInteger(Glo.PER_NOTIFICACAO_CONTAS_A_RECEBER_CLIENTES_VENCIDAS) == 1;
    }
    
    @Override
    protected final boolean valido() throws DevokException {
        if (Aplicacao.getAplicacao() == Aplicacao.DEVOK_GESTAO) {
            // With no overdue unpaid duplicates, SUM gives NULL, which getDouble reads as 0.0, so
            // no notification is raised.
            String query = "SELECT SUM(cvprdupli) FROM asduplicatas WHERE cdpadupli IS NULL AND cvendupli < CURRENT_DATE;";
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
                // Any exception is wrapped, so callers only need to handle DevokException.
                throw new DevokException(e);
            }

            return this.valorReceber > 0.0;
        }
        return false;
    }
    
    @Override
    protected final Notificacao criarNotificacao() {
        return new Notificacao(notificacoes.getDescricao(),
                "Há R$ %s reais vencidos para receber de clientes."
                        .formatted(Formatacao.REAIS.formata(valorReceber)),
                this::chamada
        );
    }

    private void chamada() {
        LocalDate hoje = DataWrapper.get().dataAtual;
        Bundle bundle = new Bundle();
        bundle.put("data_de", "1950-01-01");
        // The range ends one day before DataWrapper's date to match "< CURRENT_DATE". For example,
        // day 10 gives day 9.
        bundle.put("data_ate", hoje.minusDays(1L).format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        try {
            Controller.setTela(Telas.DUPLICATAS_CLIENTES).setBundle(bundle).show();
        } catch (Exception ex) {
            // Errors opening the screen are logged at debug level and not rethrown.
            OmmegaLog.debug(ex);
        }
    }
}
