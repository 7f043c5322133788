#!/usr/bin/env bash
# Generates R for the app and for every library package, and the resource archive, with aapt v1.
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
packages=(co.omise.android androidx.media)
for lib in "$target"/aar/*/; do
  # aapt v1 does not read <id name="x"/> in values files.
  find "$lib" -path '*/res/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  [ -d "$lib/res" ] && args+=(-S "$lib/res")
  packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
mkdir -p "$target/java"
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" \
  -I "$framework" -J "$target/java" -F "$target/resources.ap_" \
  --extra-packages "$extra"
