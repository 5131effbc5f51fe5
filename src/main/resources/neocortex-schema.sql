-- The three tables that services/impl reads.

CREATE TABLE IF NOT EXISTS CM_CortexPackageDependencies (
    Name VARCHAR(128) NOT NULL,
    Version VARCHAR(64) NOT NULL,
    Dependencies VARCHAR(2048),
    AsyncDependencies VARCHAR(2048),
    Csses VARCHAR(2048),
    PRIMARY KEY (Name, Version)
);

CREATE TABLE IF NOT EXISTS CM_CortexCombo (
    Name VARCHAR(128) NOT NULL,
    ComboId VARCHAR(128),
    Version VARCHAR(64) NOT NULL,
    PRIMARY KEY (Name, Version)
);

CREATE TABLE IF NOT EXISTS DP_StaticFileVersion (
    URL VARCHAR(255) NOT NULL,
    MD5 VARCHAR(32),
    Version INT,
    PRIMARY KEY (URL)
);
