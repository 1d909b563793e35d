#!/usr/bin/env bash
# aapt-link.sh MAIN_DIR OUT_DIR FRAMEWORK_APK AAR_DIR...
# Links MAIN_DIR/res (with MAIN_DIR/AndroidManifest.xml) + every unpacked AAR's res/ with Debian's aapt (v1)
# into OUT_DIR/resources.ap_,
# and writes R.java for each library package (those whose R.txt is non-empty) to target/generated-sources/r.
# The app's own R.java is hand-written (src/main/java) and pinned via res/values/public.xml, so the
# generated copy for the app package is deleted.
set -euo pipefail
app=$1 out=$2 fw=$3; shift 3
gen=$out/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen" "$out/assets"
res=(-S "$app/res")
pkgs=()
for top in "$@"; do
  for d in "$top"/*/; do
    d=${d%/}
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      pkgs+=("$p")
    fi
  done
done
# aapt v1 compatibility fixes on the unpacked library res (idempotent):
#  - '<id name="x"/>' is rejected ("Found tag id where item is expected") -> '<item type="id" name="x"/>'
#  - Debian's framework-res.apk is API 29: it lacks android:lStar (API 31), used by androidx.core's
#    ColorStateListItem styleable -> drop that one attr (only when linking against framework-res.apk)
for top in "$@"; do
  { grep -rlE '<id name="[^"]*"[[:space:]]*/>' "$top" --include='*.xml' || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
  if [ "$(basename "$fw")" = framework-res.apk ]; then
    { grep -rl '<attr name="android:lStar"/>' "$top" --include='*.xml' || true; } | xargs -r sed -i '/<attr name="android:lStar"\/>/d'
  fi
done
apppkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$app/AndroidManifest.xml" | head -1)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$app/AndroidManifest.xml" -I "$fw" "${res[@]}" -A "$out/assets" \
  --extra-packages "$extra" -J "$gen" -F "$out/resources.ap_"
rm -f "$gen/${apppkg//.//}/R.java"
echo "aapt-link: $(( ${#res[@]} / 2 )) res dirs, ${#pkgs[@]} library R classes -> $out/resources.ap_"
