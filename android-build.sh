#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven puts no AAR on a class path, so this unpacks the AARs that
# copy-dependencies left in target/aar/{main,test}: their classes go into target/classes (test AARs
# into target/test-classes). Then Debian's aapt links the app's and the AARs' resources into
# target/kiosk.ap_ and writes the AARs' R classes; the app's own R stays src/main/java/.../R.java.
set -euo pipefail
cd "$(dirname "$0")/target"
res=(-S ../src/main/res)
packages=()
for scope in main test; do
    classes=classes
    [ "$scope" = test ] && classes=test-classes
    mkdir -p "$classes"
    for aar in aar/$scope/*.aar; do
        [ -e "$aar" ] || continue
        dir=aar-unpacked/$scope/$(basename "$aar" .aar)
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        rm -f "$classes/META-INF/MANIFEST.MF"
        [ "$scope" = main ] && [ -d "$dir/res" ] || continue
        # aapt v1 takes no <id name="x"/>, and API 29 has no android:lStar.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
            -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
        res+=(-S "$dir/res")
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        [ -s "$dir/R.txt" ] && [ "$package" != androidx.appcompat ] && packages+=("$package")
    done
done
mkdir -p generated-sources/aapt
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --custom-package androidx.appcompat --extra-packages "$extra" \
    -J generated-sources/aapt -F kiosk.ap_
