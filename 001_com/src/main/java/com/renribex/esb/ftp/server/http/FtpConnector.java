/*
 * Frames messages between the file-management client and server over HTTP, each unit being a
 * 4-byte length field followed by that many bytes. One constructor opens a URLConnection for the
 * client side, and the other wraps a servlet request and response for the server side. getIn and
 * getOut lazily choose the conn streams when conn is set and the servlet streams otherwise, and
 * every read and write goes through them. A header is sent with writeHead or inside writeCont and
 * read back with readHead before readCont, which takes the next length-prefixed body and decrypts
 * it when the bean's encryption flag is set.
 */
package com.renribex.esb.ftp.server.http;

import com.renribex.esb.ftp.server.error.FtpException;
import com.renribex.esb.ftp.server.msg.FileMsgBean;
import com.renribex.esb.ftp.global.DataTools;
import com.renribex.esb.ftp.server.scrt.Des;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * 文件管理客户端和文件管理服务器通讯的抽象<br>
 */
public class FtpConnector {

    /** logger日志记录器 **/
    private static final Log log = LogFactory.getLog(FtpConnector.class);

    private static final String DETECT = "DETE";// 文件探测标志

    private static final String RUN = "RUNNING";

    private static final String STOP = "STOP";

    /**
     * Static and shared by all instances; read only when a connection is built, so setTimeOut
     * affects later constructors and reConn calls, not connections already open.
     */
    private static int timeOut = 5 * 60 * 1000;

    private URL url = null;

    private URLConnection conn = null;

    /**
     * in and out are cached lazily by getIn and getOut and reset to null by close, so the next
     * call fetches fresh streams.
     */
    private InputStream in = null;

    private OutputStream out = null;

    private HttpServletRequest request;

    private HttpServletResponse response;

    /**
     * Width in bytes of every length field, both written through DataTools.getLength and read by
     * readInt.
     */
    private int messLen = 4;

    private String urlStr;

    /**
     * Holds the last XML header text decoded by readHead; it is not set for 204, 205, 206 or 207
     * messages.
     */
    String headStr = null;

    /**
     * 文件传输协议包装与ESB向处理端
     *
     * @param urlStr 请求参数
     */
    public FtpConnector(String urlStr) throws FtpException {
        try {
            this.urlStr = urlStr;
            // A ClientTimeoutHandler built from the shared timeOut is passed as the stream
            // handler, so the connection opened below uses it.
            url = new URL(null, urlStr, ClientTimeoutHandler.getInstance(timeOut));
            conn = url.openConnection();
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("Connection", "Keep-Alive");
            // 浏览器类型
            conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            // Output must be enabled before getOut can call getOutputStream; caching is off so
            // each request reaches the server.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            // Read timeout of 120000 ms (two minutes) on the connection itself, set here but not
            // in reConn.
            conn.setReadTimeout(120000);
            if (log.isInfoEnabled()) {
                log.info("建立文件服务器连接 --> " + urlStr);
            }
        } catch (Exception e) {
            if (log.isInfoEnabled()) {
                log.info("建立文件服务器连接异常 --> " + urlStr);
            }
            e.printStackTrace();
            // Any failure, including a malformed urlStr, is reported as EFS0005 with the cause
            // attached.
            throw new FtpException("EFS0005", e);
        }
    }

    public void reConn() throws FtpException {
        try {
            // Closing first clears in and out, so the new conn's streams are fetched lazily
            // instead of the old ones being reused.
            close();
            url = new URL(null, urlStr, ClientTimeoutHandler.getInstance(timeOut));
            conn = url.openConnection();
            // Only keep-alive and the in/out/cache flags are applied again; the accept and
            // user-agent headers and the read timeout from the constructor are not.
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            if (log.isInfoEnabled()) {
                log.info("建立文件服务器连接 --> " + urlStr);
            }
        } catch (Exception e) {
            if (log.isInfoEnabled()) {
                log.info("建立文件服务器连接异常 --> " + urlStr);
            }
            e.printStackTrace();
            throw new FtpException("EFS0005", e);
        }
    }

