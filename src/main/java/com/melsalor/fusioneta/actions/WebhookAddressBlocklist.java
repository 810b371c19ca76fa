package com.melsalor.fusioneta.actions;

import inet.ipaddr.HostName;
import inet.ipaddr.IPAddress;
import inet.ipaddr.IPAddressString;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Operator-configurable guard that rejects webhook targets in blocked networks or domains.
 *
 * <p>Bare-IP / subnet entries block by address. Entries that are not subnets or IP literals are
 * treated as domain names: they block that domain and any of its subdomains. A target whose
 * host does not resolve is allowed through (fail open).
 *
 * <p>Empty list — the default — disables the guard entirely.
 */
@Component
public class WebhookAddressBlocklist {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebhookAddressBlocklist.class);

    private final List<IPAddress> blockedSubnets = new ArrayList<>();

    private final List<String> blockedDomains = new ArrayList<>();

    private final HostResolver resolver;

    @Autowired
    public WebhookAddressBlocklist(@Value("${eta.action.webhook.blocked.addresses:}") final String blockList) {
        // Production uses the system resolver. The package-private constructor lets a substitute
        // resolver be supplied.
        this(blockList, InetAddress::getAllByName);
    }

    WebhookAddressBlocklist(final String blockList, final HostResolver resolver) {
        this.resolver = resolver;
        // parse must run first. The check below then logs only when at least one entry was kept.
        parse(blockList);
        if (!blockedSubnets.isEmpty() || !blockedDomains.isEmpty()) {
            LOGGER.info("Webhook address blocklist active: {} address range(s), {} domain(s)",
                    blockedSubnets.size(), blockedDomains.size());
        }
    }

    /**
     * A human-readable reason why {@code target}'s host is blocklisted, or empty when it may be called.
     */
    public Optional<String> findBlockReason(final URI target) {
        // With no entries, the result is empty before the URI host is even read.
        if (blockedSubnets.isEmpty() && blockedDomains.isEmpty()) {
            return Optional.empty();
        }
        // A URI without a host yields null and is allowed through.
        String host = normalizeHost(target.getHost());
        if (host == null || host.isEmpty()) {
            return Optional.empty();
        }
        for (String domain : blockedDomains) {
            // The suffix match requires a dot boundary. Blocking "example.com" blocks
            // "a.example.com" but not "badexample.com".
            if (host.equals(domain) || host.endsWith("." + domain)) {
                return Optional.of("host " + host + " matches blocked domain " + domain);
            }
        }
        // A list holding only domains never triggers a DNS lookup.
        if (blockedSubnets.isEmpty()) {
            return Optional.empty();
        }
        // If any one resolved address falls inside any blocked range, the whole target is blocked.
        for (IPAddress candidate : resolveCandidates(host)) {
            for (IPAddress subnet : blockedSubnets) {
                if (subnet.contains(candidate)) {
                    return Optional.of(candidate + " is within blocked range " + subnet);
                }
            }
        }
        return Optional.empty();
    }

    private void parse(final String blockList) {
        if (blockList == null || blockList.isBlank()) {
            return;
        }
        for (String raw : blockList.split(",")) {
            String entry = raw.strip();
            if (entry.isEmpty()) {
                continue;
            }
            IPAddress address = new IPAddressString(entry).getAddress();
            if (address != null) {
                blockedSubnets.add(address.toPrefixBlock());
                continue;
            }
            String domain = entry.toLowerCase(Locale.ROOT);
            HostName hostName = new HostName(domain);
            // An entry that is neither an address nor a valid host name is logged and dropped.
            // Startup continues.
            if (hostName.isValid() && !hostName.isAddress()) {
                blockedDomains.add(domain);
            } else {
                LOGGER.warn("Ignoring invalid webhook blocklist entry: {}", entry);
            }
        }
    }

    /**
     * The addresses {@code host} points at to check: the literal itself, or every resolved address.
     * An unresolvable host yields none (fail open).
     */
    private List<IPAddress> resolveCandidates(final String host) {
        // An IP-literal host is checked as it is, with no lookup.
        IPAddress literal = new HostName(host).asAddress();
        if (literal != null) {
            return List.of(literal);
        }
        try {
            List<IPAddress> result = new ArrayList<>();
            for (InetAddress addr : resolver.resolve(host)) {
                // Resolved addresses that fail to re-parse are skipped rather than blocking.
                IPAddress ip = new IPAddressString(addr.getHostAddress()).getAddress();
                if (ip != null) {
                    result.add(ip);
                }
            }
            return result;
        } catch (UnknownHostException e) {
            LOGGER.debug("Could not resolve webhook host {}; allowing (fail open)", host);
            LOGGER.trace("Trace: ", e);
            return List.of();
        }
    }

    private static String normalizeHost(final String host) {
        if (host == null) {
            return null;
        }
        return new HostName(host.trim()).getHost();
    }

    /**
     * Host-name resolution, narrowed from {@code InetAddress} so lookups can be substituted.
     */
    @FunctionalInterface
    interface HostResolver {
        InetAddress[] resolve(String host) throws UnknownHostException;
    }

}
