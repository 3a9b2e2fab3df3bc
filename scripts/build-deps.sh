#!/usr/bin/env bash
# Installs what the build needs from Debian, where it is missing: a JDK and Maven, aapt (it makes
# R and the resource package) and android-framework-res (the framework resources aapt links to).
set -euo pipefail
missing=""
for p in aapt android-framework-res; do
  dpkg-query -W -f='${Status}' "$p" 2>/dev/null | grep -q "ok installed" || missing="$missing $p"
done
command -v mvn >/dev/null || missing="$missing maven"
command -v javac >/dev/null || missing="$missing default-jdk-headless"
if [ -n "$missing" ]; then
  echo "build-deps: installing$missing"
  export DEBIAN_FRONTEND=noninteractive
  apt-get install -y $missing || { apt-get update && apt-get install -y $missing; }
fi
