package com.fenbevan.registration.api;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * JSON model holding the data sent to register a user and device.
 */
@SuppressWarnings("javadoc")
public final class RegistrationRequest extends GenericJson {

    /**
     * The value may be {@code null}.
     */
    @Key
    private String id;

    /**
     * The value may be {@code null}.
     */
    @Key
    private String regId;

    /**
     * The value may be {@code null}.
     */
    @Key
    private String email;

    /**
     * The value may be null; it is sent as a JSON key only when the field is set.
     */
    @Key
    private String name;

    /**
     * @param email email {@code null} for none
     */
    public RegistrationRequest setEmail(String email) {
        // Each setter returns this so the request can be filled in one chained expression.
        this.email = email;
        return this;
    }

    /**
     * @param id id or {@code null} for none
     */
    public RegistrationRequest setId(String id) {
        this.id = id;
        return this;
    }

    /**
     * @param regId regId or {@code null} for none
     */
    public RegistrationRequest setRegId(String regId) {
        this.regId = regId;
        return this;
    }

    /**
     * Narrows the return type so set() can be chained without a cast.
     */
    @Override
    public RegistrationRequest set(String fieldName, Object value) {
        return (RegistrationRequest) super.set(fieldName, value);
    }

    /**
     * The clone has the same class as this, so the cast cannot fail.
     */
    @Override
    public RegistrationRequest clone() {
        return (RegistrationRequest) super.clone();
    }
}
