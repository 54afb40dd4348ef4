/*
 * Builds the main-screen shortcut buttons from the current operator's rows in the shortcut table,
 * places them on a MovePane grid, and writes their grid positions back. carregar reads each row,
 * turns it into a button through the Model constructor, deletes rows that cannot be resolved, and
 * wires click and optional key-release handlers. salvar walks the pane's grid and updates each
 * row's stored x and y by its id. The display-icon flag lives in Config and is read each time a
 * button is built from a row.
 */
package br.com.meldevia.ommegaview.util.telaprincipal.botao;

import br.com.meldevia.mkcode.models.Mdl_Col_atalho_tela_principal;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Delete;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Coalesce;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaconfig.Config;
import br.com.meldevia.ommegaconfig.TipoConfig;
import br.com.meldevia.ommegacontroller.core.Aplicacao;
import br.com.meldevia.ommegaview.controller.AplicacaoController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.ComponentesTelaPrincipal;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.menu.Restricao;
import br.com.meldevia.ommegaview.util.Tema;
import br.com.meldevia.ommegaview.util.imagem.CarregarImagem;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.MovePane;

import java.util.Objects;

import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;

public final class BotaoTelaPrincipal extends MaterialButton {

    /**
     * Backing row of the shortcut table. It starts as an empty row, is replaced wholesale by the
     * Model constructor, and supplies the row id that salvar uses and the key string that equals
     * uses.
     */
    private Model model = new Model(Mdl_Tables.atalho_tela_principal);
    private KeyCode atalho;
    private BotaoTelaPrincipalInterface funcao;

    /**
     * Any stored value other than 1, including 0, counts as hidden.
     */
    public static boolean isMostrarIcone() {
        return Config.getInt(TipoConfig.MOSTRAR_ICONE) == 1;
    }

    /**
     * Define se o componente deve mostrar o icone da função
     *
     * @param mostrarIcone true se for mostrar ou false se deve apenas exibir o
     * texto
     */
    public static void setMostrarIcone(boolean mostrarIcone) throws Exception {
        // Stores 1 or 0 so that isMostrarIcone reads it back, then persists the theme. Buttons
        // that already exist keep their graphic until the next carregar, because the flag is only
        // read in the Model constructor.
        if (mostrarIcone) {
            Config.set(TipoConfig.MOSTRAR_ICONE, 1);
        } else {
            Config.set(TipoConfig.MOSTRAR_ICONE, 0);
        }
        Tema.getInstance().salvarTema();
    }

