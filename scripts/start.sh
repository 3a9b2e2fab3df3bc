#!/usr/bin/env bash
# Starts CoTaxi: the backend on this machine, then the launcher activity in Robolectric. The run
# prints the text the screen shows and saves a picture of it to target/screen.png, then stops what
# it started.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/build-deps.sh
# A backend that already runs is left running; one started here is stopped at the end.
if ! curl -sf http://127.0.0.1:1337/parse/health >/dev/null 2>&1; then
  trap 'bash scripts/backend.sh stop' EXIT
fi
bash scripts/backend.sh start
mvn -q test -Dtest=AppStart
