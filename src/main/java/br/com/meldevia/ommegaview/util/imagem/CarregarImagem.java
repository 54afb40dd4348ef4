/*
 * Loads JavaFX images from files in the image folder and keeps each one in a map keyed by its
 * descriptor, so later requests can reuse it. getImage and getImagemFundo look in the map first
 * and fall back to getImageForce, which builds the path, reads the file and stores the result,
 * replacing any earlier entry. One shared instance is handed out by getInstance.
 */
package br.com.meldevia.ommegaview.util.imagem;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class CarregarImagem {

	private static CarregarImagem INSTANCE;
	private final Map<ImagemCarregavel, Image> imagensCarregadas;

	public static synchronized CarregarImagem getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new CarregarImagem();
		}
		return INSTANCE;
	}

	private CarregarImagem() {
		imagensCarregadas = new HashMap<>();
	}

	public Image getImageForce(ImagemCarregavel imagem) {
		return getImageForce(imagem, 0, 0);
	}

	public Image getImageForce(ImagemCarregavel imagem, double width, double height) {
		Image aux;
		// The path is the folder, a separator, the lowercased name, a dot and the type, so LOGO
		// with type png becomes logo.png in that folder.
		String caminho = ImagemCarregavel.CAMINHO + File.separator + imagem.getNome().toLowerCase() + "."
				+ imagem.getTipo();
		if (!new File(caminho).exists()) {
			System.err.println("Imagem nao encontrada:\t" + caminho);
			// Nothing is cached for a missing file, so every later request checks the disk again
			// and gets null again.
			return null;
		} else {
			caminho = "file:///" + new File(caminho).getAbsolutePath().replace("\\", "/");
		}
		// The image is scaled only when both sizes are nonzero, and then without keeping its ratio
		// or smoothing.
		if (width != 0 && height != 0) {
			aux = new Image(caminho, width, height, false, false);
		} else {
			aux = new Image(caminho);
		}
		imagensCarregadas.put(imagem, aux);
		return imagensCarregadas.get(imagem);
	}

	public Image getImagemFundo(ImagemCarregavel imagem) {
		Image aux = imagensCarregadas.get(imagem);
		return aux == null ? getImageForce(imagem, 1920, 1080) : aux;
	}

	public Image getImage(ImagemCarregavel imagem) {
		Image aux = imagensCarregadas.get(imagem);
		return aux == null ? getImageForce(imagem) : aux;
	}

	public ImageView getImageView(ImagemCarregavel icone) {
		ImageView imageView = new ImageView(getImage(icone));
		imageView.setFitHeight(50);
		imageView.setFitWidth(50);
		return imageView;
	}

}
