/*
 * Records a cash withdrawal as two linked rows in the ahcontas table: a credit on the chosen
 * destination account and a debit on the account held in Glo.cta_padrao_front. Callers open the
 * dialog through showAndWait(LocalDate), which sets the date and preloads the origin account
 * before blocking. Saving validates the form, then in one transaction inserts the destination row,
 * stamps it with its own generated key, and inserts the origin row carrying that same key. Lookup
 * buttons fill the destination account and operator, and a checkbox can fix the operator to the
 * logged-in one.
 */
package br.com.meldevia.ommegaview.controller.vendas.fluxocaixa;

import br.com.meldevia.mkcode.models.Mdl_Col_acontas;
import br.com.meldevia.mkcode.models.Mdl_Col_ahcontas;
import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.tabelas.usuarios.TabelaUsuariosController;
import br.com.meldevia.ommegaview.controller.tabelas.vendas.pagamentos.TabelaContasController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;

public class SangriaController extends Controller {

    @FXML
    private Label lb_dataSangria;
    @FXML
    private TextFieldValor<Integer> tf_contaOrigem;
    @FXML
    private Label lb_contaOrigem;
    @FXML
    private TextFieldValor<Integer> tf_contaDestino;
    @FXML
    private MaterialButton btn_selecionaConta;
    @FXML
    private Label lb_contaDestino;
    @FXML
    private TextFieldValor<Double> tf_valorSangria;
    @FXML
    private TextArea tf_observacoes;
    @FXML
    private TextFieldValor<Integer> tf_operadorDestino;
    @FXML
    private MaterialButton btn_selecionaOperador;
    @FXML
    private Label lb_operadorDestino;
    @FXML
    private CheckBox cb_mesmoOperador;
    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private MaterialButton btn_sair;

    /**
     * Set only by showAndWait(LocalDate) and written as the date of both rows, so the dialog must
     * be opened through that overload.
     */
    private LocalDate dataSangria;

    @Override
    public void init() {
        // iniciarComboBox attaches the operator checkbox listener here, before the window is
        // shown.
        setTitulo("Sangria");
        iniciarComboBox();
    }

    /**
     * Must be used instead of the plain showAndWait, because the field values and the date are set
     * before the call blocks.
     */
    public void showAndWait(LocalDate data) {
        dataSangria = data;
        lb_dataSangria.setText(DateTimeFormatter.ofPattern("dd/MM/yyyy").format(data));
        // The origin field only displays the account; salvarOrigem reads the global default
        // directly rather than this field.
        tf_contaOrigem.setValor(Globais.getInteger(Glo.cta_padrao_front));
        // Runs the lookup configured in iniciarTextFields for the preset code, so the origin label
        // is filled before the window appears.
        tf_contaOrigem.getChamaBanco();
        super.showAndWait();
    }

    @Override
    protected void iniciarBotoes() {
        // F5 saves; F12 or Escape close without writing anything.
        addButton(btn_salvar, () -> salvar(), KeyCode.F5);
        addButton(btn_sair, () -> close(), KeyCode.F12, KeyCode.ESCAPE);    
        addButton(btn_selecionaConta, () -> selecionaConta());
        addButton(btn_selecionaOperador, () -> selecionaOperador());
    }

    @Override
    protected void iniciarTextFields() {
        // Zero means "not filled": verificaCadastro rejects any value less than or equal to 0, so
        // untouched fields are flagged on save.
        tf_valorSangria.setValor(0d);
        tf_contaDestino.setValor(0);
        tf_operadorDestino.setValor(0);
        
        // These actions only clear the error mark once a positive value is entered; error marks
        // themselves are set only in verificaCadastro.
        tf_valorSangria.setAction(() -> {
            if (tf_valorSangria.getValor() > 0)
                Efeito.validaCampo(tf_valorSangria, null);
        });
        tf_contaDestino.setAction(() -> {
            if (tf_contaDestino.getValor() > 0)
                Efeito.validaCampo(tf_contaDestino, null);
        });
        tf_operadorDestino.setAction(() -> {
            if (tf_operadorDestino.getValor() > 0)
                Efeito.validaCampo(tf_operadorDestino, null);
        });         
        
        // Binds each code field to its name label; the operator label text filled here is later
        // saved as the user name in the destination row.
        tf_contaDestino.setChamaBanco(null, lb_contaDestino, Mdl_Col_acontas.ccodigoconta, Mdl_Col_acontas.cnomeconta);
        tf_contaOrigem.setChamaBanco(null, lb_contaOrigem, Mdl_Col_acontas.ccodigoconta, Mdl_Col_acontas.cnomeconta);        
        tf_operadorDestino.setChamaBanco(null, lb_operadorDestino, Mdl_Col_parametros.cusuariocod, Mdl_Col_parametros.cnomope);
    }
    
