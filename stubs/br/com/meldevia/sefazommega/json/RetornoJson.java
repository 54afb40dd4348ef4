// Stand-in for the maker's sefazommega library (not served by any registry): written from this project's callers.
package br.com.meldevia.sefazommega.json;

import com.google.gson.Gson;

/**
 * The service's answer for one document: SEFAZ status and reason, key, protocols and the XML
 * (encoded with SefazUtil, except a cancellation event).
 */
public class RetornoJson {

    private String status;
    private String motivo = "";
    private String chave = "";
    private String numero = "";
    private String protocolo = "";
    private String protocoloCancelamento = "";
    private String dataHoraEvento = "";
    private String xml = "";
    private int contingencia;

    public static Builder builder() {
        return new Builder();
    }

    public String getStatus() {
        return status;
    }

    public String getMotivo() {
        return motivo;
    }

    public String getChave() {
        return chave;
    }

    public String getNumero() {
        return numero;
    }

    public String getProtocolo() {
        return protocolo;
    }

    public String getProtocoloCancelamento() {
        return protocoloCancelamento;
    }

    /** yyyy-MM-dd'T'HH:mm:ss, without offset. */
    public String getDataHoraEvento() {
        return dataHoraEvento;
    }

    public String getXml() {
        return xml;
    }

    /** 1 when the note was issued in offline contingency. */
    public int getContingencia() {
        return contingencia;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public static class Builder {
        private final RetornoJson r = new RetornoJson();

        public Builder setStatus(String status) {
            r.status = status;
            return this;
        }

        public Builder setMotivo(String motivo) {
            r.motivo = motivo;
            return this;
        }

        public Builder setChave(String chave) {
            r.chave = chave;
            return this;
        }

        public Builder setNumero(String numero) {
            r.numero = numero;
            return this;
        }

        public Builder setProtocolo(String protocolo) {
            r.protocolo = protocolo;
            return this;
        }

        public Builder setProtocoloCancelamento(String protocoloCancelamento) {
            r.protocoloCancelamento = protocoloCancelamento;
            return this;
        }

        public Builder setDataHoraEvento(String dataHoraEvento) {
            r.dataHoraEvento = dataHoraEvento;
            return this;
        }

        public Builder setXml(String xml) {
            r.xml = xml;
            return this;
        }

        public Builder setContingencia(int contingencia) {
            r.contingencia = contingencia;
            return this;
        }

        public RetornoJson build() {
            return r;
        }
    }
}
