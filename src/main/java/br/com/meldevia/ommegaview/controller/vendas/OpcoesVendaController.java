/*
 * Shows a modal column of option buttons for a sales screen and returns which option was picked.
 * showAndWaitRetorno builds the buttons for the given TipoTelaVenda, enabling or disabling each
 * one according to whether the sale already has items. It then appends a close button and blocks
 * until the window closes. Each option button stores its function-key number in retorno and closes
 * the window, so the caller gets that number, or 0 when the window is closed through Fechar, F12
 * or Escape.
 */
package br.com.meldevia.ommegaview.controller.vendas;

import br.com.meldevia.ommegacontroller.core.Aplicacao;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.util.venda.TipoTelaVenda;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.util.AcaoExecutavel;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;

public class OpcoesVendaController extends Controller {

//<editor-fold defaultstate="collapsed" desc="Objetos">
    @FXML private GridPane gp_gridPrincipal;
//</editor-fold>
    // Número da tecla de função da opção escolhida; 0 se a tela for fechada sem escolha
    private int retorno = 0;

    /**
     * Turns off the base class flag criarBarraSuperior for this window.
     */
    public OpcoesVendaController() {
        criarBarraSuperior = false;
    }

    @Override
    public void init() {

    }

    /**
     * The return value matches the F-key shown on the chosen button; for example, 7 for "Carregar
     * Pré-Venda (F7)" on a consumer note. Screen types with no case get only the close button.
     */
    public int showAndWaitRetorno( boolean tem_itens, TipoTelaVenda tipo_tela_venda ) {
        switch( tipo_tela_venda ) {
            case NOTA_CONSUMIDOR:
                criarBotoesNotaConsumidor( tem_itens );
                break;
            case DAV:
                criarBotoesDav( tem_itens );
                break;
            case PRE_VENDA:
                criarBotoesPreVenda( tem_itens );
                break;
            case PEDIDO:
                criarBotoesPedido( tem_itens );
                break;
            case NOTA_FISCAL:
                criarBotoesNotaFiscal( tem_itens );
                break;
            default:
        }
        // Added after the type-specific buttons, so it always sits last in the column.
        adicionarBotao( "Fechar (F12)", this::close, false, KeyCode.F12, KeyCode.ESCAPE );
        super.showAndWait();
        return retorno;
    }

    /**
     * Load options are disabled once the note has items, and cancelling is disabled while it has
     * none; F2 stays enabled in both cases.
     */
    private void criarBotoesNotaConsumidor( boolean tem_itens ) {
        adicionarBotao( "Informações da Nota (F2)", () -> {
            retorno = 2; close();
        }, false, KeyCode.F2 );

        adicionarBotao( "Carregar DAV (F5)", () -> {
            retorno = 5; close();
        }, tem_itens, KeyCode.F5 );

        adicionarBotao( "Carregar Pré-Venda (F7)", () -> {
            retorno = 7; close();
        }, tem_itens, KeyCode.F7 );

        adicionarBotao( "Cancelar Nota (F8)", () -> {
            retorno = 8; close();
        }, !tem_itens, KeyCode.F8 );
        
        // The OS option exists only in the DEVOK_NFCE application. It is also disabled when the
        // note has items or when the service-order component setting is not 1.
        if( Aplicacao.getAplicacao().equals( Aplicacao.DEVOK_NFCE ) ) {
            adicionarBotao( "Carregar OS (F9)", () -> {
                retorno = 9; close();
            }, tem_itens || Globais.getInteger( Glo.componente_ordem_servico ) != 1, KeyCode.F9 );
        }

        adicionarBotao( "Carregar Pedido (F10)", () -> {
            retorno = 10; close();
        }, tem_itens, KeyCode.F10 );
    }

    /**
     * Cancelling an item and clearing need items, loading and merging need an empty DAV, and F4 is
     * always enabled.
     */
    private void criarBotoesDav( boolean tem_itens ) {
        adicionarBotao( "Cancelar Item (F2)", () -> {
            retorno = 2; close();
        }, !tem_itens, KeyCode.F2 );
        adicionarBotao( "Outras Opções (F4)", () -> {
            retorno = 4; close();
        }, false, KeyCode.F4 );
        adicionarBotao( "Carregar DAV (F6)", () -> {
            retorno = 6; close();
        }, tem_itens, KeyCode.F6 );
        adicionarBotao( "Mesclar DAV (F7)", () -> {
            retorno = 7; close();
        }, tem_itens, KeyCode.F7 );
        adicionarBotao( "Limpar DAV (F8)", () -> {
            retorno = 8; close();
        }, !tem_itens, KeyCode.F8 );
    }

