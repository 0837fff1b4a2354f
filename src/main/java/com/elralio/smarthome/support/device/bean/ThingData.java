package com.elralio.smarthome.support.device.bean;

import java.util.List;

/**
 * A device's data as the cloud keeps it:
 * <pre>
 * {"thingId": "...",
 *  "properties": {"metadata": {"reported": {"PowerSwitch_1": {"value": 1}, ...}}},
 *  "endpointData": {"endpoints": [{"epNum": "1", "alias": "...", "bindId": "...", "bindName": "..."}]}}
 * </pre>
 * reported is held as JSON text (a JSON object in the answer is read as its text), and screens
 * parse it into their own data classes. The getters never return null, so
 * getProperties().getMetadata().getReported() is safe on an empty ThingData; getReported() itself
 * is null until something was reported.
 */
public class ThingData {
    public String thingId;
    private Properties properties;
    private EndpointData endpointData;

    public Properties getProperties() {
        if (properties == null) {
            properties = new Properties();
        }
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public EndpointData getEndpointData() {
        if (endpointData == null) {
            endpointData = new EndpointData();
        }
        return endpointData;
    }

    public void setEndpointData(EndpointData endpointData) {
        this.endpointData = endpointData;
    }

    public static class Properties {
        private Metadata metadata;

        public Metadata getMetadata() {
            if (metadata == null) {
                metadata = new Metadata();
            }
            return metadata;
        }

        public void setMetadata(Metadata metadata) {
            this.metadata = metadata;
        }
    }

    public static class Metadata {
        private String reported;

        public String getReported() {
            return reported;
        }

        public void setReported(String reported) {
            this.reported = reported;
        }
    }

    public static class EndpointData {
        public List<Endpoint> endpoints;
    }
}
