#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars, makes R with aapt from src/main/res and the AARs' res,
# with the assets of the library jars in target/aars/jars,
# and writes the config by which Robolectric finds the app's resources and manifest.
set -e
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aar" "$T/aar-classes"
mkdir -p "$T/aar" "$T/aar-classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=()
packages=()
for aar in "$T"/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$T/aars/main/$name.aar" ]; then
        classes=$T/aar-classes
        if [ -d "$dir/res" ]; then
            res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    else
        classes=$T/test-classes
    fi
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'; fi
done
# A library jar's assets/ (AMap map2d's) are packaged as the app's assets, as on a device.
rm -rf "$T/assets"
for jar in "$T"/aars/jars/*.jar; do unzip -q -o "$jar" 'assets/*' -d "$T"; done
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A "$T/assets" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.lanlazo.jjt_courier
PROPS
