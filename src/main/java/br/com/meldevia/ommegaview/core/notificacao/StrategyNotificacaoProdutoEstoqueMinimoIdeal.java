/*
 * Checks one product, taken from the cod_produto entry of the controller's bundle, against its
 * minimum and ideal stock, and raises a notification when it is below the minimum. valido picks
 * the current company's stock column through getCampoEstoque and builds the query with getQuery.
 * It then stores the minimum, the ideal, the general quantity and the shortfall in fields that
 * criarNotificacao prints. The alert compares the company column with the minimum, while the
 * message reports the general cqtdproduto quantity.
 */
package br.com.meldevia.ommegaview.core.notificacao;

import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.ommegacontroller.util.notificacao.Notificacao;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.util.classes.DevokException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

final class StrategyNotificacaoProdutoEstoqueMinimoIdeal extends StrategyNotificacao {
    
    /**
     * Set only when valido finds a matching row; otherwise they keep their earlier values.
     */
    private double estoqueMinimo = 0.0, estoqueIdeal = 0.0, qtdeGeral = 0.0, estoqueFaltante = 0.0;
    
    @Override
    protected final boolean globalValido() {
        return Globais.getInteger(Glo.PER_NOTIFICACAO_PRODUTO_ESTOQUE_MINIMO_IDEAL) == 1;
    }
    
    @Override
    protected final boolean valido() throws DevokException {
        boolean ok = false;
        String campoEstoque = this.getCampoEstoque();
        // The column name is concatenated into the SQL and comes only from getCampoEstoque; the
        // product code is bound as a parameter.
        try (PreparedStatement stmt = Conexao.get(this.getQuery(campoEstoque))) {
            stmt.setObject(1, controller.getBundle().get("cod_produto"));
            OmmegaLog.sql(stmt);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    double qtdeProduto = rs.getDouble(campoEstoque);
                    this.estoqueMinimo = rs.getDouble("cminproduto");
                    this.estoqueIdeal = rs.getDouble("ceidproduto");
                    this.qtdeGeral = rs.getDouble("cqtdproduto");
                    // For example, ideal 50 and general 20 give a shortfall of 30; the value goes
                    // negative when the general quantity exceeds the ideal.
                    this.estoqueFaltante = this.estoqueIdeal - this.qtdeGeral;
                    
                    // Coalesce turns missing limits into 0, and a zero minimum or ideal suppresses
                    // the alert. For example, minimum 10, ideal 50 and company stock 7 give true.
                    ok = this.estoqueMinimo != 0.0 && this.estoqueIdeal != 0.0 && qtdeProduto < this.estoqueMinimo;
                }
            }
        } catch (SQLException e) {
            // Only SQLException is wrapped; runtime exceptions pass through unchanged.
            throw new DevokException(e);
        }
        return ok;
    }
    
    private String getQuery(String campoEstoque) {
        StringBuilder sb = new StringBuilder();
        
        sb.append("SELECT ");
        // Each aliased column keeps its original name, so valido can read it by that name.
        sb.append("Coalesce(").append(campoEstoque).append(", 0.0000) AS ").append(campoEstoque).append(", ");
        sb.append("Coalesce(cminproduto, 0.000) AS cminproduto, ");
        sb.append("Coalesce(ceidproduto, 0.000) AS ceidproduto, ");
        sb.append("Coalesce(cqtdproduto, 0.000) AS cqtdproduto ");
        sb.append("FROM aprodutos ");
        sb.append("WHERE ccodproduto = ?;");
        
        return sb.toString();
    }
    
    // Coluna de estoque conforme o código da empresa atual
    private String getCampoEstoque() {
        int empresa = Globais.getInteger(Glo.GCEMP);
        // For example, company 5 gives cqtde5produto, company 42 gives n_apr_qtde_42_estoque, and
        // 0 or a negative code falls back to cqtdproduto.
        if (empresa >= 1 && empresa <= 30) {
            return "cqtde" + empresa + "produto";
        } else if (empresa >= 31) {
            return "n_apr_qtde_" + empresa + "_estoque";
        }
        return "cqtdproduto";
    }
    
    @Override
    protected final Notificacao criarNotificacao() {
        StringBuilder sb = new StringBuilder();
        sb.append("Produto abaixo do estoque mínimo.");
        this.mensagem(sb, "\nEstoque do produto", this.qtdeGeral);
        this.mensagem(sb, "\nEstoque mínimo", this.estoqueMinimo);
        this.mensagem(sb, "\nEstoque ideal", this.estoqueIdeal);
        this.mensagem(sb, "\nEstoque faltante", this.estoqueFaltante);
        // The title is a fixed text and no action is passed, so this notification opens no screen.
        return new Notificacao("Estoque Mínimo Ideal", sb.toString());
    }
    
    private void mensagem(StringBuilder sb, String tipoEstoque, double estoque) {
        // Each value gets four decimals and a closing period. For example, 7 becomes 7.0000 with
        // the default locale's decimal separator.
        sb.append(tipoEstoque).append(": ").append("%.4f.".formatted(estoque));
    }

}
