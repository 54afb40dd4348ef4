/*
 * Static helpers that translate price-table codes 0 to 14 into display names and product column
 * names and back, fill selection boxes with those codes or with two-digit card-brand codes, and
 * build text from values read from Globais. getNomeTabelaPreco, getColunaTabelaPreco and
 * iniciarComboBoxTabelaPreco share one code numbering, and getCodigoTabelaPreco accepts the names
 * the first two produce, so a code can go from a combo value to a column name and back. Globais is
 * read on every call, so results follow the current session's table descriptions, operator and
 * company.
 */
package br.com.meldevia.ommegaview.util.classes;

import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.trollcomponent.ComboBoxValor;

import java.util.concurrent.TimeUnit;

import javafx.scene.control.Label;

public class Metodos {

    /**
     * Maps a price-table code to the label shown to users. Codes 1 to 10 use the description
     * configured in Globais for that table, read on each call, and fall back to the fixed name
     * when that description is empty; for example, code 3 with no description gives "Tabela3".
     * Codes 0 and 11 to 14 have fixed labels.
     */
    public static String getNomeTabelaPreco(int codigo_tabela) {
        String nome_tabela;
        switch (codigo_tabela) {
            case 0:
                nome_tabela = "Normal";
                break;
            case 1:
                nome_tabela = Globais.getString(Glo.s_tem_descricao_tabela1).isEmpty() ? "Tabela1" : Globais.getString(Glo.s_tem_descricao_tabela1);
                break;
            case 2:
                nome_tabela = Globais.getString(Glo.s_tem_descricao_tabela2).isEmpty() ? "Tabela2" : Globais.getString(Glo.s_tem_descricao_tabela2);
                break;
            case 3:
                nome_tabela = Globais.getString(Glo.s_tem_descricao_tabela3).isEmpty() ? "Tabela3" : Globais.getString(Glo.s_tem_descricao_tabela3);
                break;
            case 4:
                nome_tabela = Globais.getString(Glo.s_tem_descricao_tabela4).isEmpty() ? "Tabela4" : Globais.getString(Glo.s_tem_descricao_tabela4);
                break;
            case 5:
                nome_tabela = Globais.getString(Glo.s_tem_descricao_tabela5).isEmpty() ? "Tabela5" : Globais.getString(Glo.s_tem_descricao_tabela5);
                break;
            case 6:
                nome_tabela = Globais.getString(Glo.s_tem_descricao_tabela6).isEmpty() ? "Tabela6" : Globais.getString(Glo.s_tem_descricao_tabela6);
                break;
            case 7:
                nome_tabela = Globais.getString(Glo.s_tem_descricao_tabela7).isEmpty() ? "Tabela7" : Globais.getString(Glo.s_tem_descricao_tabela7);
                break;
            case 8:
                nome_tabela = Globais.getString(Glo.s_tem_descricao_tabela8).isEmpty() ? "Tabela8" : Globais.getString(Glo.s_tem_descricao_tabela8);
                break;
            case 9:
                nome_tabela = Globais.getString(Glo.s_tem_descricao_tabela9).isEmpty() ? "Tabela9" : Globais.getString(Glo.s_tem_descricao_tabela9);
                break;
            case 10:
                nome_tabela = Globais.getString(Glo.s_tem_descricao_tabela10).isEmpty() ? "Tabela10" : Globais.getString(Glo.s_tem_descricao_tabela10);
                break;
            case 11:
                nome_tabela = "Custo";
                break;
            case 12:
                nome_tabela = "Compra";
                break;
            case 13:
                nome_tabela = "Mínimo";
                break;
            case 14:
                nome_tabela = "Padrão";
                break;
            // Any code outside 0 to 14, including negatives, yields an empty label.
            default:
                nome_tabela = "";
        }
        return nome_tabela;
    }

    /**
     * Maps the same code numbering to the product column that holds that table's price, e.g. 12
     * gives cpcoproduto and 7 gives n_apr_tabela7; codes 1 to 3 follow a different naming pattern
     * from codes 4 to 10.
     */
    public static String getColunaTabelaPreco(int codigo_tabela) {
        String coluna_tabela;
        switch (codigo_tabela) {
            case 0:
                coluna_tabela = "cpveproduto";
                break;
            case 1:
                coluna_tabela = "CTab1Produto";
                break;
            case 2:
                coluna_tabela = "CTab2Produto";
                break;
            case 3:
                coluna_tabela = "CTab3Produto";
                break;
            case 4:
                coluna_tabela = "n_apr_tabela4";
                break;
            case 5:
                coluna_tabela = "n_apr_tabela5";
                break;
            case 6:
                coluna_tabela = "n_apr_tabela6";
                break;
            case 7:
                coluna_tabela = "n_apr_tabela7";
                break;
            case 8:
                coluna_tabela = "n_apr_tabela8";
                break;
            case 9:
                coluna_tabela = "n_apr_tabela9";
                break;
            case 10:
                coluna_tabela = "n_apr_tabela10";
                break;
            case 11:
                coluna_tabela = "cpcuproduto";
                break;
            case 12:
                coluna_tabela = "cpcoproduto";
                break;
            case 13:
                coluna_tabela = "preco_minimo";
                break;
            case 14:
                coluna_tabela = "preco_padrao";
                break;
            // Codes outside 0 to 14 give an empty string, so a query built from the result would
            // have no column name.
            default:
                coluna_tabela = "";
        }
        return coluna_tabela;
    }

