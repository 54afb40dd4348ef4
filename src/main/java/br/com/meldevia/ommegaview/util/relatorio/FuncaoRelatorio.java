/*
 * Fills JasperReports reports from the reports directory, preferring a precompiled .jasper file
 * and otherwise compiling the .jrxml, with rows from a database connection, an XML document or a
 * given data source. Static entry points build an instance, sometimes on a thread behind a waiting
 * screen, and store it in a shared static field. They then show it in a JavaFX viewer, render its
 * first page to an image, or save that image as PNG. Instance methods send the filled JasperPrint
 * to a PDF file, the viewer or a printer. In contingency mode a second fill of the same report is
 * kept, and its "VIA CONSUMIDOR" texts are rewritten before it is printed or appended as an extra
 * copy.
 */
package br.com.meldevia.ommegaview.util.relatorio;

import br.com.meldevia.dirpath.DirPath;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.ConexaoAuxiliar;
import br.com.meldevia.noquery.config.ConfigConexao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.ExecutaMetodoThreadController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;

import com.github.gbfragoso.JasperViewerFX;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import javax.imageio.ImageIO;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRXmlDataSource;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.export.Exporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimplePrintServiceExporterConfiguration;

public class FuncaoRelatorio {

    /**
     * Holds the instance built by the latest static entry point. Each entry point assigns it and
     * then reads it back, so it reflects only the most recent call.
     */
    private static FuncaoRelatorio funcaoRelatorio;
    /**
     * Overwritten by every constructor and static entry point. The viewer's CONTROL key handler
     * shows it, so it names the last report built, which need not be the one on screen.
     */
    private static String nomeRelatorio;
    /**
     * Directory prefix shared by both report paths, joined to the report name with File.separator.
     */
    public final String caminho = DirPath.RELATORIOS.getCaminhoAbsoluto();
    private final String path_jrxml;
    private final String path_jasper;
    private JasperPrint jasperPrint;
    /**
     * Second, independent fill of the same report, set only by the database constructor when
     * contingency is requested. It stays null otherwise, so it is touched only under
     * contingenciaNfce.
     */
    private JasperPrint jasperPrintNfceContingencia;
    /**
     * Set to true only through the four-argument database constructor.
     */
    private boolean contingenciaNfce = false;
    private final ConexaoAuxiliar conexaoAuxiliar;

    /**
     * Builds funcaoRelatorio in the thread run behind the "Aguarde" screen and, once that screen
     * closes, throws here the error the build threw there.
     */
    private static void criarEsperando(Stage p_stage, Supplier<FuncaoRelatorio> criar) {
        ExecutaMetodoThreadController executaMetodoThreadController = Controller.setTela(ExecutaMetodoThreadController.class, p_stage, false);
        // A one-slot array lets the lambda hand its error back, because a lambda cannot assign a
        // local variable.
        RuntimeException[] erro = new RuntimeException[1];
        executaMetodoThreadController.setMetodo(() -> {
            try {
                funcaoRelatorio = criar.get();
            } catch (RuntimeException ex) {
                erro[0] = ex;
            }
        }, "Aguarde");
        executaMetodoThreadController.showAndWait();
        // Only RuntimeException is captured, which covers what Supplier.get can throw.
        if (erro[0] != null) {
            throw erro[0];
        }
    }

