#!/usr/bin/env bash
# Puts pdf.js, from the npm package pdfjs-dist (pinned), into the assets folder $2 under pdfjs/,
# for the reader's PDF view. The package is fetched once into $1 (a build folder, never committed)
# and reused by later builds. Its licence (Apache-2.0) goes along with it.
set -euo pipefail
version=3.11.174
cache=$1
dest=$2
pkg=$cache/pdfjs-dist-$version
if [ ! -f "$pkg/build/pdf.worker.min.js" ]; then
    mkdir -p "$cache"
    tgz=$(cd "$cache" && npm pack --silent "pdfjs-dist@$version")
    rm -rf "$pkg" && mkdir -p "$pkg"
    tar -xzf "$cache/$tgz" -C "$pkg" --strip-components=1
    rm "$cache/$tgz"
fi
mkdir -p "$dest/pdfjs"
cp "$pkg/build/pdf.min.js" "$pkg/build/pdf.worker.min.js" "$dest/pdfjs/"
cp "$pkg/LICENSE" "$dest/pdfjs/LICENSE-pdfjs"
