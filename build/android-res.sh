#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied every
# AAR dependency (all scopes) to target/aar/. Needs: apt-get install -y aapt android-framework-res
#  1. unzips each AAR, extracts its classes.jar and libs/*.jar into target/classes
#     (so they are on the compile AND test class path; includes androidx.test:monitor)
#  2. runs aapt once over app res + every AAR's res: R.java with final ids for the app package
#     and every AAR package (--extra-packages), plus target/resources.ap_ for Robolectric.
set -euo pipefail
BASE=${1:?usage: android-res.sh BASEDIR}; T="$BASE/target"
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v "$AAPT" >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

# different AAR set than last build -> drop target/classes so no stale library classes survive
LIST=$(cd "$T/aar" && ls *.aar)
if [ "$(cat "$T/aar.list" 2>/dev/null)" != "$LIST" ]; then rm -rf "$T/classes"; fi
mkdir -p "$T/classes" "$T/generated-sources/r"

RES_ARGS=(-S "$BASE/src/main/res"); PKGS=()
for a in "$T"/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$a")
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$T/classes" && jar xf "$j" && rm -f META-INF/MANIFEST.MF)
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt2-only shorthand <id name="x"/> -> aapt1's <item type="id" name="x"/>
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name=#<item type="id" name=#g' {} +
    RES_ARGS+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
echo "$LIST" > "$T/aar.list"
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK_RES" -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -F "$T/resources.ap_"
