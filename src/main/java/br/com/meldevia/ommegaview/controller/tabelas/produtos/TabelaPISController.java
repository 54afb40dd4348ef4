/*
 * Reads PIS CST codes and descriptions from a pipe-separated UTF-8 file located by DirPath.PIS
 * into an offline table, and lets the user pick one code. init registers the F2 and F12/ESC
 * buttons, binds both columns to ModelPIS getters, makes a double-click select, and loads the file
 * once. Selecting a row stores it in retorno and closes the window. showAndWaitRetorno and getPIS
 * both read the CST from retorno and give null when no row was chosen. The select button stays
 * hidden unless showAndWaitRetorno or setSelecionar makes it visible.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.dirpath.DirPath;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.trollcomponent.CustomTableViewOffline;
import br.com.meldevia.trollcomponent.MaterialButton;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class TabelaPISController extends Controller {

    @FXML private CustomTableViewOffline<ModelPIS> tb_cst;
    @FXML private TableColumn<ModelPIS, String> tb_cst_col_cst;
    @FXML private TableColumn<ModelPIS, String> tb_cst_col_descricao;
    @FXML private MaterialButton btn_selecionar;
    @FXML private MaterialButton btn_sair;
    /**
     * Set only by handleSelecionar. It stays null if the window is left with Sair, and it is never
     * cleared, so a later show that is closed without a choice still reports the earlier CST.
     */
    private ModelPIS retorno;

    @Override
    public void init() {
        setTitulo("CST PIS");
        
        addButton(btn_selecionar, () -> handleSelecionar(), KeyCode.F2);
        addButton(btn_sair, () -> handleSair(), KeyCode.F12, KeyCode.ESCAPE);
        // Hidden by default, so an ordinary show acts only as a lookup list.
        btn_selecionar.setVisible(false);
        
        tb_cst_col_cst.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getCST()));
        tb_cst_col_descricao.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getDescricao()));
        
        tb_cst.setOnMouseClicked(event -> {
            // A double-click selects even while btn_selecionar is hidden, because handleSelecionar
            // does not check the button's visibility.
            if(event.getClickCount() >= 2)
                handleSelecionar();
        });
        tb_cst.setAjusteAutomatico();
        
        // The file is read only here, so the rows are loaded once per controller however many
        // times it is shown.
        carregarTabela();
    }
    
    public String showAndWaitRetorno() {
        btn_selecionar.setVisible(true);
        super.showAndWait();
        // The CST is returned after the modal window closes; null means no row was chosen.
        return (retorno == null) ? null : retorno.getCST();
    }

    private void handleSelecionar() {
        ModelPIS item = tb_cst.getItem();
        // With no row highlighted, the nothing-selected message appears and the window stays open.
        if(item == null){
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(TipoMensagem.NADA_SELECIONADO);
            return;
        }
        
        retorno = tb_cst.getItem();
        close();
    }
    private void handleSair() {
        close();
    }

    private void carregarTabela() {
        try(FileInputStream fileInputStream = new FileInputStream(DirPath.PIS.getCaminhoAbsoluto());
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader)){
                // ready() stops the loop once the reader reports no more input ready; a line
                // without a pipe is skipped entirely.
                while (bufferedReader.ready()) {
                    String texto = bufferedReader.readLine();
                    if(texto.contains("|")){
                        // Example: the line "A|B|C" gives cst "A", leaves "B|C", and then takes
                        // "B" as the description; anything after the second pipe is dropped.
                        int index = texto.indexOf('|');
                        String cst = texto.substring(0, index);
                        texto = texto.substring(index+1, texto.length());
                        index = texto.indexOf('|');
                        // A line with only one pipe leaves index at -1 here, and then the rest of
                        // the line is taken as the description.
                        String descricao = texto.substring(0, index < 0 ? texto.length() : index);
                        tb_cst.add(new ModelPIS(cst, descricao));
                    }
                }
                
            }catch(IOException ex){
                // A read error is shown as a message, and rows added before the error remain in
                // the table.
                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait(ex);
            }
    }
    
    public void setSelecionar(){
        btn_selecionar.setVisible(true);
    }
    
    public String getPIS(){
        return (retorno == null) ? null : retorno.getCST();
    }
    
    /**
     * Non-static row holder pairing one CST code with its description, read by the column cell
     * factories in init.
     */
    private class ModelPIS{
        
        private String CST;
        private String descricao;

        public ModelPIS(String CST, String descricao) {
            this.CST = CST;
            this.descricao = descricao;
        }
        
        public String getCST() {
            return CST;
        }

        public void setCST(String CST) {
            this.CST = CST;
        }

        public String getDescricao() {
            return descricao;
        }

        public void setDescricao(String descricao) {
            this.descricao = descricao;
        }
        
    }
    
    
}
