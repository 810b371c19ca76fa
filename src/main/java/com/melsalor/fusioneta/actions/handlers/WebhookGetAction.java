/*
 * Sends a webhook as a bodiless HTTP GET. Caller headers are copied in, signBody fills the same
 * headers object, and the response body is dropped.
 */
package com.melsalor.fusioneta.actions.handlers;

import com.melsalor.fusioneta.actions.WebhookAddressBlocklist;
import com.melsalor.fusioneta.actions.dto.WebhookExecutionDataDTO;

import java.net.URI;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;

@Component
public class WebhookGetAction extends AbstractWebhookAction {

    public WebhookGetAction(@Qualifier("webhookRestClient") RestClient restClient,
                            WebhookSigner webhookSigner,
                            WebhookAddressBlocklist blocklist) {
        super(restClient, webhookSigner, blocklist);
    }

    @Override
    protected HttpMethod method() {
        return HttpMethod.GET;
    }

    @Override
    protected ResponseEntity<Void> sendRequest(URI uri, WebhookExecutionDataDTO data) {
        HttpHeaders headers = new HttpHeaders();
        applyHeaders(headers, data.headers());

        // The payload is null because GET carries no body. The headers object is passed in so that
        // anything signBody sets ends up in the copy made below.
        signBody(headers, null);

        // With RestClient's default status handling, retrieve() throws on 4xx and 5xx responses
        // instead of returning them.
        return restClient.get()
                .uri(uri)
                .headers(requestHeaders -> requestHeaders.addAll(headers))
                .retrieve()
                .toBodilessEntity();
    }
}
