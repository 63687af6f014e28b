package com.quavenia.im.example;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;

import okhttp3.internal.tls.OkHostnameVerifier;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * A plain Smack client on the stand-ins, for the other side of a test: another app's user, or a
 * customer-service agent on the agents' own product. Its account is a visitor of the app.
 */
public final class PlainClient {

    private PlainClient() {
    }

    /** Logs in a new visitor of the app and returns the connection; its user name is the id. */
    public static XMPPTCPConnection connect(String id) throws Exception {
        String[] key = ExampleApp.APP_KEY.split("#");
        URL url = new URL("http://127.0.0.1:5280/rest/" + key[0] + "/" + key[1]
                + "/mcsusers/getTokenByCustomId?customId=" + id);
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        String token;
        try (InputStream in = http.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            token = new JSONObject(scanner.useDelimiter("\\A").next()).getJSONObject("receipt").getString("token");
        }
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setServiceName("im.test").setHost("127.0.0.1").setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setUsernameAndPassword((ExampleApp.APP_KEY + "_" + id).toLowerCase(), token)
                .setHostnameVerifier(OkHostnameVerifier.INSTANCE).setResource("plain").build());
        connection.connect().login();
        return connection;
    }

    /** A text as the SDK sends it: a chat message whose body is the message's JSON. */
    public static Message text(String from, String to, String text) throws Exception {
        Message message = new Message(jid(to), Message.Type.chat);
        message.setBody(new JSONObject().put("from", from).put("to", to)
                .put("body", new JSONObject().put("type", 1).put("msg", text)).toString());
        return message;
    }

    public static String jid(String user) {
        return (ExampleApp.APP_KEY + "_" + user).toLowerCase() + "@im.test";
    }
}
