#!/usr/bin/env bash
# Builds CoTaxi and runs all its tests on a clean checkout: installs what the build needs, starts
# the backend on this machine, runs the Maven tests, then stops what it started.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/build-deps.sh
# A backend that already runs is left running; one started here is stopped at the end.
if ! curl -sf http://127.0.0.1:1337/parse/health >/dev/null 2>&1; then
  trap 'bash scripts/backend.sh stop' EXIT
fi
bash scripts/backend.sh start
bash scripts/backend.sh reset
mvn -B -ntp clean test
