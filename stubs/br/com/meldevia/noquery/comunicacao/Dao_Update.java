// Stand-in for the maker's noquery library (not served by any registry): written from this project's callers.
package br.com.meldevia.noquery.comunicacao;

import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Col_Auxiliar;
import br.com.meldevia.noquery.modelo.Mdl_Table;
import br.com.meldevia.noquery.modelo.Model;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** UPDATE of the rows matching the WHERE clause. */
public class Dao_Update extends Dao {

    public Dao_Update(Mdl_Table tabela) {
        super(tabela);
    }

    /** Writes every column of this table held by the model. Returns the rows changed. */
    public int update(Model model) throws NoQueryException {
        return executar(model, null);
    }

    /** Writes only the columns whose value in modelFinal differs from modelInicial. */
    public int update(Model modelInicial, Model modelFinal) throws NoQueryException {
        return executar(modelFinal, modelInicial);
    }

    /** Same as update(modelInicial, modelFinal). */
    public int update2(Model modelInicial, Model modelFinal) throws NoQueryException {
        return executar(modelFinal, modelInicial);
    }

    /** Sets colunas[i] = valores[i]. */
    public int update(Mdl_Col[] colunas, Object[] valores) throws NoQueryException {
        Model model = new Model(tabela);
        for (int i = 0; i < colunas.length; i++) {
            model.put(colunas[i], valores[i]);
        }
        return executar(model, null);
    }

    private int executar(Model model, Model inicial) throws NoQueryException {
        List<String> sets = new ArrayList<>();
        List<Object[]> params = new ArrayList<>();
        for (Map.Entry<Mdl_Col, Object> e : model.getCols().entrySet()) {
            Mdl_Col c = e.getKey();
            if (!daTabela(c) || c instanceof Mdl_Col_Auxiliar) {
                continue;
            }
            if (inicial != null && inicial.contains(c)
                    && Model.texto(inicial.getObject(c)).equals(Model.texto(e.getValue()))) {
                continue;
            }
            sets.add(c.name() + " = ?");
            params.add(new Object[]{e.getValue(), c.getTipo(), true});
        }
        if (sets.isEmpty()) {
            return 0;
        }
        String sql = "UPDATE " + tabela.name() + " SET " + String.join(", ", sets) + whereSql(params);
        try (PreparedStatement ps = Conexao.get(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException ex) {
            throw erro(ex, sql);
        }
    }
}
