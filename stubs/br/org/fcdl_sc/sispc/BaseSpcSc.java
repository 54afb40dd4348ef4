// Stand-in for the SPC/SC credit bureau's records (br.org.fcdl_sc, not served by any registry): written from this project's callers.
package br.org.fcdl_sc.sispc;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The debts registered at the bureau, one JSON file per environment under <dados>/spc/: what the
 * inclusions put there is what the queries find.
 */
public final class BaseSpcSc {

    public static final class Registro {
        public long idDuplicata;
        public int codCliente;
        public String cliente;
        public String documento;
        public String associado;
        public String protocolo;
        public int numeroNf;
        public int numeroParcela;
        public String vencimento;
        public String dataInclusao;
        public double valor;
    }

    public static synchronized List<Registro> listar(boolean producao) throws IOException {
        Path arquivo = arquivo(producao);
        if (!Files.exists(arquivo)) {
            return new ArrayList<>();
        }
        List<Registro> registros = new Gson().fromJson(Files.readString(arquivo, StandardCharsets.UTF_8), new TypeToken<List<Registro>>() { }.getType());
        return registros == null ? new ArrayList<>() : registros;
    }

    public static synchronized void salvar(boolean producao, List<Registro> registros) throws IOException {
        Path arquivo = arquivo(producao);
        Files.createDirectories(arquivo.getParent());
        Files.writeString(arquivo, new Gson().toJson(registros), StandardCharsets.UTF_8);
    }

    /** Only digits, with valid check digits for an 11-digit CPF or a 14-digit CNPJ. */
    public static boolean documentoValido(String documento) {
        String d = documento == null ? "" : documento.replaceAll("\\D", "");
        if (d.length() == 11) {
            return !d.chars().allMatch(c -> c == d.charAt(0)) && dv(d, 9, 10) == d.charAt(9) - '0' && dv(d, 10, 11) == d.charAt(10) - '0';
        }
        if (d.length() == 14) {
            return !d.chars().allMatch(c -> c == d.charAt(0)) && dvCnpj(d, 12) == d.charAt(12) - '0' && dvCnpj(d, 13) == d.charAt(13) - '0';
        }
        return false;
    }

    private static int dv(String d, int tamanho, int pesoInicial) {
        int soma = 0;
        for (int i = 0; i < tamanho; i++) {
            soma += (d.charAt(i) - '0') * (pesoInicial - i);
        }
        int resto = (soma * 10) % 11;
        return resto == 10 ? 0 : resto;
    }

    private static int dvCnpj(String d, int tamanho) {
        int soma = 0;
        int peso = tamanho - 7;
        for (int i = 0; i < tamanho; i++) {
            soma += (d.charAt(i) - '0') * peso;
            peso = peso == 2 ? 9 : peso - 1;
        }
        int resto = soma % 11;
        return resto < 2 ? 0 : 11 - resto;
    }

    private static Path arquivo(boolean producao) {
        return Path.of(System.getProperty("ommega.dados", System.getProperty("user.dir")), "spc",
                producao ? "registros_producao.json" : "registros_homologacao.json");
    }

    private BaseSpcSc() {
    }
}
