create table article (id bigint primary key, author_id bigint, title varchar(100));
create table op_log (id bigint primary key, op varchar(20), content varchar(1000), error varchar(200));
