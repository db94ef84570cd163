#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin at generate-sources, from the project root):
# unpacks the AARs that dependency:copy-dependencies put in target/aar and target/aar-test, links the
# resources with Debian's aapt, writes the R classes and Robolectric's test_config.properties.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/aapt" "$T/aapt-sym"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt" "$T/aapt-sym"
res=()
pkgs=()
for aar in "$T"/aar/*.aar "$T"/aar-test/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  [ -d "$d" ] && continue
  unzip -q -o "$aar" -d "$d"
  out="$T/classes"
  case "$aar" in "$T"/aar-test/*) out="$T/test-classes" ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$out"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 reads neither <id name=.../> nor attributes newer than Android 10.
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e 's# android:lStar="[^"]*"##g' -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I "$FW" -F "$T/resources.apk" -J "$T/generated-sources/aapt" --extra-packages "$extra" \
  --output-text-symbols "$T/aapt-sym"
# The app's own R.java is hand-written (src/main/java); res/values/public.xml keeps aapt's ids equal to it.
rm -f "$T/generated-sources/aapt/wtf/gde/messenger/R.java"
{
  echo "android_resource_apk=$PWD/$T/resources.apk"
  echo "android_merged_manifest=$PWD/src/main/AndroidManifest.xml"
  echo "android_custom_package=wtf.gde.messenger"
  if [ -d src/main/assets ]; then echo "android_merged_assets=$PWD/src/main/assets"; fi
} > "$T/test-classes/com/android/tools/test_config.properties"
