#!/usr/bin/env bash
# Build step (run by exec-maven-plugin in generate-sources): unpacks the AndroidX AARs onto the class
# paths, builds the resource table and the library R classes with Debian's aapt, and writes
# Robolectric's test_config.properties. The app's own R.java (src/main/java) keeps its ids;
# src/main/res/values/public.xml pins the app's resources to them.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/gen" && mkdir -p "$T/aar-x" "$T/gen" "$T/classes" "$T/test-classes" "$T/assets"
res=() packages=()
for scope in compile test; do
  [ -d "$T/aar/$scope" ] || continue
  dest=$T/classes; [ "$scope" = test ] && dest=$T/test-classes
  for aar in "$T/aar/$scope"/*.aar; do
    dir=$T/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    [ "$scope" = compile ] || continue
    if [ -d "$dir/res" ]; then
      # aapt v1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>##g' {} +
      res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
# aapt's copy of the manifest only: it does not know the API 31 attribute.
mkdir -p "$T/aapt"
sed 's/android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay --no-version-vectors -M "$T/aapt/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -I "$FRAMEWORK" --extra-packages "$extra" -m -J "$T/gen" -F "$T/resources.ap_"
# The app's R.java stays the one in src/main/java.
rm -f "$T/gen/art/lazying/weblog/R.java"
find "$T/gen" -name R.java > "$T/gen/sources.txt"
javac -nowarn -d "$T/classes" @"$T/gen/sources.txt"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=art.lazying.weblog
PROPS
