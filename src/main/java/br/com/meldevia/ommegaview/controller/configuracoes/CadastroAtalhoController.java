/*
 * Dialog for creating or editing a main-screen shortcut, which binds one function key to one
 * screen function for the current application and operator. init fills the key combo and a
 * function combo built from the menu's shortcut items and the main screen's own buttons.
 * showAndWait loads an existing record when codigo is not 0, removes keys and functions other
 * records already hold, then opens the window. Saving validates both selections, builds the row
 * from a BotaoTelaPrincipal, and inserts or updates depending on codigo.
 */
package br.com.meldevia.ommegaview.controller.configuracoes;

import br.com.meldevia.mkcode.models.Mdl_Col_atalho_tela_principal;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegacontroller.core.Aplicacao;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.ComponentesTelaPrincipal;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.menu.GerenciadorMenu;
import br.com.meldevia.ommegaview.core.menu.IEnumMenuItem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.ommegaview.util.imagem.ImagemCarregavel;
import br.com.meldevia.ommegaview.util.telaprincipal.botao.BotaoTelaPrincipal;
import br.com.meldevia.ommegaview.util.telaprincipal.botao.BotaoTelaPrincipalInterface;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.MaterialButton;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

public class CadastroAtalhoController extends Controller {

    /**
     * The full set of keys a shortcut can use, F2 through F11. Used keys are removed from the
     * combo's item list, not from this array.
     */
    public static final KeyCode[] LIST_KEYCODE = new KeyCode[]{
        KeyCode.F2,KeyCode.F3,KeyCode.F4,KeyCode.F5,KeyCode.F6,
        KeyCode.F7,KeyCode.F8,KeyCode.F9,KeyCode.F10,KeyCode.F11
    };
    
    @FXML private TextField tf_nome;
    @FXML private ComboBox<KeyCode> cb_atalho;
    @FXML private ComboBoxValor<String, BotaoTelaPrincipalInterface> cb_funcao;
    @FXML private MaterialButton btn_salvar;
    @FXML private MaterialButton btn_sair;
    
    /**
     * 0 means a new record; any other value is the key of the record being edited and picks insert
     * or update in handleSalvar.
     */
    private int codigo;
    /**
     * Row loaded for an edit. Its stored function and key preselect the combos and are exempt from
     * the used-list filtering. It stays unset for a new record.
     */
    private Model atalhoInicial;

    @Override
    public void init() {
        setTitulo("Cadastro Atalho");
        
        addButton(btn_salvar, this::handleSalvar, KeyCode.F5);
        addButtonSair(btn_sair);
        
        // Both combos rebuild the name field on every change, so tf_nome follows the current pair.
        cb_atalho.setOnAction(e -> attNome());
        cb_atalho.getItems().clear();
        cb_atalho.getItems().addAll(LIST_KEYCODE);

        cb_funcao.setOnAction(e -> attNome());
        cb_funcao.getItems().clear();

        // Each menu shortcut item is adapted to BotaoTelaPrincipalInterface and keyed by its short
        // title. These keys are the strings compared with the stored function and with the
        // used-function list.
        for (IEnumMenuItem itemMenu : GerenciadorMenu.getMenu().getAtalhos()) {
            cb_funcao.add(itemMenu.getTituloResumido(), new BotaoTelaPrincipalInterface() {
                @Override
                public String getTexto() {
                    return itemMenu.getTituloResumido();
                }

                @Override
                public Class<? extends Controller> getControllerClass() {
                    return itemMenu.getController();
                }

                @Override
                public ImagemCarregavel getIcone() {
                    return itemMenu.getIcone();
                }
            });
        }
        
        for (int i = 0; i < ComponentesTelaPrincipal.getInstance().getListAtalho().size(); i++) {
            BotaoTelaPrincipalInterface item = ComponentesTelaPrincipal.getInstance().getListAtalho().get(i);
            cb_funcao.add(item.getTexto(), item);
        }
        
    }

