package br.com.meldevia.ommegaview.controller.tabelas.usuarios;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomToggleSwitch;
import br.com.meldevia.trollcomponent.TextFieldValor;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

public class CadastroUsuarioController extends Controller implements Cadastravel {

    @FXML
    private TitledPane tp_login;
    @FXML
    private Hyperlink hl_login;

    @FXML
    private TitledPane tp_gestao;
    @FXML
    private Hyperlink hl_gestao_compras;
    @FXML
    private Hyperlink hl_gestao_recebimento;

    @FXML
    private TitledPane tp_acessos;
    @FXML
    private Hyperlink hl_acessos;
    @FXML
    private Hyperlink hl_acessos_restricoesClientes;
    @FXML
    private Hyperlink hl_acessos_restricoesProdutos;
    @FXML
    private Hyperlink hl_acessos_restricoesFornecedores;

    @FXML
    private TitledPane tp_venda;
    @FXML
    private Hyperlink hl_venda_frenteCaixa;
    @FXML
    private Hyperlink hl_venda_padroes;
    @FXML
    private Hyperlink hl_venda_vendas;
    @FXML
    private Hyperlink hl_venda_recebimentos;
    @FXML
    private Hyperlink hl_venda_result;
    @FXML
    private VBox pane_login;
    @FXML
    private AnchorPane pane_gestao_compras;
    @FXML
    private AnchorPane pane_gestao_recebimentos;
    @FXML
    private VBox pane_acessos;
    @FXML
    private FlowPane pane_restricoes_clientes;
    @FXML
    private VBox pane_restricoes_produtos;
    @FXML
    private AnchorPane pane_restricoes_fornecedores;
    @FXML
    private VBox pane_venda_frenteCaixa;
    @FXML
    private VBox pane_venda_padroes;
    @FXML
    private FlowPane pane_venda_vendas;
    @FXML
    private VBox pane_venda_recebimentos;
    @FXML
    private GridPane pane_venda_result;
    @FXML
    private Hyperlink hl_venda_restricoesVenda;
    @FXML
    private VBox pane_venda_restricoesVenda;
    @FXML
    private ComboBoxValor<String, Integer> cb_venda_restricoesVenda_i_par_bloqueia_venda_outro_cep;
    @FXML
    private ComboBoxValor<String, Integer> cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado;
    @FXML
    private Label lb_venda_restricoesVenda_bloqueiaPrazoDias1;
    @FXML
    private TextFieldValor<Integer> tf_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_dias_p;
    @FXML
    private Label lb_venda_restricoesVenda_bloqueiaPrazoDias2;
    @FXML
    private Label lb_venda_restricoesVenda_bloqueiaVistaDias1;
    @FXML
    private ComboBoxValor<String, Integer> cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_vista;
    @FXML
    private Label lb_venda_restricoesVenda_bloqueiaVistaDias2;
    @FXML
    private TextFieldValor<Integer> tf_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_dias_v;
    @FXML
    private CustomToggleSwitch ts_venda_restricoesVenda_i_par_permite_liberar_cli_spc;
    @FXML
    private CustomToggleSwitch ts_venda_restricoesVenda_i_par_permite_liberar_cli_atraso;
    @FXML
    private CustomToggleSwitch ts_venda_restricoesVenda_i_par_libera_cli_cidade;
    @FXML
    private Hyperlink hl_venda_os;
    @FXML
    private VBox pane_venda_os;
    @FXML
    private Hyperlink hl_venda_pedido;
    @FXML
    private VBox pane_venda_pedido;

    /**
     * Shared guard for both controla methods below: while either is changing controls, a nested
     * call to either returns at once, so updates between the toggles and combos cannot recurse. It
     * is reset only when the method returns normally.
     */
    private boolean flag = false;

