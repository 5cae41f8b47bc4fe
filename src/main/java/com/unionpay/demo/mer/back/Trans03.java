/*
 * Sends a back-channel cancellation request (txnType "03", subtype "01") that names the original
 * transaction by origQryId, then checks the signature of the synchronous reply. Unlike the payment
 * requests it carries no card number or customerInfo. The amount is 12300 fen (123.00). The map is
 * signed with MpiUtil.sign, posted to requestUrl with HttpClient, and a non-empty reply is parsed
 * and validated with MpiUtil.
 */
package com.unionpay.demo.mer.back;

import com.unionpay.mpi.HttpClient;
import com.unionpay.mpi.MpiConfig;
import com.unionpay.mpi.MpiUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 撤销类交易 <br>
 * 功能：后台发送 "03" - 撤销 请求，接收同步返回报文并验证签名<br>
 */
public class Trans03 {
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
		// 交易类型 03-撤销
		data.put("txnType", "03");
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
		
		// 原交易查询流水号
		data.put("origQryId", "201304031602415895852");
		
		// 交易金额，单位[分]
		data.put("txnAmt", "12300");
		// 交易币种
		data.put("currencyCode", "156");

		// 商户附言
		data.put("merNote", "");
		
		// 终端号
		data.put("termId", "");

		// 请求方保留域
		data.put("reqReserved", "");
		// 保留使用
		data.put("reserved", "");
		
		// 商户终端设备标识
		data.put("userMac", "");

		/** 请求参数设置完毕，以下对请求参数进行签名并发送http post请求，接收同步返回报文进行验签。 **/

		// 签名
		MpiUtil.sign(data, encoding);

		HttpClient hc = new HttpClient(requestUrl, 5000, 5000);
		try {
			// result is set only on status 200. Any other status or an exception leaves it "" and
			// skips the check below.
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
			Map<String, String> resData = MpiUtil
					.convertResultStringToMap(result);

			//验证签名
			if (MpiUtil.validate(resData, encoding)) {
				System.out.println("验证签名成功");
			} else {
				System.out.println("验证签名失败");
			}
			// The raw reply is printed after the verdict in both cases.
			System.out.println(result);
		}

	}
}
