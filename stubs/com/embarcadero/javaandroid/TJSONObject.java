// Stand-in for the DataSnap client's JSON object type (not served): a thin wrapper over org.json.JSONObject.
package com.embarcadero.javaandroid;

import org.json.JSONObject;

public class TJSONObject {
    private final JSONObject mObjeto;

    public TJSONObject(JSONObject objeto) {
        mObjeto = objeto;
    }

    /** The value as text; null when absent or JSON null. */
    public String get(String nome) {
        Object valor = mObjeto.opt(nome);
        return valor == null || valor == JSONObject.NULL ? null : valor.toString();
    }

    public JSONObject asJSONObject() {
        return mObjeto;
    }

    @Override
    public String toString() {
        return mObjeto.toString();
    }
}
