#!/usr/bin/env bash
# Starts the stand-ins on this machine: Debian's IceGrid registry (the locator that
# ice.registry names) and the message agent stand-in; stops both when it ends.
# Build first (mvn -q -DskipTests package).
set -u
cd "$(dirname "$0")/.."
data=$(mktemp -d)
trap 'kill $(jobs -p) 2>/dev/null; wait; rm -rf "$data"' EXIT
trap 'exit 0' INT TERM
icegridregistry --Ice.Config=stubs/registry.cfg --IceGrid.Registry.LMDB.Path="$data" &
for i in $(seq 100); do (: </dev/tcp/127.0.0.1/4061) 2>/dev/null && break; sleep 0.1; done
java -cp "target/classes:$(cat target/classpath.txt)" com.welrerio.mspaces.ice.msg.MessageAgent &
wait -n
