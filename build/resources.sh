#!/usr/bin/env bash
# Compiles the app's and the AARs' resources with aapt into R classes and the resources file that
# Robolectric loads, and unpacks each AAR's classes onto the build's class path.
# Usage: build/resources.sh <framework-res.apk>
set -euo pipefail
framework=$1
target=target
aars=$target/aar
packages=()
resdirs=(-S src/main/res)
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -d "$dir/res" ]; then
            grep -rl '<id name=' "$dir/res" --include='*.xml' | xargs -r sed -i 's/<id name=/<item type="id" name=/g' || true
        fi
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        resdirs+=(-S "$dir/res")
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then
            unzip -q -o "$jar" -d "$target/classes"
        fi
    done
done
for aar in "$target"/test-aar/*.aar; do
    unzip -q -o -p "$aar" classes.jar > "$target/test-aar.jar"
    unzip -q -o "$target/test-aar.jar" -d "$target/test-classes"
done
rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF" "$target/test-aar.jar"
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes"
assets=()
if [ -d src/main/assets ]; then
    assets=(-A src/main/assets)
fi
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resdirs[@]}" "${assets[@]}" \
    -I "$framework" -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"
config=$target/test-classes/com/android/tools
mkdir -p "$config"
here=$(pwd)
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_merged_resources=$here/src/main/res
android_merged_assets=$here/src/main/assets
android_resource_apk=$here/$target/resources.ap_
android_custom_package=se.obvonia.android.mobitime
PROPS
