/*
 * Sends a webhook as an HTTP POST. Headers are assembled first, including a JSON content-type
 * default, and then handed to signBody along with the payload. The bytes signBody returns are the
 * body that goes on the wire, so what is sent is exactly what signBody produced.
 */
package com.melsalor.fusioneta.actions.handlers;

import com.melsalor.fusioneta.actions.WebhookAddressBlocklist;
import com.melsalor.fusioneta.actions.dto.WebhookExecutionDataDTO;

import java.net.URI;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;

@Component
public class WebhookPostAction extends AbstractWebhookAction {

    public WebhookPostAction(@Qualifier("webhookRestClient") RestClient restClient,
                             WebhookSigner webhookSigner,
                             WebhookAddressBlocklist blocklist) {
        super(restClient, webhookSigner, blocklist);
    }

    @Override
    protected HttpMethod method() {
        return HttpMethod.POST;
    }

    @Override
    protected ResponseEntity<Void> sendRequest(URI uri, WebhookExecutionDataDTO data) {
        HttpHeaders headers = new HttpHeaders();
        applyHeadersWithJsonDefault(headers, data);

        byte[] body = signBody(headers, data.payload());

        return restClient.post()
                .uri(uri)
                .headers(requestHeaders -> requestHeaders.addAll(headers))
                .body(body)
                .retrieve()
                .toBodilessEntity();
    }

    /**
     * Caller headers take priority: Content-Type becomes application/json only when a payload
     * exists and none was given. A payload sent with text/plain keeps text/plain, and a null
     * payload gets no Content-Type.
     */
    private static void applyHeadersWithJsonDefault(HttpHeaders headers, WebhookExecutionDataDTO data) {
        applyHeaders(headers, data.headers());
        boolean hasBody = data.payload() != null;
        if (hasBody && headers.getContentType() == null) {
            headers.setContentType(MediaType.APPLICATION_JSON);
        }
    }

}
