package sollenor.agent.network.material.web;

import sollenor.agent.agents.agent.AgentImageAttachment;
import sollenor.agent.agents.agent.AgentImages;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeoutException;

import org.apache.hc.client5.http.DnsResolver;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.util.Timeout;
import org.springframework.stereotype.Component;

@Component
final class PublicImageDownloader {

    /**
     * One value serves as the connect, socket, pool-lease and response timeout. Each of these
     * bounds a single wait, so download adds an 8-second ceiling on the whole task.
     */
    private static final Timeout SOCKET_TIMEOUT = Timeout.ofSeconds(5);

    private static final String BROWSER_USER_AGENT =
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 "
                    + "(KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36";

    /**
     * Redirects are not followed, so any 3xx reply fails the status check in download. Retries,
     * cookies, auth caching and transparent decompression are off, and the pool holds at most 4
     * connections in total.
     */
    private final CloseableHttpClient client = HttpClients.custom()
            .setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create()
                    .setDnsResolver(new PublicDns())
                    .setMaxConnTotal(4)
                    .setDefaultConnectionConfig(ConnectionConfig.custom()
                            .setConnectTimeout(SOCKET_TIMEOUT)
                            .setSocketTimeout(SOCKET_TIMEOUT)
                            .build())
                    .build())
            .setDefaultRequestConfig(RequestConfig.custom()
                    .setConnectionRequestTimeout(SOCKET_TIMEOUT)
                    .setResponseTimeout(SOCKET_TIMEOUT)
                    .build())
            .disableCookieManagement()
            .disableAuthCaching()
            .disableRedirectHandling()
            .disableAutomaticRetries()
            .disableContentCompression()
            .build();

    /**
     * An IllegalArgumentException from validateUrl is thrown before any network work. Every later
     * failure, including the timeout, surfaces as IOException, and an interrupt of the waiting
     * caller propagates as InterruptedException.
     */
    DownloadedImage download(String url) throws IOException, InterruptedException {
        URI uri = validateUrl(url);
        HttpGet request = new HttpGet(uri);
        request.setHeader("Accept", "image/png,image/jpeg,image/webp,image/gif,*/*;q=0.8");
        request.setHeader("User-Agent", BROWSER_USER_AGENT);
        // 在虚拟线程中下载，超时后取消请求与任务。
        FutureTask<DownloadedImage> task = new FutureTask<>(() -> client.execute(request, response -> {
            HttpEntity entity = response.getEntity();
            if (response.getCode() != 200 || entity == null) {
                throw new IOException("image unavailable");
            }
            if (!isAcceptableContentType(entity.getContentType())) {
                throw new IOException("not an image response");
            }
            // A declared length above the limit is rejected before reading. An unknown length (-1)
            // passes here and is caught by the bounded read below.
            if (entity.getContentLength() > AgentImages.MAX_BYTES) {
                throw new IOException("image too large");
            }
            try (InputStream input = entity.getContent()) {
                // Reading one byte past the limit tells an exactly-at-limit body apart from an
                // oversized one while buffering at most limit+1 bytes. The request is cancelled
                // before throwing so the connection is aborted instead of finishing the body.
                byte[] bytes = input.readNBytes(AgentImages.MAX_BYTES + 1);
                if (bytes.length > AgentImages.MAX_BYTES) {
                    request.cancel();
                    throw new IOException("image too large");
                }
                return new DownloadedImage(AgentImages.parse(bytes), uri.toASCIIString());
            }
        }));
        // The blocking execute call runs on its own virtual thread so the caller can stop waiting
        // after 8 seconds, however the per-step timeouts add up. ExecutionException wraps whatever
        // the handler threw.
        Thread.ofVirtual().start(task);
        try {
            return task.get(8, java.util.concurrent.TimeUnit.SECONDS);
        } catch (ExecutionException | TimeoutException exception) {
            throw new IOException("image download failed", exception);
        } finally {
            // Reached on timeout or interrupt. The request is aborted first so the blocked read
            // returns, then the task is cancelled with interruption.
            if (!task.isDone()) {
                request.cancel();
                task.cancel(true);
            }
        }
    }

    /**
     * Matching is by case-insensitive prefix, so "Image/PNG; q=1" is lowered and passes.
     * Octet-stream types are accepted too, leaving the bytes to AgentImages.parse.
     */
    static boolean isAcceptableContentType(String contentType) {
        if (contentType == null) {
            return false;
        }
        String lower = contentType.toLowerCase(java.util.Locale.ROOT);
        return lower.startsWith("image/")
                || lower.startsWith("application/octet-stream")
                || lower.startsWith("binary/octet-stream");
    }

    static URI validateUrl(String address) {
        if (address == null || address.length() > 2048) {
            throw new IllegalArgumentException("无效的图片地址");
        }
        URI uri = URI.create(address);
        String host = uri.getHost();
        if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null
                || uri.getUserInfo() != null || uri.getFragment() != null
                || (uri.getPort() != -1 && uri.getPort() != 443)
                || !host.contains(".") || !host.matches("(?i)[a-z0-9.-]*[a-z][a-z0-9.-]*")) {
            throw new IllegalArgumentException("图片地址须为公开 HTTPS 域名");
        }
        return uri;
    }

    static boolean publicAddress(InetAddress address) {
        if (address.isAnyLocalAddress() || address.isLoopbackAddress()
                || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                || address.isMulticastAddress()) {
            return false;
        }
        byte[] bytes = address.getAddress();
        int first = bytes[0] & 0xff;
        int second = bytes[1] & 0xff;
        int third = bytes[2] & 0xff;
        if (address instanceof Inet6Address) {
            return (first & 0xe0) == 0x20
                    && !(first == 0x20 && second == 0x02)
                    && !(first == 0x20 && second == 0x01
                    && (third < 0x02 || third == 0x0d && (bytes[3] & 0xff) == 0xb8))
                    && !(first == 0x3f && second == 0xff);
        }
        return first != 0
                && first < 224
                && !(first == 100 && second >= 64 && second <= 127)
                && !(first == 192 && second == 0 && (third == 0 || third == 2))
                && !(first == 192 && second == 88 && third == 99)
                && !(first == 198 && (second == 18 || second == 19 || second == 51 && third == 100))
                && !(first == 203 && second == 0 && third == 113);
    }

    // 198.18.0.0/15 的 fake-ip 仅在本机活动网卡持有该网段地址且目标不是本机地址时放行。
    static boolean isAllowedResolvedAddress(InetAddress address, java.util.Set<InetAddress> localFakeIpInterfaces) {
        if (publicAddress(address)) {
            return true;
        }
        return isBenchmarkFakeIp(address)
                && localFakeIpInterfaces != null
                && !localFakeIpInterfaces.isEmpty()
                && !localFakeIpInterfaces.contains(address);
    }

    static boolean isBenchmarkFakeIp(InetAddress address) {
        if (!(address instanceof Inet4Address)) {
            return false;
        }
        byte[] bytes = address.getAddress();
        int first = bytes[0] & 0xff;
        int second = bytes[1] & 0xff;
        // The second byte 18 or 19 covers the /15 block; non-IPv4 addresses never match.
        return first == 198 && (second == 18 || second == 19);
    }

    /**
     * Enumeration failure yields an empty set, which makes isAllowedResolvedAddress reject any
     * address in the block.
     */
    private static java.util.Set<InetAddress> localFakeIpInterfaces() {
        try {
            java.util.Set<InetAddress> addresses = new java.util.HashSet<>();
            for (NetworkInterface netIf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!netIf.isUp() || netIf.isLoopback()) {
                    continue;
                }
                for (InetAddress addr : Collections.list(netIf.getInetAddresses())) {
                    if (isBenchmarkFakeIp(addr)) {
                        addresses.add(addr);
                    }
                }
            }
            return addresses;
        } catch (SocketException ignored) {
            return java.util.Set.of();
        }
    }

    /**
     * Runs when the container destroys the bean, releasing pooled connections.
     */
    @PreDestroy
    void close() throws IOException {
        client.close();
    }

    /**
     * One disallowed record fails the whole lookup, so a host with both a public and a private
     * record is refused. The interface scan runs lazily, at most once per lookup, and only after a
     * non-public address appears.
     */
    private static final class PublicDns implements DnsResolver {
        @Override
        public InetAddress[] resolve(String host) throws UnknownHostException {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            java.util.Set<InetAddress> fakeIpInterfaces = null;
            for (InetAddress address : addresses) {
                if (publicAddress(address)) {
                    continue;
                }
                if (fakeIpInterfaces == null) {
                    fakeIpInterfaces = localFakeIpInterfaces();
                }
                if (!isAllowedResolvedAddress(address, fakeIpInterfaces)) {
                    throw new UnknownHostException("non-public image host");
                }
            }
            return addresses;
        }

        @Override
        public String resolveCanonicalHostname(String host) {
            return host;
        }
    }

    record DownloadedImage(AgentImageAttachment image, String verifiedUrl) {
    }
}
