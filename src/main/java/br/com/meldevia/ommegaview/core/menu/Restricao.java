/*
 * Gives each menu item one of three display states, held in a static map shared by all callers.
 * Unknown items default to NORMAL.
 */
package br.com.meldevia.ommegaview.core.menu;

import java.util.HashMap;
import java.util.Map;

public enum Restricao {
    NORMAL, DESABILITADO, INVISIVEl;
    
    /**
     * Created lazily by getMap.
     */
    private static Map<IEnumMenuItem, Restricao> map;

    public static void set(IEnumMenuItem eMenuItemGestao, Restricao restricao){
        getMap().put(eMenuItemGestao, restricao);
    }
    
    public static Restricao get(IEnumMenuItem item){
        Restricao aux = getMap().get(item);
        // Stores NORMAL for an unseen item, so later calls find an entry instead of null.
        if(aux == null){
            aux = NORMAL;
            set(item, aux);
        }
        return aux;
    }

    /**
     * Every map access goes through here, so the map exists before the first put or get.
     */
    private synchronized static Map<IEnumMenuItem, Restricao> getMap() {
        if(map == null){
            map = new HashMap<>();
        }
        return map;
    }
    
    
    
}
