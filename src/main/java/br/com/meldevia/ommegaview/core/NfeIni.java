/*
 * Keeps the settings of one INI-style file, located through DirPath.DEVOK_NFE, in a map keyed by
 * ConfigIni. The constructor loads it at once, first writing a [nfce] section with default values
 * when the file is missing. get then reads from the map, and salvarIni rewrites the file. Saving
 * re-reads the file, keeps every line in order and replaces only lines whose key has a non-null
 * new value. I/O failures surface as a RuntimeException carrying only the original message.
 */
package br.com.meldevia.ommegaview.core;

import br.com.meldevia.dirpath.DirPath;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NfeIni {

    /**
     * Values parsed by the last carregaIni call; salvarIni does not put the saved values here, so
     * after a save it holds what was read just before writing.
     */
    private final HashMap<ConfigIni, String> values;
    private final File NFE_INI;
    
    /**
     * Constant names are used verbatim as keys in the file, so renaming one changes which lines
     * are read and written.
     */
    public enum ConfigIni{
        cest,
        cst_csosn,
        tipo_cartao,
        tipo_impressao,
        ip_servidor,
        porta_servidor
    }
    
    public NfeIni(){
        this.NFE_INI = new File(DirPath.DEVOK_NFE.getDiretorio());
        this.values = new HashMap<>();
        carregaIni();
    }
    
    /**
     * Returns every line as read, headers and unknown lines included, so salvarIni can rewrite the
     * file without losing them; refreshing values is a side effect.
     */
    private List<String> carregaIni(){
        File nfe_ini = this.NFE_INI;
        
        // creates the file with default values when it does not exist yet
        if(!nfe_ini.exists()){
            StringBuilder builder = new StringBuilder();
            // Lines end in CRLF here, while salvarIni writes the platform line separator.
            builder.append("[nfce]").append("\r\n");
            builder.append( ConfigIni.cest.toString() ).append("=").append("1").append("\r\n");
            builder.append( ConfigIni.cst_csosn.toString() ).append("=").append("0").append("\r\n");
            builder.append( ConfigIni.tipo_cartao.toString() ).append("=").append("1").append("\r\n");
            builder.append( ConfigIni.tipo_impressao.toString() ).append("=").append("0").append("\r\n");
            builder.append( ConfigIni.ip_servidor.toString() ).append("=").append("localhost").append("\r\n");
            builder.append( ConfigIni.porta_servidor.toString() ).append("=").append("9001").append("\r\n");
            
            try(BufferedWriter writer = new BufferedWriter(new FileWriter(nfe_ini))){
                writer.write(builder.toString());
            }catch(IOException ex){
                throw new RuntimeException(ex.getMessage());
            }
        }
        
        try(BufferedReader reader = new BufferedReader(new FileReader(nfe_ini))){
            List<String> listText = new ArrayList<>();
            while(reader.ready()){
                String texto = reader.readLine();
                
                for( ConfigIni value : ConfigIni.values() )
                    if(texto.contains( value.toString() )){
                        values.put( value, texto.replace( value.toString() + "=", "" ).trim() );
                    }
                
                listText.add( texto );
            }
            return listText;
        }catch(FileNotFoundException ex){
            throw new RuntimeException(ex.getMessage());
        }catch(IOException ex){
            throw new RuntimeException(ex.getMessage());
        }
    }
    
    public void salvarIni( HashMap<ConfigIni, String> values ){
        // Re-reading first picks up edits made to the file since construction.
        List<String> listText = carregaIni();
        
        try(BufferedWriter writer = new BufferedWriter(new FileWriter(this.NFE_INI))){
            for(String linha : listText){
                for(ConfigIni value : ConfigIni.values()){
                    // Here a match needs name=, and a key absent or null in the given map leaves
                    // its line as it was; e.g. a map holding only ip_servidor=" server1 " rewrites
                    // just that line as ip_servidor=server1.
                    if(linha.contains( value.toString() + "=" ) && values.get(value)!=null){
                        linha = value.toString() + "=" + values.get( value ).trim();
                        break;
                    }
                }
                
                writer.write(linha);
                writer.newLine();
            }
        }catch(IOException ex){
            throw new RuntimeException(ex.getMessage());
        }
    }
    
    /**
     * Returns an empty string instead of null for a key that no line of the file supplied.
     */
    public String get(ConfigIni properties){
        return this.values.get( properties ) == null ? "" : this.values.get( properties );
    }
}
