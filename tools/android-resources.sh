#!/usr/bin/env bash
# Maven's generate-sources step for Android: unpacks the AARs onto the class paths and runs aapt,
# which makes R (the app's and each AAR's) and the resource package Robolectric loads.
# Arguments: the files listing the runtime and the test AARs (maven-dependency-plugin build-classpath).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
work="$target/aar"
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/android"

unpack() { # $1 = AAR list file, $2 = class folder; prints the unpacked folders
  tr ':' '\n' < "$1" | while read -r aar; do
    [ -n "$aar" ] || continue
    dir="$work/$(basename "$aar" .aar)"
    [ -d "$dir" ] && continue
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    echo "$dir"
  done
}
dirs=$(unpack "$1" "$target/classes"; unpack "$2" "$target/test-classes")

res_args=() packages=()
for dir in $dirs; do
  if [ -d "$dir/res" ]; then
    # Debian's aapt wants <item type="id" name="x"/> where newer tools write <id name="x"/>.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

manifest="$base/src/main/AndroidManifest.xml"
apk="$target/android/resources.ap_"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$manifest" \
  -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$apk"

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$manifest" "$apk" \
  > "$target/test-classes/com/android/tools/test_config.properties"
