#!/bin/bash
# Puts the AARs' classes on the class path, fetches cordova.js from the npm package cordova-android,
# and makes R plus the binary resource table with Debian's aapt from src/main/res and every AAR's res.
# Called by Maven (pom.xml) with the build directory as its argument.
set -e
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/generated-test-resources/com/android/tools"

res_args=()
packages=()
for file in "$target"/aars/*.aar; do
  aar="${file%.aar}"
  if [ ! -d "$aar" ]; then mkdir -p "$aar" && (cd "$aar" && jar xf "$file"); fi
  if [ -f "$aar/classes.jar" ]; then (cd "$target/classes" && jar xf "$aar/classes.jar"); fi
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$target/classes/META-INF"

# assets: the app's own, plus cordova.js from cordova-android@10.1.1
rm -rf "$target/assets" && mkdir -p "$target/assets"
cp -r "$base/src/main/assets/." "$target/assets/"
if [ ! -f "$target/npm/package/templates/project/assets/www/cordova.js" ]; then
  mkdir -p "$target/npm" && (cd "$target/npm" && npm pack --silent cordova-android@10.1.1 >/dev/null && tar xzf cordova-android-10.1.1.tgz)
fi
cp "$target/npm/package/templates/project/assets/www/cordova.js" "$target/assets/www/cordova.js"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -A "$target/assets" \
  --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_"

cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=com.velvalia.app02shc
PROPS
