/*
 * Plain mutable holder for one instalment; no setter validates, so any number, date or value,
 * including zero, negative or null, is kept as given. The text fields start empty rather than
 * null, so callers can read or join them without null checks. dataVencimento stays null until set,
 * except in instances built by createParcela.
 */
package br.com.meldevia.ommegaview.util.classes;

import br.com.meldevia.noquery.datawrapper.DataWrapper;

import java.time.LocalDate;

/**
 * One instalment of a DevokParcelamento: number (key 1..n in the plan), due date, value and the
 * cheque/card data (document, entity, branch, account) copied into ahcontas when it is paid.
 */
public class Parcela {

    /**
     * Zero until set; createParcela leaves it at zero.
     */
    private int numero;
    /**
     * Null in a bare new Parcela().
     */
    private LocalDate dataVencimento;
    /**
     * Kept as a double, so a sum of many instalments can carry binary rounding, e.g. 0.1 + 0.2
     * gives 0.30000000000000004.
     */
    private double valor;
    private String documento = "";
    private String codEntidade = "";
    private String nomeEntidade = "";
    private String agencia = "";
    private String conta = "";
    private String observacao = "";

    /**
     * Blank instalment due today, for the include dialog; the plan sets its number when added.
     */
    public static Parcela createParcela() {
        final Parcela parcela = new Parcela();
        // The date is read once here, so the due date does not move if the dialog stays open past
        // midnight.
        parcela.setDataVencimento(DataWrapper.get().dataAtual);
        return parcela;
    }

    public int getNumero() {
        return numero;
    }

    public void setNumero(int numero) {
        this.numero = numero;
    }

    public LocalDate getDataVencimento() {
        return dataVencimento;
    }

    public void setDataVencimento(LocalDate dataVencimento) {
        this.dataVencimento = dataVencimento;
    }

    public double getValor() {
        return valor;
    }

    public void setValor(double valor) {
        this.valor = valor;
    }

    public String getDocumento() {
        return documento;
    }

    public void setDocumento(String documento) {
        this.documento = documento;
    }

    public String getCodEntidade() {
        return codEntidade;
    }

    public void setCodEntidade(String codEntidade) {
        this.codEntidade = codEntidade;
    }

    public String getNomeEntidade() {
        return nomeEntidade;
    }

    public void setNomeEntidade(String nomeEntidade) {
        this.nomeEntidade = nomeEntidade;
    }

    public String getAgencia() {
        return agencia;
    }

    public void setAgencia(String agencia) {
        this.agencia = agencia;
    }

    public String getConta() {
        return conta;
    }

    public void setConta(String conta) {
        this.conta = conta;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    @Override
    public String toString() {
        // Empty texts print as nothing after their '=' sign.
        return "Parcela{" + "numero=" + numero + ", dataVencimento=" + dataVencimento + ", valor=" + valor
                + ", documento=" + documento + ", codEntidade=" + codEntidade + ", nomeEntidade=" + nomeEntidade
                + ", agencia=" + agencia + ", conta=" + conta + ", observacao=" + observacao + '}';
    }
}
