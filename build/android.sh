#!/usr/bin/env bash
# Android build step, run by Maven in generate-sources:
# 1. puts the classes of each resolved AAR (target/aars) into target/classes, so that both the
#    compilers and the tests see them (Maven puts no AAR on a class path);
# 2. lays out target/sources, the tree the compilers read: src/main/java and the stand-ins under
#    stubs/;
# 3. runs Debian's aapt2 over src/main/res and the AARs' resources: the R classes of the app, of
#    com.ixletor.vstb7.player and of each library, and the resource table Robolectric reads.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
mkdir -p "$t/classes" "$t/aar"

libs=()
for a in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$a")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$t/classes" && jar xf "$j"); fi
    done
    touch "$d/.done"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then libs+=("$d"); fi
done

rm -rf "$t/sources" && mkdir -p "$t/sources"
for dir in src/main/java stubs/react-native stubs/youbora stubs/ima; do
  [ -d "$root/$dir" ] || continue
  (cd "$root/$dir" && find . -name '*.kt' -o -name '*.java') | sed 's|^\./||' | while read -r f; do
    mkdir -p "$t/sources/$(dirname "$f")"
    ln -s "$root/$dir/$f" "$t/sources/$f"
  done
done

flats=()
for d in "${libs[@]}" "$root/src/main"; do
  z=$t/res/$(basename "$d").zip
  mkdir -p "$t/res" && rm -f "$z" && aapt2 compile --dir "$d/res" -o "$z"
  flats+=(-R "$z")
done
packages=com.ixletor.vstb7.player
for d in "${libs[@]}"; do
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
aapt2 link -o "$t/resources.ap_" -I ${FRAMEWORK:-/usr/share/android-framework-res/framework-res.apk} --manifest "$root/src/main/AndroidManifest.xml" \
  --auto-add-overlay "${flats[@]}" --extra-packages "$packages" --java "$t/sources"

cfg=$t/generated-test-resources/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=ph.com.calmebex.nba
EOF
