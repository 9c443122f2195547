#!/usr/bin/env bash
# Starts the local PostgreSQL that the tests and the example use, installing it from Debian's
# packages when it is absent, and creates the login orm/orm with the databases orm and orm2
# (orm2 serves the routes of the cross-database jobs).
set -e
if ! command -v pg_lsclusters >/dev/null 2>&1; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq && apt-get install -y -qq postgresql >/dev/null
fi
ver=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$ver main" || pg_createcluster "$ver" main >/dev/null
pg_lsclusters -h | grep "^$ver main" | grep -q online || pg_ctlcluster "$ver" main start
psql_pg() { su postgres -c "psql -v ON_ERROR_STOP=1 -qtAc \"$1\""; }
for i in $(seq 30); do psql_pg "select 1" >/dev/null 2>&1 && break; sleep 1; done
[ "$(psql_pg "select 1 from pg_roles where rolname='orm'")" = 1 ] || psql_pg "create role orm login password 'orm'"
for db in orm orm2; do
  [ "$(psql_pg "select 1 from pg_database where datname='$db'")" = 1 ] || psql_pg "create database $db owner orm"
done
