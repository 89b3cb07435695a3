#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied to
# target/aar (their classes into target/classes or target/test-classes), makes R and the
# resource package with Debian's aapt, and writes the config that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar/x

unpack() { # unpack AAR_FILE CLASSES_DIR
    local x=$T/aar/x/$(basename "$1" .aar)
    rm -rf "$x" && mkdir -p "$x" && unzip -q -o "$1" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
        [ -f "$jar" ] && { unzip -qq -o "$jar" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]; }
    done
    return 0
}

res=() packages=()
for aar in $T/aar/main/*.aar; do
    name=$(basename "$aar" .aar)
    unpack "$aar" $T/classes
    x=$T/aar/x/$name
    # androidx.core's resources clash with support-compat's: its R still gets made.
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ] && [[ $name != androidx.core.* ]]; then
        res+=(-S "$x/res")
    fi
    if [ -s "$x/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
for aar in $T/aar/test/*.aar; do
    [ -f "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" $T/test-classes
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.alretix.tabever
EOF
