// Stand-in for the maker's devoktef card-terminal library (not served by any registry): written from this project's callers.
package br.com.meldevia.devoktef;

import br.com.meldevia.devoktef.transacao.StatusTransacao;
import br.com.meldevia.devoktef.transacao.Transacao;
import br.com.meldevia.devoktef.transacao.ViaImpressao;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.util.Pair;

/**
 * Plain stand-in for the TEF card terminal: it approves every card payment with a positive value,
 * numbering transactions with a sequential NSU, and keeps the transactions of the current sale
 * (confirmed, cancelled or pending) until the bank is restarted; every transaction it made stays in
 * its history.
 */
public class GerenciadorTEF {

    private static final List<Transacao> HISTORICO = new ArrayList<>();
    private static int ultimoNsu = 0;

    private final List<Transacao> banco = new ArrayList<>();
    private final Set<String> cancelamentos = new HashSet<>();
    private final Set<String> impressas = new HashSet<>();
    private String dirReq = "";
    private String dirResp = "";
    private String erros = "";
    private String mensagem = "";

    public void setDirReq(String dirReq) {
        this.dirReq = dirReq == null ? "" : dirReq;
    }

    public void setDirResp(String dirResp) {
        this.dirResp = dirResp == null ? "" : dirResp;
    }

    /**
     * The terminal answers only when its request and response folders are set.
     */
    public synchronized boolean verificacaoInicial() {
        limparMensagens();
        if (pastaVazia(dirReq) || pastaVazia(dirResp)) {
            erros = "TEF inativo: pasta de comunicação do TEF não configurada.";
            return false;
        }
        mensagem = "TEF ativo.";
        return true;
    }

    /**
     * @param valor value in cents, digits only
     */
    public synchronized Pair<Boolean, Transacao> addCartao(String valor) {
        limparMensagens();
        long centavos;
        try {
            centavos = Long.parseLong(valor.trim());
        } catch (NumberFormatException ex) {
            centavos = 0;
        }
        if (centavos <= 0) {
            erros = "Transação negada: valor inválido.";
            return new Pair<>(false, null);
        }
        int numero;
        synchronized (HISTORICO) {
            numero = ++ultimoNsu;
        }
        Transacao transacao = new Transacao(String.format("%06d", numero), "REDE", String.format("%06d", (numero * 7919) % 1_000_000), centavos);
        banco.add(transacao);
        synchronized (HISTORICO) {
            HISTORICO.add(transacao);
        }
        mensagem = "Transação aprovada. NSU " + transacao.getNsu() + ".";
        return new Pair<>(true, transacao);
    }

    public synchronized void addCancelamento(String nsu) {
        cancelamentos.add(nsu);
    }

    /**
     * Confirms every pending transaction not queued for cancellation; true when any was confirmed.
     */
    public synchronized boolean fluxoCNF(StatusTransacao status) {
        boolean confirmou = false;
        for (Transacao transacao : banco) {
            if (transacao.getStatus() == StatusTransacao.PENDENTE && !cancelamentos.contains(transacao.getNsu())) {
                transacao.setStatus(status);
                confirmou = true;
            }
        }
        return confirmou;
    }

    public synchronized boolean temCancelamento() {
        for (Transacao transacao : banco) {
            if (cancelamentos.contains(transacao.getNsu()) && transacao.getStatus() != StatusTransacao.CANCELADO) {
                return true;
            }
        }
        return false;
    }

    public synchronized void cancelarCancelados() {
        for (Transacao transacao : banco) {
            if (cancelamentos.contains(transacao.getNsu())) {
                transacao.setStatus(StatusTransacao.CANCELADO);
            }
        }
    }

    /**
     * Cancels every transaction of the current bank that is not cancelled yet.
     */
    public synchronized boolean cancelarTransacoes() {
        limparMensagens();
        int canceladas = 0;
        for (Transacao transacao : banco) {
            if (transacao.getStatus() != StatusTransacao.CANCELADO) {
                transacao.setStatus(StatusTransacao.CANCELADO);
                canceladas++;
            }
        }
        if (canceladas > 0) {
            mensagem = canceladas + " transação(ões) cancelada(s).";
        }
        return true;
    }

    /**
     * Closes the current bank; its transactions stay only in the history.
     */
    public synchronized boolean reiniciarBanco() {
        banco.clear();
        cancelamentos.clear();
        impressas.clear();
        return true;
    }

    /**
     * Receipts of the transactions with the given status not printed yet, one text per copy.
     */
    public synchronized List<String> imprimir(StatusTransacao status, ViaImpressao... vias) {
        List<String> textos = new ArrayList<>();
        for (Transacao transacao : banco) {
            if (transacao.getStatus() != status || impressas.contains(transacao.getNsu() + status)) {
                continue;
            }
            for (int i = 0; i < vias.length; i++) {
                if (vias[i] != ViaImpressao.NENHUMA) {
                    textos.add(comprovante(transacao, vias[i], i == 0 ? "VIA CLIENTE" : "VIA ESTABELECIMENTO"));
                }
            }
        }
        return textos;
    }

    public synchronized void limparImpressoes() {
        for (Transacao transacao : banco) {
            if (transacao.getStatus() != StatusTransacao.PENDENTE) {
                impressas.add(transacao.getNsu() + transacao.getStatus());
            }
        }
    }

    public String getErros() {
        return erros;
    }

    public String getMensagem() {
        return mensagem;
    }

    private String comprovante(Transacao transacao, ViaImpressao via, String nomeVia) {
        String valor = String.format("R$ %d,%02d", transacao.getValorCentavos() / 100, transacao.getValorCentavos() % 100);
        String operacao = transacao.getStatus() == StatusTransacao.CANCELADO ? "CANCELAMENTO" : "VENDA CREDITO/DEBITO";
        if (via == ViaImpressao.REDUZIDA) {
            return operacao + " " + valor + " NSU:" + transacao.getNsu() + " AUT:" + transacao.getAutorizacao();
        }
        return nomeVia + "\n" + transacao.getCodRede() + "\n" + operacao + "\n"
                + transacao.getDataHora().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")) + "\n"
                + "NSU: " + transacao.getNsu() + "  AUT: " + transacao.getAutorizacao() + "\n"
                + "VALOR: " + valor;
    }

    private static boolean pastaVazia(String pasta) {
        return pasta.replace("\\Req", "").replace("\\Resp", "").replace("null", "").isBlank();
    }

    private void limparMensagens() {
        erros = "";
        mensagem = "";
    }
}
