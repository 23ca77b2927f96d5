-- Seed: the proposal board of the seed workspace, with its stages (kanban columns).
INSERT INTO kanban_boards (workspace_id) VALUES (1);

INSERT INTO kanban_columns (board_id, name, position, color, created_at, updated_at, created_by, updated_by, locked)
SELECT b.id, s.name, s.position, s.color, now(), now(), 'admin', 'admin', false
FROM kanban_boards b,
     (VALUES ('Initiated', 0, '#9e9e9e'), ('In Progress', 1, '#2196f3'), ('Review', 2, '#ff9800'), ('Submitted', 3, '#4caf50'))
         AS s (name, position, color)
WHERE b.workspace_id = 1;
