package com.fenbevan.callresponse.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * JSON model holding the connection settings returned for a call.
 */
@SuppressWarnings("javadoc")
public final class CallConfig extends GenericJson {

    /**
     * The value may be {@code null}.
     */
    @Key
    private String pcConfig;

    /**
     * The value may be {@code null}.
     */
    @Key
    private String pcConstraints;

    /**
     * Connection fields are filled by the JSON parser and have no setters; callers read them
     * through get().
     */
    @Key
    private String turnData;

    @Key
    private Boolean isRelayOnly;

    @Key
    private String mediaConstraints;

    @Key
    private String webSocketURL;

    @Key
    private String channelToken;

    @Key
    private String callId;

    @Key
    private Integer videoFPS;

    @Key
    private Integer videoBitRate;

    @Key
    private Integer audioBitRate;

    @Key
    private String gaeBaseUrl;

    /**
     * Narrows the return type so set() can be chained without a cast.
     */
    @Override
    public CallConfig set(String fieldName, Object value) {
        return (CallConfig) super.set(fieldName, value);
    }

    /**
     * The clone has the same class as this, so the cast cannot fail.
     */
    @Override
    public CallConfig clone() {
        return (CallConfig) super.clone();
    }
}
