#!/usr/bin/env bash
# Runs aapt 1 on src/main/res and the AARs' res: writes R.java for the app and for each library
# package to <build dir>/generated-sources/r, the resource package <build dir>/resources.ap_, and
# the properties through which Robolectric finds them. Arguments: project folder, build folder.
set -euo pipefail
base="$1"
out="${2:-$base/target}"
aars="$base/target/libs/aar"
gen="$out/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen" "$out/robolectric/com/android/tools"
args=(-S "$base/src/main/res")
pkgs=()
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$out/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$out/robolectric/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=kr.pelvara.common
PROPS
