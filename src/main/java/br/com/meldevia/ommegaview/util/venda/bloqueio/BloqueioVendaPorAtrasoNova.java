/*
 * Same overdue-debt rule as the Classe_Venda version, applied to a Venda2Global sale. The client
 * status is queried first, then the sale's condition picks the mode and day-limit parameters. If
 * reading the condition fails with VendaException, the error is shown and bloquear ends with no
 * block or warning. Otherwise the mode adds POR_ATRASO or PARA_SPC to the shared set or sets one
 * warning shown at the end. liberar lifts each block for a user whose matching permission is 1.
 */
package br.com.meldevia.ommegaview.util.venda.bloqueio;

import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegavenda.Venda2Global;
import br.com.meldevia.ommegavenda.venda.exception.VendaException;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.util.classes.DevokRuntimeException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Set;

public class BloqueioVendaPorAtrasoNova extends BloqueioVendaNova {

    public BloqueioVendaPorAtrasoNova(Model operador, Venda2Global nota, Set<TipoBloqueioVenda> bloqueios) {
        super(operador, nota, bloqueios);
    }

    @Override
    public void bloquear() {

        String avisar = "";
        int parametro = 0;
        int diasAtrasadosPermitidos;

        // Runs before the condition is read, so the status query happens even when bloquear later
        // stops on a VendaException.
        int statusCliente = getStatusCliente();

        try {
            switch (nota.getTipoCondicao()) {

                // On-credit and cash sales each read their own mode and day limit, and the limit
                // is used only by mode 1.
                case A_PRAZO:
                    parametro = operador.getInteger(Mdl_Col_parametros.i_par_bloqueia_cliente_atrasado);
                    diasAtrasadosPermitidos = operador.getInteger(Mdl_Col_parametros.i_par_bloqueia_cliente_atrasado_dias_p);
                    break;

                case A_VISTA:
                    parametro = operador.getInteger(Mdl_Col_parametros.i_par_bloqueia_cliente_atrasado_vista);
                    diasAtrasadosPermitidos = operador.getInteger(Mdl_Col_parametros.i_par_bloqueia_cliente_atrasado_dias_v);
                    break;

                default:
                    // Any condition other than the two above throws DevokRuntimeException.
                    throw new DevokRuntimeException("Tipo de condição inválida: " + nota.Get_Tipo_Condicao());
            }
        } catch (VendaException ex) {
            // Não carregou a condição da venda.
            MensagemConfirmacaoController.criar(null).showAndWait(ex);
            // Returning here skips the modes, so a failed condition read leaves the block set
            // untouched.
            return;
        }

        switch (parametro) {

            case 0:
                // Opção nenhuma.
                break;

            // Strictly greater: with a limit of 3, 4 days of delay blocks and 3 does not.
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

                    // Falls through to case 3, so status 2 and 3 both add POR_ATRASO. Status 1
                    // only warns, and other values do nothing.
                    case 2:
                        // Há mais de 30 dias e menos de 60 dias.
                    case 3:
                        // Há mais de 60 dias.
                        // Bloqueou por status.
                        bloqueios.add(TipoBloqueioVenda.POR_ATRASO);
                        break;
                }
                break;

            // Adds PARA_SPC only for status 3, a block lifted by the SPC permission rather than
            // the delay one.
            case 3:
                // SPC.

                if (statusCliente == 3) {
                    // Bloqueado para cliente no SPC.
                    bloqueios.add(TipoBloqueioVenda.PARA_SPC);
                }
                break;

            // Only warns, when the day count is positive. No open debt returns 0 and gives no
            // warning.
            case 4:
                // Avisa que há atrasos.

                if (getDiasAtraso() > 0) {
                    avisar = "O cliente tem pendências.";
                }
                break;
        }

        // The warning appears after any block was added, and only one is shown, since each mode
        // sets avisar at most once.
        if (!avisar.isEmpty()) {
            // Existe um aviso.
            MensagemConfirmacaoController.criar(null).showAndWait(avisar, new TipoBotao[0]);
        }
    }

    @Override
    public void liberar(Model usuarioLiberacao) {
        // Each check stands alone, so a user may lift one block, both, or none.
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
        // Reads the open row (cdpadupli null) with the smallest cvendupli and returns today minus
        // that date in days. For example, a date a week ago gives 7 and a future date gives a
        // negative count.
        String sql = "SELECT (NOW()::DATE - cvendupli::DATE) AS dias FROM asduplicatas WHERE cclidupli = ? AND cdpadupli IS NULL ORDER BY cvendupli ASC LIMIT 1;";

        try (PreparedStatement preparedStatement = Conexao.get(sql)) {

            preparedStatement.setObject(1, nota.getCliente().getCodigo());

            OmmegaLog.sql(preparedStatement);

            try (ResultSet resultSet = preparedStatement.executeQuery()) {

                if (resultSet.next()) {

                    dias = resultSet.getInt("dias");
                }
            }
        } catch (Exception ex) {
            // Errors, including a failure reading the client, are shown and leave 0, so they never
            // block by days.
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

            preparedStatement.setObject(1, nota.getCliente().getCodigo());

            OmmegaLog.sql(preparedStatement);

            try (ResultSet resultSet = preparedStatement.executeQuery()) {

                if (resultSet.next()) {

                    status = resultSet.getInt("status");
                }
            }
        } catch (Exception ex) {
            // A failed query or empty result leaves status 0, which bloquear reads as no delays.
            MensagemConfirmacaoController.criar(null).showAndWait(ex);
        }

        return status;
    }
}
