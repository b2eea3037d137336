CREATE TABLE IF NOT EXISTS geo_tracker_logs (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    driver_id INTEGER NOT NULL,
    type TEXT NOT NULL,
    is_draft INTEGER NOT NULL DEFAULT 0,
    timestamp INTEGER,
    battery_power INTEGER,
    is_charging INTEGER,
    registration_number TEXT,
    latitude REAL,
    longitude REAL,
    altitude REAL,
    speed REAL,
    heading INTEGER,
    accuracy INTEGER,
    gps_delay INTEGER NOT NULL DEFAULT 0,
    extras TEXT,
    is_sent INTEGER NOT NULL DEFAULT 0
);
