#!/usr/bin/env bash
# Compile the app's resources together with the AARs' resources with Debian's aapt (Android 10, API 29).
# Usage: aapt.sh <app module dir> <dir written by AarPrep (aapt-args.txt, packages.txt)> <output dir (target)>
# Writes <out>/generated-sources/r/**/R.java (app package + every AAR package) and <out>/resources.ap_
set -euo pipefail
app="$1"; libs="$2"; out="$3"; here="$(cd "$(dirname "$0")" && pwd)"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }
mapfile -t LIB < "$libs/aapt-args.txt"
rm -rf "$out/generated-sources/r"; mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$app/src/main/AndroidManifest.xml" \
  -S "$app/src/main/res" "${LIB[@]}" \
  -A "$app/src/main/assets" \
  -I "$FRAMEWORK" \
  -J "$out/generated-sources/r" \
  -F "$out/resources.ap_" \
  --output-text-symbols "$out"
java "$here/LibR.java" "$out/R.txt" "$libs/packages.txt" "$out/generated-sources/r"
