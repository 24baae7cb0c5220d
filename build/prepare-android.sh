#!/usr/bin/env bash
# Android part of the Maven build (called by pom.xml in generate-sources; run from the project root).
#
#  1. AAR classes: each AAR's classes.jar and libs/*.jar go into target/classes (main ones) or
#     target/test-classes (test-only ones), so kotlinc, javac and the tests see them.
#  2. AAR resources: each AAR's res/ is copied to target/android/res/<aar>/ with the rewrites that
#     Debian's aapt (v1) needs, and its manifest package is noted.
#  3. aapt compiles src/main/res + the libraries' res + src/main/assets into
#     target/android/resources.ap_, and writes the R classes into target/generated-sources/r
#     (for the manifest package com.selrodor.lightshow, com.selrodor.live and each library).
#     androidx.lifecycle.runtime.R and com.selrodor.cuelightshow.R are hand-written in
#     src/main/java with fixed ids (pinned in src/main/res/values/public.xml): no copy is kept.
#  4. Robolectric's binary-resources config: target/test-classes/com/android/tools/test_config.properties
#
# Usage: build/prepare-android.sh <target dir>
set -euo pipefail
SELF=$(realpath "$0")
cd "$(dirname "$SELF")/.."   # the project root

TARGET=$(realpath -m "${1:-target}")
BASE=$(pwd)
AARS_MAIN=$TARGET/aars/main          # filled by dependency:copy-dependencies (runtime scope)
AARS_ALL=$TARGET/aars/all            # the same, test scope included
WORK=$TARGET/android
GEN=$TARGET/generated-sources/r
MANIFEST=$BASE/src/main/AndroidManifest.xml
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGE=com.selrodor.lightshow
EXTRA_PACKAGES=(com.selrodor.live)   # our own packages that get an R besides the manifest's
GIVEN_R=(androidx/lifecycle/runtime/R.java com/selrodor/cuelightshow/R.java)

command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

mkdir -p "$WORK/aar" "$WORK/res" "$TARGET/classes" "$TARGET/test-classes"

# --- 1 and 2: unpack the AARs (once per AAR file and per change of this script) -------------
# Rewrites of a library res/ folder for aapt v1.
patch_res() { # <from res dir> <to res dir>
  local from=$1 to=$2 dir name
  rm -rf "$to"; mkdir -p "$to"
  for dir in "$from"/*/; do
    name=$(basename "$dir")
    # -v31 and newer resource folders: aapt v1 (API 29) cannot compile them; left out
    if [[ $name =~ -v([0-9]+)($|-) ]] && (( BASH_REMATCH[1] >= 31 )); then continue; fi
    cp -r "$dir" "$to/$name"
  done
  # values: <id name="x"/> -> <item type="id" name="x"/>; no format= on android: attrs;
  # percentages as dimens -> fraction items
  find "$to" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
    s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
    s{<id\s+name="([^"]+)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
    s{<attr\b([^>]*)>}{my $a = $1; $a =~ s/\s+format="[^"]*"// if $a =~ /name="android:/; "<attr$a>"}ge;
    s{<dimen\s+name="([^"]+)"\s*>\s*([-0-9.]+%p?)\s*</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;'
  # layouts: forward references @id/x -> @+id/x
  find "$to" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e 's{"\@id/}{"\@+id/}g'
}

unpack_aar() { # <aar> <classes dir>
  local aar=$1 classes=$2 name dir
  name=$(basename "$aar" .aar)
  dir=$WORK/aar/$name
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ] || [ "$SELF" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || true
    if [ -d "$dir/res" ]; then patch_res "$dir/res" "$WORK/res/$name"; else rm -rf "$WORK/res/$name"; fi
    touch "$dir/.done"
  fi
  # its classes, once per class folder (the stamp goes when the folder is cleaned)
  local stamp=$classes/META-INF/aars/$name jar
  [ -f "$stamp" ] && [ "$stamp" -nt "$aar" ] && return 0
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  rm -rf "$classes/META-INF/MANIFEST.MF" "$classes/module-info.class" "$classes/META-INF/versions"
  mkdir -p "$(dirname "$stamp")"; touch "$stamp"
}

manifest_package() { grep -o 'package="[^"]*"' "$1" | head -1 | cut -d'"' -f2; }

shopt -s nullglob
RES_ARGS=() LIB_PACKAGES=()
for aar in "$AARS_MAIN"/*.aar; do
  name=$(basename "$aar" .aar)
  unpack_aar "$aar" "$TARGET/classes"
  [ -d "$WORK/res/$name" ] && RES_ARGS+=(-S "$WORK/res/$name")
  # an R class for every library whose code names resources (non-empty R.txt)
  if [ -s "$WORK/aar/$name/R.txt" ]; then
    pkg=$(manifest_package "$WORK/aar/$name/AndroidManifest.xml")
    [ "$pkg" != androidx.lifecycle.runtime ] && LIB_PACKAGES+=("$pkg")
  fi
done
for aar in "$AARS_ALL"/*.aar; do   # test-only AARs (e.g. androidx.test:monitor)
  [ -f "$AARS_MAIN/$(basename "$aar")" ] || unpack_aar "$aar" "$TARGET/test-classes"
done

# --- 3: aapt ---------------------------------------------------------------------------------
APP_RES=()
[ -d "$BASE/src/main/res" ] && APP_RES=(-S "$BASE/src/main/res")
ASSETS=()
[ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
EXTRA=$(IFS=:; echo "${EXTRA_PACKAGES[*]}:${LIB_PACKAGES[*]}" | tr ' ' ':')

rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  "${APP_RES[@]}" "${RES_ARGS[@]}" \
  "${ASSETS[@]}" \
  --extra-packages "$EXTRA" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" \
  -F "$WORK/resources.ap_"
for r in "${GIVEN_R[@]}"; do rm -f "$GEN/$r"; done

# --- 4: Robolectric (binary resources) ----------------------------------------------------------
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$WORK/resources.ap_
android_merged_manifest=$MANIFEST
android_custom_package=$APP_PACKAGE
EOF
echo "prepare-android: $(ls "$AARS_MAIN" | wc -l) AARs; R for $APP_PACKAGE and $(tr ':' '\n' <<< "$EXTRA" | wc -l) more packages; $WORK/resources.ap_"
