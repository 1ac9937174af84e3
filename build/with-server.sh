#!/usr/bin/env bash
# Starts the server replacement (stubs/) on a free port of this machine, points the app at it through
# the app's setting file (sdcard/.postchat/setting.txt, read relative to the working directory),
# runs the given command, then stops the server.
set -u
cd "$(dirname "$0")/.."
port=${STUB_PORT:-$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')}
mkdir -p sdcard/.postchat
log=sdcard/stub-server.log
setsid bash stubs/run.sh "$port" > "$log" 2>&1 &
pid=$!
trap 'kill -- -$pid 2>/dev/null' EXIT
for _ in $(seq 1 300); do
    grep -q "listening" "$log" && break
    kill -0 $pid 2>/dev/null || { cat "$log"; exit 1; }
    sleep 1
done
echo "http://127.0.0.1:$port" > sdcard/.postchat/setting.txt
"$@"
