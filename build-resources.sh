#!/bin/sh
# Unpacks the AARs in $1/aar into $1/classes, then makes R and $1/app.ap_ with aapt.
set -e
target=$1
base=$(cd "$(dirname "$0")" && pwd)
rm -rf "$target/aar-unpacked"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/classes/com/android/tools"
libres=""
packages=""
for aar in "$target"/aar/*.aar; do
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -d "$target/classes" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        libres="$libres -S $dir/res"
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="${packages:+$packages:}$package"
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
    -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" $libres -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/app.ap_"
echo "android_resource_apk=$target/app.ap_" > "$target/classes/com/android/tools/test_config.properties"
