#!/usr/bin/env bash
# Android build steps that Maven has no plug-in for: puts the classes of each unpacked AAR on the
# class path (target/classes, target/test-classes) and runs Debian's aapt over the app's resources
# and every AAR's, writing R.java for the app, com.velnenor.exchange and each library package,
# and the resource package that Robolectric loads (see src/test/resources/com/android/tools).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$root/target
aar=$target/aar
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r

unpack_classes() { # $1: folder of AARs, unpacked there; $2: class output folder
  mkdir -p "$2"
  [ -f "$2/.aar-classes" ] && return 0
  find "$1" -name '*.aar' | while read -r file; do
    rm -rf "${file%.aar}" && unzip -qo "$file" -d "${file%.aar}"
  done
  find "$1" \( -name classes.jar -o -path '*/libs/*.jar' \) | while read -r jar; do
    (cd "$2" && unzip -qo "$jar" -x 'META-INF/*' || [ $? = 11 ])
  done
  touch "$2/.aar-classes"
}
unpack_classes "$aar/main" "$target/classes"
unpack_classes "$aar/test" "$target/test-classes"

res=(-S "$root/src/main/res")
packages=com.velnenor.exchange
while read -r manifest; do
  dir=$(dirname "$manifest")
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
done < <(find "$aar/main" -name AndroidManifest.xml | sort)

rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$gen" -M "$root/src/main/AndroidManifest.xml" -A "$root/src/main/assets" \
  "${res[@]}" -I "$framework" --extra-packages "$packages" -F "$target/resources.ap_"
