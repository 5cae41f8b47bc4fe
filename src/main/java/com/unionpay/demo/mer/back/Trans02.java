/*
 * Sends a back-channel pre-authorization request (txnType "02", subtype "01") to requestUrl and
 * checks the signature of the synchronous reply. main loads the configuration and fills the map
 * with a generated order id and time, a fixed card and an amount of 12300 fen (123.00). It takes
 * customerInfo from getCustomer, signs with MpiUtil.sign and posts with HttpClient. A non-empty
 * reply is parsed and validated, and the verdict and raw reply are printed; otherwise main ends
 * with no output.
 */
package com.unionpay.demo.mer.back;

import com.unionpay.mpi.HttpClient;
import com.unionpay.mpi.MpiConfig;
import com.unionpay.mpi.MpiUtil;
import com.unionpay.mpi.SecureUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 预授权 <br>
 * 功能：后台发送 "02" - 预授权 请求，接收同步返回报文并验证签名<br>
 */
public class Trans02 {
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
		// 交易类型 02-预授权
		data.put("txnType", "02");
		// 交易子类型
		data.put("txnSubType", "01");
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
		// 子商户简称：若无可为""
		data.put("subMerAbbr", "");
		
		// 商户订单号
		data.put("orderId", MpiUtil.generateOrderId());
		
		// 订单发送时间
		data.put("txnTime", MpiUtil.generateTxnTime());

		// 账号类型
		data.put("accType", "01");
		// 卡号
		data.put("accNo", "9555542160000001");
		// 交易金额，单位[分]
		data.put("txnAmt", "12300");
		// 交易币种
		data.put("currencyCode", "156");

		// 客户信息域 customerInfo
		data.put("customerInfo", getCustomer(encoding));

		// 订单超时时间
		data.put("orderTimeoutInterval", "");
		// 支付超时时间
		data.put("payTimeoutTime", "");
		// 默认支付方式
		data.put("defaultPayType", "");
		// 发卡机构代码
		data.put("issInsCode", "");

		// 商户附言
		data.put("merNote", "");

		// 终端号
		data.put("termId", "");
		// 商户终端类型
		data.put("termType", "");
		// 终端与客户交互方式
		data.put("interactMode", "");
		// 商户自己的用户ID
		data.put("merUserId", "");
		
		// 请求方保留域
		data.put("reqReserved", "");
		// 保留使用
		data.put("reserved", "");

		// 卖家发货标志
		data.put("shippingFlag", "");
		// 收货地址-国家码
		data.put("shippingCountryCode", "");
		// 收货地址-省份码
		data.put("shippingProvinceCode", "");
		// 收货地址-城市码
		data.put("shippingCityCode", "");
		// 收货地址-区县码
		data.put("shippingDistrictCode", "");
		// 收货地址-街道信息
		data.put("shippingStreet", "");

		// 商品类目
		data.put("commodityCategory", "");
		// 商品名称
		data.put("commodityName", "");
		// 商品URL
		data.put("commodityUrl", "");
		// 商品单价
		data.put("commodityUnitPrice", "");
		// 商品数量
		data.put("commodityQty", "");

		// 商户注册时间
		data.put("merUserRegDt", "");
		// 商户注册邮箱
		data.put("merUserEmail", "");
		// 加密证书ID
		data.put("encryptCertId", "");
		// 商户终端设备标识
		data.put("userMac", "");

		/** 请求参数设置完毕，以下对请求参数进行签名并发送http post请求，接收同步返回报文进行验签。 **/

		// 签名
		MpiUtil.sign(data, encoding);

		// The request goes to the requestUrl literal, not to an address from the configuration.
		HttpClient hc = new HttpClient(requestUrl, 5000, 5000);
		try {
			// The reply is kept only when send returns 200. Other statuses and exceptions leave
			// result as "".
			int status = hc.send(data, encoding);
			if (200 == status) {
				// 接收返回参数
				result = hc.getResult();
			}
		} catch (Exception e) {
			// A send failure is only printed; main then finds result empty and ends silently.
			e.printStackTrace();
		}

		// 验证返回报文的签名
		if (null != result && !"".equals(result)) {
			// Parsing and validation happen only for a non-empty reply.
			Map<String, String> resData = MpiUtil
					.convertResultStringToMap(result);

			//验证签名
			if (MpiUtil.validate(resData, encoding)) {
				System.out.println("验证签名成功");
			} else {
				System.out.println("验证签名失败");
			}
			// The raw reply is printed after the verdict whether or not the signature held.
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
		// With all eight slots empty, getCustomer builds "{|||||||}" before encoding: one "|"
		// after each of the first seven slots and none after the eighth.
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
		
		// The braced text is encoded with the given charset and base64-encoded by SecureUtil. It
		// is then wrapped in a String using the platform default charset.
		try {
			//base64编码
			return new String(SecureUtil.base64Encode(sf.toString().getBytes(encoding)));
		} catch (UnsupportedEncodingException e) {
			// On either exception the trace is printed and "" is returned, which still goes into
			// the request as customerInfo.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

}
