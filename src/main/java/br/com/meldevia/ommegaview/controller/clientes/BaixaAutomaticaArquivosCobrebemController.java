/*
 * Loads a Cobrebem bank return file and processes its records. The user picks a cedente and a
 * file. Loading builds a DevokRetorno whose salvar call returns the rows listed in the table, with
 * their count and total paid. Processing hands that same loaded return, with the current operator,
 * user and company, to processarRegistros. The retorno field carries the loaded file from the load
 * step to the process step. Processing always ends by clearing the screen, whether it succeeded or
 * failed.
 */
package br.com.meldevia.ommegaview.controller.clientes;

import br.com.meldevia.devokboleto.retorno.DevokRetorno;
import br.com.meldevia.dirpath.DirPath;
import br.com.meldevia.mkcode.models.Mdl_Col_aregretorno;
import br.com.meldevia.mkcode.models.Mdl_Col_asduplicatas;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.CustomTableViewOffline;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;
import javafx.stage.FileChooser;

public class BaixaAutomaticaArquivosCobrebemController extends Controller
{
    //TABELA
    @FXML private CustomTableViewOffline<Model> tb_baixaAutomaticaArquivos;
    @FXML private TableColumn<Model, String> tb_ocorrencia;
    @FXML private TableColumn<Model, String> tb_dataOcorrencia;
    @FXML private TableColumn<Model, String> tb_motivo;
    @FXML private TableColumn<Model, String> tb_descricaoMotivo;
    @FXML private TableColumn<Model, String> tb_nossoNumero;
    @FXML private TableColumn<Model, String> tb_numeroDocumento;
    @FXML private TableColumn<Model, String> tb_PG;
    @FXML private TableColumn<Model, String> tb_valor;
    @FXML private TableColumn<Model, String> tb_taxaCobranca;
    
    //CAMPOS
    @FXML private TextFieldValor<Integer> tf_cedente;
    @FXML private TextFieldValor<String> tf_arquivo;
    
    //BOTÕES CEDENTES
    @FXML private MaterialButton btn_cedente;
    @FXML private LabelValor<?> lb_cedente;
    @FXML private MaterialButton btn_arquivo;
    
    //BOTÕES CARREGA ARQUIVO
    @FXML private MaterialButton btn_carregarArquivoRetorno;
    @FXML private MaterialButton btn_limparRegistroCarregados;
    
    //BOTÕES PROCESSAR REGISTROS
    @FXML private MaterialButton btn_processarRegistros;
    
    @FXML private MaterialButton btn_sair;
    
    //RESUMO CARREGAMENTO
    @FXML private LabelValor<Integer> lb_numeroRegistros;
    @FXML private LabelValor<Double> lb_valorTotal;
    
    /**
     * Set by a load and read by processing; null means no file is loaded, which the process action
     * checks first.
     */
    DevokRetorno retorno;
    /**
     * Rows returned by the last load; replaced on each load and not emptied by the clear action.
     */
    List<Model> tabelaList = new ArrayList<>();
    
    @Override
    public void init() 
    {
        setTitulo("Baixa Automática de Arquivos Cobrebem");
        // The total value label shows its value in reais format.
        lb_valorTotal.setFormatacao(Formatacao.REAIS);
    }

