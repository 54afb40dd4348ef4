// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda;

import static br.com.meldevia.classevenda.funcoes.venda.Calculo_Venda.arredonda;

import br.com.meldevia.classevenda.funcoes.venda.Calculo_Venda;
import br.com.meldevia.ommegautil.NumeroPaleativo;
import br.com.meldevia.ommegavenda.banco.BancoCliente;
import br.com.meldevia.ommegavenda.banco.BancoCredito;
import br.com.meldevia.ommegavenda.banco.BancoEmissor;
import br.com.meldevia.ommegavenda.banco.BancoEntidade;
import br.com.meldevia.ommegavenda.banco.BancoOperacao;
import br.com.meldevia.ommegavenda.banco.BancoVendedor;
import br.com.meldevia.ommegavenda.banco.GlobaisVenda;
import br.com.meldevia.ommegavenda.venda.estruturas.CondicaoPagamento;
import br.com.meldevia.ommegavenda.venda.estruturas.Entidade;
import br.com.meldevia.ommegavenda.venda.estruturas.FormaPagamento;
import br.com.meldevia.ommegavenda.venda.estruturas.Grupo_Pagamentos;
import br.com.meldevia.ommegavenda.venda.estruturas.Grupo_Parcelas;
import br.com.meldevia.ommegavenda.venda.estruturas.ParcelasPagamento;
import br.com.meldevia.ommegavenda.venda.estruturas.TipoCondicao;
import br.com.meldevia.ommegavenda.venda.estruturas.TipoJuro;
import br.com.meldevia.ommegavenda.venda.estruturas.TipoPagamento;
import br.com.meldevia.ommegavenda.venda.estruturas.TipoQuebra;
import br.com.meldevia.ommegavenda.venda.estruturas.TotaisVenda;
import br.com.meldevia.ommegavenda.venda.estruturas.Transportadora;
import br.com.meldevia.ommegavenda.venda.estruturas.Vendedor;
import br.com.meldevia.ommegavenda.venda.estruturas.Volume;
import br.com.meldevia.ommegavenda.venda.estruturas.cliente.Cliente;
import br.com.meldevia.ommegavenda.venda.estruturas.emissor.Emissor;
import br.com.meldevia.ommegavenda.venda.estruturas.emissor.TipoTela;
import br.com.meldevia.ommegavenda.venda.estruturas.empresa.Empresa;
import br.com.meldevia.ommegavenda.venda.estruturas.item.Item;
import br.com.meldevia.ommegavenda.venda.estruturas.operacao.FinalidadeOperacao;
import br.com.meldevia.ommegavenda.venda.estruturas.operacao.Operacao;
import br.com.meldevia.ommegavenda.venda.exception.VendaException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.SerializationUtils;

/**
 * A sale of the invoice and order screens: parties, items, sale-level values, payment condition
 * with its instalments and the payments received. Values are NumeroPaleativo; refused values throw
 * VendaException with the reason. Items, taxes and totals are recomputed on every change (rules
 * in Calculo_Venda and CalculoItens); Totais_Venda always holds the current totals.
 */
public class Venda2Global implements Cloneable {

    /** Price table the items are priced from (BancoItem). */
    public int codigoTabelaPreco;
    public TotaisVenda Totais_Venda = new TotaisVenda();
    /** The items of the sale. */
    public Itens Item = new Itens();
    /** The payment condition and its instalments. */
    public Prestacoes Prestacao = new Prestacoes();

    private final int operador;
    private final GlobaisVenda globais;
    private Empresa empresa;
    private Emissor emissor;
    private Operacao operacao;
    private Cliente cliente;
    private Vendedor vendedor;
    private Transportadora transportadora = Transportadora.semTransportadora();
    private Volume volume = new Volume();
    private FinalidadeOperacao finalidade = FinalidadeOperacao.CONSUMO;
    private int tipoFrete = 9;
    private LocalDate dataEmissao = LocalDate.now();
    private double descontoVenda, acrescimoVenda, despesasVenda, freteVenda;
    private double totalItens;

    private List<CondicaoPagamento> condicoes = new ArrayList<>();
    private CondicaoPagamento condicao;
    private List<FormaPagamento> formas = new ArrayList<>();
    private List<Grupo_Pagamentos> pagamentos = new ArrayList<>();
    private List<Entidade> entidades;

    public Venda2Global(int operador, Empresa empresa, Emissor emissor, Operacao operacao, Cliente cliente, Vendedor vendedor,
            GlobaisVenda globais) throws VendaException {
        if (empresa == null || emissor == null || operacao == null || cliente == null || vendedor == null)
            throw new VendaException("Empresa, emissor, operação, cliente e vendedor são obrigatórios na venda.");
        this.operador = operador;
        this.empresa = empresa;
        this.emissor = emissor;
        this.operacao = operacao;
        this.cliente = cliente;
        this.vendedor = vendedor;
        this.globais = globais;
        padroesPrestacao();
        this.entidades = new BancoEntidade().select();
    }

