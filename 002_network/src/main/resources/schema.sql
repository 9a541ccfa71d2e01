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

-- Automation runs and their report mail: email_status WAITING (for the long-term review), then
-- PENDING for the mail sender; email_queued_at in epoch ms.
CREATE TABLE IF NOT EXISTS automation_run (
    id              TEXT PRIMARY KEY,
    owner_id        TEXT NOT NULL,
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
