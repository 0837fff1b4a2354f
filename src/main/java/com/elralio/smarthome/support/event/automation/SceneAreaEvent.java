/*
 * Event carrying a single area code string, stored as given.
 */
package com.elralio.smarthome.support.event.automation;

public class SceneAreaEvent {

    public String areaCode;

    public SceneAreaEvent(String areaCode) {
        this.areaCode = areaCode;
    }
}
