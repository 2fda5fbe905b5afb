#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R and resources.ap_ with Debian's aapt.
# Usage: build/aapt.sh <target dir>
set -euo pipefail
T=$1
B=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-config/com/android/tools"
if [ ! -f "$T/aars.unpacked" ]; then
  (cd "$T/aar-files" && find . -name '*.aar') | while read -r a; do
    mkdir -p "$T/aars/${a%.aar}" && unzip -qo "$T/aar-files/$a" -d "$T/aars/${a%.aar}"
  done
  find "$T/aars" \( -name classes.jar -o -path '*/libs/*.jar' \) | while read -r j; do
    unzip -qo "$j" -d "$T/classes"
  done
  rm -rf "$T/classes/META-INF"; touch "$T/aars.unpacked"
fi
RES=(-S "$B/src/main/res")
[ -d "$B/src/test/res" ] && RES+=(-S "$B/src/test/res")
PKGS=()
for m in $(find "$T/aars/" -name AndroidManifest.xml | sort); do
  d=$(dirname "$m")
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res")
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)")
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -v '^$' | paste -sd:)
aapt package -f -m --auto-add-overlay --extra-packages "$EXTRA" \
  -M "$B/src/main/AndroidManifest.xml" "${RES[@]}" -A "$B/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_custom_package=it.weblink.uppordinilibreria
PROPS
