/*
 * Uploads a local file to a remote server in pieces through an FtpConnector, after authenticating
 * with configured uid and password plus an app ID and access token. Either constructor opens the
 * local file, fills the shared FileMsgBean with file name, size and credentials, then sends an
 * authentication request. It then points the connector at the upload address that the server named
 * in its reply. doPutFile is meant to be called only after a constructor has returned normally. It
 * sends the file piece by piece until the bean reports the last piece, then closes the connection
 * and the file. The bean is shared state: each step writes request fields into it and reads the
 * server's reply fields back from it.
 */
package com.renribex.esb.ftp.client.https;

import com.renribex.esb.ftp.server.error.FtpErrCode;
import com.renribex.esb.ftp.server.error.FtpException;
import com.renribex.esb.ftp.server.file.EsbFile;
import com.renribex.esb.ftp.server.msg.FileMsgBean;
import com.renronia.bean.ConfigBean;
import com.renronia.sdk.RenroNiaSDK;
import com.renronia.sdk.common.SdkConfig;

import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 向服务器上传文件类
 * 
 */
public class FtpPut 

{
	private static final Log log = LogFactory.getLog(FtpPut.class);
	private String remoteFileName = null;// 远程文件名称
    private String localFileName = null;// 本地文件名称
    private FtpConnector conn = null;// 连接类
    private EsbFile file = null;
    // 文件报文类
    private FileMsgBean bean = null;

    // 登入服务器端，判断用户名和密码是否正确
    private FileMsgBean doAuth() throws FtpException {
    	
    	{
    		if (log.isInfoEnabled())
    			
    			log.info("开始进行认证.");
    	}
		// Flag "101" marks the request as authentication; readHead reads the reply from the stream
		// that writeHead returned and stores the auth flags and server name in the bean.
		bean.setFileMsgFlag("101");
		
		InputStream in = conn.writeHead(bean);
	
		conn.readHead(bean, in);
		
		 if (log.isInfoEnabled())
				log.info("用户认证结束.");
		 // Only the connection is closed here; the local file stays open because doPutFile still
		 // has to read it.
		 close(false);
		
		return bean;
	}
    
 
    /***************************************************************************
     * 
     * 构造方法
     * 
     * FtpPut(String localFile, String remoteFile, boolean scrtFlag, String key, FileMsgBean bean)
     * 
     * @exception FtpException
     * 
     ***************************************************************************/
	public FtpPut(String localFile, String remoteFile, boolean scrtFlag,
			String key, FileMsgBean bean) throws FtpException { 
		
		
		// A null or empty key falls back to the "COMMON" entry, which supplies both the
		// credentials and the connector.
		if (key == null || "".equals(key)) {
			key = "COMMON";
		}
		localFileName = localFile;
	    remoteFileName = remoteFile;
	    // The file is opened at offset 0 before authenticating so its size can be sent in the
	    // bean.
	    file = new EsbFile(localFileName, 2);
	    file.openForRead(0);
	    this.bean = bean;
	    bean.setFileName(remoteFileName);
	    bean.setClientFileName(localFileName);
	    bean.setFileSize(file.getSize());
	    bean.setUid(FtpClientConfigSet.getInstanceof().getConfig(key).getUid());
	    bean.setPasswd(FtpClientConfigSet.getInstanceof().getConfig(key).getPasswd());
	    bean.setScrtFlag(scrtFlag);
	    // Both the SDK app ID and token must be present, otherwise EFS0053 is thrown before any
	    // network call is made.
	    if (RenroNiaSDK.getInstance().getAppID() != null &&RenroNiaSDK.getInstance().getAppAccessToken() != null) {
            bean.setAppID(RenroNiaSDK.getInstance().getAppID());
            bean.setToken(RenroNiaSDK.getInstance().getAppAccessToken());

            conn = FtpClientConfigSet.getInstanceof().getConnector(key);

            // The base URL is kept so that both the auth address (base plus "auth") and the upload
            // address (base plus the server name taken from the auth reply) are built from it.
            String url = conn.getUrlStr();
            conn.setUrlStr(url + "auth");
            doAuth();
            conn.setUrlStr(url + bean.getServerName());
            // User authentication is checked before the token, so a failed user check reports
            // EFS0051 even if the token would also fail. Each failure copies the code's message
            // into the bean so the caller can read it.
            if (bean.isAuthFlag()) {
                if (log.isInfoEnabled()) {
                    log.info("用户认证成功!");
                }
                if (bean.isAuthTokenFlag()) {
                    if (log.isInfoEnabled()) {
                        log.info("token认证成功!");
                    }
                } else {
                    log.error("token认证失败!");
                    bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0052"));
                    throw new FtpException("EFS0052");
                }
            } else {
                log.error("用户认证失败!");
                bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0051"));
                throw new FtpException("EFS0051");
            }
        } else {
            log.error("用户id或者token为空!");
            bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0053"));
            throw new FtpException("EFS0053");
        }
    }
	
