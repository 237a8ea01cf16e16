#!/usr/bin/env bash
# Stand-in data store set-up: PostgreSQL with PostGIS from Debian on 127.0.0.1, for the data store tests.
#
# Installs PostgreSQL and PostGIS when missing, starts a cluster of its own (run as the postgres
# user) and creates the test database, its user, the PostGIS extension and the SQL function
# ST_Geometry(wkt, srid) that the default dialect calls. Running it again keeps what is there.
# Settings (environment): PGPORT (5432), GAE_TEST_PGDATA (/tmp/gae-pgdata-$PGPORT),
# GAE_TEST_JDBC_USER (gaetest), GAE_TEST_JDBC_PASSWORD (gaetest); the database is gaetest.
set -euo pipefail

port="${PGPORT:-5432}"
data="${GAE_TEST_PGDATA:-/tmp/gae-pgdata-$port}"
db=gaetest
user="${GAE_TEST_JDBC_USER:-gaetest}"
password="${GAE_TEST_JDBC_PASSWORD:-gaetest}"

newest_bin() { ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1; }

if [ -z "$(newest_bin)" ] || ! ls /usr/share/postgresql/*/extension/postgis.control >/dev/null 2>&1; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -q
  [ -n "$(newest_bin)" ] || apt-get install -y -q postgresql
  version="$(basename "$(dirname "$(newest_bin)")")"
  apt-get install -y -q postgis "postgresql-$version-postgis-3"
fi
bin="$(newest_bin)"

# The server refuses to run as root: run it, and the superuser's psql, as postgres when root.
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

if ! as_pg "$bin/pg_isready" -q -h "$data" -p "$port"; then
  if [ ! -s "$data/PG_VERSION" ]; then
    mkdir -p "$data"
    [ "$(id -u)" = 0 ] && chown postgres: "$data"
    chmod 700 "$data"
    as_pg "$bin/initdb" -D "$data" -U postgres --auth-local=trust --auth-host=scram-sha-256 \
      -E UTF8 --locale=C.UTF-8 >/dev/null
  fi
  # No server answers on this directory's socket: lock files left by one that ended without a clean stop
  # are stale, and the process id they hold may belong to another process by now.
  rm -f "$data/postmaster.pid" "$data/.s.PGSQL.$port.lock"
  if ! as_pg "$bin/pg_ctl" -D "$data" -l "$data/server.log" -w -t 60 \
      -o "-c listen_addresses=127.0.0.1 -p $port -k $data" start >/dev/null; then
    cat "$data/server.log" >&2
    exit 1
  fi
fi

psql_su() { as_pg "$bin/psql" -h "$data" -p "$port" -U postgres -X -q -v ON_ERROR_STOP=1 "$@"; }

psql_su -d postgres -v user="$user" -v password="$password" -v db="$db" <<'SQL'
SELECT format('CREATE ROLE %I LOGIN', :'user')
 WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'user') \gexec
ALTER ROLE :"user" PASSWORD :'password';
SELECT format('CREATE DATABASE %I OWNER %I', :'db', :'user')
 WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'db') \gexec
SQL

psql_su -d "$db" <<'SQL'
SET client_min_messages = warning;
CREATE EXTENSION IF NOT EXISTS postgis;
-- Stand-in for the ST_Geometry(wkt, srid) constructor that the default dialect calls and PostGIS lacks.
CREATE OR REPLACE FUNCTION ST_Geometry(wkt text, srid integer) RETURNS geometry
  LANGUAGE sql IMMUTABLE STRICT PARALLEL SAFE
  AS 'SELECT ST_GeomFromText(wkt, srid)';
SQL

echo "PostgreSQL with PostGIS: jdbc:postgresql://localhost:$port/$db (user $user), data in $data"
