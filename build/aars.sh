#!/usr/bin/env bash
# Build step (called by pom.xml in generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aars, puts their classes where kotlinc and surefire see them (target/classes), and makes one resource table
# (target/resources.ap_) and an R class for the app and every library package with Debian's aapt.
# Usage: build/aars.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
aars=$target/aars
unpacked=$target/aar
res=$target/aar-res
classes=$target/classes
mkdir -p "$unpacked" "$classes"

packages=()
resdirs=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$unpacked/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF' 'module-info.class'
    done
    # aapt1 with the framework of API 29 knows no values-v31/v34 resources nor android:lStar; nor the <id/> shorthand.
    if [ -d "$dir/res" ]; then
      mkdir -p "$res/$name"
      cp -r "$dir/res/." "$res/$name/"
      rm -rf "$res/$name"/values-v31 "$res/$name"/values-v34
      find "$res/$name" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
        -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
    touch "$dir/.done"
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
  [ -d "$res/$name" ] && [ -n "$(ls -A "$res/$name")" ] && resdirs+=(-S "$res/$name")
done

app_res=()
[ -d src/main/res ] && app_res=(-S src/main/res)
rm -rf "$target/r"
mkdir -p "$target/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml --min-sdk-version 26 --target-sdk-version 35 \
  -I "$framework" -J "$target/r" -F "$target/resources.ap_" "${app_res[@]}" "${resdirs[@]}" --extra-packages "$extra"
find "$target/r" -name R.java > "$target/r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$classes" @"$target/r-sources.txt"

# Robolectric finds the app's resources and manifest through this file on the class path.
mkdir -p "$classes/com/android/tools"
echo "android_resource_apk=$(cd "$target" && pwd)/resources.ap_" > "$classes/com/android/tools/test_config.properties"
