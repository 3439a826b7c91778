/*
 * Stand-in for the app's service behind https://api.service.example, run as its own process on
 * 127.0.0.1:443 with the self-signed certificate in stubs/server.p12. Everything is kept in memory.
 * Every POST is checked as the app signs it (device key, signature, session). Sign-in, the PC, the
 * editing service, the image renderer and the chat model are plain stand-ins; the file store is a
 * small working replacement. It prints "ready" once listening and stops when its input ends.
 */
package service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInService {
    static final String HOST = "https://api.service.example";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String SIGN_IN = "Entre na sua conta.";
    private static final String EXPIRED = "Código expirado. Gere outro no PC.";
    private static final String NO_TASK = "Tarefa não encontrada.";
    private static final String NO_FILE = "Arquivo não encontrado.";
    private static final String CORRUPT = "Arquivo corrompido. Envie novamente.";
    private static final String NO_IMAGE = "Imagem não encontrada.";

    private final Map<String, PublicKey> devices = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Ticket> tickets = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();

    static final class Failure extends Exception {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    static final class Session { String token, email, device, label; }
    static final class Ticket { String email, device; long issued; }
    static final class Stored { String name; long size; boolean finished; ByteArrayOutputStream bytes = new ByteArrayOutputStream(); }
    static final class Edit { String id, prompt; List<Stored> files; }
    static final class Picture { String id, prompt; boolean hidden; }
    static final class Account {
        final Map<String, JSONObject> tasks = new LinkedHashMap<>();
        final Map<String, Stored> files = new LinkedHashMap<>();
        final Map<String, Edit> edits = new LinkedHashMap<>();
        final Map<String, Picture> pictures = new LinkedHashMap<>();
    }

    public static void main(String[] args) throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream("stubs/server.p12")) { keys.load(input, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        StandInService service = new StandInService();
        server.createContext("/", service::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("ready");
        System.out.flush();
        while (System.in.read() != -1) { }
        System.exit(0);
    }

    static String token() {
        byte[] value = new byte[16];
        RANDOM.nextBytes(value);
        return hex(value);
    }

    static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte item : data) out.append(String.format("%02x", item & 255));
        return out.toString();
    }

    static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod())) {
                if (path.equals("/pc/pair")) send(exchange, 200, "text/plain", pair(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8));
                else if (path.matches("/result/[a-f0-9]{32}\\.png")) send(exchange, 200, "image/png", picture(path.substring(8, 40)));
                else throw new Failure(404, "Não encontrado.");
                return;
            }
            String query = exchange.getRequestURI().getRawQuery();
            String op = query != null && query.startsWith("op=") ? query.substring(3) : "";
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.equals("/codex-api.php")) {
                synchronized (this) { check(exchange, "cloud-chat", body); }
                chat(exchange, new JSONObject(new String(Base64.getDecoder().decode(body), StandardCharsets.UTF_8)));
                return;
            }
            String api = path.equals("/mobile-api.php") ? "" : path.equals("/cloud-api.php") ? "cloud-"
                    : path.equals("/file-api.php") ? "file-" : path.equals("/image-api.php") ? "image-" : null;
            if (api == null) throw new Failure(404, "Não encontrado.");
            JSONObject reply;
            synchronized (this) { reply = answer(api + op, check(exchange, api + op, body), new JSONObject(new String(body, StandardCharsets.UTF_8))); }
            send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Failure failure) {
            error(exchange, failure.status, failure.getMessage());
        } catch (Exception failure) {
            error(exchange, 400, "Pedido inválido.");
        }
    }

    private void error(HttpExchange exchange, int status, String message) throws IOException {
        try {
            send(exchange, status, "application/json", new JSONObject().put("error", new JSONObject().put("message", message)).toString().getBytes(StandardCharsets.UTF_8));
        } catch (org.json.JSONException impossible) {
            throw new IOException(impossible);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
    }

    /**
     * Verifies the device signature and, for every op but login and pairing, the session. Returns
     * the session, or one that carries only the device for the ops without one.
     */
    private Session check(HttpExchange exchange, String signedOp, byte[] body) throws Exception {
        String device = header(exchange, "X-Mobile-Id");
        PublicKey key = devices.get(device);
        boolean introduces = signedOp.equals("login") || signedOp.equals("pair-claim");
        if (introduces) {
            byte[] encoded = Base64.getDecoder().decode(new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("publicKey"));
            if (!hex(sha256(encoded)).equals(device)) throw new Failure(403, "Aparelho não reconhecido.");
            key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded));
        }
        if (key == null) throw new Failure(403, "Aparelho não reconhecido.");
        String message = header(exchange, "X-Mobile-Time") + "\n" + header(exchange, "X-Mobile-Nonce") + "\n" + signedOp + "\n" + hex(sha256(body));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(message.getBytes(StandardCharsets.UTF_8));
        boolean valid;
        try { valid = verifier.verify(Base64.getDecoder().decode(header(exchange, "X-Mobile-Signature"))); }
        catch (Exception malformed) { valid = false; }
        if (!valid) throw new Failure(403, "Aparelho não reconhecido.");
        if (introduces) devices.put(device, key);
        if (introduces || signedOp.equals("pair-poll")) {
            Session bare = new Session();
            bare.device = device;
            return bare;
        }
        String authorization = header(exchange, "Authorization");
        Session session = authorization.startsWith("Bearer ") ? sessions.get(authorization.substring(7)) : null;
        if (session == null || !session.device.equals(device)) throw new Failure(403, SIGN_IN);
        return session;
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    private JSONObject signIn(String email, String device, String label) throws Exception {
        Session session = new Session();
        session.email = email;
        session.device = device;
        session.label = label;
        session.token = token();
        sessions.put(session.token, session);
        return new JSONObject().put("token", session.token).put("email", email);
    }

    private JSONObject answer(String op, Session session, JSONObject body) throws Exception {
        Account account = session.email == null ? null : accounts.computeIfAbsent(session.email, email -> new Account());
        switch (op) {
            case "login":
                if (body.optString("email").isEmpty() || body.optString("password").isEmpty()) throw new Failure(400, "Informe e-mail e senha.");
                return signIn(body.getString("email"), session.device, body.optString("label"));
            case "status":
                return new JSONObject().put("email", session.email).put("label", session.label);
            case "logout":
                sessions.remove(session.token);
                return new JSONObject().put("ok", true);
            case "pair-claim": {
                Ticket ticket = tickets.get(body.optString("ticket"));
                if (ticket == null || ticket.device != null || System.currentTimeMillis() - ticket.issued > 120_000) throw new Failure(400, EXPIRED);
                ticket.device = session.device;
                return new JSONObject().put("status", "claimed");
            }
            case "pair-poll": {
                Ticket ticket = tickets.get(body.optString("ticket"));
                if (ticket == null) throw new Failure(400, EXPIRED);
                if (!session.device.equals(ticket.device)) return new JSONObject().put("status", "waiting");
                tickets.remove(body.getString("ticket"));
                return signIn(ticket.email, session.device, body.optString("label"));
            }
            case "job-create": {
                if (body.optString("prompt").trim().isEmpty()) throw new Failure(400, "Descreva a tarefa.");
                JSONObject task = new JSONObject().put("id", token()).put("status", "queued").put("prompt", body.getString("prompt"));
                account.tasks.put(task.getString("id"), task);
                return new JSONObject().put("id", task.getString("id")).put("status", "queued");
            }
            case "job-status": {
                JSONObject task = account.tasks.get(body.optString("id"));
                if (task == null) throw new Failure(404, NO_TASK);
                // The PC stand-in runs a task when its status is first read.
                return task.put("status", "done").put("output", "Concluído no PC: " + task.getString("prompt"));
            }
            case "file-init": {
                Stored file = account.files.get(body.getString("id"));
                if (file == null) {
                    file = new Stored();
                    file.name = body.getString("name");
                    file.size = body.getLong("size");
                    account.files.put(body.getString("id"), file);
                }
                return new JSONObject().put("received", file.bytes.size());
            }
            case "file-chunk": {
                Stored file = file(account, body.optString("id"));
                if (body.getLong("offset") != file.bytes.size()) throw new Failure(409, "Envio fora de ordem.");
                byte[] data = Base64.getDecoder().decode(body.getString("data"));
                if (file.bytes.size() + data.length > file.size) throw new Failure(400, CORRUPT);
                file.bytes.write(data);
                return new JSONObject().put("received", file.bytes.size());
            }
            case "file-finish": {
                Stored file = file(account, body.optString("id"));
                if (file.bytes.size() != file.size || !hex(sha256(file.bytes.toByteArray())).equals(body.optString("sha256"))) {
                    file.bytes.reset();
                    throw new Failure(400, CORRUPT);
                }
                file.finished = true;
                return new JSONObject().put("ok", true);
            }
            case "file-list": {
                JSONArray files = new JSONArray();
                for (Map.Entry<String, Stored> item : account.files.entrySet()) {
                    if (item.getValue().finished) files.put(new JSONObject().put("id", item.getKey()).put("name", item.getValue().name).put("size", item.getValue().size));
                }
                return new JSONObject().put("files", files);
            }
            case "file-delete":
                if (account.files.remove(body.optString("id")) == null) throw new Failure(404, NO_FILE);
                return new JSONObject().put("ok", true);
            case "cloud-start": {
                if (body.optString("prompt").trim().isEmpty()) throw new Failure(400, "Descreva a alteração.");
                JSONArray attachments = body.optJSONArray("attachments");
                Edit edit = new Edit();
                edit.id = body.optString("id", token());
                edit.prompt = body.getString("prompt");
                edit.files = new java.util.ArrayList<>();
                for (int i = 0; attachments != null && i < attachments.length(); i++) {
                    Stored file = account.files.get(attachments.getString(i));
                    if (file == null || !file.finished) throw new Failure(400, "Anexo não enviado.");
                    // The editing stand-in's result is the attachment unchanged, under a new name.
                    Stored result = new Stored();
                    result.name = "editado-" + file.name;
                    result.size = file.size;
                    result.bytes.write(file.bytes.toByteArray());
                    edit.files.add(result);
                }
                account.edits.put(edit.id, edit);
                return new JSONObject().put("id", edit.id).put("status", "queued");
            }
            case "cloud-status": {
                Edit edit = edit(account, body);
                JSONArray files = new JSONArray();
                for (int i = 0; i < edit.files.size(); i++) files.put(new JSONObject().put("index", i).put("name", edit.files.get(i).name).put("size", edit.files.get(i).size));
                return new JSONObject().put("id", edit.id).put("status", "succeeded").put("prompt", edit.prompt).put("files", files);
            }
            case "cloud-list": {
                JSONArray jobs = new JSONArray();
                for (Edit edit : account.edits.values()) jobs.put(new JSONObject().put("id", edit.id).put("status", "succeeded").put("prompt", edit.prompt));
                return new JSONObject().put("jobs", jobs);
            }
            case "cloud-download": {
                Edit edit = edit(account, body);
                int index = body.getInt("index");
                if (index < 0 || index >= edit.files.size()) throw new Failure(404, NO_FILE);
                byte[] data = edit.files.get(index).bytes.toByteArray();
                int offset = (int) Math.min(Math.max(0, body.getLong("offset")), data.length);
                byte[] part = Arrays.copyOfRange(data, offset, Math.min(data.length, offset + 524_288));
                return new JSONObject().put("size", data.length).put("sha256", hex(sha256(data))).put("data", Base64.getEncoder().encodeToString(part));
            }
            case "image-start": {
                if (body.optString("prompt").trim().isEmpty()) throw new Failure(400, "Descreva a imagem.");
                Picture picture = new Picture();
                picture.id = token();
                picture.prompt = body.getString("prompt");
                account.pictures.put(picture.id, picture);
                return new JSONObject().put("id", picture.id).put("status", "running");
            }
            case "image-status": {
                Picture picture = image(account, body);
                return new JSONObject().put("id", picture.id).put("status", "succeeded").put("url", HOST + "/result/" + picture.id + ".png").put("cost", 1);
            }
            case "image-history": {
                JSONArray jobs = new JSONArray(), hidden = new JSONArray();
                for (Picture picture : account.pictures.values()) {
                    if (picture.hidden) hidden.put(picture.id);
                    else jobs.put(new JSONObject().put("id", picture.id).put("status", "succeeded").put("cost", 1).put("prompt", picture.prompt));
                }
                return new JSONObject().put("jobs", jobs).put("hidden", hidden);
            }
            case "image-delete": {
                image(account, body).hidden = true;
                return new JSONObject().put("ok", true);
            }
            default:
                throw new Failure(404, "Operação desconhecida.");
        }
    }

    private static Stored file(Account account, String id) throws Failure {
        Stored file = account.files.get(id);
        if (file == null) throw new Failure(404, NO_FILE);
        return file;
    }

    private static Edit edit(Account account, JSONObject body) throws Failure {
        Edit edit = account.edits.get(body.optString("id"));
        if (edit == null) throw new Failure(404, NO_TASK);
        return edit;
    }

    private static Picture image(Account account, JSONObject body) throws Failure {
        Picture picture = account.pictures.get(body.optString("id"));
        if (picture == null) throw new Failure(404, NO_IMAGE);
        return picture;
    }

    /** The PC's side: issues a pairing ticket for the account in ?email= and answers the QR text. */
    private synchronized String pair(String query) throws Exception {
        String email = query != null && query.startsWith("email=") ? URLDecoder.decode(query.substring(6), StandardCharsets.UTF_8) : "";
        if (email.isEmpty()) throw new Failure(400, "Informe o e-mail.");
        Ticket ticket = new Ticket();
        ticket.email = email;
        ticket.issued = System.currentTimeMillis();
        String id = token();
        tickets.put(id, ticket);
        return "ghosthcodex://pair?ticket=" + id;
    }

    /** The renderer stand-in: a 512x512 PNG of one colour taken from the prompt's SHA-256. */
    private byte[] picture(String id) throws Exception {
        Picture picture = null;
        synchronized (this) {
            for (Account account : accounts.values()) if (account.pictures.containsKey(id)) picture = account.pictures.get(id);
        }
        if (picture == null) throw new Failure(404, NO_IMAGE);
        byte[] hash = sha256(picture.prompt.getBytes(StandardCharsets.UTF_8));
        BufferedImage image = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(hash[0] & 255, hash[1] & 255, hash[2] & 255));
        graphics.fillRect(0, 0, 512, 512);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * The chat model stand-in: streams a reply computed from the request as server-sent events,
     * or one edit tool call when tools are offered and the last user text asks to edit.
     */
    private void chat(HttpExchange exchange, JSONObject request) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            JSONArray messages = request.optJSONArray("messages");
            if (messages == null || messages.length() == 0) {
                event(out, new JSONObject().put("error", new JSONObject().put("message", "Mensagem vazia.")));
                return;
            }
            String last = "";
            int images = 0, texts = 0;
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                if (!"user".equals(message.optString("role"))) continue;
                Object content = message.opt("content");
                if (content instanceof String) { last = (String) content; continue; }
                JSONArray parts = (JSONArray) content;
                boolean first = true;
                for (int j = 0; j < parts.length(); j++) {
                    JSONObject part = parts.getJSONObject(j);
                    if ("image_url".equals(part.optString("type"))) images++;
                    else if (first) { last = part.optString("text"); first = false; }
                    else texts++;
                }
            }
            String reply;
            if (request.has("tools") && last.toLowerCase(java.util.Locale.ROOT).contains("edit")) {
                String arguments = new JSONObject().put("request", last).toString();
                int half = arguments.length() / 2;
                JSONObject first = new JSONObject().put("name", "edit_attached_files").put("arguments", arguments.substring(0, half));
                JSONObject second = new JSONObject().put("arguments", arguments.substring(half));
                for (JSONObject function : new JSONObject[] {first, second}) {
                    delta(out, new JSONObject().put("tool_calls", new JSONArray().put(new JSONObject().put("index", 0).put("function", function))));
                }
                reply = arguments;
            } else {
                reply = "Você escreveu: \"" + last + "\". Recebi " + images + (images == 1 ? " imagem" : " imagens") + " e "
                        + texts + (texts == 1 ? " trecho" : " trechos") + " de texto.";
                String[] words = reply.split("(?<= )");
                StringBuilder piece = new StringBuilder();
                for (int i = 0; i < words.length; i++) {
                    piece.append(words[i]);
                    if (piece.length() >= 12 || i == words.length - 1) {
                        delta(out, new JSONObject().put("content", piece.toString()));
                        piece.setLength(0);
                        Thread.sleep(120);
                    }
                }
            }
            event(out, new JSONObject().put("choices", new JSONArray()).put("usage", new JSONObject()
                    .put("prompt_tokens", request.toString().length() / 4 + 1).put("completion_tokens", reply.length() / 4 + 1)));
            out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void delta(OutputStream out, JSONObject delta) throws Exception {
        event(out, new JSONObject().put("choices", new JSONArray().put(new JSONObject().put("delta", delta))));
    }

    private static void event(OutputStream out, JSONObject data) throws IOException {
        out.write(("data: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
