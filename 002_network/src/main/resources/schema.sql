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
