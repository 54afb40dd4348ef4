/*
 * Loads and saves a small INI-style settings file located by DirPath.NFE_INI, with each key
 * mirrored in a public int or String field. carregarArquivo scans the file line by line and
 * overwrites a field whenever a line starts with that field's key, skipping section headers and
 * unknown lines. Fields keep their defaults of zero or an empty string when the file or a key is
 * absent. salvarArquivo rewrites the whole file from the current field values in a fixed section
 * layout.
 */
package br.com.meldevia.ommegaview.core;

import br.com.meldevia.dirpath.DirPath;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class ConfiguracaoNFeIni {

    public int nfse_cidadePadrao;
    public int nfse_tentativasEnvio;
    public int nfse_tempo;
    public int notaDevolucao_somaDespAcessoriasBaseIcmsDevolucao;
    public int os_selecionaImpressoraImpressaoOs;
    public int pedido_utilizaPesoItemPedido;
    public int posicaoInicialCodigoProduto;
    public int posicaoFinalCodigoProduto;
    public int posicaoInicialValorOuPeso;
    public int posicaoFinalValorOuPeso;
    public int relatorioRecebimentoPrestacoes_numeroVias;
    public int relatorioRecebimentoPrestacoes_semPreview;
    public String relatorioRecebimentoPrestacoes_impressoraPadrao;
    /**
     * Resolved once in the constructor; loading and saving both use this same file.
     */
    public final File arquivo;

    /**
     * The defaults are zero and an empty printer name. The trailing notes give the section and key
     * each field has in the file.
     */
    public ConfiguracaoNFeIni() {
        arquivo = DirPath.NFE_INI.getArquivo();
        nfse_cidadePadrao = 0;
        nfse_tentativasEnvio = 0;
        nfse_tempo = 0;
        notaDevolucao_somaDespAcessoriasBaseIcmsDevolucao = 0;
        os_selecionaImpressoraImpressaoOs = 0; //[OS], impressora_os=
        pedido_utilizaPesoItemPedido = 0; //[pedido], peso=
        posicaoInicialCodigoProduto = 0; //[posicao], posIniCodProd=
        posicaoFinalCodigoProduto = 0; //[posicao], posFinCodProd=
        posicaoInicialValorOuPeso = 0; //[posicao], posIniValPes=
        posicaoFinalValorOuPeso = 0; //[posicao], posFinValPes=
        relatorioRecebimentoPrestacoes_numeroVias = 0; //[relatorio], numero_vias=
        relatorioRecebimentoPrestacoes_semPreview = 0; //[relatorio], sem_preview=
        relatorioRecebimentoPrestacoes_impressoraPadrao = ""; //[relatorio], impressora_padrao=
    }

    public String getCaminhoArquivo() {
        return arquivo.getAbsolutePath();
    }

    /**
     * A missing file is not an error: the method returns and the defaults stay. Keys are matched
     * by prefix regardless of section, so header lines such as [nfe] match no key and are skipped.
     * Lines are read only while the reader reports ready.
     */
    public void carregarArquivo() throws IOException {
        if (!arquivo.exists()) {
            return;
        }
        try (BufferedReader leitor = new BufferedReader(new FileReader(arquivo))) {
            while (leitor.ready()) {
                String linha = leitor.readLine();
                // The checks are not chained with else, but no key here is a prefix of another, so
                // any line sets at most one field.
                if (linha.startsWith("soma_desp_devolucao")) {
                    notaDevolucao_somaDespAcessoriasBaseIcmsDevolucao = getValorLinha(linha);
                }
                if (linha.startsWith("cidade_padrao")) {
                    nfse_cidadePadrao = getValorLinha(linha);
                }
                if (linha.startsWith("tentativas_envio")) {
                    nfse_tentativasEnvio = getValorLinha(linha);
                }
                if (linha.startsWith("tempo_envio")) {
                    nfse_tempo = getValorLinha(linha);
                }
                if (linha.startsWith("impressora_os")) {
                    os_selecionaImpressoraImpressaoOs = getValorLinha(linha);
                }
                if (linha.startsWith("peso")) {
                    pedido_utilizaPesoItemPedido = getValorLinha(linha);
                }
                if (linha.startsWith("posIniCodProd")) {
                    posicaoInicialCodigoProduto = getValorLinha(linha);
                }
                if (linha.startsWith("posFinCodProd")) {
                    posicaoFinalCodigoProduto = getValorLinha(linha);
                }
                if (linha.startsWith("posIniValPes")) {
                    posicaoInicialValorOuPeso = getValorLinha(linha);
                }
                if (linha.startsWith("posFinValPes")) {
                    posicaoFinalValorOuPeso = getValorLinha(linha);
                }
                if (linha.startsWith("numero_vias")) {
                    relatorioRecebimentoPrestacoes_numeroVias = getValorLinha(linha);
                }
                if (linha.startsWith("sem_preview")) {
                    relatorioRecebimentoPrestacoes_semPreview = getValorLinha(linha);
                }
                if (linha.startsWith("impressora_padrao")) {
                    relatorioRecebimentoPrestacoes_impressoraPadrao = getValorStringLinha(linha);
                }
            }
        }
    }

    /**
     * Takes the text between the first and second '=', so numero_vias=2 gives 2. A line with no
     * '=' splits into one element, so index 1 throws ArrayIndexOutOfBoundsException. Non-numeric
     * or space-padded text makes parseInt throw NumberFormatException. Either exception aborts the
     * load, and fields already read keep their new values.
     */
    private int getValorLinha(String linha) {
        return Integer.parseInt(linha.split("=")[1]);
    }

    /**
     * Returns an empty string when nothing follows the '=', because split drops trailing empty
     * strings and impressora_padrao= yields one element. For impressora_padrao=a=b the result is
     * a, since only the second element is kept.
     */
    private String getValorStringLinha(String linha) {
        return linha.split("=").length > 1 ? linha.split("=")[1] : "";
    }

    /**
     * FileWriter creates or truncates the file, so every key is rewritten from the fields rather
     * than merged with the existing content.
     */
    public void salvarArquivo() throws IOException {
        try (FileWriter fw = new FileWriter(arquivo)) {
            fw.write(getStringArquivo());
        }
    }

    /**
     * The line order of the text block defines the saved layout. Each %d or %s placeholder takes
     * the next argument in order, so adding a key means editing the template and the argument list
     * together.
     */
    private String getStringArquivo() {
        return """
               [nfe]
               soma_desp_devolucao=%d
               [nfse]
               cidade_padrao=%d
               tentativas_envio=%d
               tempo_envio=%d
               [OS]
               impressora_os=%d
               [pedido]
               peso=%d
               [posicao]
               posIniCodProd=%d
               posFinCodProd=%d
               posIniValPes=%d
               posFinValPes=%d
               [relatorio]
               numero_vias=%d
               sem_preview=%d
               impressora_padrao=%s
               """.formatted(
                notaDevolucao_somaDespAcessoriasBaseIcmsDevolucao,
                nfse_cidadePadrao,
                nfse_tentativasEnvio,
                nfse_tempo,
                os_selecionaImpressoraImpressaoOs,
                pedido_utilizaPesoItemPedido,
                posicaoInicialCodigoProduto,
                posicaoFinalCodigoProduto,
                posicaoInicialValorOuPeso,
                posicaoFinalValorOuPeso,
                relatorioRecebimentoPrestacoes_numeroVias,
                relatorioRecebimentoPrestacoes_semPreview,
                relatorioRecebimentoPrestacoes_impressoraPadrao);
    }

    @Override
    public String toString() {
        return "ConfiguracaoNFeIni{" + "nfse_cidadePadrao=" + nfse_cidadePadrao + ", nfse_tentativasEnvio=" + nfse_tentativasEnvio + ", nfse_tempo=" + nfse_tempo + ", notaDevolucao_somaDespAcessoriasBaseIcmsDevolucao=" + notaDevolucao_somaDespAcessoriasBaseIcmsDevolucao + ", os_selecionaImpressoraImpressaoOs=" + os_selecionaImpressoraImpressaoOs + ", pedido_utilizaPesoItemPedido=" + pedido_utilizaPesoItemPedido + ", posicaoInicialCodigoProduto=" + posicaoInicialCodigoProduto + ", posicaoFinalCodigoProduto=" + posicaoFinalCodigoProduto + ", posicaoInicialValorOuPeso=" + posicaoInicialValorOuPeso + ", posicaoFinalValorOuPeso=" + posicaoFinalValorOuPeso + ", relatorioRecebimentoPrestacoes_numeroVias=" + relatorioRecebimentoPrestacoes_numeroVias + ", relatorioRecebimentoPrestacoes_semPreview=" + relatorioRecebimentoPrestacoes_semPreview + ", relatorioRecebimentoPrestacoes_impressoraPadrao=" + relatorioRecebimentoPrestacoes_impressoraPadrao + ", arquivo=" + arquivo + '}';
    }
}