    /**
     * Applies the release toggles to the combos. Values used: 3 = Automático, 4 = Permitido, 1 =
     * Permitir on outro_cep. Example: with both toggles on and prazo on 3, the spc step moves
     * prazo to 4 and the atraso step then sets both combos to 4 again.
     */
    private void controlaPermissoesVendaRestricoes() {

        //Evitar loop infinito
        if (flag) {
            return;
        }
        flag = true; //bloqueado

        // Only an Automático (3) choice is relaxed here; 1 and 2 stay as chosen. Since 1 is
        // neither read nor set, the day fields keep their visibility.
        if (ts_venda_restricoesVenda_i_par_permite_liberar_cli_spc.isSelected()) {
            if (cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado.getSelectedValue() == 3) { //Automatico
                cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado.selectValue(4); //Permitido
            }
            if (cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_vista.getSelectedValue() == 3) { //Automatico
                cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_vista.selectValue(4); //Permitido
            }
        }

        // Overrides every choice on both combos, so the day fields may have to be hidden and their
        // values reset to 0.
        if (ts_venda_restricoesVenda_i_par_permite_liberar_cli_atraso.isSelected()) { //Forçar permitido
            cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado.selectValue(4); //Permitido
            cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_vista.selectValue(4); //Permitido
            controlaLabelBloqueioVendaAtrasado();
        }

        if (ts_venda_restricoesVenda_i_par_libera_cli_cidade.isSelected()) {
            cb_venda_restricoesVenda_i_par_bloqueia_venda_outro_cep.selectValue(1);//Permitir
        }

        flag = false;
    }

    /**
     * Applies the combos back onto the toggles. The atraso toggle survives only when neither combo
     * is 1, 2 or 3. Example: prazo 4 and vista 1 turns atraso off and leaves spc as it is.
     */
    private void controlaBloqueiosVendasRestricoes() {

        //Evitar loop infinito
        if (flag) {
            return;
        }
        flag = true; //bloqueado

        // Automático on either combo cannot coexist with any release toggle.
        if (cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado.getSelectedValue() == 3
                || cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_vista.getSelectedValue() == 3) //Forçar automático
        {
            ts_venda_restricoesVenda_i_par_permite_liberar_cli_spc.setSelected(false);
            ts_venda_restricoesVenda_i_par_permite_liberar_cli_atraso.setSelected(false);
        }

        if (cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado.getSelectedValue() == 1
                || cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_vista.getSelectedValue() == 1) //Se possível
        {
            ts_venda_restricoesVenda_i_par_permite_liberar_cli_atraso.setSelected(false);
        }

        if (cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado.getSelectedValue() == 2
                || cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_vista.getSelectedValue() == 2) //Não permitir
        {
            ts_venda_restricoesVenda_i_par_permite_liberar_cli_atraso.setSelected(false);
        }

        // Não permitir (2) on outro_cep conflicts with releasing customers from another city.
        if (cb_venda_restricoesVenda_i_par_bloqueia_venda_outro_cep.getSelectedValue() == 2) //Não permitir
        {
            ts_venda_restricoesVenda_i_par_libera_cli_cidade.setSelected(false);
        }
        // Runs on every pass, whatever changed, so the day fields always follow the current combo
        // values.
        controlaLabelBloqueioVendaAtrasado();

        flag = false;
    }

    /**
     * The day fields are shown only for Se possível (1). In any other case the count is set to 0
     * before hiding, so a hidden field never keeps an old count, and choosing 1 again starts it at
     * 0.
     */
    private void controlaLabelBloqueioVendaAtrasado() {
        if (cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado.getSelectedValue() == 1) //Se possível
        {
            lb_venda_restricoesVenda_bloqueiaPrazoDias1.setVisible(true);
            tf_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_dias_p.setVisible(true);
            lb_venda_restricoesVenda_bloqueiaPrazoDias2.setVisible(true);
        } else {
            lb_venda_restricoesVenda_bloqueiaPrazoDias1.setVisible(false);
            tf_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_dias_p.setValor(0);
            tf_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_dias_p.setVisible(false);
            lb_venda_restricoesVenda_bloqueiaPrazoDias2.setVisible(false);
        }

        if (cb_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_vista.getSelectedValue() == 1) //Se possível
        {
            lb_venda_restricoesVenda_bloqueiaVistaDias1.setVisible(true);
            tf_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_dias_v.setVisible(true);
            lb_venda_restricoesVenda_bloqueiaVistaDias2.setVisible(true);
        } else {
            lb_venda_restricoesVenda_bloqueiaVistaDias1.setVisible(false);
            tf_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_dias_v.setValor(0);
            tf_venda_restricoesVenda_i_par_bloqueia_cliente_atrasado_dias_v.setVisible(false);
            lb_venda_restricoesVenda_bloqueiaVistaDias2.setVisible(false);
        }
    }

