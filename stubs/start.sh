#!/usr/bin/env bash
# The start (see README.md): builds the app, then runs it under Robolectric with the stub server
# and the stand-in cable. Arguments go to com.solbevio.stubs.start.Start.
set -euo pipefail
cd "$(dirname "$0")/.."
out=${BUILD_DIR:-$PWD/target}
mvn -q test-compile dependency:build-classpath -Dbuild.dir="$out" -Dmdep.outputFile="$out/classpath.txt" -Dmdep.includeScope=test >&2
exec java --add-opens java.base/sun.nio.ch=ALL-UNNAMED --add-opens java.base/java.io=ALL-UNNAMED \
    -cp "$out/test-classes:$out/classes:$out/aar/test-classes:$(cat "$out/classpath.txt")" \
    com.solbevio.stubs.start.Start "$@"
