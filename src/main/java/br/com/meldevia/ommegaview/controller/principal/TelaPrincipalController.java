/*
 * Drives the application's main window: it sets the title, keyboard shortcuts, status labels,
 * menu, background image and the movable shortcut buttons, then checks the current company's
 * registration before the window is shown. A search field feeds a context menu of matching
 * screens, and choosing an item opens that screen. The keyboard shortcuts switch button-editing
 * mode, log in again, reload global settings, cycle the theme and reopen the shortcut table, each
 * refreshing the parts of the window it affects. Closing the window offers a backup, then ends the
 * process once the user confirms.
 */
package br.com.meldevia.ommegaview.controller.principal;

import br.com.meldevia.classevenda.funcoes.venda.Classe_Auditoria;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Empresa;
import br.com.meldevia.mkcode.models.Mdl_Col_tcep;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.ControleValor;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Join;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegacontroller.core.Aplicacao;
import br.com.meldevia.ommegacontroller.util.busca.BuscaImplacavel;
import br.com.meldevia.ommegacontroller.util.busca.Telas;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegautil.Verificar;
import br.com.meldevia.ommegautil.funcoes.Funcao;
import br.com.meldevia.ommegaview.controller.AplicacaoController;
import br.com.meldevia.ommegaview.controller.configuracoes.AparenciaController;
import br.com.meldevia.ommegaview.controller.configuracoes.TabelaAtalhoController;
import br.com.meldevia.ommegaview.controller.tabelas.empresa.CadastroEmpresaController;
import br.com.meldevia.ommegaview.controller.vendas.notaspendentes.CorrigeNotasPendentesController;
import br.com.meldevia.ommegaview.core.ComponentesTelaPrincipal;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.core.menu.GerenciadorMenu;
import br.com.meldevia.ommegaview.core.notificacao.Notificacoes;
import br.com.meldevia.ommegaview.util.Tema;
import br.com.meldevia.ommegaview.util.classes.DevokException;
import br.com.meldevia.ommegaview.util.imagem.CarregarImagem;
import br.com.meldevia.ommegaview.util.imagem.ImagemPadrao;
import br.com.meldevia.ommegaview.util.telaprincipal.botao.BotaoTelaPrincipal;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.MovePane;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.geometry.Side;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.WindowEvent;

public class TelaPrincipalController extends Controller {

    @FXML private MenuBar menubar;
    @FXML private MaterialButton btn_sair;
    @FXML private TextField tf_pesquisa;
    @FXML private ImageView iv_pesquisa;
    @FXML private Label lb_pesquisa;
    @FXML private StackPane stackpane;
    @FXML private Label lb_view, lb_usuario, lb_empresa, lb_servidor, lb_base;
    /**
     * Title shown outside button-editing mode, built once in the constructor and reused whenever
     * edit mode is switched off.
     */
    private String tituloOriginal;
    /**
     * Holds the shortcut buttons laid over the stack pane; the shortcut, re-login and reload
     * handlers reload and realign its children.
     */
    private MovePane movePane;
    private ImageView imagemFundo;
    private ImageView imageMarcaDagua;
    /**
     * Single context menu reused by every search; pesquisar empties and refills its items each
     * time.
     */
    private ContextMenu contextMenu = new ContextMenu();
    /**
     * Anonymous subclass so that, after the inherited shortcut-table action runs, the main
     * window's buttons are reloaded and realigned to match the new table.
     */
    private AplicacaoController aplicacao = new AplicacaoController() {
        @Override
        public void chamaTabelaAtalho() {
            super.chamaTabelaAtalho();
            configurarBotoes();
        }
    };
    /**
     * True once UP or DOWN has been released in the search field; Enter then leaves the
     * highlighted menu item to the menu instead of firing the first result. Each new search resets
     * it to false.
     */
    private boolean selecionouItem = false;

