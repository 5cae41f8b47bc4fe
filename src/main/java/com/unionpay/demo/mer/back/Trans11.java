/*
 * Sends a back-channel request with txnType "11" and subtype "00" for a fixed card and an amount
 * of 462 fen (4.62), then checks the signature of the synchronous reply. customerInfo is built by
 * MpiUtil.generateCustomerInfo from eight empty values, the card number, the encoding and false.
 * encryptCertId comes from CertUtil.getEncryptCertId. The map is signed with MpiUtil.sign, posted
 * to requestUrl by HttpClient, and a non-empty reply is parsed and validated with MpiUtil.
 */
package com.unionpay.demo.mer.back;

import com.unionpay.mpi.CertUtil;
import com.unionpay.mpi.HttpClient;
import com.unionpay.mpi.MpiConfig;
import com.unionpay.mpi.MpiUtil;
import com.unionpay.mpi.SecureUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 交易 "11" <br>
 * 功能：后台发送 "11" 类交易请求，接收同步返回报文并验证签名<br>
 */
public class Trans11 {
	/**
	 * loadPropertiesFromSrc runs before any field is put into the map, and so before the
	 * generateCustomerInfo and CertUtil calls and before signing.
	 */
	public static void main(String[] args) {
		// 请求报文编码
		String encoding = "UTF-8";
		// 请求地址
		String requestUrl = "http://203.0.113.10/gateway/api/backTransRequest.do";

		// 返回报文
		String result = "";
		//加载配置文件
		MpiConfig.getConfig().loadPropertiesFromSrc();
		
		// 待发送的请求数据
		Map<String, String> data = new HashMap<String, String>();

		// 版本号
		data.put("version", "3.0.0");
		// 字符集编码
		data.put("encoding", encoding);
		// 交易类型
		data.put("txnType", "11");
		// 交易子类型
		data.put("txnSubType", "00");
		// 业务类型
		data.put("bizType", "000000");
		// 后台通知地址，为空时使用配置文件中的设置
		data.put("backUrl", "");
		// 接入类型
		data.put("accessType", "0");
		// 商户类型
		data.put("merType", "0");

		// 商户代码
		data.put("merId", "YOUR_MER_ID");
		
		// 子商户代码：若无可为""
		data.put("subMerId", "");
		// 子商户名称：若无可为""
		data.put("subMerName", "");

		// 商户订单号
		data.put("orderId", MpiUtil.generateOrderId());
		
		// 订单发送时间
		data.put("txnTime", MpiUtil.generateTxnTime());
		// 交易币种
		data.put("currencyCode", "156");
		// 账号类型
		data.put("accType", "01");
		// 卡号
		data.put("accNo", "9555542160000001");
		
		// 发卡机构代码
		data.put("issInsCode", "");
		// 客户信息域 customerInfo
		data.put("customerInfo",
				MpiUtil.generateCustomerInfo("", "", "", "", "", "", "", "", "9555542160000001", encoding, false));

		// bindId and the other blank fields are still put into the map, so they are present when
		// sign runs.
		data.put("bindId", "");

		// 风险级别
		data.put("riskLevel", "");

		// 交易金额，单位[分]
		data.put("txnAmt", "462");

		// 账单类型
		data.put("billType", "");

		// 账单号
		data.put("billNo", "");
		
		// 请求方保留域
		data.put("reqReserved", "");
		// 保留使用
		data.put("reserved", "");

		// 加密证书ID
		data.put("encryptCertId", CertUtil.getEncryptCertId());

		/** 请求参数设置完毕，以下对请求参数进行签名并发送http post请求，接收同步返回报文进行验签。 **/

		// 签名
		MpiUtil.sign(data, encoding);

		HttpClient hc = new HttpClient(requestUrl, 5000, 5000);
		try {
			// The reply is kept only on status 200. Anything else, or an exception, leaves result
			// "" and skips verification.
			int status = hc.send(data, encoding);
			if (200 == status) {
				// 接收返回参数
				result = hc.getResult();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 验证返回报文的签名
		if (null != result && !"".equals(result)) {
			// validate checks the parsed reply map, not the raw text.
			Map<String, String> resData = MpiUtil
					.convertResultStringToMap(result);

			//验证签名
			if (MpiUtil.validate(resData, encoding)) {
				System.out.println("验证签名成功");
			} else {
				System.out.println("验证签名失败");
			}
			// The raw reply is printed after either verdict.
			System.out.println(result);
		}

	}
	
	/**
	 * 组装客户信息域 customerInfo：各项以"|"分隔，外加花括号后做base64编码
	 * @param encoding
	 * @return
	 */
	static String getCustomer(String encoding) {
		//new一个StringBuffer来存储客户信息域
		StringBuffer sf = new StringBuffer("{");
		String customerInfo01 = "";
		String customerInfo02 = "";
		String customerInfo03 = "";
		String customerInfo04 = "";
		String customerInfo05 = "";
		String customerInfo06 = "";
		String customerInfo07 = "";
		String customerInfo08 = "";
		
		sf.append(customerInfo01 + "|");
		sf.append(customerInfo02 + "|");
		sf.append(customerInfo03 + "|");
		sf.append(customerInfo04 + "|");
		sf.append(customerInfo05 + "|");
		sf.append(customerInfo06 + "|");
		sf.append(customerInfo07 + "|");
		sf.append(customerInfo08);
		sf.append("}");
		
		try {
			//base64编码
			return new String(SecureUtil.base64Encode(sf.toString().getBytes(encoding)));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}
}
