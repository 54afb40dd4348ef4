/*
 * Splits a total amount into numbered installments (Parcela) held in a map keyed by installment
 * number from 1 upward. Callers set the count, interval and mesmoDia flag, or call
 * setCodFavorecido to load interval, count and entity code from a database row. calcular then
 * builds evenly split installments from the fixed start date. They can be edited with
 * incluirParcela, alterarParcela and excluirParcela, and salvar throws unless the installments add
 * up exactly to the total.
 */
package br.com.meldevia.ommegaview.util.classes;

import br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.time.LocalDate;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DevokParcelamento {

    /**
     * Rounded to two decimals in the constructor; every remaining-value check measures against
     * this figure.
     */
    private final double valorTotal;
    /**
     * Keys must match each Parcela's numero and run contiguously from 1, because new numbers come
     * from size()+1 and calcular reads key 1.
     */
    private final Map<Integer, Parcela> listaParcelas; //lista de parcelas
    private final LocalDate dataPagamento; //data do primeiro pagamento //preenchida com a data atual automaticamente
    private int codFavorecido;
    private int dias; //dias entre os pagamentos
    private int qtdParcelas;
    private int tipoPagamento;
    /**
     * When true, installments after the first fall one month apart on the first one's day of
     * month; when false they are spaced dias days apart.
     */
    private boolean mesmoDia;//pagar a partir da mesma data todos os meses

    private String documento;
    private String codEntidade;
    private String nomeEntidade;
    private String agencia;
    private String conta;

    public DevokParcelamento(double valorTotal) {
        documento = "";
        codEntidade = "";
        nomeEntidade = "";
        agencia = "";
        conta = "";


        this.valorTotal = Utilitarios.round(valorTotal, 2);
        this.listaParcelas = new HashMap<>();
        // Fixed at construction; there is no setter, so every calculation starts from this date.
        dataPagamento = DataWrapper.get().dataAtual;
    }

    /*Limpa a lista de parcelas*/
    public void limparParcelas() {
        listaParcelas.clear();
    }

    public void incluirParcela(Parcela parcela) throws DevokException {
        // This overload skips the remaining-value check, so it can push the sum past valorTotal,
        // which getValorRestante then reports as negative.
        parcela.setNumero(listaParcelas.size() + 1);
        listaParcelas.put(parcela.getNumero(), parcela);
    }

    public void incluirParcela(double valorParcela, LocalDate dataPagamento) throws DevokException {
        final double valorRestante = getValorRestante();
        // Example: total 100.00 with 70.00 already allocated rejects a 30.01 installment but
        // accepts exactly 30.00.
        if (valorRestante - valorParcela < 0) {
            throw new DevokException("Valor da parcela (R$ %s) é maior que o valor restante (R$ %s).",
                Formatacao.REAIS.formata(valorParcela), Formatacao.REAIS.formata(valorRestante));
        }

        final Parcela parcela = new Parcela();
        parcela.setNumero(listaParcelas.size() + 1);
        parcela.setValor(valorParcela);
        parcela.setDataVencimento(dataPagamento);
        // New installments copy the current document, entity, agency and account values, so set
        // those before calcular or incluirParcela.
        parcela.setDocumento(documento);
        parcela.setCodEntidade(codEntidade);
        parcela.setNomeEntidade(nomeEntidade);
        parcela.setAgencia(agencia);
        parcela.setConta(conta);
        parcela.setObservacao("");

        listaParcelas.put(parcela.getNumero(), parcela);
    }

    public void alterarParcela(Parcela parcela) throws DevokException {
        // Replaces the installment with the same number; an unused number adds a new key without
        // any renumbering.
        listaParcelas.put(parcela.getNumero(), parcela);
    }

    public void excluirParcela(Parcela parcela) throws DevokException {
        excluirParcela(parcela.getNumero());
    }

    /*Remove a parcela e renumera as seguintes*/
    public void excluirParcela(int numParcela) {
        // Each later installment moves down one key, overwriting the deleted slot, and when no
        // next key exists the key before it is removed. Example: keys 1 to 4, deleting 2: i=3
        // moves 3 to key 2, i=4 moves 4 to key 3, i=5 removes nothing, fails 5 < 3+2, and keys 1
        // to 3 remain. Deleting 4 takes the null branch at i=5 and removes key 4.
        for (int i = numParcela + 1; i < listaParcelas.size() + 2; i++) {
            final Parcela parcela = listaParcelas.remove(i);
            if (parcela == null) {
                listaParcelas.remove(i - 1);
            } else {
                parcela.setNumero(i - 1);
                listaParcelas.put(parcela.getNumero(), parcela);
            }
        }
    }

    /*Retorna a lista de parcelas*/
    public Collection<Parcela> getListaParcelas() {
        // Returns the map's live values view, whose iteration order HashMap does not promise to be
        // installment order.
        return listaParcelas.values();
    }

    /*Realiza o calculo das parcelas conforme os dados passados pelo usuario*/
    public void calcular() throws DevokException {
        // Out-of-range inputs are clamped, not rejected: a count below 1 becomes 1 and a negative
        // interval becomes 0, and the clamped values stay in the fields.
        if (qtdParcelas < 1) {
            qtdParcelas = 1;
        }
        if (dias < 0) {
            dias = 0;
        }

        // Recalculating discards every manually added or edited installment.
        limparParcelas();

        // Example: 100.00 in 3 installments gives 33.33 each and a leftover sobra of 0.01.
        final double valorParcela = Utilitarios.floor(valorTotal / qtdParcelas, 2);
        double sobra = valorTotal - Utilitarios.round(2, valorParcela * qtdParcelas);

        for (int i = 0; i < qtdParcelas; i++) {
            LocalDate dataPagamentoParcela;
            if (mesmoDia) {
                if (i == 0) {
                    // In this mode only the first installment is offset by dias.
                    dataPagamentoParcela = dataPagamento.plusDays(dias);
                } else {
                    // Each date is installment 1's due date plus i months, so key 1 must exist
                    // from the first iteration. plusMonths clamps to the month's last day: 31 Jan
                    // gives 28 or 29 Feb, yet 31 Mar for i=2, since each date counts from the
                    // first.
                    dataPagamentoParcela = listaParcelas.get(1).getDataVencimento().plusMonths(i);
                }
            } else {
                // Installment i falls i times dias days after the start, so with dias 0 every
                // installment shares the start date.
                dataPagamentoParcela = dataPagamento.plusDays(dias * i);
            }

            // While sobra is positive, one centavo moves from it into the current installment.
            // Continuing the example, the installments are 33.34, 33.33, 33.33.
            if (sobra > 0) {
                sobra = Utilitarios.round(2, sobra, -0.01);
                // Uses the checked overload, so an installment larger than the remaining value
                // aborts calcular with DevokException partway through.
                incluirParcela(Utilitarios.round(2, valorParcela, 0.01), dataPagamentoParcela);
            } else {
                incluirParcela(valorParcela, dataPagamentoParcela);
            }

        }
    }

    /*Valida se nao ha valor restante*/
    public void salvar() throws DevokException {
        validar();
    }

    public void printParcelas() {
        for (Parcela parcela : listaParcelas.values()) {
            OmmegaLog.debug(parcela);
        }
    }

    /*Seta o codigo do favorecido e carrega a quantidade de dias entre vencimentos, a quantidade de parcelas e o codigo da entidade*/
    public void setCodFavorecido(int p_codFavorecido) throws DevokException {
        codFavorecido = p_codFavorecido;
        Model AFA;
        try {
            // Selects the row whose code equals codFavorecido; a query failure is wrapped in
            // DevokException, and codFavorecido is already assigned when that happens.
            AFA = SelectFactory.createSelect(Mdl_Col_afavorecidos.ccodigofavorecido, codFavorecido,
                new Mdl_Col[]{Mdl_Col_afavorecidos.ccodigofavorecido,
                Mdl_Col_afavorecidos.i_afa_dia_vencimento,
                Mdl_Col_afavorecidos.i_afa_num_vezes,
                Mdl_Col_afavorecidos.i_afa_modalidade_cartao,
                Mdl_Col_afavorecidos.s_afa_codigo_entidade});

        } catch (Exception ex) {
            throw new DevokException(ex);
        }
        // These overwrite earlier setDias and setQtdParcelas values, so call the setters
        // afterwards to override the loaded figures.
        dias = AFA.getInteger(Mdl_Col_afavorecidos.i_afa_dia_vencimento);
        qtdParcelas = AFA.getInteger(Mdl_Col_afavorecidos.i_afa_num_vezes);

        codEntidade = AFA.get(Mdl_Col_afavorecidos.s_afa_codigo_entidade);
    }

    public double getValorTotal() {
        return valorTotal;
    }

    public LocalDate getDataPagamento() {
        return dataPagamento;
    }

    public int getDias() {
        return dias;
    }

    public void setDias(int p_dias) {
        dias = p_dias;

    }

    public int getQtdParcelas() {
        return qtdParcelas;
    }

    public void setQtdParcelas(int p_qtdParcelas) {
        qtdParcelas = p_qtdParcelas;
    }

    public void setDocumento(String documento) {
        this.documento = documento;
    }

    public String getDocumento() {
        return documento;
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

    public void setConta(String conta) {
        this.conta = conta;
    }

    public String getConta() {
        return conta;
    }

    public void setAgencia(String agencia) {
        this.agencia = agencia;
    }

    public String getAgencia() {
        return agencia;
    }

    public void setMesmoDia(boolean mesmoDia) {
        this.mesmoDia = mesmoDia;
    }

    public int getTipoPagamento() {
        return tipoPagamento;
    }

    public void setTipoPagamento(int tipoPagamento) {
        this.tipoPagamento = tipoPagamento;
    }

    /*retorna o valor restante para as parcelas*/
    public double getValorRestante() {
        // Each addition is rounded to two decimals before the final subtraction; a negative result
        // means the installments exceed the total.
        double restante = 0.0;
        for (Parcela parcela : listaParcelas.values()) {
            restante = Utilitarios.round(2, restante, parcela.getValor());
        }
        return Utilitarios.round(2, valorTotal, -restante);
    }

    @Override
    public String toString() {
        return "Prototipo{" + "codFavorecido=" + codFavorecido + ", valorTotal=" + valorTotal + ", dataPagamento=" + dataPagamento + ", dias=" + dias + ", qtdParcelas=" + qtdParcelas + ", tipoPagamento=" + tipoPagamento + ", valorRestante=" + getValorRestante() + '}';
    }

    private boolean validar() throws DevokException {
        final double valorRestante = getValorRestante();
        // Any nonzero remainder fails, positive when installments fall short and negative when
        // they exceed the total.
        if (valorRestante != 0) {
            throw new DevokException("Valor restante é R$ %s.", Formatacao.REAIS.formata(valorRestante));
        }
        return true;
    }

}