    /**
     * Carrega os botões dos atalhos do banco de dados e adiciona no
     * MovePane
     */
    public static void carregar(MovePane movePane, boolean adicionaEventoAtalhos) {
        // Clearing the pane first keeps repeated loads from stacking a second copy of every
        // button.
        movePane.removeTudo();

        try {
            Dao_Select ds = new Dao_Select(Mdl_Tables.atalho_tela_principal);
            ds.addWhere(null,
                    Mdl_Col_atalho_tela_principal.i_atp_cod_usu, Tipo_Operacao.IGUAL,
                    Globais.getInteger(Glo.OPERADOR));
            // Coalesce turns a null application column into 0, so a row without an application
            // only matches when the current application's code is 0.
            ds.addWhere(Tipo_Condicao.AND,
                    Coalesce.get(Mdl_Col_atalho_tela_principal.i_atp_aplicacao, 0), Tipo_Operacao.IGUAL, Aplicacao.getAplicacao().getCodigo());

            // The id column is selected so that a bad row can be deleted and salvar can later
            // update it; the position columns place the button.
            for (Model botaoAtalho : ds.select(new Mdl_Col[]{
                Mdl_Col_atalho_tela_principal.i_atp_cod_atl_tela,
                Mdl_Col_atalho_tela_principal.s_atp_atalho,
                Mdl_Col_atalho_tela_principal.s_atp_funcao,
                Mdl_Col_atalho_tela_principal.i_atp_pos_x,
                Mdl_Col_atalho_tela_principal.i_atp_pos_y,
                Mdl_Col_atalho_tela_principal.i_atp_cod_usu
            })) {
                String nome_botao = botaoAtalho.get(Mdl_Col_atalho_tela_principal.s_atp_funcao);
                BotaoTelaPrincipal botao;
                try {
                    // A row whose key or function name no longer resolves makes the constructor
                    // throw; that row is deleted and skipped, so a bad row is removed for good on
                    // the next load. Any other failure skips the button and keeps the row.
                    botao = new BotaoTelaPrincipal(botaoAtalho);
                } catch (Exception ex) {
                    if (linhaResolvida(botaoAtalho)) {
                        ex.printStackTrace();
                        continue;
                    }
                    Dao_Delete delete = new Dao_Delete(Mdl_Tables.atalho_tela_principal);
                    delete.addWhere(null, Mdl_Col_atalho_tela_principal.i_atp_cod_atl_tela, Tipo_Operacao.IGUAL, botaoAtalho.getInteger(Mdl_Col_atalho_tela_principal.i_atp_cod_atl_tela));
                    delete.delete();
                    continue;
                }
                // A button can be disabled from two sources: membership in the disabled-shortcut
                // list, or a menu restriction on the entry found by procuraAtalhoNovo. Either one
                // is enough.
                BotaoTelaPrincipalInterface funcao = ComponentesTelaPrincipal.getInstance().procuraAtalho(nome_botao);
                botao.setDisable(ComponentesTelaPrincipal.getInstance().getListAtalhoDesabilitados().contains(funcao));

                // When procuraAtalhoNovo returns null, only the list check above applies.
                // DESABILITADO and INVISIVEl both just disable the button; it stays on the pane.
                if (ComponentesTelaPrincipal.getInstance().procuraAtalhoNovo(nome_botao) != null
                        && (Restricao.get(ComponentesTelaPrincipal.getInstance().procuraAtalhoNovo(nome_botao)) == Restricao.DESABILITADO
                        || Restricao.get(ComponentesTelaPrincipal.getInstance().procuraAtalhoNovo(nome_botao)) == Restricao.INVISIVEl)) {
                    botao.setDisable(true);
                }

                // Clicks are ignored while the pane is in edit mode, so moving buttons does not
                // open screens. The backup entry has no controller class, so it gets its own
                // branch. Failures opening any other screen are shown in a confirmation dialog.
                botao.setOnAction(event -> {
                    if (!movePane.permiteEditar() && botao.isVisible() && !botao.isDisabled()) {
                        if (funcao == ListaBotaoTelaInicial.GERENCIADOR_BACKUP) {
                            new AplicacaoController().gerenciadorBackup();
                        } else {
                            try {
                                Controller.setTela(funcao.getControllerClass(), null, null).showAndWait();
                            } catch (Exception ex) {
                                MensagemConfirmacaoController
                                        .criar(null)
                                        .showAndWait(ex);
                            }
                        }
                    }
                });

                // This requires movePane to already be attached to a scene. Each loaded row adds
                // its own handler to the scene and compares the released key with its stored key
                // name; for example, a row storing F2 fires when F2 is released.
                if (adicionaEventoAtalhos) {
                    movePane.getScene().addEventHandler(KeyEvent.KEY_RELEASED, event -> {
                        if (event.getCode().equals(KeyCode.valueOf(botaoAtalho.get(Mdl_Col_atalho_tela_principal.s_atp_atalho)))) {
                            if (!movePane.permiteEditar() && botao.isVisible() && !botao.isDisabled()) {
                                if (funcao == ListaBotaoTelaInicial.GERENCIADOR_BACKUP) {
                                    new AplicacaoController().gerenciadorBackup();
                                } else {
                                    Controller.setTela(funcao.getControllerClass(), null, null).showAndWait();
                                }
                            }
                        }
                    });
                }

                // The grid cell comes from the same stored columns the constructor already used
                // for layout X and Y.
                movePane.add(botao,
                        botaoAtalho.getInteger(Mdl_Col_atalho_tela_principal.i_atp_pos_x),
                        botaoAtalho.getInteger(Mdl_Col_atalho_tela_principal.i_atp_pos_y));
            }

        } catch (NoQueryException ex) {
            // A query error aborts the whole load as an unchecked exception; buttons added before
            // it stay in the pane.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Salva o posicionamento dos botões atuais do MovePane no banco de dados
     */
    public static void salvar(MovePane movePane) {
        // The y bound is taken from column 0, so the grid is treated as rectangular.
        for (int x = 0; x < movePane.getGrade().length; x++) {
            for (int y = 0; y < movePane.getGrade()[0].length; y++) {
                // Every non-empty cell must hold a BotaoTelaPrincipal, otherwise the cast throws
                // ClassCastException.
                BotaoTelaPrincipal button = (BotaoTelaPrincipal) movePane.getGrade()[x][y];
                if (button != null) {
                    Model atalho_inicial = button.getModel();
                    // This model carries only the two position columns. For example, a button
                    // found in cell [2][1] gets pos_x 2 and pos_y 1. It is passed along with the
                    // original row to an update filtered by the row id.
                    Model atalho_final = new Model(Mdl_Tables.atalho_tela_principal);
                    atalho_final.put(Mdl_Col_atalho_tela_principal.i_atp_pos_x, x);
                    atalho_final.put(Mdl_Col_atalho_tela_principal.i_atp_pos_y, y);

                    try {
                        Dao_Update du = new Dao_Update(Mdl_Tables.atalho_tela_principal);
                        du.addWhere(null, Mdl_Col_atalho_tela_principal.i_atp_cod_atl_tela, Tipo_Operacao.IGUAL, atalho_inicial.getInteger(Mdl_Col_atalho_tela_principal.i_atp_cod_atl_tela));
                        du.update(atalho_inicial, atalho_final);
                    } catch (NoQueryException ex) {
                        // The first failing update stops the loop, so the remaining cells are not
                        // written.
                        throw new RuntimeException(ex);
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the stored key name parses as a KeyCode and the function name is
     * found. A null or unknown key name makes KeyCode.valueOf throw, which lands in the catch and
     * gives false.
     */
    private static boolean linhaResolvida(Model modelo) {
        try {
            KeyCode.valueOf(modelo.get(Mdl_Col_atalho_tela_principal.s_atp_atalho));
        } catch (RuntimeException e) {
            return false;
        }
        return ComponentesTelaPrincipal.getInstance().procuraAtalho(modelo.get(Mdl_Col_atalho_tela_principal.s_atp_funcao)) != null;
    }

    public BotaoTelaPrincipal() {
    }

    /**
     * Fills only the key and function-text columns of the default model. Size, graphic, position
     * and row id are left unset, and both arguments must be non-null.
     */
    public BotaoTelaPrincipal(KeyCode atalho, BotaoTelaPrincipalInterface funcao) {
        this();
        this.atalho = atalho;
        this.funcao = funcao;
        this.model.put(Mdl_Col_atalho_tela_principal.s_atp_atalho, this.atalho.toString());
        this.model.put(Mdl_Col_atalho_tela_principal.s_atp_funcao, this.funcao.getTexto());
    }

    public BotaoTelaPrincipal(Model modelo) {
        this();

        this.model = modelo;
        // The key name must match a KeyCode constant exactly, or valueOf throws. A function name
        // that procuraAtalho cannot find leaves funcao null, and the label line below then throws.
        this.atalho = KeyCode.valueOf(model.get(Mdl_Col_atalho_tela_principal.s_atp_atalho));
        this.funcao = ComponentesTelaPrincipal.getInstance().procuraAtalho(model.get(Mdl_Col_atalho_tela_principal.s_atp_funcao));
        setLayoutX(model.getDouble(Mdl_Col_atalho_tela_principal.i_atp_pos_x));
        setLayoutY(model.getDouble(Mdl_Col_atalho_tela_principal.i_atp_pos_y));

        // Min, pref and max are all set to 150 by 74, so layout cannot resize the button.
        setMaxSize(150, 74);
        setPrefSize(150, 74);
        setMinSize(150, 74);
        getStyleClass().add("botao-telainicial");

        // The label shows the function text over its key in parentheses; for example,
        // LISTA_PRODUTOS on F2 shows Produtos and then (F2).
        Label label = new Label(String.format("%s\n(%s)", funcao.getTexto(), atalho.getName()));
        if (isMostrarIcone()) {
            HBox box = new HBox(CarregarImagem.getInstance().getImageView(funcao.getIcone()), label);
            box.getStyleClass().add("hbox-tela-principal");
            setGraphic(box);
        } else {
            setGraphic(label);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Two buttons are equal when their models store the same key string, whatever their
        // functions are.
        if (obj instanceof BotaoTelaPrincipal) {
            return ((BotaoTelaPrincipal) obj).getModel().get(Mdl_Col_atalho_tela_principal.s_atp_atalho).equals(getModel().get(Mdl_Col_atalho_tela_principal.s_atp_atalho));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash is built from the atalho field rather than the model's key column.
        int hash = 5;
        hash = 79 * hash + Objects.hashCode(this.atalho);
        return hash;
    }

    public Model getModel() {
        return model;
    }

    /**
     * Replacing the model does not update atalho, funcao, the layout or the graphic.
     */
    public void setModel(Model model) {
        this.model = model;
    }

}
