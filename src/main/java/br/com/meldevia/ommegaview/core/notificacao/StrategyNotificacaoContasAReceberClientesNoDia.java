/*
 * Builds a notification with the total of unpaid client duplicates due exactly today, and lets the
 * user open the client duplicates screen for that single day. valido stores the sum in
 * valorReceber and criarNotificacao formats it, so valido has to run first. A global flag enables
 * it, and the query only runs under DEVOK_GESTAO.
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

/**
 * Retorna o valor total à receber no dia de hoje a contar de asduplicatas.cvendupli
 */
final class StrategyNotificacaoContasAReceberClientesNoDia extends StrategyNotificacao {
    
    /**
     * Set by valido and read by criarNotificacao.
     */
    private double valorReceber = 0.0;
    
    @Override
    protected final boolean globalValido() {
        return Globais.getInteger(Glo.PER_NOTIFICACAO_CONTAS_A_RECEBER_CLIENTES_NO_DIA) == 1;
    }
    
    @Override
    protected final boolean valido() throws DevokException {
        if (Aplicacao.getAplicacao() == Aplicacao.DEVOK_GESTAO) {
            // The sum uses the database's CURRENT_DATE, while the message and the screen filter
            // use DataWrapper's date. A NULL sum, meaning no match, reads as 0.0.
            String query = "SELECT Sum(cvprdupli) FROM asduplicatas WHERE cdpadupli IS NULL AND cvendupli = CURRENT_DATE;";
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
                // Any failure, connection included, is rethrown as DevokException.
                throw new DevokException(e);
            }

            return this.valorReceber > 0;
        }
        return false;
    }
    
    @Override
    protected final Notificacao criarNotificacao() {
        // The message also shows DataWrapper's current date as day/month/year.
        return new Notificacao(notificacoes.getDescricao(),
                "Há R$ %s reais no dia de hoje (%s) para receber de clientes"
                .formatted(Formatacao.REAIS.formata(valorReceber), DataWrapper.getDataAtual("dd/MM/yyyy")),
                this::chamada
        );
    }

    private void chamada() {
        try {
            Bundle bundle = new Bundle();
            // Both bounds are the same day, so the screen lists only duplicates due today.
            bundle.put("data_de", DataWrapper.getDataAtual("yyyy-MM-dd"));
            bundle.put("data_ate", DataWrapper.getDataAtual("yyyy-MM-dd"));
            Controller.setTela(Telas.DUPLICATAS_CLIENTES).setBundle(bundle).show();
        } catch (Exception ex) {
            // Screen failures are logged at debug level and swallowed.
            OmmegaLog.debug(ex);
        }
    }
}
