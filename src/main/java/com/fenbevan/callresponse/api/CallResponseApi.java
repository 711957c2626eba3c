package com.fenbevan.callresponse.api;

import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Preconditions;
import com.fenbevan.callresponse.model.CallConfig;
import com.fenbevan.callresponse.model.CallInfo;

import java.io.IOException;

/**
 * Service definition for CallResponseApi (v1).
 */
@SuppressWarnings("javadoc")
public class CallResponseApi extends AbstractGoogleJsonClient {

  // Fails early when the bundled google-api-client is older than 1.15.
  static {
    // Runs once when the class loads and throws when the check is false, so no client is ever
    // built on an unsupported library version.
    Preconditions.checkState(GoogleUtils.MAJOR_VERSION == 1 && GoogleUtils.MINOR_VERSION >= 15,
        "You are currently running with version %s of google-api-client. " +
        "You need at least version 1.15 of google-api-client to run version " +
        "1.22.0 of the apiCallResponse library.", GoogleUtils.VERSION);
  }

  /**
   * The default encoded root URL of the service.
   */
  public static final String DEFAULT_ROOT_URL = "https://backend-service.example/_ah/api/";

  /**
   * The default encoded service path of the service.
   */
  public static final String DEFAULT_SERVICE_PATH = "apiCallResponse/v1/";

  /**
   * @param builder builder
   */
  CallResponseApi(Builder builder) {
    // All transport, URL and initializer settings come from the builder.
    super(builder);
  }

  /**
   * The request is left unchanged beyond what the base client sets up.
   */
  @Override
  protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws IOException {
    super.initialize(httpClientRequest);
  }

  /**
   * Create a request for the method "CallResponse".
   * <p/>
   * This request holds the parameters needed by the apiCallResponse server.
   *
   * @param content the {@link CallInfo}
   * @return the request
   */
  public CallResponseRequest newRequest(CallInfo content) throws IOException {
    // initialize must run before the request is returned so the client's request initializer is
    // applied to it.
    CallResponseRequest result = new CallResponseRequest(content);
    initialize(result);
    return result;
  }

  /**
   * Builder for {@link CallResponseApi}.
   */
  @SuppressWarnings("hiding")
  public static final class Builder extends AbstractGoogleJsonClient.Builder {

    /**
     * Returns an instance of a new builder.
     *
     * @param transport              HTTP transport
     * @param jsonFactory            JSON factory
     * @param httpRequestInitializer HTTP request initializer or {@code null} for none
     */
    public Builder(HttpTransport transport, JsonFactory jsonFactory,
        HttpRequestInitializer httpRequestInitializer) {
      // The last argument is false, so the client does not skip the checks the base builder makes
      // on the URL and service path.
      super(
          transport,
          jsonFactory,
          DEFAULT_ROOT_URL,
          DEFAULT_SERVICE_PATH,
          httpRequestInitializer,
          false);
    }

    /** Builds a new instance of {@link CallResponseApi}. */
    @Override
    public CallResponseApi build() {
      // Each call to build makes a new, independent client from the builder's current settings.
      return new CallResponseApi(this);
    }

    /**
     * Narrows the return type so builder calls can be chained.
     */
    @Override
    public Builder setRootUrl(String rootUrl) {
      return (Builder) super.setRootUrl(rootUrl);
    }

    /**
     * Narrows the return type so builder calls can be chained.
     */
    @Override
    public Builder setServicePath(String servicePath) {
      return (Builder) super.setServicePath(servicePath);
    }

    /**
     * Narrows the return type so builder calls can be chained.
     */
    @Override
    public Builder setGoogleClientRequestInitializer(
        GoogleClientRequestInitializer googleClientRequestInitializer) {
      return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
    }
  }

  /**
   * POST request to the "CallResponse" method, answered with a {@link CallConfig}.
   */
  public class CallResponseRequest extends AbstractCallResponseRequest<CallConfig> {

    /**
     * Sends the CallInfo as the POST body to the CallResponse method and parses the reply as a
     * CallConfig.
     */
    protected CallResponseRequest(CallInfo content) {
      super(CallResponseApi.this, "POST", "CallResponse", content, CallConfig.class);
    }

    /**
     * Narrows the return type so set() can be chained without a cast.
     */
    @Override
    public CallResponseRequest set(String name, Object value) {
      return (CallResponseRequest) super.set(name, value);
    }

  }


}
