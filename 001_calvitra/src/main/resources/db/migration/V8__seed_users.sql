-- Seed: the first workspace and users to sign in with (README, "Sign-in"). No licence is seeded.
INSERT INTO workspaces (id, name) OVERRIDING SYSTEM VALUE VALUES (1, 'Demo Workspace');
SELECT setval(pg_get_serial_sequence('workspaces', 'id'), 1);

-- admin / admin-pass: system administrator and user; alice / alice-pass: user.
INSERT INTO users (user_name, user_pass, first_name, last_name, default_workspace) VALUES
    ('admin', '{bcrypt}$2a$10$0wogUHni1hR8CAFasUXe5.sEuM/42xrEXT/alWRWhnHqUbuppFuNu', 'System', 'Admin', 1),
    ('alice', '{bcrypt}$2a$10$/sPTllAu9SLHqdriJR9BWeWI1D8KjnCRkrcpyt7iwV9Ctj2mqA3gW', 'Alice', 'User', 1);

INSERT INTO user_workspaces (user_name, workspace_id) VALUES ('admin', 1), ('alice', 1);

INSERT INTO user_roles (user_name, role) VALUES
    ('admin', 'system_admin'), ('admin', 'user'), ('admin', 'user_admin'),
    ('alice', 'user');
