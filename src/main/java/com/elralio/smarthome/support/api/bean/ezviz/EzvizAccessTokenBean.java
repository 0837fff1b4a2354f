/*
 * Holds only the accessToken string that the cloud answer carries.
 */
package com.elralio.smarthome.support.api.bean.ezviz;

/**
 * 萤石AccessToken
 */
public class EzvizAccessTokenBean {
    public String accessToken;
}
