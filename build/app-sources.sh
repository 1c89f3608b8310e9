#!/usr/bin/env bash
# Copies src/main/java to target/app-sources, leaving out the files named in build/excluded-sources.txt
# (one path under src/main/java a line, then "#" and the compile error that keeps it out).
# The Kotlin compiler gets target/app-sources as the main source directory (see pom.xml).
set -euo pipefail
: "${BASEDIR:?}" "${BUILD_DIR:?}"
SRC=$BASEDIR/src/main/java
OUT=$BUILD_DIR/app-sources
LIST=$BASEDIR/build/excluded-sources.txt
rm -rf "$OUT" && mkdir -p "$OUT"
cp -r "$SRC"/. "$OUT"/
n=0
if [ -f "$LIST" ]; then
  while IFS= read -r line; do
    path=$(sed 's/#.*//; s/[[:space:]]*$//' <<<"$line")
    [ -n "$path" ] || continue
    [ -f "$SRC/$path" ] || { echo "[app-sources] $path is on the exclusion list but does not exist" >&2; exit 1; }
    rm -f "$OUT/$path"
    n=$((n + 1))
  done < "$LIST"
fi
echo "[app-sources] $(find "$OUT" -name '*.kt' -o -name '*.java' | wc -l) source files, $n excluded (build/excluded-sources.txt)"
