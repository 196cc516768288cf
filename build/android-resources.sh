#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class paths and compiles the
# app's res with Capacitor's and the AARs' res into the resource APK that Robolectric reads, with the R
# classes of the library packages (the app's own R is src/main/java/ru/welrizo/tessera/R.java).
set -euo pipefail
cd "$(dirname "$0")/.."
capacitor=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p target/classes target/test-classes target/generated-sources/r
res=() packages=()
for aar in $(ls target/aar/appcompat-*.aar; ls target/aar/*.aar | grep -v /appcompat-); do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
    case $(basename "$dir") in monitor-*|espresso-*) classes=target/test-classes ;; *) classes=target/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    [ "$classes" = target/classes ] || continue
    if [ -d "$dir/res" ]; then
        # aapt 1 with API-29 framework-res reads neither <id name="x"/> nor android:lStar.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
            -e 's/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
common=(-f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$capacitor/res" "${res[@]}"
        -A src/main/assets -A "$capacitor/assets" -I "$framework")
extra=$(IFS=:; echo "${packages[*]}")
aapt package "${common[@]}" -m -J target/generated-sources/r -F target/tessera.ap_ \
    --custom-package com.getcapacitor.android --extra-packages "$extra"
# A version-2 APK of the app, which the update tests hand to the installer check.
aapt package "${common[@]}" --replace-version --version-code 2 -F target/tessera-update-v2.apk
