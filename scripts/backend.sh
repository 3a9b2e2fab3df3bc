#!/usr/bin/env bash
# CoTaxi's local backend for runs and tests: PostgreSQL 15 + PostGIS, parse-server and
# firebase-server, all on 127.0.0.1.
#   scripts/backend.sh start   install what is missing, start what is not running, wait until all answer
#   scripts/backend.sh stop    stop what start started (PostgreSQL only if start started it)
#   scripts/backend.sh reset   empty the app's data and the push log (the test command runs it first)
# Ports: parse-server PARSE_PORT (1337, mounted at /parse), firebase-server FIREBASE_PORT (5000).
# Pid files, logs and markers are in server/run/; pushes are recorded in PUSH_LOG (server/pushes.log).
set -euo pipefail

ROOT=$(cd "$(dirname "$0")/.." && pwd)
SERVER="$ROOT/server"
RUN="$SERVER/run"
PG_VERSION=15
PG_PORT=5432
PARSE_PORT=${PARSE_PORT:-1337}
FIREBASE_PORT=${FIREBASE_PORT:-5000}
export PARSE_PORT FIREBASE_PORT

log() { echo "backend: $*"; }

export PGOPTIONS='-c client_min_messages=warning'  # su keeps it: psql then prints no NOTICE
as_postgres() { su postgres -s /bin/sh -c "cd / && $1"; }

sql() { as_postgres "psql -v ON_ERROR_STOP=1 -p $PG_PORT -d ${2:-postgres} -tAc \"$1\""; }

alive() { [ -f "$RUN/$1.pid" ] && kill -0 "$(cat "$RUN/$1.pid")" 2>/dev/null; }

parse_up() { curl -sf "http://127.0.0.1:$PARSE_PORT/parse/health" >/dev/null 2>&1; }

firebase_up() { (exec 3<>"/dev/tcp/127.0.0.1/$FIREBASE_PORT") 2>/dev/null; }

install_missing() {
  local pkgs="curl postgresql postgresql-$PG_VERSION-postgis-3" missing=""
  for p in $pkgs; do
    dpkg-query -W -f='${Status}' "$p" 2>/dev/null | grep -q "ok installed" || missing="$missing $p"
  done
  if [ -n "$missing" ]; then
    log "installing$missing"
    export DEBIAN_FRONTEND=noninteractive
    apt-get install -y $missing || { apt-get update && apt-get install -y $missing; }
  fi
  if [ ! -f "$SERVER/node_modules/.package-lock.json" ]; then
    log "npm ci in server/"
    (cd "$SERVER" && npm ci --no-audit --no-fund)
  fi
}

start_postgres() {
  if ! pg_isready -q -h 127.0.0.1 -p $PG_PORT; then
    log "starting PostgreSQL $PG_VERSION"
    pg_ctlcluster $PG_VERSION main start
    touch "$RUN/postgres.started"
    for _ in $(seq 60); do pg_isready -q -h 127.0.0.1 -p $PG_PORT && break; sleep 0.5; done
    pg_isready -q -h 127.0.0.1 -p $PG_PORT || { log "PostgreSQL does not answer"; exit 1; }
  fi
  [ "$(sql "SELECT 1 FROM pg_roles WHERE rolname='cotaxi'")" = 1 ] ||
    sql "CREATE ROLE cotaxi LOGIN PASSWORD 'cotaxi'" >/dev/null
  [ "$(sql "SELECT 1 FROM pg_database WHERE datname='cotaxi'")" = 1 ] ||
    sql "CREATE DATABASE cotaxi OWNER cotaxi" >/dev/null
  sql "CREATE EXTENSION IF NOT EXISTS postgis" cotaxi >/dev/null
}

# start_bg NAME CHECK COMMAND...: start COMMAND in the background unless CHECK already answers
start_bg() {
  local name=$1 check=$2; shift 2
  if $check; then return 0; fi
  if ! alive "$name"; then
    log "starting $name"
    (cd "$SERVER" && exec setsid nohup "$@" >>"$RUN/$name.log" 2>&1 </dev/null) &
    echo $! >"$RUN/$name.pid"
  fi
}

wait_for() {
  local name=$1 check=$2
  for _ in $(seq 120); do
    if $check; then log "$name is up"; return 0; fi
    if ! alive "$name"; then break; fi
    sleep 0.5
  done
  log "$name did not come up; end of $RUN/$name.log:"
  tail -n 30 "$RUN/$name.log" >&2 || true
  exit 1
}

start() {
  mkdir -p "$RUN"
  install_missing
  start_postgres
  start_bg parse parse_up node index.js
  start_bg firebase firebase_up node node_modules/firebase-server/bin/firebase-server.js \
    -p "$FIREBASE_PORT" -a 127.0.0.1 -n "127.0.0.1:$FIREBASE_PORT" -e
  wait_for parse parse_up
  wait_for firebase firebase_up
  log "parse-server http://127.0.0.1:$PARSE_PORT/parse (app id cotaxi), firebase-server http://127.0.0.1:$FIREBASE_PORT"
}

stop_bg() {
  local name=$1 pid
  alive "$name" || { rm -f "$RUN/$name.pid"; return 0; }
  pid=$(cat "$RUN/$name.pid")
  log "stopping $name ($pid)"
  kill "$pid" 2>/dev/null || true
  for _ in $(seq 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
  kill -9 "$pid" 2>/dev/null || true
  rm -f "$RUN/$name.pid"
}

stop() {
  stop_bg parse
  stop_bg firebase
  if [ -f "$RUN/postgres.started" ]; then
    log "stopping PostgreSQL $PG_VERSION"
    pg_ctlcluster $PG_VERSION main stop || true
    rm -f "$RUN/postgres.started"
  fi
}

# Empties every class's rows (users, installations and the app's classes); parse-server's own
# schema and config and PostGIS's reference table stay.
reset() {
  as_postgres "psql -q -v ON_ERROR_STOP=1 -p $PG_PORT -d cotaxi" <<'SQL' >/dev/null
DO $$ DECLARE t text; BEGIN
  FOR t IN SELECT tablename FROM pg_tables WHERE schemaname = 'public' AND tablename NOT IN
      ('_SCHEMA', '_Hooks', '_GlobalConfig', '_GraphQLConfig', '_Audience', '_JobSchedule', 'spatial_ref_sys') LOOP
    EXECUTE format('TRUNCATE %I', t);
  END LOOP;
END $$;
SQL
  : >"${PUSH_LOG:-$SERVER/pushes.log}"
  log "data reset"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  reset) reset ;;
  *) echo "usage: $0 start|stop|reset" >&2; exit 2 ;;
esac
