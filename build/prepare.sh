#!/usr/bin/env bash
# Runs in generate-sources: puts the AARs' classes into target/classes, makes R for the app and each
# library with one aapt run, and writes Robolectric's test_config.properties.
set -euo pipefail
framework="$1"
cd "$(dirname "$0")/.."
t="$2"
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools

rm -rf $t/aars
for f in $t/aar-files/*.aar; do
    d=$t/aars/$(basename "$f" .aar)
    mkdir -p "$d"
    unzip -qo "$f" -d "$d"
done

res_args=()
packages=()
for aar in $t/aars/*/; do
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d $t/classes
    for jar in "$aar"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
    done
    if [ -d "$aar/res" ]; then
        # aapt 1 can't read <id name="x"/>
        find "$aar/res" -name '*.xml' -path '*values*' -exec sed -i -E 's|<id name="([^"]+)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res_args+=(-S "$aar/res")
    fi
    if [ -s "$aar/R.txt" ]; then
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    "${assets[@]}" -I "$framework" -F $t/resources.ap_ -J $t/generated-sources/r --extra-packages "$extra"

root=$(pwd)
case "$t" in /*) out="$t" ;; *) out="$root/$t" ;; esac
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.elralio.smarthome
EOF
