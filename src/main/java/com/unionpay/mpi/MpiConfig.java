/*
 * Keeps one shared, eagerly created set of properties read from mpi.properties on the classpath.
 * Every getter returns null until loadPropertiesFromSrc has run, or when its key is absent.
 * CertUtil, MpiUtil and the callers all read this same instance, so it must be loaded before
 * signing or sending.
 */
package com.unionpay.mpi;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 配置：从classpath加载 mpi.properties <br>
 * Holds the one configuration that the programs and the other mpi classes read.
 */
public class MpiConfig {

	/** 配置文件名 */
	public static final String FILE_NAME = "mpi.properties";

	private static final MpiConfig config = new MpiConfig();

	private final Properties properties = new Properties();

	public static MpiConfig getConfig() {
		return config;
	}

	/**
	 * 从classpath加载配置文件
	 */
	public void loadPropertiesFromSrc() {
		try (InputStream in = MpiConfig.class.getClassLoader().getResourceAsStream(FILE_NAME)) {
			if (null == in) {
				throw new IOException(FILE_NAME + " not found on the classpath");
			}
			// A UTF-8 reader is used so non-ASCII values survive. A second load adds to the
			// existing keys and overwrites any that repeat.
			properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			// A missing file or read error is only printed, and the properties stay as they were.
			e.printStackTrace();
		}
	}

	/** 后台请求地址 */
	public String getBackRequestUrl() {
		return properties.getProperty("mpi.backTransUrl");
	}

	/** 后台通知地址 */
	public String getBackUrl() {
		return properties.getProperty("mpi.backUrl");
	}

	/** 商户签名证书路径（PKCS12） */
	public String getSignCertPath() {
		return properties.getProperty("mpi.signCert.path");
	}

	/** 商户签名证书密码 */
	public String getSignCertPwd() {
		return properties.getProperty("mpi.signCert.pwd");
	}

	/** 验签证书路径 */
	public String getValidateCertPath() {
		return properties.getProperty("mpi.validateCert.path");
	}

	/** 加密证书路径 */
	public String getEncryptCertPath() {
		return properties.getProperty("mpi.encryptCert.path");
	}
}
