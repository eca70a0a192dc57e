#!/usr/bin/env bash
# Starts the stub server on loopback and runs the example host on a calls file:
#   example/run.sh CALLS_FILE [PORT]   (PORT defaults to 8480, the port example/calls.jsonl names)
set -euo pipefail
calls=$(realpath "$1")
port=${2:-8480}
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/example.cp
cp=target/test-classes:target/classes:$(cat target/example.cp)
java -cp "$cp" stubserver.StubServer "$port" &
server=$!
trap 'kill $server' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do sleep 0.2; done
java -Drobolectric.usePreinstrumentedJars=false -cp "$cp" example.ExampleHost "$calls"
