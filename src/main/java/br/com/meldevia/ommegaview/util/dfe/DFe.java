/*
 * Fetches distribution documents from the tax service and writes a stored document XML from the
 * database to a file. buscarDFe builds MetodosDFe from the global CNPJ, state (UF) and environment
 * settings, then passes the last NSU through. salvarXml reads the binary column of the matching
 * dfe row as text and writes it to the given path.
 */
package br.com.meldevia.ommegaview.util.dfe;

import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommeganfce.MetodosDFe;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;

import com.fincatto.documentofiscal.DFAmbiente;
import com.fincatto.documentofiscal.nfe.classes.distribuicao.NFDistribuicaoDocumentoZip;

import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

public final class DFe {

    public static List<NFDistribuicaoDocumentoZip> buscarDFe(String ultimo_nsu) throws Exception {
        // A setting of 1 selects production; any other value selects homologation.
        final DFAmbiente ambiente = Globais.getInteger(Glo.i_tem_tipo_ambiente) == 1 ? DFAmbiente.PRODUCAO : DFAmbiente.HOMOLOGACAO;

        final MetodosDFe metodosDFe = new MetodosDFe(Globais.getString(Glo.CNPJ), Globais.getString(Glo.s_tem_uf), ambiente);
        return metodosDFe.buscarDFe(ultimo_nsu);
    }

    public static void salvarXml(int codigo, String caminho) throws Exception {
        String conteudo = "";
        try (PreparedStatement ps = Conexao.get("SELECT b_dfe_xml FROM dfe WHERE i_dfe_codigo = ?;")) {
            ps.setInt(1, codigo);
            OmmegaLog.sql(ps);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    InputStreamReader isr = new InputStreamReader(rs.getBinaryStream(1));
                    // Reads until the end of the stream; the reader uses the platform default
                    // charset.
                    int c;
                    // Appends one char at a time until end of stream; with no matching row the
                    // loop never runs and the content stays empty.
                    while ((c = isr.read()) != -1)
                        conteudo += (char) c;
                }
            }
        }
        // Runs even when no row matched, so the target file is then created or truncated to empty;
        // the text is written as UTF-8.
        Files.writeString(Paths.get(caminho), conteudo);
    }
}
