/*
 * Uploads a local file to a remote server in numbered pieces through an FtpConnector, using one
 * shared FileMsgBean as both request and reply. Each constructor fills the bean with file names,
 * size, credentials from the keyed client config and an app ID and token. It then authenticates
 * against the connector URL with "auth" appended, re-points the connector at the server name from
 * the reply, and opens the file for reading. Failures store a message on the bean and throw
 * FtpException. doPutFile is called afterwards to send the pieces, and close releases the
 * connection and, optionally, the file.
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

public class FtpPut { 
    private final static Log log = LogFactory.getLog(FtpPut.class);
    
    /*私有成员*/
    private String remoteFileName = null; //服务端文件名
    private String localFileName = null;  //本地文件名
    
    private FtpConnector conn  = null;     //连接
    private EsbFile file = null;//文件操作类
    
    /**
     * Caller-supplied bean that the constructors and doPutFile change in place; its return message
     * is set before each constructor check throws, so the caller can read it after a failure.
     */
    private FileMsgBean bean=null;

    /**
     * 登录认证
     */
    private FileMsgBean doAuth() {
        if(log.isInfoEnabled())
            log.info("开始进行认证.");
        
        InputStream in = null;
        try {
            // Flag "101" marks an authentication request; the constructor reads isAuthFlag,
            // isAuthTokenFlag and getServerName from this same bean after the exchange.
            bean.setFileMsgFlag("101");
            in = conn.writeHead(bean);
            conn.readHead(bean,in);
            if(log.isInfoEnabled())
                log.info("用户认证结束.");
            // Only the connection is closed here; the file stays available for the later
            // openForRead and upload.
            close(false);
        } 
        catch (Exception e) {
            // Errors are printed and swallowed, leaving the bean's auth flags as they were, so the
            // constructor's checks decide whether construction fails.
            e.printStackTrace();
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }
        return bean;
    }
    
    /**
    * Creates a new instance of FtpPut
    * 
    * @param localFile
    * @param remoteFile
    * @param scrtFlag
    * @param key
    * @param bean
    */
    public FtpPut(String localFile, String remoteFile, boolean scrtFlag,String key,FileMsgBean bean) throws FtpException {
        // A null or empty key falls back to the "COMMON" entry, which supplies both the
        // credentials and the connector below.
        if(key==null || "".equals(key))
            key="COMMON";
        
        localFileName  = localFile;
        remoteFileName = remoteFile;
        
        file=new EsbFile(localFileName,2);
        
        this.bean = bean;
        bean.setFileName(remoteFileName);
        bean.setClientFileName(localFileName);
        bean.setFileSize(file.getSize());
        bean.setUid(FtpClientConfigSet.getInstanceof().getConfig(key).getUid());
        bean.setPasswd(FtpClientConfigSet.getInstanceof().getConfig(key).getFilepwd());
        bean.setScrtFlag(scrtFlag);
        // Both SDK values must be present; otherwise EFS0053 is thrown before any network call is
        // made.
        if(RenroNiaSDK.getInstance().getAppID()!= null && RenroNiaSDK.getInstance().getAppAccessToken()!= null) {
            bean.setAppID(RenroNiaSDK.getInstance().getAppID());
            bean.setToken(RenroNiaSDK.getInstance().getAppAccessToken());
        }
        else {
            log.error("用户id或者token为空!");
            bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0053"));
            throw new FtpException("EFS0053");
        }

        // The base URL is saved before "auth" is appended, so after authentication the connector
        // points at the base URL plus the server name, not at the auth URL plus the server name.
        conn = FtpClientConfigSet.getInstanceof().getConnector(key);
        String url=conn.getUrlStr();
        conn.setUrlStr(url+"auth");
        doAuth();
        conn.setUrlStr(url+bean.getServerName());
        if(bean.isAuthFlag()){
            if(log.isInfoEnabled())
                log.info("用户认证成功!");
            if(bean.isAuthTokenFlag()){
                if(log.isInfoEnabled())
                    log.info("token认证成功!");
                // The file is opened at offset 0 only after both the user check and the token
                // check pass.
                file.openForRead(0);//打开文件用于读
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
    }
    
    /**
     * Creates a new instance of FtpPut，使用workId对应的SDK配置
     * @param localFile
     * @param remoteFile
     * @param scrtFlag
     * @param key
     * @param bean
     * @param workId
     */
    public FtpPut(String localFile, String remoteFile, boolean scrtFlag,String key,FileMsgBean bean,String workId) throws FtpException {
    	
        // The workId selects a per-application SDK configuration; an unknown workId throws EFS0054
        // before the bean's file fields or credentials are set.
        ConfigBean configBean = SdkConfig.appConfigs.get(workId);
        
        if(configBean==null) {
            bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0054"));
            throw new FtpException("EFS0054");
        }
        
        if(key==null || "".equals(key))
            key="COMMON";
        
        localFileName  = localFile;
        remoteFileName = remoteFile;
        
        file=new EsbFile(localFileName,2);
        
        this.bean = bean;
        bean.setFileName(remoteFileName);
        bean.setClientFileName(localFileName);
        bean.setFileSize(file.getSize());
        bean.setUid(FtpClientConfigSet.getInstanceof().getConfig(key).getUid());
        bean.setPasswd(FtpClientConfigSet.getInstanceof().getConfig(key).getFilepwd());
        bean.setScrtFlag(scrtFlag);
        // The same rule as the SDK-singleton constructor, except that the app ID and token come
        // from the selected configuration.
        if(configBean.getAppid()!= null && configBean.getAppAccessToken()!= null) {
            bean.setAppID(configBean.getAppid());
            bean.setToken(configBean.getAppAccessToken());
        }
        else {
            log.error("用户id或者token为空!");
            bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0053"));
            throw new FtpException("EFS0053");
        }

        conn = FtpClientConfigSet.getInstanceof().getConnector(key);
        String url=conn.getUrlStr();
        conn.setUrlStr(url+"auth");
        doAuth();
        conn.setUrlStr(url+bean.getServerName());
        if(bean.isAuthFlag()){
            if(log.isInfoEnabled())
                log.info("用户认证成功!");
            if(bean.isAuthTokenFlag()){
                if(log.isInfoEnabled())
                    log.info("token认证成功!");
                file.openForRead(0);//打开文件用于读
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
    
    }
    
    /**
     * 执行上传，读取服务器的应答并返回
     * <p>
     * 在验证、续传文件成功的情况下，将读取文件数据上传给服务器
     * @return FileMsgBean 上传后的报文对象
     */
    public FileMsgBean doPutFile() throws FtpException {
        InputStream in = null;
        try {
            // The piece index is reset so that each call to addFileIndex below numbers pieces from
            // the start of the file.
            bean.setFileIndex(0);
            if(bean.isContinueFlag()){ //执行续传处理
                //修正文件MD5数据
                System.out.println("开始修正--续传文件MD5数据！共"+bean.getStartPiece()+"片....");
                // On resume, the pieces already on the server are replayed only through fillMd5 to
                // rebuild the running digest and index; for example, a startPiece of 3 runs this
                // loop three times.
                for(int i=0;i<bean.getStartPiece();i++){
                    bean.addFileIndex();
                    file.fillMd5(bean);
                }
                // getPieceNum acts as the piece length here, so with startPiece 3 and getPieceNum
                // 1024 reading resumes at position 3072.
                file.openForRead(bean.getStartPiece()*bean.getPieceNum());//文件位置设定至开始上传位置
                System.out.println("结束修正");
            }
            if(log.isInfoEnabled())
                log.info("开始上传文件"+bean.getFileName()+"，开始分片"+bean.getStartPiece()+"，上传类型："+bean.isContinueFlag());
            
            // Each round marks the message "201", advances the index, reads the next chunk into
            // the bean, sends it and reads the server reply back into the same bean.
            while(true){
                bean.setFileMsgFlag("201");
                bean.addFileIndex();
                file.read(bean);
                
                in = conn.writeCount(bean);
                conn.readHead(bean,in);
                // The reply stream is closed for every piece; the variable keeps its reference, so
                // the finally block may close it once more.
                if(in!=null)
                    try{in.close();}catch(Exception ex){ex.printStackTrace();}
                
                // readHead overwrites the flag with the server's result; any value other than
                // "000000" is thrown as the error code.
                if(!"000000".equals(bean.getFileMsgFlag()))
                    throw new FtpException(bean.getFileMsgFlag());
                
                if(log.isDebugEnabled())
                    log.debug("上传文件["+bean.getClientFileName()+"]第["+bean.getFileIndex()+"]分片成功");
                // The loop ends only when the bean reports the last piece.
                if(bean.isLastPiece())//最后一个分片
                    break;
            }
            
            if(log.isInfoEnabled())
                log.info("最后一个分片处理结束");
            
            // The connection and the file are both closed on the successful path.
            close(true); //关闭连接和文件
            
            if(log.isInfoEnabled())
                log.info("文件上传结束");
            return bean;
            
        }
        catch(Exception err) {
            // FtpException codes from the server pass through unchanged; any other exception is
            // logged and reported as EFS0013.
            if(err instanceof FtpException)
                throw (FtpException)err;
            if(log.isErrorEnabled())
                log.error("文件上传错误",err);
            throw new FtpException("EFS0013"); //Upload file error
        }
        finally{
            if(in!=null)
                try{in.close();}catch(Exception ex){ex.printStackTrace();}
        }
    }
    
    /**
     * 关闭连接
     * @param closeFile -- 文件关闭标志
     */
    public void close(boolean closeFile){
        // Close errors are logged at info level and not rethrown, so close never fails its caller.
        if(conn!=null){
            try{conn.close();}
            catch(Exception ex){
                if(log.isInfoEnabled())
                    log.info("连接关闭异常:"+ex);
            }
        }
        // The file is closed only when closeFile is true; doAuth passes false so the file remains
        // usable for the upload.
        if(file!=null&&closeFile){
            try{file.close();}
            catch(FtpException ex){
                if(log.isInfoEnabled())
                    log.info("文件关闭异常:"+ex);
            }
        }
    }

}
