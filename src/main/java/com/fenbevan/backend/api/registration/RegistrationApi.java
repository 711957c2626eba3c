package com.fenbevan.backend.api.registration;

import com.fenbevan.callresponse.api.CallResponseApi;
import com.fenbevan.registration.api.RegistrationRequest;
import com.fenbevan.registration.api.RegistrationResponse;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

/**
 * Service definition for the registration API (v1), on the same backend as
 * {@link CallResponseApi}.
 */
@SuppressWarnings("javadoc")
public class RegistrationApi extends AbstractGoogleJsonClient {

  /**
   * The default encoded service path of the service.
   */
  public static final String DEFAULT_SERVICE_PATH = "registration/v1/";

  RegistrationApi(Builder builder) {
    super(builder);
  }

  /**
   * Create a request for the method "register": registers the user's id and device.
   *
   * @param content the {@link RegistrationRequest}
   * @return the request
   */
  public Register register(RegistrationRequest content) throws IOException {
    Register result = new Register(content);
    initialize(result);
    return result;
  }

  /**
   * POST request to the "register" method, answered with a {@link RegistrationResponse}.
   */
  public class Register extends AbstractGoogleJsonClientRequest<RegistrationResponse> {

    protected Register(RegistrationRequest content) {
      super(RegistrationApi.this, "POST", "register", content, RegistrationResponse.class);
    }
  }

  /**
   * Builder for {@link RegistrationApi}.
   */
  public static final class Builder extends AbstractGoogleJsonClient.Builder {

    public Builder(HttpTransport transport, JsonFactory jsonFactory,
        HttpRequestInitializer httpRequestInitializer) {
      super(transport, jsonFactory, CallResponseApi.DEFAULT_ROOT_URL, DEFAULT_SERVICE_PATH,
          httpRequestInitializer, false);
    }

    @Override
    public RegistrationApi build() {
      return new RegistrationApi(this);
    }

    @Override
    public Builder setRootUrl(String rootUrl) {
      return (Builder) super.setRootUrl(rootUrl);
    }

    @Override
    public Builder setGoogleClientRequestInitializer(
        GoogleClientRequestInitializer googleClientRequestInitializer) {
      return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
    }
  }
}
