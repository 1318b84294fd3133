#!/usr/bin/env bash
# Links the app's resources with aapt2: compiles src/main/res, links it with the AARs' compiled
# resources (from android-libs, $1) against Debian's Android framework resources into
# $2/resources.ap_ with the assets (src/main/assets and pdf.js, see fetch-pdfjs.sh), and writes
# the R classes of the library packages to $2/generated-sources/r.
# The app's own R is the committed R.java (src/main/res/values/public.xml pins its numbers), so
# the generated one is dropped. Last, it tells Robolectric where the manifest, resources and
# assets are (com/android/tools/test_config.properties on the test class path).
set -euo pipefail
libs=$1
out=$2
root=$(cd "$(dirname "$0")/.." && pwd)
aapt2=${AAPT2:-/usr/lib/android-sdk/build-tools/debian/aapt2}
framework=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
gen=$out/generated-sources/r
mkdir -p "$out/res" "$out/test-classes/com/android/tools"
rm -rf "$gen" && mkdir -p "$gen"
"$aapt2" compile --dir "$root/src/main/res" -o "$out/res/app.zip"
# The assets: the app's own, and pdf.js fetched from npm.
rm -rf "$out/assets" && mkdir -p "$out/assets"
[ -d "$root/src/main/assets" ] && cp -r "$root/src/main/assets/." "$out/assets/"
bash "$root/tools/fetch-pdfjs.sh" "$out/npm" "$out/assets"
flats=()
for f in "$libs"/res-flat/*.zip; do flats+=(-R "$f"); done
"$aapt2" link --auto-add-overlay --non-final-ids -I "$framework" \
    --manifest "$root/src/main/AndroidManifest.xml" -o "$out/resources.ap_" --java "$gen" \
    --extra-packages "$(paste -sd: "$libs/packages.txt")" -A "$out/assets" \
    "${flats[@]}" "$out/res/app.zip"
rm "$gen/app/welmevo/pocket/R.java"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$out/assets
android_custom_package=app.welmevo.pocket
PROPS
