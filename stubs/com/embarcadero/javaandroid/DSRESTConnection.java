// Stand-in for the DataSnap REST client's connection class (not served): real HTTP with Basic auth.
// Wire format: GET (POST with a JSON body when given) <protocol>://host:port/datasnap/rest/<Classe>/<Metodo>/<args url-encoded>;
// answer {"result":[valor]} or {"error":"mensagem"}.
package com.embarcadero.javaandroid;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class DSRESTConnection {
    private String mHost;
    private int mPort;
    private String mUserName;
    private String mPassword;
    private String mProtocol = "http";
    private int mConnectionTimeout;

    public void setHost(String host) { mHost = host; }
    public void setPort(int port) { mPort = port; }
    public void setUserName(String userName) { mUserName = userName; }
    public void setPassword(String password) { mPassword = password; }
    public void setProtocol(String protocol) { mProtocol = protocol; }
    public void setConnectionTimeout(int timeout) { mConnectionTimeout = timeout; }

    JSONArray executar(String classe, String metodo, String corpo, String... args) throws Exception {
        StringBuilder url = new StringBuilder(mProtocol + "://" + mHost + ":" + mPort + "/datasnap/rest/" + classe + "/" + metodo);
        for (String a : args) {
            url.append('/').append(URLEncoder.encode(a, "UTF-8"));
        }
        HttpURLConnection con = (HttpURLConnection) new URL(url.toString()).openConnection();
        try {
            con.setConnectTimeout(mConnectionTimeout);
            con.setReadTimeout(mConnectionTimeout);
            String credencial = mUserName + ":" + mPassword;
            con.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(credencial.getBytes(StandardCharsets.UTF_8)));
            if (corpo != null) {
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = con.getOutputStream()) {
                    out.write(corpo.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = con.getResponseCode();
            InputStream in = status / 100 == 2 ? con.getInputStream() : con.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream is = in) {
                    byte[] b = new byte[8192];
                    for (int n; (n = is.read(b)) > 0; ) buf.write(b, 0, n);
                }
            }
            String texto = buf.toString("UTF-8");
            JSONObject resposta = texto.startsWith("{") ? new JSONObject(texto) : new JSONObject();
            if (resposta.has("error")) {
                throw new Exception(resposta.getString("error"));
            }
            if (status / 100 != 2) {
                throw new Exception("HTTP " + status + " " + con.getResponseMessage());
            }
            return resposta.getJSONArray("result");
        } finally {
            con.disconnect();
        }
    }
}
