/*
 * Cancels an NFC-e at SEFAZ for a sales record and then records the outcome in the database. An
 * integrator is built from the global CNPJ, state and environment settings and receives the
 * record's key, protocol and reason. On an accepted status the cancellation protocol and XML are
 * written to xmlnfe, and only then is the estorna_transacao database function called; any other
 * status throws with the SEFAZ reason and nothing is written.
 */
package br.com.meldevia.ommegaview.util.nfe;

import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegacontroller.core.Aplicacao;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegautil.documento.Cnpj;
import br.com.meldevia.ommegautil.documento.Uf;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.sefazintegradorommega.main.SefazIntegradorOmmega;
import br.com.meldevia.sefazommega.json.RetornoJson;

import com.fincatto.documentofiscal.DFAmbiente;
import com.fincatto.documentofiscal.nfe400.classes.lote.envio.NFLoteIndicadorProcessamento;

import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;

public class MetodosNfe {

    public static void cancelarNotaFiscal(Model ASA, String loc_motivo) throws Exception {

        // When the running application equals DEVOK_MEI the method returns at once, with no SEFAZ
        // call, no update and no reversal.
        if (Aplicacao.getAplicacao().equals(Aplicacao.DEVOK_MEI)) {
            return;
        }

        // Configura o SefazIntegradorOmmega
        SefazIntegradorOmmega integradorOmmega = new SefazIntegradorOmmega(
            new Cnpj(Globais.getString(Glo.CNPJ)),
            Uf.buscar(Globais.getString(Glo.s_tem_uf)),
            NFLoteIndicadorProcessamento.PROCESSAMENTO_SINCRONO,
            DFAmbiente.valueOfCodigo(Globais.getString(Glo.i_tem_tipo_ambiente))
        );
        
        // Cancela a nota pela chave e protocolo
        RetornoJson retorno = integradorOmmega.cancelar(ASA.get(Mdl_Col_asaidas.s_asa_chave_nfe), ASA.get(Mdl_Col_asaidas.s_asa_protocolo_nfe), loc_motivo);
        OmmegaLog.debug(retorno.toString());

        // Status aceitos como cancelamento bem-sucedido
        if (retorno.getStatus().equals("101")
            || retorno.getStatus().equals("135")
            || retorno.getStatus().equals("151")) {
            
            // The row is matched by s_nfe_chave; if no row has that key the UPDATE changes nothing
            // and raises no error here.
            String query_update = "UPDATE xmlnfe SET s_nfe_protocolo_cancelamento = ?, b_nfe_xml_cancelamento = ? WHERE s_nfe_chave = ?;";
            
            try (PreparedStatement update = Conexao.get(query_update)) {
                update.setString(1, retorno.getProtocoloCancelamento());
                // The returned XML is stored as its UTF-8 bytes.
                update.setBytes(2, retorno.getXml().getBytes(StandardCharsets.UTF_8));
                update.setString(3, ASA.get(Mdl_Col_asaidas.s_asa_chave_nfe));
                OmmegaLog.sql(update);
                update.execute();
            } catch (Exception ex) {
                // The original exception becomes the cause, so callers see a plain Exception whose
                // cause holds the SQL error.
                throw new Exception(ex);
            }
        } else {
            // The SEFAZ reason is appended unchanged so the user sees the exact rejection text.
            throw new Exception("Erro ao cancelar a NFC-e.\n\n\n" + retorno.getMotivo()); // Mostrar exatamente o erro da sefaz
        }
        
        // This step is reached only after an accepted status and a successful update; if the
        // update throws, the reversal never runs. The third argument is always the fixed 'C'.
        try (PreparedStatement estorna_transacao = Conexao.get("SELECT estorna_transacao(?, ?, 'C');")) {
            estorna_transacao.setInt(1, ASA.getInteger(Mdl_Col_asaidas.cidesaidas));
            estorna_transacao.setString(2, loc_motivo);
            OmmegaLog.sql(estorna_transacao);
            estorna_transacao.execute();
        } catch (Exception ex) {
            throw new Exception(ex);
        }
    }
}
