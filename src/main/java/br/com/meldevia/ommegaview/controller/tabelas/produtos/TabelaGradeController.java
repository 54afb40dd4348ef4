/*
 * Lists product grades in a master table and the options of the selected grade in a detail table,
 * with include, alter and delete buttons for each and an optional select button. attGrade reloads
 * the grade page from the database and then calls attOpcGrade, which reloads the options filtered
 * by the grade currently selected, so the detail table follows the master. A change of the
 * selected grade resets the options table. To use the window as a picker, a caller opens it
 * through showAndWaitRetorno, which reveals the select button, blocks until the window closes and
 * returns the code stored by setCodRetorno.
 */
package br.com.meldevia.ommegaview.controller.tabelas.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_grade;
import br.com.meldevia.mkcode.models.Mdl_Col_opc_grade;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.MaterialButton;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

/**
 * FXML Controller class
 */
public class TabelaGradeController extends Controller implements Listavel {

    @FXML
    private CustomTableView<Model> tb_grade;
    @FXML
    private TableColumn<Model, String> tb_grade_col_codigo;
    @FXML
    private TableColumn<Model, String> tb_grade_col_descricao;
    @FXML
    private MaterialButton btn_incluir_grade;
    @FXML
    private MaterialButton btn_alterar_grade;
    @FXML
    private MaterialButton btn_excluir_grade;
    @FXML
    private CustomTableView<Model> tb_opcgrade;
    @FXML
    private TableColumn<Model, String> tb_opcgrade_col_codigo;
    @FXML
    private TableColumn<Model, String> tb_opcgrade_col_grade;
    @FXML
    private TableColumn<Model, String> tb_opcgrade_col_descricao;
    @FXML
    private MaterialButton btn_incluir_opcgrade;
    @FXML
    private MaterialButton btn_alterar_opcgrade;
    @FXML
    private MaterialButton btn_excluir_opcgrade;
    @FXML
    private MaterialButton btn_selecionar;
    @FXML
    private MaterialButton btn_voltar;

