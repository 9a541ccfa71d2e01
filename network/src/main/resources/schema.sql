-- Tables of the local SQLite database; each part adds its own.

-- Token usage per model call; category CHAT is the chat usage a factory reset clears.
CREATE TABLE IF NOT EXISTS token_usage (
    id            INTEGER PRIMARY KEY AUTOINCREMENT,
    owner_id      TEXT    NOT NULL,
    category      TEXT    NOT NULL,
    session_id    TEXT,
    model         TEXT,
    input_tokens  INTEGER NOT NULL DEFAULT 0,
    output_tokens INTEGER NOT NULL DEFAULT 0,
    created_at    INTEGER NOT NULL
);

-- Phone reminder tasks (the phone schedules them); version is the optimistic lock.
CREATE TABLE IF NOT EXISTS mobile_task (
    id           TEXT    PRIMARY KEY,
    owner_id     TEXT    NOT NULL,
    title        TEXT    NOT NULL,
    body         TEXT    NOT NULL DEFAULT '',
    recurrence   TEXT    NOT NULL,
    hour         INTEGER NOT NULL,
    minute       INTEGER NOT NULL,
    weekday      INTEGER,
    day_of_month INTEGER,
    once_date    TEXT,
    timezone     TEXT    NOT NULL,
    enabled      INTEGER NOT NULL DEFAULT 1,
    version      INTEGER NOT NULL,
    created_at   INTEGER NOT NULL,
    updated_at   INTEGER NOT NULL
);

-- Delivery receipts of phone reminders, one per (owner, task, event).
CREATE TABLE IF NOT EXISTS mobile_task_delivery (
    id           TEXT    PRIMARY KEY,
    task_id      TEXT    NOT NULL,
    owner_id     TEXT    NOT NULL,
    event_id     TEXT    NOT NULL,
    delivered_at INTEGER NOT NULL,
    UNIQUE (owner_id, task_id, event_id)
);

-- Daily calendar events (kind todo, schedule, expense or journal), written by the rest of the
-- program. A to-do with recurrence daily, weekly or monthly recurs from event_date on.
CREATE TABLE IF NOT EXISTS daily_event (
    id                   TEXT PRIMARY KEY,
    owner_id             TEXT NOT NULL,
    kind                 TEXT NOT NULL,
    event_date           TEXT NOT NULL,
    title                TEXT NOT NULL DEFAULT '',
    event_time           TEXT,
    end_time             TEXT,
    priority             TEXT,
    recurrence           TEXT,
    recurrence_weekday   INTEGER,
    recurrence_month_day INTEGER,
    location             TEXT,
    timezone             TEXT,
    category             TEXT,
    note                 TEXT,
    amount               TEXT,
    currency             TEXT,
    body                 TEXT,
    mood                 TEXT
);

-- One row per completed to-do occurrence (its date); completed_at is an ISO instant.
CREATE TABLE IF NOT EXISTS daily_todo_completion (
    event_id        TEXT NOT NULL,
    occurrence_date TEXT NOT NULL,
    completed_at    TEXT NOT NULL,
    PRIMARY KEY (event_id, occurrence_date)
);

