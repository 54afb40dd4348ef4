/*
 * Singleton tracking the current theme index among the cor_ files of the themes directory, which
 * are counted once at construction. proximo and anterior step the index with wraparound, getTema
 * turns it into a stylesheet file URI, and salvarTema stores it with the icon setting in
 * configuration.
 */
package br.com.meldevia.ommegaview.util;

import br.com.meldevia.dirpath.DirPath;
import br.com.meldevia.ommegaconfig.Config;
import br.com.meldevia.ommegaconfig.TipoConfig;
import br.com.meldevia.ommegaconfig.TrollCNX;
import br.com.meldevia.ommegaview.util.telaprincipal.botao.BotaoTelaPrincipal;

import java.io.File;

public class Tema {

	private static Tema INSTANCE;
	private int index;
	private int size;

	public static synchronized Tema getInstance() {
        if (INSTANCE == null) { 
            INSTANCE = new Tema();
        }
        return INSTANCE;
    }

    private Tema() {
    	carregaTemas();
    }
    
    public int getIndex() {
		return index;
	} 
    
    public void salvarTema() throws Exception {
    	TrollCNX trollCNX = new TrollCNX().carregarCompleto();
    	Config.set(TipoConfig.TEMA, index);
		Config.set(TipoConfig.MOSTRAR_ICONE, BotaoTelaPrincipal.isMostrarIcone() ? 1 : 0);
		trollCNX.salvar();
    }
    
    /**
     * Wraps past the end: with size 3, index 2 becomes 3, then 0.
     */
    public void proximo() {
    	index ++;
    	if(index >= size)
    		index = 0;
    }
    
    public void anterior() {
    	index --;
    	if(index < 0)
    		index = size - 1;
    }
    
    public void setTema(int index) {
    	this.index = index;
    }
    
    /**
     * Pega o caminho do arquivo
     * @return String
     */
    public String getTema() {
    	// Index 2 gives cor_2.css under the themes directory, returned as a file: URI.
    	String arquivo = DirPath.TEMAS.getDiretorio() + "cor_" + String.valueOf(index) + ".css";
		arquivo = new File(arquivo).toURI().toString();
		return arquivo; 
    }
    
    public int getSize() {
		return size;
	}
    
    private void carregaTemas() {
    	size = 0;
    	File file = new File(DirPath.TEMAS.getDiretorio());
    	// Without the directory, size stays 0 and index is not read from configuration.
    	if (!file.exists()){
    		System.out.println("Não foi possível carregar os temas!");
    		return;
    	}
    	// Counts any entry whose name starts with cor_, whatever its extension.
    	for (String list : file.list()) {
    		if(list.startsWith("cor_"))
    			size++;
		}
    	index = Config.getInt(TipoConfig.TEMA);
    }
     
}
