#!/usr/bin/env bash
# Starts the app here: MainActivity in Robolectric (src/test/kotlin/com/belretra/pulsar/StartApp.kt).
# Prints the texts of each screen and writes PNGs to target/screens/. Extra arguments go to Maven,
# e.g. build/start.sh -Dpulsar.pin=246810
set -euo pipefail
cd "$(dirname "$0")/.."
exec mvn -B -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "$@"
