package br.com.meldevia.ommegaview.core.globais;

import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.ommegaview.core.notificacao.Notificacoes;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Label;
import javafx.stage.Stage;

/**
 * Values of the Glo constants for the logged operator: each constant with a column is read from
 * parametros (the operator), tempresa (his company, clogempresa) or tlicenca (the licence row).
 * BANCO, SERVIDOR and OPERADOR are set from outside; GCEMP and GNEMP are the company in view
 * (clogview, 0 for all of them).
 */
public final class Globais {

    /**
     * There is one map for the whole application, with no locking.
     */
    private static final Map<Glo, Object> valores = new EnumMap<>(Glo.class);

    private Globais() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Glo glo) {
        // The cast is unchecked. A wrong T fails only where the caller uses the result, with
        // ClassCastException.
        return (T) valores.get(glo);
    }

    public static void set(Glo glo, Object valor) {
        valores.put(glo, valor);
    }

    /**
     * A value never loaded reads as 0.
     */
    public static int getInteger(Glo glo) {
        Object valor = valores.get(glo);
        // A number is truncated, so 2.7 gives 2. Text is trimmed and parsed, so " 12 " gives 12,
        // while "12.5" throws NumberFormatException.
        if (valor instanceof Number) return ((Number) valor).intValue();
        if (valor instanceof Boolean) return (Boolean) valor ? 1 : 0;
        return valor == null || valor.toString().isBlank() ? 0 : Integer.parseInt(valor.toString().trim());
    }

    public static double getDouble(Glo glo) {
        Object valor = valores.get(glo);
        if (valor instanceof Number) return ((Number) valor).doubleValue();
        // There is no Boolean branch here, so a Boolean value reaches parseDouble as "true" and
        // throws NumberFormatException.
        return valor == null || valor.toString().isBlank() ? 0 : Double.parseDouble(valor.toString().trim());
    }

    /**
     * A value never loaded reads as "".
     */
    public static String getString(Glo glo) {
        Object valor = valores.get(glo);
        return valor == null ? "" : valor.toString();
    }

    /**
     * Reloads every value for the operator in OPERADOR, keeping the connection values.
     */
    public static void reset() throws SQLException {
        // These are read before clear, since only BANCO, SERVIDOR and the operator code survive
        // the reload.
        Object banco = valores.get(Glo.BANCO);
        Object servidor = valores.get(Glo.SERVIDOR);
        int operador = getInteger(Glo.OPERADOR);
        valores.clear();
        set(Glo.BANCO, banco);
        set(Glo.SERVIDOR, servidor);

        // OPERADOR was cleared above and is stored again right after this load, as an int.
        carregar(Mdl_Tables.parametros, Mdl_Col_parametros.cusuariocod, operador);
        set(Glo.OPERADOR, operador);
        // This must follow the parametros load, which supplies clogempresa. An unknown operator
        // leaves it 0.
        carregar(Mdl_Tables.tempresa, Mdl_Col_tempresa.ccodempresa, getInteger(Glo.clogempresa));
        // No key and no ORDER BY, so if tlicenca has several rows the one read is whichever the
        // database returns first.
        carregar(Mdl_Tables.tlicenca, null, null);

        set(Glo.GCEMP, getInteger(Glo.clogview));
        set(Glo.GNEMP, "Todas");
        // GCEMP 0 keeps "Todas". A code with no tempresa row gives "".
        if (getInteger(Glo.GCEMP) != 0) {
            try (PreparedStatement statement = Conexao.get("SELECT cfanempresa FROM tempresa WHERE ccodempresa = ?")) {
                statement.setInt(1, getInteger(Glo.GCEMP));
                try (ResultSet resultSet = statement.executeQuery()) {
                    set(Glo.GNEMP, resultSet.next() ? resultSet.getString(1) : "");
                }
            }
        }

        // Notifications the operator turned on in the notification table.
        try (PreparedStatement statement = Conexao.get("SELECT i_nti_cod_notificacao FROM notificacao WHERE i_nti_cod_usu = ?")) {
            statement.setInt(1, operador);
            try (ResultSet resultSet = statement.executeQuery()) {
                // Each notification found sets its Glo to 1. The rest stay unset and read 0.
                while (resultSet.next()) {
                    set(Notificacoes.buscar(resultSet.getInt(1)).getGlobal(), 1);
                }
            }
        }
    }

    /**
     * Reads the columns of the constants of the table from the row whose chave equals valor, or
     * from the first row when there is no key.
     */
    private static void carregar(Mdl_Tables tabela, Mdl_Col chave, Object valor) throws SQLException {
        // constantes and colunas are filled in the same order, so column i + 1 of the result
        // belongs to constantes.get(i).
        List<Glo> constantes = new ArrayList<>();
        StringBuilder colunas = new StringBuilder();
        for (Glo glo : Glo.values()) {
            if (glo.getTabela() == tabela) {
                constantes.add(glo);
                // Only Glo column names and the table name go into the text. The key value is
                // bound as a parameter.
                colunas.append(colunas.length() == 0 ? "" : ", ").append(glo.getColuna().name());
            }
        }
        String query = "SELECT " + colunas + " FROM " + tabela.name()
                + (chave == null ? " LIMIT 1" : " WHERE " + chave.name() + " = ?");
        try (PreparedStatement statement = Conexao.get(query)) {
            if (chave != null) statement.setObject(1, valor);
            try (ResultSet resultSet = statement.executeQuery()) {
                // With no matching row the constants stay unset and read as 0 or "".
                if (resultSet.next()) {
                    for (int i = 0; i < constantes.size(); i++) {
                        set(constantes.get(i), resultSet.getObject(i + 1));
                    }
                }
            }
        }
    }

    /**
     * Keeps the company labels of the status bar up to date: they are read again whenever the main
     * window gets the focus back, after a screen that may have changed them.
     */
    public static void iniciaEventoBarraStatusEmpresa(Stage stage, Label lb_view, Label lb_empresa) {
        // Each call adds another listener, and nothing here removes it.
        stage.focusedProperty().addListener((observable, oldValue, focado) -> {
            if (focado) {
                // With nothing in view this reads "0 - Todas".
                lb_view.setText(getInteger(Glo.GCEMP) + " - " + getString(Glo.GNEMP));
                lb_empresa.setText(getInteger(Glo.COD_EMPR) + " - " + getString(Glo.EMPRESA));
            }
        });
    }
}
