-- Tables of the example's entity types (see demo/DemoTypes.java).
drop table if exists t_demo_material;
create table t_demo_material (fid bigint primary key, fnumber varchar(50), fname varchar(100));
drop table if exists t_demo_material_l;
create table t_demo_material_l (fpkid varchar(36) primary key, fid bigint, flocaleid varchar(10), fname varchar(100));
drop table if exists t_demo_bill;
create table t_demo_bill (fid bigint primary key, fbillno varchar(50), fbilldate timestamp, famount numeric(23,10));
drop table if exists t_demo_billentry;
create table t_demo_billentry (fentryid bigint primary key, fid bigint, fseq int, fmaterialid bigint, fqty numeric(23,10));
