// Stand-in for the DataSnap proxy generated for the time-clock server (not served): one method per server call.
package com.embarcadero.javaandroid;

public class DSProxyPonto {
    public static class TfOtr_ServerMethodsPonto {
        private static final String CLASSE = "TfOtr_ServerMethodsPonto";
        private final DSRESTConnection mConnection;

        public TfOtr_ServerMethodsPonto(DSRESTConnection connection) {
            mConnection = connection;
        }

        public String EchoString(String value) throws Exception {
            return mConnection.executar(CLASSE, "EchoString", null, value).getString(0);
        }

        public int ValidaToken(String token) throws Exception {
            return mConnection.executar(CLASSE, "ValidaToken", null, token).getInt(0);
        }

        public TJSONArray GetReps(int clienteId) throws Exception {
            return new TJSONArray(mConnection.executar(CLASSE, "GetReps", null, String.valueOf(clienteId)).getJSONArray(0));
        }

        public TJSONArray GetTabela(String tabela, int clienteId) throws Exception {
            return new TJSONArray(mConnection.executar(CLASSE, "GetTabela", null, tabela, String.valueOf(clienteId)).getJSONArray(0));
        }

        public boolean EnviaRegistro(String tabela, TJSONObject registro) throws Exception {
            return mConnection.executar(CLASSE, "EnviaRegistro", registro.toString(), tabela).getBoolean(0);
        }
    }
}
