/*
 * Builds and checks signed fields. sign adds certId and an SHA256withRSA signature over the sorted
 * field text using CertUtil's signing key, and validate checks a reply against the verification
 * certificate. convertResultStringToMap parses reply bodies, and encryptPin feeds
 * generateCustomerInfo using the encryption certificate's public key. Errors are printed and
 * become false or an empty string rather than exceptions.
 */
package com.unionpay.mpi;

import java.io.IOException;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;

/**
 * 签名、验签、报文转换、密码加密等工具
 */
public class MpiUtil {

	private static final String SIGN_ALGORITHM = "SHA256withRSA";

	/**
	 * 签名：backUrl为空时使用配置文件中的后台通知地址，然后放入 certId 和 signature
	 * @param data 请求数据
	 * @param encoding 编码
	 */
	public static void sign(Map<String, String> data, String encoding) {
		// This runs before signing so the filled backUrl is part of the signed text.
		if (null == data.get("backUrl") || "".equals(data.get("backUrl"))) {
			data.put("backUrl", MpiConfig.getConfig().getBackUrl());
		}
		try {
			// certId is added before the text is built so the signature covers it. If a later step
			// fails, data keeps certId but gets no signature.
			data.put("certId", CertUtil.getSignCertId());
			Signature signer = Signature.getInstance(SIGN_ALGORITHM);
			signer.initSign(CertUtil.getSignCertPrivateKey());
			signer.update(signedText(data).getBytes(encoding));
			data.put("signature", new String(SecureUtil.base64Encode(signer.sign())));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 验证签名
	 * @param resData 返回报文
	 * @param encoding 编码
	 * @return true only when signature verifies with the verification certificate
	 */
	public static boolean validate(Map<String, String> resData, String encoding) {
		String signature = resData.get("signature");
		if (null == signature || "".equals(signature)) {
			return false;
		}
		try {
			Signature verifier = Signature.getInstance(SIGN_ALGORITHM);
			verifier.initVerify(CertUtil.getValidateCert());
			verifier.update(signedText(resData).getBytes(encoding));
			return verifier.verify(Base64.getDecoder().decode(signature));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 除signature外的所有域按名字排序，写成 name=value 以&连接
	 */
	static String signedText(Map<String, String> data) {
		StringBuilder sb = new StringBuilder();
		// TreeMap sorts names in String order, and values go in raw, not URL-encoded. For example,
		// {txnAmt=10, merId=M, signature=S} gives merId=M&txnAmt=10.
		for (Map.Entry<String, String> en : new TreeMap<String, String>(data).entrySet()) {
			if ("signature".equals(en.getKey())) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(en.getKey()).append('=').append(en.getValue());
		}
		return sb.toString();
	}

	/**
	 * 将 name=value&name=value 形式的返回报文转为Map；名字到第一个"="为止，{}中的值可含"&"和"="
	 * @param result 返回报文
	 * @return Map
	 */
	public static Map<String, String> convertResultStringToMap(String result) {
		Map<String, String> map = new HashMap<String, String>();
		int depth = 0;
		int start = 0;
		// Running one index past the end with a virtual '&' flushes the last pair without a
		// separate step.
		for (int i = 0; i <= result.length(); i++) {
			char c = i < result.length() ? result.charAt(i) : '&';
			if (c == '{') {
				depth++;
			} else if (c == '}' && depth > 0) {
				depth--;
			} else if (c == '&' && depth == 0) {
				String pair = result.substring(start, i);
				int eq = pair.indexOf('=');
				// Splitting at the first '=' keeps trailing padding such as YWJj==. Pieces with no
				// name or no '=' are dropped, an empty string gives an empty map, and a repeated
				// name keeps its last value.
				if (eq > 0) {
					map.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
				start = i + 1;
			}
		}
		return map;
	}

	/**
	 * @return 每次调用都不同的商户订单号
	 */
	public static String generateOrderId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * @return 订单发送时间，格式为YYYYMMDDhhmmss
	 */
	public static String generateTxnTime() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	/**
	 * 密码使用卡号加密：ISO 9564 格式0的PIN block，用加密证书 RSA/ECB/PKCS1Padding 加密后做base64编码
	 * @param card 卡号
	 * @param pin 密码
	 * @param encoding 编码
	 * @return 加密后的密码，出错时为""
	 */
	public static String encryptPin(String card, String pin, String encoding) {
		try {
			// The length goes in as hex, so a 6-digit PIN starts 06, and the F padding guarantees
			// at least 16 hex digits, of which only the first 16 are read.
			String pinField = "0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF";
			// This takes the twelve digits before the last one, so 9555542160000001 gives
			// 0000554216000000, and with PIN 111111 the XOR block is 06114453e9ffffff. A card
			// shorter than 13 digits throws, which yields an empty string.
			String cardField = "0000" + card.substring(card.length() - 13, card.length() - 1);
			byte[] block = new byte[8];
			for (int i = 0; i < 8; i++) {
				block[i] = (byte) (Integer.parseInt(pinField.substring(2 * i, 2 * i + 2), 16)
						^ Integer.parseInt(cardField.substring(2 * i, 2 * i + 2), 16));
			}
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, CertUtil.getEncryptCert().getPublicKey());
			return new String(SecureUtil.base64Encode(cipher.doFinal(block)), encoding);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 组装客户信息域 customerInfo：{01|02|03|04|05|06|07|08}，做base64编码
	 * @param encryptPin true 时 customerInfo06（密码）用卡号加密
	 * @return base64后的客户信息域，出错时为""
	 */
	public static String generateCustomerInfo(String customerInfo01, String customerInfo02, String customerInfo03,
			String customerInfo04, String customerInfo05, String customerInfo06, String customerInfo07,
			String customerInfo08, String card, String encoding, boolean encryptPin) {
		String pin = encryptPin ? encryptPin(card, customerInfo06, encoding) : customerInfo06;
		String customerInfo = "{" + String.join("|", customerInfo01, customerInfo02, customerInfo03, customerInfo04,
				customerInfo05, pin, customerInfo07, customerInfo08) + "}";
		try {
			return new String(SecureUtil.base64Encode(customerInfo.getBytes(encoding)), encoding);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}
}
