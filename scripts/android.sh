#!/usr/bin/env bash
# Android build steps Maven has no plugin for here: unpacks the AARs that the dependency plugin copied
# into target/aar, makes R with Debian's aapt and the AIDL interfaces with Debian's aidl.
#   main: AAR classes into target/classes, R and AIDL sources, target/resources.ap_ for Robolectric
#   test: androidx.test's AAR classes into target/test-classes
set -euo pipefail
t=target
unpack() { # $1: AAR, $2: classes dir
  local d="$t/aar/x/$(basename "$1" .aar)"
  rm -rf "$d" && mkdir -p "$d" "$2" && unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*'; done
  true
}
if [ "$1" = test ]; then
  for a in "$t"/aar/test/*.aar; do unpack "$a" "$t/test-classes"; done
  exit 0
fi
res=() pkgs=()
for a in "$t"/aar/main/*.aar; do
  unpack "$a" "$t/classes"
  d="$t/aar/x/$(basename "$a" .aar)"
  # Intercom's and Firebase's classes are all the app needs of them: their resources stay out.
  case "$a" in */intercom-*|*/play-services-*) continue ;; esac
  if [ -d "$d/res" ]; then
    # aapt v1 does not read aapt2's <id name="x"/>.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
gen="$t/generated-sources"
rm -rf "$gen/r" "$gen/aidl" && mkdir -p "$gen/r" "$gen/aidl"
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
aidl --lang=java -I src/main/aidl -o "$gen/aidl" $(find src/main/aidl -name '*.aidl')