	/***************************************************************************
     * （第二种登录方式）
     * 
     * 构造方法
     * 
     * FtpPut(String localFile, String remoteFile, boolean scrtFlag, String key, FileMsgBean bean, String workId)
     * 
     * @exception FtpException
     * 
     ***************************************************************************/
    public FtpPut(String localFile, String remoteFile, boolean scrtFlag,
            String key, FileMsgBean bean,String workId) throws FtpException {
        // App ID and token come from the per-workId SdkConfig entry instead of the SDK singleton;
        // an unknown workId throws EFS0054 before the file is opened.
        ConfigBean configBean=SdkConfig.appConfigs.get(workId);
        if(configBean==null){
        	bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0054"));
			throw new FtpException("EFS0054");
        }
        if (key == null || "".equals(key)) {
            key = "COMMON";
        }
        localFileName = localFile;
        remoteFileName = remoteFile;
        file = new EsbFile(localFileName, 2);
        file.openForRead(0);
        this.bean = bean;
        bean.setFileName(remoteFileName);
        bean.setClientFileName(localFileName);
        bean.setFileSize(file.getSize());
        bean.setUid(FtpClientConfigSet.getInstanceof().getConfig(key).getUid());
        bean.setPasswd(FtpClientConfigSet.getInstanceof().getConfig(key)
                .getPasswd());
        bean.setScrtFlag(scrtFlag);

        if (configBean.getAppid() != null &&configBean.getAppAccessToken() != null) {
            bean.setAppID(configBean.getAppid());
            bean.setToken(configBean.getAppAccessToken());

            conn = FtpClientConfigSet.getInstanceof().getConnector(key);

            String url = conn.getUrlStr();
            conn.setUrlStr(url + "auth");
            doAuth();
            conn.setUrlStr(url + bean.getServerName());
            if (bean.isAuthFlag()) {
                if (log.isInfoEnabled()) {
                    log.info("用户认证成功!");
                }
                if (bean.isAuthTokenFlag()) {
                    if (log.isInfoEnabled()) {
                        log.info("token认证成功!");
                    }
                } else {
                    log.error("token认证失败!");
                    bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0052"));
                    throw new FtpException("EFS0052");
                }
            } else {
                log.error("用户认证失败!");
                bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0051"));
                throw new FtpException("EFS0051");
            }
        } else {
            log.error("用户id或者token为空!");
            bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0053"));
            throw new FtpException("EFS0053");
        }
    }
    
    /***************************************************************************
     * 
     * 向服务端上传文件的方法
     * 
     * public FileMsgBean doPutFile()
     * 
     * @exception FtpException
     * 
     ***************************************************************************/
    public FileMsgBean doPutFile() throws FtpException {
    	try {
    		//开始对端续传且从头文件MD5数据开始续传。
    		bean.setFileIndex(0);
    		//对方是续传，需要本地先修正MD5数据
    		if (bean.isContinueFlag()) 
    		{
    			// When the server resumes a transfer, the first startPiece pieces are not sent
    			// again, but each is still fed through fillMd5 with its index so that the running
    			// MD5 covers the whole file.
    			System.out.println("开始修正--续传文件MD5数据！共"+bean.getStartPiece()+"片....");
    			for (int i=0; i < bean.getStartPiece() ;i++)
    			{
    				bean.addFileIndex();//文件块加1
    				file.fillMd5(bean);//充MD5到缓冲区
    			}
    			// Reading then restarts at offset startPiece * pieceNum, e.g. 3 pieces of 1024
    			// gives 3072.
    			file.openForRead(bean.getStartPiece() * bean.getPieceNum());
    			System.out.println("结束修正");
    		}
    		if (log.isInfoEnabled())
    			log.info("开始上传文件" + bean.getFileName() +"，开始分片"+ bean.getStartPiece()+"，上传类型："+bean.isContinueFlag());
    		// Each pass marks the bean as upload data ("201"), advances the piece index, reads the
    		// next piece into the bean and sends it. readHead then overwrites the flag with the
    		// server's reply.
    		do {
    			bean.setFileMsgFlag("201");
    			bean.addFileIndex();//文件块加1
    			file.read(bean);
    			InputStream in = conn.writeCount(bean);
    			conn.readHead(bean, in);
    	         // 判断远程FTP服务器响应结果是否成功
                if (!"000000".equals(bean.getFileMsgFlag())) {
                    throw new FtpException(bean.getFileMsgFlag());
                }
                if (log.isDebugEnabled()) {
                	log.debug("上传文件[" + bean.getClientFileName() + "]" +
                			"第[" + bean.getFileIndex() + "]分片成功");
                }
    		} while (bean.isLastPiece() == false);
    		if (log.isInfoEnabled()) {
				log.info("最后一个分片处理结束");
			}
			// The finally block calls close(true) again, so closing also happens when an exception
			// is thrown.
			close(true);
			if (log.isInfoEnabled())
    			log.info("文件上传结束" );
			  return bean;
    	} catch (Exception e) { 
			// An FtpException is rethrown unchanged so the server's code reaches the caller; any
			// other exception is logged and turned into EFS0013.
			if(e instanceof FtpException)
				throw (FtpException)e;
			if (log.isErrorEnabled())
				log.error("文件上传错误", e);
			throw new FtpException("EFS0013");
		} finally {// 关闭连接
			close(true);
		}
    }
    
    /***************************************************************************
     * 
     * 关闭连接方法
     * 
     * public void close(boolean closeFile)
     * 
     ***************************************************************************/
    public void close( boolean closeFile) {
    	// Errors while closing are only logged at info level, so close never throws.
    	if (conn != null) {
            try {
                conn.close();
            } catch (Exception e) {
            	if (log.isInfoEnabled())
					log.info("连接关闭异常:" + e);
            }
        }
        // closeFile is false only on the doAuth path, which keeps the local file open for the
        // upload.
        if (file != null && closeFile) {
        	try {
				file.close();
			} catch (FtpException e) {
				if (log.isInfoEnabled()) {
					log.info("文件关闭异常:" + e);
				}
			}
		}
    }
}
