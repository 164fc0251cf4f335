/*
 * Resolves one API host by racing the system resolver against three DNS-over-HTTPS resolvers, and
 * keeps the first non-empty list of public addresses; every other host goes straight to system
 * DNS. Http.init installs it through forBaseUrl, which takes the host from the base URL. The
 * winning list is cached for five minutes and reused by later lookups of the API host. Those
 * lookups are serialized on the instance, so only one race runs at a time. Each source's answer is
 * filtered before it can win, dropping loopback, private, link-local, multicast and unique-local
 * addresses.
 */
package com.melvorio.qdapp.network;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.dnsoverhttps.DnsOverHttps;

/**
 * 用于应用 API 主机解析的、具备故障转移能力的 DNS 解析器。
 *
 * 此解析器保留正常的系统 DNS 解析，并行添加经过 IP 字面量启动的
 * DNS-over-HTTPS 后备解析器，采用最先返回的非空公网地址结果。
 */
final class ResilientDns implements Dns {

    /**
     * Overall budget for one race. Resolvers that have not answered within 3.5 s are abandoned and
     * cancelled.
     */
    private static final long LOOKUP_TIMEOUT_MILLIS = 3500L;
    private static final long FALLBACK_CACHE_MILLIS = TimeUnit.MINUTES.toMillis(5);
    /**
     * Shared by all instances. Its four threads match the four sources in one race.
     */
    private static final ExecutorService LOOKUP_POOL = Executors.newFixedThreadPool(4);

    private final String apiHost;
    private final List<Dns> encryptedResolvers;

    /**
     * Holds the winning list from any source, system DNS included. Both fields are volatile, so
     * the lock-free check in lookup sees a fully published list.
     */
    private volatile List<InetAddress> cachedFallback = Collections.emptyList();
    private volatile long cachedFallbackExpiresAt;

    private ResilientDns(String apiHost) {
        // Lower-cased with Locale.US so the host comparison in lookup ignores case and does not
        // depend on the device locale.
        this.apiHost = apiHost.toLowerCase(Locale.US);

        // A separate client with default DNS carries the DoH queries, so they never pass back
        // through this resolver. Its short timeouts limit how long a stuck query holds a pool
        // thread.
        OkHttpClient bootstrapClient = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .writeTimeout(3, TimeUnit.SECONDS)
                .callTimeout(5, TimeUnit.SECONDS)
                .build();

        List<Dns> resolvers = new ArrayList<>();
        // Each DoH resolver is given literal addresses for its own server, so reaching that server
        // needs no DNS lookup.
        resolvers.add(doh(bootstrapClient,
                "https://dns.alidns.com/dns-query",
                literal(223, 5, 5, 5),
                literal(223, 6, 6, 6)));
        resolvers.add(doh(bootstrapClient,
                "https://cloudflare-dns.com/dns-query",
                literal(1, 1, 1, 1),
                literal(1, 0, 0, 1)));
        resolvers.add(doh(bootstrapClient,
                "https://dns.google/dns-query",
                literal(8, 8, 8, 8),
                literal(8, 8, 4, 4)));
        encryptedResolvers = Collections.unmodifiableList(resolvers);
    }

