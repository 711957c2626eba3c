package com.fenbevan.callresponse.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * JSON model holding a callee's answer to a call.
 */
@SuppressWarnings("javadoc")
public final class CallInfo extends GenericJson {

    /**
     * The value may be {@code null}.
     */
    @Key
    private Boolean hasAnswered;

    /**
     * The value may be {@code null}.
     */
    @Key
    private String calleeId;

    /**
     * The value may be null; a null field is left out of the JSON.
     */
    @Key
    private String callerId;

    /**
     * The value may be null.
     */
    @Key
    private Integer version;

    /**
     * The value may be null.
     */
    @Key
    private Integer versionRemote;

    /**
     * @param hasAnswered hasAnswered or {@code null} for none
     */


    public CallInfo setHasAnswered(Boolean hasAnswered) {
        // Each setter returns this so a CallInfo can be built in one chained expression.
        this.hasAnswered = hasAnswered;
        return this;
    }

    public CallInfo setCalleeId(String calleeId) {
        this.calleeId = calleeId;
        return this;
    }

    public CallInfo setCallerId(String callerId) {
        this.callerId = callerId;
        return this;
    }

    public CallInfo setVersion(Integer version) {
        this.version = version;
        return this;
    }


    public CallInfo setVersionRemote(Integer versionRemote) {
        this.versionRemote = versionRemote;
        return this;
    }


    /**
     * Narrows the return type so set() can be chained without a cast.
     */
    @Override
    public CallInfo set(String fieldName, Object value) {
        return (CallInfo) super.set(fieldName, value);
    }

    /**
     * The clone has the same class as this, so the cast cannot fail.
     */
    @Override
    public CallInfo clone() {
        return (CallInfo) super.clone();
    }
}
