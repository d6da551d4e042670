#!/usr/bin/env bash
# Unzips each AAR in $1/aar-files into $1/aar/<name>. aapt 1 rejects <id name="x"/> in values.xml
# (lifecycle, savedstate): it is rewritten to <item type="id" name="x"/>.
set -euo pipefail
out="$1"
for f in "$out"/aar-files/*.aar; do
  name=$(basename "$f" .aar)
  dir="$out/aar/$name"
  [ -f "$dir/classes.jar" ] && [ "$dir/classes.jar" -nt "$f" ] && continue
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$f" -d "$dir"
  [ -f "$dir/classes.jar" ] || (cd "$dir" && mkdir -p empty && jar cf classes.jar -C empty .)
  find "$dir" -path '*/res/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  touch "$dir/classes.jar"
done