    @Override
    protected void iniciarBotoes() 
    {
        addButton(btn_carregarArquivoRetorno, () -> handleCarregarArquivoRetorno()); 
        addButton(btn_limparRegistroCarregados, () -> handleLimparRegistroCarregados());
        // F2 processes and F12 or Escape closes; the load and clear buttons have no key.
        addButton(btn_processarRegistros,() -> handleProcessarRegistros(), KeyCode.F2);
        addButton(btn_sair, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
        
        // TipoHandle.CEDENTE ties the cedente field, its search button and its label together;
        // tf_cedente's value is read at load time.
        TipoHandle.CEDENTE.set(this, tf_cedente, btn_cedente, lb_cedente);
        
        btn_arquivo.setAction(() -> selecionarArquivo());
    }

    @Override
    protected void iniciarTabelas() 
    {
        CustomTableView.setCol(tb_ocorrencia, Mdl_Col_aregretorno.s_arg_codigoocorrencia);
        CustomTableView.setCol(tb_dataOcorrencia, Mdl_Col_asduplicatas.cdpadupli);
        CustomTableView.setCol(tb_motivo, Mdl_Col_aregretorno.s_arg_motivosocorrencia);
        CustomTableView.setCol(tb_descricaoMotivo, Mdl_Col_aregretorno.s_arg_motivoregistro);
        CustomTableView.setCol(tb_nossoNumero, Mdl_Col_aregretorno.s_arg_nossonumero);
        CustomTableView.setCol(tb_numeroDocumento, Mdl_Col_aregretorno.s_arg_numerodocumento);
        CustomTableView.setCol(tb_PG, Mdl_Col_aregretorno.i_arg_pagamento);
        CustomTableView.setCol(tb_valor, Mdl_Col_aregretorno.n_arg_valorpago);
        // Only the collection fee column is given the reais format here.
        CustomTableView.setCol(tb_taxaCobranca, Mdl_Col_aregretorno.n_arg_valortaxacobranca, Formatacao.REAIS);
        
        tb_baixaAutomaticaArquivos.setAlinhamentoManual(tb_ocorrencia, Pos.CENTER);
        tb_baixaAutomaticaArquivos.setAlinhamentoManual(tb_dataOcorrencia, Pos.CENTER);
        tb_baixaAutomaticaArquivos.setAlinhamentoManual(tb_motivo, Pos.CENTER);
        tb_baixaAutomaticaArquivos.setAlinhamentoManual(tb_numeroDocumento, Pos.CENTER);
        tb_baixaAutomaticaArquivos.setAlinhamentoManual(tb_nossoNumero, Pos.CENTER);
        tb_baixaAutomaticaArquivos.setAjusteAutomatico();
    }

    private void selecionarArquivo()
    {
        // The inherited bloquearChooser flag is set before the dialog opens and is not reset in
        // this method.
        bloquearChooser = true;
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Arquivo de Retorno");
        // The dialog starts in the application's files directory; cancelling returns null and
        // leaves the current path unchanged.
        chooser.setInitialDirectory(new File(DirPath.ARQUIVOS.getCaminhoAbsoluto()));
        File f = chooser.showOpenDialog(stage);
        if (f != null) {
            tf_arquivo.setText(f.getAbsolutePath());
        }
    }
    
    private void handleCarregarArquivoRetorno()
    {
        // Only an exactly empty path is refused here; a path that does not exist, or is not a
        // return file, fails inside DevokRetorno or salvar and is shown by the catch below.
        if(tf_arquivo.getText().equals("")){
            MensagemConfirmacaoController.criar(stage)
                .showAndWait("Campo de escolha de arquivo está vazio.", new TipoBotao[0]);
            return;
        }
        
        try {
            // The cedente value, the full path and the bare file name are passed to DevokRetorno.
            retorno = new DevokRetorno(tf_cedente.getValor(), tf_arquivo.getText(), new File(tf_arquivo.getText()).getName());
            
            // salvar returns the rows from which the table and both totals are built.
            tabelaList = retorno.salvar();
            
            // Counter and sum restart on each load; for two rows paid 10.00 and 5.50 the labels
            // show 2 and 15.50 in reais.
            int i = 0;
            double totalValor = 0;
            
            tb_baixaAutomaticaArquivos.clear();
            for(Model retornoModel :  tabelaList)
            {
                i++;
                totalValor += retornoModel.getDouble(Mdl_Col_aregretorno.n_arg_valorpago);
                // The table is emptied first, so it lists only the rows of the new file, matching
                // the totals.
                tb_baixaAutomaticaArquivos.add(retornoModel);
            }
            // Called once after the loop so the table shows the rows added above.
            tb_baixaAutomaticaArquivos.setItemsTabela();
            lb_valorTotal.setValor(totalValor);
            lb_numeroRegistros.setValor(i);

        } catch (Exception ex) {

            // A failure in DevokRetorno or salvar comes before the table is cleared, so the
            // previous rows and totals stay on screen while the message is shown.
            MensagemConfirmacaoController.criar(stage)
                .showAndWait(ex.getMessage(), new TipoBotao[0]);
        }
    }
    
    private void handleLimparRegistroCarregados()
    {
        tb_baixaAutomaticaArquivos.clear();
        // Clears the screen and drops the loaded file, so a file must be loaded again before
        // processing.
        retorno = null;
        // Resets the path field and both summary labels; tabelaList keeps the last loaded rows.
        tf_arquivo.setValor("");
        lb_numeroRegistros.setValor(0);
        lb_valorTotal.setValor(0d);
    }
    
    private void handleProcessarRegistros()
    {
        // Refuses to process when nothing is loaded, including right after a clear.
        if(retorno == null){
            MensagemConfirmacaoController.criar(stage)
                .showAndWait("Retorno vazio, carregue um arquivo.", new TipoBotao[0]);
            return;
        }
        
        try {

            // The current operator, user and company code from the globals are passed along with
            // the loaded return.
            retorno.processarRegistros(
                    Globais.getInteger(Glo.OPERADOR),
                    Globais.getString(Glo.USUARIO),
                    Globais.getInteger(Glo.COD_EMPR));
            
            MensagemConfirmacaoController.criar(stage)
                .setIcone(TipoIcone.SUCESSO)
                .showAndWait(TipoMensagem.SUCESSO);
        } catch (Exception ex) {
            
            // The full exception is logged before only its message is shown.
            OmmegaLog.exception(ex);
            
            MensagemConfirmacaoController.criar(stage)
                .showAndWait(ex.getMessage(), new TipoBotao[0]);
        }
        
        // Runs after both success and failure, so a failed process also drops the loaded return
        // and needs a new load before retrying.
        handleLimparRegistroCarregados();
    }
}
