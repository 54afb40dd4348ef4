// Stand-in for the maker's dirpath library (not served by any registry): written from this project's callers.
package br.com.meldevia.dirpath;

import java.io.File;

/**
 * Every folder and file of the program, under the data folder: system property "ommega.dados",
 * default the folder the program starts in. Folders are created the first time they are asked for.
 */
public enum DirPath {
    ARQUIVOS("arquivos", true),
    ATIVADOR_EXE("ativador/Ativador.exe", false),
    CEST("tabelas/cest.txt", false),
    CFOP("tabelas/cfop.txt", false),
    CONFIG_JSON("config.json", false),
    DEVOK_NFE("devok_nfe.ini", false),
    ENQUADRAMENTO_IPI("tabelas/enquadramento_ipi.txt", false),
    ESTADOS("estados", true),
    IMAGENS("imagens", true),
    LOGS("logs", true),
    NFCE("nfce", true),
    NFE_INI("NFe.ini", false),
    IPI("tabelas/ipi.txt", false),
    PIS("tabelas/pis.txt", false),
    RELATORIOS("relatorios", true),
    TB_NOTA_CONSUMIDOR("temas/tb_nota_consumidor.css", false),
    TEMAS("temas", true),
    TROLL_CNX("troll.cnx", false),
    TROLL_IMAGEM("imagens/produtos", true);

    public static final String PROPRIEDADE_DADOS = "ommega.dados";

    private final String relativo;
    private final boolean pasta;

    DirPath(String relativo, boolean pasta) {
        this.relativo = relativo;
        this.pasta = pasta;
    }

    public static File getDados() {
        return new File(System.getProperty(PROPRIEDADE_DADOS, System.getProperty("user.dir"))).getAbsoluteFile();
    }

    public File getArquivo() {
        File arquivo = new File(getDados(), relativo.replace('/', File.separatorChar));
        File pastaCriar = pasta ? arquivo : arquivo.getParentFile();
        if (pastaCriar != null && !pastaCriar.exists()) {
            pastaCriar.mkdirs();
        }
        return arquivo;
    }

    public String getCaminhoAbsoluto() {
        return getArquivo().getAbsolutePath();
    }

    /**
     * A folder comes with a trailing separator, so a file name can be appended to it.
     */
    public String getDiretorio() {
        return getCaminhoAbsoluto() + (pasta ? File.separator : "");
    }
}
