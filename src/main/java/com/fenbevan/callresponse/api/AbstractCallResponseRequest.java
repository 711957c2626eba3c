package com.fenbevan.callresponse.api;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;

/**
 * Base request of {@link CallResponseApi}: a JSON request to one of its methods.
 *
 * @param <T> type of the response
 */
@SuppressWarnings("javadoc")
public abstract class AbstractCallResponseRequest<T> extends AbstractGoogleJsonClientRequest<T> {

  /**
   * @param client        the API client
   * @param method        HTTP method
   * @param uriTemplate   URI template of the method, relative to the service path
   * @param content       the content sent, or {@code null} for none
   * @param responseClass the class the response is parsed into
   */
  public AbstractCallResponseRequest(CallResponseApi client, String method, String uriTemplate,
      Object content, Class<T> responseClass) {
    super(client, method, uriTemplate, content, responseClass);
  }
}
