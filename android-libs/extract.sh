#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to $1/aar: each classes.jar (and any
# bundled libs/*.jar) into $1/classes, each res/ compiled by aapt2 into $1/res-flat/<aar>.zip,
# and each library's package name into $1/packages.txt (for aapt2 link --extra-packages).
set -euo pipefail
out=$1
aapt2=${AAPT2:-/usr/lib/android-sdk/build-tools/debian/aapt2}
stamp=$out/aar/.extracted
[ -f "$stamp" ] && [ -z "$(find "$out/aar" -name '*.aar' -newer "$stamp")" ] && exit 0
rm -rf "$out/res-flat" "$out/unpacked" && mkdir -p "$out/classes" "$out/res-flat" "$out/unpacked"
: > "$out/packages.txt"
for aar in "$out"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/unpacked/$name
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        "$aapt2" compile --dir "$dir/res" -o "$out/res-flat/$name.zip"
        sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1 >> "$out/packages.txt"
    fi
done
touch "$stamp"
