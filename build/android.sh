#!/usr/bin/env bash
# Android build steps Maven can't do by itself, run by each module in generate-resources:
# 1. unpacks every AAR that maven-dependency-plugin copied to target/aar and puts its
#    classes.jar on the class path (target/classes);
# 2. for an app module (one with src/main/AndroidManifest.xml) compiles its res/ with the
#    AARs' res/ through Debian's aapt into target/resources.ap_, writes R for the app's
#    package and the AARs' packages unless the app ships its own R, and points Robolectric
#    at the result (com/android/tools/test_config.properties).
# Usage: android.sh MODULE_DIR [R_PACKAGE [generate|given]]
set -euo pipefail
cd "$1"
pkg=${2:-}
mode=${3:-generate}
aars=()
if [ -d target/aar ]; then
  for f in target/aar/*.aar; do
    [ -e "$f" ] || continue
    d=${f%.aar}
    if [ ! -d "$d" ]; then
      mkdir -p "$d"
      (cd "$d" && jar xf "../$(basename "$f")")
      # aapt 1 rejects the <id name="x"/> tag that newer AARs use, a format on an android: attribute
      # (constraintlayout 2) and a layout's @id/ of an id that is declared further down (material)
      [ -d "$d/res/values" ] && sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' "$d"/res/values/*.xml
      for l in "$d"/res/layout*/; do [ -d "$l" ] && sed -i 's|="@id/|="@+id/|g' "$l"*.xml; done
      mkdir -p target/classes
      if [ -f "$d/classes.jar" ]; then (cd target/classes && jar xf "../../$d/classes.jar"); fi
      for j in "$d"/libs/*.jar; do [ -e "$j" ] && (cd target/classes && jar xf "../../$j"); done
    fi
    aars+=("$d")
  done
fi
[ -f src/main/AndroidManifest.xml ] || exit 0
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
args=(-S src/main/res)
extra=()
for d in "${aars[@]}"; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && extra+=("$p")
done
gen=target/generated-sources/r
[ "$mode" = given ] && gen=target/aapt-r-unused
assets=src/main/assets; [ -d $assets ] || assets=target/assets
mkdir -p "$gen" $assets target/test-classes/com/android/tools
ep=()
[ ${#extra[@]} -gt 0 ] && ep=(--extra-packages "$(IFS=:; echo "${extra[*]}")")
if [ "$mode" = given ]; then
  # a given R.java made by aapt2 numbers the types alphabetically (array before attr); aapt 1
  # aborts on that ("First type is not attr!"), aapt2 (same Debian package) keeps those ids
  mkdir -p target/aapt2
  aapt2 compile --dir src/main/res -o target/aapt2/res.zip
  aapt2 link -o target/resources.ap_ --manifest src/main/AndroidManifest.xml -A $assets \
    -I /usr/share/android-framework-res/framework-res.apk target/aapt2/res.zip
else
  aapt package -f -m -M src/main/AndroidManifest.xml "${args[@]}" --auto-add-overlay \
    --custom-package "$pkg" "${ep[@]}" -A $assets \
    -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ -J "$gen"
fi
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$assets
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=$pkg
PROPS