    /**
     * Modal
     * Usado para gerar relatórios, ESSA É UMA FORMA REDUZIDA e NÃO OFICIAL DE CRIAR RELÁTORIOS.
     * <p>Esse método cria um thread para execução de geração do relatório, assim enquanto ele está de preparação <br> Uma tela de
     * "<i>Aguarde</i>" é mostrada para evitar que o usúario clique em telas da aplicação enquanto o relatório não for totalmente criado
     *
     * @param p_stage stage para o fechamento da tela de "Aguarde" acabe de ser exibida.
     * @param relatoio nome do relatório que será criado
     * @param parametros parâmetros utilizados para montar o relatório
     *
     */
    public static void visualizarPDF(Stage p_stage, String relatoio, Map<String, Object> parametros) {
        nomeRelatorio = relatoio;
        // Start time in milliseconds; the elapsed time is printed to standard output after the
        // viewer call.
        long longao = System.currentTimeMillis();
        try {
            // The report is built inside the thread run behind the "Aguarde" screen. showAndWait
            // blocks until that screen closes, and only then is funcaoRelatorio read. If the build
            // throws, its error is passed on here.
            criarEsperando(p_stage, () -> new FuncaoRelatorio(relatoio, parametros, p_stage));

            // The instance method only queues the viewer on the FX thread and returns, so the
            // printed time covers building and queuing, not display.
            funcaoRelatorio.visualizarPDF();
            System.out.println(System.currentTimeMillis() - longao);
        } catch (Exception ex) {
            // Any failure ends up here as an error message, including the constructor's
            // IllegalArgumentException for a missing report or a report with no pages.
            MensagemConfirmacaoController.criar(p_stage)
                    .showAndWait(TipoMensagem.ERRO_GERAR_RELATORIO, ex);
        }
    }

    /**
     * Modal
     * Usado para gerar relatórios de etiquetas ou algo mais peculiar em sua formatação
     *
     * @param p_stage stage para o fechamento da tela de "Aguarde" acabe de ser exibida.
     * @param relatorio nome do relatório que será criado
     * @param parametros parâmetros utilizados para montar o relatório
     *
     */
    public static void visualizarEtiquetas(Stage p_stage, String relatorio, Map<String, Object> parametros) {
        nomeRelatorio = relatorio;
        try {
            // Uses the constructor whose first argument is a boolean. It fills through the shared
            // Conexao connection instead of a new ConexaoAuxiliar and leaves that connection open.
            criarEsperando(p_stage, () -> new FuncaoRelatorio(true, relatorio, parametros, p_stage));
            funcaoRelatorio.visualizarPDF();
        } catch (Exception ex) {
            // The error is shown without a TipoMensagem type.
            MensagemConfirmacaoController.criar(p_stage).showAndWait(ex);
        }
    }

    /**
     * Usado para gerar uma imagem de um relatório criado atraves do caminho e nome do relatório, onde possuia diversas extensões ele priorisa
     * nessa ordem
     * <ul>
     * <li>Porém olhará se existe algum .jasper correspondente ao parâmetro "relatorio" dado, passará a utilizar o .jasper no lugar
     * <li>Se um .jasper não existir, o arquivo .jrxml será compilado e transformado em um JasperPrint
     * </ul>
     *
     * @param p_stage
     * @param relatorio nome do relatório que será utilizado
     * @param parametros parâmetros para montagem do relatório jasper
     */
    public static BufferedImage retornarPng(Stage p_stage, String relatorio, Map<String, Object> parametros) {
        nomeRelatorio = relatorio;

        try {
            // Built on the caller's thread with no waiting screen. A RuntimeException from the
            // constructor is not caught by the JRException handler below and propagates to the
            // caller.
            funcaoRelatorio = new FuncaoRelatorio(relatorio, parametros, p_stage);
            // Page index 0 at zoom 1.0, so only the first page is rendered, at the page's own
            // width and height.
            Image image = JasperPrintManager.printPageToImage(funcaoRelatorio.jasperPrint, 0, 1.0f);
            BufferedImage bufferedImage = new BufferedImage(funcaoRelatorio.jasperPrint.getPageWidth(), funcaoRelatorio.jasperPrint.getPageHeight(), BufferedImage.TYPE_INT_RGB);
            bufferedImage.getGraphics().drawImage(image, 0, 0, null);
            return bufferedImage;
        } catch (JRException ex) {
            MensagemConfirmacaoController.criar(p_stage).showAndWait(ex);
            // On failure a 1x1 image is returned, which lets salvarPng keep running.
            return new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        }
    }

    /**
     * Writes or overwrites a PNG file at caminho_imagem. Only an IOException from writing is shown
     * here.
     */
    public static void salvarPng(Stage p_stage, String relatorio, Map<String, Object> parametros, String caminho_imagem) {
        try {
            File outputfile = new File(caminho_imagem);
            ImageIO.write(retornarPng(p_stage, relatorio, parametros), "png", outputfile);
        } catch (IOException ex) {
            MensagemConfirmacaoController.criar(p_stage).showAndWait("Erro ao salvar arquivo .png", ex);
        }
    }