    /**
     * Reverse lookup that accepts a column name from getColunaTabelaPreco, a fixed label from
     * getNomeTabelaPreco or a configured table description, all compared ignoring case. The
     * branches are tested in order, so if table 5's description is set to "Tabela2", that name
     * returns 2, not 5. A null argument throws NullPointerException at the first comparison.
     */
    public static int getCodigoTabelaPreco(String nome_tabela) {
        System.out.println("Globais.getString(Glo.s_tem_descricao_tabela10: " + Globais.getString(Glo.s_tem_descricao_tabela10));
        if (nome_tabela.equalsIgnoreCase("cpveproduto")) {
            return 0;
        } else if (nome_tabela.equalsIgnoreCase("CTab1Produto") || nome_tabela.equalsIgnoreCase("Tabela1") || nome_tabela.equalsIgnoreCase(Globais.getString(Glo.s_tem_descricao_tabela1))) {
            return 1;
        } else if (nome_tabela.equalsIgnoreCase("CTab2Produto") || nome_tabela.equalsIgnoreCase("Tabela2") || nome_tabela.equalsIgnoreCase(Globais.getString(Glo.s_tem_descricao_tabela2))) {
            return 2;
        } else if (nome_tabela.equalsIgnoreCase("CTab3Produto") || nome_tabela.equalsIgnoreCase("Tabela3") || nome_tabela.equalsIgnoreCase(Globais.getString(Glo.s_tem_descricao_tabela3))) {
            return 3;
        } else if (nome_tabela.equalsIgnoreCase("n_apr_tabela4") || nome_tabela.equalsIgnoreCase("Tabela4") || nome_tabela.equalsIgnoreCase(Globais.getString(Glo.s_tem_descricao_tabela4))) {
            return 4;
        } else if (nome_tabela.equalsIgnoreCase("n_apr_tabela5") || nome_tabela.equalsIgnoreCase("Tabela5") || nome_tabela.equalsIgnoreCase(Globais.getString(Glo.s_tem_descricao_tabela5))) {
            return 5;
        } else if (nome_tabela.equalsIgnoreCase("n_apr_tabela6") || nome_tabela.equalsIgnoreCase("Tabela6") || nome_tabela.equalsIgnoreCase(Globais.getString(Glo.s_tem_descricao_tabela6))) {
            return 6;
        } else if (nome_tabela.equalsIgnoreCase("n_apr_tabela7") || nome_tabela.equalsIgnoreCase("Tabela7") || nome_tabela.equalsIgnoreCase(Globais.getString(Glo.s_tem_descricao_tabela7))) {
            return 7;
        } else if (nome_tabela.equalsIgnoreCase("n_apr_tabela8") || nome_tabela.equalsIgnoreCase("Tabela8") || nome_tabela.equalsIgnoreCase(Globais.getString(Glo.s_tem_descricao_tabela8))) {
            return 8;
        } else if (nome_tabela.equalsIgnoreCase("n_apr_tabela9") || nome_tabela.equalsIgnoreCase("Tabela9") || nome_tabela.equalsIgnoreCase(Globais.getString(Glo.s_tem_descricao_tabela9))) {
            return 9;
        } else if (nome_tabela.equalsIgnoreCase("n_apr_tabela10") || nome_tabela.equalsIgnoreCase("Tabela10") || nome_tabela.equalsIgnoreCase(Globais.getString(Glo.s_tem_descricao_tabela10))) {
            return 10;
        } else if (nome_tabela.equalsIgnoreCase("cpcuproduto") || nome_tabela.equalsIgnoreCase("Custo")) {
            return 11;
        } else if (nome_tabela.equalsIgnoreCase("cpcoproduto") || nome_tabela.equalsIgnoreCase("Compra")) {
            return 12;
        } else if (nome_tabela.equalsIgnoreCase("preco_minimo") || nome_tabela.equalsIgnoreCase("Mínimo")) {
            return 13;
        } else if (nome_tabela.equalsIgnoreCase("preco_padrao") || nome_tabela.equalsIgnoreCase("Padrão")) {
            return 14;
        } else {
            return 0;
        }
    }

