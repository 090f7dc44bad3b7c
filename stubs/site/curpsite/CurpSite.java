// Stand-in for the CURP lookup site, which these machines can't reach: a small HTTP server on this
// machine that plays its part for the app. GET /CurpSP/gobmx/inicio.jsp opens a session whose page
// links a captcha image of a new random code; POST /CurpSP/gobmx/consultaXCurp.do checks the code
// and looks the person up in registry.csv (by CURP, strtipo B, or by personal data, strtipo A);
// POST /CurpSP/imprimirr.do returns the match as a one-page PDF, or an empty body without one.
// Run alone: java -cp target/test-classes curpsite.CurpSite 8080
package curpsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class CurpSite {
    private static final String COOKIE = "JSESSIONID";
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /** A session's captcha code and the person its last query found. */
    private static class Session {
        String code;
        String[] match;
    }

    private final HttpServer server;
    private final List<String[]> registry = new ArrayList<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private volatile String lastCode;

    public CurpSite(int port) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                CurpSite.class.getResourceAsStream("registry.csv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.startsWith("#") && !line.trim().isEmpty()) {
                    registry.add(line.trim().split(","));
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/CurpSP/gobmx/inicio.jsp", this::start);
        server.createContext("/CurpSP/gobmx/captcha.png", this::captcha);
        server.createContext("/CurpSP/gobmx/consultaXCurp.do", this::query);
        server.createContext("/CurpSP/imprimirr.do", this::print);
    }

    public static void main(String[] args) throws IOException {
        CurpSite site = new CurpSite(Integer.parseInt(args[0]));
        site.start();
        System.out.println("CURP site stand-in on http://127.0.0.1:" + site.port());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The code of the captcha served last, as a person would read it off the image. */
    public String lastCode() {
        return lastCode;
    }

    private void start(HttpExchange exchange) throws IOException {
        String id = UUID.randomUUID().toString();
        sessions.put(id, new Session());
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
        send(exchange, 200, "text/html; charset=UTF-8", html("<form><img id=\"capt\" src=\"captcha.png\"></form>"));
    }

    private void captcha(HttpExchange exchange) throws IOException {
        Session session = session(exchange);
        if (session == null) {
            send(exchange, 403, "text/plain", new byte[0]);
            return;
        }
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        }
        // Unlike a real captcha service, this one hands out its answer: each new code goes to
        // standard output and to lastCode, so a caller can read it without looking at the image.
        session.code = lastCode = code.toString();
        System.out.println("captcha " + lastCode);
        BufferedImage image = new BufferedImage(160, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 160, 50);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        g.drawString(lastCode, 18, 36);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private void query(HttpExchange exchange) throws IOException {
        Session session = session(exchange);
        Map<String, String> form = form(exchange);
        if (session == null || session.code == null || !session.code.equals(form.get("codigo"))) {
            send(exchange, 200, "text/html; charset=UTF-8", html("El código de verificación es inválido"));
            return;
        }
        session.code = null;
        session.match = null;
        for (String[] person : registry) {
            boolean found = "B".equals(form.get("strtipo"))
                    ? person[0].equals(form.get("strCurp"))
                    : person[1].equals(form.get("strNombre")) && person[2].equals(form.get("strPrimerApellido"))
                    && person[3].equals(form.get("strSegundoAplido")) && person[4].equals(form.get("strSexo"))
                    && person[5].equals(String.format("%s-%02d-%02d", form.get("stranio"),
                            Integer.parseInt(form.get("strmes")), Integer.parseInt(form.get("strdia"))))
                    && person[6].equals(form.get("strEntidadNacimiento"));
            if (found) {
                session.match = person;
                break;
            }
        }
        send(exchange, 200, "text/html; charset=UTF-8",
                html(session.match == null ? "Los datos ingresados no son correctos" : "CURP " + session.match[0]));
    }

    private void print(HttpExchange exchange) throws IOException {
        Session session = session(exchange);
        if (session == null || session.match == null) {
            send(exchange, 200, "application/pdf", new byte[0]);
            return;
        }
        String[] p = session.match;
        send(exchange, 200, "application/pdf", pdf("CURP: " + p[0], "Nombre: " + p[1] + " " + p[2] + " " + p[3],
                "Fecha de nacimiento: " + p[5], "Sexo: " + p[4], "Entidad de nacimiento: " + p[6]));
    }

    /** A one-page PDF that lists the given lines in Helvetica. */
    static byte[] pdf(String... lines) {
        StringBuilder text = new StringBuilder("BT /F1 14 Tf 72 720 Td");
        for (String line : lines) {
            text.append(" (").append(line).append(") Tj 0 -22 Td");
        }
        text.append(" ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private Session session(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair[0].equals(COOKIE) && pair.length == 2) {
                    return sessions.get(pair[1]);
                }
            }
        }
        return null;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static byte[] html(String body) {
        return ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
