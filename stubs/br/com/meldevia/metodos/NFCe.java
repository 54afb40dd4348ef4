// Stand-in for the maker's metodos library (not served by any registry): written from this project's callers.
package br.com.meldevia.metodos;

import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegautil.documento.Cnpj;
import br.com.meldevia.ommegautil.documento.Uf;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.util.classes.DevokException;
import br.com.meldevia.ommegaview.util.nfce.CorretorOmmega;
import br.com.meldevia.ommegaview.util.nfe.MetodosNfe;
import br.com.meldevia.sefazintegradorommega.main.SefazIntegradorOmmega;
import br.com.meldevia.sefazommega.autorizador.Autorizador;
import br.com.meldevia.sefazommega.json.RetornoJson;
import br.com.meldevia.sefazommega.models.TipoResposta;

import com.fincatto.documentofiscal.DFAmbiente;
import com.fincatto.documentofiscal.nfe400.classes.lote.envio.NFLoteIndicadorProcessamento;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Client of the outside NFC-e transmission service (address and port from the program's NFC-e
 * settings). The service hands its work on to the SEFAZ stand-in as the built-in transmitter
 * does: it transmits (in contingency while SEFAZ is out of reach), cancels and voids NFC-e,
 * transmits the contingency notes, and packs the monthly XML export, kept under
 * <dados>/sefaz/exportacao. A refusal throws with the authority's reason.
 */
public class NFCe {

    private final String servidor;
    private final String porta;
    private final String cnpj;
    private final String caminho;
    private boolean emContingencia;
    private int idDuplicado;

    public NFCe(String servidor, String porta, String cnpj, String caminho) {
        this.servidor = servidor;
        this.porta = porta;
        this.cnpj = cnpj;
        this.caminho = caminho;
    }

    /** Transmits the sale's NFC-e; the transmitter writes key, protocol and XML on the sale. */
    public void geraNfce(int idAsaidas) throws Exception {
        SefazIntegradorOmmega integrador = integrador();
        RetornoJson retorno = integrador.enviar(idAsaidas, Globais.getString(Glo.CSC), Globais.getInteger(Glo.CSC_ID), null);
        emContingencia = retorno.getContingencia() == 1;
        idDuplicado = integrador.getIdDuplicado();
        if (TipoResposta.status(retorno.getStatus()) != TipoResposta.AUTORIZADO) {
            throw new Exception(retorno.getMotivo());
        }
    }

    /** Cancels the sale's NFC-e and reverses the sale, as the NF-e download screen does. */
    public void cancelaNfce(int idAsaidas, String motivo) throws Exception {
        MetodosNfe.cancelarNotaFiscal(SelectFactory.createSelect(Mdl_Col_asaidas.cidesaidas, idAsaidas, Mdl_Col_asaidas.cidesaidas,
                Mdl_Col_asaidas.s_asa_chave_nfe, Mdl_Col_asaidas.s_asa_protocolo_nfe), motivo);
    }

    public void inutilizarNFce(int serie, int numero, String motivo) throws Exception {
        RetornoJson retorno = integrador().inutilizar(LocalDate.now().getYear() % 100, String.valueOf(serie), String.valueOf(numero), motivo, "65");
        if (!"102".equals(retorno.getStatus())) {
            throw new DevokException("Erro ao inutilizar numeração. " + retorno.getMotivo());
        }
    }

    /**
     * The service packs the month's NFC-e XMLs it transmitted for the CNPJ (authorised, and the
     * cancellation event of a cancelled one) into a ZIP.
     */
    public void solicitaExportacao(int mes, int ano) throws Exception {
        conectar();
        Path zip = exportacoes().resolve(ano + "-" + String.format("%02d", mes) + ".zip");
        Files.createDirectories(zip.getParent());
        String anoMes = String.format("%02d%02d", ano % 100, mes);
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (Autorizador.Nota nota : Autorizador.documentos(cnpj.replaceAll("\\D", ""), 0)) {
                if ("65".equals(nota.modelo) && nota.chave.startsWith(anoMes, 2)) {
                    entrada(out, nota.chave + "-nfce.xml", nota.nfeProc());
                    if (nota.cancelada()) {
                        entrada(out, nota.chave + "-can.xml", nota.xmlCancelamento);
                    }
                }
            }
        }
    }

    /** The export requests: {month, year, download link}; null when there is none. */
    public List<String[]> consultaExportacao() throws Exception {
        conectar();
        List<String[]> lista = new ArrayList<>();
        if (Files.isDirectory(exportacoes())) {
            try (Stream<Path> arquivos = Files.list(exportacoes())) {
                for (Path zip : arquivos.sorted().toList()) {
                    String[] anoMes = zip.getFileName().toString().replace(".zip", "").split("-");
                    lista.add(new String[]{String.valueOf(Integer.parseInt(anoMes[1])), anoMes[0], zip.toUri().toString()});
                }
            }
        }
        return lista.isEmpty() ? null : lista;
    }

    /** Transmits the notes left in contingency, as the built-in transmitter's correction does. */
    public String corrigirNotaEmContingencia() throws Exception {
        return new CorretorOmmega().corrigirNotasPendentes();
    }

    /** Whether the last note transmitted was issued in contingency. */
    public boolean isEmContingencia() {
        return emContingencia;
    }

    /** Id of the earlier sale when the last note transmitted was already authorised for it; else 0. */
    public int getIdDuplicado() {
        return idDuplicado;
    }

    public void gravaLog(String erro) {
        OmmegaLog.log("NFC-e (CNPJ " + cnpj + ", pasta " + caminho + "): " + erro);
    }

    /** The service is reached only when the settings name its address. */
    private void conectar() throws Exception {
        if (servidor == null || servidor.isBlank()) {
            throw new Exception("Connection refused: connect");
        }
    }

    private Path exportacoes() {
        return Path.of(System.getProperty("ommega.dados", System.getProperty("user.dir")), "sefaz", "exportacao",
                cnpj.replaceAll("\\D", ""));
    }

    private static void entrada(ZipOutputStream out, String nome, String xml) throws IOException {
        out.putNextEntry(new ZipEntry(nome));
        out.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
    }

    private SefazIntegradorOmmega integrador() {
        return new SefazIntegradorOmmega(new Cnpj(cnpj), Uf.buscar(Globais.getString(Glo.s_tem_uf)),
                NFLoteIndicadorProcessamento.PROCESSAMENTO_SINCRONO, DFAmbiente.valueOfCodigo(Globais.getString(Glo.i_tem_tipo_ambiente)));
    }
}
