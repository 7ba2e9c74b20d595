/*
 * Stand-in for the bank's demo server, which can't be had here. It issues one token (a FAD made
 * as ../shared/DESIGN.md lays it out), checks its OTPs and signatures by computing them, and
 * forgets it on reset. Start: java -cp target/classes com.solvavo.demobanking.DemoBankingServer PORT ACTIVATION_PASSWORD
 */
package com.solvavo.demobanking;

import com.cyvevex.digipass.api.DP4Java;
import com.cyvevex.digipass.util.VDS_Crypto;
import com.cyvevex.digipass.util.VDS_Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class DemoBankingServer implements HttpHandler {

    private final String activationPassword;
    private byte[] secret;
    private String xfad;

    public DemoBankingServer(String activationPassword) {
        this.activationPassword = activationPassword;
    }

    /** One answer line for a request path and its query. */
    public synchronized String answer(String path, String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(keyValue[0], (keyValue.length > 1) ? keyValue[1] : "");
            }
        }
        if (path.endsWith("/activatevasco")) {
            if (xfad == null) {
                issueToken();
            }
            return "serverTime=" + System.currentTimeMillis() / 1000 + ";xfad=" + xfad + ";";
        } else if (path.endsWith("/validateotp")) {
            return check(params.get("otp"), null, "OTP");
        } else if (path.endsWith("/validatesignature")) {
            return check(params.get("sign"), encodeFields(params.get("fields")), "Signature");
        } else if (path.endsWith("/resetdata")) {
            secret = null;
            xfad = null;
            return "status=0;message=Data reset";
        }
        return "status=1;message=Unknown request";
    }

    private void issueToken() {
        SecureRandom random = new SecureRandom();
        secret = new byte[16];
        random.nextBytes(secret);
        String serial = String.format("%07d", random.nextInt(10000000));
        byte[] sv = new byte[56];
        System.arraycopy(secret, 0, sv, 5, 16);
        sv[22] = (byte) 0xE0; // CUSTOM HIGH HEX
        sv[24] = 4; // PIN minimum length
        sv[25] = 2; // weak PIN control
        sv[38] = 1;
        sv[39] = (byte) 0x80; // codeword 0x8008: time-based, 8 digits
        sv[40] = 8;
        sv[47] = 1;
        sv[48] = (byte) 0x80;
        sv[49] = 8;
        byte[] sns = new byte[7];
        for (int i = 0; i < 7; i++) {
            sns[i] = (byte) (serial.charAt(i) - '0');
        }
        byte[] acodes = DP4Java.computeActivationCodes(secret, serial);
        if (!"".equals(activationPassword)) {
            byte[] vk = VDS_Crypto.VDS_bHash("" + activationPassword, 4, 16);
            System.arraycopy(VDS_Crypto.vdsDESCipher((byte) 8, vk, secret, null), 0, sv, 5, 16);
            acodes = VDS_Crypto.vdsDESCipher((byte) 8, vk, acodes, null);
        }
        xfad = VDS_Utils.BytesToHexString(sv) + VDS_Utils.BytesToHexString(sns)
                + VDS_Utils.BytesToHexString(acodes);
    }

    /** The fields as the banking interface signs them: their count, then each one's length and bytes. */
    private static byte[] encodeFields(String fields) {
        String[] fieldList = (fields == null) ? new String[0] : fields.split(",");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(fieldList.length);
        for (String field : fieldList) {
            out.write(field.length());
            out.writeBytes(field.getBytes());
        }
        return out.toByteArray();
    }

    private String check(String response, byte[] data, String what) {
        if ((secret == null) || (response == null)) {
            return "status=1;message=No token issued";
        }
        long step = System.currentTimeMillis() / 1000 / 30;
        for (long factor = step - 1; factor <= step + 1; factor++) {
            if (Long.parseLong(DP4Java.computeResponse(secret, factor, data, 8)) == Long.parseLong(response)) {
                return "status=0;message=" + what + " valid";
            }
        }
        return "status=1;message=" + what + " invalid";
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = (answer(exchange.getRequestURI().getPath(), exchange.getRequestURI().getQuery()) + "\n").getBytes();
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/demoBanking", new DemoBankingServer(args[1]));
        server.start();
        System.out.println("Demo banking server on http://127.0.0.1:" + port + "/demoBanking");
    }
}
