-- Stand-in for the TRE server's database (see stubs/java/.../TreStandIn.java): the function
-- catalogue, the operators, and the tables the catalogue's demo functions write to.

CREATE TABLE operators (
  id INT PRIMARY KEY,
  name VARCHAR(30) NOT NULL UNIQUE,
  password VARCHAR(30) NOT NULL,
  charset_name VARCHAR(20) NOT NULL
);
INSERT INTO operators VALUES (5, 'demo', 'demo', 'utf8');
INSERT INTO operators VALUES (6, 'latin', 'latin', 'ISO8859-1');

-- One row per function and interface. param_names and param_type_codes list the parameters,
-- comma separated; a type code is a base type (1 integer, 2 double, 4 string, 8 date, 9 blob,
-- 16 unknown) plus 32 for an output variable, 64 for a list and 128 for a map.
CREATE TABLE function_defn_history (
  function_defn_name VARCHAR(60) NOT NULL,
  interface_nr INT NOT NULL,
  description VARCHAR(200) NOT NULL,
  remote_call_type_code CHAR(1),
  remote_service_name VARCHAR(30) NOT NULL,
  effective_start_date TIMESTAMP NOT NULL,
  effective_end_date TIMESTAMP NOT NULL,
  alias_name VARCHAR(30) NOT NULL,
  load_flags INT NOT NULL,
  queuespace_name VARCHAR(30),
  return_type_code INT NOT NULL,
  param_names VARCHAR(200) NOT NULL,
  param_type_codes VARCHAR(200) NOT NULL
);
INSERT INTO function_defn_history VALUES
('biFunctionFetchOperator&', 1, 'Fetches the charset of the connected operator.', 'S', 'biFnFetchOperator',
 '2000-01-01 00:00:00', '9999-12-31 23:59:59', 'biFunctionFetchOperator', 0, NULL, 1,
 'parent_id,charset_key,root_id,charset_name', '1,4,1,36'),
('biSQLQueryx&', 1, 'Runs an SQL statement with named binds and returns its rows.', 'S', 'biSQLQueryx',
 '2000-01-01 00:00:00', '9999-12-31 23:59:59', 'biSQLQueryx', 0, NULL, 1,
 'sql,bind_names,bind_values,long_mode,native_mode,rows', '4,68,80,1,1,112'),
('biStatusClient&', 1, 'Lists the connected sessions.', 'S', 'biStatusClient',
 '2000-01-01 00:00:00', '9999-12-31 23:59:59', 'biStatusClient', 0, NULL, 1,
 'couple_name,oper_name,host,connect_time,operator_id', '100,100,100,97,97'),
('biMonitorLog&', 1, 'Stores a client statistics report.', 'S', 'biMonitorLog',
 '2000-01-01 00:00:00', '9999-12-31 23:59:59', 'biMonitorLog', 0, NULL, 1,
 'log_date,client,version,operator_id,log_level,report', '8,4,4,1,1,144'),
('demoScalars&', 1, 'Doubles the numbers, upper-cases the text, adds a day to the date and reverses the blob; returns the length of the text.', 'S', 'demoScalars',
 '2000-01-01 00:00:00', '9999-12-31 23:59:59', 'demoScalars', 0, NULL, 1,
 'n,x,s,t,b,u', '33,34,36,40,41,48'),
('demoPick?', 1, 'Formats a number.', 'S', 'demoPick',
 '2000-01-01 00:00:00', '9999-12-31 23:59:59', 'demoPickNumber', 0, NULL, 16, 'key', '1'),
('demoPick?', 2, 'Measures a text.', 'S', 'demoPick',
 '2000-01-01 00:00:00', '9999-12-31 23:59:59', 'demoPickText', 0, NULL, 16, 'key', '4'),
('Text.split$[]', 1, 'Splits a text at a separator.', 'S', 'textSplit',
 '2000-01-01 00:00:00', '9999-12-31 23:59:59', 'textSplit', 0, NULL, 68, 'text,sep', '4,4'),
('Text::invert${}', 1, 'Swaps the keys and values of a map and returns the keys sorted.', 'S', 'textInvert',
 '2000-01-01 00:00:00', '9999-12-31 23:59:59', 'textInvert', 0, NULL, 132, 'pairs,keys', '132,100'),
('Text.count&', 1, 'Counts each word and returns the number of different words.', 'S', 'textCount',
 '2000-01-01 00:00:00', '9999-12-31 23:59:59', 'textCount', 0, NULL, 1, 'words,counts', '68,161'),
('noteAdd&', 1, 'Stores a note.', 'S', 'noteAdd',
 '2000-01-01 00:00:00', '9999-12-31 23:59:59', 'noteAdd', 0, NULL, 1, 'text', '4'),
('noteAddAsync&', 1, 'Stores a note without waiting.', 'A', 'noteAdd',
 '2000-01-01 00:00:00', '9999-12-31 23:59:59', 'noteAddAsync', 1, NULL, 1, 'text', '4'),
('noteAddQueued&', 1, 'Stores a note through a queue.', 'Q', 'noteAdd',
 '2000-01-01 00:00:00', '9999-12-31 23:59:59', 'noteAddQueued', 2, 'notes', 1, 'text', '4');

CREATE TABLE notes (
  id INT AUTO_INCREMENT PRIMARY KEY,
  text VARCHAR(200) NOT NULL
);

CREATE TABLE monitor_log (
  id INT AUTO_INCREMENT PRIMARY KEY,
  log_date TIMESTAMP,
  client VARCHAR(60),
  version VARCHAR(60),
  operator_id BIGINT,
  log_level INT,
  report VARCHAR(100000)
);
