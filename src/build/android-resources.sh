#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}: their classes go
# to target/classes (test-only ones to target/test-aar-classes, on surefire's class path), and
# Debian's aapt makes R for the app and every library, and the resource apk that Robolectric reads
# (test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/../.."
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
res_args=()
packages=()
declare -A unpacked
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    scope=$(basename "$(dirname "$aar")")
    dir=$target/aar-unpacked/$name
    [ -n "${unpacked[$name]:-}" ] && continue   # a main AAR, copied again with the test scope
    unpacked[$name]=1
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir" classes.jar 'res/*' AndroidManifest.xml 2>/dev/null || true
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-aar-classes
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    [ "$scope" = test ] && continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    # androidx AARs define the same attributes as the com.android.support ones: their R classes
    # are still made (--extra-packages), from the support libraries' resources.
    case "$name" in androidx.*) ;; *) [ -d "$dir/res" ] && res_args+=(-S "$dir/res") ;; esac
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -I "$framework" \
    --extra-packages "$extra" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.alnenex.signalwatchface
PROPS
