#!/usr/bin/env bash
# Starts the real Cassandra 2.2.19 (Thrift on 127.0.0.1:9160) for the app, with its data under
# stubs/cassandra/target, and makes sure the controller's keyspace sdnctl_db exists.
# Does nothing but the keyspace check when Cassandra already answers. Stop it with stop.sh.
set -euo pipefail
DIR="$(cd "$(dirname "$0")" && pwd)"
T="$DIR/target"
if [ ! -f "$T/lib/cassandra-all-2.2.19.jar" ]; then
  mvn -q -B -f "$DIR/pom.xml" dependency:copy-dependencies -DoutputDirectory="$T/lib"
fi
CP="$T/lib/*"
ensure() { java -cp "$CP" "$DIR/src/EnsureKeyspace.java" "$1"; }
if ensure 0 >/dev/null 2>&1; then
  echo "Cassandra already answers on 127.0.0.1:9160."
  exit 0
fi
mkdir -p "$T/db"
sed "s|@DIR@|$T/db|g" "$DIR/cassandra.yaml" > "$T/cassandra.yaml"
OPENS=""
for p in java.lang java.lang.reflect java.lang.ref java.util java.util.concurrent java.util.concurrent.atomic \
         java.util.concurrent.locks java.io java.nio java.nio.channels sun.nio.ch java.net java.math java.text \
         java.security jdk.internal.ref jdk.internal.misc; do
  OPENS="$OPENS --add-opens java.base/$p=ALL-UNNAMED"
done
nohup java -Xms512m -Xmx1g -XX:+UseG1GC \
  --add-exports java.base/sun.nio.ch=ALL-UNNAMED --add-exports java.base/jdk.internal.ref=ALL-UNNAMED $OPENS \
  -Dcassandra.config="file://$T/cassandra.yaml" -Dcassandra.storagedir="$T/db" \
  -Dcassandra-foreground=yes -Djava.net.preferIPv4Stack=true \
  -cp "$CP" org.apache.cassandra.service.CassandraDaemon > "$T/cassandra.log" 2>&1 &
echo $! > "$T/cassandra.pid"
echo "Cassandra starting (pid $(cat "$T/cassandra.pid"), log $T/cassandra.log)..."
ensure 180
