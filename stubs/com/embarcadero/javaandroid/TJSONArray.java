// Stand-in for the DataSnap client's JSON array type (not served): a thin wrapper over org.json.JSONArray.
package com.embarcadero.javaandroid;

import org.json.JSONArray;
import org.json.JSONException;

public class TJSONArray {
    private final JSONArray mArray;

    public TJSONArray(JSONArray array) {
        mArray = array;
    }

    public int size() {
        return mArray.length();
    }

    public TJSONObject getJSONObject(int indice) throws JSONException {
        return new TJSONObject(mArray.getJSONObject(indice));
    }
}
