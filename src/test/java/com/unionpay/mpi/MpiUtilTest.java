/*
 * Checks MpiUtil against the signing files and settings from mpi.properties, which are loaded once
 * for the class. Signed requests go through HttpClient to a GatewayStub started for each exchange,
 * and its reply is parsed and validated. The PIN test decrypts encryptPin's output with the
 * gateway key store to compare the raw block.
 */
package com.unionpay.mpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import gateway.GatewayStub;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;

import org.junit.BeforeClass;
import org.junit.Test;

public class MpiUtilTest {

	@BeforeClass
	public static void loadSettings() {
		MpiConfig.getConfig().loadPropertiesFromSrc();
	}

	@Test
	public void signFillsAnEmptyBackUrlFromTheSettingsBeforeSigning() throws Exception {
		Map<String, String> data = request();
		// An empty backUrl must be replaced just like a missing one.
		data.put("backUrl", "");
		MpiUtil.sign(data, "UTF-8");
		assertNotNull(MpiConfig.getConfig().getBackUrl());
		assertEquals(MpiConfig.getConfig().getBackUrl(), data.get("backUrl"));
		// The stand-in accepts the signature only if it covers the filled backUrl.
		assertEquals("00", exchange(data).get("respCode"));
	}

	@Test
	public void validateFailsWhenASignedFieldChangesOrTheSignatureIsMissing() throws Exception {
		Map<String, String> data = request();
		MpiUtil.sign(data, "UTF-8");
		Map<String, String> reply = exchange(data);
		assertTrue(MpiUtil.validate(reply, "UTF-8"));
		// txnAmt is echoed in the reply and covered by its signature, so changing it must break
		// verification.
		reply.put("txnAmt", "11");
		assertFalse(MpiUtil.validate(reply, "UTF-8"));
		reply.remove("signature");
		assertFalse(MpiUtil.validate(reply, "UTF-8"));
	}

	@Test
	public void encryptPinIsTheFormat0PinBlockUnderTheGatewayKey() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/certs/gateway.p12")) {
			ks.load(in, "123456".toCharArray());
		}
		Key gatewayKey = ks.getKey(ks.aliases().nextElement(), "123456".toCharArray());
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, gatewayKey);
		// Only the private half of the encryption certificate's key pair can undo encryptPin. This
		// check therefore passes only when the configured encryption certificate belongs to
		// gateway.p12.
		byte[] block = cipher.doFinal(Base64.getDecoder().decode(MpiUtil.encryptPin("9555542160000001", "111111", "UTF-8")));
		// PIN field 06111111FFFFFFFF xor card field 0000554216000000
		assertEquals("06114453e9ffffff", HexFormat.of().formatHex(block));
	}

	@Test
	public void convertResultStringToMapKeepsBracedValuesAndTrailingEquals() {
		Map<String, String> map = MpiUtil.convertResultStringToMap("customerInfo={a&b=c|d}&signature=YWJj==&respCode=00");
		assertEquals("{a&b=c|d}", map.get("customerInfo"));
		assertEquals("YWJj==", map.get("signature"));
		assertEquals("00", map.get("respCode"));
		// A size of 3 shows that the '&' and '=' inside the braces add no extra entries.
		assertEquals(3, map.size());
	}

	private static Map<String, String> request() {
		Map<String, String> data = new HashMap<String, String>();
		data.put("version", "3.0.0");
		data.put("encoding", "UTF-8");
		data.put("txnType", "01");
		data.put("merId", "YOUR_MER_ID");
		data.put("orderId", MpiUtil.generateOrderId());
		data.put("txnTime", MpiUtil.generateTxnTime());
		data.put("txnAmt", "10");
		return data;
	}

	private static Map<String, String> exchange(Map<String, String> data) throws Exception {
		// Port 0 gives a free port each time, which is read back through getPort to build the URL.
		GatewayStub stub = new GatewayStub(0, "stubs/certs/merchant.crt", "stubs/certs/gateway.p12", "123456");
		stub.start();
		try {
			HttpClient hc = new HttpClient("http://127.0.0.1:" + stub.getPort() + "/gateway/api/backTransRequest.do", 5000, 5000);
			// The stub answers 200 even for rejected requests, so respCode carries the verdict.
			assertEquals(200, hc.send(data, "UTF-8"));
			return MpiUtil.convertResultStringToMap(hc.getResult());
		} finally {
			stub.stop();
		}
	}
}
