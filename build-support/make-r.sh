#!/usr/bin/env bash
# Makes R for the app and for every Android library on the class path, the resource APK, and the
# test_config.properties that Robolectric's binary resource mode reads. Run by the build (pom.xml)
# after the libraries' res/ and manifests were unpacked from their jars into target/aar.
# Usage: make-r.sh <basedir> <build directory>
set -euo pipefail
base=$1
target=$2
out=$target/r
rm -rf "$out"
mkdir -p "$out/libs" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=()
packages=()
activities=""
for dir in "$target"/aar/*/*/; do
    manifest=$dir/AndroidManifest.xml
    [ -f "$manifest" ] || continue
    # Activities that libraries declare (ui-test-manifest's ComponentActivity) join the app's.
    found=$(perl -0777 -ne 'print "        $1\n" while /(<activity\b[^>]*?\/>|<activity\b.*?<\/activity>)/sg' "$manifest")
    [ -z "$found" ] || activities+=$found$'\n'
    [ -d "$dir/res" ] || continue
    package=$(perl -0777 -ne 'print $1 if /<manifest\b[^>]*\bpackage="([^"]+)"/s' "$manifest")
    [ -n "$package" ] || continue
    copy=$out/libs/$(basename "$(dirname "$dir")")_$(basename "$dir")
    cp -r "$dir/res" "$copy"
    # aapt 1 and Android 10's framework-res: drop what names the framework attribute lStar, and
    # write aapt2's <id name="x"/> in the older form.
    find "$copy" -name '*.xml' -exec perl -0777 -pi -e \
        's/\s*<(attr|item) name="android:lStar"[^>]*?(\/>|>[^<]*<\/\1>)//g; s/\s+android:lStar="[^"]*"//g; s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g' {} +
    res_args+=(-S "$copy")
    packages+=("$package")
done

ACTIVITIES=$activities perl -0777 -pe 's#</application>#$ENV{ACTIVITIES}    </application>#' \
    "$base/src/main/AndroidManifest.xml" > "$out/AndroidManifest.xml"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    -F "$out/resources.ap_" \
    --extra-packages "$extra" \
    -S "$base/src/main/res" "${res_args[@]}"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$out/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.pelmelio.lfm2
PROPS
