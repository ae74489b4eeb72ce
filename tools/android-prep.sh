#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (run by antrun in `initialize`):
#  - unpacks the libraries copied to target/aar/{main,test} (an AAR's classes.jar and libs/*.jar, or
#    a plain jar) into target/classes or target/test-classes;
#  - packages the manifest, src/main/res and the main AARs' res/ with Debian's aapt into
#    target/walkseed-res.ap_, with R classes for the AAR packages in target/generated-sources/aapt;
#  - checks that aapt's ids for our own resources equal those of the committed R.java.
# Usage: android-prep.sh <basedir> <build dir> <java.home>
set -euo pipefail
export LC_ALL=C
base=$1; target=$2; jar=$3/bin/jar
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$fw" ] || { echo "apt-get install aapt android-framework-res" >&2; exit 1; }

unpack() { # <library dir> <class output dir>
  mkdir -p "$2"
  for lib in "$1"/*.jar; do if [ -e "$lib" ]; then (cd "$2" && "$jar" xf "$lib"); fi; done
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && "$jar" xf "$aar")
    # aapt v1 reads <item type="id" name="x"/>, not the <id name="x"/> shorthand.
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"/>#<item name="\1" type="id"/>#g' {} +
    fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then (cd "$2" && "$jar" xf "$j"); fi; done
  done
  rm -f "$2"/META-INF/MANIFEST.MF
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

# framework-res.apk is API 29: styleables that name newer android: attributes (android:lStar) go.
known=$(aapt dump resources "$fw" | grep -oE ' android:attr/[A-Za-z_]+:' | sed 's/.*attr\///; s/://' | sort -u)
for n in $(grep -rhoE '<attr name="android:[A-Za-z_]+"' "$target"/aar/main/*/res | sed -E 's/.*android:([A-Za-z_]+)"/\1/' \
           | sort -u | comm -23 - <(echo "$known")); do
  grep -rlE "<attr name=\"android:$n\"" "$target"/aar/main/*/res | xargs sed -i "/<attr name=\"android:$n\"/d"
done

gen=$target/generated-sources/aapt
rm -rf "$gen"; mkdir -p "$gen"
args=(package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$fw" -S "$base/src/main/res"
      -F "$target/walkseed-res.ap_" -J "$gen")
pkgs=()
for d in "$target"/aar/main/*/; do
  if [ -d "$d/res" ]; then args+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt "${args[@]}" --extra-packages "$(printf '%s\n' "${pkgs[@]}" | grep . | sort -u | paste -sd: -)"

# Our R.java is committed: aapt's copy only serves to check the shared ids, then goes.
ours=$gen/jp/pelveno/walkseed/R.java
ids() { awk '/class [a-z_]+ *\{/ { match($0, /class [a-z_]+/); t = substr($0, RSTART + 6, RLENGTH - 6) }
             match($0, /[A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/) { s = substr($0, RSTART, RLENGTH); gsub(/ /, "", s); print t "/" s }' "$1" | sort -t= -k1,1; }
bad=$(join -t= <(ids "$base/src/main/java/jp/pelveno/walkseed/R.java") <(ids "$ours") | awk -F= '$2 != $3')
[ -z "$bad" ] || { echo "aapt's ids differ from R.java (name=committed=aapt): $bad" >&2; exit 1; }
rm "$ours"
