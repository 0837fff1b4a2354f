package com.elralio.smarthome.support.api.bean;

/**
 * 头像上传结果: the address at which the server keeps the uploaded picture
 * (LockApiUnit.uploadAvatar), {"url": "http://.../avatar/xx.jpg"}.
 */
public class AvatarUrlBean {
    public String url;
}
