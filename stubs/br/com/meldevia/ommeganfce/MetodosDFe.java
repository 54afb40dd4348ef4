// Stand-in for the maker's ommeganfce library (not served by any registry): written from this project's callers.
package br.com.meldevia.ommeganfce;

import br.com.meldevia.sefazommega.autorizador.Autorizador;

import com.fincatto.documentofiscal.DFAmbiente;
import com.fincatto.documentofiscal.nfe.classes.distribuicao.NFDistribuicaoDocumentoZip;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * NF-e distribution (DF-e download) from SEFAZ (the Autorizador stand-in): the authorised notes of
 * the CNPJ, as emitter or recipient, after the last NSU, each as gzip + Base64 of its nfeProc.
 */
public class MetodosDFe {

    private final String cnpj;
    private final String uf;
    private final DFAmbiente ambiente;

    public MetodosDFe(String cnpj, String uf, DFAmbiente ambiente) {
        this.cnpj = cnpj == null ? "" : cnpj.replaceAll("\\D", "");
        this.uf = uf;
        this.ambiente = ambiente;
    }

    public List<NFDistribuicaoDocumentoZip> buscarDFe(String ultimoNsu) throws Exception {
        if (!Autorizador.online()) {
            throw new Exception("Sem comunicação com a SEFAZ (" + uf + ", " + ambiente + ").");
        }
        long ultimo = ultimoNsu == null || ultimoNsu.isBlank() ? 0 : Long.parseLong(ultimoNsu.trim());
        List<NFDistribuicaoDocumentoZip> documentos = new ArrayList<>();
        for (Autorizador.Nota nota : Autorizador.documentos(cnpj, ultimo)) {
            documentos.add(new NFDistribuicaoDocumentoZip(String.format("%015d", nota.nsu), "procNFe_v4.00.xsd", gzipBase64(nota.nfeProc())));
        }
        return documentos;
    }

    private static String gzipBase64(String xml) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
