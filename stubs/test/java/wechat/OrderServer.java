// Test-only stand-in for WeChat Pay's order server (https://api.mch.weixin.qq.com/pay/unifiedorder),
// which this machine can't reach. install() answers https URLs of that host in memory, so the code keeps
// its URL. It parses the posted XML, checks its sign with the merchant key a test gives it, and answers
// SUCCESS with a prepay_id made from the order's out_trade_no, or FAIL with a return_msg. While down,
// it refuses the connection as an unreachable host would; a reply a test sets is sent as it is.
package wechat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OrderServer {
    public static final String HOST = "api.mch.weixin.qq.com";
    /** The merchant's API key that signs its orders. */
    public static String apiKey;
    public static boolean down = false;
    public static String reply;
    /** The fields of the last order posted, in their order. */
    public static Map<String, String> lastOrder;
    private static boolean installed = false;

    public static synchronized void install() {
        if (!installed) {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Handler() : null);
            installed = true;
        }
    }

    /** WeChat Pay's sign rule: the MD5, upper-case, of "k=v&" for each field in order, then "key=apiKey". */
    public static boolean signed(Map<String, String> fields, String sign) throws Exception {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            text.append(field.getKey()).append('=').append(field.getValue()).append('&');
        }
        text.append("key=").append(apiKey);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString().equals(sign);
    }

    static String answer(String posted) throws Exception {
        Map<String, String> order = new LinkedHashMap<>();
        Matcher field = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(posted);
        while (field.find()) {
            order.put(field.group(1), field.group(2));
        }
        lastOrder = new LinkedHashMap<>(order);
        String sign = order.remove("sign");
        if (!signed(order, sign)) {
            return "<xml><return_code>FAIL</return_code><return_msg>签名错误</return_msg></xml>";
        }
        return "<xml><return_code>SUCCESS</return_code><return_msg>OK</return_msg><result_code>SUCCESS</result_code>"
                + "<prepay_id>wx" + order.get("out_trade_no") + "</prepay_id></xml>";
    }

    static final class Handler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (!HOST.equals(url.getHost())) {
                throw new ConnectException("no network here: " + url);
            }
            return new HttpURLConnection(url) {
                final ByteArrayOutputStream posted = new ByteArrayOutputStream();

                @Override
                public void connect() throws IOException {
                    if (down) {
                        throw new ConnectException("Connection refused: " + HOST);
                    }
                    connected = true;
                }

                @Override
                public OutputStream getOutputStream() throws IOException {
                    connect();
                    return posted;
                }

                @Override
                public InputStream getInputStream() throws IOException {
                    connect();
                    responseCode = 200;
                    try {
                        return new ByteArrayInputStream(
                                (reply != null ? reply : answer(new String(posted.toByteArray(), StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8));
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                }

                @Override
                public void disconnect() {
                }

                @Override
                public boolean usingProxy() {
                    return false;
                }
            };
        }
    }
}
