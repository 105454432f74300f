#!/bin/bash
# Android build steps that Maven has no plugin for here (see README): unpack the AARs that
# maven-dependency-plugin copied into target/aars, put their classes into target/classes, make R for the
# app and for every library package with Debian's aapt, and tell Robolectric where the app's resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res_args=() packages=()
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes -x 'META-INF/*' 2>/dev/null || true
  for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes -x 'META-INF/*' 2>/dev/null || true; done
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# AARs that only the tests use (androidx.test for Robolectric): their classes go to target/test-classes.
for aar in $T/test-aars/*.aar; do
  if [ ! -f $T/aars/$(basename "$aar") ]; then
    unzip -q -o -p "$aar" classes.jar > $T/test.jar && unzip -q -o $T/test.jar -d $T/test-classes -x 'META-INF/*' 2>/dev/null || true
  fi
done
rm -f $T/test.jar
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$extra" -F $T/resources.ap_
root=$(pwd)
{
  echo "android_merged_manifest=$root/src/main/AndroidManifest.xml"
  echo "android_resource_apk=$root/$T/resources.ap_"
  echo "android_custom_package=com.jalvivia.yards"
  if [ -d src/main/assets ]; then echo "android_merged_assets=$root/src/main/assets"; fi
} > $T/test-classes/com/android/tools/test_config.properties
