-- Example data: modules with several versions, their dependency ranges and stylesheets, one combo
-- id shared by two modules, and the MD5s of every other file that index.jsp names (with the .min
-- name that a single compressed resource is looked up by).
DELETE FROM CM_CortexPackageDependencies;
DELETE FROM CM_CortexCombo;
DELETE FROM DP_StaticFileVersion;

INSERT INTO CM_CortexPackageDependencies (Name, Version, Dependencies, AsyncDependencies, Csses) VALUES
    ('app-main', '1.0.0', 'util@~1.0.0', '', 'main.css'),
    ('app-main', '1.1.0', 'util@~1.0.0,dom@^2.0.0', 'dialog@*', 'main.css,layout.css'),
    ('app-main', '1.2.0', 'util@~1.0.0,dom@^2.0.0', 'dialog@*', 'main.css,layout.css'),
    ('util', '1.0.0', '', '', ''),
    ('util', '1.0.3', '', '', ''),
    ('util', '1.1.0', '', '', ''),
    ('dom', '2.0.0', 'util@^1.0.0', '', 'dom.css'),
    ('dom', '2.1.0', 'util@^1.0.0', '', 'dom.css'),
    ('dialog', '0.9.0', 'dom@~2.0.0', '', 'dialog.css'),
    ('dialog', '1.0.0', 'dom@~2.1.0', '', 'dialog.css'),
    ('search', '3.0.0', 'util@1.x', '', 'search.css'),
    ('search', '3.0.2', 'util@1.x', '', 'search.css'),
    ('search', '3.1.0', 'util@1.x,dom@2.x', '', 'search.css');

INSERT INTO CM_CortexCombo (Name, ComboId, Version) VALUES
    ('util', 'base', '1.0.0'),
    ('util', 'base', '1.0.3'),
    ('util', 'base', '1.1.0'),
    ('dom', 'base', '2.0.0'),
    ('dom', 'base', '2.1.0');

INSERT INTO DP_StaticFileVersion (URL, MD5, Version) VALUES
    ('/js/app.js', '9ec11f49', 1),
    ('/js/app.min.js', 'c207597e', 1),
    ('/js/a.js', '9c0c2b33', 1),
    ('/js/a.min.js', '82db6c37', 1),
    ('/js/b.js', 'b0bed7ff', 1),
    ('/js/b.min.js', '93e2573b', 1),
    ('/css/site.css', 'dda0a006', 1),
    ('/css/site.min.css', '620d820d', 1),
    ('/css/a.css', '96d0975e', 1),
    ('/css/a.min.css', 'f3cd0c22', 1),
    ('/css/b.css', '53b23a51', 1),
    ('/css/b.min.css', '864caebc', 1),
    ('/lib/1.0/neuron-active.js', '0f96f847', 1),
    ('/lib/1.0/neuron-active.min.js', '5b98e73d', 1),
    ('/x_x/version.js', '9fa3a380', 1),
    ('/x_x/version.min.js', '255fb24f', 1),
    ('/img/logo.png', '6f1b6ef5', 1),
    ('/img/a.png', '5f811b72', 1),
    ('/img/b.png', '5880e224', 1),
    ('/fonts/icon.woff', '78a7b580', 1),
    ('/fonts/icon.ttf', '0eca1a2c', 1);
