#!/bin/bash
# Replacement for the app's server, used in tests and runs; written from the app's callers.
# Usage: stubs/run.sh PORT   (builds quietly when needed, then serves on 127.0.0.1:PORT in the foreground)
set -e
cd "$(dirname "$0")"
PORT="${1:?usage: run.sh PORT}"
if [ ! -d target/classes ] || [ ! -d target/lib ] || [ -n "$(find src pom.xml -newer target/classes -type f 2>/dev/null | head -1)" ]; then
  mvn -q -B -f pom.xml package >&2
  touch target/classes
fi
exec java -cp "target/classes:target/lib/*" com.dormetro.stub.Stub "$PORT"
