#!/usr/bin/env bash
# Makes R (app and library packages) and the packed resources with Debian's aapt, puts the AARs'
# classes on the class paths, and tells Robolectric where the resources and the manifest are.
# Run by Maven in generate-sources, after the AARs were copied into target/aar.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
out="${1:-$top/target}"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/aar/test-classes" "$out/aar/res" "$out/generated-sources/r" "$out/test-classes/com/android/tools"

res_args=(-S "$top/src/main/res")
packages=()
for aar in "$out"/aar/main/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/aar/unpacked/$name"
    [ -d "$dir" ] || { mkdir -p "$dir" && unzip -qo "$aar" 'classes.jar' 'AndroidManifest.xml' 'res/*' -d "$dir" 2>/dev/null || true; }
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$out/classes" 2>/dev/null || true
    [ -f "$dir/AndroidManifest.xml" ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        rm -rf "$out/aar/res/$name" && cp -r "$dir/res" "$out/aar/res/$name"
        # aapt takes ids declared as <item type="id" name="x"/>, not the compiled <id name="x"/>
        find "$out/aar/res/$name" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
        res_args+=(-S "$out/aar/res/$name")
    fi
done
for aar in "$out"/aar/test/*.aar; do
    [ -f "$out/aar/main/$(basename "$aar")" ] && continue
    unzip -p "$aar" classes.jar > "$out/aar/test.jar" && unzip -qo "$out/aar/test.jar" -x 'META-INF/*' -d "$out/aar/test-classes" 2>/dev/null || true
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$top/src/main/AndroidManifest.xml" -I "$framework" "${res_args[@]}" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_" ${extra:+--extra-packages "$extra"}

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.solbevio.android
PROPS