    /**
     * Same rules as the DAV set, but without a load option.
     */
    private void criarBotoesPreVenda( boolean tem_itens ) {
        adicionarBotao( "Cancelar Item (F2)", () -> {
            retorno = 2; close();
        }, !tem_itens, KeyCode.F2 );
        adicionarBotao( "Outras Opções (F4)", () -> {
            retorno = 4; close();
        }, false, KeyCode.F4 );
        adicionarBotao( "Mesclar PV (F7)", () -> {
            retorno = 7; close();
        }, tem_itens, KeyCode.F7 );
        adicionarBotao( "Limpar PV (F8)", () -> {
            retorno = 8; close();
        }, !tem_itens, KeyCode.F8 );
    }

    /**
     * Cancelling needs items, and loading an order needs an empty screen.
     */
    private void criarBotoesPedido( boolean tem_itens ) {
        adicionarBotao( "Cancelar Pedido (F8)", () -> {
            retorno = 8; close();
        }, !tem_itens, KeyCode.F8 );
        adicionarBotao( "Carregar Pedido (F10)", () -> {
            retorno = 10; close();
        }, tem_itens, KeyCode.F10 );
    }

    /**
     * Each branch adds its own set. Without items, only F9 and F10 are enabled. With items, F2, F8
     * and F11 are enabled, and F7 appears only in this branch, disabled.
     */
    private void criarBotoesNotaFiscal( boolean tem_itens ) {
        if( !tem_itens ) { //Sem itens:
            adicionarBotao( "Cancela Item (F2)", () -> {
                retorno = 2; close();
            }, true, KeyCode.F2 );
            adicionarBotao( "Cancela Nota (F8)", () -> {
                retorno = 8; close();
            }, true, KeyCode.F8 );
            adicionarBotao( "Venda Futura (F9)", () -> {
                retorno = 9; close();
            }, false, KeyCode.F9 );
            adicionarBotao( "Carrega Pedido (F10)", () -> {
                retorno = 10; close();
            }, false, KeyCode.F10 );
            adicionarBotao( "Comissões (F11)", () -> {
                retorno = 11; close();
            }, true, KeyCode.F11 );
        }else { // com itens
                adicionarBotao( "Cancela Item (F2)", () -> {
                    retorno = 2; close();
                }, false, KeyCode.F2 );
                adicionarBotao( "Múltiplos Pedidos (F7)", () -> {
                    retorno = 7; close();
                }, true, KeyCode.F7 );
                adicionarBotao( "Cancela Nota (F8)", () -> {
                    retorno = 8; close();
                }, false, KeyCode.F8 );
                adicionarBotao( "Venda Futura (F9)", () -> {
                    retorno = 9; close();
                }, true, KeyCode.F9 );
                adicionarBotao( "Carrega Pedido (F10)", () -> {
                    retorno = 10; close();
                }, true, KeyCode.F10 );
                adicionarBotao( "Comissões (F11)", () -> {
                    retorno = 11; close();
                }, false, KeyCode.F11 );
            }
    }

    /**
     * Buttons are appended to column 0 of the grid in the order of the calls, each 150 wide.
     * Passing true for desabilitar_botao disables the button, so a click cannot run its action;
     * the shortcut keys are registered through addButton.
     */
    private void adicionarBotao( String nome_botao, AcaoExecutavel acao_executavel, boolean desabilitar_botao, KeyCode... key_code ) {
        MaterialButton btn_botao = new MaterialButton();
        btn_botao.setText( nome_botao );
        btn_botao.setPrefWidth( 150 );
        btn_botao.setDisable( desabilitar_botao );
        addButton( btn_botao, () -> acao_executavel.executar(), key_code );
        gp_gridPrincipal.addColumn( 0, new Node[]{ btn_botao } );
    }

}
