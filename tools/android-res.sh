#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): unpacks the AARs that maven-dependency-plugin
# copied, puts their classes on the main or test class path, and compiles the app's and the
# libraries' resources with Debian's aapt into the resource package Robolectric loads, with R for
# every library package. The app's own R stays the checked-in one.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=() pkgs=()
for f in "$T"/aar-files/all/*.aar; do
    n=$(basename "$f" .aar); d="$T/aar/$n"
    unzip -qo "$f" -d "$d"
    out="$T/test-classes"; [ -f "$T/aar-files/main/$n.aar" ] && out="$T/classes"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$out"
    done
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
    if [ -d "$d/res" ]; then
        # aapt 1 doesn't take the <id name=".."/> shorthand, nor android:lStar (API 31).
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
        res+=(-S "$d/res")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_"
rm -f "$T/generated-sources/r/ru/zalnero/junkland2099/R.java"
# androidx.core reads ColorStateListItem_android_lStar; it takes the index of the app-side lStar.
core="$T/generated-sources/r/androidx/core/R.java"
if [ -f "$core" ] && ! grep -q ColorStateListItem_android_lStar "$core"; then
    sed -i 's#^\(\s*\)public static int ColorStateListItem_lStar\s*=\s*\(.*\);#&\n\1public static int ColorStateListItem_android_lStar = \2;#' "$core"
fi
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=ru.zalnero.junkland2099
PROPS