    /** A copy whose items, instalments and payments can change without touching this sale. */
    @Override
    public Object clone() {
        try {
            Venda2Global c = (Venda2Global) super.clone();
            c.Totais_Venda = SerializationUtils.clone(Totais_Venda);
            c.Item = c.new Itens();
            for (Item i : Item.lista) c.Item.lista.add(SerializationUtils.clone(i));
            c.Prestacao = c.new Prestacoes();
            c.Prestacao.copia(Prestacao);
            c.volume = SerializationUtils.clone(volume);
            c.condicoes = new ArrayList<>(condicoes);
            c.formas = new ArrayList<>(formas);
            c.pagamentos = new ArrayList<>();
            for (Grupo_Pagamentos p : pagamentos) c.pagamentos.add(SerializationUtils.clone(p));
            c.entidades = new ArrayList<>(entidades);
            return c;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The company's default break and interest type (GlobaisVenda). */
    private void padroesPrestacao() {
        if (globais == null) return;
        TipoQuebra q = TipoQuebra.buscar(globais.getTipoQuebra());
        TipoJuro j = TipoJuro.buscar(globais.getTipoJuros());
        if (q != null) Prestacao.quebra = q;
        if (j != null) Prestacao.tipoJuro = j;
    }

    private static NumeroPaleativo np(double valor) {
        return new NumeroPaleativo(arredonda(valor, 2));
    }

    private static double d(NumeroPaleativo n) {
        return n == null ? 0 : n.toDouble();
    }

    // <editor-fold defaultstate="collapsed" desc="PARTES DA VENDA">
    public Empresa getEmpresa() {
        return empresa;
    }

    public Emissor getEmissor() {
        return emissor;
    }

    /** Loads issuer codigo for the invoice screen. */
    public void Set_Dados_Emissor(Integer codigo) throws VendaException {
        emissor = new BancoEmissor(codigo == null ? 0 : codigo, operador, TipoTela.VENDA).select();
    }

    public Operacao getOperacao() {
        return operacao;
    }

    public void Set_Dados_Operacao(Integer codigo) throws VendaException {
        operacao = new BancoOperacao(codigo == null ? 0 : codigo).select();
        recalcula();
    }

    public Cliente getCliente() {
        return cliente;
    }

    public void Set_Dados_Cliente(int codigo) throws VendaException {
        Set_Dados_Cliente(new BancoCliente(codigo).select());
    }

    public void Set_Dados_Cliente(Cliente novo) throws VendaException {
        if (novo == null) throw new VendaException("Cliente não informado.");
        cliente = novo;
        recalcula();
    }

    public Vendedor getVendedor() {
        return vendedor;
    }

    public void Set_Dados_Vendedor(int codigo) throws VendaException {
        Set_Dados_Vendedor(new BancoVendedor(codigo).select());
    }

    public void Set_Dados_Vendedor(Vendedor novo) throws VendaException {
        if (novo == null) throw new VendaException("Vendedor não informado.");
        vendedor = novo;
    }

    public Transportadora getTransportadora() {
        return transportadora;
    }

    public void Set_Dados_Transportadora(Transportadora nova) throws VendaException {
        if (nova == null) throw new VendaException("Transportadora não informada.");
        transportadora = nova;
    }

    public Volume getVolume() {
        return volume;
    }

    public void Set_Dados_Volume(Volume novo) throws VendaException {
        if (novo == null) throw new VendaException("Volume não informado.");
        if (novo.qtdeVolume < 0 || novo.pesoBrutoVolume < 0 || novo.pesoLiquidoVolume < 0)
            throw new VendaException("Quantidade e pesos do volume não podem ser negativos.");
        volume = novo;
    }

    public List<Entidade> getEntidades() {
        return entidades;
    }

    public FinalidadeOperacao getFinalidadeOperacao() {
        return finalidade;
    }

    public void Set_Finalidade_Operacao(FinalidadeOperacao nova) throws VendaException {
        if (nova == null) throw new VendaException("Finalidade da operação não informada.");
        finalidade = nova;
        recalcula();
    }

    public int Get_Tipo_Frete() {
        return tipoFrete;
    }

    /** NF-e freight mode: 0 to 4, or 9 for none (IllegalArgumentException otherwise). */
    public void Set_Tipo_Frete(int tipo) {
        if (tipo < 0 || (tipo > 4 && tipo != 9)) throw new IllegalArgumentException("Tipo de frete inválido: " + tipo);
        tipoFrete = tipo;
    }

    public LocalDate getDataEmissao() {
        return dataEmissao;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="ITENS E TOTAIS">
    /** The items of the sale. */
    public class Itens {

        private List<Item> lista = new ArrayList<>();

        /** Starts an empty item list; a list taken before keeps its items. */
        public void Limpa_Itens() {
            lista = new ArrayList<>();
            recalcula();
        }
    }

    public List<Item> Get_Itens_Queue() {
        return Item.lista;
    }

    public void Vende_Item(Item item) throws VendaException {
        if (item == null) throw new VendaException("Item não informado.");
        double qtde = d(item.Quantidade), unit = d(item.Unitario);
        if (!(qtde > 0)) throw new VendaException("Quantidade do item " + item.Codigo + " inválida: " + qtde);
        if (unit < 0) throw new VendaException("Valor unitário do item " + item.Codigo + " inválido: " + unit);
        if (d(item.Desconto) < 0 || d(item.Acrescimo) < 0)
            throw new VendaException("Desconto e acréscimo do item não podem ser negativos.");
        if (d(item.Desconto) > arredonda(qtde * unit, 2) + d(item.Acrescimo))
            throw new VendaException("Desconto do item " + item.Codigo + " maior que o seu valor.");
        item.numero = Item.lista.size() + 1;
        Item.lista.add(item);
        recalcula();
    }

    /** Cancels item numero (1-based); it stays in the list marked Cancelado. */
    public void Cancela_Item(int numero) throws VendaException {
        if (numero < 1 || numero > Item.lista.size()) throw new VendaException("Item " + numero + " não encontrado.");
        Item item = Item.lista.get(numero - 1);
        if (item.Cancelado) throw new VendaException("Item " + numero + " já está cancelado.");
        item.Cancelado = true;
        recalcula();
    }

    /** Number of items not cancelled. */
    public int Calcula_Qtde_Itens_Vendidos() {
        return (int) Item.lista.stream().filter(i -> !i.Cancelado).count();
    }

    public void Set_Desconto_Venda(NumeroPaleativo valor) throws VendaException {
        double v = d(valor);
        if (v < 0) throw new VendaException("Desconto não pode ser negativo.");
        if (v > 0 && v >= d(Get_Total_Liquido_Itens())) throw new VendaException("Desconto maior ou igual ao total dos itens.");
        descontoVenda = arredonda(v, 2);
        recalcula();
    }

    public NumeroPaleativo Get_Desconto_Venda() {
        return np(descontoVenda);
    }

    public NumeroPaleativo Get_Acrescimo_Venda() {
        return np(acrescimoVenda);
    }

    public void Set_Desp_Acessorias_Venda(NumeroPaleativo valor) throws VendaException {
        if (d(valor) < 0) throw new VendaException("Despesas acessórias não podem ser negativas.");
        despesasVenda = arredonda(d(valor), 2);
        recalcula();
    }

    public NumeroPaleativo Get_Desp_Acessorias_Venda() {
        return np(despesasVenda);
    }

    public void Set_Frete_Venda(NumeroPaleativo valor) throws VendaException {
        if (d(valor) < 0) throw new VendaException("Frete não pode ser negativo.");
        freteVenda = arredonda(d(valor), 2);
        recalcula();
    }

    public NumeroPaleativo Get_Frete_Venda() {
        return np(freteVenda);
    }

    public void Calcula_Total_Venda() throws VendaException {
        recalcula();
        if (Calcula_Qtde_Itens_Vendidos() <= 0) throw new VendaException("Não há itens vendidos.");
    }

    public TotaisVenda Get_Totais_Venda() {
        return Totais_Venda;
    }

    /** Sum of the item subtotals (before the sale-level values). */
    public NumeroPaleativo Get_Total_Liquido_Itens() {
        double total = 0;
        for (Item i : Item.lista) if (!i.Cancelado) total += d(i.Subtotal_Item);
        return np(total);
    }

    public NumeroPaleativo Get_Total_Liquido() {
        return Totais_Venda.Total_Liquido;
    }

    public NumeroPaleativo Get_Total_Bruto() {
        return Totais_Venda.Total_Bruto;
    }

    public NumeroPaleativo Get_Total_Base_ICMS() {
        return Totais_Venda.Valor_BC_ICMS;
    }

    public NumeroPaleativo Get_Total_Valor_ICMS() {
        return Totais_Venda.Valor_ICMS;
    }

    public NumeroPaleativo Get_Total_Base_ICMS_ST() {
        return Totais_Venda.Valor_BC_ICMS_ST;
    }

    public NumeroPaleativo Get_Total_Valor_ICMS_ST() {
        return Totais_Venda.Valor_ICMS_ST;
    }

    public NumeroPaleativo Get_Total_Valor_PIS() {
        return Totais_Venda.PIS.Valor_PIS;
    }

    public NumeroPaleativo Get_Total_Valor_COFINS() {
        return Totais_Venda.COFINS.Valor_COFINS;
    }

    private void recalcula() {
        if (Item == null || Prestacao == null) return;
        totalItens = CalculoItens.calcula(this, Item.lista, descontoVenda, acrescimoVenda, despesasVenda, freteVenda, 0,
                Prestacao.juros, Totais_Venda);
    }

    boolean mesmaUf() {
        return cliente == null || empresa == null || cliente.getUf() == null || cliente.getUf() == empresa.getUf();
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="CONDIÇÃO DE PAGAMENTO E PRESTAÇÕES">
    /** Adds a condition; one with the same code is replaced. */
    public void Adiciona_Condicao(CondicaoPagamento nova) throws VendaException {
        if (nova == null || nova.Codigo <= 0) throw new VendaException("Condição de pagamento inválida.");
        if (nova.Tipo != 1 && nova.Tipo != 2) throw new VendaException("Tipo da condição " + nova.Codigo + " inválido: " + nova.Tipo);
        condicoes.removeIf(c -> c.Codigo == nova.Codigo);
        condicoes.add(nova);
    }

    public List<CondicaoPagamento> Get_Condicao_Pagamento_Queue() {
        return condicoes;
    }

    public void Limpa_Condicoes() {
        condicoes.clear();
    }

    /** Applies a condition of the queue (type, instalment count, days, interest, break) and, on credit, computes the instalments. */
    public void Set_Condicao_Pagamento(int codigo) throws VendaException {
        CondicaoPagamento c = null;
        for (CondicaoPagamento g : condicoes) if (g.Codigo == codigo) c = g;
        if (c == null) throw new VendaException("Condição de pagamento " + codigo + " não encontrada.");
        condicao = c;
        Prestacao.aplica(c);
        recalcula();
        // instalments are ready as soon as a credit condition is chosen
        if (c.Tipo == 2) Calcula_Parcelas();
    }

    public CondicaoPagamento Get_Condicao_Pagamento() {
        return condicao;
    }

    /** 1 = cash, 2 = instalments, 0 = not chosen yet. */
    public int Get_Tipo_Condicao() {
        return condicao == null ? 0 : condicao.Tipo;
    }

    public TipoCondicao getTipoCondicao() throws VendaException {
        TipoCondicao tipo = TipoCondicao.buscar(Get_Tipo_Condicao());
        if (tipo == null) throw new VendaException("Condição de pagamento não informada na venda.");
        return tipo;
    }

    /** The instalment plan of the sale. */
    public class Prestacoes {

        private boolean permiteEntrada;
        private double valorEntrada;
        private int numeroParcelas = 1;
        private int dias = 30;
        private int primeira;
        private LocalDate dataPrimeira;
        private boolean diaMes;
        private double juro;
        private TipoJuro tipoJuro = TipoJuro.SIMPLES;
        private TipoQuebra quebra = TipoQuebra.CENTAVOS_PRIMEIRA;
        private double juros;
        private List<Grupo_Parcelas> parcelas = new ArrayList<>();

        public TipoQuebra Get_Quebra() {
            return quebra;
        }

        private void aplica(CondicaoPagamento c) {
            numeroParcelas = Math.max(1, c.Prestacoes);
            dias = c.Dias_Entre_Prestacoes > 0 ? c.Dias_Entre_Prestacoes : 30;
            primeira = Math.max(0, c.Dias_Primeiro_Vencimento);
            dataPrimeira = c.Data_Primeira;
            diaMes = c.Dia_Mes;
            juro = Math.max(0, d(c.Juro));
            if (c.Tipo_Juro != null) tipoJuro = c.Tipo_Juro;
            if (c.Quebra != null) quebra = c.Quebra;
            if (c.Tipo == 1 || !permiteEntrada) valorEntrada = 0;
            parcelas.clear();
            juros = 0;
        }

        private void copia(Prestacoes o) {
            permiteEntrada = o.permiteEntrada;
            valorEntrada = o.valorEntrada;
            numeroParcelas = o.numeroParcelas;
            dias = o.dias;
            primeira = o.primeira;
            dataPrimeira = o.dataPrimeira;
            diaMes = o.diaMes;
            juro = o.juro;
            tipoJuro = o.tipoJuro;
            quebra = o.quebra;
            juros = o.juros;
            for (Grupo_Parcelas p : o.parcelas) parcelas.add(SerializationUtils.clone(p));
        }

        private double totalParcelar() {
            return totalItens;
        }

        private double financiado() {
            return arredonda(totalParcelar() - valorEntrada + juros, 2);
        }

        private double parcelado() {
            double t = 0;
            for (Grupo_Parcelas p : parcelas) t += d(p.Valor_Parcela);
            return arredonda(t, 2);
        }
    }

    public void Set_Permite_Entrada(boolean permite) {
        Prestacao.permiteEntrada = permite;
        if (!permite) Prestacao.valorEntrada = 0;
    }

    public boolean Get_Permite_Entrada() {
        return Prestacao.permiteEntrada;
    }

    /** What the instalments pay, down payment included: the sale's net without interest. */
    public NumeroPaleativo Get_Total_Parcelar() {
        return np(Prestacao.totalParcelar());
    }

    public void Set_Valor_Entrada(NumeroPaleativo valor) throws VendaException {
        double v = d(valor);
        if (v < 0) throw new VendaException("Valor de entrada não pode ser negativo.");
        if (v > 0 && !Prestacao.permiteEntrada) throw new VendaException("A condição de pagamento não permite entrada.");
        if (v > 0 && v >= Prestacao.totalParcelar()) throw new VendaException("Valor de entrada deve ser menor que o total a parcelar.");
        Prestacao.valorEntrada = arredonda(v, 2);
    }

    public NumeroPaleativo Get_Valor_Entrada() {
        return np(Prestacao.valorEntrada);
    }

    public void Set_Numero_Parcelas(Integer numero) throws VendaException {
        if (numero == null || numero < 1) throw new VendaException("Número de parcelas inválido: " + numero);
        Prestacao.numeroParcelas = numero;
    }

    public int Get_Numero_Parcelas() {
        return Prestacao.numeroParcelas;
    }

    public void Set_Dias(Integer valor) throws VendaException {
        if (valor == null || valor < 0) throw new VendaException("Dias entre parcelas inválido: " + valor);
        Prestacao.dias = valor;
    }

    public int Get_Dias() {
        return Prestacao.dias;
    }

    public void Set_Primeira(Integer valor) throws VendaException {
        if (valor == null || valor < 0) throw new VendaException("Dias para a primeira parcela inválido: " + valor);
        Prestacao.primeira = valor;
        Prestacao.dataPrimeira = null;
    }

    public int Get_Primeira() {
        return Prestacao.primeira;
    }

    public void Set_Data_Primeira(LocalDate data) throws VendaException {
        if (data != null && data.isBefore(dataEmissao)) throw new VendaException("Data da primeira parcela anterior à emissão.");
        Prestacao.dataPrimeira = data;
    }

    /** The first due date: the one set, or the one the days give. */
    public LocalDate Get_Data_Primeira() {
        if (Prestacao.dataPrimeira != null) return Prestacao.dataPrimeira;
        return Calculo_Venda.vencimentos(dataEmissao, 1, Prestacao.dias, Prestacao.primeira, null, Prestacao.diaMes).get(0);
    }

    public void Set_Dia_Mes(boolean mesmoDia) throws VendaException {
        Prestacao.diaMes = mesmoDia;
    }

    public boolean Get_Dia_Mes() {
        return Prestacao.diaMes;
    }

    /** Monthly interest rate in percent. */
    public void Set_Juro(NumeroPaleativo percentual) throws VendaException {
        double v = d(percentual);
        if (v < 0 || v >= 100) throw new VendaException("Percentual de juros inválido: " + v);
        Prestacao.juro = v;
    }

    public NumeroPaleativo Get_Juro() {
        return new NumeroPaleativo(Prestacao.juro);
    }

    public void Set_Tipo_Juro(TipoJuro tipo) throws VendaException {
        if (tipo == null) throw new VendaException("Tipo de juros inválido.");
        Prestacao.tipoJuro = tipo;
    }

    public TipoJuro Get_Tipo_Juro() {
        return Prestacao.tipoJuro;
    }

    public void Set_Quebra(TipoQuebra tipo) throws VendaException {
        if (tipo == null) throw new VendaException("Tipo de quebra inválido.");
        Prestacao.quebra = tipo;
    }

    public TipoQuebra Get_Quebra() {
        return Prestacao.quebra;
    }

    /** Interest of the current instalments. */
    public NumeroPaleativo Get_Juros() {
        return np(Prestacao.juros);
    }

    /** Rebuilds the instalments: total to parcel minus down payment, plus interest, split by the break. */
    public void Calcula_Parcelas() throws VendaException {
        Prestacoes p = Prestacao;
        if (p.numeroParcelas < 1) throw new VendaException("Número de parcelas inválido: " + p.numeroParcelas);
        p.parcelas.clear();
        p.juros = 0;
        double principal = arredonda(p.totalParcelar() - p.valorEntrada, 2);
        if (principal > 0) {
            List<LocalDate> datas = Calculo_Venda.vencimentos(dataEmissao, p.numeroParcelas, p.dias, p.primeira, p.dataPrimeira, p.diaMes);
            p.juros = Calculo_Venda.juros(principal, p.juro, p.tipoJuro.getCodigo(), dataEmissao, datas);
            double[] valores = Calculo_Venda.divide(principal + p.juros, p.numeroParcelas, p.quebra.getCodigo());
            for (int i = 0; i < p.numeroParcelas; i++) {
                Grupo_Parcelas g = new Grupo_Parcelas();
                g.Numero = i + 1;
                g.Vencimento = datas.get(i);
                g.Valor_Parcela = np(valores[i]);
                p.parcelas.add(g);
            }
        }
        recalcula();
    }

    public List<Grupo_Parcelas> Get_Parcelas_Queue() {
        return Prestacao.parcelas;
    }

    public NumeroPaleativo Get_Total_Parcelado() {
        return np(Prestacao.parcelado());
    }

    public void Set_Valor_Parcela(int indice, NumeroPaleativo valor) throws VendaException {
        List<Grupo_Parcelas> ps = Prestacao.parcelas;
        if (indice < 0 || indice >= ps.size()) throw new VendaException("Parcela " + (indice + 1) + " não encontrada.");
        double v = d(valor);
        if (!(v > 0)) throw new VendaException("Valor da parcela deve ser maior que zero.");
        double anteriores = 0;
        for (int i = 0; i < indice; i++) anteriores += d(ps.get(i).Valor_Parcela);
        if (arredonda(anteriores + v + (ps.size() - indice - 1) * 0.01, 2) > Prestacao.financiado())
            throw new VendaException("Valor da parcela ultrapassa o total a parcelar.");
        ps.get(indice).Valor_Parcela = np(v);
    }

    /** Splits what is left of the total over the instalments after indice. */
    public void Recalcula_Parcelas_Seguintes(int indice) throws VendaException {
        List<Grupo_Parcelas> ps = Prestacao.parcelas;
        if (indice < 0 || indice >= ps.size()) throw new VendaException("Parcela " + (indice + 1) + " não encontrada.");
        double ate = 0;
        for (int i = 0; i <= indice; i++) ate += d(ps.get(i).Valor_Parcela);
        double resto = arredonda(Prestacao.financiado() - ate, 2);
        int seguintes = ps.size() - indice - 1;
        if (seguintes == 0) {
            if (Math.abs(resto) >= 0.005) throw new VendaException("A soma das parcelas difere do total a parcelar em " + resto);
            return;
        }
        if (resto <= 0) throw new VendaException("Não há valor restante para as parcelas seguintes.");
        double[] valores = Calculo_Venda.divide(resto, seguintes, Prestacao.quebra.getCodigo());
        for (int i = 0; i < seguintes; i++) ps.get(indice + 1 + i).Valor_Parcela = np(valores[i]);
    }

    public void Set_Vencimento_Parcela(int indice, LocalDate vencimento) throws VendaException {
        List<Grupo_Parcelas> ps = Prestacao.parcelas;
        if (indice < 0 || indice >= ps.size()) throw new VendaException("Parcela " + (indice + 1) + " não encontrada.");
        if (vencimento == null) throw new VendaException("Vencimento não informado.");
        if (vencimento.isBefore(dataEmissao)) throw new VendaException("Vencimento anterior à emissão.");
        ps.get(indice).Vencimento = vencimento;
    }

    /** Final check before closing: the instalments pay the financed amount plus interest. */
    public void Checa_Valores() throws VendaException {
        if (condicao == null) throw new VendaException("Condição de pagamento não informada.");
        if (condicao.Tipo == 2) {
            if (Prestacao.parcelas.isEmpty()) throw new VendaException("Nenhuma parcela calculada.");
            if (Math.abs(Prestacao.parcelado() - Prestacao.financiado()) >= 0.005)
                throw new VendaException("Soma das parcelas (" + Prestacao.parcelado() + ") difere do total a parcelar ("
                        + Prestacao.financiado() + ").");
            for (Grupo_Parcelas p : Prestacao.parcelas)
                if (p.Vencimento == null) throw new VendaException("Parcela " + p.Numero + " sem vencimento.");
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="PAGAMENTOS">
    /** Adds a payment form; one with the same code is replaced. */
    public void Adiciona_Forma_Pagamento(FormaPagamento forma) throws VendaException {
        if (forma == null || forma.Codigo <= 0) throw new VendaException("Forma de pagamento inválida.");
        formas.removeIf(f -> f.Codigo == forma.Codigo);
        formas.add(forma);
    }

    public List<FormaPagamento> Get_Formas_Pagamento_Queue() {
        return formas;
    }

    public List<Grupo_Pagamentos> Get_Pagamento_Queue() {
        return pagamentos;
    }

    /** What the customer pays now: the down payment on credit, else the net total. */
    public NumeroPaleativo Get_Valor_Total_Pagar() {
        return Get_Tipo_Condicao() == 2 ? np(Prestacao.valorEntrada) : Totais_Venda.Total_Liquido;
    }

    public NumeroPaleativo Get_Valor_Pago() {
        double t = 0;
        for (Grupo_Pagamentos p : pagamentos) t += d(p.Valor);
        return np(t);
    }

    public NumeroPaleativo Get_Valor_Pagar() {
        return np(Math.max(0, d(Get_Valor_Total_Pagar()) - d(Get_Valor_Pago())));
    }

    public NumeroPaleativo Get_Valor_Troco() {
        return np(Math.max(0, d(Get_Valor_Pago()) - d(Get_Valor_Total_Pagar())));
    }

    public void Paga(int codigoForma, NumeroPaleativo valor) throws VendaException {
        paga(codigoForma, valor, 0, false);
    }

    /**
     * Payment with the client's open credit idCredito (ahcontas); a code that is no open credit
     * marks a gift/purchase voucher payment instead (the voucher screen passes 1).
     */
    public void Paga(int codigoForma, NumeroPaleativo valor, int idCredito) throws VendaException {
        boolean credito = BancoCredito.aberto(idCredito);
        paga(codigoForma, valor, credito ? idCredito : 0, !credito);
    }

    private void paga(int codigoForma, NumeroPaleativo valor, int idCredito, boolean valeCompra) throws VendaException {
        double v = arredonda(d(valor), 2);
        if (!(v > 0)) throw new VendaException("Valor do pagamento deve ser maior que zero.");
        double restante = d(Get_Valor_Pagar());
        if (restante <= 0) throw new VendaException("Não há valor a pagar.");
        FormaPagamento forma = null;
        for (FormaPagamento f : formas) if (f.Codigo == codigoForma) forma = f;
        // only cash-like forms give change
        if (forma != null && forma.Tipo != TipoPagamento.normal && idCredito == 0 && !valeCompra && v > restante)
            throw new VendaException("Valor maior que o restante a pagar (" + restante + ") para " + forma.Descricao + ".");
        Grupo_Pagamentos p = new Grupo_Pagamentos();
        p.Codigo_Forma = codigoForma;
        p.Descricao_Forma = forma == null ? "" : forma.Descricao;
        p.Valor = np(v);
        p.ID_Credito = idCredito;
        p.valeCompra = valeCompra;
        ParcelasPagamento pp = p.Parcelas;
        pp.configura(v, forma != null && forma.Vezes > 0 ? forma.Vezes : 1, dataEmissao, forma == null ? 0 : forma.Codigo_Entidade);
        pagamentos.add(p);
    }

    /** Reverses payment numero (1-based). */
    public void Estorna_Pagamento(int numero) throws VendaException {
        if (numero < 1 || numero > pagamentos.size()) throw new VendaException("Pagamento " + numero + " não encontrado.");
        pagamentos.remove(numero - 1);
    }

    /** Reverses the last payment made. */
    public void Estorna_Ultima_parcela_Pagamento() throws VendaException {
        if (pagamentos.isEmpty()) throw new VendaException("Não há pagamento para estornar.");
        pagamentos.remove(pagamentos.size() - 1);
    }

    private ParcelasPagamento pagamento(int indice) throws VendaException {
        if (indice < 0 || indice >= pagamentos.size()) throw new VendaException("Pagamento " + (indice + 1) + " não encontrado.");
        return pagamentos.get(indice).Parcelas;
    }

    /** The payment at indice, or null. */
    private ParcelasPagamento pagamentoOuNulo(int indice) {
        return indice >= 0 && indice < pagamentos.size() ? pagamentos.get(indice).Parcelas : null;
    }

    public NumeroPaleativo Get_Total_Parcelar_Pagamento(int indice) {
        ParcelasPagamento p = pagamentoOuNulo(indice);
        return np(p == null ? 0 : p.getTotalParcelar());
    }

    public NumeroPaleativo Get_Total_Parcelado_Pagamento(int indice) {
        ParcelasPagamento p = pagamentoOuNulo(indice);
        return np(p == null ? 0 : p.getTotalParcelado());
    }

    public int Get_Dias_Parcelas_Pagamento(int indice) {
        ParcelasPagamento p = pagamentoOuNulo(indice);
        return p == null ? 0 : p.getDias();
    }

    public void Set_Dias_Parcelas_Pagamento(int indice, Integer dias) throws VendaException {
        if (dias == null || dias < 0) throw new VendaException("Dias entre parcelas inválido: " + dias);
        pagamento(indice).setDias(dias);
    }

    public int Get_Numero_Parcelas_Pagamento(int indice) {
        ParcelasPagamento p = pagamentoOuNulo(indice);
        return p == null ? 0 : p.getNumeroParcelas();
    }

    public void Set_Numero_Parcelas_Pagamento(int indice, Integer numero) throws VendaException {
        if (numero == null || numero < 1) throw new VendaException("Número de parcelas inválido: " + numero);
        pagamento(indice).setNumeroParcelas(numero);
    }

    public void Set_Dia_Mes_Pagamento(int indice, boolean mesmoDia) throws VendaException {
        pagamento(indice).setDiaMes(mesmoDia);
    }

    public void Set_Documento_Pagamento(int indice, String valor) throws VendaException {
        pagamento(indice).setDocumento(valor);
    }

    public void Set_Agencia_Pagamento(int indice, String valor) throws VendaException {
        pagamento(indice).setAgencia(valor);
    }

    public void Set_Conta_Pagamento(int indice, String valor) throws VendaException {
        pagamento(indice).setConta(valor);
    }

    public void Set_Codigo_Entidade_Pagamento(int indice, int codigo) throws VendaException {
        pagamento(indice).setCodigoEntidade(codigo);
    }

    public void Set_Nome_Entidade_Pagamento(int indice, String nome) throws VendaException {
        pagamento(indice).setNomeEntidade(nome);
    }

    /** Adds instalments to the last payment for what it still lacks (see ParcelasPagamento.calcula). */
    public void Calcula_Parcelas_Pagamento() throws VendaException {
        pagamento(pagamentos.size() - 1).calcula();
    }

    /** Instalments of the last payment. */
    public List<Grupo_Parcelas> Get_Ultima_Parcela_Queue() {
        return pagamentos.isEmpty() ? new ArrayList<>() : pagamentos.get(pagamentos.size() - 1).Parcelas.Get_Parcelas_Queue();
    }

    public void Adiciona_Parcela_Pagamento(Grupo_Parcelas parcela) throws VendaException {
        pagamento(pagamentos.size() - 1).adiciona(parcela);
    }

    public void Estorna_Parcela_Pagamento(int numero) throws VendaException {
        pagamento(pagamentos.size() - 1).remove(numero);
    }

    public void Set_Vencimento_Parcela_Pagamento(int indice, int posicao, LocalDate vencimento) throws VendaException {
        if (vencimento == null) throw new VendaException("Vencimento da parcela não informado.");
        pagamento(indice).parcela(posicao).Vencimento = vencimento;
    }

    public void Set_Valor_Parcela_Pagamento(int indice, int posicao, NumeroPaleativo valor) throws VendaException {
        pagamento(indice).setValor(posicao, d(valor));
    }

    public void Set_Documento_Parcela_Pagamento(int indice, int posicao, String valor) throws VendaException {
        pagamento(indice).parcela(posicao).Documento = valor == null ? "" : valor.trim();
    }

    public void Set_Agencia_Parcela_Pagamento(int indice, int posicao, String valor) throws VendaException {
        pagamento(indice).parcela(posicao).Agencia = valor == null ? "" : valor.trim();
    }

    public void Set_Conta_Parcela_Pagamento(int indice, int posicao, String valor) throws VendaException {
        pagamento(indice).parcela(posicao).Conta = valor == null ? "" : valor.trim();
    }

    public void Set_Observacao_Parcela_Pagamento(int indice, int posicao, String valor) throws VendaException {
        pagamento(indice).parcela(posicao).Observacao = valor == null ? "" : valor;
    }

    public void Set_Entidade_Parcela_Pagamento(int indice, int posicao, int codigo) throws VendaException {
        pagamento(indice).parcela(posicao).Entidade = codigo;
    }

    public void Set_Nome_Entidade_Parcela_Pagamento(int indice, int posicao, String nome) throws VendaException {
        pagamento(indice).parcela(posicao).Nome_Entidade = nome == null ? "" : nome;
    }

    /** The last payment is complete when its instalments add up to its value. */
    public void Conclui_Pagamento() throws VendaException {
        ParcelasPagamento p = pagamento(pagamentos.size() - 1);
        if (p.Get_Parcelas_Queue().isEmpty()) throw new VendaException("O pagamento não possui parcelas.");
        double diferenca = arredonda(p.getTotalParcelar() - p.getTotalParcelado(), 2);
        if (Math.abs(diferenca) >= 0.005) throw new VendaException("A soma das parcelas difere do valor do pagamento em " + diferenca + ".");
    }
    // </editor-fold>

    /** Back to an empty sale with the same parties. */
    public void Limpa_Venda() {
        Item = new Itens();
        Prestacao = new Prestacoes();
        padroesPrestacao();
        descontoVenda = acrescimoVenda = despesasVenda = freteVenda = 0;
        tipoFrete = 9;
        volume = new Volume();
        transportadora = Transportadora.semTransportadora();
        finalidade = FinalidadeOperacao.CONSUMO;
        dataEmissao = LocalDate.now();
        condicoes.clear();
        condicao = null;
        pagamentos.clear();
        recalcula();
    }
}
