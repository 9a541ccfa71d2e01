package sollenor.agent.network.review;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;

import sollenor.agent.agents.review.ReviewDraft;
import sollenor.agent.agents.review.ReviewDraftValidator;
import sollenor.agent.agents.review.ReviewGenerationRequest;
import sollenor.agent.agents.session.SessionCatalogService;
import sollenor.agent.agents.session.TranscriptService;
import sollenor.agent.agents.session.dto.TranscriptMessageDto;
import sollenor.agent.network.review.life.LifeCompanionCollector;
import sollenor.agent.network.review.life.LifeCompanionStore;
import sollenor.agent.network.review.life.LifeResetParticipant;
import sollenor.agent.network.review.service.ReviewResetParticipant;
import sollenor.agent.network.StandInConfig;
import sollenor.stubs.feishu.FeishuStandIn;
import sollenor.stubs.llm.LlmStandIn;

import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;

/** Report review and life review from the backend's start, against the LLM and Feishu stand-ins. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@SuppressWarnings("unchecked")
class ReviewJobsTest {

    /**
     * Fixed once in UTC. Every seeded row and every request in these tests uses the UTC timezone,
     * so the day the server computes matches this date.
     */
    static final LocalDate YESTERDAY = LocalDate.now(ZoneOffset.UTC).minusDays(1);

    @TempDir
    static Path root;
    static LlmStandIn llm;
    static FeishuStandIn feishu;

    @DynamicPropertySource
    static void start(DynamicPropertyRegistry registry) throws Exception {
        llm = LlmStandIn.start(0);
        feishu = FeishuStandIn.start(0, "cli_review", "secret");
        // The LarkChannel stub reads this property when an instance is created, so it has to be
        // set before the backend opens its channel.
        System.setProperty("lark.channel.domain", feishu.baseUrl());
        StandInConfig.write(root, llm.baseUrl(), false, "cli_review");
        registry.add("sollenor.storage.root", root::toString);
        registry.add("sollenor.feishu.open-base-url", feishu::baseUrl);
    }

    @AfterAll
    static void stop() {
        llm.close();
        feishu.close();
    }

    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    ReviewResetParticipant reviewReset;
    @Autowired
    LifeResetParticipant lifeReset;
    @Autowired
    LifeCompanionStore companionStore;
    /**
     * A spy keeps the real collector while letting the life test run a side effect before its
     * collect method.
     */
    @MockitoSpyBean
    LifeCompanionCollector companionCollector;
    @Autowired
    SessionCatalogService sessions;
    @Autowired
    TranscriptService transcripts;

    @Test
    void reportReviewSettingsFactsPreviewWorkerMemoryAndReset() throws Exception {
        // The study session runs from 12:00 to 13:30 yesterday, which is 90 minutes, or the
        // duration=5400 seconds checked at 198.
        jdbc.update("INSERT INTO daily_event(id,owner_id,kind,event_date,title,recurrence) VALUES('t1','local','todo',?,'周报','daily')",
                YESTERDAY.toString());
        jdbc.update("INSERT INTO study_session VALUES('s1','local','编程','家','Java',?,?)",
                YESTERDAY + "T12:00:00Z", YESTERDAY + "T13:30:00Z");
        String reviews = "/agent/reviews";
        // Settings use optimistic revisions: saving at revision 0 moves them to 1, which the grant
        // requests below must quote.
        call(HttpMethod.PUT, reviews + "/settings", Map.of("expectedRevision", 0, "enabled", true, "periods", List.of("DAILY_REPORT"),
                "domains", List.of("TODO", "STUDY", "FINANCE"), "historyDays", 30, "dailyLimit", 3, "providerId", "p1", "modelName", "stand-in"));
        // A grant naming an unknown policy version is refused with 400. Only report-review-v1 is
        // accepted, at 191.
        assertThat(status(HttpMethod.POST, reviews + "/grants", Map.of("expectedSettingsRevision", 1, "policyVersion", "v0", "confirmed", true)))
                .isEqualTo(400);
        call(HttpMethod.POST, reviews + "/grants", Map.of("expectedSettingsRevision", 1, "policyVersion", "report-review-v1", "confirmed", true));
        Map<String, Object> goal = call(HttpMethod.POST, reviews + "/goals", Map.of("expectedRevision", 0, "title", "每天学习",
                "constraintText", "晚上", "successCriterion", "五天", "state", "ACTIVE"));

        Map<String, Object> snapshot = call(HttpMethod.POST, reviews + "/facts/capture",
                Map.of("from", YESTERDAY.toString(), "to", YESTERDAY.toString(), "timezone", "UTC"));
        assertThat((List<Map<String, Object>>) snapshot.get("facts")).extracting(f -> f.get("metricKey") + "=" + f.get("value"))
                .contains("duration=5400", "occurrences=1");
        assertThat((Map<String, Object>) call(HttpMethod.GET, reviews + "/facts/" + snapshot.get("id"), null)).containsEntry("id", snapshot.get("id"));

        Map<String, Object> preview = Map.of("period", "DAILY_REPORT", "from", YESTERDAY.toString(), "to", YESTERDAY.toString(), "timezone", "UTC");
        // The same preview without confirmedPaidCall is refused with 400, so the paid model call
        // needs an explicit confirmation.
        assertThat(status(HttpMethod.POST, reviews + "/preview", preview)).isEqualTo(400);
        Map<String, Object> view = call(HttpMethod.POST, reviews + "/preview", with(preview, "confirmedPaidCall", true));
        assertThat(view).containsEntry("state", "SUCCEEDED").containsEntry("preview", true);
        assertThat((List<Map<String, Object>>) view.get("actions")).singleElement()
                .satisfies(action -> assertThat((List<String>) action.get("evidenceIds")).singleElement().asString().startsWith("ev-"));
        assertThat((Map<String, Object>) call(HttpMethod.GET, reviews + "/" + view.get("id"), null)).containsEntry("state", "SUCCEEDED");

        // A daily report task that asks for the review, due yesterday: its run waits for the review scheduled for
        // that day, which runs on the worker, keeps its advice as memory and fills the report mail.
        Map<String, Object> task = call(HttpMethod.POST, "/agent/automation/tasks", Map.of("title", "日报", "kind", "DAILY_REPORT",
                "timezone", "UTC", "time", "12:00", "todo", true, "study", true, "aiReview", true));
        // Moves the task's next run to yesterday 12:00 UTC, in epoch milliseconds, so the
        // scheduler finds it already due.
        jdbc.update("UPDATE automation_task SET next_run_at=? WHERE id=?", YESTERDAY.atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli(), task.get("id"));
        // Waits up to about 30 seconds for the run to reach the mail stage. The run first waits
        // for its review to finish on the worker.
        await(() -> "PENDING".equals(jdbc.queryForObject("SELECT MAX(email_status) FROM automation_run", String.class)));
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM automation_review_delivery WHERE state='FROZEN'", Integer.class)).isOne();
        assertThat(jdbc.queryForObject("SELECT content FROM automation_run", String.class)).startsWith("日报 · " + YESTERDAY).contains("AI 长期复盘");
        Map<String, Object> memory = call(HttpMethod.GET, reviews + "/memory", null);
        Map<String, Object> action = ((List<Map<String, Object>>) memory.get("actions")).getFirst();
        // The remembered action is tied to the goal created above, and its check date is tomorrow.
        assertThat(action).containsEntry("goalId", goal.get("id")).containsEntry("checkOn", LocalDate.now(ZoneOffset.UTC).plusDays(1).toString());
        Map<String, Object> feedback = Map.of("requestId", "request-1", "expectedRevision", 1, "decision", "DECLINED", "feedback", "不合适");
        assertThat(call(HttpMethod.POST, reviews + "/actions/" + action.get("id") + "/feedback", feedback)).containsEntry("state", "DECLINED");
        // Replaying the same request id returns revision 2 again rather than bumping it further.
        // The same id with a different decision is refused at 223.
        assertThat(call(HttpMethod.POST, reviews + "/actions/" + action.get("id") + "/feedback", feedback)).containsEntry("revision", 2);
        assertThat(status(HttpMethod.POST, reviews + "/actions/" + action.get("id") + "/feedback", with(feedback, "decision", "ACCEPTED")))
                .isEqualTo(400);
        // The observation id comes from the memory read at 217, before the feedback changed
        // anything.
        String observation = (String) ((List<Map<String, Object>>) memory.get("observations")).getFirst().get("id");
        assertThat(call(HttpMethod.POST, reviews + "/observations/" + observation + "/correction", Map.of("requestId", "request-2",
                "expectedRevision", 1, "decision", "REJECTED", "correction", "不对"))).containsEntry("state", "REJECTED");

        // The participant is cleaned directly rather than through the reset service. Afterwards
        // settings read as disabled and the job and fact tables are empty.
        reviewReset.clean("local");
        assertThat(call(HttpMethod.GET, reviews + "/settings", null)).containsEntry("enabled", false);
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM review_job", Integer.class)).isZero();
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM review_fact", Integer.class)).isZero();
    }

    @Test
    void lifeReviewGeneratedSentRepliedCompanionAndReset() throws Exception {
        jdbc.update("INSERT INTO record_entry VALUES('j1','local',?,'看完了并发那一章','2020-01-01T00:00:00Z')", YESTERDAY.toString());
        String life = "/agent/life-reviews";
        // Life settings report whether the Feishu channel is up; the send below needs it.
        await(() -> Boolean.TRUE.equals(call(HttpMethod.GET, life + "/settings", null).get("channelAvailable")));
        Map<String, Object> settings = Map.of("expectedRevision", 0, "enabled", true, "sources", List.of("JOURNAL", "GOALS"),
                "providerId", "p1", "modelName", "stand-in", "timezone", "UTC", "historyDays", 7, "dailyLimit", 3,
                "proactive", false, "feishu", true);
        call(HttpMethod.PUT, life + "/settings", settings);
        // The grant quotes revision 1, the revision the settings saved at 243 moved to.
        call(HttpMethod.POST, life + "/grant", Map.of("expectedRevision", 1, "policyVersion", "life-v1", "confirmed", true));
        // Preparing returns an id at once; generation continues in the background until the state
        // reads READY.
        String id = (String) call(HttpMethod.POST, life + "/prepare", Map.of("day", YESTERDAY.toString(), "expectedVersion", 0,
                "supplement", false)).get("id");
        await(() -> "READY".equals(call(HttpMethod.GET, life + "/" + id, null).get("state")));

        Map<String, Object> sent = call(HttpMethod.POST, life + "/" + id + "/send", null);
        assertThat((List<Map<String, Object>>) sent.get("deliveries")).extracting(d -> d.get("channel") + ":" + d.get("state"))
                .contains("DESKTOP:AVAILABLE", "FEISHU:SENT");
        // The Feishu text carries "/review <id>", the command the owner's reply uses at 254 to
        // attach a supplement.
        assertThat(feishu.sent()).anySatisfy(message -> assertThat(message.text()).contains("【生活复盘】", "/review " + id));
        // A review that was already sent cannot be sent again.
        assertThat(status(HttpMethod.POST, life + "/" + id + "/send", null)).isEqualTo(400);
        String reply = feishu.postText("ou_owner", "/review " + id + " 晚上还跑了步");
        await(() -> feishu.sent().stream().anyMatch(m -> reply.equals(m.replyTo()) && m.text().contains("补充已记录")));
        await(() -> ((List<Map<String, Object>>) (Object) callList(life)).stream().anyMatch(c -> Integer.valueOf(2).equals(c.get("version"))
                && "READY".equals(c.get("state"))));

        // The companion on Feishu: enabling learns (a notice appended while it learns is kept), a reach-out lands
        // on the desktop and as a Feishu nudge.
        AtomicBoolean noticeWhileLearning = new AtomicBoolean(true);
        // Only the first collect call appends the notice, because getAndSet flips the flag. The
        // real collector then runs, and the notice must still be there after enabling.
        doAnswer(learn -> {
            if (noticeWhileLearning.getAndSet(false)) {
                companionStore.appendDesktopNotice("local", "s", "SIGNAL", "天气", "降温了", Instant.now());
            }
            return learn.callRealMethod();
        }).when(companionCollector).collect(any(), any(), any());
        Map<String, Object> enabled = call(HttpMethod.POST, life + "/companion/enable", Map.of("enabled", true,
                "allSources", List.of("JOURNAL", "GOALS"), "feishu", true, "mailAlertEnabled", true,
                "imapHost", "127.0.0.1", "imapPort", 1, "imapUsername", "me", "imapPassword", "mail-secret"));
        assertThat(enabled).containsEntry("companionEnabled", true).containsEntry("feishuAvailable", true);
        Map<String, Object> signal = ((List<Map<String, Object>>) enabled.get("desktopNotices")).getFirst();
        assertThat(signal).containsEntry("kind", "SIGNAL");
        call(HttpMethod.POST, life + "/companion/desktop-notices/" + signal.get("id") + "/ack", null);
        // The IMAP password given when enabling must not be stored in the settings JSON.
        assertThat(jdbc.queryForObject("SELECT settings_json FROM life_review_settings", String.class)).doesNotContain("mail-secret");
        Map<String, Object> reached = call(HttpMethod.POST, life + "/companion/reach-out", Map.of("reasonHint", "跑步"));
        List<Map<String, Object>> notices = (List<Map<String, Object>>) reached.get("desktopNotices");
        // Only the outreach notice is left, because the SIGNAL notice was acknowledged at 274.
        assertThat(notices).singleElement().satisfies(n -> assertThat(n).containsEntry("kind", "COMPANION_OUTREACH"));
        assertThat((List<Map<String, Object>>) (Object) callList(life + "/nudges")).singleElement()
                .satisfies(n -> assertThat(n).containsEntry("kind", "IDLE_CHECKIN").containsEntry("state", "SENT"));
        call(HttpMethod.POST, life + "/companion/desktop-notices/" + notices.getFirst().get("id") + "/ack", null);
        assertThat((List<Object>) call(HttpMethod.GET, life + "/companion", null).get("desktopNotices")).isEmpty();
        // A greeting Feishu refused is not copied into the Feishu session as if it had been said.
        feishu.failNext(400, 230001, 0, 1);
        call(HttpMethod.POST, life + "/companion/reach-out", Map.of("reasonHint", "游泳"));
        // The transcript keeps the first reach-out's hint but holds nothing from the greeting
        // Feishu refused.
        assertThat(transcripts.list(sessions.resolveOrCreateCompanionSession(true).id())).extracting(TranscriptMessageDto::content)
                .anySatisfy(text -> assertThat(text).contains("跑步")).noneSatisfy(text -> assertThat(text).contains("游泳"));

        // A sent nudge older than the 30 newest is still frozen into the archive.
        for (int i = 0; i <= 30; i++) {
            jdbc.update("INSERT INTO life_nudge(id,owner_id,kind,dedup_key,text,state,target_fingerprint,created_at) VALUES(?,'local',"
                    + "'IDLE_CHECKIN',?,?,?,'f',?)", "n" + i, "k" + i, i == 0 ? "很久以前的问候" : "在吗", i == 0 ? "SENT" : "CANCELLED",
                    "2020-01-01T00:00:" + (10 + i) + "Z");
        }
        lifeReset.clean("local");
        // Resetting archives the old sent greeting and the life review text, while settings,
        // companion state, IMAP settings and stored mail are cleared.
        assertThat((List<String>) (Object) callList(life + "/archives")).contains("很久以前的问候");
        assertThat((List<String>) (Object) callList(life + "/archives")).anySatisfy(text -> assertThat(text).contains("【生活复盘】"));
        assertThat(call(HttpMethod.GET, life + "/settings", null)).containsEntry("enabled", false).containsEntry("imapConfigured", false);
        assertThat(call(HttpMethod.GET, life + "/companion", null)).containsEntry("companionEnabled", false);
        assertThat(root.resolve("life/mail")).isEmptyDirectory();
    }

    @Test
    void validatorKeepsOnlyWhatTheRequestBacks() {
        // The request holds one evidence item (ev-1), one goal (g1) and one method card (m1), and
        // the draft is checked against these.
        ReviewGenerationRequest request = new ReviewGenerationRequest("DAILY_REPORT", "t", "c",
                List.of(new ReviewGenerationRequest.Evidence("ev-1", "STUDY", "sessions", "1", "COUNT", "", "p", "n", "a")),
                List.of(new ReviewGenerationRequest.Goal("g1", "学习", "", "")), List.of(), List.of(),
                List.of(new ReviewGenerationRequest.MethodCard("m1", "n", "h", "w", "x")), 100, 100, 1000, "p1", "m", List.of(), "f");
        // Expected results: ev-9 is dropped from the first observation. The second observation
        // cites only ev-9, so it is removed entirely. The unknown goal g2 is blanked while m1 is
        // kept. A null check interval becomes 7 days. The follow-up naming an unknown action is
        // dropped, and the null coverage note becomes empty.
        ReviewDraft draft = ReviewDraftValidator.validate(request, new ReviewDraft(null,
                List.of(new ReviewDraft.Observation("k", "PATTERN", "有依据", "", List.of("ev-1", "ev-9")),
                        new ReviewDraft.Observation("k", "PATTERN", "编造", "", List.of("ev-9"))),
                List.of(new ReviewDraft.Action("k", "g2", "早点开始", "", "", "m1", null, List.of("ev-1"))),
                List.of(new ReviewDraft.FollowUp("unknown-action", "跟进", List.of("ev-1"))))).draft();
        assertThat(draft.observations()).singleElement().satisfies(o -> assertThat(o.evidenceIds()).containsExactly("ev-1"));
        assertThat(draft.actions()).singleElement().satisfies(a -> {
            assertThat(a.goalId()).isEmpty();
            assertThat(a.methodId()).isEqualTo("m1");
            assertThat(a.checkAfterDays()).isEqualTo(7);
        });
        assertThat(draft.followUps()).isEmpty();
        assertThat(draft.coverageNote()).isEmpty();
    }

    /**
     * Fails unless the status is 200, with the path and body shown in the failure. Data that is
     * not a map, such as a list or null, comes back as an empty map.
     */
    private Map<String, Object> call(HttpMethod method, String path, Object body) {
        var response = rest.exchange(path, method, entity(body), Map.class);
        assertThat(response.getStatusCode().value()).as(path + " " + response.getBody()).isEqualTo(200);
        Object data = response.getBody().get("data");
        return data instanceof Map ? (Map<String, Object>) data : Map.of();
    }

    /**
     * Checks no status and casts the data field to a list, so it is only for endpoints that return
     * lists.
     */
    private List<Object> callList(String path) {
        return (List<Object>) rest.exchange(path, HttpMethod.GET, entity(null), Map.class).getBody().get("data");
    }

    /**
     * Returns the status without asserting it, for requests that are expected to be refused.
     */
    private int status(HttpMethod method, String path, Object body) {
        return rest.exchange(path, method, entity(body), Map.class).getStatusCode().value();
    }

    private static HttpEntity<Object> entity(Object body) {
        HttpHeaders headers = new HttpHeaders();
        // Every request declares generation 0.
        headers.set("X-Agent-Generation", "0");
        return new HttpEntity<>(body, headers);
    }

    private static Map<String, Object> with(Map<String, Object> map, String key, Object value) {
        // Makes a mutable copy, because the maps built with Map.of cannot be changed.
        var copy = new java.util.HashMap<>(map);
        copy.put(key, value);
        return copy;
    }

    /**
     * Checks up to 300 times, 100 ms apart, which is about 30 seconds. The final assertion
     * re-evaluates the condition, so a timeout fails the test.
     */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertThat(condition.getAsBoolean()).isTrue();
    }
}
