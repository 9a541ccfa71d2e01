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
