/*
 * Shows the parcerias records in a searchable sixteen-column table and lets the user pick one.
 * Only select and back buttons exist, so there is nothing to include, alter or delete. show and
 * showAndWait hide select, which leaves a view-only window. showAndWaitRetorno shows select and
 * returns the code stored through setCodRetorno. iniciarTabelas binds each column to a
 * Mdl_Col_parcerias field and ties the table to the search controls.
 */
package br.com.meldevia.ommegaview.controller.tabelas.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_parcerias;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class TabelaParceriasController extends Controller implements Listavel {
    
    @FXML
    private LabelValor<String> lb_pesquisa;
    @FXML
    private TextFieldValor<String> tf_pesquisa;
    @FXML
    private CustomTableView<Model> tb_parcerias;
    /**
     * Each of these columns is bound to one Mdl_Col_parcerias field in iniciarTabelas. JavaFX
     * injects them by matching these names to the FXML ids, so renaming one breaks the injection.
     */
    @FXML
    private TableColumn<Model, String> tb_parcerias_col_codigo,
                                        tb_parcerias_col_descricao,
                                        tb_parcerias_col_endereco,
                                        tb_parcerias_col_cidade,
                                        tb_parcerias_col_bairro,
                                        tb_parcerias_col_uf,
                                        tb_parcerias_col_cep,
                                        tb_parcerias_col_telefone,
                                        tb_parcerias_col_fax,
                                        tb_parcerias_col_celular,
                                        tb_parcerias_col_email,
                                        tb_parcerias_col_homePage,
                                        tb_parcerias_col_outroContato,
                                        tb_parcerias_col_comAVista,
                                        tb_parcerias_col_comAPrazo,
                                        tb_parcerias_col_comGeral;
    @FXML
    private MaterialButton btn_selecionar,
                            btn_voltar;
    
    /**
     * Returned by showAndWaitRetorno. It starts at 0 and changes only through setCodRetorno.
     */
    private int codRetorno = 0;
    
    @Override
    public void init() {
        setTitulo("Tabela de Parcerias");
        // Clears the search text so the table opens unfiltered by earlier input.
        tf_pesquisa.setValor("");
    }
    
    @Override
    protected void iniciarBotoes() {
        // F2 runs the select helper with the i_prc_codigo key column, and F12 or Escape closes the
        // window.
        addButton(btn_selecionar, () -> Listavel.handleSelecionar(this, tb_parcerias, Mdl_Col_parcerias.i_prc_codigo), new KeyCode[]{KeyCode.F2});
        addButton(btn_voltar, () -> close(), new KeyCode[]{KeyCode.F12, KeyCode.ESCAPE});
    }
    
    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_parcerias_col_codigo, Mdl_Col_parcerias.i_prc_codigo);
        CustomTableView.setCol(tb_parcerias_col_descricao, Mdl_Col_parcerias.s_pcr_descricao_parceria);
        CustomTableView.setCol(tb_parcerias_col_endereco, Mdl_Col_parcerias.s_pcr_endereco);
        CustomTableView.setCol(tb_parcerias_col_cidade, Mdl_Col_parcerias.s_prc_cidade);
        CustomTableView.setCol(tb_parcerias_col_bairro, Mdl_Col_parcerias.s_prc_bairro);
        CustomTableView.setCol(tb_parcerias_col_uf, Mdl_Col_parcerias.s_prc_uf);
        // This column and the three phone columns pass a Formatacao value as a third argument: CEP
        // here and FONE for telefone, fax and celular. The other columns are bound without one.
        CustomTableView.setCol(tb_parcerias_col_cep, Mdl_Col_parcerias.s_prc_cep, Formatacao.CEP);
        CustomTableView.setCol(tb_parcerias_col_telefone, Mdl_Col_parcerias.s_prc_telefone, Formatacao.FONE);
        CustomTableView.setCol(tb_parcerias_col_fax, Mdl_Col_parcerias.s_prc_fax, Formatacao.FONE);
        CustomTableView.setCol(tb_parcerias_col_celular, Mdl_Col_parcerias.s_prc_celular, Formatacao.FONE);
        CustomTableView.setCol(tb_parcerias_col_email, Mdl_Col_parcerias.s_prc_email);
        CustomTableView.setCol(tb_parcerias_col_homePage, Mdl_Col_parcerias.s_prc_home);
        CustomTableView.setCol(tb_parcerias_col_outroContato, Mdl_Col_parcerias.s_prc_outro_contato);
        // The three commission columns are bound to n_ fields, while the TableColumn declaration
        // types them as String.
        CustomTableView.setCol(tb_parcerias_col_comAVista, Mdl_Col_parcerias.n_prc_comi_avista);
        CustomTableView.setCol(tb_parcerias_col_comAPrazo, Mdl_Col_parcerias.n_prc_comi_aprazo);
        CustomTableView.setCol(tb_parcerias_col_comGeral, Mdl_Col_parcerias.n_prc_comi_geral);
        // Links the table to Mdl_Tables.parcerias and to the search label and field, so typed text
        // searches this table.
        tb_parcerias.set(Mdl_Tables.parcerias, lb_pesquisa, tf_pesquisa);
        // Passes null where the other controllers pass an alter button, so the double-click wiring
        // gets only the select button.
        Listavel.iniciarDoisCliquesTabela(tb_parcerias, btn_selecionar, null);
    }

    @Override
    public void setCodRetorno(int codigo) {
        this.codRetorno = codigo;
    }
    
    @Override
    public void show() {   
        // Hides select before the window appears, leaving back as the only action.
        btn_selecionar.setVisible(false);
        super.show(); 
    }

    @Override
    public void showAndWait() {
        btn_selecionar.setVisible(false);
        super.showAndWait(); 
    }        

    @Override
    public int showAndWaitRetorno(Object... parametros) {
        // Picker mode shows select, and codRetorno is read after super.showAndWait returns.
        btn_selecionar.setVisible(true);
        super.showAndWait(); 
        return codRetorno;
    }
}
