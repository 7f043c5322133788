#!/usr/bin/env bash
# Generates R for the app and for every library package, and the resource archive, with aapt v1.
# Also merges the libraries' manifests into TARGET_DIR/AndroidManifest.xml.
# Unpacks each AAR of TARGET_DIR/aar-files into TARGET_DIR/aar/NAME first.
# Usage: aapt.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
for aar in "$target"/aar-files/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  [ -d "$dir" ] && [ "$dir" -nt "$aar" ] && continue
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
done
args=()
packages=()
for lib in "$target"/aar/*/; do
  # aapt v1 does not read <id name="x"/> in values files, nor know android:lStar (API 31).
  find "$lib" -path '*/res/values*/*.xml' -exec sed -i -E -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
  [ -d "$lib/res" ] && args+=(-S "$lib/res")
  packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
python3 "$root/build/merge_manifest.py" "$root/src/main/AndroidManifest.xml" "$target/AndroidManifest.xml" "$target"/aar/*/AndroidManifest.xml
mkdir -p "$target/java"
aapt package -f -m --auto-add-overlay \
  -M "$target/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" -A "$root/src/main/assets" \
  -I "$framework" -J "$target/java" -F "$target/resources.ap_" \
  --extra-packages "$extra"
# Without android:lStar, core's ColorStateListItem_android_lStar is read as the library's own lStar.
find "$target/java" -name R.java -exec sed -i -E \
  's#^(\s*)public static final int ColorStateListItem_lStar = ([0-9]+);#&\n\1public static final int ColorStateListItem_android_lStar = \2;#' {} +
