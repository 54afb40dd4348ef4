/*
 * Lists bank slips with status 1, 5 or 7 for one chosen cedente and writes a remittance file for
 * that cedente through GerenciadorRemessaDevok. attLista loads the rows and then sets the generate
 * button: rows stay, and the button is enabled, only when a non-zero cedente is set and the query
 * returns something. handleProcessar reloads and explains an empty result. handleGerarArquivo
 * works from the cedente code alone and does not read the table.
 */
package br.com.meldevia.ommegaview.controller.clientes;

import br.com.meldevia.devokboleto.exception.RemessaException;
import br.com.meldevia.devokboleto.remessa.GerenciadorRemessaDevok;
import br.com.meldevia.mkcode.models.Mdl_Col_boletoscobrebem;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class GeracaoArquivosRemessaController extends Controller {

    @FXML
    private CustomTableView<Model> tb_tabelaGeracaoRemessa;
    @FXML
    private TableColumn<Model, String> tb_codigo;
    @FXML
    private TableColumn<Model, String> tb_codigoDuplicata;
    @FXML
    private TableColumn<Model, String> tb_codigoFatura;
    @FXML
    private TableColumn<Model, String> tb_numeroBoleto;
    @FXML
    private TableColumn<Model, String> tb_empresa;
    @FXML
    private TableColumn<Model, String> tb_tco1;
    @FXML
    private TableColumn<Model, String> tb_valorBoleto;
    @FXML
    private TableColumn<Model, String> tb_status;
    @FXML
    private TableColumn<Model, String> tb_codigoMotivo;
    @FXML
    private TableColumn<Model, String> tb_Motivo;
    @FXML
    private TableColumn<Model, String> tb_dataEmissao;
    @FXML
    private TableColumn<Model, String> tb_horaEmissao;
    @FXML
    private TableColumn<Model, String> tb_geracaoRemessa;
    @FXML
    private TextFieldValor<Integer> tf_cedente;
    @FXML
    private LabelValor<String> lb_cedente;
    @FXML
    private LabelValor<String> lb_pesquisa;
    @FXML
    private TextFieldValor<String> tf_pesquisa;
    @FXML
    private MaterialButton btn_processar;
    @FXML
    private MaterialButton btn_sair;
    @FXML
    private MaterialButton btn_cedente;
    @FXML
    private MaterialButton btn_geraArquivo;

    @Override
    public void init() {
        setTitulo("Geração de Arquivos de Remessa - Cobrebem");
    }

    /**
     * Returns true only when the global Cobrebem component flag equals 1. Otherwise it shows a
     * notice with no buttons listed and returns false.
     */
    protected boolean verificacao() {
        if (Globais.getInteger(Glo.componente_boletos_cobrebem) != 1) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Não é permitido entrar na tela.", new TipoBotao[0]);
            return false;
        }

        return true;
    }

    @Override
    protected void iniciarBotoes() {
        // F2 generates the file and F5 reloads and checks the list. The cedente lookup binds the
        // code field, button and label, and is given no callback here.
        addButton(btn_geraArquivo, this::handleGerarArquivo, KeyCode.F2);
        addButton(btn_processar, () -> handleProcessar(), KeyCode.F5);
        addButton(btn_sair, this::close, KeyCode.F12, KeyCode.ESCAPE);
        TipoHandle.CEDENTE.set(this, tf_cedente, btn_cedente, lb_cedente);
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_codigo, Mdl_Col_boletoscobrebem.i_bcx_codigo);
        CustomTableView.setCol(tb_codigoDuplicata, Mdl_Col_boletoscobrebem.i_bcx_codigo_asd);
        CustomTableView.setCol(tb_codigoFatura, Mdl_Col_boletoscobrebem.i_bcx_codigo_afat);
        CustomTableView.setCol(tb_numeroBoleto, Mdl_Col_boletoscobrebem.s_bcx_numero_boleto);
        CustomTableView.setCol(tb_empresa, Mdl_Col_boletoscobrebem.i_bcx_codigo_tem);
        CustomTableView.setCol(tb_tco1, Mdl_Col_boletoscobrebem.i_bcx_codigo_tco1);
        CustomTableView.setCol(tb_valorBoleto, Mdl_Col_boletoscobrebem.n_bcx_valor_boleto);
        CustomTableView.setCol(tb_status, Mdl_Col_boletoscobrebem.i_bcx_status_boleto);
        CustomTableView.setCol(tb_codigoMotivo, Mdl_Col_boletoscobrebem.s_bcx_codigo_motivo);
        CustomTableView.setCol(tb_Motivo,Mdl_Col_boletoscobrebem.s_bcx_descricao_motivo);
        CustomTableView.setCol(tb_dataEmissao,Mdl_Col_boletoscobrebem.d_bcx_data_emissao);
        CustomTableView.setCol(tb_horaEmissao, Mdl_Col_boletoscobrebem.t_bcx_hora_emissao);
        CustomTableView.setCol(tb_geracaoRemessa, Mdl_Col_boletoscobrebem.d_tbc_geracao_remessa);
        // Registers attLista as the table's loader, together with the search label and field.
        tb_tabelaGeracaoRemessa.set(() -> attLista(), lb_pesquisa, tf_pesquisa);
    }

    private void handleGerarArquivo() {
        // A new generator is made on each call. gerarArquivo receives the cedente code and returns
        // the output location shown in the success message.
        GerenciadorRemessaDevok devok = new GerenciadorRemessaDevok();
        String saida = "";

        try {
            saida = devok.gerarArquivo(tf_cedente.getValor());
        } catch (RemessaException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        }

        MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.SUCESSO).showAndWait("Arquivo de remessa gerado com sucesso em: " + saida, new TipoBotao[0]);
    }

    private void attLista() {
        // The list is cleared first so a reload never keeps rows from an earlier load.
        tb_tabelaGeracaoRemessa.clear();

        StringBuilder query = new StringBuilder();

        query.append("SELECT i_bcx_codigo, i_bcx_codigo_asd, i_bcx_codigo_afat, ");
        query.append("d_bcx_data_emissao, t_bcx_hora_emissao, s_bcx_numero_boleto, ");
        query.append("i_bcx_codigo_tem, i_bcx_codigo_tco1, n_bcx_valor_boleto, ");
        query.append("i_bcx_status_boleto, d_tbc_geracao_remessa, s_bcx_codigo_motivo, s_bcx_descricao_motivo ");
        // Only status 1, 5 and 7 are listed. The cedente pair acts as a switch: with 0 the
        // condition holds for every i_bcx_codigo_tco1; with 12, only cedente 12's slips match.
        query.append("FROM boletosCobrebem "
                + "WHERE i_bcx_status_boleto IN (1, 5, 7) ");
        query.append("AND (? = 0 OR i_bcx_codigo_tco1 = ?) ");
        
        // Table helpers append extra conditions, ordering, limit and offset after the fixed WHERE.
        tb_tabelaGeracaoRemessa.addWhere(query);
        tb_tabelaGeracaoRemessa.addOrderBy(query);
        tb_tabelaGeracaoRemessa.getLimit(query);
        tb_tabelaGeracaoRemessa.getOffset(query);

        try {
            Conexao.conectar();
            
            // try-with-resources closes the statement and the result set even if reading fails.
            // The cedente code is bound twice, once for each placeholder.
            try (PreparedStatement statement = Conexao.get(query)) {
                
                int i = 1;
                statement.setObject(i++, tf_cedente.getValor());
                statement.setObject(i++, tf_cedente.getValor());
                
                OmmegaLog.sql(statement);
                
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        Model modelo = new Model();
                        
                        // All thirteen selected columns are copied into the model, though the
                        // array lists them in a different order from the SELECT.
                        modelo.put(resultSet,
                                new Mdl_Col[]{
                                    Mdl_Col_boletoscobrebem.i_bcx_codigo_asd,
                                        Mdl_Col_boletoscobrebem.i_bcx_codigo_afat,
                                        Mdl_Col_boletoscobrebem.i_bcx_codigo,
                                        Mdl_Col_boletoscobrebem.n_bcx_valor_boleto,
                                        Mdl_Col_boletoscobrebem.s_bcx_numero_boleto,
                                        Mdl_Col_boletoscobrebem.s_bcx_descricao_motivo,
                                        Mdl_Col_boletoscobrebem.d_bcx_data_emissao,
                                        Mdl_Col_boletoscobrebem.i_bcx_codigo_tem,
                                        Mdl_Col_boletoscobrebem.s_bcx_codigo_motivo,
                                        Mdl_Col_boletoscobrebem.t_bcx_hora_emissao,
                                        Mdl_Col_boletoscobrebem.i_bcx_codigo_tco1,
                                        Mdl_Col_boletoscobrebem.d_tbc_geracao_remessa,
                                        Mdl_Col_boletoscobrebem.i_bcx_status_boleto
                                });
                        
                        tb_tabelaGeracaoRemessa.getItems().add(modelo);
                    }
                }
            }
        } catch (NoQueryException | SQLException ex) {
             // An error is reported, but the method goes on to the checks below, so the button
             // state still follows any rows added before the failure.
             MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        // A null or 0 cedente empties the list after the query, so rows from all cedentes are
        // never offered. This matches the notice in handleMensagemVazio that files are generated
        // for one cedente only.
        if (tf_cedente.getValor() == null || tf_cedente.getValor() == 0) {
            tb_tabelaGeracaoRemessa.getItems().clear();
        }

        // The generate button is enabled only while rows remain; an empty list disables it.
        if (tb_tabelaGeracaoRemessa.getItems().size() > 0) {
            btn_geraArquivo.setEnable(true);
        } else {
            btn_geraArquivo.setDisable(true);
        }
    }

    private void handleMensagemVazio() {
        // Clears the list again before telling the user the cedente is invalid.
        tb_tabelaGeracaoRemessa.getItems().clear();
        MensagemConfirmacaoController.criar(getStage()).showAndWait("Campo de cedente inválido.\nÉ possível gerar arquivos para apenas um cedente.", new TipoBotao[0]);
    }

    private void handleProcessar() {
        // attLista runs first so the checks below see fresh rows. Example: cedente 0 loads,
        // clears, disables the button, then shows the invalid-cedente notice. Cedente 12 with no
        // matching slips shows the no-records notice instead.
        attLista();
        if (tf_cedente.getValor() == null || tf_cedente.getValor() == 0) {
            handleMensagemVazio();
        } else {
            if (tb_tabelaGeracaoRemessa.getItems().isEmpty()) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Não há registros para serem enviados ao banco.", new TipoBotao[0]);
            }
        }

    }

    @Override
    protected void iniciarTextFields() {
        // Starting at 0 means any load run before a cedente is chosen ends with an empty list.
        tf_cedente.setValor(0);
    }

}
