/*
 * Holds one frame header of the file transfer and turns it into an XML string and back.
 * convertHeadToXml writes every String field that is not null and every number and boolean field.
 * convertXmlToHead overwrites only the fields whose elements appear, so a bean reused across
 * frames keeps earlier values for the rest. ebcdicFlag and fileCont never go into the XML. The XML
 * stays a string here, and turning it into bytes is left to the caller.
 */
package com.renribex.esb.ftp.server.msg;

import java.io.StringReader;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 文件传输报文头：每一帧的头，按XML(GBK，EBCDIC对端为CP935)收发。
 * <p>
 * 格式：&lt;FileMsg&gt;&lt;FileMsgFlag&gt;..&lt;/FileMsgFlag&gt;...&lt;/FileMsg&gt;，每个非空字段一个元素；
 * 解析时只改写报文中出现的字段。文件内容(fileCont)不在报文头中。
 * </p>
 */
public class FileMsgBean {

	private String fileMsgFlag;// 报文标志:101/102认证 201/202分片 204改名 205/206/207结束 000000成功
	private String fileRetMsg;// 返回信息
	private String fileName;// 服务端文件名
	private String clientFileName;// 客户端文件名
	private long fileSize;// 文件大小
	private String uid;
	private String passwd;
	private String privateAuth;// 私有认证
	private String appID;
	private String token;
	private String serverName;// 认证后的服务名(拼在url之后)
	private String desKey;// 本次传输的DES密钥
	private String md5;// 整个文件的MD5(16进制)
	private boolean scrtFlag;// 内容是否加密
	private boolean lastPiece;// 是否最后一片
	private boolean authFlag;// 用户认证结果
	private boolean authTokenFlag;// token认证结果
	private boolean continueFlag;// 是否续传
	private int fileIndex;// 分片序号,从1开始
	private int startPiece;// 续传时已收到的分片数
	/**
	 * EsbFile.readPiece allocates a buffer of this size, so 0 reads nothing and a negative value
	 * fails with NegativeArraySizeException.
	 */
	private int pieceNum;// 每片字节数
	/**
	 * EsbFile.write writes this many bytes of fileCont, so it must not exceed that array's length.
	 */
	private int contLen;// 本片内容长度
	private boolean ebcdicFlag;// 报文头是否为EBCDIC
	private byte[] fileCont;// 本片内容