    /**
     * Code handed back by showAndWaitRetorno; it starts at 0 and changes only through
     * setCodRetorno, so it keeps its last value if the window is shown again without a new
     * selection.
     */
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Tabela Grade");
    }

    @Override
    public void setCodRetorno(int codigo) {
        codRetorno = codigo;
    }

    @Deprecated
    public int showAndWaitReturn() {
        // Delegates with a single 0 argument; showAndWaitRetorno ignores its parameters, so both
        // calls behave the same.
        return showAndWaitRetorno(0);
    }

    @Override
    public int showAndWaitRetorno(Object... parametros) {
        // The select button stays hidden from iniciarBotoes unless the window is opened through
        // this method, which is what turns it into a picker.
        btn_selecionar.setVisible(true);
        super.showAndWait();
        return codRetorno;
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_grade_col_codigo, Mdl_Col_grade.i_gra_codigo);
        CustomTableView.setCol(tb_grade_col_descricao, Mdl_Col_grade.s_gra_descricao);

        // Hands attGrade to the grade table as its loading routine; since attGrade ends by calling
        // attOpcGrade, each grade reload also reloads the options.
        tb_grade.set(this::attGrade);
        Listavel.iniciarDoisCliquesTabela(tb_grade, btn_selecionar, btn_alterar_grade);
        // Any change of the selected grade index resets the options table, so rows of a previously
        // selected grade are not left showing under a new one.
        tb_grade.getSelectionModel().selectedIndexProperty().addListener((ChangeListener) (ObservableValue observable, Object oldValue, Object newValue) -> tb_opcgrade.reset());

        CustomTableView.setCol(tb_opcgrade_col_codigo, Mdl_Col_opc_grade.i_ogr_codigo);
        CustomTableView.setCol(tb_opcgrade_col_grade, Mdl_Col_opc_grade.i_ogr_codigo_gra);
        CustomTableView.setCol(tb_opcgrade_col_descricao, Mdl_Col_opc_grade.s_ogr_descricao);

        tb_opcgrade.set(this::attOpcGrade);
        // Double click on an option only leads to altering; options have no select action.
        Listavel.iniciarDoisCliquesTabelaAlterar(tb_opcgrade, btn_alterar_opcgrade);
    }

    @Override
    protected void iniciarBotoes() {
        // Hidden by default; only showAndWaitRetorno makes it visible.
        btn_selecionar.setVisible(false);
        addButton(btn_selecionar, () -> Listavel.handleSelecionar(this, tb_grade, Mdl_Col_grade.i_gra_codigo), KeyCode.F2);
        addButton(btn_voltar, this::close, KeyCode.F12, KeyCode.ESCAPE);
        
        addButton(btn_incluir_grade,
                () -> Listavel.handleCadastrar(this, CadastroGradeController.class, tb_grade), 
                KeyCode.F6
        );
        
        addButton(btn_alterar_grade,
                () -> Listavel.handleCadastrar(this, CadastroGradeController.class, tb_grade, Mdl_Col_grade.i_gra_codigo), 
                KeyCode.F7
        );
        
        addButton(btn_excluir_grade, 
                () -> Listavel.handleExcluir(this, tb_grade, Mdl_Col_grade.i_gra_codigo), 
                KeyCode.F8
        );
        
        addButton(btn_incluir_opcgrade,
                () -> {
                    Model grade = tb_grade.getItem();
                    // an option needs a selected grade
                    if (grade != null) {
                        // The new option is registered with the code of the grade selected in the
                        // master table, passed after a 0.
                        Listavel.handleCadastrar(this, CadastroOpcoesGradeController.class, tb_opcgrade, 0, grade.getInteger(Mdl_Col_grade.i_gra_codigo));
                    }
                }, 
                KeyCode.F9
        );
        
        addButton(btn_alterar_opcgrade,
                () -> Listavel.handleCadastrar(this, CadastroOpcoesGradeController.class, tb_opcgrade, Mdl_Col_opc_grade.i_ogr_codigo), 
                KeyCode.F10
        );
        
        addButton(btn_excluir_opcgrade, 
                () -> Listavel.handleExcluir(this, tb_opcgrade, Mdl_Col_opc_grade.i_ogr_codigo), 
                KeyCode.F11
        );
    }

    /**
     * Rebuilds the grade page: clears the rows, applies the table's own filter and ordering, then
     * its limit and offset, so sorting and page position come from the table. A select failure is
     * shown in a message dialog and the table stays empty.
     */
    private void attGrade() {
        tb_grade.clear();

        Dao_Select dao_Select = new Dao_Select(Mdl_Tables.grade);

        tb_grade.addWhere(dao_Select);
        tb_grade.addOrderBy(dao_Select);

        dao_Select.setLimit(tb_grade.getLimit());
        dao_Select.setOffset(tb_grade.getOffset());

        try {
            tb_grade.addAll(dao_Select.select(
                    Mdl_Col_grade.i_gra_codigo, 
                    Mdl_Col_grade.s_gra_descricao
            ));
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        // Runs even after a failed select; with no grade selected, attOpcGrade only clears the
        // options.
        attOpcGrade();
    }

    /**
     * Loads only options whose i_ogr_codigo_gra equals the selected grade's code; with grade code
     * 3 selected, the query gets the condition AND i_ogr_codigo_gra = 3. With no grade selected,
     * it returns leaving an empty table.
     */
    private void attOpcGrade() {
        tb_opcgrade.clear();
        Model grade = tb_grade.getItem();
        if (grade == null) return;

        Dao_Select dao_Select = new Dao_Select(Mdl_Tables.opc_grade);
        
        dao_Select.addWhere(
                Tipo_Condicao.AND, 
                Mdl_Col_opc_grade.i_ogr_codigo_gra, 
                Tipo_Operacao.IGUAL, 
                grade.getInteger(Mdl_Col_grade.i_gra_codigo)
        );
        
        // Unlike attGrade, no table filter is added here: only the table's ordering, limit and
        // offset go on top of the grade condition.
        tb_opcgrade.addOrderBy(dao_Select);

        dao_Select.setLimit(tb_opcgrade.getLimit());
        dao_Select.setOffset(tb_opcgrade.getOffset());

        try {
            tb_opcgrade.addAll(dao_Select.select(
                    Mdl_Col_opc_grade.i_ogr_codigo, 
                    Mdl_Col_opc_grade.i_ogr_codigo_gra, 
                    Mdl_Col_opc_grade.s_ogr_descricao
            ));
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }
}
