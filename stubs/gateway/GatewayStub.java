/*
 * STAND-IN, NOT THE REAL GATEWAY. A plain local replacement for the card-payment gateway's back-end
 * interface, for runs and tests on this machine only. JDK only (com.sun.net.httpserver).
 *
 * It listens on 127.0.0.1 and serves /gateway/api/backTransRequest.do and /gateway/cb/backTransRequest.do
 * (the programs reach it through http.proxyHost/http.proxyPort, so requests come as absolute URIs and
 * contexts match on the path; other paths get 404). It checks the merchant's signature with its own code,
 * then answers with a reply computed from the request and signed with the test gateway key.
 *
 * Start from the project root: java stubs/gateway/GatewayStub.java [port]   (certificates from stubs/certs/)
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class GatewayStub {

	private static final String[] ECHOED = { "version", "encoding", "txnType", "txnSubType", "bizType",
			"accessType", "merId", "orderId", "txnTime", "txnAmt", "currencyCode", "origQryId" };
	private static final String[] REQUIRED = { "merId", "orderId", "txnTime", "txnType" };

	private final HttpServer server;
	private final PublicKey merchantKey;
	private final PrivateKey gatewayKey;
	private final String gatewayCertId;
	private final AtomicInteger sequence = new AtomicInteger();

	/** Path and fields of the last request received, for tests. */
	public volatile String lastPath;
	public volatile Map<String, String> lastRequest;

	/**
	 * @param port 0 for a free port
	 * @param merchantCertPath certificate that verifies the requests' signatures
	 * @param gatewayP12Path PKCS12 key pair that signs the replies
	 * @param gatewayP12Password its password
	 */
	public GatewayStub(int port, String merchantCertPath, String gatewayP12Path, String gatewayP12Password)
			throws IOException, GeneralSecurityException {
		try (InputStream in = new FileInputStream(merchantCertPath)) {
			merchantKey = CertificateFactory.getInstance("X.509").generateCertificate(in).getPublicKey();
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(gatewayP12Path)) {
			ks.load(in, gatewayP12Password.toCharArray());
		}
		String alias = ks.aliases().nextElement();
		gatewayKey = (PrivateKey) ks.getKey(alias, gatewayP12Password.toCharArray());
		gatewayCertId = ((X509Certificate) ks.getCertificate(alias)).getSerialNumber().toString();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/gateway/api/backTransRequest.do", this::handle);
		server.createContext("/gateway/cb/backTransRequest.do", this::handle);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		GatewayStub stub = new GatewayStub(port, "stubs/certs/merchant.crt", "stubs/certs/gateway.p12", "123456");
		stub.start();
		System.out.println("Stand-in gateway listening on 127.0.0.1:" + stub.getPort());
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> raw = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				raw.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		String encoding = URLDecoder.decode(raw.getOrDefault("encoding", "UTF-8"), StandardCharsets.ISO_8859_1);
		Map<String, String> request = new TreeMap<>();
		for (Map.Entry<String, String> en : raw.entrySet()) {
			request.put(URLDecoder.decode(en.getKey(), encoding), URLDecoder.decode(en.getValue(), encoding));
		}
		lastPath = exchange.getRequestURI().getPath();
		lastRequest = request;

		Map<String, String> reply = new LinkedHashMap<>();
		for (String name : REQUIRED) {
			if (!request.containsKey(name)) {
				reply.put("respCode", "UPOG0001");
				reply.put("respMsg", "missing field " + name);
				break;
			}
		}
		if (reply.isEmpty() && !verifies(request, encoding)) {
			reply.put("respCode", "UPOG0002");
			reply.put("respMsg", "signature does not verify with the merchant certificate");
		}
		if (reply.isEmpty()) {
			for (String name : ECHOED) {
				if (request.containsKey(name)) {
					reply.put(name, request.get(name));
				}
			}
			reply.put("queryId", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
					+ String.format("%07d", sequence.incrementAndGet()));
			reply.put("respCode", "00");
			reply.put("respMsg", "成功");
			reply.put("certId", gatewayCertId);
			reply.put("signature", sign(reply, encoding));
		}
		StringBuilder out = new StringBuilder();
		for (Map.Entry<String, String> en : reply.entrySet()) {
			out.append(out.length() > 0 ? "&" : "").append(en.getKey()).append('=').append(en.getValue());
		}
		byte[] bytes = out.toString().getBytes(encoding);
		exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=" + encoding);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	/** Every field but signature, sorted by name, name=value joined by &. */
	private static byte[] signedText(Map<String, String> fields, String encoding) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> en : new TreeMap<>(fields).entrySet()) {
			if (!"signature".equals(en.getKey())) {
				sb.append(sb.length() > 0 ? "&" : "").append(en.getKey()).append('=').append(en.getValue());
			}
		}
		return sb.toString().getBytes(encoding);
	}

	private boolean verifies(Map<String, String> request, String encoding) {
		try {
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(merchantKey);
			verifier.update(signedText(request, encoding));
			return verifier.verify(Base64.getDecoder().decode(request.getOrDefault("signature", "")));
		} catch (Exception e) {
			return false;
		}
	}

	private String sign(Map<String, String> reply, String encoding) throws IOException {
		try {
			Signature signer = Signature.getInstance("SHA256withRSA");
			signer.initSign(gatewayKey);
			signer.update(signedText(reply, encoding));
			return Base64.getEncoder().encodeToString(signer.sign());
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
}