    /**
     * Fills a code-valued combo with all fifteen price-table codes in numeric order, using the
     * fixed TabelaN labels rather than the configured descriptions. selectFirst runs only after
     * every entry has been added.
     */
    public static void iniciarComboBoxTabelaPreco(ComboBoxValor<String, Integer> cb_bandeira) {
        cb_bandeira.add("Normal", 0);
        cb_bandeira.add("Tabela1", 1);
        cb_bandeira.add("Tabela2", 2);
        cb_bandeira.add("Tabela3", 3);
        cb_bandeira.add("Tabela4", 4);
        cb_bandeira.add("Tabela5", 5);
        cb_bandeira.add("Tabela6", 6);
        cb_bandeira.add("Tabela7", 7);
        cb_bandeira.add("Tabela8", 8);
        cb_bandeira.add("Tabela9", 9);
        cb_bandeira.add("Tabela10", 10);
        cb_bandeira.add("Custo", 11);
        cb_bandeira.add("Compra", 12);
        cb_bandeira.add("Mínimo", 13);
        cb_bandeira.add("Padrão", 14);

        cb_bandeira.selectFirst();
    }

    /**
     * Fills a combo with card-brand labels whose values are two-digit codes kept as strings, so
     * leading zeros are preserved. They are numbered 01 to 27 in list order, with 99 for the final
     * catch-all entry.
     */
    public static void iniciarComboboxBandeiras(ComboBoxValor<String, String> cb_bandeira) {
        cb_bandeira.add("Visa", "01");
        cb_bandeira.add("Mastercard", "02");
        cb_bandeira.add("AmericanExpress", "03");
        cb_bandeira.add("Sorocred", "04");
        cb_bandeira.add("DinersClub", "05");
        cb_bandeira.add("Elo", "06");
        cb_bandeira.add("Hipercard", "07");
        cb_bandeira.add("Aura", "08");
        cb_bandeira.add("Cabal", "09");
        cb_bandeira.add("Alelo", "10");
        cb_bandeira.add("BanesCard", "11");
        cb_bandeira.add("CalCard", "12");
        cb_bandeira.add("Credz", "13");
        cb_bandeira.add("Discover", "14");
        cb_bandeira.add("GoodCard", "15");
        cb_bandeira.add("GreenCard", "16");
        cb_bandeira.add("Hiper", "17");
        cb_bandeira.add("JcB", "18");
        cb_bandeira.add("Mais", "19");
        cb_bandeira.add("MaxVan", "20");
        cb_bandeira.add("Policard", "21");
        cb_bandeira.add("RedeCompras", "22");
        cb_bandeira.add("Sodexo", "23");
        cb_bandeira.add("ValeCard", "24");
        cb_bandeira.add("Verocheque", "25");
        cb_bandeira.add("VR", "26");
        cb_bandeira.add("Ticket", "27");
        cb_bandeira.add("Outros", "99");

        cb_bandeira.selectFirst();
    }

    /**
     * Blocks the calling thread for the given number of milliseconds; if it is called on the
     * JavaFX application thread, the interface stops responding for that time.
     */
    public static void esperar(int millis) {
        try {
            TimeUnit.MILLISECONDS.sleep(millis);
        } catch (InterruptedException ex) {
            OmmegaLog.exception(ex);
        }
    }

    /**
     * Writes session identity into four status-bar labels, pairing each numeric code with its name
     * as "code - name"; for example, operator 4 becomes "4 - " followed by the user name. The
     * server and database labels show their Globais strings unchanged.
     */
    public static void setInformacoesBarraStatus(Label lb_usuario, Label lb_empresa, Label lb_servidor, Label lb_base) {
        lb_usuario.setText(Globais.getInteger(Glo.OPERADOR) + " - " + Globais.getString(Glo.USUARIO));
        lb_empresa.setText(Globais.getInteger(Glo.COD_EMPR) + " - " + Globais.getString(Glo.EMPRESA));
        lb_servidor.setText(Globais.getString(Glo.SERVIDOR));
        lb_base.setText(Globais.getString(Glo.BANCO));
    }

    /**
     * The private constructor keeps this static-only helper class from being instantiated.
     */
    private Metodos() {
    }

    /**
     * Returns the product stock column for the company held in Globais GCEMP, using a naming
     * scheme that depends on the company number's range.
     */
    public static String retornoCampoEstoqueEmpresa() {
        final
        int codEmpresa = Globais.getInteger(Glo.GCEMP);
        String campoEstoque = "";
        // Company 0 uses the general quantity column.
        if (codEmpresa == 0) {
            campoEstoque = "cqtdproduto";
        } else if (codEmpresa >= 1 && codEmpresa <= 30) {
            campoEstoque = "cqtde" + codEmpresa + "produto";
        } else if (codEmpresa >= 31) {
            campoEstoque = "n_apr_qtde_" + codEmpresa + "_estoque";
        }
        return campoEstoque;
    }
}
