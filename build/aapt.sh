#!/usr/bin/env bash
# Links the app's resources with those of the unpacked AARs (copied to target/aars) through Debian's aapt:
# R classes for the app and every library package, a resource APK for Robolectric, and the AARs'
# classes on the class path (unzipped into target/classes).
set -euo pipefail
target=$1
asm=$2/asm/9.11.1/asm-9.11.1.jar:$2/asm-commons/9.11.1/asm-commons-9.11.1.jar
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$gen" "$target/test-classes/com/android/tools"

res_args=() pkgs=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    if [ ! "$dir" -nt "$aar" ]; then
        rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
        if { unzip -p "$dir/classes.jar" || true; } | grep -qa 'android/support/'; then
            java -cp "$asm" "$(dirname "$0")/Jetify.java" "$dir/classes.jar" "$dir/jetified.jar"
            mv "$dir/jetified.jar" "$dir/classes.jar"
        fi
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
    done
    [ -f "$dir/AndroidManifest.xml" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
    if [ -d "$dir/res" ]; then
        # aapt (v1) doesn't know <id name="x"/> in values: write it as <item type="id" .../>.
        grep -rlE '<id name=' "$dir/res" 2>/dev/null | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' || true
        res_args+=(-S "$dir/res")
    fi
done

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx com.bririvel.xyz | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -J "$gen" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.bririvel.xyz
EOF
