#!/usr/bin/env bash
# Start the local Parse Server (PostgreSQL 15 + PostGIS on 127.0.0.1:5433, parse-server on 127.0.0.1:1337).
# Run as root on Debian with postgresql and postgresql-15-postgis-3 installed. Idempotent.
set -euo pipefail
cd "$(dirname "$0")"
BASE=/var/lib/postgresql/lormeren-pg   # must be reachable by the postgres OS user
PGBIN=/usr/lib/postgresql/15/bin
PGPORT=5433
HEALTH=http://127.0.0.1:1337/parse/health

if ! runuser -u postgres -- "$PGBIN/pg_ctl" -D "$BASE/data" status >/dev/null 2>&1; then
  mkdir -p "$BASE/sock" && chown -R postgres:postgres "$BASE"
  if [ ! -f "$BASE/data/PG_VERSION" ]; then
    runuser -u postgres -- "$PGBIN/initdb" -D "$BASE/data" -U postgres -A trust -E UTF8 --locale=C.UTF-8 >/dev/null
  fi
  runuser -u postgres -- "$PGBIN/pg_ctl" -D "$BASE/data" -l "$BASE/postgres.log" -w -t 60 \
    -o "-c listen_addresses=127.0.0.1 -p $PGPORT -k $BASE/sock" start
fi
PSQL="$PGBIN/psql -h 127.0.0.1 -p $PGPORT -U postgres -v ON_ERROR_STOP=1 -q"
$PSQL -d postgres -tc "SELECT 1 FROM pg_roles WHERE rolname='parse'" | grep -q 1 ||
  $PSQL -d postgres -c "CREATE ROLE parse LOGIN PASSWORD 'parse'"
$PSQL -d postgres -tc "SELECT 1 FROM pg_database WHERE datname='parse'" | grep -q 1 ||
  $PSQL -d postgres -c "CREATE DATABASE parse OWNER parse"
$PSQL -d parse -c "SET client_min_messages=warning; CREATE EXTENSION IF NOT EXISTS postgis"

[ -d node_modules ] || npm ci --no-audit --no-fund

if curl -sf "$HEALTH" >/dev/null; then echo "parse-server already up"; exit 0; fi
setsid nohup node index.js > server.log 2>&1 < /dev/null &
echo $! > server.pid
for i in $(seq 1 60); do
  if curl -sf "$HEALTH" >/dev/null; then echo "parse-server up (pid $(cat server.pid))"; exit 0; fi
  sleep 1
done
echo "parse-server did not start"; tail -50 server.log; exit 1
