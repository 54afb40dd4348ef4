// Stand-in for the maker's sales engine (classevenda, not served by any registry): written from this project's callers.
package br.com.meldevia.classevenda.funcoes.venda;

import static br.com.meldevia.classevenda.funcoes.venda.Calculo_Venda.arredonda;

import br.com.meldevia.classevenda.venda.TipoCondicao;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * One sale: its parties, items, sale-level values, payment condition with its instalments, and the
 * payments received. Every change recomputes the items and totals, so the getters always answer for
 * the current state. Setters return false and leave the code, message and function in Get_Error*()
 * when a value is refused.
 *
 * Rules: item gross = unit x quantity; item subtotal = gross - item discount + item surcharge; the
 * sale discount, expenses, freight, insurance and the instalment interest are pro-rated over the
 * active items by their subtotal (rest on the last); item net = subtotal - discount share + the
 * shares + IPI + ICMS-ST; sale net = sum of item nets. Instalments: see Calculo_Venda.
 */
public class Classe_Venda extends Retorno_Erro {

    /** Amount to pay when it is not the sale's own (a payment made without items). */
    public final Controle_Pagamento pagamento = new Controle_Pagamento();

    private Grupo_Empresa empresa;
    private Grupo_Cliente cliente;
    private Grupo_Emissor emissor;
    private Grupo_Operacao operacao;
    private Grupo_Vendedor vendedor;
    private Grupo_Dados_Transportadora transportadora = new Grupo_Dados_Transportadora();
    private Grupo_Volume volume = new Grupo_Volume();
    private Grupo_Dados_Liberacao liberacaoDesconto;

    private List<Grupo_Item> itens = new ArrayList<>();
    private double descontoVenda, despesasVenda, freteVenda, seguroVenda;
    private int tipoFrete = 9;
    private int finalidade = 1;
    private LocalDate dataEmissao = LocalDate.now();
    private Grupo_Totais_Venda totais = new Grupo_Totais_Venda();
    private double totalItens;

    // payment condition and instalments
    private final List<Grupo_Condicao_Pagamento> condicoes = new ArrayList<>();
    private int condicao;
    private int tipoCondicao;
    private boolean permiteEntrada;
    private double valorEntrada;
    private double totalParcelar;
    private boolean totalParcelarFixo;
    private int numeroParcelas = 1;
    private int dias = 30;
    private int primeira;
    private LocalDate dataPrimeira;
    private boolean diaMes;
    private double juro;
    private int tipoJuro = Calculo_Venda.JURO_SIMPLES;
    private int quebra = 1;
    private double juros;
    private final List<Grupo_Parcelas> parcelas = new ArrayList<>();

    // payments
    private final List<Grupo_Formas_Pagamento> formas = new ArrayList<>();
    private final List<Grupo_Pagamentos> pagamentos = new ArrayList<>();
    private final List<Grupo_Entidades> entidades = new ArrayList<>();

    // defaults for the instalments of a cheque/card payment (this object being its Parcelas)
    private String documento = "", agencia = "", conta = "", nomeEntidade = "";
    private int codigoEntidade;

    public class Controle_Pagamento {

        private Double valorTotal;

        public boolean Set_Valor_Total(double valor) {
            if (valor < 0) return erro(50, "Valor total a pagar inválido: " + valor, "Set_Valor_Total");
            valorTotal = valor;
            return true;
        }
    }

    // <editor-fold defaultstate="collapsed" desc="PARTES DA VENDA">
    public boolean Set_Dados_Empresa(Grupo_Empresa grupo) {
        if (grupo == null) return erro(1, "Dados da empresa não informados.", "Set_Dados_Empresa");
        empresa = grupo;
        recalcula();
        return true;
    }

    public Grupo_Empresa Get_Dados_Empresa() {
        return empresa;
    }

    public boolean Set_Dados_Cliente(Grupo_Cliente grupo) {
        if (grupo == null) return erro(2, "Dados do cliente não informados.", "Set_Dados_Cliente");
        cliente = grupo;
        recalcula();
        return true;
    }

    public Grupo_Cliente Get_Dados_Cliente() {
        if (cliente == null) erro(2, "Cliente não informado na venda.", "Get_Dados_Cliente");
        return cliente;
    }

    public boolean Set_Dados_Emissor(Grupo_Emissor grupo) {
        if (grupo == null) return erro(3, "Dados do emissor não informados.", "Set_Dados_Emissor");
        emissor = grupo;
        return true;
    }

    public Grupo_Emissor Get_Dados_Emissor() {
        return emissor;
    }

    public boolean Set_Dados_Operacao(Grupo_Operacao grupo) {
        if (grupo == null) return erro(4, "Dados da operação não informados.", "Set_Dados_Operacao");
        operacao = grupo;
        recalcula();
        return true;
    }

    Grupo_Operacao operacao() {
        return operacao;
    }

    public boolean Set_Dados_Vendedor(Grupo_Vendedor grupo) {
        if (grupo == null) return erro(5, "Dados do vendedor não informados.", "Set_Dados_Vendedor");
        vendedor = grupo;
        return true;
    }

    public Grupo_Vendedor Get_Dados_Vendedor() {
        if (vendedor == null) vendedor = new Grupo_Vendedor();
        return vendedor;
    }

    public boolean Set_Dados_Transportadora(Grupo_Dados_Transportadora grupo) {
        if (grupo == null) return erro(6, "Dados da transportadora não informados.", "Set_Dados_Transportadora");
        transportadora = grupo;
        return true;
    }

    public Grupo_Dados_Transportadora Get_Dados_Transportadora() {
        return transportadora;
    }

    public void Limpa_Dados_Transportadora() {
        transportadora = new Grupo_Dados_Transportadora();
    }

    public boolean Set_Dados_Volume(Grupo_Volume grupo) {
        if (grupo == null) return erro(7, "Dados do volume não informados.", "Set_Dados_Volume");
        if (grupo.Qtde_Volume < 0 || grupo.Peso_bruto_Volume < 0 || grupo.Peso_liquido_Volume < 0)
            return erro(7, "Quantidade e pesos do volume não podem ser negativos.", "Set_Dados_Volume");
        volume = grupo;
        return true;
    }

    public Grupo_Volume Get_Dados_Volume() {
        return volume;
    }

    public boolean Set_Tipo_Frete(int tipo) {
        if (tipo < 0 || (tipo > 4 && tipo != 9)) return erro(8, "Tipo de frete inválido: " + tipo, "Set_Tipo_Frete");
        tipoFrete = tipo;
        return true;
    }

