package sollenor.agent.network.review.life;

import sollenor.agent.network.daily.service.ExpenseAnalyticsService;
import sollenor.agent.network.dailycontext.dto.DailyContextDtos;
import sollenor.agent.network.dailycontext.service.DailyContextService;
import sollenor.agent.network.review.service.ReviewPolicy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class LifeSignalMonitorService {
    private static final List<String> ADVERSE_WEATHER_KEYWORDS = List.of(
            "雨", "雪", "雷", "雹", "雾", "霾", "沙", "尘", "暴", "台风", "大风");
    private static final double ADVERSE_WIND_SPEED_MS = 10.8;
    private static final double SIGNIFICANT_TEMP_DELTA_C = 8.0;
    private static final int MIN_PRIOR_EXPENSE_DAYS = 3;
    private static final BigDecimal EXPENSE_SPIKE_MULTIPLIER = BigDecimal.valueOf(2);
    private static final BigDecimal MIN_EXPENSE_ALERT_AMOUNT = new BigDecimal("200.00");
    private static final Duration WEATHER_CHECK_INTERVAL = Duration.ofSeconds(60);

    private final LifeReviewRepository repository;
    private final LifeDeliveryService deliveries;
    private final DailyContextService dailyContext;
    private final ExpenseAnalyticsService expenseAnalytics;
    private final ServerProbeClient probeClient;
    private final MailInboxClient mailClient;
    /**
     * Weather throttle times are kept per owner in memory only.
     */
    private final ConcurrentMap<String, Instant> lastWeatherChecks = new ConcurrentHashMap<>();

    public LifeSignalMonitorService(
            LifeReviewRepository repository,
            LifeDeliveryService deliveries,
            DailyContextService dailyContext,
            ExpenseAnalyticsService expenseAnalytics) {
        this(repository, deliveries, dailyContext, expenseAnalytics, defaultProbeClient(), defaultMailClient());
    }

    /**
     * When the daily context or expense service is absent, the matching check skips. Missing probe
     * or mail clients fall back to the default clients.
     */
    @Autowired
    public LifeSignalMonitorService(
            LifeReviewRepository repository,
            LifeDeliveryService deliveries,
            @Autowired(required = false) DailyContextService dailyContext,
            @Autowired(required = false) ExpenseAnalyticsService expenseAnalytics,
            @Autowired(required = false) ServerProbeClient probeClient,
            @Autowired(required = false) MailInboxClient mailClient) {
        this.repository = repository;
        this.deliveries = deliveries;
        this.dailyContext = dailyContext;
        this.expenseAnalytics = expenseAnalytics;
        this.probeClient = probeClient != null ? probeClient : defaultProbeClient();
        this.mailClient = mailClient != null ? mailClient : defaultMailClient();
    }

    /**
     * Each check runs in its own try block, so a runtime failure in one is logged by class name
     * only and does not stop the rest.
     */
    public void checkSignals(LifeReviewModels.Settings settings, ZonedDateTime local, Instant now) {
        if (settings == null || !settings.proactive() || !settings.feishu()) {
            return;
        }
        try { checkWeather(settings, local, now); } catch (RuntimeException e) {
            log.warn("天气变化监测降级跳过：{}", e.getClass().getSimpleName());
        }
        try { checkExpense(settings, local, now); } catch (RuntimeException e) {
            log.warn("支出变化监测降级跳过：{}", e.getClass().getSimpleName());
        }
        try { checkServer(settings, local, now); } catch (RuntimeException e) {
            log.warn("服务器状态监测降级跳过：{}", e.getClass().getSimpleName());
        }
        try { checkMail(settings, local, now); } catch (RuntimeException e) {
            log.warn("重要邮件监测降级跳过：{}", e.getClass().getSimpleName());
        }
    }

    private void checkWeather(LifeReviewModels.Settings settings, ZonedDateTime local, Instant now) {
        if (!settings.weatherSignalEnabled() || dailyContext == null) {
            return;
        }
        int hour = local.getHour();
        if (hour < 8 || hour >= 22) {
            return;
        }
        Instant lastChecked = lastWeatherChecks.get(settings.owner());
        // The throttle applies only when now is at or after the last check and less than 60
        // seconds past it. If the clock moves backwards, now falls before the stored instant and
        // the check runs at once.
        if (lastChecked != null && !now.isBefore(lastChecked) && now.isBefore(lastChecked.plus(WEATHER_CHECK_INTERVAL))) {
            return;
        }
        // The slot is claimed before the summary is fetched, so a failed or empty fetch still
        // holds off the next attempt for the full interval.
        lastWeatherChecks.put(settings.owner(), now);
        LocalDate today = local.toLocalDate();
        DailyContextDtos.SummaryResponse summary = dailyContext.getSummary(today, true, false);
        if (summary == null || summary.weather() == null) {
            return;
        }
        DailyContextDtos.WeatherResponse weather = summary.weather();
        String location = weather.locationName() != null && !weather.locationName().isBlank() ? weather.locationName().strip() : "当前地点";
        String condition = weather.condition() != null && !weather.condition().isBlank()
                ? weather.condition().strip() : "未知";
        boolean adverse = isAdverseWeather(condition, weather.windSpeed());
        String source = ReviewPolicy.fingerprint(location);
        // State saved under a different location fingerprint is ignored, so a change of location
        // is handled as a first observation.
        Optional<LifeReviewModels.SignalState> prevOpt = repository.signalState(settings.owner(), "WEATHER")
                .filter(previous -> source.equals(previous.sourceFingerprint()));
        if (prevOpt.isEmpty()) {
            if (adverse) {
                String eventKey = "weather:" + UUID.randomUUID();
                repository.saveSignalState(settings, new LifeReviewModels.SignalState(
                        settings.owner(), "WEATHER",
                        formatWeatherBaseline(today, condition, weather.temperature()),
                        eventKey, now, source));
                String text = "【天气变化提醒】" + location + "当前天气为" + condition
                        + "（" + formatTemp(weather.temperature()) + "°C，体感 " + formatTemp(weather.feelsLike())
                        + "°C），外出请留意天气变化。";
                deliveries.sendNudge(settings, "WEATHER_ALERT", eventKey, text);
            } else {
                repository.saveSignalState(settings, new LifeReviewModels.SignalState(
                        settings.owner(), "WEATHER",
                        formatWeatherBaseline(today, condition, weather.temperature()),
                        "", now, source));
            }
            return;
        }
        LifeReviewModels.SignalState prev = prevOpt.get();
        ParsedWeatherBaseline parsed = parseWeatherBaseline(prev.baselineValue());
        String prevActiveKey = prev.activeEventKey() == null ? "" : prev.activeEventKey();
        if (adverse) {
            // The event key is reused only while the adverse condition text stays the same. A
            // change such as one kind of rain to another gets a new key, and the check below then sends a
            // fresh alert.
            String eventKey = prevActiveKey.isBlank() || !condition.equals(parsed.condition())
                    ? "weather:" + UUID.randomUUID() : prevActiveKey;
            repository.saveSignalState(settings, new LifeReviewModels.SignalState(
                    settings.owner(), "WEATHER",
                    formatWeatherBaseline(today, condition, weather.temperature()),
                    eventKey, now, source));
            if (!eventKey.equals(prevActiveKey)) {
                String text = "【天气变化提醒】" + location + "当前转为" + condition
                        + "（" + formatTemp(weather.temperature()) + "°C，体感 " + formatTemp(weather.feelsLike())
                        + "°C），外出请留意天气变化。";
                deliveries.sendNudge(settings, "WEATHER_ALERT", eventKey, text);
            }
            return;
        }
        // Recovery fires only when the weather is no longer adverse and an event was active. Its
        // key is derived from that event's key, so each event has exactly one recovery key.
        if (!prevActiveKey.isBlank()) {
            String recoveryKey = "recovery:" + prevActiveKey;
            repository.saveSignalState(settings, new LifeReviewModels.SignalState(
                    settings.owner(), "WEATHER",
                    formatWeatherBaseline(today, condition, weather.temperature()),
                    "", now, source));
            String text = "【天气恢复提醒】" + location + "天气已转为" + condition
                    + "（当前 " + formatTemp(weather.temperature()) + "°C），先前提醒的天气状况已缓解。";
            deliveries.sendNudge(settings, "WEATHER_RECOVERY", recoveryKey, text);
            return;
        }
        // This branch is reached only with no active adverse event and a parseable baseline
        // temperature. For example, a baseline of 12 and a reading of 21 give a delta of 9, which
        // is at least 8, so a warming alert is sent and 21 becomes the new baseline.
        if (parsed.temperature() != null
                && Math.abs(weather.temperature() - parsed.temperature()) >= SIGNIFICANT_TEMP_DELTA_C) {
            boolean up = weather.temperature() > parsed.temperature();
            String dir = up ? "升温" : "降温";
            // The key is the same for a given location, day and direction. A second warming jump
            // on the same day therefore reuses the first key.
            String deltaKey = "weather-delta:" + source + ":" + today + ":" + (up ? "up" : "down");
            double diff = Math.abs(weather.temperature() - parsed.temperature());
            repository.saveSignalState(settings, new LifeReviewModels.SignalState(
                    settings.owner(), "WEATHER",
                    formatWeatherBaseline(today, condition, weather.temperature()),
                    "", now, source));
            String text = "【天气变化提醒】" + location + "较前次观测明显" + dir + " " + formatTemp(diff)
                    + "°C（当前" + condition + " " + formatTemp(weather.temperature()) + "°C，体感 "
                    + formatTemp(weather.feelsLike()) + "°C），注意适时增减衣物。";
            deliveries.sendNudge(settings, "WEATHER_ALERT", deltaKey, text);
            return;
        }
        // With no event and no large jump, the baseline is rewritten only when the day changes.
        // Gradual drift within a day is therefore measured against the stored reading, not the
        // previous tick. For example, readings of 12, 15, 18 and 20 trigger at 20, because 20 - 12
        // = 8.
        if (!today.toString().equals(parsed.date())) {
            repository.saveSignalState(settings, new LifeReviewModels.SignalState(
                    settings.owner(), "WEATHER",
                    formatWeatherBaseline(today, condition, weather.temperature()),
                    "", now, source));
        }
    }

    private void checkExpense(LifeReviewModels.Settings settings, ZonedDateTime local, Instant now) {
        if (!settings.expenseSignalEnabled() || expenseAnalytics == null) {
            return;
        }
        String source = "expense";
        // The start hour comes from the habit only while it is active and not expired; otherwise
        // it is 12. Checks stop at 23:30, and 23:30 itself is excluded.
        int minHour = repository.habit(settings.owner())
                .filter(h -> h.active() && now.isBefore(h.expiresAt()))
                .map(LifeReviewModels.Habit::availableHour)
                .orElse(12);
        if (local.getHour() < minHour || !local.toLocalTime().isBefore(LocalTime.of(23, 30))) {
            return;
        }
        LocalDate today = local.toLocalDate();
        List<ExpenseAnalyticsService.ExpenseEntry> entries = expenseAnalytics.reportExpenses(
                settings.owner(), today.minusDays(28), today);
        if (entries == null || entries.isEmpty()) {
            return;
        }
        // A TreeMap processes currencies in sorted order, so a run that sends several alerts
        // always sends them in the same order.
        java.util.Map<String, List<ExpenseAnalyticsService.ExpenseEntry>> byCurrency = new TreeMap<>();
        for (ExpenseAnalyticsService.ExpenseEntry entry : entries) {
            // Null, zero and negative amounts are dropped before grouping, so they affect neither
            // the baseline nor today's total.
            if (entry.amount() == null || entry.amount().compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            String currency = entry.currency() != null && !entry.currency().isBlank()
                    ? entry.currency().strip() : "CNY";
            byCurrency.computeIfAbsent(currency, k -> new ArrayList<>()).add(entry);
        }
        for (java.util.Map.Entry<String, List<ExpenseAnalyticsService.ExpenseEntry>> item : byCurrency.entrySet()) {
            String currency = item.getKey();
            List<ExpenseAnalyticsService.ExpenseEntry> prior = new ArrayList<>();
            List<ExpenseAnalyticsService.ExpenseEntry> todayEntries = new ArrayList<>();
            for (ExpenseAnalyticsService.ExpenseEntry entry : item.getValue()) {
                // Entries with a null date or a date after today are counted in neither list.
                if (today.equals(entry.date())) {
                    todayEntries.add(entry);
                } else if (entry.date() != null && entry.date().isBefore(today)) {
                    prior.add(entry);
                }
            }
            if (todayEntries.isEmpty() || prior.isEmpty()) {
                continue;
            }
            // The average is taken over distinct prior days that had positive spending, not over
            // the 28 calendar days. For example, 900.00 over 3 active days gives an average of
            // 300.00 and a threshold of max(600.00, 200.00) = 600.00. An average of 50.00 gives a
            // threshold of 200.00, because of the floor.
            long activePriorDays = prior.stream().map(ExpenseAnalyticsService.ExpenseEntry::date)
                    .distinct().count();
            if (activePriorDays < MIN_PRIOR_EXPENSE_DAYS) {
                continue;
            }    
            BigDecimal priorTotal = prior.stream().map(ExpenseAnalyticsService.ExpenseEntry::amount)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal dailyAvg = priorTotal.divide(BigDecimal.valueOf(activePriorDays),
                    2, RoundingMode.HALF_UP);
            BigDecimal todayTotal = todayEntries.stream().map(ExpenseAnalyticsService.ExpenseEntry::amount)
                    .reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, RoundingMode.HALF_UP);
            BigDecimal threshold = dailyAvg.multiply(EXPENSE_SPIKE_MULTIPLIER).max(MIN_EXPENSE_ALERT_AMOUNT);
            if (todayTotal.compareTo(threshold) < 0) {
                continue;
            }    
            String topCategory = resolveTopCategory(todayEntries);
            // The key is fixed per day and currency, so every run on the same day produces the
            // same key for that currency.
            String dedupKey = "expense:" + today + ":" + currency;
            String text = "【支出变化提醒】今日（" + today + "）已记录 " + currency + " 支出 "
                    + todayTotal.toPlainString() + "（主要分类：" + topCategory
                    + "），高于近 28 天活跃日均基线（" + dailyAvg.toPlainString() + "），顺手帮你留个记录参考。";
            repository.saveSignalState(settings, new LifeReviewModels.SignalState(
                    settings.owner(), "EXPENSE",
                    today + "|" + currency + "|" + todayTotal.toPlainString(),
                    dedupKey, now, source));
            deliveries.sendNudge(settings, "EXPENSE_ALERT", dedupKey, text);
        }
    }


    private void checkServer(LifeReviewModels.Settings settings, ZonedDateTime local, Instant now) {
        if (!settings.serverSignalEnabled() || probeClient == null) {
            return;
        }
        // Changing either the probe URL or the probe name changes the fingerprint, and the
        // previous state is then ignored.
        String source = ReviewPolicy.fingerprint(settings.serverProbeUrl() + "\n" + settings.serverProbeName());
        Optional<LifeReviewModels.SignalState> prevOpt = repository.signalState(settings.owner(), "SERVER")
                .filter(previous -> source.equals(previous.sourceFingerprint()));
        if (prevOpt.isPresent()) {
            Instant lastObserved = prevOpt.get().observedAt();
            if (now.isBefore(lastObserved.plus(Duration.ofSeconds(30)))) {
                return;
            }
        }
        ServerProbeClient.ProbeResult result;
        try {
            result = probeClient.probe(settings.serverProbeUrl());
        } catch (Exception e) {
            result = new ServerProbeClient.ProbeResult(false, 0, "探测请求失败：" + e.getClass().getSimpleName());
        }
        String name = settings.serverProbeName();    
        if (result.up()) {
            if (prevOpt.isPresent() && !prevOpt.get().activeEventKey().isBlank()) {
                String activeKey = prevOpt.get().activeEventKey();
                String recoveryKey = "recovery:" + activeKey;
                repository.saveSignalState(settings, new LifeReviewModels.SignalState(
                        settings.owner(), "SERVER", "OK|" + result.statusCode(), "", now, source));
                String text = "【服务器恢复提醒】" + name + "健康检查已恢复正常（" + result.message() + "），探针服务已重新就绪。";
                deliveries.sendNudge(settings, "SERVER_RECOVERY", recoveryKey, text);
            } else {
                repository.saveSignalState(settings, new LifeReviewModels.SignalState(
                        settings.owner(), "SERVER", "OK|" + result.statusCode(), "", now, source));
            }
            return;
        }
        // A new key is used only when a failure starts. While a failure continues, the earlier key
        // is kept, so no repeat alert is sent.
        String eventKey = "server:" + UUID.randomUUID();
        if (prevOpt.isEmpty() || prevOpt.get().activeEventKey().isBlank()) {
            repository.saveSignalState(settings, new LifeReviewModels.SignalState(
                    settings.owner(), "SERVER", "FAIL|" + result.statusCode() + "|" + result.message(),
                    eventKey, now, source));
            String text = "【服务器状态提醒】" + name + "健康检查检测到异常（" + result.message() + "），请留意服务可用性。";
            deliveries.sendNudge(settings, "SERVER_ALERT", eventKey, text);
        } else {
            repository.saveSignalState(settings, new LifeReviewModels.SignalState(
                    settings.owner(), "SERVER", "FAIL|" + result.statusCode() + "|" + result.message(),
                    prevOpt.get().activeEventKey(), now, source));
        }
    }

    private void checkMail(LifeReviewModels.Settings settings, ZonedDateTime local, Instant now) {
        if (!settings.mailSignalEnabled() || mailClient == null) {
            return;
        }
        String source = ReviewPolicy.fingerprint(LifeMailCredentials.identity(settings));
        Optional<LifeReviewModels.SignalState> prevOpt = repository.signalState(settings.owner(), "MAIL")
                .filter(previous -> source.equals(previous.sourceFingerprint()));
        if (prevOpt.isPresent()) {
            Instant lastObserved = prevOpt.get().observedAt();
            if (now.isBefore(lastObserved.plus(Duration.ofSeconds(60)))) {
                return;
            }
        }
        // The offset is the second field of the previous baseline. A failed fetch stores
        // "FAIL|offset", so the same offset is retried. An empty page stores 0, so the next poll
        // starts from the beginning.
        int offset = prevOpt.map(LifeSignalMonitorService::mailOffset).orElse(0);
        MailInboxClient.InboxPage page;
        try {
            page = mailClient.fetchUnreadMessages(settings.imapHost(), settings.imapPort(),
                    settings.imapUsername(), settings.imapPassword(), offset);
        } catch (Exception e) {
            log.warn("获取 IMAP 未读邮件失败: {}", e.getClass().getSimpleName());
            repository.saveSignalState(settings, new LifeReviewModels.SignalState(
                    settings.owner(), "MAIL", "FAIL|" + offset, "", now, source));
            return;
        }
        List<MailInboxClient.InboxMessageSummary> messages = page == null
                ? List.of() : page.messages();
        if (messages.isEmpty()) {
            repository.saveSignalState(settings, new LifeReviewModels.SignalState(
                    settings.owner(), "MAIL", "OK|0|EMPTY", "", now, source));
            return;
        }
        int triggeredCount = 0;
        for (MailInboxClient.InboxMessageSummary msg : messages) {
            if (!isMailMatching(msg.from(), msg.subject(), settings.mailSenderWhitelist(), settings.mailSubjectKeywords())) {
                continue;
            }
            // Without a message id, the key falls back to sender, subject and received time in
            // milliseconds, or 0 if the time is absent.
            String rawId = msg.messageId() != null && !msg.messageId().isBlank()
                    ? msg.messageId() : msg.from() + ":" + msg.subject() + ":"
                    + (msg.receivedAt() != null ? msg.receivedAt().toEpochMilli() : 0L);
            // The mailbox fingerprint is part of the key, so the same message id seen under
            // another mailbox identity produces a different key.
            String dedupKey = "mail:" + ReviewPolicy.fingerprint(source + "\n" + rawId);
            String sender = cleanSender(msg.from());
            String subject = msg.subject() != null && !msg.subject().isBlank() ? msg.subject().strip() : "(无主题)";
            // Subjects are capped at 60 characters: 57 characters plus "...".
            if (subject.length() > 60) {
                subject = subject.substring(0, 57) + "...";
            }
            String text = "【重要邮件提醒】检测到来自「" + sender + "」的重要邮件：《" + subject + "》，请留意查收。";
            // skip mails already alerted under the older hash-based dedup key
            Optional<LifeReviewModels.Nudge> legacy = repository.findNudge(settings.owner(), "MAIL_ALERT",
                    "mail:" + Integer.toHexString(rawId.hashCode()));
            // A legacy nudge suppresses this alert only if its text is identical and its state is
            // not CANCELLED.
            if (legacy.filter(n -> n.text().equals(text) && !n.state().equals("CANCELLED")).isPresent()) {
                continue;
            }
            deliveries.sendNudge(settings, "MAIL_ALERT", dedupKey, text);
            triggeredCount++;
        }
        // nextOffset from this page becomes the starting offset of the next poll.
        repository.saveSignalState(settings, new LifeReviewModels.SignalState(
                settings.owner(), "MAIL", "OK|" + page.nextOffset() + "|COUNT="
                        + messages.size() + "|ALERTED=" + triggeredCount, "", now, source));
    }


    /**
     * With no whitelist and no keywords, every unread message matches. Otherwise either a sender
     * match or a subject match is enough. Lists accept both ASCII and full-width commas.
     */
    private static boolean isMailMatching(String from, String subject, String whitelistStr, String keywordsStr) {
        boolean hasWhitelist = whitelistStr != null && !whitelistStr.isBlank();
        boolean hasKeywords = keywordsStr != null && !keywordsStr.isBlank();
        if (!hasWhitelist && !hasKeywords) {
            return true;
        }
        String lowerFrom = "";
        try {
            jakarta.mail.internet.InternetAddress[] addresses = jakarta.mail.internet.InternetAddress.parse(from == null ? "" : from, true);
            // Only a sender that parses strictly to exactly one address can match the whitelist.
            // Otherwise the sender stays empty, and empty whitelist entries are skipped, so it
            // never matches.
            if (addresses.length == 1) {
                lowerFrom = addresses[0].getAddress().toLowerCase(java.util.Locale.ROOT);
            }
        } catch (jakarta.mail.internet.AddressException invalid) {
            log.debug("邮件发件人地址格式无效，按非白名单处理");
        }
        String lowerSubject = subject == null ? "" : subject.toLowerCase(java.util.Locale.ROOT);
        if (hasWhitelist) {
            String[] senders = whitelistStr.split("[,，]");
            for (String s : senders) {
                String trimmed = s.strip().toLowerCase(java.util.Locale.ROOT);
                if (!trimmed.isEmpty() && lowerFrom.equals(trimmed)) {
                    return true;
                }
            }
        }
        if (hasKeywords) {
            String[] keywords = keywordsStr.split("[,，]");
            for (String kw : keywords) {
                String trimmed = kw.strip().toLowerCase(java.util.Locale.ROOT);
                // Keyword matching is a case-insensitive substring test on the subject, while the
                // sender must equal a whitelist entry exactly.
                if (!trimmed.isEmpty() && lowerSubject.contains(trimmed)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String cleanSender(String from) {
        if (from == null || from.isBlank()) {
            return "未知发件人";
        }
        String trimmed = from.strip();
        int angleStart = trimmed.indexOf('<');
        // The display name is used only when text appears before '<'. A bare "<addr>" is returned
        // whole.
        if (angleStart > 0) {
            String name = trimmed.substring(0, angleStart).strip();
            name = name.replaceAll("^[\"']+|[\"']+$", "").strip();
            if (!name.isBlank()) {
                return name;
            }
        }
        return trimmed;
    }

    @FunctionalInterface
    public interface MailInboxClient {
        InboxPage fetchUnreadMessages(String host, int port, String username, String password, int offset);

        record InboxPage(java.util.List<InboxMessageSummary> messages, int nextOffset) {}
        record InboxMessageSummary(String messageId, String from, String subject, java.time.Instant receivedAt) {}
    }

    static MailInboxClient defaultMailClient() {
        return LifeSignalClients.mail();
    }

    @FunctionalInterface
    public interface ServerProbeClient {
        ProbeResult probe(String url);

        record ProbeResult(boolean up, int statusCode, String message) {}
    }

    static ServerProbeClient defaultProbeClient() {
        return LifeSignalClients.probe();
    }

    private static int mailOffset(LifeReviewModels.SignalState state) {
        try {
            String[] parts = state.baselineValue().split("\\|", 3);
            // A negative stored offset is clamped to 0, and one that fails to parse also gives 0.
            return parts.length > 1 ? Math.max(0, Integer.parseInt(parts[1])) : 0;
        } catch (NumberFormatException invalid) {
            return 0;
        }
    }

    private static String resolveTopCategory(List<ExpenseAnalyticsService.ExpenseEntry> entries) {
        java.util.Map<String, BigDecimal> sums = new java.util.LinkedHashMap<>();
        for (ExpenseAnalyticsService.ExpenseEntry entry : entries) {
            String cat = entry.category() != null && !entry.category().isBlank() ? entry.category().strip() : "日常支出";
            sums.merge(cat, entry.amount(), BigDecimal::add);
        }
        // When two categories have equal totals, the one seen first in today's entries is kept.
        return sums.entrySet().stream()
                .max(java.util.Map.Entry.comparingByValue())
                .map(java.util.Map.Entry::getKey)
                .orElse("日常支出");
    }

    /**
     * Wind at or above 10.8 counts as adverse whatever the condition. Otherwise, any keyword
     * appearing inside the condition text is enough.
     */
    private static boolean isAdverseWeather(String condition, double windSpeed) {
        if (windSpeed >= ADVERSE_WIND_SPEED_MS) {
            return true;
        }
        return ADVERSE_WEATHER_KEYWORDS.stream().anyMatch(condition::contains);
    }

    private static String formatWeatherBaseline(LocalDate date, String condition, double temperature) {
        return date + "|" + condition + "|" + formatTemp(temperature);
    }

    private static ParsedWeatherBaseline parseWeatherBaseline(String raw) {
        if (raw == null || raw.isBlank()) {
            return new ParsedWeatherBaseline("", "", null);
        }
        // Baselines use the form date|condition|temperature. With fewer than three fields, the
        // whole string is treated as the condition. A temperature that fails to parse becomes
        // null, which turns off the delta check.
        String[] parts = raw.split("\\|", 3);
        if (parts.length < 3) {
            return new ParsedWeatherBaseline("", raw, null);
        }
        Double temp = null;
        try {
            temp = Double.parseDouble(parts[2]);
        } catch (NumberFormatException ignored) {
            // temp remains null
        }
        return new ParsedWeatherBaseline(parts[0], parts[1], temp);
    }


    /**
     * Values within 0.05 of a whole number print without decimals. For example, 20.97 prints as
     * "21", while 21.06 prints as "21.1".
     */
    private static String formatTemp(double value) {
        if (Math.abs(value - Math.rint(value)) < 0.05) {
            return Long.toString(Math.round(value));
        }
        return String.format(Locale.ROOT, "%.1f", value);
    }
    private record ParsedWeatherBaseline(String date, String condition, Double temperature) {}
}
