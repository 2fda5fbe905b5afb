/*
 * Stand-in for the app's back end: a small HTTP server (com.sun.net.httpserver) on this machine
 * only, port 18089, that answers every request the app makes, from its own data in
 * resources/server. See stubs/server/README-API.txt.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs a loopback-only HTTP server that answers the app's requests from data it builds in a
 * temporary work directory: the products and customers SQLite files through Databases, the
 * catalogue, and the uploaded orders, backups, push tokens and disabled agents it stores there.
 * start() keeps one instance per port under a lock that is a string literal. When binding the port
 * fails, it asks the server already running there for its directory through /standin/dir and reads
 * and changes those same files instead of serving. Every request goes through Router to route(),
 * which picks a handler by path and turns any exception into a 500 reply. Uploads, the token and
 * agent lists, reset() and the per-agent customers copy are all handled inside that same lock.
 */
public class StandInServer {

    public static final int DEFAULT_PORT = 18089;

    static final ThreadLocal<SimpleDateFormat> DATE = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    };

    // A string literal is one object in the whole JVM, so this lock also holds when the class is
    // loaded again by another class loader (Robolectric loads test code in its own).
    private static final Object LOCK = "server.StandInServer.lock";
    private static StandInServer instance;

    private final int port;
    private final File workDir;
    private final Databases databases;
    private HttpServer http;
    private HttpServer http80;
    private ExecutorService executor;
    private Catalogue catalogue;

    /**
     * Starts the server on port 18089, or returns the one already running. A server that runs
     * already, started by another class loader of this JVM or by another process on this machine,
     * is shared: the instance returned reads and changes the same files.
     */
    public static StandInServer start() throws IOException {
        return start(DEFAULT_PORT);
    }

    public static StandInServer start(int port) throws IOException {
        synchronized (LOCK) {
            if (instance != null && instance.port == port)
                return instance;
            StandInServer server = new StandInServer(port, Files.createTempDirectory("standin-server").toFile());
            try {
                server.serve();
            } catch (BindException e) {
                delete(server.workDir);
                InputStream in = new URL(server.baseUrl() + "/standin/dir").openStream();
                try {
                    server = new StandInServer(port, new File(new String(Multipart.readAll(in), StandardCharsets.UTF_8)));
                } finally {
                    in.close();
                }
            }
            instance = server;
            return instance;
        }
    }

    private StandInServer(int port, File workDir) {
        this.port = port;
        this.workDir = workDir;
        this.databases = new Databases(workDir);
    }

    private void serve() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, port), 50);
        try {
            databases.build();
            catalogue = new Catalogue(workDir, baseUrl());
        } catch (Exception e) {
            http.stop(0);
            http = null;
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        executor = Executors.newFixedThreadPool(8, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "standin-server");
                t.setDaemon(true);
                return t;
            }
        });
        http.createContext("/", new Router());
        http.setExecutor(executor);
        http.start();
        // The catalogoabc package calls two fixed http:// addresses (port 80) whose host names
        // stubs/server/hosts maps to this machine; they are answered here when the port is free.
        try {
            http80 = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
            http80.createContext("/", new Router());
            http80.setExecutor(executor);
            http80.start();
        } catch (IOException e) {
            http80 = null;
            System.err.println("stand-in server: port 80 not available (" + e.getMessage() + "), the catalogoabc addresses stay unanswered");
        }
    }

    /** Stops the server (when this instance runs it) and removes its files. */
    public void stop() {
        synchronized (LOCK) {
            if (http != null) {
                http.stop(0);
                if (http80 != null)
                    http80.stop(0);
                executor.shutdownNow();
                delete(workDir);
                http = null;
            }
            if (instance == this)
                instance = null;
        }
    }

    /** Runs the server until the process ends: java server.StandInServer [port] */
    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("stand-in server running at " + server.baseUrl() + " (data in " + server.workDir + ")");
        Thread.currentThread().join();
    }

    public int port() {
        return port;
    }

    public String baseUrl() {
        return "http://localhost:" + port;
    }

    public File workDir() {
        return workDir;
    }

    /** Builds both databases again from their SQL and forgets uploads, tokens and disabled agents. */
    public void reset() throws IOException {
        synchronized (LOCK) {
            for (String d : new String[] {"orders", "backups"})
                delete(new File(workDir, d));
            new File(workDir, "push-tokens.txt").delete();
            new File(workDir, "disabled-agents.txt").delete();
            try {
                databases.build();
            } catch (java.sql.SQLException e) {
                throw new IOException(e);
            }
        }
    }

    /** The order numbers uploaded so far, sorted. */
    public List<String> orderNumbers() {
        String[] names = new File(workDir, "orders").list();
        List<String> list = names == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(names));
        Collections.sort(list);
        return list;
    }

    /** The text parts of an uploaded order (Recipients, Sender, AgentName, ...), or null. */
    public Properties orderFields(String orderNumber) throws IOException {
        File f = new File(new File(new File(workDir, "orders"), orderNumber), "fields.properties");
        if (!f.exists())
            return null;
        Properties p = new Properties();
        Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8);
        try {
            p.load(r);
        } finally {
            r.close();
        }
        return p;
    }

    /** A file part of an uploaded order ("<id>.csv", "<id>.htm"); it may not exist. */
    public File orderFile(String orderNumber, String fileName) {
        return new File(new File(new File(workDir, "orders"), orderNumber), fileName);
    }

    /** The last orders backup uploaded for an agent id; it may not exist. */
    public File backupFile(String agentId) {
        return new File(new File(workDir, "backups"), safe(agentId) + "_Ordini_bck.gz");
    }

    /** The push tokens registered through /GCM/register, in order. */
    public List<String> pushTokens() throws IOException {
        List<String> tokens = new ArrayList<String>();
        for (String line : lines(new File(workDir, "push-tokens.txt")))
            tokens.add(line.split(";", -1)[0]);
        return tokens;
    }

    /** The server Code of a customer made on a device under creationCode, or null. */
    public String customerCode(String creationCode) throws IOException {
        try {
            return databases.codeFor(creationCode);
        } catch (java.sql.SQLException e) {
            throw new IOException(e);
        }
    }

    /** A disabled agent's login is refused as an unknown user. */
    public void setAgentEnabled(String username, boolean enabled) throws IOException {
        synchronized (LOCK) {
            File f = new File(workDir, "disabled-agents.txt");
            List<String> disabled = lines(f);
            disabled.remove(username);
            if (!enabled)
                disabled.add(username);
            write(f, join(disabled, "\n"));
        }
    }

    // ------------------------------------------------------------------ requests

    private class Router implements HttpHandler {
        public void handle(HttpExchange ex) throws IOException {
            try {
                route(ex, ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()));
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        if (path.equals("/standin/dir")) {
            // lets a start() elsewhere on this machine share this server's files
            text(ex, workDir.getPath());
        } else if (path.equals("/getjsondate")) {
            text(ex, catalogue.date() + "\n");
        } else if (path.equals("/getjson")) {
            JsonObject d = new JsonObject();
            JsonArray roots = new JsonArray();
            roots.add(catalogue.root());
            d.add("d", roots);
            json(ex, d.toString());
        } else if (path.equals("/getallcatalogs")) {
            json(ex, catalogue.allPages().toString());
        } else if (path.equals("/pdfdate")) {
            File f = uploaded(q.get("path"));
            if (f == null)
                notFound(ex);
            else
                text(ex, DATE.get().format(new java.util.Date(f.lastModified())));
        } else if (path.equals("/gettestopdf")) {
            String t = q.containsKey("path") ? catalogue.text(q.get("path")) : null;
            if (t == null) {
                notFound(ex);
            } else {
                JsonObject d = new JsonObject();
                d.addProperty("d", t);
                json(ex, d.toString());
            }
        } else if (path.equals("/ricercaonline")) {
            JsonObject d = new JsonObject();
            d.add("d", catalogue.search(value(q, "scope"), value(q, "prefix"), value(q, "text")));
            json(ex, d.toString());
        } else if (path.startsWith("/upload/")) {
            file(ex, uploaded(path));
        } else if (path.equals("/catalogbookmark")) {
            JsonObject node = catalogue.findByUri(value(q, "uri"));
            if (node == null) {
                notFound(ex);
            } else {
                ex.getResponseHeaders().set("Location", baseUrl() + "/upload/" + node.get("CFolder").getAsString() + "/"
                        + node.get("CPrefix").getAsString() + node.get("FirstN").getAsString() + ".pdf");
                send(ex, 302, "text/plain", new byte[0]);
            }
        } else if (path.startsWith("/db/")) {
            database(ex, path.substring(4), value(q, "agent"));
        } else if (path.equals("/Agenti/login")) {
            json(ex, login(value(q, "username"), value(q, "password")).toString() + "\n");
        } else if (path.equals("/orders/upload") && ex.getRequestMethod().equals("POST")) {
            uploadOrder(ex);
        } else if (path.equals("/backup/upload") && ex.getRequestMethod().equals("POST")) {
            uploadBackup(ex);
        } else if (path.equals("/backup/restore")) {
            JsonObject o = new JsonObject();
            File f = backupFile(value(q, "agent"));
            o.addProperty("Status", f.exists() ? "OK" : "NOBACKUP");
            if (f.exists())
                o.addProperty("CompressedURL", baseUrl() + "/backup/files/" + f.getName());
            json(ex, o.toString());
        } else if (path.startsWith("/backup/files/")) {
            file(ex, inside(new File(workDir, "backups"), path.substring("/backup/files/".length())));
        } else if (path.equals("/news")) {
            json(ex, news().toString());
        } else if (path.equals("/GCM/register")) {
            registerToken(ex, q);
        } else if (path.equals("/AmosWebService.svc/json/GetResellers")) {
            json(ex, resellers().toString());
        } else if (path.equals("/Home/NewLoginForApp")) {
            JsonObject o = new JsonObject();
            o.addProperty("status", agent(value(q, "us"), value(q, "pa")) != null ? "OK" : "NOUSER");
            json(ex, o.toString() + "\n");
        } else if (path.equals("/") || path.equals("/contatti") || path.equals("/registrazione") || path.startsWith("/social/")) {
            send(ex, 200, "text/html; charset=utf-8", page(path).getBytes(StandardCharsets.UTF_8));
        } else {
            notFound(ex);
        }
    }

    // /db/products, /db/productsdate, /db/customers, /db/customersdate
    private void database(HttpExchange ex, String what, String agentCode) throws Exception {
        boolean date = what.endsWith("date");
        String name = date ? what.substring(0, what.length() - 4) : what;
        if (!name.equals(Databases.PRODUCTS) && !name.equals(Databases.CUSTOMERS)) {
            notFound(ex);
            return;
        }
        if (date) {
            text(ex, databases.date(name) + "\n");
            return;
        }
        // an agent gets its own customers; no agent, or a super agent, gets them all
        String filter = null;
        if (name.equals(Databases.CUSTOMERS) && !agentCode.isEmpty()) {
            filter = agentCode;
            for (String[] a : agents())
                if (a[1].equals(agentCode) && Boolean.parseBoolean(a[6]))
                    filter = null;
        }
        byte[] bytes;
        synchronized (LOCK) {
            bytes = databases.bytes(name, filter);
        }
        send(ex, 200, "application/octet-stream", bytes);
    }

    // Agents: Id;CODE;NAME;SURNAME;EMAIL;AGENTTYPE;SuperAgent;username;password;last order
    private List<String[]> agents() throws IOException {
        List<String[]> list = new ArrayList<String[]>();
        for (String line : resource("agents.txt").split("\r?\n"))
            if (!line.startsWith("#") && !line.trim().isEmpty())
                list.add(line.split(";", -1));
        return list;
    }

    private String[] agent(String username, String password) throws IOException {
        List<String> disabled = lines(new File(workDir, "disabled-agents.txt"));
        for (String[] a : agents())
            if (a[7].equals(username) && a[8].equals(password) && !disabled.contains(username))
                return a;
        return null;
    }

    private JsonObject login(String username, String password) throws Exception {
        JsonObject o = new JsonObject();
        String[] a = agent(username, password);
        if (a == null) {
            o.addProperty("status", "NOUSER");
            return o;
        }
        String id = String.format("%03d", Integer.valueOf(a[0]));
        o.addProperty("Id", a[0]);
        o.addProperty("CODE", a[1]);
        o.addProperty("NAME", a[2]);
        o.addProperty("SURNAME", a[3]);
        o.addProperty("EMAIL", a[4]);
        o.addProperty("AGENTTYPE", a[5]);
        o.addProperty("SuperAgent", Boolean.parseBoolean(a[6]));
        // the highest order number that this agent has sent, its agent id taken off
        long last = Long.parseLong(a[9]);
        for (String number : orderNumbers()) {
            Properties p = orderFields(number);
            String agentName = p == null ? "" : p.getProperty("AgentName", "");
            String tail = number.startsWith(id) ? number.substring(id.length()) : "";
            if (agentName.startsWith(a[1] + " ") && tail.matches("\\d{1,18}"))
                last = Math.max(last, Long.parseLong(tail));
        }
        o.addProperty("LASTORDERID", String.valueOf(last));
        o.addProperty("LASTNEWCUSTOMERID", databases.lastNewCustomerId(a[1], id));
        return o;
    }

    // Stores the text parts and files; a "customer" line in the CSV brings a new customer in.
    private void uploadOrder(HttpExchange ex) throws Exception {
        Multipart mp = Multipart.parse(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody());
        String number = mp.fields.get("OrderNumber");
        if (number == null || !number.equals(safe(number)) || number.isEmpty()) {
            send(ex, 400, "text/plain", "ERROR: no OrderNumber".getBytes(StandardCharsets.UTF_8));
            return;
        }
        synchronized (LOCK) {
            File dir = new File(new File(workDir, "orders"), number);
            dir.mkdirs();
            for (Map.Entry<String, byte[]> f : mp.files.entrySet()) {
                File target = inside(dir, new File(mp.fileNames.get(f.getKey())).getName());
                if (target != null)
                    Files.write(target.toPath(), f.getValue());
                if (target != null && target.getName().endsWith(".csv"))
                    newCustomer(new String(f.getValue(), StandardCharsets.UTF_8));
            }
            Properties p = new Properties();
            p.putAll(mp.fields);
            Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, "fields.properties")), StandardCharsets.UTF_8);
            try {
                p.store(w, "order upload");
            } finally {
                w.close();
            }
        }
        text(ex, "OK");
    }

    private void newCustomer(String csv) throws Exception {
        List<String> customer = null;
        List<String> destination = null;
        for (String line : csv.split("\r?\n")) {
            List<String> fields = csvFields(line);
            if (fields.size() >= 18 && fields.get(0).equals("customer"))
                customer = fields.subList(1, fields.size());
            else if (fields.size() >= 10 && fields.get(0).equals("destination"))
                destination = fields.subList(1, fields.size());
        }
        if (customer != null)
            databases.addCustomer(customer, destination);
    }

    // "a";"b""c";1.5 -> a, b"c, 1.5
    static List<String> csvFields(String line) {
        List<String> fields = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    sb.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    sb.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ';') {
                fields.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        if (line.length() > 0)
            fields.add(sb.toString());
        return fields;
    }

    private void uploadBackup(HttpExchange ex) throws Exception {
        Multipart mp = Multipart.parse(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody());
        String agent = mp.fields.get("agent");
        if (agent == null || agent.trim().isEmpty() || !mp.files.containsKey("db")) {
            send(ex, 400, "text/plain", "ERROR: agent and db expected".getBytes(StandardCharsets.UTF_8));
            return;
        }
        synchronized (LOCK) {
            File f = backupFile(agent.trim());
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), mp.files.get("db"));
        }
        text(ex, "OK");
    }

    private void registerToken(HttpExchange ex, Map<String, String> q) throws IOException {
        JsonObject o = new JsonObject();
        String token = value(q, "token");
        if (token.isEmpty() || token.equals("null")) {
            o.addProperty("Status", "ERROR");
        } else {
            synchronized (LOCK) {
                File f = new File(workDir, "push-tokens.txt");
                List<String> tokens = lines(f);
                String entry = token + ";" + value(q, "locale") + ";" + value(q, "packegename");
                if (!tokens.contains(entry))
                    tokens.add(entry);
                write(f, join(tokens, "\n"));
            }
            o.addProperty("Status", "OK");
        }
        json(ex, o.toString());
    }

    // news.txt: PublicationDate (today or -N days)|Title|Image|Text
    private JsonObject news() throws IOException {
        JsonArray items = new JsonArray();
        for (String line : resource("news.txt").split("\r?\n")) {
            String[] f = line.split("\\|", 4);
            if (line.startsWith("#") || f.length < 4)
                continue;
            Calendar day = Calendar.getInstance();
            if (f[0].matches("-\\d+ days"))
                day.add(Calendar.DAY_OF_MONTH, -Integer.parseInt(f[0].replaceAll("\\D", "")));
            JsonObject item = new JsonObject();
            item.addProperty("Title", f[1]);
            item.addProperty("Text", f[3]);
            item.addProperty("Image", f[2]);
            item.addProperty("PublicationDate", new SimpleDateFormat("dd/MM/yyyy").format(day.getTime()));
            items.add(item);
        }
        JsonObject group = new JsonObject();
        group.add("NewsItems", items);
        JsonArray d = new JsonArray();
        d.add(group);
        JsonObject o = new JsonObject();
        o.add("d", d);
        return o;
    }

    private JsonObject resellers() throws IOException {
        JsonArray d = new JsonArray();
        String[] keys = {"Latitudine", "Longitudine", "RagioneSociale", "Via", "CAP", "Citta", "Provincia", "Tel"};
        for (String line : resource("resellers.txt").split("\r?\n")) {
            String[] f = line.split(";", -1);
            if (line.startsWith("#") || f.length < keys.length)
                continue;
            JsonObject r = new JsonObject();
            r.addProperty(keys[0], Double.valueOf(f[0]));
            r.addProperty(keys[1], Double.valueOf(f[1]));
            for (int i = 2; i < keys.length; i++)
                r.addProperty(keys[i], f[i]);
            d.add(r);
        }
        JsonObject o = new JsonObject();
        o.add("d", d);
        return o;
    }

    // The company's small web site, from the catalogue root.
    private String page(String path) {
        JsonObject root = catalogue.root();
        StringBuilder body = new StringBuilder();
        if (path.equals("/")) {
            body.append("<p>").append(field(root, "Text")).append("</p><ul>");
            for (com.google.gson.JsonElement e : root.getAsJsonArray("Children")) {
                JsonObject node = e.getAsJsonObject();
                if (node.has("CFolder"))
                    body.append("<li><a href=\"/catalogbookmark?uri=").append(field(node, "uri")).append("\">")
                            .append(field(node, "Title")).append("</a></li>");
            }
            body.append("</ul>");
        } else if (path.equals("/contatti")) {
            body.append("<p>").append(field(root, "Address")).append("</p><p>").append(field(root, "Email")).append("</p>");
        } else if (path.equals("/registrazione")) {
            body.append("<p>Per ricevere le credenziali di agente scrivere a ").append(field(root, "Email").split(",")[0]).append("</p>");
        } else {
            body.append("<p>").append(path.substring("/social/".length())).append("</p>");
        }
        return "<html><head><meta charset=\"utf-8\"><title>" + field(root, "Title") + "</title></head><body><h1>"
                + field(root, "Title") + "</h1>" + body + "</body></html>";
    }

    private static String field(JsonObject o, String name) {
        return o.has(name) ? o.get(name).getAsString().replace("&", "&amp;").replace("<", "&lt;") : "";
    }

    // ------------------------------------------------------------------ helpers

    /** The file under upload/ that a path like "/upload/a/p-1.pdf" names, or null. */
    private File uploaded(String path) {
        if (path == null || !path.startsWith("/upload/"))
            return null;
        return inside(new File(workDir, "upload"), path.substring("/upload/".length()));
    }

    // A file inside dir, or null for names that lead out of it or don't exist as files.
    private static File inside(File dir, String name) {
        try {
            File f = new File(dir, name).getCanonicalFile();
            if (!f.getPath().startsWith(dir.getCanonicalPath() + File.separator))
                return null;
            return f;
        } catch (IOException e) {
            return null;
        }
    }

    private static void file(HttpExchange ex, File f) throws IOException {
        if (f == null || !f.isFile()) {
            notFound(ex);
            return;
        }
        String n = f.getName();
        String type = n.endsWith(".pdf") ? "application/pdf" : n.endsWith(".png") ? "image/png"
                : n.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    private static void text(HttpExchange ex, String s) throws IOException {
        send(ex, 200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange ex, String s) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    // The app does not encode its query values: a value that does not decode is kept as sent.
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null)
            return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (IllegalArgumentException e) {
                // kept as sent
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            q.put(key, value);
        }
        return q;
    }

    private static String value(Map<String, String> q, String key) {
        return q.containsKey(key) ? q.get(key) : "";
    }

    private static String safe(String name) {
        return name == null ? "" : name.replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    static String now() {
        return DATE.get().format(new java.util.Date());
    }

    /** A text file of resources/server. */
    static String resource(String name) throws IOException {
        InputStream in = StandInServer.class.getResourceAsStream("/server/" + name);
        if (in == null)
            throw new IOException("missing resource server/" + name + " (stubs/server/resources on the class path?)");
        try {
            return new String(Multipart.readAll(in), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static List<String> lines(File f) throws IOException {
        List<String> list = new ArrayList<String>();
        if (f.exists())
            for (String line : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\n"))
                if (!line.isEmpty())
                    list.add(line);
        return list;
    }

    private static void write(File f, String s) throws IOException {
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    private static String join(List<String> list, String separator) {
        StringBuilder sb = new StringBuilder();
        for (String s : list)
            sb.append(sb.length() > 0 ? separator : "").append(s);
        return sb.toString();
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                delete(c);
        f.delete();
    }
}