    private void iniciarComboBox() {
        
        // Checked: the operator becomes the session operator, and both the field and its button
        // are locked. Unchecked: the operator resets to 0 and unlocks, so one must be chosen
        // again. The lookup runs in both cases so the label matches the code.
        cb_mesmoOperador.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                tf_operadorDestino.setValor(Globais.getInteger(Glo.OPERADOR));
                tf_operadorDestino.setDisable(true);
                btn_selecionaOperador.setDisable(true);

                Efeito.validaCampo(tf_operadorDestino, null);
            }else {
                tf_operadorDestino.setValor(0);
                tf_operadorDestino.setDisable(false);
                btn_selecionaOperador.setDisable(false);
            }
            tf_operadorDestino.getChamaBanco();
        });
    }
    
    private void salvar() {
        // Invalid input stops here with nothing written and the window left open.
        if (!verificaCadastro())
            return;
        
        try {      
            // The insert, the update and the second insert all share this transaction; the
            // destination must be saved first because the origin row needs its key.
            Conexao.conectar();
            Conexao.begin();
            
            int codSangriaDestino = salvarDestino();
            
            salvarOrigem(codSangriaDestino);
            
            Conexao.commit();
            // The window closes only after a successful commit.
            close();
                        
        } catch (NoQueryException ex) {
            // Any failure undoes every write, so a destination row never remains without its
            // origin pair; the error is shown and the dialog stays open for another attempt.
            Conexao.rollback();
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }
    
    /**
     * Builds the credit side: for a withdrawal of 150.00, this row gets credit 150.00 and debit 0,
     * while salvarOrigem writes debit 150.00 and credit 0. It returns the generated key.
     */
    private int salvarDestino() throws NoQueryException {
        Model sangriaDestino = new Model(Mdl_Tables.ahcontas);
        
        sangriaDestino.put(Mdl_Col_ahcontas.cobservacaohistorico, tf_observacoes.getText());
        // The description embeds the origin label text, so it shows whatever name the lookup
        // placed there.
        sangriaDestino.put(Mdl_Col_ahcontas.cdescricaohistorico, "Entrada Sangria Conta Origem: " + lb_contaOrigem.getText());
        sangriaDestino.put(Mdl_Col_ahcontas.cvalordebitohistorico, 0);
        sangriaDestino.put(Mdl_Col_ahcontas.cvalorcreditohistorico, tf_valorSangria.getValor());
        sangriaDestino.put(Mdl_Col_ahcontas.ccodigocategoriahistorico, 1);
        sangriaDestino.put(Mdl_Col_ahcontas.ccodigofavorecidohistorico, 1);
        sangriaDestino.put(Mdl_Col_ahcontas.ccodigocontahistorico, tf_contaDestino.getValor());
        sangriaDestino.put(Mdl_Col_ahcontas.cdatahistorico, dataSangria);
        sangriaDestino.put(Mdl_Col_ahcontas.chorahistorico, Utilitarios.getHoraAtual());
        sangriaDestino.put(Mdl_Col_ahcontas.ccodigoemprehistorico, Globais.getInteger(Glo.COD_EMPR));
        sangriaDestino.put(Mdl_Col_ahcontas.corigemcadastro, "F");
        sangriaDestino.put(Mdl_Col_ahcontas.ctipolanc, 0);
        sangriaDestino.put(Mdl_Col_ahcontas.copcahis, tf_operadorDestino.getValor());
        // The user name comes from the lookup label, not from a code table, so an empty label
        // yields an empty name.
        sangriaDestino.put(Mdl_Col_ahcontas.cuscahis, lb_operadorDestino.getText());
        sangriaDestino.put(Mdl_Col_ahcontas.chocahis, Utilitarios.getHoraAtual());
        sangriaDestino.put(Mdl_Col_ahcontas.cdtcahis, DataWrapper.getDataAtualToString());
        sangriaDestino.put(Mdl_Col_ahcontas.cconferidohistorico, "");
        sangriaDestino.put(Mdl_Col_ahcontas.cparticiparesumos, "");
        sangriaDestino.put(Mdl_Col_ahcontas.cdocumentohistorico, "");
        sangriaDestino.put(Mdl_Col_ahcontas.creferenciahistorico, "");
        sangriaDestino.put(Mdl_Col_ahcontas.cidesaivenhist, 0);
        sangriaDestino.put(Mdl_Col_ahcontas.cidedupvenhist, 0);
        sangriaDestino.put(Mdl_Col_ahcontas.cideduphist, 0);
        sangriaDestino.put(Mdl_Col_ahcontas.copathis, 0);
        sangriaDestino.put(Mdl_Col_ahcontas.cusathis, "");
        sangriaDestino.put(Mdl_Col_ahcontas.i_ahc_ide_transacao_fin, 0);
        sangriaDestino.put(Mdl_Col_ahcontas.i_ahc_ide_dividido, 0);
        sangriaDestino.put(Mdl_Col_ahcontas.i_ahc_tip_lancto, 0);
        sangriaDestino.put(Mdl_Col_ahcontas.i_ahc_transferido, 0);
        sangriaDestino.put(Mdl_Col_ahcontas.s_ahc_numero_conta_banco, "");
        sangriaDestino.put(Mdl_Col_ahcontas.s_ahc_agencia, "");
        sangriaDestino.put(Mdl_Col_ahcontas.i_ahc_cod_dup_fat, 0);
        sangriaDestino.put(Mdl_Col_ahcontas.s_ahc_numero_cheque, "");
        sangriaDestino.put(Mdl_Col_ahcontas.i_ahc_imp_vale_troca, 0);
        sangriaDestino.put(Mdl_Col_ahcontas.i_ahc_contr_vale_compra, 0);
        
        Dao_Insert insertDestino = new Dao_Insert(Mdl_Tables.ahcontas);
        insertDestino.setPrimaryKey(Mdl_Col_ahcontas.idhistorico);
        // With the primary key set, insert returns the generated idhistorico of the new row.
        int codSangriaDestino = insertDestino.insert(sangriaDestino);
        
        // A entrada de destino usa o próprio código como controle de transferência
        Dao_Update updateDestino = new Dao_Update(Mdl_Tables.ahcontas);
        // Filtering on the new key limits the update to that one row; for example, key 500 gets
        // transfer control 500, and the origin row is later inserted with 500 too, linking the
        // pair.
        updateDestino.addWhere(null, Mdl_Col_ahcontas.idhistorico, Tipo_Operacao.IGUAL, codSangriaDestino);
        updateDestino.update(new Mdl_Col[]{Mdl_Col_ahcontas.ccontroletransferenciahistorico}, new Object[]{codSangriaDestino});
            
        return codSangriaDestino;
    }
    
    /**
     * Builds the debit side of the pair on the global default account, using the session operator
     * and user rather than the destination operator chosen in the form.
     */
    private void salvarOrigem(int cod_sangria_destino) throws NoQueryException {
        Model sangriaOrigem = new Model(Mdl_Tables.ahcontas);
        
        sangriaOrigem.put(Mdl_Col_ahcontas.cobservacaohistorico, tf_observacoes.getText());
        sangriaOrigem.put(Mdl_Col_ahcontas.cdescricaohistorico, "Saída Sangria Conta Destino: " + lb_contaDestino.getText());
        sangriaOrigem.put(Mdl_Col_ahcontas.cvalordebitohistorico, tf_valorSangria.getValor());
        sangriaOrigem.put(Mdl_Col_ahcontas.cvalorcreditohistorico, 0);
        sangriaOrigem.put(Mdl_Col_ahcontas.ccodigocategoriahistorico, 1);
        sangriaOrigem.put(Mdl_Col_ahcontas.ccodigofavorecidohistorico, 1);
        sangriaOrigem.put(Mdl_Col_ahcontas.ccodigocontahistorico, Globais.getInteger(Glo.cta_padrao_front));
        sangriaOrigem.put(Mdl_Col_ahcontas.cdatahistorico, dataSangria);
        sangriaOrigem.put(Mdl_Col_ahcontas.chorahistorico, Utilitarios.getHoraAtual());
        sangriaOrigem.put(Mdl_Col_ahcontas.ccodigoemprehistorico, Globais.getInteger(Glo.COD_EMPR));
        sangriaOrigem.put(Mdl_Col_ahcontas.corigemcadastro, "F");
        sangriaOrigem.put(Mdl_Col_ahcontas.ctipolanc, 0);
        sangriaOrigem.put(Mdl_Col_ahcontas.copcahis, Globais.getInteger(Glo.OPERADOR));
        sangriaOrigem.put(Mdl_Col_ahcontas.cuscahis, Globais.getString(Glo.USUARIO));
        sangriaOrigem.put(Mdl_Col_ahcontas.chocahis, Utilitarios.getHoraAtual());
        sangriaOrigem.put(Mdl_Col_ahcontas.cdtcahis, DataWrapper.getDataAtualToString());
        // The link is written at insert time, so no follow-up update is needed for this row.
        sangriaOrigem.put(Mdl_Col_ahcontas.ccontroletransferenciahistorico, cod_sangria_destino);
        sangriaOrigem.put(Mdl_Col_ahcontas.cconferidohistorico, "");
        sangriaOrigem.put(Mdl_Col_ahcontas.cparticiparesumos, "");
        sangriaOrigem.put(Mdl_Col_ahcontas.cdocumentohistorico, "");
        sangriaOrigem.put(Mdl_Col_ahcontas.creferenciahistorico, "");
        sangriaOrigem.put(Mdl_Col_ahcontas.cidesaivenhist, 0);
        sangriaOrigem.put(Mdl_Col_ahcontas.cidedupvenhist, 0);
        sangriaOrigem.put(Mdl_Col_ahcontas.cideduphist, 0);
        sangriaOrigem.put(Mdl_Col_ahcontas.copathis, 0);
        sangriaOrigem.put(Mdl_Col_ahcontas.cusathis, "");
        sangriaOrigem.put(Mdl_Col_ahcontas.i_ahc_ide_transacao_fin, 0);
        sangriaOrigem.put(Mdl_Col_ahcontas.i_ahc_ide_dividido, 0);
        sangriaOrigem.put(Mdl_Col_ahcontas.i_ahc_tip_lancto, 0);
        sangriaOrigem.put(Mdl_Col_ahcontas.i_ahc_transferido, 0);
        sangriaOrigem.put(Mdl_Col_ahcontas.s_ahc_numero_conta_banco, "");
        sangriaOrigem.put(Mdl_Col_ahcontas.s_ahc_agencia, "");
        sangriaOrigem.put(Mdl_Col_ahcontas.i_ahc_cod_dup_fat, 0);
        sangriaOrigem.put(Mdl_Col_ahcontas.s_ahc_numero_cheque, "");
        sangriaOrigem.put(Mdl_Col_ahcontas.i_ahc_imp_vale_troca, 0);
        sangriaOrigem.put(Mdl_Col_ahcontas.i_ahc_contr_vale_compra, 0);
        
        Dao_Insert insertOrigem = new Dao_Insert(Mdl_Tables.ahcontas);
        insertOrigem.setPrimaryKey(Mdl_Col_ahcontas.idhistorico);
        // The generated key of the origin row is not used; only the destination key links the
        // pair.
        insertOrigem.insert(sangriaOrigem);
    }

    /**
     * The three field checks do not return early, so every invalid field is marked in one pass;
     * the same-account check then returns false on its own with a message.
     */
    private boolean verificaCadastro() {
        boolean retorno = true;
        
        if (tf_valorSangria.getValor() <= 0) {
            Efeito.validaCampo(tf_valorSangria, "Obrigatório");
            retorno = false;
        }
        if (tf_contaDestino.getValor() <= 0) {
            Efeito.validaCampo(tf_contaDestino, "Obrigatória");
            retorno = false;
        }
        if (tf_operadorDestino.getValor() <= 0) {
            Efeito.validaCampo(tf_operadorDestino, "Obrigatório");
            retorno = false;
        }
        
        // Compares the destination with the global default account that salvarOrigem debits; if
        // both are 3, the message appears and focus moves to the destination field.
        if (Objects.equals(tf_contaDestino.getValor(), Globais.getInteger(Glo.cta_padrao_front))) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Sangria não pode ser para mesma conta.");
            tf_contaDestino.requestFocus();
            return false;
        }
        
        return retorno;
    }
    
    private void selecionaConta(){
        // Blocks until the account table closes; a selected code of 0 means nothing was chosen,
        // and the current destination is kept.
        TabelaContasController tabelaConta = setTela(TabelaContasController.class, getStage(), false);
        tabelaConta.getStage().showAndWait();
        
        if (tabelaConta.getSelectedItemCod() != 0) {
            tf_contaDestino.setValor(tabelaConta.getSelectedItemCod());
            tf_contaDestino.getChamaBanco();
            // Clears any earlier "required" mark, since a positive code was just set.
            Efeito.validaCampo(tf_contaDestino, null);
        }
        
    }
    
    private void selecionaOperador(){
        // Blocks on the user table and takes its return value; 0 means the table closed without a
        // choice, so the operator field is left unchanged.
        int cod = setTela(TabelaUsuariosController.class, getStage(), false).showAndWaitRetorno();
        
        if (cod != 0) {
            tf_operadorDestino.setValor(cod);
            // Refreshes the operator label, whose text salvarDestino later stores as the user
            // name.
            tf_operadorDestino.getChamaBanco();
        }
    }
}
