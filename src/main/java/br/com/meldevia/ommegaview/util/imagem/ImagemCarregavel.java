/*
 * Describes a loadable image by its file name and extension inside the image folder.
 */
package br.com.meldevia.ommegaview.util.imagem;

import br.com.meldevia.dirpath.DirPath;

public interface ImagemCarregavel {	
	public final static String CAMINHO = DirPath.IMAGENS.getCaminhoAbsoluto();
	public String getNome();		
	public String getTipo();			
}
