/*
 * Provides a plain Smack XMPP client for tests, apart from the SDK. token fetches a login token
 * over HTTP for an app key and custom id. connect uses that token as the password on a connection
 * to the local XMPP server that requires TLS. collect routes incoming stanzas into a queue that a
 * test reads with Host.next. text and jid build messages and addresses in the SDK's own form, so
 * the SDK under test sees them as coming from one of its users.
 */
package com.quavenia.im.example;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;

import okhttp3.internal.tls.OkHostnameVerifier;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;

/**
 * A plain Smack client on the stand-ins, for the other side of a test: another app's user, or a
 * customer-service agent on the agents' own product. Its account is a visitor of the app.
 */
public final class PlainClient {

    private PlainClient() {
    }

    /** A token for a visitor of the app, whose user name is the id; the account is made on first use. */
    public static String token(String id) throws Exception {
        return token(ExampleApp.APP_KEY, id);
    }

    public static String token(String appKey, String id) throws Exception {
        // Splitting "acme#chat" gives "acme" and "chat" as two path segments. A key without '#'
        // makes key[1] throw.
        String[] key = appKey.split("#");
        URL url = new URL("http://127.0.0.1:5280/rest/" + key[0] + "/" + key[1]
                + "/mcsusers/getTokenByCustomId?customId=" + id);
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        try (InputStream in = http.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The "\\A" delimiter makes next() return the whole response body as one token. The
            // token sits at receipt.token in the JSON reply.
            return new JSONObject(scanner.useDelimiter("\\A").next()).getJSONObject("receipt").getString("token");
        }
    }

    /** Logs in a visitor of the app and returns the connection. */
    public static XMPPTCPConnection connect(String id) throws Exception {
        return connect(id, "plain");
    }

    public static XMPPTCPConnection connect(String id, String resource) throws Exception {
        return connect(ExampleApp.APP_KEY, id, resource);
    }

    /** Logs in a user of another app of the org, such as an agent of its customer service ("org#mcs"). */
    public static XMPPTCPConnection connect(String appKey, String id, String resource) throws Exception {
        // The service name im.test is the same domain that jid appends to addresses.
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setServiceName("im.test").setHost("127.0.0.1").setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setUsernameAndPassword((appKey + "_" + id).toLowerCase(), token(appKey, id))
                .setHostnameVerifier(OkHostnameVerifier.INSTANCE).setResource(resource).build());
        // A failure in either connect or login throws out to the test.
        connection.connect().login();
        return connection;
    }

    /** Puts the stanzas of the filter's kind that the connection receives in inbox; the connection. */
    @SuppressWarnings("unchecked")
    public static <T extends Stanza> XMPPTCPConnection collect(XMPPTCPConnection connection, StanzaFilter filter,
            BlockingQueue<T> inbox) {
        // Stanzas are added from Smack's listener thread. The cast is unchecked, so if the filter
        // passes stanzas that are not T, the queue ends up holding them.
        connection.addAsyncStanzaListener(stanza -> inbox.add((T) stanza), filter);
        return connection;
    }

    /** A text as the SDK sends it: a chat message whose body is the message's JSON. */
    public static Message text(String from, String to, String text) throws Exception {
        return text(jid(to), Message.Type.chat, from, to, text);
    }

    /** The same text sent to an address of one's choice, such as a room's. */
    public static Message text(String address, Message.Type type, String from, String to, String text) throws Exception {
        Message message = new Message(address, type);
        // The body is the JSON form the SDK sends: from and to, plus an inner body object holding
        // the type and the text as msg.
        message.setBody(new JSONObject().put("from", from).put("to", to)
                .put("body", new JSONObject().put("type", 1).put("msg", text)).toString());
        return message;
    }

    public static String jid(String user) {
        return (ExampleApp.APP_KEY + "_" + user).toLowerCase() + "@im.test";
    }
}
