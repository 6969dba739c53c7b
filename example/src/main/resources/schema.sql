create table book (id bigint primary key, author_name varchar(100), title varchar(200), published date);
create table op_log (id bigint primary key, op varchar(20), content varchar(2000), error varchar(500), created_at timestamp);
