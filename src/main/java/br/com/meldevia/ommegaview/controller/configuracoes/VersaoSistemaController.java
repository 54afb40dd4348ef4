/*
 * Shows a license summary screen filled from global settings read through Globais. On init it sets
 * the title and fills every label once. Numeric component flags become "Sim" or "Não", and the
 * coded branch and category numbers become names. One button launches the updater and the other
 * closes the window.
 */
package br.com.meldevia.ommegaview.controller.configuracoes;

import br.com.meldevia.ommegaview.controller.AplicacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.trollcomponent.MaterialButton;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;

/**
 * Tela de exibição das licenças do sistema.
 *
 */
public class VersaoSistemaController extends Controller {

    @FXML
    private Label lb_ramo;
    @FXML
    private Label lb_categoria;
    @FXML
    private Label lb_moduloResult;
    @FXML
    private Label lb_moduloPaf;
    @FXML
    private Label lb_pafsAtivosPermitidos;
    @FXML
    private Label lb_notaFiscalEletronica;
    @FXML
    private Label lb_notaFiscalServicoEletronica;
    @FXML
    private Label lb_ordemServico;
    @FXML
    private Label lb_boletosCobrebem;
    @FXML
    private Label lb_contratos;
    @FXML
    private Label lb_spedFiscal;
    @FXML
    private Label lb_agenda;
    @FXML
    private Label lb_numEmpresasPermitidas;

    @FXML
    private MaterialButton btn_atualizacao;
    @FXML
    private MaterialButton btn_sair;

    @Override
    public void init() {
        setTitulo("Extrato Licenças");
        // Labels are filled only here, so they show the global values as they stand when init
        // runs.
        preencheLabels();
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_atualizacao, this::handleAtualizacao);
        // Besides a click, F12 and Escape also close the window.
        addButton(btn_sair, this::close, KeyCode.F12, KeyCode.ESCAPE);
    }

    /**
     * The allowed-PAF and company counts are shown as raw strings. Each component flag reads "Não"
     * only when its integer is exactly 0, and "Sim" for any other value, so a flag of 2 also shows
     * "Sim".
     */
    private void preencheLabels() {
        lb_ramo.setText(preencheRamo());
        lb_categoria.setText(preencheCategoria());
        lb_pafsAtivosPermitidos.setText(Globais.getString(Glo.pafs_ativos_permitidos));
        lb_numEmpresasPermitidas.setText(Globais.getString(Glo.empresas));
        lb_moduloResult.setText(Globais.getInteger(Glo.modulo_result) == 0 ? "Não" : "Sim");
        lb_moduloPaf.setText(Globais.getInteger(Glo.modulo_paf) == 0 ? "Não" : "Sim");
        lb_notaFiscalEletronica.setText(Globais.getInteger(Glo.componente_nfe) == 0 ? "Não" : "Sim");
        lb_notaFiscalServicoEletronica.setText(Globais.getInteger(Glo.componente_nfse) == 0 ? "Não" : "Sim");
        lb_ordemServico.setText(Globais.getInteger(Glo.componente_ordem_servico) == 0 ? "Não" : "Sim");
        lb_boletosCobrebem.setText(Globais.getInteger(Glo.componente_boletos_cobrebem) == 0 ? "Não" : "Sim");
        lb_contratos.setText(Globais.getInteger(Glo.componente_contratos) == 0 ? "Não" : "Sim");
        lb_spedFiscal.setText(Globais.getInteger(Glo.componente_sped) == 0 ? "Não" : "Sim");
        lb_agenda.setText(Globais.getInteger(Glo.componente_agenda) == 0 ? "Não" : "Sim");
    }

    /**
     * Maps branch codes 1 to 17 to a display name, so 6 gives "Mercado". Any code outside that
     * range, including 0 or a negative number, returns an empty string and leaves the label blank.
     */
    public String preencheRamo() {
        switch (Globais.getInteger(Glo.ramos)) {
            case 1:
                return "Varejo Geral";
            case 2:
                return "Prestação Serviço Geral";
            case 3:
                return "Industria";
            case 4:
                return "Distribuidor";
            case 5:
                return "Confecções/Calçados";
            case 6:
                return "Mercado";
            case 7:
                return "Material de Construção";
            case 8:
                return "Ótica/Relojoaria/Jóias";
            case 9:
                return "Foto";
            case 10:
                return "Agropecuaria";
            case 11:
                return "Autopeças";
            case 12:
                return "Oficinas (Autoeletrica/Mecânica/Chapeação)";
            case 13:
                return "Celular";
            case 14:
                return "Móveis/Eletro";
            case 15:
                return "Informática";
            case 16:
                return "Panificadora";
            case 17:
                return "Salão de beleza/Estetica";
        }
        return "";
    }

    /**
     * Unlike the branch mapping, 0 is a real value here and means "Enterprise". Any value other
     * than 0, 1 or 2 gives an empty label.
     */
    private String preencheCategoria() {
        switch (Globais.getInteger(Glo.categoria)) {
            case 0:
                return "Enterprise";
            case 1:
                return "Start";
            case 2:
                return "Advanced";
        }
        return "";
    }

    /**
     * Each press creates a new AplicacaoController and asks it to start the updater. This screen
     * keeps no reference to it.
     */
    private void handleAtualizacao() {
        new AplicacaoController().chamaAtualizador();
    }

}
