#!/usr/bin/env bash
# Runs in generate-sources (exec-maven-plugin). Inputs prepared by maven-dependency-plugin:
#   target/aar/main/*.aar   compile/runtime-scope AARs (copy-dependencies; each is unzipped here to target/aar/main/<name>/)
#   target/aar/test/*.aar   test-only AARs (androidx.test:monitor, espresso-idling-resource)
# Does:
#   1. classes.jar (+ libs/*.jar) of each AAR -> target/classes (main) / target/test-classes (test),
#      so javac and surefire see them without any system-scope tricks; then build/Jetify.java
#      rewrites android.support.* references (ACRA 4.9.2) to androidx.
#   2. aapt package: app res + every AAR's res (overlays) against framework-res.apk (API 29):
#      R.java for the app package and every AAR package -> target/generated-sources/r
#      binary resource apk -> target/resources.ap_
#   3. com/android/tools/test_config.properties on the test class path, pointing Robolectric
#      (binary resource mode) at the merged manifest, the resource apk and the assets.
set -euo pipefail

BASEDIR=$1; APP_PACKAGE=$2; AAPT=${3:-aapt}; FRAMEWORK_RES=${4:-/usr/share/android-framework-res/framework-res.apk}; APP_EXTRA=${5:-}
T="$BASEDIR/target"
GEN="$T/generated-sources/r"
MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
RES="$BASEDIR/src/main/res"
ASSETS="$BASEDIR/src/main/assets"

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES: apt-get install android-framework-res" >&2; exit 1; }

extract() { # jar -> dir
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"
  else (cd "$2" && jar xf "$1"); fi
}

mkdir -p "$T/classes" "$T/test-classes/com/android/tools"
for kind in main test; do
  dest="$T/classes"; [ $kind = test ] && dest="$T/test-classes"
  for aar in "$T/aar/$kind"/*.aar; do
    [ -f "$aar" ] || continue
    # copy-dependencies cannot filter "test scope only": skip what main already has
    [ $kind = test ] && [ -f "$T/aar/main/${aar##*/}" ] && continue
    d="${aar%.aar}"; rm -rf "$d"; mkdir -p "$d"; extract "$aar" "$d"
    [ -f "$d/classes.jar" ] && extract "$d/classes.jar" "$dest"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && extract "$j" "$dest"; done
  done
done

# ACRA 4.9.2 was built against support-v4: point its references at androidx (JDK-only mini jetifier)
java "$BASEDIR/build/Jetify.java" "$T/classes"

res_args=(-S "$RES")
packages=()
for d in "$T/aar/main"/*/; do
  [ -d "${d}res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  # aapt2-built AARs write <id name="x"/>; aapt 1 only knows <item type="id" name="x"/>
  find "${d}res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res_args+=(-S "${d%/}/res")
  pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  packages+=("$pkg")
done
[ -n "$APP_EXTRA" ] && packages+=("$APP_EXTRA")
extra=$(IFS=:; echo "${packages[*]}")

rm -rf "$GEN"; mkdir -p "$GEN"
asset_args=(); [ -d "$ASSETS" ] && asset_args=(-A "$ASSETS")
"$AAPT" package -f -m --auto-add-overlay \
    -M "$MANIFEST" "${res_args[@]}" "${asset_args[@]}" \
    -I "$FRAMEWORK_RES" \
    -J "$GEN" ${extra:+--extra-packages "$extra"} \
    -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_merged_resources=$RES
android_merged_assets=$ASSETS
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
echo "android-res: $(find "$GEN" -name R.java | wc -l) R.java files, ${#packages[@]} AAR res dirs"
