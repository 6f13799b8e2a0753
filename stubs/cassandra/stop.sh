#!/usr/bin/env bash
# Stops the Cassandra that start.sh started.
DIR="$(cd "$(dirname "$0")" && pwd)"
PID_FILE="$DIR/target/cassandra.pid"
if [ -f "$PID_FILE" ]; then
  kill "$(cat "$PID_FILE")" 2>/dev/null || true
  rm -f "$PID_FILE"
fi