	/**
	 * 报文头转为XML
	 */
	public String convertHeadToXml() {
		// The declaration always names GBK, whatever charset the caller later uses for the bytes.
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"GBK\"?><FileMsg>");
		add(sb, "FileMsgFlag", fileMsgFlag);
		add(sb, "FileRetMsg", fileRetMsg);
		add(sb, "FileName", fileName);
		add(sb, "ClientFileName", clientFileName);
		// Number and boolean fields are always written, so even a fresh bean sends FileSize 0,
		// ScrtFlag false, FileIndex 0 and the rest.
		add(sb, "FileSize", String.valueOf(fileSize));
		add(sb, "Uid", uid);
		add(sb, "Passwd", passwd);
		add(sb, "PrivateAuth", privateAuth);
		add(sb, "AppID", appID);
		add(sb, "Token", token);
		add(sb, "ServerName", serverName);
		add(sb, "DesKey", desKey);
		add(sb, "Md5", md5);
		add(sb, "ScrtFlag", String.valueOf(scrtFlag));
		add(sb, "LastPiece", String.valueOf(lastPiece));
		add(sb, "AuthFlag", String.valueOf(authFlag));
		add(sb, "AuthTokenFlag", String.valueOf(authTokenFlag));
		add(sb, "ContinueFlag", String.valueOf(continueFlag));
		add(sb, "FileIndex", String.valueOf(fileIndex));
		add(sb, "StartPiece", String.valueOf(startPiece));
		add(sb, "PieceNum", String.valueOf(pieceNum));
		add(sb, "ContLen", String.valueOf(contLen));
		return sb.append("</FileMsg>").toString();
	}

	/**
	 * A null value leaves the element out altogether.
	 */
	private static void add(StringBuilder sb, String name, String value) {
		if (value == null) {
			return;
		}
		sb.append('<').append(name).append('>');
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Only <, > and & are escaped, which is enough for element text; a&b is written as
			// a&amp;b, and getText gives back a&b on parsing.
			if (c == '<') {
				sb.append("&lt;");
			} else if (c == '>') {
				sb.append("&gt;");
			} else if (c == '&') {
				sb.append("&amp;");
			} else {
				sb.append(c);
			}
		}
		sb.append("</").append(name).append('>');
	}

	/**
	 * 由XML报文头填写本对象(只改写报文中出现的字段)
	 */
	public void convertXmlToHead(String xml) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			// The parser rejects any document with a DOCTYPE; a SAXException from setting the
			// feature is passed on as DocumentException.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		Document doc = reader.read(new StringReader(xml));
		// Only direct children of the root are read, and the root's own name is not checked.
		for (Iterator<?> it = doc.getRootElement().elementIterator(); it.hasNext();) {
			Element e = (Element) it.next();
			String name = e.getName();
			// Numbers are parsed strictly: empty or non-numeric text in FileSize, FileIndex,
			// StartPiece, PieceNum or ContLen throws NumberFormatException, with fields from
			// earlier elements already overwritten.
			String v = e.getText();
			// Boolean elements give true only for the text true in any letter case, and false for
			// anything else; an element name matching no branch is skipped.
			if ("FileMsgFlag".equals(name)) fileMsgFlag = v;
			else if ("FileRetMsg".equals(name)) fileRetMsg = v;
			else if ("FileName".equals(name)) fileName = v;
			else if ("ClientFileName".equals(name)) clientFileName = v;
			else if ("FileSize".equals(name)) fileSize = Long.parseLong(v);
			else if ("Uid".equals(name)) uid = v;
			else if ("Passwd".equals(name)) passwd = v;
			else if ("PrivateAuth".equals(name)) privateAuth = v;
			else if ("AppID".equals(name)) appID = v;
			else if ("Token".equals(name)) token = v;
			else if ("ServerName".equals(name)) serverName = v;
			else if ("DesKey".equals(name)) desKey = v;
			else if ("Md5".equals(name)) md5 = v;
			else if ("ScrtFlag".equals(name)) scrtFlag = Boolean.parseBoolean(v);
			else if ("LastPiece".equals(name)) lastPiece = Boolean.parseBoolean(v);
			else if ("AuthFlag".equals(name)) authFlag = Boolean.parseBoolean(v);
			else if ("AuthTokenFlag".equals(name)) authTokenFlag = Boolean.parseBoolean(v);
			else if ("ContinueFlag".equals(name)) continueFlag = Boolean.parseBoolean(v);
			else if ("FileIndex".equals(name)) fileIndex = Integer.parseInt(v);
			else if ("StartPiece".equals(name)) startPiece = Integer.parseInt(v);
			else if ("PieceNum".equals(name)) pieceNum = Integer.parseInt(v);
			else if ("ContLen".equals(name)) contLen = Integer.parseInt(v);
		}
	}

	/**
	 * Adds one to fileIndex; a fresh bean starts at 0, so one call gives the first index, 1.
	 */
	public void addFileIndex() {
		fileIndex++;
	}

	public String getFileMsgFlag() {
		return fileMsgFlag;
	}

	public void setFileMsgFlag(String fileMsgFlag) {
		this.fileMsgFlag = fileMsgFlag;
	}

	public String getFileRetMsg() {
		return fileRetMsg;
	}

	public void setFileRetMsg(String fileRetMsg) {
		this.fileRetMsg = fileRetMsg;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getClientFileName() {
		return clientFileName;
	}

	public void setClientFileName(String clientFileName) {
		this.clientFileName = clientFileName;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public void setPrivateAuth(String privateAuth) {
		this.privateAuth = privateAuth;
	}

	public String getAppID() {
		return appID;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getDesKey() {
		return desKey;
	}

	public void setDesKey(String desKey) {
		this.desKey = desKey;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public boolean isScrtFlag() {
		return scrtFlag;
	}

	public void setScrtFlag(boolean scrtFlag) {
		this.scrtFlag = scrtFlag;
	}

	public boolean isLastPiece() {
		return lastPiece;
	}

	public void setLastPiece(boolean lastPiece) {
		this.lastPiece = lastPiece;
	}

	public boolean isAuthFlag() {
		return authFlag;
	}

	public void setAuthFlag(boolean authFlag) {
		this.authFlag = authFlag;
	}

	public boolean isAuthTokenFlag() {
		return authTokenFlag;
	}

	public void setAuthTokenFlag(boolean authTokenFlag) {
		this.authTokenFlag = authTokenFlag;
	}

	public boolean isContinueFlag() {
		return continueFlag;
	}

	public void setContinueFlag(boolean continueFlag) {
		this.continueFlag = continueFlag;
	}

	public int getFileIndex() {
		return fileIndex;
	}

	public void setFileIndex(int fileIndex) {
		this.fileIndex = fileIndex;
	}

	public int getStartPiece() {
		return startPiece;
	}

	public void setStartPiece(int startPiece) {
		this.startPiece = startPiece;
	}

	public int getPieceNum() {
		return pieceNum;
	}

	public void setPieceNum(int pieceNum) {
		this.pieceNum = pieceNum;
	}

	public int getContLen() {
		return contLen;
	}

	public void setContLen(int contLen) {
		this.contLen = contLen;
	}

	public boolean isEbcdicFlag() {
		return ebcdicFlag;
	}

	public void setEbcdicFlag(boolean ebcdicFlag) {
		this.ebcdicFlag = ebcdicFlag;
	}

	public byte[] getFileCont() {
		return fileCont;
	}

	/**
	 * Keeps the given array itself, not a copy; EsbFile.read hands over a new array for each
	 * piece.
	 */
	public void setFileCont(byte[] fileCont) {
		this.fileCont = fileCont;
	}
}
