// Stand-in for the pay gateway (the SDK maker's billing server), on 127.0.0.1: it checks the
// prepay order's sign and answers with a new order and token, and keeps the events it is sent.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.switfpass.pay.utils.MD5;
import com.switfpass.pay.utils.SignUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PayServer {

	/** The parameters of each prepay order and of each event, as they came. */
	public final BlockingQueue<Map<String, String>> orders = new LinkedBlockingQueue<Map<String, String>>();
	public final BlockingQueue<Map<String, String>> events = new LinkedBlockingQueue<Map<String, String>>();

	private final HttpServer server;
	private final String signKey;
	private final String wxAppId;
	private int orderCount;

	public PayServer(int port, String signKey, String wxAppId) throws IOException {
		this.signKey = signKey;
		this.wxAppId = wxAppId;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/thirdPay/pay/gateway", ex -> answer(ex, order(params(ex, orders))));
		server.createContext("/DataSync/pt/clientSync", ex -> {
			params(ex, events);
			answer(ex, "");
		});
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private String order(Map<String, String> p) {
		Map<String, String> signParams = new HashMap<String, String>();
		signParams.put("appId", p.get("appId"));
		signParams.put("totalFee", p.get("totalFee"));
		signParams.put("timeStamp", p.get("timeStamp"));
		StringBuilder sb = new StringBuilder();
		SignUtils.buildPayParams(sb, signParams, false);
		String sign = MD5.md5s(sb.append("&key=").append(signKey).toString()).toUpperCase();
		if (!sign.equals(p.get("sign"))) {
			return "{\"return_code\":1,\"return_msg\":\"sign error\"}";
		}
		return String.format("{\"return_code\":0,\"return_msg\":\"OK\",\"orderId\":\"%d%04d\","
				+ "\"payParam\":{\"app_id\":\"%s\",\"token_id\":\"%s\"}}", System.currentTimeMillis(), ++orderCount,
				wxAppId, UUID.randomUUID());
	}

	private static Map<String, String> params(HttpExchange ex, BlockingQueue<Map<String, String>> queue) {
		Map<String, String> p = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int i = pair.indexOf('=');
			p.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		System.out.println(ex.getRequestURI().getPath() + " " + p);
		queue.add(p);
		return p;
	}

	private static void answer(HttpExchange ex, String body) throws IOException {
		byte[] buf = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, buf.length == 0 ? -1 : buf.length);
		ex.getResponseBody().write(buf);
		ex.close();
	}

	public static void main(String[] args) throws IOException {
		PayServer server = new PayServer(Integer.parseInt(args[0]), args[1], args[2]);
		server.start();
		System.out.println("PayServer listening on 127.0.0.1:" + server.port());
	}
}
