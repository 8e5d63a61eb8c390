#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AAR dependencies onto the class path and compiles the
# resources with Debian's aapt into R.java and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
GEN=${AAPT_GEN:-$T/generated-sources/r}
X=$T/aar-x
mkdir -p "$GEN" "$X" $T/classes $T/test-classes/com/android/tools

unpack() { # $1 = aar folder, $2 = class output
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=$X/$(basename "$aar" .aar)
    [ -d "$d" ] && continue
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    if [ -d "$d/res" ]; then fix_res "$d/res"; fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
  done
  return 0
}

fix_res() { # aapt 1 does not read some aapt2-only syntax
  find "$1" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
    -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" name="\1">\2</item>#g'
  python3 - "$1" <<'PY'
import os, re, sys
root = sys.argv[1]; macros = {}
for dp, _, fs in os.walk(root):
    for f in fs:
        p = os.path.join(dp, f)
        if not f.endswith('.xml'): continue
        s = open(p, encoding='utf-8').read()
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', s): macros[m.group(1)] = m.group(2).strip()
for dp, _, fs in os.walk(root):
    for f in fs:
        p = os.path.join(dp, f)
        if not f.endswith('.xml'): continue
        s = open(p, encoding='utf-8').read(); o = s
        s = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', s)
        s = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), s)
        if '/values' not in dp: s = s.replace('"@id/', '"@+id/')
        if s != o: open(p, 'w', encoding='utf-8').write(s)
PY
}

unpack $T/aar/main $T/classes
unpack $T/aar/test $T/test-classes

# Debian's framework-res.apk (API 29) lacks android:lStar and the system_* colours that material
# and androidx.core use; the API 34 framework table from Robolectric's android-all links them.
[ -f $T/framework.apk ] || (cd $T/framework && zip -q0 ../framework.apk resources.arsc AndroidManifest.xml)

RES=(-S src/main/res)
PKGS=()
for d in $(ls -d $X/*/ | sort); do
  n=$(basename "$d")
  [ -f "$T/aar/main/$n.aar" ] || continue
  if [ -d "$d/res" ]; then RES+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" \
  -I $T/framework.apk \
  --min-sdk-version 21 --target-sdk-version 34 --extra-packages "$EXTRA" \
  -J "$GEN" -F "${AAPT_APK:-$T/resources.ap_}"

[ -n "${AAPT_APK:-}" ] && exit 0
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.valsano.ppremote
P
