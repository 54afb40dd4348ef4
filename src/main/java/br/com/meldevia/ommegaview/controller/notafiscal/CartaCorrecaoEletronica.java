/*
 * Sends an electronic correction letter for an issued invoice and records it locally. The user
 * picks an issuer and a note and types the correction. enviarCorrecao validates the form and reads
 * the note's key and highest existing letter number from the database. It sends the next numbered
 * correction through SefazIntegradorOmmega and, only when the response status is accepted, inserts
 * a carta_correcao row with the returned protocol. After a successful insert the form is cleared
 * for the next letter.
 */
package br.com.meldevia.ommegaview.controller.notafiscal;

import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.mkcode.models.Mdl_Col_carta_correcao;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegautil.documento.Cnpj;
import br.com.meldevia.ommegautil.documento.Uf;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.sefazintegradorommega.main.SefazIntegradorOmmega;
import br.com.meldevia.sefazommega.json.RetornoJson;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import com.fincatto.documentofiscal.DFAmbiente;
import com.fincatto.documentofiscal.nfe400.classes.lote.envio.NFLoteIndicadorProcessamento;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javafx.fxml.FXML;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;

public class CartaCorrecaoEletronica extends Controller {

    @FXML
    private TextFieldValor<Integer> tf_emissor, tf_nota;

    @FXML
    private MaterialButton          btn_emissor, btn_nota, btn_enviar, btn_sair;

    @FXML
    private TextArea                ta_correcao;

    @Override
    public void init() {
        setTitulo("Carta de Correção Eletrônica - CC-e");

        tf_emissor.setValor(0);
        tf_nota.setValor(0);

        TipoHandle.EMISSOR.set(this, tf_emissor, btn_emissor);
        addButton(btn_nota, this::selecionarNota);

        addButton(btn_enviar, this::enviarCorrecao, KeyCode.F2);
        addButtonSair(btn_sair);
    }

    private void selecionarNota() {
        // The note list is filtered by the current issuer value, and whatever it returns replaces
        // the note field.
        tf_nota.setValor(setTela(ListaNotaEletronica.class, getStage(), false).showAndWaitRetorno(tf_emissor.getValor()));
    }

    private void enviarCorrecao() {
        if(!verificar()) {
            return;
        }

        Model info = buscarAsaidas();
        String chave = info.get(Mdl_Col_asaidas.s_asa_chave_nfe);
        // MAX is NULL when the note has no letters yet, and JDBC getInt reads that as 0, so the
        // first letter gets 1; with letters 1 and 2 stored, the next is 3.
        int numeroSequencial = info.getInteger(Mdl_Col_carta_correcao.i_cce_sequencia_carta) + 1;
        // Line breaks become spaces so the correction is sent and stored as one line, e.g. a\nb
        // becomes a b.
        final String correcao = ta_correcao.getText().replace("\n", " ");

        // A blank key stops the send before any network call.
        if(chave.isBlank()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("A chave da nota não foi encontrada.");
            return;
        } else if(numeroSequencial > 20) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Esta nota atingiu o limite de correções.");
            return;
        }

        // Issuer CNPJ, state and environment come from the global settings, and processing is
        // synchronous, so the call's result is read directly.
        SefazIntegradorOmmega integradorOmmega = new SefazIntegradorOmmega(
                new Cnpj(Globais.getString(Glo.CNPJ)),
                Uf.buscar(Globais.getString(Glo.s_tem_uf)),
                NFLoteIndicadorProcessamento.PROCESSAMENTO_SINCRONO,
                DFAmbiente.valueOfCodigo(Globais.getString(Glo.i_tem_tipo_ambiente))
        );

        RetornoJson retorno = integradorOmmega.corrigir(chave, numeroSequencial, correcao);

        OmmegaLog.debug(retorno.toString());
        // Only status 135 counts as accepted. Any other status shows the returned reason and skips
        // the local insert, so the same sequence number is computed again on the next try.
        if(!retorno.getStatus().equals("135")) {
            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.ERRO).showAndWait("Erro ao corrigir nota. " + retorno.getMotivo());
            return;
        }

        inserirCartaCorrecao(numeroSequencial, info.getInteger(Mdl_Col_asaidas.cidesaidas), retorno.getProtocolo(), correcao);
    }

    /**
     * Checks run in order and stop at the first failure, so each attempt shows one message;
     * isBlank also rejects a correction made only of spaces.
     */
    private boolean verificar() {
        if(tf_emissor.getValor() == 0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Preencha o Emissor.");
            return false;
        } else if(tf_nota.getValor() == 0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Preencha a Nota.");
            return false;
        } else if(ta_correcao.getText().isBlank()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Não é permitido carta de correção sem descrição.");
            return false;
        }

        return true;
    }

    private Model buscarAsaidas() {
        Model retorno = new Model();

        // Grouping by cidesaidas keeps one row per sale with its highest letter number, and the
        // LEFT JOIN keeps sales that have no letters.
        final String query = "SELECT cidesaidas, s_asa_chave_nfe, Max(i_cce_sequencia_carta) AS sequencial FROM asaidas "
                + "LEFT JOIN carta_correcao ON i_cce_codigo_asa = cidesaidas WHERE cnotsaidas = ? AND csrisaidas = ? "
                + "GROUP BY cidesaidas;";
        try(PreparedStatement statement = Conexao.get(query)) {
            statement.setInt(1, tf_nota.getValor());
            statement.setInt(2, tf_emissor.getValor());
            try(ResultSet resultSet = statement.executeQuery()) {
                // Only the first row is read; when nothing matches, the Model comes back with no
                // entries.
                if(resultSet.next()) {
                    retorno.put(Mdl_Col_asaidas.cidesaidas, resultSet.getInt("cidesaidas"));
                    retorno.put(Mdl_Col_asaidas.s_asa_chave_nfe, resultSet.getString("s_asa_chave_nfe"));
                    retorno.put(Mdl_Col_carta_correcao.i_cce_sequencia_carta, resultSet.getInt("sequencial"));
                }
            }
        } catch(Exception ex) {
            // The error is shown and the Model is still returned, so enviarCorrecao carries on
            // with whatever it holds.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }

        return retorno;
    }

    private void inserirCartaCorrecao(int numeroSequencial, long idAsaidas, String protocolo, String correcao) {
        Model model = new Model(Mdl_Tables.carta_correcao);
        model.put(Mdl_Col_carta_correcao.i_cce_sequencia_carta, numeroSequencial);
        model.put(Mdl_Col_carta_correcao.i_cce_codigo_asa, idAsaidas);
        model.put(Mdl_Col_carta_correcao.s_cce_protocolo_carta, protocolo);
        model.put(Mdl_Col_carta_correcao.s_cce_motivo_carta, correcao);
        Dao_Insert insert = new Dao_Insert(Mdl_Tables.carta_correcao);
        // The insert is told which column is the primary key, i_cce_codigo, which the model leaves
        // unset.
        insert.setPrimaryKey(Mdl_Col_carta_correcao.i_cce_codigo);
        try {
            insert.insert(model);
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.SUCESSO);
            // Fields are cleared only after a successful insert. On failure the typed correction
            // stays, even though the letter was already accepted remotely.
            tf_emissor.setValor(0);
            tf_nota.setValor(0);
            ta_correcao.setText("");
        } catch(Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_INSERIR_RECURSO, ex);
        }
    }

}
