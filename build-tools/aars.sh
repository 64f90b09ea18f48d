#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied into target/aars, puts their classes on the
# class path (target/classes for main, target/test-classes for test-only AARs), and runs
# Debian's aapt once to make R (app package and every library package) and the resource apk
# that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
base="$1"
target="$2"
aars="$target/aars"
out="$aars/unpacked"
rdir="$target/generated-sources/r"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out" "$target/classes" "$target/test-classes/com/android/tools" "$rdir"

res_args=()
packages=()
for aar in "$aars"/main/*.aar; do
  name="$(basename "$aar" .aar)"
  dir="$out/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  [ -n "$pkg" ] && packages+=("$pkg")
done
for aar in "$aars"/test/*.aar; do
  name="$(basename "$aar" .aar)"
  [ -f "$aars/main/$name.aar" ] && continue
  dir="$out/test-$name"
  rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/test-classes"
done

extra="$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -J "$rdir" -F "$target/resources.ap_" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.alibaba.alimeeting.uisdk
PROPS
