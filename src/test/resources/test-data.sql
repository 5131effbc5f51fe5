INSERT INTO CM_CortexPackageDependencies (Name, Version, Dependencies, AsyncDependencies, Csses) VALUES
    ('a', '1.0.0', 'b@~1.0.0', '', 'a.css'),
    ('a', '1.1.0', 'b@~1.0.0', 'c@^1.0.0', 'a.css,a2.css'),
    ('b', '1.0.0', '', '', 'b.css'),
    ('b', '1.0.5', '', '', 'b.css'),
    ('b', '2.0.0', '', '', NULL),
    ('b', 'next', '', '', NULL),
    ('c', '1.0.0', 'b@^1.0.0', '', NULL),
    ('c', '1.2.0', 'b@^1.0.0', '', 'c.css'),
    ('d', '1.0.0', 'c@^1.0.0', '', NULL),
    ('x', '1.0.0', 'y@1.0.0', '', NULL),
    ('y', '1.0.0', 'x@1.0.0', '', NULL),
    ('p', '1.0.0', 'x@1.0.0', '', NULL);

INSERT INTO CM_CortexCombo (Name, ComboId, Version) VALUES
    ('b', 'bc', '1.0.5'),
    ('c', 'bc', '1.2.0');

INSERT INTO DP_StaticFileVersion (URL, MD5, Version) VALUES
    ('/js/app.min.js', 'm1', 3),
    ('/js/a.js', 'ma', 1),
    ('/js/b.js', 'mb', 1),
    ('/css/site.min.css', 'mc', 1),
    ('/css/a.css', 'mca', 1),
    ('/css/b.css', 'mcb', 1),
    ('/img/logo.png', 'mi', 1),
    ('/fonts/f.woff', 'mf', 1),
    ('/lib/1.0/neuron-active.min.js', 'mn', 1),
    ('/x_x/version.min.js', 'mv', 1),
    ('/Old/File.js', 'mo', 2);
