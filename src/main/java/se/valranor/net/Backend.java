/*
 * Builds form bodies, signs them with HMAC-SHA256, posts them and streams the XML answer through a
 * caller's Handler. A caller fills a Message with put or putEncoded and calls sign last, so that
 * the signature covers every pair before it. It then passes the Message to runPostXML, which
 * returns whatever the Handler's finish, error or exception method returns.
 */
package se.valranor.net;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.SAXParserFactory;

/**
 * Signed form posts to the backend, answered in XML.
 */
public class Backend {

    /**
     * A form message, "key=value" pairs joined by '&amp;'.
     */
    public static class Message {
        private final StringBuilder body = new StringBuilder();

        public Message put(String key, String value) {
            // The separator goes in only after the first pair, so put("a","1").put("b","2") gives
            // "a=1&b=2". Values go in as given, so free text belongs in putEncoded.
            body.append(body.length() > 0 ? "&" : "").append(key).append('=').append(value);
            return this;
        }

        public Message putEncoded(String key, String value) {
            try {
                return put(key, URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Appends "sig", the HMAC-SHA256 (hex) of the message so far under the key.
         */
        public Message sign(String key) {
            // The signed text is the body before "sig" is appended, and any pair put after sign is
            // not covered.
            return put("sig", signature(key, body.toString()));
        }

        @Override public String toString() {
            return body.toString();
        }
    }

    public static String signature(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes("UTF-8"))) {
                // doFinal yields 32 bytes, and "%02x" prints each byte, negative ones included, as
                // two lowercase digits, so the result is 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Turns the backend's answer into a T: begin, process for each XML element, then finish; or
     * error for an answer other than 200, or exception for anything thrown.
     */
    public interface Handler<T> {
        void begin();
        void process(String localName, Attributes attributes);
        T finish();
        T error(HttpResponse resp);
        T exception(Exception e);
    }

    /**
     * A fresh client serves each call and is shut down in finally on every exit, the early error
     * return included. A non-200 answer goes to error unparsed, without begin. Otherwise begin
     * runs, then one process per start tag, then finish. Anything thrown by the network, the
     * parser or the handler's own methods goes to exception instead.
     */
    public static <T> T runPostXML(String uri, Message message, final Handler<T> handler) {
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpPost post = new HttpPost(uri);
            post.setEntity(new StringEntity(message.toString(), ContentType.APPLICATION_FORM_URLENCODED));
            HttpResponse response = client.execute(post);
            if (response.getStatusLine().getStatusCode() != 200) {
                return handler.error(response);
            }
            handler.begin();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // With namespace awareness the parser fills localName, which is what process receives.
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(response.getEntity().getContent(), new DefaultHandler() {
                @Override public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    handler.process(localName, attributes);
                }
            });
            return handler.finish();
        } catch (Exception e) {
            return handler.exception(e);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
