package com.fenbevan.registration.api;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * JSON model holding the result of a registration.
 */
@SuppressWarnings("javadoc")
public final class RegistrationResponse extends GenericJson {

    /**
     * The value may be {@code null}.
     */
    @Key
    private Integer status;

    /**
     * The value may be null; this model has no getter for it, so callers read it through
     * get("isNewUser").
     */
    @Key
    private Boolean isNewUser;

    /**
     * @return value or {@code null} for none
     */
    public Integer getStatus() {
        return status;
    }


    /**
     * Narrows the return type so set() can be chained without a cast.
     */
    @Override
    public RegistrationResponse set(String fieldName, Object value) {
        return (RegistrationResponse) super.set(fieldName, value);
    }

    /**
     * The clone has the same class as this, so the cast cannot fail.
     */
    @Override
    public RegistrationResponse clone() {
        return (RegistrationResponse) super.clone();
    }
}
