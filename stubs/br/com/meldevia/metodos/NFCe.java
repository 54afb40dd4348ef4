// Stand-in for the maker's metodos library (not served by any registry): written from this project's callers.
package br.com.meldevia.metodos;

import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.sefazommega.autorizador.Autorizador;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Client of the outside NFC-e transmission service (address and port from the program's NFC-e
 * settings). That service is not part of this project: every call that needs it fails with a
 * message saying so, which the screens show as the call's error; only the monthly XML export is
 * served, from the notes the SEFAZ stand-in holds, kept under <dados>/sefaz/exportacao.
 */
public class NFCe {

    private final String servidor;
    private final String porta;
    private final String cnpj;
    private final String caminho;

    public NFCe(String servidor, String porta, String cnpj, String caminho) {
        this.servidor = servidor;
        this.porta = porta;
        this.cnpj = cnpj;
        this.caminho = caminho;
    }

    public void geraNfce(int idAsaidas) throws Exception {
        throw indisponivel("transmitir a NFC-e " + idAsaidas);
    }

    public void cancelaNfce(int idAsaidas, String motivo) throws Exception {
        throw indisponivel("cancelar a NFC-e " + idAsaidas);
    }

    public void inutilizarNFce(int serie, int numero, String motivo) throws Exception {
        throw indisponivel("inutilizar a numeração " + numero + " da série " + serie);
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

    public String corrigirNotaEmContingencia() throws Exception {
        throw indisponivel("corrigir notas em contingência");
    }

    /**
     * No call reaches the service, so no note goes into contingency.
     */
    public boolean isEmContingencia() {
        return false;
    }

    public int getIdDuplicado() {
        return 0;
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

    private Exception indisponivel(String acao) {
        return new Exception("Não foi possível " + acao + ": o serviço de NFC-e (" + servidor + ":" + porta
                + ") não está disponível nesta instalação.");
    }
}
