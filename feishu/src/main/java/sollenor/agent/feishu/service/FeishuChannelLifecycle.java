/*
 * Keeps a Feishu websocket connection alive as a Spring SmartLifecycle, on a virtual worker
 * thread. start loads the config, checks the reset barrier and readiness, bumps a generation
 * counter and launches connectLoop. The loop builds the API client, opens the chat service, then
 * repeatedly creates a channel, registers handlers, connects and idles, retrying failed attempts
 * with doubling backoff. Every loop check and callback compares the running flag and generation
 * with the value captured at start, so work from an earlier start stops once stop increments the
 * generation. stop interrupts the worker, closes the chat service and disconnects the current
 * channel.
 */
package sollenor.agent.feishu.service;

import sollenor.agent.agents.reset.ResetBarrier;
import sollenor.agent.feishu.config.FeishuConfigData;
import sollenor.agent.feishu.config.FeishuProperties;

import com.lark.oapi.Client;
import com.lark.oapi.channel.LarkChannel;
import com.lark.oapi.channel.LarkChannelFactory;
import com.lark.oapi.channel.config.LarkChannelOptions;
import com.lark.oapi.channel.model.ChannelErrorEvent;
import com.lark.oapi.channel.model.NormalizedMessage;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class FeishuChannelLifecycle implements SmartLifecycle {

    private final FeishuProperties properties;
    private final FeishuChatService chat;
    private final Function<FeishuConfigData, LarkChannel> factory;
    private final long connectTimeoutMillis;
    /**
     * The channel currently published by the worker. Message callbacks compare against it to
     * ignore events from replaced channels.
     */
    private volatile LarkChannel channel;
    private volatile boolean running;
    /**
     * Incremented by both start and stop. A loop is active only while this still equals the value
     * it captured.
     */
    private volatile long generation;
    private Thread worker;
    /**
     * Stays null when the class is built outside Spring, which is why start checks it for null.
     */
    @Autowired
    private ResetBarrier resetBarrier;

    @Autowired
    public FeishuChannelLifecycle(FeishuProperties properties, FeishuChatService chat) {
        this(properties, chat, FeishuChannelLifecycle::buildChannel, 30_000);
    }

    FeishuChannelLifecycle(FeishuProperties properties, FeishuChatService chat,
                           Function<FeishuConfigData, LarkChannel> factory, long connectTimeoutMillis) {
        this.properties = properties;
        this.chat = chat;
        this.factory = factory;
        this.connectTimeoutMillis = connectTimeoutMillis;
    }

    @Override
    public synchronized void start() {
        if (resetBarrier != null && resetBarrier.blocked()) {
            return;
        }
        // A worker still finishing after a stop prevents a second loop from starting.
        if (running || worker != null && worker.isAlive()) {
            return;
        }
        // The config is read once per start, so later changes take effect only on the next start.
        FeishuConfigData config = properties.load();
        if (!config.isReady()) {
            log.info("飞书渠道未启用：需要 enabled、App ID、App Secret 以及唯一的本人 allowedSenderIds；修改后重启。");
            return;
        }
        if (resetBarrier != null) {
            resetBarrier.markRuntimeUsed();
        }
        running = true;
        long currentGeneration = ++generation;
        worker = Thread.ofVirtual()
                .name("feishu-connect")
                .unstarted(() -> connectLoop(config, currentGeneration));
        worker.start();
    }

    private void connectLoop(FeishuConfigData config, long currentGeneration) {
        try {
            if (!active(currentGeneration)) {
                return;
            }
            Client client = Client.newBuilder(config.appId(), config.appSecret())
                    .requestTimeout(15, TimeUnit.SECONDS)
                    .logReqAtDebug(false)
                    .openBaseUrl(properties.openBaseUrl())
                    .build();
            // The chat service is opened once per worker run and always closed in the outer
            // finally.
            chat.open(config, new LarkMessageSender(client), new LarkImageFetcher(client));
            long delayMillis = 1_000;
            while (active(currentGeneration)) {
                LarkChannel candidate = null;
                try {
                    candidate = factory.apply(config);
                    LarkChannel built = candidate;
                    // This block is mutually exclusive with stop's snapshot. Either stop has
                    // already changed the generation and the new channel is disconnected here, or
                    // the channel is published before stop reads it, so stop disconnects it.
                    synchronized (this) {
                        if (!active(currentGeneration)) {
                            disconnect(built);
                            return;
                        }
                        channel = built;
                    }
                    // Checking both the generation and the channel identity keeps a stale
                    // channel's messages from reaching the chat service.
                    built.on("message", message -> {
                        if (active(currentGeneration) && channel == built) {
                            chat.handle((NormalizedMessage) message);
                        }
                    });
                    built.on("error", event -> log.warn("飞书渠道事件异常：event={}", ((ChannelErrorEvent) event).getEventName()));
                    built.on("reconnecting", ignored -> log.warn("飞书连接正在重连"));
                    built.on("reconnected", ignored -> log.info("飞书连接已恢复"));
                    CompletableFuture<?> connection = built.connect();
                    // A connect that finishes after a stop or a replacement is disconnected at
                    // once.
                    connection.whenComplete((identity, error) -> {
                        if (!active(currentGeneration) || channel != built) {
                            disconnect(built);
                        }
                    });
                    // A timeout or a connect failure lands in the generic catch and leads to a
                    // retry.
                    connection.get(connectTimeoutMillis, TimeUnit.MILLISECONDS);
                    if (!active(currentGeneration)) {
                        return;
                    }
                    log.info("飞书连接已建立，已启用本人私聊白名单及非卡片文本回复");
                    // Once connected, the worker stays here until stop. Stop's interrupt wakes the
                    // sleep and ends the loop.
                    while (active(currentGeneration)) {
                        Thread.sleep(1_000);
                    }
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (Exception exception) {
                    log.warn("飞书建连失败，将退避重试：errorType={}", exception.getClass().getSimpleName());
                } finally {
                    // The channel is cleared only if it is still this attempt's channel.
                    // disconnect is a no-op when the factory threw and candidate is null.
                    if (channel == candidate) {
                        channel = null;
                    }
                    disconnect(candidate);
                }
                // The delay runs 1, 2, 4 up to 32 seconds, then stays capped at 60 seconds, and it
                // is never reset within one worker run.
                if (active(currentGeneration)) {
                    Thread.sleep(delayMillis);
                    delayMillis = Math.min(60_000, delayMillis * 2);
                }
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (Exception exception) {
            // Failures outside the retry loop, such as building the client or opening chat, end
            // the worker without retrying.
            log.error("飞书渠道初始化失败，保持停用：errorType={}", exception.getClass().getSimpleName());
        } finally {
            // running is cleared only if no newer start or stop has changed the generation.
            if (generation == currentGeneration) {
                running = false;
            }
            chat.close();
        }
    }

    /**
     * Creates a websocket channel that accepts direct messages only from the configured allowlist.
     * Chat queueing is off and text batching is set to zero delay and one message, so each message
     * is delivered on its own.
     */
    static LarkChannel buildChannel(FeishuConfigData config) {
        LarkChannelOptions.SafetyConfig safety = new LarkChannelOptions.SafetyConfig();
        safety.setChatQueueEnabled(false);
        safety.getBatchText().setDelayMs(0L);
        safety.getBatchText().setLongDelayMs(0L);
        safety.getBatchText().setMaxMessages(1);
        LarkChannelOptions.PolicyConfig policy = new LarkChannelOptions.PolicyConfig();
        policy.setDmMode("allowlist");
        policy.setDmAllowlist(config.allowedSenderIds());
        return LarkChannelFactory.createLarkChannel(LarkChannelOptions.newBuilder(config.appId(), config.appSecret())
                .transport("websocket")
                .safety(safety)
                .policy(policy)
                .includeRawEvent(false)
                .build());
    }

    private boolean active(long currentGeneration) {
        return running && generation == currentGeneration;
    }

    /**
     * Waits up to 5 seconds for the disconnect to complete. A failure is only logged, and an
     * interrupt is restored rather than thrown.
     */
    private static void disconnect(LarkChannel channel) {
        if (channel == null) {
            return;
        }
        try {
            channel.disconnect().get(5, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (Exception exception) {
            log.warn("飞书连接关闭未确认：errorType={}", exception.getClass().getSimpleName());
        }
    }

    @Override
    public void stop() {
        Thread currentWorker;
        LarkChannel currentChannel;
        // The fields are snapshotted under the lock, but the interrupt and the disconnect wait of
        // up to 5 seconds happen outside it, so start is not blocked meanwhile. chat.close is also
        // called by the worker's own finally.
        synchronized (this) {
            running = false;
            generation++;
            currentWorker = worker;
            currentChannel = channel;
            channel = null;
        }
        if (currentWorker != null) {
            currentWorker.interrupt();
        }
        chat.close();
        disconnect(currentChannel);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean isAutoStartup() {
        return true;
    }

    @Override
    public int getPhase() {
        // A phase near the maximum makes Spring start this bean after lower-phase beans and stop
        // it before them.
        return Integer.MAX_VALUE - 100;
    }
}