    /**
     * Copies pixels one by one, column by column. BufferedImage.getRGB returns ARGB in the default
     * color model, which matches what setArgb expects.
     */
    public static javafx.scene.image.Image converterAwtImageParaJavaFxImage(BufferedImage image) {
        WritableImage wr = null;
        // For a null input wr stays null, so the ImageView holds no image and null is returned.
        if (image != null) {
            wr = new WritableImage(image.getWidth(), image.getHeight());
            PixelWriter pw = wr.getPixelWriter();

            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    pw.setArgb(x, y, image.getRGB(x, y));
                }
            }
        }

        return new ImageView(wr).getImage();
    }

    /*
    ==================================== CONSTRUTORES ==============================
     */
    public FuncaoRelatorio(String relatorio, Map<String, Object> parametros, Stage p_stage) {
        // Database fill with contingency off.
        this(relatorio, parametros, p_stage, false);
    }

    public FuncaoRelatorio(String relatorio, Map<String, Object> parametros, Stage p_stage, boolean contigenciaNfce) {
        nomeRelatorio = relatorio;
        // Opens a fresh connection per instance, using the configured server, port, user, password
        // and database.
        conexaoAuxiliar = new ConexaoAuxiliar(ConfigConexao.SERVIDOR.get(), ConfigConexao.PORTA.get(), ConfigConexao.USUARIO.get(), ConfigConexao.SENHA.get(), ConfigConexao.BANCO.get());

        // Any ".jasper" or ".jrxml" text is removed before ".jasper" is appended. For example,
        // "vendas.jrxml" gives .../vendas.jasper and .../vendas.jrxml, "vendas" gives
        // .../vendas.jasper and .../vendas.jrxml, and "vendas.jasper" gives .../vendas.jasper and
        // .../vendas.jasper.jrxml.
        path_jasper = caminho + File.separator + relatorio.replace(".jasper", "").replace(".jrxml", "") + ".jasper";

        if (!relatorio.endsWith(".jrxml")) {
            path_jrxml = caminho + File.separator + relatorio + ".jrxml";
        } else {
            path_jrxml = caminho + File.separator + relatorio;
        }

        OmmegaLog.debug(path_jasper);

        this.contingenciaNfce = contigenciaNfce;
        System.out.println("É CONTINGENCIA? : " + contigenciaNfce);
        try {
            conexaoAuxiliar.conectar();
            // A .jasper file wins when both files exist. The .jrxml is compiled in memory on every
            // call and no .jasper file is written.
            if (new File(path_jasper).exists()) {
                jasperPrint = JasperFillManager.fillReport(path_jasper, parametros, conexaoAuxiliar.getConnection());
                if (contigenciaNfce) {
                    // A second fill with the same parameters and connection produces separate page
                    // objects, so rewriting its texts later leaves jasperPrint unchanged.
                    this.jasperPrintNfceContingencia = JasperFillManager.fillReport(path_jasper, parametros, conexaoAuxiliar.getConnection());
                }
            } else if (new File(path_jrxml).exists()) {
                JasperReport report = JasperCompileManager.compileReport(path_jrxml);
                jasperPrint = JasperFillManager.fillReport(report, parametros, conexaoAuxiliar.getConnection());
                if (contigenciaNfce) {
                    this.jasperPrintNfceContingencia = JasperFillManager.fillReport(report, parametros, conexaoAuxiliar.getConnection());
                }
            } else {
                // A missing report is logged and rejected, so jasperPrint is not left null.
                OmmegaLog.debug("Relatório não encontrado: '" + relatorio);
                throw new IllegalArgumentException("Relatório não encontrado: '" + relatorio + "'.");
            }

            if (jasperPrint != null) {
                // A report that filled zero pages is rejected here, so callers never get an
                // instance with nothing to show or print.
                if (jasperPrint.getPages().size() <= 0) {
                    throw new IllegalArgumentException("Nenhum dado disponível para imprimir. Relatório: " + jasperPrint.getName());
                }
            }

        } catch (IllegalArgumentException ex) {
            // Rewrapped keeping only the message, which is what the error screen displays.
            throw new IllegalArgumentException(ex.getMessage());
        } catch (JRException | NoQueryException ex) {
            // Report and connection errors keep their cause. Any other exception keeps only its
            // message.
            throw new RuntimeException(ex);
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage());
        } finally {
            try {
                // Runs on success and on failure. The filled JasperPrint no longer needs the
                // connection. An exception thrown here replaces any exception already in flight.
                conexaoAuxiliar.desconectar();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Fills from an XML document instead of the database. The ConexaoAuxiliar is created but never
     * connected in this constructor.
     */
    public FuncaoRelatorio(String relatorio, String xmlParametro, Stage p_stage) {
        nomeRelatorio = relatorio;
        conexaoAuxiliar = new ConexaoAuxiliar(ConfigConexao.SERVIDOR.get(), ConfigConexao.PORTA.get(), ConfigConexao.USUARIO.get(), ConfigConexao.SENHA.get(), ConfigConexao.BANCO.get());
        path_jasper = caminho + File.separator + relatorio.replace(".jasper", "").replace(".jrxml", "") + ".jasper";

        if (!relatorio.endsWith(".jrxml")) {
            path_jrxml = caminho + File.separator + relatorio + ".jrxml";
        } else {
            path_jrxml = caminho + File.separator + relatorio;
        }

        OmmegaLog.debug(path_jasper);
        
        try {
            // The string is encoded as UTF-8. The select expression makes one data-source record
            // per det node under nfeProc/NFe/infNFe.
            InputStream stream = new ByteArrayInputStream(xmlParametro.getBytes(StandardCharsets.UTF_8));
            JRXmlDataSource xml = new JRXmlDataSource(stream, "/nfeProc/NFe/infNFe/det");
            // The report receives only this one-entry map as its parameters.
            Map<String, Object> mapa = new HashMap<>();
            mapa.put("logo_devok.png", "C:/Repo/Data/imagens");
            if (new File(path_jasper).exists()) {
                jasperPrint = JasperFillManager.fillReport(path_jasper, mapa, xml);
            } else if (new File(path_jrxml).exists()) {
                JasperReport report = JasperCompileManager.compileReport(path_jrxml);
                jasperPrint = JasperFillManager.fillReport(report, mapa, xml);
            } else {
                // This exception is not caught by the JRException handler and reaches the caller
                // directly. This constructor has no zero-page check.
                throw new IllegalArgumentException("Relatório não encontrado: '" + relatorio + "'.");
            }
        } catch (JRException e) {
            // A JRException is printed and passed on to the caller.
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }

    /**
     * Contingency is always off. The fill uses the static Conexao connection, which is opened here
     * and not closed.
     */
    public FuncaoRelatorio(boolean quaseInutil, String relatorio, Map<String, Object> parametros, Stage p_stage) {
        nomeRelatorio = relatorio;
        conexaoAuxiliar = new ConexaoAuxiliar(ConfigConexao.SERVIDOR.get(), ConfigConexao.PORTA.get(), ConfigConexao.USUARIO.get(), ConfigConexao.SENHA.get(), ConfigConexao.BANCO.get());

        path_jasper = caminho + File.separator + relatorio.replace(".jasper", "").replace(".jrxml", "") + ".jasper";

        if (!relatorio.endsWith(".jrxml")) {
            path_jrxml = caminho + File.separator + relatorio + ".jrxml";
        } else {
            path_jrxml = caminho + File.separator + relatorio;
        }

        OmmegaLog.debug(path_jasper);

        this.contingenciaNfce = false;
        try {
            Conexao.conectar();

            if (new File(path_jasper).exists()) {
                jasperPrint = JasperFillManager.fillReport(path_jasper, parametros, Conexao.getConnection());
            } else if (new File(path_jrxml).exists()) {
                JasperReport report = JasperCompileManager.compileReport(path_jrxml);
                jasperPrint = JasperFillManager.fillReport(report, parametros, Conexao.getConnection());
            } else {
                throw new IllegalArgumentException("Relatório não encontrado: '" + relatorio + "'.");
            }
        } catch (NoQueryException | IllegalArgumentException | JRException ex) {
            // All three exceptions are wrapped with their cause, so a missing report reaches
            // callers as a RuntimeException whose cause is the IllegalArgumentException.
            throw new RuntimeException(ex);
        }

    }

    /**
     * Utilize esse construtor para fins de CRIAR relatório, ele não irá mostrar a tela com o arquivo, apenas irá retornar o JasperPrint para
     * outra função
     *
     * @param relatorio
     * @param paramentros
     * @param dataSource
     */
    public FuncaoRelatorio(String relatorio, Map<String, Object> paramentros, Stage p_stage, JRDataSource dataSource) {
        nomeRelatorio = relatorio;
        conexaoAuxiliar = new ConexaoAuxiliar(ConfigConexao.SERVIDOR.get(), ConfigConexao.PORTA.get(), ConfigConexao.USUARIO.get(), ConfigConexao.SENHA.get(), ConfigConexao.BANCO.get());

        // The extensions are appended unconditionally, so relatorio must be given without one. For
        // example, "x.jrxml" would look for x.jrxml.jrxml.
        path_jrxml = caminho + File.separator + relatorio + ".jrxml";
        path_jasper = caminho + File.separator + relatorio + ".jasper";

        try {
            conexaoAuxiliar.conectar();
            // When no .jasper file exists, the .jrxml is compiled without checking it first, so a
            // missing file shows up as compileReport's failure, rethrown with its message only.
            if (new File(path_jasper).exists()) {
                // The supplied dataSource is used both with a precompiled .jasper file and when
                // compiling from .jrxml.
                jasperPrint = JasperFillManager.fillReport(path_jasper, paramentros, dataSource);
            } else {
                JasperReport report = JasperCompileManager.compileReport(path_jrxml);
                jasperPrint = JasperFillManager.fillReport(report, paramentros, dataSource);
            }
        } catch (JRException | NoQueryException ex) {
            throw new RuntimeException(ex.getMessage());
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage());
        } finally {
            try {
                conexaoAuxiliar.desconectar();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * ===================================== FUNCOES ================================================
     */
    public void criarPDF(String caminhoSaida) throws JRException {
        // Exports only jasperPrint. The contingency copy is included only if visualizarPDF has
        // already appended its pages.
        JasperExportManager.exportReportToPdfFile(jasperPrint, caminhoSaida);
    }

    @Deprecated
    public void visualizarPDF() {
        // The rewritten contingency pages are appended to jasperPrint itself, so the viewer, and
        // any later PDF export, shows both copies. Each call appends them again.
        if (contingenciaNfce) {
            modificaViaEstabelecimento();
            for (JRPrintPage pagina : jasperPrintNfceContingencia.getPages()) {
                jasperPrint.addPage(pagina);
            }
        }

        // The viewer is built on the FX application thread, and this method returns before the
        // window appears.
        Platform.runLater(() -> {
            JasperViewerFX jasperViewerFX = new JasperViewerFX();

            // Key filter on the dialog pane. Releasing CONTROL shows the static report name, and
            // ESCAPE closes the viewer.
            jasperViewerFX.getDialogPane().addEventFilter(KeyEvent.KEY_RELEASED, event -> {
                if (event.getCode() == KeyCode.CONTROL) {
                    MensagemConfirmacaoController.criar(null).showAndWait(nomeRelatorio);
                }

                if (event.getCode() == KeyCode.ESCAPE) {
                    jasperViewerFX.close();
                }
            });

            // If jasperPrint is null nothing is shown. Zero pages gives a message instead of the
            // viewer.
            if (jasperPrint != null) {
                if (jasperPrint.getPages().size() > 0) {
                    jasperViewerFX.viewReport(jasperPrint.getName(), jasperPrint);
                } else {
                    MensagemConfirmacaoController.criar(null).showAndWait("Nenhum dado disponível para imprimir.");
                }
            }
        });
    }

    /**
     * Função para imprimir o relatório atual
     *
     * @param nomeImpressora nome da impressora física; se nulo ou vazio, usa a impressora padrão
     */
    public void imprime(String nomeImpressora) {
        // A null or blank printer name falls back to the default printer.
        if (nomeImpressora != null) {
            if (!nomeImpressora.trim().isEmpty()) {

                PrintService serviceFound = null;
                PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
                for (PrintService service : services) {
                    // Both names are trimmed and compared with exact case. The first match wins.
                    if (service.getName().trim().equals(nomeImpressora.trim())) {
                        serviceFound = service;
                        break;
                    }
                }

                if (serviceFound == null) {
                    // The user is told the name was not found before the report goes to the
                    // default printer.
                    MensagemConfirmacaoController.criar(null).showAndWait("Nenhum impressora encontrada com o nome '" + nomeImpressora + "'\nO relatório será impresso na impressora padrão '" + PrintServiceLookup.lookupDefaultPrintService().getName() + "'.");
                    imprimeImpressoraPadrao();
                } else {
                    Exporter exporter = new JRPrintServiceExporter();
                    exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
                    SimplePrintServiceExporterConfiguration configuration = new SimplePrintServiceExporterConfiguration();
                    configuration.setPrintService(serviceFound);
                    // Both dialogs are off, so the job goes straight to the chosen printer.
                    configuration.setDisplayPageDialog(Boolean.FALSE);
                    configuration.setDisplayPrintDialog(Boolean.FALSE);
                    exporter.setConfiguration(configuration);

                    try {
                        exporter.exportReport();

                        // The same exporter is reused with the contingency print as its new input,
                        // after a one-second pause and the text rewrite, so the second copy prints
                        // as a separate job.
                        if (contingenciaNfce) {
                            Thread.sleep(1000);
                            modificaViaEstabelecimento();
                            exporter.setExporterInput(new SimpleExporterInput(jasperPrintNfceContingencia));
                            exporter.exportReport();
                        }
                    } catch (JRException | InterruptedException ex) {
                        // The error is not shown when the print service of a new PrinterJob has
                        // this specific name.
                        if (!PrinterJob.getPrinterJob().getPrintService().getName().equals("Microsoft Print to PDF")) {
                            MensagemConfirmacaoController.criar(null).showAndWait("Erro ao imprimir na impressora específica.", ex);
                        }
                    }
                }
            } else {
                imprimeImpressoraPadrao();
            }
        } else {
            imprimeImpressoraPadrao();
        }
    }

    /**
     * Função para imprimir o relatório atual na impressora padrão
     */
    public void imprimeImpressoraPadrao() {
        try {
            // false means no print dialog is shown.
            JasperPrintManager.printReport(jasperPrint, false);

            if (contingenciaNfce) {
                // One-second pause between the two jobs, then the text rewrite, before the
                // contingency copy prints.
                Thread.sleep(1000);
                modificaViaEstabelecimento();
                JasperPrintManager.printReport(jasperPrintNfceContingencia, false);
            }
        } catch (JRException | InterruptedException ex) {
            if (!PrinterJob.getPrinterJob().getPrintService().getName().equals("Microsoft Print to PDF")) {
                MensagemConfirmacaoController.criar(null).showAndWait("Erro ao imprimir na impressora padrão.", ex);
            }
        }
    }

    /**
     * Only elements placed directly on each page are checked; contents of frames are not visited.
     * A text matches if its value equals "VIA CONSUMIDOR", ignoring case. After the first rewrite
     * the new text no longer matches, so later calls change nothing.
     */
    private void modificaViaEstabelecimento() {
        List<JRPrintPage> paginas = jasperPrintNfceContingencia.getPages();
        for (JRPrintPage pagina : paginas) {
            List<JRPrintElement> elements = pagina.getElements();

            for (JRPrintElement element : elements) {
                if (element instanceof JRPrintText) {
                    JRPrintText jpt = (JRPrintText) element;

                    // Elements with a null value are skipped. setText changes the text that is
                    // rendered for the element.
                    if (jpt.getValue() != null) {
                        if (jpt.getValue().toString().equalsIgnoreCase("VIA CONSUMIDOR")) {
                            jpt.setText("Via Estabelecimento");
                        }
                    }
                }
            }
        }
    }

}