    /**
     * listAtalhosUsados holds key names such as F5, and listFuncaoUsado holds function keys, both
     * taken by existing records. If loading fails, the error is shown and the window does not
     * open.
     */
    public void showAndWait(int codigo,List<String> listAtalhosUsados,List<String> listFuncaoUsado){
        this.codigo = codigo;
        
        if(codigo != 0){
            try {
                Dao_Select ds = new Dao_Select(Mdl_Tables.atalho_tela_principal);
                ds.addWhere(null, Mdl_Col_atalho_tela_principal.i_atp_cod_atl_tela, Tipo_Operacao.IGUAL, codigo);
                atalhoInicial = ds.select().get(0);
                
                // The stored key string must be a KeyCode constant name. For anything else
                // KeyCode.valueOf throws IllegalArgumentException, which this catch does not
                // handle.
                cb_atalho.getSelectionModel().select(KeyCode.valueOf(atalhoInicial.get(Mdl_Col_atalho_tela_principal.s_atp_atalho)));
                cb_funcao.selectKey(atalhoInicial.get(Mdl_Col_atalho_tela_principal.s_atp_funcao));
                
                // In the DEVOK_NFCE application, a record bound to one of these three functions
                // (compared ignoring case) has its function locked, so only its key can change.
                if( (Aplicacao.getAplicacao() == Aplicacao.DEVOK_NFCE) &&
                   (atalhoInicial.get(Mdl_Col_atalho_tela_principal.s_atp_funcao).equalsIgnoreCase("NotaConsumidor") || 
                    atalhoInicial.get(Mdl_Col_atalho_tela_principal.s_atp_funcao).equalsIgnoreCase("TransacoesEfetuadas") || 
                    atalhoInicial.get(Mdl_Col_atalho_tela_principal.s_atp_funcao).equalsIgnoreCase("FluxoCaixa"))) {
                       cb_funcao.setDisable(true);
                }
                attNome();
            } catch (NoQueryException | IndexOutOfBoundsException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return;
            }
        }
        
        // remove funções e atalhos já usados, exceto os do próprio registro
        for (String funcao : listFuncaoUsado) {
          // When editing, atalhoInicial has loaded, since a failed query returns above. The
          // record's own function and key stay selectable.
          if(codigo !=0 && funcao.equals(atalhoInicial.get(Mdl_Col_atalho_tela_principal.s_atp_funcao))){
              continue;
          }
          cb_funcao.remove(funcao);
        }
        
        // Example: with used keys F3 and F5, editing the record on F5 removes only F3 from the
        // combo.
        for (String atalho : listAtalhosUsados) {
            if(codigo !=0 && atalho.equals(atalhoInicial.get(Mdl_Col_atalho_tela_principal.s_atp_atalho))){
                continue;
            }
            cb_atalho.getItems().remove(KeyCode.valueOf(atalho));
        }
        
        super.showAndWait();
    }
    
    /**
     * Builds the display name from the function key plus the key in parentheses, so function X on
     * F3 gives X (F3). A part is left out when nothing is selected for it, and with no selection
     * at all the name is empty.
     */
    private void attNome(){
        String texto = "";
        if(cb_funcao.getSelectedValue() != null)
        texto+=cb_funcao.getSelectedKey();

        if(cb_atalho.getSelectionModel().getSelectedItem() != null)
        texto+=" ("+cb_atalho.getSelectionModel().getSelectedItem()+")";
        tf_nome.setText(texto);
    }
    
    
    /**
     * Both combos must be set. The row is then built from the key and the function, stamped with
     * the application code and the logged operator, and either inserted with i_atp_cod_atl_tela as
     * its key or updated by codigo. The dialog closes only after a successful write. A
     * NoQueryException is rethrown as a RuntimeException carrying this method's path and the
     * message.
     */
    private void handleSalvar(){
        KeyCode atalho = cb_atalho.getSelectionModel().getSelectedItem();
        BotaoTelaPrincipalInterface funcao = cb_funcao.getSelectedValue();
        
        if(valido(atalho,funcao) == false) return;
        
        try {
            Model mdl_final = new BotaoTelaPrincipal(atalho, funcao).getModel();
            mdl_final.put(Mdl_Col_atalho_tela_principal.i_atp_aplicacao, Aplicacao.getAplicacao().getCodigo());
            mdl_final.put(Mdl_Col_atalho_tela_principal.i_atp_cod_usu, Globais.getInteger(Glo.OPERADOR));
            
            if(codigo == 0){
                Dao_Insert insert = new Dao_Insert(Mdl_Tables.atalho_tela_principal);
                insert.setPrimaryKey(Mdl_Col_atalho_tela_principal.i_atp_cod_atl_tela);
                insert.insert(mdl_final);
            }else{
                Dao_Update update = new Dao_Update(Mdl_Tables.atalho_tela_principal);
                update.addWhere(null, Mdl_Col_atalho_tela_principal.i_atp_cod_atl_tela, Tipo_Operacao.IGUAL, codigo);
                update.update(mdl_final);
            }
            
            close();
        } catch (NoQueryException ex) {
            throw new RuntimeException("br.com.meldevia.ommegaview.controller.CadastroAtalhoController.handleSalvar()." + ex.getMessage());
        }
    }
    
    /**
     * Both fields are checked before returning, so both error marks can appear at once. Passing
     * null to validaCampo clears a mark left from an earlier attempt.
     */
    private boolean valido(KeyCode atalho, BotaoTelaPrincipalInterface funcao) {
        boolean isValido = true;

        if(atalho == null){
            isValido = false;
            Efeito.validaCampo(cb_atalho, "Selecione um atalho.");
        }else{
            Efeito.validaCampo(cb_atalho, null);
        }
        
        if(funcao == null){
            isValido = false;
            Efeito.validaCampo(cb_funcao, "Selecione uma função.");
        }else{
            Efeito.validaCampo(cb_funcao, null);
        }

        return isValido;
    }
}
