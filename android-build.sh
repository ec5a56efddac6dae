#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes on the class paths (main AARs in target/classes, Robolectric's
# test AARs in target/test-classes), links the app's resources with theirs through Debian's aapt
# into target/resources.ap_, writes R for the app and every AAR package, and tells Robolectric
# where the manifest and the resources are.
set -euo pipefail
cd "$(dirname "$0")"
framework=$1
target=$PWD/target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aar/*/*/*.aar; do
    dir=$(dirname "$aar")
    unzip -qo "$aar" -d "$dir"
    out=$target/classes
    [[ $aar == "$target/aar/test/"* ]] && out=$target/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [[ $aar == "$target/aar/main/"* && -d $dir/res ]]; then
        # aapt v1 takes only <item type="id"/> for ids.
        [ -f "$dir/res/values/values.xml" ] &&
            sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' "$dir/res/values/values.xml"
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res_args[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.belrorio.screenonoffsound
PROPS
