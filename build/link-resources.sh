#!/usr/bin/env bash
# Links the app's, the AARs' and Capacitor's resources with Debian's aapt, writes the R classes
# of every package, unpacks the AARs' classes beside the app's own, merges the assets and tells
# Robolectric where all of it is. Called by Maven: link-resources.sh <target dir> <capacitor src/main>
set -euo pipefail
target=$1 capacitor=$2
app=$(cd "$(dirname "$0")/.." && pwd)/src/main
gen=$target/generated-sources/aapt

mkdir -p "$target/classes" "$target/aapt" "$gen" "$target/test-classes/com/android/tools"
res_args=() packages=()
for file in "$target"/aar/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && mkdir -p "$aar" && (cd "$aar" && jar xf "$file")
  [ -f "$aar/classes.jar" ] && (cd "$target/classes" && jar xf "$aar/classes.jar")
  [ -d "$aar/res" ] || continue
  # Debian's aapt (Android 10) reads neither <id name=".."/> nor API 31's android:lStar.
  grep -rlZ -e '<id name=' -e 'android:lStar' "$aar/res" | xargs -0r sed -i \
    -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' || true
  res_args+=(-S "$aar/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
packages+=(com.getcapacitor.android)

rm -rf "$target/merged-assets" && mkdir -p "$target/merged-assets"
cp -r "$app/assets/." "$capacitor/assets/." "$target/merged-assets/"

# Android 10's framework-res knows no microphone service type: aapt links a copy without it, and
# Robolectric reads the manifest itself.
sed 's/mediaPlayback|microphone/mediaPlayback/' "$app/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
aapt package -f -m -J "$gen" -M "$target/aapt/AndroidManifest.xml" -S "$app/res" "${res_args[@]}" \
  -S "$capacitor/res" -A "$target/merged-assets" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
# The app's own R.java, with its ids pinned by res/values/public.xml, is the one compiled.
rm -f "$gen/ir/garbevia/app/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$app/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/merged-assets
android_custom_package=ir.garbevia.app
PROPS
