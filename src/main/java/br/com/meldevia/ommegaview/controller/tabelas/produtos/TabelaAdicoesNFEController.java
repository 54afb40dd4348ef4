/*
 * Holds FXML-injected references to a code field and a four-column table of NF-e additions.
 * Because init is empty, this controller sets no title and loads no data, buttons or table
 * bindings.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.ommegaview.core.Controller;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

public class TabelaAdicoesNFEController extends Controller  {

    @FXML private TextField tf_i_naf_codigo;
    @FXML private TableView<?> tb_adicoes_nfe;
    @FXML private TableColumn<?, ?> tb_adicoes_nfe_i_naf_codigo;
    @FXML private TableColumn<?, ?> tb_adicoes_nfe_s_naf_numero_adicao;
    @FXML private TableColumn<?, ?> tb_adicoes_nfe_s_naf_codigo_fabricante;
    @FXML private TableColumn<?, ?> tb_adicoes_nfe_n_naf_desconto;
    
    @Override
    public void init() {
    
    }
}
