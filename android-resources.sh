#!/bin/bash
# Unpacks the support-library AARs onto the class path and compiles our resources with theirs
# through Debian's aapt into R classes and the resources apk that Robolectric reads.
set -e
cd "$(dirname "$0")"
base=$(pwd)
target=$base/target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/aapt" "$target/aar-res"
res_dirs=()
for scope in compile runtime test; do
    for aar in "$target"/aars/$scope/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        out=$target/aar-res/$name
        dest=$target/classes
        [ "$scope" = test ] && dest=$target/test-classes
        if [ ! -d "$out" ]; then
            mkdir -p "$out"
            unzip -q -o "$aar" -d "$out"
            [ -f "$out/classes.jar" ] && unzip -q -o "$out/classes.jar" -d "$dest" -x 'META-INF/*'
            for jar in "$out"/libs/*.jar; do
                [ -e "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*'
            done
        fi
        if [ "$scope" != test ] && [ -d "$out/res" ]; then
            res_dirs+=(-S "$out/res")
        fi
    done
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/aapt" \
    --extra-packages android.support.compat:android.support.coordinatorlayout:android.support.design:android.support.transition:android.support.v7.appcompat:android.support.v7.cardview:android.support.v7.recyclerview \
    -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.melsania.videoeditor
PROPS
