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