-- Asset accounts and their ledger; amounts are positive decimal text, the type gives the sign.
CREATE TABLE IF NOT EXISTS finance_account (
    id         TEXT PRIMARY KEY,
    owner_id   TEXT NOT NULL,
    name       TEXT NOT NULL,
    currency   TEXT NOT NULL,
    created_at TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS finance_transaction (
    id               TEXT PRIMARY KEY,
    owner_id         TEXT NOT NULL,
    account_id       TEXT NOT NULL,
    transaction_type TEXT NOT NULL,
    amount           TEXT NOT NULL,
    currency         TEXT NOT NULL,
    category         TEXT,
    note             TEXT,
    transaction_date TEXT NOT NULL,
    transaction_time TEXT
);

-- Study sessions; started_at and ended_at are ISO instants, ended_at NULL while running.
CREATE TABLE IF NOT EXISTS study_session (
    id         TEXT PRIMARY KEY,
    owner_id   TEXT NOT NULL,
    category   TEXT,
    location   TEXT,
    content    TEXT NOT NULL DEFAULT '',
    started_at TEXT NOT NULL,
    ended_at   TEXT
);

-- Journal records; updated_at is an ISO instant.
CREATE TABLE IF NOT EXISTS record_entry (
    id           TEXT PRIMARY KEY,
    owner_id     TEXT NOT NULL,
    record_date  TEXT NOT NULL,
    content_text TEXT NOT NULL,
    updated_at   TEXT NOT NULL
);

-- Automation tasks: kind DAILY_REPORT, WEEKLY_REPORT, MONTHLY_REPORT or REMINDER, run at local_time
-- (HH:mm) in timezone; next_run_at is the next planned instant in epoch ms.
CREATE TABLE IF NOT EXISTS automation_task (
    id            TEXT    PRIMARY KEY,
    owner_id      TEXT    NOT NULL,
    title         TEXT    NOT NULL,
    kind          TEXT    NOT NULL,
    content       TEXT    NOT NULL,
    timezone      TEXT    NOT NULL,
    local_time    TEXT    NOT NULL,
    expense       INTEGER NOT NULL,
    todo          INTEGER NOT NULL,
    study         INTEGER NOT NULL,
    mail_template TEXT    NOT NULL,
    next_run_at   INTEGER NOT NULL
);

-- Automation runs and their report mail: email_status WAITING (for the long-term review), then
-- PENDING for the mail sender, then SENT or FAILED (error says why); email_queued_at in epoch ms.
CREATE TABLE IF NOT EXISTS automation_run (
    id              TEXT PRIMARY KEY,
    owner_id        TEXT NOT NULL,
    task_id         TEXT,
    title           TEXT NOT NULL DEFAULT '',
    content         TEXT NOT NULL DEFAULT '',
    email_html      TEXT,
    email_status    TEXT,
    email_queued_at INTEGER,
    error           TEXT NOT NULL DEFAULT ''
);

-- A run's report waiting for its long-term review section: state WAITING, FROZEN or DISABLED;
-- deadline and frozen_at are ISO instants.
CREATE TABLE IF NOT EXISTS automation_review_delivery (
    run_id           TEXT PRIMARY KEY,
    owner_id         TEXT NOT NULL,
    review_id        TEXT,
    state            TEXT NOT NULL,
    base_text        TEXT NOT NULL,
    base_html        TEXT NOT NULL,
    final_text       TEXT,
    final_html       TEXT,
    deadline         TEXT NOT NULL,
    frozen_at        TEXT,
    privacy_disabled INTEGER NOT NULL DEFAULT 0
);

-- Stored files, each bound to the record that owns it (biz type, biz id, usage); the bytes are
-- under <storage root>/files/<owner>/<relative_path>.
CREATE TABLE IF NOT EXISTS file_asset (
    id            TEXT    PRIMARY KEY,
    owner_id      TEXT    NOT NULL,
    biz_type      TEXT    NOT NULL,
    biz_id        TEXT    NOT NULL,
    usage         TEXT    NOT NULL,
    relative_path TEXT    NOT NULL,
    original_name TEXT    NOT NULL,
    media_type    TEXT,
    size_bytes    INTEGER NOT NULL,
    sha256        TEXT    NOT NULL,
    created_at    INTEGER NOT NULL
);

-- Chat materials: the images of chat turns, by session, turn, kind and archive day.
CREATE TABLE IF NOT EXISTS chat_material (
    id            TEXT    PRIMARY KEY,
    owner_id      TEXT    NOT NULL,
    file_id       TEXT    NOT NULL,
    channel       TEXT    NOT NULL,
    session_kind  TEXT    NOT NULL,
    session_id    TEXT    NOT NULL,
    project_id    TEXT,
    session_title TEXT    NOT NULL,
    turn_id       TEXT    NOT NULL,
    category      TEXT    NOT NULL,
    sub_type      TEXT    NOT NULL,
    original_name TEXT    NOT NULL,
    media_type    TEXT,
    size_bytes    INTEGER NOT NULL,
    sha256        TEXT    NOT NULL,
    archive_path  TEXT    NOT NULL,
    material_date TEXT    NOT NULL,
    created_at    INTEGER NOT NULL,
    updated_at    INTEGER,
    UNIQUE (owner_id, file_id)
);

-- Experience memory: one space per owner and environment, with its settings, grant and runtime policy.
CREATE TABLE IF NOT EXISTS memory_space (
    id          TEXT PRIMARY KEY,
    owner_id    TEXT NOT NULL,
    environment TEXT NOT NULL,
    UNIQUE (owner_id, environment)
);

CREATE TABLE IF NOT EXISTS memory_settings (
    space_id    TEXT    PRIMARY KEY,
    version     INTEGER NOT NULL DEFAULT 0,
    auto_save   INTEGER NOT NULL DEFAULT 0,
    auto_recall INTEGER NOT NULL DEFAULT 0
);

-- channels: comma-joined channel names, '' for none.
CREATE TABLE IF NOT EXISTS memory_authorization (
    space_id              TEXT    PRIMARY KEY,
    revision              INTEGER NOT NULL DEFAULT 0,
    active                INTEGER NOT NULL DEFAULT 0,
    recipient_fingerprint TEXT    NOT NULL DEFAULT '',
    allow_save            INTEGER NOT NULL DEFAULT 0,
    allow_recall          INTEGER NOT NULL DEFAULT 0,
    channels              TEXT    NOT NULL DEFAULT '',
    effective_at          TEXT,
    retention_days        INTEGER NOT NULL DEFAULT 0,
    daily_write_limit     INTEGER NOT NULL DEFAULT 0,
    daily_query_limit     INTEGER NOT NULL DEFAULT 0,
    policy_version        INTEGER NOT NULL DEFAULT 1,
    recall_mode           TEXT    NOT NULL DEFAULT 'RECENT_DAYS'
);

CREATE TABLE IF NOT EXISTS memory_runtime_policy (
    space_id           TEXT    PRIMARY KEY,
    version            INTEGER NOT NULL DEFAULT 0,
    batch_size         INTEGER NOT NULL DEFAULT 5,
    daily_write_limit  INTEGER NOT NULL DEFAULT 500,
    daily_status_limit INTEGER NOT NULL DEFAULT 2000,
    daily_recall_limit INTEGER NOT NULL DEFAULT 200
);

-- A captured user message (its text stays in the transcript), keyset paging reads the rowid.
CREATE TABLE IF NOT EXISTS memory_source_document (
    id                     TEXT    PRIMARY KEY,
    space_id               TEXT    NOT NULL,
    generation             INTEGER NOT NULL,
    session_id             TEXT    NOT NULL,
    turn_id                TEXT    NOT NULL,
    message_id             TEXT    NOT NULL,
    occurred_at            TEXT    NOT NULL,
    channel                TEXT    NOT NULL,
    content_hash           TEXT    NOT NULL,
    authorization_revision INTEGER NOT NULL,
    state                  TEXT    NOT NULL,
    document_id            TEXT    NOT NULL,
    recipient_fingerprint  TEXT    NOT NULL,
    version                INTEGER NOT NULL DEFAULT 0,
    remote_possible        INTEGER NOT NULL DEFAULT 0,
    remote_operation_id    TEXT,
    UNIQUE (space_id, generation, session_id, turn_id)
);

-- Times in epoch milliseconds.
CREATE TABLE IF NOT EXISTS memory_sync_operation (
    id              TEXT    PRIMARY KEY,
    source_id       TEXT    NOT NULL UNIQUE,
    state           TEXT    NOT NULL,
    error_code      TEXT,
    attempts        INTEGER NOT NULL DEFAULT 0,
    queries         INTEGER NOT NULL DEFAULT 0,
    claim_token     TEXT,
    claimed_until   INTEGER NOT NULL DEFAULT 0,
    next_attempt_at INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS memory_sync_cursor (
    space_id   TEXT    PRIMARY KEY,
    last_rowid INTEGER NOT NULL DEFAULT 0
);

-- Daily call meters; day is the UTC date yyyy-MM-dd.
CREATE TABLE IF NOT EXISTS memory_sync_usage (
    space_id     TEXT    NOT NULL,
    day          TEXT    NOT NULL,
    write_calls  INTEGER NOT NULL DEFAULT 0,
    query_calls  INTEGER NOT NULL DEFAULT 0,
    status_calls INTEGER NOT NULL DEFAULT 0,
    recall_calls INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY (space_id, day)
);

CREATE TABLE IF NOT EXISTS memory_source_skip (
    space_id TEXT    NOT NULL,
    day      TEXT    NOT NULL,
    reason   TEXT    NOT NULL,
    skipped  INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY (space_id, day, reason)
);

-- Remote documents that must be deleted and verified gone (state TRACKED, PENDING, VERIFIED, FAILED or UNKNOWN).
CREATE TABLE IF NOT EXISTS memory_deletion (
    space_id              TEXT NOT NULL,
    document_id           TEXT NOT NULL,
    recipient_fingerprint TEXT NOT NULL,
    operation_id          TEXT NOT NULL,
    state                 TEXT NOT NULL,
    reset_id              TEXT,
    PRIMARY KEY (space_id, document_id)
);

-- Remote write operations and the resumable steps of their deletion.
CREATE TABLE IF NOT EXISTS memory_remote_operation (
    operation_id              TEXT    PRIMARY KEY,
    space_id                  TEXT    NOT NULL,
    document_id               TEXT    NOT NULL,
    recipient_fingerprint     TEXT    NOT NULL,
    payload_hash              TEXT    NOT NULL,
    acknowledged              INTEGER NOT NULL DEFAULT 0,
    terminal_seen             INTEGER NOT NULL DEFAULT 0,
    parent_status             TEXT,
    document_delete_requested INTEGER NOT NULL DEFAULT 0,
    document_deleted          INTEGER NOT NULL DEFAULT 0,
    facts_checked             INTEGER NOT NULL DEFAULT 0,
    parent_delete_requested   INTEGER NOT NULL DEFAULT 0,
    parent_deleted            INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS memory_remote_child (
    operation_id     TEXT    NOT NULL,
    child_id         TEXT    NOT NULL,
    status           TEXT    NOT NULL,
    delete_requested INTEGER NOT NULL DEFAULT 0,
    deleted          INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY (operation_id, child_id)
);

-- The next four are written positionally: keep their column order.
CREATE TABLE IF NOT EXISTS memory_correction (
    source_id      TEXT    NOT NULL,
    version        INTEGER NOT NULL,
    corrected_text TEXT    NOT NULL,
    created_at     TEXT    NOT NULL
);

CREATE TABLE IF NOT EXISTS memory_management_operation (
    id             TEXT    PRIMARY KEY,
    space_id       TEXT    NOT NULL,
    source_id      TEXT    NOT NULL,
    request_id     TEXT    NOT NULL,
    kind           TEXT    NOT NULL,
    payload_hash   TEXT    NOT NULL,
    result_version INTEGER NOT NULL,
    state          TEXT    NOT NULL,
    updated_at     TEXT    NOT NULL,
    UNIQUE (space_id, request_id)
);

CREATE TABLE IF NOT EXISTS memory_command (
    space_id        TEXT    NOT NULL,
    request_id      TEXT    NOT NULL,
    kind            TEXT    NOT NULL,
    payload_hash    TEXT    NOT NULL,
    result_revision INTEGER NOT NULL,
    effective_at    TEXT    NOT NULL,
    PRIMARY KEY (space_id, request_id)
);

CREATE TABLE IF NOT EXISTS memory_reset (
    space_id      TEXT NOT NULL,
    reset_id      TEXT NOT NULL,
    remote_status TEXT NOT NULL,
    PRIMARY KEY (space_id, reset_id)
);

-- The one saved real-chat trial connection to the memory server.
CREATE TABLE IF NOT EXISTS memory_trial_connection (
    id               INTEGER PRIMARY KEY CHECK (id = 1),
    version          INTEGER NOT NULL,
    endpoint         TEXT    NOT NULL,
    token            TEXT    NOT NULL,
    processing_chain TEXT    NOT NULL,
    allow_plaintext  INTEGER NOT NULL,
    bank_id          TEXT    NOT NULL,
    request_id       TEXT    NOT NULL,
    payload_hash     TEXT    NOT NULL
);

-- Report review (network.review): settings, grants, fact snapshots, AI jobs and their memory.
-- Dates are ISO text, instants Instant.toString(); booleans 1/0. Rows without an owner column
-- go with their snapshot or job (foreign keys are on).
CREATE TABLE IF NOT EXISTS review_settings (
    owner_id               TEXT    PRIMARY KEY,
    enabled                INTEGER NOT NULL,
    periods                TEXT    NOT NULL,
    domains                TEXT    NOT NULL,
    history_days           INTEGER NOT NULL,
    daily_limit            INTEGER NOT NULL,
    provider_id            TEXT    NOT NULL,
    model_name             TEXT    NOT NULL,
    connection_fingerprint TEXT    NOT NULL,
    revision               INTEGER NOT NULL,
    updated_at             TEXT    NOT NULL
);

CREATE TABLE IF NOT EXISTS review_grant (
    id                     TEXT    PRIMARY KEY,
    owner_id               TEXT    NOT NULL,
    policy_version         TEXT    NOT NULL,
    periods                TEXT    NOT NULL,
    domains                TEXT    NOT NULL,
    history_days           INTEGER NOT NULL,
    daily_limit            INTEGER NOT NULL,
    connection_fingerprint TEXT    NOT NULL,
    state                  TEXT    NOT NULL,
    revision               INTEGER NOT NULL,
    created_at             TEXT    NOT NULL,
    revoked_at             TEXT
);

CREATE TABLE IF NOT EXISTS review_snapshot (
    id             TEXT    PRIMARY KEY,
    owner_id       TEXT    NOT NULL,
    grant_id       TEXT    NOT NULL,
    period_from    TEXT    NOT NULL,
    period_to      TEXT    NOT NULL,
    timezone       TEXT    NOT NULL,
    source_as_of   TEXT    NOT NULL,
    metric_version INTEGER NOT NULL,
    fingerprint    TEXT    NOT NULL,
    expires_at     TEXT    NOT NULL,
    UNIQUE (owner_id, period_from, period_to, timezone, fingerprint)
);

CREATE TABLE IF NOT EXISTS review_fact (
    snapshot_id TEXT    NOT NULL REFERENCES review_snapshot(id) ON DELETE CASCADE,
    domain      TEXT    NOT NULL,
    metric_key  TEXT    NOT NULL,
    subject_id  TEXT    NOT NULL,
    currency    TEXT    NOT NULL,
    unit        TEXT    NOT NULL,
    value       INTEGER NOT NULL
);

CREATE TABLE IF NOT EXISTS review_source_status (
    snapshot_id TEXT NOT NULL REFERENCES review_snapshot(id) ON DELETE CASCADE,
    domain      TEXT NOT NULL,
    state       TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS review_goal (
    id                TEXT    PRIMARY KEY,
    owner_id          TEXT    NOT NULL,
    title             TEXT    NOT NULL,
    constraint_text   TEXT    NOT NULL,
    success_criterion TEXT    NOT NULL,
    state             TEXT    NOT NULL,
    revision          INTEGER NOT NULL,
    created_at        TEXT    NOT NULL,
    updated_at        TEXT    NOT NULL
);

CREATE TABLE IF NOT EXISTS review_job (
    id                     TEXT    PRIMARY KEY,
    owner_id               TEXT    NOT NULL,
    period                 TEXT    NOT NULL,
    period_from            TEXT    NOT NULL,
    period_to              TEXT    NOT NULL,
    timezone               TEXT    NOT NULL,
    grant_id               TEXT    NOT NULL,
    grant_revision         INTEGER NOT NULL,
    settings_revision      INTEGER NOT NULL,
    connection_fingerprint TEXT    NOT NULL,
    goals_fingerprint      TEXT    NOT NULL,
    state                  TEXT    NOT NULL,
    preview                INTEGER NOT NULL,
    created_at             TEXT    NOT NULL,
    deadline               TEXT    NOT NULL,
    expires_at             TEXT    NOT NULL,
    submitted_at           TEXT,
    finished_at            TEXT,
    result_json            TEXT,
    message                TEXT    NOT NULL DEFAULT '',
    revision               INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS review_daily_budget (
    owner_id   TEXT    NOT NULL,
    budget_day TEXT    NOT NULL,
    attempts   INTEGER NOT NULL,
    UNIQUE (owner_id, budget_day)
);

CREATE TABLE IF NOT EXISTS review_evidence (
    job_id      TEXT    NOT NULL REFERENCES review_job(id) ON DELETE CASCADE,
    evidence_id TEXT    NOT NULL,
    snapshot_id TEXT    NOT NULL REFERENCES review_snapshot(id) ON DELETE CASCADE,
    domain      TEXT    NOT NULL,
    metric_key  TEXT    NOT NULL,
    subject_id  TEXT    NOT NULL,
    currency    TEXT    NOT NULL,
    unit        TEXT    NOT NULL,
    value       INTEGER NOT NULL
);

CREATE TABLE IF NOT EXISTS review_action (
    id             TEXT    PRIMARY KEY,
    owner_id       TEXT    NOT NULL,
    job_id         TEXT    NOT NULL,
    topic_key      TEXT    NOT NULL,
    goal_id        TEXT    NOT NULL,
    title          TEXT    NOT NULL,
    rationale      TEXT    NOT NULL,
    criterion      TEXT    NOT NULL,
    method_id      TEXT    NOT NULL,
    state          TEXT    NOT NULL,
    revision       INTEGER NOT NULL,
    check_on       TEXT,
    feedback       TEXT    NOT NULL DEFAULT '',
    created_at     TEXT    NOT NULL,
    updated_at     TEXT    NOT NULL,
    cooldown_until TEXT
);

CREATE TABLE IF NOT EXISTS review_observation (
    id          TEXT    PRIMARY KEY,
    owner_id    TEXT    NOT NULL,
    job_id      TEXT    NOT NULL,
    topic_key   TEXT    NOT NULL,
    content     TEXT    NOT NULL,
    uncertainty TEXT    NOT NULL,
    state       TEXT    NOT NULL,
    revision    INTEGER NOT NULL,
    correction  TEXT    NOT NULL DEFAULT '',
    created_at  TEXT    NOT NULL,
    expires_at  TEXT    NOT NULL
);

-- Which evidence an action or observation (memory_id) rests on.
CREATE TABLE IF NOT EXISTS review_memory_evidence (
    memory_id   TEXT NOT NULL,
    job_id      TEXT NOT NULL REFERENCES review_job(id) ON DELETE CASCADE,
    evidence_id TEXT NOT NULL,
    UNIQUE (memory_id, job_id, evidence_id)
);

-- Replayed answers of feedback and correction requests, by request id.
CREATE TABLE IF NOT EXISTS review_feedback_request (
    owner_id            TEXT NOT NULL,
    request_id          TEXT NOT NULL,
    target_id           TEXT NOT NULL,
    payload_fingerprint TEXT NOT NULL,
    response_json       TEXT NOT NULL,
    created_at          TEXT NOT NULL,
    PRIMARY KEY (owner_id, request_id)
);

-- Per-task switch of the AI section in report tasks; the factory reset turns it off.
CREATE TABLE IF NOT EXISTS review_task_preference (
    task_id  TEXT    PRIMARY KEY,
    owner_id TEXT    NOT NULL,
    enabled  INTEGER NOT NULL,
    revision INTEGER NOT NULL
);

-- Life review (network.review.life): most rows keep the whole record as JSON beside a few
-- columns to filter on; inserts without a column list follow the column order below.
CREATE TABLE IF NOT EXISTS life_review_settings (
    owner_id      TEXT    PRIMARY KEY,
    revision      INTEGER NOT NULL,
    enabled       INTEGER NOT NULL,
    grant_id      TEXT    NOT NULL,
    settings_json TEXT    NOT NULL
);

CREATE TABLE IF NOT EXISTS life_review_grant (
    id            TEXT PRIMARY KEY,
    owner_id      TEXT NOT NULL,
    settings_json TEXT NOT NULL,
    authorized_at TEXT NOT NULL,
    revoked_at    TEXT
);

CREATE TABLE IF NOT EXISTS life_review_content (
    id                TEXT    PRIMARY KEY,
    owner_id          TEXT    NOT NULL,
    review_day        TEXT    NOT NULL,
    version           INTEGER NOT NULL,
    grant_id          TEXT    NOT NULL,
    settings_revision INTEGER NOT NULL,
    state             TEXT    NOT NULL,
    source_as_of      TEXT    NOT NULL,
    available_at      TEXT    NOT NULL,
    created_at        TEXT    NOT NULL,
    generation        INTEGER NOT NULL,
    content_json      TEXT    NOT NULL,
    UNIQUE (owner_id, review_day, version)
);

CREATE TABLE IF NOT EXISTS life_review_budget (
    owner_id  TEXT    NOT NULL,
    usage_day TEXT    NOT NULL,
    calls     INTEGER NOT NULL,
    UNIQUE (owner_id, usage_day)
);

CREATE TABLE IF NOT EXISTS life_review_delivery (
    id                 TEXT    PRIMARY KEY,
    owner_id           TEXT    NOT NULL,
    content_id         TEXT    NOT NULL,
    channel            TEXT    NOT NULL,
    state              TEXT    NOT NULL,
    target_fingerprint TEXT    NOT NULL,
    message_id         TEXT,
    attempts           INTEGER NOT NULL,
    updated_at         TEXT    NOT NULL,
    UNIQUE (content_id, channel)
);

CREATE TABLE IF NOT EXISTS life_outreach_candidate (
    id          TEXT PRIMARY KEY,
    owner_id    TEXT NOT NULL,
    topic       TEXT NOT NULL,
    novelty     TEXT NOT NULL,
    source_id   TEXT NOT NULL,
    content_id  TEXT NOT NULL,
    state       TEXT NOT NULL,
    due_at      TEXT NOT NULL,
    expires_at  TEXT NOT NULL,
    created_at  TEXT NOT NULL,
    sent_at     TEXT,
    feedback    TEXT NOT NULL DEFAULT '',
    event_kind  TEXT NOT NULL DEFAULT 'REVIEW',
    feedback_at TEXT,
    UNIQUE (owner_id, topic, novelty)
);

CREATE TABLE IF NOT EXISTS life_habit_candidate (
    owner_id       TEXT    NOT NULL,
    topic          TEXT    NOT NULL,
    revision       INTEGER NOT NULL,
    available_hour INTEGER NOT NULL,
    source         TEXT    NOT NULL,
    uncertainty    TEXT    NOT NULL,
    observed_at    TEXT    NOT NULL,
    expires_at     TEXT    NOT NULL,
    active         INTEGER NOT NULL,
    UNIQUE (owner_id, topic)
);

CREATE TABLE IF NOT EXISTS life_review_reply (
    id         TEXT PRIMARY KEY,
    owner_id   TEXT NOT NULL,
    content_id TEXT NOT NULL,
    text       TEXT NOT NULL,
    created_at TEXT NOT NULL
);

-- Read-only copies of what had reached the user, kept through the factory reset.
CREATE TABLE IF NOT EXISTS life_review_archive (
    id          TEXT PRIMARY KEY,
    owner_id    TEXT NOT NULL,
    frozen_text TEXT NOT NULL,
    archived_at TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS life_nudge (
    id                 TEXT PRIMARY KEY,
    owner_id           TEXT NOT NULL,
    kind               TEXT NOT NULL,
    dedup_key          TEXT NOT NULL,
    text               TEXT NOT NULL,
    state              TEXT NOT NULL,
    target_fingerprint TEXT NOT NULL,
    message_id         TEXT,
    created_at         TEXT NOT NULL,
    sent_at            TEXT,
    feedback           TEXT NOT NULL DEFAULT '',
    feedback_at        TEXT,
    UNIQUE (owner_id, kind, dedup_key)
);

CREATE TABLE IF NOT EXISTS life_signal_state (
    owner_id           TEXT NOT NULL,
    signal_key         TEXT NOT NULL,
    baseline_value     TEXT NOT NULL,
    active_event_key   TEXT NOT NULL,
    observed_at        TEXT NOT NULL,
    source_fingerprint TEXT NOT NULL DEFAULT '',
    UNIQUE (owner_id, signal_key)
);
