/*
 * Stand-in for the provider's HTTP API (auth, session, provision, balance, rates, call history,
 * last call, recharge, log upload, SMS, caller ID and the update download), which can't be had
 * here. It serves on 127.0.0.1 and computes every reply from the request and its own state, which
 * starts from stubs/api-data.txt.
 */
package org.belvirix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class ApiServer {

	/** One account: its PIN, balance, billed calls (oldest first) and caller ID. */
	static class Account {
		String pin;
		BigDecimal balance;
		final List<String[]> calls = new ArrayList<String[]>();
		String cidRequest = "";
		String cidCode = "";
		String cidActivated = "";
	}

	private static final String[] SERVICES = { "balance", "destination_rate", "call_history", "last_call",
			"funding", "logfile", "sms_rate", "sms_send", "cid_get", "cid_register", "cid_activate", "cid_deactivate" };

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, String> settings = new HashMap<String, String>();
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, String[]> rates = new LinkedHashMap<String, String[]>();
	private final Map<String, String> smsRates = new HashMap<String, String>();
	private final Map<String, BigDecimal> coupons = new HashMap<String, BigDecimal>();
	private final Set<String> nonces = new HashSet<String>();
	/** session id to the number of requests signed with its nonce, the session request included */
	private final Map<String, Integer> sessions = new HashMap<String, Integer>();
	private long clockOffset;

	/** Every request as path?query, oldest first. */
	public final List<String> requests = new ArrayList<String>();
	/** Uploaded logs by file name. */
	public final Map<String, String> logs = new HashMap<String, String>();
	/** Messages sent, as "destination: text". */
	public final List<String> smsSent = new ArrayList<String>();

	public ApiServer(String dataFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.trim().isEmpty())
				continue;
			String[] f = line.split("\\|", -1);
			if (f[0].equals("set")) {
				settings.put(f[1], f[2]);
			} else if (f[0].equals("account")) {
				Account a = new Account();
				a.pin = f[2];
				a.balance = new BigDecimal(f[3]);
				accounts.put(f[1], a);
			} else if (f[0].equals("rate")) {
				rates.put(f[1], new String[] { f[2], f[3] });
			} else if (f[0].equals("sms")) {
				smsRates.put(f[1], f[2]);
			} else if (f[0].equals("coupon")) {
				coupons.put(f[1], new BigDecimal(f[2]));
			} else if (f[0].equals("call")) {
				bill(f[1], Long.parseLong(f[2]), Integer.parseInt(f[3]), f[4]);
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void set(String name, String value) {
		settings.put(name, value);
	}

	/** Bills a call as the provider's switch would: its destination and cost come from the rates. */
	public synchronized void addCall(String account, int seconds, String number) {
		bill(account, now(), seconds, number);
	}

	public synchronized BigDecimal balance(String account) {
		return accounts.get(account).balance;
	}

	/** The code that the caller ID SMS to the account's pending number would bring. */
	public synchronized String activationCode(String account) {
		return accounts.get(account).cidCode;
	}

	/** Moves the service's clock on, as time passing would. */
	public synchronized void advanceClock(long seconds) {
		clockOffset += seconds;
	}

	/** Forgets every session, as a restart of the service would. */
	public synchronized void expireSessions() {
		sessions.clear();
	}

	private long now() {
		return System.currentTimeMillis() / 1000 + clockOffset;
	}

	private void bill(String account, long time, int seconds, String number) {
		String[] rate = longestPrefix(rates, number);
		BigDecimal cost = new BigDecimal(rate == null ? "0" : rate[1])
				.multiply(BigDecimal.valueOf((seconds + 59) / 60)).setScale(2, RoundingMode.HALF_UP);
		Account a = accounts.get(account);
		a.balance = a.balance.subtract(cost);
		a.calls.add(new String[] { Long.toString(time), Integer.toString(seconds),
				rate == null ? number : rate[0], number, cost.toPlainString() });
	}

	private static <T> T longestPrefix(Map<String, T> table, String number) {
		String digits = number.replaceAll("[^0-9]", "");
		String best = null;
		for (String prefix : table.keySet())
			if (digits.startsWith(prefix) && (best == null || prefix.length() > best.length()))
				best = prefix;
		return best == null ? null : table.get(best);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		Map<String, String> q = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		in.transferTo(body);
		String delay;
		synchronized (this) {
			delay = settings.get("delay:" + path);
		}
		if (delay != null) {
			try {
				Thread.sleep(Long.parseLong(delay)); // a slow reply, as over a slow network
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		byte[] reply;
		synchronized (this) {
			requests.add(path + (query == null ? "" : "?" + query));
			if (path.equals("/update")) {
				reply = Files.readAllBytes(Paths.get(settings.get("update_file")));
			} else {
				reply = answer(path.substring(1), q, body.toString("UTF-8")).getBytes(StandardCharsets.UTF_8);
			}
		}
		exchange.sendResponseHeaders(200, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	private String answer(String service, Map<String, String> q, String body) {
		if (service.equals("auth")) {
			String nonce = q.get("nonce");
			if (nonce == null || !nonces.contains(nonce) || q.get("username") == null || q.get("response") == null
					|| q.get("nc") == null || q.get("cnonce") == null)
				return challenge(false);
			String session = token(16);
			sessions.put(session, 1);
			return xml("auth", "<session_id>" + session + "</session_id>");
		}
		String session = q.get("session_id");
		if (session == null || !sessions.containsKey(session))
			return challenge(false);
		int uses = sessions.get(session) + 1;
		String nonceUses = settings.get("nonce_uses");
		if (nonceUses != null && uses > Integer.parseInt(nonceUses)) {
			sessions.put(session, 0);
			return challenge(true);
		}
		sessions.put(session, uses);
		if (service.equals("provision"))
			return provision();
		Account a = accounts.get(q.get("account"));
		if (a == null || (!service.equals("logfile") && !a.pin.equals(q.get("pin"))))
			return "ERR: Invalid account or PIN.";
		String number = q.containsKey("destination") ? q.get("destination") : "";
		if (service.equals("balance")) {
			return xml("balance", "<value>" + a.balance.toPlainString() + "</value>");
		} else if (service.equals("destination_rate")) {
			String[] rate = longestPrefix(rates, number);
			if (rate == null)
				return "ERR: No rate for " + number + ".";
			return xml("destination_rate", "<destination_name>" + rate[0] + "</destination_name><value>" + rate[1] + "</value>");
		} else if (service.equals("call_history")) {
			int count = Integer.parseInt(q.get("count"));
			int offset = Integer.parseInt(q.get("offset"));
			StringBuilder calls = new StringBuilder();
			for (int i = a.calls.size() - 1 - offset; i >= 0 && i >= a.calls.size() - offset - count; i--)
				calls.append("<call>").append(call(a.calls.get(i))).append("</call>");
			return xml("call_history", calls.toString());
		} else if (service.equals("last_call")) {
			if (a.calls.isEmpty())
				return "ERR: No calls on this account.";
			return xml("last_call", call(a.calls.get(a.calls.size() - 1)) + "<balance>" + a.balance.toPlainString() + "</balance>");
		} else if (service.equals("funding")) {
			BigDecimal value = coupons.remove(q.get("coupon"));
			if (value == null)
				return "ERR: The coupon is not valid or has been used.";
			a.balance = a.balance.add(value);
			return xml("recharge", "<balance>" + a.balance.toPlainString() + "</balance>");
		} else if (service.equals("logfile")) {
			logs.put(q.get("filename"), body);
			return xml("logfile", "<result>saved</result>");
		} else if (service.equals("sms_rate")) {
			return xml("sms_rate", "<rate>" + smsRate(number) + "</rate>");
		} else if (service.equals("sms_send")) {
			BigDecimal rate = new BigDecimal(smsRate(number));
			if (a.balance.compareTo(rate) < 0)
				return "ERR: Your balance is too low to send this message.";
			a.balance = a.balance.subtract(rate);
			smsSent.add(number + ": " + q.get("message"));
			return xml("sms_send", "<result>sent</result>");
		} else if (service.equals("cid_register")) {
			a.cidRequest = q.get("phonenumber");
			a.cidCode = String.format("%06d", random.nextInt(1000000));
			return xml("cid_register", "<result>pending</result>");
		} else if (service.equals("cid_activate")) {
			if (a.cidCode.equals("") || !a.cidCode.equals(q.get("activationcode")))
				return "ERR: The activation code is not valid.";
			a.cidActivated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now() * 1000));
			return xml("cid_activate", "<result>activated</result>");
		} else if (service.equals("cid_deactivate")) {
			a.cidActivated = "";
			return xml("cid_deactivate", "<result>deactivated</result>");
		} else if (service.equals("cid_get")) {
			return xml("cid_get", "<callerid>" + a.cidRequest + "</callerid><request>" + a.cidRequest
					+ "</request><activated>" + a.cidActivated + "</activated>");
		}
		return "ERR: Unknown request.";
	}

	private String smsRate(String number) {
		String rate = longestPrefix(smsRates, number);
		return rate != null ? rate : smsRates.get("");
	}

	private static String call(String[] c) {
		return "<time>" + c[0] + "</time><duration>" + c[1] + "</duration><destination_name>" + c[2]
				+ "</destination_name><destination_number>" + c[3] + "</destination_number><cost>" + c[4] + "</cost>";
	}

	/** The reply's elements, with the service's time first. */
	private String xml(String root, String elements) {
		return "<" + root + "><api_timestamp>" + now() + "</api_timestamp>" + elements + "</" + root + ">";
	}

	private String challenge(boolean stale) {
		String nonce = token(16);
		nonces.add(nonce);
		return "<authenticate><nonce>" + nonce + "</nonce><realm>belvirix</realm><qop>auth</qop>"
				+ (stale ? "<stale>true</stale>" : "") + "</authenticate>";
	}

	private String token(int length) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < length; i++)
			text.append(Integer.toHexString(random.nextInt(16)));
		return text.toString();
	}

	private String provision() {
		StringBuilder p = new StringBuilder("<provision>");
		p.append("<encryption><server>").append(settings.get("encryption_server")).append("</server>");
		if (!settings.get("encryption_key").equals(""))
			p.append("<key>").append(settings.get("encryption_key")).append("</key>");
		p.append("</encryption><sip><server>").append(settings.get("sip_server")).append("</server><codec>")
				.append(settings.get("codecs")).append("</codec></sip>");
		p.append("<auth><url>").append(url("/auth")).append("</url></auth>");
		p.append("<provision><url>").append(url("/provision")).append("</url><refresh>")
				.append(settings.get("refresh")).append("</refresh></provision>");
		for (String service : SERVICES)
			p.append('<').append(service).append("><url>").append(url("/" + service)).append("</url></")
					.append(service).append('>');
		p.append("<update><latest_version>").append(settings.get("latest_version")).append("</latest_version><minimum_version>")
				.append(settings.get("minimum_version")).append("</minimum_version><download>").append(url("/update"))
				.append("</download></update>");
		p.append("<about><content>").append(escape(settings.get("about"))).append("</content></about>");
		p.append("<faq><content>").append(escape(settings.get("faq"))).append("</content></faq>");
		p.append("<api_timestamp>").append(now()).append("</api_timestamp></provision>");
		return p.toString();
	}

	private static String escape(String html) {
		return html.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
