/*
 * Blocks or warns on a sale when the client has overdue debts. bloquear reads the client's status
 * from the database, then takes the mode and allowed-days parameters for on-credit or cash sales
 * and applies one mode. Blocks go into the shared set as POR_ATRASO or PARA_SPC, and at most one
 * warning is shown at the end. liberar lifts each block for a user whose matching permission is 1.
 */
package br.com.meldevia.ommegaview.util.venda.bloqueio;

import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.util.classes.DevokRuntimeException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Set;

public class BloqueioVendaPorAtraso extends BloqueioVenda {

    public BloqueioVendaPorAtraso(Model operador, Classe_Venda nota, Set<TipoBloqueioVenda> bloqueios) {
        super(operador, nota, bloqueios);
    }

    @Override
    public void bloquear() {

        String avisar = "";
        int parametro;
        int diasAtrasadosPermitidos;

        // Queried before the mode is known, so this runs once on every call whatever the mode.
        int statusCliente = getStatusCliente();

        switch (nota.getTipoCondicao()) {

            // Each condition has its own mode and day limit, and the day limit is read only by
            // mode 1.
            case A_PRAZO:
                parametro = operador.getInteger(Mdl_Col_parametros.i_par_bloqueia_cliente_atrasado);
                diasAtrasadosPermitidos = operador.getInteger(Mdl_Col_parametros.i_par_bloqueia_cliente_atrasado_dias_p);
                break;

            case A_VISTA:
                parametro = operador.getInteger(Mdl_Col_parametros.i_par_bloqueia_cliente_atrasado_vista);
                diasAtrasadosPermitidos = operador.getInteger(Mdl_Col_parametros.i_par_bloqueia_cliente_atrasado_dias_v);
                break;

            default:
                // Any other condition throws out of bloquear before any block or warning.
                throw new DevokRuntimeException("Tipo de condição inválida: " + nota.Get_Tipo_Condicao());
        }

        switch (parametro) {

            case 0:
                // Opção nenhuma.
                break;

            // Blocks when the day count is strictly above the limit: with 5 allowed, 6 days blocks
            // and 5 does not.
            case 1:
                // Dias.

                if (getDiasAtraso() > diasAtrasadosPermitidos) {
                    // Bloqueou por dias.
                    bloqueios.add(TipoBloqueioVenda.POR_ATRASO);
                }
                break;

            case 2:
                // Status.

                switch (statusCliente) {

                    case 0:
                        // Sem atrasos.
                        // Deixa vender.
                        break;

                    case 1:
                        // Menos de 30 dias.
                        avisar = "O cliente está com pendências há menos de 30 dias.";
                        break;

                    // Falls through into case 3, so status 2 and 3 both add POR_ATRASO, and
                    // statuses outside 0 to 3 do nothing.
                    case 2:
                        // Há mais de 30 dias e menos de 60 dias.
                    case 3:
                        // Há mais de 60 dias.
                        // Bloqueou por status.
                        bloqueios.add(TipoBloqueioVenda.POR_ATRASO);
                        break;
                }
                break;

            // Only status 3 counts here, and it adds PARA_SPC, which needs the SPC release
            // permission rather than the delay one.
            case 3:
                // SPC.

                if (statusCliente == 3) {
                    // Bloqueado para cliente no SPC.
                    bloqueios.add(TipoBloqueioVenda.PARA_SPC);
                }
                break;

            // Warns when the day count is positive. No open debt gives 0 and no warning, and no
            // block is ever added here.
            case 4:
                // Avisa que há atrasos.

                if (getDiasAtraso() > 0) {
                    avisar = "O cliente tem pendências.";
                }
                break;
        }

        if (!avisar.isEmpty()) {
            // Existe um aviso.
            MensagemConfirmacaoController.criar(null).showAndWait(avisar, new TipoBotao[0]);
        }
    }

    @Override
    public void liberar(Model usuarioLiberacao) {
        // The checks are independent, so one user may lift both blocks. Removing an entry that is
        // absent leaves the set as it was.
        if (usuarioLiberacao.getInteger(Mdl_Col_parametros.i_par_permite_liberar_cli_atraso) == 1) {
            // Liberou atraso.
            bloqueios.remove(TipoBloqueioVenda.POR_ATRASO);
        }

        if (usuarioLiberacao.getInteger(Mdl_Col_parametros.i_par_permite_liberar_cli_spc) == 1) {
            // Liberou SPC.
            bloqueios.remove(TipoBloqueioVenda.PARA_SPC);
        }
    }

    /**
     * Pega o número de dias de atraso do cliente da nota.
     * @return Número de dias de atraso.
     */
    private int getDiasAtraso() {

        int dias = 0;
        // Takes the open row (cdpadupli null) with the smallest cvendupli and returns today minus
        // that date in days. For example, a date 12 days ago gives 12 and a future date gives a
        // negative count. No open row leaves 0.
        String sql = "SELECT (NOW()::DATE - cvendupli::DATE) AS dias FROM asduplicatas WHERE cclidupli = ? AND cdpadupli IS NULL ORDER BY cvendupli ASC LIMIT 1;";

        try (PreparedStatement preparedStatement = Conexao.get(sql)) {

            preparedStatement.setObject(1, nota.Get_Dados_Cliente().Codigo);

            OmmegaLog.sql(preparedStatement);

            try (ResultSet resultSet = preparedStatement.executeQuery()) {

                if (resultSet.next()) {

                    dias = resultSet.getInt("dias");
                }
            }
        } catch (Exception ex) {
            // Any failure is shown to the user and 0 is returned, so an error never blocks by
            // days.
            MensagemConfirmacaoController.criar(null).showAndWait(ex);
        }

        return dias;
    }

    /**
     * Pega o status do cliente da nota.
     * @return Status do cliente.
     */
    private int getStatusCliente() {

        int status = 0;
        String sql = "SELECT STATUS_CLIENTE(?) AS status;";

        try (PreparedStatement preparedStatement = Conexao.get(sql)) {

            preparedStatement.setObject(1, nota.Get_Dados_Cliente().Codigo);

            OmmegaLog.sql(preparedStatement);

            try (ResultSet resultSet = preparedStatement.executeQuery()) {

                if (resultSet.next()) {

                    status = resultSet.getInt("status");
                }
            }
        } catch (Exception ex) {
            // On error or an empty result the status stays 0, which bloquear treats as no delays.
            MensagemConfirmacaoController.criar(null).showAndWait(ex);
        }

        return status;
    }
}
