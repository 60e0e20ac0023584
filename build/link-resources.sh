#!/usr/bin/env bash
# Build step (called by pom.xml): unpacks the AARs that Maven copied and links the app's resources.
#   main: classes.jar of each AAR in target/aars goes into target/classes; the app's and the AARs'
#         res are linked by Debian's aapt into R.java (target/generated-sources/r) and the resource
#         apk that Robolectric loads (target/resources.ap_).
#   test: classes.jar of each test-only AAR (target/test-aars) goes into target/test-classes, and
#         Robolectric's test_config.properties names the manifest, the resource apk and the package.
set -euo pipefail
mode=$1
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk

unpack_classes() { # $1 aar folder, $2 class folder
    mkdir -p "$2"
    for jar in "$1"/classes.jar "$1"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*' > /dev/null
    done
    return 0
}

if [ "$mode" = test ]; then
    for aar in "$target"/test-aars/*.aar; do
        dir=$target/test-aar/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        unpack_classes "$dir" "$target/test-classes"
    done
    mkdir -p "$target/test-classes/com/android/tools"
    cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.quaratro.ceoassistant
PROPS
    exit 0
fi

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    unpack_classes "$dir" "$target/classes"
    [ -d "$dir/res" ] || continue
    # aapt v1 reads neither <id name="x"/> nor the framework attribute android:lStar (newer than
    # Debian's framework-res).
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com\.quaratro\.ceoassistant$' | paste -sd:)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" -A "$base/src/main/assets" -J "$gen" -F "$target/resources.ap_"
# Core's code reads R.styleable.ColorStateListItem_android_lStar; with the attribute gone it takes
# the index of ColorStateListItem_lStar.
find "$gen" -name R.java -exec sed -i -E \
    's#^(\s*)public static (final )?int ColorStateListItem_lStar *= *([0-9]+);#&\n\1public static \2int ColorStateListItem_android_lStar = \3;#' {} +
