package br.com.meldevia.ommegaview.util.notificacao;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public final class Notificador {
    
    // Tamanho da margem fixa para limitar as exibições de notificação à altura do root.
    private static final double MARGIN_ROOT = 80;
    
    // Tamanho do espaçamento entre as notificações.
    private static final double ESPACAMENTO_NOTIFICACOES = 5;

    protected final AnchorPane ap_root;
    
    protected final VBox vb_notificacoes = new VBox();
    
    protected final List<NotificacaoPopup> notificacoes = new ArrayList<>();
    
    // Usado para segurar as notificações que ainda não estão prontas até que suas alturas sejam determinadas.
    protected final List<NotificacaoPopup> buffer = new ArrayList<>();
    
    public Notificador(AnchorPane anchorPane) {
        ap_root = anchorPane;
        criarVBoxNotificacoes();
    }
    
    /**
     * Adds the notification after a one-second delay.
     */
    public final void addTest(Notificacao notificacao) {
        Timeline timeline = new Timeline(
            new KeyFrame(Duration.seconds(1.0))
        );
        
        timeline.setOnFinished((ActionEvent event) -> {
            add(notificacao);
        });

        timeline.play();
    }
    
    public final void add(Notificacao notificacao) {
        // The popup adds itself to the root here; it is shown only once its height is known.
        buffer.add(0, new NotificacaoPopup(this, notificacao));
    }
    
    /**
     * Opens the newest popup, then the older ones that fit, and hides the rest.
     */
    protected final void atualizar() {
        if (notificacoes.isEmpty()) {
            return;
        }

            int ultimo = getQtdeNotificacoesVisiveis();

            // A primeira notificação é adicionada ao final da lista de exibição
            notificacoes.get(0).animacaoAbrir();

            // Agora todas as outras notificações (a primeira já foi feita)
            for (int i = 1; i < notificacoes.size(); i++) {
                // getQtdeNotificacoesVisiveis returns an index, so every popup up to and including
                // 'ultimo' is opened.
                if (i <= ultimo) {
                    notificacoes.get(i).animacaoAbrir(0);
                } else {
                    // Notificações depois de 'ultimo' não cabem e são escondidas
                    notificacoes.get(i).animacaoEsconder();
                }
            }
    }
    
    protected final void remover(NotificacaoPopup notificacao) {
        // Leaves the list, the root and the VBox, so it can never be shown again.
        notificacoes.remove(notificacao);

        ap_root.getChildren().remove(notificacao);
        vb_notificacoes.getChildren().remove(notificacao);
        
        atualizar();
    }
    
    /**
     * Obtém o índice da última notificação que cabe na altura do ap_root,
     * descontando a margem definida na constante {@link #MARGIN_ROOT}.
     * 
     * @return O índice da última notificação que pode ser exibida.
     */
    private int getQtdeNotificacoesVisiveis() {
        // With a root 600 tall and popups 100 tall, each step adds 105: 105, 210, 315, 420 and
        // 525. The last is not below 520, so the result is 3.
        double alturaMaxima = ap_root.getHeight() - MARGIN_ROOT;
        int qtdeNotificacoesVisiveis = 0;
        double somaAlturas = 0;

        for (int i = 0; i < notificacoes.size(); ++i) {

            // Some as alturas de todas as notificações até esta,
            // incluindo o espaçamento entre elas.
            somaAlturas += notificacoes.get(i).height + ESPACAMENTO_NOTIFICACOES;
            if (somaAlturas < alturaMaxima) {

                // Esta notificação ainda cabe.
                qtdeNotificacoesVisiveis = i;
            } else {

                // Esta notificação não cabe.
                break;
            }
        }

        // This is 0 when even the first popup does not fit, so the newest popup is always shown.
        return qtdeNotificacoesVisiveis;
    }
    
    private void criarVBoxNotificacoes() {
        vb_notificacoes.setSpacing(ESPACAMENTO_NOTIFICACOES);
        AnchorPane.setRightAnchor(vb_notificacoes, 10D);
        // The VBox sits at the bottom right of the root and grows upward as popups are added.
        AnchorPane.setBottomAnchor(vb_notificacoes, 40D);
        
        ap_root.getChildren().add(vb_notificacoes);
    }
}