    @Override
    public Model getModelFinal() {
        return null;
    }

    /**
     * Shows the section's first pane only when the section is collapsed, so clicking an open
     * section keeps the pane already on screen.
     */
    private void mouseTpVenda(MouseEvent event) {
        if (!tp_venda.isExpanded()) {
            mostrarPane(pane_venda_frenteCaixa);
        }
    }

    private void mouseTpAcessos(MouseEvent event) {
        if (!tp_acessos.isExpanded()) {
            mostrarPane(pane_acessos);
        }
    }

    private void mouseTpGestao(MouseEvent event) {
        if (!tp_gestao.isExpanded()) {
            mostrarPane(pane_gestao_compras);
        }
    }

    private void mouseTpLogin(MouseEvent event) {
        if (!tp_login.isExpanded()) {
            mostrarPane(pane_login);
        }
    }

    /**
     * Each hyperlink handler marks its own link as selected and shows its matching pane, one pane
     * per link.
     */
    private void acaoHlVendaPedido(ActionEvent e) {
        setHyperlinkSelecionado(hl_venda_pedido);
        mostrarPane(pane_venda_pedido);
    }

    private void acaoHlVendaOs(ActionEvent e) {
        setHyperlinkSelecionado(hl_venda_os);
        mostrarPane(pane_venda_os);
    }

    private void acaoHlVendaRestricoesVenda(ActionEvent e) {
        setHyperlinkSelecionado(hl_venda_restricoesVenda);
        mostrarPane(pane_venda_restricoesVenda);
    }

    private void acaoHlVendaResult(ActionEvent e) {
        setHyperlinkSelecionado(hl_venda_result);
        mostrarPane(pane_venda_result);
    }

    private void acaoHlVendaRecebimentos(ActionEvent e) {
        setHyperlinkSelecionado(hl_venda_recebimentos);
        mostrarPane(pane_venda_recebimentos);
    }

    private void acaoHlVendaVendas(ActionEvent e) {
        setHyperlinkSelecionado(hl_venda_vendas);
        mostrarPane(pane_venda_vendas);
    }

    private void acaoHlVendaPadroes(ActionEvent e) {
        setHyperlinkSelecionado(hl_venda_padroes);
        mostrarPane(pane_venda_padroes);
    }

    private void acaoHlVendaFrenteCaixa(ActionEvent e) {
        setHyperlinkSelecionado(hl_venda_frenteCaixa);
        mostrarPane(pane_venda_frenteCaixa);
    }

    private void acaoHlAcessosRestricoesFornecedores(ActionEvent e) {
        setHyperlinkSelecionado(hl_acessos_restricoesFornecedores);
        mostrarPane(pane_restricoes_fornecedores);
    }

    private void acaoHlAcessosRestricoesProdutos(ActionEvent e) {
        setHyperlinkSelecionado(hl_acessos_restricoesProdutos);
        mostrarPane(pane_restricoes_produtos);
    }

    private void acaoHlAcessosRestricoesClientes(ActionEvent e) {
        setHyperlinkSelecionado(hl_acessos_restricoesClientes);
        mostrarPane(pane_restricoes_clientes);
    }

    /**
     * Shows the same pane that mouseTpAcessos opens by default for this section.
     */
    private void acaoHlAcessos(ActionEvent e) {
        setHyperlinkSelecionado(hl_acessos);
        mostrarPane(pane_acessos);
    }

    private void acaoHlGestaoRecebimento(ActionEvent e) {
        setHyperlinkSelecionado(hl_gestao_recebimento);
        mostrarPane(pane_gestao_recebimentos);
    }

    private void acaoHlGestaoCompras(ActionEvent e) {
        setHyperlinkSelecionado(hl_gestao_compras);
        mostrarPane(pane_gestao_compras);
    }

    private void acaoHlLogin(ActionEvent e) {
        setHyperlinkSelecionado(hl_login);
        mostrarPane(pane_login);
    }

}
