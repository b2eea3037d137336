CREATE TABLE IF NOT EXISTS track_events (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    track_id INTEGER NOT NULL,
    type TEXT NOT NULL,
    date_time INTEGER NOT NULL,
    is_draft INTEGER NOT NULL DEFAULT 1,
    position_latitude REAL,
    position_longitude REAL,
    position_timestamp INTEGER
);
