package br.com.meldevia.ommegaview.controller.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_prodtribempresa;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.tabelas.empresa.CadastroIcmsEmpresaController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.core.notificacao.Notificacoes;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.MaterialButton;
import java.util.ArrayList;
import java.util.List;
import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

public class CadastroProdutoController extends Controller implements Cadastravel {

    @FXML private MaterialButton             btn_principaisCest, btn_principaisTributacaoIncluir, btn_principaisTributacaoAlterar,
                                             btn_principaisTributacaoExcluir, btn_forma_preco_tabelaPrecos,
                                             btn_forma_preco_formaPreco, btn_grade_adicionar, btn_grade_remover,
                                             btn_opcgrade_tudo, btn_foto_foto;
    @FXML private CustomTableView<Model>     tb_adicionais_prodtribempresa;
    @FXML private MaterialButton             btn_incluirProdTribEmpresa, btn_alterarProdTribEmpresa, btn_excluirProdTribEmpresa,
                                             btn_produtoKit, btn_produtoIndiceTecnico, btn_adicionais_codigoNfe,
                                             btn_adicionais_codEmpresa, btn_adicionais_garantiaIncluir,
                                             btn_adicionais_garantiaAlterar, btn_adicionais_garantiaExcluir, btn_salvar,
                                             btn_cancelar;

    private boolean isInsert = true;
    
    // Lista de ids do prodTribEmpresa a serem excluídos
    private List<String> listaItensProdTribEmpresaExcluidos;
    
    private boolean abrirCadastroGrade = false;
    
    private int codRetorno = 0;

    @Deprecated
    @Override
    public void show() {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.produtos.CadastroProdutoController.show()");
    }
    
    @Deprecated
    public void showAndWait(int codigo) {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.produtos.CadastroProdutoController.showAndWait()");
    }
    
    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        this.abrirCadastroGrade = parametros != null && parametros.length > 0 ? (boolean) parametros[0] : false;
        
        if (codigo > 0) {
            isInsert = false;
            onUpdate(codigo);
        } else {
            isInsert = true;
            onInsert();
        }
        
        getBundle().put("cod_produto", codigo);
        try {
            Notificacoes.PRODUTO_ESTOQUE_MINIMO_IDEAL.criar(this);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        
        super.showAndWait();
        
        return codRetorno;
    }
    
    @Override
    public void close() {
        super.close(true);
    }
       
    protected boolean verificacao() {
        if (Globais.getInteger(Glo.i_par_permite_cadastrar_produtos) == 0) {
            MensagemConfirmacaoController.criar(getStage())
                    .showAndWait("Usuário não possui permissão para cadastrar produtos.");
            return false;
        }
        
        return true;
    }
      
    @Override
    protected void iniciarBotoes() {
        // Atalhos iniciais
        addButton(btn_salvar, this::handleSalvar, KeyCode.F5);
        addButton(btn_cancelar, this::close, KeyCode.F12, KeyCode.ESCAPE);
        addButton(btn_grade_adicionar, this::handleGrade_adicionar_grade);
        
        // Atalhos Principais
        addButton(btn_principaisCest, this::handleCest);
        addButton(btn_principaisTributacaoIncluir, this::handleIncluirTributacao);
        addButton(btn_principaisTributacaoAlterar, this::handleAlterarTributacao);
        addButton(btn_principaisTributacaoExcluir, this::handleExcluirTributacao);

        // Atalhos Forma Preço
        addButton(btn_forma_preco_tabelaPrecos, this::handleTabelaPrecos);
        addButton(btn_forma_preco_formaPreco, this::handleFormaPreco);
        
        // Atalhos Grade
        addButton(btn_grade_remover, this::handleGrade_remover_grade);
        addButton(btn_opcgrade_tudo, this::handleOpcGrade_tudo);
        
        // Atalhos Foto
        addButton(btn_foto_foto, this::handleFoto);
        
        // Atalhos Adicionais
        addButton(btn_adicionais_codigoNfe, this::handleCodigoNFE);
        addButton(btn_adicionais_codEmpresa, this::handleCodigoEmpresa);
        addButton(btn_adicionais_garantiaIncluir, this::handleAdicionais_garantiaIncluir);
        addButton(btn_adicionais_garantiaAlterar, this::handleAdicionais_garantiaAlterar);
        addButton(btn_adicionais_garantiaExcluir, this::handleAdicionais_garantiaExcluir);
        addButton(btn_incluirProdTribEmpresa, () -> {
            CadastroIcmsEmpresaController cadastroIcms = 
                    setTela(CadastroIcmsEmpresaController.class, stage, false);
            cadastroIcms.showAndWaitRetorno(tb_adicionais_prodtribempresa.getItems(), null);
            if (cadastroIcms.getItemRetorno() != null) {
                tb_adicionais_prodtribempresa.getItems().add(cadastroIcms.getItemRetorno());
                tb_adicionais_prodtribempresa.getSelectionModel().selectLast();
            }
        });
        addButton(btn_alterarProdTribEmpresa, () -> {
            if (tb_adicionais_prodtribempresa.getItem() == null) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NADA_SELECIONADO);
            } else {
                CadastroIcmsEmpresaController cadastroIcms = 
                        setTela(CadastroIcmsEmpresaController.class, stage, false);
                cadastroIcms.showAndWaitRetorno(tb_adicionais_prodtribempresa.getItems(), 
                        (Model) tb_adicionais_prodtribempresa.getItem());
                tb_adicionais_prodtribempresa.refresh();
            }
        });
        addButton(btn_excluirProdTribEmpresa, () -> {
            if (tb_adicionais_prodtribempresa.getItem() == null) {
                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait(TipoMensagem.NADA_SELECIONADO);
            } else if (MensagemConfirmacaoController.criar(getStage())
                    .showAndWait(TipoMensagem.EXCLUIR.getMensagem(), TipoBotao.SIM, TipoBotao.NAO) == TipoBotao.SIM) {
                if (!((Model) tb_adicionais_prodtribempresa.getItem()).get(Mdl_Col_prodtribempresa.i_pte_codigo)
                        .equals("0")) {
                    if (listaItensProdTribEmpresaExcluidos == null) {
                        listaItensProdTribEmpresaExcluidos = new ArrayList<>(); 
                    }
                    listaItensProdTribEmpresaExcluidos.add(((Model) tb_adicionais_prodtribempresa.getItem())
                            .get(Mdl_Col_prodtribempresa.i_pte_codigo));
                }
                tb_adicionais_prodtribempresa.getItems().remove(tb_adicionais_prodtribempresa.getItem());
                tb_adicionais_prodtribempresa.refresh();
            }
        });
        addButton(btn_produtoKit, this::handleProdutosKit);
        addButton(btn_produtoIndiceTecnico, this::handleIndicesTecnicos);
    }
}
