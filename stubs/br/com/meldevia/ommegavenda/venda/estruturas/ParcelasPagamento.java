// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas;

import static br.com.meldevia.classevenda.funcoes.venda.Calculo_Venda.arredonda;

import br.com.meldevia.classevenda.funcoes.venda.Calculo_Venda;
import br.com.meldevia.ommegautil.NumeroPaleativo;
import br.com.meldevia.ommegavenda.venda.exception.VendaException;
import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** Instalments of one cheque/card payment, with the values new instalments take. */
public class ParcelasPagamento implements Serializable {

    private double totalParcelar;
    private int numeroParcelas = 1;
    private int dias = 30;
    private boolean diaMes;
    private LocalDate dataEmissao = LocalDate.now();
    private String documento = "";
    private String agencia = "";
    private String conta = "";
    private int codigoEntidade;
    private String nomeEntidade = "";
    private final List<Grupo_Parcelas> parcelas = new ArrayList<>();

    public List<Grupo_Parcelas> Get_Parcelas_Queue() {
        return parcelas;
    }

    public void configura(double total, int numero, LocalDate emissao, int entidade) {
        totalParcelar = arredonda(total, 2);
        numeroParcelas = numero;
        dataEmissao = emissao == null ? LocalDate.now() : emissao;
        codigoEntidade = entidade;
    }

    public double getTotalParcelar() {
        return totalParcelar;
    }

    public double getTotalParcelado() {
        double t = 0;
        for (Grupo_Parcelas p : parcelas) t += p.Valor_Parcela == null ? 0 : p.Valor_Parcela.toDouble();
        return arredonda(t, 2);
    }

    public int getDias() {
        return dias;
    }

    public void setDias(int dias) {
        this.dias = dias;
    }

    public int getNumeroParcelas() {
        return numeroParcelas;
    }

    public void setNumeroParcelas(int numeroParcelas) {
        this.numeroParcelas = numeroParcelas;
    }

    public void setDiaMes(boolean diaMes) {
        this.diaMes = diaMes;
    }

    public void setDocumento(String documento) {
        this.documento = documento == null ? "" : documento.trim();
    }

    public void setAgencia(String agencia) {
        this.agencia = agencia == null ? "" : agencia.trim();
    }

    public void setConta(String conta) {
        this.conta = conta == null ? "" : conta.trim();
    }

    public void setCodigoEntidade(int codigoEntidade) {
        this.codigoEntidade = codigoEntidade;
    }

    public void setNomeEntidade(String nomeEntidade) {
        this.nomeEntidade = nomeEntidade == null ? "" : nomeEntidade;
    }

    /**
     * Adds numeroParcelas instalments for what is not yet split, dias apart (or a month apart)
     * after the last one, with the payment's document, bank and account; a numeric document goes
     * up by one on each instalment (cheque numbers).
     */
    public void calcula() throws VendaException {
        double restante = arredonda(totalParcelar - getTotalParcelado(), 2);
        if (restante <= 0) throw new VendaException("O pagamento já está todo parcelado.");
        if (numeroParcelas < 1) throw new VendaException("Número de parcelas inválido: " + numeroParcelas);
        LocalDate base = parcelas.isEmpty() ? dataEmissao : parcelas.get(parcelas.size() - 1).Vencimento;
        List<LocalDate> datas = Calculo_Venda.vencimentos(base, numeroParcelas, dias, 0, null, diaMes);
        double[] valores = Calculo_Venda.divide(restante, numeroParcelas, 1);
        String doc = documento;
        for (int i = 0; i < numeroParcelas; i++) {
            Grupo_Parcelas p = new Grupo_Parcelas();
            p.Numero = parcelas.size() + 1;
            p.Vencimento = datas.get(i);
            p.Valor_Parcela = new NumeroPaleativo(valores[i]);
            p.Documento = doc;
            p.Agencia = agencia;
            p.Conta = conta;
            p.Entidade = codigoEntidade;
            p.Nome_Entidade = nomeEntidade;
            parcelas.add(p);
            doc = proximoDocumento(doc);
        }
    }

    private static String proximoDocumento(String doc) {
        if (doc == null || !doc.matches("\\d{1,18}")) return doc;
        String prox = String.valueOf(Long.parseLong(doc) + 1);
        return prox.length() < doc.length() ? "0".repeat(doc.length() - prox.length()) + prox : prox;
    }

    /** Adds an instalment typed by the user. */
    public void adiciona(Grupo_Parcelas parcela) throws VendaException {
        if (parcela == null || parcela.Vencimento == null) throw new VendaException("Vencimento da parcela não informado.");
        double v = parcela.Valor_Parcela == null ? 0 : arredonda(parcela.Valor_Parcela.toDouble(), 2);
        if (!(v > 0)) throw new VendaException("Valor da parcela deve ser maior que zero.");
        double restante = arredonda(totalParcelar - getTotalParcelado(), 2);
        if (v > restante) throw new VendaException("Valor da parcela maior que o restante (" + restante + ").");
        parcela.Numero = parcelas.size() + 1;
        parcelas.add(parcela);
    }

    /** Removes instalment numero and renumbers the others. */
    public void remove(int numero) throws VendaException {
        if (!parcelas.removeIf(p -> p.Numero == numero)) throw new VendaException("Parcela " + numero + " não encontrada.");
        for (int i = 0; i < parcelas.size(); i++) parcelas.get(i).Numero = i + 1;
    }

    public Grupo_Parcelas parcela(int posicao) throws VendaException {
        if (posicao < 0 || posicao >= parcelas.size()) throw new VendaException("Parcela " + (posicao + 1) + " não encontrada.");
        return parcelas.get(posicao);
    }

    public void setValor(int posicao, double valor) throws VendaException {
        Grupo_Parcelas p = parcela(posicao);
        if (!(valor > 0)) throw new VendaException("Valor da parcela deve ser maior que zero.");
        double outras = getTotalParcelado() - p.Valor_Parcela.toDouble();
        if (arredonda(outras + valor, 2) > totalParcelar) throw new VendaException("Valor das parcelas ultrapassa o valor do pagamento.");
        p.Valor_Parcela = new NumeroPaleativo(arredonda(valor, 2));
    }
}
