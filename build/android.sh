#!/bin/bash
# Android build step, run by Maven in generate-sources (see pom.xml):
#  1. stages the app's sources (src/main/java less the pom's app.excluded list) in target/app-src;
#  2. unpacks each AAR that Maven copied to target/aars: its classes into target/classes, its res for aapt;
#  3. runs Debian's aapt over src/main/res and the AARs' res: R classes for every R package the code
#     imports, and target/resources.ap_ with Robolectric's test_config.properties pointing at it.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf $T/app-src && mkdir -p $T/app-src
excluded=" $* "
(cd src/main/java && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||') | while read -r f; do
  skip=
  for x in $excluded; do [[ $f == "$x"* ]] && skip=1 && break; done
  [[ -n $skip ]] && continue
  mkdir -p "$T/app-src/$(dirname "$f")"
  ln -s "$PWD/src/main/java/$f" "$T/app-src/$f"
done

# target/classes is laid anew each run, so no class of a source left out of the build stays behind
rm -rf $T/classes && mkdir -p $T/aar $T/classes
packages="de.evlator.rezeptebase:de.evlator.widgets"
res_args=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [[ ! -f $dir/.done ]]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [[ -d $dir/res ]]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
        -e 's|(<attr name="android:[^"]*")\s+format="[^"]*"|\1|g' -e 's|<attr format="[^"]*" (name="android:[^"]*")|<attr \1|g' \
        -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
      find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's|="@id/|="@+id/|g' {} +
    fi
    touch "$dir/.done"
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -q -o "$jar" -d $T/classes
  done
  [[ -d $dir/res ]] && res_args+=(-S "$dir/res")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [[ -n $pkg ]] && packages="$packages:$pkg"
done

rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" $([[ -d src/main/assets ]] && echo -A src/main/assets) \
  -I $FRAMEWORK --custom-package de.lorvanix.eatclub --extra-packages "$packages" \
  -J $T/generated-sources/r -F $T/resources.ap_

mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=de.lorvanix.eatclub
PROPS
