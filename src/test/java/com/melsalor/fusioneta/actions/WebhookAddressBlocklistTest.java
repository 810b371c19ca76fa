/*
 * Checks that WebhookAddressBlocklist reads a comma-separated list of CIDR ranges and domains and
 * gives a reason when a webhook URI's host is blocked. Names are resolved through a resolver
 * function passed to the constructor. Here it is backed by a fixed map, so the results never
 * depend on DNS.
 */
package com.melsalor.fusioneta.actions;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Map;

import org.junit.jupiter.api.Test;

class WebhookAddressBlocklistTest {

    // Names resolve from this map only; any other name does not resolve. Nothing is contacted.
    private static final Map<String, byte[]> ADDRESSES = Map.of(
            "inside.test", new byte[] {10, 1, 2, 3},
            "outside.test", new byte[] {(byte) 192, 0, 2, 1});

    /**
     * The list has outer spaces, an empty entry and an entry that is not a host, yet it constructs
     * and its valid entries still match.
     */
    private final WebhookAddressBlocklist blocklist = new WebhookAddressBlocklist(" 10.0.0.0/8, example.com,, not a host ", host -> {
        if (!ADDRESSES.containsKey(host)) {
            throw new UnknownHostException(host);
        }
        return new InetAddress[] {InetAddress.getByAddress(host, ADDRESSES.get(host))};
    });

    @Test
    void blocksSubnetsAndDomainsWithTheirSubdomainsAndLetsUnresolvableHostsThrough() {
        assertThat(blocklist.findBlockReason(URI.create("http://inside.test/hook"))).hasValue("10.1.2.3 is within blocked range 10.0.0.0/8");
        // This literal is not in the map, so the resolver would throw for it, yet it is blocked:
        // IP literals are matched against the ranges without that lookup succeeding.
        assertThat(blocklist.findBlockReason(URI.create("http://10.200.0.1:8080/hook"))).isPresent();
        assertThat(blocklist.findBlockReason(URI.create("https://example.com/hook"))).isPresent();
        // Domain matching ignores case and covers subdomains, but only at a label boundary, so
        // badexample.com on the next line is not caught by example.com.
        assertThat(blocklist.findBlockReason(URI.create("https://api.EXAMPLE.com/hook"))).isPresent();
        assertThat(blocklist.findBlockReason(URI.create("https://badexample.com/hook"))).isEmpty();
        assertThat(blocklist.findBlockReason(URI.create("http://outside.test/hook"))).isEmpty();
        assertThat(blocklist.findBlockReason(URI.create("http://unresolvable.test/hook"))).isEmpty();
    }

    @Test
    void anEmptyListBlocksNothing() {
        // The resolver fails the test if it is called, which proves an empty list does no lookup
        // at all.
        assertThat(new WebhookAddressBlocklist("", host -> {
            throw new AssertionError("no lookup without entries");
        }).findBlockReason(URI.create("http://inside.test/hook"))).isEmpty();
    }
}
