package br.com.meldevia.ommegaview.controller.tabelas.usuarios;
import br.com.meldevia.mkcode.models.Mdl_Col_tseriesnf;
import br.com.meldevia.mkcode.models.Mdl_Col_tvendedores;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.TextFieldValor;
import javafx.fxml.FXML;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class CadastroUsuarioController extends Controller implements Cadastravel {

    @FXML private VBox pane_login;
    @FXML private TextFieldValor<String> tf_login_cnomope;
    @FXML private TextFieldValor<Integer> tf_login_clogempresa;

    @FXML private AnchorPane pane_gestao_compras;
    @FXML private AnchorPane pane_gestao_recebimentos;

    @FXML private VBox pane_acessos;
    @FXML private FlowPane pane_restricoes_clientes;
    @FXML private VBox pane_restricoes_produtos;
    @FXML private AnchorPane pane_restricoes_fornecedores;

    @FXML private VBox pane_venda_frenteCaixa;
    @FXML private VBox pane_venda_padroes;
    @FXML private TextFieldValor<Integer> tf_vendaPadroes_cvendusuario;
    @FXML private TextFieldValor<Integer> tf_vendaPadroes_ccliusuario;
    @FXML private TextFieldValor<Integer> tf_vendaPadroes_cseruusario;
    @FXML private TextFieldValor<Integer> tf_vendaPadroes_i_par_emissor_padrao_nfce;
    @FXML private TextFieldValor<Integer> tf_vendaPadroes_i_par_operacao_venda_tna;
    
    @FXML private FlowPane pane_venda_vendas;
    @FXML private TextFieldValor<Double> tf_venda_vendas_i_par_desconto_maximo_item;
    @FXML private TextFieldValor<Double> tf_venda_vendas_cperdesvenda;
    @FXML private TextFieldValor<Double> tf_venda_vendas_per_max_dacr;
    @FXML private ComboBoxValor<String, String> cb_venda_vendas_tabelaPreco;
    
    @FXML private VBox pane_venda_recebimentos;
    @FXML private TextFieldValor<Double> tf_vendaRecebimentos_per_max_drec;
    @FXML private TextFieldValor<Double> tf_vendaRecebimentos_per_max_dmul;
    @FXML private TextFieldValor<Double> tf_vendaRecebimentos_per_max_dcor;
    @FXML private TextFieldValor<Double> tf_vendaRecebimentos_per_max_djur;

    @FXML private GridPane pane_venda_result;
    @FXML private TextFieldValor<Integer> tf_vendaResult_i_par_cta_dest_fpgto;
    @FXML private TextFieldValor<Integer> tf_vendaResult_f_avi_din;
    @FXML private TextFieldValor<Integer> tf_vendaResult_i_par_favorecido_troco;
    @FXML private TextFieldValor<Integer> tf_vendaResult_f_rec_din;

    @FXML private VBox pane_venda_restricoesVenda;
    @FXML private VBox pane_venda_os;
    @FXML private VBox pane_venda_pedido;

    private Hyperlink hyperlink_selecionado = new Hyperlink();
    /**
     * Every check runs even after one fails, so all invalid fields are marked together and fields
     * that are now valid have their earlier mark cleared (null message).
     */
    private boolean verificarCampos() {
        boolean cadastroValido = true;

        //Venda>Result
        if ((Integer) tf_vendaResult_i_par_cta_dest_fpgto.getValor() <= 0) {
            Efeito.validaCampo(tf_vendaResult_i_par_cta_dest_fpgto, TipoMensagem.OBRIGATORIA.getMensagem());
            mostrarPane(pane_venda_result);
            cadastroValido = false;
        } else {
            Efeito.validaCampo(tf_vendaResult_i_par_cta_dest_fpgto, null);
        }
        if ((Integer) tf_vendaResult_f_avi_din.getValor() <= 0) {
            Efeito.validaCampo(tf_vendaResult_f_avi_din, TipoMensagem.OBRIGATORIO.getMensagem());
            mostrarPane(pane_venda_result);
            cadastroValido = false;
        } else {
            Efeito.validaCampo(tf_vendaResult_f_avi_din, null);
        }
        if ((Integer) tf_vendaResult_i_par_favorecido_troco.getValor() <= 0) {
            Efeito.validaCampo(tf_vendaResult_i_par_favorecido_troco, TipoMensagem.OBRIGATORIO.getMensagem());
            mostrarPane(pane_venda_result);
            cadastroValido = false;
        } else {
            Efeito.validaCampo(tf_vendaResult_i_par_favorecido_troco, null);
        }
        if ((Integer) tf_vendaResult_f_rec_din.getValor() <= 0) {
            Efeito.validaCampo(tf_vendaResult_f_rec_din, TipoMensagem.OBRIGATORIO.getMensagem());
            mostrarPane(pane_venda_result);
            cadastroValido = false;
        } else {
            Efeito.validaCampo(tf_vendaResult_f_rec_din, null);
        }

        //Venda>Recebimentos
        if ((Double) tf_vendaRecebimentos_per_max_drec.getValor() > 100) {
            Efeito.validaCampo(tf_vendaRecebimentos_per_max_drec, TipoMensagem.VALOR_INVALIDO.getMensagem());
            mostrarPane(pane_venda_recebimentos);
            cadastroValido = false;
        } else {
            Efeito.validaCampo(tf_vendaRecebimentos_per_max_drec, null);
        }
        if ((Double) tf_vendaRecebimentos_per_max_dmul.getValor() > 100) {
            Efeito.validaCampo(tf_vendaRecebimentos_per_max_dmul, TipoMensagem.VALOR_INVALIDO.getMensagem());
            mostrarPane(pane_venda_recebimentos);
            cadastroValido = false;
        } else {
            Efeito.validaCampo(tf_vendaRecebimentos_per_max_dmul, null);
        }
        if ((Double) tf_vendaRecebimentos_per_max_dcor.getValor() > 100) {
            Efeito.validaCampo(tf_vendaRecebimentos_per_max_dcor, TipoMensagem.VALOR_INVALIDO.getMensagem());
            mostrarPane(pane_venda_recebimentos);
            cadastroValido = false;
        } else {
            Efeito.validaCampo(tf_vendaRecebimentos_per_max_dcor, null);
        }
        if ((Double) tf_vendaRecebimentos_per_max_djur.getValor() > 100) {
            Efeito.validaCampo(tf_vendaRecebimentos_per_max_djur, TipoMensagem.VALOR_INVALIDO.getMensagem());
            mostrarPane(pane_venda_recebimentos);
            cadastroValido = false;
        } else {
            Efeito.validaCampo(tf_vendaRecebimentos_per_max_djur, null);
        }

        //Venda>Vendas
        if ((Double) tf_venda_vendas_i_par_desconto_maximo_item.getValor() > 100) {
            Efeito.validaCampo(tf_venda_vendas_i_par_desconto_maximo_item, TipoMensagem.VALOR_INVALIDO.getMensagem());
            mostrarPane(pane_venda_vendas);
            cadastroValido = false;
        } else {
            Efeito.validaCampo(tf_venda_vendas_i_par_desconto_maximo_item, null);
        }
        if ((Double) tf_venda_vendas_cperdesvenda.getValor() > 100) {
            Efeito.validaCampo(tf_venda_vendas_cperdesvenda, TipoMensagem.VALOR_INVALIDO.getMensagem());
            mostrarPane(pane_venda_vendas);
            cadastroValido = false;
        } else {
            Efeito.validaCampo(tf_venda_vendas_cperdesvenda, null);
        }
        if ((Double) tf_venda_vendas_per_max_dacr.getValor() > 100) {
            Efeito.validaCampo(tf_venda_vendas_per_max_dacr, TipoMensagem.VALOR_INVALIDO.getMensagem());
            mostrarPane(pane_venda_vendas);
            cadastroValido = false;
        } else {
            Efeito.validaCampo(tf_venda_vendas_per_max_dacr, null);
        }
        // A missing price table marks the field invalid for this pass. If the combo has no items
        // at all, liberaTabelaPrecoNormal is called so there is something to pick next time.
        if(cb_venda_vendas_tabelaPreco.getValue() == null){
            Efeito.validaCampo(cb_venda_vendas_tabelaPreco, TipoMensagem.OBRIGATORIA.getMensagem());
            mostrarPane(pane_venda_vendas);
            cadastroValido = false;
            if(cb_venda_vendas_tabelaPreco.getItems().size() <= 0){
                liberaTabelaPrecoNormal();
            }
        }else{
            Efeito.validaCampo(cb_venda_vendas_tabelaPreco, null);
        }
        
        //Venda>Padroes
        if ((Integer) tf_vendaPadroes_cvendusuario.getValor() == 0) {
            Efeito.validaCampo(tf_vendaPadroes_cvendusuario, TipoMensagem.OBRIGATORIO.getMensagem());
            mostrarPane(pane_venda_padroes);
            cadastroValido = false;
        } else if (!verificaVendedorAtivo((Integer) tf_vendaPadroes_cvendusuario.getValor())){
            Efeito.validaCampo(tf_vendaPadroes_cvendusuario, "Vendedor inativo");
            mostrarPane(pane_venda_padroes);
            cadastroValido = false;
        }else {
            Efeito.validaCampo(tf_vendaPadroes_cvendusuario, null);
        }
        
        if ((Integer) tf_vendaPadroes_ccliusuario.getValor() == 0) {
            Efeito.validaCampo(tf_vendaPadroes_ccliusuario, TipoMensagem.OBRIGATORIO.getMensagem());
            mostrarPane(pane_venda_padroes);
            cadastroValido = false;
        } else {
            Efeito.validaCampo(tf_vendaPadroes_ccliusuario, null);
        }
        
        if ((Integer) tf_vendaPadroes_cseruusario.getValor() == 0) {
            Efeito.validaCampo(tf_vendaPadroes_cseruusario, TipoMensagem.OBRIGATORIO.getMensagem());
            mostrarPane(pane_venda_padroes);
            cadastroValido = false;
        } else {
            Efeito.validaCampo(tf_vendaPadroes_cseruusario, null);
        }
        if ((Integer) tf_vendaPadroes_i_par_operacao_venda_tna.getValor() == 0) {
            Efeito.validaCampo(tf_vendaPadroes_i_par_operacao_venda_tna, TipoMensagem.OBRIGATORIA.getMensagem());
            mostrarPane(pane_venda_padroes);
            cadastroValido = false;
        } else {
            Efeito.validaCampo(tf_vendaPadroes_i_par_operacao_venda_tna, null);
        }

        
        //Login
        if ( ((String) tf_login_cnomope.getValor()).isEmpty()) {
            Efeito.validaCampo(tf_login_cnomope, TipoMensagem.OBRIGATORIO.getMensagem());
            mostrarPane(pane_login);
            cadastroValido = false;
        } else {
            Efeito.validaCampo(tf_login_cnomope, null);
        }
        if ((Integer) tf_login_clogempresa.getValor() == 0) {
            Efeito.validaCampo(tf_login_clogempresa, TipoMensagem.OBRIGATORIA.getMensagem());
            mostrarPane(pane_login);
            cadastroValido = false;
        } else {
            Efeito.validaCampo(tf_login_clogempresa, null);
        }
        return cadastroValido;    }

    /**
     * A seller counts as active only when i_tve_situacao_vendedor equals 1. Any other situation
     * value makes the check fail.
     */
    private boolean verificaVendedorAtivo(int codVendedor) {
        Dao_Select selectVendedor = new Dao_Select(Mdl_Tables.tvendedores);

        selectVendedor.addWhere(null, Mdl_Col_tvendedores.ccodvendedor, Tipo_Operacao.IGUAL, codVendedor);
        try{
            int situacaoVendedor = ((Model) selectVendedor.select(new Mdl_Col[] {Mdl_Col_tvendedores.i_tve_situacao_vendedor}).get(0)).getInteger(Mdl_Col_tvendedores.i_tve_situacao_vendedor);
            return (situacaoVendedor == 1);
        } catch (NoQueryException ex){
            // After showing the error, a failed query is treated as an active seller, so a lookup
            // error does not by itself block saving.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
            //Em caso de erro, o padrão será TRUE (vendedor ativo).
            return true;
        }
    }

    /**
     * Maps a pane to its breadcrumb text by comparing fx:id values, so two panes sharing an id
     * would resolve to the first match below.
     */
    private String getDescricaoLocalizacao(Pane pane) {
        if (pane.getId().equals(pane_login.getId())) {
            return "Login";
        } else if (pane.getId().equals(pane_gestao_compras.getId())) {
            return "Gest\u00e3o>Compras";
        } else if (pane.getId().equals(pane_gestao_recebimentos.getId())) {
            return "Gest\u00e3o>Recebimentos";
        } else if (pane.getId().equals(pane_acessos.getId())) {
            return "Acessos";
        } else if (pane.getId().equals(pane_restricoes_clientes.getId())) {
            return "Acessos>Restri\u00e7\u00f5es Clientes";
        } else if (pane.getId().equals(pane_restricoes_produtos.getId())) {
            return "Acessos>Restri\u00e7\u00f5es Produtos";
        } else if (pane.getId().equals(pane_restricoes_fornecedores.getId())) {
            return "Acessos>Restri\u00e7\u00f5es Fornecedores";
        } else if (pane.getId().equals(pane_venda_frenteCaixa.getId())) {
            return "Venda>Frente de Caixa";
        } else if (pane.getId().equals(pane_venda_padroes.getId())) {
            return "Venda>Padr\u00f5es";
        } else if (pane.getId().equals(pane_venda_vendas.getId())) {
            return "Venda>Vendas";
        } else if (pane.getId().equals(pane_venda_recebimentos.getId())) {
            return "Venda>Recebimentos";
        } else if (pane.getId().equals(pane_venda_result.getId())) {
            return "Venda>Result";
        } else if (pane.getId().equals(pane_venda_restricoesVenda.getId())) {
            return "Venda>Restri\u00e7\u00f5es Venda";
        } else if (pane.getId().equals(pane_venda_os.getId())) {
            return "Venda>Ordens de Servi\u00e7o";
        } else if (pane.getId().equals(pane_venda_pedido.getId())) {
            return "Venda>Pedido";
        } else {
            // An unknown pane shows a message and returns the same text instead of null, so
            // callers always get a string.
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao encontrar Descri\u00e7\u00e3o da Aba: " + pane.getId());
            return "Erro ao encontrar Descri\u00e7\u00e3o da Aba: " + pane.getId();
        }
    }
    /**
     * Only one link is highlighted at a time: the previous link's inline style is cleared before
     * the new one is styled.
     */
    private void setHyperlinkSelecionado(Hyperlink hyperlink) {
        hyperlink_selecionado.setStyle(null);
        hyperlink_selecionado = hyperlink;
        // -cor-focus is a looked-up color, so it must be defined in a stylesheet applied to the
        // scene.
        hyperlink_selecionado.setStyle("-fx-border-color: -cor-focus; -fx-text-fill: -cor-focus;");
    }
    /**
     * Looks up the series chosen as the default NFC-e emitter and reports whether its
     * i_tse_nf_eletronica value is 2.
     */
    public boolean verificaNfce(){
        Dao_Select selectNfce = new Dao_Select(Mdl_Tables.tseriesnf);
        
        selectNfce.addWhere(null, Mdl_Col_tseriesnf.cserserie, Tipo_Operacao.IGUAL, tf_vendaPadroes_i_par_emissor_padrao_nfce.getValor());
        try{
            // The column is read as text and parsed. For example, "2" gives true and "1" gives
            // false.
            String nfceStr = ((Model) selectNfce.select(new Mdl_Col[] {Mdl_Col_tseriesnf.i_tse_nf_eletronica}).get(0)).get(Mdl_Col_tseriesnf.i_tse_nf_eletronica);
            int nfce = Integer.parseInt(nfceStr);
            return (nfce == 2);
        } catch (NoQueryException ex){
            // After showing the error, a failed query is treated as not NFC-e.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
            //Em caso de erro, o padrão será FALSE (não é NFC-e).
            return false;
        }
    }
}
