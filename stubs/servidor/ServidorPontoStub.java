// Stand-in for the time-clock DataSnap server (not served): a small HTTP server on 127.0.0.1 answering
// the calls of com.embarcadero.javaandroid.DSRESTConnection from the data in seed.json.
// Path: /datasnap/rest/TfOtr_ServerMethodsPonto/<Metodo>/<args url-encoded>; answer {"result":[valor]} or {"error":"..."}.
// Basic auth: user == password == a token of the seed; EchoString also takes a password ending in "@" + segredo.
package servidor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServidorPontoStub {
    private static final String CAMINHO = "/datasnap/rest/TfOtr_ServerMethodsPonto/";

    private final HttpServer mServidor;
    private final JsonObject mSeed;
    // cliente -> tabela -> linhas recebidas por EnviaRegistro
    private final Map<Integer, Map<String, List<JsonObject>>> mRecebidos = new HashMap<>();

    private ServidorPontoStub(int porta, JsonObject seed) throws IOException {
        mSeed = seed;
        mServidor = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        mServidor.createContext(CAMINHO, this::atender);
        mServidor.start();
    }

    public static ServidorPontoStub iniciar(int porta, File seed) throws IOException {
        try (Reader r = new InputStreamReader(new FileInputStream(seed != null ? seed : new File("stubs/servidor/seed.json")), StandardCharsets.UTF_8)) {
            return new ServidorPontoStub(porta, JsonParser.parseReader(r).getAsJsonObject());
        }
    }

    public int getPorta() {
        return mServidor.getAddress().getPort();
    }

    public void parar() {
        mServidor.stop(0);
    }

    public synchronized List<JsonObject> recebidos(String tabela) {
        List<JsonObject> linhas = new ArrayList<>();
        for (Map<String, List<JsonObject>> porTabela : mRecebidos.values()) {
            linhas.addAll(porTabela.getOrDefault(tabela, new ArrayList<>()));
        }
        return linhas;
    }

    private Integer clienteDoToken(String token) {
        JsonElement id = mSeed.getAsJsonObject("tokens").get(token);
        return id == null ? null : id.getAsInt();
    }

    // Linhas do cliente na seed, depois as recebidas; uma linha recebida substitui a de mesmo _id.
    private synchronized JsonArray tabela(String nome, int cliente) {
        List<JsonObject> linhas = new ArrayList<>();
        JsonObject dados = mSeed.getAsJsonObject("clientes").getAsJsonObject(String.valueOf(cliente));
        if (dados != null && dados.has(nome)) {
            for (JsonElement e : dados.getAsJsonArray(nome)) linhas.add(e.getAsJsonObject());
        }
        linhas.addAll(mRecebidos.getOrDefault(cliente, new HashMap<>()).getOrDefault(nome, new ArrayList<>()));
        Map<String, JsonObject> porId = new LinkedHashMap<>();
        for (JsonObject l : linhas) porId.put(l.has("_id") ? l.get("_id").getAsString() : "#" + porId.size(), l);
        JsonArray resultado = new JsonArray();
        porId.values().forEach(resultado::add);
        return resultado;
    }

    private void atender(HttpExchange troca) throws IOException {
        int status = 200;
        JsonObject resposta = new JsonObject();
        try {
            String[] partes = troca.getRequestURI().getRawPath().substring(CAMINHO.length()).split("/");
            String metodo = partes[0];
            List<String> args = new ArrayList<>();
            for (int i = 1; i < partes.length; i++) args.add(URLDecoder.decode(partes[i], "UTF-8"));

            String[] credencial = null;
            String auth = troca.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Basic ")) {
                credencial = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            }
            Integer cliente = credencial != null && credencial.length == 2 && credencial[0].equals(credencial[1]) ? clienteDoToken(credencial[0]) : null;
            boolean echoSegredo = metodo.equals("EchoString") && credencial != null && credencial.length == 2
                    && credencial[1].endsWith("@" + mSeed.get("segredo").getAsString());
            if (cliente == null && !echoSegredo) {
                status = 401;
                throw new Exception("Usuário ou senha inválidos");
            }

            JsonArray result = new JsonArray();
            switch (metodo) {
                case "EchoString":
                    result.add(args.get(0));
                    break;
                case "ValidaToken":
                    Integer id = clienteDoToken(args.get(0));
                    if (id == null) throw new Exception("Token inválido");
                    result.add(id);
                    break;
                case "GetReps":
                    result.add(tabela("repn", Integer.parseInt(args.get(0))));
                    break;
                case "GetTabela":
                    result.add(tabela(args.get(0), Integer.parseInt(args.get(1))));
                    break;
                case "EnviaRegistro":
                    JsonObject linha;
                    try (Reader r = new InputStreamReader(troca.getRequestBody(), StandardCharsets.UTF_8)) {
                        linha = JsonParser.parseReader(r).getAsJsonObject();
                    }
                    synchronized (this) {
                        mRecebidos.computeIfAbsent(cliente, c -> new HashMap<>()).computeIfAbsent(args.get(0), t -> new ArrayList<>()).add(linha);
                    }
                    result.add(true);
                    break;
                default:
                    status = 404;
                    throw new Exception("Método desconhecido: " + metodo);
            }
            resposta.add("result", result);
        } catch (Exception e) {
            if (status == 200) status = 500;
            resposta.addProperty("error", String.valueOf(e.getMessage()));
        }
        byte[] corpo = resposta.toString().getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        troca.sendResponseHeaders(status, corpo.length);
        try (OutputStream out = troca.getResponseBody()) {
            out.write(corpo);
        }
    }

    public static void main(String[] args) throws Exception {
        ServidorPontoStub servidor = iniciar(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? new File(args[1]) : null);
        System.out.println(servidor.getPorta());
        Thread.currentThread().join();
    }
}
