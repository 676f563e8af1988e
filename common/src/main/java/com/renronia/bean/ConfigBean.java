/*
 * Holds one configuration record as mutable fields with getters and setters. The only constructor
 * takes the id, appid, key path and key password, so every instance starts with those four. The
 * public key, private key, pk, dn, cert period and access token stay null until their setters are
 * called.
 */
package com.renronia.bean;

import java.security.Principal;
import java.util.Date;

/**
 * 配置信息类</br>
 */
public class ConfigBean {

    private String id;    //银行编号

    private String appid;

    private String keypath;

    private String keypwd; //证书密码

    private String publickey;

    private Principal dn;

    /**
     * Kept as the Date reference passed to setCertPeriod, and getCertPeriod returns that same
     * object, so changing it outside also changes this bean's value.
     */
    private Date certPeriod;

    private String pk;

    private String privatekey;

    private String appAccessToken;


    public String getKeypwd() {
        return keypwd;
    }

    public void setKeypwd(String keypwd) {
        this.keypwd = keypwd;
    }

    public String getPk() {
        return pk;
    }

    public String getPrivatekey() {
        return privatekey;
    }

    public void setPrivatekey(String privatekey) {
        this.privatekey = privatekey;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    /**
     * Assigns the four arguments as given, with no null or empty checks; the other fields keep
     * their default null.
     */
    public ConfigBean(String id, String appid, String keypath, String keypwd) {
        this.keypwd=keypwd;
        this.id = id;
        this.appid = appid;
        this.keypath = keypath;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getKeypath() {
        return keypath;
    }

    public void setKeypath(String keypath) {
        this.keypath = keypath;
    }

    public String getPublickey() {
        return publickey;
    }

    public void setPublickey(String publickey) {
        this.publickey = publickey;
    }

    public Principal getDn() {
        return dn;
    }

    public void setDn(Principal dn) {
        this.dn = dn;
    }

    public Date getCertPeriod() {
        return certPeriod;
    }

    public void setCertPeriod(Date certPeriod) {
        this.certPeriod = certPeriod;
    }

    public String getAppAccessToken() {
        return appAccessToken;
    }

    public void setAppAccessToken(String appAccessToken) {
        this.appAccessToken = appAccessToken;
    }
}
