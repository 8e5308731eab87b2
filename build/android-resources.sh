#!/usr/bin/env bash
# Makes what an Android build would before javac: merges the unpacked AARs' classes into one jar,
# links the app's and the AARs' resources with aapt (R classes and the resource table), and tells
# Robolectric where that table is. Usage: android-resources.sh <build dir>
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=$1
aars=$out/aars

# 0. Unpack each AAR that maven-dependency-plugin copied, once.
for aar in "$out"/aar-files/*.aar; do
  dir=$aars/$(basename "$aar" .aar)
  [ -d "$dir" ] || { mkdir -p "$dir" && (cd "$dir" && jar xf "$aar"); }
done

# 1. The AARs' classes (classes.jar and libs/*.jar) go into the output folder, which is on every
# class path (Maven puts no AAR on one).
stamp=$out/aar-classes.stamp
if [ ! -f "$stamp" ] || [ -n "$(find "$aars" -mindepth 1 -maxdepth 1 -newer "$stamp" | head -1)" ]; then
  mkdir -p "$out/classes"
  for jar in "$aars"/*/classes.jar "$aars"/*/libs/*.jar; do
    [ -f "$jar" ] || continue
    (cd "$out/classes" && jar xf "$jar")
  done
  rm -rf "$out/classes/META-INF"
  touch "$stamp"
fi

# 2. One aapt run: the app's resources first (they win), then each AAR's, R for every package.
args=(-S "$root/src/main/res")
packages=()
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$package" ] && packages+=("$package")
done
rm -rf "$out/generated-sources/r"
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -A "$root/src/main/assets" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"

# 3. Robolectric reads the linked table through this file on the test class path.
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=in.torririx.yagi
PROPS
