#!/usr/bin/env bash
# Builds the app and runs its tests (Robolectric, with the server replacement started in-process),
# installing from Debian what the build needs where it is missing.
set -euo pipefail
cd "$(dirname "$0")/.."
need=()
[ -x /usr/lib/android-sdk/build-tools/debian/aapt2 ] || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v unzip >/dev/null || need+=(unzip)
# npm fetches pdf.js for the reader's PDF view (tools/fetch-pdfjs.sh).
command -v npm >/dev/null || need+=(npm)
# The server replacement speaks with espeak-ng and makes MP3 of it with lame.
command -v espeak-ng >/dev/null || need+=(espeak-ng)
command -v lame >/dev/null || need+=(lame)
# The server replacement reads handwritten pages with tesseract.
command -v tesseract >/dev/null || need+=(tesseract-ocr)
if [ ${#need[@]} -gt 0 ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}"
fi
mvn -B test "$@"
