#!/usr/bin/env bash
# Starts the stub server on loopback and runs the example host on a calls file:
#   example/run.sh CALLS_FILE [PORT]   (calls files name 127.0.0.1:8480, and 8481 for HTTPS; another
#   PORT replaces them with PORT and PORT + 1)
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
sed "s/127.0.0.1:8480/127.0.0.1:$port/g; s/127.0.0.1:8481/127.0.0.1:$((port + 1))/g" "$calls" > "target/calls-$port.jsonl"
java -Drobolectric.usePreinstrumentedJars=false -cp "$cp" example.ExampleHost "target/calls-$port.jsonl"
