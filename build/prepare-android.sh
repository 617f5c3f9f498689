#!/usr/bin/env bash
# Maven's generate-sources step for the Android parts: puts the classes of the AARs and jars that
# dependency:copy fetched into target/classes, and has Debian's aapt write the R classes of
# Capacitor and the AARs and the resource apk (manifest, res, assets) that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
out=target/android
rm -rf "$out" target/generated-sources/r
mkdir -p "$out/assets" target/classes target/generated-sources/r
res=(-S src/main/res -S "$cap/res")
packages=()
for dep in target/deps/*; do
    case "$dep" in
        *.jar) unzip -qqo "$dep" -x 'META-INF/*' -d target/classes ;;
        *.aar)
            dir="$out/$(basename "$dep" .aar)"
            unzip -qo "$dep" -d "$dir"
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                [ ! -f "$jar" ] || unzip -qqo "$jar" -x 'META-INF/*' -d target/classes
            done
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
            if [ -d "$dir/res" ]; then
                # AAR res are written for aapt2; aapt1 (API 29) wants ids as items and knows no lStar.
                find "$dir/res" -name '*.xml' -exec sed -i -E \
                    -e 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' \
                    -e 's# android:lStar="[^"]*"##g' \
                    -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' {} +
                res+=(-S "$dir/res")
            fi ;;
    esac
done
cp -r "$cap/assets/." src/main/assets/. "$out/assets/"
aapt package -f -m --auto-add-overlay -J target/generated-sources/r \
    --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M src/main/AndroidManifest.xml "${res[@]}" -A "$out/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
