// Stand-in for the NF-e library com.fincatto.documentofiscal (not served by any registry here): written from this project's callers.
package com.fincatto.documentofiscal.utils;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Reads an XML document into an object whose String fields are named after the XML tags.
 */
public class DFPersister {

    private final boolean estrito;

    public DFPersister(boolean estrito) {
        this.estrito = estrito;
    }

    /**
     * Only String fields are filled, each from the first element of that name anywhere in the
     * document; the library maps the whole annotated class tree.
     */
    public <T> T read(Class<T> classe, String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        Document documento = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        T objeto = classe.getDeclaredConstructor().newInstance();
        for (Field campo : classe.getDeclaredFields()) {
            if (campo.getType() != String.class) {
                continue;
            }
            NodeList nos = documento.getElementsByTagName(campo.getName());
            if (nos.getLength() > 0) {
                campo.setAccessible(true);
                campo.set(objeto, nos.item(0).getTextContent());
            } else if (estrito) {
                throw new Exception("Elemento " + campo.getName() + " ausente no XML.");
            }
        }
        return objeto;
    }
}
