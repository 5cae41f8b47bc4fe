/*
 * Loads the three key files named in MpiConfig on every call, with nothing cached, so each call
 * re-reads the file and picks up a changed path. The PKCS12 signing store gives the signing
 * certificate's serial number and private key. Two X.509 files give the certificates for verifying
 * replies and for encrypting PINs.
 */
package com.unionpay.mpi;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * 证书工具：按配置文件中的路径读取签名、验签和加密证书
 */
public class CertUtil {

	/**
	 * 加密证书的序列号
	 * @return certId, "" when the certificate cannot be read
	 */
	public static String getEncryptCertId() {
		// Failures such as an unset path or an unreadable file are printed and turned into an
		// empty string instead of being thrown.
		try {
			return getEncryptCert().getSerialNumber().toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	static X509Certificate getEncryptCert() throws GeneralSecurityException, IOException {
		return readCert(MpiConfig.getConfig().getEncryptCertPath());
	}

	static X509Certificate getValidateCert() throws GeneralSecurityException, IOException {
		return readCert(MpiConfig.getConfig().getValidateCertPath());
	}

	/** 签名证书的序列号 */
	static String getSignCertId() throws GeneralSecurityException, IOException {
		KeyStore ks = getSignKeyStore();
		// Only the first alias that aliases() lists is used, so a store with several entries signs
		// with that one.
		X509Certificate cert = (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
		return cert.getSerialNumber().toString();
	}

	/** 签名证书的私钥 */
	static PrivateKey getSignCertPrivateKey() throws GeneralSecurityException, IOException {
		KeyStore ks = getSignKeyStore();
		// The same password unlocks both the store and the key entry.
		return (PrivateKey) ks.getKey(ks.aliases().nextElement(), MpiConfig.getConfig().getSignCertPwd().toCharArray());
	}

	private static KeyStore getSignKeyStore() throws GeneralSecurityException, IOException {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(MpiConfig.getConfig().getSignCertPath())) {
			ks.load(in, MpiConfig.getConfig().getSignCertPwd().toCharArray());
		}
		return ks;
	}

	private static X509Certificate readCert(String path) throws GeneralSecurityException, IOException {
		try (InputStream in = new FileInputStream(path)) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}
}
