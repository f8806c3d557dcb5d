#!/bin/sh
# Build step run by Maven (generate-resources): $1 = build folder, $2 = java.home.
# Puts the AARs' classes on the class path, packages res/ and assets/ with aapt2 so that every id
# keeps the value R.java gives it, and builds the native libFFT that tuner/TunerEngine loads.
set -e
out="$1"; jh="$2"; base=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out/classes" "$out/aar-test-classes" "$out/native"
for a in support-v4 graphview monitor; do
  dest="$out/classes"; [ "$a" = monitor ] && dest="$out/aar-test-classes"
  rm -rf "$out/aar/$a" && mkdir -p "$out/aar/$a"
  unzip -q -o "$out/aar/$a.aar" classes.jar 'libs/*.jar' -d "$out/aar/$a" 2>/dev/null || [ -f "$out/aar/$a/classes.jar" ]
  for j in "$out/aar/$a/classes.jar" "$out/aar/$a"/libs/*.jar; do if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi; done
done
awk '/static final class/{t=$5} /public static final int [A-Za-z0-9_]+ = [0-9]+;/ && t!="styleable"{gsub(";","",$7); printf "com.CymeRix.sightread:%s/%s = 0x%08x\n", t, $5, $7}' \
  "$base/src/main/java/com/CymeRix/sightread/R.java" > "$out/ids.txt"
rm -f "$out/res.zip"
aapt2 compile --dir "$base/src/main/res" -o "$out/res.zip"
aapt2 link -o "$out/resources.ap_" -I /usr/share/android-framework-res/framework-res.apk \
  --manifest "$base/src/main/AndroidManifest.xml" -A "$base/src/main/assets" --stable-ids "$out/ids.txt" "$out/res.zip"
for c in "$base"/src/main/c/*.c; do
  [ -f "$c" ] || continue
  gcc -O2 -shared -fPIC -I"$jh/include" -I"$jh/include/linux" "$c" -o "$out/native/lib$(basename "$c" .c).so" -lm
done