    static Dns forBaseUrl(String baseUrl) {
        // HttpUrl.get throws IllegalArgumentException for a malformed URL, so a bad base URL fails
        // as soon as Http.init runs.
        HttpUrl url = HttpUrl.get(baseUrl);
        return new ResilientDns(url.host());
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (!apiHost.equals(hostname.toLowerCase(Locale.US))) {
            return Dns.SYSTEM.lookup(hostname);
        }

        long now = System.currentTimeMillis();
        List<InetAddress> quickCache = cachedFallback;
        // Lock-free fast path for a non-empty, unexpired list. Both fields are read again inside
        // the lock, because another thread may have refreshed them while this one waited.
        if (now < cachedFallbackExpiresAt && !quickCache.isEmpty()) {
            return quickCache;
        }

        synchronized (this) {
            now = System.currentTimeMillis();
            quickCache = cachedFallback;
            if (now < cachedFallbackExpiresAt && !quickCache.isEmpty()) {
                return quickCache;
            }

            // System DNS is listed first but gets no priority, because the completion service
            // hands back results in the order they finish.
            List<Dns> sources = new ArrayList<>();
            sources.add(Dns.SYSTEM);
            sources.addAll(encryptedResolvers);

            ExecutorCompletionService<List<InetAddress>> completion =
                    new ExecutorCompletionService<>(LOOKUP_POOL);
            List<Future<List<InetAddress>>> futures = new ArrayList<>();
            for (Dns source : sources) {
                // Filtering runs inside each task, so a source whose answers are all filtered out
                // yields an empty list and cannot win.
                futures.add(completion.submit(() ->
                        safePublicAddresses(source.lookup(hostname))));
            }

            UnknownHostException lastError = null;
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(LOOKUP_TIMEOUT_MILLIS);
            // Takes at most one result per source. An empty list or a failed source moves on to
            // the next finisher, while a spent deadline or an empty poll ends the race early.
            for (int i = 0; i < sources.size(); i++) {
                try {
                    long remaining = deadline - System.nanoTime();
                    if (remaining <= 0) {
                        break;
                    }
                    Future<List<InetAddress>> first =
                            completion.poll(remaining, TimeUnit.NANOSECONDS);
                    if (first == null) {
                        break;
                    }

                    List<InetAddress> addresses = first.get();
                    if (!addresses.isEmpty()) {
                        cachedFallback = Collections.unmodifiableList(
                                new ArrayList<>(addresses));
                        // The expiry counts from the time read before the race, so a race that
                        // takes 2 s leaves about 4 min 58 s of cache.
                        cachedFallbackExpiresAt = now + FALLBACK_CACHE_MILLIS;
                        // Cancelling with interruption stops the slower lookups that are still
                        // running. The winner has already finished, so cancelling it does nothing.
                        for (Future<List<InetAddress>> pending : futures) {
                            pending.cancel(true);
                        }
                        return cachedFallback;
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the caller can still see the interruption
                    // after the exception.
                    Thread.currentThread().interrupt();
                    lastError = new UnknownHostException("DNS lookup interrupted: " + hostname);
                    break;
                } catch (ExecutionException e) {
                    // Only the most recent resolver failure is kept, and it is attached to the
                    // final error as a suppressed exception.
                    lastError = new UnknownHostException("DNS resolver failed: " + hostname);
                    if (e.getCause() != null) {
                        lastError.initCause(e.getCause());
                    }
                }
            }

            for (Future<List<InetAddress>> pending : futures) {
                pending.cancel(true);
            }
            UnknownHostException error = new UnknownHostException(
                    "Unable to resolve API host with system DNS or encrypted DNS: " + hostname);
            if (lastError != null) {
                error.addSuppressed(lastError);
            }
            // Reached when every source failed or returned only filtered addresses, or when the
            // budget ran out. The cache fields are not changed on this path.
            throw error;
        }
    }

    /**
     * includeIPv6(false) makes these resolvers request IPv4 addresses only.
     */
    private static Dns doh(OkHttpClient bootstrapClient, String url, InetAddress... bootstrapHosts) {
        return new DnsOverHttps.Builder()
                .client(bootstrapClient)
                .url(HttpUrl.get(url))
                .bootstrapDnsHosts(bootstrapHosts)
                .includeIPv6(false)
                .build();
    }

    private static List<InetAddress> safePublicAddresses(List<InetAddress> addresses) {
        List<InetAddress> safe = new ArrayList<>();
        for (InetAddress address : addresses) {
            if (!isUnsafe(address)) {
                safe.add(address);
            }
        }
        return safe;
    }

    /**
     * isSiteLocalAddress catches the IPv4 private ranges, but for IPv6 it only covers the old
     * site-local prefix. Unique-local IPv6 addresses therefore need the explicit check below.
     */
    private static boolean isUnsafe(InetAddress address) {
        if (address.isAnyLocalAddress()
                || address.isLoopbackAddress()
                || address.isLinkLocalAddress()
                || address.isSiteLocalAddress()
                || address.isMulticastAddress()) {
            return true;
        }

        // IPv6 唯一本地地址（fc00::/7）
        byte[] raw = address.getAddress();
        // Masking the low bit matches first bytes 0xfc and 0xfd. For example, fd12::1 gives 0xfd &
        // 0xfe = 0xfc and is rejected, while 2001:db8::1 gives 0x20 and is kept.
        return raw.length == 16 && (raw[0] & 0xfe) == 0xfc;
    }

    /**
     * Casting to byte keeps the bit pattern, so an octet of 200 becomes the byte -56 but still
     * denotes the same address.
     */
    private static InetAddress literal(int a, int b, int c, int d) {
        try {
            return InetAddress.getByAddress(new byte[] {
                    (byte) a,
                    (byte) b,
                    (byte) c,
                    (byte) d
            });
        } catch (UnknownHostException impossible) {
            // getByAddress throws only for an illegal array length, and a four-byte array is
            // always legal, so this branch cannot run.
            throw new AssertionError(impossible);
        }
    }
}
