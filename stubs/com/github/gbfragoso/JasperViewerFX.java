// Stand-in for JasperViewerFX (com.github.gbfragoso, not served by any registry): written from this project's callers.
package com.github.gbfragoso;

import java.awt.image.BufferedImage;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;

/**
 * Dialog that shows the pages of a filled report, one image per page, in a scroll pane.
 */
public class JasperViewerFX extends Dialog<Void> {

    private static final float ZOOM = 1.5f;

    public JasperViewerFX() {
        initModality(Modality.NONE);
        setResizable(true);
        getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
    }

    /**
     * All pages are drawn at once at a fixed zoom, without the print, save, zoom and page controls
     * of the library's viewer.
     */
    public void viewReport(String titulo, JasperPrint jasperPrint) {
        setTitle(titulo);
        VBox paginas = new VBox(10);
        try {
            for (int i = 0; i < jasperPrint.getPages().size(); i++) {
                BufferedImage imagem = (BufferedImage) JasperPrintManager.printPageToImage(jasperPrint, i, ZOOM);
                paginas.getChildren().add(new ImageView(converter(imagem)));
            }
        } catch (JRException ex) {
            throw new RuntimeException(ex);
        }
        ScrollPane scroll = new ScrollPane(paginas);
        scroll.setPrefSize(900, 700);
        getDialogPane().setContent(scroll);
        show();
    }

    private static WritableImage converter(BufferedImage imagem) {
        int largura = imagem.getWidth();
        int altura = imagem.getHeight();
        int[] pixels = imagem.getRGB(0, 0, largura, altura, null, 0, largura);
        WritableImage fx = new WritableImage(largura, altura);
        fx.getPixelWriter().setPixels(0, 0, largura, altura, PixelFormat.getIntArgbInstance(), pixels, 0, largura);
        return fx;
    }
}
