/*
 * Lists events in a searchable table and hands every action to static Listavel helpers, passing
 * this controller, tb_evento and, where needed, the event code column. The table is given the
 * eventos table descriptor itself instead of a local reload method, so no query code lives here.
 * show and showAndWait open the screen for browsing with the select button hidden;
 * showAndWaitRetorno shows it, resets codRetorno to 0 and returns whatever setCodRetorno stored
 * while the window was open.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas;

import br.com.meldevia.mkcode.models.Mdl_Col_eventos;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class TabelaEventoController extends Controller implements Listavel {

    @FXML private LabelValor<String> lb_pesquisa;
    @FXML private TextFieldValor<String> tf_pesquisa;
    @FXML private CustomTableView<Model> tb_evento;
    @FXML private TableColumn<Model, String> tb_evento_codigo, tb_evento_descricao, tb_evento_dataRealizacao, tb_evento_local;
    @FXML private MaterialButton btn_selecionar, btn_incluir, btn_alterar, btn_excluir, btn_voltar;

//==================================================================================================================================================================================================//
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Tabela de Evento");

        tf_pesquisa.setValor("");
    }
    
    @Override
    protected void iniciarBotoes() {
        // Select, edit and delete pass the code column i_eve_codigo; add is the only data action
        // called without it.
        addButton(btn_selecionar, () -> Listavel.handleSelecionar(this, tb_evento, Mdl_Col_eventos.i_eve_codigo), KeyCode.F2);
        addButton(btn_incluir, () -> Listavel.handleCadastrar(this, CadastroEventoController.class, tb_evento), KeyCode.F6);
        addButton(btn_alterar, () -> Listavel.handleCadastrar(this, CadastroEventoController.class, tb_evento, Mdl_Col_eventos.i_eve_codigo), KeyCode.F7);
        addButton(btn_excluir, () -> Listavel.handleExcluir(this, tb_evento, Mdl_Col_eventos.i_eve_codigo), KeyCode.F8);
        addButton(btn_voltar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
    }
    
    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_evento_codigo, Mdl_Col_eventos.i_eve_codigo);
        CustomTableView.setCol(tb_evento_descricao, Mdl_Col_eventos.s_eve_descricao);
        CustomTableView.setCol(tb_evento_dataRealizacao, Mdl_Col_eventos.d_eve_data_realizacao);
        CustomTableView.setCol(tb_evento_local, Mdl_Col_eventos.s_eve_local);
        

        // The table descriptor and the search controls go to the table together, in place of the
        // reload lambda used by screens that build their own query.
        tb_evento.set(Mdl_Tables.eventos, lb_pesquisa, tf_pesquisa);

        Listavel.iniciarDoisCliquesTabela(tb_evento, btn_selecionar, btn_alterar);
    }

//==================================================================================================================================================================================================//
    @Override
    public void setCodRetorno(int codigo) {
        // Apart from the reset in showAndWaitRetorno, this overridden setter is the only writer of
        // codRetorno.
        this.codRetorno = codigo;
    }
    
    @Override
    public void show() {
        // Plain opening hides select so the window is browse-only; the other three buttons are set
        // visible each time, undoing whatever an earlier call left.
        btn_selecionar.setVisible(false);
        btn_incluir.setVisible(true);
        btn_alterar.setVisible(true);
        btn_excluir.setVisible(true);

        super.show();
    }

    @Override
    public void showAndWait() {
        // Same button setup as show, for the blocking variant that returns nothing.
        btn_selecionar.setVisible(false);
        btn_incluir.setVisible(true);
        btn_alterar.setVisible(true);
        btn_excluir.setVisible(true);

        super.showAndWait();
    }

    @Override
    public int showAndWaitRetorno(Object... parametros) {
        btn_selecionar.setVisible(true);
        btn_incluir.setVisible(true);
        btn_alterar.setVisible(true);
        btn_excluir.setVisible(true);

        // Reset before blocking so closing without choosing returns 0; otherwise a row with code 7
        // picked on a previous call would come back again.
        codRetorno = 0;
        super.showAndWait();
        return codRetorno;
    }
}