    int Get_Tipo_Frete() {
        return tipoFrete;
    }

    public boolean Set_Finalidade_Operacao(int finalidadeOperacao) {
        if (finalidadeOperacao != 1 && finalidadeOperacao != 2)
            return erro(9, "Finalidade da operação inválida: " + finalidadeOperacao, "Set_Finalidade_Operacao");
        finalidade = finalidadeOperacao;
        recalcula();
        return true;
    }

    /** 1 = final consumer, 2 = resale. */
    public int Get_Finalidade_Operacao() {
        return finalidade;
    }

    public boolean Set_Data_Emissao(LocalDate data) {
        if (data == null) return erro(10, "Data de emissão não informada.", "Set_Data_Emissao");
        dataEmissao = data;
        return true;
    }

    public LocalDate Get_Data_Emissao() {
        return dataEmissao;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="ITENS">
    public boolean Vende_Item(Grupo_Item item) {
        String f = "Vende_Item";
        if (item == null) return erro(20, "Item não informado.", f);
        if (!(item.Quantidade > 0)) return erro(21, "Quantidade do item inválida: " + item.Quantidade, f);
        if (item.Unitario < 0) return erro(22, "Valor unitário do item inválido: " + item.Unitario, f);
        if (item.Desconto < 0) return erro(23, "Desconto do item não pode ser negativo.", f);
        if (item.Acrescimo < 0) return erro(24, "Acréscimo do item não pode ser negativo.", f);
        if (item.Desconto > arredonda(item.Unitario * item.Quantidade, 2) + item.Acrescimo)
            return erro(25, "Desconto do item maior que o seu valor.", f);
        item.Numero = itens.size() + 1;
        itens.add(item);
        recalcula();
        return true;
    }

    /** Cancels item numero (1-based); the item stays in the queue, marked Cancelado. */
    public boolean Cancela_Item(int numero) {
        Grupo_Item item = item(numero);
        if (item == null) return erro(26, "Item " + numero + " não encontrado.", "Cancela_Item");
        if (item.Cancelado) return erro(27, "Item " + numero + " já está cancelado.", "Cancela_Item");
        item.Cancelado = true;
        recalcula();
        return true;
    }

    public Grupo_Item Get_Dados_Item(int numero) {
        Grupo_Item item = item(numero);
        if (item == null) erro(26, "Item " + numero + " não encontrado.", "Get_Dados_Item");
        return item;
    }

    private Grupo_Item item(int numero) {
        return numero >= 1 && numero <= itens.size() ? itens.get(numero - 1) : null;
    }

    public List<Grupo_Item> Get_Itens_Queue() {
        return itens;
    }

    /** Starts a new item list; a list taken before keeps its items. */
    public boolean Limpa_Itens_Venda() {
        itens = new ArrayList<>();
        recalcula();
        return true;
    }

    /** Number of items sold, cancelled ones included. */
    public int Get_Quantidade_Itens() {
        return itens.size();
    }

    /** Number of items not cancelled. */
    public int Calcula_Qtde_Itens_Vendidos() {
        return (int) itens.stream().filter(i -> !i.Cancelado).count();
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="VALORES DA VENDA">
    public boolean Set_Desconto_Venda(double desconto) {
        if (desconto < 0) return erro(30, "Desconto não pode ser negativo.", "Set_Desconto_Venda");
        if (desconto > 0 && desconto >= Get_Total_Liquido_Itens())
            return erro(31, "Desconto maior ou igual ao total dos itens.", "Set_Desconto_Venda");
        descontoVenda = arredonda(desconto, 2);
        recalcula();
        return true;
    }

    public double Get_Desconto_Venda() {
        return descontoVenda;
    }

    public boolean Seta_Dados_Liberacao_Desconto(Grupo_Dados_Liberacao dados) {
        if (dados == null) return erro(32, "Dados da liberação não informados.", "Seta_Dados_Liberacao_Desconto");
        liberacaoDesconto = dados;
        return true;
    }

    public boolean Set_Desp_Acessorias_Venda(double valor) {
        if (valor < 0) return erro(33, "Despesas acessórias não podem ser negativas.", "Set_Desp_Acessorias_Venda");
        despesasVenda = arredonda(valor, 2);
        recalcula();
        return true;
    }

    public boolean Set_Frete_Venda(double valor) {
        if (valor < 0) return erro(34, "Frete não pode ser negativo.", "Set_Frete_Venda");
        freteVenda = arredonda(valor, 2);
        recalcula();
        return true;
    }

    public boolean Set_Seguro_Venda(double valor) {
        if (valor < 0) return erro(35, "Seguro não pode ser negativo.", "Set_Seguro_Venda");
        seguroVenda = arredonda(valor, 2);
        recalcula();
        return true;
    }

    public boolean Calcula_Total_Venda() {
        recalcula();
        if (Calcula_Qtde_Itens_Vendidos() <= 0) return erro(36, "Não há itens vendidos.", "Calcula_Total_Venda");
        return true;
    }

    public Grupo_Totais_Venda Get_Totais_Venda() {
        return totais;
    }

    /** Sum of the item subtotals (before the sale-level values). */
    public double Get_Total_Liquido_Itens() {
        double total = 0;
        for (Grupo_Item i : itens) if (!i.Cancelado) total += i.Subtotal_Item;
        return arredonda(total, 2);
    }

    public double Get_Total_Liquido() {
        return totais.Total_Liquido;
    }

    public double Get_Total_Bruto() {
        return totais.Total_Bruto;
    }

    public double Get_Total_Base_ICMS() {
        return totais.Valor_BC_ICMS;
    }

    public double Get_Total_Valor_ICMS() {
        return totais.Valor_ICMS;
    }

    public double Get_Total_Base_ICMS_ST() {
        return totais.Valor_BC_ICMS_ST;
    }

    public double Get_Total_Valor_ICMS_ST() {
        return totais.Valor_ICMS_ST;
    }

    public double Get_Total_Valor_PIS() {
        return totais.PIS.Valor_PIS;
    }

    public double Get_Total_Valor_COFINS() {
        return totais.COFINS.Valor_COFINS;
    }

    double freteVenda() {
        return freteVenda;
    }

    double seguroVenda() {
        return seguroVenda;
    }

    double despesasVenda() {
        return despesasVenda;
    }

    /** Recomputes item values, taxes and totals. */
    private void recalcula() {
        List<Grupo_Item> ativos = new ArrayList<>();
        for (Grupo_Item i : itens) {
            i.Total_Bruto = arredonda(i.Unitario * i.Quantidade, 2);
            i.Subtotal_Item = arredonda(i.Total_Bruto - i.Desconto + i.Acrescimo, 2);
            i.Desconto_venda = i.Acrescimo_venda = i.Desp_Acessorias_Venda = i.Frete_Venda = i.Seguro_Venda = i.Juros_Venda = 0;
            if (!i.Cancelado) ativos.add(i);
        }
        double[] pesos = new double[ativos.size()];
        for (int k = 0; k < pesos.length; k++) pesos[k] = ativos.get(k).Subtotal_Item;
        double[] desc = Calculo_Venda.rateia(descontoVenda, pesos);
        double[] desp = Calculo_Venda.rateia(despesasVenda, pesos);
        double[] frete = Calculo_Venda.rateia(freteVenda, pesos);
        double[] seguro = Calculo_Venda.rateia(seguroVenda, pesos);
        double[] jur = Calculo_Venda.rateia(juros, pesos);
        boolean mesmaUf = cliente == null || empresa == null || cliente.UF == null || cliente.UF.isBlank()
                || cliente.UF.trim().equalsIgnoreCase(empresa.UF == null ? "" : empresa.UF.trim());
        Grupo_Totais_Venda t = new Grupo_Totais_Venda();
        totalItens = 0;
        for (int k = 0; k < ativos.size(); k++) {
            Grupo_Item i = ativos.get(k);
            i.Desconto_venda = desc[k];
            i.Desp_Acessorias_Venda = desp[k];
            i.Frete_Venda = frete[k];
            i.Seguro_Venda = seguro[k];
            i.Juros_Venda = jur[k];
            Calculo_Impostos.calcula(i, empresa, operacao, mesmaUf, finalidade == 1);
            double st = empresa != null && empresa.Tipo == 1 ? i.ICMS_SIMPLES.Valor_ICMS_ST : i.ICMS.Valor_ICMS_ST;
            i.Total_Liquido_venda = arredonda(i.Subtotal_Item - i.Desconto_venda + i.Acrescimo_venda + i.Desp_Acessorias_Venda
                    + i.Frete_Venda + i.Seguro_Venda + i.Juros_Venda + i.IPI.Valor_IPI + st, 2);
            i.Total_Aprox_Impostos = empresa == null ? 0 : arredonda(i.Total_Liquido_venda * empresa.Perc_aprox_impostos / 100, 2);
            totalItens += i.Total_Liquido_venda - i.Juros_Venda;
            soma(t, i);
        }
        totalItens = arredonda(totalItens, 2);
        t.Total_Desconto_Venda = descontoVenda;
        boolean simples = empresa != null && empresa.Tipo == 1;
        t.Valor_BC_ICMS = simples ? t.ICMS_SIMPLES.Valor_BC_ICMS : t.ICMS.Valor_BC_ICMS;
        t.Valor_ICMS = simples ? t.ICMS_SIMPLES.Valor_ICMS : t.ICMS.Valor_ICMS;
        t.Valor_BC_ICMS_ST = simples ? t.ICMS_SIMPLES.Valor_BC_ICMS_ST : t.ICMS.Valor_BC_ICMS_ST;
        t.Valor_ICMS_ST = simples ? t.ICMS_SIMPLES.Valor_ICMS_ST : t.ICMS.Valor_ICMS_ST;
        arredondaTotais(t);
        totais = t;
    }

    private static void soma(Grupo_Totais_Venda t, Grupo_Item i) {
        t.Total_Bruto += i.Total_Bruto;
        if (i.Tipo_Produto == 2 || (i.Tipo_Produto == 3 && i.ISSQN.Aliquota_ISSQN != 0)) t.Total_Servicos += i.Total_Bruto;
        else t.Total_Mercadorias += i.Total_Bruto;
        t.Total_Desconto_Item += i.Desconto;
        t.Total_Acrescimos += i.Acrescimo + i.Acrescimo_venda + i.Juros_Venda;
        t.Total_Liquido += i.Total_Liquido_venda;
        t.Valor_Total_Aprox_Impostos += i.Total_Aprox_Impostos;
        t.ICMS.Valor_BC_ICMS += i.ICMS.Valor_BC_ICMS;
        t.ICMS.Valor_ICMS += i.ICMS.Valor_ICMS;
        t.ICMS.Valor_BC_ICMS_ST += i.ICMS.Valor_BC_ICMS_ST;
        t.ICMS.Valor_ICMS_ST += i.ICMS.Valor_ICMS_ST;
        t.ICMS.Valor_BC_Isenta += i.ICMS.Valor_BC_Isenta;
        t.ICMS.Valor_ICMS_Deferido += i.ICMS.Valor_ICMS_Deferido;
        t.ICMS_SIMPLES.Valor_BC_ICMS += i.ICMS_SIMPLES.Valor_BC_ICMS;
        t.ICMS_SIMPLES.Valor_ICMS += i.ICMS_SIMPLES.Valor_ICMS;
        t.ICMS_SIMPLES.Valor_BC_ICMS_ST += i.ICMS_SIMPLES.Valor_BC_ICMS_ST;
        t.ICMS_SIMPLES.Valor_ICMS_ST += i.ICMS_SIMPLES.Valor_ICMS_ST;
        t.IPI.Valor_BC_IPI += i.IPI.Valor_BC_IPI;
        t.IPI.Valor_IPI += i.IPI.Valor_IPI;
        t.PIS.Valor_BC_PIS += i.PIS.Valor_BC_PIS;
        t.PIS.Valor_PIS += i.PIS.Valor_PIS;
        t.COFINS.Valor_BC_COFINS += i.COFINS.Valor_BC_COFINS;
        t.COFINS.Valor_COFINS += i.COFINS.Valor_COFINS;
        t.ISSQN.Valor_BC_ISSQN += i.ISSQN.Valor_BC_ISSQN;
        t.ISSQN.Valor_ISSQN += i.ISSQN.Valor_ISSQN;
    }

    private static void arredondaTotais(Grupo_Totais_Venda t) {
        t.Total_Bruto = arredonda(t.Total_Bruto, 2);
        t.Total_Servicos = arredonda(t.Total_Servicos, 2);
        t.Total_Mercadorias = arredonda(t.Total_Mercadorias, 2);
        t.Total_Desconto_Item = arredonda(t.Total_Desconto_Item, 2);
        t.Total_Acrescimos = arredonda(t.Total_Acrescimos, 2);
        t.Total_Liquido = arredonda(t.Total_Liquido, 2);
        t.Valor_Total_Aprox_Impostos = arredonda(t.Valor_Total_Aprox_Impostos, 2);
        t.Valor_BC_ICMS = arredonda(t.Valor_BC_ICMS, 2);
        t.Valor_ICMS = arredonda(t.Valor_ICMS, 2);
        t.Valor_BC_ICMS_ST = arredonda(t.Valor_BC_ICMS_ST, 2);
        t.Valor_ICMS_ST = arredonda(t.Valor_ICMS_ST, 2);
        t.ICMS.Valor_BC_ICMS = arredonda(t.ICMS.Valor_BC_ICMS, 2);
        t.ICMS_SIMPLES.Valor_BC_ICMS = arredonda(t.ICMS_SIMPLES.Valor_BC_ICMS, 2);
        t.IPI.Valor_BC_IPI = arredonda(t.IPI.Valor_BC_IPI, 2);
        t.IPI.Valor_IPI = arredonda(t.IPI.Valor_IPI, 2);
        t.PIS.Valor_PIS = arredonda(t.PIS.Valor_PIS, 2);
        t.COFINS.Valor_COFINS = arredonda(t.COFINS.Valor_COFINS, 2);
        t.ISSQN.Valor_BC_ISSQN = arredonda(t.ISSQN.Valor_BC_ISSQN, 2);
        t.ISSQN.Valor_ISSQN = arredonda(t.ISSQN.Valor_ISSQN, 2);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="CONDIÇÃO DE PAGAMENTO E PRESTAÇÕES">
    /** Adds a condition; one with the same code is replaced. */
    public boolean Adiciona_Condicao(Grupo_Condicao_Pagamento grupo) {
        if (grupo == null || grupo.Codigo <= 0) return erro(40, "Condição de pagamento inválida.", "Adiciona_Condicao");
        if (grupo.Tipo != 1 && grupo.Tipo != 2)
            return erro(41, "Tipo da condição " + grupo.Codigo + " inválido: " + grupo.Tipo, "Adiciona_Condicao");
        condicoes.removeIf(c -> c.Codigo == grupo.Codigo);
        condicoes.add(grupo);
        return true;
    }

    public List<Grupo_Condicao_Pagamento> Get_Condicao_Pagamento_Queue() {
        return condicoes;
    }

    public boolean Limpa_Condicoes() {
        condicoes.clear();
        return true;
    }

    /** Applies a condition of the queue (type, instalment count, days, interest, break) and, on credit, computes the instalments. */
    public boolean Set_Condicao_Pagamento(int codigo) {
        Grupo_Condicao_Pagamento c = null;
        for (Grupo_Condicao_Pagamento g : condicoes) if (g.Codigo == codigo) c = g;
        if (c == null) return erro(42, "Condição de pagamento " + codigo + " não encontrada.", "Set_Condicao_Pagamento");
        condicao = c.Codigo;
        tipoCondicao = c.Tipo;
        numeroParcelas = Math.max(1, c.Prestacoes);
        dias = c.Dias_Entre_Prestacoes > 0 ? c.Dias_Entre_Prestacoes : 30;
        primeira = Math.max(0, c.Dias_Primeiro_Vencimento);
        dataPrimeira = c.Data_Primeira;
        diaMes = c.Dia_Mes;
        juro = Math.max(0, c.Juro);
        if (c.Tipo_Juro >= 1 && c.Tipo_Juro <= 3) tipoJuro = c.Tipo_Juro;
        if (c.Quebra >= 1 && c.Quebra <= 4) quebra = c.Quebra;
        totalParcelarFixo = false;
        if (tipoCondicao == 1 || !permiteEntrada) valorEntrada = 0;
        parcelas.clear();
        juros = 0;
        recalcula();
        // instalments are ready as soon as a credit condition is chosen
        return tipoCondicao != 2 || Calcula_Parcelas();
    }

    public int Get_Condicao_Pagamento() {
        return condicao;
    }

    /** 1 = cash, 2 = instalments, 0 = not chosen yet. */
    public int Get_Tipo_Condicao() {
        return tipoCondicao;
    }

    public TipoCondicao getTipoCondicao() {
        return TipoCondicao.buscar(tipoCondicao);
    }

    public boolean Set_Permite_Entrada(boolean permite) {
        permiteEntrada = permite;
        if (!permite) valorEntrada = 0;
        return true;
    }

    public boolean Get_Permite_Entrada() {
        return permiteEntrada;
    }

    public boolean Set_Total_Parcelar(double valor) {
        if (valor < 0) return erro(43, "Total a parcelar não pode ser negativo.", "Set_Total_Parcelar");
        totalParcelar = arredonda(valor, 2);
        totalParcelarFixo = true;
        if (valorEntrada >= totalParcelar) valorEntrada = 0;
        return true;
    }

    /** The value the instalments pay, down payment included; the sale's net (without interest) unless set. */
    public double Get_Total_Parcelar() {
        return totalParcelarFixo ? totalParcelar : totalItens;
    }

    public boolean Set_Valor_Entrada(double valor) {
        String f = "Set_Valor_Entrada";
        if (valor < 0) return erro(44, "Valor de entrada não pode ser negativo.", f);
        if (valor > 0 && !permiteEntrada) return erro(45, "A condição de pagamento não permite entrada.", f);
        if (valor > 0 && valor >= Get_Total_Parcelar())
            return erro(46, "Valor de entrada deve ser menor que o total a parcelar.", f);
        valorEntrada = arredonda(valor, 2);
        return true;
    }

    public double Get_Valor_Entrada() {
        return valorEntrada;
    }

    public boolean Set_Numero_Parcelas(int numero) {
        if (numero < 1) return erro(47, "Número de parcelas inválido: " + numero, "Set_Numero_Parcelas");
        numeroParcelas = numero;
        return true;
    }

    public int Get_Numero_Parcelas() {
        return numeroParcelas;
    }

    public boolean Set_Dias(int valor) {
        if (valor < 0) return erro(48, "Dias entre parcelas inválido: " + valor, "Set_Dias");
        dias = valor;
        return true;
    }

    public int Get_Dias() {
        return dias;
    }

    public boolean Set_Primeira(int valor) {
        if (valor < 0) return erro(49, "Dias para a primeira parcela inválido: " + valor, "Set_Primeira");
        primeira = valor;
        dataPrimeira = null;
        return true;
    }

    public int Get_Primeira() {
        return primeira;
    }

    public boolean Set_Data_Primeira(LocalDate data) {
        if (data != null && dataEmissao != null && data.isBefore(dataEmissao))
            return erro(51, "Data da primeira parcela anterior à emissão.", "Set_Data_Primeira");
        dataPrimeira = data;
        return true;
    }

    /** The first due date: the one set, or the one the days give. */
    public LocalDate Get_Data_Primeira() {
        if (dataPrimeira != null) return dataPrimeira;
        return Calculo_Venda.vencimentos(dataEmissao, 1, dias, primeira, null, diaMes).get(0);
    }

    public boolean Set_Dia_Mes(boolean mesmoDia) {
        diaMes = mesmoDia;
        return true;
    }

    public boolean Get_Dia_Mes() {
        return diaMes;
    }

    public boolean Set_Juro(double percentual) {
        if (percentual < 0 || percentual >= 100) return erro(52, "Percentual de juros inválido: " + percentual, "Set_Juro");
        juro = percentual;
        return true;
    }

    /** Monthly interest rate in percent. */
    public double Get_Juro() {
        return juro;
    }

    /** 1 = simple, 2 = compound (Price), 3 = no interest. */
    public boolean Set_Tipo_Juro(int tipo) {
        if (tipo < 1 || tipo > 3) return erro(53, "Tipo de juros inválido: " + tipo, "Set_Tipo_Juro");
        tipoJuro = tipo;
        return true;
    }

    public int Get_Tipo_Juro() {
        return tipoJuro;
    }

    /** 1/2 = cents on the first/last instalment, 3/4 = whole units with the rest on the first/last. */
    public boolean Set_Quebra(int tipo) {
        if (tipo < 1 || tipo > 4) return erro(54, "Tipo de quebra inválido: " + tipo, "Set_Quebra");
        quebra = tipo;
        return true;
    }

    public int Get_Quebra() {
        return quebra;
    }

    /** Interest of the current instalments. */
    public double Get_Juros() {
        return juros;
    }

    /** Rebuilds the instalments from the condition values (total to parcel minus down payment, plus interest). */
    public boolean Calcula_Parcelas() {
        if (numeroParcelas < 1) return erro(47, "Número de parcelas inválido: " + numeroParcelas, "Calcula_Parcelas");
        parcelas.clear();
        juros = 0;
        double principal = arredonda(Get_Total_Parcelar() - valorEntrada, 2);
        if (principal > 0) {
            List<LocalDate> datas = Calculo_Venda.vencimentos(dataEmissao, numeroParcelas, dias, primeira, dataPrimeira, diaMes);
            juros = Calculo_Venda.juros(principal, juro, tipoJuro, dataEmissao, datas);
            double[] valores = Calculo_Venda.divide(principal + juros, numeroParcelas, quebra);
            for (int i = 0; i < numeroParcelas; i++) {
                Grupo_Parcelas p = novaParcela(i + 1, datas.get(i), valores[i]);
                parcelas.add(p);
            }
        }
        recalcula();
        return true;
    }

    private Grupo_Parcelas novaParcela(int numero, LocalDate vencimento, double valor) {
        Grupo_Parcelas p = new Grupo_Parcelas();
        p.Numero = numero;
        p.Vencimento = vencimento;
        p.Valor = valor;
        p.Documento = documento;
        p.Agencia = agencia;
        p.Conta = conta;
        p.Entidade = codigoEntidade;
        p.Nome_Entidade = nomeEntidade;
        return p;
    }

    public List<Grupo_Parcelas> Get_Parcelas_Queue() {
        return parcelas;
    }

    public double Get_Total_Parcelado() {
        double total = 0;
        for (Grupo_Parcelas p : parcelas) total += p.Valor;
        return arredonda(total, 2);
    }

    /** Adds a stored instalment; its value beyond the financed amount counts as interest. */
    public boolean Adiciona_Prestacao(Grupo_Parcelas parcela) {
        if (parcela == null || parcela.Vencimento == null || !(parcela.Valor > 0))
            return erro(55, "Prestação inválida: vencimento e valor são obrigatórios.", "Adiciona_Prestacao");
        parcelas.add(parcela);
        juros = Math.max(0, arredonda(Get_Total_Parcelado() - (Get_Total_Parcelar() - valorEntrada), 2));
        recalcula();
        return true;
    }

    public boolean Limpa_Prestacoes() {
        parcelas.clear();
        juros = 0;
        recalcula();
        return true;
    }

    /** Back to one instalment at 30 days with no down payment and no interest. */
    public boolean Zera_Prestacoes() {
        valorEntrada = 0;
        numeroParcelas = 1;
        dias = 30;
        primeira = 0;
        dataPrimeira = null;
        diaMes = false;
        juro = 0;
        totalParcelarFixo = false;
        return Limpa_Prestacoes();
    }

    public boolean Set_Valor_Parcela(int indice, double valor) {
        String f = "Set_Valor_Parcela";
        if (indice < 0 || indice >= parcelas.size()) return erro(56, "Parcela " + (indice + 1) + " não encontrada.", f);
        if (!(valor > 0)) return erro(57, "Valor da parcela deve ser maior que zero.", f);
        double anteriores = 0;
        for (int i = 0; i < indice; i++) anteriores += parcelas.get(i).Valor;
        int seguintes = parcelas.size() - indice - 1;
        double total = arredonda(Get_Total_Parcelar() - valorEntrada + juros, 2);
        if (arredonda(anteriores + valor + seguintes * 0.01, 2) > total)
            return erro(58, "Valor da parcela ultrapassa o total a parcelar.", f);
        parcelas.get(indice).Valor = arredonda(valor, 2);
        return true;
    }

    /** Splits what is left of the total over the instalments after indice. */
    public boolean Recalcula_Parcelas_Seguintes(int indice) {
        String f = "Recalcula_Parcelas_Seguintes";
        if (indice < 0 || indice >= parcelas.size()) return erro(56, "Parcela " + (indice + 1) + " não encontrada.", f);
        double total = arredonda(Get_Total_Parcelar() - valorEntrada + juros, 2);
        double ate = 0;
        for (int i = 0; i <= indice; i++) ate += parcelas.get(i).Valor;
        double resto = arredonda(total - ate, 2);
        int seguintes = parcelas.size() - indice - 1;
        if (seguintes == 0) {
            if (Math.abs(resto) >= 0.005) return erro(59, "A soma das parcelas difere do total a parcelar em " + resto, f);
            return true;
        }
        if (resto <= 0) return erro(59, "Não há valor restante para as parcelas seguintes.", f);
        double[] valores = Calculo_Venda.divide(resto, seguintes, quebra);
        for (int i = 0; i < seguintes; i++) parcelas.get(indice + 1 + i).Valor = valores[i];
        return true;
    }

    public boolean Set_Vencimento_Parcela(int indice, LocalDate vencimento) {
        String f = "Set_Vencimento_Parcela";
        if (indice < 0 || indice >= parcelas.size()) return erro(56, "Parcela " + (indice + 1) + " não encontrada.", f);
        if (vencimento == null) return erro(60, "Vencimento não informado.", f);
        if (dataEmissao != null && vencimento.isBefore(dataEmissao)) return erro(61, "Vencimento anterior à emissão.", f);
        parcelas.get(indice).Vencimento = vencimento;
        return true;
    }

    /** Final check before closing: the instalments pay the financed amount plus interest. */
    public boolean Checa_Valores() {
        String f = "Checa_Valores";
        if (tipoCondicao == 0) return erro(62, "Condição de pagamento não informada.", f);
        if (tipoCondicao == 2) {
            if (parcelas.isEmpty()) return erro(63, "Nenhuma parcela calculada.", f);
            double esperado = arredonda(Get_Total_Parcelar() - valorEntrada + juros, 2);
            if (Math.abs(Get_Total_Parcelado() - esperado) >= 0.005)
                return erro(64, "Soma das parcelas (" + Get_Total_Parcelado() + ") difere do total a parcelar (" + esperado + ").", f);
            for (Grupo_Parcelas p : parcelas) {
                if (p.Vencimento == null) return erro(65, "Parcela " + p.Numero + " sem vencimento.", f);
            }
        }
        return true;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="PAGAMENTOS">
    /** Adds a payment form; one with the same code is replaced. */
    public boolean Adiciona_Forma_Pagamento(Grupo_Formas_Pagamento forma) {
        if (forma == null || forma.Codigo <= 0) return erro(70, "Forma de pagamento inválida.", "Adiciona_Forma_Pagamento");
        if (forma.Tipo < 1 || forma.Tipo > 5)
            return erro(71, "Tipo da forma de pagamento " + forma.Codigo + " inválido: " + forma.Tipo, "Adiciona_Forma_Pagamento");
        formas.removeIf(g -> g.Codigo == forma.Codigo);
        formas.add(forma);
        return true;
    }

    public List<Grupo_Formas_Pagamento> Get_Formas_Pagamento_Queue() {
        return formas;
    }

    /** Adds an entity; one with the same code is replaced. */
    public boolean Adiciona_Entidade(Grupo_Entidades entidade) {
        if (entidade == null) return erro(72, "Entidade não informada.", "Adiciona_Entidade");
        entidades.removeIf(e -> e.Codigo == entidade.Codigo);
        entidades.add(entidade);
        return true;
    }

    public List<Grupo_Entidades> Get_Entidade_Queue() {
        return entidades;
    }

    public List<Grupo_Pagamentos> Get_Pagamento_Queue() {
        return pagamentos;
    }

    /** What the customer pays now: the down payment on credit, else the net total. */
    public double Get_Valor_Total_Pagar() {
        if (pagamento.valorTotal != null) return pagamento.valorTotal;
        return tipoCondicao == 2 ? valorEntrada : Get_Total_Liquido();
    }

    public double Get_Valor_Pago() {
        double total = 0;
        for (Grupo_Pagamentos p : pagamentos) total += p.Valor;
        return arredonda(total, 2);
    }

    public double Get_Valor_Pagar() {
        return Math.max(0, arredonda(Get_Valor_Total_Pagar() - Get_Valor_Pago(), 2));
    }

    public double Get_Valor_Troco() {
        return Math.max(0, arredonda(Get_Valor_Pago() - Get_Valor_Total_Pagar(), 2));
    }

    public boolean Paga(int codigoForma, double valor) {
        return paga(codigoForma, valor, false, 0);
    }

    /** Payment with a gift/purchase voucher. */
    public boolean Paga(int codigoForma, double valor, boolean valeCompra) {
        return paga(codigoForma, valor, valeCompra, 0);
    }

    /** Payment with the client's credit idCredito. */
    public boolean Paga(int codigoForma, double valor, int idCredito) {
        return paga(codigoForma, valor, false, idCredito);
    }

    /**
     * Deposit already received on a service order (sinalOS 1); ultimoSinal marks the last deposit of
     * the order. Deposits are taken whole, even above what is left to pay.
     */
    public boolean Paga(int codigoForma, double valor, int sinalOS, int ultimoSinal) {
        if (!paga(codigoForma, valor, false, 0, true)) return false;
        pagamentos.get(pagamentos.size() - 1).Sinal_OS = sinalOS;
        return true;
    }

    private boolean paga(int codigoForma, double valor, boolean valeCompra, int idCredito) {
        return paga(codigoForma, valor, valeCompra, idCredito, false);
    }

    private boolean paga(int codigoForma, double valor, boolean valeCompra, int idCredito, boolean sinal) {
        String f = "Paga";
        if (!(valor > 0)) return erro(73, "Valor do pagamento deve ser maior que zero.", f);
        double restante = Get_Valor_Pagar();
        if (restante <= 0 && !sinal) return erro(74, "Não há valor a pagar.", f);
        Grupo_Formas_Pagamento forma = null;
        for (Grupo_Formas_Pagamento g : formas) if (g.Codigo == codigoForma) forma = g;
        // only cash-like forms give change
        if (forma != null && forma.Tipo != 1 && !valeCompra && idCredito == 0 && !sinal && arredonda(valor, 2) > restante)
            return erro(75, "Valor maior que o restante a pagar (" + restante + ") para " + forma.Descricao + ".", f);
        Grupo_Pagamentos p = new Grupo_Pagamentos();
        p.Codigo_Forma = codigoForma;
        p.Descricao_Forma = forma == null ? "" : forma.Descricao;
        p.Valor = arredonda(valor, 2);
        p.valeCompra = valeCompra;
        p.ID_Credito = idCredito;
        p.Parcelas.Set_Data_Emissao(dataEmissao);
        p.Parcelas.Set_Total_Parcelar(p.Valor);
        p.Parcelas.Set_Numero_Parcelas(forma != null && forma.Vezes > 0 ? forma.Vezes : 1);
        p.Parcelas.Set_Tipo_Juro(Calculo_Venda.SEM_JURO);
        p.Parcelas.Set_Quebra(quebra);
        p.Parcelas.entidades.addAll(entidades);
        if (forma != null) p.Parcelas.codigoEntidade = forma.Codigo_Entidade;
        pagamentos.add(p);
        return true;
    }

    /** Reverses payment numero (1-based). */
    public boolean Estorna_Pagamento(int numero) {
        if (numero < 1 || numero > pagamentos.size())
            return erro(76, "Pagamento " + numero + " não encontrado.", "Estorna_Pagamento");
        pagamentos.remove(numero - 1);
        return true;
    }

    /** Reverses the last payment made. */
    public boolean Estorna_Ultima_parcela_Pagamento() {
        if (pagamentos.isEmpty()) return erro(76, "Não há pagamento para estornar.", "Estorna_Ultima_parcela_Pagamento");
        pagamentos.remove(pagamentos.size() - 1);
        return true;
    }

    private Classe_Venda parcelasPagamento(int indice, String funcao) {
        if (indice < 0 || indice >= pagamentos.size()) {
            erro(76, "Pagamento " + (indice + 1) + " não encontrado.", funcao);
            return null;
        }
        return pagamentos.get(indice).Parcelas;
    }

    public double Get_Total_Parcelar_Pagamento(int indice) {
        Classe_Venda p = parcelasPagamento(indice, "Get_Total_Parcelar_Pagamento");
        return p == null ? 0 : p.Get_Total_Parcelar();
    }

    public double Get_Total_Parcelado_Pagamento(int indice) {
        Classe_Venda p = parcelasPagamento(indice, "Get_Total_Parcelado_Pagamento");
        return p == null ? 0 : p.Get_Total_Parcelado();
    }

    public int Get_Dias_Parcelas_Pagamento(int indice) {
        Classe_Venda p = parcelasPagamento(indice, "Get_Dias_Parcelas_Pagamento");
        return p == null ? 0 : p.dias;
    }

    public boolean Set_Dias_Parcelas_Pagamento(int indice, int valor) {
        Classe_Venda p = parcelasPagamento(indice, "Set_Dias_Parcelas_Pagamento");
        return p != null && repassa(p, p.Set_Dias(valor));
    }

    public int Get_Numero_Parcelas_Pagamento(int indice) {
        Classe_Venda p = parcelasPagamento(indice, "Get_Numero_Parcelas_Pagamento");
        return p == null ? 0 : p.numeroParcelas;
    }

    public boolean Set_Numero_Parcelas_Pagamento(int indice, int numero) {
        Classe_Venda p = parcelasPagamento(indice, "Set_Numero_Parcelas_Pagamento");
        return p != null && repassa(p, p.Set_Numero_Parcelas(numero));
    }

    public boolean Set_Dia_Mes_Pagamento(int indice, boolean mesmoDia) {
        Classe_Venda p = parcelasPagamento(indice, "Set_Dia_Mes_Pagamento");
        return p != null && p.Set_Dia_Mes(mesmoDia);
    }

    public boolean Set_Documento_Pagamento(int indice, String valor) {
        Classe_Venda p = parcelasPagamento(indice, "Set_Documento_Pagamento");
        if (p == null) return false;
        p.documento = valor == null ? "" : valor.trim();
        return true;
    }

    public boolean Set_Agencia_Pagamento(int indice, String valor) {
        Classe_Venda p = parcelasPagamento(indice, "Set_Agencia_Pagamento");
        if (p == null) return false;
        p.agencia = valor == null ? "" : valor.trim();
        return true;
    }

    public boolean Set_Conta_Pagamento(int indice, String valor) {
        Classe_Venda p = parcelasPagamento(indice, "Set_Conta_Pagamento");
        if (p == null) return false;
        p.conta = valor == null ? "" : valor.trim();
        return true;
    }

    public boolean Set_Codigo_Entidade_Pagamento(int indice, int codigo) {
        Classe_Venda p = parcelasPagamento(indice, "Set_Codigo_Entidade_Pagamento");
        if (p == null) return false;
        p.codigoEntidade = codigo;
        return true;
    }

    public boolean Set_Nome_Entidade_Pagamento(int indice, String nome) {
        Classe_Venda p = parcelasPagamento(indice, "Set_Nome_Entidade_Pagamento");
        if (p == null) return false;
        p.nomeEntidade = nome == null ? "" : nome;
        return true;
    }

    private boolean repassa(Classe_Venda p, boolean ok) {
        return ok || erro(p.Get_Error_Code(), p.Get_Error(), p.Get_Error_Function());
    }

    /**
     * Adds instalments to the last payment for what it still lacks, with the payment's document,
     * bank and account; a numeric document goes up by one on each instalment (cheque numbers).
     */
    public boolean Calcula_Parcelas_Pagamento() {
        String f = "Calcula_Parcelas_Pagamento";
        Classe_Venda p = parcelasPagamento(pagamentos.size() - 1, f);
        if (p == null) return false;
        double restante = arredonda(p.Get_Total_Parcelar() - p.Get_Total_Parcelado(), 2);
        if (restante <= 0) return erro(77, "O pagamento já está todo parcelado.", f);
        if (p.numeroParcelas < 1) return erro(47, "Número de parcelas inválido: " + p.numeroParcelas, f);
        LocalDate base = p.parcelas.isEmpty() ? p.dataEmissao : p.parcelas.get(p.parcelas.size() - 1).Vencimento;
        List<LocalDate> datas = Calculo_Venda.vencimentos(base, p.numeroParcelas, p.dias, 0, null, p.diaMes);
        double[] valores = Calculo_Venda.divide(restante, p.numeroParcelas, p.quebra);
        String doc = p.documento;
        for (int i = 0; i < p.numeroParcelas; i++) {
            Grupo_Parcelas parcela = p.novaParcela(p.parcelas.size() + 1, datas.get(i), valores[i]);
            parcela.Documento = doc;
            p.parcelas.add(parcela);
            doc = proximoDocumento(doc);
        }
        return true;
    }

    private static String proximoDocumento(String doc) {
        if (doc == null || !doc.matches("\\d{1,18}")) return doc;
        String prox = String.valueOf(Long.parseLong(doc) + 1);
        return prox.length() < doc.length() ? "0".repeat(doc.length() - prox.length()) + prox : prox;
    }

    /** Instalments of the last payment. */
    public List<Grupo_Parcelas> Get_Ultima_Parcela_Queue() {
        return pagamentos.isEmpty() ? new ArrayList<>() : pagamentos.get(pagamentos.size() - 1).Parcelas.parcelas;
    }

    /** Adds an instalment typed by the user to the last payment. */
    public boolean Adiciona_Parcela_Pagamento(Grupo_Parcelas parcela) {
        String f = "Adiciona_Parcela_Pagamento";
        Classe_Venda p = parcelasPagamento(pagamentos.size() - 1, f);
        if (p == null) return false;
        if (parcela == null || parcela.Vencimento == null) return erro(78, "Vencimento da parcela não informado.", f);
        if (!(parcela.Valor > 0)) return erro(79, "Valor da parcela deve ser maior que zero.", f);
        double restante = arredonda(p.Get_Total_Parcelar() - p.Get_Total_Parcelado(), 2);
        if (arredonda(parcela.Valor, 2) > restante) return erro(80, "Valor da parcela maior que o restante (" + restante + ").", f);
        parcela.Valor = arredonda(parcela.Valor, 2);
        parcela.Numero = p.parcelas.size() + 1;
        p.parcelas.add(parcela);
        return true;
    }

    /** Removes instalment numero of the last payment and renumbers the others. */
    public boolean Estorna_Parcela_Pagamento(int numero) {
        String f = "Estorna_Parcela_Pagamento";
        Classe_Venda p = parcelasPagamento(pagamentos.size() - 1, f);
        if (p == null) return false;
        if (!p.parcelas.removeIf(x -> x.Numero == numero)) return erro(81, "Parcela " + numero + " não encontrada.", f);
        for (int i = 0; i < p.parcelas.size(); i++) p.parcelas.get(i).Numero = i + 1;
        return true;
    }

    private Grupo_Parcelas parcelaPagamento(int indice, int posicao, String funcao) {
        Classe_Venda p = parcelasPagamento(indice, funcao);
        if (p == null) return null;
        if (posicao < 0 || posicao >= p.parcelas.size()) {
            erro(81, "Parcela " + (posicao + 1) + " não encontrada.", funcao);
            return null;
        }
        return p.parcelas.get(posicao);
    }

    public boolean Set_Vencimento_Parcela_Pagamento(int indice, int posicao, LocalDate vencimento) {
        Grupo_Parcelas p = parcelaPagamento(indice, posicao, "Set_Vencimento_Parcela_Pagamento");
        if (p == null) return false;
        if (vencimento == null) return erro(78, "Vencimento da parcela não informado.", "Set_Vencimento_Parcela_Pagamento");
        p.Vencimento = vencimento;
        return true;
    }

    public boolean Set_Valor_Parcela_Pagamento(int indice, int posicao, double valor) {
        String f = "Set_Valor_Parcela_Pagamento";
        Grupo_Parcelas p = parcelaPagamento(indice, posicao, f);
        if (p == null) return false;
        if (!(valor > 0)) return erro(79, "Valor da parcela deve ser maior que zero.", f);
        Classe_Venda pg = pagamentos.get(indice).Parcelas;
        double outras = pg.Get_Total_Parcelado() - p.Valor;
        if (arredonda(outras + valor, 2) > pg.Get_Total_Parcelar())
            return erro(80, "Valor das parcelas ultrapassa o valor do pagamento.", f);
        p.Valor = arredonda(valor, 2);
        return true;
    }

    public boolean Set_Documento_Parcela_Pagamento(int indice, int posicao, String valor) {
        Grupo_Parcelas p = parcelaPagamento(indice, posicao, "Set_Documento_Parcela_Pagamento");
        if (p == null) return false;
        p.Documento = valor == null ? "" : valor.trim();
        return true;
    }

    public boolean Set_Agencia_Parcela_Pagamento(int indice, int posicao, String valor) {
        Grupo_Parcelas p = parcelaPagamento(indice, posicao, "Set_Agencia_Parcela_Pagamento");
        if (p == null) return false;
        p.Agencia = valor == null ? "" : valor.trim();
        return true;
    }

    public boolean Set_Conta_Parcela_Pagamento(int indice, int posicao, String valor) {
        Grupo_Parcelas p = parcelaPagamento(indice, posicao, "Set_Conta_Parcela_Pagamento");
        if (p == null) return false;
        p.Conta = valor == null ? "" : valor.trim();
        return true;
    }

    public boolean Set_Observacao_Parcela_Pagamento(int indice, int posicao, String valor) {
        Grupo_Parcelas p = parcelaPagamento(indice, posicao, "Set_Observacao_Parcela_Pagamento");
        if (p == null) return false;
        p.Observacao = valor == null ? "" : valor;
        return true;
    }

    public boolean Set_Entidade_Parcela_Pagamento(int indice, int posicao, int codigo) {
        Grupo_Parcelas p = parcelaPagamento(indice, posicao, "Set_Entidade_Parcela_Pagamento");
        if (p == null) return false;
        p.Entidade = codigo;
        return true;
    }

    public boolean Set_Nome_Entidade_Parcela_Pagamento(int indice, int posicao, String nome) {
        Grupo_Parcelas p = parcelaPagamento(indice, posicao, "Set_Nome_Entidade_Parcela_Pagamento");
        if (p == null) return false;
        p.Nome_Entidade = nome == null ? "" : nome;
        return true;
    }

    /** The last payment is complete when its instalments add up to its value. */
    public boolean Conclui_Pagamento() {
        String f = "Conclui_Pagamento";
        Classe_Venda p = parcelasPagamento(pagamentos.size() - 1, f);
        if (p == null) return false;
        if (p.parcelas.isEmpty()) return erro(82, "O pagamento não possui parcelas.", f);
        double diferenca = arredonda(p.Get_Total_Parcelar() - p.Get_Total_Parcelado(), 2);
        if (Math.abs(diferenca) >= 0.005)
            return erro(83, "A soma das parcelas difere do valor do pagamento em " + diferenca + ".", f);
        return true;
    }
    // </editor-fold>

    /** Back to an empty sale: parties, items, values, condition, instalments and payments. */
    public boolean Limpa_Venda() {
        limpaErro();
        empresa = null;
        cliente = null;
        emissor = null;
        operacao = null;
        vendedor = null;
        transportadora = new Grupo_Dados_Transportadora();
        volume = new Grupo_Volume();
        liberacaoDesconto = null;
        itens = new ArrayList<>();
        descontoVenda = despesasVenda = freteVenda = seguroVenda = 0;
        tipoFrete = 9;
        finalidade = 1;
        dataEmissao = LocalDate.now();
        condicoes.clear();
        condicao = tipoCondicao = 0;
        permiteEntrada = false;
        totalParcelar = 0;
        quebra = 1;
        tipoJuro = Calculo_Venda.JURO_SIMPLES;
        Zera_Prestacoes();
        formas.clear();
        pagamentos.clear();
        entidades.clear();
        pagamento.valorTotal = null;
        return true;
    }

    /** Lets Classe_Notas report on this sale. */
    boolean erroNota(int codigo, String mensagem) {
        return erro(codigo, mensagem, "Get_Dados_NF");
    }
}
