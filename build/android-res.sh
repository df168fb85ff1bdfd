#!/usr/bin/env bash
# Does for Maven what Android's own build would: unpacks the AARs that maven-dependency-plugin
# copied to target/aar, puts their classes in target/aar-classes (javac and surefire take that
# folder), and has Debian's aapt make the app's and the libraries' R classes with one set of ids
# and the resource apk that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar-unpacked" "$target/aar-classes" "$target/generated-sources/r" "$target/resources.apk"
mkdir -p "$target/aar-unpacked" "$target/aar-classes" "$target/generated-sources/r" \
    "$target/test-classes/com/android/tools"
res=()
packages=()
for aar in "$target"/aar/*.aar; do
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then
            unzip -qo "$jar" -d "$target/aar-classes" -x 'META-INF/*' 2>&1 | { grep -v '^caution: excluded' || true; }
        fi
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 wants <item type="id" name="…"/> where newer tools write <id name="…"/>
        find "$dir/res" -path '*/values*/*.xml' -exec \
            sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" --auto-add-overlay -I "$framework" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.apk" \
    2>&1 | grep -v 'nothing matches overlay file' || true
test -f "$target/resources.apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.apk
android_custom_package=und.yws.usdd1
PROPERTIES
