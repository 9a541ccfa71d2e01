package sollenor.agent.network.review.life;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.mail.Address;
import jakarta.mail.FetchProfile;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.search.FlagTerm;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

@Slf4j
final class LifeSignalClients {
    private LifeSignalClients() {
    }

    static LifeSignalMonitorService.ServerProbeClient probe() {
        // Redirects are not followed, so a 3xx reports down with its code.
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(2))
                .followRedirects(HttpClient.Redirect.NEVER).build();
        ObjectMapper mapper = new ObjectMapper();
        return url -> {
            CompletableFuture<HttpResponse<String>> pending = null;
            try {
                HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(3))
                        .header("User-Agent", "SollenorAgent-ServerProbe/1.0").GET().build();
                pending = client.sendAsync(request, ignored -> boundedBody());
                // The 3 second get bounds the total wait, body included.
                HttpResponse<String> response = pending.get(3, TimeUnit.SECONDS);
                int code = response.statusCode();
                if (code != 200) return new LifeSignalMonitorService.ServerProbeClient.ProbeResult(false, code,
                        "HTTP " + code + " 状态异常");
                String body = response.body().strip();
                // Only a JSON body whose status is not UP (any case) fails. Plain text, or JSON
                // without status, passes. Unparsable JSON lands in the generic failure.
                if (body.startsWith("{")) {
                    JsonNode json = mapper.readTree(body);
                    if (json.has("status") && !"UP".equalsIgnoreCase(json.path("status").asText()))
                        return new LifeSignalMonitorService.ServerProbeClient.ProbeResult(false, code, "健康状态非 UP");
                }
                return new LifeSignalMonitorService.ServerProbeClient.ProbeResult(true, code, "HTTP 200");
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
                return new LifeSignalMonitorService.ServerProbeClient.ProbeResult(false, 0, "探测已中断");
            } catch (Exception e) {
                return new LifeSignalMonitorService.ServerProbeClient.ProbeResult(false, 0, "探测失败或超时");
            } finally {
                // Cancels the future still pending after a timeout or error.
                if (pending != null && !pending.isDone()) pending.cancel(true);
            }
        };
    }
    /** 读取响应体，超过 32 KiB 时取消订阅并报错。 */
    private static HttpResponse.BodySubscriber<String> boundedBody() {
        HttpResponse.BodySubscriber<String> downstream = HttpResponse.BodySubscribers.ofString(StandardCharsets.UTF_8);
        return new HttpResponse.BodySubscriber<>() {
            private Flow.Subscription subscription; private long bytes;
            @Override public CompletionStage<String> getBody() { return downstream.getBody(); }
            @Override public void onSubscribe(Flow.Subscription value) { subscription = value; downstream.onSubscribe(value); }
            @Override public void onNext(List<ByteBuffer> buffers) {
                // Example: chunks of 20 KiB then 15 KiB total 35 KiB, over 32768 bytes. The second
                // chunk is dropped and the body fails, which the probe reports as failed.
                bytes += buffers.stream().mapToLong(Buffer::remaining).sum();
                if (bytes > 32L * 1024L) { subscription.cancel(); downstream.onError(new IOException("健康检查响应过大")); }
                else downstream.onNext(buffers);
            }
            @Override public void onError(Throwable error) { downstream.onError(error); }
            @Override public void onComplete() { downstream.onComplete(); }
        };
    }
    static LifeSignalMonitorService.MailInboxClient mail() {
        return (host, port, username, password, offset) -> {
            // Port 993 uses implicit TLS. Any other port is plain IMAP with STARTTLS required, so
            // a server without STARTTLS fails to connect.
            String protocol = port == 993 ? "imaps" : "imap";
            Properties props = new Properties();
            String prefix = "mail." + protocol + ".";
            props.put(prefix + "connectiontimeout", "5000"); props.put(prefix + "timeout", "5000");
            // The host name is checked against the server certificate. Each timeout is 5000 ms.
            props.put(prefix + "writetimeout", "5000"); props.put(prefix + "ssl.checkserveridentity", "true");
            if (port == 993) props.put(prefix + "ssl.enable", "true");
            else { props.put(prefix + "starttls.enable", "true"); props.put(prefix + "starttls.required", "true"); }
            Store store = null; Folder inbox = null;
            try {
                store = Session.getInstance(props).getStore(protocol);
                store.connect(host, port, username, password);
                // Opened read-only, so the scan cannot change flags such as SEEN.
                inbox = store.getFolder("INBOX"); inbox.open(Folder.READ_ONLY);
                return readPage(inbox, offset);
            } catch (Exception e) {
                // The message names no host or user, and the cause is attached.
                throw new IllegalStateException("邮箱连接或读取失败，请检查连接与授权码", e);
            } finally {
                // Close failures are only logged, so they never replace the returned page or the
                // thrown error.
                if (inbox != null && inbox.isOpen()) try { inbox.close(false); } catch (MessagingException e) { log.warn("关闭只读邮箱失败：{}", e.getClass().getSimpleName()); }
                if (store != null && store.isConnected()) try { store.close(); } catch (MessagingException e) { log.warn("关闭邮箱连接失败：{}", e.getClass().getSimpleName()); }
            }
        };
    }
    /** 从最新的未读邮件往前翻页，每页最多 20 封；offset 为已读过的未读邮件数。 */
    static LifeSignalMonitorService.MailInboxClient.InboxPage readPage(Folder inbox, int offset)
            throws MessagingException {
        Message[] unread = inbox.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false));
        // Offset is clamped to 0..unread. With 45 unread, offset 0 gives messages 25-44 and next
        // offset 20. Offset 20 gives 5-24 and 40. Offset 40 gives 0-4 and 0, meaning the oldest
        // was reached.
        int end = unread.length - Math.min(Math.max(offset, 0), unread.length);
        // An offset at or past the end wraps back to the newest page. An empty inbox yields an
        // empty page and 0.
        if (end == 0) end = unread.length;
        int start = Math.max(0, end - 20);
        Message[] page = Arrays.copyOfRange(unread, start, end);
        FetchProfile profile = new FetchProfile();
        profile.add(FetchProfile.Item.ENVELOPE);
        profile.add("Message-ID");
        // Prefetches envelope and Message-ID for the whole page in one call.
        inbox.fetch(page, profile);
        ArrayList<LifeSignalMonitorService.MailInboxClient.InboxMessageSummary> result = new ArrayList<>();
        // Walks backwards so the newest unread comes first.
        for (int i = page.length - 1; i >= 0; i--) {
            Message message = page[i];
            String[] ids = message.getHeader("Message-ID");
            Address[] senders = message.getFrom();
            Date received = message.getReceivedDate();
            // A missing Message-ID or sender becomes empty, and a missing received date becomes
            // EPOCH. The subject may stay null.
            result.add(new LifeSignalMonitorService.MailInboxClient.InboxMessageSummary(
                    ids == null || ids.length == 0 ? "" : ids[0],
                    senders == null || senders.length == 0 ? "" : senders[0] instanceof jakarta.mail.internet.InternetAddress address ? address.toUnicodeString() : senders[0].toString(),
                    message.getSubject(), received == null ? Instant.EPOCH : received.toInstant()));
        }
        return new LifeSignalMonitorService.MailInboxClient.InboxPage(List.copyOf(result),
                start == 0 ? 0 : unread.length - start);
    }
}
