/*
 * Generates bank slip files for the duplicates of a sale note or of an invoice and opens each file
 * with the desktop's default application. Both methods read duplicate codes in ascending order and
 * build a GerenciadorBoleto for each one. They resolve the code passed to setCobrebem once: if the
 * first manager reports none, a TabelaCobrebemController screen is shown and the chosen code is
 * reused for the following duplicates. gerarBoleto throws exceptions and returns the generated
 * paths, while gerarBoletoFatura shows problems in a message dialog and returns nothing.
 */
package br.com.meldevia.ommegaview.util.classes;

import br.com.meldevia.devokboleto.core.GerenciadorBoleto;
import br.com.meldevia.devokboleto.core.TipoDuplicata;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.tabelas.boletos.TabelaCobrebemController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.exception.OmmegaViewException;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.Stage;
import javafx.util.Pair;

public class MetodosBoleto {

    /**
     * Returns the paths of the slips generated for each duplicate of note cod_nota, in duplicate
     * order. Any failure (database, validation, selection, generation or opening) stops the loop
     * with an exception. Files produced for earlier duplicates stay on disk and have already been
     * opened, but their paths are not returned.
     */
    public static List<String> gerarBoleto(int cod_nota, Stage stage) throws OmmegaViewException, IndexOutOfBoundsException {
        List<String> listaDeBoletos = new ArrayList<>();
        List<Integer> codigos = new ArrayList<>();
        String query = "SELECT cidedupli FROM asduplicatas WHERE cisadupli = ? ORDER BY cidedupli ASC;";
        try {
            Conexao.conectar();
            try (PreparedStatement preparedStatement = Conexao.getConnection().prepareStatement(query)) {
                preparedStatement.setInt(1, cod_nota);
                OmmegaLog.sql(preparedStatement);
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    while (resultSet.next()) {
                        codigos.add(resultSet.getInt("cidedupli"));
                    }
                }
            }
        } catch (NoQueryException | SQLException ex) {
            // Driver errors and connection errors are both wrapped in one OmmegaViewException that
            // carries the original exception's text.
            throw new OmmegaViewException("Erro ao acessar recurso: %s".formatted(ex));
        }
        // A note without duplicates is reported as IndexOutOfBoundsException rather than
        // OmmegaViewException, which is why the signature declares it.
        if (codigos.isEmpty()) {
            throw new IndexOutOfBoundsException("Erro ao gerar boleto");
        }
        try {
            // Only the first duplicate is checked. A false key means the check failed and its
            // value carries the reason, which is thrown and immediately wrapped by the catch
            // below.
            Pair<Boolean, String> retorno = GerenciadorBoleto.verificar(codigos.get(0));
            if (!retorno.getKey()) {
                throw new Exception(retorno.getValue());
            }
        } catch (Exception ex) {
            throw new OmmegaViewException(ex);
        }
        int codCobrebem = 0;
        for (Integer codDuplicata : codigos) {
            GerenciadorBoleto gerenciadorBoleto = new GerenciadorBoleto(codDuplicata, br.com.meldevia.devokboleto.core.TipoDuplicata.VENDA);
            // The selection step runs only while no code has been chosen; once a positive code is
            // picked, it is applied to every later duplicate without asking again.
            if (codCobrebem == 0) {
                try {
                    // A result of -1 aborts and 0 asks the user. Any other result falls through
                    // the switch, keeping the manager's own setting and leaving codCobrebem at 0,
                    // so the next duplicate is checked again.
                    switch (gerenciadorBoleto.verificarCobreBem()) {
                        case -1:
                            throw new Exception("Cobrebem não cadastrado.");
                        case 0:
                            codCobrebem = Controller.<TabelaCobrebemController>setTela(TabelaCobrebemController.class, stage, false).showAndWaitRetorno();
                            if (codCobrebem > 0) {
                                gerenciadorBoleto.setCobrebem(codCobrebem);
                            } else {
                                // Cancelling or choosing nothing (a returned value of 0 or less)
                                // aborts the whole generation.
                                throw new Exception(TipoMensagem.NADA_SELECIONADO.getMensagem());
                            }
                            break;
                    }
                } catch (Exception ex) {
                    throw new OmmegaViewException(ex);
                }
            } else {
                gerenciadorBoleto.setCobrebem(codCobrebem);
            }
            // Whichever path set it, the manager must end up with a positive code before gerar is
            // called.
            if (gerenciadorBoleto.getCodCobrebem() <= 0) {
                throw new OmmegaViewException("Código Cobrebem inválido.");
            }

            String file;

            try {
                // gerar returns the path of the written file; only the message of its exception is
                // kept.
                file = gerenciadorBoleto.gerar();
            } catch (Exception ex) {
                throw new OmmegaViewException(ex.getMessage());
            }
            try {
                Desktop.getDesktop().open(new File(file));
            } catch (IOException ex) {
                throw new OmmegaViewException(ex);
            }
            listaDeBoletos.add(file);
        }
        return listaDeBoletos;
    }

    /**
     * Runs the same flow for the duplicates of invoice cod_fatura using the FATURA type, but each
     * problem is shown through MensagemConfirmacaoController and ends the method, so later
     * duplicates are skipped. Having no duplicates, or a cancelled selection, also ends it, with
     * no message shown.
     */
    public static void gerarBoletoFatura(int cod_fatura, Stage stage) {
        List<Integer> codigos = new ArrayList<>();
        String query = "SELECT i_afad_codigo FROM afatduplicata WHERE i_afad_codigo_afat = ? ORDER BY i_afad_codigo ASC;";
        try (PreparedStatement preparedStatement = Conexao.get(query)) {
            preparedStatement.setInt(1, cod_fatura);
            OmmegaLog.sql(preparedStatement);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    codigos.add(resultSet.getInt("i_afad_codigo"));
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(stage).showAndWait(ex);
            return;
        }
        if (codigos.isEmpty()) {
            return;
        }
        int codCobrebem = 0;
        // codFatura holds a duplicate code read from i_afad_codigo, not the invoice code.
        for (Integer codFatura : codigos) {
            GerenciadorBoleto gerenciadorBoleto = new GerenciadorBoleto(codFatura, br.com.meldevia.devokboleto.core.TipoDuplicata.FATURA);
            if (codCobrebem == 0) {
                try {
                    switch (gerenciadorBoleto.verificarCobreBem()) {
                        case -1:
                            MensagemConfirmacaoController.criar(stage).showAndWait("Cobrebem não cadastrado.");
                            return;
                        case 0:
                            codCobrebem = Controller.<TabelaCobrebemController>setTela(TabelaCobrebemController.class, stage).showAndWaitRetorno();
                            if (codCobrebem > 0) {
                                gerenciadorBoleto.setCobrebem(codCobrebem);
                            } else {
                                return;
                            }
                            break;
                    }
                } catch (Exception ex) {
                    MensagemConfirmacaoController.criar(stage).showAndWait(ex);
                    return;
                }
            } else {
                gerenciadorBoleto.setCobrebem(codCobrebem);
            }
            if (gerenciadorBoleto.getCodCobrebem() <= 0) {
                MensagemConfirmacaoController.criar(stage).showAndWait("Código Cobrebem inválido.");
                return;
            }

            String file;

            try {
                file = gerenciadorBoleto.gerar();
            } catch (Exception ex) {
                MensagemConfirmacaoController.criar(stage).showAndWait(ex);
                return;
            }
            try {
                Desktop.getDesktop().open(new File(file));
            } catch (IOException ex) {
                MensagemConfirmacaoController.criar(stage).showAndWait(ex);
            }
        }
    }

    /**
     * The private constructor keeps this static-only class from being instantiated.
     */
    private MetodosBoleto() {
    }
}
