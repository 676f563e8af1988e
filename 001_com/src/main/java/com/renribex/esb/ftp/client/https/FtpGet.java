/*
 * Downloads one remote file to a local path over the connector, after an authentication exchange.
 * Both constructors fill the shared FileMsgBean with the user id and password from the named
 * client config and with an app id and token (from the SDK or from a per-workId config). Each then
 * authenticates against the base URL plus "auth" and repoints the connector at the base URL plus
 * the server name. The local file is opened for writing only when both the user and token flags on
 * the bean are true. doGetFile must follow a successful constructor: it requests pieces until the
 * bean reports the last one, then finishes and closes everything.
 */
package com.renribex.esb.ftp.client.https;

import com.renribex.esb.ftp.server.error.FtpErrCode;
import com.renribex.esb.ftp.server.error.FtpException;
import com.renribex.esb.ftp.server.file.EsbFile;
import com.renribex.esb.ftp.server.msg.FileMsgBean;
import com.renronia.bean.ConfigBean;
import com.renronia.sdk.RenroNiaSDK;

import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * FtpGet此类实现文件下载，先向服务器发送认证请求进行认证， 认证成功后，向服务器发送下载请求包，并接收返回信息，
 * 成功后再下载数据到本地。
 */
public class FtpGet
{
	private static final Log log = LogFactory.getLog(FtpGet.class);
	private String remoteFileName = null;//远端文件名

	private String localFileName = null;//本地文件名

	private FtpConnector conn = null; // 连接

	private EsbFile file = null;// 文件

	private FileMsgBean bean = null;//文件报文信息

	/**
	 * Sends the bean with flag "102" and reads the reply back into the same bean, then closes the
	 * connector but not the file, which is not yet open. Exceptions are printed and swallowed, so
	 * the constructor decides the outcome only from the flags left on the bean.
	 */
	private FileMsgBean doAuth()
	{
		//写日志,开始认证
		if (log.isInfoEnabled())
		{
			log.info("开始进行认证.");
		}

		InputStream in = null;
		try
		{
			// 构造请求报文
			bean.setFileMsgFlag("102");
			in = conn.writeHead(bean);
			conn.readHead(bean, in);
			
			//记录日志
			if (log.isInfoEnabled())
			{
				log.info("用户认证结束.");
			}
			close(false);
		} catch (Exception e)
		{
			e.printStackTrace();
		}finally
		{
			if(in!=null)
			{
				try {
					in.close();
				} catch (Exception e) {
					
					e.printStackTrace();
				}
				
			}
		}
		return bean;
	}
	/**
	 * 构造FtpGet方法
	 * @param remoteFile 远端文件名
	 * @param localFile 本地文件名
	 * @param scrtFlag 加密标识
	 * @param key 客户端配置名
	 * @param privateAuth 私有认证
	 * @param bean 文件报文信息
	 * @throws FtpException 文件信息异常 
	 */
	public FtpGet(String remoteFile, String localFile,  boolean scrtFlag, String key,
			String privateAuth, FileMsgBean bean)
			throws FtpException
	{
		// A null or empty key falls back to the "COMMON" client config for credentials and
		// connector.
		if(key==null||"".equals(key))
		{
			key="COMMON";
		}
		this.remoteFileName = remoteFile;
		this.localFileName = localFile;
		this.file = new EsbFile(localFileName, 2);
		this.bean = bean;
		this.bean.setFileName(remoteFileName);

		this.bean.setUid(FtpClientConfigSet.getInstanceof().getConfig(key)
				.getUid());
		this.bean.setPasswd(FtpClientConfigSet.getInstanceof().getConfig(key)
				.getFilepwd());

		this.bean.setScrtFlag(scrtFlag);

		this.bean.setPrivateAuth(privateAuth);
		

		// The app id and token are checked before any connection is made; if either is missing,
		// the error text goes on the bean and EFS0053 is thrown.
		if(RenroNiaSDK.getInstance().getAppID()==null||RenroNiaSDK.getInstance().getAppAccessToken()==null)
		{
			//如果为空
			log.error("用户id或者token为空!");
			bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0053"));
			throw new FtpException("EFS0053");
		
		}
		
		
		this.bean.setAppID(RenroNiaSDK.getInstance().getAppID());
		
		this.bean.setToken(RenroNiaSDK.getInstance().getAppAccessToken());
		
	
		
		// 获取连接
		conn = FtpClientConfigSet.getInstanceof().getConnector(key);
		// The base URL is kept so that authentication and later piece requests can each append
		// their own suffix to it.
		String url=conn.getUrlStr();
		conn.setUrlStr((url+"auth"));
		
		// 认证
		doAuth();
		
		// The server name is read after doAuth, so it is whatever value the bean holds once the
		// authentication exchange is done.
		conn.setUrlStr((url+this.bean.getServerName()));
		
		// 判断认证结果
		if (bean.isAuthFlag())
		{
			if (log.isInfoEnabled())
			{
				log.info("用户认证成功!");
			}
            // A passed user check with a failed token check still fails, with EFS0052, and the
            // local file is left unopened.
            if(bean.isAuthTokenFlag())
            {   
            	if (log.isInfoEnabled())
    			{
            		log.info("token认证成功!");
    			}
            	file.openForWrite();
			}
            else
            {
            	log.error("token认证失败!");
                bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0052"));
                throw new FtpException("EFS0052");
            }

		} else
		{
			log.error("用户认证失败!");
			bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0051"));
			throw new FtpException("EFS0051");

		}
	}
	