    public TelaPrincipalController() {
        try {
            // Puts a dot after the first character of the version string, so a version of "123"
            // gives "Name 1.23". An empty or missing version throws here and the catch falls back
            // to the bare application name.
            tituloOriginal = Aplicacao.getAplicacao().getNome() + " " + Globais.getString(Glo.num_versao).substring(0, 1) + "." + Globais.getString(Glo.num_versao).substring(1, Globais.getString(Glo.num_versao).length());
        } catch (Exception ex) {
            tituloOriginal = Aplicacao.getAplicacao().getNome();
        }
    }

    public AplicacaoController getAplicacao() {
        return aplicacao;
    }

    @Override
    public void init() {
        barra.setPermiteMaximizar(true);
        barra.setMax(true);
        setTitulo(tituloOriginal);

        // Each shortcut is registered with the base controller; Ctrl+A, Ctrl+B, Ctrl+T and Ctrl+F
        // use Control, while re-login and reload use Alt.
        addFunction(this::handleAtalho, new KeyCodeCombination(KeyCode.A, KeyCombination.CONTROL_DOWN));
        addFunction(this::handleEditar, new KeyCodeCombination(KeyCode.B, KeyCombination.CONTROL_DOWN));
        addFunction(this::handleRelogar, new KeyCodeCombination(KeyCode.U, KeyCombination.ALT_DOWN));
        addFunction(this::handleReiniciarSistema, new KeyCodeCombination(KeyCode.R, KeyCombination.ALT_DOWN));
        addFunction(this::handleAlterarTema, new KeyCodeCombination(KeyCode.T, KeyCombination.CONTROL_DOWN));
        addFunction(this::handlePesquisa, new KeyCodeCombination(KeyCode.F, KeyCombination.CONTROL_DOWN));

        addButton(btn_sair, this::close, KeyCode.F12);

        atualizarLabels();

        // Hands the view and company labels to Globais so that it can update them later;
        // atualizarLabels has already given them their first text.
        Globais.iniciaEventoBarraStatusEmpresa(stage, lb_view, lb_empresa);

        configurarMenu();

        // The watermark is fixed at 150 by 100 at 75% opacity; its position is set by the height
        // listener below.
        imageMarcaDagua = CarregarImagem.getInstance().getImageView(ImagemPadrao.IMAGEM_MARCA_DAGUA);
        imageMarcaDagua.setX(0.0);
        imageMarcaDagua.setY(0.0);
        imageMarcaDagua.setFitHeight(100.0);
        imageMarcaDagua.setFitWidth(150.0);
        imageMarcaDagua.setOpacity(0.75);
        imagemFundo = new ImageView();
        setImagemFundo();
        // Background goes in first, so it sits under the watermark and under the movable pane
        // added afterwards.
        stackpane.getChildren().add(new Pane(imagemFundo));
        stackpane.getChildren().add(new Pane(imageMarcaDagua));
        // Only height changes are observed, but the background is stretched to both current width
        // and height. The watermark is pinned to the bottom-left corner: with a pane height of 600
        // its top is at 600 - 100 - 2 = 498.
        stackpane.heightProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            imagemFundo.setFitWidth(stackpane.getWidth());
            imagemFundo.setFitHeight(stackpane.getHeight());
            imageMarcaDagua.setX(1.0);
            imageMarcaDagua.setY(stackpane.getHeight() - imageMarcaDagua.getFitHeight() - 2);
        });

        movePane = new MovePane(5, 5, stackpane);
        try {
            // Passing true is the initial load; every later reload in this class passes false
            // after clearing the existing buttons.
            BotaoTelaPrincipal.carregar(movePane, true);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }

        // Gives focus to the first shortcut button, if any exists, so focus does not start in the
        // search field and trigger its focus handling.
        naoEhUmaGambiarraParaResolverOProblemaDoFocus();
    }

    private void naoEhUmaGambiarraParaResolverOProblemaDoFocus() {
        if (!movePane.getChildren().isEmpty())
            ((BotaoTelaPrincipal) movePane.getChildren().get(0)).requestFocus();
    }

    @Override
    protected void iniciarTextFields() {
        iv_pesquisa.setOnMouseClicked(event -> tf_pesquisa.requestFocus());
        lb_pesquisa.setOnMouseClicked(event -> tf_pesquisa.requestFocus());
        // Leaving the field wipes its text. The search icon and hint label act as a placeholder,
        // shown only while the field has no focus; clicking either one moves focus into the field.
        tf_pesquisa.focusedProperty().addListener((observable, oldValue, newValue) -> {
            boolean focado = (boolean) newValue;
            if (!focado) tf_pesquisa.clear();
            iv_pesquisa.setVisible(!focado);
            lb_pesquisa.setVisible(!focado);
        });
    }

    @Override
    protected void trocarEnterPorTab() {

    }

    //==================================================================================================================

    @Override
    public void iniciarComponentes() {
        // All notifications share one try block, so an exception from one of them skips every
        // notification after it; the error is shown and the search setup still runs.
        try {
            Notificacoes.BACKUP_DIARIO.criar(this);
            Notificacoes.CONTAS_A_PAGAR_FORNECEDORES_NO_DIA.criar(this);
            Notificacoes.CONTAS_A_PAGAR_FORNECEDORES_VENCER.criar(this);
            Notificacoes.CONTAS_A_PAGAR_FORNECEDORES_VENCIDAS.criar(this);
            Notificacoes.CONTAS_A_RECEBER_CLIENTES_NO_DIA.criar(this);
            Notificacoes.CONTAS_A_RECEBER_CLIENTES_VENCER.criar(this);
            Notificacoes.CONTAS_A_RECEBER_CLIENTES_VENCIDAS.criar(this);
            Notificacoes.CONTAS_A_RECEBER_CLIENTES_TOTAL_ONTEM.criar(this);
            Notificacoes.CLIENTES_ANIVERSARIANTES.criar(this);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }

        iniciarCoisasDaPesquisa();
    }

    private void iniciarCoisasDaPesquisa() {
        iv_pesquisa.setImage(CarregarImagem.getInstance().getImage(ImagemPadrao.MENSAGEM_PESQUISA));

        // Once the window first appears, a search for "a" fills and opens the menu under the
        // field, and it is hidden again straight away.
        getStage().addEventHandler(WindowEvent.WINDOW_SHOWN, (WindowEvent event) -> {
            pesquisar("a");

            contextMenu.hide();
        });

        iniciarCoisasDaPesquisaContextMenu();
        iniciarCoisasDaPesquisaTextField();
    }

    private void iniciarCoisasDaPesquisaContextMenu() {
        // Filter on the open menu: Enter with no arrow-key selection fires the first result
        // instead of letting the menu handle it, and Space is consumed so it does nothing.
        contextMenu.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER && !selecionouItem) {
                event.consume();
                if (!contextMenu.getItems().isEmpty())
                    contextMenu.getItems().get(0).fire();
            } else if (event.getCode() == KeyCode.SPACE) {
                event.consume();
            }
        });
    }

    private void iniciarCoisasDaPesquisaTextField() {
        // Keys mapped here never start a search. Arrow, Shift, Tab and Space do nothing, so the
        // caret can move and the menu can be navigated without rebuilding the results. Every
        // unmapped key re-runs the search when released.
        Map<KeyCode, Funcao> teclas = new HashMap<>();
        Funcao semFuncao = () -> {
        };
        teclas.put(KeyCode.UP, () -> selecionouItem = true);
        teclas.put(KeyCode.DOWN, () -> selecionouItem = true);
        teclas.put(KeyCode.RIGHT, semFuncao);
        teclas.put(KeyCode.LEFT, semFuncao);
        teclas.put(KeyCode.SHIFT, semFuncao);
        teclas.put(KeyCode.TAB, semFuncao);
        teclas.put(KeyCode.SPACE, semFuncao);
        // First Escape closes the results menu; a second Escape moves focus to the button pane,
        // and losing focus clears the field.
        teclas.put(KeyCode.ESCAPE, () -> {
            if (contextMenu.isShowing())
                contextMenu.hide();
            else
                movePane.requestFocus();
        });
        // Enter opens the first result unless UP or DOWN was used to pick another item.
        teclas.put(KeyCode.ENTER, () -> {
            if (!contextMenu.getItems().isEmpty() && !selecionouItem)
                contextMenu.getItems().get(0).fire();
        });

        // KEY_RELEASED is used so the text already includes the typed character when the search
        // reads it.
        tf_pesquisa.addEventHandler(KeyEvent.KEY_RELEASED, event -> {
            Funcao funcao = teclas.get(event.getCode());
            if (funcao == null) {
                pesquisar(tf_pesquisa.getText().trim());
            } else {
                funcao.executar();
            }
        });
    }

    private void pesquisar(String pesquisa) {
        // Items and the selection flag are reset before the blank check, so a blank query leaves
        // the menu empty and does not show it again.
        contextMenu.getItems().clear();
        selecionouItem = false;
        if (pesquisa.isBlank()) return;

        List<Telas> telas = BuscaImplacavel.buscar(pesquisa);
        for (Telas tela : telas) {
            MenuItem item = new MenuItem();
            item.setText(tela.getNome());
            // Each item opens its screen by path, then clears the field and returns focus to the
            // first button; a failure to open is reported and leaves the search text in place.
            item.setOnAction(event -> {
                try {
                    setTela(tela.getCaminho()).show();
                    tf_pesquisa.clear();
                    naoEhUmaGambiarraParaResolverOProblemaDoFocus();
                } catch (DevokException ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                }
            });
            contextMenu.getItems().add(item);
        }
        contextMenu.show(tf_pesquisa, Side.BOTTOM, 0, 0);
    }

    //==================================================================================================================

    @Override
    public void setTitulo(String p_titulo) {
        setTituloSimples(p_titulo);
    }

    @Override
    public void show() {
        // The company data check runs before every show, so an incomplete registration can open
        // the company form before the main window appears.
        verificaDadosEmpresa();
        super.show();
    }

    @Override
    public void showAndWait() {
        verificaDadosEmpresa();
        super.showAndWait();
    }

    @Override
    public void close() {
        // In the two NFC-e applications, the pending-notes correction screen runs modally before
        // the exit question.
        if (Aplicacao.getAplicacao().equals(Aplicacao.DEVOK_NFCE) || Aplicacao.getAplicacao().equals(Aplicacao.TROLL_PAF_NFCE)) {
            setTela(CorrigeNotasPendentesController.class, getStage(), false).showAndWait();
        }

        TipoBotao sair = MensagemConfirmacaoController.criar(getStage()).showAndWait("Deseja realizar um backup antes de sair?", TipoBotao.SIM, TipoBotao.NAO, TipoBotao.CANCELAR);
        // A null answer (dialog closed without a button) and CANCELAR both leave the window open;
        // only SIM and NAO go on to exit.
        if (sair != null) {
            switch (sair) {
                case SIM:
                    aplicacao.gerenciadorBackup();
                    sair();
                    break;
                case NAO:
                    sair();
                    break;
                default:
                    OmmegaLog.debug("Cancelado");
                    break;
            }
        }
    }

    private void sair() {
        // A count above 1 means screens other than this one are open, so the user must agree
        // before the process exits; answering NAO keeps everything running.
        if (getContadorTela() > 1) {
            TipoBotao retorno = MensagemConfirmacaoController.criar(getStage()).showAndWait("Há telas abertas. Deseja fechar tudo?", TipoBotao.SIM, TipoBotao.NAO);
            if (Objects.equals(retorno, TipoBotao.SIM)) System.exit(0);
        } else
            System.exit(0);
    }

    private void handleAtalho() {
        // Ignored while the search field has focus, so typing Ctrl+A in the field does not open
        // the shortcut table.
        if (tf_pesquisa.isFocused()) return;

        setTela(TabelaAtalhoController.class, null, null).showAndWait();
        try {
            // Existing buttons are cleared before reloading so the new table's buttons are not
            // added on top of the old ones; positioning and grid alignment run even when loading
            // fails.
            ComponentesTelaPrincipal.getInstance().limpaBotoes();
            BotaoTelaPrincipal.carregar(movePane, false);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        movePane.posicionarNode();
        movePane.alinharGrade();
    }

    @Verificar(todo = "Talvez dê para remover")
    private void handleAparencia() {
        setTela(AparenciaController.class, this.stage, false).showAndWait();

        // Stylesheets are cleared before the current theme is added, so only one theme sheet is
        // active.
        stage.getScene().getStylesheets().clear();
        stage.getScene().getStylesheets().add(Tema.getInstance().getTema());
        try {
            Tema.getInstance().salvarTema();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex.getMessage(), ex);
        }
        setImagemFundo();
        try {
            BotaoTelaPrincipal.carregar(movePane, false);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex.getMessage(), ex);
        }
        movePane.posicionarNode();
        movePane.alinharGrade();
    }

    private void handleEditar() {
        // Toggles drag editing of the buttons. The title marks edit mode, and switching it off
        // saves the new positions.
        movePane.setPermiteEditar(!movePane.permiteEditar());
        if (movePane.permiteEditar()) {
            setTitulo(tituloOriginal + " - Modo de edição de atalhos");
        } else {
            setTitulo(tituloOriginal);
            salvarAtalho();
        }
    }

    private void handleRelogar() {
        // Runs only when this window is the sole open screen. A failed or cancelled login ends the
        // process.
        if (getContadorTela() == 1) {
            LoginController cc = this.<LoginController>setTela(LoginController.class, this.stage, false);
            if (!cc.showAndWaitRetorno()) {
                System.exit(0);
            }
            handleReiniciarSistema();

            setImagemFundo();
            // Old menu entries are cleared before the menu is rebuilt for the new session.
            ComponentesTelaPrincipal.getInstance().limpaMenu();
            configurarMenu();
            configurarBotoes();
        } else MensagemConfirmacaoController.criar(getStage()).showAndWait("As telas precisam estar fechadas.");
    }

    private void configurarBotoes() {
        try {
            ComponentesTelaPrincipal.getInstance().limpaBotoes();
            BotaoTelaPrincipal.carregar(movePane, false);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        movePane.posicionarNode();
        movePane.alinharGrade();
    }

    private void handleReiniciarSistema() {
        try {
            // If resetting the globals fails, the error is shown and nothing is refreshed, so
            // labels, background and buttons keep their old state.
            Globais.reset();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        }
        atualizarLabels();
        setImagemFundo();
        configurarBotoes();
        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.SUCESSO_REINICIAR);
    }

    private void handleAlterarTema() {
        // Moves to the next theme and applies it at once. A failed save is only reported, so the
        // theme stays applied for this session.
        Tema.getInstance().proximo();
        stage.getScene().getStylesheets().clear();
        stage.getScene().getStylesheets().add(Tema.getInstance().getTema());
        try {
            Tema.getInstance().salvarTema();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex.getMessage(), ex);
        }
    }

    private void salvarAtalho() {
        BotaoTelaPrincipal.salvar(movePane);
    }

    private void atualizarLabels() {
        // Each label reads "code - name" from the current globals, for example "3 - NAME" for
        // operator 3.
        lb_usuario.setText(Globais.getInteger(Glo.OPERADOR) + " - " + Globais.getString(Glo.USUARIO));
        lb_servidor.setText(Globais.getString(Glo.SERVIDOR));
        lb_base.setText(Globais.getString(Glo.BANCO));
        lb_view.setText(Globais.getInteger(Glo.GCEMP) + " - " + Globais.getString(Glo.GNEMP));
        lb_empresa.setText(Globais.getInteger(Glo.COD_EMPR) + " - " + Globais.getString(Glo.EMPRESA));
    }

    private void verificaDadosEmpresa() {
        Grupo_Empresa grupoEmpresa = new Grupo_Empresa();
        Classe_Auditoria auditor = new Classe_Auditoria();
        ControleValor controleValor = new ControleValor();
        // Column order matters: the where and join below pick columns by their position in these
        // lists.
        controleValor.addValue(Mdl_Tables.tempresa, Mdl_Col_tempresa.ccidempresa, Mdl_Col_tempresa.s_tem_tipo_empresa, Mdl_Col_tempresa.n_tem_aliquota_simples, Mdl_Col_tempresa.i_tem_tipo_empresa, Mdl_Col_tempresa.s_tem_uf, Mdl_Col_tempresa.ccepempresa, Mdl_Col_tempresa.i_tem_insc_municipal, Mdl_Col_tempresa.ccnpjempresa, Mdl_Col_tempresa.crazempresa, Mdl_Col_tempresa.cinsempresa, Mdl_Col_tempresa.i_tem_tipo_quebra, Mdl_Col_tempresa.i_tem_utiliza_ipi, Mdl_Col_tempresa.i_tem_imposto_emp_pro, Mdl_Col_tempresa.n_tem_perc_aprox_impos, Mdl_Col_tempresa.cbaiempresa, Mdl_Col_tempresa.cendempresa, Mdl_Col_tempresa.s_tem_numero_endereco, Mdl_Col_tempresa.s_tem_mensagem_emp_spn, Mdl_Col_tempresa.i_tem_configura1, Mdl_Col_tempresa.ccodempresa, Mdl_Col_tempresa.cfonempresa);
        controleValor.addValue(Mdl_Tables.tcep, Mdl_Col_tcep.ccodcep, Mdl_Col_tcep.i_tce_codigo_cidade);

        Dao_Select selectEmpresa = new Dao_Select(controleValor.get(0).getNome());
        // column indexes: 19 = ccodempresa, 5 = ccepempresa (tempresa); 0 = ccodcep (tcep)
        selectEmpresa.addWhere(null, controleValor.get(0, 19), Tipo_Operacao.IGUAL, Globais.getInteger(Glo.COD_EMPR));
        // Inner join of tcep on the company's CEP, so a company whose CEP has no tcep row returns
        // no rows and is reported as having no data.
        selectEmpresa.addJoin(Tipo_Join.INNER, controleValor.get(1).getNome(), new Tipo_Condicao[]{null}, new Object[]{controleValor.get(0, 5)}, new Tipo_Operacao[]{Tipo_Operacao.IGUAL}, new Object[]{controleValor.get(1, 0)});
        try {
            // Each result row holds one model per selected table, in the order passed: index 0 is
            // tempresa and index 1 is tcep.
            List<List<Model>> listaSelect = selectEmpresa.select(controleValor.get(0), controleValor.get(1));
            if (listaSelect.size() <= 0) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao verificar empresa.\nNenhum dado retornou da busca na tabela tempresa.");
            } else {
                grupoEmpresa.Codigo = Globais.getInteger(Glo.COD_EMPR);
                grupoEmpresa.Razao_Social = Utilitarios.nullPorVazio(listaSelect.get(0).get(0).get(Mdl_Col_tempresa.crazempresa));
                grupoEmpresa.Endereco = Utilitarios.nullPorVazio(listaSelect.get(0).get(0).get(Mdl_Col_tempresa.cendempresa));
                grupoEmpresa.Numero = Utilitarios.nullPorVazio(listaSelect.get(0).get(0).get(Mdl_Col_tempresa.s_tem_numero_endereco));
                grupoEmpresa.Telefone = Utilitarios.nullPorVazio(listaSelect.get(0).get(0).get(Mdl_Col_tempresa.cfonempresa));
                grupoEmpresa.Nome_Municipio = Utilitarios.nullPorVazio(listaSelect.get(0).get(0).get(Mdl_Col_tempresa.ccidempresa));
                grupoEmpresa.Bairro = Utilitarios.nullPorVazio(listaSelect.get(0).get(0).get(Mdl_Col_tempresa.cbaiempresa));
                grupoEmpresa.UF = Utilitarios.nullPorVazio(listaSelect.get(0).get(0).get(Mdl_Col_tempresa.s_tem_uf));
                grupoEmpresa.CEP = Utilitarios.nullPorVazio(listaSelect.get(0).get(0).get(Mdl_Col_tempresa.ccepempresa));
                // The municipality code comes from the joined tcep model; every other field comes
                // from tempresa.
                grupoEmpresa.Municipio = listaSelect.get(0).get(1).getInteger(Mdl_Col_tcep.i_tce_codigo_cidade);
                grupoEmpresa.IM = Utilitarios.nullPorVazio(listaSelect.get(0).get(0).get(Mdl_Col_tempresa.i_tem_insc_municipal));
                grupoEmpresa.IE = Utilitarios.nullPorVazio(listaSelect.get(0).get(0).get(Mdl_Col_tempresa.cinsempresa));
                grupoEmpresa.CNPJ = Utilitarios.nullPorVazio(listaSelect.get(0).get(0).get(Mdl_Col_tempresa.ccnpjempresa));

                if (!auditor.Audita_Empresa(grupoEmpresa)) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao auditar dados da empresa.\nRetorno: " + auditor.Get_Error_Code() + "\nErro: " + auditor.Get_Error() + "\nFunçao: " + auditor.Get_Error_Function());
                    if (MensagemConfirmacaoController.criar(getStage()).showAndWait("Deseja alterar os dados da empresa?", TipoBotao.SIM, TipoBotao.NAO) == TipoBotao.SIM) {

                        setTela(CadastroEmpresaController.class, this.stage, false).showAndWaitRetorno(Globais.getInteger(Glo.COD_EMPR));

                        // Checks again after editing, so the audit–edit cycle repeats until the
                        // data passes or the user answers NAO.
                        verificaDadosEmpresa();
                    }
                }
            }
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    private void setImagemFundo() {
        // A custom background takes priority; the image chosen by application and business branch
        // is used only when none is loaded.
        Image imagemCarregada = CarregarImagem.getInstance().getImagemFundo(ImagemPadrao.FUNDO_PERSONALIZADO);
        if (imagemCarregada == null)
            imagemCarregada = getImagemRamo();

        imagemFundo.setImage(imagemCarregada);
    }

    private void configurarMenu() {
        menubar.getMenus().clear();
        GerenciadorMenu.createMenu(this, menubar);
    }

    private Image getImagemRamo() {
        ImagemPadrao padrao;
        switch (Aplicacao.getAplicacao()) {
            case DEVOK_GESTAO:
                // Only DEVOK_GESTAO varies by branch: for example, branch 13 or 14 gives
                // FUNDO_MOVEISELETRO, and any unlisted branch gives FUNDO_PADRAO.
                switch (Globais.getInteger(Glo.ramos)) {
                    case 2:
                    case 12:
                    case 15:
                        padrao = ImagemPadrao.FUNDO_SERVICO;
                        break;
                    case 5:
                        padrao = ImagemPadrao.FUNDO_CONFCALCADOS;
                        break;
                    case 6:
                    case 16:
                        padrao = ImagemPadrao.FUNDO_MERCAPADARIA;
                        break;
                    case 7:
                        padrao = ImagemPadrao.FUNDO_MATERIAL;
                        break;
                    case 8:
                        padrao = ImagemPadrao.FUNDO_OTICA;
                        break;
                    case 9:
                        padrao = ImagemPadrao.FUNDO_FOTO;
                        break;
                    case 10:
                        padrao = ImagemPadrao.FUNDO_AGROPECUARIA;
                        break;
                    case 11:
                        padrao = ImagemPadrao.FUNDO_AUTOPECA;
                        break;
                    case 13:
                    case 14:
                        padrao = ImagemPadrao.FUNDO_MOVEISELETRO;
                        break;
                    default:
                        padrao = ImagemPadrao.FUNDO_PADRAO;
                        break;
                }
                break;
            case DEVOK_NFCE:
                padrao = ImagemPadrao.FUNDO_NFCE;
                break;
            case TROLL_PAF_NFCE:
                padrao = ImagemPadrao.FUNDO_PAF;
                break;
            default:
                padrao = ImagemPadrao.FUNDO_PADRAO;
                break;
        }

        return CarregarImagem.getInstance().getImagemFundo(padrao);
    }

    private void handlePesquisa() {
        tf_pesquisa.requestFocus();
        // Selecting the existing text lets the next keystroke replace it, and its release triggers
        // a new search.
        tf_pesquisa.selectAll();
    }
}