    /**
     * 文件管理系统通信对象
     *
     * @param request HTTP服务器请求
     * @param response HTTP服务器响应
     */
    public FtpConnector(HttpServletRequest request, HttpServletResponse response) throws FtpException {
        try {

            this.request = request;
            // Keep-alive is advertised at once so the client can reuse the connection; close later
            // switches it to close.
            response.addHeader("Connection", "Keep-Alive");
            this.response = response;
        } catch (Exception e) {
            throw new FtpException("EFS0005", e);
        }
    }

    /**
     * 关闭与文件服务器连接
     *
     * @throws FtpException FTP自定义异常
     */
    public void close() throws FtpException {
        if (log.isInfoEnabled()) {
            log.info("Close conn.");
        }
        // 客户端连接没有response
        if (response != null) {
            // Overrides the Keep-Alive set by the servlet constructor so the peer ends the
            // connection.
            response.setHeader("Connection", "close");
        }
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                if (log.isErrorEnabled()) {
                    log.error("关闭输入流出错", e);
                }
                // If closing in fails, the exception leaves before out is touched, so out stays
                // open and cached.
                throw new FtpException("EFS0006", e);
            }
            in = null;
        }
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                if (log.isErrorEnabled()) {
                    log.error("关闭输出流出错", e);
                }
                throw new FtpException("EFS0006", e);
            }
            out = null;
        }
    }

    /**
     * 返回输入流对象
     *
     * @return InputStream
     * @throws IOException IO异常
     */
    public InputStream getIn() throws IOException {
        if (in == null) {
            // conn is null only for the servlet constructor, so there the request stream is used.
            if (conn != null) {
                in = conn.getInputStream();
            } else {
                in = request.getInputStream();
            }
        }
        return in;
    }

    /**
     * 返回输出流对象
     *
     * @return OutputStream
     * @throws IOException IO异常
     */
    public OutputStream getOut() throws IOException {
        if (out == null) {
            if (conn != null) {
                out = conn.getOutputStream();
            } else {
                out = response.getOutputStream();
            }
        }
        return out;
    }

    /**
     * 获得HTTP服务请求 输入流
     *
     * @return HttpServletRequest
     */
    public HttpServletRequest getRequest() {
        return request;
    }

    /**
     * 获得HTTP服务相应 输出流
     *
     * @return HttpServletResponse
     */
    public HttpServletResponse getResponse() {
        return response;
    }

    /**
     * 发送XML对象
     *
     * @param bean XML文件消息头对象
     * @throws FtpException
     */
    public void writeHead(FileMsgBean bean) throws FtpException {
        writeHead(bean, false);
    }

    public void writeHead(FileMsgBean bean, boolean isRenm) throws FtpException {
        try {
            byte[] head;
            if (isRenm) {
                // Reply form: the flag alone, or the flag followed by the return message
                // right-padded with spaces to 60 characters, all in GBK; no XML is built and no
                // content length is set.
                if (bean.getFileRetMsg() == null) {
                    head = bean.getFileMsgFlag().getBytes("GBK");
                } else {
                    head = (bean.getFileMsgFlag() + getEnoughString(bean.getFileRetMsg(), 60, " ")).getBytes("GBK");
                }
                getOut().write(DataTools.getLength(messLen, head.length));//写入报文长度
                if (log.isDebugEnabled()) {
                    log.debug("待返回请求系统数据为[" + new String(head, "GBK") + "]");
                }
            } else {
                // EBCDIC peers get the XML encoded as CP935, the same encoding readHead detected
                // for them.
                if (bean.isEbcdicFlag()) {
                    head = bean.convertHeadToXml().getBytes("CP935");
                } else {
                    head = bean.convertHeadToXml().getBytes("GBK");
                }
                // Uses the servlet response directly, so this branch expects the server-side
                // connector; the length covers the header plus its 4-byte field, e.g. a 200-byte
                // header gives 204.
                response.setContentLength(head.length + messLen);//XML报文 长度=系统头长度+ 报文长度域长度
                getOut().write(DataTools.getLength(messLen, head.length));//写入报文长度
            }
            // The head bytes follow the length field written in either branch, and flush pushes
            // both out together.
            getOut().write(head);
            getOut().flush();
        } catch (IOException e) {
            if (log.isErrorEnabled()) {
                log.error("XML文件格式错误", e);
            }
            throw new FtpException("EFS0065", e);
        }
    }

    /**
     * 写文件内容
     *
     * @param bean XML文件消息头对象
     * @throws FtpException
     */
    public void writeCont(FileMsgBean bean, boolean isRenm) throws FtpException {
        try {
            byte[] cont;
            int len;
            // Encrypts only the first getContLen() bytes of the content buffer with the bean's DES
            // key; the body's length field then carries the cipher length, which can differ from
            // the plain length.
            if (bean.isScrtFlag()) { // 是否加密
                bean.getContLen();
                byte[] tmp = new byte[bean.getContLen()];
                System.arraycopy(bean.getFileCont(), 0, tmp, 0, tmp.length);
                cont = Des.encryptDES(tmp, bean.getDesKey());
                len = cont.length;
            } else {
                cont = bean.getFileCont();
                len = bean.getContLen();
            }

            // The header is always GBK here, even when the bean's EBCDIC flag is set, and it is
            // never encrypted.
            byte[] headByte = bean.convertHeadToXml().getBytes("GBK");// 消息头信息,不管是加密数据

            byte[] byte_Tem = DataTools.getLength(messLen, headByte.length);
            // 消息头信息

            byte[] buf_head = new byte[headByte.length + messLen];
            // buf_head holds length field plus header and buf_body below holds length field plus
            // content, matching readHead followed by readCont on the other side.
            System.arraycopy(byte_Tem, 0, buf_head, 0, messLen);
            System.arraycopy(headByte, 0, buf_head, messLen, headByte.length);

            byte_Tem = DataTools.getLength(messLen, len);//4字节报文内容长度
            // 写文件内容

            byte[] buf_body = new byte[len + messLen];
            System.arraycopy(byte_Tem, 0, buf_body, 0, messLen);
            System.arraycopy(cont, 0, buf_body, messLen, len);

            // The header frame goes out before the body frame, the order readHead and readCont
            // expect.
            getOut().write(buf_head);// XML头文件和报文长度
            getOut().write(buf_body);// 文件内容
            getOut().flush();
        } catch (Exception e) {
            // Any exception, including a content buffer shorter than contLen, becomes EFS0014.
            if (log.isErrorEnabled()) {
                log.error("文件上次错误", e);
            }
            throw new FtpException("EFS0014", e);
        }
    }

    /**
     * Pads inStr on the right with addStr until it has num characters; it counts characters, not
     * encoded bytes, and returns a longer input untruncated. Example: "OK" with 60 and " " gets 58
     * spaces.
     */
    private String getEnoughString(String inStr, int num, String addStr) {
        StringBuffer sb_str = new StringBuffer(inStr);
        int len = num - inStr.length();
        for (int i = 0; i < len; i++) {
            sb_str.append(addStr);
        }
        return sb_str.toString();
    }

    /**
     * 读消息头部
     *
     * @param bean XML文件消息头对象
     * @throws FtpException
     */
    public void readHead(FileMsgBean bean) throws FtpException {
        try {
            // The 4-byte length field comes first; -1 is treated as end of transfer with flag 205
            // and the last-piece mark, and nothing more is read.
            int len = readInt();//读取报文长度信息
            log.error("len=[" + len + "]");
            if (len == -1) {
                bean.setFileMsgFlag("205");
                bean.setLastPiece(true);
                return;
            }
            byte[] head = readNum(len);//按长度读取报文数据

            // The first three bytes select the message kind; a frame shorter than 3 bytes makes
            // this copy fail, which surfaces as EFS0005.
            byte[] type = new byte[3];
            System.arraycopy(head, 0, type, 0, 3);

            if ("204".equals(new String(type))) {
                String req = new String(head, "GBK");
                if (log.isDebugEnabled()) {
                    log.debug("收到的ESB请求报文为[" + req + "]");
                }
                // 204 layout: bytes 3–102 hold the file name and 103–202 the client name, each 100
                // GBK bytes trimmed of padding, so the frame needs at least 203 bytes.
                byte[] orgi = new byte[100];
                byte[] newn = new byte[100];
                System.arraycopy(head, 3, orgi, 0, 100);
                System.arraycopy(head, 103, newn, 0, 100);

                bean.setFileMsgFlag(new String(type, "GBK"));
                bean.setClientFileName(new String(newn, "GBK").trim());
                bean.setFileName(new String(orgi, "GBK").trim());
                return;
            } else if ("206".equals(new String(type))) {
                bean.setFileMsgFlag("206");
                bean.setLastPiece(true);
                return;
            } else if ("207".equals(new String(type))) {
                bean.setFileMsgFlag("207");
                bean.setLastPiece(true);
                return;
            }
            // Any other frame is an XML header: a leading '<' means GBK, otherwise the bytes are
            // read as CP935 and the bean is marked EBCDIC so writeHead with the same bean answers
            // in CP935.
            if (head[0] == '<') {
                headStr = new String(head, "GBK");// 按GBK解析
            } else {
                bean.setEbcdicFlag(true);
                headStr = new String(head, "CP935");// 按CP935解析
            }
            bean.convertXmlToHead(headStr);
        } catch (Exception e) {
            log.error("为啥要封装异常", e);
            // An FtpException from readInt or readNum passes through with its own code; anything
            // else is wrapped as EFS0005.
            if (e instanceof FtpException) {
                throw (FtpException) e;
            } else {
                throw new FtpException("EFS0005", e);
            }

        }
    }

    /**
     * Changes the shared timeout for connections created afterwards, in every instance.
     */
    public static void setTimeOut(int time) {
        timeOut = time;
    }

    /**
     * 读消息提内容
     *
     * @param bean XML文件消息头对象
     * @throws FtpException
     */
    public void readCont(FileMsgBean bean) throws FtpException {
        // Must follow readHead, since the body's length field comes right after the header frame;
        // a negative length makes the array allocation in readNum throw.
        int len = readInt();
        byte[] temB = readNum(len);

        byte[] tmp;
        if (bean.isScrtFlag()) {// 是否解密
            // Decrypts with the key from the header just read, so setFileCont and setContLen
            // reflect the plain bytes.
            tmp = Des.decryptDES(temB, bean.getDesKey());// 使用此XML中的秘钥解密
        } else {
            tmp = temB;
        }
        bean.setFileCont(tmp);
        bean.setContLen(tmp.length);
        if (log.isInfoEnabled()) {
            log.info("end read cont");
        }
    }

    private int readInt() throws FtpException {

        try {
            byte[] lenByte = new byte[messLen];
            // readFully blocks until all 4 bytes arrive and throws EOFException if the stream ends
            // first, which becomes EFS0019; the wrapper adds no buffering, so a new one per call
            // consumes nothing beyond those bytes.
            new DataInputStream(getIn()).readFully(lenByte);
            return DataTools.getLength(0, lenByte);
        } catch (IOException e) {
            e.printStackTrace();
            throw new FtpException("EFS0019", e);
        }
    }

    private byte[] readNum(int num) throws FtpException {

        // Frames over 1 MiB (1048576 bytes) are refused before any allocation.
        if (num > (1 * 1024 * 1024)) {
            if (log.isErrorEnabled()) {
                log.error("请求数据长度过长，length=[" + num + "]");
            }
            throw new FtpException("EFS0068");
        }

        byte[] data = new byte[num];

        int count = -1;
        int offset = 0;
        try {
            // read may return fewer bytes than asked, so the loop continues from offset until num
            // bytes are in or the stream ends; a num of 0 asks for nothing and breaks at once.
            while ((count = getIn().read(data, offset, num - offset)) != -1) {
                offset += count;
                if (offset == num) {
                    break;
                }
            }
        } catch (IOException e) {
            throw new FtpException("EFS0019", e);
        }
        // A stream that ends early leaves offset short, which is reported as EFS0019 like a failed
        // read.
        if (offset != num) {
            throw new FtpException("EFS0019");
        }

        return data;
    }

}
