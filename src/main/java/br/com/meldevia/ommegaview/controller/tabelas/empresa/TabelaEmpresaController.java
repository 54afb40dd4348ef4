/*
 * Lists companies from tempresa in a paged, searchable table and works in two modes. show and
 * showAndWait expose include, alter and delete, while showAndWaitRetorno exposes only select and
 * returns codRetorno, which is filled through setCodRetorno. Every button handler passes this
 * table and ccodempresa to a Listavel helper, and refreshes go through atualizaTabela. Including a
 * company first checks the company count against a global limit, then requires the release screen
 * to return true.
 */
package br.com.meldevia.ommegaview.controller.tabelas.empresa;

import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Funcao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.configuracoes.TelaLiberacaoController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.CustomTableViewPai;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class TabelaEmpresaController extends Controller implements Listavel {
    @FXML private LabelValor<String>               lb_pesquisa;
    @FXML private TextFieldValor<String>           tf_pesquisa;
    @FXML private CustomTableView<Model>           tb_empresa;
    @FXML private TableColumn<Model, String>       tb_empresa_col_codigo;
    @FXML private TableColumn<Model, String>       tb_empresa_col_nomeFantasia;
    @FXML private TableColumn<Model, String>       tb_empresa_col_razaoSocial;
    @FXML private TableColumn<Model, String>       tb_empresa_col_inscricao;
    @FXML private TableColumn<Model, String>       tb_empresa_col_cnpj;
    @FXML private TableColumn<Model, String>       tb_empresa_col_endereco;
    @FXML private TableColumn<Model, String>       tb_empresa_col_cidade;
    @FXML private TableColumn<Model, String>       tb_empresa_col_bairro;
    @FXML private TableColumn<Model, String>       tb_empresa_col_cep;
    @FXML private MaterialButton                   btn_selecionar;
    @FXML private MaterialButton                   btn_incluir;
    @FXML private MaterialButton                   btn_alterar;
    @FXML private MaterialButton                   btn_excluir;
    @FXML private MaterialButton                   btn_voltar;
    
    
    /**
     * Stays 0 unless setCodRetorno is called, so a selection dialog closed without choosing a row
     * returns 0.
     */
    private int codRetorno = 0;
    
    
    @Override
    public void init() {
        super.setTitulo("Tabela de Empresas");
        tf_pesquisa.setValor("");
    }    
    
    @Override
    public void setCodRetorno(int codigo){
        codRetorno = codigo;
    }
    
    /**
     * Browse mode hides select and shows the editing buttons. showAndWaitRetorno sets the opposite
     * visibility before blocking.
     */
    @Override
    public void show(){
        btn_selecionar.setVisible(false);
        btn_incluir.setVisible(true);
        btn_alterar.setVisible(true);
        btn_excluir.setVisible(true);
        super.show();
    }
    
    @Override
    public void showAndWait(){
        btn_selecionar.setVisible(false);
        btn_incluir.setVisible(true);
        btn_alterar.setVisible(true);
        btn_excluir.setVisible(true);
        super.showAndWait();
    }
    
    @Override
    public int showAndWaitRetorno(Object...parametros){
        btn_selecionar.setVisible(true);
        btn_incluir.setVisible(false);
        btn_alterar.setVisible(false);
        btn_excluir.setVisible(false);
        super.showAndWait();
        
        return codRetorno;
    }
    
    @Override
    protected void iniciarBotoes(){
        addButton(btn_selecionar,   () -> Listavel.handleSelecionar(this, tb_empresa, Mdl_Col_tempresa.ccodempresa),               KeyCode.F2);        
        addButton(btn_incluir,      () -> {
            // The && short-circuits, so the release screen opens only after the count check
            // passes, and the registration form opens only if that screen also returns true.
            if(permiteCadastrarEmpresa() && setTela(TelaLiberacaoController.class, stage, true).showAndWaitRetorno()){
                Listavel.handleCadastrar(this, CadastroEmpresaController.class, tb_empresa);
            }
        }, KeyCode.F6);
        
        addButton(btn_alterar,      () -> Listavel.handleCadastrar(this, CadastroEmpresaController.class, tb_empresa, Mdl_Col_tempresa.ccodempresa), KeyCode.F7);
        addButton(btn_excluir,      () -> Listavel.handleExcluir(this, tb_empresa, Mdl_Col_tempresa.ccodempresa),                                 KeyCode.F8);
        addButton(btn_voltar,       () -> close(),                 KeyCode.F12,    KeyCode.ESCAPE);
        
        // Including is disabled whenever the global CPerMultEmpr equals 1, independent of the
        // count check.
        btn_incluir.setDisable(Globais.getInteger(Glo.CPerMultEmpr) == 1);
    }

    @Override
    protected void iniciarTabelas() {
        // Binds each column to its tempresa field. CNPJ and CEP are shown through their Formatacao
        // masks.
        CustomTableView.setCol(tb_empresa_col_codigo,                Mdl_Col_tempresa.ccodempresa);
        CustomTableView.setCol(tb_empresa_col_nomeFantasia,          Mdl_Col_tempresa.cfanempresa);
        CustomTableView.setCol(tb_empresa_col_razaoSocial,           Mdl_Col_tempresa.crazempresa);
        CustomTableView.setCol(tb_empresa_col_inscricao,             Mdl_Col_tempresa.cinsempresa);
        CustomTableView.setCol(tb_empresa_col_cnpj,                  Mdl_Col_tempresa.ccnpjempresa, Formatacao.CNPJ);
        CustomTableView.setCol(tb_empresa_col_endereco,              Mdl_Col_tempresa.cendempresa);
        CustomTableView.setCol(tb_empresa_col_cidade,                Mdl_Col_tempresa.ccidempresa);
        CustomTableView.setCol(tb_empresa_col_bairro,                Mdl_Col_tempresa.cbaiempresa);
        CustomTableView.setCol(tb_empresa_col_cep,                   Mdl_Col_tempresa.ccepempresa, Formatacao.CEP);
        
        // Registers atualizaTabela as the table's reload function together with the search label
        // and field, so paging and searching refill the table through it.
        tb_empresa.set((CustomTableViewPai._CustomTableViewFuncao) this::atualizaTabela, lb_pesquisa, tf_pesquisa);
        
        Listavel.iniciarDoisCliquesTabela(tb_empresa, btn_selecionar, btn_alterar);
    }

    /**
     * Counts tempresa rows with a COUNT on ccodempresa and compares the count with the global
     * empresas value. The limit applies only when that value is below 33: with 3 allowed and 3
     * rows, inclusion is refused, while with 40 allowed it is never refused. A NoQueryException
     * shows a message and also refuses.
     */
    private boolean permiteCadastrarEmpresa(){
        try {
            Dao_Select dao = new Dao_Select(Mdl_Tables.tempresa, Tipo_Funcao.COUNT);
            // The COUNT result comes back as an Object and is parsed through its string form into
            // an int.
            int empresasLicenca = Integer.parseInt(String.valueOf((Object) dao.selectFuncao(Mdl_Col_tempresa.ccodempresa)));
            
            if(Globais.getInteger(Glo.empresas) < 33 && empresasLicenca >= Globais.getInteger(Glo.empresas)){
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Limite de cadastro de empresas da licença já excedido.\n"
                        + "Por favor verifique sua licença.");
                return false;
            }
            return true;
            
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao buscar quantidade de empresas", ex);
            return false;
        }
    }
    
    private void atualizaTabela(){
        tb_empresa.clear();
        StringBuilder query = new StringBuilder();
        // Both placeholders receive the global GCEMP. With 0, the first condition matches every
        // row. With 5, only company 5 is listed.
        query.append(" select * from tempresa where 0 = ? or ccodempresa = ? ");
        
        // The order by, limit and offset clauses are appended in this sequence, which SQL
        // requires.
        this.tb_empresa.addOrderBy(query);
        this.tb_empresa.getLimit(query);
        this.tb_empresa.getOffset(query);
        
        try(PreparedStatement statement = Conexao.get(query)){
            statement.setObject(1, Globais.getInteger(Glo.GCEMP));
            statement.setObject(2, Globais.getInteger(Glo.GCEMP));
            
            try(ResultSet resultSet = statement.executeQuery()){
                // Each row copies only the nine displayed columns into its Model.
                while(resultSet.next()){
                    Model model = new Model();
                    model.put(resultSet, Mdl_Col_tempresa.ccodempresa,
                            Mdl_Col_tempresa.cfanempresa,
                            Mdl_Col_tempresa.crazempresa,
                            Mdl_Col_tempresa.cinsempresa,
                            Mdl_Col_tempresa.ccnpjempresa,
                            Mdl_Col_tempresa.cendempresa,
                            Mdl_Col_tempresa.ccidempresa,
                            Mdl_Col_tempresa.cbaiempresa,
                            Mdl_Col_tempresa.ccepempresa);                    
                    
                    this.tb_empresa.add(model);
                }
            }
        }catch(Exception ex){
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }
}