	/**
	 * 构造FtpGet方法
	 * @param remoteFile 远端文件名
	 * @param localFile 本地文件名
	 * @param scrtFlag 加密标识
	 * @param key 客户端配置名
	 * @param privateAuth 私有认证
	 * @param bean 文件报文信息
	 * @param workId 应用配置标识
	 * @throws FtpException 文件信息异常 
	 */
	public FtpGet(String remoteFile, String localFile,  boolean scrtFlag, String key,
			String privateAuth, FileMsgBean bean,String workId)
			throws FtpException
	{
		
		// An unknown workId fails with EFS0054 before the key default, the bean setup or any
		// connection.
		ConfigBean configBean= com.renronia.sdk.common.SdkConfig.appConfigs.get(workId);
		
		
		if(configBean==null)
		{
			bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0054"));
		    throw new FtpException("EFS0054");
		}
		
		if(key==null||"".equals(key))
		{
			key="COMMON";
		}
		
		this.remoteFileName = remoteFile;
		this.localFileName = localFile;
		this.file = new EsbFile(localFileName, 2);
		this.bean = bean;
		this.bean.setFileName(remoteFileName);

		this.bean.setUid(FtpClientConfigSet.getInstanceof().getConfig(key)
				.getUid());
		this.bean.setPasswd(FtpClientConfigSet.getInstanceof().getConfig(key)
				.getFilepwd());

		this.bean.setScrtFlag(scrtFlag);

		this.bean.setPrivateAuth(privateAuth);
		

		if(configBean.getAppid()==null||configBean.getAppAccessToken()==null)
		{
			//如果为空
			log.error("用户id或者token为空!");
			bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0053"));
			throw new FtpException("EFS0053");
		
		}
		
		
		this.bean.setAppID(configBean.getAppid());
		
		this.bean.setToken(configBean.getAppAccessToken());
		
	
		
		// 获取连接
		conn = FtpClientConfigSet.getInstanceof().getConnector(key);
		String url=conn.getUrlStr();
		conn.setUrlStr((url+"auth"));
		
		// 认证
		doAuth();
		
		conn.setUrlStr((url+this.bean.getServerName()));
		
		// 判断认证结果
		if (bean.isAuthFlag())
		{
			if (log.isInfoEnabled())
			{
				log.info("用户认证成功!");
			}
            if(bean.isAuthTokenFlag())
            {   
            	if (log.isInfoEnabled())
    			{
            		log.info("token认证成功!");
    			}
            	file.openForWrite();
			}
            else
            {
            	log.error("token认证失败!");
                bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0052"));
                throw new FtpException("EFS0052");
            }

		} else
		{
			log.error("用户认证失败!");
			bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0051"));
			throw new FtpException("EFS0051");

		}
	}
	
	
	
	
	/**
	 * 下载文件
	 * @return 文件下载文件
	 * @throws FtpException 文件信息异常
	 */
	public boolean doGetFile() throws FtpException
	{
		// 报文头
		InputStream in = null;
		try
		{
			if (log.isInfoEnabled())
			{
				log.info("开始下载文件" + bean.getFileName());
			}
			// The index is reset to 0 and advanced before each request, so a reused bean starts
			// again from the first piece.
			bean.setFileIndex(0);
			do
			{
				// 报文
				bean.setFileMsgFlag("202");
				
			    bean.addFileIndex();
			    
				// 发送请求
				in = conn.writeHead(bean);

				// 读取交易
				conn.readHead(bean, in);
				
				if(!"000000".equals(bean.getFileMsgFlag()))
				{
					// A non-success response code becomes the exception code itself and is passed
					// through unchanged by the catch below.
					throw new FtpException(bean.getFileMsgFlag());
				
				}
				
				if (log.isDebugEnabled())
				{
					log.debug("下载文件[" + bean.getFileName() + "]第["
							+ bean.getFileIndex() + "]分片成功");
				}
				// 读取包体
				conn.readCont(bean, in);

				// 写文件
				file.write(bean);
				
				// Each piece's stream is closed here before the next request; the finally block
				// covers an exit through an exception.
				if(in!=null)
				{
					try {
						in.close();
					} catch (Exception e) {
						
						e.printStackTrace();
					}
					
				}
				// 循环发送，直到最后一片时退出循环

			} while (!bean.isLastPiece());

			// 关闭文件
			file.finish(bean.getMd5());

			if (log.isInfoEnabled())
			{
				log.info("文件下载结束");
			}
			// close(true) closes both the connector and the local file, after finish has been
			// given the bean's MD5 value.
			close(true);

		} catch (Exception e)
		{	
			// FtpException keeps its own code; any other failure is logged and reported as
			// EFS0014.
			if(e instanceof FtpException)
			{
				throw ((FtpException) e);
			}
			if (log.isErrorEnabled())
			{
				log.error("文件下载错误",e);
			}
			throw new FtpException("EFS0014");
		}finally
		{
			if(in!=null)
			{
				try {
					in.close();
				} catch (Exception e) {
					
					e.printStackTrace();
				}
				
			}
		}
		return true;
	}

	/**
	 * 关闭连接，释放资源
	 * 
	 * @param closeFile boolean
	 */
	public void close(boolean closeFile)
	{

		// Each close failure is logged at info level and swallowed, so the file is still closed
		// after a connector error; the file is closed only when closeFile is true.
		if(conn!=null){
			try
			{
				conn.close();
			} catch (Exception e)
			{
				if (log.isInfoEnabled())
				{
					log.info("连接关闭异常:" + e);
				}
			}
		}
		if (file != null&&closeFile)
		{
			try
			{
				file.close();
			} catch (FtpException e)
			{
				if (log.isInfoEnabled())
				{
					log.info("文件关闭异常:" + e);
				}
			}
		}
	}
}
