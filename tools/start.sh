#!/usr/bin/env bash
# Starts the app as its host here does: MainActivity under Robolectric (the AppStart launcher), against the
# backend stand-in, which is started first when nothing answers on port 8999 and stopped afterwards.
set -euo pipefail
cd "$(dirname "$0")/.."

answering() { (exec 3<>/dev/tcp/127.0.0.1/8999) 2>/dev/null; }
started=""
if ! answering; then
  mkdir -p target
  java stubs/server/BackendStub.java > target/backend-stub.log 2>&1 &
  started=$!
  trap 'kill $started 2>/dev/null' EXIT
  for _ in $(seq 100); do answering && break; sleep 0.2; done
fi
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
