/*
 * Runs each demo program's main in-process with System.out captured, after pointing http.proxyHost
 * and http.proxyPort at a GatewayStub on a free local port. The programs' HttpURLConnection
 * requests therefore reach the stub whatever host they name. Each test then checks a printed
 * verdict line and the path and fields the stub recorded last. A fresh stub starts before and
 * stops after every test, and the proxy properties are cleared so they do not leak into other
 * tests.
 */
package com.unionpay.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unionpay.demo.cb.CBTrans01Back;
import com.unionpay.demo.mer.back.Trans01;
import com.unionpay.demo.mer.back.Trans02;
import com.unionpay.demo.mer.back.Trans03;
import com.unionpay.demo.mer.back.Trans04;
import com.unionpay.demo.mer.back.Trans11;

import gateway.GatewayStub;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Each program's main, run against the stand-in gateway through the JVM's proxy setting. */
public class ProgramsTest {
	private static final String API = "/gateway/api/backTransRequest.do";
	private static final String[] NO_ARGS = {};

	private GatewayStub stub;

	@Before
	public void startStub() throws Exception {
		stub = startStub("stubs/certs/merchant.crt");
	}

	@After
	public void stopStub() {
		stub.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void cbConsume() {
		assertJob(() -> CBTrans01Back.main(NO_ARGS), "验证签名成功", "/gateway/cb/backTransRequest.do", "01", "123");
	}

	@Test
	public void consume() {
		assertJob(() -> Trans01.main(NO_ARGS), "商户端验证签名成功", API, "01", "10");
	}

	@Test
	public void preAuthorisation() {
		assertJob(() -> Trans02.main(NO_ARGS), "验证签名成功", API, "02", "12300");
	}

	@Test
	public void revocation() {
		assertJob(() -> Trans03.main(NO_ARGS), "验证签名成功", API, "03", "12300");
	}

	@Test
	public void txnType04() {
		assertJob(() -> Trans04.main(NO_ARGS), "验证签名成功", API, "04", "10");
	}

	@Test
	public void txnType11() {
		assertJob(() -> Trans11.main(NO_ARGS), "验证签名成功", API, "11", "462");
		// base64 of {|||||||}
		assertEquals("e3x8fHx8fHx9", stub.lastRequest.get("customerInfo"));
	}

	@Test
	public void consumeReportsCommunicationFailureWhenNothingListens() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			// The port is released before the run, so nothing listens there and the program's
			// connection is refused.
			pointProxyAt(free.getLocalPort());
		}
		assertTrue(run(() -> Trans01.main(NO_ARGS)).contains("通信失败."));
	}

	@Test
	public void consumeReportsFailureWhenTheGatewayRejectsTheSignature() throws Exception {
		stub.stop();
		// Verifying requests with the gateway's own certificate instead of the merchant's makes
		// every signature fail. The program must then report failure and not print its success
		// line.
		stub = startStub("stubs/certs/gateway.crt");
		String out = run(() -> Trans01.main(NO_ARGS));
		assertTrue(out, out.contains("交易失败."));
		assertFalse(out.contains("商户端验证签名成功"));
	}

	private static GatewayStub startStub(String merchantCert) throws Exception {
		GatewayStub started = new GatewayStub(0, merchantCert, "stubs/certs/gateway.p12", "123456");
		started.start();
		pointProxyAt(started.getPort());
		return started;
	}

	private static void pointProxyAt(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	private void assertJob(Runnable program, String verdict, String path, String txnType, String txnAmt) {
		String out = run(program);
		// The verdict must equal a whole output line, so a longer line that merely contains it
		// does not pass.
		assertTrue(out, out.lines().anyMatch(verdict::equals));
		assertEquals(path, stub.lastPath);
		assertEquals(txnType, stub.lastRequest.get("txnType"));
		assertEquals(txnAmt, stub.lastRequest.get("txnAmt"));
	}

	private static String run(Runnable program) {
		PrintStream original = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// The autoflush stream and the restore in finally keep later output going to the real
		// console even if the program throws.
		System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
		try {
			program.run();
		} finally {
			System.setOut(original);
		}
		return captured.toString(StandardCharsets.UTF_8);
	}
}
