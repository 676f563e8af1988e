/*
 * Produces and checks RsaSign values by turning a message map into the bytes from canonical and
 * running them through SHA256withRSA. Signing reads the keystore from disk on every call, with its
 * password looked up in SdkConfig. Verifying reads the certificate at SdkConfig.publicKeyPath on
 * every call. A signing failure is logged and rethrown as SdkException with ErrorCode.EXCEPTION.
 * Any verification failure, such as a missing file or bad Base64, is logged and returned as false.
 */
package com.renronia.sdk.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.renronia.bean.ConfigBean;
import com.renronia.sdk.common.SdkConfig;
import com.renronia.sdk.common.SdkConstants;
import com.renronia.sdk.exception.ErrorCode;
import com.renronia.sdk.exception.SdkException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 报文签名与验签（请求字段 RsaSign）。
 * <p>
 * 算法：SHA256withRSA；签名值为 java.util.Base64 基本编码（无换行）的文本。
 * <p>
 * 签名原文（规范形式），签名方与验签方必须一致：
 * <ol>
 * <li>取报文的顶层 Map（JSONObject），去掉键 {@code RsaSign}；</li>
 * <li>所有层级的 Map 按键（String.valueOf(key)，按 String 自然顺序）排序，即换成 TreeMap；
 *     Collection 换成 List，元素同样处理；其余值不变；</li>
 * <li>用 fastjson 1.2.83 默认特性序列化：{@code JSON.toJSONString(sorted)}，即紧凑格式、
 *     值为 null 的键省略、非 ASCII 字符不转义、日期为毫秒数；</li>
 * <li>取该字符串的 UTF-8 字节。</li>
 * </ol>
 * 例：{@code {"b":"2","a":{"d":1,"c":null},"RsaSign":"..."}} 的原文为 {@code {"a":{"d":1},"b":"2"}}。
 * <p>
 * 私钥：密钥库 SdkConfig.keyPath（KEYPATH），类型 SdkConfig.type（TYPE），密码 SdkConfig.clientPwd（CLIENT_PWD），
 * 或 signJsonWithKey 指定的密钥库路径（密码取 SdkConfig.appConfigs 中 keypath 相同的 keypwd，没有则取 CLIENT_PWD）；
 * 使用库中第一个私钥条目，私钥密码与库密码相同。
 * <p>
 * 公钥：SdkConfig.publicKeyPath（PUBLIC_KEY_PATH）指向的 X.509 证书文件（DER 或 PEM，如 keytool -exportcert 导出）。
 */
public class CertSignUtil {

	private static Log log = LogFactory.getLog(CertSignUtil.class);

	private static final String ALGORITHM = "SHA256withRSA";

	/**
	 * There are no fields, and each call builds its own Signature, so threads sharing this
	 * instance share no signing state.
	 */
	private static final CertSignUtil instance = new CertSignUtil();

	private CertSignUtil() {
	}

	public static CertSignUtil getInstance() {
		return instance;
	}

	/**
	 * 用默认私钥（KEYPATH/TYPE/CLIENT_PWD）签名
	 */
	public String signJson(JSONObject json) {
		return signJsonWithKey(json, SdkConfig.keyPath);
	}

	/**
	 * 用指定密钥库中的私钥签名
	 */
	public String signJsonWithKey(JSONObject json, String keyPath) {
		try {
			Signature signature = Signature.getInstance(ALGORITHM);
			signature.initSign(loadPrivateKey(keyPath));
			signature.update(canonical(json));
			return Base64.getEncoder().encodeToString(signature.sign());
		} catch (Exception e) {
			log.error("报文签名失败：" + keyPath, e);
			throw new SdkException(ErrorCode.EXCEPTION);
		}
	}

	/**
	 * 用平台公钥（PUBLIC_KEY_PATH）验签
	 */
	public boolean verifyJson(Map<String, Object> map, String sign) {
		try {
			Signature signature = Signature.getInstance(ALGORITHM);
			signature.initVerify(loadPublicKey());
			signature.update(canonical(map));
			// decodeBase64 uses the MIME decoder, so a sign value wrapped across lines still
			// verifies; a malformed value throws and becomes false below.
			return signature.verify(decodeBase64(sign));
		} catch (Exception e) {
			log.error("报文验签失败", e);
			return false;
		}
	}

	/**
	 * Base64解码（忽略换行）
	 */
	public static byte[] decodeBase64(String content) {
		return Base64.getMimeDecoder().decode(content);
	}

	/**
	 * 签名原文（见类说明）
	 */
	public static byte[] canonical(Map<String, Object> map) {
		// sortValue copies every map level into new TreeMaps, so RsaSign is removed from the copy
		// and the caller's map keeps it; a null map makes this line throw.
		Map<String, Object> sorted = (Map<String, Object>) sortValue(map);
		sorted.remove(SdkConstants.rsaSignKey);
		return JSON.toJSONString(sorted).getBytes(StandardCharsets.UTF_8);
	}

	private static Object sortValue(Object value) {
		if (value instanceof Map) {
			Map<String, Object> sorted = new TreeMap<String, Object>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				// Keys are stringified, so keys 1 and "1" in one map collapse into one entry, and
				// the later one in iteration order wins.
				sorted.put(String.valueOf(entry.getKey()), sortValue(entry.getValue()));
			}
			return sorted;
		}
		if (value instanceof Collection) {
			List<Object> list = new ArrayList<Object>();
			for (Object item : (Collection<?>) value) {
				list.add(sortValue(item));
			}
			return list;
		}
		// Arrays pass through unchanged, so maps nested inside an array stay unsorted.
		return value;
	}

	private static PrivateKey loadPrivateKey(String keyPath) throws Exception {
		String password = SdkConfig.clientPwd;
		// A path listed for several apps takes the password of the last match. A null keyPath
		// throws here, and signJsonWithKey reports that as SdkException.
		for (ConfigBean config : SdkConfig.appConfigs.values()) {
			if (keyPath.equals(config.getKeypath())) {
				password = config.getKeypwd();
			}
		}
		char[] pwd = password == null ? null : password.toCharArray();
		KeyStore keyStore = KeyStore.getInstance(SdkConfig.type);
		InputStream in = new FileInputStream(keyPath);
		try {
			keyStore.load(in, pwd);
		} finally {
			in.close();
		}
		// The first key entry in the keystore's own alias order is used, opened with the store
		// password.
		Enumeration<String> aliases = keyStore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			if (keyStore.isKeyEntry(alias)) {
				return (PrivateKey) keyStore.getKey(alias, pwd);
			}
		}
		throw new KeyStoreException("密钥库中没有私钥：" + keyPath);
	}

	private static PublicKey loadPublicKey() throws Exception {
		InputStream in = new FileInputStream(SdkConfig.publicKeyPath);
		try {
			return CertificateFactory.getInstance("X.509").generateCertificate(in).getPublicKey();
		} finally {
			in.close();
		}
	}
}
